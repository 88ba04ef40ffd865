package ca.solbemex.joerg.blockchainWFMS.CA;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * The certificate authority tool, run in the working directory of the nodes.
 * <ul>
 * <li>{@code init}: makes the CA key pair, CAPublic.key and CAPrivate.key</li>
 * <li>{@code issue <host> <port>}: makes the node's key pair, {@code <host>.<port>.public.key} and
 * {@code <host>.<port>.private.key}, and the CA's signature over its certificate,
 * {@code <host>.<port>.signature}</li>
 * </ul>
 */
public class CertificateAuthority {
	protected static final String CAPrivateKeyFileName = "CAPrivate.key";

	static KeyPair newKeyPair() throws NoSuchAlgorithmException {
		// SHA1withDSA refuses DSA keys larger than 1024 bits
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 1 && args[0].equals("init")) {
			KeyPair ca = newKeyPair();
			CryptoUtils.saveKey(ca.getPublic(), CryptoUtils.CAPublicKeyFileName);
			CryptoUtils.saveKey(ca.getPrivate(), CAPrivateKeyFileName);
			System.out.println("Wrote " + CryptoUtils.CAPublicKeyFileName + " and " + CAPrivateKeyFileName);
		} else if (args.length == 3 && args[0].equals("issue")) {
			PrivateKey caKey = CryptoUtils.readPrivateKey(CAPrivateKeyFileName);
			if (caKey == null) {
				System.err.println("No CA key, run init first");
				System.exit(1);
			}
			String prefix = args[1] + "." + Integer.valueOf(args[2]);
			KeyPair node = newKeyPair();
			Signature sig = Signature.getInstance("SHA1withDSA");
			sig.initSign(caKey);
			sig.update(PeerCertificate.content(args[1], Integer.valueOf(args[2]), node.getPublic()).getBytes());
			CryptoUtils.saveKey(node.getPublic(), prefix + ".public.key");
			CryptoUtils.saveKey(node.getPrivate(), prefix + ".private.key");
			CryptoUtils.saveSignature(sig.sign(), prefix + ".signature");
			System.out.println("Wrote " + prefix + ".public.key, " + prefix + ".private.key and " + prefix + ".signature");
		} else {
			System.err.println("Usage: CertificateAuthority init | issue <host> <port>");
			System.exit(1);
		}
	}
}
