/*
 * Drives MainTrgFire, the fire-on-target screen, end to end under Robolectric, as a user would.
 * The FP, the meteo bulletin and the KNPs are stored first. The target is then typed and
 * calculated, and the adjustment pages add correction rows to three parallel lists. Helpers share
 * state only through the preferences file and the static last controller, which lets a test
 * destroy the screen and reopen it from the menu to see what comes back. After each step the main
 * looper is advanced by time, so posted spinner, tab and dialog callbacks run before the next
 * step.
 */
package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import trbw.common.MeteoMain;
import trbw.note152.R;

@RunWith(RobolectricTestRunner.class)
public class MainTrgFireTest {

    /**
     * Moves the paused main looper's clock on by ms and runs every task due by then, including
     * delayed posts that a plain idle would leave waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The menu, with the 60-00 ring saved: the directions below are on it. */
    static MainActivity menu() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // PrefBDU 1 selects the 60-00 ring, which all the hand-worked directions in this class
        // (08-37, 03-63, 00-12) are written in.
        FirepositionTest.prefs(m).edit().putInt(m.getString(R.string.PrefBDU), 1).commit();
        return m;
    }

    /**
     * Starts MainTrgFire from the menu's fire button. Extras, when given, are merged into the
     * started Intent to stand for a target handed over from another screen. The lifecycle is
     * driven step by step so that lastClickTime can be set between create and start.
     */
    static ActivityController<MainTrgFire> open(MainActivity m, Intent extras) {
        m.findViewById(R.id.menu_fire).performClick();
        Intent next = shadowOf(m).getNextStartedActivity();
        if (extras != null) next.putExtras(extras);
        ActivityController<MainTrgFire> c = Robolectric.buildActivity(MainTrgFire.class, next).create();
        // The spinners' own first selections are told from a user's by the time since onCreate (1 s);
        // this host lays the screen out slower than a device, so the clock of onCreate is moved on.
        c.get().lastClickTime = System.currentTimeMillis() + 30000;
        // postCreate and visible complete what setup would do. The 2 s idle runs the first spinner
        // selections and any delayed posts before a test starts typing.
        c.start().postCreate(null).resume().visible();
        idle(2000);
        return c;
    }

    static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** An FP stored through the Fire positions screen, as a user does. */
    static void storeFp(MainActivity m, boolean gun) {
        m.findViewById(R.id.menu_fp).performClick();
        // The Fireposition screen is built from the Intent the menu started, and idled so its own
        // first callbacks have run before the fields are typed.
        Fireposition f = Robolectric.buildActivity(Fireposition.class, shadowOf(m).getNextStartedActivity()).setup().get();
        idle(300);
        // enterFp fills the name, X, zone, Y and height; X 6061000 and Y 312345 are the point that
        // every distance in this class is reckoned from.
        FirepositionTest.enterFp(f, "Fp1", "6061000", "7", "312345", "12");
        type(f, R.id.fp_Canones, "6");
        if (gun) {   // a single gun laid with OTN 20-55
            f.switchGun.setChecked(true);
            type(f, R.id.fp_OTNbdu, "20");
            type(f, R.id.fp_OTNmdu, "55");
        }
        // Calculate is pressed only after every field is typed, so the FP this helper stores holds
        // all of them.
        f.findViewById(R.id.fp_BtCalculate).performClick();
        idle(100);
    }

    /** A bulletin calculated and saved on the meteo screen. */
    static void storeMeteo(MainActivity m) {
        m.findViewById(R.id.menu_meteo).performClick();
        ActivityController<MeteoMain> c = Robolectric.buildActivity(MeteoMain.class, shadowOf(m).getNextStartedActivity()).setup();
        MeteoMain a = c.get();
        type(a, R.id.post_H, "250");
        type(a, R.id.post_T, "12");
        type(a, R.id.post_P, "745");
        type(a, R.id.mp_par1, "90");
        type(a, R.id.mp_par2, "5");
        ((Button) a.findViewById(R.id.mp_calculate)).performClick();
        ((Button) a.findViewById(R.id.post_Save)).performClick();
        // The meteo screen goes through pause, stop and destroy, so whatever it writes on leaving
        // is done before the fire screen opens.
        c.pause().stop().destroy();
    }

    /** Two KNPs under KnpActivity's keys. */
    static void storeKnps(MainActivity m) {
        // Keys are the base name plus the index, and Keep_KNP gives the count. Both KNPs stand
        // 1000 m north of the FP, K1 655 m east of it (313000 - 312345) and K2 3655 m east.
        SharedPreferences.Editor e = FirepositionTest.prefs(m).edit();
        String[][] k = {{"K1", "6062000", "313000"}, {"K2", "6062000", "316000"}};
        for (int i = 0; i < 2; i++) {
            e.putString("KNP_NAME" + i, k[i][0]).putString("KNP_X" + i, k[i][1]).putString("KNP_Z" + i, "7")
                    .putString("KNP_Y" + i, k[i][2]).putString("KNP_H" + i, "180").putInt("KNP_Hemi" + i, 0);
        }
        e.putInt("Keep_KNP", 2).commit();
    }


    /**
     * Controller of the screen that calculated opened, kept so a test can destroy that screen
     * before reopening it from the menu.
     */
    static ActivityController<MainTrgFire> last;

    static void select(android.app.Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        // The short idle lets the posted onItemSelected callback run before the next field is
        // touched.
        idle(10);
    }

    /**
     * Feeds a down at x 300 and an up at x 100, 50 ms later, straight to the activity's touch
     * handler: a 200 px move to the left, which the tests use to reach the next page.
     */
    static void swipeLeft(MainTrgFire a) {
        View v = a.findViewById(R.id.trg_fireLayoutImg);
        long t = SystemClock.uptimeMillis();
        a.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        a.onTouch(v, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    static void tab(MainTrgFire a, int n) {
        // Selecting an action bar tab switches the adjustment page. Coming back to tab 0 raises
        // the clear prompt, as the adjustment test shows.
        a.getActionBar().selectTab(a.getActionBar().getTabAt(n));
        idle(10);
    }

    static void confirm() {
        // Presses OK on the latest AlertDialog, which is how the cancel and clear prompts are
        // accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /** FP Fp1 (6061000, 7, 312345), the bulletin, two KNPs; target typed 5000 m N, 2000 m E of the FP. */
    static MainTrgFire calculated(MainActivity m) {
        return calculated(m, false);
    }

    /**
     * Stores the FP, bulletin and KNPs, opens the screen and picks K1 at position 1. The target,
     * 6066000/314345 at height 200, lies 5000 m north and 2000 m east of the FP. Shell, fuse,
     * charge and fire mode are all set to position 1, the same choices the first test gives
     * FireCalculation as 1.
     */
    static MainTrgFire calculated(MainActivity m, boolean gun) {
        storeFp(m, gun);
        storeMeteo(m);
        storeKnps(m);
        last = open(m, null);
        MainTrgFire a = last.get();
        select(a, R.id.fire_trg_SelectKNP, 1);
        type(a, R.id.fire_trg_X, "6066000");
        type(a, R.id.fire_trg_NZ, "7");
        type(a, R.id.fire_trg_Y, "314345");
        type(a, R.id.fire_trg_H, "200");
        select(a, R.id.Sel_Snar, 1);
        select(a, R.id.Sel_Vzr, 1);
        select(a, R.id.Sel_Zar, 1);
        select(a, R.id.Sel_Vid, 1);
        // Calculate is pressed once everything is typed. Its result text and the row it adds are
        // what the later checks build on.
        a.findViewById(R.id.fire_trg_BtCalculate).performClick();
        idle(10);
        return a;
    }

    String lastRow(MainTrgFire a) {
        // Joins the last entry of the parallel lists corrNames, corrValues and corrUnits with " |
        // "; each page appends its row to their end.
        int i = a.corrNames.size() - 1;
        return a.corrNames.get(i) + " | " + a.corrValues.get(i) + " | " + a.corrUnits.get(i);
    }

    /**
     * D = sqrt(5000² + 2000²) = 5385 m, bearing atan(2000/5000) = 21.80° = 03-63 on the 60-00 ring,
     * so with ON 12-00 the direction is left 08-37; the sight is FireCalculation's, fed the same
     * FP, bulletin and target.
     */
    @Test
    public void calculateMatchesFireCalculationForStoredFpBulletinAndTypedTarget() {
        MainActivity m = menu();
        MainTrgFire a = calculated(m);
        String result = text(a, R.id.fire_trg_state);

        SharedPreferences p = FirepositionTest.prefs(m);
        ArrayList<String> tt = new ArrayList<>(), yy = new ArrayList<>(), ss = new ArrayList<>();
        // The bulletin sits in preferences as 19 rows of TT, YY and SS strings. They are read back
        // so FireCalculation gets exactly what the screen read.
        for (int i = 0; i < 19; i++) {
            tt.add(p.getString("TT" + i, ""));
            yy.add(p.getString("YY" + i, ""));
            ss.add(p.getString("SS" + i, ""));
        }
        FireCalculation fc = new FireCalculation(a, tt, yy, ss, p.getString("MSR_PPP", ""),
                p.getString("MSR_TTT", ""), "", "");
        // The four choices of 1 match the spinner positions set in calculated. The distance 5385
        // and azimuth 363 are the hand-worked D and 03-63.
        fc.shellType = fc.fuzeType = fc.chargeType = fc.fireMode = 1;
        fc.distance = 5385;
        fc.targetAzimuth = 363;
        fc.fpH = 150;
        fc.targetH = 200;
        fc.fpX = 6061000;
        // The latitude comes from the same store the screen uses, and is 0 when the key is absent.
        fc.latitude = p.getFloat("Lat_FP", 0);
        // A non-zero return is an error code, like ERR_TOO_FAR in the table test, so 0 is required
        // before fc.sight is compared.
        assertEquals(0, fc.calculate());
        assertTrue(result, result.startsWith("Charge Full Sight " + fc.sight + "\nON, left 08-37\n"));
        assertTrue(result, result.contains("Distance:5385  Bearing:03-63"));
        assertEquals("Fire on target:  Fp1", a.getTitle().toString());
        // The row that calculation adds carries D, the sight, and the range and azimuth deltas,
        // all in FireCalculation's own figures.
        assertEquals("Fire data | D: 5385 Sight " + fc.sight + " | dD  " + fc.deltaD + "   ,  dAz  " + fc.deltaAz, lastRow(a));
    }

    /**
     * Each page adds a row from the burst; by hand, from FP (6061000, 312345) and base D 5385, Az 03-63:
     * 1: burst (6066250, 314445) on the line: D 5654, dD -269, 00-00.
     * 2: K1 (6062000, 313000) sees it at 02-96, K2 (6062000, 316000) at 56-42: burst (6066203, 314346),
     *    D 5575, dD -190, Az 03-51: right 00-12.
     * 3: 100 m north, 50 m west of the target: (6066100, 314295), D 5460, dD -75, Az 03-49: right 00-14.
     * 4: from K1 (03-10, 4220 m) 00-20 right and 100 m short: Az 03-30, 4120 m gives (6065876, 314396).
     */
    @Test
    public void adjustmentPagesAddCancelKeepAndClearRows() {
        MainActivity m = menu();
        MainTrgFire a = calculated(m);
        // Two swipes move from the form to the adjustment pages before a tab is chosen.
        swipeLeft(a);
        swipeLeft(a);
        tab(a, 1);
        type(a, R.id.Pr1_X1, "6066250");
        type(a, R.id.Pr1_NZ1, "7");
        type(a, R.id.Pr1_Y1, "314445");
        a.findViewById(R.id.Pr1_CalculatCorr).performClick();
        // The row text is the coordinates joined by spaces, the row name, dD with the sight, and
        // the direction correction; the sight 76 comes from the screen's own table.
        assertEquals("6066250  7 314445    Correction1 | dD  -269 Sight  76 | 00-00", lastRow(a));

        tab(a, 2);
        // Positions 1 and 2 pick the first and second stored KNP, K1 and K2, whose directions the
        // comment above works out.
        select(a, R.id.Pr2_SelectP1, 1);
        select(a, R.id.Pr2_SelectP2, 2);
        type(a, R.id.Pr2_bduLeft, "02");
        type(a, R.id.Pr2_mduLeft, "96");
        type(a, R.id.Pr2_bduRight, "56");
        type(a, R.id.Pr2_mduRight, "42");
        // Pr2_CalculateKrd is called directly with a null view. It intersects the two directions
        // and fills the result fields, X padded to 8 digits and the zone to 2, which the
        // correction then reads.
        a.Pr2_CalculateKrd(null);
        assertEquals("06066203 07 314346", text(a, R.id.Pr2_Xrez) + " " + text(a, R.id.Pr2_NZrez) + " " + text(a, R.id.Pr2_Yrez));
        a.findViewById(R.id.Pr2_CalculatCorr).performClick();
        // Only dD and right 00-12 are fixed by hand; the sight between them is matched loosely.
        assertTrue(lastRow(a), lastRow(a).matches("06066203  07 314346    Correction2 \\| dD  -190 .* \\| right 00-12"));

        tab(a, 3);
        // A positive otklWE moves the burst west here: 314345 - 50 = 314295, and 6066000 + 100 =
        // 6066100.
        type(a, R.id.Pr3_otklNS, "100");
        type(a, R.id.Pr3_otklWE, "50");
        a.findViewById(R.id.Pr3_CalculatCorr).performClick();
        assertTrue(lastRow(a), lastRow(a).matches("6066100  7 314295    Correction3 \\| dD  -75 .* \\| right 00-14"));

        tab(a, 4);
        // Direction side 1 and range side 2, which the spinner shows as Short. With 100 m and
        // 00-20 the burst is reckoned from K1 as the comment above works it.
        select(a, R.id.Pr4_NZR_Dir, 1);
        select(a, R.id.Pr4_NZR_Dal, 2);
        assertEquals("Short", ((Spinner) a.findViewById(R.id.Pr4_NZR_Dal)).getSelectedItem().toString());
        type(a, R.id.Pr4_nzrdal, "100");
        type(a, R.id.Pr4_nzrmdu, "20");
        a.findViewById(R.id.Pr4_CalculatCorr).performClick();
        assertTrue(lastRow(a), lastRow(a).startsWith("6065876  7 314396    Correction4"));
        // One row from calculation plus one from each of the four pages.
        assertEquals(5, a.corrNames.size());

        // Cancelling row 4 asks first, and only the confirmation drops the row.
        a.findViewById(R.id.Corr4Cancel).performClick();
        confirm();
        assertEquals(4, a.corrNames.size());

        // Reopened from the menu: the rows and the typed target come back.
        last.pause().stop().destroy();
        // The old instance is destroyed, so the rows and the target can only come back from
        // storage.
        MainTrgFire b = open(m, null).get();
        assertEquals(4, b.corrNames.size());
        assertEquals(a.corrValues, b.corrValues);
        assertEquals("6066000", text(b, R.id.fire_trg_X));
        assertEquals("314345", text(b, R.id.fire_trg_Y));
        // The shell spinner is restored; the charge is not, as the goniometer test shows.
        assertEquals(1, ((Spinner) b.findViewById(R.id.Sel_Snar)).getSelectedItemPosition());

        // Clear the task (tab 0, confirmed) after a swipe.
        swipeLeft(b);
        // Going to tab 1 and back to tab 0 raises the clear prompt, and confirming it empties the
        // rows.
        tab(b, 1);
        tab(b, 0);
        confirm();
        assertTrue(b.corrNames.isEmpty());
        // Read with a default of -1 so the assertion can tell a stored zero from a missing key.
        assertEquals(0, FirepositionTest.prefs(m).getInt("CorrNum", -1));
    }

    /** Page 3: a burst 100 m north of the target; returns its row. */
    String burstNorth(MainTrgFire a) {
        // Starts from the form page, as after calculate or reopening, so two swipes reach the
        // adjustment pages.
        swipeLeft(a);
        swipeLeft(a);
        tab(a, 3);
        type(a, R.id.Pr3_otklNS, "100");
        a.findViewById(R.id.Pr3_CalculatCorr).performClick();
        return lastRow(a);
    }

    /** A gun FP (goniometer mode), direction amendment 00-10: a burst reads the same after the screen is reopened. */
    @Test
    public void goniometerRowIsTheSameAfterReopening() {
        MainActivity m = menu();
        MainTrgFire a = calculated(m, true);
        // The preparation mode is switched on and PN 10 is the direction amendment 00-10.
        // Calculation runs again so the base data use it.
        a.findViewById(R.id.fire_trg_FirePrepMode).performClick();
        type(a, R.id.fire_trg_PN, "10");
        a.findViewById(R.id.fire_trg_BtCalculate).performClick();
        String before = burstNorth(a);
        // Row 3 is cancelled, so storage holds only the calculation row and the reopened screen
        // starts from the same rows.
        a.findViewById(R.id.Corr3Cancel).performClick();
        confirm();
        last.pause().stop().destroy();
        MainTrgFire b = open(m, null).get();
        select(b, R.id.Sel_Zar, 1);   // the charge is picked again: reopening does not restore it
        // The row holds coordinates, dD, sight and direction, so equal text shows the gun mode and
        // the amendment were both restored.
        assertEquals(before, burstNorth(b));
    }

    /** Preparation on, a lone minus left in the range amendment: it counts as none and each page adds its row. */
    @Test
    public void loneMinusAmendmentCountsAsNoneOnEachPage() {
        MainTrgFire a = calculated(menu());
        a.findViewById(R.id.fire_trg_FirePrepMode).performClick();
        type(a, R.id.fire_trg_PN, "10");
        a.findViewById(R.id.fire_trg_BtCalculate).performClick();
        // PD is typed after calculating, so only the adjustment pages meet the lone minus.
        type(a, R.id.fire_trg_PD, "-");
        swipeLeft(a);
        swipeLeft(a);
        tab(a, 1);
        type(a, R.id.Pr1_X1, "6066250");
        type(a, R.id.Pr1_NZ1, "7");
        type(a, R.id.Pr1_Y1, "314445");
        a.findViewById(R.id.Pr1_CalculatCorr).performClick();
        tab(a, 2);
        // Here page 2 gets the burst typed straight into its result fields instead of intersecting
        // two directions.
        type(a, R.id.Pr2_Xrez, "6066203");
        type(a, R.id.Pr2_NZrez, "7");
        type(a, R.id.Pr2_Yrez, "314346");
        a.findViewById(R.id.Pr2_CalculatCorr).performClick();
        tab(a, 3);
        type(a, R.id.Pr3_otklNS, "100");
        a.findViewById(R.id.Pr3_CalculatCorr).performClick();
        tab(a, 4);
        select(a, R.id.Pr4_NZR_Dir, 1);
        type(a, R.id.Pr4_nzrmdu, "20");
        a.findViewById(R.id.Pr4_CalculatCorr).performClick();
        // The calculation row plus one row per page: no page refused the minus.
        assertEquals(5, a.corrNames.size());
    }

    /** K1 moved to zone 20, not next to the FP's 7: its message, and no KNP figures from the FP's own values. */
    @Test
    public void knpInAFarZoneGivesItsMessageAndNoKnpFigures() {
        MainActivity m = menu();
        calculated(m);
        // Only K1's zone is changed in storage. The screen is then reopened so it loads the KNPs
        // afresh.
        FirepositionTest.prefs(m).edit().putString("KNP_Z0", "20").commit();
        last.pause().stop().destroy();
        MainTrgFire b = open(m, null).get();
        select(b, R.id.fire_trg_SelectKNP, 1);
        // The charge is chosen again, since reopening does not restore it.
        select(b, R.id.Sel_Zar, 1);
        b.findViewById(R.id.fire_trg_BtCalculate).performClick();
        String result = text(b, R.id.fire_trg_state);
        assertTrue(result, result.startsWith("Charge Full Sight"));
        // The KU label is missing from the result, while the charge and sight still show.
        assertFalse(result, result.contains(b.getString(R.string.KU)));
        // The zone message is entry 1 of the FaultCod array, shown as a toast.
        assertEquals(b.getResources().getStringArray(R.array.FaultCod)[1], ShadowToast.getTextOfLatestToast());
    }

    /** Each page refuses one input and adds no row. */
    @Test
    public void eachPageRefusesABadInput() {
        MainTrgFire a = calculated(menu());
        swipeLeft(a);
        swipeLeft(a);
        tab(a, 1);
        // Only Y is typed, so X is missing and the page asks for it.
        type(a, R.id.Pr1_Y1, "314445");
        a.findViewById(R.id.Pr1_CalculatCorr).performClick();
        assertEquals(a.getString(R.string.SelectX), ShadowToast.getTextOfLatestToast());
        tab(a, 2);
        select(a, R.id.Pr2_SelectP1, 1);
        // The same KNP on both sides gives no intersection, and the page asks for another right
        // point.
        select(a, R.id.Pr2_SelectP2, 1);
        a.Pr2_CalculateKrd(null);
        assertEquals(a.getString(R.string.SelectRight), ShadowToast.getTextOfLatestToast());
        tab(a, 3);
        type(a, R.id.Pr3_otklNS, "20000");   // D 25000 from the FP: the aim falls behind the gun
        a.findViewById(R.id.Pr3_CalculatCorr).performClick();
        // Entry 5 of ErrRU is the message for that aim.
        assertEquals(a.getResources().getStringArray(R.array.ErrRU)[5], ShadowToast.getTextOfLatestToast());
        tab(a, 4);
        type(a, R.id.Pr4_nzrbdu, "15");       // a quarter circle off the line
        a.findViewById(R.id.Pr4_CalculatCorr).performClick();
        assertEquals(a.getString(R.string.SelectDeltaAzimut), ShadowToast.getTextOfLatestToast());
        // Only the calculation row remains; no page added one.
        assertEquals(1, a.corrNames.size());
    }

    /** The target list and the maps hand a target over by extras. */
    @Test
    public void handedOverTargetArrivesInTheForm() {
        MainActivity m = menu();
        // One stored target under the Points count: number 101 at 6065000/7/313000, height 120,
        // northern hemisphere.
        FirepositionTest.prefs(m).edit().putInt(m.getString(R.string.Points), 1).putString("N0", "101")
                .putString("X0", "6065000").putString("Z0", "7").putString("Y0", "313000")
                .putString("H0", "120").putInt("Hemi0", 0).commit();
        Intent plan = new Intent();
        // TRG names a stored target by its number, and the form is filled from that entry, number
        // included.
        plan.putExtra("TRG", "101");
        MainTrgFire a = open(m, plan).get();
        assertEquals("6065000 7 313000 120 101", text(a, R.id.fire_trg_X) + " " + text(a, R.id.fire_trg_NZ) + " "
                + text(a, R.id.fire_trg_Y) + " " + text(a, R.id.fire_trg_H) + " " + text(a, R.id.fire_trg_N));

        Intent free = new Intent();
        // NOT_PLAN_TRG hands raw coordinates instead of a number; HS 1 selects hemisphere position
        // 1.
        free.putExtra("NOT_PLAN_TRG", true).putExtra("X", "6067000").putExtra("NZ", "7")
                .putExtra("Y", "315000").putExtra("HS", 1);
        MainTrgFire b = open(m, free).get();
        assertEquals("6067000 7 315000", text(b, R.id.fire_trg_X) + " " + text(b, R.id.fire_trg_NZ) + " " + text(b, R.id.fire_trg_Y));
        assertEquals(1, ((Spinner) b.findViewById(R.id.fire_trg_hemi2)).getSelectedItemPosition());
    }

    /** From K1 (6062000, 313000), direction 03-10 and 4220 m: the target about (6066000, 314345). */
    @Test
    public void measuredFromKnpFillsTheTargetAndTheReportIsSaved() {
        MainTrgFire a = calculated(menu());
        // fire_trg_pgz opens a dialog whose fields the activity keeps as directionBduInput,
        // directionMduInput and distanceInput.
        a.findViewById(R.id.fire_trg_pgz).performClick();
        a.directionBduInput.setText("03");
        a.directionMduInput.setText("10");
        a.distanceInput.setText("4220");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // A 10 m margin allows for rounding. 03-10 on 60-00 is 18.6°, so 4220 m from K1 gives
        // 4220·cos 18.6° ≈ 4000 m north and 4220·sin 18.6° ≈ 1346 m east.
        assertEquals(6066000, Integer.parseInt(text(a, R.id.fire_trg_X)), 10);
        assertEquals(314345, Integer.parseInt(text(a, R.id.fire_trg_Y)), 10);
        // onClick is called with the write image, as its click would be, and the report appears as
        // FireReports.txt in the app's external files directory.
        a.onClick(a.findViewById(R.id.fire_trg_img_Write));
        assertTrue(new java.io.File(a.getExternalFilesDir(null), "FireReports.txt").exists());
    }

    /** The plan page (left of the form) draws the chosen FP, K1 and the typed target in mode 1. */
    @Test
    public void planPageDrawsFpKnpAndTarget() {
        MainTrgFire a = calculated(menu());
        type(a, R.id.fire_trg_N, "T1");
        // The left arrow shows the plan page and fills the drawing view's lists.
        a.findViewById(R.id.trg_fireimageImgToLeft).performClick();
        trbw.common.DrawPlacePoints d = a.findViewById(R.id.fire_trg_img);
        assertEquals(1, d.mode);
        // The target goes into codes, xs and ys. K1 and the FP go into the point lists, K1 first
        // and the FP labelled by the FP_1 string.
        assertEquals("[T1] [6066000] [314345]", d.codes + " " + d.xs + " " + d.ys);
        assertEquals("[K1, " + a.getString(R.string.FP_1) + "] [6062000, 6061000] [313000, 312345]",
                d.pointLabels + " " + d.pointXs + " " + d.pointYs);
        // The view is laid out and drawn onto a bitmap canvas only to run its drawing code with
        // these lists; no pixel is checked.
        d.layout(0, 0, 400, 400);
        d.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888)));
    }
}
