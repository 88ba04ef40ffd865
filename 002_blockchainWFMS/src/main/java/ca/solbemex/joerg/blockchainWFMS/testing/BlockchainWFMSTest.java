package ca.solbemex.joerg.blockchainWFMS.testing;

import ca.solbemex.joerg.blockchainWFMS.PetriNet.PetriNet;
import ca.solbemex.joerg.blockchainWFMS.chain.TestTransaction;
import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;
import ca.solbemex.joerg.blockchainWFMS.p2p.P2PNode;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.ModelDefinitionTransaction;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BlockchainWFMSTest {

  private int nTests = 100; // Total number of testrun, distributed over nThreads
  private int nThreads = 4; //number of threads to submit testruns from
  private P2PNode myP2PNode;
  private String fname = "example.bws"; // file name to read in

  private BlockchainWFMSTest(P2PNode node) {
    myP2PNode = node;
  }

  private int padTx() { // submit nThreads padding transactions
    int i = 0;
    for (i = 0; i < nThreads; i++) {
      Transaction t = new TestTransaction("Hello");
      t.setOriginator(myP2PNode.whoAmI());
      myP2PNode.signTransaction(t);
      myP2PNode.addTransaction(t);
    }
    return i;
  }

  private void runTest() {
    int txCount = 0;
    //Read petri net from file
    PetriNet pn = new PetriNet("");
    pn.readFromFile(fname);
    //add PN to Chain
    Transaction t = new ModelDefinitionTransaction(pn);
    t.setOriginator(myP2PNode.whoAmI());
    myP2PNode.signTransaction(t);
    myP2PNode.addTransaction(t);
    //pad Tx
    padTx();
    //Distribute testruns to testthreads
    ExecutorService threadPool = Executors.newFixedThreadPool(nThreads);
    int[] resultPool = new int[nTests];
    long startTime = System.currentTimeMillis();
    System.out.println("Starting test at: " + startTime);
    for (int i = 0; i < nTests; i++) {
      threadPool.execute(new TestRunner(myP2PNode, pn, i, resultPool));
    }
    threadPool.shutdown(); //wait for test completion
    while (!threadPool.isTerminated()) {
      try {
        threadPool.awaitTermination(1, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
      }
    }
    long endTime = System.currentTimeMillis();
    //Collect and print results
    for (int i = 0; i < resultPool.length; i++) {
      txCount += resultPool[i];
    }
    System.out.println("Ending test at: " + endTime);
    System.out.println("Transaction count: " + txCount);
    System.out.println("Tps: " + (1000f * txCount) / (endTime - startTime));
  }

  public static void main(String[] args) {
    int replicaNum = 0;
    boolean generate = false;
    if (args.length < 2) {
      System.err.println("Must provide your replica number and whether to generate Tx");
      System.exit(-1);
    }
    try {
      replicaNum = Integer.parseInt(args[0]);
    } catch (NumberFormatException e) {
      System.err.println("First argument must be integer");
      System.exit(-1);
    }
    generate = Boolean.parseBoolean(args[1]);
    P2PNode myP2PNode = new P2PNode(replicaNum); // initialize the p2p node for this replica
    myP2PNode.init(replicaNum); //bring p2p node up
    if (generate) {
      System.out.println("Press any key to start generating Tx.");
      try {
        System.in.read(); //wait for key press
      } catch (IOException e) {
        e.printStackTrace();
      }
      BlockchainWFMSTest test = new BlockchainWFMSTest(myP2PNode); //create and run test
      test.runTest();
      System.out.println("Test done. Press a key to end.");
      try {
        System.in.read(); //wait for key press
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      System.out.println("Not generating Tx. Press a key to end.");
      try {
        System.in.read(); //wait for key press
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    myP2PNode.Shutdown();
    System.exit(0);
  }
}
