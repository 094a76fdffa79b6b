/*
 * Holds one ride's city, surge, distance, minutes, fare totals and path points, and turns them
 * into a Trip through convertToTrip.
 */
package midanix.ridemeter.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

public class Ride {
  private String city;
  private float surge;
  private float miles;
  private float minutes;
  private float totalFare;
  private Fare fare;

  private List<LatLng> latLngList;

  public Trip convertToTrip() {
    List<Loc> locs = new ArrayList<>();
    if (latLngList != null) {
      for (LatLng latLng : latLngList) {
        locs.add(new Loc(latLng.latitude, latLng.longitude, 0d));
      }
    }
    // Minutes are cast to long, which truncates (12.7 becomes 12); start time is 0; the path is
    // polyline-encoded, and a null path list is encoded as an empty list.
    return new Trip(getMiles(), (long)minutes, 0, fare, null, null, null, PolyUtil.encode(latLngList != null ? latLngList : new ArrayList<LatLng>()), null, true, null, false, false, null, null, false, null, "", null, null, null);
  }

  public String getCity() {
    return city;
  }

  public Fare getFare() {
    return fare;
  }

  public List<LatLng> getLatLngList() {
    return latLngList;
  }

  public float getMiles() {
    return miles;
  }

  public float getMinutes() {
    return minutes;
  }

  public float getSurge() {
    return surge;
  }

  public float getTotalFare() {
    return totalFare;
  }
}
