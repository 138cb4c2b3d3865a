/*
 * Computes distance, direction and site angle from one rectangular point to another. The
 * constructor stores both points and heights. compute() must then be called before any result
 * field is read, after format has been set if it is not to be 60. On failure compute() sets only
 * faultCode and leaves the earlier results in place, so callers check isValid() or faultCode
 * first.
 */
package trbw.common;

/**
 * Distance and direction between two rectangular points of one zone (Gauss-Krueger or UTM, X north,
 * Y east), with the site angle from their heights. Directions are in goniometer divisions, a
 * full circle being format * 100 (6000 or 6400); a height of 9999999 means "none".
 */
public class DistanceBearing {
    int x1, zone1, y1, x2, zone2, y2;
    public int altitudeFrom, altitudeTo;
    /**
     * Big divisions per circle divided by 100: 60 gives 6000 small units per circle, and 64 gives
     * 6400.
     */
    public int format = 60;
    public int datumA, datumB, datumC;
    /** Metres. */
    public int distance;
    /** Direction: big and small divisions. */
    public int bearingBig, bearingSmall;
    /** Site angle in small divisions (big * 100 + small, signed); 9999 when a height is missing. */
    public int siteAngle;
    /** Direction in degrees; negative when not computed. */
    public double angleDegrees = -1;
    /** 1-based into R.array.FaultCod: 1 the points coincide, 2 the zones differ. */
    public int faultCode;
    /**
     * Set by compute(); false before the first call and after any fault.
     */
    boolean valid;

    public DistanceBearing(int x1, int zone1, int y1, int h1, int x2, int zone2, int y2, int h2) {
        this.x1 = x1;
        this.zone1 = zone1;
        this.y1 = y1;
        this.x2 = x2;
        this.zone2 = zone2;
        this.y2 = y2;
        altitudeFrom = h1;
        altitudeTo = h2;
    }

    public void compute() {
        // Cleared first so that an early return always leaves the object marked invalid.
        valid = false;
        if (zone1 != zone2) {
            faultCode = 2;
            return;
        }
        double dx = x2 - x1, dy = y2 - y1;
        double d = Math.hypot(dx, dy);
        // Points less than half a metre apart would round to distance 0 and have no direction.
        if (d < 0.5) {
            faultCode = 1;
            return;
        }
        distance = (int) Math.round(d);
        // atan2(dy, dx) with X north and Y east gives a clockwise bearing from north; for example
        // dx 0 and dy 100 gives 90 degrees, which is 1500 units, big 15 and small 0, with format
        // 60.
        angleDegrees = Math.toDegrees(Math.atan2(dy, dx));
        if (angleDegrees < 0) angleDegrees += 360;
        int circle = format * 100;
        // The modulo folds a value that rounds up to a full circle back to 0; for example 359.99
        // degrees times 6000 / 360 is 5999.8, which rounds to 6000 and becomes 0.
        int units = (int) Math.round(angleDegrees * circle / 360) % circle;
        bearingBig = units / 100;
        bearingSmall = units % 100;
        // Example: heights 100 and 200 at 1000 m give atan(0.1) = 0.0997 rad, times 6000 / 2 pi,
        // which is 95 small divisions, positive uphill.
        if (altitudeFrom >= 9999999 || altitudeTo >= 9999999) siteAngle = 9999;
        else siteAngle = (int) Math.round(Math.atan((altitudeTo - altitudeFrom) / d) * circle / (2 * Math.PI));
        faultCode = 0;
        valid = true;
    }

    public boolean isValid() {
        return valid;
    }
}
