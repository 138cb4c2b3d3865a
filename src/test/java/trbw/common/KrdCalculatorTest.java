/*
 * Unit tests of KrdCalculator. It intersects two direction lines from two grid points and reports
 * the meeting point, its height, and each side's angle and distance. A second case shows that
 * parallel directions fail with an error code.
 */
package trbw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KrdCalculatorTest {

    /**
     * Points 2000 m apart on one east-west line, looking 7-50 (45°) and 52-50 (315°): the lines
     * meet 1000 m north of the midpoint, 1414 m from each point.
     */
    @Test
    public void symmetricIntersection() {
        KrdCalculator k = new KrdCalculator(5600000, 7, 400000, 100, 0, 750, 0,
                5600000, 7, 402000, 100, 0, 5250, 0);
        // With 60 here, angles read on a 60-00 circle: 750 is 7.5/60 x 360 = 45° and 5250 is 315°.
        k.mdu360 = 60;
        k.calculate();
        assertTrue(k.isSuccess());
        assertEquals(5601000, k.resultX);
        assertEquals(401000, k.resultY);
        assertEquals(7, k.zone);
        assertEquals(100, k.resultHeight);
        assertEquals(750, k.leftAngle);
        // sqrt(1000² + 1000²) = 1414.2, reported as 1414.
        assertEquals(1414, k.leftDistance);
        assertEquals(5250, k.rightAngle);
        assertEquals(1414, k.rightDistance);
    }

    @Test
    public void parallelDirectionsAreRefused() {
        KrdCalculator k = new KrdCalculator(5600000, 7, 400000, 100, 0, 750, 0,
                5600000, 7, 402000, 100, 0, 750, 0);
        k.mdu360 = 60;
        k.calculate();
        assertFalse(k.isSuccess());
        // Same angle from both points: the lines never meet, and the calculator reports code 4.
        assertEquals(4, k.errorCode);
    }
}
