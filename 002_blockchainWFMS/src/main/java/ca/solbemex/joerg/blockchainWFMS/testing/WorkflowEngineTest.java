package ca.solbemex.joerg.blockchainWFMS.testing;

import ca.solbemex.joerg.blockchainWFMS.chain.Block;
import ca.solbemex.joerg.blockchainWFMS.p2p.P2PNode;
import ca.solbemex.joerg.blockchainWFMS.workflow.WorkflowEngine;

/**
 * The workflow engine of the throughput test: wakes the test runners waiting on it after each block.
 */
public class WorkflowEngineTest extends WorkflowEngine {

	public WorkflowEngineTest(P2PNode p2pnode) {
		super(p2pnode);
	}

	@Override
	protected synchronized void receiveBlock(Block b) {
		super.receiveBlock(b);
		notifyAll();
	}
}
