/**
 * Runs the game's scripted stages step by step. update dispatches on GameCanvas.currentStage, then
 * on GameCanvas.stageState as a sub-state, then on game.stageStep as a step counter. Each step
 * moves units, shows messages, opens or closes doors or changes items, then returns 0, 1 or 2.
 * Waiting steps compare one elapsed value, taken at the start of the call, against stepStartTime,
 * or they poll screenId, unit targets and unit actions, so update must be called again and again.
 * All state lives in the static GameCanvas set by the constructor, which must run first; the fade
 * helpers share fadeTimer, stepStartTime and mapLocked.
 */
public final class Controller {

    /**
     * Static, so every Controller instance shares this one reference, and each constructor call
     * replaces it for all of them. update and the fade helpers dereference it without a null
     * check, so calling them before any Controller has been constructed throws a
     * NullPointerException.
     */
    private static GameCanvas game;

    public Controller(GameCanvas game) {
        // Assigns the shared static field, not an instance field, so the canvas passed to the most
        // recent constructor is the one every instance drives.
        Controller.game = game;
    }

    /**
     * Turns the player unit to direction 3, clears its side's scripted flag and locks the map, then
     * starts fadeTimer at 1 for tickFadeOut.
     */
    private static void startFadeOut() {
        GameCanvas.setUnitDirection(game.playerState.unit, 3);
        game.playerState.scripted = false;
        game.mapLocked = true;

        // fadeTimer and stepStartTime are set together so that the first 100 ms interval
        // tickFadeOut measures starts at this call, not at whatever time an earlier step left in
        // stepStartTime.
        game.fadeTimer = 1;
        game.stepStartTime = game.clock;
    }

