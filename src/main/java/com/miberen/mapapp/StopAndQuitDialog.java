/*
 * Builds the dialog shown before stopping and quitting, listing what the tracking service of the
 * host TileMapActivity is still doing. buildOptionList turns the service's state flags into
 * integer codes, and OptionAdapter draws each code as an icon and a label. While recording, only
 * that entry is listed and the dialog offers just OK with the stop hint shown. Otherwise it offers
 * Cancel and "stop and quit", which calls the activity's stopAndQuit. onCreateDialog must call
 * buildOptionList before reading trackingActive, because that call is what sets it.
 */
package com.miberen.mapapp;

import kotlin.jvm.internal.DefaultConstructorMarker;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ViewUtil;

import java.util.ArrayList;

public final class StopAndQuitDialog extends DialogFragment {
    public static final Companion COMPANION = new Companion(null);
    /**
     * Set by buildOptionList when recording is on; onCreateDialog reads it afterwards to choose
     * the buttons.
     */
    private boolean trackingActive;
    
    public StopAndQuitDialog() {
        super();
    }
    
    private ArrayList<Integer> buildOptionList() {
        ArrayList result;
        int serviceFlags;
        result = new ArrayList();
    
        try {
            Activity activity = getActivity();
            TileMapActivity tma = (TileMapActivity) activity;
            ITrackingService ts = tma.getTrackingService();
        
            // A missing service counts as no flags, which gives an empty list.
            if (ts != null) {
                serviceFlags = ts.getStateFlags();
            } else {
                serviceFlags = 0;
            }
            // Recording excludes every other entry. Recording plus goto yields [64], while goto
            // plus route without recording yields [128, 256].
            if (LayerUtils.hasFlag(serviceFlags, TrackingService.FLAG_RECORDING)) {
                result.add(Integer.valueOf(64));
                trackingActive = true;
            } else {
                if (LayerUtils.hasFlag(serviceFlags, TrackingService.FLAG_GOTO)) {
                    result.add(Integer.valueOf(128));
                }
                if (LayerUtils.hasFlag(serviceFlags, TrackingService.FLAG_ROUTE)) {
                    result.add(Integer.valueOf(256));
                }
                if (LayerUtils.hasFlag(serviceFlags, TrackingService.FLAG_FOLLOW_NETWORK | TrackingService.FLAG_FOLLOW_GPS)) {
                    result.add(Integer.valueOf(512));
                }
                if (LayerUtils.hasFlag(serviceFlags, TrackingService.FLAG_RECORD_WAITING | TrackingService.FLAG_LOCATE_WAITING_GPS
                        | TrackingService.FLAG_LOCATE_WAITING | TrackingService.FLAG_GOTO_WAITING | TrackingService.FLAG_ROUTE_WAITING)) {
                    // Waiting states add code 16, which getView has no case for, so that row keeps
                    // the layout's own icon and text.
                    result.add(Integer.valueOf(16));
                }
            }
        } catch (java.lang.Exception e) {
            AppLog.logException(e);
        }
        return result;
    }
    
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dlg;
        ListView lv;
        AlertDialog.Builder builder;
        View view;
        LayoutInflater inflater;
        java.util.ArrayList options;
    
        builder = new AlertDialog.Builder(getContext());
        Activity activity = getActivity();
        inflater = activity.getLayoutInflater();
        view = inflater.inflate(R.layout.list_exitnotidle, null);
        builder.setView(view);

        lv = (ListView) view.findViewById(R.id.listview);
        // The builder's context carries the dialog theme, so the list rows are styled like the
        // dialog.
        Context context = builder.getContext();
        options = buildOptionList();
        lv.setAdapter(new OptionAdapter(context, inflater, options));
    
        if (trackingActive) {
            // A null listener means OK only closes the dialog.
            builder.setPositiveButton(android.R.string.ok, null);
            View tv = view.findViewById(R.id.tv_stop);
            tv.setVisibility(View.VISIBLE);
        } else {
            builder.setNegativeButton(getString(android.R.string.cancel), null);
            builder.setPositiveButton(
                    getString(R.string.stop_and_quit),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // By click time the fragment may be detached or the activity finishing
                            // or destroyed; stopAndQuit is called only when none of these applies.
                            FragmentActivity act = getActivity();
                            if (act != null && !act.isFinishing()
                                    && !ViewUtil.INSTANCE.isActivityDestroyed(act)
                                    && act instanceof TileMapActivity) {
                                ((TileMapActivity) act).stopAndQuit();
                            }
                        }
                    }
            );
        }
        dlg = builder.create();
        return dlg;
    }
    
    public static final class Companion {
        private Companion() {
            super();
        }
        
        /**
         * True when LayerUtils.hasFlag accepts 64 or 1920, which combines 128, 256, 512 and 1024.
         */
        public final boolean hasActiveFlags(int serviceFlags) {
            if (LayerUtils.hasFlag(serviceFlags, TrackingService.FLAG_RECORDING)) {
                return true;
            }
            return LayerUtils.hasFlag(serviceFlags, TrackingService.FLAG_GOTO | TrackingService.FLAG_ROUTE | TrackingService.FLAG_FOLLOW_NETWORK | TrackingService.FLAG_FOLLOW_GPS);
        }

        public Companion(DefaultConstructorMarker kDefConstrMarker) {
            this();
        }
    }
    
    private static final class OptionAdapter extends ArrayAdapter<Integer> {
        private final LayoutInflater inflater;
        
        public OptionAdapter(Context context, LayoutInflater inflater, ArrayList<Integer> items) {
            // The resource id -1 is never used, because getView inflates its own row layout.
            super(context, -1, items);
            this.inflater = inflater;
        }
        
        public View getView(int i, View convertView, ViewGroup parent) {
            int resId;
            // A new row is inflated on every call; convertView is not reused.
            View v = inflater.inflate(R.layout.listitem_exitnotidle, parent, false);
            ImageView iv = (ImageView) v.findViewById(R.id.iv_op);
            TextView tv = (TextView) v.findViewById(R.id.tv_op);
            Integer item = getItem(i);
            switch (item.intValue()) {
                case 64: {
                    iv.setImageResource(R.drawable.jk_tb_track_record_active_vector);
                    resId = R.string.track_record;
                    break;
                }
                case 128: {
                    iv.setImageResource(R.drawable.jk_tb_goto_active_vector);
                    resId = R.string.goto_active;
                    break;
                }
                case 256: {
                    iv.setImageResource(R.drawable.jk_tb_routing_active_vector);
                    resId = R.string.routing_active;
                    break;
                }
                case 512: {
                    iv.setImageResource(R.drawable.jk_tb_locate_me_active_vector);
                    resId = R.string.follow_position;
                    break;
                }
                // An unknown code returns the row without setting an image or text.
                default:
                    return v;
            }
            tv.setText(resId);
            return v;
        }
    }
}
