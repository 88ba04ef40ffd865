/*
 * Carries a Vector of block hashes, kept by reference as passed in, for a chain request; toString
 * reports only how many hashes it holds.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p.messages;

import java.util.Vector;

public class BlockchainRequestMessage extends Message {
	private Vector<byte[]> fromHashes;

	public BlockchainRequestMessage(Vector<byte[]> fromHashes) {
		this.fromHashes = fromHashes;
	}

	public Vector<byte[]> fromHashes() {
		return fromHashes;
	}

	@Override
	public String toString() {
		return "BlockchainRequestMessage with " + Integer.toString(fromHashes.size()) + " fromHashes";
	}

}
