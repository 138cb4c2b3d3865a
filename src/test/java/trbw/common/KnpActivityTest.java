/*
 * Robolectric tests of the KNP screen's two lists: KNP points and front-line points. Each is
 * entered, saved, corrected through a ticked row and cleared. Results are checked in the
 * preferences the screen writes: the Keep_KNP and FrLine counts and the indexed KNP_ and FL_ keys.
 * Ticking needs the list laid out first, so tick() does that before clicking.
 */
package trbw.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import caltaro.anote.MainActivity;
import trbw.note152.R;

@RunWith(RobolectricTestRunner.class)
public class KnpActivityTest {

    static KnpActivity open() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.menu_knp).performClick();
        Intent next = shadowOf(m).getNextStartedActivity();
        KnpActivity a = Robolectric.buildActivity(KnpActivity.class, next).setup().get();
        // 300 ms of main-looper time for work the screen posts as it starts.
        idle(300);
        return a;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void type(KnpActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(KnpActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The same preferences file the screen writes. Reads through it see the screen's later saves.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(c.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
    }

    /** Ticks a row's checkbox as a user does. */
    static void tick(KnpActivity a, int listId, int checkId, int position) {
        // A ListView makes row views only on layout, so it is measured and laid out at 480x800
        // first. Without that, getChildAt returns null.
        ListView list = a.findViewById(listId);
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);
        list.getChildAt(position).findViewById(checkId).performClick();
    }

    @Test
    public void knpIsSavedCorrectedAndCleared() {
        KnpActivity a = open();
        type(a, R.id.knp_name, "Hill 5");
        type(a, R.id.knp_X1, "6061000");
        type(a, R.id.knp_NZ1, "7");
        type(a, R.id.knp_Y1, "312345");
        type(a, R.id.knp_H1, "150");
        // Calculate saves the KNP: the space in the name is stored as an underscore, and zone 7 as
        // 07.
        a.findViewById(R.id.knp_BtCalculate).performClick();
        SharedPreferences p = prefs(a);
        assertEquals(1, p.getInt("Keep_KNP", 0));
        assertEquals("Hill_5", p.getString("KNP_NAME0", ""));
        assertEquals("6061000", p.getString("KNP_X0", ""));
        assertEquals("07", p.getString("KNP_Z0", ""));
        assertEquals("312345", p.getString("KNP_Y0", ""));
        assertEquals("150", p.getString("KNP_H0", ""));
        // Latitude and longitude derived from the grid point are checked only to 0.2°.
        assertEquals(54.6, p.getFloat("Lat_KNP0", 0), 0.2);
        assertEquals(36.1, p.getFloat("Lng_KNP0", 0), 0.2);

        // The new screen fills its list from the stored KNP, so row 0 is the saved one.
        a = open();   // reopened, without the location permission
        tick(a, R.id.knp_list, R.id.knpL_checkBox, 0);
        // Correction loads the ticked row into the form, stored name included.
        a.findViewById(R.id.bt_knpCorr).performClick();
        assertEquals("Hill_5", text(a, R.id.knp_name));
        type(a, R.id.knp_name, "Hill 6");
        type(a, R.id.knp_X1, "6062000");
        // Saving after a correction overwrites slot 0. The count stays 1, and this time the name
        // keeps its space.
        a.findViewById(R.id.knp_BtCalculate).performClick();
        assertEquals(1, p.getInt("Keep_KNP", 0));
        assertEquals("Hill 6", p.getString("KNP_NAME0", ""));
        assertEquals("6062000", p.getString("KNP_X0", ""));

        tick(a, R.id.knp_list, R.id.knpL_checkBox, 0);
        // Clearing the only KNP, ticked, brings the count to 0.
        a.findViewById(R.id.knp_BtClear).performClick();
        assertEquals(0, p.getInt("Keep_KNP", 0));
    }

    @Test
    public void frontLinePointIsSavedCorrectedAndCleared() {
        KnpActivity a = open();
        // Two points differing only in X are saved in turn, as slots 0 and 1.
        for (String x : new String[]{"6061000", "6062000"}) {
            type(a, R.id.fl_X1, x);
            type(a, R.id.fl_NZ1, "7");
            type(a, R.id.fl_Y1, "312345");
            a.findViewById(R.id.fl_BtSave).performClick();
        }
        SharedPreferences p = prefs(a);
        assertEquals(2, p.getInt("FrLine", 0));
        assertEquals("6062000", p.getString("FL_X1", ""));
        tick(a, R.id.fl_list, R.id.FL_checkBox, 1);
        // Correcting row 1 and saving replaces FL_X1 in place.
        a.findViewById(R.id.fl_btCorr).performClick();
        type(a, R.id.fl_X1, "6063000");
        a.findViewById(R.id.fl_BtSave).performClick();
        assertEquals("6063000", p.getString("FL_X1", ""));
        tick(a, R.id.fl_list, R.id.FL_checkBox, 0);
        // Clearing row 0 moves the later point down: FL_X0 now holds the former FL_X1, and the
        // count drops to 1.
        a.findViewById(R.id.fl_BtClear).performClick();
        assertEquals(1, p.getInt("FrLine", 0));
        assertEquals("6063000", p.getString("FL_X0", ""));
        // A freshly opened screen lists one front-line point, so the clear was stored.
        assertEquals(1, ((ListView) open().findViewById(R.id.fl_list)).getCount());
    }
}
