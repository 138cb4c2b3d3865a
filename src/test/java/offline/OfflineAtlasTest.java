/*
 * Runs the screens with the offline osmdroid map selected as MapService 4, against a tiny MBTiles
 * atlas written into the app's offline maps folder. seed stores one target, the FP, a two-point
 * route and one KNP for each test, and open builds the main menu, seeds, optionally writes the
 * atlas, and starts the chosen screen from the menu's intent. Taps skip the gesture detector and
 * go straight to the overlay manager's single-tap handler at the pixel of a geographic point. The
 * assertions then check the markers, the ruler label, the form fields, or the fire-screen intent
 * that the screen builds.
 */
package offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import caltaro.anote.MainActivity;
import trbw.note152.R;

@RunWith(RobolectricTestRunner.class)
public class OfflineAtlasTest {
    /**
     * The stored target, FP and KNP positions; markerAt compares markers with these values within
     * 1e-5 degrees.
     */
    static final float T_LAT = 50.45f, T_LNG = 30.52f, FP_LAT = 50.40f, FP_LNG = 30.45f, K_LAT = 50.43f, K_LNG = 30.50f;
    /** A plain 1x1 PNG. */
    static final String PNG = "89504e470d0a1a0a0000000d4948445200000001000000010802000000907753de0000000c49444154789c63485890000002c401619267642d0000000049454e44ae426082";

    /**
     * Advances the paused main looper by ms of virtual time and runs the tasks that fall due
     * within it.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Writes a small MBTiles atlas (zoom 0..1) into the folder. */
    static void makeAtlas(File folder, String name) {
        folder.mkdirs();
        // The hex text is turned into bytes two characters at a time, each pair parsed in base 16,
        // so the byte array is half the length of the string.
        byte[] png = new byte[PNG.length() / 2];
        for (int i = 0; i < png.length; i++) png[i] = (byte) Integer.parseInt(PNG.substring(2 * i, 2 * i + 2), 16);
        // The tables are created without IF NOT EXISTS, so the file must not already contain them;
        // each test runs against fresh storage.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, name), null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO metadata VALUES ('name', ?), ('format', 'png')", new Object[]{name});
        // Zoom z has 2^z columns and 2^z rows, so zoom 0 gives 1 tile and zoom 1 gives 4, 5 rows
        // in all, each with the same image.
        for (int z = 0; z <= 1; z++)
            for (int x = 0; x < (1 << z); x++)
                for (int y = 0; y < (1 << z); y++) {
                    ContentValues v = new ContentValues();
                    v.put("zoom_level", z);
                    v.put("tile_column", x);
                    v.put("tile_row", y);
                    v.put("tile_data", png);
                    db.insert("tiles", null, v);
                }
        db.close();
    }

    /** Stores MapService 4, one target, the FP and one KNP, as the other screens save them. */
    static void seed(Context c, int sysKrd) {
        SharedPreferences.Editor e = c.getSharedPreferences(c.getString(R.string.Pref_FileName), Context.MODE_PRIVATE).edit();
        // Entry 0 is the single target (Points = 1). FrLine 2 stores a two-point route, from
        // (50.41, 30.40) to (50.47, 30.41), which the map test reads back as a polyline.
        e.putInt("MapService", 4).putInt("SysKrd", sysKrd).putInt(c.getString(R.string.Points), 1)
                .putString("Name0", "T1").putString("N0", "11").putString("X0", "5590000").putString("Z0", "6")
                .putString("Y0", "321000").putFloat("Lat0", T_LAT).putFloat("Lng0", T_LNG)
                .putString("FP_NAME", "FP").putString("FP_X", "5585000").putString("FP_NZ", "6").putString("FP_Y", "316000")
                .putString("FP_ON", "15").putFloat("Lat_FP", FP_LAT).putFloat("Lng_FP", FP_LNG)
                .putInt("FrLine", 2).putFloat("FL_Lat0", 50.41f).putFloat("FL_Lng0", 30.40f).putFloat("FL_Lat1", 50.47f).putFloat("FL_Lng1", 30.41f)
                .putInt("Keep_KNP", 1).putString("KNP_NAME0", "K1").putFloat("Lat_KNP0", K_LAT).putFloat("Lng_KNP0", K_LNG)
                .commit();
        // The atlas file name goes into the default preferences and not the app's named file, and
        // it must match the name makeAtlas writes.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("Atlas", "test.mbtiles").commit();
    }

