package midanix.ridemeter.repository

import android.content.Context
import com.russhwolf.settings.SharedPreferencesSettings
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.SettingsCodeVerifierCache
import io.github.jan.supabase.auth.SettingsSessionManager
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import kotlinx.coroutines.flow.first
import midanix.ridemeter.models.Environment

/**
 * Builds the Supabase client (Auth, Postgrest, Realtime) for the Environment selected in
 * DataStore. The selection is read once, when SupabaseRealtimeRepository first uses its client, so
 * a changed environment applies after the app restarts. The session is kept in the application's
 * default SharedPreferences.
 */
internal suspend fun createSupabaseClient(repository: SupabaseRealtimeRepository): SupabaseClient {
    val environment = repository.dataStoreRepository.userPreferencesFlow.first().selectedEnvironment
    val supabaseUrl = when (environment) {
        Environment.PRODUCTION -> "https://YOUR_SUPABASE_PROJECT_PRODUCTION.supabase.co"
        Environment.STAGING -> "https://YOUR_SUPABASE_PROJECT_STAGING.supabase.co"
        // The local replacement server (stubs/server) serves /auth/v1, /rest/v1 and /realtime/v1.
        Environment.LOCALHOST -> "http://127.0.0.1:8765"
    }
    val supabaseKey = when (environment) {
        Environment.PRODUCTION -> "YOUR_SUPABASE_ANON_KEY_PRODUCTION"
        Environment.STAGING -> "YOUR_SUPABASE_ANON_KEY_STAGING"
        Environment.LOCALHOST -> "YOUR_SUPABASE_ANON_KEY_LOCALHOST"
    }
    val application = repository.application
    val settings = SharedPreferencesSettings(
        application.getSharedPreferences("${application.packageName}_preferences", Context.MODE_PRIVATE)
    )
    return io.github.jan.supabase.createSupabaseClient(supabaseUrl, supabaseKey) {
        install(Auth) {
            sessionManager = SettingsSessionManager(settings)
            codeVerifierCache = SettingsCodeVerifierCache(settings)
        }
        install(Postgrest)
        install(Realtime)
    }
}
