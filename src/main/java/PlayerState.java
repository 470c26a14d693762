/**
 * One hero side: its unit, its inventory and its stocks. GameCanvas keeps two (sideA, sideB);
 * playerState is the side being played and otherSide the partner.
 */
public final class PlayerState {
    /** The side's hero. */
    Unit unit;
    /** Inventory: one Item per item of the item table, indexed by item id. */
    Item[] slots;
    /** Number of entries of slots. */
    byte slotCount;
    /** Number of items the side owns. */
    byte ownedCount;
    /** Id of the selected item; 0 means none. */
    byte selectedItem;
    /** Weapon kind 0 to 5; indexes counts. */
    byte weaponKind;
    /** Stocks: [1] to [4] ammunition of weapon kinds 1 to 4, [5] first-aid items. */
    byte[] counts;
    /** Index of the map the side is on. */
    byte mapIndex;
    byte progress;
    byte index;
    /** Set while a cut-scene moves the hero. */
    boolean scripted;
    boolean hasMoved;
    boolean hasAttacked;
    boolean hasActed;
    boolean defending;

    PlayerState(GameCanvas game) {
        // The unit exists from construction, while slots stays null until it is set.
        unit = new Unit(game);
        // It has six entries so that weaponKind 0 to 5 can index it directly.
        counts = new byte[6];
    }
}
