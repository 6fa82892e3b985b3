/*
 * Declares an asynchronous check of whether routing is available, optionally limited to a bounding
 * box, with the answer delivered through ResultCallback. RouteInfo is a mutable holder for a
 * route, its label and an availability flag.
 */
package com.miberen.mapapp.routing;

import android.content.Context;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.Route;

public interface RoutingChecker {

  void checkRoutingAvailableAsync(Context ctx, ResultCallback callback, BBox bbox);

  final class DefaultImpls {
    /**
     * Applies defaults by bitmask: when bit value 4 is set in i, bbox is replaced by null, so i =
     * 4 drops any passed box and i = 0 keeps it. A non-null o is rejected with
     * UnsupportedOperationException.
     */
    public static void checkRoutingAvailableAsync(RoutingChecker routingChecker, Context ctx, ResultCallback callback, BBox bbox, int i, Object o) {
      if (o != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: checkRoutingAvailableAsync");
      }
      if ((i & 4) != 0) {
        bbox = (BBox) null;
      }
      routingChecker.checkRoutingAvailableAsync(ctx, callback, bbox);
    }
  }

  interface ResultCallback {

    void onResult(boolean available);
  }

  /**
   * Has no constructor arguments, so the route and label start null and available starts false
   * until the setters are called.
   */
  final class RouteInfo {

    private boolean available;
    private String label;
    private Route route;

    public final void setRoute(Route route) {
      this.route = route;
    }

    public final void setLabel(String label) {
      this.label = label;
    }

    public final void setAvailable(boolean available) {
      this.available = available;
    }

    public final boolean isAvailable() {
      return this.available;
    }

    public final String getLabel() {
      return this.label;
    }

    public final Route getRoute() {
      return this.route;
    }
  }

}
