/*
 * Carries a list of peer certificates as the payload; getHosts hands back that same list, so
 * changes made through it alter the message.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p.messages;

import ca.solbemex.joerg.blockchainWFMS.CA.PeerCertificate;

import java.util.ArrayList;
import java.util.List;

public class PeersSendMessage extends Message {
	public PeersSendMessage(ArrayList<PeerCertificate> newHosts) {
		this.payload = newHosts;
	}

	/**
	 * The cast holds because the constructor is the only place here that sets the payload.
	 */
	@Override
	public String toString() {
		return new String("PeersSendMessage with " + Integer.toString(((ArrayList<PeerCertificate>)payload).size()) + " hosts");
	}

	public List<PeerCertificate> getHosts() {
		return (List<PeerCertificate>)payload;
	}

}
