/*
 * Holds the state that messages and MDNs share: a map of string properties, where boolean flags
 * are kept as the text "true" or "false", plus the owner, partner and MIME part set on them.
 * Packing and unpacking code reads and writes these by key.
 */
package com.telnelix.as.api.core;

import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeBodyPart;

/**
 * Common base of messages and MDNs: string properties (headers and flags), the parties and the MIME part.
 */
public abstract class AbstractASObject {
	private Map<String, String> properties = new HashMap<String, String>();
	private Owner owner = null;
	private Partner partner = null;
	private MimeBodyPart mime = null;

	public String get(String key) {
		return properties.get(key);
	}

	public void set(String key, String value) {
		properties.put(key, value);
	}

	/**
	 * A missing key gives null, which parses as false.
	 */
	public boolean getBool(String key) {
		return Boolean.parseBoolean(get(key));
	}

	public void setBool(String key, boolean value) {
		set(key, String.valueOf(value));
	}

	public Owner getOwner() {
		return owner;
	}

	public void setOwner(Owner owner) {
		this.owner = owner;
	}

	public Partner getPartner() {
		return partner;
	}

	public void setPartner(Partner partner) {
		this.partner = partner;
	}

	public void setMime(MimeBodyPart mime) {
		this.mime = mime;
	}
}
