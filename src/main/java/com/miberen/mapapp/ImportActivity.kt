/*
 * Imports a GPX, KML, KMZ or TCX file given by the launching intent's data Uri as waypoints, a
 * track or a route. After a license check in onCreate, an AnalyzeTask parses the Uri in the
 * background into an AnalyzeDataCollector and wraps it in an AnalyzeTaskResult. showAnalyzeResult
 * uses that result to choose the import type, set up the radio buttons and fill the feature grid.
 * Pressing import trims the name and hands type, name and Uri to an ImportTaskFragment tagged
 * "task". Its callbacks drive a progress dialog tagged "frg_pgr" and, on success, finish this
 * activity and open a list or map screen. The analysis result is saved in the instance state, so a
 * recreated activity redraws it instead of parsing again.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.animation.GridLayoutAnimationController
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import com.miberen.mapapp.dialog.ActionDialogFragment
import com.miberen.mapapp.ui.ProgressDialogFragment
import com.miberen.mapapp.util.ViewUtil
import com.miberen.mapapp.util.ScreenUtil
import com.miberen.mapapp.util.StringUtils
import com.miberen.mapapp.xml.AnalyzeDataCollector
import com.miberen.mapapp.xml.GpxImporter
import com.miberen.mapapp.xml.KmlHandlerFactory
import com.miberen.mapapp.xml.KmzParser
import com.miberen.mapapp.xml.TcxParser
import com.miberen.mapapp.xml.ElementListener
import java.util.ArrayList

/**
 * Analyzes a gpx, kml, kmz or tcx source and imports its waypoints, tracks or routes.
 */
class ImportActivity : AppCompatActivity(), ImportTaskFragment.ImportListener {

    companion object ImportActivityCompanion {
        /**
         * Scrim color passed as "bg_scrim" to both the analysis and the import progress dialogs.
         */
        private val scrimColor: Int = Color.parseColor("#88000000")

        private val allExtensions = arrayOf(".gpx", ".kml", ".kmz", ".tcx")

        /**
         * Same list as allExtensions without ".tcx".
         */
        private val importExtensions = arrayOf(".gpx", ".kml", ".kmz")

        /**
         * The picker and share lists are the very same array instance as allExtensions.
         */
        private val pickerExtensions = allExtensions

        private val shareExtensions = allExtensions

        /**
         * Each getter returns the stored array itself, not a copy, so writing into ALL, PICKER or
         * SHARE changes what the other two return.
         */
        val ALL_EXTENSIONS: Array<String>
            get() = allExtensions

        val IMPORT_EXTENSIONS: Array<String>
            get() = importExtensions

        val PICKER_EXTENSIONS: Array<String>
            get() = pickerExtensions

        val SHARE_EXTENSIONS: Array<String>
            get() = shareExtensions
    }


    private lateinit var nameEditText: EditText

    private lateinit var statusText: TextView

    private lateinit var featuresGrid: GridView

    private lateinit var waypointsRadio: RadioButton
    private lateinit var trackRadio: RadioButton
    private lateinit var routeRadio: RadioButton

    private lateinit var importButton: Button

    /**
     * Source Uri, taken from the intent in onCreate and replaced by the Uri of a successful
     * result; startImport passes it to the import task.
     */
    private var dataUri: Uri? = null

    /**
     * Last analysis result; startImport, onTaskStarted and onProgress dereference it with !!, so
     * they assume an analysis has finished; onSaveInstanceState keeps it across recreation.
     */
    private var analyzeResult: AnalyzeTaskResult? = null

    /**
     * Import progress dialog created in onTaskStarted and updated by onProgress; the analysis
     * dialog is found by tag instead.
     */
    private var progressFragment: ProgressDialogFragment? = null

    /**
     * Uses the type codes marked in the code's own comments: 1 track, 2 waypoints, 4 route; -1
     * means no analysis has chosen a type yet.
     */
    private var importType = -1

    /**
     * Read from the "import.PREF_TYPE" extra; only the value 4 changes anything, selecting route
     * when the file holds a single track.
     */
    private var prefType = -1

