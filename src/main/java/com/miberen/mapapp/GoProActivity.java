package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.miberen.mapapp.util.AppLog;

import kotlin.jvm.internal.Intrinsics;

/**
 * Activity that opens the store page of the full version of this map application.
 */
public final class GoProActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            StringBuilder sb = null;
            ProviderTypes.Provider provider = ProviderConstants.defaultProvider;
            if(provider != null){
                // Only AMAZON picks a prefix; any other provider, or none, falls back to the
                // market scheme below.
                switch(provider){
                    case AMAZON:
                        sb = new StringBuilder("http://www.amazon.com/gp/mas/dl/android?p=");
                        break;
                }
            }

            if(sb == null){
                sb = new StringBuilder("market://details?id=");
            }

            Context applicationContext = getApplicationContext();
            Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
            String pkgName = applicationContext.getPackageName();
            Intrinsics.checkExpressionValueIsNotNull(pkgName, "pkgName");

            // Everything from the first ".free" onward is dropped, so "com.x.free" becomes
            // "com.x"; a name without it is used unchanged.
            int idx = pkgName.indexOf(".free");
            String path = idx != -1 ? pkgName.substring(0, idx) : pkgName;
            sb.append(path);

            Uri uri = Uri.parse(sb.toString());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }catch(Exception e) {
            AppLog.logException(e);
            Toast.makeText((Context) this, (CharSequence) e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
