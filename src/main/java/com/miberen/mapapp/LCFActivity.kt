/*
 * Screen shown when a licence check has failed, offering retry, purchase or closing. Retry
 * disables its button and starts the StateWorker obtained from MapAppSpecificsHolder; onResult
 * then either shows the failure again with retry available or finishes for any status other than
 * ERROR. showStatus turns the retry button into a close button once a status that allows no retry
 * is shown, and closeAllowed then makes that button finish. onCreate also warns when there is no
 * connected network and registers a connectivity receiver, which onDestroy unregisters after
 * stopping the worker.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.miberen.mapapp.util.AppLog

class LCFActivity : Activity(), FeatureManager.LicenseCallback {

    private var licenseChecker: StateWorker? = null

    private lateinit var status: TextView
    private lateinit var retry: Button

    /**
     * One-way switch: once set by showStatus nothing resets it, so the button finishes from then
     * on.
     */
    private var closeAllowed = false

    private var connectivityReceiver: ConnectivityReceiver? = null

    private fun showStatusRes(resId: Int, canRetry: Boolean) {
        showStatus(getString(resId), canRetry)
    }

    private fun showStatus(status: String, canRetry: Boolean) {
        this.status.visibility = View.VISIBLE
        if (!canRetry) {
            retry.setText(R.string.close)
            closeAllowed = true
        }
        this.status.text = status
        // Re-enables the button that the retry click disabled, so each shown status allows one new
        // click.
        retry.isEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.lc_failed)

        status = findViewById(R.id.tv_status)

        findViewById<TextView>(R.id.tv_lic_check_failed_help).movementMethod =
            ScrollingMovementMethod.getInstance()

        // Created once per activity and reused by every retry click.
        licenseChecker = MapAppSpecificsHolder.getInstance(this).createActivityHook(this)
        retry = findViewById<Button>(R.id.bt_retry).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (closeAllowed) {
                        finish()
                    } else {
                        // Disabling the button keeps a second check from starting while one is
                        // running; showStatus enables it again.
                        isEnabled = false
                        licenseChecker!!.start(object : MapBase() {})
                    }
                }
            })
        }
        findViewById<Button>(R.id.bt_buy).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    // Opens the content URI with ACTION_VIEW; any failure, such as no app to
                    // handle it, is logged and shown as a toast.
                    val i = Intent(Intent.ACTION_VIEW, MapAppSpecificsHolder.getInstance(this@LCFActivity).contentUri)
                    startActivity(i)
                } catch (e: Exception) {
                    AppLog.logException(e)
                    Toast.makeText(this@LCFActivity, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }
        })

        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).run {
            // The message appears both when there is no active network and when the active one is
            // not connected; retry stays allowed in both cases.
            activeNetworkInfo?.also { networkInfo ->
                if (!networkInfo.isConnected) {
                    showStatusRes(R.string.no_network_connection, true)
                }
            } ?: showStatusRes(R.string.no_network_connection, true)
        }

        connectivityReceiver = ConnectivityReceiver().also {
            registerReceiver(it, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    /**
     * The result of a licence check started by Retry; a refused check can be retried.
     */
    override fun onResult(result: FeatureManager.LicenseResult) {
        // Only ERROR keeps this screen open; every other status closes it.
        if (result.status == FeatureManager.LicenseResult.Status.ERROR) {
            showStatusRes(R.string.lic_check_failed, true)
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        // Stopped before the activity goes; both cleanups skip a null reference.
        licenseChecker?.also { it.stop() }

        connectivityReceiver?.also { unregisterReceiver(it) }

        super.onDestroy()
    }

    /**
     * Simple receiver for connectivity changes.
     */
    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                false
            )
        }
    }
}
