/*
 * Starts two real nodes on ports 9101 and 9102, with b dialing a, and runs ordered scenarios
 * against them. The scenarios cover peer admission by CA signature, models mined into both chains,
 * automatic and manual activities of cases, workflow state transactions, and a restart from
 * persisted files. The tests share the nodes and case ids. Because of @Order, each later test
 * relies on the models and cases left by earlier ones. Mining and propagation run on the nodes'
 * own threads, so results are awaited by polling rather than checked at once.
 */
package ca.solbemex.joerg.blockchainWFMS.workflow;

import static org.junit.jupiter.api.Assertions.*;

import ca.solbemex.joerg.blockchainWFMS.CA.CertificateAuthority;
import ca.solbemex.joerg.blockchainWFMS.CA.CryptoUtils;
import ca.solbemex.joerg.blockchainWFMS.CA.PeerCertificate;
import ca.solbemex.joerg.blockchainWFMS.PetriNet.ActivitySpec;
import ca.solbemex.joerg.blockchainWFMS.PetriNet.PetriNet;
import ca.solbemex.joerg.blockchainWFMS.PetriNet.Place;
import ca.solbemex.joerg.blockchainWFMS.PetriNet.Transition;
import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;
import ca.solbemex.joerg.blockchainWFMS.main.BlockChainUtils;
import ca.solbemex.joerg.blockchainWFMS.p2p.P2PNode;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.InitCaseTransaction;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.InstanceStateTransaction;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.ModelDefinitionTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.KeyPairGenerator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Two nodes on 127.0.0.1 in the test's working directory, driven as the WorklistUI drives them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NodeTest {
    static final String HOST = "127.0.0.1";
    P2PNode a;
    P2PNode b;
    /**
     * With the PER_CLASS lifecycle these ids are created once and shared by all the case tests.
     */
    final UUID case1 = UUID.randomUUID();
    final UUID case2 = UUID.randomUUID();

    @SuppressWarnings("unchecked")
    static P2PNode start(int port, Set<String> peers) throws Exception {
        String prefix = HOST + "." + port;
        if (!new File(prefix + ".signature").exists()) {
            // The key and signature files with this prefix are read below, after issuing.
            CertificateAuthority.main(new String[] {"issue", HOST, String.valueOf(port)});
        }
        Set<PeerCertificate> known = ConcurrentHashMap.newKeySet();
        if (new File(prefix + ".knownPeers.js").exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(prefix + ".knownPeers.js"))) {
                known.addAll((Set<PeerCertificate>) in.readObject());
            }
        }
        PeerCertificate me = new PeerCertificate(HOST, port, CryptoUtils.readPublicKey(prefix + ".public.key"),
                CryptoUtils.readSignature(prefix + ".signature"));
        return new P2PNode(known, me, CryptoUtils.readPrivateKey(prefix + ".private.key"), peers);
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Allows up to 90 seconds in total, checking every 200 ms.
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            try {
                if (condition.getAsBoolean()) return;
            } catch (NullPointerException e) {
                // the awaited state is not there yet
            }
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(200);
        }
    }

    static boolean add(P2PNode node, Transaction t) {
        // The originator is set first and the transaction is then signed with the node's key. The
        // result is whether the node's transaction service accepted it.
        t.setOriginator(node.whoAmI());
        node.signTransaction(t);
        return node.transactionService.add(t, node.whoAmI());
    }

    /**
     * A net whose first activity runs Math.log on node a, the second is a work item there. It has no
     * constraints: both nodes would compile ConstraintEval in this one folder at once.
     */
    static PetriNet autoNet() {
        PetriNet net = new PetriNet("Auto");
        Place p1 = new Place(), p2 = new Place(), p3 = new Place();
        Transition log = new Transition("Log");
        log.setActivity(new ActivitySpec("any", HOST, 9101, Set.of("x"), Set.of("y"), "java.lang.Math", "log"));
        Transition approve = new Transition("Approve");
        approve.setActivity(new ActivitySpec("clerk", HOST, 9101, Set.of("y"), Set.of("z"), "", ""));
        net.addTransition(log, new Place[] {p1}, new Place[] {p2});
        net.addTransition(approve, new Place[] {p2}, new Place[] {p3});
        net.setSource(p1);
        net.setSink(p3);
        // x starts at "10.0", so the automatic Log activity produces y = Math.log(10.0), which the
        // case test compares against.
        net.addVariable("x", "java.lang.Double", "10.0");
        net.addVariable("y", "java.lang.Double", "0.0");
        net.addVariable("z", "java.lang.Integer", "0");
        return net;
    }

    @BeforeAll
    void startTwoNodes() throws Exception {
        // Deletes every file of earlier runs whose name starts with "127.0.0.1.91", covering ports
        // 9101, 9102 and 9103. Each run therefore starts with new keys, chains, peers and state.
        for (File f : new File(".").listFiles()) {
            if (f.getName().startsWith(HOST + ".91")) f.delete();
        }
        // The CA is set up before any node issues its certificate in start.
        CertificateAuthority.main(new String[] {"init"});
        a = start(9101, Set.of());
        // Only b gets an extra host, a's address, so b dials a and a learns of b from that
        // connection.
        b = start(9102, Set.of(HOST + ":9101"));
    }

    @AfterAll
    void stop() {
        a.Shutdown();
        b.Shutdown();
    }

    @Test
    @Order(1)
    void peerWithoutCASignatureIsRefused() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(1024);
        java.security.KeyPair k = g.generateKeyPair();
        // The rogue node has its own key pair, but its signature array was not produced by the CA.
        // It is shut down right after trying to join a.
        P2PNode rogue = new P2PNode(ConcurrentHashMap.newKeySet(), new PeerCertificate(HOST, 9103, k.getPublic(), new byte[46]),
                k.getPrivate(), Set.of(HOST + ":9101"));
        rogue.Shutdown();
        // a holds no certificate for 9103, while a and b know each other's certificates.
        assertNull(a.getCertificate(HOST, 9103));
        assertEquals(b.whoAmI(), a.getCertificate(HOST, 9102), "the joined node is a known peer");
        assertEquals(a.whoAmI(), b.getCertificate(HOST, 9101));
    }

    @Test
    @Order(2)
    void definedModelsAreMinedIntoEveryNode() throws Exception {
        PetriNet other = PetriNet.createExample();
        // Each node defines a different model. The await below waits until each node knows the
        // model defined on the other, which shows both blocks reached both chains.
        assertTrue(add(a, new ModelDefinitionTransaction(autoNet())));
        assertTrue(add(b, new ModelDefinitionTransaction(other)));
        await(() -> a.workflowEngine.getPetriNet("Example") != null && b.workflowEngine.getPetriNet("Auto") != null, "models");
        // "Example" is already a known net, so validateTransaction refuses a second definition
        // with that name.
        assertFalse(add(a, new ModelDefinitionTransaction(PetriNet.createExample())), "name already defined");
        // Both nodes end with the same head of the main branch.
        assertEquals(a.blockService.getMainBranchHead().toString(), b.blockService.getMainBranchHead().toString());
    }

    @Test
    @Order(3)
    void newCasesRunAutomaticActivityThenShowWorkItems() throws Exception {
        PetriNet net = a.workflowEngine.getPetriNet("Auto");
        // One case is started from each node, so both nodes' transactions must reach node a before
        // Log can run there.
        assertTrue(add(a, new InstanceStateTransaction(new PetriNetInstance(net, case1))));
        assertTrue(add(b, new InstanceStateTransaction(new PetriNetInstance(net, case2))));
        // Log runs on a by itself once the cases are mined; its results are mined as well
        await(() -> a.workflowEngine.worklistUI.toString().contains("Approve for PN Auto for case " + case2)
                && b.workflowEngine.state.runningInstances.get(case1).getValues().get("y").equals(Math.log(10.0)), "automatic activity");
        // Approve names node a's host and port, so b's worklist never shows it.
        assertFalse(b.workflowEngine.worklistUI.toString().contains("Approve"), "work item names node a");
    }

    private boolean finish(UUID caseId, int z, String... constraints) {
        // Builds the next state from a's stored instance. A deep copy keeps the stored instance
        // untouched. Approve is fired on the copy with output z, and the copy is submitted as an
        // instance state.
        PetriNetInstance pni = a.workflowEngine.state.runningInstances.get(caseId);
        ActivityInstance ai = new ActivityInstance(pni, pni.getNet().getTransition("Approve"));
        PetriNetInstance newPNI = (PetriNetInstance) BlockChainUtils.deepCopy(pni);
        newPNI.getNet().getConstraints().addAll(Set.of(constraints));
        ai.setPNI(newPNI);
        ai.setOutputValues(Map.of("z", (Serializable) z));
        newPNI.fire(ai.getTransition());
        return add(a, new InstanceStateTransaction(newPNI));
    }

    @Test
    @Order(4)
    void finishedWorkItemsAdvanceTheCasesEverywhere() throws Exception {
        // the constraint stands only in the refused state's net, so node a alone validates it
        assertFalse(finish(case1, 13, "z != 13"), "constraint z != 13");
        // Case 1 finishes with z = 5 and case 2 with z = 6.
        assertTrue(finish(case1, 5));
        assertTrue(finish(case2, 6));
        for (P2PNode node : new P2PNode[] {a, b}) {
            await(() -> node.workflowEngine.state.runningInstances.get(case1).isDone()
                    && node.workflowEngine.state.runningInstances.get(case2).isDone(), "cases done");
            // z is 5 on both nodes, so the refused value 13 never reached either state.
            assertEquals(5, node.workflowEngine.state.runningInstances.get(case1).getValues().get("z"));
        }
        PetriNet unknown = PetriNet.createExample();
        unknown.setName("Unknown");
        // No net named "Unknown" is known, so validation stops at the net lookup and refuses the
        // case.
        assertFalse(add(a, new InstanceStateTransaction(new PetriNetInstance(unknown, UUID.randomUUID()))));
    }

    @Test
    @Order(5)
    void workflowStateTransactionsAreValidatedMinedAndApplied() throws Exception {
        // Starting a case of an unknown net is refused by the state's validation.
        assertFalse(add(a, new InitCaseTransaction(new InitCaseTransaction.NetNameAndCaseId("Unknown", UUID.randomUUID()))));
        UUID c = UUID.randomUUID();
        assertTrue(add(a, new InitCaseTransaction(new InitCaseTransaction.NetNameAndCaseId("Example", c))));
        assertTrue(add(b, new ca.solbemex.joerg.blockchainWFMS.chain.TestTransaction("pad")));
        // The case id appears in both nodes' running instances only once the init transaction has
        // been mined and applied.
        await(() -> a.workflowEngine.state.runningInstances.containsKey(c) && b.workflowEngine.state.runningInstances.containsKey(c), "init case");
    }

    @Test
    @Order(6)
    void restartedNodeComesBackWithChainPeersAndState() throws Exception {
        // The head is recorded before shutdown. The restarted node must rebuild the same head from
        // disk, still know a, still hold case 1 as done, and still know the "Auto" model.
        String head = b.blockService.getMainBranchHead().toString();
        b.Shutdown();
        // No extra hosts are given, so b can reach a only through the known peers it saved, which
        // start reads back.
        b = start(9102, Set.of());
        assertEquals(head, b.blockService.getMainBranchHead().toString());
        assertEquals(a.whoAmI(), b.getCertificate(HOST, 9101));
        assertTrue(b.workflowEngine.state.runningInstances.get(case1).isDone());
        assertNotNull(b.workflowEngine.getPetriNet("Auto"));
        // a learns of b again only after b has reconnected.
        await(() -> a.getCertificate(HOST, 9102) != null, "reconnect");
    }
}
