/** A door index and the lock (event) index it fires. */
public final class Pair {
    short first;
    short second;

    Pair(GameCanvas game) {
    }
}
