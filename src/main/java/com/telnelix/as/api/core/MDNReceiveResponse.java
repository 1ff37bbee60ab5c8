package com.telnelix.as.api.core;

/**
 * What reading an MDN found: the MDN, its result and whether its MIC matched, or the error.
 */
public class MDNReceiveResponse {
	private MDN mdn;
	private MDN_RESULT result;
	private boolean micMatched;
	private Exception exception;

	public MDNReceiveResponse(MDN mdn, MDN_RESULT result, boolean micMatched, Exception exception) {
		this.mdn = mdn;
		this.result = result;
		this.micMatched = micMatched;
		this.exception = exception;
	}

	public MDN getMdn() {
		return mdn;
	}

	public MDN_RESULT getResult() {
		return result;
	}

	public boolean isMicMatched() {
		return micMatched;
	}

	public Exception getException() {
		return exception;
	}
}
