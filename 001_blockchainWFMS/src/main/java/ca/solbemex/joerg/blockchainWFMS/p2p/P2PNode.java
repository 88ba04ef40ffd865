package ca.solbemex.joerg.blockchainWFMS.p2p;

import ca.solbemex.joerg.blockchainWFMS.CA.PeerCertificate;
import ca.solbemex.joerg.blockchainWFMS.chain.Block;
import ca.solbemex.joerg.blockchainWFMS.chain.BlockService;
import ca.solbemex.joerg.blockchainWFMS.chain.MiningService;
import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;
import ca.solbemex.joerg.blockchainWFMS.chain.TransactionService;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockSendMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockchainRequestMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockchainSendMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.Message;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.PeersRequestMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.PeersSendMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.TransactionPoolRequestMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.TransactionPoolSendMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.TransactionSendMessage;
import ca.solbemex.joerg.blockchainWFMS.workflow.WorkflowEngine;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class P2PNode {

    private InboundServer inServer;
    private OutboundServer outServer;
    private InboundMsgHandler msgHandler;
    private Thread inServerThread;
    private Thread outServerThread;
    private Thread msgHandlerThread;
    private Thread miningThread;

    /**
     * known Peers
     */
    Set<PeerCertificate> knownPeers;
    private Set<String> additionalHosts;
    HashMap<String,PeerCertificate> knownPeersByHostPort;
    HashMap<PublicKey, PeerCertificate> knownPeersByPublicKey;

    /**
     * Inbound message queues
     */
    List<BlockingQueue<Message>> inboundQueues;

    /**
     * outbound message queues, one per peer
     */
    Map<PeerCertificate, BlockingQueue<Message>> outboundQueues;
    HashMap<String, PeerConnection> activeConnections;

    // Identity of the p2p Peer
    PeerCertificate myCertificate;
    PrivateKey mySigningKey;

    public TransactionService transactionService;
    public BlockService blockService;
    public MiningService miningService;
    public WorkflowEngine workflowEngine;

    /**
     * create a new p2p network node with an identity, certificate and signing key.
     */
    public P2PNode(Set<PeerCertificate> knownPeers,
                   PeerCertificate myCertificate,
                   PrivateKey mySigningKey,
                   Set<String> additionalHosts ) {

        this.knownPeers = knownPeers;
        this.additionalHosts = additionalHosts;
        knownPeersByHostPort = new HashMap<>();
        knownPeersByPublicKey = new HashMap<>();
        for (PeerCertificate pc : knownPeers) {
            // The lookup key is host and port joined with a colon, e.g. "node1" and 9000 give
            // "node1:9000". getCertificate(String, Integer) and addPeers must build the key the same
            // way.
            knownPeersByHostPort.put(pc.getHost() + ":" + pc.getPort(), pc);
            knownPeersByPublicKey.put(pc.getKey(), pc);
        }

        this.myCertificate = myCertificate;
        this.mySigningKey = mySigningKey;

        transactionService = new TransactionService(this);
        // BlockService needs the transaction service, so it is built second.
        blockService = new BlockService(this);
        workflowEngine = new WorkflowEngine(this);

        miningService = new MiningService(this);
        miningThread = new Thread(miningService, "Mining Service Thread");
        miningThread.start();

        // The constructor blocks here for at least the two-second bootstrap pause. Mining is
        // already running at this point.
        netUp();

        // Workflow UIs are enabled only after the network is up and bootstrap requests have been
        // queued.
        workflowEngine.enableWorkflowUIs();
    }

    /**
     * gracefully shut it down.
     */
    public void Shutdown() {

        // Mining stops only when its loop sees the flag. The join has no timeout.
        miningService.stop = true;
        try {
            miningThread.join();
        } catch (InterruptedException e) {
            System.err.println("Interrupted while joinin miningThread");
        }

        netDown();

        // State is persisted after mining is stopped and the network is taken down, so no later
        // block changes it. netDown has saved the peers already if the net was up.
        savePeers();
        blockService.persistBlockChain();
        transactionService.persistTransactionPool();
        workflowEngine.persistWorkflowStates();

    }

    public boolean netIsUp = false;
    /**
     * Start the network connection
     */
    public void netUp() {
        // A second call while up is a no-op, so queues and threads are not created twice.
        if (netIsUp) return;
        // inbound message queues
        inboundQueues = new CopyOnWriteArrayList<>();

        // outbound message queues
        outboundQueues = new HashMap<>();
        activeConnections = new HashMap<>();

        // run the P2P Network stuff

        // client/server sockets
        try {
            outServer = new OutboundServer(this, additionalHosts);
        } catch (IOException e1) {
            e1.printStackTrace();
            System.exit(-1); // a node without its servers is not on the network
        }
        outServerThread = new Thread(outServer, "Outbound Server Thread");
        outServerThread.start();
        try {
            inServer = new InboundServer(this);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-1); // e.g. the port is in use
        }
        inServerThread = new Thread(inServer, "Inbound Server Thread");
        inServerThread.start();

        // communication threads
        msgHandler = new InboundMsgHandler(this);
        msgHandlerThread = new Thread(msgHandler, "Inbound Message Handler Thread");
        msgHandlerThread.start();

        // bootstrap
        // sync with network
        // 1. connect to peers in known hosts
        // 2. conversation is initiated from outside, we listen
        // 3. once a connection is established, we request bootstrap information:
        // 3a. peers, i.e. all peer connections they know
        // 3b. blockchain, all blocks they have
        // 3c. transactions, i.e. the current transaction pool
        try {
            // Outbound queues only exist for peers that are already connected, and sendMessage
            // only fills existing queues. The pause gives the servers time to connect, so the
            // bootstrap requests below reach more peers. A peer that connects later gets none of
            // these three requests.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            System.err.println("p2p node woken from sleep");
        }
        sendMessage(new PeersRequestMessage());
        sendMessage(new BlockchainRequestMessage(blockService.getChainHashesForPeerRequest()));
        sendMessage(new TransactionPoolRequestMessage());

        // The flag is set only after the bootstrap requests are queued.
        netIsUp = true;
    }

    /**
     * Take the net down, i.e. shutdown our server threads and persist the local peer list
     *
     */
    public void netDown() {

        // Does nothing unless netUp has completed.
        if (!netIsUp) return;

        savePeers();

        // signal shutdown of server threads
        inServer.stop = true;
        outServer.stop = true;
        msgHandler.stop = true;

        try {
            inServer.serverSocket.close();// works in the case we are blocked in accept
        } catch (IOException e1) {
            System.err.println("Error while closing server socket");
        }

        // join them
        try {
            inServerThread.join();
        } catch (InterruptedException e) {
            System.err.println("Interrupted while joining inServerThread");
        }
        try {
            outServerThread.join();
        } catch (InterruptedException e) {
            System.err.println("Interrupted while joining outServerThread");
        }
        try {
            msgHandlerThread.join();
        } catch (InterruptedException e) {
            System.err.println("Interrupted while joining msgHandlerThread");
        }

        netIsUp = false;

    }

    /**
     * get the inbound msg queues for the InboundMsgHandler
     *
     * @return the queues
     */
    protected List<BlockingQueue<Message>> getInboundQueues() {
        return inboundQueues;
    }

    /**
     * Send a message, i.e. put it in all outbound msg queues
     *
     * @param msg the message
     */
    public void sendMessage(Message msg) {
        // Sender is set before signing. The same signed object is then put in every queue, so it
        // is signed only once.
        msg.setSender(myCertificate);
        msg.signContent(mySigningKey);
        // under the lock that connections register and unregister with
        synchronized (inboundQueues) {
            for (BlockingQueue<Message> q : outboundQueues.values()) {
                try {
                    q.put(msg);
                } catch (InterruptedException e) {
                    System.err.println("Interrupted while broadcasting");
                }
            }
        }
    }

    /**
     * Send a message, i.e. put it in all outbound msg queues except the one of the given peer
     *
     * @param msg the message
     */
    public void sendMessageExceptTo(Message msg, PeerCertificate except) {
        msg.setSender(myCertificate);
        msg.signContent(mySigningKey);
        synchronized (inboundQueues) {
            for (Map.Entry<PeerCertificate, BlockingQueue<Message>> me : outboundQueues.entrySet()) {
                // With a null except, no key matches, so the message goes to every peer.
                if (me.getKey().equals(except)) continue;
                try {
                    BlockingQueue<Message> q = me.getValue();
                    q.put(msg);
                } catch (InterruptedException e) {
                    System.err.println("Interrupted while broadcasting");
                }
            }
        }
    }

    /**
     * Send a message, i.e. put it in the outbound msg queue of the recipient
     *
     * @param msg the message
     */
    public void sendMessageTo(PeerCertificate recipient, Message msg) {
        msg.setSender(myCertificate);
        msg.signContent(mySigningKey);
        try {
            BlockingQueue<Message> q = outboundQueues.get(recipient);
            // With no queue for the recipient (not connected), the message is dropped without
            // notice.
            if (q != null) {
                q.put(msg);
            }
        } catch (InterruptedException e) {
            System.err.println("Interrupted while message sending");
        }
    }

    /**
     * Add peers to our known peers
     *
     * @param hosts the certificates of the peers
     */
    public void addPeers(List<PeerCertificate> hosts) {
        for (PeerCertificate h : hosts) {
            // Our own certificate is never stored, so we never list or dial ourselves.
            if (h.equals(myCertificate)) continue; // don't add self
            // Set.add returns false for a certificate already known, so duplicates are neither
            // re-indexed nor offered to the outbound server again.
            if (knownPeers.add(h)) {
                knownPeersByHostPort.put(h.getHost()+":"+h.getPort(),h);
                knownPeersByPublicKey.put(h.getKey(),h);
                // also add to the list of available hosts for the OutboundServer
                synchronized (outServer.availableHosts) {
                    // The outbound server's list uses "host:port" too. The lock is on the
                    // collection itself, so every other access to it must hold the same lock.
                    outServer.availableHosts.add(h.getHost()+":"+h.getPort());
                }
            }
        }
    }

    /**
     * send all known peer addresses to another peer
     */
    public void sendKnownPeersTo(PeerCertificate recipient) {
        // The set is copied into a separate list, and that list is sent as the payload.
        ArrayList<PeerCertificate> newHosts = new ArrayList<>();
        for (PeerCertificate h : knownPeers) {
            newHosts.add(h);
        }
        sendMessageTo(recipient, new PeersSendMessage(newHosts));
    }

    /**
     * shutdown helper function
     */
    private void savePeers() {
        // The set is written with Java serialization despite the ".js" name. Host "node1" and
        // port 9000 give "node1.9000.knownPeers.js", overwritten on each save.
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(myCertificate.getHost()+"."+myCertificate.getPort()+".knownPeers.js"))) {
            o.writeObject(knownPeers);
        } catch (IOException e) {
            System.err.println("Error while saving known peers");
        }
    }

    public PeerCertificate getCertificate(String host, Integer port) {
        return knownPeersByHostPort.get(host+":"+port);
    }

    public PeerCertificate getCertificate(PublicKey key) {
        return knownPeersByPublicKey.get(key);
    }

    public PeerCertificate whoAmI() {
        return myCertificate;
    }

    public void sendBlockchainTo(PeerCertificate recipient, Vector<byte[]> fromHashes) {
        blockService.sendBlockchainTo(recipient, fromHashes);
    }

    public void receiveBlockChain(BlockchainSendMessage msg) {
        blockService.receiveBlockchain((List<Block>) msg.payload, msg.getSender());
    }

    public void receiveBlock(BlockSendMessage msg) {
        blockService.receiveBlock((Block) msg.payload, msg.getSender());
    }

    public void sendTransactionPoolTo(PeerCertificate recipient) {
        transactionService.sendTransactionPoolTo(recipient);
    }

    public void sendBlockTo(PeerCertificate recipient, byte[] blockHash) {
        blockService.sendBlockTo(recipient, blockHash);
    }

    public void receiveTransactionPool(TransactionPoolSendMessage msg) {
        // The payload must really be an ArrayList. Any other List type throws ClassCastException
        // here.
        ArrayList<Transaction> txPool = (ArrayList<Transaction>) msg.payload;
        for (Transaction t : txPool) {
            // Each pooled transaction is credited to the peer that sent the pool.
            transactionService.add(t, msg.getSender());
        }
    }

    public void receiveTransaction(TransactionSendMessage msg) {
        transactionService.add((Transaction) msg.payload, msg.getSender());
    }


    public void signTransaction(Transaction t) {
        t.signContent(mySigningKey);
    }
}