    /** Opens a screen from the menu with the atlas in place (or not). */
    static <T extends Activity> T open(int menuId, Class<T> screen, boolean atlas, int sysKrd) {
        // Seeding happens after MainActivity is built, so the values stored here are the ones the
        // opened screen reads; with atlas false the folder is never created.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        seed(m, sysKrd);
        if (atlas) makeAtlas(new File(MainActivity.offlineMapsPath + "/OffLineMaps"), "test.mbtiles");
        m.findViewById(menuId).performClick();
        // The screen is built from the menu's recorded intent, so it gets the same extras a real
        // click would send.
        Intent next = shadowOf(m).getNextStartedActivity();
        T a = Robolectric.buildActivity(screen, next).setup().get();
        idle(2000);
        return a;
    }

    static List<Marker> markers(MapView map) {
        List<Marker> list = new ArrayList<>();
        for (Overlay o : map.getOverlays()) if (o instanceof Marker) list.add((Marker) o);
        return list;
    }

    /**
     * Fails the test outright, reporting how many markers there were, when no marker lies within
     * 1e-5 degrees of the point.
     */
    static Marker markerAt(MapView map, double lat, double lng) {
        for (Marker m : markers(map))
            if (Math.abs(m.getPosition().getLatitude() - lat) < 1e-5 && Math.abs(m.getPosition().getLongitude() - lng) < 1e-5) return m;
        throw new AssertionError("no marker at " + lat + "," + lng + " among " + markers(map).size());
    }

    /** The atlas is the map's tile source and the stored points are drawn where they lie. */
    static MapView assertAtlasAndPoints(Activity a) {
        MapView map = a.findViewById(R.id.OffAtlasMapView);
        // The tile provider must be osmdroid's OfflineTileProvider, which shows that the atlas and
        // not an online source was loaded.
        assertTrue(map.getTileProvider() instanceof OfflineTileProvider);
        markerAt(map, T_LAT, T_LNG);
        markerAt(map, K_LAT, K_LNG);
        return map;
    }

