/**
 * Plays timed scripts stored in GameScreen.scriptData, where each script is an array of byte
 * entries and each entry is a track with its own read cursor in positions. initScript loads every
 * cursor from the entry's last two bytes, and resume sets state to 0; advance must then be called
 * once per frame. Each time the tick gate passes, advance increments state as the script clock
 * and, for every entry, either runs the step whose time has come or moves camera, actor positions
 * and stats a fraction of the way toward a later step. Commands go to executeCommand,
 * executeExtended and executeSpecial, and most of their effects land in static GameScreen fields.
 * stop ends playback, restores play mode and the track after a cutscene, or restarts the script
 * when a restart command was seen.
 */
public final class ScriptRunner {
    /**
     * While set, advance returns at once unless waiting is also set, so a locked runner freezes
     * until it is put into waiting.
     */
    public boolean locked;
    /**
     * While set, the tick gate in advance is bypassed and one step runs per call, which
     * fast-forwards the script; effect creation and sounds in executeExtended are skipped in this
     * mode.
     */
    public boolean waiting;
    /**
     * Set by the one-argument command 1; stop checks it and reloads the same script instead of
     * discarding it.
     */
    private boolean restart;
    /**
     * Frame accumulator compared against Animation.TICK; initScript sets it to a full tick so the
     * first eligible advance runs a step at once.
     */
    private int tick;
    public boolean toggled;
    /**
     * Script clock: -1 after initScript (loaded but not started), -2 after stop, and 0 or more
     * while running, counting steps taken.
     */
    private short state;
    /**
     * Byte offset of the next step in each entry; an entry is finished when its offset reaches
     * entry.length - 2, because the last two bytes hold the start offset.
     */
    private int[] positions;
    /**
     * Index into GameScreen.scriptData, or -1 when nothing has been loaded, which makes isFinished
     * true.
     */
    private int scriptId = -1;
    /**
     * When non-null, replaces every actor lookup for entry types 2 and 3 and for ops 34 to 36.
     */
    private Actor target = null;
    /**
     * Set when a type-1 entry runs; stop uses it to return to play mode and restore the default
     * track.
     */
    private boolean enteredCutscene = false;
    /**
     * Set by the one-argument command 12; while it is set, the right soft key switches the runner
     * into waiting so the rest of the script is skipped through.
     */
    public boolean hasPending = false;
    /**
     * Script index queued by command 2 when it targets this runner's own actor; advance clears it
     * on entry and switches scripts after the entry loop.
     */
    private int pendingScript = -1;
    private int pendingIndex = -1;

