/*
 * Static helpers that run the in-game shop and the post-stage result tally, all reading and
 * writing shared fields on GameScreen rather than keeping state of their own. Buying and upgrading
 * go through useSlot and purchaseItem, which check prices with disableAction, take currency with
 * addCoins or addGold, then bump the per-item counters in levelScores (categories 0 and 1),
 * levelTimes (category 2) or ammo (category 3) and save. The tally is started by updateTargets and
 * then advanced once per frame by updateResultCount, with drawProgressBar and computeBound sharing
 * the same scaled bounds. Other helpers keep three reference lists of actors (recentObjects,
 * trackedObjects, activeObjects), answer tile lookups on the map bytes, drive the shop's sliding
 * and scrolling panels, and draw wrapped text boxes and floating coin popups.
 */
import javax.microedition.lcdui.Graphics;

public final class ShopLogic {

    public static int getUpgradeLevel( int type, int row )
    {
        // Each type owns five entries in levelTimes: entry 0 is the bought flag that useSlot sets,
        // and rows 1 to 3 are upgrade counters. The level is the stored count minus one, never
        // below zero. For example, type 2 row 1 reads levelTimes[11]; a stored 3 gives level 2,
        // and a stored 0 gives 0.
        int v = GameScreen.levelTimes[ type * 5 + row ] - 1;
        return v < 0 ? 0 : v;
    }

    public static int clampSlot(int selectedCell) {
        // Only 0 to 11 pass through; anything else, such as 12, 13 or -1, comes back as -1, which
        // getRowForSlot then maps to row 0.
        return (selectedCell >= 0 && selectedCell <= 11) ? selectedCell : -1;
    }

    static int getSelectedIndex() {
        return GameScreen.pickIndex;
    }

    static void clearSelection() {
        GameScreen.pickIndex = -1;
    }


    public static String getCostLabel( int type, boolean next )
    {
        // The level comes from the category-2 counters in levelTimes, while getSpeedLabel reads
        // the same row from levelScores. With next set, the shown level goes up by one only while
        // it stays at 3 or below, so a maxed item previews its own level.
        int lvl= getUpgradeLevel( type, 1 );
        if ( next && lvl + 1 <= 3 )
            ++lvl;
        return formatStatValue( GameScreen.category, type, 0, lvl );
    }

    public static boolean hasPendingAction()
    {
        // isReadyToStart runs first and can change state: it may set finishedFlag and rebuild the
        // menu. isAvailable runs only when that first call returns false.
        return (isReadyToStart() || isAvailable()) ? true : false;
    }


    /**
     * Push an entity into the trace if it isn't already there.
     */
    public static void trackObject( int id) {
        // Without a ready engine, or when the id resolves to no actor, nothing is recorded.
        if (!GameEngine.isReady()) return;
        Actor entity = GameEngine.findActor( id );
        if (entity == null) return;

        // The list is created on the first addRecentObject call, so it can still be null here. The
        // scan compares references and covers only the first recentCount entries.
        if (GameScreen.recentObjects != null) {
            // already tracked? bail
            for (int i = 0; i < GameScreen.recentCount; i++) {
                if (entity == GameScreen.recentObjects[i]) return;
            }
        }

        addRecentObject( entity );
    }


    static boolean canAdvanceStage() {
        // This refreshes the cached stageCount as a side effect, so callers that read
        // GameScreen.stageCount afterwards see the current value.
        GameScreen.stageCount = GameEngine.getStageCount();
        int pos = GameEngine.getStageSlot(GameScreen.mapIndex, GameScreen.subLevel);

        // True only for a known stage that is not the last one. With stageCount 3, pos 1 gives
        // true, pos 2 gives false, and pos -1 (not found) gives false.
        return (pos < GameScreen.stageCount - 1) && pos >= 0;
    }


    /**
     * Entry slot*5 of levelScores is the bought flag that useSlot sets to 1; the next four entries
     * are the upgrade counters.
     */
    public static boolean isItemOwned(int slot) { return (GameScreen.levelScores[slot * 5] == 1)
            ? true : false; }

    public static int rollBonus() {
        return MathUtil.random(10, 14);
    }

    public static int screenXFromWorld(int xfp) {
        // World x is fixed point with 8 fractional bits. For example, xfp 5120 shifts to 20
        // pixels, and with cameraX 5 the screen x is 15.
        return (xfp >> 8) - GameScreen.cameraX;
    }


    static int getTierIndex() {
        // Objective types map to tier numbers. Types 1 and 4 share tier 1, type 5 keeps 5, type 6
        // becomes 4, and 7 and 8 move down by one. Any unlisted type gives -1.
        switch (GameEngine.getObjectiveType(GameScreen.mapIndex, GameScreen.subLevel)) {
            case 0: return 0;
            case 1: case 4: return 1;
            case 2: return 2;
            case 3: return 3;
            case 5: return 5;
            case 6: return 4;
            case 7: return 6;
            case 8: return 7;
        }
        return -1;
    }

    static void unlockNextStage() {
        // Slot 14 never unlocks a follow-on stage.
        if (GameScreen.currentSlot == 14) return;
        GameScreen.stageCount = GameEngine.getStageCount();
        int pos = GameEngine.getStageSlot(GameScreen.mapIndex, GameScreen.subLevel);

        // Unlocking happens only when the current stage is the last one found in the list and
        // fewer than five stages exist. For example, stageCount 3 and pos 2 unlock the item index
        // that getStageIndex returns for position 3.
        if (pos == GameScreen.stageCount - 1 && pos >= 0) {
            if (GameScreen.stageCount < 5) {
                byte itemIndex = GameEngine.getStageIndex(GameScreen.mapIndex, pos + 1);
                GameScreen.stageUnlocked[itemIndex] = 1;
                // Block 10 is written before the general block 5 save.
                GameScreen.saveGameData(10);
                GameScreen.saveGameData(5);
            }
        }
    }

    /**
     * Cell 0 to 2 selects counter rows 1 to 3. purchaseItem caps these counters at 4, so a stored
     * 4 means no further upgrade.
     */
    public static boolean canUpgrade(int slot, int cell) { return (GameScreen.levelScores[slot * 5 + 1 + cell] < 4)
            ? true : false; }

    public static void applyItemEffects(int slot) {
        // Capacity and base value are read with the item slot before the reassignment.
        // getSlotIndex returns 0 to 11 unchanged, so the costTable row matches the item. Fields 0
        // and 4 both receive the capacity and field 1 receives the base value.
        if (isTierOne(slot) || isTierTwo(slot)) {
            int sub = getCapacity( slot ), stat = getBaseValue( slot );
            slot = getSlotIndex( slot );
            setTableValue(slot, 0, sub);
            setTableValue(slot, 4, sub);
            setTableValue(slot, 1, stat);
        }
        else if (isWideSlot(slot)) {
            // nothing
        }
        else {
            // slot 12 keeps its values on the hero
            if (slot == 12) {
                // Slot 12 has no costTable row; its base stat (column 2 at its row-1 level) and
                // its column-8 stat at its row-3 level are copied onto the static Hero fields
                // instead.
                Hero.savedX = getTableStat(12, getItemLevel(12, 1), 2);
                Hero.savedY = getTableStat(12, getItemLevel(12, 3), 8);
            }
        }
    }

    public static boolean rollChance() {
        return MathUtil.random(0, 101) > 50 ? true : false;
    }


    public static void addCoins(int amount) {
        // Coins change only while the shop is open. The balance is floored at zero, so credits 30
        // with amount -50 ends at 0. Only gains feed coinsGained, which updateFloatingTexts turns
        // into a "+N" popup.
        if (!GameScreen.shopOpen) return;
        GameScreen.credits += amount;
        if (GameScreen.credits < 0) GameScreen.credits = 0;
        if (amount > 0) GameScreen.coinsGained += amount;
    }

    public static int getItemCategory(int id) {
        // Slots 0-3 give 0, 4-7 give 1 and 8-11 give 2. Slots 12 and 13 and anything else give -1.
        // This result indexes slotData in equipItem and isEquipped.
        if (isTierOne(id)) return 0;
        if (isWideSlot(id)) return 1;
        if (isTierTwo(id)) return 2;
        return -1;
    }

    public static void drawProgressBar(int current) {
        // The padded bounds are used so the bar has slack at both ends. When both bounds are below
        // 10 they are multiplied by 1000 to match the scaled values used by the tally.
        int min = computeBound(false), max = computeBound(true);
        boolean scaled = false;
        if (max < 10 && min < 10) scaled = true;
        if (scaled) {
            min *= 1000;
            max *= 1000;
        }
        int range = MathUtil.abs(max - min);
        // clamp to the lower bound
        if ((min > max && current > min)
                || (min < max && current < min))
            current = min;
        int width = MathUtil.abs(current - min);
        ShopLogic.drawSprite( MathUtil.screenGraphics, 6, 21, width, range, true );
    }

    public static void setScreenState(int state, int slot, int bonus) {
        // State 1027 starts the cutscene animation at screen point 120,160. Every other state
        // clears isCutscene, so the next call with any other state ends the cutscene.
        if (state == 1027) {
            GameScreen.isCutscene = true;
            GameScreen.cutsceneAnim = new Animation( GameScreen.sprites[16], 0, 0 );
            GameScreen.cutsceneAnim.setAnim( 31, 1);
            GameScreen.cutsceneAnim.setPosition( 120, 160 );
            GameScreen.flagC = true;
            GameScreen.flagB = false;
        } else {
            GameScreen.isCutscene = false;
        }
        if (state == 1024) {
            GameScreen.flagB= true;
            GameScreen.flagA = true;
            GameScreen.playSoundEffect( 19 );
        }
        // Any non-negative state, including 1024 and 1027, is also used as a text id for slotCap.
        if (state >= 0) {
            GameScreen.slotCap = GameScreen.getText( state );
        }
        // A negative slot leaves bonusScale unchanged, and bonus values of zero or less leave
        // bonusIndex unchanged.
        if (slot >= 0) {
            GameScreen.bonusScale = GameData.sizes[slot];
        }
        if (bonus > 0) {
            GameScreen.bonusIndex = bonus;
        }
    }

    static void renderHud() {
        // Elements 2, 3, 5 and 6 of layout item 133 in scene 26 are used as x, y, width and
        // height. The current clip is saved so it can be put back at the end.
        short x = GameEngine.getLayoutValue(26, 133, 2);
        short y = GameEngine.getLayoutValue(26, 133, 3);
        short w = GameEngine.getLayoutValue(26, 133, 5);
        short h = GameEngine.getLayoutValue(26, 133, 6);
        int cx = MathUtil.getClipX();
        int cy = MathUtil.getClipY();
        int cw = MathUtil.getClipWidth();
        int ch = MathUtil.getClipHeight();
        // clear bar background
        MathUtil.setColor(3362151);
        // The clip and the fill both extend 5 pixels below the layout height, so the bar's lower
        // border is also repainted.
        MathUtil.setClip( x, y, w, h + 5);
        MathUtil.fillRect( x, y, w, h + 5);
        if (GameScreen.category != 4) {
            // Text 448 is shown when the item under the page cursor is the hovered one (see
            // handleSelect), otherwise text 447. Both are drawn while the clip is still the bar
            // rectangle.
            int s = GameScreen.pageBase + GameScreen.pageOffset;
            if ( isCurrent( GameScreen.category, s ) ) GameScreen.drawText( GameScreen.getText(448), 26, 133 );
            else GameScreen.drawText( GameScreen.getText(447), 26, 133 );
        }
        else if (GameScreen.compactLayout && isSlideStopped() ) {
            short barX = GameEngine.getLayoutValue(26, 134, 2);
            short barY = GameEngine.getLayoutValue(26, 134, 3);
            short barW = GameEngine.getLayoutValue(26, 134, 5);
            short barH = GameEngine.getLayoutValue(26, 134, 6);
            int innerX = MathUtil.getClipX();
            int innerY = MathUtil.getClipY();
            int innerW = MathUtil.getClipWidth();
            int innerH = MathUtil.getClipHeight();
            MathUtil.setColor(3362151);
            MathUtil.setClip( barX, barY, barW, barH);
            MathUtil.fillRect(barX, barY, barW, barH);
            MathUtil.setClip(innerX, innerY, innerW, innerH);
            GameScreen.drawText( GameScreen.getText(522), 26, 134);
        }
        MathUtil.setClip(cx, cy, cw, ch);
    }

    public static boolean rectContains( int[] a, int[] b)
    {
        // Elements 0 and 1 are treated as the low corner and 2 and 3 as the high corner. The
        // result is true when a lies within b, edges included.
        return (a[0] >= b[0] && a[1] >= b[1] && a[2] <= b[2] && a[3] <= b[3]) ? true : false;
    }

