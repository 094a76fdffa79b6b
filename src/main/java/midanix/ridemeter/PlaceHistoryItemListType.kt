/*
 * Lets navigation carry a PlaceHistoryItemList argument as JSON built by its generated serializer.
 * Bundles store the plain JSON string, while route strings carry it URL-encoded in UTF-8, so get
 * undoes put and parseValue undoes serializeAsValue.
 */
package midanix.ridemeter

import android.os.Bundle
import androidx.navigation.NavType
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import midanix.ridemeter.sql.JsonTypeConverters

class PlaceHistoryItemListType: NavType<PlaceHistoryItemList>(isNullableAllowed = false) {
    override fun get(bundle: Bundle, key: String): PlaceHistoryItemList {
        // A missing key ends in an error rather than null, because this type does not allow null
        // values.
        return bundle.getString(key)?.let {
            JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(PlaceHistoryItemList.serializer(), it)
        } ?: error("PlaceHistoryItemList not found in the bundle")
    }

    override fun parseValue(value: String): PlaceHistoryItemList {
        // Removes the percent-encoding added by serializeAsValue before the JSON is parsed.
        val decodedValue = URLDecoder.decode(value, StandardCharsets.UTF_8.toString())
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(PlaceHistoryItemList.serializer(), decodedValue)
    }

    override fun put(bundle: Bundle, key: String, value: PlaceHistoryItemList) {
        bundle.putString(key, JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(PlaceHistoryItemList.serializer(), value))
    }

    override fun serializeAsValue(value: PlaceHistoryItemList): String {
        val jsonString = JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(PlaceHistoryItemList.serializer(), value)
        return URLEncoder.encode(jsonString, StandardCharsets.UTF_8.toString())
    }
}
