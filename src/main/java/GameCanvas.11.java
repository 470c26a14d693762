import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas: runs the main loop, handles keys and reads packed data files.
 */
public final class GameCanvas extends Canvas implements GameData, Runnable {

   
    private static boolean autoSlide;

    private static int levelIndex;
    private static int frame;
        private static int menuPage;
    private static int dialogSelection;

    private static boolean dialogActive;


    private static int[] colorTable;
    private static Sprite[] effectSprites;
    public static boolean followCamera;
    private int cursorX;
    private int cursorY2;

    private static Image titleImage;
    private static GloftRESE resources;

    private Graphics canvasGraphics;
    private static int screenWidth;
    private static int screenHeight;
    static int centerX;


    private boolean drawWorld;
    long clock;
    private int frameDelta;
    private int elapsedMillis;
    private int delay;
    private int mapHeight;

 
    private Random random;

    private byte dirX;
    private byte dirY;

 
    private byte cursorMode;
    private static boolean busy;
    private boolean hidden;
    private boolean dirty;
    private boolean needsRedraw;
    PlayerState other;
    PlayerState sideA;

    
    private static int gameState;
    public static int screenId;


  
    private int minColumn;
    private int minRow;

    
    private int maxColumn;
    private int maxRow;
    
 
    private byte mode;

    private boolean[] visited2;
    private String message;

    byte currentPlayer;
    public static short currentStage;
    public static byte gameState2;
    
    Unit levelMap;
    
    private Unit selectedUnit;
    private short doorCount;
    private short bonus;
    private short scoreValue;
    private byte[] saveData;
    private long eventTime;
    
    private byte[][] heights;
    private byte[][] board;
    private byte[][] baseFlags;
    private short hours;
    private short minutes;
    private int elapsedMillis2;
    private boolean paused;

    
   private static boolean isPlayingSound;
    private int pauseTimer;
   private static int cameraOffsetX;
   private static int cameraOffsetY;


   private static int cheatFlags;

