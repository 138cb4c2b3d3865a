/*
 * Opens each conversion dialog on a bare Robolectric activity, binds it to output views made in
 * setUp, types into its fields by view id and clicks its buttons. Each test checks the dialog's
 * result text and what Save copies into the bound views, then feeds a refused input that must
 * leave the result empty and the outputs untouched.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import trbw.note152.R;

/** Each dialog opened on a plain activity: one conversion through its fields, one refused input. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateDialogsTest {
    Activity activity;
    /**
     * Output views the dialogs write into on Save, created fresh for every test by setUp.
     */
    EditText north, zone, east;
    Spinner hemi;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        north = new EditText(activity);
        zone = new EditText(activity);
        east = new EditText(activity);
        hemi = new Spinner(activity);
        // The spinner gets the app's hemisphere list, so a dialog can select position 0 or 1 on
        // it.
        hemi.setAdapter(ArrayAdapter.createFromResource(activity, R.array.HemiS, android.R.layout.simple_spinner_item));
    }

    static void type(android.app.Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    static String text(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The CN Tower (Wikipedia's UTM example) with SysKrd = 2: 17T, E 630084, N 4833438.6 rounded. */
    @Test
    public void wgsToUtmFillsTheCallersFields() {
        // SysKrd 2 in the app's preferences file selects the UTM result, as the UTM header in the
        // expected text shows.
        activity.getSharedPreferences(activity.getString(R.string.Pref_FileName), Context.MODE_PRIVATE).edit().putInt("SysKrd", 2).commit();
        WgsToKrdDialog w = new WgsToKrdDialog(activity, true, 1000);
        // The order here is north, zone, east, hemisphere, while MgrsConvertDialog.bindOutputs
        // takes east before zone.
        w.bindOutputs(north, zone, east, hemi);
        w.showWgsDialog();
        type(w.dialog, R.id.wgs_Lat, "43.642567");
        type(w.dialog, R.id.wgs_Lng, "-79.387139");
        w.dialog.findViewById(R.id.wgs_Convert).performClick();
        // 4833438.6 is rounded to 4833439 both in the text and in the north field.
        assertEquals("UTM\nN:4833439  E:630084  17T", text(w.dialog, R.id.wgs_Rez));
        w.dialog.findViewById(R.id.wgs_Save).performClick();
        assertEquals("4833439", north.getText().toString());
        assertEquals("17", zone.getText().toString());
        assertEquals("630084", east.getText().toString());
    }

    @Test
    public void wgsRefusesALatitudeBeyondThePole() {
        WgsToKrdDialog w = new WgsToKrdDialog(activity, false, 1000);
        w.bindOutputs(north, zone, east, hemi);
        w.showWgsDialog();
        type(w.dialog, R.id.wgs_Lat, "95");
        type(w.dialog, R.id.wgs_Lng, "37");
        w.dialog.findViewById(R.id.wgs_Convert).performClick();
        // Runs posted main-thread work, such as a toast, before the result is checked for being
        // empty.
        ShadowLooper.idleMainLooper();
        assertEquals("", text(w.dialog, R.id.wgs_Rez));
        // A point with no digits, as the signed decimal keypad lets one type, is refused too.
        type(w.dialog, R.id.wgs_Lat, "-.");
        w.dialog.findViewById(R.id.wgs_Convert).performClick();
        type(w.dialog, R.id.wgs_Lat, "55");
        type(w.dialog, R.id.wgs_Lng, ".");
        // Double.parseDouble throws on both "-." and ".", so the test expects the dialog to absorb
        // that and show no result.
        w.dialog.findViewById(R.id.wgs_Convert).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", text(w.dialog, R.id.wgs_Rez));
    }

    /** 04Q FJ 1234 5678 (Wikipedia's MGRS example): E 612340, N 2356780, zone 04, north. */
    @Test
    public void mgrsGivesUtmFields() {
        MgrsConvertDialog m = new MgrsConvertDialog(activity, true, 1000);
        m.bindOutputs(north, east, zone, hemi);
        m.showConverter();
        type(m.dialog, R.id.mgrs_z1, "04");
        type(m.dialog, R.id.mgrs_z2, "Q");
        type(m.dialog, R.id.mgrs_SquareID, "FJ");
        type(m.dialog, R.id.mgrs_E, "1234");
        type(m.dialog, R.id.mgrs_N, "5678");
        m.dialog.findViewById(R.id.mgrs_Convert).performClick();
        assertEquals("UTM   E:612340 04Q   N:2356780", text(m.dialog, R.id.mgrs_Rez));
        m.dialog.findViewById(R.id.mgrs_Save).performClick();
        assertEquals("2356780", north.getText().toString());
        assertEquals("612340", east.getText().toString());
        assertEquals("04", zone.getText().toString());
        // Position 0 of the hemisphere list is north.
        assertEquals(0, hemi.getSelectedItemPosition());
    }

    /** Column Z is not among zone 4's columns A-H: the reference is refused and Save writes nothing. */
    @Test
    public void mgrsRefusesASquareOutsideTheZone() {
        MgrsConvertDialog m = new MgrsConvertDialog(activity, true, 1000);
        m.bindOutputs(north, east, zone, hemi);
        m.showConverter();
        type(m.dialog, R.id.mgrs_z1, "04");
        type(m.dialog, R.id.mgrs_z2, "Q");
        type(m.dialog, R.id.mgrs_SquareID, "ZJ");
        type(m.dialog, R.id.mgrs_E, "1234");
        type(m.dialog, R.id.mgrs_N, "5678");
        m.dialog.findViewById(R.id.mgrs_Convert).performClick();
        assertEquals("Error", text(m.dialog, R.id.mgrs_Rez));
        m.dialog.findViewById(R.id.mgrs_Save).performClick();
        // The refused conversion leaves Save nothing to copy, so the north field keeps its empty
        // text.
        assertEquals("", north.getText().toString());
    }

    /** By hand: 50 m seen under 10 mils of 60-00 is 50 / tan(10 * 2pi / 6000) = 4774.5 m, shown 4774 (4774.49). */
    @Test
    public void rangeByOpticAndARefusedAngle() {
        TextView out = new TextView(activity);
        RangeByOpticDialog r = new RangeByOpticDialog(activity, 1000, 1600, out, 60);
        r.showRangeDialog();
        type(r.dialog, R.id.WGT_mils, "10");
        type(r.dialog, R.id.WGT_H, "50");
        r.dialog.findViewById(R.id.WGT_Calc).performClick();
        assertEquals("4774", out.getText().toString());

        // 0.01 mils would give about 4.77 million metres; the test expects it refused, with the
        // result text empty and the earlier 4774 left in the caller's view.
        type(r.dialog, R.id.WGT_mils, "0.01");
        r.dialog.findViewById(R.id.WGT_Calc).performClick();
        assertEquals("", text(r.dialog, R.id.WGT_res));
        assertEquals("4774", out.getText().toString());
    }
}
