/*
 * Lets a Place travel as a navigation argument. It is stored in a Bundle as plain JSON and carried
 * in a route string as URL-encoded JSON, both through the same Json instance that ignores unknown
 * keys.
 */
package midanix.ridemeter

import android.os.Bundle
import androidx.navigation.NavType
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.sql.JsonTypeConverters

class PlaceNavType : NavType<ApiService.Place>(isNullableAllowed = false) {
    override fun get(bundle: Bundle, key: String): ApiService.Place {
        // A missing key throws IllegalStateException instead of returning null, because nullable
        // values are disallowed for this type.
        return checkNotNull(bundle.getString(key)?.let { JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString<ApiService.Place>(it) }) {
            "Place not found in the bundle"
        }
    }

    override fun parseValue(value: String): ApiService.Place {
        val decoded = URLDecoder.decode(value, StandardCharsets.UTF_8.toString())
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString<ApiService.Place>(decoded)
    }

    override fun put(bundle: Bundle, key: String, value: ApiService.Place) {
        bundle.putString(key, JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(value))
    }

    override fun serializeAsValue(value: ApiService.Place): String {
        val jsonString = JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(value)
        // URL encoding keeps the JSON's braces, quotes and slashes from breaking the route string;
        // parseValue decodes it back.
        return URLEncoder.encode(jsonString, StandardCharsets.UTF_8.toString())
    }
}
