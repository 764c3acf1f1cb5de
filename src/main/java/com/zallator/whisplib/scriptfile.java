package com.zallator.whisplib;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Holds one script or XML file: its raw bytes, its parsed document and its type. It loads from the
 * record store or the assets and saves back as UTF-8.
 */
public class scriptfile
{
       int origine;
       public byte[] ptr_bytes;
       public String ptr_string;
       public Document doc;
       public int type;
       public String filename;
       public boolean modified;
       boolean fileLoaded;

       
       boolean loadFileInit(String strfile)
	   {
		    // The name is only set on the first call, so saves and deletes keep using the first
		    // name given.
		    if(filename==null)
		    	filename=strfile; 
		    // The type is chosen by substring, not suffix, in this order. "wsx" wins over the
		    // rest, and bbx, srx and print files all parse as plain XML.
		    if(strfile.indexOf(EXT_SCRIPT)!=-1)type=EXT_SCRIPT_MODE;
		    else
		    	if(strfile.indexOf(EXT_XML)!=-1)type=EXT_XML_MODE;
		    	else 
		    		if(strfile.indexOf(EXT_BBX)!=-1)type=EXT_XML_MODE;
		    		else 
		    			if(strfile.indexOf(EXT_SRX)!=-1)type=EXT_XML_MODE;
		    			else 
		    				if(strfile.indexOf(EXT_PRINT)!=-1)type=EXT_XML_MODE;
		    				else type=EXT_XML_OTHER;
	        modified=false;
	        Log.e("edoc","loadFileInit :"+strfile);
            if(whisp.debugMode)
            {
                // The stored copy always comes first. Assets are read only when
                // propriete_ressource is set and the store returns null.
                if(!whisp.propriete_ressource)ptr_bytes=RMS.getfiledata(strfile);
                else
                {
                    try {
				        if((ptr_bytes=RMS.getfiledata(strfile))==null)
                        {
                            AssetManager asset= whisp.activity.getAssets();
                            InputStream inputStream = null;

                            inputStream=asset.open(whisp.path_ressource+"/"+strfile);
                            ptr_bytes = new byte[inputStream.available()];
                            inputStream.read(ptr_bytes);
                            inputStream.close();
                            fileLoaded =true;
                            return true;
                        }else fileLoaded =true;
				    }
			        catch (IOException e) {
				        e.printStackTrace();
				        System.out.println("Apres erreur ressources chargement "+strfile);
				        return false;
			        }
                }
            }
            else
            {
                System.out.println("whisp.ressource");
                if(!whisp.propriete_ressource)ptr_bytes=RMS.getRmsValue_pld(strfile);
                else
                {
                    try {
                        if((ptr_bytes=RMS.getRmsValue_pld(strfile))==null)
                        {
                            AssetManager asset= whisp.activity.getAssets();
                            InputStream inputStream = null;

                            inputStream=asset.open(whisp.path_ressource+"/"+strfile);
                            ptr_bytes = new byte[inputStream.available()];
                            inputStream.read(ptr_bytes);
                            inputStream.close();
                            fileLoaded =true;
                            return true;
                        }else fileLoaded =true;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        System.out.println("Apres erreur ressources chargement "+strfile);
                        return false;
                    }
                }
            }

            // This path returns true even when no data was found, so callers must check
            // fileLoaded.
            if(ptr_bytes!=null)fileLoaded =true;
				else fileLoaded=false;
                return true;
	    }
	
      void modify()
      {
    	  modified=true;
      }
      
      boolean saveCurrentFile()
      {
    	  // Only writes after modify() has been called. Script files are never saved.
    	  if(modified==false)return false;
    	  if((type!=EXT_XML_MODE) && (type!=EXT_XML_OTHER))return false;

    	  try
          {
               Transformer transformer = TransformerFactory.newInstance().newTransformer();
               StreamResult result = new StreamResult(new StringWriter());
               DOMSource source = new DOMSource(doc);
               // The document is serialized as UTF-8 with no indentation and a standalone
               // declaration.
               transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
               transformer.setOutputProperty(OutputKeys.INDENT, "no");
               transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
               transformer.transform(source, result);
               ptr_string=result.getWriter().toString();
			   if(ptr_bytes!=null)ptr_bytes=null;
			   try {
				 ptr_bytes=ptr_string.getBytes("UTF-8");
			   } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			   }
			   ptr_string=null;
            }
            catch (TransformerException e)
            {
            	 e.printStackTrace();
                 return false;
            }
    		
      
          // The old entry is deleted first because the debug path appends instead of replacing.
          if(whisp.debugMode)
          {
              RMS.deletefile(filename);
              RMS.saveRmsValueAppend(filename,ptr_bytes,0,ptr_bytes.length);
          }
          else
          {
              RMS.deleteRms(filename);
              RMS.saveRmsValue_old(filename,ptr_bytes);
          }
    	  
    	  // The buffer is dropped after saving, so parseFileInit needs a fresh load.
    	  modified=false;
    	  ptr_bytes=null;
    	  return true;
      }
      
      void clearFile()
      {
        filename=null;
        ptr_bytes=null;
		ptr_string=null;
		doc=null;
      }
      
      void deleteFile()
      {
    	  if(whisp.debugMode) RMS.deletefile(filename);
          else RMS.deleteRms(filename);
      }
      
      Document parseFileInit()
      {
    	  // Returns null for unloaded or non-XML files and on parse errors.
    	  if((fileLoaded ==false) || (type==EXT_XML_OTHER))return null;    	  
    	  try
    	  {
    	    ByteArrayInputStream xml_string= new ByteArrayInputStream(ptr_bytes);
    	    doc=whisp.dBuilder.parse(xml_string); 
           }
           catch (SAXException e) {
              e.printStackTrace();
			  return null;
           }
		   catch (IOException e) {
			  e.printStackTrace();
			  return null;
		   }
    	  ptr_string=null;  
          return doc;
      }
      
      public static int INTERNAL=1;
      public static int SDCARD=2;
      public static int RESSOURCES;
      public static String EXT_XML="xml";
      public static String EXT_BBX="bbx";
      public static String EXT_SRX="srx";
      public static String EXT_PRINT="print";
      public static String EXT_SCRIPT="wsx";
      public static String EXT_ARC=".arc";
      public static int EXT_XML_MODE=1;
      public static int EXT_BBX_MODE=2;
      public static int EXT_SRX_MODE=3;
      public static int EXT_XML_OTHER=4;
      public static int EXT_SCRIPT_MODE=0;
}
