/*
 * Runs one consumer thread that sweeps every inbound queue of the node in turn, waiting up to half
 * a second on each queue. Each message is routed by its exact runtime class name to the P2PNode
 * method that answers or stores it. Messages sent by this node itself, and messages whose content
 * fails verification, are logged and dropped. The stop flag is only checked between full sweeps,
 * so stopping can take up to 500 ms per registered queue.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p;

import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockRequestMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockSendMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockchainRequestMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockchainSendMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.Message;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.TestMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Polls the inbound queues and dispatches messages by their class name.
 */
public class InboundMsgHandler implements Runnable {

	private P2PNode node;
	public volatile Boolean stop;

	public InboundMsgHandler(P2PNode node) {
		this.node = node;
		this.stop = false;
	}

	@Override
	public void run() {
		Message msg;
		while(!stop) {
			// The queue list is a CopyOnWriteArrayList, so each sweep walks a snapshot, and a
			// connection registered mid-sweep is first seen on the next sweep.
			for(BlockingQueue<Message> q : node.getInboundQueues()){
				try {
					msg = q.poll(500, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					System.err.println("Interrupted inbound message take");
					// This break leaves only the for loop; the while loop starts a new sweep
					// unless stop has been set.
					break;
				}
				if(msg != null) {
					if(!msg.getSender().equals(node.whoAmI())) {
						if(msg.verifyContent()) {
							System.err.print("Received : ");
								// Matching on the full class name means a subclass of any listed
								// type falls through to the default branch.
								switch (msg.getClass().getName()){
								case "ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockchainRequestMessage":
									BlockchainRequestMessage getBlockchainMsg = (BlockchainRequestMessage) msg;
									System.err.println("Received: "+getBlockchainMsg.toString());
									node.sendBlockchainTo(getBlockchainMsg.getSender(), getBlockchainMsg.lowerHash(), getBlockchainMsg.upperHash());
									break;
								case "ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockchainSendMessage":
									BlockchainSendMessage bcMsg = (BlockchainSendMessage)msg;
									System.err.println("Received: "+bcMsg.toString());
									node.receiveBlockChain(bcMsg);
									break;
								case "ca.solbemex.joerg.blockchainWFMS.p2p.messages.TestMessage":
									TestMessage test = (TestMessage) msg;
									System.err.println("Received: "+test.toString());
									break;
								case "ca.solbemex.joerg.blockchainWFMS.p2p.messages.Message":
									System.err.println("Message (abstract and should be subclassed)");
									break;
								case "ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockSendMessage":
									BlockSendMessage bMsg = (BlockSendMessage) msg;
									System.err.println("Received: "+bMsg.toString());
									node.receiveBlock(bMsg);
									break;
								case "ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockRequestMessage":
									BlockRequestMessage getBlockMsg = (BlockRequestMessage) msg;
									System.err.println("Received: "+getBlockMsg.toString());
									node.sendBlockTo(getBlockMsg.getSender(), getBlockMsg.getBlockHash());
									break;
								default:
									System.err.println("Unknown message received");
							}
						} else {
							System.err.println("Message with unverified content received");
						}
					} else {
						System.err.println("Message to self received, ignoring");
					}
				}
			}
		}
	}

}
