package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.miberen.mapapp.util.AppLog;

/**
 * To make rating easy, we forward the user to the listing of this app on the store.
 */
public final class RatingForwardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens the store listing and finishes at once, so this activity never shows a screen of
        // its own.
        companion.openStoreListing(this);

        finish();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Open the listing on the respective store. Supported so far is only Google Play store and Amazon store.
         *
         * @param ctx The Context to use for opening the detail view.
         */
        public final void openStoreListing(Context ctx) {
            try {
                String start;
                ProviderTypes.Provider provider = ProviderConstants.defaultProvider;
                // A null or unrecognised provider falls back to the Google Play market URI.
                if (provider != null) {
                    switch (provider) {
                        case GOOGLE:
                            start = "market://details?id=";
                            break;

                        case AMAZON:
                            start = "http://www.amazon.com/gp/mas/dl/android?p=";
                            break;

                        default:
                            start = "market://details?id=";
                            break;
                    }
                } else {
                    start = "market://details?id=";
                }

                // The listing is looked up by the application's package name.
                Uri uri = Uri.parse(start + ctx.getApplicationContext().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Starts only if some app can handle the URI, since startActivity would throw
                // otherwise. If none can, nothing is shown.
                if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(intent);
                }

            } catch (Exception e) {
                AppLog.logException(e);
                Toast.makeText(ctx, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static final Companion companion = new Companion();

}
