/*
 * Holds the editable profile names and compares them after trimming, so spaces added only at
 * either end do not count as a change.
 */
package midanix.ridemeter.screens.profile

data class EditingUser(
    val fullName: String = "",
    val businessName: String = "",
) {
    fun isContentEqual(other: EditingUser): Boolean {
        return fullName.trim() == other.fullName.trim() && businessName.trim() == other.businessName.trim()
    }

    fun isDifferent(other: EditingUser): Boolean = !isContentEqual(other)

    /**
     * For example, " x" and "x" are not different.
     */
    fun isFullNameDifferent(other: EditingUser): Boolean = !(fullName.trim() == other.fullName.trim())

    fun isBusinessNameDifferent(other: EditingUser): Boolean = !(businessName.trim() == other.businessName.trim())
}
