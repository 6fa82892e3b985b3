/*
 * Edits the name, description and icon of one stored waypoint, found by the long extra "wpId"
 * through LayerManager2. onCreate loads the waypoint and fills the views, or shows a toast and
 * finishes if no waypoint has that id. Typing in either field and choosing an icon in
 * IconSelectDialogFragment call markDirty; the dialog reports back through onSingleItemSelected
 * with action 1. onSave, also run by the keyboard's Done action in the description field, trims
 * both texts, writes them into the waypoint, stores it, marks it selected in MapState and
 * finishes.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.miberen.mapapp.dialog.IconSelectDialogFragment
import com.miberen.mapapp.dialog.ListItemSelectDialogFragment
import com.miberen.mapapp.model.WayPoint

class EditWaypointActivity : SaveableActivity(), TextWatcher, TextView.OnEditorActionListener,
    ListItemSelectDialogFragment.SingleItemSelectDialogFragmentCallback {

    private lateinit var wpMan: LayerManager2

    /**
     * Null until onCreate loads it, and stays null if the id was not found.
     */
    private var waypoint: WayPoint? = null

    /**
     * Maps a waypoint's iconId to the drawable shown on the icon button.
     */
    private lateinit var mapIcons: WaypointIcons

    private lateinit var btIcon: ImageButton

    private lateinit var wpName: EditText

    private lateinit var wpDesc: EditText

    /**
     * If some app can handle image capture, the chooser is built around capture and the gallery
     * pick is added through EXTRA_INITIAL_INTENTS as an extra choice; otherwise the chooser offers
     * the gallery pick alone.
     */
    private fun createIconChooser(title: String?): Intent {
        val pickIntent = Intent(
            Intent.ACTION_PICK,
            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        ).apply {
            type = "image/*"
        }

        var chooser = Intent.createChooser(pickIntent, title)

        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePhotoIntent.resolveActivity(packageManager) != null) {
            chooser = Intent.createChooser(takePhotoIntent, title)
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))
        }
        return chooser
    }

    override fun onSingleItemSelected(action: Int, itemId: Int, data: Intent?) {
        // Action 1 is the value put into the icon dialog's arguments in onCreate; any other action
        // is ignored.
        when (action) {
            1 -> {
                waypoint!!.iconId = itemId
                // Throws if the chosen id has no icon in WaypointIcons.
                val icon = mapIcons.getIcon(waypoint!!.iconId)!!
                btIcon.setImageResource(icon.drawableRes)
                markDirty()
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        markDirty()
    }

    override fun onSave() {
        waypoint?.let {
            // The predicate drops leading and trailing characters up to and including the space,
            // so "  Hut\n" is stored as "Hut".
            wpName.text.toString().trim { it <= ' ' }.also { newName ->
                it.name = newName
            }
            wpDesc.text.toString().trim { it <= ' ' }.also { newDesc ->
                it.description = newDesc
            }
            wpMan.update(it)
            MapState.INSTANCE.setSelectedId(it.id)
            Toast.makeText(this, R.string.changes_saved, Toast.LENGTH_SHORT).show()
        }

        // Runs even when there is no waypoint, so Save always leaves the screen.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 101 && resultCode == Activity.RESULT_OK && data != null) {
            val extras = data.extras
            val imageBitmap = extras?.get("data") as? Bitmap
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.waypoint_edit_activity)

        mapIcons = WaypointIcons(this)
        wpMan = LayerManager2.getInstance(this)

        // Throws if the activity was started without extras; a missing "wpId" reads as 0.
        val extras = intent.extras!!
        val wpId = extras.getLong("wpId")
        waypoint = wpMan.getWayPoint(wpId)
        if (waypoint == null) {
            val whatStr = TextFormatter.getAppString(this, R.string.waypoint)
            val msg = TextFormatter.formatAppString(this, R.string.O_does_not_exist, whatStr)
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            finish()
            // Returning here leaves the lateinit views unbound, so nothing below may run for a
            // missing waypoint.
            return
        }

        btIcon = findViewById(R.id.bt_icon)
        btIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                DialogUtils.showDialogIfAlive(this@EditWaypointActivity,
                    IconSelectDialogFragment().apply {
                        arguments = Bundle().apply {
                            putInt("action", 1)
                        }
                    })
            }
        })
        wpName = findViewById(R.id.wp_name)
        wpDesc = findViewById(R.id.wp_desc)

        val icon = mapIcons.getIcon(waypoint!!.iconId)!!
        btIcon.setImageResource(icon.drawableRes)
        wpName.setText(waypoint!!.name)
        wpDesc.setText(waypoint!!.description)
        // The text listeners are attached only after setText, so filling in the stored values does
        // not mark the activity dirty.
        wpDesc.setOnEditorActionListener(this)
        wpName.addTextChangedListener(this)
        wpDesc.addTextChangedListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        return true
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Done saves and finishes; returning true consumes the action so the field does not also
        // handle it.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onSave()
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId

        // Request code 101 is the one onActivityResult checks for.
        if (itemId == 101) { // camera
            startActivityForResult(createIconChooser("Custom Icon"), 101)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object
}