    public static void updateResultCount() {
        // Once the end is reached, each frame only marks atBoundary and may arm a skip with an
        // 8-frame cooldown. The skip uses the same condition as updateTargets and is armed only
        // while input is not locked.
        if (GameScreen.reachedEnd) {
            if (!GameScreen.inputLocked && !GameScreen.lockedFlag) {
                if (!isAvailable() && (GameScreen.allowFlag || (!GameScreen.allowFlag && GameScreen.stats[6] == 0))) {
                    GameScreen.pendingSkip = true;
                    GameScreen.cooldown = 8;
                }
            }
            GameScreen.atBoundary = true;
            return;
        }
        // During the cooldown the tally freezes; nothing advances until cooldown reaches zero.
        if (GameScreen.cooldown > 0) {
            GameScreen.cooldown--;
            return;
        }
        GameScreen.currentValue += GameScreen.stepValue;
        GameScreen.valueAccum += GameScreen.accumStep;

        int min = computeBound(false), max = computeBound(true);
        boolean scaled = false;
        if (max < 10 && min < 10) scaled = true;

        // statTable and rewardTable hold 7 stage rows of 5 entries per slot. For example,
        // currentSlot 1 at stage position 2 gives base 35 + 10 = 45.
        int base = GameScreen.currentSlot * 7 * 5 + GameEngine.getStagePosition() * 5;

        if (scaled) {
            min *= 1000;
            max *= 1000;
        }

        // Thresholds are scaled the same way as the bounds; objective type 0 adds a second factor
        // of 1000 to match computeBound. The comparison follows the direction of the range. At
        // most one step is passed per frame, each with sound 19.
        if ( GameScreen.stepIndex < GameScreen.stats[7] )
        {
            int t = GameScreen.statTable[base + GameScreen.stepIndex];
            if (scaled) t *=1000;
            if (GameEngine.getObjectiveType(GameScreen.mapIndex, GameScreen.subLevel) == 0) t*=1000;
            if ((GameScreen.currentValue >= t && min < max)
                    || (GameScreen.currentValue <= t && min > max)) {
                GameScreen.stepIndex++;
                GameScreen.playSoundEffect( 19 );
            }
        }

        // reached target - record completion
        boolean finished = false;
        // Finishing is detected on either the exact target or the padded far bound, whichever
        // comes first in the range's direction. On finishing, the value snaps to the target and
        // the accumulator snaps to the last reward of the stage row.
        if (min < max) {
            if (GameScreen.currentValue >= GameScreen.targetValue || GameScreen.currentValue >= max) finished
                    = true;
        } else {
            if (GameScreen.currentValue <= GameScreen.targetValue || GameScreen.currentValue <= max) finished
                    = true;
        }

        if (finished) {
            GameScreen.currentValue = GameScreen.targetValue;
            GameScreen.reachedEnd = true;
            if (GameScreen.stats[7] > 0) {
                GameScreen.valueAccum = GameScreen.rewardTable[base + GameScreen.stats[7] - 1];
            }
        }
        // The reward accumulator is capped at the final reward, so rounding in accumStep cannot
        // overshoot.
        if (GameScreen.stats[7] > 0 && GameScreen.valueAccum >= GameScreen.rewardTable[base + GameScreen.stats[7] - 1]) {
            GameScreen.valueAccum = GameScreen.rewardTable[base + GameScreen.stats[7] - 1];
        }
        // Key mask 16416 skips the animation. Every tallied value jumps to its final state,
        // including stepIndex set to the number of steps.
        if ( GameEngine.isKeyPressed(16416) )
        {
            // force completion
            GameScreen.playSoundEffect( 25 );
            GameScreen.reachedEnd = true;
            if (GameScreen.stats[7] > 0) {
                GameScreen.valueAccum = GameScreen.rewardTable[base + GameScreen.stats[7] - 1];
            } else {
                GameScreen.valueAccum = 0;
            }
            GameScreen.currentValue = GameScreen.targetValue;
            GameScreen.stepIndex = GameScreen.stats[7];
        }
        // inRange uses the unpadded first and last thresholds, not the padded bounds above. The
        // values are rescaled the same way, and either ordering of the ends is accepted.
        min = GameScreen.statTable[base];
        max = GameScreen.statTable[base + 5 - 1];

        if (scaled) {
            min *= 1000;
            max *= 1000;
        }

        if (GameEngine.getObjectiveType(GameScreen.mapIndex, GameScreen.subLevel) == 0) {
            min *= 1000;
            max *= 1000;
        }

        boolean inside = false;
        if ((GameScreen.currentValue >= min
                && GameScreen.currentValue <= max)
                || (GameScreen.currentValue <= min
                && GameScreen.currentValue >= max)) inside = true;
        if (inside) {
            GameScreen.inRange = true;
        } else {
            GameScreen.inRange = false;
        }
    }

    static int getStatValue(int column) {
        // Columns start at 100, so column 100 reads extraStats[0] and column 102 reads
        // extraStats[2].
        return GameScreen.extraStats[column - 100];
    }

    public static int clampValue(int value, int min, int max) {
        // If min is greater than max, the result is max. For example, value 5 with min 10 and max
        // 3 gives max(5,10) = 10, then min(10,3) = 3.
        return Math.min( Math.max( value, min ), max);
    }


    public static String getDefenseLabel( int type, boolean next )
    {
        // The level is read from the levelScores row 3 counter and formatted from column 8 (row
        // 2).
        int lvl= getItemLevel( type, 3 );
        if ( next && lvl + 1 <= 3 )
            ++lvl;
        return formatStatValue( GameScreen.category, type, 2, lvl );
    }

    static void selectBestItem(int coinCost, int goldCost) {
        // remember the current selection
        if (GameScreen.currentScreen == 31) {
            GameScreen.itemSlotA = GameScreen.menuTab;
            GameScreen.itemSlotB = GameScreen.category;
            GameScreen.itemSlotC = GameScreen.pageBase + GameScreen.pageOffset;
            GameScreen.itemSlotD = GameScreen.rowIndex;
            GameScreen.saveGameData( 13 );
        }
        int compare;
        // compare is the shortfall in the needed currency. For example, credits 20 against a coin
        // cost of 100 gives 80.
        if (goldCost > 0) compare = MathUtil.abs(GameScreen.revives - goldCost);
        else compare = MathUtil.abs(GameScreen.credits - coinCost);
        GameScreen.pickIndex = -1;
        // Only packs of the needed currency are considered. The compact layout uses pack indices
        // 0-3 for gold and 4-7 for coins; the other layout uses 12-15 and 8-11. pickIndex moves to
        // each matching pack in turn and stops at the first whose amount covers the shortfall, or
        // at the last pack of the range. With a shortfall of 80 and coin packs worth 50 and 100,
        // the cursor ends on the 100 pack.
        for (int t = 0; t < GameEngine.getSlotItemCount(); t++) {
            int slots = GameScreen.slotItems[t];
            if (slots >= 0) {
                int pts;
                if (GameScreen.compactLayout) pts = GameScreen.itemValues[slots];
                else pts = GameScreen.matrixB[slots][0];
                if (goldCost > 0) {
                    if (GameScreen.compactLayout) {
                        if (slots >= 0 && slots < 4) {
                            GameScreen.pickIndex = t;
                            if (pts >= compare) return;
                            if (slots == 3) return;
                        }
                    } else {
                        if (slots >= 12 && slots < 16) {
                            GameScreen.pickIndex = t;
                            if (pts >= compare) return;
                            if (slots == 15) return;
                        }
                    }
                } else {
                    if (GameScreen.compactLayout) {
                        if (slots >= 4 && slots < 8) {
                            GameScreen.pickIndex = t;
                            if (pts >= compare) return;
                            if (slots == 7) return;
                        }
                    } else {
                        if (slots >= 8 && slots < 12) {
                            GameScreen.pickIndex = t;
                            if (pts >= compare) return;
                            if (slots == 11) return;
                        }
                    }
                }
            }
        }
    }
    static int getLevelDuration(int num) {
        // Slots come in groups of four sharing a duration: 0-3 give 14, 4-7 give 29 and 8-11 give
        // 33. Slot 12 gives 6, 13 gives 45, and any other number keeps the default 41.
        int duration = 41;
        switch (num) {
            case 0: case 1: case 2: case 3: duration = 14; break;
            case 4: case 5: case 6: case 7: duration = 29; break;
            case 8: case 9: case 10: case 11: duration = 33; break;
            case 12: duration = 6; break;
            case 13: duration = 45; break;
        }
        return duration;
    }
    public static int getItemStat(int slot, int cell, int row) {
        // Cells 0, 1 and 2 map to columns 2, 5 and 8. The level looked up is one above the current
        // one, so the price is for the next upgrade. Row 0 reads the column plus one and any other
        // row the column plus two. For example, cell 1 with a stored row-2 count of 2 gives level
        // 2, and row 0 reads getTableStat(slot, 2, 6). Cells outside 0 to 2 return -9999.
        int column = 2 + cell * 3;
        int cost = 0, stat = 0;
        switch (column) {
            case 2: stat = getItemLevel(slot, 1) + 1; break;
            case 5: stat = getItemLevel(slot, 2) + 1; break;
            case 8: stat = getItemLevel(slot, 3) + 1; break;
            default: return -9999;
        }
        if (row == 0) cost = getTableStat(slot, stat, column + 3 - 2);
        else cost = getTableStat(slot, stat, column + 4 - 2);
        return cost;
    }
    static int getBaseCapacity(int num) {
        int capacity = 0;
        switch (num) {
            case 0: capacity = 12; break;
            case 1: capacity = 2; break;
            case 2: capacity = 5; break;
            case 3: capacity = 11; break;
            // Category 4 capacity is the current number of currency packs; unknown numbers give 0.
            case 4: capacity = GameEngine.getSlotItemCount(); break;
        }
        return capacity;
    }

    public static void setTitleId()
    {
        // A new one-element array is made on every call. An objective type outside 0 to 8 leaves
        // the entry at 0.
        GameScreen.titleIds = new int[ 1 ];
        switch( GameEngine.getObjectiveType( GameScreen.mapIndex, GameScreen.subLevel ) )
        {
            case 0: GameScreen.titleIds[ 0 ] = 418; break;
            case 1: GameScreen.titleIds[ 0 ] = 419; break;
            case 2: GameScreen.titleIds[ 0 ] = 420; break;
            case 3: GameScreen.titleIds[ 0 ] = 421; break;
            case 4: GameScreen.titleIds[ 0 ] = 422; break;
            case 5: GameScreen.titleIds[ 0 ] = 423; break;
            case 6: GameScreen.titleIds[ 0 ] = 424; break;
            case 7: GameScreen.titleIds[ 0 ] = 425; break;
            case 8: GameScreen.titleIds[ 0 ] = 426; break;
        }
    }

    /**
     * removedCount rises once per removeActive hit. Everything counts as removed when it equals
     * activeObjectCount, which includes the case where both are zero.
     */
    public static boolean isFullyLoaded() { return ( GameScreen.removedCount == GameScreen.activeObjectCount )
            ? true : false; }

    public static int getTileAt( int x, int y )
    {
        // x and y are in world pixels. Bounds are checked against mapDimensions[2] and [3], and
        // mapDimensions[0] is the row stride in tiles. Points outside the map return 2 without
        // reading the array. Inside, the raw byte is returned as 0 to 255.
        int cx = x / GameEngine.TILE_SIZE;
        int cy = y / GameEngine.TILE_SIZE;
        return ( x < 0 || x >= GameScreen.mapDimensions[2] || y < 0
                || y >= GameScreen.mapDimensions[3] ) ? 2
                : ( GameScreen.mapData[cx + ( cy * GameScreen.mapDimensions[0])] & 0xFF );
    }
    public static int getTileFlags(int x, int y) {
        // Unlike getTileAt, x and y here are tile coordinates bounded by mapDimensions[0] and [1].
        // Bit 0x80 is cleared from the result.
        return (x < 0 || x >= GameScreen.mapDimensions[0] || y < 0
                || y >= GameScreen.mapDimensions[1]) ? 2
                :(GameScreen.mapData[x + (y * GameScreen.mapDimensions[0])] & (~0x80)) & 0xFF;
    }

    public static int getBaseValue(int slot) {
        // Slot 12 reports 0 here; its column-2 stat is copied to Hero.savedX in applyItemEffects
        // instead.
        if (slot == 12) return 0;
        return getTableStat(slot, getItemLevel(slot, 1), 2);
    }

    /**
     * costTable has five fields per slot.
     */
    private static void setTableValue(int slot, int field, int value) { GameData.costTable[slot * 5 + field] = value; }

    public static void applyTextStyle( Rasterizer font, int col )
    {
        // Colour numbers past the end of colorTable are ignored and leave the font's palette as it
        // was.
        if ( col > GameScreen.colorTable.length - 1 )
        {
            return;
        }
        font.setPalette( col );
    }

    public static void addActiveObject( int id )
    {
        // trackingFlag is raised even when the id does not resolve. The actor is also put into the
        // recent trace.
        GameScreen.trackingFlag = true;
        trackObject( id );
        // The tracked list is created on first use with room for 20; further actors are dropped
        // silently once it is full.
        if (GameScreen.trackedObjects == null) {
            GameScreen.trackedObjects = new Actor[ 20 ];
            GameScreen.trackedCount = 0;
        }
        Actor e = GameEngine.findActor( id );
        if (e == null || GameScreen.trackedCount >= GameScreen.trackedObjects.length) return;

        // check existing entries
        for (int i = 0; i < GameScreen.trackedCount; i++) {
            if (e == GameScreen.trackedObjects[i]) return;
        }

        // The actor must be stored before applyBonusTo, because that method only acts on actors
        // already in trackedObjects.
        GameScreen.trackedObjects[GameScreen.trackedCount++] = e;
        applyBonusTo(e);
    }


