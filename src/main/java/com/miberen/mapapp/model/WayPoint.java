/*
 * A named map waypoint that keeps its position, altitude and time in an Android Location and its
 * identity in the BaseEntity fields, exposing them through Locatable. It can be sent through a
 * Parcel field by field. equals and hashCode cover the id, name, temporary flag, description, icon
 * and location but ignore index and extras. getGeoPoint derives a cached AGeoPoint from the
 * location on first use.
 */
package com.miberen.mapapp.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miberen.mapapp.util.GeoUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.util.HashMap;

public class WayPoint extends BaseEntity implements Parcelable, Locatable {

    /**
     * Rebuilds waypoints through the private Parcel constructor, which reads fields in
     * writeToParcel order.
     */
    public static final Parcelable.Creator<WayPoint> CREATOR = new Parcelable.Creator<WayPoint>() {

        public WayPoint createFromParcel(
                Parcel parcel) {
            return new WayPoint(
                    parcel);
        }

        public WayPoint[] newArray(int size) {
            return new WayPoint[size];
        }
    };

    private Location location;
    private String description;
    private int iconId;
    private int index;

    /**
     * Built lazily by getGeoPoint and never reset afterwards.
     */
    private AGeoPoint geoPoint;

    public WayPoint(long id, String name, double latitude, double longitude, double alt, long time, int index) {
        // This overload always marks the altitude as present, even when alt is 0.
        this(id, name, latitude, longitude, alt, true, time, index);
    }

    /**
     * Coordinates are normalized through GeoUtils before they are stored, and altitude is set only
     * when hasAlt is true, so hasAltitude stays false otherwise.
     */
    public WayPoint(long id, String name, double lat, double lon, double alt, boolean hasAlt, long time, int index) {
        super(id, name, false);
        location = new Location("Mapworks");
        location.setLatitude(GeoUtils.normalizeLatitude(lat));
        location.setLongitude(GeoUtils.normalizeLongitude(lon));
        if (hasAlt) location.setAltitude(alt);
        location.setTime(time);
        this.index = index;
    }

    public WayPoint(long id, String name, double latitude, double longitude, long time, int index) {
        this(id, name, latitude, longitude, 0, false, time, index);
    }

    /**
     * The location provides the lat/lon/alt, id and name are kept in the base entity.
     */
    public WayPoint(long id, String name, Location location, int index) {
        super(id, name, false);
        // The given Location is kept as is, not copied and not normalized, so later changes to it
        // show through this waypoint.
        this.location = location;
        this.index = index;
    }

    private WayPoint(Parcel parcel) {
        // The read order must match writeToParcel exactly: id, name, temporary flag, description,
        // icon, location, index, then an extras flag and the map.
        super(parcel.readLong(), parcel.readString(), parcel.readInt() > 0);
        description = parcel.readString();
        iconId = parcel.readInt();
        ClassLoader cl = getClass().getClassLoader();
        location = parcel.readParcelable(cl);
        index = parcel.readInt();

        // The flag tells a null extras map apart from an empty one.
        if (parcel.readInt() > 0) {
            extras = new HashMap<String, Object>();
            parcel.readMap(extras, cl);
        }
    }

    public WayPoint(String name, double latitude, double longitude, double altitude, long time) {
        this(-1L, name, latitude, longitude, altitude, time, -1);
    }

    public WayPoint(String name, double latitude, double longitude, long time) {
        this(-1L, name, latitude, longitude, 0, false, time, -1);
    }

    public WayPoint(String name, double latitude, double longitude, long time, int index) {
        this(-1L, name, latitude, longitude, 0, false, time, index);
    }

    public final String getName() {
        return name;
    }

    public final void setPosition(double lat, double lon) {
        // Sets the values as given, without the normalization the coordinate constructors apply,
        // and leaves a geoPoint built earlier unchanged.
        location.setLatitude(lat);
        location.setLongitude(lon);
    }

