/*
 * Runs one authenticated link to another replica over a socket. OpenAndVerify must succeed before
 * run: it exchanges replica IDs, signed certificates and a view flag, and checks the reply against
 * the node's peer list. run then gives the streams to an inbound and an outbound queue handler
 * thread, each working on one of this object's two queues, and watches them until stop is set or
 * either thread dies. shutdown then unregisters the queues from the node's shared maps and closes
 * the streams.
 */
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class PeerConnection implements Runnable {

    /**
     * Polled by run every 500 ms; volatile so that a value set from another thread is seen without
     * locking.
     */
    public volatile Boolean stop = false;
    protected Socket socket = null;
    protected ObjectInputStream inStream;
    protected ObjectOutputStream outStream;
    private BlockingQueue<Message> inboundQueue;
    private BlockingQueue<Message> outboundQueue;
    private PeerCertificate otherCertificate;
    private int myReplicaId;
    private int otherReplicaId;
    /**
     * Set by the handshake from the flag the peer sends, telling whether the peer asks to be added
     * to the view.
     */
    boolean addOtherToView;
    protected NodeServer server;

    public PeerConnection(int replicaId, NodeServer server) {
        this.server = server;
        myReplicaId = replicaId;
        inboundQueue = new LinkedBlockingQueue<>();
        outboundQueue = new LinkedBlockingQueue<>();
    }

    /**
     * Returns true only when the socket is open and the handshake completes, and the peer's
     * claimed ID maps to a stored peer that meets three checks: its host equals the socket's
     * remote address, its certificate equals the one received, and its stored key verifies the
     * received signature over that certificate. Every other outcome returns false, including
     * stream errors.
     */
    public boolean OpenAndVerify(boolean addMeToView) {
        if (socket != null) {
            if (socket.isConnected()) { // maybe not necessary?
                if (!socket.isClosed()) { //maybe not necessary?
                    try {				//IF I DEBUG THIS, REMOVE ALL COMPETING CALLS TO INSTREAMS!
                        // Attach to stream
                        outStream = new ObjectOutputStream(socket.getOutputStream());
                        outStream.flush();
                        // handshake: send ID and certificate
                        outStream.writeInt(myReplicaId);
                        outStream.flush();
                        outStream.writeObject(server.node.whoAmI());
                        // The signature covers this node's own certificate and is made with its
                        // signing key, so the peer can check it against the key it holds for this
                        // replica ID.
                        outStream.writeObject(CryptoUtils.signObject(server.node.whoAmI(), server.node.getSigningKey(), server.node.getSignatureAlgorithm()));
                        outStream.writeBoolean(addMeToView);
                        outStream.flush();
                        // get handshake response, check identity
                        inStream = BlockChainUtils.peerInputStream(socket.getInputStream());
                        otherReplicaId = inStream.readInt();
                        otherCertificate = (PeerCertificate) inStream.readObject();
                        byte[] signature = (byte[]) inStream.readObject();
                        addOtherToView = inStream.readBoolean();
                        //verify that certificate matches certificate at my side;
                        if (!server.node.getPeers().get(otherReplicaId).getHost().equals(socket.getInetAddress().getHostAddress())) {
                            return false;
                        }
                        if (!server.node.getPeers().get(otherReplicaId).equals(otherCertificate)) {
                            return false;
                        }
                        if (CryptoUtils.verifyObjectSignature(otherCertificate, signature, server.node.getPeers().get(otherReplicaId).getKey(), server.node.getSignatureAlgorithm())) {
                            return true;
                        }
                    } catch (IOException | ClassNotFoundException | ClassCastException | IndexOutOfBoundsException e) {
                        System.err.println("Stream opening failed");
                    }
                }
            }
        }
        return false;
    }

    public BlockingQueue<Message> getInboundQueue() {
        return inboundQueue;
    }

    public BlockingQueue<Message> getOutboundQueue() {
        return outboundQueue;
    }

    @Override
    public void run() { //handle incoming calls up to connection termination
        InboundQueueHandler inQueueHandler = new InboundQueueHandler(inboundQueue, inStream);
        Thread inHandlerThread = new Thread(inQueueHandler, "Queue handler inbound for " + otherCertificate.getHost() + ":" + otherCertificate.getPort());
        inHandlerThread.start();
        OutboundQueueHandler outQueueHandler = new OutboundQueueHandler(outboundQueue, outStream);
        Thread outHandlerThread = new Thread(outQueueHandler, "Queue handler outbound for " + otherCertificate.getHost() + ":" + otherCertificate.getPort());
        outHandlerThread.start();
        while (!stop) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                System.err.println("Interrupted while sleeping");
                // An interrupt does not end the loop; only stop or a dead handler thread does.
                continue;
            }
            if (!inHandlerThread.isAlive()) {
                break;
            }
            if (!outHandlerThread.isAlive()) {
                break;
            }
        }
        // The outbound thread is stopped first, by its flag and an interrupt. The input stream is
        // closed before the inbound thread is joined, because an interrupt alone does not end a
        // blocking socket read.
        outQueueHandler.stop = true;
        outHandlerThread.interrupt();

        try {
            outHandlerThread.join();
        } catch (InterruptedException e) {
            System.err.println("Interrupted dying outHandlerThread");
        }

        try { //closing inStream interrupts reading in inQueueHandler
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

    /**
     * Holds the lock on the node's inboundQueues while removing this connection's inbound queue,
     * then closes the streams outside the lock. Either stream may still be null if the handshake
     * failed before creating it.
     */
    protected void shutdown() {
        synchronized (server.node.inboundQueues) {
            server.node.inboundQueues.remove(getInboundQueue());
            // only this connection's own registration, not that of another connection to the same peer
            if (getOtherCertificate() != null && server.node.activeConnections.get(getOtherCertificate()) == this) {
                server.node.outboundQueues.remove(otherCertificate);
                server.node.activeConnections.remove(getOtherCertificate());
            }
        }
        if (outStream != null) {
            try {
                outStream.close();
            } catch (IOException e) {
                System.err.println("IOException during shutdown");
            }
        }
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                System.err.println("IOException during shutdown");
            }
        }
    }

    /**
     * @return the otherCertificate
     */
    public PeerCertificate getOtherCertificate() {
        return otherCertificate;
    }

    /**
     * @return the otherReplicaId
     */
    public int getOtherReplicaId() {
        return otherReplicaId;
    }

    /**
     * Equality and hash use the same three fields, so two connections match when both replica IDs
     * and the peer certificate match, whatever their sockets.
     */
    @Override
    public int hashCode() {
        return Objects.hash(myReplicaId, otherReplicaId, otherCertificate);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof PeerConnection) {
            PeerConnection connection = (PeerConnection) other;
            return myReplicaId == connection.myReplicaId && otherReplicaId == connection.otherReplicaId
                    && Objects.equals(otherCertificate, connection.otherCertificate);
        }
        return false;
    }

}
