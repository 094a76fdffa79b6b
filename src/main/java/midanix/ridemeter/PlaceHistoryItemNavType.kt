package midanix.ridemeter

import android.os.Bundle
import androidx.navigation.NavType
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.sql.JsonTypeConverters

class PlaceHistoryItemNavType : NavType<PlaceHistoryItem>(isNullableAllowed = false) {
    override fun get(bundle: Bundle, key: String): PlaceHistoryItem {
        // Bundles hold the plain JSON, not URL-encoded. A missing key throws, since this type does
        // not allow null.
        return checkNotNull(bundle.getString(key)?.let { JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString<PlaceHistoryItem>(it) }) {
            "PlaceHistoryItem not found in the bundle"
        }
    }

    override fun parseValue(value: String): PlaceHistoryItem {
        val decoded = URLDecoder.decode(value, StandardCharsets.UTF_8.toString())
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString<PlaceHistoryItem>(decoded)
    }

    override fun put(bundle: Bundle, key: String, value: PlaceHistoryItem) {
        bundle.putString(key, JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(value))
    }

    // URL-encoded so the JSON's quotes, braces and slashes do not break the route string.
    override fun serializeAsValue(value: PlaceHistoryItem): String {
        val jsonString = JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(value)
        return URLEncoder.encode(jsonString, StandardCharsets.UTF_8.toString())
    }
}