    @Override
    public void setAltitude(float altitude) {
        if (location != null) {
            location.setAltitude(altitude);
        }
    }

    public final void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public final void setId(final long id) {
        // An id can be assigned only once: this is allowed while the id is still -1 or when the
        // value is unchanged, and otherwise throws IllegalStateException.
        if (this.id != -1L && this.id != id) throw new IllegalStateException("The waypoint already has an id!");
        this.id = id;
    }

    public boolean matchesLocation(final Location other, boolean compareTimeNotRequired) {
        if (other == null) return false;

        // The doubles are compared exactly, so only identical coordinates match; with
        // compareTimeNotRequired false the timestamps must also be equal.
        boolean latSame = location.getLatitude() == other.getLatitude();
        boolean lonSame = location.getLongitude() == other.getLongitude();
        boolean timeSame = location.getTime() == other.getTime();

        return compareTimeNotRequired ? (latSame && lonSame) : (latSame && lonSame && timeSame);
    }

    public boolean matches(final WayPoint other) {
        return other != null && matchesLocation(other.getLocation(), false);
    }

    @Override
    public double getLatitude() {
        return (location != null) ? location.getLatitude() : 0;
    }

    public final void setIndex(final int index) {
        this.index = index;
    }

    @Override
    public double getLongitude() {
        return (location != null) ? location.getLongitude() : 0;
    }

    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public float getAltitude() {
        // Location stores altitude as a double; it is narrowed to float for Locatable.
        return (location != null) ? (float) location.getAltitude() : 0;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean hasAltitude() {
        return location != null && location.hasAltitude();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;

        if (!(o instanceof WayPoint)) return false;
        WayPoint geoWP = (WayPoint) o;

        // The location is compared first; the builder then covers the entity fields, so index and
        // extras never affect equality.
        if (!location.equals(geoWP.location)) return false;

        EqualsBuilder eBuilder = new EqualsBuilder();
        eBuilder.append(this.id, geoWP.id);
        eBuilder.append(this.name, geoWP.name);
        eBuilder.append(this.temporary, geoWP.temporary);
        eBuilder.append(this.description, geoWP.description);
        eBuilder.append(this.iconId, geoWP.iconId);

        return eBuilder.isEquals();
    }

    @Override
    public boolean hasTime() {
        // True whenever a location exists, whatever time it holds.
        return location != null;
    }

    @Override
    public long getTime() {
        // -1 signals a missing location.
        return (location != null) ? location.getTime() : -1;
    }

    public final String getDescription() {
        return description;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        hashCodeBuilder.append(this.id);
        hashCodeBuilder.append(this.location);
        hashCodeBuilder.append(this.name);
        hashCodeBuilder.append(this.temporary);
        hashCodeBuilder.append(this.description);
        hashCodeBuilder.append(this.iconId);

        return hashCodeBuilder.toHashCode();
    }

    public final int getIconId() {
        return iconId;
    }

    public final int getIndex() {
        return index;
    }

    public final long getId() {
        return id;
    }

    /**
     * Be careful when using it as it is cached!
     */
    public final AGeoPoint getGeoPoint() {
        // Built once from the location's current values; later setPosition, setAltitude or setName
        // calls do not update the returned point.
        if (geoPoint == null) {
            geoPoint = new AGeoPoint(location.getLatitude(), location.getLongitude());
            if (location.hasAltitude())
                geoPoint.setAltitude((float) location.getAltitude());
            // Blank names are not copied into the point's extras.
            if (name != null && name.trim().length() > 0)
                geoPoint.putExtra("name", name);
        }
        return geoPoint;
    }

    public final Location getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(temporary ? 1 : 0);
        dest.writeString(description);
        dest.writeInt(iconId);
        // The Location is written as a nested Parcelable and read back with this class's class
        // loader.
        dest.writeParcelable(location, 0);
        dest.writeInt(index);
        dest.writeInt(extras != null ? 1 : 0);
        if (extras != null) {
            dest.writeMap(extras);
        }
    }
}
