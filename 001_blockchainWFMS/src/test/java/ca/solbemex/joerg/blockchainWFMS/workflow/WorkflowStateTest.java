/*
 * Tests ValidatingWorkflowState on its own, built with a null engine, against the example net with
 * the extra constraint "var1 != 13". Before each test the net is defined through a
 * ModelUpdateTransaction and one case is started by an InitCaseTransaction. fire wraps an activity
 * on a deep-copied snapshot of that case, so the running instance changes only when doTransaction
 * applies it. The tests cover refusal of unknown nets, running cases, disabled transitions and
 * constraint-breaking outputs; exact undo of a done transaction; and validation that takes pending
 * transactions into account.
 */
package ca.solbemex.joerg.blockchainWFMS.workflow;

import static org.junit.jupiter.api.Assertions.*;

import ca.solbemex.joerg.blockchainWFMS.PetriNet.PetriNet;
import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;
import ca.solbemex.joerg.blockchainWFMS.main.BlockChainUtils;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.FireTransitionTransaction;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.InitCaseTransaction;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.ModelUpdateTransaction;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorkflowStateTest {
    private ValidatingWorkflowState state;
    private final UUID caseId = UUID.randomUUID();

    @BeforeEach
    void defineNetAndCase() {
        state = new ValidatingWorkflowState(null);
        PetriNet net = PetriNet.createExample();
        net.getConstraints().add("var1 != 13");
        Transaction model = new ModelUpdateTransaction(net);
        assertTrue(state.validateTransaction(model, null));
        state.doTransaction(model);
        // A second model with the same name "Example" is refused once the first is applied.
        assertFalse(state.validateTransaction(new ModelUpdateTransaction(PetriNet.createExample()), null));
        Transaction init = new InitCaseTransaction(new InitCaseTransaction.NetNameAndCaseId("Example", caseId));
        assertTrue(state.validateTransaction(init, null));
        state.doTransaction(init);
    }

    private FireTransitionTransaction fire(String transition, Map<String, Serializable> outputs) {
        // The snapshot is a serialized copy, so setting outputs on it never touches the stored
        // instance.
        PetriNetInstance snapshot = (PetriNetInstance) BlockChainUtils.deepCopy(state.runningInstances.get(caseId));
        ActivityInstance ai = new ActivityInstance(snapshot, snapshot.getNet().getTransition(transition));
        ai.setOutputValues(outputs);
        return new FireTransitionTransaction(ai);
    }

    @Test
    void unknownNetOrDisabledTransitionIsRefused() {
        assertFalse(state.validateTransaction(new InitCaseTransaction(new InitCaseTransaction.NetNameAndCaseId("Unknown", UUID.randomUUID())), null));
        // The case id is already running, so starting it again is refused.
        assertFalse(state.validateTransaction(new InitCaseTransaction(new InitCaseTransaction.NetNameAndCaseId("Example", caseId)), null), "case running");
        // Dispatch is not enabled in the initial marking, so firing it is refused.
        assertFalse(state.validateTransaction(fire("Dispatch", Map.of()), null));
        assertTrue(state.validateTransaction(fire("Take order", Map.of("var1", 5)), null));
    }

    @Test
    void resultBreakingAConstraintIsRefused() {
        // Output var1 = 13 breaks "var1 != 13", so the result is refused even though Take order is
        // enabled.
        assertFalse(state.validateTransaction(fire("Take order", Map.of("var1", 13)), null));
    }

    @Test
    void doThenUndoLeavesTheStateAsItWas() {
        PetriNetInstance pni = state.runningInstances.get(caseId);
        // The marking text and the values are joined into one string, so the undo can be compared
        // with the state before.
        String before = pni.toString() + pni.getValues();
        FireTransitionTransaction t = fire("Take order", Map.of("var1", 5, "var2", "x"));
        state.doTransaction(t);
        assertEquals(5, pni.getValues().get("var1"));
        assertTrue(pni.getEnabled().contains(pni.getNet().getTransition("Check account")));
        state.undoTransaction(t);
        assertEquals(before, pni.toString() + pni.getValues());
    }

    @Test
    void pendingTransactionsCountForValidationAndAreUndone() {
        FireTransitionTransaction take = fire("Take order", Map.of("var1", 5));
        PetriNetInstance pni = state.runningInstances.get(caseId);
        String before = pni.toString() + pni.getValues();
        FireTransitionTransaction check = fire("Check account", Map.of("var3", "ok"));
        // Check account becomes enabled only after Take order. It is refused alone and accepted
        // with take pending, and the running instance is the same afterwards.
        assertFalse(state.validateTransaction(check, null));
        assertTrue(state.validateTransaction(check, Set.of(take)));
        assertEquals(before, pni.toString() + pni.getValues());

        UUID newCase = UUID.randomUUID();
        PetriNetInstance started = new PetriNetInstance(pni.getNet(), newCase);
        Transaction init = new InitCaseTransaction(new InitCaseTransaction.NetNameAndCaseId("Example", newCase));
        Transaction takeNew = new FireTransitionTransaction(new ActivityInstance(started, started.getNet().getTransition("Take order")));
        // The new case exists only through the pending init. Validation counts it, but afterwards
        // it is still missing from runningInstances.
        assertTrue(state.validateTransaction(takeNew, Set.of(init)), "case started by a pending transaction");
        assertFalse(state.runningInstances.containsKey(newCase));
    }
}
