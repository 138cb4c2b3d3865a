/*
 * Drives ShellSolver with a start point (x, zone, y, height), a direction on the 60-00 ring and a
 * distance, then reads the result point; solve returns false and isValid stays false for a refused
 * direction.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShellSolverTest {

    /** 15-00 of 60-00 is due east: 1000 m east of X 5600000, Y 400000 is Y 401000. */
    @Test
    public void fifteenHundredAtThousandMetresIsDueEast() {
        ShellSolver s = new ShellSolver(5600000, 7, 400000, 150);
        s.presetX = -1;
        s.presetY = -1;
        s.angleUnit = 60;
        s.azimuth = 1500;
        s.distance = 1000;
        assertTrue(s.solve());
        assertEquals(5600000, s.resultX);
        assertEquals(401000, s.resultY);
        assertEquals(7, s.resultZone);
        assertEquals(150, s.resultHeight);
    }

    /** Site angle 1-00 of 60-00 is 6°: 1000 m slant gives 994.5 m on the ground and 104.5 m up. */
    @Test
    public void siteAngleShortensTheRangeAndRaisesTheHeight() {
        ShellSolver s = new ShellSolver(5600000, 7, 400000, 150);
        s.angleUnit = 60;
        s.azimuth = 1500;
        s.distance = 1000;
        s.elevation = 100;
        assertTrue(s.solve());
        // Both values are rounded, not truncated: 400994.52 gives 400995 and 150 + 104.53 = 254.53
        // gives 255.
        assertEquals(400995, s.resultY);
        assertEquals(255, s.resultHeight);
    }

    @Test
    public void aFullCircleDirectionIsRefused() {
        ShellSolver s = new ShellSolver(5600000, 7, 400000, 150);
        s.angleUnit = 60;
        // 6000 is the full circle on the 60-00 ring, and the test expects it refused rather than
        // treated as 0.
        s.azimuth = 6000;
        s.distance = 1000;
        assertFalse(s.solve());
        assertFalse(s.isValid());
    }
}
