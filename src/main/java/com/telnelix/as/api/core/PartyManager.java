package com.telnelix.as.api.core;

/**
 * Finds the parties by their identifiers; handed in by the library's caller.
 */
public interface PartyManager {
	Owner getOwner(String identifier);

	Partner getPartner(String identifier);
}
