package com.miberen.mapapp.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Device orientation as the tracking service hands it to its callbacks: the azimuth in degrees
 * and the sensor accuracy level, as OrientationSensor reports them.
 */
public class Orientation implements Parcelable {

    public static final Parcelable.Creator<Orientation> CREATOR = new Parcelable.Creator<Orientation>() {
        @Override
        public Orientation createFromParcel(Parcel source) {
            return new Orientation(source.readFloat(), source.readInt());
        }

        @Override
        public Orientation[] newArray(int size) {
            return new Orientation[size];
        }
    };

    private final float azimuth;
    private final int accuracy;

    public Orientation(float azimuth, int accuracy) {
        this.azimuth = azimuth;
        this.accuracy = accuracy;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public int getAccuracy() {
        return accuracy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(azimuth);
        dest.writeInt(accuracy);
    }
}
