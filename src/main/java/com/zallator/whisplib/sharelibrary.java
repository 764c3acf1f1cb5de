/*
 * Loads each named native library through System.loadLibrary, remembering successful names so
 * later calls return true at once; a failed load is printed, not remembered, and returns false.
 */
package com.zallator.whisplib;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads the project's native libraries (lib<name>.so) once.
 */
public class sharelibrary
{
	private static final Set<String> loaded = new HashSet<String>();

	public static synchronized boolean loadLibrary(String name, Context ctx)
	{
		if (loaded.contains(name)) return true;
		// Throwable is caught because a missing or unloadable library raises UnsatisfiedLinkError,
		// an Error that catching Exception would miss.
		try {
			System.loadLibrary(name);
		} catch (Throwable e) {
			System.out.println("sharelibrary: " + name + " not loaded: " + e);
			return false;
		}
		loaded.add(name);
		return true;
	}
}
