/** A part or switch of a door, drawn at an offset from the door. */
public final class ObjectEvent {
    byte frame;
    /**
     * Signed bytes, so each offset from the door runs -128 to 127.
     */
    byte offsetX;
    byte offsetY;
    /** The part is on and drawn. */
    boolean open;
    boolean mirrored;

    ObjectEvent(GameCanvas game) {
    }
}
