/*
 * Runs a fixed list of diagnostic checks plus any extra ones supplied by MapAppSpecificsHolder,
 * and shows each result as a tile in a grid. Each time the activity resumes, initChecks builds
 * fresh check objects and ChecksAdapter binds them to the grid. ChecksTask then calls performCheck
 * on each one in order on a background thread, redrawing the grid after every check. Each check
 * keeps its own running, passed and result state, which the adapter, the report and the click
 * handler all read. The activity-wide running flag blocks item clicks and disables "run again"
 * until the task's onPostExecute clears it.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.GridLayoutAnimationController
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import android.widget.ViewSwitcher
import com.miberen.mapapp.dialog.ActionDialogFragment
import com.miberen.mapapp.dialog.CacheRootSelectionDialogFragment
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.DateUtil
import com.miberen.mapapp.util.FileUtils
import com.miberen.mapapp.util.LocationUtil
import com.miberen.mapapp.util.MarkdownBuilder
import java.io.IOException
import org.json.JSONObject

/**
 * An activity to check several system states like internet connection, current time or
 * file system access (cache root dir)
 *
 */
class SystemCheckActivity : BaseActivity() {

    /**
     * onCreate shows child 1 and onResume switches to child 0 before the checks start.
     */
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var rootView: View
    private lateinit var gridView: GridView
    /**
     * initChecks replaces this array with new instances, so a re-run discards all earlier results;
     * the adapter and ChecksTask both get this array.
     */
    private lateinit var systemChecks: Array<BaseSystemCheck>
    /**
     * Starts true, so grid clicks and the "run again" item stay inactive until the first
     * ChecksTask finishes.
     */
    private var running = true

    /**
     * Builds the report from the adapter's items rather than systemChecks, so it reflects whatever
     * the grid currently shows. Each check adds a level-2 heading made of its report name and
     * passed flag (for example "Network : true"), then its result's report name.
     */
    private fun buildReport(): String {
        val md = MarkdownBuilder()
        md.addHeading("${getString(R.string.system_check)} Report", 1)

        val now = System.currentTimeMillis()
        md.addParagraph(DateUtil.formatIsoDateTime(now))
        md.addParagraph("${Build.DEVICE} (${Build.VERSION.SDK_INT})")
        md.addParagraph("")

        // Needs an adapter to be set; onResume and the "run again" item both set one before the
        // menu can be used.
        val adapterCount = gridView.adapter.count
        for (i in 0 until adapterCount) {
            val check = gridView.adapter.getItem(i) as BaseSystemCheck
            md.addHeading("${check.title.reportName} : ${check.passed}", 2)
            // When a check left no result, getDetailText falls back to the measured duration text.
            md.addParagraph(check.result?.reportName ?: check.getDetailText(applicationContext))
            md.addParagraph("")
        }

        return md.toString()
    }

    /**
     * Initialize all the checks by sub-classes of "BaseSystemCHeck"
     */
    private fun initChecks() {
        // The built-in checks come first, in this order, which fixes their grid positions and
        // their order of execution.
        val checks = ArrayList<BaseSystemCheck>()
        checks.add(NetworkCheck(this))
        checks.add(SystemTimeCheck(this))
        checks.add(ServerCheck(this))
        checks.add(CacheRootCheck(this))
        checks.add(LocationCheck(this))

        // Extra checks are added after the built-in ones, and each must be a BaseSystemCheck, or
        // the cast throws ClassCastException. A null or empty list adds nothing.
        MapAppSpecificsHolder.getInstance(this)
                .getSystemChecks(this)?.let {
                    if (it.isNotEmpty()) {
                        for (check in it) checks.add(check as BaseSystemCheck)
                    }
                }

        systemChecks = checks.toTypedArray()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.gridview_with_progress)

        rootView = findViewById(R.id.root)
        viewFlipper = findViewById(R.id.viewflipper) as ViewFlipper
        viewFlipper.displayedChild = 1

        gridView = findViewById(android.R.id.list) as GridView
        gridView.emptyView = findViewById(R.id.empty)

        initChecks()

