/*
 * Holds the AS2 HTTP header names, and the AS2 version that is added when a message has none.
 */
package com.telnelix.as.api.support;

public class AS2Constant {
	public static final String HEADER_AS2_VERSION = "AS2-Version";
	public static final String HEADER_AS2_FROM = "AS2-From";
	public static final String HEADER_AS2_TO = "AS2-To";
	public static final String HEADER_EDIINT_FEATURES = "EDIINT-Features";

	public static final String DEFAULT_AS2_VERSION = "1.1";
}
