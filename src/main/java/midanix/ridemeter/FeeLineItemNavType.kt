/*
 * Converts optional FeeLineItem values to and from navigation arguments through a nullable JSON
 * serializer. A null item is written as the JSON literal null rather than left out, so a stored
 * null reads back as null. Route strings carry the JSON form-URL-encoded instead of as Base64.
 */
package midanix.ridemeter

import android.os.Bundle
import androidx.navigation.NavType
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.builtins.nullable
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.sql.JsonTypeConverters

class FeeLineItemNavType : NavType<FeeLineItem?>(true) {
    override fun put(bundle: Bundle, key: String, value: FeeLineItem?) {
        val feeLineItemJson =
            JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(
                FeeLineItem.serializer().nullable,
                value
            )
        bundle.putString(key, feeLineItemJson) // Handles null values
    }
    override fun serializeAsValue(value: FeeLineItem?): String {
        val feeLineItemJson =
            JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(
                FeeLineItem.serializer().nullable,
                value
            )
        // Form encoding turns spaces into '+' and escapes quotes and braces; parseValue's
        // URLDecoder reverses both.
        return URLEncoder.encode(feeLineItemJson, StandardCharsets.UTF_8.toString())
    }

    override fun get(bundle: Bundle, key: String): FeeLineItem? {
        // A stored null is the string "null", so this throws only when the key is absent.
        val feeLineItemJson = bundle.getString(key) ?: throw IllegalStateException("FeeLineItem not found in the bundle")
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(FeeLineItem.serializer().nullable, feeLineItemJson)
    }

    override fun parseValue(value: String): FeeLineItem? {
        // Undoes serializeAsValue's encoding before the JSON is parsed.
        val decoded = URLDecoder.decode(value, StandardCharsets.UTF_8.toString())
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(FeeLineItem.serializer().nullable, decoded)
    }
}
