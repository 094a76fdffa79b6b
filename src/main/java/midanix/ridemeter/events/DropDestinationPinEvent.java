/*
 * Declares an event with a destination accessor typed as a map LatLng.
 */
package midanix.ridemeter.events;

import com.google.android.gms.maps.model.LatLng;

public class DropDestinationPinEvent {
    public LatLng getDestination() {
        throw null;
    }
}
