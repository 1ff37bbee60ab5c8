/*
 * A receipt for a message; all its state lives in the inherited properties.
 */
package com.telnelix.as.api.core;

public class MDN extends AbstractASObject {
}
