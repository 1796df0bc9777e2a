import javax.microedition.lcdui.Graphics;

class Actor {
    /**
     * Step of the per-kind state machine. The numbers mean different things in each update method:
     * 0 is the first, not yet initialised step in updateEnemy and updateAll, but the standing,
     * damageable step in updateStatic. Most changes go through setState, setStaticState,
     * setWaveState, setNoticeState or ObjectLogic.setObjectState, so that the matching animation
     * starts.
     */
    int state;
    /**
     * State held before the last change made by setState, setStaticState, setWaveState or
     * setNoticeState. updateAll case 10 and recoverFreeze return to it once the freeze flag is
     * gone.
     */
    int prevState;
    /**
     * Selects which routines apply. applyHit routes damage by it: 0 to the player, 1 to
     * hitInternal, 22 to takeHitInternal and 39 to takeDamage; other types ignore damage.
     */
    int type;
    /**
     * World position in 1/256 pixel units. x >> 8 is the pixel column, as saveScreenPos shows, so
     * adding 256 to x moves the actor one pixel.
     */
    int x;
    int y;
    /**
     * Kept only in step with offsetY: saveScreenPos stores its pixel value there and loadScreenPos
     * restores it.
     */
    private int height;
    /**
     * Read only by isFalling, which reports a negative value. updateState lowers it by 256 /
     * frameDivisor on each frame the object moves.
     */
    int velocityX;
    /**
     * Offset of the current animation frame in 1/256 pixels, set by updateAnimOffset and negated
     * when the actor is mirrored. getHitBox adds it to every box, so the boxes follow the drawn
     * frame.
     */
    private int animOffsetX;
    private int animOffsetY;
    /**
     * Per-frame velocity in 1/256 pixels. stepTo and steerTo use it as a scratch step and zero it
     * before returning.
     */
    int dx;
    int dy;
    /**
     * One-frame acceleration. applyVelocity adds it into dx and dy and then clears it, so
     * decelerate has to set it again every frame.
     */
    int accelX;
    int accelY;
    /**
     * Pixel position relative to the camera, written by saveScreenPos from x, y and
     * GameScreen.cameraX/Y. The draw routines place sprites here.
     */
    int screenX;
    int screenY;
    /**
     * Pixels that drawSelf subtracts from screenY. paint and paintEnemy set it to zero or a
     * negative value so the sprite drops as it is clipped, and reset it to 0 after drawing.
     */
    private int offsetY;
    /**
     * Bit set read with hasFlag. Bit 1 mirrors the sprite (setFlipped) and bit 2 negates the
     * vertical frame offset. 16 is what isHidden tests, 32 what notDisabled tests and 512 what
     * isElevated tests. canEnterTile sets 16384 and 32768 while the actor crosses transition
     * tiles, and 536870912 marks freezing (isFrozen).
     */
    int flags;
    /**
     * Per-kind integer slots filled by ObjectLogic.loadObjectData. The same index means different
     * things per kind: stats[1] is health for type 22 in takeHitInternal but a script id in
     * updateScriptTrigger, and stats[2] is health for type 1 in hitInternal.
     */
    int[] stats;
    /**
     * Four-int rectangles (left, top, right, bottom) in 1/256 pixels once filled by getHitBox.
     * ObjectLogic.updateBounds refreshes hitBox for box type 0, bodyBox for 1, attackBox for 2 and
     * bounds for 3, the same mapping centerX uses. Callers test for an empty rectangle with
     * GameEngine.isEmptyRect before relying on one.
     */
    int[] bounds = new int[4];
    int[] bodyBox = new int[4];
    int[] hitBox = new int[4];
    /**
     * Shared list of route and spawn nodes. Only the first spawnPointCount entries are read, by
     * hasRoute, chooseRouteNode and updateWave, which pick nodes by their kind (2, 3, 5 or 6).
     */
    public static ObjectSpawn[] spawnPoints = new ObjectSpawn[50];
    public static int spawnPointCount;
    int[] attackBox = new int[4];
    /**
     * Palette index handed to Animation.setPalette when drawing. resetStats reloads it from stats
     * (slot 1 for type 1, slot 21 for type 22), setState(10) sets it to 1 while frozen, and
     * paintEnemy switches it to 3 or 2 for some enemy kinds.
     */
    int frame;
    /**
     * Draw order value. The tile logic moves actors between values near 20 on ground tiles and
     * near 70 on raised tiles (flag 512). getLayer reports stats[38] instead for a type 0 actor
     * while this holds 95.
     */
    int drawLayer;
    /**
     * Main animation, which may be null. Most accessors check for null, but setFlipped,
     * isAnimFinished and setFacing dereference it directly, so those need a sprite.
     */
    Animation sprite;
    /**
     * Second animation drawn on top. It holds either hit sparks from showHitEffect (sprite set 5,
     * which paint skips) or the item icon a notice shows in paintNotice.
     */
    Animation overlay;
    /**
     * Extra animation from sprite set 15. It is created on demand and drawn at the feet while an
     * actor sinks into a pulling actor (paint, paintEnemy).
     */
    Animation auxSprite;
    /**
     * Released and dropped by dispose.
     */
    Effect effect;
    /**
     * Id by which GameEngine.findActor and scripts find this actor. updateAll gives table health
     * only to ids below 10000, updateWave counts only enemies with ids of 10000 and up, and
     * spawnWaveMember assigns ids from GameUtil.nextId.
     */
    int spawnId;
    /**
     * Per-actor script. While it is set, advanceScript runs it each frame and updateAll,
     * updateEnemy and updateSpawner do nothing else, until it finishes and is dropped.
     */
    ScriptRunner actorScript;
    /**
     * Marker actor created lazily by placeIndicator and shown or hidden with showIndicator and
     * hideIndicator. remove and removeIndicator remove it together with this actor.
     */
    private Actor indicator;
    /**
     * For enemies, the actor that pulls or traps them (pullTouching, updateStatic). moveSpeed
     * halves their speed while they stand inside its hit box and clears it otherwise. Building
     * kind 36 and teleporters reuse the field to cache a linked actor.
     */
    Actor attacker;
    /**
     * Actor produced by this one: a building's pull effect or a spawner's pickup. updateSpawner
     * forgets it once it is marked removed, so each spawner keeps at most one at a time.
     */
    Actor spawnedActor;
    /**
     * Cached linked actor for building kind 36, looked up once from stats[16].
     */
    Actor secondary;
    /**
     * Tile flags around the actor, filled by updateNeighbours. Entries 0 to 3 are the tiles at the
     * left, top, right and bottom body-box edges on the centre row or column. Entries 4 to 7 are
     * the four body-box corners, 8 is the centre tile, and 9 to 12 are the tiles one step above,
     * left, right and below the centre.
     */
    byte[] neighbours = new byte[13];
    /**
     * Frames left before state 22 of updateEnemy may end. tickCooldown counts it down and never
     * leaves it below 0.
     */
    int cooldown;
    static boolean suspended;
    /**
     * Loops argument of the last setAnim or forceAnim call, where -1 means endless. setAnim uses
     * it to decide whether to restart the animation first.
     */
    private int lastLoop = -1;
    /**
     * Shared by all actors, so GameScreen.onEnemySpotted fires at most once per 10 seconds however
     * many enemies come into view.
     */
    private static long lastAlertTime;
    /**
     * Current node of a route being followed in updateAll state 12 and in followPath; its mode
     * says which link to take on arrival. updateLever reuses the field for the node where its
     * marker appears.
     */
    ObjectSpawn pathNode;
    /**
     * Actor to chase or strike. It is reloaded from ShopLogic.resolveTarget at the start of each
     * updateAll and updateEnemy frame that no script blocks; updateGrab uses it for the player's
     * grabber.
     */
    Actor target;
    /**
     * Counter raised by activate for awakened enemies and lowered when fewer than two wave members
     * are awake. updateWave resets it when a wave starts.
     */
    public static int awakeCount;
    /**
     * One-shot switch. While it is set, activate skips counting a type 22 actor and then clears
     * it. Type 1 is counted regardless, because && binds tighter than ||.
     */
    public static boolean skipCount = false;
    /**
     * Route node for steerTo, which walks its nextForward chain. stepTo also stores a fresh
     * ObjectSpawn here, whose mode (0 to 3) records the direction of a sideways detour, and sets
     * the field to null whenever a straight move succeeds.
     */
    public ObjectSpawn path;
    public static final int[] baseAnimTable = {0, -1, -1, 2, -1, -1, -1, 3, 1, -1, 4, 4};
    public static final int[] altAnimTable = {5, -1, -1, 7, -1, -1, -1, 6, 9, -1, 8, 9};
    /**
     * Set to 90000 when a type 100 actor with stats[0] 6 is activated and the timer is not already
     * running.
     */
    public static int bossTimer;
    public static String message = "";
    public static int selectedIndex = -1;
    /**
     * Scratch values of updateShoot: the shot kind it spawns and the level bonus copied into the
     * new actor's stats[3]. The bonus is reset to 0 after use.
     */
    public static int weaponKind;
    public static int weaponBonus;
    /**
     * Phase 0 to 3 of updateStatic's timed cycle: count down, play the start animation, run the
     * damaging loop, then play the end animation.
     */
    private int attackPhase;
    /**
     * Chase throttle for siege mode in updateEnemy states 5 and 51. After a chase step, rerouting
     * through route nodes is not considered again for 5000 ms.
     */
    private long lastChaseTime;
    private boolean chasing = false;
    /**
     * Optional groups of wave members. updateWave works through them in order, indexed by the
     * controller's stats[14].
     */
    static Actor[][] waveGroups;
    /**
     * Members created by spawnWaveMember, at most 50; only the first waveActorCount entries are
     * used.
     */
    static Actor[] waveActors = new Actor[50];
    static int waveActorCount;
    /**
     * Five per-category counters that totalScore weights by GameData.levelIndexes.
     */
    static int[] scoreCounts = new int[5];
    /**
     * Wave actor currently running. Dying enemies call its dropLoot, and updateWave clears it when
     * the wave ends.
     */
    static Actor waveController;
    static Actor focusActor;
    static int waveIndex;
    static int spawnIdBase = 10000;
    static int spawnDelay;
    // The enemy level of each map (index: the current map, GameScreen.mapIndex), on normal and on hard: the level
    // (0..9) whose column of the enemy table (GameUtil.getTableValue) sets an enemy's health when it is loaded.
    // Pack /4 entries 6 and 13, loaded by GameScreen.
    static short[] normalTable;
    static short[] hardTable;
    // Pack /4 entry 5, loaded by GameScreen: row = a shot kind, column 0 = its damage (ObjectLogic.baseDamage).
    static int[][] damageTable;
    // The marker point that a script sets (script command 4).
    static int markerX;
    static int markerY;
    // The actor that fired this projectile.
    Actor owner;

    /**
     * Builds and registers an actor of the given kind from a property record. Kind 0 becomes a
     * Hero. Kind 2 returns null once GameScreen.projectileCount reaches 10, so callers creating
     * kind 2 must check for null. Kind 102 is built but not passed to GameEngine.register.
     */
    public static Actor create(int kind, short[] properties) {
        if (kind == 0) {
            Hero hero;
            ObjectLogic.loadObjectData(hero = new Hero(), kind, properties);
            GameEngine.register(hero);
            return hero;
        }
        if (kind == 2 && GameScreen.projectileCount >= 10) {
            return null;
        }
        Actor actor;
        ObjectLogic.loadObjectData(actor = new Actor(), kind, properties);
        if (kind != 102) {
            GameEngine.register(actor);
        }
        return actor;
    }

    /**
     * Keeps bit 1 of the actor and of its sprite in step; it needs a non-null sprite.
     */
    final void setFlipped(boolean flipped) {
        if (flipped) {
            flags |= 1;
            sprite.flags |= 1;
            return;
        }
        flags &= ~1;
        sprite.flags &= ~1;
    }

    /**
     * Copies bit 1 from the actor to its sprite; it does nothing when there is no sprite.
     */
    final void syncFlip() {
        if (sprite == null) {
            return;
        }
        if ((flags & 1) != 0) {
            sprite.flags |= 1;
            return;
        }
        if ((flags & 1) == 0) {
            sprite.flags &= ~1;
        }
    }

    public final boolean isElevated() {
        return hasFlag(512);
    }

    public static boolean bothElevated(Actor first, Actor second) {
        return first.hasFlag(512) && second.hasFlag(512);
    }

    public static boolean bothActive(Actor first, Actor second) {
        return ObjectLogic.canAct(first) && ObjectLogic.canAct(second);
    }

    /**
     * True when ObjectLogic.isNearby accepts the pair, or when either actor carries flag 16384,
     * which canEnterTile sets while an actor crosses a tile of code 16. Used before melee hits and
     * before chasing.
     */
    public static boolean canSee(Actor first, Actor second) {
        if (!ObjectLogic.isNearby(first, second) && !first.hasFlag(16384) && !second.hasFlag(16384)) {
            return false;
        }
        return true;
    }

    final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    static int clearBits(int value, int mask) {
        return value & ~mask;
    }

    static boolean hasBits(int value, int mask) {
        return (value & mask) != 0;
    }

    final void setStat(int index, int value) {
        stats[index] = value;
    }

    final int getStat(int index) {
        return stats[index];
    }

    /**
     * Reads the current frame's drawing offset from the sprite data. The frame index is the
     * animation's first frame (from animOffsets) plus the frame number. The offset is converted to
     * 1/256 pixels and mirrored per flags bits 1 and 2. clampedFrame keeps the index on the last
     * frame once the frame counter has run past the end. Nothing changes when there is no
     * animation.
     */
    final void updateAnimOffset() {
        if (currentAnim() >= 0 && clampedFrame() >= 0) {
            int index = sprite.getData().animOffsets[currentAnim()] + clampedFrame();
            animOffsetX = sprite.getData().frameOffsetX(index) << 8;
            if ((flags & 1) != 0) {
                animOffsetX = -animOffsetX;
            }
            animOffsetY = sprite.getData().frameOffsetY(index) << 8;
            if ((flags & 2) != 0) {
                animOffsetY = -animOffsetY;
            }
        }
    }

    // Picks the animation for a facing direction, mirroring the sprite where needed.
    final int resolveAnim(int anim, int mode, int direction) {
        // Mode 0 covers eight directions. Directions 0 to 4 add the direction to the base,
        // unmirrored. Directions 5 to 7 reuse 3 to 1 mirrored, since anim + 8 - direction gives
        // base + 3 for 5 and base + 1 for 7. Example: base 10 with direction 6 gives 12, mirrored.
        if (mode == 0) {
            if (direction >= 5) {
                setFlipped(true);
                anim = anim + 8 - direction;
            } else {
                setFlipped(false);
                anim += direction;
            }
        } else {
            // Mode 1 covers three poses. Directions 3 to 5 use base + 2, direction 2 uses base +
            // 1, direction 6 uses base + 1 mirrored, and 0, 1 and 7 use the base. Any other mode
            // keeps the base and mirrors only for directions 5 to 7.
            if (mode == 1) {
                if (direction >= 3 && direction <= 5) {
                    anim += 2;
                } else {
                    if (direction != 2) {
                        if (direction == 6) {
                            anim++;
                            setFlipped(true);
                            return anim;
                        }
                        setFlipped(false);
                        return anim;
                    }
                    anim++;
                }
            } else if (direction >= 5) {
                setFlipped(true);
                return anim;
            }
            setFlipped(false);
        }
        return anim;
    }

    /**
     * Covers the case where the animation in place was set to loop endlessly and the same
     * animation is now requested with a finite loop count. It first passes through animation -1,
     * the same reset forceAnim always does, and then sets the new one.
     */
    final void setAnim(int anim, int loops) {
        if (sprite == null) {
            return;
        }
        if (this.lastLoop == -1 && loops != -1 && anim == currentAnim()) {
            sprite.setAnim(-1, 1);
        }
        sprite.setAnim(anim, loops);
        this.lastLoop = loops;
    }

    /**
     * Always resets through animation -1 before setting, unlike setAnim.
     */
    final void forceAnim(int anim, int loops) {
        if (sprite == null) {
            return;
        }
        sprite.setAnim(-1, 1);
        sprite.setAnim(anim, loops);
        this.lastLoop = loops;
    }

    final boolean isAnimFinished() {
        return sprite.isFinished();
    }

    final int currentAnim() {
        if (sprite != null && sprite.getData() != null) {
            return sprite.getAnim();
        }
        return -1;
    }

    final int animFrame() {
        if (sprite != null && sprite.getData() != null) {
            return sprite.getFrame();
        }
        return -1;
    }

    final int frameCount() {
        if (sprite != null && sprite.getData() != null) {
            return sprite.getFrameCount();
        }
        return 0;
    }

    /**
     * Frame counter limited to the last frame index, so updateAnimOffset never reads past the
     * animation. It gives -1 when there is no animation, since frameCount is then 0.
     */
    private int clampedFrame() {
        int current;
        if ((current = animFrame()) >= frameCount()) {
            return frameCount() - 1;
        }
        return current;
    }

    /**
     * Sums the duration of every frame of the current animation from its sprite data. The result
     * is 0 when there is no animation, because frameCount is then 0.
     */
    final int animDuration() {
        int total = 0;
        int anim = currentAnim();
        int count = frameCount();
        SpriteData data = currentAnimData();
        for (int i = 0; i < count; i++) {
            total += data.frameDuration(anim, i);
        }
        return total;
    }

    /**
     * Counts down one frame and clamps at 0, so calling it when already done keeps it at 0.
     */
    public final void tickCooldown() {
        if (--cooldown <= 0) {
            cooldown = 0;
        }
    }

    public final boolean cooldownDone() {
        return cooldown <= 0;
    }

    /**
     * Draws a free-standing animation at a screen position, replacing its flags. Used for
     * overlays, markers and the sinking effect.
     */
    private static void drawSpriteAt(Animation anim, int posX, int posY, int spriteFlags) {
        if (anim != null) {
            anim.flags = spriteFlags;
            anim.setPosition(posX, posY);
            anim.draw();
        }
    }

    /**
     * Draws the given animation at the actor's screen position with the actor's palette. A type 1
     * actor inside the 240 by 320 screen also reports GameScreen.onEnemySpotted, at most once per
     * 10 seconds across all actors, since lastAlertTime is static.
     */
    public final void draw(Animation anim, int spriteFlags) {
        if (anim != null) {
            if (type == 1 && screenX >= 0 && screenX <= 240 && screenY >= 0 && screenY <= 320
                    && System.currentTimeMillis() - lastAlertTime > 10000L) {
                GameScreen.onEnemySpotted();
                lastAlertTime = System.currentTimeMillis();
            }
            anim.setPalette(frame);
            anim.flags = spriteFlags;
            anim.setPosition(screenX, screenY);
            anim.draw();
        }
    }

    /**
     * Draws the main sprite with no palette override, shifted up by offsetY; a negative offsetY
     * moves it down.
     */
    public final void drawSelf() {
        if (sprite != null) {
            currentAnimData().setPaletteOverride(-1);
            sprite.setPalette(frame);
            sprite.setPosition(screenX, screenY - offsetY);
            sprite.draw();
        }
    }

    /**
     * Sprite data of the main animation. When there is no sprite, it uses the data registered for
     * the actor's type in GameScreen.spriteIndexByType, and it returns null when neither exists.
     */
    final SpriteData currentAnimData() {
        SpriteData data = null;
        if (sprite != null) {
            data = sprite.getData();
        } else if (GameScreen.spriteIndexByType[type] >= 0) {
            data = GameScreen.spriteData[GameScreen.spriteIndexByType[type]];
        }
        return data;
    }

    /**
     * Eight-way direction of the current velocity, numbered clockwise with y growing downwards as
     * on screen. 0 is up, 1 up-right, 2 right, 3 down-right, 4 down, 5 down-left, 6 left, 7
     * up-left, and -1 means standing still. Example: dx 256 with dy -256 gives 1.
     */
    final int moveDirection() {
        if (dx > 0) {
            if (dy > 0) {
                return 3;
            }
            if (dy < 0) {
                return 1;
            }
            return 2;
        }
        if (dx < 0) {
            if (dy > 0) {
                return 5;
            }
            if (dy < 0) {
                return 7;
            }
            return 6;
        }
        if (dy > 0) {
            return 4;
        }
        if (dy < 0) {
            return 0;
        }
        return -1;
    }

    final boolean hasScript() {
        return actorScript != null;
    }

    /**
     * Runs the actor's script for MathUtil.deltaMs and drops it once finished. It returns true
     * whenever a script was present, including the frame it finishes, so callers skip their own
     * logic for that whole frame.
     */
    private boolean advanceScript() {
        if (actorScript != null) {
            actorScript.advance(MathUtil.deltaMs);
            if (actorScript.isFinished()) {
                actorScript = null;
            }
            return true;
        }
        return false;
    }

    /**
     * Fills box with box number boxType of the given frame, as a world rectangle in 1/256 pixels;
     * box is left unchanged when the frame has fewer boxes. The sprite data gives a pixel offset
     * and size. The frame offset and pixel position are added, and the size becomes right and
     * bottom edges. Example: offset -10 and width 20 at pixel x 100 give left 90 and right 110,
     * stored as 23040 and 28160.
     */
    final void getHitBox(Animation anim, int animIndex, int frameNo, int boxType, int[] box, int flip) {
        int frameIndex = anim.getData().frameIndex(animIndex, frameNo);
        if (anim.getData().boxCount(frameIndex) <= boxType) {
            return;
        }
        anim.getData().getBox(animIndex, frameNo, boxType, box, flip & 7);
        box[0] += animOffsetX >> 8;
        box[1] += animOffsetY >> 8;
        // A type 0 actor with a scale percentage in stats[32] (other than 0 or 100) scales offsets
        // and sizes around its position: at 50, offset -10 and width 20 at x 100 give 95 to 105.
        // For box type 2 the last two entries keep the sprite's values.
        if (type == 0 && stats[32] > 0 && stats[32] != 100) {
            box[0] = box[0] * stats[32] / 100 + (x >> 8);
            box[1] = box[1] * stats[32] / 100 + (y >> 8);
            if (boxType != 2) {
                box[2] = box[2] * stats[32] / 100 + box[0];
                box[3] = box[3] * stats[32] / 100 + box[1];
            }
        } else {
            box[0] += x >> 8;
            box[1] += y >> 8;
            box[2] += box[0];
            box[3] += box[1];
        }
        box[0] <<= 8;
        box[1] <<= 8;
        box[2] <<= 8;
        box[3] <<= 8;
        // A type 0 actor's body box is recentred on its position with the same width and height,
        // so the frame offset does not move it. A box 20 pixels wide spans x - 2560 to x + 2560.
        if (type == 0 && boxType == 1) {
            int width = box[2] - box[0];
            int boxHeight = box[3] - box[1];
            box[0] = x - width / 2;
            box[1] = y - boxHeight / 2;
            box[2] = x + width / 2;
            box[3] = y + boxHeight / 2;
        }
    }

