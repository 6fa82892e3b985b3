/*
 * Declares a listener that receives an ErrorType category and a message.
 */
package com.miberen.mapapp;

public interface ErrorCallback {
	
	public enum ErrorType {
		NONE,
		NO_NETWORK,
		NOT_SIGNED_IN,
		COMMUNICATION_ERROR,
		OTHER
	}
	
	public void onError(ErrorType type, String msg);
}
