/** The event links of one map area, fired on entering it. */
public final class Path {
    byte linkCount;
    /**
     * This holds linkCount entries; because the count is a byte, there can be at most 127.
     */
    PathPoint[] links;

    Path(GameCanvas game) {
    }
}
