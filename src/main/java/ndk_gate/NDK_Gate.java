/*
 * Converts between coordinate systems with no shared state; every method is static. mgrsToUtm
 * parses an MGRS string and uses a proj4j UTM projection to place its northing in the right
 * latitude band. The UTM, Gauss-Krueger and SK-42 paths delegate the maths to the adapter classes
 * and repack their latitude and longitude as floats. convertRectToWgs chooses among those paths by
 * the datum code.
 */
package ndk_gate;

import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.CRSFactory;

import app.adapter.GaussKrugerConverter;
import app.adapter.GaussKrugerInverse;
import app.adapter.MgrsResult;
import app.adapter.OtnCorrector;

/**
 * The app's coordinate routines that once lived in a native library, written in Java.
 * The float[] results are {latitude, longitude} in WGS-84 degrees.
 */
public class NDK_Gate {
    static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
    static final String COLUMNS = "STUVWXYZABCDEFGHJKLMNPQR";
    static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";

    /**
     * MGRS text (two-digit zone, band letter, 100 km square letters, then easting and northing
     * digits of equal length, e.g. "04QFJ12345678") to UTM; null when it is not a valid reference.
     */
    public static MgrsResult mgrsToUtm(String mgrs) {
        // Five header characters plus an even number of digits, at most 10, so each of easting and
        // northing has 0 to 5 digits.
        if (mgrs.length() < 5 || (mgrs.length() - 5) % 2 != 0 || mgrs.length() > 15) return null;
        int zone;
        try {
            zone = Integer.parseInt(mgrs.substring(0, 2));
        } catch (NumberFormatException e) {
            return null;
        }
        int band = BANDS.indexOf(mgrs.charAt(2));
        // Worked example "04QFJ12345678": zone 4, band Q = 12, F is COLUMNS index 13, 13 − 8 = 5,
        // and J is row 8.
        int column = COLUMNS.indexOf(mgrs.charAt(3)) - 8 * (zone % 3);
        int row = ROWS.indexOf(mgrs.charAt(4));
        String digits = mgrs.substring(5);
        if (zone < 1 || zone > 60 || band < 0 || column < 0 || column > 7 || row < 0 || !digits.matches("[0-9]*")) return null;
        int half = digits.length() / 2;
        // With 4 digits per half the scale is 10, so 1234 becomes 12340 m. With 0 digits the
        // result is the square's corner.
        int scale = (int) Math.pow(10, 5 - half);
        int easting = (column + 1) * 100000 + (half == 0 ? 0 : Integer.parseInt(digits.substring(0, half)) * scale);
        // Even zones start the row letters at F, hence the offset of 5. The example gives (8 − 5 +
        // 20) % 20 = 3, so 300000 + 56780 = 356780, with easting 600000 + 12340 = 612340.
        int northing = ((row - (zone % 2 == 0 ? 5 : 0) + 20) % 20) * 100000
                + (half == 0 ? 0 : Integer.parseInt(digits.substring(half)) * scale);
        // The row letters repeat every 2000 km: lift the northing into the band, whose lowest
        // northing lies on the central meridian at the band's southern latitude.
        int hemisphere = band >= BANDS.indexOf('N') ? 0 : 1;
        ProjCoordinate bottom = new CRSFactory().createFromParameters(null, "+proj=utm +zone=" + zone
                + (hemisphere == 1 ? " +south" : "") + " +datum=WGS84 +units=m +no_defs").getProjection()
                .project(new ProjCoordinate(6 * zone - 183, -80 + 8 * band), new ProjCoordinate());
        // In the example band Q begins at 16° on zone 4's central meridian, −159°. That projects
        // to between 1.7 and 1.8 million m, so minNorthing is 1700000, and 356780 is lifted once
        // to 2356780.
        int minNorthing = (int) (bottom.y / 100000) * 100000;
        while (northing < minNorthing) northing += 2000000;
        MgrsResult r = new MgrsResult();
        r.easting = String.format("%06d", easting);
        r.northing = String.format("%07d", northing);
        r.zone = String.format("%02d", zone);
        r.band = "" + mgrs.charAt(2);
        r.hemisphereIndex = hemisphere;
        return r;
    }

    /** UTM northing, easting, zone and hemisphere index (0 N, 1 S) to latitude/longitude. */
    public static float[] utmToLatLng(int northing, int easting, int zone, int hemisphere) {
        return UTM_LatLng(northing, easting, zone, hemisphere);
    }

    /**
     * Inputs are rounded to whole metres. A failed conversion returns {0, 0}, not null.
     */
    public static float[] UTM_LatLng(double northing, double easting, int zone, int hemisphere) {
        OtnCorrector utm = new OtnCorrector((int) Math.round(northing), (int) Math.round(easting), zone, hemisphere);
        if (!utm.toLatLng()) return new float[]{0f, 0f};
        return new float[]{(float) utm.latitude, (float) utm.longitude};
    }

    /** SK-42 geodetic latitude/longitude to WGS-84. */
    public static float[] ConvertGeoSk42_ToGeoWgs(float lat, float lng) {
        GaussKrugerInverse shift = new GaussKrugerInverse(lat, lng);
        shift.convert();
        return new float[]{(float) shift.latitude, (float) shift.longitude};
    }

    /**
     * Rectangular X, Y (6-digit easting), zone to WGS-84 in the datum of the SysKrd setting:
     * 0 Gauss-Krueger on WGS-84, 1 Gauss-Krueger on SK-42, 2 UTM (northern hemisphere).
     */
    public static float[] convertRectToWgs(int x, int y, int zone, int datum) {
        // UTM is always taken in the northern hemisphere, with x as northing and y as easting. Any
        // datum other than 1 or 2 takes the WGS-84 Gauss-Krueger path.
        if (datum == 2) return utmToLatLng(x, y, zone, 0);
        GaussKrugerConverter gk = new GaussKrugerConverter(x, zone, y, datum == 1, 0, 0);
        gk.convert();
        if (datum != 1) return new float[]{(float) gk.latitude, (float) gk.longitude};
        return ConvertGeoSk42_ToGeoWgs((float) gk.latitude, (float) gk.longitude);
    }
}
