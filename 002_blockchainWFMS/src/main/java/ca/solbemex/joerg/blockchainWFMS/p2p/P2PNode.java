/*
 * Assembles a node: turns the BFT-SMaRt host list and keys into peer certificates, starts the
 * ordering service server, and brings up the inbound server, outbound server and message handler
 * threads. It then starts the ordering and block services and finally the workflow engine.
 * Connections share three structures with the servers: the inbound queues the handler sweeps, the
 * outbound queues keyed by peer certificate that sends write into, and the map of active
 * connections. Registration happens under the lock on the inbound queue list. Shutdown runs
 * roughly in reverse, leaving the BFT view before taking the network down and persisting the
 * chain.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p;

import bftsmart.reconfiguration.ViewManager;
import bftsmart.reconfiguration.util.Configuration;
import bftsmart.reconfiguration.util.HostsConfig;

import ca.solbemex.joerg.blockchainWFMS.CA.PeerCertificate;
import ca.solbemex.joerg.blockchainWFMS.chain.Block;
import ca.solbemex.joerg.blockchainWFMS.chain.BlockService;
import ca.solbemex.joerg.blockchainWFMS.chain.OrderingService;
import ca.solbemex.joerg.blockchainWFMS.chain.OrderingServiceServer;
import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;
import ca.solbemex.joerg.blockchainWFMS.main.BlockChainWFMSConfig;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockSendMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockchainSendMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.Message;
import ca.solbemex.joerg.blockchainWFMS.testing.WorkflowEngineTest;
import ca.solbemex.joerg.blockchainWFMS.workflow.WorkflowEngine;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * P2PNode
 * Creates the in and outbound server and message handling threads.
 * Downstream of the message handling threads, there are synchronized
 * queues that form the inbound and outbound communication channels of
 * the node with its peers.
 *
 */
public class P2PNode {

    private InboundServer inServer;
    private OutboundServer outServer;
    private InboundMsgHandler msgHandler;

    private Thread inServerThread;
    private Thread outServerThread;
    private Thread msgHandlerThread;
    private Thread workflowEngineThread;
    
    private ArrayList<PeerCertificate> knownPeers;

    /**
     * Swept by InboundMsgHandler; its monitor is also the lock under which connections register
     * and broadcasts read outboundQueues.
     */
    CopyOnWriteArrayList<BlockingQueue<Message>> inboundQueues;
    /**
     * One queue per connected peer; sendMessageTo drops a message without notice for a peer that
     * has no entry.
     */
    HashMap<PeerCertificate,BlockingQueue<Message>> outboundQueues;
    HashMap<PeerCertificate,PeerConnection> activeConnections;

    private PrivateKey mySigningKey;
    private String signatureAlgorithm;
    private int replicaId;
    
    public OrderingServiceServer orderingServiceServer;
    private Thread orderingServiceServerThread;
    public OrderingService orderingService;
    public BlockService blockService;
    public WorkflowEngine workflowEngine;
    
    public BlockingQueue<Block> newBlockQueue = new LinkedBlockingQueue<>();

    /**
     * Builds one certificate per configured host, using index i as replica id and the host's port
     * plus portDiff as its P2P port, so whoAmI can look itself up by replicaId. Example: port
     * 11000 with portDiff 10 gives P2P port 11010.
     */
    public P2PNode(int replicaNum){
        this.replicaId = replicaNum;
        HostsConfig hosts = new HostsConfig("","");
        Configuration conf = new Configuration(this.replicaId, null);
        this.mySigningKey = conf.getPrivateKey();
        this.signatureAlgorithm = conf.getSignatureAlgorithm();
        this.knownPeers=new ArrayList<>();
        for(int i=0;i<hosts.getNum();i++) {
            this.knownPeers.add(new PeerCertificate(hosts.getHost(i), hosts.getPort(i)+ BlockChainWFMSConfig.portDiff, conf.getPublicKey(i), i));
        }
    }
    
