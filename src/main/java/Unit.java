/**
 * A unit on the map: the two heroes (kinds 0 and 1), enemies (2 and 4), the bonus actor (3) and
 * the item cell or boss (5). GameCanvas keeps them in its pool of 25 and drives them; this class
 * only holds their state.
 */
public final class Unit {
    /** Slot in use: the unit is on the map. */
    boolean active;
    /** Unit class; indexes the animation and size tables and the unit sprites. */
    byte kind;
    /** Map cell column (direction 1 is +1, 5 is -1). */
    byte tileX;
    /** Map cell row (direction 7 is +1, 3 is -1). */
    byte tileY;
    /** Destination cell of the current walk; -1 means none. */
    byte targetX;
    byte targetY;
    /** Current action: 0 idle, 1 walk, 3 dying, 4 dead, 5/6/7/14 attacks, 8 to 13 armed. */
    byte action;
    /** Facing direction 0 to 7; directions above 4 are drawn mirrored as 8 - direction. */
    byte facing;
    /** Current animation frame, and the frame of the previous tick. */
    byte frame;
    byte previousFrame;
    /** 16.16 fraction of the current animation cycle. */
    int progress;
    /** Action parked while a step is blocked; -1 means none. */
    byte parkedAction;
    /** Held item or weapon sprite; 127 means none. */
    byte heldItem;
    /** Energy, and the maximum energy. */
    byte energy;
    byte maxEnergy;
    /** Milliseconds a dead unit stays on the map. */
    int deathTimer;
    /** Clock time the unit was last driven, and of its last attack. */
    long lastActionTime;
    long lastAttackTime;
    /** Under script control: no chasing, no fight mode. */
    boolean scripted;
    /** Skipped by the animation update. */
    boolean frozen;
    /** Set on the tick an animation cycle ends. */
    boolean animationDone;
    /** Checks the way before each step. */
    boolean moving;
    boolean blocked;
    boolean hasPath;
    boolean needsRedraw;
    boolean flagDirty;

    /**
     * Fields start at 0 and false, so targetX, targetY and parkedAction start at 0 rather than -1,
     * and heldItem at 0 rather than 127.
     */
    Unit(GameCanvas game) {
    }
}
