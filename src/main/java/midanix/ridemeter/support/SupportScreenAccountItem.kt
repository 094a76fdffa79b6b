/*
 * Picks the account row of the support list: the profile card when logged in, otherwise the
 * sign-in card.
 */
package midanix.ridemeter.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

@Composable
fun LazyItemScope.SupportScreenAccountItem(
    navHostController: NavHostController,
    isLoggedIn: State<Boolean>
) {
    when {
        // Reading isLoggedIn.value subscribes this item, so it swaps cards when the login state
        // changes.
        isLoggedIn.value -> ProfileCard(
            isLoggedIn.value,
            navHostController
        )

        else -> SignInCard(navHostController)
    }
}
