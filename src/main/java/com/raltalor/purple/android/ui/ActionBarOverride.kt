/*
 * A parcelable pair of optional flags for action bar visibility.
 */
package com.raltalor.purple.android.ui

import android.os.Parcel
import android.os.Parcelable
import com.raltalor.purple.android.kiosk.creator

/**
 * Action bar visibility the opener asks for, over the presenter's defaults; null keeps the default.
 */
class ActionBarOverride(val masterVisible: Boolean? = null, val detailVisible: Boolean? = null) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue keeps null apart from false. CREATOR reads the values back in the same order,
        // master then detail.
        parcel.writeValue(masterVisible)
        parcel.writeValue(detailVisible)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = creator { ActionBarOverride(it.readValue(null) as Boolean?, it.readValue(null) as Boolean?) }
    }
}
