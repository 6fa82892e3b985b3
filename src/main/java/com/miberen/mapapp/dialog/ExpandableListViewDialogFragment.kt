/*
 * Shows a dialog with a two-level list of names, groups with their children, taken from a
 * parcelable Groups argument, and hands the RetValue of each chosen child to the hosting activity
 * if it implements OnRetValueListener. onCreateDialog reads the arguments, builds an
 * ExpandableListView backed by ExpandableAdapter and expands every group. It then works in one of
 * two modes: a child click returns at once and dismisses the dialog, or checkbox rows collect
 * GroupChildPosition keys until the OK button is pressed. Groups keeps insertion-ordered maps and
 * flattens them into index-based lists on first read, so group and child indices line up with the
 * return values.
 */
package com.miberen.mapapp.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView
import com.miberen.mapapp.R

/**
 * Expandable list view dialog.
 */
class ExpandableListViewDialogFragment : DialogFragment() {

    /**
     * Created in createListView, which runs only after groups has been assigned.
     */
    private lateinit var adapter: ExpandableAdapter
    private lateinit var groups: Groups
    /**
     * Passed back unchanged as selNum so the activity can tell which request the answer belongs
     * to.
     */
    private var action: Int = 0
    /**
     * Optional intent from the "returnData" argument, handed back untouched with every result.
     */
    private var returnIntent: Intent? = null

    private class ViewHolderGroup {
        var textView: TextView? = null
    }

    private class ViewHolderChild {
        var textView: TextView? = null
    }

