/*
 * Unpacks an archive held in one buffer, read from a plain file in debug mode or from an RMS
 * record otherwise. load checks the markup and reads a 16-bit entry count. It then walks one
 * 348-byte descriptor per entry from offset 28 and writes each entry's byte range to a file or
 * record under its name. It returns false only for a wrong markup or a zero count, and it skips
 * absolute names and names containing a .. segment.
 */
package com.zallator.whisplib;

import java.util.Vector;

public class archivefiles {

    public static final 	String	AR_MARKUP = "#1QXS230I";
    public static final 	String	AR_VERSION = "1.0.0";
    String file;
    int number_entries;
    archive_header header = new archive_header();
    byte[]	buffer;

    Vector<file_desc> tab_file_desc	= new Vector<file_desc>();

    /**
     * Rejects names starting with / or \ and names with a .. segment when split on either
     * separator. For example, a/..b passes and a/../b does not.
     */
    private static boolean isRelativeEntryName(String name) {
        if (name.startsWith("/") || name.startsWith("\\")) {
            return false;
        }
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    boolean		load(String filename){

        String resultat ="";

        // Debug mode reads a plain file, otherwise an RMS record
        if (whisp.debugMode) this.buffer = RMS.getfiledata(filename);
        else this.buffer = RMS.getRmsValue_pld(filename);

        // String.trim drops the tenth byte when it is a space or NUL, so the nine-character markup
        // can match.
        byte[] buf=new byte[10];  //AR_MARKUP length
        System.arraycopy(this.buffer, 0, buf, 0, 10);
        String result= new String(buf).trim();
        if(!result.equals(AR_MARKUP)) {
            return false;
        }
        else {
            byte[] buf2 =new byte[4]; 	// number of entries
            System.arraycopy(this.buffer, 10, buf2, 0, 4);

            // The count is buffer[13] * 256 + buffer[12], with each byte taken as 0..255; only
            // these two bytes count. For example, buffer[12]=0x2C and buffer[13]=0x01 give 300.
            // The result is never negative, so the test below only rejects 0.
            int localByte= (int)(buf2[3]) ;
            if (localByte<0){
                localByte=256+localByte;
                number_entries=localByte;
            }
            else
                number_entries=localByte;
            number_entries=number_entries<<8;
            localByte= (int)(buf2[2]) ;
            if (localByte<0){
                localByte=256+localByte;
                number_entries=number_entries+localByte;}
            else
                number_entries=number_entries+localByte;


            if(number_entries <=0)
            {
                return false;
            }
            else
            {
                byte[] buf3 =new byte[10];	// rm index
                System.arraycopy(this.buffer, 14, buf3, 0, 10);
                String result_rm= new String(buf3);

                int index=28;  //10(AR_MARKUP)+4(number_entries)+10(rmindex)+4(separators)
                for (int i=0;i<number_entries;i++)
                {
                    StringBuffer name=new StringBuffer("");
                    int j=0;
                    int char_int=0;
                    while ((char_int=this.buffer[index+j]) != 0)
                    {

                        name.append((char)char_int);
                        j++;
                    }
                    resultat=new String(name);
                    // The name field is a fixed 260 bytes, whatever the name's length.
                    index+=260;     //260 =AR_MAX_PATH (256+4)

                    index+=52;  // file date and separators
                    index+=4; // reading length is 4 bytes
                    j=0;
                    int start=0;
                    while ((char_int=this.buffer[index+j])!= 0)
                    {
                        // Offset and length are NUL-terminated ASCII decimal, each in a 16-byte
                        // field. For example, offset text 120 gives 120 + 28 = 148 in the buffer.
                        start=(start*10)+(char_int-48);
                        j++;
                    }

                    start +=28;  //10(AR_MARKUP)+4(number_entries)+10(rmindex)+4(separators)

                    j=0;
                    index+=16;
                    int int_length=0;
                    while ((char_int=this.buffer[index+j])!= 0)
                    {
                        int_length=(int_length*10)+(char_int-48);
                        j++;
                    }
                    index +=16;
                    // The skip comes after index has moved past the descriptor, so the walk stays
                    // aligned for the next entry.
                    if (!isRelativeEntryName(resultat)) {
                        continue;
                    }
                    // The old file or record is removed first, so the debug-mode append does not
                    // add to an earlier copy.
                    if (whisp.debugMode) {
                        RMS.deletefile(resultat);
                        RMS.saveRmsValueAppend(resultat,this.buffer, start, int_length);
                    }
                    else {
                        RMS.deleteRms(resultat);
                        RMS.saveRmsValue(resultat,this.buffer, start, int_length);
                    }

                }
                return true;
            }
        }

    }

}
