/*
 * Defines the cross-process contract of a location tracking service and the binder code that
 * carries each call across process boundaries. The interface mixes commands, such as starting,
 * pausing and stopping tracking, adding waypoints and registering listeners, with queries for
 * position, speed, altitude, timing and point counts. A client gets an ITrackingService from
 * TrackingServiceStub.asInterface. In the service's own process that is the service object;
 * elsewhere it is a proxy that packs the interface token and arguments into a Parcel, sends it
 * synchronously under a transaction code and unpacks the reply. The service's onTransact checks
 * the token, reads the arguments in the same order, calls the abstract method and writes the
 * result.
 */
package com.miberen.mapapp;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.miberen.mapapp.model.AGeoPoint;

/**
 * Every method declares RemoteException because a call through the proxy can fail in transport,
 * for example when the service's process has died. Callers that received the local service object
 * from asInterface bypass the transport, so for them these methods are plain Java calls.
 */
public interface ITrackingService extends IInterface {
    /**
     * Float results cross as a single writeFloat/readFloat pair, so the transport does no
     * conversion: the client sees exactly the value the implementation returned.
     */
    public float getAverageSpeed() throws RemoteException;

    /**
     * Only the callback's binder is sent, not the Java object. A null callback goes over as a null
     * binder instead of failing inside the proxy.
     */
    public void addListener(TrackingServiceCallback trackingServiceCallback) throws RemoteException;

    /**
     * Arguments are written in declaration order: two doubles, a string, then a long. The boolean
     * result comes back as an int, 1 for true and 0 for false.
     */
    public boolean addWaypoint(double lat, double lon, String name, long time) throws RemoteException;

    public void clearStats() throws RemoteException;

    public void finishTrack() throws RemoteException;

    public float getAccuracy() throws RemoteException;

    public float getAltitude() throws RemoteException;

    public float getBearing() throws RemoteException;

    public float getClimb() throws RemoteException;

    public float getDistance() throws RemoteException;

    public long getElapsedTime() throws RemoteException;

    public long getEndTime() throws RemoteException;

    public int getStateFlags() throws RemoteException;

    /**
     * May yield null to a remote client. When the implementation returns null, the stub sends a 0
     * marker in place of a Location.
     */
    public Location getFirstLocation() throws RemoteException;

    public float getHdop() throws RemoteException;

    /**
     * Uses the same nullable encoding as getFirstLocation: a marker int, followed by the Location
     * only when the marker is 1.
     */
    public Location getLastLocation() throws RemoteException;

    /**
     * AGeoPoint has to be Parcelable with a CREATOR, because the proxy rebuilds it with
     * AGeoPoint.CREATOR from the reply. Its writeToParcel and createFromParcel must handle the
     * same fields in the same order.
     */
    public AGeoPoint getLastPoint() throws RemoteException;

    public long getLastFixTime() throws RemoteException;

    public float getMaxAccuracy() throws RemoteException;

    public float getMaxAltitude() throws RemoteException;

    public float getMaxSpeed() throws RemoteException;

    public float getMinAltitude() throws RemoteException;

    public float getVdop() throws RemoteException;

    /**
     * The index crosses as a plain int with no range check in transport. The implementation
     * decides what an out-of-range index yields.
     */
    public long getPointTime(int index) throws RemoteException;

    public int getPointCount() throws RemoteException;

    public int getSatelliteCount() throws RemoteException;

    public float getSlope() throws RemoteException;

    public float getSpeed() throws RemoteException;

    public float getSpeedKmh() throws RemoteException;

    public long getStartTime() throws RemoteException;

    public int getState() throws RemoteException;

    /**
     * String results go through writeString/readString, which carry null as well as text, so a
     * null return arrives at the client as null.
     */
    public String getStatusMessage() throws RemoteException;

    public float getTotalAscent() throws RemoteException;

    public float getTotalDescent() throws RemoteException;

    public String getTrackName() throws RemoteException;

    /**
     * The timestamp crosses as a raw long and the answer as an int flag. The proxy treats any
     * nonzero int as true.
     */
    public boolean hasFixSince(long timestamp) throws RemoteException;

