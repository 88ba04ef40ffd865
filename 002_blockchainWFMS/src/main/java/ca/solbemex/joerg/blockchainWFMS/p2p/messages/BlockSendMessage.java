package ca.solbemex.joerg.blockchainWFMS.p2p.messages;

import ca.solbemex.joerg.blockchainWFMS.chain.Block;

import java.util.Base64;

public class BlockSendMessage extends Message {

	public BlockSendMessage(Block b) {
		this.payload = b;
	}

	@Override
	public String toString() {
		return new String(new StringBuilder()
				.append("BlockSendMessage with block hash ")
				.append(Base64.getEncoder().encodeToString(((Block)payload).getHash()))
				.toString());
	}
}
