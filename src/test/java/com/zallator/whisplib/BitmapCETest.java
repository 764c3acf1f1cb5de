/*
 * Checks the picture decoder against a small encoder written in the test. A 16x16 picture is
 * converted to Y, Cr and Cb per 8x8 block, then transformed with the same basis the decoder's
 * matrix uses. The coefficients are quantised with the decoder's tables, read in zigzag order,
 * bit-coded and packed behind a short or a long header. BitmapCE must give back every pixel as
 * opaque ARGB within 8 per channel, read the header origins, crop to the declared size, and refuse
 * truncated data and another file extension.
 */
package com.zallator.whisplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapCETest {

    /** 16x16 RGB picture: red, green, blue blocks and a grey ramp (64 + 16 x) bottom right. */
    static int[] picture() {
        int[] rgb = new int[256];
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) {
                // In the bottom-right block each column x gives grey g = 64..176, and g * 0x010101
                // copies g into R, G and B.
                int g = 64 + 16 * (x % 8);
                rgb[y * 16 + x] = y < 8 ? (x < 8 ? 0xDC2828 : 0x28C83C) : (x < 8 ? 0x1E3CDC : g * 0x010101);
            }
        return rgb;
    }

    /** Encoder of the layout BitmapCE.decomp_bjp reads: header, then per block Y, Cr, Cb coefficients. */
    static byte[] bjp(int[] rgb, boolean shortHeader, int n, int m, int oh, int ov) {
        ByteArrayOutputStream bits = new ByteArrayOutputStream();
        // Blocks go row by row, and each block is written as three components in turn.
        for (int by = 0; by < 2; by++)
            for (int bx = 0; bx < 2; bx++)
                for (int comp = 0; comp < 3; comp++) {
                    double[] f = new double[64];
                    for (int i = 0; i < 64; i++) {
                        // Pixel i of the block is at row by*8 + i/8 and column bx*8 + i%8 of the
                        // picture.
                        int c = rgb[(by * 8 + i / 8) * 16 + bx * 8 + i % 8];
                        int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                        // Y is centred by subtracting 128; the Cr and Cb formulas already centre
                        // on 0.
                        f[i] = comp == 0 ? 0.299 * r + 0.587 * g + 0.114 * b - 128
                                : comp == 1 ? 0.5 * r - 0.41869 * g - 0.08131 * b
                                : -0.16874 * r - 0.33126 * g + 0.5 * b;
                    }
                    // Starting from a copy of Z, q[k] holds the block index for stream position k
                    // until it is overwritten below; each slot is read before it is written.
                    int[] q = variables_globales_bitmapce.Z.clone();
                    for (int k = 0; k < 64; k++) {
                        int u = q[k] / 8, v = q[k] % 8;
                        double s = 0;
                        for (int i = 0; i < 64; i++)
                            s += f[i] * a(i / 8, u) * a(i % 8, v);
                        int step = (comp == 0 ? variables_globales_bitmapce.Q : variables_globales_bitmapce.QCHR)[u * 8 + v];
                        // Clamping to +-63 keeps each magnitude within 6 bits; for example s = 100
                        // with step 16 rounds 6.25 to 6.
                        q[k] = (int) Math.max(-63, Math.min(63, Math.round(s / step)));
                    }
                    code(bits, q);
                }
        byte[] data = pack(bits.toByteArray());
        // The long header splits each origin, for example 485 = 2*240 + 5 and 300 = 1*248 + 52;
        // data[0], the padding count, sits inside the header.
        byte[] head = shortHeader ? new byte[]{'F', (byte) n, (byte) m, (byte) oh, (byte) ov, 0, data[0]}
                : new byte[]{'B', (byte) n, (byte) m, (byte) (oh % 240), (byte) (ov % 248), (byte) (oh / 240), data[0], (byte) (ov / 248)};
        // The copy is one byte shorter than head plus data because data[0] is already in the
        // header.
        byte[] out = Arrays.copyOf(head, head.length + data.length - 1);
        System.arraycopy(data, 1, out, head.length, data.length - 1);
        return out;
    }

    /**
     * The decoder's NT entries are these same values times 2^9.5, rounded.
     */
    static double a(int x, int u) {
        return (u == 0 ? Math.sqrt(0.5) : 1) / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16);
    }

    /** 3-bit size p then p bits (top bit set for positive), 000 + run of zeros, 111 = end of block. */
    static void code(ByteArrayOutputStream bits, int[] q) {
        // last is the index of the last nonzero coefficient, or -1 for an all-zero block, which
        // writes only the end code.
        int last = 63;
        while (last >= 0 && q[last] == 0) last--;
        for (int k = 0; k <= last; ) {
            int run = 0;
            while (q[k + run] == 0) run++;
            if (run > 0) {
                put(bits, 0, 3);
                // Runs under 8 take 3 bits; longer ones escape with 000 and then take 6 bits,
                // which covers runs up to 63.
                if (run < 8) put(bits, run, 3);
                else { put(bits, 0, 3); put(bits, run, 6); }
                k += run;
                continue;
            }
            // p is the bit length of |q|; for example +5 writes 011 then 101, and -5 writes 011
            // then 5 - 4 = 1 as 001, so the top bit gives the sign.
            int v = Math.abs(q[k]), p = 32 - Integer.numberOfLeadingZeros(v);
            put(bits, p, 3);
            put(bits, q[k] > 0 ? v : v - (1 << (p - 1)), p);
            k++;
        }
        // A block whose last coefficient is nonzero needs no end code.
        if (last < 63) put(bits, 7, 3);
    }

    static void put(ByteArrayOutputStream bits, int v, int len) {
        for (int i = len - 1; i >= 0; i--) bits.write(v >> i & 1);
    }

    /** Bits to bytes, MSB first; the first byte returned is the count of padding bits. */
    static byte[] pack(byte[] b) {
        // For example, 13 bits give pad 3 and 1 + 2 bytes; the pad bits stay 0.
        int pad = (8 - b.length % 8) % 8;
        byte[] out = new byte[1 + (b.length + pad) / 8];
        out[0] = (byte) pad;
        for (int i = 0; i < b.length; i++)
            out[1 + i / 8] |= b[i] << (7 - i % 8);
        return out;
    }

    static void near(int expected, int argb) {
        // The alpha must be exactly 0xFF, while each colour channel may differ by at most 8.
        assertEquals(0xFF, argb >>> 24);
        for (int s = 0; s < 24; s += 8)
            assertTrue(Integer.toHexString(argb) + " vs " + Integer.toHexString(expected),
                    Math.abs((expected >> s & 255) - (argb >> s & 255)) <= 8);
    }

    @Test
    public void readPictureFileDecodesBlocksToArgb() {
        int[] rgb = picture();
        // The origins 3 and 4 go into the short header unchanged and must be read back as given.
        byte[] file = bjp(rgb, true, 16, 16, 3, 4);
        BitmapCE b = new BitmapCE();
        assertTrue(b.ReadPictureFile(file, file.length, "pic.bjp"));
        assertEquals(16, b.width);
        assertEquals(16, b.height);
        assertEquals(3, b.Get_OHOR());
        assertEquals(4, b.Get_OVER());
        for (int i = 0; i < 256; i++)
            near(rgb[i], b.bits_[i]);
    }

    @Test
    public void longHeaderCropsAndReadsOrigins() {
        int[] rgb = picture();
        // The size 12x10 crops the output to 120 pixels, so source pixel (11, 9) at 9*16 + 11
        // appears at 9*12 + 11.
        byte[] file = bjp(rgb, false, 12, 10, 485, 300);
        BitmapCE b = new BitmapCE();
        assertTrue(b.decomp_bjp(file, file.length));
        assertEquals(485, b.Get_OHOR());
        assertEquals(300, b.Get_OVER());
        assertEquals(120, b.bits_.length);
        near(rgb[11], b.bits_[11]);
        near(rgb[9 * 16 + 11], b.bits_[9 * 12 + 11]);
    }

    @Test
    public void truncatedPictureIsRefused() {
        byte[] file = bjp(picture(), true, 16, 16, 0, 0);
        // Byte 6 of the short header is the padding count.
        file[6] = 0;
        BitmapCE b = new BitmapCE();
        // A length 30 bytes short is refused, and so is the whole length when the name ends in
        // .xyz.
        assertFalse(b.ReadPictureFile(file, file.length - 30, "pic.bjp"));
        assertFalse(b.ReadPictureFile(file, file.length, "pic.xyz"));
    }
}
