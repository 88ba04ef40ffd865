/*
 * Carries a PetriNet as payload; WorkflowState adds it to the known nets by name, and undo removes
 * it.
 */
package ca.solbemex.joerg.blockchainWFMS.workflow.transactions;

import ca.solbemex.joerg.blockchainWFMS.PetriNet.PetriNet;
import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;

public class ModelUpdateTransaction extends Transaction {

    public ModelUpdateTransaction(PetriNet payload) {
        super(payload);
    }


}
