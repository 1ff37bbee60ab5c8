/*
 * Handles one message per POST through As2MessageExchange, which writes the reply onto the HTTP
 * response. It then records the outcome in public fields for a thread waiting on done. A failed
 * receive sets error and ends in a ServletException; otherwise received holds the response and a
 * summary is printed.
 */
package com.telnelix.as.api.example;

import com.telnelix.as.api.core.MessageReceiveResponse;
import com.telnelix.as.api.core.PartyManager;
import com.telnelix.as.api.core.Payload;
import com.telnelix.as.api.core.ProtocolSpecific;
import com.telnelix.as.api.support.HttpReceiveTransfer;

import java.util.concurrent.Semaphore;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.As2MessageExchange;

/**
 * Receives a message, answers its MDN or the plain receipt, and prints what it received.
 */
public class ReceiveServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private PartyManager partyManager;
	private ProtocolSpecific protocolSpecific;
	/** The last message received, or the error that failed its receive. */
	public volatile MessageReceiveResponse received = null;
	/**
	 * Written on the server thread and read by the waiting thread. error and received each keep
	 * their old value when the other outcome happens.
	 */
	public volatile Exception error = null;
	/** Released once a receive has ended; the sender has its reply before that. */
	public final Semaphore done = new Semaphore(0);

	public ReceiveServlet(PartyManager partyManager, ProtocolSpecific protocolSpecific) {
		this.partyManager = partyManager;
		this.protocolSpecific = protocolSpecific;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		try {
			// The reply reaches the sender inside this call, before any of the prints below run.
			received = As2MessageExchange.receiveAndAcknowledge(partyManager, new HttpReceiveTransfer(request, response), protocolSpecific);
		} catch (Exception e) {
			error = e;
			// done is released on this path too, so a waiting sender does not time out. The
			// container then turns the ServletException into an error status, which the tests
			// expect to be 500.
			done.release();
			throw new ServletException(e);
		}
		// An unpack failure still completes normally, but the payload array is then null, so only
		// the error is printed.
		if (received.getUnpackException() != null) {
			System.out.println("servlet: unpack exception " + received.getUnpackException());
		} else {
			Payload payload = received.getMessage().getPayloads()[0];
			System.out.println("servlet: received " + payload.getFilename() + ", " + payload.getContent().length + " bytes, COMPRESSED="
					+ received.getMessage().getBool("COMPRESSED") + " SIGNED=" + received.getMessage().getBool("SIGNED") + " ENCRYPTED="
					+ received.getMessage().getBool("ENCRYPTED"));
		}
		// Exactly one release happens per POST, on either path.
		done.release();
	}
}
