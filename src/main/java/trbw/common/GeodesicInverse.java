/*
 * Converts a Gauss-Krueger point between zones on the Krasovsky ellipsoid using proj4j. It
 * inverse-projects through the source zone's transverse Mercator to geographic coordinates, then
 * projects into the target zone. Callers set withConvergence before solve() and read the results
 * only when solved is true.
 */
package trbw.common;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.proj.Projection;

/**
 * Carries a Gauss-Krueger point (Krasovsky) from its zone into the same or a neighbouring zone and,
 * with withConvergence, gives the meridian convergence there.
 */
public class GeodesicInverse {
    int x, zoneFrom, y, zoneTo;
    public boolean withConvergence;
    public boolean solved;
    /** The point in zoneTo: X and the 6-digit Y. */
    public int resultX, resultY;
    /** Meridian convergence gamma at the point in zoneTo, radians (grid = true azimuth - gamma). */
    public double convergence;
    /** The same as the correction to add to a true azimuth, degrees (-gamma). */
    public double convergenceAngle;

    /** y may carry the zone prefix. */
    public GeodesicInverse(int x, int zoneFrom, int y, int zoneTo) {
        this.x = x;
        this.zoneFrom = zoneFrom;
        // The modulo keeps the last six digits, so a Y of 7412345 becomes 412345.
        this.y = y % 1000000;
        this.zoneTo = zoneTo;
    }

    public void solve() {
        solved = false;
        int step = Math.abs(zoneTo - zoneFrom);
        // Only the same zone or an adjacent one is accepted; a step of 59 covers the pair of zones
        // 1 and 60.
        if (zoneFrom < 1 || zoneFrom > 60 || zoneTo < 1 || zoneTo > 60 || (step > 1 && step != 59)) return;
        // proj4j's x is the easting and y the northing, so Y and X are swapped going in and again
        // coming out.
        ProjCoordinate geo = projection(zoneFrom).inverseProject(new ProjCoordinate(y, x), new ProjCoordinate());
        ProjCoordinate grid = projection(zoneTo).project(geo, new ProjCoordinate());
        resultX = (int) Math.round(grid.y);
        resultY = (int) Math.round(grid.x);
        if (withConvergence) {
            double dl = Math.toRadians(geo.x - (6 * zoneTo - 3));
            // The longitude offset is normalised into -pi..pi, so a point across the 180 degree
            // meridian still gets a small offset.
            dl = Math.atan2(Math.sin(dl), Math.cos(dl));
            // gamma = atan(tan(dl) * sin(latitude)); it is 0 on the central meridian or at the
            // equator.
            convergence = Math.atan(Math.tan(dl) * Math.sin(Math.toRadians(geo.y)));
            convergenceAngle = -Math.toDegrees(convergence);
        }
        solved = true;
    }

    /** True when the point was carried into another zone. */
    public boolean isFlipped() {
        return zoneFrom != zoneTo;
    }

    static Projection projection(int zone) {
        // The central meridian is 6 * zone - 3, for example 39 degrees for zone 7, with scale 1
        // and a false easting of 500000 m; a new projection is built on every call.
        return new CRSFactory().createFromParameters(null, "+proj=tmerc +lat_0=0 +lon_0=" + (6 * zone - 3)
                + " +k=1 +x_0=500000 +y_0=0 +ellps=krass +units=m +no_defs").getProjection();
    }
}
