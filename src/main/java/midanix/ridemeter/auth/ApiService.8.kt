package midanix.ridemeter.auth

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Fare

interface ApiService {

    @Serializable
    class LatLng(
        val latitude: Double,
        val longitude: Double
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeDouble(latitude)
            dest.writeDouble(longitude)
        }


        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<LatLng> {
                override fun createFromParcel(source: Parcel): LatLng {
                    // Parcel values carry no field names, so these reads must stay in the same
                    // order as writeToParcel: latitude, then longitude.
                    return LatLng(
                        source.readDouble(),
                        source.readDouble()
                    )
                }

                override fun newArray(size: Int): Array<LatLng?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    @Serializable
    data class Leg(
        val travelAdvisory: TravelAdvisory
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The advisory is written inline with no type tag or null marker, so createFromParcel
            // must read it back directly through TravelAdvisory.CREATOR.
            travelAdvisory.writeToParcel(parcel, flags)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Leg> = object : Parcelable.Creator<Leg> {
                override fun createFromParcel(parcel: Parcel): Leg {
                    return Leg(
                        TravelAdvisory.CREATOR.createFromParcel(parcel)
                    )
                }

                override fun newArray(size: Int): Array<Leg?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    @Serializable
    class InsertFaresRequestBody(
        val fares: List<Fare>
    )

    @Serializable
    class InsertFaresResponseBody(
        val fares: List<Fare>
    )

    @Serializable
    class JoinFleetBody(val join_code: String)

}
