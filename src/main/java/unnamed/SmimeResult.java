/*
 * Pairs a MIME body part with the name of the algorithm that produced or checked it;
 * SmimeUtil.decrypt and SmimeUtil.verify return it.
 */
package unnamed;

import javax.mail.internet.MimeBodyPart;

public final class SmimeResult {
	public MimeBodyPart	mime		= null;
	public String		algorithm	= null;	// 加密或签名算法名称

	public SmimeResult() {
	}

	private SmimeResult( MimeBodyPart mime ) {
		this.mime = mime;
	}

	/**
	 * The second argument fills algorithm, whether it is a cipher name or a digest name.
	 */
	public SmimeResult( MimeBodyPart mime, String digest ) {
		this.mime = mime;
		this.algorithm = digest;
	}

	public final MimeBodyPart getMime() {
		return mime;
	}

	private void setMime( MimeBodyPart mime ) {
		this.mime = mime;
	}

	public final String getAlgorithm() {
		return algorithm;
	}

	private void setAlgorithm( String algorithm ) {
		this.algorithm = algorithm;
	}

}
