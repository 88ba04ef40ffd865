/*
 * Carries an ActivityInstance as chain payload; WorkflowState executes it on the case's instance,
 * or undoes it.
 */
package ca.solbemex.joerg.blockchainWFMS.workflow.transactions;

import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;
import ca.solbemex.joerg.blockchainWFMS.workflow.ActivityInstance;

public class FireTransitionTransaction extends Transaction {


    public FireTransitionTransaction(ActivityInstance payload) {
        super(payload);
    }
}
