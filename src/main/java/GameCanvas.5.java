import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: map view, units and turn flow.
public final class GameCanvas extends Canvas implements Runnable, GameData {
	private int frameCount;
	private boolean running;
	private String message;
	private static boolean soundEnabled;
	private static int[] soundTable;
	private static int currentSound;
	private static Sound[] sounds;
	private static int[] colorTable;
	private static Sprite[] sprites;
	private static Sprite[] spriteSheets;
	private static Sprite[] overlaySprites;
	private static Sprite cursorSprite;
	private static long startTime;
	private static GloftRESE gloftRese;
	/** Game clock. */
	long clock;
	private int elapsedMillis;
	private int delay;
	private byte phase;
	private byte subPhase;
	private byte frameStep;
	private boolean dirty;

	PlayerState playerState;
	PlayerState other;
	PlayerState sideA;
	PlayerState sideB;
	byte activeSideId;

	private int cursorY;
	public static int screenId;

	private int originX;
	private int cameraX;
	private int cameraY;
	private int mapLeft;
	private int mapTop;
	private int maxX;
	private int maxY;
	private int minColumn;
	private int minRow;
	private int maxColumn;
	private int maxRow;

	private byte mode;
	/** Area id (from the board) of the unit being controlled. */
	byte currentPlayer;
	private Enemy[] enemies;
	public static byte gameState2;

	// --- Units ---
	Unit[] units;
	Unit bonusActor;
	Unit itemCell;
	private Unit selectedUnit;

	private byte[] drawType;

	private short doorCount;
	Marker[] doors;
	// start offsets of the marker groups in actorIndices
	private static int typeOffsetA;
	private static int typeOffsetB;
	private static int firstRangeStart;
	private static int secondRangeStart;
	private static int thirdRangeStart;
	private static int typeOffsetF;
	private static int skipStart;
	private static int actorCount;
	private static int firstRangeEnd;
	private static int secondRangeEnd;
	private static int objectCount;
	/** Marker indices sorted by group. */
	private int[] actorIndices;
	private short bonus;
	private GameEvent[] gameEvents;
	private long lastMoveTime;
	private byte mapWidth;
	private byte mapHeight2;
	private byte[][] heights;
	private byte[][] board;
	private byte[][] actorSpriteInfo;
	private boolean bannerVisible;
	private static boolean inTurn;
	private static Sprite tileRenderer;
	private static int baseLevel;

	/**
	 * Takes a free unit slot (kinds 0, 1, 3 and 5 use their fixed slots), resets it and places it
	 * at the given cell. Returns null when no slot from 5 on is free.
	 */
	final Unit allocUnit(int kind, int col, int row, int dir) {
		int i;
		for (i = 5; i < 25; i++) {
			if (!units[i].active) {
				break;
			}
		}
		if (i >= 25) {
			return null;
		}

		// special actor numbers are handled separately
		Unit actor;
		switch (kind) {
			case 0:
				actor = units[0];
				break;
			case 1:
				actor = units[1];
				break;
			case 3:
				actor = units[2];
				bonusActor = actor;
				break;
			case 5:
				actor = units[3];
				itemCell = actor;
				break;
			default:
				actor = units[i];
				break;
		}

		actor.active = true;
		actor.kind = (byte) kind;
		actor.col = (byte) col;
		actor.row = (byte) row;
		actor.pathIndex = 0;
		actor.pathCount = 0;
		actor.stateId = 0;
		actor.targetDir = -1;
		actor.waitTime = 0;
		actor.targetCol = -1;
		actor.targetRow = -1;
		actor.blocked = false;
		actor.hasPath = false;
		actor.moving = false;
		actor.lastTickA = 0L;
		actor.lastTickB = 0L;
		actor.energy = 127;
		actor.flagged = false;

		// ranges by kind
		int rangeA;
		int rangeB;
		switch (actor.kind) {
			case 0:
			case 1:
				rangeA = 16;
				rangeB = 16;
				break;
			case 2:
				rangeA = 10;
				rangeB = 10;
				break;
			case 3:
			case 5:
				rangeA = 125;
				rangeB = 125;
				break;
			default:
				rangeA = 10;
				rangeB = 10;
				break;
		}
		actor.rangeA = (byte) rangeA;
		actor.rangeB = (byte) rangeB;
		actor.cost = 2500;

		setUnitAction(actor, 0);
		setUnitDirection(actor, dir);

		return actor;
	}

