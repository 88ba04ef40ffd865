/*
 * Keeps this replica's blocks in a map keyed by the to64 string of each block's hash, loads it
 * from a per-replica file and brings it up to the head hash reported by the ordering service. init
 * reads the file, asks for the head, finds the newest block not stored locally, requests the
 * missing range from peers and then verifies. While initializing, blocks from peers are stored and
 * verification reruns after each one until the chain from the head back to its first block is
 * complete, which sets isReady. Once ready, only blocks with a null peer are accepted; each
 * becomes the head and is queued on the node's newBlockQueue. Every received block or fragment is
 * written back to the file.
 */
package ca.solbemex.joerg.blockchainWFMS.chain;

import ca.solbemex.joerg.blockchainWFMS.CA.PeerCertificate;
import ca.solbemex.joerg.blockchainWFMS.main.BlockChainUtils;
import ca.solbemex.joerg.blockchainWFMS.main.BlockChainWFMSConfig;
import ca.solbemex.joerg.blockchainWFMS.p2p.P2PNode;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockRequestMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockSendMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockchainRequestMessage;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.BlockchainSendMessage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BlockService {
	
	private P2PNode p2pnode;
	
	/**
	 * The TreeMap keeps iteration ordered by key; readBlockchain replaces the whole map with the
	 * one read from file.
	 */
	private Map<String, Block> knownBlocks = Collections.synchronizedMap(new TreeMap<String,Block>());
	
	/**
	 * Last peer that supplied a block; verifyBlockchain sends its next single-block request only
	 * to this peer, and broadcasts while it is null.
	 */
	private PeerCertificate latestSendingPeer = null;
	
	/**
	 * latestHash is the head reported by the ordering service or the last locally appended block;
	 * topHash is the newest hash in that chain not stored here, or null when every block back to
	 * the first is stored.
	 */
	private byte[] latestHash;
	private byte[] topHash;
	
	/**
	 * Volatile because requestBlockchain polls it between its sleeps while the receive methods
	 * clear it.
	 */
	volatile boolean isInitializing = true;
	
	private Block head = null;
	
	public BlockService(P2PNode p2pnode) {
		
		this.p2pnode = p2pnode;
		
	}
	
	/**
	 * readBlockchain must run before getLatestHash, whose walk uses the stored blocks;
	 * requestBlockchain can block for up to 2+4+8+16 = 30 seconds.
	 */
	public void init() {
		
		readBlockchain();
		
		getLatestHash();
		
		requestBlockchain();
		
		if(!isReady())
			verifyBlockchain();
		
	}
	
	/**
	 * Example: head H3 with H3 and H2 stored and H2 pointing to an unstored H1 gives topHash = H1.
	 */
	private void getLatestHash() {
		
		latestHash = p2pnode.orderingService.getHead();
		
		topHash = latestHash;
	
		// Walk back to the first block not stored locally
		while (topHash != null && knownBlocks.containsKey(BlockChainUtils.to64(topHash))) {
			topHash = knownBlocks.get(BlockChainUtils.to64(topHash)).getPreviousBlockHash();
		}
		
	}
	
	/**
	 * Walks from latestHash through previous hashes, verifying each stored block; a block that
	 * fails is removed. The walk stops at a block with no previous hash, or at a hash that is
	 * absent or was just removed, and only that one hash is requested, so receiveBlock calling
	 * back here fills the gap one block at a time.
	 */
	private void verifyBlockchain()
	{
		System.out.println("[BlockService] Starting verification ...");
		
		boolean missingBlocks = false;
		
		String checkHash = latestHash==null?null:BlockChainUtils.to64(latestHash);
		
		if(checkHash != null)
		{
			while(knownBlocks.containsKey(checkHash))
			{
				if(!verifyBlock(knownBlocks.get(checkHash)))
				{
					knownBlocks.remove(checkHash);
					missingBlocks = true;
					break;
				}
				
				checkHash = knownBlocks.get(checkHash).getPreviousBlockHash64();
				
				if(checkHash==null)
					break;
			}
			
			// A non-null hash here means the walk stopped at a block that is missing or was
			// removed.
			if(checkHash!=null)
			{
				missingBlocks = true;
				if(latestSendingPeer==null)
					p2pnode.sendMessage(new BlockRequestMessage(BlockChainUtils.from64(checkHash)));
				else
					p2pnode.sendMessageTo(latestSendingPeer, new BlockRequestMessage(BlockChainUtils.from64(checkHash)));
			}
		}

		// A null latestHash, meaning the ordering service knows no head, also counts as verified,
		// with a null head.
		if(!missingBlocks)
		{
			this.head = latestHash==null?null:knownBlocks.get(BlockChainUtils.to64(latestHash));
			isInitializing = false;
			System.out.println("[BlockService] Blockchain verified ok!");
		}
	}

	public boolean isReady() {
		return !isInitializing;
	}
	
	@SuppressWarnings("unchecked")
	private void readBlockchain()
	{
		System.out.println("[BlockService] Starting reading from file ...");

		// If the file cannot be read, as before the first save, the map stays empty and head stays
		// null. The map is read before the head, matching the order persistBlockChain writes.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("Replica"+p2pnode.whoAmI().getRepId()+".Blockchain"))) {
			knownBlocks = (Map<String,Block>) in.readObject();
			head = (Block) in.readObject();
			System.out.println("[BlockService] Read blockchain from file: " + knownBlocks.size() + " blocks");
		} catch (IOException e) {
			System.err.println("[BlockService] Error while loading blockchain");
		} catch (ClassNotFoundException e) {
			System.err.println("[BlockService] Class not found while loading blockchain");
		}
	}
	
	public void persistBlockChain()
	{
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("Replica"+p2pnode.whoAmI().getRepId()+".Blockchain"))) {
			out.writeObject(knownBlocks);
			out.writeObject(head);
		} catch (IOException e) {
			System.err.println("[BlockService] Error while saving blockchain");
		}
	}
	
	/**
	 * Null while initializing, even if a head was loaded from file.
	 */
	public Block getMainBranchHead()
	{
		if(!isReady())
			return null;
		
		return head;
	}
	
	public Block getBlock(byte[] hash)
	{
		if(!isReady())
			return null;
		
		if(hash == null)
			return null;
		
		return knownBlocks.get(BlockChainUtils.to64(hash));
	}
	
	/**
	 * Duplicates are ignored. Blocks from peers only fill in history; a null peer marks a block
	 * produced locally, which moves head and latestHash.
	 */
	private void append(Block block, PeerCertificate fromPeer)
	{
		if(knownBlocks.containsKey(block.getHash64()))
			return;
		
		knownBlocks.put(block.getHash64(), block);
		
		if(fromPeer!=null)
			latestSendingPeer = fromPeer;
		else
		{
			this.head = block;
			latestHash = head.getHash();
			
			if(isReady()) {
				try {
					synchronized(p2pnode.newBlockQueue) {
						// Waits while the queue holds blockQueueSize or more blocks, so the
						// consumer has to notify on the same queue after taking one. On interrupt
						// the block stays head but is not handed on.
						while (p2pnode.newBlockQueue.size()>=BlockChainWFMSConfig.blockQueueSize)
							p2pnode.newBlockQueue.wait();
					
						p2pnode.newBlockQueue.put(this.head);
						p2pnode.newBlockQueue.notifyAll();
					}
				} catch (InterruptedException e) {
					System.err.println("[BlockService] Could not pass block with hash: " + head.getHash64() +" to workflow engine!");
				}
			}
		}
		
		System.out.println("[BlockService] Appended block with hash: " + block.getHash64());
		
	}
	
	/**
	 * A null fromNode marks a block produced locally. The file is rewritten even when verification
	 * fails.
	 */
	public void receiveBlock(Block b, PeerCertificate fromNode)
	{
		if(fromNode != null && isReady())
		{
			System.err.println("[BlockService] Received block from peer while in ready operation. Discarding.");
			return;
		}
		
		if(verifyBlock(b))
		{
			append(b, fromNode);
			
			if(!isReady())
				verifyBlockchain();
		}
		
		persistBlockChain();
		
	}

	public void sendBlockTo(PeerCertificate recipient, byte[] blockHash)
	{
		// A null or unknown hash sends nothing.
		if(blockHash != null && knownBlocks.containsKey(BlockChainUtils.to64(blockHash)))
		{
			Block b = knownBlocks.get(BlockChainUtils.to64(blockHash));
			p2pnode.sendMessageTo(recipient, new BlockSendMessage(b));
		}
		
	}
	
	public void requestBlockchain()
	{
		
		// Nothing to fetch when every block down to the first is stored.
		if(topHash==null)
			return;
		
		byte[] haveHash = head==null?null:head.getHash();
		
		if(Arrays.equals(topHash, haveHash))
			return;
		
		// Ask a growing share of peers, waiting longer after each attempt
		for (int i = 1; i<=4; i++)
		{
			System.out.println("[BlockService] Requesting blockchain from hash: " + (haveHash==null?"null":BlockChainUtils.to64(haveHash)) + " to hash " + BlockChainUtils.to64(topHash) +
					", attempt " + i);
			
			// The share of peers asked is 0.2, 0.36, 0.488 and 0.5904 for attempts 1 to 4, with
			// waits of 2, 4, 8 and 16 seconds; the range runs from the local head to topHash.
			p2pnode.sendMessageToSome(new BlockchainRequestMessage(haveHash, topHash), 1 - (float)Math.pow(0.8f,i));
			
			try {
				Thread.sleep( (long) (1000 * Math.pow(2, i)));
			} catch (InterruptedException e) {}
			
			if(isReady())
				break;
		}
	}
	
	public void receiveBlockchain(List<Block> blocks, PeerCertificate fromNode)
	{
		if(isReady())
			System.err.println("[BlockService] Received blockchain fragment from peer while in ready operation. Discarding.");
		else {
			// Only a fragment ending exactly at topHash is used. Blocks are appended in list
			// order, oldest first, so each one's predecessor is already stored when its sequence
			// number is checked.
			if(Arrays.equals(blocks.get(blocks.size()-1).getHash(), topHash))
			{
				for(Block b : blocks) {
					if(verifyBlock(b)) {
						append(b, fromNode);
					}
				}
				
				// Fragment blocks never move the head; verifyBlockchain sets it from latestHash
				// once the chain is complete.
				verifyBlockchain();
				
				persistBlockChain();
				
			}
		}
	}
	
	/**
	 * Walks back from upperHash and prepends each block, so the list runs oldest first and
	 * excludes the lower block: upper H5 and lower H2 send [H3, H4, H5]. A null or unknown
	 * lowerHash walks back to the first block; an unknown upperHash sends nothing.
	 */
	public void sendBlockchainTo(PeerCertificate recipient, byte[] lowerHash, byte[] upperHash)
	{
		ArrayList<Block> blockList = new ArrayList<Block>();
		
		if(isReady())
		{
			Block lowerBlock = lowerHash==null?null:knownBlocks.get(BlockChainUtils.to64(lowerHash));
			Block upperBlock = upperHash==null?null:knownBlocks.get(BlockChainUtils.to64(upperHash));
			
			if(upperBlock!=null)
			{
				Block b = upperBlock;
				
				while(b!=null && !b.equals(lowerBlock))
				{
					blockList.add(0, b);
					
					b = getBlock(b.getPreviousBlockHash());
				}
				
				p2pnode.sendMessageTo(recipient, new BlockchainSendMessage(blockList));
			}
		}
		
	}
	
	/**
	 * A block passes if its stored hash matches its recomputed hash, it carries a transaction, and
	 * its sequence is one above a stored predecessor's.
	 */
	private boolean verifyBlock(Block block)
	{
		if(!Arrays.equals(block.getHash(), block.calculateHash()))
		{
			System.err.println("  [BlockService] Block hash fail");
			return false;
		}
		
		if(block.getTransaction() == null)
		{
			System.err.println("  [BlockService] Block has no transactions");
			return false;
		}
		
		// The sequence is checked only when the predecessor is stored, so out-of-order fragments
		// still pass. The stored blocks count while initializing too, unlike in getBlock.
		if(block.getPreviousBlockHash()!=null)
		{
			Block prevBlock = knownBlocks.get(BlockChainUtils.to64(block.getPreviousBlockHash()));
			
			if(prevBlock != null)
			{
				if(block.getSequence() - prevBlock.getSequence() != 1)
				{
					System.err.println("  [BlockService] Block has wrong sequence number");
					return false;
				}
			}
		}
		
		return true;
	}
	
	@Override
	public String toString() {
		
		String s = new String("Blockchains:\n");
		
		Block[] blocks = knownBlocks.values().toArray(new Block[0]);
		// Sorted by Block's natural ordering, not by map key.
		Arrays.sort(blocks);
		
		for(Block n : blocks) {
			s = s.concat(n.toString());
			s = s.concat("\n");
		}
		
		if(head != null)
			s = s.concat("Main branch head: ").concat(head.getHash64());
		else
			s = s.concat("Main branch head: null");
		
		return s;
	}
	
}