    // Writes a new actor id into the first type-2 entry of the script, unless the actor it currently names has a path.
    public static boolean setScriptValue(int id, int value) {
        int idx;
        // findScriptIndex returns -1 for an unknown id, so such calls fall through and return
        // false.
        if ((idx = findScriptIndex(id)) >= 0) {
            byte[][] entries = GameScreen.scriptData[idx];
            for (int i = 0; i < entries.length; i++) {
                byte[] entry;
                // Only the first entry whose type byte is 2 is examined; its bytes 2 and 3 hold a
                // little-endian actor id, e.g. 0x10 and 0x27 give 10000.
                if ((entry = entries[i])[0] == 2) {
                    Actor a = GameEngine.findActor((entry[2] & 0xFF) + ((entry[3] & 0xFF) << 8));

                    if (a != null && a.hasScript()) {
                        return false;
                    } else {
                        // Only the low 16 bits are stored, little-endian, so 70000 is written as
                        // 4464 (70000 - 65536).
                        entry[2] = (byte) value;
                        entry[3] = (byte) (value >> 8);
                    }

                    // True means the id was written; the other entries of the script are not
                    // looked at.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the script without a target and leaves state at -1, so nothing plays until resume is
     * called.
     */
    public final void start(int idx) {
        this.initScript(idx, null);
    }

    /**
     * Resets the per-run flags, but locked, waiting and hasPending are kept; idx must be a valid
     * index into GameScreen.scriptData.
     */
    private void initScript(int idx, Actor a) {
        this.target = a;
        tick = Animation.TICK;
        state = -1;
        enteredCutscene = false;
        restart = false;
        toggled = false;

        byte[][] skb = GameScreen.scriptData[idx];
        positions = new int[skb.length];

        for (int i = 0; i < skb.length; i++) {
            byte[] sub = skb[i];
            // The last two bytes of each entry are a little-endian start offset, e.g. trailing
            // bytes 5 and 0 place the cursor at byte 5.
            positions[i] = (sub[sub.length - 2] & 0xFF) + ((sub[sub.length - 1] & 0xFF) << 8);
        }
        scriptId = idx;
    }

    /**
     * Setting state to 0 makes isRunning true, and the first step then runs at time 0, when type-2
     * entries clear their actor's two lowest flag bits.
     */
    public final void resume() {
        waiting = false;
        state = 0;
    }

    /**
     * Sets state to -2 so isFinished reports true, unless a restart reloads the script below.
     */
    public final void stop() {
        hasPending = false;
        waiting = false;
        state = -2;
        // Only the main runner held in GameScreen.scriptRunner releases the camera focus and the
        // living player's carrier; actor runners leave them alone.
        if (GameScreen.scriptRunner == this) {
            Actor.focusActor = null;

            if (GameScreen.player != null && GameScreen.player.isAlive()) {
                GameScreen.player.carrier = null;
            }

        }

        // Returning to play mode is skipped when the game is in the ending mode, so an ending
        // started by the script is not cut off.
        if (enteredCutscene) {
            if (GameScreen.mode != GameEngine.MODE_ENDING) {
                GameScreen.mode = GameEngine.MODE_PLAY;
            }

            GameEngine.setTrack(GameScreen.defaultSound);
        }

        // A restart reloads every cursor through initScript with the same target and then forces
        // state to 0, because initScript leaves it at -1 and the script would otherwise stay idle.
        if (restart) {
            hasPending = false;
            initScript(scriptId, target);
            state = 0;
        } else {
            this.positions = null;
            this.target = null;
        }
    }

    public final void lock() {
        this.locked = true;
    }

    public final void unlock() {
        this.locked = false;
    }

    /**
     * Linear search of GameScreen.scriptIds returning the first matching index, or -1 when the id
     * is absent or the array is empty.
     */
    public static int findScriptIndex(int id) {
        int sc = 0;

        while (true) {
            if (sc >= GameScreen.scriptIds.length) {
                sc = -1;
                break;
            }

            if (GameScreen.scriptIds[sc] == id) {
                break;
            }

            sc++;
        }

        return sc;
    }

    public final boolean isRunning() {
        // False both before resume (state -1) and after stop (state -2).
        if (scriptId >= 0 && state >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isFinished() {
        // A runner that has been loaded but not resumed counts as neither running nor finished.
        if (scriptId < 0) {
            return true;
        } else if (state == -2) {
            return true;
        } else {
            return false;
        }
    }

    public final void advance(int frames) {
        // Called every frame; a locked runner does nothing unless it is in waiting mode.
        if (locked && !waiting) {
            return;
        }

        // Cleared on every call so that only a command 2 issued during this call triggers the
        // script switch at the end.
        pendingScript = -1;
        Actor commandActor = null;
        // Skip request: plays sound effect 25, switches to waiting and clears the keys so the same
        // press is not seen again by other code.
        if (hasPending && GameEngine.isKeyPressed(GameEngine.KEY_SOFT_RIGHT)) {
            GameScreen.playSoundEffect(25);
            waiting = true;
            GameEngine.clearKeys();
        }

        if (scriptId >= 0 && state >= 0) {

            boolean complete = true;
            byte[][] entries = GameScreen.scriptData[scriptId];

            // current is the time compared against each step; state is increased before the
            // entries run, so the next call sees current + 1.
            short current = state;
            // With Animation.TICK at 2 and one frame per call, tick goes 2, then 2 - 2 + 1 = 1 and
            // a step runs, then 1 < 2 so it becomes 2 and the call returns, then a step runs
            // again: one step every two calls. Waiting subtracts even when tick is short, so tick
            // can go negative.
            if (waiting || (tick >= Animation.TICK)) {
                tick -= Animation.TICK;
            } else {
                tick += frames;
                return;
            }

            tick += frames;
            state += 1;

            for (int i = 0; i < entries.length; i++) {
                Actor a = null;
                byte[] entry = entries[i];

                // Finished entries are skipped and do not clear complete, so the script ends once
                // every entry has reached its trailing bytes.
                if (positions[i] < entry.length - 2) {
                    byte entryType = entry[0];
                    // Byte 0 decides what the entry drives: 1 moves the camera and enters cutscene
                    // mode, 2 and 3 bind an actor; any other type has no actor, so actor commands
                    // in it do nothing.
                    switch (entryType) {
                        case 1:
                            GameScreen.mode = GameEngine.MODE_CUTSCENE;
                            enteredCutscene = true;
                            break;

                        case 2: {
                            int actorId = (entry[2] & 255) + ((entry[3] & 255) << 8);

                            if (target != null) {
                                a = target;
                            } else if (actorId >= 10000) {
                                for (int k = 0; k < Actor.waveActorCount; k++) {
                                    Actor waveActor;
                                    if ((waveActor = Actor.waveActors[k]) != null && waveActor.spawnId == actorId) {
                                        a = waveActor;
                                    }
                                }

                                if (a == null) {
                                    for (int o = 0; o < GameScreen.actorCount; o++) {
                                        Actor ar;
                                        if ((ar = GameScreen.actors[o]) != null && ar.spawnId == actorId) {
                                            a = ar;
                                        }
                                    }
                                }
                            } else {
                                a = GameEngine.findActor(actorId);
                            }

                            // At time 0 the bound actor's two lowest flag bits are cleared (-4 is
                            // ~3).
                            if (current == 0 && a != null) {
                                a.flags &= -4;
                            }

                            break;
                        }

                        case 3: {
                            // The key packs the signed 16-bit id into the high half, the script
                            // index into bits 8 to 15 and the entry index into the low byte: id 5,
                            // script 2, entry 1 gives 327680 + 512 + 1 = 328193.
                            int actorKey = ((short) ((entry[2] & 255) + ((entry[3] & 255) << 8))) << 16;
                            actorKey += scriptId << 8;
                            actorKey += i;

                            if (target != null) {
                                a = target;
                            } else {
                                a = GameEngine.findActor(actorKey);
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    int pos = positions[i];
                    int x = 0;
                    int y = 0;
                    short moveEnd = -1;
                    // Each step starts with a 2-byte little-endian step time, then a one-byte
                    // command count, then the commands; the time is read as a short, so values
                    // above 32767 come out negative.
                    short stepTime = (short) ((entry[pos] & 255) + ((entry[pos + 1] & 255) << 8));

                    pos += 2;
                    byte commandCount = entry[pos++];
                    for (int c = 0; c < commandCount; c++) {
                        byte op;
                        // Ops of 100 and above go to executeExtended, which returns the argument
                        // size, so the cursor skips those bytes whether or not the command acted.
                        if ((op = entry[pos++]) >= 100) {
                            pos += executeExtended(op, entry, pos, current, stepTime);

                            // At its step time op 110 leaves advance before the cursor is saved;
                            // the next call replays the step with current past stepTime, reapplies
                            // its animation and flag ops, and only then moves the cursor on.
                            if (op == 110 && current == stepTime) {
                                return;
                            }
                            continue;
                        }
                        switch (op) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41: {
                                // Move ops carry a signed X and Y; the target is only recorded
                                // while the step time has not passed, and moveEnd then asks for
                                // interpolation after the command loop.
                                short destX = (short) ((entry[pos] & 255) + ((entry[pos + 1] & 255) << 8));
                                pos += 2;
                                short destY = (short) ((entry[pos] & 255) + ((entry[pos + 1] & 255) << 8));
                                pos += 2;

                                if (current <= stepTime) {
                                    x = destX;
                                    y = destY;
                                    if (op == 12) {
                                        x -= 120;
                                        y -= 160;
                                    }

                                    // Ops 11 and 12 clamp the target to the ranges in
                                    // mapDimensions 7 to 10; ops 21, 31 and 41 use the raw
                                    // coordinates.
                                    if (op == 11 || op == 12) {
                                        x = ShopLogic.clampValue(x, GameScreen.mapDimensions[7], GameScreen.mapDimensions[8]);
                                        y = ShopLogic.clampValue(y, GameScreen.mapDimensions[9], GameScreen.mapDimensions[10]);
                                    }

                                    moveEnd = stepTime;
                                }
                                continue;
                            }

                            case 22:
                            case 32:
                            case 42:
                                // Applied on the first call where current reaches or passes the
                                // step time; the cursor moves on in that same call, so the
                                // animation is normally set once.
                                if (stepTime <= current) {
                                    short anim = MathUtil.readShort(entry, pos);

                                    if (a != null) {
                                        a.setAnim(anim, -1);
                                        if (a.sprite != null) {
                                            a.sprite.delay = Animation.TICK;
                                        }
                                    }
                                }
                                pos += 2;
                                continue;

                            case 23:
                            case 43:
                                if (stepTime <= current) {
                                    // A 4-byte little-endian mask that is ORed into the actor's
                                    // flags, after which syncFlip runs.
                                    int bits = (entry[pos] & 255) + ((entry[pos + 1] & 255) << 8) + ((entry[pos + 2] & 255) << 16) + ((entry[pos + 3] & 255) << 24);

                                    if (a != null) {
                                        a.flags |= bits;
                                        a.syncFlip();
                                    }
                                }
                                pos += 4;
                                continue;

                            case 24:
                            case 44:
                                if (stepTime <= current) {
                                    // The 4-byte mask is cleared from the flags; the bytes are
                                    // skipped even when no actor is bound.
                                    int bits = (entry[pos] & 255) + ((entry[pos + 1] & 255) << 8) + ((entry[pos + 2] & 255) << 16) + ((entry[pos + 3] & 255) << 24);

                                    if (a != null) {
                                        a.flags &= ~bits;
                                    }
                                }

                                pos += 4;
                                continue;

                            case 25: {
                                // Both arguments are always consumed, but executeSpecial runs only
                                // on the exact step time, so a step reached late skips it.
                                int mode = (entry[pos] & 255) + ((entry[pos + 1] & 255) << 8);
                                pos += 2;
                                int value = (entry[pos] & 255) + ((entry[pos + 1] & 255) << 8);
                                pos += 2;

                                if (stepTime == current) {
                                    if (a != null) {
                                        executeSpecial(a, mode, value);
                                    }
                                }
                                continue;
                            }

                            case 34:
                            case 35:
                            case 36: {
                                // When target or the looked-up actor exists, commandActor is set,
                                // and the shared code below reads the arguments but then clears
                                // commandActor instead of running the command; with no actor
                                // found, the command runs as for ops 37 to 39.
                                int actorId = (entry[pos] & 255) + ((entry[pos + 1] & 255) << 8);
                                pos += 2;
                                if (target != null) {
                                    commandActor = target;
                                } else {
                                    commandActor = GameEngine.findActor(actorId);
                                }
                                break;
                            }

                            case 37:
                            case 38:
                            case 39:
                                break;

                            default:
                                continue;
                        }

                        // Ops 34 and 37 give 1 argument, 35 and 38 give 2, 36 and 39 give 3, e.g.
                        // (38 - 34) % 3 + 1 = 2; the first argument is the command number.
                        int count = (op - 34) % 3 + 1;
                        int arg2 = -1;
                        int arg1 = -1;
                        int command = -1;

                        if (count >= 1) {
                            command = (entry[pos] & 255) + ((entry[pos + 1] & 255) << 8);
                            pos += 2;
                        }

                        if (count >= 2) {
                            arg1 = (entry[pos] & 255) + ((entry[pos + 1] & 255) << 8);
                            pos += 2;
                        }

                        if (count >= 3) {
                            arg2 = (entry[pos] & 255) + ((entry[pos + 1] & 255) << 8);
                            pos += 2;
                        }

                        if (commandActor != null) {
                            commandActor = null;
                        } else if (current <= stepTime && count == 3 && command == 8) {
                            a = GameEngine.findActor(arg1);
                            int w = stepTime - current + 1;

                            if (a != null && a.type == 0) {
                                a.stats[32] += (arg2 - a.stats[32]) / w;
                            } else if (a != null && a.type == 4) {
                                a.stats[4] += (arg2 - a.stats[4]) / w;
                            }
                        } else if (stepTime == current) {
                            executeCommand(command, arg1, arg2, count);
                            // Command 2 with arg1 of 0 or less has replaced the main runner,
                            // possibly this one, so advance stops here without touching any more
                            // state.
                            if (command == 2 && arg1 <= 0 && count == 3) {
                                return;
                            }
                        }
                    }

                    // The cursor is saved past this step once current reaches or passes stepTime;
                    // earlier calls keep re-reading the same step so its moves keep interpolating.
                    if (stepTime == current) {
                        positions[i] = pos;
                    } else if (stepTime < current) {
                        positions[i] = pos;
                    }

                    if (positions[i] < entry.length - 2) {
                        complete = false;
                    }

                    // Moves a share of the remaining distance, dividing by the steps left: camera
                    // at 0, target 100, moveEnd 3 and current 0 give 100 / 4 = 25, then 75 / 3 =
                    // 25, and at moveEnd the divisor is 1 so the target is reached. Actor
                    // coordinates carry 8 fractional bits, hence the shifts.
                    if (moveEnd >= 0) {
                        if (entryType == 1) {
                            int camX = GameScreen.cameraX + (x - GameScreen.cameraX) / (moveEnd - current + 1);
                            int camY = GameScreen.cameraY + (y - GameScreen.cameraY) / (moveEnd - current + 1);
                            GameEngine.setCamera(ShopLogic.clampValue(camX, GameScreen.cameraBounds[0], GameScreen.cameraBounds[2]), ShopLogic.clampValue(camY, GameScreen.cameraBounds[1], GameScreen.cameraBounds[3]));
                        } else if (a != null) {
                            int stepX = (x - (a.x >> 8)) / (moveEnd - current + 1);
                            int stepY = (y - (a.y >> 8)) / (moveEnd - current + 1);
                            a.x += stepX << 8;
                            a.y += stepY << 8;
                        }
                    }

                }
            }
            // When restart is set, stop reloads the script rather than ending it.
            if (complete) {
                stop();
            }

            // The queued script replaces this one in place, with no target; whatever stop just did
            // to positions is overwritten by initScript.
            if (pendingScript != -1) {
                stop();
                initScript(pendingScript, null);
                resume();
            }

        }
    }

    /**
     * Dispatches first on the argument count and then on the command number; command numbers with
     * no case do nothing.
     */
    private void executeCommand(int command, int arg1, int arg2, int count) {
        Actor a;

        if (count == 1) {

            switch (command) {
                case 1:
                    restart = true;
                    return;

                case 2:
                    // Only the main runner also stops the player's movement.
                    GameScreen.curtainTop = 0;
                    GameScreen.curtainSpeed = 4;
                    if (GameScreen.scriptRunner != null && GameScreen.scriptRunner == this) {
                        GameScreen.player.dx = 0;
                        GameScreen.player.dy = 0;
                    }
                    break;

                case 3:
                    GameScreen.curtainTop = 22;
                    GameScreen.curtainSpeed = -4;
                    return;

                case 4:
                    // Drops the attacker and the carrier and puts the game back into play mode
                    // before restarting the player.
                    GameScreen.player.attacker = null;
                    GameScreen.player.setCarrier(null, false);
                    GameScreen.mode = GameEngine.MODE_PLAY;
                    GameScreen.player.restart();
                    return;

                case 5:
                    GameScreen.startFade(16);
                    return;

                case 6:
                    GameScreen.endFade(16);
                    return;

                case 8:
                    // Resets the session, unlocks the next stage and marks the shop as unlocked.
                    ShopLogic.resetSession();
                    ShopLogic.unlockNextStage();
                    GameScreen.shopUnlocked = true;
                    return;

                case 9:
                    ShopLogic.resetSession();
                    return;

                case 10:
                    toggled = !toggled;
                    return;
                case 12:
                    // Enables the soft-key skip handled at the top of advance.
                    hasPending = true;
                    return;

                case 24:
                    GameScreen.holdTimer = 0;
                    return;

                case 30:
                    GameScreen.player.setHeroState(2);
                    break;
            }
            return;
        } else if (count == 2) {
            switch (command) {
                case 1:
                    // arg1 from 0 to 5 selects a game mode; any other value leaves the mode
                    // unchanged.
                    if (arg1 == 0) {
                        GameScreen.mode = GameEngine.MODE_IDLE;
                    } else if (arg1 == 1) {
                        GameScreen.mode = GameEngine.MODE_PLAY;
                    } else if (arg1 == 2) {
                        GameScreen.mode = GameEngine.MODE_DIALOG;
                    } else if (arg1 == 3) {
                        GameScreen.mode = GameEngine.MODE_EVENT;
                    } else if (arg1 == 4) {
                        GameScreen.mode = GameEngine.MODE_ENDING;
                    } else if (arg1 == 5) {
                        GameScreen.mode = GameEngine.MODE_CUTSCENE;
                    }
                    return;

                case 21:
                    // Only actors of type 1 are switched to object state 5.
                    if ((a = GameEngine.findActor(arg1)) != null) {
                        if (a.type == 1) {
                            ObjectLogic.setObjectState(a, 5);
                            return;
                        }
                    }
                    break;

                case 23: {
                    // The value is stored only while savedFlagA and sfxOn are both set and arg1 is
                    // positive.
                    if (GameScreen.savedFlagA && GameScreen.sfxOn && arg1 > 0) {
                        GameScreen.lastValue = arg1;
                    }
                    return;
                }

                case 25:
                    ShopLogic.trackObject(arg1);
                    return;

                case 26:
                    ShopLogic.addActiveObject(arg1);
                    return;

                case 27:
                    GameScreen.stats[4] = arg1;
                    return;

                case 28: {
                    if (GameEngine.isHeld() && arg1 >= 0) {
                        GameScreen.stats[5] = arg1;
                    }
                    return;
                }

                case 31: {
                    // The timer is written only in timed, busy or locked modes.
                    if (GameEngine.isTimedMode()
                        || GameEngine.isBusy()
                        || GameEngine.isLocked()) {
                        GameScreen.timerValue = arg1;
                    }
                    return;
                }

                case 32:
                    return;

                case 33:
                    return;

                case 34:
                    // Skipped while the screen is frozen.
                    if (!GameScreen.frozen && (a = GameEngine.findActor(arg1)) != null) {
                        a.activate();
                    }
                    break;
            }
            return;
        } else if (count == 3) {
            switch (command) {
                case 0:
                    // Command 0 has no effect in any state; the waiting check only chooses between
                    // return and break.
                    if (waiting) {
                        return;
                    }
                    break;

                case 2:
                    // arg1 of 0 or less means the main runner: it is stopped and discarded, and
                    // for a positive arg2 a fresh runner is started on that script id, keeping the
                    // old waiting flag.
                    if (arg1 <= 0) {
                        boolean wasWaiting = this.waiting;
                        boolean wasCutscene = false;
                        if (GameScreen.mode == GameEngine.MODE_CUTSCENE) {
                            wasCutscene = true;
                        }

                        if (GameScreen.scriptRunner != null) {
                            GameScreen.scriptRunner.stop();
                            GameScreen.scriptRunner = null;
                        }

                        if (arg2 > 0) {
                            GameScreen.scriptRunner = new ScriptRunner();
                            int idx = findScriptIndex(arg2);
                            GameScreen.scriptRunner.initScript(idx, null);
                            GameScreen.scriptRunner.resume();
                            GameScreen.scriptRunner.waiting = wasWaiting;
                            // stop on the old runner may have switched the mode back to play, so
                            // cutscene mode is restored here.
                            if (wasCutscene) {
                                GameScreen.mode = GameEngine.MODE_CUTSCENE;
                            }
                            return;
                        }
                        break;
                    }

                    // Otherwise arg1 names an actor: a different runner it holds is stopped, a
                    // missing one is created, and arg2 of 0 or less detaches the runner
                    // altogether.
                    if ((a = GameEngine.findActor(arg1)) != null) {
                        if (a.actorScript != null) {
                            if (a.actorScript != this) {
                                a.actorScript.stop();
                            }
                        } else {
                            a.actorScript = new ScriptRunner();
                        }

                        if (arg2 > 0) {
                            int idx = findScriptIndex(arg2);

                            // This runner is still inside advance, so the switch is deferred
                            // through pendingScript instead of reinitialising it mid-loop.
                            if (a.actorScript == this) {
                                pendingScript = idx;
                                return;
                            }
                            a.actorScript.initScript(idx, null);
                            a.actorScript.resume();
                            return;
                        }
                        a.actorScript = null;
                        return;
                    }
                    break;

                case 4:
                    Actor.markerX = arg1;
                    Actor.markerY = arg2;
                    return;

                case 6:
                    if (GameEngine.isPlayerReady()) {
                        GameScreen.player.setSlotAmmo(arg1, arg2);
                        return;
                    }
                    break;

                case 7:
                    if (GameEngine.isPlayerReady()) {
                        GameScreen.player.setSlotReserve(arg1, arg2);
                        return;
                    }
                    break;

                case 10: {
                    // Seconds to milliseconds, e.g. 30 gives 30000; while paused, busy or held the
                    // value is also queued in pendingBossTimer.
                    int millis = arg1 * 1000;
                    Actor.bossTimer = millis;

                    if (GameScreen.paused || GameEngine.isBusy() || GameEngine.isHeld()) {
                        GameScreen.pendingBossTimer = millis;
                    }
                    return;
                }

                case 11:
                    return;

                case 13:
                    if (GameEngine.isPlayerReady()) {
                        // Arguments are read as unsigned 16-bit values, so 65535 is how a script
                        // writes -1.
                        if (arg1 == 65535) {
                            arg1 = -1;
                        }

                        GameScreen.player.selectSlot(arg1);
                        // With no held item, the current slot is filled into the slot that already
                        // holds it or else into a free slot.
                        if (!GameScreen.player.hasHeldItem()) {
                            int slot = GameScreen.player.findSlotOf(GameScreen.player.getCurrentSlot());
                            if (slot == -1) {
                                slot = GameScreen.player.findFreeSlot();
                            }
                            GameScreen.player.fillSlot(GameScreen.player.getCurrentSlot(), slot);
                        }
                        GameScreen.player.restart();
                        return;
                    }
                    break;

                case 18:
                    return;

                case 19: {
                    ObjectSpawn spawn = ObjectLogic.findObjectById(arg1);
                    if (spawn != null) {
                        spawn.value = arg2;
                        return;
                    }
                    break;
                }

                case 20: {
                    ObjectSpawn spawn = ObjectLogic.findObjectById(arg1);

                    // Find the index of the pending entry with this spawn id.
                    int spawnId = arg1;
                    int index = -1;
                    if (spawnId >= 0) {
                        // Stops at the first spawn point with this id; index stays -1 when none
                        // matches.
                        for (int n = 0; n < Actor.spawnPointCount; n++) {
                            if (Actor.spawnPoints[n] != null && (Actor.spawnPoints[n]).id == spawnId) {
                                index = n;
                                break;
                            }
                        }
                    }

                    if (spawn != null) {
                        spawn.value = -1;
                        Actor.spawnPoints[index] = null;
                        return;
                    }
                    break;
                }

                case 21:
                    if (GameEngine.isPlayerReady()) {
                        if (arg1 == 65535) {
                            arg1 = -1;
                        }
                        GameScreen.player.setPerk(arg1);
                        return;
                    }
                    break;

                case 30: {
                    int altId = arg2;
                    // Either field becomes null when findObjectById finds no object for its id.
                    GameScreen.spawnMain = ObjectLogic.findObjectById(arg1);
                    GameScreen.spawnAlt = ObjectLogic.findObjectById(altId);
                    return;
                }

                case 31: {
                    int pickCount = arg2;
                    int actorId = arg1;

                    // Collects actor arg1 into a queue of up to 20 entries, without duplicates,
                    // while shuffle or locked mode is on; once the queue holds at least pickCount
                    // entries, pickCount of them are drawn at random, the rest are removed, and
                    // queueDirty then blocks further calls. With 3 queued and pickCount 2, two
                    // stay active and one is removed.
                    if (arg1 >= 0 && (GameEngine.isShuffleMode() || GameEngine.isLocked()) && !GameScreen.queueDirty) {
                        if (GameScreen.queue == null) {
                            GameScreen.queue = new Actor[20];
                            GameScreen.queueCount = 0;
                            GameScreen.queueIndex = 0;
                            GameScreen.queueDirty = false;
                        }

                        if (GameScreen.queueCount < 20) {
                            Actor r = GameEngine.findActor(actorId);
                            boolean found = false;
                            if (r != null) {
                                for (int m = 0; m < GameScreen.queueCount; m++) {
                                    if (GameScreen.queue[m] == r) {
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) {
                                    GameScreen.queue[GameScreen.queueCount++] = r;
                                }
                            }

                            if (pickCount > 0 && pickCount <= GameScreen.queueCount) {
                                Actor[] temp = new Actor[pickCount];
                                int picked = 0;
                                while (picked < pickCount) {
                                    // Each draw takes the entry out of the queue, so no entry is
                                    // picked twice.
                                    int m = MathUtil.random(0, GameScreen.queueCount);
                                    temp[picked++] = GameScreen.queue[m];

                                    GameScreen.queue[m] = null; // 'delete' the element at index m
                                    int n = 0;

                                    // Compact the remaining entries to the front of the queue.
                                    for (int p = 0; p < GameScreen.queueCount; p++) {
                                        if (GameScreen.queue[p] != null) {
                                            GameScreen.queue[n++] = GameScreen.queue[p];
                                        }
                                    }
                                    // Compaction has moved the survivors to the front, so the last
                                    // old slot is left out by shrinking the count.
                                    GameScreen.queueCount--;
                                }

                                // Remove every entry that was not picked.
                                for (int q = 0; q < GameScreen.queueCount; q++) {
                                    GameScreen.queue[q].remove();
                                    GameScreen.queue[q] = null;
                                }
                                GameScreen.queueCount = 0;

                                // Activate the picked entries and put them back into the queue.
                                for (int q = 0; q < picked; q++) {
                                    temp[q].activate();
                                    GameScreen.queue[q] = temp[q];
                                    GameScreen.queueCount++;
                                }

                                // Later calls of this command are ignored until other code clears
                                // queueDirty.
                                GameScreen.queueDirty = true;

                            }

                        }
                        break;
                    }

                    return;
                }
            }
        }
    }

    /**
     * Returns the argument size from ShopLogic.getCommandArgSize in every case so advance can skip
     * the bytes; since pendingIndex always stays -1, commands act only on the call where current
     * equals stepTime.
     */
    private int executeExtended(int cmd, byte[] data, int pos, int current, int stepTime) {
        Actor actor = null;
        int size = ShopLogic.getCommandArgSize(cmd);

        if (this.pendingIndex >= 0 && cmd == 110 || current == stepTime) {
            switch (cmd) {
                case 100:
                    // Reads the actor id, mode and value as signed shorts and applies
                    // executeSpecial when the actor exists.
                    short objId = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                    pos += 2;
                    short arg1 = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                    pos += 2;
                    short arg2 = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                    if ((actor = GameEngine.findActor(objId)) != null) {
                        executeSpecial(actor, arg1, arg2);
                    }
                    break;

                case 102:
                    short effectActorId = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                    pos += 2;
                    // One byte between the actor id and the three effect arguments is skipped.
                    pos++;
                    short effectArg1 = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                    pos += 2;
                    short effectArg2 = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                    pos += 2;
                    short effectArg3 = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                    // With no such actor the screen-wide effect is released and cleared, and a new
                    // one is created only when the runner is not in waiting; an existing actor's
                    // effect is always replaced.
                    if ((actor = GameEngine.findActor(effectActorId)) == null) {
                        if (GameScreen.activeEffect != null) {
                            GameScreen.activeEffect.release();
                            Effect.clearAll();
                            GameScreen.activeEffect = null;
                        }

                        if (!this.waiting) {
                            GameScreen.activeEffect = new Effect();
                            GameScreen.activeEffect.init(GameScreen.sprites[3], effectArg1, effectArg2, effectArg3);
                        }
                    } else {
                        if (actor.effect != null) {
                            actor.effect.release();
                            actor.effect = null;
                        }

                        actor.effect = new Effect();
                        actor.effect.init(GameScreen.sprites[3], effectArg1, effectArg2, effectArg3);
                    }
                    break;

                case 114:
                    if (!this.waiting) {
                        GameScreen.playSoundEffect((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                    }
                    break;

                case 115:
                    int stateA = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
                    pos += 2;
                    int stateB = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
                    pos += 2;
                    int stateC = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
                    // The second and third values are passed in swapped order.
                    ShopLogic.setScreenState(stateA, stateC, stateB);
                    break;

                case 116:
                    if (!this.waiting) {
                        GameScreen.playSound((data[pos] & 255) + ((data[pos + 1] & 255) << 8), 0);
                    }
                    break;
            }
        }

        return size;
    }

    /**
     * Applies one special action to an actor; mode values without a case do nothing.
     */
    private static void executeSpecial(Actor actor, int mode, int value) {
        switch (mode) {
            case 0:
                if (value >= 0) {
                    actor.setDrawLayer(value);
                    return;
                }
                break;

            case 1:
                // Values 0, 1 and 3 toggle flags 2048, 16 and 64; value 2 activates the actor when
                // flag 32 is set, setting skipCount first, and otherwise deactivates it.
                switch (value) {
                    case 0:
                        if (actor.hasFlag(2048)) {
                            ObjectLogic.clearFlag(actor, 2048);
                        } else {
                            ObjectLogic.setFlag(actor, 2048);
                        }
                        break;
                    case 1:
                        if (actor.hasFlag(16)) {
                            ObjectLogic.clearFlag(actor, 16);
                        } else {
                            ObjectLogic.setFlag(actor, 16);
                        }
                        break;
                    case 2:
                        if (actor.hasFlag(32)) {
                            Actor.skipCount = true;
                            actor.activate();
                        } else {
                            actor.deactivate();
                        }
                        break;
                    case 3:
                        if (actor.hasFlag(64)) {
                            ObjectLogic.clearFlag(actor, 64);
                        } else {
                            ObjectLogic.setFlag(actor, 64);
                        }
                        break;
                    case 4:
                        actor.activate();
                        ObjectLogic.setFlag(actor, 12);
                        break;
                }
                // Runs for every value of mode 1, including values with no case.
                ShopLogic.applyBonusTo(actor);
                break;

            case 2:
                // The actor is also taken out of ShopLogic's active list.
                actor.remove();
                ShopLogic.removeActive(actor);
                break;

            case 8:
                int animId = actor.currentAnim();

                // Clear the animation, then set the current one again.
                actor.setAnim(-1, 1);
                actor.setAnim(animId, 1);

                break;
        }
    }

}
