package unnamed;

import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * Names the digest algorithm of a signer, in the form of SIGN_ALGORITHM (SHA1, SHA256, ...).
 */
public final class SignerDigests {
	public static String getDigestName(SignerInformation signer) {
		return new DefaultAlgorithmNameFinder().getAlgorithmName(signer.getDigestAlgorithmID());
	}
}