    /**
     * The ordering server thread starts before the network comes up. The ordering and block
     * services are built only after that thread ends, and the workflow engine starts last, once
     * the block service reports ready.
     */
    public void init(int replicaNum) {
    	orderingServiceServer = new OrderingServiceServer(replicaNum, this);
    	orderingServiceServerThread = new Thread(orderingServiceServer, "Ordering Service Server Init Thread");
    	
    	orderingServiceServerThread.start();
    	
    	netUp();
    	  	
    	try {
    		System.out.println("[P2PNode] Waiting to join ordering view");
			orderingServiceServerThread.join();
			System.out.println("[P2PNode] Joined ordering view");
			
			
			
			orderingService = new OrderingService(replicaNum, this);
			
			blockService = new BlockService(this);
	    	blockService.init();
	    	
	    	// Polled every two seconds with no time limit; interrupts are swallowed, so the wait
	    	// goes on.
	    	while(!blockService.isReady()) {
	    		try {
					Thread.sleep(2000);
					System.out.println("[P2PNode] Waiting for block service to catch up ...");
				} catch (InterruptedException e) {
				}
	    	}
	    	
			workflowEngine = new WorkflowEngineTest(this);
    		workflowEngineThread = new Thread(workflowEngine, "WorkflowEngine");
    		workflowEngineThread.start();

    	} catch (InterruptedException e) {
    		System.err.println("[P2PNode] OrderingServiceServerThread join interrupted, stopping this node");
    		this.Shutdown();
    		System.exit(-1);
    	}

    }
    
    public void restartBFT() {
    	orderingServiceServer.restart();
    }
    
    /**
     * The workflow engine thread is stopped and joined first. Next the node leaves the BFT view if
     * a replica exists, then the network is taken down, and the chain is persisted last.
     */
    public void Shutdown() {
    	if(workflowEngine != null) {
    		workflowEngine.stop = true;
    		try {
    			workflowEngineThread.join();
    		} catch (InterruptedException e) {
    		}
    	}
    	if(orderingServiceServer.replica != null) { //BFT is up
    		// When f is at least 1 and maxFOnLeave is below it, f is lowered before leaving; for
    		// example f 1 with maxFOnLeave 0 sets f to 0, then the server is removed.
    		if(orderingServiceServer.getCurrentF() >= 1 && orderingServiceServer.maxFOnLeave() < orderingServiceServer.getCurrentF()) {
    			System.out.println("[P2PNode] Updating consensus f to " + orderingServiceServer.maxFOnLeave());
    			ViewManager viewManager = new ViewManager("", null);
    			viewManager.setF(orderingServiceServer.maxFOnLeave());
    			viewManager.executeUpdates();
    			viewManager.close();
    		}
    		// A node alone in the view skips removal and only stops its replica.
    		if(orderingServiceServer.getCurrentN() > 1) {
    			System.out.println("[P2PNode] Leaving view");
    			ViewManager viewManager = new ViewManager("", null);
    			viewManager.removeServer(this.replicaId);
    			viewManager.executeUpdates();
    			viewManager.close();
    		}
    		orderingServiceServer.stop();
    	}
    	netDown();
    	if(blockService != null)
    		blockService.persistBlockChain();
    }
    

    /**
     * Fresh shared maps and lists are created on every call, replacing any earlier ones, before
     * the threads that use them are started.
     */
    public void netUp(){
    	System.out.println("[P2PNode] Starting P2P network");
    	
    	this.inboundQueues = new CopyOnWriteArrayList<>();
        this.outboundQueues = new HashMap<>();
        this.activeConnections = new HashMap<>();
        
        try {
			this.outServer = new OutboundServer(this);
		} catch (IOException e1) {
			e1.printStackTrace();
			System.exit(-1); // a node without its servers is not on the network
		}
        this.outServerThread = new Thread(this.outServer, "Outbound Server Thread");
        this.outServerThread.start();

        try {
			this.inServer = new InboundServer(this);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1); // e.g. the port is in use
		}
        this.inServerThread = new Thread(this.inServer, "Inbound Server Thread");
        this.inServerThread.start();

        this.msgHandler = new InboundMsgHandler(this);
        this.msgHandlerThread = new Thread(this.msgHandler, "Inbound Message Handler Thread");
        this.msgHandlerThread.start();
        
        try {
			// Gives the servers five seconds to form connections before init continues.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			System.err.println("[P2PNode] P2P node woken from sleep");
		}
        
