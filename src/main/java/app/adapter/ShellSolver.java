package app.adapter;

/**
 * Polar to rectangular: from a point (X, zone, Y, H), a direction, a distance and a site angle,
 * the target's X, zone, Y and height. Directions and site angles are packed as big * 100 + small
 * divisions, with angleUnit (60 or 64) big divisions per circle. X is northing, Y easting. A zone
 * of 0 means short (5-digit) coordinates, which wrap at 100000. A height of 9999 or more means
 * unknown, and the result height is then 9999999.
 */
public class ShellSolver {
    public int distance;       // slant distance, m
    public int azimuth;        // direction, big * 100 + small
    public int elevation;      // signed site angle, big * 100 + small
    public int angleUnit = 60; // big divisions per circle
    public int coordSystem;    // 0 WGS84, 1 SK-42, 2 UTM
    public int hemisphere;     // 0 N, 1 S
    /** A known target point; negative when there is none and the polar solution is used. */
    public double presetX = -1, presetY = -1;

    public int resultX, resultY, resultZone, resultHeight, resultHemi;

    private final int x, zone, y, h;
    private boolean valid;

    public ShellSolver(int x, int zone, int y, int h) {
        this.x = x;
        this.zone = zone;
        this.y = y;
        this.h = h;
    }

    /** Solves; returns isValid(). */
    public boolean solve() {
        valid = false;
        int circle = angleUnit * 100;
        if (angleUnit <= 0 || azimuth < 0 || azimuth >= circle || distance < 0
                || zone < 0 || zone > 60)
            return false;
        double dir = 2.0 * Math.PI * azimuth / circle;
        double site = 2.0 * Math.PI * elevation / circle;
        double horizontal = distance * Math.cos(site);
        double tx = x + horizontal * Math.cos(dir);
        double ty = y + horizontal * Math.sin(dir);
        if (presetX >= 0 && presetY >= 0) {
            tx = presetX;
            ty = presetY;
        }
        long rx = Math.round(tx), ry = Math.round(ty);
        if (zone == 0) {
            rx = Math.floorMod(rx, 100000L);
            ry = Math.floorMod(ry, 100000L);
        } else if (rx < 0 || ry < 0) {
            return false;
        }
        resultX = (int) rx;
        resultY = (int) ry;
        resultZone = zone;
        resultHemi = hemisphere;
        resultHeight = h < 9999 ? (int) Math.round(h + distance * Math.sin(site)) : 9999999;
        valid = true;
        return true;
    }

    public boolean isValid() {
        return valid;
    }
}
