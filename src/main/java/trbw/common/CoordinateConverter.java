package trbw.common;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import ndk_gate.NDK_Gate;

import app.adapter.GaussKrugerConverter;

import com.google.maps.android.SphericalUtil;

/**
 * Inputs are public strings and all must be non-null. parseAndCompute parses them and fills the
 * text and code outputs. Non-numeric input makes Integer.parseInt throw, and nothing here catches
 * it.
 */
public class CoordinateConverter {
    public String x1Input;
    public String y1Input;
    public String angleDmsText;
    public String nz1Input;

    public String height1Input;
    public String x2Input;
    public String nz2Input;
    public String y2Input;
    public String height2Input;

    public String bearingText;
    public String distanceText;

    public int bearingCode;
    public int distanceCode;
    public int siteAngle;
    public String siteAngleText;

    public int x1;
    public int nz1;
    public int y1;
    public int height1;

    public int x2;
    public int nz2;
    public int y2;
    public int height2;

    public int format;

    public int datumA = 0;
    public int datumB = 0;
    public int datumC = 0;

    public int status;

    /**
     * Returns 6 for a missing or out-of-range field, 2 for zones that are not neighbours, and 0
     * otherwise. It returns 0 even when no distance was computed, in which case distanceCode stays
     * -1. status holds the same code.
     */
    public int parseAndCompute() {
        status = parse();
        return status;
    }

    private int parse() {
        status = 0;

        // Any format but 64 is treated as 60.
        if (format != 64) format = 60;

        // These are cleared first so every early return leaves empty outputs.
        angleDmsText = "";
        siteAngleText = "";
        bearingText = "";
        distanceText = "";

        if (x1Input.trim().length() == 0) return 6;
        if (x1Input.trim().equals("-")) return 6;
        x1 = Integer.parseInt(x1Input.trim());
        // Values above 100000000 carry a sign flag: 100012345 becomes -12345. 100000000 itself
        // stays positive.
        if (x1 > 100000000) {
            // values above 100000000 encode negative numbers
            x1 %= 100000000;
            x1 *= -1;
        }

        if (y1Input.trim().length() == 0) return 6;
        y1 = Integer.parseInt(y1Input.trim());

        if (nz1Input.length() == 0)
            nz1 = 0;
        else {
            nz1 = Integer.parseInt(nz1Input.trim());
            if (nz1 > 60) return 6;
        }

        // An empty altitude becomes 9999999 and is passed on to DistanceBearing as is.
        if (height1Input.length() == 0)
            height1 = 9999999;
        else
            height1 = Integer.parseInt(height1Input);

        if (x2Input.trim().length() == 0) return 6;
        if (x2Input.trim().equals("-")) return 6;
        x2 = Integer.parseInt(x2Input.trim());
        if (x2 > 100000000) {
            // values above 100000000 encode negative numbers
            x2 %= 100000000;
            x2 *= -1;
        }

        if (y2Input.trim().length() == 0) return 6;
        y2 = Integer.parseInt(y2Input.trim());

        if (nz2Input.length() == 0)
            nz2 = 0;
        else {
            nz2 = Integer.parseInt(nz2Input.trim());
            if (nz2 > 60) return 6;
        }

        if (height2Input.length() == 0)
            height2 = 9999999;
        else
            height2 = Integer.parseInt(height2Input);

        int zoneDifference = 0;

        // Different zones return 2 when both are at least 2 and more than one apart, or when zone
        // 1 or 60 meets anything but its neighbour. Zones 1 and 60 count as neighbours.
        if (nz2 != nz1) {
            zoneDifference = Math.abs(nz2 - nz1);
            if (zoneDifference > 1 && nz1 >= 2 && nz2 >= 2) {
                return 2;
            } else {
                if (nz1 == 1) {
                    if (nz2 != 60 && nz2 != 2) {
                        return 2;
                    }
                }
                if (nz1 == 60) {
                    if (nz2 != 1 && nz2 != 59) {
                        return 2;
                    }
                }
            }
        }

        distanceCode = -1;
        // The inverse solution overwrites x2, y2 and nz2, so the second point's original values are
        // kept for the fallback.
        int oldX2 = x2;
        int oldY2 = y2;
        int oldNz2 = nz2;

        if (nz1 == nz2) computeOutputs();

        // Only a zone difference of exactly one is reprojected. The pair 1 and 60 passes the check
        // above but differs by 59, so it returns 0 with empty outputs.
        if ((oldNz2 - nz1) == 1 || (oldNz2 - nz1) == -1) {
            double lat1 = 0.0;
            double lon1 = 0.0;
            double lat2 = 0.0;
            double lon2 = 0.0;

            GeodesicInverse gi = new GeodesicInverse(oldX2, oldNz2, oldY2, nz1); // zone from - zone to
            gi.withConvergence = true;
            gi.solve();
            // On success the second point is expressed in zone nz1, so the same-zone path applies.
            if (gi.solved) {
                x2 = gi.resultX;
                nz2 = nz1;
                y2 = gi.resultY;
                computeOutputs();
            } else {
                // In the fallback, both points are converted to WGS84 latitude and longitude and
                // measured with SphericalUtil. datumC below 2 goes through Gauss-Kruger and SK-42, while
                // 2 uses each point's own datum. Any other datumC, or a zone of 0 or less, leaves
                // that point at 0,0.
                if (datumC <2)
                {
                    if (nz1 > 0) {
                        GaussKrugerConverter a = new GaussKrugerConverter(x1, nz1, y1, true, 0, 0);
                        a.convert();
                        float[] latlonshort =
                                NDK_Gate.ConvertGeoSk42_ToGeoWgs((float) a.latitude, (float) a.longitude);
                        lat1 = latlonshort[0];
                        lon1 = latlonshort[1];
                    }

                    if (nz2 > 0) {
                        GaussKrugerConverter a = new GaussKrugerConverter(oldX2, oldNz2, oldY2, true, 0, 0);
                        a.convert();
                        float[] latlonshort =
                                NDK_Gate.ConvertGeoSk42_ToGeoWgs((float) a.latitude, (float) a.longitude);
                        lat2 = latlonshort[0];
                        lon2 = latlonshort[1];
                    }
                }
                else if (datumC==2)
                {
                    if (nz1 > 0) {
                        float[] conv = NDK_Gate.convertRectToWgs(x1, y1, nz1, datumA);
                        lat1 = conv[0];
                        lon1 = conv[1];
                    }

                    if (nz2 > 0) {
                        float[] conv = NDK_Gate.convertRectToWgs(x2, y2, nz2, datumB);
                        lat2 = conv[0];
                        lon2 = conv[1];
                    }
                }

                List<LatLng> line = new ArrayList<>();
                line.add(new LatLng(lat1, lon1));
                line.add(new LatLng(lat2, lon2));

                double distance = SphericalUtil.computeLength(line);
                double bearing = SphericalUtil.computeHeading(line.get(line.size() - 2), line.get(line.size() - 1));

                if (bearing < 0.0) bearing += 360.0;

                if (bearing > 360.0) bearing -= 360.0;

                if (gi.isFlipped())
                    bearing += gi.convergenceAngle;

                distanceText = String.format("%d", (int) distance);
                distanceCode = (int) distance;

                // format is the number of units in a full circle, and bearingCode carries it times
                // 100. With 60, 90° gives 1500, shown as "15-00"; with 64 it gives 1600.
                bearingCode = (int) (bearing * format * 100 / 360.0);
                bearingText = String.format("%02d", bearingCode / 100) + "-" + String.format("%02d", bearingCode % 100);
            }
        }
        return 0;
    }

