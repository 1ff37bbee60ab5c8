/*
 * A packing failure that records which stage of packing was running when the cause was thrown.
 */
package com.telnelix.as.api.core;

public class PackException extends Exception {
	private static final long serialVersionUID = 1L;
	private STEP_PACK step;

	public PackException(STEP_PACK step, String message, Throwable cause) {
		super(message, cause);
		this.step = step;
	}

	public STEP_PACK getStep() {
		return step;
	}
}
