/*
 * Outcome of a received MDN, derived from its Disposition field.
 */
package com.telnelix.as.api.core;

public enum MDN_RESULT {
	PASITIVE, NEGATIVE
}
