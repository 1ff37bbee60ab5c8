/*
 * Turns messages and MDNs into the MIME parts sent over a transfer, and turns received parts back
 * into them. Packing a message runs compress, MIC, sign and encrypt in that order, and unpacking
 * undoes them in reverse. Both sides take the MIC at the same stage, after compression and before
 * signing, so the two values can be compared. An MDN is built from a received message, packed as
 * multipart/report and read back, and its MIC is compared with the sender's. Headers named in
 * MESSAGE_HEADERS and MDN_FIELDS are copied between the property maps and the MIME parts.
 */
package unnamed;

import com.mttk.api.util.IOUtil;
import com.mttk.api.util.StringUtil;
import com.telnelix.as.api.core.MDN;
import com.telnelix.as.api.core.MDNReceiveResponse;
import com.telnelix.as.api.core.MDN_MODE;
import com.telnelix.as.api.core.Message;
import com.telnelix.as.api.core.MessageReceiveResponse;
import com.telnelix.as.api.core.MicCallback;
import com.telnelix.as.api.core.Owner;
import com.telnelix.as.api.core.PackException;
import com.telnelix.as.api.core.Partner;
import com.telnelix.as.api.core.Payload;
import com.telnelix.as.api.core.STEP_PACK;
import com.telnelix.as.api.core.UnpackException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

/**
 * Packs messages and MDNs into the MIME parts that go on the wire, and reads them back.
 */
public final class MimeUtil {
	/**
	 * These headers are set on the outermost part after all packing, so they stay outside the
	 * encryption. On unpack they are copied back into the message's properties. A missing one is
	 * skipped when packing and read back as null.
	 */
	private static final String[] MESSAGE_HEADERS = { "Message-ID", "Subject", "Disposition-Notification-To", "Disposition-Notification-Options",
			"Receipt-Delivery-Option" };
	/**
	 * Fields of the disposition-notification body. Each non-empty field is written in this order
	 * as one CRLF-ended line and parsed back by name.
	 */
	private static final String[] MDN_FIELDS = { "Original-Recipient", "Final-Recipient", "Original-Message-ID", "Disposition", "Received-content-MIC" };

	/**
	 * The message's payload, compressed, signed and encrypted as its flags say, with its headers.
	 */
	public static MimeBodyPart createMime(Message message, String cte) throws PackException {
		// Tracks the running stage so the catch can tag the PackException with it.
		STEP_PACK step = STEP_PACK.OTHER;
		try {
			// Only the first payload is packed. A null or empty payload array fails here, and the
			// failure reports OTHER.
			Payload payload = message.getPayloads()[0];
			MimeBodyPart part = bodyPart(payload.getContent(), payload.getMimeType(), payload.getContentTransferEncoding());
			if (StringUtil.notEmpty(payload.getFilename())) {
				ContentDisposition disposition = new ContentDisposition(Part.ATTACHMENT);
				disposition.setParameter("filename", payload.getFilename());
				part.setHeader("Content-Disposition", disposition.toString());
			}
			part = SmimeUtil.reloadMime(part);
			if (message.getBool("COMPRESSED")) {
				step = STEP_PACK.COMPRESS;
				part = SmimeUtil.compress(part, cte);
			}
			// The MIC is taken here, after compression and before signing or encryption.
			// unpackMessage takes it at the same point, after decrypting and verifying, so both
			// values cover the same content.
			step = STEP_PACK.MIC;
			MdnHelper.calculateContentMic(message, part);
			if (message.getBool("SIGNED")) {
				step = STEP_PACK.SIGN;
				Owner owner = message.getOwner();
				// The owner's certificate and key are required when SIGNED is true. Without an
				// owner the call fails, and the failure is reported with step SIGN.
				part = SmimeUtil.reloadMime(SmimeUtil.sign(part, owner.getCertificate(), owner.getPrivateKey(), message.get("SIGN_ALGORITHM"), cte));
			}
			if (message.getBool("ENCRYPTED")) {
				step = STEP_PACK.ENCRYPT;
				// Encrypts for the partner's certificate, so a partner must be set when ENCRYPTED
				// is true.
				part = SmimeUtil.encrypt(part, message.getPartner().getCertificate(), message.get("ENCRYPT_ALGORITHM"), cte);
			}
			// Copying headers belongs to no crypto stage, so failures after this point report
			// OTHER.
			step = STEP_PACK.OTHER;
			for (String header : MESSAGE_HEADERS) {
				if (StringUtil.notEmpty(message.get(header))) {
					part.setHeader(header, message.get(header));
				}
			}
			return part;
		} catch (Exception e) {
			// Every failure, checked or unchecked, becomes a PackException carrying the stage
			// reached. For example, an exception thrown by the encrypt call reports ENCRYPT.
			throw new PackException(step, "Fail to pack the message at step " + step, e);
		}
	}

