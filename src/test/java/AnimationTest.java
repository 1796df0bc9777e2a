/*
 * Checks how Animation times its frames, using RasterizerTest's sprite. A frame holds for its tick
 * count times delay in milliseconds, and the sprite's speed setting scales the time passed in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class AnimationTest {
    // anim 0 = frame 0 for 2 ticks, then frame 1 for 1 tick; anim 1 = one frame (see RasterizerTest.SPRITE)
    static Animation playing(int anim, int loops) {
        Animation a = new Animation(new Rasterizer(RasterizerTest.SPRITE, false, false), 0, 0);
        a.delay = 10;
        a.setAnim(anim, loops);
        return a;
    }

    @Test
    public void framesLastTheirDurationInTicksOfDelayMs() {
        Animation a = playing(0, -1);
        // Frame 0 lasts 2 ticks of 10 ms, so it still shows after 19 ms and gives way to frame 1
        // at 20 ms.
        a.update(19);
        assertEquals(0, a.getFrame());
        a.update(1);
        assertEquals(1, a.getFrame());
        a.update();
        assertEquals(0, a.getFrame());
        a.update(25);
        assertEquals(1, a.getFrame());
        assertFalse(a.isFinished());
    }

    @Test
    public void spritesSpeedScalesTime() {
        Animation a = playing(0, -1);
        a.getData().setSpeed(50);
        // At speed 50, frame 0's 20 ms take 40 ms of updates, so 30 ms stays on frame 0.
        a.update(30);
        assertEquals(0, a.getFrame());
        a.update(10);
        assertEquals(1, a.getFrame());
        a.getData().setSpeed(0);
        a.update(1000);
        assertEquals(1, a.getFrame());
    }
}
