import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameData, Runnable {
   private int sizeX;
   private int sizeY;
   private boolean started;
   private String message;
   private static boolean soundOn;
   private static int msgTimer;
   private static int cachedWidth;
   private static int cachedHeight;
   private static Sound[] sounds;
   private static int[] colorTable;
   private static Sprite[] spriteTable;
   private static short[] cursorOffsets;
   private static Sprite[] cursorSprites;
   private static Sprite[] effectSprites;
   private static Image backgroundImage;
   private Graphics canvasGraphics;
   private static int screenWidth;
   private static int screenHeight;
   static int centerX;
   long clock;
   private byte dirX;
   private byte dirY;
   private byte textCursor;
   private static boolean gamePaused;
   private boolean needsRedraw;
   PlayerState playerState;
   PlayerState sideA;
   PlayerState sideB;
   byte activeSideId;
   public static int screenId;
   private int cursorIndex;
   private int cameraX;
   private int cameraY;
   private byte mode;
   private boolean[] visited2;
   byte currentPlayer;
   private Enemy[] enemies;
   private int activeUnitIndex;
   private long lastEventTime;
   public int hitCounter;
   public static short currentStage;
   Unit[] units;
   private Unit selectedUnit;
   private static int menuMode;
   private byte menuOwner;
   private String inputText;
   private short inputCursor;
   private int menuHeight;
   private int columns;
   private short selectedUnitId;
   Marker[] doors;
   private GameEvent[] locks;
   private long lastMoveTime;
   private byte mapWidth;
   private byte mapHeight2;
   private byte[][] horizontalWalls;
   byte[][] verticalWalls;
   private byte[][] board;
   PathNode turnList;
   private int listTop;
   private int listFocus;
   StringBuffer codeBuffer;
   private byte[] cellData;
   private short activeColumn;
   private int leftSelection;
   private int blueRow;
   private int leftScroll;
   private int blueMin;
   private int leftVisible;
   private int blueSpan;
   private int attempts3;
   private int attempts;
   private int failures;
   private int hits;
   private int rank;
   private int spriteX;
   private int spriteY;
   private int pending;
   private int lastResult;
   private int holdTime;
   private int frameStart;
   private int frameA;
   private int frameB;
   private int threshold;
   private int frameC;
   private boolean panelReady;
   private static Sprite headerSprite;
   private static boolean gameOver;

   /**
    * Moves the active player one cell in direction 1, 3, 5 or 7 (+x, -y, -x, +y). Returns true
    * when the move opened an exchange screen, showed a message or triggered a lock; false when
    * nothing happened.
    */
   private boolean tryMove(int dir) {
      PlayerState side;
      if (activeSideId == 1) {
         side = sideB;
      } else {
         side = sideA;
      }

      // Selection 6 ends the turn instead of moving, so no target cell is ever computed for it.
      if (playerState.selection == 6) {
         endTurn();
         return false;
      }

      byte moverX = playerState.unit.x;
      byte moverY = playerState.unit.y;
      int targetX = moverX;
      int targetY = moverY;
      if (dir == 1) {
         targetX = moverX + 1;
      } else if (dir == 3) {
         targetY = moverY - 1;
      } else if (dir == 5) {
         targetX = moverX - 1;
      } else if (dir == 7) {
         targetY = moverY + 1;
      }

      // Stepping onto the other side's unit when both belong to the same side starts an exchange
      // between them instead of a door check.
      if (side.unit.x == targetX && side.unit.y == targetY && side.side == playerState.side) {
         // The exchange needs both units on cells with the same board value; otherwise the step is
         // refused.
         if (board[playerState.unit.x][playerState.unit.y] != board[side.unit.x][side.unit.y]) {
            return false;
         }

         byte fromX = playerState.unit.x;
         byte fromY = playerState.unit.y;
         byte toX = side.unit.x;
         byte toY = side.unit.y;
         // (tx, ty) ends up as the larger corner of the pair, where the wall between them is stored
         byte tx = fromX;
         byte ty = fromY;
         byte fx = toX;
         byte fy = toY;
         if (fx > tx || fy > ty) {
            tx = toX;
            fx = fromX;
            ty = toY;
            fy = fromY;
         }

         int dx = tx - fx;
         int dy = ty - fy;
         boolean blocked;
         // Cells more than one apart or diagonal share no wall, so nothing blocks them; a unit
         // only one step away always passes this test.
         if (dx > 1 || dy > 1 || dx > 0 && dy > 0) {
            blocked = false;
         } else if (dx > 0 && horizontalWalls[tx][ty] != -1) {
            blocked = true;
         } else {
            blocked = dy > 0 && verticalWalls[tx][ty] != -1;
         }

         if (blocked) {
            return false;
         }

         // Screen 138 is the exchange screen. Each list's start row comes from the selected
         // entry's second cellData byte, and zero there means the list starts at row 1.
         screenId = 138;
         activeColumn = 0;
         if (cellData[2 * sideA.selection + 1] != 0) {
            leftSelection = cellData[2 * sideA.selection + 1];
            leftScroll = countSelectedBefore(sideA.selection);
         } else {
            leftSelection = 1;
            leftScroll = 1;
         }

         if (cellData[2 * sideB.selection + 1] != 0) {
            blueRow = cellData[2 * sideB.selection + 1];
            blueMin = countSelectedBefore(sideB.selection);
         } else {
            blueRow = 1;
            blueMin = 1;
         }

         leftVisible = 0;
         blueSpan = 0;
         lastMoveTime = clock;
         return true;
      }

      // On sideB, selection 10 only shows text 140 and still counts as a handled move.
      if (playerState.selection == 10 && playerState == sideB) {
         showMessage(0, 1, getString(140), 0);
         return true;
      }

      // A negative id means no door lies in the target direction, so the move is refused.
      selectedUnitId = (short) findOpenDoor(targetX, targetY, dir);
      if (selectedUnitId < 0) {
         return false;
      }

      // A door that is not automatic opens only when the current player matches the board value
      // under it.
      if (!doors[selectedUnitId].automatic
            && currentPlayer != board[doors[selectedUnitId].x][doors[selectedUnitId].y]) {
         return false;
      }

      byte idx = playerState.selection;
      short doorId = selectedUnitId;
      LevelHeader desc = playerState.headers[idx];
      boolean allTriggered = false;
      boolean foundFlag4 = false;

      // Fires every untriggered lock whose entry points at this door. Only non-repeatable locks
      // stay triggered, so repeatable ones can fire again on the next try.
      for (int i = 0; i < desc.count; i++) {
         GameEvent marker;
         if (!(marker = locks[desc.entries[i].second]).triggered && desc.entries[i].first == doorId) {
            allTriggered = true;
            enqueueEvent(marker);
            if (!marker.repeatable) {
               marker.triggered = true;
            }

            if (doors[doorId].automatic) {
               if (marker.kind == 0) {
                  playSoundSafely(3);
               }

               if (marker.kind == 4) {
                  playSoundSafely(4);
               }
            }

            if (marker.kind == 2) {
               foundFlag4 = true;
               playSoundSafely(6);
            }
         }
      }

      int doorDefenderTeam;
      if (playerState == sideA) {
         doorDefenderTeam = 0;
      } else {
         doorDefenderTeam = 1;
      }

      // With nothing fired, selection 0 shows the door's text when one exists. Any other selection
      // that fired leaves selection 10 reset to 0.
      if (!allTriggered) {
         if (idx == 0) {
            // base text ids for the door messages of each side
            int ownText = 0;
            int otherText = 0;
            if (mode == 0) {
               ownText = 478;
               otherText = 550;
            }

            // The text id is the side's base plus the door's offset. Only mode 0 sets nonzero
            // bases, so other modes look up the offset alone.
            int textBase = doorDefenderTeam == 0 ? ownText : otherText;
            if (getString(textBase + doors[doorId].textOffset) != null) {
               showMessage(0, 2, getString(textBase + doors[doorId].textOffset), 0);
            }
         }
      } else if (idx == 10) {
         playerState.selection = 0;
      }

      // A kind-2 lock fired with a non-base selection also marks this door's repeatable
      // base-header locks, other than kind 8, as triggered, so they cannot fire later.
      if (foundFlag4 && idx != 0) {
         LevelHeader baseDesc = playerState.headers[0];

         for (int i = 0; i < baseDesc.count; i++) {
            if (!locks[baseDesc.entries[i].second].triggered && locks[baseDesc.entries[i].second].kind != 8
                  && baseDesc.entries[i].first == doorId && locks[baseDesc.entries[i].second].repeatable) {
               locks[baseDesc.entries[i].second].triggered = true;
            }
         }
      }

      // A message opened during the loop (screen 131) makes the move count as handled even when no
      // lock fired.
      if (screenId == 131) {
         return true;
      }

      return allTriggered;
   }

   /**
    * Advances all 25 unit slots by one step. Units placed off the map are skipped, and any
    * exception silently ends the pass for the rest of the units.
    */
   private void moveEnemies() {
      if (gamePaused) {
         return;
      }

      try {
         for (int k = 0; k < 25; k++) {
            if (units[k].active && units[k].x < mapWidth && units[k].y < mapHeight2) {
               Unit lg = units[k];
               // A unit acts only on the current player's board value, or when isSolid holds for
               // it.
               if (currentPlayer == board[lg.x][lg.y] || isSolid(lg)) {
                  byte dir = lg.dir;
                  // A nonzero third unitTable entry marks a moving action, and its value is the
                  // phase at which the cell step happens.
                  if (unitTable[lg.kind][lg.action][2] != 0) {
                     // these actions move backwards, so the step goes against the facing
                     if (lg.action == 2 || lg.action == 14) {
                        if (dir == 1) {
                           dir = 5;
                        } else if (dir == 7) {
                           dir = 3;
                        } else if (dir == 5) {
                           dir = 1;
                        } else if (dir == 3) {
                           dir = 7;
                        }
                     }

                     if (lg.moving) {
                        // On a blocked path the action is saved in savedType and the unit goes
                        // idle (action 0), so it can resume later. Kind 3 in action 5 under mode 0
                        // just waits instead.
                        if (!canMove(lg.x, lg.y, dir, (screenId & 0x200) > 0)) {
                           if (lg.kind == 3 && lg.action == 5 && mode == 0) {
                              continue;
                           }

                           lg.savedType = lg.action;
                           setUnitAction(lg, 0);
                           continue;
                        }

                        lg.savedType = -1;
                     }

                     // The cell step happens once, at the move phase, and never on the last phase.
                     if (lg.phase == unitTable[lg.kind][lg.action][2] && lg.phase != lg.endPhase) {
                        if (findActorAhead(k, lg.x, lg.y, lg.dir, false) != -1) {
                           setUnitAction(lg, 0);
                        } else if (lg.kind != 2 && lg.kind != 0 && lg.kind != 1 && lg.kind != 3) {
                           moveCell(lg, dir);
                        } else if (findActorAhead(k, lg.x, lg.y, lg.dir, true) != -1) {
                           setUnitAction(lg, 0);
                        } else {
                           moveCell(lg, dir);
                        }

                        // When kind 0 or 1 moves while the player stands off the current board
                        // value, the map is rebuilt.
                        if ((lg.kind == 0 || lg.kind == 1) && currentPlayer != board[playerState.unit.x][playerState.unit.y]) {
                           rebuildMap();
                        }
                     }
                  } else if (lg.targetX == -1 && lg.targetY == -1 || lg.action == 3 || lg.action == 4 || lg.savedType == -1) {
                     if ((lg.targetX != -1 || lg.targetY != -1) && lg.action == 0) {
                        setUnitAction(lg, 1);
                     }
                  } else if (canMove(lg.x, lg.y, dir, false)) {
                     setUnitAction(lg, lg.savedType);
                     lg.savedType = -1;
                  }

                  if (lg.phase != lg.endPhase) {
                     switch (lg.kind) {
                        case 0:
                        case 1:
                           // The outcome of kind 0/1 action 7 at phase 1 comes from lastResult,
                           // set by drawScroll. Result 2 costs 10 energy and result 1 costs 3;
                           // result 0 counts as a failure and costs nothing.
                           if (lg.action == 7 && lg.phase == 1) {
                              attempts3++;
                              rank++;
                              playSoundSafely(5);
                              if (lastResult == 2) {
                                 hits++;
                                 attempts++;
                                 changeActorEnergy(units[activeUnitIndex], -10, true);
                                 break;
                              }

                              if (lastResult == 0) {
                                 failures++;
                                 playSoundSafely(5);
                                 break;
                              }

                              playSoundSafely(5);
                              attempts++;
                              changeActorEnergy(units[activeUnitIndex], -3, true);
                           }
                           break;
                        case 2:
                           if (lg.action == 5 && (lg.phase == 4 || lg.phase == 3)
                                 && (isHeadingToward(lg, playerState.unit.x, playerState.unit.y)
                                    || lg.x == playerState.unit.x && lg.y == playerState.unit.y)) {
                              changeActorEnergy(playerState.unit, -2, true);
                           }
                           break;
                        case 5:
                           if (lg.action == 3 && lg.phase == 2) {
                              queueKeyEvent(true, 999, 0);
                           }

                           if (lg.action == 5 && (lg.phase == 5 || lg.phase == 6)) {
                              if (!isHeadingToward(lg, playerState.unit.x, playerState.unit.y)
                                    && (lg.x != playerState.unit.x || lg.y != playerState.unit.y)) {
                                 break;
                              }

                              changeActorEnergy(playerState.unit, -2, true);
                              break;
                           }

                           if (lg.action == 6 && lg.phase > 3 && lg.phase < 8 && lg.x == playerState.unit.x && lg.y == playerState.unit.y) {
                              changeActorEnergy(playerState.unit, -2, true);
                           }
                           break;
                        default:
                           break;
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Wraps the direction into 0..7. Adding 8 first keeps inputs down to -8 non-negative, for
    * example -1 gives 7.
    */
   static void setUnitDirection(Unit lg, int dir) {
      lg.dir = (byte)(dir + 8 & 7);
   }

   private void drawItem(Graphics graphics, byte headerIndex, int x, int y) {
      cursorSprites[1].paint(graphics, 0, x + 2, y + 1, 0, 0, 0);
      cursorSprites[1].paint(graphics, 1 + this.playerState.headers[headerIndex].iconIndex, x + 2, y + 1, 0, 0, 0);
   }

   private void resetScroll() {
      this.pending = 0;
      this.lastResult = 0;
      this.holdTime = 3;
   }

   /**
    * Sorts the 8.8 fixed-point position pending into bands: 0 outside, 1 near, 2 in the centre
    * band. holdTime also picks the drawn frame, and holdTime 0 marks an overrun past threshold.
    * The bands assume frameStart < frameA < frameB <= frameC <= threshold.
    */
   private void drawScroll(Graphics graphics, int x, int frame) {
      // pending is stored in 1/256 pixel units. For example, 512 per frame moves the sprite 2
      // pixels up.
      int offset = this.pending >> 8;
      if (this.pending < this.frameStart) {
         this.lastResult = 0;
         this.holdTime = 3;
      } else if (this.pending < this.frameA) {
         this.lastResult = 1;
         this.holdTime = 1;
      } else if (this.pending < this.frameB) {
         this.lastResult = 2;
         this.holdTime = 2;
      } else if (this.pending < this.frameC) {
         this.lastResult = 1;
         this.holdTime = 1;
      } else if (this.pending < this.threshold) {
         this.lastResult = 0;
         this.holdTime = 3;
      } else {
         this.lastResult = 0;
         this.holdTime = 0;
      }

      cursorSprites[0].paint(graphics, frame, this.spriteX, this.spriteY - offset, 0, 0, 0);
   }

   private void drawAnimation(Graphics graphics) {
      switch (this.screenId) {
         case 646:
            // Band limits are set once, when pending is still 0, from the unit's current frame
            // bounds and shifted into 8.8 form. For example, a height difference of 10 becomes
            // 2560.
            if (this.pending == 0) {
               Unit unit = this.units[this.activeUnitIndex];
               byte unitKind = unit.kind;
               // Directions above 4 use the mirrored frame set, read at 8 - dir.
               int reversed = unit.dir > 4 ? 1 : 0;
               byte animation = unitTable[unit.kind][unit.action][4];
               byte frameIndex;
               if (unitTable[unit.kind][unit.action][3] == 4) {
                  frameIndex = turnTable[unit.kind][animation][this.isBlockedAt(unit, 0, 1) ? 0 : 1][unit.phase];
               } else {
                  frameIndex = frameTable[animation][reversed != 0 ? 8 - unit.dir : (int) unit.dir][unit.phase];
               }

               int[] info = spriteTable[unitKind].getFrameBounds(frameIndex, new int[8], 0, 0);
               if (info != null) {
                  this.spriteX = this.isoToScreenX(unit.x, unit.y) - this.cameraX + (reversed != 0 ? -info[0] + 36 : info[0]);
                  this.spriteY = (unit.y + unit.x) * 9 - this.cameraY + info[1];
                  this.frameStart = 1792;
                  this.frameA = info[1] - info[3] << 8;
                  this.frameB = info[1] - info[5] << 8;
                  // Only kind 5 has the extra frameC/threshold band, 7 pixels wide. For other
                  // kinds those bands are empty.
                  if (unitKind != 5) {
                     this.frameC = this.frameB;
                     this.threshold = this.frameB;
                  } else {
                     this.frameC = info[1] - info[7] - 7 << 8;
                     this.threshold = info[1] - info[7] << 8;
                  }

                  this.panelReady = true;
               } else {
                  // Without frame bounds the animation is abandoned and screen 900 is used
                  // instead.
                  this.panelReady = false;
                  this.screenId = 900;
               }
            }

            if (this.panelReady && !gamePaused) {
               this.pending += 512;
               this.drawScroll(graphics, 0, 10 + this.holdTime);
               return;
            }
            break;
         case 647:
            if (this.holdTime == 0 && !gamePaused) {
               this.drawScroll(graphics, 0, 10 + this.holdTime);
               // Flashes the overlay on for the last 100 ms of every 200 ms cycle.
               if ((this.clock - this.lastEventTime) % 200L > 100L) {
                  this.drawScroll(graphics, 0, 14 + this.holdTime);
               }
               break;
            }
            return;
         default:
            break;
      }
   }

   private void drawPanel(Graphics graphics) {
      if (isBoardShown()) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, 12);
         graphics.fillRect(0, screenHeight - 12, screenWidth, 12);
      }

      if (this.screenId != 131 && this.screenId != 137 && this.screenId != 139) {
         return;
      }

      // The text box sits at the bottom except in menu modes 1 and 3, on screen 137 and on stage
      // 182.
      boolean atBottom = menuMode != 1 && menuMode != 3 && this.screenId != 137 && currentStage != 182;
      int leftPad = 11;
      int textHeight = 44;
      int textTop = atBottom ? screenHeight - 2 - 44 - 5 - 8 : 2;
      drawFrame(graphics, 2, textTop, screenWidth - 4, 46, 6);
      if (menuMode != 1) {
         cursorSprites[0].paint(graphics, 8, screenWidth - 2 - 3, textTop + 3, 0, 0, 0);
      }

      if (menuMode == 2) {
         leftPad = 11;
         drawItem(graphics, this.menuOwner, screenWidth - 2 - 11 - 7, textTop + 44 - 6 - 10);
      } else if (menuMode == 1) {
         graphics.setColor(255, 255, 255);
         drawWrappedText(graphics, this.getString(this.playerState.headers[this.cellData[2 * this.cursorIndex]].nameId), 0, 12, textTop + 14 - this.textCursor / 2, 12, textTop, screenWidth - 2 - 11, textTop + this.menuHeight, 20);
         textTop += 46;
         textHeight = 94 - textTop;
         leftPad = 8;
         drawFrame(graphics, 2, textTop, screenWidth - 4, textHeight, 6);
         cursorSprites[0].paint(graphics, 8, screenWidth - 2 - 3, textTop + 3, 0, 0, 0);
      } else if (menuMode == 3) {
         graphics.setColor(0, 0, 0);
         fillRect2(graphics, 0, 0, screenWidth, screenHeight);
         textTop = 10;
         textHeight = screenHeight - 20;
         leftPad = 0;
      }

      textTop += 2;
      int lineHeight = effectSprites[0].getLineHeight() + 1;
      // Rounds the usable height down to whole lines and then trims a small margin. For example,
      // 44 with a line height of 9 gives 36 - 3 = 33 in mode 1.
      this.menuHeight = textHeight / lineHeight * lineHeight - 2 - (menuMode == 1 ? 2 : 1);
      this.listFocus = drawWrappedText(graphics, this.inputText, this.inputCursor, 4, textTop - this.listTop, 4, textTop, screenWidth - 4 - leftPad - 4, textTop + this.menuHeight - 1, 20);
      if (this.screenId == 137) {
         int boxTop = textTop + (textHeight + 2 + 12);
         int boxWidth = (this.dirY + 1) * this.columns + 4;
         int boxHeight = (this.textCursor << 1) - 1;
         drawFrame(graphics, centerX - boxWidth / 2, boxTop, boxWidth, boxHeight, 6);
         headerSprite.paint(graphics, 13, centerX, 56, 0, 0, 0);
         headerSprite.paint(graphics, 14, centerX, 80, 0, 0, 0);
         headerSprite.paint(graphics, 15, centerX - 27, 69, 0, 0, 0);
         headerSprite.paint(graphics, 16, centerX + 26, 69, 0, 0, 0);
         boxTop += 2;
         int charX = centerX - (this.dirY + 1) * this.columns / 2 + 1;

         for (int i = 0; i < this.columns; ++i) {
            if (i == this.cursorIndex) {
               effectSprites[0].setHighlight(0);
            } else {
               effectSprites[0].setHighlight(1);
            }

            String letter = (new StringBuffer()).append("").append(this.codeBuffer.charAt(i)).toString();
            effectSprites[0].paintText(graphics, letter, charX, boxTop, 4, true);
            charX += this.dirY + 1;
         }

         effectSprites[0].setHighlight(0);
      }
   }

   final void showMessage(int menuType, int owner, String text, int style) {
      // After game over only a type-2 message gets through, and it clears the game-over flag.
      if (gameOver) {
         if (menuType != 2) {
            return;
         }

         gameOver = false;
      }

      // Re-showing over screen 130 keeps the earlier lastMoveTime.
      if (this.screenId != 130) {
         this.lastMoveTime = this.clock;
      }

      this.screenId = 131;
      menuMode = (byte)menuType;
      this.menuOwner = (byte)owner;
      this.inputText = text;
      this.inputCursor = 0;
      this.listTop = 0;
      this.menuHeight = 0;
      this.needsRedraw = true;
   }

   final void startNameEntry(String title, short enemy, byte length) {
      byte index = this.playerState.unit.kind;
      this.screenId = 137;
      menuMode = 0;
      this.menuOwner = index;
      this.inputText = title;
      this.inputCursor = 0;
      this.columns = length;
      this.listTop = 0;
      this.menuHeight = 0;
      this.codeBuffer.setLength(0);
      // The code starts as all 'A's; length must be 10 or less or substring throws.
      this.codeBuffer.append("AAAAAAAAAA".substring(0, this.columns));
      this.cursorIndex = 0;
      this.needsRedraw = true;
   }

   final void showUnitLabel(int i1) {
      setSelected((byte)i1, this.activeSideId);
      this.codeBuffer.setLength(0);
      if (this.playerState.headers[i1].kind == 4) {
         this.codeBuffer.append(new String(this.getString(26)));
      } else {
         this.codeBuffer.append(new String(this.getString(25)));
      }

      this.codeBuffer.append(' ');
      this.codeBuffer.append(this.getString(this.playerState.headers[i1].nameId));
      this.codeBuffer.append('.');
      this.showMessage(2, i1, this.codeBuffer.toString(), 0);
   }

   /**
    * Clears the flag on the side opposite to activeSideId. Calling it twice is harmless, because
    * the count only drops when the flag was set.
    */
   final void clearSelection(byte index) {
      PlayerState who;
      if (this.activeSideId == 1) {
         who = this.sideA;
      } else {
         who = this.sideB;
      }

      if (who.headers[index].selected) {
         who.headers[index].selected = false;
         --who.selectedCount;
         if (who.selection == index) {
            who.selection = 0;
         }
      }
   }

   private void setSelected(byte index, byte team) {
      PlayerState who;
      if (team == 1) {
         who = this.sideA;
      } else {
         who = this.sideB;
      }

      // Selecting index 6 bumps counters[5] every time, even when it is already selected.
      if (index == 6) {
         ++who.counters[5];
      }

      if (!who.headers[index].selected) {
         who.headers[index].selected = true;
         ++who.selectedCount;
      }
   }

   private int countSelectedBefore(int index) {
      return rankOf(index, this.activeSideId);
   }

   /**
    * Counts the selected entries whose second cellData byte is smaller than index's. Ties are not
    * counted, so equal values share a rank.
    */
   private int rankOf(int index, byte team) {
      int rank = 0;
      PlayerState who;
      if (team == 1) {
         who = this.sideA;
      } else {
         who = this.sideB;
      }

      for (int i = 0; i < who.unitCount; ++i) {
         if (who.headers[i].selected && this.cellData[i * 2 + 1] < this.cellData[index * 2 + 1]) {
            ++rank;
         }
      }

      return rank;
   }

   private int countRankBelow(int minRank, byte team) {
      int count = 0;
      PlayerState who;
      if (team == 1) {
         who = this.sideA;
      } else {
         who = this.sideB;
      }

      for (int i = 0; i < who.unitCount; ++i) {
         if (this.rankOf(i, team) < minRank) {
            ++count;
         }
      }

      return count;
   }
}