    /**
     * Reads the group and child names from the outer groups field when constructed, so groups must
     * be set before an instance is made.
     */
    inner class ExpandableAdapter(private val inflater: LayoutInflater) : BaseExpandableListAdapter() {

        private val groupNames: List<String>
        private val childNames: List<List<String>>

        init {
            // Index lists taken once here; position n in groupNames matches index n in
            // groups.getRetValues(), which the click handlers rely on.
            groupNames = groups.getGroupNames()
            childNames = groups.getChildNames()
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return childNames[groupPosition][childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            var cv = convertView
            var vh: ViewHolderChild
            // A fresh row is inflated only when the list has no recycled view; recycled rows keep
            // their holder in the tag so findViewById runs once per row.
            if (cv == null) {
                // The row layout follows multiSelect, which onCreateDialog sets before the list
                // view and adapter are built.
                cv = inflater.inflate(if (multiSelect) R.layout.listitem_checkbox else R.layout.listitem_datafield, parent, false)
                vh = ViewHolderChild()
                vh.textView = cv!!.findViewById(android.R.id.text1) as TextView
                cv.setTag(vh)
            } else {
                vh = cv.tag as ViewHolderChild
                if (vh == null) {
                    vh = ViewHolderChild()
                    cv.tag = vh
                }
            }

            val s = childNames[groupPosition][childPosition]
            vh.textView!!.text = s

            return cv
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return childNames[groupPosition].size
        }

        override fun getGroup(groupPosition: Int): Any {
            return groupNames[groupPosition]
        }

        override fun getGroupCount(): Int {
            return groupNames.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            var cv = convertView
            var vh: ViewHolderGroup
            if (cv == null) {
                // Group rows use their own layout and look up R.id.textview rather than the
                // platform text1 id used by child rows.
                cv = inflater.inflate(R.layout.listitem_mapoverlay_group, parent, false)
                vh = ViewHolderGroup()
                vh.textView = cv!!.findViewById(R.id.textview) as TextView
                cv.tag = vh
            } else {
                vh = cv.tag as ViewHolderGroup
                if (vh == null) {
                    vh = ViewHolderGroup()
                    cv.tag = vh
                }
            }

            val l = getGroup(groupPosition)
            vh.textView!!.text = l.toString()

            return cv
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }
    }

    /**
     * Positions checked in multi-select mode; membership relies on GroupChildPosition's equals and
     * hashCode, and iteration order is not click order.
     */
    private val selectedItems = HashSet<GroupChildPosition>()
    private var multiSelect: Boolean = false
    /**
     * Minimum number of checked rows before the OK button is enabled; overridden by the "minsels"
     * argument.
     */
    private var minSelections = 1
    private lateinit var okButton: Button
    private lateinit var listView: ExpandableListView
    private lateinit var dialog: AlertDialog


    private fun createListView(inflater: LayoutInflater): ExpandableListView {
        // Inflated without a parent because AlertDialog.Builder.setView attaches it later, hence
        // the InflateParams suppression on onCreateDialog.
        val elv = inflater.inflate(R.layout.dlg_configure_layers_expandable, null) as ExpandableListView
        elv.setItemsCanFocus(false)
        // Starts in single-choice mode; switched to multiple choice further down when multiSelect
        // is set.
        elv.choiceMode = ListView.CHOICE_MODE_SINGLE
        adapter = ExpandableAdapter(inflater)
        elv.setAdapter(adapter)
        return elv
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // "groups" is required; "returnData", "multislct", "minsels", "action", "title" and
        // "bt.pos.txt" are optional and keep their defaults when absent.
        val args = arguments!!
        if (!args.containsKey("groups")) throw IllegalArgumentException("No groups given!")

        if (args.containsKey("returnData")) {
            returnIntent = args.getParcelable("returnData")
        }
        if (args.containsKey("multislct")) multiSelect = args.getBoolean("multislct")
        if (args.containsKey("minsels")) minSelections = args.getInt("minsels")

        // Must come before createListView, because the adapter reads the group and child names
        // from this object.
        groups = args.getParcelable("groups")

        val inflater = activity!!.layoutInflater
        listView = createListView(inflater)
        val b = AlertDialog.Builder(activity)

        b.setView(listView)

        if (args.containsKey("action")) action = args.getInt("action")

        if (args.containsKey("title")) b.setTitle(args.getString("title"))

        val groupCount = adapter.groupCount
        // Every group is expanded up front so all children are visible without tapping a header.
        for (i in 0 until groupCount) listView.expandGroup(i)

        listView.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
            if (multiSelect) {
                // The flat position counts both group and child rows; with group 0 expanded and
                // holding two children, child 1 of group 0 sits at flat position 2.
                val flatPos = listView.getPositionForView(v)
                // A click toggles the current checked state, and the selected set is updated to
                // match.
                val checked = !listView.isItemChecked(flatPos)
                val gc = GroupChildPosition(groupPosition, childPosition)

                if (checked) selectedItems.add(gc)
                else selectedItems.remove(gc)

                listView.setItemChecked(flatPos, checked)
                if (okButton != null) {
                    // Example: with minSelections 2 and one row checked, 1 < 2 keeps OK disabled;
                    // a second check enables it.
                    okButton.isEnabled = listView.checkedItemCount >= minSelections
                }
            } else {
                // Single mode picks the value at the same group and child index and dismisses the
                // dialog whether or not the activity listens.
                val activity = getActivity()
                if (activity is OnRetValueListener) {
                    (activity as OnRetValueListener).onRetValueSelected(action, groups.getRetValues()!![groupPosition]!![childPosition],
                            returnIntent)
                }
                getDialog().dismiss()
            }
            true
        }

        if (multiSelect) {
            listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE

            // Only multi-select mode gets a positive button; its label comes from "bt.pos.txt" or
            // falls back to the platform OK string.
            b.setPositiveButton(if (args.containsKey("bt.pos.txt")) args.getString("bt.pos.txt") else getString(android.R.string.ok)) { dialog, which ->
                val activity = getActivity()
                // Nothing is reported when no item is checked; otherwise the values are gathered
                // in the set's iteration order.
                if (activity is OnRetValueListener && selectedItems.isNotEmpty()) {
                    val rValues = ArrayList<RetValue>()
                    for (selPosition in selectedItems) {
                        rValues.add(groups.getRetValues()!![selPosition.groupPosition]!![selPosition.childPosition])
                    }
                    (activity as OnRetValueListener).onRetValuesSelected(action, rValues.toTypedArray(), returnIntent)
                }
            }
        }
        // A null listener still lets AlertDialog dismiss itself when Cancel is pressed.
        b.setNegativeButton(android.R.string.cancel, null as DialogInterface.OnClickListener?)

        dialog = b.create()
        dialog.setCanceledOnTouchOutside(true)
        // The positive button can only be fetched once the dialog is shown, so its initial enabled
        // state is set here rather than at build time.
        dialog.setOnShowListener { dialog ->
            okButton = this@ExpandableListViewDialogFragment.dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            if (okButton != null) {
                okButton.isEnabled = listView.checkedItemCount >= minSelections
            }
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        // Repeats the outside-touch cancel on the fragment's dialog once the base view has been
        // created.
        getDialog().setCanceledOnTouchOutside(true)
        return v
    }

    /**
     * Denotes a possible return value listener.
     */
    interface OnRetValueListener {
        /**
         * Called on click on an item in the list view.
         *
         * @param selNum    the action given in the arguments.
         * @param retValue  the return value.
         * @param returnIntent  optional intent.
         */
        fun onRetValueSelected(selNum: Int, retValue: RetValue, returnIntent: Intent?)

        /**
         * Called on click on multi select "OK" button.
         *
         * @param selNum    the action given in the arguments.
         * @param retValues the return values of the selected items.
         * @param returnIntent optional intent.
         */
        fun onRetValuesSelected(selNum: Int, retValues: Array<RetValue>, returnIntent: Intent?)
    }

    /**
     * Data holder container for the expandable list.
     */
    class Groups : Parcelable {

        /**
         * These index-based lists stay null until ensureLists builds them from the maps below.
         */
        private var groupNames: ArrayList<String>? = null
        private var childNameLists: ArrayList<ArrayList<String>>? = null
        private var retValueLists: ArrayList<ArrayList<RetValue>?>? = null
        /**
         * LinkedHashMap keeps insertion order, which becomes the group index order in the lists.
         */
        private val childrenMap = LinkedHashMap<String, ArrayList<String>>()
        private val retValuesMap = LinkedHashMap<String, ArrayList<out RetValue>>()
        /**
         * Lets both lists of a group share one Bundle; group "a" stores its children under "a" and
         * its values under "a_retvals".
         */
        private fun retValuesKey(name: String): String {
            return name + "_retvals"
        }

        /**
         * C'tor.
         */
        constructor()

        /**
         * Called when re-created.
         *
         * @param in the parcel.
         */
        private constructor(`in`: Parcel) {
            // Reads the names and the Bundle in the same order writeToParcel wrote them, restoring
            // group order and therefore group indices.
            val names = `in`.createStringArrayList()
            val b = `in`.readBundle(Groups::class.java.classLoader)
            for (key in names) {
                childrenMap[key] = b.getStringArrayList(key)
                retValuesMap[key] = b.getParcelableArrayList(retValuesKey(key))
            }
        }

        /**
         * Builds the lists only on the first call; groups added later with putGroup are not
         * reflected. The lists hold the same child ArrayList instances as the maps.
         */
        private fun ensureLists() {
            // map the entries into index-based lists
            if (groupNames == null) {
                val es = childrenMap.entries
                val size = es.size

                groupNames = ArrayList(size)
                childNameLists = ArrayList(size)
                retValueLists = ArrayList(size)

                var i = 0
                for (entry in es) {
                    val key = entry.key
                    val cval = entry.value
                    groupNames!!.add(i, key)
                    childNameLists!!.add(i, cval)
                    // Narrows the stored ArrayList<out RetValue> so values can be read by index as
                    // RetValue.
                    retValueLists!!.add(i, retValuesMap[key] as ArrayList<RetValue>?)
                    i++
                }
            }
        }

        /**
         * Add a group as map entry.
         *
         * @param groupName group name.
         * @param children  list of the child names.
         * @param retValues child return values
         */
        fun putGroup(groupName: String, children: ArrayList<String>, retValues: ArrayList<out RetValue>) {
            // Reusing an existing group name replaces its children and values but keeps the
            // group's original position.
            childrenMap[groupName] = children
            retValuesMap[groupName] = retValues
        }

        /**
         * Get the group names.
         *
         * @return list of group names.
         */
        fun getGroupNames(): List<String> {
            ensureLists()
            return groupNames!!
        }

        /**
         * Get the child names.
         *
         * @return list of lists of child names.
         */
        fun getChildNames(): List<List<String>> {
            ensureLists()
            return childNameLists!!
        }

        /**
         * Get the return values.
         *
         * @return list of list of return values.
         */
        fun getRetValues(): ArrayList<ArrayList<RetValue>?>? {
            // Does not call ensureLists, so this returns null until getGroupNames or getChildNames
            // has run; the adapter's constructor does that before any click.
            return retValueLists
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes the ordered key list first and the Bundle second, matching the parcel
         * constructor.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            val b = Bundle()
            for (entry in childrenMap.entries) {
                val key = entry.key
                b.putStringArrayList(key, entry.value)
                b.putParcelableArrayList(retValuesKey(key), retValuesMap[key])
            }
            dest.writeStringList(ArrayList(childrenMap.keys))
            dest.writeBundle(b)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Groups> = object : Parcelable.Creator<Groups> {
                override fun createFromParcel(`in`: Parcel): Groups {
                    return Groups(`in`)
                }

                override fun newArray(size: Int): Array<Groups?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * The basic return value.
     */
    abstract class RetValue : Parcelable

    /**
     * A simple integer return value.
     */
    class RetValueInt
    /**
     * C'tor
     *
     * @param value the value.
     */
    (val value: Int) : RetValue() {

        /**
         * C'tor when re-created.
         *
         * @param in the Parcel.
         */
        private constructor(`in`: Parcel) : this(`in`.readInt())

        override fun describeContents(): Int {
            return 0
        }

        // Only the int is written; the private constructor reads it back in the same order.
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(this.value)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<RetValueInt> = object : Parcelable.Creator<RetValueInt> {
                override fun createFromParcel(`in`: Parcel): RetValueInt {
                    return RetValueInt(`in`)
                }

                override fun newArray(size: Int): Array<RetValueInt?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Value key for selectedItems, so a checked row can be found and removed by its indices.
     */
    private class GroupChildPosition
    /**
     * C'tor
     *
     * @param groupPosition  group position.
     * @param childPosition  child position.
     */
    (val groupPosition: Int, val childPosition: Int) {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is GroupChildPosition) {
                return false
            }

            val d = other as GroupChildPosition?

            return groupPosition == d!!.groupPosition && childPosition == d.childPosition
        }

        // Example: group 2, child 3 gives 31 * 2 + 3 = 65.
        override fun hashCode(): Int {
            var result = groupPosition
            result = 31 * result + childPosition
            return result
        }

        override fun toString(): String {
            return "GroupAndChildPosition(group=$groupPosition, child=$childPosition)"
        }
    }
}
