/*
 * Robolectric tests of the meteo screen. Station height, temperature, pressure and wind are typed
 * in, and Calculate fills the coded bulletin fields for each level. Update brings a bulletin to
 * the station, and Save keeps it for the next time the screen opens. Missing or out-of-range input
 * puts an error text in the state field instead.
 */
package trbw.common;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import trbw.note152.R;

@RunWith(RobolectricTestRunner.class)
public class MeteoMainTest {

    static void type(MeteoMain a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(MeteoMain a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Station 250 m, 12 °C, 745 mmHg, wind from 90° at 5 m/s. By hand: the virtual-temperature
     * correction at 12 °C is 0.72, so tv = 285.87 K and dt = -3.03, coded 53; 745 mmHg is coded
     * 505. Level 02 takes the 150 m grid point: 288.9 - 0.9492 - 3.03 = 284.92 K against the
     * standard 288.27 K at 100 m gives -3.35, and (int) (-3.35 + 0.5) = -2 is coded 52. Its wind veers 1.4 sixtieths
     * from 15 to 16.4, and its speed is 5 x 1.6 = 8 m/s.
     */
    @Test
    public void calculateFillsTheBulletinAndSaveKeepsIt() {
        ActivityController<MeteoMain> c = Robolectric.buildActivity(MeteoMain.class).setup();
        MeteoMain a = c.get();
        type(a, R.id.post_H, "250");
        type(a, R.id.post_T, "12");
        type(a, R.id.post_P, "745");
        type(a, R.id.mp_par1, "90");
        type(a, R.id.mp_par2, "5");
        ((Button) a.findViewById(R.id.mp_calculate)).performClick();

        // An empty state field means no input error was found.
        assertEquals("", text(a, R.id.mp_State));
        // Station height is shown four digits wide.
        assertEquals("0250", text(a, R.id.msr_hhhh));
        assertEquals("505", text(a, R.id.msr_ppp));
        assertEquals("53", text(a, R.id.msr_tt));
        assertEquals("52", text(a, R.id.msr02tt));
        assertEquals("16", text(a, R.id.msr02yy));
        assertEquals("08", text(a, R.id.msr02ss));

        ((Button) a.findViewById(R.id.post_Save)).performClick();
        // The first screen is fully destroyed before a new one is built, so the second can only
        // show what Save stored.
        c.pause().stop().destroy();

        MeteoMain b = Robolectric.buildActivity(MeteoMain.class).setup().get();
        assertEquals("505", text(b, R.id.msr_ppp));
        assertEquals("53", text(b, R.id.msr_tt));
        assertEquals("52", text(b, R.id.msr02tt));
        assertEquals("16", text(b, R.id.msr02yy));
    }

    @Test
    public void missingStationTemperatureIsRefused() {
        MeteoMain a = Robolectric.buildActivity(MeteoMain.class).setup().get();
        type(a, R.id.post_H, "250");
        type(a, R.id.post_P, "745");
        ((Button) a.findViewById(R.id.mp_calculate)).performClick();
        assertEquals(a.getString(R.string.SelTmp), text(a, R.id.mp_State));
        // Refused input leaves the bulletin empty.
        assertEquals("", text(a, R.id.msr_ppp));
    }

    @Test
    public void pressureOutsideTheStationRangeIsRefused() {
        MeteoMain a = Robolectric.buildActivity(MeteoMain.class).setup().get();
        type(a, R.id.post_T, "12");
        type(a, R.id.post_P, "900");
        ((Button) a.findViewById(R.id.mp_update)).performClick();
        assertEquals(a.getString(R.string.SelPress), text(a, R.id.mp_State));
    }

    /**
     * Standard surface data (sea level, 15 C, 750 mmHg, calm): the deviation from the standard
     * profile is 00 at each level up to 24, and bringing that bulletin to the station keeps it.
     * (15 C is 289.05 K virtual, 0.15 K warm, and the warm-side polynomial lifts 30 to 01.)
     */
    @Test
    public void standardSurfaceDataGivesAStandardBulletin() {
        MeteoMain a = Robolectric.buildActivity(MeteoMain.class).setup().get();
        type(a, R.id.post_H, "0");
        type(a, R.id.post_T, "15");
        type(a, R.id.post_P, "750");
        type(a, R.id.mp_par1, "0");
        type(a, R.id.mp_par2, "0");
        int[] levels = {R.id.msr02tt, R.id.msr04tt, R.id.msr08tt, R.id.msr12tt, R.id.msr16tt, R.id.msr20tt, R.id.msr24tt};
        ((Button) a.findViewById(R.id.mp_calculate)).performClick();
        // Both Calculate and then Update must give 00 at every level.
        for (int id : levels) assertEquals("00", text(a, id));
        ((Button) a.findViewById(R.id.mp_update)).performClick();
        for (int id : levels) assertEquals("00", text(a, id));
    }

    /** The unit radios can be tapped in any order: each side writes the other only one way. */
    @Test
    public void unitRadiosSwitchAndATypedValueIsConverted() {
        MeteoMain a = Robolectric.buildActivity(MeteoMain.class).setup().get();
        a.findViewById(R.id.isMMHg).performClick();
        // Switches pressure input to the pascal field.
        a.findViewById(R.id.isPa).performClick();
        type(a, R.id.post_Pascal, "1000");
        // 1000 hPa x 0.75006 = 750.06 mmHg, shown as 750.
        assertEquals("750", text(a, R.id.post_P));
        a.findViewById(R.id.mp_isWindMils).performClick();
        a.findViewById(R.id.mp_isWindMils).performClick();
        a.findViewById(R.id.mp_isWindGrad).performClick();
        // On the 60-00 circle, 45° is 45/360 x 60 = 7.5, split into 07 and 50.
        type(a, R.id.mp_par1, "45");
        assertEquals("07", text(a, R.id.WindMils_bdu));
        assertEquals("50", text(a, R.id.WindMils_mdu));
    }
}
