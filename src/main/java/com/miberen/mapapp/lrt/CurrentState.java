/*
 * Parcelable progress record for a long running task that adds one int of state to the base
 * progress fields. Fields are written and read in the same order, base class first and then state.
 * CREATOR relies on that order to rebuild the object.
 */
package com.miberen.mapapp.lrt;

import android.os.Parcel;

/**
 * Progress tracker for a long running task.
 */
public class CurrentState extends LongRunningTaskProgress {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    public static final Creator<CurrentState> CREATOR = new Creator<CurrentState>() {
        @Override
        public CurrentState createFromParcel(Parcel in) {
            return new CurrentState(in);
        }

        @Override
        public CurrentState[] newArray(int size) {
            return new CurrentState[size];
        }
    };

    private int state;

    protected CurrentState(Parcel in) {
        super(in);
        state = in.readInt();
    }

    public CurrentState() {
    }

    public final void setProgressValue(long progressValue) {
        // Forwards to setTotal, so the value is kept as the base class's total.
        setTotal(progressValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(state);
    }
}
