/*
 * Keeps the workflow state (the known Petri nets and the running instances) in step with the main
 * branch of the chain, and mirrors it into the worklist window. Blocks that extend the head are
 * applied one at a time through updateHead. resetHead instead replays every block from the first
 * one into a fresh state. validateTransaction checks model definitions and instance states itself
 * and passes every other kind to the state. The state is read from a file named after the node
 * when the engine is built, and persistWorkflowStates writes it back.
 */
package ca.solbemex.joerg.blockchainWFMS.workflow;

import ca.solbemex.joerg.blockchainWFMS.PetriNet.PetriNet;
import ca.solbemex.joerg.blockchainWFMS.chain.Block;
import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;
import ca.solbemex.joerg.blockchainWFMS.p2p.P2PNode;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.InitCaseTransaction;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.InstanceStateTransaction;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.ModelDefinitionTransaction;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;
import java.util.Vector;

/**
 * Keeps the workflow state of the main branch of the chain and shows it in the WorklistUI. The
 * state is changed and read under the block service's lock, which block processing and
 * TransactionService.add hold.
 */
public class WorkflowEngine {
    protected P2PNode p2pnode;
    ValidatingWorkflowState state;
    WorklistUI worklistUI;

    public WorkflowEngine(P2PNode p2pnode) {
        this.p2pnode = p2pnode;
        this.state = new ValidatingWorkflowState(this);
        this.worklistUI = new WorklistUI(p2pnode);
        // A missing or unreadable file is only reported, and the new empty state stays in place,
        // as on a node's first start.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(stateFileName()))) {
            state.readState(in);
        } catch (IOException e) {
            System.err.println("Error while loading workflow state");
        }
    }

    private String stateFileName() {
        // The name includes host and port, so two nodes in one working directory keep separate
        // files, for example "127.0.0.1.9101.workflowState.js".
        return p2pnode.whoAmI().getHost() + "." + p2pnode.whoAmI().getPort() + ".workflowState.js";
    }

    public void persistWorkflowStates() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(stateFileName()))) {
            state.persistState(out);
        } catch (IOException e) {
            System.err.println("Error while saving workflow state");
        }
    }

    /**
     * Applies a block to the state: what the state handles, then model definitions and case states.
     */
    private void apply(Block block) {
        // doBlock runs before the loop, so its changes are already in place when the same block's
        // model definitions and instance states are recorded.
        state.doBlock(block);
        for (Transaction t : block.getTransactions()) {
            if (t instanceof ModelDefinitionTransaction) {
                PetriNet pn = (PetriNet) t.payload;
                // putIfAbsent keeps the first net stored under a name, so a later definition with
                // the same name leaves it unchanged.
                state.knownPetriNets.putIfAbsent(pn.getName(), pn);
            }
            if (t instanceof InstanceStateTransaction) {
                PetriNetInstance pni = (PetriNetInstance) t.payload;
                // put replaces the stored instance with the same id, so the last instance state in
                // block order wins.
                state.runningInstances.put(pni.getId(), pni);
            }
        }
    }

    /**
     * The block is the new head of the main branch.
     */
    public void updateHead(Block block) {
        apply(block);
        for (Transaction t : block.getTransactions()) {
            if (t.payload instanceof PetriNet) {
                // The net shown is taken from the state by name, not from the payload, so the list
                // always shows the stored definition.
                worklistUI.updatePetriNetList(state.getPetriNet(((PetriNet) t.payload).getName()));
            }
            PetriNetInstance pni = null;
            if (t.payload instanceof PetriNetInstance) {
                // The instance is read from the state after apply, so the worklist shows the case
                // as it now stands rather than the snapshot in the payload.
                pni = state.runningInstances.get(((PetriNetInstance) t.payload).getId());
            } else if (t.payload instanceof InitCaseTransaction.NetNameAndCaseId) {
                pni = state.runningInstances.get(((InitCaseTransaction.NetNameAndCaseId) t.payload).getCaseId());
            } else if (t.payload instanceof ActivityInstance) {
                pni = state.getPetriNetInstance((ActivityInstance) t.payload);
            }
            if (pni != null) {
                worklistUI.updateWorklist(pni);
            }
            // Every mined transaction leaves the pending list, whether or not it changed the
            // worklist.
            worklistUI.removeFromPendingTransactions(t);
        }
    }

    /**
     * Rebuilds the state from the first block up to the given block, then shows it.
     */
    public void resetHead(Block head) {
        Vector<Block> blocks = new Vector<Block>();
        // Follows predecessors from the head until getPredecessor gives null, inserting each block
        // at index 0 so the vector ends up in chain order, first block first.
        for (Block b = head; b != null; b = p2pnode.blockService.getPredecessor(b)) {
            blocks.insertElementAt(b, 0);
        }
        // A new state drops everything applied from the old branch before the blocks of this
        // branch are replayed.
        state = new ValidatingWorkflowState(this);
        for (Block b : blocks) {
            apply(b);
        }
        showState();
    }

    private void showState() {
        worklistUI.resetModels();
        for (PetriNet pn : state.knownPetriNets.values()) {
            worklistUI.updatePetriNetList(pn);
        }
        // The loop runs over an array copy taken before any UI update, so updateWorklist cannot
        // change the collection being iterated.
        for (PetriNetInstance pni : state.runningInstances.values().toArray(new PetriNetInstance[0])) {
            worklistUI.updateWorklist(pni);
        }
    }

    public boolean validateTransaction(Transaction t, Set<Transaction> pending) {
        if (t == null || t.payload == null) {
            return false;
        }
        if (t instanceof ModelDefinitionTransaction) {
            // A model is accepted only while no net of that name is known; a second definition
            // with the same name is refused.
            return !state.knownPetriNets.containsKey(((PetriNet) t.payload).getName());
        }
        if (t instanceof InstanceStateTransaction) {
            PetriNetInstance newPNI = (PetriNetInstance) t.payload;
            PetriNet pn = state.getPetriNet(newPNI.getNet().getName());
            if (pn == null) {
                return false;
            }
            // For a running case, the new state must meet the constraints and be reachable from
            // the current one. For a new case, only an initial state is accepted. The pending set
            // is not consulted in either branch.
            PetriNetInstance currentPNI = state.getPetriNetInstance(newPNI.getNet(), newPNI.getId());
            if (currentPNI != null) {
                return newPNI.checkConstraints() && newPNI.isReachableFrom(currentPNI);
            }
            return newPNI.isInitial() && newPNI.checkConstraints();
        }
        return state.validateTransaction(t, pending);
    }

    public void addPendingTransaction(Transaction t) {
        worklistUI.addToPendingTransactions(t);
    }

    public PetriNet getPetriNet(String name) {
        return state.getPetriNet(name);
    }

    public void enableWorkflowUIs() {
        // Locks the block service as block processing does, so the state cannot change while it is
        // copied into the window.
        synchronized (p2pnode.blockService) {
            showState();
        }
        worklistUI.setVisible(true);
        worklistUI.setEnabled(true);
    }

    public void disableWorkflowUI() {
        worklistUI.setEnabled(false);
    }

    public void enableWorkflowUI() {
        worklistUI.setEnabled(true);
    }
}