	private void applyMove(int slot) {
		setDirection(slot, (int) activeSideId);
	}

	/**
	 * Selects the slot for side 1 or side 2; 127 hides the side's unit.
	 */
	final void setDirection(int state, int side) {
		PlayerState playerState = side == 1 ? sideA : sideB;

		if (state == 127) {
			playerState.unit.energy = 127;
			return;
		}

		// Adding 6 before the modulo keeps -1 mapped to 5, so the slot stays in 0..5.
		playerState.slot = (byte) ((state + 6) % 6);

		// The energy is taken from the active side's unit and slot, even when the side argument
		// selects the other side.
		if (this.playerState.unit.kind == 0)
			this.playerState.unit.energy = (byte) (0 + this.playerState.slot);
		else if (this.playerState.unit.kind == 1)
			this.playerState.unit.energy = (byte) (5 + this.playerState.slot);

		// Slot 5 hides the unit again, just like 127, but only after the slot has been stored.
		if (state == 5) {
			playerState.unit.energy = 127;
		}

		if (canAct()) {
			setUnitAction(playerState.unit, 8);
		}
	}

	final void switchSide(int newPlayer) {
		// The area is read before the switch, so the map is rebuilt only when the newly active
		// unit stands in a different area.
		byte oldBoard = this.board[this.playerState.unit.col][this.playerState.unit.row];
		byte oldMode = this.mode;
		if (newPlayer == 1) {
			this.playerState = this.sideA;
			this.other = this.sideB;
			this.activeSideId = 1;
			// Units of the two sides stay visible together only while both are in the same zone.
			if (this.sideB.zone != this.sideA.zone)
				this.sideB.unit.active = false;
		} else {
			this.playerState = this.sideB;
			this.other = this.sideA;
			this.activeSideId = 2;
			if (this.sideB.zone != this.sideA.zone)
				this.sideA.unit.active = false;
		}

		this.playerState.unit.active = true;
		if (oldBoard != this.board[this.playerState.unit.col][this.playerState.unit.row])
			rebuildMap();

		if (oldMode == this.playerState.zone)
			centerOnUnit(this.playerState.unit, true);
	}

	/** True for the unit kinds 0, 1, 3 and 5. */
	private static boolean isSolid(Unit unit) {
		if (unit.kind != 0 && unit.kind != 1 && unit.kind != 3 && unit.kind != 5) {
			return false;
		} else {
			return true;
		}
	}

