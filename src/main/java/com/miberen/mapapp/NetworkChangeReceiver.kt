/*
 * Tracks the device's active network through connectivity broadcasts and reports changes to a
 * NetworkListener. Construction reads the current active network and ranks it, then registers the
 * receiver on the application context, so each instance listens until unregister is called. On
 * each broadcast, onReceive re-reads the active network and ranks it with getConnectionType. It
 * then calls the lost callback, or the downgrade or upgrade callback when the rank differs from
 * the stored one, and stores the new info and rank as the baseline for the next broadcast. The
 * companion check runs on its own before a download: it shows a dialog and returns false when
 * there is no connection or the connection is not Wi-Fi.
 */
package com.miberen.mapapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.support.v4.app.Fragment
import com.miberen.mapapp.dialog.ActionDialogFragment

class NetworkChangeReceiver(ctx: Context, private val callback: NetworkListener) : BroadcastReceiver() {

    /**
     * Registration goes through the application context rather than the passed context, and
     * unregister must use this same context.
     */
    private val appContext: Context = ctx.applicationContext
    private val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * This and connectionType are read before the init block registers the receiver, so the first
     * broadcast is compared against the state at construction.
     */
    private var networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
    private var connectionType: Int = getConnectionType(networkInfo)

    interface NetworkListener {

        fun onConnectionDowngraded(networkInfo: NetworkInfo)

        fun onConnectionUpgraded(networkInfo: NetworkInfo)

        fun onConnectivityLost()
    }

    // Ranks the connection quality; a higher value means a better connection.
    private fun getConnectionType(ni: NetworkInfo?): Int {
        // A roaming or disconnected network ranks 0, the same as no network, so a switch from home
        // mobile data to roaming mobile data reports a downgrade.
        if (ni == null) return 0

        if (!ni.isConnected) return 0
        if (ni.isRoaming) return 0

        return when (ni.type) {
            // The ranks are Ethernet 10, Wi-Fi and WiMAX 8, mobile 4 and anything else 0; for
            // example, going from Wi-Fi (8) to mobile (4) calls onConnectionDowngraded.
            ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX -> 8
            ConnectivityManager.TYPE_MOBILE -> 4
            ConnectivityManager.TYPE_ETHERNET -> 10
            else -> 0
        }
    }

    init {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        appContext.registerReceiver(this, intentFilter)
    }

    /**
     * Reflects networkInfo as last stored by construction or onReceive, not a fresh query.
     */
    val isConnected: Boolean
        get() = networkInfo?.isConnected ?: false

    /**
     * After this no more broadcasts arrive; Android throws IllegalArgumentException if the
     * receiver is not registered at the time.
     */
    fun unregister() {
        appContext.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val newNetInfo = connectivityManager.activeNetworkInfo
        val currentConnectionType = getConnectionType(newNetInfo)

        // Connectivity counts as lost when there is no active network or when the broadcast itself
        // carries the no-connectivity flag.
        if (newNetInfo == null || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            callback.onConnectivityLost()
        } else {
            // Connected
            if (currentConnectionType < connectionType) {
                // Equal ranks trigger neither callback, for example a switch between two Wi-Fi
                // networks (8 to 8).
                callback.onConnectionDowngraded(newNetInfo)
            }

            if (currentConnectionType > connectionType) {
                callback.onConnectionUpgraded(newNetInfo)
            }

        }

        // The baseline is updated in every branch, including loss, so after a loss (rank 0) the
        // next connected network is reported as an upgrade unless it also ranks 0.
        networkInfo = newNetInfo
        connectionType = currentConnectionType
    }

    companion object {

        /**
         * Helper method does the following checks and if needed shows some info to the user.
         * <ul><li>is there a network connection?</li>
         * <li>in case of no wifi - is it roaming?</li></ul>
         *
         * @return 'true' if download can start - 'false' otherwise.
         */
        fun checkConnectionForDownload(ctx: Context, fragment: Fragment, tmsId: Long, dlgId: Int): Boolean {
            // Queries the system directly instead of a receiver's stored state, so no instance is
            // needed.
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val ni = cm.activeNetworkInfo

            val isConnected = ni != null && ni.isConnected
            if (!isConnected) {
                val dlg = DialogUtils.createInfoDialog(ctx.getString(R.string.dlg_no_data_connection_msg))
                DialogUtils.showDialogFromFragment(fragment, dlg)
                return false
            }

            // Every type other than TYPE_WIFI leads to a dialog and false, including Ethernet and
            // WiMAX.
            if (ni!!.type != ConnectivityManager.TYPE_WIFI) {
                if (ni.isRoaming) {
                    // The dialog is targeted at fragment with request code dlgId, and the
                    // returnData intent carries tmsId under "_id"; how the answer is used is up to
                    // the target fragment.
                    val adf = ActionDialogFragment()
                    val args = Bundle()
                    args.putString("msg", ctx.getString(R.string.dlg_bulkdownload_data_roaming_msg))
                    args.putString("bt.pos.txt", ctx.getString(R.string.continue_anyway))
                    val intent = Intent()
                    intent.putExtra("_id", tmsId)
                    args.putParcelable("returnData", intent)
                    adf.arguments = args
                    adf.setTargetFragment(fragment, dlgId)
                    DialogUtils.showDialogFromFragment(fragment, adf)
                    return false
                }
                // The same dialog with the no-Wi-Fi message; the method returns false at once, so
                // a download after the user confirms has to be started by the target fragment.
                val adf = ActionDialogFragment()
                val args = Bundle()
                args.putString("msg", ctx.getString(R.string.dlg_bulkdownload_no_wifi_msg))
                args.putString("bt.pos.txt", ctx.getString(R.string.continue_anyway))
                val intent = Intent()
                intent.putExtra("_id", tmsId)
                args.putParcelable("returnData", intent)
                adf.arguments = args
                adf.setTargetFragment(fragment, dlgId)
                DialogUtils.showDialogFromFragment(fragment, adf)
                return false
            }
            return true
        }
    }
}
