/** A door index and the lock (event) index it fires. */
public final class Pair {
    /**
     * This is matched against the door the item is used on.
     */
    short doorIndex;
    short eventIndex;

    Pair(GameCanvas game) {
    }
}
