package midanix.ridemeter.screens.ridingv2

import androidx.fragment.app.FragmentActivity
import com.google.android.libraries.navigation.NavigationApi
import com.google.android.libraries.navigation.Navigator

/**
 * Singleton manager to ensure we only ever have one Navigator instance.
 */
class NavigationManager private constructor() {
    /**
     * Kept until clearNavigator; getOrInitializeNavigator hands this same instance to every later
     * caller.
     */
    private var navigatorInstance: Navigator? = null
    /**
     * While true, further getOrInitializeNavigator calls return without invoking either of their
     * callbacks.
     */
    private var isInitializing = false
    private var hasInitializedOnce = false

    companion object {
        private var instance: NavigationManager? = null

        fun getInstance(): NavigationManager {
            // Created on the first call; every later call returns that same object.
            if (instance == null) {
                instance = NavigationManager()
            }
            return instance!!
        }
    }

    /**
     * Get or initialize the navigator. Returns immediately if navigator already exists.
     *
     * @param activity The FragmentActivity to bind navigation to
     * @param onNavigatorReady Callback invoked when navigator is ready
     * @param onError Callback invoked if initialization fails
     */
    fun getOrInitializeNavigator(
        activity: FragmentActivity,
        onNavigatorReady: (Navigator) -> Unit,
        onError: (Int) -> Unit
    ) {
        // Return existing instance immediately
        navigatorInstance?.let {
            // Invoked synchronously, before getOrInitializeNavigator returns.
            onNavigatorReady(it)
            return
        }

        // If already initializing, don't start another initialization
        if (isInitializing) {
            return
        }

        // Check if terms are accepted
        NavigationApi.areTermsAccepted(activity.application)

        // Set before the asynchronous request so that calls made while it is pending stop at the
        // check above.
        isInitializing = true

        // Initialize navigator
        NavigationApi.getNavigator(
            activity,
            object : NavigationApi.NavigatorListener {
                override fun onNavigatorReady(navigator: Navigator) {
                    navigatorInstance = navigator
                    // Cleared before the callback runs, so a call made from inside the callback
                    // gets the stored navigator at once.
                    isInitializing = false
                    hasInitializedOnce = true

                    onNavigatorReady(navigator)
                }

                override fun onError(errorCode: Int) {
                    // Cleared so the next call starts a fresh initialization.
                    isInitializing = false
                    onError(errorCode)
                }
            }
        )
    }

    /**
     * Set the navigator instance directly.
     */
    fun setNavigator(navigator: Navigator) {
        // Replaces any held navigator without calling cleanup on it.
        navigatorInstance = navigator
        hasInitializedOnce = true
    }

    /**
     * Clear the navigator instance. Use for complete cleanup.
     */
    fun clearNavigator() {
        // Cleanup runs before the reference is dropped; the next getOrInitializeNavigator then
        // requests a new navigator.
        navigatorInstance?.cleanup()
        navigatorInstance = null
    }

    /**
     * Stop navigation but keep the navigator instance for reuse.
     */
    fun stopNavigation() {
        // Clear destinations to stop active navigation
        navigatorInstance?.clearDestinations()

        // Stop any ongoing guidance
        navigatorInstance?.stopGuidance()
    }
}
