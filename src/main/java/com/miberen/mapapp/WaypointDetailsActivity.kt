/*
 * Shows one waypoint, loaded by the "wp.id" extra from LayerManager2, with its name, description,
 * coordinates, altitude and a locked map preview. If the waypoint has no altitude, a button
 * fetches it from MapWebService. The reply updates the waypoint object, its stored row and the
 * altitude view. The menu offers to open the waypoint in the app's map activity, which is only
 * possible once a waypoint was loaded.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.StringUtils
import com.miberen.mapapp.util.UnitFormatter

import org.json.JSONArray
import org.json.JSONObject

class WaypointDetailsActivity : AppCompatActivity() {

    /**
     * Stays null when the extra is missing or the store finds no waypoint, and then the layout is
     * left unfilled.
     */
    private var waypoint: WayPoint? = null
    /**
     * Child 0 holds the altitude text and child 1 the fetch button, as the code switches between
     * them.
     */
    private lateinit var viewFlipper: ViewFlipper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.waypoint_details_activity)

        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)

        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)

        // -1 marks a missing extra, so no lookup is made.
        val wpId = intent.getLongExtra("wp.id", -1)
        val store = LayerManager2.getInstance(this)

        if (wpId != -1L) {
            waypoint = store.getWayPoint(wpId)
            val bgContext: Context = this

            if (waypoint != null) {
                val collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar) as CollapsingToolbarLayout
                collapsingToolbarLayout.title = waypoint!!.name

                val tvName = findViewById(R.id.tv_name) as TextView
                val tvDesc = findViewById(R.id.tv_desc) as TextView
                val tvCoordsDefault = findViewById(R.id.tv_coords_default) as TextView
                val tvAlt = findViewById(R.id.tv_alt) as TextView
                viewFlipper = findViewById(R.id.viewflipper) as ViewFlipper

                tvName.text = waypoint?.name
                // A null or empty description is shown as the null_value string.
                tvDesc.text = if (StringUtils.isNotEmpty(waypoint?.description)) {
                    waypoint?.description
                } else {
                    getString(R.string.null_value)
                }

                // The coordinate style is read from preferences, and the coordinates are formatted
                // with this activity as context.
                val cff = CoordinateFormatFactory.formatFromPreferences(applicationContext)
                tvCoordsDefault.text = cff.formatCoordsWithContext(bgContext, waypoint!!.latitude, waypoint!!.longitude)

                if (waypoint!!.hasAltitude()) {
                    val uh = UnitFormatter.INSTANCE
                    val af = uh.formatAltitude(waypoint!!.altitude.toDouble(), null)
                    tvAlt.text = af.getDisplayText(bgContext)
                } else {
                    // Without an altitude the fetch button is shown instead.
                    viewFlipper.displayedChild = 1
                    val btFetchHeight = findViewById(R.id.bt_fetch_altitude) as Button
                    btFetchHeight.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Expects a reply shaped like {"result":[{"height":523.4}]}. For that
                            // reply, 523.4 becomes the waypoint's float altitude and is stored as
                            // "alt" together with "hasAlt" = 1.
                            MapWebService.requestPoint(this@WaypointDetailsActivity, waypoint!!, object : JsonCallback {
                                override fun handleJson(json: JSONObject) {
                                    try {
                                        // A missing key, a wrong type or an empty array throws,
                                        // and the catch below logs it, so the button stays
                                        // visible. A reply without "height" changes nothing.
                                        val arr = json.get("result") as JSONArray
                                        val itm = arr.get(0) as JSONObject
                                        if (itm.has("height")) {
                                            val height = itm.getDouble("height")
                                            waypoint!!.altitude = height.toFloat()

                                            val values = ContentValues()
                                            values.put("alt", height)
                                            values.put("hasAlt", 1)
                                            store.updateById(waypoint!!.id, values)
                                            tvAlt.text = UnitFormatter.INSTANCE.formatAltitude(waypoint!!.altitude.toDouble(), null).getDisplayText(this@WaypointDetailsActivity)
                                            // Switches back to the altitude text once the value is
                                            // shown.
                                            viewFlipper.displayedChild = 0
                                        }

                                    } catch (e: Exception) {
                                        AppLog.logException(e)
                                    }

                                }
                            }, object : ErrorCallback {
                                // Network or service errors only show the message in a toast, and
                                // the button stays available.
                                override fun onError(errorType: ErrorCallback.ErrorType, message: String) {
                                    Toast.makeText(this@WaypointDetailsActivity, message, Toast.LENGTH_SHORT).show()
                                }
                            })

                        }
                    })
                }

                val fm = supportFragmentManager
                // Needs a TileMapPreviewFragment with id map in the layout, because the cast
                // throws otherwise.
                val mapFrag = fm.findFragmentById(R.id.map) as TileMapPreviewFragment
                // The preview is centred on the waypoint at zoom 12, with zoom controls shown and
                // the map locked, before the waypoint is drawn on it.
                val cfg = mapFrag.createInitConfig(bgContext, waypoint!!.latitude, waypoint!!.longitude, 12)
                cfg.isZoomControlsVisible = true
                cfg.isLocked = true
                mapFrag.applyInitConfig(bgContext, cfg)
                mapFrag.showWayPoint(waypoint!!)
            }

        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu item is offered only if a waypoint was loaded when the menu is created, which
        // keeps the waypoint!! in onOptionsItemSelected from being reached with null.
        if (waypoint != null) menu.add(0, MENU_ID_SHOW_ON_MAP, 0, R.string.show_on_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_ID_SHOW_ON_MAP -> {
                // The target activity class comes from MapAppSpecificsHolder. The intent asks it
                // to view waypoints by id and passes a one-element id array under "wps_ids".
                val ec = MapAppSpecificsHolder.getMapAppSpecifics(this)
                val clazz = ec.activityClass
                val intent = Intent(this, clazz)
                intent.action = Intent.ACTION_VIEW
                intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
                var ids = longArrayOf(waypoint!!.id)
                intent.putExtra("wps_ids", ids)
                startActivity(intent)
                return true
            }

            android.R.id.home -> {
                finish()
                return true
            }
        }
        return false
    }

    companion object {

        private val MENU_ID_SHOW_ON_MAP = Menu.FIRST
    }
}
