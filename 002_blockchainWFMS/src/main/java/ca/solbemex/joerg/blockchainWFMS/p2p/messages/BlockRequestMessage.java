/*
 * Asks a peer for one block, named by its hash, which is kept in its own field rather than in
 * payload.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p.messages;

import java.util.Base64;

public class BlockRequestMessage extends Message {
	private byte[] blockHash;

	public BlockRequestMessage(byte[] blockHash) {
		this.blockHash = blockHash;
	}

	public byte[] getBlockHash() {
		return blockHash;
	}

	@Override
	public String toString() {
		return "BlockRequestMessage with block hash" + Base64.getEncoder().encodeToString(blockHash);
	}

}
