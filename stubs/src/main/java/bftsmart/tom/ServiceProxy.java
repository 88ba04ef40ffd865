// Stand-in for BFT-SMaRt's ServiceProxy: orders requests for the replicas running in this process.
package bftsmart.tom;

public class ServiceProxy {
    private final int clientId;

    public ServiceProxy(int clientId) {
        this.clientId = clientId;
    }

    /**
     * Hands the request to each replica of this process, one request at a time, and returns the
     * reply of the replica with this client's id, or of the first one; null when none runs.
     */
    public byte[] invokeOrdered(byte[] request) {
        synchronized (ServiceReplica.RUNNING) {
            byte[] reply = null;
            for (ServiceReplica replica : ServiceReplica.RUNNING.values().toArray(new ServiceReplica[0])) {
                byte[] r = replica.execute(request);
                if (reply == null || ServiceReplica.RUNNING.get(clientId) == replica) {
                    reply = r;
                }
            }
            return reply;
        }
    }
}
