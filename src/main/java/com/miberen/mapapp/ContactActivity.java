/*
 * Opens the mail app with a support address and a subject of the app name plus version, then
 * closes itself. If no app can handle it, a toast shows the error and it is logged. The finally
 * block makes the activity finish in both cases.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.miberen.mapapp.util.AppLog;

public final class ContactActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent i = new Intent(Intent.ACTION_SENDTO);

            StringBuilder sb = new StringBuilder(getString(R.string.app_name))
                    .append(" ")
                    .append(AppUtils.INSTANCE.getAppVersionName(this));

            i.setData(Uri.parse("mailto:support@mapapp.example?subject=" + sb.toString()));
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            AppLog.logException(e);
        } finally {
            finish();
        }
    }

}
