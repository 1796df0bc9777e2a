import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The shop (screen 31) as the player reaches it from the chapter map (#): an item bought with credits, one refused
// without them; then the first win of chapter 1 stage 1 and the guided first purchase that its result screen starts.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    private static byte saved(int offset) throws Exception {
        return MathUtil.loadRecord("SpaceHorror")[offset];
    }

    @BeforeClass
    public static void toTheShop() throws Exception {
        Emulator.start();
        long end = System.currentTimeMillis() + 90000;
        // Confirms every screen until the chapter map (7), for at most 90 s. On 13, 31, 8 and 22
        // it presses -7 instead.
        while (GameScreen.currentScreen != 7 && System.currentTimeMillis() < end) {
            int screen = GameScreen.currentScreen;
            if (screen == 18) { // the tutorial: its enemy shot down
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
                Thread.sleep(200);
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-5);
            }
            Emulator.press(screen == 13 || screen == 31 || screen == 8 || screen == 22 ? -7 : -5);
        }
        Emulator.waitFor(7, 0);
        // Key 35 is '#', which opens the shop from the chapter map.
        Emulator.press(35);
        Emulator.waitFor(31, 3000);
        while (GameScreen.category != 0) {
            Emulator.press(-4);
        }
        Thread.sleep(300);
    }

    @Test
    public void aAnItemBoughtWithCreditsIsPaidAndSaved() throws Exception {
        Emulator.press(-2); // the second weapon: 600 x 3/4 coins
        int credits = GameScreen.credits;
        Emulator.press(-5);
        assertEquals(credits - 450, GameScreen.credits);
        // The bought flag is entry 5, which the record stores at 385 + 5.
        assertEquals(1, GameScreen.levelScores[5]);
        assertEquals(1, saved(385 + 5));
    }

    @Test
    public void bWithoutEnoughCreditsItIsRefused() throws Exception {
        Emulator.press(-2);
        // This is below the price, so the purchase is refused. The test ends by setting 5000, so
        // the next test does not start with 100.
        GameScreen.credits = 100;
        Emulator.press(-5);
        assertEquals(100, GameScreen.credits);
        assertEquals(0, GameScreen.levelScores[10]);
        Thread.sleep(800);
        assertTrue(GameScreen.inGame); // the question: more money?
        assertEquals(285, GameScreen.levelId);
        Emulator.press(-5); // yes: to the packs
        // Waits for the question to close and for the shop's pack category (4) to show.
        PurchaseTest.until(() -> !GameScreen.inGame && GameScreen.category == 4);
        Thread.sleep(300);
        Emulator.press(-7);
        Emulator.waitFor(7, 3000); // back where it came from
        GameScreen.credits = 5000;
    }

    @Test
    public void cTheFirstWinStartsTheGuidedPurchaseWhichIsSaved() throws Exception {
        assertFalse(GameScreen.bonusFlagD);
        long end = System.currentTimeMillis() + 30000;
        // Presses -5 until play (18) is up and the engine is ready, for at most 30 s. The same
        // wait is repeated below for the second game.
        while ((GameScreen.currentScreen != 18 || !GameEngine.isReady()) && System.currentTimeMillis() < end) {
            Emulator.press(-5);
        }
        Thread.sleep(1500);
        Emulator.strikeGoals();
        Emulator.waitFor(22, 10000);
        // Mode 2 is the guided purchase started by the first win. bonusFlagD and saved byte 213
        // change only once it is done.
        assertEquals(2, GameScreen.shopMode);
        assertTrue(ShopLogic.isAvailable());
        Emulator.press(-5); // the count-up done
        Emulator.press(-6);
        Emulator.waitFor(31, 3000);
        Emulator.press(-5); // the first weapon's upgrades
        assertEquals(2, GameScreen.menuTab);
        PurchaseTest.until(() -> !GameScreen.activeEffect.isActive()); // its hint
        int level = GameScreen.levelScores[1];
        Emulator.press(-5);
        assertEquals(level + 1, GameScreen.levelScores[1]);
        Emulator.press(-7);
        Emulator.waitFor(22, 3000);
        assertTrue(GameScreen.bonusFlagD);
        assertEquals(1, saved(213)); // the level loader reads it back: not offered again
        assertFalse(ShopLogic.isAvailable());
        // in play the hero's shots deal its weapon's damage stat at the level the shop gave it
        end = System.currentTimeMillis() + 30000;
        while ((GameScreen.currentScreen != 18 || !GameEngine.isReady()) && System.currentTimeMillis() < end) {
            Emulator.press(-5);
        }
        Thread.sleep(1000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
        Actor shot = null;
        // Holds fire and polls up to 100 times, 10 ms apart, for a projectile whose owner is the
        // player.
        for (int i = 0; i < 100 && shot == null; i++, Thread.sleep(10)) {
            for (int j = 0; j < GameScreen.projectiles.length && shot == null; j++) {
                Actor a = GameScreen.projectiles[j];
                shot = a != null && a.owner == GameScreen.player ? a : null;
            }
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-5);
        // The shot's stat 22 must equal table stat 2 at the level getItemLevel(0, 1) gives, which
        // is the level just bought.
        assertEquals(ShopLogic.getTableStat(0, ShopLogic.getItemLevel(0, 1), 2), shot.stats[22]);
    }
}
