package ca.solbemex.joerg.blockchainWFMS.p2p;

import ca.solbemex.joerg.blockchainWFMS.CA.CryptoUtils;
import ca.solbemex.joerg.blockchainWFMS.CA.PeerCertificate;
import ca.solbemex.joerg.blockchainWFMS.main.BlockChainUtils;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class PeerConnection implements Runnable {
	protected Socket socket = null;
	private BlockingQueue<Message> inboundQueue;
	private BlockingQueue<Message> outboundQueue;
	public volatile Boolean stop = false;
	private PeerCertificate myCertificate;
	private PeerCertificate otherCertificate;
	protected NodeServer server;
	protected ObjectInputStream inStream;
	protected ObjectOutputStream outStream;

	public PeerConnection(PeerCertificate myCertificate, NodeServer server) {
		this.server = server;
		this.myCertificate = myCertificate;
		this.inboundQueue = new LinkedBlockingQueue<Message>();
		this.outboundQueue = new LinkedBlockingQueue<Message>();
	}

	/**
	 * Opens the streams, exchanges certificates and challenges, and verifies them
	 * 
	 * @return true iff the open operation was successful and we could
	 *         authenticate the client, false otherwise
	 *
	 */
	public boolean OpenAndVerify() {
		if(socket == null)
			return false;
		if(!socket.isConnected())
			return false;
		if(socket.isClosed())
			return false;
		try {
			outStream = new ObjectOutputStream(socket.getOutputStream());
			outStream.flush(); 
			outStream.writeObject(myCertificate);
			// a fresh challenge, which the remote peer must sign with the key of its certificate
			UUID challenge = UUID.randomUUID();
			outStream.writeObject(challenge);
			outStream.flush(); 
			inStream = BlockChainUtils.peerInputStream(socket.getInputStream());
			otherCertificate = (PeerCertificate) inStream.readObject();
			UUID otherChallenge = (UUID) inStream.readObject();
			// do not talk to myself
			if (otherCertificate.equals(myCertificate)) {
				otherCertificate = null;
				return false;
			}
			outStream.writeObject(CryptoUtils.signObject(otherChallenge, server.node.mySigningKey));
			outStream.flush();
			byte[] answer = (byte[]) inStream.readObject();
			// verify the certificate signature of the remote peer, and that it holds the certificate's key
			if (otherCertificate.verifySignature() && CryptoUtils.verifyObjectSignature(challenge, answer, otherCertificate.getKey())) 
				return true;
			else {
				otherCertificate = null; // invalidate the cert if a signature didn't verify
				return false;
			}
		} catch (IOException | ClassNotFoundException | ClassCastException | NullPointerException e) {
			System.err.println("Stream opening failed");
			otherCertificate = null; // not verified, so shutdown leaves the peer's registration alone
			return false;
		}
	}

	public BlockingQueue<Message> getInboundQueue() {
		return inboundQueue;
	}

	public BlockingQueue<Message> getOutboundQueue() {
		return outboundQueue;
	}


	@Override
	public void run() {
		// At this point inStream and outStream must be open and verified 
		// open the queue handlers for this peer connection
		InboundQueueHandler inQueueHandler = new InboundQueueHandler(inboundQueue, inStream);
		Thread inHandlerThread = new Thread(
				inQueueHandler,
				"Queue handler inbound for " + otherCertificate.getHost() + otherCertificate.getPort());
		inHandlerThread.start();
		OutboundQueueHandler outQueueHandler = new OutboundQueueHandler(outboundQueue, outStream);
		Thread outHandlerThread = new Thread(
				outQueueHandler,
				"Queue handler outbound for " + otherCertificate.getHost() + otherCertificate.getPort());
		outHandlerThread.start();
		// wait until something causes us to shut down this connection
		while (!stop)  {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				System.err.println("Interrupted while sleeping");
				continue;
			}
			// if any of these streams is dead, we can stop this connection
			if (!inHandlerThread.isAlive()  || !outHandlerThread.isAlive()) 
				break;
		}
		outQueueHandler.stop = true;
		outHandlerThread.interrupt();
		try {
			outHandlerThread.join();
		} catch (InterruptedException e) {
			System.err.println("Interrupted dying outHandlerThread");
		}
		try {
			inQueueHandler.inStream.close();
		} catch (IOException e1) {
			System.err.println("IO Error when closing inStream");
		}
		inHandlerThread.interrupt();
		try {
			inHandlerThread.join();
		} catch (InterruptedException e) {
			System.err.println("Interrupted dying inHandlerThread");
		}
		shutdown();
	}

	protected void shutdown() {
		synchronized(server.node.inboundQueues) {
			server.node.inboundQueues.remove(getInboundQueue());
			server.node.outboundQueues.remove(otherCertificate);
			if (getOtherCertificate() != null)
				server.node.activeConnections.remove(getOtherCertificate().getHost() + ":" + getOtherCertificate().getPort() );
		}
		if (outStream != null)
			try {
				outStream.close();
			} catch (IOException e) {
				System.err.println("IOException during shutdown");
			}
		if (inStream != null) 
			try {
				inStream.close();
			} catch (IOException e2) {
				System.err.println("IOException during shutdown");
			}
	}

	/**
	 * @return certificate presented by the remote end of the connection
	 */
	public PeerCertificate getOtherCertificate() {
		return otherCertificate;
	}

	@Override
	public int hashCode() {
		return Objects.hash(myCertificate, otherCertificate);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof PeerConnection) 
			if (Objects.equals(myCertificate, ((PeerConnection) other).myCertificate)
					&& Objects.equals(otherCertificate, ((PeerConnection) other).otherCertificate))
				return true;
		return false;
	}
}
