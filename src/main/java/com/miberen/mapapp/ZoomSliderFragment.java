/*
 * Lets the user set the map's zoom level and display scale with two sliders and return both to
 * their starting values with an undo button. onCreate captures the starting zoom and scale from
 * the first map view, or restores them from the saved bundle. onActivityCreated then switches the
 * host's toolbar and datafield, binds the sliders through SliderBinder and installs listeners that
 * pass user drags to the activity and redraw the map. onActivityCreated uses the views that
 * onCreateView looks up, so it must come after it, and onDestroyView puts the host's toolbar, zoom
 * controls and datafield back. A static flag, read through Companion, tells other code whether a
 * panel view currently exists.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miberen.mapapp.ui.SliderBinder;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Zoom and scale slider panel for the map. It requires a TileMapActivity host: the activity is
 * cast to it, and its toolbar, zoom controls and datafield are switched while this panel is shown.
 */
public final class ZoomSliderFragment extends Fragment {

    /**
     * These views are all looked up in onCreateView; each read below throws if that lookup has not
     * happened yet.
     */
    private SeekBar scaleSB;
    private TextView scaleValTV;
    private TextView scaleMaxTV;
    private View scaleContainer;
    private TextView scaleMinTV;
    private TextView zoomValueTV;
    private TextView zoomMaxTV;
    private TextView zoomMinTV;
    private SeekBar zoomSB;
    private com.miberen.mapapp.ui.SliderBinder.Binding scaleSlider;
    private com.miberen.mapapp.ui.SliderBinder.Binding zoomSlider;
    /**
     * Whole zoom levels taken from the tile cache or the saved bundle; they set the zoom slider's
     * range and end labels and are saved for recreation.
     */
    private int zoomMin;
    private int zoomMax;
    /**
     * Current scale: it starts at the captured or restored value, follows each scale drag and each
     * undo, and is saved under "bkey.scale".
     */
    private float baseScale;
    /**
     * Set in onCreate on both the fresh and the restored path; undo and onSaveInstanceState read
     * it.
     */
    private ZoomSliderFragment.ZoomUndoState zoomUndo;
    private ImageButton undoButton;
    /**
     * Ensures the undo button fades in only once per change series. It is reset after an undo so
     * the next drag shows it again.
     */
    private boolean undoButtonShown;
    /**
     * Static, so it is shared by every instance. It is true between onCreateView and onDestroyView
     * of the most recent instance, and Companion.isVisible reads it.
     */
    private static boolean visible;

    /**
     * Called from both sliders' onStopTrackingTouch, so the first finished drag on either slider
     * reveals the button, and later drags do nothing until an undo clears the flag.
     */
    private final void showUndoButton() {
        if (!this.undoButtonShown) {
            ViewHelper viewHelper = ViewHelper.INSTANCE;
            Context activity = this.getActivity();
            ImageButton button = this.undoButton;
            if (button == null) {
                Intrinsics.throwUninitializedPropertyAccessException("undoButton");
            }

            viewHelper.fadeIn(activity, button);
            this.undoButtonShown = true;
        }
    }

    /**
     * Used for the initial scale, each scale drag and each undo, so the label always matches
     * baseScale.
     */
    private final void updateScaleLabel(float scale) {
        TextView label = this.scaleValTV;
        if (label == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scaleValTV");
        }

        // Produces, for example, "1.5x" for 1.5 and "2.0x" for 2.0.
        label.setText(scale + "x");
    }

