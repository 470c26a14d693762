import com.nokia.mid.sound.Sound;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// ============================================================
// GameCanvas
//   extends Canvas, implements GameData, Runnable
//   Lớp trung tâm của game: trạng thái game, render menu/hộp thoại,
//   xử lý input, âm thanh và khởi tạo dữ liệu.
// ============================================================
public final class GameCanvas extends Canvas implements GameData, Runnable {
    private int menuMode;
    private int cursorX;
    private int BottomMnuHeight;
    private boolean paused;
    private String message;
    private static boolean soundEnabled;
    private static boolean soundEnabled2;
    private static boolean audioHookOK;
    private static boolean toolFx;
    private static int[] menuItems;
    private static int menuScreen;
    private static int menuTop;
    private static int menuItemCount;
    private static int selectedIndex;
    private static int menuX;
    private static int menuOffset;
    private static int menuAnchor;
    private static int dialogType;
    private static int dialogTitleId;
    private static int dialogTextId;
    private static int dialogChoice;
    private static boolean dialogVisible;
    private static int lastChoiceUsed;
    private static int menuSoundFlag;
    private static int soundCount;
    private static Sound[] soundBuf;
    private static Sound currentSound;
    private static int[] valueTable;
    private static Sprite[] stageSprites;
    private static Sprite[] pairSprites;
    private static Sprite panelSprite;
    private static Sprite[] iconSprites;
    private static Sprite[] fonts;
    private static Sprite extraSprite;
    private static Engine engine;
    private static boolean pendingSave;
    private static GloftRESE app;
    private Graphics canvasGraphics;
    private static int screenWidth;
    private static int screenHeight;
    static int centerX;
    static int centerY;
    private boolean isDirectUp;
    long frameTime;
    private int frameDelta;
    private int mapWidth;
    private int delay;
    private Random random;
    private byte sizeIndex;
    private byte layoutSize;
    private byte textOffset;
    private static boolean idleFlag;
    private boolean KeyIDlg;
    private boolean notUpdateThisFrame;
    private boolean LevelRedraw;
    private boolean dialogRedraw;
    private boolean hintsOn;
    PlayerState playerState;
    PlayerState other;
    PlayerState leader;
    PlayerState partner;
    byte currentSlotID;
    private boolean switchingChar;
    private static int gameState;
    private int currentSubMenu;
    public static int currentMenuId;
    private int cursorIndex;
    private byte battleState;
    private boolean[] statusFlags;
    private byte interactionState;
    public static short mapSid;
    public static byte actionState;
    private Unit selectedUnit;
    private short[] attackPlayerIDBuf;
    private byte[] slotBuf;
    private static int confirmCallback;
    private byte eventState;
    private GameEvent[] events;
    private GameEvent currentEvent;
    private byte[] cameraRules;
    private boolean[] objectFlipped;
    private short scrollX;
    private short scrollY;
    private short viewWidth;
    private short viewHeight;
    private byte[][] mapLayer1;
    private byte[][] mapLayer2;
    private byte[] saveBuffer;
    StringBuffer textBuffer;
    boolean continueAvailable;
    boolean stageStarted;
    byte[] headerBytes;
    private long lastSwitchTime;
    private static Controller controller;
    static boolean pendingConfirm;
    private static boolean pauseMenuOpened;
    private int keyStepX;
    private int keyStepY;
    private int pending;
    private int lastResult;
    private int holdTime;
    private int shotCount;
    private int shotLimit;
    private int ammo;
    private int threshold;
    private int stepCount;
    private int[] animFrames;
    private boolean panelReady;
    private int pauseFrames;
    private int pauseTimer;
    private static Sprite hudSprite;
    private static Sprite engineSprite;
    static boolean canUseItem;
    private static boolean soundSuspended;
    private static boolean interruptHandled;
    public static Graphics GlobalGraphics = null;
    static int foregroundState;
    private static Display display;
    private static boolean isRunning;
    private static MIDlet midlet;
    private long lastTime;
    private static long startTime;
    private static GameCanvas instance;
    private static Hashtable keyMap;
    private static Hashtable directionKeyMap;
    private static InputStream dataStream;
    private static int bytesRead;
    private static int lastReadSize = 0;

