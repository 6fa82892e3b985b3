/*
 * Activity base that tracks unsaved changes in a dirty flag and offers saving both as an
 * always-shown toolbar item and through a confirm dialog on leaving. Back and the up button both
 * go through confirmExit. With no changes the activity finishes; otherwise an ActionDialogFragment
 * asks whether to save or discard, and its answer comes back through the ResultListener callbacks
 * under code 1609. Subclasses implement onSave and call markDirty or setDirty as edits happen.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.miberen.mapapp.dialog.ActionDialogFragment;

/**
 * Base class for activities that need a save option.
 * Available options: "save", "discard changes"
 */
public abstract class SaveableActivity extends AppCompatActivity implements ActionDialogFragment.ResultListener {

    public static final Companion Companion = new Companion();
    /**
     * Drives both the enabled state of the save item and whether leaving needs confirmation.
     */
    private boolean dirty;

    /**
     * Set the dirty flag (if changed).
     * Also invalidate the options menu.
     *
     * @param dirty The new state of the dirty flag.
     */
    public final void setDirty(boolean dirty) {
        // Only a real change rebuilds the menu, so that onPrepareOptionsMenu runs again and
        // enables or disables the save item.
        if (this.dirty != dirty) {
            this.dirty = dirty;
            invalidateOptionsMenu();
        }
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void markDirty() {
        setDirty(true);
    }

    @Override
    public void onDismiss(int requestCode) {

    }

    @Override
    public void onNeutral(int requestCode) {

    }

    /**
     * Choosing save in the exit dialog calls onSave; this method itself does not finish the
     * activity.
     */
    @Override
    public void onPositive(int requestCode, Intent data) {
        switch (requestCode) {
            case 1609:
                onSave();

            default:
                break;
        }
    }

    /**
     * Choosing discard in the exit dialog closes the activity without saving.
     */
    @Override
    public void onNegative(int requestCode, Intent data) {
        switch (requestCode) {
            case 1609:
                // there was a negative button on the confirm discard dlg;
                finish();

            default:
                break;
        }
    }

    /**
     * Called when the changes should be saved.
     */
    public abstract void onSave();

    private void confirmExit() {
        if (dirty) {
            ActionDialogFragment dialog = new ActionDialogFragment();
            Bundle args = new Bundle();
            args.putString("bt.pos.txt", getString(R.string.save));
            args.putString("bt.neg.txt", getString(R.string.discard));
            args.putString("title", getString(R.string.dlg_save_changes_title));
            args.putString("msg", getString(R.string.dlg_save_changes_msg));
            // 1609 is both the dialog's request code and the id of the save menu item
            args.putInt("action", 1609);
            dialog.setArguments(args);

            DialogUtils.showDialogIfAlive(this, dialog);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSupportActionBar returns null when the theme has no action bar, so subclasses need a
        // theme that provides one.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 1609, Menu.NONE, R.string.save)
                .setIcon(R.drawable.jk_tb_save_state)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                confirmExit();
                return true;

            case 1609:
                // A press while nothing has changed is consumed but does nothing;
                // onPrepareOptionsMenu keeps the item disabled in that state.
                if (dirty) {
                    onSave();
                }
                return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // findItem returns null if the menu lacks the save item, hence the check.
        MenuItem miSave = menu.findItem(1609);
        if (miSave != null) {
            miSave.setEnabled(dirty);
        }

        return true;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
