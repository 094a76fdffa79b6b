/*
 * Builds the support and settings menu screen. onViewCreated decides which rows are visible from
 * several inputs: the purchase state from InAppPurchaseUtil, the sign-in state, Remote Config
 * flags, the profile flow and the exact-alarm permission. It then wires each row to one of three
 * actions: a fragment swap into activity_main_container through NavigationUtils, an ACTION_VIEW
 * intent, or an email intent. Flows are collected in viewLifecycleOwner.lifecycleScope, so their
 * handlers stop when the view is destroyed, and the binding is cleared in onDestroyView. Email and
 * chat support need an active pro subscription; without one, the user is sent to the subscription
 * screen.
 */
package midanix.ridemeter.support

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import midanix.ridemeter.MainActivity
import midanix.ridemeter.R
import midanix.ridemeter.auth.SignInFragment
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.databinding.FragmentSupportBinding
import midanix.ridemeter.managesubscription.ManageSubscriptionFragment
import midanix.ridemeter.navigation.NavigationSettingsFragment
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.profile.ProfileFragment
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.ratings.RatingDialog
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.rewarded_pro.RewardedProFragment
import midanix.ridemeter.select_currency.SelectCurrencyFragment
import midanix.ridemeter.utils.NavigationUtils
import midanix.ridemeter.utils.SharedPreferencesUtils
import midanix.ridemeter.utils.SocialUtils
import midanix.ridemeter.common.util.Utils

