package com.telnelix.as.api.core;

/**
 * Its message is the AS2 disposition-modifier extension, its cause the error behind it.
 */
public class UnpackException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnpackException(String message, Throwable cause) {
		super(message, cause);
	}
}
