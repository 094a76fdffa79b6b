/*
 * Converts a Trip to and from navigation arguments: bundles store its JSON with every '%' swapped
 * for a placeholder, while string values carry the JSON as URL-safe Base64.
 */
package midanix.ridemeter

import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.navigation.NavType
import midanix.ridemeter.models.Trip
import midanix.ridemeter.sql.JsonTypeConverters
import java.nio.charset.StandardCharsets
import java.util.Base64

@RequiresApi(Build.VERSION_CODES.O)
internal class TripNavType : NavType<Trip>(isNullableAllowed = false) {
  // Stands in for '%' in the stored JSON.
  private val percentPlaceholder = "__PERCENT__"

  override fun get(bundle: Bundle, key: String): Trip {
    // A missing key throws rather than returning null, since this type disallows nulls.
    return bundle.getString(key)?.replace(percentPlaceholder, "%")?.let {
      JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(it)
    } ?: error("Trip not found in the bundle")
  }

  /**
   * Pairs with serializeAsValue(): URL-safe Base64 text is decoded as UTF-8 into the JSON.
   */
  override fun parseValue(value: String): Trip {
    val decoded = Base64.getUrlDecoder().decode(value)
    // The placeholder is swapped back to '%' here as well.
    val json = String(decoded, StandardCharsets.UTF_8).replace(percentPlaceholder, "%")
    return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(json)
  }

  override fun put(bundle: Bundle, key: String, value: Trip) {
    bundle.putString(
      key,
      JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(value)
        .replace("%", percentPlaceholder),
    )
  }

  /**
   * The JSON becomes UTF-8 bytes, then URL-safe Base64, so it can sit in a route string.
   */
  override fun serializeAsValue(value: Trip): String =
    Base64.getUrlEncoder().encodeToString(
      JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(value).toByteArray(),
    )
}
