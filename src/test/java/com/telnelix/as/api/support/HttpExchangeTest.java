/*
 * Drives real HTTP exchanges against an in-process Jetty server. Three ReceiveServlets differ only
 * in their ProtocolSpecific, and a fourth servlet at /mdn receives asynchronous MDNs. Each test
 * sends through the send transfers and then waits on a servlet's semaphore before reading what the
 * server side recorded, because the reply reaches the sender before the servlet's doPost returns.
 * The server, parties, servlets and async state are static: they are started once, shared by all
 * tests and stopped once.
 */
package com.telnelix.as.api.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnelix.as.api.core.MDNReceiveResponse;
import com.telnelix.as.api.core.MDN_MODE;
import com.telnelix.as.api.core.MDN_RESULT;
import com.telnelix.as.api.core.Message;
import com.telnelix.as.api.core.PartyManager;
import com.telnelix.as.api.core.ProtocolSpecific;
import com.telnelix.as.api.core.TransferProtocol;
import com.telnelix.as.api.example.Example;
import com.telnelix.as.api.example.KeystoreParties;
import com.telnelix.as.api.example.ReceiveServlet;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.As2MessageExchange;
import unnamed.As2ProtocolSpecific;
import unnamed.As3HeaderMapper;
import unnamed.FromToProtocolSpecific;
import unnamed.MessageFactory;

class HttpExchangeTest {
	/**
	 * A short ASCII payload, compared byte for byte after each round trip.
	 */
	private static final byte[] CONTENT = "UNB+UNOA:2+alpha+beta'\r\nUNZ+1'".getBytes(StandardCharsets.US_ASCII);
	private static PartyManager parties;
	private static Server server;
	private static ReceiveServlet as2, as3, fromTo;
	/**
	 * Stored by asyncExchange and read by the /mdn servlet's callback on a server thread. It is
	 * volatile for that hand-off, as is asyncMdn.
	 */
	private static volatile Message sent;
	private static volatile MDNReceiveResponse asyncMdn;
	/**
	 * Released once per POST to /mdn, whether the receive succeeds or fails.
	 */
	private static final Semaphore mdnDone = new Semaphore(0);

