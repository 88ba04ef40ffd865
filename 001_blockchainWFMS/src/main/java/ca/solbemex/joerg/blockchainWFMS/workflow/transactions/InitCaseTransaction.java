/*
 * A transaction whose payload carries a net name and a new case id. WorkflowEngine.updateHead
 * reads the case id from it to find the started instance and refresh the worklist.
 */
package ca.solbemex.joerg.blockchainWFMS.workflow.transactions;

import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;

import java.io.Serializable;
import java.util.UUID;

/**
 * Starts a case of a known net in its initial marking.
 */
public class InitCaseTransaction extends Transaction {

    public InitCaseTransaction(NetNameAndCaseId payload) {
        super(payload);
    }

    /**
     * Immutable pair. It is Serializable because it travels as the transaction's payload.
     */
    public static class NetNameAndCaseId implements Serializable {
        private final String name;
        private final UUID caseId;

        public NetNameAndCaseId(String name, UUID caseId) {
            this.name = name;
            this.caseId = caseId;
        }

        public String getName() {
            return name;
        }

        public UUID getCaseId() {
            return caseId;
        }

        @Override
        public String toString() {
            return "Case " + caseId + " of " + name;
        }
    }
}
