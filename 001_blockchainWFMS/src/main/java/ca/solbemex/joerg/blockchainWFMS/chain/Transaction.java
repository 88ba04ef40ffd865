package ca.solbemex.joerg.blockchainWFMS.chain;

import ca.solbemex.joerg.blockchainWFMS.CA.CryptoUtils;
import ca.solbemex.joerg.blockchainWFMS.CA.PeerCertificate;

import java.io.Serializable;
import java.security.PrivateKey;
import java.util.UUID;

/**
 * A transaction: a payload with a unique id, the certificate of its originator and the
 * originator's signature over everything but the signature itself.
 */
public class Transaction implements Serializable {
	public Serializable payload;
	private PeerCertificate originator;
	private final UUID id = UUID.randomUUID();
	private byte[] signature;

	public Transaction(Serializable payload) {
		this.payload = payload;
	}

	public PeerCertificate getOriginator() {
		return originator;
	}

	public void setOriginator(PeerCertificate originator) {
		this.originator = originator;
	}

	public UUID getID() {
		return id;
	}

	public synchronized void signContent(PrivateKey key) {
		signature = null;
		signature = CryptoUtils.signObject(this, key);
	}

	/**
	 * @return true if the originator's certificate is signed by the certificate authority
	 */
	public boolean verifyOriginator() {
		return originator != null && originator.verifySignature();
	}

	/**
	 * @return true if the signature checks with the originator's key
	 */
	public synchronized boolean verifyContent() {
		if (originator == null || signature == null) return false;
		byte[] sig = signature;
		signature = null;
		boolean result = CryptoUtils.verifyObjectSignature(this, sig, originator.getKey());
		signature = sig;
		return result;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof Transaction) && id.equals(((Transaction) obj).id);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + id + ": " + payload;
	}
}
