/*
 * Decodes a compressed text record whose first byte, minus the caller's type, gives the bit width
 * of dictionary indices; a width of zero means plain bytes mixed with string-table codes.
 * decompression writes into the shared output_string buffer and returns it, so each call
 * overwrites the previous result. decompression_parsing_old decodes the same format into a
 * caller-supplied array. It then reads '*'-separated fields after certain table strings to set
 * NbPictureFiles, PictureFileName, FileRun and RunFileName. Both decoders share the string tables,
 * string lengths and bit patterns held in variables_globales_compression.
 */
package com.zallator.whisplib;

public class compression {

    /**
     * Non-static inner classes, so each instance needs an enclosing compression object.
     */
    class comp_key_word_entry {

        String Key_string;
        char char_Substite;
        int lg;
        int NbStars;
    }
    class histo_entry {

        int frequency;
        char car;
    }
    class parsing_actions {

        int index_file;
        int index_run;
    }
    /**
     * Fixed 4096-byte result buffer that every decompression call zeroes and reuses; decoded text
     * longer than 4096 bytes throws ArrayIndexOutOfBoundsException.
     */
    byte output_string[];
    byte res_obj_[];
    byte bit_field[];
    final static int TYPE_UPDATE = 0x32;
    final static int TYPE_NORMAL = 0x3C;
    final static int DICO_ENTRIES = 7;
    final static int DICO_BASE_INDEX = 9;
    final static int ACTION_BASE_INDEX = 16;
    /**
     * Dictionary that decompression_parsing_old fills from the bytes after the header; it is 32
     * bytes, so a dictionary size above 32 makes the copy throw.
     */
    byte dico[];
    /**
     * Number of bytes written to result by the last decompression_parsing_old call.
     */
    int taille;
    /**
     * Results of the field parsing in decompression_parsing_old; RunFileName is empty unless
     * FileRun is true, and NbPictureFiles is 0 whenever no picture name was read.
     */
    String RunFileName;
    boolean FileRun;
    String PictureFileName;
    int NbPictureFiles;

    /**
     * Allocates the buffers once so that every decode reuses them.
     */
    public compression() {
        output_string = new byte[4096];
        bit_field = new byte[4096 * 4];
        taille = 0;
        dico = new byte[32];
    }