        System.out.println("[P2PNode] P2P network is up");
    }

    /**
     * The flags alone do not end the inbound server, which blocks in accept, so its socket is
     * closed to make accept throw. The three threads are then joined in turn, and both servers
     * flag every active connection to stop on exit.
     */
    public void netDown(){
        this.inServer.stop = true;
        this.outServer.stop = true;
        this.msgHandler.stop = true;
        
        try {
        	this.inServer.serverSocket.close();
		} catch (IOException e1) {
			System.err.println("Error while closing server socket");
		}

        try {
            this.inServerThread.join();
        } catch (InterruptedException e) {
            System.err.println("Interrupted while joining inServerThread");
        }
        try {
            this.outServerThread.join();
        } catch (InterruptedException e) {
            System.err.println("Interrupted while joining outServerThread");
        }
        try {
            this.msgHandlerThread.join();
        } catch (InterruptedException e) {
            System.err.println("Interrupted while joining msgHandlerThread");
        }
    }

    protected CopyOnWriteArrayList<BlockingQueue<Message>> getInboundQueues() {
        return inboundQueues;
    }

    public void sendMessageTo(PeerCertificate recipient, Message msg){
    	msg.setSender(whoAmI());
    	msg.signContent(mySigningKey, signatureAlgorithm);
    	try {
    		BlockingQueue<Message> q = outboundQueues.get(recipient);
    		if(q!=null) {
    			q.put(msg);
    		}
        } catch (InterruptedException e) {
            System.err.println("Interrupted while message sending");
        }
    }
    
    /**
     * Signs once, then puts the same message object into each outbound queue with probability
     * proportion. Example: four peers at proportion 0.5 reach two on average. If no draw selects a
     * queue, one peer is picked at random, so with at least one connection the message always goes
     * somewhere. At 1.0, nextFloat is always below it, so every queue gets the message.
     */
    public void sendMessageToSome(Message msg, float proportion) {
    	msg.setSender(whoAmI());
    	msg.signContent(mySigningKey, signatureAlgorithm);
		Random r = new Random();
		boolean sent = false;
		// under the lock that connections register and unregister with
		synchronized(inboundQueues) {
        for(BlockingQueue<Message> q : outboundQueues.values()){
        	if(r.nextFloat()< proportion) {
		        try {
		            q.put(msg);
		            sent = true;
		        } catch (InterruptedException e) {
		            System.err.println("Interrupted while broadcasting");
		        }
        	}
        }
        // fall back to one random peer if none was selected
        if(!sent && outboundQueues.size() > 0) {
        	int index = r.nextInt(outboundQueues.size());
        	BlockingQueue<Message> q = outboundQueues.values().toArray(new BlockingQueue[0])[index];
	        try {
	            q.put(msg);
	        } catch (InterruptedException e) {
	            System.err.println("Interrupted while broadcasting");
	        }
        }
		}
    }
    
    public void sendMessage(Message msg){
    	sendMessageToSome(msg,1.0f);
    }

    /**
     * Relies on knownPeers being indexed by replica id, as the constructor builds it.
     */
    public PeerCertificate whoAmI(){
        return this.knownPeers.get(this.replicaId);
    }

    public ArrayList<PeerCertificate> getPeers() {
        return this.knownPeers;
    }
    
    public void sendBlockchainTo(PeerCertificate recipient, byte[] lowerHash, byte[] upperHash) {
    	blockService.sendBlockchainTo(recipient, lowerHash, upperHash);
    }

	@SuppressWarnings("unchecked")
	public void receiveBlockChain(BlockchainSendMessage msg) {
    	// The cast is unchecked: a payload that is not an ArrayList throws ClassCastException
    	// here, while wrong element types surface only later.
    	blockService.receiveBlockchain((ArrayList<Block>)msg.payload, msg.getSender());
	}
	
	public void receiveBlock(BlockSendMessage msg) {
    	blockService.receiveBlock((Block)msg.payload, msg.getSender());
	}

	public void sendBlockTo(PeerCertificate recipient, byte[] blockHash) {
    	blockService.sendBlockTo(recipient, blockHash);
	}
	
	public void signTransaction(Transaction t) {
		t.signContent(this.mySigningKey, this.signatureAlgorithm);
	}

	public boolean addTransaction(Transaction t) {
		return orderingService.addTx(t);
	}

	public PrivateKey getSigningKey() {
		return mySigningKey;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

}
