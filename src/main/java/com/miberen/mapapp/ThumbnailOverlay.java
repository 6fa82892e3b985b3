/*
 * Renders a small square snapshot of a map view into an ImageView, the spot view. drawOn keeps a
 * single bitmap of thumbWidth by thumbHeight pixels. It asks the MapView to capture into that
 * bitmap with the listed overlay types, then puts the bitmap on the spot view. recycleBitmap frees
 * the bitmap, and the next drawOn creates a new one. drawOn and setSpotVisible do nothing while no
 * spot view is set.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.miberen.mapapp.overlay.LocationOverlay;
import com.miberen.mapapp.overlay.ScaleBarOverlay;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public abstract class ThumbnailOverlay extends com.miberen.mapapp.overlay.Overlay {

	public static final Companion Companion = new Companion(null);
	/**
	 * Overlay classes handed to every captureSnapshot call, filled once in the static block with
	 * the location and scale bar overlays.
	 */
	private static final ArrayList<Class<? extends com.miberen.mapapp.overlay.Overlay>> overlayTypes;
	private ImageView spotView;
	private Context ctx;
	/**
	 * Holds the last value passed to setSpotVisible, but only for calls made while a spot view
	 * existed.
	 */
	private boolean spotVisible;
	private final int thumbHeight;
	private final int thumbWidth;
	private Bitmap bitmap;

	static {
		ArrayList<Class<? extends com.miberen.mapapp.overlay.Overlay>> types = new ArrayList<>();
		types.add(LocationOverlay.class);
		types.add(ScaleBarOverlay.class);
		overlayTypes = types;
	}

	public final void setSpotView(ImageView spotView) {
		Intrinsics.checkParameterIsNotNull(spotView, "spotView");
		this.spotView = spotView;
	}

	public final void drawOn(MapView mapView, int width, int height) {
		Intrinsics.checkParameterIsNotNull(mapView, "mapView");
		if (this.spotView != null) {
			// Created on the first draw, or again after it was recycled, and reused otherwise. Its size is always thumbWidth
			// by thumbHeight, whatever width and height are passed.
			if (bitmap == null || bitmap.isRecycled()) {
				bitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
			}

			float baseScale = mapView.getBaseScale();
			// Each call redraws into the same bitmap until it is recycled, so the ImageView keeps
			// the same Bitmap object until then.
			mapView.captureSnapshot(bitmap, width, height, baseScale, overlayTypes);
			ImageView spot = spotView;
			if (spot != null) {
				spot.setImageBitmap(bitmap);
			} else {
				Intrinsics.throwNpe();
			}
		}

	}

	public final void setSpotVisible(boolean visible) {
		if (this.spotView != null) {
			spotVisible = visible;
			ImageView spot = this.spotView;
			if (spot != null) {
				// GONE also takes the view out of the layout, not just out of sight.
				spot.setVisibility(visible ? View.VISIBLE : View.GONE);
			} else {
				Intrinsics.throwNpe();
			}
		}

	}

	/**
	 * imageView is not checked, so it may be null. In that case drawing and visibility changes are
	 * skipped until setSpotView supplies a view. The width is copied from the height, so the
	 * thumbnail is always square at the pixel size of the dip96 dimension.
	 */
	public ThumbnailOverlay(Context context, ImageView imageView) {
		super();
		Intrinsics.checkParameterIsNotNull(context, "ctx");
		this.ctx = context;
		this.spotView = imageView;
		this.thumbHeight = this.ctx.getResources().getDimensionPixelSize(R.dimen.dip96);
		this.thumbWidth = this.thumbHeight;
	}

	public final Context getCtx() {
		return this.ctx;
	}

	public final void setCtx(Context ctx) {
		Intrinsics.checkParameterIsNotNull(ctx, "<set-?>");
		this.ctx = ctx;
	}

	/**
	 * The field keeps pointing at the bitmap after it is recycled. drawOn detects this through
	 * isRecycled and allocates a fresh one. A second call finds the bitmap already recycled and
	 * does nothing.
	 */
	public final void recycleBitmap() {
		if (bitmap != null) {
			Bitmap bitmapToRecycle = bitmap;
			if (bitmapToRecycle == null) {
				Intrinsics.throwNpe();
			}

			if (!bitmapToRecycle.isRecycled()) {
				bitmapToRecycle = bitmap;
				if (bitmapToRecycle == null) {
					Intrinsics.throwNpe();
				}

				bitmapToRecycle.recycle();
			}
		}

	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker $constructor_marker) {
			this();
		}
	}
}
