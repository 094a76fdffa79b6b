/*
 * Converts an ApiService.DispatchResponseBody to and from JSON so navigation can pass it as a
 * non-null argument. Bundle storage holds raw JSON, whereas the route-string form is that JSON
 * URL-encoded in UTF-8, so each pair of methods must reverse its own encoding.
 */
package midanix.ridemeter

import android.os.Bundle
import androidx.navigation.NavType
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.sql.JsonTypeConverters

class DispatchResponseBodyNavType : NavType<ApiService.DispatchResponseBody>(
    isNullableAllowed = false
) {
    override fun put(
        bundle: Bundle,
        key: String,
        value: ApiService.DispatchResponseBody
    ) {
        // The JSON is stored unencoded, which is why get decodes straight from the Bundle without
        // URLDecoder.
        bundle.putString(key, JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(value))
    }

    override fun serializeAsValue(value: ApiService.DispatchResponseBody): String {
        return URLEncoder.encode(
            JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(value),
            StandardCharsets.UTF_8.toString()
        )
    }

    override fun get(bundle: Bundle, key: String): ApiService.DispatchResponseBody {
        val serializedModel = checkNotNull(bundle.getString(key)) {
            "DispatchResponseBody not found in the bundle"
        }
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(serializedModel)
    }

    override fun parseValue(value: String): ApiService.DispatchResponseBody {
        // URL decoding must run before JSON parsing, mirroring the serialize-then-encode order in
        // serializeAsValue.
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(URLDecoder.decode(value, StandardCharsets.UTF_8.toString()))
    }
}
