/*
 * Maps three AS3 headers (version, sender, receiver) between Message or MDN objects and a MIME
 * body part, in both directions. On the sending side, message2mime fills missing values from
 * defaults and writes those defaults back into the message. message2mdn copies the headers from a
 * received message into its MDN with sender and receiver swapped. mdn2mime sends only what the MDN
 * already holds. On the receiving side, mime2message and mime2mdn read the headers back.
 */
package unnamed;

import com.mttk.api.util.StringUtil;
import com.telnelix.as.api.core.AbstractASObject;
import com.telnelix.as.api.core.MDN;
import com.telnelix.as.api.core.Message;
import com.telnelix.as.api.core.ProtocolSpecific;

import javax.mail.internet.MimeBodyPart;

/*
 * Responsibilities:
 * 1. Translate Message properties to MimeBodyPart headers, and vice versa.
 * 
 * */
public final class As3HeaderMapper implements ProtocolSpecific {

	/**
	 * A non-empty message value wins; otherwise a non-empty default is stored in the message too,
	 * so later steps see the value that was sent. When both are empty, no header is added.
	 */
	private static void addHeader(AbstractASObject message, MimeBodyPart mime, String headerName, String defaultValue) throws Exception {
		if (StringUtil.notEmpty(message.get(headerName))) {
			mime.addHeader(headerName, message.get(headerName));
		} else if (StringUtil.notEmpty(defaultValue)) {
			message.set(headerName, defaultValue);
			mime.addHeader(headerName, defaultValue);
		}
	}
	

	@Override
	public final void message2mime(Message message, MimeBodyPart multipart) throws Exception {
		// Missing AS3-From and AS3-To are filled from the owner's and partner's identifiers.
		addHeader(message, multipart, "AS3-Version", "1.1");
		addHeader(message, multipart, "AS3-From", message.getOwner().getIdentifier());
		addHeader(message, multipart, "AS3-To", message.getPartner().getIdentifier());
	}

	@Override
	public final void mdn2mime(MDN mdn, MimeBodyPart multipart) throws Exception {
		// Null defaults mean only headers already set on the MDN (for example by message2mdn) are
		// written.
		addHeader(mdn, multipart, "AS3-Version", null);
		addHeader(mdn, multipart, "AS3-From", null);
		addHeader(mdn, multipart, "AS3-To", null);
	}

	@Override
	public final void message2mdn(Message message, MDN mdn) throws Exception {
		mdn.set("AS3-Version", message.get("AS3-Version"));
		// Swapped so the receipt names the original receiver as its sender.
		mdn.set("AS3-From", message.get("AS3-To"));
		mdn.set("AS3-To", message.get("AS3-From"));
	}

	private static void readHeader(Message message, MimeBodyPart multipart, String headerName, String defaultValue) throws Exception {
		String headerValue;
		// With a null delimiter, getHeader returns only the first value of a repeated header, or
		// null when it is absent.
		if (StringUtil.notEmpty(headerValue = multipart.getHeader(headerName, null))) {
			message.set(headerName, headerValue);
		} else if (StringUtil.notEmpty(defaultValue)) {
			message.set(headerName, defaultValue);
		}
	}

	@Override
	public final void mime2message(MimeBodyPart multipart, Message message) throws Exception {
		readHeader(message, multipart, "AS3-Version", null);
		readHeader(message, multipart, "AS3-From", null);
		readHeader(message, multipart, "AS3-To", null);
	}

	@Override
	public final void mime2mdn(MimeBodyPart multipart, MDN mdn) throws Exception {
		// Unlike readHeader, there is no empty check, so an absent header passes null to the MDN.
		mdn.set("AS3-Version", multipart.getHeader("AS3-Version", null));
		mdn.set("AS3-From", multipart.getHeader("AS3-From", null));
		mdn.set("AS3-To", multipart.getHeader("AS3-To", null));
	}

	@Override
	public final String fromHeader() {
		return "AS3-From";
	}

	@Override
	public final String toHeader() {
		return "AS3-To";
	}

	@Override
	public final String contentTransferEncoding() {
		return "binary";
	}

}
