package ca.solbemex.joerg.blockchainWFMS.p2p.messages;

import ca.solbemex.joerg.blockchainWFMS.CA.CryptoUtils;
import ca.solbemex.joerg.blockchainWFMS.CA.PeerCertificate;

import java.io.Serializable;
import java.security.PrivateKey;

/**
 * A message between replicas, signed by its sender over everything but the signature.
 */
public abstract class Message implements Serializable {
	public Serializable payload;
	private PeerCertificate sender;
	private String algorithm;
	private byte[] signature;

	public PeerCertificate getSender() {
		return sender;
	}

	public void setSender(PeerCertificate sender) {
		this.sender = sender;
	}

	public synchronized void signContent(PrivateKey key, String algorithm) {
		this.algorithm = algorithm;
		signature = null;
		signature = CryptoUtils.signObject(this, key, algorithm);
	}

	/**
	 * @return true if the signature checks with the sender's key
	 */
	public synchronized boolean verifyContent() {
		if (sender == null || signature == null || algorithm == null) return false;
		byte[] sig = signature;
		signature = null;
		boolean result = CryptoUtils.verifyObjectSignature(this, sig, sender.getKey(), algorithm);
		signature = sig;
		return result;
	}
}
