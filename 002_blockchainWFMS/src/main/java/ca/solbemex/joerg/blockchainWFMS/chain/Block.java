/*
 * Builds an immutable chain block. The constructor computes the hash once from the predecessor
 * hash, the transaction's hash and the sequence number. Equality and hashCode go by that stored
 * hash. Ordering goes by sequence only.
 */
package ca.solbemex.joerg.blockchainWFMS.chain;

import ca.solbemex.joerg.blockchainWFMS.CA.CryptoUtils;
import ca.solbemex.joerg.blockchainWFMS.main.BlockChainUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A block made by the ordering service: one transaction, its sequence number and the hash of its
 * predecessor. The hash covers no clock, so every replica makes the same block for a request.
 */
public class Block implements Serializable, Comparable<Block> {
	private final byte[] previousHash;
	private final Transaction transaction;
	private final long sequence;
	private final byte[] hash;

	public Block(byte[] previousHash, Transaction t, long sequence) {
		this.previousHash = previousHash;
		this.transaction = t;
		this.sequence = sequence;
		// The hash is computed once here, after all fields are set, and is never recomputed.
		this.hash = calculateHash();
	}

	public byte[] calculateHash() {
		byte[] txHash = CryptoUtils.hashObject(transaction);
		// The hashed string is Base64(previous) ":" Base64(txHash) ":" sequence, and a null part
		// becomes empty. For example, a block with no predecessor and sequence 0 hashes
		// ":<tx64>:0".
		return CryptoUtils.hashObject((previousHash == null ? "" : BlockChainUtils.to64(previousHash)) + ":"
				+ (txHash == null ? "" : BlockChainUtils.to64(txHash)) + ":" + sequence);
	}

	public byte[] getHash() {
		return hash;
	}

	public String getHash64() {
		return BlockChainUtils.to64(hash);
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public byte[] getPreviousBlockHash() {
		return previousHash;
	}

	public String getPreviousBlockHash64() {
		// Returns null for a block built without a predecessor hash.
		return previousHash == null ? null : BlockChainUtils.to64(previousHash);
	}

	public long getSequence() {
		return sequence;
	}

	@Override
	public int compareTo(Block other) {
		// Two blocks with equal sequence compare as 0 even when their hashes, and so equals,
		// differ.
		return Long.compare(sequence, other.sequence);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(hash);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof Block) && Arrays.equals(hash, ((Block) obj).hash);
	}

	@Override
	public String toString() {
		return "Block #" + sequence + " " + getHash64() + " with " + transaction;
	}
}
