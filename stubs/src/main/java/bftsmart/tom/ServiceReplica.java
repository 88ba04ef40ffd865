// Stand-in for BFT-SMaRt's ServiceReplica: a replica of this process. While it runs, the requests
// of the process's ServiceProxy objects are handed to it in order, one at a time.
package bftsmart.tom;

import bftsmart.reconfiguration.ServerViewController;
import bftsmart.reconfiguration.util.Configuration;
import bftsmart.tom.server.defaultservices.DefaultSingleRecoverable;

import java.util.Map;
import java.util.TreeMap;

public class ServiceReplica {
    static final Map<Integer, ServiceReplica> RUNNING = new TreeMap<>();

    private final int id;
    private final DefaultSingleRecoverable executable;
    private final ReplicaContext context;

    public ServiceReplica(int id, DefaultSingleRecoverable executable, DefaultSingleRecoverable recoverable) {
        this.id = id;
        this.executable = executable;
        this.context = new ReplicaContext(new ServerViewController(), new Configuration(id, null));
        restart();
    }

    public void kill() {
        synchronized (RUNNING) {
            RUNNING.remove(id);
            ServerViewController.leave(id);
        }
    }

    public void restart() {
        synchronized (RUNNING) {
            RUNNING.put(id, this);
            ServerViewController.join(id);
        }
    }

    public ReplicaContext getReplicaContext() {
        return context;
    }

    byte[] execute(byte[] request) {
        return executable.appExecuteOrdered(request, new MessageContext());
    }
}
