package com.miberen.mapapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.miberen.mapapp.util.AppLog;

/**
 * Helper class to handle the service connection to create/stop a
 * tracking service for the track-recording-activity.
 *
 */
class TrackServiceConnection {

    private ITrackingService service;
    private boolean bound;
    private final Context context;
    private final ServiceListener listener;

    /**
     * Binding starts in the constructor. The service becomes available only in onServiceConnected,
     * so getService returns null until then.
     */
    TrackServiceConnection(Context context) {
        this(context, null);
    }

    TrackServiceConnection(Context context, ServiceListener listener) {
        this.context = context;
        this.listener = listener;
        context.bindService(new Intent(context, TrackingService.class), connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * Calling this twice does nothing. bound is reset even if unbindService throws.
     */
    void unbind() {
        if (!bound || connection == null) {
            return;
        }

        try {
            context.unbindService(connection);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            bound = false;
        }
    }

    ITrackingService getService() {
        return service;
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The raw binder is wrapped into the typed interface before the listener is told. The
            // listener receives the same instance that getService returns.
            service = ITrackingService.TrackingServiceStub.asInterface(binder);
            bound = true;
            if (listener != null) {
                listener.onServiceBound(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This runs when the service connection is lost. getService then returns null until
            // the service connects again. The binding itself stays registered until unbind.
            service = null;
        }
    };

    interface ServiceListener {
        void onServiceBound(ITrackingService service);
    }
}
