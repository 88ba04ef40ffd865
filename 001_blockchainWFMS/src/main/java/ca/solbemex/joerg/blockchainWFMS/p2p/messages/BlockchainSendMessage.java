/*
 * Puts a Vector of blocks in the payload; toString casts it back to Vector<Block> and reports only
 * the block count.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p.messages;

import ca.solbemex.joerg.blockchainWFMS.chain.Block;

import java.util.Vector;

public class BlockchainSendMessage extends Message {

	public BlockchainSendMessage(Vector<Block> chain) {
		this.payload = chain;
	}
	
	@Override
	public String toString() {
		return new String("BlockchainSendMessage with " + String.valueOf(((Vector<Block>)payload).size()) + " blocks");
	}
}
