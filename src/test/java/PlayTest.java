import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Play (screen 18) as the game runs in MicroEmulator: the tutorial loads from the splash and its hero moves
// and fires; a stage met wins (result screen 22, stars, back to the stage select); the hero's death fails it;
// the progress saved is read back at the next start. The tests run in order on the one game that the JVM holds.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    // from the splash, the chapter map, the stage select, the result screen or the menu of play into play
    private static void play(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Select moves on from the splash, map, stage select and result screen; -7 closes the menu
        // of play back to the stage.
        while ((GameScreen.currentScreen != 18 || !GameEngine.isReady()) && System.currentTimeMillis() < end) {
            int screen = GameScreen.currentScreen;
            if (screen == 3 || screen == 7 || screen == 8 || screen == 22) {
                Emulator.press(-5);
            } else if (screen == 13) {
                Emulator.press(-7);
            }
            Thread.sleep(200);
        }
        // After the deadline this fails unless play was reached.
        Emulator.waitFor(18, 0);
        assertTrue(GameEngine.isReady());
        // Lets the stage run a moment before the test acts on it.
        Thread.sleep(500);
    }

    // the result screen counts its stars up, then the select key goes back to the stage select
    private static void leaveResult() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Each select moves the star count on; the loop ends when the screen leaves 22 or after 15
        // s.
        while (GameScreen.currentScreen == 22 && System.currentTimeMillis() < end) {
            Emulator.press(-5);
        }
        Emulator.waitFor(8, 0);
    }

    private static void hold(int key, long ms) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // The key stays down for ms and is seen by every frame in that time; the 100 ms after the
        // release let the hero settle.
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(100);
    }

    @Test
    public void a_theTutorialLoadsAndTheArrowsMoveTheHero() throws Exception {
        Emulator.start();
        play(60000);
        // The tutorial is slot 14.
        assertEquals(14, GameScreen.currentSlot);
        Hero hero = GameScreen.player;
        short[] start = null;
        for (int i = 0; i < GameEngine.levelActors.length; i++) {
            // The level-table row with kind 0 is the hero's start; its [2] and [3] are the start
            // in pixels, and hero.x and hero.y are those shifted left by 8.
            if (GameEngine.levelActors[i][0] == 0) {
                start = GameEngine.levelActors[i];
            }
        }
        assertEquals(start[2], hero.x >> 8);
        assertEquals(start[3], hero.y >> 8);
        hold(-4, 600);
        assertTrue(hero.x >> 8 > start[2]);
        int x = hero.x;
        hold(-1, 600);
        assertTrue(hero.y >> 8 < start[3]);
        // Moving up leaves x exactly as it was.
        assertEquals(x, hero.x);
    }

    // the tutorial's jump pad (type 107, left of the start): walked onto with its key held, the hero jumps
    // (Hero states 28, 29 and 30) two tiles on, stays in play and walks again
    @Test
    public void aa_theHeroCrossingTheJumpPadJumps() throws Exception {
        play(60000);
        Hero hero = GameScreen.player;
        // The key stays down through the whole jump so that the pad is walked onto with it held.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-3);
        boolean[] seen = new boolean[3];
        long end = System.currentTimeMillis() + 8000;
        // Stops once all three jump states have been seen and the hero is back in state 2.
        while (!(seen[2] && hero.state == 2) && System.currentTimeMillis() < end) {
            if (hero.state >= 28 && hero.state <= 30) {
                seen[hero.state - 28] = true;
            }
            assertEquals(0, hero.flags & GameEngine.REMOVED);
            Thread.sleep(5);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-3);
        assertTrue(seen[0] && seen[1] && seen[2]);
        // The jump ends on x 30 px.
        assertEquals(30, hero.x >> 8);
        hold(-4, 400);
        assertTrue(hero.x >> 8 > 30);
        assertEquals(0, hero.flags & GameEngine.REMOVED);
    }

    @Test
    public void b_firingKillsTheEnemyAndTheStageIsWon() throws Exception {
        play(60000);
        assertEquals(14, GameScreen.currentSlot);
        Actor enemy = GameScreen.trackedObjects[0];
        int health = enemy.stats[2];
        int shots = GameScreen.player.getSlotAmmo();
        long end = System.currentTimeMillis() + 40000;
        // Fires until the stage ends; the win may leave the hero gone, hence the null check below.
        while (GameScreen.currentScreen == 18 && System.currentTimeMillis() < end) {
            hold(-5, 200);
        }
        assertTrue(GameScreen.player == null || GameScreen.player.getSlotAmmo() < shots);
        assertTrue(enemy.stats[2] < health);
        assertTrue(GameScreen.gameOverFlag);
        // the tutorial cleared opens the chapter map; a chapter's first stage is then played and met
        Emulator.waitFor(7, 10000);
        // Left unset, this win would start a guided purchase that holds up the screens.
        GameScreen.bonusFlagD = true; // the guided first purchase that this win would start is ShopTest's
        play(20000);
        assertEquals(0, GameScreen.currentSlot);
        // 7 stages a chapter: chapter slot × 7 + stage gives the index into stars.
        int stage = GameScreen.currentSlot * 7 + GameEngine.getStagePosition();
        // Time is rated in whole seconds, so at least one full second of play is let pass first.
        Thread.sleep(1500); // a stage rated on time rates whole seconds
        Emulator.strikeGoals();
        Emulator.waitFor(22, 10000);
        assertTrue(GameScreen.gameOverFlag);
        assertTrue(GameScreen.stats[7] > 0);
        // The stars earned (stats[7]) are the stars stored for the stage.
        assertEquals(GameScreen.stats[7], GameScreen.stars[stage]);
        leaveResult();
    }

    @Test
    public void c_theHerosDeathFailsTheStage() throws Exception {
        play(60000);
        int stage = GameScreen.currentSlot * 7 + GameEngine.getStagePosition();
        int stars = GameScreen.stars[stage];
        Hero hero = GameScreen.player;
        // Damage equal to the current health (stats[4]) kills the hero.
        hero.takeDamage(GameScreen.trackedObjects[0], hero.stats[4], 0);
        Emulator.waitFor(22, 10000);
        assertFalse(GameScreen.gameOverFlag);
        // A failed stage leaves the stars already won as they were.
        assertEquals(stars, GameScreen.stars[stage]);
        leaveResult();
    }

    // a stage: the hero hit (its hurt animation, state 60) and attacking (state 38) leaves each state when its
    // one-shot animation has played, while Hero.update's updateShoot() runs, and stays in play
    @Test
    public void d_theHeroHitAndAttackingStaysInPlay() throws Exception {
        play(60000);
        Hero hero = GameScreen.player;
        hero.takeDamage(GameScreen.trackedObjects[0], 10, 0);
        assertEquals(60, hero.state);
        long hit = System.currentTimeMillis();
        while (hero.state == 60 && System.currentTimeMillis() < hit + 5000) {
            Thread.sleep(2);
        }
        // The hurt state lasts at least 70 ms, so it is not cut short at once.
        assertTrue(System.currentTimeMillis() - hit >= 70);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
        boolean attacked = false;
        // Polls for 100 × 5 ms = 500 ms while fire is held.
        for (int i = 0; i < 100; i++) {
            attacked |= hero.state == 38;
            Thread.sleep(5);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-5);
        Thread.sleep(1000);
        assertTrue(attacked);
        assertTrue(hero.state != 38 && hero.state != 60);
        assertEquals(0, hero.flags & GameEngine.REMOVED);
        assertEquals(18, GameScreen.currentScreen);
        // After the hit and the attack, the hero is still in the first two actor slots.
        assertTrue(hero == GameScreen.actors[0] || hero == GameScreen.actors[1]);
    }

    // a regeneration pool (ObjectLogic's pickup: Hero.accumulateRegen) heals a 48th of itself a frame, also
    // across the 16th frames at which Hero's own regeneration adds its perk's bonus
    @Test
    public void da_aRegenerationPoolHealsOverFrames() throws Exception {
        play(60000);
        Hero hero = GameScreen.player;
        int start = hero.stats[3] / 2;
        // Current health (stats[4]) is set to half of the maximum (stats[3]).
        hero.stats[4] = start;
        hero.accumulateRegen(hero.stats[3] / 2);
        Thread.sleep(1200);
        assertTrue(hero.stats[4] > start);
        // After 1.2 s the pool has healed some but not all, so the healing is spread over frames.
        assertTrue(hero.stats[4] < hero.stats[3]);
    }

    // with the in-game menu open (screen 13) the level stands still, so its parts are run here one by one
    private static void pause() throws InterruptedException {
        play(60000);
        Emulator.press(-6);
        Emulator.waitFor(13, 5000);
    }

    // an object of the level's table (Actor.create's properties: kind id x y ...), not put in the level
    private static Actor make(int... values) {
        // Unset properties stay 0 in the 20-short row.
        short[] data = new short[20];
        for (int i = 0; i < values.length; i++) {
            data[i] = (short) values[i];
        }
        Actor actor = new Actor();
        ObjectLogic.loadObjectData(actor, values[0], data);
        return actor;
    }

    // a script entry starts at the offset in its last two bytes (low byte first); a build object (kind 101, its
    // script) waits while another script runs and leaves that script running
    @Test
    public void db_scriptsStartWhereTheirEntriesSayAndAreNotCutShort() throws Exception {
        pause();
        byte[][][] level = GameScreen.scriptData;
        // The offset 300 is stored low byte first: (byte) 300 is 44, and 44 + 1 × 256 = 300.
        byte[] entry = new byte[305];
        entry[303] = (byte) 300; // at 300: step time 0, no commands, then the end
        entry[304] = 1;
        GameScreen.scriptData = new byte[][][] {{entry}};
        ScriptRunner script = new ScriptRunner();
        script.start(0);
        script.resume();
        script.advance(50);
        assertFalse(script.isRunning());
        // The level's scripts are put back so that later steps see the real level.
        GameScreen.scriptData = level;

        ScriptRunner before = GameScreen.scriptRunner;
        ScriptRunner running = new ScriptRunner();
        running.start(0);
        running.resume();
        GameScreen.scriptRunner = running;
        // The build object's trigger must leave the running script as the current one and keep it
        // running.
        make(101, -1, 0, 0, 0, 0, GameScreen.scriptIds[0]).updateScriptTrigger();
        assertTrue(GameScreen.scriptRunner == running && running.isRunning());
        GameScreen.scriptRunner = before;
        Emulator.press(-7);
    }

    // an enemy fleeing up steps up (Actor.tryStep's direction 0); a blast (kind 1) deals a tenth to an enemy and
    // all of it to a crate (kind 39) after it; a lever held to its end with no linked object finishes
    @Test
    public void dc_actorsStepBlastAndPullLevers() throws Exception {
        pause();
        Hero hero = GameScreen.player;
        Actor enemy = GameScreen.trackedObjects[0];
        enemy.x = hero.x;
        enemy.y = hero.y;
        enemy.stats[37] = -1;
        Method step = Actor.class.getDeclaredMethod("tryStep", int.class);
        step.setAccessible(true);
        // tryStep(0) succeeds and moves the enemy straight up: dx 0, dy negative.
        assertTrue((Boolean) step.invoke(enemy, 0));
        assertEquals(0, enemy.dx);
        assertTrue(enemy.dy < 0);

        Actor crate = make(39, -1, hero.x >> 8, hero.y >> 8, 0, 0, 0, 0, 0, 0, 1000, 0x880);
        GameScreen.activeActors[1] = enemy;
        GameScreen.activeActors[2] = crate;
        // Slot 0 is left as it is; a count of 3 takes in the enemy and the crate as well.
        GameScreen.activeCount = 3;
        Method blast = Actor.class.getDeclaredMethod("damageAreaImpl", int.class, int.class, int.class, boolean.class);
        blast.setAccessible(true);
        blast.invoke(make(39, -1, hero.x >> 8, hero.y >> 8), 200, 1, 5, false);
        // The crate takes the blast's full 200: 1000 - 200 = 800.
        assertEquals(800, crate.stats[6]);

        Actor lever = make(36, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 999, 0, 0, 1);
        lever.x = hero.x; // the hero stands on it
        lever.y = hero.y;
        lever.pathNode = new ObjectSpawn();
        lever.stats[10] = 1;
        // A fire press is queued so that the lever counts as held by the hero standing on it.
        GameScreen.pressedPending |= GameEngine.KEY_FIRE;
        lever.updateLever();
        // stats[10] goes from 1 to 10000, the lever's end.
        assertEquals(10000, lever.stats[10]);
        // -7 closes the menu of play so that the next test's play() finds the stage.
        Emulator.press(-7);
    }

    // a wave (kind 13) of two enemies in three groups makes two groups; the level's objectives take at most 20
    @Test
    public void dd_wavesAndObjectivesFitTheirLists() throws Exception {
        pause();
        Hero hero = GameScreen.player;
        GameUtil.startWave(make(13, -1, hero.x >> 8, hero.y >> 8, 0, 0, 2, 0, 1, 2, 0, 0, 1, 0, 0, 0, 0, 0, 0, 3));
        // The wave ends up with two groups, even though three are asked for.
        assertEquals(2, Actor.waveActorCount);
        assertEquals(2, Actor.waveGroups.length);
        // 25 objectives are added, but the list keeps only 20.
        for (int id = 500; id < 525; id++) {
            Actor.create(9, new short[] {9, (short) id, 0, 0, 0, 0, 100, 50, 50, 0, 0, 0, 0, 0, 0});
            ShopLogic.addActiveObject(id);
        }
        assertEquals(20, GameScreen.trackedCount);
        Emulator.press(-7);
    }

    // what was won is saved as it is won (GameScreen.saveGameData) and read back from the record at the next start
    @Test
    public void e_theProgressIsReadBackAtTheNextStart() throws Exception {
        // This reads the stars won and the unlock made by test b, which runs earlier by name
        // order.
        int first = GameEngine.getStageIndex(0, 0);
        int second = GameEngine.getStageIndex(0, 1);
        byte stars = GameScreen.stars[first];
        int credits = GameScreen.credits;
        assertTrue(stars > 0);
        assertEquals(1, GameScreen.stageUnlocked[second]);
        // the MIDlet started again: its state is new, the record store keeps the record
        GameScreen.saveBuffer = null;
        // 84 slots is 12 chapters × 7 stages.
        GameScreen.stars = new byte[84];
        GameScreen.unlockedFlags = new boolean[84];
        GameScreen.stageUnlocked = new byte[84];
        GameScreen.credits = 0;
        GameScreen.progressFlag = false;
        // finishSplash reads the record back into the new state.
        GameEngine.finishSplash();
        assertEquals(stars, GameScreen.stars[first]);
        assertTrue(GameScreen.unlockedFlags[first]);
        assertEquals(1, GameScreen.stageUnlocked[second]);
        assertEquals(credits, GameScreen.credits);
        assertTrue(GameScreen.progressFlag);
        // the chapter (a byte at 20) and the hard mode (21) are saved side by side
        GameScreen.currentSlot = 5;
        GameScreen.saveGameData(2);
        GameScreen.currentSlot = 0;
        // Reading the record again brings back the chapter (5) that was saved, while the hard mode
        // byte next to it stays off.
        GameEngine.finishSplash();
        assertEquals(5, GameScreen.currentSlot);
        assertFalse(GameScreen.hardMode);
    }
}
