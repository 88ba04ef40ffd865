/*
 * Runs one replica of a BFT-SMaRt ordering service that turns submitted transactions into a
 * hash-linked sequence of blocks. run() reloads this replica's saved head from disk, then starts a
 * ServiceReplica that uses this object both to execute requests and to recover state. Ordered
 * ADD_TX requests are checked, made into a Block that links to the previous block's hash with the
 * next sequence number, and handed to the node's block service. GET_HEAD returns the current head
 * hash. The head hash and sequence are encoded by getSnapshot, decoded by installSnapshot, and
 * written to a per-replica file after every ADD_TX, on stop and on each snapshot install.
 */
package ca.solbemex.joerg.blockchainWFMS.chain;

import bftsmart.tom.MessageContext;
import bftsmart.tom.ServiceReplica;
import bftsmart.tom.server.defaultservices.DefaultSingleRecoverable;

import ca.solbemex.joerg.blockchainWFMS.main.BlockChainUtils;
import ca.solbemex.joerg.blockchainWFMS.p2p.P2PNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class OrderingServiceServer  extends DefaultSingleRecoverable implements Runnable {
    int replicaId;
    public ServiceReplica replica;
    /**
     * Stays null until the first block exists, so the first block is built with null as its
     * previous hash.
     */
    private byte[] lastHash = null;
    /**
     * Incremented before use, so the first block gets sequence 1.
     */
    private long lastSequence = 0;

    private P2PNode p2pnode;

    public OrderingServiceServer(int id, P2PNode p2pnode) {
        this.replicaId = id;
        this.p2pnode = p2pnode;
    }

    @Override
    public void run() {
        // State is loaded before the replica exists, so any request it delivers builds on the
        // saved head instead of restarting at sequence 1.
        readState();
        // Start BFT service replica. Note that "this" is both the request
        // executor and the recoverer. Requests get channeled through
        // the replica first, then get passed into appExecuteOrdered/Unordered()
        replica = new ServiceReplica(replicaId, this, this);
    }

    private synchronized void readState() {
        // There is one file per replica id, relative to the working directory. On a first start
        // the file is missing, the IOException is only logged, and the head stays null with
        // sequence 0.
        try (ObjectInputStream o = new ObjectInputStream(new FileInputStream("Replica" + replicaId + ".OrderingState"))) {
            // The file holds the byte array from getSnapshot, wrapped as a single object.
            // installSnapshot decodes it and then rewrites the same file through persistState.
            byte[] state = (byte[]) o.readObject();
            installSnapshot(state);
        } catch (IOException e) {
            System.err.println("[OrderingServiceServer] IO Exception while loading ordering state");
        } catch (ClassNotFoundException e) {
            System.err.println("[OrderingServiceServer] Class not found while loading ordering state");
        }
    }

    private synchronized void persistState() {
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream("Replica" + replicaId + ".OrderingState"))) {
            o.writeObject(getSnapshot());
        } catch (IOException e) {
            System.err.println("[OrderingServiceServer] IO Exception while saving ordering state");
        }
    }


    public void stop() {
        // The replica is killed first, so the saved state reflects the last block ordered before
        // shutdown.
        replica.kill();
        persistState();
    }

    public void restart() {
        readState();
        replica.restart();
    }

    private synchronized void createBlock(Transaction tx) {
        // Example: with lastSequence 4, this builds block 5 chained to block 4's hash, and the new
        // hash becomes the head before the block is handed on.
        Block b = new Block(lastHash, tx, ++lastSequence);
        lastHash = b.getHash();

        // hand the block to the block service
        p2pnode.blockService.receiveBlock(b, null);
    }

    /**
     * @return the hash of the new block, or null when the transaction is refused
     */
    private byte[] addTx(Transaction transaction) {
        byte[] added = null;
        // A transaction that fails verifyContent is dropped without a log line, and the method
        // returns null.
        if (transaction.verifyContent()) {
            // if a workflow engine is present, it must also validate the transaction
            if (p2pnode.workflowEngine == null || p2pnode.workflowEngine.validateTransaction(transaction)) {
                // The label only records whether a workflow engine was present; both branches
                // append the block the same way.
                System.out.println((p2pnode.workflowEngine == null ? "[OrderingServiceServer] Replayed" : "[OrderingServiceServer] Added")
                        + " transaction " + transaction.payload.toString());
                createBlock(transaction);
                // createBlock has just set lastHash to the new block's hash, so that hash is what
                // gets returned.
                added = lastHash;
            } else {
                System.err.println("[OrderingServiceServer] Failed to validate transaction "
                        + transaction);
            }
        }
        // The state is written on every call, including refused transactions, where it is
        // unchanged.
        persistState();
        return added;
    }

    @Override
    public String toString() {
        String s = "Ordering Service\n";

        if (this.lastHash != null) {
            s = s.concat("LastHash: " + BlockChainUtils.to64(lastHash));
        } else {
            s = s.concat("LastHash: null");
        }

        s = s.concat(" // LastBlock#: " + lastSequence);
        if (replica != null) {
            s = s.concat("\nCurrent View: " + replica.getReplicaContext().getSVController().getCurrentView());
            s = s.concat(" // Current Quorum: " + replica.getReplicaContext().getSVController().getQuorum());
            s = s.concat(" // BFT: " + replica.getReplicaContext().getStaticConfiguration().isBFT());
        } else {
            // No newline is added before this text, so it follows the sequence number on the same
            // line.
            s = s.concat("Initializing BFT replica");
        }

        return s;
    }

    /**
     * These methods dereference replica, so they only work after run() has created it.
     */
    public int getMaxF() {
        if (replica.getReplicaContext().getStaticConfiguration().isBFT()) {
            // BFT mode needs n >= 3f+1 and crash mode needs n >= 2f+1. For example, n=4 gives f=1
            // in BFT, and n=5 gives f=2 in crash mode.
            return (replica.getReplicaContext().getSVController().getCurrentViewN() - 1) / 3;
        } else {
            return (replica.getReplicaContext().getSVController().getCurrentViewN() - 1) / 2;
        }
    }

    public int maxFOnLeave() {
        if (replica.getReplicaContext().getStaticConfiguration().isBFT()) {
            // This is the same bound computed for n-1 replicas, that is, after one leaves.
            // floorDiv and the clamp keep it at 0 for small views: with n=1, floorDiv(-1,3) is -1,
            // which becomes 0.
            return Math.max(Math.floorDiv(replica.getReplicaContext().getSVController().getCurrentViewN() - 2, 3), 0);
        } else {
            return Math.max(Math.floorDiv(replica.getReplicaContext().getSVController().getCurrentViewN() - 2, 2), 0);
        }
    }

    public int getCurrentF() {
        return replica.getReplicaContext().getSVController().getCurrentViewF();
    }

    public int getCurrentN() {
        return replica.getReplicaContext().getSVController().getCurrentViewN();
    }

    public boolean isBFT() {
        return replica.getReplicaContext().getStaticConfiguration().isBFT();
    }

    @Override
    public void installSnapshot(byte[] state) {
        System.out.println("[OrderingServiceServer] Installing ordering service server snapshot.");
        try (ByteArrayInputStream byteIn = new ByteArrayInputStream(state);
             ObjectInput objIn = BlockChainUtils.peerInputStream(byteIn)) {
            // Fields are read in the order getSnapshot writes them: the hash as an object, then
            // the sequence as a long. A read error is only logged, and the state is still
            // persisted afterwards.
            lastHash = (byte[]) objIn.readObject();
            lastSequence = objIn.readLong();
            System.out.println("[OrderingServiceServer] New ordering service server state: ");
            System.out.println(this.toString());
        } catch (IOException | ClassNotFoundException ex) {
            System.err.println("[OrderingServiceServer] Error while setting ordering service snapshot: " + ex.getMessage());
        }
        persistState();
    }

    @Override
    public byte[] getSnapshot() {
        try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
             ObjectOutput objOut = new ObjectOutputStream(byteOut)) {
            objOut.writeObject(this.lastHash);
            objOut.writeLong(this.lastSequence);
            objOut.flush();
            return byteOut.toByteArray();
        } catch (IOException e) {
            System.err.println("[OrderingServiceServer] Error while getting ordering service snapshot: " + e.getMessage());
            // An empty array cannot be decoded, so installing or reloading it only logs an error.
            return new byte[0];
        }
    }

    /**
     * Process ordered commands: ADD_TX appends a transaction as a new block,
     * GET_HEAD returns the hash of the last block.
     */
    @Override
    public byte[] appExecuteOrdered(byte[] command, MessageContext msgCtx) {
        byte[] reply = null;
        boolean hasReply = false;

        // Locking the block service keeps block creation and the hand-off in receiveBlock from
        // interleaving with other code that locks the same object.
        synchronized (p2pnode.blockService) {
            try (ByteArrayInputStream byteIn = new ByteArrayInputStream(command);
                 ObjectInput objIn = BlockChainUtils.peerInputStream(byteIn);
                 ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                 ObjectOutput objOut = new ObjectOutputStream(byteOut)) {
                // A command starts with the request type object. For ADD_TX it is followed by a
                // serialized Transaction.
                OrderingServiceRequestType reqType = (OrderingServiceRequestType) objIn.readObject();

                switch (reqType) {
                    case ADD_TX:
                        Transaction t = (Transaction) objIn.readObject();
                        byte[] result = addTx(t);
                        // A null result is still written, but it is discarded below because
                        // hasReply stays false.
                        objOut.writeObject(result);
                        // a refused transaction gets an empty reply, which the client reports as not added
                        hasReply = result != null;
                        break;
                    case GET_HEAD:
                        // Before the first block this serializes a null, which still yields a
                        // non-empty reply, unlike a refused ADD_TX.
                        objOut.writeObject(lastHash);
                        hasReply = true;
                        break;
                }
                if (hasReply) {
                    objOut.flush();
                    byteOut.flush();
                    reply = byteOut.toByteArray();
                } else {
                    reply = new byte[0];
                }
            } catch (IOException | ClassNotFoundException e) {
                // On a decoding error the reply stays null rather than an empty array.
                System.err.println("[OrderingServiceServer] Error during appExecuteOrdered" + e.getMessage());
            }
        }
        return reply;
    }

    @Override
    public byte[] appExecuteUnordered(byte[] command, MessageContext msgCtx) {
        byte[] reply = null;
        boolean hasReply = false;

        try (ByteArrayInputStream byteIn = new ByteArrayInputStream(command);
             ObjectInput objIn = BlockChainUtils.peerInputStream(byteIn);
             ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
             ObjectOutput objOut = new ObjectOutputStream(byteOut)) {
            OrderingServiceRequestType reqType = (OrderingServiceRequestType) objIn.readObject();

            // Both request types must be sent ordered. hasReply is never set here, so every
            // unordered request gets an empty reply.
            switch (reqType) {
                case ADD_TX:
                    System.err.println("[OrderingServiceServer] Error during appExecuteUnordered: ADD_TX called");
                    break;
                case GET_HEAD:
                    System.err.println("[OrderingServiceServer] Error during appExecuteUnordered: GET_HEAD called");
                    break;
            }
            if (hasReply) {
                objOut.flush();
                byteOut.flush();
                reply = byteOut.toByteArray();
            } else {
                reply = new byte[0];
            }
        } catch (IOException | ClassNotFoundException e) {
            System.err.println("[OrderingServiceServer] Error during appExecuteOrdered" + e.getMessage());
        }
        return reply;
    }

}
