/*
 * Checks MathUtil's fixed-point geometry. Angles run 256 to a turn, and sin and cos are scaled so
 * that 256 is one. The tests also cover conversion to and from the world's 8-bit fraction, where a
 * line or segment meets a rectangle, and a curve that bends from a start point to an end point.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void anglesRunAQuarterTurnPer64FromPlusXTowardPlusY() {
        int[][] vectors = {{5, 0}, {5, 5}, {0, 5}, {-5, 5}, {-5, 0}, {-5, -5}, {0, -5}, {5, -5}};
        for (int i = 0; i < vectors.length; i++) {
            // The eight vectors lie 45 degrees apart, so their angles step by 32. The x argument
            // comes first.
            assertEquals(32 * i, MathUtil.atan2(vectors[i][0], vectors[i][1]));
        }
        assertEquals(0, MathUtil.atan2(0, 0));
        // inside each quadrant, never on the wrong side of an axis
        assertEquals(2, MathUtil.atan2(100, 5));
        // Just below the +x axis gives 254, close to a full turn, not a negative angle.
        assertEquals(254, MathUtil.atan2(100, -5));
        assertEquals(126, MathUtil.atan2(-100, 5));
        assertEquals(130, MathUtil.atan2(-100, -5));
        assertEquals(194, MathUtil.atan2(5, -100));
        assertEquals(66, MathUtil.atan2(-5, 100));
        // Straight toward -x is 128, half a turn, which converts to 180 degrees.
        assertEquals(180, MathUtil.angleToDegrees(MathUtil.atan2(-3, 0)));
        assertEquals(270, MathUtil.angleToDegrees(192));
    }

    @Test
    public void sinCosAndAtan2AgreeAllRound() {
        assertEquals(256, MathUtil.cos(0));
        assertEquals(256, MathUtil.sin(64));
        assertEquals(-256, MathUtil.cos(128));
        assertEquals(-256, MathUtil.sin(192));
        assertEquals(MathUtil.cos(-32), MathUtil.cos(224));
        for (int angle = 0; angle < 256; angle++) {
            // Scaled by 1000, each of the 256 angles comes back exactly. Unscaled, it comes back
            // within 1.
            int back = MathUtil.atan2(1000 * MathUtil.cos(angle), 1000 * MathUtil.sin(angle));
            assertEquals("angle " + angle, angle, back);
            assertEquals(back, MathUtil.atan2(MathUtil.cos(angle), MathUtil.sin(angle)), 1);
        }
        // a speed of 3 px along 64 (down) moves y only
        assertEquals(0, MathUtil.fromFixed(768 * MathUtil.cos(64)));
        // 768 is 3 px with an 8-bit fraction. Times sin(64), which is 256, then shifted back, it
        // gives 768.
        assertEquals(3 << 8, MathUtil.fromFixed(768 * MathUtil.sin(64)));
        assertEquals(5 << 8, MathUtil.toWorldScale(5));
        assertEquals(-2, MathUtil.fromFixed(-512));
    }

    @Test
    public void lineThroughCentreMeetsTwoSidesOrderedByX() {
        assertEquals(2, MathUtil.intersectLineWithRect(120, 160, 400, 160, 0, 0, 240, 320));
        assertArrayEquals(new int[]{0, 160}, MathUtil.intersectionPoints[0]);
        assertArrayEquals(new int[]{240, 160}, MathUtil.intersectionPoints[1]);
        // The line runs through (120, 160) and (180, 0). It reaches y 320 at x 60 and y 0 at x
        // 180, and the first point listed has the smaller x.
        assertEquals(2, MathUtil.intersectLineWithRect(120, 160, 120 + 60, 160 - 160, 0, 0, 240, 320));
        assertArrayEquals(new int[]{60, 320}, MathUtil.intersectionPoints[0]);
        assertArrayEquals(new int[]{180, 0}, MathUtil.intersectionPoints[1]);
        // through a corner: one point counted once
        assertEquals(2, MathUtil.intersectLineWithRect(0, 0, 10, 10, 0, 0, 240, 320));
        assertArrayEquals(new int[]{0, 0}, MathUtil.intersectionPoints[0]);
        // The diagonal y = x leaves through the right side at x 240, where y 240 is still inside.
        assertArrayEquals(new int[]{240, 240}, MathUtil.intersectionPoints[1]);
        assertEquals(0, MathUtil.intersectLineWithRect(-10, 0, 0, -10, 0, 0, 240, 320));
        assertEquals(0, MathUtil.intersectLineWithRect(5, 5, 5, 5, 0, 0, 240, 320));
    }

    @Test
    public void segmentMeetsRectOnlyWhereItReachesIt() {
        assertEquals(1, MathUtil.segmentIntersectsRect(-10, 5, 30, 5, 0, 0, 20, 10));
        assertEquals(1, MathUtil.segmentIntersectsRect(2, 2, 3, 3, 0, 0, 20, 10));
        assertEquals(0, MathUtil.segmentIntersectsRect(-10, 5, -1, 5, 0, 0, 20, 10));
        assertEquals(0, MathUtil.segmentIntersectsRect(-10, 0, 0, -10, 0, 0, 20, 10));
        // The segment touches the corner (0, 10) and ends on the bottom edge at (10, 0), which
        // counts as a hit.
        assertEquals(1, MathUtil.segmentIntersectsRect(-10, 20, 10, 0, 0, 0, 20, 10));
    }

    @Test
    public void arcRunsFromStartToEndThroughTheBend() {
        MathUtil.interpolate(0, 100, 50, 0, 100, 100, 0);
        assertEquals(0, MathUtil.spanX);
        assertEquals(100, MathUtil.spanY);
        MathUtil.interpolate(0, 100, 50, 0, 100, 100, MathUtil.progressSpan);
        assertEquals(100, MathUtil.spanX);
        assertEquals(100, MathUtil.spanY);
        MathUtil.interpolate(0, 100, 50, 0, 100, 100, MathUtil.progressSpan / 2);
        // Halfway along, each end weighs a quarter and the bend (50, 0) weighs half, so y is (100
        // + 0 + 100) / 4 = 50.
        assertEquals(50, MathUtil.spanX);
        assertEquals(50, MathUtil.spanY);
    }
}
