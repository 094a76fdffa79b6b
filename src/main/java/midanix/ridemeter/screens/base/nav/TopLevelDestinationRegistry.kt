package midanix.ridemeter.screens.base.nav

/**
 * Registry to track which routes are top-level destinations.
 * Used by navigateTo() to pop up to the start destination with saved and restored state.
 */
object TopLevelDestinationRegistry {
    private val topLevelRoutes = mutableSetOf<String>()

    /**
     * Register a route as a top-level destination.
     */
    fun registerTopLevelRoute(route: String) {
        topLevelRoutes.add(route)
    }

    /**
     * Check if a route is registered as top-level.
     */
    fun isTopLevelRoute(route: Any): Boolean {
        // The key is the route's qualified class name, so registrations must use that form.
        // toString is used only when the class has no qualified name.
        val routeString = route::class.qualifiedName ?: route.toString()
        return topLevelRoutes.contains(routeString)
    }
}
