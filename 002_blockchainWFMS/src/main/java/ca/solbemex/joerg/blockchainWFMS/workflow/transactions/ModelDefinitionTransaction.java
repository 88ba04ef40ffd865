/*
 * Carries a PetriNet as chain payload; WorkflowState's dispatch does not handle this type, leaving
 * state unchanged.
 */
package ca.solbemex.joerg.blockchainWFMS.workflow.transactions;

import ca.solbemex.joerg.blockchainWFMS.PetriNet.PetriNet;
import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;

public class ModelDefinitionTransaction extends Transaction {

    public ModelDefinitionTransaction(PetriNet payload) {
        super(payload);
    }
}
