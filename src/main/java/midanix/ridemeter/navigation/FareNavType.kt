/*
 * Moves a Fare through navigation as JSON. The Bundle gets plain JSON, and route strings get
 * URL-safe Base64 of the UTF-8 JSON bytes.
 */
package midanix.ridemeter.navigation

import android.os.Bundle
import androidx.navigation.NavType
import java.util.Base64
import midanix.ridemeter.models.Fare
import midanix.ridemeter.sql.JsonTypeConverters

class FareNavType : NavType<Fare>(isNullableAllowed = false) {
    override fun get(bundle: Bundle, key: String): Fare {
        return bundle.getString(key)?.let {
            JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(it)
        } ?: throw IllegalStateException("Fare not found in the bundle")
    }

    override fun parseValue(value: String): Fare {
        // Must mirror serializeAsValue by reading the text with the URL-safe alphabet. Input that
        // is not valid Base64 makes decode throw IllegalArgumentException.
        val decodedJsonString = Base64.getUrlDecoder().decode(value).toString(Charsets.UTF_8)
        // Parse the JSON string into a Fare instance
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(decodedJsonString)
    }

    override fun put(bundle: Bundle, key: String, value: Fare) {
        bundle.putString(key, JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(value))
    }

    override fun serializeAsValue(value: Fare): String {
        val jsonString = JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(value)
        // For JSON "{}" the bytes 0x7B 0x7D encode to "e30=", which holds no '/' or '+' that a
        // route could misread.
        return Base64.getUrlEncoder().encodeToString(jsonString.toByteArray(Charsets.UTF_8))
    }

}
