package popup

import android.os.Parcel
import android.os.Parcelable
import model.PopupPlacement

/**
 * One creative of a popup ad as the screen gets it in its intent. unitId is the popup's unit,
 * which hide-for-today stores its time under.
 */
class PopupCreative(
    val id: String,
    val unitId: String,
    val position: PopupPlacement,
    val width: Double,
    val height: Double,
    val imageUrl: String,
    val destinationUrl: String
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        PopupPlacement.valueOf(parcel.readString()!!),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(unitId)
        parcel.writeString(position.name)
        parcel.writeDouble(width)
        parcel.writeDouble(height)
        parcel.writeString(imageUrl)
        parcel.writeString(destinationUrl)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PopupCreative> {
        override fun createFromParcel(parcel: Parcel) = PopupCreative(parcel)

        override fun newArray(size: Int) = arrayOfNulls<PopupCreative>(size)
    }
}
