import com.nokia.mid.sound.Sound;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements GameData, Runnable {
    private int loadStep;
    private int loadStepCount;
    private int loadCommand;
    private boolean paused;
    private String message;
    private static boolean saveExists;
    private static boolean soundOn;
    private static boolean autoSlide;
    private static boolean autoAim;
    private static int[] menuItems;
    private static int menuScreen;
    /**
     * The static fields below are shared by every instance, so two canvases would see the same
     * values.
     */
    private static int menuTop;
    private static int menuItemCount;
    private static int selectedIndex;
    private static int menuX;
    private static int menuY;
    private static int menuAnchor;
    private static int dialogType;
    private static int dialogTitleId;
    private static int dialogTextId;
    private static int dialogChoice;
    private static boolean dialogVisible;
    private static int helpPage;
    private static int nextScreen;
    private static int menuSoundFlag;
    private static int soundCount;
    private static Sound[] sounds;
    private static Sound currentSound;
    private static int[] weaponItems;
    private static Sprite[] unitSprites;
    private static Sprite[] heroSprites;
    private static Sprite heldItemSprites;
    private static short[] heldItemFrames;
    private static Sprite[] interfaceSprites;
    private static Sprite[] fonts;
    private static Sprite tileSprite;
    private static Engine engine;
    public static boolean followCamera;
    private static Image titleImage;
    private static Image logoImage;
    private static long idleTime;
    private static boolean waitingForKey;
    private static GloftRESE app;
    private Graphics canvasGraphics;
    private static int screenWidth;
    private static int screenHeight;
    static int centerX;
    static int centerY;
    private boolean pressedOnly;
    /** Game clock. */
    long clock;
    private int frameDelta;
    private int elapsedMillis;
    private int delay;
    private Random random;
    private byte fontIndex;
    private byte codeCellWidth;
    private byte glyphHeight;
    private static boolean gamePaused;
    private boolean hidden;
    private boolean stateChanged;
    private boolean levelRedraw;
    static boolean needsRedraw;
    private boolean hintsOn;
    private boolean turnEnded;
    boolean codeAccepted;
    PlayerState playerState;
    PlayerState otherSide;
    PlayerState sideA;
    PlayerState sideB;
    byte activeSideId;
    private boolean switchingChar;
    private static int gameState;
    // Load step requested for the next frame; 127 means none.
    private int pendingLoad;
    public static int screenId;
    private int cursorIndex;
    private int originX;
    private int cameraX;
    private int cameraY;
    private int areaLeft;
    private int areaTop;
    private int areaWidth;
    private int areaHeight;
    private int minColumn;
    private int minRow;
    private int maxColumn;
    private int maxRow;
    private byte mapIndex;
    private boolean[] levelVisited;
    /** Area id (from the board) of the unit being controlled. */
    byte currentArea;
    private byte pathCount;
    private Path[] areaLinks;
    private int targetUnitIndex;
    private int aimX;
    private int aimY;
    private long lastEventTime;
    public int stageStep;
    public static short currentStage;
    public static byte stageState;
    public long stepStartTime;
    // --- Units ---
    Unit[] units;
    Unit bonusActor;
    Unit itemUnit;
    Unit scriptedEnemy;
    Unit secondEnemy;
    private Unit cameraUnit;
    private short[] drawOrder;
    private byte[] drawType;
    private short drawQueueLength;
    private static int messageType;
    private byte messageItem;
    private String messageText;
    private short inputCursor;
    private int messagePageHeight;
    private int codeLength;
    private short facedDoor;
    private short markerCount;
    Marker[] markers;
    // start offsets of the marker groups in markerOrder
    private static int typeOffsetA;
    private static int typeOffsetB;
    private static int firstRangeStart;
    private static int secondRangeStart;
    private static int thirdRangeStart;
    private static int typeOffsetF;
    private static int skipStart;
    private static int actorCount;
    private static int firstRangeEnd;
    private static int secondRangeEnd;
    private static int objectCount;
    /** Marker indices sorted by group. */
    private int[] markerOrder;
    private byte queueState;
    private static byte queueRead;
    private static byte queueWrite;
    private GameEvent[] eventQueue;
    private GameEvent stageEvent;
    private short floorFrameBase;
    private short wallFrameOffset;
    private short levelEventCount;
    private GameEvent[] levelEvents;
    private short flagCount;
    private byte[] flags;
    private long pauseStartTime;
    private long menuOpenTime;
    private byte mapWidth;
    private byte mapHeight;
    private byte[][] heights;
    private byte[][] horizontalWalls;
    byte[][] verticalWalls;
    private byte[][] board;
    private boolean[] objectFlipped;
    private short scrollX;
    private short scrollY;
    private short viewWidth;
    private short viewHeight;
    private byte[][] baseCells;
    private byte[][] cells;
    private PathNode[] pathNodes;
    PathNode pathStep;
    private int listTop;
    private int listFocus;
    private boolean visited;
    byte savedSideId;
    private byte[] saveBuffer;
    StringBuffer codeBuffer;
    private byte[] itemOrder;
    private byte[][] markerTypeInfo;
    int actionCount;
    boolean levelLoaded;
    int killCount;
    boolean mapLocked;
    boolean hasKey;
    boolean hasMap;
    byte[] keyIds;
    boolean hasItem;
    private boolean hasMagnum;
    private boolean hasShotgun;
    private boolean hasKnife;
    private boolean hasLighter;
    private boolean hasInk;
    byte weaponId;
    private byte ammo;
    private byte herbs;
    private byte greenHerb;
    private byte redHerb;
    private byte herbMix;
    private byte bullets;
    private byte arrows;
    private byte sprays;
    private byte inkRibbons;
    int pendingScript;
    int scriptStep;
    int scriptTimer;
    private byte shakeOffset;
    int shakeTime;
    private long lastSpecialAttackTime;
    private boolean chargePending;
    boolean lightsOn;
    private boolean inDarkRoom;
    int fadeTimer;
    int slidingDoor;
    int saveTimer;
    int slideOffset;
    private boolean cameraMoving;
    private byte difficulty;
    // Play time: hours, minutes, and milliseconds into the current minute
    private short hours;
    private short minutes;
    private int minuteMillis;
    private int shots;
    private int hits;
    private int failures;
    private int fullHits;
    private int score;
    private int rank;
    private short activeColumn;
    private int leftSelection;
    private int rightSelection;
    private int leftScroll;
    private int rightScroll;
    private int leftVisible;
    private int rightVisible;
    private int stepCount;
    private long lastSwitchTime;
    private static Controller controller;
    static boolean pendingConfirm;
    private static boolean softKeysSwapped;
    private static boolean pauseMenuOpened;
    private int markX;
    private int markY;
    private int markRise;
    private int hitQuality;
    private int markFrame;
    private int partialBandStart;
    private int fullBandStart;
    private int fullBandEnd;
    private int overrunStart;
    private int partialBandEnd;
    private int[] animFrames;
    private boolean markReady;
    private int pauseFrames;
    private int pauseTimer;
    private static Sprite hudSprite;
    private static Sprite engineSprite;
    private static boolean inTurn;
    private static int baseLevel;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int cheatFlags;
    private static int cheatLength;
    private static int[] cheatKeys;
    static boolean hudVisible;
    /** While set, paint keeps running frames with a large time step. */
    private static boolean skippingScene;
    private static boolean sceneSkippable;
    private static int damageFlashTime;
    private static boolean cellsDirty;
    public static Graphics screenGraphics = null;
    private static Graphics activeGraphics = null;
    static boolean pausedFlag;
    static int threadState;
    static int canvasWidth = 128;
    static int canvasHeight = 128;
    private static Display display;
    private static boolean repainting;
    /** The game midlet. */
    private static MIDlet midlet;
    /** Milliseconds between updates. */
    private static int frameIntervalMs = 40;
    private long lastFrameMs;
    private static int paintDelta;
    private static long lastPaintTime;
    private static int totalMs;
    private static int frameCount;
    private static long frameStartTime;
    private static GameCanvas instance;
    /** Key state data. */
    private static byte[] keyStates;
    private static byte[] keyEvents;
    private static int keyCount = 24;
    private static int pauseCountdown;
    private static Hashtable keyMap;
    private static Hashtable directionKeyMap;
    /** Random number generator. */
    private static Random shuffler;
    private static byte[][] cachedLevels;
    /** Current data file name. */
    private static String currentFile;
    /** Current data block stream. */
    private static InputStream dataStream;
    /** Source of the data stream: 1 reads a resource, 3 reads the buffer. */
    private static int streamMode;
    /** Data block buffer. */
    private static byte[] dataBuffer;
    /** Current data block buffer cursor. */
    private static int bufferPos;
    /** Current data block stream cursor. */
    private static int streamPos;
    /** Total number of data entries. */
    private static short entryCount;
    /** Offsets of the entries in the current block. */
    private static int[] blockOffsets;
    /** Number of data blocks in the current file. */
    private static short blockCount;
    /** Block index values (which block contains which data element). */
    private static short[] blockStarts;
    /** Current data block index. */
    private static int blockIndex;
    private static int lastByte;
    private static boolean needsReload;
    private static byte[] skipBuffer;
    private static int totalBytesRead;
    private static int lastReadSize = 0;
    private static int stringCount;
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static String ENCODING = "UTF-8";
    private static RecordStore recordStore;
    private static int fillColor;
    private static int[] fillBuffer;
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
        saveExists = false;
        soundOn = false;
        autoSlide = true;
        autoAim = true;
        dialogType = 0;
        dialogTitleId = -1;
        dialogTextId = -1;
        dialogChoice = 1;
        dialogVisible = false;
        helpPage = 0;
        nextScreen = 0;
        menuSoundFlag = 0;
        soundCount = 7;
        sounds = new Sound[7];
        weaponItems = new int[]{1, 2, 3, 4, 5, 6};
        unitSprites = new Sprite[12];
        heroSprites = new Sprite[2];
        heldItemFrames = new short[]{0, 18, 36, 54, 72, 73, 91, 109, 127, 145, 146};
        interfaceSprites = new Sprite[4];
        fonts = new Sprite[2];
        engine = null;
        followCamera = false;
        titleImage = null;
        logoImage = null;
        idleTime = 0L;
        waitingForKey = false;
        pendingConfirm = false;
        softKeysSwapped = false;
        pauseMenuOpened = false;
        hudSprite = null;
        leftSoftKey = -254;
        rightSoftKey = -254;
        cheatFlags = 0;
        cheatLength = 0;
        cheatKeys = new int[5];
        hudVisible = false;
        skippingScene = false;
        sceneSkippable = false;
        damageFlashTime = 0;
    }

    /**
     * Runs the load step queued in pendingLoad, then records it in gameState and resets pendingLoad
     * to 127, so each step runs once per request. With 127 set, the method returns at once and
     * gameState keeps its old value.
     */
    private void loadState() {
        if (pendingLoad == 127) {
            return;
        }
        switch (pendingLoad) {
            case 1:
                {
                    // Title image and saved options
                    logoImage = null;
                    loadDataFile("/4");
                    byte[] imageData;
                    // The image bytes come from entry 0 of resource "/4". They must be read before
                    // closeStreams, because the data belongs to the open resource.
                    titleImage = Image.createImage(imageData = readChunk(0), 0, imageData.length);
                    closeStreams();
                    // readRecordInto returning false means no stored options could be read, so
                    // saveOptions writes the current saveBuffer out as the new record. Only on
                    // success is saveExists taken from byte 1, where the value 1 means a saved
                    // game exists.
                    if (!readRecordInto("options.dat", saveBuffer)) {
                        saveOptions();
                    } else {
                        saveExists = saveBuffer[1] == 1;
                    }
                    setScreen(0);
                    break;
                }
            case 2:
                {
                    // Units, items and the current level
                    followCamera = false;
                    titleImage = null;
                    // Slots 0 and 1 always hold the two sides' own units and slots 2 to 24 are
                    // new units, made inactive here. allocUnit puts kinds 0, 1, 3 and 5 in the
                    // fixed slots 0 to 3 and every other kind in a free slot from 5 to 24, so the
                    // array size of 25 limits how many can be on the map.
                    this.units = new Unit[25];
                    this.units[0] = sideA.unit;
                    this.units[1] = sideB.unit;
                    for (int idx = 2; idx < 25; idx++) {
                        this.units[idx] = new Unit(this);
                        this.units[idx].active = false;
                    }
                    // The draw queue (drawOrder, drawType) holds at most 150 entries. More would
                    // overrun it.
                    drawOrder = new short[150];
                    drawType = new byte[150];
                    turnEnded = false;
                    playerState.hasMoved = false;
                    playerState.hasAttacked = false;
                    playerState.hasActed = false;
                    byte[] itemData = readResource("/6", 1);
                    DataReader itemReader;
                    // The first byte of entry 1 of "/6" is the item count. A count above 127 would
                    // read back as negative, since readByte returns a signed byte.
                    byte itemCount = (itemReader = new DataReader(itemData)).readByte();
                    sideA.slotCount = itemCount;
                    sideA.slots = new Item[itemCount];
                    sideB.slotCount = itemCount;
                    sideB.slots = new Item[itemCount];
                    for (int idx = 0; idx < itemCount; idx++) {
                        // Each item record starts with two length-prefixed blocks that are skipped
                        // here. Name text is not read from the data; nameId is computed instead,
                        // three ids apart per item, so item 2 gets 331 + 6 = 337.
                        Item item = new Item(this);
                        itemReader.skip(itemReader.readLength());
                        item.nameId = 331 + idx * 3;
                        itemReader.skip(itemReader.readLength());
                        item.type = itemReader.readByte();
                        item.iconIndex = itemReader.readByte();
                        item.value = itemReader.readShort();
                        item.entryCount = 0;
                        item.owner = null;
                        sideA.slots[idx] = item;
                        // sideB gets its own Item built from sideA's, so changes to one side's
                        // items do not touch the other's template object.
                        sideB.slots[idx] = new Item(this, item);
                    }
                    // Both side units are placed before the map is loaded. The map, objects and
                    // triggers for the level come later in this case.
                    allocUnit(0, 29, 47, 3);
                    allocUnit(1, 30, 47, 3);
                    pathNodes = new PathNode[150];
                    for (int idx = 0; idx < 150; idx++) {
                        pathNodes[idx] = new PathNode(this);
                    }
                    actionCount = 0;
                    killCount = 0;
                    stageStep = 0;
                    turnEnded = false;
                    sideA.defending = false;
                    sideB.defending = false;
                    // The level index (mapIndex) is saved before the level data is nulled and
                    // restored afterwards. Code between the two points must not change which level
                    // is loaded.
                    byte level = mapIndex;
                    // This repeats the reset done above, so the pool and both item lists are
                    // cleared whether or not they were just built.
                    for (int idx = 2; idx < 25; idx++) {
                        units[idx].active = false;
                    }
                    if (sideA.slots != null) {
                        for (int idx = 0; idx < sideA.slotCount; idx++) {
                            sideA.slots[idx].owner = null;
                            sideA.slots[idx].entryCount = 0;
                        }
                    }
                    if (sideB.slots != null) {
                        for (int idx = 0; idx < sideB.slotCount; idx++) {
                            sideB.slots[idx].owner = null;
                            sideB.slots[idx].entryCount = 0;
                        }
                    }
                    heights = null;
                    horizontalWalls = null;
                    verticalWalls = null;
                    board = null;
                    markers = null;
                    markerOrder = null;
                    areaLinks = null;
                    levelEvents = null;
                    flags = null;
                    mapIndex = level;
                    itemOrder = null;
                    markerTypeInfo = null;
                    loadDataFile("/6");
                    byte[] attributeData = readChunk(3);
                    int offset = 0;
                    closeStreams();
                    // The first two bytes are a big-endian byte length. Halving it gives the
                    // number of two-byte attribute pairs, so a length of 40 gives 20 pairs and 40
                    // bytes copied. An odd length drops its last byte.
                    int pairCount = ((attributeData[0] & 0xff) << 8 | attributeData[1] & 0xff) / 2;
                    offset += 2;
                    itemOrder = new byte[pairCount << 1];
                    for (int idx = 0; idx < pairCount; idx++) {
                        itemOrder[idx << 1] = attributeData[offset++];
                        itemOrder[(idx << 1) + 1] = attributeData[offset++];
                    }
                    if (mapIndex == 0) {
                        loadDataFile("/7");
                        byte[] definitionData = readChunk(1);
                        int pos = 0;
                        // Here the big-endian length is divided by 13, the size of one definition
                        // record. A length of 26 gives 2 records.
                        int definitionCount = ((definitionData[0] & 0xff) << 8 | definitionData[1] & 0xff) / 13;
                        pos += 2;
                        markerTypeInfo = new byte[definitionCount][];
                        for (int idx = 0; idx < definitionCount; idx++) {
                            markerTypeInfo[idx] = new byte[9];
                            byte[] definition = markerTypeInfo[idx];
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
                        // The sprite definitions, the tile sprite and the tile frame shifts
                        // (floorFrameBase, wallFrameOffset) are set only for level 0. For any other
                        // level, markerTypeInfo stays null.
                        tileSprite = loadSprite(2, true, true);
                        floorFrameBase = 24;
                        wallFrameOffset = 3;
                    }
                    closeStreams();
                    pendingScript = -1;
                    scriptStep = 0;
                    scriptTimer = 0;
                    byte[] mapData = null;
                    // mapData is filled only for level 0. For any other level, null is passed to
                    // DataReader.
                    if (mapIndex == 0) {
                        mapData = readResource("/7", 0);
                    }
                    DataReader reader = new DataReader(mapData);
                    mapWidth = reader.readByte();
                    mapHeight = reader.readByte();
                    // Each map column spans 36 pixels, so originX is half the map's pixel width. A
                    // 40-column map gives 720.
                    originX = mapWidth * 36 / 2;
                    heights = new byte[mapWidth][mapHeight];
                    horizontalWalls = new byte[mapWidth][mapHeight];
                    verticalWalls = new byte[mapWidth][mapHeight];
                    board = new byte[mapWidth][mapHeight];
                    for (int col = 0; col < mapWidth; col++) {
                        for (int row = 0; row < mapHeight; row++) {
                            heights[col][row] = reader.readByte();
                        }
                    }
                    for (int col = 0; col < mapWidth; col++) {
                        for (int row = 0; row < mapHeight; row++) {
                            // Wall cells are each packed from two input bytes, the low nibble of
                            // the first into the high nibble and the low nibble of the second into
                            // the low nibble. The bytes 0x13 and 0x25 give 0x35.
                            verticalWalls[col][row] = (byte) ((reader.readByte() & 0xf) << 4);
                            verticalWalls[col][row] |= (byte) (reader.readByte() & 0xf);
                        }
                    }
                    for (int col = 0; col < mapWidth; col++) {
                        for (int row = 0; row < mapHeight; row++) {
                            horizontalWalls[col][row] = (byte) ((reader.readByte() & 0xf) << 4);
                            horizontalWalls[col][row] |= (byte) (reader.readByte() & 0xf);
                        }
                    }
                    for (int col = 0; col < mapWidth; col++) {
                        for (int row = 0; row < mapHeight; row++) {
                            board[col][row] = reader.readByte();
                        }
                    }
                    markerCount = reader.readShort();
                    markers = new Marker[markerCount];
                    for (int idx = 0; idx < markerCount; idx++) {
                        Marker marker;
                        (marker = new Marker(this)).type = reader.readByte();
                        marker.tileX = reader.readByte();
                        marker.tileY = reader.readByte();
                        // Screen Y places a tile at 9 pixels per step of row + col. Column 3, row
                        // 4 gives 63. The same formula is reused wherever an object is moved.
                        marker.screenX = (short) isoToScreenX(marker.tileX, marker.tileY);
                        marker.screenY = (short) ((marker.tileY + marker.tileX) * 9);
                        marker.enabled = reader.readBoolean();
                        marker.flipped = reader.readBoolean();
                        marker.directional = reader.readBoolean();
                        marker.automatic = reader.readBoolean();
                        marker.partCount = reader.readByte();
                        marker.parts = new ObjectEvent[marker.partCount];
                        for (int eventIdx = 0; eventIdx < marker.partCount; eventIdx++) {
                            marker.parts[eventIdx] = new ObjectEvent(this);
                            marker.parts[eventIdx].frame = reader.readByte();
                            marker.parts[eventIdx].offsetX = reader.readByte();
                            marker.parts[eventIdx].offsetY = reader.readByte();
                            marker.parts[eventIdx].open = reader.readBoolean();
                            marker.parts[eventIdx].mirrored = reader.readBoolean();
                        }
                        markers[idx] = marker;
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
                        readTable(sideA.slots[itemIndex], reader);
                        reader.position = start;
                        readTable(sideB.slots[itemIndex], reader);
                    }
                    pathCount = reader.readByte();
                    areaLinks = new Path[pathCount];
                    for (int idx = 0; idx < pathCount; idx++) {
                        areaLinks[idx] = new Path(this);
                        areaLinks[idx].linkCount = reader.readByte();
                        areaLinks[idx].links = new PathPoint[areaLinks[idx].linkCount];
                        for (int pointIdx = 0; pointIdx < areaLinks[idx].linkCount; pointIdx++) {
                            PathPoint point;
                            (point = new PathPoint(this)).eventIndex = reader.readShort();
                            point.requiredEventIndex = reader.readShort();
                            areaLinks[idx].links[pointIdx] = point;
                        }
                    }
                    levelEventCount = reader.readShort();
                    levelEvents = new GameEvent[levelEventCount];
                    for (int idx = 0; idx < levelEventCount; idx++) {
                        GameEvent trigger;
                        (trigger = new GameEvent(this)).type = reader.readByte();
                        trigger.target = reader.readByte();
                        trigger.repeatable = reader.readBoolean();
                        trigger.arg1 = reader.readShort();
                        trigger.arg2 = reader.readShort();
                        trigger.triggered = false;
                        levelEvents[idx] = trigger;
                    }
                    flagCount = reader.readShort();
                    flags = new byte[flagCount];
                    for (int idx = 0; idx < flagCount; idx++) {
                        flags[idx] = reader.readByte();
                    }
                    levelLoaded = true;
                    // Starting enemies are placed only the first time a level is entered.
                    // levelVisited is set right after, so later loads of the same level skip this.
                    if (!levelVisited[mapIndex]) {
                        if (mapIndex == 0) {
                            allocUnit(2, 16, 30, 1);
                            allocUnit(2, 24, 26, 5);
                            allocUnit(2, 18, 25, 3);
                            allocUnit(2, 27, 12, 3);
                            allocUnit(2, 3, 30, 5);
                            allocUnit(2, 6, 22, 7);
                            allocUnit(2, 11, 28, 1);
                            allocUnit(2, 8, 24, 3);
                            allocUnit(2, 8, 18, 5);
                            allocUnit(2, 46, 18, 3);
                            allocUnit(2, 57, 22, 1);
                            allocUnit(2, 52, 17, 7);
                        }
                    }
                    // The false & guard means loadLevelRecord is never called from here.
                    if (false & levelVisited[mapIndex]) {
                        loadLevelRecord(true);
                    }
                    levelVisited[mapIndex] = true;
                    if (mapIndex == 0 && codeAccepted) {
                        // Once the code has been accepted (codeAccepted), the cell of map object
                        // 106 is set to -1 in verticalWalls, so the gate does not come back when
                        // level 0 is reloaded.
                        verticalWalls[markers[106].tileX][markers[106].tileY] = -1;
                    }
                    playerState.mapIndex = mapIndex;
                    // The other side's unit is active only when it is on the same map as the
                    // player.
                    if (otherSide.mapIndex != mapIndex) {
                        otherSide.unit.active = false;
                    } else {
                        otherSide.unit.active = true;
                    }
                    // clearEventQueue and rebuildMap run after the map, objects and units are in
                    // place, and before the objects are moved for quest state.
                    clearEventQueue();
                    rebuildMap();
                    if (mapIndex == 0) {
                        // At these quest values (-2 or 20 for quest 0, -2 or 21 for quest 1), map
                        // objects 90 and 89 are moved to fixed cells. Their screen positions are
                        // then worked out again so they are drawn where they now stand.
                        if (keyIds[0] == -2 || keyIds[0] == 20) {
                            Marker marker;
                            (marker = markers[90]).tileX = 2;
                            marker.tileY = 23;
                            marker.screenX = (short) isoToScreenX(marker.tileX, marker.tileY);
                            marker.screenY = (short) ((marker.tileY + marker.tileX) * 9);
                        }
                        if (keyIds[1] == -2 || keyIds[1] == 21) {
                            Marker marker;
                            (marker = markers[89]).tileX = 2;
                            marker.tileY = 20;
                            marker.screenX = (short) isoToScreenX(marker.tileX, marker.tileY);
                            marker.screenY = (short) ((marker.tileY + marker.tileX) * 9);
                        }
                    }
                    // Focusing on the player's unit is the last step, after every object has its
                    // final position.
                    centerOnUnit(playerState.unit, true);
                    break;
                }
            case 3:
                {
                    // Logo of the start screen (gameState 3), shown with the version
                    loadDataFile("/4");
                    byte[] imageData;
                    // The logo image is read from entry 1 of "/4", and lastEventTime is
                    // reset to 0.
                    logoImage = Image.createImage(imageData = readChunk(1), 0, imageData.length);
                    closeStreams();
                    lastEventTime = 0L;
                    break;
                }
            case 8:
                startLoading(28);
                break;
            case 9:
                // Sound is stopped before stage 5 starts. Steps 8 and 10 start their stages
                // without stopping it.
                stopSound();
                startLoading(5);
                break;
            case 10:
                startLoading(7);
                break;
            case 11:
                helpPage = 0;
                break;
            default:
                break;
        }
        // These two assignments come after the switch so that every case, including the default,
        // clears the request. If a case throws, pendingLoad stays set and the same step is tried
        // again on the next call.
        gameState = pendingLoad;
        pendingLoad = 127;
    }

    /**
     * Per-frame state machine for the whole game. gameState picks the screen: 0 splash, 1 main
     * menu, 2 in game, 3 start-up logo with the version, 8 sprite loading, 10 sprite unloading,
     * 11 info pages. screenId picks the sub-screen within the game, and its 0x100 and 0x200 bits
     * gate world updates and soft keys.
     */

    /**
     * Runs one frame of the current gameState: input, update and draw. It then draws the soft key
     * labels on top, unless frames are being skipped (pauseFrames or pauseTimer above 0) or the
     * blinking key prompt is showing.
     */
    private void tick() {
        switch (gameState) {
            case 0:
                // The same key code is tested twice. Any of these keys leaves the splash through
                // leaveSplash(true).
                if (isKeyPressed(19) || isKeyPressed(2821) || isKeyPressed(18) || isKeyPressed(19)) {
                    leaveSplash(true);
                }
                // gameState stays 0 for this frame. leaveSplash only queues state 3 in pendingLoad,
                // and loadState switches to it on the next frame.
                gameState = 0;
                break;
            case 1: {
                Graphics g = canvasGraphics;
                if (dialogVisible) {
                    handleDialogInput();
                    drawDialog();
                    break;
                }
                g.setColor(0, 0, 0);
                fillRect(g, 0, 0, viewWidth, viewHeight);
                // Centre anchor 17 at x 64 places the title in the middle of the 128-pixel-wide
                // screen.
                drawImage(screenGraphics, titleImage, 64, 3, 17);
                if (waitingForKey) {
                    // Blinking prompt until the key is pressed.
                    if (System.currentTimeMillis() % 1000L > 500L) {
                        fonts[0].setPalette(0);
                        drawText(screenGraphics, getString(0), 64, 113, 36);
                    }
                    if (isKeyPressed(2821)) {
                        waitingForKey = false;
                    }
                    break;
                }
                handleInput();
                drawMenu();
                break;
            }
            case 2: {
                // Idle time builds up only while in game. After more than 20 seconds without a
                // reset, startIdleSequence(0) runs, unless isLetterboxed() holds or the pause menu
                // has been opened.
                idleTime += paintDelta;
                if (!isLetterboxed() && idleTime > 20000L && !pauseMenuOpened) {
                    startIdleSequence(0);
                    idleTime = 0L;
                }
                if (screenId == 130) {
                    // Inventory screen.
                    Graphics g = canvasGraphics;
                    g.setColor(3816503);
                    fillRect(g, 0, 0, screenWidth, screenHeight);
                    // With a 128-pixel screen, listBottom is 52 and descriptionTop is 76, so the
                    // description box starts right under the list frame drawn at y 71.
                    int listBottom = screenHeight - 76;
                    int descriptionTop = screenHeight - listBottom;
                    drawText(g, getString(32), 64, 2, 36);
                    interfaceSprites[0].paintFrame(g, 2, centerX, 15, 0, 0, 0);
                    interfaceSprites[0].paintFrame(g, 3, centerX, 71, 0, 0, 0);
                    g.setColor(0);
                    fillRect(g, 2, 15, screenWidth - 4, 57);
                    int y = 16;
                    // A listFocus of 0 means the screen was just entered. It becomes 3 rows and
                    // listTop is clamped to the range 0 to ownedCount - 3 + 1, so at least one
                    // owned item stays visible.
                    if (listFocus == 0) {
                        listFocus = 3;
                        listTop = Math.max(0, Math.min(listTop, playerState.ownedCount - listFocus + 1));
                    }
                    // itemOrder holds pairs: the item id at even indexes and a second byte at odd
                    // indexes, so slot n reads index 2n.
                    for (int slot = countRankBelow(listTop, activeSideId); slot < playerState.slotCount; slot++) {
                        byte itemId = itemOrder[slot * 2];
                        // Rows stop before passing y 76, the bottom of the list frame. Each shown
                        // item takes 19 pixels (2 of gap and 17 of row).
                        if (y + 19 > 76) {
                            break;
                        }
                        // Slots whose item is not owned take no space, so the list stays compact.
                        if (playerState.slots[itemId].owned) {
                            y += 2;
                            int style;
                            // Row style combines the cursor and equipped state: 5 is both, 3 is
                            // cursor only, 4 is equipped only, 2 is neither.
                            if (slot == cursorIndex && itemId == playerState.selectedItem) {
                                style = 5;
                            } else if (slot == cursorIndex) {
                                style = 3;
                            } else if (itemId == playerState.selectedItem) {
                                style = 4;
                            } else {
                                style = 2;
                            }
                            drawFrame(g, 5, y, screenWidth - 10, 13, style);
                            g.setColor(255, 255, 255);
                            drawText(g, getString(playerState.slots[itemId].nameId), centerX, y - 1 + 6 - glyphHeight / 2, 36);
                            y += 17;
                        }
                    }
                    setColorRgb(g, 0);
                    fillRect(g, 2, descriptionTop, screenWidth - 4, screenHeight - descriptionTop - 15);
                    g.setColor(255, 255, 255);
                    codeBuffer.setLength(0);
                    // The description text id is the name id + 1, so every item's description must
                    // come right after its name in the text table.
                    codeBuffer.append(getString(playerState.slots[itemOrder[2 * cursorIndex]].nameId + 1));
                    drawWrappedText(g, codeBuffer.toString(), 0, 6, descriptionTop + 2, 4, descriptionTop + 2,
                            screenWidth - 15, descriptionTop + 3 * GameData.lineHeights[fontIndex] + 2, 20);
                } else if (screenId == 138) {
                    // Two-column exchange screen.
                    Graphics g = canvasGraphics;
                    setColorRgb(g, 3816503);
                    fillRect(g, 0, 0, screenWidth, screenHeight);
                    g.setColor(255, 255, 255);
                    drawText(g, getString(33), centerX, 2, 36);
                    fonts[0].setPalette(3);
                    drawText(g, getString(15), 2, 2, 20);
                    drawText(g, getString(16), screenWidth - 2, 2, 68);
                    fonts[0].setPalette(0);
                    // The description area fits four lines plus margin. For example, a glyphHeight
                    // of 9 gives ((9+3) << 2) + 17 = 65 pixels.
                    int descriptionHeight = (glyphHeight + 3 << 2) + 17;
                    int descriptionTop = screenHeight - descriptionHeight;
                    g.setColor(0, 0, 0);
                    fillRect(g, 2, 17, screenWidth - 4, screenHeight - descriptionHeight - 4 - 17);
                    fillRect(g, 2, descriptionTop, screenWidth - 4, screenHeight - descriptionTop - 20);
                    int listHeight = descriptionTop - 20 - 3;
                    int leftY = 20;
                    // Each row is 21 pixels tall, so the left column shows listHeight / 21 rows.
                    // The scroll is clamped the same way as in the inventory screen.
                    leftVisible = listHeight / 21;
                    leftScroll = Math.max(0, Math.min(leftScroll, sideA.ownedCount - leftVisible + 1));
                    for (int slot = countRankBelow(leftScroll, (byte) 1); slot < sideA.slotCount; slot++) {
                        byte itemId = itemOrder[slot * 2];
                        if (leftY + 21 > listHeight + 20) {
                            break;
                        }
                        // The exchange list shows only owned items whose second slot byte is at
                        // least 1.
                        if (sideA.slots[itemId].owned && itemOrder[slot * 2 + 1] >= 1) {
                            leftY += 2;
                            int style;
                            if (slot == leftSelection && activeColumn == 0) {
                                style = 3;
                            } else {
                                style = 2;
                            }
                            drawItem(g, itemId, 10, leftY);
                            drawFrame(g, 8, leftY, screenWidth / 2 - 30, 14, style);
                            g.setColor(255, 255, 255);
                            // A value of 2 to 6 in the item's second byte selects counts[value - 1]
                            // as a number next to the item. Other values show no number. This
                            // lookup indexes by itemId, not by slot.
                            if (itemOrder[itemId * 2 + 1] > 1 && itemOrder[itemId * 2 + 1] < 7) {
                                drawText(g, String.valueOf(sideA.counts[itemOrder[itemId * 2 + 1] - 1]),
                                        screenWidth / 2 - 30 + 6, leftY + 3 - glyphHeight / 2 + 3, 68);
                            }
                            leftY += 19;
                        }
                    }
                    boolean leftThumbVisible = true;
                    int leftBarHeight;
                    // A bar shorter than 30 pixels, or a screen under 128 pixels tall, hides the
                    // thumb and falls back to a fixed 30-pixel bar.
                    if ((leftBarHeight = leftY - 20 - 3) < 30 || screenHeight < 128) {
                        leftThumbVisible = false;
                        leftBarHeight = 30;
                    }
                    // The scroll bar is drawn only when the sheet has more than one item.
                    if (sideA.ownedCount > 1) {
                        setColorRgb(g, 3558425);
                        strokeRect(g, centerX - 18, 20, 15, leftBarHeight);
                        setColorRgb(g, 3158573);
                        fillRect(g, centerX - 17, 21, 13, leftBarHeight - 2);
                        setColorRgb(g, 4151325);
                        fillRect(g, centerX - 19, 21, 1, leftBarHeight - 2);
                        fillRect(g, centerX - 3, 21, 1, leftBarHeight - 2);
                        interfaceSprites[0].paintFrame(g, 6, centerX - 16, 20, 0, 0, 0);
                        interfaceSprites[0].paintFrame(g, 7, centerX - 16, leftBarHeight + 20, 0, 0, 0);
                        if (leftThumbVisible) {
                            setColorRgb(g, 8484209);
                            int thumbY;
                            // This thumb formula divides by sideA.ownedCount - 2. With ownedCount 2
                            // that is zero and throws ArithmeticException. The result is capped at
                            // 35.
                            if ((thumbY = 28
                                    - (rankOf(itemOrder[2 * leftSelection], (byte) 1) - 1) * (leftBarHeight - 28 - 16)
                                    / (sideA.ownedCount - 2)) > 35) {
                                thumbY = 35;
                            }
                            strokeRect(g, centerX - 16, thumbY, 11, 16);
                            setColorRgb(g, 4211516);
                            fillRect(g, centerX - 15, thumbY + 1, 9, 14);
                        }
                    }
                    int rightY = 20;
                    rightVisible = listHeight / 21;
                    // The right column clamps its scroll from sideB.ownedCount in the same way as
                    // the left column does from sideA.ownedCount.
                    rightScroll = Math.max(0, Math.min(rightScroll, sideB.ownedCount - rightVisible + 1));
                    for (int slot = countRankBelow(rightScroll, (byte) 2); slot < sideB.slotCount; slot++) {
                        byte itemId = itemOrder[slot * 2];
                        if (rightY + 21 > listHeight + 20) {
                            break;
                        }
                        if (sideB.slots[itemId].owned && itemOrder[slot * 2 + 1] >= 1) {
                            rightY += 2;
                            int style;
                            if (slot == rightSelection && activeColumn == 1) {
                                style = 3;
                            } else {
                                style = 2;
                            }
                            drawItem(g, itemId, screenWidth / 2 + 8, rightY);
                            drawFrame(g, screenWidth / 2 + 6, rightY, screenWidth / 2 - 30, 14, style);
                            g.setColor(255, 255, 255);
                            if (itemOrder[itemId * 2 + 1] > 1 && itemOrder[itemId * 2 + 1] < 7) {
                                drawText(g, String.valueOf(sideB.counts[itemOrder[itemId * 2 + 1] - 1]),
                                        screenWidth - 30 + 4, rightY + 3 - glyphHeight / 2 + 3, 68);
                            }
                            rightY += 19;
                        }
                    }
                    boolean rightThumbVisible = true;
                    int rightBarHeight;
                    // Same bar-height fallback as the left column.
                    if ((rightBarHeight = rightY - 20 - 3) < 30 || screenHeight < 128) {
                        rightThumbVisible = false;
                        rightBarHeight = 30;
                    }
                    if (sideB.ownedCount > 1) {
                        setColorRgb(g, 3558425);
                        strokeRect(g, screenWidth - 20, 20, 15, rightBarHeight);
                        setColorRgb(g, 3158573);
                        fillRect(g, screenWidth - 19, 21, 13, rightBarHeight - 2);
                        setColorRgb(g, 4151325);
                        fillRect(g, screenWidth - 21, 21, 1, rightBarHeight - 2);
                        fillRect(g, screenWidth - 5, 21, 1, rightBarHeight - 2);
                        interfaceSprites[0].paintFrame(g, 6, screenWidth - 18, 20, 0, 0, 0);
                        interfaceSprites[0].paintFrame(g, 7, screenWidth - 18, rightBarHeight + 20, 0, 0, 0);
                        if (rightThumbVisible) {
                            setColorRgb(g, 8484209);
                            int thumbY;
                            // Same thumb formula as the left column, with the divisor
                            // sideB.ownedCount - 2.
                            if ((thumbY = 28
                                    - (rankOf(itemOrder[2 * rightSelection], (byte) 2) - 1) * (rightBarHeight - 28 - 16)
                                    / (sideB.ownedCount - 2)) > 35) {
                                thumbY = 35;
                            }
                            strokeRect(g, screenWidth - 18, thumbY, 11, 16);
                            setColorRgb(g, 4211516);
                            fillRect(g, screenWidth - 17, thumbY + 1, 9, 14);
                        }
                    }
                    g.setColor(255, 255, 255);
                    codeBuffer.setLength(0);
                    // The description follows whichever column has focus. activeColumn 0 is left
                    // and any other value is right.
                    if (activeColumn == 0) {
                        codeBuffer.append(getString(sideA.slots[itemOrder[2 * leftSelection]].nameId + 1));
                    } else {
                        codeBuffer.append(getString(sideB.slots[itemOrder[2 * rightSelection]].nameId + 1));
                    }
                    drawWrappedText(g, codeBuffer.toString(), 0, 9, descriptionTop + 2, 9, descriptionTop + 2,
                            screenWidth - 9, descriptionTop + 2 + 3 * (GameData.lineHeights[fontIndex] + 1), 20);
                } else {
                    // Bit 0x100 of screenId marks world modes, where units, AI and scripts update.
                    if ((screenId & 0x100) != 0) {
                        if (!gamePaused) {
                            // Advance unit animations and react to finished ones.
                            unitLoop:
                            for (int unitIndex = 0; unitIndex < 25; unitIndex++) {
                                Unit unit = units[unitIndex];
                                // board is indexed by the unit tile without a bounds check here.
                                // The AI loop below checks against mapWidth and mapHeight first.
                                if (unit.active && !unit.frozen
                                        && (currentArea == board[unit.tileX][unit.tileY] || hasFixedSlot(unit))) {
                                    unit.animationDone = false;
                                    byte[] animation = GameData.stateTable[unit.kind][unit.action];
                                    if (animation[1] != 0) {
                                        // For kind 5, some frames of actions 1 and 2 start a 100
                                        // ms screen shake. During action 6 on frames 4 to 7, the
                                        // unit moves one tile per new frame where movement is
                                        // allowed.
                                        if (unit.kind == 5) {
                                            if (unit.action == 1) {
                                                if (unit.frame == 2 || unit.frame == 5) {
                                                    shakeTime = 100;
                                                }
                                            } else if (unit.action == 2) {
                                                if (unit.frame == 0 || unit.frame == 3) {
                                                    shakeTime = 100;
                                                }
                                            } else if (unit.action == 6 && unit.frame > 3 && unit.frame < 8
                                                    && unit.previousFrame != unit.frame
                                                    && canMove(unit.tileX, unit.tileY, unit.facing, true)) {
                                                moveCell(unit, unit.facing);
                                            }
                                        }
                                        // With cheat 2 on, the player's action-1 animation runs at
                                        // a fixed rate of 25344 (99 << 8) instead of the table
                                        // rate.
                                        if (unit == playerState.unit && isCheatEnabled(2) && unit.action == 1) {
                                            unit.progress += clampDistance(25344, animation[0]);
                                        } else {
                                            unit.progress += clampDistance(animation[1] << 8, animation[0]);
                                        }
                                        // Progress is a 16-bit fixed-point fraction of the
                                        // animation. Reaching 65534 or more ends one cycle and
                                        // sets animationDone for this tick.
                                        if (unit.progress >= 65534) {
                                            unit.progress = 0;
                                            unit.animationDone = true;
                                            // When animation[2] equals the frame count, the
                                            // animation is a step. The unit moves one tile at its
                                            // end unless a blocking unit is found, and kinds 0 to
                                            // 3 also run the second, stricter blocking check.
                                            if (animation[2] == animation[0]) {
                                                if (findActorAhead(unitIndex, unit.tileX, unit.tileY, unit.facing, false) != -1) {
                                                    setUnitAction(unit, 0);
                                                } else if (unit.kind != 2 && unit.kind != 0 && unit.kind != 1 && unit.kind != 3) {
                                                    moveCell(unit, unit.facing);
                                                } else if (findActorAhead(unitIndex, unit.tileX, unit.tileY, unit.facing, true) != -1) {
                                                    setUnitAction(unit, 0);
                                                } else {
                                                    moveCell(unit, unit.facing);
                                                }
                                            }
                                            if (isReady(unit)) {
                                                unit.targetX = -1;
                                                unit.targetY = -1;
                                            }
                                            kindSwitch:
                                            switch (unit.kind) {
                                                case 0:
                                                case 1:
                                                    switch (unit.action) {
                                                        case 1:
                                                        case 12:
                                                        case 13:
                                                            if (isReady(unit)) {
                                                                setUnitAction(unit, 0);
                                                                break;
                                                            }
                                                            setUnitAction(unit, 1);
                                                            break;
                                                        case 3:
                                                            // During a death animation (action 3)
                                                            // with bit 0x200 of screenId set,
                                                            // screenId becomes 900.
                                                            if ((screenId & 0x200) != 0) {
                                                                screenId = 900;
                                                            }
                                                            setUnitAction(unit, 4);
                                                            break;
                                                        case 4:
                                                            // Action 4 ends the whole unit loop for this frame.
                                                            // Units after this one do not animate this tick.
                                                            break unitLoop;
                                                        case 5:
                                                        case 6:
                                                        case 7:
                                                            setUnitAction(unit, 0);
                                                            update();
                                                            break;
                                                        default:
                                                            // The unit returns to idle only if its
                                                            // lastActionTime is not the current
                                                            // clock.
                                                            if (unit.lastActionTime != clock) {
                                                                setUnitAction(unit, 0);
                                                            }
                                                            break;
                                                    }
                                                    break;
                                                case 2:
                                                    switch (unit.action) {
                                                        case 0:
                                                            break;
                                                        case 1:
                                                            if (queueState != 2 && isReady(unit)) {
                                                                setUnitAction(unit, 0);
                                                                break;
                                                            }
                                                            setUnitAction(unit, 1);
                                                            break;
                                                        case 3:
                                                        case 4:
                                                            setUnitAction(unit, 4);
                                                            update();
                                                            break;
                                                        case 5:
                                                            setUnitAction(unit, 0);
                                                            update();
                                                            break;
                                                        default:
                                                            setUnitAction(unit, 1);
                                                            break;
                                                    }
                                                    break;
                                                case 3:
                                                    switch (unit.action) {
                                                        case 1:
                                                            if (!isReady(unit)) {
                                                                setUnitAction(unit, 1);
                                                                // Kind 3 keeps walking until it reaches its target.
                                                                // Actions 3 and
                                                                // 4 move on to action 4, action 5
                                                                // and a finished walk fall through
                                                                // to idle, and all other actions
                                                                // stay as they are.
                                                                break kindSwitch;
                                                            }
                                                            break;
                                                        case 3:
                                                        case 4:
                                                            setUnitAction(unit, 4);
                                                            break kindSwitch;
                                                        case 5:
                                                            break;
                                                        default:
                                                            break kindSwitch;
                                                    }
                                                    setUnitAction(unit, 0);
                                                    break;
                                                case 5:
                                                    switch (unit.action) {
                                                        case 0:
                                                            break;
                                                        case 1:
                                                            if (queueState != 2 && isReady(unit)) {
                                                                setUnitAction(unit, 0);
                                                                break;
                                                            }
                                                            setUnitAction(unit, 1);
                                                            break;
                                                        case 2:
                                                        case 5:
                                                        case 6:
                                                        case 14:
                                                            setUnitAction(unit, 0);
                                                            update();
                                                            break;
                                                        case 3:
                                                        case 4:
                                                            setUnitAction(unit, 4);
                                                            update();
                                                            break;
                                                        default:
                                                            setUnitAction(unit, 1);
                                                            break;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if (animation[2] != 0) {
                                            unit.lastActionTime = clock;
                                        }
                                        unit.previousFrame = unit.frame;
                                        // Maps the 16-bit progress to a frame index. For example,
                                        // progress 32768 with 6 frames gives frame 3.
                                        unit.frame = (byte) (unit.progress * animation[0] >> 16);
                                    }
                                }
                            }
                        }
                        if (!gamePaused) {
                            // Enemy behaviour towards the player.
                            clearUnitFlags();
                            for (int unitIndex = 0; unitIndex < 25; unitIndex++) {
                                Unit unit = units[unitIndex];
                                // Tile bounds are checked before board is indexed. Units in
                                // actions 3 and 4 are skipped.
                                if (unit.active && unit.tileX < mapWidth && unit.tileY < mapHeight
                                        && (currentArea == board[unit.tileX][unit.tileY] || hasFixedSlot(unit))
                                        && unit.action != 3 && unit.action != 4) {
                                    // A unit that has a target it is not on yet, and whose
                                    // action is not a step (isStepping), is sent walking to it.
                                    if (unit.targetX != -1 && unit.targetY != -1 && !isStepping(unit)
                                            && (unit.tileX != unit.targetX || unit.tileY != unit.targetY)) {
                                        moveActorTo(unit, unit.targetX, unit.targetY);
                                    }
                                    switch (unit.kind) {
                                        case 2:
                                        case 4:
                                            // Kinds 2 and 4 chase the player only when stageState
                                            // is neither 0 nor 1. Scripted units of these kinds
                                            // only clear their target when they arrive.
                                            if (stageState != 0 && stageState != 1 && unit.action != 5) {
                                                if (unit.scripted) {
                                                    if (unit.action != 0 && unit.tileX == unit.targetX && unit.tileY == unit.targetY) {
                                                        unit.targetX = -1;
                                                        unit.targetY = -1;
                                                        setUnitAction(unit, 0);
                                                    }
                                                    break;
                                                }
                                                // Adjacent means one tile away on the same row or
                                                // column. Diagonals do not count.
                                                if (abs(unit.tileX - playerState.unit.tileX) <= 1 && unit.tileY == playerState.unit.tileY
                                                        || abs(unit.tileY - playerState.unit.tileY) <= 1 && unit.tileX == playerState.unit.tileX) {
                                                    setUnitAction(unit, 0);
                                                } else if (unit.action == 1 && (unit.targetX < 0 || unit.targetY < 0)) {
                                                    setUnitAction(unit, 0);
                                                    unit.lastAttackTime = clock;
                                                } else if (unit.action == 1
                                                        && (unit.targetX != playerState.unit.tileX || unit.targetY != playerState.unit.tileY)) {
                                                    unit.targetX = playerState.unit.tileX;
                                                    unit.targetY = playerState.unit.tileY;
                                                }
                                                if (unit.action == 0) {
                                                    turnToward(unit, playerState.unit.tileX, playerState.unit.tileY);
                                                    if (abs(unit.tileX - playerState.unit.tileX) <= 1 && unit.tileY == playerState.unit.tileY
                                                            || abs(unit.tileY - playerState.unit.tileY) <= 1
                                                            && unit.tileX == playerState.unit.tileX) {
                                                        unit.targetX = -1;
                                                        unit.targetY = -1;
                                                        // An adjacent enemy attacks (action 5) at most once
                                                        // every 1400 ms.
                                                        if (clock - unit.lastAttackTime > 1400L) {
                                                            setUnitAction(unit, 5);
                                                            unit.lastAttackTime = clock;
                                                        }
                                                        break;
                                                    }
                                                    if (clock - unit.lastAttackTime > 500L) {
                                                        int otherIndex;
                                                        // Two units on one tile facing the same way would
                                                        // overlap. Adding 2, 4 or 6 to the direction turns
                                                        // this one; the sum wraps
                                                        // to 0..7.
                                                        if ((otherIndex = findActorIndexAt(unitIndex, unit.tileX, unit.tileY, false)) != -1
                                                                && units[otherIndex].facing == unit.facing) {
                                                            setUnitDirection(unit, unit.facing + (nextRandomInt() % 3 + 1 << 1));
                                                        }
                                                        unit.targetX = playerState.unit.tileX;
                                                        unit.targetY = playerState.unit.tileY;
                                                        setUnitAction(unit, 1);
                                                    }
                                                }
                                            }
                                            break;
                                        case 5:
                                            // Kind 5 is never interrupted during actions 5, 6 or
                                            // 14. It has an extra charge move two tiles away, set
                                            // with a 15% chance at each new chase.
                                            if (stageState != 0 && stageState != 1 && unit.action != 5 && unit.action != 6
                                                    && unit.action != 14 && !unit.scripted) {
                                                if (abs(unit.tileX - playerState.unit.tileX) <= 1 && unit.tileY == playerState.unit.tileY
                                                        || abs(unit.tileY - playerState.unit.tileY) <= 1 && unit.tileX == playerState.unit.tileX) {
                                                    chargePending = false;
                                                    setUnitAction(unit, 0);
                                                } else if (chargePending && (abs(unit.tileX - playerState.unit.tileX) == 2
                                                        && unit.tileY == playerState.unit.tileY
                                                        || abs(unit.tileY - playerState.unit.tileY) == 2 && unit.tileX == playerState.unit.tileX)) {
                                                    setUnitAction(unit, 0);
                                                } else if (unit.action == 1 && (unit.targetX < 0 || unit.targetY < 0)) {
                                                    setUnitAction(unit, 0);
                                                    unit.lastAttackTime = clock;
                                                } else if (unit.action == 1
                                                        && (unit.targetX != playerState.unit.tileX || unit.targetY != playerState.unit.tileY)) {
                                                    unit.targetX = playerState.unit.tileX;
                                                    unit.targetY = playerState.unit.tileY;
                                                }
                                                if (unit.action == 0) {
                                                    turnToward(unit, playerState.unit.tileX, playerState.unit.tileY);
                                                    if (abs(unit.tileX - playerState.unit.tileX) <= 1 && unit.tileY == playerState.unit.tileY
                                                            || abs(unit.tileY - playerState.unit.tileY) <= 1
                                                            && unit.tileX == playerState.unit.tileX) {
                                                        unit.targetX = -1;
                                                        unit.targetY = -1;
                                                        if (clock - unit.lastAttackTime > 1400L) {
                                                            setUnitAction(unit, 5);
                                                        }
                                                    } else if (chargePending && (abs(unit.tileX - playerState.unit.tileX) == 2
                                                            && unit.tileY == playerState.unit.tileY
                                                            || abs(unit.tileY - playerState.unit.tileY) == 2
                                                            && unit.tileX == playerState.unit.tileX)) {
                                                        unit.targetX = -1;
                                                        unit.targetY = -1;
                                                        if (clock - unit.lastAttackTime > 1400L) {
                                                            // The charge (action 6) uses the same 1400 ms
                                                            // cooldown and clears chargePending, so each roll
                                                            // gives at
                                                            // most one charge.
                                                            setUnitAction(unit, 6);
                                                            chargePending = false;
                                                        }
                                                    } else if (clock - unit.lastAttackTime > 2000L) {
                                                        unit.targetX = playerState.unit.tileX;
                                                        unit.targetY = playerState.unit.tileY;
                                                        setUnitAction(unit, 1);
                                                        if (nextRandomInt() % 100 < 15) {
                                                            chargePending = true;
                                                        }
                                                    }
                                                }
                                                int roll;
                                                // The special attack needs screenId 901, the unit
                                                // on the aimed cell (aimX, aimY), a roll of 41
                                                // to 79 (about 39%), and at least 2000 ms since
                                                // the last one. The first roll checks are partly
                                                // redundant but leave the same range.
                                                if (unit.action == 1 && screenId == 901 && aimX == unit.tileX
                                                        && aimY == unit.tileY
                                                        && (roll = nextRandomInt() % 100) >= 40 && roll > 40 && roll < 80
                                                        && clock - lastSpecialAttackTime > 2000L) {
                                                    setUnitAction(unit, 2);
                                                    lastSpecialAttackTime = clock;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Units re-path only when an animation cycle has ended, so
                                    // they turn at tile boundaries.
                                    if (unit.animationDone && (unit.tileX != unit.targetX || unit.tileY != unit.targetY)
                                            && unit.targetX >= 0 && unit.targetY >= 0) {
                                        findPath(unit.tileX, unit.tileY, unit.targetX, unit.targetY);
                                        if (pathStep != null) {
                                            turnToward(unit, pathStep.x, pathStep.y);
                                        }
                                    }
                                }
                            }
                        }
                        updateUnits();
                        scriptBlock:
                        {
                            // queueState 2 stops scripts. While it is 0, the command loop keeps
                            // running instant commands in the same frame.
                            if (!gamePaused && queueState != 2) {
                                processEvent();
                                while (queueState == 0) {
                                    queueState = 1;
                                    GameEvent command = eventQueue[queueRead];
                                    byte target;
                                    // Target 2 means the player, so it is replaced by the player
                                    // unit's kind.
                                    if ((target = command.target) == 2) {
                                        target = playerState.unit.kind;
                                    }
                                    commandSwitch:
                                    switch (command.type) {
                                        case 0: {
                                            short textId = command.arg2;
                                            // An arg1 of -1 means the text does not depend on the
                                            // character. Otherwise kind 0 uses arg1 and kind 1
                                            // uses arg2.
                                            if (command.arg1 != -1) {
                                                if (playerState.unit.kind == 0) {
                                                    textId = command.arg1;
                                                } else if (playerState.unit.kind == 1) {
                                                    textId = command.arg2;
                                                }
                                            }
                                            int textBase = -1;
                                            // Only level 0 (mapIndex) has a text base of 248. Other
                                            // levels keep -1, so their ids resolve from -1 +
                                            // textId / 5.
                                            switch (mapIndex) {
                                                case 0:
                                                    textBase = 248;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            showMessage(0, target, getString(textBase + textId / 5), 0);
                                            break;
                                        }
                                        case 1:
                                            // Items 2 and 3 raise a stat when collected (+25 to
                                            // counts[1] and +5 to counts[2]), show a message, and
                                            // skip receiveItem.
                                            switch ((byte) command.arg1) {
                                                case 2:
                                                case 3:
                                                    playerState.slots[(byte) command.arg1].owned = true;
                                                    if (playerState.slots[(byte) command.arg1].owned) {
                                                        byte itemId = (byte) command.arg1;
                                                        switch (itemId) {
                                                            case 2:
                                                                playerState.counts[1] += 25;
                                                                break;
                                                            case 3:
                                                                playerState.counts[2] += 5;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        codeBuffer.setLength(0);
                                                        codeBuffer.append(new String(getString(27)));
                                                        codeBuffer.append(' ');
                                                        codeBuffer.append(getString(playerState.slots[command.arg1].nameId));
                                                        codeBuffer.append('.');
                                                        showMessage(2, (byte) command.arg1, codeBuffer.toString(), 0);
                                                        break commandSwitch;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            receiveItem(command.arg1);
                                            break;
                                        case 2:
                                            takeItem((byte) command.arg1);
                                            break;
                                        case 3:
                                            changeActorEnergy(playerState.unit, command.arg1, true);
                                            break;
                                        case 4:
                                            openDoor(command.arg1);
                                            break;
                                        case 5:
                                            closeDoor(command.arg1);
                                            break;
                                        case 6:
                                            openDoorSwitch(command.arg1, command.arg2);
                                            break;
                                        case 7:
                                            closeDoorSwitch(command.arg1, command.arg2);
                                            break;
                                        case 8:
                                            stageState = 0;
                                            currentStage = command.arg1;
                                            break;
                                        case 9: {
                                            Unit scriptedUnit;
                                            switch (target) {
                                                case 0:
                                                    scriptedUnit = sideA.unit;
                                                    break;
                                                case 1:
                                                    scriptedUnit = sideB.unit;
                                                    break;
                                                case 2:
                                                    scriptedUnit = playerState.unit;
                                                    break;
                                                case 3:
                                                    scriptedUnit = bonusActor;
                                                    break;
                                                case 7:
                                                    scriptedUnit = itemUnit;
                                                    break;
                                                default:
                                                    // An unknown target uses continue on the script
                                                    // while loop. processEvent is skipped, and
                                                    // queueState, already set to 1, ends the loop.
                                                    continue;
                                            }
                                            moveActorTo(scriptedUnit, command.arg1, command.arg2);
                                            break;
                                        }
                                        case 10: {
                                            short doorToClose = command.arg1;
                                            short doorToOpen = command.arg2;
                                            closeDoor(doorToClose);
                                            openDoor(doorToOpen);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    processEvent();
                                }
                                int result = 0;
                                // The controller is stepped until it returns 0, or until
                                // stageState 2 or a result of 1 stops it for this frame. A 0 gets
                                // one extra step before the loop checks again. advancePhase runs
                                // only after a natural end.
                                do {
                                    if (stageState == 2 || result == 1) {
                                        break scriptBlock;
                                    }
                                    if ((result = controller.update()) == 0) {
                                        result = controller.update();
                                    }
                                } while (result != 0);
                                advancePhase(true);
                            }
                        }
                        refreshCellFlags();
                    }
                    renderScene(canvasGraphics);
                    if (gamePaused) {
                        // Key sequences entered while paused.
                        int keyCode;
                        // Key sequences are read only while paused. Key 6 always restarts the
                        // buffer, and input past the buffer length is ignored.
                        if ((keyCode = findPressedKey()) != -1) {
                            if (keyCode == 6) {
                                cheatLength = 0;
                            }
                            if (cheatLength < cheatKeys.length) {
                                cheatKeys[cheatLength++] = keyCode;
                            }
                            if (cheatLength == cheatKeys.length) {
                                // Each finished sequence is checked for both patterns once. Then
                                // cheatLength goes past the buffer length, so no more keys are
                                // stored until key 6 restarts it.
                                if (cheatKeys[0] == 6 && cheatKeys[1] == 13 && cheatKeys[2] == 15 && cheatKeys[3] == 13
                                        && cheatKeys[4] == 15) {
                                    toggleCheat(2);
                                }
                                if (cheatKeys[0] == 6 && cheatKeys[1] == 7 && cheatKeys[2] == 15 && cheatKeys[3] == 7
                                        && cheatKeys[4] == 15) {
                                    toggleCheat(3);
                                    clearEventQueue();
                                    // Stage 731 with stageState 1 starts the level-skip
                                    // cutscene. Soft keys are hidden for it below.
                                    currentStage = 731;
                                    stageState = 1;
                                    fadeTimer = 50;
                                    stageStep = 0;
                                    stepStartTime = clock;
                                    queueState = 1;
                                }
                                cheatLength++;
                            }
                        }
                    }
                }
                // The alert timer counts down by frame time and clamps at zero.
                if (damageFlashTime > 0 && (damageFlashTime -= paintDelta) <= 0) {
                    damageFlashTime = 0;
                }
                Graphics g = canvasGraphics;
                // The alert frame flashes on a 600 ms cycle, as four nested rectangles on the 128
                // by 128 screen, each darker than the one outside it.
                if (damageFlashTime > 0 && System.currentTimeMillis() % 600L > 300L) {
                    // Flashing red frame.
                    g.setColor(16711680);
                    g.drawRect(0, 0, 127, 127);
                    g.setColor(13369344);
                    g.drawRect(1, 1, 125, 125);
                    g.setColor(10027008);
                    g.drawRect(2, 2, 123, 123);
                    g.setColor(6684672);
                    g.drawRect(3, 3, 121, 121);
                }
                break;
            }
            case 3: {
                Graphics g = canvasGraphics;
                g.setColor(0, 0, 0);
                fillRect(g, 0, 0, screenWidth, screenHeight);
                drawImage(screenGraphics, logoImage, 69, 44, 17);
                // The version shown comes from the MIDlet-Version application property.
                drawText(g, new StringBuffer().append("v").append(midlet.getAppProperty("MIDlet-Version")).toString(),
                        centerX, screenHeight - 46, 36);
                drawText(g, getString(234), centerX, screenHeight - 32, 36);
                drawText(g, getString(235), centerX, screenHeight - 18, 36);
                break;
            }
            case 8: {
                // Resource loading, one step per frame.
                switch (loadStep) {
                    // Steps 0, 12, 13 and 15 swap resource packs before loading. Each step range
                    // reads sprites from the pack opened at its start.
                    case 0:
                        closeStreams();
                        message = "/12";
                        loadDataFile(message);
                        break;
                    case 12:
                        closeStreams();
                        message = "/14";
                        loadDataFile(message);
                        break;
                    case 13:
                        closeStreams();
                        message = "/13";
                        loadDataFile(message);
                        break;
                    case 15:
                        closeStreams();
                        message = "/11";
                        loadDataFile(message);
                        break;
                    default:
                        break;
                }
                // Steps 0 to 11 load the unit sprites (unitSprites, picked by unit kind), step 12
                // the sheet of held items (heldItemSprites), 13 and 14 the heroes' overlay sprites,
                // and 15 to 18 the interface sprites. Past loadStepCount, only the counter moves.
                if (loadStep < loadStepCount) {
                    if (loadStep < 12) {
                        int index = loadStep;
                        unitSprites[index] = loadSprite(index, isDemoMode(index), isDemoMode(index));
                    } else if (loadStep < 13) {
                        heldItemSprites = loadSprite(0, true, true);
                    } else if (loadStep < 15) {
                        int index = loadStep - 13;
                        heroSprites[index] = loadSprite(index, isDemoMode(index), isDemoMode(index));
                    } else if (loadStep < 19) {
                        int index = loadStep - 15;
                        interfaceSprites[index] = loadSprite(index, isDemoMode(index), isDemoMode(index));
                    }
                }
                loadStep++;
                drawLoading(this.canvasGraphics);
                break;
            }
            case 10:
                unloadNextGroup();
                drawLoading(this.canvasGraphics);
                break;
            case 11: {
                if (isKeyPressed(2563)) {
                    // Option selection wraps around through 0 to 2.
                    if (--helpPage < 0) {
                        helpPage = 2;
                    }
                } else if (isKeyPressed(3076)) {
                    if (++helpPage > 2) {
                        helpPage = 0;
                    }
                } else if (isKeyPressed(19)) {
                    // nextScreen 9999 starts a new game, 0 returns to the main menu, and any other
                    // value resumes the game with needsRedraw set.
                    if (nextScreen == 9999) {
                        setState(1, 129);
                        resetGame();
                        currentStage = 0;
                    } else if (nextScreen == 0) {
                        gameState = 1;
                    } else {
                        gameState = 2;
                        needsRedraw = true;
                    }
                    clearKeys();
                }
                Graphics g = canvasGraphics;
                screenGraphics.setColor(0);
                fillRect(g, 0, 0, 128, 128);
                // Page id 195 shows the option pages with a selector. Any other id shows the
                // version text built from text 328.
                String title = menuItems[selectedIndex] == 195 ? getString(195).toUpperCase() : getString(196).toUpperCase();
                fonts[0].setPalette(3);
                drawText(g, title, 64, 5, 36);
                String body;
                if (menuItems[selectedIndex] != 195) {
                    body = formatString(getString(328), new String[]{midlet.getAppProperty("MIDlet-Version")});
                } else {
                    body = getString(189 + helpPage);
                    fonts[0].setPalette(0);
                    drawText(g, new StringBuffer().append("< ").append(helpPage + 1).append(" >").toString(), 64,
                            118, 36);
                }
                fonts[0].setPalette(0);
                fonts[0].drawSubstring(g, body, 64, 64, 3, 0, body.length());
                break;
            }
            default:
                break;
        }
        // Soft keys are drawn only while no frame is being skipped and never under the blinking key
        // prompt.
        if (pauseFrames == 0 && pauseTimer == 0 && !waitingForKey) {
            setClip(this.canvasGraphics, 0, 0, 128, 128);
            if (!skippingScene) {
                // Pick and draw the soft key labels; -254 means none.
                Graphics g = this.canvasGraphics;
                // Both keys start as -254 (none) on every frame, so states not listed below show
                // no labels.
                setSoftKeys(-254, -254);
                if (gameState == 2) {
                    int leftKey = sceneSkippable ? 2 : 0;
                    if (gamePaused) {
                        if (dialogVisible && dialogTextId == 24) {
                            setSoftKeys(3, -254);
                        } else {
                            setSoftKeys(3, 1);
                        }
                    } else if ((screenId & 0x100) == 0 && (screenId & 0x200) == 0) {
                        if (screenId != 130 && screenId != 138) {
                            if (screenId == 137) {
                                setSoftKeys(3, -254);
                            } else if (screenId == 139) {
                                setSoftKeys(2, -254);
                            } else if (screenId == 131) {
                                if (messageType == 3) {
                                    setSoftKeys(2, -254);
                                } else if (messageType == 1) {
                                    setSoftKeys(leftKey, 1);
                                } else {
                                    setSoftKeys(leftKey, -254);
                                }
                            } else {
                                setSoftKeys(3, 1);
                            }
                        } else {
                            setSoftKeys(3, 1);
                        }
                    } else if (currentStage == 731) {
                        setSoftKeys(-254, -254);
                    } else if (!isLetterboxed() && hudVisible && screenId != 901 && screenId != 646 && screenId != 647) {
                        setSoftKeys(leftKey, 4);
                    } else {
                        setSoftKeys(leftKey, -254);
                    }
                } else if (gameState == 1) {
                    if (menuScreen == 1) {
                        setSoftKeys(3, 1);
                    } else if (dialogVisible) {
                        if (dialogTextId == 3) {
                            setSoftKeys(3, -254);
                        } else {
                            setSoftKeys(3, 1);
                        }
                    } else {
                        setSoftKeys(3, -254);
                    }
                } else if (gameState == 11) {
                    setSoftKeys(-254, 1);
                }
                if (leftSoftKey != -254) {
                    // In game with the alternate left key, left key 2 is drawn as text 623 instead
                    // of a sprite frame.
                    if (leftSoftKey == 2 && gameState == 2 && sceneSkippable) {
                        fonts[0].setPalette(3);
                        fonts[0].drawString(g, getString(623), 2, screenHeight - 1, 36, false);
                        fonts[0].setPalette(0);
                    } else {
                        // Sprite frames alternate: left labels use even frames (key * 2) and right
                        // labels use odd frames (key * 2 + 1).
                        hudSprite.paintFrame(g, leftSoftKey << 1, 0, screenHeight, 0, 0, 0);
                    }
                }
                if (rightSoftKey != -254) {
                    // A negative right key is made positive and returns without drawing in this
                    // frame. Since setSoftKeys runs every frame, this affects drawing only if
                    // setSoftKeys is given negative values.
                    if (rightSoftKey < 0) {
                        rightSoftKey = -rightSoftKey;
                        return;
                    }
                    hudSprite.paintFrame(g, (rightSoftKey << 1) + 1, screenWidth, screenHeight, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Leaves the waiting screen the way the constructor would have: the logo comes next.
     */
    private void leaveSplash(boolean byKey) {
        resetFlags();
        setState(3, 129);
    }

    /**
     * After a long time in game, replays the hero's idle animation from its start when it stands
     * still.
     */
    private void startIdleSequence(int action) {
        if (playerState.unit.action == action) {
            setUnitAction(playerState.unit, action);
        }
    }

    // Loading screen, menus and dialogs, sound, start-up, drawing helpers and the save records.

    /**
     * Starts the loading screen with the given number of steps.
     */
    private void startLoading(int totalSteps) {
        // This begins a new loading sequence: the step counter goes back to 0 and loadStepCount
        // holds the total number of steps. loadCommand = -1 means no completion command has been
        // recorded yet.
        loadStep = 0;
        loadCommand = -1;
        loadStepCount = totalSteps;
    }

    /**
     * Records the command to carry out when loading finishes.
     */
    private void setLoadCommand(int command) {
        this.loadCommand = command;
        // For command 193 the save file is read into saveBuffer right away, so the data is there
        // when loading finishes and drawLoading calls loadProgress().
        if (this.loadCommand == 193) {
            readRecordInto("residentevil.dat", saveBuffer);
        }
    }

    /**
     * Frees one group of sprites, chosen by the current loading step.
     */
    private void unloadNextGroup() {
        switch (loadStep) {
            case 0:
                for (int i = 0; i < 12; i++) {
                    unitSprites[i] = null;
                }
                break;
            case 1:
                heldItemSprites = null;
                break;
            case 2:
                for (int i = 0; i < 2; i++) {
                    heroSprites[i] = null;
                }
                break;
            case 3:
                for (int i = 0; i < 4; i++) {
                    interfaceSprites[i] = null;
                }
                break;
            case 6:
                tileSprite = null;
                break;
            default:
                break;
        }

        // The level is reset on every step, including steps that release nothing.
        Engine.setLevel(0);
        // Each call releases one sprite group, chosen by the current step, and then moves to the
        // next step. drawLoading reads that step to size the bar. Steps that have no case release
        // nothing but still count as progress.
        loadStep++;
    }

    /**
     * Draws the loading screen with its progress bar.
     */
    private void drawLoading(Graphics graphics) {
        // The progress bar is 80 px wide and grows in proportion to the current step (loadStep)
        // over the total steps (loadStepCount). For example 14 of 28 steps gives 40 px.
        // loadStepCount must not be 0 or this divides by zero, and the result is capped at 80 in
        // case loadStep runs past loadStepCount.
        int w = (80 * loadStep) / loadStepCount;
        if (w > 80) {
            w = 80;
        }
        screenGraphics.setColor(0x000000);
        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);

        screenGraphics.setColor(0xFFFFFF);
        drawRectangle(24, 112, 80, 6);
        screenGraphics.setColor(0x900000);
        // The fill is drawn one pixel inside the 80x6 outline, which is why the width is w - 1. At
        // step 0 the width comes out as -1, and a rectangle with negative width draws nothing.
        fillRect(screenGraphics, 25, 113, w - 1, 5);

        // Completion actions run only on the frame where the step count exactly equals the total.
        // Which action runs depends on the total: 28 for a new game or loading a save, 5 for
        // entering a stage, and 7 for other screen changes.
        if (loadStep == loadStepCount) {
            if (loadStepCount == 28) {
                // 192 and 193 are the commands stored by setLoadCommand before the loading started.
                if (loadCommand == 192) {
                    resetGame();
                } else if (loadCommand == 193 && loadProgress()) {
                    pause();
                }
            } else if (loadStepCount == 5) {
                gameState = 2;
                if (mapIndex != 3) {
                    saveExists = true;
                    saveOptions();
                    saveProgress();
                } else {
                    paused = false;
                    rebuildMap();
                    centerOnUnit(playerState.unit, true);
                }
            } else if (loadStepCount == 7) {
                if (pendingConfirm) {
                    nextScreen = 9999;
                    menuItems[selectedIndex] = 196;
                    setState(11, 0);
                    loadState();
                    pendingConfirm = false;
                } else {
                    setState(1, 129);
                    playSound(0);
                }
            }
        }
        fonts[0].setPalette(0);
        drawText(graphics, getString(222), centerX, 112 - glyphHeight - 10, 36);
    }

    private boolean isDemoMode(int type) {
        // This is a reference comparison (==), not a string comparison, so it is only true when
        // message is the same String object as the literal "/12".
        if (message == "/12" && (type == 0 || type == 1)) {
            return true;
        }
        return false;
    }

    private boolean isTrialMode(int type) {
        if (message == "/12" && (type == 0 || type == 1)) {
            return true;
        }
        return false;
    }

    /**
     * Sets up the menu items and puts the cursor on the first one. The x and anchor arguments are
     * not read: menuX is set to 64 and menuAnchor to 36.
     */
    private static void setMenuItems(int[] items, int x, int offset, int anchor) {
        menuItems = items;
        // The visible length is kept apart from items.length so that removeMenuItem can shrink the
        // list without reallocating the array. Entries past menuItemCount are left over and must
        // not be read.
        menuItemCount = items.length;
        menuTop = 0;
        selectedIndex = 0;
        menuX = 64;
        menuY = offset;
        menuAnchor = 36;
        // Keys are cleared so that the press which opened this menu is not also taken as a
        // selection on the new menu.
        clearKeys();
    }

    private void setScreen(int menuId) {
        menuScreen = menuId;
        switch (menuId) {
            case 0:
                setMenuItems(new int[]{192, 193, 197, 198, 11, 195, 196, 199}, 64, 45, 36);
                if (!saveExists) {
                    removeMenuItem(193);
                }
                // 197 and 198 are always removed from the main menu. 193 (Continue) is removed
                // above when saveExists is false, so the shown list depends on that flag.
                removeMenuItem(197);
                removeMenuItem(198);
                return;
            case 1:
                setMenuItems(new int[]{200}, 64, 45, 36);
                return;
            case 2:
                pauseMenuOpened = true;
                stopSound();
                setMenuItems(new int[]{9, 11, 14, 20, 21, 195, 22, 23}, 64, 10, 36);
                if (!saveExists) {
                    removeMenuItem(21);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The matching entry is removed by moving the later entries left by one. Only the first match
     * is removed. A code that is not in the list leaves the menu unchanged.
     */
    private static void removeMenuItem(int code) {
        for (int i = 0; i < menuItemCount; i++) {
            if (menuItems[i] == code) {
                for (int j = i; j < menuItemCount - 1; j++) {
                    menuItems[j] = menuItems[j + 1];
                }
                menuItemCount--;
                return;
            }
        }
    }

    /**
     * Handles input on a menu screen.
     */
    private void handleInput() {
        if (isKeyPressed(2049)) { // up
            if (selectedIndex > 0) {
                if (--selectedIndex < menuTop && menuTop > 0) {
                    menuTop--;
                }
            } else {
                // Moving up from the first item wraps to the last one and scrolls so that the
                // final 10 items are visible. For example, with 14 items menuTop becomes 4.
                menuTop = (menuItemCount > 10) ? (menuItemCount - 10) : 0;
                selectedIndex = menuItemCount - 1;
            }
        } else if (isKeyPressed(3586)) { // down
            if (selectedIndex < menuItemCount - 1) {
                // At most 10 rows are visible at once. Moving past row menuTop + 9 scrolls the
                // window down by one row.
                if (++selectedIndex > (10 + menuTop - 1)) {
                    menuTop++;
                }
            } else {
                // Moving down from the last item wraps back to the top.
                menuTop = 0;
                selectedIndex = 0;
            }
        }

        // Fire or select runs the selected item.
        if (isKeyPressed(2821) || isKeyPressed(18)) { // fire or select
            // The sound on/off items (11 and 200) do not play the select beep here. Their own case
            // plays it only after sound has been turned back on.
            if (menuItems[selectedIndex] != 200 && menuItems[selectedIndex] != 11) {
                playMenuSound(2); // the select beep, not for the sound on/off items
            }

            switch (menuItems[selectedIndex]) {
                case 9:
                    unpause();
                    return;
                case 11:
                case 200:
                    soundOn = !soundOn;
                    if (soundOn) {
                        if (gameState == 1) {
                            playMenuSound(2);
                            playSound(0); // background music
                        }
                        if (gameState == 2) {
                            playMenuSound(2);
                        }
                        return;
                    }
                    stopSound();
                    return;
                case 14:
                    // Switches the character, at most once a second.
                    if (stageState != 0 && stageState != 1 && mapIndex != 3) {
                        // The character can switch only while screenId is 384, and at least 1000
                        // ms must pass between switches, measured with clock. Holding the key
                        // cannot flip the character every frame.
                        if (screenId == 384 && clock - lastSwitchTime >= 1000L) {
                            lastSwitchTime = clock;
                            // The slot toggles between 1 and 2. Any value other than 1 switches to
                            // slot 1.
                            switchSide(activeSideId == 1 ? 2 : 1);
                        }
                    }
                    return;
                case 17:
                case 205:
                    // The assignment toggles autoAim and its new value is then tested. When it
                    // turns on while screenId is 901, screenId changes to 900.
                    if ((autoAim = !autoAim) && screenId == 901) {
                        screenId = 900;
                    }
                    return;
                case 20:
                    if (gameState == 2 && screenId == 384 && (queueState == 2 || stageState == 2) && mapIndex != 3 && playerState.unit.action == 0) {
                        if (saveExists) {
                            setDialog(1, 229, 224);
                            return;
                        }
                        saveGame();
                        return;
                    }
                    setDialog(0, 223, 225);
                    return;
                case 21:
                    hudVisible = true;
                    // falls through
                case 22:
                case 23:
                    setDialog(1, 223, 226);
                    return;
                case 192:
                    if (saveExists) {
                        setDialog(2, -1, 5);
                    } else {
                        setState(8, 0);
                        loadState();
                        setLoadCommand(192);
                    }
                    hudVisible = false;
                    return;
                case 193:
                    setState(8, 0);
                    loadState();
                    setLoadCommand(193);
                    hudVisible = true;
                    return;
                case 195:
                case 196:
                    // Records which screen opened this, so that state 11 knows where to return.
                    nextScreen = menuScreen;
                    setState(11, 0);
                    loadState();
                    return;
                case 199:
                    setDialog(2, -1, 4);
                    return;
                default:
                    break;
            }
            return;
        }

        // The back key.
        if (isKeyPressed(19)) {
            if (menuScreen == 2) {
                unpause();
            }
            if (menuScreen == 1) {
                setScreen(0);
                selectedIndex = 0;
                // Going back from screen 1 lands on entry 194 if the main menu contains it.
                // Otherwise the cursor stays on the first item.
                for (int i = 0; i < menuItemCount; i++) {
                    if (menuItems[i] == 194) {
                        selectedIndex = i;
                        return;
                    }
                }
            }
        }
    }

    private void drawMenu() {
        int currentY = menuY + 5;
        int firstItem = menuTop;
        // With 10 or more items the window shows menuTop..menuTop+9. With fewer items everything
        // is shown from menuTop onward.
        int maxItem = (menuItemCount < 10) ? menuItemCount : menuTop + 10;

        for (int i = firstItem; i < maxItem; i++) {
            if (i == selectedIndex) {
                fonts[0].setPalette(0);
            } else {
                fonts[0].setPalette(3);
            }

            int btnId = menuItems[i];
            // Settings entries (200, 205, 11, 14 and 17) are drawn as a label on the left and a
            // value on the right. All other entries are drawn as a single centred string.
            if (btnId != 200 && btnId != 205 && btnId != 11 && btnId != 14 && btnId != 17) {
                // plain entry
                if (btnId == 197) {
                    drawText(screenGraphics, getString(btnId), menuX - 5, currentY - (menuScreen == 2 ? 0 : 10), menuAnchor);
                } else {
                    drawText(screenGraphics, getString(btnId), menuX, currentY - (menuScreen == 2 ? 0 : 10), menuAnchor);
                }
            } else {
                // settings entry: label on the left, value on the right
                drawText(screenGraphics, getString(btnId), menuX - (menuScreen == 2 ? 50 : 25), currentY - (menuScreen == 2 ? 0 : 10), 20);

                // The label and value columns are 50 px from menuX on the pause screen (2) and 25
                // px from it on the other screens.
                int x = menuX + (menuScreen == 2 ? 50 : 25);
                int y = currentY - (menuScreen == 2 ? 0 : 10);
                int valueId = 0;
                // 205 and 17 fall into the default case and show string 0 as their value.
                switch (btnId) {
                    case 11:
                    case 200:
                        valueId = soundOn ? 212 : 213;
                        break;
                    case 14:
                        valueId = activeSideId == 1 ? 15 : 16;
                        break;
                    default:
                        break;
                }
                drawText(screenGraphics, getString(valueId), x, y, 68);
            }

            currentY += 12;
        }
        fonts[0].setPalette(0);
    }

    final void setDialog(int type, int titleId, int textId) {
        dialogType = type;
        dialogTitleId = titleId;
        dialogTextId = textId;
        // Dialogs open with the right choice (1) selected. Dialog 24 is the exception and opens
        // with the left choice (0).
        dialogChoice = 1;
        dialogVisible = true;
        needsRedraw = true;

        if (dialogTextId == 24) {
            dialogChoice = 0;
        }
    }

    /// Handles the keys while a dialog is shown.
    private void handleDialogInput() {
        // Left selects the left choice.
        if (isKeyPressed(2563)) {
            dialogChoice = 0;
            return;
        }

        // Right selects the right choice.
        if (isKeyPressed(3076)) {
            dialogChoice = 1;
            return;
        }

        // Only fire or select confirms the dialog. The back key closes it without an action,
        // except for dialogs 3 and 24, which must be answered.
        if (!isKeyPressed(2821) && !isKeyPressed(18)) {
            if (isKeyPressed(19) && dialogTextId != 3 && dialogTextId != 24) {
                dialogVisible = false;
            }
            return;
        }

        // Confirmed: the dialog closes and the selected choice is carried out.
        dialogVisible = false;
        playMenuSound(2);
        // The selected menu entry is read to decide the action for dialogs that were opened from a
        // menu item (21, 22 and 23).
        int opt = menuItems[selectedIndex];
        if (dialogChoice == 0) {
            if (dialogTextId == 3) {
                soundOn = true;
                waitingForKey = true;
                playSound(0);
            } else if (dialogTextId == 5) {
                mapIndex = 0;
                hasMap = false;
                hasKey = false;
                saveExists = false;
                saveOptions();
                setState(8, 0);
                loadState();
                setLoadCommand(192);
            } else if (dialogTextId == 24) {
                if (saveExists) {
                    if (!loadProgress()) {
                        unpause();
                    }
                } else {
                    unpause();
                    resetGame();
                }
                stageState = 2;
                currentStage = 0;
            } else if (dialogTextId == 224) {
                saveGame();
            } else if (opt == 21) {
                if (!loadProgress()) {
                    unpause();
                }
                setDialog(0, 232, 233);
            } else if (opt == 22) {
                setState(10, 0);
                unpause();
            } else if (opt == 23 || dialogTextId == 4) {
                quitGame(true);
            }
        } else {
            if (dialogTextId == 24) {
                setState(10, 0);
                unpause();
                stageState = 2;
                currentStage = 0;
            }
            if (dialogTextId == 3) {
                waitingForKey = true;
            }
        }
        clearKeys();
    }

    private void drawDialog() {
        if (dialogType == 2) {
            // full-screen dialog
            screenGraphics.setColor(0x000000);
            fillRect(screenGraphics, 0, 0, 128, 128);
            drawWrappedText(screenGraphics, getString(dialogTextId), 0, 64, 48, 0, 0, 128, 128, 36);

            if (dialogChoice == 0) {
                fonts[0].setPalette(0);
                drawText(screenGraphics, getString(1), 32, 98, 36);
                fonts[0].setPalette(1);
                drawText(screenGraphics, getString(2), 96, 98, 36);
            } else {
                fonts[0].setPalette(1);
                drawText(screenGraphics, getString(1), 32, 98, 36);
                fonts[0].setPalette(0);
                drawText(screenGraphics, getString(2), 96, 98, 36);
            }
        } else {
            // framed dialog with a title and text
            drawFrame(screenGraphics, 10, 25, 108, 78, 6);
            screenGraphics.setColor(543826);
            drawLine(screenGraphics, 11, 41, 116, 41);
            fonts[0].setPalette(0);
            drawText(screenGraphics, getString(dialogTitleId), 64, 28, 36);
            fonts[0].setPalette(3);
            drawWrappedText(screenGraphics, getString(dialogTextId), 0, 14, 43, 14, 41, 112, 99, 20);

            if (dialogType == 0) {
                fonts[0].setPalette(0);
                drawText(screenGraphics, getString(227), 64, 88, 36);
            } else {
                int option1 = 227;
                int option2 = 228;
                if (dialogTextId == 24) {
                    option1 = 1;
                    option2 = 2;
                }
                if (dialogChoice == 0) {
                    fonts[0].setPalette(0);
                    drawText(screenGraphics, getString(option1), 15, 88, 20);
                    fonts[0].setPalette(3);
                    drawText(screenGraphics, getString(option2), 113, 88, 68);
                } else {
                    fonts[0].setPalette(3);
                    drawText(screenGraphics, getString(option1), 15, 88, 20);
                    fonts[0].setPalette(0);
                    drawText(screenGraphics, getString(option2), 113, 88, 68);
                }
            }
        }
        fonts[0].setPalette(0);
    }

    private void saveGame() {
        saveExists = true;
        saveOptions();
        saveProgress();
        setDialog(0, 230, 231);
    }

    /**
     * Plays a sound with menuSoundFlag set to 1 during the call.
     */
    final void playMenuSound(int index) {
        // menuSoundFlag stays at 1 only while playSound runs. Nothing reads it, so this plays the
        // same as playSound.
        menuSoundFlag = 1;
        playSound(index);
        menuSoundFlag = 0;
    }

    /**
     * Plays a sound effect if sound is on.
     */
    static void playSound(int index) {
        // Sound plays only when soundOn is set, the game is not in state 9, and skippingScene (a
        // scripted scene being skipped) is not set. Any sound already playing is stopped first.
        if (soundOn && gameState != 9 && !skippingScene) {
            stopSound();
            if (index >= 0 && index < soundCount && sounds[index] != null) {
                try {
                    // stopSound() has just set currentSound to null, so this assignment normally
                    // takes effect.
                    if (currentSound == null) {
                        currentSound = sounds[index];
                    }
                    currentSound.play(1);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stops the current sound.
     */
    private static void stopSound() {
        try {
            // When currentSound is null the call throws. The exception is caught, so stopping with
            // nothing playing does nothing.
            currentSound.stop();
            currentSound = null;
        } catch (Exception e) {
        }
    }

    /**
     * Loads the 7 sound effects from the data file "/2".
     */
    private void loadSounds() {
        loadDataFile("/2");

        int i = 0;
        try {
            for (; i < 7; i++) {
                byte[] data = readChunk(i);
                // A slot is filled only when it is inside soundCount, still empty and has data. A
                // slot that is already loaded is never replaced.
                if (i >= 0 && i < soundCount && sounds[i] == null && data != null && data.length > 0) {
                    try {
                        sounds[i] = new Sound(data, 1);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }

        closeStreams();
    }

    /**
     * Sets up the key maps, the data arrays, the font, the sounds and the options.
     */
    public GameCanvas(Object owner, Object display) {
        instance = this;
        threadState = -1;
        repainting = true;

        midlet = (MIDlet) owner;
        GameCanvas.display = (Display) display;

        applyFullScreen();

        directionKeyMap = new Hashtable();
        keyMap = new Hashtable();
        // Keys 0..9, * and # and the two soft keys (-6 and -7) are mapped to internal key indices.
        // The soft keys map to 18 and 19, which the menus use as select and back.
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));

        // Negative codes -1..-5 are the directional keys and fire, kept in a separate map.
        directionKeyMap.put(new Integer(-5), new Integer(5));
        directionKeyMap.put(new Integer(-1), new Integer(1));
        directionKeyMap.put(new Integer(-2), new Integer(2));
        directionKeyMap.put(new Integer(-3), new Integer(3));
        directionKeyMap.put(new Integer(-4), new Integer(4));

        lastPaintTime = System.currentTimeMillis();
        lastFrameMs = lastPaintTime;

        pressedOnly = false;

        Runtime.getRuntime();

        random = new Random();

        sideA = new PlayerState(this);
        sideB = new PlayerState(this);

        switchingChar = false;

        levelVisited = new boolean[4];
        drawOrder = new short[150];
        drawType = new byte[150];

        eventQueue = new GameEvent[20];
        stageEvent = new GameEvent(this);

        objectFlipped = new boolean[184];

        baseCells = new byte[72][50];
        cells = new byte[72][50];

        codeBuffer = new StringBuffer(256);

        keyIds = new byte[3];

        markX = 0;
        markY = 0;
        markRise = 0;
        hitQuality = 0;
        markFrame = 0;
        partialBandStart = 0;
        fullBandStart = 0;
        fullBandEnd = 0;
        overrunStart = 0;
        partialBandEnd = 0;
        animFrames = null;
        markReady = false;
        pauseFrames = 0;
        pauseTimer = 0;

        mapKey(false, 50, 8);
        mapKey(false, 52, 10);
        mapKey(false, 54, 12);
        mapKey(false, 56, 14);
        mapKey(false, 53, 11);

        app = (GloftRESE) owner;

        controller = new Controller(this);

        hidden = false;
        gamePaused = false;

        clock = System.currentTimeMillis();

        setFullScreenMode(true);

        screenWidth = 128;
        screenHeight = 128;

        String currentLanguage = "/EN";

        clearStringCache();
        loadDataFile(currentLanguage);
        seekBlock(0);
        readStringTable(dataStream);
        closeStreams();
        buildStringCache();

        new Controller(this);

        System.gc();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;

        gameState = 0;
        currentArea = 0;
        mapIndex = 0;
        clearKeys();
        delay = 20;
        frameDelta = 20;

        stateChanged = false;
        levelRedraw = false;
        needsRedraw = false;
        hintsOn = true;
        gamePaused = false;

        scrollX = 0;
        scrollY = 0;

        viewWidth = (short) screenWidth;
        viewHeight = (short) screenHeight;
        // The size set is chosen by the screen width.
        if (viewWidth > 230) {
            fontIndex = 0;
        } else {
            fontIndex = 1;
        }
        codeCellWidth = GameData.codeCellWidths[fontIndex];
        glyphHeight = GameData.offsets[fontIndex];

        cursorIndex = 0;

        canvasGraphics = screenGraphics;

        readResource("/6", 0);

        saveBuffer = new byte[2048];

        loadSounds();

        loadDataFile("/1");
        fonts[0] = loadSprite(0, false, false);
        seekBlock(2);
        lastReadSize = 0;
        Object fontData = readObject(dataStream);
        totalBytesRead += lastReadSize;
        fonts[0].load((short[]) fontData);
        fonts[0].setPalette(0);
        closeStreams();

        loadDataFile("/6");
        hudSprite = loadSprite(4, true, true);
        Engine.init(screenWidth, screenHeight, 18, 9);
        engineSprite = loadSprite(5, false, false);
        new Engine(engineSprite, 0, 0);
        engine = new Engine(engineSprite, 0, 0);
        closeStreams();

        playerState = sideA;
        otherSide = sideB;

        hintsOn = true;

        boolean optionsReady;
        // When there is no valid options file, one is written from the current defaults. Otherwise
        // byte 0 is autoAim, byte 1 is saveExists, byte 2 is autoSlide and byte 3 is hintsOn.
        if (!readRecordInto("options.dat", saveBuffer)) {
            optionsReady = saveOptions();
        } else {
            saveExists = saveBuffer[1] == 1;
            autoAim = saveBuffer[0] == 1;
            autoSlide = saveBuffer[2] == 1;
            hintsOn = saveBuffer[3] != 0;
            optionsReady = true;
        }

        // The game moves to state 3 only if the options were read or created and can be saved now.
        if (optionsReady && saveOptions()) {
            resetFlags();
            setState(3, 129);
        }
    }

    private void quitGame(boolean resetEditor) {
        saveOptions();
        stopSound();
        threadState = -1;
    }

    /** True while the phone has the game paused. */
    private static boolean isInterrupted() {
        return pausedFlag;
    }

    /**
     * Whether the game is in play (not on one of the special screens).
     */
    private static boolean isInGameplay() {
        // While the phone has the game paused and the scripted scene can be skipped
        // (sceneSkippable), the game never counts as being in gameplay.
        if (isInterrupted() && sceneSkippable) {
            return false;
        }
        if (gameState == 2 && screenId != 138 && screenId != 130 && screenId != 137
                && (screenId != 131 || messageType != 3) && currentStage != 731) {
            return true;
        }
        return false;
    }

    /**
     * Checks a key; a code can combine two keys (low byte and high byte).
     */
    private boolean isKeyPressed(int code) {
        // A code can hold two keys, one in the low byte and one in the high byte. For example 2049
        // (0x0801) checks key 1 or key 8, and a plain code below 256 checks a single key.
        int low = code & 0xFF;
        // The arithmetic shift keeps the sign, so a negative code gives a negative high part. That
        // fails the high > 0 test and falls through to a check of the low byte only.
        int high = code >> 8;
        if (high > 0) {
            // pressedOnly switches the test from key held to key gone down in this frame, for both
            // the single-key and the two-key case.
            if (pressedOnly) {
                return isSingleKeyPressed(low) || isSingleKeyPressed(high);
            }
            return isKeyDown(low) || isKeyDown(high);
        }
        if (pressedOnly) {
            return isSingleKeyPressed(low);
        }
        return isKeyDown(low);
    }

    private int nextRandomByte() {
        // Only the low 8 bits are kept, so the value is always in the range 0..255.
        return random.nextInt() & 0xFF;
    }

    private int nextRandomInt() {
        // Four random bytes are packed into one 32-bit int, for example 0x12, 0x34, 0x56, 0x78
        // give 0x12345678. abs() is applied afterwards, so the result is usually non-negative but
        // can still be Integer.MIN_VALUE when the bytes are 0x80, 0, 0, 0.
        return abs((nextRandomByte() << 24) | (nextRandomByte() << 16) | (nextRandomByte() << 8) | nextRandomByte());
    }

    /**
     * Draws a 1-pixel line between two points.
     */
    private static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Draws a thin (1 px) rectangle outline.
     */
    private static void strokeRect(Graphics g, int x, int y, int w, int h) {
        // Graphics.drawRect covers w + 1 by h + 1 pixels, so 1 is subtracted to make the outline
        // exactly w by h.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Draws a filled rectangle.
     */
    private static void fillRect2(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /**
     * Sets the colour from a 24-bit RGB value.
     */
    private void setColorRgb(Graphics g, int hex) {
        int blue = hex & 0xFF;
        int green = (hex >> 8) & 0xFF;
        int red = (hex >> 16) & 0xFF;
        g.setColor(red, green, blue);
    }

    /**
     * Absolute value without a branch.
     */
    private static int abs(int n) {
        // Branch-free absolute value: n >> 31 is 0 for non-negative n and -1 for negative n, so -5
        // becomes (~-5) + 1 = 5. Integer.MIN_VALUE has no positive counterpart and comes back
        // unchanged as a negative number.
        return (n ^ (n >> 31)) - (n >> 31);
    }


  /**
   * Draws one map tile; bit 0 of flags draws the frame mirrored
   */
  private void drawTile(Graphics g, int tileId, int x, int y, int offsetX, int offsetY, int flags)
  {
    // Tiles 9..88 map to frames 0..79. Tiles 89..108 are shifted by floorFrameBase, and tiles
    // 109..138 by floorFrameBase plus wallFrameOffset. Ids outside these ranges draw nothing.
    boolean mirror = (flags & 0x1) != 0;
    if ((tileId >= 9) && (tileId < 89)) {
      if (!mirror) {
        tileSprite.paintFrame(g, tileId - 9, x - offsetX, y - offsetY, 0, 0, 0);
      } else {
        // When mirrored, x is moved right by the frame width, so the flipped frame covers the same
        // cells.
        tileSprite.paintFrame(g, tileId - 9, x - offsetX + tileSprite.getFrameWidth(tileId - 9), y - offsetY, 1, 0, 0);
      }
    }
    else if ((tileId >= 89) && (tileId < 109)) {
      if (!mirror) {
        tileSprite.paintFrame(g, tileId - 89 + floorFrameBase, x - offsetX, y - offsetY, 0, 0, 0);
      } else {
        tileSprite.paintFrame(g, tileId - 89 + floorFrameBase, x - offsetX + tileSprite.getFrameWidth(tileId - 89 + floorFrameBase), y - offsetY, 1, 0, 0);
      }
    }
    else if ((tileId >= 109) && (tileId < 139))
      if (!mirror)
        tileSprite.paintFrame(g, tileId - 109 + floorFrameBase + wallFrameOffset, x - offsetX, y - offsetY, 0, 0, 0);
      else
        tileSprite.paintFrame(g, tileId - 109 + floorFrameBase + wallFrameOffset, x - offsetX + tileSprite.getFrameWidth(tileId - 109 + floorFrameBase + wallFrameOffset), y - offsetY, 1, 0, 0);
  }

  private static int drawText(Graphics g, String text, int x, int y, int anchor)
  {
    int spriteAnchor = 0;
    Sprite f = fonts[0];

    // Measuring sets Sprite.textWidth, which the return value relies on.
    f.measureText(text, null);

    // The caller's anchor bits 0x20, 0x40 and 0x10 are turned into the sprite's own flags 1, 8 and
    // 4.
    if ((anchor & 0x20) != 0) {
      spriteAnchor = 1;
    }

    if ((anchor & 0x40) != 0) {
      spriteAnchor |= 8;
    }

    if ((anchor & 0x10) != 0) {
      spriteAnchor |= 4;
    }

    f.drawString(g, text, x, y, spriteAnchor, true);

    return x + Sprite.textWidth;
  }

  /**
   * Draw wrapped text in a clipped area
   * <p>
   *
   * @param g Graphics object to use
   * @param text drawn text
   * @param reserved ignored
   * @param startX x coordinate where the first line will be displayed
   * @param startY y coordinate where the first line will be displayed
   * @param clipLeft left edge of the clip area
   * @param clipTop top edge of the clip area
   * @param clipRight right edge of the clip area (also bounds the line width)
   * @param clipBottom bottom edge of the clip area
   * @param anchor anchor points for text alignment
   *
   * @return the amount of vertical space dedicated to the text
   */
  private static int drawWrappedText(Graphics g, String text, int reserved, int startX, int startY, int clipLeft, int clipTop, int clipRight, int clipBottom, int anchor)
  {
    // save the previous clip
    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();

    // set the new clipping area
    setClip(g, clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);

    int spriteAnchor = 0;

    if ((anchor & 0x20) != 0) {
      spriteAnchor = 1;
    }

    if ((anchor & 0x40) != 0) {
      spriteAnchor |= 8;
    }

    if ((anchor & 0x10) != 0) {
      spriteAnchor |= 4;
    }

    Sprite f = fonts[0];
    // Lines are wrapped to the clip width. lines[0] holds the line count.
    short[] lines = f.wrapText(text, clipRight - clipLeft, false);

    fonts[0].drawWrapped(g, text, lines, startX, startY, 0, -1, spriteAnchor, -1);

    // Calculates the height of the entire (clipped) text block
    int result = startY + (fonts[0].getLineHeight() + 1) * lines[0];

    // restore the clip
    setClip(g, oldClipX, oldClipY, oldClipWidth, oldClipHeight);

    // return vertical size
    return result - startY;
  }

  private static boolean fileExists(String recordName)
  {
    // Any exception during the read counts as the record not existing.
    try {
      if (readRecord(recordName) != null)
        return true;
    }
    catch (Exception e)
    {
      return false;
    }

    return false;
  }

  private static boolean writeFile(String recordName, byte[] buffer)
  {
    try
    {
      writeRecord(recordName, buffer, 0, buffer.length);
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }

  private static boolean readRecordInto(String recordName, byte[] buffer)
  {
    try
    {
      byte[] content = readRecord(recordName);

      // Exactly buffer.length bytes are copied. A shorter record throws, and the data is then
      // reported as not valid.
      System.arraycopy(content, 0, buffer, 0, buffer.length);
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }

  /**
   * Copies one record into another through the file buffer
   */
  private boolean copyRecord(String sourceName, String targetName, int size)
  {
    // The target is only written after the source has been read completely into the file buffer.
    if (!fileExists(sourceName)) return false;

    if (!readRecordInto(sourceName, this.saveBuffer)) return false;

    if (!writeFile(targetName, this.saveBuffer)) return false;

    return true;
  }

  private boolean saveLevelRecord(boolean backup)
  {
    String recordName;
    if (backup)
    {
      recordName = GameData.BACKUP_RECORDS[this.mapIndex];
    }
    else
      recordName = GameData.SAVE_RECORDS[this.mapIndex];
    int i;
    int j;
    int pos = 0;

    // Units 2 to 24 each take eight bytes, 23 * 8 = 184 in all. These are followed by one byte per
    // door plus one per door part, and then one per level event. loadLevelRecord reads the same
    // layout in the same order.
    for (i = 2; i < 25; i++) {
      // Inactive units still fill their eight bytes, so every unit slot keeps a fixed offset.
      this.saveBuffer[(pos++)] = (this.units[i].active ? (byte)1 : 0);
      this.saveBuffer[(pos++)] = this.units[i].kind;
      this.saveBuffer[(pos++)] = this.units[i].tileX;
      this.saveBuffer[(pos++)] = this.units[i].tileY;
      this.saveBuffer[(pos++)] = this.units[i].facing;
      this.saveBuffer[(pos++)] = this.units[i].action;
      this.saveBuffer[(pos++)] = this.units[i].heldItem;
      this.saveBuffer[(pos++)] = this.units[i].energy;
    }

    for (i = 0; i < this.markerCount; i++) {
      this.saveBuffer[(pos++)] = (this.markers[i].visible ? (byte)1 : 0);
      for (j = 0; j < this.markers[i].partCount; j++)
      {
        this.saveBuffer[(pos++)] = (this.markers[i].parts[j].open ? (byte)1 : 0);
      }
    }

    for (i = 0; i < this.levelEventCount; i++)
    {
      this.saveBuffer[(pos++)] = (this.levelEvents[i].triggered ? (byte)1 : 0);
    }

    return writeFile(recordName, this.saveBuffer);
  }

  /**
   * Assumes mapIndex is set to the level to load
   */
  private boolean loadLevelRecord(boolean backup)
  {
    String recordName;
    if (backup)
    {
      recordName = GameData.BACKUP_RECORDS[this.mapIndex];
    }
    else
      recordName = GameData.SAVE_RECORDS[this.mapIndex];
    int i;
    int j;
    int pos;
    // When the record cannot be read into the buffer, the current state is written out as a new
    // record and that write's result is returned.
    if (!readRecordInto(recordName, this.saveBuffer)) return saveLevelRecord(backup);

    pos = 0;

    for (i = 2; i < 25; i++) {
      // Only slots flagged active are allocated. The pos += 8 below still skips the slot either
      // way.
      if (this.saveBuffer[pos] != 0) {
        Unit unit = allocUnit(this.saveBuffer[(pos + 1)], this.saveBuffer[(pos + 2)], this.saveBuffer[(pos + 3)], this.saveBuffer[(pos + 4)]);
        setUnitAction(unit, this.saveBuffer[(pos + 5)]);
        unit.heldItem = this.saveBuffer[(pos + 6)];

        // Energy is applied as the difference from the unit's start energy, just as in
        // loadProgress.
        int energy = this.saveBuffer[(pos + 7)] - unit.maxEnergy;
        changeActorEnergy(unit, energy, true);

        // Type 3 and type 5 units are also kept in their own fields while they are loaded.
        if (unit.kind == 3) {
          this.bonusActor = unit;
        } else if (unit.kind == 5) {
          this.itemUnit = unit;
        }
      }

      pos += 8;
    }

    for (i = 0; i < this.markerCount; i++) {
      this.markers[i].visible = (this.saveBuffer[(pos++)] != 0);

      for (j = 0; j < this.markers[i].partCount; j++) {
        this.markers[i].parts[j].open = (this.saveBuffer[(pos++)] != 0);
      }
    }

    for (i = 0; i < this.levelEventCount; i++) {
      this.levelEvents[i].triggered = (this.saveBuffer[(pos++)] != 0);
    }

    return true;
  }

  /**
   * Saves the progress record, restores the game records of the other levels
   * from their backups and then saves the game record of the current level.
   *
   * Returns false if the progress record cannot be written, otherwise the result of saving the
   * game record; a failed restore from a backup is not reported.
   */
  private boolean saveProgress()
  {
    try
    {
      //
      // save the progress record
      int pos = 0;

      // The progress record layout here must match the read order in loadProgress byte for byte.
      this.saveBuffer[(pos++)] = this.mapIndex;
      this.saveBuffer[(pos++)] = (this.codeAccepted ? (byte)1 : 0);

      for (int i = 0; i < 4; i++) this.saveBuffer[(pos++)] = (this.levelVisited[i] ? (byte)1 : 0);

      this.saveBuffer[(pos++)] = (byte)(this.hasKey ? 1 : 0);
      this.saveBuffer[(pos++)] = (byte)(this.hasMap ? 1 : 0);

      this.saveBuffer[(pos++)] = this.keyIds[0];
      this.saveBuffer[(pos++)] = this.keyIds[1];
      this.saveBuffer[(pos++)] = this.keyIds[2];

      this.saveBuffer[(pos++)] = (byte)(this.hasItem ? 1 : 0);
      this.saveBuffer[(pos++)] = (byte)(this.hasMagnum ? 1 : 0);
      this.saveBuffer[(pos++)] = (byte)(this.hasShotgun ? 1 : 0);
      this.saveBuffer[(pos++)] = (byte)(this.hasKnife ? 1 : 0);
      this.saveBuffer[(pos++)] = (byte)(this.hasLighter ? 1 : 0);
      this.saveBuffer[(pos++)] = (byte)(this.hasInk ? 1 : 0);

      this.saveBuffer[(pos++)] = this.weaponId;
      this.saveBuffer[(pos++)] = this.ammo;
      this.saveBuffer[(pos++)] = this.herbs;
      this.saveBuffer[(pos++)] = this.greenHerb;
      this.saveBuffer[(pos++)] = this.redHerb;
      this.saveBuffer[(pos++)] = this.bullets;
      this.saveBuffer[(pos++)] = this.arrows;
      this.saveBuffer[(pos++)] = this.sprays;
      this.saveBuffer[(pos++)] = this.inkRibbons;

      this.saveBuffer[(pos++)] = this.activeSideId;

      this.saveBuffer[(pos++)] = this.sideA.unit.kind;
      this.saveBuffer[(pos++)] = this.sideA.unit.tileX;
      this.saveBuffer[(pos++)] = this.sideA.unit.tileY;
      this.saveBuffer[(pos++)] = this.sideA.unit.facing;
      this.saveBuffer[(pos++)] = this.sideA.unit.action;
      this.saveBuffer[(pos++)] = this.sideA.unit.heldItem;
      this.saveBuffer[(pos++)] = this.sideA.unit.energy;

      this.saveBuffer[(pos++)] = this.sideA.progress;
      this.saveBuffer[(pos++)] = this.sideA.weaponKind;
      this.saveBuffer[(pos++)] = this.sideA.index;
      this.saveBuffer[(pos++)] = this.sideA.mapIndex;

      for (int i = 0; i < this.sideA.slotCount; i++) this.saveBuffer[(pos++)] = (this.sideA.slots[i].owned ? (byte)1 : 0);

      for (int i = 0; i < 6; i++) this.saveBuffer[(pos++)] = this.sideA.counts[i];

      this.saveBuffer[(pos++)] = this.sideB.unit.kind;
      this.saveBuffer[(pos++)] = this.sideB.unit.tileX;
      this.saveBuffer[(pos++)] = this.sideB.unit.tileY;
      this.saveBuffer[(pos++)] = this.sideB.unit.facing;
      this.saveBuffer[(pos++)] = this.sideB.unit.action;
      this.saveBuffer[(pos++)] = this.sideB.unit.heldItem;
      this.saveBuffer[(pos++)] = this.sideB.unit.energy;

      this.saveBuffer[(pos++)] = this.sideB.progress;
      this.saveBuffer[(pos++)] = this.sideB.weaponKind;
      this.saveBuffer[(pos++)] = this.sideB.index;
      this.saveBuffer[(pos++)] = this.sideB.mapIndex;

      for (int i = 0; i < this.sideB.slotCount; i++) this.saveBuffer[(pos++)] = (this.sideB.slots[i].owned ? (byte)1 : 0);

      for (int i = 0; i < 6; i++) this.saveBuffer[(pos++)] = this.sideB.counts[i];

      this.saveBuffer[(pos++)] = this.herbMix;

      // Hours and minutes are cut to one byte each, so only -128..127 survives a reload.
      this.saveBuffer[(pos++)] = ((byte)this.hours);
      this.saveBuffer[(pos++)] = ((byte)this.minutes);

      // Each of these counters keeps only its low 16 bits, high byte first. For example, 1000 is
      // written as 3 and 232.
      this.saveBuffer[(pos++)] = ((byte)(this.minuteMillis >>> 8));
      this.saveBuffer[(pos++)] = ((byte)this.minuteMillis);

      this.saveBuffer[(pos++)] = ((byte)(this.shots >>> 8));
      this.saveBuffer[(pos++)] = ((byte)this.shots);

      this.saveBuffer[(pos++)] = ((byte)(this.hits >>> 8));
      this.saveBuffer[(pos++)] = ((byte)this.hits);

      this.saveBuffer[(pos++)] = ((byte)(this.failures >>> 8));
      this.saveBuffer[(pos++)] = ((byte)this.failures);

      this.saveBuffer[(pos++)] = ((byte)(this.fullHits >>> 8));
      // No increment follows the last byte, which matches the final read in loadProgress.
      this.saveBuffer[pos] = ((byte)this.fullHits);

      // save progress record data
      if (!writeFile("residentevil.dat", this.saveBuffer)) return false;

      //
      // restore the game records of the other levels from their backups
      for (int i = 0; i < 4; i++) {
        // Every level except the current one (mapIndex) gets its save record replaced by its
        // backup. The current level is written by saveLevelRecord below.
        if (i != this.mapIndex)
          copyRecord(GameData.BACKUP_RECORDS[i], GameData.SAVE_RECORDS[i], 2048);
      }
    }
    catch (Exception e)
    {
      // Exceptions are swallowed here, so the game record of the current level is still saved.
      e.getMessage();
    }

    return saveLevelRecord(false);
  }

  private boolean loadProgress()
  {
    // Any failure to read the progress record, including one shorter than the file buffer, starts
    // a fresh game, so a missing or truncated file never leaves half-loaded state.
    if (!readRecordInto("residentevil.dat", this.saveBuffer))
    {
      resetGame();

      return false;
    }

    int pos = 0;

    // Fields are read back in exactly the order saveProgress writes them. Any field added, removed
    // or reordered there must change here too, or every later value shifts.
    this.mapIndex = this.saveBuffer[(pos++)];
    this.codeAccepted = (this.saveBuffer[(pos++)] != 0);

    for (int i = 0; i < 4; i++) this.levelVisited[i] = (this.saveBuffer[(pos++)] != 0);

    if (this.saveBuffer[(pos++)] == 1)
    {
      this.hasKey = true;
    }
    else this.hasKey = false;

    if (this.saveBuffer[(pos++)] == 1)
    {
      this.hasMap = true;
    }
    else this.hasMap = false;

    this.keyIds[0] = this.saveBuffer[(pos++)];
    this.keyIds[1] = this.saveBuffer[(pos++)];
    this.keyIds[2] = this.saveBuffer[(pos++)];

    if (this.saveBuffer[(pos++)] == 1)
    {
      this.hasItem = true;
    }
    else this.hasItem = false;
    if (this.saveBuffer[(pos++)] == 1)
    {
      this.hasMagnum = true;
    }
    else this.hasMagnum = false;
    if (this.saveBuffer[(pos++)] == 1)
    {
      this.hasShotgun = true;
    }
    else this.hasShotgun = false;
    if (this.saveBuffer[(pos++)] == 1)
    {
      this.hasKnife = true;
    }
    else this.hasKnife = false;
    if (this.saveBuffer[(pos++)] == 1)
    {
      this.hasLighter = true;
    }
    else this.hasLighter = false;
    if (this.saveBuffer[(pos++)] == 1)
    {
      this.hasInk = true;
    }
    else this.hasInk = false;

    this.weaponId = this.saveBuffer[(pos++)];
    this.ammo = this.saveBuffer[(pos++)];
    this.herbs = this.saveBuffer[(pos++)];
    this.greenHerb = this.saveBuffer[(pos++)];
    this.redHerb = this.saveBuffer[(pos++)];
    this.bullets = this.saveBuffer[(pos++)];
    this.arrows = this.saveBuffer[(pos++)];
    this.sprays = this.saveBuffer[(pos++)];
    this.inkRibbons = this.saveBuffer[(pos++)];

    // The state is set up and loaded before the side units are allocated from the record, so the
    // allocations below land on a prepared board.
    setState(2, 384);
    loadState();

    this.activeSideId = this.saveBuffer[(pos++)];

    // Each side unit takes seven bytes: kind, tileX, tileY and direction (facing) go to
    // allocUnit, followed by action, heldItem and energy. That is why pos moves by 7
    // afterwards.
    allocUnit(this.saveBuffer[pos], this.saveBuffer[(pos + 1)], this.saveBuffer[(pos + 2)], this.saveBuffer[(pos + 3)]);
    setUnitAction(this.sideA.unit, this.saveBuffer[(pos + 4)]);
    this.sideA.unit.heldItem = this.saveBuffer[(pos + 5)];

    // Energy is stored as an absolute value but applied as a change from the unit's start energy.
    // For example, a stored 12 with a start energy of 20 applies -8.
    int energy = this.saveBuffer[(pos + 6)] - this.sideA.unit.maxEnergy;
    changeActorEnergy(this.sideA.unit, energy, false);

    pos += 7;

    this.sideA.progress = this.saveBuffer[(pos++)];
    this.sideA.weaponKind = this.saveBuffer[(pos++)];
    this.sideA.index = this.saveBuffer[(pos++)];
    this.sideA.mapIndex = this.saveBuffer[(pos++)];

    // The owned count is not in the record: it is counted again from the flags.
    this.sideA.ownedCount = 0;
    for (int i = 0; i < this.sideA.slotCount; i++) if (this.sideA.slots[i].owned = (this.saveBuffer[(pos++)] != 0)) this.sideA.ownedCount++;

    for (int i = 0; i < 6; i++) this.sideA.counts[i] = this.saveBuffer[(pos++)];

    allocUnit(this.saveBuffer[pos], this.saveBuffer[(pos + 1)], this.saveBuffer[(pos + 2)], this.saveBuffer[(pos + 3)]);
    setUnitAction(this.sideB.unit, this.saveBuffer[(pos + 4)]);
    this.sideB.unit.heldItem = this.saveBuffer[(pos + 5)];

    energy = this.saveBuffer[(pos + 6)] - this.sideB.unit.maxEnergy;
    changeActorEnergy(this.sideB.unit, energy, false);

    pos += 7;

    this.sideB.progress = this.saveBuffer[(pos++)];
    this.sideB.weaponKind = this.saveBuffer[(pos++)];
    this.sideB.index = this.saveBuffer[(pos++)];
    this.sideB.mapIndex = this.saveBuffer[(pos++)];

    // The owned count is not in the record: it is counted again from the flags.
    this.sideB.ownedCount = 0;
    for (int i = 0; i < this.sideB.slotCount; i++) if (this.sideB.slots[i].owned = (this.saveBuffer[(pos++)] != 0)) this.sideB.ownedCount++;

    for (int i = 0; i < 6; i++) this.sideB.counts[i] = this.saveBuffer[(pos++)];

    this.herbMix = this.saveBuffer[(pos++)];

    this.hours = (short)this.saveBuffer[(pos++)];
    this.minutes = (short)this.saveBuffer[(pos++)];

    // 16-bit values, high byte first
    this.minuteMillis = this.saveBuffer[(pos++)] & 0xFF;
    this.minuteMillis = (this.minuteMillis << 8 | this.saveBuffer[(pos++)] & 0xFF);
    this.shots = this.saveBuffer[(pos++)];
    this.shots = (this.shots << 8 | this.saveBuffer[(pos++)] & 0xFF);
    this.hits = this.saveBuffer[(pos++)];
    this.hits = (this.hits << 8 | this.saveBuffer[(pos++)] & 0xFF);
    this.failures = this.saveBuffer[(pos++)];
    this.failures = (this.failures << 8 | this.saveBuffer[(pos++)] & 0xFF);
    this.fullHits = this.saveBuffer[(pos++)];
    this.fullHits = (this.fullHits << 8 | this.saveBuffer[pos] & 0xFF);

    // A side id of 1 makes sideA the player. Any other value makes sideB the player.
    if (this.activeSideId == 1)
    {
      this.playerState = this.sideA;
      this.otherSide = this.sideB;
    }
    else
    {
      this.playerState = this.sideB;
      this.otherSide = this.sideA;
    }

    // The partner unit is only kept active when both sides are on the same level (mapIndex).
    if (this.playerState.mapIndex != this.otherSide.mapIndex)
    {
      this.otherSide.unit.active = false;
    }

    // back up the game records of every level
    for (int i = 0; i < 4; i++) {
      copyRecord(GameData.SAVE_RECORDS[i], GameData.BACKUP_RECORDS[i], 2048);
    }

    // The mapIndex read above picks which game record loadLevelRecord uses, so this has to come
    // after the progress fields are read.
    if (!loadLevelRecord(false)) {
      resetGame();
      return false;
    }

    clearEventQueue();
    rebuildMap();

    centerOnUnit(this.playerState.unit, true);

    return true;
  }

  private boolean saveOptions()
  {
    // Each option has a fixed byte position in the options record. Any reader of that record has
    // to use the same positions.
    this.saveBuffer[1] = (saveExists ? (byte)1 : 0);
    this.saveBuffer[3] = (this.hintsOn ? (byte)1 : 0);
    this.saveBuffer[0] = (autoAim ? (byte)1 : 0);
    this.saveBuffer[2] = (autoSlide ? (byte)1 : 0);

    return writeFile("options.dat", this.saveBuffer);
  }

  static String lookupString(int index)
  {
    return getString(index);
  }

  final byte getArea(Unit unit)
  {
    return this.board[unit.tileX][unit.tileY];
  }

  private void moveCell(Unit unit, int direction)
  {
    byte nextY;
    byte nextX;
    boolean vertical;
    byte[][] wall;

    // Only directions 1 and 5 (next or previous column) and 7 and 3 (next or previous row) move a
    // unit. Any other direction leaves it in place.
    switch (direction) {
    case 1:
      nextX = (byte)(unit.tileX + 1); nextY = unit.tileY;
      vertical = false; wall = this.horizontalWalls;
      break;
    case 5:
      nextX = (byte)(unit.tileX - 1); nextY = unit.tileY;
      vertical = false; wall = this.horizontalWalls;
      break;
    case 7:
      nextX = unit.tileX; nextY = (byte)(unit.tileY + 1);
      vertical = true; wall = this.verticalWalls;
      break;
    case 3:
      nextX = unit.tileX; nextY = (byte)(unit.tileY - 1);
      vertical = true; wall = this.verticalWalls;
      break;
    default:
      return;
    }

    // leaving the current area needs a free passage and no closed door
    if (this.board[unit.tileX][unit.tileY] != this.board[nextX][nextY])
    {
      // The wall between two neighbouring cells is indexed by the larger of their rows and
      // columns.
      int wallX = unit.tileX > nextX ? unit.tileX : nextX;
      int wallY = unit.tileY > nextY ? unit.tileY : nextY;

      // A wall entry of -1 means an open passage. Any other value blocks the move.
      if (wall[wallX][wallY] != -1) return;

      int doorIndex = findOpenDoor(nextX, nextY, direction);
      if (doorIndex != -1) {
        Marker door = this.markers[doorIndex];
        // A directional door only blocks moves along its own orientation while closed. A
        // non-directional door blocks any move while closed.
        if (door.directional) {
          if ((door.flipped == vertical) && (door.visible)) return;
        }
        else if (door.visible) return;
      }
    }

    unit.tileX = nextX;
    unit.tileY = nextY;
  }

  private void resetGame()
  {
    this.mapIndex = 0;
    this.codeAccepted = false;

    for (int i = 0; i < 4; i++) this.levelVisited[i] = false;

    // The state is set before the flags are reset and loaded, matching the order used in
    // loadProgress.
    setState(2, 384);

    resetFlags();

    loadState();

    this.sideA.weaponKind = 0;
    giveItem((byte)0, (byte)1);
    giveItem((byte)weaponItems[0], (byte)1);
    this.sideA.progress = 0;
    this.sideA.index = 0;

    this.sideA.counts[0] = 0;
    this.sideA.counts[1] = 20;
    this.sideA.counts[2] = 6;
    this.sideA.counts[3] = 10;
    this.sideA.counts[4] = 4;
    this.sideA.counts[5] = 0;

    this.playerState = this.sideA;
    this.otherSide = this.sideB;
    this.activeSideId = 1;
    this.playerState.mapIndex = 0;
    this.otherSide.mapIndex = 0;

    this.sideB.weaponKind = 0;
    giveItem((byte)0, (byte)2);
    giveItem((byte)weaponItems[0], (byte)2);
    giveItem((byte)weaponItems[1], (byte)2);
    this.sideB.progress = 0;
    this.sideB.index = 1;

    this.sideB.counts[0] = 0;
    this.sideB.counts[1] = 20;
    this.sideB.counts[2] = 6;
    this.sideB.counts[3] = 10;
    this.sideB.counts[4] = 4;
    this.sideB.counts[5] = 0;

    this.hours = 0;
    this.minutes = 0;
    this.minuteMillis = 0;
    this.shots = 0;
    this.hits = 0;
    this.failures = 0;
    this.fullHits = 0;
    this.score = 0;
    this.rank = 0;

    followCamera = false;

    this.hasKey = false;
    this.hasMap = false;
  }

  private void resetFlags()
  {
    this.savedSideId = 0;
    this.mapLocked = false;
    this.visited = false;
    this.inkRibbons = 0;

    // A key id of -1 marks an empty key slot, and a weaponId of -1 means no weapon is held.
    this.keyIds[0] = -1;
    this.keyIds[1] = -1;
    this.keyIds[2] = -1;
    this.hasItem = false;
    this.hasMagnum = false;
    this.bullets = 0; this.arrows = 0; this.sprays = 0;
    this.hasShotgun = false;
    this.hasKnife = false;
    this.hasLighter = false;
    // Unlike the other items, ink starts out owned.
    this.hasInk = true;
    this.weaponId = -1;
    this.ammo = 0; this.herbs = 0; this.greenHerb = 0; this.redHerb = 0; this.herbMix = 0;

    this.slidingDoor = -1;
    this.saveTimer = 0;
    this.slideOffset = 0;
    this.difficulty = 4;
  }

    // Main game canvas: map view, units and turn flow.

	/**
	 * Takes a free unit slot (kinds 0, 1, 3 and 5 use their fixed slots), resets it and places it
	 * at the given cell. Returns null when no slot from 5 on is free.
	 */
	final Unit allocUnit(int kind, int col, int row, int dir) {
		int i;
		for (i = 5; i < 25; i++) {
			if (!units[i].active) {
				break;
			}
		}
		if (i >= 25) {
			return null;
		}

		// special actor numbers are handled separately
		Unit actor;
		switch (kind) {
			case 0:
				actor = units[0];
				break;
			case 1:
				actor = units[1];
				break;
			case 3:
				actor = units[2];
				bonusActor = actor;
				break;
			case 5:
				actor = units[3];
				itemUnit = actor;
				break;
			default:
				actor = units[i];
				break;
		}

		actor.active = true;
		actor.kind = (byte) kind;
		actor.tileX = (byte) col;
		actor.tileY = (byte) row;
		actor.frame = 0;
		actor.previousFrame = 0;
		actor.action = 0;
		actor.parkedAction = -1;
		actor.progress = 0;
		actor.targetX = -1;
		actor.targetY = -1;
		actor.blocked = false;
		actor.hasPath = false;
		actor.moving = false;
		actor.lastActionTime = 0L;
		actor.lastAttackTime = 0L;
		actor.heldItem = 127;
		actor.scripted = false;

		// starting and full energy by kind
		int energy;
		int fullEnergy;
		switch (actor.kind) {
			case 0:
			case 1:
				energy = 16;
				fullEnergy = 16;
				break;
			case 2:
				energy = 10;
				fullEnergy = 10;
				break;
			case 3:
			case 5:
				energy = 125;
				fullEnergy = 125;
				break;
			default:
				energy = 10;
				fullEnergy = 10;
				break;
		}
		actor.energy = (byte) energy;
		actor.maxEnergy = (byte) fullEnergy;
		actor.deathTimer = 2500;

		setUnitAction(actor, 0);
		setUnitDirection(actor, dir);

		return actor;
	}

	private void selectActiveWeapon(int kind) {
		selectWeapon(kind, activeSideId);
	}

	/**
	 * Selects the weapon kind for side 1 or side 2; 127 shows no held item on the side's unit.
	 */
	final void selectWeapon(int kind, int sideId) {
		PlayerState sideState = sideId == 1 ? sideA : sideB;

		if (kind == 127) {
			sideState.unit.heldItem = 127;
			return;
		}

		// Adding 6 before the modulo keeps -1 mapped to 5, so the kind stays in 0..5.
		sideState.weaponKind = (byte) ((kind + 6) % 6);

		// The item shown (heldItem) is set on the active side's unit from the active side's kind,
		// even when sideId selects the other side.
		if (this.playerState.unit.kind == 0)
			this.playerState.unit.heldItem = (byte) (0 + this.playerState.weaponKind);
		else if (this.playerState.unit.kind == 1)
			this.playerState.unit.heldItem = (byte) (5 + this.playerState.weaponKind);

		// Kind 5 shows no held item either, just like 127, but only after the kind has been stored.
		if (kind == 5) {
			sideState.unit.heldItem = 127;
		}

		if (canAct()) {
			setUnitAction(sideState.unit, 8);
		}
	}

	final void switchSide(int newPlayer) {
		// The area is read before the switch, so the map is rebuilt only when the newly active
		// unit stands in a different area.
		byte oldBoard = this.board[this.playerState.unit.tileX][this.playerState.unit.tileY];
		byte oldMode = this.mapIndex;
		if (newPlayer == 1) {
			this.playerState = this.sideA;
			this.otherSide = this.sideB;
			this.activeSideId = 1;
			// Units of the two sides stay visible together only while both are on the same level.
			if (this.sideB.mapIndex != this.sideA.mapIndex)
				this.sideB.unit.active = false;
		} else {
			this.playerState = this.sideB;
			this.otherSide = this.sideA;
			this.activeSideId = 2;
			if (this.sideB.mapIndex != this.sideA.mapIndex)
				this.sideA.unit.active = false;
		}

		this.playerState.unit.active = true;
		if (oldBoard != this.board[this.playerState.unit.tileX][this.playerState.unit.tileY])
			rebuildMap();

		if (oldMode == this.playerState.mapIndex)
			centerOnUnit(this.playerState.unit, true);
	}

	/** True for the unit kinds 0, 1, 3 and 5. */
	private static boolean hasFixedSlot(Unit unit) {
		if (unit.kind != 0 && unit.kind != 1 && unit.kind != 3 && unit.kind != 5) {
			return false;
		} else {
			return true;
		}
	}

	/** True if the unit's current action has a non-zero third table entry. */
	static boolean isStepping(Unit unit) {
		if (GameData.stateTable[unit.kind][unit.action][2] != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * False if the unit was already handled at the current clock tick or has a target cell it has
	 * not reached yet.
	 */
	final boolean isReady(Unit unit) {
		if (unit.lastActionTime == this.clock) {
			return false;
		}

		if (unit.targetX >= 0 && unit.targetY >= 0) {
			if (unit.tileX == unit.targetX && unit.tileY == unit.targetY) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/** True if the unit's direction differs from the given one by at most one step (of eight). */
	private boolean isFacingNear(Unit unit, int facing, int extra) {
		int diff;
		// The difference wraps around, so directions 0 and 7 count as neighbours; extra is not
		// used.
		if ((diff = abs(unit.facing - facing)) <= 1 || diff >= 7) {
			return true;
		} else {
			return false;
		}
	}

	private boolean canAct() {
		boolean idle = this.playerState.unit.action == 0 || this.playerState.unit.action == 8
				|| this.playerState.unit.action == 9 || this.playerState.unit.action == 10
				|| this.playerState.unit.action == 11;
		// The second clause also lets the unit act once its frame passes the action's switch frame
		// (stateTable column 2) and its progress plus the next clamped step reaches 65534.
		boolean stepEnding = GameData.stateTable[this.playerState.unit.kind][this.playerState.unit.action][2] != 0
				&& GameData.stateTable[this.playerState.unit.kind][this.playerState.unit.action][2] < this.playerState.unit.frame
				&& this.playerState.unit.progress + clampDistance(
				GameData.stateTable[this.playerState.unit.kind][this.playerState.unit.action][1] << 8,
				GameData.stateTable[this.playerState.unit.kind][this.playerState.unit.action][0]) >= 65534;
		return idle | stepEnding;
	}

	final void update() {
		processTurn();
	}

	final void processTurn() {
		inTurn = true;

		// Turn flow is skipped entirely while the unit is in states 3 or 4.
		if (this.playerState.unit.action != 3 && this.playerState.unit.action != 4) {
			if (screenId == 131 || screenId == 130)
				addElapsed((int) (clock - menuOpenTime));

			// look for a unit in the current area that switches to the turn mode
			int foundIndex = -1;
			for (int i = 0; i < 25; i++) {
				Unit unit = this.units[i];
				if (unit.active && unit.action != 4) {
					// The first active unit in this area that is not scripted starts turn mode: a
					// kind-5 unit, or any kind other than 0, 1, 3 and 5.
					if (unit.kind == 5 && this.currentArea == this.board[unit.tileX][unit.tileY] && !unit.scripted) {
						foundIndex = i;
						break;
					}
					if (!hasFixedSlot(unit) && this.currentArea == this.board[unit.tileX][unit.tileY] && !unit.scripted) {
						foundIndex = i;
						break;
					}
				}
			}
			boolean found = foundIndex >= 0;

			if (found) {
				// Screens 900 and 901 already mean turn mode, so nothing is redone.
				if (screenId == 900 || screenId == 901)
					return;

				if (screenId == 384) {
					// When entering from screen 384 with no usable slot (0, 5, or an empty count),
					// slot 1 is chosen if its count is above zero, otherwise slot 0.
					if (this.playerState.weaponKind == 0 || this.playerState.weaponKind == 5 || this.playerState.counts[this.playerState.weaponKind] <= 0) {
						if (this.playerState.counts[1] <= 0) {
							selectActiveWeapon(0);
						} else {
							selectActiveWeapon(1);
						}
					}
				}
				screenId = 900;

				if (GameData.stateTable[this.playerState.unit.kind][this.playerState.unit.action][2] == 0) {
					this.setUnitAction(this.playerState.unit, 0);
				}
				selectActiveWeapon(this.playerState.weaponKind);

				this.playerState.selectedItem = (byte) weaponItems[this.playerState.weaponKind];
				playSound(1);
				return;
			} else {
				// Screen 131 goes to 384 without the reset below.
				if (screenId == 131) {
					screenId = 384;
					return;
				}
				if (screenId == 384) {
					return;
				}
				if ((screenId & 512) != 0)
					this.playerState.selectedItem = 0;

				screenId = 384;
				if (GameData.stateTable[this.playerState.unit.kind][this.playerState.unit.action][2] == 0) {
					this.setUnitAction(this.playerState.unit, 0);
					// An even direction is moved one step up to an odd direction.
					if (this.playerState.unit.facing % 2 == 0)
						this.setUnitDirection(this.playerState.unit, this.playerState.unit.facing + 1);
				}
				selectActiveWeapon(127);
			}
		}
	}

	final void rebuildMap() {
		this.currentArea = this.board[this.playerState.unit.tileX][this.playerState.unit.tileY];
		// The areaLeft and areaTop minimums start at 65536, well above any screen coordinate, so the
		// first cell in the area always replaces them.
		this.areaLeft = 65536;
		this.areaTop = 65536;
		this.areaWidth = -65536;
		this.areaHeight = -65536;
		this.minColumn = this.mapWidth;
		this.minRow = this.mapHeight;
		this.maxColumn = 0;
		this.maxRow = 0;
		/* calculate map bounding box */
		for (int col = 0; col < this.mapWidth; col++) {
			for (int row = 0; row < this.mapHeight; row++) {
				if (this.currentArea == this.board[col][row]) {
					int x = isoToScreenX(col, row);
					int y = isoToScreenY(col, row);

					this.areaLeft = Math.min(this.areaLeft, x - 18);
					// areaWidth and areaHeight hold the right and bottom edges here; after the scan they
					// become the extents from areaLeft and areaTop.
					this.areaWidth = Math.max(this.areaWidth, x + 18 + (18 << 1));
					this.areaTop = Math.min(this.areaTop, y - 18 - 24);
					this.areaHeight = Math.max(this.areaHeight, y + (18 >> 1) + 18);

					this.minColumn = Math.min(this.minColumn, col);
					this.minRow = Math.min(this.minRow, row);
					this.maxColumn = Math.max(this.maxColumn, col);
					this.maxRow = Math.max(this.maxRow, row);
				}
			}
		}
		this.areaWidth -= this.areaLeft;
		this.areaHeight -= this.areaTop;

		/* run the pending events of the area whose condition event is done */
		if (stageState != 3) {
			for (int i = 0; i < this.areaLinks[this.currentArea].linkCount; i++) {
				if (!this.levelEvents[this.areaLinks[this.currentArea].links[i].eventIndex].triggered
						&& (this.areaLinks[this.currentArea].links[i].requiredEventIndex < 0 || this.levelEvents[this.areaLinks[this.currentArea].links[i].requiredEventIndex].triggered)) {
					enqueueEvent(this.levelEvents[this.areaLinks[this.currentArea].links[i].eventIndex]);

					if (!this.levelEvents[this.areaLinks[this.currentArea].links[i].eventIndex].repeatable)
						this.levelEvents[this.areaLinks[this.currentArea].links[i].eventIndex].triggered = true;
				}
			}
		}
		// This runs after currentArea and the bounds are updated, because the turn search
		// compares each unit's cell with the new area.
		processTurn();

		if (this.playerState.mapIndex == 0 && this.playerState.unit.tileX > 57 && this.playerState.unit.tileX < 69 && this.playerState.unit.tileY > 17 && this.playerState.unit.tileY < 31) {
			this.inDarkRoom = true;
		} else
			this.inDarkRoom = false;

		/* initialize map tiles */
		if (this.currentArea != 0) {
			int sizeX = this.maxColumn - this.minColumn + 1;
			int sizeY = this.maxRow - this.minRow + 1;
			int squareSize = sizeX + sizeY;
			byte[] corners = new byte[squareSize * squareSize];

			// edge type of every tile corner
			int index = 0;
			// The tile layer is a square of side columns+rows so that the rotated diamond of the
			// area's bounding box fits inside it; each entry holds an edge shape 0..8 for the two
			// tiles meeting at that corner.
			for (int col = 0; col < squareSize; col++) {
				for (int row = 0; row < squareSize; row++) {
					// Corner index: bit 0 is the parity of the row's distance from sizeY and bit 1
					// the parity of the column, giving 0..3.
					int corner = (((row - sizeY < 0) ? (-(row - sizeY)) : (row - sizeY)) & 1) + ((col & 1) << 1);
					int offsetRow;
					if (row > sizeY)
						offsetRow = (row - sizeY + 1) / 2;
					else offsetRow = (row - sizeY) / 2;
					int x = col / 2 - offsetRow;
					int y = col / 2 + offsetRow;
					int tileType = heightAt(y, x);
					int tileNext;
					if (corner == 0)
						tileNext = heightAt(y, x - 1);
					else if (corner == 1)
						tileNext = heightAt(y - 1, x);
					else if (corner == 2)
						tileNext = heightAt(y + 1, x);
					else
						tileNext = heightAt(y, x + 1);

					// 127 marks a cell outside the area. 8 means both sides are outside; 0..3 have
					// only the neighbour inside, with the corner mirrored; 4..7 have both inside.
					if (tileType == 127 && tileNext == 127)
						corners[index] = 8;
					else if (tileType == 127 && tileNext != 127) {
						if (corner == 0)
							corners[index] = 3;
						if (corner == 1)
							corners[index] = 2;
						if (corner == 2)
							corners[index] = 1;
						if (corner == 3)
							corners[index] = 0;
					} else if (tileType != 127 && tileNext == 127) {
						corners[index] = (byte) corner;
					} else corners[index] = (byte) (corner + 4);

					index++;
				}
			}

			int minHeight = 127;
			// Scanning starts one past the minimum column and row, so the first row and column of
			// the bounding box are never sampled. The height of the first matching cell that is
			// not 127 becomes the base level, and if none qualifies the base level stays 127.
			for (int col = this.minColumn + 1; col <= this.maxColumn; col++) {
				for (int row = this.minRow + 1; row <= this.maxRow; row++) {
					if (this.currentArea == this.board[col][row]) {
						minHeight = this.heights[col][row];
						if (minHeight != 127)
							break;
					}
				}
				if (minHeight != 127)
					break;
			}

			baseLevel = minHeight;
			// This sum picks the module that is drawn into every generated tile image.
			int tileModule = minHeight + this.floorFrameBase;

			/* tile images */
			Image[] tileImages = new Image[9];

			/* offsets of the two halves drawn into each tile image (-1: none) */
			int[] halfOffsets = new int[]{-1 * 18, 0 * 9, -1, -1,   0 * 18, 0 * 9, -1, -1,
					-1 * 18, -1 * 9, -1, -1,   0 * 18, -1 * 9, -1, -1,
					-1 * 18, 0 * 9, 0 * 18, -1 * 9,   0 * 18, 0 * 9, -1 * 18, -1 * 9,
					-1 * 18, -1 * 9, 0 * 18, 0 * 9,   0 * 18, -1 * 9, -1 * 18, 0 * 9,
					-1, -1, -1, -1};

			/* draw tiles for the shape */
			for (int i = 0; i < 9; i++) {
				tileImages[i] = Image.createImage(36 >> 1, (36 >> 1) >> 1);
				Graphics g = tileImages[i].getGraphics();
				g.setColor(0x000000);
				g.fillRect(0, 0, 36 >> 1, (36 >> 1) >> 1);

				int col1 = halfOffsets[i << 2];
				int row1 = halfOffsets[(i << 2) + 1];
				if (col1 != -1 && row1 != -1)
					tileSprite.drawModule(g, tileModule, col1, row1, 0, 0, 0);

				int col2 = halfOffsets[(i << 2) + 2];
				int row2 = halfOffsets[(i << 2) + 3];
				if (col2 != -1 && row2 != -1)
					tileSprite.drawModule(g, tileModule, col2, row2, 0, 0, 0);

				engineSprite.setModuleImage(tileImages[i], i, 0);
			}

			byte[] layerSize = new byte[4];
			writeShort(layerSize, 0, (short) squareSize);
			writeShort(layerSize, 2, (short) squareSize);

			Engine.initLayer(0, layerSize, corners, null,
					engineSprite, true, 16,
					2, 2);
		}

		/* count markers per group */
		int size = 0;
		int cnt1 = 0;
		int cnt2 = 0;
		int cnt3 = 0;
		int cnt4 = 0;
		this.markerOrder = new int[this.markerCount];
		for (int i = 0; i < this.markerCount; i++) {
			Marker marker = this.markers[i];
			if (this.currentArea == this.board[marker.tileX][marker.tileY]) {
				if (this.markerTypeInfo[marker.type][6] == 0) {
					if (this.markerTypeInfo[marker.type][8] == 1)
						cnt1++;
					else
						cnt2++;
				} else {
					if (marker.enabled)
						size++;
					else
						cnt3++;
				}
			} else if (marker.enabled)
				cnt4++;
		}

		/* group start offsets */
		typeOffsetA = 0;
		// The marker groups are laid out back to back in markerOrder: enabled markers with a
		// non-zero [6] entry in this area, then disabled ones, then [8]==1 markers, then the other
		// zero-[6] markers, then enabled markers outside the area, then disabled markers outside
		// it. Example: counts 2, 1, 3, 0, 4 give starts 0, 2, 3, 6, 6 and 10.
		skipStart = typeOffsetB = size;
		size = typeOffsetB + cnt3;
		actorCount = firstRangeStart = size;
		size = firstRangeStart + cnt1;
		firstRangeEnd = secondRangeStart = size;
		size = secondRangeStart + cnt2;
		secondRangeEnd = thirdRangeStart = size;
		typeOffsetF = objectCount = thirdRangeStart + cnt4;
		int cnt5 = 0;
		// The counters are reused as fill cursors, but crossed: cnt2 fills the first range, cnt3
		// the second and cnt1 the disabled group, so each group keeps its own running position and
		// the two passes must stay in the same order.
		size = cnt1 = cnt2 = cnt3 = cnt4 = 0;
		// This pass must classify each marker exactly as the counting pass did, otherwise a group
		// overruns into the next one or past the array end.
		for (int i = 0; i < this.markerCount; i++) {
			Marker marker = this.markers[i];
			if (this.currentArea == this.board[marker.tileX][marker.tileY]) {
				if (this.markerTypeInfo[marker.type][6] == 0) {
					if (this.markerTypeInfo[marker.type][8] == 1)
						this.markerOrder[firstRangeStart + cnt2++] = i;
					else
						this.markerOrder[secondRangeStart + cnt3++] = i;
				} else {
					if (marker.enabled)
						this.markerOrder[0 + size++] = i;
					else
						this.markerOrder[typeOffsetB + cnt1++] = i;
				}
			} else if (marker.enabled)
				this.markerOrder[thirdRangeStart + cnt4++] = i;
			else
				this.markerOrder[typeOffsetF + cnt5++] = i;
		}
	}

	final void setState(int nextStep, int unused) {
		if (nextStep != 11 && nextStep != 14) {
			stopSound();
		}
		// The cast truncates nextStep to a byte before it is stored.
		pendingLoad = (byte) nextStep;

		delay = 500;
		stateChanged = true;
	}

	/** Reads a chunk of the given size, opening the named file around it when a name is given. */
	private static byte[] readResource(String name, int size) {
		if (name != null)
			loadDataFile(name);
		byte[] data = readChunk(size);
		if (name != null)
			closeStreams();
		return data;
	}

	/** Fills the item's table of value pairs from the given DataReader. */
	private void readTable(Item item, DataReader reader) {
		short count = reader.readShort();
		item.entryCount = count;
		item.entries = new Pair[count];
		for (int i = 0; i < count; i++) {
			short firstValue = reader.readShort();
			short secondValue = reader.readShort();
			item.entries[i] = new Pair(this);
			item.entries[i].doorIndex = firstValue;
			item.entries[i].eventIndex = secondValue;
		}
	}

	private void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
		// fill and inner border
		switch (style) {
			case 0:
				g.setColor(5, 55, 58);
				fillRect(g, x, y, w, h);
				g.setColor(145, 11, 18);
				strokeRect(g, x, y, w, h);
				break;
			case 1:
				g.setColor(5, 55, 58);
				fillRect(g, x, y, w, h);
				g.setColor(8, 78, 86);
				strokeRect(g, x, y, w, h);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				g.setColor(8, 78, 86);
				strokeRect(g, x, y, w, h);
				break;
			case 6:
				g.setColor(0, 0, 0);
				fillRect(g, x, y, w, h);
				g.setColor(8, 87, 86);
				strokeRect(g, x, y, w, h);
				break;
		}
		// middle border
		x--;
		y--;
		w += 2;
		h += 2;
		switch (style) {
			case 0:
				g.setColor(192, 61, 68);
				break;
			case 1:
			case 2:
			case 6:
				g.setColor(81, 84, 76);
				break;
			case 3:
			case 5:
				g.setColor(255, 255, 255);
				break;
			case 4:
				g.setColor(255, 0, 0);
				break;
		}
		drawLine(g, x + 1, y, x + w - 2, y);
		drawLine(g, x + 1, y + h - 1, x + w - 2, y + h - 1);
		drawLine(g, x, y + 1, x, y + h - 2);
		drawLine(g, x + w - 1, y + 1, x + w - 1, y + h - 2);
		// outer border with rounded corners
		x--;
		y--;
		w += 2;
		h += 2;
		switch (style) {
			case 0:
				g.setColor(181, 33, 41);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				g.setColor(63, 88, 29);
				break;
		}
		drawLine(g, x + 2, y, x + w - 3, y);
		drawLine(g, x + 2, y + h - 1, x + w - 3, y + h - 1);
		drawLine(g, x, y + 2, x, y + h - 3);
		drawLine(g, x + w - 1, y + 2, x + w - 1, y + h - 3);
		fillRect(g, x + 1, y + 1, 1, 1);
		fillRect(g, x + 1, y + h - 2, 1, 1);
		fillRect(g, x + w - 2, y + 1, 1, 1);
		fillRect(g, x + w - 2, y + h - 2, 1, 1);
	}

	private static boolean overlapsRect(int x1, int y1, int w1, int h1,
										int x2, int y2, int w2, int h2) {
		if (((x2 >= x1) && (x2 < x1 + w1))
				|| ((x2 < x1) && (x2 + w2 > x1)))
			if (((y2 >= y1) && (y2 < y1 + h1))
					|| ((y2 < y1) && (y2 + h2 > y1)))
				return true;
			else return false;
		else return false;
	}

	private static boolean containsPoint(int px, int py, int x, int y,
										 int w, int h) {
		if ((px >= x) && (px < x + w))
			if ((py >= y) && (py < y + h))
				return true;
			else return false;
		else return false;
	}

	final int isoToScreenX(int col, int row) {
		// 18 pixels per half tile across and 9 down make the 2:1 isometric diamonds. Example: col
		// 3, row 1 gives x = originX + 18 and y = 36.
		return originX + (col - 1 - row) * 18;
	}

	static int isoToScreenY(int col, int row) {
		return (row + col) * 9;
	}

	final void setOrigin(int newCameraX, int newCameraY) {
		cameraX = newCameraX;
		cameraY = newCameraY;
	}


    final void centerOnUnit(Unit unit, boolean force) {
        if (gamePaused && !force) {
            return;
        }
        cameraUnit = unit;
        int unitScreenX = isoToScreenX(unit.tileX, unit.tileY);
        int unitScreenY = (unit.tileY + unit.tileX) * 9;
        // Target puts the unit's tile centre (half of a 36-pixel tile wide, 18 high) at screen
        // centre; centerX and centerY act as half the screen size.
        int targetX = unitScreenX + (18 - centerX);
        int targetY = unitScreenY + (9 - centerY);
        boolean xPositive = isFacingNear(unit, 2, 1);
        boolean yPositive = isFacingNear(unit, 0, 1);
        // Action 2 moves the opposite way to the facing, so both axis directions are inverted.
        if (unit.action == 2) {
            xPositive = !xPositive;
            yPositive = !yPositive;
        }
        if (GameData.stateTable[unit.kind][unit.action][2] != 0) {
            if (xPositive) {
                // Progress is a 16.16 fraction of one step: 32768 (half a step) adds 32768 * 18 /
                // 65536 = 9 pixels of the 18-pixel horizontal tile offset.
                targetX += (unit.progress * 18) / 65536;
                // Once the frame reaches the switch frame from stateTable column 2, the unit's
                // tile coordinates have already moved, so one whole tile width is taken back to
                // keep the camera from jumping.
                if (unit.frame >= GameData.stateTable[unit.kind][unit.action][2]) {
                    targetX -= 18;
                }
            } else {
                targetX -= (unit.progress * 18) / 65536;
                if (unit.frame >= GameData.stateTable[unit.kind][unit.action][2]) {
                    targetX += 18;
                }
            }
            if (yPositive) {
                // Vertical interpolation uses half the horizontal step, 9 pixels per tile,
                // matching the 2:1 isometric projection used by unitScreenY.
                targetY += (unit.progress * 9) / 65536;
                if (unit.frame >= GameData.stateTable[unit.kind][unit.action][2]) {
                    targetY -= 9;
                }
            } else {
                targetY -= (unit.progress * 9) / 65536;
                if (unit.frame >= GameData.stateTable[unit.kind][unit.action][2]) {
                    targetY += 9;
                }
            }
        }
        int speed;
        // The camera follows slowly (10 pixels per frame) only in calm play; when screen flag
        // 0x200 is set, a script moves the player's hero or the dark room is unlit, it moves at 30.
        if ((screenId & 0x200) == 0 && !playerState.scripted && (lightsOn || !inDarkRoom)) {
            speed = 10;
        } else {
            speed = 30;
        }
        int destX;
        // When the map is wider than the screen, the target is clamped so the view never shows
        // beyond either map edge; otherwise the map is centred and the unit position is ignored.
        if (screenWidth < areaWidth) {
            // Min is applied before max, so on a map narrower than expected areaLeft still wins.
            destX = Math.max(Math.min(targetX, areaLeft + areaWidth - screenWidth), areaLeft);
        } else {
            destX = areaLeft + (areaWidth / 2) - centerX;
        }
        int destY;
        if (screenHeight < areaHeight) {
            destY = Math.max(Math.min(targetY, areaTop + areaHeight - screenHeight), areaTop);
        } else {
            destY = areaTop + (areaHeight / 2) - centerY;
        }
        // Force snaps straight to the destination; otherwise each axis moves by at most speed
        // pixels toward it.
        if (!force) {
            if (cameraX < destX) {
                destX = cameraX + Math.min(destX - cameraX, speed);
            }
            if (cameraX > destX) {
                destX = cameraX - Math.min(cameraX - destX, speed);
            }
            if (cameraY < destY) {
                destY = cameraY + Math.min(destY - cameraY, speed);
            }
            if (cameraY > destY) {
                destY = cameraY - Math.min(cameraY - destY, speed);
            }
        }
        // cameraMoving stays true while the camera is still moving, and is cleared the first frame
        // it settles.
        if (destX == cameraX && destY == cameraY) {
            cameraMoving = false;
        } else {
            cameraMoving = true;
        }
        setOrigin(destX, destY);
    }

    private void drawWall(Graphics graphics, short icon, boolean left, int x, int y) {
        if (icon == -1) {
            return;
        }
        int offsetY;
        int frameIndex;
        if (left) {
            offsetY = 0;
            frameIndex = icon & 0xf;
        } else {
            x += 18;
            offsetY = 18;
            frameIndex = (icon & 0xf) + 3;
        }
        // Low nibble 15, after adjustment, means no icon to draw.
        if (frameIndex != 15) {
            // Vertical position is raised by 20 pixels above the given y; the right-hand icon uses
            // frames 3 higher and an 18-pixel shift in both x and source offset.
            drawTile(graphics, frameIndex + 109, x, y - 21 + 1, offsetY, 0, 0);
        }
    }

    private void drawUnit(Graphics graphics, Unit unit, int x, int y) {
        int blinking;
        // Dead units (other than kind 5) count down deathTimer by frame time; during the last
        // second they blink, hidden for 250 ms of every 500.
        if (unit.energy <= 0 && unit.kind != 5) {
            unit.deathTimer -= paintDelta;
            if (unit.deathTimer < 1000 && unit.deathTimer % 500 > 250) {
                blinking = 1;
            } else {
                // The unit is removed once its timer goes below zero, after a last visible stretch
                // of up to 250 ms.
                if (unit.deathTimer < 0) {
                    unit.active = false;
                }
                blinking = 0;
            }
        } else {
            blinking = 0;
        }
        if (blinking != 0) {
            return;
        }
        byte stateSet = GameData.stateTable[unit.kind][unit.action][4];
        // Directions above 4 are drawn as a mirror of direction 8 - d, so only five directional
        // frame sets are stored; mirrored sprites are drawn from x + 36, the tile width.
        int flipped = unit.facing > 4 ? 1 : 0;
        byte frame;
        // Animation type 4 picks frames by movement axis instead of by facing.
        if (GameData.stateTable[unit.kind][unit.action][3] == 4) {
            frame = GameData.dirTable[unit.kind][stateSet][isFacingNear(unit, 0, 1) ? 0 : 1][unit.frame];
        } else {
            frame = GameData.frameTable[stateSet][flipped != 0 ? 8 - unit.facing : unit.facing][unit.frame];
        }
        byte spriteId = unit.kind;
        if (unit.kind == 2) {
            spriteId = 2;
            unitSprites[2].setPalette(0);
        }
        if (flipped == 0) {
            unitSprites[spriteId].paintFrame(graphics, frame, x, y, 0, 0, 0);
        } else {
            unitSprites[spriteId].paintFrame(graphics, frame, x + 36, y, 1, 0, 0);
        }
        int overlayFrame = frame;
        if (unit.kind == 0 || unit.kind == 1) {
            PlayerState side;
            if (unit.kind == 0) {
                side = sideA;
            } else {
                side = sideB;
            }
            // Only body frames 10 to 21 get a weapon overlay; its frame is shifted by stance, and
            // any stance beyond 4 suppresses it with -1.
            if (overlayFrame > 9 && overlayFrame < 22) {
                // A heldItem of 127 means no item held.
                if (side.unit.heldItem != 127 && side.weaponKind != 0) {
                    if (side.weaponKind != 1 && side.weaponKind != 2) {
                        if (side.weaponKind != 3 && side.weaponKind != 4) {
                            overlayFrame = -1;
                        } else {
                            overlayFrame += 2;
                        }
                    } else {
                        overlayFrame -= 10;
                    }
                } else {
                    // Without an item or in stance 0 the overlay frames start 14 past the body
                    // frame.
                    overlayFrame += 14;
                }
                if (overlayFrame >= 0) {
                    if (flipped == 0) {
                        heroSprites[unit.kind].paintFrame(graphics, overlayFrame, x, y, 0, 0, 0);
                    } else {
                        heroSprites[unit.kind].paintFrame(graphics, overlayFrame, x + 36, y, 1, 0, 0);
                    }
                }
            }
        }
        if (unit.heldItem != 127) {
            byte itemState = GameData.stateTable[unit.kind][unit.action][5];
            byte dir = unit.facing;
            // Column 5 of stateTable gives the item animation set; -1 means this action shows no
            // item.
            if (itemState != -1) {
                int itemFlipped = dir > 4 ? 1 : 0;
                byte itemFrame;
                if (GameData.stateTable[unit.kind][unit.action][3] == 4) {
                    itemFrame = GameData.itemFrameTable[itemState][isFacingNear(unit, 0, 1) ? 0 : 1][unit.frame];
                } else {
                    itemFrame = GameData.frameTable[itemState][itemFlipped != 0 ? 8 - dir : dir][unit.frame];
                }
                if (itemFrame != -1) {
                    if (itemFlipped == 0) {
                        // heldItemFrames holds the first frame of each item within the shared
                        // heldItemSprites sheet.
                        heldItemSprites.paintFrame(graphics, itemFrame + heldItemFrames[unit.heldItem], x, y, 0, 0, 0);
                        return;
                    }
                    heldItemSprites.paintFrame(graphics, itemFrame + heldItemFrames[unit.heldItem], x + 36, y, 1, 0, 0);
                }
            }
        }
    }

    private void drawObject(Graphics graphics, int index, int x, int y) {
        int shiftY = 0;
        Marker marker;
        byte spriteIndex = (marker = markers[index]).type;
        int tileIndex = spriteIndex + 9;
        // The object chosen by slidingDoor is drawn shifted by slideOffset pixels vertically.
        if (slidingDoor == index) {
            shiftY = slideOffset;
        }
        byte offsetX = markerTypeInfo[spriteIndex][2];
        int offsetY = markerTypeInfo[spriteIndex][3] + shiftY;
        byte width = markerTypeInfo[spriteIndex][0];
        boolean flipped = marker.flipped;
        int mirror = 0;
        // objectFlipped is kept in step with the marker's mirroring before the draw that relies on
        // it.
        if (objectFlipped[tileIndex] != flipped) {
            objectFlipped[tileIndex] = !objectFlipped[tileIndex];
        }
        int px;
        int py;
        if (!flipped) {
            px = x + offsetX;
            py = y + offsetY;
        } else {
            // A mirrored object is placed from the right edge of the 36-pixel tile, so its width
            // and offset are subtracted.
            px = x + 36 - offsetX - width;
            py = y + offsetY;
        }
        if (flipped) {
            mirror = 1;
        }
        drawTile(graphics, tileIndex, px, py, 0, 0, mirror);
        for (int p = 0; p < marker.partCount; p++) {
            if (marker.parts[p].open) {
                int partPosX = x + marker.parts[p].offsetX;
                int partPosY = y + marker.parts[p].offsetY;
                if (!marker.parts[p].mirrored) {
                    interfaceSprites[2].paintFrame(graphics, marker.parts[p].frame, partPosX, partPosY, 0, 0, 0);
                } else {
                    // Mirrored parts are drawn from their right edge, hence adding the frame
                    // width.
                    int frameWidth = interfaceSprites[2].getFrameWidth(marker.parts[p].frame);
                    interfaceSprites[2].paintFrame(graphics, marker.parts[p].frame, partPosX + frameWidth, partPosY, 1, 0, 0);
                }
            }
        }
    }

    /**
     * Inserts into the painter's order queue: an entry goes before the first queued item that does
     * not cover the point, unless a later queued item covers it, which pushes it after. The arrays
     * must have room for one more entry; drawQueueLength is the count.
     */
    private void addToQueue(int type, int index, int x, int y) {
        int insertAt = -1;
        for (int i = 0; i < this.drawQueueLength; i++) {
            if (drawType[i] == 0) {
                if (containsPoint(markers[drawOrder[i]].tileX, markers[drawOrder[i]].tileY, 0, 0, x, y)) {
                    insertAt = -1;
                } else if (insertAt == -1) {
                    insertAt = i;
                }
            } else if (drawType[i] == 1) {
                if (containsPoint(units[drawOrder[i]].tileX, units[drawOrder[i]].tileY, 0, 0, x, y)) {
                    insertAt = -1;
                } else if (insertAt == -1) {
                    insertAt = i;
                }
            } else if (drawType[i] == 4) {
                // Multi-tile units facing 7 or 1 extend back along Y or X by their size minus one,
                // so overlap is tested from their far tile.
                if (units[drawOrder[i]].facing == 7) {
                    if (containsPoint(units[drawOrder[i]].tileX, units[drawOrder[i]].tileY - GameData.sizeTable[units[drawOrder[i]].kind][1] + 1, 0, 0, x, y)) {
                        insertAt = -1;
                    } else if (insertAt == -1) {
                        insertAt = i;
                    }
                } else if (units[drawOrder[i]].facing == 1) {
                    if (containsPoint(units[drawOrder[i]].tileX - GameData.sizeTable[units[drawOrder[i]].kind][1] + 1, units[drawOrder[i]].tileY, 0, 0, x, y)) {
                        insertAt = -1;
                    } else if (insertAt == -1) {
                        insertAt = i;
                    }
                } else if (containsPoint(units[drawOrder[i]].tileX, units[drawOrder[i]].tileY, 0, 0, x, y)) {
                    insertAt = -1;
                } else if (insertAt == -1) {
                    insertAt = i;
                }
            }
        }
        // Not placed before anything, so it goes at the end.
        if (insertAt == -1) {
            drawOrder[this.drawQueueLength] = (short) index;
            drawType[this.drawQueueLength] = (byte) type;
        } else {
            // Entries shift up one place from the end to open the slot, keeping their relative
            // order.
            for (int cell = this.drawQueueLength; cell > insertAt; cell--) {
                drawOrder[cell] = drawOrder[cell - 1];
                drawType[cell] = drawType[cell - 1];
            }
            drawOrder[insertAt] = (short) index;
            drawType[insertAt] = (byte) type;
        }
        this.drawQueueLength++;
    }

    private void drawOverlay(Graphics graphics) {
        int flipped = 0;
        int overlayY = 0;
        int value = 0;
        if (fadeTimer == 0) {
            return;
        }
        // Timer ranges pick the anchor: 1–19 follow the player's unit, 20–25 and 30–33 use fixed
        // map tiles.
        if (fadeTimer > 0 && fadeTimer < 20) {
            flipped = playerState.unit.facing > 4 ? 1 : 0;
            value = isoToScreenX(playerState.unit.tileX, playerState.unit.tileY) - cameraX;
            overlayY = (playerState.unit.tileY + playerState.unit.tileX) * 9 - cameraY;
        } else if (fadeTimer > 19 && fadeTimer < 26) {
            value = isoToScreenX(50, 23) - cameraX;
            overlayY = (23 + 50) * 9 - cameraY + shakeOffset;
        } else if (fadeTimer > 29 && fadeTimer < 34) {
            flipped = 0;
            value = isoToScreenX(53, 30) - cameraX;
            overlayY = (30 + 53) * 9 - cameraY + shakeOffset;
        }
        switch (fadeTimer) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            // Timer 1 to 12 plays sprite frames 50–61, 13 to 19 plays 57–63.
            case 12: {
                if (flipped == 0) {
                    unitSprites[playerState.unit.kind].paintFrame(graphics, 50 + (fadeTimer - 1), value, overlayY + shakeOffset, 0, 0, 0);
                    return;
                }
                unitSprites[playerState.unit.kind].paintFrame(graphics, 50 + (fadeTimer - 1), value + 36, overlayY + shakeOffset, 1, 0, 0);
                return;
            }
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19: {
                if (flipped == 0) {
                    unitSprites[playerState.unit.kind].paintFrame(graphics, 57 + (fadeTimer - 13), value, overlayY + shakeOffset, 0, 0, 0);
                    return;
                }
                unitSprites[playerState.unit.kind].paintFrame(graphics, 57 + (fadeTimer - 13), value + 36, overlayY + shakeOffset, 1, 0, 0);
                return;
            }
            // Timers 50–53 show the results screen and reveal one more line per step.
            case 50:
            case 51:
            case 52:
            case 53:
                setColorRgb(graphics, 0);
                fillRect(graphics, 0, 0, screenWidth, screenHeight);
                setColorRgb(graphics, 16777215);
                drawWrappedText(graphics, getString(236), 0, 64, 20, 0, 0, screenWidth, screenHeight, 36);
                drawWrappedText(graphics, getString(246), 0, 20, 40, 0, 0, screenWidth, screenHeight, 20);
                StringBuffer buffer = new StringBuffer(128);
                buffer.append(hours);
                buffer.append(": ");
                buffer.append(minutes);
                buffer.append(": ");
                buffer.append(minuteMillis/1000);
                drawWrappedText(graphics, buffer.toString(), 0,60, 54, 0, 0, screenWidth, screenHeight, 68);
                if(fadeTimer > 50){
                    String text;
                    // Total seconds choose the time rating: below 3600, below 7800, below 10300,
                    // or above.
                    if((value = hours*60*60 + minutes*60 + minuteMillis/1000) < 3600){text=getString(240);}
                    else if(value < 7800){text=getString(237);}
                    else if(value < 10300){text=getString(238);}
                    else {text=getString(239);}
                    drawWrappedText(graphics, text,0,120,68,0,0,screenWidth,screenHeight,68);
                }

                if(fadeTimer > 51){
                    // With no shots the ratio shows as 100 percent, avoiding division by zero.
                    if(shots !=0){value = hits*100/shots;} else {value=100;}
                    drawWrappedText(graphics, getString(241),0,10,82,0,0,screenWidth,screenHeight,20);
                    StringBuffer percentText = new StringBuffer(128);
                    percentText.append(value);
                    percentText.append(getString(242));
                    drawWrappedText(graphics, percentText.toString(),0,120,82,0,0,screenWidth,screenHeight,68);
                }

                if(fadeTimer > 52){
                    StringBuffer rating = new StringBuffer(128);
                    // value here still holds the percentage from the previous block, which only
                    // runs when the timer is above 51, as it is here.
                    if(value > 97){rating.append(getString(240));}
                    else if(value>95){rating.append(getString(237));}
                    else if(value>85){rating.append(getString(238));}
                    else{rating.append(getString(239));}
                    if(shots < 90){rating.append(getString(243));}
                    int percent;
                    // The full-hit rate is zero when there were no hits, so no division by zero.
                    if(hits !=0){percent = fullHits*100/hits;} else {percent = 0;}
                    if(percent > 90){rating.append(getString(244));}
                    drawWrappedText(graphics, rating.toString(),0,120,96,0,0,screenWidth,screenHeight,68);
                }
                return;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                return;
            case 45:
                // Moves the view so the player's unit sits centerX / 2 and centerY / 2 from the
                // top-left corner.
                int frameX = isoToScreenX(playerState.unit.tileX, playerState.unit.tileY) - centerX / 2;
                setOrigin(frameX, (playerState.unit.tileY + playerState.unit.tileX) * 9 - centerY / 2);
                return;
            case 54:
                setColorRgb(graphics, 0);
                fillRect(graphics, 0, 0, screenWidth, screenHeight);
                setColorRgb(graphics, 16777215);
                drawWrappedText(graphics, getString(245), 0, centerX, centerY - GameData.lineHeights[fontIndex] / 2, 0, 0, screenWidth, screenHeight, 36);
                return;
            default:
                return;
        }
    }

    // Scales the distance by the frame time and clamps it to at least 1 and at most
    // 65536 / divisor + 1.
    private int clampDistance(int distance, int divisor) {
        // Distance is scaled by frameDelta / 64, so at frameDelta 64 it is unchanged; for example
        // distance 100 at frameDelta 32 gives 50.
        int scaled = distance * frameDelta >> 6;
        // With divisor 256 the limit is 257; results below 1 become 1.
        int limit = 65536 / divisor + 1;
        return 1 > scaled ? 1 : scaled > limit ? limit : scaled;
    }

    private void clearUnitFlags() {
        if (gamePaused) {
            return;
        }
        // Only the first 25 units are checked, so the array must hold at least 25.
        for (int i = 0; i < 25; i++) {
            if (units[i].active) {
                units[i].flagDirty = false;
            }
        }
    }

    final void setUnitAction(Unit unit, int action) {
        // Action 5 is refused once the player's unit has no health left.
        if (playerState.unit.energy <= 0 && action == 5) {
            return;
        }
        // A state with zero in column 0 does not exist for this unit type, so action 1 is used
        // instead.
        if (GameData.stateTable[unit.kind][action][0] == 0) {
            action = 1;
        }
        // In armed mode idle (0) and action 1 map to their armed forms 8 and 12 only when the type
        // defines them; a repeated 12 advances to 13.
        if ((screenId & 0x200) != 0 || (unit.kind == 0 && sideA.scripted) || (unit.kind == 1 && sideB.scripted)) {
            if (action == 0 && GameData.stateTable[unit.kind].length > 8 && GameData.stateTable[unit.kind][8][0] != 0) {
                action = 8;
            }
            if (action == 1 && GameData.stateTable[unit.kind].length > 12 && GameData.stateTable[unit.kind][12][0] != 0) {
                action = 12;
            }
            if (action == 12 && unit.action == 12) {
                action = 13;
            }
            // For the two player types holding an item, the armed idle is chosen by the stance of
            // the unit's own side: 1–2 give 9, 3–4 give 10, 0 gives 11; stance 3–4 also turns 5
            // into 6.
            PlayerState side = unit.kind == 0 ? sideA : sideB;
            if ((unit.kind == 0 || unit.kind == 1) && unit.heldItem != 127) {
                if (action == 8 && (side.weaponKind == 1 || side.weaponKind == 2)) {
                    action = 9;
                }
                if (action == 8 && (side.weaponKind == 3 || side.weaponKind == 4)) {
                    action = 10;
                }
                if (action == 8 && side.weaponKind == 0) {
                    action = 11;
                }
                if (action == 5 && (side.weaponKind == 3 || side.weaponKind == 4)) {
                    action = 6;
                }
            }
            if ((unit.kind == 0 || unit.kind == 1) && unit.heldItem == 127 && action == 8 && side.weaponKind == 0) {
                action = 11;
            }
        }
        unit.action = (byte) action;
        // Any new action restarts from frame 0 with no movement progress.
        unit.progress = 0;
        unit.frame = 0;
        unit.needsRedraw = true;
        unit.flagDirty = true;
        unit.lastActionTime = clock;
        // Actions 5, 6, 7 and 14 also record the hit time.
        if (action == 5 || action == 6 || action == 7 || action == 14) {
            unit.lastAttackTime = clock;
        }
        // Moving actions need an odd direction, so even facings are turned one step.
        if (GameData.stateTable[unit.kind][unit.action][2] != 0 && unit.facing % 2 == 0) {
            setUnitDirection(unit, unit.facing + 1);
        }
    }

    final void rebuildBlockGrid() {
        // Bit 2 marks a horizontal wall and bit 1 a vertical wall in each cell; -1 in the wall
        // arrays means none.
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                this.baseCells[i][j] = 0;
                if (horizontalWalls[i][j] != -1) {
                    this.baseCells[i][j] |= 2;
                }
                if (verticalWalls[i][j] != -1) {
                    this.baseCells[i][j] |= 1;
                }
            }
        }
        byte[][] grid = this.baseCells;
        for (int i = 0; i < objectCount; i++) {
            Marker marker;
            if ((marker = markers[markerOrder[i]]).visible) {
                byte spriteIndex = marker.type;
                byte[] info;
                // Only markers whose sprite info byte 7 is set block; info 4 and 5 give footprint
                // size, swapped when mirrored.
                if ((info = markerTypeInfo[spriteIndex])[7] != 0) {
                    if (info[6] == 0) {
                        if (!marker.flipped) {
                            for (int j = 0; j < info[4]; j++) {
                                for (int k = 0; k < info[5]; k++) {
                                    // The high nibble 0xf0 marks a fully occupied cell, leaving
                                    // the wall bits intact.
                                    grid[marker.tileX + j][marker.tileY + k] |= 0xf0;
                                }
                            }
                        } else {
                            for (int j = 0; j < info[5]; j++) {
                                for (int k = 0; k < info[4]; k++) {
                                    grid[marker.tileX + j][marker.tileY + k] |= 0xf0;
                                }
                            }
                        }
                    } else if (!marker.flipped) {
                        if (marker.tileX != 0) {
                            for (int j = 0; j < info[5]; j++) {
                                grid[marker.tileX][marker.tileY + j] |= 2;
                            }
                        }
                    } else if (marker.tileY != 0) {
                        for (int j = 0; j < info[5]; j++) {
                            grid[marker.tileX + j][marker.tileY] |= 1;
                        }
                    }
                }
            }
        }
    }


    // Copies the static cell flags and marks cells held by units (0xf0) as blocked.
    final void refreshCellFlags() {
        // The block grid is rebuilt only after a door or switch change has set cellsDirty, so the
        // copy below starts from up-to-date base flags.
        if (cellsDirty) {
            rebuildBlockGrid();
            cellsDirty = false;
        }

        int length = baseCells[0].length;

        for (int col = 0; col < mapWidth; ++col) {
            System.arraycopy(baseCells[col], 0, cells[col], 0, length);
        }

        for (int index = 0; index < 25; ++index) {
            Unit unit;
            if ((unit = units[index]) != playerState.unit && unit.active) {
                if (unit.tileX < mapWidth && unit.tileY < mapHeight && currentArea == board[unit.tileX][unit.tileY]) {
                    // Units in states 3 or 4 do not block a cell unless their kind is 3.
                    if (unit.action == 3 || unit.action == 4) {
                        if (unit.kind != 3) {
                            continue;
                        }
                    }

                    cells[unit.tileX][unit.tileY] |= 240;
                }
            }
        }

        // On level 0, cells (57, 24) and (57, 25) are blocked while stageState is 3, and cells
        // (29, 29) and (30, 29) while currentStage is 50.
        if (mapIndex == 0) {
            if (stageState == 3) {
                cells[57][24] |= 240;
                cells[57][25] |= 240;
            }

            if (currentStage == 50) {
                cells[29][29] |= 240;
                cells[30][29] |= 240;
            }
        }

        // The player's own cell is blocked only while screenId is 384.
        if (screenId == 384) {
            cells[playerState.unit.tileX][playerState.unit.tileY] |= 240;
        }
    }

    private boolean canMove(int inX, int inY, int direction, boolean sameLayer) {
        switch (direction) {
            case 1:
                if (inX == mapWidth - 1) {
                    return false;
                }

                // Each direction checks three things: occupancy (high nibble 0xf0) on the target
                // cell, the edge bit of the current cell on that side, and the opposite edge bit
                // of the target cell. Bits 1/4 pair north/south and 2/8 pair west/east.
                if ((cells[inX + 1][inY] & 240) != 0) {
                    return false;
                }

                if ((cells[inX][inY] & 8) != 0) {
                    return false;
                }

                if ((cells[inX + 1][inY] & 2) != 0) {
                    return false;
                }

                // When sameLayer is false, as in findPath, crossing into another layer is allowed.
                if (sameLayer && currentArea != board[inX + 1][inY]) {
                    return false;
                }
                break;
            case 3:
                if (inY == 0) {
                    return false;
                }

                if ((cells[inX][inY - 1] & 240) != 0) {
                    return false;
                }

                if ((cells[inX][inY] & 1) != 0) {
                    return false;
                }

                if ((cells[inX][inY - 1] & 4) != 0) {
                    return false;
                }

                if (sameLayer && currentArea != board[inX][inY - 1]) {
                    return false;
                }
                break;
            case 5:
                if (inX == 0) {
                    return false;
                }

                if ((cells[inX - 1][inY] & 240) != 0) {
                    return false;
                }

                if ((cells[inX][inY] & 2) != 0) {
                    return false;
                }

                if ((cells[inX - 1][inY] & 8) != 0) {
                    return false;
                }

                if (sameLayer && currentArea != board[inX - 1][inY]) {
                    return false;
                }
                break;
            case 7:
                if (inY == mapHeight - 1) {
                    return false;
                }

                if ((cells[inX][inY + 1] & 240) != 0) {
                    return false;
                }

                if ((cells[inX][inY] & 4) != 0) {
                    return false;
                }

                if ((cells[inX][inY + 1] & 1) != 0) {
                    return false;
                }

                if (sameLayer && currentArea != board[inX][inY + 1]) {
                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    // A* search over the cell grid using a pool of 150 nodes; leaves the first step in pathStep.
    final void findPath(int fromX, int fromY, int toX, int toY) {
        boolean[] canStep = new boolean[4];
        PathNode closedHead = null;
        int used = 0;
        PathNode start = this.pathNodes[used++];
        start.x = (byte) fromX;
        start.y = (byte) fromY;
        start.cost = 0;
        start.estimate = (byte) (abs(start.x - toX) + abs(start.y - toY));
        start.next = null;
        start.parent = null;
        PathNode nearestNode = start;
        if (fromX == toX && fromY == toY) {
            this.pathStep = start;
            return;
        }

        // The start and goal cells are saved here and restored after the search, because both are
        // masked to their low four bits so that unit occupancy on them does not block the search.
        byte savedFrom = this.cells[fromX][fromY];
        byte savedTo = this.cells[toX][toY];
        // The goal is unreachable only when its byte is exactly 240. A goal cell that also carries
        // wall bits in its low nibble is still searched.
        if (this.cells[toX][toY] == 240) {
            this.pathStep = null;
            return;
        }

        this.cells[fromX][fromY] &= 15;
        this.cells[toX][toY] &= 15;
        PathNode openHead = start;

        while (openHead != null) {
            PathNode nextNode = openHead;
            PathNode bestNode = openHead;
            while (nextNode.next != null) {
                nextNode = nextNode.next;
                if (nextNode.cost + nextNode.estimate < bestNode.cost + bestNode.estimate) {
                    bestNode = nextNode;
                }
            }

            // The node with the smallest estimate is kept as a fallback target, so an unreachable
            // goal still yields a partial path toward it.
            if (bestNode.estimate < nearestNode.estimate) {
                nearestNode = bestNode;
            }

            // An estimate of 0 means the goal cell has been reached.
            if (nearestNode.estimate == 0) {
                break;
            }

            canStep[0] = this.canMove(bestNode.x, bestNode.y, 3, false);
            canStep[1] = this.canMove(bestNode.x, bestNode.y, 5, false);
            canStep[2] = this.canMove(bestNode.x, bestNode.y, 7, false);
            canStep[3] = this.canMove(bestNode.x, bestNode.y, 1, false);

            // Neighbours already on the open or closed list are not added again; without these two
            // scans the same cell could enter the pool repeatedly and exhaust it.
            for (PathNode node = openHead; node != null; node = node.next) {
                for (int dir = 0; dir < 4; ++dir) {
                    if (node.x == bestNode.x + GameData.DIRECTION_OFFSETS[dir][0] && node.y == bestNode.y + GameData.DIRECTION_OFFSETS[dir][1]) {
                        canStep[dir] = false;
                    }
                }
            }

            for (PathNode node = closedHead; node != null; node = node.next) {
                for (int dir = 0; dir < 4; ++dir) {
                    if (node.x == bestNode.x + GameData.DIRECTION_OFFSETS[dir][0] && node.y == bestNode.y + GameData.DIRECTION_OFFSETS[dir][1]) {
                        canStep[dir] = false;
                    }
                }
            }

            // The neighbour order starts at a random direction, so equally good paths are not
            // always expanded in the same order and units do not all take the same route.
            int dir = nextRandomInt() & 3;
            for (int tried = 0; tried < 4; ++tried) {
                if (canStep[dir]) {
                    // The pool holds 150 nodes. When it runs out, expansion stops and the path
                    // goes toward the nearest node found so far instead of the goal.
                    if (used == 150) {
                        break;
                    }
                    PathNode child = this.pathNodes[used++];
                    child.x = (byte) (bestNode.x + GameData.DIRECTION_OFFSETS[dir][0]);
                    child.y = (byte) (bestNode.y + GameData.DIRECTION_OFFSETS[dir][1]);
                    child.cost = (byte) (bestNode.cost + 1);
                    child.estimate = (byte) (abs(child.x - toX) + abs(child.y - toY));
                    child.next = null;
                    child.parent = bestNode;
                    child.next = openHead;
                    openHead = child;
                }
                dir = (dir + 1) % 4;
            }

            // bestNode is unlinked from the open list before it is pushed onto the closed list.
            // Its next link is cleared first, because that link is reused for the closed list.
            if (openHead != bestNode) {
                PathNode node = openHead;

                while (node.next != null) {
                    if (node.next == bestNode) {
                        if (bestNode.next == null) {
                            node.next = null;
                        } else {
                            node.next = bestNode.next;
                            bestNode.next = null;
                        }
                        break;
                    }

                    node = node.next;
                }
            } else {
                openHead = bestNode.next;
                bestNode.next = null;
            }

            bestNode.next = closedHead;
            closedHead = bestNode;
            if (used == 150) {
                break;
            }
        }

        // Reverse the parent chain so it runs from the start towards the nearest node.
        PathNode reversed = null;
        for (; nearestNode != null; nearestNode = nearestNode.parent) {
            nearestNode.next = reversed;
            reversed = nearestNode;
        }

        this.cells[fromX][fromY] = savedFrom;
        this.cells[toX][toY] = savedTo;
        // reversed is the start node itself, so next is the first step. It is null when the start
        // is the nearest node and no move was found.
        this.pathStep = reversed.next;
    }

    private void turnToward(Unit inUnit, int inX, int inY) {
        int xDiff = inUnit.tileX - inX;
        int yDiff;
        // Ties favour the horizontal axis, so a diagonal neighbour turns the unit east or west.
        if (abs(xDiff) >= abs(yDiff = inUnit.tileY - inY)) {
            if (xDiff > 0) {
                this.setUnitDirection(inUnit, 5);
            } else {
                this.setUnitDirection(inUnit, 1);
            }
        } else if (yDiff > 0) {
            this.setUnitDirection(inUnit, 3);
        } else {
            this.setUnitDirection(inUnit, 7);
        }

    }

    final void steerToward(Unit unit, int moveToX, int moveToY) {
        int xDiff = moveToX - unit.tileX;
        int yDiff = moveToY - unit.tileY;
        if (xDiff == 0 && yDiff == 0) {
            this.setUnitDirection(unit, 0);
        } else {
            // The displacement is split into eight sectors. If |dy|*2 <= |dx| the move is
            // horizontal, if |dy| <= |dx|*2 it is diagonal, and otherwise it is vertical. For
            // example, dx=4, dy=1 gives 2 <= 4, so the unit moves east (1).
            if (abs(yDiff) << 1 <= abs(xDiff)) {
                if (xDiff > 0) {
                    this.setUnitDirection(unit, 1);
                } else {
                    this.setUnitDirection(unit, 5);
                }
            } else if (abs(yDiff) <= abs(xDiff) << 1) {
                if (xDiff > 0) {
                    if (yDiff > 0) {
                        this.setUnitDirection(unit, 0);
                    } else {
                        this.setUnitDirection(unit, 2);
                    }
                } else if (yDiff > 0) {
                    this.setUnitDirection(unit, 6);
                } else {
                    this.setUnitDirection(unit, 4);
                }
            } else if (yDiff > 0) {
                this.setUnitDirection(unit, 7);
            } else {
                this.setUnitDirection(unit, 3);
            }

        }
    }

    private boolean isHeadingToward(Unit inUnit, int toX, int toY) {
        int xDiff = inUnit.tileX - toX;
        int yDiff = inUnit.tileY - toY;
        // This is true only when the target is orthogonally adjacent and the unit already faces
        // it.
        if ((abs(xDiff) == 0 && abs(yDiff) == 1) || (abs(xDiff) == 1 && abs(yDiff) == 0)) {
            if (abs(yDiff) > abs(xDiff)) {
                if (yDiff > 0) {
                    if (inUnit.facing == 3) {
                        return true;
                    }
                } else if (inUnit.facing == 7) {
                    return true;
                }
            } else if (xDiff > 0) {
                if (inUnit.facing == 5) {
                    return true;
                }
            } else if (inUnit.facing == 1) {
                return true;
            }
        }

        return false;
    }

    final void moveActorTo(Unit inUnit, int inX, int inY) {
        if (inUnit.tileX != inX || inUnit.tileY != inY) {
            inUnit.targetX = (byte) inX;
            inUnit.targetY = (byte) inY;
            this.findPath(inUnit.tileX, inUnit.tileY, inUnit.targetX, inUnit.targetY);
            if (pathStep != null) {
                this.turnToward(inUnit, pathStep.x, pathStep.y);
                this.setUnitAction(inUnit, 1);
            }

        }
    }

    private int findActorAt(int inX, int inY) {
        for (int index = 0; index < 25; ++index) {
            // The first match wins. Units in states 3 or 4 are skipped, and so are units whose
            // kind has a zero first attribute.
            if (units[index].tileX == inX && units[index].tileY == inY && units[index].active && units[index].action != 3 && units[index].action != 4 && GameData.KIND_ATTRIBUTES[units[index].kind][0] != 0) {
                return index;
            }
        }
        return -1;
    }

    private int findActorIndexAt(int skipIndex, int inX, int inY, boolean partnersOnly) {
        if (partnersOnly) {
            if (sideA.unit.tileX == inX && sideA.unit.tileY == inY && sideA.unit.active) {
                return 1;
            }

            if (sideB.unit.tileX == inX && sideB.unit.tileY == inY && sideB.unit.active) {
                return 2;
            }
        } else {
            // The search starts at index 2, so units 0 and 1 are never returned here. The caller's
            // own index, skipIndex, is skipped.
            for (int i = 2; i < 25; ++i) {
                if (units[i].tileX == inX && units[i].tileY == inY && i != skipIndex && units[i].active && units[i].action != 3 && units[i].action != 4) {
                    return i;
                }
            }
        }

        return -1;
    }

    private int findActorAhead(int skipIndex, int inX, int inY, int direction, boolean partnersOnly) {
        int nextX;
        int nextY;
        if (direction == 1) {
            nextX = inX + 1;
            nextY = inY;
        } else if (direction == 7) {
            nextX = inX;
            nextY = inY + 1;
        } else if (direction == 5) {
            nextX = inX - 1;
            nextY = inY;
        } else {
            if (direction != 3) {
                return -1;
            }

            nextX = inX;
            nextY = inY - 1;
        }

        return this.findActorIndexAt(skipIndex, nextX, nextY, partnersOnly);
    }

    private int findOpenDoor(int inX, int inY, int direction) {
        int index = 0;

        while (index < this.markerCount) {
            if (!this.markers[index].enabled || !this.markers[index].visible) {
                ++index;
                continue;
            }

            byte type = this.markers[index].type;
            // Doors whose type has a zero in column 6 match from any direction. The other doors
            // match only when approached along their own orientation; from north or west the test
            // point is shifted back by one cell.
            if (this.markerTypeInfo[type][6] == 0) {
                if (this.markers[index].flipped) {
                    // The width and height columns (4 and 5) are swapped for vertical doors.
                    if (this.containsPoint(inX, inY, this.markers[index].tileX, this.markers[index].tileY, this.markerTypeInfo[type][5], this.markerTypeInfo[type][4])) {
                        return index;
                    }
                } else if (this.containsPoint(inX, inY, this.markers[index].tileX, this.markers[index].tileY, this.markerTypeInfo[type][4], this.markerTypeInfo[type][5])) {
                    return index;
                }

                ++index;
                continue;
            }

            if (direction == 1) {
                if (!this.markers[index].flipped && this.containsPoint(inX, inY, this.markers[index].tileX, this.markers[index].tileY, this.markerTypeInfo[type][4], this.markerTypeInfo[type][5])) {
                    return index;
                }
            } else if (direction == 7) {
                if (this.markers[index].flipped && this.containsPoint(inX, inY, this.markers[index].tileX, this.markers[index].tileY, this.markerTypeInfo[type][5], this.markerTypeInfo[type][4])) {
                    return index;
                }
            } else if (direction == 3) {
                if (this.markers[index].flipped && this.containsPoint(inX, inY + 1, this.markers[index].tileX, this.markers[index].tileY, this.markerTypeInfo[type][5], this.markerTypeInfo[type][4])) {
                    return index;
                }
            } else if (direction == 5 && !this.markers[index].flipped && this.containsPoint(inX + 1, inY, this.markers[index].tileX, this.markers[index].tileY, this.markerTypeInfo[type][4], this.markerTypeInfo[type][5])) {
                return index;
            }

            ++index;
        }

        return -1;
    }

    private void changeActorEnergy(Unit inUnit, int energyChange, boolean showAlert) {
        if (inUnit.action != 3 && inUnit.action != 4) {
            // Values of 128 and above are signed bytes.
            if (energyChange >= 128) {
                energyChange -= 256;
            }

            // Cheat 1 cancels any loss of the player's energy. The damage flash below is also
            // skipped, because the change is already 0.
            if (inUnit == this.playerState.unit && isCheatEnabled(1) && energyChange < 0) {
                energyChange = 0;
            }

            if (showAlert && energyChange < 0 && (inUnit.kind == 0 || inUnit.kind == 1)) {
                damageFlashTime = 1000;
            }

            // A sum above 128 is set to 125, and a sum below -127 is set to 0. The result is then
            // clamped to the range 0..maxEnergy (the unit's maximum energy). For example, energy
            // 120 plus 20 gives 140, which is set to 125 and then clamped to maxEnergy.
            if ((energyChange = inUnit.energy + energyChange) > 128) {
                energyChange = 125;
            }

            if (energyChange < -127) {
                energyChange = 0;
            }

            inUnit.energy = (byte) energyChange;
            if (inUnit.energy < 0) {
                inUnit.energy = 0;
            } else if (inUnit.energy > inUnit.maxEnergy) {
                inUnit.energy = inUnit.maxEnergy;
            }

            // Reaching zero energy triggers action 3.
            if (inUnit.energy <= 0) {
                this.setUnitAction(inUnit, 3);
            }

        }
    }

    final void openDoor(int doorIndex) {
        // The grid is marked dirty even when the index is out of range, so the next refresh
        // rebuilds it regardless.
        cellsDirty = true;
        if (doorIndex >= 0 && doorIndex < this.markerCount) {
            this.markers[doorIndex].visible = true;
        }
    }

    final void closeDoor(int doorIndex) {
        cellsDirty = true;
        if (doorIndex >= 0 && doorIndex < this.markerCount) {
            this.markers[doorIndex].visible = false;
        }
    }

    final void openDoorSwitch(int doorIndex, int index) {
        cellsDirty = true;
        if (doorIndex >= 0 && doorIndex < this.markerCount) {
            if (index >= 0 && index < this.markers[doorIndex].partCount) {
                this.markers[doorIndex].parts[index].open = true;
            }
        }
    }

    final void closeDoorSwitch(int doorIndex, int index) {
        cellsDirty = true;
        if (doorIndex >= 0 && doorIndex < this.markerCount) {
            if (index >= 0 && index < this.markers[doorIndex].partCount) {
                this.markers[doorIndex].parts[index].open = false;
            }
        }
    }

    private void clearEventQueue() {
        queueRead = 0;
        queueWrite = 0;
        this.queueState = 2;
        stageState = 2;
    }

    private void queueStageStart(boolean repeatable, int stage, int unused) {
        this.stageEvent.type = 8;
        this.stageEvent.repeatable = repeatable;
        this.stageEvent.triggered = false;
        this.stageEvent.arg1 = (short) stage;
        this.stageEvent.arg2 = 0;
        this.enqueueEvent(this.stageEvent);
    }

    // Ring buffer of 20 events.
    private void enqueueEvent(GameEvent event) {
        this.eventQueue[queueWrite] = event;
        // The ring buffer does not check for overflow. The 21st event written without a read
        // overwrites the oldest one.
        queueWrite = (byte) ((queueWrite + 1) % 20);
        if (this.queueState == 2) {
            this.queueState = 0;
        }

        // The buffer built here is discarded, so this line has no effect on state.
        new StringBuffer().append("queueEvent ").append(event.type).append(" ").append(event.target).append(" ").append(event.repeatable)
                .append(" ").append(event.triggered).append(" ").append(event.arg1).append(" ").append(event.arg2);
    }

    private void advanceEventRead() {
        // When read catches up with write, the queue becomes empty (state 2).
        if ((queueRead = (byte) ((queueRead + 1) % 20)) == queueWrite) {
            this.queueState = 2;
        } else {
            this.queueState = 0;
        }

    }

    private void processEvent() {
        if (!isCheatEnabled(3)) {
            // Events are consumed only in queue state 1. Events that return early stay at the head
            // and are retried later.
            if (this.queueState == 1) {
                GameEvent event = this.eventQueue[queueRead];
                byte target = event.target;
                switch (event.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if (screenId != 131) {
                            break;
                        }
                        return;
                    case 8:
                        if (stageState == 2) {
                            break;
                        }
                        return;
                    case 9: {
                        Unit unit;
                        switch (target) {
                            case 0:
                                unit = this.sideA.unit;
                                break;
                            case 1:
                                unit = this.sideB.unit;
                                break;
                            case 2:
                                unit = this.playerState.unit;
                                break;
                            case 3:
                                unit = this.bonusActor;
                                break;
                            case 7:
                                unit = this.itemUnit;
                                break;
                            default:
                                // An unknown target is dropped rather than left to stall the
                                // queue.
                                this.advanceEventRead();
                                return;
                        }

                        // A unit move event completes only once the unit has no target, meaning
                        // targetX and targetY are both -1.
                        if (unit.targetX == -1 && unit.targetY == -1) {
                            break;
                        }
                        return;
                    }
                    default:
                        break;
                }

                this.advanceEventRead();
            }

        }
    }

    static void advancePhase(boolean reset) {
        // stageState 2 is idle and ignores every call. A reset sets it to 2 and currentStage to 0.
        // Otherwise states 0 and 3 move to 1, state 1 moves to 0, and each move to 0 increments
        // currentStage.
        if (stageState != 2) {
            if (reset) {
                stageState = 2;
                currentStage = 0;
            } else {
                if (stageState == 0 || stageState == 3) {
                    stageState = 1;
                    return;
                }

                stageState = 0;
                ++currentStage;
            }

        }
    }

    private void useFirstAid() {
        // A first-aid item (counts[5]) is used only when there is one and the player's energy
        // (unit.energy) is below its maximum (unit.maxEnergy). The change passed in is that
        // maximum, so the energy is refilled to its cap.
        if (this.playerState.counts[5] <= 0) {
            return;
        }
        if (this.playerState.unit.energy == this.playerState.unit.maxEnergy) {
            showMessage(0, 2,
                    getString(28), 0);
            return;
        }
        changeActorEnergy(this.playerState.unit, this.playerState.unit.maxEnergy, true);
        --this.playerState.counts[5];
        if (this.playerState.unit.kind == 0) {
            showMessage(0, 2,
                    getString(34), 0);
            return;
        }
        showMessage(0, 2,
                getString(35), 0);
    }


   /**
    * Moves the active player one cell in direction 1, 3, 5 or 7 (+x, -y, -x, +y). Returns true
    * when the move opened an exchange screen, showed a message or triggered a lock; false when
    * nothing happened.
    */
   private boolean tryMove(int dir) {
      PlayerState side;
      if (activeSideId == 1) {
         side = sideB;
      } else {
         side = sideA;
      }

      // With item 6 selected, a move uses a first-aid item instead, so no target cell is computed.
      if (playerState.selectedItem == 6) {
         useFirstAid();
         return false;
      }

      byte moverX = playerState.unit.tileX;
      byte moverY = playerState.unit.tileY;
      int targetX = moverX;
      int targetY = moverY;
      if (dir == 1) {
         targetX = moverX + 1;
      } else if (dir == 3) {
         targetY = moverY - 1;
      } else if (dir == 5) {
         targetX = moverX - 1;
      } else if (dir == 7) {
         targetY = moverY + 1;
      }

      // Stepping onto the partner's cell while both heroes are on the same map (mapIndex) starts an
      // exchange between them instead of a door check.
      if (side.unit.tileX == targetX && side.unit.tileY == targetY && side.mapIndex == playerState.mapIndex) {
         // The exchange needs both units on cells with the same board value; otherwise the step is
         // refused.
         if (board[playerState.unit.tileX][playerState.unit.tileY] != board[side.unit.tileX][side.unit.tileY]) {
            return false;
         }

         byte fromX = playerState.unit.tileX;
         byte fromY = playerState.unit.tileY;
         byte toX = side.unit.tileX;
         byte toY = side.unit.tileY;
         // (tx, ty) ends up as the larger corner of the pair, where the wall between them is stored
         byte tx = fromX;
         byte ty = fromY;
         byte fx = toX;
         byte fy = toY;
         if (fx > tx || fy > ty) {
            tx = toX;
            fx = fromX;
            ty = toY;
            fy = fromY;
         }

         int dx = tx - fx;
         int dy = ty - fy;
         boolean blocked;
         // Cells more than one apart or diagonal share no wall, so nothing blocks them; a unit
         // only one step away always passes this test.
         if (dx > 1 || dy > 1 || dx > 0 && dy > 0) {
            blocked = false;
         } else if (dx > 0 && horizontalWalls[tx][ty] != -1) {
            blocked = true;
         } else {
            blocked = dy > 0 && verticalWalls[tx][ty] != -1;
         }

         if (blocked) {
            return false;
         }

         // Screen 138 is the exchange screen. Each list's start row comes from the selected
         // entry's second itemOrder byte, and zero there means the list starts at row 1.
         screenId = 138;
         activeColumn = 0;
         if (itemOrder[2 * sideA.selectedItem + 1] != 0) {
            leftSelection = itemOrder[2 * sideA.selectedItem + 1];
            leftScroll = rankOf(sideA.selectedItem, (byte) 1);
         } else {
            leftSelection = 1;
            leftScroll = 1;
         }

         if (itemOrder[2 * sideB.selectedItem + 1] != 0) {
            rightSelection = itemOrder[2 * sideB.selectedItem + 1];
            rightScroll = rankOf(sideB.selectedItem, (byte) 2);
         } else {
            rightSelection = 1;
            rightScroll = 1;
         }

         leftVisible = 0;
         rightVisible = 0;
         menuOpenTime = clock;
         return true;
      }

      // On sideB, selection 10 only shows text 140 and still counts as a handled move.
      if (playerState.selectedItem == 10 && playerState == sideB) {
         showMessage(0, 1, getString(140), 0);
         return true;
      }

      // A negative id means no door lies in the target direction, so the move is refused.
      facedDoor = (short) findOpenDoor(targetX, targetY, dir);
      if (facedDoor < 0) {
         return false;
      }

      // A door that is not automatic opens only when the board value under it is the player's
      // area (currentArea).
      if (!markers[facedDoor].automatic
            && currentArea != board[markers[facedDoor].tileX][markers[facedDoor].tileY]) {
         return false;
      }

      byte itemId = playerState.selectedItem;
      short doorId = facedDoor;
      Item item = playerState.slots[itemId];
      boolean anyFired = false;
      boolean kind2Fired = false;

      // Fires every untriggered lock of the selected item whose entry points at this door. Only
      // non-repeatable locks stay triggered, so repeatable ones can fire again on the next try.
      for (int i = 0; i < item.entryCount; i++) {
         GameEvent lock;
         if (!(lock = levelEvents[item.entries[i].eventIndex]).triggered && item.entries[i].doorIndex == doorId) {
            anyFired = true;
            enqueueEvent(lock);
            if (!lock.repeatable) {
               lock.triggered = true;
            }

            if (markers[doorId].automatic) {
               if (lock.type == 0) {
                  playMenuSound(3);
               }

               if (lock.type == 4) {
                  playMenuSound(4);
               }
            }

            if (lock.type == 2) {
               kind2Fired = true;
               playMenuSound(6);
            }
         }
      }

      int sideIndex;
      if (playerState == sideA) {
         sideIndex = 0;
      } else {
         sideIndex = 1;
      }

      // With nothing fired and no item selected (item 0), the door's text is shown when one
      // exists. When something fired with item 10 selected, the selection goes back to 0.
      if (!anyFired) {
         if (itemId == 0) {
            // base text ids for the door messages of each side
            int sideAText = 0;
            int sideBText = 0;
            if (mapIndex == 0) {
               sideAText = 478;
               sideBText = 550;
            }

            // The text id is the side's base plus the door's offset. Only level 0 sets nonzero
            // bases, so other levels look up the offset alone.
            int textBase = sideIndex == 0 ? sideAText : sideBText;
            if (getString(textBase + markers[doorId].textOffset) != null) {
               showMessage(0, 2, getString(textBase + markers[doorId].textOffset), 0);
            }
         }
      } else if (itemId == 10) {
         playerState.selectedItem = 0;
      }

      // A kind-2 lock fired with an item selected also marks item 0's untriggered repeatable locks
      // on this door, other than kind 8, as triggered, so they cannot fire later.
      if (kind2Fired && itemId != 0) {
         Item baseItem = playerState.slots[0];

         for (int i = 0; i < baseItem.entryCount; i++) {
            if (!levelEvents[baseItem.entries[i].eventIndex].triggered && levelEvents[baseItem.entries[i].eventIndex].type != 8
                  && baseItem.entries[i].doorIndex == doorId && levelEvents[baseItem.entries[i].eventIndex].repeatable) {
               levelEvents[baseItem.entries[i].eventIndex].triggered = true;
            }
         }
      }

      // A message opened during the loop (screen 131) makes the move count as handled even when no
      // lock fired.
      if (screenId == 131) {
         return true;
      }

      return anyFired;
   }

   /**
    * Advances all 25 unit slots by one step. Units placed off the map are skipped, and any
    * exception silently ends the pass for the rest of the units.
    */
   private void updateUnits() {
      if (gamePaused) {
         return;
      }

      try {
         for (int k = 0; k < 25; k++) {
            if (units[k].active && units[k].tileX < mapWidth && units[k].tileY < mapHeight) {
               Unit unit = units[k];
               // A unit acts only in the player's area (currentArea), or when hasFixedSlot holds
               // for it.
               if (currentArea == board[unit.tileX][unit.tileY] || hasFixedSlot(unit)) {
                  byte dir = unit.facing;
                  // A nonzero third stateTable entry marks a moving action, and its value is the
                  // frame at which the cell step happens.
                  if (stateTable[unit.kind][unit.action][2] != 0) {
                     // these actions move backwards, so the step goes against the facing
                     if (unit.action == 2 || unit.action == 14) {
                        if (dir == 1) {
                           dir = 5;
                        } else if (dir == 7) {
                           dir = 3;
                        } else if (dir == 5) {
                           dir = 1;
                        } else if (dir == 3) {
                           dir = 7;
                        }
                     }

                     if (unit.moving) {
                        // On a blocked path the action is saved in parkedAction and the unit goes
                        // idle (action 0), so it can resume later. Kind 3 in action 5 on level 0
                        // just waits instead.
                        if (!canMove(unit.tileX, unit.tileY, dir, (screenId & 0x200) > 0)) {
                           if (unit.kind == 3 && unit.action == 5 && mapIndex == 0) {
                              continue;
                           }

                           unit.parkedAction = unit.action;
                           setUnitAction(unit, 0);
                           continue;
                        }

                        unit.parkedAction = -1;
                     }

                     // The cell step happens once, on the first tick showing the step frame.
                     if (unit.frame == stateTable[unit.kind][unit.action][2] && unit.frame != unit.previousFrame) {
                        if (findActorAhead(k, unit.tileX, unit.tileY, dir, false) != -1) {
                           setUnitAction(unit, 0);
                        } else if (unit.kind != 2 && unit.kind != 0 && unit.kind != 1 && unit.kind != 3) {
                           moveCell(unit, dir);
                        } else if (findActorAhead(k, unit.tileX, unit.tileY, dir, true) != -1) {
                           setUnitAction(unit, 0);
                        } else {
                           moveCell(unit, dir);
                        }

                        // When kind 0 or 1 moves while the player stands off the current board
                        // value, the map is rebuilt.
                        if ((unit.kind == 0 || unit.kind == 1) && currentArea != board[playerState.unit.tileX][playerState.unit.tileY]) {
                           rebuildMap();
                        }
                     }
                  } else if (unit.targetX == -1 && unit.targetY == -1 || unit.action == 3 || unit.action == 4 || unit.parkedAction == -1) {
                     if ((unit.targetX != -1 || unit.targetY != -1) && unit.action == 0) {
                        setUnitAction(unit, 1);
                     }
                  } else if (canMove(unit.tileX, unit.tileY, dir, false)) {
                     setUnitAction(unit, unit.parkedAction);
                     unit.parkedAction = -1;
                  }

                  if (unit.frame != unit.previousFrame) {
                     switch (unit.kind) {
                        case 0:
                        case 1:
                           // The outcome of kind 0/1 action 7 at frame 1 comes from hitQuality,
                           // set by drawTimingMark. Result 2 takes 10 energy from the attacked unit
                           // (units[targetUnitIndex]) and result 1 takes 3; result 0 counts as a
                           // failure and takes nothing.
                           if (unit.action == 7 && unit.frame == 1) {
                              shots++;
                              rank++;
                              playMenuSound(5);
                              if (hitQuality == 2) {
                                 fullHits++;
                                 hits++;
                                 changeActorEnergy(units[targetUnitIndex], -10, true);
                                 break;
                              }

                              if (hitQuality == 0) {
                                 failures++;
                                 playMenuSound(5);
                                 break;
                              }

                              playMenuSound(5);
                              hits++;
                              changeActorEnergy(units[targetUnitIndex], -3, true);
                           }
                           break;
                        case 2:
                           if (unit.action == 5 && (unit.frame == 4 || unit.frame == 3)
                                 && (isHeadingToward(unit, playerState.unit.tileX, playerState.unit.tileY)
                                    || unit.tileX == playerState.unit.tileX && unit.tileY == playerState.unit.tileY)) {
                              changeActorEnergy(playerState.unit, -2, true);
                           }
                           break;
                        case 5:
                           if (unit.action == 3 && unit.frame == 2) {
                              queueStageStart(true, 999, 0);
                           }

                           if (unit.action == 5 && (unit.frame == 5 || unit.frame == 6)) {
                              if (!isHeadingToward(unit, playerState.unit.tileX, playerState.unit.tileY)
                                    && (unit.tileX != playerState.unit.tileX || unit.tileY != playerState.unit.tileY)) {
                                 break;
                              }

                              changeActorEnergy(playerState.unit, -2, true);
                              break;
                           }

                           if (unit.action == 6 && unit.frame > 3 && unit.frame < 8 && unit.tileX == playerState.unit.tileX && unit.tileY == playerState.unit.tileY) {
                              changeActorEnergy(playerState.unit, -2, true);
                           }
                           break;
                        default:
                           break;
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Sets the unit's facing, wrapping the direction into 0..7. Adding 8 first keeps inputs down
    * to -8 non-negative, for example -1 gives 7.
    */
   static void setUnitDirection(Unit unit, int dir) {
      unit.facing = (byte)(dir + 8 & 7);
   }

   private void drawItem(Graphics graphics, byte itemId, int x, int y) {
      interfaceSprites[1].paintFrame(graphics, 0, x + 2, y + 1, 0, 0, 0);
      interfaceSprites[1].paintFrame(graphics, 1 + this.playerState.slots[itemId].iconIndex, x + 2, y + 1, 0, 0, 0);
   }

   private void resetTiming() {
      this.markRise = 0;
      this.hitQuality = 0;
      this.markFrame = 3;
   }

   /**
    * Sorts the 8.8 fixed-point position markRise into bands, kept in hitQuality: 0 outside, 1
    * near, 2 in the centre band. markFrame also picks the drawn frame, and markFrame 0 marks an
    * overrun past overrunStart. The bands assume partialBandStart < fullBandStart < fullBandEnd <=
    * partialBandEnd <= overrunStart.
    */
   private void drawTimingMark(Graphics graphics, int x, int frame) {
      // markRise is stored in 1/256 pixel units. For example, 512 per frame moves the sprite 2
      // pixels up.
      int offset = this.markRise >> 8;
      if (this.markRise < this.partialBandStart) {
         this.hitQuality = 0;
         this.markFrame = 3;
      } else if (this.markRise < this.fullBandStart) {
         this.hitQuality = 1;
         this.markFrame = 1;
      } else if (this.markRise < this.fullBandEnd) {
         this.hitQuality = 2;
         this.markFrame = 2;
      } else if (this.markRise < this.partialBandEnd) {
         this.hitQuality = 1;
         this.markFrame = 1;
      } else if (this.markRise < this.overrunStart) {
         this.hitQuality = 0;
         this.markFrame = 3;
      } else {
         this.hitQuality = 0;
         this.markFrame = 0;
      }

      interfaceSprites[0].paintFrame(graphics, frame, this.markX, this.markY - offset, 0, 0, 0);
   }

   private void drawTimingGauge(Graphics graphics) {
      switch (this.screenId) {
         case 646:
            // Band limits are set once, when markRise is still 0, from the unit's current frame
            // bounds and shifted into 8.8 form. For example, a height difference of 10 becomes
            // 2560.
            if (this.markRise == 0) {
               Unit unit = this.units[this.targetUnitIndex];
               byte unitKind = unit.kind;
               // Directions above 4 use the mirrored frame set, read at 8 - dir.
               int reversed = unit.facing > 4 ? 1 : 0;
               byte animation = stateTable[unit.kind][unit.action][4];
               byte frameIndex;
               if (stateTable[unit.kind][unit.action][3] == 4) {
                  frameIndex = dirTable[unit.kind][animation][this.isFacingNear(unit, 0, 1) ? 0 : 1][unit.frame];
               } else {
                  frameIndex = frameTable[animation][reversed != 0 ? 8 - unit.facing : (int) unit.facing][unit.frame];
               }

               int[] bounds = unitSprites[unitKind].getFrameBounds(frameIndex, new int[8], 0, 0);
               if (bounds != null) {
                  this.markX = this.isoToScreenX(unit.tileX, unit.tileY) - this.cameraX + (reversed != 0 ? -bounds[0] + 36 : bounds[0]);
                  this.markY = (unit.tileY + unit.tileX) * 9 - this.cameraY + bounds[1];
                  this.partialBandStart = 1792;
                  this.fullBandStart = bounds[1] - bounds[3] << 8;
                  this.fullBandEnd = bounds[1] - bounds[5] << 8;
                  // Only kind 5 has the extra partialBandEnd/overrunStart band, 7 pixels wide. For
                  // other kinds those bands are empty.
                  if (unitKind != 5) {
                     this.partialBandEnd = this.fullBandEnd;
                     this.overrunStart = this.fullBandEnd;
                  } else {
                     this.partialBandEnd = bounds[1] - bounds[7] - 7 << 8;
                     this.overrunStart = bounds[1] - bounds[7] << 8;
                  }

                  this.markReady = true;
               } else {
                  // Without frame bounds the animation is abandoned and screen 900 is used
                  // instead.
                  this.markReady = false;
                  this.screenId = 900;
               }
            }

            if (this.markReady && !gamePaused) {
               this.markRise += 512;
               this.drawTimingMark(graphics, 0, 10 + this.markFrame);
               return;
            }
            break;
         case 647:
            if (this.markFrame == 0 && !gamePaused) {
               this.drawTimingMark(graphics, 0, 10 + this.markFrame);
               // Flashes the overlay on for the last 100 ms of every 200 ms cycle.
               if ((this.clock - this.lastEventTime) % 200L > 100L) {
                  this.drawTimingMark(graphics, 0, 14 + this.markFrame);
               }
               break;
            }
            return;
         default:
            break;
      }
   }

   private void drawPanel(Graphics graphics) {
      if (isLetterboxed()) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, 12);
         graphics.fillRect(0, screenHeight - 12, screenWidth, 12);
      }

      if (this.screenId != 131 && this.screenId != 137 && this.screenId != 139) {
         return;
      }

      // The text box sits at the bottom except for message types 1 and 3, on screen 137 and on
      // stage 182.
      boolean atBottom = messageType != 1 && messageType != 3 && this.screenId != 137 && currentStage != 182;
      int leftPad = 11;
      int textHeight = 44;
      int textTop = atBottom ? screenHeight - 2 - 44 - 5 - 8 : 2;
      drawFrame(graphics, 2, textTop, screenWidth - 4, 46, 6);
      if (messageType != 1) {
         interfaceSprites[0].paintFrame(graphics, 8, screenWidth - 2 - 3, textTop + 3, 0, 0, 0);
      }

      if (messageType == 2) {
         leftPad = 11;
         drawItem(graphics, this.messageItem, screenWidth - 2 - 11 - 7, textTop + 44 - 6 - 10);
      } else if (messageType == 1) {
         graphics.setColor(255, 255, 255);
         drawWrappedText(graphics, this.getString(this.playerState.slots[this.itemOrder[2 * this.cursorIndex]].nameId), 0, 12, textTop + 14 - this.glyphHeight / 2, 12, textTop, screenWidth - 2 - 11, textTop + this.messagePageHeight, 20);
         textTop += 46;
         textHeight = 94 - textTop;
         leftPad = 8;
         drawFrame(graphics, 2, textTop, screenWidth - 4, textHeight, 6);
         interfaceSprites[0].paintFrame(graphics, 8, screenWidth - 2 - 3, textTop + 3, 0, 0, 0);
      } else if (messageType == 3) {
         graphics.setColor(0, 0, 0);
         fillRect(graphics, 0, 0, screenWidth, screenHeight);
         textTop = 10;
         textHeight = screenHeight - 20;
         leftPad = 0;
      }

      textTop += 2;
      int lineHeight = fonts[0].getLineHeight() + 1;
      // Rounds the usable height down to whole lines and then trims a small margin. For example,
      // 44 with a line height of 9 gives 36 - 3 = 33 (the margin is 4 for messageType 1).
      this.messagePageHeight = textHeight / lineHeight * lineHeight - 2 - (messageType == 1 ? 2 : 1);
      this.listFocus = drawWrappedText(graphics, this.messageText, this.inputCursor, 4, textTop - this.listTop, 4, textTop, screenWidth - 4 - leftPad - 4, textTop + this.messagePageHeight - 1, 20);
      if (this.screenId == 137) {
         int boxTop = textTop + (textHeight + 2 + 12);
         int boxWidth = (this.codeCellWidth + 1) * this.codeLength + 4;
         int boxHeight = (this.glyphHeight << 1) - 1;
         drawFrame(graphics, centerX - boxWidth / 2, boxTop, boxWidth, boxHeight, 6);
         hudSprite.paintFrame(graphics, 13, centerX, 56, 0, 0, 0);
         hudSprite.paintFrame(graphics, 14, centerX, 80, 0, 0, 0);
         hudSprite.paintFrame(graphics, 15, centerX - 27, 69, 0, 0, 0);
         hudSprite.paintFrame(graphics, 16, centerX + 26, 69, 0, 0, 0);
         boxTop += 2;
         int charX = centerX - (this.codeCellWidth + 1) * this.codeLength / 2 + 1;

         for (int i = 0; i < this.codeLength; ++i) {
            if (i == this.cursorIndex) {
               fonts[0].setPalette(0);
            } else {
               fonts[0].setPalette(1);
            }

            String letter = new StringBuffer().append(this.codeBuffer.charAt(i)).toString();
            fonts[0].drawString(graphics, letter, charX, boxTop, 4, true);
            charX += this.codeCellWidth + 1;
         }

         fonts[0].setPalette(0);
      }
   }

   final void showMessage(int menuType, int owner, String text, int style) {
      // While skippingScene is set only a type-2 message gets through, and it clears the flag.
      if (skippingScene) {
         if (menuType != 2) {
            return;
         }

         skippingScene = false;
      }

      // Re-showing over screen 130 keeps the earlier menuOpenTime.
      if (this.screenId != 130) {
         this.menuOpenTime = this.clock;
      }

      this.screenId = 131;
      messageType = (byte)menuType;
      this.messageItem = (byte)owner;
      this.messageText = text;
      this.inputCursor = 0;
      this.listTop = 0;
      this.messagePageHeight = 0;
      this.needsRedraw = true;
   }

   final void startCodeEntry(String title, short unused, byte length) {
      byte heroKind = this.playerState.unit.kind;
      this.screenId = 137;
      messageType = 0;
      this.messageItem = heroKind;
      this.messageText = title;
      this.inputCursor = 0;
      this.codeLength = length;
      this.listTop = 0;
      this.messagePageHeight = 0;
      this.codeBuffer.setLength(0);
      // The code starts as all 'A's; length must be 10 or less or substring throws.
      this.codeBuffer.append("AAAAAAAAAA".substring(0, this.codeLength));
      this.cursorIndex = 0;
      this.needsRedraw = true;
   }

   final void receiveItem(int itemId) {
      giveItem((byte)itemId, this.activeSideId);
      this.codeBuffer.setLength(0);
      if (this.playerState.slots[itemId].type == 4) {
         this.codeBuffer.append(new String(this.getString(26)));
      } else {
         this.codeBuffer.append(new String(this.getString(25)));
      }

      this.codeBuffer.append(' ');
      this.codeBuffer.append(this.getString(this.playerState.slots[itemId].nameId));
      this.codeBuffer.append('.');
      this.showMessage(2, itemId, this.codeBuffer.toString(), 0);
   }

   /**
    * Takes the item from the active side (sideA when activeSideId is 1, otherwise sideB): clears
    * its owned flag, lowers ownedCount and drops the selection if it was this item. Calling it
    * twice is harmless, because the count only drops when the flag was set.
    */
   final void takeItem(byte index) {
      PlayerState who;
      if (this.activeSideId == 1) {
         who = this.sideA;
      } else {
         who = this.sideB;
      }

      if (who.slots[index].owned) {
         who.slots[index].owned = false;
         --who.ownedCount;
         if (who.selectedItem == index) {
            who.selectedItem = 0;
         }
      }
   }

   private void giveItem(byte index, byte team) {
      PlayerState who;
      if (team == 1) {
         who = this.sideA;
      } else {
         who = this.sideB;
      }

      // Giving item 6 adds one to counts[5] every time, even when the item is already owned.
      if (index == 6) {
         ++who.counts[5];
      }

      if (!who.slots[index].owned) {
         who.slots[index].owned = true;
         ++who.ownedCount;
      }
   }

   private int activeRankOf(int index) {
      return rankOf(index, this.activeSideId);
   }

   /**
    * Counts the owned items whose second itemOrder byte is smaller than index's. Ties are not
    * counted, so equal values share a rank.
    */
   private int rankOf(int index, byte team) {
      int rank = 0;
      PlayerState who;
      if (team == 1) {
         who = this.sideA;
      } else {
         who = this.sideB;
      }

      for (int i = 0; i < who.slotCount; ++i) {
         if (who.slots[i].owned && this.itemOrder[i * 2 + 1] < this.itemOrder[index * 2 + 1]) {
            ++rank;
         }
      }

      return rank;
   }

   private int countRankBelow(int minRank, byte team) {
      int count = 0;
      PlayerState who;
      if (team == 1) {
         who = this.sideA;
      } else {
         who = this.sideB;
      }

      for (int i = 0; i < who.slotCount; ++i) {
         if (this.rankOf(i, team) < minRank) {
            ++count;
         }
      }

      return count;
   }


	private void addElapsed(int amount)
	{
		if (gameState == 2)
		{
			stepStartTime += (long)amount;

			for (int index = 0; index < 25; index++)
			{
				units[index].lastActionTime += (long)amount;
				units[index].lastAttackTime += (long)amount;
			}
		}
	}

	/**
	 * Freezes play: records the clock at pause time so unpause can shift all timers by the paused
	 * span. Does nothing outside gameState 2.
	 */
	final void pause()
	{
		if (gameState != 2)
		{
			return;
		}

		setScreen(2);
		stopSound();
		gamePaused = true;
		pauseStartTime = clock;
		needsRedraw = true;
	}

	/**
	 * Reverses pause. The paused span is clock minus pauseStartTime, e.g. paused at 12000 and resumed
	 * at 15500 pushes every unit timer forward by 3500. The span is narrowed to int, so a pause
	 * longer than about 24 days of clock units would overflow.
	 */
	private void unpause()
	{
		gamePaused = false;
		addElapsed((int)(clock - pauseStartTime));
		needsRedraw = true;
		pauseMenuOpened = false;
	}

	/**
	 * Handles one frame of key input for the current gameState and screenId. Returns true only
	 * when the splash state ends and hands over to the sound dialog; every other path returns
	 * false.
	 */
	private boolean processInput()
	{
		boolean backPressed = false;
		int selectPressed = 0;
		// Key 18 is checked both as select and as the pause key below, so its meaning depends on
		// the state tested first.
		selectPressed = (isKeyPressed(2821) || isKeyPressed(18)) ? 1 : 0;

		if (isKeyPressed(19))
		{
			backPressed = true;
		}

		// sceneSkippable is recomputed on every call as a side effect of this condition, whether
		// or not key 18 is down. Key 18 sets skippingScene only when all of these hold; otherwise it
		// falls through to the pause check.
		if ((sceneSkippable = stageState == 1 && gameState == 2 && !gamePaused && !skippingScene && (currentStage != 999 && currentStage != 731 && currentStage != 732 && currentStage != 0 && stageStep < 32) && (screenId != 137 && screenId != 139)) && isKeyPressed(18))
		{
			skippingScene = true;
		}
		else if (!skippingScene)
		{
			// While paused, input goes no further, so no in-game key is processed until unpause.
			if (gamePaused)
			{
				return false;
			}

			if (isKeyPressed(18) && isInGameplay())
			{
				pause();
				return false;
			}
		}

		int deltaX = 0;
		int deltaY = 0;

		switch (gameState)
		{
		case 2:
			// Unit actions 3 and 4 (dying, dead) end normal control. Stage 732 waits for select
			// before moving to screen 384; any other stage queues a switch to 732 first.
			if (playerState.unit.action == 3 || playerState.unit.action == 4)
			{
				if (currentStage == 732)
				{
					if (selectPressed != 0)
					{
						screenId = 384;
					}

					return false;
				}

				advancePhase(true);
				queueStageStart(false, 732, 0);
				return false;
			}

			switch (screenId)
			{
			case 900:
				if (stageState == 0 || stageState == 1)
				{
					return false;
				}

				// With autoSlide on, direction keys turn and step the unit when canAct allows.
				// Otherwise only lastActionTime is reset, so a held key restarts the unit's action
				// timer instead of queueing a move.
				if (autoSlide)
				{
					if (isKeyPressed(2563))
					{
						if (canAct())
						{
							setUnitDirection(playerState.unit, 4);
							setUnitAction(playerState.unit, 1);
						}
						else
						{
							playerState.unit.lastActionTime = clock;
						}
					}
					else if (isKeyPressed(3076))
					{
						if (canAct())
						{
							setUnitDirection(playerState.unit, 0);
							setUnitAction(playerState.unit, 1);
						}
						else
						{
							playerState.unit.lastActionTime = clock;
						}
					}
					else if (isKeyPressed(2049))
					{
						if (canAct())
						{
							setUnitDirection(playerState.unit, 2);
							setUnitAction(playerState.unit, 1);
						}
						else
						{
							playerState.unit.lastActionTime = clock;
						}
					}
					else if (isKeyPressed(3586))
					{
						if (canAct())
						{
							setUnitDirection(playerState.unit, 6);
							setUnitAction(playerState.unit, 1);
						}
						else
						{
							playerState.unit.lastActionTime = clock;
						}
					}
				}

				// Select acts only when the unit has no pending move target, meaning both targetX
				// and targetY are -1.
				if (selectPressed != 0 && playerState.unit.targetX == -1 && playerState.unit.targetY == -1)
				{
					if (playerState.selectedItem == 6)
					{
						useFirstAid();
						return false;
					}

					// Ranged use with autoAim: needs a positive count for the selected kind,
					// otherwise the press is ignored.
					if (autoAim && playerState.weaponKind != 0)
					{
						if (playerState.counts[playerState.weaponKind] <= 0)
						{
							return false;
						}

						Unit shooter = playerState.unit;
						int searchX = shooter.tileX;
						int searchY = shooter.tileY;
						byte facing = shooter.facing;
						int found;

						// look for a target ahead of the unit, widening the search to both sides at each step
						search:
						{
							// findActorIndexAt returning 2 is treated like finding nothing, so the
							// search keeps widening past such a cell. A 2 still held after the
							// search is cleared to -1.
							if ((found = findActorIndexAt(0, searchX, searchY, false)) == -1 || found == 2)
							{
								// Each range step moves the centre one cell along the facing, then
								// checks up to range cells on each side of it. At range 3 this
								// covers the centre plus three cells to each side.
								for (int range = 1; range < 4; range++)
								{
									if (facing == 0 || facing == 1 || facing == 2)
									{
										searchX++;
									}
									else if (facing == 4 || facing == 5 || facing == 6)
									{
										searchX--;
									}

									if (facing == 2 || facing == 3 || facing == 4)
									{
										searchY--;
									}
									else if (facing == 0 || facing == 6 || facing == 7)
									{
										searchY++;
									}

									if ((found = findActorIndexAt(0, searchX, searchY, false)) != -1 && found != 2)
									{
										break search;
									}

									for (int side = 0; side < range; side++)
									{
										int offset = side + 1;
										int sideX = searchX;
										int sideY = searchY;

										if (facing == 2 || facing == 3)
										{
											sideX = searchX - offset;
										}
										else if (facing == 6 || facing == 7)
										{
											sideX = searchX + offset;
										}

										if (facing == 0 || facing == 1)
										{
											sideY = searchY - offset;
										}
										else if (facing == 4 || facing == 5)
										{
											sideY = searchY + offset;
										}

										if ((found = findActorIndexAt(0, sideX, sideY, false)) != -1 && found != 2)
										{
											break search;
										}

										sideX = searchX;
										sideY = searchY;

										if (facing == 3 || facing == 4)
										{
											sideX = searchX + offset;
										}
										else if (facing == 0 || facing == 7)
										{
											sideX = searchX - offset;
										}

										if (facing == 1 || facing == 2)
										{
											sideY = searchY + offset;
										}
										else if (facing == 5 || facing == 6)
										{
											sideY = searchY - offset;
										}

										if ((found = findActorIndexAt(0, sideX, sideY, false)) != -1 && found != 2)
										{
											break search;
										}
									}
								}

								if (found == 2)
								{
									found = -1;
								}
							}
						}

						int target = found;

						// A target is accepted only if its board cell is in the player's area
						// (currentArea).
						if (found != -1 && board[units[target].tileX][units[target].tileY] != currentArea)
						{
							target = -1;
						}

						// Kind 4 never locks on, even with a valid target, and kind 4 also skips
						// the miss penalty below.
						if (target != -1 && playerState.weaponKind != 4)
						{
							turnToward(playerState.unit, units[target].tileX, units[target].tileY);
							needsRedraw = true;
							aimX = units[target].tileX;
							aimY = units[target].tileY;
							lastEventTime = clock;

							if (playerState.weaponKind != 1 && playerState.weaponKind != 2)
							{
								if (playerState.weaponKind == 3 || playerState.weaponKind == 4)
								{
									setUnitAction(playerState.unit, 6);
								}
							}
							else
							{
								setUnitAction(playerState.unit, 5);
							}

							++shots;
							++score;
							targetUnitIndex = target;
							screenId = 646;
							resetTiming();
							lastEventTime = 0L;
							listTop = 0;
							// listFocus starts at 65536, a value far above any scroll position, so
							// the attack list begins unscrolled.
							listFocus = 65536;
						}
						else
						{
							++shots;
							++score;
							playMenuSound(5);

							// A miss costs one use of the kind, starts a 100-unit shake (shakeTime)
							// and returns to the field screen.
							if (playerState.weaponKind != 4)
							{
								shakeTime = 100;
								++failures;
								setUnitAction(playerState.unit, 5);
								--playerState.counts[playerState.weaponKind];
								screenId = 900;
							}
						}

						return false;
					}

					switch (playerState.weaponKind)
					{
					// Kind 0 only checks the adjacent orthogonal cell in front. A diagonal facing
					// leaves aimX and aimY on the unit's own cell.
					case 0:
						aimX = playerState.unit.tileX;
						aimY = playerState.unit.tileY;

						if (playerState.unit.facing == 1)
						{
							++aimX;
						}
						else if (playerState.unit.facing == 7)
						{
							++aimY;
						}
						else if (playerState.unit.facing == 5)
						{
							--aimX;
						}
						else if (playerState.unit.facing == 3)
						{
							--aimY;
						}

						targetUnitIndex = findActorAt(aimX, aimY);

						// The test is greater than zero, so index 0, and -1 for nothing found,
						// never start an attack.
						if (targetUnitIndex > 0)
						{
							screenId = 646;
							resetTiming();
							lastEventTime = 0L;
							listTop = 0;
							listFocus = 65536;
							break;
						}

						setUnitAction(playerState.unit, 7);
						break;
					default:
						if (playerState.counts[playerState.weaponKind] > 0)
						{
							aimX = playerState.unit.tileX;
							aimY = playerState.unit.tileY;

							// start the aiming cursor on the neighbouring cell the unit faces, if it is free
							if (playerState.unit.facing == 5 && aimX - 1 >= 0 && board[aimX - 1][aimY] == currentArea)
							{
								--aimX;
							}

							if (playerState.unit.facing == 1 && aimX + 1 < mapWidth && board[aimX + 1][aimY] == currentArea)
							{
								++aimX;
							}

							if (playerState.unit.facing == 3 && aimY - 1 >= 0 && board[aimX][aimY - 1] == currentArea)
							{
								--aimY;
							}

							if (playerState.unit.facing == 7 && aimY + 1 < mapHeight && board[aimX][aimY + 1] == currentArea)
							{
								++aimY;
							}

							if (playerState.unit.facing == 4 && aimX - 1 >= 0 && aimY - 1 >= 0 && board[aimX - 1][aimY - 1] == currentArea)
							{
								--aimX;
								--aimY;
							}

							if (playerState.unit.facing == 0 && aimX + 1 < mapWidth && aimY + 1 < mapHeight && board[aimX + 1][aimY + 1] == currentArea)
							{
								++aimX;
								++aimY;
							}

							if (playerState.unit.facing == 2 && aimX + 1 < mapWidth && aimY - 1 >= 0 && board[aimX + 1][aimY - 1] == currentArea)
							{
								++aimX;
								--aimY;
							}

							if (playerState.unit.facing == 6 && aimX - 1 >= 0 && aimY + 1 < mapHeight && board[aimX - 1][aimY + 1] == currentArea)
							{
								--aimX;
								++aimY;
							}

							// Screen 901 is cursor aiming; the cursor stays on the unit's cell if
							// the faced cell is blocked or off the map.
							screenId = 901;
							lastEventTime = clock;
						}

						break;
					}

					break;
				}

				if (isKeyPressed(19))
				{
					screenId = 130;
					// itemOrder stores pairs, so entry 2*i+1 holds the list position for slot i and
					// entry 2*i the slot id for list row i.
					cursorIndex = itemOrder[2 * playerState.selectedItem + 1];
					listTop = activeRankOf(playerState.selectedItem);
					listFocus = 0;
					menuOpenTime = clock;
				}

				break;
			case 901:
				// The aiming cursor moves only onto in-bounds cells in the player's area
				// (currentArea). Select attacks the unit there, or spends the item as a miss.
				switch (playerState.weaponKind)
				{
				case 1:
				case 2:
				case 3:
				case 4:
					if (isKeyPressed(2563))
					{
						if (aimX - 1 >= 0 && board[aimX - 1][aimY] == currentArea)
						{
							--aimX;
						}
					}
					else if (isKeyPressed(3076))
					{
						if (aimX + 1 < mapWidth && board[aimX + 1][aimY] == currentArea)
						{
							++aimX;
						}
					}
					else if (isKeyPressed(2049))
					{
						if (aimY - 1 >= 0 && board[aimX][aimY - 1] == currentArea)
						{
							--aimY;
						}
					}
					else if (isKeyPressed(3586))
					{
						if (aimY + 1 < mapHeight && board[aimX][aimY + 1] == currentArea)
						{
							++aimY;
						}
					}
					else if (selectPressed != 0)
					{
						++shots;
						++rank;
						targetUnitIndex = findActorAt(aimX, aimY);

						if (targetUnitIndex > 0)
						{
							screenId = 646;
							resetTiming();
							lastEventTime = 0L;
							listTop = 0;
							listFocus = 65536;
						}
						else
						{
							shakeTime = 100;
							++failures;
							setUnitAction(playerState.unit, 5);
							--playerState.counts[playerState.weaponKind];
							screenId = 900;
							playMenuSound(5);
						}
					}

					deltaX = aimX - playerState.unit.tileX;
					deltaY = aimY - playerState.unit.tileY;
					break;
				default:
					break;
				}

				// turn the unit towards the aiming cursor
				if (deltaX == 0 && deltaY == 0)
				{
					setUnitDirection(playerState.unit, 0);
					break;
				}

				// Picks one of 8 directions from the cursor offset. The offset is horizontal when
				// |dy|*2 <= |dx|, for example (4,1); vertical when |dy| > |dx|*2, for example
				// (1,3); diagonal otherwise, for example (2,3).
				if (abs(deltaY) << 1 <= abs(deltaX))
				{
					if (deltaX <= 0)
					{
						setUnitDirection(playerState.unit, 5);
						break;
					}

					setUnitDirection(playerState.unit, 1);
					break;
				}

				if (abs(deltaY) <= abs(deltaX) << 1)
				{
					if (deltaX <= 0 && deltaY <= 0)
					{
						setUnitDirection(playerState.unit, 4);
						break;
					}

					if (deltaX <= 0)
					{
						setUnitDirection(playerState.unit, 6);
						break;
					}

					if (deltaY <= 0)
					{
						setUnitDirection(playerState.unit, 2);
						break;
					}

					setUnitDirection(playerState.unit, 0);
					break;
				}

				if (deltaY <= 0)
				{
					setUnitDirection(playerState.unit, 3);
					break;
				}

				setUnitDirection(playerState.unit, 7);
				break;
			case 131:
				if (selectPressed != 0)
				{
					// Select pages down by messagePageHeight while unseen rows remain past the focus
					// window. Only after the last page does it return to the list, for messageType 1,
					// or end the turn.
					if (listTop < Math.max(listFocus - messagePageHeight - 2 - 15, 0))
					{
						listTop += messagePageHeight;
					}
					else if (messageType == 1)
					{
						screenId = 130;
						listTop = activeRankOf(itemOrder[2 * cursorIndex]) - 1;
						listFocus = 0;
					}
					else
					{
						processTurn();
					}
				}
				else if (backPressed)
				{
					if (messageType == 1)
					{
						screenId = 130;
						listTop = activeRankOf(itemOrder[2 * cursorIndex]) - 1;
						listFocus = 0;
					}
				}

				break;
			case 138:
				if (selectPressed != 0)
				{
					// Screen 138 moves items between sideA and sideB. Ids below 6 shift one unit
					// of a count when the receiver owns the item; id 6 shifts one unit too, gives
					// the receiver the item and takes it from the giver once its count runs out;
					// any other id moves the whole item. changed is false for every branch except
					// the whole-item move.
					boolean changed = true;

					if (activeColumn == 0)
					{
						if (itemOrder[2 * leftSelection] < 6)
						{
							if (itemOrder[2 * leftSelection + 1] > 1 && itemOrder[2 * leftSelection + 1] < 6)
							{
								if (sideB.slots[itemOrder[2 * leftSelection]].owned && sideA.counts[itemOrder[2 * leftSelection + 1] - 1] > 0)
								{
									--sideA.counts[itemOrder[2 * leftSelection + 1] - 1];
									++sideB.counts[itemOrder[2 * leftSelection + 1] - 1];
								}
							}

							changed = false;
						}
						else if (itemOrder[2 * leftSelection] == 6)
						{
							if (sideA.counts[itemOrder[2 * leftSelection + 1] - 1] < 1)
							{
								changed = false;
							}
							else
							{
								--sideA.counts[itemOrder[2 * leftSelection + 1] - 1];
								++sideB.counts[itemOrder[2 * leftSelection + 1] - 1];

								if (!sideB.slots[itemOrder[2 * leftSelection]].owned)
								{
									sideB.slots[itemOrder[2 * leftSelection]].owned = true;
									++sideB.ownedCount;
								}

								if (sideA.counts[itemOrder[2 * leftSelection + 1] - 1] < 1)
								{
									sideA.counts[itemOrder[2 * leftSelection + 1] - 1] = 0;
									sideA.slots[itemOrder[2 * leftSelection]].owned = false;
									--sideA.ownedCount;

									// Once the emptied slot closes, the selection walks back to
									// the previous open slot, wrapping from 1 to slotCount-1; row
									// 0 is never chosen. This loop never ends if no slot from 1 up
									// is open.
									do
									{
										--leftSelection;

										if (leftSelection < 1)
										{
											leftSelection = sideA.slotCount - 1;
										}
									} while (!sideA.slots[itemOrder[2 * leftSelection]].owned);

									int rankIndex = rankOf(itemOrder[2 * leftSelection], (byte)1);
									// Clamps the scroll so the selected row stays inside the
									// visible window: leftScroll ends within
									// rankIndex-leftVisible+1 to rankIndex.
									leftScroll = Math.min(leftScroll, rankIndex);
									leftScroll = Math.max(leftScroll, rankIndex - leftVisible + 1);
								}

								changed = false;
							}
						}
						else
						{
							sideB.slots[itemOrder[2 * leftSelection]].owned = true;
							++sideB.ownedCount;
							sideA.slots[itemOrder[2 * leftSelection]].owned = false;
							--sideA.ownedCount;

							do
							{
								--leftSelection;

								if (leftSelection < 1)
								{
									leftSelection = sideA.slotCount - 1;
								}
							} while (!sideA.slots[itemOrder[2 * leftSelection]].owned);

							int rankIndex = rankOf(itemOrder[2 * leftSelection], (byte)1);
							leftScroll = Math.min(leftScroll, rankIndex);
							leftScroll = Math.max(leftScroll, rankIndex - leftVisible + 1);
						}
					}
					else if (itemOrder[2 * rightSelection] < 6)
					{
						if (itemOrder[2 * rightSelection + 1] > 1 && itemOrder[2 * rightSelection + 1] < 6)
						{
							if (sideA.slots[itemOrder[2 * rightSelection]].owned && sideB.counts[itemOrder[2 * rightSelection + 1] - 1] > 0)
							{
								--sideB.counts[itemOrder[2 * rightSelection + 1] - 1];
								++sideA.counts[itemOrder[2 * rightSelection + 1] - 1];
							}
						}

						changed = false;
					}
					else if (itemOrder[2 * rightSelection] == 6)
					{
						if (sideB.counts[itemOrder[2 * rightSelection + 1] - 1] < 1)
						{
							changed = false;
						}
						else
						{
							--sideB.counts[itemOrder[2 * rightSelection + 1] - 1];
							++sideA.counts[itemOrder[2 * rightSelection + 1] - 1];

							if (!sideA.slots[itemOrder[2 * rightSelection]].owned)
							{
								sideA.slots[itemOrder[2 * rightSelection]].owned = true;
								++sideA.ownedCount;
							}

							if (sideB.counts[itemOrder[2 * rightSelection + 1] - 1] < 1)
							{
								sideB.counts[itemOrder[2 * rightSelection + 1] - 1] = 0;
								sideB.slots[itemOrder[2 * rightSelection]].owned = false;
								--sideB.ownedCount;

								do
								{
									--rightSelection;

									if (rightSelection < 1)
									{
										rightSelection = sideB.slotCount - 1;
									}
								} while (!sideB.slots[itemOrder[2 * rightSelection]].owned);

								int rankIndex = rankOf(itemOrder[2 * rightSelection], (byte)2);
								rightScroll = Math.min(rightScroll, rankIndex);
								rightScroll = Math.max(rightScroll, rankIndex - rightVisible + 1);
							}

							changed = false;
						}
					}
					else
					{
						sideA.slots[itemOrder[2 * rightSelection]].owned = true;
						++sideA.ownedCount;
						sideB.slots[itemOrder[2 * rightSelection]].owned = false;
						--sideB.ownedCount;

						do
						{
							--rightSelection;

							if (rightSelection < 1)
							{
								rightSelection = sideB.slotCount - 1;
							}
						} while (!sideB.slots[itemOrder[2 * rightSelection]].owned);

						int rankIndex = rankOf(itemOrder[2 * rightSelection], (byte)2);
						rightScroll = Math.min(rightScroll, rankIndex);
						rightScroll = Math.max(rightScroll, rankIndex - rightVisible + 1);
					}

					if (!changed)
					{
						return false;
					}
				}

				// Leaving the exchange screen clears both sides' selection before processTurn.
				if (backPressed || isKeyPressed(19))
				{
					sideA.selectedItem = 0;
					sideB.selectedItem = 0;
					processTurn();
				}

				if (isKeyPressed(2563))
				{
					activeColumn = 0;
					leftSelection = 1;
					leftScroll = 1;
				}

				if (isKeyPressed(3076))
				{
					activeColumn = 1;
					rightSelection = 1;
					rightScroll = 1;
				}

				if (isKeyPressed(2049))
				{
					stepCount = 0;

					if (activeColumn == 0)
					{
						do
						{
							--leftSelection;

							if (leftSelection < 1)
							{
								leftSelection = sideA.slotCount - 1;
							}
						} while (!sideA.slots[itemOrder[2 * leftSelection]].owned);

						int rankIndex = rankOf(itemOrder[2 * leftSelection], (byte)1);
						leftScroll = Math.min(leftScroll, rankIndex);
						leftScroll = Math.max(leftScroll, rankIndex - leftVisible + 1);
					}
					else
					{
						do
						{
							--rightSelection;

							if (rightSelection < 1)
							{
								rightSelection = sideB.slotCount - 1;
							}
						} while (!sideB.slots[itemOrder[2 * rightSelection]].owned);

						int rankIndex = rankOf(itemOrder[2 * rightSelection], (byte)2);
						rightScroll = Math.min(rightScroll, rankIndex);
						rightScroll = Math.max(rightScroll, rankIndex - rightVisible + 1);
					}
				}

				if (isKeyPressed(3586))
				{
					stepCount = 0;

					if (activeColumn == 0)
					{
						do
						{
							++leftSelection;

							if (leftSelection >= sideA.slotCount)
							{
								leftSelection = 1;
							}
						} while (!sideA.slots[itemOrder[2 * leftSelection]].owned);

						int rankIndex = rankOf(itemOrder[2 * leftSelection], (byte)1);
						leftScroll = Math.min(leftScroll, rankIndex);
						leftScroll = Math.max(leftScroll, rankIndex - leftVisible + 1);
					}
					else
					{
						do
						{
							++rightSelection;

							if (rightSelection >= sideB.slotCount)
							{
								rightSelection = 1;
							}
						} while (!sideB.slots[itemOrder[2 * rightSelection]].owned);

						int rankIndex = rankOf(itemOrder[2 * rightSelection], (byte)2);
						rightScroll = Math.min(rightScroll, rankIndex);
						rightScroll = Math.max(rightScroll, rankIndex - rightVisible + 1);
					}
				}

				break;
			case 130:
				if (selectPressed != 0)
				{
					// An item of type 4 cannot be selected; choosing it only shows a message.
					if (playerState.slots[itemOrder[2 * cursorIndex]].type == 4)
					{
						showMessage(1, 2, getString(playerState.slots[itemOrder[2 * cursorIndex]].nameId + 2), 0);
					}
					else
					{
						playerState.selectedItem = itemOrder[2 * cursorIndex];

						// A selection that matches a weaponItems entry also selects the weapon kind
						// at that entry's index (selectActiveWeapon); all six entries are checked.
						for (int colorIndex = 0; colorIndex < 6; ++colorIndex)
						{
							if (playerState.selectedItem == weaponItems[colorIndex])
							{
								selectActiveWeapon(colorIndex);
							}
						}

						processTurn();
					}
				}

				if (backPressed || isKeyPressed(19))
				{
					processTurn();
				}

				if (isKeyPressed(2049))
				{
					stepCount = 0;

					// Moves to the previous open slot, wrapping from 0 to slotCount-1. Unlike the
					// exchange lists, row 0 is allowed here.
					do
					{
						--cursorIndex;

						if (cursorIndex < 0)
						{
							cursorIndex = playerState.slotCount - 1;
						}
					} while (!playerState.slots[itemOrder[2 * cursorIndex]].owned);

					int position = activeRankOf(itemOrder[2 * cursorIndex]);
					listTop = Math.min(listTop, position);
					listTop = Math.max(listTop, position - listFocus + 1);
				}

				if (isKeyPressed(3586))
				{
					stepCount = 0;

					do
					{
						++cursorIndex;

						if (cursorIndex >= playerState.slotCount)
						{
							cursorIndex = 0;
						}
					} while (!playerState.slots[itemOrder[2 * cursorIndex]].owned);

					int position = activeRankOf(itemOrder[2 * cursorIndex]);
					listTop = Math.min(listTop, position);
					listTop = Math.max(listTop, position - listFocus + 1);
				}

				break;
			case 646:
				if (selectPressed != 0)
				{
					switch (playerState.weaponKind)
					{
					case 0:
					case 1:
					case 2:
					case 3:
						if (markFrame == 0)
						{
							lastEventTime = clock;
						}

						screenId = 647;
						break;
					default:
						break;
					}
				}

				// Once markRise passes overrunStart, the attack advances to 647 even without select.
				if (markRise > overrunStart)
				{
					if (markFrame == 0)
					{
						lastEventTime = clock;
					}

					screenId = 647;
				}

				break;
			case 647:
				// The result resolves 600 clock units after lastEventTime. hitQuality 2 is a full
				// hit, 0 a miss, and any other value a partial hit that also deals one extra point
				// of damage.
				if (clock - lastEventTime > 600L)
				{
					playMenuSound(5);

					switch (playerState.weaponKind)
					{
					case 0:
						setUnitAction(playerState.unit, 7);
						screenId = 904;
						break;
					default:
						if (hitQuality == 2)
						{
							++fullHits;
							++hits;

							if (playerState.weaponKind == 1)
							{
								changeActorEnergy(units[targetUnitIndex], -10, true);

								// A kind-5 target with energy left reacts with action 14 after a
								// full hit.
								if (units[targetUnitIndex].kind == 5 && units[targetUnitIndex].energy > 0)
								{
									setUnitAction(units[targetUnitIndex], 14);
								}
							}
							else if (playerState.weaponKind == 2)
							{
								changeActorEnergy(units[targetUnitIndex], -30, true);

								if (units[targetUnitIndex].kind == 5 && units[targetUnitIndex].energy > 0)
								{
									setUnitAction(units[targetUnitIndex], 14);
								}
							}
							else if (playerState.weaponKind == 3)
							{
								changeActorEnergy(units[targetUnitIndex], -20, true);

								if (units[targetUnitIndex].kind == 5 && units[targetUnitIndex].energy > 0)
								{
									setUnitAction(units[targetUnitIndex], 14);
								}
							}
						}
						else if (hitQuality == 0)
						{
							++failures;
						}
						else
						{
							++hits;

							if (playerState.weaponKind == 1)
							{
								changeActorEnergy(units[targetUnitIndex], -3, true);
							}
							else if (playerState.weaponKind == 2)
							{
								changeActorEnergy(units[targetUnitIndex], -9, true);
							}
							else if (playerState.weaponKind == 3)
							{
								changeActorEnergy(units[targetUnitIndex], -6, true);
							}

							changeActorEnergy(units[targetUnitIndex], -1, true);
						}

						shakeTime = 100;
						setUnitAction(playerState.unit, 5);
						--playerState.counts[playerState.weaponKind];
						screenId = 900;
						// hitQuality resets so the next attack starts from a miss unless it is set
						// again.
						hitQuality = 0;
					}
				}

				break;
			case 137:
				if (isKeyPressed(2049))
				{
					// Code entry cycles through the sequence 0-9 then A-Z, wrapping at both ends;
					// the cursor is clamped between 0 and codeLength-1.
					if (codeBuffer.charAt(cursorIndex) == 'A')
					{
						codeBuffer.setCharAt(cursorIndex, '9');
					}
					else if (codeBuffer.charAt(cursorIndex) == '0')
					{
						codeBuffer.setCharAt(cursorIndex, 'Z');
					}
					else
					{
						codeBuffer.setCharAt(cursorIndex, (char)(codeBuffer.charAt(cursorIndex) - 1));
					}
				}
				else if (isKeyPressed(3586))
				{
					if (codeBuffer.charAt(cursorIndex) == 'Z')
					{
						codeBuffer.setCharAt(cursorIndex, '0');
					}
					else if (codeBuffer.charAt(cursorIndex) == '9')
					{
						codeBuffer.setCharAt(cursorIndex, 'A');
					}
					else
					{
						codeBuffer.setCharAt(cursorIndex, (char)(codeBuffer.charAt(cursorIndex) + 1));
					}
				}
				else if (isKeyPressed(2563))
				{
					cursorIndex = Math.max(cursorIndex - 1, 0);
				}
				else if (isKeyPressed(3076))
				{
					cursorIndex = Math.min(cursorIndex + 1, codeLength - 1);
				}
				else if (selectPressed != 0)
				{
					screenId = 384;
				}

				break;
			case 384:
				if (stageState == 0 || stageState == 1)
				{
					return false;
				}

				if (autoSlide)
				{
					if (isKeyPressed(2563))
					{
						if (canAct())
						{
							setUnitDirection(playerState.unit, 4);
							setUnitAction(playerState.unit, 1);
						}
						else
						{
							playerState.unit.lastActionTime = clock;
						}
					}
					else if (isKeyPressed(3076))
					{
						if (canAct())
						{
							setUnitDirection(playerState.unit, 0);
							setUnitAction(playerState.unit, 1);
						}
						else
						{
							playerState.unit.lastActionTime = clock;
						}
					}
					else if (isKeyPressed(2049))
					{
						if (canAct())
						{
							setUnitDirection(playerState.unit, 2);
							setUnitAction(playerState.unit, 1);
						}
						else
						{
							playerState.unit.lastActionTime = clock;
						}
					}
					else if (isKeyPressed(3586))
					{
						if (canAct())
						{
							setUnitDirection(playerState.unit, 6);
							setUnitAction(playerState.unit, 1);
						}
						else
						{
							playerState.unit.lastActionTime = clock;
						}
					}
				}

				if (isKeyPressed(2821))
				{
					if (canAct())
					{
						// If the facing move fails, the other orthogonal directions are tried in
						// the order 1, 3, 5, 7, skipping the facing. With item 6 selected
						// there are no fallbacks.
						if (!tryMove(playerState.unit.facing) && playerState.selectedItem != 6 && (playerState.unit.facing == 1 || !tryMove(1)) && (playerState.unit.facing == 3 || !tryMove(3)) && (playerState.unit.facing == 5 || !tryMove(5)) && playerState.unit.facing != 7)
						{
							tryMove(7);
						}

						setUnitAction(playerState.unit, 0);
						// Keys are cleared after a step so that a single press does not move the
						// unit twice.
						clearKeys();
					}
				}
				else if (isKeyPressed(19))
				{
					screenId = 130;
					cursorIndex = itemOrder[2 * playerState.selectedItem + 1];
					listTop = activeRankOf(playerState.selectedItem);
					listFocus = 0;
					menuOpenTime = clock;
				}

				break;
			}

			break;
		case 3:
			try
			{
				// Splash timer: after about 5001 accumulated units it switches to state 1 and
				// opens the sound dialog. Exceptions are swallowed, so a failure here just retries
				// on the next frame.
				lastEventTime += (long)paintDelta;

				if (lastEventTime > 5001L)
				{
					setState(1, 129);

					try
					{
						midlet.getAppProperty("HAS-SOUND-QUESTION");
					}
					catch (Exception e)
					{
						;
					}

					setDialog(2, -1, 3);
					return true;
				}
			}
			catch (Exception e)
			{
				;
			}
		}

		return false;
	}


    // Update the shake effect.
    private void updateShake() {
        // While gamePaused the scene never shakes, so any leftover shakeTime is ignored and the
        // offset is held at zero.
        if (gamePaused) {
            this.shakeOffset = 0;
        } else if (this.shakeTime > 0) {
            // shakeTime counts down by the elapsed frame time. It can drop below zero on the last
            // step, and the else branch then ends the shake on the next call.
            this.shakeTime -= this.frameDelta;
            // The offset flips between +3 and -3 every 50 time units. For example, shakeTime 180
            // gives remainder 80 and offset +3, and 130 gives 30 and offset -3. A negative
            // shakeTime gives a negative remainder and so -3.
            if (this.shakeTime % 100 > 50) {
                this.shakeOffset = 3;
            } else {
                this.shakeOffset = -3;
            }
        } else {
            this.shakeOffset = 0;
        }
    }

    /**
     * Draws one frame of the game scene: the floor layer, the floor tiles and walls of the current
     * area, the doors and objects, the units in depth order, the overlay and animation, the black
     * bars or the item HUD, and last the panel. Some states draw less or nothing: a scene skip on
     * certain stages, pause frames, stage 731, the paused screen and the panel-only screens.
     *
     * @param graphics the Graphics to draw the scene on
     */
    private void renderScene(Graphics graphics) {
        // Scene skip: depending on stageState and the stage, the frame is skipped, or the flag is
        // cleared and the frame drawn.
        if (skippingScene) {
            // While skippingScene holds for these stages, or when stageState is 1, only the shake
            // timer advances and nothing is drawn. The previous frame stays on screen.
            if (stageState == 1 || currentStage == 181 || currentStage == 182
                    || currentStage == 171 || currentStage == 172) {
                this.updateShake();
                return;
            }
            // skippingScene is static, so clearing it here affects every instance. Once cleared,
            // the unit timers of all 25 slots are reset once so animations restart from zero.
            this.skippingScene = false;
            for (int i = 0; i < 25; ++i) {
                this.units[i].lastActionTime = 0L;
                this.units[i].lastAttackTime = 0L;
            }
        }
        // While pause frames remain, one is counted down and no new frame is drawn.
        if (this.pauseFrames > 0) {
            // Each skipped frame uses up one pause frame. Nothing is painted, including the HUD.
            --this.pauseFrames;
            return;
        }
        // Stage 731 with stageState 1 draws only the overlay.
        if (currentStage == 731 && stageState == 1) {
            this.drawOverlay(graphics);
            return;
        }
        // cameraMoving is cleared; centerOnUnit sets it again while the camera is still moving.
        this.cameraMoving = false;
        // The camera is centred on cameraUnit (centerOnUnit does nothing while gamePaused).
        this.centerOnUnit(this.cameraUnit, false);
        // skipScene set to true means this frame only refreshes the panel, or the paused screen,
        // and skips the whole scene.
        boolean skipScene = false;
        if (this.needsRedraw) {
            // A pending full redraw takes priority over the panel-only paths below, so the
            // complete scene is painted this frame.
            this.needsRedraw = false;
            skipScene = false;
        } else {
            if (GameCanvas.screenId == 646
                    || GameCanvas.screenId == 647) {
                this.drawTimingGauge(graphics);
            }
            if (GameCanvas.gamePaused) {
                skipScene = true;
            } else if (GameCanvas.screenId == 131
                    && !this.cameraMoving) {
                this.drawPanel(graphics);
                skipScene = true;
            } else if (GameCanvas.screenId == 137) {
                this.drawPanel(graphics);
                skipScene = true;
            }
        }
        if (skipScene) {
            return;
        }
        this.updateShake();
        Graphics g = graphics;
        // Layer pixel at the screen's top left: the camera position less the screen position of
        // the area's corner, x from column minColumn at row maxRow (the left-most cell) and y from
        // minColumn + minRow (the top-most cell), 9 pixels per column or row. The shake offset
        // moves the layer down.
        int layerX = this.cameraX - this.isoToScreenX(this.minColumn, this.maxRow);
        int layerY = this.cameraY - (this.minColumn + this.minRow) * 9 - this.shakeOffset;
        int layerWidth = Engine.layerSizes[0][5];
        int layerHeight = Engine.layerSizes[0][6];
        Engine.setLayerPosition(0, layerX, layerY);
        Engine.paintLayer(g, 0, 0, 0);
        // The four fills blacken any screen strip the background layer does not cover, on the
        // left, right, top and bottom. Without them the previous frame would show through at map
        // edges.
        if (layerX < 0) {
            g.setColor(0);
            g.fillRect(0, 0, -layerX, GameCanvas.screenHeight);
        }
        if (layerWidth - layerX < GameCanvas.screenWidth) {
            g.setColor(0);
            g.fillRect(layerWidth - layerX, 0, GameCanvas.screenWidth - layerWidth + layerX, GameCanvas.screenHeight);
        }
        if (layerY < 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, -layerY);
        }
        if (layerHeight - layerY < GameCanvas.screenHeight) {
            g.setColor(0);
            g.fillRect(0, layerHeight - layerY, GameCanvas.screenWidth, GameCanvas.screenHeight - layerHeight + layerY);
        }
        int offsetY = this.shakeOffset;
        int offsetX = 0;
        int visibleHeight = GameCanvas.screenHeight;
        int visibleWidth = GameCanvas.screenWidth;
        int visibleY = this.cameraY;
        int visibleX = this.cameraX;
        // An empty viewport skips every world pass below. The HUD and the queue passes still run.
        if (visibleWidth != 0 && visibleHeight != 0) {
            int tileScreenY = 0;
            // First pass: floor tiles beside markers that are not visible. A tile is drawn only
            // when the marker or its neighbour belongs to the current player's area.
            for (int i = 0; i < GameCanvas.objectCount; ++i) {
                // The middle range of indices is skipped: the loop jumps to the third range.
                if (i == GameCanvas.skipStart) {
                    i = GameCanvas.thirdRangeStart;
                }
                Marker marker = this.markers[this.markerOrder[i]];
                if (marker.visible) {
                    continue;
                }
                // A marker is kept if its own cell or the cell behind it is in the current area.
                // That neighbour cell is (x, y-1) when flipped and (x-1, y) when not; row 0 and
                // column 0 have none.
                if (this.currentArea != this.board[marker.tileX][marker.tileY]
                        && (marker.flipped ? marker.tileY == 0 || this.currentArea != this.board[marker.tileX][marker.tileY - 1]
                        : marker.tileX == 0 || this.currentArea != this.board[marker.tileX - 1][marker.tileY])) {
                    continue;
                }
                // markerTypeInfo[type][5] is how many cells the marker spans along its axis. One
                // floor tile is drawn per spanned cell.
                for (int j = 0; j < this.markerTypeInfo[marker.type][5]; ++j) {
                    int tileScreenX = 0;
                    byte level = 0;
                    if (this.currentArea == this.board[marker.tileX][marker.tileY]) {
                        if (!marker.flipped) {
                            // Column 0 or row 0 has no cell behind it. Skipping avoids a negative
                            // array index.
                            if (marker.tileX == 0) {
                                continue;
                            }
                            level = this.heights[marker.tileX - 1][marker.tileY + j];
                            tileScreenX = this.isoToScreenX(marker.tileX - 1, marker.tileY + j) - visibleX;
                            tileScreenY = (marker.tileX - 1 + (marker.tileY + j)) * 9 - visibleY;
                        } else {
                            if (marker.tileY == 0) {
                                continue;
                            }
                            level = this.heights[marker.tileX + j][marker.tileY - 1];
                            tileScreenX = this.isoToScreenX(marker.tileX + j, marker.tileY - 1) - visibleX;
                            tileScreenY = (marker.tileX + j + (marker.tileY - 1)) * 9 - visibleY;
                        }
                    } else if (!marker.flipped) {
                        if (marker.tileX != 0) {
                            if (this.currentArea != this.board[marker.tileX - 1][marker.tileY]) {
                                continue;
                            }
                            level = this.heights[marker.tileX][marker.tileY + j];
                            tileScreenX = this.isoToScreenX(marker.tileX, marker.tileY + j) - visibleX;
                            tileScreenY = (marker.tileX + (marker.tileY + j)) * 9 - visibleY;
                        } else {
                            continue;
                        }
                    } else {
                        if (marker.tileY == 0) {
                            continue;
                        }
                        if (this.currentArea != this.board[marker.tileX][marker.tileY - 1]) {
                            continue;
                        }
                        level = this.heights[marker.tileX + j][marker.tileY];
                        tileScreenX = this.isoToScreenX(marker.tileX + j, marker.tileY) - visibleX;
                        tileScreenY = (marker.tileX + j + marker.tileY) * 9 - visibleY;
                    }
                    // 127 marks a cell with no floor tile. Other levels select tile id level + 89.
                    if (level != 127) {
                        this.drawTile(g, level + 89, tileScreenX + offsetX, tileScreenY + offsetY, 0, 0, 0);
                    }
                }
            }
            // Second pass: per-cell floor and walls for the visible column and row range, limited
            // to cells in the current area.
            for (int column = this.minColumn; column <= this.maxColumn; ++column) {
                for (int row = this.minRow; row <= this.maxRow; ++row) {
                    int unitX;
                    if (this.board[column][row] != this.currentArea) {
                        continue;
                    }
                    int tileScreenX = this.isoToScreenX(column, row) - visibleX;
                    tileScreenY = (row + column) * 9 - visibleY;
                    byte level = this.heights[column][row];
                    // Tiles at baseLevel are not drawn here, and neither are empty tiles. The rest
                    // are drawn only if their 36x18 box meets the viewport.
                    if (level != 127 && level != GameCanvas.baseLevel && overlapsRect(visibleX, visibleY, visibleWidth, visibleHeight, tileScreenX + visibleX + offsetX, tileScreenY + visibleY + offsetY, 36, 18)) {
                        this.drawTile(g, level + 89, tileScreenX + offsetX, tileScreenY + offsetY, 0, 0, 0);
                    }
                    // Both wall nibbles at 15 mean no wall on either side, so nothing more is
                    // drawn for this cell.
                    if ((this.horizontalWalls[column][row] & 0xF) == 15 && (this.verticalWalls[column][row] & 0xF) == 15) {
                        continue;
                    }
                    // The wall sprite box is 36x50, raised 40 pixels above the tile origin. It is
                    // culled against the viewport before the unit scan.
                    if (!overlapsRect(visibleX, visibleY, visibleWidth, visibleHeight, tileScreenX + visibleX + offsetX, tileScreenY + visibleY + offsetY - 42 + 2, 36, 50)) {
                        continue;
                    }
                    // unitBehind is set when a unit stands one or two cells up-left of this cell
                    // (smaller x and y, both above 0). Both walls of the cell are then left out so
                    // they do not hide the unit.
                    boolean unitBehind = false;
                    if (this.units != null) {
                        for (int k = 0; k < 25; ++k) {
                            Unit unit;
                            if (!(unit = this.units[k]).active) {
                                continue;
                            }
                            unitX = unit.tileX;
                            int unitY = unit.tileY;
                            // Units outside the map bounds are ignored so the board lookup cannot
                            // go out of range.
                            if (unitX >= this.mapWidth || unitY >= this.mapHeight) {
                                continue;
                            }
                            if (this.currentArea != this.board[unitX][unitY]) {
                                continue;
                            }
                            // A unit in a stepping action (isStepping: stateTable column 2 is not
                            // 0) is checked at both its source and target cells. The frame
                            // threshold decides which of the two cells is already its recorded
                            // position.
                            if (GameCanvas.isStepping(unit)) {
                                int sourceX = unitX;
                                int targetX = unitX;
                                int sourceY = unitY;
                                int targetY = unitY;
                                // At or past the threshold, tileX and tileY already hold the
                                // target, so the source is the cell one step back. Before it, the
                                // target is one step ahead. Directions 1, 3, 5 and 7 are the four
                                // axis moves.
                                if (unit.frame >= GameData.stateTable[unit.kind][unit.action][2]) {
                                    if (unit.facing == 3) {
                                        sourceY = unit.tileY + 1;
                                    } else if (unit.facing == 5) {
                                        sourceX = unit.tileX + 1;
                                    } else if (unit.facing == 1) {
                                        sourceX = unit.tileX - 1;
                                    } else if (unit.facing == 7) {
                                        sourceY = unit.tileY - 1;
                                    }
                                } else if (unit.facing == 3) {
                                    targetY = unit.tileY - 1;
                                } else if (unit.facing == 5) {
                                    targetX = unit.tileX - 1;
                                } else if (unit.facing == 1) {
                                    targetX = unit.tileX + 1;
                                } else if (unit.facing == 7) {
                                    targetY = unit.tileY + 1;
                                }
                                // If either cell lies off the map or outside the current area, or
                                // the map is locked, this unit does not make the walls skip.
                                if (sourceX >= this.mapWidth || sourceY >= this.mapHeight
                                        || this.currentArea != this.board[sourceX][sourceY]
                                        || targetX >= this.mapWidth || targetY >= this.mapHeight
                                        || this.currentArea != this.board[targetX][targetY]
                                        || this.mapLocked) {
                                    continue;
                                }
                                if (sourceX < column && sourceX > column - 3 && sourceX > 0
                                        && sourceY < row && sourceY > row - 3 && sourceY > 0) {
                                    unitBehind = true;
                                }
                                if (targetX < column && targetX > column - 3 && targetX > 0
                                        && targetY < row && targetY > row - 3 && targetY > 0) {
                                    unitBehind = true;
                                    continue;
                                }
                                continue;
                            }
                            if (unitX < column && unitX > column - 3 && unitX > 0
                                    && unitY < row && unitY > row - 3 && unitY > 0) {
                                unitBehind = true;
                            }
                        }
                    }
                    // The horizontal wall is drawn before the vertical one. Both are skipped
                    // together when a unit would be hidden.
                    if (!unitBehind) {
                        this.drawWall(g, (short) this.horizontalWalls[column][row], true, tileScreenX + offsetX, tileScreenY + offsetY);
                    }
                    if (unitBehind) {
                        continue;
                    }
                    this.drawWall(g, (short) this.verticalWalls[column][row], false, tileScreenX + offsetX, tileScreenY + offsetY);
                }
            }
            // Third pass: visible markers among the first actorCount indices, drawn directly after
            // culling. A flipped marker's box is mirrored around the 36-pixel tile width.
            for (int i = 0; i < GameCanvas.actorCount; ++i) {
                Marker marker = this.markers[this.markerOrder[i]];
                if (!marker.visible) {
                    continue;
                }
                int drawX = marker.screenX - visibleX;
                int drawY = marker.screenY - visibleY;
                if (marker.flipped) {
                    if (!overlapsRect(visibleX, visibleY, visibleWidth, visibleHeight, marker.screenX - this.markerTypeInfo[marker.type][0]
                            - this.markerTypeInfo[marker.type][2] + 36 + offsetX, marker.screenY + this.markerTypeInfo[marker.type][3] + offsetY,
                            this.markerTypeInfo[marker.type][0], this.markerTypeInfo[marker.type][1])) {
                        continue;
                    }
                } else if (!overlapsRect(visibleX, visibleY, visibleWidth, visibleHeight, marker.screenX + this.markerTypeInfo[marker.type][2] + offsetX,
                        marker.screenY + this.markerTypeInfo[marker.type][3] + offsetY,
                        this.markerTypeInfo[marker.type][0], this.markerTypeInfo[marker.type][1])) {
                    continue;
                }
                this.drawObject(g, this.markerOrder[i], drawX + offsetX, drawY + offsetY);
            }
        }
        if (GameCanvas.followCamera) {
            Unit unit = this.playerState.unit;
            boolean xPositive = this.isFacingNear(unit, 2, 1);
            boolean yPositive = this.isFacingNear(unit, 0, 1);
            int focusX = this.isoToScreenX(unit.tileX, unit.tileY) - this.cameraX;
            int focusY = (unit.tileY + unit.tileX) * 9 - this.cameraY;
            // progress is a 16.16 fixed-point fraction of the step. For example, progress 32768
            // (one half) times 18, shifted right by 16, gives 9 pixels horizontally. The vertical
            // move uses 9 per full step, so the same progress gives 4.
            if (GameData.stateTable[unit.kind][unit.action][2] != 0) {
                if (xPositive) {
                    focusX += unit.progress * 18 >> 16;
                    // Past the threshold the unit's cell already holds the target, so one whole
                    // step (18 or 9) is taken back to keep the motion continuous.
                    if (unit.frame >= GameData.stateTable[unit.kind][unit.action][2]) {
                        focusX -= 18;
                    }
                } else {
                    focusX -= unit.progress * 18 >> 16;
                    if (unit.frame >= GameData.stateTable[unit.kind][unit.action][2]) {
                        focusX += 18;
                    }
                }
                if (yPositive) {
                    focusY += unit.progress * 9 >> 16;
                    if (unit.frame >= GameData.stateTable[unit.kind][unit.action][2]) {
                        focusY -= 9;
                    }
                } else {
                    focusY -= unit.progress * 9 >> 16;
                    if (unit.frame >= GameData.stateTable[unit.kind][unit.action][2]) {
                        focusY += 9;
                    }
                }
            }
            if (GameCanvas.soundOn) {
                GameCanvas.engine.scroll(0, -1);
            }
            // The engine's sprite follows the middle of the unit's 36x18 tile.
            GameCanvas.engine.x = focusX + 18;
            GameCanvas.engine.y = focusY + 9;
            GameCanvas.engine.update(GameCanvas.paintDelta);
            GameCanvas.engine.apply();
            // Absolute distance from cell (25, 40). Following stops once the unit is more than 2
            // cells away on either axis.
            int distanceX = 25 - unit.tileX < 0 ? -(25 - unit.tileX) : 25 - unit.tileX;
            int distanceY = 40 - unit.tileY < 0 ? -(40 - unit.tileY) : 40 - unit.tileY;
            if (distanceX > 2 || distanceY > 2) {
                GameCanvas.followCamera = false;
            }
        }
        // The draw queue is rebuilt every frame. addToQueue fills drawOrder and drawType up to
        // drawQueueLength.
        this.drawQueueLength = 0;
        // Markers in the first range are drawn straight away, before any queued item, so they
        // always sit behind units.
        for (int i = GameCanvas.firstRangeStart; i < GameCanvas.firstRangeEnd; ++i) {
            Marker marker;
            if (!(marker = this.markers[this.markerOrder[i]]).visible) {
                continue;
            }
            if (marker.flipped ? !overlapsRect(this.cameraX, this.cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight, marker.screenX
                    - this.markerTypeInfo[marker.type][0] - this.markerTypeInfo[marker.type][2] + 36, marker.screenY + this.markerTypeInfo[marker.type][3]
                    + this.shakeOffset, this.markerTypeInfo[marker.type][0], this.markerTypeInfo[marker.type][1])
                    : !overlapsRect(this.cameraX, this.cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight, marker.screenX
                    + this.markerTypeInfo[marker.type][2], marker.screenY + this.markerTypeInfo[marker.type][3] + this.shakeOffset,
                    this.markerTypeInfo[marker.type][0], this.markerTypeInfo[marker.type][1])) {
                continue;
            }
            int drawX = marker.screenX - this.cameraX;
            int drawY = marker.screenY - this.cameraY;
            this.drawObject(g, this.markerOrder[i], drawX, drawY + this.shakeOffset);
        }
        // Markers in the second range are queued by their far corner. The span in [4] and [5] is
        // swapped when flipped.
        for (int i = GameCanvas.secondRangeStart; i < GameCanvas.secondRangeEnd; ++i) {
            Marker marker;
            if (!(marker = this.markers[this.markerOrder[i]]).visible) {
                continue;
            }
            if (marker.flipped ? !overlapsRect(this.cameraX, this.cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight, marker.screenX
                    - this.markerTypeInfo[marker.type][0] - this.markerTypeInfo[marker.type][2] + 36, marker.screenY + this.markerTypeInfo[marker.type][3]
                    + this.shakeOffset, this.markerTypeInfo[marker.type][0], this.markerTypeInfo[marker.type][1])
                    : !overlapsRect(this.cameraX, this.cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight, marker.screenX
                    + this.markerTypeInfo[marker.type][2], marker.screenY + this.markerTypeInfo[marker.type][3] + this.shakeOffset,
                    this.markerTypeInfo[marker.type][0], this.markerTypeInfo[marker.type][1])) {
                continue;
            }
            int queueX = marker.tileX;
            int queueY = marker.tileY;
            if (marker.flipped) {
                queueX += this.markerTypeInfo[marker.type][5];
                queueY += this.markerTypeInfo[marker.type][4];
            } else {
                queueX += this.markerTypeInfo[marker.type][4];
                queueY += this.markerTypeInfo[marker.type][5];
            }
            this.addToQueue(0, this.markerOrder[i], queueX, queueY);
        }
        // Units in action 4 are queued as type 4 at their own cell. Units of kind 3 are excluded
        // here and are queued in the next loop instead.
        for (int i = 0; i < 25; ++i) {
            Unit unit;
            if (!(unit = this.units[i]).active) {
                continue;
            }
            if (unit.tileX >= this.mapWidth || unit.tileY >= this.mapHeight) {
                continue;
            }
            if (this.currentArea != this.board[unit.tileX][unit.tileY]) {
                continue;
            }
            if (unit.kind == 3) {
                continue;
            }
            if (unit.action != 4) {
                continue;
            }
            this.addToQueue(4, i, unit.tileX, unit.tileY);
        }
        for (int i = 0; i < 25; ++i) {
            Unit unit;
            if (!(unit = this.units[i]).active) {
                continue;
            }
            if (unit.tileX >= this.mapWidth || unit.tileY >= this.mapHeight) {
                continue;
            }
            if (this.currentArea != this.board[unit.tileX][unit.tileY]) {
                continue;
            }
            if (unit.action == 4) {
                if (unit.kind != 3) {
                    continue;
                }
            }
            // Every other unit in the current area is queued as type 1. It is queued one cell
            // further along both axes than its own cell.
            this.addToQueue(1, i, unit.tileX + 1, unit.tileY + 1);
        }
        for (int i = 0; i < this.drawQueueLength; ++i) {
            if (this.drawType[i] == 0) {
                int drawX = this.markers[this.drawOrder[i]].screenX - this.cameraX;
                int drawY = this.markers[this.drawOrder[i]].screenY - this.cameraY;
                this.drawObject(g, this.drawOrder[i], drawX, drawY + this.shakeOffset);
                continue;
            }
            if (this.drawType[i] == 1) {
                // The active side's unit is swapped for the overlay while fadeTimer is between 1
                // and 19.
                if (this.drawOrder[i] == this.activeSideId - 1
                        && this.fadeTimer > 0 && this.fadeTimer < 20) {
                    this.drawOverlay(g);
                    continue;
                }
                int drawX = this.isoToScreenX(this.units[this.drawOrder[i]].tileX, this.units[this.drawOrder[i]].tileY)
                        - this.cameraX;
                int drawY = (this.units[this.drawOrder[i]].tileY + this.units[this.drawOrder[i]].tileX) * 9
                        - this.cameraY;
                Unit unit;
                // Only the player's unit, while it is cameraUnit, in action 1, 12 or 13, is
                // shifted by the step interpolation and the sprite's per-frame offsets.
                if ((unit = this.units[this.drawOrder[i]]) == this.playerState.unit
                        && unit == this.cameraUnit
                        && (unit.action == 1 || unit.action == 12 || unit.action == 13)) {
                    boolean xPositive = this.isFacingNear(unit, 2, 1);
                    boolean yPositive = this.isFacingNear(unit, 0, 1);
                    // Animation row index: 0, 2 or 4 for actions 1, 12 and 13. It is one higher
                    // when yPositive is false (the unit does not face near direction 0).
                    int animRow = 0;
                    if (unit.action == 12) {
                        animRow = 2;
                    }
                    if (unit.action == 13) {
                        animRow = 4;
                    }
                    if (!yPositive) {
                        ++animRow;
                    }
                    if (GameData.stateTable[unit.kind][unit.action][2] != 0) {
                        if (xPositive) {
                            drawX += unit.progress * 18 >> 16;
                            if (unit.frame >= GameData.stateTable[unit.kind][unit.action][2]) {
                                drawX -= 18;
                            }
                            drawX += GameCanvas.unitSprites[this.playerState.unit.kind].frameOffsetX(animRow, unit.frame);
                        } else {
                            drawX -= unit.progress * 18 >> 16;
                            if (unit.frame >= GameData.stateTable[unit.kind][unit.action][2]) {
                                drawX += 18;
                            }
                            drawX -= GameCanvas.unitSprites[this.playerState.unit.kind].frameOffsetX(animRow, unit.frame);
                        }
                        if (yPositive) {
                            drawY += unit.progress * 9 >> 16;
                            if (unit.frame >= GameData.stateTable[unit.kind][unit.action][2]) {
                                drawY -= 9;
                            }
                        } else {
                            drawY -= unit.progress * 9 >> 16;
                            if (unit.frame >= GameData.stateTable[unit.kind][unit.action][2]) {
                                drawY += 9;
                            }
                        }
                        drawY += GameCanvas.unitSprites[this.playerState.unit.kind].frameOffsetY(animRow, unit.frame);
                    }
                }
                this.drawUnit(g, this.units[this.drawOrder[i]], drawX, drawY + this.shakeOffset);
                continue;
            }
            if (this.drawType[i] == 4) {
                int drawX = this.isoToScreenX(this.units[this.drawOrder[i]].tileX, this.units[this.drawOrder[i]].tileY)
                        - this.cameraX;
                int drawY = (this.units[this.drawOrder[i]].tileY + this.units[this.drawOrder[i]].tileX) * 9
                        - this.cameraY;
                this.drawUnit(g, this.units[this.drawOrder[i]], drawX, drawY + this.shakeOffset);
            }
        }
        // Last world pass: visible markers in the third range, drawn on top of all queued items.
        // Each needs its neighbour cell behind it to be in the current area.
        for (int i = GameCanvas.thirdRangeStart; i < GameCanvas.objectCount; ++i) {
            Marker marker;
            if (!(marker = this.markers[this.markerOrder[i]]).visible) {
                continue;
            }
            if (!marker.flipped) {
                if (marker.tileX == 0) {
                    continue;
                }
                if (this.currentArea != this.board[marker.tileX - 1][marker.tileY]) {
                    continue;
                }
                if (!overlapsRect(this.cameraX, this.cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight, marker.screenX
                        + this.markerTypeInfo[marker.type][2], marker.screenY + this.markerTypeInfo[marker.type][3]
                        + this.shakeOffset, this.markerTypeInfo[marker.type][0], this.markerTypeInfo[marker.type][1])) {
                    continue;
                }
            } else {
                if (marker.tileY == 0) {
                    continue;
                }
                if (this.currentArea != this.board[marker.tileX][marker.tileY - 1]) {
                    continue;
                }
                if (!overlapsRect(this.cameraX, this.cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight, marker.screenX
                        - this.markerTypeInfo[marker.type][0] - this.markerTypeInfo[marker.type][2] + 36,
                        marker.screenY + this.markerTypeInfo[marker.type][3] + this.shakeOffset,
                        this.markerTypeInfo[marker.type][0], this.markerTypeInfo[marker.type][1])) {
                    continue;
                }
            }
            this.drawObject(g, this.markerOrder[i], marker.screenX - this.cameraX, marker.screenY - this.cameraY + this.shakeOffset);
        }
        if (this.fadeTimer > 0) {
            this.drawOverlay(graphics);
        }
        this.drawTimingGauge(graphics);
        // In a dark room with the lights off the whole screen is blackened, then markers 73, 104
        // and 103 are redrawn lowered by 20 pixels. The redraw happens only when marker 73 is
        // visible.
        if (this.inDarkRoom && !this.lightsOn) {
            graphics.setColor(0, 0, 0);
            this.fillRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (this.markers[73].visible) {
                this.drawObject(g, 73, this.markers[73].screenX - this.cameraX, this.markers[73].screenY - this.cameraY + 20 + this.shakeOffset);
                this.drawObject(g, 104, this.markers[104].screenX - this.cameraX, this.markers[104].screenY - this.cameraY + 20 + this.shakeOffset);
                this.drawObject(g, 103, this.markers[103].screenX - this.cameraX, this.markers[103].screenY - this.cameraY + 20 + this.shakeOffset);
            }
        }
        // While isLetterboxed holds, 12-pixel black bars cover the top and bottom, and the item HUD
        // is not drawn.
        if (GameCanvas.isLetterboxed()) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, 12);
            graphics.fillRect(0, GameCanvas.screenHeight - 12, GameCanvas.screenWidth, 12);
        } else if (GameCanvas.hudVisible) {
            int itemX = GameCanvas.screenWidth - 34;
            int itemY = GameCanvas.screenHeight - 17;
            // The ammunition count is shown only when the selected item is the item weaponItems
            // gives for the weapon kind, and both the kind and the item are nonzero.
            if (this.playerState.selectedItem == GameCanvas.weaponItems[this.playerState.weaponKind]) {
                if (this.playerState.weaponKind != 0 && this.playerState.selectedItem != 0) {
                    this.drawText(g, "" + this.playerState.counts[this.playerState.weaponKind], itemX - 3,
                            itemY + 9 + 6 - GameData.textOffsets[0], 68);
                }
            }
            GameCanvas.interfaceSprites[0].paintFrame(g, 9, itemX + 8, itemY + 7, 0, 0, 0);
            this.drawItem(g, this.playerState.selectedItem, itemX, itemY);
            int barX = GameCanvas.screenWidth - 61;
            int barY = GameCanvas.screenHeight - 10 - 2;
            // Filled height of the energy bar out of 9 pixels: energy in proportion to the
            // maximum energy (maxEnergy).
            final int barFill = 9 * this.playerState.unit.energy / this.playerState.unit.maxEnergy;
            GameCanvas.interfaceSprites[0].paintFrame(g, 1, barX, barY, 0, 0, 0);
            // The clip keeps only the bottom barFill rows of the filled sprite drawn over the empty
            // frame. The full clip is restored right after, so later drawing is not cut.
            this.setClip(g, barX, barY + 9 - barFill - 2, 9, 12);
            GameCanvas.interfaceSprites[0].paintFrame(g, 0, barX, barY, 0, 0, 0);
            this.setClip(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // The panel is drawn last so it stays above the scene and the HUD.
        this.drawPanel(graphics);
    }

    /**
     * True while the scene is drawn between black bars, without the item HUD and the idle
     * sequence: when stageState is 1, or on stages 180 to 182 unless stageState is 2.
     */

   private static boolean isLetterboxed() {
       if (stageState == 2)
       {
           return false;
       }
       if (stageState == 1)
       {
           return true;
       }
       // Stages 180 to 182 are letterboxed when stageState gives no override; 2 forces false and 1
       // forces true.
       if (currentStage>=180 && currentStage<= 182)   
       {
           return true;
       }
       
       return false;      
   }


    public final void hideNotify() {
        pauseGame();
        // The hidden flag stops repeated hide events from pausing or saving twice.
        if (!hidden) {
            hidden = true;
            if (isInGameplay()) {
                if (!pauseMenuOpened) {
                    pause();
                } else {
                    stopSound();
                }
            } else {
                stopSound();
            }
            saveOptions();
            clock = System.currentTimeMillis();
        }
    }

    public final void showNotify() {
        resumeGame();
        needsRedraw = true;
        // After a hide, the clock is reset so the time spent hidden is not added as one step.
        if (hidden) {
            clock = System.currentTimeMillis();
            clearKeys();
            hidden = false;
            dialogChoice = 1;
        }
    }

    /**
    *
    * Loads sprite with data from the specified data entry
    * @param  chunkIndex index of the data entry
    * @return    sprite instance, or null for an empty entry
    * @see    Sprite
    */
    private static Sprite loadSprite(int chunkIndex, boolean buildCaches, boolean freeData) {

        byte[] spriteData;
        if ((spriteData = readChunk(chunkIndex)).length == 0) {
            return null;
        }
        Sprite sprite = new Sprite();
        sprite.load(spriteData, 0);

        // Caches are built only when buildCaches is set; with freeData as well, the raw data is
        // released afterwards.
        for (int i = 0; i < sprite.paletteCount; i++) {
            if (buildCaches) {
                sprite.buildCache(i, 0, -1, -1);
            }
        }
        if (buildCaches && freeData) {
            sprite.releaseData(true);
        }
        return sprite;
    }

    private int heightAt(int x, int y) {
        x += minColumn;
        y += minRow;

        // Coordinates are relative to minColumn/minRow; anything outside the bounds or outside the
        // player's area (currentArea) gives 127.
        if (x < minColumn || x > maxColumn || y < minRow || y > maxRow) {
            return 127;
        }

        if (board[x][y] != currentArea) {
            return 127;
        }

        return heights[x][y];
    }

     
      private static void setSoftKeys(int left, int right)
      {
          // -255 leaves that soft key unchanged.
          if (left != -255)
          {
              leftSoftKey = left;
          }
          if (right != -255)
          {
              rightSoftKey =right;
          }

  
      }


     private static boolean isCheatEnabled(int cheat)
      {
         if ((cheatFlags & (1<<cheat) ) != 0)
         {
             return true;
         }
         
         return false;
      }
      
      private static void toggleCheat(int cheat)
      {
         if (isCheatEnabled(cheat))
         {
           cheatFlags &= ~ (1<<cheat);
         }
         else
         {
           cheatFlags |= (1<<cheat);          
         }        
         new StringBuffer().append("CHEAT_INVINCIBLE    = ").append(isCheatEnabled(1));
         new StringBuffer().append("CHEAT_RUN           = ").append(isCheatEnabled(2));
         new StringBuffer().append("CHEAT_END_GAME           = ").append(isCheatEnabled(3));
      }


     final void pushPartnerAside() {
                 try {
                    PlayerState partner = otherSide;
                    if (partner.mapIndex != mapIndex) {
                        return;
                    }
                    byte x = partner.unit.tileX;
                    byte y = partner.unit.tileY;
                    if (board[x][y] != currentArea) {
                        return;
                    }
                    // Only column 2, rows 20 to 23, pushes the actor one column right.
                    if (y >= 20 && y <= 23 && x == 2) {
                        partner.unit.tileX = (byte) (partner.unit.tileX + 1);
                    }
                } catch (Exception e) {
                }
            }
     
// -----------------------------------------------------------------
// Canvas life cycle and main loop
// -----------------------------------------------------------------


  public final void sizeChanged(int width, int height) {
    canvasWidth  = width;
    canvasHeight = height;
  }


  /**
   * game pause.
   */
   protected static void pauseGame() {
     if (!pausedFlag)  {
       pausedFlag = true;
       Engine.onPause();
     }
   }

   /**
    * Game resume.
    */
   protected final void resumeGame() {
     if (pausedFlag) {
       frameStartTime = System.currentTimeMillis();
       lastPaintTime     = frameStartTime;
       lastFrameMs  = frameStartTime;

       pausedFlag = false;
       applyFullScreen();

       if (!repainting) {
         repaint();
       }

       clearKeys();
     }
   }


  private void applyFullScreen() {
    if (display != null && display.getCurrent() != this) {
      display.setCurrent(this);
    }
    setFullScreenMode(true);
  }


  /**
  *
  * Starts the GameCanvas Thread
  */
  protected final void startThread() {
    // A non-negative threadState means a thread already runs; setting it to -1 ends the loop in
    // run (run and paint set it on an exception).
    if (threadState >= 0) {
      return;
    }

    canvasWidth  = 128;
    canvasHeight = 128;

    // key events
    keyStates = new byte[keyCount];
    keyEvents = new byte[keyCount];

    // create our random number generator
    long seed = System.currentTimeMillis();
    if (shuffler == null) {
      shuffler = new Random(seed);
    }
    else {
      shuffler.setSeed(seed);
    }

    // Start the game execution thread
    threadState = 0;
    (new Thread(this)).start();
  }

  
	/**
   * Main game worker thread method.
   * <p>
   * The rate of execution is controlled by using sleep for the amount of
   * time remaining between desired frame rate and the time spent processing
   * the current frame.
   */
  public final void run() {
    try {
      applyFullScreen();

      repainting = false;

      while (threadState >= 0) {
        if (!pausedFlag) {

          repaint();   // request screen repaint, which will call paint()
          serviceRepaints();  // process pending repaints immediately

          // calculate how long we should sleep
          long currentMs = System.currentTimeMillis();
          // Guards against the system clock moving backwards, which would make the sleep too long.
          lastFrameMs = Math.min(lastFrameMs, currentMs);
          // Always sleeps at least 1 ms so other threads get to run even when a frame overruns.
          Thread.sleep(Math.max(1, frameIntervalMs - (currentMs - lastFrameMs)));
          lastFrameMs = System.currentTimeMillis();
        }
        else {
          lastFrameMs = Math.min(lastFrameMs, System.currentTimeMillis());
          Thread.sleep(1);
        }
      }
    }
    catch (Exception ex) {
      threadState = -1;
    }

    // release any allocations
    keyStates = null;
    keyEvents = null;
    cachedLevels = null; 
    System.gc();

    // Destroy the midlet
    midlet.notifyDestroyed();
  }

 
  /**
   * Updates key states and frame timing, then runs and draws the game frame.
   */
   public final void paint(Graphics g) {
    // skip while paused or when already repainting
    if (pausedFlag || repainting) {
      return;
    }
    repainting = true;

    // update key states & states
    for (int i = 0; i < keyCount; i++) {
      // keyEvents holds a per-key counter: positive counts frames held, capped at 126, and
      // negative marks a release seen since the last frame. keyStates gets this frame's snapshot,
      // so a value of 1 means the key went down this frame.
      keyStates[i] = keyEvents[i];
      if (keyEvents[i] != 0) {
        if (keyEvents[i] < 0)     
        {
          keyEvents[i] = 0;  
        }
        else if (keyEvents[i] < 126)
        {
          keyEvents[i]++;
          // Keys 18 and up are flipped to released after the first frame, so they register only
          // once per press even when held.
          if (i >= 18)
          {
            // Negation keeps the count while marking the key as released.
            keyEvents[i] = (byte)(-keyEvents[i]);
          }
        }
      }
    }

    if (pauseCountdown > 0) {
      if (pauseCountdown != Integer.MAX_VALUE) {
        pauseCountdown-=paintDelta;
       }
      clearKeys();
    }
    // update the frame constraint and delta
    frameStartTime = System.currentTimeMillis();
    // The step is clamped to 0..1000 ms so clock changes or long stalls do not make huge jumps.
    paintDelta = (int)(frameStartTime - lastPaintTime);
    if (paintDelta < 0) {
      paintDelta = 0;
    }
    if (paintDelta > 1000)    
    {
      paintDelta = 1000;
     }
    lastPaintTime = frameStartTime;
    totalMs += paintDelta;
    frameCount++;

    try {
      activeGraphics = g;
      screenGraphics = activeGraphics;
      canvasGraphics = screenGraphics;
      
      // draw the stuff
              do {
                if (!hidden) {
    
                    // While skippingScene is set every pass simulates 9999 ms, and the loop repeats
                    // until it clears.
                    if (skippingScene) {
                        elapsedMillis = 9999;
                    } else {
                        elapsedMillis = ((int) (System.currentTimeMillis() - clock));
                    }
                    clock += elapsedMillis;
                    if (elapsedMillis < 0) {
                        elapsedMillis = 0;
                    }
                    frameDelta = elapsedMillis;
                    delay = 20;
                    if (hours < 24 && stageState != 1) {
                        minuteMillis += elapsedMillis;
                        // Game time moves one minute per 60 s of real time and stops at 24 hours.
                        if (minuteMillis > 60000) {
                            minuteMillis = 0;
                            minutes++;
                            if (minutes >= 60) {
                                hours++;
                                minutes = 0;
                                if (hours >= 24) {
                                    hours = 24;
                                    minutes = 0;
                                    minuteMillis = 0;
                                }
                            }
                        }
                    }
    
                    if (stateChanged) {
                        // A frame after stateChanged runs with zero time step so no movement is
                        // applied.
                        frameDelta = 0;
                        stateChanged = false;
                    } else {
                        frameDelta = elapsedMillis;
                    }
                    pressedOnly = gamePaused 
                      || !(gameState == 2 && ((screenId == 384 || screenId == 900) && autoSlide && (isKeyPressed(2049) || isKeyPressed(2563) || isKeyPressed(3076) || isKeyPressed(3586)) 
                        || screenId == 131 && (isKeyPressed(3586) || isKeyPressed(2049)))
                        || (gameState == 14 && (isKeyPressed(3586) || isKeyPressed(2049))));
                    loadState();
                    if (!processInput()) {
                        if (gamePaused) {
                        if (dialogVisible) {
                            drawDialog();
                            handleDialogInput();
                        } else if (gameState == 11 || gameState == 9) {
                            // nothing is drawn in these states
                        } else {
                            if (pauseTimer > 0) {
                                pauseTimer--;
                            } else {
                                // Worked example: menuItemCount 2 gives (128 - 48) / 2 + 10 = 50.
                                menuY = (128 - (menuItemCount + 1 << 4) >> 1) + 10;
                                screenGraphics.setColor(0);
                                fillRect(canvasGraphics, 0, 0, 128, 128);
                                drawMenu();
                                handleInput();
                            }
                        }
                    }
                    tick();
                }
            }
        } while (skippingScene);
        Engine.onFrameEnd();
    } catch (Exception e) {
      threadState = -1;
    }

    repainting = false;
  }


// -----------------------------------------------------------------
// Button & Keypad
// -----------------------------------------------------------------

  /**
   * Marks the mapped key as pressed.
   */
  protected final void keyPressed(int keyBits) {
    byte keyCode = getKeyState(keyBits);
    if (keyEvents == null) {
      return;
    }
    // Repeated pressed events from key auto-repeat are ignored while the key is already held.
    if (keyEvents[keyCode] > 0 ) {
      return;
    }
    if (keyEvents[keyCode] < 0) {
      keyEvents[keyCode] = 0;
    }
    if (keyEvents[keyCode] < 126) {
      keyEvents[keyCode]++;
    }
  }

  /**
   * Marks the mapped key as released.
   */
  protected final void keyReleased(int keyBits) {
    byte keyCode = getKeyState(keyBits);
    if (keyEvents == null) {
      return;
    }
    if (keyEvents[keyCode] > 0) {
      // Release is stored as a negative count so paint can still see the key for one more frame
      // before it is cleared.
      keyEvents[keyCode] = (byte) -keyEvents[keyCode];
    }
  }

  /**
   * Map key to a state.
   */
  private static void mapKey(boolean extra, int keyBits, int keyCode) {
    Integer keyBitsObj = new Integer(keyBits);   // convert int to Integer
    Hashtable map = extra ? directionKeyMap : keyMap;
    Integer keyCodeObj = (Integer) map.get(
        keyBitsObj); // check if key already exists
    // An existing mapping for the same key bits is replaced.
    if (keyCodeObj != null) {
      map.remove(keyBitsObj);
    }
    map.put(keyBitsObj, new Integer(keyCode)); // add the key
  }

  /**
   * Check key states.
   */
  private static byte getKeyState(int keyBits) {
    Integer keyBitsObj = new Integer(keyBits);  // convert int to Integer
    if (keyMap == null) {
      return 0;
    }

    // check key map
    Integer keyCodeObj = (Integer) keyMap.get(keyBitsObj);
    if (keyCodeObj != null) {
      return keyCodeObj.byteValue();
    }

    // check extra map
    keyCodeObj = (Integer) directionKeyMap.get(keyBitsObj);
    if (keyCodeObj != null) {
      return keyCodeObj.byteValue();
    }

    // no mapping
    return 0;
  }

  /**
   * Reset all keys.
   */
  private static void clearKeys() {
    if ((keyStates == null) || (keyEvents == null)) {
      return;
    }

    for (int i = 0; i < keyCount; i++) {
      keyStates[i] = 0;
      keyEvents[i] = 0;
    }
  }

  /**
   * True while the key is held.
   */
  private static boolean isKeyDown(int keyCode) {
    if (keyStates[keyCode] > 0) {
      return true;
    }

    return false;
  }

  /**
   * Returns the highest key index that went down in this frame, or -1.
   */
  public static int findPressedKey() {
    for (int keyCode = keyCount; --keyCode >= 0 ; )
    {
      if (keyStates[keyCode] == 1) {
         return keyCode;
       }
    }
    return -1;
  }

  /**
   * True only in the frame the key went down.
   */
  private static boolean isSingleKeyPressed(int keyCode) {
    if (keyStates[keyCode] == 1) {
      return true;
    }

    return false;
  }


// -----------------------------------------------------------------
// Read data
// -----------------------------------------------------------------


   /**
   * Opens the given data file and reads its block index,
   * unless that file is already open.
   *
   * @param fileName the full path and filename of the data file to load
   */
  private static void loadDataFile(String fileName) {


    streamMode = 1;

    // Load the data
    boolean reloadRequired = (currentFile == null) ||
        (fileName == null) || (fileName.compareTo(currentFile) != 0);
    
    if (reloadRequired) {  
        closeStreams();     

 
      currentFile = fileName;
      dataBuffer  = null;        
      bufferPos   = 0;   
      
      dataStream = openStream(currentFile);
                
      // The file header is entry count, block count, then one start index per block, all 16-bit
      // little-endian.
      entryCount = (short) readShort();
      blockCount = (short) readShort();
      blockStarts = new short[blockCount];

      for (int i = 0; i < blockCount; i++) {
          blockStarts[i] = (short) readShort();
      }  

      blockIndex = 0;
      readBlockTable();
    }
   }

    private static InputStream openStream(String path) {
        InputStream stream = null;
        if(streamMode == 3) {
            stream = new ByteArrayInputStream(dataBuffer, bufferPos, dataBuffer.length - bufferPos);
        } else {
            if(streamMode != 2 && streamMode == 1) {
                stream = "".getClass().getResourceAsStream(path);
            }
        }
        return  stream;
    }

      private static void readBlockTable() {
        int blockSize = 0;
         
        if (blockIndex == blockCount - 1) {
            // The last block runs to entryCount; every other block ends where the next one starts.
            // Example: entryCount 100, blockStarts {0, 40}: block 0 has 40 entries, block 1 has
            // 60.
            blockSize = (entryCount - blockStarts[blockIndex]);
        } else {
            blockSize = (blockStarts[blockIndex + 1] - blockStarts[blockIndex]);
        }
        
        blockOffsets = new int[blockSize + 1];
        for (int i = 0; i < blockSize + 1; i++) {
            // Each offset is a 4-byte little-endian int, so the table takes (blockSize + 1) * 4
            // bytes of the stream.
            blockOffsets[i] = readByte() & 255 | ((readByte() & 255) << 8) | ((readByte() & 255) << 16) | ((readByte() & 255) << 24);
        }

    }               


      private static void closeStreams() {
        closeStream();
        if(streamMode == 3) {
            dataBuffer = null;
        }
        System.gc();
    }


    private static void closeStream() {
        if(dataStream != null) {
            try {
                dataStream.close();
                } catch(Exception e) { }
            dataStream = null;
        }
        streamPos = 0;
    }


    // Finds the block that holds entry pos, opens its file if needed and moves the stream to the
    // entry; the entry's first byte goes to lastByte and the length of the rest is returned.
    private static int seekBlock(int pos) 
    {
         // Finds the last block whose first entry index is not above pos. blockStarts must be
         // ascending for this scan to be right; a pos below blockStarts[0] leaves -1.
         int reqBlock = blockCount - 1;
       while ((reqBlock >= 0)&& (blockStarts[reqBlock] > pos))
        {
            reqBlock--;
        }
      
       if (blockIndex != reqBlock) 
       {
         blockIndex = reqBlock;
         closeStreams();
 
         if (blockIndex == 0) 
         {     
           String filename = currentFile;
           currentFile = null;
           loadDataFile(filename);
         } 
         else 
         {
           dataStream = openStream(new StringBuffer().append(currentFile).append(".").append(blockIndex).toString()); 
           readBlockTable();
         } 
       }
       else if (dataStream == null)
       {
         if (blockIndex == 0) {  
           String filename = currentFile;
           currentFile = null;
           loadDataFile(filename);
         } else {
           dataStream = openStream(new StringBuffer().append(currentFile).append(".").append(blockIndex).toString());
         } 
       }
       // Index of the entry within its block.
       int indexInBlock = pos - blockStarts[blockIndex]; 
       // The entry's start in the block's file, and its size up to the next entry's start.
       int startPos = blockOffsets[indexInBlock];
       int chunkSize = blockOffsets[indexInBlock + 1] - blockOffsets[indexInBlock];

       if (streamPos != startPos) 
        {
         int skip;
         if (streamPos > startPos) {
           closeStream();            
           if (blockIndex == 0) {
             dataStream=openStream(currentFile);
           } else {
             dataStream= openStream(new StringBuffer().append(currentFile).append(".").append(blockIndex).toString());
           } 
           skip = startPos;
         } else {
           skip = startPos - streamPos;
         } 
         skipBytes(skip);
       }

       needsReload = false;
       
       // The first byte of every non-empty entry is kept in lastByte and is not part of the
       // returned data, so callers get chunkSize - 1 bytes. An empty entry yields length 0.
       if (chunkSize > 0) { 
         lastByte = (readByte() &  0xFF);
         chunkSize--;
       }


       return chunkSize;
    }

    /**
   * Reads the data entry with the given index.
   *
   * @param pos the entry index
   * @return the entry data
   */
    private static byte[] readChunk(int pos)
    {
        int length = seekBlock(pos);
        byte[] buf = new byte[length];
        readFully(buf, 0, buf.length);
        return buf;
    }
   
      private static void skipBytes(int n) {
        if(n == 0) {
            return;
        }
        if(streamMode == 3) {
            streamPos += n;
            try {
                while(n > 0) {
                    // skip may return fewer bytes than asked, so it repeats until all are skipped.
                    n = (int) ((long) n - dataStream.skip(n));
                }
                } catch(Exception e) { }
        } else {
            if(skipBuffer == null) {
                skipBuffer = new byte[256];
            }
            // Resource streams are skipped by reading into a 256-byte scratch buffer in pieces.
            for(; n > 256; n -= 256) {
                readFully(skipBuffer, 0, 256);
            }
            if(n > 0) {
                readFully(skipBuffer, 0, n);
            }
        }
    }
    
    private static int readByte() {
        int b = 0;
        try {
            b = dataStream.read();
             } catch(Exception e) { }
        // streamPos counts even a byte read at end of stream (-1), keeping positions aligned with
        // the offset table.
        streamPos++;
        return b;
    }
    
      private static int readShort() {
        return readByte() & 255 | (readByte() & 255) << 8;
    }
    
      private static int readFully(byte[] buffer, int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0)
            {
              int count = dataStream.read(buffer, pos, remaining);
              remaining -= count;
              pos += count;
            }
         } catch(Exception e) { }
        // streamPos moves by the requested length even if the read stopped early, so it tracks
        // what the entry table expects rather than what was read.
        streamPos += length;
        return length;
     }


    // Screen
 
    final static void clipRect(Graphics g, int x, int y, int w, int h)
    {
      g.clipRect(x,y,w,h);
    }
    
    
    final static void setClip(Graphics g, int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
    }
    
    final static void fillRect(Graphics g, int x, int y, int w, int h) {
      g.fillRect(x, y, w, h);
    }    

    final static void drawRectangle(int x, int y, int w, int h)
    {
      screenGraphics.drawRect(x, y, w, h);
    }    


      // -----------------------------------------------------------------
  // Image
  // -----------------------------------------------------------------
  private static void drawImage(Graphics g , Image image ,  int x, int y, int anchor) {
        try {
            g.drawImage(image, x, y, anchor);
        } catch (Exception e) {
    }
    }
                  
  /**
   * Render given tile.
   *
   * @param g the Graphics object to render to
   * @param rgb tile bitmap data
   * @param offset offset inside rgb data
   * @param tileWidth tile/source bitmap width
   * @param dx destination x position
   * @param dy destination y position
   * @param width width of rendered tile
   * @param height height of rendered tile
   * @param alpha true, if image is to be processed with transparency; otherwise, false
   * @param reserved not used
   * @param state transform of the tile
   */
  final static void drawTile(Graphics g, int[] rgb, int offset, int tileWidth,
                             int dx, int dy, int width, int height,
                             boolean alpha, boolean reserved, int state) {

    // if given tile is transformed through the state variable,
    // re-calculate width+height
    if (state != 0) {

      // check states, which swap width+height
      if ((state & 4) != 0) {
        int tmp = width;
        width = height;
        height = tmp;
        // For transforms that swap axes, the row stride becomes the new width.
        tileWidth = width;
      }

      // reorginize pixels
      rgb = Sprite.transformPixels(rgb, width, height, state);
    }

    // prepare
    int xTile = offset % tileWidth;
    int yTile = offset / tileWidth;
    int start = xTile + yTile * tileWidth;

    if (g == activeGraphics) {

      // outside clip - quick return
      if ((dx >= canvasWidth) || (dx + width <= 0) || (dy >= canvasHeight) || (dy + height <= 0)) {
        return;
      }

      // clip left and right of the tile
      if (dx <= 0) {
        // Clipping on the left or top moves the start index past the hidden pixels; dy times
        // tileWidth skips whole rows.
        start -= dx;
        width += dx;
        dx = 0;
      }
      if (dx + width >= canvasWidth) {
        width = canvasWidth - dx;
      }

      // clip top and bottom of the tile
      if (dy + height >= canvasHeight) {
        height = canvasHeight - dy;
      }
      if (dy <= 0) {
        start -= dy * tileWidth;
        height += dy;
        dy = 0;
      }
    }

    // move the pixels to the start of a new array so drawing begins at offset 0; the
    // caller's array stays as it is
    if (start > 0) {
      int rgbLength = rgb.length;
      int index = 0;
      int[] moved = new int[rgbLength - start];
      for (int i = start; i < rgbLength; i++) {
         moved[index++] = rgb[i];
       }
      rgb = moved;
      start = 0;
    }
    g.drawRGB(rgb, start, tileWidth, dx, dy, width, height, alpha);
  }

  private static int writeShort(byte[] dst, int index, short value) {
    dst[index++] = (byte) value;
    dst[index++] = (byte)(value>>>8 );
    return index;
  }

  /**
   * Reads an 16 bit short value (number) from the given byte array at the given
   * index in little-endian order. It is assumed that the array is in
   * little-endian notation.
   *
   * @param buffer a two+ bytes long byte array
   * @param index the index from which the 16 bit short value shall be read
   * @return the short value
   * @throws ArrayIndexOutOfBoundsException if <code>index</code> is negative
   * or <code>index+1</code> is larger than the length of the given array
   */
  static short readShortAt(byte[] buffer, int index) {
    return (short) ((buffer[index++] & 0xff) | (buffer[index] & 0xff) << 8);
  }


  private static Object readObject(InputStream dataStream) {
    Object data = null;
           
    try {
        int type = readByte(dataStream); 
        // Type byte layout: low 3 bits pick the element kind, bit 3 selects a 16-bit length
        // instead of an 8-bit one, and the high nibble gives the stored element width or, for
        // nested arrays, the depth.
        int arrayDataType = type >> 4;
        int dataType = type & 7;
        int length;

        if ((type & 8) != 0) {
            length = readShort(dataStream); 
        } else {
            length = readByte(dataStream); 
        }
            
        switch (dataType) {
        case 0: // byte[]
            byte[] byteData = new byte[length];
            
            for (int i = 0; i < length; i++) {
                byteData[i] = (byte) readByte(dataStream); 
            }
            
            data = byteData;
            break;
            
        case 1: // short[]
            short[] shortData = new short[length];
            
            if (arrayDataType == 0) {
                for (int i = 0; i < length; i++) {
                    // Width 0 stores each element as one signed byte, sign-extended into the wider
                    // array.
                    shortData[i] = (byte) readByte(dataStream); 
                }
            } else {
                for (int i = 0; i < length; i++) {
                    shortData[i] = (short) readShort(dataStream); 
                }
            }       
            
            data = shortData;
            break;
            
        case 2: // int[]
            int[] intData = new int[length];
            
            if (arrayDataType == 0) {
                for (int i = 0; i < length; i++) {
                    intData[i] = (byte) readByte(dataStream); 
                }
            } else if (arrayDataType == 1) {
                for (int i = 0; i < length; i++) {
                    intData[i] = (short) readShort(dataStream); 
                }
            } else {
                for (int i = 0; i < length; i++) {
                    intData[i] = readInt(dataStream); 
                }
            }       
            
            data = intData;
            break;
                   
        default: // array data struct
            Object[] array = null;
            
            switch (dataType & 3) {
            case 0:
                if (arrayDataType == 2) {
                    array = new byte[length][];  
                } else {
                    array = new byte[length][][];
                }
                break;
                
            case 1:
                if (arrayDataType == 2) {
                    array = new short[length][];  
                } else {
                    array = new short[length][][];
                }
                break;
                
            default:
                if (arrayDataType == 2) {
                    array = new int[length][];  
                } else {
                    array = new int[length][][];
                }
                break;
            }
            
            for (int i = 0; i < length; i++) {
                // Nested arrays recurse, so each slot is read as its own typed object; a slot
                // whose read fails is left null.
                array[i] = readObject(dataStream);   
            }
            
            data = array;
            break;
        }
        
    } catch (Exception e) {
       
    }
        
    return data;
  }


	private static int readByte(InputStream input)  throws IOException {
		int value;
		if ((value = input.read()) >= 0) {
			++lastReadSize;
		}
		return value;
	}
	
	private static int readShort(InputStream input) throws IOException {
		// Little-endian: the first byte is the low one, so bytes 0x34, 0x12 give 0x1234.
		return (readByte(input) & 0xFF) | ((readByte(input) & 0xFF) << 8);
	}
	
	private static int readInt(InputStream input) throws IOException {
		return (readByte(input) & 0xFF) | ((readByte(input) & 0xFF) << 8) | ((readByte(input) & 0xFF) << 16) | ((readByte(input) & 0xFF) << 24);
	}
	
	// Always fills the buffer from its start; the offset argument is not used.
	private static int readFully(InputStream input, byte[] buffer, int offset, int length) {
		int remaining = length;
		int pos = 0;
		try {
			while (remaining > 0) {
				int readSize = input.read(buffer, pos, remaining);
				remaining -= readSize;
				pos += readSize;
			}
		} catch (Exception e) {
		}
		lastReadSize += length;
		return length;
	}
	
	// Reads a string count, the end offset of each string and the packed string bytes.
	private static int readStringTable(InputStream input) {
		try {
			stringCount = readInt(input);
			stringOffsets = new int[stringCount + 1];
			for (int i = 1; i < stringCount + 1; ++i) {
				stringOffsets[i] = readInt(input);
			}
			// The last end offset is the total byte length of all strings; entry 0 stays 0, so
			// string i spans offsets[i] to offsets[i+1].
			stringData = new byte[stringOffsets[stringCount]];
			readFully(input, stringData, 0, stringData.length);
		} catch (Exception e) {
		}
		// Bytes consumed: string data plus four bytes for each of the count and the stringCount
		// offsets, e.g. 3 strings over 20 bytes give 20 + 16 = 36.
		return stringData.length + ((stringCount + 1) << 2);
	}
	
	static String getString(int index) {
		if (stringCache != null) {
			return stringCache[index];
		} else {
			try {
				int stringLength;
				// A string whose start and end offsets match yields null rather than an empty
				// string.
				if ((stringLength = stringOffsets[index + 1] - stringOffsets[index]) == 0) {
					return null;
				}
				return new String(stringData, stringOffsets[index], stringLength, ENCODING);
			} catch (Exception e) {
				return null;
			}
		}
	}
	
	private static void buildStringCache() {
		String[] stringTable = new String[stringCount];
		for (int i = 0; i < stringCount; ++i) {
			stringTable[i] = getString(i);
		}
		stringCache = stringTable;
		// Once cached, the raw table is dropped, so getString must read the cache from then on.
		stringOffsets = null;
		stringData = null;
		System.gc();
	}
	
	private static void clearStringCache()  {
		if (stringCache != null) {
			for (int i = 0; i < stringCount; ++i) {
				stringCache[i] = null;
			}
			stringCache = null;
		}
		stringOffsets = null;
		stringData = null;
		stringCount = 0;
	}
	
	// Replaces each "%s0".."%s9" in the format with the argument of that index.
	private static String formatString(String format, String[] args) {
		String result = "";
		int argPos;
		if ((argPos = format.indexOf('%')) >= 0) {
			int start = 0, next = 0;
			// A '%' as the last character cannot start a placeholder and ends the scan.
			while ((next = format.indexOf('%', next)) >= 0 && next != format.length() - 1) {
				if (format.charAt(next + 1) == 's') {
					int argNum = -1;
					if (next + 2 < format.length()) {
						argNum = format.charAt(next + 2) - '0';
					}
					if (argNum >= 0 && argNum <= 9) {
						result += format.substring(start, next);
						result += args[argNum];
						// Skips the three placeholder characters; an argument text is never
						// rescanned for placeholders.
						start = next = next +  3;
					} else {
						++next;
					}
				} else {
					++next;
				}
			}
			result += format.substring(start);
		} else {
			return format;
		}
		return result;
	}
	
	private static void closeRecordStore() {
		if (recordStore == null) {
			return;
		}
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		recordStore = null;
		
	}
	
	private static void openRecordStore(String saveName) throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(saveName, true);
	}
	
	private static byte[] readRecord(String saveName) {
		byte[] outData = null;
		try {
			openRecordStore(saveName);
			// Only record 1 is ever read or written, so a store holds at most one save.
			if (recordStore.getNumRecords() > 0) {
				outData = recordStore.getRecord(1);
			}
		} catch (RecordStoreException e) {
			new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
			outData = null;
		}
		closeRecordStore();
		return outData;
	}
	
	// Stores the data as the first record; the offset argument is not used. A failure reaches the
	// caller.
	private static void writeRecord(String saveName, byte[] data, int dataOffset, int dataLength) throws RecordStoreException {
		try {
			openRecordStore(saveName);
			if (recordStore.getNumRecords() > 0) {
				// Overwrites the existing save in place; a new store gets its first record through
				// addRecord, which receives id 1.
				recordStore.setRecord(1, data, 0, dataLength);
			} else {
				recordStore.addRecord(data, 0, dataLength);
			}
		} finally {
			closeRecordStore();
		}
	}


	public static void fillLookup(int color) {
		// The buffer is refilled only when the color changes or on first use.
		if (color != fillColor || fillBuffer == null) {
			fillColor = color;
			if (fillBuffer == null) {
				fillBuffer = new int[256];
			}
			// Fills all 256 entries, enough for one 16x16 block.
			for (int i = 256; i > 0; fillBuffer[--i] = color);
		}
	}
	
	// Fills the rectangle, clipped to the current clip, with the color from the fill buffer in 16x16 blocks.
	public static void drawTiledFill(Graphics g,  int x,  int y,  int width,  int height) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int minX = x > clipX ? x : clipX;
		int minY = y > clipY ? y : clipY;
		int clipWidth = (x + width < clipX + clipW ? x + width : clipX + clipW) - minX;
		int clipHeight = (y + height < clipY + clipH ? y + height : clipY + clipH) - minY;
		if (clipWidth <= 0 || clipHeight <= 0) {
			return;
		}
		setClip(g, minX, minY, clipWidth, clipHeight);
		// Areas under 256 pixels fit the buffer in one draw, with the clipped width as the row
		// stride.
		if (clipWidth * clipHeight < 256) {
			drawTile(g, fillBuffer, 0, clipWidth, minX, minY, clipWidth, clipHeight, true, true, 0);
		} else {
			// From here the width and height hold the right and bottom edges.
			clipWidth += minX;
			clipHeight += minY;
			for (int fillX = minX; fillX < clipWidth; fillX += 16) {
				for (int fillY = minY; fillY < clipHeight; fillY += 16) {
					// Blocks at the edges overrun the area; the clip set above trims them.
					drawTile(g, fillBuffer, 0, 16, fillX, fillY, 16, 16, true, true, 0);
				}
			}
		}
		// Restores the caller's clip as it was on entry.
		setClip(g, clipX, clipY, clipW, clipH);
	}
}
