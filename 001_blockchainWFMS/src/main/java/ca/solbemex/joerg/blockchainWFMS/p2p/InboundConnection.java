/*
 * Wraps a socket that a peer has already opened to this node as a connection handled by the
 * accepting InboundServer.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p;

import ca.solbemex.joerg.blockchainWFMS.CA.PeerCertificate;

import java.net.Socket;

public class InboundConnection extends PeerConnection {

	public InboundConnection(Socket sock, PeerCertificate myCertificate, InboundServer server) {
		super(myCertificate, server);
		this.socket = sock;
	}
}
