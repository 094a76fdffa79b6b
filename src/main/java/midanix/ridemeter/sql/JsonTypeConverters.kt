/*
 * Converts model objects, enums and lists to and from strings so they can be stored as single text
 * values, mostly as JSON through kotlinx.serialization. Each model has a from/to pair, and stored
 * text is expected to be what the matching from function wrote. Fare and fare-list decoding first
 * parses the text into a JSON tree, swaps integer ids for freshly generated UUID strings,
 * re-encodes the tree and only then decodes it into models. Several list decoders map null or "[]"
 * straight to a fixed result without parsing.
 */
package midanix.ridemeter.sql

import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Discount
import midanix.ridemeter.models.DispatchLocation
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.models.DistanceTier
import midanix.ridemeter.models.FCMToken
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Fee
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.PrePaymentStatus
import midanix.ridemeter.models.Profile
import midanix.ridemeter.models.ReceiptInfo
import midanix.ridemeter.models.RideStatus
import midanix.ridemeter.models.RiderTableRow
import midanix.ridemeter.models.StripeCheckoutSession
import midanix.ridemeter.models.TripPreview
import midanix.ridemeter.models.WaitInterval

class JsonTypeConverters {
  companion object {
    /**
     * Shared by most converters: unknown keys in stored JSON are skipped on decode, and properties
     * still at their default values are written on encode.
     */
    val ignoreUnknownKeysJson = Json {
      ignoreUnknownKeys = true
      encodeDefaults = true
    }
  }

  /**
   * Each call makes a new UUID for an integer id, so decoding the same stored text twice gives
   * Fares with different ids.
   */
  fun toFare(json: String): Fare {
    val ignoredUuid = replaceIdWithIntFare(json)
    return ignoreUnknownKeysJson.decodeFromString(ignoredUuid)
  }

  private fun replaceIdWithIntFare(json: String): String {
    // The text must be a JSON object, because convertIdToString casts the parsed element to
    // JsonObject and throws otherwise.
    val element = Json.parseToJsonElement(json)
    val result = convertIdToString(element)
    return Json.encodeToString(result)
  }

  fun fromFare(fare: Fare): String =
    ignoreUnknownKeysJson.encodeToString(fare)

  fun fromStripeCheckoutSessionList(stripeCheckoutSessionList: StripeCheckoutSession): String =
    ignoreUnknownKeysJson.encodeToString(stripeCheckoutSessionList)

  fun toStripeCheckoutSessionList(json: String): StripeCheckoutSession =
    ignoreUnknownKeysJson.decodeFromString(json)

  fun fromReceiptInfo(receiptInfo: ReceiptInfo): String =
    ignoreUnknownKeysJson.encodeToString(receiptInfo)

  fun toReceiptInfo(json: String): ReceiptInfo =
    ignoreUnknownKeysJson.decodeFromString(json)

  fun toDriverRealtimeStatus(json: String): ApiService.DriverRealtimeStatus =
    ignoreUnknownKeysJson.decodeFromString(json)

  fun fromDriverRealtimeStatus(driverRealtimeStatus: ApiService.DriverRealtimeStatus): String =
    ignoreUnknownKeysJson.encodeToString(driverRealtimeStatus)

  /**
   * Decoding goes through the id rewrite first, so integer ids become UUID strings before the Fare
   * models are built.
   */
  fun toFareList(json: String): MutableList<Fare> {
    val ignoredUuid = replaceIntIdWithUuid(json)
    return ignoreUnknownKeysJson.decodeFromString(ignoredUuid)
  }

  private fun replaceIntIdWithUuid(jsonString: String): String {
    // Top-level text that is not a JSON array fails this cast, and any array element that is not
    // an object fails inside convertIdToString.
    val jsonArray = Json.parseToJsonElement(jsonString) as JsonArray
    val updatedObjects =
      jsonArray.map {
        val jsonObj = convertIdToString(it)
        jsonObj
      }
    val updatedArray = JsonArray(updatedObjects)

    return Json.encodeToString(updatedArray)
  }

  // An integer "id" is replaced by a random UUID string; other objects are returned unchanged.
  private fun convertIdToString(element: JsonElement): JsonObject {
    val jsonObj = element as JsonObject
    return jsonObj["id"].let { idElem ->
      if (idElem is JsonPrimitive && idElem.intOrNull != null) {
        val ret = jsonObj.toMutableMap()
        ret["id"] = JsonPrimitive(UUID.randomUUID().toString())
        JsonObject(ret)
      } else {
        jsonObj
      }
    }
  }

  fun fromFareList(fareList: List<Fare>): String =
    ignoreUnknownKeysJson.encodeToString(fareList)

