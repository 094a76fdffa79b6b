/*
 * Carries a nullable RouteData as a navigation argument by converting it to JSON with the shared
 * ignoreUnknownKeysJson instance. put and get keep the raw JSON string in a Bundle, while
 * serializeAsValue and parseValue add UTF-8 URL encoding so the value fits in a route string.
 */
package midanix.ridemeter

import android.os.Bundle
import androidx.navigation.NavType
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import midanix.ridemeter.api.ApiService.RouteData
import midanix.ridemeter.sql.JsonTypeConverters.Companion.ignoreUnknownKeysJson

@Suppress("EXPERIMENTAL_API_USAGE_ERROR")
class RouteNavType : NavType<RouteData?>(true) {
  @Suppress("EXPERIMENTAL_API_USAGE_ERROR")
  override fun put(
    bundle: Bundle,
    key: String,
    value: RouteData?,
  ) {
    bundle.putString(key, ignoreUnknownKeysJson.encodeToString(value))
  }

  override fun serializeAsValue(value: RouteData?): String =
    URLEncoder.encode(ignoreUnknownKeysJson.encodeToString(value), StandardCharsets.UTF_8.toString())

  @Suppress("EXPERIMENTAL_API_USAGE_ERROR")
  override fun get(
    bundle: Bundle,
    key: String,
  ): RouteData? {
    // A null value is stored as the JSON text null, so a missing key throws IllegalStateException
    // instead of returning null.
    val json = bundle.getString(key) ?: error("RouteData not found in the bundle")
    return ignoreUnknownKeysJson.decodeFromString(json)
  }

  override fun parseValue(value: String): RouteData? =
    ignoreUnknownKeysJson.decodeFromString(URLDecoder.decode(value, StandardCharsets.UTF_8.toString()))
}
