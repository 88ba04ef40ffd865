/*
 * Carries one Transaction as the payload; toString casts it back and appends the transaction's own
 * string form.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p.messages;

import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;

import java.io.Serializable;

public class TransactionSendMessage extends Message implements Serializable {

	public TransactionSendMessage(Transaction t) {
		this.payload = t;
	}
	
	@Override
	public String toString() {
		return new String("TransactionSendMessage with " + ((Transaction)payload).toString());
	}
}
