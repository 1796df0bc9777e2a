/*
 * Runs the game's canvas as a screen state machine: tick handles input, screen switches and
 * updates, renderFrame draws, and both go through handleScreenEvent, which passes an event code (0
 * enter, 1 update, 2 draw, 3 leave, 4 shown, 5 hidden) to the handler of currentScreen. All state
 * is static and shared with GameEngine, ShopLogic and the actor classes. The key callbacks gather
 * bit masks that tick turns into one-tick presses. loadLevelResources loads in numbered steps
 * across frames, saveGameData writes progress into saveBuffer and then a record, and sounds play
 * through SoundPlayer with throttling.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Extends MathUtil, whose graphics, timing, text and resource helpers the code reaches through
 * static calls; the constructor hands its two arguments straight to MathUtil's constructor.
 */
public final class GameScreen
        extends MathUtil
        implements Layout {
    /**
     * needsRedraw and lives form a redraw budget. Each draw event while needsRedraw is set lowers
     * lives by one, and tick clears needsRedraw once lives reaches 0. tick refills lives to 3 (10
     * on screen 7) when GameEngine.getNumericKeys() is not -1 or MathUtil.forceRedraw is set. The
     * cheat menu and hideNotify also refill it. So a screen keeps redrawing for a few draws after
     * a change and then stops.
     */
    public static boolean needsRedraw = true;
    public static int lives = 3;
    /**
     * Read once at boot from the HAS-BLOOD application property. Any value but "0" keeps it true.
     * A missing property makes the equals call throw, and the catch also leaves it true.
     */
    static boolean hasBlood = true;
    /**
     * The hero of the current level. Screen 18, the HUD and the spawn code read it, and the
     * gameplay update checks it for null before moving or clamping it.
     */
    static Hero player;
    static Actor spareActor;
    static Actor bonusActor;
    static Actor targetActor;
    static Actor extraActor;
    static Object[] extraData;
    static int pendingBonus;
    /**
     * Overlay effect updated on each gameplay frame and dropped once isActive reports false. While
     * it is set, tick does not raise needsRedraw and the two-minute session timer on screen 18
     * does not advance.
     */
    public static Effect activeEffect;
    /**
     * Screen switching. When screenChanged is set, tick sends leave event 3 to currentScreen,
     * moves that screen into previousScreen, takes pendingScreen as the new currentScreen, resets
     * pendingScreen to -1, and sets needsInit so enter event 0 follows in the same tick. Help,
     * options and the credits use previousScreen to return to where they came from.
     */
    public static int previousScreen;
    public static int currentScreen;
    public static int pendingScreen;
    public static boolean screenChanged;
    private static boolean needsInit;
    /**
     * frameCount counts updates since the current screen was entered, and playSound uses it to
     * start at most one sound per update. elapsedTicks sums MathUtil.deltaMs over the same span,
     * which is how the logo screen measures its 500 ms and 4000 ms marks.
     */
    public static int frameCount;
    private static int elapsedTicks;
    /**
     * Wall-clock time of the previous tick. A gap of more than 3000 ms makes tick run hideNotify
     * and showNotify, as if the application had been paused.
     */
    private static long lastTickTime;
    /**
     * Language index passed to MathUtil.getLanguageCode for text and IAP packs; boot sets it to
     * 10. Value 2 turns on the character rewriting in getText, and 0, 3 and 5 put ": " instead of
     * " : " in option labels.
     */
    private static int languageId;
    /**
     * Screen 18 opens the pause menu when resumed is set and this flag is false, then sets the
     * flag, so a hide followed by a show opens the menu once. Show event 4 clears the flag and
     * hide event 5 sets it.
     */
    private static boolean inputBlocked;
    /**
     * Shared Rasterizer slots 0–19, loaded during startup and level loading. Layout elements with
     * a sprite id up to 19 draw from here, and higher ids go through spriteRemap into
     * extraSprites.
     */
    public static Rasterizer[] sprites;
    /**
     * Rasterizers from pack /6 in 17 slots. Slots 3 and 6 load at startup and survive level
     * unloading. Load phase 2 frees the others.
     */
    public static Rasterizer[] extraSprites;
    /**
     * Text of the open question or message, wrapped to 190 px by showQuestion. The help and
     * credits screens reuse it for their page text.
     */
    public static String displayText;
    /**
     * Transition state set through GameEngine.setTransition. While it is -1 or 1 and
     * transitionTime is below transitionLength, layout elements slide in. The menu handlers ignore
     * navigation keys while it is -1.
     */
    public static int transitionState;
    public static long transitionTime;
    /**
     * Line breaks of the credits text from splitLines. Element 0 is the line count that the page
     * arithmetic uses.
     */
    public static short[] textLines;
    public static boolean needsRepaint;
    /**
     * FPS meter for the Show Fps debug entry. Frames are counted until more than a second has
     * passed and then turned into frames per second.
     */
    private static int fpsFrames;
    private static int fpsValue;
    private static long fpsStartTime;
    /**
     * Sound worker, started on its own thread by the constructor.
     */
    private static SoundPlayer worker;
    private static int tickCount;
    /**
     * Set by showNotify and cleared at the end of the next tick. During that tick, screens redraw
     * in full, tick clears the keys, and gameplay opens the pause menu.
     */
    static boolean resumed;
    /**
     * Loading control. loadPhase selects the job in loadLevelResources (0 startup, 1 level load, 2
     * level unload), and targetScreen is where the loading screen goes afterwards. loadStep is the
     * next step to run and loadStepLimit the last one; loadDone is set once loadStep passes the
     * limit.
     */
    public static int loadPhase;
    public static int targetScreen;
    public static int loadStep;
    public static int loadStepLimit;
    public static boolean flagF4;
    public static boolean loadDone;
    static final int[][] colorTable = {{7208961, 673300}, {8914952, 673300}, {11534336, 673300}, {11010048, 673300},
            {6815744, 673300}, {9961472, 673300}, {7340032, 673300}, {7864320, 673300}, {6291456, 673300},
            {8388608, 673300}, {9437184, 673300}, {8919056, 673300}, {8917000, 673300}, {13107200, 673300},
            {8388616, 797713}, {8912896, 673300}, {10485760, 673300}};
    /**
     * Set just before rasterizers are loaded from a pack: 1 before loads from /5, 2 before /6, and
     * 4 and 5 before the two level packs. -1 means none.
     */
    public static int pendingSpriteSet = -1;
    /**
     * Soft-key label ids as last set through GameEngine.setSoftKeys. renderFrame saves them, draws
     * the dialog's own keys, and then restores them so the screen below keeps its labels.
     */
    public static int leftSoftKey = -1;
    public static int rightSoftKey = -1;
    public static boolean softKeysDialog = false;
    /**
     * Text ids of the pause menu entries. runGameMenu maps each id to an action, and a set top bit
     * in menuEntries marks an entry disabled.
     */
    private static int[] gameMenuItems = {2048, 2049, 2050, 2051, 2052, 2053, 2072};
    private static int[] optionItems;
    public static final int[] hudIdsA;
    private static int[] titleMenuItems;
    public static final int[] hudIdsB;
    /**
     * Remembered cursor positions. Index 2 is the title menu, and 4 and 13 are the pause menu
     * cursor and scroll. The splash and credits code clears indexes 0 and 1 before going to the
     * map.
     */
    public static int[] savedCursors;
    /**
     * Menu model shared by the menu screens. menuEntries holds up to 20 entries, each with the
     * text id in the low 28 bits and the top bit set when disabled; menuLabels is the source
     * array. menuTextBase is the text shown as "base n" when no labels exist. menuCursor,
     * menuScroll and visibleRows describe the visible window.
     */
    public static int[] menuLabels;
    public static int[] menuEntries;
    public static int menuTextBase;
    public static int menuCursor;
    public static int menuScroll;
    public static int menuCount;
    public static int visibleRows;
    /**
     * Set to 2 when a question opens, 3 when a dialog closes, and 4 before moving to targetScreen.
     * GameEngine.updateTransition acts on it once the closing transition runs.
     */
    public static int transitionType;
    /**
     * True while a question (gameMode 1) or a message (gameMode 0) covers the screen. tick then
     * routes keys to the dialog and runs the screen's update only after the dialog closes. levelId
     * holds the dialog's text id, selectedIndex the highlighted answer (0 or 1), and
     * selectionPending tells the screen that an answer was given.
     */
    public static boolean inGame;
    public static boolean selectionPending;
    public static int gameMode;
    public static int levelId;
    public static String dialogText;
    public static int selectedIndex;
    public static int scrollTimer;
    /**
     * Layouts for 39 sets. spriteFrames[set][element] is the short record of one element, read by
     * field index in the draw methods; frameDataCopy holds what loadSpriteSet parsed. A null set
     * means the set is not loaded.
     */
    static short[][][] spriteFrames;
    static short[][][] frameDataCopy;
    static int[] frameCounts;
    static int baseY;
    /**
     * Transition slide parameters, in ms except shakeAmount. Elements travel for transitionLength
     * - shakeWindow ms, overshoot by shakeAmount percent of their shift, and settle back during
     * the last shakeWindow ms. shakeRate converts ms into animation steps at 50 per second.
     */
    public static int transitionLength;
    private static int shakeRate;
    private static int shakeWindow;
    private static int shakeAmount;
    /**
     * Maps a layout sprite id above 19 to an extraSprites slot. Entries of -1 have no slot.
     */
    static final int[] spriteRemap;
    /**
     * Scratch array of 200 chars for drawing a StringBuffer without building a String.
     */
    private static char[] charBuffer;
    /**
     * Save image that saveGameData fills and stores under GameEngine.SAVE_NAME. It must be
     * allocated before the first save.
     */
    public static byte[] saveBuffer;
    public static byte[] saveBackup;
    public static boolean savedFlagA;
    /**
     * Colours for the debug tile overlay in drawMap, indexed by tile flag value; there are 22
     * entries.
     */
    private static int[] mapColors;
    private static Image logoImage;
    private static boolean logoDrawn;
    public static boolean wasHidden;
    public static int spareA;
    public static int spareB;
    public static int spareC;
    public static boolean soundEnabled;
    public static boolean spareFlagN;
    public static int spareD;
    public static int spareE;
    public static int spareF;
    public static String creditsText;
    public static String backText;
    public static String helpText;
    public static String shopText;
    public static String optionsText;
    public static String statusText;
    public static String scoresText;
    public static String pauseText;
    public static int spareG;
    public static int spareH;
    /**
     * Set to 1000 ms when the screen is shown again. The dialog, credits and title screens restart
     * music 1 once it falls below 333 ms, about two thirds of a second after resuming.
     */
    public static int musicResumeTimer;
    static boolean progressFlag;
    private static int helpPage;
    private static boolean helpRedraw;
    public static String urlText;
    private static boolean confirmPending;
    public static int scrollStep;
    private static boolean dirtyFlag;
    private static int pageNumber;
    private static int pageCount;
    static int defaultSound;
    public static boolean playDelayed;
    private static int delayTimer;
    private static boolean restartFlag;
    private static boolean hardReset;
    public static boolean flagQ;
    public static boolean hardMode;
    public static boolean flagS;
    public static int spareK;
    public static final byte[] iconMap;
    public static final byte[] byteMap;
    static int spareL;
    static int mapIndex;
    static int spareN;
    static int spareO;
    static int spareP;
    static int gestureX;
    static int gestureY;
    static int spareS;
    static int spareT;
    static boolean flagT;
    static int spareU;
    static int spareV;
    public static boolean operatorOn;
    public static boolean flagV;
    public static int spareW;
    static int subLevel;
    /**
     * Per-stage progress for 84 stages, which is 12 slots of 7, indexed by currentSlot * 7 + stage
     * position. stars holds the best rating from 0 to 5, stageUnlocked and stageRank hold the
     * unlock state and rank, and unlockedFlags is a second unlock mark saved separately.
     */
    static byte[] stars;
    static boolean[] unlockedFlags;
    static byte[] starValues;
    static int[] spareTable;
    static byte[] stageUnlocked;
    static byte[] stageRank;
    static int[] statTable;
    static int[] timeTable;
    static byte[] byteTable;
    static short[] shortTableA;
    static short[] shortTableB;
    static byte[] slotData;
    static byte lastSlotA;
    static byte lastSlotB;
    static int starTotal;
    static boolean flagW;
    static boolean flagX;
    public static int attemptCount;
    static boolean iapEnabled;
    static boolean purchaseChecked;
    static boolean codeOk;
    static boolean codeEntry;
    private static boolean checkedFlag;
    static boolean codeReady;
    static String levelText;
    /**
     * Price labels and amounts for four cash packs (indexes 0–3) and four coin packs (4–7), filled
     * by checkPurchases. A label of " " or "" means that pack has no price.
     */
    static String[] purchaseLabels;
    static int[] purchaseValues;
    static int inputIndex;
    static String inputText;
    static int menuAction;
    static int lastAction;
    static int actionDelay;
    static int subScreen;
    static int digitCount;
    static int extraState;
    static int[] spareArray;
    /**
     * Digits typed on the code keypad, -1 where empty. drawWeaponMenu fills them from left to
     * right and allows submitting once the fifth is set.
     */
    static int[] typedDigits;
    static Animation dialAnim;
    /**
     * Setting keys that are read before MathUtil.resetIap and written back after it.
     */
    private static String[] recordKeys;
    static boolean exitPending;
    public static int currentSlot;
    public static int screenVariant;
    public static boolean levelCleared;
    public static int spareAj;
    public static int spareAk;
    public static boolean allLevelsUnlocked;
    public static int[] mapDimensions;
    static byte[] mapData;
    static byte[] mapDataB;
    static byte[] mapDataC;
    static byte[] tempData;
    public static Rasterizer[] spriteBank;
    public static final int[] defaultLevels;
    /**
     * Two packs per level slot. resourcePaths[slot * 2] feeds the tileset and level build, and
     * resourcePaths[slot * 2 + 1] the level script. The 30 entries cover slots 0–14.
     */
    public static final String[] resourcePaths;
    public static int spareAl;
    public static int drawFlag;
    public static int spareAn;
    public static int spareAo;
    public static int spareAp;
    public static int spareAq;
    public static int spareAr;
    public static int spareAs;
    public static int spareAt;
    public static int spareAu;
    public static int spareAv;
    /**
     * Camera offsets in pixels. cameraY is the horizontal offset and cameraX the vertical one, as
     * the 240 and 320 bounds in drawMap and in the fast-move clamp show.
     */
    public static int cameraY;
    public static int cameraX;
    static int spareAy;
    public static int[] valuesA;
    public static int[] valuesB;
    public static int[] valuesC;
    public static int[] valuesD;
    public static int[] valuesE;
    static int spareAz;
    static int spareAA;
    static int spareAB;
    static int spareAC;
    static boolean spareFlagG;
    public static int spareAD;
    public static Actor[] actorPool;
    private static boolean cheatsEnabled;
    public static final int[] hudTableA;
    public static final int[] hudTableB;
    public static final int[] hudTableC;
    public static int actorCount;
    public static Actor[] actors;
    public static int activeCount;
    public static Actor[] activeActors;
    public static int countC;
    public static Actor[] actorsC;
    static boolean bonusLocked;
    public static boolean spareFlagI;
    /**
     * Key state as bit masks from GameEngine.mapKeyCode. pressedNow collects presses since the
     * last tick, releasedKeys collects releases, and pressedPending holds the keys still down.
     * tick derives justPressed, this tick's presses, which the handlers test.
     */
    static int justPressed;
    static int pressedNow;
    static int pressedPending;
    static int prevPressed;
    static int holdTicks;
    static int releasedKeys;
    static int lastJustPressed;
    static int ticksSinceChange;
    /**
     * Ticks since each of 20 key bits was last pressed. tick zeroes a bit's timer on a press and
     * adds one to every timer on each tick.
     */
    private static int[] keyTimers;
    /**
     * Debug menu data. cheatKeyMasks is the key sequence that arms the menu and cheatNames the
     * entries. cheatDefaults marks toggles that show YES or NO and keep the menu open. cheatLocked
     * marks entries usable only on screen 18, and cheatFlags keeps one bit per entry's on state.
     */
    private static int[] cheatKeyMasks;
    private static String[] cheatNames;
    private static boolean[] cheatDefaults;
    private static boolean[] cheatLocked;
    private static int cheatKeyIndex;
    public static boolean cheatFastMove;
    public static boolean cheatRectView;
    public static boolean cheatPhysView;
    private static boolean showFps;
    public static boolean cheatInvincible;
    public static boolean cheatPauseTime;
    private static String cheatMessage;
    static boolean cheatMenuOpen;
    private static boolean cheatArmed;
    static boolean pendingLoad;
    private static boolean cheatPickAnim;
    private static boolean forceMaxRating;
    private static int cheatMenuCursor;
    private static int cheatMenuScroll;
    private static int cheatVisibleRows;
    private static int cheatFlags;
    public static int spareAP;
    /**
     * Fade counter stepped once per gameplay update. Mode 1 counts down to 0 and then returns to
     * mode 0, mode 2 counts up to scrollTarget and holds, and mode 3 counts down and holds at 0.
     * drawStatusText draws nothing while the counter is above 0.
     */
    static int scrollCounter;
    static int scrollMode;
    static int scrollTarget;
    public static int spareAT;
    public static int spawnTimer;
    public static int lastDelta;
    public static byte[][][] tileLayers;
    public static short[] shortBuf;
    public static ScriptRunner scriptRunner;
    static final int[] rowCounts;
    /**
     * Letterbox bars. curtainTop grows by curtainSpeed on each drawCurtainTop call, up to 22 px.
     * curtainLeft is the width of each side bar.
     */
    public static int curtainTop;
    public static int curtainSpeed;
    private static int curtainLeft;
    static Image iconImage;
    static Actor[] actorsD;
    static int spareAY;
    static ObjectSpawn spawnMain;
    static ObjectSpawn spawnAlt;
    public static int spareAZ;
    public static int rewardCount;
    public static int[] stats;
    static boolean pendingReward;
    static int[] spareArrayZ;
    static int spareBb;
    static boolean spareFlagR;
    static boolean spareFlagS;
    static int spareBc;
    static int spareBd;
    static int spareBe;
    static boolean spareFlagT;
    static int spareBf;
    static boolean showOverlay;
    static int[] rewardTable;
    static int spareBg;
    static int spareBh;
    static boolean spareFlagV;
    static int spareBi;
    static boolean spareFlagW;
    static boolean spareFlagX;
    public static boolean needsReset;
    public static boolean playMusic;
    private static boolean soundsOn;
    private static boolean musicOn;
    public static boolean sfxOn;
    private static long lastSoundTime;
    /**
     * Player of the current sound, if any; isPlayerActive checks whether it is started.
     */
    public static Player musicPlayer;
    private static int lastSoundId;
    /**
     * Data per sound id, 0–42: a MIME type and a stream over the loaded bytes. Ids 0–13 are music
     * and follow musicOn; ids from 14 up are effects and follow sfxOn.
     */
    public static String[] mimeTypes;
    static ByteArrayInputStream[] soundStreams;
    private static int lastSoundFrame;
    /**
     * Currency and revive counts, saved as ints at offsets 196 and 200. A new game resets them to
     * 3500 and 1.
     */
    static int credits;
    static int revives;
    static int[][] matrixA;
    static int[][] matrixB;
    static int[][] matrixC;
    static int[][] matrixD;
    static int[][] matrixE;
    static short[] shortTableC;
    /**
     * Scores and times per level, saved one byte each from offsets 385 and 456.
     */
    static byte[] levelScores;
    static byte[] levelTimes;
    public static boolean needsUpdateA;
    public static boolean needsUpdateB;
    static int lastCursorA;
    static int lastCursorB;
    /**
     * Ammo for 11 weapons, saved from offset 482. Each value is cast to a byte, so only its low 8
     * bits are stored.
     */
    public static int[] ammo;
    static int spareBn;
    static int spareBo;
    static int spareBp;
    static int spareBq;
    static int spareBr;
    static int itemSlotA;
    static int itemSlotB;
    static int itemSlotC;
    static int itemSlotD;
    static boolean itemFlag;
    static int itemIndex;
    public static int spareBx;
    static int returnMode;
    static boolean spareFlagAe;
    static Animation spareAnim;
    static boolean spareFlagAf;
    static boolean spareFlagAg;
    static int activeItem;
    static int activeItemB;
    static boolean itemChecked;
    public static int cursorLastId;
    static int spareBC;
    static int spareBD;
    public static int touchX;
    public static int touchY;
    public static int[] itemValues;
    public static int[] slotItems;
    public static int[] itemLevels;
    public static boolean touchDown;
    public static boolean needsRefresh;
    public static int spareBG;
    static boolean bonusFlagA;
    static boolean bonusFlagB;
    static boolean bonusFlagC;
    static boolean bonusFlagD;
    static byte lastItemA;
    static byte lastItemB;
    static boolean spareFlagAo;
    static boolean spareFlagAp;
    static int coinsGoal;
    static int coinsNow;
    static boolean spareFlagAq;
    static Actor[] actorsE;
    static int secondsLeft;
    static int spareBK;
    static int spareBL;
    static Actor[] actorsF;
    static int maxHealth;
    static boolean autoSaveFlag;
    static int spareBN;
    static int idleTimerA;
    static int tickCounter;
    static int stageClock;
    static int waveTimer;
    static int lastLevel;
    static String pendingText;
    static int lastScreenId;
    public static boolean flagAs;
    public static Animation shopAnim;
    private static String labelPrefix;
    private static int lastLabelId;
    public static boolean shopOpen;
    static int spareBU;
    static int cooldownHits;
    static short[] shortSlots;
    static int[] intSlots;
    static int spareBW;
    static int gridSize;
    static int spareBY;
    static boolean bossSpawned;
    static boolean gameOverFlag;
    static boolean hintShown;
    static int damageTimer;
    public static int maxFollowers;
    public static Actor[] followers;
    public static int[] initialMarks;
    // The level's live projectiles (Actor.create makes at most 10); GameEngine.register adds them, the frame drops
    // the removed ones.
    public static Actor[] projectiles = new Actor[10];
    public static int projectileCount;
    // Set by Actor.remove: the frame must drop removed actors from the lists.
    static boolean removalPending;
    // Objective actors: ShopLogic.removeActive clears an entry and counts it in removedCount.
    static Actor[] activeObjects;
    static int activeObjectCount;
    static int removedCount;
    static boolean activeFlag;
    static Actor[] trackedObjects;
    static int trackedCount;
    static boolean trackingFlag;
    static Actor[] recentObjects;
    static int recentCount;
    // GameEngine.clearList / addToList / pickFromList.
    static Object[] list;
    static int listSize;
    static Actor[] queue;
    static int queueCount;
    static int queueIndex;
    static boolean queueDirty;
    // Camera: the view in world units (1/256 px: left, top, right, bottom), the camera's limits in pixels (left, top,
    // right, bottom), the zone and the lock that hold it.
    static int[] viewRect = new int[4];
    static int[] cameraBounds = new int[4];
    static Actor cameraZone;
    static Actor cameraLock;
    static int savedScrollX;
    static int savedScrollY;
    static int scrollOffsetX;
    static int scrollOffsetY;
    static ObjectSpawn areaMin;
    static ObjectSpawn areaMax;
    static Actor hud;
    static Actor banner;
    static Actor spawnedHelper;
    static int frameDivisor = 1;
    static SpriteData[] spriteData = new SpriteData[16];
    static int[] spriteIndexByType;
    static int[] behaviourTypes;
    static int[] objectTypeIds;
    static int[] typeRemap;
    static int[] tileMap;
    static int reinforcements;
    static int maxReinforcements;
    static int rescuedCount;
    static boolean checkpointReached;
    static int pendingDialog = -1;
    static boolean inputLocked;
    static int inputDelay;
    static boolean scriptBlocking;
    static boolean pauseAllowed;
    static int playerMode;
    static int bonusCount;
    static int lastLevelMode;
    static short[] volumeTable;
    static int pauseTimer;
    static boolean paused;
    static int pendingState;
    static int savedCost;
    // The level's scripts (GameEngine.loadLevelScript) and the script state.
    static byte[][][] scriptData;
    static int[] scriptIds;
    static int mode;
    static boolean frozen;
    static int holdTimer;
    static int lastValue;
    static int timerValue;
    static int pendingBossTimer;
    static boolean shopUnlocked;
    static int elapsedTime;
    static int bonusTimer = -1;
    static int bonusSeconds;
    // Shop, result count-up and floating texts.
    static int coinsGained;
    static int floatCount;
    static int[] floatOffsets = new int[30];
    static int[] floatAmounts = new int[30];
    static int floatTimer;
    static int[][] lookupTable;
    static int[] extraStats;
    static int[] titleIds;
    static Animation cutsceneAnim;
    static boolean isCutscene;
    static int bonusIndex = -1;
    static int bonusScale;
    static String slotCap;
    static boolean flagA;
    static boolean flagB;
    static boolean flagC;
    static int scoreA;
    static int scoreB;
    static int scoreC;
    static int scoreD;
    static int scoreE;
    static int category;
    static int menuTab;
    static int pageBase;
    static int pageOffset;
    static int rowIndex;
    static int pendingHover = -1;
    static int hoverCategory = -1;
    static int hoverSlot = -1;
    static int selectedSlot = -1;
    static int lastSlot = -1;
    static boolean slotLocked;
    static boolean menuLocked;
    static int pickIndex = -1;
    static boolean compactLayout;
    // the shop's guided visit (0) or guided first purchase (2), and its step
    static int shopMode;
    static int subMode;
    static int feedbackTimer;
    static boolean menuFlag;
    static boolean quickFlag;
    static boolean availableFlag;
    static boolean finishedFlag;
    static boolean autoSave;
    static boolean autoSaveDone;
    static boolean resetFlagA;
    static boolean resetFlagB;
    static boolean noCoinsFlag;
    static boolean noGoldFlag;
    static int ownedCount;
    static int slideDir = -1;
    static int slideOffset;
    static int scrollOffset;
    static int scrollSpeed;
    static int scrollX;
    static short[] frameLengths;
    static String levelLabel;
    static boolean levelReady;
    static boolean textPending;
    static int spawnRate;
    static int stageCount;
    static int currentValue;
    static int targetValue;
    static int stepValue;
    static int stepIndex;
    static int valueAccum;
    static int accumStep;
    static boolean reachedEnd;
    static boolean atBoundary;
    static boolean inRange;
    static int cooldown;
    static boolean pendingSkip;
    static boolean lockedFlag;
    static boolean allowFlag;

    static {
        int[] toggleLabelIds = {2055, 2056};
        optionItems = new int[]{2057, 2058};
        int[] hudSpriteIds = {288, 289};
        hudIdsA = new int[]{74, 76};
        int[] hudFrameIds = {6, 7};
        // Title menu text ids: 31 options, 88 help, 90 credits, and 94 the entry that asks
        // question 97, whose "yes" starts a new game.
        titleMenuItems = new int[]{31, 88, 90, 94};
        (new int[1])[0] = 31;
        hudIdsB = new int[]{50, 51, 52, 53, 54, 55};
        savedCursors = new int[14];
        menuEntries = new int[20];
        spriteFrames = null;
        frameDataCopy = null;
        frameCounts = null;
        baseY = 55;
        transitionLength = 500;
        shakeRate = 50;
        shakeWindow = 100;
        shakeAmount = 5;
        spriteRemap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, -1, 9, -1, 11, -1, 13, -1, 15, 16, 17, 18, -1, -1, 6, 3};
        charBuffer = new char[200];
        saveBuffer = null;
        saveBackup = null;
        int[] layerSizes = {4, 256, 128, 256, 8, 8};
        int[] layerSteps = {64, 4, 16, 16, 4};
        mapColors = new int[]{0, 3394611, 3342336, 16711680, 16750848, 16776960, 10027263, 16711884, 255, 255, 255,
                255, 255, 255, 255, 255, 8323072, 8323072, 8343552, 8355584, 5243007, 8323168};
        logoDrawn = false;
        soundEnabled = false;
        spareFlagN = false;
        creditsText = null;
        backText = null;
        helpText = null;
        shopText = null;
        optionsText = null;
        statusText = null;
        scoresText = null;
        pauseText = null;
        progressFlag = false;
        confirmPending = false;
        scrollStep = 238;
        dirtyFlag = false;
        defaultSound = 10;
        playDelayed = false;
        restartFlag = false;
        hardReset = false;
        flagQ = false;
        hardMode = false;
        flagS = false;
        iconMap = new byte[]{0, 8, 7, 3, 10, 11, 1, 2, 4, 5, 6, 9};
        byteMap = new byte[]{0, 7, 1, 8, 3, 9, 2, 14, 21, 15, 22, 16, 23, 17, 28, 35, 29, 36, 30, 37, 31, 4, 11, 5, 12,
                6, 13, 10, 24, 18, 25, 19, 26, 20, 27, 38, 32, 39, 33, 40, 34, 41, 42, 49, 43, 50, 44, 51, 45, 56, 63,
                57, 64, 59, 65, 58, 77, 72, 78, 71, 79, 73, 70, 52, 46, 53, 47, 54, 48, 55, 66, 60, 67, 61, 68, 62, 69,
                74, 81, 75, 82, 76, 83, 80};
        operatorOn = false;
        flagV = false;
        spareW = 3;
        stars = new byte[84];
        unlockedFlags = new boolean[84];
        starValues = new byte[84];
        stageUnlocked = new byte[84];
        stageRank = new byte[84];
        slotData = new byte[3];
        lastSlotA = -1;
        lastSlotB = -1;
        iapEnabled = false;
        purchaseChecked = false;
        codeOk = false;
        codeEntry = false;
        checkedFlag = false;
        codeReady = false;
        purchaseLabels = new String[8];
        purchaseValues = new int[8];
        menuAction = -1;
        lastAction = -1;
        typedDigits = new int[5];
        dialAnim = null;
        recordKeys = new String[]{"rmsSMS", "Cm1zY2", "rmsPackageId", "rmsAvailableProfiles", "rmsRedeemUnlocked",
                "rmsItemType", "rmsUnlocked", "rmsMoneySpent", "rmsCurrentRegion", "rmsCurrentCarrier"};
        allLevelsUnlocked = false;
        defaultLevels = new int[]{129, 129, 129, 129, 129, 129, 129, 129, 129, 129, 129, 129, 129, 129, 129};
        resourcePaths = new String[]{"/9", "/16", "/10", "/17", "/9", "/16", "/9", "/16", "/9", "/16", "/9", "/16",
                "/9", "/16", "/9", "/16", "/13", "/20", "/14", "/21", "/11", "/18", "/12", "/19", "/9", "/16", "/9",
                "/16", "/8", "/15"};
        drawFlag = 1;
        valuesA = new int[4];
        valuesB = new int[4];
        valuesC = new int[4];
        valuesD = new int[4];
        valuesE = new int[4];
        spareFlagG = false;
        actorPool = new Actor[10];
        cheatsEnabled = false;
        hudTableA = new int[]{0, 1, -1, -1, -1, -1, -1, -1, -1, 6, -1, -1, -1, -1, -1, 3, 3, -1, -1, -1, -1, -1, 2, -1,
                -1, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, -1, -1, -1, -1};
        int[][] frameTriples = {{0, 0, 0}, {0, 1, 1}, {0, 2, 2}, {0, 3, 3}, {7, 0, 0}, {7, 1, 1}, {7, 2, 2},
                {7, 3, 3}, {8, 0, 0}, {8, 1, 1}, {8, 2, 2}, {8, 3, 3}};
        (new int[1])[0] = -1;
        int[] emptyTriple = {-1, -1, -1};
        int[] emptyQuad = {-1, -1, -1, -1};
        hudTableB = new int[]{0, -1, -1, -1, 4, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 6, -1,
                -1, 10, -1, 9, 11, -1, -1, -1, 14, 16, -1, 15, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        hudTableC = new int[]{-1, 16, -1, -1, -1, -1, -1};
        actors = new Actor[350];
        activeActors = new Actor[50];
        actorsC = new Actor[50];
        bonusLocked = false;
        spareFlagI = false;
        keyTimers = new int[20];
        cheatKeyMasks = new int[]{524288, 2, 8, 128, 512, 524288};
        // The order of entries fixes the case numbers that tick handles when an entry is selected.
        cheatNames = new String[]{"Fast Move", "invincible", "more credits/cash", "pause time limit",
                "kill all enemy", "unlock all level", "Level Complete", "Show Rect", "Show Phy", "Show Fps",
                "unLock weapon,# switch", "Level Failed", "chapter all stars(used Challenge screen)"};
        cheatDefaults = new boolean[]{true, true, false, true, false, false, false, true, true, true, true, false,
                false};
        cheatLocked = new boolean[]{true, false, false, false, true, false, true, true, true, false, true, true,
                false};
        cheatMessage = null;
        cheatMenuOpen = false;
        cheatArmed = false;
        pendingLoad = false;
        cheatPickAnim = false;
        forceMaxRating = false;
        cheatVisibleRows = 9;
        spareAP = 7;
        scrollMode = 0;
        spareAT = 1;
        rowCounts = new int[]{6, 6, 9, 2, 4, 4, 4, 4, 4, 2, 4, 6, 4, 6, 2, 6, 2};
        int[] stageTimes = {540, 810, 1080};
        int[] stageSeeds = {-1027423550, -1229539658, -2021161081};
        stats = new int[8];
        playMusic = true;
        soundsOn = false;
        musicOn = false;
        sfxOn = false;
        lastSoundTime = -1L;
        mimeTypes = new String[43];
        soundStreams = new ByteArrayInputStream[43];
        byte[][] itemPairs = {{1, 0}, {1, 1}, {2, 2}, {3, 3}, {10, 4}, {11, 4}, {12, 4}, {13, 4}, {9, 5}, {10, 6},
                {11, 6}, {12, 6}, {13, 6}};
        // Starting balance, which a new game also restores.
        credits = 3500;
        revives = 1;
        levelScores = new byte[70];
        levelTimes = new byte[25];
        lastCursorA = -1;
        lastCursorB = -1;
        ammo = new int[11];
        itemSlotA = -1;
        itemSlotB = -1;
        itemSlotC = -1;
        itemSlotD = -1;
        itemFlag = false;
        itemIndex = -1;
        activeItem = -1;
        activeItemB = -1;
        itemChecked = false;
        touchX = -1;
        touchY = -1;
        touchDown = false;
        needsRefresh = true;
        lastItemA = -1;
        lastItemB = -1;
        spareFlagAo = false;
        spareFlagAp = false;
        spareFlagAq = false;
        spareBL = -1;
        autoSaveFlag = false;
        waveTimer = -1;
        lastLevel = -1;
        pendingText = null;
        lastScreenId = -1;
        flagAs = false;
        shopAnim = null;
        labelPrefix = " ";
        lastLabelId = -1;
        shopOpen = false;
        shortSlots = new short[30];
        intSlots = new int[30];
        gridSize = 8;
        maxFollowers = 5;
        followers = new Actor[5];
        int[] waveSizes = {30, 50, 20};
        initialMarks = new int[]{45};
    }

    /**
     * Routes an event to the handler of currentScreen. Exceptions from any handler are swallowed,
     * so a failing step does not stop the loop. After the handler, a draw event with needsRedraw
     * set uses up one unit of the lives redraw budget.
     */
    private void handleScreenEvent(int event) {
        try {
            switch (currentScreen) {
                case 1:
                    if (event == 0) {
                        // Boot: sets the resource root and text encoding, allocates the 20
                        // rasterizer slots and 39 empty layout sets, and loads layout set 4 before
                        // anything else.
                        MathUtil.setResourcePath("/1");
                        MathUtil.setEncoding("UTF-8");
                        sprites = new Rasterizer[20];
                        spriteFrames = new short[39][][];
                        frameDataCopy = new short[39][][];
                        frameCounts = new int[39];
                        // Each layout set starts empty, with its frame counter one below
                        // MathUtil.frameTicks.
                        for (int i = 0; i < 39; i++) {
                            spriteFrames[i] = null;
                            frameDataCopy[i] = null;
                            frameCounts[i] = MathUtil.frameTicks - 1;
                        }
                        loadSpriteSet(4, true, true);
                        soundsOn = false;
                        savedFlagA = false;
                        inputBlocked = false;
                        languageId = 10;
                        try {
                            // A missing property makes getAppProperty return null and equals
                            // throw, so the catch turns IAP off.
                            iapEnabled = MathUtil.midlet.getAppProperty("IAP-EnableIAP").equals("1");
                        } catch (Exception e) {
                            iapEnabled = false;
                        }
                        try {
                            hasBlood = !MathUtil.midlet.getAppProperty("HAS-BLOOD").equals("0");
                        } catch (Exception e) {
                            hasBlood = true;
                        }
                    }
                    if (event == 1) {
                        // Boot does nothing on its first update except move to the logo screen 2.
                        GameEngine.changeScreen(2);
                    }
                    if (event == 4) {
                        inputBlocked = false;
                    }
                    if (event == 5) {
                        inputBlocked = true;
                    }
                    break;
                case 2:
                    if (event == 0) {
                        // The logo is drawn centred on the 240 x 320 screen on entry and again on
                        // every draw event.
                        logoImage = Image.createImage("/logo.png");
                        MathUtil.graphics.setColor(0);
                        MathUtil.graphics.fillRect(0, 0, 240, 320);
                        MathUtil.graphics.drawImage(logoImage, (240 - Layout.LOGO_WIDTH) / 2,
                                (320 - Layout.LOGO_HEIGHT) / 2, 0);
                        // Any URL-OPERATOR value other than "0" enables the operator link offered
                        // after the ending.
                        if (MathUtil.midlet.getAppProperty("URL-OPERATOR").equals("0")) {
                            operatorOn = false;
                        } else {
                            operatorOn = true;
                        }
                    }
                    if (event == 1) {
                        // Runs the purchase check once while IAP is on. Text pack 4 for the
                        // language is loaded only for the check and unloaded straight after;
                        // checkPurchases sets checkedFlag when it has built the labels.
                        if (!checkedFlag && iapEnabled) {
                            MathUtil.loadTextPack(new StringBuffer().append("/")
                                    .append(MathUtil.getLanguageCode(languageId)).toString(), 4);
                            checkPurchases(MathUtil.getIapState());
                            MathUtil.unloadTextPack(4);
                        }
                        // Half a second into the logo, sprite slot 16 is loaded from pack /5;
                        // logoDrawn limits this to one load.
                        if (elapsedTicks > 500 && !logoDrawn) {
                            if (sprites == null) {
                                sprites = new Rasterizer[20];
                            }
                            MathUtil.openPack("/5");
                            sprites[16] = GameEngine.loadRasterizer(3, false, false);
                            MathUtil.closePack();
                            logoDrawn = true;
                        }
                        // After four seconds the loading screen runs startup phase 0 and then
                        // shows splash screen 3.
                        if (elapsedTicks > 4000) {
                            targetScreen = 3;
                            loadPhase = 0;
                            GameEngine.changeScreen(4);
                        }
                    }
                    if (event == 2) {
                        MathUtil.graphics.setColor(0);
                        MathUtil.graphics.fillRect(0, 0, 240, 320);
                        MathUtil.graphics.drawImage(logoImage, (240 - Layout.LOGO_WIDTH) / 2,
                                (320 - Layout.LOGO_HEIGHT) / 2, 0);
                    }
                    if (event == 3) {
                        logoImage = null;
                        // Leaving the logo selects slot 0 and variant 1 before calling
                        // GameEngine.finishSplash.
                        currentSlot = 0;
                        screenVariant = 1;
                        GameEngine.finishSplash();
                    }
                    break;
                case 3:
                    runSplash(event);
                    break;
                case 4:
                    GameEngine.runLoadingScreen(this, event);
                    break;
                case 7:
                    GameEngine.runChapterMap(event);
                    break;
                case 8:
                    GameEngine.runStageSelect(event);
                    break;
                case 9:
                    runTitleMenu(event);
                    break;
                case 11:
                    runOptions(event);
                    break;
                case 13:
                    runGameMenu(event);
                    break;
                case 16:
                    runHelp(event);
                    break;
                case 18: {
                    // Entering gameplay allows music again, sets the pause soft key, and loads
                    // text pack 0. delayTimer starts a 30-update wait before the level track
                    // plays.
                    if (event == 0) {
                        playMusic = true;
                        shopOpen = true;
                        flagV = true;
                        if (!bossSpawned) {
                            lastLevel = -1;
                        }
                        GameEngine.setTransition(0);
                        delayTimer = 30;
                        GameEngine.setSoftKeys(-1, -2, false);
                        MathUtil.loadTextPack(new StringBuffer().append("/")
                                .append(MathUtil.getLanguageCode(languageId)).toString(), 0);
                        loadPhase = 3;
                        pendingReward = false;
                    }
                    if (event == 1) {
                        // The level track starts once, on the update where delayTimer reaches 1
                        // (29 updates after entry), when a restart asked for it through
                        // playDelayed or the screen was just entered through playMusic.
                        if (--delayTimer == 1 && (playDelayed || playMusic)) {
                            playSoundEffect(defaultSound);
                            playDelayed = false;
                            playMusic = false;
                        }
                        // Once the boss has appeared, the pause key or a resume leads straight to
                        // the pause menu and skips this frame's world update.
                        if (bossSpawned && (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_LEFT)
                                || resumed && !inputBlocked)) {
                            inputBlocked = true;
                            GameEngine.changeScreen(13);
                            break;
                        }
                        updateBlock: {
                            // While an effect runs, the right soft key skips a locked script that
                            // has more pending. The script is unlocked and set waiting, the effect
                            // is finished and dropped, and leaving updateBlock skips this frame's
                            // world update.
                            if (activeEffect != null) {
                                activeEffect.update();
                                if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_RIGHT) && scriptRunner != null
                                        && scriptRunner.locked
                                        && scriptRunner.hasPending) {
                                    GameEngine.clearKeys();
                                    playSoundEffect(25);
                                    scriptRunner.unlock();
                                    scriptRunner.waiting = true;
                                    activeEffect.finish();
                                    activeEffect = null;
                                    break updateBlock;
                                }
                                if (!activeEffect.isActive()) {
                                    activeEffect = null;
                                }
                            }
                            // Debug fast move. A held direction scrolls the camera 20 px and moves
                            // the hero by 5120 world units, which is 20 px at 256 units per pixel.
                            // The hero is then clamped into the visible 240 x 320 area. cameraY
                            // pairs with player.x and cameraX with player.y.
                            if (cheatFastMove) {
                                if (GameEngine.isKeyHeld(1028)) {
                                    cameraX -= 20;
                                    if (player != null) {
                                        player.y -= 5120;
                                    }
                                } else if (GameEngine.isKeyHeld(2304)) {
                                    cameraX += 20;
                                    if (player != null) {
                                        player.y += 5120;
                                    }
                                } else if (GameEngine.isKeyHeld(4112)) {
                                    cameraY -= 20;
                                    if (player != null) {
                                        player.x -= 5120;
                                    }
                                } else if (GameEngine.isKeyHeld(8256)) {
                                    cameraY += 20;
                                    if (player != null) {
                                        player.x += 5120;
                                    }
                                }
                                if (player != null) {
                                    player.x = ShopLogic.clampValue(player.x, cameraY << 8, cameraY + 240 << 8);
                                    player.y = ShopLogic.clampValue(player.y, cameraX << 8, cameraX + 320 << 8);
                                }
                                // drawFlag is forced to 0 while the world and camera update in
                                // fast-move mode, and restored afterwards.
                                int savedDrawFlag = drawFlag;
                                drawFlag = 0;
                                GameEngine.updateWorld();
                                GameEngine.updateCamera();
                                drawFlag = savedDrawFlag;
                            } else {
                                // Normal update order: counters reset when spawnTimer runs out,
                                // then the world, the hero's bounds (1, 0, 2) and tile flag, the
                                // camera and the effects run. The camera therefore follows the
                                // hero's new position in the same frame.
                                if (--spawnTimer <= 0) {
                                    ShopLogic.resetCounters();
                                }
                                GameEngine.updateWorld();
                                if (player != null && !player.isHidden()) {
                                    ObjectLogic.updateBounds(player, 1);
                                    ObjectLogic.updateBounds(player, 0);
                                    ObjectLogic.updateBounds(player, 2);
                                    player.updateTileFlag();
                                }
                                GameEngine.updateCamera();
                                GameEngine.updateEffects();
                                // Objective logic runs only once progressFlag is set.
                                if (progressFlag) {
                                    ShopLogic.updateFloatingTexts();
                                    // Defend, rescue and hunt levels end the session when
                                    // autoSaveFlag is set and every objective is done.
                                    if ((GameEngine.isDefendLevel() || GameEngine.isRescueLevel()
                                            || GameEngine.isHuntLevel()) && autoSaveFlag
                                            && ShopLogic.areAllObjectsDone()) {
                                        ShopLogic.resetSession();
                                    }
                                    // In ordinary play the boss may appear, or sub-level 26 drains
                                    // health. Timed, escort and sub-level 22 play adds the frame
                                    // time to idleTimerA instead. Cutscenes, dialogs, boss fights,
                                    // survival, ending and sub-level 10 add it only while the
                                    // focus actor is in state 2.
                                    if (!GameEngine.isCutscenePlaying() && !GameEngine.isDialogOpen() && subLevel != 10
                                            && !GameEngine.isBossFight() && !GameEngine.isSurvivalLevel()
                                            && !GameEngine.isLevelEnding()) {
                                        if (!GameEngine.isTimedLevel() && subLevel != 22
                                                && !GameEngine.isEscortLevel()) {
                                            if (GameEngine.isObjectiveDone() && GameEngine.isCombatLevel()) {
                                                // In a finished combat level with spareFlagAq set,
                                                // no enemies left and no bonus actor, the boss spawn
                                                // runs once; bossSpawned keeps it from repeating.
                                                if (spareFlagAq && ShopLogic.hasNoEnemiesLeft() && bonusActor == null
                                                        && !bossSpawned) {
                                                    playSoundEffect(19);
                                                    bossSpawned = true;
                                                    ShopLogic.setScreenState(1024, 0, 32);
                                                }
                                            } else if (subLevel == 26 && player != null && --damageTimer <= 0
                                                    && MathUtil.frameTicks % 8 == 0) {
                                                if (!cheatInvincible) {
                                                    player.stats[4] -= 10;
                                                }
                                                if (player.stats[4] <= 0) {
                                                    player.setHeroState(71);
                                                }
                                            }
                                        } else {
                                            idleTimerA += MathUtil.deltaMs;
                                        }
                                    } else if (Actor.focusActor != null && Actor.focusActor.state == 2) {
                                        idleTimerA += MathUtil.deltaMs;
                                    }
                                    tickCounter++;
                                    // The order of this condition matters. stageClock advances
                                    // only while the game is not over, the hint is shown, no bonus
                                    // lock is set and no effect runs. When it reaches 120000 ms
                                    // (two minutes) in slot 1, a combat, collect or escort session
                                    // ends.
                                    if (!gameOverFlag && hintShown && !bonusLocked && activeEffect == null
                                            && (stageClock += MathUtil.deltaMs) >= 120000 && currentSlot == 1
                                            && (GameEngine.isCombatLevel() || GameEngine.isCollectLevel()
                                            || GameEngine.isEscortLevel())) {
                                        ShopLogic.resetSession();
                                    }
                                }
                                // Spawns run on every normal frame, including before progressFlag
                                // is set.
                                updateSpawns();
                                // One step of the fade counter; see scrollMode for the modes.
                                switch (scrollMode) {
                                    case 1:
                                        if (--scrollCounter <= 0) {
                                            scrollCounter = 0;
                                            scrollMode = 0;
                                        }
                                        break;
                                    case 2:
                                        if (++scrollCounter >= scrollTarget) {
                                            scrollCounter = scrollTarget;
                                        }
                                        break;
                                    case 3:
                                        if (--scrollCounter <= 0) {
                                            scrollCounter = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // The pause key or a fresh resume opens the pause menu (screen 13).
                        // inputBlocked stops the same resume from opening it again.
                        if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_LEFT) || resumed && !inputBlocked) {
                            playSoundEffect(25);
                            inputBlocked = true;
                            GameEngine.changeScreen(13);
                        }
                        // Revive. With health above 0 and at most half the maximum, outside
                        // cutscenes, escort levels and dying, the right soft key calls
                        // ShopLogic.addGold(-1) when a revive is left. It refills health, grants
                        // invulnerability and saves credits and revives; with none left it only
                        // plays sound 24. drawHud shows the matching hint under the same
                        // condition.
                        if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_RIGHT) && player != null && player.stats[4] > 0
                                && player.stats[4] <= player.stats[3] / 2 && !GameEngine.isCutscenePlaying()
                                && !GameEngine.isEscortLevel() && !GameEngine.isPlayerDying()) {
                            if (revives >= 1) {
                                ShopLogic.addGold(-1);
                                player.stats[4] = player.stats[3];
                                player.setInvulnerable(ShopLogic.getTableEntry(3, 0, 3));
                                saveGameData(5);
                                playSoundEffect(19);
                            } else {
                                playSoundEffect(24);
                            }
                        }
                    }
                    // The cheat menu replaces the game view, so the game is not drawn beneath it.
                    if (event == 2 && !cheatMenuOpen) {
                        GameEngine.drawGame(this);
                    }
                    if (event == 4) {
                        inputBlocked = false;
                    }
                    if (event == 5) {
                        inputBlocked = true;
                    }
                    break;
                }
                case 19:
                    runCredits(event);
                    break;
                case 20:
                    runStatus(event);
                    break;
                case 22:
                    GameEngine.runResultScreen(this, event);
                    break;
                case 26:
                    runRestartConfirm(event);
                    break;
                case 28:
                    runEnding(event);
                    break;
                case 31:
                    GameEngine.runPurchaseScreen(event);
                    break;
                case 35:
                    runHighScores(event);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        if (event == 2 && needsRedraw && lives > 0) {
            lives--;
        }
    }

    /**
     * Starts on the boot screen with no previous or pending screen, and needsInit makes the first
     * tick send enter event 0. scrollTimer starts at -2000 because the text code treats negative
     * times as 0, so scrolling text waits two seconds. The initial marks are copied into
     * Rasterizer, and the sound worker thread starts.
     */
    GameScreen(Object owner, Object display) {
        super(owner, display);
        currentScreen = 1;
        previousScreen = -1;
        pendingScreen = -1;
        screenChanged = false;
        needsInit = true;
        frameCount = 0;
        elapsedTicks = 0;
        scrollTimer = -2000;
        int length;
        Rasterizer.setMarkCount(length = initialMarks.length);
        for (int i = 0; i < length; i++) {
            Rasterizer.setMark(i, initialMarks[i]);
        }
        worker = new SoundPlayer();
        new Thread(worker).start();
    }

    /**
     * Draws one frame: the current screen's draw event, an open dialog's soft keys, the debug menu
     * and the FPS meter. Exceptions are printed instead of passed on.
     */
    final void renderFrame() {
        try {
            // With a dialog open, the screen is drawn only after a change or a resume. The
            // dialog's soft keys are drawn over it, and the screen's own labels are put back
            // afterwards.
            if (inGame) {
                if (needsRepaint || resumed) {
                    handleScreenEvent(2);
                    int savedLeftKey = leftSoftKey;
                    int savedRightKey = rightSoftKey;
                    boolean savedDialog = softKeysDialog;
                    if (gameMode == 1) {
                        GameEngine.setSoftKeys(-1, -6, true);
                    } else {
                        GameEngine.setSoftKeys(-1, -6, true);
                        // Messages (gameMode 0) also draw element 0 of layout set 4.
                        drawSpriteFrame(4, 0, 0, 0);
                    }
                    GameEngine.drawSoftKeys();
                    GameEngine.setSoftKeys(savedRightKey, savedLeftKey, savedDialog);
                    needsRepaint = true;
                }
            } else {
                handleScreenEvent(2);
                GameEngine.drawSoftKeys();
                needsRepaint = true;
            }
            Graphics graphics = MathUtil.graphics;
            if (sprites != null) {
                Rasterizer rasterizer = sprites[3];
                // A small reminder shows at the top centre once the key sequence has armed the
                // menu.
                if (cheatArmed && !cheatMenuOpen) {
                    graphics.drawString("* open cheat", 120, 0, 17);
                }
                // Debug menu: a black screen with up to cheatVisibleRows names from
                // cheatMenuScroll. The cursor row uses palette 4, and entries locked outside
                // gameplay use palette 2. Toggles show YES or NO from their bit in cheatFlags.
                if (cheatMenuOpen) {
                    MathUtil.setColor(0);
                    MathUtil.fillRect(0, 0, 240, 320);
                    int rows = cheatNames.length < cheatVisibleRows ? cheatNames.length : cheatVisibleRows;
                    if (rasterizer != null) {
                        for (int i = 0; i < rows; i++) {
                            rasterizer.setPalette(0);
                            if (i == cheatMenuCursor) {
                                rasterizer.setPalette(4);
                            }
                            if (cheatLocked[cheatMenuScroll + i] && currentScreen != 18) {
                                rasterizer.setPalette(2);
                            }
                            rasterizer.drawString(graphics, cheatNames[i + cheatMenuScroll], 10, 20 + i * 20, 20);
                            if (cheatDefaults[cheatMenuScroll + i]) {
                                if ((cheatFlags & 1 << cheatMenuScroll + i) != 0) {
                                    rasterizer.drawString(graphics, "YES", 190, 20 + i * 20, 20);
                                } else {
                                    rasterizer.drawString(graphics, "NO", 190, 20 + i * 20, 20);
                                }
                            }
                        }
                        rasterizer.setPalette(0);
                        rasterizer.drawString(graphics, "BACK", 238, 318, 40);
                    }
                    // The arrows mark further entries below or above the window.
                    if (cheatMenuScroll + cheatVisibleRows - 1 < cheatNames.length - 1) {
                        graphics.setColor(16777215);
                        MathUtil.drawArrow(graphics, 315, 300, 300);
                    }
                    if (cheatMenuScroll != 0) {
                        graphics.setColor(16777215);
                        MathUtil.drawArrow(graphics, 5, 20, 20);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The meter updates about once a second; for example, 31 frames over 1033 ms gives 1000 *
        // 31 / 1033 = 30.
        if (showFps) {
            fpsFrames++;
            long now;
            if ((now = System.currentTimeMillis()) - fpsStartTime > 1000L) {
                fpsValue = 1000 * fpsFrames / (int) (now - fpsStartTime);
                fpsFrames = 0;
                fpsStartTime = now;
            }
            MathUtil.setClip(0, 0, 240, 320);
            MathUtil.graphics.setColor(16711935);
            MathUtil.graphics.drawString(new StringBuffer().append("FPS = ").append(fpsValue).toString(), 5, 150, 20);
        }
    }

    /**
     * One game update. The order is: stall check, redraw budget, pending screen switch (leave,
     * then enter), key edges and timers, debug menu, then the dialog or the screen's update event,
     * and finally the frame counters. Presses collected since the previous tick become justPressed
     * here, so handlers see each press for exactly one tick.
     */
    public final void tick() {
        tickCount++;
        lastDelta = MathUtil.deltaMs;
        long now = System.currentTimeMillis();
        // A gap of more than three seconds between ticks is handled like a pause and resume, so
        // sounds stop and the screen gets events 5 and 4.
        if (lastTickTime != 0L && now - lastTickTime > 3000) {
            hideNotify();
            showNotify();
            lastTickTime = 0L;
        }
        lastTickTime = System.currentTimeMillis();
        // Refills the redraw budget; screen 7 gets 10 draws instead of 3.
        if (lives <= 3 && currentScreen > 1 && GameEngine.getNumericKeys() != -1 || MathUtil.forceRedraw) {
            if (activeEffect == null) {
                needsRedraw = true;
            }
            lives = 3;
            if (currentScreen == 7) {
                lives = 10;
            }
        }
        // The leave event reaches the old screen before currentScreen changes, so the old screen
        // can still store its cursor and release its layouts.
        if (screenChanged) {
            handleScreenEvent(3);
            screenChanged = false;
            needsInit = true;
            previousScreen = currentScreen;
            currentScreen = pendingScreen;
            pendingScreen = -1;
        }
        // Each new screen starts with frameCount and elapsedTicks at 0 and receives enter event 0
        // in the same tick.
        if (needsInit) {
            needsInit = false;
            frameCount = 0;
            elapsedTicks = 0;
            handleScreenEvent(0);
        }
        if (resumed) {
            GameEngine.clearKeys();
        }
        // Each set bit of the previous tick's justPressed restarts that key's timer; for example,
        // 0b1010 resets timers 1 and 3.
        if (justPressed != 0) {
            lastJustPressed = justPressed;
            ticksSinceChange = 0;
            int keys = justPressed;
            int bit = 0;
            while (keys != 0) {
                if (keys % 2 == 1) {
                    keyTimers[bit] = 0;
                }
                keys >>= 1;
                bit++;
            }
        }
        for (int i = 0; i < 20; i++) {
            keyTimers[i]++;
        }
        ticksSinceChange++;
        // holdTicks restarts at -1 whenever the set of held keys changes, and counts up while any
        // key was held. It therefore measures how long the current combination has been held.
        if (prevPressed != pressedPending) {
            holdTicks = -1;
        }
        if (prevPressed != 0) {
            holdTicks++;
        }
        prevPressed = pressedPending;
        // A key pressed and released within the same interval is not reported in justPressed.
        // pressedNow is cleared for the next interval.
        justPressed = pressedNow & ~releasedKeys;
        pressedPending &= ~releasedKeys;
        pressedNow = 0;
        // The debug menu responds only while the purchase check has not succeeded.
        if (!purchaseChecked) {
            if (currentScreen != 18) {
                cheatPickAnim = false;
            }
            // A fixed key sequence arms the debug menu.
            if (GameEngine.isKeyPressed(cheatKeyMasks[cheatKeyIndex])) {
                // The six presses must arrive in order, and any other press resets the index.
                // Completing the sequence toggles cheatArmed.
                if (++cheatKeyIndex >= cheatKeyMasks.length) {
                    cheatKeyIndex = 0;
                    cheatArmed = !cheatArmed;
                }
            } else if (justPressed != 0) {
                cheatKeyIndex = 0;
            }
            // While the menu is armed, the star key opens or closes it.
            if (cheatArmed && GameEngine.isKeyPressed(GameEngine.KEY_STAR)) {
                cheatMenuOpen = !cheatMenuOpen;
            }
            if (cheatMenuOpen) {
                // Up moves the cursor and scrolls the window at the top. From the first entry it
                // wraps to the last; with 13 names and 9 rows the wrap sets cursor 8 and scroll 4,
                // which is entry 12. Locked entries are skipped outside gameplay.
                if (GameEngine.isKeyPressed(1028)) {
                    int selected;
                    do {
                        if (--cheatMenuCursor < 0) {
                            if (cheatMenuScroll > 0) {
                                cheatMenuScroll--;
                                cheatMenuCursor = 0;
                            } else {
                                cheatMenuCursor = cheatNames.length > cheatVisibleRows ? cheatVisibleRows - 1
                                        : cheatNames.length - 1;
                                if ((cheatMenuScroll = cheatNames.length - cheatVisibleRows) < 0) {
                                    cheatMenuScroll = 0;
                                }
                            }
                        }
                        selected = cheatMenuScroll + cheatMenuCursor;
                    } while (cheatLocked[selected] && currentScreen != 18);
                } else if (GameEngine.isKeyPressed(2304)) {
                    int selected;
                    do {
                        if (++cheatMenuCursor >= cheatVisibleRows) {
                            cheatMenuCursor = cheatVisibleRows - 1;
                            cheatMenuScroll++;
                        }
                        if (cheatMenuScroll + cheatMenuCursor >= cheatNames.length) {
                            cheatMenuCursor = 0;
                            cheatMenuScroll = 0;
                        }
                        selected = cheatMenuScroll + cheatMenuCursor;
                    } while (cheatLocked[selected] && currentScreen != 18);
                } else if (GameEngine.isKeyPressed(16416)) {
                    int selected = cheatMenuScroll + cheatMenuCursor;
                    if (cheatLocked[selected] && currentScreen == 18 || !cheatLocked[selected]) {
                        int mask = 1 << selected;
                        if ((cheatFlags & mask) != 0) {
                            cheatFlags &= ~mask;
                        } else {
                            cheatFlags |= mask;
                        }
                        int cheat;
                        switch (cheat = cheatMenuScroll + cheatMenuCursor) {
                            case 0:
                                if (currentScreen == 18) {
                                    // Turning fast move off stops the hero and restores the idle
                                    // animation. It restores the draw layer that matches the tile
                                    // under the hero: 20 for result 1, or 70 with flag 0x200 for
                                    // 12. It also clears aim, path and target, so normal control
                                    // starts from rest.
                                    if (!(cheatFastMove = !cheatFastMove)) {
                                        player.dx = 0;
                                        player.dy = 0;
                                        player.playFacingAnim(3, -1);
                                        int weaponType;
                                        if ((weaponType = player.updateTileFlag()) == 1) {
                                            player.setDrawLayer(20);
                                            player.flags &= ~0x200;
                                        } else if (weaponType == 12) {
                                            player.setDrawLayer(70);
                                            player.flags |= 0x200;
                                        }
                                        Hero.resetScrollBounds();
                                        player.aimTarget = null;
                                        player.path = null;
                                        targetActor = null;
                                    }
                                    cheatMessage = cheatNames[cheat];
                                    if (!cheatFastMove) {
                                        cheatMessage = new StringBuffer().append(cheatMessage).append(" disable")
                                                .toString();
                                    }
                                }
                                break;
                            case 1:
                                cheatInvincible = !cheatInvincible;
                                cheatMessage = cheatNames[cheat];
                                if (!cheatInvincible) {
                                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable")
                                            .toString();
                                }
                                break;
                            case 2:
                                // Adds coins and gold in one step.
                                ShopLogic.addCoins(999999);
                                ShopLogic.addGold(99999);
                                break;
                            case 3:
                                cheatPauseTime = !cheatPauseTime;
                                break;
                            case 4:
                                GameUtil.damageAllEnemies();
                                break;
                            case 5:
                                // Unlocks every level and saves that with mode 2.
                                cheatMessage = cheatNames[cheat];
                                allLevelsUnlocked = true;
                                pendingLoad = true;
                                progressFlag = true;
                                rewardCount = 6;
                                saveGameData(2);
                                break;
                            case 6:
                                // Completes the current level: the next stage unlocks and the
                                // session ends. Outside the tutorial, forceMaxRating makes
                                // runStatus award 5 stars.
                                if (currentScreen == 18) {
                                    cheatMessage = cheatNames[cheat];
                                    ShopLogic.unlockNextStage();
                                    ShopLogic.resetSession();
                                    if (!GameEngine.isTutorialLevel()) {
                                        forceMaxRating = true;
                                        pendingReward = true;
                                        gameOverFlag = true;
                                    }
                                }
                                break;
                            case 7:
                                cheatRectView = !cheatRectView;
                                cheatMessage = cheatNames[cheat];
                                if (!cheatRectView) {
                                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable")
                                            .toString();
                                }
                                break;
                            case 8:
                                cheatPhysView = !cheatPhysView;
                                cheatMessage = cheatNames[cheat];
                                if (!cheatPhysView) {
                                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable")
                                            .toString();
                                }
                                break;
                            case 9:
                                showFps = !showFps;
                                cheatMessage = cheatNames[cheat];
                                if (!showFps) {
                                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable")
                                            .toString();
                                }
                                break;
                            case 10:
                                if (currentScreen == 18) {
                                    cheatPickAnim = !cheatPickAnim;
                                    cheatMessage = cheatNames[cheat];
                                    if (player != null) {
                                        player.unlockAllWeapons();
                                    }
                                }
                                break;
                            case 11:
                                if (currentScreen == 18) {
                                    cheatMessage = cheatNames[cheat];
                                    ShopLogic.resetSession();
                                }
                                break;
                            case 12:
                                // On the stage select screen, gives every stage of the current
                                // chapter 5 stars and unlocks it. It then saves stars and unlock
                                // state and recounts starTotal.
                                if (currentScreen == 8) {
                                    for (int i = 0; i < GameEngine.CHAPTER_STAGES; i++) {
                                        byte stage = GameEngine.getStageIndex(mapIndex, i);
                                        stars[stage] = 5;
                                        stageUnlocked[stage] = 1;
                                        unlockedFlags[stage] = true;
                                    }
                                    saveGameData(4);
                                    saveGameData(10);
                                    starTotal = GameEngine.countStars();
                                }
                                break;
                            default:
                                break;
                        }
                        // Toggle entries keep the menu open. One-shot actions close it and clear
                        // the keys, so the press does not reach the game.
                        if (!cheatDefaults[selected]) {
                            cheatMenuOpen = false;
                            GameEngine.clearKeys();
                        }
                    }
                    // Any menu key refreshes the redraw budget.
                    needsRedraw = true;
                    lives = 3;
                } else if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_RIGHT)) {
                    cheatMenuOpen = false;
                    needsRedraw = true;
                    lives = 3;
                    GameEngine.clearKeys();
                }
            }
        }
        if (!cheatMenuOpen) {
            if (inGame) {
                if (transitionState != -1) {
                    // With a question open, key mask 3332 switches between its two answers.
                    if (gameMode == 1 && GameEngine.isKeyPressed(3332)) {
                        selectedIndex = (selectedIndex + 1) % 2;
                        needsRepaint = true;
                        playSoundEffect(26);
                    }
                    // Confirming plays sound 25 for the second answer or for text 281, and 24
                    // otherwise, then starts the closing transition.
                    if (GameEngine.isKeyPressed(49184)) {
                        needsRefresh = true;
                        if (selectedIndex != 1 && levelId != 281) {
                            playSoundEffect(24);
                        } else {
                            playSoundEffect(25);
                        }
                        // With effects on, the thread sleeps 1.2 s so the answer sound is heard
                        // before the transition starts.
                        if (sfxOn) {
                            try {
                                Thread.sleep(1200L);
                            } catch (Exception e) {
                            }
                        }
                        transitionType = 3;
                        selectionPending = true;
                        GameEngine.setTransition(-1);
                        transitionTime = 0L;
                        needsUpdateA = true;
                        needsUpdateB = true;
                    }
                }
                // On dialogs 46, 41, 45 and the message 98, music 1 restarts once musicResumeTimer
                // drops below 333 ms if nothing is playing. Frames of a second or longer are not
                // counted, so a long stall does not use up the countdown.
                if ((levelId == 46 || levelId == 41 || levelId == 45 || gameMode == 0 && dialogText == getText(98))
                        && musicResumeTimer > 0 && MathUtil.deltaMs < 1000) {
                    if (musicResumeTimer < 333 && musicOn && !isPlayerActive()) {
                        playSound(1, 0);
                    }
                    musicResumeTimer -= MathUtil.deltaMs;
                }
                // Messages close on the left soft key after a half-second pause.
                if (gameMode == 0 && GameEngine.isKeyPressed(GameEngine.KEY_SOFT_LEFT)) {
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                    transitionType = 3;
                    selectionPending = true;
                    GameEngine.setTransition(-1);
                    transitionTime = 0L;
                }
                GameEngine.updateTransition();
                // If the transition closed the dialog, the screen's own update runs in the same
                // tick.
                if (!inGame) {
                    handleScreenEvent(1);
                }
            } else {
                handleScreenEvent(1);
            }
            frameCount++;
            elapsedTicks += MathUtil.deltaMs;
            scrollTimer += MathUtil.deltaMs;
            // When the redraw budget is spent, redraws stop until something refills it.
            if (lives == 0) {
                needsRedraw = false;
            }
        }
        // Releases and the resume flag apply to one tick only.
        releasedKeys = 0;
        resumed = false;
    }

    /**
     * On hide, all sounds stop and the screen gets event 5. Flags are set so that showing again
     * redraws everything and is handled as a resume.
     */
    public final void hideNotify() {
        super.hideNotify();
        SoundPlayer.stopAll();
        handleScreenEvent(5);
        helpRedraw = true;
        resumed = true;
        wasHidden = true;
        needsRedraw = true;
        lives = 3;
    }

    /**
     * On show, forces the menus and HUD to refresh, then sends event 4 before setting resumed.
     * Handlers therefore see event 4 first and the resume flag on the next tick.
     */
    public final void showNotify() {
        needsUpdateB = true;
        needsUpdateA = true;
        cursorLastId = -1;
        needsRefresh = true;
        needsReset = true;
        super.showNotify();
        handleScreenEvent(4);
        resumed = true;
    }

    /**
     * Loads from pack /3 the menu music 1 and the sounds 24 and 25, which the menus play on back
     * and on select.
     */
    private static void loadMenuAssets() {
        MathUtil.openPack("/3");
        loadSound(1, false);
        loadSound(24, false);
        loadSound(25, false);
        MathUtil.closePack();
    }

    /**
     * Runs one loading step and advances loadStep; the loading screen calls this repeatedly until
     * loadDone. Steps with no case only advance the counter. Pack opens and closes span several
     * steps (pack /5 opens at step 7 and closes at 11), so the steps must run in order. Exceptions
     * are swallowed, and the step still counts as done.
     */
    public static void loadLevelResources() {
        try {
            if (loadPhase == 0) {
                switch (loadStep) {
                    case 1: {
                        // Startup phase: text packs 0 to 3 for the current language.
                        String path;
                        MathUtil.loadTextPack(path = new StringBuffer().append("/")
                                .append(MathUtil.getLanguageCode(languageId)).toString(), 0);
                        MathUtil.loadTextPack(path, 3);
                        MathUtil.loadTextPack(path, 2);
                        MathUtil.loadTextPack(path, 1);
                        break;
                    }
                    case 7:
                        MathUtil.openPack("/5");
                        pendingSpriteSet = 1;
                        break;
                    case 8:
                        sprites[9] = GameEngine.loadRasterizer(8, true, true);
                        break;
                    case 9:
                        sprites[18] = GameEngine.loadRasterizer(9, true, true);
                        break;
                    case 11:
                        MathUtil.closePack();
                        break;
                    case 20:
                        MathUtil.openPack("/4");
                        break;
                    case 21:
                        // Shared data tables from pack /4. hardMode selects the hard variants
                        // (tables 13 and 14) for the stat and reward tables, while Actor keeps
                        // both stat variants.
                        statTable = (int[]) MathUtil.getData(0);
                        byteTable = (byte[]) MathUtil.getData(12);
                        timeTable = (int[]) MathUtil.getData(1);
                        if (hardMode) {
                            shortTableA = (short[]) MathUtil.getData(13);
                        } else {
                            shortTableA = (short[]) MathUtil.getData(6);
                        }
                        Actor.normalTable = (short[]) MathUtil.getData(6);
                        Actor.hardTable = (short[]) MathUtil.getData(13);
                        shortTableB = (short[]) MathUtil.getData(7);
                        matrixA = (int[][]) MathUtil.getData(9);
                        matrixB = (int[][]) MathUtil.getData(10);
                        matrixC = (int[][]) MathUtil.getData(3);
                        matrixD = (int[][]) MathUtil.getData(4);
                        matrixE = (int[][]) MathUtil.getData(11);
                        lookupTable = (int[][]) MathUtil.getData(2);
                        Actor.damageTable = (int[][]) MathUtil.getData(5);
                        if (hardMode) {
                            rewardTable = (int[]) MathUtil.getData(14);
                        } else {
                            rewardTable = (int[]) MathUtil.getData(15);
                        }
                        shortTableC = (short[]) MathUtil.getData(8);
                        break;
                    case 22:
                        MathUtil.closePack();
                        // Once the data pack is closed, the menu sounds load from /3.
                        loadMenuAssets();
                        break;
                    case 23:
                        // Menu layouts from /23, spread over steps 23 to 26 and closed at 26.
                        MathUtil.openPack("/23");
                        loadSpriteSet(26, false, false);
                        loadSpriteSet(28, false, true);
                        loadSpriteSet(38, false, true);
                        break;
                    case 24:
                        loadSpriteSet(2, false, true);
                        loadSpriteSet(3, false, true);
                        loadSpriteSet(30, false, true);
                        loadSpriteSet(29, false, true);
                        loadSpriteSet(25, false, true);
                        break;
                    case 25:
                        loadSpriteSet(33, false, true);
                        loadSpriteSet(27, false, true);
                        loadSpriteSet(31, false, true);
                        break;
                    case 26:
                        loadSpriteSet(7, false, true);
                        loadSpriteSet(10, false, true);
                        MathUtil.closePack();
                        break;
                    case 27:
                        pendingSpriteSet = 1;
                        break;
                    case 28:
                        MathUtil.openPack("/5");
                        sprites[7] = GameEngine.loadRasterizer(4, true, true);
                        break;
                    case 29:
                        sprites[13] = GameEngine.loadRasterizer(10, true, true);
                        break;
                    case 30:
                        sprites[1] = GameEngine.loadRasterizer(1, true, true);
                        break;
                    case 31:
                        sprites[17] = GameEngine.loadRasterizer(5, true, true);
                        break;
                    case 32:
                        MathUtil.closePack();
                        break;
                    case 33: {
                        MathUtil.openPack("/2");
                        // Slots 3, 4 and 5 share one font Rasterizer and character map, so a
                        // palette set on one applies to all three. The text drawing code restores
                        // the palette after use.
                        sprites[3] = GameEngine.loadRasterizer(1, false, false);
                        sprites[4] = sprites[3];
                        sprites[5] = sprites[3];
                        MathUtil.closePack();
                        short[] charMap = (short[]) MathUtil.getData(4);
                        sprites[4].setCharMap(charMap);
                        sprites[3].setCharMap(charMap);
                        sprites[5].setCharMap(charMap);
                        ShopLogic.applyTextStyle(sprites[3], 0);
                        break;
                    }
                    case 34:
                        pendingSpriteSet = 1;
                        MathUtil.openPack("/5");
                        sprites[6] = GameEngine.loadRasterizer(2, false, false);
                        MathUtil.closePack();
                        break;
                    case 35:
                        // extraSprites is created once. Slots 3 and 6 load now and are kept across
                        // levels.
                        if (extraSprites == null) {
                            extraSprites = new Rasterizer[17];
                        }
                        MathUtil.openPack("/6");
                        break;
                    case 36:
                        extraSprites[3] = GameEngine.loadRasterizer(3, false, false);
                        break;
                    case 37:
                        extraSprites[6] = GameEngine.loadRasterizer(6, false, false);
                        break;
                    case 38:
                        ShopLogic.applyTextStyle(sprites[16], 0);
                        ShopLogic.applyTextStyle(sprites[6], 0);
                        ShopLogic.applyTextStyle(extraSprites[3], 0);
                        ShopLogic.applyTextStyle(extraSprites[6], 0);
                        MathUtil.closePack();
                        break;
                    default:
                        break;
                }
            } else if (loadPhase == 1) {
                // Level phase: each step yields briefly and runs the garbage collector between
                // large loads.
                try {
                    Thread.sleep(10L);
                    System.gc();
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
                switch (loadStep) {
                    case 0:
                        // Step 0 drops the menu layouts, entities and counters before the level
                        // loads.
                        frameDataCopy[26] = null;
                        levelText = null;
                        frameDataCopy[5] = null;
                        frameDataCopy[8] = null;
                        ShopLogic.clearEntities();
                        ShopLogic.clearCounters();
                        if (sprites[13] != null) {
                            sprites[13] = null;
                        }
                        GameEngine.setLayoutCached(26, false);
                        GameEngine.setLayoutCached(28, false);
                        GameEngine.setLayoutCached(30, false);
                        GameEngine.setLayoutCached(29, false);
                        GameEngine.setLayoutCached(27, false);
                        GameEngine.setLayoutCached(7, false);
                        GameEngine.setLayoutCached(10, false);
                        GameEngine.setLayoutCached(25, false);
                        GameEngine.setLayoutCached(33, false);
                        GameEngine.setLayoutCached(10, false);
                        MathUtil.freeMemory();
                        break;
                    case 3:
                        // The level's first pack, resourcePaths[slot * 2]; for slot 3 that is
                        // index 6. Steps 4 and 5 load the tileset and build the level from it.
                        MathUtil.openPack(resourcePaths[currentSlot << 1]);
                        pendingSpriteSet = 4;
                        break;
                    case 4:
                        GameEngine.loadTileset();
                        break;
                    case 5:
                        MathUtil.closePack();
                        GameEngine.buildLevel();
                        break;
                    case 9:
                        // The second pack, index slot * 2 + 1, provides the level script. It stays
                        // open through step 10 and closes at step 11.
                        MathUtil.openPack(resourcePaths[(currentSlot << 1) + 1]);
                        pendingSpriteSet = 5;
                        GameEngine.loadLevelScript();
                        break;
                    case 10:
                        GameEngine.resetLevel();
                        break;
                    case 11:
                        MathUtil.closePack();
                        MathUtil.unloadTextPack(0);
                        MathUtil.unloadTextPack(3);
                        MathUtil.loadTextPack(new StringBuffer().append("/")
                                .append(MathUtil.getLanguageCode(languageId)).toString(), 1);
                        break;
                    // Level sounds: music 38 for themes 0–3, 39 for themes 4–7, and 36 otherwise
                    // and in the tutorial. defaultSound is rolled by ShopLogic.rollBonus and kept,
                    // so screen 18 and the options preview play the same track.
                    case 12: {
                        releaseSound(1);
                        int theme;
                        if (player != null) {
                            theme = player.getCurrentSlot();
                        } else {
                            theme = GameEngine.getLevelParam(0);
                        }
                        MathUtil.openPack("/3");
                        if (!GameEngine.isTutorialLevel()) {
                            if (theme >= 0 && theme <= 3) {
                                loadSound(38, false);
                            } else if (theme >= 4 && theme <= 7) {
                                loadSound(39, false);
                            } else {
                                loadSound(36, false);
                            }
                        } else {
                            loadSound(36, false);
                        }
                        loadSound(defaultSound = ShopLogic.rollBonus(), false);
                        loadSound(19, false);
                        loadSound(20, false);
                        loadSound(23, false);
                        loadSound(14, false);
                        loadSound(17, false);
                        loadSound(30, false);
                        loadSound(41, false);
                        loadSound(42, false);
                        if (GameEngine.getLevelParam(1) == 0) {
                            loadSound(40, false);
                        }
                        MathUtil.closePack();
                        ShopLogic.clearCounters();
                        break;
                    }
                    case 13:
                        pendingSpriteSet = 2;
                        MathUtil.openPack("/6");
                        break;
                    // Theme art from pack /6, which opens at step 13 and closes at step 36.
                    // extraSprites[0] depends on the theme, slot 12 loads only for themes outside
                    // 0–7, and slot 13 only for variant 1 levels.
                    case 14: {
                        int theme;
                        if (player != null) {
                            theme = player.getCurrentSlot();
                        } else {
                            theme = GameEngine.getLevelParam(0);
                        }
                        int variant = GameEngine.getLevelParam(1);
                        if (theme >= 0 && theme <= 3) {
                            extraSprites[0] = GameEngine.loadRasterizer(0, false, false);
                        } else if (theme >= 4 && theme <= 7) {
                            extraSprites[0] = GameEngine.loadRasterizer(7, false, false);
                        } else {
                            extraSprites[0] = GameEngine.loadRasterizer(8, false, false);
                            extraSprites[12] = GameEngine.loadRasterizer(12, true, true);
                        }
                        extraSprites[5] = GameEngine.loadRasterizer(5, true, true);
                        if (variant == 1) {
                            extraSprites[13] = GameEngine.loadRasterizer(13, true, true);
                        }
                        ShopLogic.applyTextStyle(extraSprites[0], 1);
                        break;
                    }
                    case 15:
                        extraSprites[1] = GameEngine.loadRasterizer(1, false, false);
                        ShopLogic.applyTextStyle(extraSprites[1], 2);
                        // Slot-specific art: each level slot loads only the extra sprite sets
                        // listed for it.
                        if (currentSlot != 0 && currentSlot != 1) {
                            extraSprites[2] = GameEngine.loadRasterizer(2, false, false);
                            ShopLogic.applyTextStyle(extraSprites[2], 2);
                        }
                        break;
                    case 16:
                        if (currentSlot == 1 || currentSlot == 11) {
                            extraSprites[4] = GameEngine.loadRasterizer(4, true, true);
                        }
                        if (currentSlot == 8) {
                            extraSprites[16] = GameEngine.loadRasterizer(16, true, true);
                            extraSprites[15] = GameEngine.loadRasterizer(15, true, true);
                        }
                        break;
                    case 17:
                        if (currentSlot == 0 || currentSlot == 1) {
                            extraSprites[9] = GameEngine.loadRasterizer(9, true, true);
                        }
                        if (currentSlot != 0 && currentSlot != 9) {
                            break;
                        }
                        extraSprites[10] = GameEngine.loadRasterizer(10, true, true);
                        break;
                    case 18:
                        if (currentSlot == 0 || currentSlot == 14) {
                            extraSprites[11] = GameEngine.loadRasterizer(11, true, true);
                        }
                        if (currentSlot != 0 && currentSlot != 10) {
                            break;
                        }
                        extraSprites[14] = GameEngine.loadRasterizer(14, true, true);
                        break;
                    case 36:
                        MathUtil.closePack();
                        break;
                    case 40:
                        // When a map was read into tempData, places it and spawns its actors.
                        if (tempData != null) {
                            GameEngine.loadMapData(tempData);
                            GameEngine.spawnActors(0);
                        }
                        break;
                    case 41:
                        MathUtil.openPack("/23");
                        loadSpriteSet(9, false, true);
                        loadSpriteSet(10, false, true);
                        loadSpriteSet(22, false, true);
                        loadSpriteSet(23, false, true);
                        loadSpriteSet(12, false, true);
                        loadSpriteSet(5, false, true);
                        loadSpriteSet(8, false, true);
                        loadSpriteSet(15, false, true);
                        loadSpriteSet(19, false, true);
                        // Slot 0 also loads layout 29 until bonusFlagD is set.
                        if (currentSlot == 0 && !bonusFlagD) {
                            loadSpriteSet(29, false, true);
                        }
                        MathUtil.closePack();
                        break;
                    default:
                        break;
                }
            } else if (loadPhase == 2) {
                switch (loadStep) {
                    case 0:
                        // Unload phase: audio streams, engine resources, spawn points, the level
                        // and the effects go first.
                        closeAudio();
                        GameEngine.releaseResources();
                        for (int i = 0; i < 50; i++) {
                            Actor.spawnPoints[i] = null;
                            Actor.spawnPointCount = 0;
                        }
                        GameEngine.clearLevel(true);
                        GameEngine.clearEffects();
                        ShopLogic.renderSlot(1);
                        ShopLogic.renderSlot(2);
                        break;
                    case 1:
                        if (extraSprites != null) {
                            for (int i = 0; i < 17; i++) {
                                // Frees every level Rasterizer except slots 3 and 6, which startup
                                // loaded and which are kept.
                                if (extraSprites[i] != null && i != 3 && i != 6) {
                                    extraSprites[i].freeImages();
                                    extraSprites[i].freeData();
                                    extraSprites[i] = null;
                                }
                            }
                        }
                        break;
                    case 2:
                        GameEngine.unloadLevel();
                        MathUtil.freeMemory();
                        tempData = null;
                        MathUtil.unloadTextPack(1);
                        spriteFrames[5] = null;
                        spriteFrames[8] = null;
                        break;
                    case 3:
                        // Steps 3 to 10 bring back the menu text packs, sounds and layouts, as in
                        // the startup phase.
                        GameEngine.setBackgroundMode(7);
                        MathUtil.loadTextPack(new StringBuffer().append("/")
                                .append(MathUtil.getLanguageCode(languageId)).toString(), 0);
                        break;
                    case 4:
                        MathUtil.loadTextPack(new StringBuffer().append("/")
                                .append(MathUtil.getLanguageCode(languageId)).toString(), 3);
                        GameEngine.setBackgroundMode(0);
                        break;
                    case 5:
                        MathUtil.openPack("/3");
                        loadSound(1, false);
                        loadSound(24, false);
                        loadSound(25, false);
                        loadSound(19, false);
                        MathUtil.closePack();
                        break;
                    case 6:
                        pendingSpriteSet = 1;
                        MathUtil.openPack("/5");
                        sprites[13] = GameEngine.loadRasterizer(10, true, true);
                        MathUtil.closePack();
                        GameEngine.setBackgroundMode(4);
                        break;
                    case 7:
                        MathUtil.openPack("/23");
                        loadSpriteSet(26, false, false);
                        loadSpriteSet(28, false, true);
                        loadSpriteSet(38, false, true);
                        break;
                    case 8:
                        loadSpriteSet(30, false, true);
                        loadSpriteSet(29, false, true);
                        loadSpriteSet(25, false, true);
                        break;
                    case 9:
                        loadSpriteSet(33, false, true);
                        loadSpriteSet(27, false, true);
                        loadSpriteSet(31, false, true);
                        break;
                    case 10:
                        loadSpriteSet(7, false, true);
                        loadSpriteSet(10, false, true);
                        MathUtil.closePack();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
        // loadDone latches, and once it is set loadStep no longer advances.
        if (!loadDone && ++loadStep > loadStepLimit) {
            loadDone = true;
        }
    }

    /**
     * Installs a menu. The entries are copied into menuEntries, which holds at most 20.
     * GameEngine.initMenu receives the saved-cursor slot ('saved', -1 for none) and the row count.
     */
    public static void setMenuEntries(int saved, int[] entries, int rows) {
        menuLabels = entries;
        menuCount = entries.length;
        menuTextBase = 49;
        for (int i = 0; i < menuCount; i++) {
            menuEntries[i] = entries[i];
        }
        GameEngine.initMenu(saved, rows);
    }

    /**
     * Moves menuCursor, an absolute entry index, with the up/down or left/right key pair. It wraps
     * at both ends and adjusts menuScroll so the cursor stays in the window. The loops skip
     * disabled entries, so at least one entry must be enabled.
     */
    public static void moveCursor(boolean moveDown, boolean vertical) {
        int nextKeys;
        int previousKeys;
        if (vertical) {
            nextKeys = 2304;
            previousKeys = 1028;
        } else {
            nextKeys = 8256;
            previousKeys = 4112;
        }
        if (GameEngine.isKeyPressed(previousKeys)) {
            playSoundEffect(26);
            // Entries with the top bit set are disabled and skipped.
            do {
                // Moving up past the first entry jumps to the last and scrolls to the final
                // window; 7 entries in 6 rows give cursor 6 and scroll 1.
                if (--menuCursor < menuScroll) {
                    menuScroll--;
                }
                if (menuCursor < 0) {
                    menuCursor = menuCount - 1;
                    menuScroll = 0 > menuCount - visibleRows ? 0 : menuCount - visibleRows;
                }
            } while ((menuEntries[menuCursor] & 0x80000000) == Integer.MIN_VALUE);
            needsRepaint = true;
        }
        if (GameEngine.isKeyPressed(nextKeys)) {
            playSoundEffect(26);
            do {
                if (++menuCursor > menuScroll + visibleRows - 1) {
                    menuScroll++;
                }
                if (menuCursor == menuCount) {
                    menuCursor = 0;
                    menuScroll = 0;
                }
            } while ((menuEntries[menuCursor] & 0x80000000) == Integer.MIN_VALUE);
            needsRepaint = true;
        }
    }

    /**
     * Opens a yes/no question with text id 'level' and initial answer 'selection'. tick handles
     * its keys and renderFrame draws it; the text is wrapped to 190 px with the shared font.
     */
    public static void showQuestion(int level, int selection) {
        gameMode = 1;
        levelId = level;
        dialogText = getText(level);
        selectedIndex = selection;
        displayText = sprites[4].wrapText(dialogText, 190);
        sprites[4].prepareText(displayText);
        needsRepaint = true;
    }

    /**
     * Parses layout set 'set' from the open pack, or from /23 when usePack is true. If the set is
     * already loaded, the layout is only prepared again. 'register' marks the set as cached in
     * GameEngine.
     */
    static void loadSpriteSet(int set, boolean usePack, boolean register) {
        if (spriteFrames[set] != null) {
            if (frameDataCopy[set] != null) {
                GameEngine.prepareLayout(set);
            }
            return;
        }
        if (usePack) {
            MathUtil.openPack("/23");
        }
        byte[] data = MathUtil.getResource(set);
        int count = 0;
        // The first pass counts the records. Each record has 5 header shorts plus n more, where n
        // is the short at byte 8 of the record, so it spans 8 + (n + 1) * 2 bytes; n = 14 gives 38
        // bytes.
        for (int offset = 0; offset < data.length; offset += 8, offset += MathUtil.readShort(data, offset) + 1 << 1) {
            count++;
        }
        int position = 0;
        spriteFrames[set] = new short[count][];
        frameDataCopy[set] = new short[count][];
        // The second pass reads each record's shorts into frameDataCopy. The spriteFrames rows are
        // only allocated here.
        for (int index = 0; index < count; index++) {
            int length = 5 + MathUtil.readShort(data, position + 8);
            frameDataCopy[set][index] = new short[length];
            spriteFrames[set][index] = new short[length];
            short[] entry = frameDataCopy[set][index];
            for (int i = 0; i < length; i++) {
                entry[i] = MathUtil.readShort(data, position);
                position += 2;
            }
            int anim;
            // Image elements (kind 1) with an animation keep a flag in their frame field: -3
            // becomes bit 0x400 and -2 becomes bit 0x200 of the animation, and the frame is reset
            // to 0. The draw code strips these bits with ~0x600.
            if (entry[0] == 1 && (anim = entry[7]) >= 0) {
                switch (entry[6]) {
                    case -3:
                        anim |= 0x400;
                        break;
                    case -2:
                        anim |= 0x200;
                        break;
                    default:
                        break;
                }
                entry[6] = 0;
                entry[7] = (short) anim;
            }
        }
        GameEngine.prepareLayout(set);
        if (register) {
            GameEngine.setLayoutCached(set, true);
        }
        if (usePack) {
            MathUtil.closePack();
        }
    }

    /**
     * Overwrites one field of a live layout element. Callers that change a field for a single draw
     * store the old value and write it back afterwards.
     */
    static void setSpriteValue(int set, int index, int field, int value) {
        spriteFrames[set][index][field] = (short) value;
    }

    /**
     * Draws every visible element of a layout set in order, so later elements cover earlier ones.
     * Images (kind 1) draw when field 10 is set and rectangles (kind 4) when field 11 is set.
     * Other kinds are left to the caller.
     */
    static void updateSprites(int set, boolean unused, int unusedValue) {
        for (int i = 0; i < spriteFrames[set].length; i++) {
            short[] entry;
            switch ((entry = spriteFrames[set][i])[0]) {
                case 1:
                    if (entry[10] != 0) {
                        drawSpriteFrame(set, i, 0, 0);
                    }
                    break;
                case 4:
                    if (entry[11] != 0) {
                        draw(set, i, 0, 0, -1, -1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds an Animation from element 'index' of layout set 10, using its sprite, animation,
     * palette and position. Returns null when the sprite slot is empty. When flip is true and the
     * animation carries neither flag bit, it plays mirrored (direction -1).
     */
    static Animation buildAnimation(int unusedSet, int index, boolean flip) {
        short spriteId;
        Rasterizer rasterizer;
        if ((spriteId = GameEngine.getLayoutValue(10, index, 5)) > 19) {
            rasterizer = extraSprites[spriteRemap[spriteId]];
        } else {
            rasterizer = sprites[spriteId];
        }
        if (rasterizer == null) {
            return null;
        }
        Animation animation;
        (animation = new Animation()).setSprite(rasterizer);
        int flipped = 0;
        if (flip) {
            short mirrorAnim;
            flipped = (mirrorAnim = spriteFrames[10][index][7]) != -1 && (mirrorAnim & 0x600) == 0 ? 1 : 0;
        }
        short targetSpriteId = GameEngine.getLayoutValue(10, index, 5);
        short rawAnim;
        int animId = (rawAnim = spriteFrames[10][index][7]) == -1 ? -1 : rawAnim & ~0x600;
        Rasterizer targetSprite;
        if (targetSpriteId > 19) {
            targetSprite = extraSprites[spriteRemap[targetSpriteId]];
        } else {
            targetSprite = sprites[targetSpriteId];
        }
        if (targetSprite != null) {
            animation.setSprite(targetSprite);
            animation.setAnim(animId, flipped != 0 ? -1 : 1);
        }
        if (GameEngine.getLayoutValue(10, index, 9) == 1) {
            animation.setPalette(GameEngine.getLayoutValue(10, index, 8));
        }
        animation.setPosition(GameEngine.getLayoutValue(10, index, 2), GameEngine.getLayoutValue(10, index, 3));
        return animation;
    }

    /**
     * Draws one image element of a layout, offset by offsetX and offsetY and by the transition
     * slide. When field 9 is 1 it draws in the element's palette, and the sprite's palette is
     * restored afterwards.
     */
    static void drawSpriteFrame(int set, int index, int offsetX, int offsetY) {
        Graphics graphics = MathUtil.graphics;
        int y = offsetY;
        int x = offsetX;
        short[] entry;
        short spriteId = (entry = spriteFrames[set][index])[5];
        short frame = entry[6];
        short anim = entry[7];
        short delay = entry[14];
        short shiftX = entry[15];
        short shiftY = entry[16];
        short frameFlags = entry[17];
        Rasterizer rasterizer;
        if (spriteId > 19) {
            rasterizer = extraSprites[spriteRemap[spriteId]];
        } else {
            rasterizer = sprites[spriteId];
        }
        short mode = entry[18];
        if (rasterizer != null) {
            // Slide-in offset while a screen transition is running.
            if ((transitionState == -1 || transitionState == 1) && transitionTime < transitionLength) {
                // With the defaults, an element with shift 100 starts at about 85 px (-5 + 100 *
                // 190 / 210 at step 20 of 20). It reaches the -5 px overshoot at step 0 and comes
                // back to 0 over the last 100 ms (-3 at step -4). Field 14 moves the element along
                // this timeline: a larger value makes it arrive sooner.
                int remaining = transitionLength - shakeWindow - (int) transitionTime - delay;
                int startX = -(shiftX * shakeAmount) / 100;
                int startY = -(shiftY * shakeAmount) / 100;
                int step;
                // The steps still ahead, summed and divided by the sum of all steps, give an
                // ease-out. Late steps are small, so the motion slows as the element arrives.
                if ((step = remaining * shakeRate / 1000) >= 0) {
                    int steps = (transitionLength - shakeWindow) * shakeRate / 1000;
                    int total = 0;
                    int done = 0;
                    for (int i = 1; i <= steps; i++) {
                        total += i;
                        if (i >= step) {
                            done += i;
                        }
                    }
                    x += startX + shiftX * (total - done) / total;
                    y += startY + shiftY * (total - done) / total;
                } else {
                    int steps = shakeWindow * shakeRate / 1000;
                    int total = 0;
                    int done = 0;
                    for (int i = 1; i <= steps; i++) {
                        total += i;
                        if (i >= -step) {
                            done += i;
                        }
                    }
                    x += startX * done / total;
                    y += startY * done / total;
                }
            }
            int savedPalette = rasterizer.getPalette();
            int shadowed = 0;
            // Fonts with flag 0x4000 lose their shadow while drawn in a non-zero palette, and get
            // it back afterwards.
            if (entry[9] == 1) {
                if ((rasterizer.flags & 0x4000) != 0 && entry[8] > 0) {
                    shadowed = 1;
                    GameEngine.setFontShadow(rasterizer, false);
                }
                rasterizer.setPalette(entry[8]);
            }
            drawBlock: {
                // A negative animation draws a fixed frame only when field 18 is negative. An
                // animated element with bit 0x400 is skipped while field 12 is non-zero.
                if (anim >= 0 || mode <= -1) {
                    if (anim < 0) {
                        rasterizer.drawFrame(graphics, frame, entry[2] + x, entry[3] + y, frameFlags, 0, 0);
                    } else {
                        if ((anim & 0x400) != 0 && entry[12] != 0) {
                            break drawBlock;
                        }
                        rasterizer.drawAnimFrame(graphics, anim & ~0x600, frame, entry[2] + x, entry[3] + y, 0, 0, 0);
                    }
                }
                if (shadowed != 0) {
                    GameEngine.setFontShadow(rasterizer, true);
                }
            }
            rasterizer.setPalette(savedPalette);
        }
    }

    /**
     * Draws a rectangle element. Fields 8 to 10 are the red, green and blue bytes (255, 128, 0
     * gives 0xFF8000). Field 13 = 1 fills the rectangle; otherwise only its outline is drawn. Only
     * offsetY moves it.
     */
    static void draw(int set, int index, int unusedX, int offsetY, int unusedA, int unusedB) {
        short[] entry;
        short x = (entry = spriteFrames[set][index])[2];
        int y = entry[3] + offsetY;
        short width = entry[5];
        short height = entry[6];
        int color = (entry[8] & 0xff) << 16 | (entry[9] & 0xff) << 8 | entry[10] & 0xff;
        if (entry[13] == 1) {
            MathUtil.setColor(color);
            MathUtil.fillRect(x, y, width, height);
            return;
        }
        MathUtil.setColor(color);
        MathUtil.drawRect(x, y, width, height);
    }

    /**
     * Draws text 271 into element 63 of layout set 26.
     */
    static void showMainMenu() {
        drawTextOffset(getText(271), 26, 63, 0);
    }

    /**
     * Shorthand for drawing a string into a layout text element through drawTextFull with no
     * offset.
     */
    static void drawText(String text, int set, int index) {
        drawTextOffset(text, set, index, 0);
    }

    static void drawTextOffset(String text, int set, int index, int offsetX) {
        drawTextFull(text, null, set, index, offsetX, 0, false);
    }

    /**
     * Draws the text id stored in field 16 of the element.
     */
    static void drawLabel(int set, int index) {
        drawTextFull(getText(GameEngine.getLayoutValue(set, index, 16)), null, set, index, 0, 0, false);
    }

    /**
     * Draws the outlined title from element 4 of set 35.
     */
    static void drawTitleText() {
        drawTextFull(getText(GameEngine.getLayoutValue(35, 4, 16)), null, 35, 4, 0, 0, true);
    }

    /**
     * Draws text into element 'index' of layout set 1.
     */
    static void drawTextLine(String text, int index) {
        drawTextFull(text, null, 1, index, 0, 0, false);
    }

    /**
     * Draws text into a layout text element. Fields 2 to 6 give position and box, 7 the font slot,
     * 8 the palette, and 9 and 10 the alignment. Field 12 sets the scroll mode: 1 a horizontal
     * marquee, 2 wrapped lines, 3 wrapped lines rising. The slide uses fields 13 to 15, and the
     * clip and font palette in force on entry are restored.
     */
    static void drawTextFull(String text, StringBuffer buffer, int set, int index, int xOffset, int yOffset,
            boolean outlined) {
        Graphics graphics = MathUtil.graphics;
        int offsetY = 0;
        int offsetX = xOffset;
        short[] entry;
        short delay = (entry = spriteFrames[set][index])[13];
        short shiftX = entry[14];
        short shiftY = entry[15];
        int baseX = offsetX;
        if ((transitionState == -1 || transitionState == 1) && transitionTime < transitionLength) {
            int remaining = transitionLength - shakeWindow - (int) transitionTime - delay;
            int startX = -(shiftX * shakeAmount) / 100;
            int startY = -(shiftY * shakeAmount) / 100;
            int step;
            if ((step = remaining * shakeRate / 1000) >= 0) {
                int steps = (transitionLength - shakeWindow) * shakeRate / 1000;
                int total = 0;
                int done = 0;
                for (int i = 1; i <= steps; i++) {
                    total += i;
                    if (i >= step) {
                        done += i;
                    }
                }
                offsetX += startX + shiftX * (total - done) / total;
                offsetY = 0 + (startY + shiftY * (total - done) / total);
            } else {
                int steps = shakeWindow * shakeRate / 1000;
                int total = 0;
                int done = 0;
                for (int i = 1; i <= steps; i++) {
                    total += i;
                    if (i >= -step) {
                        done += i;
                    }
                }
                offsetX += startX * done / total;
                offsetY = 0 + startY * done / total;
            }
        }
        short align = entry[9];
        int clipX = MathUtil.getClipX();
        int clipY = MathUtil.getClipY();
        int clipWidth = MathUtil.getClipWidth();
        int clipHeight = MathUtil.getClipHeight();
        if (entry[12] == 1) {
            // Single line that scrolls horizontally when too wide.
            sprites[entry[7]].prepareText(text);
            // Only text wider than the box moves. It enters from the right edge at 50 px a second
            // and repeats every text width + box width + 3 px; text 300 px wide in a 200 px box
            // repeats every 503 px, about 10 s. A negative scrollTimer holds it still.
            if (Rasterizer.getTextWidth() > entry[5]) {
                int start = offsetX + entry[5];
                align = 0;
                int time;
                if ((time = scrollTimer) < 0) {
                    time = 0;
                }
                offsetX = start - time * 50 / 1000 % (Rasterizer.getTextWidth() + entry[5] + 3);
            }
            MathUtil.clipRect(graphics, entry[2] + baseX, entry[3] - 3, entry[5], entry[6] + 6);
        } else if (entry[12] == 3) {
            // Multi-line text that scrolls vertically when too tall.
            sprites[entry[7]].prepareText(text);
            // Text taller than the box rises at 10 px a second and restarts after its height plus
            // the box height.
            short lineCount = sprites[entry[7]].breakLines(text, entry[5], false)[0];
            int textHeight;
            if ((textHeight = sprites[entry[7]].getTextHeight(lineCount)) > entry[6]) {
                int start = offsetY + entry[6];
                int time;
                if ((time = scrollTimer) < 0) {
                    time = 0;
                }
                offsetY = start - time * 10 / 1000 % (textHeight + entry[6]);
            }
            MathUtil.clipRect(graphics, entry[2] + baseX, entry[3], entry[5], entry[6]);
        }
        int multiLine = entry[12] != 2 && entry[12] != 3 ? 0 : 1;
        int x = entry[2] + offsetX;
        int y = entry[3] + offsetY;
        short width = entry[5];
        short height = entry[6];
        short verticalAlign = entry[10];
        short fontId = entry[7];
        short palette = entry[8];
        if (text != null) {
            int anchor = 0;
            int drawX = 0;
            int drawY = 0;
            // Alignment maps to Graphics anchors: TOP 16, VCENTER 2 and BOTTOM 32, then LEFT 4,
            // HCENTER 1 and RIGHT 8. Bottom-aligned text sits 3 px above the box edge.
            switch (verticalAlign) {
                case 0:
                    anchor = 16;
                    drawY = y;
                    break;
                case 1:
                    anchor = 2;
                    drawY = y + (height >> 1);
                    break;
                case 2:
                    anchor = 32;
                    drawY = y + height - 3;
                    break;
                default:
                    break;
            }
            switch (align) {
                case 0:
                    anchor |= 4;
                    drawX = x;
                    break;
                case 1:
                    anchor |= 1;
                    drawX = x + (width >> 1);
                    break;
                case 2:
                    anchor |= 8;
                    drawX = x + width;
                    break;
                default:
                    break;
            }
            int savedPalette = sprites[fontId].getPalette();
            if (palette >= 0) {
                sprites[fontId].setPalette(palette);
            }
            if (multiLine != 0) {
                if (text == null) {
                    text = new String(buffer.toString());
                }
                short[] lines = sprites[fontId].breakLines(text, width, false);
                sprites[fontId].drawLines(graphics, text, lines, drawX, drawY, 0, -1, anchor);
            } else if (text == null) {
                int savedStart = Rasterizer.rangeStart;
                int savedEnd = Rasterizer.rangeEnd;
                buffer.getChars(0, buffer.length(), charBuffer, 0);
                Rasterizer.setRange(0, buffer.length());
                sprites[fontId].drawChars(graphics, text, charBuffer, drawX, drawY, anchor, true, true);
                Rasterizer.setRange(savedStart, savedEnd);
            } else if (outlined) {
                GameEngine.drawOutlinedText(graphics, sprites[fontId], text, drawX, drawY, anchor);
            } else {
                sprites[fontId].drawString(graphics, text, drawX, drawY, anchor);
            }
            sprites[fontId].setPalette(savedPalette);
        }
        MathUtil.clipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws up to 50 wrapped lines of a text box element, starting from its first line.
     */
    private static void drawTextCentered(String text, int set, int index) {
        drawTextBox(text, set, index, 0, 0, 0, 50);
    }

    /**
     * Draws wrapped text with the element's font, palette and alignment, from line startLine for
     * lineCount lines, shifted down by offsetY; the credits pass a negative scroll. Unlike
     * drawTextFull, it leaves the font's palette changed and applies no transition slide.
     */
    static void drawTextBox(String text, int set, int index, int unused, int offsetY, int startLine, int lineCount) {
        short fontId = GameEngine.getLayoutValue(set, index, 7);
        int x = GameEngine.getLayoutValue(set, index, 2);
        int y = GameEngine.getLayoutValue(set, index, 3) + offsetY;
        short width = GameEngine.getLayoutValue(set, index, 5);
        short height = GameEngine.getLayoutValue(set, index, 6);
        short palette = GameEngine.getLayoutValue(set, index, 8);
        short horizontalAlign = GameEngine.getLayoutValue(set, index, 9);
        short verticalAlign = GameEngine.getLayoutValue(set, index, 10);
        sprites[fontId].setPalette(palette);
        short[] lines = sprites[fontId].splitLines(text, width);
        if (horizontalAlign == 1) {
            x += width / 2;
        } else if (horizontalAlign == 2) {
            x += width;
        }
        if (verticalAlign == 1) {
            y += height / 2;
        } else if (verticalAlign == 2) {
            y += height;
        }
        Rasterizer rasterizer = sprites[fontId];
        Graphics graphics = MathUtil.graphics;
        int anchor = 0;
        switch (verticalAlign) {
            case 0:
                anchor = 16;
                break;
            case 1:
                anchor = 2;
                break;
            case 2:
                anchor = 32;
                break;
            default:
                break;
        }
        switch (horizontalAlign) {
            case 0:
                anchor |= 4;
                break;
            case 1:
                anchor |= 1;
                break;
            case 2:
                anchor |= 8;
                break;
            default:
                break;
        }
        rasterizer.drawLines(graphics, text, lines, x, y, startLine, lineCount, anchor);
    }

    /**
     * Looks up a text id. For language 2 it rewrites the text: a space before !, : or ? becomes
     * U+2020, and accented capitals lose their accents, so "ÉTÉ" becomes "ETE". Each replacement
     * keeps the string length, so the cached length and the index stay valid while the loop edits.
     * A null lookup stays null.
     */
    public static final String getText(int id) {
        String text = MathUtil.getString(id);
        if (languageId == 2) {
            // Replaces characters the font lacks for this language.
            String source = text;
            String result;
            if (text == null) {
                result = null;
            } else {
                int length = source.length();
                for (int i = 0; i < length; i++) {
                    switch (source.charAt(i)) {
                        case '!':
                        case ':':
                        case '?':
                            if (i > 0 && source.charAt(i - 1) == ' ') {
                                source = new StringBuffer().append(source.substring(0, i - 1)).append('\u2020')
                                        .append(source.substring(i, length)).toString();
                            }
                            break;
                        case '\u00c0':
                        case '\u00c1':
                        case '\u00c2':
                        case '\u00c3':
                            source = new StringBuffer().append(source.substring(0, i)).append('A')
                                    .append(source.substring(i + 1, length)).toString();
                            break;
                        case '\u00c7':
                            source = new StringBuffer().append(source.substring(0, i)).append('C')
                                    .append(source.substring(i + 1, length)).toString();
                            break;
                        case '\u00c8':
                        case '\u00c9':
                        case '\u00ca':
                        case '\u00cb':
                            source = new StringBuffer().append(source.substring(0, i)).append('E')
                                    .append(source.substring(i + 1, length)).toString();
                            break;
                        case '\u00ce':
                        case '\u00cf':
                            source = new StringBuffer().append(source.substring(0, i)).append('I')
                                    .append(source.substring(i + 1, length)).toString();
                            break;
                        case '\u00d4':
                            source = new StringBuffer().append(source.substring(0, i)).append('O')
                                    .append(source.substring(i + 1, length)).toString();
                            break;
                        case '\u00d9':
                        case '\u00db':
                            source = new StringBuffer().append(source.substring(0, i)).append('U')
                                    .append(source.substring(i + 1, length)).toString();
                            break;
                        default:
                            break;
                    }
                }
                result = source;
            }
            text = result;
        }
        return text;
    }

    /**
     * Copies part of the state into saveBuffer by mode and writes the whole buffer as one record;
     * a failed write is ignored. Offsets: 4 sound, 5 variant, 6 all unlocked, 7 savedFlagA, 8
     * time, 20 slot, 21 hard mode, 23 reward count (short), 25 progress, 26 and 111 stage unlock
     * and rank, 196 credits, 200 revives, 204–210 cursors and slots, 211–214 bonus flags, 215
     * stars, 300 star values, 385 scores, 456 times, 482 ammo, 494–499 items, 500 unlock flags.
     */
    public static void saveGameData(int mode) {
        switch (mode) {
            // Mode 0 writes the settings and, while writing them, resets the stage unlocks (only
            // stage 0 stays open), the ranks and the slot data.
            case 0: {
                MathUtil.writeByte(saveBuffer, 21, (byte) (hardMode ? 1 : 0));
                MathUtil.writeShort(saveBuffer, 23, (short) rewardCount);
                MathUtil.writeByte(saveBuffer, 4, (byte) (soundsOn ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 7, (byte) (savedFlagA ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 5, (byte) screenVariant);
                MathUtil.writeInt(saveBuffer, 196, credits);
                MathUtil.writeInt(saveBuffer, 200, revives);
                MathUtil.writeByte(saveBuffer, 25, (byte) (progressFlag ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 211, (byte) (bonusFlagA ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 212, (byte) (bonusFlagC ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 213, (byte) (bonusFlagD ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 214, (byte) (bonusFlagB ? 1 : 0));
                for (int i = 0; i < stageUnlocked.length; i++) {
                    if (i == 0) {
                        stageUnlocked[i] = 1;
                        stageRank[i] = 0;
                    } else {
                        stageUnlocked[i] = 0;
                        stageRank[i] = 0;
                    }
                }
                for (int i = 0; i < stageUnlocked.length; i++) {
                    MathUtil.writeByte(saveBuffer, i + 26, stageUnlocked[i]);
                    MathUtil.writeByte(saveBuffer, i + 111, stageRank[i]);
                }
                MathUtil.writeByte(saveBuffer, 204, (byte) lastCursorA);
                MathUtil.writeByte(saveBuffer, 205, (byte) lastCursorB);
                for (int i = 0; i < slotData.length; i++) {
                    slotData[i] = -1;
                    MathUtil.writeByte(saveBuffer, i + 206, slotData[i]);
                }
                MathUtil.writeByte(saveBuffer, 209, lastSlotA);
                MathUtil.writeByte(saveBuffer, 210, lastSlotB);
                break;
            }
            case 1: {
                MathUtil.writeByte(saveBuffer, 4, (byte) (soundsOn ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 7, (byte) (savedFlagA ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 5, (byte) screenVariant);
                MathUtil.writeByte(saveBuffer, 6, (byte) (allLevelsUnlocked ? 1 : 0));
                break;
            }
            // Modes 2 and 3 write the full progress.
            case 2:
            case 3: {
                MathUtil.writeByte(saveBuffer, 5, (byte) screenVariant);
                MathUtil.writeByte(saveBuffer, 6, (byte) (allLevelsUnlocked ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 20, (byte) currentSlot);
                MathUtil.writeShort(saveBuffer, 23, (short) rewardCount);
                MathUtil.writeInt(saveBuffer, 196, credits);
                MathUtil.writeInt(saveBuffer, 200, revives);
                MathUtil.writeByte(saveBuffer, 211, (byte) (bonusFlagA ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 212, (byte) (bonusFlagC ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 213, (byte) (bonusFlagD ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 214, (byte) (bonusFlagB ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 25, (byte) (progressFlag ? 1 : 0));
                for (int i = 0; i < 84; i++) {
                    MathUtil.writeByte(saveBuffer, i + 215, stars[i]);
                    MathUtil.writeByte(saveBuffer, i + 300, starValues[i]);
                    MathUtil.writeByte(saveBuffer, i + 500, (byte) (unlockedFlags[i] ? 1 : 0));
                }
                MathUtil.writeByte(saveBuffer, 21, (byte) (hardMode ? 1 : 0));
                for (int i = 0; i < levelScores.length; i++) {
                    MathUtil.writeByte(saveBuffer, i + 385, levelScores[i]);
                }
                for (int i = 0; i < levelTimes.length; i++) {
                    MathUtil.writeByte(saveBuffer, i + 456, levelTimes[i]);
                }
                for (int i = 0; i < stageUnlocked.length; i++) {
                    MathUtil.writeByte(saveBuffer, i + 26, stageUnlocked[i]);
                    MathUtil.writeByte(saveBuffer, i + 111, stageRank[i]);
                }
                MathUtil.writeByte(saveBuffer, 204, (byte) lastCursorA);
                MathUtil.writeByte(saveBuffer, 205, (byte) lastCursorB);
                for (int i = 0; i < slotData.length; i++) {
                    MathUtil.writeByte(saveBuffer, i + 206, slotData[i]);
                }
                MathUtil.writeByte(saveBuffer, 209, lastSlotA);
                MathUtil.writeByte(saveBuffer, 210, lastSlotB);
                break;
            }
            // Mode 4 writes only the current slot's seven stars and star values; slot 2 covers
            // indexes 14 to 20, at offsets 229–235 and 314–320.
            case 4: {
                for (int i = currentSlot * 7; i < currentSlot * 7 + 7; i++) {
                    MathUtil.writeByte(saveBuffer, i + 215, stars[i]);
                    MathUtil.writeByte(saveBuffer, i + 300, starValues[i]);
                }
                MathUtil.writeByte(saveBuffer, 21, (byte) (hardMode ? 1 : 0));
                break;
            }
            case 5: {
                MathUtil.writeInt(saveBuffer, 196, credits);
                MathUtil.writeInt(saveBuffer, 200, revives);
                break;
            }
            case 6:
                for (int i = 0; i < levelScores.length; i++) {
                    MathUtil.writeByte(saveBuffer, i + 385, levelScores[i]);
                }
                break;
            case 7:
                for (int i = 0; i < levelTimes.length; i++) {
                    MathUtil.writeByte(saveBuffer, i + 456, levelTimes[i]);
                }
                break;
            case 8: {
                MathUtil.writeByte(saveBuffer, 211, (byte) (bonusFlagA ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 212, (byte) (bonusFlagC ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 213, (byte) (bonusFlagD ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 214, (byte) (bonusFlagB ? 1 : 0));
                break;
            }
            case 9: {
                MathUtil.writeByte(saveBuffer, 204, (byte) lastCursorA);
                MathUtil.writeByte(saveBuffer, 205, (byte) lastCursorB);
                for (int i = 0; i < slotData.length; i++) {
                    MathUtil.writeByte(saveBuffer, i + 206, slotData[i]);
                }
                MathUtil.writeByte(saveBuffer, 209, lastSlotA);
                MathUtil.writeByte(saveBuffer, 210, lastSlotB);
                break;
            }
            case 10: {
                for (int i = 0; i < stageUnlocked.length; i++) {
                    MathUtil.writeByte(saveBuffer, i + 26, stageUnlocked[i]);
                    MathUtil.writeByte(saveBuffer, i + 111, stageRank[i]);
                }
                MathUtil.writeByte(saveBuffer, 21, (byte) (hardMode ? 1 : 0));
                break;
            }
            case 11:
                for (int i = 0; i < ammo.length; i++) {
                    MathUtil.writeByte(saveBuffer, i + 482, (byte) ammo[i]);
                }
                break;
            case 12: {
                // Mode 12 stores the save time, in seconds at offset 8 and through
                // MathUtil.writeTime.
                MathUtil.writeInt(saveBuffer, 8, (int) (System.currentTimeMillis() / 1000));
                MathUtil.writeTime(saveBuffer, System.currentTimeMillis());
                break;
            }
            case 13: {
                MathUtil.writeByte(saveBuffer, 494, (byte) itemSlotA);
                MathUtil.writeByte(saveBuffer, 495, (byte) itemSlotB);
                MathUtil.writeByte(saveBuffer, 496, (byte) itemSlotC);
                MathUtil.writeByte(saveBuffer, 497, (byte) itemSlotD);
                MathUtil.writeByte(saveBuffer, 498, (byte) (itemFlag ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 499, (byte) extraState);
                break;
            }
            case 14:
                for (int i = 0; i < 84; i++) {
                    MathUtil.writeByte(saveBuffer, i + 500, (byte) (unlockedFlags[i] ? 1 : 0));
                }
                break;
            default:
                break;
        }
        try {
            MathUtil.saveRecord(GameEngine.SAVE_NAME, saveBuffer);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Debug overlay. It outlines each 20 px tile with a non-zero flag from ShopLogic.getTileFlags
     * and prints the value, covering the visible 240 x 320 area plus one tile past the far edges.
     * Each flag value indexes mapColors.
     */
    static void drawMap() {
        int startColumn = cameraY / 20;
        int startRow = cameraX / 20;
        int endColumn = (cameraY + 240) / 20;
        int endRow = (cameraX + 320) / 20;
        int screenX = startColumn * 20 - cameraY;
        for (int column = startColumn; column <= endColumn; column++) {
            int screenY = startRow * 20 - cameraX;
            for (int row = startRow; row <= endRow; row++) {
                int tile;
                if ((tile = ShopLogic.getTileFlags((screenX + cameraY) / 20, (screenY + cameraX) / 20)) > 0) {
                    MathUtil.setColor(mapColors[tile]);
                    MathUtil.drawRect(screenX, screenY, 20, 20);
                    MathUtil.drawString(new StringBuffer().append("").append(tile).toString(), screenX + 10,
                            screenY + 10, 0);
                }
                screenY += 20;
            }
            screenX += 20;
        }
    }

    /**
     * Title menu (screen 9) and its new-game question. Event 0 builds the menu from titleMenuItems
     * with saved-cursor slot 2, event 1 moves the cursor and acts on a selection, event 2 draws
     * the menu or the dialog, and event 3 stores the cursor and settings.
     */
    private static void runTitleMenu(int event) {
        if (event == 0) {
            setMenuEntries(2, titleMenuItems, 11);
            GameEngine.setSoftKeys(-7, -6, false);
            GameEngine.setTransition(1);
            loadSpriteSet(14, true, true);
            loadSpriteSet(17, true, true);
            if (!progressFlag) {
                GameEngine.markMenuItem(94, false);
            }
            scrollTimer = -100;
        }
        if (event == 3) {
            savedCursors[2] = menuCursor;
            GameEngine.setLayoutCached(14, false);
            GameEngine.setLayoutCached(17, false);
            saveGameData(1);
        }
        if (event == 1) {
            GameEngine.updateLayoutAnims(14);
            // A confirmed dialog. "Yes" to question 97 wipes progress and shows message 98.
            // Closing that message restarts at splash screen 3 with restartFlag set, which skips
            // the sound question there.
            if (selectionPending) {
                selectionPending = false;
                GameEngine.setTransition(-1);
                transitionTime = 0L;
                if (gameMode == 1) {
                    if (levelId == 97 && selectedIndex == 1) {
                        // Starting a new game wipes all progress.
                        hardMode = false;
                        flagS = false;
                        rewardCount = 0;
                        levelCleared = false;
                        progressFlag = false;
                        bonusFlagA = false;
                        bonusFlagC = false;
                        bonusFlagB = false;
                        spareFlagAp = false;
                        bonusFlagD = false;
                        spareFlagAo = false;
                        mapIndex = 0;
                        hardMode = false;
                        for (int i = 0; i < stars.length; i++) {
                            stars[i] = 0;
                            starValues[i] = 0;
                        }
                        for (int i = 0; i < unlockedFlags.length; i++) {
                            unlockedFlags[i] = false;
                        }
                        for (int i = 0; i < levelScores.length; i++) {
                            levelScores[i] = 0;
                        }
                        for (int i = 0; i < levelTimes.length; i++) {
                            levelTimes[i] = 0;
                        }
                        for (int i = 0; i < stageUnlocked.length; i++) {
                            if (i == 0) {
                                stageUnlocked[i] = 1;
                                stageRank[i] = 0;
                            } else {
                                stageUnlocked[i] = 0;
                                stageRank[i] = 0;
                            }
                        }
                        lastCursorA = -1;
                        lastCursorB = -1;
                        for (int i = 0; i < slotData.length; i++) {
                            slotData[i] = -1;
                        }
                        for (int i = 0; i < ammo.length; i++) {
                            ammo[i] = 0;
                        }
                        lastSlotA = -1;
                        lastSlotB = -1;
                        // Credits and revives return to 3500 and 1, and everything is saved with
                        // mode 3 before the message appears.
                        credits = 3500;
                        revives = 1;
                        saveGameData(3);
                        pendingLoad = false;
                        GameEngine.markMenuItem(94, false);
                        transitionType = 2;
                        String name = getText(98);
                        gameMode = 0;
                        levelId = -1;
                        dialogText = name;
                        displayText = sprites[4].wrapText(dialogText, 190);
                        sprites[4].prepareText(displayText);
                        needsRepaint = true;
                        inGame = true;
                        menuCursor = 0;
                    }
                } else if (gameMode == 0) {
                    restartFlag = true;
                    transitionType = 4;
                    targetScreen = 3;
                    GameEngine.setSoftKeys(-1, -1, false);
                    needsRepaint = false;
                }
            } else if (transitionState != -1) {
                // The title menu wraps with modulo arithmetic and never scrolls; disabled entries
                // are skipped.
                if (GameEngine.isKeyPressed(1028)) {
                    playSoundEffect(26);
                    do {
                        if (--menuCursor < 0) {
                            menuCursor = menuCount + menuCursor;
                        }
                    } while ((menuEntries[menuCursor] & 0x80000000) == Integer.MIN_VALUE);
                } else if (GameEngine.isKeyPressed(2304)) {
                    playSoundEffect(26);
                    do {
                        if (++menuCursor >= menuCount) {
                            menuCursor -= menuCount;
                        }
                    } while ((menuEntries[menuCursor] & 0x80000000) == Integer.MIN_VALUE);
                } else if (GameEngine.isKeyPressed(49184)) {
                    // Selection by text id: 88 help, 90 credits, 94 the new-game question, 31
                    // options.
                    playSoundEffect(25);
                    if ((menuEntries[menuCursor] & 0xfffffff) == 88) {
                        transitionType = 4;
                        targetScreen = 16;
                    } else if ((menuEntries[menuCursor] & 0xfffffff) == 90) {
                        transitionType = 4;
                        targetScreen = 19;
                    } else if ((menuEntries[menuCursor] & 0xfffffff) == 94) {
                        transitionType = 2;
                        showQuestion(97, 0);
                        scrollTimer = -100;
                    } else if ((menuEntries[menuCursor] & 0xfffffff) == 31) {
                        transitionType = 4;
                        targetScreen = 11;
                    }
                    GameEngine.setTransition(-1);
                    transitionTime = 0L;
                } else if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_RIGHT)) {
                    playSoundEffect(24);
                    if (!progressFlag) {
                        restartFlag = true;
                        transitionType = 4;
                        targetScreen = 3;
                        GameEngine.setSoftKeys(-1, -1, false);
                    } else {
                        transitionType = 4;
                        targetScreen = 7;
                    }
                    GameEngine.setTransition(-1);
                    transitionTime = 0L;
                }
            }
            GameEngine.updateTransition();
        }
        if (event == 2) {
            // Draws only after a change or a resume.
            if (!needsRepaint && !resumed) {
                return;
            }
            if (inGame) {
                GameEngine.updateLayoutAnims(17);
                // Any dialog other than 97 is drawn as a plain message: text 98 wrapped to 220 px
                // and centred on a light background.
                if (levelId != 97) {
                    displayText = getText(98);
                    MathUtil.setColor(-4341309);
                    MathUtil.fillRect(0, 0, 240, 320);
                    short[] lines = sprites[3].splitLines(displayText, 220);
                    sprites[3].drawLines(MathUtil.graphics, displayText, lines, 120, 140, 0, -1, 3);
                } else {
                    updateSprites(17, false, 0);
                    String prompt;
                    // The question body is text 97 once purchaseChecked is set, and text 514
                    // otherwise.
                    if (purchaseChecked) {
                        prompt = getText(97);
                    } else {
                        prompt = getText(514);
                    }
                    drawTextOffset(getText(94), 17, 5, 0);
                    if (GameEngine.isBlinkOn()) {
                        drawTextOffset(getText(157), 17, 7, 0);
                    } else {
                        drawTextOffset(getText(157), 17, 6, 0);
                    }
                    drawTextOffset(prompt, 17, 14, 0);
                    // The highlighted answer decides which frames and labels are drawn.
                    if (selectedIndex == 1) {
                        drawSpriteFrame(17, 10, 0, 0);
                        drawSpriteFrame(17, 9, 0, 0);
                        drawLabel(17, 13);
                        drawLabel(17, 15);
                    } else {
                        drawSpriteFrame(17, 11, 0, 0);
                        drawSpriteFrame(17, 8, 0, 0);
                        drawLabel(17, 16);
                        drawLabel(17, 12);
                    }
                }
            } else {
                updateSprites(14, false, 0);
                drawTextOffset(getText(86), 14, 6, 0);
                // Rows use element i + 7 for the frame and i + 15 for the label; the cursor row
                // uses i + 11 and i + 19, and a disabled row uses 23 and 24.
                for (int i = 0; i < (menuCount < visibleRows ? menuCount : visibleRows); i++) {
                    int entryIndex;
                    if ((entryIndex = (menuScroll + i) % menuCount) >= 0) {
                        String label = menuLabels != null ? getText(menuEntries[entryIndex] & 0xfffffff)
                                : new StringBuffer().append(getText(menuTextBase)).append(" ").append(entryIndex + 1)
                                .toString();
                        if ((menuEntries[i] & 0x80000000) == Integer.MIN_VALUE) {
                            drawSpriteFrame(14, 23, 0, 0);
                            drawTextOffset(label, 14, 24, 0);
                        } else if (i == menuCursor) {
                            drawSpriteFrame(14, i + 11, 0, 0);
                            drawTextOffset(label, 14, i + 19, 0);
                        } else {
                            drawSpriteFrame(14, i + 7, 0, 0);
                            drawTextOffset(label, 14, i + 15, 0);
                        }
                    }
                }
            }
        }
        if (event == 4) {
            musicResumeTimer = 1000;
            if (inGame) {
                selectedIndex = 0;
            }
        }
    }

    /**
     * Help screen (16). Six pages come from text ids 2073 to 2078 and are switched with the left
     * and right keys, wrapping at both ends; page 4 goes through GameEngine.formatHelpText. Back
     * returns to previousScreen.
     */
    private static void runHelp(int event) {
        if (event == 0) {
            helpRedraw = true;
            GameEngine.setSoftKeys(-7, -1, false);
            displayText = getText(2073);
            loadSpriteSet(19, true, true);
            helpPage = 1;
            needsRepaint = true;
            dirtyFlag = true;
        }
        if (event == 1) {
            GameEngine.updateLayoutAnims(19);
            if (GameEngine.isKeyPressed(4112)) {
                if (--helpPage < 1) {
                    helpPage = 6;
                }
                displayText = getText(2073 + (helpPage - 1));
                if (helpPage == 4) {
                    displayText = GameEngine.formatHelpText(displayText);
                }
                playSoundEffect(26);
                dirtyFlag = true;
                helpRedraw = true;
            }
            if (GameEngine.isKeyPressed(8256)) {
                if (++helpPage > 6) {
                    helpPage = 1;
                }
                displayText = getText(2073 + (helpPage - 1));
                if (helpPage == 4) {
                    displayText = GameEngine.formatHelpText(displayText);
                }
                playSoundEffect(26);
                dirtyFlag = true;
                helpRedraw = true;
            }
            if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_RIGHT)) {
                playSoundEffect(24);
                GameEngine.changeScreen(previousScreen);
            }
        }
        if (event == 2) {
            if (!needsRepaint && !resumed) {
                return;
            }
            // Draws only when a page changed or after a resume. helpRedraw limits the full page to
            // those cases, while the two arrow frames draw on every pass that gets this far.
            if (dirtyFlag) {
                dirtyFlag = false;
            } else if (!resumed) {
                return;
            }
            if (helpRedraw) {
                updateSprites(19, false, 0);
                drawTextOffset(getText(2051), 19, 1, 0);
                drawTextOffset(displayText, 19, 2, 0);
                drawTextOffset(new StringBuffer().append("").append(helpPage).append(" / ").append(6).toString(),
                        19, 3, 0);
                helpRedraw = false;
            }
            drawSpriteFrame(19, 5, 0, 0);
            drawSpriteFrame(19, 4, 0, 0);
        }
        if (event == 4) {
            musicResumeTimer = 1000;
        }
    }

    /**
     * Restart-level question (screen 26). Cursor 0 restarts and cursor 1 returns to the pause
     * menu; it opens on 1 and goes back to 1 on show.
     */
    private static void runRestartConfirm(int event) {
        if (event == 0) {
            GameEngine.setSoftKeys(-1, -6, false);
            loadSpriteSet(12, true, false);
            menuCursor = 1;
        }
        if (event == 1) {
            GameEngine.updateLayoutAnims(12);
            if (GameEngine.isKeyPressed(3332)) {
                menuCursor = menuCursor == 0 ? 1 : 0;
                playSoundEffect(26);
            } else if (GameEngine.isKeyPressed(49184)) {
                // Restart tears the level down and rebuilds it from tempData without the loading
                // screen. playDelayed and delayTimer make screen 18 start the track again 29
                // updates in.
                if (menuCursor == 0) {
                    playSoundEffect(25);
                    playDelayed = true;
                    delayTimer = 30;
                    if (sprites[13] != null) {
                        sprites[13] = null;
                    }
                    if (sprites[7] != null) {
                        sprites[7] = null;
                    }
                    cheatFastMove = false;
                    GameEngine.stopLevel();
                    GameEngine.clearLevel(false);
                    if (scriptRunner != null) {
                        scriptRunner.stop();
                    }
                    scriptRunner = null;
                    GameEngine.resetActors(true);
                    // Spawn points are cleared before the map is reloaded.
                    for (int i = 0; i < 50; i++) {
                        Actor.spawnPoints[i] = null;
                        Actor.spawnPointCount = 0;
                    }
                    ShopLogic.clearCounters();
                    GameEngine.resetLevel();
                    GameEngine.loadMapData(tempData);
                    GameEngine.spawnActors(0);
                    if (player != null) {
                        Hero.resetScrollBounds();
                        GameEngine.respawnPlayer(0);
                    }
                    GameEngine.changeScreen(18);
                } else {
                    playSoundEffect(24);
                    GameEngine.changeScreen(13);
                }
            }
        }
        if (event == 2) {
            if (!needsRepaint && !resumed) {
                return;
            }
            updateSprites(12, false, 0);
            drawTextOffset(getText(2080), 12, 3, 0);
            if (menuCursor == 0) {
                drawSpriteFrame(12, 5, 0, 0);
                drawSpriteFrame(12, 6, 0, 0);
                drawTextOffset(getText(2066), 12, 9, 0);
                drawTextOffset(getText(2067), 12, 10, 0);
            } else {
                drawSpriteFrame(12, 7, 0, 0);
                drawSpriteFrame(12, 4, 0, 0);
                drawTextOffset(getText(2066), 12, 8, 0);
                drawTextOffset(getText(2067), 12, 11, 0);
            }
        }
        if (event == 4) {
            menuCursor = 1;
        }
    }

    /**
     * Options screen (11) with two toggles, music (2057) and effects (2058); soundsOn follows
     * musicOn || sfxOn. Settings are saved with mode 1 on leaving, and back returns to
     * previousScreen.
     */
    private static void runOptions(int event) {
        if (event == 0) {
            setMenuEntries(-1, optionItems, 11);
            GameEngine.setSoftKeys(-7, -6, false);
            loadSpriteSet(15, true, true);
            GameEngine.setTransition(1);
            needsRepaint = true;
        }
        if (event == 3) {
            saveGameData(1);
        }
        if (event == 1) {
            GameEngine.updateLayoutAnims(15);
            if (transitionState != -1) {
                moveCursor(true, true);
                if (GameEngine.isKeyPressed(49184)) {
                    if ((menuEntries[menuCursor] & 0xfffffff) == 2057) {
                        soundsOn = (musicOn = !musicOn) || sfxOn;
                        if (!musicOn) {
                            SoundPlayer.stopAll();
                        }
                        // The preview plays the level track when options were opened from the
                        // pause menu, and menu music 1 otherwise. Turning music off first stops
                        // every sound.
                        if (previousScreen == 13) {
                            playSoundEffect(defaultSound);
                        } else {
                            playSound(1, 0);
                        }
                    } else if ((menuEntries[menuCursor] & 0xfffffff) == 2058) {
                        sfxOn = !sfxOn;
                        soundsOn = musicOn || sfxOn;
                        playSoundEffect(25);
                    }
                } else if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_RIGHT)) {
                    playSoundEffect(24);
                    transitionType = 4;
                    targetScreen = previousScreen;
                    GameEngine.setTransition(-1);
                    transitionTime = 0L;
                }
            }
            GameEngine.updateTransition();
        }
        if (event == 2) {
            if (!needsRepaint && !resumed) {
                return;
            }
            updateSprites(15, false, 0);
            drawTextOffset(getText(2050), 15, 6, 0);
            for (int i = 0; i < (menuCount < visibleRows ? menuCount : visibleRows); i++) {
                int entryIndex;
                if ((entryIndex = (menuScroll + i) % menuCount) >= 0) {
                    String name = (menuLabels != null ? getText(menuEntries[entryIndex] & 0xfffffff)
                            : new StringBuffer().append(getText(menuTextBase)).append(" ").append(entryIndex + 1)
                            .toString()).toUpperCase();
                    String prefix;
                    // Languages 0, 3 and 5 put no space before the colon.
                    if (languageId != 5 && languageId != 3 && languageId != 0) {
                        prefix = new StringBuffer().append(name).append(" : ").toString();
                    } else {
                        prefix = new StringBuffer().append(name).append(": ").toString();
                    }
                    String label;
                    // Any entry other than 2057 shows the effects state.
                    if (menuEntries[entryIndex] == 2057) {
                        label = new StringBuffer().append(prefix).append(musicOn ? getText(2055) : getText(2056))
                                .toString();
                    } else {
                        label = new StringBuffer().append(prefix).append(sfxOn ? getText(2055) : getText(2056))
                                .toString();
                    }
                    if (i == menuCursor) {
                        drawSpriteFrame(15, i + 9, 0, 0);
                        drawTextOffset(label, 15, i + 13, 0);
                    } else {
                        drawSpriteFrame(15, i + 7, 0, 0);
                        drawTextOffset(label, 15, i + 11, 0);
                    }
                }
            }
        }
        if (event == 4) {
            musicResumeTimer = 1000;
        }
    }

    /**
     * Pause menu (screen 13). The cursor is relative to the window, so the selected entry is
     * menuEntries[menuScroll + menuCursor]. Opening from gameplay starts at the top and stops the
     * level music; opening from elsewhere restores cursor and scroll from savedCursors 4 and 13.
     * Checked exceptions from Thread.sleep pass on unchecked through rethrow.
     */
    private static void runGameMenu(int event) {
        try {
            if (event == 0) {
                if (isPlayerReady() && previousScreen == 18) {
                    SoundPlayer.stopAll();
                }
                setMenuEntries(4, gameMenuItems, 6);
                GameEngine.setSoftKeys(-7, -6, false);
                GameEngine.setTransition(1);
                needsRepaint = true;
                String appProperty;
                // Without a usable URL-SUPPORT property, support entry 2048 is marked.
                if ((appProperty = ((MIDlet) GloftSPHO.instance).getAppProperty("URL-SUPPORT")) == null
                        || appProperty == "" || appProperty.trim().equals("0")) {
                    GameEngine.markMenuItem(2048, true);
                }
                if (!progressFlag) {
                    GameEngine.markMenuItem(2052, false);
                }
                if (previousScreen == 18) {
                    menuCursor = 0;
                    menuScroll = 0;
                } else {
                    menuCursor = savedCursors[4];
                    menuScroll = savedCursors[13];
                }
                scrollTimer = -100;
            }
            if (event == 3) {
                savedCursors[4] = menuCursor;
                savedCursors[13] = menuScroll;
                if (targetScreen == 18) {
                    SoundPlayer.stopAll();
                }
            }
            if (event == 1) {
                if (selectionPending) {
                    selectionPending = false;
                    // Confirmed questions. "Yes" to 2068 leaves the level through load phase 2: to
                    // the splash screen with hardReset from tutorial slot 14, and to the map
                    // otherwise. "Yes" to 2070 saves and exits the application.
                    if (levelId == 2068 && selectedIndex == 1) {
                        if (currentSlot == 14) {
                            loadPhase = 2;
                            targetScreen = 3;
                            GameEngine.changeScreen(4);
                            hardReset = true;
                        } else {
                            loadPhase = 2;
                            targetScreen = 7;
                            GameEngine.changeScreen(4);
                        }
                        GameEngine.setSoftKeys(-1, -1, false);
                        return;
                    }
                    if (levelId == 2070 && selectedIndex == 1) {
                        SoundPlayer.stopAll();
                        saveGameData(2);
                        GloftSPHO.instance.destroyApp(true);
                        return;
                    }
                } else if (transitionState != -1) {
                    int canGoBack;
                    if ((menuEntries[menuScroll + menuCursor] & 0xfffffff) == 2071) {
                        GameEngine.setSoftKeys(-1, -6, false);
                        canGoBack = 0;
                    } else {
                        GameEngine.setSoftKeys(-7, -6, false);
                        canGoBack = 1;
                    }
                    if (GameEngine.isKeyPressed(1028)) {
                        playSoundEffect(26);
                        // Up at the top of the window scrolls. At the very top it wraps to the
                        // last entry; 7 entries in 6 rows give scroll 1 and cursor 5.
                        do {
                            if (--menuCursor < 0) {
                                if (menuScroll == 0) {
                                    menuCursor = menuCount > visibleRows ? visibleRows - 1 : menuCount - 1;
                                    menuScroll = menuCount - visibleRows > 0 ? menuCount - visibleRows : 0;
                                } else {
                                    menuCursor = 0;
                                    menuScroll--;
                                }
                            }
                        } while ((menuEntries[menuScroll + menuCursor] & 0x80000000) == Integer.MIN_VALUE);
                    } else if (GameEngine.isKeyPressed(2304)) {
                        playSoundEffect(26);
                        // Down moves within the window, scrolls at its bottom row and wraps to the
                        // top after the last entry.
                        do {
                            menuCursor++;
                            if (menuScroll + menuCursor >= menuCount) {
                                menuCursor = 0;
                                menuScroll = 0;
                            } else if (menuCursor >= visibleRows) {
                                menuScroll++;
                                menuCursor--;
                            }
                        } while ((menuEntries[menuScroll + menuCursor] & 0x80000000) == Integer.MIN_VALUE);
                    } else if (GameEngine.isKeyPressed(49184)) {
                        int selected = menuScroll + menuCursor;
                        playSoundEffect(25);
                        if ((menuEntries[selected] & 0xfffffff) == 2071) {
                            transitionType = 4;
                            targetScreen = 18;
                            GameEngine.setSoftKeys(-1, -1, false);
                        } else {
                            // The support entry opens urlText through a ScriptThread and returns
                            // without a transition. With IAP on, the URL comes from MathUtil;
                            // otherwise it comes from URL-SUPPORT.
                            if ((menuEntries[selected] & 0xfffffff) == 2048) {
                                urlText = " ";
                                if (iapEnabled) {
                                    urlText = MathUtil.getSupportUrl();
                                } else {
                                    urlText = MathUtil.midlet.getAppProperty("URL-SUPPORT");
                                }
                                new ScriptThread().start();
                                Thread.sleep(500L);
                                playSoundEffect(25);
                                return;
                            }
                            if ((menuEntries[selected] & 0xfffffff) == 2049) {
                                transitionType = 4;
                                targetScreen = 26;
                            } else if ((menuEntries[selected] & 0xfffffff) == 2072) {
                                transitionType = 4;
                                targetScreen = 31;
                                returnMode = 13;
                            } else if ((menuEntries[selected] & 0xfffffff) == 2051) {
                                transitionType = 4;
                                targetScreen = 16;
                            } else if ((menuEntries[selected] & 0xfffffff) == 2050) {
                                transitionType = 4;
                                targetScreen = 11;
                            } else if ((menuEntries[selected] & 0xfffffff) == 2052) {
                                transitionType = 2;
                                showQuestion(2068, 0);
                            } else if ((menuEntries[selected] & 0xfffffff) == 2053) {
                                transitionType = 2;
                                showQuestion(2070, 0);
                            }
                        }
                        GameEngine.setTransition(-1);
                        transitionTime = 0L;
                    } else if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_RIGHT) && canGoBack != 0) {
                        playSoundEffect(24);
                        transitionType = 4;
                        targetScreen = 18;
                        GameEngine.setTransition(-1);
                        transitionTime = 0L;
                        GameEngine.setSoftKeys(-1, -1, false);
                    }
                }
                GameEngine.updateTransition();
            }
            if (event == 2) {
                if (!needsRepaint && !resumed) {
                    return;
                }
                if (inGame) {
                    // The quit questions draw over black with the panel of layout set 8.
                    if (levelId == 2068 || levelId == 2070) {
                        GameEngine.updateLayoutAnims(8);
                        MathUtil.setColor(0);
                        MathUtil.fillRect(0, 0, 240, 320);
                        updateSprites(8, false, 0);
                        draw(8, 13, 0, 0, -1, -1);
                        if (levelId == 2068) {
                            drawTextCentered(getText(2068), 8, 4);
                        } else {
                            drawTextCentered(getText(2070), 8, 4);
                        }
                        if (selectedIndex == 1) {
                            drawSpriteFrame(8, 6, 0, 0);
                            drawSpriteFrame(8, 7, 0, 0);
                            drawTextOffset(getText(2066), 8, 10, 0);
                            drawTextOffset(getText(2067), 8, 11, 0);
                        } else {
                            drawSpriteFrame(8, 8, 0, 0);
                            drawSpriteFrame(8, 5, 0, 0);
                            drawTextOffset(getText(2066), 8, 9, 0);
                            drawTextOffset(getText(2067), 8, 12, 0);
                        }
                    }
                } else if (pendingScreen == -1) {
                    GameEngine.updateLayoutAnims(5);
                    updateSprites(5, false, 0);
                    for (int i = 0; i < (menuCount < visibleRows ? menuCount : visibleRows); i++) {
                        String label = (menuLabels != null ? getText(menuEntries[menuScroll + i] & 0xfffffff)
                                : new StringBuffer().append(getText(menuTextBase)).append(" ").append(i + 1)
                                .toString()).toUpperCase();
                        drawSpriteFrame(5, (menuCursor == i ? 12 : 5) + i, 0, 0);
                        int labelIndex = (menuCursor == i ? 26 : 19) + i;
                        // Disabled entries are drawn in palette 5 by changing the layout field for
                        // this one draw.
                        if ((menuEntries[menuScroll + i] & 0x80000000) == Integer.MIN_VALUE) {
                            short savedPalette = GameEngine.getLayoutValue(5, labelIndex, 8);
                            setSpriteValue(5, labelIndex, 8, 5);
                            drawTextOffset(label, 5, labelIndex, 0);
                            setSpriteValue(5, labelIndex, 8, savedPalette);
                        } else {
                            drawTextOffset(label, 5, labelIndex, 0);
                        }
                        if (menuCursor == i) {
                            sprites[GameEngine.getLayoutValue(5, i + 19, 7)].prepareText(label);
                        }
                    }
                    if (!GameEngine.isTutorialLevel()) {
                        drawSpriteFrame(5, 34, 0, 0);
                        drawTextOffset(backText, 5, 36, 0);
                    }
                }
            }
            // On show, an open dialog goes back to its first answer; otherwise the cursor returns
            // to the top.
            if (event == 4) {
                if (inGame) {
                    selectedIndex = 0;
                    return;
                }
                menuCursor = 0;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Credits screen (19), also reached after the ending (28). The text is text 3326 with the
     * version filled in, shown in pages of 238 px. loadStep is reused here as the vertical text
     * offset: 0 for page 1 and -238 for each page after.
     */
    private static void runCredits(int event) {
        try {
            if (event == 0) {
                if (previousScreen == 28) {
                    GameEngine.setSoftKeys(-1, -6, false);
                    playSound(1, 0);
                    musicResumeTimer = 0;
                } else {
                    GameEngine.setSoftKeys(-7, -1, false);
                }
                displayText = GameUtil.replacePlaceholder(displayText = getText(3326), GameEngine.getAppVersion());
                loadSpriteSet(20, true, true);
                textLines = sprites[GameEngine.getLayoutValue(20, 2, 7)].splitLines(displayText,
                        GameEngine.getLayoutValue(20, 2, 5));
                dirtyFlag = true;
                loadStep = 0;
                pageNumber = 1;
                // Pages after the first are lineHeight * lines / 238. For example, 60 lines of 14
                // px make 840 px, so pageCount is 3 and the counter reads "n / 4".
                pageCount = (sprites[GameEngine.getLayoutValue(20, 2, 7)].getLineSpacing()
                        + sprites[GameEngine.getLayoutValue(20, 2, 7)].getFontHeight()) * textLines[0] / 238;
                scrollStep = 238;
            }
            if (event == 1) {
                GameEngine.updateLayoutAnims(20);
                // After the ending with an operator link, the first left soft key shows the
                // confirm page. The second one opens URL-OPERATOR and goes to the map.
                if (operatorOn && confirmPending) {
                    if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_LEFT) && previousScreen == 28) {
                        urlText = MathUtil.midlet.getAppProperty("URL-OPERATOR");
                        new ScriptThread().start();
                        Thread.sleep(500L);
                        playSoundEffect(25);
                        GameEngine.changeScreen(7);
                        savedCursors[1] = 0;
                        gestureX = 0;
                        gestureY = 0;
                    }
                    return;
                }
                playSound(1, 0);
                needsRepaint = true;
                if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_LEFT) && previousScreen == 28) {
                    playSoundEffect(25);
                    if (operatorOn) {
                        confirmPending = true;
                        return;
                    }
                    GameEngine.changeScreen(7);
                    savedCursors[1] = 0;
                    gestureX = 0;
                    gestureY = 0;
                }
                if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_RIGHT) && previousScreen != 28) {
                    playSoundEffect(24);
                    GameEngine.changeScreen(9);
                } else if (GameEngine.isKeyPressed(8256)) {
                    loadStep -= scrollStep;
                    dirtyFlag = true;
                } else if (GameEngine.isKeyPressed(4112)) {
                    loadStep += scrollStep;
                    dirtyFlag = true;
                }
                int lineHeight = sprites[GameEngine.getLayoutValue(20, 2, 7)].getLineSpacing()
                        + sprites[GameEngine.getLayoutValue(20, 2, 7)].getFontHeight();
                // Moving past the end of the text returns to page 1; in the 840 px example that
                // happens at offset -952. Going back from page 1 (offset 238) jumps to the last
                // page.
                pageNumber = -loadStep / 238 + 1;
                if (loadStep < -lineHeight * textLines[0]) {
                    loadStep = 0;
                    pageNumber = 1;
                } else if (loadStep == 238) {
                    loadStep = -pageCount * 238;
                    pageNumber = pageCount + 1;
                }
                if (musicResumeTimer > 0) {
                    if (musicResumeTimer < 333 && musicOn) {
                        playSound(1, 0);
                    }
                    musicResumeTimer -= MathUtil.deltaMs;
                }
            }
            if (event == 2) {
                // The confirm page reuses element 2 of set 20, with its y field set to 106 for one
                // draw.
                if (operatorOn && confirmPending) {
                    GameEngine.drawLayout(20, 0);
                    short savedY = GameEngine.getLayoutValue(20, 2, 3);
                    setSpriteValue(20, 2, 3, 106);
                    drawTextOffset(getText(179), 20, 2, 0);
                    setSpriteValue(20, 2, 3, savedY);
                    return;
                }
                if (dirtyFlag) {
                    dirtyFlag = false;
                } else if (!resumed) {
                    return;
                }
                updateSprites(20, false, 0);
                drawTextOffset(getText(90).toUpperCase(), 20, 1, 0);
                // The text is clipped to the box, 237 px tall and starting 2 px above it.
                MathUtil.setClip(GameEngine.getLayoutValue(20, 2, 2), GameEngine.getLayoutValue(20, 2, 3) - 2,
                        GameEngine.getLayoutValue(20, 2, 5), 237);
                drawTextBox(displayText, 20, 2, 0, loadStep, 0, 999);
                MathUtil.setClip(0, 0, 240, 320);
                drawTextOffset(new StringBuffer().append("").append(pageNumber).append(" / ").append(pageCount + 1)
                        .toString(), 20, 5, 0);
            }
            if (event == 3) {
                confirmPending = false;
                GameEngine.setLayoutCached(20, false);
            }
            if (event == 4) {
                musicResumeTimer = 1000;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Splash screen (3). On the first visit it asks question 30 whether to turn sound on, with
     * "yes" highlighted; after a restart or hard reset it only starts the menu music. Confirm then
     * starts the tutorial level (slot 14) through the loading screen when there is no progress.
     * Otherwise it opens the store when itemFlag is set, or goes to the map.
     */
    private static void runSplash(int event) {
        if (event == 0) {
            if (!restartFlag && !hardReset) {
                GameEngine.setSoftKeys(-1, -6, false);
                showQuestion(30, 1);
                inGame = true;
                GameEngine.setTransition(1);
            } else {
                if (!restartFlag && !hardReset) {
                    musicOn = true;
                    sfxOn = true;
                }
                soundsOn = musicOn || sfxOn;
                playSound(1, 1);
            }
            musicResumeTimer = 0;
            // Sprite slot 1 is loaded from /5 for this screen and disposed on leaving.
            if (sprites[1] == null) {
                MathUtil.openPack("/5");
                pendingSpriteSet = 1;
                sprites[1] = GameEngine.loadRasterizer(1, false, false);
                MathUtil.closePack();
            }
        }
        if (event == 3) {
            // The layout is kept across a restart.
            if (!restartFlag) {
                GameEngine.setLayoutCached(2, false);
            }
            if (sprites[1] != null) {
                sprites[1].dispose();
                sprites[1] = null;
            }
        }
        if (event == 1) {
            if (!restartFlag && !hardReset && selectionPending) {
                selectionPending = false;
                if (levelId == 30) {
                    if (selectedIndex == 1) {
                        musicOn = true;
                        sfxOn = true;
                        soundsOn = musicOn || sfxOn;
                        playSound(1, 1);
                    } else {
                        musicOn = false;
                        sfxOn = false;
                        soundsOn = musicOn || sfxOn;
                    }
                    GameEngine.setSoftKeys(-1, -1, false);
                }
                return;
            }
            if (GameEngine.isKeyPressed(16416)) {
                if (!progressFlag) {
                    screenVariant = 0;
                    GameEngine.changeScreen(4);
                    targetScreen = 18;
                    loadPhase = 1;
                    savedCursors[1] = 0;
                    gestureX = 0;
                    gestureY = 0;
                    currentSlot = 14;
                } else if (itemFlag) {
                    GameEngine.openStore();
                    GameEngine.setPurchaseState(3);
                    savedCursors[1] = 0;
                    gestureX = 0;
                    gestureY = 0;
                    savedCursors[0] = 0;
                    returnMode = 7;
                } else {
                    savedCursors[1] = 0;
                    gestureX = 0;
                    gestureY = 0;
                    savedCursors[0] = 0;
                    GameEngine.changeScreen(7);
                }
                playSoundEffect(25);
            }
        }
        if (event == 2) {
            if (!restartFlag && !hardReset && inGame) {
                updateSprites(2, false, 0);
                drawTextCentered(getText(GameEngine.getLayoutValue(2, 5, 16)), 2, 5);
                drawSpriteFrame(2, selectedIndex == 1 ? 8 : 6, 0, 0);
                drawSpriteFrame(2, selectedIndex == 0 ? 9 : 7, 0, 0);
                drawLabel(2, selectedIndex == 1 ? 12 : 10);
                drawLabel(2, selectedIndex == 0 ? 13 : 11);
                GameEngine.updateLayoutAnims(2);
            } else {
                GameEngine.updateLayoutAnims(3);
                updateSprites(3, false, 0);
                if (GameEngine.isBlinkOn()) {
                    drawLabel(3, 2);
                }
                drawLabel(3, 3);
            }
        }
        if (event == 4) {
            selectedIndex = 1;
        }
    }

    /**
     * Once IAP reports it is available, builds price labels and amounts: indexes 0–3 are cash
     * packs 1–4 and 4–7 are coin packs 1–4. checkedFlag records that the labels were built. If
     * every label is blank, IAP is turned off and the check counts as not done. Only state 0 does
     * this work.
     */
    private static void checkPurchases(int state) {
        if (!purchaseChecked && MathUtil.isIapAvailable()) {
            purchaseChecked = true;
        }
        if (!purchaseChecked) {
            iapEnabled = false;
            return;
        }
        switch (state) {
            case 0: {
                MathUtil.midlet.getAppProperty("IAP-Test");
                String[] cashProfileIds = {"1617", "1619", "1621", "1623", "2006", "2008", "2010", "2012", "2124",
                        "2126", "2128", "2130"};
                String[] coinProfileIds = {"5136", "5138", "5140", "5142", "5031", "5033", "5133", "5135"};
                String suffix = "";
                String profiles;
                // The profile list gets a closing ';' before parsing when it does not already end
                // with one.
                if ((profiles = MathUtil.midlet.getAppProperty("IAP-Profiles")).length() > 0
                        && profiles.charAt(profiles.length() - 1) != ';') {
                    profiles = new StringBuffer().append(profiles).append(";").toString();
                }
                GameEngine.parseProfiles(profiles);
                MathUtil.setIapLanguage(MathUtil.getLanguageCode(languageId));
                for (int i = 0; i < 8; i++) {
                    if (i < 4) {
                        purchaseLabels[i] = MathUtil.getPriceLabel(i + 1, "Cash");
                        if (purchaseLabels[i] != " " && purchaseLabels[i] != "") {
                            StringBuffer buffer = new StringBuffer();
                            String[] labels = purchaseLabels;
                            labels[i] = buffer.append(labels[i]).append(suffix).toString();
                        }
                        purchaseValues[i] = (int) MathUtil.getPrice(20L, i + 1);
                    } else {
                        purchaseLabels[i] = MathUtil.getPriceLabel(1 + (i - 4), "Coin");
                        if (purchaseLabels[i] != " " && purchaseLabels[i] != "") {
                            StringBuffer buffer = new StringBuffer();
                            String[] labels = purchaseLabels;
                            labels[i] = buffer.append(labels[i]).append(suffix).toString();
                        }
                        purchaseValues[i] = (int) MathUtil.getPrice(40000L, 1 + (i - 4));
                    }
                }
                checkedFlag = true;
                int index;
                for (index = 0; index < 8; index++) {
                    if (purchaseLabels[index] != " " && purchaseLabels[index] != "") {
                        return;
                    }
                }
                if (index == 8) {
                    iapEnabled = false;
                    purchaseChecked = false;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws and drives the five-digit code keypad of layout set 36. One key mask deletes the last
     * digit, another submits a full code to MathUtil.checkUnlockCode, another requests a code, and
     * another leaves to screen 31. The numeric keys add digits. Each press plays a key animation
     * at the pressed key's position.
     */
    private static void drawWeaponMenu() {
        updateSprites(36, false, 0);
        drawLabel(36, 3);
        drawLabel(36, 5);
        drawLabel(36, 6);
        int keys = GameEngine.getNumericKeys();
        int digit = -1;
        int pressed = 0;
        menuAction = -1;
        lastAction = -1;
        short pressX = 0;
        short pressY = 0;
        if (GameEngine.isKeyPressed(655360)) {
            pressed = 1;
            if (digitCount > 0) {
                typedDigits[digitCount - 1] = -1;
            }
            if (--digitCount < 0) {
                digitCount = 0;
            }
            pressX = GameEngine.getLayoutValue(36, 18, 2);
            pressY = GameEngine.getLayoutValue(36, 18, 3);
        } else if (typedDigits[4] != -1 && GameEngine.isKeyPressed(32768)) {
            String code = "";
            codeEntry = false;
            for (int i = 0; i < 5; i++) {
                if (typedDigits[i] != -1) {
                    code = new StringBuffer().append(code).append(typedDigits[i]).toString();
                }
            }
            // Submitting joins the typed digits in order. It sets purchase state 4 when the code
            // checks out and 5 when it does not.
            if (code != null) {
                if (MathUtil.checkUnlockCode(Integer.parseInt(code))) {
                    codeOk = true;
                    GameEngine.setPurchaseState(4);
                    codeEntry = false;
                } else {
                    codeOk = false;
                    GameEngine.setPurchaseState(5);
                }
            }
        } else if (GameEngine.isKeyPressed(262144)) {
            MathUtil.requestCode();
            pressed = 1;
            codeReady = true;
            pressX = GameEngine.getLayoutValue(36, 16, 2);
            pressY = GameEngine.getLayoutValue(36, 16, 3);
        } else if (GameEngine.isKeyPressed(65536)) {
            GameEngine.changeScreen(31);
            exitPending = true;
        } else if (keys > 1 && keys <= 512) {
            pressed = 1;
            while (keys >= 1) {
                keys /= 2;
                digit++;
            }
            pressX = GameEngine.getLayoutValue(36, 7 + (digit - 1), 2);
            pressY = GameEngine.getLayoutValue(36, 7 + (digit - 1), 3);
        } else if (keys == 1) {
            pressed = 1;
            digit = 0;
            pressX = GameEngine.getLayoutValue(36, 17, 2);
            pressY = GameEngine.getLayoutValue(36, 17, 3);
        }
        if (pressed != 0) {
            (dialAnim = new Animation(sprites[16], 0, 0)).setAnim(15, 1);
            dialAnim.setPosition(pressX, pressY);
        }
        // At most five digits are kept.
        if (digit >= 0 && digit <= 9 && digitCount < 5) {
            typedDigits[digitCount] = digit;
            digitCount++;
        }
        if (subScreen == 3) {
            if (digitCount >= 5) {
                GameEngine.setSoftKeys(-7, -6, false);
            } else {
                GameEngine.setSoftKeys(-7, -1, false);
            }
        }
        for (int i = 0; i < 5; i++) {
            if (typedDigits[i] != -1) {
                drawTextOffset(new StringBuffer().append(typedDigits[i]).append("").toString(), 36, i + 24, 0);
            }
        }
        if (dialAnim != null) {
            if (!dialAnim.isFinished()) {
                dialAnim.update();
                dialAnim.draw();
            } else {
                dialAnim = null;
            }
        }
        // Keypad labels: elements 29 to 37 show 1 to 9, followed by *, 0 and #.
        for (int i = 0; i < 12; i++) {
            String key;
            if (i == 9) {
                key = "*";
            } else if (i == 10) {
                key = "0";
            } else if (i == 11) {
                key = "#";
            } else {
                key = new StringBuffer().append(i + 1).append("").toString();
            }
            drawTextOffset(key, 36, i + 29, 0);
        }
        // A blinking 1 px cursor marks the next digit slot.
        if (GameEngine.isBlinkOn() && digitCount < 5) {
            short cursorX = GameEngine.getLayoutValue(36, 24 + digitCount, 2);
            short cursorY = GameEngine.getLayoutValue(36, 24 + digitCount, 3);
            short cursorHeight = GameEngine.getLayoutValue(36, 24 + digitCount, 6);
            MathUtil.graphics.setColor(16777215);
            MathUtil.fillRect(cursorX, cursorY + 2, 1, cursorHeight - 1);
        }
    }

    /**
     * Purchase screen (35). subScreen is the purchase state set through
     * GameEngine.setPurchaseState. Each update polls MathUtil.getIapState into menuAction and
     * reacts when the value changes. Sub-screen 1 reuses digitCount as its two-way choice, and
     * sub-screen 3 is the code keypad.
     */
    private static void runHighScores(int event) {
        if (event == 0) {
            GameEngine.setSoftKeys(-1, -1, false);
            subScreen = -1;
            menuAction = -1;
            lastAction = -1;
            for (int i = 0; i < 5; i++) {
                typedDigits[i] = -1;
            }
            // A pending item or code entry restarts the flow at state 3.
            if (itemFlag || codeEntry) {
                GameEngine.resetPurchase();
                GameEngine.setPurchaseState(3);
            }
            exitPending = false;
            if (sprites[13] == null) {
                pendingSpriteSet = 1;
                MathUtil.openPack("/5");
                sprites[13] = GameEngine.loadRasterizer(10, true, true);
                MathUtil.closePack();
            }
            GameEngine.setBackgroundMode(4);
            MathUtil.openPack("/23");
            for (int set = 34; set <= 37; set++) {
                loadSpriteSet(set, false, true);
            }
            MathUtil.closePack();
        }
        if (event == 4 && inGame && levelId == 41) {
            selectedIndex = 0;
        }
        if (event == 1) {
            if (selectionPending) {
                selectionPending = false;
                if (levelId == 41 && selectedIndex == 1) {
                    GloftSPHO.instance.destroyApp(true);
                    return;
                }
                if (levelId == 41 && selectedIndex == 0) {
                    GameEngine.setPurchaseState(3);
                }
                return;
            }
            switch (subScreen) {
                case 1:
                    GameEngine.updateLayoutAnims(34);
                    // Choice 0 returns to state 3. Choice 1 asks question 41, whose "yes" exits
                    // the application and whose "no" returns to state 3.
                    if (GameEngine.isKeyPressed(3332)) {
                        digitCount = digitCount == 0 ? 1 : 0;
                        break;
                    }
                    if (GameEngine.isKeyPressed(49184)) {
                        if (digitCount == 0) {
                            codeReady = false;
                            GameEngine.setPurchaseState(3);
                            break;
                        }
                        playSoundEffect(25);
                        transitionType = 2;
                        loadSpriteSet(7, true, true);
                        showQuestion(41, 0);
                        GameEngine.setTransition(-1);
                        transitionTime = 0L;
                    }
                    break;
                case 2:
                    GameEngine.updateLayoutAnims(35);
                    break;
                case 3:
                    GameEngine.updateLayoutAnims(36);
                    if (GameEngine.isKeyPressed(49184)) {
                    }
                    break;
                case 4:
                    GameEngine.updateLayoutAnims(37);
                    if (GameEngine.isKeyPressed(49184)) {
                        GameEngine.closePurchase();
                        GameEngine.changeScreen(31);
                        ShopLogic.changeScreen(1);
                        codeEntry = false;
                    }
                    break;
                case 6:
                    if (GameEngine.isKeyPressed(49184) && subScreen != 3) {
                        if (codeEntry) {
                            GameEngine.setPurchaseState(3);
                            break;
                        }
                        GameEngine.closePurchase();
                        GameEngine.changeScreen(31);
                        ShopLogic.changeScreen(1);
                    }
                    break;
                default:
                    break;
            }
            // The exit key leaves to screen 31 except on states 2, 4, 5 and 6. While actionDelay
            // is still running, it works only on states 1 and 3.
            if (GameEngine.isKeyPressed(65536) && subScreen != 4 && subScreen != 2 && subScreen != 5 && subScreen != 6
                    && (actionDelay <= 0 || subScreen == 1 || subScreen == 3)) {
                GameEngine.closePurchase();
                GameEngine.changeScreen(31);
                exitPending = true;
            }
            GameEngine.updateTransition();
            switch (subScreen) {
                case 1:
                case 4:
                case 6:
                    return;
                case 5:
                    if (GameEngine.isKeyPressed(49184)) {
                        GameEngine.setPurchaseState(3);
                    }
                    return;
                default:
                    switch (menuAction) {
                        case 3:
                            return;
                        default:
                            if (!purchaseChecked && MathUtil.isIapAvailable()) {
                                purchaseChecked = true;
                            }
                            // IAP polling pauses during code entry unless a code was requested.
                            if (!codeEntry && subScreen != 6 && subScreen != 3 || codeReady) {
                                menuAction = MathUtil.getIapState();
                                if (lastAction != menuAction) {
                                    // Reactions to a new IAP state: 1 sets purchase state 2 and a
                                    // 40 s wait, and 2 sets state 1. 3 and 8 show error state 6,
                                    // and 5 starts the purchase. 6 waits 13 s, but only when the
                                    // emulator class is present.
                                    switch (menuAction) {
                                        case 0:
                                            MathUtil.setIapLanguage(MathUtil.getLanguageCode(languageId));
                                            break;
                                        case 1:
                                            GameEngine.setPurchaseState(2);
                                            actionDelay = 40000;
                                            break;
                                        case 2:
                                            GameEngine.setPurchaseState(1);
                                            break;
                                        case 3:
                                            GameEngine.setPurchaseState(6);
                                            codeReady = false;
                                            GameEngine.setSoftKeys(-1, -6, false);
                                            actionDelay = 0;
                                            break;
                                        case 5: {
                                            MathUtil.startPurchase();
                                            break;
                                        }
                                        case 6:
                                            try {
                                                if (Class.forName("emulator.GLEmulator") != null) {
                                                    actionDelay = 13000;
                                                }
                                                break;
                                            } catch (Exception e) {
                                                break;
                                            }
                                        case 8:
                                            GameEngine.setPurchaseState(6);
                                            codeReady = false;
                                            GameEngine.setSoftKeys(-1, -6, false);
                                            actionDelay = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                switch (menuAction) {
                                    case 1: {
                                        // After the 40 s wait, the IAP module is reset, the saved
                                        // settings are written back, and state 6 is shown.
                                        if (actionDelay > 0) {
                                            actionDelay -= MathUtil.deltaMs;
                                            break;
                                        }
                                        // Keep the stored purchase settings across the IAP reset.
                                        int length;
                                        String[] values = new String[length = recordKeys.length];
                                        for (int i = 0; i < length; i++) {
                                            values[i] = AppSettings.get(recordKeys[i]);
                                        }
                                        MathUtil.resetIap();
                                        MathUtil.setIapLanguage(MathUtil.getLanguageCode(languageId));
                                        inputIndex = -1;
                                        for (int i = 0; i < length; i++) {
                                            AppSettings.set(recordKeys[i], values[i]);
                                        }
                                        GameEngine.setPurchaseState(6);
                                        break;
                                    }
                                    // After any wait, a chosen entry (inputIndex >= 0) is
                                    // submitted with inputText.
                                    case 6:
                                        if (actionDelay > 0) {
                                            actionDelay -= MathUtil.deltaMs;
                                            break;
                                        }
                                        if (inputIndex >= 0) {
                                            MathUtil.submitPurchase(inputIndex, inputText);
                                        }
                                        break;
                                    case 7:
                                        GameEngine.setPurchaseState(4);
                                        break;
                                    case 10:
                                        if (inputIndex >= 0) {
                                            MathUtil.submitPurchase(inputIndex, inputText);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                lastAction = menuAction;
                            }
                            break;
                    }
                    break;
            }
        }
        if (event == 2) {
            if (!needsRepaint) {
                return;
            }
            if (inGame) {
                if (levelId == 41) {
                    MathUtil.setColor(0);
                    MathUtil.fillRect(0, 0, 240, 320);
                    GameEngine.updateLayoutAnims(7);
                    updateSprites(7, false, 0);
                    drawLabel(7, 5);
                    drawSpriteFrame(7, selectedIndex == 1 ? 8 : 6, 0, 0);
                    drawSpriteFrame(7, selectedIndex == 0 ? 9 : 7, 0, 0);
                    drawLabel(7, selectedIndex == 1 ? 11 : 10);
                    drawLabel(7, selectedIndex == 0 ? 13 : 12);
                }
                return;
            }
            // Class.forName throws when the emulator class is missing, so this progress bar draws
            // only under the emulator.
            try {
                if (Class.forName("emulator.GLEmulator") != null && actionDelay > 0) {
                    GameEngine.updateLayoutAnims(35);
                    GameEngine.drawProgress();
                }
            } catch (Exception e) {
            }
            // IAP state 2 moves to purchase state 1 unless a result, code or choice screen is
            // showing. States 3 and 8 show message 503; confirm then returns to state 3 during
            // code entry, and otherwise closes the purchase.
            switch (menuAction) {
                case 2:
                    if (subScreen != 5 && subScreen != 6 && subScreen != 1 && (subScreen != 3 || codeReady)
                            && subScreen != 4) {
                        GameEngine.setPurchaseState(1);
                    }
                    break;
                case 3:
                case 8:
                    GameEngine.setSoftKeys(-1, -6, false);
                    if (GameEngine.isKeyPressed(49184) && subScreen != 3) {
                        if (codeEntry) {
                            GameEngine.setPurchaseState(3);
                        } else {
                            GameEngine.closePurchase();
                            GameEngine.changeScreen(31);
                            exitPending = true;
                        }
                    }
                    GameEngine.drawMessageBox(getText(503));
                    break;
                case 7:
                    GameEngine.setSoftKeys(-1, -6, false);
                    GameEngine.drawWaitScreen();
                    break;
                default:
                    break;
            }
            switch (subScreen) {
                case 1:
                    updateSprites(34, false, 0);
                    drawLabel(34, 3);
                    drawLabel(34, 4);
                    for (int i = 0; i < 2; i++) {
                        drawSpriteFrame(34, (digitCount == i ? 7 : 5) + i, 0, 0);
                        drawLabel(34, (digitCount == i ? 11 : 9) + i);
                    }
                    break;
                case 2:
                    if (menuAction != 8) {
                        GameEngine.updateLayoutAnims(35);
                        GameEngine.drawProgress();
                    }
                    break;
                case 3:
                    drawWeaponMenu();
                    break;
                case 4:
                    GameEngine.drawWaitScreen();
                    return;
                case 5:
                    GameEngine.drawMessageBox(getText(504));
                    break;
                case 6:
                    GameEngine.drawMessageBox(getText(503));
                    break;
                default:
                    break;
            }
        }
        if (event == 3) {
            subScreen = -1;
            menuAction = -1;
            actionDelay = 0;
            for (int i = 0; i < 5; i++) {
                typedDigits[i] = -1;
            }
        }
        if (event == 4) {
            inputBlocked = false;
        }
        if (event == 5) {
            inputBlocked = true;
        }
    }

    public static void enableCheats() {
        cheatsEnabled = true;
    }

    /**
     * Called by the platform between ticks. The mapped key bits are added to the press masks, and
     * tick turns them into justPressed.
     */
    protected final void keyPressed(int keyCode) {
        pressedNow |= GameEngine.mapKeyCode(keyCode);
        prevPressed |= pressedNow;
        pressedPending |= pressedNow;
    }

    /**
     * Release bits are collected for tick and removed from the held mask at once.
     */
    protected final void keyReleased(int keyCode) {
        releasedKeys |= GameEngine.mapKeyCode(keyCode);
        pressedPending &= ~releasedKeys;
    }

    /**
     * rect is {left, top, right, bottom}; each axis is checked with ShopLogic.inRange.
     */
    public static boolean pointInRect(int x, int y, int[] rect) {
        if (ShopLogic.inRange(x, rect[0], rect[2]) && ShopLogic.inRange(y, rect[1], rect[3])) {
            return true;
        }
        return false;
    }

    /**
     * Tests whether a type-2 actor's movement this frame crossed the rectangle. The previous
     * position comes from stats 1 and 2 in pixels, shifted into world units to match x and y.
     * Paths lying entirely on one side are rejected before the segment test. Other actor types and
     * null arguments give false.
     */
    public static boolean overlaps(Actor actor, int[] rect) {
        if (actor != null && rect != null) {
            if (actor.type != 2) {
                return false;
            }
            int previousX = actor.stats[1] << 8;
            int previousY = actor.stats[2] << 8;
            int x = actor.x;
            int y = actor.y;
            int width = rect[2] - rect[0];
            int height = rect[3] - rect[1];
            int left = rect[0];
            int top = rect[1];
            if (previousX < left && x < left || previousY < top && y < top
                    || previousY > top + height && y > top + height || previousX > left + width && x > left + width
                    || MathUtil.segmentIntersectsRect(previousX, previousY, x, y, left, top, width, height) == 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Approximate distance in pixels between two world positions at 1/256 px; a difference of 2560
     * counts as 10 px.
     */
    public static int pixelDistance(int x1, int y1, int x2, int y2) {
        return ShopLogic.approxDistance(x2 - x1 >> 8, y2 - y1 >> 8);
    }

    public static int distance(Actor actor, Actor other) {
        return pixelDistance(actor.x, actor.y, other.x, other.y);
    }

    /**
     * Sets every tile from (x1, y1) to (x2, y2), with both corners included. Coordinates go
     * through MathUtil.fromFixed and are divided by GameEngine.TILE_SIZE. mapData is stored row by
     * row with width mapDimensions[0].
     */
    public static void fillTiles(int x1, int y1, int x2, int y2, int value) {
        int column = MathUtil.fromFixed(x1) / GameEngine.TILE_SIZE;
        int startRow = MathUtil.fromFixed(y1) / GameEngine.TILE_SIZE;
        int endColumn = MathUtil.fromFixed(x2) / GameEngine.TILE_SIZE;
        int endRow = MathUtil.fromFixed(y2) / GameEngine.TILE_SIZE;
        for (; column <= endColumn; column++) {
            for (int row = startRow; row <= endRow; row++) {
                mapData[column + row * mapDimensions[0]] = (byte) value;
            }
        }
    }

    /**
     * Counts scrollCounter up from 0 to target, one step per gameplay update.
     */
    public static void startFade(int target) {
        scrollMode = 2;
        scrollCounter = 0;
        scrollTarget = target;
    }

    /**
     * Counts scrollCounter down from start, one step per gameplay update, and returns to mode 0 at
     * 0.
     */
    public static void endFade(int start) {
        scrollMode = 1;
        scrollCounter = start;
        scrollTarget = start;
    }

    /**
     * Draws two black side bars, each curtainLeft px wide; nothing is drawn at 0 or below.
     */
    public static void drawCurtainLeft() {
        if (curtainLeft <= 0) {
            return;
        }
        MathUtil.setColor(0);
        MathUtil.fillRect(0, 0, curtainLeft, 320);
        MathUtil.fillRect(240 - curtainLeft, 0, curtainLeft, 320);
    }

    /**
     * Changes the bars by curtainSpeed on every call, up to 22 px at top and bottom. A negative
     * speed shrinks them, and drawing stops at 0.
     */
    public static void drawCurtainTop() {
        if ((curtainTop += curtainSpeed) <= 0) {
            return;
        }
        if (curtainTop >= 22) {
            curtainTop = 22;
        }
        MathUtil.setColor(0);
        MathUtil.fillRect(0, 0, 240, curtainTop);
        MathUtil.fillRect(0, 320 - curtainTop, 240, curtainTop);
    }

    /**
     * Draws the gameplay HUD from layout set 9: the meter while moving, the health bar (scale
     * 2500) outside the tutorial, the rage fuel bar (96000) in rage mode, weapon heat or ammo with
     * the weapon icon, the status line and the revive hint. player must not be null.
     */
    public static void drawHud(Graphics graphics) {
        GameEngine.updateLayoutAnims(9);
        if (player.isMoving()) {
            int capacity = ShopLogic.getCapacity(13);
            String text = new StringBuffer().append("\\4").append(player.getMeter()).append("/")
                    .append(capacity).toString();
            drawSpriteFrame(9, 0, 0, 0);
            drawSpriteFrame(9, 12, 0, 0);
            drawTextOffset(text, 9, 13, 0);
        }
        if (!GameEngine.isTutorialLevel()) {
            updateSprites(9, false, 0);
        }
        if (!GameEngine.isTutorialLevel()) {
            drawSpriteFrame(9, 1, 0, 0);
        }
        if (!GameEngine.isTutorialLevel()) {
            ShopLogic.drawSprite(graphics, 9, 2, player.stats[4], 2500, true);
        }
        if (Hero.isRageMode()) {
            ShopLogic.drawSprite(graphics, 9, 4, player.getFuel(), 96000, true);
        }
        if (!GameEngine.isTutorialLevel()) {
            drawSpriteFrame(9, 3, 0, 0);
        }
        int hideIcon = 0;
        if (!player.isUnarmed()) {
            drawSpriteFrame(9, 5, 0, 0);
            if (player.hasHeatWeapon()) {
                drawSpriteFrame(9, 7, 0, 0);
                ShopLogic.drawSprite(graphics, 9, 8, player.getHeat(), Hero.getHeatLimit(), false);
                // While overheated, the icon hides on 4 frames of every 10 (frameTicks % 10 from 6
                // to 9).
                if (player.isOverheated() && MathUtil.frameTicks % 10 > 5) {
                    hideIcon = 1;
                }
            } else {
                drawSpriteFrame(9, 6, 0, 0);
                int loaded;
                if ((loaded = player.getSlotAmmo()) < 0) {
                    loaded = 0;
                }
                // Ammo shows as tens followed by units, so 7 reads "07" and 123 reads "123".
                ShopLogic.showAmountText(9, 10, new StringBuffer().append(String.valueOf(loaded / 10))
                        .append(String.valueOf(loaded % 10)).toString());
                int reserve;
                if ((reserve = player.getSlotReserve()) < 0) {
                    reserve = 0;
                }
                ShopLogic.showAmountText(9, 11, new StringBuffer().append(String.valueOf(reserve / 10))
                        .append(String.valueOf(reserve % 10)).toString());
            }
            if (iconImage == null) {
                ShopLogic.loadIconImage();
            }
            if (hideIcon == 0) {
                short iconX = GameEngine.getLayoutValue(9, 9, 2);
                short iconY = GameEngine.getLayoutValue(9, 9, 3);
                graphics.drawImage(iconImage, iconX - iconImage.getWidth() / 2, iconY - iconImage.getHeight() / 2, 0);
            }
        }
        // Status line mode: 0 on collect levels, 8 on rescue levels, and 1 otherwise.
        drawStatusText(graphics, null, -1, GameEngine.isCollectLevel() ? 0 : GameEngine.isRescueLevel() ? 8 : 1);
        // Same condition as the revive key on screen 18: frame 16 when a revive is left and 17
        // when none is.
        if (player != null && player.stats[4] > 0 && player.stats[4] <= player.stats[3] / 2
                && !GameEngine.isCutscenePlaying() && !GameEngine.isEscortLevel() && !GameEngine.isPlayerDying()) {
            if (revives >= 1) {
                drawSpriteFrame(9, 16, 0, 0);
                return;
            }
            drawSpriteFrame(9, 17, 0, 0);
        }
    }

    /**
     * Draws a layout element cut to value / max of its frame, from the left or, when vertical,
     * from the bottom up. value is clamped to 0..max first. For example, a frame 80 px wide at
     * value 30 of 120 is clipped to 20 px.
     */
    public static void drawSpriteScaled(Graphics graphics, int set, int index, int value, int max, boolean vertical,
            int unusedA, int unusedB) {
        if (value > max) {
            value = max;
        }
        if (value < 0) {
            value = 0;
        }
        short spriteId;
        Rasterizer rasterizer;
        if ((spriteId = GameEngine.getLayoutValue(set, index, 5)) > 19) {
            rasterizer = extraSprites[spriteRemap[spriteId]];
        } else {
            rasterizer = sprites[spriteId];
        }
        int frame = GameEngine.getLayoutValue(set, index, 6);
        short anim;
        if ((anim = GameEngine.getLayoutValue(set, index, 7)) >= 0 && rasterizer != null) {
            frame = rasterizer.frameIndex(anim, 0);
        }
        if (rasterizer != null && frame >= 0) {
            int frameWidth = rasterizer.frameWidth(frame);
            int frameHeight = rasterizer.frameHeight(frame);
            int clipX = rasterizer.getFrameOffsetX(frame) + GameEngine.getLayoutValue(set, index, 2);
            int clipY = rasterizer.getFrameOffsetY(frame) + GameEngine.getLayoutValue(set, index, 3);
            int clipWidth;
            int clipHeight;
            if (vertical) {
                clipWidth = frameWidth;
                clipHeight = frameHeight * value / max;
                clipY = clipY + frameHeight - clipHeight;
            } else {
                clipWidth = frameWidth * value / max;
                clipHeight = frameHeight;
            }
            // For example, 1250 of 2500 gives level 8 and frame 51 + 8 = 59. A full bar gives
            // frame 51, an empty one 67, and any non-zero value too small for level 1 still shows
            // step 15 instead of empty.
            if (set == 9 && (index == 4 || index == 2)) {
                // HUD bars pick one of 16 frames instead of clipping.
                int level = (value << 4) / max;
                int frameStep;
                if (value >= max) {
                    frameStep = 0;
                } else if (level == 0 && value > 0) {
                    frameStep = 15;
                } else {
                    frameStep = 16 - level;
                }
                if (index == 2) {
                    setSpriteValue(9, 2, 6, frameStep + 51);
                } else {
                    setSpriteValue(9, 4, 6, frameStep + 68);
                }
                clipX = 0;
                clipY = 0;
                clipWidth = 240;
                clipHeight = 320;
            }
            // Without an animation, the element is drawn directly with the computed frame, using
            // the same slide and palette handling as drawSpriteFrame.
            MathUtil.setClip(clipX, clipY, clipWidth, clipHeight);
            if (anim >= 0) {
                drawSpriteFrame(set, index, 0, 0);
            } else {
                int shiftedY = 0;
                int shiftedX = 0;
                short[] entry;
                short entrySpriteId = (entry = spriteFrames[set][index])[5];
                int drawFrame = entry[6];
                short entryAnim = entry[7];
                short delay = entry[14];
                short shiftX = entry[15];
                short shiftY = entry[16];
                short frameFlags = entry[17];
                if (frame != -1) {
                    drawFrame = frame;
                }
                Rasterizer target;
                if (entrySpriteId > 19) {
                    target = extraSprites[spriteRemap[entrySpriteId]];
                } else {
                    target = sprites[entrySpriteId];
                }
                short mode = entry[18];
                if (target != null) {
                    if ((transitionState == -1 || transitionState == 1) && transitionTime < transitionLength) {
                        int remaining = transitionLength - shakeWindow - (int) transitionTime - delay;
                        int startX = -(shiftX * shakeAmount) / 100;
                        int startY = -(shiftY * shakeAmount) / 100;
                        int step;
                        if ((step = remaining * shakeRate / 1000) >= 0) {
                            int steps = (transitionLength - shakeWindow) * shakeRate / 1000;
                            int total = 0;
                            int done = 0;
                            for (int i = 1; i <= steps; i++) {
                                total += i;
                                if (i >= step) {
                                    done += i;
                                }
                            }
                            shiftedX = 0 + (startX + shiftX * (total - done) / total);
                            shiftedY = 0 + (startY + shiftY * (total - done) / total);
                        } else {
                            int steps = shakeWindow * shakeRate / 1000;
                            int total = 0;
                            int done = 0;
                            for (int i = 1; i <= steps; i++) {
                                total += i;
                                if (i >= -step) {
                                    done += i;
                                }
                            }
                            shiftedX = 0 + startX * done / total;
                            shiftedY = 0 + startY * done / total;
                        }
                    }
                    int savedPalette = target.getPalette();
                    if (entry[9] == 1) {
                        target.setPalette(entry[8]);
                    }
                    if (entryAnim >= 0 || mode <= -1) {
                        if (entryAnim < 0) {
                            target.drawFrame(MathUtil.graphics, drawFrame, entry[2] + shiftedX, entry[3] + shiftedY,
                                    frameFlags, 0, 0);
                        } else if ((entryAnim & 0x400) == 0 || entry[12] == 0) {
                            target.drawAnimFrame(MathUtil.graphics, entryAnim & ~0x600, drawFrame,
                                    entry[2] + shiftedX, entry[3] + shiftedY, 0, 0, 0);
                        }
                    }
                    target.setPalette(savedPalette);
                }
            }
            MathUtil.setClip(0, 0, 240, 320);
            // For set 6, element 21, the overlay module draws at the clip origin.
            if (set == 6 && index == 21 && sprites[11] != null && showOverlay) {
                sprites[11].drawModule(graphics, 3, clipX, clipY, 0);
            }
            return;
        }
    }

    /**
     * End-of-level screen (20). On entry after a finished level, it rates the result, stores
     * better stars, pays the coin reward and unlocks the next stage. On the first update it moves
     * on through load phase 2: to the results screen, or to the map from tutorial slot 14.
     */
    private static void runStatus(int event) {
        if (event == 0) {
            if (gameOverFlag) {
                pendingReward = true;
                if (currentSlot != 14) {
                    byte objective;
                    // The objective type picks which statistic is rated, copied into stats[6].
                    switch (objective = GameEngine.getObjectiveType(mapIndex, subLevel)) {
                        case 0:
                            stats[6] = stageClock;
                            break;
                        case 1:
                            stats[6] = stats[1];
                            break;
                        case 2:
                            stats[6] = coinsNow;
                            break;
                        case 3:
                            stats[6] = stats[0];
                            break;
                        case 4:
                            stats[6] = stats[1];
                            break;
                        case 5:
                            stats[6] = ShopLogic.countFreeSlots();
                            break;
                        case 6:
                            stats[6] = stats[1];
                            break;
                        case 7:
                            stats[6] = rescuedCount;
                            break;
                        case 8:
                            stats[6] = stats[4];
                            pendingReward = true;
                            break;
                        default:
                            break;
                    }
                    int rating = 0;
                    // Each stage has five thresholds at statTable[slot * 35 + position * 5].
                    int base = currentSlot * 7 * 5 + GameEngine.getStagePosition() * 5;
                    int first = statTable[base];
                    int last = statTable[base + 5 - 1];
                    int result = stats[6];
                    // Time results are cut to whole seconds, so 83450 ms is rated as 83.
                    if (objective == 0) {
                        result /= 1000;
                        stats[6] = result * 1000;
                    }
                    // Thresholds ascend for "more is better" goals and descend otherwise.
                    for (int i = 4; i >= 0; i--) {
                        // Ascending {10, 20, 30, 40, 50} with 35 gives rating 3, and descending
                        // {300, 240, 180, 120, 60} with 150 also gives 3. In descending tables a
                        // result of 0 counts only against a threshold of 0.
                        if (first < last) {
                            if (result >= statTable[base + i]) {
                                rating = i + 1;
                                break;
                            }
                        } else if (result <= statTable[base + i] && (result != 0 || statTable[base + i] == 0)) {
                            rating = i + 1;
                            break;
                        }
                    }
                    if (forceMaxRating) {
                        rating = 5;
                        stats[6] = statTable[base + 5 - 1];
                        if (objective == 0) {
                            stats[6] *= 1000;
                        }
                        forceMaxRating = false;
                    }
                    stats[7] = rating;
                    // Stars are only ever raised, and are saved with mode 4 when they improve.
                    if (rating > stars[currentSlot * 7 + GameEngine.getStagePosition()]) {
                        stars[currentSlot * 7 + GameEngine.getStagePosition()] = (byte) stats[7];
                        saveGameData(4);
                    }
                }
                int base = currentSlot * 7 * 5 + GameEngine.getStagePosition() * 5;
                // Coins come from rewardTable at the same base, with one entry per rating.
                if (stats[7] > 0) {
                    ShopLogic.addCoins(rewardTable[base + stats[7] - 1]);
                    saveGameData(5);
                }
                ShopLogic.unlockNextStage();
            }
            GameEngine.setSoftKeys(-1, -1, false);
            if (GameEngine.isTutorialLevel()) {
                progressFlag = true;
            } else {
                int kind = GameEngine.getObjectiveType(mapIndex, subLevel);
                // Clearing objective type 4 on map 11 sets levelCleared, and also flagS on normal
                // difficulty.
                if (mapIndex == 11 && kind == 4 && pendingReward) {
                    levelCleared = true;
                    if (!hardMode) {
                        flagS = true;
                    }
                } else {
                    levelCleared = false;
                }
            }
            saveGameData(2);
        }
        if (event == 1) {
            if (currentSlot == 14) {
                Effect.clearAll();
                loadPhase = 2;
                targetScreen = 7;
                GameEngine.changeScreen(4);
                GameEngine.setTransition(-1);
                hardReset = true;
            } else {
                if (GameEngine.getObjectiveType(mapIndex, subLevel) != 4) {
                    attemptCount++;
                }
                targetScreen = 22;
                loadPhase = 2;
                GameEngine.changeScreen(4);
            }
        }
        if (event == 2) {
            MathUtil.setColor(0);
            MathUtil.fillRect(0, 0, 240, 320);
        }
    }

    /**
     * Ending screen (28). It shows text 571 on normal and 148 on hard mode; the left soft key goes
     * to the map on normal and to the credits on hard mode.
     */
    private static void runEnding(int event) {
        if (event == 0) {
            GameEngine.setSoftKeys(-1, -6, false);
            loadSpriteSet(24, true, true);
        }
        if (event == 3) {
            GameEngine.setLayoutCached(24, false);
        }
        if (event == 1 && GameEngine.isKeyPressed(GameEngine.KEY_SOFT_LEFT)) {
            if (!hardMode) {
                transitionType = 4;
                targetScreen = 7;
                GameEngine.setTransition(-1);
                transitionTime = 0L;
            } else {
                GameEngine.changeScreen(19);
                playSoundEffect(25);
                playSound(1, 0);
            }
        }
        if (event == 1) {
            GameEngine.updateTransition();
        }
        if (event == 2) {
            updateSprites(24, false, 0);
            if (!hardMode) {
                drawTextCentered(getText(571).toUpperCase(), 24, 2);
                return;
            }
            drawTextCentered(getText(148).toUpperCase(), 24, 2);
        }
    }

    /**
     * Loads sound 'id' from the open pack, or from /3 when usePack is true, and keeps a stream
     * over its bytes. An empty resource leaves the slot as it was, and errors are ignored.
     */
    static void loadSound(int id, boolean usePack) {
        try {
            if (usePack) {
                MathUtil.openPack("/3");
            }
            byte[] data;
            if ((data = MathUtil.getResource(id)).length > 0) {
                // The first byte tells the audio format.
                if (data[0] == 77) {
                    // "M" starts a MIDI file, 0xFF an MPEG frame, "R" a RIFF WAVE file and "#" an
                    // AMR file. Any other first byte leaves the MIME type as it was.
                    mimeTypes[id] = "audio/midi";
                } else if (data[0] == -1) {
                    mimeTypes[id] = "audio/mpeg";
                } else if (data[0] == 82) {
                    mimeTypes[id] = "audio/x-wav";
                } else if (data[0] == 35) {
                    mimeTypes[id] = "audio/amr";
                }
                soundStreams[id] = new ByteArrayInputStream(data);
            }
            if (usePack) {
                MathUtil.closePack();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Closes and drops one sound stream; an empty slot is left alone.
     */
    static void releaseSound(int id) {
        try {
            if (soundStreams[id] != null) {
                soundStreams[id].close();
                soundStreams[id] = null;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Closes and clears all 43 sound streams.
     */
    private static void closeAudio() {
        try {
            for (int i = 0; i < 43; i++) {
                if (soundStreams[i] != null) {
                    soundStreams[i].close();
                    soundStreams[i] = null;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * True while a music id (0–13) was the last sound started and the player is running.
     */
    private static boolean isPlayerReady() {
        if (isPlayerActive() && lastSoundId >= 0 && lastSoundId <= 13) {
            return true;
        }
        return false;
    }

    /**
     * State 400 is the MMAPI Player.STARTED state.
     */
    private static boolean isPlayerActive() {
        if (musicPlayer != null && musicPlayer.getState() == 400) {
            return true;
        }
        return false;
    }

    static void stopSounds() {
        SoundPlayer.stopAll();
    }

    /**
     * Starts a sound through SoundPlayer when sound is on and nothing was started this update. Ids
     * below 14 need music on and ids from 14 need effects on. A sound plays when no music track is
     * running, or on the options screen for any id but 24, and only 1.5 s after the previous
     * start. Ids 10–13 bypass both limits.
     */
    public static void playSound(int soundId, int unused) {
        if (soundsOn && lastSoundFrame != frameCount) {
            int urgent = 0;
            if (soundStreams[soundId] != null && (musicOn || soundId >= 14) && (sfxOn || soundId < 14)) {
                if (soundId >= 10 && soundId <= 13) {
                    urgent = 1;
                }
                if ((!isPlayerActive() || urgent != 0 || !isPlayerReady()
                        || currentScreen == 11 && (currentScreen != 11 || soundId != 24))
                        && (System.currentTimeMillis() - lastSoundTime >= 1500L || lastSoundTime == -1L
                        || urgent != 0)) {
                    lastSoundTime = System.currentTimeMillis();
                    SoundPlayer.play(soundId);
                    lastSoundId = soundId;
                }
            }
            // The frame is recorded even when nothing plays, so only the first request in each
            // update is considered.
            lastSoundFrame = frameCount;
        }
    }

    /**
     * Plays a sound unless its id is 15, 22 or 33, which this path never plays.
     */
    public static void playSoundEffect(int soundId) {
        if (soundId != 15 && soundId != 22 && soundId != 33) {
            if (soundsOn) {
                playSound(soundId, 1);
            }
            return;
        }
    }

    public static void stopAllSounds() {
        SoundPlayer.stopAll();
    }

    // Restarts the screen's timers, as a new screen does.
    public static void resetTimers() {
        frameCount = 0;
        elapsedTicks = 0;
    }

    /**
     * After enableCheats, plays sound 38 for key 0 and 36 for keys 1 to 3.
     */
    public static void onCheatKey(int key) {
        if (!cheatsEnabled) {
            return;
        }
        switch (key) {
            case 0:
                playSoundEffect(38);
                return;
            case 1:
            case 2:
            case 3:
                playSoundEffect(36);
                break;
            default:
                break;
        }
    }

    /**
     * Plays sound MathUtil.random(41, 43) only while no player is running.
     */
    public static void onEnemySpotted() {
        if (!isPlayerActive()) {
            playSoundEffect(MathUtil.random(41, 43));
        }
    }

    /**
     * Draws the status line for a mode at its own position and font. Modes: 0 coins against the
     * goal, 1 and 4 kills, 2 seconds gained, 3 the next-wave countdown, 5 the passed text centred,
     * 7 credits, 8 free slots against maxHealth. Label texts are cached in labelPrefix by
     * lastLabelId, so getText runs only when the label changes. Nothing draws while the fade
     * counter is above 0.
     */
    public static void drawStatusText(Graphics graphics, String text, int fontIndex, int mode) {
        int x = 238;
        int y = 55;
        int spacing = 24;
        int style = 0;
        Rasterizer rasterizer = sprites[3];
        if (fontIndex >= 0) {
            rasterizer = sprites[fontIndex];
        }
        boolean centered = false;
        if (scrollCounter > 0) {
            return;
        }
        switch (mode) {
            case 0: {
                if (lastLabelId != 1069) {
                    lastLabelId = 1069;
                    labelPrefix = new StringBuffer().append(getText(1069)).append(": ").toString();
                }
                // While below the goal the count uses inline code \2; once the goal is reached it
                // uses \4.
                if (coinsNow < coinsGoal) {
                    text = new StringBuffer().append(labelPrefix).append("\\2").append(coinsNow).append("\\4")
                            .append(" / ").append(coinsGoal).toString();
                    break;
                }
                text = new StringBuffer().append(labelPrefix).append("\\4").append(coinsNow).append(" / ")
                        .append(coinsGoal).toString();
                break;
            }
            case 1: {
                if (lastLabelId != 1068) {
                    lastLabelId = 1068;
                    labelPrefix = new StringBuffer().append("\\0").append(getText(1068)).append(": ").toString();
                }
                int kills = stats[0];
                text = new StringBuffer().append(labelPrefix).append("\\4").append(kills).toString();
                break;
            }
            case 2:
                x = 230;
                y = 244;
                rasterizer = sprites[3];
                text = new StringBuffer().append("\\4+ ").append(secondsLeft).append("").append(" s\\0").toString();
                MathUtil.setClip(0, 0, 240, 320);
                break;
            case 3:
                centered = true;
                // Shows waveTimer divided by 18, so 90 reads 5.
                text = new StringBuffer().append("\\3Next Wave: ").append(waveTimer / 18).toString();
                break;
            case 4: {
                x = 230;
                y = 250;
                int kills = stats[0];
                if (lastLabelId != 1068) {
                    lastLabelId = 1068;
                    labelPrefix = new StringBuffer().append("\\0").append(getText(1068)).append(": ").append(" \\4")
                            .toString();
                }
                text = new StringBuffer().append(labelPrefix).append(kills).toString();
                break;
            }
            case 5:
                x = 120;
                if (GameEngine.isTutorialLevel()) {
                    y = 160;
                } else {
                    y = 106;
                }
                spacing = 3;
                centered = true;
                style = 1;
                break;
            case 7:
                x = 2;
                y = 300;
                spacing = 36;
                centered = true;
                rasterizer = sprites[5];
                text = new StringBuffer().append("\\0Credits: \\3").append(credits).toString();
                break;
            case 8: {
                if (lastLabelId != 1070) {
                    lastLabelId = 1070;
                    labelPrefix = new StringBuffer().append(getText(1070)).append(": ").toString();
                }
                String prefix = labelPrefix;
                int goal = maxHealth;
                int current;
                if ((current = ShopLogic.countFreeSlots()) < goal) {
                    text = new StringBuffer().append(prefix).append("\\2").append(current).append("").append("/\\4")
                            .append(goal).toString();
                } else {
                    text = new StringBuffer().append(prefix).append("\\4").append(current).append(" / ").append(goal)
                            .toString();
                }
                y = 267;
                spacing = 24;
                break;
            }
            default:
                break;
        }
        ShopLogic.drawWrappedText(graphics, text, rasterizer, x, y, spacing, centered, style);
    }

    /**
     * Credits a kill. Type 39 only adds 8 s. Otherwise stats[0] counts the kill, stats[1] adds the
     * table score, and a time bonus is added by type: 1 s for type 1, 3 s for type 22, and 10 s
     * with no score or coins for an escort. Coins are paid unless withCoins is false, doubled when
     * the hero has a double reward.
     */
    public static void onKilled(Actor actor, boolean withCoins) {
        if (actor.type == 39) {
            GameUtil.addTime(8000);
            return;
        }
        int baseCost = ShopLogic.getCurrentBaseCost();
        int bonusTime = 0;
        int score = GameUtil.getTableValue(actor, baseCost, 3);
        int coins = GameUtil.getTableValue(actor, baseCost, 2);
        if (!withCoins) {
            coins = 0;
        }
        switch (actor.type) {
            case 1:
                if (actor.isTypeTwoB()) {
                    bonusTime = 1000;
                    break;
                }
                if (actor.isTypeFiveB()) {
                    bonusTime = 1000;
                    break;
                }
                if (actor.isEscort()) {
                    score = 0;
                    coins = 0;
                    bonusTime = 10000;
                    break;
                }
                if (actor.isRunner()) {
                    bonusTime = 1000;
                    break;
                }
                bonusTime = 1000;
                break;
            case 22:
                bonusTime = 3000;
                break;
            default:
                break;
        }
        stats[0]++;
        stats[1] += score;
        GameUtil.addTime(bonusTime);
        if (player.hasDoubleReward()) {
            coins <<= 1;
        }
        ShopLogic.addCoins(coins);
        // On defend, rescue and hunt levels, killing an actor that targets the hero lowers
        // cooldownHits, but not below 0.
        if ((GameEngine.isDefendLevel() || GameEngine.isRescueLevel() || GameEngine.isHuntLevel())
                && actor.target == player && --cooldownHits < 0) {
            cooldownHits = 0;
        }
    }

    /**
     * Extra enemy spawns. In survival play on slot 2 they come every 960 updates; otherwise every
     * 480 updates with about a one-in-ten chance (random(0, 101) < 10). The last kind-4 spawn
     * point within the hero's distance check is used, and its source actor supplies layer,
     * elevation and stats. Health comes from the map's entry in the hard or normal table.
     */
    private static void updateSpawns() {
        if (currentSlot == 2 && GameEngine.isSurvivalLevel() ? tickCounter != 0 && tickCounter % 960 == 0
                : tickCounter != 0 && tickCounter % 480 == 0 && MathUtil.random(0, 101) < 10) {
            ObjectSpawn found = null;
            for (int i = 0; i < Actor.spawnPointCount; i++) {
                ObjectSpawn spawn;
                if ((spawn = Actor.spawnPoints[i]) != null && spawn.kind == 4
                        && player.distanceCheck(player.x, player.y, spawn.x, spawn.y)) {
                    found = spawn;
                }
            }
            if (found != null) {
                Actor source;
                if ((source = GameEngine.findActor(found.actorId)) == null) {
                    return;
                }
                Actor enemy;
                if ((enemy = GameUtil.createEnemy(0, 0, 4)) != null) {
                    enemy.spawnId = GameUtil.nextId();
                    ObjectLogic.setFlag(enemy, 52);
                    enemy.setDrawLayer(source.drawLayer);
                    if (source.isElevated()) {
                        ObjectLogic.setFlag(enemy, 512);
                    }
                    enemy.setStat(19, source.stats[19]);
                    enemy.setStat(17, found.value);
                    enemy.setStat(15, source.stats[15]);
                    int level;
                    if (hardMode) {
                        level = Actor.hardTable[mapIndex];
                    } else {
                        level = Actor.normalTable[mapIndex];
                    }
                    enemy.setStat(2, GameUtil.getTableValue(enemy, level, 0));
                    enemy.setStat(4, enemy.stats[2]);
                    enemy.setStat(1, source.stats[1]);
                    enemy.x = found.x;
                    enemy.y = found.y;
                    enemy.setStat(6, found.direction);
                    enemy.activate();
                    // The new enemy goes into the first free followers slot. When all maxFollowers
                    // slots are taken, it stays active but is not listed.
                    if (enemy != null) {
                        for (int i = 0; i < maxFollowers; i++) {
                            if (followers[i] == null) {
                                followers[i] = enemy;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Throws any Throwable unchecked. The cast to T is erased, so callers can pass on checked
     * exceptions such as InterruptedException without declaring them.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
