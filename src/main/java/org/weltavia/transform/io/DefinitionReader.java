package org.weltavia.transform.io;

/**
 * Looks up the proj4 parameters of a named coordinate reference system. Known are the
 * geographic WGS84 system ("WGS84", "EPSG:4326", "CRS:84") and the UTM zones on WGS84
 * ("EPSG:326zz" north, "EPSG:327zz" south).
 */
public class DefinitionReader {

    /**
     * The parameters, or null for an unknown name.
     */
    public String[] readParameters(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim().toUpperCase();
        if ("WGS84".equals(n) || "EPSG:4326".equals(n) || "CRS:84".equals(n)) {
            return new String[]{"+proj=longlat", "+datum=WGS84", "+no_defs"};
        }
        if (n.startsWith("EPSG:326") || n.startsWith("EPSG:327")) {
            try {
                int zone = Integer.parseInt(n.substring(8));
                if (zone >= 1 && zone <= 60 && n.length() == 10) {
                    return n.startsWith("EPSG:327")
                            ? new String[]{"+proj=utm", "+zone=" + zone, "+south", "+datum=WGS84", "+units=m", "+no_defs"}
                            : new String[]{"+proj=utm", "+zone=" + zone, "+datum=WGS84", "+units=m", "+no_defs"};
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
