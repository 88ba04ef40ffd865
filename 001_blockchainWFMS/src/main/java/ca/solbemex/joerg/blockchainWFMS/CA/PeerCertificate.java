package ca.solbemex.joerg.blockchainWFMS.CA;

import java.io.Serializable;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

/**
 * The identity of a peer: its host, port and public key, signed by the certificate authority.
 */
public class PeerCertificate implements Serializable {
	private final String host;
	private final Integer port;
	private final PublicKey key;
	private final byte[] signature;

	public PeerCertificate(String host, Integer port, PublicKey key, byte[] signature) {
		this.host = host;
		this.port = port;
		this.key = key;
		this.signature = signature;
	}

	/**
	 * @return the text the certificate authority signs for host, port and key
	 */
	public static String content(String host, Integer port, PublicKey key) {
		return host + ":" + port + ":" + Base64.getEncoder().encodeToString(key.getEncoded());
	}

	public String getHost() {
		return host;
	}

	public Integer getPort() {
		return port;
	}

	public PublicKey getKey() {
		return key;
	}

	/**
	 * @return true only when the certificate authority's signature matches host, port and key
	 */
	public boolean verifySignature() {
		if (host == null || port == null || key == null || signature == null) return false;
		PublicKey caKey = CryptoUtils.getCAPublicKey();
		if (caKey == null) return false;
		return CryptoUtils.verifySignature(content(host, port, key), signature, caKey);
	}

	@Override
	public int hashCode() {
		return Objects.hash(host, port, key) * 31 + Arrays.hashCode(signature);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PeerCertificate)) return false;
		PeerCertificate other = (PeerCertificate) obj;
		return Objects.equals(host, other.host) && Objects.equals(port, other.port)
				&& Objects.equals(key, other.key) && Arrays.equals(signature, other.signature);
	}

	@Override
	public String toString() {
		return "PeerCertificate " + host + ":" + port;
	}
}
