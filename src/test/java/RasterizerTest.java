/*
 * Checks Rasterizer against two small hand-built tables: a sprite with two frames and two
 * animations, and a font mapped to two modules. Sprite tests read frame bounds and collision boxes
 * under flag values 0 to 3. Font tests cover line splitting, wrapping and measurement. prepareText
 * stores its results where the static getters read them, so each measurement must be read before
 * the next prepareText call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RasterizerTest {
    // 1 image; modules 0 (8x16) and 1 (4x4); frame 0 = two pieces and two boxes, frame 1 = one piece;
    // anim 0 = frame 0 (2 ticks, offset 1,0) then frame 1; anim 1 = frame 0 mirrored, offset 0,3.
    static final short[] SPRITE = {
        1, 32, 32,
        2, 0, 0, 0, 8, 16, 0, 8, 0, 4, 4,
        2,
        2, 2, 0, -4, -16, 0, 1, 4, -4, 0, -2, -12, 6, 12, 2, -2, 2, 2,
        1, 0, 1, 0, 0, 0,
        2,
        2, 0, 2, 1, 0, 0, 1, 1, 0, 0, 0,
        1, 0, 1, 0, 3, 1,
        1 };
    // Font: module 0 is 5 wide, module 1 is 3 wide; height 8, line spacing 2, char gap 1, space 4.
    static final short[] FONT = { 1, 64, 8, 2, 0, 0, 0, 5, 8, 0, 8, 0, 3, 8, 0, 0, 5, 8, 2, 1, 4 };
    static final short[] CHARS = { 'a', 0, 'b', 0, 'i', 1, '-', 1 };

    static Rasterizer sprite() {
        return new Rasterizer(SPRITE, false, false);
    }

    static Rasterizer font() {
        Rasterizer font = new Rasterizer(FONT, false, false);
        font.setCharMap(CHARS);
        return font;
    }

    @Test
    public void drawnRectMirrorsAroundTheOrigin() {
        Rasterizer s = sprite();
        int[] rect = new int[4];
        s.getAnimFrameRect(rect, 0, 0, 100, 50, 0);
        assertArrayEquals(new int[] {97, 34, 109, 50}, rect);
        // Flag 1 mirrors x around the origin 100: the unflipped span 97..109 is -3..9 from the
        // origin, so it becomes -9..3, which gives 91..103.
        s.getAnimFrameRect(rect, 0, 0, 100, 50, 1);
        assertArrayEquals(new int[] {91, 34, 103, 50}, rect);
        // Flag 2 mirrors y the same way: 34..50 is -16..0 from 50, so it becomes 50..66.
        s.getAnimFrameRect(rect, 0, 0, 100, 50, 2);
        assertArrayEquals(new int[] {97, 50, 109, 66}, rect);
    }

    @Test
    public void boxesMirrorWithTheDrawFlagsAndTheAnimFrameFlags() {
        Rasterizer s = sprite();
        int[] box = new int[4];
        s.getBox(0, 0, 0, box, 0);
        assertArrayEquals(new int[] {-2, -12, 6, 12}, box);
        s.getBox(0, 0, 0, box, 1);
        assertArrayEquals(new int[] {-4, -12, 6, 12}, box);
        s.getBox(0, 0, 1, box, 3);
        assertArrayEquals(new int[] {-4, 0, 2, 2}, box);
        s.getBox(1, 0, 1, box, 0);
        assertArrayEquals(new int[] {-4, -2, 2, 2}, box);
        s.getBox(1, 0, 1, box, 1);
        assertArrayEquals(new int[] {2, -2, 2, 2}, box);
    }

    @Test
    public void linesBreakAtSpacesAndDropThem() {
        // The result is a line count followed by start and end pairs. At width 20 the lines are
        // 0..2 and 3..5, and the space at index 2 belongs to neither line.
        assertArrayEquals(new short[] {2, 0, 2, 3, 5}, font().splitLines("ab ab", 20));
        assertEquals("ab\nab", font().wrapText("ab ab", 20));
        assertArrayEquals(new short[] {1, 0, 5}, font().splitLines("ab ab", 28));
    }

    @Test
    public void measuringSkipsPaletteCodesAndCountsLines() {
        Rasterizer f = font();
        f.prepareText("\\2ab\nabab");
        assertEquals(24, Rasterizer.getTextWidth());
        // Two lines of height 8 with spacing 2 between them: 8 + 2 + 8 = 18.
        assertEquals(18, Rasterizer.getTextHeight());
        f.prepareText("i i");
        assertEquals(12, Rasterizer.getTextWidth());
        // Three lines: 3 x 8 + 2 x 2 = 28.
        assertEquals(28, f.getTextHeight(3));
    }
}
