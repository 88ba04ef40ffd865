package ca.solbemex.joerg.blockchainWFMS.p2p;

/**
 * Shared base holding the node and a stop flag that subclass run loops poll.
 */
public abstract class NodeServer implements Runnable {
	P2PNode node;
	public volatile boolean stop;

	public NodeServer(P2PNode myNode) {
		this.node = myNode;
		stop = false;
	}

	/**
	 * Registers a verified connection once per peer and starts it; a second one to the same peer is
	 * closed. The peer becomes a known peer.
	 */
	boolean register(PeerConnection conn) {
		String hostPort = conn.getOtherCertificate().getHost() + ":" + conn.getOtherCertificate().getPort();
		synchronized (node.inboundQueues) {
			if (node.activeConnections.containsKey(hostPort)) {
				// not shutdown(): that would unregister the connection already there
				try {
					conn.socket.close();
				} catch (java.io.IOException e) {
					System.err.println("Error while closing socket");
				}
				return false;
			}
			node.inboundQueues.add(conn.getInboundQueue());
			node.outboundQueues.put(conn.getOtherCertificate(), conn.getOutboundQueue());
			node.activeConnections.put(hostPort, conn);
		}
		new Thread(conn, "Connection worker for " + hostPort).start();
		node.addPeers(java.util.Collections.singletonList(conn.getOtherCertificate()));
		System.out.println("Connected with " + hostPort);
		return true;
	}
}
