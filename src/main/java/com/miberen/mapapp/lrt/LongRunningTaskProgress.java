package com.miberen.mapapp.lrt;

import a.d.b.g;
import a.d.b.k;

import android.os.Parcel;
import android.os.Parcelable;

public class LongRunningTaskProgress
        implements Parcelable
{
    private long progress;

    private long total;

    /**
     * Starts empty rather than null.
     */
    private String message = "";
    public static final LongRunningTaskProgress.Companion companion = new LongRunningTaskProgress.Companion((g)null);
    /**
     * Adapts the typed read and array methods to the raw Parcelable.Creator interface.
     */
    private static final Parcelable.Creator<LongRunningTaskProgress> CREATOR = (Parcelable.Creator)(new Parcelable.Creator() {
        public LongRunningTaskProgress read(Parcel source) {
            k.b(source, "in");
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

    /**
     * Reads the fields in the order writeToParcel writes them: progress, total, message. Changing
     * one side without the other scrambles the values.
     */
    protected LongRunningTaskProgress(Parcel in) {
        k.b(in, "in");
        progress = in.readLong();
        total = in.readLong();
        String msg = in.readString();
        k.a(msg, "`in`.readString()");
        message = msg;
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        k.b(dest, "dest");
        dest.writeLong(progress);
        dest.writeLong(total);
        dest.writeString(message);
    }

    public LongRunningTaskProgress() {
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(g marker) {
            this();
        }
    }
}
