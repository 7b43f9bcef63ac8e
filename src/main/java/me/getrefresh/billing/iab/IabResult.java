/*
 * Immutable pair of code and message that IabHelper and IabServiceConnection report; toString
 * gives, for example, "IabResult: User canceled. (response: -1005)".
 */
package me.getrefresh.billing.iab;

/**
 * Outcome of a billing operation: a response code (0 is success) and a message.
 */
public final class IabResult {
	final int response;
	public final String message;
	
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}
	
	public boolean isSuccess() {
		return response == 0;
	}
	
	@Override public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
