/*
 * Adapts one servlet request/response pair to the transfer protocol. receive builds a MIME part
 * from the request headers and body, and send writes a reply part as the HTTP response. Body bytes
 * given to the constructor are used instead of reading the request stream. receive stores the
 * bytes it reads in content, so a later receive reuses them.
 */
package com.telnelix.as.api.support;

import com.mttk.api.util.IOUtil;
import com.mttk.api.util.StringUtil;
import com.telnelix.as.api.core.AbstractTransferProtocol;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.MimeUtil;

/**
 * Reads a message from a servlet request and writes the MDN to the servlet response.
 * 
 */
public class HttpReceiveTransfer extends AbstractTransferProtocol {
	/** HttpServletRequest */
	private HttpServletRequest request = null;
	/** HttpServletResponse */
	private HttpServletResponse response = null;
	private byte[] content = null;

	public HttpReceiveTransfer(HttpServletRequest request, HttpServletResponse response) {
		this(request, response, null);
	}

	public HttpReceiveTransfer(HttpServletRequest request, HttpServletResponse response, byte[] content) {
		this.request = request;
		this.response = response;
		this.content = content;
	}
	@Override
	public MimeBodyPart send(MimeBodyPart mdnMime) throws Exception {
		// A null reply writes nothing to the response.
		if (mdnMime == null) {
			return null;
		}
		ServletOutputStream os = null;
		try {
			for (Enumeration<Header> it = mdnMime.getAllHeaders(); it.hasMoreElements();) {
				Header header = it.nextElement();
				// Headers are added before getOutputStream because the servlet response can commit
				// once body bytes are written.
				response.addHeader(header.getName(), header.getValue());
			}
			os = response.getOutputStream();
			MimeUtil.writeMime(os, mdnMime);
		} finally {
			IOUtil.safeClose(os);
		}
		// A server-side send has no reply to hand back, so the result is always null.
		return null;
	}
	@Override
	public MimeBodyPart receive() throws Exception { 
	
		Enumeration<String> names = request.getHeaderNames();
		InternetHeaders headers = new InternetHeaders();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			// getHeader returns only the first value, so a repeated request header keeps just one
			// entry.
			headers.addHeader(name, request.getHeader(name));
		}
	
		if (this.content == null) {
			InputStream is = request.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
			try {
				String temp;
				int contentLength = 0;
				if (StringUtil.notEmpty(temp = request.getHeader("Content-Length"))) {
					contentLength = Integer.parseInt(temp);
				}
				// A missing, empty or zero Content-Length reads until the end of the stream
				// instead.
				if (contentLength > 0) {
					IOUtil.copy(is, os, contentLength);
				} else {
					IOUtil.copy(is, os);
				}
				this.content = os.toByteArray();
			} finally {
				IOUtil.safeClose(is, os);
			}
		}
	
		return new MimeBodyPart(headers, content);
	}

}
