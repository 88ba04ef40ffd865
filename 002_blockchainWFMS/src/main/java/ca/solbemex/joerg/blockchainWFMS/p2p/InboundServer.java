/*
 * Accepts peer sockets on this node's P2P port and turns each one that passes the handshake into a
 * registered connection with its own worker thread. Registration happens under the lock on the
 * node's inbound queue list, which OutboundServer also takes, so a peer reached both ways is kept
 * once and the later duplicate is shut down. When the node is full, a random existing connection
 * is flagged to stop to make room. When the loop ends, the server socket is closed and every
 * active connection is flagged to stop.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p;

import bftsmart.reconfiguration.ViewManager;

import ca.solbemex.joerg.blockchainWFMS.main.BlockChainWFMSConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

public class InboundServer extends NodeServer implements Runnable{

	protected ServerSocket serverSocket;

	public InboundServer(P2PNode myNode) throws IOException {
		super(myNode);
		this.serverSocket = new ServerSocket(myNode.whoAmI().getPort());
	}

	public void run() {
		InboundConnection iw;
		while(!stop) {
			Socket clientSocket;
			try {
				clientSocket = serverSocket.accept();
				iw = new InboundConnection(clientSocket, this.node.whoAmI().getRepId(), this);
				if(iw.OpenAndVerify(false)) {
					synchronized(node.inboundQueues) {
						if(!node.activeConnections.containsKey(iw.getOtherCertificate())) {
							// The victim only has its flag set and is not removed here, and the
							// new connection is still added, so the count can briefly exceed
							// maxConnections.
							if(node.activeConnections.size() >= BlockChainWFMSConfig.maxConnections) {
								Random rndGen = new Random(System.currentTimeMillis());
								int killnum = rndGen.nextInt(node.activeConnections.size());
								PeerConnection conn = node.activeConnections.values().toArray(new PeerConnection[0])[killnum];
								System.out.println("Stopping connection with " + conn.getOtherCertificate().getHost()+":"+conn.getOtherCertificate().getPort());
								conn.stop = true;
							}
							node.inboundQueues.add(iw.getInboundQueue());
							node.outboundQueues.put(iw.getOtherCertificate(), iw.getOutboundQueue());
							node.activeConnections.put(iw.getOtherCertificate(), iw);
							Thread t = new Thread(iw, "Connection worker for " + iw.getOtherCertificate().getHost()+":"+iw.getOtherCertificate().getPort());
							t.start();
							System.out.println("Incoming connection from " + iw.getOtherCertificate().getHost()+":"+iw.getOtherCertificate().getPort());
							if(iw.addOtherToView) {
								try {
									ViewManager viewManager = new ViewManager("",null);
									// The view takes the BFT port, which is the P2P port minus
									// portDiff, the reverse of how P2PNode builds peer
									// certificates.
									viewManager.addServer(iw.getOtherReplicaId(), iw.getOtherCertificate().getHost(), iw.getOtherCertificate().getPort() - BlockChainWFMSConfig.portDiff);
									viewManager.executeUpdates();
									viewManager.close();
								} catch (RuntimeException e) {
									System.out.println("Cannot enter new node into view as no view is operating yet.");
								}
							}
						} else { //already have connection, close new one
							iw.shutdown();
						}
					}
				} else { //open or verify failed
					iw.shutdown();
				}
			} catch (IOException e) {
				System.err.println("Socket acceptance failed or socket closed");
				// netDown closes the server socket, which makes accept throw and ends this loop.
				break;
			}
		}
		try {
			serverSocket.close();
		} catch (IOException e) {
			System.err.println("Error while closing socket");
		}
		for(PeerConnection conn : node.activeConnections.values()) {
			conn.stop = true;
		}
	}

}
