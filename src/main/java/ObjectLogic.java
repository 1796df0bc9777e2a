/*
 * Holds the static logic for game objects, which are Actor instances told apart by the integer
 * actor.type. loadObjectData fills an actor from a level record of shorts, putting type-specific
 * values into stats, flags and drawLayer and building a sprite for most types below 100, while
 * type 102 records go to Actor.spawnPoints for findObjectById. Positions and rectangles carry 8
 * fraction bits, and updateBounds rebuilds the hit, body, attack or outer rectangle from stats,
 * constants or the current animation frame. updateObject advances animations and dispatches by
 * type, including the type 100 triggers that activate other actors and the type 15 pickups in
 * updateBehavior, which end by spawning a type 16 notice through Actor.create. renderObject draws
 * by type, and setObjectState switches animation and state.
 */
import javax.microedition.lcdui.Graphics;

public final class ObjectLogic
{

    /**
     * Returns a damage percentage chosen by mode: mode 0 builds it from the player's current slot,
     * mode 4 is a flat 100, and every other mode gives 0. For mode 0, if perkZeroBonus returns 40
     * and an active combo bonus is 50, the scaling gives (100 + 50) * 40 / 100 = 60, and a
     * qualifying power-up state doubles that to 120.
     */
    static int getDamagePercent(int mode) {
		int percent;

		switch (mode) {
		case 0: {

			percent = Hero.perkZeroBonus(GameScreen.player.getSlotDamage());
			if (Hero.hasComboBonus())
				percent = (100 + Hero.comboBonus) * percent / 100;
			// Because && binds tighter than ||, the doubling applies in player mode 0 with rapid
			// fire or damage boost, or in player mode 1 with shield or freeze.
			if (GameScreen.playerMode == 0
					&& (GameEngine.hasRapidFire() || GameEngine.hasDamageBoost() || GameEngine
							.hasDamageBoost())
					|| GameScreen.playerMode == 1
					&& (GameEngine.hasShield() || GameEngine.hasFreeze()))
				percent <<= 1;
			return percent;
		}
		case 4:
			return 100;
		}

		return 0;
	}

