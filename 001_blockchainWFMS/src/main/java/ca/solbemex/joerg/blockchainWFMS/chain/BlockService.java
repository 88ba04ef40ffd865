package ca.solbemex.joerg.blockchainWFMS.chain;

import ca.solbemex.joerg.blockchainWFMS.CA.PeerCertificate;
import ca.solbemex.joerg.blockchainWFMS.p2p.P2PNode;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockRequestMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockSendMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockchainSendMessage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * BlockService - manage a tree of blocks, and work with the transactionService to keep a set of the longest chain of blocks
 *
 */
public class BlockService {

	private final TransactionService transactionService;

	private final P2PNode p2pnode;

	private Set<TreeNode<Block>> blockchains = new HashSet<TreeNode<Block>>();
	private Map<String,TreeNode<Block>> knownBlocks = new HashMap<String,TreeNode<Block>>();
	private TreeNode<Block> mainBranchHead = null;


	public BlockService(P2PNode p2pnode) {
		this.p2pnode = p2pnode;
		this.transactionService = this.p2pnode.transactionService;
		readBlockChains();
	}

	private synchronized void readBlockChains() {
		try (ObjectInputStream o = new ObjectInputStream(new FileInputStream(this.p2pnode.whoAmI().getHost()+"."+this.p2pnode.whoAmI().getPort()+".blockchain.js"))) {
			// all three are read before any is replaced, so a failed read leaves none half loaded
			HashSet<TreeNode<Block>> readBlockchains = (HashSet<TreeNode<Block>>)o.readObject();
			HashMap<String,TreeNode<Block>> readKnownBlocks = (HashMap<String,TreeNode<Block>>)o.readObject();
			mainBranchHead = (TreeNode<Block>)o.readObject();		
			blockchains = readBlockchains;
			knownBlocks = readKnownBlocks;
			System.out.println(toString());
		}
		catch (IOException e) {
			System.err.println("Error while loading blockchain");
		}
		catch (ClassNotFoundException e) {
			System.err.println("Class not found while loading blockchain");
		}
	}
	
