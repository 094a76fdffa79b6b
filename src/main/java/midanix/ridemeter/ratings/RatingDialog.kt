/*
 * Asks the user whether the app meets expectations, then sends them either to an in-app Play
 * review or to a feedback dialog that sends typed text by email or WhatsApp. The public entry
 * point checks a stored preference and a remote flag, then records the shown date. Answering yes
 * requests and launches the review flow. Answering no opens a text box whose buttons pass its
 * current text to one of two intent senders, and each sender starts an activity only when the
 * intent resolves.
 */
package midanix.ridemeter.ratings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.TypedValue
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.net.URLEncoder
import midanix.ridemeter.R
import midanix.ridemeter.utils.SharedPreferencesUtils

object RatingDialog {

    fun maybeShowRatingDialog(activity: Activity, packageManager: PackageManager) {
        // Both checks must pass, so a false remote flag suppresses the prompt even when the
        // preference check allows it.
        if (SharedPreferencesUtils.shouldShowRateDialog(activity) && FirebaseRemoteConfig.getInstance().getBoolean("show_rate_dialog")) {
            val alertDialogBuilder = AlertDialog.Builder(activity)
            alertDialogBuilder.setMessage(activity.getString(R.string.does_the_meter_app_meet_your_expectations))
                .setPositiveButton(activity.getString(R.string.yes)) { _, _ -> showRateDialog(activity) }
                .setNegativeButton(activity.getString(R.string.no)) { _, _ -> showFeedbackDialog(activity, packageManager) }
                .show()

            // This runs as soon as show() returns, not on a button press, so a prompt dismissed
            // without an answer still counts as shown.
            SharedPreferencesUtils.updateLastShownDate(activity)
        }
    }

    private fun showRateDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.thank_you))
            .setMessage(activity.getString(R.string.excellent_we_d_love_if_you_could_rate_us_on_google_play))
            .setPositiveButton(activity.getString(R.string.rate_now)) { _, _ ->
                val manager = ReviewManagerFactory.create(activity)
                // The review request is asynchronous; a failed request leaves the user with no
                // review screen and no message.
                manager.requestReviewFlow().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        manager.launchReviewFlow(activity, task.result)
                    }
                }
            }
            .setNegativeButton(activity.getString(R.string.later), null)
            .show()
    }

    private fun showFeedbackDialog(context: Context, packageManager: PackageManager) {
        val alertDialogBuilder = AlertDialog.Builder(context)

        alertDialogBuilder.setTitle(context.getString(R.string.we_re_sorry))
        alertDialogBuilder.setMessage(context.getString(R.string.we_re_sorry_to_hear_that_how_can_we_do_better))

        val input = EditText(context)
        // Converts 16dp to pixels for the current density, truncating to an int; at density 2.0
        // this gives 32 px.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
        // Only the left and right padding change; the EditText keeps its own top and bottom
        // padding.
        input.setPadding(padding, input.paddingTop, padding, input.paddingBottom)
        alertDialogBuilder.setView(input)

        // The text is read when the button is pressed, so it holds whatever the user typed before
        // pressing.
        alertDialogBuilder.setPositiveButton(context.getString(R.string.send_email)) { _, _ ->
            sendFeedbackEmail(input.text.toString(), context, packageManager)
        }

        alertDialogBuilder.setNegativeButton(context.getString(R.string.send_whatsapp)) { _, _ ->
            sendFeedbackWhatsApp(input.text.toString(), context, packageManager)
        }

        alertDialogBuilder.setNeutralButton(context.getString(R.string.cancel), null)

        // Focus and keyboard mode are set after show(), when the dialog window exists.
        alertDialogBuilder.show().also {
            input.requestFocus()
            it.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    private fun sendFeedbackEmail(feedback: String, context: Context, packageManager: PackageManager) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:feedback@meter.example") // only email apps should handle this
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.meter_app_feedback))
            putExtra(Intent.EXTRA_TEXT, feedback)
        }
        // Verify that the intent will resolve to an activity
        if (intent.resolveActivity(packageManager) != null) {
            // When no app resolves, nothing happens and no message is shown, unlike the WhatsApp
            // path.
            ContextCompat.startActivity(context, intent, null)
        }
    }

    private fun sendFeedbackWhatsApp(feedback: String, context: Context, packageManager: PackageManager) {
        // Encodes the text for the query string so characters like "&" cannot split it, e.g. "a&b"
        // becomes "a%26b".
        val encodedFeedback: String = URLEncoder.encode(feedback, "UTF-8")
        val uri = Uri.parse("https://wa.me/+10000000000?text=$encodedFeedback")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (intent.resolveActivity(packageManager) != null) {
            ContextCompat.startActivity(context, intent, null)
        } else {
            Toast.makeText(context, context.getString(R.string.whatsapp_not_installed), Toast.LENGTH_SHORT).show()
        }
    }
}
