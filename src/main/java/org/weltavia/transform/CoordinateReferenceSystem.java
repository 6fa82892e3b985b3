package org.weltavia.transform;

import org.weltavia.transform.datum.Datum;
import org.weltavia.transform.proj.Projection;

/**
 * A coordinate reference system: a datum and a projection (geographic systems use the
 * longitude/latitude projection), built from proj4 parameters.
 */
public class CoordinateReferenceSystem {

    /**
     * The system whose coordinates are taken as they are, without projection or datum shift.
     */
    public static final CoordinateReferenceSystem IDENTITY = new CoordinateReferenceSystem("IDENTITY", null, null, null);

    private final String name;
    private final String[] parameters;
    private final Datum datum;
    private final Projection projection;

    public CoordinateReferenceSystem(String name, String[] parameters, Datum datum, Projection projection) {
        this.name = name;
        this.parameters = parameters;
        this.datum = datum;
        this.projection = projection;
    }

    public String getName() {
        return name;
    }

    public String[] getParameters() {
        return parameters;
    }

    public Datum getDatum() {
        return datum;
    }

    public Projection getProjection() {
        return projection;
    }

    @Override
    public String toString() {
        return name;
    }
}
