package app.adapter;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.proj.Projection;

/**
 * Gauss-Krueger rectangular coordinates (X, zone, Y) to geodetic latitude and longitude on the
 * same ellipsoid: Krasovsky (SK-42) when sk42 is true, WGS-84 otherwise. The dX/dY offsets set in
 * the settings are taken off X and Y first (Ck42Point adds them). SK-42 output still needs the
 * datum shift of GaussKrugerInverse to become WGS-84.
 */
public class GaussKrugerConverter {
    int x, zone, y;
    boolean sk42;
    int dX, dY;
    public double latitude, longitude;

    /** y is the 6-digit easting within the zone; a zone prefix (7-digit y) is dropped. */
    public GaussKrugerConverter(int x, int zone, int y, boolean sk42, int dX, int dY) {
        this.x = x;
        this.zone = zone;
        this.y = y;
        this.sk42 = sk42;
        this.dX = dX;
        this.dY = dY;
    }

    public void convert() {
        Projection p = projection(zone, sk42);
        ProjCoordinate geo = p.inverseProject(new ProjCoordinate(y % 1000000 - dY, x - dX), new ProjCoordinate());
        latitude = geo.y;
        longitude = geo.x;
    }

    /** Gauss-Krueger zone n: central meridian 6n-3, false easting 500 km, scale 1. */
    static Projection projection(int zone, boolean sk42) {
        return new CRSFactory().createFromParameters(null,
                "+proj=tmerc +lat_0=0 +lon_0=" + (6 * zone - 3) + " +k=1 +x_0=500000 +y_0=0 +ellps="
                        + (sk42 ? "krass" : "WGS84") + " +units=m +no_defs").getProjection();
    }
}
