/*
 * Holds the moRegister switch as a shared, writable static string that defaults to "yes".
 */
package com.quadalor.util;

public class Resource {
	/** config.properties的moRegister */
	public static String moRegister = "yes";
}
