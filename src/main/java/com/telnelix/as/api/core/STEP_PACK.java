/*
 * Packing stages a PackException can report; OTHER covers all work outside compress, MIC, sign and
 * encrypt.
 */
package com.telnelix.as.api.core;

public enum STEP_PACK {
	COMPRESS, MIC, SIGN, ENCRYPT, OTHER
}
