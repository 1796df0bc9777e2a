/**
 * Runs the player character as a per-frame state machine. Each frame, update ticks the timers,
 * starts automatic reloads, takes projectile hits and picks an aim target. It then refills fuel,
 * regenerates health and heat, and hands control to the handler for the current state code.
 * Handlers and update switch states through setHeroState, which starts the matching animation and
 * any opening motion before it stores the new code. Weapons live in slots as twelve triples of id,
 * loaded ammo and reserve ammo, and the selected id in slot also picks a five-entry row of
 * GameData.costTable. Most numbers live in the inherited stats array (stats[4] health capped by
 * stats[3], 12 fuel, 14 heat, 24 meter, 26 and 27 the regen pool and rate, 34 facing). The timers,
 * flags and helpers marked static are shared by every instance, and the static helpers read the
 * hero through GameScreen.player.
 */
final class Hero extends Actor
{
	// === Fields ===
	public static int[] scrollBounds = new int[4];
	/**
	 * Chosen by the scan in update from actors that canTarget accepts within 320 pixels. It is
	 * dropped when the hero cannot aim, except in the states isNotDying excludes. While it is set,
	 * updateStand moves to state 6 and shots are angled at it.
	 */
	Actor aimTarget;
	/**
	 * Set together with canAct false by setCarrier(actor, true), which makes tryAttack return at
	 * once; setCarrier(..., false) clears both.
	 */
	Actor carrier;
	Actor leader;
	/**
	 * Id of the selected weapon, -1 when unarmed; ids 0-3, 4-7 and 8-11 form the groups tested by
	 * hasTierOneWeapon, hasHeatWeapon and hasTierTwoWeapon, and slot * 5 is its row in
	 * GameData.costTable.
	 */
	int slot;
	int stance;
	int prevY;
	/**
	 * Frames during which takeDamage ignores hits; setCooldown only starts it when it has run out,
	 * and update counts it down to 0.
	 */
	private int cooldown;
	/**
	 * Shot angle: angleTo the aim target, or in tryAttack without a target the angle
	 * getFrameOffset derives from the facing; tryAttack copies it into lastAim.
	 */
	private int aimAngle;
	/**
	 * Angle to the candidate being tested in update's target scan, copied into aimAngle only for
	 * the candidate that ends up as aimTarget.
	 */
	private int scanAim;
	/**
	 * Copied from GameScreen.savedCost in updateInit; -1 means hasNoBonus.
	 */
	private int boost;
	/**
	 * Milliseconds spent in state 7, reset by setHeroState(7); updateJump leaves for state 3 at
	 * 1500 or when the hero leaves view 3.
	 */
	private int chargeTime;
	/**
	 * Consecutive frames pollFirePress has seen the fire code held; zeroed on the first frame it
	 * is not held.
	 */
	private int fireHoldCount;
	/**
	 * 0 until updateShooting spawns this shot's projectile, then 1, so each shooting animation
	 * fires once; reset when the animation ends.
	 */
	private int attackPhase;
	/**
	 * startX/startY, midX/arcY and landX/landY are the start, control and landing points
	 * computeArc sets for updateArc, in the same units as x and y.
	 */
	private int startX;
	private int startY;
	private int midX;
	private int arcY;
	private int landX;
	private int landY;
	/**
	 * arcStep counts from 0 to arcSteps inclusive; arcSteps is the frame count of the arc
	 * animation.
	 */
	private int arcStep;
	private int arcSteps;
	/**
	 * Tile offsets set by setFacing; computeArc adds them to the hero's tile when the facing is 2
	 * or 6.
	 */
	private int climbDirX;
	private int climbDirY;
	// Counters and misc
	private int perk;
	private int lastAim;
	/**
	 * Set by setMode: 0 enables rage mode, 1 fills the meter; useSpecial branches on it.
	 */
	private int specialKind;
	/**
	 * While positive, takeDamage subtracts nothing from shield or health; set by setInvulnerable
	 * and counted down to 0 by update.
	 */
	public int invulnTimer;
	static int savedX;
	static int savedY;
	/**
	 * Consecutive frames the idle auto-reload condition in update has held; a reload starts at 32,
	 * and takeDamage resets it.
	 */
	private static int reloadWait;
	/**
	 * -1 means no lock. update resets it to -1 when the target is lost, and skips the target scan
	 * when it is not -1.
	 */
	private static int lockedTarget = -1;
	// 12 weapon slots: id, loaded ammo, reserve ammo
	private int[] slots = new int[36];
	// The enemy that holds the player (Actor.holdPlayer sets it; the grab marker, Actor.updateGrab, follows it).
	Actor grabbedBy;
	/**
	 * Percentage added to heat-weapon damage in applyMeleeHits while comboTimer is above 0; e.g.
	 * 100 doubles it.
	 */
	static int comboBonus;
	private static int comboTimer;
	/**
	 * slowTimer and stunTimer count down once per update; getMoveSpeed skips the slowing-surface
	 * check while stunTimer is above 0.
	 */
	private static int slowTimer;
	private static int stunTimer;
	// Combo step tables
	private static int[][] comboSteps = {
		{ 1, 2 },
		{ 1, 2, 4, 6 },
		{ 1, 2, 4, 5, 6 }
	};
	// === Booleans ===
	private boolean canAct = true;
	/**
	 * Set by setInputEnabled; while false, update clears the movement key code each frame so no
	 * move starts.
	 */
	private boolean ready = true;
	/**
	 * tryAttack starts no shot while this is false.
	 */
	private boolean canAttack = true;
	/**
	 * Set by setKeepVelocity; when true, moveWithCollision stops the blocked axis but does not
	 * zero dx or dy itself.
	 */
	private boolean frozen;
	private static boolean rageMode = false;

	// === Methods ===
	public static void releaseCamera()
	{
		// Removes the camera lock first and then widens the scroll bounds back to the whole map.
		GameScreen.cameraLock = null;
		resetScrollBounds();
	} // end of releaseCamera

	/**
	 * Sets the scroll bounds to the whole map: left and top 0, right and bottom from
	 * mapDimensions[2] and [3]. moveWithCollision treats these as walls, comparing them with
	 * coordinates shifted right by 8.
	 */
	public static void resetScrollBounds()
	{
		scrollBounds[0] = 0;
		scrollBounds[1] = 0;
		scrollBounds[2] = GameScreen.mapDimensions[2];
		scrollBounds[3] = GameScreen.mapDimensions[3];
	} // end of resetScrollBounds

	final void setCarrier(Actor actor, boolean update)
	{
		if (update)
		{
			this.canAct = false;
			this.carrier = actor;
		}
		else
		{
			this.canAct = true;
			this.carrier = null;
		}
	} // end of setCarrier

	/**
	 * Starts a cooldown only when none is running; a running one is neither extended nor cut.
	 * Example: with cooldown 3, setCooldown(9) leaves 3.
	 */
	private void setCooldown(int val)
	{
		if (cooldown <= 0 && val > 0)
		{
			cooldown = val;
		}
	} // end of setCooldown

	/**
	 * Same rule as setCooldown: a running invulnerability is not replaced, so a second item used
	 * during it adds nothing.
	 */
	final void setInvulnerable(int val)
	{
		if (invulnTimer <= 0 && val > 0)
			invulnTimer = val;
	} // end of setInvulnerable

	public final int getFuel()
	{
		return stats[12];
	} // end of getFuel

	/**
	 * Caps fuel at 96000 but sets no lower bound; addFuel follows the same rule.
	 */
	public final void setFuel(int val)
	{
		stats[12] = val;

		if (stats[12] >= 96000)
			stats[12] = 96000;
	} // end of setFuel

	/**
	 * Negative amounts are allowed; updateRageAttack subtracts 32000 per hit frame, and update
	 * refills 100 or 200 per frame in rage mode.
	 */
	private void addFuel(int amount)
	{
		stats[12] += amount;

		if (stats[12] >= 96000)
			stats[12] = 96000;
	} // end of addFuel

	private void useSpecial()
	{
		// Kind 0 needs rage mode and at least 32000 fuel, one rage hit's cost; kind 1 needs a
		// positive meter, of which updateSpawnPickup spends 1.
		switch (specialKind)
		{
		case 0:
			if (rageMode && stats[12] >= 32000)
				setHeroState(34); // to rage state 34
			break;
		case 1:
			if (stats[24] > 0)
			{
				if (isMoving())
				{
					setHeroState(36);
				}
			}
			break;
		} // end of switch
	} // end of useSpecial

	public static boolean isRageMode()
	{
		return rageMode;
	} // end of isRageMode

	public final void addMeter(int val)
	{
		// No cap; setMode adds ShopLogic.getCapacity(13) when kind 1 is chosen.
		stats[24] += val;
	} // end of addMeter

	public final int getMeter()
	{
		return stats[24];
	} // end of getMeter

	/**
	 * Adds to the regen pool stats[26] and sets the per-frame rate stats[27] to pool / 48, at
	 * least 1. Example: adding 96 to an empty pool gives 2 a frame, draining it in 48 frames of
	 * updateHealthRegen.
	 */
	public final void accumulateRegen(int val)
	{
		stats[26] += val;
		stats[27] = stats[26] / 48;

		if (stats[27] == 0)
		{
			stats[27] = 1;
		}
	} // end of accumulateRegen

	/**
	 * Does nothing in state 71 or at zero health. Every 16th frame while below maximum, perk 4
	 * adds its upgrade bonus to the pool. The pool is then drained by the rate each call.
	 */
	private void updateHealthRegen()
	{
		if (state == 71 || stats[4] == 0)
		{
			return;
		}

		if (stats[4] < stats[3] && MathUtil.frameTicks % 16 == 0)
		{
			int vitalityUpgradeBonus = 0;

			// The bonus comes from stat table column 5 at the perk's upgrade level read with
			// selector 2.
			if (GameScreen.player.perk == 4)
			{
				vitalityUpgradeBonus = (ShopLogic.getStatTable(
					4, ShopLogic.getUpgradeLevel(
						4,
						2), 
							5));
			}

			boolean vitalityBonusNearFull = vitalityUpgradeBonus > 0
				&& stats[4] + vitalityUpgradeBonus >= stats[3];

			if (vitalityBonusNearFull)
			{
				GameScreen.playSoundEffect(19);
			}

			stats[26] += vitalityUpgradeBonus;
			// If the pool held only the bonus just added (it was empty), the rate becomes the
			// whole bonus, so it is applied in one step. Example: pool 0, bonus 5 gives pool 5 and
			// rate 5. Otherwise the existing rate is kept.
			stats[27] = stats[26] > vitalityUpgradeBonus ? stats[27] : stats[26];
		}

		// Moves one rate's worth from pool to health, clamps health to its maximum, and empties
		// the pool once health is full or the pool went negative.
		if (stats[26] > 0)
		{
			stats[26] -= stats[27];
			stats[4] += stats[27];

			if (stats[4] >= stats[3])
			{
				stats[4] = stats[3];
			}

			if (stats[4] == stats[3] || stats[26] < 0)
			{
				stats[26] = 0;
			}
		}
	} // end of updateHealthRegen

