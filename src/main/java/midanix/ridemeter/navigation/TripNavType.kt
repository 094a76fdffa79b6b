/*
 * Converts Trip to JSON for navigation arguments. The Bundle path stores the JSON with every '%'
 * swapped for a placeholder token. The route path sends the JSON as URL-safe Base64, so its characters need
 * no URL escaping.
 */
package midanix.ridemeter.navigation

import android.os.Bundle

import androidx.navigation.NavType

import java.nio.charset.StandardCharsets
import java.util.Base64

import midanix.ridemeter.models.Trip
import midanix.ridemeter.sql.JsonTypeConverters

class TripNavType : NavType<Trip>(isNullableAllowed = false) {

    /**
     * For example, a JSON value "12%" is stored as "12__PERCENT__", and get turns it back into
     * "12%".
     */
    private val percentPlaceholder = "__PERCENT__"

    override fun put(bundle: Bundle, key: String, value: Trip) {
        val json = JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(Trip.serializer(), value)
            .replace("%", percentPlaceholder)
        bundle.putString(key, json)
    }

    override fun get(bundle: Bundle, key: String): Trip {
        val json = (bundle.getString(key) ?: throw IllegalStateException("Trip not found in the bundle"))
            .replace(percentPlaceholder, "%")
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(Trip.serializer(), json)
    }

    override fun serializeAsValue(value: Trip): String {
        val json = JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(Trip.serializer(), value)
        // toByteArray uses UTF-8, which matches the charset that parseValue decodes with.
        return Base64.getUrlEncoder().encodeToString(json.toByteArray())
    }

    override fun parseValue(value: String): Trip {
        // The Base64 text is decoded into UTF-8 JSON, and any placeholders are then swapped back
        // to '%' before parsing.
        val json = String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8)
            .replace(percentPlaceholder, "%")
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(Trip.serializer(), json)
    }
}
