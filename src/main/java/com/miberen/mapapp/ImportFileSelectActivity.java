/*
 * Opens the file browser in the last import directory, or by default in the parent of external
 * storage, filtered to the import file extensions. When a file is picked, its parent directory is
 * saved as the next start directory and its URI is handed to ImportActivity, after which this
 * activity finishes.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;

import com.miberen.mapapp.util.FileBrowseActivity;
import com.miberen.mapapp.util.PrefsUtils;
import com.miberen.mapapp.util.StringUtils;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Lets the user select a file and hands it over to the import activity.
 */
public final class ImportFileSelectActivity extends AppCompatActivity {

    private static final int REQUEST_FILE_IMPORT_SELECT = 123;
    public static final Companion companion = new Companion(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the feature is missing, a message dialog is shown, but the file selection still
        // starts.
        if (!AppUtils.INSTANCE.hasOptionalFeature((Context) this)) {
            AppUtils.INSTANCE.showGenericMessageDialog((FragmentActivity) this);
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        Intrinsics.checkExpressionValueIsNotNull(externalStorageDirectory, "Environment.getExternalStorageDirectory()");
        // The last import directory is kept in this activity's private preferences.
        String startDir = prefs.getString("last_import_dir", externalStorageDirectory.getParent());

        Intent selectIntent = new Intent(this, FileBrowseActivity.class);
        selectIntent.setAction("de.miberen.tilemapview.util.PICK_FILE");
        selectIntent.putExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY", ImportActivity.ImportActivityCompanion.getIMPORT_EXTENSIONS());
        selectIntent.putExtra("start.dir", startDir);
        selectIntent.putExtra("de.miberen.tilemapview.util.HINTTEXT", StringUtils.formatExtensions(ImportActivity.ImportActivityCompanion.getIMPORT_EXTENSIONS()));

        startActivityForResult(selectIntent, REQUEST_FILE_IMPORT_SELECT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, including a cancel, is ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_FILE_IMPORT_SELECT:
                if (data != null) {
                    Uri uri = data.getData();
                    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                    if (uri == null) {
                        Intrinsics.throwNpe();
                    }

                    // The parent of the chosen path is stored so the next selection starts in the
                    // same directory.
                    String dataPath = uri.getPath();
                    File importFile = new File(dataPath);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last_import_dir", importFile.getParent());
                    PrefsUtils.applyEditor(editor);

                    Intent importIntent = new Intent(this, ImportActivity.class);
                    importIntent.setData(uri);
                    startActivity(importIntent);
                    finish();
                }

            // The case above falls through to here, which only breaks.
            default:
                break;
        }

    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