	/**
	 * Delegates the test to GameScreen.pointInRect with GameScreen.tileMap as the area; the
	 * coordinates are passed through with no unit conversion.
	 */
	static boolean isTileBlocked(int x, int y) {
		return GameScreen.pointInRect(x, y, GameScreen.tileMap);
	}

/**
 * True exactly when the actor is not elevated.
 */
public static boolean canAct(Actor actor) {
		return !actor.isElevated() ? true : false;
}

/**
 * Clears every bit set in mask and leaves the rest, so several flags can be dropped in one call.
 */
static void clearFlag(Actor actor, int mask) {
		actor.flags &= ~mask;
}

/**
 * Sets every bit of mask without touching the others; loadObjectData uses it for combined masks
 * such as 2052, which is 2048 | 4.
 */
static void setFlag(Actor actor, int mask) {
		actor.flags |= mask;
}

/**
 * Fetches the rectangle of one animation frame in whole pixels and scales it back into the
 * fixed-point units of actor.x and actor.y. An actor at x = 2560 is asked for at pixel 10, and a
 * returned left edge of 10 is stored as 2560. The low 8 bits of the position are lost, so the
 * bounds snap to whole pixels.
 */
private static void setFrameBounds(Rasterizer rasterizer, int[] rect, int anim, int frame, int x, int y, int flip) {
		rasterizer.getAnimFrameRect(rect, anim, frame, x >> 8, y >> 8, flip);
		rect[0] <<= 8;
		rect[1] <<= 8;
		rect[2] <<= 8;
		rect[3] <<= 8;
}

/**
 * Searches linearly over the first Actor.spawnPointCount slots of Actor.spawnPoints, which
 * loadObjectData fills from type 102 records. Null slots are skipped, and a negative id returns
 * null without scanning. When two spawns share an id, the one at the lower index wins.
 */
public static ObjectSpawn findObjectById(int id) {
		if (id < 0) {
			return null;
		} else {
			for (int i = 0; i < Actor.spawnPointCount; ++i) {
				if (Actor.spawnPoints[i] != null && Actor.spawnPoints[i].id == id) {
					return Actor.spawnPoints[i];
				}
			}

			return null;
		}
}

/**
 * Equivalent to Actor.bothElevated(first, second) || Actor.bothActive(first, second). Trigger mode
 * 4 in updateObject needs this to hold before it checks whether the player stands inside the
 * trigger bounds.
 */
public static boolean isNearby(Actor first, Actor second) {
		return !Actor.bothElevated(first, second) && !Actor.bothActive(first, second) ? false : true;
}

/**
 * Decides whether an actor counts as gone for the trigger modes in updateObject, reading a
 * different field per type. A null actor is disabled. Types 22 and 39 read stats[1] and stats[6],
 * which loadObjectData fills, type 1 uses getHealth, and type 19 is tested below. Every other
 * type, including 4 and 7, is never disabled here.
 */
static boolean isDisabled(Actor actor) {
		if (actor == null) {
			return true;
		} else if (actor.type == 22) {
			if (actor.stats[1] <= 0) {
				return true;
			}
		} else if (actor.type == 1) {
			if (actor.getHealth() <= 0) {
				return true;
			}
		} else {
			if (actor.type == 4) {
				return false;
			}

			if (actor.type == 19) {
				// Type 19 has no stat to test; it counts as disabled only while currentAnim
				// reports -1.
				if (actor.currentAnim() == -1) {
					return true;
				}

				return false;
			}

			if (actor.type == 39) {
				if (actor.stats[6] <= 0) {
					return true;
				}
			} else if (actor.type == 7) {
				return false;
			}
		}

		return false;
}

/**
 * Turns a vector into a direction index: MathUtil.atan2 takes dx first and dy second, and
 * Actor.angleToDirection maps the resulting angle.
 */
public static int getDirection(int dx, int dy) {
		return Actor.angleToDirection(MathUtil.atan2(dx, dy));
}

/**
 * Maps direction 0..7 to a multiple of 32 in 0..224, rotated so that direction 2 gives 0. The
 * result equals ((direction - 2) & 7) * 32, so direction 0 gives 192 and direction 7 gives 160.
 * Any other value falls through the switch and returns 0, the same as direction 2.
 */
public static int getFrameOffset(int direction) {
		int offset = 0;
		switch (direction) {
		case 0:
			offset = 192;
			break;
		case 1:
			offset = 224;
			break;
		case 2:
			offset = 0;
			break;
		case 3:
			offset = 32;
			break;
		case 4:
			offset = 64;
			break;
		case 5:
			offset = 96;
			break;
		case 6:
			offset = 128;
			break;
		case 7:
			offset = 160;
		}

		return offset;
}

/**
 * Initialises an actor from one level record of shorts. Indices 1 to 3 are common to all types:
 * the spawn id and the x and y position, shifted left 8 into fixed point. From index 4 on, each
 * type reads the record its own way into stats, flags and drawLayer. animIndex and animId pick the
 * sheet and animation for the shared sprite setup at the end, where an animIndex of -1 means
 * GameScreen.spriteIndexByType; playMode goes to setAnim. An unknown type becomes -1, which
 * updateObject removes on its next call.
 */
public static void loadObjectData(Actor actor, int objectType, short[] data) {
		actor.drawLayer = 0;
		actor.type = objectType;
		actor.spawnId = data[1];
		// Positions keep 8 fraction bits, so a record value of 100 becomes 25600.
		actor.x = data[2] << 8;
		actor.y = data[3] << 8;
		// The Animation constructors below take actor.screenX and actor.screenY, so this call
		// comes after x and y are set and before any sprite is built.
		actor.saveScreenPos();
		int animIndex = -1;
		short animId = 0;
		int playMode = -1;
		switch (actor.type) {
		case 0:
			actor.stats = new int[44];
			animId = (short) (actor.stats[0] = data[4]);
			actor.flags = data[5];
			actor.drawLayer = data[6];
			// stats[3] and stats[4] start equal. stats[4] drops to 1 in night mode, while paused,
			// or in easy mode, and stats[3] keeps the loaded value.
			actor.stats[3] = actor.stats[4] = data[7];
			if (GameEngine.isNightMode() || GameScreen.paused
					|| GameEngine.isEasyMode())
				actor.stats[4] = 1;
			// The values from here to velocityX are constants rather than record fields; stats[12]
			// starts as a copy of stats[11], so both hold 96000.
			actor.stats[13] = 720;
			actor.stats[11] = 96000;
			actor.stats[12] = actor.stats[11];
			actor.stats[32] = data[8];
			actor.stats[33] = 0;
			actor.velocityX = 12800;
			actor.state = 0;
			break;
		case 1:
			actor.stats = new int[39];
			animId = (short) (actor.stats[0] = data[4]);
			actor.flags = data[5];
			actor.drawLayer = data[6];
			// frame and stats[1] both take data[9].
			actor.frame = actor.stats[1] = data[9];
			// stats[3] is 30 percent of data[7] in integer math: 200 gives 60, and 3 gives 0.
			actor.stats[3] = data[7] * 30 / 100;
			actor.stats[2] = data[7];
			int tableValue;
			// Picks this map's entry from Actor.hardTable or Actor.normalTable by
			// GameScreen.mapIndex.
			if (GameScreen.hardMode)
				tableValue = Actor.hardTable[GameScreen.mapIndex];
			else
				tableValue = Actor.normalTable[GameScreen.mapIndex];

			// stats[2] held data[7] until here. The value GameUtil.getTableValue returns for this
			// actor and the map's table entry replaces it.
			actor.stats[2] = GameUtil.getTableValue(actor, tableValue, 0);
			actor.stats[4] = data[7];
			// Runs after the table lookup, so easy mode or an active event overrides the looked-up
			// stats[2], along with stats[4], by setting both to 1.
			if (GameEngine.isEasyMode() || GameEngine.isEventActive()) {
				actor.stats[2] = 1;
				actor.stats[4] = 1;
			}

			actor.stats[6] = data[11];
			actor.stats[7] = data[8];
			actor.stats[8] = data[12];
			actor.stats[9] = data[14];
			actor.stats[10] = data[15];
			actor.stats[11] = 200;
			// One spawn id gets fixed stats[2] and stats[11] values by difficulty, overriding both
			// the table value and the 200 set just above.
			if (actor.spawnId == 3110) {
				actor.stats[2] = GameScreen.hardMode ? 5000 : 3000;
				actor.stats[11] = GameScreen.hardMode ? 2000 : 1500;
			}

			actor.stats[12] = 512;
			actor.stats[13] = data[10];
			actor.stats[15] = data[13];
			actor.stats[17] = data[16];
			actor.stats[18] = data[18];
			actor.stats[19] = data[19];
			actor.stats[22] = data[20];
			actor.stats[23] = data[21];
			actor.stats[32] = data[22];
			// stats[16] starts with its ten low bits set (1023), and the loop below chooses which
			// of them to clear.
			actor.stats[16] = 1023;

			// collect the mask bits selected by data[17], then apply them at once
			int maskBits = 0;
			// Walks data[17] from its lowest bit until no set bits remain above the current one.
			// Bit 0 selects 4, bit 1 selects 2, bit 2 selects 48, and higher bits select nothing.
			// For data[17] = 5, bits 0 and 2 are set, so maskBits becomes 4 | 48 = 52.
			for (int bit = 0; data[17] >> bit != 0; ++bit) {
				if ((data[17] >> bit & 1) != 0) {
					if (bit == 0) {
						maskBits |= 4;
					} else if (bit == 1) {
						maskBits |= 2;
					} else if (bit == 2) {
						maskBits |= 48;
					}
				}
			}
			actor.stats[16] = Actor.clearBits(actor.stats[16], maskBits);
			break;
		case 2:
			actor.stats = new int[33];
			// Unlike most types, type 2 also reads data[0], data[2] and data[3] into stats.
			// data[2] and data[3] stay unshifted in stats[1] and stats[2], while data[4] and
			// data[5] are shifted into fixed point.
			actor.stats[0] = data[0];
			actor.stats[1] = data[2];
			actor.stats[2] = data[3];
			actor.stats[3] = data[4] << 8;
			actor.stats[4] = data[5] << 8;
			actor.stats[7] = 178;
			actor.stats[16] = data[8];
			actor.stats[22] = data[9];
			actor.stats[21] = -1;
			actor.velocityX = data[6];
			actor.drawLayer = data[7];
			// ORs bits 2048 and 8 into the flags the actor already had, instead of replacing them
			// from the record.
			actor.flags |= 2056;
			actor.state = 0;
			break;
		case 4:
			actor.stats = new int[5];
			actor.stats[0] = data[4];
			animId = (short) (actor.stats[1] = data[5]);
			actor.flags = data[6];
			actor.drawLayer = data[7];
			actor.stats[3] = data[10];
			actor.frame = data[11];
			// renderObject passes stats[2] to setSpeed each time this actor is drawn.
			actor.stats[2] = data[12];
			actor.stats[4] = data[13];
			// The sheet index goes through GameScreen.objectTypeIds, so data[4] is a row of that
			// table rather than a spriteData index.
			animIndex = GameScreen.objectTypeIds[actor.stats[0]];
			break;
		case 7:
			actor.stats = new int[12];
			animId = (short) (actor.stats[1] = data[5]);
			// Type 7 uses data[4] directly as the sheet index and keeps it in stats[0], which
			// renderObject checks for 12. setAnim gets playMode 1 instead of -1. stats[3] starts
			// at -1 until renderObject writes a scale into it.
			animIndex = actor.stats[0] = data[4];
			actor.stats[3] = -1;
			actor.drawLayer = 101;
			actor.flags = 12;
			playMode = 1;
			break;
		case 9:
			actor.stats = new int[10];
			animId = (short) (actor.stats[0] = data[4]);
			actor.stats[1] = data[7];
			actor.stats[2] = data[8];
			actor.stats[3] = 0;
			actor.stats[4] = data[9];
			actor.stats[5] = data[10];
			actor.stats[6] = data[11];
			actor.stats[7] = data[12];
			actor.stats[8] = data[13];
			actor.stats[9] = data[14];
			actor.flags = data[5];
			actor.drawLayer = data[6];
			// Flag 16 is added unless stats[7], the value renderObject uses to choose this type's
			// screen position, is 1 or 5.
			if (actor.stats[7] != 1 && actor.stats[7] != 5)
				actor.flags |= 16;

			break;
		case 13:
			actor.stats = new int[17];
			actor.flags = data[4];
			actor.drawLayer = data[5];
			actor.stats[0] = data[6];
			actor.stats[1] = data[7];
			actor.stats[2] = data[8];
			// A record value of -1 in stats[2] becomes Integer.MAX_VALUE.
			if (actor.stats[2] == -1)
				actor.stats[2] = Integer.MAX_VALUE;

			actor.stats[3] = data[9];
			actor.stats[4] = data[10];
			actor.stats[5] = data[11];
			actor.stats[6] = actor.stats[5];
			actor.stats[7] = data[12];
			actor.stats[8] = data[13];
			actor.stats[9] = data[14];
			actor.stats[10] = data[15];
			// Map 8 adds 20 to stats[10].
			if (GameScreen.mapIndex == 8)
				actor.stats[10] += 20;

			actor.stats[11] = data[16];
			// stats[11] ends as the current map's entry in Actor.hardTable or Actor.normalTable,
			// replacing the data[16] stored just above.
			if (GameScreen.hardMode)
				actor.stats[11] = Actor.hardTable[GameScreen.mapIndex];
			else
				actor.stats[11] = Actor.normalTable[GameScreen.mapIndex];

			actor.stats[12] = data[17];
			actor.stats[13] = data[18];
			actor.stats[15] = data[19];
			// Flag 4 makes updateObject return before the path step and type dispatch while
			// GameScreen.activeEffect is active. Types 23, 37 and 101 also get this bit, and type
			// 7 is exempt from that check.
			setFlag(actor, 4);
			actor.setWaveState(0);
			break;
		case 15:
			actor.stats = new int[3];
			// Type 15 is the pickup run by updateBehavior: stats[0] is the pickup kind and
			// stats[1] the code passed on to the notice it spawns. stats[2] stays 0, so
			// updateBehavior does not call updateMove for objects loaded here.
			animId = (short) (actor.stats[0] = data[4]);
			actor.stats[1] = data[7];
			actor.flags = data[5];
			actor.drawLayer = data[6];
			actor.state = 0;
			break;
		case 16:
			actor.flags = data[7];
			actor.drawLayer = data[8];
			actor.stats = new int[10];
			actor.stats[0] = data[6];
			// stats[1] is 10 when stats[0] is 0, -10 when it is 1, and stays 0 for any other
			// value, such as the 2 that updateBehavior writes into the notices it spawns.
			if (actor.stats[0] == 0)
				actor.stats[1] = 10;
			else if (actor.stats[0] == 1)
				actor.stats[1] = -10;
			actor.stats[8] = data[9];
			actor.stats[9] = 5000;
			// The main sprite always uses sheet 3, animation 20. The overlay comes from sheet
			// data[4] playing animation data[5].
			animIndex = 3;
			animId = 20;
			actor.overlay = new Animation(
					GameScreen.spriteData[data[4]], actor.screenX, actor.screenY);
			actor.overlay.setAnim(data[5], -1);
			break;
		case 17:
			actor.stats = new int[4];
			actor.stats[0] = data[4];
			actor.stats[1] = data[5];
			actor.stats[2] = data[6];
			actor.stats[3] = data[7];
			break;
		case 19:
			actor.stats = new int[12];
			animId = (short) (actor.stats[1] = data[5]);
			actor.stats[4] = data[8];
			// data[4] is remapped through GameScreen.typeRemap when it is below that table's
			// length; otherwise it is used as the sheet index as is.
			if (data[4] < GameScreen.typeRemap.length)
				animIndex = actor.stats[0] = GameScreen.typeRemap[data[4]];
			else
				animIndex = actor.stats[0] = data[4];

			// Keeps the spawn position in stats[6] and stats[7] alongside the live x and y.
			actor.stats[6] = actor.x;
			actor.stats[7] = actor.y;
			actor.flags = data[6];
			actor.drawLayer = data[7];
			break;
		case 22:
			actor.stats = new int[22];
			animId = (short) (actor.stats[0] = data[4]);
			actor.flags = data[5];
			actor.drawLayer = data[6];
			// frame and stats[21] both take data[9].
			actor.frame = actor.stats[21] = data[9];
			actor.stats[1] = data[7];
			// Uses the same table lookup as type 1. stats[1] becomes the table value and stats[2]
			// a copy, and both are 1 in easy mode. isDisabled treats this type as disabled once
			// stats[1] is 0 or less.
			if (GameScreen.hardMode)
				tableValue = Actor.hardTable[GameScreen.mapIndex];
			else
				tableValue = Actor.normalTable[GameScreen.mapIndex];

			actor.stats[1] = GameUtil.getTableValue(actor, tableValue, 0);
			actor.stats[2] = actor.stats[1];
			if (GameEngine.isEasyMode()) {
				actor.stats[1] = 1;
				actor.stats[2] = 1;
			}

			actor.stats[4] = data[8];
			actor.stats[5] = data[10];
			actor.stats[6] = data[12];
			actor.stats[7] = data[14];
			actor.stats[8] = data[15];
			actor.stats[9] = data[13];
			actor.stats[10] = data[11];
			actor.stats[11] = data[16];
			actor.stats[16] = data[17];
			actor.stats[17] = data[18];
			actor.stats[19] = data[19];
			break;
		case 23:
			actor.stats = new int[8];
			actor.stats[0] = data[5];
			actor.stats[1] = data[6];
			actor.stats[2] = data[7];
			actor.stats[3] = data[8];
			actor.stats[4] = data[9];
			actor.stats[5] = data[10];
			actor.stats[6] = data[11];
			actor.stats[7] = data[12];
			// Bit 4 is always ORed onto the record's flags.
			actor.flags = data[4] | 4;
			actor.drawLayer = 100;
			break;
		case 31:
			actor.stats = new int[2];
			actor.stats[0] = data[4];
			animId = (short) (actor.stats[1] = data[5]);
			actor.drawLayer = data[7];
			actor.flags = data[6];
			animIndex = GameScreen.objectTypeIds[actor.stats[0]];
			break;
		case 36:
			actor.stats = new int[12];
			actor.stats[0] = GameScreen.objectTypeIds[data[4]];
			animIndex = actor.stats[0];
			animId = (short) (actor.stats[1] = data[5]);
			actor.stats[2] = data[6];
			actor.flags = data[7];
			actor.drawLayer = data[8];
			actor.stats[3] = data[9];
			actor.stats[4] = data[10];
			actor.stats[5] = data[11];
			actor.stats[6] = data[12];
			actor.stats[7] = data[13];
			actor.stats[8] = data[14];
			actor.stats[9] = data[15];
			actor.stats[11] = data[16];
			// Each type 36 object loaded with stats[9] equal to 1 adds one to
			// GameScreen.bonusCount.
			if (actor.stats[9] == 1)
				++GameScreen.bonusCount;
			break;
		case 37:
			actor.stats = new int[4];
			animId = data[4];
			actor.flags = data[5];
			// Keeps the record's flags and adds bits 2048 and 4.
			setFlag(actor, 2052);
			actor.drawLayer = data[6];
			GameEngine.clearedRect(actor.hitBox);
			break;
		case 39:
			actor.stats = new int[19];
			animIndex = actor.stats[0] = GameScreen.objectTypeIds[data[4]];
			actor.flags = data[8];
			actor.drawLayer = data[9];
			animId = (short) (actor.stats[1] = data[5]);
			actor.stats[2] = data[6];
			actor.stats[3] = data[7];
			// stats[5] and stats[6] both start from data[10], and both are 1 in easy mode.
			// isDisabled reads stats[6].
			actor.stats[5] = actor.stats[6] = data[10];
			if (GameEngine.isEasyMode()) {
				actor.stats[5] = 1;
				actor.stats[6] = 1;
			}

			actor.stats[4] = data[11];
			actor.frame = actor.stats[7] = data[12];
			actor.stats[8] = data[13];
			actor.stats[12] = data[14];
			actor.stats[13] = data[15];
			actor.stats[14] = data[16];
			actor.stats[16] = data[17];
			// stats[15] copies stats[16] and stats[17] copies stats[18], so each pair starts
			// equal.
			actor.stats[15] = actor.stats[16];
			actor.stats[18] = data[18];
			actor.stats[17] = actor.stats[18];
			break;
		case 43:
			actor.stats = new int[6];
			actor.stats[0] = data[4];
			actor.stats[1] = data[7];
			actor.stats[2] = data[8];
			actor.stats[3] = data[9];
			// Slow mode divides stats[3] by 3 with integer division, so 100 becomes 33. stats[4]
			// below keeps the undivided data[9].
			if (GameEngine.isSlowMode())
				actor.stats[3] /= 3;

			actor.stats[4] = data[9];
			actor.stats[5] = data[10];
			actor.flags = data[5];
			actor.drawLayer = data[6];
			break;
		case 100:
			// Type 100 is the trigger that updateObject evaluates. stats[0] is its mode, and
			// stats[1] and stats[2] are its width and height for updateBounds. stats[3] to
			// stats[5] hold the ids of watched actors, and stats[6] to stats[8] the ids of actors
			// to activate.
			actor.flags = data[6];
			actor.stats = new int[9];
			actor.stats[0] = data[7];
			actor.stats[1] = data[4];
			actor.stats[2] = data[5];
			actor.stats[3] = data[8];
			actor.stats[4] = data[9];
			actor.stats[5] = data[10];
			actor.stats[6] = data[11];
			actor.stats[7] = data[12];
			actor.stats[8] = data[13];
			break;
		case 101:
			actor.stats = new int[2];
			actor.stats[0] = data[4];
			actor.stats[1] = data[6];
			actor.flags = data[5];
			setFlag(actor, 4);
			break;
		case 102:
			// Type 102 gives the actor no live state. It appends an ObjectSpawn carrying the
			// record's id and values to Actor.spawnPoints, where findObjectById looks it up. Its
			// type is at least 100, so no sprite is built.
			ObjectSpawn sp = new ObjectSpawn(actor.x, actor.y);
			sp.id = actor.spawnId;
			sp.type = data[4];
			sp.value = data[5];
			sp.rangeA = data[6];
			sp.rangeB = data[7];
			sp.flagsValue = data[8];
			sp.delay = data[9];
			sp.extra = data[11];
			Actor.spawnPoints[Actor.spawnPointCount++] = sp;
			break;
		case 103:
			// stats[2] and stats[3] are the width and height updateBounds uses for this type.
			actor.stats = new int[4];
			actor.stats[0] = data[5];
			actor.stats[1] = data[6];
			actor.stats[3] = data[8];
			actor.stats[2] = data[7];
			actor.flags = data[4];
			break;
		case 104:
			// stats[0] and stats[1] are the width and height updateBounds uses for this type.
			actor.stats = new int[18];
			actor.stats[0] = data[4];
			actor.stats[1] = data[5];
			actor.stats[2] = data[7];
			actor.stats[3] = actor.stats[4] = data[8];
			actor.stats[6] = data[9];
			actor.stats[7] = data[10];
			actor.stats[8] = actor.stats[9] = data[11];
			// stats[8] and stats[9] start equal, except when stats[2] is 43, where stats[9] starts
			// at 0.
			if (actor.stats[2] == 43)
				actor.stats[9] = 0;

			actor.stats[10] = data[12];
			actor.stats[11] = data[13];
			actor.stats[14] = data[14];
			actor.stats[15] = data[15];
			actor.stats[16] = data[16];
			actor.stats[17] = 0;
			actor.flags = data[6];
			break;
		case 106:
			actor.stats = new int[1];
			actor.stats[0] = data[4];
			actor.flags = data[5];
			break;
		case 107:
			actor.stats = new int[7];
			actor.stats[0] = data[4];
			// stats[1] and stats[2] are the width and height updateBounds uses for this type.
			actor.stats[1] = data[6];
			actor.stats[2] = data[7];
			actor.stats[3] = data[8];
			actor.stats[4] = data[9];
			actor.stats[5] = data[10];
			actor.flags = data[5];
			break;
		case 109:
			actor.stats = new int[9];
			animId = (short) (actor.stats[0] = data[4]);
			actor.flags = data[5];
			actor.drawLayer = data[6];
			actor.stats[5] = data[11];
			actor.stats[6] = data[12];
			actor.stats[7] = data[13];
			actor.stats[1] = data[7];
			actor.stats[2] = data[8];
			actor.stats[3] = data[9];
			actor.stats[4] = data[10];
			actor.stats[8] = data[14];
			// Type 109 is above 99, so the shared setup below skips it and its sprite is built
			// here from sheet 6. stats[1] to stats[4] give the offset and size of its box in
			// updateBounds.
			actor.sprite = new Animation(GameScreen.spriteData[6],
					actor.screenX, actor.screenY);
			actor.sprite.setAnim(animId, -1);
			break;
		case 113:
			actor.stats = new int[5];
			actor.flags = data[7];
			actor.drawLayer = data[6];
			// stats[0] and stats[1] are the width and height updateBounds uses for this type.
			actor.stats[0] = data[4];
			actor.stats[1] = data[5];
			actor.stats[2] = data[8];
			actor.stats[3] = data[9];
			actor.stats[4] = data[10];
			break;
		case 203:
			actor.drawLayer = data[4];
			// Adds bits 8 and 32 and reads only the draw layer from the record. renderObject draws
			// GameScreen.activeEffect for this type.
			actor.flags |= 40;
			break;
		default:
			// updateObject removes type -1 actors on their next call.
			actor.type = -1;
		}

		// Only types 0 to 99 that are not projectile types get a sprite here. When neither the
		// case nor GameScreen.spriteIndexByType gives a non-negative index, the sprite field is
		// left as it was.
		if (actor.type >= 0 && actor.type < 100
				&& !Actor.isProjectileType(actor.type)) {
			if (animIndex < 0)
				animIndex = GameScreen.spriteIndexByType[actor.type];

			if (animIndex >= 0) {
				actor.sprite = new Animation(GameScreen.spriteData[animIndex],
						actor.screenX, actor.screenY);
				actor.sprite.setAnim(animId, playMode);
				// Passes the current isFlipped value back to setFlipped now that the new sprite
				// exists.
				if (actor.isFlipped()) {
					actor.setFlipped(true);
				} else {
					actor.setFlipped(false);
				}

			}
		}
}

/**
 * Recomputes one rectangle in fixed-point world units: part 0 is hitBox, 1 bodyBox, 2 attackBox
 * and 3 bounds. Types without a sprite definition, and types 9, 36, 43, 109 and 113, get
 * rectangles from stats or constants. Types 0, 1 and 22 get fixed boxes for part 3, and types 0
 * and 1 also for part 1. Everything else reads the current animation frame. Several stat-sized
 * types set bounds whatever part is asked for.
 */
static void updateBounds(Actor actor, int part) {
	if (actor.sprite == null || actor.sprite.getDefinition() == null
			|| actor.type == 9 || actor.type == 109 || actor.type == 113
			|| actor.type == 36 || actor.type == 43) {
		// A type that lacks a sprite but is not listed here gets no rectangle change at all.
		if (actor.type == 100 || actor.type == 104 || actor.type == 103
				|| actor.type == 2 || actor.type == 106 || actor.type == 107
				|| actor.type == 109 || actor.type == 113 || actor.type == 36
				|| actor.type == 43 || actor.type == 9) {
			if (actor.type == 100) {
				// Sizes are pixel counts stored in stats and shifted into fixed point: with
				// stats[1] = 32 the width is 8192 units, or 32 pixels.
				actor.bounds = GameEngine.clearedRect(actor.bounds);
				actor.bounds[0] = actor.x;
				actor.bounds[1] = actor.y;
				actor.bounds[2] = actor.x + (actor.stats[1] << 8);
				actor.bounds[3] = actor.y + (actor.stats[2] << 8);
			} else if (actor.type == 104) {
				actor.bounds[0] = actor.x;
				actor.bounds[1] = actor.y;
				actor.bounds[2] = actor.x + (actor.stats[0] << 8);
				actor.bounds[3] = actor.y + (actor.stats[1] << 8);
			} else if (actor.type == 103) {
				actor.bounds[0] = actor.x;
				actor.bounds[1] = actor.y;
				actor.bounds[2] = actor.x + (actor.stats[2] << 8);
				actor.bounds[3] = actor.y + (actor.stats[3] << 8);
			} else if (actor.type == 9) {
				// Type 9 boxes start at an offset of stats[8] by stats[9] pixels from the position
				// and span stats[1] by stats[2] pixels.
				actor.bounds[0] = actor.x + (actor.stats[8] << 8);
				actor.bounds[1] = actor.y + (actor.stats[9] << 8);
				actor.bounds[2] = actor.bounds[0] + (actor.stats[1] << 8);
				actor.bounds[3] = actor.bounds[1] + (actor.stats[2] << 8);
			} else if (actor.type == 2) {
				// Only kinds 1 to 3 that have an overlay take their bounds from the overlay frame;
				// other type 2 objects keep their previous bounds. Bit 0 of flags is passed as the
				// flip.
				if ((actor.stats[0] == 1 || actor.stats[0] == 2
						|| actor.stats[0] == 3) && actor.overlay != null) {
					int anim = actor.overlay.getAnim();
					int frame = actor.overlay.getFrame();
					setFrameBounds(actor.overlay.getDefinition(), actor.bounds,
							anim, frame, actor.x, actor.y, actor.flags & 1);
				}
			} else if (actor.type == 106) {
				// A fixed box reaching 20 pixels (5120) either side horizontally and 160 pixels
				// (40960) either side vertically.
				actor.bounds[0] = actor.x - 5120;
				actor.bounds[1] = actor.y - 40960;
				actor.bounds[2] = actor.x + 5120;
				actor.bounds[3] = actor.y + 40960;
			} else if (actor.type == 107) {
				actor.bounds[0] = actor.x;
				actor.bounds[1] = actor.y;
				actor.bounds[2] = actor.x + (actor.stats[1] << 8);
				actor.bounds[3] = actor.y + (actor.stats[2] << 8);
			} else if (actor.type == 109) {
				// bodyBox is built from stats[1] to stats[4], and bounds copies it, so both
				// rectangles end up equal.
				actor.bodyBox = GameEngine.clearedRect(actor.bodyBox);
				actor.bodyBox[0] = actor.x + (actor.stats[1] << 8);
				actor.bodyBox[1] = actor.y + (actor.stats[2] << 8);
				actor.bodyBox[2] = (actor.bodyBox[0] + (actor.stats[3] << 8));
				actor.bodyBox[3] = actor.bodyBox[1] + (actor.stats[4] << 8);
				actor.bounds[0] = actor.bodyBox[0];
				actor.bounds[1] = actor.bodyBox[1];
				actor.bounds[2] = actor.bodyBox[2];
				actor.bounds[3] = actor.bodyBox[3];
			} else if (actor.type == 113) {
				actor.bounds[0] = actor.x;
				actor.bounds[1] = actor.y;
				actor.bounds[2] = actor.x + (actor.stats[0] << 8);
				actor.bounds[3] = actor.y + (actor.stats[1] << 8);
			} else if (actor.type == 36) {
				// Type 36 answers only parts 3 and 1: bounds from the sprite frame, and bodyBox
				// from the offset and size in stats[3] to stats[6]. Other parts leave every
				// rectangle untouched.
				if (part == 3) {
					actor.updateAnimOffset();
					if (actor.sprite != null) {
						int anim = actor.currentAnim();
						int frame = actor.animFrame();
						setFrameBounds(actor.sprite.getDefinition(), actor.bounds,
								anim, frame, actor.x, actor.y, actor.flags & 1);
					}
				}

				if (part == 1) {
					actor.bodyBox = GameEngine.clearedRect(actor.bodyBox);
					actor.bodyBox[0] = actor.x + (actor.stats[3] << 8);
					actor.bodyBox[1] = actor.y + (actor.stats[4] << 8);
					actor.bodyBox[2] = (actor.bodyBox[0] + (actor.stats[5] << 8));
					actor.bodyBox[3] = actor.bodyBox[1]
							+ (actor.stats[6] << 8);
				}
			} else if (actor.type == 43 && part == 3) {
				// For part 3 only, type 43 bounds are a 10-unit square around the position.
				actor.bounds[0] = actor.x - 5;
				actor.bounds[1] = actor.y - 5;
				actor.bounds[2] = actor.x + 5;
				actor.bounds[3] = actor.y + 5;
			}
		}
	} else if (part == 3
			&& (actor.type == 0 || actor.type == 1 || actor.type == 22)) {
		// A fixed box 20 pixels wide (5120) and 44 pixels tall (11264), centred horizontally on x,
		// with its bottom edge at y.
		actor.bounds[0] = actor.x - 2560;
		actor.bounds[1] = actor.y - 11264;
		actor.bounds[2] = actor.x + 2560;
		actor.bounds[3] = actor.y;
	} else if (part == 1 && (actor.type == 0 || actor.type == 1)) {
		// A fixed box from 5 pixels left of and above the position to 7 pixels right of it and 1
		// pixel below, for types 0 and 1 only.
		actor.bodyBox[0] = actor.x - 1280;
		actor.bodyBox[1] = actor.y - 1280;
		actor.bodyBox[2] = actor.x + 1792;
		actor.bodyBox[3] = actor.y + 256;
	} else {
		// Clears the requested rectangle first, so when the animation or frame is out of range the
		// rectangle stays empty instead of keeping old values.
		actor.updateAnimOffset();
		int anim = actor.currentAnim();
		int frame = actor.animFrame();
		int frameCount = actor.frameCount();
		switch (part) {
		case 0:
			GameEngine.clearRect(actor.hitBox);
			break;
		case 1:
			GameEngine.clearRect(actor.bodyBox);
			break;
		case 2:
			GameEngine.clearRect(actor.attackBox);
			break;
		case 3:
			GameEngine.clearRect(actor.bounds);
		}

		// The animation must be non-negative and the frame within 0..frameCount-1. getHitBox gets
		// the low three flag bits, while setFrameBounds gets only the flip bit.
		if (anim >= 0 && frame >= 0 && frame <= frameCount - 1) {
			switch (part) {
			case 0:
				actor.getHitBox(actor.sprite, anim, frame, 0,
						actor.hitBox, actor.flags & 7);
				break;
			case 1:
				actor.getHitBox(actor.sprite, anim, frame, 1,
						actor.bodyBox, actor.flags & 7);
				break;
			case 2:
				actor.getHitBox(actor.sprite, anim, frame, 2,
						actor.attackBox, actor.flags & 7);
				break;
			case 3:
				if (actor.type != 1 && actor.type != 0) {
					setFrameBounds(actor.sprite.getDefinition(), actor.bounds,
							anim, frame, actor.x, actor.y, actor.flags & 1);
				} else {
					actor.bounds[0] = actor.x;
					actor.bounds[1] = actor.y;
					actor.bounds[2] = actor.x + 5632;
					actor.bounds[3] = actor.y + 11264;
				}
			}
		}
	}

}

/**
 * Draws one actor by type after saveScreenPos refreshes its screen position; some types then
 * override that position. Types with no case draw nothing. After the type-specific drawing, an
 * attached path is rendered only while GameScreen.currentScreen is 18.
 */
public static void renderObject(Actor actor, Graphics graphics) {
    actor.saveScreenPos();
    switch (actor.type) {
        case 0: {
            actor.paint(graphics);
            break;
        }
        case 1: {
            actor.paintEnemy(graphics);
            break;
        }
        case 39: {
            actor.paintStatic(graphics);
            break;
        }
        case 4: {
            // On sheet 4 the frame follows the player mode: modes 0 and 6 show frame 0, modes 1
            // and 7 show frame 1, and other modes leave the frame as it is.
            if (actor.sprite.getDefinition() == GameScreen.spriteData[4]) {
                if (GameScreen.playerMode == 0 || GameScreen.playerMode == 6) {
                    actor.frame = 0;
                    actor.setFacing(false);
                } else if (GameScreen.playerMode == 1 || GameScreen.playerMode == 7) {
                    actor.frame = 1;
                    actor.setFacing(false);
                }
            }
            actor.currentAnimData().setSpeed(actor.stats[2]);
            // On sheets 0, 7 and 8, setFacing is false while a frame above 0 is drawn, and it is
            // set to true after drawing whatever the frame was.
            if ((actor.currentAnimData() == GameScreen.spriteData[0]
                    || actor.currentAnimData() == GameScreen.spriteData[7]
                    || actor.currentAnimData() == GameScreen.spriteData[8]) && actor.frame > 0) {
                actor.setFacing(false);
            }
            actor.drawSelf();
            if (actor.currentAnimData() == GameScreen.spriteData[0]
                    || actor.currentAnimData() == GameScreen.spriteData[7]
                    || actor.currentAnimData() == GameScreen.spriteData[8]) {
                actor.setFacing(true);
            }
            // The overlay is drawn until it reports finished.
            if (actor.overlay != null && !actor.overlay.isFinished()) {
                actor.draw(actor.overlay, 0);
            }
            break;
        }
        case 22: {
            actor.drawWithOverlay();
            break;
        }
        case 43: {
            actor.drawSelf();
            break;
        }
        case 16: {
            actor.paintNotice(graphics);
            break;
        }
        case 15: {
            actor.drawSelf();
            break;
        }
        case 100: {
            // The draw layer is forced to 100 on every draw. Only a mode 6 trigger that is not
            // disabled draws the boss timer, which updateObject counts down.
            actor.setDrawLayer(100);
            if (actor.notDisabled() && actor.stats[0] == 6) {
                GameUtil.drawTimer(graphics, Actor.bossTimer);
                break;
            }
            break;
        }
        case 19: {
            actor.sprite.getDefinition().setPalette(actor.frame);
            actor.sprite.setPosition(actor.screenX, actor.screenY);
            actor.sprite.draw();
            break;
        }
        case 2: {
            // Only kinds 1 to 3 in state 1 with an overlay draw anything. For kind 1 the palette
            // follows the player's slot: 9, 10 or 11 give palettes 1, 2 or 3, and any other slot
            // keeps the current palette.
            if (actor.overlay != null && actor.state == 1
                    && (actor.stats[0] == 1 || actor.stats[0] == 2 || actor.stats[0] == 3)) {
                if (actor.stats[0] == 1) {
                    if (GameScreen.player.slot == 9) {
                        actor.overlay.setPalette(1);
                    } else if (GameScreen.player.slot == 10) {
                        actor.overlay.setPalette(2);
                    } else if (GameScreen.player.slot == 11) {
                        actor.overlay.setPalette(3);
                    }
                }
                actor.overlay.setPosition(actor.screenX, actor.screenY);
                actor.overlay.draw();
            }
            break;
        }
        case 7: {
            switch (actor.stats[0]) {
                case 12: {
                    // Kind 12 in animation 0 or 2 draws a growing, fading overlay before the main
                    // sprite. In animation 0 the step depends on the count ShopLogic reports held
                    // for the current slot: 1, 2 or 3 give 15, 20 or 25, and anything else gives
                    // 10. Animation 2 always uses 10.
                    if ((actor.currentAnim() == 0 || actor.currentAnim() == 2)
                            && actor.overlay != null) {
                        int scaleStep = 10;
                        if (actor.currentAnim() == 0) {
                            int n;
                            if ((n = ShopLogic.getHeldCount(
                                    ShopLogic.clampSlot(GameScreen.player.getCurrentSlot()))) == 1) {
                                scaleStep = 15;
                            } else if (n == 2) {
                                scaleStep = 20;
                            } else if (n == 3) {
                                scaleStep = 25;
                            }
                        }
                        if (actor.currentAnim() == 2) {
                            scaleStep = 10;
                        }
                        int totalFrames      = actor.sprite.getFrameCount();
                        int currentFrame     = actor.sprite.getFrame();
                        // The scale stored in stats[3] grows by one step per frame: frame 2 with
                        // step 20 gives 100 + 3 * 20 = 160.
                        actor.stats[3]       = 100 + (currentFrame + 1) * scaleStep;
                        // Alpha falls linearly from 178 toward 0 across the animation: with 8
                        // frames, frame 2 gives (8 - 2) * 178 / 8 = 133. The fade is set back to
                        // 255 after drawing, so the shared definition is left at full alpha.
                        int fadeAlpha = (totalFrames - currentFrame) * 178 / totalFrames;
                        actor.overlay.getDefinition().setFade(0, fadeAlpha);
                        actor.draw(actor.overlay, actor.overlay.flags);
                        actor.overlay.getDefinition().setFade(0, 255);
                        break;
                    }
                    break;
                }
            }
            // After the optional overlay, every type 7 object draws its main sprite with the
            // palette taken from actor.frame.
            if (actor != null) {
                actor.sprite.getDefinition().setPalette(actor.frame);
                actor.sprite.setPosition(actor.screenX, actor.screenY);
                actor.sprite.draw();
                break;
            }
            break;
        }
        case 37: {
            actor.drawDefault();
            break;
        }
        case 109: {
            actor.sprite.getDefinition().setPalette(actor.frame);
            // When stats[6] is 3, the sprite is drawn at the player's screen position instead of
            // its own.
            if (actor.stats[6] == 3) {
                actor.sprite.setPosition(
                        ShopLogic.screenXFromWorld(GameScreen.player.x),
                        ShopLogic.getScreenY(GameScreen.player.y));
            } else {
                actor.sprite.setPosition(actor.screenX, actor.screenY);
            }
            actor.sprite.draw();
            break;
        }
        case 31: {
            actor.sprite.getDefinition().setPalette(actor.frame);
            actor.sprite.setPosition(actor.screenX, actor.screenY);
            actor.sprite.draw();
            break;
        }
        case 36: {
            actor.drawPlain();
            break;
        }
        case 203: {
            if (GameScreen.activeEffect != null) {
                GameScreen.activeEffect.render();
            }
            break;
        }
        case 9: {
            // stats[7] chooses placement. 2 follows the player, and 4 uses the object's own x,
            // clamped so a negative screen x becomes 30 and one past 240 becomes 210. 6 is fixed
            // at (120, 60), and anything else keeps the position saveScreenPos gives. The overlay
            // is drawn wherever it already is.
            if (actor.stats[7] == 2) {
                actor.screenX = ShopLogic.screenXFromWorld(GameScreen.player.x);
                actor.screenY = ShopLogic.getScreenY(GameScreen.player.y);
            } else if (actor.stats[7] == 4) {
                actor.screenX = ShopLogic.screenXFromWorld(actor.x);
                if (actor.screenX < 0) {
                    actor.screenX = 30;
                } else if (actor.screenX > 240) {
                    actor.screenX = 210;
                }
                actor.screenY = ShopLogic.getScreenY(actor.y);
            } else if (actor.stats[7] == 6) {
                actor.screenX = 120;
                actor.screenY = 60;
            } else {
                actor.saveScreenPos();
            }
            actor.sprite.getDefinition().setPalette(actor.frame);
            actor.sprite.setPosition(actor.screenX, actor.screenY);
            actor.sprite.draw();
            if (actor.overlay != null) {
                actor.overlay.draw();
            }
            break;
        }
        default:
            break;
    }
    if (actor.path != null && GameScreen.currentScreen == 18) {
        actor.path.render();
    }
}

