/*
 * Groups fixed-size byte buffers for a file's name, description, offset and length text.
 */
package com.zallator.whisplib;

public class file_desc 
{
	public byte[] filename = new byte[260];
	public byte[] file_description = new byte[52];
	public int    archive_offset;	
	public byte[] Archive_offset_char = new byte [16];
	public byte[] file_length_char = new byte [16];
}
