/*
 * Tests the screens that hand MainTrg a target (Local_Sopr's intersection, Sekundomer's timed
 * readings and Dif_FGC's two bursts) and MainTrg's own list jobs: sort, correct, delete, the bin,
 * localizing from a KNP, the WGS and MGRS dialogs, and the plan page. Each producing screen is
 * opened from the main menu and fed typed values. MainTrg is then built from the Intent that
 * screen started and saves the target under a typed number. KNPs and settings are written to
 * preferences first, because the screens read them when created. The form and list helpers come
 * from MainTrgTest.
 */
package caltaro.anote;

import static caltaro.anote.MainTrgTest.enter;
import static caltaro.anote.MainTrgTest.idle;
import static caltaro.anote.MainTrgTest.open;
import static caltaro.anote.MainTrgTest.menu;
import static caltaro.anote.MainTrgTest.prefs;
import static caltaro.anote.MainTrgTest.text;
import static caltaro.anote.MainTrgTest.type;
import static caltaro.anote.MainTrgTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ContextMenu;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.os.Looper;
import org.robolectric.android.controller.ActivityController;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

import org.robolectric.shadows.ShadowDialog;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trbw.common.Dif_FGC;
import trbw.common.Local_Sopr;
import trbw.common.MainTrg;
import trbw.common.Sekundomer;
import trbw.note152.R;

