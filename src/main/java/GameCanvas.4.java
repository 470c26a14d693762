import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
  implements GameConstants, Runnable
{
  private String message;
  private static boolean soundOn;
  private static boolean autoSlide;
  private static boolean isSfxOn;
  private static int currentScreen;
  private static int currentSubScreen;
  private static int lastScreen;
  private static int[] colorTable;
  private static short[] cursorOffsets;
  private static Sprite[] spriteList;
  private static Sprite[] cursorSprites;
  private static Sprite cursorSprite;
  public static boolean followCamera;
  private Graphics g;
  private byte screenState;
  private byte screenSubState;
  private byte screenStep;
  private boolean hintsOn;
  boolean firstRun;
  Player playerState;
  Player other;
  Player sideA;
  Player sideB;
  byte activeSideId;
  private byte mode;
  private boolean[] visited2;
  Unit[] units;
  Unit bonusActor;
  Unit itemCell;
  private Unit selectedUnit;
  private short doorCount;
  Door[] doors;
  private short bonus;
  private short scoreValue;
  private short lockCount;
  private Lock[] locks;
  private byte[][] horizontalWalls;
  byte[][] verticalWalls;
  private byte[][] board;
  private boolean visited;
  byte mapLevel;
  private byte[] fileBuffer;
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
  int saveCursor;
  int saveTimer;
  int saveSlot;
  private byte difficulty;
  private short hours;
  private short minutes;
  private int elapsedMillis;
  private int attempts;
  private int failures;
  private int hits;
  private int score;
  private int rank;
  private int bonusPoints;

  /**
   * Draws one map tile; bit 0 of flags draws the frame mirrored
   */
  private void drawTile(Graphics g, int tileId, int x, int y, int offsetX, int offsetY, int flags)
  {
    // Tiles 9..88 map to frames 0..79. Tiles 89..108 are shifted by bonus, and tiles 109..138 by
    // bonus plus scoreValue. Ids outside these ranges draw nothing.
    boolean mirror = (flags & 0x1) != 0;
    if ((tileId >= 9) && (tileId < 89)) {
      if (!mirror) {
        cursorSprite.drawFrame(g, tileId - 9, x - offsetX, y - offsetY, 0, 0, 0);
      } else {
        // When mirrored, x is moved right by the frame width, so the flipped frame covers the same
        // cells.
        cursorSprite.drawFrame(g, tileId - 9, x - offsetX + cursorSprite.getFrameWidth(tileId - 9), y - offsetY, 1, 0, 0);
      }
    }
    else if ((tileId >= 89) && (tileId < 109)) {
      if (!mirror) {
        cursorSprite.drawFrame(g, tileId - 89 + bonus, x - offsetX, y - offsetY, 0, 0, 0);
      } else {
        cursorSprite.drawFrame(g, tileId - 89 + bonus, x - offsetX + cursorSprite.getFrameWidth(tileId - 89 + bonus), y - offsetY, 1, 0, 0);
      }
    }
    else if ((tileId >= 109) && (tileId < 139))
      if (!mirror)
        cursorSprite.drawFrame(g, tileId - 109 + bonus + scoreValue, x - offsetX, y - offsetY, 0, 0, 0);
      else
        cursorSprite.drawFrame(g, tileId - 109 + bonus + scoreValue, x - offsetX + cursorSprite.getFrameWidth(tileId - 109 + bonus + scoreValue), y - offsetY, 1, 0, 0);
  }

  private static int drawText(Graphics g, String text, int x, int y, int anchor)
  {
    int anchor3 = 0;
    Sprite f = cursorSprites[0];

    // Measuring sets Sprite.textWidth, which the return value relies on.
    f.measureText(text, null);

    // The caller's anchor bits 0x20, 0x40 and 0x10 are turned into the sprite's own flags 1, 8 and
    // 4.
    if ((anchor & 0x20) != 0) {
      anchor3 = 1;
    }

    if ((anchor & 0x40) != 0) {
      anchor3 |= 8;
    }

    if ((anchor & 0x10) != 0) {
      anchor3 |= 4;
    }

    f = cursorSprites[0];
    f.drawString(g, text, x, y, anchor3, true);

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

    int anchor2 = 0;

    if ((anchor & 0x20) != 0) {
      anchor2 = 1;
    }

    if ((anchor & 0x40) != 0) {
      anchor2 |= 8;
    }

    if ((anchor & 0x10) != 0) {
      anchor2 |= 4;
    }

    Sprite f = cursorSprites[0];
    // Lines are wrapped to the clip width. lines[0] holds the line count.
    short[] lines = f.wrapText(text, clipRight - clipLeft, false);

    cursorSprites[0].drawWrapped(g, text, lines, startX, startY, 0, -1, anchor2, -1);

    // Calculates the height of the entire (clipped) text block
    int result = startY + (cursorSprites[0].getLineHeight() + 1) * lines[0];

    // restore the clip
    setClip(g, oldClipX, oldClipY, oldClipWidth, oldClipHeight);

    // return vertical size
    return result - startY;
  }

  private static boolean fileExists(String recordName)
  {
    byte[] res;

    // Any exception during the read counts as the record not existing.
    try {
      if ((res = readRecord(recordName)) != null)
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

  private static boolean isValidData(String recordName, byte[] buffer)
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

    if (!isValidData(sourceName, this.fileBuffer)) return false;

    if (!writeFile(targetName, this.fileBuffer)) return false;

    return true;
  }

  private boolean saveGame(boolean currentMode)
  {
    String recordName;
    if (currentMode)
    {
      recordName = GameConstants.BACKUP_RECORDS[this.mode];
    }
    else
      recordName = GameConstants.SAVE_RECORDS[this.mode];
    int i;
    int j;
    int pos = 0;

    // Units 2 to 24 each take eight bytes, 23 * 8 = 184 in all. These are followed by one byte per
    // door plus one per door part, and then one per lock. loadGame reads the same layout in the
    // same order.
    for (i = 2; i < 25; i++) {
      // Inactive units still fill their eight bytes, so every unit slot keeps a fixed offset.
      this.fileBuffer[(pos++)] = (this.units[i].active ? (byte)1 : 0);
      this.fileBuffer[(pos++)] = this.units[i].type;
      this.fileBuffer[(pos++)] = this.units[i].row;
      this.fileBuffer[(pos++)] = this.units[i].col;
      this.fileBuffer[(pos++)] = this.units[i].subType;
      this.fileBuffer[(pos++)] = this.units[i].action;
      this.fileBuffer[(pos++)] = this.units[i].facing;
      this.fileBuffer[(pos++)] = this.units[i].energy;
    }

    for (i = 0; i < this.doorCount; i++) {
      this.fileBuffer[(pos++)] = (this.doors[i].closed ? (byte)1 : 0);
      for (j = 0; j < this.doors[i].partCount; j++)
      {
        this.fileBuffer[(pos++)] = (this.doors[i].parts[j].open ? (byte)1 : 0);
      }
    }

    for (i = 0; i < this.lockCount; i++)
    {
      this.fileBuffer[(pos++)] = (this.locks[i].opened ? (byte)1 : 0);
    }

    return writeFile(recordName, this.fileBuffer);
  }

  /**
   * Assume the play mode is correctly set
   */
  private boolean loadGame(boolean currentMode)
  {
    String recordName;
    if (currentMode)
    {
      recordName = GameConstants.BACKUP_RECORDS[this.mode];
    }
    else
      recordName = GameConstants.SAVE_RECORDS[this.mode];
    int i;
    int j;
    int pos;
    // When the record cannot be read into the buffer, the current state is written out as a new
    // record and that write's result is returned.
    if (!isValidData(recordName, this.fileBuffer)) return saveGame(currentMode);

    pos = 0;

    for (i = 2; i < 25; i++) {
      // Only slots flagged active are allocated. The pos += 8 below still skips the slot either
      // way.
      if (this.fileBuffer[pos] != 0) {
        Unit unit = allocUnit(this.fileBuffer[(pos + 1)], this.fileBuffer[(pos + 2)], this.fileBuffer[(pos + 3)], this.fileBuffer[(pos + 4)]);
        setUnitAction(unit, this.fileBuffer[(pos + 5)]);
        unit.facing = this.fileBuffer[(pos + 6)];

        // Energy is applied as the difference from the unit's start energy, just as in
        // loadProgress.
        int energy = this.fileBuffer[(pos + 7)] - unit.startEnergy;
        changeActorEnergy(unit, energy, true);

        // Type 3 and type 5 units are also kept in their own fields while they are loaded.
        if (unit.type == 3) {
          this.bonusActor = unit;
        } else if (unit.type == 5) {
          this.itemCell = unit;
        }
      }

      pos += 8;
    }

    for (i = 0; i < this.doorCount; i++) {
      this.doors[i].closed = (this.fileBuffer[(pos++)] != 0);

      for (j = 0; j < this.doors[i].partCount; j++) {
        this.doors[i].parts[j].open = (this.fileBuffer[(pos++)] != 0);
      }
    }

    for (i = 0; i < this.lockCount; i++) {
      this.locks[i].opened = (this.fileBuffer[(pos++)] != 0);
    }

    return true;
  }

  /**
   * Saves the progress record, restores the game records of the other modes
   * from their backups and then saves the game record of the current mode.
   *
   * Returns true if everything goes fine
   */
  private boolean saveProgress()
  {
    try
    {
      //
      // save the progress record
      int pos = 0;

      // The progress record layout here must match the read order in loadProgress byte for byte.
      this.fileBuffer[(pos++)] = this.mode;
      this.fileBuffer[(pos++)] = (this.firstRun ? (byte)1 : 0);

      for (int i = 0; i < 4; i++) this.fileBuffer[(pos++)] = (this.visited2[i] ? (byte)1 : 0);

      this.fileBuffer[(pos++)] = (byte)(this.hasKey ? 1 : 0);
      this.fileBuffer[(pos++)] = (byte)(this.hasMap ? 1 : 0);

      this.fileBuffer[(pos++)] = this.keyIds[0];
      this.fileBuffer[(pos++)] = this.keyIds[1];
      this.fileBuffer[(pos++)] = this.keyIds[2];

      this.fileBuffer[(pos++)] = (byte)(this.hasItem ? 1 : 0);
      this.fileBuffer[(pos++)] = (byte)(this.hasMagnum ? 1 : 0);
      this.fileBuffer[(pos++)] = (byte)(this.hasShotgun ? 1 : 0);
      this.fileBuffer[(pos++)] = (byte)(this.hasKnife ? 1 : 0);
      this.fileBuffer[(pos++)] = (byte)(this.hasLighter ? 1 : 0);
      this.fileBuffer[(pos++)] = (byte)(this.hasInk ? 1 : 0);

      this.fileBuffer[(pos++)] = this.weaponId;
      this.fileBuffer[(pos++)] = this.ammo;
      this.fileBuffer[(pos++)] = this.herbs;
      this.fileBuffer[(pos++)] = this.greenHerb;
      this.fileBuffer[(pos++)] = this.redHerb;
      this.fileBuffer[(pos++)] = this.bullets;
      this.fileBuffer[(pos++)] = this.arrows;
      this.fileBuffer[(pos++)] = this.sprays;
      this.fileBuffer[(pos++)] = this.inkRibbons;

      this.fileBuffer[(pos++)] = this.activeSideId;

      this.fileBuffer[(pos++)] = this.sideA.unit.type;
      this.fileBuffer[(pos++)] = this.sideA.unit.row;
      this.fileBuffer[(pos++)] = this.sideA.unit.col;
      this.fileBuffer[(pos++)] = this.sideA.unit.subType;
      this.fileBuffer[(pos++)] = this.sideA.unit.action;
      this.fileBuffer[(pos++)] = this.sideA.unit.facing;
      this.fileBuffer[(pos++)] = this.sideA.unit.energy;

      this.fileBuffer[(pos++)] = this.sideA.progress;
      this.fileBuffer[(pos++)] = this.sideA.kind;
      this.fileBuffer[(pos++)] = this.sideA.index;
      this.fileBuffer[(pos++)] = this.sideA.area;

      for (int i = 0; i < this.sideA.itemCount; i++) this.fileBuffer[(pos++)] = (this.sideA.items[i].owned ? (byte)1 : 0);

      for (int i = 0; i < 6; i++) this.fileBuffer[(pos++)] = this.sideA.stats[i];

      this.fileBuffer[(pos++)] = this.sideB.unit.type;
      this.fileBuffer[(pos++)] = this.sideB.unit.row;
      this.fileBuffer[(pos++)] = this.sideB.unit.col;
      this.fileBuffer[(pos++)] = this.sideB.unit.subType;
      this.fileBuffer[(pos++)] = this.sideB.unit.action;
      this.fileBuffer[(pos++)] = this.sideB.unit.facing;
      this.fileBuffer[(pos++)] = this.sideB.unit.energy;

      this.fileBuffer[(pos++)] = this.sideB.progress;
      this.fileBuffer[(pos++)] = this.sideB.kind;
      this.fileBuffer[(pos++)] = this.sideB.index;
      this.fileBuffer[(pos++)] = this.sideB.area;

      for (int i = 0; i < this.sideB.itemCount; i++) this.fileBuffer[(pos++)] = (this.sideB.items[i].owned ? (byte)1 : 0);

      for (int i = 0; i < 6; i++) this.fileBuffer[(pos++)] = this.sideB.stats[i];

      this.fileBuffer[(pos++)] = this.herbMix;

      // Hours and minutes are cut to one byte each, so only -128..127 survives a reload.
      this.fileBuffer[(pos++)] = ((byte)this.hours);
      this.fileBuffer[(pos++)] = ((byte)this.minutes);

      // Each of these counters keeps only its low 16 bits, high byte first. For example, 1000 is
      // written as 3 and 232.
      this.fileBuffer[(pos++)] = ((byte)(this.elapsedMillis >>> 8));
      this.fileBuffer[(pos++)] = ((byte)this.elapsedMillis);

      this.fileBuffer[(pos++)] = ((byte)(this.attempts >>> 8));
      this.fileBuffer[(pos++)] = ((byte)this.attempts);

      this.fileBuffer[(pos++)] = ((byte)(this.failures >>> 8));
      this.fileBuffer[(pos++)] = ((byte)this.failures);

      this.fileBuffer[(pos++)] = ((byte)(this.hits >>> 8));
      this.fileBuffer[(pos++)] = ((byte)this.hits);

      this.fileBuffer[(pos++)] = ((byte)(this.score >>> 8));
      // No increment follows the last byte, which matches the final read in loadProgress.
      this.fileBuffer[pos] = ((byte)this.score);

      // save progress record data
      if (!writeFile("residentevil.dat", this.fileBuffer)) return false;

      //
      // restore the game records of the other modes from their backups
      for (int currentslot = 0; currentslot < 4; currentslot++) {
        // Every mode except the current one gets its save record replaced by its backup. The
        // current mode is written by saveGame below.
        if (currentslot != this.mode)
          copyRecord(GameConstants.BACKUP_RECORDS[currentslot], GameConstants.SAVE_RECORDS[currentslot], 2048);
      }
    }
    catch (Exception e)
    {
      // Exceptions are swallowed here, so the game record of the current mode is still saved.
      e.getMessage();
    }

    return saveGame(false);
  }

  private boolean loadProgress()
  {
    // Any failure to read the progress record, including one shorter than the file buffer, starts
    // a fresh game, so a missing or truncated file never leaves half-loaded state.
    if (!isValidData("residentevil.dat", this.fileBuffer))
    {
      resetGame();

      return false;
    }

    int pos = 0;

    // Fields are read back in exactly the order saveProgress writes them. Any field added, removed
    // or reordered there must change here too, or every later value shifts.
    this.mode = this.fileBuffer[(pos++)];
    this.firstRun = (this.fileBuffer[(pos++)] != 0);

    for (int i = 0; i < 4; i++) this.visited2[i] = (this.fileBuffer[(pos++)] != 0);

    if (this.fileBuffer[(pos++)] == 1)
    {
      this.hasKey = true;
    }
    else this.hasKey = false;

    if (this.fileBuffer[(pos++)] == 1)
    {
      this.hasMap = true;
    }
    else this.hasMap = false;

    this.keyIds[0] = this.fileBuffer[(pos++)];
    this.keyIds[1] = this.fileBuffer[(pos++)];
    this.keyIds[2] = this.fileBuffer[(pos++)];

    if (this.fileBuffer[(pos++)] == 1)
    {
      this.hasItem = true;
    }
    else this.hasItem = false;
    if (this.fileBuffer[(pos++)] == 1)
    {
      this.hasMagnum = true;
    }
    else this.hasMagnum = false;
    if (this.fileBuffer[(pos++)] == 1)
    {
      this.hasShotgun = true;
    }
    else this.hasShotgun = false;
    if (this.fileBuffer[(pos++)] == 1)
    {
      this.hasKnife = true;
    }
    else this.hasKnife = false;
    if (this.fileBuffer[(pos++)] == 1)
    {
      this.hasLighter = true;
    }
    else this.hasLighter = false;
    if (this.fileBuffer[(pos++)] == 1)
    {
      this.hasInk = true;
    }
    else this.hasInk = false;

    this.weaponId = this.fileBuffer[(pos++)];
    this.ammo = this.fileBuffer[(pos++)];
    this.herbs = this.fileBuffer[(pos++)];
    this.greenHerb = this.fileBuffer[(pos++)];
    this.redHerb = this.fileBuffer[(pos++)];
    this.bullets = this.fileBuffer[(pos++)];
    this.arrows = this.fileBuffer[(pos++)];
    this.sprays = this.fileBuffer[(pos++)];
    this.inkRibbons = this.fileBuffer[(pos++)];

    // The state is set up and loaded before the side units are allocated from the record, so the
    // allocations below land on a prepared board.
    setState(2, 384);
    loadState();

    this.activeSideId = this.fileBuffer[(pos++)];

    // Each side unit takes seven bytes: type, row, col and subType go to allocUnit, followed by
    // action, facing and energy. That is why pos moves by 7 afterwards.
    allocUnit(this.fileBuffer[pos], this.fileBuffer[(pos + 1)], this.fileBuffer[(pos + 2)], this.fileBuffer[(pos + 3)]);
    setUnitAction(this.sideA.unit, this.fileBuffer[(pos + 4)]);
    this.sideA.unit.facing = this.fileBuffer[(pos + 5)];

    // Energy is stored as an absolute value but applied as a change from the unit's start energy.
    // For example, a stored 12 with a start energy of 20 applies -8.
    int energy = this.fileBuffer[(pos + 6)] - this.sideA.unit.startEnergy;
    changeActorEnergy(this.sideA.unit, energy, false);

    pos += 7;

    this.sideA.progress = this.fileBuffer[(pos++)];
    this.sideA.kind = this.fileBuffer[(pos++)];
    this.sideA.index = this.fileBuffer[(pos++)];
    this.sideA.area = this.fileBuffer[(pos++)];

    for (int i = 0; i < this.sideA.itemCount; i++) this.sideA.items[i].owned = (this.fileBuffer[(pos++)] != 0);

    for (int i = 0; i < 6; i++) this.sideA.stats[i] = this.fileBuffer[(pos++)];

    allocUnit(this.fileBuffer[pos], this.fileBuffer[(pos + 1)], this.fileBuffer[(pos + 2)], this.fileBuffer[(pos + 3)]);
    setUnitAction(this.sideB.unit, this.fileBuffer[(pos + 4)]);
    this.sideB.unit.facing = this.fileBuffer[(pos + 5)];

    energy = this.fileBuffer[(pos + 6)] - this.sideB.unit.startEnergy;
    changeActorEnergy(this.sideB.unit, energy, false);

    pos += 7;

    this.sideB.progress = this.fileBuffer[(pos++)];
    this.sideB.kind = this.fileBuffer[(pos++)];
    this.sideB.index = this.fileBuffer[(pos++)];
    this.sideB.area = this.fileBuffer[(pos++)];

    for (int i = 0; i < this.sideB.itemCount; i++) this.sideB.items[i].owned = (this.fileBuffer[(pos++)] != 0);

    for (int i = 0; i < 6; i++) this.sideB.stats[i] = this.fileBuffer[(pos++)];

    this.herbMix = this.fileBuffer[(pos++)];

    this.hours = (short)this.fileBuffer[(pos++)];
    this.minutes = (short)this.fileBuffer[(pos++)];

    // 16-bit values, high byte first
    this.elapsedMillis = this.fileBuffer[(pos++)];
    this.elapsedMillis = (this.elapsedMillis << 8 | this.fileBuffer[(pos++)] & 0xFF);
    this.attempts = this.fileBuffer[(pos++)];
    this.attempts = (this.attempts << 8 | this.fileBuffer[(pos++)] & 0xFF);
    this.failures = this.fileBuffer[(pos++)];
    this.failures = (this.failures << 8 | this.fileBuffer[(pos++)] & 0xFF);
    this.hits = this.fileBuffer[(pos++)];
    this.hits = (this.hits << 8 | this.fileBuffer[(pos++)] & 0xFF);
    this.score = this.fileBuffer[(pos++)];
    this.score = (this.score << 8 | this.fileBuffer[pos] & 0xFF);

    // A side id of 1 makes sideA the player. Any other value makes sideB the player.
    if (this.activeSideId == 1)
    {
      this.playerState = this.sideA;
      this.other = this.sideB;
    }
    else
    {
      this.playerState = this.sideB;
      this.other = this.sideA;
    }

    // The partner unit is only kept active when both sides are in the same area.
    if (this.playerState.area != this.other.area)
    {
      this.other.unit.active = false;
    }

    // back up the game records of every mode
    for (int i = 0; i < 4; i++) {
      copyRecord(GameConstants.SAVE_RECORDS[i], GameConstants.BACKUP_RECORDS[i], 2048);
    }

    // The mode read above picks which game record loadGame uses, so this has to come after the
    // progress fields are read.
    if (!loadGame(false)) {
      resetGame();
      return false;
    }

    resetGameVariables();
    rebuildMap();

    checkFiles(this.playerState.unit, true);

    return true;
  }

  private boolean saveOptions()
  {
    // Each option has a fixed byte position in the options record. Any reader of that record has
    // to use the same positions.
    this.fileBuffer[1] = (soundOn ? (byte)1 : 0);
    this.fileBuffer[3] = (this.hintsOn ? (byte)1 : 0);
    this.fileBuffer[0] = (isSfxOn ? (byte)1 : 0);
    this.fileBuffer[2] = (autoSlide ? (byte)1 : 0);

    return writeFile("options.dat", this.fileBuffer);
  }

  static String lookupString(int index)
  {
    return getString(index);
  }

  final byte getTile(Unit unit)
  {
    return this.board[unit.row][unit.col];
  }

  private void moveCell(Unit dest, int direction)
  {
    byte ni;
    byte nj;
    boolean vertical;
    byte[][] wall;

    // Only directions 1 and 5 (rows) and 7 and 3 (columns) move a unit. Any other direction leaves
    // it in place.
    switch (direction) {
    case 1:
      nj = (byte)(dest.row + 1); ni = dest.col;
      vertical = false; wall = this.horizontalWalls;
      break;
    case 5:
      nj = (byte)(dest.row - 1); ni = dest.col;
      vertical = false; wall = this.horizontalWalls;
      break;
    case 7:
      nj = dest.row; ni = (byte)(dest.col + 1);
      vertical = true; wall = this.verticalWalls;
      break;
    case 3:
      nj = dest.row; ni = (byte)(dest.col - 1);
      vertical = true; wall = this.verticalWalls;
      break;
    default:
      return;
    }

    // leaving the current area needs a free passage and no closed door
    if (this.board[dest.row][dest.col] != this.board[nj][ni])
    {
      // The wall between two neighbouring cells is indexed by the larger of their rows and
      // columns.
      int mi = dest.row > nj ? dest.row : nj;
      int mj = dest.col > ni ? dest.col : ni;

      // A wall entry of -1 means an open passage. Any other value blocks the move.
      if (wall[mi][mj] != -1) return;

      int index = findOpenDoor(nj, ni, direction);
      if (index != -1) {
        Door link = this.doors[index];
        // A directional door only blocks moves along its own orientation while closed. A
        // non-directional door blocks any move while closed.
        if (link.directional) {
          if ((link.vertical == vertical) && (link.closed)) return;
        }
        else if (link.closed) return;
      }
    }

    dest.row = nj;
    dest.col = ni;
  }

  private void resetGame()
  {
    this.mode = 0;
    this.firstRun = false;

    for (int i = 0; i < 4; i++) this.visited2[i] = false;

    // The state is set before the flags are reset and loaded, matching the order used in
    // loadProgress.
    setState(2, 384);

    resetFlags();

    loadState();

    this.sideA.kind = 0;
    setSelected((byte)0, (byte)1);
    setSelected((byte)colorTable[0], (byte)1);
    this.sideA.progress = 0;
    this.sideA.index = 0;

    this.sideA.stats[0] = 0;
    this.sideA.stats[1] = 20;
    this.sideA.stats[2] = 6;
    this.sideA.stats[3] = 10;
    this.sideA.stats[4] = 4;
    this.sideA.stats[5] = 0;

    this.playerState = this.sideA;
    this.other = this.sideB;
    this.activeSideId = 1;
    this.playerState.area = 0;
    this.other.area = 0;

    this.sideB.kind = 0;
    setSelected((byte)0, (byte)2);
    setSelected((byte)colorTable[0], (byte)2);
    setSelected((byte)colorTable[1], (byte)2);
    this.sideB.progress = 0;
    this.sideB.index = 1;

    this.sideB.stats[0] = 0;
    this.sideB.stats[1] = 20;
    this.sideB.stats[2] = 6;
    this.sideB.stats[3] = 10;
    this.sideB.stats[4] = 4;
    this.sideB.stats[5] = 0;

    this.hours = 0;
    this.minutes = 0;
    this.elapsedMillis = 0;
    this.attempts = 0;
    this.failures = 0;
    this.hits = 0;
    this.score = 0;
    this.rank = 0;
    this.bonusPoints = 0;

    followCamera = false;

    this.hasKey = false;
    this.hasMap = false;
  }

  private void resetFlags()
  {
    this.mapLevel = 0;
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

    this.saveCursor = -1;
    this.saveTimer = 0;
    this.saveSlot = 0;
    this.difficulty = 4;
  }
}
