/*
 * Checked exception thrown by StringDecoder.decode, carrying only a message.
 */
package me.getrefresh.billing.util;

/**
 * Signals that a hidden value was not decoded.
 */
public class DecodeException extends Exception {
	public DecodeException(String message) {
		super(message);
	}
}
