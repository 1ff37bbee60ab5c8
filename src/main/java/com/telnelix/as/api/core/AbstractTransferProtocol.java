/*
 * Base for transfers that work in one direction only: each direction a subclass does not override
 * throws UnsupportedOperationException naming the concrete class.
 */
package com.telnelix.as.api.core;

import javax.mail.internet.MimeBodyPart;

public abstract class AbstractTransferProtocol implements TransferProtocol {
	@Override
	public MimeBodyPart send(MimeBodyPart mime) throws Exception {
		throw new UnsupportedOperationException("send is not supported by " + getClass().getName());
	}

	@Override
	public MimeBodyPart receive() throws Exception {
		throw new UnsupportedOperationException("receive is not supported by " + getClass().getName());
	}
}
