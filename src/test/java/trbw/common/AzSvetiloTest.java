/*
 * Drives the sun-azimuth screen opened from the main menu. Each check picks a location mode on the
 * spinner, types a place with a fixed date and time, and presses calculate. It then compares the
 * result text trg10_az and the status text trg10_state. enterPlace pairs the field ids with the
 * place strings by index, so DEGREES fixes the order in which the degree-mode values are given.
 */
package trbw.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import caltaro.anote.MainActivity;
import trbw.note152.R;

@RunWith(RobolectricTestRunner.class)
public class AzSvetiloTest {

    static AzSvetilo openFromMenu() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Button) menu.findViewById(R.id.menu_azsvetilo)).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        // The screen is built from the intent that the menu button recorded, not launched
        // directly.
        return Robolectric.buildActivity(AzSvetilo.class, next).setup().get();
    }

    static void type(AzSvetilo a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Order is latitude degrees, minutes, seconds, then longitude degrees, minutes, seconds,
     * matching the six place strings the tests pass.
     */
    static final int[] DEGREES = {R.id.trg10_latDegre, R.id.trg10_latMin, R.id.trg10_latSek,
            R.id.trg10_longDegre, R.id.trg10_longMin, R.id.trg10_longSek};

    static String text(AzSvetilo a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void enterDecimalPlace(AzSvetilo a, String lat, String lon) {
        // Mode 2 takes the place as two decimal-degree fields, latitude first, with west longitude
        // as a negative number.
        enterPlace(a, 2, new int[] {R.id.trg10_latDegre3, R.id.trg10_longDegre3}, lat, lon);
    }

    /** Picks the location mode, types the place into the fields ids, then the date and time, and calculates. */
    static void enterPlace(AzSvetilo a, int mode, int[] ids, String... place) {
        ((Spinner) a.findViewById(R.id.trg10_mode)).setSelection(mode);
        // Idling after the mode change lets the spinner's selection handling run before the fields
        // are typed into.
        shadowOf(Looper.getMainLooper()).idle();
        // A place array shorter than ids throws ArrayIndexOutOfBoundsException; any extra place
        // strings are ignored.
        for (int i = 0; i < ids.length; i++) type(a, ids[i], place[i]);
        type(a, R.id.trg10_DD, "17");
        type(a, R.id.trg10_MM, "10");
        type(a, R.id.trg10_GGGG, "2003");
        type(a, R.id.trg10_HH, "19");
        type(a, R.id.trg10_Min, "30");
        ((Button) a.findViewById(R.id.trg10_BtCalculate)).performClick();
    }

    /**
     * NREL's solar position example (Reda and Andreas, 2004): 39.742476 N, 105.1786 W,
     * 2003-10-17 19:30:30 UT, azimuth 194.340°. Thirty seconds earlier the Sun stands 0.16° less
     * far round: 194.18° = 34-52 of 64-00. The grid convergence there (zone 43, central meridian
     * 105 W) is -0.11°, so the direction angle is 194.30° = 34-54.
     */
    @Test
    public void sunAzimuthForTypedPlaceAndTime() {
        AzSvetilo a = openFromMenu();
        enterDecimalPlace(a, "39.742476", "-105.1786");
        String shown = ((TextView) a.findViewById(R.id.trg10_az)).getText().toString();
        assertEquals("", ((TextView) a.findViewById(R.id.trg10_state)).getText().toString());
        // The azimuth and direction-angle lines are joined by the platform line separator and use
        // the spaced "34 - 52" form.
        assertEquals(a.getString(R.string.AzSvetila) + ": 34 - 52, " + a.getString(R.string.LumAltitude)
                + " 39.9°" + System.getProperty("line.separator") + a.getString(R.string.DU) + "34 - 54", shown);
    }

    /** 0° 30' N and 0° 30' W in degrees give what 0.5 and -0.5 give in decimal degrees. */
    @Test
    public void zeroDegreesKeepTheirHemisphere() {
        AzSvetilo a = openFromMenu();
        enterDecimalPlace(a, "0.5", "-0.5");
        String decimal = text(a, R.id.trg10_az);
        // The test passes only if the west sign of "-0" comes from the text, since -0 as a number
        // equals 0 and would put the place in the east.
        enterPlace(a, 1, DEGREES, "0", "30", "00", "-0", "30", "00");
        assertEquals(decimal, text(a, R.id.trg10_az));
    }

    @Test
    public void degreeModeRefusesALoneMinusAnd75Minutes() {
        AzSvetilo a = openFromMenu();
        // A degree field holding only "-" fails the same check as 75 minutes, which is more than
        // 59; both leave the SelectLatit message.
        enterPlace(a, 1, DEGREES, "-", "30", "00", "30", "00", "00");
        assertEquals(a.getString(R.string.SelectLatit), text(a, R.id.trg10_state));
        enterPlace(a, 1, DEGREES, "45", "75", "00", "30", "00", "00");
        assertEquals(a.getString(R.string.SelectLatit), text(a, R.id.trg10_state));
        // No azimuth is shown after a refused input, including on the first run.
        assertEquals("", text(a, R.id.trg10_az));
    }

    @Test
    public void latitudeBeyondThePoleIsRefused() {
        AzSvetilo a = openFromMenu();
        enterDecimalPlace(a, "95", "30");
        // A latitude of 95, beyond 90, is reported with the third FaultCod message and leaves the
        // result empty.
        assertEquals(a.getResources().getStringArray(R.array.FaultCod)[2],
                ((TextView) a.findViewById(R.id.trg10_state)).getText().toString());
        assertEquals("", ((TextView) a.findViewById(R.id.trg10_az)).getText().toString());
    }
}
