/*
 * Holds a task's progress, total and message, and lets them cross process boundaries as a
 * Parcelable. writeToParcel writes progress, total and message in that order, and the protected
 * parcel constructor reads them back in the same order. CREATOR builds instances through that
 * constructor. In the code shown, only total has a setter.
 */
package com.miberen.mapapp.lrt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.os.Parcel;
import android.os.Parcelable;

public class LongRunningTaskProgress
        implements Parcelable
{
    private long progress;

    private long total;

    /**
     * Starts empty, so the message written to a parcel is never null unless it is changed
     * elsewhere.
     */
    private String message = "";
    public static final LongRunningTaskProgress.Companion companion = new LongRunningTaskProgress.Companion((DefaultConstructorMarker)null);
    /**
     * Raw Creator whose createFromParcel and newArray delegate to the typed read and newTypedArray
     * helpers.
     */
    public static final Parcelable.Creator<LongRunningTaskProgress> CREATOR = (Parcelable.Creator)(new Parcelable.Creator() {
        public LongRunningTaskProgress read(Parcel source) {
            Intrinsics.checkNotNullParameter(source, "in");
            return new LongRunningTaskProgress(source);
        }

        public LongRunningTaskProgress[] newTypedArray(int size) {
            return new LongRunningTaskProgress[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return read(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return newTypedArray(i);
        }
    });

    public final void setTotal(long val) {
        total = val;
    }

    protected LongRunningTaskProgress(Parcel in) {
        Intrinsics.checkNotNullParameter(in, "in");
        progress = in.readLong();
        total = in.readLong();
        String msg = in.readString();
        // Throws if the parcel holds a null string, so the message field is never null after
        // unparceling.
        Intrinsics.checkNotNullExpressionValue(msg, "`in`.readString()");
        message = msg;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        // The write order must match the parcel constructor; swapping progress and total here
        // would swap them on the reading side.
        dest.writeLong(progress);
        dest.writeLong(total);
        dest.writeString(message);
    }

    public LongRunningTaskProgress() {
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
