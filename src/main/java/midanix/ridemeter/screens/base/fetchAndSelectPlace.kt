/*
 * Completes the autocomplete round trip: from the activity result Intent it fetches the place with
 * the fields of the stored config, then passes it with the stored tag to onPlaceSelected.
 */
package midanix.ridemeter.screens.base

import android.content.Intent
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.google.android.libraries.places.api.model.Place

/**
 * Fetch place details and deliver to callback.
 */
internal suspend fun fetchAndSelectPlace(
    context: android.content.Context,
    data: Intent,
    latestAutocompleteConfig: MutableState<AutocompleteConfig>,
    onPlaceSelected: ((Place, String) -> Unit)?,
    latestAutocompleteTag: MutableState<String>
) {
    runCatching {
        val fields = latestAutocompleteConfig.value.fields
        fetchPlaceFromAutocompleteIntent(context, data, fields)
    }.onSuccess { place ->
        if (place != null && onPlaceSelected != null) {
            val tag = latestAutocompleteTag.value
            onPlaceSelected(place, tag)
        }
    }.onFailure { _ ->
        // Show a toast with error
        Toast.makeText(context, "Error loading place", Toast.LENGTH_SHORT).show()
    }
}