    public static void purchaseItem(int category, int type, int cell) {
        // resetFlagA is set even when nothing is bought.
        GameScreen.resetFlagA = true;
        boolean done = false;
        switch (category) {
            case 0: case 1:
                // Category 1 items live in slots 12 and up, so types 0 to 11 are shifted by 12.
                // The same shift appears in useSlot, getCostFor, formatStatValue and getSlotCode.
                if (category == 1 && type < 12 && type >= 0) type += 12;
                if (canUpgrade(type, cell)) {
                    int gp = getItemStat(type, cell, 1), gc = getItemStat(type, cell, 0);
                    // disableAction shows the insufficient-funds prompt itself when a price is not
                    // met. When a gold price exists, only gold is charged; otherwise the coin
                    // price is charged.
                    if (disableAction( gc, gp )) {
                        if (gp > 0) {
                            if (GameScreen.revives >= gp) {
                                addGold(-gp);
                                done = true;
                            }
                        } else {
                            if (GameScreen.credits >= gc) {
                                addCoins(-gc);
                                done = true;
                            }
                        }
                        if (done) {
                            // The counter is clamped at 4, matching the canUpgrade test.
                            GameScreen.levelScores[type * 5 + 1 + cell]++;
                            if (GameScreen.levelScores[type * 5 + 1 + cell] > 4) {
                                GameScreen.levelScores[type * 5 + 1 + cell] = 4;
                            }
                            // Block 6 holds the levelScores counters and block 5 the general data.
                            // They are written only after bonusFlagD is set or outside submode 3.
                            // applyItemEffects runs between the two saves so the derived stats
                            // follow the new level.
                            if (GameScreen.bonusFlagD || GameScreen.subMode != 3) GameScreen.saveGameData(6);
                            applyItemEffects(type);
                            if (GameScreen.bonusFlagD || GameScreen.subMode != 3) GameScreen.saveGameData(5);
                        }
                    }
                }
                break;
            case 2:
                if (canUpgradeSecondary(type, cell)) {
                    int gp = getPriceFor(type, cell, 1), gc = getPriceFor(type, cell, 0);
                    if (disableAction( gc, gp )) {
                        if (gp > 0) {
                            if (GameScreen.revives >= gp) {
                                addGold(-gp);
                                done = true;
                            }
                        } else {
                            if (GameScreen.credits >= gc) {
                                addCoins(-gc);
                                done = true;
                            }
                        }
                        if (done) {
                            // Category 2 upgrades use levelTimes and the matrixE prices, and
                            // always save blocks 7 and 5.
                            GameScreen.levelTimes[type * 5 + 1 + cell]++;
                            if (GameScreen.levelTimes[type * 5 + 1 + cell] > 4) {
                                GameScreen.levelTimes[type * 5 + 1 + cell] = 4;
                            }
                            GameScreen.saveGameData(7);
                            GameScreen.saveGameData(5);
                        }
                    }
                }
                break;
        }
        if (done) GameScreen.playSoundEffect(25);
    }

    static void drawBackdrops() {
        // The 240 by 320 clip set second is the one left in place for later drawing.
        MathUtil.setClip( 0, 80, 240, 200);
        MathUtil.setClip( 0, 0, 240, 320);
    }

    public static int getGold() { return GameScreen.revives; }


    static void setSlideDirection(int dir) {
        // Direction 0 starts one screen width (240) to the left and any other value starts 240 to
        // the right. tickSlide then moves the panel 30 pixels per tick toward 0, which takes 8
        // ticks. Only direction 1 moves from the right; any other nonzero direction makes
        // tickSlide snap to 0 on its next tick.
        GameScreen.slideDir = dir;
        if (dir == 0) {
            GameScreen.slideOffset = - 240;
        } else {
            GameScreen.slideOffset = 240;
        }
    }

    private static void setSelectedSlot( int cell) {
        // slotIndex keeps 0 to 4 and turns anything else into -1. A live player gets the new perk
        // at once, and the choice is saved as block 9.
        GameScreen.selectedSlot = slotIndex( cell );
        if ( GameScreen.player != null ) GameScreen.player.setPerk( GameScreen.selectedSlot );
        GameScreen.saveGameData( 9 );
    }


    public static int approxDistance(int dx, int dy) {
        // This is an octagonal estimate: the sum of the axes minus half, a quarter plus an eighth
        // of the smaller axis. For dx 3 and dy 4 the smaller axis is 3, giving 7 - 1 - 0 + 0 = 6.
        // For 100 and 100 it gives 200 - 50 - 25 + 12 = 137. For 100 and 0 it returns 100 exactly.
        if (dx == 0 && dy == 0) return 0;
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        int ny = dx > dy ? dy : dx;
        int f = dx + dy - (ny >> 1) - (ny >> 2) + (ny >> 3);
        return f;
    }
    static void resetPendingIndices() {
        // Clearing all four saved positions makes hasAllSlots false, and the cleared state is
        // saved as block 13.
        GameScreen.itemSlotA = -1;
        GameScreen.itemSlotB = -1;
        GameScreen.itemSlotC = -1;
        GameScreen.itemSlotD = -1;
        GameScreen.saveGameData( 13 );
    }
    static String getColoredAmount(int category, int type) {
        if (category == 1 && type < 12 && type >= 0) type += 12;
        // The two-character prefix of a backslash and 4 is prepended to the row-5 text of the
        // item.
        return "\\4" + getItemText(category, type, 5);
    }

    /**
     * Handles the select action on an item. For categories 0 to 2 it buys an unowned item or
     * equips an owned one. Category 3 buys one more of a consumable. Category 4 either hands a
     * pack to the platform purchase flow or converts between the two currencies.
     */
    static void useSlot(int category, int slot) {
        if (category == 1 && slot < 12 && slot >= 0) slot += 12;
        // gp is the gold price (row 1) and gc the coin price (row 0), both already passed through
        // scaleForDevice.
        int gp = getCostFor(category, slot, 1), gc = getCostFor(category, slot, 0);
        boolean done = false;
        switch (category) {
            case 0: case 1:
                if (!isItemOwned(slot)) {
                    if (disableAction( gc, gp )) {
                        GameScreen.playSoundEffect( 25 );
                        if (gp > 0) {
                            addGold(-gp);
                        } else {
                            addCoins(-gc);
                        }
                        // After the bought flag is set, every one of the four counters goes up by
                        // one, so each row starts at level 0 in getItemLevel (stored 1 minus 1).
                        GameScreen.levelScores[slot * 5] = 1; // mark as bought
                        for (int i = 1; i < 5; i++) GameScreen.levelScores[slot * 5 + i]++;
                        if (GameScreen.progressFlag) {
                            GameScreen.saveGameData(6);
                        }
                        equipItem( slot);
                        // With autoSave on and a save possible, the soft keys are set and
                        // autoSaveDone is raised. changeScreen later reads that flag to choose its
                        // soft keys.
                        if (GameScreen.autoSave && GameEngine.hasSaveData() && GameEngine.canSave()) {
                            GameEngine.setSoftKeys(-7, -1, false);
                            GameScreen.autoSaveDone = true;
                        }
                        GameScreen.feedbackTimer = 10;
                        if (GameScreen.progressFlag) {
                            GameScreen.saveGameData(5);
                        }
                        done = true;
                    }
                } else {
                    // An owned item that is not equipped is equipped and the method leaves the
                    // switch early. done stays false, so no save and no second sound follow.
                    if (!isEquipped( slot)) {
                        equipItem( slot);
                        GameScreen.playSoundEffect( 25 );
                        if (GameScreen.autoSave && GameEngine.hasSaveData() && GameEngine.canSave()) {
                            GameEngine.setSoftKeys(-7, -1, false);
                            GameScreen.autoSaveDone = true;
                        }
                        break;
                    } else if (GameScreen.bonusFlagD || GameEngine.getStageCount() > 1) {
                        GameScreen.playSoundEffect( 25 );
                        equipItem( slot);
                        changeScreen(2);
                        GameScreen.rowIndex = 0;
                    }
                }
                break;
            case 2:
                if (!isItemLocked(slot)) {
                    if (disableAction( gc, gp )) {
                        GameScreen.playSoundEffect( 25 );
                        if (gp > 0) {
                            addGold(-gp);
                        } else {
                            addCoins(-gc);
                        }
                        // Category 2 mirrors the first branch but uses levelTimes and the
                        // selectedSlot perk instead of equipItem.
                        GameScreen.levelTimes[slot * 5] = 1; // mark as bought
                        for (int i = 1; i < 5; i++) GameScreen.levelTimes[slot * 5 + i]++;
                        GameScreen.saveGameData(7);
                        setSelectedSlot( slot);
                        GameScreen.feedbackTimer = 10;
                        GameScreen.saveGameData(5);
                        done = true;
                    }
                } else {
                    if (!isSlotSelected( slot)) {
                        setSelectedSlot( slot);
                        GameScreen.playSoundEffect( 25 );
                        break;
                    } else if (GameScreen.bonusFlagD || GameEngine.getStageCount() > 1) {
                        GameScreen.playSoundEffect( 25 );
                        changeScreen(2);
                        GameScreen.rowIndex = 0;
                    }
                }
                break;
            case 3:
                if (disableAction( gc, gp )) {
                    if (gp > 0) {
                        addGold(-gp);
                    } else {
                        addCoins(-gc);
                    }
                    // Consumables have no bought flag; every successful purchase adds one to the
                    // ammo count and saves it.
                    addCount( slot, 1);
                    GameScreen.feedbackTimer = 10;
                    GameScreen.saveGameData(5);
                    done = true;
                }
                break;
            case 4:
            {
                // The cursor position is remembered unless the slot or the menu is locked.
                if (!GameScreen.slotLocked && !GameScreen.menuLocked) GameScreen.lastSlot = slot;
                int index = GameScreen.slotItems[slot];
                // Pack indices below 8 go to the platform purchase flow, and only when iapEnabled.
                // Indices 0-3 set the label "Cash" and 4-7 set "Coin", with inputIndex 1 to 4 by
                // position. An empty cell (-1) matches no case and sets purchase state 3 instead
                // of 2. Block 13 is saved either way.
                if ( index < 8 )
                {
                	if ( GameScreen.iapEnabled )
                	{
                		switch ( index )
                		{
                	        case 0: GameScreen.inputText = "Cash"; GameScreen.inputIndex = 1; break;
                	        case 1: GameScreen.inputText = "Cash"; GameScreen.inputIndex = 2; break;
                	        case 2: GameScreen.inputText = "Cash"; GameScreen.inputIndex = 3; break;
                	        case 3: GameScreen.inputText = "Cash"; GameScreen.inputIndex = 4; break;
                	        case 4: GameScreen.inputText = "Coin"; GameScreen.inputIndex = 1; break;
                	        case 5: GameScreen.inputText = "Coin"; GameScreen.inputIndex = 2; break;
                	        case 6: GameScreen.inputText = "Coin"; GameScreen.inputIndex = 3; break;
                	        case 7: GameScreen.inputText = "Coin"; GameScreen.inputIndex = 4; break;
                		}
                		GameEngine.releaseResources();
                		if ( index >= 0 ) MathUtil.iapState = 5;
                		GameEngine.setPurchaseState( index < 0 ? 3 : 2 );
                	}
                    GameScreen.saveGameData(13);
                }
                else if ( index < 12 )
                {
                    // Packs 8 to 11 spend gold (gp) for the pack's coin amount.
                    if ( disableAction( gc, gp ) )
                    {
                    	int g = GameScreen.matrixB[index][0];
                        done = true;
                        addCoins(g);
                        addGold(-gp);
                    }
                }
                else if ( index < 16 )
                {
                    // Packs 12 to 15 spend coins (gc) for the pack's gold amount.
                    if ( disableAction( gc, gp ) )
                    {
                    	int g = GameScreen.matrixB[index][0];
                        done = true;
                        addCoins(-gc);
                        addGold(g);
                    }
                }

                if ( done )
                {
                    GameScreen.saveGameData( 5 );
                    GameScreen.feedbackTimer = 10;
                }
            }
            break;
        }
        if (done) GameScreen.playSoundEffect( 25 );
    }

    public static void showStatusScreen() {
        // Timers are reset and the soft keys cleared before the switch to screen 20.
        GameScreen.resetTimers();
        GameEngine.setSoftKeys(-1, -1, false);
        GameEngine.changeScreen(20);
    }

