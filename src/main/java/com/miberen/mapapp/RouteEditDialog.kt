/*
 * Lets the user rename a stored route and edit a second text, which is read from and written back
 * to the route's language property. onCreate needs an "_id" argument and loads the route from
 * RouteStore before onCreateDialog fills the two fields from it. Save starts disabled when the
 * dialog appears, and any edit enables it through the TextWatcher callbacks. Saving, from the Save
 * button or the Done key in the description field, trims both fields, writes them to the route,
 * stores it and closes the dialog.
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
import com.miberen.mapapp.model.RouteSummary
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.ScreenUtil

/**
 * The edit dialog for routes.
 */
class RouteEditDialog : DialogFragment(), TextWatcher, TextView.OnEditorActionListener {
    private lateinit var etName: EditText
    private lateinit var etDesc: EditText
    private lateinit var btSave: Button

    /**
     * Created in onCreate, then used to load the route there and to store the edited route in
     * saveRoute.
     */
    private lateinit var routeStore: RouteStore

    private var route: RouteSummary? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = context!!
        routeStore = RouteStore.create(ctx)

        val args = arguments

        // A missing bundle or missing key fails at once, so the rest of the dialog can rely on the
        // route having been looked up.
        if (args == null || !args.containsKey("_id")) {
            throw IllegalStateException("Missing arguments!")
        } else {
            route = routeStore.getRoute(args.getLong("_id"))
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        val inflater = activity!!.layoutInflater
        @SuppressLint("InflateParams") val vgRoot = inflater.inflate(R.layout.route_edit, null)
        etName = vgRoot.findViewById(R.id.et_name)
        etDesc = vgRoot.findViewById(R.id.et_desc)

        // The text is set before the watchers are added, so filling the fields does not enable
        // Save.
        etName.setText(route!!.name)
        etDesc.setText(route!!.language)

        etName.addTextChangedListener(this)
        etDesc.addTextChangedListener(this)
        etDesc.setOnEditorActionListener(this)

        builder.setView(vgRoot)
        builder.setPositiveButton(R.string.save) { _, _ ->
            ScreenUtil.hideKeyboard(context!!, etName)
            saveRoute()
        }
        builder.setNeutralButton(R.string.open_settings) { _, _ ->
            try {
                // The target activity's class is named by a string resource. If no such class
                // exists, the exception is only logged and nothing is started.
                val settingsClass = Class.forName(getString(R.string.prefs_activity_colors_and_styles))
                val intent = Intent(context, settingsClass)
                val activity = activity!!
                activity.startActivity(intent)
            } catch (e: ClassNotFoundException) {
                AppLog.logException(e)
            }

        }
        val dlg = builder.create()

        // The positive button exists only once the dialog is shown, so btSave is bound here and
        // starts disabled until the first edit.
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
     * Save the route via the route store.
     */
    private fun saveRoute() {
        // trim { it <= ' ' } drops leading and trailing spaces and control characters, so "
        // Ridge\n" is saved as "Ridge".
        route!!.name = etName.text.toString().trim { it <= ' ' }
        route!!.language = etDesc.text.toString().trim { it <= ' ' }
        routeStore.updateRouteInfo(route!!)
        Toast.makeText(activity, R.string.changes_saved, Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveRoute()
            return true
        }
        return false
    }

    companion object

}
