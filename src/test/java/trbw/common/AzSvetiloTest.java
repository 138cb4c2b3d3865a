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
        return Robolectric.buildActivity(AzSvetilo.class, next).setup().get();
    }

    static void type(AzSvetilo a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void enterDecimalPlace(AzSvetilo a, String lat, String lon) {
        ((Spinner) a.findViewById(R.id.trg10_mode)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        type(a, R.id.trg10_latDegre3, lat);
        type(a, R.id.trg10_longDegre3, lon);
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
        assertEquals(a.getString(R.string.AzSvetila) + ": 34 - 52, " + a.getString(R.string.LumAltitude)
                + " 39.9°" + System.getProperty("line.separator") + a.getString(R.string.DU) + "34 - 54", shown);
    }

    @Test
    public void latitudeBeyondThePoleIsRefused() {
        AzSvetilo a = openFromMenu();
        enterDecimalPlace(a, "95", "30");
        assertEquals(a.getResources().getStringArray(R.array.FaultCod)[2],
                ((TextView) a.findViewById(R.id.trg10_state)).getText().toString());
        assertEquals("", ((TextView) a.findViewById(R.id.trg10_az)).getText().toString());
    }
}