  fun toFeeLineItemList(json: String): List<FeeLineItem> {
    // An empty array is returned without parsing; any other text is decoded with unknown keys
    // ignored.
    if (json == "[]") return emptyList()
    return ignoreUnknownKeysJson.decodeFromString(json)
  }

  /**
   * The plain Json default is used here, so properties left at their default values are not
   * written, unlike the encoders that use ignoreUnknownKeysJson.
   */
  fun fromFeeLineItemList(feeList: List<FeeLineItem>): String =
    Json.encodeToString(feeList)

  fun toFeeList(json: String?): List<Fee> {
    if (json == null) return emptyList()
    // The default Json configuration is used, so a stored Fee carrying keys the model lacks makes
    // decoding throw.
    return Json.decodeFromString(json)
  }

  fun fromFeeList(feeList: List<Fee>): String =
    Json.encodeToString(feeList)

  fun toWaitList(json: String): List<WaitInterval> {
    if (json == "[]") return emptyList()
    return ignoreUnknownKeysJson.decodeFromString(json)
  }

  fun fromWaitList(waitList: List<WaitInterval>): String =
    Json.encodeToString(waitList)

  fun fromDispatchLocation(dispatchLocation: DispatchLocation): String =
    ignoreUnknownKeysJson.encodeToString(dispatchLocation)

  fun toDispatchLocation(json: String): DispatchLocation {
    return ignoreUnknownKeysJson.decodeFromString(json)
  }

  fun toDispatchStatus(value: String): DispatchStatus {
    // The string form comes from DispatchStatus.fromString and DispatchStatus.toString, so stored
    // values follow whatever those functions define.
    return DispatchStatus.fromString(value)
  }

  fun fromDispatchStatus(status: DispatchStatus): String {
    return DispatchStatus.toString(status)
  }

  fun toRideStatus(value: String): RideStatus {
    return RideStatus.fromString(value)
  }

  fun fromRideStatus(status: RideStatus): String {
    return RideStatus.toString(status)
  }

  fun toPrePaymentStatus(value: String?): PrePaymentStatus? {
    // A null column stays null instead of being passed to the enum parser.
    return value?.let { PrePaymentStatus.fromString(it) }
  }

  fun fromPrePaymentStatus(status: PrePaymentStatus?): String? {
    return status?.let { PrePaymentStatus.toString(it) }
  }

  fun toFCMToken(json: String): FCMToken {
    return ignoreUnknownKeysJson.decodeFromString(json)
  }

  fun fromFCMToken(fcmToken: FCMToken): String =
    ignoreUnknownKeysJson.encodeToString(fcmToken)

  fun fromLatLng(latLng: ApiService.LatLng): String =
    ignoreUnknownKeysJson.encodeToString(latLng)

  fun toLatLng(json: String): ApiService.LatLng =
    ignoreUnknownKeysJson.decodeFromString(json)

  fun toDistanceTierList(json: String): List<DistanceTier>? {
    // Both a JSON null and an empty array decode to null, so an empty list written by
    // fromDistanceTierList comes back as null.
    if (json == "null" || json == "[]") return null
    return ignoreUnknownKeysJson.decodeFromString(json)
  }

  fun fromDistanceTierList(distanceTiers: List<DistanceTier>?): String =
    ignoreUnknownKeysJson.encodeToString(distanceTiers)

  fun fromDiscountList(discountList: List<Discount>): String =
    ignoreUnknownKeysJson.encodeToString(discountList)

  fun fromNullableProfile(profile: Profile?): String? =
    profile?.let { ignoreUnknownKeysJson.encodeToString(it) }

  fun fromNullableRiderTableRow(riderTableRow: RiderTableRow?): String? =
    riderTableRow?.let { ignoreUnknownKeysJson.encodeToString(it) }

  fun fromNullableTripPreview(tripPreview: TripPreview?): String? =
    tripPreview?.let { ignoreUnknownKeysJson.encodeToString(it) }

  fun toDiscountList(json: String?): List<Discount> {
    // A null column and an empty array both give an empty list.
    if (json == null || json == "[]") return emptyList()
    return ignoreUnknownKeysJson.decodeFromString(json)
  }

  fun toNullableProfile(json: String?): Profile? =
    json?.let { ignoreUnknownKeysJson.decodeFromString<Profile?>(it) }

  fun toNullableRiderTableRow(json: String?): RiderTableRow? =
    json?.let { ignoreUnknownKeysJson.decodeFromString<RiderTableRow?>(it) }

  fun toNullableTripPreview(json: String?): TripPreview? =
    json?.let { ignoreUnknownKeysJson.decodeFromString<TripPreview?>(it) }
}
