/*
 * Shows a dialog for browsing a folder hierarchy and picking one folder id. A callback supplies
 * the entries for a folder id and receives the chosen id; it is found on the host activity, or
 * else on the target fragment. Id -1 is the top level. Clicking an entry whose temporary flag is
 * set opens it through showItem, which updates the title, the path line and the list. The back
 * arrow returns to the top level, and the select button reports whichever folder is listed at that
 * moment.
 */
package com.miberen.mapapp.dialog

import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.miberen.mapapp.R
import com.miberen.mapapp.model.BaseEntity

/**
 * Dialog to select a folder.
 */
class FolderSelectDialogFragment : DialogFragment() {

    /**
     * Implemented by the host activity or the target fragment; getFolders is called on every
     * navigation with the id to list, which is -1 when going back to the top level.
     */
    interface FolderSelectCallback {

        fun getFolders(folderId: Long): ArrayList<out BaseEntity>
        fun onFolderSelected(folderId: Long)
    }

    /**
     * ListAdapter to show the entries of a folder; only folders are enabled.
     */
    private class FolderListAdapter(
        ctx: Context,
        private val mInflater: LayoutInflater,
        private val layoutResId: Int,
        dbItems: ArrayList<out BaseEntity>
    ) : ArrayAdapter<BaseEntity>(ctx, -1, ArrayList<BaseEntity>(dbItems)) {

        /**
         * Keeps the row's two child views in the row tag, so a recycled row needs no new
         * findViewById lookups.
         */
        internal inner class ViewHolder {
            lateinit var icon: ImageView
            lateinit var name: TextView
        }

        /**
         * Reuses convertView when given, so each call must set the icon visibility and the enabled
         * state itself, or a recycled row would keep the look of the entry it showed before.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder
            if (convertView == null) {
                view = mInflater.inflate(layoutResId, parent, false)
                holder = ViewHolder()
                holder.icon = view.findViewById(R.id.icon)
                holder.name = view.findViewById(R.id.name)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }
            val be = getItem(position) as BaseEntity
            holder.name.text = be.name
            // Only entries with temporary set get the icon and an enabled name; showItem also
            // ignores clicks on all other entries.
            if (be.temporary) {
                holder.icon.setImageResource(R.drawable.jk_bt_folder_closed)
                holder.icon.visibility = View.VISIBLE
                holder.name.isEnabled = true
            } else {
                holder.icon.visibility = View.GONE
                holder.name.isEnabled = false
            }
            return view
        }
    }

    private lateinit var inflater: LayoutInflater
    private lateinit var ivBack: ImageView
    private lateinit var iconView: View
    private lateinit var titleTV: TextView
    private lateinit var tvPath: TextView
    private lateinit var listview: ListView
    private lateinit var emptyTV: View
    private lateinit var adapter: FolderListAdapter
    /**
     * Stays null if neither the activity nor the target fragment implements FolderSelectCallback.
     */
    private var callback: FolderSelectCallback? = null
    private var basePathName: String? = null
    /**
     * The folder being listed, which is what bt_select reports; it is -1, the top level, unless
     * the arguments carry folderId.
     */
    private var folderId: Long = -1L

    /**
     * Try to get a callback implementation from the activity or the target fragment.
     */
    private fun findCallback(): FolderSelectCallback? {
        // The activity is checked first, so it wins when both it and the target fragment implement
        // the interface.
        if (activity is FolderSelectCallback) {
            return activity as FolderSelectCallback
        }
        if (targetFragment is FolderSelectCallback) {
            return targetFragment as FolderSelectCallback
        }
        return null
    }

    /**
     * Show the content of the given folder.
     */
    private fun showFolder(folderId: Long) {
        this.folderId = folderId
        iconView.visibility = if (folderId == -1L) View.GONE else View.VISIBLE

        // Each folder gets a fresh adapter, so the item click listener reads the adapter field at
        // click time and always sees the current list.
        val folders = callback!!.getFolders(folderId)
        adapter = FolderListAdapter(activity!!, inflater, R.layout.listitem_folder, folders)
        listview.adapter = adapter
        emptyTV.visibility = if (folders.size > 0) View.GONE else View.VISIBLE
    }

    /**
     * If the current entry is a folder - show folder content
     */
    private fun showItem(item: BaseEntity) {
        // Entries without the temporary flag do nothing when clicked.
        if (!item.temporary) {
            return
        }
        titleTV.text = item.name

        // The path line shows the base name and this one entry name, not the whole chain of opened
        // folders.
        showPath(item.name)
        showFolder(item.id)
    }

    /**
     * Build the text path
     */
    private fun showPath(path: String?) {
        // For example, base "Maps" and path "Tours" give "Maps / Tours", and no base gives " /
        // Tours"; a null path leaves just the base and hides the back arrow.
        val sb = StringBuilder()
        if (basePathName != null) {
            sb.append(basePathName)
        }
        if (path != null) {
            sb.append(" / ")
            sb.append(path)
        }
        tvPath.text = sb.toString()
        ivBack.visibility = if (path == null) View.GONE else View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.inflater = inflater
        val args = arguments
        // Resolved before any listener is attached, because the select button and showFolder both
        // dereference it.
        callback = findCallback()

        val view = inflater.inflate(R.layout.ns_folder_select_list, container, false)

        view.findViewById<Button>(R.id.bt_select).setOnClickListener {
            callback!!.onFolderSelected(folderId)
            dismiss()
        }

        view.findViewById<Button>(R.id.bt_cancel).setOnClickListener { dismiss() }

        if (args!!.containsKey("folderId")) {
            folderId = args.getLong("folderId")
        }
        if (args.containsKey("base_path_name")) {
            basePathName = args.getString("base_path_name")
        }

        ivBack = view.findViewById(R.id.iv_back)
        ivBack.setOnClickListener {
            showFolder(-1L)
            showPath(null)
        }

        iconView = view.findViewById(R.id.icon)
        iconView.visibility = if (folderId == -1L) View.GONE else View.VISIBLE

        listview = view.findViewById<View>(android.R.id.list) as ListView
        emptyTV = view.findViewById(R.id.empty)
        showFolder(folderId)
        listview.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val item = adapter.getItem(position) as BaseEntity
            showItem(item)
        }

        titleTV = view.findViewById(R.id.tv_title)
        tvPath = view.findViewById(R.id.tv_path)

        if (args.containsKey("title")) {
            titleTV.text = args.getString("title")
        }

        // Must run after tvPath is found, since showPath writes to it; it starts the dialog on the
        // bare base path with the back arrow hidden.
        showPath(null)

        return view
    }

    companion object {
    }
}
