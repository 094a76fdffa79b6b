/*
 * Holds a template's id and name, which can travel between Android components as a Parcel or be
 * encoded with kotlinx.serialization.
 */
package midanix.ridemeter.sql

import android.os.Parcel
import android.os.Parcelable

import kotlinx.serialization.Serializable

@Serializable
data class Template(val id: String,
                    val name: String) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the read order in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
    }

    class Creator : Parcelable.Creator<Template> {
        override fun createFromParcel(parcel: Parcel): Template {
            // This reads id, then name, and a null string in the parcel throws on the !! check.
            return Template(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Template?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Template> = Creator()
    }

}
