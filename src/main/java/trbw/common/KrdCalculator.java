/*
 * Locates a new point where two rays meet, one ray from each known point, in plane grid
 * coordinates. It then gives the new point's height and the direction and distance to it from each
 * known point. The constructor only stores the inputs. The caller may then set mdu360, coordSystem
 * and the hemispheres, and calls calculate(), which fills the public result fields and sets either
 * success or errorCode. When the two points lie in different zones, toZone reprojects the right
 * point into the left point's zone through latitude and longitude before the rays are intersected.
 */
package trbw.common;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.ProjCoordinate;

import app.adapter.GaussKrugerConverter;
import app.adapter.OtnCorrector;

/**
 * A point from two known points (left and right) and the directions measured there. Each point
 * has X, zone, Y, H (9999 or more: unknown), a signed site angle and a direction packed as
 * big * 100 + small in mdu360 big divisions per circle, and a mode (R.array.ModeSN): 0 the
 * direction runs from the known point to the new one (intersection), 1 from the new point to the
 * known one (resection). X is northing, Y easting. A zone of 0 on either point means short
 * (5-digit) coordinates that wrap at 100000; points in two (neighbouring) zones are solved in the
 * left point's zone. Results: X, zone, Y, H (9999999 unknown), the
 * hemisphere, and from each known point the direction angle and horizontal distance to the new
 * point. errorCode counts from 1 into R.array.FaultCod.
 */
public class KrdCalculator {
    /**
     * circle = mdu360 * 100 small units, so 60 gives 6000. coordSystem below 2 selects
     * Gauss-Krueger in toZone (1 Krassovsky, otherwise WGS-84), and 2 or more selects UTM.
     * hemiRight picks the UTM south variant, and hemiLeft is copied to resultHemi.
     */
    public int mdu360 = 60, coordSystem, hemiLeft, hemiRight;

    public int zone, resultX, resultY, resultHeight, resultHemi;
    public int leftAngle, leftDistance, rightAngle, rightDistance;
    public int errorCode;

    private final int x1, zone1, y1, h1, elev1, dir1, mode1;
    private final int x2, zone2, y2, h2, elev2, dir2, mode2;
    private boolean success;

    public KrdCalculator(int x1, int zone1, int y1, int h1, int elev1, int dir1, int mode1,
                         int x2, int zone2, int y2, int h2, int elev2, int dir2, int mode2) {
        this.x1 = x1;
        this.zone1 = zone1;
        this.y1 = y1;
        this.h1 = h1;
        this.elev1 = elev1;
        this.dir1 = dir1;
        this.mode1 = mode1;
        this.x2 = x2;
        this.zone2 = zone2;
        this.y2 = y2;
        this.h2 = h2;
        this.elev2 = elev2;
        this.dir2 = dir2;
        this.mode2 = mode2;
    }

