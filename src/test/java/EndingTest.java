import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The end of the game: the last chapter's final stage (a boss stage) won, its result screen hands on to the
// ending (screen 28), whose left soft key goes to the chapter map.
public class EndingTest {

    @Test
    public void winningTheLastChaptersFinalStageEndsTheGame() throws Exception {
        Emulator.start();
        long end = System.currentTimeMillis() + 40000;
        // Answers the splash with select until the stage is loaded and play is ready.
        while ((GameScreen.currentScreen != 18 || !GameEngine.isReady()) && System.currentTimeMillis() < end) {
            if (GameScreen.currentScreen == 3) {
                Emulator.press(-5);
            }
            Thread.sleep(200);
        }
        // With 0 ms this asserts that the loop above ended on play rather than on the deadline.
        Emulator.waitFor(18, 0);
        Emulator.strikeGoals(); // the tutorial won opens the chapter map
        Emulator.waitFor(7, 15000);
        GameScreen.allLevelsUnlocked = true; // "unlock all level": every stage can be played
        // -2 and -4 move the map cursor and -5 selects. Without the unlock flag above, the locked
        // chapters and stages would refuse the select.
        for (int key : new int[] {-2, -2, -2, -4, -4, -5, -2, -2, -2, -2, -5}) {
            Emulator.press(key); // chapter 12, its stage 5
        }
        end = System.currentTimeMillis() + 20000;
        while ((GameScreen.currentScreen != 18 || !GameEngine.isReady()) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        // mapIndex counts from 0, so 11 is chapter 12.
        assertEquals(11, GameScreen.mapIndex);
        assertEquals(4, GameEngine.getObjectiveType(GameScreen.mapIndex, GameScreen.subLevel));
        Thread.sleep(500);
        Emulator.strikeGoals();
        Emulator.waitFor(22, 10000);
        assertTrue(GameScreen.gameOverFlag);
        end = System.currentTimeMillis() + 15000;
        // The result screen takes several selects while it counts up its stars, so keys are
        // pressed until it leaves.
        while (GameScreen.currentScreen == 22 && System.currentTimeMillis() < end) {
            Emulator.press(-5);
        }
        Emulator.waitFor(28, 2000);
        // The left soft key (-6) on the ending goes to the chapter map.
        Emulator.press(-6);
        Emulator.waitFor(7, 3000);
    }
}
