/*
 * Hosts the settings fragment and runs the flow that moves the SD-card cache root, from picking a
 * folder through confirming it to restarting the process. A folder comes either from
 * FileBrowseActivity, via onActivityResult, or from CacheRootSelectionDialogFragment, via
 * onRootSelected. Either way it is held in unconfirmedNewSDCardRoot until the confirmation
 * dialog's positive button saves it to preferences. Dialogs report back through onPositive with
 * the integer "action" they were given, and that value picks the next step: CODE_CHANGE_SD_ROOT
 * saves the root, and CODE_RESTART restarts the process. The menu also resets all preferences,
 * opens a system check and asks for write-storage permission on API 23 and later.
 */
package com.miberen.mapapp

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.support.v4.app.DialogFragment
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import com.miberen.mapapp.dialog.ActionDialogFragment.ResultListener
import com.miberen.mapapp.dialog.ActionDialogFragment
import com.miberen.mapapp.dialog.CacheRootSelectionDialogFragment
import com.miberen.mapapp.dialog.CacheRootSelectionDialogFragment.CacheRootListener
import com.miberen.mapapp.dialog.KitKatSdCardDialogFragment
import com.miberen.mapapp.prefs.PreferenceHostActivity
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.util.FileUtils
import com.miberen.mapapp.util.PrefsUtils
import com.miberen.mapapp.util.ProcessPhoenix

import java.io.File
import java.net.URI
import java.net.URISyntaxException

class V11OptionsActivity : PreferenceHostActivity(SettingsFragment()), ResultListener, CacheRootListener {

    /**
     * Candidate root held between selection and confirmation; it is written to preferences only in
     * saveSdCardRoot, and cancelling a dialog leaves it set.
     */
    private var unconfirmedNewSDCardRoot: File? = null
    private lateinit var storageHelper: SettingsChangeHandler

    /**
     * Needs the SettingsFragment to be attached to the framework fragmentManager under
     * TAG_PREFS_FRAGMENT, because the non-null cast throws if the lookup finds nothing.
     */
    private val prefs: SharedPreferences
        get() {
            val f = fragmentManager.findFragmentByTag(TAG_PREFS_FRAGMENT) as SettingsFragment
            return f.prefs
        }

    /**
     * Keeps at most one dialog under the "dlg" tag by committing the removal of the old one before
     * the new one is shown.
     */
    private fun showDialog(fragment: DialogFragment) {
        val fm= supportFragmentManager
        val ft= fm.beginTransaction()
        val prev= fm.findFragmentByTag("dlg")
        if (prev != null) {
            ft.remove(prev).commit()
        }

        fragment.show(fm, "dlg")
    }

    /**
     * The message is only added when a candidate root exists. The positive button returns
     * CODE_CHANGE_SD_ROOT, which onPositive routes to saveSdCardRoot.
     */
    private fun showSdRootDialog() {
        val f = ActionDialogFragment()
        val b = Bundle()

        if (unconfirmedNewSDCardRoot != null) {
            val r = applicationContext
            b.putString("msg", TextFormatter.formatAppString(r, R.string.dlg_sd_root_msg, unconfirmedNewSDCardRoot!!.absolutePath))
        }

        b.putString("bt.pos.txt", getString(R.string.set))
        b.putInt("action", CODE_CHANGE_SD_ROOT)
        f.arguments = b
        this.showDialog(f)
    }


