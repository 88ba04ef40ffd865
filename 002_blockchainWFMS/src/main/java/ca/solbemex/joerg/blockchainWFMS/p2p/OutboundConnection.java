package ca.solbemex.joerg.blockchainWFMS.p2p;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Dials a replica; when it cannot be reached the socket stays unconnected and OpenAndVerify fails.
 */
public class OutboundConnection extends PeerConnection {

	public OutboundConnection(InetSocketAddress address, int myReplicaId, OutboundServer server) {
		super(myReplicaId, server);
		try {
			this.socket = new Socket();
			this.socket.connect(address, 5000);
		} catch (IOException e) {
			System.err.println("Cannot connect to " + address);
		}
	}
}
