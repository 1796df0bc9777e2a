import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameEngine {
	// ---- Keys, screen flow, menus and soft keys, layouts, sprites, the loading screen ----
	//
	// Keys. GameScreen.keyPressed/keyReleased turn a device key code into a key bit (mapKeyCode) and tick()
	// keeps the state: justPressed (pressed since the last frame), pressedPending (held now), releasedKeys
	// (let go since the last frame), holdTicks (frames the held keys have been held). A mask tests any of its
	// bits; the game pairs each arrow with its digit (1028 = up|2, 2304 = down|8, 4112 = left|4,
	// 8256 = right|6, 16416 = fire|5, 49184 = left soft|fire|5, 3332 = up|down|2|8, 16350 = all moves).
	static final int KEY_UP = 1 << 10;
	static final int KEY_DOWN = 1 << 11;
	static final int KEY_LEFT = 1 << 12;
	static final int KEY_RIGHT = 1 << 13;
	static final int KEY_FIRE = 1 << 14;
	static final int KEY_SOFT_LEFT = 1 << 15;
	static final int KEY_SOFT_RIGHT = 1 << 16;
	static final int KEY_CLEAR = 1 << 17;
	static final int KEY_STAR = 1 << 18;
	static final int KEY_POUND = 1 << 19;

	// digits '0'..'9' -> bits 0..9; arrows, fire and soft keys by the usual MIDP phone codes
	static int mapKeyCode(int keyCode) {
		// Codes 48..57 are the characters '0'..'9': key '5' (53) gives 1 << 5 = 32.
		if (keyCode >= 48 && keyCode <= 57) {
			return 1 << keyCode - 48;
		}
		switch (keyCode) {
			case 42:
				return KEY_STAR;
			case 35:
				return KEY_POUND;
			case -1:
				return KEY_UP;
			case -2:
				return KEY_DOWN;
			case -3:
				return KEY_LEFT;
			case -4:
				return KEY_RIGHT;
			case -5:
				return KEY_FIRE;
			case -6:
				return KEY_SOFT_LEFT;
			case -7:
				return KEY_SOFT_RIGHT;
			case -8:
				return KEY_CLEAR;
			default:
				// An unknown code gives 0, which no mask matches.
				return 0;
		}
	}

	static boolean isKeyPressed(int mask) {
		return (GameScreen.justPressed & mask) != 0;
	}

	static boolean isKeyHeld(int mask) {
		return (GameScreen.pressedPending & mask) != 0;
	}

	static boolean isKeyReleased(int mask) {
		return (GameScreen.releasedKeys & mask) != 0;
	}

	// any key is held
	static boolean isHeld() {
		return GameScreen.pressedPending != 0;
	}

	// -1 when no key was pressed this frame, else the digit keys pressed (bit n = digit n; 0 for other keys)
	static int getNumericKeys() {
		if (GameScreen.justPressed == 0) {
			return -1;
		}
		// 1023 keeps bits 0..9, the digits. A press of 3 alone gives 8; a press of fire alone
		// gives 0, not -1.
		return GameScreen.justPressed & 1023;
	}

	// a press of the mask, taken: the same press answers true once
	static boolean consumeKey(int mask) {
		if ((GameScreen.justPressed & mask) == 0) {
			return false;
		}
		// The bits are taken out of justPressed, so a second check of the same press in this frame
		// sees nothing.
		GameScreen.justPressed &= ~mask;
		return true;
	}

	// forgets the presses of the mask's keys; keys held stay held (Hero.update drops the moves' presses while the
	// hero stands on a jump pad, whose key is held to jump)
	static void clearKey(int mask) {
		GameScreen.justPressed &= ~mask;
		// pressedPending is left alone, so isKeyHeld still sees the key.
		GameScreen.pressedNow &= ~mask;
	}

	static void clearKeys() {
		GameScreen.justPressed = 0;
		GameScreen.pressedNow = 0;
		GameScreen.pressedPending = 0;
		GameScreen.prevPressed = 0;
		GameScreen.releasedKeys = 0;
		GameScreen.holdTicks = 0;
	}

	// ---- Screen flow ----
	// changeScreen(n): tick() leaves the current screen (event 3) and enters n (event 0) at its next frame.
	// Transitions: GameScreen.transitionState is the transition under way (1 coming in, -1 going out,
	// 0 none) and GameScreen.transitionTime its time in ms; the layouts slide while transitionTime < transitionLength.
	// When a going-out transition ends, transitionType says what follows: 2 the dialog opens (inGame) and
	// comes in, 3 the dialog closes (the screen then reads selectionPending), 4 the screen changes to
	// targetScreen.
	static void changeScreen(int screen) {
		GameScreen.pendingScreen = screen;
		GameScreen.screenChanged = true;
	}

	static void setTransition(int state) {
		GameScreen.transitionState = state;
		GameScreen.transitionTime = 0L;
	}

	static void updateTransition() {
		if (GameScreen.transitionState == 0) {
			return;
		}
		// Time is counted in ms of the frame clock, and a repaint is asked for every frame the
		// transition runs.
		GameScreen.transitionTime += MathUtil.deltaMs;
		GameScreen.needsRepaint = true;
		if (GameScreen.transitionTime < GameScreen.transitionLength) {
			return;
		}
		int state = GameScreen.transitionState;
		// The state is cleared before the follow-up, so that setTransition(1) in case 2 starts a
		// new transition from time 0 and is not cleared afterwards.
		GameScreen.transitionState = 0;
		// Only a going-out transition has a follow-up; a coming-in one just stops.
		if (state != -1) {
			return;
		}
		switch (GameScreen.transitionType) {
			case 2:
				GameScreen.inGame = true;
				setTransition(1);
				break;
			case 3:
				GameScreen.inGame = false;
				break;
			case 4:
				changeScreen(GameScreen.targetScreen);
				break;
			default:
				break;
		}
	}

	// the logo screen is left: the saved game is read back (or a new one is made) before the splash
	static void finishSplash() {
		byte[] data = null;
		try {
			data = MathUtil.loadRecord(SAVE_NAME);
		} catch (Exception e) {
			data = null;
		}
		// A missing, unreadable or too short record starts a new save of SAVE_SIZE zero bytes,
		// written at once. The values already in GameScreen stay as they are.
		if (data == null || data.length < SAVE_SIZE) {
			GameScreen.saveBuffer = new byte[SAVE_SIZE];
			GameScreen.saveGameData(0);
			return;
		}
		GameScreen.saveBuffer = data;
		readSave(data);
	}

	static final String SAVE_NAME = "SpaceHorror";
	// the last byte that saveGameData writes is unlockedFlags[83] at 583
	static final int SAVE_SIZE = 584;

	// the reverse of GameScreen.saveGameData: every value at the offset it is written to
	static void readSave(byte[] data) {
		GameScreen.screenVariant = data[5];
		GameScreen.allLevelsUnlocked = data[6] != 0;
		GameScreen.savedFlagA = data[7] != 0;
		GameScreen.currentSlot = data[20];
		GameScreen.hardMode = data[21] != 0;
		GameScreen.rewardCount = MathUtil.readShort(data, 23);
		GameScreen.progressFlag = data[25] != 0;
		// These offsets hold only while the arrays' lengths keep the ranges apart. stageUnlocked,
		// starting at 26, must end before stageRank's 111, and stageRank must end before 196.
		for (int i = 0; i < GameScreen.stageUnlocked.length; i++) {
			GameScreen.stageUnlocked[i] = data[i + 26];
			GameScreen.stageRank[i] = data[i + 111];
		}
		// Two shorts make one int, high half first. The low half is masked so a negative short
		// does not fill the high bits: 1 and -1 give 0x1FFFF = 131071.
		GameScreen.credits = MathUtil.readShort(data, 196) << 16 | MathUtil.readShort(data, 198) & 0xffff;
		GameScreen.revives = MathUtil.readShort(data, 200) << 16 | MathUtil.readShort(data, 202) & 0xffff;
		GameScreen.lastCursorA = data[204];
		GameScreen.lastCursorB = data[205];
		for (int i = 0; i < GameScreen.slotData.length; i++) {
			GameScreen.slotData[i] = data[i + 206];
		}
		GameScreen.lastSlotA = data[209];
		GameScreen.lastSlotB = data[210];
		GameScreen.bonusFlagA = data[211] != 0;
		GameScreen.bonusFlagC = data[212] != 0;
		GameScreen.bonusFlagD = data[213] != 0;
		GameScreen.bonusFlagB = data[214] != 0;
		// 84 = 12 chapters * 7 stage indexes. The three tables sit at 215, 300 and 500.
		for (int i = 0; i < 84; i++) {
			GameScreen.stars[i] = data[i + 215];
			GameScreen.starValues[i] = data[i + 300];
			GameScreen.unlockedFlags[i] = data[i + 500] != 0;
		}
		for (int i = 0; i < GameScreen.levelScores.length; i++) {
			GameScreen.levelScores[i] = data[i + 385];
		}
		for (int i = 0; i < GameScreen.levelTimes.length; i++) {
			GameScreen.levelTimes[i] = data[i + 456];
		}
		for (int i = 0; i < GameScreen.ammo.length; i++) {
			GameScreen.ammo[i] = data[i + 482];
		}
		GameScreen.itemSlotA = data[494];
		GameScreen.itemSlotB = data[495];
		GameScreen.itemSlotC = data[496];
		GameScreen.itemSlotD = data[497];
		GameScreen.itemFlag = data[498] != 0;
		GameScreen.extraState = data[499];
	}

	// screen 4: steps GameScreen.loadLevelResources (one step a frame) through the steps of loadPhase
	// (0 the start, 1 a level, 2 back from a level), then goes on to targetScreen
	static void runLoadingScreen(GameScreen screen, int event) {
		if (event == 0) {
			setSoftKeys(-1, -1, false);
			GameScreen.loadStep = 0;
			GameScreen.loadDone = false;
			switch (GameScreen.loadPhase) {
				case 0:
					// Each phase has its own number of steps, and the loading bar fills over them.
					GameScreen.loadStepLimit = 38;
					break;
				case 1:
					GameScreen.loadStepLimit = 41;
					break;
				case 2:
					GameScreen.loadStepLimit = 10;
					break;
				default:
					// An unknown phase has nothing to load. loadDone is set, so the first update
					// goes straight to targetScreen.
					GameScreen.loadStepLimit = 0;
					GameScreen.loadDone = true;
					break;
			}
		}
		if (event == 1) {
			if (!GameScreen.loadDone) {
				GameScreen.loadLevelResources();
			} else {
				changeScreen(GameScreen.targetScreen);
			}
		}
		if (event == 2) {
			Graphics g = clearScreen();
			g.setColor(0xffffff);
			g.drawString(GameScreen.getText(TEXT_LOADING), 120, 270, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawRect(20, 280, 200, 8);
			// The limit is at least 1 so the bar never divides by 0. The step is capped so the bar
			// stays in its frame: step 19 of 38 fills 98 of 196 px.
			int limit = GameScreen.loadStepLimit > 0 ? GameScreen.loadStepLimit : 1;
			int step = GameScreen.loadStep > limit ? limit : GameScreen.loadStep;
			g.fillRect(22, 282, 196 * step / limit, 5);
		}
	}

	// texts of pack 0 that these screens show
	static final int TEXT_LOADING = 11;
	static final int TEXT_WAIT = 12;

	// a working-indicator: five blocks at the bottom of the screen, one lit in turn
	static void drawProgress() {
		Graphics g = MathUtil.graphics;
		// The lit block moves every 3 frames and comes round every 15: frame 7 lights block 2.
		int lit = GameScreen.frameCount / 3 % 5;
		for (int i = 0; i < 5; i++) {
			g.setColor(i == lit ? 0xffffff : 0x555555);
			g.fillRect(75 + i * 20, 290, 10, 10);
		}
	}

	static void drawWaitScreen() {
		Graphics g = clearScreen();
		g.setColor(0xffffff);
		g.drawString(GameScreen.getText(TEXT_WAIT), 120, 160, Graphics.HCENTER | Graphics.BASELINE);
		drawProgress();
	}

	// blinking texts: 8 frames on, 8 off
	static boolean isBlinkOn() {
		// Bit 3 of the frame counter decides: frames 0..7 on, 8..15 off, and so on.
		return (GameScreen.frameCount & 8) == 0;
	}

	static void refreshView() {
		GameScreen.needsRepaint = true;
		GameScreen.needsRedraw = true;
		GameScreen.lives = 3;
	}

	static void refreshUi() {
		GameScreen.needsRefresh = true;
		refreshView();
	}

	static String getAppVersion() {
		return MathUtil.midlet.getAppProperty("MIDlet-Version");
	}

	// ---- Menus and soft keys ----
	// The soft key labels are kept in GameScreen.rightSoftKey (the right soft key, 65536: -7 back),
	// GameScreen.leftSoftKey (the left soft key, 32768: -6 ok, -2 menu, -10 save) and GameScreen.softKeysDialog
	// (set while a dialog shows them), as renderFrame saves and restores them; -1 is no label.
	// Label -n shows text n of pack 0.
	static void setSoftKeys(int right, int left, boolean dialog) {
		GameScreen.rightSoftKey = right;
		GameScreen.leftSoftKey = left;
		GameScreen.softKeysDialog = dialog;
	}

	static void drawSoftKeys() {
		Graphics g = MathUtil.graphics;
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		// Only labels below -1 are drawn. -1 is no label, and label -6 shows text 6.
		if (GameScreen.leftSoftKey < -1) {
			g.drawString(GameScreen.getText(-GameScreen.leftSoftKey), 2, 318, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (GameScreen.rightSoftKey < -1) {
			g.drawString(GameScreen.getText(-GameScreen.rightSoftKey), 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	static void initMenu(int saved, int rows) {
		GameScreen.visibleRows = rows;
		GameScreen.menuScroll = 0;
		GameScreen.menuCursor = 0;
		// A saved cursor is used only when it falls within the menu's entries; otherwise the
		// cursor starts at 0.
		if (saved >= 0 && GameScreen.savedCursors[saved] >= 0
				&& GameScreen.savedCursors[saved] < GameScreen.menuCount) {
			GameScreen.menuCursor = GameScreen.savedCursors[saved];
		}
		// Scrolled so the cursor is on the last visible row: cursor 7 with 5 rows scrolls by 3 and
		// shows entries 3..7.
		if (GameScreen.menuCursor >= rows) {
			GameScreen.menuScroll = GameScreen.menuCursor - rows + 1;
		}
	}

	// the entry `id` of the menu: removed (remove) or shown greyed and skipped by the cursor (top bit)
	static void markMenuItem(int id, boolean remove) {
		for (int i = 0; i < GameScreen.menuCount; i++) {
			// The id is the low 28 bits, so an entry already greyed (top bit set) still matches.
			if ((GameScreen.menuEntries[i] & 0xfffffff) != id) {
				continue;
			}
			if (!remove) {
				GameScreen.menuEntries[i] |= 0x80000000;
				// The cursor steps past greyed entries, wrapping round. The count bound stops it
				// after one round when every entry is greyed.
				for (int n = 0; n < GameScreen.menuCount
						&& (GameScreen.menuEntries[GameScreen.menuCursor] & 0x80000000) != 0; n++) {
					GameScreen.menuCursor = (GameScreen.menuCursor + 1) % GameScreen.menuCount;
				}
				return;
			}
			// The entries after it move down one place. A cursor left past the end goes back to 0.
			GameScreen.menuCount--;
			for (int j = i; j < GameScreen.menuCount; j++) {
				GameScreen.menuEntries[j] = GameScreen.menuEntries[j + 1];
			}
			if (GameScreen.menuCursor >= GameScreen.menuCount) {
				GameScreen.menuCursor = 0;
			}
			return;
		}
	}

	// a box in the middle of the screen with the text, wrapped
	static void drawMessageBox(String text) {
		Graphics g = MathUtil.graphics;
		Font font = g.getFont();
		String[] lines = wrapLines(text, font, 200);
		int lineHeight = font.getHeight();
		// 10 px of room above and below the text: 3 lines of 16 px make a box 68 high, with its
		// top at 126.
		int height = lines.length * lineHeight + 20;
		int top = 160 - height / 2;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(10, top, 220, height);
		g.setColor(0xffffff);
		// drawRect covers width + 1 by height + 1 pixels, hence one less than the fill.
		g.drawRect(10, top, 219, height - 1);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 120, top + 10 + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
		}
	}

	static String[] wrapLines(String text, Font font, int width) {
		Vector lines = new Vector();
		if (text == null) {
			text = "";
		}
		int start = 0;
		// <= so that a text ending in a newline, and an empty or null text, end with an empty
		// line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			while (font.stringWidth(line) > width) {
				int cut = line.length();
				// Shortened one character at a time until it fits, but never below one character.
				// A single character wider than the box still moves the text on.
				while (cut > 1 && font.stringWidth(line.substring(0, cut)) > width) {
					cut--;
				}
				// The line breaks at the last space at or before the cut, when that space is after
				// the first character.
				int space = line.lastIndexOf(' ', cut);
				if (space > 0) {
					cut = space;
				}
				lines.addElement(line.substring(0, cut));
				// The rest loses the space it began with and goes round again while it is still
				// too wide.
				line = line.substring(cut).trim();
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// help page 4 tells how many revives the player has
	static String formatHelpText(String text) {
		return GameUtil.replacePlaceholder(text, String.valueOf(GameScreen.revives));
	}

	// the text with a one-pixel outline in the font's palette OUTLINE_PALETTE
	static final int OUTLINE_PALETTE = 1;

	static void drawOutlinedText(Graphics g, Rasterizer font, String text, int x, int y, int anchor) {
		int palette = font.getPalette();
		// The outline is the text drawn four times, one pixel off each way, in palette
		// OUTLINE_PALETTE. The text's own palette is restored before the last, centred copy is
		// drawn on top.
		font.setPalette(OUTLINE_PALETTE);
		font.drawString(g, text, x - 1, y, anchor);
		font.drawString(g, text, x + 1, y, anchor);
		font.drawString(g, text, x, y - 1, anchor);
		font.drawString(g, text, x, y + 1, anchor);
		font.setPalette(palette);
		font.drawString(g, text, x, y, anchor);
	}

	// Rasterizer.flags bit 0x4000: the font draws its shadow
	static void setFontShadow(Rasterizer font, boolean on) {
		if (on) {
			font.flags |= 0x4000;
		} else {
			font.flags &= ~0x4000;
		}
	}

	// ---- Layouts (pack /23) ----
	// A set is a list of entries of shorts, read by GameScreen.loadSpriteSet into frameDataCopy[set] (as
	// shipped) and copied by prepareLayout into spriteFrames[set] (the working copy that the screens change).
	// Entry: [0] type (1 sprite, 2 text, 4 rectangle), [1] id, [2] x, [3] y, [4] count of the fields after it,
	// then by type:
	//   sprite: [5] sprite (sprites[], > 19: extraSprites[spriteRemap[]]), [6] frame (of the animation when
	//           [7] >= 0), [7] animation or -1, [8] palette, [9] 1 = use the palette, [10] drawn by
	//           updateSprites, [11] frame time, [12] animation ended, [13] -, [14] slide delay, [15] [16]
	//           slide dx dy, [17] frame flags, [18] -1 = draw the still frame
	//   text:   [5] w, [6] h, [7] font (sprites[]), [8] palette (-1 keep), [9] align 0 left 1 centre 2 right,
	//           [10] valign 0 top 1 middle 2 bottom, [11] -, [12] 0 line, 1 scrolling line, 2 lines,
	//           3 scrolling lines, [13] slide delay, [14] [15] slide dx dy, [16] text id
	//   rectangle: [5] w, [6] h, [7] -, [8] [9] [10] red green blue, [11] drawn by updateSprites, [12] -,
	//           [13] 1 = filled
	static short getLayoutValue(int set, int index, int field) {
		return GameScreen.spriteFrames[set][index][field];
	}

	// the working copy of the set back to the shipped values
	static void prepareLayout(int set) {
		short[][] shipped = GameScreen.frameDataCopy[set];
		short[][] working = GameScreen.spriteFrames[set];
		for (int i = 0; i < shipped.length; i++) {
			// Copied field by field into the working arrays, which stay the same objects. Each
			// working entry must be at least as long as its shipped one.
			System.arraycopy(shipped[i], 0, working[i], 0, shipped[i].length);
		}
		// Set to one less than the frame tick, so the next updateLayoutAnims of this set runs.
		GameScreen.frameCounts[set] = MathUtil.frameTicks - 1;
	}

	// cached = false: the set is released (the next loadSpriteSet reads it again)
	static void setLayoutCached(int set, boolean cached) {
		if (!cached) {
			GameScreen.spriteFrames[set] = null;
			GameScreen.frameDataCopy[set] = null;
		}
		// Marked as not yet updated on this tick. A released set is then skipped by
		// updateLayoutAnims, since its entries are null.
		GameScreen.frameCounts[set] = MathUtil.frameTicks - 1;
	}

	// the sprites and rectangles of the set, moved down by offsetY
	static void drawLayout(int set, int offsetY) {
		short[][] entries = GameScreen.spriteFrames[set];
		for (int i = 0; i < entries.length; i++) {
			if (entries[i][0] == 1) {
				GameScreen.drawSpriteFrame(set, i, 0, offsetY);
			} else if (entries[i][0] == 4) {
				GameScreen.draw(set, i, 0, offsetY, -1, -1);
			}
		}
	}

	// once a frame for each set on screen: its animations go on (frameCounts[set] is the frame done)
	static void updateLayoutAnims(int set) {
		// Runs at most once a frame tick, however many times a set is asked for.
		if (GameScreen.frameCounts[set] == MathUtil.frameTicks || GameScreen.spriteFrames[set] == null) {
			return;
		}
		GameScreen.frameCounts[set] = MathUtil.frameTicks;
		short[][] entries = GameScreen.spriteFrames[set];
		for (int i = 0; i < entries.length; i++) {
			short[] entry = entries[i];
			// Only sprite entries that play an animation ([7] >= 0) which has not ended.
			if (entry[0] != 1 || entry[7] < 0 || entry[12] != 0) {
				continue;
			}
			// Sprite numbers above 19 go through spriteRemap into extraSprites.
			Rasterizer sprite = entry[5] > 19 ? GameScreen.extraSprites[GameScreen.spriteRemap[entry[5]]]
					: GameScreen.sprites[entry[5]];
			if (sprite == null) {
				continue;
			}
			// Bits 0x200 and 0x400 of [7] are flags; the rest is the animation number.
			int anim = entry[7] & ~0x600;
			// [11] counts the ticks spent on the frame, and the frame moves on when it reaches the
			// frame's duration.
			if (++entry[11] < sprite.frameDuration(anim, entry[6])) {
				continue;
			}
			entry[11] = 0;
			// On the last frame, 0x400 stops the animation and marks it ended ([12] = 1). 0x200
			// holds the last frame without marking it. With neither flag it loops to frame 0.
			if (entry[6] + 1 < sprite.animLength(anim)) {
				entry[6]++;
			} else if ((entry[7] & 0x400) != 0) {
				entry[12] = 1;
			} else if ((entry[7] & 0x200) == 0) {
				entry[6] = 0;
			}
		}
	}

	// the background mode that the loading steps and the purchase screen set (7, 0, 4)
	static int backgroundMode;

	static void setBackgroundMode(int mode) {
		backgroundMode = mode;
	}

	// ---- Sprites ----
	static Rasterizer loadRasterizer(int index, boolean cacheImages, boolean freeSource) {
		return new Rasterizer((short[]) MathUtil.getData(index), cacheImages, freeSource);
	}

	// ---- The level, its actors and the frame of play ----
	//
	// A level is a pair of packs (GameScreen.resourcePaths[currentSlot * 2], [currentSlot * 2 + 1]).
	// First pack ("level pack", open for loadTileset, still readable in buildLevel):
	//   @0  ints   the level's header, LEVEL_* indexes below
	//   @1  bytes  the map: columns, rows, then columns * rows tiles (row by row; 1 floor, 0 wall; bit 0x80 is
	//              a flag that ShopLogic.getTileFlags masks off); tiles are 20 px (GameScreen.fillTiles)
	//   @2  table  the actors: one row per actor = the properties given to Actor.create(row[0], row):
	//              kind, id (Actor.objectCode, found by findActor), x, y (pixels), then the kind's own fields
	//              (ObjectLogic.loadObjectData)
	//   @3  shorts the tileset sprite: module n draws tile value n (SPRITE-FORMAT.md)
	//   @4  ints   GameScreen.spriteIndexByType (actor type -> GameScreen.spriteData index, -1 none)
	//   @5  ints   GameScreen.objectTypeIds     (object kind -> spriteData index)
	//   @6  ints   GameScreen.typeRemap
	//   @7  ints   GameScreen.behaviourTypes
	//   @10..@25 shorts  the level's actor sprites, GameScreen.spriteData[0..15]
	// Second pack ("script pack", open for loadLevelScript and resetLevel):
	//   @0  ints   script ids (GameScreen.scriptIds; ScriptRunner.findScriptIndex looks them up)
	//   @1  ints   number of tracks of each script
	//   @2.. bytes the tracks, script after script: type, 0, actor id (2 bytes), the steps (time (2 bytes), command
	//              count, commands), then 2 bytes: the first step's position (ScriptRunner.initScript)
	// The first script (ids[0]) starts with the level (resetLevel). The level is won when the actors that the
	// script marks as objectives (ScriptRunner command 26 -> ShopLogic.addActiveObject) are all down (survival
	// levels: when the time limit is reached alive); it is lost when the hero dies (Hero ends the session) or, in a
	// timed level, when the time limit runs out.

	// getLevelParam(0): 0..3, 4..7 or 8.. (sounds 38/39/36, HUD art); getLevelParam(1): 0 or 1 (sprite /6 13, sound 40)
	static final int LEVEL_SLOT = 2;       // getHeroStart(0): the hero's weapon slot at the start; (1): the hero's mode
	static final int LEVEL_BONUS = 4;      // getStartBonus(0..2): bonus code (-2 volume table, -1 none), -, start ammo
	static final int LEVEL_RULES = 8;      // RULE_* bits
	static final int LEVEL_TIME = 9;       // time limit in seconds of survival and timed levels (0: none)
	static final int LEVEL_BACK = 10;      // background colour of the map (0xRRGGBB)

	static final int RULE_EASY = 1, RULE_NORMAL = 1 << 1, RULE_RELAXED = 1 << 2, RULE_RUSH = 1 << 3,
			RULE_SIEGE = 1 << 4, RULE_SLOW = 1 << 5, RULE_SHUFFLE = 1 << 6, RULE_SURVIVAL = 1 << 7,
			RULE_TIMED = 1 << 8, RULE_TRAINING = 1 << 9, RULE_TRIAL = 1 << 10, RULE_BOSS = 1 << 11,
			RULE_ESCORT = 1 << 12, RULE_EXTENDED = 1 << 13, RULE_SCORING = 1 << 14, RULE_NIGHT = 1 << 15,
			RULE_LIMITED_SIGHT = 1 << 16, RULE_NIGHT_MODE = 1 << 17, RULE_DAMAGE_BOOST = 1 << 18,
			RULE_EXTRA_LIFE = 1 << 19, RULE_FREEZE = 1 << 20, RULE_POWER_UP = 1 << 21, RULE_RAPID_FIRE = 1 << 22,
			RULE_SHIELD = 1 << 23, RULE_NO_DROPS = 1 << 24, RULE_TRACKING = 1 << 25, RULE_MAP_LOCKED = 1 << 26,
			RULE_STAGE_CLEAR = 1 << 27, RULE_DIRECT_TARGET = 1 << 28;

	// play modes (GameScreen.mode; ScriptRunner sets 0, 1, 2, 3, 5 and 10)
	static final int MODE_IDLE = 0, MODE_PLAY = 1, MODE_CUTSCENE = 2, MODE_DIALOG = 3, MODE_EVENT = 5,
			MODE_ENDING = 10;

	static final int TILE_SIZE = 20;
	static final int REMOVED = 0x10000;     // Actor.remove's flag

	static int[] levelInfo;                 // the header of the loaded level
	static short[][] levelActors;           // the actor rows of the loaded level (spawnActors)
	static Rasterizer levelTiles;           // the tileset
	static int levelTime;                   // ms of play since the level started
	static int checkpointX = -1;            // where the hero comes back (setCheckpoint), -1: the start
	static int checkpointY;
	private static Actor[] drawOrder = new Actor[50];

	// ---- Loading a level ----

	// Loading step 4 of a level (GameScreen.loadPhase 1), the level pack open: header, type tables and sprites.
	static void loadTileset() {
		levelInfo = (int[]) MathUtil.getData(0);
		levelTiles = loadRasterizer(3, true, true);
		GameScreen.spriteIndexByType = (int[]) MathUtil.getData(4);
		GameScreen.objectTypeIds = (int[]) MathUtil.getData(5);
		GameScreen.typeRemap = (int[]) MathUtil.getData(6);
		GameScreen.behaviourTypes = (int[]) MathUtil.getData(7);
		for (int i = 0; i < GameScreen.spriteData.length; i++) {
			if (MathUtil.getData(10 + i) != null) {
				GameScreen.spriteData[i] = loadRasterizer(10 + i, true, true);
			}
		}
	}

	// Loading step 5 of a level (the level pack just closed, its entries still readable): the map and the actor rows.
	static void buildLevel() {
		GameScreen.tempData = (byte[]) MathUtil.getData(1);
		int[][] rows = (int[][]) MathUtil.getData(2);
		// A level with no actor table has no actors.
		levelActors = new short[rows == null ? 0 : rows.length][];
		for (int i = 0; i < levelActors.length; i++) {
			levelActors[i] = new short[rows[i].length];
			for (int j = 0; j < rows[i].length; j++) {
				// Every field is narrowed to a short, so values outside -32768..32767 wrap.
				levelActors[i][j] = (short) rows[i][j];
			}
		}
		loadMapData(GameScreen.tempData);
	}

	// Loading step 9 of a level, the script pack open: GameScreen.scriptIds and GameScreen.scriptData.
	static void loadLevelScript() {
		int[] ids = (int[]) MathUtil.getData(0);
		int[] tracks = (int[]) MathUtil.getData(1);
		// No script ids means no scripts. The track counts are read only for scripts that exist.
		if (ids == null) {
			ids = new int[0];
		}
		GameScreen.scriptIds = ids;
		GameScreen.scriptData = new byte[ids.length][][];
		// Tracks follow one another from entry 2 in script order. Counts {2, 1} put script 0's
		// tracks at @2 and @3 and script 1's at @4.
		int entry = 2;
		for (int s = 0; s < ids.length; s++) {
			GameScreen.scriptData[s] = new byte[tracks[s]][];
			for (int t = 0; t < tracks[s]; t++) {
				GameScreen.scriptData[s][t] = (byte[]) MathUtil.getData(entry++);
			}
		}
	}

	// The map from its bytes (columns, rows, tiles): GameScreen.mapDimensions = columns, rows, width and height
	// in pixels; GameScreen.mapData = a copy of the tiles (play changes them: GameScreen.fillTiles);
	// GameScreen.tileMap = the map's area in world units (left, top, right, bottom).
	static void loadMapData(byte[] bytes) {
		// The sizes are read unsigned, so a map runs up to 255 tiles each way. The camera's right
		// and bottom limits are the map's size less the screen, never below 0: 30 columns make 600
		// px and a limit of 360.
		int columns = bytes[0] & 0xFF;
		int rows = bytes[1] & 0xFF;
		// columns, rows, width, height, then at 7..10 the camera's range: left, right, top, bottom
		GameScreen.mapDimensions = new int[] {columns, rows, columns * TILE_SIZE, rows * TILE_SIZE, 0, 0, 0,
				0, Math.max(0, columns * TILE_SIZE - 240), 0, Math.max(0, rows * TILE_SIZE - 320)};
		GameScreen.mapData = new byte[columns * rows];
		System.arraycopy(bytes, 2, GameScreen.mapData, 0, columns * rows);
		// World units are 1/256 of a pixel: 30 columns of 20 px give a right edge of 600 << 8 =
		// 153600.
		GameScreen.tileMap = new int[] {0, 0, columns * TILE_SIZE << 8, rows * TILE_SIZE << 8};
	}

	// Creates the level's actors from row `first` on (Actor.create registers them; the hero becomes
	// GameScreen.player), then puts the camera on the hero.
	static void spawnActors(int first) {
		for (int i = first; i < levelActors.length; i++) {
			Actor.create(levelActors[i][0], levelActors[i]);
		}
		// the aim marker of the HUD: it stands on the enemy that the hero aims at
		GameScreen.hud = new Actor();
		GameScreen.levelReady = true;
		// After the actors are created, so the hero exists for the camera to follow.
		updateCamera();
	}

	// The level's state at its start (a new level and a restart): play mode, clock, result, camera and the
	// first script.
	static void resetLevel() {
		GameScreen.mode = MODE_PLAY;
		GameScreen.gameOverFlag = false;
		GameScreen.paused = false;
		levelTime = 0;
		// the stage's clock (GameScreen.stageClock, what a stage rated on time is rated on) runs from the start
		GameScreen.stageClock = 0;
		GameScreen.hintShown = true;
		// Offsets of half the screen (240 / 2, 320 / 2) put the hero in the middle of the view: a
		// hero at x 300 px puts the camera's left edge at 180.
		GameScreen.scrollOffsetX = -120;
		GameScreen.scrollOffsetY = -160;
		GameScreen.cameraZone = null;
		GameScreen.cameraLock = null;
		clearRect(GameScreen.cameraBounds);
		GameScreen.scriptRunner = null;
		// Script 0 starts only when the level has scripts. Otherwise scriptRunner stays null,
		// which isBusy and isLocked allow for.
		if (GameScreen.scriptIds != null && GameScreen.scriptIds.length > 0) {
			GameScreen.scriptRunner = new ScriptRunner();
			GameScreen.scriptRunner.start(0);
			GameScreen.scriptRunner.resume();
		}
	}

	// Play stops (before a restart): no mode, no sound, no actor scripts.
	static void stopLevel() {
		GameScreen.mode = MODE_IDLE;
		GameScreen.levelReady = false;
		GameScreen.stopAllSounds();
		for (int i = 0; i < GameScreen.actorCount; i++) {
			if (GameScreen.actors[i].actorScript != null) {
				GameScreen.actors[i].actorScript.stop();
				GameScreen.actors[i].actorScript = null;
			}
		}
	}

	// The level's actors and lists go; `leaving` (the level is left, not restarted) forgets the checkpoint too.
	static void clearLevel(boolean leaving) {
		resetActors(true);
		GameScreen.list = null;
		GameScreen.listSize = 0;
		GameScreen.queue = null;
		GameScreen.queueCount = 0;
		GameScreen.queueIndex = 0;
		GameScreen.queueDirty = false;
		GameScreen.cameraZone = null;
		GameScreen.cameraLock = null;
		clearRect(GameScreen.cameraBounds);
		GameScreen.levelReady = false;
		if (leaving) {
			checkpointX = -1;
			checkpointY = 0;
			GameScreen.checkpointReached = false;
		}
	}

	// Drops every actor (all: the hero too) and the objective lists that point at them.
	static void resetActors(boolean all) {
		// The hero is held aside (unless all is set) and registered again after the lists are
		// emptied. It comes back as GameScreen.player and first in actors.
		Hero hero = all ? null : GameScreen.player;
		for (int i = 0; i < GameScreen.actors.length; i++) {
			GameScreen.actors[i] = null;
		}
		GameScreen.actorCount = 0;
		for (int i = 0; i < GameScreen.activeActors.length; i++) {
			GameScreen.activeActors[i] = null;
		}
		GameScreen.activeCount = 0;
		for (int i = 0; i < GameScreen.projectiles.length; i++) {
			GameScreen.projectiles[i] = null;
		}
		GameScreen.projectileCount = 0;
		GameScreen.removalPending = false;
		ShopLogic.clearEntities();
		GameScreen.player = null;
		if (hero != null) {
			register(hero);
		}
	}

	// The level's images go (its sprites keep their data).
	static void releaseResources() {
		for (int i = 0; i < GameScreen.spriteData.length; i++) {
			if (GameScreen.spriteData[i] != null) {
				GameScreen.spriteData[i].freeImages();
			}
		}
		if (levelTiles != null) {
			levelTiles.freeImages();
		}
	}

	// The level's data goes: sprites, map, actor rows and scripts.
	static void unloadLevel() {
		for (int i = 0; i < GameScreen.spriteData.length; i++) {
			if (GameScreen.spriteData[i] != null) {
				GameScreen.spriteData[i].freeImages();
				GameScreen.spriteData[i].freeData();
				GameScreen.spriteData[i] = null;
			}
		}
		if (levelTiles != null) {
			levelTiles.freeImages();
			levelTiles.freeData();
			levelTiles = null;
		}
		levelActors = null;
		GameScreen.mapData = null;
		GameScreen.scriptData = null;
		GameScreen.scriptIds = null;
		GameScreen.scriptRunner = null;
	}

	// ---- What a level is ----

	static int getLevelParam(int index) {
		return levelInfo == null ? 0 : levelInfo[index];
	}

	// the hero's start: 0 its weapon slot, 1 its mode
	static int getHeroStart(int index) {
		return getLevelParam(LEVEL_SLOT + index);
	}

	// the hero's start bonus: 0 the bonus code, 2 the ammo it brings
	static int getStartBonus(int index) {
		return getLevelParam(LEVEL_BONUS + index);
	}

	// number of upgrade slots (GameScreen.slotItems) that the shop goes through
	static int getSlotItemCount() {
		return GameScreen.slotItems == null ? 0 : GameScreen.slotItems.length;
	}

	// what a stage is rated on = its kind (0 combat: time, 1 collect, 2 escort, 3 defend, 4 boss, 5 rescue,
	// 6 hunt, 7 survival, 8 timed)
	static byte getObjectiveType(int map, int stage) {
		// Only the stage number counts; map is not read.
		return stageKinds[stage];
	}

	// a random slot of kind `kind` (ShopLogic.getCapacity(kind) slots)
	static int getRandomSlot(int kind) {
		return MathUtil.random(0, ShopLogic.getCapacity(kind));
	}

	// amounts are kept as they are shown
	static int toDisplayNumber(int value) {
		return value;
	}

	private static int levelKind() {
		// The tutorial has kind -1, so none of the kind tests match it.
		return isTutorialLevel() ? -1 : getObjectiveType(GameScreen.mapIndex, GameScreen.subLevel);
	}

	private static boolean hasRule(int rule) {
		return (getLevelParam(LEVEL_RULES) & rule) != 0;
	}

	static boolean isTutorialLevel() { return GameScreen.currentSlot == 14; }
	static boolean isCombatLevel() { return levelKind() == 0; }
	static boolean isCollectLevel() { return levelKind() == 1; }
	static boolean isEscortLevel() { return levelKind() == 2; }
	static boolean isDefendLevel() { return levelKind() == 3; }
	static boolean isBossFight() { return levelKind() == 4; }
	static boolean isRescueLevel() { return levelKind() == 5; }
	static boolean isHuntLevel() { return levelKind() == 6; }
	static boolean isSurvivalLevel() { return levelKind() == 7; }
	static boolean isTimedLevel() { return levelKind() == 8; }
	static boolean isNightLevel() { return hasRule(RULE_NIGHT); }
	static boolean isLimitedSight() { return hasRule(RULE_LIMITED_SIGHT); }

	static boolean isEasyMode() { return hasRule(RULE_EASY); }
	static boolean isNormalMode() { return hasRule(RULE_NORMAL); }
	static boolean isRelaxedMode() { return hasRule(RULE_RELAXED); }
	static boolean isRushMode() { return hasRule(RULE_RUSH); }
	static boolean isSiegeMode() { return hasRule(RULE_SIEGE); }
	static boolean isSlowMode() { return hasRule(RULE_SLOW); }
	static boolean isShuffleMode() { return hasRule(RULE_SHUFFLE); }
	static boolean isSurvivalMode() { return hasRule(RULE_SURVIVAL); }
	static boolean isTimedMode() { return hasRule(RULE_TIMED); }
	static boolean isTrainingMode() { return hasRule(RULE_TRAINING); }
	static boolean isTrialMode() { return hasRule(RULE_TRIAL); }
	static boolean isBossMode() { return hasRule(RULE_BOSS); }
	static boolean isEscortMode() { return hasRule(RULE_ESCORT); }
	static boolean isExtended() { return hasRule(RULE_EXTENDED); }
	static boolean isScoring() { return hasRule(RULE_SCORING); }
	static boolean isNightMode() { return hasRule(RULE_NIGHT_MODE); }
	// the level has a time limit
	static boolean isTimed() { return getLevelParam(LEVEL_TIME) > 0; }

	static boolean hasDamageBoost() { return hasRule(RULE_DAMAGE_BOOST); }
	static boolean hasExtraLife() { return hasRule(RULE_EXTRA_LIFE); }
	static boolean hasFreeze() { return hasRule(RULE_FREEZE); }
	static boolean hasPowerUp() { return hasRule(RULE_POWER_UP); }
	static boolean hasRapidFire() { return hasRule(RULE_RAPID_FIRE); }
	static boolean hasShield() { return hasRule(RULE_SHIELD); }
	static boolean dropsDisabled() { return hasRule(RULE_NO_DROPS); }
	static boolean isTrackingEnabled() { return hasRule(RULE_TRACKING); }
	static boolean isMapLocked() { return hasRule(RULE_MAP_LOCKED); }
	static boolean isStageClear() { return hasRule(RULE_STAGE_CLEAR); }
	static boolean hasDirectTarget() { return hasRule(RULE_DIRECT_TARGET); }

	static boolean isBusy() { return GameScreen.scriptRunner != null && GameScreen.scriptRunner.isRunning(); }
	static boolean isLocked() { return GameScreen.scriptRunner != null && GameScreen.scriptRunner.locked; }
	static boolean isReady() { return GameScreen.levelReady && GameScreen.player != null; }
	static boolean isRunning() { return GameScreen.mode == MODE_PLAY; }
	static boolean isLoading() { return !GameScreen.levelReady; }
	static boolean isPlayerReady() { return GameScreen.player != null && GameScreen.player.stats[4] > 0; }
	static boolean isPlayerDying() { return GameScreen.player != null && GameScreen.player.stats[4] <= 0; }
	static boolean isLevelEnding() { return GameScreen.mode == MODE_ENDING; }
	static boolean isCutscenePlaying() { return GameScreen.mode == MODE_CUTSCENE; }
	static boolean isDialogOpen() { return GameScreen.mode == MODE_DIALOG; }
	static boolean isEventActive() { return GameScreen.mode == MODE_EVENT; }
	static boolean isSoundBlocked() { return isCutscenePlaying() || isLevelEnding(); }

	// the objectives that the script marked are all down
	static boolean isObjectiveDone() {
		// A level with no marked objectives is never won this way, even if areAllObjectsDone says
		// so.
		return GameScreen.trackedCount > 0 && ShopLogic.areAllObjectsDone();
	}

	// ---- Actors ----

	// Actor.create: every actor goes into GameScreen.actors, a projectile into GameScreen.projectiles too.
	static void register(Actor actor) {
		// When a list is full the actor is left out of it, with no error.
		if (GameScreen.actorCount < GameScreen.actors.length) {
			GameScreen.actors[GameScreen.actorCount++] = actor;
		}
		// Type 2 is a shot, so it also goes into projectiles.
		if (actor.type == 2 && GameScreen.projectileCount < GameScreen.projectiles.length) {
			GameScreen.projectiles[GameScreen.projectileCount++] = actor;
		}
	}

	static void register(Hero hero) {
		GameScreen.player = hero;
		register((Actor) hero);
	}

	// the live actor whose id (Actor.objectCode, the level's actor row's id) is `id`
	static Actor findActor(int id) {
		for (int i = 0; i < GameScreen.actorCount; i++) {
			Actor actor = GameScreen.actors[i];
			// Removed actors are skipped even while they still sit in the list, until dropRemoved
			// packs it.
			if (actor.spawnId == id && (actor.flags & REMOVED) == 0) {
				return actor;
			}
		}
		return null;
	}

	// the actor at place `index` of the level's list
	static Actor getActorAt(int index) {
		return index >= 0 && index < GameScreen.actorCount ? GameScreen.actors[index] : null;
	}

	// The pick list (GameScreen.list / listSize): clearList empties it with room for `room` entries (it grows).
	static void clearList(int room) {
		GameScreen.list = new Object[room > 0 ? room : 1];
		GameScreen.listSize = 0;
	}

	static void addToList(Object entry) {
		if (GameScreen.list == null) {
			clearList(8);
		}
		if (GameScreen.listSize == GameScreen.list.length) {
			// The list doubles when full: 8, then 16, then 32 places.
			Object[] bigger = new Object[GameScreen.list.length * 2];
			System.arraycopy(GameScreen.list, 0, bigger, 0, GameScreen.listSize);
			GameScreen.list = bigger;
		}
		GameScreen.list[GameScreen.listSize++] = entry;
	}

	// takes a random entry out of the list; null when it is empty
	static Object pickFromList() {
		if (GameScreen.listSize <= 0) {
			return null;
		}
		int i = MathUtil.random(0, GameScreen.listSize);
		Object entry = GameScreen.list[i];
		// The last entry fills the hole, so taking one costs the same at any size, but the order
		// is not kept.
		GameScreen.list[i] = GameScreen.list[--GameScreen.listSize];
		// The freed place is cleared so the list holds no reference to the entry taken.
		GameScreen.list[GameScreen.listSize] = null;
		return entry;
	}

	// An effect actor (kind 7: sprite GameScreen.spriteData[sprite], its anim `anim`) at x, y (world units).
	static Actor spawnEffect(int x, int y, int sprite, int anim) {
		short[] data = new short[6];
		data[0] = 7;
		// Id -1 is not one of the level's row ids.
		data[1] = -1;
		// Rows hold pixels, so world units are shifted down by 8: 5120 becomes 20.
		data[2] = (short) (x >> 8);
		data[3] = (short) (y >> 8);
		data[4] = (short) sprite;
		data[5] = (short) anim;
		return Actor.create(7, data);
	}

	// the hit spark
	static Actor spawnEffect(int x, int y) {
		return spawnEffect(x, y, 12, 0);
	}

	static final int SHOT_SPEED = 8;         // pixels a frame
	static final int SHOT_RANGE = 40 << 8;   // the shot's Actor.velocityX, which its update counts down

	// A shot (kind 2) of kind `kind` from x, y (world units) at `angle` (0..255, MathUtil.sin/cos) on `layer`,
	// fired by an actor standing at (fromX, fromY) at `target`; its stats[22] is the percent of its kind's damage
	// that it deals (Actor: baseDamage * stats[22] / 100): ObjectLogic.getDamagePercent(`mode`), for the hero's shots
	// (mode 0) its weapon's damage stat as bought and upgraded in the shop; `flags` are added
	// to its flags. (`aimed`: the callers aim the angle themselves; the shot keeps the angle given.)
	static Actor spawnProjectile(int kind, int angle, int x, int y, int layer, int fromX, int fromY, boolean aimed,
			int mode, int flags, Actor target) {
		short[] data = new short[10];
		data[0] = (short) kind;
		data[1] = -1;
		data[2] = (short) (x >> 8);
		data[3] = (short) (y >> 8);
		// 40 << 8 = 10240, which fits in a short.
		data[6] = (short) SHOT_RANGE;
		data[7] = (short) layer;
		data[8] = 1023;
		data[9] = (short) ObjectLogic.getDamagePercent(mode);
		Actor shot = Actor.create(2, data);
		if (shot != null) {
			shot.stats[3] = SHOT_SPEED * MathUtil.cos(angle);
			shot.stats[4] = SHOT_SPEED * MathUtil.sin(angle);
			shot.flags |= flags;
			shot.target = target;
		}
		return shot;
	}

	// The hero back at the last checkpoint (or at its row's place), at full health, the camera on it.
	// `point`: which start point; a level has one (0).
	static void respawnPlayer(int point) {
		Hero hero = GameScreen.player;
		if (hero == null) {
			return;
		}
		// A checkpoint is kept in world units. A row's place is in pixels and is shifted up: row x
		// 50 gives 12800.
		if (checkpointX >= 0) {
			hero.x = checkpointX;
			hero.y = checkpointY;
		} else if (levelActors != null) {
			for (int i = 0; i < levelActors.length; i++) {
				// Kind 0 is the hero's row; the first one found is used.
				if (levelActors[i][0] == 0) {
					hero.x = levelActors[i][2] << 8;
					hero.y = levelActors[i][3] << 8;
					break;
				}
			}
		}
		// Health (stats[4], which isPlayerReady reads) goes back to stats[3].
		hero.stats[4] = hero.stats[3];
		updateCamera();
	}

	static void setCheckpoint(int x, int y) {
		checkpointX = x;
		checkpointY = y;
	}

	// the hero's target changed: the HUD lets go of the one it showed (as Hero.updateRecover does)
	static void clearHudSelection() {
		if (GameScreen.hud != null) {
			GameScreen.hud.clearHudTarget();
		}
	}

	// the level's music plays again (after a cutscene)
	static void setTrack(int track) {
		if (track >= 0) {
			GameScreen.playSound(track, 0);
		}
	}

	// ---- The frame ----

	// One frame of play: the actors near the view (GameScreen.activeActors) update every frame, the others only
	// when they may act off screen; the level's script runs; removed actors leave the lists; then the level's
	// clock and its end.
	static void updateWorld() {
		// Removals from the last frame leave the lists before the active actors are chosen.
		dropRemoved();
		collectActive();
		Hero hero = GameScreen.player;
		for (int i = 0; i < GameScreen.actorCount; i++) {
			Actor actor = GameScreen.actors[i];
			// An actor removed earlier in this loop is skipped for the rest of the frame.
			if ((actor.flags & REMOVED) != 0) {
				continue;
			}
			if (actor == hero) {
				hero.update(isCutscenePlaying());
				// The HUD's aim marker moves onto the enemy the hero aims at.
				if (hero.aimTarget != null) {
					GameScreen.hud.x = hero.aimTarget.x;
					GameScreen.hud.y = hero.aimTarget.y;
				}
			} else {
				// The second argument is true for an actor outside the active set, which updates
				// as an off-screen actor.
				ObjectLogic.updateObject(actor, !isActive(actor));
			}
		}
		if (GameScreen.scriptRunner != null) {
			GameScreen.scriptRunner.advance(MathUtil.deltaMs);
		}
		// Removals made during this frame are dropped before the level's outcome is judged and the
		// frame is drawn.
		dropRemoved();
		updateOutcome();
	}

	private static boolean isActive(Actor actor) {
		for (int i = 0; i < GameScreen.activeCount; i++) {
			if (GameScreen.activeActors[i] == actor) {
				return true;
			}
		}
		return false;
	}

	// the actors within 64 px of the view, the hero first (at most 50)
	private static void collectActive() {
		// 64 px around the view, in world units (16384).
		int margin = 64 << 8;
		int[] view = GameScreen.viewRect;
		int n = 0;
		if (GameScreen.player != null) {
			GameScreen.activeActors[n++] = GameScreen.player;
		}
		// Stops at the size of activeActors; actors past that point are not active this frame.
		for (int i = 0; i < GameScreen.actorCount && n < GameScreen.activeActors.length; i++) {
			Actor actor = GameScreen.actors[i];
			if (actor != GameScreen.player && (actor.flags & REMOVED) == 0 && actor.x >= view[0] - margin
					&& actor.x <= view[2] + margin && actor.y >= view[1] - margin && actor.y <= view[3] + margin) {
				GameScreen.activeActors[n++] = actor;
			}
		}
		// Places no longer used are cleared.
		for (int i = n; i < GameScreen.activeCount; i++) {
			GameScreen.activeActors[i] = null;
		}
		GameScreen.activeCount = n;
	}

	private static int pack(Actor[] list, int count) {
		int n = 0;
		// Keeps the order of the live entries and clears the places left over at the end.
		for (int i = 0; i < count; i++) {
			if (list[i] != null && (list[i].flags & REMOVED) == 0) {
				list[n++] = list[i];
			}
		}
		for (int i = n; i < count; i++) {
			list[i] = null;
		}
		return n;
	}

	private static void dropRemoved() {
		if (!GameScreen.removalPending) {
			return;
		}
		GameScreen.removalPending = false;
		GameScreen.actorCount = pack(GameScreen.actors, GameScreen.actorCount);
		GameScreen.activeCount = pack(GameScreen.activeActors, GameScreen.activeCount);
		GameScreen.projectileCount = pack(GameScreen.projectiles, GameScreen.projectileCount);
	}

	// Won: the objectives are down (survival: the time limit reached alive). Lost: a timed level's time runs out.
	// Either way the session ends (the status screen, which reads GameScreen.gameOverFlag as "won").
	private static void updateOutcome() {
		// The clock stops while the level is not ready, is already ending, is already won, or
		// while the hero is dying.
		if (!GameScreen.levelReady || GameScreen.mode == MODE_ENDING || GameScreen.gameOverFlag || isPlayerDying()) {
			return;
		}
		levelTime += MathUtil.deltaMs;
		// Seconds to ms: 90 gives 90000. 0 means no limit, so timeUp stays false.
		int limit = getLevelParam(LEVEL_TIME) * 1000;
		boolean timeUp = limit > 0 && levelTime >= limit;
		// A survival level is won when the time is up; any other level is won when its objectives
		// are down.
		if (isSurvivalLevel() ? timeUp : isObjectiveDone()) {
			GameScreen.gameOverFlag = true;
			GameScreen.mode = MODE_ENDING;
			ShopLogic.resetSession();
		} else if (isTimedLevel() && timeUp) {
			GameScreen.mode = MODE_ENDING;
			ShopLogic.resetSession();
		}
	}

	// The camera follows the hero (GameScreen.scrollOffsetX/Y from it; not during a cutscene, where the script
	// moves it), held in the map and in the zone's limits (GameScreen.cameraBounds, 0 = no limit).
	static void updateCamera() {
		if (GameScreen.player != null && !isCutscenePlaying()) {
			// The hero's pixel place plus the offsets (-120, -160 from resetLevel) gives the
			// camera's top left.
			int x = (GameScreen.player.x >> 8) + GameScreen.scrollOffsetX;
			int y = (GameScreen.player.y >> 8) + GameScreen.scrollOffsetY;
			int[] limits = GameScreen.cameraBounds;
			int mapWidth = GameScreen.mapDimensions == null ? 240 : GameScreen.mapDimensions[2];
			int mapHeight = GameScreen.mapDimensions == null ? 320 : GameScreen.mapDimensions[3];
			// A bound of 0 means no limit on that side, so the map's edge less the screen is used
			// instead.
			int maxX = limits[2] != 0 ? limits[2] : mapWidth - 240;
			int maxY = limits[3] != 0 ? limits[3] : mapHeight - 320;
			x = x > maxX ? maxX : x;
			y = y > maxY ? maxY : y;
			// The low limits are applied last, so they win when the map is smaller than the
			// screen: a 200 px map gives maxX -40, then 0.
			x = x < limits[0] ? limits[0] : x;
			y = y < limits[1] ? limits[1] : y;
			GameScreen.cameraX = x;
			GameScreen.cameraY = y;
		}
		setViewRect();
	}

	static void setCamera(int x, int y) {
		GameScreen.cameraX = x;
		GameScreen.cameraY = y;
		setViewRect();
	}

	private static void setViewRect() {
		GameScreen.viewRect[0] = GameScreen.cameraX << 8;
		GameScreen.viewRect[1] = GameScreen.cameraY << 8;
		// + binds tighter than <<, so this is (cameraX + 240) << 8.
		GameScreen.viewRect[2] = GameScreen.cameraX + 240 << 8;
		GameScreen.viewRect[3] = GameScreen.cameraY + 320 << 8;
	}

	static void clearRect(int[] bounds) {
		bounds[0] = 0;
		bounds[1] = 0;
		bounds[2] = 0;
		bounds[3] = 0;
	}

	// the texts that scripts show over actors run on; finished ones go
	static void updateEffects() {
		for (int i = 0; i < GameScreen.actorCount; i++) {
			Actor actor = GameScreen.actors[i];
			if (actor.effect != null && !actor.effect.isActive()) {
				actor.effect = null;
			}
		}
	}

	static void clearEffects() {
		Effect.clearAll();
		GameScreen.activeEffect = null;
		for (int i = 0; i < GameScreen.actors.length; i++) {
			if (GameScreen.actors[i] != null) {
				GameScreen.actors[i].effect = null;
			}
		}
	}

	// The play screen: the map, the actors near the view by layer, the texts over them, the HUD.
	static void drawGame(GameScreen screen) {
		Graphics g = MathUtil.graphics;
		MathUtil.setClip(0, 0, 240, 320);
		MathUtil.setColor(getLevelParam(LEVEL_BACK));
		MathUtil.fillRect(0, 0, 240, 320);
		drawMap(g);
		int n = 0;
		for (int i = 0; i < GameScreen.activeCount && n < drawOrder.length; i++) {
			Actor actor = GameScreen.activeActors[i];
			if ((actor.flags & REMOVED) != 0) {
				continue;
			}
			int j = n++;
			// Insertion by drawLayer. Equal layers keep the order of activeActors, so the hero is
			// drawn first within its layer.
			while (j > 0 && drawOrder[j - 1].drawLayer > actor.drawLayer) {
				drawOrder[j] = drawOrder[j - 1];
				j--;
			}
			drawOrder[j] = actor;
		}
		for (int i = 0; i < n; i++) {
			ObjectLogic.renderObject(drawOrder[i], g);
			if (drawOrder[i].effect != null) {
				drawOrder[i].effect.render();
			}
			// The slot is cleared so drawOrder keeps no actor between frames.
			drawOrder[i] = null;
		}
		MathUtil.setClip(0, 0, 240, 320);
		if (GameScreen.player != null) {
			GameScreen.drawHud(g);
		}
		GameScreen.drawCurtainTop();
	}

	// the tiles in view: walls a shade lighter than the floor, then the tileset's module of each tile
	private static void drawMap(Graphics g) {
		if (GameScreen.mapData == null) {
			return;
		}
		int columns = GameScreen.mapDimensions[0];
		int rows = GameScreen.mapDimensions[1];
		// A camera left of or above the map starts from the first column or row.
		int firstColumn = GameScreen.cameraX < 0 ? 0 : GameScreen.cameraX / TILE_SIZE;
		int firstRow = GameScreen.cameraY < 0 ? 0 : GameScreen.cameraY / TILE_SIZE;
		for (int row = firstRow; row < rows && row * TILE_SIZE < GameScreen.cameraY + 320; row++) {
			for (int column = firstColumn; column < columns && column * TILE_SIZE < GameScreen.cameraX + 240;
					column++) {
				// The 0x80 flag bit is masked off before the tile is used.
				int tile = GameScreen.mapData[column + row * columns] & 0x7F;
				int x = column * TILE_SIZE - GameScreen.cameraX;
				int y = row * TILE_SIZE - GameScreen.cameraY;
				// Tile 0 (a wall) gets a grey fill first, and its module is drawn over it.
				if (tile == 0) {
					MathUtil.setColor(0x606060);
					MathUtil.fillRect(x, y, TILE_SIZE, TILE_SIZE);
				}
				// Tile values with no module in the tileset draw nothing.
				if (levelTiles != null && tile < levelTiles.moduleCount) {
					levelTiles.drawModule(g, tile, x, y, 0);
				}
			}
		}
	}

	// ---- Rectangles (left, top, right, bottom; all 0 = no rectangle, as ShopLogic.rectsOverlap reads them) ----

	static boolean isEmptyRect(int[] rect) {
		// A null rectangle counts as empty.
		return rect == null || rect[0] == 0 && rect[1] == 0 && rect[2] == 0 && rect[3] == 0;
	}

	static int[] ensureRect(int[] rect) {
		return rect != null ? rect : new int[4];
	}

	// a rectangle of the actor's own, cleared
	static int[] clearedRect(int[] rect) {
		rect = ensureRect(rect);
		clearRect(rect);
		return rect;
	}

	// ---- Chapter map (screen 7), stage select (screen 8), result (screen 22), progress ----
	//
	// The progress model (every file reads it this way):
	//   chapter  = GameScreen.mapIndex, 0..CHAPTER_COUNT-1 (11 is the last one: GameScreen.runStatus);
	//              choosing a chapter also sets GameScreen.currentSlot = mapIndex (its level pack pair in
	//              GameScreen.resourcePaths; 14 is the tutorial, started from the title screen).
	//   position = a stage's place in its chapter, 0..CHAPTER_STAGES-1; the last one is the chapter's boss.
	//              getStagePosition() is the current stage's position.
	//   stage number = GameScreen.subLevel = chapter * CHAPTER_STAGES + position (0..59): the level that
	//              is played; getObjectiveType(mapIndex, subLevel) reads stageKinds[subLevel].
	//   stage index  = getStageIndex(chapter, position) = chapterStages[chapter][position] = chapter * 7 +
	//              position: the index into GameScreen.stars / starValues / stageUnlocked / stageRank /
	//              unlockedFlags (84 = 12 * 7 entries), the same as currentSlot * 7 + getStagePosition() that
	//              runStatus uses, and pack /4's statTable/rewardTable rows (index * 5 .. index * 5 + 4).
	//   stageUnlocked[index] != 0 : the stage can be played (new game: only stage index 0);
	//   unlockedFlags[index]       : the stage has been cleared (won) at least once;
	//   stars[index]               : the best rating, 0..5 (written by runStatus);
	//   GameScreen.allLevelsUnlocked       : "unlock all level" (the cheat sets it): every stage is playable.
	//   A chapter is open when its first stage is; clearing a chapter's last stage opens the next chapter
	//   (runResultScreen); within a chapter ShopLogic.unlockNextStage opens the next stage.

	static final int CHAPTER_COUNT = 12;
	static final int CHAPTER_STAGES = 5;

	// stage index of each chapter's stages, in play (unlock) order
	static final byte[][] chapterStages = {
		{0, 1, 2, 3, 4}, {7, 8, 9, 10, 11}, {14, 15, 16, 17, 18}, {21, 22, 23, 24, 25},
		{28, 29, 30, 31, 32}, {35, 36, 37, 38, 39}, {42, 43, 44, 45, 46}, {49, 50, 51, 52, 53},
		{56, 57, 58, 59, 60}, {63, 64, 65, 66, 67}, {70, 71, 72, 73, 74}, {77, 78, 79, 80, 81}};

	// kind of each stage number (subLevel): 0 combat, 1 collect, 2 escort, 3 defend, 4 boss,
	// 5 rescue, 6 hunt, 7 survival, 8 timed
	static final byte[] stageKinds = {
		0, 1, 0, 3, 4,   0, 2, 1, 6, 4,   0, 5, 3, 7, 4,   1, 0, 8, 2, 4,
		6, 0, 3, 5, 4,   0, 7, 1, 2, 4,   3, 0, 6, 8, 4,   5, 1, 0, 7, 4,
		2, 6, 3, 0, 4,   8, 5, 1, 7, 4,   0, 3, 2, 6, 4,   7, 8, 5, 1, 4};

	// where each chapter stands on the chapter map (centre x, y)
	static final short[][] chapterPositions = {
		{40, 70}, {120, 70}, {200, 70}, {40, 130}, {120, 130}, {200, 130},
		{40, 190}, {120, 190}, {200, 190}, {40, 250}, {120, 250}, {200, 250}};

	static int mapCursor;
	static int stageCursor;
	static boolean resultWon;
	static boolean resultCounting;
	static int resultStage;
	// a level whose actors were read back from the save record keep their stats; a stage started from
	// the stage select is never one
	static boolean loadedGame;

	/**
	 * Stage index = chapter * 7 + position: chapter 2, position 3 is 17.
	 */
	static byte getStageIndex(int map, int i) {
		return chapterStages[map][i];
	}

	// position of stage number stageNumber in the chapter, or -1 when it is not one of the chapter's stages
	static int getStageSlot(int chapter, int stageNumber) {
		// Chapter 2 holds stage numbers 10..14, so 13 is position 3 and 9 gives -1.
		int position = stageNumber - chapter * CHAPTER_STAGES;
		return position >= 0 && position < CHAPTER_STAGES ? position : -1;
	}

	static int getStagePosition() {
		return getStageSlot(GameScreen.mapIndex, GameScreen.subLevel);
	}

	static boolean isStageOpen(int map, int i) {
		// allLevelsUnlocked opens every stage, whatever stageUnlocked says.
		return GameScreen.allLevelsUnlocked || GameScreen.stageUnlocked[getStageIndex(map, i)] != 0;
	}

	// how many stages of the current chapter can be played
	static int getStageCount() {
		int count = 0;
		for (int i = 0; i < CHAPTER_STAGES; i++) {
			if (isStageOpen(GameScreen.mapIndex, i)) {
				count++;
			}
		}
		return count;
	}

	static int countStars() {
		int total = 0;
		for (int i = 0; i < GameScreen.stars.length; i++) {
			total += GameScreen.stars[i];
		}
		return total;
	}

	static int countChapterStars(int map) {
		int total = 0;
		for (int i = 0; i < CHAPTER_STAGES; i++) {
			total += GameScreen.stars[getStageIndex(map, i)];
		}
		return total;
	}

	static boolean hasSaveData() {
		return GameScreen.saveBuffer != null;
	}

	// progress is kept once there is a save record and the tutorial is over
	static boolean canSave() {
		return hasSaveData() && GameScreen.progressFlag;
	}

	// makes sure that the screen layout `id` (pack /23) is loaded before it is drawn
	static void showScene(int id) {
		GameScreen.loadSpriteSet(id, true, true);
	}

	// the whole screen, black, ready to draw on
	static Graphics clearScreen() {
		Graphics g = MathUtil.graphics;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		return g;
	}

	static void drawProgressPanel(Graphics g, String title) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.drawString(title, 120, 4, 17);
	}

	static void drawStarRow(Graphics g, int x, int y, int count) {
		for (int i = 0; i < 5; i++) {
			if (i < count) {
				g.setColor(0xffcc00);
				g.fillRect(x + i * 10, y, 8, 8);
			} else {
				g.setColor(0x666666);
				g.drawRect(x + i * 10, y, 7, 7);
			}
		}
	}

	static void runChapterMap(int event) {
		if (event == 0) {
			setSoftKeys(-7, -6, false);
			mapCursor = GameScreen.mapIndex;
			GameScreen.starTotal = countStars();
		}
		if (event == 1) {
			int move = 0;
			if (isKeyPressed(4112)) {
				move = -1;
			} else if (isKeyPressed(8256)) {
				move = 1;
			} else if (isKeyPressed(1028)) {
				move = -3;
			} else if (isKeyPressed(2304)) {
				move = 3;
			}
			// Chapters sit 3 to a row on the map, so up and down move by 3. A move that would
			// leave 0..11 is ignored, while left and right pass from a row's end to the
			// neighbouring row.
			if (move != 0 && mapCursor + move >= 0 && mapCursor + move < CHAPTER_COUNT) {
				mapCursor += move;
				GameScreen.playSoundEffect(26);
			}
			if (isKeyPressed(49184)) {
				if (isStageOpen(mapCursor, 0)) {
					GameScreen.playSoundEffect(25);
					// A different chapter starts its stage select on the first stage.
					if (mapCursor != GameScreen.mapIndex) {
						GameScreen.savedCursors[1] = 0;
					}
					GameScreen.mapIndex = mapCursor;
					// The chapter's number is also its level pack pair.
					GameScreen.currentSlot = mapCursor;
					changeScreen(8);
				} else {
					GameScreen.playSoundEffect(24);
				}
			} else if (isKeyPressed(KEY_SOFT_RIGHT)) {
				GameScreen.playSoundEffect(24);
				changeScreen(9);
			} else if (isKeyPressed(KEY_POUND)) {
				GameScreen.playSoundEffect(25);
				GameScreen.returnMode = 7;
				openStore();
			}
		}
		if (event == 2) {
			Graphics g = MathUtil.graphics;
			drawProgressPanel(g, GameScreen.getText(600));
			// The most stars possible: 12 chapters * 5 stages * 5 = 300.
			g.drawString(GameScreen.getText(601) + " " + GameScreen.starTotal + " / " + CHAPTER_COUNT * CHAPTER_STAGES * 5, 120, 22, 17);
			g.drawString("# " + GameScreen.getText(2072), 238, 300, Graphics.RIGHT | Graphics.BOTTOM);
			for (int m = 0; m < CHAPTER_COUNT; m++) {
				int x = chapterPositions[m][0];
				int y = chapterPositions[m][1];
				boolean open = isStageOpen(m, 0);
				g.setColor(m == mapCursor ? 0x3366cc : 0x222244);
				g.fillRect(x - 36, y - 26, 72, 52);
				g.setColor(m == mapCursor ? 0xffffff : 0x8888aa);
				g.drawRect(x - 36, y - 26, 71, 51);
				g.setColor(open ? 0xffffff : 0x777777);
				g.drawString(String.valueOf(m + 1), x, y - 24, 17);
				if (open) {
					g.drawString(countChapterStars(m) + "/" + CHAPTER_STAGES * 5, x, y - 6, 17);
				} else {
					g.drawString(GameScreen.getText(602), x, y - 6, 17);
				}
			}
		}
	}

	static void runStageSelect(int event) {
		if (event == 0) {
			setSoftKeys(-7, -6, false);
			stageCursor = GameScreen.savedCursors[1];
			// A saved cursor outside 0..4 starts on the first stage.
			if (stageCursor < 0 || stageCursor >= CHAPTER_STAGES) {
				stageCursor = 0;
			}
			GameScreen.starTotal = countStars();
		}
		if (event == 1) {
			if (isKeyPressed(1028) && stageCursor > 0) {
				stageCursor--;
				GameScreen.playSoundEffect(26);
			} else if (isKeyPressed(2304) && stageCursor < CHAPTER_STAGES - 1) {
				stageCursor++;
				GameScreen.playSoundEffect(26);
			}
			if (isKeyPressed(49184)) {
				if (isStageOpen(GameScreen.mapIndex, stageCursor)) {
					GameScreen.playSoundEffect(25);
					GameScreen.savedCursors[1] = stageCursor;
					GameScreen.currentSlot = GameScreen.mapIndex;
					// Stage number = chapter * 5 + position: chapter 2, position 3 is 13.
					GameScreen.subLevel = GameScreen.mapIndex * CHAPTER_STAGES + stageCursor;
					GameScreen.gameOverFlag = false;
					loadedGame = false;
					GameScreen.loadPhase = 1;
					// The loading screen (4) loads a level (phase 1) and then goes to screen 18.
					GameScreen.targetScreen = 18;
					changeScreen(4);
				} else {
					GameScreen.playSoundEffect(24);
				}
			} else if (isKeyPressed(KEY_SOFT_RIGHT)) {
				GameScreen.playSoundEffect(24);
				GameScreen.savedCursors[1] = stageCursor;
				changeScreen(7);
			}
		}
		if (event == 2) {
			Graphics g = MathUtil.graphics;
			int map = GameScreen.mapIndex;
			drawProgressPanel(g, GameScreen.getText(603) + " " + (map + 1));
			g.drawString(GameScreen.getText(601) + " " + countChapterStars(map) + " / " + CHAPTER_STAGES * 5, 120, 22, 17);
			for (int i = 0; i < CHAPTER_STAGES; i++) {
				int y = 50 + i * 50;
				int stage = getStageIndex(map, i);
				boolean open = isStageOpen(map, i);
				g.setColor(i == stageCursor ? 0x3366cc : 0x222244);
				g.fillRect(10, y, 220, 42);
				g.setColor(open ? 0xffffff : 0x777777);
				String name = GameScreen.getText(604) + " " + (i + 1);
				if (getObjectiveType(map, map * CHAPTER_STAGES + i) == 4) {
					name += " - " + GameScreen.getText(605);
				}
				g.drawString(name, 16, y + 4, 20);
				if (open) {
					drawStarRow(g, 16, y + 26, GameScreen.stars[stage]);
					if (GameScreen.unlockedFlags[stage]) {
						g.setColor(0x88ff88);
						g.drawString(GameScreen.getText(606), 224, y + 22, 24);
					}
				} else {
					g.drawString(GameScreen.getText(602), 16, y + 22, 20);
				}
			}
		}
	}

	static void runResultScreen(GameScreen screen, int event) {
		if (event == 0) {
			setSoftKeys(-1, -6, false);
			int position = getStagePosition();
			resultStage = getStageIndex(GameScreen.mapIndex, position);
			resultWon = GameScreen.gameOverFlag;
			if (resultWon) {
				GameScreen.unlockedFlags[resultStage] = true;
				GameScreen.saveGameData(14);
				// Winning a chapter's last stage opens the next chapter's first stage; the last
				// chapter opens nothing.
				if (position == CHAPTER_STAGES - 1 && GameScreen.mapIndex + 1 < CHAPTER_COUNT) {
					GameScreen.stageUnlocked[getStageIndex(GameScreen.mapIndex + 1, 0)] = 1;
					GameScreen.saveGameData(10);
				}
				// The stage select will open on the next stage, when that stage can be played.
				if (position + 1 < CHAPTER_STAGES && isStageOpen(GameScreen.mapIndex, position + 1)) {
					GameScreen.savedCursors[1] = position + 1;
				}
			}
			GameScreen.starTotal = countStars();
			// the stars and the reward are counted up (ShopLogic.updateResultCount) when there is something to count
			resultCounting = resultWon && GameScreen.stats[7] > 0;
			if (resultCounting) {
				ShopLogic.updateTargets();
			}
			// the first win of chapter 1 stage 1 starts the guided first purchase (left soft key: to the shop)
			if (resultWon && ShopLogic.isAvailable()) {
				ShopLogic.updateMenuState();
			}
		}
		if (event == 1) {
			// Counting comes first, then the guided purchase, and only after both does the key
			// leave the screen.
			if (resultCounting && !GameScreen.reachedEnd) {
				ShopLogic.updateResultCount();
			} else if (resultWon && ShopLogic.isAvailable()) {
				ShopLogic.updateStateMachine();
			} else if (isKeyPressed(49184)) {
				GameScreen.playSoundEffect(25);
				// With levelCleared set the key goes to screen 28; otherwise it goes back to the
				// stage select.
				changeScreen(GameScreen.levelCleared ? 28 : 8);
			}
		}
		if (event == 2) {
			Graphics g = MathUtil.graphics;
			int position = getStagePosition();
			drawProgressPanel(g, GameScreen.getText(603) + " " + (GameScreen.mapIndex + 1) + " - " + GameScreen.getText(604) + " "
					+ (position + 1));
			g.setColor(resultWon ? 0x88ff88 : 0xff6666);
			g.drawString(GameScreen.getText(resultWon ? 607 : 608), 120, 30, 17);
			g.setColor(0xffffff);
			// A combat stage is rated on time, so its score shows as a time.
			boolean time = GameEngine.getObjectiveType(GameScreen.mapIndex, GameScreen.subLevel) == 0;
			if (resultWon) {
				g.drawString(GameScreen.getText(609) + " " + (time ? Actor.formatTime(GameScreen.stats[6], true)
						: String.valueOf(GameScreen.stats[6])), 120, 56, 17);
			}
			int lit = resultCounting ? GameScreen.stepIndex : 0;
			for (int i = 0; i < 5; i++) {
				int y = 84 + i * 20;
				// Row i shows i + 1 squares, and the rows below stepIndex are lit while counting.
				for (int j = 0; j <= i; j++) {
					g.setColor(i < lit ? 0xffcc00 : 0x666666);
					g.fillRect(40 + j * 10, y + 2, 8, 8);
				}
				g.setColor(i < lit ? 0xffcc00 : 0x888888);
				g.drawString(ShopLogic.getStepGoalText(i + 1), 200, y, 24);
			}
			g.setColor(0xffffff);
			g.drawString(GameScreen.getText(610), 120, 190, 17);
			drawStarRow(g, 96, 208, GameScreen.stars[resultStage]);
			g.setColor(0xffffff);
			g.drawString(GameScreen.getText(611) + " " + (resultCounting ? GameScreen.valueAccum : 0), 120, 230, 17);
			g.drawString(GameScreen.getText(612) + " " + ShopLogic.getCoins(), 120, 250, 17);
			if (resultWon && ShopLogic.isAvailable()) {
				g.drawString(GameScreen.getText(2072), 2, 300, Graphics.LEFT | Graphics.BOTTOM);
				ShopLogic.drawPanels();
			}
		}
	}


	// ---- The purchase screens ----
	// Screen 31 is ShopLogic's shop. GameScreen.menuTab 1: the items of GameScreen.category (0 weapons 0..11, 1 the
	// slots 12 and 13, 2 the hero's upgrades, 3 consumables, 4 packs: GameScreen.slotItems, 0..7 the packs of
	// IAP-Profiles as GameScreen.checkPurchases priced them, 8..15 the exchanges of itemTable, -1 "enter an unlock
	// code"); left/right the category, up/down the item (pageBase + pageOffset, pages of 4), fire uses it
	// (ShopLogic.useSlot: buys, equips, opens its upgrades; a pack: screen 35, its tier and kind in
	// GameScreen.inputIndex/inputText), 0 marks it (handleSelect). menuTab 2: the item's upgrades, up/down the row
	// (rowIndex), fire buys it (ShopLogic.purchaseItem). Back: tab 2 to tab 1, then out to returnMode (also out of
	// screen 35, exitPending). While ShopLogic.hasPendingAction its guided steps (updateStateMachine) take the keys.
	// A refusal (ShopLogic.disableAction) asks with text 285; yes goes to the pack that covers it (pickIndex).
	// Texts of pack 4: 4097 "Cash", 4098 "Coins", 4099 the code row.
	static void runPurchaseScreen(int event) {
		if (event == 0) {
			MathUtil.loadTextPack(new StringBuffer().append("/").append(MathUtil.iapLanguage).toString(), 4);
			// 16 rows at most, plus the code row.
			int[] rows = new int[17];
			int count = 0;
			for (int i = 0; i < 16; i++) {
				// Rows 8..15 are always listed. Rows 0..7 are listed only with purchases on and a
				// label to show.
				if (i >= 8 || GameScreen.iapEnabled && GameScreen.purchaseLabels[i] != " "
						&& GameScreen.purchaseLabels[i] != "") {
					rows[count++] = i;
				}
			}
			if (GameScreen.iapEnabled) {
				// The code row (-1) comes last, and only with purchases on.
				rows[count++] = -1;
			}
			GameScreen.slotItems = new int[count];
			System.arraycopy(rows, 0, GameScreen.slotItems, 0, count);
			GameScreen.inputIndex = -1;
			GameScreen.shopOpen = true;
			GameScreen.displayText = "";
			showScene(26);
			showScene(28);
			ShopLogic.resetSlide();
			ShopLogic.changeScreen(1);
			if (ShopLogic.hasAllSlots()) {
				ShopLogic.restoreState();
			}
		}
		if (event == 1) {
			// Leaving the shop is checked before anything else.
			if (GameScreen.exitPending) {
				GameScreen.exitPending = false;
				changeScreen(GameScreen.returnMode);
				return;
			}
			if (GameScreen.selectionPending) {
				GameScreen.selectionPending = false;
				// Yes (selectedIndex 1) to a refusal jumps to the pack that covers it: pickIndex 9
				// gives page 8, place 1.
				if (GameScreen.selectedIndex == 1 && GameScreen.pickIndex >= 0) {
					GameScreen.category = 4;
					GameScreen.pageBase = GameScreen.pickIndex & ~3;
					GameScreen.pageOffset = GameScreen.pickIndex & 3;
					ShopLogic.changeScreen(1);
				}
				return;
			}
			updateTransition();
			ShopLogic.tickSlide();
			// Keys do nothing while a transition runs.
			if (GameScreen.transitionState != 0) {
				return;
			}
			if (ShopLogic.hasPendingAction()) {
				ShopLogic.updateStateMachine();
				return;
			}
			int slot = GameScreen.pageBase + GameScreen.pageOffset;
			int count = ShopLogic.getBaseCapacity(GameScreen.category);
			if (isKeyPressed(65536)) {
				GameScreen.playSoundEffect(24);
				if (GameScreen.menuTab == 2) {
					ShopLogic.changeScreen(1);
				} else {
					GameScreen.targetScreen = GameScreen.returnMode;
					GameScreen.transitionType = 4;
					setTransition(-1);
				}
			} else if (GameScreen.menuTab == 2) {
				if (isKeyPressed(1028) && GameScreen.rowIndex > 0) {
					GameScreen.rowIndex--;
					GameScreen.playSoundEffect(26);
				} else if (isKeyPressed(2304)
						&& GameScreen.rowIndex < ShopLogic.getUpgradeRowCount(GameScreen.category, slot) - 1) {
					GameScreen.rowIndex++;
					GameScreen.playSoundEffect(26);
				} else if (isKeyPressed(16416)) {
					ShopLogic.purchaseItem(GameScreen.category, slot, GameScreen.rowIndex);
				}
			} else if (isKeyPressed(4112) || isKeyPressed(8256)) {
				int dir = isKeyPressed(8256) ? 1 : 0;
				// Adding 4 mod 5 steps one back: left from category 0 goes to 4.
				GameScreen.category = (GameScreen.category + (dir == 1 ? 1 : 4)) % 5;
				GameScreen.pageBase = 0;
				GameScreen.pageOffset = 0;
				ShopLogic.setSlideDirection(dir);
				GameScreen.playSoundEffect(26);
			} else if ((isKeyPressed(1028) || isKeyPressed(2304)) && count > 0) {
				// Up adds count - 1, which steps one back with wrapping: slot 0 of 6 goes to 5, on
				// page 4, place 1.
				slot = (slot + (isKeyPressed(2304) ? 1 : count - 1)) % count;
				GameScreen.pageBase = slot & ~3;
				GameScreen.pageOffset = slot & 3;
				GameScreen.playSoundEffect(26);
			} else if (isKeyPressed(16416) && count > 0 && ShopLogic.isSlideStopped()) {
				ShopLogic.useSlot(GameScreen.category, slot);
			} else {
				ShopLogic.handleSelect();
			}
		}
		if (event == 2) {
			Graphics g = MathUtil.graphics;
			int category = GameScreen.category;
			int slot = GameScreen.pageBase + GameScreen.pageOffset;
			int x = 120 + GameScreen.slideOffset;
			ShopLogic.drawBackdrops();
			drawProgressPanel(g, GameScreen.getText(2072) + " " + (category + 1) + "/5");
			g.drawString(ShopLogic.getCoins() + " " + GameScreen.getText(4098) + "  " + ShopLogic.getGold() + " "
					+ GameScreen.getText(4097), 120, 24, 17);
			if (GameScreen.menuTab == 2) {
				// Category 1's slots are items 12 and 13.
				int type = category == 1 ? slot + 12 : slot;
				g.drawString(ShopLogic.getItemText(category, slot, 6), x, 56, 17);
				for (int r = 0; r < ShopLogic.getUpgradeRowCount(category, slot); r++) {
					g.setColor(r == GameScreen.rowIndex ? 0xffcc00 : 0xffffff);
					boolean more = category == 2 ? ShopLogic.canUpgradeSecondary(slot, r) : ShopLogic.canUpgrade(type, r);
					int coins = category == 2 ? ShopLogic.getPriceFor(slot, r, 0) : ShopLogic.getItemStat(type, r, 0);
					int gold = category == 2 ? ShopLogic.getPriceFor(slot, r, 1) : ShopLogic.getItemStat(type, r, 1);
					g.drawString(ShopLogic.getItemText(category, slot, r + 1) + " " + upgradeLabel(type, r, false)
							+ (more ? " > " + upgradeLabel(type, r, true) + "  " + coins + "/" + gold : ""), x, 84 + r * 24,
							17);
				}
			} else {
				for (int i = GameScreen.pageBase; i < GameScreen.pageBase + 4
						&& i < ShopLogic.getBaseCapacity(category); i++) {
					int type = category == 1 ? i + 12 : i;
					// Only category 4 reads slotItems.
					int index = category == 4 ? GameScreen.slotItems[i] : 0;
					String state = ShopLogic.getCostFor(category, i, 0) + "/" + ShopLogic.getCostFor(category, i, 1);
					if (category < 2 && ShopLogic.isItemOwned(type) || category == 2 && ShopLogic.isItemLocked(i)) {
						state = GameScreen.getText(category < 2 && ShopLogic.isEquipped(type)
								|| category == 2 && ShopLogic.isSlotSelected(i) ? 448 : 447);
					} else if (category == 3) {
						state += " x" + ShopLogic.getStat(i);
					} else if (category == 4 && index < 8) {
						// -1 is the code row (text 4099); packs 0..7 show their price label.
						state = index < 0 ? GameScreen.getText(4099) : GameScreen.purchaseLabels[index];
					}
					g.setColor(i == slot ? 0xffcc00 : 0xffffff);
					g.drawString(ShopLogic.getItemText(category, i, 6), x, 56 + (i & 3) * 44, 17);
					g.drawString(state, x, 74 + (i & 3) * 44, 17);
				}
				ShopLogic.renderHud();
			}
			ShopLogic.drawPanels();
			ShopLogic.drawSelection();
			if (GameScreen.activeEffect != null) {
				GameScreen.activeEffect.render();
			}
			if (GameScreen.inGame) {
				drawMessageBox(GameScreen.dialogText);
			}
		}
		if (event == 3) {
			MathUtil.unloadTextPack(4);
		}
	}

	// the value of upgrade `row` of the item (`next`: at its next level), as the shop shows it
	private static String upgradeLabel(int type, int row, boolean next) {
		// category * 3 + row: cases 6, 7 and 8 are category 2's rows 0..2, so category 2 row 1
		// gives 7.
		switch (GameScreen.category * 3 + row) {
			case 6:
				return ShopLogic.getCostLabel(type, next);
			case 7:
				return ShopLogic.getTierLabel(type, next);
			case 8:
				return ShopLogic.getDamageLabel(type, next);
		}
		return row == 0 ? ShopLogic.getSpeedLabel(type, next)
				: row == 1 ? ShopLogic.getSecondLabel(type, next) : ShopLogic.getDefenseLabel(type, next);
	}

	// Shows step `state` of the purchase on screen 35 (GameScreen.subScreen): 1 the code is on its way (type it,
	// or quit), 2 the wait, 3 typing the unlock code, 4 the pack is paid (given now), 5 the code refused,
	// 6 the purchase refused or failed.
	static void setPurchaseState(int state) {
		// The pack is given only on entering state 4, so a second call with 4 does not give it
		// twice.
		if (state == 4 && GameScreen.subScreen != 4) {
			givePurchase();
		}
		if (state == 1) {
			GameScreen.itemFlag = true;
		}
		if (state == 3) {
			GameScreen.codeEntry = true;
			// Five digit places, where -1 means not typed.
			for (int i = 0; i < 5; i++) {
				GameScreen.typedDigits[i] = -1;
			}
			GameScreen.digitCount = 0;
		}
		GameScreen.subScreen = state;
		switch (state) {
			case 1:
				setSoftKeys(-7, -6, false);
				break;
			case 2:
				setSoftKeys(-1, -1, false);
				break;
			case 3:
				setSoftKeys(-7, -1, false);
				break;
			default:
				setSoftKeys(-1, -6, false);
				break;
		}
		// Screen 35 is entered only once; later states change only what it shows.
		if (GameScreen.currentScreen != 35) {
			changeScreen(35);
		}
	}

	// The pack bought last (MathUtil.pendingProfile) is given: Cash packs to GameScreen.revives (the shop's gold),
	// Coin packs to GameScreen.credits (the shop's coins), and saved; it is then no longer pending.
	private static void givePurchase() {
		int profile = MathUtil.pendingProfile();
		if (profile < 0) {
			return;
		}
		boolean cash = MathUtil.iapKinds[profile].equals("Cash");
		// Cash packs read purchaseValues 0..3 and Coin packs 4..7, by tier counted from 1: a Coins
		// pack of tier 2 reads purchaseValues[5].
		int amount = GameScreen.purchaseValues[(cash ? 0 : 4) + MathUtil.iapTiers[profile] - 1];
		if (cash) {
			GameScreen.revives += amount;
		} else {
			GameScreen.credits += amount;
		}
		// The stored purchase keys are removed once the pack has been given.
		AppSettings.set("rmsPackageId", null);
		AppSettings.set("rmsItemType", null);
		GameScreen.itemFlag = false;
		GameScreen.saveGameData(5);
		GameScreen.saveGameData(13);
	}

	// Leaves the purchase: nothing is under way any more.
	static void closePurchase() {
		MathUtil.iapState = 0;
		GameScreen.inputIndex = -1;
		GameScreen.codeEntry = false;
		GameScreen.codeReady = false;
	}

	// Screen 35 opens on the code entry: no code typed, none checked, nothing under way.
	static void resetPurchase() {
		MathUtil.iapState = 0;
		GameScreen.inputIndex = -1;
		GameScreen.digitCount = 0;
		GameScreen.codeOk = false;
		GameScreen.codeReady = false;
		GameScreen.dialAnim = null;
	}

	// Opens the shop (screen 31), as the main menu does when a bought pack waits for its code.
	static void openStore() {
		MathUtil.iapState = 0;
		GameScreen.inputIndex = -1;
		changeScreen(31);
	}

	// Reads IAP-Profiles: packs separated by ';', each "id,kind,tier,price label,units,sms address".
	static void parseProfiles(String profiles) {
		Vector packs = new Vector();
		int start = 0;
		int end;
		// Only a pack followed by ';' is read, so text after the last ';' is left out.
		while ((end = profiles.indexOf(';', start)) >= 0) {
			String pack = profiles.substring(start, end).trim();
			start = end + 1;
			String[] fields = new String[6];
			int count = 0;
			int from = 0;
			int comma;
			// At most five commas split the pack, so the sixth field keeps any commas it holds.
			while (count < 5 && (comma = pack.indexOf(',', from)) >= 0) {
				fields[count++] = pack.substring(from, comma).trim();
				from = comma + 1;
			}
			fields[count++] = pack.substring(from).trim();
			// A pack with fewer than six fields is dropped. "a,Cash,2,L,100,S" is kept, with tier
			// 2 and 100 units.
			if (count == 6) {
				packs.addElement(fields);
			}
		}
		int n = packs.size();
		MathUtil.iapIds = new String[n];
		MathUtil.iapKinds = new String[n];
		MathUtil.iapTiers = new int[n];
		MathUtil.iapLabels = new String[n];
		MathUtil.iapUnits = new int[n];
		MathUtil.iapAddresses = new String[n];
		for (int i = 0; i < n; i++) {
			String[] fields = (String[]) packs.elementAt(i);
			MathUtil.iapIds[i] = fields[0];
			MathUtil.iapKinds[i] = fields[1];
			// A tier or units value that is not a number throws NumberFormatException out of here.
			// By then the iap arrays are already replaced, but iapCount is not yet set.
			MathUtil.iapTiers[i] = Integer.parseInt(fields[2]);
			MathUtil.iapLabels[i] = fields[3];
			MathUtil.iapUnits[i] = Integer.parseInt(fields[4]);
			MathUtil.iapAddresses[i] = fields[5];
		}
		MathUtil.iapCount = n;
	}

}
