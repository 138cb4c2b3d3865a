/*
 * Checks two jobs of the main menu under Robolectric: the meteo button starts MeteoMain, and the
 * settings dialog writes each choice into the store its readers use. Some settings go to the
 * preferences file named by Pref_FileName and others to the default shared preferences. Both
 * stores are therefore read back after the dialog's positive button is pressed.
 */
package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import trbw.common.MeteoMain;
import trbw.note152.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void menuOpensMeteo() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.menu_meteo).performClick();
        // The shadow only records the Intent and never runs it; its component names the screen
        // that the click asked for.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MeteoMain.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void settingsAreWrittenWhereTheirReadersLook() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.menu_settings).performClick();
        // The settings dialog is the last one shown, so getLatestDialog reaches it without any
        // reference from the activity.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.set_MapService)).setSelection(2);
        ((Spinner) d.findViewById(R.id.set_SysKrd)).setSelection(2);
        ((Spinner) d.findViewById(R.id.set_PrefBDU)).setSelection(1);
        ((Spinner) d.findViewById(R.id.set_MapType)).setSelection(1);
        ((EditText) d.findViewById(R.id.set_dX)).setText("-25");
        ((EditText) d.findViewById(R.id.set_AtlasFolder)).setText("/sdcard/atlas");
        ((CheckBox) d.findViewById(R.id.set_ShowTrgNum)).setChecked(true);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any work the positive button posted finish before the
        // preferences are read.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = a.getSharedPreferences(a.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        // Position 2 of the map service spinner is stored as 4, not as the position itself.
        assertEquals(4, prefs.getInt("MapService", 0));
        assertEquals(2, prefs.getInt("SysKrd", 1));
        // The ring key's name comes from the PrefBDU string resource, so it is looked up the same
        // way the activity looks it up.
        assertEquals(1, prefs.getInt(a.getString(R.string.PrefBDU), 0));
        assertEquals(-25, prefs.getInt("dX", 0));
        assertEquals(true, prefs.getBoolean("ShowTrgNum", false));
        SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(a);
        // MapType is kept as a string in the default preferences, while the named file holds ints.
        assertEquals("1", def.getString("MapType", "0"));
        // Each default differs from the expected value, so these keys must have been written by
        // the dialog, although the test set no control for MapFolder or ShowRangeAllFP.
        assertEquals("1", def.getString("MapFolder", "0"));
        assertEquals("/sdcard/atlas", def.getString("SelectedAtlasFolder", ""));
        assertFalse(def.getBoolean("ShowRangeAllFP", true));
    }
}
