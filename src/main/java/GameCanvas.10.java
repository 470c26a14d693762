import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameData, Runnable {

    private String message;

    private static boolean soundOn;

    private static boolean scrolling;

    private static int frameCounter;

    private static Sound[] sounds;

    private static int[] colorTable;

    private static Sprite[] itemSprites;

    private static Sprite[] cursorSprites;

    private static Sprite[] effectSprites;

    private static Engine cameraView;

    public static boolean followCamera;

    private static int screenWidth;

    private static int screenHeight;

    private int frameDelta;

    private byte dirY;

    private byte cursorMode;

    private static boolean busy;

    private boolean needsRedraw;

    PlayerState playerState;

    byte activeSideId;

    public static int screenId;

    private int cameraX;

    private int cameraY;

    private int minColumn;

    private int minRow;

    private int maxColumn;

    private int maxRow;

    private byte mode;

    private boolean[] visited2;

    byte currentPlayer;

    private Enemy[] enemies;

    public static short currentStage;

    public static byte gameState2;

    Unit[] units;

    private Unit selectedUnit;

    private short[] drawOrder;

    private byte[] drawType;

    private short cellIndex;

    Marker[] doors;

    private static int firstRangeStart;

    private static int secondRangeStart;

    private static int thirdRangeStart;

    private static int skipStart;

    private static int actorCount;

    private static int firstRangeEnd;

    private static int secondRangeEnd;

    private static int objectCount;

    private int[] actorIndices;

    private byte mapWidth;

    private byte mapHeight2;

    private byte[][] heights;

    private byte[][] horizontalWalls;

    byte[][] verticalWalls;

    private byte[][] board;

    private byte[][] actorSpriteInfo;

    boolean mapLocked;

    private byte panelOffset;

    int delay2;

    boolean hasCursor;

    private boolean bannerVisible;

    int fadeTimer;

    private boolean hudDirty;

    private int pauseFrames;

    private static int baseLevel;

    static boolean canUseItem;

    private static boolean gameOver;

    private static int frameDelta2;

    // Update the shake effect.
    private void updateShake() {
        // While busy the panel never shakes, so any leftover delay2 is ignored and the offset is
        // held at zero.
        if (busy) {
            this.panelOffset = 0;
        } else if (this.delay2 > 0) {
            // delay2 counts down by the elapsed frame time. It can drop below zero on the last
            // step, and the else branch then ends the shake on the next call.
            this.delay2 -= this.frameDelta;
            // The offset flips between +3 and -3 every 50 time units. For example, delay2 180
            // gives remainder 80 and offset +3, and 130 gives 30 and offset -3. A negative delay2
            // gives a negative remainder and so -3.
            if (this.delay2 % 100 > 50) {
                this.panelOffset = 3;
            } else {
                this.panelOffset = -3;
            }
        } else {
            this.panelOffset = 0;
        }
    }

    /**
     * 渲染游戏场景到Graphics对象上
     * 此方法负责处理游戏的多层渲染，包括地图、角色、门、装饰物等游戏元素
     * 同时处理游戏状态下的特殊渲染逻辑，如游戏结束、暂停、相机跟随等功能
     *
     * @param graphics Graphics对象，用于绘制游戏界面
     */
    private void renderScene(Graphics graphics) {
        // 游戏结束状态处理：根据游戏状态和关卡决定是否继续渲染场景
        if (gameOver) {
            // While game over holds for these stages, or when gameState2 is 1, only the shake
            // timer advances and nothing is drawn. The previous frame stays on screen.
            if (gameState2 == 1 || currentStage == 181 || currentStage == 182
                    || currentStage == 171 || currentStage == 172) {
                this.updateShake();
                return;
            }
            // gameOver is static, so clearing it here affects every instance. Once cleared, the
            // unit timers of all 25 slots are reset once so animations restart from zero.
            this.gameOver = false;
            for (int i = 0; i < 25; ++i) {
                this.units[i].startTime = 0L;
                this.units[i].lastTime = 0L;
            }
        }
        // 游戏暂停状态处理：递减暂停帧数并直接返回，不渲染新帧
        if (this.pauseFrames > 0) {
            // Each skipped frame uses up one pause frame. Nothing is painted, including the HUD.
            --this.pauseFrames;
            return;
        }
        // 特殊关卡处理：如果是731关卡且游戏状态为1，则只渲染重叠层
        if (currentStage == 731 && gameState2 == 1) {
            this.drawOverlay(graphics);
            return;
        }
        // 重置HUD状态，准备新的HUD渲染
        this.hudDirty = false;
        // 相机对准当前选中的单位
        this.centerOnUnit(this.selectedUnit, false);
        // bl set to true means this frame only refreshes the panel, or the busy screen, and skips
        // the whole scene.
        boolean bl = false;
        if (this.needsRedraw) {
            // A pending full redraw takes priority over the panel-only paths below, so the
            // complete scene is painted this frame.
            this.needsRedraw = false;
            bl = false;
        } else {
            if (GameCanvas.screenId == 646
                    || GameCanvas.screenId == 647) {
                this.drawAnimation(graphics);
            }
            if (GameCanvas.busy) {
                bl = true;
            } else if (GameCanvas.screenId == 131
                    && !this.hudDirty) {
                this.drawPanel(graphics);
                bl = true;
            } else if (GameCanvas.screenId == 137) {
                this.drawPanel(graphics);
                bl = true;
            }
        }
        if (bl) {
            return;
        }
        this.updateShake();
        Graphics g = graphics;
        // Offset of the background layer relative to the camera. The isometric origin is the
        // left-most visible column at the bottom-most visible row. 9 is half the 18-pixel tile
        // height.
        int n9 = this.cameraX - this.isoToScreenX(this.minColumn, this.maxRow);
        int n10 = this.cameraY - (this.minColumn + this.minRow) * 9 - this.panelOffset;
        int n11 = Engine.layerSizes[0][5];
        int n12 = Engine.layerSizes[0][6];
        Engine.setLayerPosition(0, n9, n10);
        Engine.paintLayer(g, 0, 0, 0);
        // The four fills blacken any screen strip the background layer does not cover, on the
        // left, right, top and bottom. Without them the previous frame would show through at map
        // edges.
        if (n9 < 0) {
            g.setColor(0);
            g.fillRect(0, 0, -n9, GameCanvas.screenHeight);
        }
        if (n11 - n9 < GameCanvas.screenWidth) {
            g.setColor(0);
            g.fillRect(n11 - n9, 0, GameCanvas.screenWidth - n11 + n9, GameCanvas.screenHeight);
        }
        if (n10 < 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, -n10);
        }
        if (n12 - n10 < GameCanvas.screenHeight) {
            g.setColor(0);
            g.fillRect(0, n12 - n10, GameCanvas.screenWidth, GameCanvas.screenHeight - n12 + n10);
        }
        int n3 = this.cameraX;
        int n4 = this.cameraY;
        int n5 = GameCanvas.screenWidth;
        int n6 = GameCanvas.screenHeight;
        int n7 = 0;
        n7 += this.panelOffset;
        int n8 = 0;
        int n13 = n6;
        int n14 = n5;
        int n15 = n4;
        int n16 = n3;
        g = graphics;
        // An empty viewport skips every world pass below. The HUD and the queue passes still run.
        if (n14 != 0 && n13 != 0) {
            int n17 = 0;
            // First pass: floor tiles beside markers that are not visible. A tile is drawn only
            // when the marker or its neighbour belongs to the current player's area.
            for (int i2 = 0; i2 < GameCanvas.objectCount; ++i2) {
                // 跳过中间一段，直接进入第三段
                if (i2 == GameCanvas.skipStart) {
                    i2 = GameCanvas.thirdRangeStart;
                }
                int n18 = i2;
                Marker marker = this.doors[this.actorIndices[n18]];
                if (marker.visible) {
                    continue;
                }
                // A marker is kept if its own cell or the cell behind it is in the current area.
                // That neighbour cell is (x, y-1) when flipped and (x-1, y) when not.
                if (this.currentPlayer != this.board[marker.cellX][marker.cellY]
                        && (marker.flipped ? this.currentPlayer != this.board[marker.cellX][marker.cellY - 1]
                        : this.currentPlayer != this.board[marker.cellX - 1][marker.cellY])) {
                    continue;
                }
                // actorSpriteInfo[type][5] is how many cells the marker spans along its axis. One
                // floor tile is drawn per spanned cell.
                for (int i3 = 0; i3 < this.actorSpriteInfo[marker.type][5]; ++i3) {
                    int n20 = 0;
                    byte by3 = 0;
                    if (this.currentPlayer == this.board[marker.cellX][marker.cellY]) {
                        if (!marker.flipped) {
                            // Column 0 or row 0 has no cell behind it. Skipping avoids a negative
                            // array index.
                            if (marker.cellX == 0) {
                                continue;
                            }
                            by3 = this.heights[marker.cellX - 1][marker.cellY + i3];
                            n20 = this.isoToScreenX(marker.cellX - 1, marker.cellY + i3) - n16;
                            n17 = (marker.cellX - 1 + (marker.cellY + i3)) * 9 - n15;
                        } else {
                            if (marker.cellY == 0) {
                                continue;
                            }
                            by3 = this.heights[marker.cellX + i3][marker.cellY - 1];
                            n20 = this.isoToScreenX(marker.cellX + i3, marker.cellY - 1) - n16;
                            n17 = (marker.cellX + i3 + (marker.cellY - 1)) * 9 - n15;
                        }
                    } else if (!marker.flipped) {
                        if (marker.cellX != 0) {
                            if (this.currentPlayer != this.board[marker.cellX - 1][marker.cellY]) {
                                continue;
                            }
                            by3 = this.heights[marker.cellX][marker.cellY + i3];
                            n20 = this.isoToScreenX(marker.cellX, marker.cellY + i3) - n16;
                            n17 = (marker.cellX + (marker.cellY + i3)) * 9 - n15;
                        } else {
                            continue;
                        }
                    } else {
                        if (marker.cellY == 0) {
                            continue;
                        }
                        if (this.currentPlayer != this.board[marker.cellX][marker.cellY - 1]) {
                            continue;
                        }
                        by3 = this.heights[marker.cellX + i3][marker.cellY];
                        n20 = this.isoToScreenX(marker.cellX + i3, marker.cellY) - n16;
                        n17 = (marker.cellX + i3 + marker.cellY) * 9 - n15;
                    }
                    // 127 marks a cell with no floor tile. Other heights select sprite frame
                    // height + 89.
                    if (by3 != 127) {
                        this.drawObject(g, by3 + 89, n20 + n8, n17 + n7, 0, 0, 0);
                    }
                }
            }
            // Second pass: per-cell floor and walls for the visible column and row range, limited
            // to cells in the current area.
            for (int i = this.minColumn; i <= this.maxColumn; ++i) {
                int n18 = i;
                for (int i4 = this.minRow; i4 <= this.maxRow; ++i4) {
                    int n20;
                    int n19 = i4;
                    if (this.board[n18][n19] != this.currentPlayer) {
                        continue;
                    }
                    int i5 = this.isoToScreenX(n18, n19) - n16;
                    n17 = (n19 + n18) * 9 - n15;
                    byte by3 = this.heights[n18][n19];
                    // Tiles at baseLevel are not drawn here, and neither are empty tiles. The rest
                    // are drawn only if their 36x18 box meets the viewport.
                    if (by3 != 127 && by3 != GameCanvas.baseLevel && overlapsRect(n16, n15, n14, n13, i5 + n16 + n8, n17 + n15 + n7, 36, 18)) {
                        this.drawObject(g, by3 + 89, i5 + n8, n17 + n7, 0, 0, 0);
                    }
                    // Both wall nibbles at 15 mean no wall on either side, so nothing more is
                    // drawn for this cell.
                    if ((this.horizontalWalls[n18][n19] & 0xF) == 15 && (this.verticalWalls[n18][n19] & 0xF) == 15) {
                        continue;
                    }
                    // The wall sprite box is 36x50, raised 40 pixels above the tile origin. It is
                    // culled against the viewport before the unit scan.
                    if (!overlapsRect(n16, n15, n14, n13, i5 + n16 + n8, n17 + n15 + n7 - 42 + 2, 36, 50)) {
                        continue;
                    }
                    // bl2 is set when a unit stands one or two cells up-left of this cell (smaller
                    // x and y, both above 0). Both walls of the cell are then left out so they do
                    // not hide the unit.
                    boolean bl2 = false;
                    if (this.units != null) {
                        for (int i6 = 0; i6 < 25; ++i6) {
                            Unit unit;
                            if (!(unit = this.units[i6]).active) {
                                continue;
                            }
                            n20 = unit.cellX;
                            int n21 = unit.cellY;
                            // Units outside the map bounds are ignored so the board lookup cannot
                            // go out of range.
                            if (n20 >= this.mapWidth || n21 >= this.mapHeight2) {
                                continue;
                            }
                            if (this.currentPlayer != this.board[n20][n21]) {
                                continue;
                            }
                            // A unit with the trait is checked at both its source and target cells
                            // during a move. The frame threshold decides which of the two cells is
                            // already its recorded position.
                            if (GameCanvas.hasTrait(unit)) {
                                int n22 = n20;
                                int n23 = n20;
                                int n24 = n21;
                                int n25 = n21;
                                // At or past the threshold, cellX and cellY already hold the
                                // target, so the source is the cell one step back. Before it, the
                                // target is one step ahead. Directions 1, 3, 5 and 7 are the four
                                // axis moves.
                                if (unit.frame >= GameData.actionFrames[unit.type][unit.action][2]) {
                                    if (unit.direction == 3) {
                                        n24 = unit.cellY + 1;
                                    } else if (unit.direction == 5) {
                                        n22 = unit.cellX + 1;
                                    } else if (unit.direction == 1) {
                                        n22 = unit.cellX - 1;
                                    } else if (unit.direction == 7) {
                                        n24 = unit.cellY - 1;
                                    }
                                } else if (unit.direction == 3) {
                                    n25 = unit.cellY - 1;
                                } else if (unit.direction == 5) {
                                    n23 = unit.cellX - 1;
                                } else if (unit.direction == 1) {
                                    n23 = unit.cellX + 1;
                                } else if (unit.direction == 7) {
                                    n25 = unit.cellY + 1;
                                }
                                // If either cell lies off the map or outside the current area, or
                                // the map is locked, the unit cannot hide this wall.
                                if (n22 >= this.mapWidth || n24 >= this.mapHeight2
                                        || this.currentPlayer != this.board[n22][n24]
                                        || n23 >= this.mapWidth || n25 >= this.mapHeight2
                                        || this.currentPlayer != this.board[n23][n25]
                                        || this.mapLocked) {
                                    continue;
                                }
                                if (n22 < n18 && n22 > n18 - 3 && n22 > 0
                                        && n24 < n19 && n24 > n19 - 3 && n24 > 0) {
                                    bl2 = true;
                                }
                                if (n23 < n18 && n23 > n18 - 3 && n23 > 0
                                        && n25 < n19 && n25 > n19 - 3 && n25 > 0) {
                                    bl2 = true;
                                    continue;
                                }
                                continue;
                            }
                            if (n20 < n18 && n20 > n18 - 3 && n20 > 0
                                    && n21 < n19 && n21 > n19 - 3 && n21 > 0) {
                                bl2 = true;
                            }
                        }
                    }
                    // The horizontal wall is drawn before the vertical one. Both are skipped
                    // together when a unit would be hidden.
                    if (!bl2) {
                        this.drawStatusIcon(g, (short) this.horizontalWalls[n18][n19], true, i5 + n8, n17 + n7);
                    }
                    if (bl2) {
                        continue;
                    }
                    this.drawStatusIcon(g, (short) this.verticalWalls[n18][n19], false, i5 + n8, n17 + n7);
                }
            }
            // Third pass: visible markers among the first actorCount indices, drawn directly after
            // culling. A flipped marker's box is mirrored around the 36-pixel tile width.
            for (int i7 = 0; i7 < GameCanvas.actorCount; ++i7) {
                int n30 = i7;
                Marker marker = this.doors[this.actorIndices[n30]];
                if (!marker.visible) {
                    continue;
                }
                int n32 = marker.pixelX - n16;
                int n33 = marker.pixelY - n15;
                if (marker.flipped) {
                    if (!overlapsRect(n16, n15, n14, n13, marker.pixelX - this.actorSpriteInfo[marker.type][0]
                            - this.actorSpriteInfo[marker.type][2] + 36 + n8, marker.pixelY + this.actorSpriteInfo[marker.type][3] + n7,
                            this.actorSpriteInfo[marker.type][0], this.actorSpriteInfo[marker.type][1])) {
                        continue;
                    }
                } else if (!overlapsRect(n16, n15, n14, n13, marker.pixelX + this.actorSpriteInfo[marker.type][2] + n8,
                        marker.pixelY + this.actorSpriteInfo[marker.type][3] + n7,
                        this.actorSpriteInfo[marker.type][0], this.actorSpriteInfo[marker.type][1])) {
                    continue;
                }
                this.drawMarker(g, this.actorIndices[n30], n32 + n8, n33 + n7);
            }
        }
        if (GameCanvas.followCamera) {
            Unit unit = this.playerState.unit;
            boolean bl2 = this.isBlockedAt(unit, 2, 1);
            boolean bl3 = this.isBlockedAt(unit, 0, 1);
            int n29 = this.isoToScreenX(unit.cellX, unit.cellY) - this.cameraX;
            int n30 = (unit.cellY + unit.cellX) * 9 - this.cameraY;
            // progress is a 16.16 fixed-point fraction of the step. For example, progress 32768
            // (one half) times 18, shifted right by 16, gives 9 pixels horizontally. The vertical
            // move uses 9 per full step, so the same progress gives 4.
            if (GameData.actionFrames[unit.type][unit.action][2] != 0) {
                if (bl2) {
                    n29 += unit.progress * 18 >> 16;
                    // Past the threshold the unit's cell already holds the target, so one whole
                    // step (18 or 9) is taken back to keep the motion continuous.
                    if (unit.frame >= GameData.actionFrames[unit.type][unit.action][2]) {
                        n29 -= 18;
                    }
                } else {
                    n29 -= unit.progress * 18 >> 16;
                    if (unit.frame >= GameData.actionFrames[unit.type][unit.action][2]) {
                        n29 += 18;
                    }
                }
                if (bl3) {
                    n30 += unit.progress * 9 >> 16;
                    if (unit.frame >= GameData.actionFrames[unit.type][unit.action][2]) {
                        n30 -= 9;
                    }
                } else {
                    n30 -= unit.progress * 9 >> 16;
                    if (unit.frame >= GameData.actionFrames[unit.type][unit.action][2]) {
                        n30 += 9;
                    }
                }
            }
            if (GameCanvas.scrolling) {
                GameCanvas.cameraView.scroll(0, -1);
            }
            // The camera view is centred on the middle of the unit's 36x18 tile.
            GameCanvas.cameraView.x = n29 + 18;
            GameCanvas.cameraView.y = n30 + 9;
            GameCanvas.cameraView.update(GameCanvas.frameDelta2);
            GameCanvas.cameraView.apply();
            // Absolute distance from cell (25, 40). Following stops once the unit is more than 2
            // cells away on either axis.
            int n31 = 25 - unit.cellX < 0 ? -(25 - unit.cellX) : 25 - unit.cellX;
            int n32 = 40 - unit.cellY < 0 ? -(40 - unit.cellY) : 40 - unit.cellY;
            if (n31 > 2 || n32 > 2) {
                GameCanvas.followCamera = false;
            }
        }
        g = graphics;
        // The draw queue is rebuilt every frame. addToQueue fills drawOrder and drawType up to
        // cellIndex.
        this.cellIndex = 0;
        // Markers in the first range are drawn straight away, before any queued item, so they
        // always sit behind units.
        for (int i8 = GameCanvas.firstRangeStart; i8 < GameCanvas.firstRangeEnd; ++i8) {
            Marker marker;
            if (!(marker = this.doors[this.actorIndices[i8]]).visible) {
                continue;
            }
            if (marker.flipped ? !overlapsRect(this.cameraX, this.cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight, marker.pixelX
                    - this.actorSpriteInfo[marker.type][0] - this.actorSpriteInfo[marker.type][2] + 36, marker.pixelY + this.actorSpriteInfo[marker.type][3]
                    + this.panelOffset, this.actorSpriteInfo[marker.type][0], this.actorSpriteInfo[marker.type][1])
                    : !overlapsRect(this.cameraX, this.cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight, marker.pixelX
                    + this.actorSpriteInfo[marker.type][2], marker.pixelY + this.actorSpriteInfo[marker.type][3] + this.panelOffset,
                    this.actorSpriteInfo[marker.type][0], this.actorSpriteInfo[marker.type][1])) {
                continue;
            }
            int n52 = marker.pixelX - this.cameraX;
            int n34 = marker.pixelY - this.cameraY;
            this.drawMarker(g, this.actorIndices[i8], n52, n34 + this.panelOffset);
        }
        // Markers in the second range are queued by their far corner. The span in [4] and [5] is
        // swapped when flipped.
        for (int i9 = GameCanvas.secondRangeStart; i9 < GameCanvas.secondRangeEnd; ++i9) {
            Marker marker;
            if (!(marker = this.doors[this.actorIndices[i9]]).visible) {
                continue;
            }
            if (marker.flipped ? !overlapsRect(this.cameraX, this.cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight, marker.pixelX
                    - this.actorSpriteInfo[marker.type][0] - this.actorSpriteInfo[marker.type][2] + 36, marker.pixelY + this.actorSpriteInfo[marker.type][3]
                    + this.panelOffset, this.actorSpriteInfo[marker.type][0], this.actorSpriteInfo[marker.type][1])
                    : !overlapsRect(this.cameraX, this.cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight, marker.pixelX
                    + this.actorSpriteInfo[marker.type][2], marker.pixelY + this.actorSpriteInfo[marker.type][3] + this.panelOffset,
                    this.actorSpriteInfo[marker.type][0], this.actorSpriteInfo[marker.type][1])) {
                continue;
            }
            int n62 = marker.cellX;
            int n35 = marker.cellY;
            if (marker.flipped) {
                n62 += this.actorSpriteInfo[marker.type][5];
                n35 += this.actorSpriteInfo[marker.type][4];
            } else {
                n62 += this.actorSpriteInfo[marker.type][4];
                n35 += this.actorSpriteInfo[marker.type][5];
            }
            this.addToQueue(0, this.actorIndices[i9], n62, n35);
        }
        // Units in action 4 are queued as type 4 at their own cell. Type 3 units are excluded here
        // and are queued in the next loop instead.
        for (int i10 = 0; i10 < 25; ++i10) {
            Unit unit;
            if (!(unit = this.units[i10]).active) {
                continue;
            }
            if (unit.cellX >= this.mapWidth || unit.cellY >= this.mapHeight2) {
                continue;
            }
            if (this.currentPlayer != this.board[unit.cellX][unit.cellY]) {
                continue;
            }
            if (unit.type == 3) {
                continue;
            }
            if (unit.action != 4) {
                continue;
            }
            this.addToQueue(4, i10, unit.cellX, unit.cellY);
        }
        for (int i11 = 0; i11 < 25; ++i11) {
            Unit unit;
            if (!(unit = this.units[i11]).active) {
                continue;
            }
            if (unit.cellX >= this.mapWidth || unit.cellY >= this.mapHeight2) {
                continue;
            }
            if (this.currentPlayer != this.board[unit.cellX][unit.cellY]) {
                continue;
            }
            if (unit.action == 4) {
                if (unit.type != 3) {
                    continue;
                }
            }
            // Every other unit in the current area is queued as type 1. It is queued one cell
            // further along both axes than its own cell.
            this.addToQueue(1, i11, unit.cellX + 1, unit.cellY + 1);
        }
        for (int i12 = 0; i12 < this.cellIndex; ++i12) {
            if (this.drawType[i12] == 0) {
                int n38 = this.doors[this.drawOrder[i12]].pixelX - this.cameraX;
                int n39 = this.doors[this.drawOrder[i12]].pixelY - this.cameraY;
                this.drawMarker(g, this.drawOrder[i12], n38, n39 + this.panelOffset);
                continue;
            }
            if (this.drawType[i12] == 1) {
                // The active side's unit is swapped for the overlay while fadeTimer is between 1
                // and 19.
                if (this.drawOrder[i12] == this.activeSideId - 1
                        && this.fadeTimer > 0 && this.fadeTimer < 20) {
                    this.drawOverlay(g);
                    continue;
                }
                int n40 = this.isoToScreenX(this.units[this.drawOrder[i12]].cellX, this.units[this.drawOrder[i12]].cellY)
                        - this.cameraX;
                int n41 = (this.units[this.drawOrder[i12]].cellY + this.units[this.drawOrder[i12]].cellX) * 9
                        - this.cameraY;
                Unit unit;
                // Only the player's own selected unit, in action 1, 12 or 13, is shifted by the
                // step interpolation and the sprite's per-frame offsets.
                if ((unit = this.units[this.drawOrder[i12]]) == this.playerState.unit
                        && unit == this.selectedUnit
                        && (unit.action == 1 || unit.action == 12 || unit.action == 13)) {
                    boolean bl10 = this.isBlockedAt(unit, 2, 1);
                    boolean bl11 = this.isBlockedAt(unit, 0, 1);
                    // Animation row index: 0, 2 or 4 for actions 1, 12 and 13. It is one higher
                    // when the unit is not blocked on the vertical axis.
                    int n42 = 0;
                    if (unit.action == 12) {
                        n42 = 2;
                    }
                    if (unit.action == 13) {
                        n42 = 4;
                    }
                    if (!bl11) {
                        ++n42;
                    }
                    if (GameData.actionFrames[unit.type][unit.action][2] != 0) {
                        if (bl10) {
                            n40 += unit.progress * 18 >> 16;
                            if (unit.frame >= GameData.actionFrames[unit.type][unit.action][2]) {
                                n40 -= 18;
                            }
                            n40 += GameCanvas.itemSprites[this.playerState.unit.type].frameOffsetX(n42, unit.frame);
                        } else {
                            n40 -= unit.progress * 18 >> 16;
                            if (unit.frame >= GameData.actionFrames[unit.type][unit.action][2]) {
                                n40 += 18;
                            }
                            n40 -= GameCanvas.itemSprites[this.playerState.unit.type].frameOffsetX(n42, unit.frame);
                        }
                        if (bl11) {
                            n41 += unit.progress * 9 >> 16;
                            if (unit.frame >= GameData.actionFrames[unit.type][unit.action][2]) {
                                n41 -= 9;
                            }
                        } else {
                            n41 -= unit.progress * 9 >> 16;
                            if (unit.frame >= GameData.actionFrames[unit.type][unit.action][2]) {
                                n41 += 9;
                            }
                        }
                        n41 += GameCanvas.itemSprites[this.playerState.unit.type].frameOffsetY(n42, unit.frame);
                    }
                }
                this.drawUnit(g, this.units[this.drawOrder[i12]], n40, n41 + this.panelOffset);
                continue;
            }
            if (this.drawType[i12] == 4) {
                int n44 = this.isoToScreenX(this.units[this.drawOrder[i12]].cellX, this.units[this.drawOrder[i12]].cellY)
                        - this.cameraX;
                int n45 = (this.units[this.drawOrder[i12]].cellY + this.units[this.drawOrder[i12]].cellX) * 9
                        - this.cameraY;
                this.drawUnit(g, this.units[this.drawOrder[i12]], n44, n45 + this.panelOffset);
            }
        }
        // Last world pass: visible markers in the third range, drawn on top of all queued items.
        // Each needs its neighbour cell behind it to be in the current area.
        for (int i13 = GameCanvas.thirdRangeStart; i13 < GameCanvas.objectCount; ++i13) {
            Marker marker;
            if (!(marker = this.doors[this.actorIndices[i13]]).visible) {
                continue;
            }
            if (!marker.flipped) {
                if (marker.cellX == 0) {
                    continue;
                }
                if (this.currentPlayer != this.board[marker.cellX - 1][marker.cellY]) {
                    continue;
                }
                if (!overlapsRect(this.cameraX, this.cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight, marker.pixelX
                        + this.actorSpriteInfo[marker.type][2], marker.pixelY + this.actorSpriteInfo[marker.type][3]
                        + this.panelOffset, this.actorSpriteInfo[marker.type][0], this.actorSpriteInfo[marker.type][1])) {
                    continue;
                }
            } else {
                if (marker.cellY == 0) {
                    continue;
                }
                if (this.currentPlayer != this.board[marker.cellX][marker.cellY - 1]) {
                    continue;
                }
                if (!overlapsRect(this.cameraX, this.cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight, marker.pixelX
                        - this.actorSpriteInfo[marker.type][0] - this.actorSpriteInfo[marker.type][2] + 36,
                        marker.pixelY + this.actorSpriteInfo[marker.type][3] + this.panelOffset,
                        this.actorSpriteInfo[marker.type][0], this.actorSpriteInfo[marker.type][1])) {
                    continue;
                }
            }
            short s = marker.pixelX;
            short s3 = marker.pixelY;
            this.drawMarker(g, this.actorIndices[i13], s - this.cameraX, s3 - this.cameraY + this.panelOffset);
        }
        if (this.fadeTimer > 0) {
            this.drawOverlay(graphics);
        }
        this.drawAnimation(graphics);
        // The banner blackens the whole screen, then redraws markers 73, 104 and 103 lowered by 20
        // pixels. This happens only when marker 73 is visible.
        if (this.bannerVisible && !this.hasCursor) {
            int n47 = 0;
            int n48 = 0;
            int n49 = 0;
            graphics.setColor(n49, n48, n47);
            this.fillRect2(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g = graphics;
            if (this.doors[73].visible) {
                this.drawMarker(g, 73, this.doors[73].pixelX - this.cameraX, this.doors[73].pixelY - this.cameraY + 20 + this.panelOffset);
                this.drawMarker(g, 104, this.doors[104].pixelX - this.cameraX, this.doors[104].pixelY - this.cameraY + 20 + this.panelOffset);
                this.drawMarker(g, 103, this.doors[103].pixelX - this.cameraX, this.doors[103].pixelY - this.cameraY + 20 + this.panelOffset);
            }
        }
        // While the board is shown, 12-pixel black bars cover the top and bottom, and the item HUD
        // is not drawn.
        if (GameCanvas.isBoardShown()) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, 12);
            graphics.fillRect(0, GameCanvas.screenHeight - 12, GameCanvas.screenWidth, 12);
        } else if (GameCanvas.canUseItem) {
            g = graphics;
            int n50 = GameCanvas.screenWidth - 34;
            int n51 = GameCanvas.screenHeight - 17;
            // The count is shown only when the held item matches the slot's table entry and both
            // slot and item are nonzero.
            if (this.playerState.item == GameCanvas.colorTable[this.playerState.slot]) {
                if (this.playerState.slot != 0 && this.playerState.item != 0) {
                    this.drawText(g, "" + this.playerState.counts[this.playerState.slot], n50 - 3,
                            n51 + 9 + 6 - GameData.textOffsets[0], 68);
                }
            }
            GameCanvas.cursorSprites[0].draw(g, 9, n50 + 8, n51 + 7, 0, 0, 0);
            this.drawItem(g, this.playerState.item, n50, n51);
            int n53 = 10;
            int n55 = GameCanvas.screenWidth - 61;
            int n56 = GameCanvas.screenHeight - n53 - 2;
            // 血条填充高度，按当前生命值与最大生命值的比例计算
            final int n57 = 9 * this.playerState.unit.health / this.playerState.unit.maxHealth;
            GameCanvas.cursorSprites[0].draw(g, 1, n55, n56, 0, 0, 0);
            // The clip keeps only the bottom n57 rows of the filled sprite drawn over the empty
            // frame. The full clip is restored right after, so later drawing is not cut.
            this.setClip(g, n55, n56 + 9 - n57 - 2, 9, 12);
            GameCanvas.cursorSprites[0].draw(g, 0, n55, n56, 0, 0, 0);
            this.setClip(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // The panel is drawn last so it stays above the scene and the HUD.
        this.drawPanel(graphics);
    }

}