   /** While set, paint keeps running frames with a large time step. */
   private static boolean gameOver;
   
   
   private static boolean isBonusLevel() {
       if (gameState2 == 2)
       {
           return false;
       }
       if (gameState2 == 1)
       {
           return true;
       }
       // Stages 180 to 182 count as bonus when gameState2 gives no override; 2 forces false and 1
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
            if (isInGame()) {
                if (!isPlayingSound) {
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
            dialogSelection = 1;
        }
    }

    /**
    *
    * Loads sprite with data from the specified data entry
    * @param  chunkIndex index of the data entry
    * @return    sprite instance, or null for an empty entry
    * @see    Sprite
    */
    private static Sprite loadSprite(int chunkIndex, boolean reset, boolean flipX) {

        byte[] spriteData;
        if ((spriteData = readChunk(chunkIndex)).length == 0) {
            return null;
        }
        Sprite sprite = new Sprite();
        sprite.load(spriteData, 0);

        // Caches are built only when reset is set; with flipX as well, the raw data is released
        // afterwards.
        for (int i = 0; i < sprite.paletteCount; i++) {
            if (reset) {
                sprite.buildCache(i, 0, -1, -1);
            }
        }
        if (reset && flipX) {
            sprite.releaseData(true);
        }
        return sprite;
    }

    private int tileAt(int x, int y) {
        x += minColumn;
        y += minRow;

        // Coordinates are relative to minColumn/minRow; anything outside the bounds or on another
        // player's cell gives 127.
        if (x < minColumn || x > maxColumn || y < minRow || y > maxRow) {
            return 127;
        }

        if (board[x][y] != currentPlayer) {
            return 127;
        }

        return heights[x][y];
    }

     
      private static void setCamera(int x, int y)
      {
          // -255 means that axis is left unchanged.
          if (x != -255)
          {
              cameraOffsetX = x;
          }
          if (y != -255)
          {
              cameraOffsetY =y;
          }

  
      }


     private static boolean isCheatEnabled(int i)
      {
         if ((cheatFlags & (1<<i) ) != 0)
         {
             return true;
         }
         
         return false;
      }
      
      private static void toggleCheat(int i)
      {
         if (isCheatEnabled(i))
         {
           cheatFlags &= ~ (1<<i);
         }
         else
         {
           cheatFlags |= (1<<i);          
         }        
         new StringBuffer().append("CHEAT_INVINCIBLE    = ").append(isCheatEnabled(1));
         new StringBuffer().append("CHEAT_RUN           = ").append(isCheatEnabled(2));
         new StringBuffer().append("CHEAT_END_GAME           = ").append(isCheatEnabled(3));
      }


    

     final void advanceActor() {
                 try {
                    PlayerState player = other;
                    if (player.state != mode) {
                        return;
                    }
                    byte x = player.position.x;
                    byte y = player.position.y;
                    if (board[x][y] != currentPlayer) {
                        return;
                    }
                    // Only column 2, rows 20 to 23, pushes the actor one column right.
                    if (y >= 20 && y <= 23 && x == 2) {
                        PlayerState current = other;
                        current.position.x = (byte) (current.position.x + (byte) 1);
                    }
                } catch (Exception e) {
                }
            }
     
// -----------------------------------------------------------------
// Engine
// -----------------------------------------------------------------




  static int canvasWidth = 128;
  static int canvasHeight = 128;

  private static Display display;
  private static boolean repainting;
  static boolean pausedFlag;
  static int threadState;
  /** The game midlet. */
  private static MIDlet midlet;


  /** Milliseconds between updates. */
  private static int frameIntervalMs = 40;
  private long lastFrameMs;
  private static int frameDelta2;
  private static long baseTime;
  private static int totalMs;
  private static int frameCount2;
  private static long frameStartTime2;

  /** Key state data. */
  private static byte[] keyStates;
  private static byte[] keyEvents;
  private static int keyCount = 24;

  private static int pauseCountdown;
  private static Hashtable keyMap;
  private static Hashtable keyMapExtra;
  public static Graphics screenGraphics = null;
  private static Graphics activeGraphics = null;

  /** Random number generator. */
  private static Random shuffler;

  private static byte[][] cachedLevels;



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
       frameStartTime2 = System.currentTimeMillis();
       baseTime     = frameStartTime2;
       lastFrameMs  = frameStartTime2;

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
    // A non-negative threadState means a thread already runs; run sets it to -1 on failure or
    // exit.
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
        pauseCountdown-=frameDelta2;
       }
      clearKeys();
    }
    // update the frame constraint and delta
    frameStartTime2 = System.currentTimeMillis();
    // The step is clamped to 0..1000 ms so clock changes or long stalls do not make huge jumps.
    frameDelta2 = (int)(frameStartTime2 - baseTime);
    if (frameDelta2 < 0) {
      frameDelta2 = 0;
    }
    if (frameDelta2 > 1000)    
    {
      frameDelta2 = 1000;
     }
    baseTime = frameStartTime2;
    totalMs += frameDelta2;
    frameCount2++;

    try {
      activeGraphics = g;
      screenGraphics = activeGraphics;
      canvasGraphics = screenGraphics;
      
      // draw the stuff
              do {
                if (!hidden) {
    
                    // In game-over mode every pass simulates 9999 ms, and the loop repeats until
                    // gameOver clears.
                    if (gameOver) {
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
                    if (hours < 24 && gameState2 != 1) {
                        elapsedMillis2 += elapsedMillis;
                        // Game time moves one minute per 60 s of real time and stops at 24 hours.
                        if (elapsedMillis2 > 60000) {
                            elapsedMillis2 = 0;
                            minutes++;
                            if (minutes > 60) {
                                hours++;
                                minutes = 0;
                                if (hours >= 24) {
                                    hours = 24;
                                    minutes = 0;
                                    elapsedMillis2 = 0;
                                }
                            }
                        }
                    }
    
                    if (dirty) {
                        // A dirty frame runs with zero time step so no movement is applied.
                        frameDelta = 0;
                        dirty = false;
                    } else {
                        frameDelta = elapsedMillis;
                    }
                    drawWorld = busy 
                      || !(gameState == 2 && ((screenId == 384 || screenId == 900) && autoSlide && (isKeyPressed(2049) || isKeyPressed(2563) || isKeyPressed(3076) || isKeyPressed(3586)) 
                        || screenId == 131 && (isKeyPressed(3586) || isKeyPressed(2049)))
                        || (gameState == 14 && (isKeyPressed(3586) || isKeyPressed(2049))));
                    loadState();
                    if (!processInput()) {
                        if (busy) {
                        if (dialogActive) {
                            drawDialog();
                            handleDialogInput();
                        } else if (gameState == 11 || gameState == 9) {
                            // nothing is drawn in these states
                        } else {
                            if (pauseTimer > 0) {
                                pauseTimer--;
                            } else {
                                // Worked example: frame 2 gives (128 - 48) / 2 + 10 = 50.
                                menuPage = (128 - (frame + 1 << 4) >> 1) + 10;
                                screenGraphics.setColor(0);
                                fillRect(canvasGraphics, 0, 0, 128, 128);
                                drawMenu();
                                handleInput();
                            }
                        }
                    }
                    updateState();
                }
            }
        } while (gameOver);
        Engine.onFrameEnd();
    } catch (Exception npe) {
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
    Hashtable map = keyMap;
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
    Integer integer = (Integer) keyMap.get(keyBitsObj);
    if (integer != null) {
      return integer.byteValue();
    }

    // check extra map
    integer = (Integer) keyMapExtra.get(keyBitsObj);
    if (integer != null) {
      return integer.byteValue();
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
  private static boolean isKeyPressed2(int keyCode) {
    if (keyStates[keyCode] == 1) {
      return true;
    }

    return false;
  }


// -----------------------------------------------------------------
// Read data
// -----------------------------------------------------------------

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
  private static short dataLength;
  /** Offsets of the entries in the current block. */
  private static int[] blockOffsets;
  /** Number of map blocks. */
  private static short blockCount;
  /** Block index values (which block contains which data element). */
  private static short[] blockStarts;
  /** Current data block index. */
  private static int blockIndex;
  private static int lastByte;
  private static boolean needsReload;
  private static byte[] skipBuffer;

 
   /**
   * Opens the given data file and reads its block index,
   * unless that file is already open.
   *
   * @param fileName the full path and filename of the data file to load
   */
  private static void loadDataFile(String fileName) {


    streamMode = 1;

    short availableBlockCount = 0;
    byte[] reader = null;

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
      dataLength = (short) readShort();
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
            // The last block runs to dataLength; every other block ends where the next one starts.
            // Example: dataLength 100, blockStarts {0, 40}: block 0 has 40 entries, block 1 has
            // 60.
            blockSize = (dataLength - blockStarts[blockIndex]);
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



    //搜索包含pos的块号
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
       // 得到pos在这个块中的序号(反映在块列表中该对应位置的值，也就是距离这个块头的偏移)
       int offset = pos - blockStarts[blockIndex]; 
       // 读取该块中这个块大小(通过偏移表到下一个)，偏移值
       int startPos = blockOffsets[offset];
       int chunkSize = blockOffsets[offset + 1] - blockOffsets[offset];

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
        Object data = null;	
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
        int i = 0;
        int r = length;
        try {
            while (r > 0)
            {
              int count = dataStream.read(buffer, i, r);
              r -= count;
              i += count;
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
            g.drawImage(image, x, y, 17);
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

    // move the pixels to the start of the array so drawing begins at offset 0
    if (start > 0) {
      int temp = rgb.length;
      int index = 0;
      for (int i = start; i < temp; i++) {
         rgb[index++] = rgb[i];
       }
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
        int type = readStreamByte(dataStream); 
        // Type byte layout: low 3 bits pick the element kind, bit 3 selects a 16-bit length
        // instead of an 8-bit one, and the high nibble gives the stored element width or, for
        // nested arrays, the depth.
        int arrayDataType = type >> 4;
        int dataType = type & 7;
        int length;

        if ((type & 8) != 0) {
            length = readStreamShort(dataStream); 
        } else {
            length = readStreamByte(dataStream); 
        }
            
        switch (dataType) {
        case 0: // byte[]
            byte[] byteData = new byte[length];
            
            for (int i = 0; i < length; i++) {
                byteData[i] = (byte) readStreamByte(dataStream); 
            }
            
            data = byteData;
            break;
            
        case 1: // short[]
            short[] shortData = new short[length];
            
            if (arrayDataType == 0) {
                for (int i = 0; i < length; i++) {
                    // Width 0 stores each element as one signed byte, sign-extended into the wider
                    // array.
                    shortData[i] = (byte) readStreamByte(dataStream); 
                }
            } else {
                for (int i = 0; i < length; i++) {
                    shortData[i] = (short) readStreamShort(dataStream); 
                }
            }       
            
            data = shortData;
            break;
            
        case 2: // int[]
            int[] intData = new int[length];
            
            if (arrayDataType == 0) {
                for (int i = 0; i < length; i++) {
                    intData[i] = (byte) readStreamByte(dataStream); 
                }
            } else if (arrayDataType == 1) {
                for (int i = 0; i < length; i++) {
                    intData[i] = (short) readStreamShort(dataStream); 
                }
            } else {
                for (int i = 0; i < length; i++) {
                    intData[i] = readStreamInt(dataStream); 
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
                // Nested arrays recurse, so each slot is read as its own typed object; a read
                // failure leaves the remaining slots null.
                array[i] = readObject(dataStream);   
            }
            
            data = array;
            break;
        }
        
    } catch (Exception e) {
       
    }
        
    return data;
  }
 
}
