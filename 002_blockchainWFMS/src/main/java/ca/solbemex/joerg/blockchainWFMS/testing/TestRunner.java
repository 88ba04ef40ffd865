/*
 * Drives one workflow instance as a load test. It submits a new instance, then repeatedly fires
 * the first enabled transition and submits the new state. After each submission it waits on the
 * engine's monitor until the engine holds that state. The count of submitted transactions goes
 * into this runner's own slot of the shared result array, so runners on different threads write to
 * different indexes.
 */
package ca.solbemex.joerg.blockchainWFMS.testing;

import ca.solbemex.joerg.blockchainWFMS.PetriNet.PetriNet;
import ca.solbemex.joerg.blockchainWFMS.PetriNet.Transition;
import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;
import ca.solbemex.joerg.blockchainWFMS.main.BlockChainUtils;
import ca.solbemex.joerg.blockchainWFMS.p2p.P2PNode;
import ca.solbemex.joerg.blockchainWFMS.workflow.PetriNetInstance;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.InstanceStateTransaction;

import java.util.Set;
import java.util.UUID;

public class TestRunner implements Runnable {

  P2PNode myP2PNode;
  PetriNet pn;
  int txCount = 0;
  int testnum;
  int[] resultpool;

  public TestRunner(P2PNode node, PetriNet pn, int i, int[] resultpool) {
    myP2PNode = node;
    this.pn = pn;
    testnum = i;
    this.resultpool = resultpool;
  }

  @Override
  public void run() {
    //TODO make sure PN is loaded in engine
    UUID currentUUID = UUID.randomUUID();
    PetriNetInstance pni = new PetriNetInstance(((WorkflowEngineTest) myP2PNode.workflowEngine).getPetriNet(pn.getName()), currentUUID);
    Transaction t = new InstanceStateTransaction(pni);
    t.setOriginator(myP2PNode.whoAmI());
    myP2PNode.signTransaction(t);
    myP2PNode.addTransaction(t);
    txCount++;
    Set<Transition> tiSet;
    synchronized (myP2PNode.workflowEngine) {
      pni = ((WorkflowEngineTest) myP2PNode.workflowEngine).getPetriNetInstance(pn, currentUUID);
      // Waits until the engine has registered the new instance. wait releases the monitor so the
      // engine can update it, and interrupts are ignored, so the loop ends only once the instance
      // appears.
      while (pni == null) {
        try {
          myP2PNode.workflowEngine.wait();
        } catch (InterruptedException e) {
        }
        pni = ((WorkflowEngineTest) myP2PNode.workflowEngine).getPetriNetInstance(pn, currentUUID);
      }
      tiSet = pni.getEnabled();
    }
    while (tiSet != null && tiSet.size() > 0) {
      // Which transition comes first depends on the set's iteration order.
      Transition ti = (Transition) tiSet.toArray()[0];
      // The transition is fired on a deep copy, so the instance held by the engine is left
      // untouched.
      pni = (PetriNetInstance) BlockChainUtils.deepCopy(pni);
      pni.fire(ti);
      t = new InstanceStateTransaction(pni);
      t.setOriginator(myP2PNode.whoAmI());
      myP2PNode.signTransaction(t);
      myP2PNode.addTransaction(t);
      txCount++;
      PetriNetInstance oldPNI = pni;
      synchronized (myP2PNode.workflowEngine) {
        // wait until the engine holds the fired state
        pni = ((WorkflowEngineTest) myP2PNode.workflowEngine).getPetriNetInstance(pn, currentUUID);
        // Ends when the engine's copy equals the fired state or the instance is gone; a null here
        // ends the outer loop through tiSet being set to null.
        while (pni != null && !pni.deepEquals(oldPNI)) {
          try {
            myP2PNode.workflowEngine.wait();
          } catch (InterruptedException e) {
          }
          pni = ((WorkflowEngineTest) myP2PNode.workflowEngine).getPetriNetInstance(pn, currentUUID);
        }
      }
      if (pni != null) {
        tiSet = pni.getEnabled();
      } else {
        tiSet = null;
      }
    }
    // Reached once no transition is enabled. For example, a net needing three firings reports 4:
    // one for the creation plus one per firing.
    resultpool[testnum] = txCount; //report results
  }

}
