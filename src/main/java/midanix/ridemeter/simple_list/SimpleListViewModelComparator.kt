/*
 * Orders rows by text in natural order; compareValues puts rows with null text first.
 */
package midanix.ridemeter.simple_list

import java.util.Comparator

class SimpleListViewModelComparator : Comparator<SimpleListViewModel> {
    override fun compare(o1: SimpleListViewModel, o2: SimpleListViewModel): Int {
        return compareValues(o1.text, o2.text)
    }
}
