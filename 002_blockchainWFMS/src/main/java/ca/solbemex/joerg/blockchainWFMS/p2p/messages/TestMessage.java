package ca.solbemex.joerg.blockchainWFMS.p2p.messages;

/**
 * A simple test message carrying an integer value
 *
 */
public class TestMessage extends Message {
	public TestMessage(int v) {
		this.payload = new Integer(v);
	}
	
	@Override
	public String toString() {
		return new String("Hi, I'm a test message and my value is " + payload + "! Bye!");
	}

}
