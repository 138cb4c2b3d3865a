/*
 * Checks the app's coordinate converters against points worked out independently: a Krueger-series
 * transverse Mercator and a Helmert datum shift written in this test, plus fixed UTM and MGRS
 * examples. Each test converts one way, compares the result, then converts back and expects the
 * starting point within about a metre or better. The native gate calls take and return floats, so
 * their checks use a looser 1e-4 degree tolerance.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import trbw.common.CoordinateConverter;
import trbw.common.DistanceBearing;
import trbw.common.GeodesicInverse;

/**
 * Each conversion against a point known in both systems (published, by hand, or by the
 * independent formulas below), and its round trip.
 */
public class CoordinateConversionsTest {
    /**
     * Semi-major axis in metres and flattening of the Krasovsky and WGS-84 ellipsoids, shared by
     * both helper formulas.
     */
    static final double KRASS_A = 6378245, KRASS_F = 1 / 298.3, WGS_A = 6378137, WGS_F = 1 / 298.257223563;

    /** Transverse Mercator by Krueger's n-series (4th order): {northing, easting in the zone}. */
    static double[] tm(double lat, double lng, double lon0, double a, double f) {
        // n is the third flattening, and dl is the longitude offset from the zone's central
        // meridian lon0.
        double n = f / (2 - f), phi = Math.toRadians(lat), dl = Math.toRadians(lng - lon0);
        // A is the rectifying radius, the series' length of the meridian per radian.
        double A = a / (1 + n) * (1 + n * n / 4 + n * n * n * n / 64);
        double[] al = {n / 2 - 2 * n * n / 3 + 5 * n * n * n / 16, 13 * n * n / 48 - 3 * n * n * n / 5, 61 * n * n * n / 240};
        // c is the first eccentricity e, because (2 sqrt(n) / (1 + n)) squared equals e squared.
        double c = 2 * Math.sqrt(n) / (1 + n);
        // t is the tangent of the conformal latitude.
        double t = Math.sinh(atanh(Math.sin(phi)) - c * atanh(c * Math.sin(phi)));
        double xi = Math.atan(t / Math.cos(dl)), eta = atanh(Math.sin(dl) / Math.sqrt(1 + t * t));
        double x = xi, y = eta;
        for (int j = 1; j <= 3; j++) {
            x += al[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
            y += al[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
        }
        // Scale factor 1 on the central meridian and a false easting of 500000 m, with no false
        // northing and no zone prefix; where a grid value carries the zone as millions, the tests
        // add it themselves.
        return new double[]{A * x, 500000 + A * y};
    }

    static double atanh(double v) {
        // Finite only for |v| < 1; at v = 1 or -1 the log gives an infinity.
        return 0.5 * Math.log((1 + v) / (1 - v));
    }

    /** Helmert 7-parameter shift (position vector) through geocentric coordinates. */
    static double[] helmert(double lat, double lng, double a1, double f1, double a2, double f2, double[] p) {
        double e1 = f1 * (2 - f1), phi = Math.toRadians(lat), lam = Math.toRadians(lng);
        double nu = a1 / Math.sqrt(1 - e1 * Math.sin(phi) * Math.sin(phi));
        // Geocentric X, Y, Z on the source ellipsoid at height zero; the height is dropped at both
        // ends.
        double X = nu * Math.cos(phi) * Math.cos(lam), Y = nu * Math.cos(phi) * Math.sin(lam), Z = nu * (1 - e1) * Math.sin(phi);
        // p holds dX, dY, dZ in metres, then three rotations in arc seconds, then the scale in
        // parts per million; r turns arc seconds into radians.
        double s = 1 + p[6] * 1e-6, r = Math.PI / 180 / 3600;
        double rx = p[3] * r, ry = p[4] * r, rz = p[5] * r;
        double X2 = p[0] + s * (X - rz * Y + ry * Z), Y2 = p[1] + s * (rz * X + Y - rx * Z), Z2 = p[2] + s * (-ry * X + rx * Y + Z);
        double e2 = f2 * (2 - f2), pp = Math.hypot(X2, Y2), phi2 = Math.atan2(Z2, pp * (1 - e2));
        // A fixed ten rounds of the latitude iteration, with no convergence test.
        for (int i = 0; i < 10; i++) {
            double nu2 = a2 / Math.sqrt(1 - e2 * Math.sin(phi2) * Math.sin(phi2));
            phi2 = Math.atan2(Z2 + e2 * nu2 * Math.sin(phi2), pp);
        }
        return new double[]{Math.toDegrees(phi2), Math.toDegrees(Math.atan2(Y2, X2))};
    }

    /** Wikipedia's UTM example: the CN Tower, 43°38'33.24"N 79°23'13.7"W, is 17T 630084 E 4833438 N. */
    @Test
    public void utmOfTheCnTowerAndBack() {
        OtnCorrector utm = new OtnCorrector(43 + 38 / 60.0 + 33.24 / 3600, -(79 + 23 / 60.0 + 13.7 / 3600));
        assertTrue(utm.toUtm());
        // Zone 17 because floor((-79.387 + 180) / 6) + 1 = 17; band T covers 40 to 48 degrees
        // north, and hemisphere index 0 is north.
        assertEquals(17, utm.zone);
        assertEquals("T", utm.zoneLetter);
        assertEquals(0, utm.hemisphereIndex);
        assertEquals(630084, (int) utm.easting);
        assertEquals(4833438, (int) utm.northing);
        // The return trip starts from the truncated integers, hence the 1e-5 degree (about 1 m)
        // tolerance.
        OtnCorrector back = new OtnCorrector((int) utm.northing, (int) utm.easting, 17, 0);
        assertTrue(back.toLatLng());
        assertEquals(43.64257, back.latitude, 1e-5);
        assertEquals(-79.38714, back.longitude, 1e-5);
        float[] gate = ndk_gate.NDK_Gate.utmToLatLng(4833438, 630084, 17, 0);
        assertEquals(43.64257, gate[0], 1e-4);
    }

    /** Gauss-Krueger zone 7 (central meridian 39°) on Krasovsky and on WGS-84, against the series above. */
    @Test
    public void gaussKruegerAgainstTheSeriesAndBack() {
        // 55.75 N 37.62 E is in zone 7: floor(37.62 / 6) + 1 = 7, with central meridian 7 * 6 - 3
        // = 39.
        double[] sk = tm(55.75, 37.62, 39, KRASS_A, KRASS_F);
        // The grid is moved +30 m north and -20 m east and the same 30 and -20 are passed in, so
        // the asserts hold only if the converter takes those shifts back out.
        GaussKrugerConverter gk = new GaussKrugerConverter((int) Math.round(sk[0]) + 30, 7, (int) Math.round(sk[1]) - 20, true, 30, -20);
        gk.convert();
        assertEquals(55.75, gk.latitude, 1e-5);
        assertEquals(37.62, gk.longitude, 1e-5);

        double[] w = tm(55.75, 37.62, 39, WGS_A, WGS_F);
        // With true and the same shifts, Ck42Point is expected to return code 1, zone 7 and the
        // WGS-84 series grid, not the Krasovsky one.
        Ck42Point p = new Ck42Point(55.75, 37.62, true, 30, -20);
        assertEquals(1, p.convert());
        assertEquals(7, p.zone);
        assertEquals(Math.round(w[0]) + 30, p.x);
        // y carries the zone as its millions digit: 1.38 degrees west of 39 at 55.75 N is about
        // 86.5 km, so y is near 7 413 500.
        assertEquals(7000000 + Math.round(w[1]) - 20, p.y);
        // y % 1000000 strips the zone prefix; with false the converter is expected to read this
        // WGS-84 grid back to the start point.
        GaussKrugerConverter back = new GaussKrugerConverter(p.x, p.zone, p.y % 1000000, false, 30, -20);
        back.convert();
        assertEquals(55.75, back.latitude, 1e-5);
        assertEquals(37.62, back.longitude, 1e-5);
    }

    /** SK-42 -> WGS-84 (GOST R 51794-2008 parameters) against the Helmert shift above; then WGS-84 -> SK-42 grid -> WGS-84. */
    @Test
    public void sk42DatumShiftAndRoundTrip() {
        double[] expected = helmert(55.75, 37.62, KRASS_A, KRASS_F, WGS_A, WGS_F, new double[]{23.57, -140.95, -79.8, 0, 0.35, 0.79, -0.22});
        GaussKrugerInverse shift = new GaussKrugerInverse(55.75, 37.62);
        shift.convert();
        assertEquals(expected[0], shift.latitude, 1e-6);
        assertEquals(expected[1], shift.longitude, 1e-6);
        float[] gate = ndk_gate.NDK_Gate.ConvertGeoSk42_ToGeoWgs(55.75f, 37.62f);
        assertEquals(expected[1], gate[1], 1e-4);

        Ck42Point p = new Ck42Point(55.75, 37.62, false, 0, 0);
        p.convert();
        GaussKrugerConverter gk = new GaussKrugerConverter(p.x, p.zone, p.y % 1000000, true, 0, 0);
        gk.convert();
        GaussKrugerInverse w = new GaussKrugerInverse(gk.latitude, gk.longitude);
        w.convert();
        assertEquals(55.75, w.latitude, 1e-5);
        assertEquals(37.62, w.longitude, 1e-5);
        float[] rect = ndk_gate.NDK_Gate.convertRectToWgs(p.x, p.y % 1000000, p.zone, 1);
        assertEquals(37.62, rect[1], 1e-4);
    }

    /** The Wikipedia MGRS example 4QFJ12345678: column F of set A-H is the 6th, so E 612340; row J with the even-zone offset is the 4th, so 356780, lifted by 2000 km into band Q. */
    @Test
    public void mgrsToUtmAndRefusals() {
        // Two-digit zone, band, 100 km square and 4 + 4 digits at 10 m steps, so 1234 and 5678
        // become 12340 and 56780 m inside the square.
        MgrsResult r = ndk_gate.NDK_Gate.mgrsToUtm("04QFJ12345678");
        assertEquals("612340", r.easting);
        assertEquals("2356780", r.northing);
        assertEquals("04", r.zone);
        assertEquals(0, r.hemisphereIndex);
        assertEquals(null, ndk_gate.NDK_Gate.mgrsToUtm("04QZJ12345678"));
        // Seven digits cannot be split into equal easting and northing halves, so this reference
        // is refused as well.
        assertEquals(null, ndk_gate.NDK_Gate.mgrsToUtm("04QFJ1234567"));
    }

    /** Zone 7 to zone 6 and back: the series gives the same point in both zones. */
    @Test
    public void neighbourZoneAndConvergence() {
        double[] z7 = tm(55.75, 37.62, 39, KRASS_A, KRASS_F), z6 = tm(55.75, 37.62, 33, KRASS_A, KRASS_F);
        // Input y carries zone 7's prefix and the last argument is the target zone; the result is
        // compared with z6's bare easting, so it comes back without a prefix.
        GeodesicInverse gi = new GeodesicInverse((int) Math.round(z7[0]), 7, 7000000 + (int) Math.round(z7[1]), 6);
        gi.withConvergence = true;
        gi.solve();
        assertTrue(gi.solved && gi.isFlipped());
        assertEquals(Math.round(z6[0]), gi.resultX, 1);
        assertEquals(Math.round(z6[1]), gi.resultY, 1);
        // gamma = atan(tan(4.62°) sin 55.75°) = 3.82° east of the central meridian
        assertEquals(-3.82, gi.convergenceAngle, 0.01);
        GeodesicInverse back = new GeodesicInverse(gi.resultX, 6, gi.resultY, 7);
        back.solve();
        assertEquals(Math.round(z7[0]), back.resultX, 1);
        assertEquals(Math.round(z7[1]), back.resultY, 1);
    }

    /** By hand: 1000 m north and 1000 m east is 1414 m at 45°, i.e. 7-50 of 60-00; 100 m up is atan(100/1414) = 67 mils. */
    @Test
    public void distanceBearingAndConverterStatus() {
        DistanceBearing db = new DistanceBearing(6000000, 7, 500000, 100, 6001000, 7, 501000, 200);
        db.compute();
        assertTrue(db.isValid());
        assertEquals(1414, db.distance);
        assertEquals(7, db.bearingBig);
        assertEquals(50, db.bearingSmall);
        assertEquals(67, db.siteAngle);

        CoordinateConverter cc = new CoordinateConverter();
        // Inputs are strings as typed, and empty heights are accepted; zones 5 and 9 are four
        // apart, and both the return code and status are expected to be 2.
        cc.x1Input = "6000000"; cc.y1Input = "500000"; cc.nz1Input = "5"; cc.height1Input = "";
        cc.x2Input = "6001000"; cc.y2Input = "501000"; cc.nz2Input = "9"; cc.height2Input = "";
        assertEquals(2, cc.parseAndCompute());
        assertEquals(2, cc.status);
        cc.nz2Input = "5";
        assertEquals(0, cc.parseAndCompute());
        assertEquals("07-50", cc.bearingText);
    }
}
