/*
 * Hosts the sign-in screen as a Compose view and turns the view model's one-shot effects into
 * navigation, browser, toast and Google credential actions. The Google path asks Credential
 * Manager for an ID token from an already authorized account. When no such account exists, it
 * falls back to the legacy Google Sign-In intent. handleSignIn then posts the token through
 * SignInRepository, stores the returned user and calls getNewToken before going back. While
 * resumed, the fragment also watches the shared auth status and leaves as soon as an authenticated
 * session appears.
 */
package midanix.ridemeter.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import midanix.ridemeter.CoordinatorViewModel
import midanix.ridemeter.MainActivity
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.auth.SignInViewModel.ViewEffects
import midanix.ridemeter.base_fragment.BackPressed
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.ui.theme.AppTheme

class SignInFragment : MeterBaseFragment(), BackPressed {

    /**
     * Scoped to this fragment. Both flags come from the fragment arguments, and a missing bundle
     * or missing key gives false.
     */
    internal val viewModel: SignInViewModel by viewModels {
        SignInViewModel.Factory(
            requireActivity().application,
            SignInRepository(
                ApiService.getInstance()
            ),
            arguments?.getBoolean("is_fleet_management_arg", false) ?: false,
            arguments?.getBoolean("navigate_back_after_sign_in_arg", false) ?: false
        )
    }

