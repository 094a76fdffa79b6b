/*
 * Shows that EnvironmentUtils.getMeterAppDomain follows the environment stored in the DataStore
 * repository. Each of the three environments is set in turn, and the domain is read right after,
 * so every lookup must reflect the latest setting.
 */
package midanix.ridemeter.repos

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.common.util.EnvironmentUtils
import midanix.ridemeter.models.Environment
import midanix.ridemeter.repository.DataStoreRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EnvironmentUtilsTest {
    @Test
    fun theEnvironmentSettingChoosesTheDomain() = runBlocking {
        // The repository is initialized first, because getInstance and the environment setters
        // below need it.
        DataStoreRepository.initialize(ApplicationProvider.getApplicationContext())
        val dataStore = DataStoreRepository.getInstance()

        dataStore.setEnvironment(Environment.LOCALHOST)
        assertEquals("http://127.0.0.1:8765", EnvironmentUtils.getMeterAppDomain())

        dataStore.setEnvironment(Environment.STAGING)
        assertEquals("https://staging.app.example", EnvironmentUtils.getMeterAppDomain())

        dataStore.setEnvironment(Environment.PRODUCTION)
        assertEquals("https://app.example", EnvironmentUtils.getMeterAppDomain())
    }
}
