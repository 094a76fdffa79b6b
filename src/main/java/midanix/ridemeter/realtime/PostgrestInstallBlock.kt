package midanix.ridemeter.realtime

import io.github.jan.supabase.postgrest.Postgrest

/**
 * Singleton whose invoke reads and writes no config field.
 */
private object PostgrestInstallBlock : (Postgrest.Config) -> Unit {
    override fun invoke(config: Postgrest.Config) {
        // Postgrest is installed with its default configuration.
    }
}
