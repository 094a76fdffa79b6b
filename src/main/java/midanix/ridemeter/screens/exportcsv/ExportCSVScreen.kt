package midanix.ridemeter.screens.exportcsv

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonFromState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportCSVScreen(
    navHostController: NavHostController,
) {
    val viewModel: ExportCsvViewModel = viewModel(factory = ExportCsvViewModel.Factory())
    val context: Context = LocalContext.current
    val scrollBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior()

    // The effect handler is remembered with the context as its key, so the same lambda is kept
    // across recompositions and rebuilt only when the context changes; any effect other than
    // ShareCSVFile falls through the when and is ignored.
    BaseView(
        testTag = "export_csv_screen",
        viewModel = viewModel,
        navController = navHostController,
        onViewEffect = remember<suspend (BaseViewEffect) -> Unit>(context) {
            { effect: BaseViewEffect ->
                when (effect) {
                    is ExportCsvViewEffect.ShareCSVFile -> {
                        // getUriForFile turns the file into a content URI under the given
                        // authority; it throws IllegalArgumentException if the file lies outside
                        // the paths configured for that provider.
                        val contentUri =
                            FileProvider.getUriForFile(context, "midanix.ridemeter.fileprovider", effect.file)
                        val shareIntent = Intent().apply {
                            // These grants let whichever app receives the intent open the content
                            // URI.
                            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            action = Intent.ACTION_SEND
                            // The share is labelled as plain text, so the chooser offers apps that
                            // accept that MIME type.
                            type = "text/plain"
                            putExtra(Intent.EXTRA_STREAM, contentUri)
                        }

                        // Wrapping the intent in a chooser lets the user pick a target on each
                        // share, with the title taken from the string resources.
                        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_rides_csv)))
                    }
                }
            }
        },
        topBar = {
            TopAppBar(
                navigationIcon = {
                    IconButton(onClick = {
                        navHostController.popBackStack()
                    }, content = ComposableSingletonsExportCSVScreenKt.`lambda-1141382450`)
                },
                title = ComposableSingletonsExportCSVScreenKt.`lambda-1009902126`,
                actions = {
                    IconButtonFromState(it.exportButton)
                },
                scrollBehavior = scrollBehavior
            )
        },
        successContent = ComposableSingletonsExportCSVScreenKt.`lambda-1649105263`,
    )
}


/**
 * Row 0 is styled as a header, in bold and onSurfaceVariant; rows then alternate background by
 * index, with even rows (header included) on surfaceVariant and odd rows on surface.
 */
@Composable
fun CsvTable(csvString: String) {

    // Parsing is not remembered, so the whole string is split again on every recomposition of this
    // composable.
    val data = parseCsv(csvString)

    // Horizontal scrolling sits on the outer Row and vertical scrolling on the LazyColumn, so wide
    // rows scroll sideways while rows scroll lazily downwards.
    Row(Modifier.fillMaxSize().horizontalScroll(rememberScrollState())) {
        LazyColumn(Modifier.fillMaxHeight()) {

            itemsIndexed(data) { rowIndex, rowItems ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(
                            if (rowIndex % 2 == 0) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface
                        )
                ) {
                    // Each cell is sized only to its own text, so a column's cells line up across
                    // rows only when their widths match.
                    rowItems.forEach { cellText ->
                        Text(
                            modifier = Modifier.padding(8.dp),
                            text = cellText,
                            color = if (rowIndex == 0) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (rowIndex == 0) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
        }
    }
}

fun parseCsv(csv: String): List<List<String>> {
    // lines() splits on \n, \r\n or \r, and each line is split on every comma with no quote
    // handling: "a,\"b,c\"" gives ["a", "\"b", "c\""]. Text ending in a newline yields a final row
    // of [""], and an empty string yields [[""]].
    return csv.lines().map { row -> row.split(",") }
}
