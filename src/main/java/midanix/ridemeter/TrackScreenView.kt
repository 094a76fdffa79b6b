package midanix.ridemeter

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Release-build screen view tracking for ComposeActivity's graphs. One screen_view event is sent
 * when the destination enters composition, and again only when screenName or screenClass changes.
 */
@Composable
fun TrackScreenView(screenName: String, screenClass: String) {
    val context = LocalContext.current
    LaunchedEffect(screenName, screenClass) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass)
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }
}
