/*
 * Runs a background loop that decides from time to time whether to mine a block from the pending
 * transaction pool. When it does, it tries random nonces until a block passes the difficulty test.
 * run sleeps between checks, and mines when at least two transactions are waiting, or when one is
 * waiting and the main branch head is over 300000 ms old. A mined block is handed to the block
 * service as if this node had sent it. The volatile stop and paused flags, set from other threads,
 * end the loop or drop a search that is under way.
 */
package ca.solbemex.joerg.blockchainWFMS.chain;

import ca.solbemex.joerg.blockchainWFMS.p2p.P2PNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MiningService implements Runnable {
	private P2PNode p2pnode;
	private BlockService blockService;
	public volatile boolean stop = false;
	public volatile boolean paused = false;
	
	public MiningService(P2PNode p2pnode) {
		this.p2pnode = p2pnode;
		this.blockService = p2pnode.blockService;
	}
	
	private void MineTXPool() {
		System.out.println("Start mining");
		byte[] prevBlockHash = null;
		if (blockService.getMainBranchHead() != null) {
			prevBlockHash = blockService.getMainBranchHead().getHash();
		}
		
		List<Transaction> myTx = new ArrayList<Transaction>();
		// Locks the transaction service's own monitor, which its synchronized methods also use, so
		// the pool is not changed while up to four entries are copied in HashSet order.
		synchronized (blockService.getTransactionService()) {
			for (Transaction t : blockService.getTransactionService().getTransactionPool()) {
				if (myTx.size() >= 4) break;
				myTx.add(t);
			}
		}

		Random rndGen = new Random(System.currentTimeMillis());
		Block b = null;

		while (! stop && ! paused) {
			int miningNonce = rndGen.nextInt();
			b = new Block(prevBlockHash, myTx, miningNonce);
			// Each try builds a fresh Block with a new random nonce; only the block's own
			// leading-zero count decides success.
			if (b.getLeadingZerosCount() >= 2) break;
		}
		if (stop || paused) {
			System.out.println("Mining interrupted");
		} else {
			System.out.println("Mined a block: \n"+b.toString());
			blockService.receiveBlock(b, this.p2pnode.whoAmI());
		}
	}
	
	public void run() {
		Random rndGen = new Random(System.currentTimeMillis());
		while (! stop) {
			try {
				// nextInt(9)+1 gives 1 to 9, so the pause lasts 1000 to 9000 ms.
				int sleepymillis = 1000 * (rndGen.nextInt(9)+1);
				Thread.sleep(sleepymillis);
			} catch (InterruptedException e) {
				System.err.println("Mining service woken from sleep");
			}
			long lastBlockTime = System.currentTimeMillis();
			if (blockService.getMainBranchHead() != null) {
				lastBlockTime = blockService.getMainBranchHead().getTimestamp();
			}
			int txPoolSize = blockService.getTransactionService().getTransactionPool().size();
			// Mine new block if there are enough transactions in the pool, or
			// if there are any (at least one) and it has been a while since the last block
			if ((txPoolSize > 0) 
					&& ((txPoolSize >= 2) || ((System.currentTimeMillis() - lastBlockTime) > 300000))) {
				if (! paused) MineTXPool();
			}
		}
	}

}
