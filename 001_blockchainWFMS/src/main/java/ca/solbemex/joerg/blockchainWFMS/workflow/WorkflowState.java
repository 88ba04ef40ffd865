/*
 * Keeps the engine's view of the chain as two maps, one from case id to running Petri net instance
 * and one from net name to known net. When a block arrives, doBlock walks back from it through
 * `lag` predecessors and reports their transactions as pending. It then applies only the block
 * found one step further back. undoBlock takes the same walk and reverses that older block. Both
 * dispatch each transaction by its exact class name to a handler that edits the two maps.
 * persistState and readState save and restore only these two maps.
 */
package ca.solbemex.joerg.blockchainWFMS.workflow;

import ca.solbemex.joerg.blockchainWFMS.PetriNet.PetriNet;
import ca.solbemex.joerg.blockchainWFMS.chain.Block;
import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.FireTransitionTransaction;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.InitCaseTransaction;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.ModelUpdateTransaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This class represents the state of the blockchain workflow engine.
 * It processes blocks and transactions and can be persisted and reloaded.
 *
 * Transactions can be applied and undone. Transactions in the last lag
 * blocks are only handled as pending; older blocks are applied to the state.
 */
public abstract class WorkflowState implements Serializable {


    /**
     * Keyed by case UUID; the ActivityInstance lookup below uses the activity's case id as the
     * key.
     */
    protected Map<UUID, PetriNetInstance> runningInstances;
    /**
     * Keyed by PetriNet name, so two nets with the same name cannot both be held.
     */
    protected Map<String, PetriNet> knownPetriNets;
    protected WorkflowEngine engine;

    /**
     * Number of newest blocks treated as pending; with lag 0 doBlock applies the given block
     * itself and no pending calls happen.
     */
    protected final int lag;

    /**
     * Hook that does nothing here; depth is 0 for the block passed to doBlock and rises by one per
     * predecessor, up to lag - 1.
     */
    void handlePendingTransaction(Transaction transaction, int depth) {}

    WorkflowState(WorkflowEngine engine, int lag) {
        this.engine = engine;
        this.lag = lag;
        this.knownPetriNets = new HashMap<>();
        this.runningInstances = new HashMap<>();
    }

    /**
     * Must read in the same order persistState writes: instances, then nets. On failure the error
     * is only printed, and neither map is replaced.
     */
    void readState(ObjectInputStream s) {
        try {
            HashMap<UUID, PetriNetInstance> readInstances = (HashMap<UUID, PetriNetInstance>) s.readObject();
            this.knownPetriNets = (HashMap<String, PetriNet>) s.readObject();
            // Instances are assigned last, after both reads have succeeded.
            this.runningInstances = readInstances;
        } catch(IOException ioe) {
            System.err.println("Error while loading workflow state");
        } catch(ClassNotFoundException cnfe) {
            System.err.println("Class not found while loading workflow state");
        }
    }

    /**
     * Writes instances first, then nets; a write error is only printed, so the caller cannot tell
     * that saving failed.
     */
    void persistState(ObjectOutputStream s) {
        try {
            s.writeObject(this.runningInstances);
            s.writeObject(this.knownPetriNets);
        } catch(IOException ioe) {
            System.err.println("Error while saving workflow state");
        }
    }

    /**
     * A net mismatch only prints a warning and the instance is still returned; an unknown caseId
     * yields null.
     */
    protected PetriNetInstance getPetriNetInstance(PetriNet pn, UUID caseId) {
        PetriNetInstance pni = runningInstances.get(caseId);
        if (pni != null && !pni.getNet().equals(pn)) {
            System.err.println("Wrong PN for caseId " + caseId.toString() + ". Expected+" +
                    pn.getName() + ", got " + pni.getNet().getName());
        }
        return pni;
    }

    protected PetriNet getPetriNet(String pnName) {
        return knownPetriNets.get(pnName);
    }

    /**
     * Example with lag 2 and chain B1 <- B2 <- B3, called with B3: B3 goes pending at depth 0 and
     * B2 at depth 1, then B1's transactions are applied. If the chain has lag blocks or fewer,
     * nothing is applied.
     */
    void doBlock(Block b) {
        int i = 0;
        while((i < lag) && (b != null)) {
            for (Transaction t : b.getTransactions()) {
                handlePendingTransaction(t, i);
            }
            // The loop stops early once this returns null.
            b = engine.p2pnode.blockService.getPredecessor(b);
            i++;
        }

        if (b != null) {
            for (Transaction t : b.getTransactions()) {
                doTransaction(t);
            }
        }
    }

    /**
     * Takes the same walk as doBlock without pending calls, so calling both with the same head
     * touches the same older block; its transactions are undone in list order.
     */
    void undoBlock(Block b) {
        int i = 0;
        while((i < lag) && (b != null)) {
            b = engine.p2pnode.blockService.getPredecessor(b);
            i++;
        }

        if (b != null) {
            for (Transaction t : b.getTransactions()) {
                undoTransaction(t);
            }
        }
    }

    protected PetriNetInstance getPetriNetInstance(ActivityInstance ai) {
        return runningInstances.get(ai.getCaseId());
    }