/** The screens that hand MainTrg a target, and MainTrg's own list and dialog jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainTrgJobsTest {

    /** Stores KNPs as KnpActivity.saveState does: name, X, zone, Y, H strings and an int hemisphere (a sixth string, else 0). */
    static void storeKnps(String[]... knps) {
        // The application context opens the same preferences store the activities open.
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor e = prefs(c).edit();
        for (int i = 0; i < knps.length; i++) {
            e.putString(String.format("KNP_NAME%d", i), knps[i][0]);
            e.putString(String.format("KNP_X%d", i), knps[i][1]);
            e.putString(String.format("KNP_Z%d", i), knps[i][2]);
            e.putString(String.format("KNP_Y%d", i), knps[i][3]);
            e.putString(String.format("KNP_H%d", i), knps[i][4]);
            e.putInt(String.format("KNP_Hemi%d", i), knps[i].length > 5 ? Integer.parseInt(knps[i][5]) : 0);
        }
        // Keep_KNP holds how many indexed entries the readers should take.
        e.putInt("Keep_KNP", knps.length).commit();
    }

    /** Saves the coordinate system (1 SK-42, 2 UTM) and the ring (0 64-00, 1 60-00) in the menu's settings dialog. */
    static void settings(int sysKrd, int ring) {
        // A fresh menu is built only to reach the dialog; the choices live on in preferences after
        // it.
        menu().findViewById(R.id.menu_settings).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.set_SysKrd)).setSelection(sysKrd);
        ((Spinner) d.findViewById(R.id.set_PrefBDU)).setSelection(ring);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T openFromMenu(int button, Class<T> screen) {
        MainActivity m = menu();
        m.findViewById(button).performClick();
        T a = Robolectric.buildActivity(screen, shadowOf(m).getNextStartedActivity()).setup().get();
        idle(300);
        return a;
    }

    static void put(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Opens MainTrg with what a screen started, and writes the target under number n. */
    static MainTrg takeOver(Activity from, String n) {
        // The Intent the producing screen started is what carries the target to MainTrg; write
        // then saves it under n.
        Intent toList = shadowOf(from).getNextStartedActivity();
        MainTrg a = Robolectric.buildActivity(MainTrg.class, toList).setup().get();
        idle(300);
        type(a, R.id.trg_N, n);
        write(a);
        return a;
    }

    /**
     * Saves the ring, intersects from West (6060000/07/310000) and East (X 6060000, zone 07, Y
     * eastY) with the directions typed from each, and takes the target over under the code.
     */
    static MainTrg intersect(int ring, String eastY, String code, String... directions) {
        // SK-42 with the chosen ring. West sits at Y 310000 and East at eastY, both at X 6060000
        // in zone 07.
        settings(1, ring);
        storeKnps(new String[] {"West", "6060000", "07", "310000", "100"},
                new String[] {"East", "6060000", "07", eastY, "100"});
        Local_Sopr s = openFromMenu(R.id.menu_localsopr, Local_Sopr.class);
        // The ring label shows the setting reached Local_Sopr before any directions are typed into
        // it.
        assertTrue(((TextView) s.findViewById(R.id.trg40_Ring)).getText().toString().endsWith(ring == 1 ? "60-00" : "64-00"));
        ((Spinner) s.findViewById(R.id.trg40_SelectP1)).setSelection(1);
        ((Spinner) s.findViewById(R.id.trg40_SelectP2)).setSelection(2);
        // The idle lets the KNP spinners' listeners run before the directions are typed.
        idle(100);
        put(s, R.id.trg40_bduLeft, directions[0]);
        put(s, R.id.trg40_mduLeft, directions[1]);
        put(s, R.id.trg40_bduRight, directions[2]);
        put(s, R.id.trg40_mduRight, directions[3]);
        s.findViewById(R.id.trg40_BtCalculate).performClick();
        s.findViewById(R.id.trg40_WriteToList).performClick();
        MainTrg a = takeOver(s, code);
        // The zone comes back padded as "07".
        assertEquals(code, a.codes.get(0));
        assertEquals("07", a.nzs.get(0));
        return a;
    }

    @Test
    public void localSoprHandsTheIntersectionToTheList() {
        // The target is 2 km north of the middle between them: 4-43 from West, 55-57 from East on 60-00.
        MainTrg a = intersect(1, "312000", "31", "4", "43", "55", "57");
        // With East at 312000 the middle is 311000. 2000 m north of it, West sees atan(1000/2000)
        // = 26.57°, which is 442.8 of 6000 and so 4-43; East sees 333.43°, which is 55-57. The 10
        // m margin covers that rounding.
        assertEquals(6062000, Integer.parseInt(a.xs.get(0)), 10);
        assertEquals(311000, Integer.parseInt(a.ys.get(0)), 10);
    }

    @Test
    public void localSoprReadsThe6400Ring() {
        // Target 6063000/312500: 07-08 from West, 59-28 from East on 64-00.
        MainTrg a = intersect(0, "314000", "33", "7", "08", "59", "28");
        // From West the target is 3000 m north and 2500 m east: atan(2500/3000) = 39.81°, which is
        // 707.7 of 6400, so 07-08. From East it is 1500 m west: 333.43°, which is 5927.7, so
        // 59-28.
        assertEquals(6063000, Integer.parseInt(a.xs.get(0)), 10);
        assertEquals(312500, Integer.parseInt(a.ys.get(0)), 10);
    }

    @Test
    public void sekundomerTakesThePickedKnpWithItsZone() {
        // SK-42 and the 64-00 ring.
        settings(1, 0);
        storeKnps(new String[] {"West", "6060000", "07", "310000", "100"});
        Sekundomer s = openFromMenu(R.id.menu_sekundomer, Sekundomer.class);
        ((Spinner) s.findViewById(R.id.skndm_SelectKNP)).setSelection(1);
        idle(100);
        put(s, R.id.trg9_tmpr, "15");
        // The two readings average to 15-00 and 3.1 s, the values the comment below works from.
        for (String[] m : new String[][] {{"14", "90", "3.000"}, {"15", "10", "3.200"}}) {
            put(s, R.id.trg9_bdu, m[0]);
            put(s, R.id.trg9_mdu, m[1]);
            put(s, R.id.trg9_sek, m[2]);
            s.findViewById(R.id.trg9_write).performClick();
        }
        s.findViewById(R.id.trg9_calcul).performClick();
        s.findViewById(R.id.sek_btSave).performClick();
        // 15-00 of 64-00 (84.4 degrees), 3.1 s at 340.6 m/s: 1055 m.
        MainTrg a = takeOver(s, "34");
        // 1055 m at 84.4° from West gives 1055·cos 84.4° ≈ 103 m north and 1055·sin 84.4° ≈ 1050 m
        // east; the zone stays West's 07.
        assertEquals(6060103, Integer.parseInt(a.xs.get(0)), 3);
        assertEquals("07", a.nzs.get(0));
        assertEquals(311051, Integer.parseInt(a.ys.get(0)), 3);
    }

    @Test
    public void sekundomerWritesNoRowForAnUnreadableTime() {
        Sekundomer s = openFromMenu(R.id.menu_sekundomer, Sekundomer.class);
        put(s, R.id.trg9_tmpr, "-"); // a sign alone counts as no temperature
        // A lone dot is not a time, so only 3.000 is written as a row.
        for (String t : new String[] {".", "3.000"}) {
            put(s, R.id.trg9_sek, t);
            s.findViewById(R.id.trg9_write).performClick();
        }
        s.findViewById(R.id.trg9_calcul).performClick();
        // The list holds one row: the dot wrote none, and the minus temperature did not stop the
        // calculation.
        assertEquals(1, ((ListView) s.findViewById(R.id.trg9_lv)).getCount());
    }

    @Test
    public void aRecycledSekundomerRowShowsItsOwnTick() {
        Sekundomer s = openFromMenu(R.id.menu_sekundomer, Sekundomer.class);
        // Twelve rows are more than a 200 px list shows, so scrolling has to reuse row views.
        for (int i = 1; i <= 12; i++) {
            put(s, R.id.trg9_sek, i + ".000");
            s.findViewById(R.id.trg9_write).performClick();
        }
        ListView list = s.findViewById(R.id.trg9_lv);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 200); // two rows show
        list.getChildAt(0).findViewById(R.id.lv_chBox).performClick(); // ticks row 0
        list.scrollListBy(300); // the user scrolls down: row 0's view comes back for another row
        assertTrue(list.getFirstVisiblePosition() > 0);
        // No visible row is ticked, so a reused view's checkbox follows its new row and not row 0.
        for (int i = 0; i < list.getChildCount(); i++)
            assertFalse(((CheckBox) list.getChildAt(i).findViewById(R.id.lv_chBox)).isChecked());
    }

    @Test
    public void closingSekundomerStopsItsStopwatch() throws InterruptedException {
        // Built without an Intent, since Sekundomer starts without any extras.
        ActivityController<Sekundomer> c = Robolectric.buildActivity(Sekundomer.class).setup();
        c.get().findViewById(R.id.trg9_start).performClick();
        c.pause().stop().destroy();
        // Real sleeps let wall-clock time pass. If a tick were still posted after destroy, the
        // looper would not stay idle.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500); // two and a half ticks of a running stopwatch
        // The looper stays idle, so no stopwatch tick was posted after destroy.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The EditTexts of a view tree, in layout order. */
    static ArrayList<EditText> fields(View v, ArrayList<EditText> out) {
        // Depth first, so fields come in the order they sit in the view tree.
        if (v instanceof EditText) out.add((EditText) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Fills the latest dialog's fields in order and presses its positive button. */
    static void fillDialog(String... values) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The decor view holds the whole dialog, including any custom view set on it.
        ArrayList<EditText> f = fields(d.getWindow().getDecorView(), new ArrayList<>());
        // More values than fields would throw IndexOutOfBoundsException; fields past the values
        // keep their text.
        for (int i = 0; i < values.length; i++) f.get(i).setText(values[i]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /**
     * Opens Dif_FGC from the menu with KNP West (6060000/07/310000), measures two bursts due north
     * of it, 2000 m and 2400 m away at site angle 0, and calculates.
     */
    static Dif_FGC measureTwoBurstsNorth() {
        // Only West is stored, so spinner position 1 picks it.
        storeKnps(new String[] {"West", "6060000", "07", "310000", "100"});
        Dif_FGC s = openFromMenu(R.id.menu_diffgc, Dif_FGC.class);
        ((Spinner) s.findViewById(R.id.fgc_SelectKNP)).setSelection(1);
        idle(100);
        s.findViewById(R.id.trg8_pgz).performClick();
        // Values go in field order: big and small direction divisions, the two parts of the site
        // angle, then the distance.
        fillDialog("00", "00", "0", "00", "2000");
        s.findViewById(R.id.trg8_pgz).performClick();
        fillDialog("00", "00", "0", "00", "2400");
        s.findViewById(R.id.fgc_Calc).performClick();
        return s;
    }

    @Test
    public void difFgcHandsTheMeasuredTargetToTheList() {
        Dif_FGC s = measureTwoBurstsNorth();
        // Calculate leaves the keyboard hidden.
        assertFalse(shadowOf((InputMethodManager) s.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        s.findViewById(R.id.fgc_Save).performClick();
        MainTrg a = takeOver(s, "32");
        assertEquals("32", a.codes.get(0));
        // The result is the midpoint of the bursts: 2200 m north of West's 6060000, with Y
        // unchanged.
        assertEquals(6062200, Integer.parseInt(a.xs.get(0)), 20);
        assertEquals(310000, Integer.parseInt(a.ys.get(0)), 20);
    }

    @Test
    public void difFgcMeasuresFrontAcrossTheFpDirection() {
        settings(1, 0);
        // Main direction 16 (east on 64-00), in whole big divisions as Fireposition stores it.
        prefs(RuntimeEnvironment.getApplication()).edit().putString("FP_ON", "16").commit();
        // FP_ON is written before Dif_FGC is opened, so the screen reads it at creation.
        Dif_FGC s = measureTwoBurstsNorth();
        // Bursts 400 m apart north-south: 400 m of front across an eastward direction, no depth.
        assertEquals("400", ((EditText) s.findViewById(R.id.trg8_F)).getText().toString());
        assertEquals("0", ((EditText) s.findViewById(R.id.trg8_G)).getText().toString());
    }

    /** Long-presses list row `row` (0 = first target) and picks context item `item`. */
    static void contextItem(MainTrg a, int row, int item) {
        // The row given is counted from the first target. The list's own position is one higher,
        // since contextItem passes row + 1.
        ListView list = a.findViewById(R.id.trg_list);
        // The menu the list builds on a long press; its items are then picked by id.
        ContextMenu menu = (ContextMenu) java.lang.reflect.Proxy.newProxyInstance(
                ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class}, (p, m, args) -> null);
        // onCreateContextMenu is given the position row + 1, so row 0 is the first target.
        a.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, row + 1, 0));
        // RoboMenuItem carries only the item id: 0 deletes the row and 1 puts it into the form for
        // correction, as the sort test uses them.
        a.onContextItemSelected(new RoboMenuItem(item));
        idle(100);
    }

    @Test
    public void sortCorrectAndDeleteTargets() {
        MainTrg a = open().get();
        // enter takes the number, name, X, zone and Y. Targets are written as 3, 1, 2 so that
        // sorting has work to do.
        enter(a, "3", "C", "6063000", "7", "312345");
        write(a);
        enter(a, "1", "A", "6061000", "7", "312345");
        write(a);
        enter(a, "2", "B", "6062000", "7", "312345");
        write(a);
        a.findViewById(R.id.trg_btSort).performClick();
        // Sorting orders the list by number.
        assertEquals(Arrays.asList("1", "2", "3"), a.codes);

        contextItem(a, 1, 1); // correct "2": the form takes it
        assertEquals("6062000", text(a, R.id.trg0_X));
        type(a, R.id.trg0_X, "6062500");
        write(a);
        contextItem(a, 0, 0); // delete "1"

        // A fresh MainTrg reads the list back from storage, so these checks show the correction
        // and the deletion were both saved.
        MainTrg again = open().get();
        assertEquals(Arrays.asList("2", "3"), again.codes);
        assertEquals(Arrays.asList("6062500", "6063000"), again.xs);
    }

    @Test
    public void tickedRowsAreDeletedByTheBin() {
        prefs(RuntimeEnvironment.getApplication()).edit().putInt("MapService", 4).commit();
        MainTrg a = open().get();
        for (String n : new String[] {"1", "2", "3"}) {
            enter(a, n, "T" + n, "606" + n + "000", "7", "312345");
            write(a);
        }
        ListView list = a.findViewById(R.id.trg_list);
        // An 800 px layout makes a child for every row. Child 0 is not a target, so children 1 and
        // 3 are targets "1" and "3".
        list.layout(0, 0, 480, 800);
        idle(10);
        list.getChildAt(1).findViewById(R.id.PointL_checkBox).performClick(); // "1"
        list.getChildAt(3).findViewById(R.id.PointL_checkBox).performClick(); // "3"
        a.findViewById(R.id.trg_btClean).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Arrays.asList("2"), a.codes);
        // Reopening shows the deletion was stored, not just shown.
        assertEquals(Arrays.asList("2"), open().get().codes);
    }

    @Test
    public void localizeRefusesADirectionBeyondTheCircle() {
        storeKnps(new String[] {"West", "6060000", "07", "310000", "100"});
        MainTrg a = open().get();
        ((Spinner) a.findViewById(R.id.List_Localize)).setSelection(1);
        idle(100);
        fillDialog("64", "00", "0", "00", "2000"); // the circle has 64-00 by default
        assertEquals(a.getString(R.string.SelectAzimut), text(a, R.id.trg0_state));
        // The dialog stays open on the refused direction so it can be typed again, and the form's
        // X stays empty.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(a, R.id.trg0_X));
    }

    @Test
    public void localizeFromAKnpFillsTheForm() {
        storeKnps(new String[] {"West", "6060000", "07", "310000", "100"});
        MainTrg a = open().get();
        ((Spinner) a.findViewById(R.id.List_Localize)).setSelection(1);
        idle(100);
        // Due north (0-00), site angle 0-00, 2000 m.
        fillDialog("00", "00", "0", "00", "2000");
        // Due north at 2000 m, X grows by 2000 and Y stays the same. With site angle 0 the height
        // is West's 100.
        assertEquals(6062000, Integer.parseInt(text(a, R.id.trg0_X)), 5);
        assertEquals("07", text(a, R.id.trg0_NZ));
        assertEquals(310000, Integer.parseInt(text(a, R.id.trg0_Y)), 5);
        assertEquals("100", text(a, R.id.trg0_H));
    }

    @Test
    public void localizeFromASouthernUtmKnpStaysSouth() {
        // UTM with the 64-00 ring.
        settings(2, 0);
        // The sixth string 1 marks the southern hemisphere, and the height is left empty.
        storeKnps(new String[] {"Sydney", "6250000", "56", "334000", "", "1"});
        MainTrg a = open().get();
        ((Spinner) a.findViewById(R.id.List_Localize)).setSelection(1);
        idle(100);
        fillDialog("00", "00", "0", "00", "2000");
        type(a, R.id.trg_N, "35");
        write(a);
        // The hemisphere 1 is kept, and a latitude near -33.9 shows the point was converted as
        // southern.
        assertEquals(Arrays.asList(1), a.hemis);
        assertEquals(-33.9, a.lats.get(0), 0.1);
    }

    @Test
    public void wgsDialogFillsTheForm() {
        MainTrg a = open().get();
        // Called with a null view, as the WGS button's click handler would be.
        a.list_onClickinputWGS(null); // the form's WGS button
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.wgs_Lat)).setText("54.6");
        ((EditText) d.findViewById(R.id.wgs_Lng)).setText("36.1");
        d.findViewById(R.id.wgs_Convert).performClick();
        d.findViewById(R.id.wgs_Save).performClick();
        // 54.6 N, 36.1 E lies in SK-42 zone 7, about 6053 km north (see MainTrgTest).
        assertEquals("07", text(a, R.id.trg0_NZ));
        assertEquals(6053000, Integer.parseInt(text(a, R.id.trg0_X)), 10000);
        assertEquals(6, text(a, R.id.trg0_Y).length());
    }

    @Test
    public void mgrsDialogFillsTheFormInUtm() {
        // SysKrd 2 is UTM, which this MGRS dialog fills the form in.
        prefs(RuntimeEnvironment.getApplication()).edit().putInt("SysKrd", 2).commit();
        MainTrg a = open().get();
        a.findViewById(R.id.trg0_MGRS).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.mgrs_z1)).setText("37");
        ((EditText) d.findViewById(R.id.mgrs_z2)).setText("U");
        ((EditText) d.findViewById(R.id.mgrs_SquareID)).setText("DB");
        ((EditText) d.findViewById(R.id.mgrs_E)).setText("54321");
        ((EditText) d.findViewById(R.id.mgrs_N)).setText("12345");
        d.findViewById(R.id.mgrs_Convert).performClick();
        d.findViewById(R.id.mgrs_Save).performClick();
        assertEquals("37", text(a, R.id.trg0_NZ));
        // The 5-digit easting and northing typed in the dialog end up as the tail of the full
        // coordinates.
        assertTrue(text(a, R.id.trg0_Y), text(a, R.id.trg0_Y).endsWith("54321"));
        assertTrue(text(a, R.id.trg0_X), text(a, R.id.trg0_X).endsWith("12345"));
    }

    @Test
    public void planPageGetsTargetsFpAndKnps() {
        storeKnps(new String[] {"West", "6060000", "07", "310000", "100"});
        // The FP is stored with only X, zone, Y and H.
        prefs(RuntimeEnvironment.getApplication()).edit().putString("FP_X", "6058000")
                .putString("FP_NZ", "07").putString("FP_Y", "311000").putString("FP_H", "120").commit();
        MainTrg a = open().get();
        enter(a, "7", "Bunker", "6063000", "7", "312345");
        write(a);
        trbw.common.DrawPlacePoints plan = a.findViewById(R.id.trg0_img);
        assertEquals(Arrays.asList("7"), plan.codes);
        assertEquals(Arrays.asList("6063000"), plan.xs);
        // The FP comes first in the point lists, then the KNPs.
        assertEquals(Arrays.asList("6058000", "6060000"), plan.pointXs);
        assertEquals(Arrays.asList("311000", "310000"), plan.pointYs);
        assertEquals("West", plan.pointLabels.get(1));
        // and it draws them
        plan.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800,
                android.graphics.Bitmap.Config.ARGB_8888)));
    }
}