        // Clicks do nothing while a run is in progress, and passed checks are ignored, so
        // onResolve is only offered for failed checks after the task ends.
        gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            if (!running) {
                val check = gridView.getItemAtPosition(position) as BaseSystemCheck
                if (!check.passed) {
                    check.onResolve(this)
                }
            }
        }

        /* create a nice and fancy animation. */
        val fallDown = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        // Each grid item's fade-in starts 0.2 of the animation duration after the previous column
        // and row.
        val animationController = GridLayoutAnimationController(fallDown, 0.2f, 0.2f)
        gridView.layoutAnimation = animationController
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item ids 1, 2 and 3 must match the cases in onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.run_again)
        menu.add(0, 2, 0, R.string.report)
        menu.add(0, 3, 0, R.string.sd_card_speed_test)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                // A re-run needs new check objects, a new adapter bound to them and a new task,
                // because an AsyncTask instance can be executed only once.
                initChecks()
                gridView.adapter = ChecksAdapter(baseContext, layoutInflater, systemChecks)
                ChecksTask().execute(*systemChecks)
                return true
            }
            2 -> {
                // The markdown report is passed as the dialog's "msg" argument, with the title
                // under "title".
                val report = buildReport()
                val f = ActionDialogFragment()
                f.arguments = Bundle().apply {
                    putString("title", "MD Report")
                    putString("msg", report)
                }
                DialogUtils.showDialogIfAlive(this, f)

                return true
            }
            3 -> {
                val intent = Intent(this, SDCardSpeedTestFragmentActivity::class.java)
                // The speed test gets the app root directory as a file Uri under the "pUri" extra.
                intent.putExtra("pUri", Uri.fromFile(AppUtils.getAppRootDir(this)))
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Called again whenever ChecksTask calls invalidateOptionsMenu, so "run again" turns on
        // only after a run ends.
        menu.findItem(1)?.isEnabled = !running
        return true
    }

    /**
     * Re-runs every check on each resume, so returning from a settings screen or dialog opened by
     * onResolve shows updated results.
     */
    override fun onResume() {
        super.onResume()

        initChecks()
        gridView.adapter = ChecksAdapter(baseContext, layoutInflater, systemChecks)
        viewFlipper.displayedChild = 0

        ChecksTask().execute(*systemChecks)
    }

    /**
     * The adapter for the grid view
     */
    private class ChecksAdapter(ctx: Context, private val inflater: LayoutInflater,
                                items: Array<BaseSystemCheck>) : ArrayAdapter<BaseSystemCheck>(ctx, -1, items) {

        /**
         * Every tile stays clickable, and the click listener decides whether anything happens.
         */
        override fun isEnabled(position: Int): Boolean {
            return true
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val rootView: View
            val holder: ViewHolder

            // A new view is inflated only when there is none to recycle; the holder caches its
            // child views in the view's tag.
            if (convertView == null) {
                rootView = inflater.inflate(R.layout.griditem_systemcheck, parent, false)
                holder = ViewHolder()
                holder.tvLabel = rootView.findViewById<TextView>(R.id.tv_label)
                holder.tvTook = rootView.findViewById<TextView>(R.id.tv_took)
                holder.viewSwitcher = rootView.findViewById<ViewSwitcher>(R.id.viewswitcher)
                holder.viewIcon = rootView.findViewById(R.id.icon)

                rootView.tag = holder
            } else {
                rootView = convertView
                holder = rootView.tag as ViewHolder ?: ViewHolder().also { rootView.tag = it }
            }

            // While a check is running only the label (its progress text) is set; the switcher,
            // text color, icon and detail text are set once it has finished.
            getItem(position)?.let { check ->
                holder.tvLabel.text = check.getStatusText(context)

                if (!check.running) {
                    holder.viewSwitcher.displayedChild = 1
                    if (check.passed) {
                        holder.tvLabel.setTextColor(okColor)
                        holder.viewIcon.setBackgroundResource(R.drawable.ic_check_green_24dp)
                    } else {
                        holder.tvLabel.setTextColor(errorColor)
                        holder.viewIcon.setBackgroundResource(R.drawable.ic_error_outline_red_24dp)
                    }
                    holder.tvTook.text = check.getDetailText(context)
                }

            }

            return rootView
        }
    }

    private class ViewHolder {
        lateinit var tvLabel: TextView
        lateinit var tvTook: TextView
        lateinit var viewSwitcher: ViewSwitcher
        lateinit var viewIcon: View
    }

    /**
     * Returns a Pair of (passed count, failed count) for the run.
     */
    private inner class ChecksTask : AsyncTask<BaseSystemCheck, Void, Pair<Int, Int>>() {

        override fun onPreExecute() {
            running = true
            invalidateOptionsMenu()
        }

        /**
         * Checks run one after another on the background thread, so a slow check (such as a
         * network timeout) delays every check after it.
         */
        override fun doInBackground(vararg checks: BaseSystemCheck): Pair<Int, Int> {
            running = true
            var countSuccess = 0
            var countErrors = 0

            for (check in checks) {
                val res = check.performCheck(this@SystemCheckActivity)
                if (res) countSuccess++ else countErrors++
                publishProgress()
            }

            // For example, five checks with only the network failing gives (4, 1).
            return Pair(countSuccess, countErrors)
        }

        override fun onProgressUpdate(vararg values: Void) {
            gridView.invalidateViews()
        }

        override fun onPostExecute(result: Pair<Int, Int>) {
            super.onPostExecute(result)
            running = false
            gridView.invalidateViews()
            invalidateOptionsMenu()

            // Any failure shows a snackbar that stays until dismissed, telling the user to tap a
            // failed tile.
            if (result.second > 0) Snackbar.make(rootView, R.string.click_item_to_resolve_issue, Snackbar.LENGTH_INDEFINITE).show()
        }

    }

    /**
     * label is shown in the UI (it may hold formatted text), and reportName is used in the
     * markdown report; reportName defaults to label.
     */
    class CheckLabel(val label: String, val reportName: String = label)

    /**
     * A base class for all the system checks to be performed (including sub-classes)
     */
    abstract class BaseSystemCheck(ctx: Context, val title: CheckLabel, private val progressLabel: String = ctx.getString(R.string.op_in_progress)) : SystemCheck {

        /**
         * Starts true, so a tile shows progressLabel from the moment it is bound until the task
         * reaches its check.
         */
        open var running = true
        open var passed: Boolean = false
        private var durationMs: Long = 0
        var result: CheckLabel? = null

        /**
         * Returns progressLabel while running, the plain title once passed, and otherwise the
         * title followed by the "failed" string and "!".
         */
        open fun getStatusText(ctx: Context): String {
            if (running) {
                return progressLabel
            } else if (passed) {
                return title.label
            }

            return title.label + " : " + ctx.getString(R.string.failed) + "!"

        }

        protected abstract fun runCheck(ctx: Activity): Boolean

        open fun onResolve(ctx: FragmentActivity) {
            Toast.makeText(ctx, "No resolve action defined", Toast.LENGTH_SHORT).show()
        }

        /**
         * The elvis operator binds more loosely than "+", so the whole duration string is the
         * fallback. For example, no result and durationMs 120 gives the duration string followed
         * by ": 120 ms".
         */
        open fun getDetailText(ctx: Context): String = result?.label ?: ctx.getString(R.string.duration) + ": $durationMs ms"

        /**
         * Runs on the task's background thread. For example, a start at 1000 and an end at 1250
         * stores 250 in durationMs.
         */
        override fun performCheck(ctx: Activity): Boolean {
            running = true
            val start = System.currentTimeMillis()
            passed = runCheck(ctx)
            durationMs = System.currentTimeMillis() - start
            running = false
            return passed
        }
    }

    /**
     * Check the network connection status.
     */
    private class NetworkCheck(ctx: Context) : BaseSystemCheck(ctx, CheckLabel(ctx.getString(R.string.network), "Network"), "Checking network connection ...") {

        override fun runCheck(ctx: Activity): Boolean {
            val connected = AppUtils.isNetworkConnected(ctx)
            // Sets result on both outcomes, so the report always shows Success or Failed for this
            // check.
            result = if (connected) CheckLabel(ctx.getString(R.string.successful), "Success") else CheckLabel(ctx.getString(R.string.failed), "Failed")
            return connected
        }

        override fun onResolve(ctx: FragmentActivity) {
            ctx.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }

    /**
     * Check the system time with a connection to an NTP-server.
     */
    private class SystemTimeCheck(ctx: Context) : BaseSystemCheck(ctx, CheckLabel(ctx.getString(R.string.system_time), "System Time"), "Checking system date / time ...") {
        override fun runCheck(ctx: Activity): Boolean {
            val client = NtpClient()
            try {
                // A null reply counts as a failure without setting a result, so the detail text
                // falls back to the duration.
                val res = client.queryTimes("pool.ntp.org", 5000, 5000)
                if (res != null) {
                    val devTime = System.currentTimeMillis()
                    val ntpTime = res[0]
                    // The check passes whatever the offset is; the label only shows it. For
                    // example, a device time 500 ms ahead of res[0] shows "Δ 500ms".
                    result = CheckLabel("${DateUtil.formatIsoDateTime(devTime)} (\u0394 ${devTime - ntpTime}ms)")
                    return true
                }
                System.currentTimeMillis()
                return false
            } catch (e: IOException) {
                AppLog.e(e)
            }

            return false
        }

        override fun onResolve(ctx: FragmentActivity) {
            ctx.startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
        }
    }

    /**
     * Check if the map app web service is reachable.
     */
    private class ServerCheck(ctx: Context) : BaseSystemCheck(ctx, CheckLabel(ctx.getString(R.string.miberen_server_connection), "Examplemapsweb connection")) {
        override fun runCheck(ctx: Activity): Boolean {
            try {
                // A null URL, a null response, a JSON parse error or any other exception all end
                // in false. The return inside let leaves runCheck with the service's own verdict.
                MapWebService.buildLdUrl("osm")?.let { httpUrl ->
                    val resp = MapWebService.httpGet(ctx, httpUrl)
                    resp?.let {
                        val js = JSONObject(resp)
                        return MapWebService.isResultOk(js)
                    }
                }
            } catch (e: Exception) {
                AppLog.e(e)
            }
            return false
        }

        override fun onResolve(ctx: FragmentActivity) {
            ctx.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }

    /**
     * Check the cache root.
     */
    private class CacheRootCheck(ctx: Context) : BaseSystemCheck(ctx, CheckLabel(ctx.getString(R.string.prefs_key_sd_cache_root), "Cache Root Path")) {
        /**
         * Tests in order: root not set, folder missing, folder not writable. The first problem
         * found sets its message and fails the check, and a passing check shows the absolute path.
         */
        override fun runCheck(ctx: Activity): Boolean {
            val appCtx = ctx.applicationContext
            val rootDir = AppUtils.getAppRootDir(appCtx)
            if (rootDir == null) {
                result = CheckLabel("Cache root not set!")
                return false
            } else if (!rootDir.exists()) {
                // The localized, formatted text goes to the tile, and a plain "Not existing" line
                // goes to the report.
                val htmlMsg = TextFormatter.formatAppString(appCtx, R.string.folder_0_not_existing, rootDir.absolutePath)
                val reportMsg = "Not existing: ${rootDir.absolutePath}"
                result = CheckLabel(htmlMsg, reportMsg)
                return false
            } else if (!FileUtils.isWritable(rootDir)) {
                result = CheckLabel(appCtx.getString(R.string.selected_folder_not_writable), "Not writable: ${rootDir.absolutePath}")
                return false
            }
            result = CheckLabel(rootDir.absolutePath)

            return true
        }

        override fun onResolve(ctx: FragmentActivity) {
            val f = CacheRootSelectionDialogFragment()
            f.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogWithTitle)
            // Arguments read by CacheRootSelectionDialogFragment: "cancel" set to true and a
            // folder name under "non.appdirname".
            f.arguments = Bundle().apply {
                putBoolean("cancel", true)
                putString("non.appdirname", "examplemaps")
            }
            f.show(ctx.supportFragmentManager, "dlg")
        }
    }

    /**
     * Location access test
     */
    private class LocationCheck(private val activity: Activity) : BaseSystemCheck(activity.applicationContext, CheckLabel(activity.getString(R.string.location), "Location Access")) {

        /**
         * Remembers the last run's permission state so onResolve can choose between asking for
         * permission and opening location settings.
         */
        private var permissionGranted = true

        override fun runCheck(ctx: Activity): Boolean {
            permissionGranted = true
            // Missing permission is tested before GPS being off, so only one cause is reported at
            // a time.
            if (!RecordingHelper.hasLocationPermission(ctx)) {
                val htmlMsg = "${ctx.getString(R.string.permission_ext_storage_title)}\n${ctx.getString(R.string.permission_location_note)}"
                result = CheckLabel(htmlMsg, "no location access permission")
                permissionGranted = false
                return false
            } else if (!RecordingHelper.isGpsEnabled(ctx)) {
                val msg = ctx.getString(R.string.dlg_wrn_nogps_msg)
                result = CheckLabel(msg,"GPS not enabled")
                return false
            }

            // Once permission is granted and GPS is on, the check passes. The result shows the
            // last known location, formatted as set in preferences, or the "successful" string
            // when there is none.
            LocationUtil.getBestLastKnownLocation(ctx)?.let {
                val label = CoordinateFormatFactory.formatFromPreferences(ctx).formatLocationWithContext(ctx, it)
                result = CheckLabel(label)
            } ?: run {
                result = CheckLabel(ctx.getString(R.string.successful), "Success")
            }
            return true
        }

        override fun onResolve(ctx: FragmentActivity) {
            if (!permissionGranted) {
                RecordingHelper.requestLocationPermission(ctx, 123)
            } else {
                // Any exception from starting the settings screen is shown as a toast instead of
                // being thrown.
                try {
                    ctx.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                } catch (e: Exception) {
                    Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        /**
         * Text colors used by ChecksAdapter for passed and failed tiles.
         */
        val okColor = Color.parseColor("#ff689f38")
        val errorColor = Color.parseColor("#ffd55027")
    }
}