	/**
	 * The MDN as multipart/report, signed with its owner's key when the message asked for a signed receipt.
	 */
	public static MimeBodyPart createMime(MDN mdn, String cte) throws PackException {
		STEP_PACK step = STEP_PACK.OTHER;
		try {
			// This is the human-readable part of the report. ERROR_TEXT, when present, follows on
			// its own line.
			String text = "The message " + mdn.get("Original-Message-ID") + " has been received.";
			if (StringUtil.notEmpty(mdn.get("ERROR_TEXT"))) {
				text += "\r\n" + mdn.get("ERROR_TEXT");
			}
			// With only Original-Message-ID and Disposition set, this body is two lines:
			// "Original-Message-ID: <id>\r\n" and then "Disposition: ...\r\n".
			StringBuilder fields = new StringBuilder();
			for (String field : MDN_FIELDS) {
				if (StringUtil.notEmpty(mdn.get(field))) {
					fields.append(field).append(": ").append(mdn.get(field)).append("\r\n");
				}
			}
			MimeMultipart report = new MimeMultipart("report");
			report.addBodyPart(bodyPart(text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8", "8bit"));
			report.addBodyPart(bodyPart(fields.toString().getBytes(StandardCharsets.UTF_8), "message/disposition-notification", "8bit"));
			MimeBodyPart part = new MimeBodyPart();
			part.setContent(report);
			// The report-type parameter is appended to the multipart's own content type, which
			// already carries its boundary, giving "multipart/report; boundary=...;
			// report-type=disposition-notification".
			part.setHeader("Content-Type", report.getContentType() + "; report-type=disposition-notification");
			part = SmimeUtil.reloadMime(part);
			// The MDN is signed only when SIGNED was set, for example by createMdn; the owner's
			// key is then required.
			if (mdn.getBool("SIGNED")) {
				step = STEP_PACK.SIGN;
				Owner owner = mdn.getOwner();
				part = SmimeUtil.reloadMime(SmimeUtil.sign(part, owner.getCertificate(), owner.getPrivateKey(), mdn.get("SIGN_ALGORITHM"), cte));
			}
			return part;
		} catch (Exception e) {
			// Only SIGN or OTHER can be reported here, because no other stage runs for an MDN.
			throw new PackException(step, "Fail to pack the MDN at step " + step, e);
		}
	}

	/**
	 * The MDN for a received message, signed when its Disposition-Notification-Options ask for it.
	 */
	public static MDN createMdn(Message message, String actionMode, String sendingMode, String dispositionType, String dispositionModifierType,
			String dispositionModifierExtension, String errorText) {
		MDN mdn = new MDN();
		// The owner and partner are copied from the message unchanged, so the MDN goes out from
		// the party that received the message. The owner must be non-null, since its identifier
		// fills both recipient fields, for example "rfc822; beta".
		mdn.setOwner(message.getOwner());
		mdn.setPartner(message.getPartner());
		mdn.set("Original-Message-ID", message.get("Message-ID"));
		mdn.set("Original-Recipient", "rfc822; " + message.getOwner().getIdentifier());
		mdn.set("Final-Recipient", "rfc822; " + message.getOwner().getIdentifier());
		// Example: "automatic-action", "MDN-sent-automatically" and "processed" give
		// "automatic-action/MDN-sent-automatically; processed". Adding modifier type "error" with
		// extension "decryption-failed" appends "/error: decryption-failed". The extension is used
		// only when a modifier type is given.
		String disposition = actionMode + "/" + sendingMode + "; " + dispositionType;
		if (StringUtil.notEmpty(dispositionModifierType)) {
			disposition += "/" + dispositionModifierType + ": " + dispositionModifierExtension;
		}
		mdn.set("Disposition", disposition);
		// ERROR_TEXT may be null; createMime leaves it out when it is empty.
		mdn.set("ERROR_TEXT", errorText);
		MdnHelper.setReceivedMic(message, mdn);
		// Any non-empty Disposition-Notification-Options means a signed receipt was requested. The
		// signing algorithm is then parsed from those same options.
		String options = message.get("Disposition-Notification-Options");
		if (StringUtil.notEmpty(options)) {
			mdn.setBool("SIGNED", true);
			mdn.set("SIGN_ALGORITHM", MdnHelper.parseMicAlgorithm(options));
		}
		return mdn;
	}

	/**
	 * Decrypts, verifies and decompresses a received message; a failing step becomes the response's unpack exception.
	 */
	public static MessageReceiveResponse unpackMessage(MimeBodyPart mime, Owner owner, Partner partner) throws MessagingException {
		Message message = new Message();
		message.setOwner(owner);
		message.setPartner(partner);
		message.setMime(mime);
		// Headers are read from the outermost part before any unwrapping, and an absent header is
		// stored as null. A MessagingException here leaves the method, because this loop sits
		// outside the try.
		for (String header : MESSAGE_HEADERS) {
			message.set(header, mime.getHeader(header, null));
		}
		// step holds the disposition-modifier extension of the stage that is running. While it is
		// null, a failure is returned as the bare exception rather than as an UnpackException.
		String step = null;
		try {
			MimeBodyPart part = mime;
			// Each layer is optional and detected by content type, so a plain part passes straight
			// through. The flags and algorithms record which layers were found.
			if (SmimeUtil.isEnvelopedData(part.getContentType())) {
				step = "decryption-failed";
				SmimeResult result = SmimeUtil.decrypt(part, owner.getPrivateKey());
				part = result.getMime();
				message.setBool("ENCRYPTED", true);
				message.set("ENCRYPT_ALGORITHM", result.getAlgorithm());
			}
			if (SmimeUtil.isMultipartSigned(part.getContentType())) {
				step = "authentication-failed";
				SmimeResult result = SmimeUtil.verify(part, partner.getCertificate());
				part = result.getMime();
				message.setBool("SIGNED", true);
				message.set("SIGN_ALGORITHM", result.getAlgorithm());
			}
			// step is cleared so that failures while taking the MIC come back as the raw
			// exception. The MIC algorithm is read from the Disposition-Notification-Options the
			// sender asked for.
			step = null;
			message.setBool("COMPRESSED", SmimeUtil.isCompressedData(part.getContentType()));
			message.set("MIC_ALGORITHM", MdnHelper.parseMicAlgorithm(message.get("Disposition-Notification-Options")));
			MdnHelper.calculateContentMic(message, part);
			if (message.getBool("COMPRESSED")) {
				step = "decompression-failed";
				part = SmimeUtil.decompress(part);
			}
			step = null;
			// getInputStream gives the decoded body bytes. The payload keeps the innermost part's
			// file name, type and encoding.
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			IOUtil.copy(part.getInputStream(), content);
			message.setPayloads(new Payload[] { new Payload(content.toByteArray(), part.getFileName(), part.getContentType(), part.getEncoding()) });
			return new MessageReceiveResponse(message, null);
		} catch (Exception e) {
			// Unpack errors are never thrown; the response carries the partly filled message. For
			// example, a failed decrypt gives UnpackException("decryption-failed", cause), while
			// the message still holds its headers and a null payload array.
			return new MessageReceiveResponse(message, step == null ? e : new UnpackException(step, e));
		}
	}

	/**
	 * Reads the synchronous MDN answered to the message; null when there is none.
	 */
	public static MDNReceiveResponse parseMdn(MimeBodyPart mime, final Message message) {
		// A synchronous MDN answers exactly this message, so the callback ignores the ID and
		// returns the message's CONTENT_MIC.
		return unpackMdn(mime, message.getPartner(), originalMessageId -> message.get("CONTENT_MIC"));
	}

	/**
	 * Verifies and reads an MDN, and matches its MIC with the one the callback gives for the original message.
	 */
	public static MDNReceiveResponse unpackMdn(MimeBodyPart mime, Partner partner, MicCallback micCallback) {
		// A missing reply gives null, not a response with an error.
		if (mime == null) {
			return null;
		}
		try {
			MDN mdn = new MDN();
			MimeBodyPart part = mime;
			// Only a multipart/signed MDN is verified. An unsigned one is accepted, and its SIGNED
			// flag stays false.
			if (SmimeUtil.isMultipartSigned(part.getContentType())) {
				part = SmimeUtil.verify(part, partner.getCertificate()).getMime();
				mdn.setBool("SIGNED", true);
			}
			// Once any signature is removed, the part must be the report itself; anything else
			// becomes the response's exception.
			if (!part.isMimeType("multipart/report")) {
				throw new MessagingException("The reply is no MDN: " + part.getContentType());
			}
			MimeMultipart report = (MimeMultipart) part.getContent();
			// Every disposition-notification part is parsed as header lines. If there are several,
			// a later one overwrites the earlier fields, and an absent field is stored as null.
			for (int i = 0; i < report.getCount(); i++) {
				BodyPart bodyPart = report.getBodyPart(i);
				if (bodyPart.isMimeType("message/disposition-notification")) {
					InternetHeaders fields = new InternetHeaders(bodyPart.getInputStream());
					for (String field : MDN_FIELDS) {
						mdn.set(field, fields.getHeader(field, null));
					}
				}
			}
			// The expected MIC is looked up by Original-Message-ID, so an asynchronous receiver
			// can find the matching sent message. MdnHelper supplies both the MIC match and the
			// result read from Disposition.
			String contentMic = micCallback.getContentMic(mdn.get("Original-Message-ID"));
			return new MDNReceiveResponse(mdn, MdnHelper.parseMdnResult(mdn.get("Disposition")), MdnHelper.matchesMic(contentMic, mdn.get("Received-content-MIC")), null);
		} catch (Exception e) {
			// Any failure, including a failed verification or a reply that is not a report, yields
			// a response with no MDN, no result and micMatched false.
			return new MDNReceiveResponse(null, null, false, e);
		}
	}

	/**
	 * The mode is NONE without Disposition-Notification-To. Otherwise it is ASYNC when
	 * Receipt-Delivery-Option is non-empty, and SYNC when it is empty; for example,
	 * Disposition-Notification-To set with no delivery option gives SYNC.
	 */
	public static MDN_MODE analysisMDNMode(Message message) {
		if (StringUtil.isEmpty(message.get("Disposition-Notification-To"))) {
			return MDN_MODE.NONE;
		}
		return StringUtil.notEmpty(message.get("Receipt-Delivery-Option")) ? MDN_MODE.ASYNC : MDN_MODE.SYNC;
	}

	/**
	 * An AS2 name without its surrounding blanks and quotes.
	 */
	public static String normalizeHeader(String value) {
		// A null value comes back as null.
		if (value == null) {
			return null;
		}
		value = value.trim();
		// The length check keeps a lone quote unchanged, because stripping needs at least two
		// characters. For example, ' "alpha " ' trims to '"alpha "', loses its quotes and trims
		// again to 'alpha'.
		if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1).trim();
		}
		return value;
	}

