/*
 * Runs a full AS2 send and receive in one process and checks the helpers for unpacking, MDN
 * parsing and header rules. Wire passes the MIME that sendMessage sends straight to
 * receiveAndAcknowledge, and keeps both the receiver's response and the MDN it answers with, so
 * one test can assert on both sides. split rebuilds every part that crosses the wire from its
 * header list and its written body. message builds a payload message from alpha to the chosen
 * partner that asks for a synchronous MDN.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnelix.as.api.core.AbstractTransferProtocol;
import com.telnelix.as.api.core.MDNReceiveResponse;
import com.telnelix.as.api.core.MDN_MODE;
import com.telnelix.as.api.core.MDN_RESULT;
import com.telnelix.as.api.core.Message;
import com.telnelix.as.api.core.MessageReceiveResponse;
import com.telnelix.as.api.core.PartyManager;
import com.telnelix.as.api.core.Payload;
import com.telnelix.as.api.example.KeystoreParties;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

import org.junit.jupiter.api.Test;

class As2MessageExchangeTest {
	/**
	 * US-ASCII keeps the bytes fixed, so the received payload can be compared byte for byte.
	 */
	private static final byte[] CONTENT = "ISA*00*hello AS2*~".getBytes(StandardCharsets.US_ASCII);

	/** Sends as the HTTP transfers do, headers and body apart, to a receiver that runs receiveAndAcknowledge in process. */
	static class Wire extends AbstractTransferProtocol {
		/**
		 * The receiver side resolves its own parties from this manager, not from the sender's.
		 */
		PartyManager receiverParties;
		/**
		 * Set only after receiveAndAcknowledge returns, so it is read after sendMessage, never
		 * during it.
		 */
		MessageReceiveResponse received;
		/**
		 * Assigned by the inner send while receiveAndAcknowledge runs; if the receiver sent no MDN
		 * it keeps its earlier value, which is null at first.
		 */
		MimeBodyPart reply;

		Wire(PartyManager receiverParties) {
			this.receiverParties = receiverParties;
		}

		@Override
		public MimeBodyPart send(final MimeBodyPart mime) throws Exception {
			// The receiver runs inside this call, so the MDN is already in reply when send returns
			// it to sendMessage.
			received = As2MessageExchange.receiveAndAcknowledge(receiverParties, new AbstractTransferProtocol() {
				@Override
				public MimeBodyPart receive() throws Exception {
					return split(mime);
				}

				@Override
				public MimeBodyPart send(MimeBodyPart mdn) throws Exception {
					// The inner send returns null; the MDN reaches the sender only through reply.
					reply = split(mdn);
					return null;
				}
			}, new As2ProtocolSpecific());
			return reply;
		}
	}

	/**
	 * Copies each header and writes the body with MimeUtil.writeMime, then parses a new part from
	 * both, so the receiver never shares the sender's MimeBodyPart object.
	 */
	static MimeBodyPart split(MimeBodyPart mime) throws Exception {
		InternetHeaders headers = new InternetHeaders();
		for (Enumeration<Header> it = mime.getAllHeaders(); it.hasMoreElements();) {
			Header header = it.nextElement();
			headers.addHeader(header.getName(), header.getValue());
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		MimeUtil.writeMime(body, mime);
		return new MimeBodyPart(headers, body.toByteArray());
	}

	static Message message(String to, boolean compressed, boolean encrypted, boolean signed) throws Exception {
		KeystoreParties parties = new KeystoreParties(false);
		Payload payload = MessageFactory.createPayload(CONTENT, "order.edi");
		return MessageFactory.createMessage(parties.getOwner("alpha"), parties.getPartner(to), null, "order", payload, compressed, encrypted, signed,
			MDN_MODE.SYNC, true, null, null, null, null, null);
	}

	@Test
	void syncExchangeWithEveryOption() throws Exception {
		Message message = message("beta", true, true, true);
		Wire wire = new Wire(new KeystoreParties(true));
		MDNReceiveResponse mdn = As2MessageExchange.sendMessage(message, wire, new As2ProtocolSpecific());

		Message received = wire.received.getMessage();
		assertNull(wire.received.getUnpackException());
		Payload payload = received.getPayloads()[0];
		assertArrayEquals(CONTENT, payload.getContent());
		assertEquals("order.edi", payload.getFilename());
		assertEquals("application/octet-stream", payload.getMimeType());
		assertTrue(received.getBool("COMPRESSED") && received.getBool("SIGNED") && received.getBool("ENCRYPTED"));
		assertEquals("AES/256", received.get("ENCRYPT_ALGORITHM"));
		assertEquals("SHA1", received.get("SIGN_ALGORITHM"));
		assertEquals("alpha", received.get("AS2-From"));
		assertEquals("beta", received.get("AS2-To"));
		// An equal CONTENT_MIC shows the receiver computed the same MIC as the sender.
		assertEquals(message.get("Message-ID"), received.get("Message-ID"));
		assertEquals(message.get("CONTENT_MIC"), received.get("CONTENT_MIC"));

		assertNull(mdn.getException());
		assertEquals(MDN_RESULT.PASITIVE, mdn.getResult());
		assertTrue(mdn.isMicMatched());
		assertTrue(mdn.getMdn().getBool("SIGNED"));
		assertEquals("beta", mdn.getMdn().get("AS2-From"));
	}

	@Test
	void unsignedMessageFromSignMandatoryPartnerIsRefused() throws Exception {
		Wire wire = new Wire(new KeystoreParties(true));
		// The message is encrypted but unsigned; the expected negative disposition shows this
		// receiver refuses it.
		MDNReceiveResponse mdn = As2MessageExchange.sendMessage(message("beta", false, true, false), wire, new As2ProtocolSpecific());
		assertEquals(MDN_RESULT.NEGATIVE, mdn.getResult());
		assertTrue(mdn.getMdn().get("Disposition").endsWith("processed/error: insufficient-message-security"));
	}

	@Test
	void unpackFailuresAreNamed() throws Exception {
		PartyManager parties = new KeystoreParties(false);
		// The message is encrypted for alpha, but its headers claim it is for beta, so beta's key
		// cannot open it; the cause is kept and an MDN is still built.
		MimeBodyPart forAlpha = split(MimeUtil.createMime(message("alpha", false, true, true), "binary"));
		forAlpha.setHeader("AS2-To", "beta");
		forAlpha.setHeader("AS2-From", "alpha");
		MessageReceiveResponse response = As2MessageExchange.receiveMessage(forAlpha, parties, new As2ProtocolSpecific());
		assertEquals("decryption-failed", response.getUnpackException().getMessage());
		assertNotNull(response.getUnpackException().getCause());
		assertTrue(response.getMdn().get("Disposition").endsWith("processed/error: decryption-failed"));

		MimeBodyPart signed = split(MimeUtil.createMime(message("beta", false, false, true), "binary"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		MimeUtil.writeMime(body, signed);
		// ISO-8859-1 maps each byte to one char and back, so only the "hello" bytes change and the
		// signature no longer matches.
		String changed = new String(body.toByteArray(), StandardCharsets.ISO_8859_1).replace("hello", "HELLO");
		MimeBodyPart tampered = new MimeBodyPart(new InternetHeaders(), changed.getBytes(StandardCharsets.ISO_8859_1));
		// The original Content-Type carries the multipart boundary the changed body still uses.
		tampered.setHeader("Content-Type", signed.getContentType());
		response = MimeUtil.unpackMessage(tampered, parties.getOwner("beta"), parties.getPartner("alpha"));
		assertEquals("authentication-failed", response.getUnpackException().getMessage());
	}

	@Test
	void replyThatIsNoMdnCarriesTheError() throws Exception {
		Message message = message("beta", false, false, false);
		assertNull(MimeUtil.parseMdn(null, message));
		// A plain receipt is no MDN, so the response carries an exception and no MDN message.
		MDNReceiveResponse response = MimeUtil.parseMdn(split(As2MessageExchange.buildReceiptMime()), message);
		assertNotNull(response.getException());
		assertNull(response.getMdn());
	}

	@Test
	void mdnModeAndHeaderRules() throws Exception {
		Message message = new Message();
		// With no Disposition-Notification-To there is no MDN; with it the mode is SYNC, and a
		// Receipt-Delivery-Option as well makes it ASYNC.
		assertEquals(MDN_MODE.NONE, MimeUtil.analysisMDNMode(message));
		message.set("Disposition-Notification-To", "alpha");
		assertEquals(MDN_MODE.SYNC, MimeUtil.analysisMDNMode(message));
		message.set("Receipt-Delivery-Option", "http://127.0.0.1/mdn");
		assertEquals(MDN_MODE.ASYNC, MimeUtil.analysisMDNMode(message));
		// Surrounding spaces and one pair of quotes are stripped; null passes through.
		assertEquals("my id", MimeUtil.normalizeHeader(" \"my id\" "));
		assertNull(MimeUtil.normalizeHeader(null));
	}
}
