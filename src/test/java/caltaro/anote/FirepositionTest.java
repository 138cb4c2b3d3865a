/*
 * Opens the Fireposition screen through the main menu and works it by typing into fields, pressing
 * buttons and picking context-menu items, then checks the views, the app's shared preferences and
 * the lists. FP entries are tested for saving, loading, setting current and deleting, along with
 * the OTN and WGS dialogs; focus points are tested through the database-backed list on the second
 * pager page. The main looper is paused, so every step that posts work is followed by idle or
 * waitForFocusList before its results are read.
 */
package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import trbw.note152.R;

@RunWith(RobolectricTestRunner.class)
public class FirepositionTest {

    /** Opens the screen from the menu, as a user does. */
    static ActivityController<Fireposition> open() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.menu_fp).performClick();
        // The menu button starts Fireposition by intent; the test builds the screen from that same
        // intent, then runs 300 ms of delayed work.
        Intent next = shadowOf(m).getNextStartedActivity();
        ActivityController<Fireposition> c = Robolectric.buildActivity(Fireposition.class, next).setup();
        idle(300);
        return c;
    }

    static void idle(long ms) {
        // Posted and delayed tasks run only when the paused looper's clock is advanced here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the Room executor and the list reload (AsyncTask, then 750 ms) finish. */
    static void waitForFocusList(Fireposition a, int count) throws InterruptedException {
        // Runs at least four rounds even when the count already matches, so a count from before
        // the reload cannot end the wait early, and stops after 60 rounds without failing, leaving
        // the check to the caller. Each round sleeps 50 ms of real time for the database thread
        // and advances the looper 800 ms, past the 750 ms reload delay.
        for (int i = 0; i < 60 && !(a.adapterFocusPoints.getCount() == count && i > 3); i++) {
            Thread.sleep(50);
            idle(800);
        }
        // A last 800 ms lets a reload posted in the final round finish.
        idle(800);
    }

    static void type(Fireposition a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Fireposition a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(c.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
    }

    static void enterFp(Fireposition a, String name, String x, String nz, String y, String on) {
        type(a, R.id.fp_name, name);
        type(a, R.id.fp_X, x);
        type(a, R.id.fp_NZ, nz);
        type(a, R.id.fp_Y, y);
        // The height is always 150; the tests check only name, X, zone, Y and ON.
        type(a, R.id.fp_H, "150");
        type(a, R.id.fp_ON, on);
    }

    /** Long-presses a row and picks a context-menu item (0 delete, 1 correct/load). */
    static void contextItem(Fireposition a, int listId, int position, int item) {
        ListView list = a.findViewById(listId);
        // A ListView that has not been laid out has no child rows to press.
        list.layout(0, 0, 480, 800);
        idle(10);
        // The child index is the adapter position minus the first visible position.
        android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.showContextMenuForChild(row);
        // showContextMenuForChild sets the row the menu is for; RoboMenuItem(item) then passes
        // item as the menu item id.
        a.onContextItemSelected(new RoboMenuItem(item));
        idle(10);
    }

    @Test
    public void enteredFpIsSavedAsCurrentAndListed() {
        Fireposition a = open().get();
        enterFp(a, "Fp north", "6061000", "7", "312345", "12");
        type(a, R.id.fp_Canones, "6");
        a.findViewById(R.id.fp_BtCalculate).performClick();
        idle(100);

        SharedPreferences p = prefs(a);
        assertEquals(1, ((ListView) a.findViewById(R.id.listFPs)).getCount());
        // The space in the typed name is stored as an underscore.
        assertEquals("Fp_north", p.getString("FP_NAME", ""));
        assertEquals("6061000", p.getString("FP_X", ""));
        assertEquals("7", p.getString("FP_NZ", ""));
        assertEquals("312345", p.getString("FP_Y", ""));
        assertEquals("12", p.getString("FP_ON", ""));
        // Keep_FP counts the saved FPs, and FP_Name0 and FP_Guns0 belong to the first one.
        assertEquals(1, p.getInt("Keep_FP", 0));
        assertEquals("Fp_north", p.getString("FP_Name0", ""));
        assertEquals("6", p.getString("FP_Guns0", ""));
        // 6061 km north, 187.7 km west of the 39th meridian: about 54.6 N, 36.1 E.
        assertEquals(54.6, p.getFloat("Lat_FP", 0), 0.2);
        assertEquals(36.1, p.getFloat("Lng_FP", 0), 0.2);
    }

    @Test
    public void fpWithoutNameIsRefused() {
        Fireposition a = open().get();
        enterFp(a, "", "6061000", "7", "312345", "12");
        a.findViewById(R.id.fp_BtCalculate).performClick();
        // With no name, the state line shows the prompt, and neither the list nor Keep_FP changes.
        assertEquals(a.getString(R.string.SelectName), text(a, R.id.fp_state));
        assertEquals(0, ((ListView) a.findViewById(R.id.listFPs)).getCount());
        assertEquals(0, prefs(a).getInt("Keep_FP", 0));
    }

    @Test
    public void fpListLoadSetCurrentAndDelete() {
        ActivityController<Fireposition> c = open();
        Fireposition a = c.get();
        enterFp(a, "A", "6061000", "7", "312345", "12");
        a.findViewById(R.id.fp_BtCalculate).performClick();
        // B: a single gun with OTN 20-55 and an aiming point.
        enterFp(a, "B", "6062000", "7", "313000", "15");
        // A checked switchGun marks B as a single gun, stored as FP_Art 1; A was saved without it
        // and loads back as 0.
        a.switchGun.setChecked(true);
        type(a, R.id.fp_OTNbdu, "20");
        type(a, R.id.fp_OTNmdu, "55");
        // lastOTN_X is set directly, as an entered aiming point would set it, and is stored as
        // LastOTN_X.
        a.lastOTN_X = "6063000";
        a.findViewById(R.id.fp_BtCalculate).performClick();
        idle(100);
        SharedPreferences p = prefs(a);
        // OTN 20-55 is stored as 20 * 100 + 55 = 2055.
        assertEquals(2055, p.getInt("FP_OTN", -1));

        // Correct (load) A from the context menu: A becomes current, with its own mode and OTN.
        contextItem(a, R.id.listFPs, 0, 1);
        assertEquals("A", text(a, R.id.fp_name));
        assertEquals("6061000", text(a, R.id.fp_X));
        assertEquals("A", p.getString("FP_NAME", ""));
        assertEquals("6061000", p.getString("FP_X", ""));
        assertEquals(0, p.getInt("FP_Art", -1));
        // A has no OTN, so loading it stores -1 rather than keeping B's 2055.
        assertEquals(-1, p.getInt("FP_OTN", 0));

        // Tick B and set it as current.
        ListView list = a.findViewById(R.id.listFPs);
        list.layout(0, 0, 480, 800);
        // Row 0 is A and row 1 is B, as the later asserts assume.
        list.getChildAt(1).findViewById(R.id.fp_chBox).performClick();
        // B's ticked row view, reused for A, shows A's own (empty) tick, and B's again when back.
        android.view.View reused = a.listAdapter.getView(0, list.getChildAt(1), list);
        assertFalse(((CheckBox) reused.findViewById(R.id.fp_chBox)).isChecked());
        assertTrue(((CheckBox) a.listAdapter.getView(1, reused, list).findViewById(R.id.fp_chBox)).isChecked());
        // Set current copies the ticked FP, B, into the fields and preferences, including its
        // mode, OTN and aiming point X.
        a.findViewById(R.id.fp_btSetCurr).performClick();
        idle(100);
        assertEquals("B", p.getString("FP_NAME", ""));
        assertEquals("6062000", p.getString("FP_X", ""));
        assertEquals("15", p.getString("FP_ON", ""));
        assertEquals(1, p.getInt("FP_Art", 0));
        assertEquals(2055, p.getInt("FP_OTN", -1));
        assertEquals("6063000", p.getString("LastOTN_X", ""));
        assertEquals("20", text(a, R.id.fp_OTNbdu));
        assertEquals("55", text(a, R.id.fp_OTNmdu));

        // Delete A (not the one in the fields) after the confirmation.
        contextItem(a, R.id.listFPs, 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The deletion happens only after the confirmation's positive button is pressed.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(1, list.getCount());
        assertEquals(1, p.getInt("Keep_FP", 0));
        // After A is removed, B moves up to index 0 of the stored FP keys.
        assertEquals("B", p.getString("FP_Name0", ""));

        // C, a single gun saved without OTN, loaded after B: B's 20-55 is not left for C.
        enterFp(a, "C", "6064000", "7", "314000", "15");
        type(a, R.id.fp_OTNbdu, "");
        type(a, R.id.fp_OTNmdu, "");
        a.findViewById(R.id.fp_BtCalculate).performClick();
        // B is loaded first, then C; C's empty OTN fields show that B's values were cleared.
        contextItem(a, R.id.listFPs, 0, 1);
        contextItem(a, R.id.listFPs, 1, 1);
        assertEquals("C", p.getString("FP_NAME", ""));
        assertEquals("", text(a, R.id.fp_OTNbdu));
        // FP_OTN is read after the screen is destroyed, so whatever teardown writes must still be
        // -1.
        c.pause().stop().destroy();
        assertEquals(-1, p.getInt("FP_OTN", 0));
    }

    /**
     * FP on the central meridian of zone 7, aiming point 1500 m due north: the bearing is 0, so with
     * ON 12-00 on the 64-00 ring (the first start's setting) OTN = 12-00 + 32-00 - 0 = 44-00.
     */
    @Test
    public void otnFromTheAimingPoint() {
        Fireposition a = open().get();
        enterFp(a, "G1", "6061000", "7", "500000", "12");
        a.switchGun.setChecked(true);
        // Opens the aiming-point dialog, whose fields the test fills through the activity's
        // dialogX, dialogY and dialogNZ.
        a.findViewById(R.id.fp_btCalcOTN).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();

        // The aiming point on the FP itself is refused and the dialog stays open.
        a.dialogX.setText("6061000");
        a.dialogY.setText("500000");
        a.dialogNZ.setText("7");
        // An aiming point on the FP itself gives no bearing: the test expects a toast, the dialog
        // still open and no stored OTN.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.CoordinatesMatch),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_in_toast)).getText().toString());
        assertEquals(-1, prefs(a).getInt("FP_OTN", -1));

        // X 6062500 lies 1500 m north of the FP, with the same Y and zone.
        a.dialogX.setText("6062500");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("44", text(a, R.id.fp_OTNbdu));
        assertEquals("00", text(a, R.id.fp_OTNmdu));
        SharedPreferences p = prefs(a);
        // 44-00 is stored as 4400, and the aiming point's X is kept as LastOTN_X.
        assertEquals(4400, p.getInt("FP_OTN", -1));
        assertEquals("6062500", p.getString("LastOTN_X", ""));
    }

    @Test
    public void wgsDialogFillsTheFpCoordinates() {
        Fireposition a = open().get();
        a.findViewById(R.id.fp_WGS).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText lat = d.findViewById(R.id.wgs_Lat);
        EditText lng = d.findViewById(R.id.wgs_Lng);
        TextView rez = d.findViewById(R.id.wgs_Rez);

        // A latitude beyond 90 is refused: nothing is converted.
        lat.setText("95");
        lng.setText("39");
        d.findViewById(R.id.wgs_Convert).performClick();
        assertEquals("", rez.getText().toString());

        lat.setText("54.7");
        d.findViewById(R.id.wgs_Convert).performClick();
        String shown = rez.getText().toString();
        d.findViewById(R.id.wgs_Save).performClick();
        idle(10);
        String x = text(a, R.id.fp_X), nz = text(a, R.id.fp_NZ), y = text(a, R.id.fp_Y);
        // The zone is padded to two digits, and the result text shows the same X, zone and Y that
        // the fields receive.
        assertEquals("07", nz);
        assertTrue(shown, shown.contains("X:" + x + " Y: " + nz + " " + y));
        // 54.7 N on the zone's central meridian: about 6063 km north, 500 km easting.
        assertEquals(6063000, Integer.parseInt(x), 3000);
        assertEquals(500000, Integer.parseInt(y), 1000);
    }

    @Test
    public void focusPointsAddCorrectDeleteAndKeep() throws Exception {
        ActivityController<Fireposition> c = open();
        Fireposition a = c.get();
        // Page 1 of the pager holds the focus-point list and its fields.
        a.viewPager.setCurrentItem(1);
        idle(100);
        // A long press on the header row (row 0, no point) opens no menu.
        ListView focus = a.findViewById(R.id.focus_FocusList);
        focus.layout(0, 0, 480, 800);
        assertFalse(focus.showContextMenuForChild(focus.getChildAt(0)));

        // A point without a name is refused.
        type(a, R.id.focus_X, "6062500");
        a.findViewById(R.id.focus_Save).performClick();
        // With an expected count of 0 the wait still runs its minimum rounds before the check.
        waitForFocusList(a, 0);
        assertEquals(0, a.adapterFocusPoints.getCount());

        // X 6062500 from the refused attempt is still in its field and is saved with Tower.
        type(a, R.id.focus_name, "Tower");
        type(a, R.id.focus_NZ, "7");
        type(a, R.id.focus_Y, "501000");
        a.findViewById(R.id.focus_Save).performClick();
        waitForFocusList(a, 1);
        // Only the name and X change, so Bridge keeps Tower's zone 7 and Y 501000.
        type(a, R.id.focus_name, "Bridge");
        type(a, R.id.focus_X, "6060000");
        a.findViewById(R.id.focus_Save).performClick();
        waitForFocusList(a, 2);
        assertEquals(2, a.adapterFocusPoints.getCount());
        // Bridge is expected first although it was saved second.
        assertEquals("Bridge", a.itemsFocusPoints.get(0).name);

        // Correct Tower (row 2: the header is row 0): load it, change X, save.
        contextItem(a, R.id.focus_FocusList, 2, 1);
        assertEquals("Tower", text(a, R.id.focus_name));
        assertEquals("6062500", text(a, R.id.focus_X));
        assertEquals("7", text(a, R.id.focus_NZ));
        type(a, R.id.focus_X, "6062600");
        a.findViewById(R.id.focus_Save).performClick();
        // Saving a loaded point updates it: the count stays at 2 and item 1 has the new X.
        waitForFocusList(a, 2);
        assertEquals(6062600, a.itemsFocusPoints.get(1).x);

        // Delete Bridge (row 1).
        contextItem(a, R.id.focus_FocusList, 1, 0);
        waitForFocusList(a, 1);
        assertEquals(1, a.adapterFocusPoints.getCount());

        // A new instance of the screen reads the same point back from the database.
        c.pause().stop().destroy();
        Fireposition b = open().get();
        waitForFocusList(b, 1);
        assertEquals(1, b.itemsFocusPoints.size());
        assertEquals("Tower", b.itemsFocusPoints.get(0).name);
        assertEquals(6062600, b.itemsFocusPoints.get(0).x);
        assertEquals(501000, b.itemsFocusPoints.get(0).y);
        assertEquals(7, b.itemsFocusPoints.get(0).nz);
    }
}
