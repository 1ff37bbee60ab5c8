package com.telnelix.as.api.core;

import java.security.cert.Certificate;

/**
 * The remote party: messages are encrypted for its certificate and its signatures verified with it.
 */
public class Partner {
	private String identifier;
	private Certificate certificate;
	private boolean signMandatory;

	public Partner(String identifier, Certificate certificate, boolean signMandatory) {
		this.identifier = identifier;
		this.certificate = certificate;
		this.signMandatory = signMandatory;
	}

	public String getIdentifier() {
		return identifier;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public boolean isSignMandatory() {
		return signMandatory;
	}
}
