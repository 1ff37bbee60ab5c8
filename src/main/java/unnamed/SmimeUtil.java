/*
 * Wraps Bouncy Castle S/MIME operations on JavaMail body parts. The content-type tests pick which
 * operation a part needs, and the other methods compress, decompress, encrypt, decrypt, sign,
 * verify or compute a MIC. Each provider lookup shown here names "BC", which the static block
 * registers. Encrypt and compress results are serialized and parsed again through rebuildMime or
 * reloadMime, so the returned part rests on fixed bytes. Decrypt and verify return a SmimeResult
 * whose algorithm name comes from CmsEncryptors or SignerDigests.
 */
package unnamed;

import com.mttk.api.util.IOUtil;
import com.mttk.api.util.StringUtil;
import com.mttk.api.util.security.Base64;
import com.mttk.api.util.security.KeyStoreUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMECompressed;
import org.bouncycastle.mail.smime.SMIMECompressedGenerator;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;

/**
 * S/MIME操作先拿ContentType判断邮件类型, 再调用相应的方法.
 *
 * <pre>
 * smime-type: enveloped-data	加密
 * smime-type: signed-data		签名
 * smime-type: certs-only		单证书无密钥
 * smime-type: compressed-data	压缩
 * </pre>
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public final class SmimeUtil {
	static {
		// Registers the provider so that lookups naming "BC" resolve; without it,
		// MessageDigest.getInstance(digest, "BC") throws NoSuchProviderException.
		// Security.addProvider does not add a second copy if the provider is already installed.
		Security.addProvider( new BouncyCastleProvider() );
	}

	// True only when the base type is application/pkcs7-mime and smime-type equals
	// compressed-data, both compared without case. For example, "application/pkcs7-mime;
	// smime-type=Compressed-Data; name=smime.p7z" gives true, and a missing smime-type gives
	// false. A malformed value makes the ContentType constructor throw a ParseException, which is
	// a MessagingException.
	public static boolean isCompressedData( String contentTypeValue )
			throws MessagingException {
		ContentType contentType = new ContentType( contentTypeValue );
		String mimeType = contentType.getBaseType().toLowerCase();

		if ( mimeType.equalsIgnoreCase( "application/pkcs7-mime" ) ) {
			String smime = contentType.getParameter( "smime-type" );
			if ( smime != null && smime.equalsIgnoreCase( "compressed-data" ) ) {
				return true;
			} else {
				return false;
			}

		} else {
			return false;
		}
	}

	// Same test as isCompressedData, but the smime-type must be enveloped-data.
	public static boolean isEnvelopedData( String contentTypeValue )
			throws MessagingException {
		ContentType contentType = new ContentType( contentTypeValue );
		String mimeType = contentType.getBaseType().toLowerCase();

		if ( mimeType.equalsIgnoreCase( "application/pkcs7-mime" ) ) {
			String smime = contentType.getParameter( "smime-type" );
			if ( smime != null && smime.equalsIgnoreCase( "enveloped-data" ) ) {
				return true;
			} else {
				return false;
			}

		} else {
			return false;
		}
	}

	// Only the base type is checked; the protocol and micalg parameters are ignored.
	public static boolean isMultipartSigned( String contentTypeValue )
			throws MessagingException {
		ContentType contentType = new ContentType( contentTypeValue );
		String mimeType = contentType.getBaseType().toLowerCase();
		return mimeType.equalsIgnoreCase( "multipart/signed" );
	}

	/**
	 * @param digest : sha1, sha256, sha512
	 * @param includeHeaders digest the whole part with headers, otherwise only its content
	 * @return base64 digest followed by ", " and the digest name
	 */
	public static String computeMic( MimeBodyPart mbp, String digest, boolean includeHeaders )
			throws GeneralSecurityException, MessagingException, IOException {
		MessageDigest md = MessageDigest.getInstance( digest, "BC" );

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// writeTo emits the headers and the transfer-encoded body, while getInputStream yields the
		// decoded content only, so the two modes digest different bytes.
		if ( includeHeaders ) {
			mbp.writeTo( bos );
		}

		else {
			IOUtil.copy( mbp.getInputStream(), bos );
		}

		// get rid of the leading CRLF pairs
		InputStream in = skipLeadingCrlf( bos.toByteArray() );

		DigestInputStream dis = new DigestInputStream( in, md );
		byte[] buf = new byte[ 4096 ];
		// The loop discards what it reads; each read feeds the DigestInputStream's digest, and it
		// ends at end of stream (-1).
		while ( dis.read( buf ) >= 0 ) {
		}

		bos.close();

		byte[] digBytes = dis.getMessageDigest().digest();
		// The digest argument is echoed exactly as passed, e.g. "<base64 of hash>, sha256".
		return new String( Base64.encode( digBytes ) ) + ", " + digest;
	}

	/**
	 * @param cte content transfer encoding, left unset when empty
	 */
	public static MimeBodyPart compress( MimeBodyPart mbp, String cte ) throws SMIMEException {
		SMIMECompressedGenerator generator = new SMIMECompressedGenerator();
		// An empty or null cte leaves the generator's default transfer encoding in place.
		if ( StringUtil.notEmpty( cte ) )
			generator.setContentTransferEncoding( cte );
		// The generated part is reparsed from its bytes; if that fails, the generator's own part
		// is returned.
		return reloadMime( generator.generate( mbp, new ZlibCompressor() ) );
	}

	public static MimeBodyPart decompress( MimeBodyPart mbp ) throws MessagingException, CMSException {
		SMIMECompressed comp = new SMIMECompressed( mbp );
		// The expanded bytes must start with MIME headers, because they are parsed as a whole body
		// part.
		return new MimeBodyPart( new ByteArrayInputStream( comp.getContent( new ZlibExpanderProvider() ) ) );
	}

	/**
	 * Decrypts the content for the first recipient found.
	 *
	 * @param content : enveloped part
	 * @param privateKey : recipient's private key
	 * @return decrypted part and the name of the content encryption algorithm
	 */
	public static synchronized SmimeResult decrypt( MimeBodyPart content,
			PrivateKey privateKey ) throws GeneralSecurityException,
			MessagingException, CMSException, IOException, SMIMEException {

		SMIMEEnveloped smimeEnveloped = new SMIMEEnveloped( content );
		RecipientInformationStore recipients = smimeEnveloped
				.getRecipientInfos();
		Collection c = recipients.getRecipients();
		Iterator it = c.iterator();
		// Only the first recipient in the store is tried with the key; other recipients are never
		// tried.
		if ( it.hasNext() ) {
			RecipientInformation recipient = (RecipientInformation) it.next();
			JceKeyTransEnvelopedRecipient keyTransRecipient = new JceKeyTransEnvelopedRecipient(
					privateKey );
			keyTransRecipient.setProvider( "BC" );
			// The key-transport recipient unwraps the content-encryption key with privateKey, then
			// decrypts the content.
			byte[] recData = recipient.getContent( keyTransRecipient );
			MimeBodyPart decryptedPart = SMIMEUtil.toMimeBodyPart( recData );

			// The content-encryption algorithm identifier from the envelope is mapped to a name by
			// CmsEncryptors.findAlgorithmName.
			return new SmimeResult( decryptedPart, CmsEncryptors
					.findAlgorithmName( smimeEnveloped
							.getContentEncryptionAlgorithm() ) );

		} else {
			// Reached when the envelope lists no recipients.
			throw new RuntimeException( "No encyrpted part is found!" );
		}
	}

	/**
	 * Encrypts the content for the owner of the given certificate.
	 *
	 * @param algorithm : content encryption algorithm name
	 * @param cte : content transfer encoding, left unset when empty
	 */
	public static MimeBodyPart encrypt( MimeBodyPart content, Certificate cert,
			String algorithm, String cte )
			throws GeneralSecurityException, SMIMEException, CMSException {

		X509Certificate xcert = KeyStoreUtil.castCertificate( cert );
		SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
		if ( StringUtil.notEmpty( cte ) )
			gen.setContentTransferEncoding( cte );

		// There is exactly one recipient, whose key-transport info is built from the certificate's
		// public key, so only the matching private key can decrypt.
		gen.addRecipientInfoGenerator( new JceKeyTransRecipientInfoGenerator( xcert ).setProvider( "BC" ) );
		// The algorithm name is turned into an output encryptor by CmsEncryptors.getEncryptor.
		MimeBodyPart encData = gen.generate( content, CmsEncryptors.getEncryptor( algorithm ) );
		System.gc();

		return rebuildMime( encData );
	}

	/**
	 * Re-parses the part from its serialized bytes; returns the given part on failure.
	 */
	public static synchronized MimeBodyPart rebuildMime( MimeBodyPart mime ) {
		// The part is serialized and parsed again; on any exception the stack trace is printed and
		// the original part is returned, so a caller cannot tell the two outcomes apart. The 4096
		// is only the buffer's starting capacity.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream( 4096 );
			mime.writeTo( bos );
			bos.close();
			return new MimeBodyPart( new ByteArrayInputStream( bos.toByteArray() ) );
		} catch ( Exception e ) {
			e.printStackTrace();
			return mime;
		}
	}

	// Same steps as rebuildMime, but not synchronized.
	public static MimeBodyPart reloadMime( MimeBodyPart mime ) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream( 4096 );
			mime.writeTo( bos );
			bos.close();
			return new MimeBodyPart( new ByteArrayInputStream( bos.toByteArray() ) );
		} catch ( Exception e ) {
			e.printStackTrace();
			return mime;
		}
	}

	// Returns a stream over the data positioned after its leading CRLF pairs.
	private static InputStream skipLeadingCrlf( byte[] in ) {
		// The stream covers the whole array, and each matched pair advances it by two bytes.
		ByteArrayInputStream bis = new ByteArrayInputStream( in );

		int length = in.length;
		// Pairs are checked only at even offsets. "\r\n\r\nA" skips four bytes and starts at 'A'.
		// "\n\r\nA" skips nothing, because its first pair is "\n\r". With an odd length, the last
		// byte is never examined.
		for ( int ch = 0; ch < length - 1; ch += 2 ) {
			String s = new String( in, ch, 2 );
			if ( s.equals( "\r\n" ) ) {
				bis.read();// the first byte
				bis.read();// the second byte
			} else {
				break;
			}
		}

		return bis;
	}

	/**
	 * @param digest : SHA-1, SHA-256, SHA-512
	 * @return part holding the multipart/signed content
	 */
	public static MimeBodyPart sign( MimeBodyPart content, Certificate cert,
			Key privateKey, String digest, String cte )
			throws GeneralSecurityException, SMIMEException, MessagingException, OperatorCreationException {

		X509Certificate xcert = KeyStoreUtil.castCertificate( cert );
		PrivateKey key = (PrivateKey) privateKey;

		// Forms the JCA signature name, e.g. "SHA-256" with an RSA key becomes "SHA-256withRSA".
		digest += "with" + xcert.getPublicKey().getAlgorithm();

		// The signer's certificate is embedded in the signature, which is what lets verify work
		// without a trusted certificate.
		List certList = new ArrayList();
		certList.add( cert );
		JcaCertStore certs = new JcaCertStore( certList );
		// RFC3851_MICALGS selects the micalg names written into the multipart/signed header.
		SMIMESignedGenerator gen = new SMIMESignedGenerator( SMIMESignedGenerator.RFC3851_MICALGS );
		if ( StringUtil.notEmpty( cte ) )
			gen.setContentTransferEncoding( cte );

		JcaSimpleSignerInfoGeneratorBuilder builder = new JcaSimpleSignerInfoGeneratorBuilder().setProvider( "BC" );
		SignerInfoGenerator sig = builder.build( digest, key, xcert );
		gen.addSignerInfoGenerator( sig );
		gen.addCertificates( certs );

		// Produces the multipart/signed with the content and a detached signature part.
		MimeMultipart smime = gen.generate( content );

		MimeBodyPart signedPart = new MimeBodyPart();
		signedPart.setContent( smime );
		// Copying the multipart's content type onto the part's header keeps its boundary, protocol
		// and micalg parameters visible on the returned part.
		signedPart.setHeader( "Content-Type", smime.getContentType() );

		return signedPart;
	}

	/**
	 * @param mbp contains signed content
	 * @param trustedCert certificate to verify with; when null, the signers' own certificates are used
	 * @return signed content and the digest name
	 */
	public static SmimeResult verify( MimeBodyPart mbp, Certificate trustedCert )
			throws SMIMEException, MessagingException, CMSException, IOException, CertificateException, OperatorCreationException,
			GeneralSecurityException {

		MimeMultipart mmp = (MimeMultipart) mbp.getContent();
		// "binary" is the default transfer encoding applied to the signed content when computing
		// its digest.
		SMIMESigned s = new SMIMESigned( mmp, "binary" );
		Store certs = s.getCertificates();
		SignerInformationVerifier verifier = null;

		// With a trusted certificate, one verifier built from it is used for every signer.
		if ( trustedCert != null ) {
			X509Certificate xcert = KeyStoreUtil.castCertificate( trustedCert );
			verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider( "BC" ).build( xcert );
		}

		SignerInformationStore signers = s.getSignerInfos();
		Collection signerCollection = signers.getSigners();

		String digestName = null;
		Iterator it = signerCollection.iterator();
		while ( it.hasNext() ) {
			SignerInformation signer = (SignerInformation) it.next();
			// Each signer overwrites digestName, so the returned name is the last signer's.
			digestName = SignerDigests.getDigestName( signer );

			if ( trustedCert == null ) {
				// The signer's certificate is looked up by its signer id among the embedded
				// certificates; if none matches, certIt.next() throws NoSuchElementException.
				Collection certCollection = certs.getMatches( signer.getSID() );

				Iterator certIt = certCollection.iterator();
				X509CertificateHolder cert = (X509CertificateHolder) certIt.next();
				verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider( "BC" ).build( cert );
			}

			// Any single failing signer aborts the whole verification.
			if ( !signer.verify( verifier ) )
				throw new SignatureException( "The signature does not match the content" );
		}
		// Checked after the loop, because an empty signer set would otherwise fall through to
		// success.
		if ( signerCollection.isEmpty() )
			throw new SignatureException( "No signer is found" );

		// Returns the signed content part together with the last signer's digest name.
		return new SmimeResult( s.getContent(), digestName );
	}

	/**
	 * @return digest name of the first signer, or null when there is none
	 */
	public static String getSignerAlgorithm( MimeBodyPart mbp )
			throws SMIMEException, MessagingException, CMSException, IOException, CertificateException, OperatorCreationException,
			GeneralSecurityException {

		MimeMultipart mmp = (MimeMultipart) mbp.getContent();
		// Unlike verify, no default transfer encoding is passed, and no signature is checked.
		SMIMESigned s = new SMIMESigned( mmp );

		SignerInformationStore signers = s.getSignerInfos();
		Collection signerCollection = signers.getSigners();
		Iterator it = signerCollection.iterator();
		if ( it.hasNext() ) {
			SignerInformation signer = (SignerInformation) it.next();
			// Only the first signer's digest name is read; others are ignored.
			return SignerDigests.getDigestName( signer );
		}

		return null;
	}

	// Extracts the signed content without checking any signature.
	public static MimeBodyPart getSignedContent( MimeBodyPart mbp )
			throws MessagingException, CMSException, IOException {
		MimeMultipart mmp = (MimeMultipart) mbp.getContent();
		SMIMESigned s = new SMIMESigned( mmp );
		return s.getContent();
	}

}
