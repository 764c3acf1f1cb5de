package com.zallator.whisplib;

/**
 * Static helpers shared by the frame, user and decoder code.
 */
public class generique
{
	// 4 bytes, big-endian.
	public static byte[] intToByteArrayBis(int value)
	{
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	// Big-endian int from b[0..3].
	public static int bytesToIntBis(byte[] b)
	{
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	// ASCII decimal, as stored by (n+"").getBytes().
	public static int bytesToInt(byte[] b)
	{
		return Integer.parseInt(new String(b).trim());
	}

	// Milliseconds tick.
	public static int GetTickCount()
	{
		return (int) System.currentTimeMillis();
	}

	public static int pow_2(int n)
	{
		return 1 << n;
	}

	public static int donne_min(int a, int b)
	{
		return Math.min(a, b);
	}

	// An array of lg bytes holding the start of data.
	public static byte[] init_byte_array(byte[] data, int lg)
	{
		byte[] b = new byte[lg];
		if (data != null) System.arraycopy(data, 0, b, 0, Math.min(lg, data.length));
		return b;
	}

	// Fills the colour conversion tables of the picture decoder.
	public static void init_float()
	{
		for (int i = 0; i < variables_globales_bitmapce.cr_i_1402.length; i++) {
			variables_globales_bitmapce.cr_i_1402[i] = Math.round(1.402f * i);
			variables_globales_bitmapce.cb_i_034414[i] = Math.round(0.34414f * i);
			variables_globales_bitmapce.cr_i_071414[i] = Math.round(0.71414f * i);
			variables_globales_bitmapce.cb_i_1722[i] = Math.round(1.772f * i);
		}
	}

	// Left-pads a hex string to 8 characters with '0'.
	public static String remplir_octets_vides_par_zero(String hex)
	{
		StringBuilder s = new StringBuilder(hex);
		while (s.length() < 8) s.insert(0, '0');
		return s.toString();
	}

	// The suffix of s from the first match of sub, or null.
	public static String strstr(String s, String sub)
	{
		int i = s.indexOf(sub);
		return (i < 0) ? null : s.substring(i);
	}
}
