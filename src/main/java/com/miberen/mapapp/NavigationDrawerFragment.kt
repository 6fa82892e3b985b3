/*
 * Builds the navigation drawer's menu and turns taps on it into actions for the host
 * TileMapActivity. onCreateView assembles an ordered list of DrawerItem entries, broken up by
 * SeparatorItem rows, and hands it to NavigationAdapter, which inflates one of two row layouts per
 * item. onItemClick looks up the tapped item by position, picks a Runnable by its itemId, and asks
 * the activity to close the drawer and then run it. onCreateView must have run before any click,
 * because it sets the adapter that onItemClick reads.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.miberen.mapapp.util.AppLog

/**
 * Navigation drawer fragment.
 */
class NavigationDrawerFragment : Fragment(), AdapterView.OnItemClickListener {

    /**
     * Assigned only when the optional feature is missing, so it stays null when that feature is
     * present.
     */
    private var goProItem: DrawerItem? = null

    /**
     * Set in onCreateView; onItemClick reads it, so any access before the view exists throws.
     */
    private lateinit var adapter: NavigationAdapter

    private lateinit var listView: ListView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.frg_nav_drawer, container, false)

        // consume touch events on the title area
        v.findViewById<View>(R.id.tv_title).setOnTouchListener(ConsumeTouchListener)

        listView = v.findViewById<View>(R.id.nav_list) as ListView

        //build the list items
        val objs = ArrayList<DrawerItem>()
        // Throws if the fragment is not attached to an activity when the view is created.
        val ctx = activity!!
        objs.add(DrawerItem(ctx, MENU_ITEM_TRIPMASTER, R.string.tripmaster, R.drawable.jk_nav_tripmaster_vector))

        // Separators carry id -1 and are disabled by the adapter, so tapping them never reaches
        // onItemClick.
        objs.add(SeparatorItem())

        objs.add(DrawerItem(ctx, MENU_ITEM_WAYPOINTS, R.string.waypoints, R.drawable.jk_nav_waypoints_vector))
        objs.add(DrawerItem(ctx, MENU_ITEM_TRACKS, R.string.tracks, R.drawable.jk_nav_tracks_vector))
        objs.add(DrawerItem(ctx, MENU_ITEM_ROUTES, R.string.routes, R.drawable.jk_nav_routes_vector))

        objs.add(SeparatorItem())
        objs.add(DrawerItem(ctx, MENU_ITEM_MAP, R.string.choose_map, R.drawable.jk_tb_layers_vector))
        objs.add(DrawerItem(ctx, MENU_ITEM_OVERLAY, R.string.cache_map, R.drawable.ic_file_download_black_16dp))
        objs.add(DrawerItem(ctx, MENU_ITEM_LAYERS, R.string.manage_layers, R.drawable.jk_nav_manage_layers_vector))
        objs.add(DrawerItem(ctx, MENU_ITEM_GRIDSHAPES, R.string.shapes, R.drawable.jk_tb_edit))

        objs.add(SeparatorItem())
        objs.add(DrawerItem(ctx, MENU_ITEM_PREFERENCES, R.string.preferences, R.drawable.jk_nav_preferences_vector))

        objs.add(SeparatorItem())
        // The go-pro entry is added only when AppUtils.hasOptionalFeature returns false, so list
        // positions after it shift by one depending on that result.
        if (!AppUtils.hasOptionalFeature(this.activity!!)) {
            goProItem = DrawerItem(ctx, MENU_ITEM_GO_PRO, R.string.bt_go_pro, R.drawable.jk_nav_gopro_vector)
            objs.add(goProItem!!)
        }

        objs.add(DrawerItem(ctx, MENU_ITEM_MANUAL, R.string.Help, R.drawable.jk_nav_manual_vector))
        objs.add(DrawerItem(ctx, MENU_ITEM_TUTORIAL, R.string.tutorial, R.drawable.jk_nav_help_vector))
        objs.add(DrawerItem(ctx, MENU_ITEM_APP, R.string.whats_new, R.drawable.unread_dot))

        objs.add(SeparatorItem())
        objs.add(DrawerItem(ctx, MENU_ITEM_QUIT, R.string.quit, R.drawable.jk_nav_quit_vector))

        // The order of objs fixes the positions that onItemClick later resolves through
        // adapter.getItem.
        adapter = NavigationAdapter(this.activity!!, this.activity!!.layoutInflater, objs)
        listView.adapter = adapter
        listView.onItemClickListener = this

        return v
    }

    /**
     * Dispatch is by itemId rather than position, so entries can be reordered or left out without
     * changing this mapping.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val activity = this.activity as TileMapActivity
        val item = adapter.getItem(position)!!
        var action: Runnable? = null

        when (item.itemId) {
            MENU_ITEM_TRIPMASTER -> action = TripMasterMenuAction(activity)
            MENU_ITEM_WAYPOINTS -> action = WaypointsMenuAction(activity)
            MENU_ITEM_TRACKS -> action = TracksMenuAction(activity)
            MENU_ITEM_ROUTES -> action = RoutesMenuAction(activity)
            MENU_ITEM_MAP -> action = ChooseMapMenuAction(activity)
            // When downloads are not allowed, action stays null and the drawer is left open.
            MENU_ITEM_OVERLAY -> if (activity.checkDownloadAllowed()) {
                action = ShowOverlayMenuAction(activity)
            }
            MENU_ITEM_LAYERS -> action = LayersMenuAction(activity)
            MENU_ITEM_PREFERENCES -> action = PreferencesAction(activity)
            MENU_ITEM_MANUAL -> action = ManualMenuAction(activity)
            MENU_ITEM_TUTORIAL -> action = HelpMenuAction(activity)
            // The go-pro entry has no dedicated action class, so an anonymous Runnable opens the
            // specs URI through the fragment's activity.
            MENU_ITEM_GO_PRO -> action = object: Runnable {
                override fun run() {
                    AppUtils.openMapSpecsUri(this@NavigationDrawerFragment.activity!!)
                }
            }

            MENU_ITEM_APP -> action = WhatsNewLauncher(activity)

            MENU_ITEM_GRIDSHAPES -> action = ShapeGridLauncher(activity)

            MENU_ITEM_QUIT -> action = QuitMenuAction(activity)
        }

        // Action is null only for the overlay entry when downloads are refused, or for an id that
        // no branch matches.
        if (action != null) {
            activity.closeDrawerThen(action)
        }
    }

    fun onDrawerClosed() {

    }

    /**
     * The secondary constructor resolves the title string once, when the item is built. The base
     * getIcon returns null, so rows fall back to iconRes.
     */
    private open class DrawerItem(val itemId: Int, val title: String?, val iconRes: Int, val isSeparator: Boolean = false) {

        constructor(ctx: Context, itemId: Int, titleRes: Int, iconRes: Int) : this(itemId, ctx.getString(titleRes), iconRes)

        open fun getIcon(ctx: Context): Drawable? {
            return null
        }
    }

    /**
     * A row with id -1, no title, no icon (-1) and the separator flag set.
     */
    private class SeparatorItem : DrawerItem(-1, null, -1, true)

    /**
     * Adapter for the drawer menu that provides separators and regular text entries.
     */
    private class NavigationAdapter (context: Context, private val inflater: LayoutInflater, objects: ArrayList<DrawerItem>) : ArrayAdapter<DrawerItem>(context, R.layout.drawer_list_item_text, objects) {

        /**
         * Type 1 is a separator and type 0 a text row; with getViewTypeCount returning 2, the list
         * only hands back recycled views of the same type.
         */
        override fun getItemViewType(position: Int): Int {
            val item = getItem(position)
            return if (item?.isSeparator == true) 1 else 0
        }

        override fun getView(position: Int, inView: View?, parent: ViewGroup): View {
            var view = inView

            val item = getItem(position)!!

            // Reusing inView without checking its layout depends on getItemViewType, which keeps
            // separator and text views apart.
            if (item.isSeparator) {
                if (view == null) {
                    view = inflater.inflate(R.layout.drawer_list_item_sep, parent, false)
                }
            } else {
                if (view == null) {
                    view = inflater.inflate(R.layout.drawer_list_item_text, parent, false)
                }
                val tv = view!!.findViewById<View>(android.R.id.text1) as TextView
                tv.text = item.title
                val icon = item.getIcon(this.context)

                if (icon != null) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
                } else
                    tv.setCompoundDrawablesWithIntrinsicBounds(if (item.iconRes != -1) item.iconRes else 0, 0, 0, 0)

                val lp = tv.layoutParams
                AppLog.logAppMessage((lp as AbsListView.LayoutParams).javaClass.name)
            }

            return view!!
        }

        override fun getViewTypeCount(): Int {
            return 2
        }

        /**
         * Separators report disabled, so the list does not treat them as clickable.
         */
        override fun isEnabled(position: Int): Boolean {
            val item = getItem(position)!!
            return !item.isSeparator
        }
    }

    /**
     * Ids are not list positions and are not contiguous; each entry needs a distinct id for the
     * when in onItemClick.
     */
    companion object {
        const val MENU_ITEM_APP = 15

        const val MENU_ITEM_TRIPMASTER = 1
        const val MENU_ITEM_WAYPOINTS = 2
        const val MENU_ITEM_TRACKS = 3
        const val MENU_ITEM_ROUTES = 4
        const val MENU_ITEM_GRIDSHAPES = 16
        const val MENU_ITEM_MAP = 5
        const val MENU_ITEM_OVERLAY = 6
        const val MENU_ITEM_LAYERS = 7
        const val MENU_ITEM_PREFERENCES = 9
        const val MENU_ITEM_MANUAL = 10
        const val MENU_ITEM_TUTORIAL = 11
        const val MENU_ITEM_QUIT = 12
        const val MENU_ITEM_GO_PRO = 14
    }
}
