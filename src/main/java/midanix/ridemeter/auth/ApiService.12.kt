package midanix.ridemeter.auth

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmField

interface ApiService {

    @Serializable
    class StripeAccountLinkResponseBody(val account_link_url: String)

    @Serializable
    data class TollInfo(
        val estimatedPrice: List<EstimatedPrice>
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The count goes first so the reader knows how many entries follow. For two prices
            // this writes 2, then two EstimatedPrice bodies in list order.
            parcel.writeInt(estimatedPrice.size)
            estimatedPrice.forEach { it.writeToParcel(parcel, flags) }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<TollInfo> {
                override fun createFromParcel(parcel: Parcel): TollInfo {
                    // Reads the count written by writeToParcel. A count of zero gives an empty
                    // list and consumes no further data.
                    val size = parcel.readInt()
                    return TollInfo(
                        List(size) {
                            EstimatedPrice.CREATOR.createFromParcel(parcel)
                        }
                    )
                }

                override fun newArray(size: Int): Array<TollInfo?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    @Serializable
    data class TravelAdvisory(
        val tollInfo: TollInfo? = null,
        val speedReadingIntervals: List<SpeedReadingInterval>
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Writes a presence flag before the body: 1 followed by the TollInfo when present, or
            // only 0 when null. createFromParcel reads this flag first, so the write and read
            // order must stay in step.
            tollInfo?.let {
                parcel.writeInt(1)
                it.writeToParcel(parcel, flags)
            } ?: parcel.writeInt(0)
            parcel.writeInt(speedReadingIntervals.size)
            speedReadingIntervals.forEach { it.writeToParcel(parcel, flags) }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<TravelAdvisory> {
                override fun createFromParcel(parcel: Parcel): TravelAdvisory {
                    // Any nonzero flag means a TollInfo follows. It must be read before the
                    // interval count because that is the order writeToParcel used.
                    val hasToll = parcel.readInt() != 0
                    val tollInfo = if (hasToll) {
                        TollInfo.CREATOR.createFromParcel(parcel)
                    } else null
                    val lengt = parcel.readInt()
                    return TravelAdvisory(
                        tollInfo, List(lengt) {
                            SpeedReadingInterval.CREATOR.createFromParcel(parcel)
                        }
                    )
                }

                override fun newArray(size: Int): Array<TravelAdvisory?> {
                    return arrayOfNulls(size)
                }

            }
        }
    }

    @Serializable
    class UpdateFleet(val fleet: Fleet)
}
