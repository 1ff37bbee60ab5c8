/*
 * Result of receiving one message. The unpacked message and any unpack error are fixed at
 * construction, while the MDN built in answer, or the error from building it, is set afterwards
 * and starts as null.
 */
package com.telnelix.as.api.core;

public class MessageReceiveResponse {
	private Message message;
	private Exception unpackException;
	private MDN mdn = null;
	private Exception mdnException = null;

	public MessageReceiveResponse(Message message, Exception unpackException) {
		this.message = message;
		this.unpackException = unpackException;
	}

	public Message getMessage() {
		return message;
	}

	public Exception getUnpackException() {
		return unpackException;
	}

	public MDN getMdn() {
		return mdn;
	}

	public void setMdn(MDN mdn) {
		this.mdn = mdn;
	}

	public void setMdnException(Exception mdnException) {
		this.mdnException = mdnException;
	}
}
