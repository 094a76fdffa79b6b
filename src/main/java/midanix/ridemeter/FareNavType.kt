/*
 * Converts Fare values to and from navigation arguments as JSON text. Bundles store the raw JSON
 * string, while route strings carry the JSON's UTF-8 bytes as URL-safe Base64, so put pairs with
 * get and serializeAsValue pairs with parseValue. Decoding ignores unknown JSON keys.
 */
package midanix.ridemeter

import android.os.Bundle
import androidx.navigation.NavType
import java.util.Base64
import midanix.ridemeter.models.Fare
import midanix.ridemeter.sql.JsonTypeConverters

class FareNavType : NavType<Fare>(
    isNullableAllowed = false
) {
    override fun get(bundle: Bundle, key: String): Fare {
        // Nulls are disallowed, so a missing key throws instead of yielding null.
        val fareJson = bundle.getString(key) ?: throw IllegalStateException("Fare not found in the bundle")
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(Fare.serializer(), fareJson)
    }
    override fun parseValue(value: String): Fare {
        // URL-safe Base64 uses '-' and '_' instead of '+' and '/'.
        val decoded = Base64.getUrlDecoder().decode(value)
        val fareJson = String(decoded, Charsets.UTF_8)
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(Fare.serializer(), fareJson)
    }

    override fun put(bundle: Bundle, key: String, value: Fare) {
        val fareJson = JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(Fare.serializer(), value)
        bundle.putString(key, fareJson)
    }

    override fun serializeAsValue(value: Fare): String {
        val fareJson = JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(Fare.serializer(), value)
        return Base64.getUrlEncoder()
            .encodeToString(fareJson.toByteArray(Charsets.UTF_8))
    }
}