	/**
	 * Unlike perkTwoBonus and perkThreeBonus, this returns only the added part, and 0 without perk
	 * 1. Example: base 50 with an upgrade of 20 gives 10, where perkTwoBonus would give 60.
	 */
	public static int perkOneBonus(
		int baseValue)
	{
			int scaledValue = 0;

		if (GameScreen.player.perk == 1)
		{
			int currentItemAmount = (ShopLogic.getUpgradeLevel(
				1, 2));
			int upgradeBonus = (ShopLogic.getStatTable(
				1, currentItemAmount, 5));

			scaledValue = (baseValue * upgradeBonus) / 100;
		}

		return scaledValue;
	} // end of perkOneBonus

	public static int perkTwoBonus(
		int baseValue)
	{
		int scaledValue = baseValue;

		if (GameScreen.player.perk == 2)
		{
			int upgradeLevel = ShopLogic.getUpgradeLevel(
				2, 2);
			int upgradeBonus = ShopLogic.getStatTable(
				2, upgradeLevel, 5);

			// Integer percentage scaling, truncated: 50 * (100 + 20) / 100 = 60, and 7 * 115 / 100
			// = 8.
			scaledValue = (scaledValue * (100 + upgradeBonus)) / 100;
		}

		return scaledValue;
	} // end of perkTwoBonus

	public static int perkThreeBonus(
		int baseValue)
	{
		int scaledValue = baseValue;

		if (GameScreen.player.perk == 3)
		{
			int upgradeLevel = ShopLogic.getUpgradeLevel(
				3, 2);
			int upgradeBonus = ShopLogic.getStatTable(
				3, upgradeLevel, 5);

			// Same formula as perkTwoBonus. applyMeleeHits uses it for heat-weapon damage before
			// the combo bonus.
			scaledValue = (scaledValue * (100 + upgradeBonus)) / 100;
		}

		return scaledValue;
	} // end of perkThreeBonus

	public final void setPerk(int level)
	{
		// Also stored in GameScreen.lastLevelMode, which updateInit reads back through setPerk.
		perk = level;
		GameScreen.lastLevelMode = level;
	} // end of setPerk

	private boolean hasNoPerk()
	{
		// -1 means no perk; takeDamage then skips the armour reduction and updateInit picks the
		// perk-free stats[1] values.
		return perk == -1;
	}

	private boolean hasNoBonus()
	{
		return boost == -1;
	}

	private void autoUseHealItem()
	{
		// Acts only when health is above 0 and at most a quarter of the maximum, by integer
		// division. Example: maximum 100 triggers at 25 but not at 26.
		if (stats[4] == 0 || stats[4] > stats[3] / 4)
		{
			return;
		}

		int totalItems = 0;

		// Counts of items 0 to 3 are summed so the common case of owning none returns early.
		for (int res = 0; res <= 3; res++) {
			totalItems += GameScreen.ammo[res];
		}

		if (totalItems == 0) {
			return;
		}

		boolean usedItem = true;
		int healAmount = 0;

		// Uses one unit of the lowest-numbered item in stock per call, healing maximum * percent /
		// 100 with the percent from table column 2. Example: maximum 120 and 25 percent heals 30.
		if (GameScreen.ammo[0] > 0)
		{
			ShopLogic.addCount(0, -1);
			healAmount = (stats[3] * ShopLogic.getTableEntry(
				0, 0, 2) / 100);
			stats[4] += healAmount;
		}
		else if (GameScreen.ammo[1] > 0)
		{
			ShopLogic.addCount(1, -1);
			healAmount = (stats[3] * ShopLogic.getTableEntry(
				1, 0, 2) / 100);
			stats[4] += healAmount;
		}
		else if (GameScreen.ammo[2] > 0)
		{
			ShopLogic.addCount(2, -1);
			healAmount = (stats[3] * ShopLogic.getTableEntry(
				2, 0, 2) / 100);
			stats[4] += healAmount;
		}
		else if (GameScreen.ammo[3] > 0)
		{
			ShopLogic.addCount(3, -1);
			healAmount = (stats[3] * ShopLogic.getTableEntry(
				3, 0, 2) / 100);
			stats[4] += healAmount;
			// Item 3 also grants invulnerability for the number of frames in its table column 3.
			setInvulnerable(ShopLogic.getTableEntry(
				3, 0, 3));
		}
		else
		{
			usedItem = false;
		}

		// Heals can overshoot, so health is clamped back to the maximum.
		if (stats[4] >= stats[3])
		{
			stats[4] = stats[3];
		}

		if (usedItem)
		{
			GameScreen.playSoundEffect(19);
		}
	} // end of autoUseHealItem

	public final boolean hasDoubleReward()
	{
		return getStat(5) > 0;
	} // end of hasDoubleReward

	public final boolean hasSpeedBonus()
	{
		return getStat(6) > 0;
	}

	public final boolean isShielded()
	{
		return getStat(7) > 0;
	}

	/**
	 * Stat 6 set by updateInit from item 9, converted by toWorldScale; getMoveSpeed adds it to
	 * non-zero speeds.
	 */
	public final int getSpeedBonus()
	{
		return MathUtil.toWorldScale(getStat(6));
	} // end of getSpeedBonus

