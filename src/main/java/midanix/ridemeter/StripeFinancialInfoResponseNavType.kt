/*
 * Lets a StripeFinancialInfoResponse travel as a navigation argument by turning it into JSON with
 * the shared ignoreUnknownKeysJson instance. Bundles store the raw JSON, while route strings store
 * URL-encoded JSON.
 */
package midanix.ridemeter

import android.os.Bundle
import androidx.navigation.NavType
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import midanix.ridemeter.api.ApiService.StripeFinancialInfoResponse
import midanix.ridemeter.sql.JsonTypeConverters.Companion.ignoreUnknownKeysJson

/**
 * Passing false marks the argument as non-nullable, so null is never accepted for it.
 */
class StripeFinancialInfoResponseNavType : NavType<StripeFinancialInfoResponse>(false) {
  override fun get(bundle: Bundle, key: String): StripeFinancialInfoResponse {
    // A missing key throws IllegalStateException instead of falling back to a default.
    val json =
      bundle.getString(key) ?: error("StripeFinancialInfoResponse not found in the bundle")
    return ignoreUnknownKeysJson.decodeFromString(json)
  }

  override fun parseValue(value: String): StripeFinancialInfoResponse {
    // This undoes serializeAsValue, so the two methods must keep using the same charset and Json
    // instance.
    return ignoreUnknownKeysJson.decodeFromString(
      URLDecoder.decode(value, StandardCharsets.UTF_8.toString())
    )
  }

  override fun put(bundle: Bundle, key: String, value: StripeFinancialInfoResponse) {
    bundle.putString(key, ignoreUnknownKeysJson.encodeToString(value))
  }

  override fun serializeAsValue(value: StripeFinancialInfoResponse): String {
    val json = ignoreUnknownKeysJson.encodeToString(value)
    // Encoding escapes JSON characters that are not safe in a route, such as "{" becoming "%7B".
    return URLEncoder.encode(json, StandardCharsets.UTF_8.toString())
  }
}
