import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameConstants, Runnable {

    private int mode;
    private String message;
    private static boolean initialized;
    private static int x;
    /**
     * The static fields below are shared by every instance, so two canvases would see the same
     * values.
     */
    private static int y;
    private static int z;
    private static int extent;
    private static Sound sound;
    private static int[] intTable;
    private static Sprite[] sprites;
    private static Sprite sprite;
    private static short[] shortTable;
    private static Sprite[] extraSprites;
    private static Sprite extraSprite;
    private static Engine engine;
    private Graphics bufferGraphics;
    private byte phase;
    private byte subPhase;
    private byte selection;
    PlayerState player;
    PlayerState partnerOne;
    PlayerState partnerTwo;
    public static int gameState;
    private byte level;
    byte currentLayer;
    private long lastTime;
    public static short progressCounter;
    public static byte phaseState;
    Unit[] units;
    Unit selectedUnit;
    Unit trackedUnit;
    private Unit spareUnit;
    private byte[] dataBuffer;
    private short markerCount;
    Marker[] markers;
    private byte queueState;
    private static byte queueRead;
    private static byte queueWrite;
    private GameEvent[] eventQueue;
    private GameEvent keyEvent;
    private long elapsed;
    private byte mapWidth;
    private byte mapHeight;
    private byte[][] layerGrid;
    private byte[][] baseCells;
    private byte[][] cells;
    private PathNode[] pathNodes;
    PathNode pathResult;
    private byte[][] markerTypes;
    private static boolean cellsDirty;
    private static int damageFlash;

    // Copies the static cell flags and marks cells held by units (0xf0) as blocked.
    final void refreshCellFlags() {
        // The block grid is rebuilt only after a door or switch change has set cellsDirty, so the
        // copy below starts from up-to-date base flags.
        if (cellsDirty) {
            rebuildBlockGrid();
            cellsDirty = false;
        }

        int length = baseCells[0].length;

        for (int row = 0; row < mapWidth; ++row) {
            System.arraycopy(baseCells[row], 0, cells[row], 0, length);
        }

        for (int index = 0; index < 25; ++index) {
            Unit unit;
            if ((unit = units[index]) != player.unit && unit.active) {
                if (unit.cellX < mapWidth && unit.cellY < mapHeight && currentLayer == layerGrid[unit.cellX][unit.cellY]) {
                    // Units in states 3 or 4 do not block a cell unless their kind is 3.
                    if (unit.state == 3 || unit.state == 4) {
                        if (unit.kind != 3) {
                            continue;
                        }
                    }

                    cells[unit.cellX][unit.cellY] |= 240;
                }
            }
        }

        // On level 0, fixed cells are blocked depending on the phase state and the progress
        // counter.
        if (level == 0) {
            if (phaseState == 3) {
                cells[57][24] |= 240;
                cells[57][25] |= 240;
            }

            if (progressCounter == 50) {
                cells[29][29] |= 240;
                cells[30][29] |= 240;
            }
        }

        // The player's own cell is blocked only in game state 384. Otherwise the cast assigns the
        // cell back to itself and leaves it unchanged.
        if (gameState == 384) {
            cells[player.unit.cellX][player.unit.cellY] |= 240;
        } else {
            byte[] column = cells[player.unit.cellX];
            byte cellY = player.unit.cellY;
            column[cellY] = (byte) column[cellY];
        }
    }

    private boolean canMove(int inX, int inY, int direction, boolean sameLayer) {
        switch (direction) {
            case 1:
                if (inX == mapWidth - 1) {
                    return false;
                }

                // Each direction checks three things: occupancy (high nibble 0xf0) on the target
                // cell, the edge bit of the current cell on that side, and the opposite edge bit
                // of the target cell. Bits 1/4 pair north/south and 2/8 pair west/east.
                if ((cells[inX + 1][inY] & 240) != 0) {
                    return false;
                }

                if ((cells[inX][inY] & 8) != 0) {
                    return false;
                }

                if ((cells[inX + 1][inY] & 2) != 0) {
                    return false;
                }

                // When sameLayer is false, as in findPath, crossing into another layer is allowed.
                if (sameLayer && currentLayer != layerGrid[inX + 1][inY]) {
                    return false;
                }
                break;
            case 3:
                if (inY == 0) {
                    return false;
                }

                if ((cells[inX][inY - 1] & 240) != 0) {
                    return false;
                }

                if ((cells[inX][inY] & 1) != 0) {
                    return false;
                }

                if ((cells[inX][inY - 1] & 4) != 0) {
                    return false;
                }

                if (sameLayer && currentLayer != layerGrid[inX][inY - 1]) {
                    return false;
                }
                break;
            case 5:
                if (inX == 0) {
                    return false;
                }

                if ((cells[inX - 1][inY] & 240) != 0) {
                    return false;
                }

                if ((cells[inX][inY] & 2) != 0) {
                    return false;
                }

                if ((cells[inX - 1][inY] & 8) != 0) {
                    return false;
                }

                if (sameLayer && currentLayer != layerGrid[inX - 1][inY]) {
                    return false;
                }
                break;
            case 7:
                if (inY == mapHeight - 1) {
                    return false;
                }

                if ((cells[inX][inY + 1] & 240) != 0) {
                    return false;
                }

                if ((cells[inX][inY] & 4) != 0) {
                    return false;
                }

                if ((cells[inX][inY + 1] & 1) != 0) {
                    return false;
                }

                if (sameLayer && currentLayer != layerGrid[inX][inY + 1]) {
                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    // A* search over the cell grid using a pool of 150 nodes; leaves the first step in pathResult.
    final void findPath(int fromX, int fromY, int toX, int toY) {
        boolean[] throughWall = new boolean[4];
        PathNode closedHead = null;
        int used = 0;
        PathNode start = this.pathNodes[used++];
        start.x = (byte) fromX;
        start.y = (byte) fromY;
        start.cost = 0;
        start.estimate = (byte) (abs(start.x - toX) + abs(start.y - toY));
        start.next = null;
        start.parent = null;
        PathNode nearestNode = start;
        if (fromX == toX && fromY == toY) {
            this.pathResult = start;
            return;
        }

        // The start and goal cells are saved here and restored after the search, because both are
        // masked to their low four bits so that unit occupancy on them does not block the search.
        byte savedFrom = this.cells[fromX][fromY];
        byte savedTo = this.cells[toX][toY];
        // The goal is unreachable only when its byte is exactly 240. A goal cell that also carries
        // wall bits in its low nibble is still searched.
        if (this.cells[toX][toY] == 240) {
            this.pathResult = null;
            return;
        }

        this.cells[fromX][fromY] &= 15;
        this.cells[toX][toY] &= 15;
        PathNode openHead = start;

        while (openHead != null) {
            PathNode nextNode = openHead;
            PathNode bestNode = openHead;
            while (nextNode.next != null) {
                nextNode = nextNode.next;
                if (nextNode.cost + nextNode.estimate < bestNode.cost + bestNode.estimate) {
                    bestNode = nextNode;
                }
            }

            // The node with the smallest estimate is kept as a fallback target, so an unreachable
            // goal still yields a partial path toward it.
            if (bestNode.estimate < nearestNode.estimate) {
                nearestNode = bestNode;
            }

            // An estimate of 0 means the goal cell has been reached.
            if (nearestNode.estimate == 0) {
                break;
            }

            throughWall[0] = this.canMove(bestNode.x, bestNode.y, 3, false);
            throughWall[1] = this.canMove(bestNode.x, bestNode.y, 5, false);
            throughWall[2] = this.canMove(bestNode.x, bestNode.y, 7, false);
            throughWall[3] = this.canMove(bestNode.x, bestNode.y, 1, false);

            // Neighbours already on the open or closed list are not added again; without these two
            // scans the same cell could enter the pool repeatedly and exhaust it.
            for (PathNode node = openHead; node != null; node = node.next) {
                for (int dir = 0; dir < 4; ++dir) {
                    if (node.x == bestNode.x + GameConstants.DIRECTION_OFFSETS[dir][0] && node.y == bestNode.y + GameConstants.DIRECTION_OFFSETS[dir][1]) {
                        throughWall[dir] = false;
                    }
                }
            }

            for (PathNode node = closedHead; node != null; node = node.next) {
                for (int dir = 0; dir < 4; ++dir) {
                    if (node.x == bestNode.x + GameConstants.DIRECTION_OFFSETS[dir][0] && node.y == bestNode.y + GameConstants.DIRECTION_OFFSETS[dir][1]) {
                        throughWall[dir] = false;
                    }
                }
            }

            // The neighbour order starts at a random direction, so equally good paths are not
            // always expanded in the same order and units do not all take the same route.
            int dir = nextRandom() & 3;
            for (int tried = 0; tried < 4; ++tried) {
                if (throughWall[dir]) {
                    // The pool holds 150 nodes. When it runs out, expansion stops and the path
                    // goes toward the nearest node found so far instead of the goal.
                    if (used == 150) {
                        break;
                    }
                    PathNode child = this.pathNodes[used++];
                    child.x = (byte) (bestNode.x + GameConstants.DIRECTION_OFFSETS[dir][0]);
                    child.y = (byte) (bestNode.y + GameConstants.DIRECTION_OFFSETS[dir][1]);
                    child.cost = (byte) (bestNode.cost + 1);
                    child.estimate = (byte) (abs(child.x - toX) + abs(child.y - toY));
                    child.next = null;
                    child.parent = bestNode;
                    child.next = openHead;
                    openHead = child;
                }
                dir = (dir + 1) % 4;
            }

            // bestNode is unlinked from the open list before it is pushed onto the closed list.
            // Its next link is cleared first, because that link is reused for the closed list.
            if (openHead != bestNode) {
                PathNode node = openHead;

                while (node.next != null) {
                    if (node.next == bestNode) {
                        if (bestNode.next == null) {
                            node.next = null;
                        } else {
                            node.next = bestNode.next;
                            bestNode.next = null;
                        }
                        break;
                    }

                    node = node.next;
                }
            } else {
                openHead = bestNode.next;
                bestNode.next = null;
            }

            bestNode.next = closedHead;
            closedHead = bestNode;
            if (used == 150) {
                break;
            }
        }

        // Reverse the parent chain so it runs from the start towards the nearest node.
        PathNode reversed = null;
        for (; nearestNode != null; nearestNode = nearestNode.parent) {
            nearestNode.next = reversed;
            reversed = nearestNode;
        }

        this.cells[fromX][fromY] = savedFrom;
        this.cells[toX][toY] = savedTo;
        // reversed is the start node itself, so next is the first step. It is null when the start
        // is the nearest node and no move was found.
        this.pathResult = reversed.next;
    }

    private void turnToward(Unit inUnit, int inX, int inY) {
        int xDiff = inUnit.cellX - inX;
        int yDiff;
        // Ties favour the horizontal axis, so a diagonal neighbour turns the unit east or west.
        if (abs(xDiff) >= abs(yDiff = inUnit.cellY - inY)) {
            if (xDiff > 0) {
                this.setDirection(inUnit, 5);
            } else {
                this.setDirection(inUnit, 1);
            }
        } else if (yDiff > 0) {
            this.setDirection(inUnit, 3);
        } else {
            this.setDirection(inUnit, 7);
        }

    }

    final void steerToward(Unit unit, int moveToX, int moveToY) {
        int xDiff = moveToX - unit.cellX;
        int yDiff = moveToY - unit.cellY;
        if (xDiff == 0 && yDiff == 0) {
            this.setDirection(unit, 0);
        } else {
            // The displacement is split into eight sectors. If |dy|*2 <= |dx| the move is
            // horizontal, if |dy| <= |dx|*2 it is diagonal, and otherwise it is vertical. For
            // example, dx=4, dy=1 gives 2 <= 4, so the unit moves east (1).
            if (abs(yDiff) << 1 <= abs(xDiff)) {
                if (xDiff > 0) {
                    this.setDirection(unit, 1);
                } else {
                    this.setDirection(unit, 5);
                }
            } else if (abs(yDiff) <= abs(xDiff) << 1) {
                if (xDiff > 0) {
                    if (yDiff > 0) {
                        this.setDirection(unit, 0);
                    } else {
                        this.setDirection(unit, 2);
                    }
                } else if (yDiff > 0) {
                    this.setDirection(unit, 6);
                } else {
                    this.setDirection(unit, 4);
                }
            } else if (yDiff > 0) {
                this.setDirection(unit, 7);
            } else {
                this.setDirection(unit, 3);
            }

        }
    }

    private boolean isHeadingToward(Unit inUnit, int toX, int toY) {
        int xDiff = inUnit.cellX - toX;
        int yDiff = inUnit.cellY - toY;
        // This is true only when the target is orthogonally adjacent and the unit already faces
        // it.
        if ((abs(xDiff) == 0 && abs(yDiff) == 1) || (abs(xDiff) == 1 && abs(yDiff) == 0)) {
            if (abs(yDiff) > abs(xDiff)) {
                if (yDiff > 0) {
                    if (inUnit.direction == 3) {
                        return true;
                    }
                } else if (inUnit.direction == 7) {
                    return true;
                }
            } else if (xDiff > 0) {
                if (inUnit.direction == 5) {
                    return true;
                }
            } else if (inUnit.direction == 1) {
                return true;
            }
        }

        return false;
    }

    final void moveActorTo(Unit inUnit, int inX, int inY) {
        if (inUnit.cellX != inX || inUnit.cellY != inY) {
            inUnit.targetX = (byte) inX;
            inUnit.targetY = (byte) inY;
            this.findPath(inUnit.cellX, inUnit.cellY, inUnit.targetX, inUnit.targetY);
            if (pathResult != null) {
                this.turnToward(inUnit, pathResult.x, pathResult.y);
                this.setAction(inUnit, 1);
            }

        }
    }

    private int findActorAt(int inX, int inY) {
        for (int index = 0; index < 25; ++index) {
            // The first match wins. Units in states 3 or 4 are skipped, and so are units whose
            // kind has a zero first attribute.
            if (units[index].cellX == inX && units[index].cellY == inY && units[index].active && units[index].state != 3 && units[index].state != 4 && GameConstants.KIND_ATTRIBUTES[units[index].kind][0] != 0) {
                return index;
            }
        }
        return -1;
    }

    private int findActorIndexAt(int index, int inX, int inY, boolean partnersOnly) {
        if (partnersOnly) {
            if (partnerOne.unit.cellX == inX && partnerOne.unit.cellY == inY && partnerOne.unit.active) {
                return 1;
            }

            if (partnerTwo.unit.cellX == inX && partnerTwo.unit.cellY == inY && partnerTwo.unit.active) {
                return 2;
            }
        } else {
            // The search starts at index 2, so units 0 and 1 are never returned here. The caller's
            // own index is skipped.
            for (int i = 2; i < 25; ++i) {
                if (units[i].cellX == inX && units[i].cellY == inY && i != index && units[i].active && units[i].state != 3 && units[i].state != 4) {
                    return i;
                }
            }
        }

        return -1;
    }

    private int findActorAhead(int i, int inX, int inY, int direction, boolean partnersOnly) {
        int nextX;
        int nextY;
        if (direction == 1) {
            nextX = inX + 1;
            nextY = inY;
        } else if (direction == 7) {
            nextX = inX;
            nextY = inY + 1;
        } else if (direction == 5) {
            nextX = inX - 1;
            nextY = inY;
        } else {
            if (direction != 3) {
                return -1;
            }

            nextX = inX;
            nextY = inY - 1;
        }

        return this.findActorIndexAt(i, nextX, nextY, partnersOnly);
    }

    private int findOpenDoor(int inX, int inY, int direction) {
        int index = 0;

        while (index < this.markerCount) {
            if (!this.markers[index].enabled || !this.markers[index].open) {
                ++index;
                continue;
            }

            byte type = this.markers[index].type;
            // Doors whose type has a zero in column 6 match from any direction. The other doors
            // match only when approached along their own orientation; from north or west the test
            // point is shifted back by one cell.
            if (this.markerTypes[type][6] == 0) {
                if (this.markers[index].vertical) {
                    // The width and height columns (4 and 5) are swapped for vertical doors.
                    if (this.canMoveDoor(inX, inY, this.markers[index].posX, this.markers[index].posY, this.markerTypes[type][5], this.markerTypes[type][4])) {
                        return index;
                    }
                } else if (this.canMoveDoor(inX, inY, this.markers[index].posX, this.markers[index].posY, this.markerTypes[type][4], this.markerTypes[type][5])) {
                    return index;
                }

                ++index;
                continue;
            }

            if (direction == 1) {
                if (!this.markers[index].vertical && this.canMoveDoor(inX, inY, this.markers[index].posX, this.markers[index].posY, this.markerTypes[type][4], this.markerTypes[type][5])) {
                    return index;
                }
            } else if (direction == 7) {
                if (this.markers[index].vertical && this.canMoveDoor(inX, inY, this.markers[index].posX, this.markers[index].posY, this.markerTypes[type][5], this.markerTypes[type][4])) {
                    return index;
                }
            } else if (direction == 3) {
                if (this.markers[index].vertical && this.canMoveDoor(inX, inY + 1, this.markers[index].posX, this.markers[index].posY, this.markerTypes[type][5], this.markerTypes[type][4])) {
                    return index;
                }
            } else if (direction == 5 && !this.markers[index].vertical && this.canMoveDoor(inX + 1, inY, this.markers[index].posX, this.markers[index].posY, this.markerTypes[type][4], this.markerTypes[type][5])) {
                return index;
            }

            ++index;
        }

        return -1;
    }

    private void changeActorEnergy(Unit inUnit, int energyChange, boolean doIncrease) {
        if (inUnit.state != 3 && inUnit.state != 4) {
            // Values of 128 and above are signed bytes.
            if (energyChange >= 128) {
                energyChange -= 256;
            }

            // Cheat 1 cancels any loss of the player's energy. The damage flash below is also
            // skipped, because the change is already 0.
            if (inUnit == this.player.unit && isCheatEnabled(1) && energyChange < 0) {
                energyChange = 0;
            }

            if (doIncrease && energyChange < 0 && (inUnit.kind == 0 || inUnit.kind == 1)) {
                damageFlash = 1000;
            }

            // A sum above 128 is set to 125, and a sum below -127 is set to 0. The result is then
            // clamped to the range 0..maxEnergy. For example, energy 120 plus 20 gives 140, which
            // is set to 125 and then clamped to maxEnergy.
            if ((energyChange = inUnit.energy + energyChange) > 128) {
                energyChange = 125;
            }

            if (energyChange < -127) {
                energyChange = 0;
            }

            inUnit.energy = (byte) energyChange;
            if (inUnit.energy < 0) {
                inUnit.energy = 0;
            } else if (inUnit.energy > inUnit.maxEnergy) {
                inUnit.energy = inUnit.maxEnergy;
            }

            // Reaching zero energy triggers action 3.
            if (inUnit.energy <= 0) {
                this.setAction(inUnit, 3);
            }

        }
    }

    final void openDoor(int doorIndex) {
        // The grid is marked dirty even when the index is out of range, so the next refresh
        // rebuilds it regardless.
        cellsDirty = true;
        if (doorIndex >= 0 && doorIndex < this.markerCount) {
            this.markers[doorIndex].open = true;
        }
    }

    final void closeDoor(int doorIndex) {
        cellsDirty = true;
        if (doorIndex >= 0 && doorIndex < this.markerCount) {
            this.markers[doorIndex].open = false;
        }
    }

    final void openDoorSwitch(int doorIndex, int index) {
        cellsDirty = true;
        if (doorIndex >= 0 && doorIndex < this.markerCount) {
            if (index >= 0 && index < this.markers[doorIndex].switchCount) {
                this.markers[doorIndex].switches[index].active = true;
            }
        }
    }

    final void closeDoorSwitch(int doorIndex, int index) {
        cellsDirty = true;
        if (doorIndex >= 0 && doorIndex < this.markerCount) {
            if (index >= 0 && index < this.markers[doorIndex].switchCount) {
                this.markers[doorIndex].switches[index].active = false;
            }
        }
    }

    private void resetGameVariables() {
        queueRead = 0;
        queueWrite = 0;
        this.queueState = 2;
        phaseState = 2;
    }

    private void queueKeyEvent(boolean pressed, int key, int display) {
        this.keyEvent.type = 8;
        this.keyEvent.pressed = pressed;
        this.keyEvent.repeated = false;
        this.keyEvent.code = (short) key;
        this.keyEvent.extra = 0;
        this.enqueueEvent(this.keyEvent);
    }

    // Ring buffer of 20 events.
    private void enqueueEvent(GameEvent event) {
        this.eventQueue[queueWrite] = event;
        // The ring buffer does not check for overflow. The 21st event written without a read
        // overwrites the oldest one.
        queueWrite = (byte) ((queueWrite + 1) % 20);
        if (this.queueState == 2) {
            this.queueState = 0;
        }

        // The buffer built here is discarded, so this line has no effect on state.
        new StringBuffer().append("queueEvent ").append(event.type).append(" ").append(event.target).append(" ").append(event.pressed)
                .append(" ").append(event.repeated).append(" ").append(event.code).append(" ").append(event.extra);
    }

    private void advanceEventRead() {
        // When read catches up with write, the queue becomes empty (state 2).
        if ((queueRead = (byte) ((queueRead + 1) % 20)) == queueWrite) {
            this.queueState = 2;
        } else {
            this.queueState = 0;
        }

    }

    private void processEvent() {
        if (!isCheatEnabled(3)) {
            // Events are consumed only in queue state 1. Events that return early stay at the head
            // and are retried later.
            if (this.queueState == 1) {
                GameEvent event = this.eventQueue[queueRead];
                byte target = event.target;
                switch (event.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if (gameState != 131) {
                            break;
                        }
                        return;
                    case 8:
                        if (phaseState == 2) {
                            break;
                        }
                        return;
                    case 9: {
                        Unit unit;
                        switch (target) {
                            case 0:
                                unit = this.partnerOne.unit;
                                break;
                            case 1:
                                unit = this.partnerTwo.unit;
                                break;
                            case 2:
                                unit = this.player.unit;
                                break;
                            case 3:
                                unit = this.selectedUnit;
                                break;
                            case 7:
                                unit = this.trackedUnit;
                                break;
                            default:
                                // An unknown target is dropped rather than left to stall the
                                // queue.
                                this.advanceEventRead();
                                return;
                        }

                        // A unit move event completes only once the unit has no target, meaning
                        // targetX and targetY are both -1.
                        if (unit.targetX == -1 && unit.targetY == -1) {
                            break;
                        }
                        return;
                    }
                    default:
                        break;
                }

                this.advanceEventRead();
            }

        }
    }

    static void advancePhase(boolean reset) {
        // Phase state 2 is idle and ignores every call. Otherwise states 0 and 3 move to 1, state
        // 1 moves to 0, and each move to 0 increments progressCounter.
        if (phaseState != 2) {
            if (reset) {
                phaseState = 2;
                progressCounter = 0;
            } else {
                if (phaseState == 0 || phaseState == 3) {
                    phaseState = 1;
                    return;
                }

                phaseState = 0;
                ++progressCounter;
            }

        }
    }

    private void spendEnergy() {
        // Item slot 5 is consumed only when it is non-zero and the player's energy is not full.
        // The change passed in is maxEnergy, so the energy is refilled to its cap.
        if (this.player.items[5] <= 0) {
            return;
        }
        if (this.player.unit.energy == this.player.unit.maxEnergy) {
            showMessage(0, 2,
                    getString(28), 0);
            return;
        }
        changeActorEnergy(this.player.unit, this.player.unit.maxEnergy, true);
        --this.player.items[5];
        if (this.player.unit.kind == 0) {
            showMessage(0, 2,
                    getString(34), 0);
            return;
        }
        showMessage(0, 2,
                getString(35), 0);
    }
}
