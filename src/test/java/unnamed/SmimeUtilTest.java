/*
 * Passes one small text part through SmimeUtil's compress, sign and encrypt operations and back.
 * Each test checks the content-type predicate for the wrapped form, the algorithm the reverse step
 * reports, and that the decoded text comes back unchanged.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mttk.api.util.IOUtil;
import com.telnelix.as.api.core.Owner;
import com.telnelix.as.api.example.KeystoreParties;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.junit.jupiter.api.Test;

class SmimeUtilTest {
	private static MimeBodyPart part() throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setText("line one\r\nline two\r\n");
		// Reloading gives the part the form the tests also use before verifying a signed part.
		return SmimeUtil.reloadMime(part);
	}

	/**
	 * Reads the decoded content, not the raw transfer-encoded bytes.
	 */
	private static String text(MimeBodyPart part) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtil.copy(part.getInputStream(), out);
		return new String(out.toByteArray(), StandardCharsets.US_ASCII);
	}

	@Test
	void compressRoundTrip() throws Exception {
		MimeBodyPart compressed = SmimeUtil.compress(part(), "binary");
		assertTrue(SmimeUtil.isCompressedData(compressed.getContentType()));
		assertEquals("line one\r\nline two\r\n", text(SmimeUtil.decompress(compressed)));
	}

	@Test
	void signVerifyRoundTrip() throws Exception {
		Owner alpha = new KeystoreParties(false).getOwner("alpha");
		// The signed part is reloaded before verify, and verify returns the algorithm used and the
		// inner part.
		MimeBodyPart signed = SmimeUtil.reloadMime(SmimeUtil.sign(part(), alpha.getCertificate(), alpha.getPrivateKey(), "SHA256", "binary"));
		assertTrue(SmimeUtil.isMultipartSigned(signed.getContentType()));
		SmimeResult result = SmimeUtil.verify(signed, alpha.getCertificate());
		assertEquals("SHA256", result.getAlgorithm());
		assertEquals("line one\r\nline two\r\n", text(result.getMime()));
		// signed by alpha, checked against beta's certificate; then no signer at all
		assertThrows(SignatureException.class, () -> SmimeUtil.verify(signed, new KeystoreParties(false).getPartner("beta").getCertificate()));
		// A generator with no signers yields multipart/signed with no signer info, so verifying it
		// must throw, even with no certificate given.
		MimeMultipart unsigned = new SMIMESignedGenerator().generate(part());
		MimeBodyPart noSigner = new MimeBodyPart();
		noSigner.setContent(unsigned);
		noSigner.setHeader("Content-Type", unsigned.getContentType());
		assertThrows(SignatureException.class, () -> SmimeUtil.verify(SmimeUtil.reloadMime(noSigner), null));
	}

	@Test
	void encryptDecryptRoundTrip() throws Exception {
		Owner beta = new KeystoreParties(false).getOwner("beta");
		MimeBodyPart encrypted = SmimeUtil.encrypt(part(), beta.getCertificate(), "AES/128", "binary");
		assertTrue(SmimeUtil.isEnvelopedData(encrypted.getContentType()));
		// Decrypts with the private key that matches the certificate used to encrypt; the result
		// reports the content algorithm as "AES/128".
		SmimeResult result = SmimeUtil.decrypt(encrypted, beta.getPrivateKey());
		assertEquals("AES/128", result.getAlgorithm());
		assertEquals("line one\r\nline two\r\n", text(result.getMime()));
		// each message gets its own content key and IV
		MimeBodyPart again = SmimeUtil.encrypt(part(), beta.getCertificate(), "AES/128", "binary");
		// The compared algorithm identifier holds the IV as its parameter, so two encryptions with
		// the same algorithm differ only there.
		assertNotEquals(new SMIMEEnveloped(encrypted).getContentEncryptionAlgorithm(), new SMIMEEnveloped(again).getContentEncryptionAlgorithm());
	}
}
