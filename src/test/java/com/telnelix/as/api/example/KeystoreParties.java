/*
 * Answers party lookups from a PKCS12 keystore on the classpath. Each alias is both an owner, with
 * its private key, and a partner, with the same certificate. The keystore is loaded once in the
 * constructor and read by every lookup afterwards.
 */
package com.telnelix.as.api.example;

import com.telnelix.as.api.core.Owner;
import com.telnelix.as.api.core.Partner;
import com.telnelix.as.api.core.PartyManager;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * The parties of the test keystore: each entry, alpha and beta, serves as owner and as partner.
 */
public class KeystoreParties implements PartyManager {
	private static final char[] PASSWORD = "changeit".toCharArray();
	private KeyStore keyStore = null;
	private boolean signMandatory;

	/**
	 * The same signMandatory flag is given to every partner this instance returns.
	 */
	public KeystoreParties(boolean signMandatory) throws Exception {
		this.signMandatory = signMandatory;
		keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = KeystoreParties.class.getResourceAsStream("/parties.p12")) {
			keyStore.load(in, PASSWORD);
		}
	}

	@Override
	public Owner getOwner(String identifier) {
		try {
			// An unknown or null identifier gives null rather than an exception. Keystore errors
			// are rethrown unchecked, because the interface declares no checked exceptions.
			return known(identifier) ? new Owner(identifier, keyStore.getCertificate(identifier), (PrivateKey) keyStore.getKey(identifier, PASSWORD)) : null;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Partner getPartner(String identifier) {
		try {
			return known(identifier) ? new Partner(identifier, keyStore.getCertificate(identifier), signMandatory) : null;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean known(String identifier) throws GeneralSecurityException {
		// Null is checked first, so containsAlias is never asked about null.
		return identifier != null && keyStore.containsAlias(identifier);
	}
}