    /**
     * Uses the current x2, y2 and nz2, which may already be reprojected into zone nz1.
     */
    private void computeOutputs() {
        DistanceBearing db = new DistanceBearing(x1, nz1, y1, height1, x2, nz2, y2, height2);
        db.altitudeFrom = height1;
        db.altitudeTo = height2;
        db.format = format;
        db.datumA = datumA;
        db.datumB = datumB;
        db.datumC = datumC;
        db.compute();

        if (db.isValid()) {
            distanceText = String.format("%d", db.distance);
            distanceCode = db.distance;

            // Packs the bearing as big * 100 + small divisions, matching bearingText.
            bearingCode = db.bearingBig * 100 + db.bearingSmall;
            bearingText = String.format("%02d", db.bearingBig) + "-" + String.format("%02d", db.bearingSmall);

            siteAngle = db.siteAngle;
            // A site angle of 9999 or more leaves siteAngleText empty. 1234 gives "12 - 34", and -305
            // gives "-03-05".
            if (siteAngle < 9999) {
                if (siteAngle >= 0)
                    siteAngleText = String.format("%02d - %02d", db.siteAngle / 100, db.siteAngle % 100);
                else
                    siteAngleText = String.format("-%02d-%02d", Math.abs(db.siteAngle) / 100, Math.abs(db.siteAngle) % 100);
            }

            final double angleAsDouble = db.angleDegrees;
            // A negative angle leaves angleDmsText empty. 12.5125 gives 12° 30' 45.00".
            if (angleAsDouble >= 0) {
                angleDmsText = String.format("%d° %02d' %05.2f \"",
                        (int) angleAsDouble, (int) ((angleAsDouble % 1) * 60),
                        ((((angleAsDouble % 1) * 60) - (int) ((angleAsDouble % 1) * 60)) * 60));
            }
        }
    }
}
