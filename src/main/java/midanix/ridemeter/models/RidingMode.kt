/*
 * Declares three fixed riding modes: ESTIMATE, METER and SCHEDULED.
 */
package midanix.ridemeter.models

enum class RidingMode {
    ESTIMATE, METER, SCHEDULED
}