    public static Actor resolveTarget(Actor player) {
        if (player == null) return null;
        // Only actor types 1 and 22 keep a target id, in stats[32] and stats[17]. Every other
        // type, or an id of -1, gets the player as its target.
        Actor target = player.target;
        int targetId = -1;
        switch (player.type) {
            case 1: targetId = player.stats[32]; break;
            case 22: targetId = player.stats[17]; break;
        }
        if (targetId != -1) {
            // A cached target reference is reused; only when none is cached is the id looked up
            // with getActorAt.
            if (target == null) {
                target = GameEngine.getActorAt(targetId);
            }
            if (target == null || ObjectLogic.isDisabled(target)
                    || !target.notDisabled()
                    || target.isHidden()
                    || target.hasFlag(64)) {
                // A disabled target is replaced by the nearest live tracked object, but only while
                // the map is locked, the stage is clear or a direct target exists. The new
                // object's spawnId is written back into the same stat, so later calls find it. Any
                // other unusable target, or no candidate, falls back to the player.
                if ((target != null && ObjectLogic.isDisabled(target)) && (GameEngine.isMapLocked()
                        || GameEngine.isStageClear()
                        || GameEngine.hasDirectTarget())) {
                    target = findNearestObject(player);
                    if (target != null) {
                        switch (player.type) {
                            case 1: player.setStat(32, target.spawnId); break;
                            case 22: player.setStat(17, target.spawnId); break;
                        }
                    } else {
                        target = GameScreen.player;
                    }
                } else {
                    target = GameScreen.player;
                }
            }
            return target;
        }
        return GameScreen.player;
    }


    static void addRecentObject(Actor entity) {
        // The trace holds up to 30 actors.
        if (GameScreen.recentObjects == null) {
            GameScreen.recentObjects = new Actor[30];
        }
        int s = -1;
        // Holes left by untrack inside the used range are filled first; otherwise the actor is
        // appended.
        for (int i = 0; i < GameScreen.recentCount; i++) {
            if (GameScreen.recentObjects[i] == null) {
                s = i;
                break;
            }
        }
        if (s == -1) {
            s = GameScreen.recentCount++;
        }
        // When the trace is full, s is 30, the actor is dropped, and the count is clamped back to
        // 30. For example, with recentCount 30 and no holes the count goes to 31, nothing is
        // stored, and the count returns to 30.
        if (s < 30) {
            GameScreen.recentObjects[s] = entity;
        }
        if (GameScreen.recentCount > 30) GameScreen.recentCount = 30;
    }

    static void updateFloatingTexts() {
        // tick time
        GameScreen.floatTimer--;
        // The timer keeps counting down while idle, so the first gain after a pause shows at once.
        // The timer then restarts at 8, so coins gained over the next 8 frames merge into one
        // popup.
        if (GameScreen.floatTimer < 0) {
            if (GameScreen.coinsGained > 0) {
                int amount = GameScreen.coinsGained;
                // With 30 popups queued, the oldest is shifted out and the new amount takes the
                // last place.
                if (GameScreen.floatCount >= 30) {
                    for (int i = 0; i < 30; i++) {
                        GameScreen.floatOffsets[i] = GameScreen.floatOffsets[i + 1];
                        GameScreen.floatAmounts[i] = GameScreen.floatAmounts[i + 1];
                    }
                    GameScreen.floatOffsets[30 - 1] = 0;
                    GameScreen.floatAmounts[30 - 1] = amount;
                } else {
                    GameScreen.floatOffsets[GameScreen.floatCount] = 0;
                    GameScreen.floatAmounts[GameScreen.floatCount] = amount;
                    GameScreen.floatCount++;
                }
                GameScreen.coinsGained = 0;
                GameScreen.floatTimer = 8;
            }
        }
        int done = 0;
        // Each popup rises 3 pixels per frame, but only once the one ahead of it has risen at
        // least 15. The check sees the neighbour's offset already updated this frame. The loop
        // stops at the first popup still waiting. Popups past 40 are counted as done; since
        // leading entries are highest, these are the first ones.
        for (int i = 0; i < GameScreen.floatCount; i++) {
            // only animate if preceding slot finished its floatOffset
            boolean advance = false;
            if ( i <= 0 ||
                    (  GameScreen.floatOffsets[i - 1] >= 15 ) ) advance = true;
            if ( advance ) {
                GameScreen.floatOffsets[i] += 3;
                if (GameScreen.floatOffsets[i] > 40) done++;
            }
            else break;
        }
        // Done popups are removed by shifting the rest down. For example, offsets 39, 18 and 0
        // become 42, 21 and 3 with one done, leaving 21 and 3 as a queue of two.
        for (int i = 0; i < GameScreen.floatCount; i++) {
            if (i >= GameScreen.floatCount- done) break;
            GameScreen.floatOffsets[i] = GameScreen.floatOffsets[done + i];
            GameScreen.floatAmounts[i] = GameScreen.floatAmounts[done + i];
        }
        GameScreen.floatCount -= done;
    }

    public static boolean isSlotSelected( int slot ) {
        // Only perk cells 0 to 4 can be selected.
        if ( slot < 0 || slot >= 5) return false;
        if ( GameScreen.selectedSlot == slotIndex( slot) ) return true;
        return false;
    }

    public static String getSecondLabel( int type, boolean next )
    {
        // The level is read from the levelScores row 2 counter and formatted from column 5 (row
        // 1).
        int lvl= getItemLevel( type, 2 );
        if ( next && lvl + 1 <= 3 )
            ++lvl;
        return formatStatValue( GameScreen.category, type, 1, lvl );
    }

    static void updateSliding()
    {
        // The right soft key leaves the scrolling text. It returns to tab 1 unless tab 3 is
        // showing and clears levelReady, which loadStatusText had set.
        if ( GameEngine.isKeyPressed( GameEngine.KEY_SOFT_RIGHT ) )
        {
            GameScreen.playSoundEffect( 24 );
            if (GameScreen.menuTab != 3) changeScreen(1);
            GameScreen.levelReady = false;
            GameScreen.feedbackTimer = 0;
            GameScreen.menuFlag = true;
            GameScreen.pendingHover = -1;
            return;
        }
        else if ( GameEngine.isKeyHeld( 2304 ) )
        {
            // Holding key mask 2304 speeds the scroll by one per frame up to 4 * 119 = 476. Key
            // mask 1028 slows it down to -476, but while scrollOffset is still positive the speed
            // is set to 0 instead. With neither held, the speed returns to 2 * 119 = 238.
            if ( GameScreen.scrollSpeed + 1 <= 4 * 119 ) {
                GameScreen.scrollSpeed++;
                GameScreen.playSoundEffect( 26 );
            }
        }
        else if ( GameEngine.isKeyHeld( 1028 ) )
        {
            if ( GameScreen.scrollOffset > 0 )
            {
                GameScreen.scrollSpeed = 0;
            }
            else if ( GameScreen.scrollSpeed - 1 >= -4 * 119 ) {
                GameScreen.scrollSpeed--;
                GameScreen.playSoundEffect( 26 );
            }
        }
        else
        {
            GameScreen.scrollSpeed = 2 * 119;
        }
        // sc - scroll limiter
        int sc = GameScreen.sprites[ GameEngine.getLayoutValue( 0x26, 0x3, 0x7 ) ].getFontHeight() + GameScreen.sprites[ GameEngine.getLayoutValue( 0x26, 0x3, 0x7 ) ].getLineSpacing();
        // sc is one line height of the layout font. The text scrolls up until its top passes sc
        // times the line count from splitLines. It then restarts at layout value 6, the height
        // drawSelection uses for the text clip.
        if ( GameScreen.scrollOffset > ( -sc * GameScreen.frameLengths[ 0 ] ) )
        {
            GameScreen.scrollOffset -= GameScreen.scrollSpeed;
        }
        else
        {
            GameScreen.scrollOffset = GameEngine.getLayoutValue( 0x26, 0x3, 0x6 );
        }
    }
    //-------------------------------------------------------------------------
    public static boolean isReadyToStart() {
        // When returning to mode 7 without progressFlag, the first call marks the session finished
        // and rebuilds the menu. updateMenuState calls back into this method, but finishedFlag is
        // already set, so the inner call skips this branch. The result is true only when finished
        // and not in progress.
        if (!GameScreen.finishedFlag && GameScreen.returnMode == 7) {
            if (!GameScreen.progressFlag) {
                GameScreen.finishedFlag = true;
                updateMenuState();
                GameEngine.setSoftKeys(-1, -6, false);
                GameEngine.refreshView();
            }
        }
        return ((GameScreen.progressFlag) || (!GameScreen.finishedFlag)) ? false : true;
    }

    private static int scaleForDevice( int price ) {
        if (!GameScreen.compactLayout) {
            // The non-compact layout charges three quarters of the price, rounded up. A price of
            // 10 gives 30/4 = 7 plus 1 for the remainder, so 8. A price of 100 gives exactly 75.
            price = ((price * 3) / 4) + ((((price * 3) % 4) != 0) ? 1 : 0);
        }
        return price;
    }

    public static boolean canUpgradeSecondary(int slot, int cell) { return (GameScreen.levelTimes[slot * 5 + 1 + cell] < 4)
            ? true : false; }

    /**
     * The base cost per map comes from Actor.hardTable or Actor.normalTable, chosen by hardMode.
     */
    public static int getCurrentBaseCost() { return GameScreen.hardMode ? Actor.hardTable[GameScreen.mapIndex]
            : Actor.normalTable[GameScreen.mapIndex]; }

    public static void resetCounters() {
        GameScreen.spawnRate = 1;
        GameScreen.spawnTimer = 0;
    }
    static void loadStatusText() {
        GameScreen.transitionType = 2;
        int type = GameScreen.pageBase + GameScreen.pageOffset;
        // The text describes the currency pack under the cursor. With iapEnabled, packs 0-3 get
        // "Cash" and 4-7 get "Coin", with off 1 to 4 by position. Otherwise makeText receives 0
        // and a null label.
        int index = GameScreen.slotItems[type];
        int off = 0;
        String label = null;
        if ( GameScreen.iapEnabled )
    	{
    		switch ( index )
    		{
                case 0: label = "Cash"; off = 1; break;
                case 1: label = "Cash"; off = 2; break;
                case 2: label = "Cash"; off = 3; break;
                case 3: label = "Cash"; off = 4; break;
                case 4: label = "Coin"; off = 1; break;
                case 5: label = "Coin"; off = 2; break;
                case 6: label = "Coin"; off = 3; break;
                case 7: label = "Coin"; off = 4; break;
    		}
    	}
        GameScreen.levelLabel = MathUtil.makeText( off, label );

        GameScreen.levelReady = true;
        GameEngine.setSoftKeys(-7, -1, false);
        GameScreen.scrollX = -100;
        GameScreen.displayText = GameScreen.levelLabel;
        // The text is split into lines at the box width (layout value 5). Scrolling starts 30
        // pixels above the box height value at speed 238, and updateSliding moves it from there.
        GameScreen.frameLengths = GameScreen.sprites[ GameEngine.getLayoutValue( 0x26, 0x3, 0x7 ) ].splitLines( GameScreen.displayText, GameEngine.getLayoutValue( 0x26, 0x3, 0x5 ) );
        GameScreen.scrollOffset = GameEngine.getLayoutValue( 0x26, 0x3, 0x6 ) - 30;
        GameScreen.scrollSpeed = 2 * 119;
    }

    public static int getLabelIndex(int cell) {
        switch (cell) {
            // Cells 0 and 1 map to label indices 12 and 13; any other cell gives -1.
            case 0: return 12;
            case 1: return 13;
        }
        return -1;
    }
    static int getUpgradeRowCount(int category, int type) {
        switch (category) {
            // Categories 0 and 1 have three upgrade rows. Category 2 has one row for type 0 and
            // two for types 1 to 4; other types fall through to 0. Categories 3 and 4 have none.
            case 0: case 1: return 3;
            case 2: switch (type) {
                case 0: return 1;
                case 1: case 2: case 3: case 4: return 2;
            }
            break;
            case 3: return 0;
            case 4: return 0;
        }
        return 0;
    }
    public static void addGold(int amount) {
        // This mirrors addCoins: the change applies only while the shop is open and is floored at
        // zero, but it adds no popup.
        if (!GameScreen.shopOpen) return;
        GameScreen.revives += amount;
        if (GameScreen.revives < 0) GameScreen.revives = 0;
    }

    public static boolean disableAction(int coins, int gold) {
        // The return value means the item is affordable. A shortfall in either price opens
        // question 285 and a transition and raises noCoinsFlag when a gold price is set (otherwise
        // noGoldFlag). selectBestItem then moves the currency cursor to a pack that would cover
        // the gap.
        if ((gold > 0 && GameScreen.revives < gold)
                || (coins > 0 && GameScreen.credits < coins)) {
            GameScreen.transitionType = 2;
            GameScreen.showQuestion(285, 1);
            GameEngine.setTransition(-1);
            GameScreen.transitionTime = 0;
            if (gold > 0) GameScreen.noCoinsFlag = true;
            else GameScreen.noGoldFlag = true;
            // advance cursor to best item
            selectBestItem(coins, gold);
        }
        // The result is true when a positive gold price is covered by revives, or a positive coin
        // price is covered by credits.
        return ((gold > 0 && GameScreen.revives >= gold) || (coins > 0 && GameScreen.credits >= coins)) ?
                true : false;
    }

