package unnamed;

import com.mttk.api.util.StringUtil;
import com.telnelix.as.api.core.AbstractASObject;
import com.telnelix.as.api.core.MDN;
import com.telnelix.as.api.core.Message;
import com.telnelix.as.api.core.ProtocolSpecific;

import javax.mail.internet.MimeBodyPart;

/**
 * Protocol specifics based on the plain From and To headers.
 * 
 */
public final class FromToProtocolSpecific implements ProtocolSpecific {

	@Override
	public final String fromHeader() {
		return "From";
	}

	@Override
	public final String toHeader() {
		return "To";
	}

	@Override
	public final String contentTransferEncoding() {
		return "binary";
	}

	/**
	 * Adds the object's value for the key as MIME header, or the default value
	 * (also stored in the object) when the object has none.
	 */
	private static void setMimeHeader(AbstractASObject asObject, MimeBodyPart mime, String key, String defValue) throws Exception {

		if (StringUtil.notEmpty(asObject.get(key))) {
			mime.addHeader(key, asObject.get(key));
		} else {
			if (StringUtil.notEmpty(defValue)) {
				asObject.set(key, defValue);
				mime.addHeader(key, defValue);
			}
		}
	}

	@Override
	public final void message2mime(Message message, MimeBodyPart mime) throws Exception {
		setMimeHeader(message, mime, "From", message.getOwner().getIdentifier());
		setMimeHeader(message, mime, "To", message.getPartner().getIdentifier());
	}

	@Override
	public final void mdn2mime(MDN mdn, MimeBodyPart mime) throws Exception {
		setMimeHeader(mdn, mime, "From", null);
		setMimeHeader(mdn, mime, "To", null);
	}

	@Override
	public final void message2mdn(Message message, MDN mdn) throws Exception {
		mdn.set("From", message.get("To"));
		mdn.set("To", message.get("From"));

	}

	/**
	 * Stores the MIME header value for the key in the message, or the default value
	 * when the header is empty.
	 */
	private static void readMimeHeader(Message message, MimeBodyPart mime, String key, String defValue) throws Exception {
		String value;
		if (StringUtil.notEmpty(value = mime.getHeader(key, null))) {
			message.set(key, value);
		} else {
			if (StringUtil.notEmpty(defValue)) {
				message.set(key, defValue);
			}
		}
	}

	@Override
	public final void mime2message(MimeBodyPart mime, Message message) throws Exception {
		readMimeHeader(message, mime, "From", null);
		readMimeHeader(message, mime, "To", null);
	}

	@Override
	public final void mime2mdn(MimeBodyPart mime, MDN mdn) throws Exception {
		mdn.set("From", mime.getHeader("From", null));
		mdn.set("To", mime.getHeader("To", null));
	}

}
