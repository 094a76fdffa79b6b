/*
 * Serializes an optional FeeLineItem for navigation arguments through ignoreUnknownKeysJson. The
 * Bundle holds plain JSON, and routes hold URL-encoded JSON.
 */
package midanix.ridemeter.navigation

import android.os.Bundle
import androidx.navigation.NavType
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.sql.JsonTypeConverters

class FeeLineItemNavType : NavType<FeeLineItem?>(isNullableAllowed = true) {
    override fun get(bundle: Bundle, key: String): FeeLineItem? {
        // A missing key throws even though the type is nullable. Null values are stored by put as
        // the JSON text null, so they never reach this throw.
        val string = bundle.getString(key) ?: throw IllegalStateException("FeeLineItem not found in the bundle")
        return JsonTypeConverters.Companion.ignoreUnknownKeysJson.decodeFromString<FeeLineItem?>(string)
    }

    override fun parseValue(value: String): FeeLineItem? {
        // Decode the URL string to a JSON string
        val decodedJsonString = URLDecoder.decode(value, StandardCharsets.UTF_8.toString())
        // Parse the JSON string into a FeeLineItem instance
        return JsonTypeConverters.Companion.ignoreUnknownKeysJson.decodeFromString<FeeLineItem?>(decodedJsonString)
    }

    override fun put(bundle: Bundle, key: String, value: FeeLineItem?) {
        bundle.putString(key, JsonTypeConverters.Companion.ignoreUnknownKeysJson.encodeToString(value))
    }

    override fun serializeAsValue(value: FeeLineItem?): String {
        // Serialize the FeeLineItem instance into a JSON string
        val jsonString = JsonTypeConverters.Companion.ignoreUnknownKeysJson.encodeToString(value)
        // Encode the JSON string for use as a URL parameter
        return URLEncoder.encode(jsonString, StandardCharsets.UTF_8.toString())
    }

}
