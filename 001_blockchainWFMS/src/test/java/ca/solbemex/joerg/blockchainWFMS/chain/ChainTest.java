/*
 * Tests three things. Signed transactions and messages still verify after a serialized deep copy,
 * and fail once content or key changes. A block's hash and Merkle root are recomputed identically
 * on a copy, and the root changes when a transaction is dropped. TreeNode finds the common
 * ancestor of two branches and reports a node's height.
 */
package ca.solbemex.joerg.blockchainWFMS.chain;

import static org.junit.jupiter.api.Assertions.*;

import ca.solbemex.joerg.blockchainWFMS.CA.PeerCertificate;
import ca.solbemex.joerg.blockchainWFMS.main.BlockChainUtils;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.Message;
import ca.solbemex.joerg.blockchainWFMS.p2p.messages.TestMessage;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChainTest {

    private static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    @Test
    void transactionAndMessageSignatures() throws Exception {
        KeyPair k = keys();
        PeerCertificate cert = new PeerCertificate("127.0.0.1", 9999, k.getPublic(), new byte[] {1});
        Transaction t = new TestTransaction("hello");
        t.setOriginator(cert);
        assertFalse(t.verifyContent(), "unsigned");
        t.signContent(k.getPrivate());
        // The deep copy goes through serialization, like an object received from a peer, and its
        // signature still checks.
        assertTrue(((Transaction) BlockChainUtils.deepCopy(t)).verifyContent());
        t.payload = "tampered";
        assertFalse(t.verifyContent());

        Message m = new TestMessage(1);
        m.setSender(cert);
        assertFalse(m.verifyContent(), "unsigned");
        m.signContent(k.getPrivate());
        assertTrue(((Message) BlockChainUtils.deepCopy(m)).verifyContent());
        // The new certificate holds the public key of a fresh pair, so the signature made with k's
        // private key no longer verifies.
        m.setSender(new PeerCertificate("127.0.0.1", 9999, keys().getPublic(), new byte[] {1}));
        assertFalse(m.verifyContent(), "other key");
    }

    @Test
    void blockHashesTheSameAfterCrossingTheNetwork() {
        Block b = new Block(new byte[] {1, 2}, List.of(new TestTransaction("a"), new TestTransaction("b"), new TestTransaction("c")), 7);
        Block copy = (Block) BlockChainUtils.deepCopy(b);
        assertArrayEquals(b.getHash(), copy.calculateHash());
        assertArrayEquals(b.getMerkleRoot(), copy.calculateMerkleRoot());
        copy.getTransactions().remove(2);
        assertFalse(Arrays.equals(b.getMerkleRoot(), copy.calculateMerkleRoot()));
    }

    @Test
    void commonAncestorOfBranches() {
        TreeNode<String> root = new TreeNode<>(null, "g");
        TreeNode<String> a1 = new TreeNode<>(root, "a1");
        // a2 is the node "a3", whose parent "a2" hangs under a1. Its height is 3: root to a1 to a2
        // to a3, three steps.
        TreeNode<String> a2 = new TreeNode<>(new TreeNode<>(a1, "a2"), "a3");
        TreeNode<String> b2 = new TreeNode<>(a1, "b2");
        assertSame(a1, a2.commonAncestor(b2));
        assertSame(a1, b2.commonAncestor(a2));
        assertEquals(3, a2.getHeight());
        // A node from a separate tree shares no ancestor with a2, so the result is null.
        assertNull(a2.commonAncestor(new TreeNode<>(null, "other")));
    }
}
