/*
 * Lets a Dispatch travel as a navigation argument by turning it into JSON with the shared
 * ignoreUnknownKeysJson instance. The Bundle path (put, get) stores the JSON text as is. The route
 * path (serializeAsValue, parseValue) wraps that JSON in URL form encoding, so each pair must stay
 * the exact inverse of the other.
 */
package midanix.ridemeter.navigation

import android.os.Bundle
import androidx.navigation.NavType
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.sql.JsonTypeConverters

class DispatchNavType : NavType<Dispatch>(isNullableAllowed = false) {
    /**
     * A missing key throws instead of returning a default, because nulls are not allowed here.
     * JSON that does not match Dispatch makes decodeFromString throw.
     */
    override fun get(bundle: Bundle, key: String): Dispatch {
        return bundle.getString(key)?.let {
            JsonTypeConverters.Companion.ignoreUnknownKeysJson.decodeFromString(it)
        } ?: throw IllegalStateException("Dispatch not found in the bundle")
    }

    override fun parseValue(value: String): Dispatch {
        // Decode the URL string to a JSON string
        val decodedJsonString = URLDecoder.decode(value, StandardCharsets.UTF_8.toString())
        // Parse the JSON string into a Dispatch instance
        return JsonTypeConverters.Companion.ignoreUnknownKeysJson.decodeFromString(decodedJsonString)
    }

    override fun put(bundle: Bundle, key: String, value: Dispatch) {
        bundle.putString(key, JsonTypeConverters.Companion.ignoreUnknownKeysJson.encodeToString(value))
    }

    override fun serializeAsValue(value: Dispatch): String {
        // Serialize the Dispatch instance into a JSON string
        val jsonString = JsonTypeConverters.Companion.ignoreUnknownKeysJson.encodeToString(value)
        // Encode the JSON string for use as a URL parameter
        return URLEncoder.encode(jsonString, StandardCharsets.UTF_8.toString())
    }

}
