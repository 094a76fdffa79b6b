package midanix.ridemeter.common.util

object AddressUtils {
    /**
     * Extract a shorter version of the address by taking only the first part and first line
     * Example: "100 Example St, Apt A, Springfield, CA" becomes "100 Example St, Apt A"
     */
    fun extractStreetAddress(fullAddress: String?): String? {
        if (fullAddress.isNullOrBlank()) return null

        val parts = fullAddress.split(",").map { it.trim() }
        if (parts.isEmpty()) return fullAddress

        val firstPart = parts[0]

        // Check if there's an apartment/suite/unit part in the second position
        if (parts.size > 1) {
            val secondPart = parts[1]
            // Look for common apartment/unit indicators
            val aptPattern = """(?i)(suite|unit|apt|apartment|#|ste)""".toRegex(RegexOption.IGNORE_CASE)

            if (secondPart.contains(aptPattern)) {
                return "$firstPart, $secondPart"
            }
        }

        return firstPart
    }
}