    /**
     * Bắt đầu màn loading với số bước cho trước.
     */
    private void startStage(int id) {
        // This begins a new loading sequence: the step counter goes back to 0 and cursorX holds
        // the total number of steps. BottomMnuHeight = -1 means no completion command has been
        // recorded yet.
        menuMode = 0;
        BottomMnuHeight = -1;
        cursorX = id;
    }

    /**
     * Ghi lại lệnh cần thực hiện khi loading xong.
     */
    private void handleCommand(int Lbl) {
        this.BottomMnuHeight = Lbl;
        // For command 193 the save file is read into saveBuffer right away, so the data is there
        // when loading finishes and drawLoading calls loadProgress().
        if (this.BottomMnuHeight == 193) {
            isValidData("residentevil.dat", saveBuffer);
        }
    }

    /**
     * Giải phóng từng nhóm sprite theo bước loading hiện tại.
     */
    private void clearStage() {
        switch (menuMode) {
            case 0:
                for (int i = 0; i < 12; i++) {
                    stageSprites[i] = null;
                }
                break;
            case 1:
                panelSprite = null;
                break;
            case 2:
                for (int i = 0; i < 2; i++) {
                    pairSprites[i] = null;
                }
                break;
            case 3:
                for (int i = 0; i < 4; i++) {
                    iconSprites[i] = null;
                }
                break;
            case 6:
                extraSprite = null;
                break;
            default:
                break;
        }

        // The level is reset on every step, including steps that release nothing.
        Engine.setLevel(0);
        // Each call releases one sprite group, chosen by the current step, and then moves to the
        // next step. drawLoading reads that step to size the bar. Steps that have no case release
        // nothing but still count as progress.
        menuMode++;
    }

