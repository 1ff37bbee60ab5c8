package com.telnelix.as.api.core;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * The local party: signs with its certificate and private key, and decrypts with the key.
 */
public class Owner {
	private String identifier;
	private Certificate certificate;
	private PrivateKey privateKey;

	public Owner(String identifier, Certificate certificate, PrivateKey privateKey) {
		this.identifier = identifier;
		this.certificate = certificate;
		this.privateKey = privateKey;
	}

	public String getIdentifier() {
		return identifier;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}
}
