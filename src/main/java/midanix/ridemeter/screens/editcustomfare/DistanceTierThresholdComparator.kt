/*
 * Orders distance tiers by threshold in ascending order, so sorting puts the lowest threshold
 * first.
 */
package midanix.ridemeter.screens.editcustomfare

import java.util.Comparator

import midanix.ridemeter.models.DistanceTier

class DistanceTierThresholdComparator : Comparator<DistanceTier> {
    override fun compare(o1: DistanceTier, o2: DistanceTier): Int {
        return compareValues(o1.threshold, o2.threshold)
    }
}
