/*
 * Robolectric tests that drive the target list screen, MainTrg, the way a user does. Each test
 * starts MainActivity, clicks a menu button, takes the intent that click recorded and builds
 * MainTrg from it, so the screen gets the same extras as in the app. Helpers type into the form,
 * click save and advance the paused main looper, because posted work runs only when the test idles
 * it. Results are read back from MainTrg's public lists, such as codes, names and xs, and from the
 * Points count in the shared preferences file. Export and import run in the background, so those
 * tests poll until their effects appear.
 */
package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import trbw.common.MainTrg;
import trbw.common.Sekundomer;
import trbw.note152.R;

@RunWith(RobolectricTestRunner.class)
public class MainTrgTest {

    /**
     * setup() runs create, start, resume and visible, so the returned MainActivity is fully shown
     * and its buttons can be clicked.
     */
    static MainActivity menu() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the target list from the menu, as a user does. */
    static ActivityController<MainTrg> open() {
        MainActivity m = menu();
        m.findViewById(R.id.menu_trg).performClick();
        // Robolectric records the intent instead of launching it, so the test must build MainTrg
        // itself from that intent.
        Intent next = shadowOf(m).getNextStartedActivity();
        ActivityController<MainTrg> c = Robolectric.buildActivity(MainTrg.class, next).setup();
        // Runs posted callbacks due within 300 ms, such as the map fragment's ready callback,
        // before the test touches the form.
        idle(300);
        return c;
    }

