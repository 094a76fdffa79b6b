/*
 * Shows a non-cancelable update prompt whose update button opens the app's Play Store page.
 * Whether a cancel button appears is read from Firebase Remote Config each time the dialog is
 * shown.
 */
package midanix.ridemeter.force_update

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AlertDialog

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import midanix.ridemeter.R

object ForceUpdateDialog {
    fun showUpdateDialog(context: Context) {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(R.string.update_available)
        dialogBuilder.setMessage(R.string.update_available_message)
        dialogBuilder.setCancelable(false)
        dialogBuilder.setPositiveButton(R.string.update, null)
        // The cancel button is added only when the flag is false, so with the flag true the dialog
        // cannot be closed.
        if (!FirebaseRemoteConfig.getInstance().getBoolean("force_update_dialog")) {
            dialogBuilder.setNegativeButton(R.string.cancel) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
        }
        val updateDialog = dialogBuilder.create()
        updateDialog.show()
        // Setting the listener on the button directly, after show(), keeps the dialog open after
        // tapping update.
        updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { openPlayStore(context) }
    }

    private fun openPlayStore(context: Context) {
        val marketIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=midanix.ridemeter")
        )
        marketIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(marketIntent)
    }
}
