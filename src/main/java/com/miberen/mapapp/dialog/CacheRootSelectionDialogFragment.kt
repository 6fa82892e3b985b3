/*
 * Lets the user choose a writable storage directory as the app root, listing each candidate with
 * its label, free space and path. onCreateView reads the arguments and records the current root
 * path. It then runs buildRootList on an AsyncTask and hands the result to CacheRootAdapter, or
 * selects the only result directly. A click goes through onItemClick, which can refuse the current
 * root or park the item in pendingItem until confirmPendingSelection is called. selectItem reports
 * the chosen File to the target fragment if one is set, otherwise to the activity.
 */
package com.miberen.mapapp.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.miberen.mapapp.R
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.util.FileUtils

import java.io.File

@SuppressLint("NewApi")
class CacheRootSelectionDialogFragment : DialogFragment(), AdapterView.OnItemClickListener {

    interface CacheRootListener {
        fun onRootSelected(root: File)
    }

    @SuppressLint("NewApi")
    private fun freeSpaceOf(dir: File): Long {
        val stat = StatFs(dir.absolutePath)
        return stat.availableBytes
    }

    /**
     * Stays null until the background task delivers a list that is shown. onItemClick dereferences
     * it, which relies on clicks only arriving once rows exist.
     */
    private var adapter: CacheRootAdapter? = null

    private var showOnSingleChoice = false
    private var currentRootPath: String? = null
    private var allowSelectCurrent = true

    /**
     * The isPrimary argument lands in the CacheRoot selectable property, which decides whether
     * onItemClick checks write permission first. The entry is marked current when its absolute
     * path equals currentRootPath exactly.
     */
    private fun createItem(dir: File, isExternal: Boolean, isPrimary: Boolean): CacheRoot {
        val s = freeSpaceOf(dir)
        val cacheRoot = CacheRoot(
            dir,
            getString(if (isExternal) R.string.external else R.string.internal),
            FileUtils.formatFileSize(s),
            isExternal,
            isPrimary
        )
        if (currentRootPath != null && currentRootPath == dir.absolutePath)
            cacheRoot.current = true
        return cacheRoot
    }

    /**
     * A set target fragment takes priority: the activity is then never notified, even if the
     * target is not a CacheRootListener. Only the activity branch dismisses the dialog here.
     */
    private fun selectItem(item: CacheRoot) {
        val targetFrag = targetFragment
        if (targetFrag != null) {
            if (targetFrag is CacheRootListener) {
                targetFrag.onRootSelected(item.file)
            }
        } else {
            val activity = activity
            if (activity is CacheRootListener) {
                activity.onRootSelected(item.file)
                dialog.dismiss()
            }
        }
    }

    /**
     * Runs on the AsyncTask worker thread and collects candidates in three passes. The first pass
     * looks for the app folder on primary external storage. The second looks for it at the root of
     * each secondary volume. The third takes every app-specific external files dir itself.
     */
    private fun buildRootList(): ArrayList<CacheRoot> {
        val context = activity!!
        val packageName = context.packageName
        val roots = ArrayList<CacheRoot>()
        val root = Environment.getExternalStorageDirectory()
        if (root.exists() && FileUtils.isWritable(root)) {
            // This value becomes selectable, so the primary-storage entry gets a permission check
            // on KitKat and above.
            val isPrimary = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            val dir = File(root, appDirName!!)
            if (dir.exists() && FileUtils.isWritable(dir)) {
                roots.add(createItem(dir, false, isPrimary))
            }
        }

        val dirs = ContextCompat.getExternalFilesDirs(activity!!, null)
        val sz = dirs.size
        // Index 0 of getExternalFilesDirs is the primary storage, already covered by the first
        // pass, so this loop starts at 1.
        for (i in 1..sz - 1) {
            val dir = dirs[i]
            if (dir != null && dir.exists()) {
                val absPath = dir.absolutePath
                // Entries whose path does not contain the package name are skipped, because the
                // volume root cannot be derived from them.
                val idx = absPath.indexOf(packageName)
                if (idx != -1) {
                    val pathToRoot = absPath.substring(0, idx)
                    val sdcardRoot = File(pathToRoot)
                    if (sdcardRoot.exists()) {
                        // Example: "/storage/AB12/Android/data/<pkg>/files" is cut to
                        // "/storage/AB12/Android/data". Two parents up gives "/storage/AB12",
                        // where the app folder is looked for.
                        val parentDir = sdcardRoot.parentFile.parentFile
                        if (parentDir.exists() && FileUtils.isWritable(parentDir)) {
                            val newRoot = File(parentDir, appDirName!!)
                            if (newRoot.exists() && FileUtils.isWritable(newRoot)) {
                                roots.add(createItem(newRoot, i != 0, false))
                            }
                        }
                    }
                }
            }
        }

        // Here index 0 is included, and every entry after the first is labelled external. These
        // items are flagged removable.
        for (i in 0..sz - 1) {
            val dir = dirs[i]
            if (dir != null && dir.exists() && FileUtils.isWritable(dir)) {
                val item = createItem(dir, i != 0, false)
                item.removable = true
                roots.add(item)
            }
        }

        return roots
    }

    /**
     * Holds the item whose selection waited on the storage permission check.
     * confirmPendingSelection replays it through selectItem and does nothing when no item is
     * pending.
     */
    private var pendingItem: CacheRoot? = null

