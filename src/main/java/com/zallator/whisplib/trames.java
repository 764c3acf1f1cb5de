/*
 * Holds one frame's raw bytes, initially 4096 of them, together with its used length and object
 * count.
 */
package com.zallator.whisplib;

class trames {
	private int MAX_LENGTH_TRAME = 4096;

	byte[] trame_containt = new byte[MAX_LENGTH_TRAME];
	int length = 0;
	int object_number = 0;

	public trames() {
	}

	@Override
	protected void finalize() {
		trame_containt = null;
	}

}
