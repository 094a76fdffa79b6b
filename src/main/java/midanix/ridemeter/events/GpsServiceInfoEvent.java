/*
 * Bundles the values passed to its constructor; getters expose only the location list and ride
 * service. The list reference is stored as given, so later changes by the sender show through.
 */
package midanix.ridemeter.events;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import midanix.ridemeter.models.Fare;
import midanix.ridemeter.models.Loc;
import midanix.ridemeter.models.RideService;

public class GpsServiceInfoEvent {
    private List<Loc> locations;
    private LatLng destination;
    private RideService rideService;
    private Fare fare;

    public GpsServiceInfoEvent(List<Loc>locations, LatLng destination, RideService rideService, Fare fare) {
        this.locations = locations;
        this.destination = destination;
        this.rideService = rideService;
        this.fare = fare;
    }

    public List<Loc> getLocations() {
        return locations;
    }

    public RideService getRideService() {
        return rideService;
    }
}
