/*
 * Renders a profile screen whose view model comes from ProfileViewModel.Factory. ProfileScreen
 * gives that model and the navigation controller to BaseView, along with a top app bar and the
 * content to show on success. The back icon in the bar uses the same model. ProfileHeader is a
 * stateless row that gets all its data as parameters. It draws an 80 dp avatar with a small edit
 * badge next to a name and a muted subtitle, and the caller decides whether tapping the avatar
 * does anything.
 */
package midanix.ridemeter.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.BackNavigationIcon
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.uistate.component.clickable.ClickableFromState
import midanix.ridemeter.screens.base.uistate.component.clickable.ClickableState
import midanix.ridemeter.screens.fleetmap.AvatarCircle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(navHostController: NavHostController) {
    // viewModel() keeps the instance for the current ViewModelStoreOwner, so recomposition reuses
    // this model rather than building a new one through the factory.
    val model: ProfileViewModel =
        viewModel(factory = ProfileViewModel.Factory())

    // BaseView and the back icon get the same model instance, so they act on one shared state, and
    // the testTag lets UI tests find this screen.
    BaseView(
        testTag = "profile_screen",
        viewModel = model,
        navController = navHostController,
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(R.string.profile)) },
                navigationIcon = { BackNavigationIcon(viewModel = model) }
            )
        },
        successContent = ComposableSingletonsProfileScreenKt.successContent,
    )
}

@Composable
internal fun ProfileHeader(
    avatarUrl: String?,
    avatarFallback: String,
    name: String,
    subtitle: String,
    onImageClick: ClickableState?
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Box takes the size of its largest child, the 80 dp avatar, and the badge's own
        // BottomEnd alignment overrides TopStart, which places the badge over the avatar's
        // lower-right corner.
        Box(contentAlignment = Alignment.TopStart) {
            // With a null onImageClick the avatar gets no click handling. Otherwise
            // ClickableFromState supplies a modifier that is chained with the size, so the avatar
            // is 80 dp in both branches.
            if (onImageClick != null) {
                ClickableFromState(onImageClick) { clickableModifier ->
                    AvatarCircle(
                        avatarFallback,
                        avatarUrl,
                        false,
                        clickableModifier.size(80.dp)
                    )
                }
            } else {
                AvatarCircle(
                    avatarFallback,
                    avatarUrl,
                    false,
                    Modifier.size(80.dp)
                )
            }
            // Edit badge
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .background(MaterialTheme.colorScheme.primary, CircleShape)
                    .padding(4.dp)
                    .align(Alignment.BottomEnd)
            ) {
                // The 24 dp badge minus 4 dp padding on each side leaves 16 dp, which matches the
                // icon size. The badge is drawn even when onImageClick is null.
                Icon(
                    imageVector = Icons.Filled.Edit,
                    contentDescription = stringResource(R.string.edit_profile_image),
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
        // The Row puts 16 dp between this column and the avatar and centres both vertically, while
        // the name and subtitle sit 4 dp apart.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = name,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
