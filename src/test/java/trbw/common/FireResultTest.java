/*
 * Unit tests of FireResult. It takes parallel lists of burst X, Y, zone and height, plus a
 * direction and a circle size. calculate() reports success and fills text fields with the centre,
 * height, front and depth. An empty point list makes calculate() return false.
 */
package trbw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FireResultTest {

    /**
     * Copies the values into a new ArrayList, which is the list type the FireResult constructor
     * takes.
     */
    static ArrayList<Integer> list(Integer... v) {
        return new ArrayList<>(Arrays.asList(v));
    }

    /**
     * Main direction 15-00 (east). Bursts 100 m apart north-south and 300 m apart east-west: the
     * front (across the direction) is 100 m, the depth (along it) 300 m.
     */
    @Test
    public void centreFrontAndDepthAcrossTheMainDirection() {
        // On the 60 circle, 15 is a quarter turn, 90°, so the depth is measured east-west. Centre
        // X is (5600000+5600100)/2 = 5600050, shown eight digits wide. Centre Y is 400150, and
        // height is (100+120)/2 = 110.
        FireResult r = new FireResult(RuntimeEnvironment.getApplication(),
                list(5600000, 5600100), list(400000, 400300), list(7, 7), list(100, 120), 15, 60);
        assertTrue(r.calculate());
        assertEquals("05600050", r.textX);
        assertEquals("07", r.textZone);
        assertEquals("400150", r.textY);
        assertEquals("110", r.textH);
        assertEquals("100", r.textF);
        assertEquals("300", r.textG);
    }

    @Test
    public void noPointIsRefused() {
        FireResult r = new FireResult(RuntimeEnvironment.getApplication(),
                list(), list(), list(), list(), 15, 60);
        assertFalse(r.calculate());
    }
}
