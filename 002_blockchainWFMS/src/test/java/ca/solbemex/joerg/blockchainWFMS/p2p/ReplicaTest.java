/*
 * Integration tests that start replica 0 of the blockchain workflow system in the working
 * directory and run ordered checks against it. They run one test case of the example model, check
 * how the workflow engine validates model and instance-state transactions, check that blocks
 * failing verification are refused, and check that a peer handshake with a bad signature is
 * refused. Last, replica 0 restarts from its stored chain and a second replica joins it. PER_CLASS
 * keeps one instance, so the node and model set up in startReplicaZero are shared, and the @Order
 * values fix the sequence, because later tests rely on the models and case committed by earlier
 * ones.
 */
package ca.solbemex.joerg.blockchainWFMS.p2p;

import static org.junit.jupiter.api.Assertions.*;

import ca.solbemex.joerg.blockchainWFMS.PetriNet.PetriNet;
import ca.solbemex.joerg.blockchainWFMS.chain.Block;
import ca.solbemex.joerg.blockchainWFMS.chain.TestTransaction;
import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;
import ca.solbemex.joerg.blockchainWFMS.main.BlockChainUtils;
import ca.solbemex.joerg.blockchainWFMS.testing.TestRunner;
import ca.solbemex.joerg.blockchainWFMS.testing.WorkflowEngineTest;
import ca.solbemex.joerg.blockchainWFMS.workflow.PetriNetInstance;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.InstanceStateTransaction;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.ModelDefinitionTransaction;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Replicas started as BlockchainWFMSTest starts them, in the test's working directory with the
 * project's config/hosts.config and example.bws.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReplicaTest {
    P2PNode node;
    PetriNet example;

    /**
     * Polls the condition every 100 ms and fails the test with the given label once 60 seconds
     * pass without it holding; a condition that already holds returns at once.
     */
    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /**
     * Sets this node as originator, has the node sign the transaction in place and returns the
     * same object, so the call can nest inside addTransaction or validateTransaction.
     */
    Transaction signed(Transaction t) {
        t.setOriginator(node.whoAmI());
        node.signTransaction(t);
        return t;
    }

    @BeforeAll
    void startReplicaZero() throws Exception {
        // basedir is the project folder as a system property, such as Maven sets it; without it
        // the project is taken as two levels above the working directory.
        Path project = Paths.get(System.getProperty("basedir", "../.."));
        Files.createDirectories(Paths.get("config"));
        Files.copy(project.resolve("config/hosts.config"), Paths.get("config/hosts.config"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(project.resolve("example.bws"), Paths.get("example.bws"), StandardCopyOption.REPLACE_EXISTING);
        // Deletes every working-directory file whose name starts with Replica, such as
        // Replica0.Blockchain and Replica0.OrderingState, so replica 0 starts with no state left
        // from an earlier run.
        for (File f : new File(".").listFiles()) {
            if (f.getName().startsWith("Replica")) f.delete();
        }
        node = new P2PNode(0);
        node.init(0);
        example = new PetriNet("");
        // readFromFile's result is asserted, so an unreadable example.bws stops setup before any
        // test runs.
        assertTrue(example.readFromFile("example.bws"));
    }

    @Test
    @Order(1)
    void startedReplicaIsReadyAndRunsATestCaseToItsEnd() throws Exception {
        assertTrue(node.blockService.isReady());
        assertTrue(node.workflowEngine instanceof WorkflowEngineTest);
        assertTrue(node.addTransaction(signed(new ModelDefinitionTransaction(example))));
        // The engine holds the model only once the transaction is committed, so the test waits
        // before running a case against it.
        await(() -> node.workflowEngine.getPetriNet("") != null, "model");
        // A one-element array lets TestRunner report a count back; the assertion reads it as the
        // number of states the case went through.
        int[] results = new int[1];
        new TestRunner(node, example, 0, results).run();
        assertTrue(results[0] >= 5, "a case of the example takes at least five states");
    }

    @Test
    @Order(2)
    void stateTransactionsAreValidatedAgainstTheEngine() throws Exception {
        // The model committed in test 1, so this test fails if run on its own.
        PetriNet known = node.workflowEngine.getPetriNet("");
        // Resubmitting the model already held is refused both by the engine's validation and by
        // addTransaction.
        assertFalse(node.workflowEngine.validateTransaction(signed(new ModelDefinitionTransaction(example))), "duplicate name");
        assertFalse(node.addTransaction(signed(new ModelDefinitionTransaction(example))), "refused by the ordering service");
        PetriNet unknown = PetriNet.createExample();
        unknown.setName("Unknown");
        assertFalse(node.workflowEngine.validateTransaction(signed(new InstanceStateTransaction(new PetriNetInstance(unknown, UUID.randomUUID())))));

        // the two case ids have the same hash code, and so have the two cases
        assertNotEquals(new PetriNetInstance(known, new UUID(1, 2)), new PetriNetInstance(known, new UUID(2, 1)));
        // advanced is a deep copy of initial fired once, so both share one case id; before any
        // state for that id is committed, only an initial state is accepted.
        PetriNetInstance initial = new PetriNetInstance(known, UUID.randomUUID());
        PetriNetInstance advanced = (PetriNetInstance) BlockChainUtils.deepCopy(initial);
        advanced.fire(known.getTransition("Take order"));
        assertFalse(node.workflowEngine.validateTransaction(signed(new InstanceStateTransaction(advanced))), "new case not initial");
        // Once initial is committed, advanced is accepted as one firing past the stored state,
        // while twoSteps, two firings past it, is refused.
        node.addTransaction(signed(new InstanceStateTransaction(initial)));
        await(() -> node.workflowEngine.getPetriNetInstance(known, initial.getId()) != null, "case");
        assertTrue(node.workflowEngine.validateTransaction(signed(new InstanceStateTransaction(advanced))), "one firing");
        PetriNetInstance twoSteps = (PetriNetInstance) BlockChainUtils.deepCopy(advanced);
        twoSteps.fire(known.getTransition("Check account"));
        assertFalse(node.workflowEngine.validateTransaction(signed(new InstanceStateTransaction(twoSteps))), "unreachable");

        PetriNet constrained = PetriNet.createExample();
        constrained.setName("Constrained");
        constrained.getConstraints().add("var1 != 13");
        node.addTransaction(signed(new ModelDefinitionTransaction(constrained)));
        await(() -> node.workflowEngine.getPetriNet("Constrained") != null, "constrained model");
        PetriNetInstance ok = new PetriNetInstance(constrained, UUID.randomUUID());
        assertTrue(node.workflowEngine.validateTransaction(signed(new InstanceStateTransaction(ok))));
        // The fresh case passes, but with var1 set to 13 it breaks the constraint var1 != 13 and
        // is refused.
        ok.getValues().put("var1", 13);
        assertFalse(node.workflowEngine.validateTransaction(signed(new InstanceStateTransaction(ok))), "constraint");
    }

    @Test
    @Order(3)
    void blocksFailingVerificationAreNotAppended() {
        Block head = node.blockService.getMainBranchHead();
        Transaction t = signed(new TestTransaction("x"));
        // The payload is changed after the block is built and signed, so the block must fail
        // verification.
        Block tampered = new Block(head.getHash(), t, head.getSequence() + 1);
        t.payload = "changed";
        node.blockService.receiveBlock(tampered, null);
        // A block with no transaction and a block whose sequence skips one must also be refused;
        // assertSame then shows none of the three moved the head.
        node.blockService.receiveBlock(new Block(head.getHash(), null, head.getSequence() + 1), null);
        node.blockService.receiveBlock(new Block(head.getHash(), signed(new TestTransaction("y")), head.getSequence() + 2), null);
        assertSame(head, node.blockService.getMainBranchHead());

        Transaction s = signed(new TestTransaction("signed"));
        // A deep copy of a signed transaction still verifies, while changing the payload
        // afterwards makes verifyContent false.
        assertTrue(((Transaction) BlockChainUtils.deepCopy(s)).verifyContent());
        s.payload = "tampered";
        assertFalse(s.verifyContent());
    }

    @Test
    @Order(4)
    void peerWithWrongSignatureIsRefused() throws Exception {
        // Connects to replica 0's own port posing as the second entry of its peer list, with a
        // three-byte signature that cannot verify.
        try (Socket s = new Socket("127.0.0.1", node.whoAmI().getPort())) {
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.writeInt(1);
            out.writeObject(node.getPeers().get(1));
            out.writeObject(new byte[] {1, 2, 3});
            out.writeBoolean(false);
            out.flush();
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            // Replica 0 answers with its own four values, the first being 0, then closes the
            // socket, so the next read throws IOException.
            assertEquals(0, in.readInt());
            in.readObject();
            in.readObject();
            in.readBoolean();
            assertThrows(java.io.IOException.class, in::readObject, "connection closed");
        }
        assertFalse(node.activeConnections.containsKey(node.getPeers().get(1)));
    }

    @Test
    @Order(5)
    void secondReplicaJoinsAndFetchesTheBlocksItLacks() throws Exception {
        // Shutdown must leave both state files; the ordering state is copied for replica 1, which
        // has no chain file and so must fetch the blocks from replica 0.
        node.Shutdown();
        assertTrue(new File("Replica0.Blockchain").exists() && new File("Replica0.OrderingState").exists());
        Files.copy(Paths.get("Replica0.OrderingState"), Paths.get("Replica1.OrderingState"), StandardCopyOption.REPLACE_EXISTING);
        // A new replica 0 reads its stored chain back, so its head must not be null.
        node = new P2PNode(0);
        node.init(0);
        Block head = node.blockService.getMainBranchHead();
        assertNotNull(head, "stored chain read back");
        P2PNode second = new P2PNode(1);
        second.init(1);
        try {
            assertTrue(second.blockService.isReady());
            assertEquals(head, second.blockService.getMainBranchHead());
            assertTrue(node.activeConnections.containsKey(second.whoAmI()));
            assertEquals(2, node.orderingServiceServer.getCurrentN());
        } finally {
            // Both replicas are shut down in finally so neither keeps running when an assertion
            // fails; afterwards the view must hold no replicas.
            second.Shutdown();
            node.Shutdown();
        }
        assertEquals(0, new bftsmart.reconfiguration.ServerViewController().getCurrentViewN());
    }
}
