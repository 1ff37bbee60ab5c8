/*
 * Maps AS2 headers between messages, MDNs and MIME parts for the exchange code. Outgoing parts get
 * AS2-Version, AS2-From, AS2-To and, when set, EDIINT-Features. For messages, the version and the
 * party identifiers are filled in as defaults. Incoming headers are copied back into the object's
 * key-value store under the same names.
 */
package unnamed;

import com.mttk.api.util.StringUtil;
import com.telnelix.as.api.core.AbstractASObject;
import com.telnelix.as.api.core.MDN;
import com.telnelix.as.api.core.Message;
import com.telnelix.as.api.core.ProtocolSpecific;
import com.telnelix.as.api.support.AS2Constant;

import javax.mail.internet.MimeBodyPart;

public final class As2ProtocolSpecific implements ProtocolSpecific {

	@Override
	public final String fromHeader() {
		return AS2Constant.HEADER_AS2_FROM;
	}

	@Override
	public final String toHeader() {
		return AS2Constant.HEADER_AS2_TO;
	}

	@Override
	public final String contentTransferEncoding() {
		return "binary";
	}

	/**
	 * Adds the object's value for the key as MIME header, or the default value
	 * (also stored in the object) when the object has none.
	 */
	private static void setMimeHeader(AbstractASObject asObject, MimeBodyPart mime, String key, String defaultValue) throws Exception {

		// Example: a message with no AS2-Version gets 1.1 both stored on it and added as a header.
		// With no value and no default, the header is left out.
		if (StringUtil.notEmpty(asObject.get(key))) {
			mime.addHeader(key, asObject.get(key));
		} else {
			if (StringUtil.notEmpty(defaultValue)) {
				asObject.set(key, defaultValue);
				mime.addHeader(key, defaultValue);
			}
		}
	}

	/**
	 * Message 2 mime
	 */
	@Override
	public final void message2mime(Message message, MimeBodyPart mime) throws Exception {
		setMimeHeader(message, mime, AS2Constant.HEADER_AS2_VERSION, AS2Constant.DEFAULT_AS2_VERSION);
		// From is the owner's identifier and To the partner's, because the owner is the sender of
		// this message.
		setMimeHeader(message, mime, AS2Constant.HEADER_AS2_FROM, message.getOwner().getIdentifier());
		setMimeHeader(message, mime, AS2Constant.HEADER_AS2_TO, message.getPartner().getIdentifier());
		setMimeHeader(message, mime, AS2Constant.HEADER_EDIINT_FEATURES, null);
	}

	@Override
	public final void mdn2mime(MDN mdn, MimeBodyPart mime) throws Exception {
		// No defaults are used here. The MDN must already hold these values, as set by
		// message2mdn, or the headers are left out.
		setMimeHeader(mdn, mime, AS2Constant.HEADER_AS2_VERSION, null);
		setMimeHeader(mdn, mime, AS2Constant.HEADER_AS2_FROM, null);
		setMimeHeader(mdn, mime, AS2Constant.HEADER_AS2_TO, null);
	}

	@Override
	public final void message2mdn(Message message, MDN mdn) throws Exception {
		// From and To are swapped so that the MDN goes back from the message's receiver to its
		// sender.
		mdn.set(AS2Constant.HEADER_AS2_VERSION, message.get(AS2Constant.HEADER_AS2_VERSION));
		mdn.set(AS2Constant.HEADER_AS2_FROM, message.get(AS2Constant.HEADER_AS2_TO));
		mdn.set(AS2Constant.HEADER_AS2_TO, message.get(AS2Constant.HEADER_AS2_FROM));
	}

	/**
	 * Stores the MIME header value for the key in the message, or the default value
	 * when the header is empty.
	 */
	private static void readMimeHeader(Message message, MimeBodyPart mime, String key, String defaultValue) throws Exception {
		String v;
		// An empty or missing header leaves the message key unset, since every caller passes a
		// null default.
		if (StringUtil.notEmpty(v = mime.getHeader(key, null))) {
			message.set(key, v);
		} else {
			if (StringUtil.notEmpty(defaultValue)) {
				message.set(key, defaultValue);
			}
		}
	}

	@Override
	public final void mime2message(MimeBodyPart mime, Message message) throws Exception {
		readMimeHeader(message, mime, AS2Constant.HEADER_AS2_VERSION, null);
		readMimeHeader(message, mime, AS2Constant.HEADER_AS2_FROM, null);
		readMimeHeader(message, mime, AS2Constant.HEADER_AS2_TO, null);
		readMimeHeader(message, mime, AS2Constant.HEADER_EDIINT_FEATURES, null);
	}

	@Override
	public final void mime2mdn(MimeBodyPart mime, MDN mdn) throws Exception {
		// These set the MDN keys even when a header is missing, passing null as the value.
		mdn.set(AS2Constant.HEADER_AS2_VERSION, mime.getHeader(AS2Constant.HEADER_AS2_VERSION, null));
		mdn.set(AS2Constant.HEADER_AS2_FROM, mime.getHeader(AS2Constant.HEADER_AS2_FROM, null));
		mdn.set(AS2Constant.HEADER_AS2_TO, mime.getHeader(AS2Constant.HEADER_AS2_TO, null));
	}

}