	public final void unlockAllWeapons()
	{
		// For every weapon id 0 to 11, the loop finds the weapon's slot or a free one and refills
		// it to a full clip plus reserve. For a weapon already held, its previous
		// loaded-plus-reserve total is added to the new reserve. Any exception is printed and ends
		// the loop at that weapon.
		try
		{
			int currentReference = this.slot;

			for (int index = 0; index <= 11; ++index)
			{
				// selectSlot must run first so getSlotTotal and fillSlot read this id's costTable
				// row.
				selectSlot(index);

				int targetSlotIndex = findSlotOf(this.slot);
				int extraAmmo = 0;

				if (targetSlotIndex == -1)
				{
					targetSlotIndex = findFreeSlot();
				}
				else
				{
					// Read before fillSlot overwrites the triple, so the old ammo is not lost.
					extraAmmo = getSlotTotal();
				}

				fillSlot(this.slot, targetSlotIndex);

				if (extraAmmo > 0)
				{
					addSlotReserve(this.slot, extraAmmo);
				}
			}

			// Reselects the weapon held before the loop; selectSlot may save game data each time
			// the item category changes.
			if (currentReference != -1)
			{
				selectSlot(currentReference);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	} // end of unlockAllWeapons

	public final void selectSlot(int code)
	{
		// Applies the clamped id's item effects. When the item category changes, is not negative
		// and sound is not blocked, it also stores the category in lastSlotA and saves with
		// saveGameData(9).
		slot = code;
		ShopLogic.applyItemEffects(ShopLogic.clampSlot(code));

		int itemCategory = ShopLogic.getItemCategory(
			ShopLogic.clampSlot(code));

		if ((GameScreen.lastSlotA != itemCategory
			&& itemCategory >= 0) && !GameEngine.isSoundBlocked())
		{
			GameScreen.lastSlotA = (byte)itemCategory;
			GameScreen.saveGameData(9);
		}
	} // end of selectSlot

	public final void setMode(int newMode)
	{
		// Kind 0 turns rage mode on, and in the shown code only updateInit turns it off. Kind 1
		// adds capacity 13 to the meter. A changed mode is stored in lastSlotB and saved unless
		// sound is blocked.
		specialKind = newMode;

		switch (specialKind)
		{
		case 0:
			rageMode = true;
			break;
		case 1:
			addMeter(ShopLogic.getCapacity(13));
			break;
		}

		if (GameScreen.lastSlotB != newMode && !GameEngine.isSoundBlocked())
		{
			GameScreen.lastSlotB = (byte)newMode;
			GameScreen.saveGameData(9);
		}
	} // end of setMode

	public final boolean isIdle()
	{
		return specialKind == 0;
	} // end of isIdle

	public final boolean isMoving()
	{
		return specialKind == 1;
	} // end of isMoving

	public final int getCurrentSlot()
	{
		return slot;
	} // end of getCurrentSlot

	public final boolean isUnarmed()
	{
		return slot == -1;
	} // end of isUnarmed

	public final boolean hasTierOneWeapon()
	{
		// The three groups split ids 0 to 11 into fours; -1 and ids outside 0 to 11 fall in none
		// of them.
		return slot == 0
					|| slot == 1
					|| slot == 2
					|| slot == 3;
	} // end of hasTierOneWeapon

	public final boolean hasHeatWeapon()
	{
		return slot == 4
					|| slot == 5
		            || slot == 6
					|| slot == 7;
	} // end of hasHeatWeapon

	public final boolean hasTierTwoWeapon()
	{
		return slot == 8
				    || slot == 9
					|| slot == 10
					|| slot == 11;
	} // end of hasTierTwoWeapon

	public final int findFreeSlot()
	{
		// A triple is free when its id entry is -1, as updateInit sets all 36 entries; returns -1
		// when all twelve are taken.
		for (int i = 0; i < 12; ++i)
			if (slots[i * 3] == -1)
				return i;
		return -1;
	} // end of findFreeSlot

	public final int findSlotOf(int id)
	{
		// Same search as indexOfSlot; passing -1 finds the first free triple.
		for (int i = 0; i < 12; ++i)
			if (id == slots[i * 3])
				return i;
		return -1;
	} // end of findSlotOf

	public final void fillSlot(int id, int index)
	{
		// Selects id for a moment so getSlotCapacity and costTable read that weapon's row. The
		// loaded count becomes a full clip (column 0) and the reserve becomes column 4 minus the
		// clip. Example: 10 and 60 give 10 loaded, 50 reserve. The previous weapon is then
		// reselected.
		int oldSlot = slot;

		selectSlot(id);
		this.slots[index * 3] = id;
		this.slots[index * 3 + 1] = getSlotCapacity();
		this.slots[index * 3 + 2] = GameData.costTable[this.slot * 5 + 4]
				         - getSlotCapacity();

		selectSlot(oldSlot);
	} // end of fillSlot

	private int indexOfSlot(int id)
	{
		for (int i = 0; i < 12; ++i)
			if (id == this.slots[i * 3])
				return i;
		return -1;
	} // end of indexOfSlot

	private int getSlotCapacity()
	{
		// Column 0 of the selected weapon's row. In the other columns, 1 is read by getSlotDamage,
		// 2 becomes the reload countdown, 3 is ammo per shot and 4 is the total ammo fillSlot
		// hands out.
		return GameData.costTable[slot * 5];
	} // end of getSlotCapacity

	public static int getItemReward(int item)
	{
		// Returns 0 for items ShopLogic counts as neither tier one nor tier two, otherwise the
		// reward of the item's category.
		item = ShopLogic.clampSlot(item);

		if (!ShopLogic.isTierOne(item) && !ShopLogic.isTierTwo(item))
			return 0;

		int itemCategory = ShopLogic.getItemCategory(item);

		return GameScreen.rewardTable[itemCategory];
	} // end of getItemReward

	public final int getSlotDamage()
	{
		return GameData.costTable[slot * 5 + 1];
	} // end of getSlotDamage

	public final int getSlotAmmo()
	{
		// Reads the selected weapon's triple as found by indexOfSlot; entry + 1 is loaded ammo and
		// entry + 2 is reserve.
		int index = indexOfSlot(this.slot);

		return this.slots[index * 3 + 1];
	} // end of getSlotAmmo

	public final int getSlotReserve()
	{
		int index = indexOfSlot(this.slot);

		return this.slots[index * 3 + 2];
	} // end of getSlotReserve

	public final int getSlotTotal()
	{
		return getSlotAmmo() + getSlotReserve();
	} // end of getSlotTotal

	public final void setSlotAmmo(int id, int val)
	{
		// The setters and adders below look the triple up by id, so they can change a weapon other
		// than the selected one.
		int index = indexOfSlot(id);

		this.slots[index * 3 + 1] = val;
	} // end of setSlotAmmo

	public final void setSlotReserve(int id, int val)
	{
		int index = indexOfSlot(id);

		this.slots[index * 3 + 2] = val;
	} // end of setSlotReserve

	private void addSlotAmmo(int id, int val)
	{
		int index = indexOfSlot(id);

		this.slots[index * 3 + 1] += val;
	} // end of addSlotAmmo

	public final void addSlotReserve(int id, int delta)
	{
		int index = indexOfSlot(id);

		this.slots[index * 3 + 2] += delta;
	} // end of addSlotReserve

	public final void restart()
	{
		// Calls clearAll and updateNeighbours, then enters state 2, whose setHeroState case picks
		// the stand animation for the current weapon.
		clearAll();
		updateNeighbours();
		setHeroState(2);
	} // end of restart

	public final void resetToStart()
	{
		restart();
	} // end of resetToStart

	// === Input methods ===
	private static boolean isFirePressed()
	{
		// A fresh press only, unlike pollFirePress's held check, so holding the key does not
		// retrigger; updateStand and updateJump use it for that.
		if (GameEngine.isKeyPressed(
			16416))
		{
			return true;
		}

		return false;
	}

	private boolean pollFirePress()
	{
		// Each frame the fire code is held adds to fireHoldCount; a frame without it resets the
		// count.
		if (GameEngine.isKeyHeld(
			16416)
		)
		{
			++fireHoldCount;

			return true;
		}

		fireHoldCount = 0;

		return false;
	} // end of pollFirePress

	public static int getSavedX() { return savedX; }
	public static int getSavedY() { return savedY; }

	static int getHeatLimit()
	{
		int cooldownTime = 0;
		// Only chargeable items have a limit: table column 5 at the item's level, multiplied by 16
		// by the shift. Example: 6 gives 96. Others return 0, which makes isOverheated true for
		// them since heat is never below 0.
		int itemCode = ShopLogic.getSlotIndex(GameScreen.player.slot);

		if (ShopLogic.isChargeable(itemCode))
		{
			int totalReloadTier = ShopLogic.getItemLevel(itemCode,
				2);

			int baseCooldown = ShopLogic.getTableStat(itemCode, totalReloadTier,
				5);
			cooldownTime = baseCooldown << 4;
		}

		return cooldownTime;
	} // end of getHeatLimit

	static boolean hasComboBonus()
	{
		return comboTimer > 0;
	} // end of hasComboBonus

	static void setComboBonus(int bonus, int duration)
	{
		// updateInit uses 100 with Integer.MAX_VALUE frames when item 7 is consumed, so that bonus
		// lasts for the whole run.
		Hero.comboBonus = bonus;
		comboTimer = duration;
	} // end of setComboBonus

	final void setShield(int val)
	{
		setStat(7, val);
	}

	private static int animGroupOf(int code)
	{
		// Codes 2-133 map to group 0 and 138-151 to group 1. Everything else, including -1, 0, 1,
		// 134-137 and 152, maps to group 2. Examples: 142 gives 1 and 152 gives 2.
		if (code > 1 && code < 134)
			return 0;
		else if (code > 137 && code < 152)
			return 1;
		else
			return 2;
	} // end of animGroupOf

	final int getFacing()
	{
		return stats[34];
	}

	/**
	 * setAnimState writes stats[34] and stats[35] together, and update sets stats[35] to -1 each
	 * frame, so this is -1 unless the facing was set during the current frame.
	 */
	final int getNewFacing()
	{
		return stats[35];
	}

	final int getMoveFacing()
	{
		// During the arc states 26, 29 and 32 the stored facing is kept instead of the direction
		// of movement.
		if (state == 26 || state == 29 || state == 32)
			return stats[34];

		return moveDirection();
	}

	private boolean hasNoAnim()
	{
		// isAnimInRange with code -1 in group 2, as animGroupOf maps -1.
		return isPlayingAnim(-1);
	}

	private boolean isPlayingAnim(int code)
	{
		return isAnimInRange(code, animGroupOf(code));
	}

	private void updateGroup()
	{
		// Sets the facing from held keys in fixed priority: 4112 and 8256 first, then 2, 128, 512
		// and 8, then 1028 and 2304. With none held the facing stays. These match handleInput:
		// 4112 gives facing 6, which handleInput moves with negative dx.
		if (GameEngine.isKeyHeld(
			4112))
		{
			setAnimState(6);
			return;
		}
		else if (GameEngine.isKeyHeld(
			8256))
		{
			setAnimState(2);
			return;
		}

		if (GameEngine.isKeyHeld(
			2))
		{
			setAnimState(7);
			return;
		}
		else if (GameEngine.isKeyHeld(
			128))
		{
			setAnimState(5);
			return;
		}
		else if (GameEngine.isKeyHeld(
			512))
		{
			setAnimState(3);
			return;
		}
		else if (GameEngine.isKeyHeld(
			8))
		{
			setAnimState(1);
			return;
		}

		if (GameEngine.isKeyHeld(
			1028))
		{
			setAnimState(0);
			return;
		}
		else if (GameEngine.isKeyHeld(
			2304))
		{
			setAnimState(4);
			return;
		}
	} // end of updateGroup

	public final void setAnimState(int val)
	{
		stats[34] = val;
		stats[35] = val;
	} // end of setAnimState

	public final void playFacingAnim(int code, int val)
	{
		int animGroup = animGroupOf(code);
		// The animation comes from the code, its group and the current facing stats[34]; a
		// negative result plays nothing and keeps the running animation.
		int animId = resolveAnim(code, animGroup, stats[34]);

		if (animId > -1)
		{
			setAnim(animId, val);
		}
	} // end of playFacingAnim

	public final void resetState()
	{
		// Stores the current position in stats[19] and stats[20] and sets prevState to -1, so
		// updateShooting falls back to state 2.
		resetScrollBounds();
		stats[19] = x;
		stats[20] = y;
		canAct = true;
		canAttack = true;
		clearAttackCounter();
		prevState = -1;
	} // end of resetState

	private void updateInit()
	{
		// Handler for state 0: a one-shot setup that ends in state 2.
		int bonusCode;
		GameScreen.pauseTimer = 80;
		resetState();
		stats[1] = -1;
		slowTimer = 0;
		setComboBonus(0, 0);
		rageMode = false;
		stats[12] = 96000;
		setStat(7, 0);
		stats[21] = 0;
		stats[39] = 0;
		stats[25] = 0;
		if (stats[25] >= 9)
		{
			stats[25] = 9;
		}
		// Marks all twelve triples free so findFreeSlot returns 0 for the starting weapon.
		for (int i = 0; i < 36; ++i)
		{
			slots[i] = -1;
		}
		// The starting weapon id comes from getHeroStart(0) and the mode from getHeroStart(1).
		selectSlot(GameEngine.getHeroStart(0));
		if (!GameScreen.player.isUnarmed())
		{
			int slotIndex;
			if ((slotIndex = GameScreen.player.findSlotOf(GameScreen.player.slot)) == -1)
			{
				slotIndex = GameScreen.player.findFreeSlot();
			}
			GameScreen.player.fillSlot(GameScreen.player.slot, slotIndex);
			int startAmmo;
			// Start bonus -2 adds volumeTable[lastSlotA] reserve, -1 adds nothing, and any other
			// value adds getStartBonus(2); only a positive amount is added.
			if ((startAmmo = (bonusCode = GameEngine.getStartBonus(0)) == -2 ? (int)GameScreen.volumeTable[GameScreen.lastSlotA] : bonusCode == -1 ? -1 : GameEngine.getStartBonus(2)) > 0)
			{
				GameScreen.player.addSlotReserve(GameScreen.player.slot, startAmmo);
			}
		}
		// restart ends in state 2, and the assignment to state below sets 2 again after setMode
		// and setPerk.
		GameScreen.player.restart();
		setMode(GameEngine.getHeroStart(1));
		setPerk(GameScreen.lastLevelMode);
		boost = GameScreen.savedCost;
		// stats[1] and stats[2] are chosen from whether a perk and a bonus are set. Without a
		// perk, stats[1] is 1 with a bonus and -1 without, and stats[2] is 0. With a perk, the row
		// of positions or spriteIdsA for that perk is used.
		if (hasNoPerk())
		{
			if (hasNoBonus())
			{
				stats[1] = -1;
			}
			else
			{
				stats[1] = 1;
			}
			stats[2] = 0;
		}
		else if (hasNoBonus())
		{
			stats[1] = GameData.positions[perk][0];
			stats[2] = GameData.positions[perk][1];
		}
		else
		{
			stats[1] = GameData.spriteIdsA[perk][0];
			stats[2] = GameData.spriteIdsA[perk][1];
		}
		state = 2;
		ready = true;
		canAct = true;
		stance = 3;
		// Applies the effects of items 0 to 13 once for the new run.
		for (int item = 0; item < 14; ++item)
		{
			ShopLogic.applyItemEffects(item);
		}
		// Items 7 to 10 are each spent once at start, if owned: 7 gives combo bonus 100, 8 sets
		// stat 5 to 1, 9 sets the speed stat 6 and 10 the shield stat 7 from column 2 of their
		// tables.
		if (GameScreen.ammo[7] > 0)
		{
			ShopLogic.addCount(7, -1);
			setComboBonus(100, Integer.MAX_VALUE);
		}
		if (GameScreen.ammo[8] > 0)
		{
			ShopLogic.addCount(8, -1);
			setStat(5, 1);
		}
		if (GameScreen.ammo[9] > 0)
		{
			ShopLogic.addCount(9, -1);
			setStat(6, ShopLogic.getTableEntry(9, 0, 2));
		}
		if (GameScreen.ammo[10] > 0)
		{
			ShopLogic.addCount(10, -1);
			setStat(7, ShopLogic.getTableEntry(10, 0, 2));
		}
	} // end of updateInit

	private void updateStand()
	{
		velocityX = 12800;
		// Handler for state 2. An armed hero with ammo fires while the key is held; with an empty
		// weapon only a fresh press counts, and tryAttack then sends it to state 45.
		boolean fire = pollFirePress();

		if (getSlotTotal() <= 0 && !isUnarmed())
		{
			fire = isFirePressed();
		}

		if (fire)
		{
			if (!isUnarmed())
			{
				// Clearing the key stops the same press being seen again by later checks.
				GameEngine.clearKey(16416);
				tryAttack(state);
			}
		}
		else if (GameEngine.isKeyHeld(16350))
		{
			// Movement input drops the HUD target. A release slides (state 5) in the facing set by
			// updateGroup; otherwise the hero walks (state 3) when neighbour tile 8 can be
			// entered.
			GameScreen.hud.clearHudTarget();
			clearAttackCounter();

			if (GameEngine.isKeyReleased(16350))
			{
				updateGroup();
				setHeroState(5);
				return;
			}

			if (canEnterTile(neighbours[8]))
			{
				updateGroup();
				playFacingAnim(33, -1);
				setHeroState(3);
			}
		}
		else if (!GameEngine.isKeyPressed(GameEngine.KEY_POUND) && GameEngine.isKeyPressed(1))
		{
			// useSpecial runs on key 1 only while KEY_POUND is not pressed.
			useSpecial();
		}

		// A target moves the hero to state 6, even after a state was chosen above in this frame.
		if (aimTarget != null)
		{
			setHeroState(6);
		}
	} // end of updateStand

	private int getMoveSpeed(int baseSpeed)
	{
		// Standing inside the hit box of a type 39 or 4 actor that is not disabled cuts the speed
		// to a fifth. When the hero is outside it, target is cleared. While stunTimer runs, the
		// check is skipped and target is left as it is.
		boolean slowed;

		if (stunTimer > 0)
		{
			slowed = false;
		}
		else
		{
			slowed = false;

			// standing on a slowing object that is still in view
			if (target != null && (target.type == 39 || target.type == 4))
			{
				ObjectLogic.updateBounds(target, 0);

				if (GameScreen.pointInRect(x, y, target.hitBox) && !ObjectLogic.isDisabled(target))
				{
					slowed = true;
				}
				else
				{
					target = null;
				}
			}
		}
		if (slowed)
		{
			// Example: 2048 / 5 = 409, to which the speed bonus is then added; a speed of 0 stays
			// 0.
			baseSpeed /= 5;
		}
		if (baseSpeed != 0)
		{
			baseSpeed += getSpeedBonus();
		}
		return baseSpeed;
	} // end of getMoveSpeed

	private int getStateMoveSpeed()
	{
		// States 7 and 70 move at 1536, all others at 2048, before slowing and bonus.
		if (state == 7 || state == 70)
			return getMoveSpeed(1536);
		else
			return getMoveSpeed(2048);
	} // end of getStateMoveSpeed

	final void setKeepVelocity(boolean collision)
	{
		frozen = collision;
	} // end of setKeepVelocity

	private void moveWithCollision()
	{
		// Probes the leading edges of the body box after adding dx + accel. The new column is
		// checked at the box's top and bottom rows, and the new row at its left, right and middle
		// columns. Coordinates shifted right by 8 are also tested against scrollBounds. An empty
		// box probes the hero's own point and skips the bounds test.
		ObjectLogic.updateBounds(this, 1);
		int nextX = x;
		int nextY = y;
		boolean xBlocked = false;
		boolean yBlocked = false;

		if (bodyBox[0] != bodyBox[2])
		{
			if (dx != 0)
			{
				if (dx > 0)
				{
					nextX = bodyBox[2] + dx + accelX;
					xBlocked = nextX >> 8 >= scrollBounds[2];
				}
				else
				{
					nextX = bodyBox[0] + dx + accelX;
					xBlocked = nextX >> 8 <= scrollBounds[0];
				}
			}

			if (dy != 0)
			{
				if (dy > 0)
				{
					nextY = bodyBox[3] + dy + accelY;
					yBlocked = nextY >> 8 >= scrollBounds[3];
				}
				else
				{
					nextY = bodyBox[1] + dy + accelY;
					yBlocked = nextY >> 8 <= scrollBounds[1];
				}
			}
		}
		else
		{
			nextX += dx + accelX;
			nextY += dy + accelY;
		}

		// Shifting right by 8 turns the fixed-point coordinates into the cell units getTileAt
		// takes.
		int rightTile = nextX >> 8;
		int bottomTile = nextY >> 8;
		int tileTop = ShopLogic.getTileAt(rightTile, bodyBox[1] >> 8);
		boolean blockRight = xBlocked || isBlocked(tileTop);
		int tileBottom = ShopLogic.getTileAt(rightTile, bodyBox[3] >> 8);
		boolean blockX = blockRight || isBlocked(tileBottom);
		int tileLeft = ShopLogic.getTileAt(bodyBox[0] >> 8, bottomTile);
		boolean blockBottom = yBlocked || isBlocked(tileLeft);
		int tileRight = ShopLogic.getTileAt(bodyBox[2] >> 8, bottomTile);
		boolean blockBottomEdges = blockBottom || isBlocked(tileRight);
		// Shifting the sum right by 9 halves it and converts it in one step. Example: edges 0x1000
		// and 0x1400 give 0x2400 >> 9 = 18, the middle column.
		int tileMid = ShopLogic.getTileAt((bodyBox[2] + bodyBox[0]) >> 9, bottomTile);
		boolean blockY = blockBottomEdges || isBlocked(tileMid);

		if (blockX || blockY)
		{
			if (blockX && this.dx != 0)
			{
				if (this.dy == 0)
				{
					stopX();
				}
				else
				{
					stopX();
				}
			}
			else if (blockY && this.dy != 0)
			{
				stopY();
			}

			// Blocked on both axes, all motion is cleared.
			if (blockX && blockY)
			{
				clearAll();
			}

			// Unless frozen, the blocked axis's dx or dy is zeroed as well.
			if (!frozen)
			{
				if (blockX)
				{
					this.dx = 0;
				}
				if (blockY)
				{
					this.dy = 0;
				}
			}
		}
	} // end of moveWithCollision

	private boolean isBlocked(int terrainCode)
	{
		// Bit 0x80 is masked off first, so a tile with it set is judged by its base code. Example:
		// 0x85 is tested as 0x05.
		return !canEnterTile(terrainCode & ~0x80);
	} // end of isBlocked

	private boolean handleInput(int state)
	{
		// Returns true while the movement code is held, which in state 14 the left and right codes
		// also count as. Otherwise it calls clearAll, enters the given state and returns false.
		boolean moveHeld = GameEngine.isKeyHeld(16350);

		if (this.state == 14 && (GameEngine.isKeyHeld(4112)
				|| GameEngine.isKeyHeld(8256)))
		{
			moveHeld = true;
		}

		if (moveHeld)
		{
			clearAttackCounter();

			if (canEnterTile(neighbours[8]))
			{
				dx = 0;
				dy = 0;

				// moveY repeats getStateMoveSpeed's choice, so the slowing-surface check in
				// getMoveSpeed runs twice.
				int moveX = getStateMoveSpeed();
				int moveY;

				if (this.state != 7 && this.state != 70)
				{
					moveY = getMoveSpeed(2048);
				}
				else
				{
					moveY = getMoveSpeed(1536);
				}

				// diagonal moves are scaled by about 1/sqrt(2)
				if (GameEngine.isKeyHeld(2) || (GameEngine.isKeyHeld(1028)
						&& GameEngine.isKeyHeld(4112)))
				{
					// Example: 2048 * 707 / 1000 = 1447 on each axis, so the diagonal speed stays
					// close to 2048.
					dx = -moveX * 707 / 1000;
					dy = -moveY * 707 / 1000;
				}
				else if (GameEngine.isKeyHeld(128) || (GameEngine.isKeyHeld(2304)
						&& GameEngine.isKeyHeld(4112)))
				{
					dx = -moveX * 707 / 1000;
					dy = moveY * 707 / 1000;
				}
				else if (GameEngine.isKeyHeld(8) || (GameEngine.isKeyHeld(1028)
						&& GameEngine.isKeyHeld(8256)))
				{
					dx = moveX * 707 / 1000;
					dy = -moveY * 707 / 1000;
				}
				else if (GameEngine.isKeyHeld(512) || (GameEngine.isKeyHeld(2304)
						&& GameEngine.isKeyHeld(8256)))
				{
					dx = moveX * 707 / 1000;
					dy = moveY * 707 / 1000;
				}
				else if (GameEngine.isKeyHeld(1028))
				{
					dy = -moveY;
				}
				else if (GameEngine.isKeyHeld(2304))
				{
					dy = moveY;
				}
				else if (GameEngine.isKeyHeld(4112))
				{
					dx = -moveX;
				}
				else if (GameEngine.isKeyHeld(8256))
				{
					dx = moveX;
				}

				// State 14 stops vertical motion and skips the collision move.
				if (this.state == 14)
				{
					stopY();
				}

				if (this.state != 14)
				{
					moveWithCollision();
				}
				// If no direction key produced motion, the facing comes from the keys; otherwise
				// from the direction of dx and dy.
				if (dx == 0 && dy == 0)
				{
					updateGroup();
				}
				else
				{
					setAnimState(ObjectLogic.getDirection(dx, dy));
				}
				// State 7 keeps its own animation, state 70 uses the reload walk set, and the rest
				// the plain walk set.
				if (this.state != 7)
				{
					if (this.state == 70)
					{
						chooseReloadWalkAnim();
					}
					else
					{
						chooseWalkAnim();
					}
				}
			}

			// True while the key is held, even when tile 8 could not be entered and nothing moved.
			return true;
		}
		else
		{
			clearAll();
			setHeroState(state);
			return false;
		}
	} // end of handleInput

	private void updateRecover()
	{
		// Handler for state 18. Every frame the attack box is non-empty and a target exists, the
		// target is pushed back and a sound plays. At the animation end the hero stands and drops
		// the target.
		ObjectLogic.updateBounds(this, 2);

		if (!GameEngine.isEmptyRect(super.attackBox) && aimTarget != null)
		{
			aimTarget.pushBack(this);
			GameScreen.playSoundEffect(23);
		}

		if (isAnimFinished())
		{
			GameScreen.hud.clearHudTarget();
			setHeroState(2);
			aimTarget = null;
		}
	} // end of updateRecover

	private void updateRageAttack()
	{
		// Handler for state 34. Each frame the attack box is non-empty costs 32000 fuel unless
		// cheatInvincible is set, and spawns an effect at the target or at the hero.
		ObjectLogic.updateBounds(this, 2);

		if (!GameEngine.isEmptyRect(super.attackBox))
		{
			GameScreen.playSoundEffect(40);

			if (!GameScreen.cheatInvincible)
			{
				addFuel(-32000);
			}

			if (aimTarget != null)
			{
				GameEngine.spawnEffect(aimTarget.x, aimTarget.y);
			}
			else
			{
				GameEngine.spawnEffect(x, y);
			}
		}

		if (isAnimFinished())
		{
			setHeroState(2);
		}

	} // end of updateRageAttack

	private void updateSpawnPickup()
	{
		// Handler for state 36. At the animation end it spends one meter unit, unless
		// cheatInvincible is set. It spawns an actor flagged 4, and also 512 when the hero is
		// elevated, one draw layer below the hero, and then stands.
		if (isAnimFinished())
		{
			GameScreen.playSoundEffect(14);

			if (!GameScreen.cheatInvincible)
				addMeter(-1);

			Actor actor = GameEngine.spawnEffect(x, y,
				13, 1);

			actor.forceAnim(1, -1);
			ObjectLogic.setFlag(actor,
				4);

			if (isElevated())
				ObjectLogic.setFlag(actor, 512);

			actor.setDrawLayer(getLayer() - 1);
			setHeroState(2);
		}
	} // end of updateSpawnPickup

	private void tryCounterAttack()
	{
		// Only tier-one and tier-two weapons have this animation; unarmed and heat weapons keep
		// theirs.
		if (hasTierOneWeapon())
		{
			playFacingAnim(53, -1);
			return;
		}

		if (hasTierTwoWeapon())
		{
			playFacingAnim(88, -1);
			return;
		}
	} // end of tryCounterAttack

	private void updateJump()
	{
		// Handler for state 7. A released movement key returns to state 6. The hero turns to the
		// target, attacks on a fresh fire press, and after 1500 ms or when insideView(3) is false
		// goes to state 3.
		velocityX = 12800;
		handleInput(6);

		if (aimTarget != null)
		{
			faceTowards(aimTarget);
			tryCounterAttack();
		}

		if (isFirePressed())
			tryAttack(6);

		chargeTime += MathUtil.deltaMs;

		if (chargeTime < 1500 && insideView(3))
			return;

		setHeroState(3);
	} // end of updateJump

	private void chooseWalkAnim()
	{
		if (isUnarmed())
		{
			playFacingAnim(33, -1);
		}
		else if (hasTierOneWeapon())
		{
			playFacingAnim(38, -1);
		}
		else if (hasHeatWeapon())
		{
			playFacingAnim(113, -1);
		}
		else if (hasTierTwoWeapon())
		{
			playFacingAnim(93, -1);
		}
	} // end of chooseWalkAnim

	private void updateWalk()
	{
		velocityX = 12800;
		handleInput(2);

		if (pollFirePress() && !isUnarmed())
		{
			tryAttack(2);
		}
	} // end of updateWalk

	private void updateSlide()
	{
		// Handler for state 5. setHeroState(5) gave a push of 1536 along the facing. Each frame
		// adds 512 of acceleration along the same facing on the moving axis. When the animation
		// ends, pendingState 7 is set and the hero stands.
		if (sprite.isFinished())
		{
			GameScreen.pendingState = 7;
			setHeroState(2);
			return;
		}

		int facing = stats[34];

		if (dy != 0)
		{
			if (facing == 0 || facing == 7 || facing == 1)
				accelY = -512;
			else if (facing == 4 || facing == 5 || facing == 3)
				accelY = 512;
		}
		else if (dx != 0)
		{
			if (facing == 6 || facing == 7 || facing == 5)
				accelX = -512;
			else if (facing == 2 || facing == 1 || facing == 3)
				accelX = 512;
		}

		// Riding a type-4 actor that reports special behaviour adds half its velocity.
		if (target != null && target.type == 4 && target.isSpecialBehaviour())
		{
			dx += target.dx / 2;
			dy += target.dy / 2;
		}

		// Caps speed at 3072 after acceleration: dx is set to the cap minus accelX, so dx + accelX
		// in moveWithCollision equals the cap. Example: dx 3500, accelX 512 gives dx 2560.
		if (dx < -3072 || dx > 3072)
		{
			dx = (dx < 0 ? -3072 : 3072) - accelX;
		}

		if (dy < -3072 || dy > 3072)
		{
			dy = (dy < 0 ? -3072 : 3072) - accelY;
		}

		moveWithCollision();
	} // end of updateSlide

	private int getSpawnType()
	{
		return hasTierTwoWeapon() ? 1 : 0;
	} // end of getSpawnType

	private boolean canTarget(Actor obj)
	{
		// Type 19 needs a sprite and a hero standing still, and types 1, 22 and 39 need their own
		// readiness checks. Disabled actors and actors already colliding are refused. Beyond
		// distance 60 the hero must face the actor. Example: a type-1 actor behind the hero is
		// accepted at 50 and refused at 70.
		int dist = GameScreen.distance(obj, this);
		boolean specialCheck = (obj.type == 19 && obj.sprite != null
				&& this.dx == 0 && this.dy == 0)
				|| (obj.type == 1 && obj.canBeHit())
				|| (obj.type == 22 && obj.canAttack())
				|| (obj.type == 39 && obj.isVulnerable());

		if (!specialCheck
				|| ObjectLogic.isDisabled(obj)
				|| (!isFacingActor(obj) && dist > 60)
				|| Actor.collides(this, obj, 0))
		{
			return false;
		}

		return true;
	} // end of canTarget

	private boolean isFacingActor(Actor obj)
	{
		// Angle from the hero to the actor, compared with the facing stats[34] by Actor.isFacing.
		int worldAngle = MathUtil.atan2(
			obj.x - this.x,
			obj.y - this.y
		);

		return Actor.isFacing(stats[34], worldAngle);
	} // end of isFacingActor

	public void faceTowards(Actor target)
	{
		if (target == null)
		{
			return;
		}

		setAnimState(
			ObjectLogic.getDirection(target.x - this.x, target.y - this.y)
		);
	} // end of faceTowards

	final boolean isNotDying()
	{
		// update keeps aimTarget through states 17, 18 and 89 instead of clearing it.
		return state != 17 && state != 18 && state != 89;
	} // end of isNotDying

	private void chooseShootAnim()
	{
		int hurtAnimId;
		if (hasTierOneWeapon())
		{
			hurtAnimId = 18;
		}
		else if (hasTierTwoWeapon())
		{
			hurtAnimId = 83;
		}
		else
		{
			hurtAnimId = 18;
		}

		playFacingAnim(hurtAnimId, -1);
	} // end of chooseShootAnim

	private void tryAttack(int prevState)
	{
		// Gates in order: canAct. An armed hero with no ammo at all goes to state 45. An empty
		// clip does nothing until a reload. A heat weapon goes to state 42 unless overheated,
		// which only plays a sound. Otherwise canAttack is checked before state 38 begins.
		if (!this.canAct)
			return;

		if (this.getSlotTotal() <= 0 && !isUnarmed())
		{
			this.clearAll();
			this.setHeroState(45);
			return;
		}

		if (this.getSlotAmmo() <= 0)
			return;

		if (hasHeatWeapon())
		{
			if (!isOverheated())
			{
				this.clearAll();
				this.setHeroState(42);
				return;
			}
			else
			{
				GameScreen.playSoundEffect(
					19);
				return;
			}
		}

		// A chained shot passes 38, so prevState keeps the state from before the first shot, which
		// updateShooting returns to.
		if (prevState != 38)
			this.prevState = prevState;

		if (this.aimTarget == null)
		{
			if (!this.canAttack)
				return;

			this.clearAll();
			// State is set directly rather than through setHeroState, so chooseShootAnim alone
			// picks the animation.
			this.state = 38;
			this.velocityX = 12800;
			// Without a target the shot follows the facing; with one, the facing is turned toward
			// aimAngle instead.
			this.aimAngle = ObjectLogic.getFrameOffset(this.stats[34]);

			this.chooseShootAnim();
		}
		else
		{
			if (!this.canAttack)
				return;

			this.clearAll();
			this.velocityX = 12800;
			this.state = 38;

			int facingIndex = Actor.angleToDirection(this.aimAngle);

			this.setAnimState(facingIndex);
			this.chooseShootAnim();
		}

		// updateShooting uses lastAim as the shot angle when no target refines it.
		lastAim = aimAngle;
	} // end of tryAttack

	private void applyMeleeHits()
	{
		// A victim is skipped unless it is an enemy type or type 39, and is not disabled, and
		// canSee(victim, this) holds. It is hit only when its hit box overlaps the hero's attack
		// box.
		for (int i = 0; i < GameScreen.actorCount; ++i)
		{
			Actor victim = GameScreen.actors[i];

			if (!GameUtil.isEnemyType(victim.type)
				&& victim.type != 39
				|| ObjectLogic.isDisabled(victim)
				|| !Actor.canSee(victim, this))
			{
				continue;
			}

			ObjectLogic.updateBounds(victim, 0);

			if (GameEngine.isEmptyRect(victim.hitBox)
				|| !ShopLogic.rectsOverlap(victim.hitBox, super.attackBox))
			{
				continue;
			}

			// Defaults: damage 10, effect 17, no effect time, and a 5 percent chance (random(0,
			// 101) below 5) to knock back.
			int dmg = 10;
			int bonus = 17;
			int bonusTime = -1;

			boolean knockBack = MathUtil.random(
				0, 101) < 5;

			// Heat weapons switch to effect 19 for 3. Their damage is the item's base value raised
			// by perkThreeBonus and then by the combo percent, and they never knock back. Example:
			// base 40, perk 25 percent gives 50, and combo 100 gives 100.
			if (hasHeatWeapon())
			{
				bonus = 19;
				bonusTime = 3;

				dmg = perkThreeBonus(
					ShopLogic.getBaseValue(ShopLogic.getSlotIndex(
						GameScreen.player.slot)));

				if (hasComboBonus())
				{
					dmg = (100 + comboBonus)
						* dmg / 100;
				}

				knockBack = false;
			}

			if (victim.type == 1)
			{
				victim.setTarget(this);
				victim.hit(dmg, bonus, bonusTime);

				if (knockBack && !ObjectLogic.isDisabled(victim)
					&& !victim.isGuardKind()
					&& !victim.isEscortKind()
					&& !victim.isFrozen())
				{
					victim.knockBack(this);
				}
			}
			else if (victim.type == 22)
			{
				victim.alertTo(this);
				victim.takeHit(dmg, bonus);
			}
			else if (victim.type == 39)
			{
				victim.takeDamage(0, 0, dmg,
					17, -1);
			}

			// The sound plays per victim for non-heat hits only.
			if (bonus == 17)
			{
				GameScreen.playSoundEffect(23);
			}
		}
	} // end of applyMeleeHits

	private void updateMelee()
	{
		// Handler for state 45: while the attack box is non-empty it applies hits each frame, and
		// at the animation end it stands.
		ObjectLogic.updateBounds(this, 2);

		if (!GameEngine.isEmptyRect(super.attackBox))
		{
			applyMeleeHits();
			GameScreen.playSoundEffect(23);
		}

		if (isAnimFinished())
			setHeroState(2);
	} // end of updateMelee

	public final boolean isCasting()
	{
		return state == 42 || state == 43 || state == 44;
	} // end of isCasting

	public final boolean isOverheated()
	{
		return stats[14] >= getHeatLimit();
	} // end of isOverheated

	public final int getHeat()
	{
		return stats[14];
	} // end of getHeat

	private void addHeat(int val)
	{
		// Reaching the limit clamps heat to it and sets stats[15] to 48. update counts that down
		// before changing heat again, so heat holds for 48 frames. Heat never drops below 0.
		stats[14] += val;

		if (isOverheated())
		{
			stats[15] = 48;
			stats[14] = getHeatLimit();
			return;
		}

		if (stats[14] < 0)
		{
			stats[14] = 0;
		}
	} // end of addHeat

	private void updateCast()
	{
		// Handler for state 42; a slot outside 4-7 is treated as weapon 4.
		int weaponId = 4;
		switch (slot)
		{
		case 4:
			weaponId = 4;
			break;
		case 5:
			weaponId = 5;
			break;
		case 6:
			weaponId = 6;
			break;
		case 7:
			weaponId = 7;
			break;
		}

		int level;

		// higher levels skip more frames of the cast animation
		if ((level = ShopLogic.getItemLevel(weaponId, 3)) > 0)
		{
			// Levels 1 to 3 use comboSteps rows 0 to 2 ({1,2}, {1,2,4,6}, {1,2,4,5,6}). A frame
			// that matches a step jumps one ahead when a later frame exists. Steps are tested in
			// order, so jumps chain. Example: frame 1 with row {1,2} goes to 2 and then to 3 in
			// one call.
			level--;
			int stepCount = comboSteps[level].length;

			for (int step = 0; step < stepCount; step++)
			{
				int currentFrame = animFrame();
				int finalFrame = frameCount();

				if (currentFrame == comboSteps[level][step] && currentFrame + 1 < finalFrame)
				{
					this.sprite.setFrame(animFrame() + 1);
				}
			}
		}

		// At the animation end the loop state 43 begins.
		if (isAnimFinished())
		{
			setHeroState(43);
		}
	} // end of updateCast

	private void updateCastLoop()
	{
		// Handler for state 43. A sound plays every 10th frame tick, and hits apply every frame
		// without an attack-box check. update adds 2 heat per frame here. At each animation end
		// the loop repeats while fire is held and the hero is not overheated, else state 44.
		if (MathUtil.frameTicks % 10 == 0)
		{
			GameScreen.playSoundEffect(39);
		}

		applyMeleeHits();

		if (isAnimFinished())
		{
			if (!isOverheated() && pollFirePress())
			{
				setHeroState(43);
				return;
			}
			setHeroState(44);
		}
	} // end of updateCastLoop

	private void chooseAttackAnim()
	{
		if (hasTierOneWeapon())
		{
			playFacingAnim(13, -1);
			return;
		}

		if (hasTierTwoWeapon())
		{
			playFacingAnim(78, -1);
			return;
		}
	} // end of chooseAttackAnim

	private void updateAiming()
	{
		// Handler for state 6: keeps facing the target, fires on held fire, and on movement input
		// slides, chases or walks.
		if (aimTarget != null)
		{
			faceTowards(aimTarget);
			chooseAttackAnim();
		}

		if (pollFirePress())
		{
			tryAttack(state);
			return;
		}

		if (GameEngine.isKeyHeld(16350))
		{
			clearAttackCounter();

			if (GameEngine.isKeyReleased(16350))
			{
				updateGroup();
				setHeroState(5);
				return;
			}

			if (canEnterTile(neighbours[8]))
			{
				updateGroup();

				// An enemy target makes the hero chase in state 7 rather than walk in state 3.
				if (aimTarget != null && GameUtil.isEnemyType(aimTarget.type))
				{
					setHeroState(7);
					return;
				}

				setHeroState(3);
				return;
			}

			return;
		}

		if (!GameEngine.isKeyPressed(GameEngine.KEY_POUND)
				&& GameEngine.isKeyPressed(1))
		{
			useSpecial();
		}
	} // end of updateAiming

	private void updateShooting()
	{
			// Handler for state 38. An animation matching code 3, the one state 2 plays when
			// unarmed, ends the shot.
			if (isPlayingAnim(3))
			{
					setHeroState(2);
					this.attackPhase = 0;
					return;
			}

			// On the last frame another shot chains while fire is held and ammo is loaded.
			// Otherwise the saved prevState resumes, or 2 when none was saved.
			if (animFrame() == frameCount() - 1)
			{
					if (pollFirePress() && getSlotAmmo() > 0)
					{
							tryAttack(this.prevState);
					}
					else
					{
							if (this.prevState < 0)
									this.prevState = 2;
							setHeroState(this.prevState);
							this.prevState = -1;
					}

					this.attackPhase = 0;
					return;
			}

			// Until this shot's projectile exists, lastAim follows the target. The projectile
			// spawns on the first frame with a non-empty attack box.
			if (this.attackPhase == 0)
			{
					if (aimTarget != null)
							this.lastAim = angleTo(aimTarget, 0, 0);
					ObjectLogic.updateBounds(this, 2);

					if (!GameEngine.isEmptyRect(super.attackBox))
					{
							int shotAngle = this.lastAim;

							// For a type-1 target the angle points from the attack box corner
							// toward the HUD position. An attack box already overlapping the
							// target, or a target the hero is not facing, falls back to the facing
							// angle.
							if (aimTarget != null && aimTarget.type == 1)
							{
									shotAngle = MathUtil.atan2(GameScreen.hud.x - super.attackBox[0],
													GameScreen.hud.y - super.attackBox[1]);
									if (ShopLogic.rectsOverlap(super.attackBox, aimTarget.hitBox))
											shotAngle = ObjectLogic.getFrameOffset(stats[34]);
							}

							if (aimTarget != null && !isFacingActor(aimTarget))
									shotAngle = ObjectLogic.getFrameOffset(stats[34]);

							Actor projectile;
							// If either the hero or the target has flag 512, the projectile also
							// gets it.
							if (aimTarget != null && (aimTarget.hasFlag(512) || hasFlag(512)))
									projectile = GameEngine.spawnProjectile(getSpawnType(), shotAngle, super.attackBox[0],
													super.attackBox[1], getLayer(), x, y, true, 0, flags | 512,
													aimTarget);
							else
									projectile = GameEngine.spawnProjectile(getSpawnType(), shotAngle, super.attackBox[0],
													super.attackBox[1], getLayer(), x, y, true, 0, flags, aimTarget);

							projectile.owner = this;

							// Spends costTable column 3 of the selected weapon per shot.
							addSlotAmmo(slot, -GameData.costTable[slot * 5 + 3]);

							this.attackPhase = 1;
					}
			}
	} // end of updateShooting

	public final void clearAttackCounter()
	{
		// update counts stats[36] down once per frame; this resets it.
		stats[36] = 0;
	} // end of clearAttackCounter

	final void takeDamage(Actor attacker, int amount, int damageType)
	{
		// Ignored while cooldown runs and for amounts of zero or less.
		if (cooldown > 0 || amount <= 0)
			return;

		int reduced = amount;
		// Perks 0 to 4 reduce the hit by an armour percent, read from stat table column 2 at the
		// upgrade level with selector 1. Other perk values reduce nothing. Example: 40 with 25
		// percent gives 75 * 40 / 100 = 30.
		if (!hasNoPerk())
		{
			int perkIndex;
			switch (perk)
			{
			case 0:
				perkIndex = 0;
				break;
			case 1:
				perkIndex = 1;
				break;
			case 2:
				perkIndex = 2;
				break;
			case 3:
				perkIndex = 3;
				break;
			case 4:
				perkIndex = 4;
				break;
			default:
				perkIndex = -1;
			}
			int armorPercent;
			switch (perkIndex)
			{
			case 0:
				armorPercent = ShopLogic.getStatTable(0, ShopLogic.getUpgradeLevel(0, 1), 2);
				break;
			case 1:
				armorPercent = ShopLogic.getStatTable(1, ShopLogic.getUpgradeLevel(1, 1), 2);
				break;
			case 2:
				armorPercent = ShopLogic.getStatTable(2, ShopLogic.getUpgradeLevel(2, 1), 2);
				break;
			case 3:
				armorPercent = ShopLogic.getStatTable(3, ShopLogic.getUpgradeLevel(3, 1), 2);
				break;
			case 4:
				armorPercent = ShopLogic.getStatTable(4, ShopLogic.getUpgradeLevel(4, 1), 2);
				break;
			default:
				armorPercent = 0;
				break;
			}
			reduced = (100 - armorPercent) * reduced / 100;
		}
		int finalDamage = reduced;
		Hero.reloadWait = 0;
		// With cheatInvincible, invulnerability or blocked sound nothing is lost. Otherwise the
		// whole hit goes to the shield stats[7] while it is positive, and to health when it is
		// not.
		if (!GameScreen.cheatInvincible && invulnTimer <= 0 && !GameEngine.isSoundBlocked())
		{
			if (stats[7] > 0)
				stats[7] -= finalDamage;
			else
				stats[4] -= finalDamage;
		}
		GameScreen.playSoundEffect(20);
		// Health at or below 0 is clamped to 0 and starts the death state 71.
		if (stats[4] <= 0)
		{
			stats[4] = 0;
			setHeroState(71);
			ShopLogic.resetCounters();
			return;
		}
		boolean interrupt;
		// Damage type 1 interrupts even the listed states 3, 5, 69, 70 and 38. Other types
		// interrupt only states outside the longer list.
		if ((state == 3 || state == 5 || state == 69 || state == 70 
			|| state == 38) && damageType == 1)
		{
				interrupt = true;
		}
		else
		{
			interrupt = !(state == 69 || state == 70 || state == 3 || state == 5
				|| state == 34
				|| state == 36
				|| state == 38
				|| state == 42
				|| state == 44
				|| state == 45
				|| state == 60);
		}
		if (interrupt)
		{
			switch (damageType)
			{
			case 2:
			case 16:
				this.setHeroState(60);
				break;
			case 0:
			case 8:
			case 9:
			case 10:
				if (cooldown == 0)
					this.setHeroState(60);
				break;
			case 1:
			{
				// Type 1 throws the hero away from the attacker at 3072 and turns it to face back.
				// (direction + 4) % 8 reverses the direction, e.g. 2 gives 6. Then state 61
				// decelerates.
				int angle = MathUtil.atan2(x - attacker.x, y - attacker.y);
				dx = MathUtil.fromFixed(3072 * MathUtil.cos(angle));
				dy = MathUtil.fromFixed(3072 * MathUtil.sin(angle));

				this.setAnimState(((ObjectLogic.getDirection(dx, dy) + 4) % 8));
				this.setHeroState(61);
				break;
			}
			default:
				break;
			}
		}

		// After a hit, types 1 and 2 give 9 frames of cooldown and the rest 2.
		if (finalDamage > 0)
		{
			if (damageType == 1 || damageType == 2)
			{
				GameScreen.player.setCooldown(9);
				return;
			}

			this.setCooldown(2);

			return;
		}
	} // end of takeDamage

	private void updateAttackMove2()
	{
		// Handler for state 19: at the animation end motion stops and state 20 plays out.
		if (sprite.isFinished())
		{
			clearAll();
			setHeroState(20);
		}
	} // end of updateAttackMove2

	private void updateStunned()
	{
		// Handler for state 61: update skips applyVelocity here, and decelerate(768) runs until it
		// reports a stop.
		if (this.decelerate(768))
		{
			clearAll();
			setHeroState(2);
		}
	} // end of updateStunned

	private void updateBlock()
	{
			// Handler for state 60: at the animation end motion and the attack counter are
			// cleared.
			if (sprite.isFinished()) {
					dx = 0;
					dy = 0;
					clearAttackCounter();
					setHeroState(2);
					return;
			}
	} // end of updateBlock

	private void chooseReloadWalkAnim()
	{
		if (hasTierOneWeapon())
		{
			playFacingAnim(68, -1);
			return;
		}

		if (hasTierTwoWeapon())
		{
			playFacingAnim(103, -1);
			return;
		}
	} // end of chooseReloadWalkAnim

	private void reloadClip()
	{
		// Moves the smaller of the clip space and the reserve. Example: clip 10, loaded 3, reserve
		// 4 moves 4, leaving 7 loaded and 0 reserve.
		int capacity = getSlotCapacity();
		int total = capacity - getSlotAmmo();

		if (getSlotReserve() < total)
		{
			total = getSlotReserve();
		}

		addSlotReserve(slot, -total);
		addSlotAmmo(slot, total);
	} // end of reloadClip

	private void updateReloadWalk()
	{
		// Handler for state 70. The countdown in stats[31] keeps running while walking; a released
		// key returns to state 69 through handleInput.
		handleInput(69);
		if (--stats[31] < 0)
		{
			reloadClip();
			setHeroState(2);
			overlay = null;
		}
	} // end of updateReloadWalk

	private void updateReload()
	{
			// Handler for state 69. A release slides away and holding walks into state 70;
			// otherwise the countdown from costTable column 2 runs down to the reload.
			if (GameEngine.isKeyReleased(
					16350))
			{
					updateGroup();
					setHeroState(5);
					return;
			}

			if (GameEngine.isKeyHeld(16350))
			{
					updateGroup();
					setHeroState(70);
					return;
			}

			if (--stats[31] < 0)
			{
					reloadClip();
					this.setHeroState(2);
					overlay = null;
					return;
			}
	} // end of updateReload

	private void updateFollowPath()
	{
		// Handler for state 73: steerTo returning 1 ends the path with restart; otherwise the hero
		// faces the path point and walks.
		if (steerTo(getStateMoveSpeed(), GameScreen.deltaMs) == 1)
		{
			this.restart();
			return;
		}

		int targetAngle = MathUtil.atan2(
			path.x - x,
			path.y - y
		);

		setAnimState(
			Actor.angleToDirection(targetAngle)
		);

		playFacingAnim(33, -1);
	} // end of updateFollowPath

	private void updateDeath()
	{
		clearAll();

		// Handler for state 71. The lowest-numbered item in stock from 4 to 6 heals by its
		// column-2 percent and grants column-3 invulnerability frames. Any health left clears flag
		// 16 and stands the hero; otherwise resetSession runs.
		int potionInventorySpace = 0;
		for (int potionType = 4; potionType <= 6; ++potionType)
		{
			potionInventorySpace += GameScreen.ammo[potionType];
		}


		if (potionInventorySpace != 0)
		{
			boolean consumed = true;

			if (GameScreen.ammo[4] > 0)
			{
				ShopLogic.addCount(4, -1);

				int amount = (stats[3] * ShopLogic.getTableEntry(4, 0, 2) / 100);
				stats[4] += amount;
				setInvulnerable(ShopLogic.getTableEntry(4, 0, 3));
			}
			else if (GameScreen.ammo[5] > 0) {
				ShopLogic.addCount(5, -1);

				int amount = (stats[3] * ShopLogic.getTableEntry(5, 0, 2) / 100);
				stats[4] += amount;
				setInvulnerable(ShopLogic.getTableEntry(5, 0, 3));
			}
			else if (GameScreen.ammo[6] > 0) {
				ShopLogic.addCount(6, -1);

				int amount = (stats[3] * ShopLogic.getTableEntry(6, 0, 2) / 100);
				stats[4] += amount;
				setInvulnerable(ShopLogic.getTableEntry(6, 0, 3));
			}
			else
			{
				consumed = false;
			}

			if (consumed)
			{
				GameScreen.playSoundEffect(19);
			}
		}

		if (stats[4] > 0)
		{
			ObjectLogic.clearFlag(this, 16);
			setHeroState(2);
		}
		else
		{
			ShopLogic.resetSession();
		}
	} // end of updateDeath

	public final boolean isHeld()
	{
		// States 25 to 33 make up the climb-up, climb-down and hop sequences; update skips
		// projectile hits during them.
		return state == 25
				|| state == 26
				|| state == 27
				|| state == 28
				|| state == 29
				|| state == 30
				|| state == 31
				|| state == 32
				|| state == 33;
	} // end of isHeld

	public final void setFacing(int dirX, int dirY)
	{
		climbDirX = dirX;
		climbDirY = dirY;
	} // end of setFacing

	private void computeArc()
	{
		// The step count is the arc animation's frame count, so setHeroState plays that animation
		// before calling this.
		arcStep = 0;
		arcSteps = frameCount();
		startX = x;
		startY = y;
		int facing = stats[34];

		int tileX = MathUtil.fromFixed(x) / GameEngine.TILE_SIZE;
		int tileY = MathUtil.fromFixed(y) / GameEngine.TILE_SIZE;

		// Facing 0 climbs up to the nearest tile above with flags 12. Facings 2 and 6 use the
		// adjacent tile given by setFacing. Other facings drop to the nearest tile below with
		// flags 1 or 12. Each landing point is 10 pixels into its tile.
		if (facing == 0)
		{
			do
				--tileY;
			while (ShopLogic.getTileFlags(tileX, tileY) != 12);
			landX = x;
			landY = MathUtil.toWorldScale(tileY * GameEngine.TILE_SIZE + 10);
		}
		else if (facing == 2 || facing == 6)
		{
			tileX += climbDirX;
			tileY += climbDirY;
			landX = MathUtil.toWorldScale(tileX * GameEngine.TILE_SIZE + 10);
			landY = MathUtil.toWorldScale(tileY * GameEngine.TILE_SIZE + 10);
		}
		else
		{
			while (true)
			{
				int tileFlags = ShopLogic.getTileFlags(tileX, ++tileY);

				if (tileFlags == 1 || tileFlags == 12)
				{
					landX = x;
					landY = MathUtil.toWorldScale(tileY * GameEngine.TILE_SIZE + 10);
					break;
				}
			}
		}

		midX = (startX + landX) / 2;
		// The control point is 5120 units above the higher of start and landing (the smaller y),
		// halfway across.
		arcY = (startY < landY ? startY : landY) - 5120;
	} // end of computeArc

	private void updateClimbUpStart()
	{
		if (isAnimFinished())
		{
			setHeroState(26);
		}
	} // end of updateClimbUpStart

	private void updateClimbUpEnd()
	{
		if (isAnimFinished())
		{
			setHeroState(2);
		}
	} // end of updateClimbUpEnd

	private void updateClimbDownStart()
	{
		if (isAnimFinished())
		{
			setHeroState(29);
		}
	} // end of updateClimbDownStart

	private void updateClimbDownEnd()
	{
		if (isAnimFinished())
		{
			setHeroState(2);
		}
	} // end of updateClimbDownEnd

	private void updateHopStart()
	{
		if (isAnimFinished())
		{
			setHeroState(32);
		}
	} // end of updateHopStart

	private void updateHopEnd()
	{
		if (isAnimFinished())
		{
			setHeroState(2);
		}
	} // end of updateHopEnd

	private void updateArc()
	{
		// Steps arcStep from 0 through arcSteps, which gives arcSteps + 1 positions. Each step
		// interpolates the screen point at arcStep / arcSteps of progressSpan through start,
		// control and landing.
		if (arcStep <= arcSteps)
		{
			MathUtil.interpolate(ShopLogic.screenXFromWorld(startX), ShopLogic.getScreenY(startY),
					ShopLogic.screenXFromWorld(midX), ShopLogic.getScreenY(arcY),
					ShopLogic.screenXFromWorld(landX), ShopLogic.getScreenY(landY), arcStep * MathUtil.progressSpan / arcSteps);
			screenX = MathUtil.spanX;
			screenY = MathUtil.spanY;
			loadScreenPos();
			arcStep++;
		}
		else if (state == 26)
		{
			ObjectLogic.setFlag(this, 512);
			setDrawLayer(70);
			setHeroState(27);
		}
		else if (state == 29)
		{
			ObjectLogic.clearFlag(this, 512);
			setDrawLayer(20);
			setHeroState(30);
		}
		else if (state == 32)
			setHeroState(33);
	} // end of updateArc

	public final void setHeroState(int state)
	{
		// Starts the state's animation and opening motion. The new code is stored last, so code
		// here, such as case 71's prevState, still sees the old state.
		switch (state)
		{
		case 2:
			if (isUnarmed())
			{
				playFacingAnim(3, -1);
			}
			else if (hasTierOneWeapon())
			{
				playFacingAnim(8, -1);
			}
			else if (hasHeatWeapon())
			{
				playFacingAnim(108, -1);
			}
			else if (hasTierTwoWeapon())
			{
				playFacingAnim(73, -1);
			}

			clearAll();
			break;
		case 3:
			chooseWalkAnim();
			break;
		case 5:
			clearAll();
			playFacingAnim(63, 1);
			switch (stats[34])
			{
			case 0:
				// The slide push is 1536 on each moving axis, with no diagonal scaling.
				dy = -1536;
				break;
			case 1:
				dx = 1536;
				dy = -1536;
				break;
			case 2:
				dx = 1536;
				break;
			case 3:
				dx = 1536;
				dy = 1536;
				break;
			case 4:
				dy = 1536;
				break;
			case 5:
				dx = -1536;
				dy = 1536;
				break;
			case 6:
				dx = -1536;
				break;
			case 7:
				dx = -1536;
				dy = -1536;
				break;
			}
			moveWithCollision();
			break;
		case 6:
			chooseAttackAnim();
			break;
		case 7:
			chargeTime = 0;
			if (aimTarget != null)
			{
				faceTowards(aimTarget);
				tryCounterAttack();
			}
			break;
		case 18:
			playFacingAnim(48, 1);
			clearAll();
			break;
		case 19:
			playFacingAnim(-1, 1);
			clearAll();
			break;
		case 20:
			playFacingAnim(-1, 1);
			break;
		case 25:
			playFacingAnim(139, 1);
			clearAll();
			break;
		case 26:
			playFacingAnim(142, 1);
			computeArc();
			break;
		case 27:
			playFacingAnim(145, 1);
			break;
		case 28:
			playFacingAnim(139, 1);
			clearAll();
			break;
		case 29:
			playFacingAnim(142, 1);
			computeArc();
			break;
		case 30:
			playFacingAnim(145, 1);
			break;
		case 31:
			playFacingAnim(139, 1);
			clearAll();
			break;
		case 32:
			playFacingAnim(142, 1);
			computeArc();
			break;
		case 33:
			playFacingAnim(145, 1);
			break;
		case 34:
			playFacingAnim(148, 1);
			break;
		case 36:
			playFacingAnim(152, 1);
			break;
		case 42:
			playFacingAnim(118, 1);
			break;
		case 43:
			playFacingAnim(123, 1);
			break;
		case 44:
			playFacingAnim(128, 1);
			break;
		case 45:
			playFacingAnim(48, 1);
			break;
		// Case 60 clears motion and falls through into 61's animation choice.
		case 60:
			clearAll();
		case 61:
			if (isUnarmed())
			{
				playFacingAnim(43, 1);
			}
			else if (hasTierOneWeapon())
			{
				playFacingAnim(43, 1);
			}
			else if (hasHeatWeapon())
			{
				playFacingAnim(43, 1);
			}
			else if (hasTierTwoWeapon())
			{
				playFacingAnim(43, 1);
			}
			break;
		case 69:
			clearAll();
			clearAttackCounter();
			velocityX = 12800;
			if (hasTierOneWeapon())
			{
				playFacingAnim(58, -1);
			}
			else if (hasTierTwoWeapon())
			{
				playFacingAnim(98, -1);
			}
			break;
		case 70:
			chooseReloadWalkAnim();
			break;
		case 71:
			// Records the state the hero died in before zeroing health.
			prevState = this.state;
			stats[4] = 0;
			break;
		case 72:
			clearAll();
			playFacingAnim(3, -1);
			break;
		case 73:
			setAnimState(Actor.angleToDirection(MathUtil.atan2(path.x - x, path.y - y)));
			playFacingAnim(33, -1);
			break;
		}

		this.state = state;
	} // end of setHeroState

	public final void update(boolean locked)
	{
		// Per-frame order: timers first, then sprites. An active effect or a pause stops the rest.
		// Automatic reload, projectile hits, targeting, fuel, regen, heat and healing follow, then
		// the state handler, and applyVelocity comes last.
		tickCooldown();

		if (Hero.comboTimer > 0)
			--Hero.comboTimer;
		if (Hero.slowTimer > 0)
			--Hero.slowTimer;
		if (Hero.stunTimer > 0)
			--Hero.stunTimer;

		updateShoot();

		prevY = this.y;

		if (stats[36] > 0)
			--stats[36];
		if (stats[37] > 0)
			--stats[37];

		if (!isHidden())
		{
			if (sprite != null)
				sprite.update(GameScreen.deltaMs);
			if (overlay != null)
				overlay.update(GameScreen.deltaMs);
			if (auxSprite != null)
				auxSprite.update(GameScreen.deltaMs);
		}

		// While a screen effect is active only timers and sprites advance.
		if (GameScreen.activeEffect != null && GameScreen.activeEffect.isActive())
		{
			return;
		}

		if (path != null)
		{
			path.advance();

			if (!path.isActive())
			{
				path = null;
			}
		}

		// With input disabled, the movement key is dropped each frame.
		if (!ready)
			GameEngine.clearKey(
				16350);

		if (--cooldown <= 0)
			cooldown = 0;

		if (--invulnTimer <= 0)
			invulnTimer = 0;

		// Skipped when locked and not selectable, or when the game is paused.
		if ((locked && !isSelectable()) || GameScreen.paused)
			return;

		stats[35] = -1;
		if (!isUnarmed() && !hasHeatWeapon())
		{
			// Idle in state 2 or 6 without a target, with reserve and a partly empty clip, the
			// reload starts after 32 frames in a row. An empty clip with reserve reloads at once
			// outside the listed states.
			boolean reloadDue = (state == 2 || state == 6) && aimTarget == null
					&& getSlotReserve() > 0 && getSlotAmmo() < getSlotCapacity();

			boolean outOfAmmo = state != 0 && state != 69 && state != 70 && state != 38
					&& state != 71 && state != 18 && state != 5
					&& state != 34 && getSlotReserve() > 0 && getSlotAmmo() <= 0;

			// idle with a partly empty clip reloads after a short delay
			if (reloadDue)
			{
				reloadDue = ++Hero.reloadWait >= 32;
			}
			else
			{
				Hero.reloadWait = 0;
			}
			if (reloadDue || outOfAmmo)
			{
				GameScreen.playSoundEffect(19);

				// In state 61 the clip refills instantly. Elsewhere state 69 starts, with a
				// countdown from costTable column 2.
				if (state != 61)
				{
					dx = 0;
					dy = 0;
					prevState = 2;
					setHeroState(69);
					stats[31] = GameData.costTable[slot * 5 + 2];
				}
				else
					reloadClip();
			}
		}

		// Outside the listed states, each projectile not in state 2 whose stats[0] is 3 and that
		// overlaps the hero's hit box deals its base damage. Setting it to state 2 makes it hit
		// only once.
		if (state != 61 && state != 20 && state != 18
				&& state != 19 && !isHeld() && state != 71
				&& state != 89 && state != 72 && !isFrozen())
		{
			for (int i = 0; i < GameScreen.projectileCount; i++)
			{
				Actor other;
				if ((other = GameScreen.projectiles[i]) == null)
				{
					continue;
				}
				if (other.state != 2 && other.stats[0] == 3
						&& GameScreen.overlaps(other, hitBox))
				{
					takeDamage(other, ObjectLogic.baseDamage(other.stats[0]), 0);
					other.state = 2;
				}
			}
		}

		if ((state != 2 || state == 2 && isPlayingAnim(-1)) && state != 6 && state != 7 && state != 60)
		{
			GameScreen.hud.clearHudTarget();
		}

		// Targeting runs only for armed non-heat weapons with ammo, outside the listed states.
		if (state != 0 && state != 5 && state != 18 && state != 36
				&& state != 25 && state != 26 && state != 27
				&& state != 28 && state != 29 && state != 30
				&& state != 31 && state != 32 && state != 33
				&& state != 20 && getSlotTotal() > 0 && !isUnarmed()
				&& !hasHeatWeapon())
		{
			if (aimTarget != null && !aimTarget.insideView(0)
					|| aimTarget == null
					|| !canTarget(aimTarget))
			{
				lockedTarget = -1;
			}
			if (lockedTarget != -1)
			{
				aimAngle = angleTo(aimTarget, 0, 0);
			}
			else
			{
				Actor previous = null;
				if (aimTarget != null)
				{
					previous = aimTarget;
				}
				else
				{
					GameScreen.hud.clearHudTarget();
				}
				// The current target is dropped while isPlayingAnim(-1) is false, or once it
				// leaves view or canTarget refuses it.
				if (!hasNoAnim() || aimTarget != null
						&& (!aimTarget.insideView(0) || !canTarget(aimTarget)))
				{
					aimTarget = null;
				}
				// Scans for the nearest candidate within 320 pixels. A random angle test can
				// reject a candidate in a frame, and a new one replaces the target only under the
				// same conditions that drop it.
				int bestDist = 320;
				for (int i = 0; i < GameScreen.actorCount; i++)
				{
					Actor candidate;
					if ((candidate = GameScreen.actors[i]) != null && canTarget(candidate))
					{
						int dist = GameScreen.pixelDistance(candidate.x, candidate.y, x, y);
						int result;
						if (dist > bestDist)
						{
							result = -1;
						}
						else
						{
							int maxAngle = MathUtil.randomAngle(180);
							scanAim = angleTo(candidate, 0, 0);
							result = MathUtil.atan2(MathUtil.randomSigned(0), MathUtil.randomSigned(0)) > maxAngle
									? -1 : dist;
						}

						if (result != -1 && (!hasNoAnim() || aimTarget == null
								|| !canTarget(aimTarget)))
						{
							aimTarget = candidate;
							bestDist = result;
							aimAngle = scanAim;
						}
						if (aimTarget == candidate)
						{
							aimAngle = scanAim;
						}
					}
				}
				// A change of target clears the HUD selection.
				if (aimTarget != null && previous != aimTarget)
				{
					GameEngine.clearHudSelection();
				}
			}
		} else
		{
			if (isNotDying())
			{
				aimTarget = null;
			}
		}
		hideIndicator();
		// Rage mode refills 100 fuel a frame, or 200 while shooting at a target. Example: one
		// 32000 rage hit takes 320 idle frames to earn back.
		if (rageMode && stats[12] < 96000)
		{
			if (state == 38 && aimTarget != null)
			{
				addFuel(200);
			}
			else
			{
				addFuel(100);
			}
		}
		updateHealthRegen();
		// Heat changes only once stats[15] has counted below 0: +2 a frame in state 43 and -1
		// otherwise.
		if (hasHeatWeapon() && --stats[15] < 0)
		{
			if (state == 43)
				addHeat(2);
			else
				addHeat(-1);
		}
		autoUseHealItem();
		// Zeroed so that, if it is still 0 after the handler, it takes the position after this
		// frame's moves.
		prevY = 0;
		switch (state)
		{
		case 0:
			updateInit();
			break;
		case 2:
			updateStand();
			break;
		case 3:
			updateWalk();
			break;
		case 5:
			updateSlide();
			break;
		case 6:
			updateAiming();
			break;
		case 7:
			updateJump();
			break;
		case 18:
			updateRecover();
			break;
		case 19:
			updateAttackMove2();
			break;
		case 20:
			if (isAnimFinished())
				setHeroState(2);
			break;
		case 25:
			updateClimbUpStart();
			break;
		case 26:
		case 29:
		case 32:
			updateArc();
			break;
		case 27:
			updateClimbUpEnd();
			break;
		case 28:
			updateClimbDownStart();
			break;
		case 30:
			updateClimbDownEnd();
			break;
		case 31:
			updateHopStart();
			break;
		case 33:
			updateHopEnd();
			break;
		case 34:
			updateRageAttack();
			break;
		case 36:
			updateSpawnPickup();
			break;
		case 38:
			updateShooting();
			break;
		case 42:
			updateCast();
			break;
		case 43:
			updateCastLoop();
			break;
		case 44:
			if (isAnimFinished())
				setHeroState(2);
			break;
		case 45:
			updateMelee();
			break;
		case 60:
			updateBlock();
			break;
		case 61:
			updateStunned();
			break;
		case 69:
			updateReload();
			break;
		case 70:
			updateReloadWalk();
			break;
		case 71:
			updateDeath();
			break;
		case 73:
			updateFollowPath();
			break;
		default:
			break;
		}
		// State 61 moves through decelerate in updateStunned instead.
		if (state != 61)
			applyVelocity();
		if (prevY == 0)
			prevY = this.y;
	} // end of update
	// Perk 0: the damage of the player's weapons raised by the perk's upgrade (perks 1 to 3: perkOneBonus to
	// perkThreeBonus).
	public static int perkZeroBonus(int baseValue)
	{
		// Example: base 50 with upgrade 20 gives 50 * 120 / 100 = 60; without perk 0 the base is
		// returned.
		int scaledValue = baseValue;

		if (GameScreen.player.perk == 0)
		{
			int upgradeLevel = ShopLogic.getUpgradeLevel(
				0, 2);
			int upgradeBonus = ShopLogic.getStatTable(
				0, upgradeLevel, 5);

			scaledValue = (scaledValue * (100 + upgradeBonus)) / 100;
		}

		return scaledValue;
	} // end of perkZeroBonus

	// While the input is off (the player stands on a jump pad), the moves are dropped each frame (see update).
	final void setInputEnabled(boolean enabled)
	{
		ready = enabled;
	} // end of setInputEnabled

	// Whether the selected weapon is among the weapons that the player carries.
	public final boolean hasHeldItem()
	{
		return findSlotOf(slot) != -1;
	} // end of hasHeldItem

	public final boolean isAlive()
	{
		// True while health stats[4] is above 0; takeDamage and updateDeath leave it at 0 on
		// death.
		return stats[4] > 0;
	} // end of isAlive
} // class Hero
