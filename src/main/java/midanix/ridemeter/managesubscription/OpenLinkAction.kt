/*
 * Starts an activity for the given intent. If no activity can handle it, it logs an analytics
 * event instead of letting the exception propagate.
 */
package midanix.ridemeter.managesubscription

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics

fun openLinks(context: Context, intent: Intent) {
    try {
        ContextCompat.startActivity(context, intent, null)
    } catch (e: ActivityNotFoundException) {
        FirebaseAnalytics.getInstance(context).logEvent("activity_not_found_exception", null)
    }
}