    public void calculate() {
        success = false;
        errorCode = 0;
        int circle = mdu360 * 100;
        boolean shortCoords = zone1 == 0 || zone2 == 0;
        // On an error the result fields keep whatever an earlier call left in them; only errorCode
        // and success are reset.
        if (dir1 < 0 || dir1 >= circle || dir2 < 0 || dir2 >= circle) {
            errorCode = 3;
            return;
        }
        // Directions from the known points towards the new one.
        double a1 = 2.0 * Math.PI * (mode1 == 1 ? dir1 + circle / 2 : dir1) / circle;
        // Mode 1 adds half a circle to turn a back-sight into a forward direction: with circle
        // 6000, a direction of 1000 becomes 4000. Values may exceed one circle here; the trig does
        // not care, and the angles are folded back further down.
        double a2 = 2.0 * Math.PI * (mode2 == 1 ? dir2 + circle / 2 : dir2) / circle;
        double px = x2 - x1, py = y2 - y1;
        if (shortCoords) {
            // Takes the short difference across the 100000 wrap: x1 99000 and x2 1000 give -98000,
            // and floorMod(-48000, 100000) - 50000 = 2000.
            px = Math.floorMod((long) px + 50000, 100000L) - 50000;
            py = Math.floorMod((long) py + 50000, 100000L) - 50000;
        } else if (zone1 != zone2) {
            double[] p = toZone(x2, zone2, y2, zone1);
            px = p[0] - x1;
            py = p[1] - y1;
        }
        // X is northing, so direction 0 runs along +X and a quarter circle runs along +Y.
        double d1x = Math.cos(a1), d1y = Math.sin(a1), d2x = Math.cos(a2), d2y = Math.sin(a2);
        // Solves left + t1*d1 = right + t2*d2 by Cramer's rule. For left (0,0), right (0,1000), a1
        // at 45° and a2 at 315°: cross = -1, t1 = t2 ≈ 707, and the new point is (500,500).
        double cross = d1x * d2y - d1y * d2x;
        double t1 = (px * d2y - py * d2x) / cross;
        double t2 = (px * d1y - py * d1x) / cross;
        // Parallel lines, or lines that meet behind a point, give no new point.
        if (Math.abs(cross) < 1e-4 || t1 <= 0 || t2 <= 0) {
            errorCode = 4;
            return;
        }
        // The point is taken along the left ray. Because the direction vectors have unit length,
        // t1 and t2 are the horizontal distances in coordinate units.
        long rx = Math.round(x1 + t1 * d1x), ry = Math.round(y1 + t1 * d1y);
        if (shortCoords) {
            // Brings short coordinates back into 0..99999 after the unwrapped solution.
            rx = Math.floorMod(rx, 100000L);
            ry = Math.floorMod(ry, 100000L);
            zone = 0;
        } else {
            zone = zone1;
        }
        resultX = (int) rx;
        resultY = (int) ry;
        resultHemi = hemiLeft;
        leftDistance = (int) Math.round(t1);
        rightDistance = (int) Math.round(t2);
        // Both angles are reported as seen from the known point, so a mode 1 input comes back
        // reversed: 4000 in mode 1 gives 7000, which floorMod turns into 1000.
        leftAngle = (int) Math.floorMod(Math.round(a1 / (2.0 * Math.PI) * circle), (long) circle);
        rightAngle = (int) Math.floorMod(Math.round(a2 / (2.0 * Math.PI) * circle), (long) circle);
        // Height over each known point from its site angle (measured at the known point in mode
        // 0, at the new point in mode 1); the mean of those known.
        double sum = 0;
        int n = 0;
        if (h1 < 9999) {
            // elev is in small units: with circle 6000, 100 is 6°. tan is about 0.105, so at t1 =
            // 707 the rise is about +74. Mode 1 flips the sign because that angle looks back from
            // the new point.
            sum += h1 + (mode1 == 1 ? -1 : 1) * t1 * Math.tan(2.0 * Math.PI * elev1 / circle);
            n++;
        }
        if (h2 < 9999) {
            sum += h2 + (mode2 == 1 ? -1 : 1) * t2 * Math.tan(2.0 * Math.PI * elev2 / circle);
            n++;
        }
        // 9999999 marks an unknown height when neither known point has one below 9999.
        resultHeight = n > 0 ? (int) Math.round(sum / n) : 9999999;
        success = true;
    }

    /** The right point's X and Y in zone z (Gauss-Krueger on SK-42 or WGS-84, or UTM). */
    double[] toZone(int x, int fromZone, int y, int z) {
        double lat, lon;
        String proj;
        if (coordSystem < 2) {
            // Finds the latitude and longitude of the right point in its own zone.
            GaussKrugerConverter g = new GaussKrugerConverter(x, fromZone, y, coordSystem == 1, 0, 0);
            g.convert();
            lat = g.latitude;
            lon = g.longitude;
            // Central meridian 6z - 3, for example 39° for zone 7, with no zone prefix in the
            // false easting.
            proj = "+proj=tmerc +lat_0=0 +lon_0=" + (6 * z - 3) + " +k=1 +x_0=500000 +y_0=0 +ellps="
                    + (coordSystem == 1 ? "krass" : "WGS84");
        } else {
            OtnCorrector o = new OtnCorrector(x, y, fromZone, hemiRight);
            o.toLatLng();
            lat = o.latitude;
            lon = o.longitude;
            proj = "+proj=utm +zone=" + z + (hemiRight == 1 ? " +south" : "") + " +ellps=WGS84";
        }
        // The input coordinate is (longitude, latitude); the projected x is easting and y is
        // northing.
        ProjCoordinate c = new CRSFactory().createFromParameters(null, proj + " +units=m +no_defs")
                .getProjection().project(new ProjCoordinate(lon, lat), new ProjCoordinate());
        // Swapped into this class's (X northing, Y easting) order.
        return new double[]{c.y, c.x};
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Only the number is given; its text is in R.array.FaultCod at errorCode - 1.
     */
    public String getErrorText() {
        return "Krd: error " + errorCode;
    }
}
