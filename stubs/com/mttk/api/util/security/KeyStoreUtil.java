/*
 * Stand-in for the outside utility library com.mttk.api.util, which no registry serves:
 * only the members this project calls.
 */
package com.mttk.api.util.security;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public final class KeyStoreUtil {
	public static X509Certificate castCertificate(Certificate certificate) {
		return (X509Certificate) certificate;
	}
}