    static void idle(long ms) {
        // idleFor moves the looper clock forward by ms and runs every task due in that span,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static SharedPreferences prefs(Context c) {
        // The file name comes from the same resource the app uses, so the test reads the
        // preferences the screen itself writes.
        return c.getSharedPreferences(c.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
    }

    static void type(MainTrg a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(MainTrg a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Fills only the number, name, x, zone and y fields; height, hemisphere and the other fields
     * keep their current values.
     */
    static void enter(MainTrg a, String n, String name, String x, String nz, String y) {
        type(a, R.id.trg_N, n);
        type(a, R.id.trg0_name, name);
        type(a, R.id.trg0_X, x);
        type(a, R.id.trg0_NZ, nz);
        type(a, R.id.trg0_Y, y);
    }

    /** Clicks the save button. */
    static void write(MainTrg a) {
        a.findViewById(R.id.listSave).performClick();
        idle(300);
    }

    /** Lets an AsyncTask of TargetStore run, then the main looper. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Gives the background thread real time with sleep and gives its posted result looper time
        // with idle, up to 100 rounds (about 5 s of sleep). If the condition never holds it just
        // returns, and the caller's next assertion fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        // Drains callbacks posted just after the condition became true.
        idle(300);
    }

    @Test
    public void writtenTargetShowsAfterReopening() {
        MainTrg a = open().get();
        enter(a, "11", "Bunker west", "6061000", "7", "312345");
        type(a, R.id.trg0_H, "150");
        type(a, R.id.trg_F, "100");
        type(a, R.id.trg_G, "50");
        write(a);

        // A fresh MainTrg is built, so these values come from storage, not from the in-memory
        // lists of the first screen.
        MainTrg again = open().get();
        assertEquals(1, again.codes.size());
        assertEquals("11", again.codes.get(0));
        // The asserts pin the stored form: the space in the name becomes an underscore and zone 7
        // reads back as 07.
        assertEquals("Bunker_west", again.names.get(0));
        assertEquals("6061000", again.xs.get(0));
        assertEquals("07", again.nzs.get(0));
        assertEquals("100", again.fs.get(0));
        // 6061 km north, 187.7 km west of the 39th meridian (SK-42 by default): about 54.6 N, 36.1 E.
        assertEquals(54.6, again.lats.get(0), 0.2);
        assertEquals(36.1, again.lngs.get(0), 0.2);
        // Points in preferences counts stored targets; one save gives 1.
        assertEquals(1, prefs(again).getInt(again.getString(R.string.Points), 0));
    }

    @Test
    public void targetWithoutNumberIsRefused() {
        MainTrg a = open().get();
        enter(a, "", "Bunker", "6061000", "7", "312345");
        write(a);
        // An empty number leaves the SelectN message in the state line and adds nothing to the
        // list.
        assertEquals(a.getString(R.string.SelectN), text(a, R.id.trg0_state));
        assertEquals(0, a.codes.size());
    }

    @Test
    public void exportThenImportIntoAnEmptyListGivesTheSameTargets() throws Exception {
        // Written before the screen opens, so MainTrg starts with this SysKrd value.
        prefs(RuntimeEnvironment.getApplication()).edit().putInt("SysKrd", 2).commit();
        ActivityController<MainTrg> c = open();
        MainTrg a = c.get();
        enter(a, "1", "North", "6061000", "37", "412345");
        write(a);
        enter(a, "2", "South", "7061000", "37", "512345");
        type(a, R.id.trg0_H, "90");
        ((Spinner) a.findViewById(R.id.trg0_hemi)).setSelection(1);
        write(a);
        enter(a, "3", "NoZone", "6062000", "", "412000"); // the export leaves out its empty z
        ((Spinner) a.findViewById(R.id.trg0_hemi)).setSelection(0);
        write(a);
        // Three saves on one screen give three entries, so each save appends a new target.
        assertEquals(3, a.codes.size());

        File file = new File(a.getFilesDir(), "targets.xml");
        shadowOf(a).clickMenuItem(R.id.trg_menu_export);
        // The export is done when the file has content and a toast has appeared.
        waitFor(() -> file.length() > 0 && ShadowToast.getTextOfLatestToast() != null);
        assertTrue(TargetStore_text(file).contains("hemi=\"S\""));

        // Empty the list through its Clear dialog.
        a.findViewById(R.id.trg_btClean).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // A default of -1 tells a written 0 apart from a missing key.
        assertEquals(0, prefs(a).getInt(a.getString(R.string.Points), -1));

        shadowOf(a).clickMenuItem(R.id.trg_menu_import);
        // The import ends with the controller holding a new MainTrg instance, which the wait
        // detects by identity.
        waitFor(() -> c.get() != a);
        MainTrg b = c.get();
        // Lists compare in order, so the import keeps the export's order.
        assertEquals(java.util.Arrays.asList("1", "2", "3"), b.codes);
        assertEquals(java.util.Arrays.asList("North", "South", "NoZone"), b.names);
        assertEquals(java.util.Arrays.asList("6061000", "7061000", "6062000"), b.xs);
        assertEquals(java.util.Arrays.asList("412345", "512345", "412000"), b.ys);
        assertEquals("90", b.hs.get(1));
        // Spinner position 1 is stored as hemi 1 and exported as hemi="S", as the earlier check
        // shows.
        assertEquals(java.util.Arrays.asList(0, 1, 0), b.hemis);
        // South of the equator the imported point keeps a negative latitude.
        assertTrue(b.lats.get(1) < 0);
    }

    @Test
    public void exportThatCannotWriteItsFileIsNotReportedSaved() throws Exception {
        MainTrg a = open().get();
        // A directory at the file's path makes the write fail.
        new File(a.getFilesDir(), "targets.xml").mkdirs(); // a folder where the file should go
        shadowOf(a).clickMenuItem(R.id.trg_menu_export);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // A toast still appears, but it must not be the Saved text.
        assertNotEquals(a.getString(R.string.Saved), ShadowToast.getTextOfLatestToast());
    }

    /** A target saved before the Google map is ready is stored all the same. */
    @Test
    public void targetSavedBeforeTheMapIsReadyIsStored() {
        MainActivity m = menu();
        m.findViewById(R.id.menu_trg).performClick();
        // Not yet visible: the map fragment's ready callback still waits on the main looper.
        MainTrg a = Robolectric.buildActivity(MainTrg.class, shadowOf(m).getNextStartedActivity()).create().start().resume().get();
        enter(a, "9", "Early", "6061000", "7", "312345");
        a.findViewById(R.id.listSave).performClick();
        // No idle after the click, so the count is already written when the click returns, before
        // the map is ready.
        assertEquals(1, prefs(a).getInt(a.getString(R.string.Points), 0));
    }

    static String TargetStore_text(File f) throws java.io.IOException {
        // Reads the whole export file and decodes it as UTF-8.
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void sendByRadioOpensTheRecipientPicker() {
        MainTrg a = open().get();
        enter(a, "5", "Gun", "6061000", "7", "312345");
        write(a);
        ListView list = a.findViewById(R.id.trg_list);
        // Laying out the list makes it create child views; without this, getChildAt returns null.
        list.layout(0, 0, 480, 800);
        idle(10);
        list.showContextMenuForChild(list.getChildAt(0)); // the header row: no menu
        list.showContextMenuForChild(list.getChildAt(1));
        // The test sends item id 4 as the menu choice and expects the recipient picker it opens.
        a.onContextItemSelected(new RoboMenuItem(4));
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        assertTrue(picker.findViewById(R.id.Rst_Abons) instanceof Spinner);
    }

    @Test
    public void sekundomerHandsItsTargetToTheList() {
        MainActivity m = menu();
        m.findViewById(R.id.menu_sekundomer).performClick();
        Sekundomer s = Robolectric.buildActivity(Sekundomer.class, shadowOf(m).getNextStartedActivity()).setup().get();
        idle(300);
        ((EditText) s.findViewById(R.id.trg9_X)).setText("6061000");
        ((EditText) s.findViewById(R.id.trg9_Y)).setText("7312345");
        ((EditText) s.findViewById(R.id.trg9_tmpr)).setText("15");
        ((EditText) s.findViewById(R.id.trg9_bdu)).setText("15");
        ((EditText) s.findViewById(R.id.trg9_mdu)).setText("00");
        ((EditText) s.findViewById(R.id.trg9_sek)).setText("3");
        // Write, calculate, then save, in the order the screen needs before it hands the target
        // on.
        s.findViewById(R.id.trg9_write).performClick();
        s.findViewById(R.id.trg9_calcul).performClick();
        s.findViewById(R.id.sek_btSave).performClick();
        // The save starts MainTrg with X_to_List and Y_to_List extras; building from this intent
        // fills the form from them.
        Intent toList = shadowOf(s).getNextStartedActivity();
        MainTrg a = Robolectric.buildActivity(MainTrg.class, toList).setup().get();
        idle(300);
        String x = toList.getStringExtra("X_to_List");
        assertTrue(x.length() > 0 && toList.getStringExtra("Y_to_List").length() > 0);
        assertEquals(x, text(a, R.id.trg0_X));
        type(a, R.id.trg_N, "21");
        write(a);
        // The list starts empty, so the saved target is at index 0 and keeps the x handed over by
        // Sekundomer.
        assertEquals("21", a.codes.get(0));
        assertEquals(x, a.xs.get(0));
    }
}