    /**
     * Matching is on the fully qualified name, so subclasses and other transaction types fall to
     * default and change nothing; moving or renaming a class requires updating these strings.
     */
    protected void doTransaction(Transaction t) {
        System.err.println("   DO " + t.toString());
        switch (t.getClass().getName()) {

            case "ca.solbemex.joerg.blockchainWFMS.workflow.transactions.ModelUpdateTransaction":
                doModelUpdateTransaction((ModelUpdateTransaction) t);
                break;

            case "ca.solbemex.joerg.blockchainWFMS.workflow.transactions.InitCaseTransaction":
                doInitCaseTransaction((InitCaseTransaction) t);
                break;

            case "ca.solbemex.joerg.blockchainWFMS.workflow.transactions.FireTransitionTransaction":
                doFireTransitionTransaction((FireTransitionTransaction) t);
                break;

            default:
                break;
        }
    }

    /**
     * Uses the same name-based dispatch as doTransaction, so both must list the same types.
     */
    protected void undoTransaction(Transaction t) {
        System.err.println("  UNDO" + t.toString());
        switch (t.getClass().getName()) {

            case "ca.solbemex.joerg.blockchainWFMS.workflow.transactions.ModelUpdateTransaction":
                undoModelUpdateTransaction((ModelUpdateTransaction) t);
                break;

            case "ca.solbemex.joerg.blockchainWFMS.workflow.transactions.InitCaseTransaction":
                undoInitCaseTransaction((InitCaseTransaction) t);
                break;

            case "ca.solbemex.joerg.blockchainWFMS.workflow.transactions.FireTransitionTransaction":
                undoFireTransitionTransaction((FireTransitionTransaction) t);
                break;

            default:
                break;
        }
    }

    /**
     * put replaces any existing net of that name before the check. On a duplicate the map
     * therefore already holds the new net, even though null is returned.
     */
    protected PetriNet doModelUpdateTransaction(ModelUpdateTransaction t) {
        PetriNet pn = (PetriNet) t.payload;
        if (knownPetriNets.put(pn.getName(),pn) != null) {
            System.err.println("Added PN " + pn.getName() + " already existed, shouldn't have verified");
            return null;
        }
        return pn;
    }

    /**
     * Refuses, returning null, while any running instance uses an equal net; otherwise the net is
     * dropped from knownPetriNets by name.
     */
    protected PetriNet undoModelUpdateTransaction(ModelUpdateTransaction t) {
        PetriNet pn = (PetriNet) t.payload;
        boolean instance = false;
        for (PetriNetInstance pni : runningInstances.values()) {
            if (pni.getNet().equals(pn)) {
                instance = true;
                break;
            }
        }
        if (instance) {
            System.err.println("Undo model update has running instances");
            return null;
        }

        knownPetriNets.remove(pn.getName());
        return pn;
    }

    /**
     * Returns null if the net name is unknown. An existing instance with the same caseId is
     * overwritten by put without warning.
     */
    protected PetriNetInstance doInitCaseTransaction(InitCaseTransaction t) {
        InitCaseTransaction.NetNameAndCaseId netNameAndCaseId = (InitCaseTransaction.NetNameAndCaseId) t.payload;

        PetriNet pn = knownPetriNets.get(netNameAndCaseId.getName());
        if (pn == null) {
            System.err.println("Case init called for unknown PetriNet " + netNameAndCaseId);
            return null;
        }

        PetriNetInstance pni = new PetriNetInstance(pn, netNameAndCaseId.getCaseId());
        runningInstances.put(netNameAndCaseId.getCaseId(), pni);
        return pni;
    }

    /**
     * Removes the case only while its instance is still in its initial state. Any fired
     * transitions must be undone first, or this returns null and keeps the case.
     */
    protected PetriNetInstance undoInitCaseTransaction(InitCaseTransaction t) {
        InitCaseTransaction.NetNameAndCaseId netNameAndCaseId = (InitCaseTransaction.NetNameAndCaseId) t.payload;

        PetriNet pn = knownPetriNets.get(netNameAndCaseId.getName());
        if (pn == null) {
            System.err.println("Case init undo called for unknown PetriNet " + netNameAndCaseId.getName());
            return null;
        }

        PetriNetInstance pni = getPetriNetInstance(pn, netNameAndCaseId.getCaseId());
        if (pni == null) {
            System.err.println("Case init undo called for unknown PetriNetInstance: " + netNameAndCaseId);
            return null;
        }
        if (!pni.isInitial()) {
            System.err.println("Case init undo called when PetriNetInstance is not initial state");
            return null;
        }

        runningInstances.remove(netNameAndCaseId.getCaseId());
        return pni;
    }

    /**
     * If the case id is unknown the lookup gives null, and that null is still passed to execute.
     */
    protected PetriNetInstance doFireTransitionTransaction(FireTransitionTransaction t) {
        ActivityInstance activityInstance = (ActivityInstance) t.payload;
        PetriNetInstance pni = getPetriNetInstance(activityInstance);

        activityInstance.execute(pni);
        return pni;
    }

    /**
     * Mirrors doFireTransitionTransaction; the activity itself reverts its effect on the instance
     * through undo.
     */
    protected PetriNetInstance undoFireTransitionTransaction(FireTransitionTransaction t) {
        ActivityInstance activityInstance = (ActivityInstance) t.payload;
        PetriNetInstance pni = getPetriNetInstance(activityInstance);

        activityInstance.undo(pni);
        return pni;
    }

    @Override
    public String toString() {
        // Lists each instance's toString but only the names of the known nets.
        String s = new String("  Running Instances:\n");
        for (PetriNetInstance pni : runningInstances.values()) {
            s = s.concat("    " + pni.toString() + "\n");
        }
        s = s.concat("  Known Petri nets:\n");
        for (String st : knownPetriNets.keySet()) {
            s = s.concat("    " + st + "\n");
        }
        return s;
    }



}
