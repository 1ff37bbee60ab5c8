package com.telnelix.as.api.core;

/**
 * Gives the content MIC of the sent message that an asynchronous MDN answers; handed in by the library's caller.
 */
public interface MicCallback {
	String getContentMic(String originalMessageId);
}