    /**
     * Midpoint of left and right. + binds tighter than >>, so this is (left + right) / 2.
     */
    static int boxCenterX(int[] box) {
        return box[0] + box[2] >> 1;
    }

    static int boxCenterY(int[] box) {
        return box[1] + box[3] >> 1;
    }

    /**
     * Centre of the box chosen by box type, using the same mapping as ObjectLogic.updateBounds;
     * unknown types fall back to bounds. The box must have been refreshed first.
     */
    private int centerX(int boxType) {
        switch (boxType) {
            case 0:
                return boxCenterX(hitBox);
            case 1:
                return boxCenterX(bodyBox);
            case 2:
                return boxCenterX(attackBox);
            case 3:
                return boxCenterX(bounds);
            default:
                return boxCenterX(bounds);
        }
    }

    private int centerY(int boxType) {
        switch (boxType) {
            case 0:
                return boxCenterY(hitBox);
            case 1:
                return boxCenterY(bodyBox);
            case 2:
                return boxCenterY(attackBox);
            case 3:
                return boxCenterY(bounds);
            default:
                return boxCenterY(bounds);
        }
    }

    /**
     * Refreshes the chosen box and tests it against GameScreen.viewRect with
     * ShopLogic.rectContains. Empty hit or body boxes, and box type 2, count as not inside.
     */
    final boolean insideView(int boxType) {
        boolean inside = false;
        switch (boxType) {
            case 0:
                ObjectLogic.updateBounds(this, 0);
                if (!GameEngine.isEmptyRect(hitBox)) {
                    inside = ShopLogic.rectContains(hitBox, GameScreen.viewRect);
                }
                break;
            case 1:
                ObjectLogic.updateBounds(this, 1);
                if (!GameEngine.isEmptyRect(bodyBox)) {
                    inside = ShopLogic.rectContains(bodyBox, GameScreen.viewRect);
                }
                break;
            case 3:
                ObjectLogic.updateBounds(this, 3);
                inside = ShopLogic.rectContains(bounds, GameScreen.viewRect);
                break;
            default:
                break;
        }
        return inside;
    }

    /**
     * Same as insideView but uses ShopLogic.rectsOverlap, so a box that is partly on screen
     * counts. Used to decide whether death and landing sounds play.
     */
    private boolean overlapsView(int boxType) {
        boolean overlaps = false;
        switch (boxType) {
            case 0:
                ObjectLogic.updateBounds(this, 0);
                if (!GameEngine.isEmptyRect(hitBox)) {
                    overlaps = ShopLogic.rectsOverlap(hitBox, GameScreen.viewRect);
                }
                break;
            case 1:
                ObjectLogic.updateBounds(this, 1);
                if (!GameEngine.isEmptyRect(bodyBox)) {
                    overlaps = ShopLogic.rectsOverlap(bodyBox, GameScreen.viewRect);
                }
                break;
            case 3:
                ObjectLogic.updateBounds(this, 3);
                overlaps = ShopLogic.rectsOverlap(bounds, GameScreen.viewRect);
                break;
            default:
                break;
        }
        return overlaps;
    }

    /**
     * Tests whether an angle lies within 64 units either side of the direction's angle from
     * ObjectLogic.getFrameOffset, on a circle of 256 units. Separate branches handle wrapping near
     * 0 and 255: for a facing angle of 32, angles 0 to 96 and 224 to 255 pass.
     */
    static boolean isFacing(int direction, int angle) {
        int facingAngle;
        if ((facingAngle = ObjectLogic.getFrameOffset(direction)) >= 96 && facingAngle <= 160) {
            if (angle >= facingAngle - 64 && angle <= facingAngle + 64) {
                return true;
            }
        } else if (facingAngle <= 64) {
            if (angle <= facingAngle + 64 || angle >= facingAngle + 192) {
                return true;
            }
        } else if (facingAngle >= 128 && (angle <= facingAngle - 192 || angle >= facingAngle - 64)) {
            return true;
        }
        return false;
    }

    final boolean isFlipped() {
        return (flags & 1) != 0;
    }

    /**
     * Maps a 256-unit angle to the eight directions of moveDirection in 32-unit sectors. 176 to
     * 208 is 0, 208 to 240 is 1, 240 and above or 0 to 16 is 2, and 3 to 7 cover the sectors from
     * 16 to 176. A shared border goes to the direction tested first, so 208 gives 0. Example: 100
     * gives 5.
     */
    public static int angleToDirection(int angle) {
        int direction = -1;
        if (angle >= 176 && angle <= 208) {
            direction = 0;
        } else if (angle >= 208 && angle <= 240) {
            direction = 1;
        } else if (angle < 240 && (angle < 0 || angle > 16)) {
            if (angle >= 16 && angle <= 48) {
                direction = 3;
            } else if (angle >= 48 && angle <= 80) {
                direction = 4;
            } else if (angle >= 80 && angle <= 112) {
                direction = 5;
            } else if (angle >= 112 && angle <= 144) {
                direction = 6;
            } else if (angle >= 144 && angle <= 176) {
                direction = 7;
            }
        } else {
            direction = 2;
        }
        return direction;
    }

    /**
     * Tests whether the current animation belongs to a directional set starting at base. Mode 0
     * covers five animations, as resolveAnim mode 0 produces, mode 1 covers three, and any other
     * mode matches only base itself.
     */
    public final boolean isAnimInRange(int base, int mode) {
        if (mode == 0) {
            return currentAnim() >= base && currentAnim() <= base + 4;
        }
        if (mode == 1) {
            return currentAnim() >= base && currentAnim() <= base + 2;
        }
        return currentAnim() == base;
    }

    /**
     * Activates the actor with the given id, optionally moving it to this actor's position and
     * layer and copying flag 512. It returns true when the actor was found, except that a type 17
     * actor is activated but reported as false, which lets die fall back to spawnLinkedDrop. A
     * negative or unknown id does nothing.
     */
    private boolean triggerLinked(int id, boolean moveHere) {
        boolean activated = false;
        Actor linked;
        if (id >= 0 && (linked = GameEngine.findActor(id)) != null) {
            activated = true;
            if (linked.type == 17) {
                activated = false;
            }
            linked.activate();
            if (moveHere) {
                linked.x = x;
                linked.y = y;
                linked.drawLayer = drawLayer;
                if (hasFlag(512)) {
                    ObjectLogic.setFlag(linked, 512);
                } else {
                    ObjectLogic.clearFlag(linked, 512);
                }
            }
        }
        return activated;
    }

    /**
     * Drops a pickup at this actor, chosen from the linked type 17 actor's item mask in
     * stats[slot]. Each of the 10 item kinds whose bit is set and whose GameUtil.checkCondition
     * holds goes into the list GameUtil.getCost(i) times. Bits 0 and 3 with costs 2 and 1 give the
     * list 0, 0, 3, so a kind's share grows with its cost. Always returns false.
     */
    private boolean spawnLinkedDrop(int id, int slot) {
        Actor linked;
        if (id >= 0 && (linked = GameEngine.findActor(id)) != null && linked.type == 17) {
            GameEngine.clearList(GameUtil.getTotalCost());
            for (int i = 0; i < 10; i++) {
                if (hasBits(linked.stats[slot], 1 << i) && GameUtil.checkCondition(i)) {
                    int weight = GameUtil.getCost(i);
                    for (int j = 0; j < weight; j++) {
                        GameEngine.addToList(new Integer(i));
                    }
                }
            }
            if (GameScreen.listSize > 0) {
                int item = GameUtil.dropItemType((Integer) GameEngine.pickFromList());
                Actor drop;
                if ((drop = GameUtil.createPickup(x, y, item)) != null && hasFlag(512)) {
                    ObjectLogic.setFlag(drop, 512);
                    drop.drawLayer = 70;
                }
            }
        }
        return false;
    }

    public final boolean isFrozen() {
        return hasFlag(536870912);
    }

