/*
 * Static helpers for the game screen: lookup tables turning type codes into item codes, costs and
 * indexes; wave setup that fills Actor's shared wave arrays, shuffles them and splits them into
 * groups ordered by score category; factories that build short data arrays for Actor.create; and
 * timer, damage and drawing helpers. Nearly every method reads or writes static state on
 * GameScreen, Actor and GameEngine rather than taking it as arguments. startWave sets the
 * controller, waveActors and waveGroups that removeEnemy and countActive later read, and resets
 * the group cursor in the controller's stat 14.
 */
import javax.microedition.lcdui.Graphics;

public final class GameUtil {

	/**
	 * Passes the current slot value to findSlotOf; if that succeeds, selects it, adds the
	 * perk-adjusted item reward to its reserve and restores the earlier selection, returning
	 * whether anything was added.
	 */
	public static boolean addAmmoToCurrentSlot() {
		int slot;
		if (GameScreen.player.findSlotOf(slot = GameScreen.player.getCurrentSlot()) != -1) {
			int previous = GameScreen.player.getCurrentSlot();
			GameScreen.player.selectSlot(slot);
			int bonus = Hero.perkTwoBonus(Hero.getItemReward(slot));
			GameScreen.player.addSlotReserve(GameScreen.player.getCurrentSlot(), bonus);
			GameScreen.player.selectSlot(previous);
			return true;
		}
		return false;
	}
	/**
	 * Maps pickup types to item codes, e.g. type 23 gives 211; any unlisted type gives -1, which
	 * createPickup stores unchanged.
	 */
	public static int getItemCode(int type) {
		switch (type) {
		default:
			return -1;
		case 0:
			return 202;
		case 23:
			return 211;
		case 16:
			return 208;
		case 27:
			return 212;
		case 12:
			return 207;
		case 4:
			return 204;
		case 8:
			return 206;
		}
	}
	/**
	 * Only codes 1 and 22 count; getTableValue, applyEffect and damageAllEnemies branch on the
	 * same two codes.
	 */
	public static boolean isEnemyType(int i) {
		switch (i) {
		default:
			return false;
		case 1:
		case 22:
			return true;
		}
	}
	public static void removeEnemy(Actor enemy) {
		if (enemy == null || Actor.waveController == null) {
			return;
		}
		// Clears just the first matching slot and leaves a null hole, so waveActorCount is
		// unchanged and countActive skips the hole.
		for (int i = 0; i < Actor.waveActorCount; i++) {
			if (Actor.waveActors[i] == enemy) {
				Actor.waveActors[i] = null;
				break;
			}
		}
		// Only the group whose index is held in the controller's stat 14 is searched.
		if (Actor.waveController.hasWaveGroups()) {
			int group = Actor.waveController.getStat(14);
			for (int i = 0; i < Actor.waveGroups[group].length; i++) {
				if (Actor.waveGroups[group][i] == enemy) {
					Actor.waveGroups[group][i] = null;
					return;
				}
			}
		}
	}
	public static int getTableValue(Actor actor, int index, int actionId) {
		if (actor == null) {
			return -1;
		}
		// Row 0 is the fallback for non-enemy types and for type 1 actors with none of the subtype
		// flags.
		int i = 0;
		switch (actor.type) {
		case 1:
			if (actor.isTypeTwoB()) {
				i = 1;
			} else if (actor.isTypeFiveB()) {
				i = 2;
			} else if (actor.isEscort()) {
				i = 4;
			} else if (actor.isRunner()) {
				i = 0;
			}
			break;
		case 22:
			i = 5;
			break;
		default:
			break;
		}
		// Each row holds four action entries per index, so index 2 with actionId 1 reads column 9.
		return GameScreen.matrixA[i][(index << 2) + actionId];
	}
	/**
	 * Conditions 0, 4 and 7 are always false and unlisted ones always true; the rest ask the
	 * player or engine.
	 */
	public static boolean checkCondition(int i) {
		switch (i) {
		default:
			return true;

		case 0: // '\0'
			return false;

		case 7: // '\007'
			return false;

		case 4: // '\004'
			return false;

		case 1: // '\001'
			// True if the player holds any of items 0 to 3; case 5 does the same for items 8 to
			// 11.
			return GameScreen.player.findSlotOf(0) != -1 || GameScreen.player.findSlotOf(1) != -1 || GameScreen.player.findSlotOf(2) != -1 || GameScreen.player.findSlotOf(3) != -1;

		case 5: // '\005'
			return GameScreen.player.findSlotOf(8) != -1 || GameScreen.player.findSlotOf(9) != -1 || GameScreen.player.findSlotOf(10) != -1 || GameScreen.player.findSlotOf(11) != -1;

		case 6: // '\006'
			return GameScreen.player.isMoving();

		case 2: // '\002'
			return !GameEngine.isLocked() && !GameEngine.isLoading();

		case 3: // '\003'
			return GameScreen.player.isIdle();
		}
	}
	/**
	 * Keys 4, 7 and any unlisted key cost 0, so keys 0 to 9 sum to 149 in getTotalCost.
	 */
	public static int getCost(int key) {
		int i;
		switch (key) {
		default:
			i = 0;
			break;

		case 0: // '\0'
			i = 10;
			break;

		case 2: // '\002'
			i = 15;
			break;

		case 1: // '\001'
			i = 35;
			break;

		case 5: // '\005'
			i = 15;
			break;

		case 3: // '\003'
			i = 20;
			break;

		case 8: // '\b'
			i = 2;
			break;

		case 6: // '\006'
			i = 50;
			break;

		case 9: // '\t'
			i = 2;
			break;
		}
		return i;
	}
	public static void applyEffect(Actor actor, int i) {
		// Proceeds only while paused, after game over or with the engine running, and only for a
		// non-null actor.
		if (!GameScreen.paused && !GameScreen.gameOverFlag && !GameEngine.isRunning() || actor == null) {
			return;
		}
		switch (actor.type) {
		default:
			return;
		case 1:
			// Type 1 keeps the value in stat 32 and type 22 in stat 17; other types are ignored.
			actor.setStat(32, i);
			break;
		case 22:
			actor.setStat(17, i);
			break;
		}
	}
	public static Actor createPickup(int screenX, int screenY, int type) {
		boolean canPlace = true;

		// Boss mode refuses types 16 and 35, and normal mode refuses type 0.
		if (GameEngine.isBossMode()) {
			switch (type) {
			case 16: // '\020'
			case 35: // '#'
				canPlace = false;
				break;

			default:
				break;
			}
		} else if (GameEngine.isNormalMode() && type == 0) {
			canPlace = false;
		}

		if (canPlace && type == 0) {
			// Counts existing type-15 actors whose stats[0] is 0 and refuses once two are found,
			// so at most two such pickups are placed this way.
			byte count = 0;

			for (int i = 0; i < GameScreen.actorCount; i++) {
				Actor obj = GameScreen.actors[i];
				if (obj.type == 15 && obj.stats[0] == type) {
					count++;

					if (type == 0 && count >= 2) {
						canPlace = false;
						break;
					}
				}
			}
		}

		if (!canPlace) {
			return null;
		}

        // Position arrives in fixed point and is stored converted; slot 4 holds the pickup type
        // and slot 7 its item code.
        short data[] = new short[8];
        data[0] = 15;
        data[1] = -1;
        data[2] = (short) MathUtil.fromFixed(screenX);
        data[3] = (short) MathUtil.fromFixed(screenY);
        data[4] = (short) type;
        data[7] = (short) getItemCode(type);
        data[5] = 0;
        data[6] = 20;

        Actor obj = Actor.create(15, data);
        if (GameEngine.isExtended()) {
            ObjectLogic.setFlag(obj, 4);
        }
        // A tile flag of 12 gets flag 512 and draw layer 70.
        if (obj.updateTileFlag() == 12) {
            ObjectLogic.setFlag(obj, 512);
            obj.setDrawLayer(70);
        }

        return obj;
	}
	/**
	 * Counts non-null wave actors that are not disabled.
	 */
	private static int countActive() {
		int count = 0;

		for (int i = 0; i < Actor.waveActorCount; i++) {
			Actor obj;
			if ((obj = Actor.waveActors[i]) != null && !ObjectLogic.isDisabled(obj)) {
				count++;
			}
		}

		return count;
	}
	public static void startWave(Actor levelObj) {
		// Clears the previous wave's actors, counts and groups before anything else, so a null
		// controller leaves an empty wave.
		Actor.waveActorCount = 0;
		int firstType;

		for (int i = 0; i < Actor.waveActors.length; i++) {
			Actor.waveActors[i] = null;
		}

		for (int i = 0; i < Actor.scoreCounts.length; i++) {
			Actor.scoreCounts[i] = 0;
		}

		if (Actor.waveGroups != null) {
			for (int i = 0; i < Actor.waveGroups.length; i++) {
				for (int j = 0; j < Actor.waveGroups[i].length; j++) {
					Actor.waveGroups[i][j] = null;
				}
				Actor.waveGroups[i] = null;
			}
			Actor.waveGroups = null;
		}
		Actor.waveController = levelObj;
		if (levelObj == null) {
			return;
		}

		// Each wave start uses up one from the controller's stats[2].
		levelObj.stats[2]--;
		Actor.spawnDelay = 5;
		// From the second wave on in extended mode, bumps GameScreen.stats[2] and grants 10
		// seconds through addTime.
		if (Actor.waveIndex > 0 && GameEngine.isExtended()) {
			GameScreen.stats[2]++;
			addTime(10000);
		}

		Actor.waveIndex++;
		firstType = -1;

		int i;
		// The lowest type enabled in the stat 7 bitmask first receives the whole stat 3 count.
		for (i = 0; i < Actor.scoreCounts.length; i++) {
			if (Actor.hasBits(levelObj.getStat(7), 1 << i)) {
				Actor.scoreCounts[i] = levelObj.getStat(3);
				firstType = i;
				break;
			}
		}

		if (firstType == -1) {
			System.out.println("must have at least one enemy type!");
			return;
		}

		if (Actor.totalScore() >= levelObj.getKind()) {
			// When the total already reaches the level kind, the first type's count becomes kind
			// divided by its levelIndexes entry, e.g. 30 / 5 gives 6.
			Actor.scoreCounts[firstType] = levelObj.getKind() / GameData.levelIndexes[firstType];

		} else {
			int typeLimit = Actor.scoreCounts.length;

			// shift weight from the first enemy type to later ones until the checksum matches the level type
outer:
			while (true) {
				byte fill = 0;

				// Moves one unit at a time from the first type to each later enabled type; fill
				// counts the disabled ones it skips.
				for (int j = firstType + 1; j < typeLimit; j++) {
					if (!Actor.hasBits(levelObj.getStat(7), 1 << j)) {
						fill++;
					} else {
						Actor.scoreCounts[firstType]--;
						Actor.scoreCounts[j]++;

						// Overshooting undoes the move and caps typeLimit at this type, so later
						// passes stop before it.
						if (Actor.totalScore() > levelObj.getKind()) {
							Actor.scoreCounts[firstType]++;
							Actor.scoreCounts[j]--;
							typeLimit = j;

							break;
						}

						if (Actor.totalScore() == levelObj.getKind()) {
							break outer;
						}
					}
				}

				// Ends when no enabled type remains below typeLimit, none lies past the first
				// type, or the total matches the kind.
				if (fill == typeLimit - (firstType + 1) || firstType + 1 == typeLimit || Actor.totalScore() == levelObj.getKind()) {
					break;
				}
			}

		}
		for (i = 0; i < Actor.scoreCounts.length; i++) {
			for (int j = 0; j < Actor.scoreCounts[i]; j++) {
				levelObj.spawnWaveMember(i);
			}

		}

		for (i = 0; i < Actor.waveActorCount; i++) {
			// Swaps each entry with one at a random index, shuffling spawn order before grouping.
			int index = MathUtil.random(0, (Actor.waveActorCount - 1) + 1);
			Actor tempActor = Actor.waveActors[i];
			Actor.waveActors[i] = Actor.waveActors[index];
			Actor.waveActors[index] = tempActor;
		}

		if (levelObj.hasWaveGroups()) {
			levelObj.stats[14] = 0;
			// Group count is stat 15 clamped between 1 and the active count; the last group also
			// takes the remainder of the division.
			int groupCount = Math.max(1, Math.min(levelObj.getStat(15), countActive()));
			int groupSize = countActive() / groupCount;
			int sortedGroups[][] = new int[groupCount][3];
			int group = 0;
			int index = 0;
			int count = 0;

			for (int j = 0; j < Actor.waveActorCount; j++) {
				Actor obj = Actor.waveActors[j];
				count++;

				// A new group starts at each multiple of groupSize once the current one is full: 6
				// actors in 3 groups give starts 0, 2 and 4, each of size 2.
				if (index % groupSize == 0) {
					if (group < groupCount - 1 && count >= groupSize) {
						group++;
						count = 0;
					}

					sortedGroups[group][0] = index;

					if (group < groupCount - 1) {
						sortedGroups[group][1] = groupSize;
					} else {
						sortedGroups[group][1] = groupSize + (countActive() % groupCount);
					}
				}

				// Column 2 sums the members' score categories for ordering.
				sortedGroups[group][2] += Actor.scoreCategory(obj);
				index++;
			}

			// Exchange sort putting groups in ascending order of category total.
			for (int j = 0; j < sortedGroups.length - 1; j++) {
				for (int k = j + 1; k < sortedGroups.length; k++) {
					if (sortedGroups[j][2] > sortedGroups[k][2]) {
						int groupStart = sortedGroups[j][0];
						int memberCount = sortedGroups[j][1];
						int groupTypeCode = sortedGroups[j][2];
						sortedGroups[j][0] = sortedGroups[k][0];
						sortedGroups[j][1] = sortedGroups[k][1];
						sortedGroups[j][2] = sortedGroups[k][2];
						sortedGroups[k][0] = groupStart;
						sortedGroups[k][1] = memberCount;
						sortedGroups[k][2] = groupTypeCode;
					}
				}

			}

			Actor.waveGroups = new Actor[groupCount][];

			// Each group copies consecutive waveActors from its recorded start.
			for (int j = 0; j < sortedGroups.length; j++) {
				int actorIndex = sortedGroups[j][0];
				Actor.waveGroups[j] = new Actor[sortedGroups[j][1]];

				for (int k = 0; k < sortedGroups[j][1]; k++) {
					Actor.waveGroups[j][k] = Actor.waveActors[actorIndex];
					actorIndex++;
				}

			}

		}
	}
	public static int nextId() {
		// Returns the current id, then advances the shared counter.
		int result = Actor.spawnIdBase;
		Actor.spawnIdBase++;
		return result;
	}
	/**
	 * Maps codes to item indexes; code 2 and any unlisted code both give 0.
	 */
	public static int getItemIndex(int code) {
		int i;
		switch (code) {
		default:
			i = 0;
			break;

		case 6: // '\006'
			i = 43;
			break;

		case 2: // '\002'
			i = 0;
			break;

		case 9: // '\t'
			i = 51;
			break;

		case 3: // '\003'
			i = 8;
			break;

		case 5: // '\005'
			i = 35;
			break;

		case 8: // '\b'
			i = 55;
			break;

		case 1: // '\001'
			i = 16;
			break;
		}
		return i;
	}

