package com.miberen.mapapp

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewCompat
import android.support.v7.widget.Toolbar
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.miberen.mapapp.dialog.ActionDialogFragment
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.ViewUtil

object DialogUtils {

    /**
     * Removes the fragment and notifies the activity if it is an [FragmentCallback].
     */
    class BackButtonListener internal constructor(private val title: String, private val fragment: Fragment) : View.OnClickListener {

        override fun onClick(v: View) {
            // Throws if the fragment is no longer attached, for example on a second tap after it
            // was removed.
            val fm = fragment.fragmentManager!!

            fm.beginTransaction()
                .setCustomAnimations(R.anim.push_right_in, R.anim.push_left_out)
                .remove(fragment)
                .commit()

            // commit() runs later, so the fragment may still be attached when onFragmentReady is
            // called.
            val activity = fragment.activity
            if (activity is FragmentCallback) {
                activity.onFragmentReady(fragment)
            }
        }
    }

    class EmbeddedLayout(val root: LinearLayout, val toolbar: Toolbar)

    /**
     * Show the dialog, but make sure the activity is still alive.
     *
     * @param activity the activity
     * @param dlg the dialog to show
     * @param dlgTag the dialog tag
     */
    @JvmStatic @JvmOverloads fun showDialogIfAlive(activity: FragmentActivity?, dlg: DialogFragment, dlgTag: String = "dialog") {
        /**
         * Each early return skips the dialog without notice. A transaction on a finishing or
         * destroyed activity would otherwise fail.
         */
        if (activity == null) return
        if (activity.isFinishing) return
        if (ViewUtil.INSTANCE.isActivityDestroyed(activity)) return

        showDialog(activity.supportFragmentManager, dlg, dlgTag)
    }

    /**
     * Create an embedded layout for a fragment.
     *
     * @param fragment the fragment to create the emebdded layout for.
     * @param inflater the layout inflater.
     * @param width the width of the layout.
     * @param title the title for the layout.
     * @return an [EmbeddedLayout] containing the root view and the toolbar.
     */
    fun createEmbeddedLayout(fragment: Fragment, inflater: LayoutInflater, width: Int, title: String): EmbeddedLayout {
        // The AppCompat theme wrapper lets the support Toolbar in the layout resolve its theme
        // attributes whatever theme the activity uses.
        val appCompatCtx = ContextThemeWrapper(fragment.activity, R.style.Theme_AppCompat)
        val ll = inflater.cloneInContext(appCompatCtx).inflate(R.layout.frg_embedded_list_with_toolbar, null) as LinearLayout
        ViewCompat.setElevation(ll, fragment.resources.getDimension(R.dimen.dp8))
        // These rules take effect only when the root is added to a RelativeLayout. ABOVE does
        // something only if that parent has a view with id adView.
        val llLP = RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT)
        llLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        llLP.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        llLP.addRule(RelativeLayout.ABOVE, R.id.adView)
        ll.layoutParams = llLP

        val tb = ll.findViewById<View>(R.id.toolbar) as Toolbar
        tb.setTitle(title)
        tb.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        tb.setNavigationOnClickListener(BackButtonListener(title, fragment))