    /**
     * Freezes the actor if it is not frozen yet and can be hit right now. Type 1 goes to
     * ObjectLogic state 20 and type 22 to setState(10); other types are never frozen.
     */
    private void tryFreeze() {
        boolean canFreeze;
        switch (type) {
            case 1:
                canFreeze = !hasFlag(536870912) && canBeHit();
                break;
            case 22:
                canFreeze = !hasFlag(536870912) && canAttack();
                break;
            default:
                canFreeze = false;
                break;
        }
        if (canFreeze) {
            switch (type) {
                case 1:
                    ObjectLogic.setObjectState(this, 20);
                    return;
                case 22:
                    setState(10);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Restores the normal palette (type 1 from stats[1], type 22 from stats[21]) and clears the
     * freeze flag. updateAll calls it whenever stats[14] is 0 and updateEnemy whenever stats[20]
     * is 0, which is how a freeze ends.
     */
    public final void resetStats() {
        switch (type) {
            case 1:
                frame = stats[1];
                break;
            case 22:
                frame = stats[21];
                break;
            default:
                break;
        }
        ObjectLogic.clearFlag(this, 536870912);
    }

    public final void stopX() {
        dx = 0;
        accelX = 0;
    }

    public final void stopY() {
        dy = 0;
        accelY = 0;
    }

    public final void clearAll() {
        dx = 0;
        dy = 0;
        accelX = 0;
        accelY = 0;
    }

    final boolean isFalling() {
        return velocityX < 0;
    }

    /**
     * Applies the one-frame acceleration to the velocity, then the velocity to the position, and
     * clears the acceleration.
     */
    final void applyVelocity() {
        dx += accelX;
        dy += accelY;
        x += dx;
        y += dy;
        accelX = 0;
        accelY = 0;
    }

    // Moves by the current velocity and undoes the move on any axis that ran into a blocked tile.
    private boolean applyMoves() {
        // Positions before the move. Each axis is restored below if the tile on that side refuses
        // entry.
        int oldX = x;
        int oldY = this.y;
        applyVelocity();
        updateNeighbours();
        boolean blockedLeft;
        boolean blockedRight;
        boolean blockedUp;
        boolean blockedDown;
        // Without a body box, the tiles one step from the centre (neighbours 9 to 12) are checked;
        // otherwise the tiles under the body-box edges (0 to 3). Only the axes the actor moves
        // along are tested. The velocity is kept and only the position is restored; true means
        // some side blocked.
        if (GameEngine.isEmptyRect(bodyBox)) {
            blockedLeft = dx < 0 && !canEnterTile(neighbours[10]);
            blockedRight = dx > 0 && !canEnterTile(neighbours[11]);
            blockedUp = dy < 0 && !canEnterTile(neighbours[9]);
            blockedDown = dy > 0 && !canEnterTile(neighbours[12]);
        } else {
            blockedLeft = dx < 0 && !canEnterTile(neighbours[0]);
            blockedRight = dx > 0 && !canEnterTile(neighbours[2]);
            blockedUp = dy < 0 && !canEnterTile(neighbours[1]);
            blockedDown = dy > 0 && !canEnterTile(neighbours[3]);
        }
        if (blockedLeft || blockedRight) {
            x = oldX;
        }
        if (blockedUp || blockedDown) {
            this.y = oldY;
        }
        if (!blockedLeft && !blockedRight && !blockedUp && !blockedDown) {
            return false;
        }
        return true;
    }

    /**
     * Moves one step, then schedules a braking acceleration of amount against each moving axis for
     * the next applyVelocity. It returns true once both speeds, read before that braking applies,
     * are within amount. Example: dx 600 with amount 256 reads 600, then 344, then 88, which
     * passes, so it takes three calls.
     */
    public final boolean decelerate(int amount) {
        applyMoves();
        boolean stoppedX = false;
        boolean stoppedY = false;
        if (dx != 0) {
            accelX = dx < 0 ? amount : -amount;
        }
        if (MathUtil.abs(dx) <= MathUtil.abs(amount)) {
            stoppedX = true;
        }
        if (dy != 0) {
            accelY = dy < 0 ? amount : -amount;
        }
        if (MathUtil.abs(dy) <= MathUtil.abs(amount)) {
            stoppedY = true;
        }
        return stoppedX && stoppedY;
    }

    /**
     * Angle from this actor to another, in MathUtil.atan2 units. When this actor's attack box and
     * the other's hit box both exist, it aims from the attack box's top-left corner to the hit-box
     * centre. Type 22, and actors lacking either box, use plain positions. The last two parameters
     * are not read.
     */
    public final int angleTo(Actor other, int unusedX, int unusedY) {
        ObjectLogic.updateBounds(this, 2);
        ObjectLogic.updateBounds(other, 0);
        boolean noAttackBox = GameEngine.isEmptyRect(attackBox);
        boolean noTargetBox = GameEngine.isEmptyRect(other.hitBox);
        int fromX;
        int fromY;
        int toX;
        int toY;
        if (!noAttackBox && !noTargetBox) {
            fromX = attackBox[0];
            fromY = attackBox[1];
            toX = other.centerX(0);
            toY = other.centerY(0);
            if (type == 22) {
                fromX = x;
                fromY = y;
                toX = other.x;
                toY = other.y;
            }
        } else {
            fromX = x;
            fromY = y;
            toX = other.x;
            toY = other.y;
        }
        return MathUtil.atan2(toX - fromX, toY - fromY);
    }

    /**
     * Marks the actor with GameEngine.REMOVED and sets GameScreen.removalPending. It also releases
     * the camera zone or camera lock if this actor holds it, and removes its marker too.
     */
    final void remove() {
        flags |= GameEngine.REMOVED;
        GameScreen.removalPending = true;
        if (GameScreen.cameraZone != null && GameScreen.cameraZone == this) {
            GameScreen.cameraZone = null;
            GameEngine.clearRect(GameScreen.cameraBounds);
        }
        if (GameScreen.cameraLock != null && GameScreen.cameraLock == this) {
            Hero.releaseCamera();
        }
        if (indicator != null) {
            indicator.remove();
            indicator = null;
        }
    }

    /**
     * Releases any camera hold as remove does, then drops the animations and the script and
     * releases the effect.
     */
    final void dispose() {
        if (GameScreen.cameraLock != null && GameScreen.cameraLock == this) {
            Hero.releaseCamera();
        }
        if (GameScreen.cameraZone != null && GameScreen.cameraZone == this) {
            GameScreen.cameraZone = null;
            GameEngine.clearRect(GameScreen.cameraBounds);
        }
        sprite = null;
        overlay = null;
        actorScript = null;
        if (effect != null) {
            effect.release();
            effect = null;
        }
    }

    /**
     * Sets or clears 0x4000 on the sprite data rather than on the Animation, so it reaches every
     * animation built on the same SpriteData object. paint, paintEnemy and paintStatic therefore
     * set it again on each draw.
     */
    final void setFacing(boolean mirrored) {
        SpriteData data = sprite.getData();
        if (mirrored) {
            data.flags |= 0x4000;
            return;
        }
        data.flags &= ~0x4000;
    }

    static boolean isProjectileType(int kind) {
        if (kind != 2 && kind != 13 && kind != 23) {
            return false;
        }
        return true;
    }

    final boolean notDisabled() {
        return !hasFlag(32);
    }

    final boolean isHidden() {
        return hasFlag(16);
    }

    /**
     * Wakes a dormant actor. It returns at once unless bit 32 is set, and ends by clearing bits
     * 32, 16 and 64. For enemies it keeps awakeCount: below 2 the count rises, otherwise it falls
     * by one when fewer than two wave members are awake. Type 101, and type 100 with stats[0] 6,
     * also get flag 4; the latter starts bossTimer if it is not running.
     */
    final void activate() {
        if (notDisabled()) {
            return;
        }
        if (type == 1 || type == 22 && !skipCount) {
            if (awakeCount < 2) {
                awakeCount++;
            } else {
                int awake = 0;
                // Counts wave members that are neither disabled by ObjectLogic nor still dormant
                // (bit 32).
                for (int i = 0; i < waveActorCount; i++) {
                    Actor member;
                    if ((member = waveActors[i]) != null && !ObjectLogic.isDisabled(member) && member.notDisabled()) {
                        awake++;
                    }
                }
                if (awake < 2) {
                    awakeCount--;
                }
            }
        }
        if (skipCount) {
            skipCount = false;
        }
        if (GameEngine.isTrackingEnabled()) {
            if (type == 1 || type == 22 || type == 15) {
                ShopLogic.track(this);
            }
        }
        ObjectLogic.clearFlag(this, 32);
        ObjectLogic.clearFlag(this, 16);
        ObjectLogic.clearFlag(this, 64);
        if (type == 101) {
            ObjectLogic.setFlag(this, 4);
        }
        if (type == 100 && stats[0] == 6) {
            ObjectLogic.setFlag(this, 4);
            if (bossTimer <= 0) {
                bossTimer = 90000;
            }
        }
    }

    /**
     * Sends the actor back to dormant (bit 32) and undoes the flag 4 that activate gives type 100
     * with stats[0] 6. It releases any camera zone or lock the actor holds, and for type 104
     * clears the player's leader so paint stops clipping the player.
     */
    final void deactivate() {
        flags |= 0x20;
        if (type == 100 && stats[0] == 6) {
            flags &= ~4;
        }
        if (GameScreen.cameraZone != null && GameScreen.cameraZone == this) {
            GameScreen.cameraZone = null;
            GameEngine.clearRect(GameScreen.cameraBounds);
        }
        if (GameScreen.cameraLock != null && GameScreen.cameraLock == this) {
            Hero.releaseCamera();
        }
        if (type == 104) {
            GameScreen.player.leader = null;
        }
    }

    /**
     * Converts the world position to screen pixels by dropping the 8 fractional bits and
     * subtracting the camera. loadScreenPos is the inverse and loses the fraction: x 25700 with
     * camera 50 gives screenX 50, and converting back gives 25600.
     */
    final void saveScreenPos() {
        screenX = (x >> 8) - GameScreen.cameraX;
        screenY = (y >> 8) - GameScreen.cameraY;
        offsetY = height >> 8;
    }

    final void loadScreenPos() {
        x = screenX + GameScreen.cameraX << 8;
        y = screenY + GameScreen.cameraY << 8;
        height = offsetY << 8;
    }

    final int getDrawLayer() {
        return drawLayer;
    }

    /**
     * Draw order for sorting. A type 0 actor whose drawLayer is 95 reports the layer kept in
     * stats[38] instead.
     */
    final int getLayer() {
        if (drawLayer != 95) {
            return drawLayer;
        }
        if (type == 0) {
            return stats[38];
        }
        return drawLayer;
    }

    final void setDrawLayer(int drawLayer) {
        this.drawLayer = drawLayer;
    }

    /**
     * Reuses the given animation when it already uses this data, otherwise makes a new one at the
     * screen position. It only starts the requested animation once the old one has finished, so a
     * new request does not cut a running effect short.
     */
    private Animation obtainSprite(SpriteData data, Animation anim, int animIndex, int loops) {
        if (anim == null || anim.getData() != data) {
            anim = new Animation(data, screenX, screenY);
        }
        if (anim.isFinished()) {
            anim.setAnim(animIndex, loops);
        }
        return anim;
    }

    /**
     * Only kind 0 shows anything: a random spark animation from MathUtil.random(9, 13) in sprite
     * set 5, placed in overlay. Other kinds, such as the 3 used for kind 1 damage, draw nothing.
     */
    private void showHitEffect(int kind) {
        SpriteData data = GameScreen.spriteData[5];
        if (kind == 0) {
            int effect = MathUtil.random(9, 13);
            overlay = obtainSprite(data, overlay, effect, 1);
        }
    }

    /**
     * Applies the first live projectile (not in state 2, stats[0] not 3) that overlaps the hit
     * box, at most one per frame. Damage is the table damage scaled by the shot's percent in
     * stats[22], then cut to 70% for each target a piercing shot has already passed. Example: base
     * 100 at 150% with stats[32] 3 and stats[31] 1 gives 150, then 105, then 73.
     */
    private boolean checkShotHits() {
        ObjectLogic.updateBounds(this, 0);
        for (int i = 0; i < GameScreen.projectileCount; i++) {
            Actor shot;
            if ((shot = GameScreen.projectiles[i]) != null && shot.state != 2 && shot.stats[0] != 3
                    && GameScreen.overlaps(shot, hitBox)) {
                int damage = ObjectLogic.baseDamage(shot.stats[0]) * shot.stats[22] / 100;
                if (shot.stats[32] > 0) {
                    int pierced = shot.stats[32] - shot.stats[31];
                    for (int j = 0; j < pierced; j++) {
                        damage = damage * 7 / 10;
                    }
                }
                hitWithProjectile(this, damage, shot.stats[3], shot.stats[4], shot.stats[0], shot.stats[23]);
                // Each hit uses up one of the shot's remaining hits; at 0 the shot is marked spent
                // (state 2).
                if (--shot.stats[31] <= 0) {
                    shot.state = 2;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Wrappers of applyHit. A hitDir of -1 means no direction, and hitWithProjectile always uses
     * damage kind 0 with the projectile's direction.
     */
    private void hitActor(Actor other, int damage, int kind, int offX, int offY, int shotKind) {
        applyHit(other, damage, kind, offX, offY, shotKind, -1, true);
    }

    private void hitActorFlag(Actor other, int damage, int kind, int offX, int offY, int shotKind, boolean killCredit) {
        applyHit(other, damage, kind, offX, offY, shotKind, -1, killCredit);
    }

    private void hitWithProjectile(Actor other, int damage, int offX, int offY, int shotKind, int hitDir) {
        applyHit(other, damage, 0, offX, offY, shotKind, hitDir, true);
    }

    /**
     * Routes damage by the target's type. Type 1 gets hitInternal, and for kinds 2 and 3 is also
     * knocked back from this actor if it is still standing and neither isEscort nor isTypeFiveB.
     * Type 22 gets takeHitInternal, type 39 gets takeDamage with the offset, and the player takes
     * the damage with this actor as its source. Types 4 and 19 and all others take nothing.
     */
    private void applyHit(Actor other, int damage, int kind, int offX, int offY, int shotKind, int hitDir,
            boolean killCredit) {
        switch (other.type) {
            case 0:
                GameScreen.player.takeDamage(this, damage, kind);
                return;
            case 1:
                other.hitInternal(damage, kind, hitDir, killCredit);
                if (kind != 2 && kind != 3 || ObjectLogic.isDisabled(other) || other.isEscort() || other.isTypeFiveB()) {
                    break;
                }
                other.knockBack(this);
                return;
            case 4:
                if (kind == 2) {
                    return;
                }
                break;
            case 19:
                return;
            case 22:
                other.takeHitInternal(damage, kind, killCredit);
                return;
            case 39:
                other.takeDamage(offX, offY, damage, kind, shotKind);
                break;
            default:
                break;
        }
    }

    private void damageArea(int damage, int kind, int mask) {
        damageAreaImpl(damage, kind, mask, true);
    }

    /**
     * Hits everything whose box overlaps this actor's hit box. Mask bit 1 lets the player be hit
     * and bit 4 lets enemy types be hit. Kinds 2 and 3 ignore ObjectLogic.isNearby. Kind 12 walks
     * all of GameScreen.actors instead of the active ones and skips the overlap test. Enemies take
     * a tenth of kind 1 damage, and a killCredit of false is passed on to the victims.
     */
    private void damageAreaImpl(int damage, int kind, int mask, boolean killCredit) {
        ObjectLogic.updateBounds(this, 0);
        if (!GameEngine.isEmptyRect(this.hitBox)) {
            if (hasBits(mask, 1) && (ObjectLogic.isNearby(GameScreen.player, this) || kind == 2 || kind == 3)
                    && ShopLogic.rectsOverlap(this.hitBox, GameScreen.player.bodyBox)) {
                hitActor(GameScreen.player, damage, kind, GameScreen.player.x - x, GameScreen.player.y - y, -1);
            }
            int count = GameScreen.activeCount;
            Actor[] list = GameScreen.activeActors;
            if (kind == 12) {
                count = GameScreen.actorCount;
                list = GameScreen.actors;
            }
            for (int i = 0; i < count; i++) {
                Actor other;
                if (ObjectLogic.isNearby(other = list[i], this) || kind == 12 || kind == 2 || kind == 3) {
                    boolean hittable;
                    if (!ObjectLogic.isDisabled(other)) {
                        // Only the player, type 19, enemies of types 1 and 22, and type 39 objects
                        // can take area damage. A type 39 object must also be active, in state 0,
                        // destructible and carry stats[4] bit 0x800.
                        if (other.type != 0 && other.type != 19 && other.type != 1 && other.type != 22) {
                            if (other.type != 39) {
                                hittable = false;
                            } else {
                                hittable = other.notDisabled() && !other.hasFlag(64) && other.state == 0
                                        && other.isDestructible() && (other.stats[4] & 0x800) != 0;
                            }
                        } else {
                            hittable = true;
                        }
                    } else {
                        hittable = false;
                    }
                    if (hittable && (hasBits(mask, 1) || other.type != 0)
                            && (hasBits(mask, 4) || !GameUtil.isEnemyType(other.type))) {
                        int dealt = damage;
                        if (GameUtil.isEnemyType(other.type) && kind == 1) {
                            dealt = damage / 10;
                        }
                        int[] box;
                        // Type 39 objects are tested by their hit box, everything else by its body
                        // box.
                        if (other.type == 39) {
                            ObjectLogic.updateBounds(other, 0);
                            box = other.hitBox;
                        } else {
                            ObjectLogic.updateBounds(other, 1);
                            box = other.bodyBox;
                        }
                        if (kind == 12 || ShopLogic.rectsOverlap(this.hitBox, box)) {
                            hitActorFlag(other, dealt, kind, other.x - x, other.y - y, -1, killCredit);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves along the node chain in path at the given speed and reports a code. 1 means there is
     * no node or the chain has ended, 2 waiting at a node, 3 travelling, and 4 the frame it moves
     * on to the next node. The step snaps onto the node when the remaining distance along the
     * dominant axis is at most one step, so it never overshoots.
     */
    public final int steerTo(int speed, int elapsed) {
        if (this.path == null) {
            return 1;
        }
        int targetX = this.path.x;
        int targetY = this.path.y;
        boolean arrived;
        if (x == targetX && y == targetY) {
            arrived = true;
        } else {
            int angle = MathUtil.atan2(targetX - x, targetY - y);
            dx = speed * MathUtil.cos(angle) >> 8;
            dy = speed * MathUtil.sin(angle) >> 8;
            if (MathUtil.abs(dx) > MathUtil.abs(dy) && MathUtil.abs(x - targetX) <= MathUtil.abs(dx)
                    || MathUtil.abs(dx) <= MathUtil.abs(dy) && MathUtil.abs(y - targetY) <= MathUtil.abs(dy)) {
                x = targetX;
                y = targetY;
                dx = 0;
                dy = 0;
                arrived = true;
            } else {
                x += dx;
                y += dy;
                dx = 0;
                dy = 0;
                arrived = false;
            }
        }
        // A node holds the actor until its timeLeft has been counted down by elapsed. Then
        // nextForward is looked up and started.
        if (arrived) {
            this.path.timeLeft -= elapsed;
            if (this.path.timeLeft <= 0) {
                this.path = ObjectLogic.findObjectById(this.path.nextForward);
                if (this.path == null) {
                    return 1;
                }
                this.path.start();
                return 4;
            }
            return 2;
        }
        return 3;
    }

    /**
     * Walks from one point towards another in steps no longer than a tile. It returns true when no
     * probe lands on a tile this actor may not enter, so the walk ends on the goal's pixel. The
     * step count is the larger span in whole tiles plus one: a span of 3.5 tiles takes 4 steps.
     * Each probe goes through canEnterTile, which may change flags.
     */
    public final boolean distanceCheck(int fromX, int fromY, int toX, int toY) {
        boolean elevated = hasFlag(512);
        int layer;
        int layerOffset;
        // Distance of the current layer below 70 (for layers above 20) or below 20. It keeps the
        // relative order when the tile logic below moves the actor between ground and raised
        // layers: layer 68 on a code 1 tile becomes 18.
        if ((layer = this.drawLayer) > 20) {
            layerOffset = 70 - layer;
        } else {
            layerOffset = 20 - layer;
        }
        int deltaX = toX - fromX;
        int deltaY = toY - fromY;
        int steps = MathUtil.max((MathUtil.abs(deltaX) >> 8) / GameEngine.TILE_SIZE, (MathUtil.abs(deltaY) >> 8) / GameEngine.TILE_SIZE);
        steps++;
        int stepX = deltaX / steps;
        int stepY = deltaY / steps;
        int probeX = fromX;
        int probeY = fromY;
        int i = 0;
        ObjectSpawn reached;
        while (true) {
            if (i >= steps) {
                reached = new ObjectSpawn(toX, toY);
                break;
            }
            probeX += stepX;
            probeY += stepY;
            if (!isWalkable(probeX, probeY)) {
                reached = new ObjectSpawn(probeX, probeY);
                break;
            }
            i++;
        }
        ObjectSpawn goal = new ObjectSpawn(toX, toY);
        int tile;
        // Side effect on the start tile: code 12 makes the actor raised, code 1 grounds it, and
        // code 13 sets flag 32768 and keeps its current level.
        if ((tile = ShopLogic.getTileSolid(fromX >> 8, fromY >> 8)) == 12) {
            ObjectLogic.setFlag(this, 512);
            this.drawLayer = 70 - layerOffset;
        } else if (tile != 1) {
            if (tile == 13) {
                ObjectLogic.setFlag(this, 32768);
                if (elevated) {
                    ObjectLogic.setFlag(this, 512);
                    this.drawLayer = 70 - layerOffset;
                } else {
                    ObjectLogic.clearFlag(this, 512);
                    this.drawLayer = 20 - layerOffset;
                }
            }
        } else {
            ObjectLogic.clearFlag(this, 512);
            this.drawLayer = 20 - layerOffset;
        }
        return goal.x >> 8 == reached.x >> 8 && goal.y >> 8 == reached.y >> 8;
    }

    /**
     * Tile code under a fixed-point position, passed through canEnterTile with its side effects.
     */
    private boolean isWalkable(int posX, int posY) {
        return canEnterTile(ShopLogic.getTileSolid(posX >> 8, posY >> 8));
    }

    // Steps towards the target; when blocked, slides sideways along the obstacle looking for a way around.
    private boolean stepTo(int targetX, int targetY, int speed, int stopDistance) {
        boolean moved = true;
        if (x == targetX && this.y == targetY) {
            return true;
        }
        int deltaX = targetX - x;
        int deltaY = targetY - this.y;
        int angle = MathUtil.atan2(deltaX, deltaY);
        dx = speed * MathUtil.cos(angle) >> 8;
        dy = speed * MathUtil.sin(angle) >> 8;
        // Within stopDistance (measured with ShopLogic.approxDistance) it stops and reports
        // arrival without moving.
        if (ShopLogic.approxDistance(deltaX, deltaY) <= stopDistance) {
            dx = 0;
            dy = 0;
            return true;
        }
        int sideX = 1;
        int sideY = 1;
        // Takes a straight step if the tile ahead can be entered; this also ends any detour in
        // progress.
        if (isWalkable(x + dx, this.y + dy)) {
            x += dx;
            this.y += dy;
            path = null;
        } else if (dy != 0 && speed <= MathUtil.abs(this.y - targetY)
                && (path == null || path.mode != 0 && path.mode != 1)) {
            // Reached when the straight step is blocked, the vertical distance is still at least
            // one step, and no vertical detour is running. If a horizontal component is also
            // usable and no horizontal detour runs, it tries a full step along x, then along y,
            // then the two diagonals with one component reversed.
            if (dx != 0 && speed <= MathUtil.abs(x - targetX) && (path == null || path.mode != 2 && path.mode != 3)) {
                // dx * speed / |dx| is speed with the sign of dx, a full step along that axis
                // alone.
                if (isWalkable(x + dx * speed / MathUtil.abs(dx), this.y)) {
                    x += dx * speed / MathUtil.abs(dx);
                } else if (isWalkable(x, this.y + dy * speed / MathUtil.abs(dy))) {
                    this.y += dy * speed / MathUtil.abs(dy);
                } else if (isWalkable(x + dx, this.y - dy)) {
                    x += dx;
                    this.y -= dy;
                } else if (isWalkable(x - dx, this.y + dy)) {
                    x -= dx;
                    this.y += dy;
                } else {
                    moved = false;
                }
            } else {
                // Only vertical movement is usable here. It steps vertically if possible,
                // otherwise it scans along the row for a column where the vertical step opens.
                if (isWalkable(x, this.y + dy * speed / MathUtil.abs(dy))) {
                    this.y += dy * speed / MathUtil.abs(dy);
                    path = null;
                    return true;
                }
                // The scan goes left first, up to 20 steps or until a wall, and then right. The
                // first open column fixes the detour side, stored as path.mode 3 (left) or 2
                // (right), and the actor moves one step that way. When neither side is open it
                // reports no movement.
                if (path == null) {
                    boolean foundForward = true;
                    int probeX = x;
                    int tries = 0;
                    boolean foundBack;
                    while (true) {
                        tries++;
                        probeX -= speed;
                        if (!isWalkable(probeX, this.y)) {
                            foundBack = false;
                            break;
                        }
                        if (isWalkable(probeX, this.y + dy * speed / MathUtil.abs(dy))) {
                            foundBack = true;
                            foundForward = false;
                            sideX = -1;
                            break;
                        }
                        if (tries >= 20) {
                            foundBack = false;
                            foundForward = true;
                            break;
                        }
                    }
                    int forwardTries = 0;
                    while (foundForward) {
                        forwardTries++;
                        probeX += speed;
                        if (!isWalkable(probeX, this.y)) {
                            foundForward = false;
                            break;
                        }
                        if (isWalkable(probeX, this.y + dy * speed / MathUtil.abs(dy))) {
                            foundForward = true;
                            sideX = 1;
                            break;
                        }
                        if (forwardTries >= 20) {
                            foundForward = false;
                            break;
                        }
                    }
                    if (!foundBack && !foundForward) {
                        moved = false;
                    } else {
                        path = new ObjectSpawn();
                        if (sideX == 1) {
                            path.mode = 2;
                        } else if (sideX == -1) {
                            path.mode = 3;
                        }
                        x += sideX * speed;
                    }
                } else if (path.mode == 2) {
                    // A detour already running keeps sliding the same way on each call until a
                    // straight or vertical step succeeds; any other stored mode ends it.
                    x += speed;
                } else {
                    if (path.mode != 3) {
                        path = null;
                        return true;
                    }
                    x -= speed;
                }
            }
        } else {
            // The mirror case. It tries a full step along x, otherwise it scans the column,
            // upwards first, for a row where the horizontal step opens, storing mode 1 (up) or 0
            // (down).
            if (isWalkable(x + dx * speed / MathUtil.abs(dx), this.y)) {
                x += dx * speed / MathUtil.abs(dx);
                path = null;
                return true;
            }
            if (path == null) {
                boolean foundForward = true;
                int probeY = this.y;
                int tries = 0;
                boolean foundBack;
                while (true) {
                    tries++;
                    probeY -= speed;
                    if (!isWalkable(x, probeY)) {
                        foundBack = false;
                        break;
                    }
                    if (isWalkable(x + dx * speed / MathUtil.abs(dx), probeY)) {
                        foundBack = true;
                        foundForward = false;
                        sideY = -1;
                        break;
                    }
                    if (tries >= 20) {
                        foundBack = false;
                        foundForward = true;
                        break;
                    }
                }
                int forwardTries = 0;
                while (foundForward) {
                    forwardTries++;
                    probeY += speed;
                    if (!isWalkable(x, probeY)) {
                        foundForward = false;
                        break;
                    }
                    if (isWalkable(x + dx * speed / MathUtil.abs(dx), probeY)) {
                        foundForward = true;
                        sideY = 1;
                        break;
                    }
                    if (forwardTries >= 20) {
                        foundForward = false;
                        break;
                    }
                }
                if (!foundBack && !foundForward) {
                    moved = false;
                } else {
                    path = new ObjectSpawn();
                    if (sideY == 1) {
                        path.mode = 0;
                    } else if (sideY == -1) {
                        path.mode = 1;
                    }
                    this.y += sideY * speed;
                }
            } else if (path.mode == 0) {
                this.y += speed;
            } else {
                if (path.mode != 1) {
                    path = null;
                    return true;
                }
                this.y -= speed;
            }
        }
        // The velocity was only used to plan this step, so it is cleared. The return value is
        // false only when no way around was found.
        dx = 0;
        dy = 0;
        return moved;
    }

    /**
     * Stores the tile flags under the actor's centre in neighbours[8] and returns them. Callers
     * use a result of 12 to put spawned actors on the raised layer.
     */
    final int updateTileFlag() {
        int tileX = (x >> 8) / GameEngine.TILE_SIZE;
        int tileY = (y >> 8) / GameEngine.TILE_SIZE;
        neighbours[8] = (byte) ShopLogic.getTileFlags(tileX, tileY);
        return neighbours[8];
    }

    /**
     * Refreshes the body box, then the tile flags of the thirteen cells listed at neighbours.
     * applyMoves calls this after moving, so its checks use the new position.
     */
    public final void updateNeighbours() {
        ObjectLogic.updateBounds(this, 1);
        int tileX = (x >> 8) / GameEngine.TILE_SIZE;
        int tileY = (y >> 8) / GameEngine.TILE_SIZE;
        int topTile = (bodyBox[1] >> 8) / GameEngine.TILE_SIZE;
        int bottomTile = (bodyBox[3] >> 8) / GameEngine.TILE_SIZE;
        int leftTile = (bodyBox[0] >> 8) / GameEngine.TILE_SIZE;
        int rightTile = (bodyBox[2] >> 8) / GameEngine.TILE_SIZE;
        neighbours[1] = (byte) ShopLogic.getTileFlags(tileX, topTile);
        neighbours[3] = (byte) ShopLogic.getTileFlags(tileX, bottomTile);
        neighbours[0] = (byte) ShopLogic.getTileFlags(leftTile, tileY);
        neighbours[2] = (byte) ShopLogic.getTileFlags(rightTile, tileY);
        neighbours[4] = (byte) ShopLogic.getTileFlags(leftTile, topTile);
        neighbours[5] = (byte) ShopLogic.getTileFlags(rightTile, topTile);
        neighbours[6] = (byte) ShopLogic.getTileFlags(leftTile, bottomTile);
        neighbours[7] = (byte) ShopLogic.getTileFlags(rightTile, bottomTile);
        neighbours[8] = (byte) ShopLogic.getTileFlags(tileX, tileY);
        neighbours[10] = (byte) ShopLogic.getTileFlags(tileX - 1, tileY);
        neighbours[11] = (byte) ShopLogic.getTileFlags(tileX + 1, tileY);
        neighbours[9] = (byte) ShopLogic.getTileFlags(tileX, tileY - 1);
        neighbours[12] = (byte) ShopLogic.getTileFlags(tileX, tileY + 1);
    }

    /**
     * Decides whether this actor may enter a tile code, updating its level flags on the way. Code
     * 16 opens a crossing (flag 16384, layer 70) for actors that can act or are raised; during the
     * crossing, code 12 lands it raised at 70 and code 1 grounded at 20. Code 13 sets flag 32768,
     * after which 12 is accepted only while raised and 1 only while grounded. Otherwise raised
     * actors accept 12 and 13, grounded ones 1, 13 and 15.
     */
    final boolean canEnterTile(int tile) {
        if (tile == 16 && (ObjectLogic.canAct(this) || hasFlag(512))) {
            ObjectLogic.setFlag(this, 16384);
            drawLayer = 70;
            return true;
        }
        if (!hasFlag(32768) && tile == 13 && (ObjectLogic.canAct(this) || hasFlag(512))) {
            ObjectLogic.setFlag(this, 32768);
            return true;
        }
        if (hasFlag(16384) && (tile == 12 || tile == 1)) {
            if (tile == 12) {
                ObjectLogic.setFlag(this, 512);
                drawLayer = 70;
            } else if (tile == 1) {
                ObjectLogic.clearFlag(this, 512);
                drawLayer = 20;
            }
            ObjectLogic.clearFlag(this, 16384);
            return true;
        }
        if (hasFlag(32768) && (tile == 12 || tile == 1)) {
            if (hasFlag(512) && tile == 1) {
                return false;
            }
            if (!hasFlag(512) && tile == 12) {
                return false;
            }
            ObjectLogic.clearFlag(this, 32768);
            return true;
        }
        if (hasFlag(512)) {
            return tile == 12 || tile == 13;
        }
        return tile == 1 || tile == 15 || tile == 13 || tile == 15;
    }

    /**
     * Selectable when bit 0x800 is set, or for types 2 and 31.
     */
    final boolean isSelectable() {
        return (flags & 0x800) != 0 || type == 2 || type == 31;
    }

    // Walks the tiles between both actors and reports whether the line is blocked.
    public static boolean collides(Actor first, Actor second, int mode) {
        // Tile coordinates of both ends. The mode argument is replaced: 4 when the first actor is
        // raised, 1 when only the second is, 2 when neither is.
        int tileX = (first.x >> 8) / GameEngine.TILE_SIZE;
        int endTileX = (second.x >> 8) / GameEngine.TILE_SIZE;
        int tileY = (first.y >> 8) / GameEngine.TILE_SIZE;
        int endTileY = (second.y >> 8) / GameEngine.TILE_SIZE;
        boolean firstElevated = first.hasFlag(512);
        boolean secondElevated = second.hasFlag(512);
        if (firstElevated) {
            mode = 4;
        } else if (secondElevated) {
            mode = 1;
        } else {
            mode = 2;
        }
        int spanX = endTileX - tileX;
        int spanY = endTileY - tileY;
        int stepX;
        if (spanX < 0) {
            spanX = -spanX;
            stepX = -1;
        } else {
            stepX = 1;
        }
        int stepY;
        if (spanY < 0) {
            spanY = -spanY;
            stepY = -1;
        } else {
            stepY = 1;
        }
        // Bresenham-style walk over tiles along the longer axis, stepping the other axis when the
        // error passes the span. The end tile itself is not checked.
        if (spanX > spanY) {
            int error = spanX >> 1;
            while (tileX != endTileX) {
                if ((mode = checkStep(tileX, tileY, mode)) < 0) {
                    return true;
                }
                tileX += stepX;
                if ((error += spanY) > spanX) {
                    tileY += stepY;
                    error -= spanX;
                }
            }
        } else {
            int error = spanY >> 1;
            while (tileY != endTileY) {
                if ((mode = checkStep(tileX, tileY, mode)) < 0) {
                    return true;
                }
                tileY += stepY;
                if ((error += spanX) > spanY) {
                    tileX += stepX;
                    error -= spanY;
                }
            }
        }
        return false;
    }

    /**
     * Tile code 2 always blocks. Mode 2 (ground to ground) is blocked by code 12 tiles. Mode 1
     * (ground to raised) passes other tiles until the first 12 and then switches to mode 0, after
     * which any tile other than 12 blocks. Mode 4 (from a raised actor) is blocked only by code 2.
     */
    private static int checkStep(int tileX, int tileY, int mode) {
        if (ShopLogic.getTileFlags(tileX, tileY) == 2) {
            return -1;
        }
        if (mode == 0 && ShopLogic.getTileFlags(tileX, tileY) != 12) {
            return -1;
        }
        if (mode == 1 && ShopLogic.getTileFlags(tileX, tileY) == 12) {
            return 0;
        }
        if (mode == 2 && ShopLogic.getTileFlags(tileX, tileY) == 12) {
            return -1;
        }
        return mode;
    }

    /**
     * Stops a flying object on a tile whose flags are 2. It stores the code in stats[15], sets
     * state 2 and places the object at a random point of that tile along its flight line. With no
     * x motion (stats[3] 0), y is randomised within the tile row plus stats[14]; with no y motion,
     * x is randomised. The first argument is not read.
     */
    private boolean tryCapture(int unused, int tileX, int tileY) {
        if (ShopLogic.getTileFlags(tileX, tileY) == 2) {
            stats[15] = ShopLogic.getTileFlags(tileX, tileY);
            state = 2;
            if (stats[3] == 0) {
                y = tileY * GameEngine.TILE_SIZE + MathUtil.random(0, GameEngine.TILE_SIZE) << 8;
                y += stats[14];
            } else if (stats[4] == 0) {
                x = tileX * GameEngine.TILE_SIZE + MathUtil.random(0, GameEngine.TILE_SIZE) << 8;
            } else if (stats[3] != 0 && stats[4] != 0) {
                // Otherwise x is random within the tile and y follows the slope stats[4] /
                // stats[3] from the start point stats[5], stats[6]. Example: start pixel x 100,
                // slope 1/2 and chosen x 140 give an offset of 20 pixels, so y = stats[6] + 5120.
                int hitX;
                int offset = ((hitX = tileX * GameEngine.TILE_SIZE + MathUtil.random(0, GameEngine.TILE_SIZE)) - (stats[5] >> 8)) * stats[4] / stats[3];
                x = hitX << 8;
                y = stats[6] + (offset << 8);
            }
            return true;
        }
        return false;
    }

    /**
     * Draws this actor, clipped while GameScreen.player has a leader. A type 104 leader clips to
     * its bounds; any other leader clips to a strip that shortens as the player nears it. Bit
     * 0x4000 is cleared around the draw when frame is above 0, and the sprite blinks while the
     * player is invulnerable.
     */
    final void paint(Graphics graphics) {
        boolean clipped = false;
        if (GameScreen.player.leader != null) {
            int clipX;
            int clipY;
            int clipW;
            int clipH;
            if (GameScreen.player.leader.type == 104) {
                clipX = ShopLogic.screenXFromWorld(GameScreen.player.leader.bounds[0]);
                clipY = ShopLogic.getScreenY(GameScreen.player.leader.bounds[1]);
                int right = ShopLogic.screenXFromWorld(GameScreen.player.leader.bounds[2]);
                int bottom = ShopLogic.getScreenY(GameScreen.player.leader.bounds[3]);
                clipW = right - clipX;
                clipH = bottom - clipY;
            } else {
                int frameIndex = currentAnimData().frameIndex(currentAnim(), animFrame());
                int frameHeight;
                // sunk is the frame height minus the distance to the leader. The clip keeps
                // frameHeight - sunk / 2 rows and offsetY = -sunk / 4 lowers the sprite. Example:
                // height 50 at distance 10 gives sunk 40, a clip of 30 rows and offsetY -10. That
                // kills the player with 9999 damage unless the cheat flag is on or state is 3.
                int sunk = (frameHeight = currentAnimData().frameHeight(frameIndex))
                        - GameScreen.distance(GameScreen.player, GameScreen.player.leader);
                clipX = 0;
                clipY = GameScreen.player.screenY - frameHeight;
                clipW = 240;
                clipH = frameHeight - sunk / 2;
                offsetY = -(frameHeight - clipH) / 2;
                if (offsetY > 0) {
                    offsetY = 0;
                }
                clipped = true;
                if (offsetY <= -10 && state != 3) {
                    if (!GameScreen.cheatInvincible) {
                        GameScreen.player.takeDamage(null, 9999, 0);
                    }
                    clipped = false;
                }
            }
            MathUtil.setClip(clipX, clipY, clipW, clipH);
        }
        currentAnimData().setPaletteOverride(stats[1]);
        // The flag sits on the shared sprite data, so it is cleared only for this draw and set
        // again right after.
        if (frame > 0) {
            setFacing(false);
        }
        boolean visible = true;
        if (GameScreen.player.invulnTimer > 0) {
            // Visible on ticks 0 to 2 of every 4, so invulnerability makes the sprite blink.
            if (MathUtil.frameTicks % 4 <= 2) {
                visible = true;
            } else {
                visible = false;
            }
        }
        if (visible) {
            drawSelf();
        }
        if (frame > 0) {
            setFacing(true);
        }
        // The overlay is drawn unless state is 69 or the overlay is a hit spark from sprite set 5.
        if (state != 69 && overlay != null && overlay.getData() != GameScreen.spriteData[5]) {
            overlay.setPosition(screenX, screenY);
            overlay.draw();
        }
        // The full 240 by 320 clip is restored before the sinking effect, which is drawn unclipped
        // at the feet; offsetY is reset for the next frame.
        MathUtil.setClip(0, 0, 240, 320);
        if (clipped) {
            if (auxSprite == null) {
                auxSprite = obtainSprite(GameScreen.spriteData[15], auxSprite, 5, -1);
            }
            drawSpriteAt(auxSprite, screenX, screenY, 0);
        }
        offsetY = 0;
    }

    /**
     * Small health bar, skipped for inactive or hidden actors and while a blocking script runs.
     * Type 1 shows stats[2] of stats[4], 60 pixels above its position. Type 39 shows stats[6] of
     * stats[5] at its body-box centre, as wide as the box. Nothing is drawn when the maximum or
     * the value is 0 or below.
     */
    private void paintBar(Graphics graphics) {
        if (!hasFlag(64) && notDisabled() && !isHidden()) {
            if (GameScreen.scriptRunner != null && GameScreen.scriptRunner.isRunning() && GameScreen.scriptBlocking) {
                return;
            }
            int barX = screenX - 17;
            int barY = this.screenY;
            int value = 0;
            int max = 0;
            int width = 35;
            // Fill colour in 0xRRGGBB, as Graphics.setColor takes it: 65280 is green, switched to
            // 16711680, red, at one third of the maximum or below.
            int color = 65280;
            switch (type) {
                case 1:
                    barY -= 60;
                    value = stats[2];
                    max = stats[4];
                    break;
                case 39:
                    value = stats[6];
                    max = stats[5];
                    ObjectLogic.updateBounds(this, 1);
                    if (!GameEngine.isEmptyRect(bodyBox)) {
                        width = MathUtil.fromFixed(bodyBox[2] - bodyBox[0]);
                        int centerPosX = boxCenterX(bodyBox);
                        int centerPosY = boxCenterY(bodyBox);
                        barX = (centerPosX >> 8) - GameScreen.cameraX - width / 2;
                        barY = (centerPosY >> 8) - GameScreen.cameraY;
                    }
                    break;
                default:
                    break;
            }
            if (max > 0 && value > 0) {
                graphics.setColor(16777215);
                MathUtil.fillRect(graphics, barX, barY, width, 3);
                graphics.setColor(0);
                MathUtil.drawRect(graphics, barX, barY, width, 3);
                if (value <= max / 3) {
                    color = 16711680;
                }
                graphics.setColor(color);
                int filled;
                // Filled part of the inner width, at least 1 pixel: 50 of 100 on a bar 35 wide
                // fills 17.
                if ((filled = value * (width - 1) / max) == 0) {
                    filled = 1;
                }
                MathUtil.fillRect(graphics, barX + 1, barY + 1, filled, 2);
            }
        }
    }

    /**
     * True when the behaviour type indexed by stats[0] is 15, the kind that pullTouching serves.
     */
    public final boolean isSpecialBehaviour() {
        return GameScreen.behaviourTypes[stats[0]] == 15;
    }

    /**
     * Pull of a behaviour 15 actor. While grab is true, a player touching its hit box and not
     * invulnerable gets a velocity of magnitude 768 towards this actor and records it as leader
     * and attacker. Touching type 1 enemies get the same velocity, record it as attacker and go to
     * state 62. When grab is false or contact ends, the player is released and stopped. This
     * actor's own dx and dy are overwritten as scratch.
     */
    private void pullTouching(boolean grab) {
        if (ObjectLogic.isNearby(this, GameScreen.player)) {
            ObjectLogic.updateBounds(this, 0);
            if (grab && GameScreen.player.invulnTimer <= 0 && !GameEngine.isEmptyRect(hitBox)
                    && ShopLogic.rectsOverlap(GameScreen.player.bodyBox, hitBox)) {
                int angle = MathUtil.atan2(x - GameScreen.player.x, y - GameScreen.player.y);
                dx = MathUtil.fromFixed(768 * MathUtil.cos(angle));
                dy = MathUtil.fromFixed(768 * MathUtil.sin(angle));
                if (GameScreen.player.state != 5) {
                    GameScreen.player.dx = dx;
                    GameScreen.player.dy = dy;
                }
                GameScreen.player.leader = this;
                GameScreen.player.attacker = this;
            } else if (GameScreen.player.leader == this) {
                GameScreen.player.leader = null;
                GameScreen.player.attacker = null;
                GameScreen.player.clearAll();
            }
        }
        // The else belongs to the enemy test, so it releases only actors that fail it (not type 1,
        // disabled or hidden). A type 1 enemy that just leaves the hit box keeps its attacker and
        // velocity.
        for (int i = 0; i < GameScreen.activeCount; i++) {
            Actor other;
            if ((other = GameScreen.activeActors[i]).type == 1 && !ObjectLogic.isDisabled(other) && !other.isHidden()) {
                ObjectLogic.updateBounds(this, 0);
                if (ObjectLogic.isNearby(this, other)) {
                    ObjectLogic.updateBounds(other, 1);
                    if (grab && !GameEngine.isEmptyRect(hitBox) && ShopLogic.rectsOverlap(other.bodyBox, hitBox)) {
                        int angle = MathUtil.atan2(x - other.x, y - other.y);
                        dx = MathUtil.fromFixed(768 * MathUtil.cos(angle));
                        dy = MathUtil.fromFixed(768 * MathUtil.sin(angle));
                        other.dx = dx;
                        other.dy = dy;
                        other.attacker = this;
                        if (other.type == 1 && other.state != 62) {
                            ObjectLogic.setObjectState(other, 62);
                        }
                    }
                }
            } else if (other.attacker == this) {
                other.attacker = null;
            }
        }
    }

    /**
     * Per-animation work of effect actors. Behaviour 9 deals 200 kind 1 area damage with mask 5
     * (player and enemies, no kill credit) during animations 9 and 22. Behaviour 15 pulls during
     * its opening animation 0, switching to the looping animation 1 once 0 finishes, and keeps
     * pulling in 1. In animation 2 it releases and removes itself when finished.
     */
    public final void updateBehaviourAnim() {
        switch (GameScreen.behaviourTypes[stats[0]]) {
            case 9:
                switch (currentAnim()) {
                    case 9:
                    case 22:
                        damageAreaImpl(200, 1, 5, false);
                        break;
                    default:
                        break;
                }
                return;
            case 15:
                switch (currentAnim()) {
                    case 0:
                        pullTouching(true);
                        if (sprite.isFinished()) {
                            setAnim(1, -1);
                        }
                        return;
                    case 1:
                        pullTouching(true);
                        return;
                    case 2:
                        pullTouching(false);
                        if (sprite.isFinished()) {
                            remove();
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Formats milliseconds as two-digit minutes, a spaced colon, and two-digit seconds. Minutes
     * are not capped, and zero or negative values give 00. Example: 754000 gives 12 : 34 and 65000
     * gives 01 : 05. The flag is not read.
     */
    public static String formatTime(int millis, boolean unused) {
        int seconds;
        int minutes;
        String minuteText;
        if ((minutes = (seconds = millis / 1000) / 60) <= 0) {
            minuteText = "00";
        } else if (minutes < 10) {
            minuteText = "0" + Integer.toString(minutes);
        } else {
            minuteText = Integer.toString(minutes);
        }
        String prefix = minuteText + " : ";
        int rest;
        String result;
        if ((rest = seconds % 60) <= 0) {
            result = prefix + "00";
        } else if (rest < 10) {
            result = prefix + "0" + Integer.toString(rest);
        } else {
            result = prefix + Integer.toString(rest);
        }
        return result;
    }

    public final void updateBuilding() {
        switch (stats[2]) {
            case 15:
                // Kind 15 cycles through stats[17]. In 0 it rolls every 16th frame, with a
                // stats[10] percent chance, to spawn a kind 4 pull effect at the centre of bounds,
                // using the first behaviour index of type 15 (or -1 if none). In 1 it counts
                // stats[3] down, then plays the effect's closing animation 2 and reloads stats[3]
                // from stats[4]. In 2 it counts stats[9] down, reloads it from stats[8] and
                // returns to 0.
                switch (stats[17]) {
                    case 0:
                        if (MathUtil.frameTicks % 16 == 0) {
                            if (MathUtil.random(0, 101) <= stats[10]) {
                                int behaviourIndex = -1;
                                for (int i = 0; i < GameScreen.behaviourTypes.length; i++) {
                                    if (15 == GameScreen.behaviourTypes[i]) {
                                        behaviourIndex = i;
                                        break;
                                    }
                                }
                                int spawnX = boxCenterX(bounds);
                                int spawnY = boxCenterY(bounds);
                                // Property record for create. Only kind 2 can make create return
                                // null, so the result is used directly.
                                short[] properties = new short[14];
                                properties[0] = 4;
                                properties[1] = -1;
                                properties[2] = (short) MathUtil.fromFixed(spawnX);
                                properties[3] = (short) MathUtil.fromFixed(spawnY);
                                properties[4] = (short) behaviourIndex;
                                properties[5] = 0;
                                properties[6] = 0;
                                properties[7] = 20;
                                properties[10] = -1;
                                properties[11] = 0;
                                properties[12] = -1;
                                properties[13] = 100;
                                Actor spawned;
                                (spawned = create(4, properties)).drawLayer = 10;
                                spawned.forceAnim(0, 1);
                                ObjectLogic.setFlag(spawned, 4096);
                                spawnedActor = spawned;
                                stats[17] = 1;
                                return;
                            }
                            return;
                        }
                        break;
                    case 1:
                        if (--stats[3] <= 0) {
                            spawnedActor.setAnim(2, 1);
                            spawnedActor = null;
                            stats[3] = stats[4];
                            stats[17] = 2;
                            return;
                        }
                        break;
                    case 2:
                        if (--stats[9] <= 0) {
                            stats[9] = stats[8];
                            stats[17] = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 26: {
                int tile;
                // Kind 26 rewrites the tiles under bounds to the code in stats[6] whenever the
                // tile under its centre differs.
                if ((tile = stats[6]) != updateTileFlag()) {
                    GameScreen.fillTiles(bounds[0], bounds[1], bounds[2], bounds[3], tile);
                    return;
                }
                break;
            }
            case 36:
                // Kind 36, while the player stands inside bounds, looks up the actors stats[16]
                // and stats[15] once, caching them in secondary and attacker, and puts both on
                // layer stats[14].
                if (GameScreen.pointInRect(GameScreen.player.x, GameScreen.player.y, bounds)) {
                    if (secondary == null) {
                        secondary = GameEngine.findActor(stats[16]);
                    }
                    if (attacker == null) {
                        attacker = GameEngine.findActor(stats[15]);
                    }
                    if (secondary != null) {
                        secondary.drawLayer = stats[14];
                    }
                    if (attacker != null) {
                        attacker.drawLayer = stats[14];
                    }
                }
                break;
            default:
                break;
        }
    }

    // Shows an edge-of-screen marker pointing at tracked actors that are out of view.
    public final void updateVisibility() {
        boolean visible;
        // Applies only while tracking is on and the game is not paused, and only to actors in
        // GameScreen.trackedObjects that are active, unhidden and, when an area is set, between
        // areaMin and areaMax.
        if (GameEngine.isTrackingEnabled() && !GameScreen.paused) {
            visible = false;
            for (int i = 0; i < GameScreen.trackedCount; i++) {
                if (this == GameScreen.trackedObjects[i]) {
                    boolean inArea = true;
                    if (GameScreen.areaMin != null && GameScreen.areaMax != null) {
                        inArea = x >= GameScreen.areaMin.x && y >= GameScreen.areaMin.y && x <= GameScreen.areaMax.x
                                && y <= GameScreen.areaMax.y;
                    }
                    visible = notDisabled() && !hasFlag(64) && !ObjectLogic.isDisabled(this) && !isHidden() && inArea;
                    break;
                }
            }
        } else {
            visible = false;
        }
        if (visible) {
            saveScreenPos();
            // The marker appears when MathUtil.intersectLineWithRect gives a non-zero result for
            // the line from the screen centre (120, 160) to the actor, and the actor's hit box
            // does not overlap the view.
            if (MathUtil.intersectLineWithRect(120, 160, screenX, screenY, 0, 0, 240, 320) != 0) {
                ObjectLogic.updateBounds(this, 0);
                if (!overlapsView(0)) {
                    int octant;
                    // Octant of the direction from the screen centre: (degrees + 23) / 45, so 100
                    // degrees gives 2 and marker animation 10. Type 39 uses 17 + octant, and type
                    // 15 gets no marker.
                    int markerAnim = (octant = (MathUtil.angleToDegrees(MathUtil.atan2(screenX - 120, screenY - 160)) + 23) / 45) + 8;
                    if (type == 39) {
                        markerAnim = octant + 17;
                    } else if (type == 15) {
                        return;
                    }
                    int markerX;
                    int markerY;
                    // The marker sits on whichever edge crossing in MathUtil.intersectionPoints
                    // lies on the actor's side. It is placed 8 pixels in from the left, right or
                    // bottom edge so it stays visible.
                    if (screenX < MathUtil.intersectionPoints[0][0]) {
                        markerX = MathUtil.intersectionPoints[0][0];
                        markerY = MathUtil.intersectionPoints[0][1];
                    } else {
                        markerX = MathUtil.intersectionPoints[1][0];
                        markerY = MathUtil.intersectionPoints[1][1];
                    }
                    if (markerX <= 0) {
                        markerX = 8;
                    } else if (markerX >= 240) {
                        markerX -= 8;
                    } else if (markerY >= 320) {
                        markerY -= 8;
                    }
                    // Converted back to world units by adding the camera and shifting left by 8.
                    if (placeIndicator(markerAnim, markerX + GameScreen.cameraX << 8, markerY + GameScreen.cameraY << 8)) {
                        showIndicator();
                    }
                }
            }
        }
    }

    /**
     * Creates the marker as a kind 9 actor on first use, with stats[7] set to 3, the value for
     * which updateBehaviour does nothing. Later calls only re-animate and move it. Returns false
     * for a negative animation or when create fails.
     */
    private boolean placeIndicator(int anim, int posX, int posY) {
        if (anim < 0) {
            return false;
        }
        if (indicator == null) {
            short[] properties = new short[15];
            properties[0] = 9;
            properties[1] = -1;
            properties[2] = (short) (posX >> 8);
            properties[3] = (short) (posY >> 8);
            properties[4] = (short) anim;
            properties[7] = 50;
            properties[8] = 50;
            properties[9] = 0;
            properties[10] = 0;
            properties[11] = 0;
            properties[5] = 0;
            properties[6] = 100;
            properties[13] = 0;
            properties[14] = 0;
            Actor marker;
            boolean created;
            if ((marker = create(9, properties)) != null) {
                indicator = marker;
                indicator.stats[7] = 3;
                created = true;
            } else {
                created = false;
            }
            if (created) {
                return true;
            }
            return false;
        }
        if (indicator != null) {
            indicator.setAnim(anim, -1);
            indicator.x = posX;
            indicator.y = posY;
            return true;
        }
        return false;
    }

    final void removeIndicator() {
        if (indicator != null) {
            indicator.remove();
            indicator = null;
        }
    }

    /**
     * Shows the marker by clearing bit 0x10 and setting bits 8 and 4; hideIndicator does the
     * reverse. Several update methods hide it at the start of each frame, so it stays visible only
     * while it is shown again every frame.
     */
    private void showIndicator() {
        if (indicator != null) {
            indicator.flags &= ~0x10;
            indicator.flags |= 8;
            indicator.flags |= 4;
        }
    }

    final void hideIndicator() {
        if (indicator != null) {
            indicator.flags |= 0x10;
            indicator.flags &= ~8;
            indicator.flags &= ~4;
        }
    }

    final void showIndicatorAt(int anim, int posX, int posY) {
        if (placeIndicator(anim, posX, posY)) {
            showIndicator();
        }
    }

    /**
     * Trigger zone keyed by stats[7], reacting to the player's body box overlapping bounds.
     * stats[3] becomes 1 once the zone is entered, and stats[4] 1 makes the zone one-shot.
     */
    final void updateBehaviour() {
        switch (stats[7]) {
            case 0:
            case 2:
            case 6:
                // Kinds 0, 2 and 6 are shown (bit 0x10 cleared) while the player is inside. After
                // the player leaves, a one-shot zone is removed and the others are hidden again
                // with their overlay dropped.
                if (ObjectLogic.isNearby(this, GameScreen.player) && ShopLogic.rectsOverlap(GameScreen.player.bodyBox, bounds)) {
                    flags &= ~0x10;
                    stats[3] = 1;
                    return;
                }
                if (stats[3] == 1) {
                    if (stats[4] == 1) {
                        remove();
                        overlay = null;
                        return;
                    }
                    flags |= 0x10;
                    overlay = null;
                    return;
                }
                break;
            case 1:
                // Kind 1, unless dormant, hides itself while the player's own marker is showing
                // and shows itself otherwise. A one-shot zone is removed after the player leaves.
                if (ObjectLogic.isNearby(this, GameScreen.player) && ShopLogic.rectsOverlap(GameScreen.player.bodyBox, bounds)) {
                    if ((flags & 0x20) == 0) {
                        if (((Actor) GameScreen.player).indicator != null
                                && (((Actor) GameScreen.player).indicator.flags & 0x10) == 0) {
                            flags |= 0x10;
                        } else {
                            flags &= ~0x10;
                        }
                    }
                    stats[3] = 1;
                    return;
                }
                if (stats[3] == 1 && stats[4] == 1) {
                    remove();
                    overlay = null;
                    return;
                }
                break;
            case 3:
                return;
            // Kind 4 is removed once it is near the player and its bounds lie within the view;
            // kind 3 does nothing.
            case 4:
                if (ObjectLogic.isNearby(this, GameScreen.player) && ShopLogic.rectContains(bounds, GameScreen.viewRect)) {
                    remove();
                    return;
                }
                break;
            case 5:
                // Kind 5 is the reverse of kind 0: hidden (bit 0x10) while the player is inside
                // and shown again after leaving, unless it is one-shot.
                if (ObjectLogic.isNearby(this, GameScreen.player) && ShopLogic.rectsOverlap(GameScreen.player.bodyBox, bounds)) {
                    ObjectLogic.setFlag(this, 16);
                    stats[3] = 1;
                    return;
                }
                if (stats[3] == 1) {
                    if (stats[4] == 1) {
                        remove();
                        return;
                    }
                    ObjectLogic.clearFlag(this, 16);
                }
                break;
            default:
                break;
        }
    }

    public static boolean isIdleState(int kind) {
        switch (kind) {
            case 12:
            case 27:
            case 31:
                return true;
            default:
                return false;
        }
    }

    /**
     * Pull on an enemy in state 62, or while frozen. While its attacker is a kind 4 behaviour 15
     * actor, it keeps moving by the velocity pullTouching gave it. Once within 10 pixels it drops
     * to layer 9 and is killed with 9999 kind 17 damage, without kill credit. Without such an
     * attacker it leaves state 62 for its kind's idle state (29, 49 or 1) and stops.
     */
    private void updatePulled() {
        if (attacker != null && attacker.type == 4 && GameScreen.behaviourTypes[attacker.stats[0]] == 15) {
            applyVelocity();
            if (GameScreen.distance(this, attacker) < 10) {
                drawLayer = 9;
                hitActorFlag(this, 9999, 17, 0, 0, -1, false);
                return;
            }
        } else {
            if (state == 62) {
                if (isTypeTwoB()) {
                    ObjectLogic.setObjectState(this, 29);
                } else if (isTypeFiveB()) {
                    ObjectLogic.setObjectState(this, 49);
                } else {
                    ObjectLogic.setObjectState(this, 1);
                }
            }
            clearAll();
        }
    }

    /**
     * Drops 4 pixels (1024 units) on every call, tracked in stats[2]. The value is 1 while the
     * tile just below is code 1 or 12, and 2 once it is not. In 2, reaching a code 1 or 12 tile
     * gives an extra 20-pixel drop and ends the fall (stats[2] 0), grounding the actor on code 1.
     * The position moves down on every call whatever stats[2] holds.
     */
    public final void updateMove() {
        dy = 1024;
        int tile = ShopLogic.getTileSolid(x >> 8, y + dy >> 8);
        if (stats[2] == 1) {
            if (tile != 1 && 12 != tile) {
                stats[2] = 2;
            }
        } else if (stats[2] == 2 && (tile == 1 || tile == 12)) {
            y += 5120;
            clearAll();
            stats[2] = 0;
            if (tile == 1) {
                ObjectLogic.clearFlag(this, 512);
                drawLayer = 20;
            }
        }
        y += dy;
    }

    /**
     * Kind 0 starts script stats[1] on the shared runner once that runner is idle, creating the
     * runner on first use. It then restarts the player and removes itself, even when no script has
     * that id.
     */
    final void updateScriptTrigger() {
        switch (stats[0]) {
            case 0:
                if (stats[1] > 0) {
                    if (GameScreen.scriptRunner == null) {
                        GameScreen.scriptRunner = new ScriptRunner();
                    }
                    if (!GameScreen.scriptRunner.isRunning()) {
                        int index;
                        if ((index = ScriptRunner.findScriptIndex(stats[1])) >= 0) {
                            GameScreen.scriptRunner.start(index);
                            GameScreen.scriptRunner.resume();
                        }
                        GameScreen.player.restart();
                        remove();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key prompt zone. While the player stands in bounds, it freezes the player (state 2, optional
     * facing animation stats[8]) and waits for key stats[5], mapped to a combined mask for some
     * keys. stats[6] picks the test: 0 a new press, which on first use also sets a checkpoint and
     * saves; 1 the key held; 2 a release, which also cancels the running script; 3 a plain press.
     * Outside, the prompt is hidden with flag 16.
     */
    final void updateKeyPrompt() {
        boolean triggered = false;
        GameScreen.inputDelay = 30;
        ObjectLogic.clearFlag(this, 16);
        if (ObjectLogic.isNearby(this, GameScreen.player)
                && GameScreen.pointInRect(GameScreen.player.x, GameScreen.player.y, bounds)) {
            GameScreen.inputLocked = true;
            GameScreen.player.clearAll();
            GameScreen.player.setHeroState(2);
            if (stats[8] != -1) {
                GameScreen.player.playFacingAnim(stats[8], -1);
            }
            int key;
            int keyMask;
            switch (key = 1 << stats[5]) {
                case 4:
                    keyMask = 1028;
                    break;
                case 16:
                    keyMask = 4112;
                    break;
                case 32:
                    keyMask = 16416;
                    break;
                case 64:
                    keyMask = 8256;
                    break;
                case 256:
                    keyMask = 2304;
                    break;
                default:
                    keyMask = key;
                    break;
            }
            switch (stats[6]) {
                case 0:
                    if (GameEngine.consumeKey(keyMask)) {
                        GameScreen.inputLocked = false;
                        triggered = true;
                        if (!GameScreen.checkpointReached) {
                            GameScreen.scriptRunner = null;
                            GameScreen.scriptBlocking = false;
                            GameScreen.pendingDialog = -1;
                            GameEngine.setCheckpoint(GameScreen.player.x, GameScreen.player.y);
                            GameScreen.checkpointReached = true;
                            GameScreen.saveGameData(8);
                        }
                    }
                    break;
                case 1:
                    if (GameEngine.isKeyHeld(keyMask)) {
                        GameScreen.inputLocked = false;
                        triggered = true;
                    }
                    break;
                case 2:
                    if (GameEngine.isKeyReleased(keyMask)) {
                        GameScreen.inputLocked = false;
                        triggered = true;
                        GameScreen.scriptRunner = null;
                        GameScreen.scriptBlocking = false;
                        GameScreen.pendingDialog = -1;
                    }
                    break;
                case 3:
                    if (GameEngine.consumeKey(keyMask)) {
                        GameScreen.inputLocked = false;
                        triggered = true;
                    }
                    break;
                default:
                    break;
            }
        } else {
            ObjectLogic.setFlag(this, 16);
        }
        // On success it activates the linked actor stats[7] and removes itself. Except in release
        // mode, it also clears pending keys.
        if (triggered) {
            if (stats[7] > 0) {
                triggerLinked(stats[7], false);
            }
            remove();
            if (stats[6] != 2) {
                GameEngine.clearKeys();
            }
        }
    }

    /**
     * Flight of thrown objects of kinds 0 to 3. State 0 stores the start point in stats[5] and
     * stats[6] and moves on. State 1 moves by stats[3] and stats[4] divided by
     * GameScreen.frameDivisor while the object stays within 20 pixels (5120 units) of the view;
     * leaving that margin ends the flight. State 2 removes the object once and, for kinds 1 to 3,
     * spawns the landing effect.
     */
    final void updateState() {
        boolean handled;
        switch (stats[0]) {
            case 0:
            case 1:
            case 2:
            case 3:
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            switch (state) {
                case 0:
                    stats[5] = x;
                    stats[6] = y;
                    state = 1;
                    stats[10] += stats[12] / GameScreen.frameDivisor;
                    stats[11] += stats[13] / GameScreen.frameDivisor;
                    return;
                case 1: {
                    // Flag 1024 removes the object, but this frame's movement still runs.
                    if (hasFlag(1024)) {
                        remove();
                    }
                    int left = GameScreen.viewRect[0] - 5120;
                    int top = GameScreen.viewRect[1] - 5120;
                    int right = GameScreen.viewRect[2] + 5120;
                    int bottom = GameScreen.viewRect[3] + 5120;
                    if (ShopLogic.inRange(x, left, right) && ShopLogic.inRange(y, top, bottom)) {
                        x += stats[3] / GameScreen.frameDivisor;
                        y += stats[4] / GameScreen.frameDivisor;
                        // The traced segment from stats[8], stats[9] to stats[10], stats[11] moves
                        // by stats[12], stats[13] each frame, with its end one step ahead since
                        // state 0. updateSeek checks this segment for landing tiles.
                        stats[10] += stats[12] / GameScreen.frameDivisor;
                        stats[11] += stats[13] / GameScreen.frameDivisor;
                        stats[8] += stats[12] / GameScreen.frameDivisor;
                        stats[9] += stats[13] / GameScreen.frameDivisor;
                        velocityX -= 256 / GameScreen.frameDivisor;
                        // The start point trails behind, moving only while the object is more than
                        // 70 pixels away from it.
                        if (GameScreen.pixelDistance(x, y, stats[5], stats[6]) > 70) {
                            stats[5] += stats[3] / GameScreen.frameDivisor;
                            stats[6] += stats[4] / GameScreen.frameDivisor;
                            return;
                        }
                    } else {
                        stats[19] = 0;
                        state = 2;
                    }
                    return;
                }
                case 2:
                    // The REMOVED check makes the landing effect spawn only once, even if this
                    // runs again before removal.
                    if ((flags & GameEngine.REMOVED) == 0) {
                        remove();
                        switch (stats[0]) {
                            case 1:
                            case 2:
                            case 3: {
                                // Effect 12 (variant 2 for kinds 2 and 3) gets stats[3] 100 and
                                // flag 2048. It goes on the raised layer over code 12 tiles, and
                                // its stats[11] is 1 for kind 3 or 4 otherwise. A sound plays if
                                // the object is on screen.
                                int variant = 0;
                                if (stats[0] == 2 || stats[0] == 3) {
                                    variant = 2;
                                }
                                Actor effect;
                                (effect = GameEngine.spawnEffect(x, y, 12, variant)).stats[3] = 100;
                                ObjectLogic.setFlag(effect, 2048);
                                if (effect.updateTileFlag() == 12) {
                                    ObjectLogic.setFlag(effect, 512);
                                    effect.drawLayer = 70;
                                }
                                if (stats[0] == 3) {
                                    effect.stats[11] = 1;
                                } else {
                                    effect.stats[11] = 4;
                                }
                                if (overlapsView(3)) {
                                    GameScreen.playSoundEffect(17);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Traces the flight line tile by tile and lands on the first tile that captures it.
    public final void updateSeek() {
        // Only while flying (state 1).
        if (state != 1) {
            return;
        }
        // Same tile walk as collides, over the segment from stats[8], stats[9] to stats[10],
        // stats[11]; the end tile is not tested.
        int tileX = (stats[8] >> 8) / GameEngine.TILE_SIZE;
        int endTileX = (stats[10] >> 8) / GameEngine.TILE_SIZE;
        int tileY = (stats[9] >> 8) / GameEngine.TILE_SIZE;
        int endTileY = (stats[11] >> 8) / GameEngine.TILE_SIZE;
        int spanX = endTileX - tileX;
        int spanY = endTileY - tileY;
        int stepX;
        if (spanX < 0) {
            spanX = -spanX;
            stepX = -1;
        } else {
            stepX = 1;
        }
        int stepY;
        if (spanY < 0) {
            spanY = -spanY;
            stepY = -1;
        } else {
            stepY = 1;
        }
        boolean captured;
        trace: {
            if (spanX > spanY) {
                int error = spanX >> 1;
                while (tileX != endTileX) {
                    if (tryCapture(1, tileX, tileY)) {
                        captured = true;
                        break trace;
                    }
                    tileX += stepX;
                    if ((error += spanY) > spanX) {
                        tileY += stepY;
                        error -= spanX;
                    }
                }
            } else {
                int error = spanY >> 1;
                while (tileY != endTileY) {
                    if (tryCapture(1, tileX, tileY)) {
                        captured = true;
                        break trace;
                    }
                    tileY += stepY;
                    if ((error += spanX) > spanY) {
                        tileX += stepX;
                        error -= spanY;
                    }
                }
            }
            captured = false;
        }
        // tryCapture has already set state 2 and the landing position; stats[19] is cleared, as it
        // is when the object leaves the view.
        if (captured) {
            state = 2;
            stats[19] = 0;
        }
    }

    /**
     * Thrown item and blast behaviour chosen by stats[0]. Area damage follows the current
     * animation, and at the end the actor is removed once its animation has finished.
     */
    final void updateShoot() {
        // Labelled breaks skip the removal after kind 13's inner switch; a plain break inside that
        // switch falls through to it.
        shoot: switch (stats[0]) {
            // Kind 5 freezes during animation 13, using kind 12 area damage of 0 with mask 6,
            // which reaches enemies but not the player. hitInternal and takeHitInternal replace
            // the 0 with Hero.getSavedY.
            case 5:
                if (currentAnim() == 13) {
                    damageArea(0, 12, 6);
                }
                break;
            case 12:
                switch (currentAnim()) {
                    case 0:
                    case 2: {
                        int damage = 350;
                        if (currentAnim() == 0) {
                            damage = Hero.perkZeroBonus(GameScreen.player.getSlotDamage());
                        }
                        if (Hero.hasComboBonus() && hasBits(stats[11], 4)) {
                            damage = (100 + Hero.comboBonus) * damage / 100;
                        }
                        damageArea(damage, 2, stats[11]);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 13:
                hideIndicator();
                switch (currentAnim()) {
                    case 0: {
                        int damage = 700;
                        if (currentAnim() == 0) {
                            damage = Hero.perkZeroBonus(ShopLogic.getBaseValue(13));
                        }
                        damageAreaImpl(damage, 2, 7, true);
                        break shoot;
                    }
                    case 1: {
                        for (int i = 0; i < GameScreen.activeCount; i++) {
                            Actor other;
                            if (GameUtil.isEnemyType((other = GameScreen.activeActors[i]).type) && !ObjectLogic.isDisabled(other)
                                    && ObjectLogic.isNearby(other, this) && GameScreen.distance(this, other) <= 60) {
                                setAnim(2, 1);
                            }
                        }
                        int capacity = ShopLogic.getCapacity(13);
                        if (ObjectLogic.isNearby(this, GameScreen.player) && GameScreen.player.getMeter() < capacity
                                && GameScreen.distance(this, GameScreen.player) <= 40) {
                            showIndicatorAt(33, GameScreen.player.x + GameScreen.player.dx,
                                    GameScreen.player.bounds[1] + GameScreen.player.dy);
                            if (GameEngine.consumeKey(1)) {
                                GameEngine.clearKeys();
                                GameScreen.player.addMeter(1);
                                break;
                            }
                        }
                        break shoot;
                    }
                    case 2:
                        if (sprite.isFinished()) {
                            setAnim(3, 1);
                            drawLayer += 2;
                        }
                        break shoot;
                    case 3:
                        if (sprite.isFinished()) {
                            int spawnX = x;
                            int spawnY = this.y;
                            weaponKind = 0;
                            GameScreen.playSoundEffect(17);
                            Actor spawned = null;
                            if (weaponKind >= 0 && (spawned = GameEngine.spawnEffect(spawnX, spawnY, 13, weaponKind)) != null) {
                                int level = 0;
                                switch (weaponKind) {
                                    case 0:
                                        level = ShopLogic.getHeldCount(13);
                                        break;
                                    default:
                                        break;
                                }
                                int bonus = 0;
                                switch (level) {
                                    case 1:
                                        bonus = 110;
                                        break;
                                    case 2:
                                        bonus = 120;
                                        break;
                                    case 3:
                                        bonus = 130;
                                        break;
                                    default:
                                        break;
                                }
                                weaponBonus = bonus;
                                if (bonus > 0) {
                                    spawned.stats[3] = weaponBonus;
                                    weaponBonus = 0;
                                }
                            }
                            ObjectLogic.setFlag(spawned, 2048);
                            if (hasFlag(512)) {
                                ObjectLogic.setFlag(spawned, 512);
                            }
                            break;
                        }
                        break shoot;
                    default:
                        break shoot;
                }
                remove();
                break;
            default:
                break;
        }
        if (sprite == null || sprite.isFinished()) {
            remove();
        }
    }

    public final void drawWithOverlay() {
        setFacing(false);
        draw(sprite, sprite.flags);
        if (overlay != null && !overlay.isFinished()) {
            ObjectLogic.updateBounds(this, 0);
            int posX = ShopLogic.screenXFromWorld(centerX(0));
            int posY = ShopLogic.getScreenY(centerY(0));
            drawSpriteAt(overlay, posX, posY, sprite.flags);
        }
    }

    public void faceTowards(Actor other) {
        if (other == null) {
            return;
        }
        faceDirection(other.x, other.y);
    }

    private void faceDirection(int posX, int posY) {
        int direction = ObjectLogic.getDirection(posX - x, posY - y);
        if (stats[4] != direction) {
            stats[4] = direction;
            setState(state);
        }
    }

    private boolean canAct() {
        if (!GameEngine.isLimitedSight() && !GameEngine.isNightLevel()) {
            return true;
        }
        return ObjectLogic.isOnScreen(x, y);
    }

    private boolean isIdle() {
        return stats[6] == 0;
    }

    private boolean isMoving() {
        return stats[6] == 2;
    }

    private boolean isDeadState() {
        return state == 7 || state == 8 || state == 14 || state == 13;
    }

    public final boolean canAttack() {
        if (hasScript()) {
            return false;
        }
        return notDisabled() && !hasFlag(64) && !isDeadState() && state != 0;
    }

    public final void takeHit(int damage, int kind) {
        takeHitInternal(damage, kind, true);
    }

    private void takeHitInternal(int damage, int kind, boolean killCredit) {
        if (!canAttack()) {
            return;
        }
        if (kind == 12) {
            tryFreeze();
            if ((damage = Hero.getSavedY()) <= 0) {
                return;
            }
        }
        stats[1] -= damage;
        if (stats[1] > 0) {
            stats[12] = 32;
            boolean flinch = true;
            if (kind == 17 || kind == 1 || kind == 22) {
                flinch = MathUtil.random(0, 101) < 5;
            }
            if (state != 6 && isIdle() && !isDeadState() && !hasFlag(536870912) && flinch) {
                setState(6);
            }
        } else {
            GameScreen.onKilled(this, killCredit);
            if (isIdle() || isMoving()) {
                if (kind == 1) {
                    setState(13);
                } else {
                    setState(7);
                }
            }
            if (overlapsView(3)) {
                GameScreen.playSoundEffect(30);
            }
        }
        if (kind == 1) {
            showHitEffect(3);
            return;
        }
        showHitEffect(0);
    }

    private void setState(int newState) {
        int facing = stats[4];
        switch (newState) {
            case 1:
                setDirAnim(0, -1, facing);
                break;
            case 2:
                setDirAnim(5, -1, facing);
                break;
            case 3:
                setDirAnim(15, 1, facing);
                break;
            case 4:
                setDirAnim(0, -1, facing);
                break;
            case 6:
                setDirAnim(10, 1, facing);
                break;
            case 7:
                setDirAnim(50, 1, facing);
                resetStats();
                stats[1] = 0;
                break;
            case 8:
                stats[18] = 32;
                setDirAnim(40, -1, facing);
                break;
            case 9:
                setDirAnim(5, -1, facing);
                break;
            case 10:
                stats[14] = Hero.getSavedX();
                ObjectLogic.setFlag(this, 536870912);
                clearAll();
                frame = 1;
                break;
            case 11:
                setDirAnim(5, -1, facing);
                break;
            case 12:
                setDirAnim(5, -1, facing);
                break;
            case 13:
                resetStats();
                stats[1] = 0;
                break;
            case 14:
                stats[18] = 32;
                break;
            default:
                break;
        }
        this.prevState = this.state;
        this.state = newState;
    }

    public final void updateAll() {
        if (advanceScript()) {
            return;
        }
        hideIndicator();
        target = ShopLogic.resolveTarget(this);
        checkShotHits();
        if (stats[12] > 0) {
            stats[12]--;
        }
        if (stats[13] > 0) {
            stats[13]--;
        }
        if (stats[14] > 0) {
            stats[14]--;
        }
        if (stats[15] > 0) {
            stats[15]--;
        }
        if (stats[20] > 0) {
            stats[20]--;
        }
        if (!(stats[14] > 0)) {
            resetStats();
        }
        ObjectSpawn node;
        if (!isDeadState() && state != 0 && state != 11 && (node = ObjectLogic.findObjectById(stats[11])) != null
                && node.kind == 12) {
            path = node;
            if (path != null) {
                path.start();
            }
            if (isIdle()) {
                setState(11);
            }
        }
        switch (state) {
            case 0: {
                int level = ShopLogic.getCurrentBaseCost();
                if (spawnId < 10000) {
                    level = level > 9 ? 9 : level < 0 ? 0 : level;
                    if (!GameEngine.loadedGame) {
                        int health = GameUtil.getTableValue(this, level, 0);
                        stats[1] = health;
                        stats[2] = health;
                        if (spawnId == 3471 && GameScreen.levelId == 8 && GameScreen.subLevel == 10) {
                            stats[1] = GameScreen.hardMode ? 8000 : 5000;
                            stats[2] = GameScreen.hardMode ? 8000 : 5000;
                        }
                    }
                }
                stats[3] = level;
                setState(1);
                if (stats[10] > 0) {
                    actorScript = new ScriptRunner();
                    actorScript.start(ScriptRunner.findScriptIndex(stats[10]));
                    actorScript.resume();
                    stats[10] = -1;
                    advanceScript();
                }
                break;
            }
            case 1:
                if (isMoving() && target != null) {
                    faceTowards(target);
                }
                if (canAct()) {
                    if (isIdle()) {
                        setState(9);
                    }
                    break;
                }
                if (MathUtil.random(0, 101) < 5 && isIdle()) {
                    setState(2);
                }
                break;
            case 2:
                if (canAct()) {
                    if (isIdle()) {
                        setState(9);
                    }
                    break;
                }
                if (dx == 0 || dy == 0) {
                    dx = (ShopLogic.rollChance() ? 1 : -1) * 1536;
                    dy = (ShopLogic.rollChance() ? 1 : -1) * 1536;
                }
                faceDirection(x + dx, y + dy);
                if (applyMoves()) {
                    dx = 0;
                    dy = 0;
                }
                if (MathUtil.random(0, 101) < 2 && isIdle()) {
                    setState(1);
                }
                break;
            case 3:
                ObjectLogic.updateBounds(this, 2);
                if (!GameEngine.isEmptyRect(attackBox) && GameScreen.distance(this, target) <= 40 && canSee(this, target)) {
                    if (target.type == 39) {
                        GameScreen.playSoundEffect(23);
                    }
                    stats[15] = stats[16];
                    int damage = GameUtil.getTableValue(this, stats[3], 1);
                    hitActor(target, damage, 8, 0, 0, 4);
                    int bonus = Hero.perkOneBonus(damage);
                    if (target == GameScreen.player && bonus > 0) {
                        takeHitInternal(bonus, -1, true);
                        if (stats[1] <= 0) {
                            break;
                        }
                    }
                }
                if (sprite.isFinished() && isIdle()) {
                    setState(4);
                }
                break;
            case 4:
                if (stats[15] <= 0 && isIdle()) {
                    setState(1);
                }
                break;
            case 6:
                faceTowards(target);
                if (sprite.isFinished()) {
                    setState(1);
                }
                break;
            case 7:
            case 13:
                if (stats[9] >= 0 && MathUtil.random(0, 101) < stats[19]) {
                    if (GameScreen.gameMode != 6 && GameScreen.gameMode != 3 || !GameEngine.dropsDisabled()) {
                        if (triggerLinked(stats[9], true)) {
                            stats[9] = -1;
                        }
                    } else {
                        stats[9] = -1;
                    }
                }
                if (sprite.isFinished()) {
                    int next = 1;
                    switch (state) {
                        case 7:
                            next = 8;
                            break;
                        case 13:
                            next = 14;
                            break;
                        default:
                            break;
                    }
                    setState(next);
                    ShopLogic.untrack(this);
                    if (waveController != null) {
                        waveController.dropLoot(this);
                    }
                    drawLayer--;
                }
                break;
            case 8:
            case 14:
                if (--stats[18] <= 0) {
                    GameUtil.removeEnemy(this);
                    remove();
                }
                break;
            case 9:
                if (hasRoute() && (!distanceCheck(x, y, target.x, target.y) || !canSee(this, target))) {
                    if (isIdle()) {
                        setState(12);
                    }
                    break;
                }
                faceTowards(target);
                stepTo(target.x, target.y, 1536, 1536);
                if (GameScreen.distance(target, this) <= 40 && canSee(this, target) && isIdle()) {
                    setState(3);
                }
                break;
            case 10:
                if (!hasFlag(536870912)) {
                    setState(prevState);
                }
                break;
            case 11:
                if (path != null) {
                    faceDirection(path.x, path.y);
                }
                if (steerTo(1536, MathUtil.deltaMs) == 1) {
                    if (isIdle()) {
                        setState(1);
                    }
                    stats[11] = -1;
                }
                break;
            case 12: {
                if (ObjectLogic.isNearby(this, target) && distanceCheck(x, y, target.x, target.y)) {
                    pathNode = null;
                    if (isIdle()) {
                        setState(9);
                    }
                    break;
                }
                if (pathNode != null) {
                    int mode = pathNode.mode;
                    advance: {
                        if (ShopLogic.approxDistance(x - pathNode.x, y - pathNode.y) <= 1536) {
                            lost: {
                                if (pathNode.mode == 2) {
                                    pathNode = ObjectLogic.findObjectById(pathNode.nextForward);
                                    ObjectSpawn next;
                                    if ((next = pathNode) != null && next.kind != 6 && !hasFlag(32768)) {
                                        while (next != null) {
                                            if ((next = ObjectLogic.findObjectById(next.nextForward)) == null) {
                                                break lost;
                                            }
                                            if (target.distanceCheck(target.x, target.y, next.x, next.y)) {
                                                break;
                                            }
                                            if (distanceCheck(x, y, next.x, next.y)) {
                                                pathNode = next;
                                            }
                                        }
                                    }
                                    break advance;
                                }
                                if (pathNode.mode == 1) {
                                    pathNode = ObjectLogic.findObjectById(pathNode.nextBackward);
                                    ObjectSpawn next;
                                    if ((next = pathNode) != null && next.kind != 6 && !hasFlag(32768)) {
                                        while (next != null) {
                                            if ((next = ObjectLogic.findObjectById(next.nextBackward)) == null) {
                                                break lost;
                                            }
                                            if (target.distanceCheck(target.x, target.y, next.x, next.y)) {
                                                break;
                                            }
                                            if (distanceCheck(x, y, next.x, next.y)) {
                                                pathNode = next;
                                            }
                                        }
                                    }
                                    break advance;
                                }
                            }
                            pathNode = null;
                        }
                    }
                    if (pathNode != null) {
                        pathNode.mode = mode;
                        faceDirection(pathNode.x, pathNode.y);
                        stepTo(pathNode.x, pathNode.y, 1536, 1536);
                    }
                    break;
                }
                chooseRouteNode();
                break;
            }
            default:
                break;
        }
        updateVisibility();
    }

    final void updateCameraZone() {
        if (GameScreen.pointInRect(GameScreen.player.x, GameScreen.player.y, bounds)
                && (GameScreen.cameraZone == null || GameScreen.cameraZone == this)) {
            GameScreen.cameraZone = this;
            if ((stats[1] & 1) != 0) {
                GameScreen.cameraBounds[0] = bounds[0] >> 8;
            } else {
                GameScreen.cameraBounds[0] = 0;
            }
            if ((stats[1] & 2) != 0) {
                GameScreen.cameraBounds[1] = bounds[1] >> 8;
            } else {
                GameScreen.cameraBounds[1] = 0;
            }
            if ((stats[1] & 4) != 0) {
                GameScreen.cameraBounds[2] = (bounds[2] >> 8) - 240;
            } else {
                GameScreen.cameraBounds[2] = 0;
            }
            if ((stats[1] & 8) != 0) {
                GameScreen.cameraBounds[3] = (bounds[3] >> 8) - 320;
                return;
            }
            GameScreen.cameraBounds[3] = 0;
            return;
        }
        if (GameScreen.cameraZone == this) {
            GameScreen.cameraZone = null;
            GameEngine.clearRect(GameScreen.cameraBounds);
        }
    }

    final void updateCameraLock() {
        if (!notDisabled()) {
            return;
        }
        if (ShopLogic.rectsOverlap(bounds, GameScreen.viewRect) && (GameScreen.cameraLock == null || GameScreen.cameraLock == this)) {
            GameScreen.cameraLock = this;
            Hero.resetScrollBounds();
            if (stats[0] == 0 && GameScreen.player.x >= x) {
                Hero.scrollBounds[0] = x >> 8;
                Hero.scrollBounds[0] = ShopLogic.clampValue(Hero.scrollBounds[0], GameScreen.mapDimensions[7], GameScreen.mapDimensions[2]);
                return;
            }
            if (stats[0] == 1 && GameScreen.player.x <= x) {
                Hero.scrollBounds[2] = x >> 8;
                Hero.scrollBounds[2] = ShopLogic.clampValue(Hero.scrollBounds[2], GameScreen.mapDimensions[7], GameScreen.mapDimensions[2]);
                return;
            }
            if (stats[0] == 2 && GameScreen.player.y >= y) {
                Hero.scrollBounds[1] = y >> 8;
                Hero.scrollBounds[1] = ShopLogic.clampValue(Hero.scrollBounds[1], GameScreen.mapDimensions[9], GameScreen.mapDimensions[3]);
                return;
            }
            if (stats[0] == 3 && GameScreen.player.y <= y) {
                Hero.scrollBounds[3] = y >> 8;
                Hero.scrollBounds[3] = ShopLogic.clampValue(Hero.scrollBounds[3], GameScreen.mapDimensions[9], GameScreen.mapDimensions[3]);
                return;
            }
        } else if (GameScreen.cameraLock == this) {
            Hero.releaseCamera();
        }
    }

    public final void updateJumpPad() {
        switch (stats[0]) {
            case 6:
            case 7:
            case 8: {
                Hero player;
                if ((player = GameScreen.player).state != 3 && player.state != 2 && player.state != 6 && player.state != 7) {
                    break;
                }
                if (ObjectLogic.isNearby(this, GameScreen.player) && GameScreen.pointInRect(player.x, player.y, bounds)) {
                    player.setInputEnabled(false);
                    stats[6]++;
                    if (GameScreen.holdTicks > 0 && (stats[3] == 0 && GameEngine.isKeyHeld(8256)
                            || stats[3] == 1 && GameEngine.isKeyHeld(4112) || stats[3] == 2 && GameEngine.isKeyHeld(1028)
                            || stats[3] == 3 && GameEngine.isKeyHeld(2304)) && stats[6] > 0) {
                        GameScreen.playSoundEffect(22);
                        if (stats[0] == 6) {
                            if (stats[3] != 2 && stats[3] != 0 && stats[3] != 1) {
                                break;
                            }
                            if (stats[3] == 2) {
                                player.setAnimState(0);
                            } else if (stats[3] == 0) {
                                player.setAnimState(2);
                            } else if (stats[3] == 1) {
                                player.setAnimState(6);
                            }
                            player.drawLayer = 70;
                            player.setFacing(stats[4], stats[5]);
                            player.setHeroState(25);
                            return;
                        }
                        if (stats[0] == 7) {
                            if (stats[3] != 3 && stats[3] != 0 && stats[3] != 1) {
                                break;
                            }
                            if (stats[3] == 3) {
                                player.setAnimState(4);
                            } else if (stats[3] == 0) {
                                player.setAnimState(2);
                            } else if (stats[3] == 1) {
                                player.setAnimState(6);
                            }
                            player.setFacing(stats[4], stats[5]);
                            player.setHeroState(28);
                            return;
                        }
                        if (stats[0] == 8) {
                            if (stats[3] == 2) {
                                player.setAnimState(0);
                            } else if (stats[3] == 3) {
                                player.setAnimState(4);
                            } else if (stats[3] == 0) {
                                player.setAnimState(2);
                            } else if (stats[3] == 1) {
                                player.setAnimState(6);
                            }
                            player.setHeroState(31);
                            return;
                        }
                    }
                    break;
                }
                stats[6] = 0;
                break;
            }
            default:
                break;
        }
    }

    public final void drawDefault() {
        drawSelf();
    }

    public final void updateLever() {
        if (stats[1] != this.sprite.getAnim()) {
            if (this.sprite.getLoopsLeft() < 0) {
                this.sprite.setFrame(this.sprite.getFrameCount() - 1);
            }
            return;
        }
        hideIndicator();
        ObjectLogic.updateBounds(this, 1);
        if (GameScreen.pointInRect(GameScreen.player.x, GameScreen.player.y, bodyBox)) {
            GameScreen.player.setCarrier(this, true);
            if (pathNode == null) {
                pathNode = ObjectLogic.findObjectById(stats[8]);
            }
            if (stats[10] == 0 && GameEngine.consumeKey(16416)) {
                stats[10] += MathUtil.deltaMs;
            }
            if (GameEngine.isKeyHeld(16416) && stats[10] > 0) {
                stats[10] += MathUtil.deltaMs;
                if (placeIndicator(31, pathNode.x, pathNode.y)) {
                    showIndicator();
                }
                int required = 10000;
                if (stats[11] > 0) {
                    required = stats[11];
                }
                if (stats[10] >= required) {
                    stats[10] = 10000;
                    this.sprite.setAnim(stats[2], 1);
                    hideIndicator();
                    GameScreen.player.setCarrier(this, false);
                    GameEngine.clearKeys();
                    Actor linked;
                    if ((linked = GameEngine.findActor(stats[7])) != null && linked.type == 4 && linked.spawnId > 0 && linked.notDisabled()) {
                        linked.flags |= 0x10;
                        linked.flags &= ~8;
                        linked.flags &= ~4;
                    } else {
                        triggerLinked(stats[7], false);
                    }
                    if (stats[9] == 1) {
                        GameScreen.rescuedCount++;
                    }
                    GameScreen.playSoundEffect(14);
                }
                return;
            }
            stats[10] -= MathUtil.deltaMs;
            if (stats[10] < 0) {
                stats[10] = 0;
            }
            if (placeIndicator(31, pathNode.x, pathNode.y)) {
                showIndicator();
                if (indicator != null) {
                    ObjectLogic.setFlag(indicator, 8192);
                    return;
                }
            }
        } else if (GameScreen.player.carrier == this) {
            stats[10] = 0;
            GameScreen.player.setCarrier(this, false);
        }
    }

    public final void drawPlain() {
        drawSelf();
    }

    public void resetState() {
        state = 0;
    }

    public final void updateGrab() {
        target = GameScreen.player.grabbedBy;
        if (target != null && target.hasFlag(GameEngine.REMOVED)) {
            GameScreen.player.grabbedBy = null;
            return;
        }
        ObjectLogic.clearFlag(this, 16);
        if (GameScreen.scriptRunner != null && GameScreen.scriptRunner.isRunning() && GameScreen.scriptBlocking || target == null
                || GameScreen.player.state == 18) {
            ObjectLogic.setFlag(this, 16);
            return;
        }
        switch (state) {
            case 0:
                target = GameScreen.player.grabbedBy;
                if (target != null) {
                    if (sprite == null) {
                        sprite = new Animation(GameScreen.spriteData[5], 0, 0);
                    }
                    sprite.setAnim(5, 1);
                    x = target.centerX(0);
                    y = target.centerY(0);
                    state = 1;
                }
                return;
            case 1:
                GameScreen.player.stance = 3;
                if (GameScreen.player.hasTierOneWeapon()) {
                    if (GameScreen.player.state == 38) {
                        int next;
                        if (MathUtil.frameTicks % 3 == 0 && (next = currentAnim() + 1) <= 8) {
                            setAnim(next, 1);
                        }
                    } else if (currentAnim() <= 5) {
                        if (currentAnim() != 4) {
                            setAnim(4, 1);
                        }
                    } else {
                        int next;
                        if ((next = currentAnim() - 1) >= 5) {
                            setAnim(next, 1);
                        }
                    }
                } else if (sprite.isFinished()) {
                    int next;
                    if ((next = currentAnim() + 1) > 8) {
                        state = 0;
                    } else {
                        setAnim(next, 1);
                    }
                }
                x = target.centerX(0);
                y = target.centerY(0);
                break;
            default:
                break;
        }
    }

    private void damageTouching(int kind) {
        ObjectLogic.updateBounds(this, 0);
        if (!GameEngine.isEmptyRect(hitBox)) {
            for (int i = 0; i < GameScreen.actorCount; i++) {
                Actor other = GameScreen.actors[i];
                boolean affected = other.type != 1 && other.type != 22
                        ? other.type == 0 && (stats[4] & 8) != 0
                        : (stats[4] & 0x10) != 0;
                if (affected) {
                    ObjectLogic.updateBounds(other, 1);
                    if (ShopLogic.rectsOverlap(hitBox, other.bodyBox)) {
                        hitActor(other, stats[8], kind, 0, 0, -1);
                    }
                }
            }
        }
    }

    public final boolean isVulnerable() {
        return notDisabled() && !hasFlag(64) && state == 0 && isDestructible() && isShootable() && (stats[4] & 0x2000) != 0;
    }

    public final void takeDamage(int offX, int offY, int damage, int kind, int shotKind) {
        if (!(state == 0 && !ObjectLogic.isDisabled(this))) {
            return;
        }
        if (kind == 8 && !isHitByMelee() || kind == 17 && !isDestructible()) {
            return;
        }
        MathUtil.atan2(offX, offY);
        stats[6] -= damage;
        if (kind == 1) {
            showHitEffect(3);
        } else if (shotKind >= 0 && kind != 17 && kind != 8) {
            ObjectLogic.updateBounds(this, 0);
        }
        if (stats[0] == 4) {
            showHitEffect(0);
        }
        if (GameEngine.isSiegeMode() && type == 39 && ShopLogic.isActiveObject(this)) {
            setAnim(stats[1] + 1, 1);
        }
        if (stats[6] <= 0) {
            GameScreen.onKilled(this, true);
        }
    }

    public final void paintStatic(Graphics graphics) {
        if (sprite.getData() == GameScreen.spriteData[4]) {
            if (GameScreen.gameMode != 0 && GameScreen.gameMode != 6) {
                if (GameScreen.gameMode == 1 || GameScreen.gameMode == 7) {
                    frame = 1;
                    setFacing(false);
                }
            } else {
                frame = 0;
                setFacing(false);
            }
        }
        sprite.setPalette(frame);
        sprite.setPosition(screenX + stats[9], screenY + stats[10]);
        sprite.draw();
        if ((stats[4] & 0x200) != 0 && state == 0 && stats[5] > 0) {
            paintBar(graphics);
        }
        if (overlay != null && !overlay.isFinished()) {
            int posX = ShopLogic.screenXFromWorld(centerX(3));
            int posY = ShopLogic.getScreenY(centerY(3));
            drawSpriteAt(overlay, posX, posY, sprite.flags);
        }
    }

    private boolean isHitByMelee() {
        return (stats[4] & 0x100) != 0;
    }

    public final boolean isDestructible() {
        return (stats[4] & 0x80) != 0;
    }

    private boolean isShootable() {
        return (stats[4] & 0x20) != 0;
    }

    private void setStaticState(int newState) {
        prevState = this.state;
        this.state = newState;
        switch (newState) {
            case 0:
                setAnim(stats[1], -1);
                return;
            case 1:
                setAnim(stats[2], 1);
                return;
            case 2:
                setAnim(stats[3], 1);
                break;
            default:
                break;
        }
    }

    public final void updateStatic() {
        switch (state) {
            case 0:
                hideIndicator();
                if (isShootable()) {
                    ObjectLogic.updateBounds(this, 0);
                    for (int i = 0; i < GameScreen.projectileCount; i++) {
                        Actor shot;
                        if ((shot = GameScreen.projectiles[i]) != null && shot.state != 2 && isDestructible()
                                && GameScreen.overlaps(shot, hitBox)) {
                            hitWithProjectile(this, ObjectLogic.baseDamage(shot.stats[0]) * shot.stats[22] / 100,
                                    shot.stats[3], shot.stats[4], shot.stats[0], shot.stats[23]);
                            shot.state = 2;
                            break;
                        }
                    }
                }
                if (sprite.isFinished() && (GameEngine.isSiegeMode() || GameEngine.isEscortMode() || GameEngine.isSurvivalMode())
                        && ShopLogic.isActiveObject(this) && (stats[4] & 0x4000) != 0) {
                    setStaticState(0);
                }
                if ((stats[4] & 1) != 0) {
                    if ((stats[4] & 0x4000) != 0) {
                        switch (attackPhase) {
                            case 0:
                                stats[15]--;
                                if (stats[15] < 0) {
                                    setAnim(stats[12], 1);
                                    attackPhase = 1;
                                }
                                break;
                            case 1:
                                if (sprite.isFinished()) {
                                    setAnim(stats[13], -1);
                                    attackPhase = 2;
                                    if (stats[0] == 9) {
                                        drawLayer += 10;
                                    }
                                    stats[17] = stats[18];
                                }
                                break;
                            case 2: {
                                stats[17]--;
                                if (stats[17] < 0) {
                                    setAnim(stats[14], 1);
                                    attackPhase = 3;
                                }
                                int kind = 14;
                                if (stats[0] == 9) {
                                    kind = 1;
                                }
                                damageTouching(kind);
                                break;
                            }
                            case 3:
                                if (sprite.isFinished()) {
                                    setAnim(stats[1], -1);
                                    if (stats[0] == 9) {
                                        drawLayer -= 10;
                                    }
                                    attackPhase = 0;
                                    stats[15] = stats[16];
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        damageTouching(14);
                    }
                }
                if (stats[6] <= 0) {
                    setStaticState(1);
                }
                if ((stats[4] & 0x40) != 0) {
                    ObjectLogic.updateBounds(this, 0);
                    if (GameScreen.pointInRect(GameScreen.player.x, GameScreen.player.y, hitBox)) {
                        GameScreen.player.attacker = this;
                    }
                }
                if ((stats[4] & 0x1000) != 0) {
                    ObjectLogic.updateBounds(this, 0);
                    for (int i = 0; i < GameScreen.actorCount; i++) {
                        Actor other;
                        if ((other = GameScreen.actors[i]) != null && other.type == 1
                                && GameScreen.pointInRect(other.x, other.y, hitBox)) {
                            other.attacker = this;
                        }
                    }
                }
                updateVisibility();
                return;
            case 1:
                if ((stats[4] & 2) != 0) {
                    damageTouching(13);
                }
                if (sprite.isFinished()) {
                    setStaticState(2);
                    ShopLogic.untrack(this);
                    return;
                }
                break;
            case 2:
                if ((stats[4] & 4) != 0) {
                    damageTouching(13);
                }
                break;
            default:
                break;
        }
    }

    private void setDirAnim(int base, int loops, int direction) {
        setAnim(resolveAnim(base, 0, direction), loops);
    }

    public final void paintEnemy(Graphics graphics) {
        boolean sinking;
        if (attacker != null && attacker.type == 4) {
            int frameIndex = currentAnimData().frameIndex(currentAnim(), animFrame());
            int frameHeight;
            int sunk = (frameHeight = currentAnimData().frameHeight(frameIndex)) - GameScreen.distance(this, attacker);
            int clipY = screenY - frameHeight;
            int clipH = frameHeight - sunk / 2;
            offsetY = -(frameHeight - clipH) / 2;
            if (offsetY > 0) {
                offsetY = 0;
            }
            sinking = true;
            MathUtil.setClip(0, clipY, 240, clipH);
        } else {
            sinking = false;
        }
        if (isTypeFiveB() && state != 20) {
            setFacing(true);
        } else {
            setFacing(false);
        }
        currentAnimData().setPaletteOverride(-1);
        if (isCaster() && !isStunned()) {
            frame = 3;
        } else if (isEscort()) {
            frame = 2;
        }
        draw(sprite, sprite.flags);
        MathUtil.setClip(0, 0, 240, 320);
        if (sinking) {
            if (auxSprite == null) {
                auxSprite = obtainSprite(GameScreen.spriteData[15], auxSprite, 5, 1);
            }
            drawSpriteAt(auxSprite, screenX, screenY, 0);
        } else if (auxSprite != null && auxSprite.getData() == GameScreen.spriteData[15]) {
            auxSprite = null;
        }
        offsetY = 0;
        if (overlay != null && !overlay.isFinished()) {
            ObjectLogic.updateBounds(this, 0);
            int posX = ShopLogic.screenXFromWorld(centerX(0));
            int posY = ShopLogic.getScreenY(centerY(0));
            drawSpriteAt(overlay, posX, posY, sprite.flags);
        }
        if (isEscort() && !isDying()) {
            paintBar(graphics);
        }
    }

    public final void setFacingAnim(int base, int loops) {
        setAnim(resolveAnim(base, 0, stats[7]), loops);
    }

    public final void lookAt(Actor other) {
        if (other == null) {
            return;
        }
        lookDirection(other.x, other.y);
    }

    private void lookDirection(int posX, int posY) {
        int direction = ObjectLogic.getDirection(posX - x, posY - y);
        if (stats[7] != direction) {
            stats[7] = direction;
            ObjectLogic.setObjectState(this, state);
        }
    }

    public final int moveSpeed() {
        int speed = 512;
        if (state == 23) {
            speed = 2048;
        } else if (state != 36 && state != 5 && state != 37 && state != 45) {
            if (state == 12) {
                speed = 512;
            } else if (state != 26 && state != 35 && state != 46) {
                if (state != 51 && state != 52) {
                    if (state == 66) {
                        speed = 1024;
                    }
                } else {
                    speed = 1024;
                }
            } else if (stats[8] == 2) {
                speed = 512;
            } else {
                speed = 256;
            }
        } else if (isSprinter()) {
            speed = 1536;
        } else if (isRunner()) {
            speed = 768;
        } else {
            speed = 512;
        }
        boolean slowed;
        if (attacker != null && attacker.type != 104) {
            ObjectLogic.updateBounds(attacker, 0);
            if (GameScreen.pointInRect(x, y, attacker.hitBox) && !ObjectLogic.isDisabled(attacker)) {
                slowed = true;
            } else {
                attacker = null;
                slowed = false;
            }
        } else {
            slowed = false;
        }
        if (slowed) {
            speed >>= 1;
        }
        return speed;
    }

    private int attackDamage() {
        int damage = GameUtil.getTableValue(this, stats[5], 1);
        if (GameScreen.gameMode == 0 && (GameEngine.isTrainingMode() || GameEngine.isSiegeMode() || GameEngine.isSiegeMode())
                || GameScreen.gameMode == 1 && (GameEngine.isRushMode() || GameEngine.isRelaxedMode())) {
            damage >>= 1;
        }
        return damage;
    }

    public final void setFacingDir(int direction) {
        stats[7] = direction;
    }

    public final int getFacingDir() {
        return stats[7];
    }

    public final int getHealth() {
        return stats[2];
    }

    public final void clearHealth() {
        stats[2] = 0;
    }

    private boolean shouldEngage() {
        if (stats[14] > 0 && !isEscort()) {
            return true;
        }
        if (!isEscort()) {
            if (!GameEngine.isLimitedSight() && !GameEngine.isNightLevel()) {
                return true;
            }
            return ObjectLogic.isOnScreen(x, y);
        }
        return false;
    }

    private boolean isDying() {
        return state == 15 || state == 16 || state == 12 || state == 19 || state == 13 || state == 14 || state == 17
                || state == 18 || state == 55 || state == 57 || state == 56 || state == 60 || state == 61 || state == 58
                || state == 59;
    }

    public final boolean canBeHit() {
        if (hasScript()) {
            return false;
        }
        return notDisabled() && !hasFlag(64) && !isDying() && state != 0 && state != 54 && state != 48;
    }

    private boolean isStunned() {
        return stats[20] > 0;
    }

    private boolean hasRoute() {
        boolean found = false;
        if (GameScreen.gameMode != 0 && GameScreen.gameMode != 6 && GameScreen.gameMode != 7 && GameScreen.gameMode != 2
                && GameScreen.gameMode != 4 && GameScreen.gameMode != 5 && GameScreen.gameMode != 10
                && GameScreen.gameMode != 8) {
            return false;
        }
        for (int i = 0; i < spawnPointCount; i++) {
            ObjectSpawn point;
            if ((point = spawnPoints[i]) != null && point.kind == 2
                    && target.distanceCheck(target.x, target.y, point.x, point.y)) {
                found = true;
                break;
            }
        }
        return found;
    }

    final boolean isTypeTwoB() {
        return !(hasBits(stats[16], 16) && hasBits(stats[16], 32));
    }

    public final boolean isRunner() {
        return stats[8] == 1;
    }

    public final boolean isEscort() {
        return stats[8] == 4;
    }

    public final boolean isTypeFiveB() {
        return !isTypeTwoB() && stats[8] == 5;
    }

    private boolean isSprinter() {
        return stats[8] == 2;
    }

    public final boolean isCaster() {
        return stats[8] == 2;
    }

    public final boolean isGuardKind() {
        return stats[8] == 5;
    }

    public final boolean isEscortKind() {
        return stats[8] == 4;
    }

    private int healthStage() {
        int health;
        if ((health = stats[2]) < stats[4] * 3 / 4 && stats[19] > 75) {
            stats[19] = 75;
            return 0;
        }
        if (health < (stats[4] << 1) / 4 && stats[19] > 50) {
            stats[19] = 50;
            return 1;
        }
        if (health < stats[4] / 4 && stats[19] > 25) {
            stats[19] = 25;
            return 2;
        }
        if (health <= 0 && stats[19] > 0) {
            stats[19] = 0;
            return 3;
        }
        return -1;
    }

    public final void hit(int damage, int kind, int hitDir) {
        hitInternal(damage, kind, hitDir, true);
    }

    private void hitInternal(int damage, int kind, int hitDir, boolean killCredit) {
        if (!canBeHit()) {
            return;
        }
        if (kind == 12) {
            tryFreeze();
            if ((damage = Hero.getSavedY()) <= 0) {
                return;
            }
        }
        if ((isEscort() || isTypeFiveB()) && hitDir != 0) {
            hitDir = -1;
        }
        int lostGear = 0;
        if (hitDir == -1) {
            if (isEscort()) {
                int penalty;
                ShopLogic.addScore((penalty = damage / 5) > 0 ? penalty : 1);
            }
            stats[2] -= damage;
        } else {
            if (hitDir == 0) {
                int doubled = damage << 1;
                if (isEscort()) {
                    int penalty;
                    int points = (penalty = (doubled << 1) / 5) > 0 ? penalty : 1;
                    if (GameScreen.player.hasDoubleReward()) {
                        points <<= 1;
                    }
                    ShopLogic.addScore(points);
                } else if (stats[2] <= 0) {
                    lostGear = 1;
                    hitDir = 0;
                    if (GameEngine.isTrackingEnabled()) {
                        GameScreen.stats[3]++;
                    }
                }
                stats[2] -= doubled;
            } else if (hitDir == 3 || hitDir == 1 || hitDir == 2) {
                stats[2] -= damage;
                if (MathUtil.random(0, 101) < 25) {
                    if (MathUtil.random(0, 101) < 50) {
                        lostGear = 2;
                        hitDir = 1;
                    } else {
                        lostGear = 4;
                        hitDir = 2;
                    }
                }
            }
            if (lostGear != 0 && (1 << hitDir & stats[16]) != 0) {
                stats[16] = stats[16] & ~lostGear;
            }
            if (kind == 20 && stats[2] <= 0 && MathUtil.random(0, 101) < 50) {
                hitDir = 0;
            }
        }
        if (isEscort()) {
            int stage;
            if (stats[15] >= 0 && (stage = healthStage()) != -1) {
                spawnLinkedDrop(stats[15], stage);
            }
        } else {
            stats[17] = -1;
        }
        if (stats[2] > 0) {
            stats[14] = 32;
            boolean flinch = true;
            if (kind == 17 || kind == 22) {
                flinch = MathUtil.random(0, 101) < 5;
            }
            if (state != 6 && state != 50 && state != 9 && state != 11 && !isTypeFiveB() && !isEscort()
                    && !hasFlag(536870912) && flinch) {
                ObjectLogic.setObjectState(this, 9);
            }
        } else {
            GameScreen.onKilled(this, killCredit);
            if (!isTypeFiveB() && !isEscort()) {
                if (kind != 1) {
                    if (kind == 2 || kind == 3) {
                        ObjectLogic.setObjectState(this, 56);
                    } else if (kind != 19) {
                        if (kind == 25) {
                            ObjectLogic.setObjectState(this, 67);
                        } else if (state == 5 && MathUtil.random(0, 101) < 50) {
                            ObjectLogic.setObjectState(this, 12);
                        } else if (hitDir == 0 && kind != 20 && MathUtil.random(0, 101) < 50) {
                            ObjectLogic.setObjectState(this, 16);
                        } else {
                            ObjectLogic.setObjectState(this, 15);
                        }
                    } else {
                        ObjectLogic.setObjectState(this, 15);
                    }
                } else {
                    ObjectLogic.setObjectState(this, 15);
                }
            } else {
                ObjectLogic.setObjectState(this, 54);
            }
            if (overlapsView(3)) {
                GameScreen.playSoundEffect(30);
            }
        }
        if (kind != 1) {
            showHitEffect(0);
        }
    }

    private boolean tryStep(int direction) {
        int stepX = 1;
        int stepY = 1;
        if (direction < 0) {
            direction += 8;
        } else if (direction > 7) {
            direction -= 8;
        }
        if (direction == stats[37]) {
            return false;
        }
        switch (direction) {
            case 0:
                stepX = 0;
                stepY = -1;
                break;
            case 1:
                stepX = 1;
                stepY = -1;
                break;
            case 2:
                stepX = 1;
                stepY = 0;
                break;
            case 3:
                stepX = 1;
                stepY = 1;
                break;
            case 4:
                stepX = 0;
                stepY = 1;
                break;
            case 5:
                stepX = -1;
                stepY = 1;
                break;
            case 6:
                stepX = -1;
                stepY = 0;
                break;
            case 7:
                stepX = -1;
                stepY = -1;
                break;
            default:
                break;
        }
        int speed = moveSpeed();
        boolean moved;
        if (isWalkable(x + stepX * speed, y + stepY * speed)) {
            dx = stepX * speed;
            dy = stepY * speed;
            moved = true;
        } else {
            moved = false;
        }
        return moved;
    }

    // Picks the route node to follow towards the target, preferring the shorter way along the chain.
    private void chooseRouteNode() {
        ObjectSpawn best = null;
        int bestDistance = 0;
        for (int i = 0; i < spawnPointCount; i++) {
            ObjectSpawn point;
            if ((point = spawnPoints[i]) != null && point.kind == 6
                    && target.distanceCheck(target.x, target.y, point.x, point.y)) {
                if (point.nextForward != -1) {
                    ObjectSpawn next = ObjectLogic.findObjectById(point.nextForward);
                    if (distanceCheck(x, y, next.x, next.y)) {
                        next.mode = 1;
                        pathNode = next;
                        return;
                    }
                } else if (point.nextBackward != -1) {
                    ObjectSpawn next = ObjectLogic.findObjectById(point.nextBackward);
                    if (distanceCheck(x, y, next.x, next.y)) {
                        next.mode = 2;
                        pathNode = next;
                        return;
                    }
                }
            }
        }
        for (int i = 0; i < spawnPointCount; i++) {
            ObjectSpawn point;
            if ((point = spawnPoints[i]) != null
                    && (GameScreen.gameMode == 6 && GameEngine.isSiegeMode() ? point.kind == 5 : point.kind == 2)
                    && target.distanceCheck(target.x, target.y, point.x, point.y)) {
                if (bestDistance == 0) {
                    bestDistance = GameScreen.pixelDistance(target.x, target.y, point.x, point.y);
                    best = point;
                } else {
                    int distance;
                    if ((distance = GameScreen.pixelDistance(target.x, target.y, point.x, point.y)) < bestDistance) {
                        bestDistance = distance;
                        best = point;
                    }
                }
            }
        }
        if (best != null) {
            best.mode = -1;
            ObjectSpawn forward = best;
            int forwardCost = 0;
            while (!distanceCheck(x, y, forward.x, forward.y)) {
                int lastX = forward.x;
                int lastY = forward.y;
                if ((forward = ObjectLogic.findObjectById(forward.nextForward)) == null) {
                    forwardCost = -1;
                    break;
                }
                forwardCost += GameScreen.pixelDistance(lastX, lastY, forward.x, forward.y);
            }
            ObjectSpawn backward = best;
            int backwardCost = 0;
            while (!distanceCheck(x, y, backward.x, backward.y)) {
                int lastX = backward.x;
                int lastY = backward.y;
                if ((backward = ObjectLogic.findObjectById(backward.nextBackward)) == null) {
                    backwardCost = -1;
                    break;
                }
                backwardCost += GameScreen.pixelDistance(lastX, lastY, backward.x, backward.y);
            }
            if (forwardCost == -1 && backwardCost == -1) {
                pathNode = null;
                return;
            }
            if (forwardCost != -1 && backwardCost == -1) {
                forward.mode = 1;
                pathNode = forward;
                return;
            }
            if (forwardCost == -1 && backwardCost != -1 || forwardCost > backwardCost) {
                backward.mode = 2;
                pathNode = backward;
                return;
            }
            forward.mode = 1;
            pathNode = forward;
            return;
        }
    }

    private void followPath() {
        if (ObjectLogic.isNearby(this, target) && distanceCheck(x, y, target.x, target.y)) {
            this.pathNode = null;
            if (isTypeFiveB()) {
                ObjectLogic.setObjectState(this, 51);
                return;
            }
            ObjectLogic.setObjectState(this, 5);
            return;
        }
        if (this.pathNode != null) {
            int mode = this.pathNode.mode;
            advance: {
                if (ShopLogic.approxDistance(x - this.pathNode.x, y - this.pathNode.y) <= moveSpeed()) {
                    lost: {
                        if (this.pathNode.mode == 2) {
                            this.pathNode = ObjectLogic.findObjectById(this.pathNode.nextForward);
                            ObjectSpawn next;
                            if ((next = this.pathNode) != null && next.kind != 6) {
                                while (next != null) {
                                    if ((next = ObjectLogic.findObjectById(next.nextForward)) == null) {
                                        break lost;
                                    }
                                    if (target.distanceCheck(target.x, target.y, next.x, next.y)) {
                                        break;
                                    }
                                    if (distanceCheck(x, y, next.x, next.y)) {
                                        this.pathNode = next;
                                    }
                                }
                            }
                            break advance;
                        }
                        if (this.pathNode.mode == 1) {
                            this.pathNode = ObjectLogic.findObjectById(this.pathNode.nextBackward);
                            ObjectSpawn next;
                            if ((next = this.pathNode) != null && next.kind != 6) {
                                while (next != null) {
                                    if ((next = ObjectLogic.findObjectById(next.nextBackward)) == null) {
                                        break lost;
                                    }
                                    if (target.distanceCheck(target.x, target.y, next.x, next.y)) {
                                        break;
                                    }
                                    if (distanceCheck(x, y, next.x, next.y)) {
                                        this.pathNode = next;
                                    }
                                }
                            }
                            break advance;
                        }
                    }
                    this.pathNode = null;
                }
            }
            if (this.pathNode != null) {
                this.pathNode.mode = mode;
                lookDirection(this.pathNode.x, this.pathNode.y);
                stepTo(this.pathNode.x, this.pathNode.y, moveSpeed(), moveSpeed());
            }
            return;
        }
        chooseRouteNode();
    }

    private void finishGrab() {
        if (sprite.isFinished()) {
            ObjectLogic.setObjectState(this, 54);
        }
    }

    private void explode() {
        if (animFrame() == 0 && !isEscort()) {
            for (int i = 0; i < GameScreen.activeCount; i++) {
                Actor other;
                if ((other = GameScreen.activeActors[i]) != null && other != this
                        && (GameUtil.isEnemyType(other.type) || other.type == 0 || other.type == 39)
                        && GameScreen.distance(this, other) <= 40 && ObjectLogic.isNearby(this, other)) {
                    int damage = attackDamage();
                    if (other.type != 0) {
                        damage = damage * 3 / 10;
                    }
                    if (other == GameScreen.player) {
                        hitActor(other, damage, 16, 0, 0, -1);
                    } else if (other.type == 39) {
                        if (other.isHitByMelee()) {
                            hitActor(other, damage, 2, 0, 0, 4);
                        }
                    } else {
                        hitActorFlag(other, damage, 2, 0, 0, 4, false);
                    }
                }
            }
            if (GameScreen.distance(this, GameScreen.player) <= 40 && ObjectLogic.isNearby(this, GameScreen.player)) {
                hitActor(GameScreen.player, attackDamage(), 16, 0, 0, -1);
            }
        }
        if (sprite.isFinished()) {
            ObjectLogic.setObjectState(this, 55);
        }
    }

    private void meleeAttack() {
        ObjectLogic.updateBounds(this, 2);
        if (!GameEngine.isEmptyRect(attackBox) && GameScreen.distance(this, target) <= 26 && canSee(this, target)) {
            int damage = attackDamage();
            if (target.type == 39) {
                GameScreen.playSoundEffect(23);
            }
            hitActor(target, damage, 8, 0, 0, 4);
            int bonus = Hero.perkOneBonus(damage);
            if (target == GameScreen.player && bonus > 0) {
                hit(bonus, 17, -1);
                if (stats[2] <= 0) {
                    return;
                }
            }
            stats[21] = stats[22];
        }
        if (sprite.isFinished()) {
            ObjectLogic.setObjectState(this, 8);
        }
    }

    private void recoverFreeze() {
        updatePulled();
        if (!hasFlag(536870912)) {
            if (prevState != 62 && prevState != 20) {
                ObjectLogic.setObjectState(this, prevState);
                return;
            }
            if (isTypeTwoB()) {
                ObjectLogic.setObjectState(this, 29);
                return;
            }
            if (isTypeFiveB()) {
                ObjectLogic.setObjectState(this, 49);
                return;
            }
            ObjectLogic.setObjectState(this, 1);
        }
    }

    private void holdPlayer() {
        if (GameScreen.player.state != 17) {
            ObjectLogic.setObjectState(this, 1);
            return;
        }
        GameScreen.player.grabbedBy = this;
        if (!(stats[24] > 0) && GameScreen.player.state != 18) {
            GameScreen.player.setHeroState(18);
        }
    }

    public final void knockBack(Actor from) {
        int angle = MathUtil.atan2(x - from.x, y - from.y);
        dx = MathUtil.fromFixed(2048 * MathUtil.cos(angle));
        dy = MathUtil.fromFixed(2048 * MathUtil.sin(angle));
        setFacingDir((ObjectLogic.getDirection(dx, dy) + 4) % 8);
        ObjectLogic.setObjectState(this, 23);
    }

    private void updateKnockBack() {
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor other;
            if ((other = GameScreen.actors[i]).type == 1 && !ObjectLogic.isDisabled(other) && other.spawnId != spawnId
                    && other.state != 23 && other.state != 24 && other.state != 25) {
                boolean touching;
                if (other != null) {
                    ObjectLogic.updateBounds(this, 1);
                    ObjectLogic.updateBounds(other, 1);
                    int[] mine = this.bodyBox;
                    int[] theirs = other.bodyBox;
                    if (GameEngine.isEmptyRect(mine) || GameEngine.isEmptyRect(theirs)) {
                        touching = false;
                    } else if (ShopLogic.rectsOverlap(mine, theirs)) {
                        touching = true;
                    } else {
                        touching = false;
                    }
                } else {
                    touching = false;
                }
                if (touching && !other.isTypeFiveB() && !other.isEscort()) {
                    other.knockBack(this);
                }
            }
        }
        if (decelerate(256)) {
            ObjectLogic.setObjectState(this, 24);
        }
    }

    public final void pushBack(Actor from) {
        int angle = MathUtil.atan2(x - from.x, y - from.y);
        dx = MathUtil.fromFixed(1024 * MathUtil.cos(angle));
        dy = MathUtil.fromFixed(1024 * MathUtil.sin(angle));
        setFacingDir((ObjectLogic.getDirection(dx, dy) + 4) % 8);
        ObjectLogic.setObjectState(this, 22);
    }

    private void die() {
        if (stats[15] >= 0 && MathUtil.random(0, 101) < stats[19]
                && (GameScreen.gameMode != 6 && GameScreen.gameMode != 3 || !GameEngine.dropsDisabled())) {
            if (!triggerLinked(stats[15], true)) {
                int stage;
                if ((stage = healthStage()) != -1) {
                    spawnLinkedDrop(stats[15], stage);
                }
                stats[15] = -1;
            }
        } else {
            stats[15] = -1;
        }
        ShopLogic.untrack(this);
        if (waveController != null) {
            waveController.dropLoot(this);
        }
        drawLayer--;
        int next;
        switch (state) {
            case 56:
                next = 57;
                break;
            case 58:
                next = 60;
                break;
            case 59:
                next = 61;
                break;
            case 67:
                next = 68;
                break;
            default:
                next = 19;
                break;
        }
        ObjectLogic.setObjectState(this, next);
    }

    private void walkPath() {
        int speed = moveSpeed();
        if (path != null) {
            lookDirection(path.x, path.y);
            if (isEscort()) {
                stats[6] = path.scriptId;
                speed = path.speed << 8;
            }
        }
        if (steerTo(speed, MathUtil.deltaMs) == 1) {
            if (isTypeFiveB()) {
                ObjectLogic.setObjectState(this, 49);
            } else if (isEscort()) {
                ShopLogic.removeActive(this);
                remove();
            } else {
                ObjectLogic.setObjectState(this, 1);
            }
            if (stats[6] > 0) {
                actorScript = new ScriptRunner();
                actorScript.start(ScriptRunner.findScriptIndex(stats[6]));
                actorScript.resume();
                stats[6] = -1;
                advanceScript();
            }
            stats[17] = -1;
        }
    }

    public final void updateEnemy() {
        if (advanceScript()) {
            return;
        }
        target = ShopLogic.resolveTarget(this);
        hideIndicator();
        if (canBeHit()) {
            checkShotHits();
        }
        if (stats[14] > 0) {
            stats[14]--;
        }
        if (stats[20] > 0) {
            stats[20]--;
        }
        if (stats[24] > 0) {
            stats[24]--;
        }
        if (stats[21] > 0) {
            stats[21]--;
        }
        if (stats[36] > 0) {
            stats[36]--;
        }
        if (!isStunned()) {
            resetStats();
        }
        ObjectSpawn node;
        if (!isDying() && !isEscort() && state != 9 && state != 11 && state != 28 && state != 0 && state != 3
                && state != 36 && state != 37 && state != 20 && state != 54 && state != 62
                && (node = ObjectLogic.findObjectById(stats[17])) != null && (node.kind == 12 || node.kind == 4)) {
            path = node;
            if (path != null) {
                path.start();
            }
            ObjectLogic.setObjectState(this, 36);
        }
        if (isEscort() && state != 0 && stats[36] <= 0) {
            ShopLogic.removeActive(this);
            remove();
        }
        switch (state) {
            case 0:
                if (stats[18] == 1) {
                    if (!isTypeFiveB() && !isEscort()) {
                        ObjectLogic.setObjectState(this, 1);
                    } else {
                        stats[36] = 320;
                        ObjectLogic.setObjectState(this, 48);
                    }
                } else if (stats[18] == 0) {
                    if (isEscort()) {
                        stats[36] = 320;
                        ObjectLogic.setObjectState(this, 49);
                    } else {
                        ObjectLogic.setObjectState(this, 2);
                    }
                }
                if (stats[6] > 0) {
                    actorScript = new ScriptRunner();
                    actorScript.start(ScriptRunner.findScriptIndex(stats[6]));
                    actorScript.resume();
                    stats[6] = -1;
                    advanceScript();
                }
                break;
            case 1:
            case 49:
                if (shouldEngage()) {
                    if (isTypeFiveB()) {
                        ObjectLogic.setObjectState(this, 50);
                        break;
                    }
                    if (isEscort()) {
                        ObjectLogic.setObjectState(this, 65);
                        break;
                    }
                    ObjectLogic.setObjectState(this, 3);
                    break;
                }
                if (!isTypeFiveB() && MathUtil.random(0, 101) < 5) {
                    if (isEscort()) {
                        ObjectLogic.setObjectState(this, 65);
                        break;
                    }
                    ObjectLogic.setObjectState(this, 4);
                }
                break;
            case 2:
                if (this.sprite.getAnim() != stats[0]) {
                    setAnim(stats[0], -1);
                }
                if (shouldEngage()) {
                    if (isTypeFiveB()) {
                        ObjectLogic.setObjectState(this, 50);
                        break;
                    }
                    ObjectLogic.setObjectState(this, 3);
                }
                break;
            case 3:
                if (!isEscort()) {
                    lookAt(GameScreen.player);
                }
                if (stats[23] > 0) {
                    stats[23]--;
                    break;
                }
                if (!isRunner() && !isSprinter()) {
                    if (isTypeFiveB()) {
                        ObjectLogic.setObjectState(this, 50);
                        break;
                    }
                    if (isEscort()) {
                        ObjectSpawn escortNode;
                        if ((escortNode = ObjectLogic.findObjectById(stats[17])) != null && escortNode.kind == 12) {
                            path = escortNode;
                            if (path != null) {
                                path.start();
                            }
                            ObjectLogic.setObjectState(this, 37);
                        }
                        break;
                    }
                    ObjectLogic.setObjectState(this, 5);
                    break;
                }
                ObjectLogic.setObjectState(this, 6);
                break;
            case 4:
            case 65:
                if (shouldEngage()) {
                    if (isEscort()) {
                        ObjectLogic.setObjectState(this, 66);
                        break;
                    }
                    ObjectLogic.setObjectState(this, 3);
                    break;
                }
                if (dx == 0 || dy == 0) {
                    int speed = moveSpeed();
                    dx = (ShopLogic.rollChance() ? 1 : -1) * speed;
                    dy = (ShopLogic.rollChance() ? 1 : -1) * speed;
                }
                lookDirection(x + dx, y + dy);
                if (applyMoves()) {
                    dx = 0;
                    dy = 0;
                }
                if (MathUtil.random(0, 101) < 2) {
                    if (isEscort()) {
                        ObjectLogic.setObjectState(this, 49);
                        break;
                    }
                    ObjectLogic.setObjectState(this, 1);
                }
                break;
            case 5:
            case 51: {
                boolean reroute = true;
                if (!GameEngine.isSiegeMode()) {
                    chasing = false;
                    reroute = false;
                }
                if (chasing && System.currentTimeMillis() - lastChaseTime <= 5000L) {
                    reroute = false;
                }
                if (reroute && hasRoute() && (!distanceCheck(x, y, target.x, target.y) || !canSee(this, target))) {
                    chasing = false;
                    ObjectLogic.setObjectState(this, 45);
                    break;
                }
                lookAt(target);
                if (GameScreen.distance(target, this) <= 23 && canSee(this, target)) {
                    if (isTypeFiveB()) {
                        ObjectLogic.setObjectState(this, 53);
                        break;
                    }
                    ObjectLogic.setObjectState(this, 7);
                    break;
                }
                stepTo(target.x, target.y, moveSpeed(), moveSpeed());
                if (GameEngine.isSiegeMode()) {
                    chasing = true;
                    lastChaseTime = System.currentTimeMillis();
                }
                break;
            }
            case 6:
            case 50:
                if (this.sprite.isFinished()) {
                    if (isTypeFiveB()) {
                        ObjectLogic.setObjectState(this, 51);
                        break;
                    }
                    ObjectLogic.setObjectState(this, 5);
                }
                break;
            case 7:
                meleeAttack();
                break;
            case 8:
                if (stats[21] <= 0) {
                    ObjectLogic.setObjectState(this, 1);
                }
                break;
            case 9:
            case 11:
                if (this.sprite.isFinished()) {
                    ObjectLogic.setObjectState(this, 5);
                }
                break;
            case 12:
                if (decelerate(32)) {
                    ObjectLogic.setObjectState(this, 15);
                }
                break;
            case 15:
            case 16:
            case 55:
            case 56:
            case 58:
            case 59:
            case 67:
                die();
                break;
            case 19:
            case 57:
            case 60:
            case 61:
            case 68:
                if (--stats[25] <= 0) {
                    GameUtil.removeEnemy(this);
                    if (isEscort()) {
                        ShopLogic.removeActive(this);
                    }
                    remove();
                }
                break;
            case 20:
                recoverFreeze();
                break;
            case 21:
                holdPlayer();
                break;
            case 22:
                if (cooldownDone() && decelerate(256)) {
                    ObjectLogic.setObjectState(this, 1);
                }
                break;
            case 23:
                updateKnockBack();
                break;
            case 24:
                if (this.sprite.isFinished()) {
                    ObjectLogic.setObjectState(this, 25);
                }
                break;
            case 25:
                if (this.sprite.isFinished()) {
                    ObjectLogic.setObjectState(this, 1);
                }
                break;
            case 36:
            case 37:
                walkPath();
                break;
            case 45:
            case 52:
                followPath();
                break;
            case 48:
                if (this.sprite.isFinished()) {
                    ObjectLogic.setObjectState(this, 49);
                }
                break;
            case 53:
                finishGrab();
                break;
            case 54:
                explode();
                break;
            case 62:
                updatePulled();
                break;
            case 66:
                if (dx == 0 && dy == 0) {
                    int away = ObjectLogic.getDirection(x - GameScreen.player.x, y - GameScreen.player.y);
                    if (!tryStep(away)) {
                        for (int i = 1; i <= 3; i++) {
                            int sign = ShopLogic.rollChance() ? 1 : -1;
                            if (tryStep(away - sign * i) || tryStep(away + sign * i)) {
                                break;
                            }
                        }
                    }
                    stats[37] = stats[7];
                }
                lookDirection(x + dx, y + dy);
                if (!isWalkable(x + dx, y + dy)) {
                    dx = 0;
                    dy = 0;
                    break;
                }
                applyVelocity();
                break;
            default:
                break;
        }
        updateVisibility();
    }

    public final void updateTeleporter() {
        if (GameScreen.pointInRect(GameScreen.player.x, GameScreen.player.y, bounds)) {
            if (state == 0) {
                GameScreen.player.setHeroState(72);
                GameScreen.startFade(4);
                state = 1;
                if (stats[4] > 0) {
                    actorScript = new ScriptRunner();
                    actorScript.start(ScriptRunner.findScriptIndex(stats[4]));
                    actorScript.resume();
                    advanceScript();
                }
                return;
            }
            if (state == 1 && GameScreen.scrollMode == 2 && GameScreen.scrollCounter >= GameScreen.scrollTarget) {
                if (path == null) {
                    path = ObjectLogic.findObjectById(stats[2]);
                }
                GameScreen.player.path = path;
                GameScreen.player.setHeroState(73);
                GameScreen.player.x = path.x;
                GameScreen.player.y = path.y;
                if (GameScreen.player.updateTileFlag() == 12) {
                    ObjectLogic.setFlag(GameScreen.player, 512);
                    GameScreen.player.drawLayer = 70;
                } else {
                    ObjectLogic.clearFlag(GameScreen.player, 512);
                    GameScreen.player.drawLayer = 20;
                }
                GameEngine.setCamera((path.x >> 8) - 120, (path.y >> 8) - 160);
                GameScreen.scrollOffsetX = -120;
                GameScreen.scrollOffsetY = -160;
                if (stats[3] != -1 && attacker == null) {
                    attacker = GameEngine.findActor(stats[3]);
                }
                if (attacker != null) {
                    if (GameScreen.cameraZone != null) {
                        GameScreen.cameraZone = null;
                        GameEngine.clearRect(GameScreen.cameraBounds);
                    }
                    ObjectLogic.enable(attacker, false);
                    GameEngine.updateCamera();
                    GameEngine.setCamera(GameScreen.savedScrollX, GameScreen.savedScrollY);
                    GameEngine.updateCamera();
                }
                if (GameScreen.cameraZone != null) {
                    GameScreen.cameraZone = null;
                    GameEngine.clearRect(GameScreen.cameraBounds);
                }
                GameScreen.endFade(4);
                return;
            }
        } else {
            state = 0;
        }
    }

    private void dropLoot(Actor victim) {
        if (MathUtil.random(0, 101) < this.stats[10]) {
            GameEngine.clearList(GameUtil.getTotalCost());
            for (int i = 0; i < 10; i++) {
                if (hasBits(this.stats[9], 1 << i) && GameUtil.checkCondition(i)) {
                    int weight = GameUtil.getCost(i);
                    for (int j = 0; j < weight; j++) {
                        GameEngine.addToList(new Integer(i));
                    }
                }
            }
            if (GameScreen.listSize > 0) {
                int item = GameUtil.dropItemType((Integer) GameEngine.pickFromList());
                Actor drop;
                if ((drop = GameUtil.createPickup(victim.x, victim.y, item)) != null && victim.hasFlag(512)) {
                    ObjectLogic.setFlag(drop, 512);
                    drop.drawLayer = 70;
                }
            }
        }
    }

    public final int getKind() {
        return stats[0];
    }

    public static int scoreCategory(Actor actor) {
        switch (actor.type) {
            case 1:
                if (actor.isRunner()) {
                    return 1;
                }
                if (actor.isSprinter()) {
                    return 3;
                }
                if (actor.isTypeFiveB()) {
                    return 4;
                }
                return 5;
            case 22:
                return 6;
            default:
                return 0;
        }
    }

    public static int totalScore() {
        int total = 0;
        for (int i = 0; i < scoreCounts.length; i++) {
            total += scoreCounts[i] * GameData.levelIndexes[i];
        }
        return total;
    }

    public final void spawnWaveMember(int kind) {
        Actor spawned = null;
        int group = stats[12];
        switch (kind) {
            case 0: {
                int variant = MathUtil.random(0, 2);
                spawned = GameUtil.createEnemy(x, this.y, variant);
                break;
            }
            case 1:
                spawned = GameUtil.createEnemy(x, this.y, 2);
                break;
            case 2:
                spawned = GameUtil.createEnemy(x, this.y, 5);
                break;
            case 3:
                spawned = GameUtil.createEnemy(x, this.y, 1);
                break;
            case 4: {
                short[] properties = new short[20];
                properties[0] = 22;
                properties[1] = -1;
                properties[2] = (short) MathUtil.fromFixed(x);
                properties[3] = (short) MathUtil.fromFixed(this.y);
                properties[4] = 0;
                properties[5] = 0;
                properties[6] = 20;
                properties[9] = 0;
                properties[7] = 50;
                properties[8] = 0;
                properties[10] = -1;
                properties[12] = 0;
                properties[14] = -1;
                properties[15] = -1;
                properties[13] = -1;
                properties[11] = -1;
                properties[17] = (short) MathUtil.random(16, 49);
                properties[18] = -1;
                spawned = create(22, properties);
                break;
            }
            default:
                break;
        }
        GameUtil.applyEffect(spawned, group);
        spawned.spawnId = GameUtil.nextId();
        ObjectLogic.setFlag(spawned, 52);
        if (spawned != null && waveActorCount < waveActors.length) {
            waveActors[waveActorCount] = spawned;
            waveActorCount++;
        }
    }

    public final boolean hasWaveGroups() {
        return stats[15] >= 2;
    }

    public final void setWaveState(int newState) {
        switch (newState) {
            case 1:
                spawnDelay = 5;
                break;
            default:
                break;
        }
        prevState = this.state;
        this.state = newState;
    }

    public final void updateWave() {
        switch (state) {
            case 0:
                awakeCount = 0;
                GameUtil.startWave(this);
                setWaveState(2);
                ShopLogic.addActiveObject(stats[12]);
                return;
            case 1:
                if (--stats[5] <= 0) {
                    stats[5] = stats[6];
                    stats[0] += stats[1];
                    setWaveState(0);
                    return;
                }
                break;
            case 2: {
                boolean cleared = true;
                for (int i = 0; i < waveActorCount; i++) {
                    Actor member;
                    if ((member = waveActors[i]) != null && !ObjectLogic.isDisabled(member)) {
                        cleared = false;
                        break;
                    }
                }
                if (cleared) {
                    if (stats[2] <= 0) {
                        setWaveState(3);
                        return;
                    }
                    setWaveState(1);
                    return;
                }
                if (hasWaveGroups()) {
                    int groupIndex = waveController.stats[14];
                    boolean groupCleared = true;
                    for (int i = 0; i < waveGroups[groupIndex].length; i++) {
                        Actor member;
                        if ((member = waveGroups[groupIndex][i]) != null && !ObjectLogic.isDisabled(member)) {
                            groupCleared = false;
                            break;
                        }
                    }
                    if (groupCleared) {
                        if (--stats[16] < 0) {
                            stats[14]++;
                            if (stats[14] >= waveGroups.length) {
                                stats[14] = waveGroups.length - 1;
                            }
                            stats[16] = 32;
                        } else {
                            return;
                        }
                    }
                }
                if (MathUtil.frameTicks % 5 == 0) {
                    int alive = 0;
                    for (int i = 0; i < GameScreen.activeCount; i++) {
                        Actor other;
                        if (GameUtil.isEnemyType((other = GameScreen.activeActors[i]).type) && !ObjectLogic.isDisabled(other)
                                && (other.type != 1 || !other.isEscort()) && !other.isHidden() && other.spawnId >= 10000) {
                            alive++;
                        }
                    }
                    boolean needMore;
                    if (waveController.hasWaveGroups()) {
                        needMore = alive < 2;
                    } else {
                        needMore = alive < 2;
                    }
                    if (needMore) {
                        Actor candidate;
                        search: {
                            if (waveController.hasWaveGroups()) {
                                int groupIndex = waveController.stats[14];
                                for (int i = 0; i < waveGroups[groupIndex].length; i++) {
                                    Actor member;
                                    if ((member = waveGroups[groupIndex][i]) != null && !ObjectLogic.isDisabled(member)
                                            && !member.notDisabled()) {
                                        candidate = member;
                                        break search;
                                    }
                                }
                            } else {
                                for (int i = 0; i < waveActorCount; i++) {
                                    Actor member;
                                    if ((member = waveActors[i]) != null && !ObjectLogic.isDisabled(member)
                                            && !member.notDisabled()) {
                                        candidate = member;
                                        break search;
                                    }
                                }
                            }
                            candidate = null;
                        }
                        if (candidate != null) {
                            if (candidate.type == 1 && candidate.isTypeFiveB() && !GameScreen.player.isHeld()) {
                                Actor player = GameScreen.player;
                                boolean placed;
                                if (player != null) {
                                    int tile;
                                    if ((tile = ShopLogic.getTileSolid(player.x >> 8, player.y >> 8)) == 2 || tile == 0) {
                                        placed = false;
                                    } else {
                                        if (candidate.isTypeFiveB()) {
                                            int start;
                                            int side = start = MathUtil.random(0, 8);
                                            int spawnX = 0;
                                            int spawnY = 0;
                                            // Tries the eight spots around the player, starting at a random one.
                                            do {
                                                switch (side) {
                                                    case 0:
                                                        spawnX = player.x;
                                                        spawnY = player.y - 10240;
                                                        break;
                                                    case 1:
                                                        spawnX = player.x + 10240;
                                                        spawnY = player.y - 10240;
                                                        break;
                                                    case 2:
                                                        spawnX = player.x + 10240;
                                                        spawnY = player.y;
                                                        break;
                                                    case 3:
                                                        spawnX = player.x + 10240;
                                                        spawnY = player.y + 10240;
                                                        break;
                                                    case 4:
                                                        spawnX = player.x;
                                                        spawnY = player.y + 10240;
                                                        break;
                                                    case 5:
                                                        spawnX = player.x - 10240;
                                                        spawnY = player.y + 10240;
                                                        break;
                                                    case 6:
                                                        spawnX = player.x - 10240;
                                                        spawnY = player.y;
                                                        break;
                                                    case 7:
                                                        spawnX = player.x - 10240;
                                                        spawnY = player.y - 10240;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (tile == ShopLogic.getTileSolid(spawnX >> 8, spawnY >> 8)) {
                                                    candidate.x = spawnX;
                                                    candidate.y = spawnY;
                                                    break;
                                                }
                                                candidate.x = 0;
                                                candidate.y = 0;
                                                if (++side > 7) {
                                                    side = 0;
                                                }
                                            } while (side != start);
                                        }
                                        if (candidate.x != 0 || candidate.y != 0) {
                                            candidate.drawLayer = player.drawLayer;
                                            if (player.hasFlag(512)) {
                                                ObjectLogic.setFlag(candidate, 512);
                                            }
                                            placed = true;
                                        } else {
                                            placed = false;
                                        }
                                    }
                                } else {
                                    placed = false;
                                }
                                if (!placed) {
                                    candidate.drawLayer = GameScreen.player.drawLayer;
                                    candidate.x = GameScreen.player.x;
                                    candidate.y = GameScreen.player.y;
                                    if (GameScreen.player.hasFlag(512)) {
                                        ObjectLogic.setFlag(candidate, 512);
                                    }
                                }
                                candidate.activate();
                                return;
                            }
                            Actor player = GameScreen.player;
                            GameEngine.clearList(spawnPointCount);
                            for (int i = 0; i < spawnPointCount; i++) {
                                ObjectSpawn point;
                                if ((point = spawnPoints[i]) != null && point.kind == 3 && point.ownerId == waveController.spawnId) {
                                    if ((candidate.type == 1 && !candidate.isTypeFiveB() || point.scriptId <= 0)
                                            && (point.scriptId > 0 || !ObjectLogic.isOnScreen(point.x, point.y))
                                            && point.variant == 0) {
                                        GameEngine.addToList(point);
                                    }
                                    if (candidate.type == 22 && point.variant == 1 && point.scriptId > 0) {
                                        GameEngine.addToList(point);
                                    }
                                }
                            }
                            // Sorts the candidate spawn points by distance to the player.
                            int size = GameScreen.listSize;
                            for (int i = 0; i < size - 1; i++) {
                                for (int j = i + 1; j < size; j++) {
                                    ObjectSpawn first = (ObjectSpawn) GameScreen.list[i];
                                    ObjectSpawn second = (ObjectSpawn) GameScreen.list[j];
                                    if (GameScreen.pixelDistance(first.x, first.y, player.x, player.y)
                                            > GameScreen.pixelDistance(second.x, second.y, player.x, player.y)) {
                                        Object swap = GameScreen.list[i];
                                        GameScreen.list[i] = GameScreen.list[j];
                                        GameScreen.list[j] = swap;
                                    }
                                }
                            }
                            GameScreen.listSize = ShopLogic.clampValue(waveController.stats[13], 0, GameScreen.listSize);
                            ObjectSpawn point;
                            if ((point = (ObjectSpawn) GameEngine.pickFromList()) != null) {
                                if (point.scriptId > 0 && (candidate.type == 1 || candidate.type == 22)) {
                                    if (ScriptRunner.setScriptValue(point.scriptId, candidate.spawnId)) {
                                        candidate.x = point.x;
                                        candidate.y = point.y;
                                        if (candidate.type == 1) {
                                            candidate.stats[6] = point.scriptId;
                                        } else {
                                            candidate.stats[10] = point.scriptId;
                                        }
                                        candidate.activate();
                                    }
                                } else {
                                    candidate.x = point.x;
                                    candidate.y = point.y;
                                    if (candidate.updateTileFlag() == 12) {
                                        ObjectLogic.setFlag(candidate, 512);
                                        candidate.drawLayer = 70;
                                    }
                                    candidate.activate();
                                }
                                Actor leader;
                                if (candidate.notDisabled() && (leader = ShopLogic.findNearestObject(candidate)) != null) {
                                    if (GameEngine.isSiegeMode() && MathUtil.random(0, 101) < 50
                                            && GameScreen.reinforcements < GameScreen.maxReinforcements) {
                                        GameScreen.reinforcements++;
                                        GameUtil.applyEffect(candidate, -1);
                                        return;
                                    }
                                    GameUtil.applyEffect(candidate, leader.spawnId);
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 3:
                if (stats[8] >= 0) {
                    triggerLinked(stats[8], false);
                }
                waveController = null;
                remove();
                break;
            default:
                break;
        }
    }

    public final void paintNotice(Graphics graphics) {
        if (stats[0] == 2) {
            int iconX = 14;
            GameScreen.sprites[16].drawModule(graphics, 155, 0, 55, 0);
            int anim;
            if ((anim = overlay.getAnim()) == 3 || anim == 54 || anim == 58) {
                iconX += 10;
            }
            overlay.getData().drawFrame(graphics, anim, iconX, 74);
            int frameIndex = overlay.getData().frameIndex(anim, 0);
            int halfWidth = 0;
            if (frameIndex >= 0) {
                halfWidth = overlay.getData().frameWidth(frameIndex) >> 1;
            }
            String text = "";
            boolean showCount = false;
            switch (anim) {
                case 19:
                    if (GameScreen.player.hasTierOneWeapon()) {
                        showCount = true;
                    }
                    break;
                case 38:
                    if (GameScreen.player.hasTierTwoWeapon()) {
                        showCount = true;
                    }
                    break;
                default:
                    if (anim != 3 && anim != 54 && anim != 58) {
                        text = "x 1";
                    }
                    break;
            }
            if (showCount) {
                int count = ShopLogic.getHeldCount(ShopLogic.clampSlot(GameScreen.player.getCurrentSlot()));
                text = "x" + count;
            }
            GameScreen.sprites[3].drawString(graphics, "\\2" + text, iconX + halfWidth + 8, 72, 6);
            return;
        }
        sprite.setPosition(stats[6], stats[7]);
        sprite.draw();
        int iconX = stats[6] + bounds[0];
        int iconY = stats[7] + bounds[1];
        overlay.getData().drawFrame(graphics, overlay.getAnim(), iconX, iconY);
        int textX = stats[6] + hitBox[0];
        int textY = stats[7] + hitBox[1];
        String text = GameScreen.getText(stats[8]);
        short[] lines = GameScreen.sprites[5].splitLines(text, hitBox[2]);
        GameScreen.sprites[5].drawLines(graphics, text, lines, textX, textY, 0, lines[0], 3);
    }

    private void setNoticeState(int newState) {
        prevState = this.state;
        this.state = newState;
    }

    public final void updateNotice() {
        switch (state) {
            case 0:
                if (stats[0] == 2) {
                    stats[6] = 0;
                    stats[7] = 0;
                    bounds = GameEngine.ensureRect(bounds);
                    SpriteData data;
                    int frameIndex = (data = overlay.getData()).frameIndex(overlay.getAnim(), 0);
                    bounds[0] = data.frameWidth(frameIndex);
                    bounds[1] = data.frameHeight(frameIndex);
                } else {
                    int[] box = new int[4];
                    sprite.getData().getBox(sprite.getAnim(), 0, 0, box, 0);
                    if (stats[0] == 0) {
                        stats[2] = -box[2];
                        stats[4] = 0;
                    } else if (stats[0] == 1) {
                        stats[2] = 240;
                        stats[4] = 240 - box[2];
                    }
                    stats[6] = stats[2];
                    stats[7] = 240;
                    bounds = GameEngine.ensureRect(bounds);
                    sprite.getData().getBox(sprite.getAnim(), 0, 1, bounds, 0);
                    bounds[0] += bounds[2] >> 1;
                    bounds[1] += bounds[3] >> 1;
                    hitBox = GameEngine.ensureRect(hitBox);
                    sprite.getData().getBox(sprite.getAnim(), 0, 2, hitBox, 0);
                    hitBox[0] += hitBox[2] >> 1;
                    hitBox[1] += hitBox[3] >> 1;
                }
                setNoticeState(1);
                return;
            case 1:
                if (stats[0] == 2) {
                    stats[7] += 3;
                    if (stats[7] >= 40) {
                        setNoticeState(4);
                        return;
                    }
                    break;
                }
                stats[6] += stats[1];
                if (stats[6] > stats[4] && stats[0] == 0 || stats[6] < stats[4] && stats[0] == 1) {
                    stats[6] = stats[4];
                    setNoticeState(2);
                    return;
                }
                break;
            case 2:
                stats[9] -= MathUtil.deltaMs;
                if (stats[9] <= 0) {
                    setNoticeState(3);
                    return;
                }
                break;
            case 3:
                stats[6] -= stats[1];
                if (stats[6] <= stats[2] && stats[0] == 0 || stats[6] >= stats[2] && stats[0] == 1) {
                    stats[6] = stats[2];
                    setNoticeState(4);
                    return;
                }
                break;
            case 4:
                remove();
                GameScreen.banner = null;
                break;
            default:
                break;
        }
    }

    public final void updateSpawner() {
        if (!isHidden() && !advanceScript()) {
            if (spawnedActor == null && this.stats[4] > 0) {
                this.stats[4]--;
            }
            if (spawnedActor != null && spawnedActor.hasFlag(GameEngine.REMOVED)) {
                spawnedActor = null;
            }
            if (spawnedActor == null && stats[4] <= 0) {
                if (MathUtil.random(0, 101) < stats[2]) {
                    GameEngine.clearList(GameUtil.getTotalCost());
                    for (int i = 0; i < 10; i++) {
                        if (hasBits(stats[1], 1 << i) && GameUtil.checkCondition(i)) {
                            int weight = GameUtil.getCost(i);
                            for (int j = 0; j < weight; j++) {
                                GameEngine.addToList(new Integer(i));
                            }
                        }
                    }
                    if (GameScreen.listSize > 0) {
                        int item = GameUtil.dropItemType((Integer) GameEngine.pickFromList());
                        spawnedActor = GameUtil.createPickup(x, y, item);
                        if (spawnedActor != null && hasFlag(512)) {
                            ObjectLogic.setFlag(spawnedActor, 512);
                            spawnedActor.drawLayer = 70;
                        }
                    }
                }
                stats[4] = stats[3];
            }
        }
    }

    public final void triggerByLevel() {
        int linkedId = -1;
        for (int i = 0; i < 7; i++) {
            if (GameScreen.levelId == LevelData.levelIds[GameScreen.gameMode * 7 + i]) {
                linkedId = stats[i];
                break;
            }
        }
        triggerLinked(linkedId, false);
        remove();
    }

    // The aim marker (GameScreen.hud) lets go of the actor it showed.
    final void clearHudTarget() {
        target = null;
    }

    // An enemy takes the other actor as its target and turns to it (ObjectLogic turns an enemy to its own target
    // before an attack; the player's blows turn the enemy that they hit).
    final void setTarget(Actor other) {
        target = other;
        lookAt(other);
    }

    // A type 22 actor that is hit takes the hitter as its target and turns to it.
    final void alertTo(Actor other) {
        target = other;
        faceTowards(other);
    }
}
