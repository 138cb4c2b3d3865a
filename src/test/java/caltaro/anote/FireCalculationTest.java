/*
 * Checks FireCalculation under Robolectric in three parts: the trajectory model alone through
 * Ballistics, the direction of each correction against a calm baseline, and each result code the
 * callers react to. solver builds a calculation with uniform meteo lines and fixed shell, fuze,
 * charge and mode, firing north at a given distance; each test then changes one input and compares
 * calculate's code and outputs.
 */
package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FireCalculationTest {

    /** A bulletin of 19 equal lines: temperature deviation code, wind from (big divisions of 60-00), speed. */
    static ArrayList<String> lines(String v) {
        // Nineteen copies of one code, so every line of that bulletin column holds the same value.
        return new ArrayList<>(Collections.nCopies(19, v));
    }

    static FireCalculation solver(String windFrom, String speed, String tz, int distance) {
        // tz is the only value besides wind that the tests vary: 15 is the baseline, 35 a warm
        // charge and "warm" an unparseable entry.
        FireCalculation fc = new FireCalculation(null, lines("00"), lines(windFrom), lines(speed), "000", "00", tz, "0");
        fc.shellType = 1;       // OF-540
        fc.fuzeType = 1;        // impact
        fc.chargeType = 1;      // full
        fc.fireMode = 1;
        fc.targetAzimuth = 0;   // fire to the north (activity null: 60-00 ring)
        fc.slopeAngle = 0;
        fc.distance = distance;
        return fc;
    }

    @Test
    public void rangeGrowsWithElevationUpToTheMaximum() {
        FireCalculation.Ballistics b = new FireCalculation.Ballistics(FireCalculation.SHELLS[1], 655,
                FireCalculation.Atmosphere.standard(), 0);
        // maxRange returns an array whose index 1 holds the greatest range.
        double[] best = b.maxRange();
        double last = 0;
        for (int deg = 5; deg <= 40; deg += 5) {
            double r = b.rangeAt(Math.toRadians(deg));
            // The range has to rise strictly at every 5 degree step from 5 to 40 degrees.
            assertTrue(r > last);
            last = r;
        }
        // The best range has to beat both 40 and 55 degrees, so the optimum lies between them.
        assertTrue(best[1] > last && best[1] > b.rangeAt(Math.toRadians(55)));
        assertEquals(17410, best[1], 100);   // the published maximum range of the full charge
    }

    @Test
    public void headWindShortensAndWarmChargeLengthens() {
        FireCalculation calm = solver("00", "00", "15", 12000);
        assertEquals(0, calm.calculate());
        assertTrue(Math.abs(calm.deltaD) <= 2);             // table conditions: no correction
        FireCalculation head = solver("00", "10", "15", 12000);   // 10 m/s from the target's side
        assertEquals(0, head.calculate());
        assertTrue(head.sight > calm.sight && head.deltaD > 100);
        FireCalculation warm = solver("00", "00", "35", 12000);
        assertEquals(0, warm.calculate());
        assertTrue(warm.sight < calm.sight && warm.deltaD < -50);
        FireCalculation cross = solver("45", "10", "15", 12000);  // from the west: drifts east, aim left
        assertEquals(0, cross.calculate());
        // Wind 45-00 of 60-00 is 270 degrees, from the west; with no wind deltaAz equals -z with z
        // > 0, so the calm correction removes the drift alone.
        assertTrue(cross.deltaAz < calm.deltaAz && calm.deltaAz == -calm.z && calm.z > 0);
    }

    @Test
    public void errorCodesTheCallersReactTo() {
        FireCalculation fc = solver("00", "00", "15", 12000);
        fc.shellType = 0;
        assertEquals(FireCalculation.ERR_SHELL, fc.calculate());
        fc = solver("00", "00", "15", 12000);
        fc.fuzeType = 0;
        assertEquals(FireCalculation.ERR_FUZE, fc.calculate());
        // 18000 m lies beyond the roughly 17410 m maximum of the full charge.
        assertEquals(FireCalculation.ERR_TOO_FAR, solver("00", "00", "15", 18000).calculate());
        fc = new FireCalculation(null, lines(""), lines(""), lines(""), "", "", "15", "0");
        fc.shellType = fc.fuzeType = fc.chargeType = 1;
        fc.distance = 5000;
        assertEquals(FireCalculation.ERR_METEO, fc.calculate());
        // An unparseable temperature gives ERR_BALLISTIC, not ERR_METEO.
        assertEquals(FireCalculation.ERR_BALLISTIC, solver("00", "00", "warm", 12000).calculate());
        assertEquals(FireCalculation.ERR_TOO_NEAR, solver("00", "00", "15", 0).calculate());
        fc = solver("00", "00", "15", 12000);
        fc.shellType = 9;
        fc.fireMode = 0;
        assertEquals(FireCalculation.ERR_MODE, fc.calculate());
        // Warning: a 50 s time fuze cannot reach a high-angle shot; impact is set, results stay.
        fc = solver("00", "00", "15", 15000);
        fc.fuzeType = 6;
        fc.fireMode = 2;
        assertEquals(FireCalculation.WARN_FUZE_TIME, fc.calculate());
        assertTrue(fc.shock && fc.fuzeSetting == 0 && fc.sight > 750 && fc.tpolValue > 50);
        // The solver picks the weakest charge that reaches, and says which.
        fc = solver("00", "00", "15", 6000);
        // chargeType set to CHARGES.length lets the solver choose; afterwards it holds the chosen
        // charge, 7 for 6000 m.
        fc.chargeType = FireCalculation.CHARGES.length;
        assertEquals(0, fc.calculate());
        assertEquals(7, fc.chargeType);
    }
}
