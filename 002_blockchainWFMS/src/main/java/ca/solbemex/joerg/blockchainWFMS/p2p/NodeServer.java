/*
 * Base of both node servers: the owning node and a polled stop flag.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p;

public abstract class NodeServer implements Runnable {
	P2PNode node;
	public volatile boolean stop;
	
	public NodeServer(P2PNode myNode) {
		this.node = myNode;
		stop = false;
	}
	
}
