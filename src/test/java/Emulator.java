import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs GloftSPHO once in MicroEmulator (headless, the 240x320 device, the JAD's properties, records in memory),
// with the MIDlet's classes on the tests' own class loader, and plays keys on it as the device does.
final class Emulator {
    /**
     * MicroEmulator is launched once per JVM and shared by every test class; a second
     * Headless.main would start a second MIDlet.
     */
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            started = true;
            // The system class loader makes GameScreen's static fields, as the tests read them,
            // the same fields the MIDlet runs on.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device",
                    "org/microemu/device/large/device.xml", "GloftSPHO", "--propertiesjad", "GloftSPHO.jad"});
        }
    }

    static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // The pause before the release lets the game loop see the key down; a press and release in
        // one instant could fall between frames.
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void waitFor(int screen, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (GameScreen.currentScreen != screen && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The check runs after the deadline, so with ms 0 it asserts the screen at once.
        assertEquals(screen, GameScreen.currentScreen);
    }

    // the level's goals struck down as a shot of the hero's strikes them (Actor.hitWithProjectile)
    static void strikeGoals() throws Exception {
        Method hit = Actor.class.getDeclaredMethod("hitWithProjectile", Actor.class, int.class, int.class, int.class,
                int.class, int.class);
        hit.setAccessible(true);
        for (int i = 0; i < GameScreen.trackedCount; i++) {
            // 100000 damage brings down any goal in one hit. The hero is the shooter, and the last
            // argument is passed as -1.
            hit.invoke(GameScreen.player, GameScreen.trackedObjects[i], 100000, 0, 0, 0, -1);
        }
    }
}
