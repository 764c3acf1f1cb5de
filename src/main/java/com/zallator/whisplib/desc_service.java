/*
 * Holds a service number, which is -1 until set, and a name kept in a fixed 32-byte buffer.
 */
package com.zallator.whisplib;

public class desc_service
{
	private static int MAX_STR = 32 ;

	private int num;				 // numéro de desc_service

    private byte[] ptr_desc_service_name ;	// nom du desc_service

	desc_service()
	{
        ptr_desc_service_name = new byte[MAX_STR];
		this.num = -1;
	}
	// SetNumDesc_service
	int set_num_desc_service(int n)
	{
		num = n;
		return num;
	}

	/**
	 * Copies theNom into the buffer, zero-padding it or cutting it at 32 bytes, and returns strlen
	 * of the buffer, which is the array length of 32 and not the name length.
	 */
	int set_name_desc_service(byte[] theNom ) 
	{

		
		strcpy(ptr_desc_service_name, theNom);

		return strlen(ptr_desc_service_name);
	}

	// GetNumDesc_service
	int get_num_desc_service()
	{
		return num;
	}

	// GetNomDesc_service
	byte[] get_name_desc_service()
	{
		return ptr_desc_service_name;
	}
	public void strcpy(byte[] dest,byte[] src)
	{
		java.util.Arrays.fill(dest, (byte) 0);
		System.arraycopy(src , 0, dest, 0, Math.min(src.length, dest.length));		
	}
	public int strlen(byte[] src)
	{
		return src.length;
	}
	public void delete()
	{
		ptr_desc_service_name = null;
	}
}