    /**
     * Vẽ màn loading với progress bar.
     */
    private void drawLoading(Graphics graphics) {
        // The progress bar is 80 px wide and grows in proportion to the current step (menuMode)
        // over the total steps (cursorX). For example 14 of 28 steps gives 40 px. cursorX must not
        // be 0 or this divides by zero, and the result is capped at 80 in case menuMode runs past
        // cursorX.
        int w = (80 * menuMode) / cursorX;
        if (w > 80) {
            w = 80;
        }
        GlobalGraphics.setColor(0x000000);
        fillRect(GlobalGraphics, 0, 0, screenWidth, screenHeight);

        GlobalGraphics.setColor(0xFFFFFF);
        drawRect(24, 112, 80, 6);
        GlobalGraphics.setColor(0x900000);
        // The fill is drawn one pixel inside the 80x6 outline, which is why the width is w - 1. At
        // step 0 the width comes out as -1, and a rectangle with negative width draws nothing.
        fillRect(GlobalGraphics, 25, 113, w - 1, 5);

        // Completion actions run only on the frame where the step count exactly equals the total.
        // Which action runs depends on the total: 28 for a new game or loading a save, 5 for
        // entering a stage, and 7 for other screen changes.
        if (menuMode == cursorX) {
            if (cursorX == 28) {
                // 192 and 193 are the commands stored by handleCommand before the loading started.
                if (BottomMnuHeight == 192) {
                    resetGame();
                } else if (BottomMnuHeight == 193 && loadProgress()) {
                    pause();
                }
            } else if (cursorX == 5) {
                gameState = 2;
                if (battleState != 3) {
                    soundEnabled = true;
                    saveOptions();
                    saveProgress();
                } else {
                    paused = false;
                    rebuildMap();
                    centerOnUnit(playerState.unit, true);
                }
            } else if (cursorX == 7) {
                if (pendingConfirm) {
                    lastChoiceUsed = 9999;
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
        fonts[0].setFrame(0);
        drawText(graphics, getString(222), centerX, 112 - textOffset - 10, 36);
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
     * Khởi tạo danh sách mục menu và đặt con trỏ về đầu.
     */
    private static void setMenuItems(int[] items, int freeware, int l, int p) {
        menuItems = items;
        // The visible length is kept apart from items.length so that removeMenuItem can shrink the
        // list without reallocating the array. Entries past menuItemCount are left over and must
        // not be read.
        menuItemCount = items.length;
        menuTop = 0;
        selectedIndex = 0;
        menuX = 64;
        menuOffset = l;
        menuAnchor = 36;
        // Keys are cleared so that the press which opened this menu is not also taken as a
        // selection on the new menu.
        clearKeys();
    }

    private void setScreen(int screenId) {
        menuScreen = screenId;
        switch (screenId) {
            case 0:
                setMenuItems(new int[]{192, 193, 197, 198, 11, 195, 196, 199}, 64, 45, 36);
                if (!soundEnabled) {
                    removeMenuItem(193);
                }
                // 197 and 198 are always removed from the main menu. 193 is also removed when
                // soundEnabled is false, so the shown list depends on that flag.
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
                if (!soundEnabled) {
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
     * Xử lý input trên màn hình menu.
     */
    private void handleInput() {
        if (isKeyPressed(2049)) { // Lên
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
        } else if (isKeyPressed(3586)) { // Xuống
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

        // ── XỬ LÝ HÀNH ĐỘNG PHÍM ──
        if (isKeyPressed(2821) || isKeyPressed(18)) { // Fire hoặc Select
            // The sound on/off items (11 and 200) do not play the select beep here. Their own case
            // plays it only after sound has been turned back on.
            if (menuItems[selectedIndex] != 200 && menuItems[selectedIndex] != 11) {
                playSoundSafely(2); // Không kêu tiếng bíp khi bật/tắt âm thanh
            }

            switch (menuItems[selectedIndex]) {
                case 9:
                    unpause();
                    return;
                case 11:
                case 200:
                    soundEnabled2 = !soundEnabled2;
                    if (soundEnabled2) {
                        if (gameState == 1) {
                            playSound(0); // Bật nhạc nền
                            playSoundSafely(2);
                        }
                        if (gameState == 2) {
                            playSoundSafely(2);
                        }
                        return;
                    }
                    stopSound();
                    return;
                case 14:
                    // Đổi nhân vật, tối đa một lần mỗi giây
                    if (actionState != 0 && actionState != 1 && battleState != 3) {
                        // The character can switch only while currentMenuId is 384, and at least
                        // 1000 ms must pass between switches, measured with frameTime. Holding the
                        // key cannot flip the character every frame.
                        if (currentMenuId == 384 && frameTime - lastSwitchTime >= 1000L) {
                            lastSwitchTime = frameTime;
                            // The slot toggles between 1 and 2. Any value other than 1 switches to
                            // slot 1.
                            switchSide(currentSlotID == 1 ? 2 : 1);
                        }
                    }
                    return;
                case 17:
                case 205:
                    // The assignment toggles toolFx and its new value is then tested. When it
                    // turns on while currentMenuId is 901, the menu id changes to 900.
                    if ((toolFx = !toolFx) && currentMenuId == 901) {
                        currentMenuId = 900;
                    }
                    return;
                case 20:
                    if (gameState == 2 && currentMenuId == 384 && (eventState == 2 || actionState == 2) && battleState != 3 && playerState.unit.energy == 0) {
                        if (soundEnabled) {
                            setDialog(1, 229, 224);
                            return;
                        }
                        enterPauseMenu();
                        return;
                    }
                    setDialog(0, 223, 225);
                    return;
                case 21:
                    canUseItem = true;
                    // rơi xuống
                case 22:
                case 23:
                    setDialog(1, 223, 226);
                    return;
                case 192:
                    if (soundEnabled) {
                        setDialog(2, -1, 5);
                    } else {
                        setState(8, 0);
                        loadState();
                        handleCommand(192);
                    }
                    canUseItem = false;
                    return;
                case 193:
                    setState(8, 0);
                    loadState();
                    handleCommand(193);
                    canUseItem = true;
                    return;
                case 195:
                case 196:
                    // Records which screen opened this, so that state 11 knows where to return.
                    lastChoiceUsed = menuScreen;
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

        // ── PHÍM QUAY LẠI ──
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
        int currentY = menuOffset + 5;
        int minFrame = menuTop;
        // With 10 or more items the window shows menuTop..menuTop+9. With fewer items everything
        // is shown from menuTop onward.
        int maxItem = (menuItemCount < 10) ? menuItemCount : menuTop + 10;

        for (int i = minFrame; i < maxItem; i++) {
            if (i == selectedIndex) {
                fonts[0].setFrame(0);
            } else {
                fonts[0].setFrame(3);
            }

            int btnId = menuItems[i];
            // Settings entries (200, 205, 11, 14 and 17) are drawn as a label on the left and a
            // value on the right. All other entries are drawn as a single centred string.
            if (btnId != 200 && btnId != 205 && btnId != 11 && btnId != 14 && btnId != 17) {
                // Mục thường
                if (btnId == 197) {
                    drawText(GlobalGraphics, getString(btnId), menuX - 5, currentY - (menuScreen == 2 ? 0 : 10), menuAnchor);
                } else {
                    drawText(GlobalGraphics, getString(btnId), menuX, currentY - (menuScreen == 2 ? 0 : 10), menuAnchor);
                }
            } else {
                // Mục cài đặt: tên bên trái, giá trị bên phải
                drawText(GlobalGraphics, getString(btnId), menuX - (menuScreen == 2 ? 50 : 25), currentY - (menuScreen == 2 ? 0 : 10), 20);

                // The label and value columns are 50 px from menuX on the pause screen (2) and 25
                // px from it on the other screens.
                int x = menuX + (menuScreen == 2 ? 50 : 25);
                int y = currentY - (menuScreen == 2 ? 0 : 10);
                int stateKey = 0;
                // 205 and 17 fall into the default case and show string 0 as their value.
                switch (btnId) {
                    case 11:
                    case 200:
                        stateKey = soundEnabled2 ? 212 : 213;
                        break;
                    case 14:
                        stateKey = currentSlotID == 1 ? 15 : 16;
                        break;
                    default:
                        break;
                }
                drawText(GlobalGraphics, getString(stateKey), x, y, 68);
            }

            currentY += 12;
        }
        fonts[0].setFrame(0);
    }

    final void setDialog(int type, int titleId, int textId) {
        dialogType = type;
        dialogTitleId = titleId;
        dialogTextId = textId;
        // Dialogs open with the right choice (1) selected. Dialog 24 is the exception and opens
        // with the left choice (0).
        dialogChoice = 1;
        dialogVisible = true;
        dialogRedraw = true;

        if (dialogTextId == 24) {
            dialogChoice = 0;
        }
    }

    /// Xử lý trên dialog
    private void handleDialogInput() {
        // -- CHỌN TRÁI ──
        if (isKeyPressed(2563)) {
            dialogChoice = 0;
            return;
        }

        // -- CHỌN PHẢI ──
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

        // -- XÁC NHẬN ──
        dialogVisible = false;
        playSoundSafely(2);
        // The selected menu entry is read to decide the action for dialogs that were opened from a
        // menu item (21, 22 and 23).
        int opt = menuItems[selectedIndex];
        if (dialogChoice == 0) {
            if (dialogTextId == 3) {
                soundEnabled2 = true;
                pendingSave = true;
                playSound(0);
            } else if (dialogTextId == 5) {
                battleState = 0;
                stageStarted = false;
                continueAvailable = false;
                soundEnabled = false;
                saveOptions();
                setState(8, 0);
                loadState();
                handleCommand(192);
            } else if (dialogTextId == 24) {
                if (soundEnabled) {
                    if (!loadProgress()) {
                        unpause();
                    }
                } else {
                    unpause();
                    resetGame();
                }
                actionState = 2;
                mapSid = 0;
            } else if (dialogTextId == 224) {
                enterPauseMenu();
            } else if (opt == 21) {
                if (!loadProgress()) {
                    unpause();
                }
                setDialog(0, 232, 233);
            } else if (opt == 22) {
                setState(10, 0);
                unpause();
            } else if (opt == 23 || dialogTextId == 4) {
                resetAudio(true);
            }
        } else {
            if (dialogTextId == 24) {
                setState(10, 0);
                unpause();
                actionState = 2;
                mapSid = 0;
            }
            if (dialogTextId == 3) {
                pendingSave = true;
            }
        }
        clearKeys();
    }

    private void drawDialog() {
        if (dialogType == 2) {
            // Hộp thoại toàn màn hình
            GlobalGraphics.setColor(0x000000);
            fillRect2(GlobalGraphics, 0, 0, 128, 128);
            drawWrappedText(GlobalGraphics, getString(dialogTextId), 0, 64, 48, 0, 0, 128, 128, 36);

            if (dialogChoice == 0) {
                fonts[0].setFrame(0);
                drawText(GlobalGraphics, getString(1), 32, 98, 36);
                fonts[0].setFrame(1);
                drawText(GlobalGraphics, getString(2), 96, 98, 36);
            } else {
                fonts[0].setFrame(1);
                drawText(GlobalGraphics, getString(1), 32, 98, 36);
                fonts[0].setFrame(0);
                drawText(GlobalGraphics, getString(2), 96, 98, 36);
            }
        } else {
            // Hộp thoại có khung, tiêu đề và nội dung
            drawFrame(GlobalGraphics, 10, 25, 108, 78, 6);
            GlobalGraphics.setColor(543826);
            drawLine(GlobalGraphics, 11, 41, 116, 41);
            fonts[0].setFrame(0);
            drawText(GlobalGraphics, getString(dialogTitleId), 64, 28, 36);
            fonts[0].setFrame(3);
            drawWrappedText(GlobalGraphics, getString(dialogTextId), 0, 14, 43, 14, 41, 112, 99, 20);

            if (dialogType == 0) {
                fonts[0].setFrame(0);
                drawText(GlobalGraphics, getString(227), 64, 88, 36);
            } else {
                int option1 = 227;
                int option2 = 228;
                if (dialogTextId == 24) {
                    option1 = 1;
                    option2 = 2;
                }
                if (dialogChoice == 0) {
                    fonts[0].setFrame(0);
                    drawText(GlobalGraphics, getString(option1), 15, 88, 20);
                    fonts[0].setFrame(3);
                    drawText(GlobalGraphics, getString(option2), 113, 88, 68);
                } else {
                    fonts[0].setFrame(3);
                    drawText(GlobalGraphics, getString(option1), 15, 88, 20);
                    fonts[0].setFrame(0);
                    drawText(GlobalGraphics, getString(option2), 113, 88, 68);
                }
            }
        }
        fonts[0].setFrame(0);
    }

    private void enterPauseMenu() {
        soundEnabled = true;
        saveOptions();
        saveProgress();
        setDialog(0, 230, 231);
    }

    /**
     * Phát âm thanh với cờ âm thanh menu bật trong lúc gọi.
     */
    final void playSoundSafely(int checkT) {
        // menuSoundFlag stays at 1 only while playSound runs, so the sound code can tell menu
        // sounds apart from game sounds.
        menuSoundFlag = 1;
        playSound(checkT);
        menuSoundFlag = 0;
    }

    /**
     * Phát một hiệu ứng âm thanh nếu âm thanh đang bật.
     */
    static void playSound(int index) {
        // Sound plays only when it is enabled, the game is not in state 9, and sound is not
        // suspended. Any sound already playing is stopped first.
        if (soundEnabled2 && gameState != 9 && !soundSuspended) {
            stopSound();
            if (index >= 0 && index < soundCount && soundBuf[index] != null) {
                try {
                    // stopSound() has just set currentSound to null, so this assignment normally
                    // takes effect.
                    if (currentSound == null) {
                        currentSound = soundBuf[index];
                    }
                    currentSound.play(1);
                } catch (Exception sampleCopy) {
                }
            }
        }
    }

    /**
     * Dừng tiếng hiện tại.
     */
    private static void stopSound() {
        try {
            // When currentSound is null the call throws. The exception is caught, so stopping with
            // nothing playing does nothing.
            currentSound.stop();
            currentSound = null;
        } catch (Exception sampleCopy) {
        }
    }

    /**
     * Nạp 7 hiệu ứng âm thanh từ tệp dữ liệu "/2".
     */
    private void loadSounds() {
        loadDataFile("/2");

        int i = 0;
        try {
            for (; i < 7; i++) {
                byte[] data = readChunk(i);
                // A slot is filled only when it is inside soundCount, still empty and has data. A
                // slot that is already loaded is never replaced.
                if (i >= 0 && i < soundCount && soundBuf[i] == null && data != null && data.length > 0) {
                    try {
                        soundBuf[i] = new Sound(data, 1);
                    } catch (Exception sampleCopy) {
                    }
                }
            }
        } catch (Exception sampleCopy) {
        }
        new StringBuffer().append("============================ Sounds[] = ").append(soundBuf);

        closeStreams();
    }

    /**
     * Constructor chính của GameCanvas.
     * Khởi tạo bảng phím, các mảng dữ liệu, font, âm thanh và tùy chọn.
     */
    public GameCanvas(Object owner, Object display) {
        instance = this;
        foregroundState = -1;
        isRunning = true;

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

        startTime = System.currentTimeMillis();
        lastTime = startTime;

        isDirectUp = false;

        Runtime.getRuntime();

        random = new Random();

        leader = new PlayerState(this);
        partner = new PlayerState(this);

        switchingChar = false;

        statusFlags = new boolean[4];
        attackPlayerIDBuf = new short[150];
        slotBuf = new byte[150];

        events = new GameEvent[20];
        currentEvent = new GameEvent(this);

        objectFlipped = new boolean[184];

        mapLayer1 = new byte[72][50];
        mapLayer2 = new byte[72][50];

        textBuffer = new StringBuffer(256);

        headerBytes = new byte[3];

        keyStepX = 0;
        keyStepY = 0;
        pending = 0;
        lastResult = 0;
        holdTime = 0;
        shotCount = 0;
        shotLimit = 0;
        ammo = 0;
        threshold = 0;
        stepCount = 0;
        animFrames = null;
        panelReady = false;
        pauseFrames = 0;
        pauseTimer = 0;

        setKey(false, 50, 8);
        setKey(false, 52, 10);
        setKey(false, 54, 12);
        setKey(false, 56, 14);
        setKey(false, 53, 11);

        app = (GloftRESE) owner;

        controller = new Controller(this);

        KeyIDlg = false;
        idleFlag = false;

        frameTime = System.currentTimeMillis();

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
        interactionState = 0;
        battleState = 0;
        clearKeys();
        delay = 20;
        frameDelta = 20;

        notUpdateThisFrame = false;
        LevelRedraw = false;
        dialogRedraw = false;
        hintsOn = true;
        idleFlag = false;

        scrollX = 0;
        scrollY = 0;

        viewWidth = (short) screenWidth;
        viewHeight = (short) screenHeight;
        // Chọn bộ kích thước theo độ rộng màn hình
        if (viewWidth > 230) {
            sizeIndex = 0;
        } else {
            sizeIndex = 1;
        }
        layoutSize = GameData.sizes[sizeIndex];
        textOffset = GameData.offsets[sizeIndex];

        cursorIndex = 0;

        canvasGraphics = GlobalGraphics;

        readResource("/6", 0);

        saveBuffer = new byte[2048];

        loadSounds();

        loadDataFile("/1");
        fonts[0] = loadSprite(0, false, false);
        seekBlock(2);
        lastReadSize = 0;
        Object fontData = readObject(dataStream);
        bytesRead += lastReadSize;
        fonts[0].load((short[]) fontData);
        fonts[0].setFrame(0);
        closeStreams();

        loadDataFile("/6");
        hudSprite = loadSprite(4, true, true);
        Engine.init(screenWidth, screenHeight, 18, 9);
        engineSprite = loadSprite(5, false, false);
        new Engine(engineSprite, 0, 0);
        engine = new Engine(engineSprite, 0, 0);
        closeStreams();

        playerState = leader;
        other = partner;

        hintsOn = true;

        boolean LoadOptions;
        // When there is no valid options file, one is written from the current defaults. Otherwise
        // byte 0 is toolFx, byte 1 is soundEnabled, byte 2 is audioHookOK and byte 3 is hintsOn.
        if (!isValidData("options.dat", saveBuffer)) {
            LoadOptions = saveOptions();
        } else {
            soundEnabled = saveBuffer[1] == 1;
            toolFx = saveBuffer[0] == 1;
            audioHookOK = saveBuffer[2] == 1;
            hintsOn = saveBuffer[3] != 0;
            LoadOptions = true;
        }

        // The game moves to state 3 only if the options were read or created and can be saved now.
        if (LoadOptions && saveOptions()) {
            resetFlags();
            setState(3, 129);
        }
    }

    private void resetAudio(boolean resetEditor) {
        saveOptions();
        stopSound();
        foregroundState = -1;
    }

    /**
     * Có đang ở trạng thái chơi (không ở các màn hình đặc biệt) hay không.
     */
    private static boolean isInGameplay() {
        // While an interruption that has already been handled is active, the game never counts as
        // being in gameplay.
        if (isInterrupted() && interruptHandled) {
            return false;
        }
        if (gameState == 2 && currentMenuId != 138 && currentMenuId != 130 && currentMenuId != 137
                && (currentMenuId != 131 || confirmCallback != 3) && mapSid != 731) {
            return true;
        }
        return false;
    }

    /**
     * Kiểm tra phím; mã có thể gộp hai phím (byte thấp và byte cao).
     */
    private boolean isKeyPressed(int code) {
        // A code can hold two keys, one in the low byte and one in the high byte. For example 2049
        // (0x0801) checks key 1 or key 8, and a plain code below 256 checks a single key.
        int low = code & 0xFF;
        // The arithmetic shift keeps the sign, so a negative code gives a negative high part. That
        // fails the high > 0 test and falls through to a check of the low byte only.
        int high = code >> 8;
        if (high > 0) {
            // isDirectUp switches the test from key-down to key-up for both the single-key and the
            // two-key case.
            if (isDirectUp) {
                return isKeyUp(low) || isKeyUp(high);
            }
            return isKeyDown(low) || isKeyDown(high);
        }
        if (isDirectUp) {
            return isKeyUp(low);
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
     * Vẽ đường thẳng 1 pixel giữa 2 điểm.
     */
    private static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Vẽ khung chữ nhật viền mỏng (1px).
     */
    private static void strokeRect(Graphics g, int x, int y, int w, int h) {
        // Graphics.drawRect covers w + 1 by h + 1 pixels, so 1 is subtracted to make the outline
        // exactly w by h.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Vẽ chữ nhật đặc (filled rect).
     */
    private static void fillRect2(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /**
     * Đặt màu từ giá trị RGB 24-bit.
     */
    private void setColorRgb(Graphics g, int hex) {
        int b = hex & 0xFF;
        int G = (hex >> 8) & 0xFF;
        int R = (hex >> 16) & 0xFF;
        g.setColor(R, G, b);
    }

    /**
     * Giá trị tuyệt đối không rẽ nhánh.
     */
    private static int abs(int n) {
        // Branch-free absolute value: n >> 31 is 0 for non-negative n and -1 for negative n, so -5
        // becomes (~-5) + 1 = 5. Integer.MIN_VALUE has no positive counterpart and comes back
        // unchanged as a negative number.
        return (n ^ (n >> 31)) - (n >> 31);
    }
}
