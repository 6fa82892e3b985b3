/*
 * Shows an alert dialog saying the map view lies outside the layer's bounds, configured from the
 * fragment arguments read in onCreateDialog: bbox, minz, maxz, prevLayerId, and the optional
 * showSwitchBt and msg. A switch-map button, added only when showSwitchBt is true, calls
 * refreshMap. The set-to-bounds button passes the stored box and zoom range to showBox. Cancel
 * restores the previous layer's tile cache when a previous id was given. The listeners read the
 * fields through the static getters, and the hosting activity must be a TileMapActivity.
 */
package com.miberen.mapapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.miberen.mapapp.model.BBox;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class OutOfBoundsDialogFragment extends DialogFragment {
  public static final Companion companion = new Companion((DefaultConstructorMarker) null);
  private BBox bounds;
  private int minZoom;
  private int maxZoom;
  /**
   * -1 means no previous layer, so cancel only dismisses the dialog.
   */
  private long prevLayerId = -1L;


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Defaults when there are no arguments: no switch button and the stock message.
    Ref.BooleanRef showSwitch = new Ref.BooleanRef();
    showSwitch.element = false;
    Ref.ObjectRef<String> msg = new Ref.ObjectRef<>();
    msg.element = null;
    if (getArguments() != null) {
      Bundle arguments = getArguments();
      // Stays null when the bbox key is absent, and the set-to-bounds button then throws a
      // NullPointerException.
      this.bounds = arguments != null?(BBox) arguments.getParcelable("bbox"):null;
      Bundle arguments1 = this.getArguments();
      if (arguments1 == null) {
        Intrinsics.throwNpe();
      }

      // Bundle.getInt gives 0 for a missing key, so the zoom range falls back to 0.
      this.minZoom = arguments1.getInt("minz");
      Bundle arguments2 = this.getArguments();
      if (arguments2 == null) {
        Intrinsics.throwNpe();
      }

      this.maxZoom = arguments2.getInt("maxz");
      Bundle arguments3 = this.getArguments();
      // -1 is kept only when there are no arguments at all. A present bundle without the key
      // yields 0.
      this.prevLayerId = arguments3 != null?arguments3.getLong("prevLayerId"):-1L;
      Bundle arguments4 = this.getArguments();
      if (arguments4 == null) {
        Intrinsics.throwNpe();
      }

      // The switch button needs the key both present and true.
      if (arguments4.containsKey("showSwitchBt")) {
        Bundle arguments5 = this.getArguments();
        if (arguments5 == null) {
          Intrinsics.throwNpe();
        }

        showSwitch.element = arguments5.getBoolean("showSwitchBt");
      }

      Bundle arguments5 = this.getArguments();
      msg.element = arguments5 != null ? arguments5.getString("msg") : null;
    }

    // The cast fails if the host is a different activity, and the result is null before the
    // fragment is attached.
    final TileMapActivity mapActivity = (TileMapActivity) getActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(mapActivity);
    builder.setTitle(R.string.dlg_map_out_of_bounds_title);
    // A caller-supplied message replaces the default resource text.
    if (msg.element != null) {
      builder.setMessage(msg.element);
    } else {
      builder.setMessage(R.string.dlg_map_out_of_bounds_msg);
    }

    if (showSwitch.element) {
      builder.setPositiveButton(R.string.switch_map, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          TileMapActivity activity = mapActivity;
          if (activity == null) {
            Intrinsics.throwNpe();
          }

          activity.refreshMap();
        }
      });
    }

    builder.setNeutralButton(R.string.set_map_to_bounds, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        TileMapActivity activity = mapActivity;
        if (activity == null) {
          Intrinsics.throwNpe();
        }

        BBox box = OutOfBoundsDialogFragment.getBounds(OutOfBoundsDialogFragment.this);
        if (box == null) {
          Intrinsics.throwNpe();
        }

        activity.showBox(box, OutOfBoundsDialogFragment.getMinZoom(OutOfBoundsDialogFragment.this), OutOfBoundsDialogFragment.getMaxZoom(OutOfBoundsDialogFragment.this));
      }
    });
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        // Skipped for the -1 default. A null lookup result leaves the current cache in place.
        if (OutOfBoundsDialogFragment.getPrevLayerId(OutOfBoundsDialogFragment.this) != -1L) {
          LayerManager.Companion factory = LayerManager.Companion;
          TileMapActivity activity = mapActivity;
          if (activity == null) {
            Intrinsics.throwNpe();
          }

          TileProvider prevTC = factory.getInstance(activity).getTileCacheInfo(mapActivity, OutOfBoundsDialogFragment.getPrevLayerId(OutOfBoundsDialogFragment.this));
          if (prevTC != null) {
            TileMapActivity target = mapActivity;
            if (target == null) {
              Intrinsics.throwNpe();
            }

            target.setTileCache(prevTC, false);
          }
        }

      }
    });
    AlertDialog dialog = builder.create();
    // Throws if create() returned null, so callers always get a dialog.
    Intrinsics.checkExpressionValueIsNotNull(dialog, "builder.create()");
    return dialog;
  }

  /**
   * Lets the anonymous listeners read the private fields at click time, after onCreateDialog has
   * filled them.
   */
  public static final BBox getBounds(OutOfBoundsDialogFragment fragment) {
    return fragment.bounds;
  }

  public static final int getMinZoom(OutOfBoundsDialogFragment fragment) {
    return fragment.minZoom;
  }

  public static final int getMaxZoom(OutOfBoundsDialogFragment fragment) {
    return fragment.maxZoom;
  }

  public static final long getPrevLayerId(OutOfBoundsDialogFragment fragment) {
    return fragment.prevLayerId;
  }

  /**
   * Holds no members. The marker-taking constructor just delegates to the private one.
   */
  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

  }
}
