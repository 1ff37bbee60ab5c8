/*
 * How a sender asks for a receipt: none, synchronous or asynchronous.
 */
package com.telnelix.as.api.core;

public enum MDN_MODE {
	NONE, SYNC, ASYNC
}
