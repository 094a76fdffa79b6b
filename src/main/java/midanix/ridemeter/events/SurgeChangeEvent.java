/*
 * An event carrying one surge multiplier, fixed at construction.
 */
package midanix.ridemeter.events;

public class SurgeChangeEvent {
    private float surgeMultiplier;

    public SurgeChangeEvent(float surgeMultiplier) {
        this.surgeMultiplier = surgeMultiplier;
    }

    public float getSurgeMultiplier() {
        return surgeMultiplier;
    }
}
