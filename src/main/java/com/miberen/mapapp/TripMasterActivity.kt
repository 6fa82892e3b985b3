/*
 * Shows a grid of rows by columns data-field cells and keeps it in step with a bound tracking
 * service. The service is bound in onResume and unbound in onPause. While bound, its callback
 * posts bit-flag messages to uiHandler, which refreshes the cells, runs a 500 ms refresh loop and,
 * on state changes, rebuilds the options menu, the action-bar status flipper and the field
 * manager's state. A double tap or the "maximize" entry of a cell's overflow menu opens a popup
 * that enlarges the tapped cell over a two-by-two block of cells. Other menu entries swap or reset
 * fields through dialogs, whose results return through the listener callbacks.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteException
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.PopupMenu
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.ViewFlipper

import com.miberen.mapapp.dialog.ExpandableListViewDialogFragment
import com.miberen.mapapp.dialog.MultiSelectDialogFragment
import com.miberen.mapapp.dialog.SingleChoiceDialog
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.Orientation
import com.miberen.mapapp.ui.AGridLayout
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.ScreenUtil
import com.miberen.mapapp.views.CompassViewSync

/**
 * A data field engine.
 */
class TripMasterActivity : TrackRecordActivity(), View.OnClickListener,
        ExpandableListViewDialogFragment.OnRetValueListener, SingleChoiceDialog.OnSelectionListener {

    /**
     * True from a successful bindService until unbinding or disconnection; it keeps onResume from
     * binding twice and unbindTrackingService from unbinding when not bound.
     */
    private var serviceBound = false

    private lateinit var rootView: AGridLayout
    private lateinit var statusViewFlipper: ViewFlipper

    /**
     * Owns the cell views, their field types and the data source. Created at the end of onCreate,
     * so no handler message may run before onCreate finishes.
     */
    private lateinit var gridController: DataFieldManager

    /**
     * Stays null unless AppUtils.hasOptionalFeature is false; only then is a banner destroyed when
     * leaving through the home button.
     */
    private var serviceHelper: BannerHolder? = null

    private val defaultPreferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    /**
     * Grid size from DataFieldDialogs.computeGridSize, also used by getCellBounds to detect the
     * last column and row.
     */
    private var columns: Int = 0
    private var rows: Int = 0

    /**
     * Each message's what is a bit set, so one message can ask for several actions. Bit 1
     * refreshes once, bit 2 refreshes and re-posts itself, and bit 4 re-reads the service state.
     * onServiceConnected sends 5, which triggers both a refresh and a state update.
     */
    private val uiHandler = object : Handler() {
        override fun handleMessage(msg: Message) {

            // With Kotlin precedence the infix and binds tighter than ==, so this tests (what and
            // 1) == 1.
            if (msg.what and 1 == 1) {
                gridController.refresh()
            }

            if (msg.what and 2 == 2) {
                gridController.refresh()
                // Re-posting keeps the loop alive. It ends only when removeMessages(2) drops the
                // pending message, either on a state of 0 or in onPause.
                sendEmptyMessageDelayed(2, 500)
            }

            if (msg.what and 4 == 4) {
                try {
                    if (trackService != null) {
                        // The state is a flag mask of the service's recording, goto, route, follow
                        // and waiting flags, which updateStatusViews decodes.
                        val typeMask = trackService!!.state

                        refreshOptionsMenu(typeMask)
                        updateStatusViews(typeMask)

                        // While any of the recording, goto, routing and follow flags tested in
                        // updateStatusViews is set, the 500 ms refresh loop runs. It is stopped
                        // only when the state is exactly 0, or in onPause.
                        if (LayerUtils.hasFlag(typeMask, TrackingService.FLAG_RECORDING or TrackingService.FLAG_GOTO or
                                        TrackingService.FLAG_ROUTE or TrackingService.FLAG_FOLLOW_NETWORK or
                                        TrackingService.FLAG_FOLLOW_GPS)) {
                            sendEmptyMessage(2)
                        } else if (typeMask == 0) {
                            removeMessages(2)
                        }

                        // The mask is also passed to the field manager, so cells can react to the
                        // service state as well as the status bar.
                        gridController.onTypeChanged(typeMask)
                        return
                    }
                } catch (e: RemoteException) {
                    AppLog.e(e)
                }

            }
        }
    }

    /**
     * Runs on a binder thread, so it only posts messages and leaves all view work to uiHandler on
     * the main thread. Status changes post bit 4 and basic location updates post bit 1.
     */
    private val serviceCallback = object : TrackingServiceCallback.Stub() {
        override fun onStatusChanged(oldStatus: Int, newStatus: Int) {
            uiHandler.sendEmptyMessage(4)
        }

        override fun onLocationChanged(location: Location, tracking: Boolean, speed: Float, elevation: Int) {
            uiHandler.sendEmptyMessage(1)
        }

        // The extended location, position and orientation events are ignored, so they never
        // trigger a UI refresh here.
        override fun onLocationChangedExtended(location: Location, tracking: Boolean, speed: Float, elevation: Int, speedTimeout: Boolean, elevationTimeout: Boolean) {}

        override fun onPositionChanged(newRoutePoint: AGeoPoint) {}

        override fun onOrientationChanged(orientation: Orientation) {}
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            // Listener registration and setting the data source come before the first state
            // message, so the refresh already reads from the service.
            trackService = ITrackingService.TrackingServiceStub.asInterface(binder)
            try {
                trackService!!.addListener(serviceCallback)
                gridController.setDataSource(trackService)

                // refresh the values and the tracking state
                uiHandler.sendEmptyMessage(5)
            } catch (e: RemoteException) {
                AppLog.e(e)
            }

            // Set even if addListener threw, because the binding itself exists and must still be
            // released by unbindTrackingService.
            serviceBound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            try {
                // The remote side may already be gone when this is called, so a failure here is
                // only logged. The reference and flag are cleared either way.
                trackService?.removeListener(serviceCallback)
            } catch (e: RemoteException) {
                AppLog.e(e)
            }

            trackService = null
            serviceBound = false
        }
    }

    /**
     * Receives touches through dispatchTouchEvent, so it sees a double tap anywhere in the window
     * before the child views do.
     */
    private inner class GridDoubleTapListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // A double tap while the popup is open only closes it. A new popup opens only when
            // none was showing.
            if (!dismissPopup()) {
                return true
            }

            val view = findViewAt(rootView, e.x.toInt(), e.y.toInt())
            if (view != null) {
                showOverflowPopup(view)
            }
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            // nothing to do here
        }
    }

    /**
     * The one enlarged popup currently shown, or the last one dismissed. showOverflowPopup
     * replaces it, and dismissPopup, the back key and onPause close it.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Helper for opening the popup window for enlarging the clicked view.
     */
    private class CellBounds(topLeft: View, bottomRight: View) {

        private var left = 0
        private var top: Int = 0
        private var width: Int = 0
        private var height: Int = 0

        private var gravity = Gravity.NO_GRAVITY

        init {
            val location = IntArray(2)
            // The same two-element array is reused for both views. The first location is copied
            // out before the second call overwrites it.
            topLeft.getLocationOnScreen(location)
            left = location[0]
            top = location[1]

            bottomRight.getLocationOnScreen(location)
            val right = location[0] + bottomRight.width
            val bottom = location[1] + bottomRight.height

            // Width and height span both views plus any margins between them. For example, with
            // topLeft at x 0 and bottomRight at x 300 with a width of 290, the width is 590.
            width = right - left
            height = bottom - top
        }

        fun getLeft(): Int {
            return left
        }

        fun getTop(): Int {
            return top
        }

        fun getWidth(): Int {
            return width
        }

        fun getHeight(): Int {
            return height
        }

        fun getGravity(): Int {
            return gravity
        }
    }

    /**
     * Dismisses the popup window if it is showing.
     *
     * @return true if no popup window was showing
     */
    private fun dismissPopup(): Boolean {
        // Returns true when nothing had to be closed. Callers use false to treat the gesture or
        // key as consumed by the dismissal.
        return if (popupWindow == null || !popupWindow!!.isShowing) {
            true
        } else {
            popupWindow!!.dismiss()
            false
        }
    }

    /**
     * Activates the popup for the given view.
     */
    private fun showOverflowPopup(v: View) {
        // A type of -1 means the view is not a managed cell, and then no popup is shown.
        val type = gridController.typeOf(v)
        if (type != -1) {
            val cb = getCellBounds(v)
            val factory = gridController.viewFactory
            // A new full-size view of the same field type is built instead of moving the cell, so
            // the grid keeps its own view while the popup is open.
            val newView = factory.inflateFullscreen(applicationContext, type)

            if (newView is CompassViewSync) {
                newView.copyFrom(v)

                val fromSize = Math.max(v.width, v.height).toFloat()

                val toSize = Math.max(cb!!.getWidth(), cb.getHeight())
                val numDigits = 0.95f
                val f = toSize / fromSize
                Math.min(1.5f, Math.max(1f, numDigits * f))
            }

            // The popup's overflow button is turned into a close button, so its click only
            // dismisses the popup.
            newView.findViewById<View>(R.id.ib_overflow).apply {
                setBackgroundResource(R.drawable.jk_tb_close_state)
                setOnClickListener { dismissPopup() }
            }
            // The third argument makes the popup focusable, so it gets touches and the back key
            // while shown.
            val popupWindow = PopupWindow(newView, cb!!.getWidth(), cb.getHeight(), true)
            popupWindow.animationStyle = R.style.popup_anim_fade
            val bgColor = ContextCompat.getColor(applicationContext, R.color.tm_item_bg)
            popupWindow.setBackgroundDrawable(ColorDrawable(bgColor))
            popupWindow.showAtLocation(rootView, cb.getGravity(), cb.getLeft(), cb.getTop())

            this.popupWindow = popupWindow

            // Registering the popup view under the cell's type lets the field manager update it
            // with live values. The dismiss listener unregisters it, so the manager never keeps a
            // closed view.
            gridController.setViewType(newView, type)

            popupWindow.setOnDismissListener { gridController.removeViewType(newView) }
        }
    }

    /**
     * Get the CellBounds based on the given view.
     */
    private fun getCellBounds(v: View): CellBounds? {
        val topLeft: View
        val bottomRight: View
        val endCol: Boolean
        val endRow: Boolean

        // screenPosition receives the view's column and row in the grid. If the view is not in the
        // grid, no bounds are returned.
        if (!rootView.getViewPosition(v, screenPosition)) {
            return null
        }

        val col = screenPosition[0]
        val row = screenPosition[1]

        // A cell in the last column or row takes its neighbour on the left or above, so the
        // two-by-two block stays inside the grid. For example, with 3 columns and 4 rows, the cell
        // at column 2, row 1 spans columns 1 to 2 and rows 1 to 2.
        endCol = col == columns - 1
        endRow = row == rows - 1

        val c1 = if (endCol) col - 1 else col
        val r1 = if (endRow) row - 1 else row
        val topLeftView = rootView.getView(c1, r1)

        val c2 = if (endCol) col else col + 1
        val r2 = if (endRow) row else row + 1
        val bottomRightView = rootView.getView(c2, r2)

        topLeft = topLeftView!!
        bottomRight = bottomRightView!!

        return CellBounds(topLeft, bottomRight)
    }

    private fun unbindTrackingService() {
        AppLog.d(javaClass.name + "#unbindService()")

        // The listener is removed before unbinding, because after unbinding the service reference
        // can no longer be used to deregister. The flag is cleared only when both calls succeed.
        if (serviceBound) {
            try {
                trackService?.removeListener(serviceCallback)
                unbindService(serviceConnection)

                serviceBound = false
            } catch (e: RemoteException) {
                AppLog.e(e)
            }

        }
    }

    /**
     * Scratch arrays reused by hitTest and getCellBounds, so that touch handling does not allocate
     * a new array per call.
     */
    private var locationBuffer = IntArray(2)
    private val screenPosition = IntArray(2)

    private var gestureDetector: GestureDetector? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tripmaster)

        val ctx = this
        // The detector gets every touch through dispatchTouchEvent. It needs rootView, which is
        // assigned a few lines later.
        gestureDetector = GestureDetector(ctx, GridDoubleTapListener())

        rootView = findViewById(R.id.agridlayout) as AGridLayout

        val colsRows = IntArray(2)
        // Fills colsRows with the column count at index 0 and the row count at index 1.
        DataFieldDialogs.computeGridSize(ctx, colsRows)
        columns = colsRows[0]
        rows = colsRows[1]

        rootView.cols = columns
        rootView.rows = rows

        val lstViews = ArrayList<View>()

        // Each cell gets a gap of m on top, and on the left except in the first column. This puts
        // one gap between neighbours and none at the left edge.
        val m = resources.getDimensionPixelSize(R.dimen.dp1)
        (0..rows - 1).forEach { row ->
            (0..columns - 1).forEach { col ->
                val v = layoutInflater.inflate(R.layout.ns_tripmaster_fragment_item, rootView, false)

                // Ids encode the position as 10 times the row plus the column. For example, row 2,
                // column 3 gets id 23.
                v.id = 10 * row + col
                rootView.addView(v, AGridLayout.ItemLayoutParams(col, row).apply {
                    topMargin = m
                    bottomMargin = 0
                    leftMargin = if (col == 0) 0 else m
                    rightMargin = 0
                })
                lstViews.add(v)
            }
        }

        // The cells are listed row by row, in the same order they were added to the grid, and this
        // list becomes the set of views the field manager fills.
        val dataFieldsConfig = DataFieldsConfig.DefaultFieldsConfig(ctx, lstViews, javaClass.name)

        gridController = DataFieldManager(ctx, layoutInflater, dataFieldsConfig, this)

        // The preference is read once here, so a change to it takes effect only when the activity
        // is recreated.
        rootView.keepScreenOn = defaultPreferences.getBoolean("cb_keep_display_active", false)

        val supportActionBar = supportActionBar!!
        supportActionBar.setHomeButtonEnabled(true)
        supportActionBar.setDisplayHomeAsUpEnabled(true)
        supportActionBar.setDisplayShowCustomEnabled(true)
        supportActionBar.setDisplayShowTitleEnabled(false)
        supportActionBar.setDisplayUseLogoEnabled(false)
        supportActionBar.setCustomView(R.layout.tripmaster_status)

        statusViewFlipper = supportActionBar.customView.findViewById(R.id.status_viewflipper) as ViewFlipper

        // On portrait screens whose smallest side is at most 420 dp, the waiting text is reduced
        // to 12 sp.
        if (!resources.getBoolean(R.bool.landscape) && ScreenUtil.getMinScreenSizeDp(ctx) <= 420) {
            (statusViewFlipper.findViewById(R.id.status_waiting_textview) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    12f)
        }

        if (!AppUtils.hasOptionalFeature(ctx)) {
            serviceHelper = MapAppSpecificsHolder.getInstance(ctx).createOverlayProvider(ctx)
            serviceHelper?.onResume(this)
        }
    }

    /**
     * Returns the cell under the screen point. If the deepest view hit is not itself a cell, its
     * parent is returned, which is the cell when the hit was a direct child of it.
     */
    private fun findViewAt(view: View, x: Int, y: Int): View? {
        hitView = null
        hitTest(view, x, y)
        if (hitView != null) {
            return if (gridController.config.views?.contains(hitView!!) == true) {
                hitView
            } else
                hitView!!.parent as View
        }

        return hitView
    }

    private var hitView: View? = null

    /**
     * Depth-first search that overwrites hitView at each view containing the point. At the end,
     * hitView holds the deepest and last-drawn match, or null if the point is outside o.
     */
    private fun hitTest(o: View, x: Int, y: Int) {
        o.getLocationOnScreen(locationBuffer)
        val r = Rect(
                locationBuffer[0],
                locationBuffer[1],
                locationBuffer[0] + o.width,
                locationBuffer[1] + o.height)
        if (r.contains(x, y)) {
            hitView = o

            if (o is ViewGroup) {
                (0..o.childCount - 1).forEach { i ->
                    hitTest(o.getChildAt(i), x, y)
                }
            }
        }
    }

    /**
     * The gesture detector sees events before the children. Only events it reports as handled are
     * kept from them, so ordinary taps and scrolling still reach the views.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (gestureDetector!!.onTouchEvent(ev)) {
            return true
        }

        return super.dispatchTouchEvent(ev)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out)
    }

    /**
     * v is a cell's overflow button, and its parent is the cell whose type decides the menu. Reset
     * is offered only for types the manager reports as enabled.
     */
    override fun onClick(v: View) {
        val v2 = v.parent as View
        val type = gridController.typeOf(v2)

        val popupMenu = PopupMenu(this, v)
        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                1 -> {
                    // Request code 2 routes the dialog's answer back to onRetValueSelected, which
                    // swaps the old type for the new one.
                    DataFieldDialogs.showFieldsDialog(this@TripMasterActivity, gridController, type, 2)
                    true
                }
                3 -> {
                    showOverflowPopup(v2)
                    true
                }
                2 -> {
                    toggleItem(type)
                    true
                }
                else -> false
            }
        }
        val menu = popupMenu.menu
        menu.add(0, 1, 0, "${getString(R.string.replace_with)} …")
        menu.add(0, 3, 0, R.string.maximize)
        if (gridController.isTypeEnabled(type)) {
            menu.add(0, 2, 0, R.string.reset)
        }
        popupMenu.show()
    }


    private fun toggleItem(type: Int) {
        // Sends the reset command for the type, then refreshes so the cell shows the new value.
        gridController.sendCommand(type)
        uiHandler.sendEmptyMessage(1)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        try {
            // Without a bound service the icons are drawn for state 0. Each state message calls
            // invalidateOptionsMenu, so the icons follow the service state.
            val typeMask = if (trackService != null) trackService!!.state else 0

            menu.add(0, 401, 0, R.string.my_location)
                    .setIcon(ToolbarIcons.instance.locateMeIcon(typeMask)).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS)

            // The record and navigation items are left out only when the default provider is
            // AMAZON and the device lacks GPS.
            if (!(ProviderConstants.defaultProvider == ProviderTypes.Provider.AMAZON && !AppUtils.hasGpsFeature(this))) {
                menu.add(0, 402, 0, R.string.record_track).setIcon(
                        ToolbarIcons.instance.trackRecordIcon(typeMask)).setTitle(R.string.record_track).setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS)

                TileMapActivity.addMenuItem(menu, typeMask).item.setIcon(
                        ToolbarIcons.instance.navIcon(typeMask)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }

        } catch (e: RemoteException) {
            AppLog.e(e)
        }

        menu.add(0, 405, 0, R.string.reset_values).setIcon(
                R.drawable.jk_tb_reset).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 404, 0, R.string.reset_layout).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 7, 0, R.string.preferences).setIcon(
                R.drawable.jk_nav_preferences_vector).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return true
    }

    protected override fun onDestroy() {
        super.onDestroy()
        // Saves the current field layout as the activity is destroyed, after the superclass has
        // run its own onDestroy.
        gridController.saveFields()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back first closes an open popup and is consumed. Only when no popup is showing does it
        // reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && !dismissPopup()) {
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (serviceHelper != null) {
                    serviceHelper!!.destroyBanner(this)
                }

                // finish is overridden below to add the slide-out animation. On Lollipop and
                // later, finishAfterTransition is used instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    finish()
                } else {
                    finishAfterTransition()
                }
            }

            7 -> {
                startActivity(Intent(this, V11OptionsActivity::class.java))
            }

            // Passes trackService, which is null while unbound.
            401 -> RecordingHelper.startOrResumeTrack(this, trackService)

            402 -> {
                toggleTrackRecording()
            }

            301 -> stopGoto()

            303 -> stopRoute()

            302 -> {
                DialogUtils.showDialogIfAlive(this, RouteSelectDialogFragment())
            }

            304 -> {
                DialogUtils.showDialogIfAlive(this, WaypointPickerDialog())
            }

            305 -> {
                // Unlike the other service actions, this one asserts that the service is bound.
                RecordingHelper.updateTrackState(trackService!!)
            }

            405 -> resetValues()

            404 -> resetLayout()

            else -> return false
        }

        return true
    }

    private fun resetLayout() {
        gridController.restoreFields()
        uiHandler.sendEmptyMessage(1)
    }

    private fun resetValues() {
        // Only enabled types are offered. Names and ids are collected in the same order, so the
        // dialog's n-th label returns the n-th id.
        val allTypes = gridController.allTypes

        val cmdIDs = ArrayList<Int>()
        val cmdNames = ArrayList<String>()
        allTypes.forEach { type ->
            if (gridController.isTypeEnabled(type)) {
                cmdIDs.add(type)
                cmdNames.add(DataFieldManager.getLabelName(this@TripMasterActivity, type))
            }
        }

        // Copies the boxed list into a primitive array for the Bundle, keeping the order of the
        // labels.
        val lstCmdIDs = IntArray(cmdIDs.size)
        (0..lstCmdIDs.size - 1).forEach { i -> lstCmdIDs[i] = cmdIDs[i] }

        val f = MultiSelectDialogFragment()
        val args = Bundle()
        args.putString("title", getString(R.string.reset))
        args.putString("bt.pos.txt", getString(R.string.reset))
        args.putStringArray("slct.arr", cmdNames.toTypedArray())
        args.putIntArray("slct.retvals.arr", lstCmdIDs)
        // Action 405 is passed back to onSelected, which sends a command for each selected type.
        args.putInt("action", 405)
        f.arguments = args
        DialogUtils.showDialogIfAlive(this, f)
    }

    private fun refreshOptionsMenu(typeMask: Int) {
        invalidateOptionsMenu()
    }

    /**
     * The flipper's child 0 is the idle view, child 1 the waiting view and child 2 the status view
     * with a main line and a sub line. displayedChild is set only when it changes.
     */
    private fun updateStatusViews(typeMask: Int) {
        val currentStatus = statusViewFlipper.displayedChild

        val recording = LayerUtils.hasFlag(typeMask, TrackingService.FLAG_RECORDING)
        val routing = LayerUtils.hasFlag(typeMask, TrackingService.FLAG_ROUTE)
        val goto = LayerUtils.hasFlag(typeMask, TrackingService.FLAG_GOTO)
        val followPosition = LayerUtils.hasFlag(typeMask, TrackingService.FLAG_FOLLOW_NETWORK)
        val followGpsPosition = LayerUtils.hasFlag(typeMask, TrackingService.FLAG_FOLLOW_GPS)

        // Counts active activities, with network and GPS following counted together as one. This
        // count picks one of three layouts.
        var count = 0
        count += if (recording) 1 else 0
        count += if (routing) 1 else 0
        count += if (goto) 1 else 0
        count += if (followPosition || followGpsPosition) 1 else 0

        when (count) {
            // Exactly one activity shows its own text. Following also shows its source, gps or
            // network, on the sub line.
            1 -> {
                if (recording) {
                    val tv = statusViewFlipper.findViewById(R.id.status_textview_multi_main) as TextView
                    tv.setText(R.string.recording_track)
                    val tv2 = statusViewFlipper.findViewById(R.id.status_textview_multi_sub) as TextView
                    tv2.visibility = View.GONE
                    if (currentStatus == 2) {
                        return
                    }
                } else if (goto || routing) {
                    val tv = statusViewFlipper.findViewById(R.id.status_textview_multi_main) as TextView
                    tv.setText(if (goto) R.string.goto_active else R.string.routing_active)
                    tv.visibility = View.VISIBLE

                    val tv2 = statusViewFlipper.findViewById(R.id.status_textview_multi_sub) as TextView
                    tv2.visibility = View.GONE

                    if (currentStatus == 2) {
                        return
                    }
                } else if (followPosition || followGpsPosition) {
                    val tv = statusViewFlipper.findViewById(R.id.status_textview_multi_main) as TextView
                    tv.setText(R.string.follow_position)

                    val tv2 = statusViewFlipper.findViewById(R.id.status_textview_multi_sub) as TextView
                    tv2.visibility = View.VISIBLE
                    tv2.setText(CM.lookup(if (followGpsPosition) "gps" else "network"))

                    if (currentStatus == 2) {
                        return
                    }
                } else {
                    return
                }
                statusViewFlipper.displayedChild = 2
            }
            // No activity is running. Any waiting flag shows the waiting view, a state of 0 shows
            // the idle view, and any other mask leaves the current child as it is.
            0 -> {
                // Any waiting flag shows the waiting view. FLAG_LOCATE_WAITING selects the
                // waiting-for-location text, and any of the others the waiting-for-GPS-fix text.
                if (LayerUtils.hasFlag(typeMask, TrackingService.FLAG_RECORD_WAITING or TrackingService.FLAG_LOCATE_WAITING_GPS or
                                TrackingService.FLAG_LOCATE_WAITING or TrackingService.FLAG_GOTO_WAITING or
                                TrackingService.FLAG_ROUTE_WAITING)) {
                    (statusViewFlipper.findViewById(R.id.status_waiting_textview) as TextView).setText(
                            if (LayerUtils.hasFlag(typeMask, TrackingService.FLAG_LOCATE_WAITING))
                                R.string.waiting_for_location
                            else
                                R.string.waiting_for_gps_fix)
                    if (currentStatus == 1) {
                        return
                    }

                    statusViewFlipper.displayedChild = 1
                    return
                }

                if (typeMask == 0 && currentStatus != 0) {
                    statusViewFlipper.displayedChild = 0
                    return
                }

                return
            }
            else -> {
                val tv = statusViewFlipper.findViewById(R.id.status_textview_multi_main) as TextView
                if (recording) {
                    tv.setText(R.string.recording_track)
                    tv.setVisibility(View.VISIBLE)
                } else {
                    tv.setVisibility(View.GONE)
                }
                val tv2 = statusViewFlipper.findViewById(R.id.status_textview_multi_sub) as TextView
                if (routing || goto) {
                    if (routing && goto) {
                        tv2.setText(R.string.goto_and_routing_active)
                    } else if (routing) {
                        tv2.setText(R.string.routing_active)
                    } else if (goto) {
                        tv2.setText(R.string.goto_active)
                    }
                    tv2.setVisibility(View.VISIBLE)
                } else {
                    tv2.setVisibility(View.GONE)
                }

                if (currentStatus == 2) {
                    return
                }
                statusViewFlipper.displayedChild = 2
                return
            }
        }
    }

    protected override fun onPause() {
        super.onPause()

        // The refresh loop is stopped before unbinding, so no timed refresh runs while the
        // activity is paused.
        uiHandler.removeMessages(2)
        unbindTrackingService()

        // The popup is closed, since it is tied to this window and its view is registered with the
        // field manager.
        dismissPopup()
    }

    protected override fun onResume() {
        super.onResume()

        if (!serviceBound) {
            // The flags are 0, so this bind does not create the service. The connection callback
            // arrives only once the service is running.
            serviceBound = bindService(Intent(this, TrackingService::class.java), serviceConnection, 0)
        }
    }

    override fun onRetValueSelected(reqID: Int, selected: ExpandableListViewDialogFragment.RetValue, data: Intent?) {
        when (reqID) {
            // Only request 2 is handled, and only with the used_field extra that names the type
            // being replaced.
            2 -> if (data != null && data.hasExtra("used_field")) {
                val prevType = data.getIntExtra("used_field", -1)
                val newType = (selected as ExpandableListViewDialogFragment.RetValueInt).value
                gridController.changeType(prevType, newType)
            }
        }
    }

    /**
     * Multi-value results are not used by this screen.
     */
    override fun onRetValuesSelected(reqID: Int, selected: Array<ExpandableListViewDialogFragment.RetValue>, data: Intent?) {}

    override fun onSelected(actionID: Int, selectedValues: IntArray) {
        when (actionID) {
            405 -> {
                // Each selected id is a field type from resetValues, and each one gets its
                // command. A single refresh follows all of them.
                selectedValues.forEach { cmd ->
                    gridController.sendCommand(cmd)
                }
                uiHandler.sendEmptyMessage(1)
            }

            else -> {
            }
        }
    }

    private fun toggleTrackRecording() {
        // Does nothing while the service is unbound. Remote failures are only logged.
        try {
            trackService?.let {
                RecordingHelper.toggleTrackRecording(this@TripMasterActivity, it)
            }
        } catch (e: RemoteException) {
            AppLog.e(e)
        }
    }

    companion object
}
