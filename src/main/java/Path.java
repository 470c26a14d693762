/** The event links of one map area, fired on entering it. */
public final class Path {
    byte pointCount;
    PathPoint[] points;

    Path(GameCanvas game) {
    }
}
