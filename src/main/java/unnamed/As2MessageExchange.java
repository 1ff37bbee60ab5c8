/*
 * Runs the message and MDN exchanges over pluggable transfer and header handlers. sendMessage
 * packs and sends a message and, in synchronous MDN mode, parses the reply as its MDN.
 * receiveAndAcknowledge reads a message, resolves owner and partner from the from/to headers,
 * unpacks it, and answers with an MDN or a plain HTML receipt. sendMdn and receiveMdn send and
 * receive an MDN as a transfer of its own. Every step calls ProtocolSpecific to copy protocol
 * headers between objects and MIME parts, so the same flow serves AS2 or plain From/To headers.
 */
package unnamed;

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
import com.telnelix.as.api.core.PartyManager;
import com.telnelix.as.api.core.ProtocolSpecific;
import com.telnelix.as.api.core.STEP_PACK;
import com.telnelix.as.api.core.TransferProtocol;
import com.telnelix.as.api.core.UnpackException;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public final class As2MessageExchange {
	public static MDNReceiveResponse sendMessage(Message message, TransferProtocol transferProtocol, ProtocolSpecific protocolSpecific) throws PackException, Exception {
		// The MIME part is created first and the protocol headers are added afterwards. A failure
		// while adding headers becomes a PackException with step OTHER.
		MimeBodyPart mime = MimeUtil.createMime(message, protocolSpecific.contentTransferEncoding());
		try {
			protocolSpecific.message2mime(message, mime);
		} catch (Exception e) {
			throw new PackException(STEP_PACK.OTHER, "Fail to set AS2 headers", e);
		}
		// The packed part is stored on the message before sending, so it stays there even if the
		// transfer throws.
		message.setMime(mime);
		MimeBodyPart responseMime = transferProtocol.send(mime);
		// Only in synchronous mode is the transfer reply parsed as the MDN. Otherwise the reply is
		// ignored and null is returned.
		if (MimeUtil.analysisMDNMode(message) == MDN_MODE.SYNC) {
			MDNReceiveResponse response = MimeUtil.parseMdn(responseMime, message);
			MDN mdn = response == null ? null : response.getMdn();
			if (mdn != null) {
				// The MDN takes its owner and partner from the sent message rather than looking
				// them up by header.
				mdn.setOwner(message.getOwner());
				mdn.setPartner(message.getPartner());
				protocolSpecific.mime2mdn(responseMime, mdn);
			}
			return response;
		} else {
			return null;
		}
	}

	public static MessageReceiveResponse receiveMessage(MimeBodyPart mime, PartyManager partyManager, ProtocolSpecific protocolSpecific) throws Exception {
		// The to header names the receiver and the from header the sender, so to selects the owner
		// and from selects the partner.
		String from = MimeUtil.normalizeHeader(mime.getHeader(protocolSpecific.fromHeader(), null));
		String to = MimeUtil.normalizeHeader(mime.getHeader(protocolSpecific.toHeader(), null));
	
		Owner owner = partyManager.getOwner(to);
		Partner partner = partyManager.getPartner(from);
	
		if (owner == null) {
			throw new Exception("No Owner is found by:" + to);
		}
		if (partner == null) {
			throw new Exception("No partner is found by:" + from);
		}
	
		// unpack message
		MessageReceiveResponse response = MimeUtil.unpackMessage(mime, owner, partner);
		// An unpack failure returns at once unless a synchronous MDN was requested. In that case
		// processing continues so that the MDN can report the error.
		if (response.getUnpackException() != null && MimeUtil.analysisMDNMode(response.getMessage()) != MDN_MODE.SYNC) {
			return response;
		}
		protocolSpecific.mime2message(mime, response.getMessage());
	
		// build MDN
		MDN_MODE mode = MimeUtil.analysisMDNMode(response.getMessage());
		if (mode == MDN_MODE.SYNC) {
			// A failure while building the MDN is stored on the response instead of being thrown,
			// so the unpacked message is still returned.
			try {
				MDN mdn = buildMdn(response, partner, protocolSpecific);
				response.setMdn(mdn);
			} catch (Exception e) {
				response.setMdnException(e);
			}
		}
	
		return response;
	}

	private static MDN buildMdn(MessageReceiveResponse response, Partner partner, ProtocolSpecific protocolSpecific) throws Exception {
		String dispositionModifierType = null;
		String dispositionModifierExtension = null;
		String errorText = null;
		// Worked example: an UnpackException with message X and a cause with message Y gives
		// modifier error/X and error text Y. If Y is empty, the text falls back to X. Any other
		// exception type reports unexpected-processing-error.
		if (response.getUnpackException() != null) {
			dispositionModifierType = "error";
			if (response.getUnpackException() instanceof UnpackException) {
				UnpackException e = (UnpackException) response.getUnpackException();
				dispositionModifierExtension = e.getMessage();
				if (e.getCause() != null) {
					errorText = e.getCause().getMessage();
				}
			} else {
				dispositionModifierExtension = "unexpected-processing-error";
				errorText = response.getUnpackException().getMessage();
			}
			if (StringUtil.isEmpty(errorText)) {
				errorText = dispositionModifierExtension;
			}
		}
		// An unsigned message from a partner that requires signing replaces any unpack error with
		// insufficient-message-security.
		if (!response.getMessage().getBool("SIGNED") && partner.isSignMandatory()) {
			dispositionModifierType = "error";
			dispositionModifierExtension = "insufficient-message-security";
			errorText = "Signed message is mandatory";
		}
		MDN mdn = MimeUtil.createMdn(
			response.getMessage(),
			"automatic-action",
			"MDN-sent-automatically",
			"processed",
			dispositionModifierType,
			dispositionModifierExtension,
			errorText);
		protocolSpecific.message2mdn(response.getMessage(), mdn);
		return mdn;
	}

	public static MessageReceiveResponse receiveAndAcknowledge(PartyManager partyManager, TransferProtocol transferProtocol, ProtocolSpecific protocolSpecific)
			throws MessagingException, IOException, Exception {
		MimeBodyPart mime = transferProtocol.receive();
		MessageReceiveResponse response = receiveMessage(mime, partyManager, protocolSpecific);
		// An MDN is packed, stored on the MDN and sent back. Otherwise a plain receipt is sent,
		// and any failure while sending it is ignored so the response still returns.
		if (response.getMdn() != null) {
			MimeBodyPart mdnMime = MimeUtil.createMime(response.getMdn(), protocolSpecific.contentTransferEncoding());
			protocolSpecific.mdn2mime(response.getMdn(), mdnMime);
			response.getMdn().setMime(mdnMime);
			transferProtocol.send(mdnMime);
		} else {
			try {
				transferProtocol.send(buildReceiptMime());
			} catch (Exception e) {
			}
		}
		return response;
	}

	public static MimeBodyPart buildReceiptMime() throws IOException, MessagingException {
		MimeBodyPart mdn = new MimeBodyPart();
		String html = "<html><head><title>Receive success message</title></head>" + "<body><h1>Data successful received!</h1></body></html>";
		mdn.setContent(html, "text/html");
		mdn.setHeader("Content-Type", "text/html");
		mdn.setHeader("Content-Transfer-Encoding", "binary");
		return mdn;
	}

	public static MDN sendMdn(
			Message message,
			String actionMode,
			String sendingMode,
			String dispositionType,
			String dispositionModifierType,
			String dispositionModifierExtension,
			String errorText,
			TransferProtocol transferProtocol,
			ProtocolSpecific protocolSpecific) throws PackException, Exception {
	
		MDN mdn = MimeUtil.createMdn(
			message,
			actionMode,
			sendingMode,
			dispositionType,
			dispositionModifierType,
			dispositionModifierExtension,
			errorText);
		protocolSpecific.message2mdn(message, mdn);
		MimeBodyPart mdnMime = MimeUtil.createMime(mdn, protocolSpecific.contentTransferEncoding());
		protocolSpecific.mdn2mime(mdn, mdnMime);
		mdn.setMime(mdnMime);
		transferProtocol.send(mdnMime);
		return mdn;
	}

	public static MDNReceiveResponse receiveMdn(
			PartyManager partyManager,
			MicCallback micCallback,
			TransferProtocol transferProtocol,
			ProtocolSpecific protocolSpecific) throws MessagingException, IOException, Exception {
	
		MimeBodyPart mime = transferProtocol.receive();
		// The raw from header, not normalized as it is in receiveMessage, selects the partner that
		// is passed to unpackMdn.
		Partner partner = partyManager.getPartner(mime.getHeader(protocolSpecific.fromHeader(), null));
		MDNReceiveResponse response = MimeUtil.unpackMdn(mime, partner, micCallback);
		if (response != null && response.getMdn() != null) {
			protocolSpecific.mime2mdn(mime, response.getMdn());
			response.getMdn().setMime(mime);
			// Owner and partner are looked up from the MDN's own to/from values, which mime2mdn
			// has just copied, so that call must come first.
			response.getMdn().setOwner(partyManager.getOwner(response.getMdn().get(protocolSpecific.toHeader())));
			response.getMdn().setPartner(partyManager.getPartner(response.getMdn().get(protocolSpecific.fromHeader())));
		}
		// The receipt is sent even when unpackMdn returned null.
		transferProtocol.send(buildReceiptMime());
		return response;
	}
}
