// Stand-in for BFT-SMaRt's DefaultSingleRecoverable: the service a ServiceReplica hands requests to.
package bftsmart.tom.server.defaultservices;

import bftsmart.tom.MessageContext;

public abstract class DefaultSingleRecoverable {

    public abstract void installSnapshot(byte[] state);

    public abstract byte[] getSnapshot();

    public abstract byte[] appExecuteOrdered(byte[] command, MessageContext msgCtx);

    public abstract byte[] appExecuteUnordered(byte[] command, MessageContext msgCtx);
}
