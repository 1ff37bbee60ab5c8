/*
 * Sends a MIME part over a caller-supplied HttpURLConnection and reads the reply back as a MIME
 * part. send sets each MIME header as a request property and streams the serialized part to the
 * connection's output. For the accepted status codes it copies the response headers with
 * copyHttpHeaders and reads the body into memory. Request properties are set before
 * getOutputStream, so the connection must not yet be connected and must allow output.
 */
package com.telnelix.as.api.support;

import com.mttk.api.util.IOUtil;
import com.telnelix.as.api.core.AbstractTransferProtocol;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

import unnamed.MimeUtil;

/**
 * HttpURLConnection
 * 
 */
public class HttpConnectionSendTransfer extends AbstractTransferProtocol {
	public HttpURLConnection connection = null;

	public HttpConnectionSendTransfer(HttpURLConnection connection) {
		this.connection = connection;
	}

	@Override
	public MimeBodyPart send(MimeBodyPart mime) throws Exception {
		for (Enumeration<Header> it = mime.getAllHeaders(); it.hasMoreElements();) {
			Header header = it.nextElement();
			// setRequestProperty replaces any earlier value, so a repeated MIME header keeps only
			// its last value.
			connection.setRequestProperty(header.getName(), HttpClientSendTransfer.clearHeaderValue(header.getValue()));
		}
		OutputStream os = connection.getOutputStream();
		try {
			MimeUtil.writeMime(os, mime);
			os.flush();
		} finally {
			// The output stream is closed before the response code is read, which ends the request
			// body.
			IOUtil.safeClose(os);
		}
		// Only 200, 201, 202, 204 and 206 count as success. Other 2xx codes, redirects and errors
		// throw an exception with the URL, status and message.
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK
				|| connection.getResponseCode() == HttpURLConnection.HTTP_CREATED
				|| connection.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED
				|| connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL
				|| connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
			InternetHeaders responseHeaders = new InternetHeaders();
			copyHttpHeaders(connection, responseHeaders);
			ByteArrayOutputStream mdnStream;
			InputStream connIn = connection.getInputStream();
			mdnStream = new ByteArrayOutputStream();
			try {
				// A numeric Content-Length is passed to IOUtil.copy as the length. A missing or
				// unparsable one falls back to copying the whole stream.
				if (responseHeaders.getHeader("Content-Length", null) != null) {
					try {
						int contentSize = Integer.parseInt(responseHeaders.getHeader("Content-Length", null));
						IOUtil.copy(connIn, mdnStream, contentSize);
					} catch (NumberFormatException e) {
						IOUtil.copy(connIn, mdnStream);
					}
				} else {
					IOUtil.copy(connIn, mdnStream);
				}
			} finally {
				connIn.close();
			}
			byte[] responseContent = mdnStream.toByteArray();
			// An empty body, as with 204, returns null rather than an empty part.
			if (responseContent.length == 0) {
				return null;
			} else {
				return new MimeBodyPart(responseHeaders, responseContent);
			}
		} else {
			throw new Exception(
				"Http Response from " + connection.getURL().toString() + " return code:" + connection.getResponseCode() + " with description:" + connection.getResponseMessage());
		}
	}

	/**
	 * Copies all named response headers of the connection into the given headers.
	 */
	private static void copyHttpHeaders(final HttpURLConnection conn, final InternetHeaders httpHeaders) {
		Iterator<Map.Entry<String, List<String>>> connHeadersIt = conn.getHeaderFields().entrySet().iterator();
		while (connHeadersIt.hasNext()) {
			Map.Entry<String, List<String>> connHeader = connHeadersIt.next();
			String headerName = connHeader.getKey();
			// HttpURLConnection reports the status line under a null key. Skipping it keeps only
			// named headers.
			if (headerName != null) {
				Iterator<String> connValuesIt = connHeader.getValue().iterator();
				while (connValuesIt.hasNext()) {
					String value = connValuesIt.next();
					httpHeaders.addHeader(headerName, value);
				}
			}
		}
	}
}
