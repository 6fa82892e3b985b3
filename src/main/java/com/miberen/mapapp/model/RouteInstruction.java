/*
 * Holds one step of a route: its text, distance, duration, time offset, turn code, point and
 * geometry index arrays, plus two extra values. Being Parcelable lets it travel in Intents and
 * Bundles. The Parcel constructor reads the fields in exactly the order writeToParcel writes them,
 * so the two methods must be changed together. extra, extraDistance and geometry have no setters
 * and are only filled from a Parcel. getTurnDescription turns the numeric turn code into English
 * text.
 */
package com.miberen.mapapp.model;

import kotlin.jvm.internal.Intrinsics;

import android.os.Parcel;
import android.os.Parcelable;

public final class RouteInstruction implements Parcelable {

    public static final Parcelable.Creator<RouteInstruction> CREATOR = new Creator<RouteInstruction>() {

        @Override
        public RouteInstruction createFromParcel(Parcel in) {
            return new RouteInstruction(in);
        }

        @Override
        public RouteInstruction[] newArray(int size) {
            return new RouteInstruction[size];
        }
    };
    /**
     * Empty holder; it has no members.
     */
    public static final Companion Companion = new Companion();
    /**
     * The time offset of the instruction.
     */
    private long timeOffset;

    /**
     * The descriptive information.
     */
    private String text;

    /**
     * The length.
     */
    private double distance;

    /**
     * The duration of the instruction.
     */
    private long duration;

    /**
     * Point indices.
     */
    private int[] pointIndices;

    /**
     * The type
     */
    private int turnType;

    /**
     * Extra field.
     */
    private int extra;

    /**
     * Extra distance.
     */
    private double extraDistance;

    /**
     * The geometry indices.
     */
    private int[] geometry;

    public RouteInstruction() {
        super();
    }

    public RouteInstruction(Parcel in) {
        // Fails at once with an exception if the parcel is null.
        Intrinsics.checkParameterIsNotNull(in, "p");

        timeOffset = in.readLong();
        text = in.readString();
        distance = in.readDouble();
        duration = in.readLong();
        // createIntArray gives back null for an array that was written as null, so null index
        // arrays survive the round trip.
        pointIndices = in.createIntArray();
        turnType = in.readInt();
        extra = in.readInt();
        extraDistance = in.readDouble();
        geometry = in.createIntArray();
    }

    public final long getTimeOffset() {
        return this.timeOffset;
    }

    public final void setDistance(double distance) {
        this.distance = distance;
    }

    public final void setTurnType(int turnType) {
        this.turnType = turnType;
    }

    public final void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public final void setText(String value) {
        this.text = value;
    }

    /**
     * Stores the caller's array itself, so later changes to it show through, and getPointIndices
     * hands out the same reference.
     */
    public final void setPointIndices(int[] pointIndices) {
        this.pointIndices = pointIndices;
    }

    public final String getText() {
        return this.text;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final double getDistance() {
        return this.distance;
    }

    public final long getDuration() {
        return this.duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final int[] getPointIndices() {
        return this.pointIndices;
    }

    public final int getTurnType() {
        return this.turnType;
    }

    public final String getTurnDescription() {
        // Negative codes are left turns, positive codes 1 to 3 are right turns and 4 to 6 are
        // special events; for example, a turnType of 2 gives "right". Any other code yields an
        // empty string.
        switch (this.turnType) {
            case -3:
                return "Sharp left";
            case -2:
                return "Left";
            case -1:
                return "Slight left";
            case 0:
                return "Continue";
            case 1:
                return "Slight right";
            case 2:
                return "right";
            case 3:
                return "Sharp right";
            case 4:
                return "Finish!";
            case 5:
                return "Via finished";
            case 6:
                return "Use roundabout";
            default:
                return "";
        }
    }

    @Override
    public String toString() {
        // A null text prints as an empty string.
        String str = this.text;
        return (str != null ? str : "");
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        Intrinsics.checkParameterIsNotNull(p, "dest");

        // Write order must match the read order in RouteInstruction(Parcel); writeIntArray also
        // accepts null arrays.
        p.writeLong(this.timeOffset);
        p.writeString(this.text);
        p.writeDouble(this.distance);
        p.writeLong(this.duration);
        p.writeIntArray(this.pointIndices);
        p.writeInt(this.turnType);
        p.writeInt(this.extra);
        p.writeDouble(this.extraDistance);
        p.writeIntArray(this.geometry);
    }

    public static final class Companion {
        private Companion() {
        }

    }

}
