/*
 * Holds the identity of one replica: its host, port, public key and replica id, fixed at
 * construction. It is serializable, so it can travel with messages and transactions. Equality and
 * hashing both use all four fields, so two certificates that differ only in key are distinct.
 */
package ca.solbemex.joerg.blockchainWFMS.CA;

import java.io.Serializable;
import java.security.PublicKey;
import java.util.Objects;

/**
 * The identity of a replica as config/hosts.config and config/keys/ give it.
 */
public class PeerCertificate implements Serializable {
	private final String host;
	private final Integer port;
	private final PublicKey key;
	private final int repId;

	public PeerCertificate(String host, Integer port, PublicKey key, int repId) {
		this.host = host;
		this.port = port;
		this.key = key;
		this.repId = repId;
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

	public int getRepId() {
		return repId;
	}

	@Override
	public int hashCode() {
		// Objects.hash and Objects.equals accept a null host, port or key, so a certificate with a
		// null port still hashes and compares.
		return Objects.hash(host, port, key, repId);
	}

	@Override
	public boolean equals(Object obj) {
		// A null argument fails the instanceof test and returns false.
		if (!(obj instanceof PeerCertificate)) return false;
		PeerCertificate other = (PeerCertificate) obj;
		return Objects.equals(host, other.host) && Objects.equals(port, other.port)
				&& Objects.equals(key, other.key) && repId == other.repId;
	}

	@Override
	public String toString() {
		return "PeerCertificate of replica " + repId + " at " + host + ":" + port;
	}
}
