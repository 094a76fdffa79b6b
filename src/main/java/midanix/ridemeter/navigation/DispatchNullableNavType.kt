/*
 * Works like the non-null Dispatch type but for Dispatch?. The Bundle holds plain JSON, and the
 * route holds URL-encoded JSON, both produced by ignoreUnknownKeysJson.
 */
package midanix.ridemeter.navigation

import android.os.Bundle
import androidx.navigation.NavType
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.sql.JsonTypeConverters

class DispatchNullableNavType : NavType<Dispatch?>(isNullableAllowed = true) {
    override fun get(bundle: Bundle, key: String): Dispatch? {
        // Only an absent key throws here. A stored null arrives as the JSON text null and decodes
        // back to null.
        val string = bundle.getString(key) ?: throw IllegalStateException("Dispatch not found in the bundle")
        return JsonTypeConverters.Companion.ignoreUnknownKeysJson.decodeFromString<Dispatch?>(string)
    }

    override fun parseValue(value: String): Dispatch? {
        // Decode the URL string to a JSON string
        val decodedJsonString = URLDecoder.decode(value, StandardCharsets.UTF_8.toString())
        // Parse the JSON string into a Dispatch instance
        return JsonTypeConverters.Companion.ignoreUnknownKeysJson.decodeFromString<Dispatch?>(decodedJsonString)
    }

    override fun put(bundle: Bundle, key: String, value: Dispatch?) {
        // A null value is written as the string "null" instead of being left out, so get can tell
        // a stored null from a missing key.
        bundle.putString(key, JsonTypeConverters.Companion.ignoreUnknownKeysJson.encodeToString(value))
    }

    /**
     * For null this yields "null", which URL encoding leaves unchanged.
     */
    override fun serializeAsValue(value: Dispatch?): String {
        // Serialize the Dispatch instance into a JSON string
        val jsonString = JsonTypeConverters.Companion.ignoreUnknownKeysJson.encodeToString(value)
        // Encode the JSON string for use as a URL parameter
        return URLEncoder.encode(jsonString, StandardCharsets.UTF_8.toString())
    }

}
