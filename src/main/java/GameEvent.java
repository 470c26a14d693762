/**
 * A map event, a queued script command or the key event: type 0 to 7 shows a message, 8 runs
 * script arg1, 9 waits for the target unit to stop.
 */
public final class GameEvent {
    byte type;
    /** Unit selector: 0 and 1 the sides, 2 the player, 3 the selected unit, 7 the tracked unit. */
    byte target;
    short arg1;
    short arg2;
    /** Not marked triggered when it fires, so it can fire again. */
    boolean repeatable;
    /** The event has fired. */
    boolean triggered;

    GameEvent(GameCanvas game) {
    }
}
