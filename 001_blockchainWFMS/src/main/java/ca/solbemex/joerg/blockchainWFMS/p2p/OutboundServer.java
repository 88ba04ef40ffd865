/*
 * Turns the node's known peer certificates and any extra hosts into "host:port" strings, then on
 * its own thread takes one string at a time from that list. It skips its own address and hosts
 * already in the node's active connections, dials the rest, and registers each connection that
 * passes OpenAndVerify. Connections that fail are shut down. When stop is set, the loop ends and
 * every active connection of the node is marked to stop.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p;

import ca.solbemex.joerg.blockchainWFMS.CA.PeerCertificate;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Set;

/**
 * Dials the known peers and the additional hosts ("host:port") in turn.
 */
public class OutboundServer extends NodeServer {

	/**
	 * Each entry is removed when it is taken, so every host in the list is dialed at most once.
	 * Access in run is guarded by locking on the list itself.
	 */
	protected ArrayList<String> availableHosts = new ArrayList<String>();

	public OutboundServer(P2PNode myNode, Set<String> additionalHosts) throws IOException {
		super(myNode);
		for (PeerCertificate pc : myNode.knownPeers) {
			availableHosts.add(pc.getHost() + ":" + pc.getPort());
		}
		if (additionalHosts != null) {
			availableHosts.addAll(additionalHosts);
		}
	}

	@Override
	public void run() {
		String me = node.whoAmI().getHost() + ":" + node.whoAmI().getPort();
		while (!stop) {
			String hostPort = null;
			synchronized (availableHosts) {
				if (availableHosts.size() > 0) {
					hostPort = availableHosts.remove(0);
				}
			}
			if (hostPort != null && !hostPort.equals(me) && !node.activeConnections.containsKey(hostPort)) {
				int colon = hostPort.lastIndexOf(':');
				try {
					InetSocketAddress address = new InetSocketAddress(hostPort.substring(0, colon),
							Integer.parseInt(hostPort.substring(colon + 1)));
					OutboundConnection conn = new OutboundConnection(address, node.whoAmI(), this);
					if (conn.OpenAndVerify()) {
						register(conn);
					} else {
						conn.shutdown();
					}
				} catch (RuntimeException e) {
					System.err.println("Cannot dial " + hostPort);
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				System.err.println("Interrupted during sleep");
			}
		}
		for (PeerConnection conn : node.activeConnections.values()) {
			conn.stop = true;
		}
	}
}
