package com.miberen.mapapp

import android.os.Build
import android.os.Bundle
import android.transition.Explode
import android.view.KeyEvent
import android.view.Window

/**
 * Basic support for an activity with one fragment as its main UI element.
 */
abstract class SingleFragmentActivity : BaseActivity() {

    /**
     * The main and only displayed fragment.
     */
    private var fragment: SelectGridFragment<*>? = null

    /**
     * Only set when the optional feature is absent, so every use is null-safe.
     */
    private var lifecycleHandler: BannerHolder? = null

    /**
     * Must be overriden to create the one fragment that'll be shown.
     *
     * @return The created fragment.
     */
    abstract fun createFragment(): SelectGridFragment<*>

    /**
     * If needed: enable exit transition.
     */
    fun enableExitTransition() {
        // Content transitions exist from Lollipop on. requestFeature must run before content is
        // set, or the window throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
            window.exitTransition = Explode()
        }
    }

    override fun closeScreen() {
        // The fragment gets first chance to handle the back step. The activity finishes only when
        // navigateUp returns false.
        if (fragment != null && fragment!!.navigateUp()) {
            return
        }
        lifecycleHandler?.isBannerEnabled(this)
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the fragment manager restores the fragment itself. Adding another here
        // would stack a second copy, so it is looked up by tag instead.
        if (savedInstanceState == null) {
            fragment = createFragment()
            // if there is extra info passed in the intent, use it as the fragment's args
            val thisIntent = intent
            if (thisIntent != null && thisIntent.extras != null) {
                // Intent extras become the fragment's arguments unchanged.
                fragment!!.arguments = thisIntent.extras
            }
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment!!, FRG_TAG).commit()
        } else {
            // Throws if no fragment is registered under FRG_TAG.
            fragment = supportFragmentManager.findFragmentByTag(FRG_TAG) as SelectGridFragment<*>
        }

        if (!AppUtils.hasOptionalFeature(this)) {
            lifecycleHandler = MapAppSpecificsHolder.getInstance(this).createOverlayProvider(this)
            lifecycleHandler?.onResume(this)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // The back key is routed through closeScreen and consumed, so the default back
            // handling never runs.
            KeyEvent.KEYCODE_BACK -> {
                closeScreen()
                return true
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }

    override fun onPause() {
        super.onPause()
        lifecycleHandler?.onAttach()
    }

    override fun onResume() {
        super.onResume()
        lifecycleHandler?.onHide()
    }

    companion object {
        private const val FRG_TAG = "frg"
    }
}
