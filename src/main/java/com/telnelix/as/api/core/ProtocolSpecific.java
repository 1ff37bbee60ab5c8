/*
 * Lets one exchange flow serve several protocols by supplying the header names for sender and
 * receiver and the transfer encoding. Each of the five copy methods fills its second argument from
 * its first.
 */
package com.telnelix.as.api.core;

import javax.mail.internet.MimeBodyPart;

/**
 * Maps the protocol's headers between messages, MDNs and their MIME parts.
 */
public interface ProtocolSpecific {
	String fromHeader();

	String toHeader();

	String contentTransferEncoding();

	void message2mime(Message message, MimeBodyPart mime) throws Exception;

	void mdn2mime(MDN mdn, MimeBodyPart mime) throws Exception;

	void message2mdn(Message message, MDN mdn) throws Exception;

	void mime2message(MimeBodyPart mime, Message message) throws Exception;

	void mime2mdn(MimeBodyPart mime, MDN mdn) throws Exception;
}
