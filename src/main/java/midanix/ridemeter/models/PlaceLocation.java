/*
 * Holds a single geometry value, exposed only through its getter.
 */
package midanix.ridemeter.models;

public class PlaceLocation {
  private GeometryFromGoogle geometry;

  public GeometryFromGoogle getGeometry() {
    return geometry;
  }
}