    /**
     * Activity-scoped, so the instance is shared with other fragments of the same activity; here
     * it is only asked to switch to the profile screen or the fleet tab.
     */
    private val coordinatorViewModel: CoordinatorViewModel by activityViewModels {
        CoordinatorViewModel.Factory(requireActivity().application)
    }

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment is started. Only RESULT_OK shows the toast, and the returned intent is
     * never read, so a successful fallback does not sign in by itself: the user has to start the
     * Google flow again.
     */
    internal val signInResultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                Toast.makeText(requireContext(), getString(R.string.continue_by_clicking_the_google_sign_in_button), Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // Dispose of the Composition when the view's LifecycleOwner is destroyed
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme {
                    // The screen receives the same view model instance whose viewEffects are
                    // collected in onViewCreated, so UI events go in through it and effects come
                    // back out.
                    SignInScreen(viewModel = viewModel)
                }
            }
        }
    }

    /**
     * Covers the deprecated Activity.onBackPressed and GoogleSignIn calls used below.
     */
    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collected in the view lifecycle scope, so effects stop when the view is destroyed and
        // collection restarts with the next view.
        viewModel.viewEffects.onEach { viewEffect: ViewEffects ->
            when (viewEffect) {
                ViewEffects.GoBack -> {
                    // Delegates to the activity's back handling, not to this fragment's
                    // onBackPressed.
                    requireActivity().onBackPressed()
                }
                ViewEffects.LaunchLearnMoreScreen -> {
                    Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("http://www.app-site.example/pro")
                    }.also {
                        startActivity(it)
                    }
                }
                ViewEffects.NavigateToProfileScreen -> {
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. This runs before
                    // initializeAccount and the profile navigation, so back cannot return to
                    // sign-in.
                    requireActivity().supportFragmentManager.popBackStack(
                        null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE
                    )
                    viewModel.initializeAccount()
                    coordinatorViewModel.navigateToProfileScreen()
                }
                ViewEffects.NavigateToFleetCreationScreen -> {
                    coordinatorViewModel.navigateToFleetTab()
                }
                // Same full pop as the profile case, but with no further navigation.
                ViewEffects.PopFragment -> {
                    requireActivity().supportFragmentManager.popBackStack(
                        null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE
                    )
                }
                is ViewEffects.ShowNetworkToast -> {
                    // The toast text doubles as the analytics event name; a null text becomes an
                    // empty name through orEmpty.
                    FirebaseAnalytics.getInstance(requireContext()).logEvent(viewEffect.toastText.orEmpty(), null)
                    Toast.makeText(requireContext(), viewEffect.toastText, Toast.LENGTH_SHORT).show()
                }
                ViewEffects.SignInWithGoogle -> {
                    // Authorized-accounts filtering offers only accounts already used with this
                    // app, and the server client id sets the audience the ID token is issued for.
                    val googleIdOption = GetGoogleIdOption.Builder()
                        .setFilterByAuthorizedAccounts(true)
                        .setServerClientId(getString(R.string.release_google_auth_client_id))
                        .build()
                    val request = GetCredentialRequest(listOf(googleIdOption))
                    // getCredential suspends while its UI is shown, so it runs in the fragment's
                    // lifecycleScope rather than the view's.
                    lifecycleScope.launch {
                        try {
                            val credentialManager = CredentialManager.create(requireContext())
                            val credentialResponse = credentialManager.getCredential(
                                requireContext(),
                                request
                            )
                            handleSignIn(credentialResponse)
                        } catch (e: GetCredentialException) {
                            // NoCredentialException means no matching account, which triggers the
                            // legacy sign-in intent plus a long toast; any other credential error
                            // shows a retry toast and is sent to Crashlytics.
                            when (e) {
                                is NoCredentialException -> {
                                    // fall back to manual signin if you don't find anything.
                                    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                        .requestEmail()
                                        .build()
                                    val googleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
                                    val signInIntent = googleSignInClient.signInIntent
                                    signInResultLauncher.launch(signInIntent)
                                    Toast.makeText(
                                        requireContext(),
                                        getString(R.string.no_google_accounts_found_please_sign_into_one_on_your_device),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                else -> {
                                    Toast.makeText(requireContext(), getString(R.string.please_try_again_later), Toast.LENGTH_LONG).show()
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                }
                            }
                        }
                    }
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Holds the auth-status collector started by the last onResume, so the next resume can cancel
     * it instead of stacking duplicates; it also ends with the view scope.
     */
    private var authStatusJob: Job? = null

    override fun onResume() {
        super.onResume()
        (requireActivity() as MainActivity).queryPurchases()
        // Logged on every resume, so returning to the screen counts again.
        FirebaseAnalytics.getInstance(requireContext()).logEvent("sign_in_screen", null)

        // Leave the screen as soon as a session exists.
        authStatusJob?.cancel()
        // Only an Authenticated status yields a session; every other status maps to null and is
        // ignored.
        authStatusJob = SupabaseRealtimeRepository.getInstance().processedAuthStatus.map { (it as? SessionStatus.Authenticated)?.session }.onEach {
            if (it != null) {
                // Once state is saved, the back request goes straight to the view model. Otherwise
                // it is posted to the view's queue and runs after the current pass; if the view is
                // already gone, view is null and nothing is posted.
                if (isStateSaved) {
                    onBackPressed()
                } else {
                    view?.post {
                        onBackPressed()
                    }
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Hardware back, a detected session and a successful Google sign-in all reach the view model
     * through this single call.
     */
    override fun onBackPressed() {
        viewModel.onBackPressed()
    }

    override fun getTagString(): String? = null

    override fun isActionBarEnabled(): Boolean = false

    override fun getToolBarTitle(): String? = null

    /**
     * Left empty so the base class cannot clear the back stack while this screen is shown.
     */
    override fun clearBackStack() {
        // Do not clear the back stack
    }

    /**
     * Reports back stack entries exactly while the confirmation-code flag is true, e.g. after a
     * code is sent this returns true.
     */
    override fun hasFragmentsInBackStack(): Boolean {
        return viewModel.isConfirmationCodeSent.value
    }

    /**
     * Called only from the Credential Manager success path. Parsing happens synchronously, and the
     * network request runs in a coroutine.
     */
    internal fun handleSignIn(result: GetCredentialResponse) {
        // Handle the successfully returned credential.
        val credential = result.credential
        when (credential) {
            // GoogleIdToken credential
            is CustomCredential -> {
                Log.d(LOG_TAG, "Received a custom credential")
                // Only Google ID token credentials are processed; any other credential is just
                // logged, and the user sees no message.
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        // Use googleIdTokenCredential and extract id to validate and
                        // authenticate on your server.
                        val googleIdTokenCredential = GoogleIdTokenCredential
                            .createFrom(credential.data)
                        Log.d(LOG_TAG, "handleSignIn: $googleIdTokenCredential")

                        // fullName holds the credential id and is sent below as the email field.
                        val fullName = googleIdTokenCredential.id
                        val idToken = googleIdTokenCredential.idToken
                        val username = googleIdTokenCredential.displayName
                        val photoUrl = googleIdTokenCredential.profilePictureUri
                        val phoneNumber = googleIdTokenCredential.phoneNumber
						// A fresh repository is built here rather than reusing the one inside the
						// view model.
						val repository = SignInRepository(ApiService.getInstance())
                        // Uncaught exceptions from the request go to
                        // ApiService.coroutineExceptionHandler instead of failing the scope
                        // silently.
                        lifecycleScope.launch(ApiService.coroutineExceptionHandler) {
                            val response = repository.googleSignIn(
                                GoogleToken(
                                    email = fullName,
                                    id_token = idToken,
                                    display_name = username,
                                    photo_url = photoUrl?.toString(),
                                    phone_number = phoneNumber
                                )
                            )
                            // A non-2xx response records its status code and shows a retry toast;
                            // the screen stays open so the user can try again.
                            if (!response.isSuccessful) {
                                FirebaseCrashlytics.getInstance().recordException(Exception("Google sign in failed with code ${response.code()}"))
                                Toast.makeText(requireContext(), getString(R.string.please_try_again_later), Toast.LENGTH_LONG).show()
                            } else {
                                val body = response.body()!!
                                // The order matters: the signed-in user is stored first, then
                                // getNewToken is called, and only then does back navigation leave
                                // the screen.
                                val profileRepository = ProfileRepository.getInstance(requireActivity().application)
                                profileRepository.updateCurrentSignedInUser(body.current_user)
                                profileRepository.getNewToken()
                                onBackPressed()
                            }
                        }
                    } catch (e: GoogleIdTokenParsingException) {
                        // Parsing fails before any coroutine is launched, so no request is sent
                        // for a malformed token.
                        Log.e(LOG_TAG, "Received an invalid google id token response", e)
                        Toast.makeText(requireContext(), getString(R.string.please_try_again_later), Toast.LENGTH_LONG).show()
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                } else {
                    // Catch any unrecognized custom credential type here.
                    Log.e(LOG_TAG, "Unexpected type of credential")
                }
            }
            else -> {
                // Catch any unrecognized credential type here.
                Log.e(LOG_TAG, "Unexpected type of credential")
            }
        }
    }

    companion object {
        /**
         * Shared tag for every log call in this fragment.
         */
        internal const val LOG_TAG = "sign_in_fragment_tag"
    }
}
