package com.telnelix.as.api.core;

import javax.mail.internet.MimeBodyPart;

public interface TransferProtocol {
	/** Sends the part, returns the part answered or null. */
	MimeBodyPart send(MimeBodyPart mime) throws Exception;

	MimeBodyPart receive() throws Exception;
}
