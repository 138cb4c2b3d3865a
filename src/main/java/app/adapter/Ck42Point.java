package app.adapter;

import org.locationtech.proj4j.ProjCoordinate;

/**
 * WGS-84 latitude/longitude to Gauss-Krueger X, zone and Y. With wgs false the point is first
 * shifted to the SK-42 datum and projected on the Krasovsky ellipsoid; with wgs true it is
 * projected on the WGS-84 ellipsoid. The settings' dX/dY offsets are added to X and Y.
 * y carries the zone prefix (zone * 1000000 + easting), so callers print y % 1000000.
 */
public class Ck42Point {
    boolean wgs;
    int dX, dY;
    public double latitude, longitude;
    public int x, y, zone;
    /** Texts for the GPS screen: latitude and longitude in degrees, then in degrees, minutes, seconds. */
    public String latText, lngText, latDmsText, lngDmsText;

    /** lng may be given in 0..360 (east). */
    public Ck42Point(double lat, double lng, boolean wgs, int dX, int dY) {
        latitude = lat;
        longitude = lng > 180 ? lng - 360 : lng;
        this.wgs = wgs;
        this.dX = dX;
        this.dY = dY;
    }

    /** Returns 1 when the point was converted. */
    public int convert() {
        double lat = latitude, lng = longitude;
        if (!wgs) {
            ProjCoordinate sk = GaussKrugerInverse.shift(GaussKrugerInverse.WGS84, GaussKrugerInverse.SK42, lat, lng);
            lat = sk.y;
            lng = sk.x;
        }
        double east = lng < 0 ? lng + 360 : lng;
        zone = (int) (east / 6) + 1;
        if (zone > 60) zone = 60;
        ProjCoordinate grid = GaussKrugerConverter.projection(zone, !wgs).project(new ProjCoordinate(lng, lat), new ProjCoordinate());
        x = (int) Math.round(grid.y) + dX;
        y = zone * 1000000 + (int) Math.round(grid.x) + dY;
        latText = String.format("%.6f", latitude);
        lngText = String.format("%.6f", longitude);
        latDmsText = dms(latitude, "N", "S");
        lngDmsText = dms(longitude, "E", "W");
        return 1;
    }

    static String dms(double deg, String plus, String minus) {
        double a = Math.abs(deg);
        int d = (int) a;
        int m = (int) ((a - d) * 60);
        double s = ((a - d) * 60 - m) * 60;
        return String.format("%d° %02d' %04.1f\" %s", d, m, s, deg < 0 ? minus : plus);
    }
}
