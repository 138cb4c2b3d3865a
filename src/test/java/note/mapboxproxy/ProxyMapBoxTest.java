/*
 * Runs the four map screens with the Mapbox map fragment selected in stored preferences, and
 * checks what the fragment draws and what taps and drags write back into each screen. Each test
 * first gets three targets, one KNP and one planned FP from storePoints. It then opens a screen
 * through the main menu with open, finds the fragment with map, and reads its private annotation
 * managers by reflection through field and points. tap and the drag in the fire test feed raw
 * touch events and advance the paused main looper, so any gesture or camera callbacks run before
 * the assertions read the form fields.
 */
package note.mapboxproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.mapbox.geojson.Point;
import com.mapbox.maps.ScreenCoordinate;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.adapter.Ck42Point;
import caltaro.anote.MainActivity;
import caltaro.anote.MainTrgFire;
import trbw.common.KnpActivity;
import trbw.common.MainTrg;
import trbw.note152.R;

/** The Mapbox map (MapService 3) on the four map screens, driven from the menu. */
@RunWith(RobolectricTestRunner.class)
public class ProxyMapBoxTest {
    /**
     * Latitude and longitude pairs, in that order, for the three stored targets; index i becomes
     * stored entry i with name "T"+i and code 10+i.
     */
    static final float[][] TARGETS = {{55.75f, 37.60f}, {55.70f, 37.55f}, {55.80f, 37.70f}};

    /**
     * Kept so that tests can read back what the screens wrote, for example the shifted entries
     * after a delete.
     */
    SharedPreferences prefs;

    @Before
    public void storePoints() {
        Context c = RuntimeEnvironment.getApplication();
        prefs = c.getSharedPreferences(c.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        // Every entry is keyed by a prefix plus its index, and the Points count tells the screens
        // how many indices to read, so the count must match the loop below.
        SharedPreferences.Editor e = prefs.edit().putInt("MapService", 3).putInt("MapGrid", 1)
                .putInt(c.getString(R.string.Points), TARGETS.length);
        for (int i = 0; i < TARGETS.length; i++)
            e.putString("Name" + i, "T" + i).putString("N" + i, "" + (10 + i)).putString("X" + i, "6180000")
                    .putString("Z" + i, "7").putString("Y" + i, "400000").putString("F" + i, "")
                    .putString("G" + i, "").putFloat("Lat" + i, TARGETS[i][0]).putFloat("Lng" + i, TARGETS[i][1]);
        // A single KNP at 55.72 N, 37.65 E; several tests expect a marker at exactly this place.
        e.putInt("Keep_KNP", 1).putString("KNP_NAME0", "K1").putFloat("Lat_KNP0", 55.72f).putFloat("Lng_KNP0", 37.65f);
        // A single planned FP, with bShowAllFP set; the target-list test checks that its marker
        // appears.
        e.putBoolean("bShowAllFP", true).putInt("Keep_FP", 1).putString("FP_Name0", "FP2")
                .putFloat("FP_Lat0", 55.6f).putFloat("FP_Lng0", 37.4f).putString("FP_ON0", "15")
                .putString("FP_X0", "1").putString("FP_Y0", "2").putString("FP_Dov0", "1000");
        // commit writes synchronously, so the values are stored before any screen is built and
        // reads them.
        e.commit();
    }

    /**
     * Advances the paused main looper by ms of virtual time and runs every task that falls due
     * within it, including delayed map and gesture callbacks.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Clicks a menu button and takes the intent it recorded rather than letting it launch, then
     * builds the screen from that same intent so its extras carry over. The 2 s idle gives posted
     * map setup time to finish before any test looks at the annotations.
     */
    static <T extends Activity> T open(int button, Class<T> screen) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(button).performClick();
        Intent next = shadowOf(m).getNextStartedActivity();
        T a = Robolectric.buildActivity(screen, next).setup().get();
        idle(2000);
        return a;
    }