    static void restoreState() {
        GameScreen.menuTab = GameScreen.itemSlotA;
        GameScreen.category = GameScreen.itemSlotB;
        GameScreen.rowIndex = GameScreen.itemSlotD;
        // This reverses what selectBestItem stored. itemSlotC was pageBase + pageOffset, and pages
        // are four items wide. For example, 10 gives offset 2 and base 8.
        GameScreen.pageOffset = GameScreen.itemSlotC % 4;
        GameScreen.pageBase = GameScreen.itemSlotC / 4;
        GameScreen.pageBase <<= 2;
        changeScreen(GameScreen.menuTab);
        // The saved position is cleared and saved as block 13, so it restores only once.
        resetPendingIndices();
    }

    public static int getItemLevel(int slot, int row) {
        // This is the levelScores counterpart of getUpgradeLevel: the stored count minus one,
        // floored at zero.
        int v = GameScreen.levelScores[slot * 5 + row] - 1;
        return v < 0 ? 0 : v;
    }


    static boolean isSlideStopped() { return (GameScreen.slideOffset == 0) ? true : false; }

    public static boolean areAllObjectsDone()
    {
        // With no tracked list, or only null entries, every object counts as done; otherwise every
        // tracked actor must be disabled.
        if ( GameScreen.trackedObjects == null )
        {
            return true;
        }
        for ( int i = 0; i < GameScreen.trackedCount; i++ )
        {
            if ( GameScreen.trackedObjects[ i ] != null )
            {
                if (!ObjectLogic.isDisabled(GameScreen.trackedObjects[ i ])) return false;
            }
        }
        return true;
    }

    private static int computeBound( boolean upper)
    {
        // Uses the same 7-by-5 stage rows as updateResultCount, taking the first and last
        // thresholds as the ends of the range.
        int base = GameScreen.currentSlot * 7 * 5 + GameEngine.getStagePosition() * 5, min = GameScreen.statTable[base], max = GameScreen.statTable[base + 5 - 1];
        if (GameEngine.getObjectiveType(GameScreen.mapIndex, GameScreen.subLevel) == 0) {
            min *= 1000;
            max *= 1000;
        }
        // The pad is a quarter of the span, signed toward the range's direction, so the upper
        // bound lies beyond max and the lower bound before min. For example, min 100 and max 20
        // give a span of 80 and a pad of -20, so the upper bound is 0 and the lower bound 120.
        int mid = MathUtil.abs(max - min) / 4;
        mid *= ( max - min ) / MathUtil.abs(max - min);
        if ( upper ) return max + mid;
        return min - mid;
    }

    public static int getSlotIndex(int cell) {
        // Slots 12 and 13 map to codes 0 and 1, the same codes stored in lastSlotB; 0 to 11 stay
        // as they are.
        if (cell == 12) return 0;
        if (cell == 13) return 1;
        return (cell >= 0 && cell <= 11) ? cell : -1;
    }

    private static int getScaledStat(int id, int row) {
        // The level-0 columns 0 (row 0) and 1 (other rows) hold the base coin and gold prices.
        int price = (row == 0 ? getTableStat( id, 0, 0 ) : getTableStat( id, 0, 1 ));
        return scaleForDevice( price );
    }

    private static String formatStatValue(int category, int type, int row, int level) {
        int val = 0; boolean upgData = false;
        // Rows 0, 1 and 2 map to columns 2, 5 and 8, which match getItemStat's stat columns.
        int column = 2 + row * 3;
        switch (category) {
            case 0: case 1:
                if (category == 1 && type < 12 && type >= 0) type += 12;
                // Slot 12 column 2 and slots 4-7 column 8 are read as fixed-point values with 4
                // fractional bits. These checks use the type after the category-1 shift, so
                // shifted types never match isWideSlot.
                if (type == 12 && column == 2 || isWideSlot(type) && column == 8) {
                    upgData = true;
                }
                val = ( getTableStat( type, level, column ) );
                break;
            case 2:
                val = getStatTable( type, level, column );
                break;
        }
        String value = null;
        // For val 40, the integer part is 2 and the remainder 8 shifted by 4 is 128, which divides
        // by 10 to give 12. The text becomes 2, a dot, 12 and the suffix.
        if (upgData) {
            value = (val / 16) + "";
            value+= ".";
            value += (((val % 16) << 4 )/10) + "\\0 S";
        }
        else if ( isWideSlot(type) && column == 5 ) {
            value = val + "\\0 S";
        } else {
            value = val + "";
        }
        return value;
    }

    static int getCostFor(int category, int type, int row) {
        int val = 0;
        switch (category) {
            case 0:
                val = getScaledStat(type, row);
                break;
            case 1:
                if (type < 12 && type >= 0) type += 12;
                val = getScaledStat(type, row);
                break;
            case 2:
                int price = (row == 0 ? getStatTable( type, 0, 0 ) : getStatTable( type, 0, 1 ));
                val = scaleForDevice( price );
                break;
            case 3:
                price = (row == 0 ? getTableEntry( type, 0, 0 ) : getTableEntry( type, 0, 1 ));
                val = scaleForDevice( price );
                break;
            case 4:
            {
                int index = GameScreen.slotItems[type];
                if ( index != -1 )
                {
                    int cost = -1;
                    // For packs, row 0 reads column 3, row 1 column 2 and row 2 column 1 of the
                    // pack's matrixB entry. An empty cell (-1) leaves the cost at 0.
                    if ( row == 0 ) cost = GameScreen.matrixB[index][ 3 ];
                    else if ( row == 2 ) cost = GameScreen.matrixB[ index ][ 1 ];
                    else if ( row == 1 ) cost = GameScreen.matrixB[ index ][ 2 ];
                    val =scaleForDevice( cost );
                }
            }
            break;
        }
        return val;
    }

    static int countOwnedInRow(int slot) {
        // scan this slot box for items
        int owned = 0;
        // Counts the filled pack cells among the four starting at slot; slot + 3 must still be
        // inside slotItems.
        for (int i = slot; i < slot + 4; i++) {
            if (GameScreen.slotItems[i] >= 0) owned++;
        }
        return owned;
    }


    public static void clearCounters()
    {
        GameScreen.actorCount = 0;
        GameScreen.activeCount = 0;
        // All of stats is zeroed, including the score in stats[1], the tally target in stats[6]
        // and the step count in stats[7].
        for ( int i = 0; i < GameScreen.stats.length; i++ )
        {
            GameScreen.stats[ i ] = 0;
        }
    }
    static String getItemText(int category, int type, int row) {
        String value = "";
        // Row 6 is only meaningful for category 0; other categories read row 0 instead.
        if (category != 0 && row == 6) {
            row = 0;
        }
        short id = 0;
        switch (category) {
            case 0:
                if (row != 6) {
                    // getItemCategory picks the row of spriteIdsA by item group (0-3, 4-7 or
                    // 8-11).
                    int index = ShopLogic.getItemCategory( type );
                    id = GameData.spriteIdsA[index][row];
                } else {
                    id = GameData.spriteIdsB[type];
                }
                value = GameScreen.getText( id );
                break;
            case 1:
                // This undoes the category-1 shift, so the item is looked up in spriteIdsC by its
                // original type.
                if (category == 1 && type >= 12) type -= 12;
                value = GameScreen.getText( GameData.spriteIdsC[type][row] );
                break;
            case 2:
                value = GameScreen.getText( GameData.spriteGrid[type][row] );
                break;
            case 3:
                // Category 3 ignores every row but 5: row 5 reads spriteIdsD and any other row
                // reads spriteIdsE.
                if (row == 5) {
                    id = GameData.spriteIdsD[type];
                } else {
                    id = GameData.spriteIdsE[type];
                }
                value = GameScreen.getText( id );
                break;
            case 4:
                // For category 4 the type is a cursor cell, turned into a pack index; the text is
                // the pack's amount, or empty for a missing pack.
                if (type != -1) type = GameScreen.slotItems[type];
                if (type != -1) value += GameEngine.toDisplayNumber(GameScreen.matrixB[type][0]);
                break;
        }
        return value;
    }

    public static void updateMenuState() {
        // If neither test passes, the modes stay as they were, but the sprite set is still loaded.
        if (isReadyToStart()) {
            GameScreen.shopMode = 0;
            GameScreen.subMode = 0;
        }
        else if (isAvailable()) {
            GameScreen.shopMode = 2;
            GameScreen.subMode = 0;
        }

        GameScreen.loadSpriteSet( 0x1D, true, true);
    }
    //------------------------------------------------------
    public static int sumBonus() {
        if (GameScreen.trackedObjects == null) return 0;
        // ownedCount is reset only when the list exists. It then counts each live, visible type-39
        // actor without flag 0x40, whose stats[6] values make up the sum.
        GameScreen.ownedCount = 0;
        int sum = 0;
        for (int i = 0; i < GameScreen.trackedCount; i++) {
            if (GameScreen.trackedObjects[i] == null) continue;
            if (ObjectLogic.isDisabled( GameScreen.trackedObjects[i])) continue;
            if (!GameScreen.trackedObjects[ i ].notDisabled() ) continue;
            if ( GameScreen.trackedObjects[ i ].isHidden() ) continue;
            if (GameScreen.trackedObjects[i].hasFlag( 0x40 )) continue;
            if (GameScreen.trackedObjects[i].type == 39) {
                sum += GameScreen.trackedObjects[i].stats[ 6];
                GameScreen.ownedCount++;
            }
        }

        return sum;
    }

    static boolean isCurrent(int category, int type) {
        // The hover state is set and cleared by handleSelect.
        if ( GameScreen.hoverCategory == category && GameScreen.hoverSlot == type ) return true;
        return false;
    }

    public static void clearEntities() {
        // collapse trace and free entities
        if ( GameScreen.activeObjects != null )
        {
            // References are nulled before the arrays are dropped. recentObjects is left
            // untouched.
            for ( int i = 0; i < GameScreen.activeObjectCount; i++ )
            {
                GameScreen.activeObjects[ i ] = null;
            }
            GameScreen.activeObjects = null;
            GameScreen.activeObjectCount = 0;
            GameScreen.removedCount = 0;
            GameScreen.activeFlag = false;
        }
        if ( GameScreen.trackedObjects != null )
        {
            for ( int i = 0; i < GameScreen.trackedCount; i++ ) GameScreen.trackedObjects[ i ] = null;
            GameScreen.trackedObjects = null;
            GameScreen.trackedCount = 0;
        }
        GameScreen.scoreA = 0;
        GameScreen.scoreB = 0;
        GameScreen.scoreC = 0;
        GameScreen.trackingFlag = false;
        GameScreen.scoreD = 0;
        GameScreen.scoreE = 0;
        GameScreen.flagA = false;
        GameScreen.flagB = false;
        GameScreen.flagC = false;
    }

    public static boolean isActiveObject( Actor entity )
    {
        // The check looks in trackedObjects by reference, not in activeObjects.
        if ( GameScreen.trackedObjects == null )
        {
            return false;
        }
        for ( int i = 0; i < GameScreen.trackedCount; i++ )
        {
            if ( entity == GameScreen.trackedObjects[ i ] )
            {
                return true;
            }
        }
        return false;
    }

    static void tickSlide() {
        // The offset moves 30 pixels toward zero and is clamped so it cannot overshoot.
        if (GameScreen.slideOffset != 0) {
            if (GameScreen.slideDir == 1) {
                GameScreen.slideOffset -= 30;
                if (GameScreen.slideOffset < 0) GameScreen.slideOffset = 0;
            } else {
                GameScreen.slideOffset += 30;
                if (GameScreen.slideOffset > 0) GameScreen.slideOffset = 0;
            }
        }
    }
    private static void equipItem( int slot) {
        if (slot == 12 || slot == 13) {
            // The choice is recorded only when there is no live player or the previous screen was
            // 22, and a save (block 9) is written only when the choice changes.
            if ( GameScreen.player == null || GameScreen.previousScreen == 22 ) {
                byte code = (byte) getSlotIndex(slot);
                if (GameScreen.lastSlotB != code) {
                    GameScreen.lastSlotB = code;
                    GameScreen.saveGameData(9);
                }
            }
        } else {
            if ( GameScreen.player == null || GameScreen.previousScreen == 22 ) {
                // For example, slot 9 gives category 2 and code 9, so slotData[2] becomes 9.
                byte category = (byte) getItemCategory(slot),
                        code = (byte) getSlotIndex(slot);
                if (GameScreen.lastSlotA != category
                        || GameScreen.slotData[GameScreen.lastSlotA] != code) {
                    GameScreen.lastSlotA = category;
                    GameScreen.slotData[GameScreen.lastSlotA] = code;
                    GameScreen.saveGameData(9);
                }
            }
        }
    }

    /**
     * Remove an entity from the held list.
     */
    public static void removeFromHeld( Actor object ) {
        if (object == null) return;
        // Only the first match among the maxFollowers entries is cleared.
        for (int i = 0; i < GameScreen.maxFollowers; i++) {
            if ( GameScreen.followers[ i ] == object ) {
                GameScreen.followers[ i ] = null;
                return;
            }
        }
    }

