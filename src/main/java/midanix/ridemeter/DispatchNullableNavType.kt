/*
 * Nullable counterpart of the Dispatch conversion, with the same JSON path through a Bundle or a
 * URL-encoded route string, except that a null Dispatch travels as the JSON literal null and
 * decodes back to null.
 */
package midanix.ridemeter

import android.os.Bundle
import androidx.navigation.NavType
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.sql.JsonTypeConverters

class DispatchNullableNavType : NavType<Dispatch?>(
    isNullableAllowed = true
) {
    override fun put(
        bundle: Bundle,
        key: String,
        value: Dispatch?
    ) {
        bundle.putString(key, JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(value))
    }

    override fun serializeAsValue(value: Dispatch?): String {
        return URLEncoder.encode(
            JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(value),
            StandardCharsets.UTF_8.toString()
        )
    }

    override fun get(bundle: Bundle, key: String): Dispatch? {
        // Only an absent key throws here, because a stored "null" string passes the check and
        // decodes to null.
        val serializedModel = checkNotNull(bundle.getString(key)) {
            "Dispatch not found in the bundle"
        }
        // The explicit Dispatch? type argument picks the nullable serializer, which accepts the
        // null literal instead of failing on it.
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString<Dispatch?>(serializedModel)
    }

    override fun parseValue(value: String): Dispatch? {
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString<Dispatch?>(URLDecoder.decode(value, StandardCharsets.UTF_8.toString()))
    }
}
