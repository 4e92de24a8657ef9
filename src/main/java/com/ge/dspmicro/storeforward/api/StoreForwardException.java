package com.ge.dspmicro.storeforward.api;

/**
 * Unchecked exception thrown by the store and forward service.
 */
public class StoreForwardException extends RuntimeException {
	/**
	 * Activation refusals surface as this exception, with the resource message of their key.
	 */
	private static final long serialVersionUID = 1L;

	public StoreForwardException(String message) {
		super(message);
	}

	public StoreForwardException(String message, Throwable cause) {
		super(message, cause);
	}
}
