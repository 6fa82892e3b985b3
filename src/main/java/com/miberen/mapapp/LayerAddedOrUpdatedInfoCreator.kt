/*
 * Parcelable creator that rebuilds TileMapActivity.LayerAddedOrUpdatedInfo objects through its
 * Parcel constructor.
 */
package com.miberen.mapapp

import android.os.Parcel
import android.os.Parcelable

internal class LayerAddedOrUpdatedInfoCreator : Parcelable.Creator<TileMapActivity.LayerAddedOrUpdatedInfo> {

    override fun createFromParcel(`in`: Parcel) = TileMapActivity.LayerAddedOrUpdatedInfo(`in`)

    /**
     * Returns an array of the requested size with every slot null.
     */
    override fun newArray(size: Int) = arrayOfNulls<TileMapActivity.LayerAddedOrUpdatedInfo?>(size)

}
