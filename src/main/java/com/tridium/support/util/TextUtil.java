/*
 * Converts a byte array to lowercase hex, two characters per byte, with an optional delimiter.
 */
package com.tridium.support.util;

public class TextUtil {
	public static String bytesToHex(byte[] bytes) {
		return bytesToHex(bytes, null);
	}
	
	public static String bytesToHex(byte[] bytes, String delim) {
		if(delim == null) delim = "";
		StringBuilder hexChars = new StringBuilder();
		for(int j = 0; j < bytes.length; j++) {
			// The delimiter only goes between bytes: {1, 171} with ":" gives "01:ab", and an empty
			// array gives "".
			if(j > 0) hexChars.append(delim);
		    // Masking turns a negative byte into 0-255, so -1 becomes 255 and prints as "ff".
		    int v = bytes[j] & 0xFF;
		    hexChars.append(hexArray[v >>> 4]);
		    hexChars.append(hexArray[v & 0x0F]);
		}
		return hexChars.toString();
	}
	
	final private static char[] hexArray = "0123456789abcdef".toCharArray();
}
