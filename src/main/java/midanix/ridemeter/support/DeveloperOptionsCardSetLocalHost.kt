/*
 * Callable only from a coroutine; it writes through the shared DataStoreRepository instance.
 */
package midanix.ridemeter.support

import midanix.ridemeter.models.Environment
import midanix.ridemeter.repository.DataStoreRepository

/**
 * 把开发者选项中的 localhost 开关写入 DataStore。
 */
internal suspend fun setLocalHost(isChecked: Boolean): Unit {
    DataStoreRepository.getInstance().setEnvironment(if (isChecked) Environment.LOCALHOST else Environment.PRODUCTION)
}