    /**
     * Parses the Uri off the UI thread; onPreExecute and onPostExecute run on the UI thread around
     * it, and the collector filled by the parser becomes the result.
     */
    private inner class AnalyzeTask(private val uri: Uri) : AsyncTask<Void, Void, AnalyzeTaskResult>() {
        private val collector: AnalyzeDataCollector = AnalyzeDataCollector()
        /**
         * Counts elements as the parser reports them and turns the counts into a throttled
         * progress message.
         */
        private var listener: ElementListener = object : ElementListener {
            private var waypointCount: Int = 0
            private var trackCount: Int = 0
            private var segmentCount: Int = 0

            private var lastUpdate: Long = 0
            private val progress = ImportTaskFragment.ProgressInfo()

            // The parsers receive this listener inside doInBackground, which is why the dialog
            // update is posted through runOnUiThread.
            override fun onElement(item: ElementListener.ElementType) {
                when (item) {
                    ElementListener.ElementType.Waypoint -> waypointCount++
                    ElementListener.ElementType.Track -> trackCount++
                    ElementListener.ElementType.Tracksegment -> segmentCount++
                    else -> {
                    }
                }
                // lastUpdate starts at 0, so the first element always refreshes; after a refresh
                // at 1000 ms an element at 1300 ms is skipped and one at 1501 ms refreshes again.
                val now = System.currentTimeMillis()
                // refresh the progress message at most every 500 ms
                if (now - lastUpdate > 500) {
                    val res = resources
                    // Joins only the non-zero counts, in the order tracks, segments, waypoints,
                    // with ", " between them.
                    val sb = StringBuilder()
                    if (trackCount > 0) {
                        sb.append(res.getQuantityString(R.plurals.tracks, trackCount, trackCount))
                    }
                    if (segmentCount > 0) {
                        if (sb.isNotEmpty()) sb.append(", ")
                        sb.append(res.getQuantityString(R.plurals.segments, segmentCount, segmentCount))
                    }
                    if (waypointCount > 0) {
                        if (sb.isNotEmpty()) sb.append(", ")
                        sb.append(res.getQuantityString(R.plurals.waypoints, waypointCount, waypointCount))
                    }
                    // When all counts are still zero nothing is shown, but lastUpdate still
                    // advances.
                    if (sb.isNotEmpty()) {
                        progress.message = sb.toString()
                        val msg = sb.toString()
                        runOnUiThread {
                            (supportFragmentManager.findFragmentByTag("frg_pgr") as? ProgressDialogFragment)?.setMessage(msg)
                        }
                    }
                    lastUpdate = now
                }
            }
        }

        /**
         * ShareHelper picks the format from the Uri; each supported format has its own parser
         * writing into the shared collector, and any exception is turned into an error result, so
         * onPostExecute always gets a result.
         */
        override fun doInBackground(vararg voids: Void): AnalyzeTaskResult {

            val format = ShareHelper.getFormatFromUri(baseContext, uri)
            if (format != null) {
                when (format) {

                    ShareHelper.ExportFormat.GPX -> return try {
                        GpxImporter().parseUri(this@ImportActivity, collector, uri, listener)
                        AnalyzeTaskResult(collector, uri)
                    } catch (e: Exception) {
                        AnalyzeTaskResult(e)
                    }

                    ShareHelper.ExportFormat.TCX -> return try {
                        TcxParser().parseUri(this@ImportActivity, collector, uri, listener)
                        AnalyzeTaskResult(collector, uri)
                    } catch (e: Exception) {
                        AnalyzeTaskResult(e)
                    }

                    ShareHelper.ExportFormat.KML -> return try {
                        KmlHandlerFactory().parseUri(this@ImportActivity, collector, uri, listener)
                        AnalyzeTaskResult(collector, uri)
                    } catch (e: Exception) {
                        AnalyzeTaskResult(e)
                    }

                    ShareHelper.ExportFormat.KMZ -> return try {
                        KmzParser().parseUri(applicationContext, collector, uri, listener)
                        AnalyzeTaskResult(collector, uri)
                    } catch (e: Exception) {
                        AnalyzeTaskResult(e)
                    }

                    else -> return AnalyzeTaskResult(IllegalStateException(""))
                }
            }

            // A Uri whose format can't be determined yields the unknown_type error.
            return AnalyzeTaskResult(IllegalArgumentException(getString(R.string.unknown_type)))
        }


        override fun onPreExecute() {
            // Orientation stays locked for the whole analysis; finishAnalysis releases it.
            ScreenUtil.setOrientationLocked(this@ImportActivity, true)
            statusText.text = TextFormatter.concatWithAppString(this@ImportActivity, R.string.analyzing, "…")
            val lastSegment = uri.lastPathSegment

            // Pre-fills the name field from the Uri's last path segment when it isn't blank; a
            // successful result may overwrite it later.
            if (!StringUtils.isBlank(lastSegment)) {
                val name = StringUtils.substringAfterLast(lastSegment, '/')
                nameEditText.setText(name)
            }

            // Tagged "frg_pgr" so the element listener and finishAnalysis can find this dialog
            // without holding a reference.
            val f = ProgressDialogFragment()
            val extras = Bundle()
            extras.putInt("bg_scrim", scrimColor)
            extras.putString("msg", getString(R.string.analyzing))
            f.arguments = extras
            supportFragmentManager.beginTransaction().add(R.id.root, f, "frg_pgr").commitAllowingStateLoss()
        }

        fun finishAnalysis(analyzeTaskResult: AnalyzeTaskResult) {
            // The lock is released in every case, but the result is applied and the dialog removed
            // only while the activity isn't finishing.
            ScreenUtil.setOrientationLocked(this@ImportActivity, false)
            if (!isFinishing) {
                applyAnalyzeResult(analyzeTaskResult)

                val pFrag = supportFragmentManager.findFragmentByTag("frg_pgr")
                if (pFrag != null) {
                    supportFragmentManager.beginTransaction().remove(pFrag).commitAllowingStateLoss()
                }
            }
        }

        override fun onPostExecute(atr: AnalyzeTaskResult) {
            finishAnalysis(atr)
        }
    }

