/**
 * The game's constant tables. Unit kinds 0 to 5 (0 and 1 the heroes, 2 and 4 enemies, 3 the
 * bonus actor, 5 the item cell or boss), actions 0 to 14, facing directions 0 to 4 (5 to 7 are
 * drawn mirrored) and animation frames 0 to 7.
 */
public interface GameData {
    /**
     * Per kind and action: frame count (0: the kind has no such action), speed (0: no
     * animation), frame at which the unit steps to the next cell (0: it does not move), frame
     * selection (4: by axis, else by facing), body frame set, held-item frame set (-1: none).
     */
    byte[][][] stateTable = {
        {
            {8, 16, 0, 0, 0, -1},
            {8, 41, 4, 0, 0, -1},
            {8, 41, 4, 0, 0, -1},
            {8, 30, 0, 0, 3, -1},
            {8, 0, 0, 0, 4, -1},
            {8, 30, 0, 0, 0, -1},
            {8, 30, 0, 0, 0, -1},
            {8, 30, 0, 0, 0, -1},
            {8, 16, 0, 0, 2, 1},
            {8, 16, 0, 0, 2, 1},
            {8, 16, 0, 0, 2, 1},
            {8, 16, 0, 0, 2, 1},
            {8, 41, 4, 0, 2, 1},
            {8, 41, 4, 0, 2, 1},
            {0, 0, 0, 0, 0, 0}
        },
        {
            {8, 16, 0, 0, 0, -1},
            {8, 41, 4, 0, 0, -1},
            {8, 41, 4, 0, 0, -1},
            {8, 30, 0, 0, 3, -1},
            {8, 0, 0, 0, 4, -1},
            {8, 30, 0, 0, 0, -1},
            {8, 30, 0, 0, 0, -1},
            {8, 30, 0, 0, 0, -1},
            {8, 16, 0, 0, 2, 1},
            {8, 16, 0, 0, 2, 1},
            {8, 16, 0, 0, 2, 1},
            {8, 16, 0, 0, 2, 1},
            {8, 41, 4, 0, 2, 1},
            {8, 41, 4, 0, 2, 1},
            {0, 0, 0, 0, 0, 0}
        },
        {
            {8, 16, 0, 0, 0, -1},
            {8, 41, 4, 0, 0, -1},
            {8, 41, 4, 0, 0, -1},
            {8, 30, 0, 0, 3, -1},
            {8, 0, 0, 0, 4, -1},
            {8, 30, 0, 0, 0, -1},
            {8, 30, 0, 0, 0, -1},
            {8, 30, 0, 0, 0, -1},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0}
        },
        {
            {8, 16, 0, 0, 0, -1},
            {8, 41, 4, 0, 0, -1},
            {8, 41, 4, 0, 0, -1},
            {8, 30, 0, 0, 3, -1},
            {8, 0, 0, 0, 4, -1},
            {8, 30, 0, 0, 0, -1},
            {8, 30, 0, 0, 0, -1},
            {8, 30, 0, 0, 0, -1},
            {8, 16, 0, 0, 0, -1},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0}
        },
        {
            {8, 16, 0, 0, 0, -1},
            {8, 41, 4, 0, 0, -1},
            {8, 41, 4, 0, 0, -1},
            {8, 30, 0, 0, 3, -1},
            {8, 0, 0, 0, 4, -1},
            {8, 30, 0, 0, 0, -1},
            {8, 30, 0, 0, 0, -1},
            {8, 30, 0, 0, 0, -1},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0}
        },
        {
            {8, 16, 0, 0, 0, -1},
            {8, 41, 4, 0, 0, -1},
            {8, 41, 4, 0, 0, -1},
            {8, 30, 0, 0, 3, -1},
            {8, 0, 0, 0, 4, -1},
            {8, 30, 0, 0, 0, -1},
            {8, 30, 0, 0, 0, -1},
            {8, 30, 0, 0, 0, -1},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {8, 41, 4, 0, 0, -1}
        }
    };

    /**
     * Per frame set, facing and frame: the sprite frame (body sets) or item frame offset. Sets 3
     * and 4 are the falling (action 3) and lying (action 4) frames of every kind.
     */
    byte[][][] frameTable = {
        {
            {0, 0, 0, 0, 0, 0, 0, 0},
            {1, 1, 1, 1, 1, 1, 1, 1},
            {2, 2, 2, 2, 2, 2, 2, 2},
            {3, 3, 3, 3, 3, 3, 3, 3},
            {4, 4, 4, 4, 4, 4, 4, 4}
        },
        {
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0}
        },
        {
            {10, 10, 10, 10, 10, 10, 10, 10},
            {11, 11, 11, 11, 11, 11, 11, 11},
            {12, 12, 12, 12, 12, 12, 12, 12},
            {13, 13, 13, 13, 13, 13, 13, 13},
            {14, 14, 14, 14, 14, 14, 14, 14}
        },
        {
            {22, 22, 23, 23, 24, 24, 25, 25},
            {22, 22, 23, 23, 24, 24, 25, 25},
            {22, 22, 23, 23, 24, 24, 25, 25},
            {22, 22, 23, 23, 24, 24, 25, 25},
            {22, 22, 23, 23, 24, 24, 25, 25}
        },
        {
            {26, 26, 26, 26, 26, 26, 26, 26},
            {26, 26, 26, 26, 26, 26, 26, 26},
            {26, 26, 26, 26, 26, 26, 26, 26},
            {26, 26, 26, 26, 26, 26, 26, 26},
            {26, 26, 26, 26, 26, 26, 26, 26}
        }
    };

    /** Per kind, frame set, axis and frame: the body frame of actions drawn by axis. */
    byte[][][][] dirTable = {
        {
            {
                {0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0}
            }
        },
        {
            {
                {0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0}
            }
        },
        {
            {
                {0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0}
            }
        },
        {
            {
                {0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0}
            }
        },
        {
            {
                {0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0}
            }
        },
        {
            {
                {0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0}
            }
        }
    };

    /** Per frame set, axis and frame: the item frame offset of actions drawn by axis. */
    byte[][][] itemFrameTable = {
        {
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0}
        }
    };

    /** Per kind: [1] the cells a lying unit covers. */
    byte[][] sizeTable = {
        {1, 1},
        {1, 1},
        {1, 1},
        {1, 1},
        {1, 1},
        {1, 1}
    };

    /** Per kind: [0] not 0 when units of the kind can be found on a cell. */
    byte[][] KIND_ATTRIBUTES = {
        {1},
        {1},
        {1},
        {1},
        {1},
        {1}
    };

    /** (dx, dy) of the path finder's neighbours: directions 3, 5, 7 and 1. */
    byte[][] DIRECTION_OFFSETS = {{0, -1}, {-1, 0}, {0, 1}, {1, 0}};

    /** Per size index (0 wide screens, 1 small): text line height, and the code entry's character cell width. */
    int[] lineHeights = {13, 13};
    /**
     * Indexed like lineHeights; both screen sizes use the same width.
     */
    byte[] codeCellWidths = {8, 8};
    /** 8 on the small screen: the code entry box fits between its marks (y 56 and 80), and the
     *  exchange lists show two rows, so their scroll thumbs appear. */
    byte[] offsets = {12, 8};
    /**
     * This holds a single entry, so only index 0 is valid.
     */
    int[] textOffsets = {12};

    /** Milliseconds from the start of the light flicker to each of its nine switches. */
    int[] flickerDelays = {150, 250, 500, 600, 900, 1000, 1400, 1500, 1900};

    /** Record stores of each level's game record and of its backup. */
    String[] SAVE_RECORDS = {"level0.dat", "level1.dat", "level2.dat", "level3.dat"};
    /**
     * Parallel to SAVE_RECORDS: entry i is the backup of level i's record.
     */
    String[] BACKUP_RECORDS = {"backup0.dat", "backup1.dat", "backup2.dat", "backup3.dat"};
}
