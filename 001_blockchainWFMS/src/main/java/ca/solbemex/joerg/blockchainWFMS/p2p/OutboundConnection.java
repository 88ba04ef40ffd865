package ca.solbemex.joerg.blockchainWFMS.p2p;

import ca.solbemex.joerg.blockchainWFMS.CA.PeerCertificate;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Dials a peer; when the peer cannot be reached the socket stays unconnected and OpenAndVerify
 * fails.
 */
public class OutboundConnection extends PeerConnection {

	public OutboundConnection(InetSocketAddress address, PeerCertificate myCertificate, OutboundServer server) {
		super(myCertificate, server);
		try {
			this.socket = new Socket();
			this.socket.connect(address, 5000);
		} catch (IOException e) {
			System.err.println("Cannot connect to " + address);
		}
	}
}
