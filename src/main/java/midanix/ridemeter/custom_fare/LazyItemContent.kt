/*
 * Wraps the upgrade list item in an outlined card, inset on the sides and spaced from whatever
 * follows below.
 */
package midanix.ridemeter.custom_fare

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LazyItemContent(
    private val viewModel: ManageCustomFaresViewModel,
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        OutlinedCard(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 0.dp)
                .padding(bottom = 16.dp),
            content = { OutlinedCardContent(viewModel, context)() }
        )
    }
}
