package ca.solbemex.joerg.blockchainWFMS.workflow;

import ca.solbemex.joerg.blockchainWFMS.PetriNet.PetriNet;
import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.InitCaseTransaction;

import java.util.Set;
import java.util.Vector;

public class ValidatingWorkflowState extends WorkflowState {

  ValidatingWorkflowState(WorkflowEngine engine) {
    super(engine, 0);
  }

  boolean validateTransaction(Transaction t, Set<Transaction> pendingTx) {
    if (t == null) { return false; }
    if (t.payload == null) { return false; }
    Vector<Transaction> orderedPendingTx = new Vector<Transaction>();
    boolean valid = false;
    PetriNetInstance pni;
    switch (t.getClass().getName()) {
      case "ca.solbemex.joerg.blockchainWFMS.workflow.transactions.FireTransitionTransaction" :
        ActivityInstance activityInstance = (ActivityInstance) t.payload;
        if (pendingTx != null) {
          for (Transaction pending: pendingTx) {
            doTransaction(pending);
            orderedPendingTx.add(0, pending);
          }
        }
        // looked up after the pending transactions, which may have started the case
        pni = getPetriNetInstance(activityInstance);
        valid = pni != null && pni.getEnabled().contains(activityInstance.getTransition());
        valid = valid & activityInstance.checkConstraints();
        if (pendingTx != null) {
          for (Transaction pending: orderedPendingTx) {
            undoTransaction(pending);
          }
          return valid;
        } else {
          return valid;
        }
        
        /*
         * Need to check two things:
         * 1. transition is currently enabled
         * 2. post conditions will be satisfied when done
         */
        
        /*
         * Transition t : moves tokens from preset to postset. Must be enabled, that is, 
         * each place in its preset has at least one token.
         */

      case "ca.solbemex.joerg.blockchainWFMS.workflow.transactions.ModelUpdateTransaction" :
        PetriNet petriNet = (PetriNet) t.payload;
        if (pendingTx != null) {
          for (Transaction pending: pendingTx) {
            doTransaction(pending);
            orderedPendingTx.add(0, pending);
          }
        }
        valid = !knownPetriNets.containsKey(petriNet.getName());
        if (pendingTx != null) {
          for (Transaction pending: orderedPendingTx) {
            undoTransaction(pending);
          }
          return valid;
        } else {
          return valid;
        }
      
      case "ca.solbemex.joerg.blockchainWFMS.workflow.transactions.InitCaseTransaction" :
        InitCaseTransaction.NetNameAndCaseId netNameAndCaseId = (InitCaseTransaction.NetNameAndCaseId) t.payload;
        PetriNet pn = knownPetriNets.get(netNameAndCaseId.getName()); //TODO: Do we really need this check?
        // a case id that is already running would replace that case
        if (pn == null || runningInstances.containsKey(netNameAndCaseId.getCaseId())) {
          return false;
        } else {
          return true;
        }
      default :
        break;
    }
    
    return true;
  }

  @Override
  protected void doTransaction(Transaction t) {
    super.doTransaction(t);
  }

}
