/*
 * Holds the constant lookup tables of the picture decoder, built once when the class loads:
 * literal tables, product tables from multiples, and the transform and colour tables filled by the
 * static block.
 */
package com.zallator.whisplib;

/**
 * Tables of the BJP picture decoder (BitmapCE): standard JPEG zigzag order and quantisation
 * tables, multiples of the chrominance steps, the 8x8 inverse DCT matrix scaled by 2^9.5
 * (NT[u*8+x], NT_T its transpose; two products give 2^19) and the YCbCr to RGB factors.
 */
public class variables_globales_bitmapce {

    /**
     * Position k of a block's coefficient stream maps to Z[k] = u*8+v in the 8x8 block (u =
     * Z[k]/8, v = Z[k]%8); for example Z[2] = 8 is row 1, column 0.
     */
    static final int[] Z = {
            0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
            12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
            35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
            58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};

    /**
     * Luminance steps in row-major order, indexed u*8+v like the block rather than by stream
     * position.
     */
    static final int[] Q = {
            16, 11, 10, 16, 24, 40, 51, 61,
            12, 12, 14, 19, 26, 58, 60, 55,
            14, 13, 16, 24, 40, 57, 69, 56,
            14, 17, 22, 29, 51, 87, 80, 62,
            18, 22, 37, 56, 68, 109, 103, 77,
            24, 35, 55, 64, 81, 104, 113, 92,
            49, 64, 78, 87, 103, 121, 120, 101,
            72, 92, 95, 98, 112, 100, 103, 99};

    /**
     * Only nine distinct chroma steps appear here (17, 18, 21, 24, 26, 47, 56, 66, 99), and each
     * has its own multiples table below.
     */
    static final int[] QCHR = {
            17, 18, 24, 47, 99, 99, 99, 99,
            18, 21, 26, 66, 99, 99, 99, 99,
            24, 26, 56, 99, 99, 99, 99, 99,
            47, 66, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99};

    /**
     * Each table holds N*h for h = 0..128, so the index must stay within 0..128; for example
     * multiple47[3] = 141.
     */
    static final int[] multiple17 = multiples(17);
    static final int[] multiple18 = multiples(18);
    static final int[] multiple21 = multiples(21);
    static final int[] multiple24 = multiples(24);
    static final int[] multiple26 = multiples(26);
    static final int[] multiple47 = multiples(47);
    static final int[] multiple56 = multiples(56);
    static final int[] multiple66 = multiples(66);
    static final int[] multiple99 = multiples(99);

    static final int[] NT = new int[64];
    static final int[] NT_T = new int[64];

    /**
     * For p >= 2 the entry is 2^(p-1) - 1, the low p-1 bits set (tab_mask[4] = 7); entries 0 and 1
     * are both 0.
     */
    static final int[] tab_mask = {0, 0, 1, 3, 7, 15, 31};

    /**
     * Entry i holds the factor times i, for i = 0..1023 only; for example cr_i_1402[100] = 140.2f.
     */
    static final float[] cr_i_1402 = new float[1024];
    static final float[] cb_i_034414 = new float[1024];
    static final float[] cr_i_071414 = new float[1024];
    static final float[] cb_i_1722 = new float[1024];

    static {
        for (int u = 0; u < 8; u++)
            for (int x = 0; x < 8; x++) {
                // Row u = 0 takes the sqrt(0.5) weight.
                double c = (u == 0) ? Math.sqrt(0.5) : 1.0;
                // For u = 0, 724.08 * 0.7071 / 2 = 256, so all of row 0 is 256; for u = 1, x = 0,
                // 362.04 * cos(pi/16) = 355.1 rounds to 355.
                NT[u * 8 + x] = (int) Math.round(Math.pow(2, 9.5) * c / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16));
                // The transpose is written in the same pass, so NT_T[x*8+u] always equals
                // NT[u*8+x].
                NT_T[x * 8 + u] = NT[u * 8 + x];
            }
        for (int i = 0; i < 1024; i++) {
            cr_i_1402[i] = 1.402f * i;
            cb_i_034414[i] = 0.34414f * i;
            cr_i_071414[i] = 0.71414f * i;
            cb_i_1722[i] = 1.772f * i;
        }
    }

    static int[] multiples(int nn) {
        // 129 slots cover h = 0..128 inclusive.
        int[] t = new int[129];
        for (int h = 0; h < 129; h++)
            t[h] = nn * h;
        return t;
    }
}
