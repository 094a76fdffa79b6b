/*
 * Carries a DispatchResponseBody between destinations as JSON. Put and get keep the raw JSON in
 * the Bundle, while serializeAsValue and parseValue URL-encode and decode it for route strings.
 * Every step goes through ignoreUnknownKeysJson, so fields in the JSON that the class does not
 * declare are dropped instead of failing the decode.
 */
package midanix.ridemeter.navigation

import android.os.Bundle
import androidx.navigation.NavType
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import midanix.ridemeter.api.ApiService.DispatchResponseBody
import midanix.ridemeter.sql.JsonTypeConverters

class DispatchResponseBodyNavType : NavType<DispatchResponseBody>(isNullableAllowed = false) {
    /**
     * Throws when the key is absent, because this type does not allow null.
     */
    override fun get(bundle: Bundle, key: String): DispatchResponseBody {
        return bundle.getString(key)?.let {
            JsonTypeConverters.Companion.ignoreUnknownKeysJson.decodeFromString<DispatchResponseBody>(it)
        } ?: throw IllegalStateException("DispatchResponseBody not found in the bundle")
    }

    override fun parseValue(value: String): DispatchResponseBody {
        // Decode the URL string to a JSON string
        val decodedJsonString = URLDecoder.decode(value, StandardCharsets.UTF_8.toString())
        // Parse the JSON string into a DispatchResponseBody instance
        return JsonTypeConverters.Companion.ignoreUnknownKeysJson.decodeFromString<DispatchResponseBody>(decodedJsonString)
    }

    override fun put(bundle: Bundle, key: String, value: DispatchResponseBody) {
        bundle.putString(key, JsonTypeConverters.Companion.ignoreUnknownKeysJson.encodeToString(value))
    }

    /**
     * URLEncoder uses form encoding, so a space becomes '+'. parseValue relies on URLDecoder
     * turning '+' back into a space.
     */
    override fun serializeAsValue(value: DispatchResponseBody): String {
        // Serialize the DispatchResponseBody instance into a JSON string
        val jsonString = JsonTypeConverters.Companion.ignoreUnknownKeysJson.encodeToString(value)
        // Encode the JSON string for use as a URL parameter
        return URLEncoder.encode(jsonString, StandardCharsets.UTF_8.toString())
    }
}
