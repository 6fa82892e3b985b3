/*
 * Shows the points of one stored route as a reorderable list and lets the user rename, delete,
 * drag, append and reverse them, with each edit wrapped in a RouteOp and handed to an
 * OperationHistory for undo and redo. onCreate loads the route and its points, numbers the points
 * and binds them to a RoutePointAdapter backed by the same routePoints list, so adapter edits and
 * direct list edits change the same data. Each RouteOp performs its edit in onStart and reverts it
 * in onPause, then refreshes the list and, where points move, recomputes the length in a
 * LengthTask. History changes come back through onChanged, which sets the dirty flag and refreshes
 * the undo and redo items. onSave writes routePoints back to RouteStore and closes the screen.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.miberen.mapapp.dialog.NameDialog
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.RouteSummary
import com.miberen.mapapp.ui.TouchInterceptor
import com.miberen.mapapp.util.AbstractOperation
import com.miberen.mapapp.util.GeoUtils
import com.miberen.mapapp.util.OperationHistory
import com.miberen.mapapp.util.ScreenUtil
import com.miberen.mapapp.util.UnitFormatter

@SuppressLint("NewApi")
class P2PRoutePointListActivity : SaveableActivity(), NameDialog.NameCallback, OperationHistory.ChangeListener {

    private lateinit var listView: ListView
    private lateinit var routeLengthView: TextView

    private var route: RouteSummary? = null

    /**
     * Shared with routeAdapter as its backing list, so adapter add, remove and insert calls and
     * MoveOp's direct edits all land here, and onSave persists this list.
     */
    private var routePoints: ArrayList<AGeoPoint>? = null

    private var routeAdapter: RoutePointAdapter? = null

    /**
     * Kept so startLengthTask can cancel a running computation before starting a new one.
     */
    private var lengthTask: LengthTask? = null

    private lateinit var undoContext: OperationHistory

    /**
     * Remembers which point the rename dialog is for, because the new name only arrives later in
     * onNameResult.
     */
    private var pendingPoint: AGeoPoint? = null

    /**
     * A drop onto the same position is ignored, so no empty move is recorded in the history.
     */
    private val dropListener = object : TouchInterceptor.DropListener {
        override fun onDrop(from: Int, to: Int) {
            if (from == to) return
            undoContext.addOperation(MoveOp(from, to))
        }
    }

    private val removeListener = object : TouchInterceptor.RemoveListener {
        override fun onRemove(position: Int) {
            Toast.makeText(this@P2PRoutePointListActivity, "Remove element $position", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ScreenUtil.setOrientationLocked(this, true)

        setContentView(R.layout.list_routepoints)
        listView = findViewById(android.R.id.list)
        val routeTitleView: TextView = findViewById(R.id.route_name)
        routeLengthView = findViewById(R.id.route_length)

        // Without a route id no route, points or adapter are loaded, and the list shows its empty
        // view.
        val routeId = intent.getLongExtra("route_id", -1)
        if (routeId != -1L) {
            val routeStore = RouteStore.getInstance(this)

            route = routeStore.getRoute(routeId)
            if (route!!.name != null) {
                routeTitleView.text = route!!.name
            }

            routePoints = routeStore.getPoints(routeId)
            val points = routePoints!!
            // Gives each point a one-based position as a string, so three points get "1", "2" and
            // "3"; these strings are shown in the pos column and used as a fallback label.
            var i = 0
            val n = points.size
            while (i < n) {
                val pi = i + 1
                points[i].putExtra("rp.pos", pi.toString())
                i = pi
            }

            routeAdapter = RoutePointAdapter(this, R.layout.listitem_routepoint, points)
            listView.adapter = routeAdapter

            startLengthTask()
        }

        listView.emptyView = findViewById(R.id.empty)
        listView.setCacheColorHint(0)

        (listView as TouchInterceptor).let {
            // Only works if the layout's list is a TouchInterceptor; drags end in dropListener.
            it.setDropListener(dropListener)
            it.setRemoveListener(removeListener)
        }
        listView.divider = null
        listView.setSelector(android.R.drawable.list_selector_background)

        registerForContextMenu(listView)
        // A plain tap opens the same context menu as a long press.
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                openContextMenu(view)
            }
        }

        val strUndo = getString(R.string.undo)
        val strRedo = getString(R.string.redo)
        // The undo and redo strings are handed to the history, which supplies undoText and
        // redoText for the menu titles.
        undoContext = OperationHistory(strUndo, strRedo)
        undoContext.setChangeListener(this)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.rename)
        // Delete is offered only while more than two points remain, so with three points it
        // appears, and after one deletion it no longer does.
        if (routeAdapter?.count!! > 2) menu.add(Menu.NONE, 0, Menu.NONE, R.string.delete)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Context item 0 deletes and item 1 renames.
        val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
        val routePoint = routeAdapter?.getItem(info.position)

        when (item.itemId) {
            0 -> {
                undoContext.addOperation(DeleteOp(routePoint!!))
                return true
            }
            1 -> {
                pendingPoint = routePoint
                val fragment = NameDialog()
                val args = Bundle()
                // The dialog suggests the current label, or the position string if the point has
                // none.
                args.putString("name.sug", getLabelOrPosition(pendingPoint!!))
                args.putString("title", getString(R.string.rename))
                args.putInt("action", REQ_CD_RENAME)
                fragment.arguments = args
                DialogUtils.showDialogIfAlive(this, fragment)
                return true
            }
        }

        return false
    }

    /**
     * Only a result for REQ_CD_RENAME is applied, and only if a point was stored in pendingPoint.
     */
    override fun onNameResult(requestCode: Int, name: String, ids: LongArray?, extras: Bundle?) {
        when (requestCode) {
            REQ_CD_RENAME -> {
                pendingPoint?.let {
                    applyRename(it, name)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Options ids: 2 undo, 3 redo, 0 append waypoints, 4 reverse; onPrepareOptionsMenu and
        // onOptionsItemSelected rely on these ids.
        menu.add(1, 2, Menu.NONE, R.string.undo).setIcon(R.drawable.jk_tb_undo_state).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(1, 3, Menu.NONE, R.string.redo).setIcon(R.drawable.jk_tb_redo_state).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.append_waypoint).setIcon(R.drawable.jk_tb_add_waypoint).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, 4, Menu.NONE, R.string.reverse_route).setIcon(R.drawable.jk_tb_reset).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(1609)?.let {
            it.isEnabled = isDirty()
        }

        // Undo and redo are enabled and titled from the history each time the menu is prepared,
        // which onChanged triggers.
        menu.findItem(2)?.let {
            it.isEnabled = undoContext.canUndo()
            it.title = undoContext.undoText
        }

        menu.findItem(3)?.let {
            it.isEnabled = undoContext.canRedo()
            it.title = undoContext.redoText
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            0 -> {
                // Add points
                val mapAppSpecifics = MapAppSpecificsHolder.getMapAppSpecifics(this)
                // Request code 0 is matched in onActivityResult, which reads the chosen waypoint
                // ids from the "wps_ids" extra.
                startActivityForResult(Intent(this, mapAppSpecifics.getDefaultActivityClass()).apply { putExtra("req_code", 2) }, 0)
                return true
            }

            2 -> {
                undoContext.undo()
                return true
            }

            3 -> {
                undoContext.redo()
                return true
            }

            4 -> {
                undoContext.addOperation(ReverseOp())
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            0 -> {
                // New points are numbered after the existing ones, so with four points the first
                // appended one gets "5".
                var posIdx = routePoints?.size!! + 1

                LayerManager2.getInstance(this).let { lm ->
                    val wpIds = data?.getLongArrayExtra("wps_ids")
                    wpIds?.let { ids ->
                        if (!ids.isEmpty()) {
                            lm.getWayPoints(ids).let { wayPoints ->
                                val compositeOp = CompositeOp()
                                for (wayPoint in wayPoints!!) {
                                    val gp = wayPoint.getGeoPoint()
                                    gp.putExtra("label", wayPoint.name)
                                    gp.putExtra("rp.pos", posIdx.toString())
                                    compositeOp.addOp(AddPointOp(gp))
                                    posIdx++
                                }

                                // An empty batch is not recorded, so it adds no undo step.
                                if (!compositeOp.isEmpty()) undoContext.addOperation(compositeOp)
                            }
                        }
                    }

                }
            }
        }
    }

    override fun onPause() {
        // The orientation lock is released while paused and set again in onResume.
        ScreenUtil.setOrientationLocked(this, false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        ScreenUtil.setOrientationLocked(this, true)
    }

    /**
     * Called by the history registered in onCreate; invalidateOptionsMenu leads to
     * onPrepareOptionsMenu updating undo and redo.
     */
    override fun onChanged() {
        setDirty(undoContext.isModified)
        invalidateOptionsMenu()
    }

    override fun onSave() {
        // persist route points
        val routeStore = RouteStore.getInstance(this)
        // routePoints already holds every applied edit because the adapter works on this same
        // list.
        routeStore.updateRoutePoints(route!!, routePoints!!)
        Toast.makeText(this, R.string.changes_saved, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Use any 'label' gp extra value or position for that item.
     */
    private fun getLabelOrPosition(gp: AGeoPoint): String {
        // Falls back to the "rp.pos" string, and to "--" if that is missing too.
        return gp.getExtra("label") ?: getPositionOrDash(gp)
    }

    private fun applyRename(gp: AGeoPoint, label: String) {
        undoContext.addOperation(RenameOp(gp, label))
    }

    private fun getPositionOrDash(gp: AGeoPoint): String {
        return gp.getExtra("rp.pos") ?: "--"
    }

    private fun startLengthTask() {
        // A task that has begun running is cancelled, and its onPostExecute then skips writing its
        // result.
        if (lengthTask?.isRunning == true) lengthTask?.cancel(true)
        lengthTask = LengthTask()
        lengthTask?.execute()
    }

    /**
     * Passes -1 as the resource to ArrayAdapter because getView inflates layoutRes itself; the
     * coordinate formatter is created once per adapter.
     */
    private inner class RoutePointAdapter internal constructor(ctx: Context, resId: Int, routePoints: List<AGeoPoint>) : ArrayAdapter<AGeoPoint>(ctx, -1, routePoints) {

        private val inflater: LayoutInflater = LayoutInflater.from(ctx)
        private val layoutRes = resId
        private val formatter = CoordinateFormatFactory.formatFromPreferences(ctx)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ViewHolder

            // A new row caches its three TextViews in a ViewHolder stored as the view tag, and a
            // recycled row reads them back from that tag.
            if (view == null) {
                view = inflater.inflate(layoutRes, parent, false)
                holder = ViewHolder().apply {
                    this.posView = view!!.findViewById(R.id.pos)
                    this.labelView = view.findViewById(R.id.label)
                    this.latLonView = view.findViewById(R.id.latLon)
                }
                view!!.tag = holder

            } else {
                holder = view.tag as ViewHolder
            }

            val curPt = getItem(position)
            holder.posView.text = getPositionOrDash(curPt!!)
            holder.labelView.text = getLabelOrPosition(curPt)
            holder.latLonView.text = formatter.formatPoint(curPt)

            return view!!

        }

        inner class ViewHolder {
            lateinit var posView: TextView
            lateinit var labelView: TextView
            lateinit var latLonView: TextView
        }
    }

    private abstract inner class RouteOp(private var point: AGeoPoint?) : AbstractOperation() {

        protected fun refreshAdapter() {
            routeAdapter!!.notifyDataSetChanged()
        }

        /**
         * Used by ops that change which points are in the route or their order, since those change
         * the length.
         */
        protected fun applyAndRefresh() {
            refreshAdapter()
            startLengthTask()
        }

        protected fun getPoint(): AGeoPoint? {
            return point
        }
    }

    private inner class AddPointOp(gp: AGeoPoint) : RouteOp(gp) {

        override fun onStart() {
            routeAdapter!!.add(getPoint())
            applyAndRefresh()
        }

        override fun onPause() {
            routeAdapter!!.remove(getPoint())
            applyAndRefresh()
        }

        override fun getName(): String {
            return getString(R.string.append_waypoint)
        }
    }

    private inner class CompositeOp : RouteOp(null) {

        private val ops: ArrayList<AbstractOperation> = ArrayList()

        override fun onStart() {
            for (op in ops) {
                op.onStart()
            }
            applyAndRefresh()
        }

        fun addOp(op: AbstractOperation) {
            ops.add(op)
        }

        /**
         * Children are reverted from last to first, the reverse of the order onStart applied them.
         */
        override fun onPause() {
            for (i in ops.indices.reversed()) {
                ops[i].onPause()
            }
            applyAndRefresh()
        }

        fun isEmpty(): Boolean {
            return ops.size == 0
        }
    }

    private inner class DeleteOp(gp: AGeoPoint) : RouteOp(gp) {

        private var position: Int = 0

        /**
         * The index is stored before removal so undo can insert the point back at the same place;
         * deleting index 2 of five points and undoing puts it back at index 2.
         */
        override fun onStart() {
            position = routeAdapter!!.getPosition(getPoint())
            routeAdapter!!.remove(getPoint())
            applyAndRefresh()
        }

        override fun onPause() {
            routeAdapter!!.insert(getPoint(), position)
            applyAndRefresh()
        }

        override fun getName(): String {
            return getString(R.string.delete)
        }
    }

    private inner class MoveOp(private val fromIndex: Int, private val toIndex: Int) : RouteOp(null) {

        /**
         * Edits routePoints directly; moving 0 to 2 turns [A,B,C,D] into [B,C,A,D], and onPause
         * removes index 2 and reinserts at 0 to restore [A,B,C,D].
         */
        override fun onStart() {
            val movePoint = routePoints!!.removeAt(fromIndex)
            routePoints!!.add(toIndex, movePoint)
            applyAndRefresh()
        }

        override fun onPause() {
            val movePoint = routePoints!!.removeAt(toIndex)
            routePoints!!.add(fromIndex, movePoint)
            applyAndRefresh()
        }

        override fun getName(): String {
            return getString(R.string.move)
        }
    }

    private inner class RenameOp(gp: AGeoPoint, private val newName: String) : RouteOp(gp) {

        /**
         * Captured when the op is built, before onStart sets the new name, so undo restores the
         * label that existed then, possibly null.
         */
        private val oldName: String? = gp.getExtra("label")

        /**
         * Only the label changes, so the list is refreshed without starting a new length task.
         */
        override fun onStart() {
            getPoint()!!.putExtra("label", newName)
            refreshAdapter()
        }

        override fun onPause() {
            getPoint()!!.putExtra("label", oldName)
            refreshAdapter()
        }

        override fun getName(): String {
            return getString(R.string.rename)
        }
    }

    private inner class ReverseOp : RouteOp(null) {

        /**
         * The items are copied first because clear empties the shared list; [A,B,C] becomes
         * [C,B,A].
         */
        override fun onStart() {
            val list = ArrayList<AGeoPoint?>()
            val n = routeAdapter!!.count
            for (i in 0 until n) {
                list.add(routeAdapter!!.getItem(i))
            }

            routeAdapter!!.clear()
            list.reverse()
            for (i in list.indices) {
                routeAdapter!!.insert(list[i], i)
            }

            refreshAdapter()
        }

        /**
         * Reversing twice restores the original order, so undo runs the same step again.
         */
        override fun onPause() {
            onStart()
        }

        override fun getName(): String {
            return getString(R.string.reverse_route)
        }
    }

    private inner class LengthTask : AsyncTask<Void, Void, Double?>() {
        var isRunning: Boolean = false
            private set

        /**
         * Copied on the main thread when the task is built, so the background computation reads a
         * list that later edits cannot change.
         */
        private val pointsSnapshot = routePoints?.let { ArrayList(it) }

        override fun doInBackground(vararg params: Void?): Double? {
            // Set on the background thread and cleared in onPostExecute.
            isRunning = true
            return GeoUtils.routeLength(pointsSnapshot)
        }

        override fun onPostExecute(result: Double?) {
            if (!isCancelled) {
                val ctx = applicationContext
                routeLengthView.text = TextFormatter.formatAppString(ctx, R.string.length_0, UnitFormatter.INSTANCE.formatDistance(result!!, null).toString(ctx))
            }

            isRunning = false
        }
    }

    companion object {

        /**
         * Passed to NameDialog as "action" and matched in onNameResult.
         */
        private const val REQ_CD_RENAME = 169
    }
}