    public static void updateStateMachine() {
        // shopMode 0 is the buy flow and shopMode 2 the upgrade flow chosen by updateMenuState.
        // Each subMode is one step, and most steps wait for a key before moving on.
        switch (GameScreen.shopMode) {
            case 0:
                switch (GameScreen.subMode) {
                    case 0:
                        GameScreen.subMode = 1;
                        break;
                    // Tab 1 is forced every frame. Key mask 16416 uses the item under the cursor
                    // and starts the effect built from sprites[3] with id 411. Any earlier effect
                    // is released and cleared first.
                    case 1:
                        changeScreen(1);
                        GameEngine.setSoftKeys(-1, -1, false);
                        GameScreen.pageOffset = 0;
                        if (GameEngine.isKeyPressed(16416)) {
                            useSlot( GameScreen.category, GameScreen.pageBase + GameScreen.pageOffset);
                            GameScreen.subMode = 2;
                            GameEngine.setSoftKeys(-1, -1, false);
                            if (GameScreen.activeEffect != null) {
                                GameScreen.activeEffect.release();
                                Effect.clearAll();
                                GameScreen.activeEffect = null;
                            }
                            GameScreen.activeEffect = new Effect();
                            GameScreen.activeEffect.init( GameScreen.sprites[ 3 ], 411, 411, -1 );
                        }
                        break;
                    case 2:
                        GameEngine.refreshView();
                        GameScreen.subMode = 3;
                        GameEngine.setSoftKeys(-1, -1, false);
                        break;
                    // Leaving is blocked while the effect is still playing. The transition then
                    // returns to returnMode.
                    case 3:
                        if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_RIGHT))
                        {
                            GameScreen.playSoundEffect( 24 );
                            if ( GameScreen.activeEffect != null ) {
                                if (GameScreen.activeEffect.isActive()) break;
                            }
                            GameScreen.targetScreen = GameScreen.returnMode;
                            GameScreen.transitionType = 4;
                            GameEngine.setTransition(-1);
                            GameScreen.needsRepaint = false;
                            GameScreen.transitionTime = 0;
                        }
                        break;
                }
                break;
            case 2:
                switch (GameScreen.subMode) {
                    case 0:
                        GameScreen.subMode = 1;
                        GameEngine.setSoftKeys(-1, -1, false);
                        break;
                    case 1:
                        GameEngine.showScene(6);
                        // The left soft key opens screen 31 with slot 0 recorded as equipped
                        // (category 0, code 0). returnMode is set to 22 so the later exit returns
                        // there.
                        if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_LEFT))
                        {
                            GameScreen.playSoundEffect( 25 );
                            GameEngine.changeScreen(31);
                            int id = getItemCategory(0);
                            GameScreen.slotData[id] = (byte) getSlotIndex(0);
                            GameScreen.returnMode = 22;
                            GameScreen.subMode = 2;
                        }
                        break;
                    case 2:
                        changeScreen(1);
                        GameEngine.setSoftKeys(-1, -1, false);
                        GameScreen.pageOffset = 0;
                        // Key mask 16416 opens tab 2 with the first row selected and starts the
                        // effect with id 427. The step moves on once an active effect exists.
                        if (GameEngine.isKeyPressed(16416)) {
                            GameScreen.playSoundEffect( 25 );
                            changeScreen(2);
                            GameScreen.rowIndex = 0;
                            GameEngine.setSoftKeys(-1, -1, false);
                            GameEngine.refreshView();
                            if (GameScreen.activeEffect != null) {
                                GameScreen.activeEffect.release();
                                Effect.clearAll();
                                GameScreen.activeEffect = null;
                            }
                            GameScreen.activeEffect = new Effect();
                            GameScreen.activeEffect.init( GameScreen.sprites[3], 427, 427, -1 );
                        }
                        if ( GameScreen.activeEffect != null ) {
                            if (GameScreen.activeEffect.isActive()) {
                                GameScreen.subMode = 3;
                                break;
                            }
                        }
                        break;
                    case 3:
                        // Key mask 16416 or 8256 upgrades the cursor row of the current item, but
                        // only after the effect has finished.
                        if (GameEngine.isKeyPressed(16416)
                                || GameEngine.isKeyPressed(8256)) {
                            if ( GameScreen.activeEffect != null ) {
                                if (GameScreen.activeEffect.isActive()) break;
                            }
                            purchaseItem( GameScreen.category, GameScreen.pageBase + GameScreen.pageOffset, GameScreen.rowIndex);
                            GameEngine.setSoftKeys(-1, -1, false);
                            GameEngine.refreshView();
                            GameScreen.subMode = 4;
                        }
                        break;
                    case 4:
                        if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_RIGHT))
                        {
                            GameScreen.playSoundEffect( 24 );
                            GameScreen.targetScreen = GameScreen.returnMode;
                            GameScreen.transitionType = 4;
                            GameEngine.setTransition(-1);
                            GameScreen.needsRepaint = false;
                            GameScreen.transitionTime = 0;
                            // Unless quickFlag is set, bonusFlagD is saved as block 8 and subMode
                            // becomes -1. No case handles -1, so the machine then idles.
                            // bonusFlagD also makes isAvailable false from then on.
                            if (!GameScreen.quickFlag) {
                                GameScreen.bonusFlagD = true;
                                GameScreen.saveGameData(8);
                                GameScreen.subMode = -1;
                            }
                            GameEngine.setLayoutCached( 0x1D, false );
                        }
                        break;
                }
                break;
        }
    }
    //------------------------------------------------------------
    static void handleSelect() {
        // handle selection
        if ( GameEngine.isKeyPressed( 1 ) )
        {
            // Selection works only after the panel has finished sliding.
            if ( isSlideStopped() ) {
                GameScreen.playSoundEffect( 25 );
                GameScreen.menuFlag = true;
                if ( GameScreen.category != 4 ) {
                    GameScreen.playSoundEffect( 26 );
                    GameScreen.hoverCategory = GameScreen.category;
                    int slot = GameScreen.pageBase + GameScreen.pageOffset;
                    // Selecting the hovered item again clears the hover. Selecting another item
                    // moves the hover there and resets the label scroll.
                    if ( GameScreen.hoverSlot == slot ) {
                        GameScreen.hoverSlot = -1;
                    } else {
                        GameScreen.hoverSlot = slot;
                        GameScreen.scrollX = -100;
                    }
                } else {
                    if (GameScreen.compactLayout) loadStatusText();
                }
            }
        }
    }
    //------------------------------------------------------------
    public static int getCoins() { return GameScreen.credits; }

    /**
     * The middle argument is not read; the entry is taken only by row.
     */
    public static int getTableEntry( int entry, int unused, int row ) { return GameScreen.lookupTable[ entry ][ row ]; }

    public static boolean isAvailable() {
        // availableFlag latches: once the first slot's first stage is reached on screen 22, it
        // stays true. bonusFlagD then switches the result off.
        if (!GameScreen.availableFlag) {
            if (GameScreen.currentSlot == 0
                    && GameEngine.getStagePosition() == 0
                    && GameScreen.currentScreen == 22) {
                GameScreen.availableFlag = true;
            } else {
                GameScreen.availableFlag = false;
            }
        }
        return (!GameScreen.bonusFlagD && GameScreen.availableFlag) ? true : false;
    }

    public static void applyBonusTo( Actor entity )
    {
        // The bonus applies only while the map is locked, and only to tracked, enabled type-39
        // actors without flag 64 or 0x10.
        if ( !GameEngine.isMapLocked() ) return;
        if ( entity.type != 39 ) return;
        if ( !isActiveObject(entity)) return;
        if (!entity.notDisabled() ) return;
        if ( entity.hasFlag(64) ) return;
        if ( entity.hasFlag(0x10) ) return;
        // stats[1] doubles as the animation id, so each bonus moves the actor to the next
        // animation.
        ++entity.stats[1];
        entity.setAnim( entity.stats[1], -1 );
    }

    public static void removeActive(Actor entity) {
        if (entity == null) return;
        if (GameScreen.activeObjects != null) {
            for (int i = 0; i < GameScreen.activeObjectCount; i++) {
                // The slot is nulled rather than compacted; removedCount tracks how many were
                // removed, for isFullyLoaded.
                if (GameScreen.activeObjects[i] == entity) {
                    GameScreen.activeObjects[i] = null;
                    GameScreen.removedCount++;
                    return;
                }
            }
        }
    }

    public static int getPriceFor( int type, int cell, int row )
    {
        // This is the category-2 twin of getItemStat. It reads the next level's price from matrixE
        // using the levelTimes counters and returns -9999 for a cell outside 0 to 2.
        int column = 2 + cell * 3, level = 0;
        switch ( column )
        {
            case 2: level = getUpgradeLevel( type, 1 ) + 1; break;
            case 5: level = getUpgradeLevel( type, 2 ) + 1; break;
            case 8: level = getUpgradeLevel( type, 3 ) + 1; break;
            default: return -9999;
        }
        return ( row == 0 ) ? getStatTable( type, level, column + 3 - 2 ) : getStatTable( type, level, column + 4 - 2 );
    }

    static void drawSelection() {
        GameEngine.showScene( 0x26 );
        GameScreen.updateSprites( 0x26, false, 0 );
        GameScreen.drawLabel( 0x26, 2 );
        // The clip is limited to text box 3 so the scrolling text is cut at its edges, then reset
        // to the full 240 by 320 screen.
        MathUtil.setClip( GameEngine.getLayoutValue( 0x26, 0x3, 0x2 ), GameEngine.getLayoutValue( 0x26, 0x3, 0x3 ), GameEngine.getLayoutValue( 0x26, 0x3, 0x5 ), GameEngine.getLayoutValue( 0x26, 0x3, 0x6 ) );
        GameScreen.drawTextOffset( GameScreen.displayText, 0x26, 0x3, 0 );
        MathUtil.setClip( 0, 0, 240, 320);
    }

    public static int getTileSolid(int x, int y) {
        int cx = x / GameEngine.TILE_SIZE;
        int cy = y / GameEngine.TILE_SIZE;
        // This takes the pixel coordinates and bounds of getTileAt with bit 0x80 cleared, as in
        // getTileFlags.
        return (x < 0 || x >= GameScreen.mapDimensions[2] || y < 0
                || y >= GameScreen.mapDimensions[3]) ? 2
                :(GameScreen.mapData[cx + (cy * GameScreen.mapDimensions[0])] & (~0x80)) & 0xFF;
    }

    public static void updateTargets() {
        int min = computeBound( false ), max = computeBound( true );
        // The tally starts at the padded lower bound and aims at stats[6]. spec is the unpadded
        // last threshold, scaled the same way.
        GameScreen.currentValue = min;
        GameScreen.targetValue = GameScreen.stats[6];
        int base = GameScreen.currentSlot * 7 * 5 + GameEngine.getStagePosition() * 5;
        int spec = GameScreen.statTable[base + 5 - 1];
        if ( GameEngine.getObjectiveType( GameScreen.mapIndex, GameScreen.subLevel ) == 0 ) spec *= 1000;
        boolean scaled = false;
        if (max < 10 && min < 10) scaled = true;
        if (scaled) {
            min *= 1000;
            max *= 1000;
            GameScreen.targetValue *= 1000;
            spec *= 1000;
        }
        // A result at or past the last threshold sends the bar to the padded far end instead.
        if ((min < max && GameScreen.targetValue >= spec)
                || (min > max && GameScreen.targetValue <= spec)) {
            // no goal
            GameScreen.targetValue = max;
        }
        // The tally covers the distance in about 80/5 = 16 frames, divided again by the step
        // count. For example, min 0 and target 800 with 2 steps give 800*5/160 = 25 per frame;
        // with no steps it is 4000/80 = 50.
        if ( GameScreen.stats[7] > 0 )
        {
            GameScreen.stepValue = ( ( GameScreen.targetValue - min ) * 5 ) / ( 0x50 * GameScreen.stats[ 7 ] );
        }
        else
        {
            GameScreen.stepValue = ( ( GameScreen.targetValue - min ) * 5 ) / 0x50;
        }
        // When integer division rounds the step to zero, it becomes 1 or -1 so the tally still
        // moves.
        if ( GameScreen.stepValue == 0 && GameScreen.targetValue != min )
        {
            GameScreen.stepValue = ( 1 * ( GameScreen.targetValue - min ) ) / MathUtil.abs( GameScreen.targetValue - min );
        }
        // atBoundary marks a result beyond the lower end, or a zero result when the last threshold
        // is nonzero; inRange is cleared in that case.
        if ((min > max && GameScreen.stats[6] > min)
                || (min < max && GameScreen.stats[6] < min)
                || (GameScreen.stats[6] == 0 && spec != 0)) {
            GameScreen.atBoundary = true;
            GameScreen.inRange = false;
        }
        else
        {
            GameScreen.atBoundary = false;
        }
        if (!GameScreen.inputLocked && !GameScreen.lockedFlag) {
            if (!isAvailable() && (GameScreen.allowFlag || (!GameScreen.allowFlag && GameScreen.stats[6] == 0))) {
                GameScreen.pendingSkip = true;
                GameScreen.cooldown = 8;
            }
        }

        GameScreen.stepIndex = 0;

        base = GameScreen.currentSlot * 7 * 5 + GameEngine.getStagePosition() * 5;
        GameScreen.reachedEnd = false;
        GameScreen.valueAccum = 0;

        if (GameScreen.stats[7] > 0) {
            // The reward accumulator reaches the final reward in 80 frames' worth of steps.
            // updateResultCount caps it there.
            GameScreen.accumStep = GameScreen.rewardTable[base + GameScreen.stats[7] - 1] / 0x50;
        } else {
            GameScreen.accumStep = 0;
        }
    }

    static void drawFloatingTexts(Graphics g) {
        if (GameScreen.player == null) return;
        if ( GameScreen.floatCount == 0 ) return;
        // Popups are anchored at the centre of the player's hit box. The centre is converted from
        // 8-bit fixed point and offset by the camera.
        ObjectLogic.updateBounds( GameScreen.player, 0 );
        // draw floating texts
        int screenX = ( Actor.boxCenterX( GameScreen.player.hitBox ) >> 8 ) - GameScreen.cameraX, screenY = ( Actor.boxCenterY( GameScreen.player.hitBox ) >> 8 ) - GameScreen.cameraY;
        for (int i = 0; i < GameScreen.floatCount; i++) {
            // skip entries that have not started floating yet
            boolean go = false;
            // Only the first popup is drawn before it starts rising; later ones stay hidden until
            // their offset leaves 0.
            if (i <= 0 || GameScreen.floatOffsets[i] != 0) go = true;
            if (go) {
                String amount = String.valueOf(GameEngine.toDisplayNumber(GameScreen.floatAmounts[i]));
                Rasterizer font = GameScreen.sprites[4];
                String text = "+" + amount;
                int style = font.getPalette();
                // Palette 3 is used for the text and the font's previous palette is put back
                // afterwards.
                font.setPalette(3);
                font.drawString( g, text, screenX - 20, screenY - GameScreen.floatOffsets[i], 5 );
                font.setPalette(style);
            }
        }
    }

    /**
     * Remove an entity from the trace.
     */
    public static void untrack(Actor e)
    {
        if (e == null) return;
        if (!GameEngine.isReady()) return;
        // Every match is nulled, not just the first, and recentCount is left as it is.
        // addRecentObject later reuses these holes.
        for (int i = 0; i < GameScreen.recentCount; i++) {
            if (GameScreen.recentObjects[i] == e) {
                GameScreen.recentObjects[i] = null;
            }
        }
    }

    public static void drawPanels() {
        switch (GameScreen.shopMode) {
            case 0:
                // In the buy flow all four submodes draw the same panels on screen 31; submode 1
                // adds frame 113, and submode 3 also shows scene 0x1C with frame 47.
                switch (GameScreen.subMode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if (GameScreen.currentScreen == 31) {
                            GameScreen.drawSpriteFrame( 0x1A, 16, 0, 0 );
                            GameScreen.drawSpriteFrame( 0x1A, 17, 0, 0 );
                            if (GameScreen.subMode == 1) GameScreen.drawSpriteFrame( 0x1A, 113, 0, 0 );
                        }
                        if (GameScreen.subMode == 3 && GameScreen.currentScreen == 31) {
                            GameEngine.showScene( 0x1C );
                            GameScreen.drawSpriteFrame( 0x1C, 47, 0, 0 );
                        }
                        break;
                }
                break;
            case 2:
                // The upgrade flow draws nothing in submodes 0 and 1. Submode 2 draws the
                // screen-31 panels, submode 3 draws frame 48, and submode 4 draws scene 0x1C with
                // frame 47.
                switch (GameScreen.subMode) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        if (GameScreen.currentScreen == 31) {
                            GameScreen.drawSpriteFrame( 0x1A, 16, 0, 0 );
                            GameScreen.drawSpriteFrame( 0x1A, 17, 0, 0 );
                            if (GameScreen.subMode == 2) GameScreen.drawSpriteFrame( 0x1A, 113, 0, 0 );
                        }
                        break;
                    case 3:
                        GameScreen.drawSpriteFrame( 0x1C, 48, 0, 0 );
                        break;
                    case 4:
                        GameEngine.showScene( 0x1C );
                        GameScreen.drawSpriteFrame( 0x1C, 47, 0, 0 );
                        break;
                }
                break;
        }
    }

    static void loadIconImage() {
        // The icon is built once and kept until iconImage is cleared. Without a player, a slot is
        // taken from getRandomSlot(0).
        if (GameScreen.iconImage == null) {
            int slot = -1;
            if ( GameScreen.player != null ) {
                slot = GameScreen.player.getCurrentSlot();
            } else {
                slot = GameEngine.getRandomSlot(0);
            }
            if (slot != -1) {
                // The slot is clamped to 0 to 11, and its group picks a frame row in
                // extraSprites[3]: 15, 30 or 34, or 0 for an invalid slot.
                slot = clampSlot(slot);
                slot = getRowForSlot(slot);
                Rasterizer sheet = GameScreen.extraSprites[3];
                int frame = sheet.frameIndex(slot, 0);
                int width = sheet.frameWidth(frame);
                int height = sheet.frameHeight(frame);
                GameScreen.iconImage = MathUtil.createImage( sheet.getFramePixels(frame), width, height, true);
            }
        }
    }

    public static boolean isEquipped( int id)
    {
        // Only ids 0 to 13 can be equipped. Ids 12 and 13 compare against lastSlotB and the rest
        // against their group's entry in slotData.
        if ( id < 0 || id >= 14 ) return false;
        if (id == 12 || id == 13) {
            if (GameScreen.lastSlotB == getSlotIndex( id)) return true;
        } else {
            int index = getItemCategory( id );
            if (GameScreen.slotData[index] == getSlotIndex( id)) return true;
        }
        return false;
    }

    public static void showAmountText( int sprite, int id, String string )
    {
        // string must be a plain integer, since Integer.parseInt throws NumberFormatException
        // otherwise. The sprite argument is not read.
        if ( Integer.parseInt( string ) == 0 )
        {
            // A zero is drawn with property 8 of layout item id temporarily set to 2, and the
            // saved value is put back afterwards.
            short col = GameEngine.getLayoutValue( 9, id, 8 );
            GameScreen.setSpriteValue( 9, id, 8, 2 );
            GameScreen.drawTextFull( string, null, 9, id, 0, 0, false );
            GameScreen.setSpriteValue( 9, id, 8, col );
            return;
        }
        GameScreen.drawTextFull( string, null, 9, id, 0, 0, false );
    }

    public static void drawWrappedText( Graphics g, String line, Rasterizer font, int x, int y, int anchor, boolean back, int boxStyle)
    {
        if ( line == null || font == null ) return;

        // Text wraps at 167 pixels, and element 0 of the result is the line count used throughout.
        short[] lineInfo = font.splitLines( line, 167);
        int textOffset = 0;
        if ( back )
        {
            int w, h;
            // Wrapped text gets a fixed box width of 161 and a height of one line height per line.
            // A single line is measured exactly.
            if ( lineInfo[ 0 ] > 1 )
            {
                // retrieve pre-wrapped dims
                w = 161;
                h = ( font.getLineSpacing() + font.getFontHeight() ) * lineInfo[ 0 ];
            }
            else
            {
                font.prepareText( line );
                w = Rasterizer.getTextWidth();
                h = Rasterizer.getTextHeight();
            }
            int boxX, boxY;
            // Anchors are the MIDP Graphics flags. 3 is HCENTER|VCENTER, 8 and 24 are RIGHT and
            // RIGHT|TOP, 32 and 36 are BOTTOM and LEFT|BOTTOM, and 40 is RIGHT|BOTTOM. Each adds a
            // 6-pixel horizontal margin and places the box corner relative to the anchor.
            switch ( anchor )
            {
                case 3:
                    w += 6;
                    h += 2;
                    boxX = x - w / 2;
                    boxY = y - h / 2;
                    break;
                case 8:
                case 24:
                    w += 6;
                    boxX = x - w + 3;
                    boxY = y - 2;
                    break;
                case 32:
                case 36:
                    w += 6;
                    h += 4;
                    boxX = x - 3;
                    boxY = y - h + 2;
                    break;
                case 40:
                    w += 6;
                    h += 4;
                    boxX = x - w + 3;
                    boxY = y - h + 2;
                    break;
                default:
                    w += 6;
                    boxX = x - 3;
                    boxY = y - 2;
                    break;
            }
            if (boxStyle == 1 && !GameScreen.isCutscene) {
                // draw box to fit text passed
                Rasterizer frame = GameScreen.sprites[ 0x10 ];
                int cellW = frame.frameWidth( 0x17 );
                int cellH = frame.frameHeight( 0x17 );
                // The box is tiled from cells of frame 0x17, rounding the width up to whole cells.
                // For example, w 100 with 16-pixel cells gives 7 columns. The text is then shifted
                // by (112 - 100 + 4) / 2 = 8 to centre it.
                int cols = w % cellW == 0 ? w / cellW : w / cellW + 1;
                short rows = lineInfo[ 0 ];
                frame.drawFrame( g, 0xF, boxX, boxY, 0 ); // top-left
                frame.drawFrame( g, 0x11, boxX + cols * cellW, boxY, 0 ); // top-right
                for ( int c = 0; c < cols; c++ ) {
                    for ( int r = 0; r < rows; r++ ) {
                        // Edge pieces are drawn after the centre cell so they overlay it; the
                        // right and bottom edges sit just past the last column and row.
                        frame.drawFrame( g, 0x17, boxX + c * cellW, boxY + r * cellH, 0 ); // center
                        if ( c == 0 )
                            frame.drawFrame( g, 0x12, boxX + c * cellW, boxY + r * cellH, 0 ); // left
                        if ( c == cols - 1 )
                            frame.drawFrame( g, 0x13, boxX + cols * cellW, boxY + r * cellH, 0 ); // right
                        if ( r == 0 )
                            frame.drawFrame( g, 0x10, boxX + c * cellW, boxY + r * cellH, 0 ); // top
                        if ( r == rows - 1 )
                            frame.drawFrame( g, 0x15, boxX + c * cellW, boxY + rows * cellH, 0 ); // bottom
                    }
                }
                frame.drawFrame( g, 0x14, boxX, boxY + rows * cellH, 0 ); // bottom-left
                frame.drawFrame( g, 0x16, boxX + cols * cellW, boxY + rows * cellH, 0 ); // bottom-right
                textOffset = ( cols * cellW - w + 4 ) / 2; // center text
            }
            else if (GameScreen.isCutscene && GameScreen.cutsceneAnim != null) {
                // centre-align text around 120,160 and tick animation
                GameScreen.cutsceneAnim.update();
                // The cutscene line is always drawn centred at 120,160 with palette 4. Sound 14
                // plays only for the first frame after textPending is set.
                GameScreen.cutsceneAnim.setTint( MathUtil.accentColor );
                font.setPalette(4);
                font.drawString( g, line, 120, 160, Graphics.HCENTER | Graphics.VCENTER );
                if ( GameScreen.textPending ) GameScreen.playSoundEffect( 14 );
                GameScreen.textPending = false;
            }
        }
        // The palette is left at 0 afterwards, not put back. In a cutscene the wrapped lines are
        // skipped unless bonusIndex is -1.
        font.setPalette(0);
        if (!GameScreen.isCutscene || GameScreen.bonusIndex == -1) {
            font.drawLines( g, line, lineInfo, x + textOffset, y + 4, 0, lineInfo[ 0 ], anchor);
        }
    }

    public static String getSpeedLabel( int type, boolean next )
    {
        // The level is read from the levelScores row 1 counter and formatted from column 2 (row
        // 0).
        int lvl= getItemLevel( type, 1 );
        if ( next && lvl + 1 <= 3 )
            ++lvl;
        return formatStatValue( GameScreen.category, type, 0, lvl );
    }

    /**
     * Despite the name, this is the category-2 bought flag in levelTimes; useSlot treats true as
     * already owned.
     */
    public static boolean isItemLocked(int slot) { return (GameScreen.levelTimes[slot * 5] == 1)
            ? true : false; }

    public static int countFreeSlots() {
        // -1 means no tracked list. Otherwise the count is of live, visible type-39 actors without
        // flag 0x40 whose stats[6] is zero or below.
        if (GameScreen.trackedObjects == null) return -1;
        int holding = 0;
        for (int i = 0; i < GameScreen.trackedCount; i++)
        {
            if (GameScreen.trackedObjects[i] == null) continue;
            if (GameScreen.trackedObjects[i].type != 39) continue;
            if (!GameScreen.trackedObjects[i].notDisabled() ) continue;
            if ( GameScreen.trackedObjects[ i ].isHidden() ) continue;
            if (GameScreen.trackedObjects[i].hasFlag( 0x40 )) continue;
            if (GameScreen.trackedObjects[i].stats[ 6] > 0) continue;
            ++holding;
        }
        return holding;
    }
    public static void changeScreen(int newTab) {
        // Leaving tab 2 repaints the whole 240 by 320 screen and raises both reset flags.
        if (GameScreen.menuTab == 2) {
            GameScreen.resetFlagA = true;
            GameScreen.resetFlagB = true;
            MathUtil.setColor(-4341309);
            MathUtil.fillRect( 0, 0, 240, 320);
        }
        GameScreen.menuTab = newTab;
        // Once autoSaveDone is set, the right soft key becomes -10. The left key is removed only
        // when there is no return mode and the new tab is not 2.
        if (GameScreen.autoSaveDone) {
            if (GameScreen.returnMode == -1 && GameScreen.menuTab != 2)
                GameEngine.setSoftKeys(-1, -10, false);
            else
                GameEngine.setSoftKeys(-7, -10, false);
        } else {
            GameEngine.setSoftKeys(-7, -1, false);
        }
        // The auto-save check runs after the choice above and can override it. It also sets
        // autoSaveDone, so later calls take the first branch.
        if (GameScreen.autoSave && GameEngine.hasSaveData() && GameEngine.canSave()) {
            GameEngine.setSoftKeys(-7, -1, false);
            GameScreen.autoSaveDone = true;
        }
        GameScreen.pendingText = null;
    }

    private static boolean isValidMode( int m )
    {
        if ( m == 0 || m == 1 || m == 2 ) return true;
        return false;
    }

    public static void addCount( int type, int amount )
    {
        // The count changes and is saved as block 11 on every call, with no upper limit.
        GameScreen.ammo[ type ] += amount;
        GameScreen.saveGameData( 11 );
    }

    static boolean hasAllSlots() {
        // itemSlotD is not checked. The result is true after selectBestItem stored a position from
        // screen 31 and until resetPendingIndices clears it.
        if (GameScreen.itemSlotA != -1 && GameScreen.itemSlotB != -1
                && GameScreen.itemSlotC != -1) return true;
        return false;
    }

    public static Actor findNearestObject(Actor actor) {
        // The search runs only in the same three states that resolveTarget checks.
        if (!GameEngine.isMapLocked()
                && !GameEngine.isStageClear()
                && !GameEngine.hasDirectTarget()) return null;
        Actor nearest = null;
        int bestDist = Integer.MAX_VALUE, dist;
        GameEngine.clearList( GameScreen.trackedCount);
        for (int i = 0; i < GameScreen.trackedCount; i++) {
            Actor candidate = GameScreen.trackedObjects[i];
            if (candidate == null) continue;
            // Live, visible candidates without flag 0x40 go into the engine's pick list, and the
            // closest by pixelDistance is kept. Disabled ones are dropped from the tracked list,
            // and the actor's target is cleared if it pointed at one.
            if (!ObjectLogic.isDisabled(candidate) && candidate.notDisabled() && !candidate.isHidden()
                    && !candidate.hasFlag(0x40)) {
                GameEngine.addToList(candidate);
                if ((dist = GameScreen.pixelDistance(candidate.x, candidate.y, actor.x, actor.y)) < bestDist) {
                    bestDist = dist;
                    nearest = candidate;
                }
            }
            else if ( ObjectLogic.isDisabled( candidate ) )
            { // UNTRACK
                if ( actor.target == candidate ) actor.target = null;
                GameScreen.trackedObjects[ i ] = null;
            }
        }
        // about half the time pick a random object instead
        if (MathUtil.random(0, 101) < 50) {
            if ( GameScreen.listSize > 0 ) nearest = (Actor) GameEngine.pickFromList();
        }
        return nearest;
    }

    public static String getStepGoalText( int step ) {
        // step counts from 1, so step 1 reads the first threshold statTable[base].
        int base = GameScreen.currentSlot * 7 * 5 + GameEngine.getStagePosition() * 5;
        int value = GameScreen.statTable[base + step - 1];
        byte objectiveType = GameEngine.getObjectiveType(GameScreen.mapIndex, GameScreen.subLevel);
        String s = "";
        // Objective type 0 shows a time from value * 1000, types 1 to 7 a display number and type
        // 8 a percent. Any other type gives an empty string.
        switch (objectiveType) {
            case 0:
                s += Actor.formatTime(value * 1000, true);
                break;
            case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                s += GameEngine.toDisplayNumber(value);
                break;
            case 8:
                s += value + "%";
                break;
        }
        return s;
    }

    static int getRowForSlot(int slot) {
        // Item groups 0-3, 4-7 and 8-11 use frame rows 15, 30 and 34, and anything else uses row
        // 0.
        if (slot >= 0 && slot < 4) return 15;
        if (slot >= 4 && slot < 8) return 30;
        if (slot >= 8 && slot <= 11) return 34;
        return 0;
    }
    public static boolean isWideSlot(int slot) { return (slot == 4 || slot == 5 || slot == 6 || slot == 7)
            ? true : false; }

    public static int getCapacity(int slot) {
        // Capacity is column 5 at the item's row-2 level. Slots 4 to 7 and any other slot report
        // 0.
        if (isTierOne(slot) || isTierTwo(slot) || slot == 12 || slot == 13) {
            return getTableStat(slot, getItemLevel(slot, 2), 5);
        }
        return 0;
    }

    public static boolean isTierOne(int slot) { return (slot == 0 || slot == 1 || slot == 2 || slot == 3)
            ? true : false; }

    public static int getTableStat( int slot, int level, int column )
    {
        // Each level takes 11 columns. Slots 12 and up read matrixD, and the rest read matrixC.
        // For example, slot 13 level 2 column 5 reads matrixD[1][27].
        int off = level * 11 + column;
        if ( slot >= 12 ) return GameScreen.matrixD[ slot - 12 ][ off ];
        return GameScreen.matrixC[ slot ][ off ];
    }

    public static String getTierLabel( int type, boolean next )
    {
        // The level is read from the levelTimes row 2 counter and formatted from column 5 (row 1).
        int lvl= getUpgradeLevel( type, 2 );
        if ( next && lvl + 1 <= 3 )
            ++lvl;
        return formatStatValue( GameScreen.category, type, 1, lvl );
    }

    static int getSlotCode(int category, int type) {
        int code = 0;
        switch (category) {
            case 0: case 1:
                // After the category-1 shift only types 0 and 1 (slots 12 and 13) get codes, 3 and
                // 1; other category-1 types stay 0.
                if (category == 1 && type < 12 && type >= 0) type += 12;
                switch (type) {
                    case 0: code = 6; break;
                    case 1: code = 7; break;
                    case 2: code = 8; break;
                    case 3: code = 9; break;
                    case 4: code = 10; break;
                    case 5: code = 11; break;
                    case 6: code = 12; break;
                    case 7: code = 13; break;
                    case 8: code = 14; break;
                    case 9: code = 15; break;
                    case 10: code = 16; break;
                    case 11: code = 17; break;
                    case 12: code = 3; break;
                    case 13: code = 1; break;
                }
                break;
            case 2:
                switch (type) {
                    case 0: code = 18; break;
                    case 1: code = 19; break;
                    case 2: code = 20; break;
                    case 3: code = 21; break;
                    case 4: code = 22; break;
                }
                break;
            case 3:
                switch (type) {
                    case 0: code = 23; break;
                    case 1: code = 24; break;
                    case 2: code = 25; break;
                    case 3: code = 26; break;
                    case 4: code = 27; break;
                    case 5: code = 28; break;
                    case 6: code = 29; break;
                    case 7: code = 33; break;
                    case 8: code = 34; break;
                    case 9: code = 35; break;
                    case 10: code = 36; break;
                    case 100: code = 30; break;
                    case 101: code = 31; break;
                    case 102: code = 32; break;
                }
                break;
            case 4:
                // Category 4 uses the pack index. A coin pack and a gold pack share each code, for
                // example 0 and 12 both give 41.
                switch ( GameScreen.slotItems[type] )
                {
                    case 0: case 12: code = 41; break;
                    case 1: case 13: code = 42; break;
                    case 2: case 14: code = 43; break;
                    case 3: case 15: code = 44; break;
                    case 4: case 8: code = 45; break;
                    case 5: case 9: code = 46; break;
                    case 6: case 10: code = 47; break;
                    case 7: case 11: code = 48; break;
                }
                break;
        }
        return code;
    }

    static void renderSlot(int slot) {
        // Palette slots past the end of colorTable are ignored.
        if (slot > GameScreen.colorTable.length - 1) {
            return;
        }
        Rasterizer.setPaletteSlot( slot);
        Rasterizer.setPaletteColors( slot, GameScreen.colorTable[slot] );
    }

    /**
     * The held count is the row-3 level for slots 8 to 11 and 13; every other slot gives 0.
     */
    public static int getHeldCount(int slot) { return ((isTierTwo(slot) || slot == 13) ? ShopLogic.getItemLevel( slot, 3 ) : 0); }
    public static String getDamageLabel( int type, boolean next )
    {
        // The level is read from the levelTimes row 3 counter and formatted from column 8 (row 2).
        int lvl= getUpgradeLevel( type, 3 );
        if ( next && lvl + 1 <= 3 )
            ++lvl;
        return formatStatValue( GameScreen.category, type, 2, lvl );
    }

    private static int slotIndex( int n) {
        // Numbers 0 to 4 map to themselves and any other number gives -1.
        switch ( n ) {
            case 0: return 0;
            case 1: return 1;
            case 2: return 2;
            case 3: return 3;
            case 4: return 4;
        }
        return -1;
    }
    public static int getStat( int i ) { return GameScreen.ammo[ i ]; }

    public static boolean inRange( int value, int min, int max )
    {
        // The ends may come in either order and are both inclusive. For example, inRange(5, 10, 0)
        // is true.
        if ( min < max )
        {
            return ( value >= min && value <= max ) ? true : false;
        }
        return ( value >= max && value <= min ) ? true : false;
    }

    public static int getStatTable( int type, int level, int column )
    {
        // A negative level reads level 0. Levels take 11 columns each in matrixE.
        if ( level < 0 ) level = 0;
        return GameScreen.matrixE[ type ][ level * 11 + column ];
    }

    static void resetSlide() {
        // An offset of 0 makes isSlideStopped true, and direction -1 marks that no slide is in
        // progress.
        GameScreen.slideOffset = 0;
        GameScreen.slideDir = -1;
    }

    public static boolean rectsOverlap( int[] a, int[] z )
    {
        // A rectangle whose four values are all zero counts as empty and never overlaps anything.
        if (a[0] == 0 && a[2] == 0) {
            if (a[ 1 ] == 0 && a[3] == 0) {
                return false; // ignore if empty
            }
        }
        if (z[0] == 0 && z[2] == 0) {
            if (z[ 1 ] == 0 && z[3] == 0) {
                return false; // ignore if empty
            }
        }
        // The edges are inclusive, so touching rectangles overlap. For example, [0,0,10,10] and
        // [10,5,20,15] return true because 10 <= 10.
        if ( a[ 0 ] <= z[ 2 ]
                && a[ 2 ] >= z[ 0 ]
                && a[ 1 ] <= z[ 3 ]
                && a[ 3 ] >= z[ 1 ] )
        {
            return true;
        }
        return false;
    }


    // convert fixed-point world y to screen y
    public static int getScreenY(int v) {
        // For example, v 10240 shifts to 40 pixels before cameraY is subtracted.
        return (v >> 8) - GameScreen.cameraY;
    }

    public static boolean isTierTwo(int slot) { return (slot == 8 || slot == 9 || slot == 10 || slot == 11)
            ? true : false; }

    public static void drawSprite( Graphics g, int set, int index, int value, int max, boolean vertical )
    {
        // The two trailing zero arguments are passed on unchanged to drawSpriteScaled.
        GameScreen.drawSpriteScaled(g, set, index, value, max, vertical, 0, 0);
    }

    // the play session is over (won, lost or given up): the status screen rates it
    public static void resetSession() {
        GameEngine.changeScreen(20);
    }

    public static void addScore(int points) {
        // stats[1] holds the score, which clearCounters resets.
        GameScreen.stats[1] += points;
    }

    public static boolean hasNoEnemiesLeft() {
        // Disabled enemies do not count, and an empty actor list gives true.
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor obj = GameScreen.actors[i];
            if (GameUtil.isEnemyType(obj.type) && !ObjectLogic.isDisabled(obj)) return false;
        }
        return true;
    }

    /**
     * Push an entity into the trace if it isn't already there.
     */
    public static void track(Actor entity) {
        // This is the same trace insertion as trackObject, but it takes the actor itself instead
        // of an id.
        if (!GameEngine.isReady()) return;
        if (GameScreen.recentObjects != null) {
            for (int i = 0; i < GameScreen.recentCount; i++) {
                if (entity == GameScreen.recentObjects[i]) return;
            }
        }
        addRecentObject(entity);
    }

    // the items whose reload time grows with their reload level (the ones getCapacity reads)
    public static boolean isChargeable(int slot) {
        // This is the same slot set that getCapacity accepts: 0-3, 8-11, 12 and 13.
        return isTierOne(slot) || isTierTwo(slot) || slot == 12 || slot == 13;
    }

    // byte length of the arguments of script command cmd (ScriptRunner.executeExtended reads them)
    static int getCommandArgSize(int cmd) {
        switch (cmd) {
            case 100: case 115: return 6;
            case 102: return 9;
            case 114: case 116: return 2;
        }
        // Commands not listed report zero argument bytes.
        return 0;
    }
}