    /**
     * Shared by the zoom listener and the undo handler; throws if onCreateView has not bound the
     * view.
     */
    private final TextView getZoomValueTV() {
        TextView label = this.zoomValueTV;
        if (label == null) {
            Intrinsics.throwUninitializedPropertyAccessException("zoomValTV");
        }

        return label;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");

        // The view is not attached here; the fragment manager adds the returned root to the
        // container.
        View v = inflater.inflate(R.layout.zoomslider_fragment, container, false);
        View found = v.findViewById(R.id.tv_zoom_min);
        Intrinsics.checkExpressionValueIsNotNull(found, "v.findViewById(R.id.tv_zoom_min)");
        this.zoomMinTV = (TextView) found;
        found = v.findViewById(R.id.tv_zoom_max);
        Intrinsics.checkExpressionValueIsNotNull(found, "v.findViewById(R.id.tv_zoom_max)");
        this.zoomMaxTV = (TextView) found;
        found = v.findViewById(R.id.zoomlevel_val);
        Intrinsics.checkExpressionValueIsNotNull(found, "v.findViewById(R.id.zoomlevel_val)");
        this.zoomValueTV = (TextView) found;
        found = v.findViewById(R.id.sb_zoom);
        Intrinsics.checkExpressionValueIsNotNull(found, "v.findViewById(R.id.sb_zoom)");
        this.zoomSB = (SeekBar) found;
        found = v.findViewById(R.id.scale_container);
        Intrinsics.checkExpressionValueIsNotNull(found, "v.findViewById(R.id.scale_container)");
        this.scaleContainer = found;
        found = v.findViewById(R.id.tv_scale_min);
        Intrinsics.checkExpressionValueIsNotNull(found, "v.findViewById(R.id.tv_scale_min)");
        this.scaleMinTV = (TextView) found;
        found = v.findViewById(R.id.tv_scale_max);
        Intrinsics.checkExpressionValueIsNotNull(found, "v.findViewById(R.id.tv_scale_max)");
        this.scaleMaxTV = (TextView) found;
        found = v.findViewById(R.id.scale_val);
        Intrinsics.checkExpressionValueIsNotNull(found, "v.findViewById(R.id.scale_val)");
        this.scaleValTV = (TextView) found;
        found = v.findViewById(R.id.sb_scale);
        Intrinsics.checkExpressionValueIsNotNull(found, "v.findViewById(R.id.sb_scale)");
        this.scaleSB = (SeekBar) found;
        ((ImageButton) v.findViewById(R.id.bt_close)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Without a fragment manager, for example after detaching, this throws. Removing
                // the fragment leads to onDestroyView, which restores the host's toolbar, zoom
                // controls and datafield.
                FragmentManager fragmentManager = ZoomSliderFragment.this.getFragmentManager();
                if (fragmentManager == null) {
                    Intrinsics.throwNpe();
                }

                fragmentManager.beginTransaction().remove(ZoomSliderFragment.this).commit();
            }
        });
        found = v.findViewById(R.id.bt_undo);
        Intrinsics.checkExpressionValueIsNotNull(found, "v.findViewById(R.id.bt_undo)");
        this.undoButton = (ImageButton) found;
        // The dip3 dimension is turned into whole pixels for the current screen density.
        int margin = this.getResources().getDimensionPixelSize(R.dimen.dip3);
        // Margins are set on the left, top and right only.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, 0);
        Intrinsics.checkExpressionValueIsNotNull(v, "v");
        v.setLayoutParams(layoutParams);
        // Cleared again in onDestroyView. Together these bracket the period in which the panel is
        // shown.
        visible = true;
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        visible = false;
        // Reverses the toolbar, zoom-control and datafield changes made in onActivityCreated.
        TileMapActivity activity = (TileMapActivity) this.getActivity();
        if (activity == null) {
            Intrinsics.throwNpe();
        }

        activity.showToolbar();
        activity.hideZoomControls();
        activity.showDatafield();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float scaleFromBundle;
        // A fresh panel captures the map's current state as the undo target. A recreated panel
        // restores the target captured when the panel first opened, not the state at the time of
        // saving.
        if (savedInstanceState == null) {
            TileMapActivity tma = (TileMapActivity) this.getActivity();
            if (tma == null) {
                Intrinsics.throwNpe();
            }

            ScreenTileMapView screenTileMapView =
                    (ScreenTileMapView) tma.getMapView(0);
            if (screenTileMapView == null) {
                Intrinsics.throwNpe();
            }

            this.zoomUndo = new ZoomUndoState(screenTileMapView.getZoomLevel(), screenTileMapView.getBaseScale());
            // On a fresh start baseScale equals the undo scale, so the scale slider starts where
            // undo would return.
            scaleFromBundle = screenTileMapView.getBaseScale();
        } else {
            int savedZoom = savedInstanceState.getInt("bkey.zoomundo.zoom");
            float savedScale = savedInstanceState.getFloat("bkey.zoomundo.scale");
            this.zoomUndo = new ZoomSliderFragment.ZoomUndoState(savedZoom, savedScale);
            // Keys missing from the bundle read as 0. onSaveInstanceState always writes these
            // keys, because zoomUndo is set here before any save.
            scaleFromBundle = savedInstanceState.getFloat("bkey.scale");
        }

        this.baseScale = scaleFromBundle;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TileMapActivity activity = (TileMapActivity) this.getActivity();
        if (activity == null) {
            Intrinsics.throwNpe();
        }
        activity.hideToolbar();
        activity.showZoomControls();
        activity.hideDatafield();

        // The same map view that onCreate read; its current zoom seeds the slider and the middle
        // label, and its availability decides whether the scale slider appears.
        ScreenTileMapView mapView =
                (ScreenTileMapView) activity.getMapView(0);
        int minZoom;
        // Zoom bounds come from the tile cache only on first creation. After recreation, the saved
        // bounds are reused.
        if (savedInstanceState == null) {
            if (mapView == null) {
                Intrinsics.throwNpe();
            }
            TileProvider tc = mapView.getTileCache();
            // For example, a cache with bounds 3 and 18 labels the ends 3 and 18, and the slider
            // is bound from 3 to 18 in steps of 1.
            minZoom = tc.getMinZoom();
            int maxZoom = tc.getMaxZoom();
            this.zoomMin = minZoom;
            this.zoomMax = maxZoom;
        } else {
            minZoom = savedInstanceState.getInt("zoom_min");
            int maxZoom = savedInstanceState.getInt("zoom_max");
            this.zoomMin = minZoom;
            this.zoomMax = maxZoom;
        }

        SliderBinder binder = SliderBinder.instance;
        SeekBar bar = this.zoomSB;
        if (bar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("zoomSB");
        }

        float min = (float) this.zoomMin;
        float max = (float) this.zoomMax;
        if (mapView == null) {
            Intrinsics.throwNpe();
        }
        // Integer zoom steps between zoomMin and zoomMax, starting at the map's current zoom.
        this.zoomSlider = binder.bind(bar, min, max, 1.0F, (float) mapView.getZoomLevel());

        // Zoom listener: each user drag step applies the zoom at once, and releasing the slider
        // reveals the undo button.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");

                // Only user drags are applied to the map. Programmatic setValue calls, such as
                // undo, do not come through here, which is why undo sets the map zoom itself.
                if (fromUser) {
                    SliderBinder.Binding slider = ZoomSliderFragment.this.zoomSlider;
                    if (slider == null) {
                        Intrinsics.throwNpe();
                    }

                    // The float value is cast to int, dropping any fraction, so 12.0 becomes zoom
                    // 12.
                    int zoom = (int) slider.getValue();
                    ZoomSliderFragment.this.getZoomValueTV().setText(String.valueOf(zoom));
                    // The host applies the zoom, and invalidate schedules a redraw of the map view
                    // with it.
                    activity.setZoomLevel(zoom);
                    mapView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");

                // Undo appears only after a finished drag, not on each progress step.
                ZoomSliderFragment.this.showUndoButton();
            }
        };
        bar = this.zoomSB;
        if (bar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("zoomSB");
        }

        bar.setOnSeekBarChangeListener(listener);
        TextView label = this.zoomMinTV;
        if (label == null) {
            Intrinsics.throwUninitializedPropertyAccessException("zoomMin");
        }

        // The end labels show the bounds and the middle label the map's current zoom, which is
        // also the slider's starting value.
        label.setText(String.valueOf(this.zoomMin));
        label = this.zoomMaxTV;
        if (label == null) {
            Intrinsics.throwUninitializedPropertyAccessException("zoomMax");
        }

        label.setText(String.valueOf(this.zoomMax));
        label = this.zoomValueTV;
        if (label == null) {
            Intrinsics.throwUninitializedPropertyAccessException("zoomValTV");
        }

        label.setText(String.valueOf(mapView.getZoomLevel()));
        // Whether the scale slider is shown and bound depends only on this check, made once per
        // onActivityCreated.
        boolean isScalingAvailable = mapView.isAvailable();
        View container = this.scaleContainer;
        if (container == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scaleContainer");
        }

        // When scaling is not available, the scale slider is never bound and scaleSlider stays null.
        container.setVisibility((isScalingAvailable ? View.VISIBLE : View.GONE));
        if (isScalingAvailable) {
            label = this.scaleMinTV;
            if (label == null) {
                Intrinsics.throwUninitializedPropertyAccessException("scaleMin");
            }

            // The fixed end labels 1.0 and 4.0 match the range bound below.
            label.setText(String.valueOf(1.0F));
            label = this.scaleMaxTV;
            if (label == null) {
                Intrinsics.throwUninitializedPropertyAccessException("scaleMax");
            }

            label.setText(String.valueOf(4.0F));
            this.updateScaleLabel(this.baseScale);
            binder = SliderBinder.instance;
            bar = this.scaleSB;
            if (bar == null) {
                Intrinsics.throwUninitializedPropertyAccessException("scaleSB");
            }

            // The scale runs from 1.0 to 4.0 in steps of 0.1, starting at the base scale captured
            // in onCreate or restored from the bundle.
            this.scaleSlider = binder.bind(bar, 1.0F, 4.0F, 0.1F, this.baseScale);
            // Scale listener: like the zoom listener, except that the value is a fraction and is
            // also stored in baseScale.
            listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");

                    if (fromUser) {
                        SliderBinder.Binding slider = ZoomSliderFragment.this.scaleSlider;
                        if (slider == null) {
                            Intrinsics.throwNpe();
                        }

                        float scale = slider.getValue();
                        // baseScale follows every user drag, so a later save keeps the latest
                        // scale, e.g. 2.3 after dragging from 1.5.
                        ZoomSliderFragment.this.baseScale = scale;
                        ZoomSliderFragment.this.updateScaleLabel(scale);
                        // The host applies the scale, and invalidate schedules a redraw.
                        activity.setMapScale(scale);
                        mapView.invalidate();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");

                    ZoomSliderFragment.this.showUndoButton();
                }
            };
            bar = this.scaleSB;
            if (bar == null) {
                Intrinsics.throwUninitializedPropertyAccessException("scaleSB");
            }

            bar.setOnSeekBarChangeListener(listener);
        }

        ImageButton button = this.undoButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("undoButton");
        }

        // The handler uses isScalingAvailable as captured in this call, so it touches the scale
        // only if the scale slider was bound in this same call.
        button.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Sets the sliders and labels back to the captured state. Because the listeners
                // ignore non-user changes, the activity's zoom and scale are then set explicitly.
                // Scale is touched only when the scale slider was bound.
                if (ZoomSliderFragment.this.zoomUndo != null) {
                    SliderBinder.Binding slider = ZoomSliderFragment.this.zoomSlider;
                    if (slider == null) {
                        Intrinsics.throwNpe();
                    }

                    ZoomUndoState undo = ZoomSliderFragment.this.zoomUndo;
                    if (undo == null) {
                        Intrinsics.throwNpe();
                    }

                    slider.setValue((float) undo.getZoom());
                    // The label shows the restored zoom, for example 12 when the panel opened at
                    // 12 and was dragged to 15.
                    ZoomSliderFragment.this.getZoomValueTV().setText(String.valueOf(ZoomSliderFragment.this.zoomUndo.getZoom()));
                    if (isScalingAvailable) {
                        slider = ZoomSliderFragment.this.scaleSlider;
                        if (slider == null) {
                            Intrinsics.throwNpe();
                        }

                        undo = ZoomSliderFragment.this.zoomUndo;
                        if (undo == null) {
                            Intrinsics.throwNpe();
                        }

                        slider.setValue(undo.getScale());
                        // baseScale follows the undo too, so a save right after undo stores the
                        // restored scale.
                        ZoomSliderFragment.this.baseScale = undo.getScale();
                        ZoomSliderFragment.this.updateScaleLabel(ZoomSliderFragment.this.zoomUndo.getScale());
                    }

                    activity.setZoomLevel(ZoomSliderFragment.this.zoomUndo.getZoom());
                    if (isScalingAvailable) {
                        activity.setMapScale(ZoomSliderFragment.this.zoomUndo.getScale());
                    }

                    // The undo target itself is not changed, so repeated undos always return to
                    // the state captured in onCreate; clearing the flag lets the next finished
                    // drag show the button again.
                    ViewHelper.INSTANCE.fadeOut(ZoomSliderFragment.this.getActivity(), ZoomSliderFragment.this.undoButton);
                    ZoomSliderFragment.this.undoButtonShown = false;
                }

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Intrinsics.checkParameterIsNotNull(outState, "outState");

        super.onSaveInstanceState(outState);
        // Keeps the undo target and base scale across recreation. The zoom bounds are saved as
        // well, so onActivityCreated can reuse them.
        if (this.zoomUndo != null) {
            // The undo target is always set by onCreate, so in practice these keys are written on
            // every save.
            ZoomUndoState undo = this.zoomUndo;
            if (undo == null) {
                Intrinsics.throwNpe();
            }

            outState.putInt("bkey.zoomundo.zoom", undo.getZoom());
            undo = this.zoomUndo;
            if (undo == null) {
                Intrinsics.throwNpe();
            }

            outState.putFloat("bkey.zoomundo.scale", undo.getScale());
            // "bkey.scale" is written only together with the undo keys, and onCreate reads all
            // three on recreation.
            outState.putFloat("bkey.scale", this.baseScale);
        }

        outState.putInt("zoom_min", this.zoomMin);
        outState.putInt("zoom_max", this.zoomMax);
    }

    /**
     * Immutable snapshot of zoom level and base scale that the undo button returns to.
     */
    private static final class ZoomUndoState {
        /**
         * The zoom is a whole level and the scale is the base scale read from the map view or the
         * bundle.
         */
        private final int zoom;
        private final float scale;

        public ZoomUndoState(int zoom, float scale) {
            this.zoom = zoom;
            this.scale = scale;
        }

        public final int getZoom() {
            return this.zoom;
        }

        public final float getScale() {
            return this.scale;
        }
    }

    public static final class Companion {
        /**
         * Reads the flag shared by all instances, so it reports whether the latest panel view
         * exists, not the state of any particular fragment.
         */
        public final boolean isVisible() {
            return ZoomSliderFragment.visible;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final Companion companion = new Companion(null);
}
