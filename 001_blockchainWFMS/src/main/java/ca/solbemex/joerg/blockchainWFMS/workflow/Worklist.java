package ca.solbemex.joerg.blockchainWFMS.workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * The work items of this node: activity instances waiting for a user.
 */
public class Worklist {
    private final List<ActivityInstance> items = new ArrayList<>();

    public synchronized void put(ActivityInstance activityInstance) {
        items.remove(activityInstance);
        items.add(activityInstance);
    }

    /**
     * @return the work item of the case for the activity, or null if there is none
     */
    public synchronized ActivityInstance get(String caseId, String activityName) {
        for (ActivityInstance ai : items) {
            if (ai.getCaseId().toString().equals(caseId) && ai.getTransition().getName().equals(activityName)) {
                return ai;
            }
        }
        return null;
    }

    public synchronized void remove(ActivityInstance activityInstance) {
        items.remove(activityInstance);
    }

    public synchronized void removeCase(String caseId) {
        items.removeIf(ai -> ai.getCaseId().toString().equals(caseId));
    }

    @Override
    public synchronized String toString() {
        StringBuilder s = new StringBuilder("Worklist:\n");
        for (ActivityInstance ai : items) {
            s.append("  ").append(ai.toString()).append("\n");
        }
        return s.toString();
    }
}
