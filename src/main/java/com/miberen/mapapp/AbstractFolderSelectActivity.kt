package com.miberen.mapapp

import android.os.Build
import android.os.Bundle
import android.transition.Explode
import android.view.KeyEvent
import android.view.Window

/**
 * Activity showing one folder-aware list fragment; Back first leaves an open folder.
 */
abstract class AbstractFolderSelectActivity : BaseActivity() {

    private var fragment: BaseListFragment<*>? = null

    /**
     * Creates the list fragment shown by this activity.
     */
    abstract fun createFragment(): BaseListFragment<*>

    /**
     * Enables the content transitions; must run before onCreate sets any content.
     */
    fun setupTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
            window.exitTransition = Explode()
        }
    }

    override fun closeScreen() {
        if (fragment?.navigateBack() == true) {
            return
        }
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The intent extras become the fragment's arguments; on recreation the fragment manager
        // restores the fragment, which is found by its tag.
        if (savedInstanceState == null) {
            val f = createFragment()
            f.arguments = intent?.extras
            supportFragmentManager.beginTransaction().add(android.R.id.content, f, FRG_TAG).commit()
            fragment = f
        } else {
            fragment = supportFragmentManager.findFragmentByTag(FRG_TAG) as BaseListFragment<*>?
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeScreen()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        private const val FRG_TAG = "frg"
    }
}
