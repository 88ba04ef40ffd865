/*
 * Carries a request for the chain's blocks between two block hashes. The arrays are kept as given,
 * without copying. lowerHash may be null, which toString handles, while upperHash goes to
 * BlockChainUtils.to64 unchecked.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p.messages;

import ca.solbemex.joerg.blockchainWFMS.main.BlockChainUtils;

/**
 * Message class to request a Blockchain Update
 */
public class BlockchainRequestMessage extends Message{

	private byte[] lowerHash;
	private byte[] upperHash;

	public BlockchainRequestMessage(byte[] lowerHash, byte[] upperHash) {
		this.lowerHash = lowerHash;
		this.upperHash = upperHash;
	}

	/**
	 * @return the upperHash
	 */
	public byte[] upperHash() {
		return upperHash;
	}

	/**
	 * @return the lowerHash
	 */
	public byte[] lowerHash() {
		return lowerHash;
	}
	
	@Override
	public String toString(){
		return "BlockchainRequestMessage with lowerHash: " + ((lowerHash==null)?"null":BlockChainUtils.to64(lowerHash)) + " upperHash: " + BlockChainUtils.to64(upperHash);
	}

}
