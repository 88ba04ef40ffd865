package ca.solbemex.joerg.blockchainWFMS.main;

/**
 * Settings of a part 002 node.
 */
public class BlockChainWFMSConfig {
	/** The P2P port of a replica is its consensus port plus portDiff. */
	public static final int portDiff = 1000;
	/** At most this many peer connections are kept. */
	public static final int maxConnections = 8;
	/** At most this many new blocks wait for the workflow engine. */
	public static final int blockQueueSize = 100;
}
