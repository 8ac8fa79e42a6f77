/*
 * Carries the host's background colour string through a Parcel, so it can travel in a Bundle or an
 * Intent.
 */
package com.syvinor.shake.internal.data

import android.os.Parcel
import android.os.Parcelable

/** The host's colours for a screen, e.g. "#FFFFFF". */
class LocalBranding(val backgroundColor: String) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(backgroundColor)

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LocalBranding> {
            // Reads back the single string that writeToParcel wrote; a null read throws.
            override fun createFromParcel(parcel: Parcel) = LocalBranding(parcel.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<LocalBranding>(size)
        }
    }
}
