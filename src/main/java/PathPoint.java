/** An area link: the event to fire, and the event that must have fired first (below 0: none). */
public final class PathPoint {
    /**
     * Shorts, so event indices can go up to 32767.
     */
    short eventIndex;
    short requiredEventIndex;

    PathPoint(GameCanvas game) {
    }
}
