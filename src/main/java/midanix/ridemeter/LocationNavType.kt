/*
 * Converts a nullable Location to and from JSON text so it can travel as a navigation argument.
 * Bundle storage keeps the raw JSON, while route strings URL-encode it. Both directions share the
 * JsonTypeConverters.ignoreUnknownKeysJson instance, so writing and reading agree on format.
 */
package midanix.ridemeter

import android.os.Bundle
import androidx.navigation.NavType
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import midanix.ridemeter.models.Location
import midanix.ridemeter.sql.JsonTypeConverters

class LocationNavType : NavType<Location?>(isNullableAllowed = true) {
    /**
     * A missing key throws, but a stored null comes back as null, because put writes the JSON
     * literal "null".
     */
    override fun get(bundle: Bundle, key: String): Location? {
        val locationJson = bundle.getString(key) ?: throw IllegalStateException("Location not found in the bundle")
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString<Location?>(locationJson)
    }

    override fun parseValue(value: String): Location? = URLDecoder.decode(value, StandardCharsets.UTF_8.toString()).let {
        JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString<Location?>(it)
    }

    override fun put(bundle: Bundle, key: String, value: Location?) {
        bundle.putString(key, JsonTypeConverters.ignoreUnknownKeysJson.encodeToString<Location?>(value))
    }

    /**
     * URL-encoding keeps JSON characters such as quotes and braces from breaking the route string,
     * and parseValue reverses it.
     */
    override fun serializeAsValue(value: Location?): String =
        URLEncoder.encode(JsonTypeConverters.ignoreUnknownKeysJson.encodeToString<Location?>(value), StandardCharsets.UTF_8.toString())
}