    fun confirmPendingSelection() {
        if (pendingItem != null) selectItem(pendingItem!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        // The dialog is not cancelable unless the arguments explicitly set ACTION_CANCEL_DIALOG to
        // true.
        val cancelable = if (args != null && args.containsKey(ACTION_CANCEL_DIALOG)) {
            args.getBoolean(ACTION_CANCEL_DIALOG)
        } else false
        isCancelable = cancelable
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)
        dlg.setTitle(R.string.select_cache_root)

        return dlg
    }

    /**
     * Folder name searched for by buildRootList. It is replaced by the KEY_NON_APPDIR_NAME
     * argument in onCreateView before the task starts.
     */
    private var appDirName: String? = "miberen"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val args = arguments
        if (args != null) {
            if (args.containsKey(KEY_NON_APPDIR_NAME)) {
                appDirName = args.getString(KEY_NON_APPDIR_NAME)
            }
            if (args.containsKey(KEY_SHOW_ON_1_CHOICE)) {
                showOnSingleChoice = args.getBoolean(KEY_SHOW_ON_1_CHOICE, false)
            }
            if (args.containsKey(KEY_ALLOW_SELECT_CURRENT)) {
                allowSelectCurrent = args.getBoolean(KEY_ALLOW_SELECT_CURRENT, true)
            }
        }
        // Must be set before the task runs so that createItem can mark the active entry.
        currentRootPath = AppUtils.getAppRootDir(context!!)!!.absolutePath

        val v = inflater.inflate(R.layout.dlg_list_cache_root, container, false)
        val progress = v.findViewById<ProgressBar>(R.id.progress_bar)
        val lv = v.findViewById<ListView>(android.R.id.list)
        object : AsyncTask<Void, Void, ArrayList<CacheRoot>>() {

            override fun doInBackground(vararg params: Void?): ArrayList<CacheRoot> {
                return buildRootList()
            }

            override fun onPostExecute(result: ArrayList<CacheRoot>?) {
                // An empty list means no candidate passed the existence and writability checks.
                // The null check on context covers a fragment that was detached while the task
                // ran.
                if (result == null || result.isEmpty()) {
                    if (context != null)
                        Toast.makeText(context, R.string.error_occurred, Toast.LENGTH_SHORT)
                            .show()
                } else {
                    // With a single candidate and showOnSingleChoice false, the list is never
                    // filled and the item is reported right away.
                    if (!showOnSingleChoice && result.size == 1) {
                        selectItem(result[0])
                    } else {
                        adapter = CacheRootAdapter(
                            inflater.context,
                            inflater,
                            result
                        )
                        lv.adapter = adapter
                        progress.visibility = View.GONE
                    }
                }
            }
        }.execute()

        // Single choice and the click listener are set synchronously, before the adapter arrives.
        lv.choiceMode = ListView.CHOICE_MODE_SINGLE
        lv.onItemClickListener = this

        return v
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = adapter!!.getItem(position)
        // Rejecting the current root happens before the permission check, so such a click never
        // becomes pending.
        if (!allowSelectCurrent && item!!.current) {
            Toast.makeText(context, "This location is currently set", Toast.LENGTH_SHORT).show()
            return
        }
        // Only items created with isPrimary true are checked. When the check returns false, the
        // item is stored in pendingItem and the selection stops here.
        if (item!!.selectable) {
            if (!AppUtils.checkWriteStoragePermission(activity!!,
                    childFragmentManager,
                    17)
            ) {
                pendingItem = item
                return
            }
        }
        selectItem(item)
    }

    /**
     * Class that is used as item in the list to show valid/possible root folders.
     *
     * @property file the selectable root
     * @property label the label for the item
     * @property freeSpace the formatted value of available free space
     * @property external <code>true</code> if the root matches external storage
     * @property selectable <code>true</code> if the write storage permission is checked before selecting the root
     */
    private class CacheRoot(
        val file: File,
        val label: String,
        val freeSpace: String,
        val external: Boolean,
        val selectable: Boolean
    ) {
        var removable: Boolean = false
        var current: Boolean = false
    }

    private class CacheRootAdapter(
        context: Context,
        private val inflater: LayoutInflater,
        extDirs: ArrayList<CacheRoot>
    ) : ArrayAdapter<CacheRoot>(context, R.layout.dlg_listitem_cache_root, extDirs) {

        /**
         * Caches the row's TextViews in the view tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            lateinit var label: TextView
            lateinit var freeSpace: TextView
            lateinit var path: TextView
            lateinit var tvNote: TextView
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val v: View
            if (convertView == null) {
                v = inflater.inflate(R.layout.dlg_listitem_cache_root, parent, false)

                holder = ViewHolder()
                holder.label = v.findViewById(R.id.tv_label)
                holder.freeSpace = v.findViewById(R.id.tv_free_space)
                holder.path = v.findViewById(R.id.tv_path)
                holder.tvNote = v.findViewById(R.id.tv_note)
                v.tag = holder
            } else {
                v = convertView
                holder = convertView.tag as ViewHolder
            }

            val item = getItem(position)
            holder.label.text = item!!.label
            holder.freeSpace.text = item.freeSpace
            holder.path.text = item.file.absolutePath
            // The else branch must hide the note, because a recycled row may still show it from a
            // previously bound current item.
            if (item.current) {
                holder.tvNote.setText(R.string.active)
                holder.tvNote.visibility = View.VISIBLE
            } else {
                holder.tvNote.visibility = View.GONE
            }

            return v
        }
    }

    companion object {
        const val ACTION_CANCEL_DIALOG = "cancel"
        const val KEY_NON_APPDIR_NAME = "non.appdirname"
        const val KEY_SHOW_ON_1_CHOICE = "show_on_1_choice"
        const val KEY_ALLOW_SELECT_CURRENT = "allow_select_current"
    }
}
