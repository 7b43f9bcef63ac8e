/*
 * Non-instantiable holder of one static decode method that never returns a value: every call
 * throws DecodeException, whatever the input.
 */
package me.getrefresh.billing.util;

/**
 * Reads the values that RefreshMeHelper keeps hidden.
 */
public final class StringDecoder {
	private StringDecoder() {
	}
	
	// No decoding at all, by this project's rule: every value signals DecodeException, so
	// RefreshMeHelper.getPackageKey comes back empty and no purchase passes its signature check.
	public static byte[] decode(String value) throws DecodeException {
		throw new DecodeException("Hidden values are not decoded.");
	}
}
