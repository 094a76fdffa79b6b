/*
 * Lists the two steps of ride creation, a form and a receipt, in declaration order.
 */
package midanix.ridemeter.screens.createscheduledride

enum class CreateRideStep {
    FORM,
    RECEIPT,
}