    /**
     * Meant to be polled once per update while a fade-out step waits. Each call made more than 100
     * ms after stepStartTime raises fadeTimer by one and restarts the interval. From the value 1
     * set by startFadeOut, seven such ticks (1 to 8) are needed. On the seventh, the map is
     * unlocked, fadeTimer is cleared and true is returned, so the fade lasts more than 700 ms.
     * Every other call returns false and changes nothing.
     */
    private static boolean tickFadeOut() {
        // The test is strict and each tick restarts the interval from the current clock. A call
        // that arrives 250 ms after the last tick still adds only one to fadeTimer, so the fade
        // can take longer than seven intervals but never less.
        if (game.clock - game.stepStartTime > 100L) {
            game.stepStartTime = game.clock;
            game.fadeTimer++;
            if (game.fadeTimer >= 8) {
                // mapLocked and fadeTimer are reset in the same call that returns true. When the
                // caller then repositions the unit, the map is already unlocked and the timer is
                // back at 0.
                game.mapLocked = false;
                game.fadeTimer = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Same as startFadeOut, except the unit faces direction 7 and fadeTimer starts at 13,
     * matching the check in tickFadeIn.
     */
    private static void startFadeIn() {
        GameCanvas.setUnitDirection(game.playerState.unit, 7);
        game.playerState.scripted = false;
        game.mapLocked = true;

        game.fadeTimer = 13;
        game.stepStartTime = game.clock;
    }

    /**
     * Starting from 13, the first interval longer than 100 ms raises fadeTimer to 14 and finishes
     * the phase. Only when fadeTimer was already 14 or more as ticking began does the second check
     * finish it, on the tick it reaches 20 or more.
     */
    private static boolean tickFadeIn() {
        // As in tickFadeOut, the interval restarts from the current clock on each tick. One late
        // call therefore counts as a single tick, however long the gap was.
        if (game.clock - game.stepStartTime > 100L) {
            game.stepStartTime = game.clock;
            game.fadeTimer++;
            if(game.fadeTimer == 14) {
                game.mapLocked = false;
                game.fadeTimer = 0;
                return true;
            }
            if(game.fadeTimer >= 20) {
                game.mapLocked = false;
                game.fadeTimer = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the unit's tile coordinates only; movement is not considered.
     */
    private static boolean isAt(Unit unit, int x, int y) {
        if (unit.tileX == x && unit.tileY == y) {
            return true;
        }
        return false;
    }

    /**
     * Writes only tileX and tileY; action, targets, active flag and screen position stay as they
     * were. Callers that need more, such as stages 150 and 160, set active and call rebuildMap,
     * setOrigin and centerOnUnit themselves. The int arguments are narrowed to byte, so values
     * outside -128 to 127 wrap; for example, 130 becomes -126.
     */
    private static void setPosition(Unit unit, int x, int y) {
        unit.tileX = (byte) x;
        unit.tileY = (byte) y;
    }

    /**
     * Runs one step of the scripted sequence for GameCanvas.currentStage, using stageState as the
     * sub-state and stageStep as the step counter. Returns 0 for a stage it does not handle and for
     * the unhandled sub-states of most stages, 1 for a normal step and 2 from a few steps such as
     * setup, completion or an already filled key slot.
     */
    public final int update() {
        // Both start at 0 and only the key slot code sets them. slotDoor is declared before the
        // stage switch so that the key slot removal switch after it can use the same variable.
        int keyPart = 0;
        int slotDoor = 0;
        // elapsed is taken once, before any step resets stepStartTime. A step that falls through
        // after resetting the timer still sees the old value within the same call.
        long elapsed = game.clock - game.stepStartTime;
        // The label lets the sub-state default of stage 172 leave this switch with break
        // stageSwitch and reach the key slot removal switch below. The plain break of stages 220,
        // 230 and 240 reaches it the same way. Every other stage returns from inside this switch.
        stageSwitch:
        switch (GameCanvas.currentStage) {
            // Stage 0 makes sideA the played side, parks sideB and shows two messages. It returns
            // 1 in sub-states 0 and 1 and 0 for any other sub-state.
            case 0: {
                switch (GameCanvas.stageState) {
                    case 0:
                        GameCanvas.playSound(0);
                        // playerState and otherSide are assigned before centerOnUnit reads
                        // playerState.unit. activeSideId 1 matches the id that switchSide(1) uses
                        // elsewhere to hand control to sideA.
                        game.playerState = game.sideA;
                        game.otherSide = game.sideB;
                        game.activeSideId = 1;

                        game.centerOnUnit(game.playerState.unit, true);
                        game.showMessage(3, 0, GameCanvas.getString(47), 0);
                        // Only sideB's tile changes here, to 1,0; its active flag and its side
                        // fields are left as they are.
                        setPosition(game.sideB.unit, 1, 0);
                        game.stageStep = 0;
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1:
                        // Step 0 falls into step 1 in the same call once it has shown message 48.
                        // Whether step 1 then also calls advancePhase(true) on that call depends
                        // on the value screenId has after showMessage returns.
                        switch (game.stageStep) {
                            case 0:
                                // Most message steps in this method use this pattern: while
                                // screenId is 131 the step does nothing and update returns 1, and
                                // the step goes on only on a call where screenId has some other
                                // value.
                                if (GameCanvas.screenId != 131) {
                                    game.showMessage(3, 0, GameCanvas.getString(48), 0);
                                    game.stageStep++;
                                }
                                // fall through;
                            case 1:
                                if (GameCanvas.screenId != 131) {
                                    GameCanvas.advancePhase(true);
                                }
                                // fall through;
                            default:
                                return 1;
                        }
                    default:
                        return 0;
                }
            }
            // Stage 10 runs steps 0 to 27 in sub-state 1. sideA walks twice, sideB and
            // scriptedEnemy arrive, held items and weapons change, scriptedEnemy gets action 3
            // with energy 0, and a run of messages plays. The stage ends with the follow camera
            // and the HUD switched on.
            case 10: {
                switch (GameCanvas.stageState) {
                    case 0:
                        // Sub-state 0 spawns three units, keeps the second one in scriptedEnemy
                        // under script with action 0, and sends sideA toward 27,43. stageStep is
                        // reset before advancePhase(false), so the numbered steps begin at 0.
                        game.allocUnit(0, 29, 47, 3);
                        game.scriptedEnemy = game.allocUnit(2, 25, 37, 3);
                        game.setUnitAction(game.scriptedEnemy, 0);
                        game.scriptedEnemy.scripted = true;
                        game.moveActorTo(game.sideA.unit, 27, 43);
                        game.stageStep = 0;
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1: {
                        switch (game.stageStep) {
                            case 0:
                                // sideA must stand exactly on the target tile in an action that
                                // does not step (isStepping false); being on the tile in the middle
                                // of a walk is not enough.
                                if (!GameCanvas.isStepping(game.sideA.unit) && isAt(game.sideA.unit, 27, 43)) {
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 1:
                                // Waits more than one second after stepStartTime was reset on
                                // reaching the tile.
                                if (elapsed > 1000L) {
                                    game.stageStep++;
                                    game.showMessage(0, 0, GameCanvas.getString(49), 0);
                                }
                                break;
                            case 2:
                                // Steps that restart stepStartTime as they advance, like this one,
                                // set the start point for the next step's elapsed test (step 3
                                // here). Without that restart, the next wait would count from an
                                // older time and could pass on its first call.
                                if (GameCanvas.screenId != 131) {
                                    GameCanvas.setUnitDirection(game.sideA.unit, 1);
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 3:
                                // After more than a second from step 2's restart, sideA is sent on
                                // to 25,40. Step 4 then waits for it to stand there and no longer
                                // be stepping before turning it to direction 3.
                                if (elapsed > 1000L) {
                                    game.moveActorTo(game.sideA.unit, 25, 40);
                                    game.stageStep++;
                                }
                                break;
                            case 4:
                                // Message 50 and sound 1 start in the same call in which sideA
                                // turns. Step 5 then waits for screenId to leave 131 before
                                // starting the half-second timer for step 6.
                                if (!GameCanvas.isStepping(game.sideA.unit) && isAt(game.sideA.unit, 25, 40)) {
                                    game.stageStep++;
                                    GameCanvas.setUnitDirection(game.sideA.unit, 3);
                                    game.showMessage(0, 0, GameCanvas.getString(50), 0);
                                    GameCanvas.playSound(1);
                                }
                                break;
                            case 5:
                                if (GameCanvas.screenId != 131) {
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 6:
                                // Step 6 restarts the timer in the same call in which it spawns
                                // the next unit. Step 7's one-second wait before scriptedEnemy
                                // gets action 1 therefore counts from that spawn, not from step 5.
                                if (elapsed > 500L) {
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                    GameCanvas.setUnitDirection(game.scriptedEnemy, 7);
                                    game.allocUnit(1, 30, 47, 3);
                                    game.sideB.scripted = true;
                                    // sideB walks holding nothing (heldItem Byte.MAX_VALUE) and is
                                    // given held sprite 6 once it arrives, in step 9.
                                    game.sideB.unit.heldItem = Byte.MAX_VALUE;
                                    game.moveActorTo(game.sideB.unit, 25, 42);
                                }
                                break;
                            case 7:
                                if (elapsed > 1000L) {
                                    game.stageStep++;
                                    game.setUnitAction(game.scriptedEnemy, 1);
                                }
                                break;
                            case 8:
                                // Waits for scriptedEnemy, not a side unit, to reach 25,38 after
                                // its action was set to 1.
                                if (isAt(game.scriptedEnemy, 25, 38)) {
                                    game.stageStep++;
                                    game.showMessage(0, 0, GameCanvas.getString(51), 0);
                                }
                                break;
                            case 9:
                                // sideB must have stopped exactly on 25,42. Only then is it
                                // released, turned to 3 and given action 9, while sideA turns to
                                // 7. heldItem 6 is written after selectWeapon(1, 2), so 6 is the
                                // value left in place whatever selectWeapon may write.
                                if (!GameCanvas.isStepping(game.sideB.unit) && isAt(game.sideB.unit, 25, 42)) {
                                    GameCanvas.setUnitDirection(game.sideB.unit, 3);
                                    game.sideB.scripted = false;
                                    game.selectWeapon(1, 2);
                                    game.sideB.unit.heldItem = 6;
                                    game.setUnitAction(game.sideB.unit, 9);
                                    game.stageStep++;
                                    GameCanvas.setUnitDirection(game.sideA.unit, 7);
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 10:
                                if (elapsed > 500L) {
                                    // The same order holds for sideA: heldItem is set to
                                    // Byte.MAX_VALUE after selectWeapon(Byte.MAX_VALUE, 1), then
                                    // action 11 is set and message 52 starts.
                                    game.selectWeapon(Byte.MAX_VALUE, 1);
                                    game.sideA.unit.heldItem = Byte.MAX_VALUE;
                                    game.setUnitAction(game.sideA.unit, 11);
                                    game.stageStep++;
                                    game.showMessage(0, 0, GameCanvas.getString(52), 0);
                                }
                                break;
                            case 11:
                                if (GameCanvas.screenId != 131) {
                                    game.stageStep++;
                                    game.showMessage(0, 1, GameCanvas.getString(53), 0);
                                }
                                break;
                            case 12:
                                if (GameCanvas.screenId != 131) {
                                    game.stageStep++;
                                    // A shakeTime of 100 and menu sound 5 start with the timer.
                                    // Step 13 waits more than 500 ms from this restart before
                                    // setting scriptedEnemy's action to 3 and its energy to 0.
                                    game.shakeTime = 100;
                                    game.stepStartTime = game.clock;
                                    game.playMenuSound(5);
                                }
                                break;
                            case 13:
                                if (elapsed > 500L) {
                                    game.setUnitAction(game.scriptedEnemy, 3);
                                    game.scriptedEnemy.energy = 0;
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 14:
                                // Steps 14 and 15 each wait more than a second from the previous
                                // restart. Step 14 puts both side units back to action 0 and turns
                                // sideA to 3; step 15 turns it to 7. Step 16 waits half a second
                                // more before message 54.
                                if (elapsed > 1000L) {
                                    game.setUnitAction(game.sideB.unit, 0);
                                    game.setUnitAction(game.sideA.unit, 0);
                                    GameCanvas.setUnitDirection(game.sideA.unit, 3);
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 15:
                                if (elapsed > 1000L) {
                                    GameCanvas.setUnitDirection(game.sideA.unit, 7);
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 16:
                                if (elapsed > 500L) {
                                    game.stageStep++;
                                    game.showMessage(0, 0, GameCanvas.getString(54), 0);
                                }
                                break;
                            case 17:
                                if (GameCanvas.screenId != 131) {
                                    game.stageStep++;
                                    game.moveActorTo(game.sideB.unit, 25, 41);
                                }
                                break;
                            case 18:
                                // Unlike steps 4 and 9, this wait does not test isStepping or the
                                // tile. It treats targetX and targetY both being -1 as the sign
                                // that sideB's move to 25,41 has ended.
                                if (game.sideB.unit.targetX == -1 && game.sideB.unit.targetY == -1) {
                                    game.stageStep++;
                                    game.showMessage(0, 0, GameCanvas.getString(55), 0);
                                }
                                break;
                            case 19:
                            // The string is shown before the increment, so steps 19 to 22 show
                            // strings 56 to 59.
                            case 20:
                            case 21:
                            case 22:
                                if (GameCanvas.screenId != 131) {
                                    game.showMessage(0, 1, GameCanvas.getString(56 + (game.stageStep - 19)), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 23:
                                if (GameCanvas.screenId != 131) {
                                    game.stageStep++;
                                    game.receiveItem(2);
                                }
                                break;
                            case 24:
                            case 25:
                            case 26:
                                if (GameCanvas.screenId != 131) {
                                    // Step 23 advances and calls receiveItem(2) once. Steps 24 to
                                    // 26 then show strings 60 to 62 with second argument 6; for
                                    // example, step 25 gives 60 + (25 - 24) = 61.
                                    game.showMessage(0, 6, GameCanvas.getString(60 + (game.stageStep - 24)), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 27:
                                if (GameCanvas.screenId != 131) {
                                    // Step 27 never increments stageStep. While screenId is 131 it
                                    // is simply retried; once it runs, followCamera is set before
                                    // advancePhase(true), and hudVisible is set just after it.
                                    GameCanvas.followCamera = true;
                                    GameCanvas.advancePhase(true);
                                    GameCanvas.hudVisible = true;
                                }
                                break;
                        }
                        return 1;
                    }
                    default:
                        return 0;
                }
            }
            case 20:
                // If itemUnit was allocated, only that unit is parked at 5,0. Otherwise all 25
                // slots are scanned for kind 5, so units[0..24] must all be non-null.
                if (game.itemUnit != null) {
                    setPosition(game.itemUnit, 5, 0);
                    game.itemUnit.active = false;
                } else {
                    for (int i = 0; i < 25; i++) {
                        if (game.units[i].kind == 5) {
                            setPosition(game.units[i], 5, 0);
                            game.units[i].active = false;
                        }
                    }
                }
                // advancePhase(true) runs after the parking above, and sideB's action is set to 0
                // in the same call. Stage 20 has no sub-states or steps and always returns 1.
                GameCanvas.advancePhase(true);
                game.setUnitAction(game.sideB.unit, 0);
                return 1;
            // Code entry: five letters
            case 40: {
                switch (GameCanvas.stageState) {
                    case 0:
                        // Once the code has been accepted, codeAccepted stays true and the entry is
                        // skipped.
                        if (game.codeAccepted) {
                            GameCanvas.advancePhase(true);
                            return 1;
                        }
                        // startCodeEntry receives prompt string 87, a short 0 and a length of 5,
                        // which matches the five characters checked in sub-state 1. The break then
                        // leads to the return 1 after the inner switch.
                        game.startCodeEntry(GameCanvas.getString(87), (short) 0, (byte) 5);
                        GameCanvas.advancePhase(false);
                        break;
                    case 1: {
                        // Sub-state 1 waits while screenId is 137 and then reads the entered code
                        // once. codeBuffer must hold at least five characters at that point, or
                        // charAt throws a StringIndexOutOfBoundsException.
                        if (GameCanvas.screenId != 137) {
                            if (game.codeBuffer.charAt(0) == 'R' && game.codeBuffer.charAt(1) == 'A'
                                    && game.codeBuffer.charAt(2) == 'V' && game.codeBuffer.charAt(3) == 'E'
                                    && game.codeBuffer.charAt(4) == 'N') {
                                // Marker 106's tileX and tileY index verticalWalls directly, so
                                // both must be valid indices. The wall entry is cleared and door
                                // 106 opened before rebuildBlockGrid runs, so the rebuilt grid
                                // reflects both changes.
                                game.verticalWalls[game.markers[106].tileX][game.markers[106].tileY] = -1;
                                game.codeAccepted = true;
                                game.weaponId = 0;
                                game.openDoor(106);
                                game.rebuildBlockGrid();
                                game.playMenuSound(4);
                            } else {
                                // A wrong code shows message 89 and leaves codeAccepted false, so
                                // the next entry into stage 40 prompts again. Both branches end
                                // with advancePhase(true).
                                game.showMessage(0, 2, GameCanvas.getString(89), 0);
                            }
                            GameCanvas.advancePhase(true);
                        }
                        return 1;
                    }
                    default:
                        // Any other sub-state also reaches the return 1 below, so stage 40 never
                        // returns 0.
                        break;
                }
                return 1;
            }
            case 50:
                switch (GameCanvas.stageState) {
                    case 0:
                        // refreshCellFlags runs before the spawn. scriptedEnemy goes to 29,30
                        // unless otherSide's unit stands there, in which case it takes 30,30, so
                        // the two do not start on the same tile.
                        game.refreshCellFlags();
                        if (game.otherSide.unit.tileX == 29 && game.otherSide.unit.tileY == 30) {
                            game.scriptedEnemy = game.allocUnit(2, 30, 30, 7);
                        } else {
                            game.scriptedEnemy = game.allocUnit(2, 29, 30, 7);
                        }
                        // processTurn runs once, after the spawn and before the camera centres on
                        // scriptedEnemy. This setup sub-state returns 2, not 1.
                        game.processTurn();
                        game.centerOnUnit(game.scriptedEnemy, true);
                        game.showMessage(0, 2, GameCanvas.getString(63), 0);
                        game.stageStep = 0;
                        GameCanvas.advancePhase(false);
                        return 2;
                    case 1: {
                        switch (game.stageStep) {
                            case 0:
                                // The camera is re-centred on scriptedEnemy on every call while
                                // screenId is 131. Once screenId changes, the camera goes back to
                                // the played unit in the same call.
                                game.centerOnUnit(game.scriptedEnemy, true);
                                if (GameCanvas.screenId != 131) {
                                    game.stageStep++;
                                    game.centerOnUnit(game.playerState.unit, true);
                                    // Jumps straight to sub-state 3 while stageStep stays at 1;
                                    // sub-state 3 then waits for scriptedEnemy to be dead (action
                                    // 4).
                                    GameCanvas.stageState = 3;
                                }
                                break;
                        }
                        return 1;
                    }
                    case 3:
                        // scriptedEnemy is read without a null check, so sub-state 0 must have
                        // allocated it. Every call returns 1 until its action is 4; the call that
                        // ends the stage returns 2.
                        if (game.scriptedEnemy.action == 4) {
                            GameCanvas.advancePhase(true);
                            return 2;
                        }
                        return 1;
                    default:
                        return 0;
                }
            case 70:
                switch (GameCanvas.stageState) {
                    case 0:
                        // Sub-state 0 allocates bonusActor and the two enemies that sub-state 3
                        // later polls. It then calls game.update(), the canvas's own update and
                        // not this method, before the steps begin at 0.
                        game.bonusActor = game.allocUnit(3, 33, 19, 1);
                        game.scriptedEnemy = game.allocUnit(2, 37, 21, 7);
                        game.secondEnemy = game.allocUnit(2, 27, 19, 1);
                        game.update();
                        game.stageStep = 0;
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1: {
                        switch (game.stageStep) {
                            case 0:
                                // Step 0 shows message 64 and advances without waiting. Step 1
                                // keeps the camera on bonusActor until screenId leaves 131, then
                                // hands over to sub-state 3 with stageStep still at 1.
                                game.centerOnUnit(game.bonusActor, true);
                                game.showMessage(0, 3, GameCanvas.getString(64), 0);
                                game.stageStep++;
                                break;
                            case 1:
                                game.centerOnUnit(game.bonusActor, true);
                                if (GameCanvas.screenId != 131) {
                                    game.centerOnUnit(game.playerState.unit, true);
                                    GameCanvas.stageState = 3;
                                }
                                break;
                            case 3:
                                // The partner is placed by the side being played: on the other
                                // cell of the pair 29,29 / 30,29 when the played side stands on its
                                // own cell (sideA 29,29, sideB 30,29); otherwise the partner is
                                // put on level 0 (mapIndex), made active and placed on that cell.
                                if (game.playerState == game.sideA) {
                                    if (isAt(game.sideA.unit, 29, 29)) {
                                        setPosition(game.sideB.unit, 30, 29);
                                    } else {
                                        game.sideB.mapIndex = 0;
                                        game.sideB.unit.active = true;
                                        setPosition(game.sideB.unit, 29, 29);
                                    }
                                } else if (isAt(game.sideB.unit, 30, 29)) {
                                    setPosition(game.sideA.unit, 29, 29);
                                } else {
                                    game.sideA.mapIndex = 0;
                                    game.sideA.unit.active = true;
                                    setPosition(game.sideA.unit, 30, 29);
                                }
                                // Both sides are put under script with nothing held before their
                                // moves are issued. Each side is released separately in the steps
                                // below once it arrives.
                                game.sideB.scripted = true;
                                game.sideB.unit.heldItem = Byte.MAX_VALUE;
                                game.sideA.scripted = true;
                                game.sideA.unit.heldItem = Byte.MAX_VALUE;
                                // sideA heads for whichever of columns 32 and 35 is nearer; no
                                // whole-tile column is equally far from both. For tileX 33 the
                                // distances are 1 and 2, giving 32,21. For 34 they are 2 and 1,
                                // giving 35,21.
                                if (Math.abs(game.sideA.unit.tileX - 32)
                                        < Math.abs(game.sideA.unit.tileX - 35)) {
                                    game.moveActorTo(game.sideA.unit, 32, 21);
                                } else {
                                    game.moveActorTo(game.sideA.unit, 35, 21);
                                }
                                game.moveActorTo(game.sideB.unit, 32, 24);
                                game.stageStep++;
                                break;
                            case 4:
                                // If side 2 (sideB) was active, control is switched to side 1 and
                                // the value 2 is kept in savedSideId, so step 19 can switch back.
                                if (game.activeSideId == 2) {
                                    game.switchSide(1);
                                    game.savedSideId = 2;
                                }
                                // The same sideB arrival check is repeated in steps 6, 7 and 8, so
                                // sideB is released whenever it stops on 32,24, whichever of those
                                // steps is current. The check keeps passing afterwards, so action
                                // 0 and direction 1 are set again on each later call.
                                if (!GameCanvas.isStepping(game.sideB.unit) && isAt(game.sideB.unit, 32, 24)) {
                                    game.sideB.scripted = false;
                                    game.setUnitAction(game.sideB.unit, 0);
                                    GameCanvas.setUnitDirection(game.sideB.unit, 1);
                                }
                                // Step 4 advances on sideA alone: it must not be stepping and its
                                // move must have ended. bonusActor is then sent to 39,24, and the
                                // timer for step 5's 250 ms wait starts.
                                if (!GameCanvas.isStepping(game.sideA.unit)
                                        && game.sideA.unit.targetX == -1 && game.sideA.unit.targetY == -1) {
                                    game.sideA.scripted = false;
                                    game.setUnitAction(game.sideA.unit, 0);
                                    GameCanvas.setUnitDirection(game.sideA.unit, 3);
                                    game.moveActorTo(game.bonusActor, 39, 24);
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 5:
                                if (elapsed > 250L) {
                                    game.showMessage(0, 0, GameCanvas.getString(65), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 6:
                                if (!GameCanvas.isStepping(game.sideB.unit) && isAt(game.sideB.unit, 32, 24)) {
                                    game.sideB.scripted = false;
                                    game.setUnitAction(game.sideB.unit, 0);
                                    GameCanvas.setUnitDirection(game.sideB.unit, 1);
                                }
                                if (GameCanvas.screenId != 131) {
                                    game.moveActorTo(game.sideA.unit, 33, 19);
                                    game.stageStep++;
                                }
                                break;
                            case 7:
                                if (!GameCanvas.isStepping(game.sideB.unit) && isAt(game.sideB.unit, 32, 24)) {
                                    game.sideB.scripted = false;
                                    game.setUnitAction(game.sideB.unit, 0);
                                    GameCanvas.setUnitDirection(game.sideB.unit, 1);
                                }
                                // Step 7 turns sideA by writing facing directly, not through
                                // setUnitDirection, once its move to 33,19 has ended.
                                if (game.sideA.unit.targetX == -1 && game.sideA.unit.targetY == -1) {
                                    game.sideA.unit.facing = 1;
                                    game.stageStep++;
                                }
                                break;
                            case 8:
                                if (!GameCanvas.isStepping(game.sideB.unit) && isAt(game.sideB.unit, 32, 24)) {
                                    game.sideB.scripted = false;
                                    game.setUnitAction(game.sideB.unit, 0);
                                    GameCanvas.setUnitDirection(game.sideB.unit, 1);
                                }
                                // Step 8 waits for bonusActor's first move to end. It then sends
                                // bonusActor on to 51,26 and sideA to 33,24, and step 9 waits for
                                // sideA's move.
                                if (game.bonusActor.targetX == -1 && game.bonusActor.targetY == -1) {
                                    game.moveActorTo(game.bonusActor, 51, 26);
                                    game.moveActorTo(game.sideA.unit, 33, 24);
                                    game.stageStep++;
                                }
                                break;
                            case 9:
                                if (game.sideA.unit.targetX == -1 && game.sideA.unit.targetY == -1) {
                                    game.sideA.unit.facing = 5;
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 10:
                                if (elapsed > 500L) {
                                    game.stageStep++;
                                    game.showMessage(0, 1, GameCanvas.getString(66), 0);
                                }
                                break;
                            case 11:
                                if (GameCanvas.screenId != 131) {
                                    game.stageStep++;
                                    GameCanvas.setUnitDirection(game.sideA.unit, 1);
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 12:
                                if (elapsed > 1000L) {
                                    game.stageStep++;
                                    game.showMessage(0, 0, GameCanvas.getString(67), 0);
                                }
                                break;
                            case 13:
                                if (GameCanvas.screenId != 131) {
                                    game.stageStep++;
                                    game.showMessage(0, 1, GameCanvas.getString(68), 0);
                                }
                                break;
                            case 14:
                                // Step 14 sets sideA's action to 1 and advances in the same call.
                                // Step 15 then waits until isStepping reports that sideA is no
                                // longer stepping.
                                game.setUnitAction(game.sideA.unit, 1);
                                game.stageStep++;
                                break;
                            case 15:
                                if (!GameCanvas.isStepping(game.sideA.unit)) {
                                    game.stageStep++;
                                    game.showMessage(0, 0, GameCanvas.getString(69), 0);
                                }
                                break;
                            case 16:
                                if (GameCanvas.screenId != 131) {
                                    game.stageStep++;
                                    game.showMessage(0, 0, GameCanvas.getString(70), 0);
                                }
                                break;
                            case 17:
                                if (GameCanvas.screenId != 131) {
                                    game.stageStep++;
                                    game.setUnitAction(game.sideB.unit, 1);
                                }
                                break;
                            case 18:
                                if (!GameCanvas.isStepping(game.sideB.unit)) {
                                    game.stageStep++;
                                    game.showMessage(0, 1, GameCanvas.getString(71), 0);
                                }
                                break;
                            case 19:
                                if (GameCanvas.screenId != 131) {
                                    // savedSideId is non-zero only if step 4 switched control away
                                    // from side 2. It is cleared after use, so a later pass does
                                    // not switch again.
                                    if (game.savedSideId != 0) {
                                        game.switchSide(game.savedSideId);
                                        game.savedSideId = 0;
                                    }
                                    // bonusActor is only deactivated; the field still refers to
                                    // the unit. Stages 180 and 800 assign a new unit to it with
                                    // allocUnit.
                                    game.bonusActor.active = false;
                                    GameCanvas.advancePhase(true);
                                }
                                break;
                        }
                        return 1;
                    }
                    case 3:
                        // scriptedEnemy and secondEnemy, the enemies spawned in sub-state 0, must
                        // both be dead (action 4). The cutscene then re-enters sub-state 1 at step
                        // 3.
                        if (game.scriptedEnemy.action == 4 && game.secondEnemy.action == 4) {
                            GameCanvas.stageState = 1;
                            game.stageStep = 3;
                        }
                        return 1;
                    default:
                        return 0;
                }
            case 80:
                switch (GameCanvas.stageState) {
                    case 0:
                        // Door 94 opens in sub-state 0 together with the timer restart that step
                        // 0's half-second wait measures from.
                        game.openDoor(94);
                        game.stageStep = 0;
                        game.stepStartTime = game.clock;
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1: {
                        switch (game.stageStep) {
                            case 0:
                                if (elapsed > 500L) {
                                    game.stageStep++;
                                    game.showMessage(0, 6, GameCanvas.getString(85), 0);
                                }
                                break;
                            case 1:
                                if (GameCanvas.screenId != 131) {
                                    GameCanvas.setUnitDirection(game.playerState.unit, 1);
                                    game.stepStartTime = game.clock;
                                    game.stageStep++;
                                }
                                break;
                            case 2:
                                // Step 2's one-second wait counts from the restart in step 1,
                                // which happens when the played unit turns to direction 1.
                                if (elapsed > 1000L) {
                                    game.stageStep++;
                                    game.showMessage(0, 2, GameCanvas.getString(168), 0);
                                }
                                break;
                            case 3:
                                if (GameCanvas.screenId != 131) {
                                    GameCanvas.advancePhase(true);
                                }
                                break;
                        }
                        return 1;
                    }
                    default:
                        return 0;
                }
            case 90:
                switch (GameCanvas.stageState) {
                    case 0:
                        // sideA is sent to 64,20, and control passes to side 1 (sideA) before the
                        // steps begin at 0.
                        game.moveActorTo(game.sideA.unit, 64, 20);
                        game.stageStep = 0;
                        game.switchSide(1);
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1: {
                        switch (game.stageStep) {
                            case 0:
                                // Step 0 tests isReady rather than isStepping, together with an
                                // exact match on tile 64,20.
                                if (game.isReady(game.sideA.unit) && game.sideA.unit.tileX == 64 && game.sideA.unit.tileY == 20) {
                                    game.showMessage(0, 0, GameCanvas.getString(169), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 1:
                                if (GameCanvas.screenId != 131) {
                                    GameCanvas.setUnitDirection(game.sideA.unit, 5);
                                    game.stepStartTime = game.clock;
                                    game.stageStep++;
                                }
                                break;
                            case 2:
                                if (elapsed > 2000L) {
                                    // After more than two seconds, a unit is allocated at 58,25
                                    // and kept in itemUnit, the field that stages 20 and 999 also
                                    // read. The camera centres on it, it turns to direction 1 and
                                    // it gets action 1.
                                    game.itemUnit = game.allocUnit(5, 58, 25, 3);
                                    game.centerOnUnit(game.itemUnit, true);
                                    GameCanvas.setUnitDirection(game.itemUnit, 1);
                                    game.setUnitAction(game.itemUnit, 1);
                                    game.stageStep++;
                                }
                                break;
                            case 3:
                            case 4:
                                // Steps 3 and 4 share this code, so action 5 is issued twice, each
                                // time after itemUnit is back at action 0.
                                if (game.itemUnit.action == 0) {
                                    game.setUnitAction(game.itemUnit, 5);
                                    game.stageStep++;
                                }
                                break;
                            case 5:
                                // When itemUnit's action is back to 0, step 5 restarts the timer,
                                // advances and falls into step 6 in the same call. Step 6 then
                                // tests elapsed as computed at the start of the call, before that
                                // restart.
                                if (game.itemUnit.action == 0) {
                                    game.stepStartTime = game.clock;
                                    game.stageStep++;
                                }
                                // fall through
                            case 6:
                                // After more than 700 ms, itemUnit turns to direction 3 and the
                                // timer restarts for step 7's half-second wait.
                                if (elapsed > 700L) {
                                    GameCanvas.setUnitDirection(game.itemUnit, 3);
                                    game.stepStartTime = game.clock;
                                    game.stageStep++;
                                }
                                break;
                            case 7:
                                // Falls into step 8, but itemUnit's action is checked there right
                                // after action 5 was set, so it normally waits.
                                if (elapsed > 500L) {
                                    game.setUnitAction(game.itemUnit, 5);
                                    game.stageStep++;
                                }
                                // fall through
                            case 8:
                                if (game.itemUnit.action == 0) {
                                    // The canvas update runs once more, and the camera moves to
                                    // sideA with false as the second argument, as after the fades
                                    // in stages 150 and 160.
                                    game.update();
                                    game.centerOnUnit(game.sideA.unit, false);
                                    // Hands over to sub-state 3 with stageStep at 9. Sub-state 3
                                    // sets stageStep to 10 once itemUnit's energy is down to its
                                    // limit.
                                    GameCanvas.stageState = 3;
                                    game.stageStep++;
                                }
                                break;
                            case 10:
                                // Step 10 is reached only through sub-state 3 setting stageStep to
                                // 10. It puts itemUnit under script and sends it to 57,24.
                                game.itemUnit.scripted = true;
                                game.moveActorTo(game.itemUnit, 57, 24);
                                game.stageStep++;
                                break;
                            case 11:
                                // Each call steers the player unit toward itemUnit's current tile
                                // until itemUnit's move ends.
                                game.steerToward(game.playerState.unit, game.itemUnit.tileX, game.itemUnit.tileY);
                                if (game.itemUnit.targetX == -1 && game.itemUnit.targetY == -1) {
                                    // When itemUnit's move ends, it is deactivated and released,
                                    // the canvas update runs and the stage ends. Stage 20 parks
                                    // this same unit at 5,0 through the itemUnit field.
                                    game.itemUnit.active = false;
                                    game.itemUnit.scripted = false;
                                    game.update();
                                    GameCanvas.advancePhase(true);
                                } else if (game.itemUnit.action != 1) {
                                    game.setUnitAction(game.itemUnit, 1);
                                }
                                break;
                        }
                        return 1;
                    }
                    case 3:
                        // Keeps itemUnit's energy at no less than its maximum (maxEnergy)
                        // minus 45; once it is down to that bound, the cutscene goes on at step 10.
                        if (game.itemUnit.energy < game.itemUnit.maxEnergy - 45) {
                            // The byte cast narrows the bound to energy's type. With maxEnergy 100
                            // the bound is 55. Energy 40 is raised to 55, the next test 55 <= 55
                            // passes, and stageStep becomes 10 in the same call. Energy 70 fails
                            // both tests, and the sub-state waits.
                            game.itemUnit.energy = (byte) (game.itemUnit.maxEnergy - 45);
                        }
                        if (game.itemUnit.energy <= game.itemUnit.maxEnergy - 45) {
                            game.stageStep = 10;
                            GameCanvas.advancePhase(false);
                        }
                        return 1;
                    default:
                        return 0;
                }
            case 100:
                // Part 1 of door 124 (the chest) holds item 40. If the part is open, it is closed
                // and receiveItem gives item 40 to the active side and names it; otherwise
                // message 72 is shown.
                if (game.markers[124].parts[1].open) {
                    game.closeDoorSwitch(124, 1);
                    game.receiveItem(40);
                } else {
                    game.showMessage(0, 2, GameCanvas.getString(72), 0);
                }
                // Both branches end the stage in a single call and return 1; stage 100 has no
                // sub-states.
                GameCanvas.advancePhase(true);
                return 1;
            case 120: {
                switch (GameCanvas.stageState) {
                    case 0:
                        // With the item already taken the stage ends at once.
                        if (game.hasItem) {
                            GameCanvas.advancePhase(true);
                            return 1;
                        }
                        // The played side's selectedItem is cleared before either path is taken,
                        // so it is already 0 while door 98 slides.
                        game.playerState.selectedItem = 0;
                        // If the other side is on level 0 (mapIndex) at 29,12, it is first moved
                        // off to 29,13 before sub-state 3 slides door 98 down.
                        if (game.otherSide.mapIndex == 0 && isAt(game.otherSide.unit, 29, 12)) {
                            game.stageStep = 0;
                            game.moveActorTo(game.otherSide.unit, 29, 13);
                            GameCanvas.advancePhase(false);
                        } else {
                            // The same three assignments are repeated in step 0 below. slidingDoor
                            // selects door 98, saveTimer and slideOffset start at 0, and sub-state
                            // 3 is entered by writing stageState directly, without advancePhase.
                            game.slidingDoor = 98;
                            game.saveTimer = 0;
                            game.slideOffset = 0;
                            GameCanvas.stageState = 3;
                        }
                        return 1;
                    case 1: {
                        switch (game.stageStep) {
                            case 0:
                                // Step 0 waits until the other side's unit has stopped exactly on
                                // 29,13 before the slide begins.
                                if (!GameCanvas.isStepping(game.otherSide.unit) && isAt(game.otherSide.unit, 29, 13)) {
                                    game.slidingDoor = 98;
                                    game.saveTimer = 0;
                                    game.slideOffset = 0;
                                    GameCanvas.stageState = 3;
                                }
                                break;
                        }
                        return 1;
                    }
                    case 3:
                        // Door 98 (slidingDoor) is drawn slideOffset pixels lower. slideOffset goes
                        // up by one per call from 0, so the doors change on the nineteenth call,
                        // when it reaches 18.
                        if (game.slideOffset >= 18) {
                            // On completion, door 98 closes, doors 21 and 102 open and hasItem is
                            // set, the flag sub-state 0 checks. The finishing call returns 2.
                            game.closeDoor(98);
                            game.openDoor(21);
                            game.openDoor(102);
                            game.hasItem = true;
                            GameCanvas.advancePhase(true);
                            return 2;
                        }
                        game.slideOffset++;
                        return 1;
                    default:
                        return 0;
                }
            }
            case 150:
                switch (GameCanvas.stageState) {
                    case 0:
                        // The stage ends early if the other side is on, or heading to, 36,8, 29,13
                        // or 28,13 while on level 0 (mapIndex); the two units would otherwise share
                        // a tile.
                        if (isAt(game.otherSide.unit, 36, 8) && game.otherSide.mapIndex == 0) {
                            GameCanvas.advancePhase(true);
                            return 1;
                        }
                        if (game.otherSide.unit.targetX == 36 && game.otherSide.unit.targetY == 8 && game.otherSide.mapIndex == 0) {
                            GameCanvas.advancePhase(true);
                            return 1;
                        }
                        if (isAt(game.otherSide.unit, 29, 13) && game.otherSide.mapIndex == 0) {
                            GameCanvas.advancePhase(true);
                            return 1;
                        }
                        if (game.otherSide.unit.targetX == 29 && game.otherSide.unit.targetY == 13 && game.otherSide.mapIndex == 0) {
                            GameCanvas.advancePhase(true);
                            return 1;
                        }
                        // If the played unit already stands on 29,13, the fade starts now and the
                        // steps begin at 1. Otherwise two more checks on 28,13 are made, the unit
                        // walks to 29,13, and the steps begin at 0.
                        if (game.playerState.unit.tileX == 29 && game.playerState.unit.tileY == 13) {
                            startFadeOut();
                            game.stageStep = 1;
                        } else {
                            if (isAt(game.otherSide.unit, 28, 13) && game.otherSide.mapIndex == 0) {
                                GameCanvas.advancePhase(true);
                                return 1;
                            }
                            if (game.otherSide.unit.targetX == 28 && game.otherSide.unit.targetY == 13 && game.otherSide.mapIndex == 0) {
                                GameCanvas.advancePhase(true);
                                return 1;
                            }
                            game.moveActorTo(game.playerState.unit, 29, 13);
                            game.stageStep = 0;
                        }
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1: {
                        switch (game.stageStep) {
                            case 0:
                                // Step 0 starts the fade-out only once the walk has ended exactly
                                // on 29,13 and the unit is no longer stepping.
                                if (!GameCanvas.isStepping(game.playerState.unit) && isAt(game.playerState.unit, 29, 13)) {
                                    startFadeOut();
                                    game.stageStep++;
                                }
                                break;
                            case 1:
                                // The step waits while tickFadeOut returns false. On the call it
                                // returns true, the played unit is placed on 36,9 and activated
                                // and the map is rebuilt. The view origin is set to the unit's
                                // screen position minus half of centerX and half of centerY.
                                if (tickFadeOut()) {
                                    setPosition(game.playerState.unit, 36, 9);
                                    game.playerState.unit.active = true;
                                    game.rebuildMap();
                                    game.setOrigin(game.isoToScreenX(game.playerState.unit.tileX, game.playerState.unit.tileY) - GameCanvas.centerX / 2, GameCanvas.isoToScreenY(game.playerState.unit.tileX, game.playerState.unit.tileY) - GameCanvas.centerY / 2);
                                    game.centerOnUnit(game.playerState.unit, false);
                                    // stageStep jumps from 1 to 9, the only other step this stage
                                    // handles. Step 9 waits more than a second from the restart
                                    // above, with the unit's action at 1.
                                    game.stepStartTime = game.clock;
                                    game.stageStep = 9;
                                    game.setUnitAction(game.playerState.unit, 1);
                                }
                                break;
                            case 9:
                                if (elapsed > 1000L) {
                                    GameCanvas.advancePhase(true);
                                }
                                break;
                        }
                        return 1;
                    }
                    default:
                        return 0;
                }
            case 160:
                switch (GameCanvas.stageState) {
                    case 0:
                        // Unlike the checks that follow, this one has no mapIndex test, so the
                        // other side standing on 36,8 ends the stage whatever its level.
                        if (isAt(game.otherSide.unit, 36, 8)) {
                            GameCanvas.advancePhase(true);
                            return 1;
                        }
                        if (isAt(game.otherSide.unit, 29, 13) && game.otherSide.mapIndex == 0) {
                            GameCanvas.advancePhase(true);
                            return 1;
                        }
                        if (game.otherSide.unit.targetX == 29 && game.otherSide.unit.targetY == 13 && game.otherSide.mapIndex == 0) {
                            GameCanvas.advancePhase(true);
                            return 1;
                        }
                        if (game.playerState.unit.tileX == 36 && game.playerState.unit.tileY == 8) {
                            startFadeIn();
                            game.stageStep = 1;
                        } else {
                            // refreshCellFlags is called before each findPath in this stage, both
                            // here and in step 0.
                            game.refreshCellFlags();
                            // findPath leaves pathStep, the first step of the path found, null
                            // when it finds no step. The stage then ends instead of walking.
                            game.findPath(game.playerState.unit.tileX, game.playerState.unit.tileY, 36, 8);
                            if (game.pathStep == null) {
                                GameCanvas.advancePhase(true);
                                return 1;
                            }
                            game.moveActorTo(game.playerState.unit, 36, 8);
                            game.stageStep = 0;
                        }
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1: {
                        switch (game.stageStep) {
                            case 0:
                                // While the played unit is not stepping and not yet on 36,8, step
                                // 0 searches again and re-issues the move on each such call. If no
                                // path is found, the unit's action is set to 0 and the stage ends.
                                // Otherwise the second test starts the fade-in once the unit
                                // stands on 36,8.
                                if (!GameCanvas.isStepping(game.playerState.unit) && (game.playerState.unit.tileX != 36 || game.playerState.unit.tileY != 8)) {
                                    game.refreshCellFlags();
                                    game.findPath(game.playerState.unit.tileX, game.playerState.unit.tileY, 36, 8);
                                    if (game.pathStep == null) {
                                        game.setUnitAction(game.playerState.unit, 0);
                                        GameCanvas.advancePhase(true);
                                        return 1;
                                    }
                                    game.moveActorTo(game.playerState.unit, 36, 8);
                                }
                                if (!GameCanvas.isStepping(game.playerState.unit) && isAt(game.playerState.unit, 36, 8)) {
                                    startFadeIn();
                                    game.stageStep = 1;
                                }
                                break;
                            case 1:
                                // This follows the same pattern as stage 150 in reverse.
                                // tickFadeIn finishes, the unit is placed on 29,12 and the map and
                                // origin are rebuilt. stageStep jumps from 1 to 5, which waits
                                // more than a second.
                                if (tickFadeIn()) {
                                    setPosition(game.playerState.unit, 29, 12);
                                    game.playerState.unit.active = true;
                                    game.rebuildMap();
                                    game.setOrigin(game.isoToScreenX(game.playerState.unit.tileX, game.playerState.unit.tileY) - GameCanvas.centerX / 2, GameCanvas.isoToScreenY(game.playerState.unit.tileX, game.playerState.unit.tileY) - GameCanvas.centerY / 2);
                                    game.centerOnUnit(game.playerState.unit, false);
                                    game.stepStartTime = game.clock;
                                    game.stageStep = 5;
                                    game.setUnitAction(game.playerState.unit, 1);
                                }
                                break;
                            case 5:
                                if (elapsed > 1000L) {
                                    GameCanvas.advancePhase(true);
                                }
                                break;
                        }
                        return 1;
                    }
                    default:
                        return 0;
                }
            case 170:
                switch (GameCanvas.stageState) {
                    case 0:
                        // The message depends on the playing unit's kind and on which of items 13
                        // and 14 that side owns. Kinds other than 0 and 1 show nothing.
                        if (game.playerState.unit.kind == 0) {
                            if (!game.sideA.slots[14].owned) {
                                game.showMessage(0, 0, GameCanvas.getString(79), 0);
                            } else {
                                game.showMessage(0, 0, GameCanvas.getString(80), 0);
                            }
                        } else if (game.playerState.unit.kind == 1) {
                            if (!game.sideB.slots[14].owned) {
                                game.showMessage(0, 1, GameCanvas.getString(81), 0);
                            } else if (!game.sideB.slots[13].owned) {
                                game.showMessage(0, 1, GameCanvas.getString(83), 0);
                            } else {
                                game.showMessage(0, 1, GameCanvas.getString(82), 0);
                            }
                        }
                        // advancePhase(false) is called after the message is chosen, even for a
                        // kind that shows no message.
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1:
                        if (GameCanvas.screenId != 131) {
                            // For kind 1 owning both items, the stage goes on to stage 171, where
                            // sideB gives them up. Kinds other than 0 and 1 stay in this sub-state.
                            if (game.playerState.unit.kind != 0) {
                                if (game.playerState.unit.kind != 1) {
                                    return 1;
                                }
                                if (game.sideB.slots[14].owned && game.sideB.slots[13].owned) {
                                    GameCanvas.advancePhase(false);
                                    return 1;
                                }
                            }
                            GameCanvas.advancePhase(true);
                        }
                        return 1;
                    default:
                        return 0;
                }
            case 171:
                switch (GameCanvas.stageState) {
                    case 0:
                        // sideB gives up items 13 and 14: both are cleared, its count of owned
                        // items (ownedCount) drops by 2 to match, and its selection (selectedItem)
                        // is cleared.
                        game.sideB.slots[13].owned = false;
                        game.sideB.slots[14].owned = false;
                        game.sideB.ownedCount -= 2;
                        game.sideB.selectedItem = 0;
                        // A strict box, x 45 to 57 and y 23 to 26: sideA inside it, on level 0
                        // (mapIndex), must first walk out to 42,25.
                        if (game.sideA.unit.tileX > 44 && game.sideA.unit.tileX < 58 && game.sideA.unit.tileY > 22 && game.sideA.unit.tileY < 27 && game.sideA.mapIndex == 0) {
                            game.stageStep = 0;
                            game.sideA.scripted = true;
                            game.moveActorTo(game.sideA.unit, 42, 25);
                        } else {
                            game.stageStep = 1;
                            game.sideB.scripted = true;
                            if (isAt(game.sideA.unit, 44, 24)) {
                                game.moveActorTo(game.sideB.unit, 44, 25);
                            } else {
                                game.moveActorTo(game.sideB.unit, 44, 24);
                            }
                            game.centerOnUnit(game.sideB.unit, true);
                        }
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1: {
                        switch (game.stageStep) {
                            case 0:
                                // Step 0 waits until sideA, walking to 42,25, has a column below
                                // 50. It then sends sideB to 44,24, or to 44,25 if sideA stands on
                                // 44,24, as sub-state 0 does when no walk is needed.
                                if (game.sideA.unit.tileX < 50) {
                                    game.sideB.scripted = true;
                                    if (isAt(game.sideA.unit, 44, 24)) {
                                        game.moveActorTo(game.sideB.unit, 44, 25);
                                    } else {
                                        game.moveActorTo(game.sideB.unit, 44, 24);
                                    }
                                    game.centerOnUnit(game.sideB.unit, true);
                                    game.stageStep++;
                                }
                                break;
                            case 1:
                                // sideA.scripted is tested first, so this release applies only to
                                // the walk started in sub-state 0, and only once sideA stops on
                                // 42,25.
                                if (game.sideA.scripted && !GameCanvas.isStepping(game.sideA.unit) && isAt(game.sideA.unit, 42, 25)) {
                                    game.sideA.scripted = false;
                                    game.setUnitAction(game.sideA.unit, 0);
                                    GameCanvas.setUnitDirection(game.sideA.unit, 1);
                                }
                                // Once sideB's column is below 48, its move is cut short by
                                // clearing targetX and targetY. Both sides are then released and
                                // advancePhase(false) is called, wherever sideB stands at that
                                // moment.
                                if (game.sideB.unit.tileX < 48) {
                                    game.sideB.scripted = false;
                                    game.sideB.unit.targetX = -1;
                                    game.sideB.unit.targetY = -1;
                                    game.setUnitAction(game.sideB.unit, 0);
                                    GameCanvas.setUnitDirection(game.sideB.unit, 1);
                                    game.sideA.scripted = false;
                                    GameCanvas.advancePhase(false);
                                }
                                break;
                        }
                        return 1;
                    }
                    default:
                        // This stage returns 1, not 0, for any other sub-state, as do stages 40,
                        // 180, 182, 200, 210, 800 and 820.
                        return 1;
                }
            case 172:
                switch (GameCanvas.stageState) {
                    case 0:
                        // shakeTime and the timer start together, so sub-state 1's 6000 ms wait
                        // counts from the start of the shake.
                        game.stepStartTime = game.clock;
                        game.shakeTime = 7000;
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1: {
                        // shakeTime set in sub-state 0 is 7000, but the doors close after 6000 ms
                        // of elapsed time.
                        if (elapsed > 6000L) {
                            for (int i = 0; i < 5; i++) {
                                if (i <= 5) {
                                    game.closeDoor(110);
                                    game.closeDoor(109);
                                    game.closeDoor(108);
                                    game.closeDoor(107);
                                    GameCanvas.advancePhase(true);
                                }
                            }
                        }
                        return 1;
                    }
                    default:
                        // continues with the key slot handling after the stage switch
                        break stageSwitch;
                }
            case 180: {
                switch (GameCanvas.stageState) {
                    case 0:
                        game.stageStep = 1;
                        // stageStep 1 skips the message and the walk. Both are used only when
                        // sideB is on level 0 (mapIndex), in the player's area (currentArea) and
                        // inside x >= 44, y <= 26.
                        if (game.sideB.mapIndex == 0 && game.getArea(game.sideB.unit) == game.currentArea && game.sideB.unit.tileX >= 44 && game.sideB.unit.tileY <= 26) {
                            game.showMessage(0, 1, GameCanvas.getString(141), 0);
                            game.stageStep = 0;
                        }
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1: {
                        switch (game.stageStep) {
                            case 0:
                                if (GameCanvas.screenId != 131) {
                                    game.sideB.scripted = true;
                                    game.moveActorTo(game.sideB.unit, 29, 29);
                                    game.stageStep++;
                                }
                                break;
                            case 1:
                                // Step 1 runs without waiting. Doors 56 and 55 close, and a new
                                // unit at 60,25 replaces whatever bonusActor held.
                                game.closeDoor(56);
                                game.closeDoor(55);
                                game.bonusActor = game.allocUnit(3, 60, 25, 5);
                                game.stageStep++;
                                break;
                            case 2:
                                // While sideB is on level 0, in the player's area and still under
                                // script control (scripted), the step waits until it passes column
                                // 47. Otherwise the step moves on at once.
                                if (game.sideB.mapIndex == 0 && game.getArea(game.sideB.unit) == game.currentArea && game.sideB.scripted) {
                                    if (game.sideB.unit.tileX < 47) {
                                        game.stageStep++;
                                    }
                                } else {
                                    game.stageStep++;
                                }
                                break;
                            case 3:
                                // bonusActor goes to column 57 on the row opposite sideA: 57,25
                                // when sideA's tileY is 24, otherwise 57,24. The step calls
                                // advancePhase(false) without changing stageStep.
                                if (game.sideA.unit.tileY == 24) {
                                    game.moveActorTo(game.bonusActor, 57, 25);
                                } else {
                                    game.moveActorTo(game.bonusActor, 57, 24);
                                }
                                GameCanvas.advancePhase(false);
                                break;
                        }
                        return 1;
                    }
                    default:
                        return 1;
                }
            }
            case 181:
                switch (GameCanvas.stageState) {
                    case 0:
                        // Step 0 does not test elapsed; it waits for bonusActor's move from stage
                        // 180 to end. Each later step restarts the timer as it advances.
                        game.stageStep = 0;
                        game.stepStartTime = game.clock;
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1: {
                        switch (game.stageStep) {
                            case 0:
                                if (!GameCanvas.isStepping(game.bonusActor) && game.bonusActor.targetX == -1 && game.bonusActor.targetY == -1) {
                                    // sideA faces 3 when bonusActor is on row 24, else 7; the
                                    // next two steps turn bonusActor to each side in turn.
                                    if (game.bonusActor.tileY == 24) {
                                        GameCanvas.setUnitDirection(game.sideA.unit, 3);
                                    } else {
                                        GameCanvas.setUnitDirection(game.sideA.unit, 7);
                                    }
                                    game.stepStartTime = game.clock;
                                    game.stageStep++;
                                }
                                break;
                            case 1:
                                if (elapsed > 1000L) {
                                    if (game.bonusActor.tileY == 24) {
                                        GameCanvas.setUnitDirection(game.bonusActor, 3);
                                    } else {
                                        GameCanvas.setUnitDirection(game.bonusActor, 7);
                                    }
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 2:
                                if (elapsed > 1000L) {
                                    if (game.bonusActor.tileY == 24) {
                                        GameCanvas.setUnitDirection(game.bonusActor, 7);
                                    } else {
                                        GameCanvas.setUnitDirection(game.bonusActor, 3);
                                    }
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 3:
                                // After more than 2.5 seconds, bonusActor faces 1 with action 1.
                                // sideB is released only if isReady reports it ready, and
                                // advancePhase(false) is called either way.
                                if (elapsed > 2500L) {
                                    GameCanvas.setUnitDirection(game.bonusActor, 1);
                                    game.setUnitAction(game.bonusActor, 1);
                                    if (game.isReady(game.sideB.unit)) {
                                        game.sideB.scripted = false;
                                        game.setUnitAction(game.sideB.unit, 0);
                                    }
                                    GameCanvas.advancePhase(false);
                                }
                                break;
                        }
                        return 1;
                    }
                    default:
                        return 0;
                }
            case 182:
                switch (GameCanvas.stageState) {
                    case 0:
                        // sideB is released at the start of the stage, before bonusActor's frame
                        // is polled.
                        game.sideB.scripted = false;
                        game.stageStep = 0;
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1: {
                        switch (game.stageStep) {
                            case 0:
                                // Waits until bonusActor's animation frame is past 1. It is then
                                // placed at column 57 on the row opposite sideA.
                                if (game.bonusActor.frame > 1) {
                                    game.setUnitAction(game.bonusActor, 0);
                                    GameCanvas.setUnitDirection(game.bonusActor, 1);
                                    if (game.sideA.unit.tileY == 24) {
                                        game.bonusActor.tileY = 25;
                                    } else {
                                        game.bonusActor.tileY = 24;
                                    }
                                    game.bonusActor.tileX = 57;
                                    game.stageStep++;
                                }
                                break;
                            case 1:
                                // Step 1 shows message 142 and advances in the same call, without
                                // waiting.
                                game.showMessage(0, 0, GameCanvas.getString(142), 0);
                                game.stageStep++;
                                break;
                            case 2:
                                if (GameCanvas.screenId != 131) {
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 3:
                                if (elapsed > 1000L) {
                                    game.showMessage(0, 3, GameCanvas.getString(143), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 4:
                                if (GameCanvas.screenId != 131) {
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 5:
                                if (elapsed > 1000L) {
                                    game.showMessage(0, 0, GameCanvas.getString(144), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 6:
                                if (GameCanvas.screenId != 131) {
                                    game.showMessage(0, 6, GameCanvas.getString(84), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 7:
                                if (GameCanvas.screenId != 131) {
                                    game.showMessage(0, 0, GameCanvas.getString(145), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 8:
                                if (GameCanvas.screenId != 131) {
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            // Steps 9 to 17 show strings 146 to 154 in turn: step 9 gives 146 + (9
                            // - 9) = 146, and step 17 gives 154. At step 10 only, bonusActor also
                            // turns: to 3 if sideA is on row 24, otherwise to 7.
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                                if (GameCanvas.screenId != 131) {
                                    if (game.stageStep == 10) {
                                        if (game.sideA.unit.tileY == 24) {
                                            GameCanvas.setUnitDirection(game.bonusActor, 3);
                                        } else {
                                            GameCanvas.setUnitDirection(game.bonusActor, 7);
                                        }
                                    }
                                    game.showMessage(0, 0, GameCanvas.getString(146 + (game.stageStep - 9)), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 18:
                                if (GameCanvas.screenId != 131) {
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 19:
                                if (elapsed > 1000L) {
                                    game.showMessage(0, 6, GameCanvas.getString(155), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 20:
                                if (GameCanvas.screenId != 131) {
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 21:
                                if (elapsed > 1000L) {
                                    GameCanvas.setUnitDirection(game.sideA.unit, 5);
                                    game.showMessage(0, 0, GameCanvas.getString(156), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 22:
                                if (GameCanvas.screenId != 131) {
                                    GameCanvas.setUnitDirection(game.bonusActor, 1);
                                    game.showMessage(0, 3, GameCanvas.getString(157), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 23:
                                if (GameCanvas.screenId != 131) {
                                    game.showMessage(0, 0, GameCanvas.getString(158), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 24:
                                // Step 24 starts bonusActor's walk to 60,25 and the timer in one
                                // call. Step 25 turns sideA to direction 1 on every call while it
                                // waits more than two seconds.
                                game.moveActorTo(game.bonusActor, 60, 25);
                                game.stepStartTime = game.clock;
                                game.stageStep++;
                                break;
                            case 25:
                                GameCanvas.setUnitDirection(game.sideA.unit, 1);
                                if (elapsed > 2000L) {
                                    // bonusActor is parked inactive at 3,3 with its targets
                                    // cleared, whether or not it has reached 60,25. sideA gets
                                    // action 1, and step 26 ends the stage once sideA's column is
                                    // greater than 57.
                                    setPosition(game.bonusActor, 3, 3);
                                    game.bonusActor.targetX = -1;
                                    game.bonusActor.targetY = -1;
                                    game.bonusActor.active = false;
                                    game.setUnitAction(game.sideA.unit, 1);
                                    game.stageStep++;
                                }
                                break;
                            case 26:
                                if (game.sideA.unit.tileX > 57) {
                                    GameCanvas.advancePhase(true);
                                }
                                break;
                        }
                        return 1;
                    }
                    default:
                        return 1;
                }
            case 190:
                switch (GameCanvas.stageState) {
                    case 0:
                        game.stepStartTime = game.clock;
                        game.stageStep = 0;
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1: {
                        switch (game.stageStep) {
                            case 0:
                                // After more than 600 ms, lightsOn is cleared and
                                // advancePhase(false) is called; stageStep stays at 0.
                                if (elapsed > 600L) {
                                    game.lightsOn = false;
                                    GameCanvas.advancePhase(false);
                                }
                                break;
                        }
                        return 1;
                    }
                    default:
                        return 0;
                }
            case 191: {
                switch (GameCanvas.stageState) {
                    case 0:
                        // Holding both the key and the map takes the path of steps 0 to 2;
                        // otherwise steps 4 and 5 show a message. No path in this stage sets
                        // stageStep to 3.
                        if (game.hasKey && game.hasMap) {
                            game.closeDoor(72);
                            game.openDoor(73);
                            game.openDoor(104);
                            game.openDoor(103);
                            game.stageStep = 0;
                        } else {
                            game.stageStep = 4;
                            game.stepStartTime = game.clock;
                        }
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1: {
                        switch (game.stageStep) {
                            case 0:
                                // The played unit is placed one row below marker 104's tile. The
                                // sum is cast to byte and then narrowed again by setPosition's own
                                // cast.
                                setPosition(game.playerState.unit, game.markers[104].tileX, (byte) (game.markers[104].tileY + 1));
                                game.stepStartTime = game.clock;
                                game.stageStep++;
                                break;
                            case 1:
                                if (elapsed > 4000L) {
                                    // After more than four seconds the unit jumps to 58,26. After
                                    // more than two seconds more it gets action 0 and faces 3, and
                                    // step 2 calls advancePhase(false) without advancing
                                    // stageStep.
                                    setPosition(game.playerState.unit, 58, 26);
                                    game.stepStartTime = game.clock;
                                    game.stageStep++;
                                }
                                break;
                            case 2:
                                if (elapsed > 2000L) {
                                    game.setUnitAction(game.playerState.unit, 0);
                                    GameCanvas.setUnitDirection(game.playerState.unit, 3);
                                    GameCanvas.advancePhase(false);
                                }
                                break;
                            case 4:
                                if (elapsed > 1500L) {
                                    // Kind 0 gets message 166 with second argument 0; any other
                                    // kind gets 167 with 1. Both then face direction 5.
                                    if (game.playerState.unit.kind == 0) {
                                        game.showMessage(0, 0, GameCanvas.getString(166), 0);
                                    } else {
                                        game.showMessage(0, 1, GameCanvas.getString(167), 0);
                                    }
                                    GameCanvas.setUnitDirection(game.playerState.unit, 5);
                                    game.stageStep++;
                                }
                                break;
                            case 5:
                                if (GameCanvas.screenId != 131) {
                                    GameCanvas.advancePhase(false);
                                }
                                break;
                        }
                        return 1;
                    }
                    default:
                        return 0;
                }
            }
            case 192: {
                switch (GameCanvas.stageState) {
                    case 0:
                        // With both the key and the map, doors 73, 104 and 103 close and 72 opens,
                        // which reverses stage 191's door changes. Door 70 also closes and 71
                        // opens.
                        if (game.hasKey && game.hasMap) {
                            game.closeDoor(73);
                            game.closeDoor(104);
                            game.closeDoor(103);
                            game.openDoor(72);
                            game.closeDoor(70);
                            game.openDoor(71);
                        }
                        game.stepStartTime = game.clock;
                        game.stageStep = 0;
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1:
                        // GameData.flickerDelays is read at stageStep 0 to 8, so it needs at least
                        // nine entries. lightsOn toggles nine times, ending opposite to its
                        // starting value.
                        if (elapsed > GameData.flickerDelays[game.stageStep]) {
                            // stepStartTime is not restarted between toggles. Each flickerDelays
                            // entry is therefore a time since sub-state 0, not a gap since the
                            // last toggle. For example, entries 100 and 300 toggle after more than
                            // 100 ms and more than 300 ms from the start. An entry no larger than
                            // the one before it lets its toggle happen on the very next call.
                            game.lightsOn = !game.lightsOn;
                            game.stageStep++;
                            if (game.stageStep > 8) {
                                GameCanvas.advancePhase(true);
                            }
                        }
                        return 1;
                    default:
                        return 0;
                }
            }
            case 200:
                switch (GameCanvas.stageState) {
                    case 0:
                        // hasKey is one of the two flags that stages 191, 192 and 820 test
                        // together with hasMap.
                        game.hasKey = true;
                        // Using the key takes item 23 from the player, one fewer owned item
                        // (ownedCount), and clears its selection; the map below does the same with
                        // item 24.
                        game.playerState.slots[23].owned = false;
                        game.playerState.ownedCount--;
                        game.playerState.selectedItem = 0;
                        game.showMessage(0, 2, GameCanvas.getString(161), 0);
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1:
                        // As in stage 210, the message is shown in sub-state 0, and sub-state 1
                        // waits for screenId to leave 131 before advancePhase(true).
                        if (GameCanvas.screenId != 131) {
                            GameCanvas.advancePhase(true);
                        }
                        return 1;
                    default:
                        return 1;
                }
            case 210:
                switch (GameCanvas.stageState) {
                    case 0:
                        game.hasMap = true;
                        game.playerState.slots[24].owned = false;
                        game.playerState.ownedCount--;
                        game.playerState.selectedItem = 0;
                        game.stepStartTime = game.clock;
                        game.showMessage(0, 2, GameCanvas.getString(162), 0);
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1:
                        if (GameCanvas.screenId != 131) {
                            GameCanvas.advancePhase(true);
                        }
                        return 1;
                    default:
                        return 1;
                }
            // Handled by the key slot switch after the stage switch
            case 220:
            case 230:
            case 240:
                break;
            // Key slot placement
            case 250:
            case 260:
            case 270:
            case 280:
            case 290:
            case 300:
            case 310:
            case 320:
            case 330: {
                // Stages 250 to 270, 280 to 300 and 310 to 330 pick the slot from the stage. For
                // example, 250, 280 and 310 use slot 0, door 83; 260, 290 and 320 use slot 1, door
                // 87; 270, 300 and 330 use slot 2, door 84.
                int keyIndex = 0;
                if (GameCanvas.currentStage == 310 || GameCanvas.currentStage == 280 || GameCanvas.currentStage == 250) {
                    keyIndex = 0;
                    slotDoor = 83;
                } else if (GameCanvas.currentStage == 320 || GameCanvas.currentStage == 290 || GameCanvas.currentStage == 260) {
                    keyIndex = 1;
                    slotDoor = 87;
                } else if (GameCanvas.currentStage == 330 || GameCanvas.currentStage == 300 || GameCanvas.currentStage == 270) {
                    keyIndex = 2;
                    slotDoor = 84;
                }
                // Any value other than -1, whether a key or the -2 written after completion, ends
                // the stage at once with a return of 2, so no key is placed over another.
                if (game.keyIds[keyIndex] != -1) {
                    GameCanvas.advancePhase(true);
                    return 2;
                }
                // Within the slot chosen above, the stage band picks the key value: 250 to 270
                // place 20, 280 to 300 place 21 and 310 to 330 place 22. The part of the slot's
                // door switched on matches: 0, 1 or 2.
                if (GameCanvas.currentStage == 310 || GameCanvas.currentStage == 320 || GameCanvas.currentStage == 330) {
                    game.keyIds[keyIndex] = 22;
                    keyPart = 2;
                } else if (GameCanvas.currentStage == 280 || GameCanvas.currentStage == 290 || GameCanvas.currentStage == 300) {
                    game.keyIds[keyIndex] = 21;
                    keyPart = 1;
                } else if (GameCanvas.currentStage == 250 || GameCanvas.currentStage == 260 || GameCanvas.currentStage == 270) {
                    game.keyIds[keyIndex] = 20;
                    keyPart = 0;
                }
                // takeItem receives the key value just written, 20, 21 or 22, so the item taken
                // matches the value recorded in the slot. openDoorSwitch then opens part keyPart
                // of the slot's door. For stage 260, slot 1 records 20, item 20 is taken, and part
                // 0 of door 87 opens.
                game.takeItem(game.keyIds[keyIndex]);
                game.openDoorSwitch(slotDoor, keyPart);
                // Marker 90 moves to 2,23 when slot 0 holds 20, and marker 89 moves to 2,20 when
                // slot 1 holds 21. The removal code moves them back to 2,22 and 2,21. Screen
                // positions are recomputed from the new tiles, and pushPartnerAside follows each
                // move.
                if (game.keyIds[0] == 20) {
                    game.markers[90].tileX = 2;
                    game.markers[90].tileY = 23;
                    game.markers[90].screenX = (short) game.isoToScreenX(game.markers[90].tileX, game.markers[90].tileY);
                    game.markers[90].screenY = (short) GameCanvas.isoToScreenY(game.markers[90].tileX, game.markers[90].tileY);
                    game.pushPartnerAside();
                }
                if (game.keyIds[1] == 21) {
                    game.markers[89].tileX = 2;
                    game.markers[89].tileY = 20;
                    game.markers[89].screenX = (short) game.isoToScreenX(game.markers[89].tileX, game.markers[89].tileY);
                    game.markers[89].screenY = (short) GameCanvas.isoToScreenY(game.markers[89].tileX, game.markers[89].tileY);
                    game.pushPartnerAside();
                }
                // Only 20, 21 and 22 in slots 0, 1 and 2 in that order hide marker 88 and show 97.
                // All slots then become -2, which ends both this code and the removal code at
                // once. For example, stage 260 leaves keyIds[1] at 20, which fails this test.
                if (game.keyIds[2] == 22 && game.keyIds[0] == 20 && game.keyIds[1] == 21) {
                    game.markers[88].visible = false;
                    game.markers[97].visible = true;
                    game.keyIds[0] = -2;
                    game.keyIds[1] = -2;
                    game.keyIds[2] = -2;
                    game.pushPartnerAside();
                    game.playMenuSound(4);
                    game.showMessage(0, 2, GameCanvas.getString(622), 0);
                }
                GameCanvas.advancePhase(true);
                return 1;
            }
            // Code entry: four digits
            case 340:
                switch (GameCanvas.stageState) {
                    case 0:
                        // Prompt string 86 with a length of 4. As in stage 40, sub-state 1 waits
                        // while screenId is 137, and codeBuffer must hold at least four characters
                        // when it is read.
                        game.startCodeEntry(GameCanvas.getString(86), (short) 0, (byte) 4);
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1: {
                        if (GameCanvas.screenId != 137) {
                            // A matching code closes door 97 and opens door 96. Nothing records
                            // success here, so sub-state 0 starts the entry again each time this
                            // stage begins.
                            if (game.codeBuffer.charAt(0) == '2' && game.codeBuffer.charAt(1) == '2' && game.codeBuffer.charAt(2) == '3' && game.codeBuffer.charAt(3) == '6') {
                                game.closeDoor(97);
                                game.openDoor(96);
                                game.playMenuSound(4);
                            } else {
                                game.showMessage(0, 2, GameCanvas.getString(89), 0);
                            }
                            GameCanvas.advancePhase(true);
                        }
                        return 1;
                    }
                    default:
                        return 0;
                }
            case 731:
                switch (GameCanvas.stageState) {
                    case 0:
                        // fadeTimer starts at 50 and rises by one at each advance. Steps 0, 1, 3
                        // and 4, through the default branch, wait more than 3000 ms each, and step
                        // 2 waits more than 1000 ms. Step 5 is therefore reached after more than
                        // 13 seconds, with fadeTimer at 55.
                        game.fadeTimer = 50;
                        game.stageStep = 0;
                        game.stepStartTime = game.clock;
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1:
                        switch (game.stageStep) {
                            case 2:
                                if (elapsed > 1000L) {
                                    game.stageStep++;
                                    game.fadeTimer++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 5:
                                // Step 5 waits for any key and then leaves through setState;
                                // stageStep is not advanced.
                                if (GameCanvas.findPressedKey() != -1) {
                                    // setState(10, 0), with needsRedraw set, is the only way out
                                    // of this step. stageStep stays at 5, so any further call
                                    // before the state changes polls for a key again.
                                    game.setState(10, 0);
                                    GameCanvas.needsRedraw = true;
                                }
                                break;
                            default:
                                if (elapsed > 3000L) {
                                    game.stageStep++;
                                    game.fadeTimer++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                        }
                        return 1;
                    default:
                        return 0;
                }
            case 732:
                switch (GameCanvas.stageState) {
                    case 0:
                        game.stageStep = 0;
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1:
                        // Every call with screenId not 131 calls pause and setDialog(1, 229, 24)
                        // again. Nothing here changes stageState or stageStep.
                        if (GameCanvas.screenId != 131) {
                            game.pause();
                            game.setDialog(1, 229, 24);
                        }
                        return 1;
                    default:
                        return 0;
                }
            case 800:
                switch (GameCanvas.stageState) {
                    case 0:
                        // The played unit is placed on 62,8 and the other on 62,7, while sideB is
                        // named directly for the walk to 60,5, whichever side is played.
                        game.bonusActor = game.allocUnit(3, 60, 4, 7);
                        game.setUnitAction(game.bonusActor, 4);
                        setPosition(game.playerState.unit, 62, 8);
                        setPosition(game.otherSide.unit, 62, 7);
                        game.centerOnUnit(game.playerState.unit, true);
                        game.stageStep = 0;
                        game.moveActorTo(game.sideB.unit, 60, 5);
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1: {
                        switch (game.stageStep) {
                            case 0:
                                if (game.sideB.unit.targetX == -1 && game.sideB.unit.targetY == -1) {
                                    game.sideB.unit.facing = 7;
                                    // sideB gets a second move, to 60,3, and sideA a move to 61,4
                                    // in the same call. Step 1 then waits on sideB's move only,
                                    // and step 3 waits on sideA's.
                                    game.moveActorTo(game.sideB.unit, 60, 3);
                                    game.moveActorTo(game.sideA.unit, 61, 4);
                                    game.stageStep++;
                                }
                                break;
                            case 1:
                                if (game.sideB.unit.targetX == -1 && game.sideB.unit.targetY == -1) {
                                    game.sideB.unit.facing = 7;
                                    game.showMessage(0, 1, GameCanvas.getString(109), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 2:
                                if (GameCanvas.screenId != 131) {
                                    game.stageStep++;
                                }
                                break;
                            case 3:
                                if (game.sideA.unit.targetX == -1 && game.sideA.unit.targetY == -1) {
                                    game.sideA.unit.facing = 5;
                                    // The message depends on ownership of item 34 before the
                                    // change: string 110 if sideA already owned it, 111 if not.
                                    // Either way sideA now owns it and sideB does not, and step 6
                                    // reverses this.
                                    game.showMessage(0, 0, game.sideA.slots[34].owned ? GameCanvas.getString(110) : GameCanvas.getString(111), 0);
                                    game.sideA.slots[34].owned = true;
                                    game.sideB.slots[34].owned = false;
                                    game.stageStep++;
                                }
                                break;
                            case 4:
                                if (GameCanvas.screenId != 131) {
                                    game.stepStartTime = game.clock;
                                    game.stageStep++;
                                }
                                break;
                            case 5:
                                if (elapsed > 1000L) {
                                    game.showMessage(0, 1, GameCanvas.getString(112), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 6:
                                if (GameCanvas.screenId != 131) {
                                    game.showMessage(0, 0, GameCanvas.getString(113), 0);
                                    game.stageStep++;
                                    game.sideA.slots[34].owned = false;
                                    game.sideB.slots[34].owned = true;
                                }
                                break;
                            case 7:
                                if (GameCanvas.screenId != 131) {
                                    game.showMessage(0, 0, GameCanvas.getString(114), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 8:
                                if (GameCanvas.screenId != 131) {
                                    game.stepStartTime = game.clock;
                                    game.stageStep++;
                                }
                                break;
                            case 9:
                                if (elapsed > 3000L) {
                                    game.setUnitAction(game.bonusActor, 0);
                                    game.showMessage(0, 3, GameCanvas.getString(115), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                if (GameCanvas.screenId != 131) {
                                    // Steps 10 to 14 show strings 116 to 120; for example, step 12
                                    // gives 116 + (12 - 10) = 118.
                                    game.showMessage(0, 1, GameCanvas.getString(116 + (game.stageStep - 10)), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 15:
                                if (GameCanvas.screenId != 131) {
                                    game.moveActorTo(game.sideB.unit, 60, 6);
                                    game.stageStep++;
                                }
                                break;
                            case 16:
                                if (game.sideB.unit.targetX == -1 && game.sideB.unit.targetY == -1) {
                                    game.moveActorTo(game.sideB.unit, 60, 12);
                                    game.moveActorTo(game.sideA.unit, 60, 7);
                                    game.stageStep++;
                                }
                                break;
                            case 17:
                                if (game.sideA.unit.targetX == -1 && game.sideA.unit.targetY == -1) {
                                    game.moveActorTo(game.bonusActor, 60, 8);
                                    game.moveActorTo(game.sideA.unit, 60, 9);
                                    game.stageStep++;
                                }
                                break;
                            case 18:
                                if (game.sideA.unit.targetX == -1 && game.sideA.unit.targetY == -1) {
                                    // The three units get actions 10, 9 and 8 together with a 500
                                    // ms shake. Step 19's one-second wait counts from the timer
                                    // restart in this same call.
                                    game.setUnitAction(game.sideA.unit, 10);
                                    game.setUnitAction(game.sideB.unit, 9);
                                    game.setUnitAction(game.bonusActor, 8);
                                    game.shakeTime = 500;
                                    game.stepStartTime = game.clock;
                                    game.stageStep++;
                                }
                                break;
                            case 19:
                                if (elapsed > 1000L) {
                                    game.sideA.unit.heldItem = Byte.MAX_VALUE;
                                    game.sideB.unit.heldItem = Byte.MAX_VALUE;
                                    // Control passes to sideB (switchSide of any id but 1), and
                                    // returns to sideA in step 23.
                                    game.switchSide(0);
                                    game.setUnitAction(game.sideA.unit, 0);
                                    game.setUnitAction(game.sideB.unit, 0);
                                    game.sideB.scripted = true;
                                    game.setUnitAction(game.bonusActor, 0);
                                    game.showMessage(0, 1, GameCanvas.getString(121), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 20:
                                if (GameCanvas.screenId != 131) {
                                    // Door 194 opens before sideB, now under script, walks to
                                    // 60,10. Stage 999 closes this door again.
                                    game.openDoor(194);
                                    game.moveActorTo(game.sideB.unit, 60, 10);
                                    game.stageStep++;
                                }
                                break;
                            case 21:
                                if (game.sideB.unit.targetX == -1 && game.sideB.unit.targetY == -1) {
                                    game.showMessage(0, 1, GameCanvas.getString(122), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 22:
                                if (GameCanvas.screenId != 131) {
                                    game.showMessage(0, 6, GameCanvas.getString(123), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 23:
                                if (GameCanvas.screenId != 131) {
                                    // Control returns to side 1 and sideB is released before
                                    // message 124 is shown.
                                    game.switchSide(1);
                                    game.sideB.scripted = false;
                                    game.showMessage(0, 0, GameCanvas.getString(124), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 24:
                                if (GameCanvas.screenId != 131) {
                                    game.showMessage(0, 1, GameCanvas.getString(125), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 25:
                                if (GameCanvas.screenId != 131) {
                                    game.sideA.unit.facing = 3;
                                    game.bonusActor.facing = 3;
                                    game.shakeTime = 500;
                                    game.stepStartTime = game.clock;
                                    game.stageStep++;
                                }
                                break;
                            case 26:
                                if (elapsed > 1000L) {
                                    // A unit is allocated at 60,2 while bonusActor walks to 58,6.
                                    // Step 27 then turns bonusActor to 1, gives it action 8, runs
                                    // the canvas update and calls advancePhase(true).
                                    game.allocUnit(5, 60, 2, 7);
                                    game.moveActorTo(game.bonusActor, 58, 6);
                                    game.stageStep++;
                                }
                                break;
                            case 27:
                                if (game.bonusActor.targetX == -1 && game.bonusActor.targetY == -1) {
                                    game.bonusActor.facing = 1;
                                    game.setUnitAction(game.bonusActor, 8);
                                    game.update();
                                    GameCanvas.advancePhase(true);
                                }
                                break;
                        }
                        return 1;
                    }
                    default:
                        return 1;
                }
            case 820:
                switch (GameCanvas.stageState) {
                    case 0: {
                        if (game.hasKey && game.hasMap) {
                            game.showMessage(0, 2, GameCanvas.getString(165), 0);
                        } else if (!game.hasKey && !game.hasMap) {
                            game.showMessage(0, 2, GameCanvas.getString(163), 0);
                        } else {
                            game.showMessage(0, 2, GameCanvas.getString(164), 0);
                        }
                        GameCanvas.advancePhase(false);
                        return 1;
                    }
                    case 1:
                        if (GameCanvas.screenId != 131) {
                            GameCanvas.advancePhase(true);
                        }
                        return 1;
                    default:
                        return 1;
                }
            case 999:
                switch (GameCanvas.stageState) {
                    case 0:
                        // itemUnit and bonusActor are both read without null checks, so both must
                        // already be allocated when this stage starts.
                        game.setUnitAction(game.itemUnit, 4);
                        game.update();
                        game.setUnitAction(game.bonusActor, 0);
                        game.moveActorTo(game.sideA.unit, 59, 6);
                        game.stageStep = 0;
                        GameCanvas.advancePhase(false);
                        return 1;
                    case 1:
                        switch (game.stageStep) {
                            case 0:
                                if (game.sideA.unit.targetX == -1 && game.sideA.unit.targetY == -1) {
                                    game.sideA.unit.facing = 5;
                                    game.stepStartTime = game.clock;
                                    game.stageStep++;
                                }
                                break;
                            case 1:
                                if (elapsed > 1000L) {
                                    game.closeDoor(194);
                                    game.sideA.unit.facing = 7;
                                    // sideA faces 7, holding item 2 with action 9. Step 4 later
                                    // puts its held item back to Byte.MAX_VALUE and its action to
                                    // 0.
                                    game.sideA.unit.heldItem = 2;
                                    game.setUnitAction(game.sideA.unit, 9);
                                    game.stepStartTime = game.clock;
                                    game.stageStep++;
                                }
                                break;
                            case 2:
                                if (elapsed > 500L) {
                                    // sideB's tile is written directly to 60,10 before it is sent
                                    // to 60,9, so the move starts from that tile.
                                    game.sideB.unit.tileX = 60;
                                    game.sideB.unit.tileY = 10;
                                    game.moveActorTo(game.sideB.unit, 60, 9);
                                    game.stageStep++;
                                }
                                break;
                            case 3:
                                if (game.sideB.unit.targetX == -1 && game.sideB.unit.targetY == -1) {
                                    game.sideB.unit.facing = 3;
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 4:
                                if (elapsed > 1000L) {
                                    game.sideA.unit.heldItem = Byte.MAX_VALUE;
                                    game.setUnitAction(game.sideA.unit, 0);
                                    game.showMessage(0, 0, GameCanvas.getString(126), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 5:
                                if (GameCanvas.screenId != 131) {
                                    game.sideA.unit.facing = 5;
                                    game.showMessage(0, 0, GameCanvas.getString(127), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 6:
                                if (GameCanvas.screenId != 131) {
                                    game.showMessage(0, 3, GameCanvas.getString(128), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 7:
                                if (GameCanvas.screenId != 131) {
                                    game.stepStartTime = game.clock;
                                    game.stageStep++;
                                }
                                break;
                            case 8:
                                if (elapsed > 1000L) {
                                    // A shake with shakeTime 1000 starts together with the timer,
                                    // and step 9 waits more than 1.5 seconds from this restart.
                                    game.shakeTime = 1000;
                                    game.stepStartTime = game.clock;
                                    game.stageStep++;
                                }
                                break;
                            case 9:
                                if (elapsed > 1500L) {
                                    game.sideA.unit.facing = 7;
                                    game.showMessage(0, 1, GameCanvas.getString(129), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 10:
                                if (GameCanvas.screenId != 131) {
                                    game.showMessage(0, 1, GameCanvas.getString(130), 0);
                                    game.moveActorTo(game.sideB.unit, 60, 8);
                                    game.stageStep++;
                                }
                                break;
                            case 11:
                                if (GameCanvas.screenId != 131 && game.sideB.unit.targetX == -1 && game.sideB.unit.targetY == -1) {
                                    game.sideA.unit.facing = 1;
                                    game.showMessage(0, 0, GameCanvas.getString(131), 0);
                                    game.stageStep++;
                                }
                                break;
                            case 12:
                                if (GameCanvas.screenId != 131) {
                                    game.sideA.unit.facing = 1;
                                    game.showMessage(0, 1, GameCanvas.getString(132), 0);
                                    game.moveActorTo(game.sideB.unit, 59, 6);
                                    game.moveActorTo(game.sideA.unit, 60, 8);
                                    game.moveActorTo(game.bonusActor, 60, 6);
                                    game.stageStep++;
                                    game.playMenuSound(5);
                                }
                                break;
                            case 13:
                                if (GameCanvas.screenId != 131 && game.sideB.unit.targetX == -1 && game.sideA.unit.targetY == -1 && game.sideA.unit.targetX == -1 && game.sideB.unit.targetY == -1) {
                                    if (game.bonusActor.tileX != 61 && game.bonusActor.tileY != 7) {
                                        game.bonusActor.targetX = -1;
                                        game.bonusActor.targetY = -1;
                                        game.moveActorTo(game.bonusActor, 61, 7);
                                    }
                                    game.sideA.unit.facing = 1;
                                    game.showMessage(0, 0, GameCanvas.getString(133), 0);
                                    game.moveActorTo(game.sideB.unit, 62, 7);
                                    game.moveActorTo(game.sideA.unit, 62, 8);
                                    game.stageStep++;
                                }
                                break;
                            case 14:
                                if (GameCanvas.screenId != 131 && game.sideB.unit.targetX == -1 && game.sideA.unit.targetY == -1 && game.sideA.unit.targetX == -1 && game.sideB.unit.targetY == -1) {
                                    game.sideA.unit.facing = 7;
                                    game.sideB.unit.facing = 3;
                                    game.showMessage(0, 1, GameCanvas.getString(134), 0);
                                    game.moveActorTo(game.bonusActor, 61, 7);
                                    game.stageStep++;
                                }
                                break;
                            case 15:
                                if (GameCanvas.screenId != 131) {
                                    game.sideA.unit.facing = 1;
                                    game.sideB.unit.facing = 1;
                                    // Door 182 closes here. Over the next steps sideB, sideA and
                                    // bonusActor are deactivated in turn, each after a timed wait.
                                    game.closeDoor(182);
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 16:
                                if (elapsed > 2000L) {
                                    game.sideB.unit.active = false;
                                    game.moveActorTo(game.bonusActor, 62, 7);
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 17:
                                if (elapsed > 1000L) {
                                    game.sideA.unit.active = false;
                                    if (game.bonusActor.tileX != 62 && game.bonusActor.tileY != 7) {
                                        game.bonusActor.targetX = -1;
                                        game.bonusActor.targetY = -1;
                                        game.moveActorTo(game.bonusActor, 62, 7);
                                    }
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 18:
                                // Once more than a second has passed and bonusActor's move has
                                // ended, it is deactivated and the step advances. Past the second,
                                // if the tile test below passes, the move to 62,7 is issued again
                                // and the timer restarts, so the wait begins anew.
                                if (elapsed > 1000L && game.bonusActor.targetX == -1 && game.bonusActor.targetY == -1) {
                                    game.bonusActor.active = false;
                                    game.stageStep++;
                                    game.stepStartTime = game.clock;
                                    break;
                                }
                                if (elapsed > 1000L && game.bonusActor.tileX != 62 && game.bonusActor.tileY != 7) {
                                    game.bonusActor.targetX = -1;
                                    game.bonusActor.targetY = -1;
                                    game.moveActorTo(game.bonusActor, 62, 7);
                                    game.stepStartTime = game.clock;
                                }
                                break;
                            case 19:
                                if (elapsed > 2000L) {
                                    // advancePhase(false) is called first, and currentStage is
                                    // then written directly, so the next update dispatches to
                                    // stage 731 whatever advancePhase set. hudVisible is cleared
                                    // in the same call.
                                    GameCanvas.advancePhase(false);
                                    GameCanvas.hudVisible = false;
                                    GameCanvas.currentStage = 731;
                                }
                                break;
                        }
                        return 1;
                    default:
                        return 1;
                }
            default:
                return 0;
        }
        // Key slot removal
        switch (GameCanvas.stageState) {
            case 0: {
                // -2 in slot 0 means all three keys were placed in order. No key is returned then;
                // the stage ends at once and returns 1.
                if (game.keyIds[0] == -2) {
                    GameCanvas.advancePhase(true);
                    return 1;
                }
                int keyIndex = 0;
                // Stage 220 uses slot 0, door 83, 230 uses slot 1, door 87, and 240 uses slot 2,
                // door 84.
                if (GameCanvas.currentStage == 220) {
                    keyIndex = 0;
                    slotDoor = 83;
                } else if (GameCanvas.currentStage == 230) {
                    keyIndex = 1;
                    slotDoor = 87;
                } else if (GameCanvas.currentStage == 240) {
                    keyIndex = 2;
                    slotDoor = 84;
                }
                // An empty slot (-1) shows message 159 and removes nothing. Both outcomes go on
                // through advancePhase(false) and return 2.
                if (game.keyIds[keyIndex] == -1) {
                    game.showMessage(0, 2, GameCanvas.getString(159), 0);
                } else {
                    // All three parts of the slot's door are closed, since the slot could hold
                    // any of the three keys.
                    game.closeDoorSwitch(slotDoor, 0);
                    game.closeDoorSwitch(slotDoor, 1);
                    game.closeDoorSwitch(slotDoor, 2);
                    // receiveItem gives the key back to the active side and names it, before
                    // the slot is cleared to -1.
                    game.receiveItem(game.keyIds[keyIndex]);
                    game.keyIds[keyIndex] = -1;
                    // The markers go back to 2,22 and 2,21 whenever slot 0 no longer holds 20 or
                    // slot 1 no longer holds 21, even when a different slot was just emptied. A
                    // marker already back is written with the same tile again, and
                    // pushPartnerAside runs again each time.
                    if (game.keyIds[0] != 20) {
                        game.markers[90].tileX = 2;
                        game.markers[90].tileY = 22;
                        game.markers[90].screenX = (short) game.isoToScreenX(game.markers[90].tileX, game.markers[90].tileY);
                        game.markers[90].screenY = (short) GameCanvas.isoToScreenY(game.markers[90].tileX, game.markers[90].tileY);
                        game.pushPartnerAside();
                    }
                    if (game.keyIds[1] != 21) {
                        game.markers[89].tileX = 2;
                        game.markers[89].tileY = 21;
                        game.markers[89].screenX = (short) game.isoToScreenX(game.markers[89].tileX, game.markers[89].tileY);
                        game.markers[89].screenY = (short) GameCanvas.isoToScreenY(game.markers[89].tileX, game.markers[89].tileY);
                        game.pushPartnerAside();
                    }
                }
                GameCanvas.advancePhase(false);
                return 2;
            }
            case 1:
                // Sub-state 1 waits for screenId to leave 131 before advancePhase(true) ends the
                // removal.
                if (GameCanvas.screenId != 131) {
                    GameCanvas.advancePhase(true);
                }
                return 1;
            default:
                return 0;
        }
    }
}
