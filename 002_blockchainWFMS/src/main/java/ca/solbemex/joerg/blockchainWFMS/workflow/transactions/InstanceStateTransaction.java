/*
 * Carries a PetriNetInstance as chain payload; WorkflowState's dispatch has no case for it, so
 * state is unchanged.
 */
package ca.solbemex.joerg.blockchainWFMS.workflow.transactions;

import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;
import ca.solbemex.joerg.blockchainWFMS.workflow.PetriNetInstance;

public class InstanceStateTransaction extends Transaction {

    public InstanceStateTransaction(PetriNetInstance payload) {
        super(payload);
    }
}
