/*
 * Declares StopsList as an empty class with no members.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet

class StopsList
