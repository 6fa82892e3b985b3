package com.miberen.standin;

/** A few real places on Hispaniola, which the geocoding stand-ins search. */
public final class Places {

    public static final class Place {
        public final long id;
        public final String name, type, province, country;
        public final double lat, lon, importance;

        Place(long id, String name, String type, String province, String country, double lat, double lon, double importance) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.province = province;
            this.country = country;
            this.lat = lat;
            this.lon = lon;
            this.importance = importance;
        }
    }

    public static final Place[] ALL = {
            new Place(1, "Santo Domingo", "city", "Distrito Nacional", "República Dominicana", 18.4861, -69.9312, 0.8),
            new Place(2, "Santiago de los Caballeros", "city", "Santiago", "República Dominicana", 19.4517, -70.6970, 0.7),
            new Place(3, "Port-au-Prince", "city", "Ouest", "Haïti", 18.5944, -72.3074, 0.8),
            new Place(4, "Cap-Haïtien", "city", "Nord", "Haïti", 19.7578, -72.2042, 0.6),
            new Place(5, "Punta Cana", "village", "La Altagracia", "República Dominicana", 18.5601, -68.3725, 0.6),
            new Place(6, "La Romana", "city", "La Romana", "República Dominicana", 18.4273, -68.9728, 0.5),
            new Place(7, "Puerto Plata", "city", "Puerto Plata", "República Dominicana", 19.7934, -70.6884, 0.5),
            new Place(8, "Jacmel", "town", "Sud-Est", "Haïti", 18.2342, -72.5347, 0.4),
            new Place(9, "Pico Duarte", "peak", "Santiago", "República Dominicana", 19.0228, -70.9986, 0.5),
            new Place(10, "Barahona", "city", "Barahona", "República Dominicana", 18.2085, -71.1008, 0.4),
    };

    private Places() {
    }

    /** The place nearest to a point (equirectangular distance). */
    public static Place nearest(double lat, double lon) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : ALL) {
            double dx = (p.lon - lon) * Math.cos(Math.toRadians(lat));
            double dy = p.lat - lat;
            double d = dx * dx + dy * dy;
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }
}
