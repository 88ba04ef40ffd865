/*
 * Sends a whole transaction pool by copying the given set into a new ArrayList payload, so later
 * changes to the set never reach this message.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p.messages;

import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;

import java.util.ArrayList;
import java.util.HashSet;

public class TransactionPoolSendMessage extends Message {

	public TransactionPoolSendMessage(HashSet<Transaction> txPool) {
		// The list takes the set's iteration order, which a HashSet does not fix.
		ArrayList<Transaction> tx = new ArrayList<Transaction>();
		tx.addAll(txPool);
		this.payload = tx;
	}
	
	@Override
	public String toString() {
		ArrayList<Transaction> t = (ArrayList<Transaction>) this.payload;
		return new String("TransactionPoolSendMessage with " + String.valueOf(t.size()) + " transactions");
	}
}
