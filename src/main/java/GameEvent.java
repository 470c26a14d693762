/**
 * A level event, a queued command or the key event. By type: 0 shows message 248 + id / 5 (id
 * arg1 when the player is hero A, arg2 when hero B or when arg1 is -1); 1 gives the active hero
 * item arg1; 2 takes item arg1 from the active hero; 3 changes the player's energy by arg1; 4 and 5
 * open and close door arg1; 6 and 7 open and close part arg2 of door arg1; 8 starts stage arg1;
 * 9 walks the target unit to cell (arg1, arg2); 10 closes door arg1 and opens door arg2. The queue
 * then holds types 0 to 7 while a message shows, 8 until the stage ends, 9 until the unit stops.
 */
public final class GameEvent {
    byte type;
    /**
     * The unit of type 9, and whose message type 0 shows: 0 hero A, 1 hero B, 2 the player's hero,
     * 3 the kind-3 unit, 7 the kind-5 unit.
     */
    byte target;
    /**
     * Ids held here must fit a signed short, -32768 to 32767.
     */
    short arg1;
    short arg2;
    /** Not marked triggered when it fires, so it can fire again. */
    boolean repeatable;
    /** The event has fired. */
    boolean triggered;

    /**
     * Fields start zeroed, which means type 0, target hero A, not repeatable and not triggered.
     */
    GameEvent(GameCanvas game) {
    }
}
