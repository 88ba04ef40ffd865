/*
 * Accepts peer sockets on this node's certificate port and runs each handshake on the accepting
 * thread before taking the next socket. When stopped, or when accept fails, it closes the listener
 * and flags every active connection to stop.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on this node's port and registers each peer that passes OpenAndVerify.
 */
public class InboundServer extends NodeServer {

	protected ServerSocket serverSocket;

	public InboundServer(P2PNode myNode) throws IOException {
		super(myNode);
		// Binding happens in the constructor, so a port already in use fails here with an
		// IOException.
		this.serverSocket = new ServerSocket(myNode.whoAmI().getPort());
	}

	@Override
	public void run() {
		while (!stop) {
			try {
				Socket clientSocket = serverSocket.accept();
				InboundConnection conn = new InboundConnection(clientSocket, node.whoAmI(), this);
				if (conn.OpenAndVerify()) {
					register(conn);
				} else {
					System.err.println("Refused peer at " + clientSocket.getRemoteSocketAddress());
					conn.shutdown();
				}
			} catch (IOException e) {
				System.err.println("Socket acceptance failed or socket closed");
				break;
			}
		}
		try {
			serverSocket.close();
		} catch (IOException e) {
			System.err.println("Error while closing socket");
		}
		for (PeerConnection conn : node.activeConnections.values()) {
			conn.stop = true;
		}
	}
}
