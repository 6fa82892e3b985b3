/*
 * Shows a row or column of equal-sized data field tiles over the map and keeps them refreshed
 * while bound. The constructor uses the screen orientation and the tile count from calculate to
 * inflate the tile views. bind attaches a DataFieldManager built from the field set for the given
 * mode, sets its data source and starts a Handler loop that refreshes once a second. Clicking a
 * tile opens a popup menu to replace, reset or hide fields. bind must run before any refresh
 * message or click is handled, because those paths dereference datafieldController and activity
 * with !!.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.PopupMenu
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import com.miberen.mapapp.dialog.MultiSelectDialogFragment

class OnMapDatafieldContainer(context: Context, attr: AttributeSet) : LinearLayout(context, attr),
    View.OnClickListener {

    /**
     * Result of calculate: count is the number of tiles and size is a pixel length derived from
     * the display width.
     */
    class LayoutSpec {
        var count: Int = 0
        var size: Int = 0
    }

    companion object {
        // number of data fields and their size, depending on orientation and screen width
        fun calculate(ctx: Context): LayoutSpec {
            val res = ctx.resources
            val landscape = res.getBoolean(R.bool.landscape)
            val sw600 = res.getBoolean(R.bool.is_sw600dp_device)

            val layoutSpec = LayoutSpec()

            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay

            val size = Point()
            display.getSize(size)
            val dfCount: Int
            // In landscape the size is width / 6 on every device, e.g. 1200 px wide gives 200; the
            // count is 6 on sw600dp devices and 5 otherwise.
            if (landscape) {
                val w = size.x.toFloat()
                layoutSpec.size = (w / 6f).toInt()
                dfCount = if (sw600) 6 else 5
            } else {
                val w = size.x.toFloat()
                // In portrait, a 1080 px phone gives 1080 / 4 = 270, then 270 * 0.75 = 202 px,
                // with 3 tiles; an sw600dp device divides by 6 and shows 4.
                layoutSpec.size = (w / if (sw600) 6f else 4f).toInt()
                layoutSpec.size = (layoutSpec.size * .75f).toInt()
                dfCount = if (sw600) 4 else 3
            }
            layoutSpec.count = dfCount
            return layoutSpec
        }
    }

    // refreshes the data fields once per second while message 1 is queued
    private inner class UpdateHandler : Handler() {
        override fun handleMessage(msg: Message) {
            // Only the low bit of what is tested, and only message 1 is ever sent. Each handled
            // message posts the next one, so each sendEmptyMessage(1) starts its own chain, and
            // removeMessages(1) stops every pending chain.
            if ((msg.what and 1) == 1) {
                // Throws if no bind has set the controller yet.
                datafieldController!!.refresh()
                sendEmptyMessageDelayed(1, 1000)
            }
        }
    }

    /**
     * Tile views in inflation order; the same list is handed to every field set that
     * createFieldSet builds.
     */
    private val views = ArrayList<View>()

    private val updateHandler = UpdateHandler()

    /**
     * Set only by show and hide; isActive combines it with the view's visibility.
     */
    var shown = false
        private set

    /**
     * Fixed at construction; calculate is not re-run when the layout changes.
     */
    private val fieldCount: Int

    /**
     * Mode of the last bind, compared on the next bind to decide whether the field set must be
     * replaced.
     */
    private var mode: Int = 0

    private var activity: AppCompatActivity? = null

    var datafieldController: DataFieldManager? = null
        private set

    /**
     * Holds the value typeOf returns for the clicked tile; the menu actions and the dialogs
     * receive it.
     */
    private var selectedIndex: Int = 0

    init {
        val res = resources
        val landscape = res.getBoolean(R.bool.landscape)
        val orientation: Int
        // Landscape stacks tiles vertically and portrait lays them out in a row, so weight applies
        // to height or width respectively.
        if (landscape) {
            orientation = LinearLayout.VERTICAL
        } else {
            orientation = LinearLayout.HORIZONTAL
        }
        setOrientation(orientation)
        fieldCount = calculate(context).count
        // With weightSum equal to fieldCount and each tile weighted 1, every tile gets an equal
        // share of the layout.
        weightSum = fieldCount.toFloat()

        val gap = res.getDimensionPixelOffset(R.dimen.dip1)
        for (i in 0 until fieldCount) {
            val dfLayout =
                View.inflate(getContext(), R.layout.ns_onmap_datafield_item, null)
            // Tile ids run from 1 to fieldCount.
            dfLayout.id = i + 1
            val lp: LinearLayout.LayoutParams
            // The first tile gets no leading margin, so gaps appear only between tiles; the extra
            // gap sits on the right in landscape and at the bottom in portrait.
            if (landscape) {
                lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0
                )
                lp.topMargin = if (i == 0) 0 else gap;
                lp.bottomMargin = 0
                lp.leftMargin = 0
                lp.rightMargin = gap
            } else {
                lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
                lp.topMargin = 0;
                lp.bottomMargin = gap
                lp.leftMargin = if (i == 0) 0 else gap
                lp.rightMargin = 0
            }
            lp.weight = 1f
            addView(dfLayout, lp)
            views.add(dfLayout)
        }
    }

    /**
     * Passes everything through to DataFieldsConfig; the subclasses below differ only in their
     * default types and preference name.
     */
    open class FieldSetBase(
        ctx: Context,
        views: ArrayList<View>,
        defFields: ArrayList<Int>,
        prefsName: String
    ) : DataFieldsConfig(ctx, views, defFields, prefsName)

    class RcFieldSet(ctx: Context, views: ArrayList<View>) :
        FieldSetBase(ctx, views, defaultFields(ctx, views.size), "omDfRc") {
        companion object {
            // default field types, in display order
            private fun defaultFields(context: Context, fieldCount: Int): ArrayList<Int> {
                val result = ArrayList<Int>()
                // Six candidate types are passed in display order together with fieldCount; what
                // addType keeps depends on DataFieldsConfig.
                DataFieldsConfig.addType(result, fieldCount, 1)
                DataFieldsConfig.addType(result, fieldCount, 24)
                DataFieldsConfig.addType(result, fieldCount, 26)
                DataFieldsConfig.addType(result, fieldCount, 2)
                DataFieldsConfig.addType(result, fieldCount, 7)
                DataFieldsConfig.addType(result, fieldCount, DataFieldsConfig.defaultType(context))
                return result
            }
        }
    }

    class GtFieldSet(ctx: Context, views: ArrayList<View>) :
        FieldSetBase(ctx, views, defaultFields(ctx, views.size), "omDfGt") {
        companion object {
            // default field types, in display order
            private fun defaultFields(context: Context, fieldCount: Int): ArrayList<Int> {
                val result = ArrayList<Int>()
                DataFieldsConfig.addType(result, fieldCount, 16)
                DataFieldsConfig.addType(result, fieldCount, 14)
                DataFieldsConfig.addType(result, fieldCount, 7)
                DataFieldsConfig.addType(result, fieldCount, 1)
                DataFieldsConfig.addType(result, fieldCount, 4)
                DataFieldsConfig.addType(result, fieldCount, DataFieldsConfig.defaultType(context))
                return result
            }
        }
    }

    class RtFieldSet(ctx: Context, views: ArrayList<View>) :
        FieldSetBase(ctx, views, RtFieldSet.defaultFields(ctx, views.size), "omDfRt") {
        companion object {
            // default field types, in display order
            private fun defaultFields(context: Context, fieldCount: Int): ArrayList<Int> {
                val result = ArrayList<Int>()
                DataFieldsConfig.addType(result, fieldCount, 16)
                DataFieldsConfig.addType(result, fieldCount, 14)
                DataFieldsConfig.addType(result, fieldCount, 32)
                DataFieldsConfig.addType(result, fieldCount, 7)
                DataFieldsConfig.addType(result, fieldCount, 1)
                DataFieldsConfig.addType(result, fieldCount, DataFieldsConfig.defaultType(context))
                return result
            }
        }
    }

    class LocMeFieldSet(ctx: Context, views: ArrayList<View>) :
        FieldSetBase(ctx, views, defaultFields(ctx, views.size), "omDfLocMe") {

        companion object {
            // default field types, in display order
            private fun defaultFields(context: Context, fieldCount: Int): ArrayList<Int> {
                val result = ArrayList<Int>()
                // Unlike the other sets, this one puts the context's default type first rather
                // than last.
                DataFieldsConfig.addType(result, fieldCount, DataFieldsConfig.defaultType(context))
                DataFieldsConfig.addType(result, fieldCount, 7)
                DataFieldsConfig.addType(result, fieldCount, 33)
                DataFieldsConfig.addType(result, fieldCount, 19)
                DataFieldsConfig.addType(result, fieldCount, 1)
                DataFieldsConfig.addType(result, fieldCount, 3)
                return result
            }
        }
    }

    /**
     * Modes 1 to 4 pick a field set and any other value falls back to the same set as mode 1. Each
     * call builds a new config object.
     */
    fun createFieldSet(mode: Int): DataFieldsConfig {
        return when (mode) {
            4 -> LocMeFieldSet(context, views)
            2 -> GtFieldSet(context, views)
            3 -> RtFieldSet(context, views)
            1 -> RcFieldSet(context, views)
            else -> RcFieldSet(context, views)
        }
    }

    /**
     * The first call creates the manager. Later calls replace its config only when the mode
     * differs from the previous bind. Every call re-sets the data source and posts message 1.
     */
    fun bind(activity: AppCompatActivity, service: ITrackingService, mode: Int) {
        this.activity = activity
        if (datafieldController == null) {
            val config = createFieldSet(mode)
            val li = activity.layoutInflater
            datafieldController = DataFieldManager(context, li, config, this)
        } else if (this.mode != mode) {
            datafieldController!!.setConfig(createFieldSet(mode))
        }
        this.mode = mode

        datafieldController!!.setDataSource(service)
        updateHandler.sendEmptyMessage(1)
    }

    /**
     * Visibility alone is not enough, because hide changes the view through a fade rather than
     * through this flag.
     */
    fun isActive(): Boolean {
        return visibility == View.VISIBLE && shown
    }

    fun startUpdates() {
        updateHandler.sendEmptyMessage(1)
    }

    /**
     * Cancels the refresh loop, then asks the controller, if any, to save its fields. Before bind
     * only the cancel takes effect.
     */
    fun stopUpdates() {
        updateHandler.removeMessages(1)
        datafieldController?.saveFields()
    }

    fun show() {
        ViewHelper.fadeIn(context, this)
        shown = true
    }

    fun hide() {
        ViewHelper.fadeOut(context, this)
        shown = false
    }

    override fun onClick(v: View) {
        // Click listeners sit on a child of the tile, so the tile is the clicked view's parent.
        val parent = v.parent as View
        selectedIndex = datafieldController!!.typeOf(parent)

        val popupMenu = PopupMenu(context, v)
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.getItemId()) {
                    1 -> {
                        DataFieldDialogs.showFieldsDialog(
                            activity!!,
                            datafieldController!!,
                            selectedIndex,
                            2310
                        )
                        return true
                    }
                    2 -> {
                        datafieldController!!.sendCommand(selectedIndex)
                        return true
                    }
                    3 -> {
                        // Cancels pending refreshes before restoring and then posts message 1, so
                        // the restored fields are refreshed at once and a single chain is left
                        // running.
                        popupMenu.dismiss()
                        updateHandler.removeMessages(1)
                        datafieldController!!.restoreFields()
                        updateHandler.sendEmptyMessage(1)
                        return true
                    }
                    4 -> {
                        showResetDialog()
                        return true
                    }
                    5 -> {
                        // Hiding also stops the loop; nothing here restarts it when show is called
                        // later.
                        updateHandler.removeMessages(1)
                        hide()
                        return true
                    }
                    else -> return false
                }
            }
        })

        val menu = popupMenu.menu
        menu.add(
            Menu.NONE,
            1,
            Menu.NONE,
            TextFormatter.concatWithAppString(context, R.string.replace_with, "…")
        )
        // The per-value reset item appears only when the type is enabled.
        if (datafieldController!!.isTypeEnabled(selectedIndex)) {
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.reset_value)
        }
        // Items show in the order they are added, so id 4 is listed before id 3.
        menu.add(Menu.NONE, 4, Menu.NONE, R.string.reset_values)
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.reset_layout)
        menu.add(Menu.NONE, 5, Menu.NONE, R.string.hide)
        popupMenu.show()
    }

    /**
     * Builds a multi-select dialog over the enabled types only.
     */
    private fun showResetDialog() {
        val allTypes = datafieldController!!.allTypes
        val enabledTypes = ArrayList<Int>()
        val labels = ArrayList<String>()
        // Labels and types are filled together, so the labels at index i and the return values at
        // index i describe the same type; the dialog arrays rely on that pairing.
        for (typ in allTypes) {
            if (datafieldController!!.isTypeEnabled(typ)) {
                enabledTypes.add(typ)
                labels.add(DataFieldManager.getLabel2(context, typ))
            }
        }

        val size = enabledTypes.size
        val labelsArr = labels.toTypedArray()
        val typesItArr = IntArray(size)
        for ((i, t) in enabledTypes.withIndex()) {
            typesItArr[i] = t
        }

        val dlg = MultiSelectDialogFragment()
        val data = Bundle()
        data.putString("title", activity!!.getString(R.string.reset))
        data.putString("bt.pos.txt", activity!!.getString(R.string.reset))
        data.putStringArray("slct.arr", labelsArr)
        data.putIntArray("slct.retvals.arr", typesItArr)
        data.putInt("action", 4)
        dlg.arguments = data
        DialogUtils.showDialogIfAlive(activity, dlg)
    }

    override fun setVisibility(visibility: Int) {
        // Only GONE stops the refresh loop; INVISIBLE leaves it running, and becoming VISIBLE
        // again does not restart it.
        if (visibility == View.GONE) {
            updateHandler.removeMessages(1)
        }
        super.setVisibility(visibility)
    }
}
