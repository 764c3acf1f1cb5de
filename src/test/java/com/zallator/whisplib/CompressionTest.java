package com.zallator.whisplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompressionTest {

    /** Coded-mode writer: a 0 bit + index into the text's own table, or a 1 bit + 7-bit code. */
    static class Coded {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int bo;
        int acc, n;

        Coded(int type, int bo, String table) {
            this.bo = bo;
            out.write(type + bo);
            out.write(table.getBytes(StandardCharsets.ISO_8859_1), 0, 1 << bo);
        }

        Coded bits(int v, int len) {
            for (int i = len - 1; i >= 0; i--) {
                acc = (acc << 1) | ((v >> i) & 1);
                if (++n == 8) { out.write(acc); acc = 0; n = 0; }
            }
            return this;
        }

        Coded idx(int i) { return bits(0, 1).bits(i, bo); }

        Coded code(int c) { return bits(1, 1).bits(c, 7); }

        Coded entry(int e) { return code(e + 1); }

        Coded text(String s) {
            for (char c : s.toCharArray()) {
                if (c >= 128) code(0x1F).code(c - 128);
                else code(c);
            }
            return this;
        }

        byte[] end() {
            while (n != 0) bits(1, 1);
            return out.toByteArray();
        }
    }

    static String upTo0(byte[] b) {
        int i = 0;
        while (b[i] != 0) i++;
        return new String(b, 0, i, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void rawModeCopiesBytesAndExpandsLowBytes() {
        compression c = new compression();
        byte[] in = {compression.TYPE_UPDATE, 'A', 'b', 17, (byte) 0xE9, 31, 'Z'};
        assertEquals("Abhttp://\u00e9\u001fZ", upTo0(c.decompression(in, in.length, compression.TYPE_UPDATE)));
        byte[] shorter = {compression.TYPE_UPDATE, 'x'};
        assertEquals("x", upTo0(c.decompression(shorter, shorter.length, compression.TYPE_UPDATE)));
    }

    @Test
    public void codedModeTableCodesShiftsAndStrings() {
        byte[] in = new Coded(compression.TYPE_NORMAL, 2, "e \u001f\u0003")
                .code('H').idx(0).text("ll").code('o').idx(1)
                .entry(17)                  // "http://"
                .idx(3)                     // table value 3 = entry 2 "**PLAY"
                .code(0x1E).code('i')       // shift: 'i' + 64
                .idx(2).idx(0)              // unshift from the table: 'e' + 128
                .code(0x1F).code('i')       // unshift: 'i' + 128 = e9
                .end();
        String out = upTo0(new compression().decompression(in, in.length, compression.TYPE_NORMAL));
        assertEquals("Hello http://**PLAY\u00a9\u00e5\u00e9", out);
    }

    static compression parse(byte[] in) {
        compression c = new compression();
        c.decompression_parsing_old(in, in.length, new byte[4096], compression.TYPE_NORMAL);
        return c;
    }

    static final String FIELDS = "*1*0*5*0*svc*10*20*30*40*1*0*0*";

    @Test
    public void pictureActionFindsFilesAndRunFile() {
        String rest = FIELDS + "64*48*2*logo.bjp*RUN*0*game.apk*";
        compression c = parse(new Coded(compression.TYPE_NORMAL, 1, "**").text("1,2,").entry(0).text(rest).end());
        assertEquals(("1,2,**PICTURE" + rest).length(), c.taille);
        assertEquals(2, c.NbPictureFiles);
        assertEquals("logo.bjp", c.PictureFileName);
        assertTrue(c.FileRun);
        assertEquals("game.apk", c.RunFileName);
    }

    @Test
    public void zeroCodeAndTableValueReadAsEntryZero() {
        String rest = FIELDS + "64*48*2*logo.bjp*RUN*0*game.apk*";
        assertEquals("logo.bjp", parse(new Coded(compression.TYPE_NORMAL, 1, "**").code(0).text(rest).end()).PictureFileName);
        compression c = parse(new Coded(compression.TYPE_NORMAL, 1, "\0*").idx(0).text("|").end());
        assertEquals("**PICTURE|".length(), c.taille);
    }

    @Test
    public void fileActionRunsWithoutRunName() {
        compression c = parse(new Coded(compression.TYPE_NORMAL, 1, "**").entry(4).text(FIELDS + "1*tool\u00e9.apk*").end());
        assertEquals(0, c.NbPictureFiles);
        assertTrue(c.FileRun);
        assertEquals("tool\u00e9.apk", c.RunFileName);
    }

    @Test
    public void runRefusedWithoutRunNameForUrlAndExe() {
        for (String run : new String[]{"GotoPage*0*game.apk", "RUN*0*http://h/g.apk", "RUN*0*setup.exe"}) {
            compression c = parse(new Coded(compression.TYPE_NORMAL, 1, "**").entry(1).text(FIELDS + "8*8*1*b.bjp*" + run + "*").end());
            assertEquals("b.bjp", c.PictureFileName);
            assertFalse(run, c.FileRun);
            assertEquals("", c.RunFileName);
        }
    }

    @Test
    public void textWithoutActionHasNoFiles() {
        byte[] raw = {compression.TYPE_NORMAL, 'H', 'e', 'l', 'l', 'o'};
        compression c = parse(raw);
        assertEquals(5, c.taille);
        assertEquals(0, c.NbPictureFiles);
        assertEquals("", c.PictureFileName);
        assertFalse(c.FileRun);
    }
}
