package com.miberen.mapapp

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ViewSwitcher
import com.miberen.mapapp.util.PrefsUtils

/**
 * Dialog to toggle layers and overlays.
 */
open class MapLayerToggleTabsDialogFragment @SuppressLint("ValidFragment") protected constructor(private val type: TabMode) : DialogFragment() {

    /**
     * Read again on every access, so it needs an attached activity; a detached fragment throws
     * here.
     */
    private val preferences: SharedPreferences
        get() = activity!!.getPreferences(Context.MODE_PRIVATE)

    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout

    private lateinit var btClear: Button

    /**
     * Taken from the activity in onCreateView; a host activity that is not a MapHost makes that
     * cast throw.
     */
    private var listener: MapHost? = null

    /**
     * Map view id taken from the arguments.
     */
    private var mapViewId = 0

    /**
     * If true the fragment is embedded and not set up as a dialog.
     */
    private var embedded: Boolean = false
    /**
     * Flag to tell if the close button will be shown.
     */
    private var showCloseButton = true

    /**
     * The two available 'modes'
     */
    enum class TabMode {
        TwoTabs, ThreeTabs
    }

    /**
     * A 'two tab' version
     */
    class TwoTabsFragment : MapLayerToggleTabsDialogFragment(TabMode.TwoTabs)

    /**
     * Create the page fragment.
     */
    protected open fun createPage(i: Int): TabFragment<*>? {
        /**
         * Index 1 depends on the mode: TwoTabs gives MapTiledAndMapViewOverlaysListTabFragment,
         * and ThreeTabs gives MapLayersListTabFragment. Index 2 is reached only in ThreeTabs,
         * since getCount is 2 otherwise.
         */
        return when (i) {
            0 -> LayerGroupsTabFragment()
            1 -> if (type == TabMode.TwoTabs) MapTiledAndMapViewOverlaysListTabFragment() else MapLayersListTabFragment()
            2 -> MapOverlaysListTabFragment()
            else -> null
        }
    }

    /**
     * Give the page adapter for this.
     */
    private inner class LayerTabsAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Cached pages, so that updateClearButton and the clear button query the same instances
         * the pager displays.
         */
        private var page0: Fragment? = null
        private var page1: Fragment? = null
        private var page2: Fragment? = null

        override fun getCount(): Int {
            if (type == TabMode.TwoTabs) return 2
            return 3
        }

        /**
         * Records the page the pager actually shows, including pages restored by the fragment manager.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The base class may hand back a fragment restored by the fragment manager instead of
            // calling getItem, so overwriting the cache keeps it pointing at the visible page.
            val f = super.instantiateItem(container, position) as Fragment
            when (position) {
                0 -> page0 = f
                1 -> page1 = f
                2 -> page2 = f
            }
            return f
        }

        /**
         * Creates each page once, on first request, and reuses it afterwards.
         */
        override fun getItem(i: Int): Fragment? {
            when (i) {
                0 -> {
                    if (page0 == null) {
                        page0 = createPage(i)
                    }
                    return page0
                }
                1 -> {
                    if (page1 == null) {
                        page1 = createPage(i)
                    }
                    return page1
                }
                2 -> {
                    if (page2 == null) {
                        page2 = createPage(i)
                    }
                    return page2
                }
                else -> return null
            }
        }

        /**
         * Position-based ids keep each page's fragment tag stable, so restored fragments are found
         * again by position.
         */
        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Index 0 and any unknown index fall back to the maps title; for example, index 1 in
         * ThreeTabs gives tiled_overlays.
         */
        fun titleFor(i: Int): String {
            var title = R.string.maps

            when (i) {
                1 -> title = if (type == TabMode.TwoTabs) R.string.overlays else R.string.tiled_overlays
                2 -> title = R.string.overlays
            }

            return getString(title)
        }

