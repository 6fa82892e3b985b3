/*
 * Edits the name, description and icon of one waypoint. The waypoint is either passed as a
 * Parcelable or loaded by id through LayerManager2. onCreate resolves the waypoint and whether it
 * is new. onCreateDialog builds a ViewFlipper whose first page is the edit form and whose second
 * page is an icon grid. The Save button and the Done action on the description field both call
 * saveWaypointChanges, which inserts new waypoints and updates existing ones. For an existing
 * waypoint, Save stays disabled until a text edit or an icon choice enables it.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import com.miberen.mapapp.dialog.IconAdapter
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.overlay.WayPointList
import com.miberen.mapapp.util.ScreenUtil

class WaypointEditDialog : DialogFragment(), TextWatcher, TextView.OnEditorActionListener {

    private lateinit var mapIcons: WaypointIcons
    private lateinit var wpMan: LayerManager2
    private var waypoint: WayPoint? = null
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var btIcon: ImageButton
    private lateinit var wpName: EditText
    private lateinit var wpDesc: EditText
    /**
     * Only available after the dialog is shown, hence nullable; calls made before that do nothing
     * because of the ?. operator.
     */
    private var positiveButton: Button? = null
    private var isNewWaypoint = false

    /**
     * Slides back from the icon grid to the edit form with right-slide animations and fades Save
     * back in, undoing what the btIcon click handler did.
     */
    private fun resetViewFlipper() {
        viewFlipper.setInAnimation(activity, R.anim.push_right_in)
        viewFlipper.setOutAnimation(activity, R.anim.push_right_out)
        viewFlipper.displayedChild = 0
        positiveButton?.let {
            ViewHelper.fadeIn(context, it)
        }
    }

    /**
     * Stores the chosen icon on the waypoint and updates the button image. This counts as a
     * change, so Save is enabled.
     */
    private fun applyWaypointIcon(iconId: Int) {
        waypoint!!.iconId = iconId
        val icon = mapIcons.getIcon(waypoint!!.iconId)
        btIcon.setImageResource(icon!!.drawableRes)
        enablePositiveButton()
    }

    private fun enablePositiveButton() {
        positiveButton?.isEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to new and is overwritten below when an argument key is present. If neither key
        // is present, waypoint stays null and onCreateDialog shows only the no-data message.
        isNewWaypoint = true

        wpMan = LayerManager2.getInstance(context!!)

        val args = arguments
                ?: throw IllegalStateException("Missing arguments!")

        if (args.containsKey(ARG_WP_PARC)) {
            waypoint = arguments!!.getParcelable(ARG_WP_PARC)
            // A parcelled waypoint is new only when its id is -1; for example, id 42 opens it as
            // an existing waypoint to be updated.
            isNewWaypoint = waypoint?.id == -1L
        } else if (args.containsKey(ARG_WP_ID)) {
            val wpId = arguments!!.getLong(ARG_WP_ID)
            // If this yields null, the dialog falls back to the no-data message.
            waypoint = wpMan.getWayPoint(wpId)
            isNewWaypoint = false
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val dlg: Dialog
        // In this branch none of the lateinit views are set, and the dialog has no fields or
        // buttons.
        if (waypoint == null) {
            builder.setMessage(R.string.no_data)
            dlg = builder.create()
        } else {
            val inflater = activity!!.layoutInflater
            val v = inflater.inflate(R.layout.waypoint_edit, null)
            if (isNewWaypoint) {
                v.findViewById<TextView>(R.id.tv_title).setText(R.string.new_waypoint)
            }
            viewFlipper = v.findViewById(R.id.viewflipper)
            val tvCoords = v.findViewById<TextView>(R.id.tv_coords)
            val cf = CoordinateFormatFactory.formatFromPreferences(context!!)
            tvCoords.text = cf.formatPoint(waypoint!!.geoPoint)
            val gvSelectWaypointIcon = v.findViewById<GridView>(R.id.iconselect_gridview)

            mapIcons = WaypointIcons(activity!!)
            btIcon = v.findViewById(R.id.bt_icon)
            // Slides to the icon grid (flipper child 1) and fades out Save while an icon is being
            // picked.
            btIcon.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    viewFlipper.setInAnimation(activity, R.anim.push_left_in)
                    viewFlipper.setOutAnimation(activity, R.anim.push_left_out)
                    viewFlipper.displayedChild = 1
                    ViewHelper.fadeOut(context, positiveButton)
                }
            })
            v.findViewById<View>(R.id.iv_config_back).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    resetViewFlipper()
                }
            })

            wpName = v.findViewById(R.id.wp_name)
            wpDesc = v.findViewById(R.id.wp_desc)

            val icon = mapIcons.getIcon(waypoint!!.iconId)
            btIcon.setImageResource(icon!!.drawableRes)
            // The fields are filled before the text watchers are attached, so the initial text
            // does not count as an edit and enable Save.
            wpName.setText(waypoint!!.name)
            wpDesc.setText(waypoint!!.description)
            wpDesc.setOnEditorActionListener(this)
            wpName.addTextChangedListener(this)
            wpDesc.addTextChangedListener(this)
            wpName.selectAll()

            val icons = ArrayList<WaypointIcons.Icon>()
            // Offers the icons of type 0. getIcon must return non-null for each id, or the !!
            // throws.
            WaypointIcons.getTypeIds(0).forEach { iconId ->
                icons.add(mapIcons.getIcon(iconId)!!)
            }
            gvSelectWaypointIcon.adapter = IconAdapter(activity!!, inflater, icons)
            gvSelectWaypointIcon.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                    // The adapter item id is used as the icon id, so IconAdapter's getItemId must
                    // return icon ids.
                    applyWaypointIcon(l.toInt())
                    resetViewFlipper()
                }
            }

            builder.setView(v)
            builder.setPositiveButton(R.string.save, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, whichButton: Int) {
                    ScreenUtil.hideKeyboard(context!!, wpName)
                    saveWaypointChanges()
                }
            })
            dlg = builder.create()

            // AlertDialog creates its buttons only when shown, so the positive button is fetched
            // here rather than right after create.
            dlg.setOnShowListener {
                positiveButton = (dlg as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                // an existing waypoint can only be saved after something was changed
                if (!isNewWaypoint) {
                    positiveButton?.isEnabled = false
                }
            }
        }


        return dlg
    }

    private fun saveWaypointChanges() {
        if (waypoint != null) {
            // Trimming with it <= ' ' drops leading and trailing spaces and control characters.
            waypoint!!.name = wpName.text.toString().trim { it <= ' ' }
            waypoint!!.description = wpDesc.text.toString().trim { it <= ' ' }

            if (isNewWaypoint) {
                wpMan.insertWayPoint(waypoint!!)
                val activity = activity
                // Map overlays are touched only when the host is TileMapActivity; otherwise the
                // waypoint is only stored through wpMan.
                if (activity is TileMapActivity) {
                    val mapHost = MapHost.getOverlayHost(activity)
                    val waypointList = mapHost.getOverlay(LAYER_ID_MARKER) as WayPointList
                    waypointList.add(waypoint!!)
                    val measureOverlay = mapHost.measureOverlay
                    // While the measure overlay is visible, the overlay with id 24 is removed
                    // before the map is redrawn.
                    if (measureOverlay != null && measureOverlay.isVisible) {
                        mapHost.removeOverlay(LAYER_ID_MEASURE_PIN)
                    }
                    val mapView = MapHost.getMapView(activity) as ScreenTileMapView?
                    mapView!!.redraw()
                }
                Toast.makeText(activity, TextFormatter.formatAppString(context, R.string.waypoint_0_created, waypoint!!.name), Toast.LENGTH_SHORT).show()
            } else {
                wpMan.update(waypoint!!)
                Toast.makeText(activity, R.string.changes_saved, Toast.LENGTH_SHORT).show()
            }
        }
        // Dismisses in every case, including when waypoint is null.
        dialog.dismiss()
    }

    /**
     * Any edit in either field enables Save.
     */
    override fun afterTextChanged(s: Editable) {
        enablePositiveButton()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * Done on the description field saves and dismisses, and returning true consumes the action.
     * Any other action returns false and is left to the default handling.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                saveWaypointChanges()
                return true
            }
        }
        return false
    }

    companion object {
        /**
         * Overlay ids passed to MapHost when adding the new waypoint to the marker overlay and
         * removing the measure overlay.
         */
        private const val LAYER_ID_MARKER = 2
        private const val LAYER_ID_MEASURE_PIN = 24

        /**
         * Argument keys. ARG_WP_PARC is checked first, so it wins if both are supplied.
         */
        private const val ARG_WP_ID = "wpId"
        private const val ARG_WP_PARC = "wp_parc"
    }

}