	public static Actor createEnemy(int gridX, int gridY, int mode) {

        short data[] = new short[23];
        data[0] = 1;
        data[1] = -1;
        data[2] = (short) MathUtil.fromFixed(gridX);
        data[3] = (short) MathUtil.fromFixed(gridY);


        data[4] = 0;
        data[5] = 0;
        data[6] = 20;

        data[9] = 0;

        // data[7] is 40 for mode 2, 50 for mode 5 and 60 otherwise, then trial mode overrides it
        // to 10.
        if (mode == 2) {
        	data[7] = 40;
        } else if (mode == 5) {
        	data[7] = 50;
        } else {
        	data[7] = 60;
        }
        if (GameEngine.isTrialMode()) {
        	data[7] = 10;
        };

        data[11] = -1;
        data[8] = 0;
        data[12] = (short) mode;
        data[14] = -1;
        data[15] = -1;
        data[10] = -1;
        data[13] = -1;
        data[16] = -1;
        data[18] = 1;
        data[19] = 0;
        // Each enemy gets a random data[20] drawn with bounds 16 and 49.
        data[20] = (short) MathUtil.random(16, 49);
        data[21] = 0;
        data[22] = -1;

        Actor obj = Actor.create(1, data);
        return obj;
	}
	public static void addTime(int value) {
		// Only timed or scoring modes track time.
		if (!GameEngine.isTimed() && !GameEngine.isScoring()) {
			return;
		}

		Actor.bossTimer += value;
		GameScreen.elapsedTime += value;
		int i;
		// Whole seconds feed the bonus display: 10000 ms gives 10. Values under 1000 still add
		// time but show nothing.
		if ((i = value / 1000) > 0) {
			// A non-negative bonusTimer means a display is running, so the seconds accumulate into
			// it; otherwise a new 20-tick display starts.
			if (GameScreen.bonusTimer >= 0) {
				GameScreen.bonusSeconds += i;
				return;
			}

			GameScreen.secondsLeft = i;
			GameScreen.bonusSeconds = 0;
			GameScreen.bonusTimer = 20;
		}
	}
	static String replacePlaceholder(String s, String replacement) {
		String result = s;
		int pos;
		// Only the first '%' is examined: "Score %s" with "42" gives "Score 42", while a '%' not
		// followed by s or S returns the text unchanged.
		if ((pos = s.indexOf('%')) < 0) {
			return s;
		}

		int percentPos = s.indexOf('%', pos);
		if (percentPos + 1 < s.length() && (s.charAt(percentPos + 1) == 's' || s.charAt(percentPos + 1) == 'S')) {
			result = s.substring(0, percentPos);
			result += replacement;
			result += s.substring(percentPos + 2, s.length());
		}
		return result;
	}
	public static int getTotalCost() {
		int total = 0;

		// Sums getCost over keys 0 to 9.
		for (int i = 0; (byte) i < 10; i++) {
			total += getCost(i);
		}

		return total;
	}
	public static void drawTimer(Graphics g, int timeLeft) {
		if (timeLeft <= 0) {
			return;
		}

		GameScreen.sprites[4].setPalette(0);
		// Caches the formatted time in Actor.message, reformatting only when the whole-second
		// value changes; -1 means nothing is cached yet.
		if (Actor.selectedIndex == -1) {
			Actor.selectedIndex = timeLeft / 1000;
			Actor.message = Actor.formatTime(timeLeft, true);
		} else if (timeLeft / 1000 != Actor.selectedIndex) {
			Actor.message = Actor.formatTime(timeLeft, true);
			Actor.selectedIndex = timeLeft / 1000;
		}

		String timeStr = Actor.message;
		// Sprite 3's palette is saved and restored around the draw so other text keeps its
		// colours.
		int savedPalette = GameScreen.sprites[3].getPalette();

		GameScreen.sprites[3].setPalette(0);

		MathUtil.setClip(102, 306, 50, 12);
		MathUtil.setColor(0x00657ABE);
		MathUtil.drawRect(102, 306, 50, 12);
		GameScreen.sprites[3].drawString(g, timeStr, 102 + 2, 306 - 1, Graphics.TOP | Graphics.LEFT);
		GameScreen.sprites[3].setPalette(savedPalette);
		// Resets the clip to 240 by 320 from the origin after drawing inside the 50 by 12 box.
		MathUtil.setClip(0, 0, 240, 320);
	}
	public static void damageAllEnemies() {
		for (int i = 0; i < GameScreen.actorCount; i++) {
			Actor obj;
			// Type 1, 22 and 39 actors that are not disabled take 9999 damage through each type's
			// own hit method.
			if ((isEnemyType((obj = GameScreen.actors[i]).type) || obj.type == 39) && !ObjectLogic.isDisabled(obj)) {
				if (obj.type == 1) {
					obj.hit(9999, 17, -1);
				} else if (obj.type == 22) {
					obj.takeHit(9999, 0);
				} else if (obj.type == 39 && obj.notDisabled() && !obj.isHidden() && !obj.hasFlag(64)) {
					obj.takeDamage(0, 0, 9999, 0, -1);
				}
			}
		}
	}
	public static int dropItemType(Integer kind) {
		// Unboxing means a null kind throws NullPointerException.
		return getItemIndex(kind.intValue());
	}
}
