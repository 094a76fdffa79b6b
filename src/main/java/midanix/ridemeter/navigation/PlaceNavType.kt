/*
 * Converts ApiService.Place to JSON and back so that it can travel as a navigation argument. In a
 * Bundle it is kept as a raw JSON string, and in a route string it is URL-encoded JSON. Both paths
 * use the same lenient Json instance, so fields the model does not know are skipped on decoding.
 */
package midanix.ridemeter.navigation

import android.os.Bundle

import androidx.navigation.NavType

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import midanix.ridemeter.api.ApiService
import midanix.ridemeter.sql.JsonTypeConverters

// Custom NavType for Place
class PlaceNavType : NavType<ApiService.Place>(isNullableAllowed = false) {
    override fun put(bundle: Bundle, key: String, value: ApiService.Place) {
        val json = JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(ApiService.Place.serializer(), value)
        bundle.putString(key, json)
    }

    override fun get(bundle: Bundle, key: String): ApiService.Place {
        // A missing key throws instead of yielding null, because this type disallows null.
        val json = bundle.getString(key) ?: throw IllegalStateException("Place not found in the bundle")
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(ApiService.Place.serializer(), json)
    }

    /**
     * Characters in the JSON such as '/', '?' and '&' would otherwise break the route, and
     * parseValue undoes the encoding.
     */
    override fun serializeAsValue(value: ApiService.Place): String {
        val json = JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(ApiService.Place.serializer(), value)
        // URL-encode the JSON string
        return URLEncoder.encode(json, StandardCharsets.UTF_8.toString())
    }

    override fun parseValue(value: String): ApiService.Place {
        val decodedValue = URLDecoder.decode(value, StandardCharsets.UTF_8.toString())
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(ApiService.Place.serializer(), decodedValue)
    }
}
