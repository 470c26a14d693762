import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements GameData, Runnable
{
	private boolean paused;
	private String message;
	private static boolean soundOn;
	private static boolean autoSlide;
	private static boolean isSfxOn;
	private static int[] menuItems;
	private static int frame;
	private static int dialogSelection;
	private static int lastChoice;
	private static int frameCount;
	private static int[] colorTable;
	private static Sprite[] itemSprites;
	private static Sprite background;
	private static Sprite[] effectSprites;
	private static Engine cameraView;
	private static Image backgroundImage;
	private Graphics canvasGraphics;
	private static int screenHeight;
	long clock;
	private byte dirX;
	private byte dirY;
	private byte cursorMode;
	private static boolean busy;
	private boolean needsRedraw;
	PlayerState playerState;
	PlayerState sideA;
	PlayerState sideB;
	private static int gameState;
	public static int screenId;
	private int cursorIndex;
	private byte mode;
	private boolean[] visited2;
	byte currentPlayer;
	private int activeUnitIndex;
	private int alertX;
	private int alertY;
	private long lastEventTime;
	public int hitCounter;
	public static short currentStage;
	public static byte gameState2;
	public long elapsedTime;
	Unit[] units;
	private Unit selectedUnit;
	private static int menuMode;
	private int menuHeight;
	private int columns;
	private short bonus;
	private long eventTime;
	private long lastMoveTime;
	private byte mapWidth;
	private byte mapHeight2;
	private byte[][] board;
	private int listTop;
	private int listFocus;
	StringBuffer codeBuffer;
	private byte[] cellData;
	int delay2;
	private short activeColumn;
	private int leftSelection;
	private int blueRow;
	private int leftScroll;
	private int blueMin;
	private int leftVisible;
	private int blueSpan;
	private int stepCount;
	private int attempts2;
	private int attempts;
	private int failures;
	private int hits;
	private int score;
	private int rank;
	private static boolean isPlayingSound;
	private int pending;
	private int lastResult;
	private int holdTime;
	private int threshold;
	private static boolean gameOver;
	private static boolean hasBonus;
	private static MIDlet midlet;
	private static int frameDelta2;

	private void addElapsed(int amount)
	{
		if (gameState == 2)
		{
			elapsedTime += (long)amount;

			for (int index = 0; index < 25; index++)
			{
				units[index].lastActionTime += (long)amount;
				units[index].nextActionTime += (long)amount;
			}
		}
	}

	/**
	 * Freezes play: records the clock at pause time so unpause can shift all timers by the paused
	 * span. Does nothing outside gameState 2.
	 */
	final void pause()
	{
		if (gameState != 2)
		{
			return;
		}

		setScreen(2);
		stopSound();
		busy = true;
		eventTime = clock;
		needsRedraw = true;
	}

	/**
	 * Reverses pause. The paused span is clock minus eventTime, e.g. paused at 12000 and resumed
	 * at 15500 pushes every unit timer forward by 3500. The span is narrowed to int, so a pause
	 * longer than about 24 days of clock units would overflow.
	 */
	private void unpause()
	{
		busy = false;
		addElapsed((int)(clock - eventTime));
		needsRedraw = true;
		isPlayingSound = false;
	}

	/**
	 * Handles one frame of key input for the current gameState and screenId. Returns true only
	 * when the splash state ends and hands over to the sound dialog; every other path returns
	 * false.
	 */
	private boolean processInput()
	{
		boolean backPressed = false;
		int selectPressed = 0;
		// Key 18 is checked both as select and as the pause key below, so its meaning depends on
		// the state tested first.
		selectPressed = (isKeyPressed(2821) || isKeyPressed(18)) ? 1 : 0;

		if (isKeyPressed(19))
		{
			backPressed = true;
		}

		// hasBonus is recomputed on every call as a side effect of this condition, whether or not
		// key 18 is down. Key 18 sets gameOver only when all of these hold; otherwise it falls
		// through to the pause check.
		if ((hasBonus = gameState2 == 1 && gameState == 2 && busy != true && gameOver != true && (currentStage != 999 && currentStage != 731 && currentStage != 732 && currentStage != 0 && hitCounter < 32) && (screenId != 137 && screenId != 139)) && isKeyPressed(18))
		{
			gameOver = true;
		}
		else if (gameOver != true)
		{
			// While paused, input goes no further, so no in-game key is processed until unpause.
			if (busy == true)
			{
				return false;
			}

			if (isKeyPressed(18) && canContinue() == true)
			{
				pause();
				return false;
			}
		}

		int deltaX = 0;
		int deltaY = 0;

		switch (gameState)
		{
		case 2:
			// Unit states 3 and 4 end normal control. Stage 732 waits for select before moving to
			// screen 384; any other stage queues a switch to 732 first.
			if (playerState.unit.state == 3 || playerState.unit.state == 4)
			{
				if (currentStage == 732)
				{
					if (selectPressed != 0)
					{
						screenId = 384;
					}

					return false;
				}

				updateGameState(true);
				queueKeyEvent(false, 732, 0);
				return false;
			}

			switch (screenId)
			{
			case 900:
				if (gameState2 == 0 || gameState2 == 1)
				{
					return false;
				}

				// With autoSlide on, direction keys turn and step the unit when canAct allows.
				// Otherwise only lastActionTime is reset, so a held key restarts the unit's action
				// timer instead of queueing a move.
				if (autoSlide == true)
				{
					if (isKeyPressed(2563))
					{
						if (canAct() == true)
						{
							setUnitDirection(playerState.unit, 4);
							setUnitAction(playerState.unit, 1);
						}
						else
						{
							playerState.unit.lastActionTime = clock;
						}
					}
					else if (isKeyPressed(3076))
					{
						if (canAct() == true)
						{
							setUnitDirection(playerState.unit, 0);
							setUnitAction(playerState.unit, 1);
						}
						else
						{
							playerState.unit.lastActionTime = clock;
						}
					}
					else if (isKeyPressed(2049))
					{
						if (canAct() == true)
						{
							setUnitDirection(playerState.unit, 2);
							setUnitAction(playerState.unit, 1);
						}
						else
						{
							playerState.unit.lastActionTime = clock;
						}
					}
					else if (isKeyPressed(3586))
					{
						if (canAct() == true)
						{
							setUnitDirection(playerState.unit, 6);
							setUnitAction(playerState.unit, 1);
						}
						else
						{
							playerState.unit.lastActionTime = clock;
						}
					}
				}

				// Select acts only when the unit has no pending move target, meaning both targetX
				// and targetY are -1.
				if (selectPressed != 0 && playerState.unit.targetX == -1 && playerState.unit.targetY == -1)
				{
					if (playerState.selected == 6)
					{
						useSelectedItem();
						return false;
					}

					// Ranged use with isSfxOn: needs a positive count for the selected kind,
					// otherwise the press is ignored.
					if (isSfxOn && playerState.kind != 0)
					{
						if (playerState.counts[playerState.kind] <= 0)
						{
							return false;
						}

						Unit shooter = playerState.unit;
						int searchX = shooter.cellX;
						int searchY = shooter.cellY;
						byte facing = shooter.dir;
						int found;

						// look for a target ahead of the unit, widening the search to both sides at each step
						search:
						{
							// findTargetAt returning 2 is treated like finding nothing, so the
							// search keeps widening past such a cell. A 2 still held after the
							// search is cleared to -1.
							if ((found = findTargetAt(0, searchX, searchY, false)) == -1 || found == 2)
							{
								// Each range step moves the centre one cell along the facing, then
								// checks up to range cells on each side of it. At range 3 this
								// covers the centre plus three cells to each side.
								for (int range = 1; range < 4; range++)
								{
									if (facing == 0 || facing == 1 || facing == 2)
									{
										searchX++;
									}
									else if (facing == 4 || facing == 5 || facing == 6)
									{
										searchX--;
									}

									if (facing == 2 || facing == 3 || facing == 4)
									{
										searchY--;
									}
									else if (facing == 0 || facing == 6 || facing == 7)
									{
										searchY++;
									}

									if ((found = findTargetAt(0, searchX, searchY, false)) != -1 && found != 2)
									{
										break search;
									}

									for (int side = 0; side < range; side++)
									{
										int offset = side + 1;
										int sideX = searchX;
										int sideY = searchY;

										if (facing == 2 || facing == 3)
										{
											sideX = searchX - offset;
										}
										else if (facing == 6 || facing == 7)
										{
											sideX = searchX + offset;
										}

										if (facing == 0 || facing == 1)
										{
											sideY = searchY - offset;
										}
										else if (facing == 4 || facing == 5)
										{
											sideY = searchY + offset;
										}

										if ((found = findTargetAt(0, sideX, sideY, false)) != -1 && found != 2)
										{
											break search;
										}

										sideX = searchX;
										sideY = searchY;

										if (facing == 3 || facing == 4)
										{
											sideX = searchX + offset;
										}
										else if (facing == 0 || facing == 7)
										{
											sideX = searchX - offset;
										}

										if (facing == 1 || facing == 2)
										{
											sideY = searchY + offset;
										}
										else if (facing == 5 || facing == 6)
										{
											sideY = searchY - offset;
										}

										if ((found = findTargetAt(0, sideX, sideY, false)) != -1 && found != 2)
										{
											break search;
										}
									}
								}

								if (found == 2)
								{
									found = -1;
								}
							}
						}

						int target = found;

						// A target is accepted only if its board cell holds currentPlayer's
						// marker.
						if (found != -1 && board[units[target].cellX][units[target].cellY] != currentPlayer)
						{
							target = -1;
						}

						// Kind 4 never locks on, even with a valid target, and kind 4 also skips
						// the miss penalty below.
						if (target != -1 && playerState.kind != 4)
						{
							faceToward(playerState.unit, units[target].cellX, units[target].cellY);
							needsRedraw = true;
							alertX = units[target].cellX;
							alertY = units[target].cellY;
							lastEventTime = clock;

							if (playerState.kind != 1 && playerState.kind != 2)
							{
								if (playerState.kind == 3 || playerState.kind == 4)
								{
									setUnitAction(playerState.unit, 6);
								}
							}
							else
							{
								setUnitAction(playerState.unit, 5);
							}

							++attempts2;
							++score;
							activeUnitIndex = target;
							screenId = 646;
							beginAttack();
							lastEventTime = 0L;
							listTop = 0;
							// listFocus starts at 65536, a value far above any scroll position, so
							// the attack list begins unscrolled.
							listFocus = 65536;
						}
						else
						{
							++attempts2;
							++score;
							playSoundSafely(5);

							// A miss costs one use of the kind, adds a 100-unit delay and returns
							// to the field screen.
							if (playerState.kind != 4)
							{
								delay2 = 100;
								++failures;
								setUnitAction(playerState.unit, 5);
								--playerState.counts[playerState.kind];
								screenId = 900;
							}
						}

						return false;
					}

					switch (playerState.kind)
					{
					// Kind 0 only checks the adjacent orthogonal cell in front. A diagonal facing
					// leaves alertX and alertY on the unit's own cell.
					case 0:
						alertX = playerState.unit.cellX;
						alertY = playerState.unit.cellY;

						if (playerState.unit.dir == 1)
						{
							++alertX;
						}
						else if (playerState.unit.dir == 7)
						{
							++alertY;
						}
						else if (playerState.unit.dir == 5)
						{
							--alertX;
						}
						else if (playerState.unit.dir == 3)
						{
							--alertY;
						}

						activeUnitIndex = unitIndexAt(alertX, alertY);

						// The test is greater than zero, so index 0, and -1 for nothing found,
						// never start an attack.
						if (activeUnitIndex > 0)
						{
							screenId = 646;
							beginAttack();
							lastEventTime = 0L;
							listTop = 0;
							listFocus = 65536;
							break;
						}

						setUnitAction(playerState.unit, 7);
						break;
					default:
						if (playerState.counts[playerState.kind] > 0)
						{
							alertX = playerState.unit.cellX;
							alertY = playerState.unit.cellY;

							// start the aiming cursor on the neighbouring cell the unit faces, if it is free
							if (playerState.unit.dir == 5 && alertX - 1 >= 0 && board[alertX - 1][alertY] == currentPlayer)
							{
								--alertX;
							}

							if (playerState.unit.dir == 1 && alertX + 1 < mapWidth && board[alertX + 1][alertY] == currentPlayer)
							{
								++alertX;
							}

							if (playerState.unit.dir == 3 && alertY - 1 >= 0 && board[alertX][alertY - 1] == currentPlayer)
							{
								--alertY;
							}

							if (playerState.unit.dir == 7 && alertY + 1 < mapHeight2 && board[alertX][alertY + 1] == currentPlayer)
							{
								++alertY;
							}

							if (playerState.unit.dir == 4 && alertX - 1 >= 0 && alertY - 1 >= 0 && board[alertX - 1][alertY - 1] == currentPlayer)
							{
								--alertX;
								--alertY;
							}

							if (playerState.unit.dir == 0 && alertX + 1 < mapWidth && alertY + 1 < mapHeight2 && board[alertX + 1][alertY + 1] == currentPlayer)
							{
								++alertX;
								++alertY;
							}

							if (playerState.unit.dir == 2 && alertX + 1 < mapWidth && alertY - 1 >= 0 && board[alertX + 1][alertY - 1] == currentPlayer)
							{
								++alertX;
								--alertY;
							}

							if (playerState.unit.dir == 6 && alertX - 1 >= 0 && alertY + 1 < mapHeight2 && board[alertX - 1][alertY + 1] == currentPlayer)
							{
								--alertX;
								++alertY;
							}

							// Screen 901 is cursor aiming; the cursor stays on the unit's cell if
							// the faced cell is blocked or off the map.
							screenId = 901;
							lastEventTime = clock;
						}

						break;
					}

					break;
				}

				if (isKeyPressed(19))
				{
					screenId = 130;
					// cellData stores pairs, so entry 2*i+1 holds the list position for slot i and
					// entry 2*i the slot id for list row i.
					cursorIndex = cellData[2 * playerState.selected + 1];
					listTop = countSelectedBefore(playerState.selected);
					listFocus = 0;
					lastMoveTime = clock;
				}

				break;
			case 901:
				// The aiming cursor moves only onto in-bounds cells holding currentPlayer's
				// marker. Select attacks the unit there, or spends the item as a miss.
				switch (playerState.kind)
				{
				case 1:
				case 2:
				case 3:
					if (isKeyPressed(2563))
					{
						if (alertX - 1 >= 0 && board[alertX - 1][alertY] == currentPlayer)
						{
							--alertX;
						}
					}
					else if (isKeyPressed(3076))
					{
						if (alertX + 1 < mapWidth && board[alertX + 1][alertY] == currentPlayer)
						{
							++alertX;
						}
					}
					else if (isKeyPressed(2049))
					{
						if (alertY - 1 >= 0 && board[alertX][alertY - 1] == currentPlayer)
						{
							--alertY;
						}
					}
					else if (isKeyPressed(3586))
					{
						if (alertY + 1 < mapHeight2 && board[alertX][alertY + 1] == currentPlayer)
						{
							++alertY;
						}
					}
					else if (selectPressed != 0)
					{
						++attempts2;
						++rank;
						activeUnitIndex = unitIndexAt(alertX, alertY);

						if (activeUnitIndex > 0)
						{
							screenId = 646;
							beginAttack();
							lastEventTime = 0L;
							listTop = 0;
							listFocus = 65536;
						}
						else
						{
							delay2 = 100;
							++failures;
							setUnitAction(playerState.unit, 5);
							--playerState.counts[playerState.kind];
							screenId = 900;
							playSoundSafely(5);
						}
					}

					deltaX = alertX - playerState.unit.cellX;
					deltaY = alertY - playerState.unit.cellY;
					break;
				default:
					break;
				}

				// turn the unit towards the aiming cursor
				if (deltaX == 0 && deltaY == 0)
				{
					setUnitDirection(playerState.unit, 0);
					break;
				}

				// Picks one of 8 directions from the cursor offset. The offset is horizontal when
				// |dy|*2 <= |dx|, for example (4,1); vertical when |dy| > |dx|*2, for example
				// (1,3); diagonal otherwise, for example (2,3).
				if (abs(deltaY) << 1 <= abs(deltaX))
				{
					if (deltaX <= 0)
					{
						setUnitDirection(playerState.unit, 5);
						break;
					}

					setUnitDirection(playerState.unit, 1);
					break;
				}

				if (abs(deltaY) <= abs(deltaX) << 1)
				{
					if (deltaX <= 0 && deltaY <= 0)
					{
						setUnitDirection(playerState.unit, 4);
						break;
					}

					if (deltaX <= 0)
					{
						setUnitDirection(playerState.unit, 6);
						break;
					}

					if (deltaY <= 0)
					{
						setUnitDirection(playerState.unit, 2);
						break;
					}

					setUnitDirection(playerState.unit, 0);
					break;
				}

				if (deltaY <= 0)
				{
					setUnitDirection(playerState.unit, 3);
					break;
				}

				setUnitDirection(playerState.unit, 7);
				break;
			case 131:
				if (selectPressed != 0)
				{
					// Select pages down by menuHeight while unseen rows remain past the focus
					// window. Only after the last page does it return to the list, for menuMode 1,
					// or end the turn.
					if (listTop < Math.max(listFocus - menuHeight - 2 - 15, 0))
					{
						listTop += menuHeight;
					}
					else if (menuMode == 1)
					{
						screenId = 130;
						listTop = countSelectedBefore(cellData[2 * cursorIndex]) - 1;
						listFocus = 0;
					}
					else
					{
						processTurn();
					}
				}
				else if (backPressed == true)
				{
					if (menuMode == 1)
					{
						screenId = 130;
						listTop = countSelectedBefore(cellData[2 * cursorIndex]) - 1;
						listFocus = 0;
					}
				}

				break;
			case 138:
				if (selectPressed != 0)
				{
					// Screen 138 moves items between sideA and sideB. Ids below 6 shift one unit
					// of count between sides, id 6 moves a stack, and any other id moves the whole
					// slot. changed is false for every branch except the whole-slot move.
					boolean changed = true;

					if (activeColumn == 0)
					{
						if (cellData[2 * leftSelection] < 6)
						{
							if (cellData[2 * leftSelection + 1] > 1 && cellData[2 * leftSelection + 1] < 6)
							{
								if (sideB.slots[cellData[2 * leftSelection]].open && sideA.counts[cellData[2 * leftSelection + 1] - 1] > 0)
								{
									--sideA.counts[cellData[2 * leftSelection + 1] - 1];
									++sideB.counts[cellData[2 * leftSelection + 1] - 1];
								}
							}

							changed = false;
						}
						else if (cellData[2 * leftSelection] == 6)
						{
							if (sideA.counts[cellData[2 * leftSelection + 1] - 1] < 1)
							{
								changed = false;
							}
							else
							{
								--sideA.counts[cellData[2 * leftSelection + 1] - 1];
								++sideB.counts[cellData[2 * leftSelection + 1] - 1];

								if (sideB.slots[cellData[2 * leftSelection]].open == false)
								{
									sideB.slots[cellData[2 * leftSelection]].open = true;
									++sideB.total;
								}

								if (sideA.counts[cellData[2 * leftSelection + 1] - 1] < 1)
								{
									sideA.counts[cellData[2 * leftSelection + 1] - 1] = 0;
									sideA.slots[cellData[2 * leftSelection]].open = false;
									--sideA.total;

									// Once the emptied slot closes, the selection walks back to
									// the previous open slot, wrapping from 1 to slotCount-1; row
									// 0 is never chosen. This loop never ends if no slot from 1 up
									// is open.
									do
									{
										--leftSelection;

										if (leftSelection < 1)
										{
											leftSelection = sideA.slotCount - 1;
										}
									} while (sideA.slots[cellData[2 * leftSelection]].open != true);

									int rankIndex = rankOf(cellData[2 * leftSelection], (byte)1);
									// Clamps the scroll so the selected row stays inside the
									// visible window: leftScroll ends within
									// rankIndex-leftVisible+1 to rankIndex.
									leftScroll = Math.min(leftScroll, rankIndex);
									leftScroll = Math.max(leftScroll, rankIndex - leftVisible + 1);
								}

								changed = false;
							}
						}
						else
						{
							sideB.slots[cellData[2 * leftSelection]].open = true;
							++sideB.total;
							sideA.slots[cellData[2 * leftSelection]].open = false;
							--sideA.total;

							do
							{
								--leftSelection;

								if (leftSelection < 1)
								{
									leftSelection = sideA.slotCount - 1;
								}
							} while (sideA.slots[cellData[2 * leftSelection]].open != true);

							int rankIndex = rankOf(cellData[2 * leftSelection], (byte)1);
							leftScroll = Math.min(leftScroll, rankIndex);
							leftScroll = Math.max(leftScroll, rankIndex - leftVisible + 1);
						}
					}
					else if (cellData[2 * blueRow] < 6)
					{
						if (cellData[2 * blueRow + 1] > 1 && cellData[2 * blueRow + 1] < 6)
						{
							if (sideA.slots[cellData[2 * blueRow]].open && sideB.counts[cellData[2 * blueRow + 1] - 1] > 0)
							{
								--sideB.counts[cellData[2 * blueRow + 1] - 1];
								++sideA.counts[cellData[2 * blueRow + 1] - 1];
							}
						}

						changed = false;
					}
					else if (cellData[2 * blueRow] == 6)
					{
						if (sideB.counts[cellData[2 * blueRow + 1] - 1] < 1)
						{
							changed = false;
						}
						else
						{
							--sideB.counts[cellData[2 * blueRow + 1] - 1];
							++sideA.counts[cellData[2 * blueRow + 1] - 1];

							if (sideA.slots[cellData[2 * blueRow]].open == false)
							{
								sideA.slots[cellData[2 * blueRow]].open = true;
								++sideA.total;
							}

							if (sideB.counts[cellData[2 * blueRow + 1] - 1] < 1)
							{
								sideB.counts[cellData[2 * blueRow + 1] - 1] = 0;
								sideB.slots[cellData[2 * blueRow]].open = false;
								--sideB.total;

								do
								{
									--blueRow;

									if (blueRow < 1)
									{
										blueRow = sideB.slotCount - 1;
									}
								} while (sideB.slots[cellData[2 * blueRow]].open != true);

								int rankIndex = rankOf(cellData[2 * blueRow], (byte)2);
								blueMin = Math.min(blueMin, rankIndex);
								blueMin = Math.max(blueMin, rankIndex - blueSpan + 1);
							}

							changed = false;
						}
					}
					else
					{
						sideA.slots[cellData[2 * blueRow]].open = true;
						++sideA.total;
						sideB.slots[cellData[2 * blueRow]].open = false;
						--sideB.total;

						do
						{
							--blueRow;

							if (blueRow < 1)
							{
								blueRow = sideB.slotCount - 1;
							}
						} while (sideB.slots[cellData[2 * blueRow]].open != true);

						int rankIndex = rankOf(cellData[2 * blueRow], (byte)2);
						blueMin = Math.min(blueMin, rankIndex);
						blueMin = Math.max(blueMin, rankIndex - blueSpan + 1);
					}

					if (changed == false)
					{
						return false;
					}
				}

				// Leaving the exchange screen clears both sides' selection before processTurn.
				if (backPressed == true || isKeyPressed(19))
				{
					sideA.selected = 0;
					sideB.selected = 0;
					processTurn();
				}

				if (isKeyPressed(2563))
				{
					activeColumn = 0;
					leftSelection = 1;
					leftScroll = 1;
				}

				if (isKeyPressed(3076))
				{
					activeColumn = 1;
					blueRow = 1;
					blueMin = 1;
				}

				if (isKeyPressed(2049))
				{
					stepCount = 0;

					if (activeColumn == 0)
					{
						do
						{
							--leftSelection;

							if (leftSelection < 1)
							{
								leftSelection = sideA.slotCount - 1;
							}
						} while (sideA.slots[cellData[2 * leftSelection]].open != true);

						int rankIndex = rankOf(cellData[2 * leftSelection], (byte)1);
						leftScroll = Math.min(leftScroll, rankIndex);
						leftScroll = Math.max(leftScroll, rankIndex - leftVisible + 1);
					}
					else
					{
						do
						{
							--blueRow;

							if (blueRow < 1)
							{
								blueRow = sideB.slotCount - 1;
							}
						} while (sideB.slots[cellData[2 * blueRow]].open != true);

						int rankIndex = rankOf(cellData[2 * blueRow], (byte)2);
						blueMin = Math.min(blueMin, rankIndex);
						blueMin = Math.max(blueMin, rankIndex - blueSpan + 1);
					}
				}

				if (isKeyPressed(3586))
				{
					stepCount = 0;

					if (activeColumn == 0)
					{
						do
						{
							++leftSelection;

							if (leftSelection >= sideA.slotCount)
							{
								leftSelection = 1;
							}
						} while (sideA.slots[cellData[2 * leftSelection]].open != true);

						int rankIndex = rankOf(cellData[2 * leftSelection], (byte)1);
						leftScroll = Math.min(leftScroll, rankIndex);
						leftScroll = Math.max(leftScroll, rankIndex - leftVisible + 1);
					}
					else
					{
						do
						{
							++blueRow;

							if (blueRow >= sideB.slotCount)
							{
								blueRow = 1;
							}
						} while (sideB.slots[cellData[2 * blueRow]].open != true);

						int rankIndex = rankOf(cellData[2 * blueRow], (byte)2);
						blueMin = Math.min(blueMin, rankIndex);
						blueMin = Math.max(blueMin, rankIndex - blueSpan + 1);
					}
				}

				break;
			case 130:
				if (selectPressed != 0)
				{
					// Slot kind 4 cannot be chosen; selecting it only shows a message.
					if (playerState.slots[cellData[2 * cursorIndex]].slotKind == 4)
					{
						showMessage(1, 2, getString(playerState.slots[cellData[2 * cursorIndex]].slotIndex + 2), 0);
					}
					else
					{
						playerState.selected = cellData[2 * cursorIndex];

						// A selection that matches a colorTable entry also applies that entry's
						// move; up to six entries are checked.
						for (int colorIndex = 0; colorIndex < 6; ++colorIndex)
						{
							if (playerState.selected == colorTable[colorIndex])
							{
								applyMove(colorIndex);
							}
						}

						processTurn();
					}
				}

				if (backPressed == true || isKeyPressed(19))
				{
					processTurn();
				}

				if (isKeyPressed(2049))
				{
					stepCount = 0;

					// Moves to the previous open slot, wrapping from 0 to slotCount-1. Unlike the
					// exchange lists, row 0 is allowed here.
					do
					{
						--cursorIndex;

						if (cursorIndex < 0)
						{
							cursorIndex = playerState.slotCount - 1;
						}
					} while (playerState.slots[cellData[2 * cursorIndex]].open != true);

					int position = countSelectedBefore(cellData[2 * cursorIndex]);
					listTop = Math.min(listTop, position);
					listTop = Math.max(listTop, position - listFocus + 1);
				}

				if (isKeyPressed(3586))
				{
					stepCount = 0;

					do
					{
						++cursorIndex;

						if (cursorIndex >= playerState.slotCount)
						{
							cursorIndex = 0;
						}
					} while (playerState.slots[cellData[2 * cursorIndex]].open != true);

					int position = countSelectedBefore(cellData[2 * cursorIndex]);
					listTop = Math.min(listTop, position);
					listTop = Math.max(listTop, position - listFocus + 1);
				}

				break;
			case 646:
				if (selectPressed != 0)
				{
					switch (playerState.kind)
					{
					case 0:
					case 1:
					case 2:
					case 3:
						if (holdTime == 0)
						{
							lastEventTime = clock;
						}

						screenId = 647;
						break;
					default:
						break;
					}
				}

				// Once pending passes threshold, the attack advances to 647 even without select.
				if (pending > threshold)
				{
					if (holdTime == 0)
					{
						lastEventTime = clock;
					}

					screenId = 647;
				}

				break;
			case 647:
				// The result resolves 600 clock units after lastEventTime. lastResult 2 is a full
				// hit, 0 a miss, and any other value a partial hit that also deals one extra point
				// of damage.
				if (clock - lastEventTime > 600L)
				{
					playSoundSafely(5);

					switch (playerState.kind)
					{
					case 0:
						setUnitAction(playerState.unit, 7);
						screenId = 904;
						break;
					default:
						if (lastResult == 2)
						{
							++hits;
							++attempts;

							if (playerState.kind == 1)
							{
								changeActorEnergy(units[activeUnitIndex], -10, true);

								// A type-5 target with count left reacts with action 14 after a
								// full hit.
								if (units[activeUnitIndex].type == 5 && units[activeUnitIndex].count > 0)
								{
									setUnitAction(units[activeUnitIndex], 14);
								}
							}
							else if (playerState.kind == 2)
							{
								changeActorEnergy(units[activeUnitIndex], -30, true);

								if (units[activeUnitIndex].type == 5 && units[activeUnitIndex].count > 0)
								{
									setUnitAction(units[activeUnitIndex], 14);
								}
							}
							else if (playerState.kind == 3)
							{
								changeActorEnergy(units[activeUnitIndex], -20, true);

								if (units[activeUnitIndex].type == 5 && units[activeUnitIndex].count > 0)
								{
									setUnitAction(units[activeUnitIndex], 14);
								}
							}
						}
						else if (lastResult == 0)
						{
							++failures;
						}
						else
						{
							++attempts;

							if (playerState.kind == 1)
							{
								changeActorEnergy(units[activeUnitIndex], -3, true);
							}
							else if (playerState.kind == 2)
							{
								changeActorEnergy(units[activeUnitIndex], -9, true);
							}
							else if (playerState.kind == 3)
							{
								changeActorEnergy(units[activeUnitIndex], -6, true);
							}

							changeActorEnergy(units[activeUnitIndex], -1, true);
						}

						delay2 = 100;
						setUnitAction(playerState.unit, 5);
						--playerState.counts[playerState.kind];
						screenId = 900;
						// lastResult resets so the next attack starts from a miss unless it is set
						// again.
						lastResult = 0;
					}
				}

				break;
			case 137:
				if (isKeyPressed(2049))
				{
					// Code entry cycles through the sequence 0-9 then A-Z, wrapping at both ends;
					// the cursor is clamped between 0 and columns-1.
					if (codeBuffer.charAt(cursorIndex) == 'A')
					{
						codeBuffer.setCharAt(cursorIndex, '9');
					}
					else if (codeBuffer.charAt(cursorIndex) == '0')
					{
						codeBuffer.setCharAt(cursorIndex, 'Z');
					}
					else
					{
						codeBuffer.setCharAt(cursorIndex, (char)(codeBuffer.charAt(cursorIndex) - 1));
					}
				}
				else if (isKeyPressed(3586))
				{
					if (codeBuffer.charAt(cursorIndex) == 'Z')
					{
						codeBuffer.setCharAt(cursorIndex, '0');
					}
					else if (codeBuffer.charAt(cursorIndex) == '9')
					{
						codeBuffer.setCharAt(cursorIndex, 'A');
					}
					else
					{
						codeBuffer.setCharAt(cursorIndex, (char)(codeBuffer.charAt(cursorIndex) + 1));
					}
				}
				else if (isKeyPressed(2563))
				{
					cursorIndex = Math.max(cursorIndex - 1, 0);
				}
				else if (isKeyPressed(3076))
				{
					cursorIndex = Math.min(cursorIndex + 1, columns - 1);
				}
				else if (selectPressed != 0)
				{
					screenId = 384;
				}

				break;
			case 384:
				if (gameState2 == 0 || gameState2 == 1)
				{
					return false;
				}

				if (autoSlide == true)
				{
					if (isKeyPressed(2563))
					{
						if (canAct() == true)
						{
							setUnitDirection(playerState.unit, 4);
							setUnitAction(playerState.unit, 1);
						}
						else
						{
							playerState.unit.lastActionTime = clock;
						}
					}
					else if (isKeyPressed(3076))
					{
						if (canAct() == true)
						{
							setUnitDirection(playerState.unit, 0);
							setUnitAction(playerState.unit, 1);
						}
						else
						{
							playerState.unit.lastActionTime = clock;
						}
					}
					else if (isKeyPressed(2049))
					{
						if (canAct() == true)
						{
							setUnitDirection(playerState.unit, 2);
							setUnitAction(playerState.unit, 1);
						}
						else
						{
							playerState.unit.lastActionTime = clock;
						}
					}
					else if (isKeyPressed(3586))
					{
						if (canAct() == true)
						{
							setUnitDirection(playerState.unit, 6);
							setUnitAction(playerState.unit, 1);
						}
						else
						{
							playerState.unit.lastActionTime = clock;
						}
					}
				}

				if (isKeyPressed(2821))
				{
					if (canAct() == true)
					{
						// If the facing move fails, the other orthogonal directions are tried in
						// the order 1, 3, 5, 7, skipping the facing. Selection 6 disables the
						// fallbacks.
						if (tryMove(playerState.unit.dir) == false && playerState.selected != 6 && (playerState.unit.dir == 1 || tryMove(1) == false) && (playerState.unit.dir == 3 || tryMove(3) == false) && (playerState.unit.dir == 5 || tryMove(5) == false) && playerState.unit.dir != 7)
						{
							tryMove(7);
						}

						setUnitAction(playerState.unit, 0);
						// Keys are cleared after a step so that a single press does not move the
						// unit twice.
						clearKeys();
					}
				}
				else if (isKeyPressed(19))
				{
					screenId = 130;
					cursorIndex = cellData[2 * playerState.selected + 1];
					listTop = countSelectedBefore(playerState.selected);
					listFocus = 0;
					lastMoveTime = clock;
				}

				break;
			}

			break;
		case 3:
			try
			{
				// Splash timer: after about 5001 accumulated units it switches to state 1 and
				// opens the sound dialog. Exceptions are swallowed, so a failure here just retries
				// on the next frame.
				lastEventTime += (long)frameDelta2;

				if (lastEventTime > 5001L)
				{
					setState(1, 129);

					try
					{
						midlet.getAppProperty("HAS-SOUND-QUESTION");
					}
					catch (Exception exception1)
					{
						;
					}

					setDialog(2, -1, 3);
					return true;
				}
			}
			catch (Exception exception2)
			{
				;
			}
		}

		return false;
	}

}
