/*
 * An event wrapping a list of Surge values; the same list reference is kept and returned.
 */
package midanix.ridemeter.events;

import java.util.List;

import midanix.ridemeter.models.Surge;

public class SurgeEstimateEvent {
    private List<Surge> surgeList;

    public SurgeEstimateEvent(List<Surge> surgeList) {
        this.surgeList = surgeList;
    }

    public List<Surge> getSurgeList() {
        return surgeList;
    }
}
