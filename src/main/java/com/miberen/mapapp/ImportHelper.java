/*
 * Starts file imports from a hosting activity through one shared instance. Each public entry point
 * first checks an optional feature, then asks for read-storage permission if it is missing, and
 * only then opens a picker. On Android N and above the picker is the system document picker; older
 * devices get FileBrowseActivity with an extension filter. The host must pass permission results
 * to onPermissionResult and activity results to onActivityResult. Those methods send backup files
 * to RestoreActivity and other files to ImportActivity, and after a browser pick they store the
 * chosen folder in the activity's preferences.
 */
package com.miberen.mapapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.miberen.mapapp.util.FileBrowseActivity;
import com.miberen.mapapp.util.PrefsUtils;
import com.miberen.mapapp.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper utilities for importing files.
 */
public final class ImportHelper {

    /**
     * Request codes tell onActivityResult which picker returned. They must differ from each other
     * and from codes the host activity handles itself, or results would be routed to the wrong
     * place.
     */
    private static final int REQUEST_FILE_BROWSE = 9845;
    private static final int REQUEST_OPEN_DOCUMENT = 9846;

    /**
     * Request code for the storage permission prompt, matched in onPermissionResult.
     */
    private static final int REQUEST_PERMISSION = 34587;

    /**
     * Eager singleton; the private constructor prevents other instances.
     */
    public static final ImportHelper INSTANCE = new ImportHelper();

    private ImportHelper() {
        //no instance
    }

    /**
     * Get the MIME types from the extensions to be used by the document picker activity.
     *
     * @param extensions The file extensions.
     * @return The MIME types.
     */
    private List<String> getImportMimeTypes(String[] extensions) {
        // Mapped MIME types come first and are skipped when the mapping returns null. Three
        // generic XML and text types are then appended, so the list is never empty; with a null
        // mapping it holds just those three.
        ArrayList<String> list = new ArrayList<>();
        String[] mimeTypes = ShareHelper.INSTANCE.getMimeTypes(extensions);
        if (mimeTypes != null) {
            for (String t : mimeTypes) {
                list.add(t);
            }
        }
        // also add some other MIME types
        list.add("application/xml");
        list.add("text/plain");
        list.add("text/xml");
        return list;
    }

    private void startImportActivity(FragmentActivity ctx, Uri uri) {
        // The chosen URI travels as intent data, and ImportActivity starts without returning a
        // result here.
        Intent intent = new Intent(ctx, ImportActivity.class);
        intent.setData(uri);
        ctx.startActivity(intent);
    }

    private void startDocumentPicker(FragmentActivity ctx, List<String> mimeTypes) {
        // OPENABLE limits the picker to documents that can be opened as streams. The wildcard type
        // shows every file type.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        ctx.startActivityForResult(intent, REQUEST_OPEN_DOCUMENT);
    }

    private void startFileBrowser(FragmentActivity ctx, String[] extensions) {
        // The start folder is read from the activity-scoped key last_import_dir, which
        // onActivityResult writes after a browser pick. On first use it falls back to the parent
        // of the external storage directory.
        SharedPreferences prefs = ctx.getPreferences(Context.MODE_PRIVATE);
        String startDir = prefs.getString("last_import_dir", Environment.getExternalStorageDirectory().getParent());
        Intent intent = new Intent(ctx, FileBrowseActivity.class);
        intent.setAction("de.miberen.tilemapview.util.PICK_FILE");
        intent.putExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY", extensions);
        intent.putExtra("start.dir", startDir);
        // The hint text is the extension list joined by StringUtils.join.
        intent.putExtra("de.miberen.tilemapview.util.HINTTEXT", StringUtils.join(extensions));
        ctx.startActivityForResult(intent, REQUEST_FILE_BROWSE);
    }

    private boolean supportsDocumentPicker() {
        // API 24 (N) and above use the document picker; older devices use the in-app browser.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    private boolean isBackupUri(Uri uri) {
        // Backups are recognised only by the .atlbackup path suffix, and a null URI is never a
        // backup.
        return uri != null && uri.getPath().endsWith(".atlbackup");
    }

    private void launchSimplePicker(FragmentActivity ctx) {
        // The simple picker passes no MIME list. On older devices it offers ALL_EXTENSIONS.
        if (supportsDocumentPicker()) {
            startDocumentPicker(ctx, null);
        } else {
            startFileBrowser(ctx, ImportActivity.ImportActivityCompanion.getALL_EXTENSIONS());
        }
    }

    private void launchWaypointPicker(FragmentActivity ctx) {
        String[] exts = ImportActivity.ImportActivityCompanion.getALL_EXTENSIONS();
        if (supportsDocumentPicker()) {
            startDocumentPicker(ctx, getImportMimeTypes(exts));
        } else {
            startFileBrowser(ctx, exts);
        }
    }

