/*
 * Fixes how MdnHelper reads a disposition into a result, picks the MIC algorithm from the receipt
 * options, and compares MIC values.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnelix.as.api.core.MDN_RESULT;

import org.junit.jupiter.api.Test;

class MdnHelperTest {
	/**
	 * Every disposition needs this action/sending-mode part before the result, as the error cases
	 * without it show.
	 */
	private static final String MODE = "automatic-action/MDN-sent-automatically; ";

	@Test
	void parseMdnResultForms() throws Exception {
		// Only plain "processed" and "processed/other" count as PASITIVE; an error is recognised
		// in any case, and warning or failed give NEGATIVE.
		assertEquals(MDN_RESULT.PASITIVE, MdnHelper.parseMdnResult(MODE + "processed"));
		assertEquals(MDN_RESULT.NEGATIVE, MdnHelper.parseMdnResult(MODE + "processed/Error: authentication-failed"));
		assertEquals(MDN_RESULT.NEGATIVE, MdnHelper.parseMdnResult(MODE + "processed/warning"));
		assertEquals(MDN_RESULT.NEGATIVE, MdnHelper.parseMdnResult(MODE + "failed/failure: unsupported"));
		assertEquals(MDN_RESULT.PASITIVE, MdnHelper.parseMdnResult(MODE + "processed/other: note"));
		assertNull(MdnHelper.parseMdnResult(null));
	}

	@Test
	void parseMdnResultErrors() {
		assertThrows(Exception.class, () -> MdnHelper.parseMdnResult("processed"));
		assertThrows(Exception.class, () -> MdnHelper.parseMdnResult("automatic-action; processed"));
		// A second slash or a second colon in the modifier is rejected rather than ignored.
		assertThrows(Exception.class, () -> MdnHelper.parseMdnResult(MODE + "processed/error/x"));
		assertThrows(Exception.class, () -> MdnHelper.parseMdnResult(MODE + "processed/error: a: b"));
	}

	@Test
	void parseMicAlgorithm() {
		// With no options the algorithm falls back to SHA1.
		assertEquals("SHA1", MdnHelper.parseMicAlgorithm(null));
		// The algorithm after "optional," in signed-receipt-micalg is taken whether or not a
		// protocol part comes first; without it a RuntimeException follows.
		assertEquals("sha-256", MdnHelper.parseMicAlgorithm("signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-256"));
		assertEquals("sha-256", MdnHelper.parseMicAlgorithm("signed-receipt-micalg=optional, sha-256"));
		assertThrows(RuntimeException.class, () -> MdnHelper.parseMicAlgorithm("signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional"));
	}

	@Test
	void matchesMic() {
		// The digest must match exactly, but case, spacing and the dash in SHA-1 are ignored; a
		// null received MIC never matches.
		assertTrue(MdnHelper.matchesMic("AbC=, sha1", "AbC=,SHA-1"));
		assertFalse(MdnHelper.matchesMic("AbC=, sha1", "xyz=, sha1"));
		assertFalse(MdnHelper.matchesMic(null, "AbC=, sha1"));
	}
}