    /**
     * Enters newState. Each listed state picks an animation, mostly through setFacingAnim, and
     * some reset fields or aim the actor. The old state then goes into prevState and the new one
     * into state. Unlisted states change only these two fields, and all calls run while
     * actor.state still holds the old value.
     */
    public static void setObjectState(Actor actor, int newState) {
        switch (newState) {
            case 1: {
                actor.setFacingAnim(0, -1);
                break;
            }
            case 2: {
                if (actor.stats[0] >= 0) {
                    actor.setAnim(actor.stats[0], -1);
                    break;
                }
                break;
            }
            case 3: {
                actor.setFacingAnim(0, -1);
                break;
            }
            case 4: {
                actor.setFacingAnim(3, -1);
                break;
            }
            case 5: {
                // Clears stats[34] and stats[35] to -1 on entry, as state 51 does. These indices
                // need a stats array of at least 36 entries, which types 0 and 1 get from
                // loadObjectData.
                actor.stats[34] = -1;
                actor.stats[35] = -1;
                actor.setFacingAnim(28, -1);
                break;
            }
            case 6: {
                actor.setTarget(actor.target);
                actor.setFacingAnim(8, 1);
                break;
            }
            case 7: {
                actor.setFacingAnim(52, 1);
                break;
            }
            case 8: {
                actor.setFacingAnim(0, 1);
                break;
            }
            case 9: {
                actor.setTarget(actor.target);
                actor.setFacingAnim(13, 1);
                break;
            }
            case 11: {
                actor.setFacingAnim(38, 1);
                break;
            }
            case 12: {
                // Aims at the player: dx and dy get 512 times the cosine and sine of the angle
                // MathUtil.atan2 returns for the offset to the player, converted with fromFixed.
                int angle  = MathUtil.atan2(GameScreen.player.x - actor.x, GameScreen.player.y - actor.y);
                actor.dx   = MathUtil.fromFixed(512 * MathUtil.cos(angle));
                actor.dy   = MathUtil.fromFixed(512 * MathUtil.sin(angle));
                actor.setFacingAnim(3, -1);
                actor.resetStats();
                break;
            }
            case 15: {
                actor.setFacingAnim(33, 1);
                actor.clearHealth();
                actor.resetStats();
                break;
            }
            case 19: {
                actor.setStat(25, 16);
                break;
            }
            case 20: {
                actor.stats[20] = Hero.getSavedX();
                // Bit 29 (536870912) stops updateObject from advancing this actor's main sprite.
                // The value from Hero.getSavedX is kept in stats[20].
                setFlag(actor, 536870912);
                actor.clearAll();
                actor.frame = 1;
                break;
            }
            case 21: {
                actor.stats[24] = 16;
                actor.setFacingAnim(23, -1);
                break;
            }
            case 36: {
                actor.setFacingAnim(28, -1);
                break;
            }
            case 37: {
                actor.setFacingAnim(79, -1);
                break;
            }
            case 45: {
                actor.setFacingAnim(28, -1);
                break;
            }
            case 48: {
                actor.setFacingAnim(64, 1);
                break;
            }
            case 49: {
                actor.setFacingAnim(69, -1);
                break;
            }
            case 50: {
                actor.setTarget(actor.target);
                actor.setFacingAnim(74, 1);
                break;
            }
            case 51: {
                actor.stats[34] = -1;
                actor.stats[35] = -1;
                actor.setFacingAnim(79, -1);
                break;
            }
            case 52: {
                actor.setFacingAnim(79, -1);
                break;
            }
            case 53: {
                actor.setFacingAnim(84, 1);
                break;
            }
            case 54: {
                actor.clearHealth();
                actor.setFacingAnim(89, 1);
                actor.resetStats();
                GameScreen.playSoundEffect(17);
                break;
            }
            case 55:
                actor.clearHealth();
                actor.setStat(25, 16);
                actor.setFacingAnim(94, 1);
                actor.resetStats();
                break;

            case 56:
                actor.clearHealth();
                actor.setAnim(33, 1);
                actor.resetStats();
                break;

            // States 58 and 59 share one body, as do states 60 and 61.
            case 58:

            case 59:
                actor.setFacingAnim(38, 1);
                actor.resetStats();
                break;

            case 60:

            case 61:
                actor.setStat(25, 16);
                actor.setFacingAnim(38, -1);
                actor.resetStats();
                break;

            case 62:
                // Turns the actor around. The animation comes from the sprite's current animation
                // number and the facing before the turn, then the facing advances by 4 modulo 8.
                // With facing 6 the animation is getAnim() - 2 and the new facing 2; with facing 3
                // it is getAnim() - 3 and the new facing 7.
                int directionCount = actor.sprite.getAnim();
                int anim;
                if (actor.getFacingDir() >= 5)
                    anim = directionCount - 8 + actor.getFacingDir();
                else
                    anim = directionCount - actor.getFacingDir();

                actor.setFacingDir((actor.getFacingDir() + 4) % 8);
                actor.setFacingAnim(anim, -1);
                break;

            case 65:
                actor.setFacingAnim(79, -1);
                break;

            case 66:
                int speed = actor.moveSpeed();
                actor.stats[37] = -1;
                // dx and dy point away from the player on each axis at moveSpeed. An actor level
                // with the player on an axis gets the negative direction on that axis.
                actor.dx = (actor.x > GameScreen.player.x ? 1 : -1) * speed;
                actor.dy = (actor.y > GameScreen.player.y ? 1 : -1) * speed;
                actor.setFacingAnim(79, -1);
        }

        actor.prevState = actor.state;
        actor.state = newState;
    }

