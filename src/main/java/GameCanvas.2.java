import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Per-frame state machine for the whole game. appState picks the screen: 0 splash, 1 main menu, 2
 * in game, 3 about, 8 sprite loading, 10 staged loading, 11 info pages. gameMode picks the
 * sub-screen within the game, and its 0x100 and 0x200 bits gate world updates and soft keys.
 */
public final class GameCanvas extends Canvas implements GameConstants, Runnable {
    private int loadStep;
    private int loadStepCount;
    private int loadPhase;
    private boolean resourcesReady;
    private String packPath;
    private static boolean initialized;
    private static int[] infoTextIds;
    private static int mainMenuMode;
    private static int infoPage;
    private static int savedState;
    private static int menuSelection;
    private static boolean inSubMenu;
    private static int selectedOption;
    private static int nextScreen;
    private static int spareCounter;
    private static Sound sound;
    private static int[] palette;
    private static Sprite[] tileSprites;
    private static Sprite[] extraSprites;
    private static Sprite mapSprite;
    private static Sprite[] interfaceSprites;
    private static Sprite[] fonts;
    private static Sprite cursorSprite;
    private static GameData gameData;
    private static Image titleImage;
    private static Image logoImage;
    private static long idleTime;
    private static boolean waitingForKey;
    private static GloftRESE resourceReader;
    private Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    static int centerX;
    long gameTime;
    private int pendingKeys;
    private byte fontIndex;
    private byte subState;
    private byte fontHeight;
    private static boolean gamePaused;
    private boolean continueRequested;
    CharacterSheet player;
    CharacterSheet leftSheet;
    CharacterSheet rightSheet;
    byte listCategory;
    private static int appState;
    public static int gameMode;
    private int inventoryCursor;
    private byte languageIndex;
    byte currentRoom;
    private int targetTileX;
    private int targetTileY;
    private long lastTickTime;
    public int cutsceneStep;
    public static short currentScript;
    public static byte controlMode;
    public long cutsceneStartTime;
    Unit[] units;
    Unit companion;
    Unit extraUnit;
    private Unit selectedUnit;
    private byte[] unitOrder;
    private static int dialogState;
    private byte scriptState;
    private static byte scriptIndex;
    private ScriptCommand[] script;
    private long lastEventTime;
    private byte mapWidth;
    private byte mapHeight;
    private byte[][] roomMap;
    private short viewWidth;
    private short viewHeight;
    PathStep pathStep;
    private int inventoryScroll;
    private int inventoryRows;
    StringBuffer textBuffer;
    private byte[] itemSlots;
    int shakeTime;
    private short activeColumn;
    private int leftCursor;
    private int rightCursor;
    private int leftScroll;
    private int rightScroll;
    private int leftRows;
    private int rightRows;
    private long lastSpecialAttackTime;
    private boolean chargePending;
    int transitionTime;
    private static ScriptEngine scriptEngine;
    private static boolean idleBlocked;
    private int screenOffsetX;
    private int screenOffsetY;
    private static Sprite softKeySprite;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int cheatLength;
    private static int[] cheatKeys;
    static boolean mapAvailable;
    private static boolean hideSoftKeys;
    private static boolean alternateLeftKey;
    private static int alertTime;
    public static Graphics screenGraphics = null;
    private static MIDlet midlet;
    private static int frameTime;