	public synchronized void persistBlockChain() {
		try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(this.p2pnode.whoAmI().getHost()+"."+this.p2pnode.whoAmI().getPort()+".blockchain.js"))) {
			o.writeObject(blockchains);
			o.writeObject(knownBlocks);
			o.writeObject(mainBranchHead);
		}
		catch (IOException e) {
			System.err.println("Error while saving blockchain");
		}	}

	private synchronized TreeNode<Block> getMainBranchHeadNode() {
		return this.mainBranchHead;
	}

	TransactionService getTransactionService() {
		return this.transactionService;
	}

	public synchronized Block getMainBranchHead() {
		if (this.mainBranchHead == null) return null;
		return this.mainBranchHead.getElement();
	}
	
	public int getDepth(Block b) {
		TreeNode<Block> tn = knownBlocks.get(Base64.getEncoder().encodeToString(b.getHash()));
		if (tn != null) {
			return (this.mainBranchHead.getHeight() - tn.getHeight());
		}
		else {
			return -1;
		}	
	}

	/**
	 * append
	 * @param block	to be appended
	 * @param fromPeer from which peer this block came, or null if we created the block and thus want to broadcast it
	 */
	private synchronized void append(Block block, PeerCertificate fromPeer) {

		// if we know about this block already, just return
		if (this.knownBlocks.containsKey(Base64.getEncoder().encodeToString(block.getHash()))) return;

		TreeNode<Block> prevTreeNode = null;
		TreeNode<Block> newTreeNode = null;

		// check if we already have the previous block in a blockchain
		byte[] previousHash = block.getPreviousBlockHash();
		if (previousHash != null) {
			prevTreeNode = knownBlocks.get(Base64.getEncoder().encodeToString(previousHash));
		}

		// If we don't have the previous block and there is no block chain at all, then this is the genesis transaction so we add as new chain
		// otherwise we ask the sender of this block to send the chain up
		if (prevTreeNode == null) {
			
			if (previousHash == null) {
				// we already have the main chain, so we don't overwrite or start a new one
				if (this.mainBranchHead != null) {
					System.err.println("Already have a chain, aborting append for block with hash "+block.toString());
					return;
				}
				
				// If no other block chain exists, then we add this as genesis for a new chain
				System.err.println("genesis block");

				// check validity of the genesis block
				if (! validateBlock(block)) {
					System.err.println("ERROR: Cannot verify transactions in block \n"+block.toString()+"\nCancelling block append");
					return;
				}

				newTreeNode = new TreeNode<Block>(prevTreeNode, block);
				this.blockchains.add(newTreeNode);
				// new main branch, set head
				this.mainBranchHead = newTreeNode;
				this.knownBlocks.put(Base64.getEncoder().encodeToString(block.getHash()),newTreeNode);
				this.transactionService.remove(block.getTransactions());
				this.sendBlockExceptTo(block, fromPeer);
				p2pnode.workflowEngine.updateHead(this.mainBranchHead.getElement());
			}
			if ( previousHash != null ) {
				// unknown predecessor, but we still keep that as an orphan in the set of trunks
				System.err.println("orphan block");
				newTreeNode = new TreeNode<Block>(prevTreeNode, block);
				this.blockchains.add(newTreeNode);
				this.knownBlocks.put(Base64.getEncoder().encodeToString(block.getHash()),newTreeNode);
				this.p2pnode.sendMessageTo(fromPeer, new BlockRequestMessage(previousHash));
			}
		} else {
			// this block extends an existing chain

			// if the previous block is the head of the existing last branch, we just add that one chain to the head (trunk)
			if (prevTreeNode == this.mainBranchHead) {
				System.err.println("main branch");
				// check validity
				if (! validateBlock(block)) {
					System.err.println("ERROR: Cannot verify transactions in block \n"+block.toString()+"\nCancelling block append");
					return;
				}
				this.mainBranchHead = new TreeNode<Block>(prevTreeNode, block);
				this.knownBlocks.put(Base64.getEncoder().encodeToString(block.getHash()),this.mainBranchHead);
				this.transactionService.remove(block.getTransactions());
				this.sendBlockExceptTo(block, fromPeer);
				p2pnode.workflowEngine.updateHead(this.mainBranchHead.getElement());
			} else {
				// if not, are we still branching off from a blockchain with exactly the height of the trunk (i.e. last block)
				System.err.println("side branch");
				if (prevTreeNode.getHeight() < this.getMainBranchHeadNode().getHeight()) {
					// simply add this block to the set of known blocks to keep it for the future
					this.knownBlocks.put(Base64.getEncoder().encodeToString(block.getHash()), new TreeNode<>(prevTreeNode, block));
				}

				// if yes, the new block makes the side branch longer than the main branch, so we reorganize
				if (prevTreeNode.getHeight() == this.getMainBranchHeadNode().getHeight()) {
					System.err.println("** New main branch, reorganizing **");
					
					// determine common ancestor
					TreeNode<Block> commonAncestor = prevTreeNode.commonAncestor(this.getMainBranchHeadNode());
					// save current head as pointer for transaction restore in case reorg needs cancellation
					TreeNode<Block> oldMainBranchHead = this.mainBranchHead;
					this.mainBranchHead = commonAncestor;
					this.p2pnode.workflowEngine.resetHead(this.mainBranchHead.getElement());
					// gather list of new branch blocks since common ancestor, oldest first
					Vector<TreeNode<Block>> checkList = new Vector<TreeNode<Block>>();					
					TreeNode<Block> tn = prevTreeNode;
					while ((tn != commonAncestor) && (tn != null)) {
						checkList.insertElementAt(tn, 0);
						tn = tn.getBough();
					}
					// check validity of all new blocks from previous branch
					for (TreeNode<Block> checkNode : checkList) {
						if (! validateBlock(checkNode.getElement())) {
							System.err.println("ERROR: Cannot verify transactions in block \n"+checkNode.getElement().toString()+"\nAborting chain reorg");
							// reset to head of main branch and exit
							this.mainBranchHead = oldMainBranchHead;
							this.p2pnode.workflowEngine.resetHead(this.mainBranchHead.getElement());
							return;
						} else {
							this.mainBranchHead = checkNode;
							this.p2pnode.workflowEngine.resetHead(this.mainBranchHead.getElement());
						}
					}
					// check validity also for the new block, if it is valid, we do the reorg - changing the transactionService in that process
					if (! validateBlock(block)) {
						System.err.println("ERROR: Cannot validate transactions in new block \n"+block.toString()+"\nAborting chain reorg");
						// reset to head of main branch and exit
						this.mainBranchHead = oldMainBranchHead;
						this.p2pnode.workflowEngine.resetHead(this.mainBranchHead.getElement());
						return;
					}
						// Chain is valid after the reorg, now restore the mempool accordingly

						// first add back all transactions from old branch
						tn = oldMainBranchHead;
						while ((tn != commonAncestor) && (tn != null)) {
							this.transactionService.bulkAddFromMultipleBlocks(tn.getElement().getTransactions());
							tn = tn.getBough();
						}

						// then remove all new transactions now on new branch from mempool
						tn = this.mainBranchHead;
						while ((tn != commonAncestor) && (tn != null)) {
							this.transactionService.remove(tn.getElement().getTransactions());
							tn = tn.getBough();
						}
						this.mainBranchHead = new TreeNode<Block>(prevTreeNode, block);
						// the new block is the new head
						this.knownBlocks.put(Base64.getEncoder().encodeToString(block.getHash()),this.mainBranchHead);
						this.transactionService.remove(block.getTransactions());
						this.sendBlockExceptTo(block, fromPeer);
						p2pnode.workflowEngine.resetHead(this.mainBranchHead.getElement());
				}
			}
		}
		// is this an orphan we now may be able to attach?
		Set<TreeNode<Block>> orphans = new HashSet<TreeNode<Block>>();
		for (TreeNode<Block> o : this.blockchains) {
			if (Arrays.equals(o.getElement().getPreviousBlockHash(), block.getHash())) orphans.add(o);
		}

		for (TreeNode<Block> o : orphans) {
			this.blockchains.remove(o);
			this.knownBlocks.remove(Base64.getEncoder().encodeToString(o.getElement().getHash()));
			append(o.getElement(), fromPeer);
		}
		System.out.println(toString());
		System.out.println(this.transactionService.toString());
	}

	public synchronized void receiveBlockchain(List<Block> blocks, PeerCertificate fromNode) {
		boolean miningServicePaused = this.p2pnode.miningService.paused;
		this.p2pnode.miningService.paused = true;
		this.p2pnode.workflowEngine.disableWorkflowUI();
		for (Block b: blocks) {
			if (verify(b)) append(b, fromNode);
		}
		persistBlockChain();

		// now check if we have any orphan transactions
		transactionService.checkOrphans();

		this.p2pnode.workflowEngine.enableWorkflowUI();
		this.p2pnode.miningService.paused = miningServicePaused;
	}

	public synchronized void receiveBlock(Block b, PeerCertificate fromNode) {
		if (verify(b)) {
			boolean miningServicePaused = this.p2pnode.miningService.paused;
			this.p2pnode.miningService.paused = true;
			this.p2pnode.workflowEngine.disableWorkflowUI();
			append(b, fromNode);
			persistBlockChain();
			this.p2pnode.workflowEngine.enableWorkflowUI();
			this.p2pnode.miningService.paused = miningServicePaused;

		}
	}

	public synchronized void sendBlockchainTo(PeerCertificate recipient, Vector<byte[]> fromHashes) {
		TreeNode<Block> commonAnc = null;
		for (byte[] fromHash : fromHashes) {
			commonAnc = this.knownBlocks.get(Base64.getEncoder().encodeToString(fromHash));
			if (commonAnc != null) break;
		}
		// if no common ancestor is found, the whole main branch is sent
		Vector<Block> blockList = new Vector<Block>();
		// the block list starts with the successor of the common ancestor and ends with the head
		TreeNode<Block> tn = this.mainBranchHead;
		while ((tn != null) && (tn != commonAnc)) {
			blockList.insertElementAt(tn.getElement(),0);
			tn = tn.getBough();
		}
		this.p2pnode.sendMessageTo(recipient, new BlockchainSendMessage(blockList));
	}

	private void sendBlockExceptTo(Block b, PeerCertificate except) {
		this.p2pnode.sendMessageExceptTo(new BlockSendMessage(b), except);
	}

	public synchronized void sendBlockTo(PeerCertificate recipient, byte[] blockHash) {
		TreeNode<Block> tn = this.knownBlocks.get(Base64.getEncoder().encodeToString(blockHash));
		if (tn != null) this.p2pnode.sendMessageTo(recipient, new BlockSendMessage(tn.getElement()));
	}

	private synchronized boolean isTransactionInNodeOrTrunk_(TreeNode<Block> n, Transaction t) {
		if (n.getElement().getTransactions().contains(t)) return true;
		if (n.getBough() != null) return isTransactionInNodeOrTrunk_(n.getBough(), t);
		return false;
	}

	synchronized boolean isTransactionInMainChain(Transaction t) {
		if (this.mainBranchHead == null) return false;
		return isTransactionInNodeOrTrunk_(this.mainBranchHead, t);
	}

	private synchronized void _getChainHashesForPeerRequest(int lvl, TreeNode<Block> tn, Vector<byte[]> hashes) {
		// go "up" tn by round(e^lvl) steps, then add hash of the block reached
		for (int i=0; i < Math.round(Math.exp(lvl));i++) {
			// top
			if (tn.getBough() == null) {
				// if we did get further up on this level, include the top block 
				if (i > 0) {
					hashes.add(tn.getElement().getHash());
					System.out.println("Have Hash: "+Base64.getEncoder().encodeToString(hashes.lastElement()));
				}
				return;
			}
			tn = tn.getBough();
		}
		hashes.add(tn.getElement().getHash());
		System.out.println("Have Hash: "+Base64.getEncoder().encodeToString(hashes.lastElement()));

		// recursive up in lvl
		_getChainHashesForPeerRequest(lvl+1, tn, hashes);
	}

	/**
	 * getChainHashesForPeerRequest
	 * @return a vector of hashes, with the most recent hash first
	 */
	public synchronized Vector<byte[]> getChainHashesForPeerRequest() {

		// start with head block of chain (i.e. longest chain), then walk that chain backwards and add hashes with
		// exponentially increasing distance (round(e^lvl) steps per level of recursion)
		Vector<byte[]> hashes = new Vector<byte[]>();

		// during initial setup we have no chain yet
		if (this.mainBranchHead == null) return hashes;

		hashes.add(this.mainBranchHead.getElement().getHash());
		System.out.println("Have Hash: "+Base64.getEncoder().encodeToString(hashes.lastElement()));

		_getChainHashesForPeerRequest(0, this.mainBranchHead, hashes);
		return hashes;
	}

	private boolean verify(Block block) {
		// a max block age of 12 hours and 2 hours look-ahead
		if (! Arrays.equals(block.getHash(), block.calculateHash())) {
			System.err.println("  Block hash fail");
			return false;
		} else {
			if (! Arrays.equals(block.getMerkleRoot(), block.calculateMerkleRoot())) {
				System.err.println("  Merkle root fail");
				return false;
			} else {
				if (block.getTimestamp() - System.currentTimeMillis() > 2*60*60*1000L) {
					System.err.println("  Block too new");
					return false;
				} else {
					if ((this.getMainBranchHeadNode() != null) && (this.getMainBranchHeadNode().getElement().getTimestamp() - block.getTimestamp() > 12*60*60*1000L)) {
						System.err.println("  Block too old");
						return false;
					} else {
						if (block.getTransactions().size() == 0) {
							System.err.println("  Block has no transactions");
							return false;
						}
						if (block.getTransactions().size() > 4) {
							System.err.println("  Block has too many transactions");
							return false;
						}
						if (block.getLeadingZerosCount() < 2) {
							System.err.println("  Block is too easy");
							return false;
						} else {
							return true;
						}
					}
				}
			}
		}
	}

	private synchronized boolean validateBlock(Block block) {
		for (Transaction t : block.getTransactions()) {
			if (! this.p2pnode.workflowEngine.validateTransaction(t, null)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		String s = new String("Blockchains:\n");
		for (TreeNode<Block> n : blockchains) {
			s = s.concat(n.toString());
			s = s.concat("\n");
		}
		if (this.mainBranchHead != null) s = s.concat("\nMain branch head: ").concat(Base64.getEncoder().encodeToString(this.mainBranchHead.getElement().getHash()));
		return s;
	}

	public Block getPredecessor(Block b) {
		if (b == null) return null;
		if (b.getPreviousBlockHash() == null) return null;
		return this.knownBlocks.get(Base64.getEncoder().encodeToString(b.getPreviousBlockHash())).getElement();		
	}



}
