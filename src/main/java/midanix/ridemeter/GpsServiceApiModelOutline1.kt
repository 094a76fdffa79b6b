/*
 * Declares a second empty internal class, also without any members.
 */
package midanix.ridemeter

internal class GpsServiceApiModelOutline1
