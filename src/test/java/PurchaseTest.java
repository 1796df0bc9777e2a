import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

// The store as a player reaches it: splash, the tutorial, the menu (left soft), its STORE entry (screen 31, the
// shop; its pack category lists the packs of IAP-Profiles), a pack chosen (screen 35: the wait, the gateway's answer), the code entry. The billing
// stand-in answers unpaid; only the last test makes it answer paid.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    /**
     * Polls every 50 ms for up to 8 s. The final check runs once more, so a condition met right at
     * the deadline still passes, and a timeout fails the test.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    // the shop's pack category (left from the first), its first row
    static void toThePacks() throws InterruptedException {
        // Neither loop has a deadline: a shop that never reaches category 4, or never reaches row
        // 0, keeps pressing forever.
        while (GameScreen.category != 4) {
            Emulator.press(-3);
        }
        while (GameScreen.pageBase + GameScreen.pageOffset != 0) {
            Emulator.press(-1);
        }
        Thread.sleep(300); // the category slides in
    }

    @BeforeClass
    public static void toTheStore() throws Exception {
        Emulator.start();
        long end = System.currentTimeMillis() + 40000;
        while (GameScreen.currentScreen != 13 && System.currentTimeMillis() < end) {
            // Screen 18 is the tutorial and is left with -6; every other screen gets -5 until the
            // menu (13) shows, for at most 40 s.
            Emulator.press(GameScreen.currentScreen == 18 ? -6 : -5);
        }
        Emulator.waitFor(13, 1000);
        Emulator.press(-1); // up from the first entry: the last, STORE
        Emulator.press(-5);
        Emulator.waitFor(31, 3000);
        toThePacks();
        assertEquals("0.99 EUR", GameScreen.purchaseLabels[0]);
        assertEquals(20, GameScreen.purchaseValues[0]); // Cash tier 1: 20 x 1 unit
        assertEquals("4.99 EUR", GameScreen.purchaseLabels[7]);
        assertEquals(400000, GameScreen.purchaseValues[7]); // Coin tier 4: 40000 x 10 units
    }

    /**
     * The names sort a, b, c. This test runs first, from the first pack row where toTheStore left
     * it, and ends on the menu, where the next test starts.
     */
    @Test
    public void aChosenPackIsRefusedUnpaidAndNothingIsCredited() throws Exception {
        int cash = GameScreen.revives;
        int credits = GameScreen.credits;
        Emulator.press(-5); // the first pack
        Emulator.waitFor(35, 2000);
        until(() -> GameScreen.subScreen == 6); // the refusal and its message
        assertFalse(GameScreen.getText(503).equals("")); // its text, drawn on the frame from play's packs
        assertEquals(3, MathUtil.getIapState());
        assertEquals(cash, GameScreen.revives);
        assertEquals(credits, GameScreen.credits);
        Emulator.press(-5);
        Emulator.waitFor(13, 2000); // back to the menu
    }

    @Test
    public void bATypedCodeIsRefused() throws Exception {
        Emulator.press(-5);
        Emulator.waitFor(31, 3000);
        toThePacks();
        Emulator.press(-1); // the row before the first: enter a code
        Emulator.press(-5);
        Emulator.waitFor(35, 2000);
        until(() -> GameScreen.subScreen == 3);
        // The key codes '1' to '5' (49 to 53) are five digit presses.
        for (int key = '1'; key <= '5'; key++) {
            Emulator.press(key);
        }
        assertEquals(5, GameScreen.digitCount);
        Emulator.press(-6);
        until(() -> GameScreen.subScreen == 5);
        assertFalse(GameScreen.codeOk);
        Emulator.press(-5); // typed again
        until(() -> GameScreen.subScreen == 3);
        assertEquals(0, GameScreen.digitCount);
        Emulator.press(-7);
        Emulator.waitFor(13, 2000);
    }

    @Test
    public void cWhenPaidThePackIsCreditedOnce() throws Exception {
        // The flag is static, so the finally block resets it. A failure here would otherwise leave
        // every later connection answered paid.
        Connection.setPaid(true, 4321);
        try {
            int cash = GameScreen.revives;
            Emulator.press(-5);
            Emulator.waitFor(31, 3000);
            toThePacks();
            Emulator.press(-5);
            until(() -> GameScreen.subScreen == 4);
            // This gives the credit time to land. The second check, after leaving, shows it was
            // added once and not again on exit.
            Thread.sleep(1500);
            assertEquals(cash + 20, GameScreen.revives);
            Emulator.press(-5);
            Emulator.waitFor(31, 2000);
            assertEquals(cash + 20, GameScreen.revives);
        } finally {
            Connection.setPaid(false, 0);
        }
    }
}