	@BeforeAll
	static void start() throws Exception {
		parties = new KeystoreParties(false);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(as2 = new ReceiveServlet(parties, new As2ProtocolSpecific())), "/as2");
		context.addServlet(new ServletHolder(as3 = new ReceiveServlet(parties, new As3HeaderMapper())), "/as3");
		context.addServlet(new ServletHolder(fromTo = new ReceiveServlet(parties, new FromToProtocolSpecific())), "/fromto");
		context.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
				try {
					// The callback answers only for the sent message's Message-ID, with that
					// message's CONTENT_MIC; any other ID gets null.
					asyncMdn = As2MessageExchange.receiveMdn(parties, originalMessageId -> originalMessageId.equals(sent.get("Message-ID")) ? sent.get("CONTENT_MIC") : null,
						new HttpReceiveTransfer(request, response), new As2ProtocolSpecific());
				} catch (Exception e) {
					throw new ServletException(e);
				} finally {
					// Releasing in finally means a failed MDN receive still wakes the test, which
					// then fails on its assertions instead of on the timeout.
					mdnDone.release();
				}
			}
		}), "/mdn");
		server = Example.start(context);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/** The servlet answers before it returns: wait until it has returned. */
	private static void await(Semaphore done) throws InterruptedException {
		// Each call consumes one permit and fails the test if none arrives within ten seconds.
		assertTrue(done.tryAcquire(10, TimeUnit.SECONDS));
	}

	private static Message message(String to, MDN_MODE mode, String receiptDeliveryOption) {
		return MessageFactory.createMessage(parties.getOwner("alpha"), parties.getPartner(to), null, "invoice", MessageFactory.createPayload(CONTENT, "invoice.edi"),
			true, true, true, mode, true, null, receiptDeliveryOption, null, null, null);
	}

	private static MDNReceiveResponse exchange(TransferProtocol transfer, ProtocolSpecific protocolSpecific, ReceiveServlet servlet) throws Exception {
		// Always a synchronous exchange from alpha to beta, whose MDN comes back on the same HTTP
		// reply.
		MDNReceiveResponse response = As2MessageExchange.sendMessage(message("beta", MDN_MODE.SYNC, null), transfer, protocolSpecific);
		await(servlet.done);
		// received is read only after done is acquired, so the servlet's writes are visible here.
		assertArrayEquals(CONTENT, servlet.received.getMessage().getPayloads()[0].getContent());
		assertEquals(MDN_RESULT.PASITIVE, response.getResult());
		assertTrue(response.isMicMatched());
		return response;
	}

	@Test
	void syncExchangeThroughEachSendTransfer() throws Exception {
		String url = Example.url(server, "/as2");
		exchange(new HttpClientSendTransfer(HttpClients.createDefault(), new HttpPost(url)), new As2ProtocolSpecific(), as2);
		MDNReceiveResponse response = exchange(new HttpConnectionSendTransfer(Example.post(url)), new As2ProtocolSpecific(), as2);
		// The MDN is sent by the receiving party, beta.
		assertEquals("beta", response.getMdn().get("AS2-From"));
	}

	@Test
	void asyncExchange() throws Exception {
		// The receipt address is /mdn on the same server. sent is stored before sending so the
		// /mdn callback can match the ID.
		sent = message("beta", MDN_MODE.ASYNC, Example.url(server, "/mdn"));
		// An asynchronous MDN was requested, so the HTTP reply carries none and sendMessage gives
		// null.
		assertNull(As2MessageExchange.sendMessage(sent, new HttpConnectionSendTransfer(Example.post(Example.url(server, "/as2"))), new As2ProtocolSpecific()));
		await(as2.done);
		// The receiving side built no MDN for the HTTP reply either.
		assertNull(as2.received.getMdn());
		Message received = as2.received.getMessage();
		// The test performs the receiver's later step itself, sending a processed MDN to the
		// address the message asked for.
		As2MessageExchange.sendMdn(received, "automatic-action", "MDN-sent-automatically", "processed", null, null, null,
			new HttpConnectionSendTransfer(Example.post(received.get("Receipt-Delivery-Option"))), new As2ProtocolSpecific());
		await(mdnDone);
		assertEquals(MDN_RESULT.PASITIVE, asyncMdn.getResult());
		assertTrue(asyncMdn.isMicMatched());
		// On the side that receives the MDN, the original sender alpha is the owner and beta is
		// the partner.
		assertEquals("alpha", asyncMdn.getMdn().getOwner().getIdentifier());
		assertEquals("beta", asyncMdn.getMdn().getPartner().getIdentifier());
	}

	@Test
	void syncExchangeWithOtherProtocolHeaders() throws Exception {
		exchange(new HttpConnectionSendTransfer(Example.post(Example.url(server, "/as3"))), new As3HeaderMapper(), as3);
		// As3HeaderMapper carries the parties in AS3-From and AS3-To, and the receiver keeps them
		// as message properties.
		assertEquals("alpha", as3.received.getMessage().get("AS3-From"));
		assertEquals("beta", as3.received.getMessage().get("AS3-To"));
		exchange(new HttpClientSendTransfer(HttpClients.createDefault(), new HttpPost(Example.url(server, "/fromto"))), new FromToProtocolSpecific(), fromTo);
		// FromToProtocolSpecific uses the plain From and To headers instead.
		assertEquals("alpha", fromTo.received.getMessage().get("From"));
		assertEquals("beta", fromTo.received.getMessage().get("To"));
	}

	@Test
	void unknownReceiverFailsTheReceive() throws Exception {
		String url = Example.url(server, "/as2");
		// a pool of one connection: a failed send must give it back for the next one
		HttpClient pooled = HttpClients.custom().setMaxConnTotal(1).setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(5000).build()).build();
		// The first transfer has its own connection; the second and third share the one-connection
		// pool.
		for (TransferProtocol transfer : new TransferProtocol[] { new HttpConnectionSendTransfer(Example.post(url)), new HttpClientSendTransfer(pooled, new HttpPost(url)),
			new HttpClientSendTransfer(pooled, new HttpPost(url)) }) {
			Message message = message("beta", MDN_MODE.SYNC, null);
			// gamma has no keystore entry, so the receiver finds no owner and the receive fails.
			message.set("AS2-To", "gamma");
			Exception e = assertThrows(Exception.class, () -> As2MessageExchange.sendMessage(message, transfer, new As2ProtocolSpecific()));
			// The servlet's ServletException reaches the sender as a 500 status, which the send
			// reports as an exception.
			assertTrue(e.getMessage().contains("500"), e.getMessage());
			// The test waits for the servlet's failure path to finish before it checks the
			// recorded error.
			await(as2.done);
			assertTrue(as2.error.getMessage().startsWith("No Owner is found by"), as2.error.getMessage());
		}
	}
}
