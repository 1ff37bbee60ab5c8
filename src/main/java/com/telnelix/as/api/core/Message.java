/*
 * A message's payloads plus the shared properties; packing uses only the first payload.
 */
package com.telnelix.as.api.core;

public class Message extends AbstractASObject {
	private Payload[] payloads = null;

	public Payload[] getPayloads() {
		return payloads;
	}

	public void setPayloads(Payload[] payloads) {
		this.payloads = payloads;
	}
}
