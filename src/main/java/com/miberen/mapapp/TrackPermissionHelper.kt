package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.BaseColumns
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import com.miberen.mapapp.dialog.ActionDialogFragment

/**
 * Checks the storage permission needed before tiles are cached for a track.
 */
object TrackPermissionHelper {

    /**
     * Returns true when the permission is granted. Otherwise a note about the missing permission is
     * shown; confirming it calls the fragment's onActivityResult with requestCode, RESULT_OK and
     * the item id as extra BaseColumns._ID.
     */
    @JvmStatic
    fun checkPermission(activity: FragmentActivity, fragment: Fragment, id: Long, requestCode: Int): Boolean {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        val dlg = ActionDialogFragment()
        val args = Bundle()
        args.putString("title", activity.getString(R.string.note))
        args.putCharSequence("msg_cs", activity.getText(R.string.permission_ext_storage_note))
        args.putBoolean("bt.neg.visible", false)
        args.putInt("action", requestCode)
        args.putParcelable("returnData", Intent().putExtra(BaseColumns._ID, id))
        dlg.arguments = args
        dlg.setTargetFragment(fragment, requestCode)
        DialogUtils.showDialogFromFragment(fragment, dlg)
        return false
    }
}
