/*
 * Passes an optional Location as a navigation argument by converting it to JSON with
 * ignoreUnknownKeysJson. The Bundle keeps the JSON unchanged, and route strings carry it
 * URL-encoded.
 */
package midanix.ridemeter.navigation

import android.os.Bundle
import androidx.navigation.NavType
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import midanix.ridemeter.models.Location
import midanix.ridemeter.sql.JsonTypeConverters

class LocationNavType : NavType<Location?>(isNullableAllowed = true) {
    override fun get(bundle: Bundle, key: String): Location? {
        val string = bundle.getString(key) ?: throw IllegalStateException("Location not found in the bundle")
        // Decodes as Location? so the stored text null yields null instead of failing.
        return JsonTypeConverters.Companion.ignoreUnknownKeysJson.decodeFromString<Location?>(string)
    }

    override fun parseValue(value: String): Location? {
        // Decode the URL string to a JSON string
        val decodedJsonString = URLDecoder.decode(value, StandardCharsets.UTF_8.toString())
        // Parse the JSON string into a Location instance
        return JsonTypeConverters.Companion.ignoreUnknownKeysJson.decodeFromString<Location?>(decodedJsonString)
    }

    override fun put(bundle: Bundle, key: String, value: Location?) {
        bundle.putString(key, JsonTypeConverters.Companion.ignoreUnknownKeysJson.encodeToString(value))
    }

    /**
     * For example, null becomes "null", which encodes to itself, while a JSON object gains escapes
     * such as %7B for '{' and %22 for '"'.
     */
    override fun serializeAsValue(value: Location?): String {
        // Serialize the Location instance into a JSON string
        val jsonString = JsonTypeConverters.Companion.ignoreUnknownKeysJson.encodeToString(value)
        // Encode the JSON string for use as a URL parameter
        return URLEncoder.encode(jsonString, StandardCharsets.UTF_8.toString())
    }

}
