/*
 * Drives the app end to end under Robolectric to check the table GrpActivity builds from a stored
 * fire position and a saved meteo bulletin. The FP is written straight into the preferences file,
 * and the bulletin is calculated and saved through the MeteoMain screen. GrpActivity is then
 * started from the main menu. Each screen is built from the Intent the one before it started, so
 * the screens share data only through the preferences file named by Pref_FileName.
 */
package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import trbw.common.MeteoMain;
import trbw.note152.R;

@RunWith(RobolectricTestRunner.class)
public class GrpActivityTest {

    /** A saved FP and a bulletin made on the meteo screen; the table from the menu lists the corrections up to the charge's reach. */
    @Test
    public void tableFromTheMenuListsCorrectionsUpToTheChargesReach() {
        // The menu activity starts every other screen here, and its shadow records each Intent its
        // buttons start so the next screen can be built from it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Mode 0 is Context.MODE_PRIVATE. The FP_NAME written below is what GrpActivity later
        // shows as "FP: FP1".
        SharedPreferences prefs = main.getSharedPreferences(main.getString(R.string.Pref_FileName), 0);
        // As Fireposition saves the current FP.
        prefs.edit().putString("FP_X", "5640000").putString("FP_NZ", "7").putString("FP_Y", "400000")
                .putString("FP_H", "150").putString("FP_NAME", "FP1").putInt("FP_Hemi", 0)
                .putString("FP_TZ", "25").putString("FP_OTKLV", "-1").commit();

        main.findViewById(R.id.menu_meteo).performClick();
        // getNextStartedActivity hands back the Intent the menu click queued, so MeteoMain starts
        // just as the app would start it.
        MeteoMain meteo = Robolectric.buildActivity(MeteoMain.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) meteo.findViewById(R.id.post_H)).setText("250");
        ((EditText) meteo.findViewById(R.id.post_T)).setText("12");
        ((EditText) meteo.findViewById(R.id.post_P)).setText("745");
        ((EditText) meteo.findViewById(R.id.mp_par1)).setText("90");
        ((EditText) meteo.findViewById(R.id.mp_par2)).setText("5");
        // Calculate runs before Save so that a computed bulletin exists to be stored for the table
        // screen.
        meteo.findViewById(R.id.mp_calculate).performClick();
        meteo.findViewById(R.id.post_Save).performClick();

        main.findViewById(R.id.menu_grp).performClick();
        // The click only records the Intent; the component check proves the grp button asked for
        // GrpActivity before the screen is built from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GrpActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the screen has read the stored FP before the
        // title is checked.
        GrpActivity grp = Robolectric.buildActivity(GrpActivity.class, intent).setup().get();
        assertEquals("FP: FP1", ((TextView) grp.findViewById(R.id.grp_FP)).getText().toString());

        ((Spinner) grp.findViewById(R.id.grp_Sel_Snar)).setSelection(1);
        // The shell selection's listener is posted on the main looper; idling runs it before the
        // fuse and charge are chosen.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) grp.findViewById(R.id.grp_Sel_Vzr)).setSelection(1);
        ((Spinner) grp.findViewById(R.id.grp_Sel_Zar)).setSelection(1);
        ((EditText) grp.findViewById(R.id.grp_start)).setText("2000");
        ((EditText) grp.findViewById(R.id.grp_step)).setText("4000");
        ((EditText) grp.findViewById(R.id.grp_bdu)).setText("16");
        ((Button) grp.findViewById(R.id.grp_Calculate)).performClick();

        // Rows are read back through the adapter's getView, which works without the list ever
        // being laid out.
        ListAdapter rows = ((ListView) grp.findViewById(R.id.grp)).getAdapter();
        String[] err = grp.getResources().getStringArray(R.array.ErrRU);
        // 2000, 6000, 10000, 14000 m get corrections; 18000 m is past the full charge and stops the table.
        assertEquals(5, rows.getCount());
        // The first four rows each carry a range correction, with or without a minus sign.
        for (int i = 0; i < 4; i++) {
            TextView dD = rows.getView(i, null, null).findViewById(R.id.lv_cur_TxtAdd);
            assertTrue(dD.getText().toString(), dD.getText().toString().matches("dD -?\\d+м"));
        }
        TextView last = rows.getView(4, null, null).findViewById(R.id.lv_cur_TxtAdd);
        // ERR_TOO_FAR is counted from 1 while the ErrRU array starts at 0, hence the minus one.
        assertEquals(err[FireCalculation.ERR_TOO_FAR - 1], last.getText().toString());
        // The button is enabled again after a table that ends on the error, so another calculation
        // can be run.
        assertTrue(grp.findViewById(R.id.grp_Calculate).isEnabled());
    }
}