    private void launchTrackPicker(FragmentActivity ctx) {
        String[] exts = ImportActivity.ImportActivityCompanion.getIMPORT_EXTENSIONS();
        if (supportsDocumentPicker()) {
            startDocumentPicker(ctx, getImportMimeTypes(exts));
        } else {
            startFileBrowser(ctx, exts);
        }
    }

    private void launchRoutePicker(FragmentActivity ctx) {
        String[] exts = ImportActivity.ImportActivityCompanion.getPICKER_EXTENSIONS();
        if (supportsDocumentPicker()) {
            startDocumentPicker(ctx, getImportMimeTypes(exts));
        } else {
            startFileBrowser(ctx, exts);
        }
    }

    private boolean requestStoragePermission(FragmentActivity ctx) {
        // Returns true when a permission prompt was started, which happens on API 23+ while
        // READ_EXTERNAL_STORAGE is not granted. The caller must then stop, because the picker is
        // opened later from onPermissionResult. Returns false when permission is already held or
        // the device is below M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ctx,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
            return true;
        }
        return false;
    }

    private boolean checkDataAccess(FragmentActivity ctx) {
        // When the optional feature is absent, a generic message dialog is shown and the import is
        // abandoned.
        if (!AppUtils.INSTANCE.hasOptionalFeature(ctx)) {
            AppUtils.INSTANCE.showGenericMessageDialog(ctx);
            return false;
        }
        return true;
    }

    /**
     * Start the import process with a simple file picker.
     *
     * @param ctx The activity.
     */
    public void startImport(FragmentActivity ctx) {
        // The feature check runs first so no permission prompt appears for an import that cannot
        // run. If a prompt starts, this call ends and the picker opens after the permission result
        // arrives.
        if (!checkDataAccess(ctx)) return;
        if (requestStoragePermission(ctx)) return;
        launchSimplePicker(ctx);
    }

    /**
     * Process the result of a permission request for storage access.
     *
     * @param ctx         The activity.
     * @param requestCode The request code.
     * @return true if the result was handled, else false.
     */
    public boolean onPermissionResult(FragmentActivity ctx, int requestCode) {
        // Only the request code is checked, so the simple picker opens here even when the
        // waypoint, track or route import asked for permission.
        if (requestCode == REQUEST_PERMISSION) {
            launchSimplePicker(ctx);
            return true;
        }
        return false;
    }

    /**
     * Handle the result of the file pickers.
     *
     * @param ctx         The activity.
     * @param requestCode The request code.
     * @param resultCode  The result code.
     * @param data        The intent data containing the file URI.
     * @return true if the result was handled, else false.
     */
    public boolean onActivityResult(FragmentActivity ctx, int requestCode, int resultCode, Intent data) {
        // Cancelled results and null data fall through to false, leaving them for other handlers.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            // The backup check runs before the request-code check, so a backup chosen in either
            // picker goes to RestoreActivity under the extra backup_file_uri.
            if (isBackupUri(uri)) {
                Intent intent = new Intent(ctx, RestoreActivity.class);
                intent.putExtra("backup_file_uri", uri);
                ctx.startActivity(intent);
                return true;
            }
            // A browser result's URI path is a file path, so its parent is stored for the next
            // browse. For example, /sdcard/Download/trip.gpx stores /sdcard/Download.
            if (requestCode == REQUEST_FILE_BROWSE) {
                SharedPreferences prefs = ctx.getPreferences(Context.MODE_PRIVATE);
                File selected = new File(uri.getPath());
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("last_import_dir", selected.getParent());
                PrefsUtils.applyChanges(ed);
                startImportActivity(ctx, uri);
                return true;
            } else if (requestCode == REQUEST_OPEN_DOCUMENT) {
                startImportActivity(ctx, uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Import waypoints only.
     *
     * @param ctx The activity.
     */
    public void importWaypoints(FragmentActivity ctx) {
        // Same check order as startImport. Only the extension set differs: waypoints use
        // ALL_EXTENSIONS, tracks IMPORT_EXTENSIONS and routes PICKER_EXTENSIONS.
        if (!checkDataAccess(ctx)) return;
        if (requestStoragePermission(ctx)) return;
        launchWaypointPicker(ctx);
    }

    /**
     * Import tracks only.
     *
     * @param ctx The activity.
     */
    public void importTracks(FragmentActivity ctx) {
        if (!checkDataAccess(ctx)) return;
        if (requestStoragePermission(ctx)) return;
        launchTrackPicker(ctx);
    }

    /**
     * Import routes only.
     *
     * @param ctx The activity.
     */
    public void importRoutes(FragmentActivity ctx) {
        if (!checkDataAccess(ctx)) return;
        if (requestStoragePermission(ctx)) return;
        launchRoutePicker(ctx);
    }
}
