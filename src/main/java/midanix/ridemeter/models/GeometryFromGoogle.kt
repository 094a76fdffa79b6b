/*
 * Wraps a nullable LocationFromGoogle that outside code can read but never set.
 */
package midanix.ridemeter.models

class GeometryFromGoogle {
    var location: LocationFromGoogle? = null
        private set
}
