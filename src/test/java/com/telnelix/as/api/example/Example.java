/*
 * Runs a full send-and-receipt round trip inside one process. It starts Jetty with a
 * ReceiveServlet, sends the file named by the first argument through each HTTP send transfer, and
 * prints each outcome. The sender and the servlet share one KeystoreParties, so each side finds
 * the other's certificate in the same keystore. The helpers that start the server, build its URL
 * and open a POST connection are reused by the tests.
 */
package com.telnelix.as.api.example;

import com.telnelix.as.api.core.MDNReceiveResponse;
import com.telnelix.as.api.core.MDN_MODE;
import com.telnelix.as.api.core.Message;
import com.telnelix.as.api.core.PartyManager;
import com.telnelix.as.api.core.TransferProtocol;
import com.telnelix.as.api.support.HttpClientSendTransfer;
import com.telnelix.as.api.support.HttpConnectionSendTransfer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import unnamed.As2MessageExchange;
import unnamed.As2ProtocolSpecific;
import unnamed.MessageFactory;

/**
 * Sends a file from alpha to beta, compressed, signed and encrypted, asking for a signed synchronous MDN,
 * once through each send transfer, to a servlet on 127.0.0.1.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		PartyManager parties = new KeystoreParties(false);
		ServletContextHandler context = new ServletContextHandler();
		ReceiveServlet servlet = new ReceiveServlet(parties, new As2ProtocolSpecific());
		context.addServlet(new ServletHolder(servlet), "/as2");
		Server server = start(context);
		try {
			String url = url(server, "/as2");
			// Each transfer is bound to this one URL. A HttpURLConnection carries a single
			// request, and each transfer here is used once.
			TransferProtocol[] transfers = { new HttpClientSendTransfer(HttpClients.createDefault(), new HttpPost(url)), new HttpConnectionSendTransfer(post(url)) };
			for (TransferProtocol transfer : transfers) {
				Message message = MessageFactory.createMessage(parties.getOwner("alpha"), parties.getPartner("beta"), null, file.getName(),
					MessageFactory.createPayload(Files.readAllBytes(file.toPath()), file.getName()), true, true, true, MDN_MODE.SYNC, true, null, null, null,
					null, null);
				MDNReceiveResponse response = As2MessageExchange.sendMessage(message, transfer, new As2ProtocolSpecific());
				// The servlet writes the MDN before its doPost returns. Waiting on done puts the
				// servlet's print before this one and ensures that receive has finished before the
				// next send.
				servlet.done.acquire();
				System.out.println(transfer.getClass().getSimpleName() + ": "
						+ (response.getMdn() == null ? response.getException() : response.getMdn().get("Disposition") + ", " + response.getResult()
								+ ", MIC matched: " + response.isMicMatched()));
			}
		} finally {
			server.stop();
		}
	}

	/** Starts Jetty on 127.0.0.1, on a free port. */
	public static Server start(ServletContextHandler context) throws Exception {
		// Port 0 lets the system pick a free port, and url reads the chosen port back from the
		// first connector.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(context);
		server.start();
		return server;
	}

	public static String url(Server server, String path) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	public static HttpURLConnection post(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		// HttpURLConnection accepts a request body only after setDoOutput(true).
		connection.setDoOutput(true);
		return connection;
	}
}
