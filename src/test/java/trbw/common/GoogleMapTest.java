/*
 * Robolectric tests of the screens that draw on a Google map. Each test stores a fixed set of
 * points in the preferences and opens a screen from the main menu. It then lets the main looper
 * run so the map is built, and pulls the GoogleMap shadow out of the screen's SupportMapFragment.
 * That shadow records the markers, polylines, circles, camera and map type, and it also delivers
 * taps and pans. The expected SK-42 text is computed with Ck42Point from the same latitude and
 * longitude, so both sides of each check use one conversion.
 */
package trbw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

import app.adapter.Ck42Point;
import caltaro.anote.MainActivity;
import caltaro.anote.MainTrgFire;
import standin.gms.ShadowGoogleMap;
import standin.gms.ShadowSupportMapFragment;
import trbw.note152.R;

/** The Google map (MapService 0) on the map screens, through the Play-services stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapTest {

    /**
     * The preferences file the screens read when they start; some tests change it again before
     * opening a screen.
     */
    SharedPreferences prefs;

    @Before
    public void storeData() {
        Context c = RuntimeEnvironment.getApplication();
        // Granted before any screen is built, so the location permission is already in place when
        // a map screen first runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = c.getSharedPreferences(c.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        // commit() writes synchronously, so every value is stored before a test opens a screen.
        // Two targets numbered 11 and 12, an FP with direction 10, one KNP named hill and a
        // two-point front line are stored. Each has both latitude/longitude and SK-42 grid text.
        prefs.edit().putInt("MapService", 0).putInt("SysKrd", 1)
                .putInt(c.getString(R.string.Points), 2)
                .putString("N0", "11").putString("Name0", "bunker").putFloat("Lat0", 50.40f).putFloat("Lng0", 30.50f)
                .putString("X0", "5586000").putString("Z0", "06").putString("Y0", "394000").putInt("Img0", 1)
                .putString("N1", "12").putString("Name1", "mortar").putFloat("Lat1", 50.45f).putFloat("Lng1", 30.55f)
                .putString("X1", "5591500").putString("Z1", "06").putString("Y1", "397500").putInt("Img1", 2)
                .putFloat("Lat_FP", 50.30f).putFloat("Lng_FP", 30.40f).putString("FP_X", "5575000")
                .putString("FP_NZ", "06").putString("FP_Y", "387000").putString("FP_ON", "10").putString("FP_NAME", "FP A")
                .putInt("Keep_KNP", 1).putString("KNP_NAME0", "hill").putFloat("Lat_KNP0", 50.35f).putFloat("Lng_KNP0", 30.45f)
                .putString("KNP_X0", "5580000").putString("KNP_Z0", "06").putString("KNP_Y0", "390000")
                .putInt("FrLine", 2).putFloat("FL_Lat0", 50.50f).putFloat("FL_Lng0", 30.30f)
                .putFloat("FL_Lat1", 50.52f).putFloat("FL_Lng1", 30.60f)
                .commit();
    }

    /**
     * Runs the main-looper tasks due within this much simulated time, so delayed map setup and
     * view updates happen without real waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens a screen from the menu, as a user does. */
    static <T extends Activity> T open(int button, Class<T> screen) {
        // The screen is built from the intent the menu click fired, so it gets what a real launch
        // passes. The 3 s idle then lets its map finish.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(button).performClick();
        Intent next = shadowOf(m).getNextStartedActivity();
        T a = Robolectric.buildActivity(screen, next).setup().get();
        idle(3000);
        return a;
    }

    static ShadowGoogleMap map(FragmentActivity a, int fragmentId) {
        // Gets the GoogleMap the fragment handed out and returns its shadow, which holds
        // everything drawn on it.
        SupportMapFragment f = (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(fragmentId);
        return Shadow.extract(((ShadowSupportMapFragment) Shadow.extract(f)).getMap());
    }

    static MarkerOptions marker(ShadowGoogleMap map, String title) {
        // Returns the first marker with this title. If none matches, the test fails and the
        // message reports how many markers there were.
        for (MarkerOptions o : map.markerOptions()) if (title.equals(o.getTitle())) return o;
        throw new AssertionError("no marker " + title + " in " + map.markerOptions().size());
    }

    static void assertAt(double lat, double lng, LatLng p) {
        // The tolerance is 1e-5 degrees, about a metre. Callers pass float literals because the
        // stored coordinates are floats: 50.40f widens to 50.4000015.
        assertEquals(lat, p.latitude, 1e-5);
        assertEquals(lng, p.longitude, 1e-5);
    }

    /** The map screen draws the stored targets and FP; a tap shows the point's SK-42 grid coordinates. */
    @Test
    public void mapScreenDrawsStoredPointsAndTapShowsCoordinates() {
        MapMainActivity a = open(R.id.menu_map, MapMainActivity.class);
        ShadowGoogleMap map = map(a, R.id.map);
        // Targets are titled by their point number, the FP by the FP_1 string, and the camera
        // starts on the first target.
        assertAt(50.40f, 30.50f, marker(map, "11").getPosition());
        assertAt(50.45f, 30.55f, marker(map, "12").getPosition());
        assertAt(50.30f, 30.40f, marker(map, a.getString(R.string.FP_1)).getPosition());
        assertAt(50.40f, 30.50f, map.cameraTarget);
        // The first polyline is the front line, through the two stored points in order.
        java.util.List<LatLng> route = map.polylineOptions().get(0).getPoints();
        assertAt(50.50f, 30.30f, route.get(0));
        assertAt(50.52f, 30.60f, route.get(1));

        map.click(new LatLng(50.42, 30.52));
        Ck42Point p = sk42(50.42, 30.52);
        String label = text(a, R.id.map_lab);
        // X is shown seven digits wide, then the zone, then Y. y % 1000000 keeps only the in-zone
        // six digits of Y.
        assertTrue(label, label.contains(String.format("X:%07d Y: %02d %06d", p.x, p.zone, p.y % 1000000)));

        // Tapping a marker's info window must start the fire screen.
        map.clickInfoWindow(map.markers.get(0));
        Intent fire = shadowOf(a).getNextStartedActivity();
        assertEquals(MainTrgFire.class.getName(), fire.getComponent().getClassName());
    }

    /** The ruler: after the last point is deleted, the label is what it showed before that point. */
    @Test
    public void rulerDeleteShowsTheNewLastLeg() {
        MapMainActivity a = open(R.id.menu_map, MapMainActivity.class);
        ShadowGoogleMap map = map(a, R.id.map);
        // Distance mode on, so the taps below become ruler points.
        a.findViewById(R.id.OnDistGoogle).performClick();
        map.click(new LatLng(50.40, 30.50));
        map.click(new LatLng(50.41, 30.50));
        // Label after two points: one leg 0.01° due north.
        String northLeg = text(a, R.id.map_lab);
        map.click(new LatLng(50.41, 30.52));
        // Deleting the third point must bring back exactly the two-point label.
        a.findViewById(R.id.GoogleMapBtDelete).performClick();
        assertEquals(northLeg, text(a, R.id.map_lab));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Ck42Point sk42(double lat, double lng) {
        // Computes the expected grid values through Ck42Point instead of hard-coding them.
        Ck42Point p = new Ck42Point(lat, lng, false, 0, 0);
        p.convert();
        return p;
    }

    /** The target list's map page draws the targets and FP; a tap fills the target form. */
    @Test
    public void targetMapDrawsTargetsAndTapFillsForm() {
        MainTrg a = open(R.id.menu_trg, MainTrg.class);
        ShadowGoogleMap map = map(a, R.id.map2_G);
        // Marker order is drawing order: the two targets, then the FP, then the KNP, which is
        // titled 1.
        assertEquals(4, map.markers.size()); // two targets, the FP and the KNP
        assertAt(50.40f, 30.50f, map.markerOptions().get(0).getPosition());
        assertAt(50.45f, 30.55f, map.markerOptions().get(1).getPosition());
        assertAt(50.30f, 30.40f, map.markerOptions().get(2).getPosition());
        assertAt(50.35f, 30.45f, marker(map, "1").getPosition());
        assertEquals(17410, map.circleOptions().get(0).getRadius(), 0);
        assertAt(50.30f, 30.40f, map.circleOptions().get(0).getCenter());
        // The FP's direction ray: FP_ON 10 of 64-00 is 56.25 deg, 1.4 x 17410 m long.
        com.google.android.gms.maps.model.PolylineOptions ray = map.polylineOptions().stream()
                .filter(o -> o.getColor() == android.graphics.Color.argb(200, 0, 0, 255)).findFirst().get();
        // The ray starts at the FP. Its far end is found with computeOffset at 1.4 x 17410 = 24374
        // m on heading 10/64 x 360 = 56.25°.
        LatLng fp = new LatLng(50.30f, 30.40f);
        LatLng end = com.google.maps.android.SphericalUtil.computeOffset(fp, 1.4f * 17410, 56.25);
        assertAt(fp.latitude, fp.longitude, ray.getPoints().get(0));
        assertAt(end.latitude, end.longitude, ray.getPoints().get(1));

        // On this map a long click, not a tap, fills the target form's X, zone and Y.
        map.longClick(new LatLng(50.42, 30.52));
        Ck42Point p = sk42(50.42, 30.52);
        assertEquals(String.format("%07d", p.x), text(a, R.id.trg0_X));
        assertEquals(String.format("%02d", p.zone), text(a, R.id.trg0_NZ));
        assertEquals(String.format("%06d", p.y % 1000000), text(a, R.id.trg0_Y));
    }

    /** The KNP screen's map draws the stored KNP; a tap fills the KNP and front-line forms. */
    @Test
    public void knpMapDrawsKnpAndTapFillsForms() {
        KnpActivity a = open(R.id.menu_knp, KnpActivity.class);
        ShadowGoogleMap map = map(a, R.id.map2_G);
        // The KNP marker is titled 1 and carries the stored name as its snippet.
        MarkerOptions knp = marker(map, "1");
        assertEquals("hill", knp.getSnippet());
        assertAt(50.35f, 30.45f, knp.getPosition());

        // One tap fills the KNP X and the front-line X with the same point.
        map.click(new LatLng(50.42, 30.52));
        Ck42Point p = sk42(50.42, 30.52);
        assertEquals(String.format("%07d", p.x), text(a, R.id.knp_X1));
        assertEquals(String.format("%07d", p.x), text(a, R.id.fl_X1));
        assertTrue(text(a, R.id.mapG_trg_hint).contains(String.format("%02d %06d", p.zone, p.y % 1000000)));
    }

    /**
     * Fire on a target: picking a stored target draws just that target, and the front line without
     * its unset third point; the distance mode on adjustment page 3 writes the offset from the
     * target to the map centre (0.01 deg due south: 6371009 m * 0.01 * pi / 180 = 1111.95 m,
     * azimuth 180 deg = 32-00 of 64-00), and on page 1 the centre's X, zone and in-zone Y.
     */
    @Test
    public void fireMapDrawsPickedTargetAndDistanceModeFillsOffsets() {
        // FrLine says 3, but no third point is stored, so the front line must still have only the
        // two points that exist.
        prefs.edit().putInt("FrLine", 3).commit();
        MainTrgFire a = open(R.id.menu_fire, MainTrgFire.class);
        ShadowGoogleMap map = map(a, R.id.map);
        assertEquals(2, map.polylineOptions().stream().filter(o -> o.getColor() == android.graphics.Color.argb(100, 20, 20, 20))
                .findFirst().get().getPoints().size());
        android.widget.Spinner targets = a.findViewById(R.id.fire_trg_Selectpoint);
        // Switches the picked target back and forth, ending on position 2. The final state must
        // hold marker 12 and no marker 11.
        for (int pick : new int[] {1, 2, 1, 2}) {
            targets.setSelection(pick);
            idle(2000);
        }
        assertAt(50.45f, 30.55f, marker(map, "12").getPosition());
        assertEquals(0, map.markerOptions().stream().filter(o -> "11".equals(o.getTitle())).count());

        // Action-bar page 3, then distance mode on.
        a.getActionBar().setSelectedNavigationItem(3);
        a.findViewById(R.id.OnDistGoogle).performClick();
        idle(500);
        // Pans 0.01° due south of target 12. Using 50.45f - 0.01 keeps the offset exact from the
        // float position. 1111.95 m shows as 1111, east-west is 0 because the longitude is
        // unchanged, and spinner position 1 is the southward choice.
        map.pan(new LatLng(50.45f - 0.01, 30.55f));
        idle(500);
        assertEquals(1, a.northSouthSpinner.getSelectedItemPosition());
        assertEquals("1111", a.northSouthEdit.getText().toString());
        assertEquals("0", a.eastWestEdit.getText().toString());
        assertTrue(text(a, R.id.GoogleMap_CurrData), text(a, R.id.GoogleMap_CurrData).contains("32-00"));

        // On page 1 a pan fills the burst zone and in-zone Y from the map centre.
        a.getActionBar().setSelectedNavigationItem(1);
        map.pan(new LatLng(50.42, 30.52));
        idle(500);
        Ck42Point p = sk42(50.42, 30.52);
        assertEquals(String.format("%02d", p.zone), a.burstNzEdit.getText().toString());
        assertEquals(String.format("%06d", p.y % 1000000), a.burstYEdit.getText().toString());
    }

    /**
     * MapGrid 1 draws a 1 km grid 20 km round the FP: 41 lines each way, 82 polylines. FP_ON 10 of 64-00
     * starts it from the FP rounded to the km (5575000, 387000), 20 km north and 1 km west: the first
     * line runs east from (5595000, 06 386000) to (5595000, 06 426000), the next 1 km south of it.
     */
    @Test
    public void mapGridOneDrawsKilometreLinesRoundTheFp() {
        // Grid lines are told apart from the other polylines only by their colour, argb(160, 0, 0,
        // 0).
        prefs.edit().putInt("MapGrid", 1).commit();
        ShadowGoogleMap map = map(open(R.id.menu_map, MapMainActivity.class), R.id.map);
        java.util.List<com.google.android.gms.maps.model.PolylineOptions> grid = new java.util.ArrayList<>();
        for (com.google.android.gms.maps.model.PolylineOptions o : map.polylineOptions())
            if (o.getColor() == android.graphics.Color.argb(160, 0, 0, 0)) grid.add(o);
        // 41 lines each way: -20 km to +20 km from the anchor in 1 km steps, both ends included.
        assertEquals(82, grid.size());
        // Index 2, not 1, is the next east-west line, so lines of the two directions alternate in
        // drawing order.
        LatLng[] ends = {grid.get(0).getPoints().get(0), grid.get(0).getPoints().get(1), grid.get(2).getPoints().get(0)};
        int[][] sk = {{5595000, 386000}, {5595000, 426000}, {5594000, 386000}};
        for (int i = 0; i < 3; i++) {
            Ck42Point p = sk42(ends[i].latitude, ends[i].longitude);
            // 2 m of slack covers the round trip from grid to latitude/longitude and back through
            // Ck42Point.
            assertEquals(sk[i][0], p.x, 2);
            assertEquals(6, p.zone);
            assertEquals(sk[i][1], p.y % 1000000, 2);
        }
    }

    /** The lines of the colour drawn on the map, in drawing order. */
    static java.util.List<java.util.List<LatLng>> lines(ShadowGoogleMap map, int color) {
        // An index into the result counts only lines of that colour, not every polyline on the
        // map.
        java.util.List<java.util.List<LatLng>> out = new java.util.ArrayList<>();
        for (com.google.android.gms.maps.model.PolylineOptions o : map.polylineOptions())
            if (o.getColor() == color) out.add(o.getPoints());
        return out;
    }

    /** A front-line point saved without a zone has no map position: each map's route leaves it out. */
    @Test
    public void routeLeavesOutAPointWithoutPosition() {
        // A front-line point gets X and Y but no zone, so the third stored point has no
        // latitude/longitude.
        KnpActivity k = open(R.id.menu_knp, KnpActivity.class);
        ((android.widget.EditText) k.findViewById(R.id.fl_X1)).setText("5600000");
        ((android.widget.EditText) k.findViewById(R.id.fl_Y1)).setText("400000");
        k.findViewById(R.id.fl_BtSave).performClick();
        // The save still counts: three front-line points are stored.
        assertEquals(3, prefs.getInt("FrLine", 0));
        int dark = android.graphics.Color.argb(100, 20, 20, 20);
        // The KNP, target and main map screens must each draw the front line through only the two
        // positioned points.
        assertEquals(2, lines(map(k, R.id.map2_G), dark).get(0).size());
        assertEquals(2, lines(map(open(R.id.menu_trg, MainTrg.class), R.id.map2_G), dark).get(0).size());
        assertEquals(2, lines(map(open(R.id.menu_map, MapMainActivity.class), R.id.map), dark).get(0).size());
    }

    /**
     * MapGrid 2 with FP_ON 30 (the 23..37 band) on each map: the FP (5575000, 387000) goes to the
     * even km below (5574000, 386000); the second line runs from (5576000, 404000) 40 km to 5536000.
     */
    @Test
    public void mapGridTwoIsAnchoredOnEvenKilometresWithParallelLines() {
        // FP_ON 30 lies in the 23..37 band, which anchors the grid on even kilometres below the
        // FP.
        prefs.edit().putInt("MapGrid", 2).putString("FP_ON", "30").commit();
        ShadowGoogleMap[] maps = {map(open(R.id.menu_map, MapMainActivity.class), R.id.map),
                map(open(R.id.menu_trg, MainTrg.class), R.id.map2_G), map(open(R.id.menu_knp, KnpActivity.class), R.id.map2_G)};
        for (ShadowGoogleMap map : maps) {
            // The third grid line drawn runs 40 km south, from X 5576000 to 5536000 at Y 404000.
            // It must be the same on all three maps.
            java.util.List<LatLng> line = lines(map, android.graphics.Color.argb(160, 0, 0, 0)).get(2);
            int[][] sk = {{5576000, 404000}, {5536000, 404000}};
            for (int i = 0; i < 2; i++) {
                Ck42Point p = sk42(line.get(i).latitude, line.get(i).longitude);
                assertEquals(sk[i][0], p.x, 2);
                assertEquals(sk[i][1], p.y % 1000000, 2);
            }
        }
    }

    /** Satellite chosen in the settings dialog (MapPref 1) is the map type of the map screen. */
    @Test
    public void mapTypeChosenInTheSettingsReachesTheMapScreen() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings button opens an AlertDialog, fetched through ShadowDialog.
        m.findViewById(R.id.menu_settings).performClick();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) d.findViewById(R.id.set_MapType)).setSelection(1);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // idle(0) runs the tasks the positive button already queued before the map screen opens.
        idle(0);
        // 2 is GoogleMap.MAP_TYPE_SATELLITE, so spinner position 1 must reach the map as
        // satellite.
        assertEquals(2, map(open(R.id.menu_map, MapMainActivity.class), R.id.map).mapType);
    }
}
