/*
 * An event pairing two RideService values, which are set once in the constructor. Each getter
 * returns one of them as stored, and neither is checked for null.
 */
package midanix.ridemeter.events;

import midanix.ridemeter.models.RideService;

public class FareInfoEvent {
    private RideService uberRideService;
    private RideService lyftRideService;

    public FareInfoEvent(RideService uberRideService, RideService lyftRideService) {
        this.uberRideService = uberRideService;
        this.lyftRideService = lyftRideService;
    }

    public RideService getLyftRideService() {
        return lyftRideService;
    }

    public RideService getUberRideService() {
        return uberRideService;
    }
}
