/*
 * Reduces a list of points to a centre, a mean height and an extent, then formats them as strings
 * for the coordinate fields. The four lists are parallel and indexed together, and calculate()
 * fills the text fields. The SysKrd preference, read from shared preferences, decides whether X
 * gets 8 or 7 digits.
 */
package trbw.common;

import android.content.Context;

import java.util.ArrayList;

import trbw.note152.R;

/**
 * From solved points (bursts or corners of a target), the centre X, zone, Y and H, and the front
 * width F and depth G measured across and along the fire position's main direction (FP_ON, in
 * whole big divisions, angleUnit of them per circle). Texts use the widths of the
 * coordinate fields: with a zone, X has 8 digits (7 in UTM) and Y 6; without, both have 5.
 */
public class FireResult {
    public String textX = "", textY = "", textZone = "", textH = "", textF = "", textG = "";

    private final Context context;
    private final ArrayList<Integer> xs, ys, zones, heights;
    private final int fpOn, angleUnit;

    public FireResult(Context context, ArrayList<Integer> xs, ArrayList<Integer> ys,
                      ArrayList<Integer> zones, ArrayList<Integer> heights, int fpOn, int angleUnit) {
        this.context = context;
        this.xs = xs;
        this.ys = ys;
        this.zones = zones;
        this.heights = heights;
        this.fpOn = fpOn;
        this.angleUnit = angleUnit;
    }

    /** False when there is no point. */
    public boolean calculate() {
        int n = xs.size();
        if (n == 0)
            return false;
        int zone = zones.get(0);
        // Short coordinates wrap at 100000: points are taken relative to the first one.
        double x0 = xs.get(0), y0 = ys.get(0);
        double[] dx = new double[n], dy = new double[n];
        double sx = 0, sy = 0, sh = 0;
        int nh = 0;
        for (int i = 0; i < n; i++) {
            dx[i] = xs.get(i) - x0;
            dy[i] = ys.get(i) - y0;
            if (zone == 0) {
                // With zone 0 each offset is folded into -50000..49999; for example, x0 99950 and
                // x 50 give -99900, which becomes 100, so points either side of the wrap stay 100
                // m apart.
                dx[i] = Math.floorMod((long) dx[i] + 50000, 100000L) - 50000;
                dy[i] = Math.floorMod((long) dy[i] + 50000, 100000L) - 50000;
            }
            sx += dx[i];
            sy += dy[i];
            // Heights of 9999 or more count as missing and are left out of both the sum and the
            // count.
            if (heights.get(i) < 9999) {
                sh += heights.get(i);
                nh++;
            }
        }
        // The centre is the reference point plus the mean offset; it is folded back to 5 digits
        // for zone 0 when formatted.
        long cx = Math.round(x0 + sx / n), cy = Math.round(y0 + sy / n);
        // fpOn is converted to radians; for example, fpOn 15 of angleUnit 60 is pi/2, so along is
        // dy (east) and across is -dx.
        double on = 2.0 * Math.PI * fpOn / angleUnit;
        double ax = Math.cos(on), ay = Math.sin(on);
        double minAlong = 0, maxAlong = 0, minAcross = 0, maxAcross = 0;
        for (int i = 0; i < n; i++) {
            double along = dx[i] * ax + dy[i] * ay;
            double across = -dx[i] * ay + dy[i] * ax;
            // The i == 0 tests seed the minimum and maximum from the first point; for that point
            // both projections are 0.
            if (i == 0 || along < minAlong) minAlong = along;
            if (i == 0 || along > maxAlong) maxAlong = along;
            if (i == 0 || across < minAcross) minAcross = across;
            if (i == 0 || across > maxAcross) maxAcross = across;
        }
        int sys = context.getSharedPreferences(context.getString(R.string.Pref_FileName),
                Context.MODE_PRIVATE).getInt("SysKrd", 0);
        if (zone > 0) {
            textX = String.format(sys < 2 ? "%08d" : "%07d", cx);
            textZone = String.format("%02d", zone);
            textY = String.format("%06d", cy);
        } else {
            // floorMod keeps the result non-negative, so a centre of -20 is shown as 99980.
            textX = String.format("%05d", Math.floorMod(cx, 100000L));
            textZone = "";
            textY = String.format("%05d", Math.floorMod(cy, 100000L));
        }
        textH = nh > 0 ? String.format("%d", Math.round(sh / nh)) : "";
        // F is the spread across the main direction and G the spread along it; a single point
        // gives 0 for both.
        textF = String.format("%d", Math.round(maxAcross - minAcross));
        textG = String.format("%d", Math.round(maxAlong - minAlong));
        return true;
    }
}
