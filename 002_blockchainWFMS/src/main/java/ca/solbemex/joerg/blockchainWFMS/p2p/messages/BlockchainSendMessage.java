/*
 * Carries a list of blocks in the payload inherited from Message; toString casts the payload back
 * to ArrayList<Block> to report the block count.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p.messages;

import ca.solbemex.joerg.blockchainWFMS.chain.Block;

import java.util.ArrayList;

/**
 * Class for sending requested blocks
 */
public class BlockchainSendMessage extends Message{

	public BlockchainSendMessage(ArrayList<Block> blocks){
		payload = blocks;
	}
	
	@Override
	public String toString(){
		return new String("BlockchainSendMessage with " + String.valueOf(((ArrayList<Block>) payload).size()) + " blocks");
	}
}
