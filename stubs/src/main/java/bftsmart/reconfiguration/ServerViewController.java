// Stand-in for BFT-SMaRt's ServerViewController: the current view is the replicas of this process
// plus those a ViewManager added, with the f set through a ViewManager.
package bftsmart.reconfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ServerViewController {
    private static final TreeSet<Integer> MEMBERS = new TreeSet<>();
    private static int f = 0;

    static synchronized void update(List<Integer> added, List<Integer> removed, Integer newF) {
        MEMBERS.addAll(added);
        MEMBERS.removeAll(removed);
        if (newF != null) {
            f = newF;
        }
    }

    public static void join(int id) {
        update(List.of(id), List.of(), null);
    }

    public static void leave(int id) {
        update(List.of(), List.of(id), null);
    }

    public List<Integer> getCurrentView() {
        synchronized (ServerViewController.class) {
            return new ArrayList<>(MEMBERS);
        }
    }

    public int getCurrentViewN() {
        return getCurrentView().size();
    }

    public int getCurrentViewF() {
        synchronized (ServerViewController.class) {
            return f;
        }
    }

    public int getQuorum() {
        return (getCurrentViewN() + getCurrentViewF()) / 2 + 1;
    }
}