    /**
     * Runs one frame of the current appState: input, update and draw. It then draws the soft key
     * labels on top, unless the screen is offset or the blinking key prompt is showing.
     */
    private void tick() {
        switch (appState) {
            case 0:
                // The same key code is tested twice. Any of these keys leaves the splash through
                // leaveSplash(true).
                if (isKeyPressed(19) || isKeyPressed(2821) || isKeyPressed(18) || isKeyPressed(19)) {
                    leaveSplash(true);
                }
                // appState is reset to 0 after leaveSplash, so any state change made there does
                // not last past this frame from this path.
                appState = 0;
                break;
            case 1: {
                Graphics g = graphics;
                if (inSubMenu) {
                    updateSubMenu();
                    drawSubMenu();
                    break;
                }
                g.setColor(0, 0, 0);
                fillRect(g, 0, 0, viewWidth, viewHeight);
                // Centre anchor 17 at x 64 places the title in the middle of the 128-pixel-wide
                // screen.
                drawImage(screenGraphics, titleImage, 64, 3, 17);
                if (waitingForKey) {
                    // Blinking prompt until the key is pressed.
                    if (System.currentTimeMillis() % 1000L > 500L) {
                        fonts[0].setPalette(0);
                        drawText(screenGraphics, getText(0), 64, 113, 36);
                    }
                    if (isKeyPressed(2821)) {
                        waitingForKey = false;
                    }
                    break;
                }
                updateMainMenu();
                drawMainMenu();
                break;
            }
            case 2: {
                // Idle time builds up only while in game. After more than 20 seconds without a
                // reset, an idle sequence starts, unless input is locked or idleBlocked is set.
                idleTime += (long) frameTime;
                if (!isInputLocked() && idleTime > 20000L && !idleBlocked) {
                    startIdleSequence(0);
                    idleTime = 0L;
                }
                if (gameMode == 130) {
                    // Inventory screen.
                    Graphics g = graphics;
                    g.setColor(3816503);
                    fillRect(g, 0, 0, screenWidth, screenHeight);
                    // With a 128-pixel screen, listBottom is 52 and descriptionTop is 76, so the
                    // description box starts right under the list frame drawn at y 71.
                    int listBottom = screenHeight - 76;
                    int descriptionTop = screenHeight - listBottom;
                    drawText(g, getText(32), 64, 2, 36);
                    interfaceSprites[0].drawFrame(g, 2, centerX, 15, 0, 0, 0);
                    interfaceSprites[0].drawFrame(g, 3, centerX, 71, 0, 0, 0);
                    g.setColor(0);
                    fillRect(g, 2, 15, screenWidth - 4, 57);
                    int y = 16;
                    // A zero row count means the screen was just entered. The scroll is then
                    // clamped to the range 0 to itemCount - 3 + 1, so at least one owned item
                    // stays visible.
                    if (inventoryRows == 0) {
                        inventoryRows = 3;
                        inventoryScroll = Math.max(0, Math.min(inventoryScroll, player.itemCount - inventoryRows + 1));
                    }
                    // itemSlots holds pairs: the item id at even indexes and a second byte at odd
                    // indexes, so slot n reads index 2n.
                    for (int slot = firstVisibleItem(inventoryScroll, listCategory); slot < player.slotCount; slot++) {
                        byte itemId = itemSlots[slot * 2];
                        // Rows stop before passing y 76, the bottom of the list frame. Each shown
                        // item takes 19 pixels (2 of gap and 17 of row).
                        if (y + 19 > 76) {
                            break;
                        }
                        // Slots whose item is not owned take no space, so the list stays compact.
                        if (player.items[itemId].owned) {
                            y += 2;
                            int style;
                            // Row style combines the cursor and equipped state: 5 is both, 3 is
                            // cursor only, 4 is equipped only, 2 is neither.
                            if (slot == inventoryCursor && itemId == player.equippedItem) {
                                style = 5;
                            } else if (slot == inventoryCursor) {
                                style = 3;
                            } else if (itemId == player.equippedItem) {
                                style = 4;
                            } else {
                                style = 2;
                            }
                            drawPanel(g, 5, y, screenWidth - 10, 13, style);
                            g.setColor(255, 255, 255);
                            drawText(g, getText(player.items[itemId].nameId), centerX, y - 1 + 6 - fontHeight / 2, 36);
                            y += 17;
                        }
                    }
                    applyColor(g, 0);
                    fillRect(g, 2, descriptionTop, screenWidth - 4, screenHeight - descriptionTop - 15);
                    g.setColor(255, 255, 255);
                    textBuffer.setLength(0);
                    // The description text id is the name id + 1, so every item's description must
                    // come right after its name in the text table.
                    textBuffer.append(getText(player.items[itemSlots[2 * inventoryCursor]].nameId + 1));
                    drawWrappedText(g, textBuffer.toString(), 0, 6, descriptionTop + 2, 4, descriptionTop + 2,
                            screenWidth - 15, descriptionTop + 3 * GameConstants.FONT_LINE_HEIGHTS[fontIndex] + 2, 20);
                } else if (gameMode == 138) {
                    // Two-column exchange screen.
                    Graphics g = graphics;
                    applyColor(g, 3816503);
                    fillRect(g, 0, 0, screenWidth, screenHeight);
                    g.setColor(255, 255, 255);
                    drawText(g, getText(33), centerX, 2, 36);
                    fonts[0].setPalette(3);
                    drawText(g, getText(15), 2, 2, 20);
                    drawText(g, getText(16), screenWidth - 2, 2, 68);
                    fonts[0].setPalette(0);
                    // The description area fits four lines plus margin. For example, a fontHeight
                    // of 9 gives ((9+3) << 2) + 17 = 65 pixels.
                    int descriptionHeight = (fontHeight + 3 << 2) + 17;
                    int descriptionTop = screenHeight - descriptionHeight;
                    g.setColor(0, 0, 0);
                    fillRect(g, 2, 17, screenWidth - 4, screenHeight - descriptionHeight - 4 - 17);
                    fillRect(g, 2, descriptionTop, screenWidth - 4, screenHeight - descriptionTop - 20);
                    int listHeight = descriptionTop - 20 - 3;
                    int leftY = 20;
                    // Each row is 21 pixels tall, so the left column shows listHeight / 21 rows.
                    // The scroll is clamped the same way as in the inventory screen.
                    leftRows = listHeight / 21;
                    leftScroll = Math.max(0, Math.min(leftScroll, leftSheet.itemCount - leftRows + 1));
                    for (int slot = firstVisibleItem(leftScroll, (byte) 1); slot < leftSheet.slotCount; slot++) {
                        byte itemId = itemSlots[slot * 2];
                        if (leftY + 21 > listHeight + 20) {
                            break;
                        }
                        // The exchange list shows only owned items whose second slot byte is at
                        // least 1.
                        if (leftSheet.items[itemId].owned && itemSlots[slot * 2 + 1] >= 1) {
                            leftY += 2;
                            int style;
                            if (slot == leftCursor && activeColumn == 0) {
                                style = 3;
                            } else {
                                style = 2;
                            }
                            drawItemIcon(g, itemId, 10, leftY);
                            drawPanel(g, 8, leftY, screenWidth / 2 - 30, 14, style);
                            g.setColor(255, 255, 255);
                            // A value of 2 to 6 in the item's second byte selects stats[value - 1]
                            // as a number next to the item. Other values show no number. This
                            // lookup indexes by itemId, not by slot.
                            if (itemSlots[itemId * 2 + 1] > 1 && itemSlots[itemId * 2 + 1] < 7) {
                                drawText(g, String.valueOf(leftSheet.stats[itemSlots[itemId * 2 + 1] - 1]),
                                        screenWidth / 2 - 30 + 6, leftY + 3 - fontHeight / 2 + 3, 68);
                            }
                            leftY += 19;
                        }
                    }
                    boolean leftThumbVisible = true;
                    int leftBarHeight;
                    // A bar shorter than 30 pixels, or a screen under 128 pixels tall, hides the
                    // thumb and falls back to a fixed 30-pixel bar.
                    if ((leftBarHeight = leftY - 20 - 3) < 30 || screenHeight < 128) {
                        leftThumbVisible = false;
                        leftBarHeight = 30;
                    }
                    // The scroll bar is drawn only when the sheet has more than one item.
                    if (leftSheet.itemCount > 1) {
                        applyColor(g, 3558425);
                        drawRect(g, centerX - 18, 20, 15, leftBarHeight);
                        applyColor(g, 3158573);
                        fillRect(g, centerX - 17, 21, 13, leftBarHeight - 2);
                        applyColor(g, 4151325);
                        fillRect(g, centerX - 19, 21, 1, leftBarHeight - 2);
                        fillRect(g, centerX - 3, 21, 1, leftBarHeight - 2);
                        interfaceSprites[0].drawFrame(g, 6, centerX - 16, 20, 0, 0, 0);
                        interfaceSprites[0].drawFrame(g, 7, centerX - 16, leftBarHeight + 20, 0, 0, 0);
                        if (leftThumbVisible) {
                            applyColor(g, 8484209);
                            int thumbY;
                            // This thumb formula divides by itemCount - 2. With itemCount 2 that
                            // is zero and throws ArithmeticException. The result is capped at 35.
                            if ((thumbY = 28
                                    - (itemPosition(itemSlots[2 * leftCursor], (byte) 1) - 1) * (leftBarHeight - 28 - 16)
                                    / (leftSheet.itemCount - 2)) > 35) {
                                thumbY = 35;
                            }
                            drawRect(g, centerX - 16, thumbY, 11, 16);
                            applyColor(g, 4211516);
                            fillRect(g, centerX - 15, thumbY + 1, 9, 14);
                        }
                    }
                    int rightY = 20;
                    rightRows = listHeight / 21;
                    // The right column clamps its scroll from rightSheet in the same way as the
                    // left column does from leftSheet.
                    rightScroll = Math.max(0, Math.min(rightScroll, rightSheet.itemCount - rightRows + 1));
                    for (int slot = firstVisibleItem(rightScroll, (byte) 2); slot < rightSheet.slotCount; slot++) {
                        byte itemId = itemSlots[slot * 2];
                        if (rightY + 21 > listHeight + 20) {
                            break;
                        }
                        if (rightSheet.items[itemId].owned && itemSlots[slot * 2 + 1] >= 1) {
                            rightY += 2;
                            int style;
                            if (slot == rightCursor && activeColumn == 1) {
                                style = 3;
                            } else {
                                style = 2;
                            }
                            drawItemIcon(g, itemId, screenWidth / 2 + 8, rightY);
                            drawPanel(g, screenWidth / 2 + 6, rightY, screenWidth / 2 - 30, 14, style);
                            g.setColor(255, 255, 255);
                            if (itemSlots[itemId * 2 + 1] > 1 && itemSlots[itemId * 2 + 1] < 7) {
                                drawText(g, String.valueOf(rightSheet.stats[itemSlots[itemId * 2 + 1] - 1]),
                                        screenWidth - 30 + 4, rightY + 3 - fontHeight / 2 + 3, 68);
                            }
                            rightY += 19;
                        }
                    }
                    boolean rightThumbVisible = true;
                    int rightBarHeight;
                    // Same bar-height fallback as the left column.
                    if ((rightBarHeight = rightY - 20 - 3) < 30 || screenHeight < 128) {
                        rightThumbVisible = false;
                        rightBarHeight = 30;
                    }
                    if (rightSheet.itemCount > 1) {
                        applyColor(g, 3558425);
                        drawRect(g, screenWidth - 20, 20, 15, rightBarHeight);
                        applyColor(g, 3158573);
                        fillRect(g, screenWidth - 19, 21, 13, rightBarHeight - 2);
                        applyColor(g, 4151325);
                        fillRect(g, screenWidth - 21, 21, 1, rightBarHeight - 2);
                        fillRect(g, screenWidth - 5, 21, 1, rightBarHeight - 2);
                        interfaceSprites[0].drawFrame(g, 6, screenWidth - 18, 20, 0, 0, 0);
                        interfaceSprites[0].drawFrame(g, 7, screenWidth - 18, rightBarHeight + 20, 0, 0, 0);
                        if (rightThumbVisible) {
                            applyColor(g, 8484209);
                            int thumbY;
                            // Same thumb formula as the left column, with the same divisor of
                            // itemCount - 2.
                            if ((thumbY = 28
                                    - (itemPosition(itemSlots[2 * rightCursor], (byte) 2) - 1) * (rightBarHeight - 28 - 16)
                                    / (rightSheet.itemCount - 2)) > 35) {
                                thumbY = 35;
                            }
                            drawRect(g, screenWidth - 18, thumbY, 11, 16);
                            applyColor(g, 4211516);
                            fillRect(g, screenWidth - 17, thumbY + 1, 9, 14);
                        }
                    }
                    g.setColor(255, 255, 255);
                    textBuffer.setLength(0);
                    // The description follows whichever column has focus. activeColumn 0 is left
                    // and any other value is right.
                    if (activeColumn == 0) {
                        textBuffer.append(getText(leftSheet.items[itemSlots[2 * leftCursor]].nameId + 1));
                    } else {
                        textBuffer.append(getText(rightSheet.items[itemSlots[2 * rightCursor]].nameId + 1));
                    }
                    drawWrappedText(g, textBuffer.toString(), 0, 9, descriptionTop + 2, 9, descriptionTop + 2,
                            screenWidth - 9, descriptionTop + 2 + 3 * (GameConstants.FONT_LINE_HEIGHTS[fontIndex] + 1), 20);
                } else {
                    // Bit 0x100 of gameMode marks world modes, where units, AI and scripts update.
                    if ((gameMode & 0x100) != 0) {
                        if (!gamePaused) {
                            // Advance unit animations and react to finished ones.
                            unitLoop:
                            for (int unitIndex = 0; unitIndex < 25; unitIndex++) {
                                Unit unit = units[unitIndex];
                                // roomMap is indexed by the unit tile without a bounds check here.
                                // The AI loop below checks against mapWidth and mapHeight first.
                                if (unit.active && !unit.frozen
                                        && (currentRoom == roomMap[unit.tileX][unit.tileY] || isAlwaysActive(unit))) {
                                    unit.animationDone = false;
                                    byte[] animation = GameConstants.ANIMATIONS[unit.kind][unit.action];
                                    if (animation[1] != 0) {
                                        // For kind 5, some frames of actions 1 and 2 start a 100
                                        // ms screen shake. During action 6 on frames 4 to 7, the
                                        // unit moves one tile per new frame where movement is
                                        // allowed.
                                        if (unit.kind == 5) {
                                            if (unit.action == 1) {
                                                if (unit.frame == 2 || unit.frame == 5) {
                                                    shakeTime = 100;
                                                }
                                            } else if (unit.action == 2) {
                                                if (unit.frame == 0 || unit.frame == 3) {
                                                    shakeTime = 100;
                                                }
                                            } else if (unit.action == 6 && unit.frame > 3 && unit.frame < 8
                                                    && unit.previousFrame != unit.frame
                                                    && canMove(unit.tileX, unit.tileY, unit.direction, true)) {
                                                moveUnit(unit, unit.direction);
                                            }
                                        }
                                        // With upgrade 2, the player's action-1 animation runs at
                                        // a fixed rate of 25344 (99 << 8) instead of the table
                                        // rate.
                                        if (unit == player.unit && hasUpgrade(2) && unit.action == 1) {
                                            unit.animationProgress += animationStep(25344, animation[0]);
                                        } else {
                                            unit.animationProgress += animationStep(animation[1] << 8, animation[0]);
                                        }
                                        // Progress is a 16-bit fixed-point fraction of the
                                        // animation. Reaching 65534 or more ends one cycle and
                                        // sets animationDone for this tick.
                                        if (unit.animationProgress >= 65534) {
                                            unit.animationProgress = 0;
                                            unit.animationDone = true;
                                            // When animation[2] equals the frame count, the
                                            // animation is a step. The unit moves one tile at its
                                            // end unless a blocking unit is found, and kinds 0 to
                                            // 3 also run the second, stricter blocking check.
                                            if (animation[2] == animation[0]) {
                                                if (findBlockingUnit(unitIndex, unit.tileX, unit.tileY, unit.direction, false) != -1) {
                                                    setAction(unit, 0);
                                                } else if (unit.kind != 2 && unit.kind != 0 && unit.kind != 1 && unit.kind != 3) {
                                                    moveUnit(unit, unit.direction);
                                                } else if (findBlockingUnit(unitIndex, unit.tileX, unit.tileY, unit.direction, true) != -1) {
                                                    setAction(unit, 0);
                                                } else {
                                                    moveUnit(unit, unit.direction);
                                                }
                                            }
                                            if (hasReachedTarget(unit)) {
                                                unit.targetX = -1;
                                                unit.targetY = -1;
                                            }
                                            kindSwitch:
                                            switch (unit.kind) {
                                                case 0:
                                                case 1:
                                                    switch (unit.action) {
                                                        case 1:
                                                        case 12:
                                                        case 13:
                                                            if (hasReachedTarget(unit)) {
                                                                setAction(unit, 0);
                                                                break;
                                                            }
                                                            setAction(unit, 1);
                                                            break;
                                                        case 3:
                                                            // During a death animation (action 3) in a mode with
                                                            // bit 0x200, the mode becomes 900.
                                                            if ((gameMode & 0x200) != 0) {
                                                                gameMode = 900;
                                                            }
                                                            setAction(unit, 4);
                                                            break;
                                                        case 4:
                                                            // Action 4 ends the whole unit loop for this frame.
                                                            // Units after this one do not animate this tick.
                                                            break unitLoop;
                                                        case 5:
                                                        case 6:
                                                        case 7:
                                                            setAction(unit, 0);
                                                            updateAfterAction();
                                                            break;
                                                        default:
                                                            // The unit returns to idle only if no animation
                                                            // frame was recorded during the current gameTime.
                                                            if (unit.lastAnimationTime != gameTime) {
                                                                setAction(unit, 0);
                                                            }
                                                            break;
                                                    }
                                                    break;
                                                case 2:
                                                    switch (unit.action) {
                                                        case 0:
                                                            break;
                                                        case 1:
                                                            if (scriptState != 2 && hasReachedTarget(unit)) {
                                                                setAction(unit, 0);
                                                                break;
                                                            }
                                                            setAction(unit, 1);
                                                            break;
                                                        case 3:
                                                        case 4:
                                                            setAction(unit, 4);
                                                            updateAfterAction();
                                                            break;
                                                        case 5:
                                                            setAction(unit, 0);
                                                            updateAfterAction();
                                                            break;
                                                        default:
                                                            setAction(unit, 1);
                                                            break;
                                                    }
                                                    break;
                                                case 3:
                                                    switch (unit.action) {
                                                        case 1:
                                                            if (!hasReachedTarget(unit)) {
                                                                setAction(unit, 1);
                                                                // Kind 3 keeps walking until it reaches its target.
                                                                // Actions 3 and 4 move on to action 4, action 5 and
                                                                // a finished walk fall through to idle, and all
                                                                // other actions stay as they are.
                                                                break kindSwitch;
                                                            }
                                                            break;
                                                        case 3:
                                                        case 4:
                                                            setAction(unit, 4);
                                                            break kindSwitch;
                                                        case 5:
                                                            break;
                                                        default:
                                                            break kindSwitch;
                                                    }
                                                    setAction(unit, 0);
                                                    break;
                                                case 5:
                                                    switch (unit.action) {
                                                        case 0:
                                                            break;
                                                        case 1:
                                                            if (scriptState != 2 && hasReachedTarget(unit)) {
                                                                setAction(unit, 0);
                                                                break;
                                                            }
                                                            setAction(unit, 1);
                                                            break;
                                                        case 2:
                                                        case 5:
                                                        case 6:
                                                        case 14:
                                                            setAction(unit, 0);
                                                            updateAfterAction();
                                                            break;
                                                        case 3:
                                                        case 4:
                                                            setAction(unit, 4);
                                                            updateAfterAction();
                                                            break;
                                                        default:
                                                            setAction(unit, 1);
                                                            break;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if (animation[2] != 0) {
                                            unit.lastAnimationTime = gameTime;
                                        }
                                        unit.previousFrame = unit.frame;
                                        // Maps the 16-bit progress to a frame index. For example,
                                        // progress 32768 with 6 frames gives frame 3.
                                        unit.frame = (byte) (unit.animationProgress * animation[0] >> 16);
                                    }
                                }
                            }
                        }
                        if (!gamePaused) {
                            // Enemy behaviour towards the player.
                            prepareUnits();
                            for (int unitIndex = 0; unitIndex < 25; unitIndex++) {
                                Unit unit = units[unitIndex];
                                // Tile bounds are checked before roomMap is indexed. Units in
                                // actions 3 and 4 are skipped.
                                if (unit.active && unit.tileX < mapWidth && unit.tileY < mapHeight
                                        && (currentRoom == roomMap[unit.tileX][unit.tileY] || isAlwaysActive(unit))
                                        && unit.action != 3 && unit.action != 4) {
                                    // A unit with a target that is not busy and not yet on that
                                    // target is placed at the target directly.
                                    if (unit.targetX != -1 && unit.targetY != -1 && !isBusy(unit)
                                            && (unit.tileX != unit.targetX || unit.tileY != unit.targetY)) {
                                        placeUnit(unit, unit.targetX, unit.targetY);
                                    }
                                    switch (unit.kind) {
                                        case 2:
                                        case 4:
                                            // Kinds 2 and 4 chase the player only when controlMode
                                            // is neither 0 nor 1. Scripted units of these kinds
                                            // only clear their target when they arrive.
                                            if (controlMode != 0 && controlMode != 1 && unit.action != 5) {
                                                if (unit.scripted) {
                                                    if (unit.action != 0 && unit.tileX == unit.targetX && unit.tileY == unit.targetY) {
                                                        unit.targetX = -1;
                                                        unit.targetY = -1;
                                                        setAction(unit, 0);
                                                    }
                                                    break;
                                                }
                                                // Adjacent means one tile away on the same row or
                                                // column. Diagonals do not count.
                                                if (abs(unit.tileX - player.unit.tileX) <= 1 && unit.tileY == player.unit.tileY
                                                        || abs(unit.tileY - player.unit.tileY) <= 1 && unit.tileX == player.unit.tileX) {
                                                    setAction(unit, 0);
                                                } else if (unit.action == 1 && (unit.targetX < 0 || unit.targetY < 0)) {
                                                    setAction(unit, 0);
                                                    unit.lastActionTime = gameTime;
                                                } else if (unit.action == 1
                                                        && (unit.targetX != player.unit.tileX || unit.targetY != player.unit.tileY)) {
                                                    unit.targetX = player.unit.tileX;
                                                    unit.targetY = player.unit.tileY;
                                                }
                                                if (unit.action == 0) {
                                                    faceTowards(unit, player.unit.tileX, player.unit.tileY);
                                                    if (abs(unit.tileX - player.unit.tileX) <= 1 && unit.tileY == player.unit.tileY
                                                            || abs(unit.tileY - player.unit.tileY) <= 1
                                                            && unit.tileX == player.unit.tileX) {
                                                        unit.targetX = -1;
                                                        unit.targetY = -1;
                                                        // An adjacent enemy attacks (action 5) at most once
                                                        // every 1400 ms.
                                                        if (gameTime - unit.lastActionTime > 1400L) {
                                                            setAction(unit, 5);
                                                            unit.lastActionTime = gameTime;
                                                        }
                                                        break;
                                                    }
                                                    if (gameTime - unit.lastActionTime > 500L) {
                                                        int otherIndex;
                                                        // Two units on one tile facing the same way would
                                                        // overlap. Adding 2, 4 or 6 to the direction turns
                                                        // this one.
                                                        if ((otherIndex = findUnitAt(unitIndex, unit.tileX, unit.tileY, false)) != -1
                                                                && units[otherIndex].direction == unit.direction) {
                                                            unit.direction += randomValue() % 3 + 1 << 1;
                                                        }
                                                        unit.targetX = player.unit.tileX;
                                                        unit.targetY = player.unit.tileY;
                                                        setAction(unit, 1);
                                                    }
                                                }
                                            }
                                            break;
                                        case 5:
                                            // Kind 5 is never interrupted during actions 5, 6 or
                                            // 14. It has an extra charge move two tiles away, set
                                            // with a 15% chance at each new chase.
                                            if (controlMode != 0 && controlMode != 1 && unit.action != 5 && unit.action != 6
                                                    && unit.action != 14 && !unit.scripted) {
                                                if (abs(unit.tileX - player.unit.tileX) <= 1 && unit.tileY == player.unit.tileY
                                                        || abs(unit.tileY - player.unit.tileY) <= 1 && unit.tileX == player.unit.tileX) {
                                                    chargePending = false;
                                                    setAction(unit, 0);
                                                } else if (chargePending && (abs(unit.tileX - player.unit.tileX) == 2
                                                        && unit.tileY == player.unit.tileY
                                                        || abs(unit.tileY - player.unit.tileY) == 2 && unit.tileX == player.unit.tileX)) {
                                                    setAction(unit, 0);
                                                } else if (unit.action == 1 && (unit.targetX < 0 || unit.targetY < 0)) {
                                                    setAction(unit, 0);
                                                    unit.lastActionTime = gameTime;
                                                } else if (unit.action == 1
                                                        && (unit.targetX != player.unit.tileX || unit.targetY != player.unit.tileY)) {
                                                    unit.targetX = player.unit.tileX;
                                                    unit.targetY = player.unit.tileY;
                                                }
                                                if (unit.action == 0) {
                                                    faceTowards(unit, player.unit.tileX, player.unit.tileY);
                                                    if (abs(unit.tileX - player.unit.tileX) <= 1 && unit.tileY == player.unit.tileY
                                                            || abs(unit.tileY - player.unit.tileY) <= 1
                                                            && unit.tileX == player.unit.tileX) {
                                                        unit.targetX = -1;
                                                        unit.targetY = -1;
                                                        if (gameTime - unit.lastActionTime > 1400L) {
                                                            setAction(unit, 5);
                                                        }
                                                    } else if (chargePending && (abs(unit.tileX - player.unit.tileX) == 2
                                                            && unit.tileY == player.unit.tileY
                                                            || abs(unit.tileY - player.unit.tileY) == 2
                                                            && unit.tileX == player.unit.tileX)) {
                                                        unit.targetX = -1;
                                                        unit.targetY = -1;
                                                        if (gameTime - unit.lastActionTime > 1400L) {
                                                            // The charge (action 6) uses the same 1400 ms
                                                            // cooldown and clears chargePending, so each roll
                                                            // gives at most one charge.
                                                            setAction(unit, 6);
                                                            chargePending = false;
                                                        }
                                                    } else if (gameTime - unit.lastActionTime > 2000L) {
                                                        unit.targetX = player.unit.tileX;
                                                        unit.targetY = player.unit.tileY;
                                                        setAction(unit, 1);
                                                        if (randomNumber() % 100 < 15) {
                                                            chargePending = true;
                                                        }
                                                    }
                                                }
                                                int roll;
                                                // The special attack needs mode 901, the unit on the
                                                // target tile, a roll of 41 to 79 (about 39%), and
                                                // at least 2000 ms since the last one. The first
                                                // roll checks are partly redundant but leave the
                                                // same range.
                                                if (unit.action == 1 && gameMode == 901 && targetTileX == unit.tileX
                                                        && targetTileY == unit.tileY
                                                        && (roll = randomNumber() % 100) >= 40 && roll > 40 && roll < 80
                                                        && gameTime - lastSpecialAttackTime > 2000L) {
                                                    setAction(unit, 2);
                                                    lastSpecialAttackTime = gameTime;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Units re-path only when an animation cycle has ended, so
                                    // they turn at tile boundaries.
                                    if (unit.animationDone && (unit.tileX != unit.targetX || unit.tileY != unit.targetY)
                                            && unit.targetX >= 0 && unit.targetY >= 0) {
                                        findPath(unit.tileX, unit.tileY, unit.targetX, unit.targetY);
                                        if (pathStep != null) {
                                            faceTowards(unit, pathStep.x, pathStep.y);
                                        }
                                    }
                                }
                            }
                        }
                        updateWorld();
                        scriptBlock:
                        {
                            // scriptState 2 stops scripts. While it is 0, the command loop keeps
                            // running instant commands in the same frame.
                            if (!gamePaused && scriptState != 2) {
                                advanceScript();
                                while (scriptState == 0) {
                                    scriptState = 1;
                                    ScriptCommand command = script[scriptIndex];
                                    byte target;
                                    // Target 2 means the player, so it is replaced by the player
                                    // unit's kind.
                                    if ((target = command.target) == 2) {
                                        target = player.unit.kind;
                                    }
                                    commandSwitch:
                                    switch (command.type) {
                                        case 0: {
                                            short textId = command.arg2;
                                            // An arg1 of -1 means the text does not depend on the
                                            // character. Otherwise kind 0 uses arg1 and kind 1
                                            // uses arg2.
                                            if (command.arg1 != -1) {
                                                if (player.unit.kind == 0) {
                                                    textId = command.arg1;
                                                } else if (player.unit.kind == 1) {
                                                    textId = command.arg2;
                                                }
                                            }
                                            int textBase = -1;
                                            // Only language 0 has a text base of 248. Other
                                            // languages keep -1, so their ids resolve from -1 +
                                            // textId / 5.
                                            switch (languageIndex) {
                                                case 0:
                                                    textBase = 248;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            showMessage(0, target, getText(textBase + textId / 5), 0);
                                            break;
                                        }
                                        case 1:
                                            // Items 2 and 3 raise a stat when collected (+25 to
                                            // stats[1] and +5 to stats[2]), show a message, and
                                            // skip collectItem.
                                            switch ((byte) command.arg1) {
                                                case 2:
                                                case 3:
                                                    player.items[(byte) command.arg1].owned = true;
                                                    if (player.items[(byte) command.arg1].owned) {
                                                        byte itemId = (byte) command.arg1;
                                                        switch (itemId) {
                                                            case 2:
                                                                player.stats[1] += 25;
                                                                break;
                                                            case 3:
                                                                player.stats[2] += 5;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        textBuffer.setLength(0);
                                                        textBuffer.append(new String(getText(27)));
                                                        textBuffer.append(' ');
                                                        textBuffer.append(getText(player.items[command.arg1].nameId));
                                                        textBuffer.append('.');
                                                        showMessage(2, (byte) command.arg1, textBuffer.toString(), 0);
                                                        break commandSwitch;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            collectItem(command.arg1);
                                            break;
                                        case 2:
                                            dropItem((byte) command.arg1);
                                            break;
                                        case 3:
                                            applyScriptAction(player.unit, command.arg1, true);
                                            break;
                                        case 4:
                                            enableTrigger(command.arg1);
                                            break;
                                        case 5:
                                            disableTrigger(command.arg1);
                                            break;
                                        case 6:
                                            setVariable(command.arg1, command.arg2);
                                            break;
                                        case 7:
                                            addVariable(command.arg1, command.arg2);
                                            break;
                                        case 8:
                                            controlMode = 0;
                                            currentScript = command.arg1;
                                            break;
                                        case 9: {
                                            Unit scriptedUnit;
                                            switch (target) {
                                                case 0:
                                                    scriptedUnit = leftSheet.unit;
                                                    break;
                                                case 1:
                                                    scriptedUnit = rightSheet.unit;
                                                    break;
                                                case 2:
                                                    scriptedUnit = player.unit;
                                                    break;
                                                case 3:
                                                    scriptedUnit = companion;
                                                    break;
                                                case 7:
                                                    scriptedUnit = extraUnit;
                                                    break;
                                                default:
                                                    // An unknown target uses continue on the script
                                                    // while loop. advanceScript is skipped, and
                                                    // scriptState, already set to 1, ends the loop.
                                                    continue;
                                            }
                                            placeUnit(scriptedUnit, command.arg1, command.arg2);
                                            break;
                                        }
                                        case 10: {
                                            short disabledTrigger = command.arg1;
                                            short enabledTrigger = command.arg2;
                                            disableTrigger(disabledTrigger);
                                            enableTrigger(enabledTrigger);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    advanceScript();
                                }
                                int result = 0;
                                // The script engine is stepped until it returns 0, or until
                                // controlMode 2 or a result of 1 stops it for this frame. A 0 gets
                                // one extra step before the loop checks again. finishScript runs
                                // only after a natural end.
                                do {
                                    if (controlMode == 2 || result == 1) {
                                        break scriptBlock;
                                    }
                                    if ((result = scriptEngine.step()) == 0) {
                                        result = scriptEngine.step();
                                    }
                                } while (result != 0);
                                finishScript(true);
                            }
                        }
                        postUpdate();
                    }
                    drawScene(graphics);
                    if (gamePaused) {
                        // Key sequences entered while paused.
                        int keyCode;
                        // Key sequences are read only while paused. Key 6 always restarts the
                        // buffer, and input past the buffer length is ignored.
                        if ((keyCode = pollKeyCode()) != -1) {
                            if (keyCode == 6) {
                                cheatLength = 0;
                            }
                            if (cheatLength < cheatKeys.length) {
                                cheatKeys[cheatLength++] = keyCode;
                            }
                            if (cheatLength == cheatKeys.length) {
                                // Each finished sequence is checked for both patterns once. Then
                                // cheatLength goes past the buffer length, so no more keys are
                                // stored until key 6 restarts it.
                                if (cheatKeys[0] == 6 && cheatKeys[1] == 13 && cheatKeys[2] == 15 && cheatKeys[3] == 13
                                        && cheatKeys[4] == 15) {
                                    applyCheat(2);
                                }
                                if (cheatKeys[0] == 6 && cheatKeys[1] == 7 && cheatKeys[2] == 15 && cheatKeys[3] == 7
                                        && cheatKeys[4] == 15) {
                                    applyCheat(3);
                                    prepareLevelSkip();
                                    // Script 731 with controlMode 1 starts the level-skip
                                    // cutscene. Soft keys are hidden for it below.
                                    currentScript = 731;
                                    controlMode = 1;
                                    transitionTime = 50;
                                    cutsceneStep = 0;
                                    cutsceneStartTime = gameTime;
                                    scriptState = 1;
                                }
                                cheatLength++;
                            }
                        }
                    }
                }
                // The alert timer counts down by frame time and clamps at zero.
                if (alertTime > 0 && (alertTime -= frameTime) <= 0) {
                    alertTime = 0;
                }
                Graphics g = graphics;
                // The alert frame flashes on a 600 ms cycle, as four nested rectangles on the 128
                // by 128 screen, each darker than the one outside it.
                if (alertTime > 0 && System.currentTimeMillis() % 600L > 300L) {
                    // Flashing red frame.
                    g.setColor(16711680);
                    g.drawRect(0, 0, 127, 127);
                    g.setColor(13369344);
                    g.drawRect(1, 1, 125, 125);
                    g.setColor(10027008);
                    g.drawRect(2, 2, 123, 123);
                    g.setColor(6684672);
                    g.drawRect(3, 3, 121, 121);
                }
                break;
            }
            case 3: {
                Graphics g = graphics;
                g.setColor(0, 0, 0);
                fillRect(g, 0, 0, screenWidth, screenHeight);
                drawImage(screenGraphics, logoImage, 69, 44, 17);
                // The version shown comes from the MIDlet-Version application property.
                drawText(g, new StringBuffer().append("v").append(midlet.getAppProperty("MIDlet-Version")).toString(),
                        centerX, screenHeight - 46, 36);
                drawText(g, getText(234), centerX, screenHeight - 32, 36);
                drawText(g, getText(235), centerX, screenHeight - 18, 36);
                break;
            }
            case 8: {
                // Resource loading, one step per frame.
                switch (loadStep) {
                    // Steps 0, 12, 13 and 15 swap resource packs before loading. Each step range
                    // reads sprites from the pack opened at its start.
                    case 0:
                        closePack();
                        packPath = "/12";
                        openPack(packPath);
                        break;
                    case 12:
                        closePack();
                        packPath = "/14";
                        openPack(packPath);
                        break;
                    case 13:
                        closePack();
                        packPath = "/13";
                        openPack(packPath);
                        break;
                    case 15:
                        closePack();
                        packPath = "/11";
                        openPack(packPath);
                        break;
                    default:
                        break;
                }
                // Steps 0 to 11 load tile sprites, step 12 the map sprite, 13 and 14 extra
                // sprites, and 15 to 18 interface sprites. Past loadStepCount, only the counter
                // moves.
                if (loadStep < loadStepCount) {
                    if (loadStep < 12) {
                        int index = loadStep;
                        tileSprites[index] = loadSprite(index, usesTransparency(index), usesPalette(index));
                    } else if (loadStep < 13) {
                        mapSprite = loadSprite(0, true, true);
                    } else if (loadStep < 15) {
                        int index = loadStep - 13;
                        extraSprites[index] = loadSprite(index, usesTransparency(index), usesPalette(index));
                    } else if (loadStep < 19) {
                        int index = loadStep - 15;
                        interfaceSprites[index] = loadSprite(index, usesTransparency(index), usesPalette(index));
                    }
                }
                loadStep++;
                drawLoadingScreen(this.graphics);
                break;
            }
            case 10:
                updateLoading();
                drawLoadingScreen(this.graphics);
                break;
            case 11: {
                if (isKeyPressed(2563)) {
                    // Option selection wraps around through 0 to 2.
                    if (--selectedOption < 0) {
                        selectedOption = 2;
                    }
                } else if (isKeyPressed(3076)) {
                    if (++selectedOption > 2) {
                        selectedOption = 0;
                    }
                } else if (isKeyPressed(19)) {
                    // nextScreen 9999 starts a new game, 0 returns to the main menu, and any other
                    // value resumes the game with continueRequested set.
                    if (nextScreen == 9999) {
                        setGameMode(1, 129);
                        resetGame();
                        currentScript = 0;
                    } else if (nextScreen == 0) {
                        appState = 1;
                    } else {
                        appState = 2;
                        continueRequested = true;
                    }
                    clearKeys();
                }
                Graphics g = graphics;
                screenGraphics.setColor(0);
                fillArea(g, 0, 0, 128, 128);
                // Page id 195 shows the option pages with a selector. Any other id shows the
                // version text built from text 328.
                String title = infoTextIds[infoPage] == 195 ? getText(195).toUpperCase() : getText(196).toUpperCase();
                fonts[0].setPalette(3);
                drawText(g, title, 64, 5, 36);
                String body;
                if (infoTextIds[infoPage] != 195) {
                    body = formatText(getText(328), new String[]{midlet.getAppProperty("MIDlet-Version")});
                } else {
                    body = getText(189 + selectedOption);
                    fonts[0].setPalette(0);
                    drawText(g, new StringBuffer().append("< ").append(selectedOption + 1).append(" >").toString(), 64,
                            118, 36);
                }
                fonts[0].setPalette(0);
                fonts[0].drawSubstring(g, body, 64, 64, 3, 0, body.length());
                break;
            }
            default:
                break;
        }
        // Soft keys are drawn only on an unshifted screen and never under the blinking key prompt.
        if (screenOffsetX == 0 && screenOffsetY == 0 && !waitingForKey) {
            setClip(this.graphics, 0, 0, 128, 128);
            if (!hideSoftKeys) {
                // Pick and draw the soft key labels; -254 means none.
                Graphics g = this.graphics;
                // Both keys start as -254 (none) on every frame, so states not listed below show
                // no labels.
                setSoftKeys(-254, -254);
                if (appState == 2) {
                    int leftKey = alternateLeftKey ? 2 : 0;
                    if (gamePaused) {
                        if (inSubMenu && menuSelection == 24) {
                            setSoftKeys(3, -254);
                        } else {
                            setSoftKeys(3, 1);
                        }
                    } else if ((gameMode & 0x100) == 0 && (gameMode & 0x200) == 0) {
                        if (gameMode != 130 && gameMode != 138) {
                            if (gameMode == 137) {
                                setSoftKeys(3, -254);
                            } else if (gameMode == 139) {
                                setSoftKeys(2, -254);
                            } else if (gameMode == 131) {
                                if (dialogState == 3) {
                                    setSoftKeys(2, -254);
                                } else if (dialogState == 1) {
                                    setSoftKeys(leftKey, 1);
                                } else {
                                    setSoftKeys(leftKey, -254);
                                }
                            } else {
                                setSoftKeys(3, 1);
                            }
                        } else {
                            setSoftKeys(3, 1);
                        }
                    } else if (currentScript == 731) {
                        setSoftKeys(-254, -254);
                    } else if (!isInputLocked() && mapAvailable && gameMode != 901 && gameMode != 646 && gameMode != 647) {
                        setSoftKeys(leftKey, 4);
                    } else {
                        setSoftKeys(leftKey, -254);
                    }
                } else if (appState == 1) {
                    if (mainMenuMode == 1) {
                        setSoftKeys(3, 1);
                    } else if (inSubMenu) {
                        if (menuSelection == 3) {
                            setSoftKeys(3, -254);
                        } else {
                            setSoftKeys(3, 1);
                        }
                    } else {
                        setSoftKeys(3, -254);
                    }
                } else if (appState == 11) {
                    setSoftKeys(-254, 1);
                }
                if (leftSoftKey != -254) {
                    // In game with the alternate left key, left key 2 is drawn as text 623 instead
                    // of a sprite frame.
                    if (leftSoftKey == 2 && appState == 2 && alternateLeftKey) {
                        fonts[0].setPalette(3);
                        fonts[0].drawString(g, getText(623), 2, screenHeight - 1, 36, false);
                        fonts[0].setPalette(0);
                    } else {
                        // Sprite frames alternate: left labels use even frames (key * 2) and right
                        // labels use odd frames (key * 2 + 1).
                        softKeySprite.drawFrame(g, leftSoftKey << 1, 0, screenHeight, 0, 0, 0);
                    }
                }
                if (rightSoftKey != -254) {
                    // A negative right key is made positive and returns without drawing in this
                    // frame. Since setSoftKeys runs every frame, this affects drawing only if
                    // setSoftKeys keeps negative values.
                    if (rightSoftKey < 0) {
                        rightSoftKey = -rightSoftKey;
                        return;
                    }
                    softKeySprite.drawFrame(g, (rightSoftKey << 1) + 1, screenWidth, screenHeight, 0, 0, 0);
                }
            }
        }
    }
}
