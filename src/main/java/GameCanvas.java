import com.nokia.mid.sound.Sound;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements GameData, Runnable {
    private int frameCount;
    private int tickCount;
    private int idleTicks;
    private boolean paused;
    private String statusText;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean firstLaunch;
    private static boolean fullRepaint;
    private static int[] keyCodes;
    private static int keyState;
    private static int keysPressed;
    private static int keysReleased;
    private static int keysHeld;
    private static int lastKeyCode;
    private static int keyRepeat;
    private static int keyTimer;
    private static int soundLoops;
    private static int currentSoundId;
    private static int queuedSoundId;
    private static int soundRepeat;
    private static boolean soundPlaying;
    private static int menuCursor;
    private static int menuOffset;
    private static int menuDepth;
    private static int soundCount;
    private static Sound[] sounds;
    private static Sound currentSound;
    private static int[] soundTypes;
    private static SpriteSheet[] sprites;
    private static SpriteSheet[] heroSprites;
    private static SpriteSheet cursorSprite;
    private static short[] frameOffsets;
    private static SpriteSheet[] effectSprites;
    private static SpriteSheet[] hudSprites;
    private static SpriteSheet tileSprite;
    private static Popup popup;
    public static boolean splashShown;
    private static Image splashImage;
    private static Image menuImage;
    private static long splashTime;
    private static boolean loadingDone;
    private static GloftRESE game;
    private Graphics graphics;
    private static int clipWidth;
    private static int clipHeight;
    static int originX;
    static int originY;
    private boolean running;
    long lastFrameTime;
    private int frameDelay;
    private int elapsedTime;
    private int fps;
    private Random random;
    private byte fadeStep;
    private byte fadeLevel;
    private byte fadeTarget;
    private static boolean exitRequested;
    private boolean menuOpen;
    private boolean dialogOpen;
    private boolean inventoryOpen;
    private boolean mapOpen;
    private boolean helpOpen;
    private boolean turnEnded;
    boolean gateOpened;
    UnitContainer playerState;
    UnitContainer other;
    UnitContainer sideA;
    UnitContainer sideB;
    byte activeSideId;
    private boolean sideSwitched;
    private static int lastLoad;
    // Load step requested for the next frame; 127 means none.
    private int pendingLoad;
    public static int gameMode;
    private int mapOffsetX;
    private int mapHalfWidth;
    private int mapOffsetY;
    private int scrollX;
    private int scrollY;
    private int targetScrollX;
    private int targetScrollY;
    private int cursorCol;
    private int cursorRow;
    private int cursorX;
    private int cursorY;
    private int cursorTimer;
    private byte levelIndex;
    private boolean[] levelVisited;
    byte difficulty;
    private byte pathCount;
    private Path[] paths;
    private int turnNumber;
    private int turnPhase;
    private int phaseTimer;
    private long menuTime;
    public int score;
    public static short currentStage;
    public static byte gameState;
    public long startTime;
    Unit[] units;
    Unit targetUnit;
    Unit hoverUnit;
    Unit attackerUnit;
    Unit defenderUnit;
    private Unit selectedUnit;
    private short[] pathBuffer;
    private byte[] pathDirections;
    private short pathLength;
    private static int pathCost;
    private byte dialogSpeaker;
    private String dialogText;
    private short dialogIndex;
    private int dialogX;
    private int dialogY;
    private short dialogLines;
    private short objectCount;
    MapObject[] mapObjects;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int tileStartCol;
    private static int tileStartRow;
    private static int tileEndCol;
    private static int tileEndRow;
    private static int drawOffsetX;
    private static int drawOffsetY;
    private static int tileSize;
    private int[] drawOrder;
    private short enemyLimit;
    private short waveCount;
    private short triggerCount;
    private Trigger[] triggers;
    private byte triggerIndex;
    private static byte weatherType;
    private static byte weatherLevel;
    private Trigger[] activeTriggers;
    private Trigger currentTrigger;
    private short flagCount;
    private byte[] flags;
    private long turnStartTime;
    private long lastUpdateTime;
    private byte mapWidth;
    private byte mapHeight;
    private byte[][] tileMap;
    private byte[][] heightMap;
    byte[][] objectMap;
    private byte[][] collisionMap;
    private boolean[] visibleRows;
    private boolean mapDirty;
    private short viewMinCol;
    private short viewMinRow;
    private short viewMaxCol;
    private short viewMaxRow;
    byte direction;
    private byte[][] reachMap;
    private byte[][] attackMap;
    private Particle[] particles;
    Particle activeParticle;
    private int particleCount;
    private int particleIndex;
    private byte[] optionsData;
    StringBuffer textBuffer;
    private byte[] tileAttributes;
    private byte[][] tileDefinitions;
    boolean cinematicActive;
    private byte cinematicStep;
    int actionCount;
    private short actionTimer;
    private int shakeX;
    private int shakeY;
    private int shakeTimer;
    private int flashTimer;
    private int flashColor;
    private int messageTimer;
    boolean levelLoaded;
    private boolean levelStarted;
    boolean victory;
    boolean defeat;
    private long messageStart;
    private boolean messageVisible;
    int killCount;
    private int bonusScore;
    byte[] questState;
    boolean questUpdated;
    private boolean showGrid;
    private boolean showPath;
    private boolean showRange;
    private boolean showHud;
    private boolean showInfo;
    byte selectedAction;
    private byte menuRow;
    private byte menuColumn;
    private byte menuItems;
    private byte menuFirst;
    private byte menuLast;
    private byte menuPrevious;
    private byte popupIndex;
    private byte popupCount;
    private byte popupType;
    int pendingScript;
    int scriptStep;
    int scriptTimer;
    private byte inputMode;
    private boolean inputLocked;
    private short targetCol;
    private short targetRow;
    private int moveStartX;
    private int moveStartY;
    private int moveEndX;
    private int moveEndY;
    private int moveStep;
    private int moveSteps;
    private int moveDelay;
    private long moveTime;
    private static Controller controller;
    static boolean keysLocked;
    private static boolean softKeysSwapped;
    private static boolean touchEnabled;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private int barX;
    private int barY;
    private int barWidth;
    private int barValue;
    private int barMax;
    private int barColor;
    private int[] palette;
    private boolean paletteChanged;
    private int arrowX;
    private int arrowY;
    private static SpriteSheet fontSprite;
    private static int fontHeight;
    private static SpriteSheet smallFontSprite;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int pointerX;
    private static int pointerY;
    private static int[] pointerHistory;
    static boolean pointerDown;
    private static boolean pointerDragging;
    private static boolean pointerUp;
    private static int dragDistance;
    public static Graphics screenGraphics = null;
    private static Graphics activeGraphics = null;
    static boolean painting;
    static int globalTick;
    private static long frameStart;
    static int canvasWidth = 128;
    static int canvasHeight = 128;
    private static Display display;
    private static boolean shown;
    private static MIDlet midlet;
    private static int frameInterval = 40;
    private long lastPaintTime;
    private static int pendingScreen = -1;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean useBuffer = true;
    private static int sleepTime;
    private static long lastTick;
    private static int textWidth;
    private static int textHeight;
    private static GameCanvas instance;
    private static byte[] fontWidths;
    private static byte[] fontMap;
    private static int lastTextId = -9999;
    private static int textCount;
    private static Hashtable imageCache;
    private static Hashtable spriteCache;
    private static int cacheLimit = 24;
    private static int fixedOne = 256;
    private static Random sharedRandom;
    private static int fixedScale = 256;
    private static int fixedPi = 804;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourceCount;
    private static byte[] resourceHeader;
    private static int resourceOffset;
    private static int resourceSize;
    private static short stringCount;
    private static int[] stringOffsets;
    private static short chunkCount;
    private static short[] chunkOffsets;
    private static int chunkIndex;
    private static int chunkSize;
    private static boolean resourceOpen;
    private static byte[] readBuffer;
    private static byte[][] chunkData;
    private static int readPosition = 0;
    private static int readLimit;
    private static String encoding = "UTF-8";
    private static byte[] stringData;
    private static int[] stringIndex;
    private static String[] strings;
    private static RecordStore recordStore;
    private static int recordId;
    private static int[] recordSizes;
    private static boolean recordOpen = false;
    static final boolean debugMode;
    private static boolean fadeActive;
    static int tileCount;
    static int[][] tileGrid;
    private static Image shadowImage;
    private static Graphics shadowGraphics;
    private static int shadowWidth;
    private static int shadowHeight;

    static {
        debugMode = false;
        fadeActive = false;
        tileCount = 0;
        tileGrid = null;
        shadowImage = null;
        shadowGraphics = null;
        shadowWidth = 0;
        shadowHeight = 0;
        soundEnabled = false;
        vibrationEnabled = false;
        firstLaunch = true;
        fullRepaint = true;
        soundLoops = 0;
        currentSoundId = -1;
        queuedSoundId = -1;
        soundRepeat = 1;
        soundPlaying = false;
        menuCursor = 0;
        menuOffset = 0;
        menuDepth = 0;
        soundCount = 7;
        sounds = new Sound[7];
        soundTypes = new int[]{1, 2, 3, 4, 5, 6};
        sprites = new SpriteSheet[12];
        heroSprites = new SpriteSheet[2];
        frameOffsets = new short[]{0, 18, 36, 54, 72, 73, 91, 109, 127, 145, 146};
        effectSprites = new SpriteSheet[4];
        hudSprites = new SpriteSheet[2];
        popup = null;
        splashShown = false;
        splashImage = null;
        menuImage = null;
        splashTime = 0L;
        loadingDone = false;
        keysLocked = false;
        softKeysSwapped = false;
        touchEnabled = false;
        fontSprite = null;
        lastPointerX = -254;
        lastPointerY = -254;
        pointerX = 0;
        pointerY = 0;
        pointerHistory = new int[5];
        pointerDown = false;
        pointerDragging = false;
        pointerUp = false;
        dragDistance = 0;
    }

    /**
     * Runs the load step queued in pendingLoad, then records it in lastLoad and resets pendingLoad
     * to 127, so each step runs once per request. With 127 set, the method returns at once and
     * lastLoad keeps its old value.
     */
    private void loadState() {
        if (pendingLoad == 127) {
            return;
        }
        switch (pendingLoad) {
            case 1:
                {
                    // Splash image and saved options
                    menuImage = null;
                    openResource("/4");
                    byte[] data;
                    // The image bytes come from entry 0 of resource "/4". They must be read before
                    // closeResource, because the data belongs to the open resource.
                    splashImage = Image.createImage(data = readResource(0), 0, data.length);
                    closeResource();
                    // loadRecord returning false means no stored options could be read, so the
                    // current optionsData is written out as the new record. Only on success is
                    // soundEnabled taken from byte 1, where the value 1 means on.
                    if (!loadRecord("options.dat", optionsData)) {
                        saveOptions();
                    } else {
                        soundEnabled = optionsData[1] == 1;
                    }
                    setScreen(0);
                    break;
                }
            case 2:
                {
                    // Units, items and the current level
                    splashShown = false;
                    splashImage = null;
                    // Slots 0 and 1 always hold the two sides' own units and slots 2 to 24 are
                    // pooled units, made inactive here. Later code that places units with type 2
                    // draws from this pool, so the array size of 25 limits how many can be on the
                    // map.
                    this.units = new Unit[25];
                    this.units[0] = sideA.unit;
                    this.units[1] = sideB.unit;
                    for (int idx = 2; idx < 25; idx++) {
                        this.units[idx] = new Unit(this);
                        this.units[idx].active = false;
                    }
                    // The path buffers hold at most 150 steps. A longer route would overrun them.
                    pathBuffer = new short[150];
                    pathDirections = new byte[150];
                    turnEnded = false;
                    playerState.hasMoved = false;
                    playerState.hasAttacked = false;
                    playerState.hasActed = false;
                    byte[] itemData = loadResourceData("/6", 1);
                    DataReader itemReader;
                    // The first byte of entry 1 of "/6" is the item count. A count above 127 would
                    // read back as negative, since readByte returns a signed byte.
                    byte itemCount = (itemReader = new DataReader(itemData)).readByte();
                    sideA.itemCount = itemCount;
                    sideA.items = new Item[itemCount];
                    sideB.itemCount = itemCount;
                    sideB.items = new Item[itemCount];
                    for (int idx = 0; idx < itemCount; idx++) {
                        // Each item record starts with two length-prefixed blocks that are skipped
                        // here. Name text is not read from the data; nameId is computed instead,
                        // three ids apart per item, so item 2 gets 331 + 6 = 337.
                        Item item = new Item(this);
                        itemReader.skip(itemReader.readLength());
                        item.nameId = 331 + idx * 3;
                        itemReader.skip(itemReader.readLength());
                        item.type = itemReader.readByte();
                        item.level = itemReader.readByte();
                        item.value = itemReader.readShort();
                        item.count = 0;
                        item.owner = null;
                        sideA.items[idx] = item;
                        // sideB gets its own Item built from sideA's, so changes to one side's
                        // items do not touch the other's template object.
                        sideB.items[idx] = new Item(this, item);
                    }
                    // Both side units are placed before the map is loaded. The map, objects and
                    // triggers for the level come later in this case.
                    placeUnit(0, 29, 47, 3);
                    placeUnit(1, 30, 47, 3);
                    particles = new Particle[150];
                    for (int idx = 0; idx < 150; idx++) {
                        particles[idx] = new Particle(this);
                    }
                    actionCount = 0;
                    killCount = 0;
                    score = 0;
                    turnEnded = false;
                    sideA.defending = false;
                    sideB.defending = false;
                    // levelIndex is saved before the level data is nulled and restored afterwards.
                    // Code between the two points must not change which level is loaded.
                    byte level = levelIndex;
                    // This repeats the reset done above, so the pool and both item lists are
                    // cleared whether or not they were just built.
                    for (int idx = 2; idx < 25; idx++) {
                        units[idx].active = false;
                    }
                    if (sideA.items != null) {
                        for (int idx = 0; idx < sideA.itemCount; idx++) {
                            sideA.items[idx].owner = null;
                            sideA.items[idx].count = 0;
                        }
                    }
                    if (sideB.items != null) {
                        for (int idx = 0; idx < sideB.itemCount; idx++) {
                            sideB.items[idx].owner = null;
                            sideB.items[idx].count = 0;
                        }
                    }
                    tileMap = null;
                    heightMap = null;
                    objectMap = null;
                    collisionMap = null;
                    mapObjects = null;
                    drawOrder = null;
                    paths = null;
                    triggers = null;
                    flags = null;
                    levelIndex = level;
                    tileAttributes = null;
                    tileDefinitions = null;
                    openResource("/6");
                    byte[] attributeData = readResource(3);
                    int offset = 0;
                    closeResource();
                    // The first two bytes are a big-endian byte length. Halving it gives the
                    // number of two-byte attribute pairs, so a length of 40 gives 20 pairs and 40
                    // bytes copied. An odd length drops its last byte.
                    int pairCount = ((attributeData[0] & 0xff) << 8 | attributeData[1] & 0xff) / 2;
                    offset += 2;
                    tileAttributes = new byte[pairCount << 1];
                    for (int idx = 0; idx < pairCount; idx++) {
                        tileAttributes[idx << 1] = attributeData[offset++];
                        tileAttributes[(idx << 1) + 1] = attributeData[offset++];
                    }
                    if (levelIndex == 0) {
                        openResource("/7");
                        byte[] definitionData = readResource(1);
                        int pos = 0;
                        // Here the big-endian length is divided by 13, the size of one definition
                        // record. A length of 26 gives 2 records.
                        int definitionCount = ((definitionData[0] & 0xff) << 8 | definitionData[1] & 0xff) / 13;
                        pos += 2;
                        tileDefinitions = new byte[definitionCount][];
                        for (int idx = 0; idx < definitionCount; idx++) {
                            tileDefinitions[idx] = new byte[9];
                            byte[] definition = tileDefinitions[idx];
                            // four big-endian 16-bit values stored as bytes, then five single bytes
                            definition[0] = (byte) ((definitionData[pos] & 0xff) << 8 | definitionData[pos + 1] & 0xff);
                            pos += 2;
                            definition[1] = (byte) ((definitionData[pos] & 0xff) << 8 | definitionData[pos + 1] & 0xff);
                            pos += 2;
                            definition[2] = (byte) ((definitionData[pos] & 0xff) << 8 | definitionData[pos + 1] & 0xff);
                            pos += 2;
                            definition[3] = (byte) ((definitionData[pos] & 0xff) << 8 | definitionData[pos + 1] & 0xff);
                            pos += 2;
                            definition[4] = definitionData[pos++];
                            definition[5] = definitionData[pos++];
                            definition[6] = definitionData[pos++];
                            definition[7] = definitionData[pos++];
                            definition[8] = definitionData[pos++];
                        }
                        // Tile definitions, the tile sprite and the enemy and wave limits are set
                        // only for level 0. For any other level, tileDefinitions stays null.
                        tileSprite = loadSprite(2, true, true);
                        enemyLimit = 24;
                        waveCount = 3;
                    }
                    closeResource();
                    pendingScript = -1;
                    scriptStep = 0;
                    scriptTimer = 0;
                    byte[] mapData = null;
                    // mapData is filled only for level 0. For any other level, null is passed to
                    // DataReader.
                    if (levelIndex == 0) {
                        mapData = loadResourceData("/7", 0);
                    }
                    DataReader reader = new DataReader(mapData);
                    mapWidth = reader.readByte();
                    mapHeight = reader.readByte();
                    // Each map column spans 36 pixels, so mapHalfWidth is half the map's pixel
                    // width. A 40-column map gives 720.
                    mapHalfWidth = mapWidth * 36 / 2;
                    tileMap = new byte[mapWidth][mapHeight];
                    heightMap = new byte[mapWidth][mapHeight];
                    objectMap = new byte[mapWidth][mapHeight];
                    collisionMap = new byte[mapWidth][mapHeight];
                    for (int col = 0; col < mapWidth; col++) {
                        for (int row = 0; row < mapHeight; row++) {
                            tileMap[col][row] = reader.readByte();
                        }
                    }
                    for (int col = 0; col < mapWidth; col++) {
                        for (int row = 0; row < mapHeight; row++) {
                            // Object and height cells are each packed from two input bytes, the
                            // low nibble of the first into the high nibble and the low nibble of
                            // the second into the low nibble. The bytes 0x13 and 0x25 give 0x35.
                            objectMap[col][row] = (byte) ((reader.readByte() & 0xf) << 4);
                            objectMap[col][row] |= (byte) (reader.readByte() & 0xf);
                        }
                    }
                    for (int col = 0; col < mapWidth; col++) {
                        for (int row = 0; row < mapHeight; row++) {
                            heightMap[col][row] = (byte) ((reader.readByte() & 0xf) << 4);
                            heightMap[col][row] |= (byte) (reader.readByte() & 0xf);
                        }
                    }
                    for (int col = 0; col < mapWidth; col++) {
                        for (int row = 0; row < mapHeight; row++) {
                            collisionMap[col][row] = reader.readByte();
                        }
                    }
                    objectCount = reader.readShort();
                    mapObjects = new MapObject[objectCount];
                    for (int idx = 0; idx < objectCount; idx++) {
                        MapObject object;
                        (object = new MapObject(this)).type = reader.readByte();
                        object.col = reader.readByte();
                        object.row = reader.readByte();
                        // Screen Y places a tile at 9 pixels per step of row + col. Column 3, row
                        // 4 gives 63. The same formula is reused wherever an object is moved.
                        object.screenX = (short) tileToScreenX(object.col, object.row);
                        object.screenY = (short) ((object.row + object.col) * 9);
                        object.value = reader.readInt();
                        object.extra = reader.readInt();
                        object.target = reader.readInt();
                        object.condition = reader.readInt();
                        object.eventCount = reader.readByte();
                        object.events = new ObjectEvent[object.eventCount];
                        for (int eventIdx = 0; eventIdx < object.eventCount; eventIdx++) {
                            object.events[eventIdx] = new ObjectEvent(this);
                            object.events[eventIdx].type = reader.readByte();
                            object.events[eventIdx].col = reader.readByte();
                            object.events[eventIdx].row = reader.readByte();
                            object.events[eventIdx].value = reader.readInt();
                            object.events[eventIdx].extra = reader.readInt();
                        }
                        mapObjects[idx] = object;
                    }
                    // the same item data is read into both sides
                    byte itemStatCount = reader.readByte();
                    for (int idx = 0; idx < itemStatCount; idx++) {
                        // itemIndex must be less than the item count read from "/6", or the items
                        // array is indexed out of range.
                        byte itemIndex = reader.readByte();
                        // Saving and restoring the read position makes the same record bytes fill
                        // both sides' copies of the item. The second read leaves the reader past
                        // the record.
                        int start = reader.position;
                        readItem(sideA.items[itemIndex], reader);
                        reader.position = start;
                        readItem(sideB.items[itemIndex], reader);
                    }
                    pathCount = reader.readByte();
                    paths = new Path[pathCount];
                    for (int idx = 0; idx < pathCount; idx++) {
                        paths[idx] = new Path(this);
                        paths[idx].pointCount = reader.readByte();
                        paths[idx].points = new PathPoint[paths[idx].pointCount];
                        for (int pointIdx = 0; pointIdx < paths[idx].pointCount; pointIdx++) {
                            PathPoint point;
                            (point = new PathPoint(this)).x = reader.readShort();
                            point.y = reader.readShort();
                            paths[idx].points[pointIdx] = point;
                        }
                    }
                    triggerCount = reader.readShort();
                    triggers = new Trigger[triggerCount];
                    for (int idx = 0; idx < triggerCount; idx++) {
                        Trigger trigger;
                        (trigger = new Trigger(this)).col = reader.readByte();
                        trigger.row = reader.readByte();
                        trigger.value = reader.readInt();
                        trigger.linkId = reader.readShort();
                        trigger.scriptId = reader.readShort();
                        trigger.triggered = false;
                        triggers[idx] = trigger;
                    }
                    flagCount = reader.readShort();
                    flags = new byte[flagCount];
                    for (int idx = 0; idx < flagCount; idx++) {
                        flags[idx] = reader.readByte();
                    }
                    levelLoaded = true;
                    // Starting enemies are placed only the first time a level is entered.
                    // levelVisited is set right after, so later loads of the same level skip this.
                    if (!levelVisited[levelIndex]) {
                        if (levelIndex == 0) {
                            placeUnit(2, 16, 30, 1);
                            placeUnit(2, 24, 26, 5);
                            placeUnit(2, 18, 25, 3);
                            placeUnit(2, 27, 12, 3);
                            placeUnit(2, 3, 30, 5);
                            placeUnit(2, 6, 22, 7);
                            placeUnit(2, 11, 28, 1);
                            placeUnit(2, 8, 24, 3);
                            placeUnit(2, 8, 18, 5);
                            placeUnit(2, 46, 18, 3);
                            placeUnit(2, 57, 22, 1);
                            placeUnit(2, 52, 17, 7);
                        }
                    }
                    // The false & guard means restoreLevel is never called from here.
                    if (false & levelVisited[levelIndex]) {
                        restoreLevel(true);
                    }
                    levelVisited[levelIndex] = true;
                    if (levelIndex == 0 && gateOpened) {
                        // Once the gate is opened, map object 106's cell is set to -1 in
                        // objectMap, so the gate does not come back when level 0 is reloaded.
                        objectMap[mapObjects[106].col][mapObjects[106].row] = -1;
                    }
                    playerState.mapIndex = levelIndex;
                    // The other side's unit is active only when it is on the same map as the
                    // player.
                    if (other.mapIndex != levelIndex) {
                        other.unit.active = false;
                    } else {
                        other.unit.active = true;
                    }
                    // setupLevel and centerView run after the map, objects and units are in place,
                    // and before the objects are moved for quest state.
                    setupLevel();
                    centerView();
                    if (levelIndex == 0) {
                        // At these quest values (-2 or 20 for quest 0, -2 or 21 for quest 1), map
                        // objects 90 and 89 are moved to fixed cells. Their screen positions are
                        // then worked out again so they are drawn where they now stand.
                        if (questState[0] == -2 || questState[0] == 20) {
                            MapObject object;
                            (object = mapObjects[90]).col = 2;
                            object.row = 23;
                            object.screenX = (short) tileToScreenX(object.col, object.row);
                            object.screenY = (short) ((object.row + object.col) * 9);
                        }
                        if (questState[1] == -2 || questState[1] == 21) {
                            MapObject object;
                            (object = mapObjects[89]).col = 2;
                            object.row = 20;
                            object.screenX = (short) tileToScreenX(object.col, object.row);
                            object.screenY = (short) ((object.row + object.col) * 9);
                        }
                    }
                    // Focusing on the player's unit is the last step, after every object has its
                    // final position.
                    focusUnit(playerState.unit, true);
                    break;
                }
            case 3:
                {
                    // Menu background
                    openResource("/4");
                    byte[] data;
                    // The menu background is read from entry 1 of "/4", and menuTime is reset to 0
                    // so its timing starts over.
                    menuImage = Image.createImage(data = readResource(1), 0, data.length);
                    closeResource();
                    menuTime = 0L;
                    break;
                }
            case 8:
                startStage(28);
                break;
            case 9:
                // Sound is stopped before stage 5 starts. Steps 8 and 10 start their stages
                // without stopping it.
                stopSound();
                startStage(5);
                break;
            case 10:
                startStage(7);
                break;
            case 11:
                menuCursor = 0;
                break;
            default:
                break;
        }
        // These two assignments come after the switch so that every case, including the default,
        // clears the request. If a case throws, pendingLoad stays set and the same step is tried
        // again on the next call.
        lastLoad = pendingLoad;
        pendingLoad = 127;
    }
}
