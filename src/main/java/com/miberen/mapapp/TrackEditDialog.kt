/*
 * Lets the user edit a stored track's name, activity and description. onCreate needs a "track_id"
 * argument and loads the track through TrackManager. onCreateDialog then fills three fields from
 * it and selects the name text so typing replaces it. Any edit enables the Save button, which is
 * disabled when the dialog first appears. Saving, from Save or the Done key in the description
 * field, trims the fields, writes them to the track, stores it and closes the dialog; the write is
 * skipped when no track is held.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.miberen.mapapp.model.NamedPlace
import com.miberen.mapapp.util.AppLog

/**
 * The track edit dialog.
 */
class TrackEditDialog : DialogFragment(), TextWatcher, TextView.OnEditorActionListener {
    private lateinit var trackManager: TrackManager

    /**
     * Held as nullable: the fields use safe calls and saveTrack checks for null. A missing track
     * therefore gives empty fields, and a save that only closes the dialog.
     */
    private var track: NamedPlace? = null

    private lateinit var etName: EditText
    private lateinit var etActivity: EditText
    private lateinit var etDesc: EditText
    private lateinit var btSave: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        trackManager = TrackManager.create(context!!)

        val args = arguments

        if (args == null || !args.containsKey("track_id")) {
            throw IllegalStateException("Missing arguments!")
        }

        track = trackManager.getTrack(args.getLong("track_id"))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity!!.layoutInflater
        @SuppressLint("InflateParams") val vgRoot = inflater.inflate(R.layout.track_edit, null)
        etName = vgRoot.findViewById(R.id.wp_name)
        etActivity = vgRoot.findViewById(R.id.wp_activity)
        etDesc = vgRoot.findViewById(R.id.wp_desc)

        // The fields are filled before the listeners are attached, so the initial text does not
        // enable Save.
        etName.setText(track?.name)
        etActivity.setText(track?.activity)
        etDesc.setText(track?.description)

        etName.addTextChangedListener(this)
        etActivity.addTextChangedListener(this)
        etDesc.addTextChangedListener(this)
        etDesc.setOnEditorActionListener(this)
        etName.selectAll()

        builder.setView(vgRoot)
        builder.setPositiveButton(R.string.save) { _, _ -> saveTrack() }
        builder.setNeutralButton(R.string.open_settings) { _, _ ->
            try {
                // The class is named by a string resource. If it cannot be found, the exception is
                // logged and no activity starts.
                val cDest = Class.forName(getString(R.string.prefs_activity_colors_and_styles))
                val activity = activity!!
                activity.startActivity(Intent(context, cDest))
            } catch (e: ClassNotFoundException) {
                AppLog.logException(e)
            }
        }
        val dlg = builder.create()
        // The positive button exists only after the dialog is shown, so btSave is bound and
        // disabled here.
        dlg.setOnShowListener { di ->
            val d = di as AlertDialog
            val button = d.getButton(AlertDialog.BUTTON_POSITIVE)
            btSave = button
            btSave.isEnabled = false
        }
        return dlg
    }

    override fun afterTextChanged(s: Editable) {
        btSave.isEnabled = true
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * Save the track via the TrackManager.
     */
    private fun saveTrack() {
        if (track != null) {
            // Each field loses leading and trailing characters up to ' ', so " Run \t" is stored
            // as "Run".
            track!!.name = etName.text.toString().trim { it <= ' ' }
            track!!.description = etDesc.text.toString().trim { it <= ' ' }
            track!!.activity = etActivity.text.toString().trim { it <= ' ' }
            trackManager.updateTrackInfo(track!!)
            Toast.makeText(activity, R.string.changes_saved, Toast.LENGTH_SHORT).show()
        }
        // The dialog is dismissed whether or not a track was written.
        dialog.dismiss()
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveTrack()
            return true
        }
        return false
    }

    companion object
}
