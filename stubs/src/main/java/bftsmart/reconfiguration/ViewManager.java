// Stand-in for BFT-SMaRt's ViewManager: collects view changes and applies them to the view of this
// process; fails as the real one does when no replica is running to take them.
package bftsmart.reconfiguration;

import java.util.ArrayList;
import java.util.List;

public class ViewManager {
    private final List<Integer> added = new ArrayList<>();
    private final List<Integer> removed = new ArrayList<>();
    private Integer f;

    public ViewManager(String configHome, Object keyLoader) {
    }

    public void addServer(int id, String host, int port) {
        added.add(id);
    }

    public void removeServer(int id) {
        removed.add(id);
    }

    public void setF(int f) {
        this.f = f;
    }

    public void executeUpdates() {
        if (new ServerViewController().getCurrentViewN() == 0) {
            throw new RuntimeException("No view is operating");
        }
        ServerViewController.update(added, removed, f);
    }

    public void close() {
    }
}
