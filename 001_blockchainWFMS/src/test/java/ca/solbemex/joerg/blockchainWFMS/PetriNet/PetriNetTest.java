/*
 * Checks that a net written to a file reads back with the same places, transitions, activities,
 * variables and constraints. Also checks that a missing file and a foreign XML file are refused,
 * and that a DSA signature over a serialized object verifies only with the matching key and
 * unchanged content.
 */
package ca.solbemex.joerg.blockchainWFMS.PetriNet;

import static org.junit.jupiter.api.Assertions.*;

import ca.solbemex.joerg.blockchainWFMS.CA.CryptoUtils;

import java.io.PrintWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class PetriNetTest {

    @Test
    void writtenNetReadsBackTheSame() {
        PetriNet net = PetriNet.createExample();
        // The extra constraint and variable make the round trip cover more than createExample
        // supplies.
        net.getConstraints().add("var1 < 13 && var2.length() > 0");
        net.addVariable("due", "java.util.Date", "");
        assertTrue(net.writeToFile("roundtrip.bws"));
        // The reading net keeps its own name, so only the structure and data come from the file.
        PetriNet read = new PetriNet("Loaded");
        assertTrue(read.readFromFile("roundtrip.bws"));

        assertEquals("Loaded", read.getName());
        assertEquals(net.getPlaces(), read.getPlaces());
        assertEquals(net.getTransitions(), read.getTransitions());
        assertEquals(net.getSource(), read.getSource());
        assertEquals(net.getSink(), read.getSink());
        for (Transition t : net.getTransitions()) {
            assertEquals(net.getPreset(t), read.getPreset(t));
            assertEquals(net.getPostset(t), read.getPostset(t));
            ActivitySpec a = t.getActivity();
            // The transition is looked up by name in the read net, so its activity is compared
            // field by field with the written one.
            ActivitySpec b = read.getTransition(t.getName()).getActivity();
            assertEquals(a.getRole(), b.getRole());
            assertEquals(a.getHost(), b.getHost());
            assertEquals(a.getPort(), b.getPort());
            assertEquals(a.getInputs(), b.getInputs());
            assertEquals(a.getOutputs(), b.getOutputs());
            assertEquals(a.getExecClass(), b.getExecClass());
            assertEquals(a.getExecMethod(), b.getExecMethod());
        }
        // the same place objects throughout, so the sink is found by reference
        assertSame(read.getSink(), read.getPostset(read.getTransition("Dispatch")).first());
        assertEquals(net.getVariables(), read.getVariables());
        assertEquals(net.getInitialValues(), read.getInitialValues());
        assertEquals(net.getConstraints(), read.getConstraints());
        // "Aa" and "BB" have the same hash code, and so have these two nets
        assertNotEquals(new PetriNet("Aa"), new PetriNet("BB"));
    }

    @Test
    void missingOrForeignFilesAreRefused() throws Exception {
        assertFalse(new PetriNet("x").readFromFile("no-such-file.bws"));
        // The XML is well formed but has an unexpected root element, so the refusal comes from the
        // content and not from a parse error.
        try (PrintWriter out = new PrintWriter("foreign.xml")) {
            out.println("<?xml version=\"1.0\"?><Catalog><Place id=\"1\"/></Catalog>");
        }
        assertFalse(new PetriNet("x").readFromFile("foreign.xml"));
    }

    @Test
    void signedObjectVerifiesOnlyWithItsKeyAndContent() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(1024);
        KeyPair mine = g.generateKeyPair();
        KeyPair other = g.generateKeyPair();
        // The list is mutable, so adding "c" later changes the serialized content that the
        // signature covered.
        ArrayList<String> obj = new ArrayList<>(java.util.List.of("a", "b"));
        byte[] sig = CryptoUtils.signObject(obj, mine.getPrivate());
        assertTrue(CryptoUtils.verifyObjectSignature(obj, sig, mine.getPublic()));
        // The same signature fails with the public key of a different pair.
        assertFalse(CryptoUtils.verifyObjectSignature(obj, sig, other.getPublic()));
        obj.add("c");
        assertFalse(CryptoUtils.verifyObjectSignature(obj, sig, mine.getPublic()));
    }
}