    static void tap(MapView map, double lat, double lng) {
        // Centring first and laying the view out at 400x400 gives the projection a size, so
        // toPixels returns an on-screen pixel.
        map.getController().setCenter(new GeoPoint(lat, lng));
        map.layout(0, 0, 400, 400);
        android.graphics.Point p = map.getProjection().toPixels(new GeoPoint(lat, lng), null);
        long t = SystemClock.uptimeMillis();
        // A lone ACTION_UP is enough because onSingleTapConfirmed is called directly and no
        // gesture detector needs the DOWN.
        MotionEvent ev = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y, 0);
        map.getOverlayManager().onSingleTapConfirmed(ev, map);
        idle(100);
    }

    static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void mapScreenShowsAtlasPointsRouteAndMeasuresWithTheRuler() {
        trbw.common.MapMainActivity a = open(R.id.menu_map, trbw.common.MapMainActivity.class, true, 1);
        MapView map = assertAtlasAndPoints(a);
        markerAt(map, FP_LAT, FP_LNG);
        // The last Polyline among the overlays is taken as the route; if there is none, route
        // stays null and the next line throws.
        org.osmdroid.views.overlay.Polyline route = null;
        for (Overlay o : map.getOverlays()) if (o instanceof org.osmdroid.views.overlay.Polyline) route = (org.osmdroid.views.overlay.Polyline) o;
        // The first point is checked by latitude and the second by longitude, against the stored
        // 50.41 and 30.41.
        assertEquals(50.41, route.getActualPoints().get(0).getLatitude(), 1e-5);
        assertEquals(30.41, route.getActualPoints().get(1).getLongitude(), 1e-5);
        map.getController().setZoom(18.0);
        a.findViewById(R.id.OffAtlasOnDist).performClick();
        // By hand (sphere R 6371009 m; 6400 units; grid azimuth = true bearing minus the SK-42
        // convergence at the first point, zone 6, meridian 33 E: -3 x sin 50 = -2.299 deg):
        // leg 1 north 0.072 deg = 8006.0 m, 0 + 2.299 deg = 00-40; leg 2 east along 50.072 N,
        // 0.152 deg = 10847.9 m, bearing 89.942 + 2.299 = 92.241 deg = 16-39; total 18853.9 m.
        tap(map, 50.0, 30.0);
        tap(map, 50.072, 30.0);
        // This is leg 1 only, 8006.0 m rounded to 8.006 km.
        assertEquals("D:8.006km, Bearing:00-40", text(a, R.id.OffAtlas_lab));
        tap(map, 50.072, 30.152);
        // The total is 8006.0 + 10847.9 = 18853.9 m, which rounds to 18.854 km; the label word
        // before the bearing is left open by ".*".
        assertTrue(text(a, R.id.OffAtlas_lab), text(a, R.id.OffAtlas_lab).matches("D:18\\.854km, .*:16-39"));
        a.findViewById(R.id.OffAtlasBtDelete).performClick();
        // Deleting drops the last leg and brings back the first leg's distance and direction.
        assertTrue(text(a, R.id.OffAtlas_lab), text(a, R.id.OffAtlas_lab).matches("D:8\\.006km, .*:00-40"));
        a.findViewById(R.id.OffAtlasOnDist).performClick();
        // Turning the ruler off clears the label entirely.
        assertEquals("", text(a, R.id.OffAtlas_lab));
    }

    /** A tap's bubble on the map screen opens the fire screen with the point; HS is the int it reads. */
    @Test
    public void mapScreenBubbleOpensFireWithUtmPoint() {
        // The coordinate-system setting is 2 here, and the NZ check below holds the UTM zone.
        trbw.common.MapMainActivity a = open(R.id.menu_map, trbw.common.MapMainActivity.class, true, 2);
        MapView map = a.findViewById(R.id.OffAtlasMapView);
        map.getController().setZoom(18.0);
        tap(map, 50.0, 30.5);
        // The tap itself leaves a marker at the tapped point; its info window is what the test
        // clicks.
        Marker place = markerAt(map, 50.0, 30.5);
        place.showInfoWindow();
        ((OfflineMapController.PointBubble) place.getInfoWindow()).getView().findViewById(R.id.bubble_title).performClick();
        idle(100);
        Intent fire = shadowOf(a).getNextStartedActivity();
        assertEquals("caltaro.anote.MainTrgFire", fire.getComponent().getClassName());
        assertEquals(0, fire.getIntExtra("HS", -1));
        // 36 is the UTM zone for 30.5 E: (30.5 + 180) / 6 = 35.08, floored to 35, plus 1 gives 36.
        assertEquals("36", fire.getStringExtra("NZ"));
        assertTrue(fire.getBooleanExtra("NOT_PLAN_TRG", false));
    }

    @Test
    public void targetsScreenShowsAtlasAndTapFillsTheForm() {
        trbw.common.MainTrg a = open(R.id.menu_trg, trbw.common.MainTrg.class, true, 1);
        MapView map = assertAtlasAndPoints(a);
        markerAt(map, FP_LAT, FP_LNG);
        map.getController().setZoom(18.0);
        tap(map, 50.0, 30.0);
        GeoPoint at = markerAt(map, 50.0, 30.0).getPosition();
        app.adapter.Ck42Point p = new app.adapter.Ck42Point(at.getLatitude(), at.getLongitude(), false, 0, 0);
        p.convert();
        // The expected X comes from the marker's own position, not the requested tap point, and is
        // formatted as seven digits.
        assertEquals(String.format("%07d", p.x), a.xEdit.getText().toString());
        // Zone "06" for 30 E follows from floor(30 / 6) + 1 = 6, two digits with a leading zero.
        assertEquals("06", a.nzEdit.getText().toString());
    }

    @Test
    public void knpScreenShowsAtlasAndTapFillsTheForm() {
        trbw.common.KnpActivity a = open(R.id.menu_knp, trbw.common.KnpActivity.class, true, 1);
        MapView map = assertAtlasAndPoints(a);
        map.getController().setZoom(18.0);
        tap(map, 50.0, 30.0);
        assertEquals("06", a.knpNzEdit.getText().toString());
        // The KNP tap also copies its X into the flXEdit field, so the two texts must be equal.
        assertEquals(a.knpXEdit.getText().toString(), a.flXEdit.getText().toString());
    }

    @Test
    public void fireScreenShowsAtlas() {
        caltaro.anote.MainTrgFire a = open(R.id.menu_fire, caltaro.anote.MainTrgFire.class, true, 1);
        MapView map = a.findViewById(R.id.OffAtlasMapView);
        assertTrue(map.getTileProvider() instanceof OfflineTileProvider);
        // The FP is placed from its stored SK-42 X 5585000, zone 6, Y 316000.
        app.adapter.GaussKrugerConverter gk = new app.adapter.GaussKrugerConverter(5585000, 6, 316000, true, 0, 0);
        gk.convert();
        app.adapter.GaussKrugerInverse wgs = new app.adapter.GaussKrugerInverse(gk.latitude, gk.longitude);
        wgs.convert();
        markerAt(map, (float) wgs.latitude, (float) wgs.longitude);
    }

    /** With one atlas in the folder its spinner is hidden: the file named in the settings dialog loads. */
    @Test
    public void singleAtlasNamedInTheSettingsLoads() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        seed(m, 1);
        // The Atlas preference is removed, so only the dialog's text field below can name the
        // file.
        PreferenceManager.getDefaultSharedPreferences(m).edit().remove("Atlas").commit();
        makeAtlas(new File(MainActivity.offlineMapsPath + "/OffLineMaps"), "one.mbtiles");
        m.findViewById(R.id.menu_settings).performClick();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) d.findViewById(R.id.set_MapService)).setSelection(2);
        ((android.widget.EditText) d.findViewById(R.id.set_Atlas)).setText("one.mbtiles");
        // The positive button stores the dialog's choices; idle(0) runs only the tasks already
        // due, before the map screen is opened.
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        m.findViewById(R.id.menu_map).performClick();
        trbw.common.MapMainActivity a = Robolectric.buildActivity(trbw.common.MapMainActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        idle(2000);
        // With exactly one atlas file present, the atlas selector stays hidden and the named file
        // still loads.
        assertEquals(View.GONE, a.findViewById(R.id.OffAtlas_SelectMaps).getVisibility());
        assertAtlasAndPoints(a);
    }

    @Test
    public void missingAtlasFolderLeavesTheMapEmpty() {
        trbw.common.MapMainActivity a = open(R.id.menu_map, trbw.common.MapMainActivity.class, false, 1);
        // Without the atlas folder the selector is hidden too, and the only sign of the missing
        // atlas is the log entry checked next.
        assertEquals(View.GONE, a.findViewById(R.id.OffAtlas_SelectMaps).getVisibility());
        boolean logged = false;
        // All entries under the OFFLINE tag are scanned, so "no Archive" may appear among other
        // messages.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("OFFLINE")) logged |= l.msg.equals("no Archive");
        assertTrue(logged);
    }

    /** The fire screen's target panel measures from the target to the map centre; its button opens the plan. */
    @Test
    public void fireScreenTargetPanelAndPlanDialog() {
        caltaro.anote.MainTrgFire a = open(R.id.menu_fire, caltaro.anote.MainTrgFire.class, true, 1);
        ((android.widget.Spinner) a.findViewById(R.id.fire_trg_Selectpoint)).setSelection(1);
        idle(500);
        MapView map = a.findViewById(R.id.OffAtlasMapView);
        // An explicit layout gives the map a size before the panel measures from the target to the
        // centre.
        map.layout(0, 0, 400, 400);
        a.findViewById(R.id.OffAtlasOnDist).performClick();
        idle(100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.OffAtlas_CurrData).getVisibility());
        assertEquals(T_LAT, map.getMapCenter().getLatitude(), 1e-4);
        // 0.01 deg north of the (float) target: 1112 m, bearing a hair under 360 deg = 63-99 on
        // the 64-00 ring stored at the first start.
        map.getController().setCenter(new GeoPoint(T_LAT + 0.01, T_LNG));
        idle(100);
        assertTrue(text(a, R.id.OffAtlas_CurrData), text(a, R.id.OffAtlas_CurrData).contains("D: 1112m, Az: 63-99\nN: 1112m"));
        // On page 1 the centre's X, zone and in-zone Y go into the form.
        a.getActionBar().setSelectedNavigationItem(1);
        map.getController().setCenter(new GeoPoint(T_LAT, T_LNG + 0.01));
        idle(100);
        // The expected zone and Y are derived from the centre the map actually reports, after any
        // adjustment it made to the requested one.
        app.adapter.Ck42Point p = new app.adapter.Ck42Point(map.getMapCenter().getLatitude(), map.getMapCenter().getLongitude(), false, 0, 0);
        p.convert();
        assertEquals(String.format("%02d", p.zone), a.burstNzEdit.getText().toString());
        assertEquals(String.format("%06d", p.y % 1000000), a.burstYEdit.getText().toString());
        // Moving the centre far away first means the next check proves that choosing the plan item
        // recentres the map on the target.
        map.getController().setCenter(new GeoPoint(0.0, 0.0));
        a.findViewById(R.id.OffAtlas_WGS).performClick();
        android.app.AlertDialog plan = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The first plan item starts with the target's N code "11" and name "T1".
        assertTrue(plan.getListView().getAdapter().getItem(0).toString().startsWith("11  T1"));
        plan.getListView().performItemClick(null, 0, 0);
        idle(2000);
        assertEquals(T_LAT, map.getMapCenter().getLatitude(), 1e-3);
        a.findViewById(R.id.OffAtlasOnDist).performClick();
        // The second ruler click hides the panel as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.OffAtlas_CurrData).getVisibility());
    }
}
