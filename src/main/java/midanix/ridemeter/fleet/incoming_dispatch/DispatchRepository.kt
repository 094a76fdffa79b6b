/*
 * Keeps Dispatch rows in a local Room database in step with the server. Construction starts a
 * background collector that posts each dirty dispatch, clears its flag on success and stores the
 * returned profiles. fetchDispatch marks a dispatch viewed on the server and stores what comes
 * back. getInstance shares one instance.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.api.ApiService.DispatchResponseBody
import midanix.ridemeter.api.ApiService.MarkDispatchViewed
import midanix.ridemeter.api.ApiService.PostDispatchRequest
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.profile.ProfileRepository
import retrofit2.Response

class DispatchRepository(application: Application, private val profileRepository: ProfileRepository, private val apiService: ApiService) {

    private val database = Room.databaseBuilder(
            application,
            DispatchDatabase::class.java, "dispatch_database"
    ).build()

    private val dispatchDao = database.dispatchDao()

    init {
        // Push locally changed dispatches to the server and store the returned profiles.
        dispatchDao.getAllDirtyItems().onEach {
            for (dirtyItem in it) {
                // An exception from this call or from the body reads below ends this collection. A
                // failed response leaves the item dirty until the table next changes.
                val response = apiService.mutateDispatch(PostDispatchRequest(dirtyItem))
                if (response.isSuccessful) {
                    // This update changes the table, so the dirty query emits again without this
                    // item.
                    updateItem(dirtyItem.copy(is_dirty = false))
                    profileRepository.insertItem(response.body()!!.target_user)
                    profileRepository.insertItem(response.body()!!.dispatcher_user)
                }
            }
        }.launchIn(CoroutineScope(Dispatchers.IO + ApiService.coroutineExceptionHandler))
    }

    /**
     * Returns all dispatches with that target_user_id, viewed or not, and emits again on any table
     * change.
     */
    fun getIncomingUnseenDispatches(currentUserId: String): Flow<List<Dispatch>> = dispatchDao.getDispatchesThatMatchTargetUser(currentUserId)

    suspend fun insertItem(item: Dispatch) {
        dispatchDao.insert(item)
    }

    suspend fun updateItem(item: Dispatch) {
        dispatchDao.update(item)
    }

    fun getItemById(itemId:String) = dispatchDao.getItemById(itemId)

    /**
     * On a failed response, returns it with nothing stored. On success, saves both profiles and
     * the returned dispatch before returning.
     */
    suspend fun fetchDispatch(dispatch: Dispatch): Response<DispatchResponseBody> {
        val response = apiService.markDispatchAsViewed(MarkDispatchViewed(dispatch.id, dispatch))
        if (!response.isSuccessful) {
            return response
        }
        val responseBody = checkNotNull(response.body())
        profileRepository.updateItem(responseBody.dispatcher_user)
        profileRepository.updateItem(responseBody.target_user)
        // REPLACE lets the server copy overwrite any conflicting local row.
        insertItem(responseBody.dispatch)
        return response
    }

    companion object {

        private var dispatchRepository: DispatchRepository? = null
        /**
         * The first call creates the repository, which also starts the dirty-item collector; later
         * calls return that same instance.
         */
        fun getInstance(application: Application): DispatchRepository {
            if (dispatchRepository == null) {
                dispatchRepository = DispatchRepository(application, ProfileRepository.getInstance(application), ApiService.getInstance())
            }
            return checkNotNull(dispatchRepository)
        }

    }

}
