/*
 * Checked exception carrying an IabResult built from the same code and message it was thrown with.
 */
package me.getrefresh.billing.iab;

/**
 * A billing operation that failed, with its result.
 */
public class IabException extends Exception {
	public final IabResult result;
	
	public IabException(int response, String message) {
		super(message);
		result = new IabResult(response, message);
	}
}
