/*
 * One value-proposition row; link defaults to null when omitted.
 */
package midanix.ridemeter.managesubscription

data class SubscriptionValueProp(val isChecked: Boolean, val valueProp: String, val link: String? = null)