    /**
     * Reads Compressedsize bytes of CompressedData, starting with the header byte, and subtracts
     * type from that byte to get bit_offset. It returns output_string itself, zero-filled first so
     * that the decoded text ends at the first 0 byte.
     */
    public byte[] decompression(byte[] CompressedData, int Compressedsize, int type) {
        int input_index = 0;
        int output_index = 0;
        byte dictionnaire[] = new byte[32]; // dictionnaire pour la decomp
        int skip;
        int length;
        int huffman;
        int input_bit = 0;

        int temp;
        byte bitstream[];
        int bit_offset;
        boolean shift = false;
        boolean unshift = false;
        // un decalage nul indique un fichier non compressé (peu de chaines)
        bit_offset = CompressedData[input_index++] - type;
        java.util.Arrays.fill(output_string, (byte) 0); // le texte rendu finit au premier 0

        // Plain mode: bytes of 31 and above are copied as they are, and each lower byte is an
        // index into chaine_a_rechercher that expands to longueur_chaines[index] characters; for
        // example, byte 0x41 gives 'A'.
        if (bit_offset == 0) {
            output_index = 0; //reinitialisation du buffer
            while (input_index < Compressedsize) {
                temp = CompressedData[input_index] & 0xFF;
                if (temp >= 31) {
                    output_string[output_index++] = (byte) temp;
                } else {
                    if (temp < 0) {
                        temp += 256;
                    }
                    for (int i = 0; i < variables_globales_compression.longueur_chaines[temp]; i++) {
                        output_string[output_index++] = (byte) variables_globales_compression.chaine_a_rechercher[temp].charAt(i);
                    }
                }
                input_index++;
            }

            return output_string;
        } else {
            // skip is the dictionary length in bytes; the dictionary is copied from offset 1, just
            // after the header byte, so the bit data starts at skip + 1.
            skip = generique.pow_2(bit_offset);

            System.arraycopy(CompressedData, 1, dictionnaire, 0, skip);
            // Each input byte becomes 8 entries, so Compressedsize << 3 leaves room for every
            // byte.
            bitstream = new byte[Compressedsize << 3];

            //on rétabli la séquence de bits en mémoire (après le dictionnaire)
            input_index = skip + 1;
            while (input_index < Compressedsize) {

                huffman = CompressedData[input_index++];
                // Java bytes are signed, so adding 256 maps -128..-1 to 128..255 and lets the
                // value index les_bits, whose row b holds the 8 entries for byte value b.
                if (huffman < 0) {
                    huffman = 256 + huffman;
                }
                System.arraycopy(variables_globales_compression.les_bits[huffman], 0, bitstream, input_bit, 8);

                input_bit += 8;
            }

            shift = false;
            unshift = false;
            input_index = 0;
            output_index = 0;


            // Each token starts with one flag entry: nonzero means a 7-bit literal code follows,
            // and zero means a dictionary index of bit_offset entries follows; shift and unshift
            // apply to the next token only.
            while (input_index < input_bit) {
                if (bitstream[input_index] != 0) {
                    // A nonzero flag with fewer than 8 entries left is treated as padding and ends
                    // decoding.
                    if ((input_index + 8) > input_bit) {

                        //fin de la decomp
                        input_index = input_bit;
                    } else {

                        //sinon c'est que l'on a trouvé une séquence
                        input_index++; //on passe l'octet de contrôle
                        huffman = 0;
                        // Reads 7 entries, most significant first; for example, 1 0 0 0 0 0 1
                        // gives 65, which is written as 'A'.
                        for (int i = 0; i < 7; i++) {
                            huffman |= bitstream[input_index] << (6 - i);
                            input_index++;
                        }

                        // Codes below 30 select a table string: code n expands string n - 1, and
                        // codes 0 and 1 both expand string 0, so code 5 writes
                        // chaine_a_rechercher[4].
                        if (huffman < 30) {
                            // on ecrit la chaine correspondante dans le tableau de sortie
                            huffman--; //codage pour la table chaine_a_rechercher

                            {
                                if (huffman == -1) {
                                    huffman = 0;
                                }
                                length = variables_globales_compression.longueur_chaines[huffman];
                                for (int i = 0; i < length; i++) {
                                    output_string[output_index++] = (byte) variables_globales_compression.chaine_a_rechercher[huffman].charAt(i);
                                }
                            }
                            continue;
                        }

                        // A pending shift adds 0x40, or unshift adds 0x80, to this code only, and
                        // it does so before the switch, so a shifted 0x1E or 0x1F is written as a
                        // character and sets no flag. Example: shift followed by code 0x21 writes
                        // 0x61, 'a'.
                        if (shift) {
                            huffman += 0x40;
                            shift = false;
                        } else if (unshift) {
                            huffman += 0x80;
                            unshift = false;
                        }
                        switch (huffman) {
                            case 0x1E: //codage pour shift
                                shift = true;
                                continue;
                            case 0x1F: //codage pour unshift
                                unshift = true;
                                continue;
                            default:

                                //on ecrit le charactère normal
                                output_string[output_index++] = (byte) huffman;
                                continue;
                        }
                    }
                } else {
                    //charactère codé par son index dans le dictionnaire
                    input_index++;
                    huffman = 0;
                    // Index bits are read most significant first; with bit_offset 3, the entries 1
                    // 0 1 give index 5 into dictionnaire.
                    for (int i = 0; i < bit_offset; i++) {
                        huffman <<= 1;
                        huffman |= bitstream[input_index];
                        input_index++;
                    }
                    // Ajout de 64 ou 128 pour forcer le rang des characteres et eviter les conflits high et low
                    if (shift) {
                        output_string[output_index++] = (byte) (dictionnaire[huffman] + 64);
                    } else if (unshift) {
                        output_string[output_index++] = (byte) (dictionnaire[huffman] + 128);
                    }

                    // Under shift or unshift the adjusted byte has already been written above, so
                    // this branch only consumes the entry and clears the flag. Otherwise entries
                    // above 15 are written as they are, and entries 0..15 expand a table string by
                    // the same n - 1 rule as literal codes. Entries 0x1E and 0x1F set the flags
                    // instead.
                    if ((dictionnaire[huffman] != 0x1E) && (dictionnaire[huffman] != 0x1F)) //si ce n'est ni un shift ni un unshift
                    {
                        if (shift || unshift) { //Si on est en mode shift ou unshift
                            if (shift) {
                                shift = false;
                            }
                            if (unshift) {
                                unshift = false;
                            }
                            continue;
                        } else if (dictionnaire[huffman] > 15) {
                            // On ecrit le caractere normal
                            output_string[output_index++] = dictionnaire[huffman];
                        } else {
                            huffman = dictionnaire[huffman];
                            huffman--; //codage pour la table chaine_a_rechercher
                            if (huffman == -1) {
                                huffman = 0;
                            }
                            length = variables_globales_compression.longueur_chaines[huffman];
                            for (int i = 0; i < length; i++) {
                                output_string[output_index++] = (byte) variables_globales_compression.chaine_a_rechercher[huffman].charAt(i);
                            }
                        }
                    } else {
                        if (dictionnaire[huffman] == 0x1E) {
                            shift = true;
                        } else {
                            unshift = true;
                        }
                    }
                }
            }
        }
        return output_string;
    }

