/*
 * Dials known peers one at a time from a shuffled copy of the node's peer list, skipping this node
 * and any host that does not resolve. A handshake that succeeds is registered under the lock
 * InboundServer also uses, and the connection gets its own worker thread. Each host is taken off
 * the list when tried and is put back at the end only when the node is already at maxConnections.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p;

import ca.solbemex.joerg.blockchainWFMS.CA.PeerCertificate;
import ca.solbemex.joerg.blockchainWFMS.main.BlockChainWFMSConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

public class OutboundServer extends NodeServer implements Runnable {

	protected ArrayList<PeerCertificate> availableHosts;

	public OutboundServer(P2PNode myNode) throws IOException {
		super(myNode);
		// ArrayList.clone is a shallow copy, so removing hosts here leaves the node's peer list
		// untouched while the certificates are shared.
		availableHosts = (ArrayList<PeerCertificate>)myNode.getPeers().clone();
		Collections.shuffle(availableHosts);
	}

	@Override
	public void run() {
		
		PeerCertificate nodeCert;
		InetAddress otherAddr;
		Integer otherPort;
		InetSocketAddress otherSocketAddr;
		OutboundConnection ow;
		
		while(!stop) {
			// Once the list is empty, the loop only sleeps 10 ms per pass until stop is set.
			if(availableHosts.size() > 0) {
				synchronized(availableHosts) {
					nodeCert = availableHosts.get(0);
					availableHosts.remove(0);
				}
				if(nodeCert.equals(node.whoAmI())) { //can't connect to self
					continue;
				}
				try {
					otherAddr = InetAddress.getByName(nodeCert.getHost());
				} catch (UnknownHostException e) {
					System.err.println("Cannot resolve host"+e.getMessage());
					continue;
				}
				otherPort = nodeCert.getPort();
				otherSocketAddr = new InetSocketAddress(otherAddr,(otherPort));
				if(node.activeConnections.size() < BlockChainWFMSConfig.maxConnections) {
					if(!node.activeConnections.containsKey(nodeCert)) {
						ow = new OutboundConnection(otherSocketAddr,node.whoAmI().getRepId(),this);
						// The flag passed is true only when this node has no outbound queue yet.
						if(ow.OpenAndVerify(node.outboundQueues.size() == 0)) {
							// InboundServer takes the same lock; the peer may have connected inward
							// during the handshake, so the duplicate check is made again under it.
							synchronized(node.inboundQueues) {
								if(!node.activeConnections.containsKey(nodeCert)) {
									node.outboundQueues.put(ow.getOtherCertificate(),ow.getOutboundQueue());
									node.inboundQueues.add(ow.getInboundQueue());
									node.activeConnections.put(nodeCert, ow);
									Thread t = new Thread(ow, "Connection worker for " + ow.getOtherCertificate().getHost()+":"+ow.getOtherCertificate().getPort());
									t.start();
									System.out.println("Outgoing connection to " + ow.getOtherCertificate().getHost()+":"+ow.getOtherCertificate().getPort());
								} else { //already have connection, close new one
									ow.shutdown();
								}
							}
						} else { //not verified
							ow.shutdown();
						}
					}
				} else { // too many connections
					synchronized(availableHosts) {
						availableHosts.add(nodeCert);
					}
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				System.err.println("Interrupted during sleep");
			}
		}
		for(PeerConnection conn : node.activeConnections.values()) {
			conn.stop = true;
		}
		
	}

}