class SupportFragment : MeterBaseFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; it is cleared when the view is torn
     * down so the fragment does not keep its views alive.
     */
    private var _binding: FragmentSupportBinding? = null

    /**
     * Throws if read outside the view's lifetime, for example from a coroutine that resumes after
     * onDestroyView.
     */
    private val binding: FragmentSupportBinding
        get() = _binding!!

    /**
     * Re-read through the binding on every access, so it always refers to the current view rather
     * than a stale one.
     */
    private val mActiveSubscriptionTextView: TextView
        get() = binding.fragmentSupportTextViewActiveSubscription

    private val mActiveSubscriptionDivider: View
        get() = binding.fragmentSupportTextViewActiveSubscriptionDivider

    override fun getToolBarTitle(): String = getString(R.string.support)

    override fun getTagString(): String = FRAGMENT_TAG

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSupportBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs again on every emission of the ad-free flow, but reads the pro flag only as a
        // snapshot through .value. A change to the pro flag alone therefore does not re-run this
        // block. Example: if pro is true and ad-free is false, both the divider and the label
        // become VISIBLE.
        InAppPurchaseUtil.getInstance().isAdFreeEnabled.onEach { adFreeEnabled ->
            val shouldShowPro = InAppPurchaseUtil.getInstance().isMeterProEnabled.value || adFreeEnabled

            val visibility = if (shouldShowPro) View.VISIBLE else View.GONE
            mActiveSubscriptionDivider.visibility = visibility
            mActiveSubscriptionTextView.visibility = visibility
        }.launchIn(viewLifecycleOwner.lifecycleScope)


        // Read once per view creation, so signing in or out while this view exists does not update
        // the rows below.
        val userSignedIn = SupabaseRealtimeRepository.getInstance().isLoggedIn()
        // A null profile, an empty account list or charges_enabled false or null all lead to the
        // badged label; only an explicit true shows plain text.
        ProfileRepository.getInstance(requireActivity().application).user.onEach { profile ->
            val normalProfileContent = getString(R.string.my_profile)
            binding.fragmentSupportTextViewMyProfile.run {
                // Badge the entry until the first Stripe account can take charges
                if (profile?.stripe_account?.firstOrNull()?.charges_enabled == true) {
                    text = normalProfileContent
                } else {
                    text = createContentWithBadge(normalProfileContent)
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        // The card itself is always shown; only the sign-in and profile rows inside it swap
        // places.
        binding.fragmentSupportSignInCardView.visibility = View.VISIBLE
        if (userSignedIn) {
            binding.fragmentSupportTextViewSignIn.visibility = View.GONE
            binding.fragmentSupportTextViewMyProfile.visibility = View.VISIBLE
        } else {
            binding.fragmentSupportTextViewSignIn.visibility = View.VISIBLE
            binding.fragmentSupportTextViewMyProfile.visibility = View.GONE
        }

        // Shown only to users without pro, and only when the remote flag is on. Both values are
        // read once, when the view is created.
        if (!InAppPurchaseUtil.getInstance().isMeterProEnabled.value && FirebaseRemoteConfig.getInstance().getBoolean("meter_pro_tokens")) {
            binding.fragmentSupportTextViewMeterProTokens.visibility = View.VISIBLE
            binding.fragmentSupportTextViewMeterProTokensDivider.visibility = View.VISIBLE
        } else {
            binding.fragmentSupportTextViewMeterProTokens.visibility = View.GONE
            binding.fragmentSupportTextViewMeterProTokensDivider.visibility = View.GONE
        }


        // On API levels below S the row is hidden by the SDK check alone. On S and above it
        // appears only while exact alarms are not allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isExactAlarmPermissionGranted()) {
            binding.fragmentSupportTextViewImproveMeterPerformance.visibility = View.VISIBLE
            binding.fragmentSupportTextViewImproveMeterPerformanceDivider.visibility = View.VISIBLE
            binding.fragmentSupportTextViewImproveMeterPerformance.setOnClickListener {
                // Checks again on each tap, because the user may have granted access in system
                // settings while this view stayed in place.
                if (!isExactAlarmPermissionGranted()) {
                    showPermissionExplanationDialog()
                }
            }
        } else {
            binding.fragmentSupportTextViewImproveMeterPerformance.visibility = View.GONE
            binding.fragmentSupportTextViewImproveMeterPerformanceDivider.visibility = View.GONE
        }

        // The row needs both the remote flag and a signed-in user; if either is missing, the row
        // is GONE.
        binding.fragmentSupportTextViewNavigationSettings
            .visibility = if (FirebaseRemoteConfig.getInstance().getBoolean("should_show_navigation_meter_fragment") && userSignedIn) {
                View.VISIBLE
            } else {
                View.GONE
            }

        binding.fragmentSupportTextViewNavigationSettings.setOnClickListener {
            NavigationUtils.replaceFragment(requireActivity().supportFragmentManager, R.id.activity_main_container, NavigationSettingsFragment(), true)
        }

        binding.fragmentSupportTextViewMeterProTokens.setOnClickListener {
            NavigationUtils.replaceFragment(requireActivity().supportFragmentManager, R.id.activity_main_container, RewardedProFragment(), true)
        }

        binding.fragmentSupportTextViewMyProfile.setOnClickListener {
            NavigationUtils.replaceFragment(requireActivity().supportFragmentManager, R.id.activity_main_container, ProfileFragment(), true)
        }

        // The sign-in label always carries the badge, unlike the profile label, which loses it
        // once charges are enabled.
        val normalSignInContent = getString(R.string.sign_in)
        val signedInContent = createContentWithBadge(normalSignInContent)
        binding.fragmentSupportTextViewSignIn.text = signedInContent

        binding.fragmentSupportTextViewSignIn.setOnClickListener {
            NavigationUtils.replaceFragment(requireActivity().supportFragmentManager, R.id.activity_main_container, SignInFragment(), true)
        }
        binding.fragmentSupportTextViewAboutMeterPro.setOnClickListener {
            NavigationUtils.replaceFragment(requireActivity().supportFragmentManager, R.id.activity_main_container, ManageSubscriptionFragment(), true)
        }

        binding.fragmentSupportTextViewSelectCurrency.setOnClickListener {
            NavigationUtils.replaceFragment(requireActivity().supportFragmentManager, R.id.activity_main_container, SelectCurrencyFragment(), true)
        }


        // Launched in the fragment's lifecycleScope rather than the view's. The suspend getUUID
        // result is appended to the console base URL before the URL is opened.
        binding.fragmentSupportTextViewOpenConsole.setOnClickListener {
            lifecycleScope.launch {
                val uuid = DataStoreRepository.getInstance(requireActivity().application).getUUID()
                startActionViewIntent(ACTION_MODE_CONSOLE + uuid)
            }
        }

        // Builds an input dialog for the global surge multiplier.
        binding.fragmentSupportTextViewSurge.setOnClickListener {
            val inflater = LayoutInflater.from(activity)
            val subView = inflater.inflate(R.layout.alert_dialog_edit_text, null, false)
            val editText = subView.findViewById<View>(R.id.alert_dialog_edit_text) as EditText
            val dataStoreRepository = DataStoreRepository.getInstance(requireActivity().application)
            // Prefills the field asynchronously from the first preferences emission, so the field
            // can be empty for a moment after the dialog appears.
            lifecycleScope.launch {
                val currentSurgeMultiplier = dataStoreRepository.userPreferencesFlow.first().surgeGlobalMultiplier
                editText.setText(currentSurgeMultiplier.toString())
            }

            val builder = AlertDialog.Builder(activity)
            val alertDialog = builder.setTitle(R.string.surge_multiplier)
                .setView(subView)
                .setPositiveButton(R.string.set) { dialog, _ ->
                    val sval = editText.text.toString()
                    // Empty input closes the dialog without saving anything. Otherwise the text is
                    // parsed as a Float and stored asynchronously; for example, "1.5" is saved as
                    // 1.5f.
                    if (sval.isNotEmpty()) {
                        val fval = sval.toFloat()
                        lifecycleScope.launch {
                            dataStoreRepository.setSurgeGlobalMultiplier(fval)

                        }

                        dialog.dismiss()
                    } else {
                        dialog.dismiss()
                    }
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                    //cancel
                }
                .show()
            // The window is non-null here because show() has already attached the dialog. The
            // input mode forces the keyboard open for the focused field.
            editText.requestFocus()
            alertDialog.window!!.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
        }


        binding.fragmentSupportTextViewCallAnUber.setOnClickListener {
            try {
                // getPackageInfo throws NameNotFoundException when the package is not installed.
                // That exception works as the installed check and switches the flow to the web
                // sign-up address.
                requireContext().packageManager.getPackageInfo("com.ubercab", PackageManager.GET_ACTIVITIES)
                startActionViewIntent("uber://?client_id=YOUR_UBER_CLIENT_ID")
            } catch (e: PackageManager.NameNotFoundException) {
                val uri = "https://m.uber.com/sign-up?client_id=YOUR_UBER_CLIENT_ID"
                startActionViewIntent(uri)
            }
        }


        binding.fragmentSupportDeleteRideHistory.setOnClickListener { onDeleteRideHistory() }

        binding.fragmentSupportTextViewDiscord.setOnClickListener { onDiscordClicked() }

        // The chat row and the contact-us row share a single handler, so they behave the same way.
        binding.fragmentSupportTextViewWhatsapp.setOnClickListener { onContactUsClicked() }

        binding.fragmentSupportTextEmail.setOnClickListener { onEmailUsClicked() }

        binding.fragmentSupportTextViewContactUs.setOnClickListener { onContactUsClicked() }


        // Unlike the other conditional rows, this one is always forced visible.
        binding.fragmentSupportTextViewWrongPrice.visibility = View.VISIBLE
        binding.fragmentSupportTextViewWrongPrice.setOnClickListener { onWrongPriceClicked() }

        binding.fragmentSupportTextViewReportABug.setOnClickListener { onBugReportClicked() }

        binding.fragmentSupportTextViewRateMeter.setOnClickListener { onRateMeterClicked() }

        binding.fragmentSupportJoinBeta.setOnClickListener { onBetaClicked() }

        binding.fragmentSupportTextViewAboutMeter.setOnClickListener { onAboutClicked() }

        binding.fragmentSupportTextViewPrivacyPolicy.setOnClickListener { onPrivacyPolicyClicked() }
    }

    /**
     * The positive button opens settings only on S and above, since the settings action used there
     * exists only from that API level.
     */
    private fun showPermissionExplanationDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.permission_required))
            .setMessage(getString(R.string.improve_meter_performance_message))
            .setPositiveButton(getString(R.string.allow)) { _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    promptForExactAlarmPermission()
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * The result of the settings screen is not observed; the row re-checks the permission on the
     * next tap instead.
     */
    private fun promptForExactAlarmPermission() {
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
        startActivity(intent)
    }

    /**
     * Below S, exact alarms need no special access, so the method reports true. A null
     * AlarmManager counts as not granted.
     */
    private fun isExactAlarmPermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager =
                ContextCompat.getSystemService(requireContext(), AlarmManager::class.java)
            alarmManager?.canScheduleExactAlarms() == true
        } else {
            true
        }
    }

    /**
     * Appends two spaces and places the drawable over the second one, leaving the first as a gap.
     * Example: "Sign in" has length 7, giving "Sign in  " of length 9; the span covers index 8 to
     * 9, which is drawn as a 25x25 pixel badge.
     */
    private fun createContentWithBadge(textContent: String): SpannableStringBuilder {
        val stringBuilder = SpannableStringBuilder("$textContent  ")
        val color = checkNotNull(ResourcesCompat.getDrawable(resources, R.drawable.badge_background, null))
        color.setBounds(0, 0, 25, 25)
        val image = ImageSpan(color, ImageSpan.ALIGN_BASELINE)
        stringBuilder.setSpan(image, textContent.length + 1, textContent.length + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return stringBuilder
    }

    /**
     * With pro, this opens the mail chooser with the support subject and an empty body. Without
     * pro, it shows a toast and navigates to the subscription screen.
     */
    private fun onEmailUsClicked() {
        if (InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {

            val subject = getString(R.string.support_email_subject)
            val body = ""
            sendSupportMail(subject, body)
        } else {
            Toast.makeText(
                requireContext(),
                getString(R.string.subscribe_to_pro_to_send_support_email),
                Toast.LENGTH_LONG
            )
                .show()
            NavigationUtils.replaceFragment(requireActivity().supportFragmentManager, R.id.activity_main_container, ManageSubscriptionFragment(), true)
        }
    }

    /**
     * Re-queries purchases on every resume so the purchase flows stay current. The cast requires
     * the host activity to be MainActivity. The analytics event and the rating-dialog check also
     * run on every resume.
     */
    override fun onResume() {
        super.onResume()
        (requireActivity() as MainActivity).queryPurchases()
        FirebaseAnalytics.getInstance(requireContext())
            .logEvent("support_screen", null)
        RatingDialog.maybeShowRatingDialog(requireActivity(), requireContext().packageManager)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Deletes immediately with no confirmation step; the realtime repository is passed along to
     * the utility.
     */
    private fun onDeleteRideHistory() {
        SharedPreferencesUtils.deleteHistory(
            requireContext(),
            SupabaseRealtimeRepository.getInstance()
        )
    }

    fun onDiscordClicked() {
        startActionViewIntent(SocialUtils.getDiscordPageURL(requireContext()))
    }

    /**
     * The analytics event is logged before the pro check, so it also counts taps by users without
     * pro.
     */
    private fun onContactUsClicked() {
        FirebaseAnalytics.getInstance(requireContext())
            .logEvent("whatsapp_contact_us", null)
        if (InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
            startActionViewIntent("https://wa.me/+15555550100")
        } else {
            Toast.makeText(
                requireContext(),
                getString(R.string.subscribe_to_pro_to_send_support_whatsapp),
                Toast.LENGTH_LONG
            )
                .show()
            NavigationUtils.replaceFragment(requireActivity().supportFragmentManager, R.id.activity_main_container, ManageSubscriptionFragment(), true)
        }
    }

    fun onWrongPriceClicked() {
        val subject = getString(R.string.support_wrong_price_subject)
        val body = getString(R.string.support_wrong_price_body)
        sendSupportMail(subject, body)
    }

    fun onBugReportClicked() {
        val subject = getString(R.string.support_bug_report_subject)
        val body = getString(R.string.support_bug_report_body)
        sendSupportMail(subject, body)
    }

    /**
     * Tries the store app's URI first and falls back to the store web page when no activity can
     * handle it.
     */
    fun onRateMeterClicked() {
        val uri = Uri.parse("market://details?id=" + requireContext().packageName)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        setBackStackFlags(intent)

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActionViewIntent("http://play.google.com/store/apps/details?id=" + requireContext().packageName)
        }
    }

    fun onAboutClicked() {
        startActionViewIntent("http://taxifare.example")
    }

    fun onBetaClicked() {
        startActionViewIntent("https://play.google.com/apps/testing/midanix.ridemeter")
    }

    fun onPrivacyPolicyClicked() {
        startActionViewIntent("http://www.taxifare.example/privacy")
    }

    /**
     * Shared launcher for external links. A missing handler is shown to the user as a toast with
     * the exception message and does not crash the screen.
     */
    internal fun startActionViewIntent(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        setBackStackFlags(intent)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }

    }

    /**
     * NO_HISTORY drops the opened activity once the user leaves it. NEW_DOCUMENT together with
     * MULTIPLE_TASK opens it in a separate task on each launch.
     */
    private fun setBackStackFlags(intent: Intent) {
        // Force these sub-activities not to clutter the activity stack
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
    }

    /**
     * The recipient address comes from Remote Config at call time. The message/rfc822 type limits
     * the chooser to mail-capable apps, and the chooser is shown on every send.
     */
    private fun sendSupportMail(subject: String, body: String) {
        val email =
            FirebaseRemoteConfig.getInstance().getString("meter_support_email_address")
        val emailIntent = Intent(Intent.ACTION_SEND)

        emailIntent.type = "message/rfc822"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, body)
        startActivity(Intent.createChooser(emailIntent, getString(R.string.support_send_mail_intent_chooser)))
    }

    companion object {

        /**
         * Returned by getTagString to identify this fragment.
         */
        const val FRAGMENT_TAG = "support_fragment_tag"
        /**
         * Base address of the console link; the device UUID is appended at the end.
         */
        private const val ACTION_MODE_CONSOLE = "http://console.taxifare.example/#link?deviceid="
    }
}
