/*
 * Starts one peer node from the command line. It loads this node's private key, public key and CA
 * signature from files prefixed host.port, and refuses to start unless the certificate verifies
 * against the CA key. It then loads any saved known peers, builds a P2PNode with extra peers taken
 * from the arguments, and runs until Enter.
 */
package ca.solbemex.joerg.blockchainWFMS.main;

import ca.solbemex.joerg.blockchainWFMS.CA.CryptoUtils;
import ca.solbemex.joerg.blockchainWFMS.CA.PeerCertificate;
import ca.solbemex.joerg.blockchainWFMS.p2p.P2PNode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts a node: {@code BlockChainWFMSUI <host> <port> [peerhost:peerport ...]}, in the working
 * directory that holds CAPublic.key and this node's files from the certificate authority tool.
 * Enter on the console shuts the node down.
 */
public class BlockChainWFMSUI {

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Usage: BlockChainWFMSUI <host> <port> [peerhost:peerport ...]");
			System.exit(1);
		}
		String host = args[0];
		// Parsing normalises the port the same way the certificate tool does. An argument of 08080
		// gives the prefix host.8080 in both tools, so the file names match.
		Integer port = Integer.valueOf(args[1]);
		String prefix = host + "." + port;
		PrivateKey signingKey = CryptoUtils.readPrivateKey(prefix + ".private.key");
		PeerCertificate me = new PeerCertificate(host, port, CryptoUtils.readPublicKey(prefix + ".public.key"),
				CryptoUtils.readSignature(prefix + ".signature"));
		if (signingKey == null || !me.verifySignature()) {
			System.err.println("No valid certificate for " + host + ":" + port + ", issue one with the certificate authority tool");
			System.exit(1);
		}
		Set<PeerCertificate> knownPeers = ConcurrentHashMap.newKeySet();
		// A missing or unreadable file is not fatal. The node starts with only the peers given as
		// arguments.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(prefix + ".knownPeers.js"))) {
			knownPeers.addAll((Set<PeerCertificate>) in.readObject());
		} catch (IOException | ClassNotFoundException e) {
			System.err.println("No known peers loaded");
		}
		// Arguments after the port are kept as peerhost:peerport strings, and repeats collapse in
		// the set.
		Set<String> additionalHosts = new HashSet<String>(Arrays.asList(args).subList(2, args.length));
		P2PNode node = new P2PNode(knownPeers, me, signingKey, additionalHosts);
		System.out.println("Node " + host + ":" + port + " is up. Press Enter to shut it down.");
		// Blocks the main thread. End of input also returns, and System.exit then stops any
		// threads the node left running.
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		node.Shutdown();
		System.exit(0);
	}
}