	/**
	 * Writes the part's body, encoded as its Content-Transfer-Encoding says, without its headers.
	 */
	public static void writeMime(OutputStream out, MimeBodyPart mime) throws IOException, MessagingException {
		// Headers are not written. The body goes through an encoder chosen by the part's
		// Content-Transfer-Encoding, or straight to out when there is none. The stream is flushed
		// rather than closed, so out stays open for the caller.
		OutputStream os = MimeUtility.encode(out, mime.getEncoding());
		mime.getDataHandler().writeTo(os);
		os.flush();
	}

	public static String generateMessageID(Owner owner, Partner partner) {
		// Example: owner alpha and partner beta give "<random-uuid@alpha_beta>"; the random UUID
		// keeps each ID distinct.
		return "<" + UUID.randomUUID() + "@" + owner.getIdentifier() + "_" + partner.getIdentifier() + ">";
	}

	/**
	 * The data source serves the raw bytes with the given type. Content-Transfer-Encoding is set
	 * only when one is given.
	 */
	private static MimeBodyPart bodyPart(byte[] content, String type, String cte) throws MessagingException {
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(content, type)));
		part.setHeader("Content-Type", type);
		if (StringUtil.notEmpty(cte)) {
			part.setHeader("Content-Transfer-Encoding", cte);
		}
		return part;
	}
}