        return EmbeddedLayout(ll, tb)
    }

    /**
     * Create an embedded layout for a fragment using the dip320 dimension as width.
     *
     * @param fragment the fragment.
     * @param inflater the inflater
     * @param title the title for the layout.
     * @return an [EmbeddedLayout] containing the root view and the toolbar.
     */
    fun createEmbeddedLayoutDefaultWidth(fragment: Fragment, inflater: LayoutInflater, title: String): EmbeddedLayout = createEmbeddedLayout(fragment, inflater, fragment.resources.getDimensionPixelSize(R.dimen.dip320), title)

    /**
     * Create an info only dialog.
     *
     * @param msg the message to be displayed.
     * @return the info only dialog.
     */
    fun createInfoDialog(msg: String): ActionDialogFragment = createInfoDialogWithTitle(null, msg)

    /**
     * Create an info only dialog.
     *
     * @param title the optional title for the dialog.
     * @param msg the message to be displayed.
     * @return the info only dialog.
     */
    fun createInfoDialogWithTitle(title: String?, msg: String): ActionDialogFragment {
        val dlg = ActionDialogFragment()
        val args = Bundle()
        if (title != null) {
            args.putString("title", title)
        }
        args.putString("msg", msg)
        // Hides the positive button. createAlertDialog hides the negative one instead.
        args.putBoolean("bt.pos.visible", false)
        dlg.arguments = args

        return dlg
    }

    fun removeFragment(fragment: Fragment?) {
        if (fragment != null) {
            val fm = fragment.fragmentManager
            fm!!.beginTransaction().remove(fragment).commit()
        }
    }

    /**
     * Convenience method for showing a [DialogFragment] from
     * within a [Fragment]
     *
     * @param parentFragment the parent fragment.
     * @param dlg the dialog fragment to show.
     */
    fun showDialogFromFragment(parentFragment: Fragment, dlg: DialogFragment) {
        showDialog(parentFragment.fragmentManager, dlg, "dialog")
    }

    fun dismissDialog(act: FragmentActivity) {
        val fm = act.supportFragmentManager
        val oldDialog = fm.findFragmentByTag("dialog")
        // Only a visible fragment under the "dialog" tag is removed. removeDialogByTag removes it
        // whether visible or not.
        if (oldDialog != null && oldDialog.isVisible) {
            fm.beginTransaction().remove(oldDialog).commit()
        }
    }

    /**
     * Shows an info dialog without title and with only a positive button.
     *
     * @param activity the activity.
     * @param infoMsg the info message.
     */
    fun showInfoDialog(activity: FragmentActivity, infoMsg: String) {
        val dlg = createAlertDialog(null, infoMsg)
        showDialogIfAlive(activity, dlg)
    }

    /**
     * Convenience method for showing a [DialogFragment].
     *
     * @param manager the [FragmentManager].
     * @param dlg the [DialogFragment] to show.
     * @param dlgTag the dialog tag.
     */
    @JvmStatic @JvmOverloads fun showDialog(manager: FragmentManager?, dlg: DialogFragment, dlgTag: String = "dialog") {
        showDialogTransaction(manager, dlg, false, dlgTag)
    }

    fun showDialogTransaction(manager: FragmentManager?, dlg: DialogFragment, allowStateLoss: Boolean, dlgTag: String = "dialog") {
        try {
            val transaction = manager!!.beginTransaction()
            // remove a fragment already added under this tag
            val existing = manager.findFragmentByTag(dlgTag)
            if (existing != null) {
                transaction.remove(existing)
            }

            // show() commits normally, which throws IllegalStateException once the state is saved;
            // that is caught and logged below. commitAllowingStateLoss does not throw, but the
            // dialog may not survive a restore.
            if (!allowStateLoss) {
                dlg.show(transaction, dlgTag)
            } else {
                transaction.add(dlg, dlgTag).commitAllowingStateLoss()
            }
        } catch (e: Exception) {
            AppLog.logException(e)
        }

    }

    /**
     * Create an alert dialog with only a positive button.
     *
     * @param title optional title.
     * @param msg the message.
     * @return the dialog.
     */
    fun createAlertDialog(title: String?, msg: String): ActionDialogFragment {
        val dlg = ActionDialogFragment()
        val args = Bundle()
        if (title != null) {
            args.putString("title", title)
            // The titled style is applied only when a title is given.
            dlg.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogWithTitle)
        }
        args.putString("msg", msg)
        args.putBoolean("bt.neg.visible", false)
        dlg.arguments = args

        return dlg
    }

    /**
     * Convenience method for showing an error dialog with just a positive button.
     *
     * @param activity the [android.app.Activity] to get the [FragmentManager] from.
     * @param errMsg the error message
     */
    fun showErrorDialog(activity: FragmentActivity, errMsg: String) {
        showDialogIfAlive(activity, createAlertDialog(activity.getString(R.string.error_occurred), errMsg))
    }

    /**
     * Remove a dialog from the [FragmentManager] by tag id.
     *
     * @param fragmentActivity the fragment activity to get the [FragmentManager] from.
     * @param tag the tag of the dialog.
     */
    fun removeDialogByTag(fragmentActivity: FragmentActivity, tag: String = "dialog") {
        val fm = fragmentActivity.supportFragmentManager
        val fragment = fm.findFragmentByTag(tag)
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit()
        }
    }
}
