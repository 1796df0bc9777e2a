import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The start: GloftSPHO runs in MicroEmulator on the 240x320 device; the player answers the splash (sound
// question, then 5), the tutorial level loads and plays, the left soft key opens the menu, whose cursor
// answers the keys.
public class GloftSPHOTest {

    @Test
    public void startsToTheMainMenuAndMovesItsCursor() throws Exception {
        Emulator.start();
        long end = System.currentTimeMillis() + 60000;
        // Select answers the splash, and once play is reached the left soft key opens the menu
        // (13).
        while (GameScreen.currentScreen != 13 && System.currentTimeMillis() < end) {
            if (GameScreen.currentScreen == 3) {
                Emulator.press(-5);
            } else if (GameScreen.currentScreen == 18) {
                Emulator.press(-6);
            }
            Thread.sleep(200);
        }
        Emulator.waitFor(13, 1000);
        assertTrue(GloftSPHO.instance != null);
        int cursor = GameScreen.menuCursor;
        // -2 moves the menu cursor down by one and -1 moves it back up.
        Emulator.press(-2);
        assertEquals(cursor + 1, GameScreen.menuCursor);
        Emulator.press(-1);
        assertEquals(cursor, GameScreen.menuCursor);
    }
}
