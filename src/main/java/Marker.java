/** A door or object of the map. */
public final class Marker {
    /** Row of the object definitions. */
    byte type;
    /** Map cell, and its screen position. */
    byte tileX;
    byte tileY;
    short screenX;
    short screenY;
    /** The door's parts and switches. */
    byte partCount;
    /**
     * This holds partCount entries; events 6 and 7 pick one of them by index.
     */
    ObjectEvent[] parts;
    /** The door is there and shut: drawn, and it blocks. */
    boolean visible;
    boolean enabled;
    /** Lies along a vertical wall. */
    boolean flipped;
    /** Blocks only moves along its own orientation. */
    boolean directional;
    /** Usable from any area. */
    boolean automatic;
    /** Added to the base id of the door's texts. */
    int textOffset;

    Marker(GameCanvas game) {
    }
}
