/*
 * One file of a message: its raw bytes with the name, MIME type and transfer encoding used for its
 * MIME part. When packing, a non-empty filename becomes an attachment Content-Disposition, and the
 * encoding header is set only when non-empty.
 */
package com.telnelix.as.api.core;

public class Payload {
	private byte[] content;
	private String filename;
	private String mimeType;
	private String contentTransferEncoding;

	public Payload(byte[] content, String filename, String mimeType, String contentTransferEncoding) {
		this.content = content;
		this.filename = filename;
		this.mimeType = mimeType;
		this.contentTransferEncoding = contentTransferEncoding;
	}

	public byte[] getContent() {
		return content;
	}

	public String getFilename() {
		return filename;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getContentTransferEncoding() {
		return contentTransferEncoding;
	}
}
