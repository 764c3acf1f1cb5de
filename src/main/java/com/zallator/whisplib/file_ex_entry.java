/*
 * Declares an empty public type with no fields or methods.
 */
package com.zallator.whisplib;

public class file_ex_entry 
{
}