    /**
     * Decodes like decompression, but into result and the dico field, and sets taille to the
     * decoded length. result must be large enough for the whole text and is not cleared, so bytes
     * past taille keep their earlier contents. It then reads '*'-separated fields that follow the
     * last of table strings 0..7 decoded from a 7-bit code; strings reached through the dictionary
     * do not count.
     */
    void decompression_parsing_old(byte[] CompressedData, int Compressedsize, byte[] result, int type) {
        int input_index = 0;
        int output_index = 0;
        int skip;
        int length;
        int huffman;
        int input_bit = 0;

        int temp;
        byte bitstream[];
        int bit_offset;
        boolean shift = false;
        boolean unshift = false;
        int input_index_file = -1;
        int input_index_run = -1;
        int file_action = 0;
        int current_index = 0;

        FileRun = false;

        // un decalage nul indique un fichier non compressé (peu de chaines)
        bit_offset = CompressedData[input_index++] - type;

        if (bit_offset == 0) {
            output_index = 0; //reinitialisation du buffer
            while (input_index < Compressedsize) {
                temp = CompressedData[input_index] & 0xFF;
                if (temp >= 31) {
                    result[output_index++] = (byte) temp;
                } else {
                    if (temp < 0) {
                        temp += 256;
                    }
                    for (int i = 0; i < variables_globales_compression.longueur_chaines[temp]; i++) {
                        result[output_index++] = (byte) variables_globales_compression.chaine_a_rechercher[temp].charAt(i);
                    }
                }
                input_index++;
            }
        } else {
            skip = generique.pow_2(bit_offset);
            // Unlike decompression, the dictionary goes into the dico field, so it stays after the
            // call.
            System.arraycopy(CompressedData, 1, dico, 0, skip);
            bitstream = new byte[Compressedsize << 3];

            //on rétabli la séquence de bits en mémoire (après le dictionnaire)
            input_index = skip + 1;
            while (input_index < Compressedsize) {
                huffman = CompressedData[input_index++];
                if (huffman < 0) {
                    huffman = 256 + huffman;
                }
                System.arraycopy(variables_globales_compression.les_bits[huffman], 0, bitstream, input_bit, 8);
                input_bit += 8;
            }

            output_index = 0;
            shift = false;
            unshift = false;
            input_index = 0;

            while (input_index < input_bit) {
                if (bitstream[input_index] != 0) {
                    if ((input_index + 8) > input_bit) {

                        //fin de la decomp
                        input_index = input_bit;
                    } else {
                        //sinon c'est que l'on a trouvé une séquence
                        input_index++; //on passe l'octet de contrôle
                        huffman = 0;
                        for (int i = 0; i < 7; i++) {

                            huffman <<= 1;
                            huffman |= bitstream[input_index++];
                        }
                        //si la séquence trouvée désigne une chaine de la table
                        if (huffman < 30)
                        {
                            huffman--; //codage pour la table chaine_a_rechercher
                            if (huffman == -1) {
                                huffman = 0;
                            }

                            length = variables_globales_compression.longueur_chaines[huffman];

                            String ch_suite = variables_globales_compression.chaine_a_rechercher[huffman];
                            for (int i = 0; i < length; i++) {
                                result[output_index] = (byte) ch_suite.charAt(i);
                                output_index++;
                            }

                            // les 8 premières chaines déclenchent une action de parsing
                            if (huffman < 8) {
                                input_index_file = variables_globales_compression.ParsingActions_index_file[huffman];
                                input_index_run = variables_globales_compression.ParsingActions_index_run[huffman];
                                file_action = huffman + 1;
                                current_index = output_index;
                            }
                        } else {
                            if (shift) {
                                huffman += 0x40;
                                shift = false;
                            } else if (unshift) {
                                huffman += 0x80;
                                unshift = false;
                            }
                            switch (huffman) {
                                case 0x1E: //codage pour shift
                                    shift = true;
                                    break;
                                case 0x1F: //codage pour unshift
                                    unshift = true;
                                    break;
                                default:
                                    //on ecrit le charactère normal
                                    result[output_index++] = (byte) huffman;
                                    break;
                            }
                        }
                    }
                } else {
                    //charactère codé par son index dans le dictionnaire
                    input_index++;
                    huffman = 0;
                    for (int i = 0; i < bit_offset; i++, input_index++)
                    {
                        huffman <<= 1;
                        huffman |= bitstream[input_index];
                    }
                    // Ajout de 64 ou 128 pour forcer le rang des characteres et eviter les conflits high et low
                    if (shift) {
                        result[output_index++] = (byte) (dico[huffman] + 64);
                    } else if (unshift) {
                        result[output_index++] = (byte) (dico[huffman] + 128);
                    }

                    if ((dico[huffman] != 0x1E) && (dico[huffman] != 0x1F)) //si ce n'est ni un shift ni un unshift
                    {
                        if (shift || unshift) { //Si on est en mode shift ou unshift
                            if (shift) {
                                shift = false;
                            }
                            if (unshift) {
                                unshift = false;
                            }
                        } else if (dico[huffman] > 15) {
                            // On ecrit le caractere normal
                            result[output_index++] = dico[huffman];
                        } else {
                            huffman = dico[huffman];
                            huffman--; //codage pour la table chaine_a_rechercher
                            if (huffman == -1) {
                                huffman = 0;
                            }
                            length = variables_globales_compression.longueur_chaines[huffman];
                            String ch_suite = variables_globales_compression.chaine_a_rechercher[huffman];
                            for (int i = 0; i < length; i++) {
                                result[output_index] = (byte) ch_suite.charAt(i);
                                output_index++;
                            }
                        }
                    } else {
                        if (dico[huffman] == 0x1E) {
                            shift = true;
                        } else {
                            unshift = true;
                        }
                    }
                }
            }
        }
        taille = output_index;
        String picture_field = null;
        String run_field = null;
        int y = 0;
        int nb_char = 0;
        String nb_datafile_field = "";
        int file_field = 0;
        if (input_index_file != -1) {
            // Decoding every byte of result as ISO-8859-1 gives one char per byte, so string
            // indexes match output positions.
            picture_field = new String(result, java.nio.charset.StandardCharsets.ISO_8859_1);

            // Skips input_index_file '*'-terminated fields. file_field counts the fields passed
            // since the action string and carries on into the run search below; for example,
            // input_index_file 2 skips two fields, reads the count and the name, and leaves
            // file_field at 4.
            while ((current_index < output_index) && (file_field < input_index_file)) {
                while (picture_field.charAt(current_index) != '*') {
                    current_index++;
                }
                current_index++;
                file_field++;
            }
            y = 0;
            while (current_index < output_index) {
                y = picture_field.charAt(current_index);
                if (y == '*') {
                    break;
                } else {
                    nb_datafile_field += picture_field.charAt(current_index);
                }
                current_index++;
            }
            current_index++;
            file_field++;

            // A count that is not a number, including an empty field, gives 0 files.
            try {

                NbPictureFiles = Integer.parseInt(nb_datafile_field);
            } catch (Exception e) {
                NbPictureFiles = 0;
            }

            StringBuffer bufferTemp = new StringBuffer("");
            nb_char = 0;
            while (true) {
                y = picture_field.charAt(current_index);
                if (y == '*') {
                    break;
                } else {
                    bufferTemp.append(picture_field.charAt(current_index));
                    nb_char++;
                }

                current_index++;
            }
            // An empty name field also forces the count to 0, and PictureFileName then keeps its
            // earlier value.
            if (nb_char != 0) {
                PictureFileName = bufferTemp.toString();
            } else {
                NbPictureFiles = 0;
            }
            current_index++;
            file_field++;
        } else {
            NbPictureFiles = 0;
            PictureFileName = "";
        }
        if (input_index_run != -1) {
            if (picture_field == null) {
                picture_field = new String(result, java.nio.charset.StandardCharsets.ISO_8859_1);
            }

            // Counting fields from 0 after the action string, field input_index_run - 2 is a
            // marker. No run is set unless the action came from table string 4 (file_action 5) or
            // generique.strstr finds "RUN" in the marker. Example: input_index_run 6 reads field 4
            // as the marker and field 6 as the run name.
            while ((current_index < output_index) && (file_field < (input_index_run - 2))) {
                while (current_index < output_index && picture_field.charAt(current_index) != '*') {
                    current_index++;
                }
                current_index++;
                file_field++;
            }
            run_field = "";
            while (current_index < output_index) {
                y = picture_field.charAt(current_index);
                if (y == '*') {
                    break;
                }
                run_field += picture_field.charAt(current_index);
                current_index++;
            }
            if (!((file_action == 5) || (generique.strstr(run_field, "RUN") != null))) {
                FileRun = false;
                RunFileName = "";
                return;
            }
            while ((current_index < output_index) && (file_field < input_index_run)) {
                while (current_index < output_index && picture_field.charAt(current_index) != '*') {
                    current_index++;
                }
                current_index++;
                file_field++;
            }
            run_field = "";
            nb_char = 0;
            while (current_index < output_index) {
                y = picture_field.charAt(current_index);
                if (y == '*') {
                    break;
                }
                run_field += picture_field.charAt(current_index);
                nb_char++;
                current_index++;
            }
            // A run name in which generique.strstr finds ".exe", or one containing "://", is
            // refused; only a non-empty name that passes both checks sets FileRun.
            if (generique.strstr(run_field, ".exe") != null) {
                FileRun = false;
                RunFileName = "";
                return;
            }

            if (nb_char > 0) {
                if (run_field.contains("://"))
                {
                    FileRun = false;
                    RunFileName = "";
                } else {
                    FileRun = true;
                    RunFileName = run_field;
                }
            } else {
                FileRun = false;
                RunFileName = "";
            }
        } else {
            FileRun = false;
            RunFileName = "";
        }
    }
    /**
     * Declared native, so its body is supplied through JNI rather than by this class.
     */
    public native int decompressionparsing(byte[] CompressedData, int Compressedsize, int type);
}
