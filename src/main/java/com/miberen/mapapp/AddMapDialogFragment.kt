/*
 * Builds the add-map dialog: buttons grouped under labelled callouts, filtered by the feature
 * codes that the lazily created feature manager reports. buildMapGroups checks each code and
 * builds groups of action items. Each item's action is a feature code, and its payload is either
 * an activity class or an int. onCreateView puts each group into a CalloutLabelView stacked inside
 * a ScrollView. On click, a button checks its code again with the stricter availability test. It
 * then starts the payload activity, opens the file picker with the int payload, or shows the
 * free-version dialog.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import com.miberen.mapapp.ui.CalloutLabelView
import kotlin.reflect.KClass

/**
 * Dialog to add a new Map.
 *
 */
class AddMapDialogFragment : DialogFragment() {

    /**
     * Holds a value of any type, but the click handler acts only on a KClass or an Int.
     */
    class Payload<T>(val value: T)

    /**
     * Supplies the button text or group label; payload stays null unless set, and a null payload
     * makes a click show a toast.
     */
    private open class MapItem(val label: String) {
        var payload: Payload<out Any>? = null
    }

    /**
     * action is the feature code checked on click and passed to the free-version dialog when that
     * check fails.
     */
    private class ActionItem(label: String, val action: Int) : MapItem(label)

    private class GroupItem(label: String) : MapItem(label) {
        val items = ArrayList<ActionItem>()
    }

    /**
     * Lazy, so it is first built inside buildMapGroups during onCreateView, when activity and
     * context must already be attached.
     */
    private val fM: FeatureManager by lazy { MapAppSpecificsHolder.getMapAppSpecifics(activity).getZoomInfo(context) }


    private fun buildMapGroups(): List<GroupItem> {
        val res = ArrayList<GroupItem>()
        val specific = MapAppSpecificsHolder.getMapAppSpecifics(activity)
        specific.activityHook

        // These pass when a code is either available or supported, so a button can be listed for a
        // feature that its click will then reject.
        val isSupportAvailable = isFeatureSupported(2)
        val isBasicAvailable = isFeatureSupported(4)
        val isBonusAvailable = isFeatureSupported(16)
        isFeatureSupported(8)
        val isOziImportAvailable = isFeatureSupported(64)
        val isNativeTileCompSourceAvailable = isFeatureSupported(1024)
        val isADOnlineAvailable = isFeatureSupported(1)
        // Uses the stricter check alone, so the Mapsforge buttons appear only when code 32 is
        // fully available.
        val isTileCompSourceAvailable = isFeatureAvailable(32)

        // the raster maps group
        if (isSupportAvailable || isBasicAvailable || isOziImportAvailable || isNativeTileCompSourceAvailable || isADOnlineAvailable) {
            val rasterGroup = GroupItem("Raster")

            if (isBasicAvailable) {
                val localItem = ActionItem(getString(R.string.add_local_map), 4)
                localItem.payload = Payload(AddLocalCacheLayerFragmentActivity::class)
                rasterGroup.items.add(localItem)
            }
            if (isOziImportAvailable) {
                val item = ActionItem(getString(R.string.add_ozi_map), 64)
                // An Int payload goes to launchFilePicker; here 1 is passed, while the Mapsforge
                // item below passes 3 to the same picker.
                item.payload = Payload(1)
                rasterGroup.items.add(item)

            }
            if (isADOnlineAvailable) {
                val tileServerItem = ActionItem(getString(R.string.tile_server), 1)
                tileServerItem.payload = Payload(AddTiledOnlineLayerFragmentActivity::class)
                rasterGroup.items.add(tileServerItem)
            }
            res.add(rasterGroup)
        }

        // the vector maps group
        if (isBonusAvailable || isTileCompSourceAvailable) {
            val vectorsGroup = GroupItem("Vector Maps")

            if (isTileCompSourceAvailable) {
                val addMapsForgeIt = ActionItem(getString(R.string.add_mapsforge_map), 32)
                addMapsForgeIt.payload = Payload(3)
                vectorsGroup.items.add(addMapsForgeIt)

                val browseMaps = ActionItem(getString(R.string.download_mapsforge_map), 32)
                browseMaps.payload = Payload(BrowseMapsforgeMapsFragmentActivity::class)
                vectorsGroup.items.add(browseMaps)
            }

            res.add(vectorsGroup)
        }

        return res
    }

    private fun isFeatureAvailable(feature: Int): Boolean {
        return fM.isAvailable(context, feature)
    }

    /**
     * True when either manager query is true; isFeatureAvailable is the narrower test.
     */
    private fun isFeatureSupported(feature: Int): Boolean {
        return fM.isAvailable(context, feature) || fM.isSupported(context, feature)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // dialog is null when the fragment is not shown as a dialog, and then the title is
        // skipped.
        dialog?.setTitle(R.string.add_map)

        val context = this.context

        val groupWrapper = ScrollView(context)
        groupWrapper.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val groupsVerticalWrapper = LinearLayout(this.context)
        groupsVerticalWrapper.orientation = LinearLayout.VERTICAL
        groupWrapper.addView(groupsVerticalWrapper, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val padding = resources.getDimensionPixelSize(R.dimen.dp24)

        for (group in buildMapGroups()) {
            // Throws if the fragment is detached, since context is forced non-null.
            val itemWrapper = CalloutLabelView(this.context!!)
            itemWrapper.orientation = LinearLayout.VERTICAL
            itemWrapper.setLabel(group.label)
            itemWrapper.setPadding(padding, padding, padding, padding)

            for (item in group.items) {

                // container only supplies layout params for inflation; the button is attached
                // below with explicit match-parent width.
                val buttonView = inflater.inflate(R.layout.item_add_map_button, container, false) as Button
                buttonView.text = item.label
                buttonView.setOnClickListener {

                    // Items listed because their feature is merely supported fail here, show the
                    // free-version dialog and close.
                    val isAvailable = isFeatureAvailable(item.action)
                    if (!isAvailable) {
                        AppUtils.showFreeVersionFeatureDialog(activity!!, item.action)
                        dismiss()
                        return@setOnClickListener
                    }

                    if (item.payload != null) {
                        // The KClass case is tested first; a payload of any other type launches
                        // nothing but still dismisses the dialog.
                        if (item.payload?.value is KClass<*>) {
                            val kClz = item.payload?.value as KClass<*>

                            val i = Intent(this.context, kClz.java)
                            startActivity(i)
                        } else if (item.payload?.value is Int) {
                            val intValue = item.payload?.value as Int
                            AddLocalRenderedMapActivity.launchFilePicker(activity!!, intValue)
                        }
                        dismiss()
                    } else {
                        // A null payload leaves the dialog open.
                        Toast.makeText(this.context, "No return value defined", Toast.LENGTH_SHORT).show()
                    }
                }
                itemWrapper.addView(buttonView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            groupsVerticalWrapper.addView(itemWrapper, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        return groupWrapper
    }
}
