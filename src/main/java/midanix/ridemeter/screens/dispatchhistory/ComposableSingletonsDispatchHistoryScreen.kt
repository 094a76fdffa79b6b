/*
 * Holds two composable lambdas for the dispatch history screen as object properties, so each is
 * created once. One draws the screen title, and the other is a lazy-list item showing a centered
 * loading spinner.
 */
package midanix.ridemeter.screens.dispatchhistory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R

object ComposableSingletonsDispatchHistoryScreen {
    /**
     * Ignores the state it receives, so the title never changes; status bar padding keeps it clear
     * of the system bar.
     */
    internal val `lambda$1193048581`: @Composable (DispatchHistoryUiState) -> Unit =
        { _: DispatchHistoryUiState ->
            Text(
                text = stringResource(R.string.dispatch_history),
                modifier =
                    Modifier
                        .statusBarsPadding()
                        .padding(16.dp),
                style = MaterialTheme.typography.headlineMedium,
            )
        }
    /**
     * Runs in a lazy list item scope and holds only a full-width row with the spinner centered
     * horizontally.
     */
    internal val `lambda$-117481104`: @Composable LazyItemScope.() -> Unit =
        {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // No progress value is passed, so it spins indefinitely.
                CircularProgressIndicator()
            }
        }
}
