/*
 * Peer connection built around a socket that the inbound server has already accepted.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p;

import java.net.Socket;

public class InboundConnection extends PeerConnection implements Runnable{


	public InboundConnection(Socket sock, int myReplicaId, InboundServer server) {
		super(myReplicaId, server);
		this.socket = sock;
	}

}
