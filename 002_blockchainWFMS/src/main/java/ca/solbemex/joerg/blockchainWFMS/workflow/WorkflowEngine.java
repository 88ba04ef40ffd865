package ca.solbemex.joerg.blockchainWFMS.workflow;

import ca.solbemex.joerg.blockchainWFMS.PetriNet.PetriNet;
import ca.solbemex.joerg.blockchainWFMS.chain.Block;
import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;
import ca.solbemex.joerg.blockchainWFMS.p2p.P2PNode;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.InstanceStateTransaction;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.ModelDefinitionTransaction;

import java.util.HashMap;
import java.util.UUID;

public class WorkflowEngine implements Runnable {
	protected P2PNode p2pnode;
	private WorklistUI worklistUI;
	protected HashMap<UUID,PetriNetInstance> runningInstances;
	protected HashMap<String,PetriNet> knownPetriNets;
	public volatile boolean stop = false;

	public WorkflowEngine() {
	}

	public WorkflowEngine(P2PNode p2pnode) {
		this.p2pnode = p2pnode;
		this.worklistUI = new WorklistUI(p2pnode);
		this.runningInstances = new HashMap<UUID,PetriNetInstance>();
		this.knownPetriNets = new HashMap<String,PetriNet>();
		readBlockChain();
		worklistUI.setEnabled(true);
		worklistUI.setVisible(true);
	}

	@Override
	public void run() {
		while (!stop) {
			try {
				// check if we have a new Block to process
				synchronized (p2pnode.newBlockQueue) {
					while (p2pnode.newBlockQueue.size() == 0 && (!stop)) {
						p2pnode.newBlockQueue.wait(5000);
					}
					if (!stop) {
						// get the block and receive it for the engine
						Block nextBlock = p2pnode.newBlockQueue.poll();
						if (nextBlock != null) {
							receiveBlock(nextBlock);
						}
						p2pnode.newBlockQueue.notifyAll();
					} else {
						break;
					}
				}
			}
			catch (InterruptedException e) {
				// keep going until asked to stop
			}
		}
	}

	/** Read the entire blockchain up to a specific Block.
	 *
	 */
	private void readBlockChainTo(Block head) {
		this.knownPetriNets.clear();
		this.runningInstances.clear();
		worklistUI.resetModels();

		Block b = head;
		// iterate through all blocks to register all known Petri nets
		//TODO: This is inefficient; only check if prev block was read before and known PNs
		while (b != null) {
			Transaction t = b.getTransaction();
			if (t instanceof ModelDefinitionTransaction) {
				PetriNet pn = (PetriNet) t.payload;
				if (!this.knownPetriNets.containsKey(pn.getName())) {
					this.knownPetriNets.put(pn.getName(), pn);
					worklistUI.updatePetriNetList(pn);
				}
			}
			if (b.getPreviousBlockHash() != null) {
				b = p2pnode.blockService.getBlock(b.getPreviousBlockHash());
			} else {
				b = null;
			}
		}
		// do another scan to register all current states of instances
		b = head;
		while (b != null) {
			Transaction t = b.getTransaction();
			if (t instanceof InstanceStateTransaction) {
				PetriNetInstance pni = (PetriNetInstance) t.payload;
				// the scan starts at the head, so the newest state of each case is kept
				if (!this.runningInstances.containsKey(pni.getId())) {
					this.runningInstances.put(pni.getId(), pni);
					worklistUI.updateWorklist(pni);
				}
			}
			if (b.getPreviousBlockHash() != null) {
				b = p2pnode.blockService.getBlock(b.getPreviousBlockHash());
			} else {
				b = null;
			}
		}
	}

	/** Read to the end of the blockchain
	 */
	protected void readBlockChain() {
		readBlockChainTo(p2pnode.blockService.getMainBranchHead());
	}

