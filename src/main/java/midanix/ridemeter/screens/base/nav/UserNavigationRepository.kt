/*
 * Passes ViewAction events from setViewAction to whoever collects viewAction, through one
 * process-wide instance handed out by getInstance.
 */
package midanix.ridemeter.screens.base.nav

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class UserNavigationRepository {
    /**
     * With no replay or buffer, emit suspends until every current collector takes the value, and
     * an action sent while nobody collects is lost.
     */
    private val _viewActionChannel = MutableSharedFlow<ViewAction>()
    val viewAction = _viewActionChannel.asSharedFlow()

    suspend fun setViewAction(viewAction: ViewAction) {
        _viewActionChannel.emit(viewAction)
    }

    companion object {
        private var userNavigationRepository: UserNavigationRepository? = null

        /**
         * The first call creates and caches the instance, and later calls return that same object.
         */
        fun getInstance(): UserNavigationRepository {
            var instance = userNavigationRepository
            if (instance == null) {
                instance = UserNavigationRepository()
                userNavigationRepository = instance
            }
            return instance
        }
    }
}
