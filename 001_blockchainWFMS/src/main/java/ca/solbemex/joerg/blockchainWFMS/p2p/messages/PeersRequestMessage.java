/*
 * A request with no fields or payload; its class alone tells the receiver what is asked.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p.messages;

public class PeersRequestMessage extends Message {

	@Override
	public String toString() {
		return new String("PeersRequestMessage");
	}

}