	/** Receive a new block and update the known Petri nets and instance states from its transaction.
	 *
	 * @param b The block to receive into the WorkflowEngine data structures
	 */
	protected void receiveBlock(Block b) {
		if (b != null) {
			Transaction t = b.getTransaction();
			if (t instanceof ModelDefinitionTransaction) {
				PetriNet pn = (PetriNet) t.payload;
				if (!this.knownPetriNets.containsKey(pn.getName())) {
					this.knownPetriNets.put(pn.getName(), pn);
					worklistUI.updatePetriNetList(pn);
				}
			}
			if (t instanceof InstanceStateTransaction) {
				PetriNetInstance pni = (PetriNetInstance) t.payload;
				this.runningInstances.put(pni.getId(), pni);
				worklistUI.updateWorklist(pni);
			}
			// short sleep to make interaction responsive
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// just continue anyway
			}
		}
	}

	/** Get a reference to the instance of a Petri net with a specific case ID known to the engine
	 *
	 * @param pn The PetriNet whose case to look for.
	 * @param caseId The caseId for which to look up the PetriNetInstance
	 */
	public PetriNetInstance getPetriNetInstance(PetriNet pn, UUID caseId) {
		PetriNetInstance pni = runningInstances.get(caseId);
		if (pni == null) {
			return null;
		} else if (!(pni.getNet().equals(pn))) {
			System.err.println("Wrong PN for caseId " + caseId.toString()
					+ ". Expected+" + pn.getName()
					+ ", got " + pni.getNet().getName());
			return null;
		} else {
			return pni;
		}
	}

	/** Get a reference to the Petri net that is identified by the name.
	 *
	 * @param pnName The name of the Petri net
	 * @return A reference to the Petri net, null if the workflow engine knows no Petri net with this name
	 */
	public PetriNet getPetriNet(String pnName) {
		return knownPetriNets.get(pnName);
	}

	/** Validate a transaction for insertion into a block in the current state of the block chain.
	 *
	 * @param t The Transaction to be validated.
	 * @return True if the transaction is valid in the current state of the block-chain.
	 */
	public boolean validateTransaction(Transaction t) {
		if (t != null) {
			if (t.payload == null) {
				return false;
			}
			switch (t.getClass().getName()) {
			case "ca.solbemex.joerg.blockchainWFMS.workflow.transactions.ModelDefinitionTransaction":
				// only creates new names, so can't overwrite previous definitions
				PetriNet petriNet = (PetriNet) t.payload;
				if (knownPetriNets.containsKey(petriNet.getName())) {
					return false;
				} else {
					return true;
				}
			case "ca.solbemex.joerg.blockchainWFMS.workflow.transactions.InstanceStateTransaction":
				PetriNetInstance newPNI = (PetriNetInstance) t.payload;
				PetriNet pn = knownPetriNets.get(newPNI.getNet().getName());
				if (pn == null) {
					// cannot insert state if Petri net is not known
					return false;
				}
				// look up the current state of this case
				PetriNetInstance currentPNI = this.getPetriNetInstance(newPNI.getNet(), newPNI.getId());
				if (currentPNI != null) {
					// test whether the new PNI satisfies constraints and is the result of an applicable transition, which is
					// equivalent to saying whether this PNI is reachable from the current PNI
					if (!(newPNI.checkConstraints())) {
						return false;
					}
					return newPNI.isReachableFrom(currentPNI);
				} else if ((currentPNI == null) && (newPNI.isInitial())) {
					return newPNI.checkConstraints();
				}
				// PNI for the new caseId has been requested outside the initial state
				return false;
			}
			// other transaction types are accepted
			return true;
		}
		return false;
	}

    @Override
    public String toString() {
    	String s = new String("[WorkflowEngine] Running Instance:\n");
    	for (UUID u : runningInstances.keySet()) {
    		s = s.concat(" " + runningInstances.get(u).toString() + "\n");
    	}
       	s = s.concat("Known Petri nets:\n");
    	for (String st : knownPetriNets.keySet()) {
    		s = s.concat(" " + st + "\n");
    	}
        return s;
    }

}