    public void pauseTracking() throws RemoteException;

    public void removeListener(TrackingServiceCallback trackingServiceCallback) throws RemoteException;

    public void reset() throws RemoteException;

    public void resumeTracking() throws RemoteException;

    /**
     * The four doubles travel by position, in the order minLat, maxLat, minLon, maxLon. Because
     * all four share one type, a write order that differed from the read order would raise no
     * error. It would silently swap the bounds.
     */
    public void setBoundingBox(double minLat, double maxLat, double minLon, double maxLon) throws RemoteException;

    /**
     * The int is sent unchanged. Neither side of the transport checks its sign or range.
     */
    public void setMinInterval(int interval) throws RemoteException;

    public void startSegment() throws RemoteException;

    /**
     * The name is sent as a Parcel string, so a null name reaches the implementation as null.
     */
    public void startTrack(String trackName) throws RemoteException;

    public void startTracking() throws RemoteException;

    public void stopTracking() throws RemoteException;

    /**
     * Service-side base class. A concrete service extends it and implements the interface methods,
     * and since it is a Binder, it is the object whose reference clients receive. Each incoming
     * transaction is dispatched to one of those methods through onTransact.
     */
    public static abstract class TrackingServiceStub extends Binder implements ITrackingService {
        /**
         * The descriptor serves three roles. attachInterface registers the local object under it,
         * every proxy call writes it first as the token, and enforceInterface compares against it.
         * Changing it on only one side makes every remote call fail that check with a
         * SecurityException.
         */
        private static final String DESCRIPTOR = "com.miberen.mapapp.ITrackingService";
        /**
         * These numbers are the wire protocol. A client and service built with different numbers
         * would invoke the wrong method.
         */
        static final int TRANSACTION_addListener = 44;
        /**
         * The codes run from 1 through 46 with no gaps or repeats, one for each interface method.
         * 1 is IBinder.FIRST_CALL_TRANSACTION, so a new method should take 47 or higher rather
         * than reuse a value. They must stay compile-time constants, because the switch in
         * onTransact uses them as case labels.
         */
        static final int TRANSACTION_addWaypoint = 8;
        static final int TRANSACTION_clearStats = 46;
        static final int TRANSACTION_finishTrack = 16;
        static final int TRANSACTION_getAccuracy = 32;
        static final int TRANSACTION_getAltitude = 30;
        static final int TRANSACTION_getAverageSpeed = 35;
        static final int TRANSACTION_getBearing = 31;
        static final int TRANSACTION_getClimb = 13;
        static final int TRANSACTION_getDistance = 37;
        static final int TRANSACTION_getElapsedTime = 10;
        static final int TRANSACTION_getEndTime = 24;
        static final int TRANSACTION_getFirstLocation = 22;
        static final int TRANSACTION_getStateFlags = 21;
        static final int TRANSACTION_getHdop = 18;
        static final int TRANSACTION_getLastFixTime = 20;
        static final int TRANSACTION_getLastLocation = 14;
        static final int TRANSACTION_getLastPoint = 17;
        static final int TRANSACTION_getMaxAccuracy = 29;
        static final int TRANSACTION_getMaxAltitude = 25;
        static final int TRANSACTION_getMaxSpeed = 34;
        static final int TRANSACTION_getMinAltitude = 26;
        static final int TRANSACTION_getPointCount = 40;
        static final int TRANSACTION_getPointTime = 36;
        static final int TRANSACTION_getSatelliteCount = 39;
        static final int TRANSACTION_getSpeed = 33;
        static final int TRANSACTION_getSpeedKmh = 38;
        static final int TRANSACTION_getSlope = 12;
        static final int TRANSACTION_getStartTime = 23;
        /**
         * getState holds the lowest code. The position of its case in the switch has no effect on
         * dispatch, because codes are matched by value.
         */
        static final int TRANSACTION_getState = 1;
        static final int TRANSACTION_getStatusMessage = 42;
        static final int TRANSACTION_getTotalAscent = 27;
        static final int TRANSACTION_getTotalDescent = 28;
        static final int TRANSACTION_getTrackName = 11;
        static final int TRANSACTION_getVdop = 19;
        static final int TRANSACTION_hasFixSince = 15;
        static final int TRANSACTION_pauseTracking = 4;
        static final int TRANSACTION_removeListener = 45;
        static final int TRANSACTION_reset = 7;
        static final int TRANSACTION_resumeTracking = 6;
        static final int TRANSACTION_setBoundingBox = 41;
        static final int TRANSACTION_setMinInterval = 43;
        static final int TRANSACTION_startSegment = 9;
        static final int TRANSACTION_startTrack = 5;
        static final int TRANSACTION_startTracking = 2;
        static final int TRANSACTION_stopTracking = 3;