    /**
     * Runs one update for an actor. Cooldown and flip always advance, and animations advance
     * unless the actor is hidden, with the main sprite also held while flag bit 29 is set. A
     * global effect then freezes flag-4 actors other than types 103 and 7 before even the path
     * advances. After the path, the actor also stops when inactive and not selectable, or when
     * flag 64 is set; otherwise it dispatches by type.
     */
    static void updateObject(Actor actor, boolean inactive) {
        actor.tickCooldown();
        actor.syncFlip();

        int delta = MathUtil.deltaMs;

        if (!actor.isHidden()) {
            if (!actor.hasFlag(536870912) && actor.sprite != null)
                actor.sprite.update(delta);
            if (actor.overlay != null)
                actor.overlay.update(delta);
            if (actor.auxSprite != null)
                actor.auxSprite.update(delta);
        }

        if (GameScreen.activeEffect != null && GameScreen.activeEffect.isActive()
                && actor.type != 103 && actor.type != 7
                && (actor.flags & 4) != 0)
            return;

        // advance the attached path and drop it once it is no longer active
        if (actor.path != null) {
            actor.path.advance();
            if (!actor.path.isActive())
                actor.path = null;
        }

        if (inactive && !actor.isSelectable())
            return;

        if (actor.hasFlag(64))
            return;

        switch (actor.type) {
            case -1:
                // Type -1 marks records that loadObjectData did not recognise.
                actor.remove();
                break;
            case 1:
                actor.updateEnemy();
                break;
            case 4:
                actor.updateBehaviourAnim();
                break;
            case 15:
                updateBehavior(actor);
                break;
            case 2:
                actor.updateState();
                break;
            case 106:
                actor.updateCameraLock();
                break;
            case 104:
                actor.updateBuilding();
                break;
            case 7:
                actor.updateShoot();
                break;
            case 16:
                actor.updateNotice();
                break;
            case 109:
                actor.updateKeyPrompt();
                break;
            case 36:
                actor.updateLever();
                break;
            case 19:
                break;
            case 9:
                actor.updateBehaviour();
                break;
            case 17:
                break;
            case 39:
                actor.updateStatic();
                break;
            case 22:
                actor.updateAll();
                break;
            case 13:
                actor.updateWave();
                break;
            case 23:
                actor.triggerByLevel();
                break;
            case 43:
                actor.updateSpawner();
                break;
            case 37:
                actor.updateGrab();
                break;
            case 113:
                actor.updateTeleporter();
                break;
            case 107:
                // Type 107 bounds are rebuilt through updateBounds part 3 just before
                // updateJumpPad on every update.
                updateBounds(actor, 3);
                actor.updateJumpPad();
                break;
            case 100: {
                // Looks up to three watched actors from stats[3] to stats[5] and three targets
                // from stats[6] to stats[8], skipping negative ids; new arrays are made on every
                // update. Unless something was found or the mode is 6, the trigger does nothing
                // this update.
                Actor[] trigger  = new Actor[3];
                Actor[] onTrue   = new Actor[3];
                boolean resolved = false;

                for (int i = 0; i < 3; i++) {
                    if (actor.stats[3 + i] >= 0)
                        trigger[i] = GameEngine.findActor(actor.stats[3 + i]);
                    if (actor.stats[6 + i] >= 0)
                        onTrue[i] = GameEngine.findActor(actor.stats[6 + i]);
                    if (trigger[i] != null || onTrue[i] != null)
                        resolved = true;
                }

                if (!resolved && actor.stats[0] != 6)
                    break;

                switch (actor.stats[0]) {
                    case 4: {
                        // Mode 4 fires once: when isNearby holds for the player and the player's
                        // position lies inside the trigger bounds, every target is activated and
                        // the trigger removed.
                        if (isNearby(actor, GameScreen.player)
                                && GameScreen.pointInRect(GameScreen.player.x, GameScreen.player.y, actor.bounds)) {
                            for (int i = 0; i < 3; i++)
                                if (onTrue[i] != null)
                                    onTrue[i].activate();
                            actor.remove();
                            break;
                        }
                        break;
                    }
                    case 8: {
                        // Mode 8 fires once every found watched actor is disabled, or when none
                        // was found. resolved is reused to record whether any watched actor is
                        // still not disabled.
                        resolved = false;
                        for (int i = 0; i < 3; i++)
                            if (trigger[i] != null && !isDisabled(trigger[i])) {
                                resolved = true;
                                break;
                            }
                        if (!resolved) {
                            for (int i = 0; i < 3; i++)
                                if (onTrue[i] != null)
                                    onTrue[i].activate();
                            actor.remove();
                        }
                        break;
                    }
                    case 0: {
                        // Mode 0 pairs slots: target i is activated on every update while watched
                        // actor i exists and reports notDisabled.
                        for (int i = 0; i < 3; i++)
                            if (trigger[i] != null && trigger[i].notDisabled()
                                && onTrue[i] != null)
                                onTrue[i].activate();
                        break;
                    }
                    case 2: {
                        // Mode 2 pairs slots the other way: target i is activated when watched
                        // actor i is missing or disabled.
                        for (int i = 0; i < 3; i++) {
                            if (trigger[i] == null) {
                                if (onTrue[i] != null)
                                    onTrue[i].activate();
                            } else if (isDisabled(trigger[i]) && onTrue[i] != null)
                                onTrue[i].activate();
                        }
                        break;
                    }
                    case 24: {
                        // Mode 24 activates every target only while no found watched actor reports
                        // notDisabled as false.
                        boolean allReady = true;
                        for (int i = 0; i < 3; i++)
                            if (trigger[i] != null && !trigger[i].notDisabled())
                                allReady = false;
                        for (int i = 0; i < 3; i++) {
                            if (allReady && onTrue[i] != null)
                                onTrue[i].activate();
                        }
                        break;
                    }
                    case 6: {
                        // Mode 6 counts Actor.bossTimer down by the frame time, clamped at 0. It
                        // counts when GameEngine reports neither an extra life nor a power-up, or
                        // when the focus actor is in state 2 and the time-pause cheat is off. At 0
                        // the trigger is removed and every target activated.
                        if (!GameEngine.hasExtraLife() && !GameEngine.hasPowerUp()
                                || Actor.focusActor != null && Actor.focusActor.state == 2
                                && !GameScreen.cheatPauseTime) {
                            Actor.bossTimer -= MathUtil.deltaMs;
                            if (Actor.bossTimer < 0)
                                Actor.bossTimer = 0;
                        }
                        if (Actor.bossTimer <= 0) {
                            actor.remove();
                            for (int i = 0; i < 3; i++)
                                if (onTrue[i] != null)
                                    onTrue[i].activate();
                            break;
                        }
                        break;
                    }
                    case 7:
                        // Mode 7 activates the targets on every update while the player's slot
                        // total is 0 or less.
                        if (GameScreen.player.getSlotTotal() <= 0) {
                            for (int i = 0; i < 3; i++)
                                if (onTrue[i] != null)
                                    onTrue[i].activate();
                        }
                        break;
                    case 10:
                        // Mode 10 fires while the player's stats[4] is at most a fifth of
                        // stats[3]: with stats[3] = 250 that means 50 or less. Modes 0, 2, 24, 7
                        // and 10 never remove the trigger, so they can activate targets on every
                        // update.
                        if (GameScreen.player.stats[4] <= GameScreen.player.stats[3] / 5) {
                            for (int i = 0; i < 3; i++)
                                if (onTrue[i] != null)
                                    onTrue[i].activate();
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 101:
                actor.updateScriptTrigger();
                break;
            case 103:
                actor.updateCameraZone();
                break;
        }
    }

/**
 * Runs one update of a type 15 pickup. The indicator is removed first and is shown again on each
 * update the player still qualifies. In state 0 a taken pickup applies an effect chosen by
 * stats[0], plays a sound and moves to state 1. On the next update, state 1 spawns a type 16
 * notice and removes the pickup.
 */
private static void updateBehavior(Actor actor) {
    actor.removeIndicator();
    if (actor.stats[2] != 0)
        actor.updateMove();

    int state = actor.state;
    if (state == 0) {
        // waiting: check whether the player touches the pickup
        updateBounds(actor, 0);
        // A player in state 71 never collects. Otherwise the player must pass Actor.canSee and
        // have a body box overlapping this pickup's freshly built hit box.
        if (GameScreen.player.state != 71
                && Actor.canSee(actor, GameScreen.player)
                && ShopLogic.rectsOverlap(actor.hitBox, GameScreen.player.bodyBox)) {
            boolean rangedTrigger;
            // For kinds that Actor.isIdleState accepts, an indicator is placed at the player's
            // next x (x plus dx) and top bound, and collection waits for key mask 16416; other
            // kinds are taken on touch.
            if (rangedTrigger = Actor.isIdleState(actor.stats[0]))
                actor.showIndicatorAt(30, GameScreen.player.x + GameScreen.player.dx, GameScreen.player.bounds[1]);
            // A false consumed leaves the pickup in state 0, so it can be tried again on a later
            // update.
            if ((rangedTrigger && GameEngine.isKeyPressed(16416)) || !rangedTrigger) {
                boolean consumed = true;

                switch (actor.stats[0]) {
                    case 0: {
                        // Kind 0 adds a quarter of the player's stats[3]: 200 gives 50.
                        GameScreen.player.accumulateRegen(GameScreen.player.stats[3] / 4);
                        break;
                    }
                    case 16: {
                        // Ammo kinds 16 and 35 count only when the player holds a tier-one or a
                        // tier-two weapon respectively, and addAmmoToCurrentSlot reports success.
                        if (GameScreen.player.hasTierOneWeapon()) {
                            consumed = GameUtil.addAmmoToCurrentSlot();
                        } else {
                            consumed = false;
                        }
                        break;
                    }
                    case 8: {
                        GameScreen.player.setFuel(96000);
                        break;
                    }
                    case 35: {
                        if (GameScreen.player.hasTierTwoWeapon()) {
                            consumed = GameUtil.addAmmoToCurrentSlot();
                        } else {
                            consumed = false;
                        }
                        break;
                    }
                    case 4: {
                        GameScreen.player.setMode(0);
                        break;
                    }
                    case 12: {
                        // Kinds 12 and 31 select slot 0 or 8 and fill the slot already holding
                        // that item, or a free one. When an existing slot had a total above 0,
                        // that amount is added back as reserve.
                        GameScreen.player.selectSlot(0);
                        int freeSlot = GameScreen.player.findSlotOf(GameScreen.player.getCurrentSlot());
                        int heldQty = 0;
                        if (freeSlot == -1) {
                            freeSlot = GameScreen.player.findFreeSlot();
                        } else {
                            heldQty = GameScreen.player.getSlotTotal();
                        }
                        GameScreen.player.fillSlot(GameScreen.player.getCurrentSlot(), freeSlot);
                        if (heldQty > 0) {
                            GameScreen.player.addSlotReserve(GameScreen.player.getCurrentSlot(), heldQty);
                        }
                        GameScreen.player.resetToStart();
                        break;
                    }
                    case 31: {
                        GameScreen.player.selectSlot(8);
                        int freeSlot = GameScreen.player.findSlotOf(GameScreen.player.getCurrentSlot());
                        int heldQty = 0;
                        if (freeSlot == -1) {
                            freeSlot = GameScreen.player.findFreeSlot();
                        } else {
                            heldQty = GameScreen.player.getSlotTotal();
                        }
                        GameScreen.player.fillSlot(GameScreen.player.getCurrentSlot(), freeSlot);
                        if (heldQty > 0) {
                            GameScreen.player.addSlotReserve(GameScreen.player.getCurrentSlot(), heldQty);
                        }
                        GameScreen.player.resetToStart();
                        break;
                    }
                    case 43: {
                        // Kind 43 raises the meter by 1 only while it is below
                        // ShopLogic.getCapacity(13): meter 2 with capacity 3 is taken, and meter 3
                        // is not.
                        int capacity = ShopLogic.getCapacity(13);
                        boolean blocked = !(GameScreen.player.getMeter() < capacity);
                        if (!blocked) {
                            GameScreen.player.addMeter(1);
                        } else {
                            consumed = false;
                        }
                        break;
                    }
                    case 55: {
                        // Kind 55 sets a combo bonus of 100, with Integer.MAX_VALUE as the second
                        // argument. Kinds with no case are taken with no effect here.
                        Hero.setComboBonus(100, Integer.MAX_VALUE);
                        break;
                    }
                    case 51: {
                        GameScreen.player.setShield(ShopLogic.getTableEntry(10, 0, 2));
                        break;
                    }
                    default: {
                        break;
                    }
                }

                if (consumed) {
                    // Kinds 23 and 39 play sound 14; all other kinds play sound 19.
                    if (actor.stats[0] == 23 || actor.stats[0] == 39) {
                        GameScreen.playSoundEffect(14);
                    } else {
                        GameScreen.playSoundEffect(19);
                    }
                    actor.hideIndicator();
                    if (rangedTrigger)
                        GameEngine.refreshUi();
                    actor.state = 1;
                }
            }
        }
    } else if (state == 1) {
        // collected: spawn the pickup notice object and remove this one
        if (actor.stats[0] != 0 && actor.stats[1] == 202)
            actor.stats[1] = GameUtil.getItemCode(actor.stats[0]);

        // Before this, a stats[1] of 202 is replaced by the item code for the kind, except for
        // kind 0. The notice animation is the kind plus 3, so kind 16 gives animation 19.
        int spawnAnim   = actor.stats[0] + 3;
        int spawnObjId  = actor.stats[1];

        // The notice is skipped only when freeze is active, pausing is allowed and ShopLogic
        // reports fully loaded, all three at once.
        if (!GameEngine.hasFreeze()
                || !GameScreen.pauseAllowed
                || !ShopLogic.isFullyLoaded()) {

            // Builds a type 16 record in the layout loadObjectData reads. Spawn id and position
            // are -1, and the position becomes -256 after the shift. The overlay is sheet 3 with
            // the computed animation, and stats[0] is 2, so stats[1] stays 0. Flags are 2060, the
            // draw layer is 101, and stats[8] holds the item code.
            short[] spawnData = new short[10];
            spawnData[0] = 16;
            spawnData[1] = -1;
            spawnData[2] = -1;
            spawnData[3] = -1;
            spawnData[4] = 3;
            spawnData[5] = (short) spawnAnim;
            spawnData[6] = 2;
            spawnData[7] = 2060;
            spawnData[8] = 101;
            spawnData[9] = (short) spawnObjId;

            // evict previous helper
            if (GameScreen.spawnedHelper != null) {
                GameScreen.spawnedHelper.remove();
                GameScreen.spawnedHelper = null;
            }
            // Only one notice is tracked in GameScreen.spawnedHelper at a time, and the new one
            // replaces the old.
            GameScreen.spawnedHelper = Actor.create(16, spawnData);
        }

        // The pickup is removed whether or not a notice was spawned.
        ShopLogic.untrack(actor);
        ShopLogic.removeActive(actor);
        actor.remove();
    }

    // Runs in both states, including after remove() in state 1.
    actor.updateVisibility();
}

/**
 * true calls activate and false calls deactivate.
 */
static void enable(Actor actor, boolean on) {
		if (on) {
			actor.activate();
		} else {
			actor.deactivate();
		}
}

// a point (world units) inside the view
public static boolean isOnScreen(int x, int y) {
		return GameScreen.pointInRect(x, y, GameScreen.viewRect);
}

// damage of a shot of this kind: column 0 of its row in Actor.damageTable (pack /4, entry 5)
public static int baseDamage(int kind) {
		// kind must index a row of Actor.damageTable; otherwise Java throws
		// ArrayIndexOutOfBoundsException.
		return Actor.damageTable[kind][0];
}
}
