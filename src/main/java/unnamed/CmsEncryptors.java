/*
 * Registers CMS content-encryption algorithms under short names: 3DES, AES at three key sizes and
 * RC2 at three key sizes. It hands out a fresh encryptor by name, and maps an algorithm identifier
 * from an incoming message back to its name. The two maps are filled together at class load.
 * Builders serve getEncryptor, and one sample encryptor per name serves only for identifier
 * comparison.
 */
package unnamed;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.pkcs.RC2CBCParameter;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;

/**
 * Encryption algorithm used to encrypt the smime message body.
 * 
 * */
public final class CmsEncryptors {

	/**
	 * LinkedHashMap keeps registration order, so findAlgorithmName tries names in the order of the
	 * static block.
	 */
	private static Map<String, OutputEncryptor> encryptors = new LinkedHashMap<String, OutputEncryptor>();
	private static Map<String, JceCMSContentEncryptorBuilder> builders = new LinkedHashMap<String, JceCMSContentEncryptorBuilder>();

	static {
		// Must come first: registerEncryptor builds with provider "BC", and each build would fail
		// without it.
		Security.addProvider(new BouncyCastleProvider());
		registerEncryptor("3DES", new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC));
		registerEncryptor("AES/128", new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC));
		registerEncryptor("AES/192", new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES192_CBC));
		registerEncryptor("AES/256", new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC));
		registerEncryptor("RC2/128", new JceCMSContentEncryptorBuilder(CMSAlgorithm.RC2_CBC, 128));
		registerEncryptor("RC2/64", new JceCMSContentEncryptorBuilder(CMSAlgorithm.RC2_CBC, 64));
		registerEncryptor("RC2/40", new JceCMSContentEncryptorBuilder(CMSAlgorithm.RC2_CBC, 40));
	}

	/**
	 * Both maps are written only after build succeeds, keeping them in step. On CMSException the
	 * trace is printed and the name is left out, so getEncryptor later throws
	 * NoSuchAlgorithmException for it.
	 */
	private static void registerEncryptor(String name, JceCMSContentEncryptorBuilder builder) {
		try {
			OutputEncryptor encryptor = builder.setProvider("BC").build();
			encryptors.put(name, encryptor);
			builders.put(name, builder);
		} catch (CMSException ex) {
			ex.printStackTrace();
		}
	}

	public static OutputEncryptor getEncryptor(String name) throws NoSuchAlgorithmException, CMSException {
		// Names are exact, case-sensitive keys, for example "AES/256" but not "aes256".
		JceCMSContentEncryptorBuilder builder = builders.get(name);
		if (builder == null)
			throw new NoSuchAlgorithmException("Unknown algorithm: " + name);

		// a new encryptor for each message: its own content key and IV
		return builder.build();
	}

	/**
	 * Returns the first registered name whose algorithm OID matches. The three RC2 entries share
	 * one OID, so for RC2 the parameter versions must also match, which tells RC2/128, RC2/64 and
	 * RC2/40 apart. Other parameters, such as IVs, are not compared. Returns null when no name
	 * matches.
	 */
	public static String findAlgorithmName(AlgorithmIdentifier algorithmIdentifier) throws IOException {
		for (String name : encryptors.keySet()) {
			OutputEncryptor encryptor = encryptors.get(name);
			AlgorithmIdentifier i = encryptor.getAlgorithmIdentifier();

			if (algorithmIdentifier.getAlgorithm().equals(i.getAlgorithm()) && (!CMSAlgorithm.RC2_CBC.equals(i.getAlgorithm())
					|| RC2CBCParameter.getInstance(i.getParameters()).getRC2ParameterVersion().equals(RC2CBCParameter.getInstance(algorithmIdentifier.getParameters()).getRC2ParameterVersion()))) {
				return name;
			}
		}
		return null;
	}
}
