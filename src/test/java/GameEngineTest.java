import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The screens as a player goes through them in MicroEmulator - the chapter map and the stage select (a saved
// game past the tutorial), a stage played, the menu of play and its entries - until EXIT GAME ends the loop;
// then the key rules and the screen changes, through GameScreen's key entry and tick(), frame by frame.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameEngineTest {
    /**
     * The GameScreen is held here so that tests c and d can drive it frame by frame after test b
     * has stopped the game loop.
     */
    private static GameScreen screen;

    @BeforeClass
    public static void toTheSplash() throws Exception {
        Emulator.start();
        Emulator.waitFor(3, 30000);
        // inGame stays true while the sound question is up, and each select answers one step of
        // it.
        while (GameScreen.inGame) { // the sound question
            Emulator.press(-5);
        }
        screen = (GameScreen) Display.getDisplay(GloftSPHO.instance).getCurrent();
    }

    static void press(int key, int screenThen) throws Exception {
        Emulator.press(key);
        // Waits up to 8 s and fails unless the key led to the given screen.
        Emulator.waitFor(screenThen, 8000);
    }

    static void toTheMenu() throws Exception {
        // Select opens the stage select (8), select again loads and plays stage 1 (18), and the
        // left soft key opens the menu of play (13).
        press(-5, 8);
        press(-5, 18); // stage 1 loads (screen 4) and is played
        press(-6, 13);
    }

    @Test
    public void aTheMapRefusesLockedChaptersAndStagesPlaysAStageAndQuitLevelGoesBackToIt() throws Exception {
        // With progressFlag set the game counts as past the tutorial, so select on the splash
        // leads to the chapter map (7).
        GameScreen.progressFlag = true;
        press(-5, 7);
        press(-4, 7); // chapter 2 is locked
        press(-5, 7);
        press(-3, 7);
        press(-5, 8);
        press(-2, 8); // stage 2 is locked
        press(-5, 8);
        press(-1, 8);
        // -7 goes back: from the stage select to the map, then from the map to the title menu (9).
        press(-7, 7);
        press(-7, 9); // back from the map: the title menu
        press(-7, 7);
        toTheMenu();
        // Stage 1 of the first chapter has subLevel 0.
        assertEquals(0, GameScreen.subLevel);
        for (int i = 0; i < 4; i++) {
            Emulator.press(-2);
        }
        // QUIT LEVEL first asks, so the screen stays 13 and the game stays in play until it is
        // answered.
        press(-5, 13); // QUIT LEVEL asks
        Thread.sleep(700);
        assertTrue(GameScreen.inGame);
        // -2 moves to the answer that quits, and select then leaves for the chapter map.
        Emulator.press(-2);
        press(-5, 7);
    }

    @Test
    public void bTheMenuOpensOptionsAndHelpGoesBackAndExitGameEndsTheGame() throws Exception {
        toTheMenu();
        Emulator.press(-2);
        Emulator.press(-2);
        press(-5, 11); // OPTIONS: music, sound
        // musicOn is private, so it is read through reflection; select on the first OPTIONS entry
        // flips it.
        java.lang.reflect.Field music = GameScreen.class.getDeclaredField("musicOn");
        music.setAccessible(true);
        boolean on = music.getBoolean(null);
        Emulator.press(-5);
        assertEquals(!on, music.getBoolean(null));
        press(-7, 13);
        Emulator.press(-2);
        press(-6, 16); // HELP
        press(-4, 16);
        // Help opens on text 2073 (see test c), and each -4 turns one page.
        assertEquals(GameScreen.getText(2074), GameScreen.displayText);
        press(-4, 16);
        press(-4, 16); // page 4 tells the revives
        // Page 4 ends with the revive count filled in from GameScreen.revives.
        assertTrue(GameScreen.displayText.endsWith("REVIVES: " + GameScreen.revives));
        // a text without "%s" stays as it is
        assertEquals("50% MORE", GameEngine.formatHelpText("50% MORE"));
        assertEquals("100%", GameEngine.formatHelpText("100%"));
        press(-7, 13);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5); // EXIT GAME asks
        Thread.sleep(700);
        Emulator.press(-2);
        Emulator.press(-5);
        // Allows up to 60 × 50 ms = 3 s for the game loop to stop after EXIT GAME is confirmed.
        for (int i = 0; i < 60 && MathUtil.running; i++) {
            Thread.sleep(50);
        }
        assertFalse(MathUtil.running);
    }

    @Test
    public void dKeyIsPressedOneFrameHeldUntilReleasedAndReleasedInTheReleaseFrame() {
        // Tests c and d call tick() directly; the game loop is already stopped by test b, which
        // runs before them by name order.
        screen.keyPressed(-5);
        screen.tick();
        assertTrue(GameEngine.isKeyPressed(GameEngine.KEY_FIRE));
        assertTrue(GameEngine.isKeyPressed(16416));
        assertTrue(GameEngine.isKeyHeld(GameEngine.KEY_FIRE));
        assertFalse(GameEngine.isKeyReleased(GameEngine.KEY_FIRE));
        screen.tick();
        assertFalse(GameEngine.isKeyPressed(GameEngine.KEY_FIRE));
        assertTrue(GameEngine.isKeyHeld(GameEngine.KEY_FIRE));
        assertTrue(GameEngine.isHeld());
        screen.keyReleased(-5);
        // A release shows at once, before the next tick, and at the same moment ends the held
        // state.
        assertTrue(GameEngine.isKeyReleased(GameEngine.KEY_FIRE));
        assertFalse(GameEngine.isKeyHeld(GameEngine.KEY_FIRE));
        screen.tick();
        // A release lasts one frame: the next tick clears it.
        assertFalse(GameEngine.isKeyReleased(GameEngine.KEY_FIRE));
        assertFalse(GameEngine.isHeld());
        screen.tick();
        assertFalse(GameEngine.isKeyPressed(GameEngine.KEY_FIRE));
    }

    @Test
    public void cScreenChangeLeavesThenEntersAtTheNextFrameAndATransitionEndsOnItsTarget() {
        GameScreen.menuCursor = 2;
        // changeScreen only records the target; currentScreen stays 13 until the next tick runs
        // the leave and enter steps.
        GameEngine.changeScreen(16);
        assertEquals(13, GameScreen.currentScreen);
        screen.tick();
        assertEquals(13, GameScreen.previousScreen);
        assertEquals(16, GameScreen.currentScreen);
        // Leaving the menu stores its cursor (2) in savedCursors[4].
        assertEquals(2, GameScreen.savedCursors[4]); // the menu's leave
        assertEquals(GameScreen.getText(2073), GameScreen.displayText); // the help's enter
        screen.keyPressed(-4); // the next help page
        screen.tick();
        screen.keyReleased(-4);
        assertEquals(GameScreen.getText(2074), GameScreen.displayText);
        GameScreen.transitionType = 4;
        GameScreen.targetScreen = 16;
        GameEngine.setTransition(-1);
        // 1 ms short of transitionLength does not finish the transition; the next 1 ms does, and
        // the target is entered again.
        MathUtil.deltaMs = GameScreen.transitionLength - 1;
        GameEngine.updateTransition();
        assertFalse(GameScreen.screenChanged);
        MathUtil.deltaMs = 1;
        GameEngine.updateTransition();
        assertEquals(0, GameScreen.transitionState);
        screen.tick();
        assertEquals(GameScreen.getText(2073), GameScreen.displayText); // entered again
    }
}
