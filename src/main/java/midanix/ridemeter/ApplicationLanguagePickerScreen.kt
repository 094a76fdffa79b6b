/*
 * Builds the tag list once while the screen stays composed, shows one radio row per tag, and marks
 * the row whose tag equals the app's current per-app locale string. A tap on a row or its radio
 * sets that tag's locale list and pops back.
 */
package midanix.ridemeter

import android.content.res.Resources
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.os.LocaleListCompat
import androidx.navigation.NavHostController
import java.util.Locale

/**
 * Lets the user pick the app's language among the device's locales, or follow the system (the
 * first row). The choice goes through AppCompatDelegate's per-app locales, and the screen then
 * closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApplicationLanguagePickerScreen(navController: NavHostController) {
    // An empty tag stands for the system language.
    val tags = remember {
        // Blank and repeated tags are dropped before sorting, and the empty system tag is
        // prepended after sorting, so it always stays the first row.
        listOf("") + Resources.getSystem().assets.locales.filter { it.isNotEmpty() }.distinct().sortedBy {
            // Each locale sorts by its name in its own language, so "de" sorts as "Deutsch", not
            // "German".
            Locale.forLanguageTag(it).getDisplayName(Locale.forLanguageTag(it))
        }
    }
    // This is "" when no per-app locale is set, so the system row shows as selected; a list of
    // several locales gives a comma-joined string that matches no single row.
    val current = AppCompatDelegate.getApplicationLocales().toLanguageTags()
    Scaffold(topBar = {
        TopAppBar(title = {}, navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
            }
        })
    }) { padding ->
        LazyColumn(contentPadding = padding) {
            items(tags) { tag ->
                val select = {
                    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
                    navController.popBackStack()
                }
                // The row's click and the radio's click run the same select lambda, so either one
                // applies the tag and closes the screen.
                ListItem(
                    modifier = Modifier.clickable(onClick = { select() }),
                    headlineContent = {
                        Text(if (tag.isEmpty()) stringResource(R.string.system) else Locale.forLanguageTag(tag).let { it.getDisplayName(it) })
                    },
                    leadingContent = { RadioButton(selected = tag == current, onClick = { select() }) },
                )
            }
        }
    }
}
