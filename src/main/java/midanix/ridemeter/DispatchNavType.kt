/*
 * Converts a Dispatch to and from JSON so navigation can pass it as a non-null argument. put and
 * get keep the plain JSON string under a Bundle key, while serializeAsValue and parseValue wrap
 * the same JSON in UTF-8 URL encoding for use inside a route string.
 */
package midanix.ridemeter

import android.os.Bundle
import androidx.navigation.NavType
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.sql.JsonTypeConverters

class DispatchNavType : NavType<Dispatch>(
    isNullableAllowed = false
) {
    override fun put(
        bundle: Bundle,
        key: String,
        value: Dispatch
    ) {
        bundle.putString(key, JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(value))
    }

    override fun serializeAsValue(value: Dispatch): String {
        // URL encoding keeps JSON quotes, braces and slashes from breaking the route, and
        // parseValue undoes it before decoding.
        return URLEncoder.encode(
            JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(value),
            StandardCharsets.UTF_8.toString()
        )
    }

    override fun get(bundle: Bundle, key: String): Dispatch {
        val serializedModel = checkNotNull(bundle.getString(key)) {
            "Dispatch not found in the bundle"
        }
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(serializedModel)
    }

    override fun parseValue(value: String): Dispatch {
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(URLDecoder.decode(value, StandardCharsets.UTF_8.toString()))
    }
}
