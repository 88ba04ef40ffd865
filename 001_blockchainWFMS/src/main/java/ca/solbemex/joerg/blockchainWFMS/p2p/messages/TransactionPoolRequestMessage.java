/*
 * A request with no data; the constructor only calls the Message constructor and toString returns
 * a fixed name.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p.messages;

public class TransactionPoolRequestMessage extends Message {

	public TransactionPoolRequestMessage() {
		super();
	}
	
	@Override
	public String toString() {
		return "TransactionPoolRequestMessage";
	}

}
