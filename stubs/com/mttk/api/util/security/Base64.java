/*
 * Stand-in for the outside utility library com.mttk.api.util, which no registry serves:
 * only the members this project calls.
 */
package com.mttk.api.util.security;

public final class Base64 {
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
