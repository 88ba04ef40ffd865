/*
 * Runs one reader loop per inbound stream, moving each deserialized Message into the connection's
 * queue. Objects of any other type are dropped.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p;

import ca.solbemex.joerg.blockchainWFMS.p2p.messages.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.concurrent.BlockingQueue;

/**
 * Reads messages from a peer's stream into the connection's inbound queue until the stream ends.
 */
public class InboundQueueHandler implements Runnable {
	private final BlockingQueue<Message> queue;
	public ObjectInputStream inStream;

	public InboundQueueHandler(BlockingQueue<Message> queue, ObjectInputStream inStream) {
		this.queue = queue;
		this.inStream = inStream;
	}

	@Override
	public void run() {
		try {
			while (true) {
				// Blocks until an object arrives. A closed stream, an unknown class or an
				// interrupt during put ends the loop.
				Object o = inStream.readObject();
				if (o instanceof Message) {
					queue.put((Message) o);
				}
			}
		} catch (IOException | ClassNotFoundException | InterruptedException e) {
			System.err.println("Inbound stream closed");
		}
	}
}
