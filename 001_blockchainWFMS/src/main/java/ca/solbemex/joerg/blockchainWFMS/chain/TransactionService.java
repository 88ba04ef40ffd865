/*
 * Keeps this node's pending transactions plus an orphan pool of transactions not yet accepted, and
 * saves both to a file named after the node's host and port after each accepted addition. The
 * constructor reloads that file. A transaction enters the pool only when it is not in the main
 * chain, passes originator and content checks and is accepted by the workflow engine against the
 * current pool. It is then registered with the engine and passed to sendMessageExceptTo along with
 * the peer it came from. After each success the orphans are retried, since one accepted
 * transaction can make others valid.
 */
package ca.solbemex.joerg.blockchainWFMS.chain;

import ca.solbemex.joerg.blockchainWFMS.CA.PeerCertificate;
import ca.solbemex.joerg.blockchainWFMS.p2p.P2PNode;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.TransactionPoolSendMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.TransactionSendMessage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

public class TransactionService {
	
	private HashSet<Transaction> transactionPool = new HashSet<Transaction>();
	private List<Transaction> orphanPool = new Vector<Transaction>();
	protected P2PNode p2pnode;
	
	/**
	 * Registers itself on the node before loading; the file name comes from the node's whoAmI(),
	 * so the node's identity must already be set.
	 */
	public TransactionService(P2PNode node) {
		this.p2pnode = node;
		this.p2pnode.transactionService = this;
		readTransactionPool();
	}
	
	/**
	 * Saves the transaction pool and the orphan pool in a file.
	 */
	public synchronized void persistTransactionPool() {
		// Saving the transaction pool in a file
		try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(p2pnode.whoAmI().getHost()+"."+p2pnode.whoAmI().getPort()+".transactionPool.js"))) {
			o.writeObject(transactionPool);
			o.writeObject(orphanPool);
		} catch (IOException e) {
			System.err.println("Error while saving transaction pool");
		}

	}

	/**
	 * Reads the transaction pool and the orphan pool from a file.
	 */
	@SuppressWarnings("unchecked")
	private synchronized void readTransactionPool() {
		// If the file is missing, the pools keep their empty initial values; if only the second
		// read fails, the pool is loaded but the orphan pool stays empty.
		try (ObjectInputStream o = new ObjectInputStream (new FileInputStream(p2pnode.whoAmI().getHost()+"."+p2pnode.whoAmI().getPort()+".transactionPool.js"))) {
			transactionPool = (HashSet<Transaction>) o.readObject();
			orphanPool = (Vector<Transaction>) o.readObject();
			System.err.println(this.toString());
		} catch (IOException e) {
			System.err.println("Error while loading transaction pool");
		} catch (ClassNotFoundException e) {
			System.err.println("Class not found while loading transaction pool");
		}

	}

	/**
	 * Returns the live set; callers that iterate it should hold this object's lock, as the mining
	 * service does.
	 */
	Set<Transaction> getTransactionPool() {
		return transactionPool;
	}
	
	/**
	 * add a transaction to the pool
	 * @param transaction Transaction The transaction to add
	 * @return boolean true for success
	 */
	public boolean add(Transaction transaction, PeerCertificate fromPeer) {
		// The block service's lock comes first, in the order block processing takes both locks.
		synchronized (p2pnode.blockService) {
			return addInLockOrder(transaction, fromPeer);
		}
	}

	/**
	 * Called only while holding the block service's monitor, so the main-chain check and the pool
	 * update cannot interleave with block processing.
	 */
	private synchronized boolean addInLockOrder(Transaction transaction, PeerCertificate fromPeer) {
		if (p2pnode.blockService.isTransactionInMainChain(transaction)) 
			return false;
		boolean result = addNoChainDupsCheck(transaction, fromPeer);
		if (result) {
			checkOrphans();
		}
		return result;
	}
	
	/**
	 * Entries are not checked here; they enter the main pool only if a later checkOrphans pass
	 * accepts them.
	 */
	protected synchronized void bulkAddFromMultipleBlocks(List<Transaction> list) {
		this.orphanPool.addAll(list);
	}
	
	/**
	 * The main-chain check is skipped; a transaction already in the pool makes HashSet.add false,
	 * so it is neither saved, registered nor sent again.
	 */
	protected synchronized boolean addNoChainDupsCheck(Transaction transaction, PeerCertificate fromPeer) {
		if (transaction.verifyOriginator() && transaction.verifyContent() && p2pnode.workflowEngine.validateTransaction(transaction, transactionPool)) {
			if (this.transactionPool.add(transaction)) {
				// Persisting comes before the workflow engine and the send, so the saved file
				// already holds the transaction by the time peers see it.
				persistTransactionPool();					
				p2pnode.workflowEngine.addPendingTransaction(transaction);
				p2pnode.sendMessageExceptTo(new TransactionSendMessage(transaction), fromPeer);
				System.out.println("Added transaction to pool, new pool:");
				System.out.println(this.toString());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Repeats passes until one moves nothing. For orphans [B, A] where B needs A, pass one moves
	 * A, pass two moves B, and pass three moves nothing and ends.
	 */
	synchronized void checkOrphans() {
		while (true) {
			boolean moved = false;
			ListIterator<Transaction> iter = orphanPool.listIterator();
			while (iter.hasNext()) {
				Transaction tx = iter.next();
				// A null sender is passed because orphans have no peer to exclude from the send.
				if (addNoChainDupsCheck(tx, null)) {
					// Removing through the iterator is safe because addNoChainDupsCheck touches
					// only the main pool, not the orphan list.
					iter.remove();
					moved = true;
				}
			}
			if (!moved) break;
		}
	}
	
	/**
	 * Remove transactions from the pool given a list
	 * @param list	A list of transactions that are to be removed from the pool
	 */
	synchronized void remove(List<Transaction> list) {
		// Removes from both pools, so a transaction gone into a block cannot come back later from
		// the orphan list.
		this.transactionPool.removeAll(list);
		this.orphanPool.removeAll(list);
	}

	public synchronized void sendTransactionPoolTo(PeerCertificate recipient) {
		// An empty pool sends no message at all.
		if (transactionPool.size() > 0) {
			p2pnode.sendMessageTo(recipient, new TransactionPoolSendMessage(transactionPool));
		}
		
	}

	public String toString() {
		String s = new String("Transaction Pool\n");
		// Entries follow HashSet iteration order, so the listed order is arbitrary.
		for (Transaction t : transactionPool) {
			s = s.concat(t.toString()).concat("\n");
		}
		s = s.concat("Orphan Pool\n");
		for (Transaction t : orphanPool) {
			s = s.concat(t.toString()).concat("\n");
		}
		return s;
	}
}
