/*
 * Plain Transaction subclass built from a message string.
 */
package ca.solbemex.joerg.blockchainWFMS.chain;

public class TestTransaction extends Transaction {
	public TestTransaction(String msg) {
		super(msg);
	}

}
