/*
 * Holds one search hit: the provider label, display name and fixed coordinates, plus mutable
 * extras such as address, place name, accuracy, sort order, result index and time. It can be
 * written to and rebuilt from a Parcel, and it exposes its position through the Locatable methods
 * and a lazily created Location. Equality and hashing use only latitude and longitude, so hits
 * from different providers at the same point count as equal.
 */
package com.miberen.mapapp.search;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miberen.mapapp.model.Locatable;

import org.jetbrains.annotations.NotNull;

public final class SearchResult implements Parcelable, Locatable {

    public static final Companion Companion = new Companion();

    private final String provider;
    private final String name;
    private final double latitude;
    private final double longitude;
    /**
     * Created on the first getLocation call and then reused; it is not written to the parcel.
     */
    private Location location;
    private String address;
    private float accuracy;
    /**
     * Becomes true only through setAccuracy or when read back from a parcel.
     */
    private boolean hasAccuracy;
    private String placeName;
    private int sortOrder;
    private int resultIndex;
    private long time;

    /**
     * Reads fields in the order writeToParcel writes them: the five constructor values first, then
     * accuracy flag, accuracy, result index, time and sort order, so changing one side alone
     * shifts every later field. placeName is not parcelled, so a rebuilt result has the default
     * "Place Name".
     */
    private SearchResult(Parcel in) {
        this(in.readString(), in.readString(), in.readDouble(), in.readDouble(), in.readString());

        hasAccuracy = in.readInt() > 0;
        accuracy = in.readFloat();
        resultIndex = in.readInt();
        setTime(in.readLong());
        sortOrder = in.readInt();
    }

    public SearchResult(@NotNull String provider, @NotNull String name, double latitude, double longitude, String address) {
        this.provider = provider;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        // time starts at -1 until setIndexAndTime assigns a value.
        placeName = "Place Name";
        time = -1;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int aSortOrder) {
        sortOrder = aSortOrder;
    }

    public void setIndexAndTime(int idx, long newTime) {
        resultIndex = idx;
        setTime(newTime);
    }

    public int getResultIndex() {
        return resultIndex;
    }

    public long getResultTime() {
        return time;
    }

    private void setTime(long newTime) {
        time = newTime;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(@NotNull String name) {
        placeName = name;
    }

    @Override
    public boolean hasTime() {
        return false;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public boolean hasAccuracy() {
        return hasAccuracy;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float aNewValue) {
        accuracy = aNewValue;
        hasAccuracy = true;
    }

    @Override
    public boolean hasAltitude() {
        return false;
    }

    @Override
    public float getAltitude() {
        return 0;
    }

    @Override
    public void setAltitude(float aNewValue) {
        // not supported
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public long getTime() {
        return 0;
    }

    public Location getLocation() {
        if (location == null) {
            location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
        return location;
    }

    public String getProvider() {
        return provider;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SearchResult)) return false;

        SearchResult sr = (SearchResult) o;

        // Uses ==, so -0.0 equals 0.0, and a result with a NaN coordinate is not equal even to
        // itself.
        return (latitude == sr.latitude && longitude == sr.longitude);
    }

    /**
     * Uses latitude and longitude only, matching equals. Adding 0.0 maps -0.0 to 0.0, since equals treats them as equal.
     */
    @Override
    public int hashCode() {
        // Each double's 64 bits are folded to 32 by XOR of the two halves, then combined as 31
        // times the latitude part plus the longitude part.
        long lat = Double.doubleToLongBits(latitude + 0.0);
        long lon = Double.doubleToLongBits(longitude + 0.0);
        return 31 * (int) (lat ^ (lat >>> 32)) + (int) (lon ^ (lon >>> 32));
    }

    @NotNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Gives the name then the provider, such as "Main St, OSM Nominatim".
        sb.append(name).append(", ").append(provider);
        return sb.toString();
    }

    /* Implementation of Parcelable. */

    public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
        @Override
        public SearchResult createFromParcel(@NotNull Parcel in) {
            return new SearchResult(in);
        }

        @Override
        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        dest.writeString(provider);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(address);
        dest.writeInt(hasAccuracy ? 1 : 0);
        dest.writeFloat(accuracy);
        dest.writeInt(resultIndex);
        dest.writeLong(time);
        dest.writeInt(sortOrder);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
