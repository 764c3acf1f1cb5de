/*
 * Archive header record: ten-char markup and version arrays plus an entry count.
 */
package com.zallator.whisplib;

public class archive_header {

	public static String	AR_MARKUP = "#1QXS230I";
	public static String	AR_VERSION = "1.0.0";
	public		 			char	markup[]= new char[10] ;
	public		 			char	version[]= new char[10] ;
	public		 			int		number_entries ;
}
