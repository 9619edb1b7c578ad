/*
 * Checked SDK error; RequestListener wraps JSON failures in it.
 */
package net.jalnedor.appdriver.sdk.compress;

public class SdkException extends Exception {

	public SdkException() {
		super();
	}

	public SdkException(String message) {
		super(message);
	}
}
