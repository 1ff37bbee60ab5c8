/*
 * Sends a MIME part as an HTTP POST through Apache HttpClient and turns a 2xx reply into a MIME
 * part. The caller supplies the client and the POST request. send copies the part's headers onto
 * the request, serializes the part with MimeUtil as the request body, executes the request, then
 * rebuilds the response headers and body as a MimeBodyPart. The same POST object is kept, so
 * calling send twice adds the MIME headers to it a second time.
 */
package com.telnelix.as.api.support;

import com.telnelix.as.api.core.AbstractTransferProtocol;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

import unnamed.MimeUtil;

/**
 * Apache HttpClient
 * 
 */
public class HttpClientSendTransfer extends AbstractTransferProtocol {
	/** HttpClient */
	private HttpClient httpClient = null;
	/** HttpPost Request */
	private HttpPost httpPost = null;

	public HttpClientSendTransfer(HttpClient httpClient, HttpPost httpPost) {
		this.httpClient = httpClient;
		this.httpPost = httpPost;
	}
	/**
	 * Replaces tabs and line breaks in a header value with spaces.
	 */
	static String clearHeaderValue(String value) {
		// Line breaks are replaced so that a multi-line MIME header value fits on one HTTP header
		// line, e.g. "a\r\n b" becomes "a   b".
		value = value.replace('\t', ' ');
		value = value.replace('\r', ' ');
		value = value.replace('\n', ' ');
		return value;
	}
	@Override
	public MimeBodyPart send(MimeBodyPart mime) throws Exception {
		for (Enumeration<Header> it = mime.getAllHeaders(); it.hasMoreElements();) {
			Header header = it.nextElement();
			this.httpPost.addHeader(header.getName(), clearHeaderValue(header.getValue()));
		}
		// Request body
		ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
		MimeUtil.writeMime(bos, mime);
		bos.close();
		ByteArrayEntity requestEntity = new ByteArrayEntity(bos.toByteArray());
		httpPost.setEntity(requestEntity);
		HttpResponse response = this.httpClient.execute(httpPost);
		// Any code from 200 to 299 counts as success. For any other code the entity is consumed,
		// so the connection can be released, and then an exception is thrown.
		if ((response.getStatusLine().getStatusCode() >= 200) && (response.getStatusLine().getStatusCode() < 300)) {
			InternetHeaders responseHeaders = new InternetHeaders();
			for (org.apache.http.Header header : response.getAllHeaders()) {
				responseHeaders.addHeader(header.getName(), header.getValue());
			}
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				byte[] responseContent = EntityUtils.toByteArray(entity);
				return new MimeBodyPart(responseHeaders, responseContent);
			} else {
				// A 2xx reply without an entity yields null instead of an empty part.
				return null;
			}
		} else {
			EntityUtils.consume(response.getEntity());
			throw new Exception(
				"Http Response returns with invalid status code" + response.getStatusLine().getStatusCode() + " with description:" + response.getStatusLine().getReasonPhrase());
		}
	}
}
