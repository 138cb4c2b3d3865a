package app.adapter;

import android.content.Context;

/** Reads the typed X, zone and Y texts of a point as numbers. */
public class CoordinateParser {
    String xText, zoneText, yText;
    public int x, zone, y;

    public CoordinateParser(Context context, String x, String zone, String y, String height) {
        xText = x;
        zoneText = zone;
        yText = y;
    }

    /** False when a text is empty or not a number, or the zone is outside 1..60. */
    public boolean parse() {
        try {
            x = Integer.parseInt(xText.trim());
            zone = Integer.parseInt(zoneText.trim());
            y = Integer.parseInt(yText.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        return zone >= 1 && zone <= 60;
    }
}
