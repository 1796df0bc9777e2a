import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

// Sound as the game plays it: GameScreen.playSound hands a sound of pack /3 to the SoundPlayer thread, which
// starts a player (GameScreen.musicPlayer). Play starts the level's music; the music switch of the sound
// options (screen 11, from the menu) stops it and lets it play again.
public class SoundTest {

    /**
     * Reads a private static field by reflection. The null argument stands for the absent
     * instance.
     */
    private static Object field(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    // the sound `id` is the one playing: its player is started
    private static boolean playing(int id) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Player player = GameScreen.musicPlayer;
            // id is boxed to Integer, so this can match only while lastSoundId is an int field.
            // The player gets up to 5 s to start.
            if (player != null && player.getState() == Player.STARTED && field("lastSoundId").equals(id)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void theLevelsMusicStartsWithPlayAndTheMusicSwitchStopsIt() throws Exception {
        Emulator.start();
        long end = System.currentTimeMillis() + 40000;
        while ((GameScreen.currentScreen != 18 || !GameEngine.isReady()) && System.currentTimeMillis() < end) {
            if (GameScreen.currentScreen == 3) {
                Emulator.press(-5); // sound on, then the tutorial
            }
            Thread.sleep(200);
        }
        Emulator.waitFor(18, 0);
        assertTrue(playing(GameScreen.defaultSound));
        Emulator.press(-6);
        Emulator.waitFor(13, 2000);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5); // SOUND
        Emulator.waitFor(11, 2000);
        Thread.sleep(1000);
        Emulator.press(-5); // music off
        assertFalse((Boolean) field("musicOn"));
        // Allows two seconds for the stop to take effect and for musicPlayer to become null.
        Thread.sleep(2000);
        assertNull(GameScreen.musicPlayer);
        Emulator.press(-5); // music on: the level's music again
        assertTrue(playing(GameScreen.defaultSound));
        // Turning the music back on leaves the options screen (11) showing.
        assertEquals(11, GameScreen.currentScreen);
    }
}
