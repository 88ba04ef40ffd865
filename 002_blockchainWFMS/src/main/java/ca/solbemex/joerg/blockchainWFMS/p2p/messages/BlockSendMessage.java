/*
 * Sends one Block to a peer as payload. toString casts the payload back to Block to print its
 * hash.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p.messages;

import ca.solbemex.joerg.blockchainWFMS.chain.Block;

import java.util.Base64;

public class BlockSendMessage extends Message {

	public BlockSendMessage(Block b) {
		this.payload = b;
	}

	@Override
	public String toString() {
		return new String("BlockSendMessage with block hash " + Base64.getEncoder().encodeToString(((Block)payload).getHash()));
	}
}
