/*
 * Defines a Binder callback that carries location, orientation, position and status updates across
 * process boundaries. Stub is the receiving side: its onTransact unpacks each transaction code and
 * calls the matching abstract method that implementations supply. Proxy is the sending side: it
 * writes the interface token and the arguments into a Parcel, calls transact on the remote binder,
 * and rethrows any exception reported in the reply. asInterface returns the local object when
 * caller and callee share a process and wraps a remote binder in a Proxy otherwise. Each Proxy
 * method's write order must match its onTransact read order field for field, or values are decoded
 * into the wrong arguments.
 */
package com.miberen.mapapp;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Orientation;

/**
 * Callback interface of the tracking service.
 */
public interface TrackingServiceCallback extends IInterface {

    /**
     * Implementations extend Stub and supply the five callback methods. Attaching the descriptor
     * lets queryLocalInterface find the object within the same process.
     */
    abstract class Stub extends Binder implements TrackingServiceCallback {

        /**
         * Wraps a remote IBinder. Every method sends a two-way transaction with flags 0, waits for
         * the reply and checks it for an exception.
         */
        private static class Proxy implements TrackingServiceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Layout: token, then a presence int (1 followed by the location fields, or 0 for
             * null), tracking as 0/1, speed as a float, elevation as an int, and the two timeout
             * flags as 0/1. Sent as code 1.
             */
            public void onLocationChangedExtended(Location loc, boolean tracking, float speed, int elevation, boolean speedTimeout, boolean elevationTimeout) throws RemoteException {
                // Both Parcels come from a pool, and the finally block returns them even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miberen.mapapp.ITrackingServiceCallback");
                    if (loc != null) {
                        _data.writeInt(1);
                        loc.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(tracking ? 1 : 0);
                    _data.writeFloat(speed);
                    _data.writeInt(elevation);
                    _data.writeInt(speedTimeout ? 1 : 0);
                    _data.writeInt(elevationTimeout ? 1 : 0);
                    mRemote.transact(1, _data, _reply, 0);
                    // Rethrows an exception the receiving side wrote into the reply; a reply
                    // marked with no exception returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as the extended call without the two timeout flags, sent as code 2.
             */
            public void onLocationChanged(Location loc, boolean tracking, float speed, int elevation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miberen.mapapp.ITrackingServiceCallback");
                    if (loc != null) {
                        _data.writeInt(1);
                        loc.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(tracking ? 1 : 0);
                    _data.writeFloat(speed);
                    _data.writeInt(elevation);
                    mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The orientation is written as a presence flag followed by its own writeToParcel
             * output, sent as code 3.
             */
            public void onOrientationChanged(Orientation orientation) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miberen.mapapp.ITrackingServiceCallback");
                    if (orientation != null) {
                        _data.writeInt(1);
                        orientation.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The AGeoPoint uses the same presence-flag scheme, sent as code 4.
             */
            public void onPositionChanged(AGeoPoint pos) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miberen.mapapp.ITrackingServiceCallback");
                    if (pos != null) {
                        _data.writeInt(1);
                        pos.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Two plain ints, old status first, sent as code 5.
             */
            public void onStatusChanged(int oldStatus, int newStatus) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miberen.mapapp.ITrackingServiceCallback");
                    _data.writeInt(oldStatus);
                    _data.writeInt(newStatus);
                    mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Written as the token by Proxy and checked by enforceInterface in onTransact. Both ends
         * must use the same string, or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.miberen.mapapp.ITrackingServiceCallback";
        /**
         * Each code ties a Proxy method to its onTransact case, so changing a code on one side
         * only routes calls to the wrong method.
         */
        static final int TRANSACTION_onLocationChangedExtended = 1;
        static final int TRANSACTION_onLocationChanged = 2;
        static final int TRANSACTION_onOrientationChanged = 3;
        static final int TRANSACTION_onPositionChanged = 4;
        static final int TRANSACTION_onStatusChanged = 5;

        public Stub() {
            // Registers this object under DESCRIPTOR so asInterface in the same process returns it
            // directly.
            attachInterface(this, DESCRIPTOR);
        }

        public static TrackingServiceCallback asInterface(IBinder obj) {
            // A null binder yields null. A local implementation is returned unwrapped, so calls
            // skip parceling; any other binder is wrapped in a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof TrackingServiceCallback)) {
                return (TrackingServiceCallback) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is answered with the descriptor string, without calling
                // any callback.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onLocationChangedExtended:
                    data.enforceInterface(DESCRIPTOR);
                    Location _arg0;
                    // A presence flag of 0 means a null location; otherwise Location.CREATOR
                    // rebuilds it from the following bytes.
                    if (0 != data.readInt()) {
                        _arg0 = Location.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // Java evaluates arguments left to right, so the reads follow Proxy's write
                    // order: tracking, speed, elevation, speedTimeout, elevationTimeout.
                    onLocationChangedExtended(_arg0, 0 != data.readInt(), data.readFloat(), data.readInt(), 0 != data.readInt(), 0 != data.readInt());
                    // Marks the reply as successful, so Proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onLocationChanged:
                    data.enforceInterface(DESCRIPTOR);
                    Location _arg0b;
                    if (0 != data.readInt()) {
                        _arg0b = Location.CREATOR.createFromParcel(data);
                    } else {
                        _arg0b = null;
                    }
                    // Reads tracking, speed and elevation left to right, matching the four-field
                    // layout of code 2.
                    onLocationChanged(_arg0b, 0 != data.readInt(), data.readFloat(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOrientationChanged:
                    data.enforceInterface(DESCRIPTOR);
                    Orientation _arg0c;
                    // Orientation uses the same presence flag; 0 delivers null to the callback.
                    if (0 != data.readInt()) {
                        _arg0c = Orientation.CREATOR.createFromParcel(data);
                    } else {
                        _arg0c = null;
                    }
                    onOrientationChanged(_arg0c);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPositionChanged:
                    data.enforceInterface(DESCRIPTOR);
                    AGeoPoint _arg0d;
                    // AGeoPoint is rebuilt by its CREATOR only when the presence flag is nonzero.
                    if (0 != data.readInt()) {
                        _arg0d = AGeoPoint.CREATOR.createFromParcel(data);
                    } else {
                        _arg0d = null;
                    }
                    onPositionChanged(_arg0d);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onStatusChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // Left-to-right evaluation reads oldStatus before newStatus, matching the
                    // write order.
                    onStatusChanged(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
            }
            // Unknown codes are passed to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    void onLocationChangedExtended(Location loc, boolean tracking, float speed, int elevation, boolean speedTimeout, boolean elevationTimeout) throws android.os.RemoteException;

    void onLocationChanged(Location loc, boolean tracking, float speed, int elevation) throws android.os.RemoteException;

    void onOrientationChanged(Orientation o) throws android.os.RemoteException;

    void onPositionChanged(AGeoPoint pos) throws android.os.RemoteException;

    void onStatusChanged(int oldStatus, int newStatus) throws android.os.RemoteException;
}