	/** True if the unit's current action has a non-zero third table entry. */
	static boolean hasTrait(Unit unit) {
		if (GameData.actionTable[unit.kind][unit.stateId][2] != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * False if the unit was already handled at the current clock tick or has a target cell it has
	 * not reached yet.
	 */
	final boolean isActive(Unit unit) {
		if (unit.lastTickA == this.clock) {
			return false;
		}

		if (unit.targetCol >= 0 && unit.targetRow >= 0) {
			if (unit.col == unit.targetCol && unit.row == unit.targetRow) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/** True if the unit's direction differs from the given one by at most one step (of eight). */
	private boolean isBlockedAt(Unit unit, int facing, int extra) {
		int dir;
		// The difference wraps around, so directions 0 and 7 count as neighbours; extra is not
		// used.
		if ((dir = abs(unit.dir - facing)) <= 1 || dir >= 7) {
			return true;
		} else {
			return false;
		}
	}

	private boolean canAct() {
		boolean a = this.playerState.unit.stateId == 0 || this.playerState.unit.stateId == 8
				|| this.playerState.unit.stateId == 9 || this.playerState.unit.stateId == 10
				|| this.playerState.unit.stateId == 11;
		// The second clause also lets the unit act once its path index passes the action's
		// threshold and the wait time plus the clamped duration reaches 65534.
		boolean b = GameData.actionTable[this.playerState.unit.kind][this.playerState.unit.stateId][2] != 0
				&& GameData.actionTable[this.playerState.unit.kind][this.playerState.unit.stateId][2] < this.playerState.unit.pathIndex
				&& this.playerState.unit.waitTime + clampDistance(
				GameData.actionTable[this.playerState.unit.kind][this.playerState.unit.stateId][1] << 8,
				GameData.actionTable[this.playerState.unit.kind][this.playerState.unit.stateId][0]) >= 65534;
		return a | b;
	}

	final void update() {
		processTurn();
	}

	final void processTurn() {
		inTurn = true;

		// Turn flow is skipped entirely while the unit is in states 3 or 4.
		if (this.playerState.unit.stateId != 3 && this.playerState.unit.stateId != 4) {
			if (screenId == 131 || screenId == 130)
				addElapsed((int) (clock - lastMoveTime));

			// look for a unit in the current area that switches to the turn mode
			int player = -1;
			for (int i = 0; i < 25; i++) {
				Unit unit = this.units[i];
				if (unit.active && unit.stateId != 4) {
					// The first active unit in this area that is not flagged starts turn mode: a
					// kind-5 unit, or any kind other than 0, 1, 3 and 5.
					if (unit.kind == 5 && this.currentPlayer == this.board[unit.col][unit.row] && !unit.flagged) {
						player = i;
						break;
					}
					if (!isSolid(unit) && this.currentPlayer == this.board[unit.col][unit.row] && !unit.flagged) {
						player = i;
						break;
					}
				}
			}
			boolean found = player >= 0;

			if (found) {
				// Screens 900 and 901 already mean turn mode, so nothing is redone.
				if (screenId == 900 || screenId == 901)
					return;

				if (screenId == 384) {
					// When entering from screen 384 with no usable slot (0, 5, or an empty count),
					// slot 1 is chosen if its count is above zero, otherwise slot 0.
					if (this.playerState.slot == 0 || this.playerState.slot == 5 || this.playerState.slotCounts[this.playerState.slot] <= 0) {
						if (this.playerState.slotCounts[1] <= 0) {
							applyMove(0);
						} else {
							applyMove(1);
						}
					}
				}
				screenId = 900;

				if (GameData.actionTable[this.playerState.unit.kind][this.playerState.unit.stateId][2] == 0) {
					this.setUnitAction(this.playerState.unit, 0);
				}
				applyMove(this.playerState.slot);

				this.playerState.color = (byte) colorTable[this.playerState.slot];
				playSound(1);
				return;
			} else {
				// Screen 131 goes to 384 without the reset below.
				if (screenId == 131) {
					screenId = 384;
					return;
				}
				if (screenId == 384) {
					return;
				}
				if ((screenId & 512) != 0)
					this.playerState.color = (byte) 0;

				screenId = 384;
				if (GameData.actionTable[this.playerState.unit.kind][this.playerState.unit.stateId][2] == 0) {
					this.setUnitAction(this.playerState.unit, 0);
					// An even direction is moved one step up to an odd direction.
					if (this.playerState.unit.dir % 2 == 0)
						this.setUnitDirection(this.playerState.unit, this.playerState.unit.dir + 1);
				}
				applyMove(127);
			}
		}
	}

	final void rebuildMap() {
		this.currentPlayer = this.board[this.playerState.unit.col][this.playerState.unit.row];
		// The mapLeft and mapTop minimums start at 65536, well above any screen coordinate, so the
		// first cell in the area always replaces them.
		this.mapLeft = 65536;
		this.mapTop = 65536;
		this.maxX = 0;
		this.maxY = 0;
		this.minColumn = this.mapWidth;
		this.minRow = this.mapHeight2;
		this.maxColumn = 0;
		this.maxRow = 0;
		/* calculate map bounding box */
		for (int col = 0; col < this.mapWidth; col++) {
			for (int row = 0; row < this.mapHeight2; row++) {
				if (this.currentPlayer == this.board[col][row]) {
					int x = isoToScreenX(col, row);
					int y = isoToScreenY(col, row);

					this.mapLeft = Math.min(this.mapLeft, x - 18);
					// maxX and maxY are extents measured from the current mapLeft and mapTop, not
					// absolute coordinates. Because those minimums can shrink after an earlier
					// cell was measured, the results depend on the order the cells are scanned.
					this.maxX = Math.max(this.maxX, x + 18 + (18 << 1) - this.mapLeft);
					this.mapTop = Math.min(this.mapTop, y - 18 - 24);
					this.maxY = Math.max(this.maxY, y + (18 >> 1) + 18 - this.mapTop);

					this.minColumn = Math.min(this.minColumn, col);
					this.minRow = Math.min(this.minRow, row);
					this.maxColumn = Math.max(this.maxColumn, col);
					this.maxRow = Math.max(this.maxRow, row);
				}
			}
		}

		/* run the pending events of the area whose condition event is done */
		if (gameState2 != 3) {
			for (int i = 0; i < this.enemies[this.currentPlayer].count; i++) {
				if (!this.gameEvents[this.enemies[this.currentPlayer].links[i].target].done
						&& (this.enemies[this.currentPlayer].links[i].condition < 0 || this.gameEvents[this.enemies[this.currentPlayer].links[i].condition].done)) {
					triggerEvent(this.gameEvents[this.enemies[this.currentPlayer].links[i].target]);

					if (!this.gameEvents[this.enemies[this.currentPlayer].links[i].target].repeatable)
						this.gameEvents[this.enemies[this.currentPlayer].links[i].target].done = true;
				}
			}
		}
		// This runs after currentPlayer and the bounds are updated, because the turn search
		// compares each unit's cell with the new area.
		processTurn();

		if (this.playerState.zone == 0 && this.playerState.unit.col > 57 && this.playerState.unit.col < 69 && this.playerState.unit.row > 17 && this.playerState.unit.row < 31) {
			this.bannerVisible = true;
		} else
			this.bannerVisible = false;

		/* initialize map tiles */
		if (this.currentPlayer != 0) {
			int sizeX = this.maxColumn - this.minColumn + 1;
			int sizeY = this.maxRow - this.minRow + 1;
			int sizeZ = sizeX + sizeY;
			byte[] data = new byte[sizeZ * sizeZ];

			// edge type of every tile corner
			int index = 0;
			// The tile layer is a square of side columns+rows so that the rotated diamond of the
			// area's bounding box fits inside it; each entry holds an edge shape 0..8 for the two
			// tiles meeting at that corner.
			for (int col = 0; col < sizeZ; col++) {
				for (int row = 0; row < sizeZ; row++) {
					// Corner index: bit 0 is the parity of the row's distance from sizeY and bit 1
					// the parity of the column, giving 0..3.
					int corner = (((row - sizeY < 0) ? (-(row - sizeY)) : (row - sizeY)) & 1) + ((col & 1) << 1);
					int offsetRow;
					if (row > sizeY)
						offsetRow = (row - sizeY + 1) / 2;
					else offsetRow = (row - sizeY) / 2;
					int x = col / 2 - offsetRow;
					int y = col / 2 + offsetRow;
					int tileType = tileAt(y, x);
					int tileNext;
					if (corner == 0)
						tileNext = tileAt(y, x - 1);
					else if (corner == 1)
						tileNext = tileAt(y - 1, x);
					else if (corner == 2)
						tileNext = tileAt(y + 1, x);
					else
						tileNext = tileAt(y, x + 1);

					// 127 marks a cell outside the area. 8 means both sides are outside; 0..3 have
					// only the neighbour inside, with the corner mirrored; 4..7 have both inside.
					if (tileType == 127 && tileNext == 127)
						data[index] = 8;
					else if (tileType == 127 && tileNext != 127) {
						if (corner == 0)
							data[index] = 3;
						if (corner == 1)
							data[index] = 2;
						if (corner == 2)
							data[index] = 1;
						if (corner == 3)
							data[index] = 0;
					} else if (tileType != 127 && tileNext == 127) {
						data[index] = (byte) corner;
					} else data[index] = (byte) (corner + 4);

					index++;
				}
			}

			int minHeight = 127;
			// Scanning starts one past the minimum column and row, so the first row and column of
			// the bounding box are never sampled. The height of the first matching cell that is
			// not 127 becomes the base level, and if none qualifies the base level stays 127.
			for (int col = this.minColumn + 1; col <= this.maxColumn; col++) {
				for (int row = this.minRow + 1; row <= this.maxRow; row++) {
					if (this.currentPlayer == this.board[col][row]) {
						minHeight = this.heights[col][row];
						if (minHeight != 127)
							break;
					}
				}
				if (minHeight != 127)
					break;
			}

			baseLevel = minHeight;
			// This sum picks the module that is drawn into every generated tile image.
			int height = minHeight + this.bonus;

			/* tile images */
			Image[] image = new Image[9];

			/* offsets of the two halves drawn into each tile image (-1: none) */
			int[] tile1Bpp = new int[]{-1 * 18, 0 * 9, -1, -1,   0 * 18, 0 * 9, -1, -1,
					-1 * 18, -1 * 9, -1, -1,   0 * 18, -1 * 9, -1, -1,
					-1 * 18, 0 * 9, 0 * 18, -1 * 9,   0 * 18, 0 * 9, -1 * 18, -1 * 9,
					-1 * 18, -1 * 9, 0 * 18, 0 * 9,   0 * 18, -1 * 9, -1 * 18, 0 * 9,
					-1, -1, -1, -1};

			/* draw tiles for the shape */
			for (int i = 0; i < 9; i++) {
				image[i] = Image.createImage(36 >> 1, (36 >> 1) >> 1);
				Graphics buffer = image[i].getGraphics();
				buffer.setColor(0x000000);
				buffer.fillRect(0, 0, 36 >> 1, (36 >> 1) >> 1);

				int col1 = tile1Bpp[i << 2];
				int row1 = tile1Bpp[(i << 2) + 1];
				if (col1 != -1 && row1 != -1)
					cursorSprite.drawModule(buffer, height, col1, row1, 0, 0, 0);

				int col2 = tile1Bpp[(i << 2) + 2];
				int row2 = tile1Bpp[(i << 2) + 3];
				if (col2 != -1 && row2 != -1)
					cursorSprite.drawModule(buffer, height, col2, row2, 0, 0, 0);

				tileRenderer.setModuleImage(image[i], i, 0);
			}

			byte[] rect = new byte[4];
			writeShort(rect, 0, (short) sizeZ);
			writeShort(rect, 2, (short) sizeZ);

			Engine.initLayer(0, rect, data, null,
					tileRenderer, true, 16,
					2, 2);
		}

		/* count markers per group */
		int size = 0;
		int cnt1 = 0;
		int cnt2 = 0;
		int cnt3 = 0;
		int cnt4 = 0;
		this.actorIndices = new int[this.doorCount];
		for (int i = 0; i < this.doorCount; i++) {
			Marker event = this.doors[i];
			if (this.currentPlayer == this.board[event.col][event.row]) {
				if (this.actorSpriteInfo[event.type][6] == 0) {
					if (this.actorSpriteInfo[event.type][8] == 1)
						cnt1++;
					else
						cnt2++;
				} else {
					if (event.enabled)
						size++;
					else
						cnt3++;
				}
			} else if (event.enabled)
				cnt4++;
		}

		/* group start offsets */
		typeOffsetA = 0;
		// The marker groups are laid out back to back in actorIndices: enabled markers with a
		// non-zero [6] entry in this area, then disabled ones, then [8]==1 markers, then the other
		// zero-[6] markers, then enabled markers outside the area, then disabled markers outside
		// it. Example: counts 2, 1, 3, 0, 4 give starts 0, 2, 3, 6, 6 and 10.
		skipStart = typeOffsetB = size;
		size = typeOffsetB + cnt3;
		actorCount = firstRangeStart = size;
		size = firstRangeStart + cnt1;
		firstRangeEnd = secondRangeStart = size;
		size = secondRangeStart + cnt2;
		secondRangeEnd = thirdRangeStart = size;
		typeOffsetF = objectCount = thirdRangeStart + cnt4;
		int cnt5 = 0;
		// The counters are reused as fill cursors, but crossed: cnt2 fills the first range, cnt3
		// the second and cnt1 the disabled group, so each group keeps its own running position and
		// the two passes must stay in the same order.
		size = cnt1 = cnt2 = cnt3 = cnt4 = 0;
		// This pass must classify each marker exactly as the counting pass did, otherwise a group
		// overruns into the next one or past the array end.
		for (int i = 0; i < this.doorCount; i++) {
			Marker event = this.doors[i];
			if (this.currentPlayer == this.board[event.col][event.row]) {
				if (this.actorSpriteInfo[event.type][6] == 0) {
					if (this.actorSpriteInfo[event.type][8] == 1)
						this.actorIndices[firstRangeStart + cnt2++] = i;
					else
						this.actorIndices[secondRangeStart + cnt3++] = i;
				} else {
					if (event.enabled)
						this.actorIndices[0 + size++] = i;
					else
						this.actorIndices[typeOffsetB + cnt1++] = i;
				}
			} else if (event.enabled)
				this.actorIndices[thirdRangeStart + cnt4++] = i;
			else
				this.actorIndices[typeOffsetF + cnt5++] = i;
		}
	}

	final void setState(int x, int y) {
		if (x != 11 && x != 14) {
			stopSound();
		}
		// The cast truncates x to a byte before it is stored.
		cursorY = (byte) x;

		delay = 500;
		dirty = true;
	}

	/** Reads a chunk of the given size, opening the named file around it when a name is given. */
	private static byte[] readResource(String name, int size) {
		if (name != null)
			loadDataFile(name);
		byte[] rs = readChunk(size);
		if (name != null)
			closeStreams();
		return rs;
	}

	/** Fills a LevelHeader from the given DataReader */
	private void readTable(LevelHeader header, DataReader reader) {
		short count = reader.readShort();
		header.pairCount = count;
		header.pairs = new Pair[count];
		for (int i = 0; i < count; i++) {
			short firstValue = reader.readShort();
			short secondValue = reader.readShort();
			header.pairs[i] = new Pair(this);
			header.pairs[i].first = firstValue;
			header.pairs[i].second = secondValue;
		}
	}

	private void drawFrame(Graphics g, int x, int y, int w, int h, int itemType) {
		// fill and inner border
		switch (itemType) {
			case 0:
				g.setColor(5, 55, 58);
				fillRect2(g, x, y, w, h);
				g.setColor(145, 11, 18);
				drawRect(g, x, y, w, h);
				break;
			case 1:
				g.setColor(5, 55, 58);
				fillRect2(g, x, y, w, h);
				g.setColor(8, 78, 86);
				drawRect(g, x, y, w, h);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				g.setColor(8, 78, 86);
				drawRect(g, x, y, w, h);
				break;
			case 6:
				g.setColor(0, 0, 0);
				fillRect2(g, x, y, w, h);
				g.setColor(8, 87, 86);
				drawRect(g, x, y, w, h);
				break;
		}
		// middle border
		x--;
		y--;
		w += 2;
		h += 2;
		switch (itemType) {
			case 0:
				g.setColor(192, 61, 68);
				break;
			case 1:
			case 2:
			case 6:
				g.setColor(81, 84, 76);
				break;
			case 3:
			case 5:
				g.setColor(255, 255, 255);
				break;
			case 4:
				g.setColor(255, 0, 0);
				break;
		}
		drawLine(g, x + 1, y, x + w - 2, y);
		drawLine(g, x + 1, y + h - 1, x + w - 2, y + h - 1);
		drawLine(g, x, y + 1, x, y + h - 2);
		drawLine(g, x + w - 1, y + 1, x + w - 1, y + h - 2);
		// outer border with rounded corners
		x--;
		y--;
		w += 2;
		h += 2;
		switch (itemType) {
			case 0:
				g.setColor(181, 33, 41);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				g.setColor(63, 88, 29);
				break;
		}
		drawLine(g, x + 2, y, x + w - 3, y);
		drawLine(g, x + 2, y + h - 1, x + w - 3, y + h - 1);
		drawLine(g, x, y + 2, x, y + h - 3);
		drawLine(g, x + w - 1, y + 2, x + w - 1, y + h - 3);
		fillRect2(g, x + 1, y + 1, 1, 1);
		fillRect2(g, x + 1, y + h - 2, 1, 1);
		fillRect2(g, x + w - 2, y + 1, 1, 1);
		fillRect2(g, x + w - 2, y + h - 2, 1, 1);
	}

	private static boolean overlapsRect(int x1, int y1, int w1, int h1,
										int x2, int y2, int w2, int h2) {
		if (((x2 >= x1) && (x2 < x1 + w1))
				|| ((x2 < x1) && (x2 + w2 > x1)))
			if (((y2 >= y1) && (y2 < y1 + h1))
					|| ((y2 < y1) && (y2 + h2 > y1)))
				return true;
			else return false;
		else return false;
	}

	private static boolean containsPoint(int px, int py, int x, int y,
										 int w, int h) {
		if ((px >= x) && (px < x + w))
			if ((py >= y) && (py < y + h))
				return true;
			else return false;
		else return false;
	}

	final int isoToScreenX(int col, int row) {
		// 18 pixels per half tile across and 9 down make the 2:1 isometric diamonds. Example: col
		// 3, row 1 gives x = originX + 18 and y = 36.
		return originX + (col - 1 - row) * 18;
	}

	static int isoToScreenY(int col, int row) {
		return (row + col) * 9;
	}

	final void setOrigin(int newCameraX, int newCameraY) {
		cameraX = newCameraX;
		cameraY = newCameraY;
	}
}
