/*
 * Defines nested Parcelable types that chain from the issue list down to an optional target issue,
 * an optional position inside it and an optional alias with an alignment. Each class writes its
 * fields, and its CREATOR reads them back in exactly the same order, so a field change must update
 * both sides. The creator helper at the end builds every one of these Parcelable.Creator objects
 * from a read lambda.
 */
package com.raltalor.purple.android.kiosk

import android.os.Parcel
import android.os.Parcelable

/**
 * What to open in the presenter: the issues, and the issue and position to start at.
 */
interface ContentOpenHandler {

    class OpenParams(val issueIds: List<String>, val target: OpenTarget?) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeStringList(issueIds)
            // writeParcelable records null, so a missing target reads back as null.
            parcel.writeParcelable(target, flags)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = creator {
                // createStringArrayList matches writeStringList; OpenTarget's class loader lets
                // readParcelable find the class.
                OpenParams(it.createStringArrayList()!!, it.readParcelable(OpenTarget::class.java.classLoader))
            }
        }
    }

    class OpenTarget(val issueId: String, val position: OpenPosition?) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(issueId)
            parcel.writeParcelable(position, flags)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = creator { OpenTarget(it.readString()!!, it.readParcelable(OpenPosition::class.java.classLoader)) }
        }
    }

    class OpenPosition(val pageIndex: Int?, val pageId: String?, val scrollPosition: Float?, val alias: OpenAlias?) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // writeValue tags the type, so a null Int or Float survives and readValue returns
            // null; writeInt could not hold a null.
            parcel.writeValue(pageIndex)
            parcel.writeString(pageId)
            parcel.writeValue(scrollPosition)
            parcel.writeParcelable(alias, flags)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = creator {
                // A null class loader is enough here because the values are boxed primitives.
                OpenPosition(
                    it.readValue(null) as Int?, it.readString(), it.readValue(null) as Float?,
                    it.readParcelable(OpenAlias::class.java.classLoader)
                )
            }
        }
    }

    class OpenAlias(val alias: String, val alignment: ContentElementAlignment) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(alias)
            // The alignment travels as its enum name and is rebuilt with valueOf, so both ends
            // need the same constant names.
            parcel.writeString(alignment.name)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = creator { OpenAlias(it.readString()!!, ContentElementAlignment.valueOf(it.readString()!!)) }
        }
    }

    enum class ContentElementAlignment {
        TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER_CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
    }
}

/**
 * Inline and reified so that newArray can create an array of the real element type; crossinline
 * because read is called from inside the object.
 */
internal inline fun <reified T> creator(crossinline read: (Parcel) -> T) = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = read(source)

    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
}
