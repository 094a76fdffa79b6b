/*
 * Does the same Bundle and route conversion for nullable ApiService.RouteData. It wraps the
 * serializer with nullable, so a null value is written as the JSON literal null and read back as
 * null.
 */
package midanix.ridemeter.navigation

import android.os.Bundle

import androidx.navigation.NavType

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import kotlinx.serialization.builtins.nullable

import midanix.ridemeter.api.ApiService
import midanix.ridemeter.sql.JsonTypeConverters

class RouteNavType : NavType<ApiService.RouteData?>(isNullableAllowed = true) {
    override fun put(bundle: Bundle, key: String, value: ApiService.RouteData?) {
        bundle.putString(key, JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(ApiService.RouteData.serializer().nullable, value))
    }

    override fun get(bundle: Bundle, key: String): ApiService.RouteData? {
        // A key that is absent still throws, and only a stored "null" string produces a null
        // result.
        val json = bundle.getString(key) ?: throw IllegalStateException("RouteData not found in the bundle")
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(ApiService.RouteData.serializer().nullable, json)
    }

    override fun serializeAsValue(value: ApiService.RouteData?): String {
        val json = JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(ApiService.RouteData.serializer().nullable, value)
        // A null value encodes to the text "null", which URL encoding leaves unchanged.
        return URLEncoder.encode(json, StandardCharsets.UTF_8.toString())
    }

    override fun parseValue(value: String): ApiService.RouteData? {
        val decodedValue = URLDecoder.decode(value, StandardCharsets.UTF_8.toString())
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(ApiService.RouteData.serializer().nullable, decodedValue)
    }
}