    /**
     * Needs unconfirmedNewSDCardRoot to be non-null. It stores the absolute path under
     * "sdcard.cache.root", shows it in a toast, and then offers the restart.
     */
    private fun saveSdCardRoot() {
        val editor = prefs.edit()
        editor.putString("sdcard.cache.root", unconfirmedNewSDCardRoot!!.absolutePath)
        PrefsUtils.commitEditor(editor)


        Toast.makeText(this, unconfirmedNewSDCardRoot!!.absolutePath, Toast.LENGTH_SHORT).show()

        showRestartDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storageHelper = SettingsChangeHandler(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_ID_SYSTEM_CHECK, 0, R.string.system_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The permission item is added only when write access is missing at the time the menu
            // is built.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                menu.add(0, MENU_ID_DEV_REQUEST_WE_PERMISSION, 0, "Request write external storage permission").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
                // Clears every preference, then reapplies the defaults from R.xml.preferences.
                // readAgain is true so the defaults are written even if they were applied before.
                MENU_RESET -> {
                    val editor = prefs.edit()
                    editor.clear()
                    PrefsUtils.commitEditor(editor)
                    PreferenceManager.setDefaultValues(this, R.xml.preferences, true)

                    true
                }
                MENU_ID_HOME -> {
                    finish()
                    true
                }
                // Starts the folder browser at the app root directory, and the !! throws if
                // getAppRootDir returns null.
                4 -> {
                    val cachePath = AppUtils.getAppRootDir(this)!!.absolutePath
                    pickCacheFolder(cachePath)
                    true
                }
                MENU_ID_SYSTEM_CHECK -> {
                    startActivity(Intent(this, SystemCheckActivity::class.java))
                    true
                }
                MENU_ID_DEV_REQUEST_WE_PERMISSION -> {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE_WE_PERMISSION)
                    true
                }
                else -> false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result array is ignored. Only the first entry is checked because a single
        // permission is requested, and a denial shows nothing.
        if (grantResults.isNotEmpty()) {
            when (requestCode) {
                REQUEST_CODE_WE_PERMISSION -> if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Write external permission granted.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Only stages the root and asks for confirmation; nothing is saved here.
     */
    override fun onRootSelected(cacheRoot: File) {
        unconfirmedNewSDCardRoot = cacheRoot
        showSdRootDialog()
    }

    /**
     * Lets the user choose a new cache root from a dialog.
     */
    @SuppressLint("NewApi")
    fun showCacheRootSelection() {
        // The choice returns through onRootSelected. This dialog uses the "dialog" tag with
        // supportFragmentManager, so it is not cleared by showDialog.
        val f = CacheRootSelectionDialogFragment()
        val b = Bundle()
        b.putString("non.appdirname", "miberen")
        b.putBoolean("cancel", true)
        b.putBoolean("show_on_1_choice", true)
        b.putBoolean("allow_select_current", false)
        f.arguments = b
        f.show(supportFragmentManager, "dialog")
    }

    /**
     * Pick a folder where the SD-Card folder for the caches will be located.
     *
     * @param currentCachePath the folder to start from.
     */
    fun pickCacheFolder(currentCachePath: String) {

        // The chosen folder comes back to onActivityResult with request code PICK_CACHE_FOLDER as
        // a URI in the result data.
        val intent = Intent(this, FileBrowseActivity::class.java)
        intent.action = "de.miberen.tilemapview.util.PICK_FOLDER"
        intent.putExtra("start.dir", currentCachePath)
        intent.putExtra("com.miberen.filebrowser.FILE_PICK_ATTR", 2)
        intent.putExtra("com.miberen.filebrowser.TITLETEXT", getString(R.string.prefs_key_sd_cache_root))
        intent.putExtra("de.miberen.tilemapview.util.HINTTEXT", getString(R.string.hint_long_press_entry_to_select))
        startActivityForResult(intent, PICK_CACHE_FOLDER)
    }

    /**
     * A positive answer returns CODE_RESTART and restarts the process through ProcessPhoenix. The
     * negative answer reaches the empty onNegative, so the saved root waits for a later restart.
     */
    fun showRestartDialog() {
        val f = ActionDialogFragment()
        val b = Bundle()

        b.putString("msg", getString(R.string.dlg_restart_msg))
        b.putString("bt.pos.txt", getString(R.string.restart_now))
        b.putString("bt.neg.txt", getString(R.string.later))
        b.putInt("action", CODE_RESTART)
        f.arguments = b
        showDialog(f)
    }

    override fun onPositive(code: Int, data: Intent?) {
        // CODE_SCANNING_SD comes from the KitKat SD-card dialog and goes straight to the restart
        // offer without saving a root.
        when (code) {
            CODE_CHANGE_SD_ROOT -> saveSdCardRoot()
            CODE_RESTART -> ProcessPhoenix.triggerRebirth(this)
            CODE_SCANNING_SD -> showRestartDialog()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or failed result is ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            PICK_CACHE_FOLDER -> {
                if (data == null) return
                val uri = data.data
                try {
                    var needsSdScanning = false

                    // The returned URI is re-parsed and turned into a File. Only the
                    // URISyntaxException from that parsing is caught below and logged.
                    unconfirmedNewSDCardRoot = File(URI(uri!!.toString()))

                    // On API 19 and later, an unwritable folder is routed to
                    // KitKatSdCardDialogFragment with CODE_SCANNING_SD instead of the confirmation
                    // dialog. needsSdScanning then stops the confirmation step below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !FileUtils.isWritable(unconfirmedNewSDCardRoot!!)) {
                        needsSdScanning = true
                        val dlg = KitKatSdCardDialogFragment()
                        val args = Bundle()
                        args.putString("path", unconfirmedNewSDCardRoot!!.absolutePath)
                        args.putInt("action", CODE_SCANNING_SD)
                        dlg.arguments = args

                        val fm = this.fragmentManager
                        val fragmentTransaction = fm.beginTransaction()
                        val prev = fm.findFragmentByTag("dialog")
                        // Any earlier "dialog" fragment is removed in the same transaction that
                        // shows the new one.
                        if (prev != null) fragmentTransaction.remove(prev)

                        dlg.show(fragmentTransaction, "dialog")
                    }
                    if (!needsSdScanning) {
                        val rootPath = unconfirmedNewSDCardRoot!!.absolutePath
                        // Appends the app folder unless the path already ends with it, e.g.
                        // /storage/sd becomes /storage/sd/miberen.
                        if (!rootPath.endsWith("miberen")) {
                            unconfirmedNewSDCardRoot = File(unconfirmedNewSDCardRoot, "miberen")
                        }

                        this.showSdRootDialog()
                    }
                } catch (e: URISyntaxException) {
                    AppLog.logException(e)
                }
            }
            // The request codes 23 and 24 are handled here the same way as in onPositive.
            CODE_CHANGE_SD_ROOT -> this.saveSdCardRoot()
            CODE_RESTART -> ProcessPhoenix.triggerRebirth(this)
        }
    }

    override fun onDismiss(code: Int) {}

    override fun onNegative(code: Int, data: Intent?) {
        /* bt neg */
    }

    override fun onNeutral(code: Int) {}

    companion object {
        private val TAG_PREFS_FRAGMENT = "pref_frag"

        /**
         * These values are passed as the dialogs' "action" argument and come back as the code in
         * onPositive.
         */
        private val CODE_CHANGE_SD_ROOT = 23
        private val CODE_RESTART = 24
        private val CODE_SCANNING_SD = 124

        private val MENU_RESET = Menu.FIRST
        private val MENU_ID_HOME = android.R.id.home
        private val MENU_ID_SYSTEM_CHECK = 5
        /**
         * Both values are 6 but live in separate spaces: the first is a menu item id and the
         * second a permission request code.
         */
        private val MENU_ID_DEV_REQUEST_WE_PERMISSION = 6
        private val REQUEST_CODE_WE_PERMISSION = 6
        private val PICK_CACHE_FOLDER = 22
    }
}
