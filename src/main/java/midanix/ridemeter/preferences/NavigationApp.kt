/*
 * Stored values are read back through valueOf, so constant names must stay unchanged.
 */
package midanix.ridemeter.preferences

enum class NavigationApp {
  METER,
  GOOGLE_MAPS,
  WAZE;
}
