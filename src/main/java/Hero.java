final class Hero extends Actor
{
	// === Fields ===
	public static int[] scrollBounds = new int[4];
	Actor target2;
	Actor carrier;
	Actor leader;
	int slot;
	int stance;
	int prevY;
	private int cooldown;
	private int aimAngle;
	private int scanAim;
	private int boost;
	private int chargeTime;
	private int fireHoldCount;
	private int attackPhase;
	private int startX;
	private int startY;
	private int midX;
	private int arcY;
	private int landX;
	private int landY;
	private int arcStep;
	private int arcSteps;
	private int kickX;
	private int kickY;
	// Counters and misc
	private int difficulty;
	private int lastAim;
	private int controlMode;
	public int invulnTimer;
	static int savedX;
	static int savedY;
	private static int hitStreak;
	private static int lockedTarget = -1;
	// 12 weapon slots: id, loaded ammo, reserve ammo
	private int[] slots = new int[36];
	// The enemy that holds the player (Actor.holdPlayer sets it; the grab marker, Actor.updateGrab, follows it).
	Actor grabbedBy;
	static int comboBonus;
	private static int buffTimer;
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
	private boolean ready = true;
	private boolean canAttack = true;
	private boolean frozen;
	private static boolean rageMode = false;

	// === Methods ===
	public static void updatePath()
	{
		GameScreen.cameraLock = null;
		applyMoves();
	} // end of updatePath

	public static void applyMoves()
	{
		scrollBounds[0] = 0;
		scrollBounds[1] = 0;
		scrollBounds[2] = GameScreen.mapDimensions[2];
		scrollBounds[3] = GameScreen.mapDimensions[3];
	} // end of applyMoves

	final void tryLink(Actor actor, boolean update)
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
	} // end of tryLink

	private void setCooldown(int val)
	{
		if (cooldown <= 0 && val > 0)
		{
			cooldown = val;
		}
	} // end of setCooldown

	final void centerX(int val)
	{
		if (invulnTimer <= 0 && val > 0)
			invulnTimer = val;
	} // end of centerX

	public final int getBuff6Value()
	{
		return stats[12];
	} // end of getBuff6Value

	public final void setFuel(int val)
	{
		stats[12] = val;

		if (stats[12] >= 96000)
			stats[12] = 96000;
	} // end of setFuel

	private void addFuel(int amount)
	{
		stats[12] += amount;

		if (stats[12] >= 96000)
			stats[12] = 96000;
	} // end of addFuel

	private void updateAttackMove()
	{
		switch (controlMode)
		{
		case 0:
			if (rageMode && stats[12] >= 32000)
				setState2(34); // to rage state 34
			break;
		case 1:
			if (stats[24] > 0)
			{
				if (isMoving())
				{
					setState2(36);
				}
			}
			break;
		} // end of switch
	} // end of updateAttackMove

	public static boolean isRageMode()
	{
		return rageMode;
	} // end of isRageMode

	public final void addMeter(int val)
	{
		stats[24] += val;
	} // end of addMeter

	public final int getMeter()
	{
		return stats[24];
	} // end of getMeter

	public final void accumulateRegen(int val)
	{
		stats[26] += val;
		stats[27] = stats[26] / 48;

		if (stats[27] == 0)
		{
			stats[27] = 1;
		}
	} // end of accumulateRegen

	private void updateIdle2()
	{
		if (state == 71 || stats[4] == 0)
		{
			return;
		}

		if (stats[4] < stats[3] && MathUtil.frameTicks % 16 == 0)
		{
			int vitalityUpgradeBonus = 0;

			if (GameScreen.player.difficulty == 4)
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
			stats[27] = stats[26] > vitalityUpgradeBonus ? stats[27] : stats[26];
		}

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
	} // end of updateIdle2

	public static int levelOneBonus(
		int baseValue)
	{
			int scaledValue = 0;

		if (GameScreen.player.difficulty == 1)
		{
			int currentItemAmount = (ShopLogic.getUpgradeLevel(
				1, 2));
			int upgradeBonus = (ShopLogic.getStatTable(
				1, currentItemAmount, 5));

			scaledValue = (baseValue * upgradeBonus) / 100;
		}

		return scaledValue;
	} // end of levelOneBonus

	public static int levelTwoBonus(
		int baseValue)
	{
		int scaledValue = baseValue;

		if (GameScreen.player.difficulty == 2)
		{
			int upgradeLevel = ShopLogic.getUpgradeLevel(
				2, 2);
			int upgradeBonus = ShopLogic.getStatTable(
				2, upgradeLevel, 5);

			scaledValue = (scaledValue * (100 + upgradeBonus)) / 100;
		}

		return scaledValue;
	} // end of levelTwoBonus

	public static int levelThreeBonus(
		int baseValue)
	{
		int scaledValue = baseValue;

		if (GameScreen.player.difficulty == 3)
		{
			int upgradeLevel = ShopLogic.getUpgradeLevel(
				3, 2);
			int upgradeBonus = ShopLogic.getStatTable(
				3, upgradeLevel, 5);

			scaledValue = (scaledValue * (100 + upgradeBonus)) / 100;
		}

		return scaledValue;
	} // end of levelThreeBonus

	public final void setStateInternal(int level)
	{
		difficulty = level;
		GameScreen.lastLevelMode = level;
	} // end of setStateInternal

	private boolean hasNoLevel()
	{
		return difficulty == -1;
	}

	private boolean hasNoBonus()
	{
		return boost == -1;
	}

	private void updateLink2()
	{
		if (stats[4] == 0 || stats[4] > stats[3] / 4)
		{
			return;
		}

		int totalItems = 0;

		for (int res = 0; res <= 3; res++) {
			totalItems += GameScreen.ammo[res];
		}

		if (totalItems == 0) {
			return;
		}

		boolean usedItem = true;
		int healAmount = 0;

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
			centerX(ShopLogic.getTableEntry(
				3, 0, 3));
		}
		else
		{
			usedItem = false;
		}

		if (stats[4] >= stats[3])
		{
			stats[4] = stats[3];
		}

		if (usedItem)
		{
			GameScreen.playSoundEffect(19);
		}
	} // end of updateLink2

	public final boolean hasBuff5()
	{
		return getStat(5) > 0;
	} // end of hasBuff5

	public final boolean findTarget()
	{
		return getStat(6) > 0;
	}

	public final boolean canAct()
	{
		return getStat(7) > 0;
	}

	public final int getBuff6ValueScaled()
	{
		return MathUtil.toWorldScale(getStat(6));
	} // end of getBuff6ValueScaled

	public final void pickAnim()
	{
		try
		{
			int currentReference = this.slot;

			for (int index = 0; index <= 11; ++index)
			{
				selectSlot(index);

				int targetSlotIndex = findSlotOf(this.slot);
				int extraAmmo = 0;

				if (targetSlotIndex == -1)
				{
					targetSlotIndex = findFreeSlot();
				}
				else
				{
					extraAmmo = getSlotTotal();
				}

				setSlotReserve2(this.slot, targetSlotIndex);

				if (extraAmmo > 0)
				{
					tryAdd(this.slot, extraAmmo);
				}
			}

			if (currentReference != -1)
			{
				selectSlot(currentReference);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	} // end of pickAnim

	public final void selectSlot(int code)
	{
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
		controlMode = newMode;

		switch (controlMode)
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
		return controlMode == 0;
	} // end of isIdle

	public final boolean isMoving()
	{
		return controlMode == 1;
	} // end of isMoving

	public final int getCurrentSlot()
	{
		return slot;
	} // end of getCurrentSlot

	public final boolean isDeadState()
	{
		return slot == -1;
	} // end of isDeadState

	public final boolean hasFlag100()
	{
		return slot == 0
					|| slot == 1
					|| slot == 2
					|| slot == 3;
	} // end of hasFlag100

	public final boolean hasFlag20()
	{
		return slot == 4
					|| slot == 5
		            || slot == 6
					|| slot == 7;
	} // end of hasFlag20

	public final boolean needsRest()
	{
		return slot == 8
				    || slot == 9
					|| slot == 10
					|| slot == 11;
	} // end of needsRest

	public final int findFreeSlot()
	{
		for (int i = 0; i < 12; ++i)
			if (slots[i * 3] == -1)
				return i;
		return -1;
	} // end of findFreeSlot

	public final int findSlotOf(int id)
	{
		for (int i = 0; i < 12; ++i)
			if (id == slots[i * 3])
				return i;
		return -1;
	} // end of findSlotOf

	public final void setSlotReserve2(int id, int index)
	{
		int oldSlot = slot;

		selectSlot(id);
		this.slots[index * 3] = id;
		this.slots[index * 3 + 1] = getSlotCapacity();
		this.slots[index * 3 + 2] = GameData.costTable[this.slot * 5 + 4]
				         - getSlotCapacity();

		selectSlot(oldSlot);
	} // end of setSlotReserve2

	private int tryStep(int id)
	{
		for (int i = 0; i < 12; ++i)
			if (id == this.slots[i * 3])
				return i;
		return -1;
	} // end of tryStep

	private int getSlotCapacity()
	{
		return GameData.costTable[slot * 5];
	} // end of getSlotCapacity

	public static int getItemReward(int item)
	{
		item = ShopLogic.clampSlot(item);

		if (!ShopLogic.isTierOne(item) && !ShopLogic.isTierTwo(item))
			return 0;

		int itemCategory = ShopLogic.getItemCategory(item);

		return GameScreen.rewardTable[itemCategory];
	} // end of getItemReward

	public final int getSlotSpeed()
	{
		return GameData.costTable[slot * 5 + 1];
	} // end of getSlotSpeed

	public final int getSlotAmmo()
	{
		int findStep = tryStep(this.slot);

		return this.slots[findStep * 3 + 1];
	} // end of getSlotAmmo

	public final int getSlotReserve()
	{
		int index = tryStep(this.slot);

		return this.slots[index * 3 + 2];
	} // end of getSlotReserve

	public final int getSlotTotal()
	{
		return getSlotAmmo() + getSlotReserve();
	} // end of getSlotTotal

	public final void setSlotAmmo(int id, int val)
	{
		int index = tryStep(id);

		this.slots[index * 3 + 1] = val;
	} // end of setSlotAmmo

	public final void setSlotReserve(int id, int val)
	{
		int index = tryStep(id);

		this.slots[index * 3 + 2] = val;
	} // end of setSlotReserve

	private void addSlotAmmo(int id, int val)
	{
		int index = tryStep(id);

		this.slots[index * 3 + 1] += val;
	} // end of addSlotAmmo

	public final void tryAdd(int id, int delta)
	{
		int index = tryStep(id);

		this.slots[index * 3 + 2] += delta;
	} // end of tryAdd

	public final void restart()
	{
		clearAll();
		updateNeighbours();
		setState2(2);
	} // end of restart

	public final void resetToStart()
	{
		restart();
	} // end of resetToStart

	// === Input methods ===
	private static boolean updateFire()
	{
		if (GameEngine.isKeyPressed(
			16416))
		{
			return true;
		}

		return false;
	}

	private boolean pollFirePress()
	{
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
	public static int isBusy() { return savedY; }

	static int hasCooldown()
	{
		int cooldownTime = 0;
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
	} // end of hasCooldown

	static boolean hasComboBonus()
	{
		return buffTimer > 0;
	} // end of hasComboBonus

	static void setKick(int bonus, int duration)
	{
		Hero.comboBonus = bonus;
		buffTimer = duration;
	} // end of setKick

	final void addSlotSeven(int val)
	{
		setStat(7, val);
	}

	private static int classifyLevel(int code)
	{
		if (code > 1 && code < 134)
			return 0;
		else if (code > 137 && code < 152)
			return 1;
		else
			return 2;
	} // end of classifyLevel

	final int notFleeing()
	{
		return stats[34];
	}

	final int isTypeTwo()
	{
		return stats[35];
	}

	final int isTypeTwo2()
	{
		if (state == 26 || state == 29 || state == 32)
			return stats[34];

		return moveDirection();
	}

	private boolean isNotTargeting()
	{
		return checkReach(-1);
	}

	private boolean checkReach(int code)
	{
		return isAnimInRange(code, classifyLevel(code));
	}

	private void updateGroup()
	{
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

	public final void attackWith2(int code, int val)
	{
		int animCode = code;
		int animGroup = classifyLevel(animCode);
		int animId = resolveAnim(code, animGroup, stats[34]);

		if (animId > -1)
		{
			setAnim(animId, val);
		}
	} // end of attackWith2

	public final void resetState()
	{
		applyMoves();
		stats[19] = x;
		stats[20] = y;
		canAct = true;
		canAttack = true;
		clearAttackCounter();
		prevState = -1;
	} // end of resetState

	private void updateDone()
	{
		int bonusCode;
		GameScreen.pauseTimer = 80;
		resetState();
		stats[1] = -1;
		slowTimer = 0;
		setKick(0, 0);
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
		Hero hero = this;
		for (int i = 0; i < 36; ++i)
		{
			hero.slots[i] = -1;
		}
		hero.selectSlot(GameEngine.getLevelCode(0));
		if (!GameScreen.player.isDeadState())
		{
			int slotIndex;
			if ((slotIndex = GameScreen.player.findSlotOf(GameScreen.player.slot)) == -1)
			{
				slotIndex = GameScreen.player.findFreeSlot();
			}
			GameScreen.player.setSlotReserve2(GameScreen.player.slot, slotIndex);
			int startAmmo;
			if ((startAmmo = (bonusCode = GameEngine.getBonusCount(0)) == -2 ? (int)GameScreen.volumeTable[GameScreen.lastSlotA] : bonusCode == -1 ? -1 : GameEngine.getBonusCount(2)) > 0)
			{
				GameScreen.player.tryAdd(GameScreen.player.slot, startAmmo);
			}
		}
		GameScreen.player.restart();
		hero.setMode(GameEngine.getLevelCode(1));
		hero.setStateInternal(GameScreen.lastLevelMode);
		int savedBoost;
		hero.boost = savedBoost = GameScreen.savedCost;
		GameScreen.savedCost = savedBoost;
		Hero hero1 = hero;
		if (hero.hasNoLevel())
		{
			if (hero1.hasNoBonus())
			{
				hero1.stats[1] = -1;
			}
			else
			{
				hero1.stats[1] = 1;
			}
			hero1.stats[2] = 0;
		}
		else if (hero1.hasNoBonus())
		{
			hero1.stats[1] = GameData.positions[hero1.difficulty][0];
			hero1.stats[2] = GameData.positions[hero1.difficulty][1];
		}
		else
		{
			hero1.stats[1] = GameData.spriteIdsA[hero1.difficulty][0];
			hero1.stats[2] = GameData.spriteIdsA[hero1.difficulty][1];
		}
		hero.state = 2;
		hero.ready = true;
		hero.canAct = true;
		hero.stance = 3;
		for (int item = 0; item < 14; ++item)
		{
			ShopLogic.applyItemEffects(item);
		}
		if (GameScreen.ammo[7] > 0)
		{
			ShopLogic.addCount(7, -1);
			setKick(100, Integer.MAX_VALUE);
		}
		Hero hero2 = hero;
		if (GameScreen.ammo[8] > 0)
		{
			ShopLogic.addCount(8, -1);
			hero2.setStat(5, 1);
		}
		Hero hero3 = hero;
		if (GameScreen.ammo[9] > 0)
		{
			ShopLogic.addCount(9, -1);
			hero3.setStat(6, ShopLogic.getTableEntry(9, 0, 2));
		}
		Hero hero4 = hero;
		if (GameScreen.ammo[10] > 0)
		{
			ShopLogic.addCount(10, -1);
			hero4.setStat(7, ShopLogic.getTableEntry(10, 0, 2));
		}
	} // end of updateDone

	private void updateRise()
	{
		velocityX = 12800;
		boolean fire = pollFirePress();

		if (getSlotTotal() <= 0 && !isDeadState())
		{
			fire = updateFire();
		}

		if (fire)
		{
			if (!isDeadState())
			{
				GameEngine.clearKey(16416);
				tryAttack(state);
			}
		}
		else if (GameEngine.isKeyHeld(16350))
		{
			GameScreen.hud.clearHudTarget();
			clearAttackCounter();

			if (GameEngine.isKeyReleased(16350))
			{
				updateGroup();
				setState2(5);
				return;
			}

			if (tryTrigger(neighbours[8]))
			{
				updateGroup();
				attackWith2(33, -1);
				setState2(3);
			}
		}
		else if (!GameEngine.isKeyPressed(524288) && GameEngine.isKeyPressed(1))
		{
			updateAttackMove();
		}

		if (target2 != null)
		{
			setState2(6);
		}
	} // end of updateRise

	private int getMoveBase(int baseSpeed)
	{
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
				ObjectLogic.updateFrame(target, 0);

				if (GameScreen.pointInRect(x, y, target.bounds3) && !ObjectLogic.isDisabled(target))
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
			baseSpeed /= 5;
		}
		if (baseSpeed != 0)
		{
			baseSpeed += getBuff6ValueScaled();
		}
		return baseSpeed;
	} // end of getMoveBase

	private int getMoveBase2()
	{
		if (state == 7 || state == 70)
			return getMoveBase(1536);
		else
			return getMoveBase(2048);
	} // end of getMoveBase2

	final void updateLinks(boolean collision)
	{
		frozen = collision;
	} // end of updateLinks

	private void moveWithCollision()
	{
		ObjectLogic.updateFrame(this, 1);
		int nextX = x;
		int nextY = y;
		boolean xBlocked = false;
		boolean yBlocked = false;

		if (bounds2[0] != bounds2[2])
		{
			if (dx != 0)
			{
				if (dx > 0)
				{
					nextX = bounds2[2] + dx + accelX;
					xBlocked = nextX >> 8 >= scrollBounds[2];
				}
				else
				{
					nextX = bounds2[0] + dx + accelX;
					xBlocked = nextX >> 8 <= scrollBounds[0];
				}
			}

			if (dy != 0)
			{
				if (dy > 0)
				{
					nextY = bounds2[3] + dy + accelY;
					yBlocked = nextY >> 8 >= scrollBounds[3];
				}
				else
				{
					nextY = bounds2[1] + dy + accelY;
					yBlocked = nextY >> 8 <= scrollBounds[1];
				}
			}
		}
		else
		{
			nextX += dx + accelX;
			nextY += dy + accelY;
		}

		int rightTile = nextX >> 8;
		int bottomTile = nextY >> 8;
		int tileTop = ShopLogic.getTileAt(rightTile, bounds2[1] >> 8);
		boolean blockRight = xBlocked || isBlocked(tileTop);
		int tileBottom = ShopLogic.getTileAt(rightTile, bounds2[3] >> 8);
		boolean blockRight2 = blockRight || isBlocked(tileBottom);
		int tileLeft = ShopLogic.getTileAt(bounds2[0] >> 8, bottomTile);
		boolean blockBottom = yBlocked || isBlocked(tileLeft);
		int tileRight = ShopLogic.getTileAt(bounds2[2] >> 8, bottomTile);
		boolean blockBottom2 = blockBottom || isBlocked(tileRight);
		int tileMid = ShopLogic.getTileAt((bounds2[2] + bounds2[0]) >> 9, bottomTile);
		boolean blockBottom3 = blockBottom2 || isBlocked(tileMid);

		if (blockRight2 || blockBottom3)
		{
			int localDx = this.dx;
			int localDy = this.dy;

			if (blockRight2 && localDx != 0)
			{
				if (localDy == 0)
				{
					stopX();
				}
				else
				{
					stopX();
				}
			}
			else if (blockBottom3 && localDy != 0)
			{
				stopY();
			}

			if (blockRight2 && blockBottom3)
			{
				clearAll();
			}

			if (!frozen)
			{
				if (blockRight2)
				{
					this.dx = 0;
				}
				if (blockBottom3)
				{
					this.dy = 0;
				}
			}
		}
	} // end of moveWithCollision

	private boolean isBlocked(int terrainCode)
	{
		return !tryTrigger(terrainCode & ~0x80);
	} // end of isBlocked

	private boolean handleInput(int state)
	{
		boolean moveHeld = GameEngine.isKeyHeld(16350);

		if (this.state == 14 && (GameEngine.isKeyHeld(4112)
				|| GameEngine.isKeyHeld(8256)))
		{
			moveHeld = true;
		}

		if (moveHeld)
		{
			clearAttackCounter();

			if (tryTrigger(neighbours[8]))
			{
				dx = 0;
				dy = 0;

				int moveX = getMoveBase2();
				int moveY;

				if (this.state != 7 && this.state != 70)
				{
					moveY = getMoveBase(2048);
				}
				else
				{
					moveY = getMoveBase(1536);
				}

				// diagonal moves are scaled by about 1/sqrt(2)
				if (GameEngine.isKeyHeld(2) || (GameEngine.isKeyHeld(1028)
						&& GameEngine.isKeyHeld(4112)))
				{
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

				if (this.state == 14)
				{
					stopY();
				}

				if (this.state != 14)
				{
					moveWithCollision();
				}
				if (dx == 0 && dy == 0)
				{
					updateGroup();
				}
				else
				{
					setAnimState(ObjectLogic.getDirection(dx, dy));
				}
				if (this.state != 7)
				{
					if (this.state == 70)
					{
						chooseHurtAnim();
					}
					else
					{
						chooseIdleAnim();
					}
				}
			}

			return true;
		}
		else
		{
			clearAll();
			setState2(state);
			return false;
		}
	} // end of handleInput

	private void updateRecover()
	{
		ObjectLogic.updateFrame(this, 2);

		if (!GameEngine.isEmptyRect(super.bounds4) && target2 != null)
		{
			target2.pushBack(this);
			GameScreen.playSoundEffect(23);
		}

		if (isAnimFinished())
		{
			GameScreen.hud.clearHudTarget();
			setState2(2);
			target2 = null;
		}
	} // end of updateRecover

	private void updateHurt()
	{
		ObjectLogic.updateFrame(this, 2);

		if (!GameEngine.isEmptyRect(super.bounds4))
		{
			GameScreen.playSoundEffect(40);

			if (!GameScreen.cheatInvincible)
			{
				addFuel(-32000);
			}

			if (target2 != null)
			{
				GameEngine.spawnEffect(target2.x, target2.y);
			}
			else
			{
				GameEngine.spawnEffect(x, y);
			}
		}

		if (isAnimFinished())
		{
			setState2(2);
		}

	} // end of updateHurt

	private void updateSpawnPickup()
	{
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

			actor.setTimer(getLayer() - 1);
			setState2(2);
		}
	} // end of updateSpawnPickup

	private void tryCounterAttack()
	{
		if (hasFlag100())
		{
			attackWith2(53, -1);
			return;
		}

		if (needsRest())
		{
			attackWith2(88, -1);
			return;
		}
	} // end of tryCounterAttack

	private void updateJump()
	{
		velocityX = 12800;
		handleInput(6);

		if (target2 != null)
		{
			faceTowards(target2);
			tryCounterAttack();
		}

		if (updateFire())
			tryAttack(6);

		chargeTime += MathUtil.deltaMs;

		if (chargeTime < 1500 && insideView(3))
			return;

		setState2(3);
	} // end of updateJump

	private void chooseIdleAnim()
	{
		if (isDeadState())
		{
			attackWith2(33, -1);
		}
		else if (hasFlag100())
		{
			attackWith2(38, -1);
		}
		else if (hasFlag20())
		{
			attackWith2(113, -1);
		}
		else if (needsRest())
		{
			attackWith2(93, -1);
		}
	} // end of chooseIdleAnim

	private void updateGuard()
	{
		velocityX = 12800;
		handleInput(2);

		if (pollFirePress() && !isDeadState())
		{
			tryAttack(2);
		}
	} // end of updateGuard

	private void updateSlide()
	{
		if (sprite.isFinished())
		{
			GameScreen.pendingState = 7;
			setState2(2);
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

		if (target != null && target.type == 4 && target.isSpecialBehaviour())
		{
			dx += target.dx / 2;
			dy += target.dy / 2;
		}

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
		return needsRest() ? 1 : 0;
	} // end of getSpawnType

	private boolean isTargetable2(Actor obj)
	{
		int dist = GameScreen.distance(obj, this);
		boolean specialCheck = (obj.type == 19 && obj.sprite != null
				&& this.dx == 0 && this.dy == 0)
				|| (obj.type == 1 && obj.canBeHit())
				|| (obj.type == 22 && obj.canAttack())
				|| (obj.type == 39 && obj.isVulnerable());

		if (!specialCheck
				|| ObjectLogic.isDisabled(obj)
				|| (!isInRange2(obj) && dist > 60)
				|| Actor.collides(this, obj, 0))
		{
			return false;
		}

		return true;
	} // end of isTargetable2

	private boolean isInRange2(Actor obj)
	{
		int worldAngle = MathUtil.atan2(
			obj.x - this.x,
			obj.y - this.y
		);

		return Actor.isFacing(stats[34], worldAngle);
	} // end of isInRange2

	public void faceTowards(Actor target)
	{
		if (target == null)
		{
			return;
		}

		int targetX = target.x;
		int targetY = target.y;

		int nextX = targetX;
		int nextY = targetY;

		setAnimState(
			ObjectLogic.getDirection(nextX - this.x, nextY - this.y)
		);
	} // end of faceTowards

	final boolean isNotDying()
	{
		return state != 17 && state != 18 && state != 89;
	} // end of isNotDying

	private void updateAttackTarget()
	{
		int hurtAnimId;
		if (hasFlag100())
		{
			hurtAnimId = 18;
		}
		else if (needsRest())
		{
			hurtAnimId = 83;
		}
		else
		{
			hurtAnimId = 18;
		}

		attackWith2(hurtAnimId, -1);
	} // end of updateAttackTarget

	private void tryAttack(int prevState)
	{
		if (!this.canAct)
			return;

		if (this.getSlotTotal() <= 0 && !isDeadState())
		{
			this.clearAll();
			this.setState2(45);
			return;
		}

		if (this.getSlotAmmo() <= 0)
			return;

		if (hasFlag20())
		{
			if (!hasMana())
			{
				this.clearAll();
				this.setState2(42);
				return;
			}
			else
			{
				GameScreen.playSoundEffect(
					19);
				return;
			}
		}

		if (prevState != 38)
			this.prevState = prevState;

		if (this.target2 == null)
		{
			if (!this.canAttack)
				return;

			this.clearAll();
			this.state = 38;
			this.velocityX = 12800;
			this.aimAngle = ObjectLogic.getFrameOffset(this.stats[34]);

			this.updateAttackTarget();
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
			this.updateAttackTarget();
		}

		lastAim = aimAngle;
	} // end of tryAttack

	private void updateAttackStep2()
	{
		for (int i = 0; i < GameScreen.actorCount; ++i)
		{
			Actor victim = GameScreen.actors[i];

			if (!GameUtil.isSpecialType(victim.type)
				&& victim.type != 39
				|| ObjectLogic.isDisabled(victim)
				|| !Actor.canSee(victim, this))
			{
				continue;
			}

			ObjectLogic.updateFrame(victim, 0);

			if (GameEngine.isEmptyRect(victim.bounds3)
				|| !ShopLogic.rectsOverlap(victim.bounds3, super.bounds4))
			{
				continue;
			}

			int dmg = 10;
			int bonus = 17;
			int bonusTime = -1;

			boolean knockBack = MathUtil.random(
				0, 101) < 5;

			if (hasFlag20())
			{
				bonus = 19;
				bonusTime = 3;

				dmg = levelThreeBonus(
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
				victim.attackWith(dmg, bonus);
			}
			else if (victim.type == 39)
			{
				victim.takeDamage(0, 0, dmg,
					17, -1);
			}

			if (bonus == 17)
			{
				GameScreen.playSoundEffect(23);
			}
		}
	} // end of updateAttackStep2

	private void updateDie()
	{
		ObjectLogic.updateFrame(this, 2);

		if (!GameEngine.isEmptyRect(super.bounds4))
		{
			updateAttackStep2();
			GameScreen.playSoundEffect(23);
		}

		if (isAnimFinished())
			setState2(2);
	} // end of updateDie

	public final boolean isCasting()
	{
		return state == 42 || state == 43 || state == 44;
	} // end of isCasting

	public final boolean hasMana()
	{
		return stats[14] >= hasCooldown();
	} // end of hasMana

	public final int getMana()
	{
		return stats[14];
	} // end of getMana

	private void addMana(int val)
	{
		stats[14] += val;

		if (hasMana())
		{
			stats[15] = 48;
			stats[14] = hasCooldown();
			return;
		}

		if (stats[14] < 0)
		{
			stats[14] = 0;
		}
	} // end of addMana

	private void updateCast()
	{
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

		if (isAnimFinished())
		{
			setState2(43);
		}
	} // end of updateCast

	private void updateCastLoop()
	{
		if (MathUtil.frameTicks % 10 == 0)
		{
			GameScreen.playSoundEffect(39);
		}

		updateAttackStep2();

		if (isAnimFinished())
		{
			if (!hasMana() && pollFirePress())
			{
				setState2(43);
				return;
			}
			setState2(44);
		}
	} // end of updateCastLoop

	private void chooseAttackAnim()
	{
		if (hasFlag100())
		{
			attackWith2(13, -1);
			return;
		}

		if (needsRest())
		{
			attackWith2(78, -1);
			return;
		}
	} // end of chooseAttackAnim

	private void updateAttack2()
	{
		if (target2 != null)
		{
			faceTowards(target2);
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
				setState2(5);
				return;
			}

			if (tryTrigger(neighbours[8]))
			{
				updateGroup();

				if (target2 != null && GameUtil.isSpecialType(target2.type))
				{
					setState2(7);
					return;
				}

				setState2(3);
				return;
			}

			return;
		}

		if (!GameEngine.isKeyPressed(524288)
				&& GameEngine.isKeyPressed(1))
		{
			updateAttackMove();
		}
	} // end of updateAttack2

	private void updateAttackStep()
	{
			if (checkReach(3))
			{
					setState2(2);
					this.attackPhase = 0;
					return;
			}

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
							setState2(this.prevState);
							this.prevState = -1;
					}

					this.attackPhase = 0;
					return;
			}

			if (this.attackPhase == 0)
			{
					if (target2 != null)
							this.lastAim = angleTo(target2, 0, 0);
					ObjectLogic.updateFrame(this, 2);

					if (!GameEngine.isEmptyRect(super.bounds4))
					{
							int shotAngle = this.lastAim;

							if (target2 != null && target2.type == 1)
							{
									shotAngle = MathUtil.atan2(GameScreen.hud.x - super.bounds4[0],
													GameScreen.hud.y - super.bounds4[1]);
									if (ShopLogic.rectsOverlap(super.bounds4, target2.bounds3))
											shotAngle = ObjectLogic.getFrameOffset(stats[34]);
							}

							if (target2 != null && !isInRange2(target2))
									shotAngle = ObjectLogic.getFrameOffset(stats[34]);

							Actor projectile;
							if (target2 != null && (target2.hasFlag(512) || hasFlag(512)))
									projectile = GameEngine.spawnProjectile(getSpawnType(), shotAngle, super.bounds4[0],
													super.bounds4[1], getLayer(), x, y, true, 0, flags | 512,
													target2);
							else
									projectile = GameEngine.spawnProjectile(getSpawnType(), shotAngle, super.bounds4[0],
													super.bounds4[1], getLayer(), x, y, true, 0, flags, target2);

							projectile.owner = this;

							addSlotAmmo(slot, -GameData.costTable[slot * 5 + 3]);

							this.attackPhase = 1;
					}
			}
	} // end of updateAttackStep

	public final void clearAttackCounter()
	{
		stats[36] = 0;
	} // end of clearAttackCounter

	final void takeDamage(Actor attacker, int amount, int damageType)
	{
		if (cooldown > 0 || amount <= 0)
			return;

		int reduced = amount;
		Hero hero = this;
		if (!hero.hasNoLevel())
		{
			int perkIndex;
			switch (hero.difficulty)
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
		Hero.hitStreak = 0;
		if (!GameScreen.cheatInvincible && invulnTimer <= 0 && !GameEngine.isSoundBlocked())
		{
			if (stats[7] > 0)
				stats[7] -= finalDamage;
			else
				stats[4] -= finalDamage;
		}
		GameScreen.playSoundEffect(20);
		if (stats[4] <= 0)
		{
			stats[4] = 0;
			setState2(71);
			ShopLogic.resetCounters();
			return;
		}
		Actor actor1 = this;
		boolean interrupt;
		if ((state == 3 || actor1.state == 5 || actor1.state == 69 || actor1.state == 70 
			|| actor1.state == 38) && damageType == 1)
		{
				interrupt = true;
		}
		else
		{
			interrupt = !(actor1.state == 69 || actor1.state == 70 || actor1.state == 3 || actor1.state == 5
				|| actor1.state == 34
				|| actor1.state == 36
				|| actor1.state == 38
				|| actor1.state == 42
				|| actor1.state == 44
				|| actor1.state == 45
				|| actor1.state == 60);
		}
		if (interrupt)
		{
			switch (damageType)
			{
			case 2:
			case 16:
				this.setState2(60);
				break;
			case 0:
			case 8:
			case 9:
			case 10:
				if (cooldown == 0)
					this.setState2(60);
				break;
			case 1:
			{
				int angle = MathUtil.atan2(x - attacker.x, y - attacker.y);
				dx = MathUtil.fromFixed(3072 * MathUtil.cos(angle));
				dy = MathUtil.fromFixed(3072 * MathUtil.sin(angle));

				this.setAnimState(((ObjectLogic.getDirection(dx, dy) + 4) % 8));
				this.setState2(61);
				break;
			}
			default:
				break;
			}
		}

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
		if (sprite.isFinished())
		{
			clearAll();
			setState2(20);
		}
	} // end of updateAttackMove2

	private void updateStunned()
	{
		if (this.decelerate(768))
		{
			clearAll();
			setState2(2);
		}
	} // end of updateStunned

	private void updateBlock()
	{
			if (sprite.isFinished()) {
					dx = 0;
					dy = 0;
					clearAttackCounter();
					setState2(2);
					return;
			}
	} // end of updateBlock

	private void chooseHurtAnim()
	{
		if (hasFlag100())
		{
			attackWith2(68, -1);
			return;
		}

		if (needsRest())
		{
			attackWith2(103, -1);
			return;
		}
	} // end of chooseHurtAnim

	private void dropCarried()
	{
		int capacity = getSlotCapacity();
		int total = capacity - getSlotAmmo();

		if (getSlotReserve() < total)
		{
			total = getSlotReserve();
		}

		tryAdd(slot, -total);
		addSlotAmmo(slot, total);
	} // end of dropCarried

	private void updateFadeOut()
	{
		handleInput(69);
		if (--stats[31] < 0)
		{
			dropCarried();
			setState2(2);
			overlay = null;
		}
	} // end of updateFadeOut

	private void updateEscape()
	{
			if (GameEngine.isKeyReleased(
					16350))
			{
					updateGroup();
					setState2(5);
					return;
			}

			if (GameEngine.isKeyHeld(16350))
			{
					updateGroup();
					setState2(70);
					return;
			}

			if (--stats[31] < 0)
			{
					dropCarried();
					this.setState2(2);
					overlay = null;
					return;
			}
	} // end of updateEscape

	private void updateSeek2()
	{
		if (steerTo(getMoveBase2(), GameScreen.deltaMs) == 1)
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

		attackWith2(33, -1);
	} // end of updateSeek2

	private void updateRegen2()
	{
		clearAll();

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
				centerX(ShopLogic.getTableEntry(4, 0, 3));
			}
			else if (GameScreen.ammo[5] > 0) {
				ShopLogic.addCount(5, -1);

				int amount = (stats[3] * ShopLogic.getTableEntry(5, 0, 2) / 100);
				stats[4] += amount;
				centerX(ShopLogic.getTableEntry(5, 0, 3));
			}
			else if (GameScreen.ammo[6] > 0) {
				ShopLogic.addCount(6, -1);

				int amount = (stats[3] * ShopLogic.getTableEntry(6, 0, 2) / 100);
				stats[4] += amount;
				centerX(ShopLogic.getTableEntry(6, 0, 3));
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
			Hero hero = this;
			ObjectLogic.clearFlag(this, 16);
			hero.setState2(2);
		}
		else
		{
			ShopLogic.resetSession();
		}
	} // end of updateRegen2

	public final boolean isHeld()
	{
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
		kickX = dirX;
		kickY = dirY;
	} // end of setFacing

	private void computeArc()
	{
		arcStep = 0;
		arcSteps = frameCount();
		startX = x;
		startY = y;
		int facing = stats[34];

		int tileX = MathUtil.fromFixed(x) / 20;
		int tileY = MathUtil.fromFixed(y) / 20;

		if (facing == 0)
		{
			do
				--tileY;
			while (ShopLogic.getTileFlags(tileX, tileY) != 12);
			landX = x;
			landY = MathUtil.toWorldScale(tileY * 20 + 10);
		}
		else if (facing == 2 || facing == 6)
		{
			tileX += kickX;
			tileY += kickY;
			landX = MathUtil.toWorldScale(tileX * 20 + 10);
			landY = MathUtil.toWorldScale(tileY * 20 + 10);
		}
		else
		{
			while (true)
			{
				int tileFlags = ShopLogic.getTileFlags(tileX, ++tileY);

				if (tileFlags == 1 || tileFlags == 12)
				{
					landX = x;
					landY = MathUtil.toWorldScale(tileY * 20 + 10);
					break;
				}
			}
		}

		midX = (startX + landX) / 2;
		arcY = (startY < landY ? startY : landY) - 5120;
	} // end of computeArc

	private void updateWaitA()
	{
		if (isAnimFinished())
		{
			setState2(26);
		}
	} // end of updateWaitA

	private void updateWaitB()
	{
		if (isAnimFinished())
		{
			setState2(2);
		}
	} // end of updateWaitB

	private void updateWaitC()
	{
		if (isAnimFinished())
		{
			setState2(29);
		}
	} // end of updateWaitC

	private void updateWaitD()
	{
		if (isAnimFinished())
		{
			setState2(2);
		}
	} // end of updateWaitD

	private void updateWaitE()
	{
		if (isAnimFinished())
		{
			setState2(32);
		}
	} // end of updateWaitE

	private void updateWaitF()
	{
		if (isAnimFinished())
		{
			setState2(2);
		}
	} // end of updateWaitF

	private void updateArc()
	{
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
			setTimer(70);
			setState2(27);
		}
		else if (state == 29)
		{
			ObjectLogic.clearFlag(this, 512);
			setTimer(20);
			setState2(30);
		}
		else if (state == 32)
			setState2(33);
	} // end of updateArc

	public final void setState2(int state)
	{
		switch (state)
		{
		case 2:
			if (isDeadState())
			{
				attackWith2(3, -1);
			}
			else if (hasFlag100())
			{
				attackWith2(8, -1);
			}
			else if (hasFlag20())
			{
				attackWith2(108, -1);
			}
			else if (needsRest())
			{
				attackWith2(73, -1);
			}

			clearAll();
			break;
		case 3:
			chooseIdleAnim();
			break;
		case 5:
			clearAll();
			attackWith2(63, 1);
			switch (stats[34])
			{
			case 0:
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
			if (target2 != null)
			{
				faceTowards(target2);
				tryCounterAttack();
			}
			break;
		case 18:
			attackWith2(48, 1);
			clearAll();
			break;
		case 19:
			attackWith2(-1, 1);
			clearAll();
			break;
		case 20:
			attackWith2(-1, 1);
			break;
		case 25:
			attackWith2(139, 1);
			clearAll();
			break;
		case 26:
			attackWith2(142, 1);
			computeArc();
			break;
		case 27:
			attackWith2(145, 1);
			break;
		case 28:
			attackWith2(139, 1);
			clearAll();
			break;
		case 29:
			attackWith2(142, 1);
			computeArc();
			break;
		case 30:
			attackWith2(145, 1);
			break;
		case 31:
			attackWith2(139, 1);
			clearAll();
			break;
		case 32:
			attackWith2(142, 1);
			computeArc();
			break;
		case 33:
			attackWith2(145, 1);
			break;
		case 34:
			attackWith2(148, 1);
			break;
		case 36:
			attackWith2(152, 1);
			break;
		case 42:
			attackWith2(118, 1);
			break;
		case 43:
			attackWith2(123, 1);
			break;
		case 44:
			attackWith2(128, 1);
			break;
		case 45:
			attackWith2(48, 1);
			break;
		case 60:
			clearAll();
		case 61:
			if (isDeadState())
			{
				attackWith2(43, 1);
			}
			else if (hasFlag100())
			{
				attackWith2(43, 1);
			}
			else if (hasFlag20())
			{
				attackWith2(43, 1);
			}
			else if (needsRest())
			{
				attackWith2(43, 1);
			}
			break;
		case 69:
			clearAll();
			clearAttackCounter();
			velocityX = 12800;
			if (hasFlag100())
			{
				attackWith2(58, -1);
			}
			else if (needsRest())
			{
				attackWith2(98, -1);
			}
			break;
		case 70:
			chooseHurtAnim();
			break;
		case 71:
			prevState = this.state;
			stats[4] = 0;
			break;
		case 72:
			clearAll();
			attackWith2(3, -1);
			break;
		case 73:
			setAnimState(Actor.angleToDirection(MathUtil.atan2(path.x - x, path.y - y)));
			attackWith2(33, -1);
			break;
		}

		this.state = state;
	} // end of setState2

	public final void update(boolean locked)
	{
		tickCooldown();

		if (Hero.buffTimer > 0)
			--Hero.buffTimer;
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

		if (!ready)
			GameEngine.clearKey(
				16350);

		Hero hero = this;
		if (--cooldown <= 0)
			hero.cooldown = 0;

		Hero hero8 = this;
		if (--invulnTimer <= 0)
			hero8.invulnTimer = 0;

		if ((locked && !isSelectable()) || GameScreen.paused)
			return;

		stats[35] = -1;
		Hero hero10 = this;
		if (!hero10.isDeadState() && !hero10.hasFlag20())
		{
			boolean reloadDue = (hero10.state == 2 || hero10.state == 6) && hero10.target2 == null
					&& hero10.getSlotReserve() > 0 && hero10.getSlotAmmo() < hero10.getSlotCapacity();

			boolean outOfAmmo = hero10.state != 0 && hero10.state != 69 && hero10.state != 70 && hero10.state != 38
					&& hero10.state != 71 && hero10.state != 18 && hero10.state != 5
					&& hero10.state != 34 && hero10.getSlotReserve() > 0 && hero10.getSlotAmmo() <= 0;

			// idle with a partly empty clip reloads after a short delay
			if (reloadDue)
			{
				reloadDue = ++Hero.hitStreak >= 32;
			}
			else
			{
				Hero.hitStreak = 0;
			}
			if (reloadDue || outOfAmmo)
			{
				GameScreen.playSoundEffect(19);

				if (hero10.state != 61)
				{
					hero10.dx = 0;
					hero10.dy = 0;
					hero10.prevState = 2;
					hero10.setState2(69);
					hero10.stats[31] = GameData.costTable[hero10.slot * 5 + 2];
				}
				else
					hero10.dropCarried();
			}
		}

		Hero hero1 = this;
		Hero hero11 = this;
		if (hero11.state != 61 && hero11.state != 20 && hero11.state != 18
				&& hero11.state != 19 && !hero11.isHeld() && hero11.state != 71
				&& hero11.state != 89 && hero11.state != 72 && !hero11.isFrozen())
		{
			for (int i = 0; i < GameScreen.projectileCount; i++)
			{
				Actor other;
				if ((other = GameScreen.projectiles[i]) == null)
				{
					continue;
				}
				if (other.state != 2 && other.stats[0] == 3
						&& GameScreen.overlaps(other, hero1.bounds3))
				{
					hero1.takeDamage(other, ObjectLogic.baseDamage(other.stats[0]), 0);
					other.state = 2;
				}
			}
		}

		if ((state != 2 || state == 2 && checkReach(-1)) && state != 6 && state != 7 && state != 60)
		{
			GameScreen.hud.clearHudTarget();
		}

		Hero hero3 = this;
		Hero hero12 = this;
		if (hero12.state != 0 && hero12.state != 5 && hero12.state != 18 && hero12.state != 36
				&& hero12.state != 25 && hero12.state != 26 && hero12.state != 27
				&& hero12.state != 28 && hero12.state != 29 && hero12.state != 30
				&& hero12.state != 31 && hero12.state != 32 && hero12.state != 33
				&& hero12.state != 20 && hero12.getSlotTotal() > 0 && !hero12.isDeadState()
				&& !hero12.hasFlag20())
		{
			if (hero3.target2 != null && !hero3.target2.insideView(0)
					|| hero3.target2 == null
					|| !hero3.isTargetable2(hero3.target2))
			{
				lockedTarget = -1;
			}
			if (lockedTarget != -1)
			{
				hero3.aimAngle = hero3.angleTo(hero3.target2, 0, 0);
			}
			else
			{
				Actor previous = null;
				if (hero3.target2 != null)
				{
					previous = hero3.target2;
				}
				else
				{
					GameScreen.hud.clearHudTarget();
				}
				if (!hero3.isNotTargeting() || hero3.target2 != null
						&& (!hero3.target2.insideView(0) || !hero3.isTargetable2(hero3.target2)))
				{
					hero3.target2 = null;
				}
				int bestDist = 320;
				for (int i = 0; i < GameScreen.actorCount; i++)
				{
					Actor candidate;
					if ((candidate = GameScreen.actors[i]) != null && hero3.isTargetable2(candidate))
					{
						int dist = GameScreen.cellDistance(candidate.x, candidate.y, hero3.x, hero3.y);
						int result;
						if (dist > bestDist)
						{
							result = -1;
						}
						else
						{
							int maxAngle = MathUtil.randomAngle(180);
							hero3.scanAim = hero3.angleTo(candidate, 0, 0);
							result = MathUtil.atan2(MathUtil.randomSigned(0), MathUtil.randomSigned(0)) > maxAngle
									? -1 : dist;
						}

						if (result != -1 && (!hero3.isNotTargeting() || hero3.target2 == null
								|| !hero3.isTargetable2(hero3.target2)))
						{
							hero3.target2 = candidate;
							bestDist = result;
							hero3.aimAngle = hero3.scanAim;
						}
						if (hero3.target2 == candidate)
						{
							hero3.aimAngle = hero3.scanAim;
						}
					}
				}
				if (hero3.target2 != null && previous != hero3.target2)
				{
					GameEngine.clearHudSelection();
				}
			}
		} else
		{
			if (hero3.isNotDying())
			{
				hero3.target2 = null;
			}
		}
		setShieldFree();
		Hero hero13 = this;
		if (rageMode && hero13.stats[12] < 96000)
		{
			if (hero13.state == 38 && hero13.target2 != null)
			{
				hero13.addFuel(200);
			}
			else
			{
				hero13.addFuel(100);
			}
		}
		updateIdle2();
		Hero hero14 = this;
		if (hasFlag20() && --hero14.stats[15] < 0)
		{
			if (hero14.state == 43)
				hero14.addMana(2);
			else
				hero14.addMana(-1);
		}
		updateLink2();
		prevY = 0;
		switch (state)
		{
		case 0:
			updateDone();
			break;
		case 2:
			updateRise();
			break;
		case 3:
			updateGuard();
			break;
		case 5:
			updateSlide();
			break;
		case 6:
			updateAttack2();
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
			Hero hero7 = this;
			if (hero7.isAnimFinished())
				hero7.setState2(2);
			break;
		case 25:
			updateWaitA();
			break;
		case 26:
		case 29:
		case 32:
			updateArc();
			break;
		case 27:
			updateWaitB();
			break;
		case 28:
			updateWaitC();
			break;
		case 30:
			updateWaitD();
			break;
		case 31:
			updateWaitE();
			break;
		case 33:
			updateWaitF();
			break;
		case 34:
			updateHurt();
			break;
		case 36:
			updateSpawnPickup();
			break;
		case 38:
			updateAttackStep();
			break;
		case 42:
			updateCast();
			break;
		case 43:
			updateCastLoop();
			break;
		case 44:
			Hero hero6 = this;
			if (hero6.isAnimFinished())
				hero6.setState2(2);
			break;
		case 45:
			updateDie();
			break;
		case 60:
			updateBlock();
			break;
		case 61:
			updateStunned();
			break;
		case 69:
			updateEscape();
			break;
		case 70:
			updateFadeOut();
			break;
		case 71:
			updateRegen2();
			break;
		case 73:
			updateSeek2();
			break;
		default:
			break;
		}
		if (state != 61)
			applyVelocity();
		if (prevY == 0)
			prevY = this.y;
	} // end of update
	// Perk 0: the damage of the player's weapons raised by the perk's upgrade (perks 1 to 3: levelOneBonus to
	// levelThreeBonus).
	public static int sendTo(int baseValue)
	{
		int scaledValue = baseValue;

		if (GameScreen.player.difficulty == 0)
		{
			int upgradeLevel = ShopLogic.getUpgradeLevel(
				0, 2);
			int upgradeBonus = ShopLogic.getStatTable(
				0, upgradeLevel, 5);

			scaledValue = (scaledValue * (100 + upgradeBonus)) / 100;
		}

		return scaledValue;
	} // end of sendTo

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
		return stats[4] > 0;
	} // end of isAlive
} // class Hero
