import javax.microedition.lcdui.Graphics;

/**
 * The tile layers the map floor is drawn from, and an animated sprite that follows a point of
 * the screen (the game keeps one as its camera effect).
 *
 * A layer is a grid of cells, one byte each, column by column; each byte is the module of the
 * layer's sprite drawn in that cell.
 */
public final class Engine {
    /** Per layer: columns, rows, cell width, cell height, 0, pixel width, pixel height. */
    static int[][] layerSizes = new int[1][7];
    /**
     * Every per-layer array holds one entry, so layer must be 0.
     */
    private static byte[][] layerCells = new byte[1][];
    private static Sprite[] layerSprites = new Sprite[1];
    private static int[][] layerPositions = new int[1][2];
    private static int cellWidth;
    private static int cellHeight;
    private static int viewWidth;
    private static int viewHeight;
    /** Graphics of the last layer painted, which apply draws on. */
    private static Graphics layerGraphics;

    private final Sprite sprite;
    /** Point followed, and the offset added by scroll. */
    int x;
    int y;
    private int offsetX;
    private int offsetY;
    private int time;

    Engine(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    static void init(int width, int height, int cellW, int cellH) {
        viewWidth = width;
        viewHeight = height;
        cellWidth = cellW;
        cellHeight = cellH;
    }

    /** Clears the layers of the level left. */
    static void setLevel(int level) {
        // Layer positions are kept; only the cells, sprites and sizes are reset.
        for (int i = 0; i < layerCells.length; i++) {
            layerCells[i] = null;
            layerSprites[i] = null;
            layerSizes[i] = new int[7];
        }
    }

    /**
     * Sets layer's grid: size holds its columns and rows as two little-endian shorts, cells a byte
     * per cell.
     */
    static void initLayer(int layer, byte[] size, byte[] cells, Object flags, Sprite sprite, boolean wrap, int bits, int stepX, int stepY) {
        // Both bytes are masked, so a size runs 0 to 65535; for example 0x14 0x00 gives 20
        // columns.
        int columns = size[0] & 0xFF | (size[1] & 0xFF) << 8;
        int rows = size[2] & 0xFF | (size[3] & 0xFF) << 8;
        layerCells[layer] = cells;
        layerSprites[layer] = sprite;
        int[] sizes = layerSizes[layer];
        sizes[0] = columns;
        sizes[1] = rows;
        sizes[2] = cellWidth;
        sizes[3] = cellHeight;
        // This uses the cell size set by init, so init has to run before initLayer.
        sizes[5] = columns * cellWidth;
        sizes[6] = rows * cellHeight;
    }

    /** Sets the layer pixel drawn at the screen's top left corner. */
    static void setLayerPosition(int layer, int x, int y) {
        layerPositions[layer][0] = x;
        layerPositions[layer][1] = y;
    }

    /** Draws the cells of layer that show on the screen, shifted by x, y. */
    static void paintLayer(Graphics g, int layer, int x, int y) {
        // This is set before the null check, so apply can still draw when the layer has no cells.
        layerGraphics = g;
        byte[] cells = layerCells[layer];
        if (cells == null) {
            return;
        }
        int[] sizes = layerSizes[layer];
        int left = layerPositions[layer][0] - x;
        int top = layerPositions[layer][1] - y;
        // Division truncates toward zero, and the clamp starts any negative left at column 0. With
        // left 50 and cells 16 wide, drawing starts at column 3.
        int firstColumn = Math.max(0, left / cellWidth);
        int firstRow = Math.max(0, top / cellHeight);
        // With left 50, a view 176 wide and cells 16 wide, the last column is 226 / 16 = 14,
        // clamped to the grid.
        int lastColumn = Math.min(sizes[0] - 1, (left + viewWidth) / cellWidth);
        int lastRow = Math.min(sizes[1] - 1, (top + viewHeight) / cellHeight);
        for (int column = firstColumn; column <= lastColumn; column++) {
            for (int row = firstRow; row <= lastRow; row++) {
                // Cells are stored column by column, so a cell's index is column * rows + row.
                layerSprites[layer].drawModule(g, cells[column * sizes[1] + row],
                        column * cellWidth - left, row * cellHeight - top, 0, 0, 0);
            }
        }
    }

    /**
     * Dropping the graphics stops apply from drawing until the next paintLayer.
     */
    static void onPause() {
        layerGraphics = null;
    }

    /**
     * Dropping the graphics stops apply from drawing until the next paintLayer.
     */
    static void onFrameEnd() {
        layerGraphics = null;
    }

    void scroll(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    void update(int millis) {
        time += millis;
    }

    /** Draws the sprite's frame for the time passed at the followed point. */
    void apply() {
        if (layerGraphics != null) {
            // The animation shows one frame per 100 ms and loops. At time 1250 with 8 frames, it
            // shows frame 12 % 8 = 4.
            int frame = time / 100 % sprite.frameCount();
            sprite.paintFrame(layerGraphics, frame, x + offsetX, y + offsetY, 0, 0, 0);
        }
    }
}
