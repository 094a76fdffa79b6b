/*
 * Reacts to each session status change by updating the repository's shared session state and
 * deciding what to load next. When authenticated, it clears old stored tokens and publishes the
 * session. It refetches user info for storage, refresh and sign-in sources, and a sign-in first
 * upserts the user's profile row. When not authenticated, it clears the session and then either
 * restores tokens saved in shared preferences or asks the UI to show the login screen.
 */
package midanix.ridemeter.realtime

import io.github.jan.supabase.gotrue.SessionSource
import io.github.jan.supabase.gotrue.SessionStatus
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.utils.SharedPreferencesUtils

internal class SessionStatusCollector(private val repository: SupabaseRealtimeRepository) :
    FlowCollector<SessionStatus> {
    override suspend fun emit(value: SessionStatus) {
        when (value) {
            is SessionStatus.Authenticated -> {
                // if there are old tokens in shared preferences, remove them
                SharedPreferencesUtils.clearOldAccessTokens(repository.application)
                // The session is published before any per-source work, so sources that otherwise
                // do nothing still update it.
                repository._session.value = value.session
                when (val source = value.source) {
                    is SessionSource.External -> {
                        // do nothing
                    }

                    SessionSource.Storage -> {
                        repository.fetchUserInfo(repository.application)
                    }

                    SessionSource.Unknown -> {
                        // do nothing
                    }

                    is SessionSource.AnonymousSignIn -> {
                        // do nothing
                    }
                    is SessionSource.Refresh -> repository.fetchUserInfo(repository.application)
                    is SessionSource.SignIn -> {
                        // The upsert is keyed on id, so a returning user's existing row is updated
                        // rather than duplicated. If the session has no user id or email,
                        // checkNotNull throws IllegalStateException, and neither the upsert nor
                        // the fetch below runs.
                        repository.supabase.from("profiles").upsert(
                            listOf(
                                SupabaseRealtimeRepository.ProfileUpsert(
                                    id = checkNotNull(value.session.user?.id), // we just logged in, it's guaranteed that we have a user
                                    email = checkNotNull(value.session.user?.email)
                                )
                            ),
                            onConflict = "id"
                        )

                        repository.fetchUserInfo(repository.application)
                    }
                }
            }

            SessionStatus.LoadingFromStorage -> println("Loading from storage")

            SessionStatus.NetworkError -> println("Network error")

            is SessionStatus.NotAuthenticated -> {
                // The session is cleared first, so it reads null while the stored tokens are tried
                // or the login screen is requested.
                repository._session.value = null
                // try to get access token from shared preferences, if it's there then use it
                val token = SharedPreferencesUtils.getToken(repository.application)
                val refreshToken = SharedPreferencesUtils.getRefreshToken(repository.application)
                // Both tokens must be present. If either one is missing, the login screen is shown
                // instead.
                if (token != null && refreshToken != null) {
                    repository.setSession(token, refreshToken)
                } else {
                    repository._viewEffects.send(SupabaseRealtimeRepository.ViewEffects.ShowLoginScreen)
                }
            }
        }
    }
}