    /**
     * The cast fails with ClassCastException if the fragment at R.id.fr_MapBox2 is not a
     * ProxyMapBox, and the method returns null if no fragment has that id.
     */
    static ProxyMapBox map(Activity a) {
        return (ProxyMapBox) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.fr_MapBox2);
    }

    /**
     * The unchecked cast is resolved against the caller's target type, so a wrong type only
     * surfaces as a ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(ProxyMapBox f, String name) throws Exception {
        Field fd = ProxyMapBox.class.getDeclaredField(name);
        fd.setAccessible(true);
        return (T) fd.get(f);
    }

    /**
     * Reads every point annotation the fragment's pointManager currently holds, whichever screen
     * or marker added it.
     */
    static List<Point> points(ProxyMapBox f) throws Exception {
        List<Point> out = new ArrayList<>();
        for (PointAnnotation p : ((PointAnnotationManager) field(f, "pointManager")).getAnnotations()) out.add(p.getPoint());
        return out;
    }

    /**
     * The 1e-6 degree tolerance absorbs the widening of the stored floats to double; a point drawn
     * anywhere else does not match.
     */
    static boolean drawnAt(ProxyMapBox f, float lat, float lng) throws Exception {
        for (Point p : points(f))
            if (Math.abs(p.latitude() - lat) < 1e-6 && Math.abs(p.longitude() - lng) < 1e-6) return true;
        return false;
    }

    /** A single tap at a map pixel, as the gesture detector reads it. */
    static void tap(ProxyMapBox f, ScreenCoordinate at) {
        // DOWN and UP at the same pixel, 50 ms apart, make a single tap and not a long press. The
        // 1 s idle outlasts the double-tap wait, so the confirmed single tap is delivered.
        View v = f.getMapView();
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) at.getX(), (float) at.getY(), 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) at.getX(), (float) at.getY(), 0));
        idle(1000);
    }

    /**
     * The pixel centre of the map view, which matches the camera centre that sk42At reads.
     */
    static ScreenCoordinate centre(ProxyMapBox f) {
        return new ScreenCoordinate(f.getMapView().getWidth() / 2.0, f.getMapView().getHeight() / 2.0);
    }

    /**
     * The expected coordinates are computed from the camera centre; x, y and zone are read only
     * after convert() has run.
     */
    static Ck42Point sk42At(ProxyMapBox f) {
        Point c = f.getMapView().getMapboxMap().getCameraState().getCenter();
        Ck42Point k = new Ck42Point(c.latitude(), c.longitude(), false, 0, 0);
        k.convert();
        return k;
    }

    @Test
    public void targetListShowsStoredPointsGridAndTapFillsTheForm() throws Exception {
        MainTrg a = open(R.id.menu_trg, MainTrg.class);
        ProxyMapBox f = map(a);
        for (float[] t : TARGETS) assertTrue(drawnAt(f, t[0], t[1]));
        assertTrue(drawnAt(f, 55.72f, 37.65f));
        assertTrue("planned FP", drawnAt(f, 55.6f, 37.4f));
        // The grid is checked only by polyline count, so the threshold is a lower bound and extra
        // lines still pass.
        assertTrue("grid", ((PolylineAnnotationManager) field(f, "polylineManager")).getAnnotations().size() >= 82);

        tap(f, centre(f));
        Ck42Point k = sk42At(f);
        assertEquals(String.format("%07d", k.x), ((EditText) a.findViewById(R.id.trg0_X)).getText().toString());
        // Only the last six digits of y are compared; for example, y = 7412345 gives 7412345 %
        // 1000000 = 412345, shown as "412345".
        assertEquals(String.format("%06d", k.y % 1000000), ((EditText) a.findViewById(R.id.trg0_Y)).getText().toString());
    }

    @Test
    public void deletingATargetLeavesTheOthers() throws Exception {
        MainTrg a = open(R.id.menu_trg, MainTrg.class);
        ListView list = a.findViewById(R.id.trg_list);
        // Without a layout pass the ListView creates no child views, and getChildAt would return
        // null.
        list.layout(0, 0, 480, 800);
        idle(10);
        // Child 2 turns out to be the row of the second stored target, TARGETS[1], as the
        // assertions below show.
        list.showContextMenuForChild(list.getChildAt(2));
        // Item id 0 is handled as delete, since after this call the entry is gone from the map and
        // from the preferences.
        a.onContextItemSelected(new RoboMenuItem(0));
        idle(100);
        ProxyMapBox f = map(a);
        assertFalse(drawnAt(f, TARGETS[1][0], TARGETS[1][1]));
        assertTrue(drawnAt(f, TARGETS[0][0], TARGETS[0][1]));
        assertTrue(drawnAt(f, TARGETS[2][0], TARGETS[2][1]));
        // The delete compacts the indexed entries: the count drops from 3 to 2 and old entry 2
        // ("T2", 55.80) moves to index 1.
        assertEquals(2, prefs.getInt(RuntimeEnvironment.getApplication().getString(R.string.Points), 0));
        assertEquals("T2", prefs.getString("Name1", ""));
        assertEquals(55.80f, prefs.getFloat("Lat1", 0), 1e-6);
    }

    /** A target received from another device goes on the map under its own code, not the form's. */
    @Test
    public void receivedTargetIsDrawnUnderItsOwnCode() throws Exception {
        MainTrg a = open(R.id.menu_trg, MainTrg.class);
        // The new entry is written at index 3, one past the three stored targets, with its own
        // code "77".
        prefs.edit().putString("Name3", "Radio").putString("N3", "77").putString("F3", "").putString("G3", "")
                .putFloat("Lat3", 55.9f).putFloat("Lng3", 37.8f).commit();
        MainTrg.handler.sendEmptyMessage(3);
        idle(100);
        // The annotation map is keyed by the entry's N code, so the check proves that "77" was
        // used and not the form's code.
        assertTrue(((java.util.Map<?, ?>) field(map(a), "trgPointAnnotations")).containsKey("77"));
    }

    @Test
    public void knpScreenShowsPostsAndTapFillsTheForm() throws Exception {
        KnpActivity a = open(R.id.menu_knp, KnpActivity.class);
        ProxyMapBox f = map(a);
        assertTrue(drawnAt(f, 55.72f, 37.65f));
        assertTrue(drawnAt(f, TARGETS[0][0], TARGETS[0][1]));
        tap(f, centre(f));
        assertEquals(String.format("%07d", sk42At(f).x), ((EditText) a.findViewById(R.id.knp_X1)).getText().toString());
    }

    @Test
    public void mapScreenTapBalloonOpensFireScreen() throws Exception {
        Activity a = open(R.id.menu_map, trbw.common.MapMainActivity.class);
        ProxyMapBox f = map(a);
        for (float[] t : TARGETS) assertTrue(drawnAt(f, t[0], t[1]));
        assertTrue("KNP", drawnAt(f, 55.72f, 37.65f));
        // A tap on a target marker shows its balloon; the balloon opens the fire screen on it.
        Point target = Point.fromLngLat(TARGETS[2][1], TARGETS[2][0]);
        // Centring on the target at zoom 14 puts it on screen, so pixelForCoordinate gives a pixel
        // the tap can reach.
        f.moveCamera(target, 14.0);
        tap(f, f.getMapView().getMapboxMap().pixelForCoordinate(target));
        assertEquals(View.VISIBLE, f.getBalloonContainer().getVisibility());
        f.getBalloonLayout().performClick();
        Intent fire = shadowOf(a).getNextStartedActivity();
        assertEquals(MainTrgFire.class.getName(), fire.getComponent().getClassName());
        // "12" is the N code of TARGETS[2], which storePoints stored as 10 + 2.
        assertEquals("12", fire.getStringExtra("TRG"));
        // A tap on an empty spot: its balloon opens the fire screen with the spot's coordinates.
        f.moveCamera(Point.fromLngLat(37.9, 55.9), 14.0);
        tap(f, centre(f));
        tap(f, centre(f));
        f.getBalloonLayout().performClick();
        fire = shadowOf(a).getNextStartedActivity();
        assertTrue(fire.getBooleanExtra("NOT_PLAN_TRG", false));
        // Here the X extra is the unpadded decimal x, unlike the seven-digit form fields.
        assertEquals(String.format("%d", sk42At(f).x), fire.getStringExtra("X"));
    }

    @Test
    public void fireScreenShowsChosenTargetAndTracksIt() throws Exception {
        MainTrgFire a = open(R.id.menu_fire, MainTrgFire.class);
        ((Spinner) a.findViewById(R.id.fire_trg_Selectpoint)).setSelection(2);
        idle(2000);
        ProxyMapBox f = map(a);
        assertTrue(drawnAt(f, TARGETS[1][0], TARGETS[1][1]));
        tap(f, centre(f));
        // The tap shows the seven-digit X of the tapped point in the hint text.
        assertTrue(f.getHint().getText().toString().contains(String.format("%07d", sk42At(f).x)));

        // Tracking on page 1: a drag writes the centre's X, zone and in-zone Y into the form.
        a.getActionBar().setSelectedNavigationItem(1);
        a.findViewById(R.id.proxy_KeepLine).performClick();
        View v = f.getMapView();
        long t = SystemClock.uptimeMillis();
        // A drag of 100 pixels to the right in five 20-pixel moves, 20 ms apart, ends at (200,
        // 100); the camera centre after it gives the expected zone and Y.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100 + 20 * i, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 200, 100, 0));
        idle(1000);
        // The zone is compared as two digits and Y as its last six digits, in the same way as on
        // the target list.
        assertEquals(String.format("%02d", sk42At(f).zone), a.burstNzEdit.getText().toString());
        assertEquals(String.format("%06d", sk42At(f).y % 1000000), a.burstYEdit.getText().toString());
    }

    @Test
    public void mapScreenRulerMeasuresLegsAndButtonsSwitchStyleAndGps() throws Exception {
        Activity a = open(R.id.menu_map, trbw.common.MapMainActivity.class);
        ProxyMapBox f = map(a);
        a.findViewById(R.id.proxy_btRules).performClick();
        // Turning the ruler on shows the measurement panel.
        assertEquals(View.VISIBLE, a.findViewById(R.id.proxy_mapMess).getVisibility());
        // Legs of 0.01 deg north then back south: 1111.95 m each (R 6371009 m); Az of the last leg.
        for (double lat : new double[]{55.0, 55.01, 55.0}) {
            f.moveCamera(Point.fromLngLat(37.5, lat), 14.0);
            tap(f, centre(f));
        }
        // After three taps there are two legs of 1.112 km each, 2.224 km in all; the regex accepts
        // either of two azimuths for the southward last leg.
        assertTrue(f.getHint().getText().toString(), f.getHint().getText().toString().matches("2\\.224km, Az: (30|32)-00"));
        a.findViewById(R.id.proxy_MessDelete).performClick();
        // Deleting removes the last leg, which leaves only the northward leg at 00-00.
        assertTrue(f.getHint().getText().toString(), f.getHint().getText().toString().matches("1\\.112km, Az: 00-00"));

        a.findViewById(R.id.proxy_btChange10).performClick();
        // The button switches the map to the streets style, which is checked by the style URI the
        // map reports.
        assertEquals("mapbox://styles/mapbox/streets-v11", f.getMapView().getMapboxMap().getStyle().getStyleURI());
        a.findViewById(R.id.proxy_btGps).performClick();
        // gpsActive is an AtomicBoolean that each click of the GPS button toggles, first on and
        // then off.
        assertTrue(((java.util.concurrent.atomic.AtomicBoolean) field(f, "gpsActive")).get());
        a.findViewById(R.id.proxy_btGps).performClick();
        assertFalse(((java.util.concurrent.atomic.AtomicBoolean) field(f, "gpsActive")).get());
    }
}
