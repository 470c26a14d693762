/** A node of the path finder's pool. */
public final class PathNode {
    /**
     * Signed bytes, so cell coordinates must stay between 0 and 127.
     */
    byte x;
    byte y;
    /** Steps from the start, and the distance left to the goal. */
    byte cost;
    byte estimate;
    /** List link, then the next step of the found path. */
    PathNode next;
    PathNode parent;

    PathNode(GameCanvas game) {
    }
}
