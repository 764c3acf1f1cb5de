package com.zallator.whisplib;

/**
 * Tables of the text decoder (compression) and of the BJP bit reader (BitmapCE).
 * les_bits / bool_les_bits: the 8 bits of each byte value, most significant bit first.
 * chaine_a_rechercher: the dictionary of frequent strings (format described in README).
 * Entries 0..7 are parsing actions: the decoder then looks for a picture file field
 * (ParsingActions_index_file) and a run field (ParsingActions_index_run), counted in '*'
 * separated fields after the string, -1 when the record has none. Entry 4 always runs its file.
 */
public class variables_globales_compression {

    static final byte[][] les_bits = new byte[256][8];
    static final boolean[][] bool_les_bits = new boolean[256][8];

    static final String[] chaine_a_rechercher = {
            "**PICTURE", "**BNT_ICN", "**PLAY", "**LOAD", "**FILE", "**LABEL_TXT", "**TEXT_PAD", "**BNT_TXT",
            "**PAGE", "**LISTBOX", "*0*0*", "*-1*", "000000000", "255255255", ".png", ".jpg",
            ".bjp", "http://", "https://", "*0*", "*1*", "*****", "Arial", "the ",
            "tion", " de ", " le ", " la ", "ment", "*10*", "*100*"
    };
    static final int[] longueur_chaines = new int[chaine_a_rechercher.length];

    static final int[] ParsingActions_index_file = {15, 15, 13, -1, -1, -1, -1, -1};
    static final int[] ParsingActions_index_run = {19, 19, -1, -1, 14, -1, -1, -1};

    static {
        for (int v = 0; v < 256; v++)
            for (int b = 0; b < 8; b++) {
                les_bits[v][b] = (byte) ((v >> (7 - b)) & 1);
                bool_les_bits[v][b] = les_bits[v][b] != 0;
            }
        for (int i = 0; i < chaine_a_rechercher.length; i++)
            longueur_chaines[i] = chaine_a_rechercher[i].length();
    }
}