    private fun openMapActivity(requestId: Long) {
        // Starts the app's default activity class with FLAG_ACTIVITY_CLEAR_TOP, so activities
        // above an existing instance of it are closed.
        val ec = MapAppSpecificsHolder.getInstance(this).defaultActivityClass
        val intent = Intent(this, ec)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun showFeatures(analyzeResult: AnalyzeTaskResult, type: Int) {
        // Rebuilds the whole feature list for the given type code and replaces the grid's adapter
        // each time.
        val items = ArrayList<FeatureItem>()
        val res = resources

        val tracks = analyzeResult.trackCount
        val segments = analyzeResult.segmentCount
        val trackPoints = analyzeResult.trackPointCount

        when (type) {
            // track
            1 -> {
                // The tracks row is checked and bold only when tracks exist; segments are
                // highlighted when tracks or segments exist, e.g. 0 tracks and 3 segments still
                // highlight the segments row.
                val bTracksVisible = tracks > 0
                var label = res.getQuantityString(R.plurals.tracks, tracks, tracks)

                items.add(FeatureItem(label, bTracksVisible, bTracksVisible))
                val bSegmentsVisible = if (bTracksVisible) bTracksVisible else segments > 0
                label = res.getQuantityString(R.plurals.segments, segments, segments)
                items.add(FeatureItem(label, bSegmentsVisible, bSegmentsVisible))
                label = res.getQuantityString(R.plurals.points, trackPoints, trackPoints)
                // Rows built with the default arguments are always shown checked and not bold.
                items.add(FeatureItem(label))
                items.add(FeatureItem(getString(R.string.times), analyzeResult.hasTimes))
                items.add(FeatureItem(getString(R.string.altitudes), analyzeResult.hasAltitudes))
                items.add(FeatureItem(getString(R.string.speeds), analyzeResult.hasSpeeds))
                items.add(FeatureItem(getString(R.string.accuracies), analyzeResult.hasAccuracies))
            }

            // route
            4 -> {
                // The route count is taken from trackCount.
                var label = res.getQuantityString(R.plurals.routes, tracks, tracks)
                items.add(FeatureItem(label))

                label = res.getQuantityString(R.plurals.points, trackPoints, trackPoints)
                items.add(FeatureItem(label))
            }

            // waypoints
            2 -> {
                val count = analyzeResult.waypointCount
                val bVisible = count > 0
                val label = res.getQuantityString(R.plurals.waypoints, count, count)
                items.add(FeatureItem(label, bVisible, bVisible))
                items.add(FeatureItem(getString(R.string.altitudes), analyzeResult.hasWaypointAltitudes))
            }
        }

        val inflater = layoutInflater
        val adapter = FeaturesArrayAdapter(this, inflater, items)
        featuresGrid.adapter = adapter

    }

    /**
     * Holds either a collector plus Uri (success) or only an error message; every getter falls
     * back to 0, false or null without a collector, so error results report flags 0.
     */
    private class AnalyzeTaskResult : ImportTaskFragment.ImportResult, Parcelable {

        val uri: Uri?
        private val collector: AnalyzeDataCollector?

        val waypointCount: Int
            get() = if (collector != null) collector!!.waypointCount else 0
        val trackCount: Int
            get() = if (collector != null) collector!!.trackCount else 0

        val trackPointCount: Int
            get() = if (collector != null) collector!!.pointCount else 0
        val segmentCount: Int
            get() = if (collector != null) collector!!.segmentCount else 0

        val name: String?
            get() = if (collector != null) collector!!.name else null

        val trackName: String?
            get() = if (collector != null) collector!!.routeName else null

        val fallbackName: String?
            get() = if (collector != null) collector!!.wayPointName else null

        val flags: Int
            get() = if (collector != null) collector!!.dataType else 0

        val hasTimes: Boolean
            get() = if (collector != null) collector!!.hasTime() else false

        val hasAltitudes: Boolean
            get() = if (collector != null) collector!!.hasElevation() else false
        val hasSpeeds: Boolean
            get() = if (collector != null) collector!!.hasSpeed() else false
        val hasAccuracies: Boolean
            get() = if (collector != null) collector!!.hasAccuracy() else false

        val hasWaypointAltitudes: Boolean
            get() = if (collector != null) collector!!.hasWaypointElevation() else false

        val isImportable: Boolean
            get() = if (collector != null) collector!!.hasData() else false

        // maximum progress value, depending on the collector's data type
        val progressMax: Int
            get() {
                // Worked example: dataType 1 with 4 segments gives 5; dataType 2 with 12 waypoints
                // gives 12.
                return if (collector == null) {
                    0
                } else when (collector!!.dataType) {
                    1, 3 -> collector!!.segmentCount + 1
                    2 -> collector!!.waypointCount
                    4 -> 2
                    else -> 2
                }
            }

        /**
         * Prefers the localized message and falls back to the plain one.
         */
        constructor(e: Exception) : super(e.localizedMessage ?: e.message) {
            this.collector = null
            this.uri = null
        }

        /**
         * Success result that owns the filled collector and the analyzed Uri.
         */
        constructor(dCol: AnalyzeDataCollector, uri: Uri) : super(true, -1L) {
            this.collector = dCol
            this.uri = uri
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: message, success flag, Uri
         * presence and Uri, collector presence and collector; both sides must change together.
         */
        constructor(p: Parcel) : super() {
            errorMessage = p.readString()
            isSuccess = p.readInt() > 0
            uri = if (p.readInt() > 0) p.readParcelable<Uri>(javaClass.classLoader) else null
            collector = if (p.readInt() > 0) p.readParcelable<AnalyzeDataCollector>(javaClass.classLoader) else null
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(errorMessage)
            dest.writeInt(if (isSuccess) 1 else 0)
            dest.writeInt(if (uri != null) 1 else 0)
            if (uri != null) dest.writeParcelable(uri, 0)
            dest.writeInt(if (collector == null) 0 else 1)
            if (collector != null) dest.writeParcelable(collector, 0)
        }

        companion object AnalyzeTaskResultCompanion {
            @JvmField
            val CREATOR: Parcelable.Creator<AnalyzeTaskResult> = object : Parcelable.Creator<AnalyzeTaskResult> {
                override fun createFromParcel(`in`: Parcel): AnalyzeTaskResult {
                    return AnalyzeTaskResult(`in`)
                }

                override fun newArray(size: Int): Array<AnalyzeTaskResult?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    private fun showError(msg: String) {
        // The message goes both to the status line and to a dialog with only the positive button
        // ("bt.neg.visible" false), shown through DialogUtils.showDialogIfAlive.
        statusText.text = msg

        val dialog = ActionDialogFragment()
        val extras = Bundle()
        extras.putString("title", TextFormatter.concatWithAppString(this, R.string.error, "!"))
        extras.putString("msg", msg)
        extras.putBoolean("bt.neg.visible", false)
        dialog.arguments = extras

        DialogUtils.showDialogIfAlive(this, dialog)
    }

    private fun hasFlag(flags: Int, checkedFlag: Int): Boolean {
        // Tests (flags and checkedFlag) > 0: flags 3 with bit 1 gives true, flags 2 with bit 1
        // gives false.
        return flags and checkedFlag > 0
    }

    private fun isSingleTrack(analyzeTaskResult: AnalyzeTaskResult): Boolean {
        val bHasOnlyTracks = hasFlag(analyzeTaskResult.flags, 1)
        // A single track needs bit 1 in the flags, exactly one track and fewer than two segments;
        // only then does the route option stay enabled.
        return bHasOnlyTracks && analyzeTaskResult.segmentCount < 2 && analyzeTaskResult.trackCount == 1
    }

    private fun openTrackList(trackID: Long) {
        // Opens the track list sorted with "sort.order" 0, clearing activities above an existing
        // instance.
        val i = Intent(this, TrackListFragmentActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        i.putExtra("sort.order", 0)
        startActivity(i)
    }

    private fun openRouteList(routeID: Long) {
        // Same pattern as openTrackList for the route list screen.
        val i = Intent(this, P2PRouteListFragmentActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        i.putExtra("sort.order", 0)
        startActivity(i)
    }

    /**
     * Pass the result on to the viewing widgets.
     *
     */
    private fun applyAnalyzeResult(analyzeTaskResult: AnalyzeTaskResult) {
        // Stored before display so onSaveInstanceState and the import callbacks see the same
        // result that is shown.
        this.analyzeResult = analyzeTaskResult
        showAnalyzeResult(analyzeTaskResult)
    }

    /**
     * Chooses the initial import type, wires the radio buttons and fills the feature grid, or
     * reports the error of a failed analysis.
     */
    private fun showAnalyzeResult(b: AnalyzeTaskResult) {
        if (b.isSuccess) {
            dataUri = b.uri
            statusText.setText(R.string.data_contained)
            nameEditText.isEnabled = true

            // Without the optional feature a generic message is shown and the import button stays
            // disabled.
            if (!AppUtils.hasOptionalFeature(this)) {
                AppUtils.showGenericMessageDialog(this)
            } else {
                importButton.isEnabled = b.isImportable
            }

            val hasWaypoints = b.waypointCount > 0
            // Any track, track point or segment count counts as track data.
            val hasTracks = b.trackCount > 0 || b.trackPointCount > 0 || b.segmentCount > 0

            // Waypoints are the default and are overridden below when track data exists.
            importType = 2
            waypointsRadio.isChecked = true

            if (hasTracks) {
                importType = 1
                if (b.name != null) {
                    nameEditText.setText(b.name)
                } else if (b.fallbackName != null) {
                    nameEditText.setText(b.fallbackName)
                }

                if (!hasWaypoints) {
                    waypointsRadio.isEnabled = false
                }

                trackRadio.isChecked = true

                // Routes are offered only for a single track; a preferred type of 4 then selects
                // the route radio.
                if (isSingleTrack(b)) {
                    if (prefType == 4) {
                        importType = 4
                        routeRadio.isChecked = true
                    } else {
                        trackRadio.isChecked = true
                    }
                } else {
                    routeRadio.isEnabled = false
                }

                // Installed only when track data exists; each selection updates importType and the
                // name, then redraws the grid for the new type.
                val listener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                    if (isChecked) {
                        if (buttonView === waypointsRadio) {
                            importType = 2
                            if (b.waypointCount == 1 && b.trackName != null) {
                                nameEditText.setText(b.trackName)
                            }
                        } else if (buttonView === trackRadio) {
                            importType = 1
                            setNameFromState(b)
                        } else if (buttonView === routeRadio) {
                            importType = 4
                            setNameFromState(b)
                        }
                        showFeatures(b, importType)
                    }
                }

                waypointsRadio.setOnCheckedChangeListener(listener)
                trackRadio.setOnCheckedChangeListener(listener)
                routeRadio.setOnCheckedChangeListener(listener)

            } else if (hasWaypoints) {
                if (b.waypointCount == 1 && b.trackName != null) {
                    nameEditText.setText(b.trackName)
                }

                val flags = b.flags
                // Flags exactly 2 leave waypoints as the only choice.
                if (flags == 2) {
                    trackRadio.isEnabled = false
                    routeRadio.isEnabled = false
                }
            }

            if (nameEditText.isEnabled) {
                // Selecting all lets typing replace the proposed name.
                nameEditText.selectAll()
            }

        } else if (b.errorMessage != null) {
            // A failed result has no collector, so its flags are 0 and the check below shows no
            // second dialog.
            statusText.text = TextFormatter.getAppString(this, R.string.error)
            showError(b.errorMessage!!)
        }

        // flags 0 with success, or with no message, means nothing usable was found, so
        // unknown_type is reported; a failure with a message was already shown above.
        if (b.flags == 0) {
            if (b.isSuccess || b.errorMessage == null) {
                val errorMsg = if (b.errorMessage != null) b.errorMessage!! else getString(R.string.unknown_type)
                showError(errorMsg)
            }
        } else {
            // Features are drawn for the type chosen above.
            showFeatures(b, importType)
        }
    }

    /**
     * Sets the name for the new track or route.
     *
     *
     * Uses the fallback name of the analyze result if there is one, otherwise
     * the last path segment of the Uri.
     *
     */
    private fun setNameFromState(result: AnalyzeTaskResult) {
        if (result.fallbackName != null) {
            nameEditText.setText(result.fallbackName)
        } else {
            // Leaves the field unchanged when no Uri is known.
            if (dataUri == null) return
            val fallbackRoutename = dataUri!!.lastPathSegment
            nameEditText.setText(fallbackRoutename)
        }
    }

    private fun startImport() {

        // -1 means no analysis result has set a type.
        if (importType == -1) {
            val errorMsg = TextFormatter.concatWithAppString(this, R.string.error, ": ", TextFormatter.getAppString(this, R.string.unknown_type))
            showError(errorMsg)
            return
        }

        // Disabled so a second press can't add another task fragment.
        importButton.isEnabled = false

        // Trims characters <= ' ' from both ends: "  Hike \n" gives start 2 and end 5, so "Hike";
        // an empty or all-blank name gives "".
        val nameStr = nameEditText.text.toString()
        var rsltStr = ""
        var foundStart = false
        var len = nameStr.length
        var start = 0
        var end = len - 1
        while (start <= end) {
            val currentIdx = if (foundStart) end else start
            val currentChar = nameStr[currentIdx]
            val isBlankChar = currentChar <= ' '

            if (foundStart) {
                if (!isBlankChar) {
                    break
                } else {
                    end--
                }
            } else {
                if (!isBlankChar) {
                    foundStart = true
                } else {
                    start++
                }
            }
        }

        rsltStr = nameStr.subSequence(start, end + 1).toString()

        // Tagged "task"; onBackPressed blocks while it exists and onTaskFinished removes it.
        val f = ImportTaskFragment()
        val extras = Bundle()
        extras.putInt("import.task.type", 2)
        extras.putInt("import.task.import_type", importType)
        extras.putString("import.task.import_name", rsltStr)
        extras.putParcelable("import.uri", dataUri)

        // Routes with more than 100 points request generalization: 250 points give true, exactly
        // 100 give false.
        if (importType == 4) {
            extras.putBoolean("import.task.route.generalize", analyzeResult!!.trackPointCount > 100)
        }
        f.arguments = extras
        supportFragmentManager.beginTransaction().add(f, "task").commit()
    }

    override fun onTaskStarted(id: Int) {
        // Kept in progressFragment for onProgress; uses the same "frg_pgr" tag as the analysis
        // dialog, so onTaskFinished removes it by that tag.
        progressFragment = ProgressDialogFragment()
        val f = progressFragment!!
        val extras = Bundle()
        extras.putString("msg", getString(R.string.loading_please_wait))
        extras.putInt("bg_scrim", scrimColor)
        extras.putBoolean("prg_hor", true)
        extras.putBoolean("prg_ind", true)
        // The horizontal bar's maximum comes from progressMax, matching the denominator used in
        // onProgress.
        extras.putInt("prg_max", analyzeResult!!.progressMax)
        f.arguments = extras
        supportFragmentManager.beginTransaction().add(R.id.root, f, "frg_pgr").commitAllowingStateLoss()
    }

    override fun onTaskFinished(taskId: Int, taskType: Int, resultHolder: ImportTaskFragment.ImportResult) {
        // Both fragments are removed in one transaction before the result is handled.
        val fm = supportFragmentManager
        val trans = fm.beginTransaction()
        var frag: Fragment?
        frag = fm.findFragmentByTag("task")
        if (frag != null) {
            trans.remove(frag)
        }
        frag = fm.findFragmentByTag("frg_pgr")
        if (frag != null) {
            trans.remove(frag)
        }
        trans.commitAllowingStateLoss()

        // On success, finish() runs before the next screen starts, so this activity leaves the
        // back stack.
        when (taskType) {
            // track
            1 -> if (resultHolder.isSuccess) {
                finish()
                openTrackList(resultHolder.resultId)
            }

            // waypoints
            2 -> if (resultHolder.isSuccess) {
                finish()
                openMapActivity(resultHolder.resultId)
            }

            // route
            4 -> if (resultHolder.isSuccess) {
                finish()
                openRouteList(resultHolder.resultId)
            }
        }

        // Any error message is shown whatever the task type.
        if (resultHolder.errorMessage != null) {
            showError(resultHolder.errorMessage!!)
        }
    }

    override fun onProgress(taskId: Int, progress: ImportTaskFragment.ProgressInfo) {
        // A text message replaces the percentage display for that update.
        if (progress.message != null) {
            progressFragment?.setMessage(progress.message!!)
        } else {
            val max = analyzeResult!!.progressMax
            // count 3 with max 10 gives "30 % (4 / 10)"; the percentage is capped at 100.
            val percent = Math.min(100, Math.round(progress.count * 100f / max))
            val progressStr = StringBuilder()
                    .append(percent)
                    .append(" ")
                    .append("%")
                    .append(" ")
                    .append("(")
                    .append((progress.count + 1).toString())
                    .append(" / ")
                    .append(max)
                    .append(")")
                    .toString()

            progressFragment?.setProgressValue(progress.count)
            progressFragment?.setMessage(progressStr)
        }
    }

    override fun onTaskCancelled(taskId: Int) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun onBackPressed() {
        // Back is ignored with a toast while the import task fragment is attached.
        val frag = supportFragmentManager.findFragmentByTag("task")
        if (frag != null) {
            Toast.makeText(this, R.string.op_in_progress, Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Adapter for the feature grid; isEnabled reports every row as enabled.
     */
    class FeaturesArrayAdapter(context: Context, private val inflater: LayoutInflater, items: ArrayList<FeatureItem>) : ArrayAdapter<FeatureItem>(context, R.layout.import_data_feature_item, items) {

        override fun isEnabled(position: Int): Boolean {
            return true
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Inflates a row only when no recycled view is given and caches its icon and text
            // views in the tag, so recycled rows skip findViewById.
            val viewHolder: ViewHolder

            var v: View? = null
            if (convertView == null) {
                v = inflater.inflate(R.layout.import_data_feature_item, parent, false)
                val icon = v!!.findViewById<ImageView>(R.id.iv_icon)
                val text = v.findViewById<TextView>(R.id.tv_feature)
                viewHolder = ViewHolder(icon, text)
                v.tag = viewHolder
            } else {
                v = convertView
                viewHolder = v!!.tag as ViewHolder
            }
            val item = getItem(position)
            if (item != null) {
                // The icon shows the checked state and the typeface the bold state of the item.
                viewHolder.icon.setImageResource(if (item.checked) R.drawable.ic_listitem_check_on else R.drawable.ic_listitem_check_off)
                viewHolder.tvFeature.text = item.name
                viewHolder.tvFeature.typeface = if (item.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
            return v
        }

        private class ViewHolder(val icon: ImageView, val tvFeature: TextView)

    }

    /**
     * Defaults give a checked, non-bold row.
     */
    class FeatureItem(val name: String, val checked: Boolean = true, val bold: Boolean = false)

    public override fun onCreate(savedInstanceState: Bundle?) {
        /**
         * Hides the soft keyboard before the layout appears.
         */
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        super.onCreate(savedInstanceState)
        title = getString(R.string.Import) + " (" + getString(R.string.app_name) + ")"

        setContentView(R.layout.import_data2)

        nameEditText = findViewById(R.id.et_name)
        featuresGrid = findViewById(R.id.gridview_detected_features)

        val animation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        val controller = GridLayoutAnimationController(animation, .2f, .2f)
        featuresGrid.layoutAnimation = controller

        statusText = findViewById(R.id.tv_status)

        waypointsRadio = findViewById(R.id.rb_waypoints)
        trackRadio = findViewById(R.id.rb_track)
        routeRadio = findViewById(R.id.rb_route)

        importButton = findViewById(R.id.bt_import)
        importButton.isEnabled = false
        importButton.setOnClickListener { startImport() }

        findViewById<Button>(R.id.bt_cancel).setOnClickListener { finish() }

        /**
         * Restores the result saved under the key written in onSaveInstanceState.
         */
        if (savedInstanceState != null && savedInstanceState.containsKey("ana.tsk.rslt")) {
            analyzeResult = savedInstanceState.getParcelable("ana.tsk.rslt")
        }

        /* recreated after rotation? */
        if (analyzeResult != null) {
            // Redrawing the saved result skips the license check and a second analysis.
            showAnalyzeResult(analyzeResult!!)
            return
        }

        val intent = intent
        if (intent != null) {
            // prefType stays -1 when the extra is absent.
            prefType = intent.getIntExtra("import.PREF_TYPE", prefType)
            dataUri = intent.data
            // Without a data Uri there is nothing to analyze, so an error is shown and setup
            // stops.
            if (dataUri == null) {
                val errorMsg = getString(R.string.error_occurred)
                showError(errorMsg)
                return
            }

            // The analysis starts only when the license status isn't ERROR and the activity is
            // still alive; otherwise an error dialog is shown.
            val specifics = MapAppSpecificsHolder.getInstance(this).getZoomInfo(applicationContext)
            specifics.checkLicense(object : FeatureManager.LicenseCallback {
                override fun onResult(result: FeatureManager.LicenseResult) {
                    if (result.status != FeatureManager.LicenseResult.Status.ERROR && !isFinishing && !ViewUtil.INSTANCE.isActivityDestroyed(this@ImportActivity)) {
                        AnalyzeTask(dataUri!!).execute()
                    } else {
                        showError(getString(R.string.error_occurred))
                    }
                }
            })
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved only when an analysis has finished; onCreate checks for the key before reading it.
        super.onSaveInstanceState(outState)
        if (analyzeResult != null) {
            outState.putParcelable("ana.tsk.rslt", analyzeResult)
        }
    }
}
