/*
 * Exposes the rewarded-pro part of the stored preferences by forwarding the user preferences flow
 * and two suspend updates straight to a DataStoreRepository, adding no logic of its own. One
 * instance is kept in the companion object and handed out by getInstance.
 */
package midanix.ridemeter.rewarded_pro

import android.app.Application
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.preferences.UserPreferences

class RewardedProRepository private constructor(
    private val dataStoreRepository: DataStoreRepository
) {
    val userPreferencesFlow: Flow<UserPreferences> = dataStoreRepository.userPreferencesFlow

    suspend fun incrementRewardedProCount() {
        dataStoreRepository.incrementRewardedProCount()
    }

    suspend fun maybeSetRewardedProDayResetTimestampMillis() {
        dataStoreRepository.maybeSetRewardedProDayResetTimestampMillis()
    }

    companion object {
        private var rewardedProRepository: RewardedProRepository? = null
        /**
         * The instance is built only on the first call, so the Application given on later calls is
         * ignored.
         */
        fun getInstance(application: Application): RewardedProRepository {
            if (rewardedProRepository == null) {
                rewardedProRepository = RewardedProRepository(
                    DataStoreRepository.getInstance(application)
                )
            }
            return checkNotNull(rewardedProRepository)
        }
    }
}
