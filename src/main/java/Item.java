/**
 * An inventory entry of one side, for one item id; the level's item records add the doors the
 * item works on.
 */
public final class Item {
    /** Text id of the name; +1 is the description. */
    int nameId;
    /** Item class; 4 can only be looked at. */
    byte type;
    /** Icon frame. */
    byte iconIndex;
    short value;
    /** Number of entries. */
    short entryCount;
    /** (door, lock) pairs: using the item on door doorIndex fires event eventIndex. */
    Pair[] entries;
    Unit owner;
    /** The side has the item. */
    boolean owned;

    Item(GameCanvas game) {
    }

    /** Copy, so that each side has its own. */
    Item(GameCanvas game, Item item) {
        nameId = item.nameId;
        type = item.type;
        iconIndex = item.iconIndex;
        value = item.value;
        entryCount = item.entryCount;
        // The entries array and the owner are shared with the source item; only the scalar fields
        // become this side's own.
        entries = item.entries;
        owner = item.owner;
        owned = item.owned;
    }
}
