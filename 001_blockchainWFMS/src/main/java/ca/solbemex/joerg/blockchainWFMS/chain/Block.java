package ca.solbemex.joerg.blockchainWFMS.chain;

import ca.solbemex.joerg.blockchainWFMS.CA.CryptoUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A mined block: the hash of its predecessor, its transactions with their merkle root, a timestamp
 * and the nonce that makes its hash start with zero bytes.
 */
public class Block implements Serializable {
	private final byte[] previousHash;
	private final ArrayList<Transaction> transactions;
	private final int nonce;
	private final long timestamp;
	private final byte[] merkleRoot;
	private final byte[] hash;

	public Block(byte[] previousHash, List<Transaction> transactions, int nonce) {
		this.previousHash = previousHash;
		this.transactions = new ArrayList<Transaction>(transactions);
		this.nonce = nonce;
		this.timestamp = System.currentTimeMillis();
		this.merkleRoot = calculateMerkleRoot();
		this.hash = calculateHash();
	}

	public byte[] calculateHash() {
		return CryptoUtils.hashObject((previousHash == null ? "" : Base64.getEncoder().encodeToString(previousHash))
				+ ":" + (merkleRoot == null ? "" : Base64.getEncoder().encodeToString(merkleRoot))
				+ ":" + timestamp + ":" + nonce);
	}

	/**
	 * @return the root of the tree of hashes over the transactions, pairwise; null for no transactions
	 */
	public byte[] calculateMerkleRoot() {
		List<byte[]> level = new ArrayList<byte[]>();
		for (Transaction t : transactions) {
			level.add(CryptoUtils.hashObject(t));
		}
		while (level.size() > 1) {
			List<byte[]> next = new ArrayList<byte[]>();
			for (int i = 0; i < level.size(); i += 2) {
				byte[] right = level.get(Math.min(i + 1, level.size() - 1));
				next.add(CryptoUtils.hashObject(Base64.getEncoder().encodeToString(level.get(i)) + Base64.getEncoder().encodeToString(right)));
			}
			level = next;
		}
		return level.isEmpty() ? null : level.get(0);
	}

	public byte[] getHash() {
		return hash;
	}

	public byte[] getMerkleRoot() {
		return merkleRoot;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public List<Transaction> getTransactions() {
		return transactions;
	}

	public byte[] getPreviousBlockHash() {
		return previousHash;
	}

	/**
	 * @return the number of zero bytes the hash starts with
	 */
	public int getLeadingZerosCount() {
		int count = 0;
		while (count < hash.length && hash[count] == 0) {
			count++;
		}
		return count;
	}

	@Override
	public String toString() {
		return "Block " + Base64.getEncoder().encodeToString(hash) + " after "
				+ (previousHash == null ? "none" : Base64.getEncoder().encodeToString(previousHash))
				+ " with " + transactions.size() + " transactions";
	}
}
