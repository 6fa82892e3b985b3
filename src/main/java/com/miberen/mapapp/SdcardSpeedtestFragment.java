/*
 * Fragment that shows, in a text view of its inflated layout, the path of a Uri passed in its
 * arguments under the key "pUri".
 */
package com.miberen.mapapp;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class SdcardSpeedtestFragment extends Fragment {
    public static final SdcardSpeedtestFragment.Companion companion = new SdcardSpeedtestFragment.Companion();
    private Uri pathUri;
    private TextView tvPath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.getArguments() != null) {
            Bundle args = this.getArguments();

            // Without the key, pathUri keeps its earlier value, which is null on first creation,
            // and the text view keeps its layout text.
            if (args.containsKey("pUri")) {
                this.pathUri = (Uri) args.getParcelable("pUri");
            }
        }

        View v = inflater.inflate(R.layout.frag_sdcard_speedtest, container, false);
        this.tvPath = (TextView) v.findViewById(R.id.tv_path);
        if (this.pathUri != null) {
            this.tvPath.setText(this.pathUri.getPath());
        }

        return v;
    }

    /**
     * Has no members besides its private constructor; its one instance is held in the static
     * companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
