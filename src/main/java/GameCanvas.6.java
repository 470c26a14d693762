import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameData, Runnable {
    private int cursorY2;
    private String message;
    private static boolean soundOn;
    private static int menuItemWidth;
    private static Sound[] sounds;
    private static int[] colorTable;
    private static Sprite[] itemSprites;
    private static Sprite[] iconSprites;
    private static Sprite background;
    private static short[] cursorOffsets;
    private static Sprite[] cursorSprites;
    private static Sprite[] effectSprites;
    private static long frameStartTime;
    private Graphics canvasGraphics;
    private static int screenWidth;
    private static int screenHeight;
    static int centerX;
    static int cellHeight;
    long clock;
    private int frameDelta;
    private byte dirX;
    private byte dirY;
    private byte cursorMode;
    private static boolean busy;
    PlayerState playerState;
    PlayerState sideA;
    PlayerState sideB;
    public static int screenId;
    private int cameraX;
    private int cameraY;
    private int mapLeft;
    private int mapTop;
    private int maxX;
    private int maxY;
    private byte mode;
    private boolean[] visited2;
    Unit[] units;
    private Unit selectedUnit;
    private short[] drawOrder;
    private byte[] drawType;
    private short cellIndex;
    Marker[] doors;
    private static int objectCount;
    private int[] actorIndices;
    private byte mapWidth;
    private byte mapHeight2;
    private byte[][] horizontalWalls;
    byte[][] verticalWalls;
    private boolean[] objectFlipped;
    private byte[][] baseFlags;
    private byte[][] actorSpriteInfo;
    private byte panelOffset;
    boolean hasCursor;
    private boolean bannerVisible;
    int fadeTimer;
    int saveCursor;
    int saveSlot;
    private boolean hudDirty;
    //Время
    private short hours;
    private short minutes;
    private int elapsedMillis2;
    private int attempts2;
    private int attempts;
    private int hits;
    private static int frameMillis;

    final void centerOnUnit(Unit unit, boolean force) {
        if (busy && !force) {
            return;
        }
        selectedUnit = unit;
        int unitScreenX = isoToScreenX(unit.tileX, unit.tileY);
        byte tileX = unit.tileX;
        int baseY = (unit.tileY + tileX) * 9;
        // Target puts the unit's tile centre (half of a 36-pixel tile wide, 18 high) at screen
        // centre; centerX and cellHeight act as half the screen size.
        int targetX = unitScreenX + (18 - centerX);
        int targetY = baseY + (9 - cellHeight);
        boolean xPositive = isBlockedAt(unit, 2, 1);
        boolean yPositive = isBlockedAt(unit, 0, 1);
        // Action 2 moves the opposite way to the facing, so both axis directions are inverted.
        if (unit.action == 2) {
            xPositive = !xPositive;
            yPositive = !yPositive;
        }
        if (GameData.stateTable[unit.type][unit.action][2] != 0) {
            if (xPositive) {
                // Progress is a 16.16 fraction of one step: 32768 (half a step) adds 32768 * 18 /
                // 65536 = 9 pixels of the 18-pixel horizontal tile offset.
                targetX += (unit.progress * 18) / 65536;
                // Once the frame reaches the switch frame from stateTable column 2, the unit's
                // tile coordinates have already moved, so one whole tile width is taken back to
                // keep the camera from jumping.
                if (unit.frame >= GameData.stateTable[unit.type][unit.action][2]) {
                    targetX -= 18;
                }
            } else {
                targetX -= (unit.progress * 18) / 65536;
                if (unit.frame >= GameData.stateTable[unit.type][unit.action][2]) {
                    targetX += 18;
                }
            }
            if (yPositive) {
                // Vertical interpolation uses half the horizontal step, 9 pixels per tile,
                // matching the 2:1 isometric projection used by baseY.
                targetY += (unit.progress * 9) / 65536;
                if (unit.frame >= GameData.stateTable[unit.type][unit.action][2]) {
                    targetY -= 9;
                }
            } else {
                targetY -= (unit.progress * 9) / 65536;
                if (unit.frame >= GameData.stateTable[unit.type][unit.action][2]) {
                    targetY += 9;
                }
            }
        }
        int speed;
        // The camera follows slowly (10 pixels per frame) only in calm play; when screen flag
        // 0x200 is set, the player is armed, or a banner shows without cursor, it moves at 30.
        if ((screenId & 0x200) == 0 && !playerState.armed && (hasCursor || !bannerVisible)) {
            speed = 10;
        } else {
            speed = 30;
        }
        int destX;
        // When the map is wider than the screen, the target is clamped so the view never shows
        // beyond either map edge; otherwise the map is centred and the unit position is ignored.
        if (screenWidth < maxX) {
            int min;
            // Min is applied before max, so on a map narrower than expected mapLeft still wins.
            destX = Math.max(min = Math.min(targetX, mapLeft + maxX - screenWidth), mapLeft);
        } else {
            destX = mapLeft + (maxX / 2) - centerX;
        }
        int destY;
        if (screenHeight < maxY) {
            int min;
            destY = Math.max(min = Math.min(targetY, mapTop + maxY - screenHeight), mapTop);
        } else {
            destY = mapTop + (maxY / 2) - cellHeight;
        }
        // Force snaps straight to the destination; otherwise each axis moves by at most speed
        // pixels toward it.
        if (!force) {
            if (cameraX < destX) {
                destX = cameraX + Math.min(destX - cameraX, speed);
            }
            if (cameraX > destX) {
                destX = cameraX - Math.min(cameraX - destX, speed);
            }
            if (cameraY < destY) {
                destY = cameraY + Math.min(destY - cameraY, speed);
            }
            if (cameraY > destY) {
                destY = cameraY - Math.min(cameraY - destY, speed);
            }
        }
        // hudDirty stays true while the camera is still moving, and is cleared the first frame it
        // settles.
        if (destX == cameraX && destY == cameraY) {
            hudDirty = false;
        } else {
            hudDirty = true;
        }
        setOrigin(destX, destY);
    }

    private void drawStatusIcon(Graphics graphics, short icon, boolean left, int x, int y) {
        if (icon == -1) {
            return;
        }
        int offsetY;
        int frameIndex;
        if (left) {
            offsetY = 0;
            frameIndex = icon & 0xf;
        } else {
            x += 18;
            offsetY = 18;
            frameIndex = (icon & 0xf) + 3;
        }
        // Low nibble 15, after adjustment, means no icon to draw.
        if (frameIndex != 15) {
            // Vertical position is raised by 20 pixels above the given y; the right-hand icon uses
            // frames 3 higher and an 18-pixel shift in both x and source offset.
            drawCell(graphics, frameIndex + 109, x, y - 21 + 1, offsetY, 0, 0);
        }
    }

    private void drawUnit(Graphics graphics, Unit unit, int x, int y) {
        Unit unit1 = unit;
        int blinking;
        // Dead units (other than type 5) count down deathTimer by frame time; during the last
        // second they blink, hidden for 250 ms of every 500.
        if (unit.health <= 0 && unit1.type != 5) {
            unit1.deathTimer -= frameMillis;
            if (unit1.deathTimer < 1000 && unit1.deathTimer % 500 > 250) {
                blinking = 1;
            } else {
                // The unit is removed only after its timer goes below zero, so it stays on screen
                // a full cycle after the blink ends.
                if (unit1.deathTimer < 0) {
                    unit1.alive = false;
                }
                blinking = 0;
            }
        } else {
            blinking = 0;
        }
        if (blinking != 0) {
            return;
        }
        byte stateSet = GameData.stateTable[unit.type][unit.action][4];
        // Directions above 4 are drawn as a mirror of direction 8 - d, so only five directional
        // frame sets are stored; mirrored sprites are drawn from x + 36, the tile width.
        int flipped = unit.direction > 4 ? 1 : 0;
        byte frame;
        // Animation type 4 picks frames by movement axis instead of by facing.
        if (GameData.stateTable[unit.type][unit.action][3] == 4) {
            frame = GameData.dirTable[unit.type][stateSet][isBlockedAt(unit, 0, 1) ? 0 : 1][unit.frame];
        } else {
            frame = GameData.frameTable[stateSet][flipped != 0 ? 8 - unit.direction : (int) unit.direction][unit.frame];
        }
        byte spriteId = unit.type;
        if (unit.type == 2) {
            spriteId = 2;
            itemSprites[2].setFrame(0);
        }
        if (flipped == 0) {
            Sprite sprite = itemSprites[spriteId];
            byte frame1 = frame;
            Graphics graphics1 = graphics;
            Sprite sprite1 = sprite;
            sprite.draw(graphics1, frame1, x, y, 0, 0, 0);
        } else {
            Sprite sprite = itemSprites[spriteId];
            int xShift = x + 36;
            byte frame1 = frame;
            Graphics graphics1 = graphics;
            Sprite sprite1 = sprite;
            sprite.draw(graphics1, frame1, xShift, y, 1, 0, 0);
        }
        int flip = flipped;
        int yPos = y;
        int xPos = x;
        int frame2 = frame;
        Unit unit2 = unit;
        Graphics graphics1 = graphics;
        GameCanvas canvas = this;
        if (unit2.type == 0 || unit2.type == 1) {
            PlayerState state;
            if (unit2.type == 0) {
                state = canvas.sideA;
            } else {
                state = canvas.sideB;
            }
            // Only body frames 10 to 21 get a weapon overlay; its frame is shifted by stance, and
            // any stance beyond 4 suppresses it with -1.
            if (frame2 > 9 && frame2 < 22) {
                // itemIndex 127 means no item held.
                if (state.unit.itemIndex != 127 && state.stance != 0) {
                    if (state.stance != 1 && state.stance != 2) {
                        if (state.stance != 3 && state.stance != 4) {
                            frame2 = -1;
                        } else {
                            frame2 += 2;
                        }
                    } else {
                        frame2 -= 10;
                    }
                } else {
                    // Without an item or in stance 0 the overlay frames start 14 past the body
                    // frame.
                    frame2 += 14;
                }
                if (frame2 >= 0) {
                    if (flip == 0) {
                        Sprite sprite = iconSprites[unit2.type];
                        int frame3 = frame2;
                        Graphics graphics2 = graphics1;
                        Sprite sprite1 = sprite;
                        sprite.draw(graphics2, frame3, xPos, yPos, 0, 0, 0);
                    } else {
                        Sprite sprite = iconSprites[unit2.type];
                        int xShift = xPos + 36;
                        int frame3 = frame2;
                        Graphics graphics2 = graphics1;
                        Sprite sprite1 = sprite;
                        sprite.draw(graphics2, frame3, xShift, yPos, 1, 0, 0);
                    }
                }
            }
        }
        int yPos2 = y;
        int xPos2 = x;
        Unit unit3 = unit;
        Graphics graphics2 = graphics;
        GameCanvas canvas1 = this;
        if (unit3.itemIndex != 127) {
            byte itemState = GameData.stateTable[unit3.type][unit3.action][5];
            byte dir = unit3.direction;
            // Column 5 of stateTable gives the item animation set; -1 means this action shows no
            // item.
            if (itemState != -1) {
                int flipped2 = dir > 4 ? 1 : 0;
                byte itemFrame;
                if (GameData.stateTable[unit3.type][unit3.action][3] == 4) {
                    itemFrame = GameData.itemFrameTable[itemState][canvas1.isBlockedAt(unit3, 0, 1) ? 0 : 1][unit3.frame];
                } else {
                    itemFrame = GameData.frameTable[itemState][flipped2 != 0 ? 8 - dir : (int) dir][unit3.frame];
                }
                if (itemFrame != -1) {
                    if (flipped2 == 0) {
                        Sprite background1 = background;
                        // cursorOffsets holds the first frame of each item within the shared
                        // background sprite sheet.
                        int frameIndex = itemFrame + cursorOffsets[unit3.itemIndex];
                        Graphics graphics3 = graphics2;
                        Sprite sprite = background1;
                        background1.draw(graphics3, frameIndex, xPos2, yPos2, 0, 0, 0);
                        return;
                    }
                    Sprite background1 = background;
                    int frameIndex = itemFrame + cursorOffsets[unit3.itemIndex];
                    int yShift = xPos2 + 36;
                    int frame4 = frameIndex;
                    Graphics graphics3 = graphics2;
                    Sprite sprite = background1;
                    background1.draw(graphics3, frame4, yShift, yPos2, 1, 0, 0);
                }
            }
        }
    }

    private void drawObject(Graphics graphics, int index, int x, int y) {
        int offsetX = 0;
        Marker marker;
        byte spriteIndex = (marker = doors[index]).kind;
        int baseX = spriteIndex + 9;
        // The object chosen by saveCursor is drawn shifted by saveSlot pixels vertically.
        if (saveCursor == index) {
            offsetX = saveSlot;
        }
        byte partW = actorSpriteInfo[spriteIndex][2];
        int partX = actorSpriteInfo[spriteIndex][3] + offsetX;
        byte partH = actorSpriteInfo[spriteIndex][0];
        byte partY = actorSpriteInfo[spriteIndex][1];
        boolean flipped = marker.mirrored;
        int flag = 0;
        int flag2 = 0;
        int flag3 = 0;
        byte sizeY = partY;
        byte sizeX = partH;
        int drawX = partX;
        byte sizeW = partW;
        int drawY = y;
        int drawBase = x;
        int baseIndex = baseX;
        Graphics graphics1 = graphics;
        GameCanvas canvas = this;
        // objectFlipped is kept in step with the marker's mirroring before the draw that relies on
        // it.
        if (objectFlipped[baseIndex] != flipped) {
            int toggle = baseIndex;
            canvas.objectFlipped[toggle] = !canvas.objectFlipped[toggle];
        }
        int px;
        int py;
        if (!flipped) {
            px = drawBase + sizeW;
            py = drawY + drawX;
        } else {
            // A mirrored object is placed from the right edge of the 36-pixel tile, so its width
            // and offset are subtracted.
            px = drawBase + 36 - sizeW - sizeX;
            py = drawY + drawX;
        }
        if (flipped) {
            flag = 1;
        }
        canvas.drawCell(graphics1, baseIndex, px, py, 0, 0, flag);
        for (int p = 0; p < marker.partCount; p++) {
            if (marker.parts[p].visible) {
                int partPosX = x + marker.parts[p].offsetX;
                int partPosY = y + marker.parts[p].offsetY;
                if (!marker.parts[p].mirrored) {
                    Sprite sprite = cursorSprites[2];
                    byte frame = marker.parts[p].frame;
                    int py2 = partPosY;
                    int px2 = partPosX;
                    byte frame1 = frame;
                    Graphics graphics2 = graphics;
                    Sprite sprite1 = sprite;
                    sprite.draw(graphics2, frame1, px2, py2, 0, 0, 0);
                } else {
                    // Mirrored parts are drawn from their right edge, hence adding the frame
                    // width.
                    int frameWidth = cursorSprites[2].frameWidth(marker.parts[p].frame);
                    Sprite sprite = cursorSprites[2];
                    byte frame = marker.parts[p].frame;
                    int py2 = partPosY;
                    int px2 = partPosX + frameWidth;
                    byte frame2 = frame;
                    Graphics graphics2 = graphics;
                    Sprite sprite1 = sprite;
                    sprite.draw(graphics2, frame2, px2, py2, 1, 0, 0);
                }
            }
        }
    }

    /**
     * Inserts into the painter's order queue: an entry goes before the first queued item that does
     * not cover the point, unless a later queued item covers it, which pushes it after. The arrays
     * must have room for one more entry; cellIndex is the count.
     */
    private void addToQueue(int type, int index, int x, int y) {
        int insertAt = -1;
        for (int i = 0; i < this.cellIndex; i++) {
            if (drawType[i] == 0) {
                if (containsPoint(doors[drawOrder[i]].tileX, doors[drawOrder[i]].tileY, 0, 0, x, y)) {
                    insertAt = -1;
                } else if (insertAt == -1) {
                    insertAt = i;
                }
            } else if (drawType[i] == 1) {
                if (containsPoint(units[drawOrder[i]].tileX, units[drawOrder[i]].tileY, 0, 0, x, y)) {
                    insertAt = -1;
                } else if (insertAt == -1) {
                    insertAt = i;
                }
            } else if (drawType[i] == 4) {
                // Multi-tile units facing 7 or 1 extend back along Y or X by their size minus one,
                // so overlap is tested from their far tile.
                if (units[drawOrder[i]].direction == 7) {
                    if (containsPoint(units[drawOrder[i]].tileX, units[drawOrder[i]].tileY - GameData.sizeTable[units[drawOrder[i]].type][1] + 1, 0, 0, x, y)) {
                        insertAt = -1;
                    } else if (insertAt == -1) {
                        insertAt = i;
                    }
                } else if (units[drawOrder[i]].direction == 1) {
                    if (containsPoint(units[drawOrder[i]].tileX - GameData.sizeTable[units[drawOrder[i]].type][1] + 1, units[drawOrder[i]].tileY, 0, 0, x, y)) {
                        insertAt = -1;
                    } else if (insertAt == -1) {
                        insertAt = i;
                    }
                } else if (containsPoint(units[drawOrder[i]].tileX, units[drawOrder[i]].tileY, 0, 0, x, y)) {
                    insertAt = -1;
                } else if (insertAt == -1) {
                    insertAt = i;
                }
            }
        }
        // Not placed before anything, so it goes at the end.
        if (insertAt == -1) {
            drawOrder[this.cellIndex] = (short) index;
            drawType[this.cellIndex] = (byte) type;
        } else {
            // Entries shift up one place from the end to open the slot, keeping their relative
            // order.
            for (int cell = this.cellIndex; cell > insertAt; cell--) {
                drawOrder[cell] = drawOrder[cell - 1];
                drawType[cell] = drawType[cell - 1];
            }
            drawOrder[insertAt] = (short) index;
            drawType[insertAt] = (byte) type;
        }
        this.cellIndex++;
    }

    private void drawOverlay(Graphics graphics) {
        int flipped = 0;
        int overlayY = 0;
        int value = 0;
        if (fadeTimer == 0) {
            return;
        }
        // Timer ranges pick the anchor: 1–19 follow the player's unit, 20–25 and 30–33 use fixed
        // map tiles.
        if (fadeTimer > 0 && fadeTimer < 20) {
            flipped = playerState.unit.direction > 4 ? 1 : 0;
            value = isoToScreenX(playerState.unit.tileX, playerState.unit.tileY) - cameraX;
            byte tileX = playerState.unit.tileX;
            overlayY = (playerState.unit.tileY + tileX) * 9 - cameraY;
        } else if (fadeTimer > 19 && fadeTimer < 26) {
            value = isoToScreenX(50, 23) - cameraX;
            overlayY = (23 + 50) * 9 - cameraY + panelOffset;
        } else if (fadeTimer > 29 && fadeTimer < 34) {
            flipped = 0;
            value = isoToScreenX(53, 30) - cameraX;
            overlayY = (30 + 53) * 9 - cameraY + panelOffset;
        }
        switch (fadeTimer) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            // Timer 1 to 12 plays sprite frames 50–61, 13 to 19 plays 57–63.
            case 12: {
                if (flipped == 0) {
                    Sprite sprite = itemSprites[playerState.unit.type];
                    int frameIndex = 50 + (fadeTimer - 1);
                    int yPos = overlayY + panelOffset;
                    int xPos = value;
                    int frame = frameIndex;
                    Graphics graphics1 = graphics;
                    Sprite sprite1 = sprite;
                    sprite.draw(graphics1, frame, xPos, yPos, 0, 0, 0);
                    return;
                }
                Sprite sprite = itemSprites[playerState.unit.type];
                int frameIndex = 50 + (fadeTimer - 1);
                int yPos = overlayY + panelOffset;
                int xPos = value + 36;
                int frame = frameIndex;
                Graphics graphics1 = graphics;
                Sprite sprite1 = sprite;
                sprite.draw(graphics1, frame, xPos, yPos, 1, 0, 0);
                return;
            }
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19: {
                if (flipped == 0) {
                    Sprite sprite = itemSprites[playerState.unit.type];
                    int frameIndex = 57 + (fadeTimer - 13);
                    int yPos = overlayY + panelOffset;
                    int xPos = value;
                    int frame = frameIndex;
                    Graphics graphics1 = graphics;
                    Sprite sprite1 = sprite;
                    sprite.draw(graphics1, frame, xPos, yPos, 0, 0, 0);
                    return;
                }
                Sprite sprite = itemSprites[playerState.unit.type];
                int frameIndex = 57 + (fadeTimer - 13);
                int yPos = overlayY + panelOffset;
                int xPos = value + 36;
                int frame = frameIndex;
                Graphics graphics1 = graphics;
                Sprite sprite1 = sprite;
                sprite.draw(graphics1, frame, xPos, yPos, 1, 0, 0);
                return;
            }
            // Timers 50–53 show the results screen and reveal one more line per step.
            case 50:
            case 51:
            case 52:
            case 53:
                setColorRgb(graphics, 0);
                fillRect2(graphics, 0, 0, screenWidth, screenHeight);
                setColorRgb(graphics, 16777215);
                drawWrappedText(graphics, getString(236), 0, 64, 20, 0, 0, screenWidth, screenHeight, 36);
                drawWrappedText(graphics, getString(246), 0, 20, 40, 0, 0, screenWidth, screenHeight, 20);
                StringBuffer buffer;
                (buffer = new StringBuffer(128)).append("");
                buffer.append(hours);
                buffer.append(": ");
                buffer.append(minutes);
                buffer.append(": ");
                buffer.append(elapsedMillis2/1000);
                drawWrappedText(graphics, buffer.toString(), 0,60, 54, 0, 0, screenWidth, screenHeight, 68);
                if(fadeTimer > 50){
                    String text;
                    // Total seconds choose the time rating: below 3600, below 7800, below 10300,
                    // or above.
                    if((value = hours*60*60 + minutes*60 + elapsedMillis2/1000) < 3600){text=getString(240);}
                    else if(value < 7800){text=getString(237);}
                    else if(value < 10300){text=getString(238);}
                    else {text=getString(239);}
                    drawWrappedText(graphics, text,0,120,68,0,0,screenWidth,screenHeight,68);
                }

                if(fadeTimer > 51){
                    // With no attempts the ratio shows as 100 percent, avoiding division by zero.
                    if(attempts2 !=0){value = attempts*100/attempts2;} else {value=100;}
                    drawWrappedText(graphics, getString(241),0,10,82,0,0,screenWidth,screenHeight,20);
                    StringBuffer buffer7;
                    (buffer7 = new StringBuffer(128)).append("");
                    buffer7.append(value);
                    buffer7.append(getString(242));
                    drawWrappedText(graphics, buffer7.toString(),0,120,82,0,0,screenWidth,screenHeight,68);
                }

                if(fadeTimer > 52){
                    StringBuffer buffer7 = new StringBuffer(128);
                    // value here still holds the percentage from the previous block, which only
                    // runs when the timer is above 51, as it is here.
                    if(value > 97){buffer7.append(getString(240));}
                    else if(value>95){buffer7.append(getString(237));}
                    else if(value>85){buffer7.append(getString(238));}
                    else{buffer7.append(getString(239));}
                    if(attempts2 < 90){buffer7.append(getString(243));}
                    int percent;
                    // Hit rate is zero when nothing was attempted, so no division by zero.
                    if(attempts !=0){percent = hits*100/attempts;} else {percent = 0;}
                    if(percent > 90){buffer7.append(getString(244));}
                    drawWrappedText(graphics, buffer7.toString(),0,120,96,0,0,screenWidth,screenHeight,68);
                }
                return;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                return;
            case 45:
                // Centres the view on the player's unit by half of centerX and cellHeight.
                int frameX = isoToScreenX(playerState.unit.tileX, playerState.unit.tileY) - centerX / 2;
                byte tileX = playerState.unit.tileX;
                setOrigin(frameX, (playerState.unit.tileY + tileX) * 9 - cellHeight / 2);
                return;
            case 54:
                setColorRgb(graphics, 0);
                fillRect2(graphics, 0, 0, screenWidth, screenHeight);
                setColorRgb(graphics, 16777215);
                drawWrappedText(graphics, getString(245), 0, centerX, cellHeight - GameData.lineHeights[dirX] / 2, 0, 0, screenWidth, screenHeight, 36);
                return;
            default:
                return;
        }
    }

    // Масштабирует расстояние по времени кадра и ограничивает его снизу 1, сверху 65536 / divisor + 1
    private int clampDistance(int distance, int divisor) {
        int scaled;
        // Distance is scaled by frameDelta / 64, so at frameDelta 64 it is unchanged; for example
        // distance 100 at frameDelta 32 gives 50.
        int value = scaled = distance * frameDelta >> 6;
        // With divisor 256 the limit is 257; results below 1 become 1.
        int limit = 65536 / divisor + 1;
        int minimum = 1;
        int value2 = value;
        int result;
        return result = minimum > value2 ? minimum : value2 > limit ? limit : value2;
    }

    private void clearUnitFlags() {
        if (busy) {
            return;
        }
        // Only the first 25 units are checked, so the array must hold at least 25.
        for (int i = 0; i < 25; i++) {
            if (units[i].alive) {
                units[i].flagDirty = false;
            }
        }
    }

    final void setUnitAction(Unit unit, int action) {
        // Action 5 is refused once the player's unit has no health left.
        if (playerState.unit.health <= 0 && action == 5) {
            return;
        }
        // A state with zero in column 0 does not exist for this unit type, so action 1 is used
        // instead.
        if (GameData.stateTable[unit.type][action][0] == 0) {
            action = 1;
        }
        // In armed mode idle (0) and action 1 map to their armed forms 8 and 12 only when the type
        // defines them; a repeated 12 advances to 13.
        if ((screenId & 0x200) != 0 || (unit.type == 0 && sideA.armed) || (unit.type == 1 && sideB.armed)) {
            if (action == 0 && GameData.stateTable[unit.type].length > 8 && GameData.stateTable[unit.type][8][0] != 0) {
                action = 8;
            }
            if (action == 1 && GameData.stateTable[unit.type].length > 12 && GameData.stateTable[unit.type][12][0] != 0) {
                action = 12;
            }
            if (action == 12 && unit.action == 12) {
                action = 13;
            }
            // For the two player types holding an item, the armed idle is chosen by stance: 1–2
            // give 9, 3–4 give 10, 0 gives 11; stance 3–4 also turns 5 into 6.
            if ((unit.type == 0 || unit.type == 1) && unit.itemIndex != 127) {
                if (action == 8 && (playerState.stance == 1 || playerState.stance == 2)) {
                    action = 9;
                }
                if (action == 8 && (playerState.stance == 3 || playerState.stance == 4)) {
                    action = 10;
                }
                if (action == 8 && playerState.stance == 0) {
                    action = 11;
                }
                if (action == 5 && (playerState.stance == 3 || playerState.stance == 4)) {
                    action = 6;
                }
            }
            if ((unit.type == 0 || unit.type == 1) && unit.itemIndex == 127 && action == 8 && playerState.stance == 0) {
                action = 11;
            }
        }
        unit.action = (byte) action;
        // Any new action restarts from frame 0 with no movement progress.
        unit.progress = 0;
        unit.frame = 0;
        unit.needsRedraw = true;
        unit.flagDirty = true;
        unit.lastActionTime = clock;
        // Actions 5, 6, 7 and 14 also record the hit time.
        if (action == 5 || action == 6 || action == 7 || action == 14) {
            unit.lastHitTime = clock;
        }
        // Moving actions need an odd direction, so even facings are turned one step.
        if (GameData.stateTable[unit.type][unit.action][2] != 0 && unit.direction % 2 == 0) {
            setUnitDirection(unit, unit.direction + 1);
        }
    }

    final void rebuildBlockGrid() {
        // Bit 2 marks a horizontal wall and bit 1 a vertical wall in each cell; -1 in the wall
        // arrays means none.
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight2; j++) {
                this.baseFlags[i][j] = 0;
                if (horizontalWalls[i][j] != -1) {
                    this.baseFlags[i][j] |= 2;
                }
                if (verticalWalls[i][j] != -1) {
                    this.baseFlags[i][j] |= 1;
                }
            }
        }
        byte[][] flags = this.baseFlags;
        GameCanvas canvas = this;
        for (int i = 0; i < objectCount; i++) {
            Marker marker;
            if ((marker = canvas.doors[canvas.actorIndices[i]]).active) {
                byte spriteIndex = marker.kind;
                byte[] info;
                // Only markers whose sprite info byte 7 is set block; info 4 and 5 give footprint
                // size, swapped when mirrored.
                if ((info = canvas.actorSpriteInfo[spriteIndex])[7] != 0) {
                    if (info[6] == 0) {
                        if (!marker.mirrored) {
                            for (int j = 0; j < info[4]; j++) {
                                for (int k = 0; k < info[5]; k++) {
                                    // The high nibble 0xf0 marks a fully occupied cell, leaving
                                    // the wall bits intact.
                                    flags[marker.tileX + j][marker.tileY + k] |= 0xf0;
                                }
                            }
                        } else {
                            for (int j = 0; j < info[5]; j++) {
                                for (int k = 0; k < info[4]; k++) {
                                    flags[marker.tileX + j][marker.tileY + k] |= 0xf0;
                                }
                            }
                        }
                    } else if (!marker.mirrored) {
                        if (marker.tileX != 0) {
                            for (int j = 0; j < info[5]; j++) {
                                flags[marker.tileX][marker.tileY + j] |= 2;
                            }
                        }
                    } else if (marker.tileY != 0) {
                        for (int j = 0; j < info[5]; j++) {
                            flags[marker.tileX + j][marker.tileY] |= 1;
                        }
                    }
                }
            }
        }
    }
}
