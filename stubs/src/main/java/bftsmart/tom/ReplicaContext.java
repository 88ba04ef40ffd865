// Stand-in for BFT-SMaRt's ReplicaContext: the view controller and configuration of a replica.
package bftsmart.tom;

import bftsmart.reconfiguration.ServerViewController;
import bftsmart.reconfiguration.util.Configuration;

/**
 * Keeps a replica's view controller and configuration, set once, for its getters.
 */
public class ReplicaContext {
    private final ServerViewController svController;
    private final Configuration staticConfiguration;

    ReplicaContext(ServerViewController svController, Configuration staticConfiguration) {
        this.svController = svController;
        this.staticConfiguration = staticConfiguration;
    }

    public ServerViewController getSVController() {
        return svController;
    }

    public Configuration getStaticConfiguration() {
        return staticConfiguration;
    }
}
