package midanix.ridemeter.repository

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await
import midanix.ridemeter.screens.remoteconfigoverridedialog.RemoteConfigValueType

class RemoteConfigRepository(
  private val firebaseRemoteConfig: FirebaseRemoteConfig,
  private val dataStoreRepository: DataStoreRepository
) {
  
  // Session-locked values - these persist for the session once locked
  private val sessionLockedValues = mutableMapOf<String, Any>()
  
  // Cache for DataStore overrides
  private val cachedOverrideValues = mutableMapOf<String, String>()
  
  private val _isInitialized = MutableStateFlow(false)
  val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()
  
  init {
    val remoteConfigSettings = remoteConfigSettings {
      // Fetches within an hour of the last successful fetch reuse cached values instead of
      // contacting the server.
      minimumFetchIntervalInSeconds = 3600 // Fetch once per hour
    }
    // This call is not awaited, so the settings take effect asynchronously and init does not
    // block.
    firebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings)
    
    // Set default values
    setDefaultValues()
  }
  
  /**
   * Fetch and activate Remote Config values. This should be called once on app start.
   */
  suspend fun initialize(): Result<Unit> {
    return try {
      // Overrides are cached before the fetch, so they apply even when the fetch fails.
      cacheAllDataStoreOverrides()

      // A fetch failure throws here, skipping the flag below, so isInitialized stays false.
      firebaseRemoteConfig.fetchAndActivate().await()
      
      _isInitialized.value = true
      Result.success(Unit)
    } catch (exception: Exception) {
      // Exceptions come back as a failed Result rather than reaching the caller.
      Result.failure(exception)
    }
  }
  
  /**
   * Get a String value with optional session locking.
   */
  fun getString(key: String, sessionLocked: Boolean = false): String {
    // With sessionLocked, the first read is kept for the rest of the session, even if newer values
    // are activated later.
    return getSessionLockedValueOrFetch(key, sessionLocked) {
      getOverrideValueOrDefault(key) {
        firebaseRemoteConfig.getString(key)
      }
    }
  }
  
  /**
   * Get a Boolean value with optional session locking.
   */
  fun getBoolean(key: String, sessionLocked: Boolean = false): Boolean {
    return getSessionLockedValueOrFetch(key, sessionLocked) {
      getOverrideValueOrDefault(key) {
        firebaseRemoteConfig.getBoolean(key)
      }
    }
  }
  
  /**
   * Get a Long value with optional session locking.
   */
  fun getLong(key: String, sessionLocked: Boolean = false): Long {
    return getSessionLockedValueOrFetch(key, sessionLocked) {
      getOverrideValueOrDefault(key) {
        firebaseRemoteConfig.getLong(key)
      }
    }
  }
  
  /**
   * Get a Double value with optional session locking.
   */
  fun getDouble(key: String, sessionLocked: Boolean = false): Double {
    return getSessionLockedValueOrFetch(key, sessionLocked) {
      getOverrideValueOrDefault(key) {
        firebaseRemoteConfig.getDouble(key)
      }
    }
  }
  
  /**
   * Get all remote config values as a map (including defaults)
   */
  fun getAllRemoteConfigValues(): Map<String, String> = try {
    // Get all Firebase Remote Config values
    val allValues = firebaseRemoteConfig.all
    // Values go through asString, so every type appears as text. Any exception yields an empty
    // map.
    val result = mutableMapOf<String, String>()
    
    // Add all Firebase values (this includes both defaults and fetched values)
    allValues.forEach { (key, value) ->
      result[key] = value.asString()
    }
    
    result
  } catch (e: Exception) {
    // If there's an error, return empty map
    emptyMap()
  }
  
  /**
   * Get the type of a remote config value based on its current value
   */
  fun getValueType(key: String): RemoteConfigValueType = try {
    val currentValue = firebaseRemoteConfig.all[key]?.asString()

    // Infer type from the value string
    when {
      // Booleans are tested first. After that, "42" yields LONG, "1.5" fails the Long parse and
      // yields DOUBLE, and a missing key or other text yields STRING.
      currentValue?.equals("true", ignoreCase = true) == true ||
              currentValue?.equals("false", ignoreCase = true) == true -> RemoteConfigValueType.BOOLEAN

      currentValue?.toLongOrNull() != null -> {
        if (currentValue.contains(".")) RemoteConfigValueType.DOUBLE else RemoteConfigValueType.LONG
      }

      currentValue?.toDoubleOrNull() != null -> RemoteConfigValueType.DOUBLE
      else -> RemoteConfigValueType.STRING
    }
  } catch (e: Exception) {
    // Return STRING as default
    RemoteConfigValueType.STRING
  }
  
  /**
   * Helper method to get session-locked value or fetch new one
   */
  private fun <T : Any> getSessionLockedValueOrFetch(
    key: String,
    sessionLocked: Boolean,
    valueProvider: () -> T
  ): T = if (sessionLocked && sessionLockedValues.containsKey(key)) {
    (sessionLockedValues[key] as T)
  } else {
    // An unlocked read never stores or replaces a locked value.
    val value = valueProvider()
    
    if (sessionLocked) {
      // The value is stored as Any and cast back to T on later reads, so a locked key must always
      // be read with the same typed getter.
      sessionLockedValues[key] = value
    }
    value
  }
  
  /**
   * Helper method to get the cached override, converted to the provider's type, or else the value
   * from the provider, retrying once on failure. An override that does not parse as that type is
   * ignored.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T> getOverrideValueOrDefault(
    key: String,
    defaultValueProvider: () -> T
  ): T {
    val defaultValue = try {
      // The provider runs at most twice, and an exception from the second call reaches the caller.
      defaultValueProvider()
    } catch (e: Exception) {
      // If anything goes wrong, call the provider again
      defaultValueProvider()
    }
    val override = cachedOverrideValues[key] ?: return defaultValue
    return when (defaultValue) {
      is Boolean -> override.toBooleanStrictOrNull()
      is Long -> override.toLongOrNull()
      is Double -> override.toDoubleOrNull()
      else -> override
    } as T? ?: defaultValue
  }
  
  /**
   * Loads the stored override of every known key into the cache the synchronous getters read.
   */
  private suspend fun cacheAllDataStoreOverrides() {
    getAllRemoteConfigValues().keys.forEach { key ->
      dataStoreRepository.getRemoteConfigOverride(key)?.let { cachedOverrideValues[key] = it }
    }
  }
  
  /**
   * Stores the override under "remote_config_override_" plus the key and caches it. Null removes
   * it.
   */
  suspend fun updateRemoteConfigOverride(key: String, value: String?) {
    val preferenceKey = stringPreferencesKey("remote_config_override_$key")
    dataStoreRepository.dataStore.edit { if (value == null) it.remove(preferenceKey) else it[preferenceKey] = value }
    if (value == null) cachedOverrideValues.remove(key) else cachedOverrideValues[key] = value
  }
  
  /**
   * Removes the overrides of these keys.
   */
  suspend fun clearAllRemoteConfigOverrides(keys: Set<String>) {
    keys.forEach { updateRemoteConfigOverride(it, null) }
  }
  
  
  /**
   * Set default values for Remote Config from programmatic definitions
   */
  private fun setDefaultValues() {
    val defaultMap = mapOf(
      // Riding Screen Architecture Refactoring
      "android_enable_riding_screen_refactor" to false,

      // UserNavigationRepository Architecture Refactoring
      "android_enable_user_navigation_repository" to false,

      // New Onboarding Flow Toggle
      "android_enable_new_onboarding_flow" to false,

      // Navigation Graph Restructure
      "android_enable_navigation_graph_restructure" to true,

      "android_driver_onboarding_survey_key" to "onboarding_drivers",
      "android_driver_onboarding_survey_version" to 1,
      "android_reconnecting_snackbar_enabled" to false,
      "android_enable_meter_pay" to true,
      "android_dispatch_incoming_v2" to false,
      "android_enable_post_trip_flow" to false,
    )
    // This call is not awaited, so init returns before the defaults are stored.
    firebaseRemoteConfig.setDefaultsAsync(defaultMap)
  }
  
  
  companion object {
    @Volatile
    private var INSTANCE: RemoteConfigRepository? = null
    val instance: RemoteConfigRepository
        @JvmName("instance") get() = getInstance()
    
    /**
     * Double-checked locking: the second null check inside the lock stops two threads each
     * building an instance.
     */
    fun getInstance(): RemoteConfigRepository = INSTANCE ?: synchronized(this) {
      INSTANCE ?: RemoteConfigRepository(
        FirebaseRemoteConfig.getInstance(),
        DataStoreRepository.getInstance()
      ).also { INSTANCE = it }
    }
  }
}