        /**
         * Registering this object under the descriptor is what lets queryLocalInterface in
         * asInterface find it when the client shares the service's process. Subclass constructors
         * reach this through their implicit super call.
         */
        public TrackingServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw binder into a usable ITrackingService. A null binder yields null. If the
         * binder is an object registered locally under DESCRIPTOR, that object is returned as is,
         * so calls skip Parcel copying entirely. Any other binder is wrapped in a new
         * TrackingServiceProxy, one per call to this method.
         */
        public static ITrackingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof ITrackingService)) {
                return (ITrackingService) iin;
            }
            // Reached for a binder that lives in another process, for which queryLocalInterface
            // returns null.
            return new TrackingServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // Returning the object itself means that writing this stub with writeStrongBinder
            // sends this Binder. The receiving process then holds a reference through which it can
            // transact with this object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Several float cases below share this variable; the other cases use their own locals.
            // It is assigned afresh in each case that uses it, so no value carries from one call
            // to the next.
            float _result;
            switch (code) {
                // A query with no arguments. Its reply holds the exception header followed by one
                // int.
                case TRANSACTION_getState:
                    data.enforceInterface(DESCRIPTOR);
                    int _result2 = getState();
                    // writeNoException must come before the result because the proxy calls
                    // readException first, which consumes that header. Without it, the proxy would
                    // take the result's bytes as an exception code.
                    reply.writeNoException();
                    reply.writeInt(_result2);
                    return true;
                case TRANSACTION_startTracking:
                    data.enforceInterface(DESCRIPTOR);
                    startTracking();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopTracking:
                    data.enforceInterface(DESCRIPTOR);
                    stopTracking();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_pauseTracking:
                    data.enforceInterface(DESCRIPTOR);
                    pauseTracking();
                    reply.writeNoException();
                    return true;
                // The name is the only argument. readString returns null when the proxy wrote
                // null.
                case TRANSACTION_startTrack:
                    data.enforceInterface(DESCRIPTOR);
                    startTrack(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_resumeTracking:
                    data.enforceInterface(DESCRIPTOR);
                    resumeTracking();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_reset:
                    data.enforceInterface(DESCRIPTOR);
                    reset();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addWaypoint:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates these arguments left to right, so the reads happen in the
                    // order the proxy wrote them: lat, lon, name, time. Reordering the two reads
                    // of lat and lon would swap the values without any error, since both are
                    // doubles.
                    boolean addWaypoint = addWaypoint(data.readDouble(), data.readDouble(), data.readString(), data.readLong());
                    reply.writeNoException();
                    // Booleans cross as ints. The proxy maps 0 to false and any other value to
                    // true.
                    reply.writeInt(addWaypoint ? 1 : 0);
                    return true;
                case TRANSACTION_startSegment:
                    data.enforceInterface(DESCRIPTOR);
                    startSegment();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getElapsedTime:
                    data.enforceInterface(DESCRIPTOR);
                    // Times come back as 8-byte longs. The proxy must read this with readLong,
                    // because the read and write types on each side have to match exactly.
                    long _result3 = getElapsedTime();
                    reply.writeNoException();
                    reply.writeLong(_result3);
                    return true;
                case TRANSACTION_getTrackName:
                    data.enforceInterface(DESCRIPTOR);
                    String _result4 = getTrackName();
                    reply.writeNoException();
                    reply.writeString(_result4);
                    return true;
                case TRANSACTION_getSlope:
                    data.enforceInterface(DESCRIPTOR);
                    float _result5 = getSlope();
                    reply.writeNoException();
                    reply.writeFloat(_result5);
                    return true;
                case TRANSACTION_getClimb:
                    data.enforceInterface(DESCRIPTOR);
                    float _result6 = getClimb();
                    reply.writeNoException();
                    reply.writeFloat(_result6);
                    return true;
                case TRANSACTION_getLastLocation:
                    data.enforceInterface(DESCRIPTOR);
                    Location _result7 = getLastLocation();
                    reply.writeNoException();
                    // Nullable Parcelable results use a presence marker: 1 followed by the
                    // object's fields, or just 0 for null. The proxy reads the marker before it
                    // decides whether to call Location.CREATOR.
                    if (_result7 != null) {
                        reply.writeInt(1);
                        // The flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE. It marks the
                        // object as a return value being written into a reply.
                        _result7.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_hasFixSince:
                    data.enforceInterface(DESCRIPTOR);
                    // The timestamp is the one argument, read as the long the proxy wrote after
                    // the token.
                    boolean hasFixSince = hasFixSince(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(hasFixSince ? 1 : 0);
                    return true;
                case TRANSACTION_finishTrack:
                    data.enforceInterface(DESCRIPTOR);
                    finishTrack();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getLastPoint:
                    data.enforceInterface(DESCRIPTOR);
                    AGeoPoint _result8 = getLastPoint();
                    reply.writeNoException();
                    // Uses the same marker scheme as getLastLocation, with AGeoPoint's own
                    // writeToParcel supplying the fields after the 1.
                    if (_result8 != null) {
                        reply.writeInt(1);
                        _result8.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_getHdop:
                    data.enforceInterface(DESCRIPTOR);
                    float _result9 = getHdop();
                    reply.writeNoException();
                    reply.writeFloat(_result9);
                    return true;
                case TRANSACTION_getVdop:
                    data.enforceInterface(DESCRIPTOR);
                    float _result10 = getVdop();
                    reply.writeNoException();
                    reply.writeFloat(_result10);
                    return true;
                case TRANSACTION_getLastFixTime:
                    data.enforceInterface(DESCRIPTOR);
                    long _result11 = getLastFixTime();
                    reply.writeNoException();
                    reply.writeLong(_result11);
                    return true;
                case TRANSACTION_getStateFlags:
                    data.enforceInterface(DESCRIPTOR);
                    int _result12 = getStateFlags();
                    reply.writeNoException();
                    reply.writeInt(_result12);
                    return true;
                case TRANSACTION_getFirstLocation:
                    data.enforceInterface(DESCRIPTOR);
                    Location _result13 = getFirstLocation();
                    reply.writeNoException();
                    // Encoded like getLastLocation, so a client sees null exactly when the
                    // implementation returned null.
                    if (_result13 != null) {
                        reply.writeInt(1);
                        _result13.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_getStartTime:
                    data.enforceInterface(DESCRIPTOR);
                    long _result14 = getStartTime();
                    reply.writeNoException();
                    reply.writeLong(_result14);
                    return true;
                case TRANSACTION_getEndTime:
                    data.enforceInterface(DESCRIPTOR);
                    long _result15 = getEndTime();
                    reply.writeNoException();
                    reply.writeLong(_result15);
                    return true;
                case TRANSACTION_getMaxAltitude:
                    data.enforceInterface(DESCRIPTOR);
                    float _result16 = getMaxAltitude();
                    reply.writeNoException();
                    reply.writeFloat(_result16);
                    return true;
                case TRANSACTION_getMinAltitude /*26*/:
                    data.enforceInterface(DESCRIPTOR);
                    float _result17 = getMinAltitude();
                    reply.writeNoException();
                    reply.writeFloat(_result17);
                    return true;
                case TRANSACTION_getTotalAscent /*27*/:
                    data.enforceInterface(DESCRIPTOR);
                    float _result18 = getTotalAscent();
                    reply.writeNoException();
                    reply.writeFloat(_result18);
                    return true;
                case TRANSACTION_getTotalDescent /*28*/:
                    data.enforceInterface(DESCRIPTOR);
                    float _result19 = getTotalDescent();
                    reply.writeNoException();
                    reply.writeFloat(_result19);
                    return true;
                case TRANSACTION_getMaxAccuracy /*29*/:
                    data.enforceInterface(DESCRIPTOR);
                    float _result20 = getMaxAccuracy();
                    reply.writeNoException();
                    reply.writeFloat(_result20);
                    return true;
                case TRANSACTION_getAltitude /*30*/:
                    data.enforceInterface(DESCRIPTOR);
                    // From here through getMaxSpeed, the float result is held in the shared
                    // _result declared before the switch. The bytes written are the same as in the
                    // cases that use their own locals.
                    _result = getAltitude();
                    reply.writeNoException();
                    reply.writeFloat(_result);
                    return true;
                case TRANSACTION_getBearing /*31*/:
                    data.enforceInterface(DESCRIPTOR);
                    _result = getBearing();
                    reply.writeNoException();
                    reply.writeFloat(_result);
                    return true;
                case TRANSACTION_getAccuracy /*32*/:
                    data.enforceInterface(DESCRIPTOR);
                    _result = getAccuracy();
                    reply.writeNoException();
                    reply.writeFloat(_result);
                    return true;
                case TRANSACTION_getSpeed /*33*/:
                    data.enforceInterface(DESCRIPTOR);
                    _result = getSpeed();
                    reply.writeNoException();
                    reply.writeFloat(_result);
                    return true;
                case TRANSACTION_getMaxSpeed:
                    data.enforceInterface(DESCRIPTOR);
                    _result = getMaxSpeed();
                    reply.writeNoException();
                    reply.writeFloat(_result);
                    return true;
                case TRANSACTION_getAverageSpeed /*35*/:
                    data.enforceInterface(DESCRIPTOR);
                    float _result21 = getAverageSpeed();
                    reply.writeNoException();
                    reply.writeFloat(_result21);
                    return true;
                case TRANSACTION_getPointTime /*36*/:
                    data.enforceInterface(DESCRIPTOR);
                    // The index is the only value read from data. The reply carries the long time
                    // for that index.
                    long _result22 = getPointTime(data.readInt());
                    reply.writeNoException();
                    reply.writeLong(_result22);
                    return true;
                case TRANSACTION_getDistance /*37*/:
                    data.enforceInterface(DESCRIPTOR);
                    float _result23 = getDistance();
                    reply.writeNoException();
                    reply.writeFloat(_result23);
                    return true;
                case TRANSACTION_getSpeedKmh /*38*/:
                    data.enforceInterface(DESCRIPTOR);
                    float _result24 = getSpeedKmh();
                    reply.writeNoException();
                    reply.writeFloat(_result24);
                    return true;
                case TRANSACTION_getSatelliteCount /*39*/:
                    data.enforceInterface(DESCRIPTOR);
                    int _result25 = getSatelliteCount();
                    reply.writeNoException();
                    reply.writeInt(_result25);
                    return true;
                case TRANSACTION_getPointCount /*40*/:
                    data.enforceInterface(DESCRIPTOR);
                    int _result26 = getPointCount();
                    reply.writeNoException();
                    reply.writeInt(_result26);
                    return true;
                case TRANSACTION_setBoundingBox /*41*/:
                    data.enforceInterface(DESCRIPTOR);
                    // The reads run minLat, maxLat, minLon, maxLon, matching the proxy's write
                    // order. The values pass to the implementation without validation, so a
                    // minimum above its maximum arrives as sent.
                    setBoundingBox(data.readDouble(), data.readDouble(), data.readDouble(), data.readDouble());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getStatusMessage /*42*/:
                    data.enforceInterface(DESCRIPTOR);
                    String _result27 = getStatusMessage();
                    reply.writeNoException();
                    reply.writeString(_result27);
                    return true;
                case TRANSACTION_setMinInterval /*43*/:
                    data.enforceInterface(DESCRIPTOR);
                    // The interval int is handed to the implementation unchanged.
                    setMinInterval(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addListener /*44*/:
                    data.enforceInterface(DESCRIPTOR);
                    // The client's callback arrives as a strong binder reference. It is converted
                    // through TrackingServiceCallback.Stub.asInterface before it reaches
                    // addListener, so the service works with the callback type and not a raw
                    // IBinder.
                    addListener(TrackingServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeListener /*45*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Within one process, the binder framework gives back the same IBinder object
                    // each time the same remote binder is received. An implementation can
                    // therefore match a removal to an earlier addListener by comparing asBinder()
                    // results.
                    removeListener(TrackingServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_clearStats /*46*/:
                    data.enforceInterface(DESCRIPTOR);
                    clearStats();
                    reply.writeNoException();
                    return true;
                // The framework's request for the interface descriptor. It carries no interface
                // token, so it is answered before any enforceInterface check and without
                // writeNoException.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed here, including framework codes such as dump, go to
                    // Binder.onTransact. It returns false for codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation that forwards every interface method to the remote binder.
         * Each method follows one pattern. It obtains pooled data and reply Parcels, writes
         * DESCRIPTOR as the token, then writes the arguments and transacts synchronously. It calls
         * readException to rethrow any error the service reported, reads the result, and recycles
         * both Parcels in finally. Methods share only the binder field; each call uses its own
         * Parcels.
         */
        private static class TrackingServiceProxy implements ITrackingService {
            /**
             * The service's binder, set once in the constructor. Every method transacts on it.
             */
            private IBinder remote;

            TrackingServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this wrapper. Passed on across another binder
                // call, the proxy therefore still refers to the service object.
                return this.remote;
            }

            @Override
            public int getState() throws RemoteException {
                // Parcels come from a shared pool. The finally block returns both even when
                // transact throws, for example when the service's process is gone.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be written first, because the stub's enforceInterface reads
                    // it before any argument.
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    // Flags 0 makes this a blocking two-way call: transact returns only after the
                    // service's onTransact has filled reply.
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getState, data, reply, 0);
                    // Consumes the header written by writeNoException. If the service wrote an
                    // exception instead, it is rethrown here and no result is read.
                    reply.readException();
                    // The int is read before the finally block runs, so recycling the reply cannot
                    // change the returned value.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startTracking() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    // Void methods still wait for a reply, so that readException can pass a
                    // failure inside the service on to the caller.
                    this.remote.transact(TrackingServiceStub.TRANSACTION_startTracking, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopTracking() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_stopTracking, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pauseTracking() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_pauseTracking, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startTrack(String trackName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    // writeString accepts null, and the stub's readString then yields null.
                    data.writeString(trackName);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_startTrack, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resumeTracking() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_resumeTracking, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reset() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_reset, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean addWaypoint(double lat, double lon, String name, long time) throws RemoteException {
                // _result starts true and is cleared only when the reply int is 0. For example, a
                // reply of 1 returns true and a reply of 0 returns false.
                boolean _result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    // This write order, lat, lon, name, time, is the order the stub's reads
                    // expect.
                    data.writeDouble(lat);
                    data.writeDouble(lon);
                    data.writeString(name);
                    data.writeLong(time);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_addWaypoint, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        _result = false;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startSegment() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    // Like startTracking, this blocks until the service has run startSegment and
                    // replied.
                    this.remote.transact(TrackingServiceStub.TRANSACTION_startSegment, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getElapsedTime() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getElapsedTime, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getTrackName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getTrackName, data, reply, 0);
                    reply.readException();
                    // Returns null when the service returned null, since readString mirrors
                    // writeString.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getSlope() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    // Float queries such as this one differ from each other only in their
                    // transaction code. A wrong code would silently return a different statistic
                    // of the same type instead of failing.
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getSlope, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getClimb() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getClimb, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Location getLastLocation() throws RemoteException {
                Location _result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getLastLocation, data, reply, 0);
                    reply.readException();
                    // A nonzero marker means the stub wrote a Location after it. Location.CREATOR
                    // then reads exactly the fields that Location.writeToParcel wrote.
                    if (reply.readInt() != 0) {
                        _result = Location.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasFixSince(long timestamp) throws RemoteException {
                boolean _result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    // The timestamp is written after the token, as the single argument the stub
                    // reads.
                    data.writeLong(timestamp);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_hasFixSince, data, reply, 0);
                    reply.readException();
                    // Uses the same int-to-boolean mapping as addWaypoint: only 0 means false.
                    if (reply.readInt() == 0) {
                        _result = false;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void finishTrack() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    // Blocks until the service's finishTrack has returned.
                    this.remote.transact(TrackingServiceStub.TRANSACTION_finishTrack, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public AGeoPoint getLastPoint() throws RemoteException {
                AGeoPoint _result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getLastPoint, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        // AGeoPoint.CREATOR must consume exactly the fields that
                        // AGeoPoint.writeToParcel wrote in the service, or the reply is misread.
                        _result = AGeoPoint.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getHdop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getHdop, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getVdop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getVdop, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getLastFixTime() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getLastFixTime, data, reply, 0);
                    reply.readException();
                    // readLong here pairs with writeLong in the stub's getLastFixTime case.
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getStateFlags() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getStateFlags, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Location getFirstLocation() throws RemoteException {
                Location _result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getFirstLocation, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        // Location.CREATOR runs only when the marker is nonzero; otherwise the
                        // result is null.
                        _result = Location.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getStartTime() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getStartTime, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getEndTime() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getEndTime, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getMaxAltitude() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getMaxAltitude, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getMinAltitude() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getMinAltitude, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getTotalAscent() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getTotalAscent, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getTotalDescent() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getTotalDescent, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getMaxAccuracy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getMaxAccuracy, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getAltitude() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getAltitude, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getBearing() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getBearing, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getAccuracy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getAccuracy, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getSpeed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getSpeed, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getMaxSpeed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getMaxSpeed, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getAverageSpeed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getAverageSpeed, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getDistance() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getDistance, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getSpeedKmh() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getSpeedKmh, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getPointTime(int index) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    // The index is written after the token. The stub reads it with readInt before
                    // calling getPointTime.
                    data.writeInt(index);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getPointTime, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getSatelliteCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getSatelliteCount, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPointCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getPointCount, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setBoundingBox(double minLat, double maxLat, double minLon, double maxLon) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    // The bounds are written in parameter order, and the stub reads them back in
                    // that same order.
                    data.writeDouble(minLat);
                    data.writeDouble(maxLat);
                    data.writeDouble(minLon);
                    data.writeDouble(maxLon);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_setBoundingBox, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getStatusMessage() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_getStatusMessage, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The parameter is named millis here but interval in the interface. Only the int value
             * crosses, so the names need not agree.
             */
            @Override
            public void setMinInterval(int millis) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    data.writeInt(millis);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_setMinInterval, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addListener(TrackingServiceCallback l) throws RemoteException {
                // iBinder stays null for a null listener, and writeStrongBinder then sends that
                // null.
                IBinder iBinder = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    if (l != null) {
                        // Only the listener's binder crosses the process boundary, which lets the
                        // service call back into this process.
                        iBinder = l.asBinder();
                    }
                    data.writeStrongBinder(iBinder);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_addListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeListener(TrackingServiceCallback l) throws RemoteException {
                IBinder iBinder = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    if (l != null) {
                        iBinder = l.asBinder();
                    }
                    // Passes the listener's binder exactly as addListener does, so the service
                    // receives the same reference for the same binder.
                    data.writeStrongBinder(iBinder);
                    this.remote.transact(TrackingServiceStub.TRANSACTION_removeListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void clearStats() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TrackingServiceStub.DESCRIPTOR);
                    // Blocks until the service's clearStats has returned.
                    this.remote.transact(TrackingServiceStub.TRANSACTION_clearStats, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