        override fun getPageTitle(i: Int): CharSequence? {
            return titleFor(i)
        }
    }

    /**
     * Update the state of the clear button from the current page
     */
    fun updateClearButton() {
        // getItem can create the page if it is not cached yet; an unknown index gives null, and
        // the button is disabled.
        val curFragment = (viewPager.adapter as LayerTabsAdapter).getItem(viewPager.currentItem) as TabFragment<*>?
        btClear.isEnabled = curFragment != null && curFragment.isEnabled
    }

    /**
     * Lets a page set the button state directly without asking every page.
     */
    fun setClearButtonEnabled(enabled: Boolean) {
        btClear.isEnabled = enabled

    }

    /**
     * The no-arg constructor the framework uses to recreate the fragment; it always selects
     * ThreeTabs.
     */
    constructor() : this(TabMode.ThreeTabs) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            // Each value keeps its default when the key is absent.
            mapViewId = bundle.getInt(TAG_MAP_VIEW_ID, 0)
            embedded = bundle.getBoolean(TAG_EMBEDDED, false)
            showCloseButton = bundle.getBoolean(TAG_SHOW_CLOSE_BT, true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        listener = activity as MapHost?

        val v = inflater.inflate(R.layout.dlg_layer_toggle_tabs, container, false)

        viewPager = v.findViewById(R.id.viewpager)
        // The child fragment manager is used because the pages are nested inside this fragment.
        viewPager.adapter = LayerTabsAdapter(childFragmentManager)

        tabLayout = v.findViewById(R.id.tablayout)
        val viewSwitcher = v.findViewById<ViewSwitcher>(R.id.viewswitcher)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                updateClearButton()

                // The switcher has two children: the first tab maps to 0, and every other tab maps
                // to 1, so tab 2 shows child 1.
                val index = if (tab.position == 0) 0 else 1
                if (index != viewSwitcher.displayedChild) {
                    viewSwitcher.displayedChild = index
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        val btClose = v.findViewById<Button>(R.id.bt_close)
        // Close and manage are wired only together; without the close button, the close view is
        // made invisible but still takes its space.
        if (showCloseButton) {
            btClose.setOnClickListener { dismiss() }

            val manageBt = v.findViewById<Button>(R.id.bt_manage)
            manageBt.setOnClickListener {
                // Passes -1 to the host and then closes.
                listener!!.onLayerAdded(-1)
                dismiss()
            }
        } else {
            btClose.visibility = View.INVISIBLE
        }

        btClear = v.findViewById(R.id.bt_clear_map)
        updateClearButton()
        btClear.setOnClickListener {
            // After the host clears with -1, the current page reloads through onVisible, and the
            // button stays disabled until something re-enables it.
            listener?.onLayerRemoved(-1)

            val curFragment = (viewPager.adapter as LayerTabsAdapter).getItem(viewPager.currentItem) as TabFragment<*>?
            curFragment?.onVisible()

            btClear.isEnabled = false
        }

        // Only a real dialog has a dialog window to configure; embedded use skips this.
        if (!embedded) {
            dialog.setCanceledOnTouchOutside(true)
            dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return v
    }

    override fun onPause() {
        val index = viewPager.currentItem
        val prefs = preferences
        val edit = prefs.edit()
        // Saved in the activity preferences, so every instance of this dialog in that activity
        // shares the last tab.
        edit.putInt("last_tab", index)
        PrefsUtils.applyChanges(edit)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val prefs = preferences
        val targetPage = prefs.getInt("last_tab", 0)
        // 0 is skipped because the pager starts there; a saved 2 opened in TwoTabs mode is clamped
        // by the pager to its last page.
        if (targetPage > 0) {
            viewPager.currentItem = targetPage
        }
        // Runs after the page change, so the button reflects the restored page.
        updateClearButton()
    }

    companion object {
        /**
         * Argument keys read in onCreate.
         */
        const val TAG_MAP_VIEW_ID = "mapview_id"
        const val TAG_SHOW_CLOSE_BT = "show.close.bt"
        /**
         * Embed the dialog fragment into a different layout.
         */
        const val TAG_EMBEDDED = "emb"
    }
}
