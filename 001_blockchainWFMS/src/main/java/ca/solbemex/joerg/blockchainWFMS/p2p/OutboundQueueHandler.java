package ca.solbemex.joerg.blockchainWFMS.p2p;

import ca.solbemex.joerg.blockchainWFMS.p2p.messages.Message;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Writes the messages of a connection's outbound queue to the peer's stream until stopped.
 */
public class OutboundQueueHandler implements Runnable {
	private final BlockingQueue<Message> queue;
	private final ObjectOutputStream outStream;
	public volatile boolean stop = false;

	public OutboundQueueHandler(BlockingQueue<Message> queue, ObjectOutputStream outStream) {
		this.queue = queue;
		this.outStream = outStream;
	}

	@Override
	public void run() {
		try {
			while (!stop) {
				Message msg = queue.poll(500, TimeUnit.MILLISECONDS);
				if (msg != null) {
					outStream.writeObject(msg);
					// forget written objects, so a changed object is sent as it is now
					outStream.reset();
					outStream.flush();
				}
			}
		} catch (IOException | InterruptedException e) {
			System.err.println("Outbound stream closed");
		}
	}
}
