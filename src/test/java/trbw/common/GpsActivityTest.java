/*
 * Robolectric tests of the GPS screen. A fix fed through the LocationManager shadow must show as
 * SK-42 grid coordinates, zone, height, fix count, course and distance to a typed target. That fix
 * must then be passed on to the KNP form. Switching the GPS provider off must show GPS off.
 */
package trbw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import caltaro.anote.MainActivity;
import trbw.note152.R;

@RunWith(RobolectricTestRunner.class)
public class GpsActivityTest {

    /** Opens the GPS screen from the menu with the location permission granted. */
    static GpsActivity open() {
        // Granted before the screen is built, so the permission is already in place when it first
        // runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.menu_gps).performClick();
        return Robolectric.buildActivity(GpsActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static LocationManager gps(Context c) {
        return (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fix near Moscow: SK-42 Gauss-Krueger zone 7, checked against one proj4j transform with the GOST R 51794-2008 shift; then to the KNP form. */
    @Test
    public void fixShowsSk42AndFillsKnpForm() {
        GpsActivity a = open();
        LocationManager lm = gps(a);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ((EditText) a.findViewById(R.id.gps_trgX)).setText("6180000");
        ((EditText) a.findViewById(R.id.gps_trgNZ)).setText("7");
        ((EditText) a.findViewById(R.id.gps_trgY)).setText("400000");
        // Called directly with a null view, as a tap on the set-target control would be, so the
        // typed target is taken before the fix arrives.
        a.onSetTarget(null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setAltitude(150);
        fix.setSpeed(10);
        fix.setBearing(90);
        fix.setTime(System.currentTimeMillis());
        // The fix goes out through the shadow manager, and idle(10) lets the screen's listener
        // update its views.
        shadowOf(lm).simulateLocation(fix);
        idle(10);

        CRSFactory f = new CRSFactory();
        // Reference conversion: WGS84 longitude/latitude to Krassovsky transverse Mercator on zone
        // 7's central meridian, 6 x 7 - 3 = 39°. The false easting 7500000 puts the zone number in
        // front of 500000. proj4j takes x as longitude and y as latitude.
        ProjCoordinate sk = new CoordinateTransformFactory().createTransform(
                f.createFromParameters(null, "+proj=longlat +datum=WGS84 +no_defs"),
                f.createFromParameters(null, "+proj=tmerc +lat_0=0 +lon_0=39 +k=1 +x_0=7500000 +y_0=0 +ellps=krass"
                        + " +towgs84=23.57,-140.95,-79.8,0,0.35,0.79,-0.22 +units=m +no_defs"))
                .transform(new ProjCoordinate(37.62, 55.75), new ProjCoordinate());
        int x = Integer.parseInt(text(a, R.id.gps_X)), y = Integer.parseInt(text(a, R.id.gps_Y));
        // The screen's X is the northing (proj4j y) and its Y the easting less 7000000. Both must
        // match to 1 m.
        assertEquals(sk.y, x, 1.0);
        assertEquals(sk.x - 7000000, y, 1.0);
        assertEquals("07", text(a, R.id.gps_NZ));
        assertEquals("150", text(a, R.id.gps_H));
        assertEquals("1", text(a, R.id.gps_count));
        // 64-00 circle (PrefBDU not 1): east is 16-00.
        assertTrue(text(a, R.id.gps_course), text(a, R.id.gps_course).endsWith(": 16-00"));
        // Expected distance: straight-line metres from the shown fix to the target 6180000,
        // 400000, rounded.
        int d = (int) Math.round(Math.hypot(6180000 - x, 400000 - y));
        assertTrue(text(a, R.id.gps_distance), text(a, R.id.gps_distance).startsWith(a.getString(R.string.distanse) + d + " "));

        // The KNP screen is built from the intent this button starts, then given 800 ms to fill
        // its fields.
        a.findViewById(R.id.gps_toKnp).performClick();
        KnpActivity knp = Robolectric.buildActivity(KnpActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        idle(800);
        assertEquals(text(a, R.id.gps_X), text(knp, R.id.knp_X1));
        assertEquals("07", text(knp, R.id.knp_NZ1));
        assertEquals(text(a, R.id.gps_Y), text(knp, R.id.knp_Y1));
        assertEquals("150", text(knp, R.id.knp_H1));
    }

    @Test
    public void providerSwitchedOffShowsGpsOff() {
        GpsActivity a = open();
        // With no fix at all, switching the provider off must put GPS off in the count field.
        shadowOf(gps(a)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(10);
        assertEquals("GPS off", text(a, R.id.gps_count));
    }
}
