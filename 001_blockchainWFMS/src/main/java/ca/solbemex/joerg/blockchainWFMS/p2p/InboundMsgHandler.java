/*
 * Drains the node's inbound message queues on one thread and routes each message to the P2PNode.
 * Each pass of run polls every queue once without blocking, so a connection gets at most one
 * message handled per pass. The thread sleeps 50 ms only when a whole pass found nothing. handle
 * drops messages that have no sender, come from this node or fail their content check. It then
 * picks the node method by the message's exact class name and answers request messages to their
 * sender.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p;

import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockRequestMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockSendMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockchainRequestMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockchainSendMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.Message;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.PeersSendMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.TransactionPoolSendMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.TransactionSendMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Polls the inbound queues and dispatches each verified message to the node by its class name.
 */
public class InboundMsgHandler implements Runnable {

	private P2PNode node;
	/**
	 * Checked once per pass. It is volatile so that a write from another thread is seen by this
	 * loop.
	 */
	public volatile Boolean stop;

	public InboundMsgHandler(P2PNode node) {
		this.node = node;
		this.stop = false;
	}

	@Override
	public void run() {
		while (!stop) {
			boolean idle = true;
			for (BlockingQueue<Message> q : node.getInboundQueues()) {
				Message msg = q.poll();
				if (msg != null) {
					idle = false;
					handle(msg);
				}
			}
			if (idle) {
				try {
					// An interrupt is only logged, and the loop keeps running until stop is set.
					TimeUnit.MILLISECONDS.sleep(50);
				} catch (InterruptedException e) {
					System.err.println("Interrupted inbound message take");
				}
			}
		}
	}

	void handle(Message msg) {
		// This node's identity is compared with PeerCertificate.equals, covering host, port, key
		// and signature together. This check runs before the content check.
		if (msg.getSender() == null || msg.getSender().equals(node.whoAmI())) {
			System.err.println("Message to self received, ignoring");
			return;
		}
		if (!msg.verifyContent()) {
			System.err.println("Message with unverified content received");
			return;
		}
		System.err.println("Received: " + msg.toString());
		// Matching on getName means only the exact class matches. A subclass of a listed message
		// type falls through to the default branch.
		switch (msg.getClass().getName()) {
			case "ca.solbemex.joerg.blockchainWFMS.p2p.messages.PeersRequestMessage":
				node.sendKnownPeersTo(msg.getSender());
				break;
			case "ca.solbemex.joerg.blockchainWFMS.p2p.messages.PeersSendMessage":
				node.addPeers(((PeersSendMessage) msg).getHosts());
				break;
			case "ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockchainRequestMessage":
				node.sendBlockchainTo(msg.getSender(), ((BlockchainRequestMessage) msg).fromHashes());
				break;
			case "ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockchainSendMessage":
				node.receiveBlockChain((BlockchainSendMessage) msg);
				break;
			case "ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockRequestMessage":
				node.sendBlockTo(msg.getSender(), ((BlockRequestMessage) msg).getBlockHash());
				break;
			case "ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockSendMessage":
				node.receiveBlock((BlockSendMessage) msg);
				break;
			case "ca.solbemex.joerg.blockchainWFMS.p2p.messages.TransactionPoolRequestMessage":
				node.sendTransactionPoolTo(msg.getSender());
				break;
			case "ca.solbemex.joerg.blockchainWFMS.p2p.messages.TransactionPoolSendMessage":
				node.receiveTransactionPool((TransactionPoolSendMessage) msg);
				break;
			case "ca.solbemex.joerg.blockchainWFMS.p2p.messages.TransactionSendMessage":
				node.receiveTransaction((TransactionSendMessage) msg);
				break;
			// Test messages are accepted and logged above, with no further action.
			case "ca.solbemex.joerg.blockchainWFMS.p2p.messages.TestMessage":
				break;
			default:
				System.err.println("Unknown message received");
		}
	}
}
