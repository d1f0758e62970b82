import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener {

    private static int tickDelay = 60;
    private static int lastUnit = 79;
    private static int slotCount = 32;
    private static int staffCount = 32;
    private static byte markerColumn1 = 1;
    private static byte newMode = -1;
    private static byte markerColumn2 = 2;
    private static byte newBuildingCategory = -1;
    private static int inmateCount = 24;
    private static int personCount = 32;
    private static int itemCount = 80;
    private static int firstGuard = 24;
    private static byte markerColumn3 = 3;
    private static byte newInmateGroup = -1;
    private static byte markerColumn4 = 4;
    private static byte newFittingLevels = -1;
    private static byte markerColumns = 5;
    private static int firstMapObject = 32;
    private static int lastInmate = 23;
    private static int lastGuard = 31;
    private static int lastMapObject = 79;
    private static int objectCount = 8;
    private static byte playerSide = 7;
    private static int tableEnd = 200;
    private static byte defaultCell = 6;
    private static int lockIndex = -1;
    private static int highlightSize = 90;
    private static int stepY = 8;
    private static int stepX = 16;
    private static int eventType = -1;
    private static int viewHeight = 204;
    private static int boardWidth = 144;
    private static int boardHeight = 72;
    private static int tileWidth = 32;
    private static int tileHeight = 16;
    private static int backBufferWidth = 288;
    private static int backBufferHeight = 224;
    private static int gaugeDuration = 1000;
    private static final int BOARD_SIZE = 10;
    private static int frameDuration = 70;
    private static Display display;
    private static GameCanvas canvas;
    private static AppTHQPrison instance;
    private static Object lock = new Object();
    private static byte[] debugBuffer;
    private static int debugToggleTime;
    private static Graphics currentGraphics;
    private static int displayWidth;
    private static int displayHeight;
    private static int offsetX;
    private static int offsetY;
    private static int[] clipStack = new int[72];
    private static int clipDepth;
    private static int[] soundOffsets = new int[54];
    private static Object[] soundData = new Object[54];
    // -2: no sound, -1: own data, otherwise index of the sound whose data is shared
    private static int[] soundLinks = new int[54];
    private static int pendingSound = -1;
    private static final byte[] soundFlags = new byte[54];
    private static boolean musicOn = true;
    private static boolean effectsOn = true;
    private static int currentSound = -1;
    private static Object activePlayerObject;
    private static boolean soundsLoaded;
    private static boolean soundSuspended;
    private static int soundSetting = 1;
    private static int savedVolume = 1;
    private static String[] strings = new String[317];
    private static final int[] stringOffsets = new int[317];
    private static String checkReport;
    private static int[] loadCounters = new int[2];
    private static byte[] dataBuffer = new byte[65536];
    private static DataInputStream loadStream;
    private static int[] sineTable = new int[129];
    private static int contentMask;
    private static int scanIndex;
    private static int streamPos;
    private static int[] requestedFrames;
    private static boolean stringsLoaded;
    private static boolean imagesLoaded;
    private static boolean tracksLoaded;
    // Per font set: glyph index per character, in blocks of 64 characters
    private static byte[][][] glyphIndexes;
    private static byte[][][] glyphOffsets;
    private static byte[][] fontInfo = new byte[3][];
    // Per font: glyph widths per character, in blocks of 64 characters
    private static byte[][][] glyphWidths;
    private static Font[] systemFonts = new Font[3];
    private static boolean flagsLoaded;
    private static long startTime;
    private static boolean loadInProgress;
    private static boolean reloadNeeded;
    private static byte[][] frameTable;
    private static byte[][] imageInfo;
    private static byte[][] palettes;
    private static String debugCharset;
    private static Image[] images;
    private static byte[] imageUsed;
    private static int imageCount;
    private static int debugFontIndex;
    private static int savedContentMask;
    private static int debugFontPage;
    private static int cheatCode;
    private static long heldActions;
    private static byte[] imageBuffer;
    private static int imageBufferWidth;
    private static int imageBufferHeight;
    private static boolean imageBufferFilled;
    private static long latchedActions;
    private static long releasedActions;
    private static byte[] heldKeys = new byte[64];
    private static byte[] latchedKeys = new byte[64];
    private static byte[] releasedKeys = new byte[64];
    private static int keyPressTime;
    private static int keyReleaseTime;
    private static int dbChunkCount;
    private static int gameChunkCount;
    private static byte[][] chunkData;
    private static short[] chunkRowCounts;
    private static byte[] chunkLoadTags;
    private static byte[] pngBuffer = new byte[65536 + 2048];
    private static int languageCount;
    private static int languageSelection;
    private static String languageCode;
    private static int languageIndex;
    private static String languageList;
    private static Thread[] threads = new Thread[5];
    private static int animationTick;
    private static final GlyphSlot[] slots = new GlyphSlot[3];
    private static int helpTopic;
    private static String[] labels = new String[17];
    private static int frameCounter;
    private static int listScrollOffset;
    private static volatile int appState;
    private static int drawnListSelection;
    private static int splashStage;
    private static int holdPauseCount;
    private static boolean appDestroyed;
    private static boolean splashDone;
    private static int splashStartTime;
    private static volatile boolean loaded;
    private static byte[][] pageCellMasks = new byte[93][9];
    private static int[] stateSelections = new int[93];
    private static final GameClock gameClock = new GameClock();
    private static int currentScreen;
    private static int menuItemCount;
    private static int deadline;
    private static int pendingAction;
    private static int randomSeed;
    // -128 marks an empty entry
    private static int[] keySlotCells = new int[6];
    private static int[] menuItemCells = new int[72];
    private static int lastHitTime;
    private static int lastFrameTime;
    private static int baseTime;
    private static boolean demoMode;
    private static boolean redrawNeeded;
    private static boolean saveNeeded;
    private static boolean fullRedrawRequested;
    private static boolean fullRedrawActive;
    private static GlyphSlot currentPanel;
    private static int scrollMax;
    private static int scrollPos;
    private static boolean onceActionDone;
    private static boolean pageThreadStarted;
    private static boolean pageDrawn;
    private static boolean enteringPage;
    private static int markedPanelCell;
    private static int[] links = new int[93];
    private static String pendingUrl;
    private static StringBuffer textBuffer = new StringBuffer();
    private static StringBuffer bodyBuffer = new StringBuffer();
    private static String menuItemText;
    private static String menuItemUrl;
    private static int unlockedLevel;
    private static int checkpoint;
    private static int skyPhase;
    private static int maxUnlockLevel;
    private static int lastBoltTime;
    private static boolean flashing;
    private static long[] openList;
    private static long[] closedList;
    private static int openCount;
    private static int focusIndex;
    private static int closedCount;
    private static int targetIndex;
    private static byte unlockedModes;
    private static byte selectionKind;
    private static byte chosenCell = -1;
    private static int dayInmateCount;
    private static int goalX;
    private static int cursorWorldX;
    private static int dialogSub;
    private static int goalY;
    private static int cursorWorldY;
    private static int startX;
    private static int cursorScreenX;
    private static int startY;
    private static int cursorScreenY;
    private static byte unlockedBuildings;
    private static byte cursorCellX;
    private static byte unlockedInmateKinds;
    private static byte cursorCellY;
    private static byte[] fittingUnlockLevels = new byte[40];
    private static int savedTotal;
    private static int playedModes;
    private static int anchorX;
    private static int total;
    private static int completedModes;
    private static int anchorY;
    private static int countdown2;
    private static int centerX;
    private static int centerY;
    private static int timerSpan;
    private static int anchorScreenX;
    private static int timerFrom;
    private static int anchorScreenY;
    private static boolean unitsSelectable;
    private static boolean heldUnitOnly;
    private static boolean bestIsUnit;
    private static int timerTo;
    private static int bestIndex;
    private static long bestDist;
    private static int timerStart;
    private static int bestCostX;
    private static int totalAvatars;
    private static int bestCostY;
    private static byte actionMode;
    private static boolean dragging;
    private static byte previewInmate;
    private static byte newFittingLevel;
    private static byte[][] grid = new byte[objectCount][81];
    private static int[] modeScores = new int[4];
    // ------------------------------------------------------------------
    private static int[] appearanceCodes = new int[itemCount];
    private static byte[] cellItems = new byte[itemCount];
    private static byte[] unitTypes = new byte[itemCount];
    private static byte[] unitSides = new byte[itemCount];
    private static byte[] drawOrder = new byte[itemCount];
    private static int[] modeBonuses = new int[4];
    private static int[] unitX = new int[itemCount];
    private static int[] unitY = new int[itemCount];
    private static int[] unitScreenX = new int[itemCount];
    private static int[] unitScreenY = new int[itemCount];
    private static byte[] inmateProfiles = new byte[itemCount];
    private static byte[] unitCol = new byte[itemCount];
    private static byte[] staffObjects = new byte[itemCount];
    private static byte[] unitRow = new byte[itemCount];
    private static byte[] unitCellSlots = new byte[itemCount];
    private static int rosterRow;
    private static int previousCell;
    private static int cashEarned;
    private static byte[][] cellKinds = new byte[objectCount][BOARD_SIZE];
    private static int[] markerColors = new int[markerColumns];
    private static int[] unitVelocityX = new int[itemCount];
    private static int[] bandBounds = new int[22];
    private static int[] unitVelocityY = new int[itemCount];
    private static int[] unitFlagBits = new int[itemCount];
    private static int[] flagChangeTicks = new int[itemCount];
    private static int currentCell;
    private static int gameProgress;
    private static byte gameOption;
    private static byte newFittingKind;
    private static byte[] objectTypes = new byte[objectCount];
    private static byte[] unitStates = new byte[itemCount];
    private static byte[] sideUnitIndex = new byte[objectCount];
    private static byte[] detailTypeB = new byte[itemCount];
    private static String[] objectNames = new String[objectCount];
    private static byte[] objectCol = new byte[objectCount];
    private static byte[] finalStates = new byte[itemCount];
    private static int[] stateStartTicks = new int[itemCount];
    private static int[] detailDelayB = new int[itemCount];
    private static int[] detailDelayC = new int[itemCount];
    private static int[] stepTargetX = new int[itemCount];
    private static int[] stepTargetY = new int[itemCount];
    private static byte[] objectRow = new byte[objectCount];
    private static byte[] pathStepCounts = new byte[itemCount];
    private static byte[][] pathStepCols = new byte[itemCount][16];
    private static byte[][] pathStepRows = new byte[itemCount][16];
    private static int[] bubbleIcons = new int[itemCount];
    private static int[] bubbleStart = new int[itemCount];
    private static int[] detailPosC = new int[itemCount];
    private static int objectsPlaced;
    private static int cameraX2;
    private static byte previousObject;
    private static byte activeObject;
    private static int occupiedBuildingMask;
    private static byte[] objectHealth = new byte[objectCount];
    private static byte[] linkedUnit = new byte[itemCount];
    private static byte[] markerCounts = new byte[objectCount * markerColumns];
    private static byte extraObjects;
    private static byte[] traitRow = new byte[itemCount];
    private static int[] angerScores = new int[itemCount];
    private static int[] tirednessScores = new int[itemCount];
    private static int[] featureIconRects = new int[108];
    private static int[] foodScores = new int[itemCount];
    private static int money;
    private static byte[] moneyDigits = new byte[7];
    private static byte[] extraC = new byte[itemCount];
    private static byte[] jailCell = new byte[itemCount];
    private static byte[] previousMoneyDigits = new byte[7];
    private static byte[] trait0 = new byte[itemCount];
    private static int[] moneyDigitCountdowns = new int[7];
    private static int[] markerStart = new int[itemCount];
    private static int lastBubbleUnit;
    private static int subMode;
    private static byte[] intakeRoster = new byte[] {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
    private static byte[] readoutDigits = new byte[7];
    private static byte[] trait1 = new byte[itemCount];
    private static int difficulty;
    private static byte[] previousReadoutDigits = new byte[7];
    private static byte[] fittingStatColumns = new byte[8];
    private static byte[] trait2 = new byte[itemCount];
    private static int playState;
    private static int lastFittingDay;
    private static int previousFittingDay;
    private static short[] featurePrices = new short[33];
    private static byte[] fittingFeatures = new byte[tableEnd];
    private static byte[] trait3 = new byte[itemCount];
    private static byte[] trait4 = new byte[itemCount];
    private static byte[] extraI = new byte[itemCount];
    private static byte[] extraJ = new byte[itemCount];
    private static int[] readoutDigitCountdowns = new int[7];
    private static int activeSlot;
    private static int optionFlags;
    private static byte cursorKind;
    private static byte shownHints;
    private static int fittedLevel;
    private static int messageId;
    private static int previousCursorLevel;
    private static int messageSender;
    private static boolean messageModal;
    private static boolean tutorialSeen;
    private static int cursorLevel;
    private static int messageDelay;
    private static int leftTarget;
    private static int messageIcon;
    private static int rightTarget;
    private static int lowerKind;
    private static int upperKind;
    private static int pageTotal;
    private static int pageIndex;
    private static String pageLabel;
    private static byte[] previousStatTabs = new byte[3];
    private static byte[] goalSteps = new byte[4];
    private static byte[] targetBuilding = new byte[itemCount];
    private static byte[] statTabs = new byte[3];
    private static byte[] targetCell = new byte[itemCount];
    private static int[] statTabTimes = new int[3];
    private static int shadedWallTopColor;
    private static int doorOffsetX;
    private static int shadedWallSideColor;
    private static int infoTextId;
    private static int doorOffsetY;
    private static int wallTopColor;
    private static int markerCount1;
    private static int wallSideColor;
    private static int markerCount2;
    private static int markerCount0;
    private static int scrollDirection;
    private static byte[][] cellCols = new byte[objectCount][BOARD_SIZE];
    private static byte[][] cellRows = new byte[objectCount][BOARD_SIZE];
    private static byte[][] cellStates = new byte[objectCount][BOARD_SIZE];
    private static byte[][] cellLinks = new byte[objectCount][BOARD_SIZE];
    private static int[][] cellPosX = new int[objectCount][BOARD_SIZE];
    private static int[][] cellPosY = new int[objectCount][BOARD_SIZE];
    private static int[][] cellFlags = new int[objectCount][BOARD_SIZE];
    private static byte activeSide;
    private static byte[] effectType = new byte[] {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
    private static int[] effectStart = new int[20];
    private static int currentTick;
    private static int arrivalCount;
    private static int releaseCount;
    private static int arrivalIncome;
    private static int releaseIncome;
    private static int reportDay;
    private static int[] effectX = new int[20];
    private static int[] effectY = new int[20];
    private static int[] effectParamA = new int[20];
    private static int[] effectParamB = new int[20];
    private static int itemA;
    private static GameClock timeSource = new GameClock();
    private static int cellStepX;
    private static int hudSlideStart;
    private static int cellStepY;
    private static byte reportPage;
    private static byte dirtyFlags;
    private static byte itemB;
    private static int tileColDx;
    private static int activeFlags;
    private static int viewWidth;
    private static int tileColDy;
    private static int alertLevel;
    private static int barWidth;
    private static int counterC;
    private static int barHeight;
    private static int wallRowOffset;
    private static int stepXB;
    private static int stepYB;
    private static int counterF;
    private static int roomWidth;
    private static int counterG;
    private static int[] JAIL_LINE_DX = new int[6];
    private static int[] JAIL_LINE_DY = new int[6];
    private static int lastArrivalIncome;
    private static int placeX1;
    private static int barGapWidth;
    private static boolean cheatsEnabled;
    private static boolean hasShield;
    private static int placeY1;
    private static int floorCornerX;
    private static int barGapHeight;
    private static int placeX2;
    private static int floorCornerY;
    private static boolean cheatsUsed;
    private static boolean hasPending;
    private static int placeY2;
    private static int extraOffset;
    private static int hintTitleId;
    private static int feeIncome;
    private static int placeX3;
    private static int backWallOffset;
    private static int chosenOutcome;
    private static int counterQ;
    private static boolean dirtyFlag;
    private static int placeY3;
    private static int partitionHeight;
    private static int placeX4;
    private static int spriteWidth;
    private static int placeY4;
    private static int backWallHeight;
    private static int roomHeight;
    private static int innerCellCornerX;
    private static int innerCellCornerY;
    private static int outerCellCornerX;
    private static int outerCellCornerY;
    private static int dotOffsetX;
    private static int dotOffsetY;
    private static byte[] GC_EYE_PHASE = new byte[4];
    private static String reasonText;
    private static int door2StartX;
    private static int gaugeRowY0;
    private static int iconId2;
    private static int counterR;
    private static int door1StartX;
    private static int gaugeRowY1;
    private static int iconFrame2;
    private static int wageCosts;
    private static int door2EndX;
    private static int gaugeRowY2;
    private static int door1EndX;
    private static int gaugeWidth;
    private static int gaugeHeight;
    private static int[] barColorA = new int[14];
    private static int[] barColorB = new int[14];
    private static int[] workshopShades = new int[14];
    private static int[] canteenShades = new int[14];
    private static int[] washHouseShades = new int[14];
    private static int door3StartX;
    private static int backdropX;
    private static int foodCosts;
    private static int door4StartX;
    private static int backdropY;
    private static int loadedMask;
    private static int repairCosts;
    private static int door3EndX;
    private static int backdropWidth;
    private static int loadMask;
    private static int dayStartMoney;
    private static int door4EndX;
    private static int backdropHeight;
    private static int panelX;
    /**
     * projectedX and projectedY serve as the output of the projection helpers (setIsoOrigin,
     * projectFixed, projectScaled, setIsoOffsetLeft), so read them right after the call, because
     * any later helper call may overwrite them.
     */
    /**
     * Several helpers return results through projectedX and projectedY. The placement code reads them
     * right after setIsoOrigin or the offset helpers, so any call in between overwrites them.
     */
    private static int projectedX;
    private static int dayStartValue;
    private static int panelY;
    private static int projectedY;
    private static int slideStartTime;
    private static int hudOffsetY;
    private static int bodyY;
    private static int lastMenuSelection;
    private static int defaultAction;
    private static int upkeepCosts;
    private static int figureX;
    private static int prisonValue;
    private static int animFrame;
    private static int rank;
    private static int eyeFrame;
    private static int dayRating;
    private static int bodyOffsetX;
    private static int dayCount;
    private static String moreGamesTitle;
    private static String closeParenText;
    private static String buttonLabel4;
    private static String buttonLabel5;
    private static String buttonHint;
    private static boolean backBufferDirty;
    private static boolean assetsLoaded;
    private static boolean optionFlag;
    private static int transitionEnd;
    private static int checkValue;
    private static int dayStartTick;
    private static int transitionTarget;
    private static byte[] newFittingsDays = new byte[40];
    private static int buildingCategory;
    private static int dataA;
    private static int idleDelay;
    private static boolean leftArrowShown;
    private static int pickValue;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static boolean rightArrowShown;
    private static boolean needsOverlayRedraw;
    private static int highlightedItem;
    private static int[] modeGoals = new int[4];
    private static int[] categoryGoals = new int[4];
    private static byte[] categoryMinMode = new byte[4];
    private static int[] groupGoals = new int[3];
    private static byte[] groupMinMode = new byte[3];
    private static int lastKey;
    private static int lastMenuPage;
    private static int pickCounter;
    private static int scrollStart;
    private static int noticeInmate;
    private static int shownInmate;
    private static int visibleCount;
    private static byte[][] tableColumnWidths;
    private static Image splashImage;


    private static int drawText(int font, String text, int flags) {
        // Null text draws nothing and returns 0; other text is placed at half the current display
        // size.
        if (text == null) {
            return 0;
        }
        return drawText(font, text, displayWidth >> 1, displayHeight >> 1, 3);
    }

    /**
     * Fields are read back as unsigned 16-bit values; for example, packRect(1, 2, 3, 4) unpacks to
     * 1, 2, 3, 4 from highest field to lowest.
     */
    private static long packRect(int x, int y, int w, int h) {
        return (long) x << 48 | (long) y << 32 | w << 16 | h;
    }

    static int unpackX(long packedRect) {
        return (int) (packedRect >> 48) & 65535;
    }

    static int unpackY(long packedRect) {
        return (int) (packedRect >> 32) & 65535;
    }

    final static int unpackWidth(long packedRect) {
        return (int) (packedRect >> 16) & 65535;
    }

    final static int unpackHeight(long packedRect) {
        return (int) packedRect & 65535;
    }

    private static void initDisplay(Graphics gfx) {
        currentGraphics = gfx;
        clipDepth = 0;
        offsetX = 0;
        offsetY = 0;
        // clipStack starts with the base 176x204 size. Each pushClip adds six entries (x, y, dx,
        // dy, width, height), so the 72 slots hold 11 nested clips.
        clipStack[clipDepth++] = viewWidth;
        displayWidth = viewWidth;
        clipStack[clipDepth++] = viewHeight;
        displayHeight = viewHeight;
        applyClip(currentGraphics, 0, 0, viewWidth, viewHeight);
    }

    private static void drawTestScreen() {
        if (debugToggleTime > 0) {
            // The test screen stays up for 2500 ms after debugToggleTime, then is switched off.
            if (debugToggleTime >= gameClock.now() - 2500) {
                currentGraphics.setColor(16777215);
                currentGraphics.fillRect(0, 0, viewWidth, viewHeight);

                currentGraphics.setColor(0);
                currentGraphics.drawString(
                    new StringBuffer().append("TST ").append(debugBuffer != null).toString(),
                    88,
                    102, 0x11);

                markDirty(true);
            } else {
                debugToggleTime = 0;
            }
        }
        // currentGraphics is cleared after every frame; initDisplay must set it again before drawing.
        currentGraphics = null;
    }

    private static final void pushClip(int x, int y, int width, int height, int dx, int dy) {
        clipStack[clipDepth++] = x;
        clipStack[clipDepth++] = y;
        clipStack[clipDepth++] = dx;
        clipStack[clipDepth++] = dy;
        clipStack[clipDepth++] = width;
        displayWidth = width;
        clipStack[clipDepth++] = height;
        displayHeight = height;

        currentGraphics.translate(x, y);
        currentGraphics.clipRect(0, 0, width, height);

        offsetX += dx;
        offsetY += dy;
    }

    private static int getVolumeLevel() {
        if (isPlaybackAllowed()) {
            return soundSetting;
        } else {
            return 0;
        }
    }

    private static void stopActivePlayer() {
        if (activePlayerObject != null) {
            closePlayer(activePlayerObject);
            activePlayerObject = null;
        }
        // Also drops any sound waiting for resumption.
        pendingSound = -1;
        currentSound = -1;
    }

    private static void playSound(int sound) {
        if (soundData[sound] == null) {
            return;
        }

        if (isMusic(sound)) {
            if (isSoundPlaying(sound)) {
                return;
            }

            // another sound sharing the same data is already playing
            if (currentSound != -1
                && soundData[sound] == soundData[currentSound]
                && isSoundPlaying(currentSound)
                && isMusic(currentSound)) {
                // Only currentSound is retagged, so the running player continues without a
                // restart.
                currentSound = sound;
                return;
            }
        }

        stopActivePlayer();

        // While suspended, only repeating sounds are remembered for resumption; one-shot sounds
        // are dropped.
        if (soundSuspended) {
            if (isSoundRepeat(sound)) {
                pendingSound = sound;
            }
            return;
        }

        // Set even when the sound is not audible, so refreshPlayback can start it once sound is
        // enabled again.
        currentSound = sound;

        if (!isSoundAudible(sound)) {
            return;
        }

        activePlayerObject = instance.startPlayer(sound);
    }

    private static boolean isMusic(int sound) {
        if ((soundFlags[sound] & 1) == 1) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isSoundRepeat(int sound) {
        if ((soundFlags[sound] & 2) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void setMusicEnabled(boolean enable) {
        if (enable != musicOn) {

            // musicOn is still false at this point, so getVolumeLevel returns 0 and enabling music
            // always sets volume to 1.
            if (enable && getVolumeLevel() == 0) {
                soundSetting = 1;
            }

            musicOn = enable;

            refreshPlayback();
        }
    }

    private static void setVolumeEnabled(boolean enable) {
        if (enable != isVolumeOn()) {

            musicOn = enable;
            effectsOn = enable;

            if (enable) {
                soundSetting = savedVolume;
            } else {
                // Only a non-zero volume is saved, so turning sound back on never restores 0.
                if (soundSetting != 0) {
                    savedVolume = soundSetting;
                }

                soundSetting = 0;
            }

            refreshPlayback();
        }
    }

    private static boolean isPlaybackAllowed() {
        if (isVolumeOn() && musicOn) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isVolumeOn() {
        if (soundSetting > 0) {
            return true;
        } else {
            return false;
        }
    }

    // loads one sound per call; returns true once all sounds are processed
    private static boolean loadNextSound() {
        if (scanIndex < 54) {
            try {
                if (isSoundNeeded(scanIndex) && soundData[scanIndex] == null) {
                    // Skips relative to streamPos, so sounds must be read in ascending offset
                    // order. streamPos then lands just past the record; for example, offset 10 and
                    // size 300 give 312.
                    loadStream.skipBytes(soundOffsets[scanIndex] - streamPos);
                    int size = loadStream.readUnsignedShort();
                    soundData[scanIndex] = readSoundBytes(loadStream, size);
                    streamPos = soundOffsets[scanIndex] + 2 + size;
                    loadCounters[1]++;
                }
                // An exception skips this increment, so the same sound is tried again on the next
                // call.
                scanIndex++;
            } catch (Exception e) {
            }
        }
        if (scanIndex == 54) {
            if (loadStream != null) {
                try {
                    loadStream.close();
                } catch (Exception e) {
                }
                loadStream = null;
            }
            // Runs from the last index down. Links point to lower indices, as isSoundNeeded
            // assumes, so a linked sound copies its source's array before that source can be
            // released for being untagged.
            for (int i = 53; i >= 0; i--) {
                if (!hasFlag(readPackedValue(7, i, 0), contentMask)) {
                    if (soundLinks[i] == -1) {
                        soundData[i] = null;
                    }
                } else if (soundLinks[i] >= 0) {
                    soundData[i] = soundData[soundLinks[i]];
                }
            }
            loadCounters[1]++;
            return true;
        }
        return false;
    }

    private static void suspendSound() {
        // Before the index is loaded, with nothing playing, there is no data to release, so only
        // the flag is set.
        if (!soundsLoaded && currentSound == -1) {
            soundSuspended = true;
            return;
        }
        int sound = currentSound;
        Object player = activePlayerObject;
        stopActivePlayer();
        if (sound != -1) {
            int source = soundLinks[sound];
            if (source == -1) {
                source = sound;
            }
            // Drops the shared array from the source and from every sound linked to it. playSound
            // ignores these sounds until loadNextSound reloads them.
            soundData[source] = null;
            for (int i = source + 1; i < 54; i++) {
                if (soundLinks[i] == source) {
                    soundData[i] = null;
                }
            }
        }
        if (player != null) {
            try {
                ((Player) player).close();
            } catch (Exception e) {
            }
        }
        // The interrupted sound is kept for resumption.
        if (sound != -1) {
            pendingSound = sound;
        }
        soundSuspended = true;
    }

    private static void refreshPlayback() {
        if (currentSound == -1) {
            return;
        }
        if (isSoundAudible(currentSound)) {
            // Only repeating sounds are restarted; a one-shot sound that was cut off stays silent.
            if (isSoundRepeat(currentSound)) {
                int sound = currentSound;
                stopActivePlayer();
                playSound(sound);
                return;
            }
        } else if (activePlayerObject != null) {
            closePlayer(activePlayerObject);
            activePlayerObject = null;
        }
    }

    private static boolean isSoundNeeded(int sound) {
        // Only sounds with their own data are loaded. Such a sound is needed when it, or any later
        // sound linked to it, is tagged in contentMask.
        if (soundLinks[sound] == -1) {
            if (hasFlag(readPackedValue(7, sound, 0), contentMask)) {
                return true;
            }
            for (int i = sound + 1; i < 54; i++) {
                if (soundLinks[i] == sound && hasFlag(readPackedValue(7, i, 0), contentMask)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final boolean isSoundPlaying(int sound) {
        if (currentSound == sound && activePlayerObject != null) {
            // A repeating sound with a player counts as playing without a state check.
            if (isSoundRepeat(sound)) {
                return true;
            }
            if (((Player) activePlayerObject).getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    private static final boolean isSoundAudible(int sound) {
        if (!isVolumeOn()) {
            return false;
        }
        if (isMusic(sound)) {
            return musicOn;
        }
        return effectsOn;
    }

    private static void loadSoundIndex() {
        int offset;
        for (int i = 0; i < 54; i++) {
            soundLinks[i] = -2;
        }
        try {
            InputStream resourceAsStream = instance.getClass()
                .getResourceAsStream(toResourcePath("/audio"));
            if (resourceAsStream == null) {
                return;
            }
            DataInputStream fs = new DataInputStream(resourceAsStream);

            // Skips a 3-byte header; after the count byte, offset is 4, the offset of the first entry.
            fs.skipBytes(3);

            int soundCount = fs.readUnsignedByte();
            offset = 4;
            // soundCount must not exceed 54, the size of the sound arrays.
            for (int i = 0; i < soundCount; i++) {
                // Each entry starts with an enable byte; a disabled entry is just that byte and
                // keeps soundLinks at -2.
                offset++;

                boolean enable = fs.readBoolean();
                if (!enable) {
                    continue;
                }

                boolean repeat = fs.readBoolean();
                int type = fs.readUnsignedByte();
                // Bit 0 of the type marks music and bit 1 marks a repeating sound, as isMusic and
                // isSoundRepeat read them.
                soundFlags[i] = (byte) (type | (repeat ? 2 : 0));

                byte source = fs.readByte();
                offset += 3;
                // The offset points at the 2-byte size that loadNextSound reads.
                soundOffsets[i] = offset;

                if (source == -1) {

                    int size = fs.readUnsignedShort();
                    fs.skipBytes(size);
                    offset += size + 2;
                } else {
                    soundData[i] = soundData[source];
                }

                soundLinks[i] = source;
            }

            fs.close();

        } catch (Exception e) {
        }
        // Set even when the resource is missing or unreadable.
        soundsLoaded = true;
    }

    private static Object readSoundBytes(DataInputStream stream, int len) {
        try {
            byte[] data = new byte[len];

            readFully(stream, data, 0, len);

            return data;

        } catch (Exception e) {
            return null;
        }
    }

    private Object startPlayer(int sound) {
        Player player = createPlayer(sound);

        if (player != null) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }

        return player;
    }

    private static void closePlayer(Object obj) {
        Player player = (Player) obj;

        try {
            player.stop();
            player.deallocate();
            player.close();
        } catch (Exception e) {
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if ("deviceAvailable".equals(event)) {
            refreshPlayback();
            return;
        }

        if ("deviceUnavailable".equals(event)) {
            try {
                // Compares the difference rather than the two times, so the roughly 2000 ms wait
                // still ends if the int clock value wraps.
                int start = (int) GameClock.currentTime();
                do {
                    Thread.yield();
                } while ((start + 2000 - (int) GameClock.currentTime()) > 0);
            } catch (Exception e) {
            }
            refreshPlayback();
        }
    }

    private final Player createPlayer(int sound) {
        Player player = null;

        try {

            byte[] data = (byte[]) soundData[sound];
            ByteArrayInputStream is = new ByteArrayInputStream(data);

            player = Manager.createPlayer(is, "audio/midi");
            // playerUpdate restores playback when the audio device comes back.
            player.addPlayerListener(this);

            is.close();

            int loopCount = isSoundRepeat(sound)
                ? -1
                : 1;

            // -1 loops until stopped; 1 plays once.
            player.setLoopCount(loopCount);

        } catch (Exception e) {
        }

        return player;
    }

    private static String getCachedString(int id) {
        if (id < 0) {
            return null;
        }
        return strings[id];
    }

    /**
     * Ids below 56 map to strings[id + 8], so 0 reads strings[8]. From 56 on they go to
     * getLocalizedString(id - 53), so 60 gives 7.
     */
    private static String getCellLabel(int cell) {
        if (cell >= 56) {
            return getLocalizedString(cell + 3 - 56);
        }
        return strings[cell + 8];
    }

    private static void loadStringOffsets() {
        int offset;
        try {
            DataInputStream s = new DataInputStream(instance.getClass()
                .getResourceAsStream(new StringBuffer().append("/pris").append(languageCode)
                                         .toString()));

            s.readUnsignedByte();
            s.readUnsignedByte();
            s.readUnsignedByte();
            int count = s.readUnsignedShort();
            // After 3 header bytes and a 2-byte count, entries start at 5. The first stored offset
            // is 7, so an offset of 0 means the id has no string.
            offset = 5;
            for (int i = 0; i < count; i++) {
                int id = s.readUnsignedShort();
                offset += 2;
                // id must be below 317.
                stringOffsets[id] = offset;
                int size = s.readUnsignedShort();
                s.skipBytes(size);
                offset += size + 2;
            }
            s.close();
        } catch (Exception e) {
        }
    }

    private static int countStringsToLoad() {
        int count;
        count = 0;
        for (int i = 0; i < 317; i++) {

            // Strings outside the mask are released. The count covers tagged strings that are not
            // yet loaded but present in the resource, which is how many readNextString calls will
            // load.
            if (hasFlag(readPackedValue(5, i, 0), contentMask)) {
                if (strings[i] == null && stringOffsets[i] != 0) {
                    count++;
                }
            } else {
                strings[i] = null;
            }
        }
        return count;
    }

    private static void openStringStream() {
        if (loadStream == null) {
            loadStream = new DataInputStream(
                instance.getClass().getResourceAsStream(
                    new StringBuffer().append("/pris").append(languageCode).toString()));

            streamPos = 0;
            // Starts at -1 so skipStringId advances to the first wanted id.
            scanIndex = -1;

            skipStringId();
        }
    }

    private static boolean readNextString() {
        int len;
        boolean stringRead;

        stringRead = false;

        while (scanIndex < 317 && !stringRead) {
            try {

                loadStream.skipBytes(stringOffsets[scanIndex] - streamPos);

                len = loadStream.readUnsignedShort();

                if (strings[scanIndex] == null) {
                    // readUTF reads its own 2-byte length, and the streamPos update below assumes
                    // it consumed exactly len bytes.
                    strings[scanIndex] = loadStream.readUTF();
                    loadCounters[1]++;
                    stringRead = true;
                } else {
                    loadStream.skipBytes(len);
                }

                streamPos = stringOffsets[scanIndex] + 2 + len;

                skipStringId();

            } catch (Exception ex) {
                // A stream that can't be read ends the scan, and the strings not read stay null.
                scanIndex = 317;
            }
        }

        if (scanIndex == 317) {
            try {
                loadStream.close();
            } catch (Exception ex2) {
            }
            loadStream = null;
            return true;
        }
        return false;
    }

    private static void buildCheckReport() {
        StringBuffer strResult;
        StringBuffer sb;

        // A second call only clears the report, toggling it off.
        if (checkReport != null) {

            checkReport = null;

            markDirty(true);
            return;
        }

        // load every string regardless of the content mask
        savedContentMask = contentMask;
        contentMask = -1;

        countStringsToLoad();
        openStringStream();

        while (!readNextString()) {
        }

        strResult = new StringBuffer();
        sb = new StringBuffer();
        DataInputStream fs = null;

        try {

            fs = new DataInputStream(instance.getClass()
                .getResourceAsStream(toResourcePath("/$check")));

            // Each $check record holds an id and a test count, then for each test a kind, a rule
            // and a font, plus an alternate font when the kind is non-zero. An id of -1 ends the
            // list.
            int id = fs.readShort();
            while (id != -1) {
                int tests = fs.readByte();
                sb.setLength(0);
                for (int i = 0; i < tests; i++) {
                    int test = fs.readByte();
                    int rule = fs.readUnsignedByte();
                    byte font = fs.readByte();
                    byte altFont = font;
                    if (test != 0) {
                        altFont = fs.readByte();
                    }

                    String s = getCachedString(id);

                    if (s != null) {
                        boolean multiLine = test == 2;
                        long limits;

                        switch (rule) {
                            case 5:
                                limits = 24770566755254295L;
                                break;
                            case 22:
                                limits = 11534540L;
                                break;
                            case 24:
                                limits = 281479283081246L;
                                break;
                            case 42:
                                limits = 8162950426001438L;
                                break;
                            case 77:
                                limits = 9289090850488335L;
                                break;
                            case 79:
                                limits = 9289090850488350L;
                                break;
                            case 89:
                                limits = 7600052012449905L;
                                break;
                            case 91:
                                limits = 7600249580945475L;
                                break;
                            case 93:
                                limits = 7600064897351710L;
                                break;
                            case 100:
                                limits = 7318654345281600L;
                                break;
                            case 102:
                                limits = 4503990478831631L;
                                break;
                            case 105:
                                limits = 4503775730466933L;
                                break;
                            default:
                                // Unknown rules give 65535 for both limits below.
                                limits = -1L;
                                break;
                        }

                        // low 16 bits: maximum height, next 16 bits: maximum width
                        int maxHeight = (int) limits & 0xffff;
                        int maxWidth = (int) (limits >> 16) & 0xffff;
                        int err;

                        if (test != 0) {
                            if (!multiLine && wrappedTextHeight(maxWidth, maxHeight, s, altFont, font) > maxHeight) {
                                err = 5;
                            } else if (multiLine
                                && fontHeight(s.indexOf("{h}") >= 0 ? altFont : font) > maxHeight
                                && maxHeight > 0) {
                                err = 5;
                            } else {
                                err = countWrappedLines(s, maxWidth, altFont, font, multiLine);
                            }
                        } else if (fontInfo[font][0] == 1 && hasMissingGlyph(s, 0, s.length(), font)) {
                            err = 2;
                        } else if (textWidth(font, s) > maxWidth && maxWidth > 0) {
                            err = 4;
                        } else if (fontHeight(font) > maxHeight && maxHeight > 0) {
                            err = 5;
                        } else {
                            err = 0;
                        }

                        // Failures are listed as test:code and joined per id, such as
                        // "12=0:4,2:5", with ids separated by "; ".
                        if (err != 0) {
                            if (sb.length() != 0) {
                                sb.append(",");
                            }
                            sb.append(i);
                            sb.append(":");
                            sb.append(err);
                        }

                    }

                }
                if (sb.length() != 0) {

                    if (strResult.length() != 0) {
                        strResult.append("; ");
                    }
                    strResult.append(id);
                    strResult.append("=");
                    strResult.append(sb);
                }

                id = fs.readShort();
            }

            fs.close();

            System.gc();
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }

        } catch (Exception ex) {
            // The stream is closed on the error path too.
            try {
                fs.close();
            } catch (Exception ex2) {
            }
        }

        // Restores the mask and reloads, which also releases the strings loaded only for the
        // check.
        contentMask = savedContentMask;
        countStringsToLoad();
        openStringStream();

        while (!readNextString()) {
        }

        checkReport = strResult.toString();
    }

    private static void skipStringId() {
        scanIndex++;
        // Stops at an id that is tagged and present in the resource, or at 317.
        while (scanIndex < 317 && (!hasFlag(readPackedValue(5, scanIndex, 0), contentMask) || stringOffsets[scanIndex] == 0)) {
            scanIndex++;
        }
    }

    // returns 0 if the text wraps fine, 2 missing glyph, 3 bad line break, 6 too many lines
    private static final int countWrappedLines(String s, int wrapWidth, int font, int altFont, boolean isRich) {
        int lineLength;
        char lastChar;

        int len = s.length();
        int currentFont, p, lines;
        lines = 0;
        currentFont = -1;
        p = 0;
        // findLineBreak returning 0 ends the scan.
        while (p < len
            && (lineLength = findLineBreak(currentFont = selectByTagPosition(currentFont, s, p, font, altFont), wrapWidth, s, p)) != 0) {

            lines++;

            if ((fontInfo[currentFont][0] == 1)
                && hasMissingGlyph(s, p, lineLength, currentFont)) {
                return 2;
            }

            p += lineLength;

            if (p >= len) {
                break;
            }

            // A line may only break after a space, hyphen, soft hyphen (173), zero-width space
            // (8203) or '|'; any other break reports 3.
            if (((lastChar = s.charAt(p - 1)) == ' ')
                || (lastChar == '-')
                || (lastChar == 173)
                || (lastChar == 8203)
                || (lastChar == '|')

                ) {
                continue;
            } else {

                return 3;
            }
        }

        // Rich text may have up to 256 lines, plain text up to 20.
        if ((isRich && lines > 256)
            || (!isRich && lines > 20)) {

            return 6;
        }

        return 0;
    }

    private static String replaceUnicodeEscapes(String text, String escChar) {
        StringBuffer sb = new StringBuffer();
        if (text != null) {
            int lastPos = -2;
            int escLen = 2;
            int endPos;
            int nChars = 4;
            int pos = text.indexOf(escChar);
            int srcLen = text.length();
            while (pos < srcLen && pos >= 0) {

                if (pos > 0) {

                    sb.append(text.substring(lastPos >= 0 ? lastPos + escLen + nChars : 0,
                                              pos));

                }

                String aux = text.substring(pos + escLen, pos + escLen + nChars);

                // Four hex digits give the whole char range, 0 to ffff.
                int l = Integer.parseInt(aux.trim(), 16);

                char c = (char) l;

                sb.append(String.valueOf(c));

                lastPos = pos;
                pos = text.indexOf(escChar, pos + 1);
            }

            if (lastPos >= 0) {

                endPos = lastPos + (escLen + nChars);
                sb.append(text.substring(endPos));

            } else if (lastPos == -2) {

                sb.append(text);

            }
        }

        return sb.toString();
    }

    private static int sign(int v) {
        if (v == 0) {
            return 0;
        }
        if (v < 0) {
            return -1;
        }
        return 1;
    }

    private static int abs(int v) {
        if (v < 0) {
            return -v;
        }
        return v;
    }

    final static int maxInt(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    private static int minInt(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    private static int clampInt(int v, int vmin, int vmax) {
        if (v < vmin) {
            return vmin;
        }
        if (v > vmax) {
            return vmax;
        }
        return v;
    }

    private static int cosScaled(int angle, int r) {
        // 128 steps is a quarter turn.
        return sinScaled(angle + 128, r);
    }

    // angle in 512 steps per turn, result scaled by r with 16.16 table values
    private static int sinScaled(int angle, int r) {
        // Folds the angle onto the quarter wave in the 129-entry table; for example, 384 reads
        // sineTable[128] negated.
        int a = angle & 0x1ff;
        long v = 0L;
        switch (a >> 7) {
            case 0:
                v = sineTable[a];
                break;
            case 1:
                v = sineTable[256 - a];
                break;
            case 2:
                v = -sineTable[a - 256];
                break;
            case 3:
                v = -sineTable[512 - a];
                break;
            default:
                break;
        }

        return (int) (v * r >> 16);
    }

    private static int randomMod(int modValue) {
        // modValue must be positive. abs leaves Integer.MIN_VALUE negative, which would give a
        // negative result.
        return abs(GameClock.nextRandom()) % modValue;
    }

    // replaces the token {n} whose number equals nParam by param
    private static void replaceNumberedTokens(StringBuffer s, int nParam, String param) {
        int digit = 0;

        int pos1 = 0;
        int pos2 = 0;
        int num = 0;
        while (pos1 < s.length()) {
            if (s.charAt(pos1) != '{') {
                pos1++;
                continue;
            }
            num = 0;
            pos2 = pos1 + 1;
            // At most two digits fit, since '}' must fall within three characters of '{'. "{}"
            // counts as number 0. For example, "Hi {0}!" with param "Bob" becomes "Hi Bob!".
            while (pos2 < pos1 + 4
                   && pos2 < s.length()) {
                if ((digit = s.charAt(pos2) - '0') < 0 || digit >= 10) {
                    // 77 is '}' - '0'
                    if (digit == 77) {
                        if (num == nParam) {
                            s.delete(pos1, pos2 + 1);
                            s.insert(pos1, param);
                            // Moves past the inserted text so it is not scanned for tokens.
                            pos1 += param.length() - 1;
                        }
                    }
                    break;
                }
                num = num * 10 + digit;

                pos2++;
            }

            pos1++;
        }
    }

    /**
     * Splits at ','; index 0 is the first field, so "a,b,c" with index 1 gives "b". An index past
     * the last field, or an empty last field, gives null.
     */
    private static String splitCsvField(String text, int index, char separator) {
        String aux;
        int p1, p2;
        int textLength = text.length();
        p1 = 0;
        while (p1 <= textLength - 1) {
            p2 = text.indexOf(44, p1);
            if (p2 == -1) {
                p2 = textLength;
            }

            if (index == 0) {
                aux = text.substring(p1, p2);
                return aux;
            }

            index--;

            p1 = p2 + 1;
        }

        return null;
    }

    private static String readAppProperty(String s) {
        String res = null;

        res = instance.getAppProperty(s);
        if (res != null) {
            res = replaceUnicodeEscapes(res, "\\u");
        }

        return res;
    }

    // 8 left, 2 right, 1 up, 4 down
    private static int directionFlags(int dx, int dy) {
        int flags;

        flags = ((dx < 0)
            ? 8
            : ((dx > 0) ? 2 : 0)) | ((dy < 0) ? 1
                                              : ((dy > 0) ? 4
                                                          : 0));

        return flags;
    }

    private static int directionMask(int dx, int dy) {

        int flags = directionFlags(dx, dy);
        // Ties keep the horizontal bits; for example, dx -3 and dy 2 give 8.
        if (abs(dx) >= abs(dy)) {
            return flags & 10;
        }

        return flags & 5;
    }

    private static int flagsToDx(int flags) {
        // Flag 2 gives 1, flag 8 gives -1, and both together give 0.
        return ((flags & 2) >> 1) - ((flags & 8) >> 3);
    }

    private static int flagsToDy(int flags) {
        return ((flags & 4) >> 2) - (flags & 1);
    }

    private static long packLongPair(int high, int low) {
        // Masking keeps a negative low word from filling the high word; for example, (1, -1) gives
        // 0x1ffffffff.
        return ((long) high << 32) | (low & 4294967295L);
    }

    private static boolean isPastRay(long ray, long origin, long target, int isFront) {
        // The high and low halves are separate coordinates. The delta from origin to target is
        // shifted by one unit per axis, depending on the signs of the segment's components.
        int deltaX = (int) (target >> 32) - (int) (origin >> 32);
        int deltaY = (int) target - (int) origin;
        int rayX = (int) (ray >> 32);
        int rayY = (int) ray;

        if (rayX < 0) {

            deltaY = deltaY + 1;

            if (rayY < 0) {
                deltaX = deltaX - 1;
            } else {
                deltaX = deltaX + 1;
            }
        } else {

            deltaY = deltaY - 1;

            if (rayY < 0) {
                deltaX = deltaX - 1;
            } else {
                deltaX = deltaX + 1;
            }
        }

        // When deltaX or rayX is 0, the result is decided by sign alone, so fixedDivide never gets a
        // zero divisor.
        if (deltaX == 0) {
            if (rayX > 0) {
                if (deltaY > 0) {
                    return true;
                }
                return false;
            } else if (rayX < 0) {
                if (deltaY < 0) {
                    return true;
                }
                return false;
            } else {
                return false;
            }

        }
        int deltaSlope = fixedDivide(deltaY, deltaX);

        if (rayX == 0) {
            if (rayY < 0) {
                if (deltaX > 0) {
                    return true;
                }
                return false;
            } else {
                if (deltaX < 0) {
                    return true;
                }
                return false;
            }
        }
        int raySlope = fixedDivide(rayY, rayX);
        // When the high components have the same sign, the slopes are compared directly; opposite
        // signs reverse the comparison.
        if ((deltaX > 0 && rayX > 0)
            || (deltaX < 0 && rayX < 0)) {
            if (deltaSlope > raySlope) {
                return true;
            }
            return false;
        }

        if (deltaSlope < raySlope) {
            return true;
        }
        return false;
    }


	private static int readResource(String filename) { // load resource file
		DataInputStream is;
		int len = 0;
		try
		{
			is = new DataInputStream(instance.getClass().getResourceAsStream(filename));
			// A read may return only part of the file, so it is read until its end or a full buffer.
			int n;
			while ((n = is.read(dataBuffer, len, dataBuffer.length - len)) > 0) {
				len += n;
			}
			is.close();
		}
		catch(Exception e) {}
		return len;
	}

	private static int readFully(DataInputStream is, byte[] arr, int ptr, int size) throws IOException
	{
		is.readFully(arr, ptr, size);
		return size;
	}

	private static boolean hasFlag(int index, int mask) {
		if ((readPackedValue(8, index, 0) & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Loads resources in slices across repeated calls. The first call (loadInProgress false) fills
	 * chunkData and the stage counters. Each later call with the same mode and an equal seq runs
	 * loading steps; any other mode or seq rebuilds the needed images, tracks and strings first.
	 * Returns true only once every stage is done.
	 */
	private static final boolean loadContentStep(int mode, int[] seq, boolean fadeIn, boolean scrollLeft)
	{ // loads resources in steps; returns true once everything is loaded
		int i, j;
		long callStart = GameClock.currentTime();
		if (!loadInProgress)
		{
			startTime = callStart;
			int n = mode == 0 ? dbChunkCount : gameChunkCount;
			int off = mode == 0 ? 0 : dbChunkCount;
			String filename = mode == 0 ? "/db" : "/dbgame";
			boolean dbLoaded = false;
			// Records start after a 4-byte header; each is a 2-byte length followed by that many
			// bytes.
			int ptr = 4;
			for (i = 0; i < n; i++)
			{
				boolean needed = chunkLoadTags[i] == 0 || hasFlag(chunkLoadTags[i], mode);
				if (chunkData[off + i] == null && needed)
				{
					if (!dbLoaded)
					{
						readResource(toResourcePath(filename));
						dbLoaded = true;
						// skip to desired record
						for (j = 0; j < i; j++)
						{
							// Only the first missing record triggers the file read, so ptr is
							// walked past the i records before it.
							ptr += readUnsignedShort(dataBuffer, ptr) + 2;
						}
					}
					byte[] record = new byte[readUnsignedShort(dataBuffer, ptr)];
					System.arraycopy(dataBuffer, ptr + 2, record, 0, record.length);
					chunkData[off + i] = record;
				}
				else if (!needed)
				{
					chunkData[off + i] = null;
				}
				// Once the file is read, ptr steps past every record, copied or not, so it stays
				// on the record for index i + 1.
				if (dbLoaded)
				{
					ptr += readUnsignedShort(dataBuffer, ptr) + 2;
				}
			}
			int pendingCount = 0;
			int pending = loadMask & 0xFFFFFF;
			if (pending != 0)
			{
				loadedMask = loadedMask | pending;
				int m = pending;
				// count the set bits
				while (m != 0)
				{
					m &= (m - 1);
					pendingCount++;
				}
			}
			flagsLoaded = (pendingCount == 0);
			if (!flagsLoaded)
			{
				loadCounters[0] = pendingCount;
				loadCounters[1] = 0;
			}
			else
			{
				loadCounters[0] = 1;
				loadCounters[1] = 0;
			}
			loadInProgress = true;
		}
		else
		{
			if (!reloadNeeded && mode == contentMask)
			{
				boolean eq;
				if (requestedFrames == null && seq == null)
				{
					eq = true;
				}
				else if (requestedFrames != null && seq != null && requestedFrames.length == seq.length)
				{
					eq = true;
					for(j = requestedFrames.length - 1; j >= 0; j--)
					{
						if (requestedFrames[j] != seq[j])
						{
							eq = false;
							break;
						}
					}
				}
				else
				{
					eq = false;
				}
				if (eq)
				{
					if (stringsLoaded && imagesLoaded && tracksLoaded && flagsLoaded)
					{
						// Completion is held back until at least 1000 ms after the first call,
						// even when every stage finished sooner.
						if (callStart - startTime < 1000)
						{
							return false;
						}
						loadInProgress = false;
						return true;
					}
					boolean readMore = true;
					// Stages run strictly in order: images, audio, strings, then flags. At least
					// one step runs per call, and more steps follow while under frameDuration (70) ms
					// have passed since this call began.
					while (readMore)
					{
						boolean step = false;
						if (!imagesLoaded)
						{
							imagesLoaded = loadImages();
							step = true;
						}
						else if (!tracksLoaded)
						{
							if (loadStream == null)
							{
								loadStream = new DataInputStream(instance.getClass().getResourceAsStream(toResourcePath("/audio")));
								streamPos = 0;
								scanIndex = 0;
							}
							tracksLoaded = loadNextSound();
							step = true;
						}
						else if (!stringsLoaded)
						{
							openStringStream();
							stringsLoaded = readNextString();
							step = true;
						}
						else if (!flagsLoaded)
						{
							flagsLoaded = instance.processFlags();
							step = true;
						}
						readMore = false;
						if (step && (GameClock.currentTime() - callStart) < frameDuration)
						{
							readMore = true;
						}
					}
					return false;
				}
			}
			reloadNeeded = false;
			contentMask = mode;
			if (seq != null)
			{
				if (requestedFrames == null || requestedFrames.length != seq.length)
				{
					requestedFrames = new int[seq.length];
				}
				System.arraycopy(seq, 0, requestedFrames, 0, seq.length);
			}
			else
			{
				requestedFrames = null;
			}
			// Keeps the flag-stage count from the first phase in the new total.
			int progress = flagsLoaded ? 0 : loadCounters[0];
			int loading = 0;
			for (i = 0; i < imageCount; i++)
			{
				imageUsed[i] = 0;
			}
			// A frame's images are kept if its flags match contentMask, or if its index is listed in
			// seq.
			for (i = 0; i < 102; i++)
			{
				boolean visible = (frameTable[i] != null);
				if (visible)
				{
					if (!hasFlag(readPackedValue(6, i, 0), contentMask))
					{
						boolean found = false;
						if (requestedFrames != null)
						{
							for(j = requestedFrames.length - 1; j >= 0; j--)
							{
								if (requestedFrames[j] == i)
								{
									found = true;
									break;
								}
							}
						}
						visible = found;
					}
				}
				if (visible)
				{
					int k = getSubFrameCount(i);
					byte[] mapping = frameTable[i];
					for (j = 0; j < k; j++)
					{
						int id = getSubImageIndex(mapping, j);
						imageUsed[id] = 1;
					}
				}
			}
			// Unused images are released; loading counts the needed ones not yet built.
			for (i = 0; i < imageCount; i++)
			{
				if (imageUsed[i] == 0)
				{
					images[i] = null;
				}
				else
				{
					if (images[i] == null)
					{
						loading++;
					}
				}
			}
			scanIndex = 0;
			imagesLoaded = loading == 0;
			int nTracks = 1;
			for (i = 0; i < 54; i++)
			{
				// A slot needing data borrows the object of a later slot whose soundLinks entry
				// points back to it; otherwise it counts as one more track to load.
				if (isSoundNeeded(i))
				{
					for (j = i + 1; j < 54; j++)
					{
						if (soundLinks[j] == i)
						{
							if (soundData[j] != null)
							{
								soundData[i] = soundData[j];
								break;
							}
						}
					}
					if (soundData[i] == null)
					{
						nTracks++;
					}
				}
				else
				{
					soundData[i] = null;
					for (j = i + 1; j < 54; j++)
					{
						if (soundLinks[j] == i)
						{
							soundData[j] = null;
						}
					}
				}
			}
			tracksLoaded = nTracks == 0;
			int m = countStringsToLoad();
			stringsLoaded = (m == 0);
			// Total step count for progress; loadCounters[1] counts images built so far.
			loadCounters[0] = progress + loading + nTracks + m;
			System.gc();
		}
		return false;
	}

	private static String toResourcePath(String name)
	{
		// Ensures exactly one leading slash: "db" and "/db" both give "/db".
		if (name.startsWith("/"))
		{
			name = name.substring(1);
		}
		return "/" + name;
	}

	private static void drawFrame(Graphics g, int index, int x, int y)
	{
		drawSprite(g, index, x, y, 0);
	}

	private static int getFrameWidth(int index)
	{
		return frameTable[index][6] & 0xFF;
	}

	private static int getFrameHeight(int index)
	{
		return frameTable[index][7] & 0xFF;
	}

	private static Image getFrameImage(int index, int dummy)
	{
		int imageIndex = getSubImageIndex(frameTable[index], 0);
		return images[imageIndex];
	}

	private static void loadOutfits()
	{
		try
		{
			int i, j, imageIndex, outfitCount, extraCount;
			byte[] imageRecord = null;
			byte[] baseRecord = null;
			byte[] parts = null;
			byte[] imageSequence = null;
			byte[] record = null;
			frameTable = new byte[102][];
			DataInputStream is = new DataInputStream(instance.getClass().getResourceAsStream(toResourcePath("/outfits")));
			is.skipBytes(3);
			imageCount = is.readUnsignedShort();
			imageInfo = new byte[imageCount][];
			imageUsed = new byte[imageCount];
			images = new Image[imageCount];
			for (i = 0; i < imageCount; i++)
			{
				imageRecord = new byte[6];
				// Bytes 2 to 4 (format and the 16-bit image id) come from the file; bytes 0, 1 and
				// 5 are copied from the outfit header below.
				readFully(is, imageRecord, 2, 3);
				imageInfo[i] = imageRecord;
			}
			outfitCount = is.readUnsignedShort();
			is.readByte();
			for (i = 0; i < outfitCount; i++)
			{
				baseRecord = new byte[9];
				readFully(is, baseRecord, 0, 9);
				j = is.readByte() & 255;
				parts = new byte[j * 4];
				readFully(is, parts, 0, j * 4);
				int count = is.readUnsignedShort();
				imageSequence = new byte[count << 1];
				readFully(is, imageSequence, 0, count << 1);
				// record layout: 9 header bytes, part count, parts (4 bytes each), image count, image indices
				record = new byte[10 + j * 4 + 2 + (count << 1)];
				frameTable[i] = record;
				System.arraycopy(baseRecord, 0, record, 0, 9);
				record[9] = (byte)j;
				System.arraycopy(parts, 0, record, 10, j * 4);
				int off = 10 + j * 4;
				record[off] = (byte)(count >> 8);
				record[off + 1] = (byte)count;
				System.arraycopy(imageSequence, 0, record, off + 2, count << 1);
				int seqLen = getSubFrameCount(i);
				for (j = 0; j < seqLen; j++)
				{
					imageIndex = getSubImageIndex(record, j);
					imageInfo[imageIndex][0] = baseRecord[0];
					imageInfo[imageIndex][1] = baseRecord[1];
					imageInfo[imageIndex][5] = baseRecord[8];
				}
			}
			extraCount = is.readUnsignedShort();
			palettes = new byte[extraCount][];
			for (i = 0; i < extraCount; i++)
			{
				// Each entry holds 3 bytes.
				byte[] chunk = new byte[is.readUnsignedShort() * 3];
				readFully(is, chunk, 0, chunk.length);
				palettes[i] = chunk;
			}
			is.close();
		}
		catch(Exception e)
		{
		}
	}

	private static boolean loadImages()
	{
		boolean imageBuilt = false;
		while (scanIndex < imageCount && !imageBuilt)
		{
			imageBuilt = loadImageSlot();
		}
		// Done only when the cursor reaches imageCount; the shared stream is then closed.
		if (scanIndex == imageCount)
		{
			try
			{
				loadStream.close();
			}
			catch(Exception e) {}
			loadStream = null;
			return true;
		}
		return false;
	}

	private static boolean loadImageSlot()
	{
		boolean imageBuilt = false;
		try
		{
			int imageId = getImageId(scanIndex);
			if (scanIndex != 0 && imageId != getImageId(scanIndex - 1))
			{
				imageBufferFilled = false;
			}
			// When consecutive entries share an image id and an earlier one in the run was built,
			// the stream is not reopened. The pixels already in imageBuffer are reused with this
			// entry's own palette and format.
			boolean reuse = isSharedImage(imageId, scanIndex);
			if (imageUsed[scanIndex] == 1 && images[scanIndex] == null)
			{
				if (!reuse)
				{
					if (loadStream != null)
					{
						loadStream.close();
					}
					loadStream = new DataInputStream(instance.getClass().getResourceAsStream(toResourcePath("/images") + String.valueOf(imageId)));
					loadStream.skipBytes(5);
				}
				byte[] imgInfo = imageInfo[scanIndex];
				int paletteIndex = ((imgInfo[0] & 255) << 8) | (imgInfo[1] & 255);
				int format = imgInfo[2] & 255;
				if (!reuse)
				{
					imageBufferWidth = loadStream.readUnsignedShort();
					imageBufferHeight = loadStream.readUnsignedShort();
					imageBufferFilled = true;
					// imageBuffer aliases dataBuffer, the same array readResource fills, so reading a
					// resource in between overwrites the pixels kept for shared images.
					imageBuffer = dataBuffer;
					readFully(loadStream, imageBuffer, 0, imageBufferWidth * imageBufferHeight);
				}
				byte[] palette = palettes[paletteIndex];
				Image image = null;
				// A nonzero byte 5 leaves the image null but still counts it as loaded.
				if ((imgInfo[5] & 255) <= 0)
				{
					int len = encodePngImage(pngBuffer, imageBuffer, imageBufferWidth, imageBufferHeight, palette, format);
					image = Image.createImage(pngBuffer, 0, len);
					System.gc();
				}
				loadCounters[1]++;
				images[scanIndex] = image;
				imageBuilt = true;
			}
		}
		catch(Exception e) {}
		// The cursor advances even when loading throws, so a failing entry is skipped, not
		// retried.
		scanIndex++;
		return imageBuilt;
	}

	private static boolean isSharedImage(int imageId, int index)
	{
		if (imageBufferFilled && index > 0)
		{
			if (imageId == getImageId(index - 1))
			{
				if (images[index - 1] != null)
				{
					return true;
				}
				return isSharedImage(imageId, index - 1);
			}
		}
		return false;
	}

	private static int getImageId(int index)
	{
		byte[] info = imageInfo[index];
		return ((info[3] & 255) << 8) | (info[4] & 255);
	}

	private static int getSubFrameCount(int index)
	{
		int off;
		byte[] arr = frameTable[index];
		off = 10 + ((frameTable[index][9] & 255) << 2);
		return ((arr[off] & 255) << 8) | (arr[off + 1] & 255);
	}

	private static int getSubImageIndex(byte[] animFrame, int num)
	{
		int off = 10 + ((animFrame[9] & 255) << 2);
		// Entry number wraps modulo the entry count, e.g. with 3 entries num 4 picks entry 1.
		int cur = off + 2 + ((num % (((animFrame[off] & 255) << 8) | (animFrame[off + 1] & 255))) << 1);
		return ((animFrame[cur] & 255) << 8) | (animFrame[cur + 1] & 255);
	}

	private static void drawSprite(Graphics g, int index, int x, int y, int num)
	{ // frame drawing
		byte[] desc = frameTable[index];
		int offX = x + desc[4];
		int offY = y + desc[5];
		int frameWidth = desc[6] & 255;
		int frameHeight = desc[7] & 255;
		byte anchor = desc[2];
		int partCount = desc[9] & 255;
		int boxStyle = desc[8] & 255;
		if (boxStyle > 0)
		{ // frame drawn as nested boxes
			if (boxStyle == 1)
			{
				// Three fills from the same origin, each 4 pixels smaller in both dimensions.
				fillColoredRect(g, offX, offY, frameWidth, frameHeight, 8263941);
				fillColoredRect(g, offX, offY, frameWidth - 4, frameHeight - 4, 11417868);
				fillColoredRect(g, offX, offY, frameWidth - 8, frameHeight - 8, 14639373);
			}
		}
		else
		{ // frame drawn from images
			byte transform = 0;
			int packedDuration = desc[3] & 255;
			// High bit set means the low 7 bits count in tens, e.g. 0x85 gives 50, 0x05 gives 5.
			int partDuration = (packedDuration & 128) != 0 ? (packedDuration & 127) * 10 : packedDuration & 127;
			if (partCount > 0)
			{
				// The part is chosen by (num / partDuration) % partCount; it supplies the frame number, the
				// transform and extra offsets.
				int partOffset = 10 + (((num / partDuration) % partCount) << 2);
				transform = desc[partOffset + 1];
				offX += desc[partOffset + 2];
				offY += desc[partOffset + 3];
				num = desc[partOffset + 0] & 255;
			}
			boolean isGrid = false;
			Image image = null;
			// True only for records with at most one image entry (record length is 12 + 4 * parts
			// + 2 * entries).
			if (desc.length <= (15 + (partCount << 2)))
			{
				image = images[getSubImageIndex(desc, 0)];
				int imageWidth = image.getWidth();
				int imageHeight = image.getHeight();
				if (frameWidth != 0 && frameHeight != 0)
				{
					if (imageWidth > frameWidth || imageHeight > frameHeight)
					{
						// An image that fits the cell once its sides are swapped is drawn whole,
						// not cut as a grid.
						if (imageHeight <= frameWidth && imageWidth <= frameHeight)
						{
							isGrid = false;
						}
						else
						{
							isGrid = true;
						}
					}
					else
					{
						isGrid = false;
					}
				}
				else
				{
					isGrid = false;
				}
			}
			else
			{
				isGrid = false;
			}
			if (isGrid)
			{ // single image holding a grid of cells
				// Bits 8, 1, 32 and 2 are the Graphics RIGHT, HCENTER, BOTTOM and VCENTER anchors,
				// applied by hand because the cell is drawn with TOP | LEFT (20).
				if ((anchor & Graphics.RIGHT) > 0)
				{
					offX -= frameWidth;
				}
				else if ((anchor & Graphics.HCENTER) > 0)
				{
					offX -= frameWidth >> 1;
				}
				if ((anchor & Graphics.BOTTOM) > 0)
				{
					offY -= frameHeight;
				}
				else if ((anchor & Graphics.VCENTER) > 0)
				{
					offY -= frameHeight >> 1;
				}
				int width = image.getWidth();
				// E.g. a 64-wide image with 16-wide cells has 4 columns, so num 5 draws the cell
				// at (16, 16).
				int cols = (frameWidth > width ? frameWidth : width) / frameWidth;
				drawImageRegion(g, image, num % cols * frameWidth, num / cols * frameHeight, frameWidth, frameHeight, transform, offX, offY, 20);
			}
			else
			{
				Image img = images[getSubImageIndex(desc, num)];
				if (transform == 0)
				{
					g.drawImage(img, offX, offY, anchor);
				}
				else
				{
					drawImageRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, offX, offY, anchor);
				}
			}
		}
	}

	private static void initTextStyle(int font, int color)
	{
		fontInfo[font] = new byte[] {
			0,                                                           // mode
			0,
			(byte)(color >> 16), (byte)(color >> 8), (byte)(color >> 0), // color
			0,                                                           // character spacing
			0                                                            // vertical offset
		};
		systemFonts[font] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	private static int drawText(int font, String text, int x, int y, int flags)
	{
		return drawTextString(font, currentGraphics, text, x, y, flags);
	}

	static int drawTextStyled(int i, Graphics g, Object obj, int off, int len, int x, int y, int flags)
	{
		byte mode = fontInfo[i][0];
		if (mode == 0)
		{ // system font
			if (len == 0)
			{
				return 0;
			}
			byte[] info = fontInfo[i];
			int col = ((info[2] & 255) << 16) | ((info[3] & 255) << 8) | (info[4] & 255);
			g.setColor(col);
			Font font = systemFonts[i];
			g.setFont(font);
			// MIDP text drawing does not accept VCENTER, so it becomes TOP with y raised by half
			// the font height.
			if ((flags & Graphics.VCENTER) != 0)
			{
				flags = flags ^ Graphics.VCENTER;
				flags = flags | Graphics.TOP;
				y -= fontHeight(i) / 2;
			}
			y = y + info[6];
			boolean isString = (obj instanceof String);
			int spacing = info[5];
			int xsrc = x;
			int end = off + len;
			if (spacing != 0)
			{
				for(; off < end; off++)
				{
					char ch = isString ? ((String)obj).charAt(off) : ((char[])obj)[off];
					g.drawChar(ch, x, y, flags);
					x += font.charWidth(ch) + spacing;
				}
				// The spacing after the last character is excluded, e.g. three 6-wide characters
				// with spacing 1 give 20.
				return (x - xsrc) - spacing;
			}
			else
			{
				if (isString)
				{
					g.drawSubstring((String)obj, off, len, x, y, flags);
					return font.substringWidth((String)obj, off, len);
				}
				else
				{
					g.drawChars((char[])obj, off, len, x, y, flags);
					return font.charsWidth((char[])obj, off, len);
				}
			}
		}
		else if (mode == 1)
		{ // bitmap font
			if (len == 0)
			{
				return 0;
			}
			byte[] info = fontInfo[i];
			y += info[3];
			int glyphFrame = fontImageId(info);
			int lineHeight = bitmapFontHeight(i);
			if ((flags & Graphics.RIGHT) > 0)
			{
				x -= textWidth(i, obj, off, len);
			}
			else if ((flags & Graphics.HCENTER) > 0)
			{
				x -= textWidth(i, obj, off, len) >> 1;
			}
			if ((flags & Graphics.BOTTOM) > 0)
			{
				y -= lineHeight;
			}
			else if ((flags & Graphics.VCENTER) > 0)
			{
				y -= lineHeight >> 1;
			}
			else if ((flags & Graphics.BASELINE) > 0)
			{
				y -= lineHeight - info[4];
			}
			int overlayOffsetY = (info[6]);
			int startX = x;
			byte fontSet = (info[13]);
			boolean hyphens = (info[12] != 0);
			byte[][] glyphTable = glyphIndexes[fontSet];
			byte[][] widths = glyphWidths[i];
			byte[][] overlayGlyphs = glyphOffsets[fontSet];
			boolean hasOverlayGlyphs = info[9] != 0;
			int overlayFrame = 0;
			if (hasOverlayGlyphs)
			{
				overlayFrame = fontDataId(info);
			}
			int fontKerning = (info[14]);
			boolean isString = (obj instanceof String);
			String str = isString ? (String)obj : null;
			char[] chars = isString ? null :(char[])obj;
			int end = off + len;
			int prevIndex = -1;
			for(int j = off; j < end; j++)
			{
				char ch = isString ? str.charAt(j) : chars[j];
				// soft hyphens are not drawn
				if (ch == 0x00AD)
				{
					continue;
				}
				int advance = glyphWidth(info, widths, ch, hyphens);
				int index = glyphIndex(glyphTable, ch);
				switch(index)
				{
					// No glyph: the spacing is added back only when following another character.
					case -1:
						if (prevIndex != -1)
						{
							x += fontKerning;
						}
						break;
					// Index -2 draws a red box in place of the glyph.
					case -2:
						g.setColor(255, 0, 0);
						fillRect(g, x, y, getFrameWidth(glyphFrame), lineHeight);
						break;
					default:
						drawSprite(g, glyphFrame, x, y, index);
						if (hasOverlayGlyphs)
						{
							byte glyph = -1;
							int k = 0;
							// Glyph table pages hold 64 characters: page ch >> 6, slot ch & 63.
							if ((k = ch >> 6) < overlayGlyphs.length)
							{
								if (overlayGlyphs[k] != null)
								{
									glyph = overlayGlyphs[k][ch & 0x3f];
								}
							}
							if (glyph != -1)
							{
								drawSprite(g, overlayFrame, x, y + overlayOffsetY, glyph);
							}
						}
						// Spacing is subtracted between glyphs, not after the last one.
						if (j != end - 1)
						{
							x -= fontKerning;
						}
						break;
				}
				x += advance;
				x += glyphSpacing(info, glyphTable, ch);
				prevIndex = index;
			}
			return x - startX;
		}
		return 0;
	}

	private static int drawTextString(int font, Graphics g, String str, int x, int y, int flags)
	{
		return drawTextStyled(font, g, str, 0, str.length(), x, y, flags);
	}

	private static int getCharWidth(int i, char ch)
	{
		byte mode = fontInfo[i][0];
		if (mode == 0)
		{
			Font font = systemFonts[i];
			return font.charWidth(ch);
		}
		else if (mode == 1)
		{
			byte[] info = fontInfo[i];
			boolean hyphens = (info[12] != 0);
			byte[][] kerning = glyphWidths[i];
			return glyphWidth(info, kerning, ch, hyphens);
		}
		return 0;
	}

    private static int textWidth(int font, Object text) {
        if (text instanceof String) {
            return textWidth(font, text, 0, ((String) text).length());
        }
        return textWidth(font, text, 0, ((char[]) text).length);
    }

    private static int textWidth(int font, Object text, int offset, int length) {
        byte type;
        if ((type = fontInfo[font][0]) == 0) {
            if (length == 0) {
                return 0;
            }
            boolean isString = text instanceof String;
            int end = offset + length;
            // Skip leading {...} tags
            boolean inTag = (isString ? ((String) text).charAt(offset) : ((char[]) text)[offset]) == '{';
            while (offset < end && inTag) {
                offset++;
                if (!(inTag = (isString ? ((String) text).charAt(offset) : ((char[]) text)[offset]) != '}')
                        && ++offset < end) {
                    inTag = (isString ? ((String) text).charAt(offset) : ((char[]) text)[offset]) == '{';
                }
            }
            int visible = end - offset;
            if ((isString ? ((String) text).charAt(offset + visible - 1) : ((char[]) text)[offset + visible - 1]) == ' ') {
                visible--;
            }
            byte spacing = fontInfo[font][5];
            int width;
            if (text instanceof String) {
                width = systemFonts[font].substringWidth((String) text, offset, visible);
            } else {
                width = systemFonts[font].charsWidth((char[]) text, offset, visible);
            }
            // Spacing is added between visible characters: 5 characters with spacing 1 add 4.
            return width + spacing * (visible - 1);
        }
        if (type == 1) {
            return bitmapTextWidth(font, text, offset, length);
        }
        // Font types other than 0 and 1 measure as 0.
        return 0;
    }

    static final int fontHeight(int font) {
        byte type;
        if ((type = fontInfo[font][0]) == 0) {
            return systemFonts[font].getHeight();
        }
        if (type == 1) {
            return bitmapFontHeight(font);
        }
        return 0;
    }

    private static boolean hasMissingGlyph(String s, int offset, int length, int font) {
        byte fontSet = fontInfo[font][13];
        byte[][] table = glyphIndexes[fontSet];
        for (int index = offset; index < offset + length; index++) {
            char c;
            // Markup characters, the soft hyphen and the zero-width space are never reported as
            // missing.
            if ((c = s.charAt(index)) != '{' && c != '}' && c != '|' && c != '\u00ad'
                    && c != '\u200b' && glyphIndex(table, c) == -2) {
                return true;
            }
        }
        return false;
    }

    /**
     * The table format is a short block count, then for each block a count byte. A count of 0
     * leaves the block null. Otherwise a start byte follows, then count bytes placed from that
     * start into a 64-entry block whose other entries hold fill. For example, count 3 with start
     * 10 sets entries 10..12. Block b covers characters b*64..b*64+63. The return value is the
     * offset just past the table.
     */
    private static final int readGlyphTable(int index, byte[][][] tables, int offset, int fill) {
        short blocks = readShort(dataBuffer, offset);
        offset += 2;
        if (blocks > 0) {
            tables[index] = new byte[blocks][];
            for (int block = 0; block < blocks; block++) {
                int count;
                if ((count = dataBuffer[offset++] & 0xff) != 0) {
                    int start = dataBuffer[offset++] & 0xff;
                    byte[] entries = new byte[64];
                    tables[index][block] = entries;
                    for (int k = 0; k < 64; k++) {
                        entries[k] = (byte) fill;
                    }
                    System.arraycopy(dataBuffer, offset, entries, start, count);
                    offset += count;
                }
            }
        }
        return offset;
    }

    private static void loadFonts() {
        readResource(toResourcePath("/fnt"));
        // The font set count is at byte 3, and reading continues from byte 4.
        int pos = 3;
        pos++;
        byte fontSets;
        glyphIndexes = new byte[fontSets = dataBuffer[3]][][];
        glyphOffsets = new byte[fontSets][][];
        for (int set = 0; set < fontSets; set++) {
            // Each set skips 2 bytes, then has an index table with missing entries as -2 and an
            // offset table with missing entries as -1. After these come per-language extra glyphs
            // of 4 bytes each: a 2-byte character, a glyph and an offset.
            pos += 2;
            int next = readGlyphTable(set, glyphIndexes, pos, -2);
            pos = readGlyphTable(set, glyphOffsets, next, -1);
            int languages = languageCount;
            // Language specific extra glyphs, only those of the current language are applied
            for (int language = 0; language < languages; language++) {
                byte extraCount = dataBuffer[pos];
                pos++;
                for (int k = 0; k < extraCount; k++) {
                    if (language == languageIndex) {
                        char c = (char) (dataBuffer[pos] << 8 | dataBuffer[pos + 1] & 0xff);
                        pos += 2;
                        byte glyph = dataBuffer[pos];
                        pos++;
                        byte glyphOffset = dataBuffer[pos];
                        pos++;
                        setGlyph(c, glyphIndexes[set], glyph, -2);
                        setGlyph(c, glyphOffsets[set], glyphOffset, -1);
                    } else {
                        // Another language's glyph is skipped, one 4-byte entry a pass.
                        pos += 4;
                    }
                }
            }
        }
        byte fontCount;
        glyphWidths = new byte[fontCount = dataBuffer[pos++]][][];
        for (int font = 0; font < fontCount; font++) {
            pos += 2;
            short size = readShort(dataBuffer, pos);
            pos += 2;
            // fontInfo layout: [0] is the type (0 system, 1 bitmap), [1] is the style or fixed
            // width, [2] is the spacing for spaces and missing glyphs, [3] and [4] are added to
            // the height, [5] is the system spacing, [7..8] and [10..11] are little-endian ids,
            // [12] marks the font proportional, [13] is the font set and [14] is the kerning.
            fontInfo[font] = new byte[size];
            System.arraycopy(dataBuffer, pos, fontInfo[font], 0, size);
            pos += size;
            if (fontInfo[font][0] == 1 && fontInfo[font][12] == 1) {
                pos = readGlyphTable(font, glyphWidths, pos, fontInfo[font][1]);
            }
        }
        // Only fonts 0..2 can get a system font. The MIDP face bits are taken from 0x60, the style
        // bits from 7 and the size bits from 0x18.
        for (int font = 0; font < 3; font++) {
            if (fontInfo[font][0] == 0) {
                byte style = fontInfo[font][1];
                systemFonts[font] = Font.getFont(style & 0x60, style & 7, style & 0x18);
            }
        }
    }

    /**
     * Missing blocks are created filled with fill. c >> 6 must be below table.length.
     */
    private static final void setGlyph(char c, byte[][] table, byte value, int fill) {
        if (table[c >> 6] == null) {
            table[c >> 6] = new byte[64];
            for (int k = 0; k < 64; k++) {
                table[c >> 6][k] = (byte) fill;
            }
        }
        table[c >> 6][c & 0x3f] = value;
    }

    private static final int fontDataId(byte[] info) {
        // The id is little-endian: bytes 10 and 2 give 10 + 2*256 = 522.
        return info[10] & 0xff | (info[11] & 0xff) << 8;
    }

    private static final int fontImageId(byte[] info) {
        return info[7] & 0xff | (info[8] & 0xff) << 8;
    }

    /**
     * A space gives -1 and an unmapped character gives -2. Only -2 counts as missing.
     */
    private static final int glyphIndex(byte[][] table, char c) {
        if (c == ' ') {
            return -1;
        }
        int block;
        if ((block = c >> 6) < table.length && table[block] != null) {
            return table[block][c & 0x3f];
        }
        return -2;
    }

    /**
     * A space has width 0, and its gap comes from glyphSpacing. Proportional fonts fall back to
     * the fixed width in info[1] for characters outside the width table.
     */
    private static final int glyphWidth(byte[] info, byte[][] widths, char c, boolean proportional) {
        if (c == ' ') {
            return 0;
        }
        if (proportional) {
            int block;
            if ((block = c >> 6) < widths.length && widths[block] != null) {
                return widths[block][c & 0x3f];
            }
            return info[1];
        }
        return info[1];
    }

    /**
     * Spaces and characters without a glyph block get info[2]; mapped characters get no extra
     * spacing.
     */
    private static final int glyphSpacing(byte[] info, byte[][] table, char c) {
        int block = c >> 6;
        if (c != ' ' && block < table.length && table[block] != null) {
            return 0;
        }
        return info[2];
    }

    /**
     * '|' adds no width and {...} tags are skipped. The character after a soft hyphen or
     * zero-width space is not measured. Kerning is taken off after each non-space except the last
     * character and given back at a space that follows a non-space.
     */
    private static final int bitmapTextWidth(int font, Object text, int offset, int length) {
        if (length == 0) {
            return 0;
        }
        int width = 0;
        byte kerning = fontInfo[font][14];
        byte[] info;
        byte fontSet = (info = fontInfo[font])[13];
        boolean proportional = info[12] != 0;
        byte[][] widths = glyphWidths[font];
        byte[][] table = glyphIndexes[fontSet];
        boolean isString;
        String s;
        char[] chars;
        if (isString = text instanceof String) {
            s = (String) text;
            chars = null;
        } else {
            s = null;
            chars = (char[]) text;
        }
        char previous = ' ';
        for (int k = 0; k < length; k++) {
            char c;
            if ((c = isString ? s.charAt(offset + k) : chars[offset + k]) != '|') {
                if (c == '{') {
                    do {
                        k++;
                    } while ((isString ? s.charAt(offset + k) : chars[offset + k]) != '}' && k < length);
                    continue;
                }
                if (c == '\u00ad' || c == '\u200b') {
                    k++;
                }
                width = width + glyphWidth(info, widths, c, proportional) + glyphSpacing(info, table, c);
                if (c != ' ' && k < length - 1) {
                    width -= kerning;
                } else if (c == ' ' && previous != ' ') {
                    width += kerning;
                }
                previous = c;
            }
        }
        return width;
    }

    private static final int bitmapFontHeight(int font) {
        byte[] info;
        // The height is the font image height plus the two padding bytes info[3] and info[4].
        return getFrameHeight(fontImageId(info = fontInfo[font])) + info[3] + info[4];
    }

    /**
     * This cycles through fonts 0..2 and then to -1, which clears the charset. Fonts that are not
     * bitmap fonts or lack either image are skipped by recursion, which ends because the index
     * only grows until it reaches 3.
     */
    private static void nextDebugFont() {
        debugFontIndex++;
        debugFontPage = 0;
        if (debugFontIndex >= 3) {
            debugFontIndex = -1;
            debugCharset = null;
            markDirty(true);
            return;
        }
        if (fontInfo[debugFontIndex][0] == 1 && getFrameImage(fontImageId(fontInfo[debugFontIndex]), 0) != null
                && getFrameImage(fontDataId(fontInfo[debugFontIndex]), 0) != null) {
            byte fontSet = fontInfo[debugFontIndex][13];
            byte[][] table = glyphIndexes[fontSet];
            StringBuffer buffer = new StringBuffer();
            for (int block = 0; block < table.length; block++) {
                if (table[block] != null) {
                    for (int k = 0; k < 64; k++) {
                        // The charset lists every character that has a real glyph.
                        int code = (block << 6) + k;
                        int glyph;
                        if ((glyph = glyphIndex(table, (char) code)) != -1 && glyph != -2) {
                            buffer.append((char) code);
                        }
                    }
                }
            }
            debugCharset = buffer.toString();
            return;
        }
        nextDebugFont();
    }

    static final int currentActions() {
        return computeDirection(false);
    }

    private static boolean isKeyHeld(int keyCode) {
        // Codes outside -255..255 have no bit and are never reported as held.
        if (keyCode >= -255 && keyCode <= 255) {
            if ((heldKeys[(keyCode & 0x1ff) >> 3] & 1 << (keyCode & 7)) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean isActionHeld(int action) {
        if ((heldActions & 1L << action) > 0L) {
            return true;
        }
        return false;
    }

    private static void clearHeldKeys() {
        // 64 bytes cover every bit for codes -255..255.
        int index = 64;
        while (--index >= 0) {
            heldKeys[index] = 0;
        }
    }

    static final int getKeyPressTime(int time, int mode) {
        int now = gameClock.getTime();
        int pressTime = keyPressTime;
        int releaseTime = keyReleaseTime;
        // The press time comes back negative when the given time matches the last press and the
        // key has either been released since or was pressed less than 800 clock units ago.
        if (time == pressTime && (pressTime < releaseTime || now - pressTime < 800)) {
            return -pressTime;
        }
        return pressTime;
    }

    static final void keyPressed(int keyCode) {
        synchronized (lock) {
            if (keyCode == 0) {
                return;
            }
            keyPressTime = gameClock.getTime();
            if (keyCode >= -255 && keyCode <= 255) {
                // Key codes -255..255 map to a bit in a 64-byte table. Masking with 0x1ff turns
                // negative codes into 257..511, so they never share a bit with positive ones. For
                // example, -1 becomes 511, which is byte 63, bit 7, and 50 is byte 6, bit 2.
                int index = (keyCode & 0x1ff) >> 3;
                int bit = keyCode & 7;
                latchedKeys[index] |= 1 << bit;
                heldKeys[index] |= 1 << bit;
                releasedKeys[index] &= ~(1 << bit);
            }
            boolean consumed;
            // While a dialog is open every key is swallowed, and only -22 closes it.
            if (isSuspended()) {
                if (keyCode == -22) {
                    resumeGame(false);
                }
                consumed = true;
            } else {
                // The second command is only tried when the first one did not handle the key.
                consumed = keyCode == -22 ? activateSlot(0) || activateSlot(5)
                        : keyCode == -21 ? activateSlot(1) || activateSlot(3)
                        : keyCode == 0 ? activateSlot(3) : false;
            }
            if (consumed) {
                return;
            }
            int action;
            // toGameAction gives 8 for key code 0, and 8 is cleared here so that only isFireKey
            // can produce action 8. Actions are bit numbers in a long, so they must stay below 64.
            if ((action = toGameAction(keyCode)) == Canvas.FIRE) {
                action = 0;
            }
            if (isFireKey(keyCode)) {
                action = 8;
            }
            if (action != 0) {
                latchedActions |= 1L << action;
                heldActions |= 1L << action;
                releasedActions &= ~(1L << action);
            }
            // Codes are typed as '*', digits, '#'
            if (keyCode == Canvas.KEY_STAR) {
                cheatCode = 0;
            } else if (keyCode == Canvas.KEY_POUND) {
                if (cheatCode == 0) {
                    cheatCode = -1;
                } else {
                    if (cheatsEnabled) {
                        if (cheatCode == 37671) {
                            if (currentScreen == 30) {
                                cheatWin();
                            }
                        } else if (cheatCode == 26422) {
                            setUnlockedLevel(Integer.MAX_VALUE);
                            unlockedModes = -1;
                            unlockedBuildings = -1;
                            unlockedInmateKinds = -1;
                        } else if (cheatCode == 17539) {
                            addMoney(15000);
                            cashEarned += 15000;
                        }
                        // This is set for any code ended with '#' while cheats are enabled, even
                        // one that matched nothing, and it is saved with the game data.
                        cheatsUsed |= true;
                    }
                    if (cheatCode == 2168) {
                        if (debugBuffer == null) {
                            debugBuffer = new byte[2048];
                        } else {
                            debugBuffer = null;
                        }
                        debugToggleTime = gameClock.getTime();
                        markDirty(true);
                    } else if (cheatCode == 1927 && languageCode != null) {
                        buildCheckReport();
                    } else if (cheatCode == 872) {
                        nextDebugFont();
                    } else if (cheatCode == 13954) {
                        debugFontPage++;
                    } else if (cheatCode == 13960) {
                        debugFontPage--;
                    }
                    cheatCode = -1;
                }
            } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                // Each decimal digit takes one 4-bit nibble, so typing 1 then 2 gives 0x12 = 18.
                // After a '#', cheatCode is -1 and further digits keep it negative, so a code only
                // matches when it was started with '*'.
                cheatCode = cheatCode << 4 | keyCode - Canvas.KEY_NUM0;
            }
            if (triggerPending()) {
                return;
            }
            boolean selectionChanged;
            if (menuItemCount != 0) {
                int previous;
                int selection = previous = stateSelections[currentScreen];
                // Only these states move the selection on a key press, and a changed selection
                // ends the handling of that press.
                switch (currentScreen) {
                    case 5:
                    case 29:
                    case 61:
                    case 76:
                        selection = moveSelection(stateSelections[currentScreen], menuItemCount, true);
                        break;
                    default:
                        break;
                }
                if (selection != previous) {
                    setMenuSelection(selection);
                    selectionChanged = true;
                } else {
                    selectionChanged = false;
                }
            } else {
                selectionChanged = false;
            }
            if (selectionChanged) {
                return;
            }
            if (action != 0) {
                // The action is passed negated. If nothing handles it, 68 is sent as the fallback.
                if (action == Canvas.FIRE && useSlot(5) || action == 0 && useSlot(4) || handleAction(-action)) {
                    return;
                }
            }
            handleAction(68);
        }
    }

    static final void keyReleased(int keyCode) {
        synchronized (lock) {
            if (keyCode == 0) {
                return;
            }
            keyReleaseTime = gameClock.getTime();
            if (keyCode >= -255 && keyCode <= 255) {
                int index = (keyCode & 0x1ff) >> 3;
                int bit = keyCode & 7;
                // A press not yet consumed keeps its held bit and only gains a released bit, so a
                // tap shorter than one frame is still seen as pressed.
                if ((latchedKeys[index] & 1 << bit) != 0) {
                    releasedKeys[index] |= 1 << bit;
                } else {
                    heldKeys[index] &= ~(1 << bit);
                }
            }
            int action;
            if ((action = toGameAction(keyCode)) == Canvas.FIRE) {
                action = 0;
            }
            if (isFireKey(keyCode)) {
                action = 8;
            }
            if (action != 0) {
                // This follows the same rule as keys: a latched action stays held and is only
                // marked released.
                if ((latchedActions & 1L << action) != 0L) {
                    releasedActions |= 1L << action;
                } else {
                    heldActions &= ~(1L << action);
                }
            }
        }
    }

    /**
     * Moving past the last item wraps to 0, and moving below 0 wraps to the last item. Held keys
     * and actions are cleared so one press moves only one step.
     */
    private static int moveSelection(int index, int count, boolean wrap) {
        int delta = flagsToDy(computeDirection(false));
        int wrapAround = 1;
        int last = count;
        int result = index;
        if (delta != 0) {
            result += delta;
            last--;
            if (result < 0) {
                result = wrapAround != 0 ? last : 0;
            }
            if (result > last) {
                result = wrapAround != 0 ? 0 : last;
            }
            heldActions = 0L;
            clearHeldKeys();
        }
        return result;
    }

    private static int toGameAction(int keyCode) {
        if (keyCode == 0) {
            return 8;
        }
        if (keyCode == -21) {
            return 0;
        }
        if (keyCode == -22) {
            return 0;
        }
        return canvas.getGameAction(keyCode);
    }

    private static void loadRecord(String name) {
        String storeName = new StringBuffer().append("pris").append(name).toString();
        RecordStore store = null;
        try {
            // Opening without create throws when the store is absent, and the catch below then
            // resets the record, just as an empty store does.
            if ((store = RecordStore.openRecordStore(storeName, false)) == null) {
                resetRecord(name);
                return;
            }
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                resetRecord(name);
                return;
            }
            RecordEnumeration enumeration;
            // Only the first record is used. It is copied to the start of the shared dataBuffer,
            // which must be at least as long as that record.
            if ((enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                byte[] record;
                System.arraycopy(record = enumeration.nextRecord(), 0, dataBuffer, 0, record.length);
            }
            byte[] buffer = dataBuffer;
            if (name.equals("la")) {
                int pos = 0;
                languageIndex = buffer[pos++];
            } else if (name.equals("gd")) {
                int pos = 0;
                if (demoMode) {
                    resetGameState();
                } else {
                    // The layout must match saveRecord byte for byte. It is: version, progress,
                    // total, then slots 3 down to 0 with used, complete, score and bonus, then
                    // option, tutorial, cheats, four unlock bytes, flags 3 down to 0, and sound,
                    // for 64 bytes in all. Any other version resets the data.
                    int version = readInt(buffer, pos);
                    pos += 4;
                    if (version != 100075) {
                        resetGameState();
                    } else {
                        gameProgress = readInt(buffer, pos);
                        pos += 4;
                        savedTotal = readInt(buffer, pos);
                        pos += 4;
                        int slot = 4;
                        while (--slot >= 0) {
                            boolean used = readBoolean(buffer, pos);
                            pos++;
                            boolean complete = readBoolean(buffer, pos);
                            pos++;
                            setSavedGame(slot, used);
                            setModeComplete(slot, complete);
                            modeScores[slot] = readInt(buffer, pos);
                            pos += 4;
                            modeBonuses[slot] = readInt(buffer, pos);
                            pos += 4;
                        }
                        difficulty = buffer[pos];
                        pos++;
                        tutorialSeen = readBoolean(buffer, pos);
                        pos++;
                        cheatsUsed = readBoolean(buffer, pos);
                        pos++;
                        unlockedModes = buffer[pos];
                        pos++;
                        setUnlockedLevel(buffer[pos]);
                        pos++;
                        unlockedBuildings = buffer[pos];
                        pos++;
                        unlockedInmateKinds = buffer[pos];
                        pos++;
                        int mode = 4;
                        while (--mode >= 0) {
                            goalSteps[mode] = buffer[pos];
                            pos++;
                        }
                        // The music setting is read before the sound byte is applied and restored
                        // afterwards, so loading sound never changes music.
                        boolean musicOn = isMusicEnabled();
                        byte soundByte = buffer[pos];
                        pos++;
                        setVolumeEnabled(soundByte != 0);
                        if (soundSetting != soundByte) {
                            soundSetting = soundByte;
                        }
                        setMusicEnabled(musicOn);
                    }
                }
            } else if (name.equals(new StringBuffer().append("gf").append(difficulty).toString())) {
                readRunningGame(buffer, 0);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            closeStore(store);
            resetRecord(name);
        }
    }

    private static void saveRecord(String name) {
        String storeName = new StringBuffer().append("pris").append(name).toString();
        RecordStore store = null;
        try {
            byte[] buffer = dataBuffer;
            int length;
            if (name.equals("la")) {
                int pos = 0;
                buffer[pos++] = (byte) languageIndex;
                length = pos;
            } else if (name.equals("gd")) {
                int pos = 0;
                int end;
                if (demoMode) {
                    end = pos;
                } else {
                    // Writing happens in the same order loadRecord reads. While saving is disabled
                    // a zero-length record is stored.
                    int next = writeInt(buffer, writeInt(buffer, pos, 100075), gameProgress);
                    savedTotal = total;
                    next = writeInt(buffer, next, savedTotal);
                    int slot = 4;
                    while (--slot >= 0) {
                        next = writeInt(buffer, writeInt(buffer, writeBoolean(buffer,
                                writeBoolean(buffer, next, hasSavedGame(slot)), isModeComplete(slot)),
                                modeScores[slot]), modeBonuses[slot]);
                    }
                    next = writeBoolean(buffer, writeBoolean(buffer, writeByte(buffer, next, difficulty), tutorialSeen),
                            cheatsUsed);
                    // unlockedLevel is stored in one byte, so only its low 8 bits survive, and
                    // loading hands the signed byte back to setUnlockedLevel.
                    next = writeByte(buffer, writeByte(buffer, writeByte(buffer, writeByte(buffer, next, unlockedModes),
                            unlockedLevel), unlockedBuildings), unlockedInmateKinds);
                    int mode = 4;
                    while (--mode >= 0) {
                        next = writeByte(buffer, next, goalSteps[mode]);
                    }
                    end = writeByte(buffer, next, (byte) getVolumeLevel());
                }
                length = end;
            } else if (name.equals(new StringBuffer().append("gf").append(difficulty).toString())) {
                length = writeRunningGame(buffer, 0);
            } else {
                length = 0;
            }
            // The first existing record is overwritten, so each store keeps one record.
            if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
                store.addRecord(dataBuffer, 0, length);
            } else {
                RecordEnumeration enumeration;
                if ((enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), dataBuffer, 0, length);
                } else {
                    store.addRecord(dataBuffer, 0, length);
                }
            }
            store.closeRecordStore();
            // The flag is cleared only once the record is written, so a failed save is made again.
            if (name.equals("gd") && !demoMode) {
                saveNeeded = false;
            }
        } catch (Exception e) {
            // Saving failures are ignored, and the store is closed if it was opened.
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        // A store that was never opened is null, and one already closed throws; both are ignored.
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static boolean readBoolean(byte[] buffer, int pos) {
        if (buffer[pos] != 0) {
            return true;
        }
        return false;
    }

    private static int readInt(byte[] buffer, int pos) {
        // The int is read big-endian, matching writeInt's order.
        return buffer[pos] << 24 | (buffer[pos + 1] & 0xff) << 16 | (buffer[pos + 2] & 0xff) << 8 | buffer[pos + 3] & 0xff;
    }

    private static short readShort(byte[] buffer, int pos) {
        return (short) (buffer[pos] << 8 | buffer[pos + 1] & 0xff);
    }

    private static int readUnsignedShort(byte[] buffer, int pos) {
        return (buffer[pos] & 0xff) << 8 | buffer[pos + 1] & 0xff;
    }

    private static int writeBoolean(byte[] buffer, int pos, boolean value) {
        buffer[pos++] = (byte) (value ? 1 : 0);
        return pos;
    }

    private static int writeByte(byte[] buffer, int pos, int value) {
        buffer[pos++] = (byte) value;
        return pos;
    }

  // Get value for current state
  private static int getCurrentValue() {
    switch (currentScreen) {
      case 54: return helpTopic;
      case 6: return languageSelection;
      case 70: return frameCounter;
      // Any state other than 54, 6 and 70 must be a valid index into stateSelections.
      default: return stateSelections[currentScreen];
    }
  }

  private static void setCurrentValue(int value) {
    // The old value is read before writing so that updateMenuCells runs only on an actual change.
    int old = getCurrentValue();
    switch (currentScreen) {
      case 54: helpTopic=value; break;
      case 6: languageSelection=value; break;
      case 70: frameCounter=value; break;
      default:
        setMenuSelection(value);
        break;
    }

    if (value != old) {
      updateMenuCells();
    }
  }

  /**
   * Get limit for current state
   * @return state limit
   */
  private static int getCurrentLimit() {
    switch (currentScreen) {
      case 54: return 5;
      case 6: return languageCount;
      case 70: return countDestinations();
      default: return menuItemCount;
    }
  }

  private static String getListItemLabel(int index) {
    int slot;
    switch(currentScreen) {
      case 54:
        return getCachedString(index + 124);
      case 70:
        // A negative slot yields an empty string instead of indexing objectNames.
        if((slot = findListedBuilding(index)) < 0) {
          return "";
        }
        return objectNames[slot];
      case 6:
        return getLanguageNames()[index];
      default:
        return getCellLabel(menuItemCells[index]);
    }
  }

  public final void run() {
    int slot;
    if(threads == null) {
      return;
    }

    // Each thread finds its role by looking itself up in threads[0..4] under the same lock
    // startThread uses to register it. A thread that is not found returns without doing any work.
    synchronized(threads) {
      slot = -1;
      Thread current = Thread.currentThread();

      int i;
      for(i = 0; i < 5; ++i) {
        if(threads[i] == current) {
          slot = i;
          break;
        }
      }

      if(slot == -1) {
        return;
      }
    }

    try {
      switch(slot) {
        case 2:
          try {
            Thread.sleep(500L);
          } catch (Exception ignored) {
          }

          loadFonts();
          loadOutfits();
          addTextPanel(newSlot(), 0, 7600052012449905L, 0, 0, 11);
          addTextPanel(newSlot(), 1, 7600249580945475L, 0, 0, 11);
          addTextPanel(newSlot(), 2, 5348204955172894L, 0, 0, 11);
          loadSoundIndex();
          loadStringOffsets();

          // Polls every 10 ms, and loaded becomes true only after loadContentStep succeeds, just before
          // updateMenuCells runs.
          while(!loadContentStep(2, null, true, true)) {
            try {
              Thread.sleep(10L);
            } catch (Exception ignored) {
            }
          }

          loaded = true;
          updateMenuCells();
          break;
        case 3:
          // Frame loop: tick the canvas, then wait out the rest of the frame
          while(!hasLostSlot(3)) {
            long frameStart = GameClock.currentTime();

            synchronized(lock) {
              ++animationTick;
            }

            long frameEnd;
            // elapsed covers only the locked counter increment. The wait is counted from frameEnd,
            // so tick time is part of it. For example, with frameDuration 70 and elapsed 5 the wait is
            // 65 ms, and it never drops below 10 ms.
            int elapsed = (int)((frameEnd = GameClock.currentTime()) - frameStart);
            canvas.tick();
            int delay = maxInt(10, frameDuration - elapsed);

            do {
              Thread.yield();
            } while(GameClock.currentTime() - frameEnd < delay);
          }
          break;
        default:
          break;
      }
    } catch (Exception ignored) {
    }

    if (threads == null) {
      return;
    }

    // The slot is cleared only if it still holds this thread, so a thread registered into the slot
    // in the meantime is left in place.
    synchronized(threads) {
      if(!hasLostSlot(slot)) {
        clearThread(slot);
      }
    }
  }

  private static boolean hasLostSlot(int slot) {
    // With no thread table, every caller counts as not owning its slot, so owner loops stop.
    if(AppTHQPrison.threads == null) {
      return true;
    } else {
      synchronized(threads) {
        return threads[slot] != Thread.currentThread();
      }
    }
  }

  private static void clearThread(int slot) {
    synchronized (threads) {
      threads[slot] = null;
    }
  }

  private static void startThread(int slot) {
    Thread thread;
    (thread = new Thread(instance)).setPriority(Thread.MIN_PRIORITY);
    // The thread is registered before it starts, so run can always find itself in the table.
    synchronized(threads) {
      threads[slot] = thread;
    }

    thread.start();
  }

  public void destroyApp(boolean unconditional) {
    synchronized(lock) {
      gameClock.pause();
      clearThread(3);
      // The clock and the frame thread's slot are always released; the remaining cleanup runs only
      // after loading has finished.
      if(!loaded) {
        return;
      }
      stopActivePlayer();
      appDestroyed = true;
      openPlatformUrl();
    }
  }

  public void startApp() {
    synchronized(lock) {
      // appState leaves 0 on the first call, so this setup runs once even if startApp is called
      // again after pauseApp.
      if(appState == 0) {
        appState = 2;

         instance = this;

         display = Display.getDisplay(this);
         canvas = new GameCanvas();
         // Each label holds five comma-separated variants in a fixed language order, so a variant
         // must not contain a comma.
         labels[0] = "Game suspended,Spiel unterbrochen,Partida suspendida,Jeu interrompu,Gioco sospeso";
         labels[1] = "Enable Sounds?,Ton an?,¿Activar sonido?,Activer le son ?,Abilitare il suono?";
         labels[2] = "Loading,Laden,Cargando,Chargement,Caricamento";
         labels[3] = "Select,Wählen,Selec.,Sélect.,Selez.";
         labels[4] = "Exit,Been.,Salir,Quit.,Esci";
         labels[5] = "Continue,Weiter,Continúa,Contin.,Continua";
         labels[6] = "Yes,Ja,Sí,Oui,Sì";
         labels[7] = "No,Nein,No,Non,No";
         labels[8] = "More,Mehr,Más,Plus,Altro";
         labels[9] = "Back,Zurück,Atrás,Retour,Ind.";
         labels[10] = "Accept,Akzept,Aceptar,Accepter,Accetta";
         labels[11] = "Start,Start,Com.,Lancer,Avvia";
         labels[12]
              = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l\'affichage S.V.P.,Non è possibile usare il gioco in questa modalità. Ruota lo schermo per continuare.";
         labels[13] = "st,.,º,er,º";
         labels[14] = "nd,.,º,e,º";
         labels[15] = "rd,.,º,e,º";
         labels[16] = "th,.,º,e,º";
        initTextStyle(1, 27302);
        initTextStyle(2, 16777215);
        readResource(toResourcePath("/dbmeta"));
        // Header: the two chunk counts sit at bytes 3 and 4
        int pos = 3;

        // Both counts are unsigned bytes, so each is 0..255.
        dbChunkCount = dataBuffer[pos++] & 255;

        gameChunkCount = dataBuffer[pos++] & 255;

        int total = dbChunkCount + gameChunkCount;
        tableColumnWidths = new byte[total][];
        chunkRowCounts = new short[total];

        for(int i = 0; i < total; ++i) {
          int len = dataBuffer[pos++] & 255;
          byte[] entry = new byte[len];

          for(int j = 0; j < len; ++j) {
            entry[j] = dataBuffer[pos++];
          }

          tableColumnWidths[i] = entry;
          // Each table entry is a length byte, that many name bytes, then a big-endian 16-bit
          // size. For example, 0x01 0x2C gives 300, and values above 32767 become negative through
          // the short cast.
          short size = (short)(((dataBuffer[pos++] & 255) << 8) | dataBuffer[pos++] & 255);
          chunkRowCounts[i] = size;
        }

        chunkLoadTags = new byte[total];

        for(int i = 0; i < total; ++i) {
          chunkLoadTags[i] = dataBuffer[pos++];
        }

        chunkData = new byte[total][];
        // Only the first dbChunkCount entries can be preloaded; the chunkData slots of the remaining
        // gameChunkCount entries stay null here.
        boolean dbLoaded = false;
        // The first 4 bytes of /db come before the first length-prefixed record.
        int offset = 4;

        // Chunks flagged 0 are preloaded from /db, each stored as a 2-byte length plus payload
        for(int i = 0; i < dbChunkCount; ++i) {
          boolean preload = chunkLoadTags[i] == 0;
          if(chunkData[i] == null && preload) {
            if(!dbLoaded) {
              // /db is read only when the first chunk flagged 0 is reached, and it replaces dataBuffer,
              // so every /dbmeta field must already be parsed by then. The inner loop then skips
              // records 0..i-1 to reach record i.
              readResource(toResourcePath("/db"));
              dbLoaded = true;

              for(int k = 0; k < i; ++k) {
                offset += readUnsignedShort(AppTHQPrison.dataBuffer, offset) + 2;
              }
            }

            int len = readUnsignedShort(AppTHQPrison.dataBuffer, offset);
            byte[] chunk = new byte[len];
            System.arraycopy(AppTHQPrison.dataBuffer, offset + 2, chunk, 0, len);
            chunkData[i] = chunk;
          } else if(!preload) {
            chunkData[i] = null;
          }

          // Once /db is loaded, offset moves past record i on every pass, whether or not it was
          // kept, so it stays aligned with i. For example, record lengths 10 and 6 starting at
          // offset 4 give offsets 16, then 24.
          if(dbLoaded) {
            offset += readUnsignedShort(AppTHQPrison.dataBuffer, offset) + 2;
          }
        }

        resumeGame(true);
        display.setCurrent(canvas);
        hideAllMenuCells();
        // Negative values are byte patterns of 128 or more; for example, -128 is 0x80.
        pageCellMasks[2][0] = 1;
        pageCellMasks[3][0] = 24;
        pageCellMasks[4][0] = 1;
        pageCellMasks[5][0] = -64;
        pageCellMasks[5][2] = 2;
        pageCellMasks[5][3] = 64;
        pageCellMasks[5][5] = 96;
        pageCellMasks[6][0] = -64;
        pageCellMasks[21][8] = 1;
        pageCellMasks[25][0] = 68;
        pageCellMasks[26][0] = 1;
        pageCellMasks[27][0] = 1;
        pageCellMasks[28][0] = 1;
        pageCellMasks[29][0] = 64;
        pageCellMasks[29][2] = 3;
        pageCellMasks[29][3] = 64;
        pageCellMasks[29][5] = 4;
        pageCellMasks[29][6] = 1;
        pageCellMasks[30][1] = 16;
        pageCellMasks[30][2] = -64;
        pageCellMasks[30][3] = 57;
        pageCellMasks[31][0] = 1;
        pageCellMasks[32][0] = 1;
        pageCellMasks[33][0] = 1;
        pageCellMasks[34][1] = -128;
        pageCellMasks[34][2] = 16;
        pageCellMasks[37][7] = 3;
        pageCellMasks[38][0] = 1;
        pageCellMasks[39][0] = 1;
        pageCellMasks[42][0] = 1;
        pageCellMasks[43][0] = 1;
        pageCellMasks[44][0] = 1;
        pageCellMasks[45][0] = 1;
        pageCellMasks[46][0] = 24;
        pageCellMasks[47][0] = 1;
        pageCellMasks[48][0] = 24;
        pageCellMasks[49][0] = 64;
        pageCellMasks[49][1] = -128;
        pageCellMasks[50][0] = 1;
        pageCellMasks[51][0] = 24;
        pageCellMasks[52][0] = 24;
        pageCellMasks[53][0] = 1;
        pageCellMasks[54][0] = -128;
        pageCellMasks[54][2] = 4;
        pageCellMasks[56][0] = -128;
        pageCellMasks[57][0] = 24;
        pageCellMasks[58][0] = 64;
        pageCellMasks[58][1] = -128;
        pageCellMasks[59][0] = 1;
        pageCellMasks[61][0] = 64;
        pageCellMasks[61][1] = 2;
        pageCellMasks[61][4] = 30;
        pageCellMasks[61][5] = 15;
        pageCellMasks[64][0] = 24;
        pageCellMasks[67][0] = 1;
        pageCellMasks[68][0] = 24;
        pageCellMasks[70][0] = 68;
        pageCellMasks[71][0] = 1;
        pageCellMasks[73][0] = 4;
        pageCellMasks[73][2] = 32;
        pageCellMasks[74][0] = 24;
        pageCellMasks[75][0] = 1;
        pageCellMasks[76][0] = -64;
        pageCellMasks[76][6] = 112;
        pageCellMasks[77][0] = 1;
        pageCellMasks[78][0] = 24;
        pageCellMasks[79][0] = 1;
        pageCellMasks[80][7] = 24;
        pageCellMasks[82][1] = 2;
        pageCellMasks[82][2] = 8;
        pageCellMasks[84][0] = -128;
        pageCellMasks[84][2] = 16;
        pageCellMasks[87][1] = -128;
        pageCellMasks[87][2] = 8;
        pageCellMasks[90][0] = -128;
        enterPage(60, false);
      }
    }
  }

  /**
   * Draw
   */
  private static final void clearScreen() {
    if(!needsFullRedraw()) {
      return;
    } else {
      drawPacked(11534540L, 0, 0);
      fillWithColor(16777215);
      popClip();
    }
  }

  private static void drawCurrentSoftKeyLabels() {
    drawSoftKeyLabels(false, null, null, false, false);
  }

  // The second label is drawn at the left edge, the first at the right edge
  private static boolean drawSoftKeyLabels(boolean useGiven, String first, String second, boolean highlighted, boolean withFontGap) {
    int font = chooseFont(true);
    String rightLabel;
    String leftLabel;
    if(useGiven) {
      rightLabel = first;
      leftLabel = second;
    } else {
      rightLabel = getPrimaryLabel();
      leftLabel = getSecondaryLabel();
    }

    int minHeight = 0;
    if(withFontGap) {
      minHeight = fontHeight(font) + 2;
    }

    if(leftLabel != null) {
      int width = textWidth(font, leftLabel) + 12;
      // The box is at least 23 high. A taller box moves up rather than down; for example, a font
      // height of 30 gives height 32 and y 170 instead of 179.
      int height = maxInt(minHeight, 23);
      drawLabelBox(highlighted, packRect(3, minInt(0, 23 - height) + 179, width, height), leftLabel);
    }

    if(rightLabel != null) {
      int width = textWidth(font, rightLabel) + 12;
      int height = maxInt(minHeight, 23);
      // The right label ends at x 173, and the left label starts at x 3.
      drawLabelBox(highlighted, packRect(173 - width, minInt(0, 23 - height) + 179, width, height), rightLabel);
    }

    return false;
  }

  private static boolean drawLabelBox(boolean highlighted, long rect, String text) {
    drawPacked(rect, 0, 0);
    drawFrameBorder(highlighted);
    // A highlighted label takes the second font on its dark frame, as the highlighted list entry.
    drawText(chooseFont(!highlighted), text, 3);
    popClip();
    return false;
  }

  private static final boolean drawScrollArrow(long rect, long arrowRect, int dy, boolean fromTop) {
    drawPacked(rect, 0, dy);
    Graphics g = currentGraphics;
    drawPacked(arrowRect, 0, 0);
    int centerX = displayWidth / 2;
    int baseY = fromTop?0:displayHeight - 1;
    // The low 16 bits of arrowRect give the step count. Each step draws a line 2*step wide centred on
    // the screen, moving away from baseY.
    int steps = (int)arrowRect & '\uffff';

    for(int step = 0; step < steps; ++step) {
      int width = step << 1;
      int x = centerX - step;
      int y = baseY + (fromTop?step:-step);
      g.setColor(2202329);
      drawHorizontalLine(g, x, y, x + width);
      // The inner line starts at step 1 and leaves one outer-colour pixel at each end.
      if(step > 0) {
        g.setColor(29106);
        drawHorizontalLine(g, x + 1, y, x + width - 1);
      }
    }

    // One pop for each of the two drawPacked calls above.
    popClip();
    popClip();
    return false;
  }

  private static final void drawFrameBorder(boolean highlighted) {
    Graphics g = currentGraphics;
    g.setColor(highlighted?29106:10479103);
    // The top and bottom lines stop short of the corners, and the corner pixels are drawn only
    // when highlighted.
    drawHorizontalLine(g, 1, 0, displayWidth - 2);
    fillRect(g, 0, 1, displayWidth, displayHeight - 2);
    drawHorizontalLine(g, 1, displayHeight - 1, displayWidth - 2);
    if(highlighted) {
      g.setColor(6405867);
      drawHorizontalLine(g, 0, 0, 0);
      drawHorizontalLine(g, 0, displayHeight - 1, 0);
      drawHorizontalLine(g, displayWidth - 1, 0, displayWidth - 1);
      drawHorizontalLine(g, displayWidth - 1, displayHeight - 1, displayWidth - 1);
    }
  }

  private static int chooseFont(boolean primary) {
    if(primary) {
      return 1;
    }
    return 2;
  }

  /**
   * Splash screen
   */
  private void loadSplashImage() {
    switch(splashStage) {
      case 0: splashImage = loadImage(toResourcePath("/splash-thq.png")); break;
      case 1: splashImage = loadImage(toResourcePath("/splash-uni.png")); break;
      default: break;
    }

    splashStartTime = gameClock.getTime();
  }

  private void releaseSplashImage() {
    switch(splashStage) {
      case 0: splashImage = null; break;
      case 1: splashImage = null; break;
      case 2: splashImage = null; break;
      default: break;
    }
  }

  protected void pauseApp() {
    synchronized (lock) {
      suspendGame();
    }
  }

  static final void refreshCanvas() {
    synchronized(lock) {
      canvas.tick();
    }
  }

  /**
   * Pause
   */
  static final void holdPause() {
    synchronized(lock) {
      // suspendGame runs only on even counter values, which is every other call: 0, 2, 4 and so on.
      if((holdPauseCount & 1) == 0) {
        suspendGame();
      }

      ++holdPauseCount;
    }
  }


/**
 * All game state is static, and render reads and writes it while holding lock.
 */
    // Draws one frame: the screen for the current state, then the message and text overlays.
    static final void render(Graphics graphics, int x, int y)
    {
        // The whole frame, including the state changes made during the update, runs under the
        // static lock. Another thread that takes the same lock never sees a half-finished frame.
        synchronized (lock) 
        {
            // While isSuspended() is true, the frame is painted directly and the state update below
            // is skipped.
            if (isSuspended()) 
            {
                initDisplay(graphics);
                paintSuspended(graphics);
                drawTestScreen();
            } 
            else 
            {
                if (!isSuspended()) 
                {
                    gameClock.tick();

                    // lastFrameTime is only updated further down, after this check, so the comparison
                    // uses the clock value saved on the previous frame. Once that value reaches
                    // deadline, the state is forced to 67 before the state's actions run.
                    if (lastFrameTime >= deadline) 
                    {
                        handleAction(67);
                    }

                    // Field 0 of the current state packs two action ids. The low byte (packed &
                    // 255) runs on every update. The top byte (packed >>> 24, always 0 to 255)
                    // runs once, below. For example, 0x12000034 runs action 0x34 each frame and
                    // action 0x12 once.
                    int packed = readPackedValue(0, currentScreen, 0);
                    runAction(packed & 255);

                    if (pageDrawn) 
                    {
                        if (!onceActionDone) 
                        {
                            onceActionDone = true;
                            runAction(packed >>> 24);
                        }

                        if (!pageThreadStarted) 
                        {
                            pageThreadStarted = true;
                            int threadId;

                            // Bits 8 to 15 of the state's field 1 name the thread to start. 0xFF
                            // means none. pageThreadStarted guarantees at most one start until it is cleared.
                            if ((threadId = (readPackedValue(0, currentScreen, 1) >> 8) & 255) != 0xFF) 
                            {
                                startThread(threadId);
                            }
                        }
                    }

                    if (currentPanel != null) 
                    {
                        currentPanel.update();
                        updatePanelKey();
                    }

                    // heldActions and releasedActions are used as bit masks. This clears from
                    // heldActions every bit set in releasedActions, then zeroes releasedActions
                    // and latchedActions for the next frame. For example, 0b1011 with 0b0010
                    // becomes 0b1001.
                    heldActions &= ~releasedActions;
                    releasedActions = latchedActions = 0L;

                    // Walks entries 63 down to 0. heldKeys, releasedKeys and latchedKeys must each
                    // hold at least 64 entries. Bits set in releasedKeys are cleared from heldKeys,
                    // then releasedKeys and latchedKeys are reset to zero for the next frame.
                    int idx = 64;
                    while (--idx >= 0) 
                    {
                        heldKeys[idx] &= ~releasedKeys[idx];
                        releasedKeys[idx] = 0;
                        latchedKeys[idx] = 0;
                    }
                }

                // The clip and the overlays use this fixed 176x204 area, not displayWidth and
                // displayHeight.
                applyClip(graphics, 0, 0, viewWidth, viewHeight);
                // The value stored here is what the deadline check at the top of the next update
                // compares against.
                lastFrameTime = gameClock.now();

                boolean redrawsEveryFrame;
                // The screen is redrawn only when the low byte of the state's field 1 is non-zero,
                // a redraw was requested, or isSuspended() is true. redrawNeeded is a one-shot
                // request and is cleared as soon as it is honoured.
                if ((redrawsEveryFrame = (readPackedValue(0, currentScreen, 1) & 255) != 0) || redrawNeeded || isSuspended()) 
                {
                    redrawNeeded = false;
                    // fullRedrawActive carries the previous frame's fullRedrawRequested value into the drawing below.
                    // fullRedrawRequested is cleared so that only the screens drawn this frame can set it again.
                    fullRedrawActive = fullRedrawRequested;
                    fullRedrawRequested = false;
                    initDisplay(graphics);

                    switch (currentScreen) 
                    {
                        case 1: 
                            drawWaitScreen(137, false);
                            break;

                        case 2: 
                        {
                            if (newFittingLevels > 0 && newFittingLevel < 0) 
                            {
                                // This runs only while no cell is chosen (newFittingLevel < 0) and
                                // newFittingLevels is positive. It scans rows 1 to 4 and columns 0 to 6 and
                                // keeps the first cell whose value equals wanted. For example,
                                // unlockedLevel 5 and newFittingLevels 2 look for 4. If no cell matches,
                                // newFittingLevel stays negative and the scan repeats on the next
                                // frame.
                                int wanted = unlockedLevel - newFittingLevels + 1;

                                for (int row = 1; newFittingLevel < 0 && row <= 4; row++)
                                    for (int col = 0; newFittingLevel < 0 && col <= 6; col++) 
                                    {
                                        int idx = fittingIndex(col, row);

                                        if (fittingUnlockLevels[idx] == wanted) 
                                        {
                                            newFittingKind = (byte)row;
                                            newFittingLevel = (byte)col;
                                        }
                                    }
                            }

                            String text = getCachedString(148);
                            // Text priority: newMode, then newBuildingCategory, then newInmateGroup, and otherwise the text
                            // of the chosen cell. A negative slot means it is unused.
                            long rect = layoutWindow(true, false, text, 
                                getCachedString(newMode >= 0 ? 209 + newMode : 
                                  newBuildingCategory >= 0 ? 162 + newBuildingCategory : 
                                  newInmateGroup >= 0 ? 216 + newInmateGroup : 264 + fittingIndex(newFittingLevel, newFittingKind)), 
                                false, (byte)2, false, false, false, true, 0, 0, false, false);
                            drawPacked(4503771435499658L, 0, 0);

                            Graphics gfx = currentGraphics;
                            int rx = unpackX(rect);
                            int ry = unpackY(rect);
                            int boxWidth = unpackWidth(rect);
                            int boxHeight = (int)rect & 0xFFFF;

                            boolean hasSlotA;
                            // The result is kept in hasSlotA so that the reverse translate below
                            // pairs with this one even if the drawing calls in between change
                            // newMode. Every translate must be undone, or later drawing lands at an
                            // offset.
                            if ((hasSlotA = newMode >= 0)) 
                            {
                                gfx.translate(rx, ry);
                            } 
                            else 
                            {
                                pushClip(rx, ry, boxWidth, boxHeight);
                            }

                            if (newMode >= 0) 
                            {
                                drawColumnSprites(63 + newMode, newMode, boxWidth >> 1, 1, boxHeight);
                            } 
                            else if (newBuildingCategory >= 0) 
                            {
                                // For newBuildingCategory 0, this draws icon 69 with frame 6.
                                drawColumnSprites(70 + newBuildingCategory - 1, 6 + newBuildingCategory, boxWidth >> 1, 1, boxHeight);
                            } 
                            else if (newInmateGroup >= 0) 
                            {
                                // A negative previewInmate means no unit has been chosen yet. The pick
                                // is made once and cached, so the same unit is drawn on later
                                // frames. The result is cast to byte and used as an index into
                                // appearanceCodes, so it must lie between 0 and 127.
                                if (previewInmate < 0) 
                                {
                                    previewInmate = (byte)createRandomInmate(0 + newInmateGroup, 2);
                                }

                                drawInmate(gfx, previewInmate, appearanceCodes[previewInmate], boxWidth >> 1, computeRowY(6), false, false, true);

                            } 
                            else if (newFittingLevels >= 0) 
                            {
                                int halfWidth = boxWidth >> 1;
                                int halfHeight = boxHeight >> 1;
                                int fittingBase = firstFeatureIndex(newFittingKind, newFittingLevel);
                                int compareBase = firstFeatureIndex(newFittingKind, 0);

                                drawFeatureIcons(gfx, halfWidth, halfHeight, false, false, newFittingLevel, fittingBase, compareBase, false);
                            }

                            if (hasSlotA) 
                            {
                                gfx.translate(-rx, -ry);
                            } 
                            else 
                            {
                                // Without newMode, popClip runs twice (here and below). With
                                // newMode it runs once. Any change must keep this count.
                                popClip();
                            }

                            popClip();
                            markDirty(true);
                            break;
                        }

                        case 3: 
                        {
                            drawTitleBackground(currentGraphics, true);
                            String text2 = getCachedString(148);
                            drawTitleBar(text2, 0, true);
                            drawDialog(GlyphSlot.getText(), false, 4503771435499658L);
                            drawLabels(currentGraphics, true);
                            break;
                        }

                        case 4: 
                            showNotice(getCachedString(148), 2, false);
                            break;

                        case 5: 
                            showLabel(getCachedString(44), 2, 0, false);
                            break;

                        case 6: 
                            showLabel(getCachedString(53), 2, 0, false);
                            break;

                        case 7: 
                            drawWaitScreen(136, false);
                            break;

                        case 8: 
                            drawWaitScreen(136, false);
                            break;

                        case 9: 
                            drawTitleBackground(currentGraphics, false);
                            drawText(0, getCachedString(136), 3);
                            break;

                        case 11: 
                            drawWaitScreen(136, false);
                            break;

                        case 12: 
                            drawWaitScreen(136, false);
                            break;

                        case 13: 
                            drawWaitScreen(136, false);
                            break;

                        case 14: 
                            drawWaitScreen(137, true);
                            break;

                        case 15: 
                            drawWaitScreen(137, true);
                            break;

                        case 16: 
                            drawWaitScreen(136, false);
                            break;

                        case 17: 
                            drawWaitScreen(136, false);
                            break;

                        case 18: 
                            drawWaitScreen(136, false);
                            break;

                        case 19: 
                            drawWaitScreen(136, false);
                            break;

                        case 20: 
                            clearScreen();
                            break;

                        case 21: 
                        {
                            boolean result = false;

                            switch (splashStage) 
                            {
                                case 0: 
                                    int elapsed = gameClock.now() - splashStartTime;
                                    result = drawSplash(2300, elapsed, false, true, false, true) && elapsed > 0;
                                    break;

                                case 1: 
                                    int e2 = gameClock.now() - splashStartTime;
                                    boolean ok = drawSplash(2000, e2, false, false, false, false);

                                    currentGraphics.setColor(7314092);

                                    // One to five dots are drawn (none when the count is 0), and
                                    // the count cycles every 1800 time units. For example, e2 =
                                    // 1000 gives 1000 / 300 = 3, so 3 dots. Each dot is 3x3
                                    // pixels, 6 pixels apart, starting 13 pixels left of the
                                    // centre.
                                    int dotCount = (e2 / 300) % 6;

                                    while (--dotCount >= 0)
                                        fillRect(currentGraphics, (displayWidth >> 1) + dotCount * 6 - 12 - 1, 48 + (displayHeight >> 1), 3, 3);

                                    // This stage lasts at least 12000 time units, even if
                                    // drawSplash reports completion earlier.
                                    result = ok && e2 > 12000;
                                    break;

                                case 2: 
                                    int e3 = gameClock.now() - splashStartTime;

                                    // Nothing is drawn, and the stage cannot finish, until loaded
                                    // is set. e3 keeps counting meanwhile, so a load that
                                    // completes after 4500 ends the stage on its first drawn
                                    // frame.
                                    if (loaded) 
                                    {
                                        cameraX2 = 1024;
                                        Graphics gfx3;
                                        drawTitleBackground(gfx3 = currentGraphics, true);

                                        if (e3 > 4000) 
                                        {
                                            // After 4000 units, graphic 85 moves from 159 pixels
                                            // past the right edge to the centre over 500 units.
                                            // Its y position is 19% of the height, but never less
                                            // than 41.
                                            drawFrame(gfx3, 85, easeInOut(displayWidth + 159, displayWidth >> 1, e3 - 4000, 500), maxInt(41, (displayHeight * 19) / 100));
                                        }

                                        drawLabels(gfx3, true);
                                        result = e3 >= 4500;
                                    }
                                    break;
                            }

                            if (result) 
                            {
                                // The leave hook runs with the old splashStage and the enter hook runs
                                // with the new one, so this order must stay. splashStage stops at 2.
                                if (splashStage < 2) 
                                {
                                    instance.releaseSplashImage();
                                    splashStage++;
                                    markDirty(true);
                                    instance.loadSplashImage();
                                } 
                                else if (!splashDone) 
                                {
                                    // splashDone guards the last stage, so updateMenuCells runs only
                                    // once after the final splash stage completes.
                                    splashDone = true;
                                    updateMenuCells();
                                }
                            }
                            break;
                        }

                        case 22: 
                            drawTitleBackground(currentGraphics, true);
                            markDirty(true);
                            break;

                        case 23: 
                            fillWithColor(16777215);
                            break;

                        case 25: 
                            drawFittingsScreen(true, true, true, false, true);
                            break;

                        case 26: 
                            drawFittingsScreen(true, true, true, true, false);
                            showDialog(getMessageText());
                            break;

                        case 27: 
                        {
                            drawTitleBackground(currentGraphics, true);
                            showDialog(getCachedString(198));
                            break;
                        }

                        case 28: 
                        {
                            drawTitleBackground(currentGraphics, true);
                            showDialog(getHelpText());
                            break;
                        }

                        case 29: 
                            showText(getCachedString(135), 3, 0);
                            break;

                        case 30: 
                        {
                            renderScene(activeSide == playerSide);
                            drawLabels(currentGraphics, true);
                            break;
                        }

                        case 31: 
                        {
                            String text3 = getCachedString(hintTitleId);

                            layoutPanel(text3, true, false, 3, 0, 0);

                            int focus = focusIndex;
                            int curX = projectedX;
                            int curY = projectedY;
                            int iconW = iconId2;
                            int iconH = iconFrame2;

                            int i11 = iconW >> 1;
                            int i12 = (iconH - 18) >> 1;

                            // The event types fall into groups. 246 draws two frames of graphics
                            // 77 and 81. 234/261 draw item icon variant 0, 236/263 variant 1, and
                            // 237/262/259/258 variant 2. Each group translates to the panel origin
                            // and back.
                            if (eventType == 246) 
                            {
                                currentGraphics.translate(curX, curY);
                                int i13 = iconW >> 1;

                                drawSprite(currentGraphics, 77, i13, iconH, 1);
                                drawSprite(currentGraphics, 81, i13, iconH, 0);
                                currentGraphics.translate(-curX, -curY);
                            } 
                            else if (eventType == 234 || eventType == 261) 
                            {
                                currentGraphics.translate(curX, curY);

                                if (eventType == 261) 
                                {
                                    // The pulse phase is (elapsed >> 4) % 256, so it repeats every
                                    // 4096 elapsed units. It goes in the first of the last three
                                    // arguments for 261, the second for 263 and the third for 262.
                                    // The other event types pass -1 for all three.
                                    drawInmateRow(currentGraphics, focus, -1, i11, i12, 0, sinScaled((getElapsed() >> 4) % 256, 100), 0, 0);
                                } 
                                else 
                                {
                                    drawInmateRow(currentGraphics, focus, -1, i11, i12, 0, -1, -1, -1);
                                }

                                currentGraphics.translate(-curX, -curY);
                                markDirty(false);
                            } 
                            else if (eventType == 236 || eventType == 263) 
                            {
                                currentGraphics.translate(curX, curY);

                                if (eventType == 263) 
                                {
                                    drawInmateRow(currentGraphics, focus, -1, i11, i12, 1, 0, sinScaled((getElapsed() >> 4) % 256, 100), 0);
                                } 
                                else 
                                {
                                    drawInmateRow(currentGraphics, focus, -1, i11, i12, 1, -1, -1, -1);
                                }

                                currentGraphics.translate(-curX, -curY);
                                markDirty(false);
                            } 
                            else if (eventType == 237 || eventType == 262 || eventType == 259 || eventType == 258) 
                            {
                                currentGraphics.translate(curX, curY);

                                if (eventType == 262) 
                                {
                                    drawInmateRow(currentGraphics, focus, -1, i11, i12, 2, 0, 0, sinScaled((getElapsed() >> 4) % 256, 100));
                                } 
                                else 
                                {
                                    drawInmateRow(currentGraphics, focus, -1, i11, i12, 2, -1, -1, -1);
                                }

                                currentGraphics.translate(-curX, -curY);
                                markDirty(false);
                            } 
                            else 
                            {
                                drawPicture(0, false, focus);
                            }
                            break;
                        }

                        case 32: 
                        {
                            drawInmateNotice(getCachedString(151), getCachedString(200), (byte)0);
                            break;
                        }

                        case 33: 
                        {
                            boolean hasLeftArrow = arrivalCount > 0;
                            boolean hasRightArrow = releaseCount > 0;
                            int extra = 0;

                            if (rosterRow == 0) 
                            {
                                hasLeftArrow = false;
                                // On map 0, side A's marker is hidden and any count of A beyond 4
                                // is shown as "+n". Other maps do the same for B. For example,
                                // arrivalCount 7 shows "+3".
                                if (arrivalCount > 4) extra = arrivalCount - 4;
                            } 
                            else 
                            {
                                hasRightArrow = false;
                                if (releaseCount > 4) extra = releaseCount - 4;
                            }

                            int a1 = instance.drawInmateGroupScreen(true, true, hasLeftArrow, hasRightArrow, 
                                getCachedString(157), getCachedString(158 + rosterRow), 
                                rosterRow == 0, true, true, !hasRightArrow && !hasLeftArrow);

                            if (extra > 0) 
                            {
                                drawPacked(4503771435499658L, a1, 0);
                                int fontH;
                                // The box is twice the font height wide and one font height plus 2
                                // tall. Its centre is at (displayWidth - boxW, two thirds of the
                                // screen height).
                                int boxW = (fontH = fontHeight(0)) << 1;
                                int boxX = displayWidth - boxW;
                                int boxY = (displayHeight << 1) / 3;

                                currentGraphics.setColor(1185304);

                                fillRoundedRect(currentGraphics, boxW, fontH + 2, boxX - (boxW >> 1), boxY - (fontH >> 1));
                                // textBuffer is shared, so it is emptied before building the "+n"
                                // label.
                                textBuffer.setLength(0);
                                textBuffer.append('+');
                                textBuffer.append(extra);
                                drawText(0, textBuffer.toString(), boxX, boxY, 3);
                                popClip();
                            }
                            break;
                        }

                        case 34: 
                        {
                            String text4 = formatMessage(146, intToString(reportDay), null, null, null, null, null, null, null);
                            layoutPanel(text4, true, false, 2, 0, 0);
                            pushTranslatedClip(0, projectedX, projectedY, iconId2, iconFrame2, 0);
                            // reportPage runs from 0 to 3. The first flag is off on page 0 and the
                            // second is off on page 3.
                            drawPageArrows(reportPage > 0, reportPage < 3, 0, false);
                            break;
                        }

                        case 35: 
                            drawBackground(1, false, false);
                            markDirty(false);
                            break;

                        case 36: 
                            drawBackground(1, false, true);
                            markDirty(false);
                            break;

                        case 37: 
                        {
                            int target;

                            // Because of short-circuit evaluation, target is only computed when
                            // needsFullRedraw() is false. The list is drawn when the screen is
                            // interactive or the current selection differs from the last one
                            // drawn.
                            if (needsFullRedraw() || (target = isStillLoading() ? languageIndex : getCurrentValue()) != drawnListSelection) 
                            {
                                drawPacked(11534540L, 0, 0);
                                fillWithColor(16777215);
                                popClip();

                                boolean z = isStillLoading();
                                int curCount = getCurrentLimit();
                                int curValue = getCurrentValue();
                                int rowH = 111;
                                int baseY = 46;

                                if (z) 
                                {
                                    curCount = languageCount;
                                    curValue = languageIndex;
                                    rowH = 157;
                                }

                                int visible;
                                // visible is the number of 24 pixel rows that fit: 111 / 24 = 4
                                // for the normal list and 157 / 24 = 6 for the language list. Each
                                // row is 23 pixels high, leaving a 1 pixel gap.
                                int textH = minInt(visible = rowH / 24, curCount) * 24 - 1;

                                if (z) 
                                {
                                    // The language list is centred vertically on y = 102. The
                                    // other list starts at y = 46.
                                    baseY = 102 - (textH >> 1);
                                }

                                // When the selection changed, the scroll offset listScrollOffset is moved
                                // just far enough to keep curValue inside [listScrollOffset, listScrollOffset +
                                // visible - 1]. For example, with visible 4, listScrollOffset 0 and
                                // curValue 6, listScrollOffset becomes 3.
                                if (drawnListSelection != curValue) 
                                {
                                    if (curValue < listScrollOffset) 
                                    {
                                        listScrollOffset = curValue;
                                    }

                                    if (curValue >= listScrollOffset + visible) 
                                    {
                                        listScrollOffset = curValue - visible + 1;
                                    }
                                }

                                if (listScrollOffset + visible > curCount) 
                                {
                                    listScrollOffset = maxInt(0, visible - visible);
                                }

                                int lineCount = minInt(visible, curCount);

                                if (listScrollOffset > 0) 
                                {
                                    drawScrollArrow(22799627733368841L, 24207011206201347L, (baseY - 1 - 9) - 36, true);
                                }

                                if (listScrollOffset + visible < curCount) 
                                {
                                    drawScrollArrow(22800151719378953L, 24207535192211459L, (baseY + textH + 1) - 158, false);
                                }

                                for (int i15 = 0; i15 < lineCount; i15++) 
                                {
                                    // Each row is 146x23 at x = 15, stepping 24 pixels down from
                                    // baseY.
                                    long rowRect = packRect(15, baseY + i15 * 24, 146, 23);
                                    String text;

                                    if (z) 
                                    {
                                        text = getLanguageNames()[i15 + listScrollOffset];
                                    } 
                                    else 
                                    {
                                        text = getListItemLabel(i15 + listScrollOffset);
                                    }

                                    int i16 = i15 + listScrollOffset;

                                    drawPacked(rowRect, 0, 0);
                                    int selected;
                                    if ((selected = i16 == curValue ? 1 : 0) != 0) 
                                    {
                                        drawFrameBorder(true);
                                    }

                                    drawText(chooseFont(selected == 0), text, displayWidth / 2, displayHeight / 2, 3);
                                    popClip();
                                }

                                // drawnListSelection records the selection that was just drawn. Later
                                // frames skip this whole block unless the screen is interactive or the
                                // selection differs.
                                drawnListSelection = curValue;
                                drawCurrentSoftKeyLabels();
                            }
                            break;
                        }

                        case 38: 
                            showCredits();
                            break;

                        case 39: 
                        {
                            showCredits();
                            markDirty(true);
                            break;
                        }

                        case 40: 
                            drawWaitScreen(137, false);
                            break;

                        case 41: 
                            drawWaitScreen(137, false);
                            break;

                        case 42: 
                        {
                            showTitledDialogOverScene(null, buildStatusText(), -1L, false);
                            break;
                        }

                        case 43: 
                        {
                            showTitledDialogOverScene(null, getMessageText(), -1L, false);
                            break;
                        }

                        case 44: 
                        {
                            drawInmateNotice(getCachedString(152), getCachedString(201), (byte)1);
                            break;
                        }

                        case 45: 
                            showTitledDialogOverScene(null, getCachedString(messageId), -1L, false);
                            break;

                        case 46: 
                        case 47: 
                        case 48: 
                            showNotice(null, defaultAction, false);
                            break;

                        case 49: 
                        {
                            prepareScreen(0, 2, rosterRow);
                            instance.drawInmateGroupScreen(true, false, leftArrowShown, rightArrowShown, getCachedString(144), getCachedString(213 + rosterRow), true, true, false, false);
                            markDirty(true);
                            break;
                        }

                        case 50: 
                        {
                            prepareScreen(0, 2, rosterRow);
                            instance.drawInmateGroupScreen(true, false, leftArrowShown, rightArrowShown, getCachedString(144), getCachedString(213 + rosterRow), true, false, false, false);
                            showDialog(getCachedString(190));
                            break;
                        }

                        case 51: 
                        {
                            prepareScreen(0, 2, rosterRow);
                            instance.drawInmateGroupScreen(false, false, leftArrowShown, rightArrowShown, getCachedString(144), getCachedString(213 + rosterRow), true, false, false, false);
                            showDialog(getCachedString(178));
                            break;
                        }

                        case 52: 
                            showMessage(getCachedString(185));
                            break;

                        case 53: 
                            showMessage(reasonText);
                            break;

                        case 54: 
                        {
                            // difficulty 0 gives 2 choices; any other value gives 3.
                            int choiceCount = difficulty == 0 ? 2 : 3;
                            showText(getCachedString(50), choiceCount, 0);
                            break;
                        }

                        case 56: 
                        {
                            int i7 = difficulty == 0 ? 1 : 0;
                            int i8 = i7 != 0 ? 2 : 3;

                            String text5 = getCachedString(helpTopic + 124);

                            if (needsFullRedraw()) 
                            {
                                drawBackground(i8, false, true);
                                drawPage(false, false, 23362801024958473L, false);
                                drawTitleBar(text5, 0, true);
                                drawLabels(currentGraphics, true);
                            }

                            drawPicture(0, i7 == 0, -1);
                            break;
                        }

                        case 57: 
                        {
                            renderScene(activeSide == playerSide);
                            String text6 = getCachedString(135);
                            drawTitleBar(text6, 0, true);
                            drawDialog(getCachedString(184), false, 4503771435499658L);
                            drawLabels(currentGraphics, true);
                            break;
                        }

                        case 58: 
                        {
                            paintModeScreen(true, false);
                            markDirty(true);
                            break;
                        }

                        case 59: 
                            paintModeScreen(false, true);
                            showDialog(getCachedString(189));
                            break;

                        case 60: 
                            clearScreen();
                            break;

                        case 61: 
                        {
                            if (demoMode) 
                            {
                                drawMainMenu(2, 0);

                                String demoText = demoMode ? getCachedString(66) : null;
                                int limitX = displayWidth - 6;
                                int textW = textWidth(0, demoText);
                                int fontH;

                                if ((fontH = fontHeight(0)) > 19 || textW > limitX) 
                                {
                                    textWidth(0, demoText);
                                    fontHeight(0);
                                }

                                drawTextBox(currentGraphics, 0, 0, displayWidth, 19, demoText, 0, 0, 3);
                            } 
                            else 
                            {
                                drawMainMenu(2, 0);
                            }
                            break;
                        }

                        case 62: 
                            drawWaitScreen(136, false);
                            break;

                        case 63: 
                            drawWaitScreen(136, false);
                            break;

                        case 64: 
                            showTitledDialog(getCachedString(44), getCachedString(175), 2, 4503771435499658L, false);
                            break;

                        case 65: 
                            drawWaitScreen(138, false);
                            break;

                        case 66: 
                            drawTitleBackground(currentGraphics, false);
                            break;

                        case 67: 
                            showNotice(null, 4, false);
                            break;

                        case 68: 
                            showTitledDialog(null, getCachedString(174), 2, -1L, false);
                            break;

                        case 69: 
                            drawWaitScreen(136, false);
                            break;

                        case 70: 
                        {
                            showText(getCachedString(hasUnitInHand() ? 192 : 193), 3, 0);
                            break;
                        }

                        case 71: 
                            showTitledDialogOverScene(null, getCachedString(-1), -1L, false);
                            break;

                        case 72: 
                            drawWaitScreen(136, false);
                            break;

                        case 73: 
                            drawBuildingChooser(true);
                            break;

                        case 74: 
                        {
                            showDialogOverScene(formatMessage(168, getCategoryName(buildingCategory), intToString(buildingPrice(buildingCategory)), null, null, null, null, null, null));
                            break;
                        }

                        case 75: 
                            showDialogOverScene(getMessageText());
                            break;

                        case 76: 
                            showText(currentLabel(), 3, 0);
                            break;

                        case 77: 
                        {
                            Graphics g3 = currentGraphics;
                            renderScene(activeSide == playerSide);
                            drawPacked(4503771435499658L, 0, 0);
                            drawPanel(true, false);
                            popClip();
                            drawPacked(7600052012449905L, 0, 0);
                            byte building = (byte)findObject(cursorCellX, cursorCellY, -1);

                            int columnW;
                            // The shift binds looser than the minus, so this is (columnW - 15) >>
                            // 1. With displayWidth 176, columnW is 35 and the first columnX is 10,
                            // then 12 after the line below.
                            int columnX = (columnW = displayWidth / 5) - 15 >> 1;
                            columnX += 2;

                            int labelY;
                            int barBottom;
                            int barMax = barBottom = (labelY = displayHeight - 16) - 12 - 6;
                            int inset = maxInt(1, 1);

                            for (int column = 0; column < 5; column++) 
                            {
                                for (int tickY = 12; tickY < barBottom; tickY += 12) 
                                {
                                    // Frame 1 is repeated every 12 pixels between the top cap
                                    // (frame 0) and the bottom cap (frame 2).
                                    drawSprite(g3, 62, columnX + 7, tickY, 1);
                                }

                                drawSprite(g3, 62, columnX + 7, 0, 0);
                                drawSprite(g3, 62, columnX + 7, barBottom, 2);

                                int total = 0;
                                int fittingSlot = BOARD_SIZE;
                                while (--fittingSlot >= 0) 
                                {
                                    byte kind;

                                    // Only kinds 1 to 4 count. Kind k uses fittingStatColumns entries
                                    // 2(k-1) and 2(k-1)+1 as the two columns it adds to. fittingStatColumns
                                    // therefore needs at least 8 entries.
                                    if ((kind = cellKinds[building][fittingSlot]) >= 1 && kind <= 4) 
                                    {
                                        byte first = fittingStatColumns[(kind - 1) << 1];
                                        byte second = fittingStatColumns[((kind - 1) << 1) + 1];

                                        // loadFittingCounts sets projectedX and projectedY, which are
                                        // read immediately after, clamped to zero or more. Those same
                                        // fields position the panels in states 31 and 34.
                                        loadFittingCounts(building, fittingSlot);
                                        int firstAmount = maxInt(0, projectedX);
                                        int secondAmount = maxInt(0, projectedY);

                                        if (first == column) 
                                        {
                                            total += firstAmount;
                                        }

                                        if (second == column) 
                                        {
                                            total += secondAmount;
                                        }
                                    }
                                }

                                // A total of 12 fills the bar to barMax. barMax is displayHeight -
                                // 34, so a 204 pixel screen gives barMax 170 and total 6 gives a
                                // bar of 85. Totals above 12 give bars taller than barMax.
                                int barH = (barMax * total) / 12;
                                int barX = columnX + 7 - 4;
                                barX -= 4;

                                if (barH > 0) 
                                {
                                    g3.setColor(barColorA[column]);
                                    fillRect(g3, barX, barBottom + 6 - barH, 6, barH);

                                    // Only a bar at exactly barMax gets the extra cap strip at its
                                    // top.
                                    if (barH == barMax) 
                                    {
                                        fillRect(g3, barX + inset, barBottom + 6 - barH - inset, 8 - (inset << 1), 2);
                                    }

                                    g3.setColor(barColorB[column]);
                                    fillRect(g3, barX + 4 + 2, barBottom + 6 - barH, 2, barH);
                                    fillRect(g3, barX + inset, barBottom + 6, 8 - (inset << 1), 2);
                                }

                                drawSprite(g3, 88, columnX, labelY, column);
                                columnX += columnW;
                            }

                            popClip();
                            drawTitleBar(currentLabel(), 0, true);
                            drawLabels(currentGraphics, true);
                            markDirty(true);
                            break;
                        }

                        case 78: 
                        {
                            // The stage value is halved before it is formatted.
                            String text7 = formatMessage(169, intToString(buildingPrice(buildingCategory) >> 1), null, null, null, null, null, null, null);
                            showTitledDialogOverScene(currentLabel(), text7, 4503771435499658L, false);
                            break;
                        }

                        case 79: 
                            showTitledDialogOverScene(currentLabel(), reasonText, 4503771435499658L, false);
                            break;

                        case 80: 
                        {
                            if (needsFullRedraw()) 
                            {
                                drawPacked(11534540L, 0, 0);
                                fillWithColor(16777215);
                                drawPacked(4222515502252093L, 0, 0);
                                int font;
                                drawText(font = chooseFont(true), ".", 2048, 2048, 0);
                                drawTextBox(currentGraphics, 0, 0, displayWidth, displayHeight, getLocalizedString(1), font, font, 17);
                                popClip();
                                drawCurrentSoftKeyLabels();
                                popClip();
                            }
                            break;
                        }

                        case 81: 
                            drawWaitScreen(136, false);
                            break;

                        case 82: 
                            showNotice(getCachedString(66), 2, false);
                            break;

                        case 83: 
                            drawWaitScreen(136, false);
                            break;

                        case 84: 
                            showNotice(getCachedString(66), 2, false);
                            break;

                        case 85: 
                            drawWaitScreen(136, false);
                            break;

                        case 86: 
                            drawWaitScreen(136, false);
                            break;

                        case 87: 
                            showNotice(getCachedString(66), 2, false);
                            break;

                        case 88: 
                            drawWaitScreen(136, false);
                            break;

                        case 89: 
                            drawWaitScreen(136, false);
                            break;

                        case 90: 
                        {
                            String text8 = getCachedString(143);
                            int aboutPage = frameCounter;
                            int aboutPageCount = 3;

                            if (needsFullRedraw()) 
                            {
                                drawBackground(2, false, true);
                                drawTextWindow(4503771435499658L, 23362801024958473L, 23363144622342152L, false, false, 0, 0, false);
                                drawPicture(0, false, -1);

                                // The first entry is offered only when frameCounter > 0 and the
                                // second only when frameCounter < 2, which gives three positions,
                                // 0 to 2.
                                if (aboutPage > 0) 
                                {
                                    drawArrowBox(1970591126126610L, 8, false, 0, false);
                                }

                                if (aboutPage < aboutPageCount - 1) 
                                {
                                    drawArrowBox(42502987772461074L, 2, false, 0, false);
                                }

                                drawTitleBar(text8, 0, true);
                                drawLabels(currentGraphics, true);
                            }
                            break;
                        }

                        case 91: 
                            drawWaitScreen(136, false);
                            break;

                        case 92: 
                            drawWaitScreen(136, false);
                            break;

                        default: 
                            break;
                    }

                    drawTestScreen();
                    fullRedrawActive = false;
                    // Setting pageDrawn allows the one-time action and the thread start at the top of
                    // the next update. They cannot run before a first frame has been drawn.
                    pageDrawn = true;
                }

                // This runs on every update, whether or not the screen was redrawn.
                afterRender();

                // The first branch covers isSuspended() being true when render is entered. This one
                // covers it becoming true during the update, so paintSuspended still runs in the same
                // frame.
                if (isSuspended()) 
                {
                    initDisplay(graphics);
                    paintSuspended(graphics);
                    drawTestScreen();
                }
            }

            if (debugCharset != null) 
            {
                graphics.setColor(6710886);
                fillRect(graphics, 0, 0, viewWidth, viewHeight);

                int lineH = fontHeight(debugFontIndex) * 20;
                // Each step of debugFontPage scrolls the message up by half of the 204 pixel height.
                // For example, debugFontPage 2 moves it up by 204. The box is 20 font lines tall.
                drawTextBox(graphics, 0, (-debugFontPage * viewHeight) / 2, viewWidth, lineH, debugCharset, debugFontIndex, debugFontIndex, 6);
            }

            if (checkReport != null) 
            {
                if (checkReport.length() > 0) 
                {
                    Graphics saved = currentGraphics;
                    // currentGraphics is pointed at this frame's graphics for the calls below,
                    // then restored, so code that runs later sees the earlier value.
                    currentGraphics = graphics;

                    drawPacked(11534540L, 0, 0);
                    fillWithColor(16711680);

                    int font = chooseFont(true);
                    drawTextBox(graphics, 0, 0, displayWidth, displayHeight, checkReport, font, font, 20);

                    popClip();
                    currentGraphics = saved;
                } 
                else 
                {
                    graphics.setColor(65280);
                    fillRect(graphics, 0, 0, viewWidth, viewHeight >> 1);
                }
            }
        }
    }

    private static final void paintSuspended(Graphics g) {
        Graphics prev = currentGraphics;
        // The helpers draw through the static graphics field, so it is swapped to g for this call
        // and restored at the end.
        currentGraphics = g;
        pushClip(0, 0, viewWidth, viewHeight);
        fillWithColor(0x00FFFFFF);
        int font = chooseFont(true);
        String continueLabel = getLocalizedString(5);
        String suspendedText = getLocalizedString(0);
        drawTextBox(currentGraphics, 0, 0, displayWidth, displayHeight, suspendedText, font, font, 3);
        drawSoftKeyLabels(true, continueLabel, null, true, true);
        popClip();
        currentGraphics = prev;
    }

    private static boolean isSuspended() {
        return appState == 2;
    }

    private static void resumeGame(boolean flag) {
        heldActions = 0L;
        clearHeldKeys();
        // This only acts in state 2, which suspendGame() enters: it moves back to state 1, restarts the
        // clock and starts thread 3, undoing what suspendGame() did.
        if (appState == 2) {
            appState = 1;
            gameClock.resume();
            startThread(3);
            if (!soundsLoaded) {
                soundSuspended = false;
            } else {
                if (!soundSuspended) {
                    suspendSound();
                }

                loadTrack:
                if (pendingSound != -1) {
                    try {
                        InputStream input;
                        // A missing resource skips loading but still falls through to the play
                        // step below.
                        if ((input = instance.getClass().getResourceAsStream(toResourcePath("/audio"))) == null) {
                            break loadTrack;
                        }
                        DataInputStream stream = new DataInputStream(input);
                        int track;
                        // A soundLinks entry of -1 means the slot owns its data; any other value
                        // names the slot whose data it shares.
                        if ((track = soundLinks[pendingSound]) == -1) {
                            track = pendingSound;
                        }

                        // Slot data is stored as an unsigned-short length followed by that many
                        // bytes, at soundOffsets[track] bytes from the start of the resource.
                        stream.skipBytes(soundOffsets[track]);
                        soundData[track] = readSoundBytes(stream, stream.readUnsignedShort());

                        // This runs before the owner's own reference may be dropped below, so
                        // aliases that pass the flag check still get the shared array even when
                        // the owner itself does not.
                        for (int other = 53; other > track; --other) {
                            if (soundLinks[other] == track
                                    && hasFlag(readPackedValue(7, other, 0), contentMask)) {
                                soundData[other] = soundData[track];
                            }
                        }

                        if (!hasFlag(readPackedValue(7, track, 0), contentMask)) {
                            soundData[track] = null;
                        }

                        stream.close();
                    } catch (Exception ignored) {}

                    // Any exception in loading is swallowed, so this check and the play below
                    // still run. pendingSound survives only for a repeating track.
                    if (pendingSound != -1 && !isSoundRepeat(pendingSound)) {
                        pendingSound = -1;
                    }
                }

                soundSuspended = false;
                if (pendingSound != -1) {
                    playSound(pendingSound);
                }

                // Cleared here whether or not a track was played, so each resume plays at most one
                // track.
                pendingSound = -1;
            }

            markDirty(true);
            canvas.refresh();
        }

    }

    private static void suspendGame() {
        // Only moves from state 1 to 2: timing is reset, the track released, the clock paused and
        // thread 3 cleared.
        if (!appDestroyed) {
            if (appState == 1) {
                appState = 2;
                heldActions = 0L;
                clearHeldKeys();
                suspendSound();

                markDirty(true);
                gameClock.pause();
                clearThread(3);
                canvas.refresh();
            }
        }
    }

    static final int getTicks() {
        return gameClock.getTime();
    }

    private static int getElapsed() {
        // Elapsed time is capped at the page deadline: baseTime 1000, deadline 4000, clock 5000
        // gives 3000.
        return minInt(gameClock.getTime() - baseTime, deadline - baseTime);
    }

    private static String getPrimaryLabel() {
        int id;
        // Empty entries hold -128; slot 5 is the fallback for slot 0, and null is returned when
        // both are empty.
        if ((id = keySlotCells[0]) == -128) {
            id = keySlotCells[5];
        }

        return id == -128 ? null : getCellLabel(id);
    }

    private static String getSecondaryLabel() {
        int id;
        // Slot 3 is the fallback for slot 1.
        if ((id = keySlotCells[1]) == -128) {
            id = keySlotCells[3];
        }

        return id == -128 ? null : getCellLabel(id);
    }

    private static boolean useSlot(int index) {
        int action;
        if ((action = keySlotCells[index]) == -128) {
            return false;
        } else {
            handleAction(action);
            return true;
        }
    }

    private static void setMenuSelection(int index) {
        stateSelections[currentScreen] = index;
        markDirty(false);
    }

    private static int getMenuCell(int index) {
        // Indexes at or past menuItemCount read as the empty marker -128.
        if (menuItemCount <= index) {
            return -128;
        } else {
            return menuItemCells[index];
        }
    }

    static final void markDirty(boolean full) {
        redrawNeeded = true;
        // A full redraw request stays set until something else clears fullRedrawRequested; a later partial
        // request cannot undo it.
        fullRedrawRequested = full || fullRedrawRequested;
    }

    private static boolean needsFullRedraw() {
        return fullRedrawActive || isSuspended();
    }

    private static final void enterPage(int page, boolean clearLink) {
        int previous = currentScreen;
        if (!clearLink) {
            if (links[page] != 0) {
                int next;
                // If the target page already has a back-link, it is already on the chain. Walk
                // back from the current page, zeroing links until reaching it, so the chain never
                // loops. Otherwise the previous page becomes its back-link.
                for (int link = previous; link != page && link != 0; link = next) {
                    next = links[link];
                    links[link] = 0;
                }
            } else {
                links[page] = previous;
            }
        } else {
            // With clearLink, the page being left is dropped from the back chain.
            links[previous] = 0;
        }

        enteringPage = true;
        // Action bytes of entry 0 are read for the page being left: the top byte runs once per
        // page visit (guarded by onceActionDone), and bits 8-15 run on every exit.
        int actions = readPackedValue(0, currentScreen, 0);
        if (!onceActionDone) {
            runAction(actions >>> 24);
            onceActionDone = true;
        }

        runAction(actions >> 8 & 0xFF);
        if (currentPanel != null) {
            GlyphSlot.resetAll();
        }

        currentPanel = null;
        scrollMax = 0;
        scrollPos = 0;
        hideAllMenuCells();
        keyPressTime = 0;
        keyReleaseTime = 0;
        currentScreen = page;
        onceActionDone = false;
        pageDrawn = false;
        pageThreadStarted = false;
        // Read again after state changes, so bits 16-23 are the entry action of the new page.
        runAction(readPackedValue(0, currentScreen, 0) >> 16 & 0xFF);
        int pageType;
        // The low byte of field 2 selects the page kind: 1 is a text panel, 2 is a scrolling list.
        if ((pageType = readPackedValue(0, currentScreen, 2) & 0xFF) == 1) {
            GlyphSlot panel = currentPanel = getTextPanel();
            int textId;
            String text;
            // A text id of 0 means the text is picked by page number; otherwise string id + 225 is
            // used, e.g. id 3 gives 228.
            if ((textId = readPackedValue(0, currentScreen, 2) >> 16 & 0xFF) == 0) {
                switch(currentScreen) {
                    case 3:
                        text = getCachedString(203);
                        break;
                    case 4:
                        text = getCachedString(204);
                        break;
                    case 26:
                        text = getMessageText();
                        break;
                    case 27:
                        text = getCachedString(198);
                        break;
                    case 28:
                        text = getHelpText();
                        break;
                    case 31:
                        text = getMessageText();
                        break;
                    case 32:
                        text = getCachedString(200);
                        break;
                    case 34: {
                        String arg1 = null;
                        String arg2 = null;
                        String arg3 = null;
                        String arg4 = null;
                        String arg5 = null;
                        String arg6 = null;
                        if (reportPage == 0) {
                            String summary = formatMessage(305, signedIntToString(dayRating), intToString(dayInmateCount), null, null, null, null, null, null);
                            bodyBuffer.setLength(0);
                            appendFormatted(bodyBuffer, reportPage + 1, 4, getCachedString(310 + dialogSub));
                            bodyBuffer.append(summary);
                        } else {
                            if (reportPage == 1) {
                                arg1 = signedIntToString(money - dayStartMoney);
                                arg2 = signedIntToString(prisonValue - dayStartValue);
                                arg3 = signedIntToString(dayRating);
                                arg4 = intToString(rank);
                                arg5 = signedIntToString(lockIndex);
                                int total = 0;
                                int i = 4;

                                // Sums entries 3 down to 0 of both arrays.
                                while (--i >= 0) {
                                    total += modeBonuses[i] + modeScores[i];
                                }

                                arg6 = intToString(total);
                            } else if (reportPage == 2) {
                                arg1 = intToString(feeIncome);
                                arg2 = intToString(counterQ + counterR);
                                arg3 = intToString(arrivalIncome);
                                arg4 = intToString(releaseIncome);
                                arg6 = intToString(feeIncome + counterQ + counterR + arrivalIncome + releaseIncome);
                            } else if (reportPage == 3) {
                                arg1 = intToString(wageCosts);
                                arg2 = intToString(foodCosts);
                                arg3 = intToString(upkeepCosts);
                                arg4 = intToString(0);
                                arg5 = intToString(repairCosts);
                                arg6 = intToString(wageCosts + foodCosts + upkeepCosts + repairCosts);
                            }

                            bodyBuffer.setLength(0);
                            appendFormatted(bodyBuffer, reportPage + 1, 4, null);
                            bodyBuffer.append(formatMessage(305 + reportPage, arg1, arg2, arg3, arg4, arg5, arg6, null, null));
                            if (reportPage == 4) {
                                bodyBuffer.append('|');
                                bodyBuffer.append('|');
                                // Example: dayCount 5 gives index -1 + 2 % 9 = 1; dayCount 12 gives -1
                                // + 9 % 9 = -1.
                                bodyBuffer.append(getCachedString(-1 + ((dayCount - 1) - 2) % 9));
                            }
                        }

                        text = bodyBuffer.toString();
                        break;
                    }
                    case 38:
                        text = getCachedString(202);
                        break;
                    case 39:
                        setOption(260, true);
                        text = getCachedString(260);
                        break;
                    case 42:
                        text = buildStatusText();
                        break;
                    case 43:
                        text = getMessageText();
                        break;
                    case 44:
                        text = getCachedString(201);
                        break;
                    case 46:
                        text = buttonHint;
                        break;
                    case 47:
                        text = isLoaded() ? closeParenText : buttonLabel4;
                        break;
                    case 48:
                        text = buttonLabel5;
                        break;
                    case 50:
                        text = getCachedString(190);
                        break;
                    case 56:
                        text = getCachedString(129 + helpTopic);
                        break;
                    case 59:
                        text = getCachedString(189);
                        break;
                    case 79:
                        text = reasonText;
                        break;
                    case 82:
                        text = getCachedString(69);
                        break;
                    case 84:
                        text = getCachedString(68);
                        break;
                    case 87:
                        text = getCachedString(67);
                        break;
                    case 90: {
                        String info = null;
                        if (frameCounter == 0) {
                            String version;
                            // Missing application properties fall back to "N/A" so the info
                            // message always has both values.
                            if ((version = readAppProperty("MIDlet-Version")) == null) {
                                version = "N/A";
                            }
                            String name;
                            if ((name = readAppProperty("MIDlet-Name")) == null) {
                                name = "N/A";
                            }
                            info = formatMessage(3, version, name, null, null, null, null, null, null);
                        }

                        textBuffer.setLength(0);
                        appendFormatted(textBuffer, frameCounter + 1, 3, getCachedString(frameCounter + 0));
                        if (frameCounter == 0) {
                            textBuffer.append(info);
                        } else {
                            textBuffer.append(getCachedString(3 + frameCounter));
                        }

                        text = textBuffer.toString();
                        break;
                    }
                    default:
                        text = null;
                }
            } else {
                text = getCachedString(textId + 225);
            }

            panel.setText(text);
        } else if (pageType == 2) {
            scrollMax = getCurrentLimit();
            // The saved position is clamped into range and written back. A limit of 0 leaves the
            // position at -1.
            if ((scrollPos = getCurrentValue()) >= scrollMax) {
                scrollPos = scrollMax - 1;
                setCurrentValue(scrollPos);
            }
        }

        showMenuCells();
        gameClock.reset();
        baseTime = gameClock.getTime();
        if (checkCondition(lookupCellCommand(67) & 0xFF)) {
            int duration;
            // The top 16 bits of field 1 give the time limit, read unsigned; 0 means no limit.
            // Example: baseTime 1000 with duration 3000 gives deadline 4000. If the check fails,
            // deadline keeps its earlier value.
            if ((duration = readPackedValue(0, currentScreen, 1) >>> 16) > 0) {
                deadline = baseTime + duration;
            } else {
                deadline = Integer.MAX_VALUE;
            }
        }

        enteringPage = false;
        // A full redraw is requested only when the page actually changed.
        markDirty(previous != page);
    }

    private static final boolean activateSlot(int index) {
        if (keySlotCells[index] != -128) {
            useSlot(index);
            // Pending key bits are cleared after a slot action runs.
            clearHeldKeys();
            return true;
        } else {
            return false;
        }
    }

    private static boolean triggerPending() {
        // A pendingAction of -1 means no action is pending.
        if (pendingAction != -1) {
            return handleAction(pendingAction);
        } else {
            return false;
        }
    }

    private static boolean handleAction(int cell) {
        // Cleared first, so a pending action is run at most once.
        pendingAction = -1;

        if (scrollMax > 0) {
            int oldPos = scrollPos;
            switch(currentScreen) {
                case 6:
                case 54:
                case 70:
                    scrollPos = moveSelection(scrollPos, scrollMax, true);
                    break;
                default:
                    break;
            }

            // The position is stored only when moveSelection changed it.
            if (scrollPos != oldPos) {
                markDirty(false);
                setCurrentValue(scrollPos);
            }
        }

        // A panel bound to this key consumes the input by advancing instead of running a command.
        if (currentPanel != null && currentPanel.getKey() == cell) {
            currentPanel.advance();
            updatePanelKey();
            return true;
        } else {
            int page = currentScreen;
            int cmd;
            // Command layout: the low byte decides whether the entry is selectable, bits 8-15 hold
            // an action, and the bits from 16 up hold the command (signed shift).
            if (!checkCondition((cmd = lookupCellCommand(cell)) & 0xFF)) {
                return false;
            } else {
                runAction(cmd >> 8 & 0xFF);
                // The command runs only if the action did not switch page.
                if (page == currentScreen) {
                    return runCommand(cmd >> 16);
                } else {
                    // The action opened a page by writing currentScreen (showBuyConfirmation,
                    // beginTransition).
                    followPageChange(page);
                    return true;
                }
            }
        }
    }

	private static final boolean runCommand(int code)
	{
		switch(code)
		{
			case 0:
			{
				return false;
			}
			case -3:
			{
				return true;
			}
			case -2:
			{
				code = stateSelections[currentScreen];
				code = menuItemCells[code];
				handleAction(code);
				return true;
			}
			case -1:
			{
				currentScreen = 0;
				hideAllMenuCells();
				exitApp();
				return true;
			}
			case -4:
			{
				code = links[currentScreen];
				enterPage(code, true);
				return true;
			}
			default:
			{
				// Codes from 95 up index the command table. Other positive codes open a page.
				if(code >= 95)
				{
					// Walk the command's entries until one whose condition holds
					code = readPackedValue(2, code - 95, 0);
					int entry = 0;
					
					do
					{
						// Each entry packs the condition in bits 0-7, the action in bits 8-15 and
						// the next command in bits 16 and up. A list must end with an entry whose
						// condition holds, or the walk reads past it.
						entry = readPackedValue(3, code++, 0);
					}
					while(!checkCondition(entry & 255));
					
					runAction((entry >> 8) & 255);
					// Chains to the next command. A next command of 0 stops the chain.
					runCommand(entry >>> 16);
					
					return true;
				}
				enterPage(code, false);
			}
		}
		return true;
	}
	
	private static final boolean checkCondition(int code)
	{
		boolean result = true;
		
		switch(code & 127)
		{
			case 1:
			{
				result = newFittingLevels > 1;
				break;
			}
			case 2:
			{
				result = newMode >= 0 ||
					   newBuildingCategory >= 0 ||
					   newInmateGroup >= 0 ||
					   newFittingLevels >= 0;
				break;
			}
			case 3:
			{
				result = newMode >= 0;
				break;
			}
			case 4:
			{
				result = languageCount > 1;
				break;
			}
			case 5:
			{
				result = instance.getCurrentValue() != languageIndex;
				break;
			}
			case 6:
			{
				result = true;
				break;
			}
			case 7:
			{
				result = loaded && splashDone;
				break;
			}
			case 8:
			{
				result = false;
				break;
			}
			case 9:
			{
				result = releaseCount > 0 || arrivalCount > 0;
				break;
			}
			case 10:
			{
				result = eventType >= 0;
				break;
			}
			case 11:
			{
				result = hasPending;
				break;
			}
			case 12:
			{
				result = difficulty == 0 && !hasSavedGame(difficulty);
				break;
			}
			case 13:
			{
				result = false;
				break;
			}
			case 14:
			{
				result = !isOptionSet(260) && lockIndex < 0;
				break;
			}
			case 15:
			{
				// This condition also plays track 0 every time it is evaluated.
				playSound(0);
				result = isOptionSet(8);
				break;
			}
			case 16:
			{
				result = true;
				break;
			}
			case 17:
			{
				result = hasSavedGame(difficulty);
				break;
			}
			case 18:
			{
				result = isModeComplete(difficulty);
				break;
			}
			case 19:
			{
				result = isSelectableTile();
				break;
			}
			case 20:
			{
				result = !isSelectableTile() && 
					   activeSide != playerSide && 
					   focusIndex >= 0;
				break;
			}
			case 21:
			{
				result = true;
				break;
			}
			case 22:
			{
				result = false;
				break;
			}
			case 23:
			{
				result = isLoaded();
				break;
			}
			case 24:
			{
				result = buttonLabel4 != null;
				break;
			}
			case 25:
			{
				result = isOptionSet(2);
				break;
			}
			case 26:
			{
				result = hasAvailableItem();
				break;
			}
			case 27:
			{
				// True when none of the four cells holds a value
				byte value;
				int position;

				position = 4;
				result = false;

				do
				{
					if(--position < 0) 
					{
						result = true;

						break;
					}

					value = rosterAt(rosterRow, position);
				}
				while(value < 0);

				break;
			}
			case 28:
			{
				result = focusIndex < 0 && 
					   selectionKind != 7 &&
					   chosenCell >= 1 && 
					   chosenCell <= 8;
				break;
			}
			case 29:
			{
				result = chosenOutcome < 0;
				break;
			}
			case 30:
			{
				String languageOptions;
				
				boolean usedDeviceLocale = false;
				
				if((languageOptions = instance.getAppProperty("Multi-Language-Options")) == null)
				{
					languageList = "en,de,es,fr,it";
				}
				else
				{
					String trimmedOptions = languageOptions.trim();
					int count = countTokens(trimmedOptions);
					int i = 0;
					
					StringBuffer tmp = new StringBuffer();
					
					while(i < count)
					{
						String value = splitCsvField(trimmedOptions, i++, ',');
						
						if(indexOfToken("en,de,es,fr,it", 
										value) != -1)
						{
							if(tmp.length() != 0)
							{
								tmp.append(",");
							}
							
							tmp.append(value);
						}
					}
					languageList = tmp.toString();
				}
				
				languageCount = countTokens(languageList);
				languageIndex = -1;
				
				if(languageCount == 1)
				{
					setLanguageIndex(0);
				}
				else
				{
					loadRecord("la");
					
					if(languageIndex < 0 || languageIndex >= languageCount)
					{
						usedDeviceLocale = true;
						
						selectDeviceLocale();
						
						if(languageIndex == -1)
						{
							setLanguageIndex(0);
						}
					}
					else
					{
						setLanguageIndex(languageIndex);
					}
				}
				
				// True only when no valid saved language was found and the device locale was
				// tried. As a side effect, this sets the active language.
				result = usedDeviceLocale;
				break;
			}
			case 31:
			{
				result = !isModeUnlocked(difficulty);
				break;
			}
			case 32:
			{
				result = isOptionSet(232);
				break;
			}
			case 33:
			{
				result = leftArrowShown;
				break;
			}
			case 34:
			{
				result = isMenuState(pickValue);
				break;
			}
			case 35:
			{
				result = saveNeeded;
				break;
			}
			case 36:
			{
				result = true;
				break;
			}
			case 37:
			{
				result = activeSide == playerSide && 
					   targetIndex >= firstMapObject &&
					   unitTypes[targetIndex] == 17;
				break;
			}
			case 38:
			{
				result = activeSide == playerSide && 
					   targetIndex >= firstMapObject &&
					   unitTypes[targetIndex] >= 11 && 
					   unitTypes[targetIndex] <= 16;
				break;
			}
			case 39:
			{
				result = activeSide == playerSide &&
					   targetIndex >= firstMapObject &&
					   unitTypes[targetIndex] >= 11 && 
					   unitTypes[targetIndex] <= 16;
				break;
			}
			case 40:
			{
				result = getSellBlockMessage() < 0;
				break;
			}
			case 41:
			{
				result = !hasUnitInHand();
				break;
			}
			case 42:
			{
				result = (byte)findListedBuilding(frameCounter) != activeSide;
				break;
			}
			case 43:
			{
				result = getBuyBlockMessage() < 0;
				break;
			}
			case 44:
			{
				result = difficulty > 0 && 
					   focusIndex < 0 && 
					   activeSide != playerSide && 
					   chosenCell == 0 && 
					   countDestinations() > 1;
				break;
			}
			case 45:
			{
				int slot = findListedBuilding(frameCounter);
				
				result = !hasUnitInHand() ||
					   (slot != activeSide);
				break;
			}
			case 46:
			{
				result = false;
				break;
			}
			case 47:
			{
				result = true;
				break;
			}
			case 48:
			{
				result = demoMode;
				break;
			}
			case 49:
			{
				result = demoMode;
				break;
			}
			case 50:
			{
				result = isMenuState(checkpoint);
				break;
			}
			case 51:
			{
				result = optionFlag;
				break;
			}
			case 52:
			{
				result = isMenuState(checkValue);
				break;
			}
			case 53:
			{
				result = instance.stateSelections[currentScreen] == 0;
				break;
			}
			case 90:
			{
				// Pick up: an inmate or guard chosen inside a building, with nothing in hand.
				result = focusIndex < 0 &&
					   activeSide != playerSide &&
					   targetIndex >= 0 &&
					   targetIndex < firstMapObject;
				break;
			}
			case 91:
			{
				// Go to (44), or move the inmate in hand to another building.
				result = checkCondition(44) ||
					   difficulty > 0 &&
					   focusIndex >= 0 &&
					   focusIndex < firstGuard &&
					   countDestinations() > 0;
				break;
			}
		}
		
		// Codes above 127 test the negated condition
		if(code > 127)
		{
			return !result;
		}
		
		return result;
	}
	
	private static void updatePanelKey()
	{
		int value;
		
		if(currentPanel != null)
		{
			value = currentPanel.getSelectedItem();
			
			// -128 means no selection. Selecting nothing triggers a full board check instead of a
			// mark.
			if(markedPanelCell != value)
			{
				hideMenuCell(keySlotCells[0]);
				hideMenuCell(keySlotCells[5]);
				
				if(value != -128)
				{
					markedPanelCell = value;
					showMenuCell(value);
				}
				else
				{
					markedPanelCell = -128;
					updateMenuCells();
				}
				
				markDirty(true);
			}
		}
	}
	
	static final void updateMenuCells()
	{
		// The marks are rebuilt only when a listed cell's condition disagrees with whether it is
		// marked. While enteringPage is set, nothing is checked.
		if(!enteringPage)
		{
			byte[] levelMap = pageCellMasks[currentScreen];
			
			loop:
			{
				// Nine rows of eight bits give cells 0-71, with cell = row * 8 + bit. For example,
				// row 2 bit 3 is cell 19.
				for(int row = 0, mask; row < 9; row++)
				{
					mask = levelMap[row];
					
					for(int bit = 0, cell = row << 3; bit < 8; bit++, cell++)
					{
						if((mask & (1 << bit)) != 0)
						{
							if(checkCondition(lookupCellCommand(cell) & 255))
							{
								if(!isMenuCellShown(cell))
								{
									break loop;
								}
							}
							else if(isMenuCellShown(cell))
							{
								break loop;
							}
						}
					}
				}
				
				return;
			}
			
			hideAllMenuCells();
			showMenuCells();
			markDirty(true);
		}
	}
	
	private static final int lookupCellCommand(int cell)
	{
		// State is in the low 16 bits and cell in the high bits. For example, state 3 and cell 19
		// give 19 << 16 | 3 = 1245187.
		int key = currentScreen | (cell << 16);
		int index = -1;
		
		for(int j = 0, limit = chunkRowCounts[4] & 65535; j < limit; j++) 
		{
			if(readPackedValue(4, j, 0) == key)
			{
				index = j;
				
				break;
			}
		}
		
		// A cell with no entry yields 0. checkCondition has no case 0, so such a cell always
		// counts as visible.
		return index == -1 ? 0 : readPackedValue(4, index, 1);
	}
	
	private static final void showMenuCells()
	{
		// The first pass (i = 1) fills the type-2 list, the second pass marks the single-slot
		// types.
		for(int i = 1; i >= 0; i--)
		{
			byte[] levelMap = pageCellMasks[currentScreen];
			
			for(int row = 0, mask; row < 9; row++)
			{
				mask = levelMap[row];
				
				for(int bit = 0, cell = row << 3; bit < 8; bit++, cell++)
				{
					if((mask & (1 << bit)) != 0)
					{
						boolean isBonus = readPackedValue(1, cell, 0) == 2;
						
						if(i != 0 && isBonus || i == 0 && !isBonus)
						{
							if(checkCondition(lookupCellCommand(cell) & 255))
							{
								showMenuCell(cell);
							}
						}	
					}
				}
			}
			
			if(i == 0)
			{
				// Forcing -128 first makes updatePanelKey see a change and re-mark the panel's
				// selection.
				markedPanelCell = -128;
				
				updatePanelKey();
				
				break;
			}
			
			int selected;
			
			// Clamps the saved list selection to the last listed entry. For example, five entries
			// and a saved 7 give 4.
			if((selected = stateSelections[currentScreen]) > 0)
			{
				if(selected > menuItemCount - 1)
				{
					stateSelections[currentScreen] = menuItemCount - 1;
				}
			}
		}
	}
	
	/**
	 * Type-2 cells are appended to a growing list, with no duplicate check. Every other type holds
	 * one cell per slot and replaces the old one.
	 */
	private static void showMenuCell(int cell)
	{
		int type = readPackedValue(1, cell, 0);
		
		if(type == 2)
		{
			menuItemCells[menuItemCount++] = cell;
		}
		else
		{
			keySlotCells[type] = cell;
		}
	}
	
	/**
	 * Ignores the -128 sentinel. For type 2, only the first matching list entry is removed and the
	 * tail shifts down.
	 */
	private static void hideMenuCell(int cell)
	{
		if(cell == -128)
		{
			return;
		}
		
		int type = readPackedValue(1, cell, 0);
		
		if(type == 2)
		{
			for(int i = 0; i < menuItemCount; i++)
			{
				if(menuItemCells[i] == cell)
				{
					System.arraycopy(menuItemCells, 
									 i + 1, 
									 menuItemCells, 
									 i, 
									 menuItemCells.length - (i + 1));
					menuItemCount--;
					break;
				}
			}
		}
		else
		{
			keySlotCells[type] = -128;
		}
	}
	
	private static final boolean isMenuCellShown(int cell)
	{
		int type = readPackedValue(1, cell, 0);
		
		if(type == 2)
		{
			for(int i = 0; i < menuItemCount; i++)
			{
				if(menuItemCells[i] == cell)
				{
					return true;
				}
			}
		}
		else
		{
			if(keySlotCells[type] == cell)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * -128 marks an empty slot in keySlotCells.
	 */
	private static final void hideAllMenuCells()
	{
		menuItemCount = 0;
		
		for(int i = 0; i < keySlotCells.length; i++)
		{
			keySlotCells[i] = -128;
		}
	}
	
	private static void openPlatformUrl()
	{
		if(pendingUrl != null)
		{
			// Any exception from the platform request is discarded. A null pendingUrl does
			// nothing.
			try
			{
				instance.platformRequest(pendingUrl);
			}
			catch (Exception ex) {}
		}
	}
	
	// Advances the seed and returns a non-negative pseudo-random value
	private static int nextRandom()
	{
		// Operator precedence makes this (seed + 138805) XOR the constant.
		randomSeed = randomSeed + 138805 ^ 0x36728ae2;
		// Evaluates as (seed * multiplier + 11) masked to clear the sign bit, so the result is
		// never negative.
		return randomSeed * 612124363 + 11 & Integer.MAX_VALUE;
	}
	
	/**
	 * Steps the seed the same way as nextRandom without producing a value.
	 */
	private static void advanceRandom()
	{
		randomSeed = randomSeed + 138805 ^ 0x36728ae2;
	}
	
	private static void appendFormatted(StringBuffer buffer, int index, int total, String suffix)
	{
		// Nothing is written for a single item. Otherwise buffer is cleared and refilled.
		if(total <= 1)
		{
			return;
		}

		String text = formatMessage(161, intToString(index), intToString(total), null, null, null, null, null, null);

		buffer.setLength(0);
		buffer.append("{h}").append(text).append(" "); 

		if (suffix != null)
		{
			buffer.append(suffix).append('|').append('|');
		}
	}
	
	private static void setBuffer(String data)
	{
		textBuffer.setLength(0);
		textBuffer.append(data);
	}
	
	/**
	 * Builds the message in the shared textBuffer. Each call overwrites it, as does setBuffer, so
	 * callers must take the returned string before formatting again.
	 */
	private static String formatMessage(int code, String arg0, String arg1, String arg2, String arg3,
			 String arg4, String arg5, String arg6, String arg7)
	{
		textBuffer.setLength(0);
		textBuffer.append(getCachedString(code));

		if(arg0 != null)
		{
			replaceNumberedTokens(textBuffer, 0, arg0);
		}
		if(arg1 != null)
		{
			replaceNumberedTokens(textBuffer, 1, arg1);
		}
		if(arg2 != null)
		{
			replaceNumberedTokens(textBuffer, 2, arg2);
		}
		if(arg3 != null)
		{
			replaceNumberedTokens(textBuffer, 3, arg3);
		}
		if(arg4 != null)
		{
			replaceNumberedTokens(textBuffer, 4, arg4);
		}
		if(arg5 != null)
		{
			replaceNumberedTokens(textBuffer, 5, arg5);
		}
		return textBuffer.toString();
	}
	
	private static String intToString(int value)
	{
		bodyBuffer.setLength(0);
		bodyBuffer.append(value);
		return bodyBuffer.toString();
	}
	
	/**
	 * Zero and positive values get a plus sign, so 0 gives "+0" and -3 gives "-3".
	 */
	private static String signedIntToString(int value)
	{
		bodyBuffer.setLength(0);
		
		if(value >= 0)
		{
			bodyBuffer.append("+");
		}
		
		bodyBuffer.append(value);
		
		return bodyBuffer.toString();
	}
	
	private static int computeDirection(boolean tmp)
	{
		// Each game action is paired with its keypad digit code. Up is tested first, so it wins
		// when several keys are held.
		if(isActionHeld(Canvas.UP) || isKeyHeld(Canvas.KEY_NUM2))
		{
			return 1;
		}
		
		if(isActionHeld(Canvas.DOWN) || isKeyHeld(Canvas.KEY_NUM8))
		{
			return 4;
		}
				
		if(isActionHeld(Canvas.LEFT) || isKeyHeld(Canvas.KEY_NUM4))
		{
			return 8;
		}
		
		if(isActionHeld(Canvas.RIGHT) || isKeyHeld(Canvas.KEY_NUM6))
		{
			return 2;
		}
		
		return 0;
	}
	
	private static boolean isFireKey(int code)
	{
		return (toGameAction(code) == Canvas.FIRE || code == Canvas.KEY_NUM5);
	}
	
	private static void playMenuMusic()
	{
		playSound(0);
	}
	
	private static void resetScreenState()
	{
		playSound(0);
	}
	
	 private static void initDemoMode()
    {
	    boolean isLoaded = loadProperties("/demo-mode.txt");
	    
	    // On a failed load, pendingAction is set to 77 and demoMode keeps its previous value.
	    if(!isLoaded)
	    {
	    	pendingAction = 77;
	    	
	    	return;
	    }
	    
	    demoMode = "TRUE".equals(getProperty("DemoModeEnabled"));
	    
	    if(demoMode)
	    {
	    	// The property keys are suffixed with languageCode, for example "MenuItem-" followed
	    	// by languageCode.
	    	setBuffer("MenuItem-");
	    	textBuffer.append(languageCode);
	    	
	    	menuItemText = getProperty(textBuffer.toString());
	    	
	    	setBuffer("Url-");
	    	textBuffer.append(languageCode);
	    	
	    	menuItemUrl = getProperty(textBuffer.toString());
	    }
    }
    
    private static void toggleSound()
    {
    	saveNeeded = true;
    	
    	setVolumeEnabled(!isVolumeOn());
    	
    	markDirty(true);
    }
    
    private static void resetGameState()
    {
    	reportDay = 0;
    	dirtyFlags = 0;
    	hasShield = false;
    	
    	clearModeFlags();
    	resetSkyTime();
    	resetScores();
    	
    	resetUnlocks();
    	
    	dirtyFlag = false;
    }
    
    // A* search from the unit's cell to (destX, destY); returns 1 when the goal is reached,
    // 2 when only a partial path was traced and 0 on failure
    private static int findPath(int unit, int destX, int destY, boolean allowMarked)
	{
    	// Both lists are allocated once, with room for 256 nodes each.
    	if(openList == null)
    	{
    		openList = new long[256];
    		closedList = new long[256];
    	}
    	
    	openCount = 0;
    	closedCount = 0;
    	
		byte currentX = unitCol[unit];
		byte currentY = unitRow[unit];
		int worldX = unitX[unit];
		int worldY = unitY[unit];
		
		startX = currentX;
		startY = currentY;
		setIsoOrigin(currentX, currentY);
		projectFixed(projectedX, projectedY);
		
		// The first step from the start in this direction is the cheapest
		int i = directionMask(worldX - projectedX, worldY - projectedY);
		goalX = currentX + flagsToDx(i);
		goalY = currentY + flagsToDy(i);
		
		addNode(-1, currentX, currentY, currentX, currentY, destX, destY);
		
		int x;
		int y;
		boolean ret;
		
		do
		{
			int result = Integer.MAX_VALUE;
			int index = -1;
			// Scans from the newest node down and replaces only on a strictly lower cost, so ties
			// go to the most recently added node.
			for(int j = openCount - 1; j >= 0; j--)
			{
				int v = getNodeCost(openList, j);
				if(v < result)
				{
					result = v;
					index = j;
				}
			}

			if(index == -1)
			{
				return 0;
			}
			
			x = getNodeX(openList, index);
			y = getNodeY(openList, index);
						
			int closedIndex;
			// When the closed list is full, the search stops and traces a path to the last node it
			// closed.
			if(closedCount == 256)
			{
				closedIndex = -1;
			} 
			else
			{
				long v = openList[index];
				
				// Shifting the tail down keeps the open list packed and in insertion order, which
				// the tie rule above depends on.
				if(openCount > index + 1)
				{
					int min = index + 1;

					for(int j = 0, max = (openCount - index) - 1; j < max; )
					{
						openList[(min + j) - 1] = openList[min + j];
						j++;
					}
				}

				openCount--;
				closedList[closedCount] = v;
				
				closedIndex = ++closedCount - 1;
			}
			
			if(closedIndex == -1)
			{
				int last = closedCount - 1;
				
				if(tracePath(unit, getNodeX(closedList, last), getNodeY(closedList, last)))
				{
					return 2;
				}
				
				return 0;
			}
			
			// The node just closed is at closedIndex. A child costs at most 6 more than it (a turning step
			// of 5 and 1 more estimate), so the search stops before a total outgrows its 8 bits.
			if(getNodeCost(closedList, closedIndex) > 249)
			{
				if(tracePath(unit, x, y))
				{
					return 2;
				}
				
				return 0;
			}
			
			if(x == destX && y == destY)
			{
				if(tracePath(unit, x, y))
				{
					return 1;
				}
				
				return 0;
			}
			
			// Neighbours are tried in the order up, right, down, left. A false result means the
			// open list is full, which ends the loop and keeps a partial path.
			ret = tryStep(unit, closedIndex, x, y, x, y - 1, destX, destY, allowMarked);
			
			if(ret)
			{
				ret = tryStep(unit, closedIndex, x, y, x + 1, y, destX, destY, allowMarked);
			}
			
			if(ret)
			{
				ret = tryStep(unit, closedIndex, x, y, x, y + 1, destX, destY, allowMarked);
			}
			
			if(ret)
			{
				ret = tryStep(unit, closedIndex, x, y, x - 1, y, destX, destY, allowMarked);
			}
		}
		while(ret);

		tracePath(unit, x, y);
		
		return 2;
	}
    
    /**
     * Walks back from (x, y) to the unit's cell along the stored parent directions. It adds a
     * move at the end cell and wherever the direction changes, so the moves come out end first.
     * Returns false if a cell on the way is not in the closed list. When the end is the unit's own
     * cell, no moves are added.
     */
    private static final boolean tracePath(int unit, int x, int y)
    {
    	int currentX;
		int currentY;
		
		int index;
		int previousDir = -1;

		clearMoves(unit);
		currentX = unitCol[unit];
		currentY = unitRow[unit];
		
		while((x != currentX) || (y != currentY))
		{
			 if((index = findNodeIndex(closedList, closedCount, x, y)) < 0)
			 {
				 return false;
			 }
			 
			 int j = getNodeDir(closedList, index);
			 
			 if(previousDir < 0 || j != previousDir)
			 {
				 addMove(unit, (byte)x, (byte)y);
			 }
			 
			 previousDir = j;

			 x += flagsToDx(j);
			 y += flagsToDy(j);
		}
		
    	return true;
    }
    
    /**
     * Returns false only when a new node could not be added because the open list is full. Closed
     * or blocked cells are skipped and still return true.
     */
    private static final boolean tryStep(int unit, int parent, int parentX, int parentY, int x1, int y1, int destX, int destY, boolean allowMarked)
    {
		int index;

		if(findNodeIndex(closedList, closedCount, x1, y1) == -1) 
		{
			if(!isCellBlocked(unitSides[unit], x1, y1, unit, allowMarked))
			{
				if((index = findNodeIndex(openList, openCount, x1, y1)) == -1)
				{
					boolean added;
					
					added = addNode(parent, parentX, parentY, x1, y1, destX, destY);

					if(!added)
					{
						return false;
					}
				}
				else
				{
					// When an open node is reached more cheaply, its g, total and parent direction
					// are rewritten, but its estimate is kept from bits 4-11.
					int oldCost = getNodeG(openList, index);
					long dir = directionMask(parentX - x1, parentY - y1);
					// The step costs what addNode charges: 4, and 1 more when it turns.
					int newCost = getNodeG(closedList, parent) + (dir != getNodeDir(closedList, parent) ? 5 : 4);
	
					if(newCost < oldCost)
					{
						long h = (int)((openList[index] & 0xff0L) >> 4);
	
						openList[index] = (long)x1 << 36 | (long)y1 << 28 | newCost + h << 20 | newCost << 12 | h << 4 | dir;
					}
				}    			
			}
		}
		
		return true;
	}
    
    private static final boolean addNode(int closedIndex, int parentX, int parentY, int nodeX, int nodeY, int destX, int destY)
    {
		long stepCost;
		long dir;
		long g;
		long h;

		if(openCount == 256)
		{
			return false;
		}

		if((parentX == startX && parentY == startY) && 
			(nodeX == goalX && nodeY == goalY))
		{
			stepCost = 1;
		}
		else
		{
			stepCost = 4;
		}

		// The stored direction points from the node back to its parent, so an unchanged direction
		// means a straight continuation.
		int previousDir = closedIndex < 0 ? 0 : getNodeDir(closedList, closedIndex);
		
		// Turning costs one more
		if((dir = directionMask(parentX - nodeX, parentY - nodeY)) != previousDir)
		{
			stepCost++;
		}

		// The root node has g 0. A child costs its parent's g plus 1 for the first step from the
		// start towards goal, 4 for any other step, and 1 more when it turns.
		g = closedIndex == -1 ? 0 : getNodeG(closedList, closedIndex) + stepCost;

		h = abs(nodeX - destX) + abs(nodeY - destY);
		// Worked example: a node at (3,5) with g 6 and destination (7,2) gets h = 4 + 3 = 7 and
		// total cost 13. Each field has 8 bits, so g + h must stay below 256 or it spills into the
		// y field.
		openList[openCount] = (long)nodeX << 36 | (long)nodeY << 28 | g + h << 20 | g << 12 | h << 4 | dir;
		
		openCount++;
		
		return true;
	}
	
    /**
     * Searches from the newest entry down and returns -1 when no node has (x, y).
     */
    private static final int findNodeIndex(long[] nodes, int count, int x, int y)
    {
		int i = count - 1;
		
		while(i >= 0)
		{
			if(getNodeX(nodes, i) == x)
			{
				 if(getNodeY(nodes, i) == y)
				 {
					 break;
				 }
			}

			i--;
		}

		return i;
    }
    
    // Node layout: x in bits 36-43, y in 28-35, total cost in 20-27,
    // path cost in 12-19, estimate in 4-11, direction in 0-3
    private static final int getNodeX(long[] nodes, int index)
    {
    	return (int)((nodes[index] & 0xff000000000L) >> 36);
    }
    
    private static final int getNodeY(long[] nodes, int index)
    {
    	return (int)((nodes[index] & 0x0ff0000000L) >> 28);
    }
    
    private static final int getNodeCost(long[] nodes, int index)
    {
    	return (int)((nodes[index] & 0xff00000L) >> 20);
    }
    
    private static final int getNodeG(long[] nodes, int index)
    {
    	return (int)((nodes[index] & 0xff000L) >> 12);
    }
    
    private static final int getNodeDir(long[] nodes, int index)
    {
    	return (int)(nodes[index] & 0xfL);
    }
    
    private static int setUnlockedLevel(int level)
    {
    	// Clamps the new value to 0..maxUnlockLevel and returns the change. For example,
    	// unlockedLevel 5, maxUnlockLevel 8 and level 12 store 8 and return 3.
    	int old = unlockedLevel;
    	
		int val = unlockedLevel = clampInt(level, 0, maxUnlockLevel);
 	
    	return val - old;
    }
    
    private static int fittingIndex(int level, int kind)
    {
    	// Rows are 10 wide and kind is one-based. For example, (3, 2) gives 13.
    	return level + (kind - 1) * 10;
    }
    
    private static boolean isRiskGroupUnlocked(int group)
    {
        // Byte sign extension makes any group from 8 to 31 test bit 7.
        if((unlockedInmateKinds & (1 << group)) != 0)
		{
            return true;
        }
		else
		{
            return false;
        }
    }
    
    private static boolean isBuildingUnlocked(int category)
    {
        if((unlockedBuildings & (1 << category)) != 0)
		{
            return true;
        }
		else
		{
            return false;
        }
    }
    
    private static boolean isFittingLocked(byte kind, int level)
    {
        // The byte argument kind is passed as the row and level as the column.
        if(fittingUnlockLevels[fittingIndex(level, kind)] > unlockedLevel)
		{
            return true;
        }
		else
		{
            return false;
        }
    }

/**
 * All game state is held in static fields, so every helper below is static and reads or changes
 * this shared state directly.
 */
   private static boolean isModeUnlocked(int mode) {
      return (unlockedModes & 1 << mode) != 0;
   }

   private static void resetUnlocks() {
      // Zeroes goalSteps[0..3], so goalSteps needs at least 4 entries.
      unlockedModes = 1;
      unlockedLevel = 0;
      unlockedBuildings = 1;
      unlockedInmateKinds = 1;

      for(int index = 4; --index >= 0; goalSteps[index] = 0) {
      }

   }

   /**
    * Moves bytes[0..last-1] up one place into bytes[1..last], and bytes[0] keeps its value. With
    * {1,2,3,4} and last 2 the result is {1,1,2,4}.
    */
   private static void shiftBytes(byte[] bytes, int start, int last) {
      for(last += 1; --last > 0; bytes[last] = bytes[last - 1]) {
      }

   }

   private static boolean isBitSet(int[] bits, int index, int mask) {
      return (bits[index] & mask) != 0;
   }

   /**
    * When track is set, changed[index] takes stamp only if the masked bit actually flips. Writing
    * the value it already has leaves the old stamp in place.
    */
   private static void setBitTracked(int[] bits, int index, int mask, boolean value, boolean track, int[] changed, int stamp) {
      if(track) {
         boolean wasSet = (bits[index] & mask) != 0;
         if(wasSet != value) {
            changed[index] = stamp;
         }
      }

      if(value) {
         bits[index] |= mask;
      } else {
         bits[index] &= ~mask;
      }

   }

   /**
    * Fills bytes[count-1] down to bytes[0]. A count of 0 or less writes nothing.
    */
   private static void fillBytes(byte[] bytes, int count, byte value) {
      while(true) {
         --count;
         if(count < 0) {
            return;
         }

         bytes[count] = value;
      }
   }

   /**
    * Both bounds come from the same group and entry. When they are equal, randomMod is not called
    * and low is returned.
    */
   private static int randomInRange(int group, int entry, int lowIndex, int highIndex) {
      int low = readPackedValue(group, entry, lowIndex);
      int high = readPackedValue(group, entry, highIndex);
      int range = high - low;
      int extra = range == 0?0:randomMod(range);
      return low + extra;
   }

   /**
    * Splits value into 7 decimal digits, most significant first, so only 0..9999999 is shown in
    * full. Old digits are copied to previous.
    */
   private static void decodeDigits(byte[] digits, byte[] previous, int[] changes, int reserved, int value) {
      boolean oldStarted = false;
      boolean newStarted = false;
      int divisor = 1000000;

      for(int pos = 0; pos < 7; ++pos) {
         byte oldDigit = digits[pos];
         byte newDigit = (byte)(value / divisor % 10);
         if(oldDigit > 0) {
            oldStarted = true;
         }

         if(newDigit > 0) {
            newStarted = true;
         }

         // Equal zero digits count as unchanged only if both numbers have or both lack a nonzero
         // digit at or before this position. Going from 5 to 105, the zero at the tens place
         // becomes an inner zero and is marked changed.
         if(oldDigit == newDigit && (oldDigit != 0 || newDigit != 0 || oldStarted == newStarted)) {
            changes[pos] = -1;
         } else {
            // The shift binds after the subtraction, so this is (7 - pos) * 2: pos 0 gives 14 and
            // pos 6 gives 2. Unchanged digits get -1.
            changes[pos] = 7 - pos << 1;
         }

         previous[pos] = oldDigit;
         digits[pos] = newDigit;
         divisor /= 10;
      }

   }

   /**
    * duration must not be 0, since it divides. The angle runs from 384 to 640 as time goes from 0
    * to duration and holds at 640 after that. With duration 200 and time 100, the angle is 384 +
    * 25600 / 200 = 512. The eased magnitude is halved before it is applied in the direction of to.
    */
   private static int easeInOut(int from, int to, int time, int duration) {
      int clamped = minInt(time, duration);
      int delta = to - from;
      int magnitude = abs(delta);
      int sign = sign(delta);
      int angle = 384 + (clamped << 8) / duration;
      int eased = sinScaled(angle, magnitude) + magnitude;
      return from + sign * eased / 2;
   }

   /**
    * Uses a fixed delta of -48 over a fixed span of 500. The angle runs from 384 to 512 and holds
    * at 512 for later times; time 250 gives 384 + 64 = 448. The result is negated and is not
    * halved.
    */
   private static int easeInSlide(int from, int to, int time, int duration) {
      byte delta = -48;
      int clamped = minInt(time, 500);
      int magnitude = abs(delta);
      int sign = sign(delta);
      int angle = 384 + (clamped << 7) / 500;
      int eased = sinScaled(angle, magnitude) + magnitude;
      return 0 + sign * eased;
   }

   /**
    * duration must not be 0. The angle runs from 0 to 128 as time goes from 0 to duration. The
    * result is from moved toward to by sinScaled of the full distance.
    */
   private static int easeOut(int from, int to, int time, int duration) {
      int clamped = minInt(time, duration);
      int delta = to - from;
      int angle = (clamped << 7) / duration;
      int eased = sinScaled(angle, abs(delta));
      int sign = sign(delta);
      return from + eased * sign;
   }

   private static void clearModeFlags() {
      playedModes = 0;
      completedModes = 0;
   }

   /**
    * Writes are ignored in demo mode. mode must be in 0..31, since Java int shifts use only the low
    * 5 bits and bit 32 would alias bit 0.
    */
   private static void setSavedGame(int mode, boolean value) {
      if(!demoMode) {
         if(value) {
            playedModes |= 1 << mode;
         } else {
            playedModes &= ~(1 << mode);
         }

      }
   }

   private static boolean hasSavedGame(int mode) {
      // Reads report false in demo mode whatever the stored bits are.
      return demoMode?false:(playedModes & 1 << mode) != 0;
   }

   private static void setModeComplete(int mode, boolean value) {
      if(!demoMode) {
         if(value) {
            completedModes |= 1 << mode;
         } else {
            completedModes &= ~(1 << mode);
         }

      }
   }

   private static boolean isModeComplete(int mode) {
      // True only when the same bit is set in both playedModes and completedModes, and never in demo mode.
      return !hasSavedGame(mode)?false:(completedModes & 1 << mode) != 0;
   }

   // Writes the game state into data from offset on and returns the offset after it.
   private static int writeRunningGame(byte[] data, int offset) {
      // In demo mode nothing is written and the offset comes back unchanged. The reader in demo
      // mode also consumes nothing, so both sides must see the same demoMode.
      if(demoMode) {
         return offset;
      } else {
         // 100075 tags a valid save block
         offset = writeInt(data, offset, 100075);
         offset = writeInt(data, offset, dataA);
         offset = writeInt(data, offset, idleDelay);
         offset = writeInt(data, offset, pickValue);
         offset = writeInt(data, offset, currentTick);
         offset = writeByte(data, offset, dayCount);
         offset = writeInt(data, offset, dayStartTick);
         offset = writeByte(data, offset, alertLevel);
         offset = writeByte(data, offset, counterC);
         offset = writeByte(data, offset, arrivalCount);
         offset = writeInt(data, offset, arrivalIncome);
         offset = writeByte(data, offset, releaseCount);
         offset = writeInt(data, offset, releaseIncome);
         offset = writeByte(data, offset, counterF);
         offset = writeInt(data, offset, counterG);
         offset = writeInt(data, offset, feeIncome);
         offset = writeInt(data, offset, counterQ);
         offset = writeInt(data, offset, counterR);
         offset = writeInt(data, offset, wageCosts);
         offset = writeInt(data, offset, foodCosts);
         offset = writeInt(data, offset, repairCosts);
         offset = writeInt(data, offset, dayStartMoney);
         offset = writeInt(data, offset, dayStartValue);
         offset = writeInt(data, offset, doorOffsetX);
         offset = writeInt(data, offset, doorOffsetY);

         int slot;
         int cell;
         // Slots are written from objectCount-1 down to 0. Each slot holds 81 grid bytes, then 10
         // cell records of 5 bytes and 3 ints (17 bytes each), then objectTypes, sideUnitIndex,
         // objectCol and objectRow. The objectHealth byte comes last because it sits in the loop's
         // update clause. That makes 81 + 170 + 4 + 1 = 256 bytes per slot.
         for(slot = objectCount; --slot >= 0; offset = writeByte(data, offset, objectHealth[slot])) {
            for(cell = 81; --cell >= 0; offset = writeByte(data, offset, grid[slot][cell])) {
            }

            cell = BOARD_SIZE;

            while(true) {
               --cell;
               if(cell < 0) {
                  break;
               }

               offset = writeByte(data, offset, cellKinds[slot][cell]);
               offset = writeByte(data, offset, cellCols[slot][cell]);
               offset = writeByte(data, offset, cellRows[slot][cell]);
               offset = writeByte(data, offset, cellStates[slot][cell]);
               offset = writeByte(data, offset, cellLinks[slot][cell]);
               offset = writeInt(data, offset, cellPosX[slot][cell]);
               offset = writeInt(data, offset, cellPosY[slot][cell]);
               offset = writeInt(data, offset, cellFlags[slot][cell]);
            }

            offset = writeByte(data, offset, objectTypes[slot]);
            offset = writeByte(data, offset, sideUnitIndex[slot]);
            offset = writeByte(data, offset, objectCol[slot]);
            offset = writeByte(data, offset, objectRow[slot]);
         }

         offset = writeByte(data, offset, itemA);
         offset = writeByte(data, offset, activeObject);
         offset = writeByte(data, offset, activeSide);
         offset = writeInt(data, offset, activeFlags);

         // Item records run from itemCount-1 down to 0. The detail part is present only when slot
         // <= lastGuard, and the extra part only when slot <= lastInmate. objectCount,
         // itemCount and both limits must hold the same values when the block is read back, or
         // every later field is read from the wrong offset.
         for(slot = itemCount; --slot >= 0; ) {
            offset = writeInt(data, offset, appearanceCodes[slot]);
            offset = writeByte(data, offset, unitTypes[slot]);
            offset = writeByte(data, offset, drawOrder[slot]);
            offset = writeInt(data, offset, unitX[slot]);
            offset = writeInt(data, offset, unitY[slot]);
            offset = writeInt(data, offset, unitScreenX[slot]);
            offset = writeInt(data, offset, unitScreenY[slot]);
            offset = writeByte(data, offset, unitCol[slot]);
            offset = writeByte(data, offset, unitRow[slot]);
            offset = writeByte(data, offset, unitCellSlots[slot]);
            offset = writeByte(data, offset, unitSides[slot]);
            if(slot <= lastGuard) {
               offset = writeInt(data, offset, unitVelocityX[slot]);
               offset = writeInt(data, offset, unitVelocityY[slot]);
               offset = writeInt(data, offset, unitFlagBits[slot]);
               offset = writeInt(data, offset, flagChangeTicks[slot]);
               offset = writeByte(data, offset, unitStates[slot]);
               offset = writeByte(data, offset, detailTypeB[slot]);
               offset = writeByte(data, offset, finalStates[slot]);
               offset = writeInt(data, offset, stateStartTicks[slot]);
               offset = writeInt(data, offset, detailDelayB[slot]);
               offset = writeInt(data, offset, detailDelayC[slot]);
               offset = writeInt(data, offset, stepTargetX[slot]);
               offset = writeInt(data, offset, stepTargetY[slot]);
               offset = writeByte(data, offset, pathStepCounts[slot]);

               int frame;
               // For each frame from 15 down to 0, the pathStepCols byte is written before the
               // pathStepRows byte, because the B write sits in the update clause. The reader
               // keeps the same A-then-B order.
               for(frame = 16; --frame >= 0; offset = writeByte(data, offset, pathStepRows[slot][frame])) {
                  offset = writeByte(data, offset, pathStepCols[slot][frame]);
               }

               offset = writeInt(data, offset, bubbleIcons[slot]);
               offset = writeInt(data, offset, bubbleStart[slot]);
               offset = writeInt(data, offset, detailPosC[slot]);
               offset = writeByte(data, offset, linkedUnit[slot]);
            }

            if(slot <= lastInmate) {
               offset = writeByte(data, offset, inmateProfiles[slot]);
               offset = writeByte(data, offset, traitRow[slot]);
               // The percentOf result is stored in one byte, and the reader multiplies it by 100
               // on load.
               offset = writeByte(data, offset, percentOf(angerScores, slot));
               offset = writeByte(data, offset, percentOf(tirednessScores, slot));
               offset = writeByte(data, offset, percentOf(foodScores, slot));
               offset = writeByte(data, offset, extraC[slot]);
               offset = writeByte(data, offset, trait0[slot]);
               offset = writeByte(data, offset, trait1[slot]);
               offset = writeByte(data, offset, trait2[slot]);
               offset = writeByte(data, offset, trait3[slot]);
               offset = writeByte(data, offset, trait4[slot]);
               offset = writeByte(data, offset, extraI[slot]);
               offset = writeByte(data, offset, extraJ[slot]);
               offset = writeByte(data, offset, jailCell[slot]);
               offset = writeInt(data, offset, markerStart[slot]);
               offset = writeByte(data, offset, targetBuilding[slot]);
               offset = writeByte(data, offset, targetCell[slot]);
            }
         }

         return offset;
      }
   }

   // Reads the state written by writeRunningGame; falls back to defaults when the block tag does not match.
   private static int readRunningGame(byte[] data, int offset) {
      if(demoMode) {
         resetRunningGame();
         return offset;
      } else {
         int tag = readInt(data, offset);
         offset += 4;
         // On a tag mismatch only the 4 tag bytes are consumed, and the returned offset points
         // just past them.
         if(tag != 100075) {
            resetRunningGame();
            return offset;
         } else {
            dataA = readInt(data, offset);
            offset += 4;
            idleDelay = readInt(data, offset);
            offset += 4;
            pickValue = readInt(data, offset);
            offset += 4;
            currentTick = readInt(data, offset);
            offset += 4;
            // Single-byte fields come back as signed Java bytes, so only values in -128..127
            // survive a save and load unchanged.
            dayCount = data[offset++];
            dayStartTick = readInt(data, offset);
            offset += 4;
            alertLevel = data[offset++];
            counterC = data[offset++];
            arrivalCount = data[offset++];
            arrivalIncome = readInt(data, offset);
            offset += 4;
            releaseCount = data[offset++];
            releaseIncome = readInt(data, offset);
            offset += 4;
            counterF = data[offset++];
            counterG = readInt(data, offset);
            offset += 4;
            feeIncome = readInt(data, offset);
            offset += 4;
            counterQ = readInt(data, offset);
            offset += 4;
            counterR = readInt(data, offset);
            offset += 4;
            wageCosts = readInt(data, offset);
            offset += 4;
            foodCosts = readInt(data, offset);
            offset += 4;
            repairCosts = readInt(data, offset);
            offset += 4;
            dayStartMoney = readInt(data, offset);
            offset += 4;
            dayStartValue = readInt(data, offset);
            offset += 4;
            doorOffsetX = readInt(data, offset);
            offset += 4;
            doorOffsetY = readInt(data, offset);
            offset += 4;

            int slot;
            int cell;
            for(slot = objectCount; --slot >= 0; objectHealth[slot] = data[offset++]) {
               for(cell = 81; --cell >= 0; grid[slot][cell] = data[offset++]) {
               }

               cell = BOARD_SIZE;

               while(true) {
                  --cell;
                  if(cell < 0) {
                     break;
                  }

                  cellKinds[slot][cell] = data[offset++];
                  cellCols[slot][cell] = data[offset++];
                  cellRows[slot][cell] = data[offset++];
                  cellStates[slot][cell] = data[offset++];
                  cellLinks[slot][cell] = data[offset++];
                  cellPosX[slot][cell] = readInt(data, offset);
                  offset += 4;
                  cellPosY[slot][cell] = readInt(data, offset);
                  offset += 4;
                  cellFlags[slot][cell] = readInt(data, offset);
                  offset += 4;
               }

               objectTypes[slot] = data[offset++];
               sideUnitIndex[slot] = data[offset++];
               // The label is not in the block. It is rebuilt by buildBuildingName after objectTypes
               // and sideUnitIndex for this slot have been read.
               objectNames[slot] = buildBuildingName(slot);
               objectCol[slot] = data[offset++];
               objectRow[slot] = data[offset++];
            }

            itemA = data[offset++];
            activeObject = data[offset++];
            activeSide = data[offset++];
            activeFlags = readInt(data, offset);
            offset += 4;

            for(slot = itemCount; --slot >= 0; ) {
               appearanceCodes[slot] = readInt(data, offset);
               offset += 4;
               unitTypes[slot] = data[offset++];
               drawOrder[slot] = data[offset++];
               unitX[slot] = readInt(data, offset);
               offset += 4;
               unitY[slot] = readInt(data, offset);
               offset += 4;
               unitScreenX[slot] = readInt(data, offset);
               offset += 4;
               unitScreenY[slot] = readInt(data, offset);
               offset += 4;
               unitCol[slot] = data[offset++];
               unitRow[slot] = data[offset++];
               unitCellSlots[slot] = data[offset++];
               // The stored unitSides byte is passed to setUnitBuilding instead of being assigned to
               // unitSides directly.
               setUnitBuilding(slot, data[offset++]);
               if(slot <= lastGuard) {
                  unitVelocityX[slot] = readInt(data, offset);
                  offset += 4;
                  unitVelocityY[slot] = readInt(data, offset);
                  offset += 4;
                  unitFlagBits[slot] = readInt(data, offset);
                  offset += 4;
                  flagChangeTicks[slot] = readInt(data, offset);
                  offset += 4;
                  unitStates[slot] = data[offset++];
                  detailTypeB[slot] = data[offset++];
                  byte flag = data[offset++];
                  finalStates[slot] = flag;
                  stateStartTicks[slot] = readInt(data, offset);
                  offset += 4;
                  detailDelayB[slot] = readInt(data, offset);
                  offset += 4;
                  detailDelayC[slot] = readInt(data, offset);
                  offset += 4;
                  stepTargetX[slot] = readInt(data, offset);
                  offset += 4;
                  stepTargetY[slot] = readInt(data, offset);
                  offset += 4;
                  pathStepCounts[slot] = data[offset++];

                  for(cell = 16; --cell >= 0; pathStepRows[slot][cell] = data[offset++]) {
                     pathStepCols[slot][cell] = data[offset++];
                  }

                  bubbleIcons[slot] = readInt(data, offset);
                  offset += 4;
                  bubbleStart[slot] = readInt(data, offset);
                  offset += 4;
                  detailPosC[slot] = readInt(data, offset);
                  offset += 4;
                  linkedUnit[slot] = data[offset++];
               }

               if(slot <= lastInmate) {
                  inmateProfiles[slot] = data[offset++];
                  traitRow[slot] = data[offset++];
                  // Each restored value is the stored byte times 100, so a stored 7 comes back as
                  // 700.
                  angerScores[slot] = data[offset++] * 100;
                  tirednessScores[slot] = data[offset++] * 100;
                  foodScores[slot] = data[offset++] * 100;
                  extraC[slot] = data[offset++];
                  trait0[slot] = data[offset++];
                  trait1[slot] = data[offset++];
                  trait2[slot] = data[offset++];
                  trait3[slot] = data[offset++];
                  trait4[slot] = data[offset++];
                  extraI[slot] = data[offset++];
                  extraJ[slot] = data[offset++];
                  jailCell[slot] = data[offset++];
                  markerStart[slot] = readInt(data, offset);
                  offset += 4;
                  targetBuilding[slot] = data[offset++];
                  targetCell[slot] = data[offset++];
               }
            }

            return offset;
         }
      }
   }

   /**
    * Restores defaults and then clears the completedModes bit at index difficulty.
    */
   private static void resetRunningGame() {
      resetAll();
      setModeComplete(difficulty, false);
   }

   /**
    * Clears counters and per-slot data but leaves dataA, idleDelay and pickValue untouched.
    * Boards, then cells, then slots are cleared, each pass running from objectCount-1 down to 0.
    */
   private static void resetAll() {
      currentTick = 0;
      dayCount = 0;
      dayStartTick = 0;
      alertLevel = 0;
      counterC = 0;
      arrivalCount = 0;
      arrivalIncome = 0;
      releaseCount = 0;
      releaseIncome = 0;
      counterF = 0;
      counterG = 0;
      feeIncome = 0;
      counterQ = 0;
      counterR = 0;
      wageCosts = 0;
      foodCosts = 0;
      repairCosts = 0;
      dayStartMoney = 0;
      dayStartValue = 0;
      doorOffsetX = 0;
      doorOffsetY = 0;

      int slot;
      for(slot = objectCount; --slot >= 0; clearBoard(slot)) {
      }

      for(slot = objectCount; --slot >= 0; clearCells(slot)) {
      }

      for(slot = objectCount; --slot >= 0; clearObject(slot)) {
      }

      itemA = 0;
      // Difficulty 0 starts on defaultCell and any other difficulty starts on playerSide. The active
      // object (activeObject) is whichever was chosen.
      if(difficulty == 0) {
         activeSide = defaultCell;
      } else {
         activeSide = playerSide;
      }

      activeObject = activeSide;
      activeFlags = 0;
      resetUnits();
   }

   private static void resetSkyTime() {
      countdown2 = 512;
      // In state 9, skyPhase keeps its current value and only countdown2 is reset.
      if(currentScreen != 9) {
         skyPhase = 512;
      }

   }

   /**
    * Milliseconds on gameClock since the last startTimer call.
    */
   private static int elapsedTime() {
      return gameClock.getTime() - timerStart;
   }

   /**
    * Records the start time on gameClock and zeroes totalAvatars along with the new span.
    */
   private static void startTimer(int from, int to, int span) {
      timerFrom = from;
      timerTo = to;
      timerSpan = span;
      timerStart = gameClock.getTime();
      totalAvatars = 0;
   }

   // Sky gradient follows the animation time; later phases add stars, lightning and rain.
   private static void drawTitleBackground(Graphics g, boolean full) {
      int strike = 0;
      int boltX = 0;
      int boltY = 0;
      int time = skyPhase;
      int now = elapsedTime();
      int topColor;
      int bottomColor;
      // Blend weights run 0 to 255. The first two transitions double the phase offset, so time 192
      // is an even mix.
      if(time < 128) {
         topColor = 5490943;
         bottomColor = 9095677;
      } else if(time < 256) {
         topColor = blendColor(5490943, 12874515, time - 128 << 1);
         bottomColor = blendColor(9095677, 11314738, time - 128 << 1);
      } else if(time < 384) {
         topColor = 12874515;
         bottomColor = 11314738;
      } else if(time < 512) {
         topColor = blendColor(12874515, 335401, time - 384 << 1);
         bottomColor = blendColor(11314738, 867375, time - 384 << 1);
      } else if(time < 768) {
         topColor = blendColor(335401, 923684, time - 512);
         bottomColor = blendColor(867375, 400167, time - 512);
      } else {
         topColor = 923684;
         bottomColor = 400167;
         int stormLevel = time - 768 >> 1;
         randomSeed = (now >> 9) * 11003781;
         if(abs(sinScaled(nextRandom() >> 3 & 255, 512)) < stormLevel) {
            strike = now >> 1 & 127;
            int flash = (animationTick & 1) == 0 ? strike >> 1 : strike;
            topColor = blendColor(topColor, 2320265, flash << 1);
            bottomColor = blendColor(bottomColor, 1189944, flash << 1);
            boltX = nextRandom() >> 3 & 255;
            boltY = nextRandom() >> 3 & 255;
         }
      }

      int width = displayWidth;
      int height = displayHeight;
      int bands = maxInt(1, height / 6);
      int bandHeight = height / bands + 1;

      for(int band = 0; band <= bands; ++band) {
         // Bands are drawn height / (bands + 1) apart but are height / bands + 1 tall, so they
         // overlap and leave no gaps. For a height of 120 that is 21 bands of 7 pixels about 5.7
         // apart.
         int bandY = height * band / (bands + 1);
         g.setColor(blendColor(topColor, bottomColor, (band << 8) / bands));
         fillRect(g, 0, bandY, width, bandHeight);
      }

      if(time > 384 && time < 768) {
         int starAlpha;
         if(time > 704) {
            // Stars fade in over 384 to 512 and fade out over 704 to 768.
            starAlpha = clampInt(255 - (time - 704 << 2), 0, 255);
         } else if(time < 512) {
            starAlpha = clampInt(time - 384 << 1, 0, 255);
         } else {
            starAlpha = 255;
         }

         randomSeed = 212577482;
         // A 176 by 208 screen gets 26 stars.
         int starCount = displayWidth * displayHeight / 1400;
         int skyHeight = displayHeight * 5 >> 3;

         for(int star = 0; star < starCount; ++star) {
            int starX = nextRandom() % displayWidth;
            int starY = nextRandom() % skyHeight;
            int depth = (starY << 12) / displayHeight;
            // 1044480 is 255 times 4096, so this turns the star's height fraction into a 0 to 255
            // blend weight. A star at half height gets 127.
            int skyColor = blendColor(topColor, bottomColor, (int)((long)depth * 1044480 >> 12) >> 12);
            int alpha;
            if(starY < skyHeight - 64) {
               alpha = starAlpha;
            } else {
               // Stars fade over the last 64 pixels of the sky band, which is the top 5/8 of the
               // screen, and are gone by its bottom.
               int fade = clampInt(starY - (skyHeight - 64) << 2, 0, 255);
               alpha = starAlpha * (255 - fade) >> 8;
            }

            int colorA = (star & 3) != 0 ? 8947800 : 1203572;
            int colorB = (star & 3) != 0 ? 1203572 : 8528496;
            if((star & 1) == 0) {
               alpha >>= 1;
            }

            int phase = star + (now >> 4);
            if((star & 3) == 0) {
               phase <<= 1;
            }

            g.setColor(blendColor(skyColor, blendColor(colorA, colorB, abs(sinScaled(phase, 255))), alpha));
            fillRect(g, starX, starY, 1, 1);
         }
      }

      if(time < 512) {
         int spriteY = 24 + cosScaled(time >> 2, 83) - 83;
         drawFrame(g, 98, displayWidth / 3 - (time * 12 >> 8), spriteY);
         drawFrame(g, 97, (displayWidth << 1) / 3 + (time * 12 >> 8), spriteY);
         int sunColor = blendColor(16777215, 16739328, time >> 1);
         int sunX = (displayWidth >> 1) - 9 + (time * 12 >> 8);
         int sunY = displayHeight - 12 - sinScaled(128 - (time >> 2), displayHeight - 24);
         g.setColor(sunColor);
         fillDisc(g, sunX, sunY, 12, 12);
      }

      if(time > 384) {
         int moonY = time > 640 ? 24 : -40 + sinScaled(time - 384 >> 1, 64);
         drawSprite(g, 99, (displayWidth << 1) / 3 + ((time - 512) * 12 >> 7), moonY, 0);
      }

      if(time < 512) {
         drawSpriteCluster(sinScaled(128 - (time >> 2), 48) - 24, 48 + (time * 12 >> 7), 5, 10892520);
         drawSpriteCluster(displayWidth - sinScaled(128 - (time >> 2), 48) + 12, 60 + (time * 12 >> 7), 3, 11700170);
      }

      int sinceBolt = lastBoltTime > 0 ? now - lastBoltTime : -1;
      int boltStartX;
      // boltX up to 255 spans about half the width. Starts past the middle minus 24 are pushed 48
      // further right; at width 176, boltX 255 gives 87, moved to 135.
      if((boltStartX = boltX * displayWidth - 48 >> 9) > (displayWidth >> 1) - 24) {
         boltStartX += 48;
      }

      int boltTop = displayHeight / 2 - (boltY * displayHeight >> 10);
      if(strike > 32) {
         g.setColor(16777215);
         g.setColor(16777215);
         // A new bolt needs a strike phase above 32, an even coin, and at least 500 since the last
         // one. lastBoltTime at 0 means none yet, and sinceBolt of -1 lets it through.
         if(abs(nextRandom() & 1) == 0 && (sinceBolt > 500 || sinceBolt < 0)) {
            lastBoltTime = now;
            drawLightning(g, boltStartX, 0, nextRandom() % 24 - 12, displayHeight - boltTop - 12, 3, false);
            sinceBolt = 0;
            flashing = true;
         }
      }

      // sinceBolt was set to 0 by a bolt this frame, so the repeat draw only happens on later
      // frames within 250.
      if(sinceBolt < 250 && sinceBolt > 0 && time > 768 && flashing) {
         drawLightning(g, boltStartX, 0, nextRandom() % 24 - 12, displayHeight - boltTop - 12, 3, false);
      }

      drawFrame(g, 100, displayWidth >> 1, displayHeight);
      if(time > 600) {
         randomSeed = 15049851;
         int span = maxInt(displayWidth, displayHeight) + 48;
         // At time 856 this gives 20 rain streaks, each about 24 pixels plus up to 9 random.
         int drops = 40 * (time - 600) >> 9;
         g.setColor(3101801);

         for(int drop = 0; drop < drops; ++drop) {
            int seed;
            int dropY = (((seed = now / ((nextRandom() & 1) + 2) + (nextRandom() >> 3)) & 255) * span >> 8) - 24;
            int shift = ((nextRandom() >> 3) + (seed >> 8) * drop * 20) % span - (span >> 1);
            drawLine(g, dropY + shift, dropY, dropY + 24 + shift + (nextRandom() >> 2) % 10, dropY + 24 + (nextRandom() >> 2) % 10);
         }
      }

      markDirty(true);
   }

   // Jagged bolt made of short segments, optionally spawning side branches.
   private static void drawLightning(Graphics g, int x, int y, int drift, int length, int branches, boolean horizontal) {
      int lastBranch = -1;
      g.setColor(16777215);
      int step = 3;
      int segments = abs(length) / 3;
      if(length < 0) {
         step = -3;
      }

      // segments is the length over the step of 3, so driftStep spreads the drift evenly along the
      // bolt.
      int driftStep = drift / segments;
      int branchGap = segments / (branches + 1);
      int wander = 0;

      for(int segment = 0; segment < segments; ++segment) {
         int jitter = (nextRandom() >> 3) % 6 - 3;
         // lastBranch starts at -1, so the first branch comes at segment branchGap. For 60
         // segments and 3 branches, branches start at 15, 31 and 47.
         if(branches > 0 && segment - lastBranch > branchGap) {
            int branchLength = nextRandom() % 12 + 6;
            if((nextRandom() >> 4 & 255) > 128) {
               branchLength = -branchLength;
            }

            // Branches run across the parent bolt and get no branches of their own, so recursion
            // goes only one level deep.
            drawLightning(g, x, y, nextRandom() % 12, branchLength, 0, !horizontal);
            lastBranch = segment;
         }

         // A jitter is reversed by 12 once wander passes 6 either way, keeping the bolt near its
         // drift line.
         if(jitter > 0 && wander > 6) {
            jitter -= 12;
         }

         if(jitter < 0 && wander < -6) {
            jitter += 12;
         }

         wander += jitter;
         int across = jitter + driftStep;
         int nextX;
         int nextY;
         if(horizontal) {
            nextX = x + step;
            nextY = y + across;
         } else {
            nextX = x + across;
            nextY = y + step;
         }

         // Two dark lines one pixel to each side are drawn before the white core, so the core
         // stays on top.
         g.setColor(1203572);
         drawLine(g, x - 1, y, nextX - 1, nextY);
         drawLine(g, x + 1, y, nextX + 1, nextY);
         g.setColor(16777215);
         drawLine(g, x, y, nextX, nextY);
         x = nextX;
         y = nextY;
      }

   }

   private static void drawSpriteCluster(int x, int y, int count, int seed) {
      Graphics g = currentGraphics;
      randomSeed = seed;
      int now = elapsedTime();
      int frame = (now >> 8) % 5;

      for(int n = count; n > 0; --n) {
         drawSprite(g, 101, x + sinScaled((nextRandom() & 255) + (now >> 4), 12), y + (sinScaled((nextRandom() & 255) + (now >> 2), 3) - n * 12 / count), frame + n);
      }

   }

   private static int getCursorY() {
      // The 27-pixel lift applies only while targetIndex names a unit in range.
      return cursorScreenY - (targetIndex >= 0 && targetIndex <= lastGuard ? 27 : 0);
   }

   private static boolean hasUnitInHand() {
      return focusIndex >= 0;
   }

   // Each of the four directions gets the two edge vectors of its cone.
   private static void buildDirectionRays(int spread, long[] rays) {
      int dir = 4;
      while(--dir >= 0) {
         // Directions sit 128 angle units apart, so a turn is 512 units. A spread of 128 gives
         // direction 1 the edges 64 and 192. rays needs at least eight entries.
         int from = (dir << 7) - (spread >> 1);
         int to = from + spread;
         int fromX = cosScaled(from, 65536);
         int fromY = sinScaled(from, 65536);
         int toX = cosScaled(to, 65536);
         int toY = sinScaled(to, 65536);
         rays[dir << 1] = packLongPair(fromX, fromY);
         rays[(dir << 1) + 1] = packLongPair(toX, toY);
      }

   }

   private static boolean isPlainCellType(byte type) {
      // True for types 0 and 2 to 8. Type 1, types above 8 and negative types give false.
      return type != 0 && type != 2 && type != 5 && type != 6 && type != 7 && type != 3 && type != 4 && type != 8?false:true;
   }

   private static void selectInitialTarget() {
      int index;
      if(activeSide == playerSide) {
         // The scan starts three entries below objectCount and stops at the first non-negative slot.
         // If none is found, defaultCell is used.
         for(index = objectCount - 3; index >= 0 && sideUnitIndex[index] < 0; --index) {
            ;
         }

         if(index < 0 || sideUnitIndex[index] < 0 || index == playerSide) {
            index = defaultCell;
         }

         selectUnit(sideUnitIndex[index], sideUnitIndex[index]);
      } else {
         for(index = firstGuard; index <= lastGuard; ++index) {
            if(appearanceCodes[index] >= 0 && unitSides[index] == activeSide && !hasUnitFlag(index, 1024)) {
               break;
            }
         }

         // A loop that finds no live, unflagged unit of the side leaves index past lastGuard, and
         // nothing is selected.
         if(index < 0 || index > lastGuard) {
            index = -1;
         }

         if(index >= 0) {
            selectUnit(-1, index);
         }
      }

   }

   private static void setSelectionState(int focus, int item, int target, int command, int col, int row) {
      focusIndex = focus;
      targetIndex = target;
      selectionKind = (byte)command;
      cursorCellX = (byte)col;
      cursorCellY = (byte)row;
      chosenCell = (byte)item;
   }

   private static void setCursorPos(int x, int y) {
      cursorWorldX = x;
      cursorWorldY = y;
      projectShifted(cursorWorldX, cursorWorldY);
      cursorScreenX = projectedX;
      cursorScreenY = projectedY;
      int offsetY = getCursorY();
      // Both bounds are about half the gap between map and view width. For backBufferWidth 400 and viewWidth
      // 176 they come to -111 and 111. Taking the max with the low bound keeps the range from
      // inverting when the map is narrower than the view.
      int lowX = minInt(backBufferWidth - viewWidth >> 1, -((backBufferWidth >> 1) - (viewWidth >> 1)) + 1);
      int highX = maxInt(lowX, (backBufferWidth >> 1) - (viewWidth >> 1) - 1);
      projectedX = clampInt(cursorScreenX, lowX, highX);
      int lowY = minInt(backBufferHeight - viewHeight >> 1, -((backBufferHeight << 5) / 100 - (viewHeight >> 1)) + 1);
      int highY = maxInt(lowY, backBufferHeight * 45 / 100 - (viewHeight >> 1) - 1);
      projectedY = clampInt(offsetY, lowY, highY);
      // projectFixed overwrites projectedX and projectedY, so centerX and centerY get the reprojected
      // clamped point. cursorScreenX and cursorScreenY keep the unclamped values that getCursorY and
      // considerCandidate measure from.
      projectFixed(projectedX, projectedY);
      centerX = projectedX;
      centerY = projectedY;
   }

   // Picks the nearest unit or cell inside the cone of the given direction.
   private static boolean selectInDirection(long origin, int dir, long[] rays, int weightY, int weightX) {
      long rayA = rays[dir << 1];
      long rayB = rays[(dir << 1) + 1];
      bestIsUnit = false;
      bestIndex = -1;
      bestDist = 2147483647L;
      bestCostX = Integer.MAX_VALUE;
      bestCostY = Integer.MAX_VALUE;
      byte side = activeSide;
      if(side == playerSide) {
         for(int unit = firstMapObject; unit <= lastMapObject; ++unit) {
            if(appearanceCodes[unit] >= 0 && unitSides[unit] == side && (!heldUnitOnly || unit == focusIndex) && (unitTypes[unit] < 7 || unitTypes[unit] > 10)) {
               considerCandidate(true, origin, weightY, weightX, rayA, rayB, unit, unitScreenX[unit], unitScreenY[unit]);
            }
         }
      } else {
         if(unitsSelectable || heldUnitOnly) {
            // Units are offered 27 pixels higher, the same lift getCursorY applies when a unit
            // is targeted, so both sides of the distance use one reference.
            int unit = personCount;
            while(--unit >= 0) {
               if(!isUnselectable(side, unit)) {
                  considerCandidate(true, origin, weightY, weightX, rayA, rayB, unit, unitScreenX[unit], unitScreenY[unit] - 27);
               }
            }
         }

         int slot = BOARD_SIZE;
         while(--slot >= 0) {
            if(cellKinds[side][slot] != -1 && hasCellFlag(side, slot, 1)) {
               considerCandidate(false, origin, weightY, weightX, rayA, rayB, slot, cellPosX[side][slot], cellPosY[side][slot]);
            }
         }
      }

      if(bestIndex != -1) {
         if(bestIsUnit) {
            selectUnit(focusIndex, bestIndex);
         } else {
            selectFittingSlot(bestIndex);
         }

         return true;
      } else {
         return false;
      }
   }

   private static boolean isUnselectable(byte side, int unit) {
      // Returns false only for a live, unflagged unit of the side. While a card is locked it must
      // be the focus unit. In mode 2 it must be on the board, and in mode 1 it must be the focus
      // unit unless the focus is an enemy.
      if(appearanceCodes[unit] >= 0 && !hasUnitFlag(unit, 1024) && unitSides[unit] == side && (!heldUnitOnly || unit == focusIndex) && (actionMode != 2 || !isOffBoard(unit)) && (actionMode != 1 || unit == focusIndex || focusIndex >= firstGuard)) {
         return false;
      } else {
         return true;
      }
   }

   private static void considerCandidate(boolean fromUnits, long origin, int weightY, int weightX, long rayA, long rayB, int index, int x, int y) {
      long target = packLongPair(x, y);
      // A target counts only when it lies past ray A but not past ray B, that is, between the two
      // cone edges. The origin argument is used only for this test; distance is measured from
      // cursorScreenX and the offset Y.
      if(isPastRay(rayA, origin, target, 1) && !isPastRay(rayB, origin, target, 1)) {
         int offsetY = getCursorY();
         int dx = x - cursorScreenX;
         int dy = y - offsetY;
         long dist = dx * dx + dy * dy;
         int costX = abs(weightX * (x - cursorScreenX));
         int costY = abs(weightY * (y - offsetY));
         // The score is squared distance plus weighted offsets along each axis. The strict
         // less-than keeps the first candidate found on a tie. The starting sums fit in a long, so
         // the first match always wins.
         if(dist + costX + costY < bestDist + bestCostX + bestCostY) {
            bestIsUnit = fromUnits;
            bestIndex = index;
            bestDist = dist;
            bestCostX = costX;
            bestCostY = costY;
         }
      }

   }

   private static void selectFittingSlot(int slot) {
      byte side = activeSide;
      projectFixed(cellPosX[side][slot], cellPosY[side][slot]);
      setCursorPos(projectedX, projectedY);
      byte previous = chosenCell;
      chosenCell = (byte)slot;
      setSelectionState(focusIndex, slot, -1, cellKinds[side][slot], cellCols[side][slot], cellRows[side][slot]);
      // layoutChosenTabs runs only when the chosen slot actually changed.
      if(chosenCell != previous) {
         layoutChosenTabs();
      }

   }

   private static void selectUnit(int focus, int unit) {
      setCursorPos(unitX[unit], unitY[unit]);
      byte col = -1;
      byte row = -1;
      byte kind;
      // Kinds 7 to 16 take their cell from the path entry whose slot holds this unit. If no slot
      // matches, column and row stay -1.
      if((kind = unitTypes[unit]) >= 7 && kind <= 16) {
         int slot = objectCount;

         while(true) {
            --slot;
            if(slot < 0) {
               break;
            }

            if(sideUnitIndex[slot] == unit) {
               col = objectCol[slot];
               row = objectRow[slot];
               break;
            }
         }
      } else {
         col = unitCol[unit];
         row = unitRow[unit];
      }

      setSelectionState(focus, -1, unit, 7, col, row);
   }

   private static void setAnchor(int x, int y) {
      anchorX = x;
      anchorY = y;
      projectShifted(anchorX, anchorY);
      anchorScreenX = projectedX;
      anchorScreenY = projectedY;
   }

   private static void resetSelection() {
      markAllTargets();
      focusIndex = -1;
      actionMode = 0;
   }

   private static void updateMoveMode() {
      // An enemy focus gives mode 2 and any other focus gives mode 1. isUnselectable filters candidates
      // by this mode.
      if(focusIndex >= firstGuard) {
         actionMode = 2;
      } else {
         actionMode = 1;
      }

      markTargetsForHeld();
   }

   private static boolean isFighting(int unit) {
      return unitStates[unit] == 10;
   }

   private static boolean canMoveTo(int unit, byte col, byte row) {
      boolean result = false;
      byte side = unitSides[unit];
      // The second findPath runs only when the first does not return 1.
      if(side >= 0 && getCell(side, col, row) < 0 && !hasUnitHeadingTo(side, col, row, unit) && (findPath(unit, col, row, false) == 1 || findPath(unit, col, row, true) == 1)) {
         result = true;
      }

      return result;
   }

   private static void clearMoves(int unit) {
      // The decrement runs before each store, so indices 15 down to 0 of both frame arrays get
      // -128 and the loop stops after index 0.
      for(int step = 16; step > 0; pathStepRows[unit][step] = -128) {
         --step;
         pathStepCols[unit][step] = -128;
      }

      pathStepCounts[unit] = 0;
   }

   private static void addMove(int unit, byte col, byte row) {
      byte count = pathStepCounts[unit];
      pathStepCols[unit][count] = col;
      pathStepRows[unit][count] = row;
      ++pathStepCounts[unit];
   }

   private static void insertMove(int unit, byte col, byte row) {
      byte count = pathStepCounts[unit];
      if(count > 0) {
         // At most 15 entries move before index 0 is overwritten.
         int shift = minInt(count, 15);
         shiftBytes(pathStepCols[unit], 0, shift);
         shiftBytes(pathStepRows[unit], 0, shift);
      }

      pathStepCols[unit][0] = col;
      pathStepRows[unit][0] = row;
      ++pathStepCounts[unit];
   }

   private static void clearBoard(int side) {
      fillBytes(grid[side], 81, (byte)-1);
   }

   private static boolean isOutOfBounds(int col, int row) {
      boolean outside = false;
      if(col < 0 || row < 0 || col > 8 || row > 8) {
         outside = true;
      }

      return outside;
   }

   private static void setCell(int side, int value, byte col, byte row) {
      // Each side's grid is 9 by 9, row-major, so column 3 of row 2 is byte 21. There is no bounds
      // check here; callers must pass 0 to 8.
      grid[side][row * 9 + col] = (byte)value;
   }

   private static void clearCell(byte side, int col, int row) {
      grid[side][row * 9 + col] = -1;
   }

   private static byte getCell(byte side, int col, int row) {
      byte value = -1;
      // A negative side or a cell off the board reads as -1, the same as an empty cell.
      if(side >= 0 && !isOutOfBounds(col, row)) {
         value = grid[side][row * 9 + col];
      }

      return value;
   }

   private static int findItem(int col, int row) {
      int index = itemCount;

      // The scan goes from itemCount down and skips dead units. The highest live match wins; -1
      // means none.
      do {
         --index;
         if(index < 0) {
            return -1;
         }
      } while(appearanceCodes[index] < 0 || unitCol[index] != col || unitRow[index] != row);

      return index;
   }

   // Cells marked 126/127 are temporary markers on the board.
   private static void markCell(byte side, int col, int row, boolean set, boolean alternate) {
      if(!isOutOfBounds(col, row)) {
         if(set) {
            setCell(side, alternate ? 126 : 127, (byte)col, (byte)row);
         } else {
            byte value;
            // Clearing removes only the two marker values, so a real occupant of the cell is left
            // alone.
            if((value = getCell(side, col, row)) == 127 || value == 126) {
               clearCell(side, col, row);
            }
         }
      }

   }

   private static boolean isCellBlocked(byte side, int col, int row, int unit, boolean allowMarked) {
      byte value = getCell(side, col, row);
      // With allowMarked, marker 126 counts as free but 127 still blocks. A cell off the board
      // always blocks.
      if(allowMarked ? value < 0 || value == 126 : value < 0) {
         if(!isOutOfBounds(col, row) && !hasUnitHeadingTo(side, col, row, unit)) {
            return false;
         }
      }

      return true;
   }

   private static void setUnitWorldPosition(int unit, int x, int y) {
      projectShifted(x, y);
      placeUnit(unit, x, y, projectedX, projectedY);
   }


	/**
	 * unitX/unitY get the projected position and unitScreenX/unitScreenY the raw one.
	 */
	private static void setUnitPosition(int unit, int x, int y){
		projectFixed(x, y);
		placeUnit(unit, projectedX, projectedY, x, y);
	}

	private static void placeUnitOnCell(byte unit, int col, int row) {
	setIsoOrigin(col, row);
	setUnitPosition(unit, projectedX, projectedY);
	}

	private static void placeUnit(int unit, int x, int y, int screenX, int screenY) {
	projectScaled(screenX, screenY);
	byte col = (byte) projectedX;
	byte row = (byte) projectedY;

	// only cells inside the 9x9 board are tracked
	if (col >= 0 && row >= 0 && col < 9 && row < 9) {
		byte oldCol = unitCol[unit];
		byte oldRow = unitRow[unit];
		unitCol[unit] = col;
		unitRow[unit] = row;

		if (unit < firstMapObject) {
			byte type;
			// Only clears the old cell if this unit still owns it, so another unit's claim
			// survives the move.
			if (getCell(type = unitSides[unit], oldCol, oldRow) == unit) {
				clearCell(type, oldCol, oldRow);
			}

			// Claims the new cell only when it is empty; a unit sharing a cell leaves the first
			// owner in place.
			if (getCell(type, col, row) < 0) {
				setCell(type, unit, col, row);
			}
		}
	}

	// Positions are stored even when the cell falls outside the board.
	unitX[unit] = x;
	unitY[unit] = y;
	unitScreenX[unit] = screenX;
	unitScreenY[unit] = screenY;
	// The cursor follows the unit that is currently targeted.
	if (targetIndex == unit) {
		setCursorPos(x, y);
	}
	}

	private static boolean isOffBoard(int index) {
	return unitX[index] < 0 || unitY[index] < 0;
	}

	private static void advanceUnitPath(int index) {
	// pathStepCounts counts the remaining path steps and is consumed from the highest index down;
	// below zero the path is done, and the unit takes its pending final state from finalStates.
	pathStepCounts[index]--;
	byte step;
	if ((step = pathStepCounts[index]) < 0) {
	clearMoves(index);
	setUnitState(index, finalStates[index], true);
	return;
	}

	byte stepCol = pathStepCols[index][step];
	byte stepRow = pathStepRows[index][step];
	setIsoOrigin(stepCol, stepRow);
	projectFixed(AppTHQPrison.projectedX, AppTHQPrison.projectedY);
	int ux = unitX[index];
	int uy = unitY[index];
	int cx = AppTHQPrison.projectedX;
	int cy = AppTHQPrison.projectedY;

	// heading towards the next step, 512 units per full turn
	long packed;
	int angle;
	// A zero offset gives angle 0 without dividing; otherwise hi + absLo or absLo - hi is always
	// positive, so fixedDivide never sees zero.
	if ((packed = packLongPair(cx - ux, cy - uy)) == 0L) {
	angle = 0;
	} else {
	int hi = (int) (packed >> 32);
	int lo;
	int absLo = (lo = (int) packed) < 0 ? -lo : lo;
	int turn;
	if (hi >= 0) {
	turn = 64 - fixedAtan(fixedDivide(hi - absLo, hi + absLo));
	} else {
	turn = 192 - fixedAtan(fixedDivide(hi + absLo, absLo - hi));
	}
	// A negative low half mirrors the heading across the full 512-unit turn.
	if (lo < 0) {
	turn = 512 - turn;
	}

	angle = turn;
	}

	// Scales tickDelay by 70/60, so a tickDelay of 60 gives a speed of 70.
	int speed = tickDelay * 70 / 60;
	// Only player-side units slow down, to half speed, when their tiredness percentage is above 95.
	if (index < firstGuard && percentOf(tirednessScores, index) > 95) {
	speed = speed * 50 / 100;
	}

	unitVelocityX[index] = cosScaled(angle, speed);
	unitVelocityY[index] = sinScaled(angle, speed);
	// Keeps the screen target of this step.
	stepTargetX[index] = cx;
	stepTargetY[index] = cy;
	setUnitState(index, (byte) 1, true);
	}

	private static boolean hasUnitHeadingTo(int side, int col, int row, int exclude) {
	int unit = AppTHQPrison.personCount;

	while (--unit >= 0) {
	// Only live units of the same type whose first path step is (col, row) count.
	if (unitSides[unit] == side && unit != exclude && appearanceCodes[unit] >= 0 && isHeadingTo(unit, col, row)) {
	return true;
	}
	}

	return false;
	}

	private static boolean isHeadingTo(int unit, int col, int row) {
	byte firstCol;
	// -128 in the first step marks an empty path.
	if ((firstCol = pathStepCols[unit][0]) > -128 && firstCol == col && pathStepRows[unit][0] == row) {
	return true;
	} else {
	return false;
	}
	}

	private static void moveAndFinish(int unit, int viaCol, int viaRow, int destCol, int destRow) {
	clearMoves(unit);
	addMove(unit, (byte) destCol, (byte) destRow);
	addMove(unit, (byte) viaCol, (byte) viaRow);
	advanceUnitPath(unit);
	}

	private static void sendToFitting(int index) {
	byte side = unitSides[index];
	byte slot = targetCell[index];
	byte slotCol = cellCols[side][slot];
	byte slotRow = cellRows[side][slot];
	if (tryWalkTo(index, slotCol, slotRow, usingState(cellKinds[side][slot]))) {
		unitCellSlots[index] = slot;
		return;
	}

	// On failure the unit gains 250 attack score and heads for a free cell nearby with state 25.
	adjustScore(angerScores, index, 250);
	findCellNear(index, slotCol, slotRow, 1, 6, 1, 6, true);
	byte col = (byte) projectedX;
	byte row = (byte) projectedY;

	// A negative col or row means findCellNear found no cell.
	if (col >= 0 && row >= 0) {
		tryWalkTo(index, col, row, (byte) 25);
	}
	}

	private static boolean tryMoveUnit(int unit, boolean isGuard, int finalState) {
	byte x = unitCol[unit];
	byte y = unitRow[unit];
	int steps = findFreeCellNear(unitSides[unit], 40, x, y, isGuard);

	if (steps < 40 && canMoveTo(unit, (byte) projectedX, (byte) projectedY)) {
	// A negative target picks the same default final state as clearUnit.
	byte state = finalState >= 0 ? (byte) finalState : (isGuard ? (byte) 30 : (byte) 5);
	finalStates[unit] = state;
	advanceUnitPath(unit);
	return true;
	} else {
	return false;
	}
	}

	// picks random cells near (col, row) until a free one turns up or 40 tries are used
	private static int findFreeCellNear(byte side, int limit, int col, int row, boolean avoidFittings) {
	int count = 0;

	while (true) {
	// The result is always between 1 and 5, one step away from the board edge, for a column in
	// that range.
	byte nc = (byte) (1 + (col + 1 + randomMod(4)) % 5);
	byte nr = (byte) (1 + (row + 1 + randomMod(4)) % 5);
	AppTHQPrison.projectedX = clampInt(nc, 1, 5);
	AppTHQPrison.projectedY = clampInt(nr, 1, 5);
	int ex = AppTHQPrison.projectedX;
	int ey = AppTHQPrison.projectedY;
	// The 40th candidate is returned before it is checked, so a result of 40 means no cell was
	// found.
	if (++count >= 40) {
	return count;
	}

	if (avoidFittings) {
	int n = BOARD_SIZE;

	int found;
	while (true) {
	if (--n < 0) {
	found = 1;
	break;
	}

	byte slotKind;
	if ((slotKind = cellKinds[side][n]) != -1) {
	byte ox = cellCols[side][n];
	byte oy = cellRows[side][n];
	// With avoidFittings set, rejects the target cell of any action 1-4 and any cell within one of an
	// action-0 cell; -1 marks an unused action slot.
	if (slotKind == 1 || slotKind == 4 || slotKind == 2 || slotKind == 3) {
	if (ex != ox || ey != oy) {
	continue;
	}

	found = 0;
	break;
	}

	if (slotKind == 0 && abs(ex - ox) < 2 && abs(ey - oy) < 2) {
	found = 0;
	break;
	}
	}
	}

	if (found == 0) {
	continue;
	}
	}

	// Accepts only a cell with no owner that no live unit of the type is heading into.
	if (getCell(side, ex, ey) < 0 && !hasUnitHeadingTo(side, ex, ey, -1)) {
	break;
	}
	}

	return count;
	}

	private static void resetUnits() {
	int n = AppTHQPrison.itemCount;
	while (--n >= 0) {
	clearUnit(n);
	drawOrder[n] = (byte) n;
	}
	}

	private static void clearUnit(int index) {
	if (targetIndex == index || focusIndex == index) {
	setSelectionState(-1, -1, -1, -1, -1, -1);
	resetSelection();
	}

	// -1 marks the slot free for addToRoster and makes scans skip it.
	appearanceCodes[index] = -1;
	unitTypes[index] = -1;
	unitX[index] = 0;
	unitY[index] = 0;
	unitScreenX[index] = 0;
	unitScreenY[index] = 0;
	byte col = unitCol[index];
	byte row = unitRow[index];
	byte type;
	if ((type = unitSides[index]) >= 0 && getCell(type, col, row) == index) {
	clearCell(type, col, row);
	}

	unitRow[index] = 0;
	unitCol[index] = 0;
	unitCellSlots[index] = -1;
	setUnitBuilding(index, (byte) -1);
	// Player-side data exists only below firstGuard and path data only below firstMapObject.
	if (index < firstGuard) {
	inmateProfiles[index] = -1;
	traitRow[index] = -1;
	angerScores[index] = 0 * 100;
	tirednessScores[index] = 0 * 100;
	foodScores[index] = 0 * 100;
	extraC[index] = 0;
	trait0[index] = 0;
	trait1[index] = 0;
	trait2[index] = 0;
	trait3[index] = 0;
	trait4[index] = 0;
	extraI[index] = 0;
	extraJ[index] = 0;
	jailCell[index] = -1;
	}

	if (index < firstMapObject) {
	if (focusIndex == index) {
	focusIndex = -1;
	}

	unlinkSlot(index);
	unitVelocityX[index] = 0;
	unitVelocityY[index] = 0;
	unitFlagBits[index] = 0;
	flagChangeTicks[index] = 0;
	unitStates[index] = 5;
	detailTypeB[index] = 5;
	// Default final state: 30 for enemies, 5 for player-side units, matching tryMoveUnit.
	int flag = index >= firstGuard ? 30 : 5;
	finalStates[index] = (byte) flag;
	stateStartTicks[index] = 0;
	detailDelayB[index] = 0;
	detailDelayC[index] = 0;
	stepTargetX[index] = 0;
	stepTargetY[index] = 0;
	clearBubble(index);
	clearMoves(index);
	detailPosC[index] = -1;
	}
	}

	private static int createGuard(byte building, int x, int y) {
	int slot;
	if ((slot = allocSlot(building, (byte) 1, firstGuard, lastGuard, 0, 0, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, 0)) >= 0) {
	setUnitState(slot, (byte) 30, true);
	}

	return slot;
	}

	private static int allocUnit(byte building, byte unitType, int x, int y, int mode) {
	return allocSlot(building, unitType, firstMapObject, lastMapObject, x, y, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, mode);
	}

	private static int createRandomInmate(int profile, int presetValue) {
	int col = 1 + randomMod(5);
	int row = 1 + randomMod(5);
	// A presetValue of -1 means the value is interpolated.
	int extraCValue = presetValue != -1 ? presetValue : randomInRange(12, profile, 0, 1);
	int foodValue = randomInRange(12, profile, 5, 6);
	int angerValue = randomInRange(12, profile, 7, 8);
	int tirednessValue = randomInRange(12, profile, 9, 10);
	int extraIValue = randomInRange(12, profile, 11, 12);
	int extraJValue = randomInRange(12, profile, 13, 14);
	byte building = -1;

	found:
	{
	if (difficulty != 0) {
	int type = getObjectType(0);
	int fl = AppTHQPrison.objectCount;

	do {
	// With no objectTypes entry matching the category, building stays -1.
	if (--fl < 0) {
	break found;
	}
	} while (objectTypes[fl] != type);

	building = (byte) fl;
	} else {
	building = defaultCell;
	}
	}

	byte extraJByte = (byte) extraJValue;
	byte extraIByte = (byte) extraIValue;
	byte extraCByte = (byte) extraCValue;
	byte foodByte = (byte) foodValue;
	byte tirednessByte = (byte) tirednessValue;
	byte angerByte = (byte) angerValue;
	byte profileByte = (byte) profile;
	return allocSlot(building, (byte) 0, 0, lastInmate, col, row, profileByte, angerByte, tirednessByte, foodByte, extraCByte, extraIByte, extraJByte, 0);
	}

	// takes the first free slot in [lo, hi]; mode picks how (x, y) becomes a position
	private static final int allocSlot(byte building, byte unitType, int lo, int hi, int x, int y, byte profile, byte angerInit, byte tirednessInit, byte foodInit, byte extraCInit, byte extraIInit, byte extraJInit, int mode) {
	int found;
	int scan = lo;

	while (true) {
	if (scan > hi) {
	found = -1;
	break;
	}

	// A negative appearanceCodes marks a free slot; hi is inclusive.
	if (appearanceCodes[scan] < 0) {
	found = scan;
	break;
	}

	++scan;
	}

	int slot;
	if ((slot = found) < 0) {
	return -1;
	} else {
	clearUnit(slot);
	// Mode 1 is the isometric grid: with tileWidth 32 and tileHeight 16, cell (3, 1) maps to x =
	// 48 - 16 = 32, y = 24 + 8 = 32; mode 3 is one cell lower, and any other mode leaves the
	// registers as they were.
	if (mode == 0) {
	setIsoOrigin(x, y);
	} else if (mode == 1) {
	AppTHQPrison.projectedX = (x * tileWidth >> 1) - (y * tileWidth >> 1);
	AppTHQPrison.projectedY = (x * tileHeight >> 1) + (y * tileHeight >> 1);
	} else if (mode == 3) {
	AppTHQPrison.projectedX = (x * tileWidth >> 1) - (y * tileWidth >> 1);
	AppTHQPrison.projectedY = (x * tileHeight >> 1) + (y * tileHeight >> 1) + tileHeight;
	} else if (mode == 4) {
	setIsoOffsetLeft(x, y);
	}

	int ex = AppTHQPrison.projectedX;
	int ey = AppTHQPrison.projectedY;
	unitTypes[slot] = unitType;
	setUnitBuilding(slot, building);
	// low two bytes hold ids that are kept distinct between live units
	int code = randomMod(Integer.MAX_VALUE);
	if (slot < firstGuard && randomMod(100) < 85) {
	code &= -65536;
	// This slot was just cleared to -1, so pickFreeId never counts its own old id.
	code |= pickFreeId(true) | pickFreeId(false) << 8;
	}

	appearanceCodes[slot] = code;
	setUnitPosition(slot, ex, ey);
	unitCellSlots[slot] = -1;
	if (slot < firstGuard) {
	inmateProfiles[slot] = profile;
	traitRow[slot] = -1;
	// Scores are kept times 100, so an angerInit of 7 is stored as 700.
	angerScores[slot] = angerInit * 100;
	tirednessScores[slot] = tirednessInit * 100;
	foodScores[slot] = foodInit * 100;
	extraC[slot] = extraCInit;
	extraI[slot] = extraIInit;
	extraJ[slot] = extraJInit;
	jailCell[slot] = -1;
	markerStart[slot] = -1;
	targetBuilding[slot] = -1;
	targetCell[slot] = -1;
	setUnitFlag(slot, 256, randomMod(2) == 0, false);
	}

	if (slot < firstMapObject) {
	setUnitFlag(slot, 1, true, false);
	setUnitFlag(slot, 2, false, false);
	}

	return slot;
	}
	}

	// an id 0-13 that no live unit uses in the chosen byte, else a random one
	private static final int pickFreeId(boolean lowByte) {
	int seed = randomMod(Integer.MAX_VALUE);

	// Tries 15 offsets over the 14 ids 0-13; the first and last map to the same id.
	for (int i = 0; i <= 14; i++) {
	int candidate = (i + seed) % 14;
	int used = 0;
	int bound = AppTHQPrison.inmateCount;

	while (--bound >= 0) {
	int taken;
	if ((taken = appearanceCodes[bound]) >= 0 && (lowByte && (taken & 255) == candidate || !lowByte && (taken >> 8 & 255) == candidate)) {
	used = 1;
	}
	}

	if (used == 0) return candidate;
	}

	// The fallback can repeat an id that is already in use.
	return randomMod(255);
	}

	private static void setUnitTraits(int index, byte traitTableRow) {
	byte t0 = (byte) randomInRange(11, traitTableRow, 0, 1);
	byte t1 = (byte) randomInRange(11, traitTableRow, 2, 3);
	byte t2 = (byte) randomInRange(11, traitTableRow, 4, 5);
	byte t3 = (byte) randomInRange(11, traitTableRow, 6, 7);
	byte t4 = (byte) randomInRange(11, traitTableRow, 8, 9);
	traitRow[index] = traitTableRow;
	trait0[index] = t0;
	trait1[index] = t1;
	trait2[index] = t2;
	trait3[index] = t3;
	trait4[index] = t4;
	}

	private static void setUnitFlag(int index, int mask, boolean on, boolean stampChange) {
	setBitTracked(unitFlagBits, index, mask, on, stampChange, flagChangeTicks, currentTick);
	}

	private static boolean hasUnitFlag(int index, int mask) {
	return isBitSet(unitFlagBits, index, mask);
	}

	private static void faceLinkedUnit(int index) {
	byte target;
	// A negative linkedUnit means there is no unit to face.
	if ((target = linkedUnit[index]) >= 0) {
	setFacing(index, unitScreenX[target] < unitScreenX[index], true);
	}
	}

	private static boolean walkOutThroughDoor(int index, boolean warn, byte destination) {
	byte type = unitSides[index];
	byte targetCol = cellCols[type][0];
	byte targetRow = cellRows[type][0];
	if (canMoveTo(index, targetCol, targetRow)) {
	if (isOffBoard(index)) {
	byte cell;
	int step = (cell = unitCellSlots[index]) - 1;
	setUnitDir(index, (byte) step, cellCols[type][cell], cellRows[type][cell], false);
	boolean moved = false;
	if (unitStates[index] == 6) {
	moved = true;
	placeSlotPair(index, (byte) step, unitCol[index], unitRow[index], false);
	backBufferDirty = true;
	}

	setUnitState(index, moved ? (byte) 16 : (byte) 0, true);
	}

	// If the next step already lies in the target column, only the final step changes.
	if (pathStepCols[index][1] == targetCol) {
	pathStepCols[index][0] = targetCol;
	pathStepRows[index][0] = (byte) (targetRow + 2);
	} else {
	insertMove(index, targetCol, (byte) (targetRow + 2));
	}

	finalStates[index] = 3;
	// targetBuilding exists only below inmateCount; a negative destination leaves it as it was.
	if (index < inmateCount && destination >= 0) {
	targetBuilding[index] = destination;
	}

	if (warn) {
	setUnitFlag(index, 512, true, false);
	if (!isOptionSet(254)) {
	tryShowMessage(254, false, true, true, index, 152, unitSides[index], false, true);
	}
	}

	advanceUnitPath(index);
	return true;
	} else {
	return false;
	}
	}

	private static boolean startFight(int unitA, int unitB, boolean flag) {
	int first;
	int second;
	if (unitScreenX[unitA] < unitScreenX[unitB]) {
	if (!flag) {
	first = unitB;
	second = unitA;
	} else {
	first = unitA;
	second = unitB;
	}
	} else if (flag) {
	first = unitB;
	second = unitA;
	} else {
	first = unitA;
	second = unitB;
	}

	byte fx = unitCol[second];
	byte fy = unitRow[second];
	byte sx = unitCol[first];
	byte sy = unitRow[first];
	boolean moved = false;
	// The first unit goes to the diagonal neighbour of the second; if it is already there, it
	// switches state at once.
	int tx = flag ? fx - 1 : fx + 1;
	int ty = flag ? fy + 1 : fy - 1;
	if (sx == tx && sy == ty) {
	setUnitState(first, (byte) 10, true);
	moved = true;
	} else if (canMoveTo(first, (byte) tx, (byte) ty)) {
	finalStates[first] = 10;
	advanceUnitPath(first);
	moved = true;
	}

	if (moved) {
	setUnitState(second, (byte) 10, true);
	// Each unit gets event 16 with the opposite flag value.
	setUnitFlag(second, 16, !flag, false);
	setUnitFlag(first, 16, flag, false);
	}

	return moved;
	}

	private static void setUnitState(int index, byte state, boolean restartTimer) {
	byte type = unitSides[index];
	byte prev = unitStates[index];
	if (state == 10) {
	// Any live unit of the same type in [firstGuard, lastGuard] within one cell cancels state 10,
	// and unitStates stays unchanged.
	int k = AppTHQPrison.lastGuard;

	while (k >= firstGuard) {
	if (appearanceCodes[k] >= 0 && unitSides[k] == type) {
	byte ox = unitCol[k];
	byte oy = unitRow[k];
	byte nx = unitCol[index];
	byte ny = unitRow[index];
	if (abs(nx - ox) <= 1 && abs(ny - oy) <= 1) {
	return;
	}
	}

	--k;
	}

	if (!isOptionSet(238)) {
	tryShowMessage(238, false, activeSide != playerSide, true, index, -1, unitSides[index], false, true);
	}

	alertLevel = 1;
	} else if (state == 6) {
	updateSlotStatus(index, false);
	}

	// Leaving state 6 undoes the status change made when entering it.
	if (prev == 6 && state != 6) {
	updateSlotStatus(index, true);
	}

	unitStates[index] = state;
	if (restartTimer) {
	stateStartTicks[index] = currentTick;
	}

	// Entering or leaving states 7-9 on the targeted unit revalidates the board.
	if (index == targetIndex && (state == 8 || state == 7 || state == 9 || prev == 8 || prev == 7 || prev == 9)) {
	updateMenuCells();
	markDirty(true);
	}

	}

	private static void setFacing(int index, boolean left, boolean immediate) {
	setUnitFlag(index, 128, left, false);
	setLaggingFacing(index, left, immediate);
	}

	private static void setLaggingFacing(int index, boolean left, boolean immediate) {
	// Unless forced, event 256 is queued at most once per 15 ticks.
	if (immediate || currentTick - detailPosC[index] > 15) {
	setUnitFlag(index, 256, left, false);
	detailPosC[index] = currentTick;
	}

	}

	private static boolean tryWalkTo(int index, byte col, byte row, byte finalState) {
	if (canMoveTo(index, col, row)) {
	boolean moved = false;
	if (isOffBoard(index)) {
	byte step = (byte) (unitCellSlots[index] - 1);
	setUnitDir(index, step, unitCol[index], unitRow[index], false);
	if (unitStates[index] == 6) {
	moved = true;
	placeSlotPair(index, step, unitCol[index], unitRow[index], false);
	backBufferDirty = true;
	}
	}

	finalStates[index] = finalState;
	setUnitState(index, moved ? (byte) 16 : (byte) 0, true);
	return true;
	} else {
	return false;
	}
	}

	private static void setUnitDir(int index, byte step, int x, int y, boolean flag) {
	// Steps 0 and 1 offset the column by -2, and later steps offset the row.
	boolean side = step < 2;
	if (flag) {
	if (side) {
	// The index is cast to byte, so it must stay below 128.
	insertMove((byte) index, (byte) (x - 2), (byte) y);
	return;
	}

	insertMove((byte) index, (byte) x, (byte) (y - 2));
	} else {
	addMove((byte) index, unitCol[index], unitRow[index]);
	}

	}


    // -------------------------------------------------------------------------
    // Helper: place a slot adjacent to another using grid offsets
    // -------------------------------------------------------------------------
    private static void placeSlotPair(int slot, byte side, int refX, int refY,
            boolean invert) {
        boolean isOrtho = (side < 2);
        // Sides 0 and 1 step two columns left, the others two rows up. invert also moves one step
        // along the other axis.
        if (invert) {
            if (isOrtho) {
                placeUnitOnCell((byte) slot, (byte) (refX - 2), (byte) (refY - 1));
            } else {
                placeUnitOnCell((byte) slot, (byte) (refX - 1), (byte) (refY - 2));
            }
        } else if (isOrtho) {
            placeUnitOnCell((byte) slot, (byte) (refX - 2), (byte) refY);
        } else {
            placeUnitOnCell((byte) slot, (byte) refX, (byte) (refY - 2));
        }
    }

    private static void tallyInmate(int slot, boolean arrival,
            boolean isSelected) {
        // Only the first kind queues an event and updates lastArrivalIncome and stat 1. Both kinds
        // add to their own count and total.
        if (arrival) {
            queuePulseEffect(unitX[slot], unitY[slot], true, false);
        }
        byte profile = inmateProfiles[slot];
        int income = arrival ? readPackedValue(12, profile, 4)
                : readPackedValue(12, profile, 3);
        if (arrival) {
            arrivalCount++;
            arrivalIncome += income;
            lastArrivalIncome = income;
            setScoreValue(1, income);
        } else {
            releaseCount++;
            releaseIncome += income;
        }
    }

    private static byte percentOf(int[] set, int idx) {
        return (byte) (set[idx] / 100);
    }

    // -------------------------------------------------------------------------
    // Unit modifier system
    // -------------------------------------------------------------------------
    private static void adjustScore(int[] set, int idx, int delta) {
        if (idx < 0 || idx >= inmateCount) {
            return;
        }
        // While dayCount is below 2, positive changes to angerScores are halved, rounding down: +7
        // becomes +3.
        if (dayCount < 2 && delta > 0 && set == angerScores) {
            delta >>= 1;
        }
        int oldVal = set[idx];
        // Scores stay within 0..10000, so percentOf yields 0..100 and fits its byte.
        int newVal = clampInt(oldVal + delta, 0, 10000);
        set[idx] = newVal;

        // Each trigger is tested only while still locked. The conditions use the delta and the
        // clamped new value.
        if (!isOptionSet(237)) {
            tryShowMessage(237, false,
                    set == foodScores && delta < 0, true, idx, 155, unitSides[idx], true, false);
        }
        if (!isOptionSet(258)) {
            tryShowMessage(258, false,
                    set == foodScores && newVal == 0
                    && percentOf(angerScores, idx) > 0,
                    true, idx, 155, unitSides[idx], true, false);
        }
        if (!isOptionSet(259)) {
            tryShowMessage(259, false,
                    set == foodScores && delta > 0, true, idx, 155, unitSides[idx], false, true);
        }
    }

    private static void faceFitting(int slot, boolean flag) {
        byte cell = unitCellSlots[slot];
        // A negative unitCellSlots means the unit has no slot, and it is left unchanged.
        if (cell >= 0) {
            byte building = unitSides[slot];
            boolean faceLeft
                    = cellPosX[building][cell] < unitScreenX[slot];
            setFacing(slot, faceLeft, true);
        }
    }

    private static void unlinkSlot(int slot) {
        byte linked = linkedUnit[slot];
        if (linked >= 0) {
            // Both ends are cleared so neither slot still points at the other.
            linkedUnit[linked] = -1;
        }
        linkedUnit[slot] = -1;
    }

    private static boolean waitThenAct(int slot, int ticks, byte state) {
        // Acts once at least ticks ticks have passed since stateStartTicks was stamped, and
        // reports whether it acted.
        if (currentTick - stateStartTicks[slot] >= ticks) {
            setUnitState(slot, state, true);
            return true;
        }
        return false;
    }

    private static int idleTime(int slot, boolean extraArg) {
        setFacing(slot, unitScreenX[slot] > 0, true);
        return currentTick - stateStartTicks[slot];
    }

    private static int findFightOpponent(int slot, boolean dir, byte fromCol,
            byte fromRow) {
        // dir picks the diagonal: +1 column with -1 row, or -1 column with +1 row.
        int col = fromCol + (dir ? 1 : -1);
        byte id = getCell(unitSides[slot], col, fromRow + (dir ? -1 : 1));
        // Only a neighbour in state 10 whose 128 flag differs from this slot's counts; any other
        // case returns -1.
        if (id >= 0 && id <= personCount
                && unitStates[id] == 10
                && hasUnitFlag(id, 128) != hasUnitFlag(slot, 128)) {
            return id;
        }
        return -1;
    }

    private static void maybeWander(int slot, boolean flag, boolean fleeOnly) {
        // restless holds when tirednessScores reaches 100, or when flag is set and angerScores reaches
        // 100.
        boolean restless
                = percentOf(tirednessScores, slot) == 100
                || flag && percentOf(angerScores, slot) == 100;
        // Units stamped in the last 3 ticks never take the 5 path, even at 100. They move with -1
        // only once idle longer than idleDelay.
        if (!restless || currentTick - stateStartTicks[slot] <= 3) {
            if (currentTick - stateStartTicks[slot] > idleDelay) {
                tryMoveUnit(slot, false, -1);
            }
        } else {
            tryMoveUnit(slot, false, 5);
        }
    }

    private static void updateSlotStatus(int slot, boolean leaving) {
        byte ownerId = unitSides[slot];
        boolean hasFeature4 = fittingHasFeature(ownerId, 1 + jailCell[slot], 4);
        boolean hasFeature5 = fittingHasFeature(ownerId, 1 + jailCell[slot], 5);
        setUnitFlag(slot, 8192, hasFeature4, false);
        setUnitFlag(slot, 16384, hasFeature5, false);
        // The 4096 flag and the cooldown stamp change only near an obstacle or door; otherwise
        // they keep their old values.
        if (hasFeature4 || hasFeature5) {
            setUnitFlag(slot, 4096, leaving, false);
            markerStart[slot] = currentTick;
        }
    }

    private static void showBubble(int slot, int sprite, int frame,
            boolean replace, boolean delayed) {
        // An existing schedule is kept unless replace forces a replacement. delayed pushes the
        // time 10 ticks ahead.
        if (replace || bubbleStart[slot] < 0) {
            bubbleStart[slot] = currentTick + (delayed ? 10 : 0);
            // frame must be within 0..65535, or it spills into the sprite half. sprite 3 with frame 5 packs to
            // 196613.
            bubbleIcons[slot] = sprite << 16 | frame;
            lastBubbleUnit = slot;
        }
    }

    private static void clearBubble(int slot) {
        // -1 in both arrays marks no pending schedule, which showBubble checks through
        // bubbleStart.
        bubbleIcons[slot] = -1;
        bubbleStart[slot] = -1;
    }

    private static void stepIntakeRow(int direction) {
        if (direction == 0) {
            return;
        }
        rosterRow += direction;
        int idx = 4;
        while (--idx >= 0) {
            byte unit = rosterAt(rosterRow, idx);
            if (unit < 0) {
                continue;
            }
            // Flag 128 is set on units in even rows and cleared on units in odd rows.
            setUnitFlag(unit, 128, (rosterRow & 1) == 0, false);
        }
        setScoreValue(1, computeIntakeFee());
    }

    private static void stepTodayRow(int direction) {
        if (direction == 0) {
            return;
        }
        rosterRow += direction;
        int idx = 4;
        while (--idx >= 0) {
            byte unit = rosterAt(rosterRow, idx);
            if (unit < 0) {
                continue;
            }
            setUnitFlag(unit, 128, (rosterRow & 1) == 0, false);
        }
        // This does the same scan as stepIntakeRow but marks for redraw instead of recomputing
        // stat 1.
        markDirty(true);
    }

    private static byte rosterAt(int row, int place) {
        // The grid is row-major with 4 cells per row and 3 rows, so row must stay within 0..2 and place
        // within 0..3.
        return intakeRoster[(row << 2) + place];
    }

    private static void admitIntakeRow(int row) {
        int col = 0;
        int pos = 12;
        while (--pos >= 0) {
            byte unit = intakeRoster[pos];
            // -1 is a free cell and -2 a disabled one (see resetRoster). Neither holds a unit.
            if (unit == -1 || unit == -2) {
                continue;
            }
            int r = pos / 4;
            if (r == row) {
                setUnitFlag(unit, 1, false, false);
                // pos runs downward, so the unit in the highest column of the row gets 7, the next
                // one 6, and so on.
                placeUnitOnCell(unit, 6, 7 - col);
                tryMoveUnit(unit, false, -1);
                col++;
            } else {
                clearUnit(unit);
            }
        }
        // A negative rosterRow skips scoring.
        if (rosterRow >= 0) {
            int score = computeIntakeFee();
            addMoney(score);
            feeIncome += score;
        }
    }

    private static int indexOfMin(byte[] values) {
        int minIdx = 0;
        int minVal = Integer.MAX_VALUE;
        int pos = 5;
        while (--pos >= 0) {
            byte v = values[pos];
            // With strict < over a backward scan, ties go to the highest index. values needs at
            // least 5 entries.
            if (v < minVal) {
                minIdx = pos;
                minVal = v;
            }
        }
        return minIdx;
    }

    private static void resetRoster(int count) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                // Columns at or past count become -2, which addToRoster never fills, so count caps
                // the usable columns per row.
                intakeRoster[row * 4 + col]
                        = (byte) (col < count ? -1 : -2);
            }
        }
    }

    private static int addToRoster(int unit, int row, int profile, int presetValue) {
        int base = row << 2;
        int limit = base + 4 - 1;
        int found = -1;
        int pos = base;
        while (pos <= limit) {
            if (intakeRoster[pos] == -1) {
                found = pos;
                break;
            }
            pos++;
        }
        // A full row returns -1 before any unit is created.
        if (found < 0) {
            return -1;
        }
        // An unit of -1 asks for a new random unit. The id is stored as a byte, so it must fit
        // one.
        int id = (unit == -1)
                ? createRandomInmate(profile, presetValue) : unit;
        intakeRoster[found] = (byte) id;
        return id;
    }

    private static void defineTwoFeatureFitting(byte kind, byte level, int feature1,
            int feature2, int unlockLevel) {
        // The last argument lands in fittingUnlockLevels, and every optional field is -1.
        defineFitting(kind, level, feature1, feature2, -1, -1, -1, unlockLevel);
    }

    private static void defineThreeFeatureFitting(byte kind, byte level, int feature1,
            int feature2, int feature3,
            int unlockLevel) {
        defineFitting(kind, level, feature1, feature2, feature3, -1, -1, unlockLevel);
    }

    private static void defineFourFeatureFitting(byte kind, byte level, int feature1,
            int feature2, int feature3, int feature4, int unlockLevel) {
        defineFitting(kind, level, feature1, feature2, feature3, feature4, -1, unlockLevel);
    }

    private static void defineFitting(byte kind, byte level, int feature1,
            int feature2, int feature3,
            int feature4, int feature5, int unlockLevel) {
        int base = firstFeatureIndex(kind, level);
        // A 5-entry block holds feature1 at +4 down to feature5 at +0. Unused fields are -1, which hasFeature
        // and fittingCost skip. unlockLevel goes to fittingUnlockLevels instead, and maxUnlockLevel keeps the largest
        // value seen.
        fittingFeatures[base + 4] = (byte) feature1;
        fittingFeatures[base + 3] = (byte) feature2;
        fittingFeatures[base + 2] = (byte) feature3;
        fittingFeatures[base + 1] = (byte) feature4;
        fittingFeatures[base] = (byte) feature5;
        fittingUnlockLevels[fittingIndex(level, kind)] = (byte) unlockLevel;
        if (unlockLevel > maxUnlockLevel) {
            maxUnlockLevel = unlockLevel;
        }
    }

    private static int firstFeatureIndex(byte kind, int level) {
        // Each kind owns a block of 50 entries: 10 levels of 5 features. Kind 2, level 3 gives 50 +
        // 15 = 65. Kind 0 always gives a negative base, which hasFeature treats as no match.
        return (kind - 1) * 5 * 2 * 5 + level * 5;
    }

    // The fittings: kinds 1-4 (names 264-303) by level 0-9, each with its feature ids and, last, the
    // unlock level; a feature's price is its featurePrices entry.
    static {
        defineTwoFeatureFitting((byte) 1, (byte) 0, 6, 0, 0);
        defineThreeFeatureFitting((byte) 1, (byte) 1, 6, 0, 1, 0);
        defineThreeFeatureFitting((byte) 1, (byte) 2, 6, 1, 2, 1);
        defineFourFeatureFitting((byte) 1, (byte) 3, 7, 1, 2, 4, 2);
        defineTwoFeatureFitting((byte) 1, (byte) 4, 6, 3, 0);
        defineTwoFeatureFitting((byte) 1, (byte) 5, 3, 10, 1);
        defineFourFeatureFitting((byte) 1, (byte) 6, 7, 3, 10, 5, 3);
        defineThreeFeatureFitting((byte) 1, (byte) 7, 6, 1, 3, 1);
        defineFourFeatureFitting((byte) 1, (byte) 8, 8, 2, 3, 9, 2);
        defineFourFeatureFitting((byte) 1, (byte) 9, 8, 1, 10, 9, 3);
        defineTwoFeatureFitting((byte) 2, (byte) 0, 11, 12, 0);
        defineThreeFeatureFitting((byte) 2, (byte) 1, 11, 12, 13, 0);
        defineThreeFeatureFitting((byte) 2, (byte) 2, 12, 13, 14, 1);
        defineFourFeatureFitting((byte) 2, (byte) 3, 13, 14, 15, 16, 2);
        defineTwoFeatureFitting((byte) 2, (byte) 4, 11, 17, 0);
        defineTwoFeatureFitting((byte) 2, (byte) 5, 17, 18, 1);
        defineFourFeatureFitting((byte) 2, (byte) 6, 16, 17, 18, 19, 3);
        defineThreeFeatureFitting((byte) 2, (byte) 7, 12, 13, 17, 1);
        defineFourFeatureFitting((byte) 2, (byte) 8, 13, 14, 17, 18, 2);
        defineFourFeatureFitting((byte) 2, (byte) 9, 13, 17, 18, 19, 3);
        defineTwoFeatureFitting((byte) 3, (byte) 0, 20, 21, 0);
        defineThreeFeatureFitting((byte) 3, (byte) 1, 20, 21, 22, 0);
        defineThreeFeatureFitting((byte) 3, (byte) 2, 21, 22, 23, 1);
        defineFourFeatureFitting((byte) 3, (byte) 3, 22, 23, 24, 26, 2);
        defineTwoFeatureFitting((byte) 3, (byte) 4, 20, 24, 0);
        defineTwoFeatureFitting((byte) 3, (byte) 5, 24, 25, 1);
        defineFourFeatureFitting((byte) 3, (byte) 6, 23, 24, 25, 26, 3);
        defineThreeFeatureFitting((byte) 3, (byte) 7, 21, 22, 24, 1);
        defineFourFeatureFitting((byte) 3, (byte) 8, 22, 23, 24, 25, 2);
        defineFourFeatureFitting((byte) 3, (byte) 9, 22, 24, 25, 26, 3);
        defineTwoFeatureFitting((byte) 4, (byte) 0, 27, 28, 0);
        defineThreeFeatureFitting((byte) 4, (byte) 1, 27, 28, 29, 0);
        defineThreeFeatureFitting((byte) 4, (byte) 2, 28, 29, 30, 1);
        defineFourFeatureFitting((byte) 4, (byte) 3, 29, 30, 31, 32, 2);
        defineTwoFeatureFitting((byte) 4, (byte) 4, 27, 31, 0);
        defineTwoFeatureFitting((byte) 4, (byte) 5, 30, 31, 1);
        defineFourFeatureFitting((byte) 4, (byte) 6, 27, 30, 31, 32, 3);
        defineThreeFeatureFitting((byte) 4, (byte) 7, 28, 29, 31, 1);
        defineFourFeatureFitting((byte) 4, (byte) 8, 28, 30, 31, 32, 2);
        defineFourFeatureFitting((byte) 4, (byte) 9, 29, 31, 32, 30, 3);
        featurePrices = new short[] {50, 150, 300, 250, 600, 700, 0, 200, 400, 300, 350,
                60, 80, 200, 350, 600, 800, 250, 400, 700,
                40, 60, 180, 300, 220, 450, 750,
                50, 100, 250, 400, 300, 900};
    }

    // =========================================================================
    // Cell computation
    // =========================================================================
    private static int fittingLevel(int building, int cell) {
        loadFittingCounts(building, cell);
        int first = projectedX;
        int second = projectedY;
        if (first < 0) {
            return -128;
        }
        // The order of these tests fixes the mapping: (0,0) gives 0, (0,2) gives 5, (2,1) gives 8,
        // and (1,2) falls through to 9. An empty cell returns -128, which makes firstFeatureIndex negative
        // for any kind below 14.
        if (second == 0) {
            return first;
        }
        if (first == 0) {
            return second + 3;
        }
        if (second == 1) {
            return first + 6;
        }
        return 9;
    }

    private static boolean hasFitting(byte building, int cell) {
        // Only pattern indices 1 to 8 exist, and -128 marks a cleared cell.
        if (cell < 1 || cell > 8) {
            return false;
        }
        byte stored = cellStates[building][cell];
        return stored != -128;
    }

    private static void removeFitting(int building, int cell) {
        int valueBefore = computeTotalValue();
        cellStates[building][cell] = -128;
        // Scores track only the active side, so other factions skip the recompute.
        if (building == activeSide) {
            recomputeWallColors();
        }
        int valueAfter = computeTotalValue();
        // computeTotalValue is sampled before and after clearing. repairCosts grows only by a drop; a rise
        // adds nothing.
        repairCosts += maxInt(0, valueBefore - valueAfter);
    }

    private static void findLowerLevel(int group, int kind,
            int num, int currentLevel, int cursorLevel) {
        iconId2 = kind;
        iconFrame2 = -1;
        int k = cursorLevel;
        while (k >= 0) {
            // isReachableLevel rejects k == cursorLevel, so this downward search really begins at cursorLevel - 1
            // and ends at 0. iconFrame2 stays -1 when nothing fits.
            if (isReachableLevel(group, kind, currentLevel, cursorLevel, k)) {
                iconFrame2 = k;
                return;
            }
            k--;
        }
        if (kind > 2) {
            boolean special = isSpecialLine(group, kind);
            boolean open = isOpenLine(group, kind);
            // isOpenLine excludes special lines, so at most one holds. An open line drops to the
            // previous pattern at frame 7, a special one at frame 4.
            if (open || special) {
                iconId2 = kind - 1;
                iconFrame2 = 7;
                if (open) {
                    iconFrame2 = 7;
                } else if (special) {
                    iconFrame2 = 4;
                }
            }
        }
    }

    private static boolean isReachableLevel(int group, int kind,
            int currentLevel, int cursorLevel, int level) {
        boolean special = isSpecialLine(group, kind);
        boolean open = isOpenLine(group, kind);
        decodeLevel(level);
        int ax = projectedX;
        int ay = projectedY;
        if (level != cursorLevel) {
            decodeLevel(currentLevel);
            int ox = projectedX;
            int oy = projectedY;
            // decodeLevel overwrites projectedX and projectedY, so after probing currentLevel it is run
            // again for level before the comparison.
            decodeLevel(level);
            // Accepts when the reference sum is not above the candidate's. Open lines also need a
            // candidate sum under 3, and special lines at most 1.
            boolean validOrder = (ox + oy) <= (projectedX + projectedY);
            if (validOrder
                    && (open ? (ax + ay) < 3 : true)
                    && (special ? ax + ay <= 1 : true)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOpenLine(int group, int kind) {
        // Both kinds of line need group 0 and a pattern other than 1. A difficulty above 1 makes
        // the line special; otherwise it is open.
        return !isSpecialLine(group, kind)
                && group == 0 && kind != 1;
    }

    private static boolean isSpecialLine(int group, int kind) {
        return difficulty > 1 && group == 0 && kind != 1;
    }

    private static void setFittingLevel(int building, int cell, int level) {
        decodeLevel(level);
        // projectedX goes in the high nibble and projectedY in the low one, so (2,3) stores 35.
        // projectedX must stay within 0..7 and projectedY within 0..15. A high nibble of 8 or more
        // makes the byte negative, and loadFittingCounts then reads the cell as empty.
        cellStates[building][cell] = (byte) (projectedX << 4 | projectedY);
        backBufferDirty = true;
        recomputeWallColors();
        previousFittingDay = lastFittingDay;
        lastFittingDay = dayCount;
        // Units react only when the changed building is active, a slot is focused and that slot's
        // state is 2, 3 or 4.
        if (activeSide < 0 || building != activeSide || chosenCell < 0) {
            return;
        }
        byte cellState = cellKinds[activeSide][chosenCell];
        if (cellState != 2 && cellState != 3 && cellState != 4) {
            return;
        }
        int unit = personCount;
        while (--unit >= 0) {
            // Units with negative health are skipped, and only units sitting in the focused slot
            // are moved.
            if (appearanceCodes[unit] >= 0) {
                byte slot = unitCellSlots[unit];
                if (slot == chosenCell) {
                    tryMoveUnit(unit, false, 5);
                }
            }
        }
    }

    // =========================================================================
    // Cell state lookup
    // =========================================================================
    private static boolean fittingHasFeature(int building, int cell, int feature) {
        int base = firstFeatureIndex(cellKinds[building][cell],
                fittingLevel(building, cell));
        return hasFeature(base, feature);
    }

    // The stored byte packs two counts: high nibble and low nibble; negative means empty.
    private static void loadFittingCounts(int building, int cell) {
        byte packed = cellStates[building][cell];
        if (packed < 0) {
            projectedX = -128;
            projectedY = -128;
        } else {
            projectedX = (packed & 240) >> 4;
            projectedY = packed & 15;
        }
    }

    // =========================================================================
    // Score computation
    // =========================================================================
    private static void recomputeWallColors() {
        doorOffsetX = 0;
        doorOffsetY = 0;
        int idx = 1;
        while (idx <= 4) {
            loadFittingCounts(activeSide, idx);
            // Only pattern indices 1 to 4 are summed. Empty cells load as -128 and count as 0.
            int rawA = maxInt(0, projectedX);
            int rawB = maxInt(0, projectedY);
            doorOffsetX += rawA;
            doorOffsetY += rawB;
            idx++;
        }
        final int neutralColor = 2236979;
        int[] tableA2 = barColorA;
        int[] tableB2 = barColorB;
        {
            int setId = objectTypes[activeSide];
            int group = getObjectCategory(setId);
            // Groups 1 to 3 use one table for both sums. Any other group keeps barColorA and barColorB.
            if (group == 1) {
                tableA2 = canteenShades;
                tableB2 = canteenShades;
            } else if (group == 2) {
                tableA2 = workshopShades;
                tableB2 = workshopShades;
            } else if (group == 3) {
                tableA2 = washHouseShades;
                tableB2 = washHouseShades;
            }
        }
        int upperColorA = colorAt(doorOffsetX, tableA2, true);
        int upperColorB = colorAt(doorOffsetY, tableB2, true);
        int lowerColorA = colorAt(doorOffsetX, tableA2, false);
        int lowerColorB = colorAt(doorOffsetY, tableB2, false);
        // When doorOffsetY is 0 (including both being 0), only the A results are used. When only
        // doorOffsetX is 0, only the B results are used. Otherwise each pair is shifted toward the
        // other and blended at weight 128.
        if (doorOffsetX + doorOffsetY == 0 || doorOffsetY == 0) {
            wallTopColor = upperColorA;
            wallSideColor = lowerColorA;
        } else if (doorOffsetX == 0) {
            wallTopColor = upperColorB;
            wallSideColor = lowerColorB;
        } else {
            int blendA = blendColor(upperColorB, upperColorA);
            int blendB = blendColor(lowerColorB, lowerColorA);
            int blendC = blendColor(upperColorA, upperColorB);
            int blendD = blendColor(lowerColorA, lowerColorB);
            wallTopColor = blendColor(blendA, blendC, 128);
            wallSideColor = blendColor(blendB, blendD, 128);
        }
        shadedWallTopColor = blendColor(wallTopColor, neutralColor, 34);
        shadedWallSideColor = blendColor(wallSideColor, neutralColor, 34);
    }

    // =========================================================================
    // Score blending
    // =========================================================================
    private static int colorAt(int sum, int[] table, boolean upper) {
        // The lower series starts at offset 7. An odd sum blends the entry with the next one at
        // weight 128, so sum 5 with upper false reads table[9] and table[10].
        int offset = (upper ? 0 : 7) + (sum >> 1);
        if ((sum & 1) != 0) {
            return blendColor(table[offset], table[offset + 1], 128);
        }
        return table[offset];
    }

    private static boolean hasFeature(int base, int feature) {
        if (base < 0) {
            return false;
        }
        boolean found = false;
        int offset = 5;
        while (--offset >= 0) {
            if (base + offset < tableEnd) {
                byte b = fittingFeatures[base + offset];
                if (b >= 0 && b == feature) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    private static void layoutChosenTabs() {
        byte side = activeSide;
        byte cell = chosenCell;
        byte kind = cellKinds[side][cell];
        if (kind >= 1 && kind <= 4) {
            int level = fittingLevel(side, cell);
            layoutTabs(cellKinds[side][cell], level);
        }
    }

    private static void layoutTabs(int kind, int level) {
        // Copies the three current choices before the code below overwrites them.
        System.arraycopy(statTabs, 0, previousStatTabs, 0, 3);
        // Subtraction binds tighter than the shift, so this is (kind - 1) * 2. Kind 3 reads
        // fittingStatColumns[4] and [5].
        int base = kind - 1 << 1;
        byte valA = fittingStatColumns[base];
        byte valB = fittingStatColumns[base + 1];
        decodeLevel(level);
        int first = projectedX;
        int second = projectedY;
        int idx = 0;
        int countA = first;
        while (--countA >= 0) {
            setTab(idx, valA);
            idx++;
        }
        int countB = second;
        while (--countB >= 0) {
            setTab(idx, valB);
            idx++;
        }
        // first + second must not exceed 3. Any slots left over are set to -1.
        int remaining = 3 - first - second;
        while (--remaining >= 0) {
            setTab(idx, -1);
            idx++;
        }
    }

    private static void setTab(int idx, int column) {
        if (statTabs[idx] != column) {
            statTabs[idx] = (byte) column;
            // The age is stamped only on a real change, so a slot that keeps its value keeps its
            // old age.
            statTabTimes[idx] = lastFrameTime;
        }
    }

    private static int checkFittingChoice() {
        int messageId = -1;
        int shortfall = 0;
        byte fittedKind = cellKinds[activeSide][activeSlot];
        // Picking the current kind and level again gives message 187 without any costing.
        if (cursorKind == fittedKind && cursorLevel == fittedLevel) {
            messageId = 187;
        } else {
            int cost = fittingCost(activeSide, activeSlot,
                    cursorKind, fittedLevel, cursorLevel);
            // The threshold check runs first, so 188 wins even when the cost also exceeds money.
            if (isFittingLocked(cursorKind, cursorLevel)) {
                messageId = 188;
            } else if (money < cost) {
                messageId = 186;
                // The message carries the full cost, not its difference from money.
                shortfall = cost;
            }
        }
        if (messageId == 186) {
            reasonText = formatMessage(186, intToString(shortfall), null, null,
                    null, null, null, null, null);
        } else {
            reasonText = getCachedString(messageId);
        }
        return messageId;
    }

    private static void updateLabel(int idx) {
        pageIndex = idx;
        textBuffer.setLength(0);
        // The label is 1-based, so index 2 of 7 reads "3/7".
        textBuffer.append(intToString(idx + 1));
        textBuffer.append("/");
        textBuffer.append(intToString(pageTotal));
        pageLabel = textBuffer.toString();
    }

    private static void stepCursor(int delta) {
        if (delta == 0) {
            return;
        }
        int previousLevel = cursorLevel;
        int target = delta > 0 ? rightTarget : leftTarget;
        // A negative target means no step that way. The cursor stays put, but the targets are
        // still replanned below.
        if (target >= 0) {
            cursorKind = (byte) (delta > 0 ? upperKind : lowerKind);
            previousCursorLevel = previousLevel;
            cursorLevel = target;
            layoutTabs(cursorKind, cursorLevel);
            showChoiceCost();
            chosenOutcome = checkFittingChoice();
            updateLabel(pageIndex + delta);
        }
        byte currentKind = cellKinds[activeSide][activeSlot];
        planFittingChoices(getObjectCategory(objectTypes[activeSide]), cursorKind, currentKind, fittedLevel);
    }

    private static void planFittingChoices(int group, int kind, int currentKind, int currentLevel) {
        int level = cursorLevel;
        iconId2 = kind;
        iconFrame2 = -1;
        int k = level;
        while (true) {
            if (k < 10) {
                // isReachableLevel rejects level equal to cursorLevel, so the pass at k == level always fails.
                // The search really starts one level above the current one and stops at 9.
                if (isReachableLevel(group, kind, currentLevel, level, k)) {
                    iconFrame2 = k;
                    break;
                }
                k++;
            } else {
                if (kind >= 4) {
                    break;
                }
                boolean special = isSpecialLine(group, kind);
                boolean open = isOpenLine(group, kind);
                if (!open && !special) {
                    break;
                }
                // When no higher level fits, an open or special line below kind 4 moves to the
                // next kind. Its frame is 0, 1 or 2 from the current pair's sum, capped at 2.
                iconId2 = kind + 1;
                decodeLevel(currentLevel);
                int sum = projectedX + projectedY;
                iconFrame2 = sum == 0 ? 0 : (sum == 1 ? 1 : 2);
                break;
            }
        }
        upperKind = iconId2;
        rightTarget = iconFrame2;
        findLowerLevel(group, kind, currentKind, currentLevel, level);
        lowerKind = iconId2;
        leftTarget = iconFrame2;
        // A redraw is forced when either direction has no target.
        if (rightTarget < 0 || leftTarget < 0) {
            markDirty(true);
        }
    }

    private static void showChoiceCost() {
        int score = fittingCost(activeSide, activeSlot, cursorKind,
                fittedLevel, cursorLevel);
        decodeDigits(readoutDigits, previousReadoutDigits, readoutDigitCountdowns, 7, score);
    }

    private static int fittingCost(byte side, int slot, byte kind, int fromLevel, int toLevel) {
        byte currentKind = cellKinds[side][slot];
        int total = 0;
        int fromBase = fromLevel < 0 ? -1 : firstFeatureIndex(currentKind, fromLevel);
        int base = firstFeatureIndex(kind, toLevel);
        int offset = 5;
        while (--offset >= 0) {
            if (base + offset < tableEnd) {
                byte v = fittingFeatures[base + offset];
                // Features present at both levels of the same kind are skipped in both sums. A
                // negative fromLevel means there is no source level, so only gains count.
                if (v >= 0 && (currentKind != kind || !hasFeature(fromBase, v))) {
                    total += featurePrices[v];
                }
            }
        }
        if (fromBase >= 0) {
            int offset2 = 5;
            while (--offset2 >= 0) {
                byte v2 = fittingFeatures[fromBase + offset2];
                if (v2 >= 0 && (currentKind != kind || !hasFeature(base, v2))) {
                    // Losses count at a third, rounded down: removing a price of 30 subtracts 30
                    // * 33 / 100 = 9. The total is floored at 0.
                    total -= featurePrices[v2] * 33 / 100;
                }
            }
        }
        return maxInt(0, total);
    }

    private static void drawFitting(Graphics g, int x, int y, boolean mirrored,
            boolean inScene, int cell, byte kind,
            int level, int compareLevel,
            int offsetX, int offsetY, int boxHeight, boolean slotIsCursor) {
        if (inScene && !hasFitting(activeSide, cell)) {
            int bottom = y + offsetY;
            int right = x + offsetX;
            // Draws one sprite per 4 pixels of boxHeight, so a height of 40 gives 10.
            int count = boxHeight >> 2;
            randomSeed = right + bottom;
            int sprites = count;
            while (--sprites >= 0) {
                drawSprite(g, 89,
                        right - 12 + nextRandom() % 24,
                        bottom - 3 + nextRandom() % 6,
                        nextRandom() % 2);
            }
            return;
        }
        // level becomes the main level and compareLevel the level below. A negative compareLevel gives
        // an atlasBelow of -1.
        int atlasCell = firstFeatureIndex(kind, level);
        int atlasBelow = (compareLevel < 0) ? -1 : firstFeatureIndex(kind, compareLevel);
        drawFeatureIcons(g, x, y, mirrored, inScene, level, atlasCell, atlasBelow, slotIsCursor);
    }


    /**
     * Draws up to five icons for the features stored from fittingFeatures[fittingBase] onward, where
     * negative entries are empty. Features absent from the compareBase's own list start a screen away
     * and slide into place over 400 ms after slideStartTime. Repaints are requested until then.
     */
    private static void drawFeatureIcons(Graphics graphics, int x, int y, boolean mirrored, boolean inScene, int slot, int fittingBase, int compareBase, boolean raised) {
        int elapsed = gameClock.getTime() - slideStartTime;
        // Set when one of the fitting's features is rejected for the current compareBase
        boolean missing = false;
        // If hasFeature rejects any feature for the compareBase, every icon is nudged one pixel
        // between 400 and 500 ms.
        if (compareBase >= 0) {
            for (int n = 5; --n >= 0;) {
                byte feature;
                if ((feature = fittingFeatures[fittingBase + n]) >= 0 && !hasFeature(compareBase, feature)) {
                    missing = true;
                    break;
                }
            }
        }
        for (int n = 5; --n >= 0;) {
            byte feature;
            // In the scene, features 4 to 9 are skipped.
            if ((feature = fittingFeatures[fittingBase + n]) >= 0 && (!inScene || feature < 4 || feature > 9)) {
                boolean matched = false;
                if (compareBase >= 0) {
                    for (int k = 5; --k >= 0;) {
                        byte other;
                        if ((other = fittingFeatures[compareBase + k]) >= 0 && other == feature) {
                            matched = true;
                            break;
                        }
                    }
                } else {
                    matched = true;
                }
                // Features fall into bands 0-10, 11-19, 20-26 and 27 up, and the frame is the offset
                // within the band. Example: feature 23 drawn mirrored uses sprite 91, frame 3 + 7 = 10.
                int base = feature < 11 ? 0 : feature < 20 ? 11 : feature < 27 ? 20 : 27;
                iconId2 = 0;
                iconFrame2 = feature - base;
                if (feature <= 3) {
                    iconId2 = 95;
                    iconFrame2 = feature;
                    if (mirrored) {
                        iconFrame2 += 4;
                    }
                } else if (feature == 4) {
                    iconId2 = 96;
                } else if (feature == 5) {
                    iconId2 = 96;
                    iconFrame2 = 1;
                } else if (feature == 6) {
                    iconId2 = 28;
                } else if (feature == 7) {
                    iconId2 = 29;
                } else if (feature == 8) {
                    iconId2 = 30;
                } else if (feature == 9) {
                    iconId2 = 93;
                } else if (feature == 10) {
                    iconId2 = 94;
                    iconFrame2 = mirrored ? 1 : 0;
                } else if (feature < 20) {
                    iconId2 = 90;
                    iconFrame2 = feature - base;
                } else if (feature < 27) {
                    iconId2 = 91;
                    iconFrame2 = feature - base;
                    if (mirrored) {
                        iconFrame2 += 7;
                    }
                } else {
                    iconId2 = 92;
                }
                int id = iconId2;
                if (id >= 0) {
                    int frameWidth = getFrameWidth(id);
                    int frameHeight = getFrameHeight(id);
                    projectedX = 0;
                    projectedY = 0;
                    if (inScene) {
                        if (id == 91) {
                            if (mirrored) {
                                // Offsets are percentages of the frame size, truncated toward
                                // zero. Example: frameHeight 40 gives -40 * 47 / 100 = -18.
                                projectedX = -frameHeight * 47 / 100;
                            } else {
                                projectedX = -frameHeight * 20 / 100;
                            }
                            projectedY = -frameHeight * 77 / 100;
                        } else if (id == 90) {
                            projectedX = -frameWidth * 68 / 100;
                            projectedY = -frameHeight * 74 / 100;
                        } else if (id == 92) {
                            projectedX = -frameWidth * 45 / 100;
                            projectedY = -frameHeight * 70 / 100;
                        } else if (id == 94) {
                            projectedX = mirrored ? 0 : -frameWidth * 10 / 100;
                            projectedY = frameHeight * 80 / 100;
                        }
                    } else if (id == 90) {
                        projectedX = -frameWidth * 10 / 100;
                        projectedY = 0;
                    } else if (id == 92) {
                        projectedX = frameWidth * 10 / 100;
                        projectedY = -frameHeight * 5 / 100;
                    }
                }
                int targetX = x + projectedX;
                int targetY = y + projectedY;
                if (!inScene) {
                    // Moves below 11 center on sprite 95's frame, so the small icons share one
                    // anchor.
                    int sizeIcon = feature < 11 ? 95 : id;
                    targetX -= getFrameWidth(sizeIcon) >> 1;
                    targetY -= getFrameHeight(sizeIcon) >> 1;
                }
                if (!inScene && id != 92 && id != 90) {
                    int rect = feature << 2;
                    int top = featureIconRects[rect];
                    int bottom = featureIconRects[rect + 1];
                    int left = featureIconRects[rect + 2];
                    int right = featureIconRects[rect + 3];
                    centreFrameInArea(id, left, right, top, bottom, 0, displayWidth - 1, 0, displayHeight - 1, false);
                    int shiftX = 0;
                    int shiftY = 0;
                    int spanX = right - left;
                    int spanY = bottom - top;
                    // The slide box is 60% of the screen, capped at 60 pixels.
                    int boxWidth = minInt(displayWidth * 60 / 100, 60);
                    int boxHeight = minInt(displayHeight * 60 / 100, 60);
                    // Alignment bits: 4 left, 8 right, 16 up, 32 down
                    int align = 3;
                    if (feature == 20) {
                        align = Graphics.BOTTOM;
                    } else if (feature == 21 || feature == 22) {
                        align = 3;
                    } else if (feature == 23) {
                        align = Graphics.LEFT;
                    } else if (feature >= 24 && feature <= 26) {
                        align = 20;
                    } else if (feature < 0 || feature > 3) {
                        if (feature >= 4 && feature <= 5) {
                            align = 40;
                        } else if (feature >= 6 && feature <= 8) {
                            align = Graphics.BOTTOM;
                        } else if (feature == 9) {
                            align = 20;
                        } else if (feature == 10) {
                            align = 36;
                        } else {
                            align = 3;
                        }
                    } else {
                        align = 3;
                    }
                    // The shift is half the box less half the rect, never below zero. Example: box
                    // 60 and span 20 shift by 30 - 10 = 20 pixels. Align 3 sets neither bit, so it
                    // gives no shift.
                    if ((align & Graphics.LEFT) != 0) {
                        shiftX = -maxInt(0, (boxWidth >> 1) - (spanX >> 1));
                    } else if ((align & Graphics.RIGHT) != 0) {
                        shiftX = maxInt(0, (boxWidth >> 1) - (spanX >> 1));
                    }
                    if ((align & Graphics.TOP) != 0) {
                        shiftY = -maxInt(0, (boxHeight >> 1) - (spanY >> 1));
                    } else if ((align & Graphics.BOTTOM) != 0) {
                        shiftY = maxInt(0, (boxHeight >> 1) - (spanY >> 1));
                    }
                    // The target here is projectedX and projectedY as they stand after centreFrameInArea,
                    // plus the shift. x and y are not added.
                    targetX = projectedX + shiftX;
                    targetY = projectedY + shiftY;
                }
                if (raised) {
                    targetY -= 2;
                }
                int startX = targetX;
                int startY = targetY;
                // Off-screen corner the card slides in from
                switch (feature) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 13:
                    case 16:
                    case 17:
                    case 21:
                    case 22:
                    case 26:
                    case 29:
                        projectedX = -displayWidth;
                        projectedY = -displayHeight;
                        break;
                    case 4:
                    case 5:
                    case 9:
                    case 15:
                    case 25:
                    case 30:
                    case 33:
                        projectedX = displayWidth;
                        projectedY = -displayHeight;
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 19:
                    case 23:
                    case 32:
                        projectedX = -displayWidth;
                        projectedY = displayHeight;
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                    case 18:
                    case 20:
                    case 24:
                    case 27:
                    case 28:
                    case 31:
                    case 34:
                        projectedX = displayWidth;
                        projectedY = displayHeight;
                        break;
                    default:
                        break;
                }
                // Only unmatched icons start at the corner offset. Matched ones start at their
                // target, so their slide has zero length.
                if (!matched) {
                    startX += projectedX;
                    startY += projectedY;
                }
                int drawX = easeOut(startX, targetX, elapsed, 400);
                int drawY = easeOut(startY, targetY, elapsed, 400);
                if (missing && elapsed > 400 && elapsed < 500) {
                    // projectedY still holds the corner offset, so the nudge points toward that
                    // corner's vertical side. For features outside the switch it keeps the earlier
                    // layout offset.
                    drawY += sign(projectedY);
                    markDirty(true);
                }
                drawSprite(graphics, id, drawX, drawY, iconFrame2);
                if (elapsed <= 400) {
                    markDirty(true);
                }
            }
        }
    }

    private static void drawFittingsScreen(boolean shop, boolean drawHands, boolean drawSeeds, boolean showKeys, boolean animate) {
        fittingLevel(activeSide, activeSlot);
        boolean hasLeft = leftTarget >= 0;
        boolean hasRight = rightTarget >= 0;
        // Example: cursorKind 2 and level 3 give string 277.
        String title = getCachedString((cursorKind - 1) * 10 + cursorLevel + 264);
        String caption = getCachedString(160);
        long box = layoutWindow(true, true, caption, title, true, (byte) 1, hasLeft, hasRight, false, true, 0, 0, showKeys, animate);
        drawPacked(4503771435499658L, 0, 0);
        int boxType = unpackX(box);
        int boxHigh = unpackY(box);
        int boxMid = unpackWidth(box);
        // The last argument is the low 16 bits of the packed box.
        pushClip(boxType, boxHigh, boxMid, (int) box & 0xffff);
        int centerX = displayWidth >> 1;
        int centerY = displayHeight >> 1;
        drawFitting(currentGraphics, centerX, centerY, false, false, activeSlot, cursorKind, cursorLevel, previousCursorLevel, 0, 0, 0, true);
        String result = null;
        if (chosenOutcome == 188) {
            result = getCachedString(149);
        } else if (chosenOutcome == 187) {
            result = getCachedString(150);
        }
        if (result != null) {
            drawCenteredText(centerX, centerY, result);
            drawTextString(0, currentGraphics, result, centerX, centerY, 3);
        }
        // Three tabs 15 pixels apart sit at center - 22, center - 7 and center + 8.
        int tabX = (displayWidth >> 1) - 22;
        // This is 80% of the height but at least 16 pixels above the bottom. At height 208 it
        // gives min(166, 192) = 166.
        int tabY = minInt(displayHeight * 80 / 100, displayHeight - 16);
        for (int n = 0; n < 3; n++) {
            byte choice = statTabs[n];
            // A negative choice draws the empty tab sprite 87.
            if (choice >= 0) {
                drawSprite(currentGraphics, 86, tabX, tabY, choice);
            } else {
                drawSprite(currentGraphics, 87, tabX, tabY, 0);
            }
            tabX += 15;
        }
        int fontHeight = fontHeight(0);
        drawTextString(0, currentGraphics, pageLabel, displayWidth >> 1, fontHeight << 1, 17);
        popClip();
        popClip();
    }

    private static void drawCellFitting(Graphics g, boolean mirrored, boolean full, int building, int cell, int flags, int hunger, int id) {
        int x = cellPosX[building][cell];
        int y = cellPosY[building][cell];
        if (cellKinds[building][cell] == 2) {
            // Cells in state 2 shift by the hand offset. X is mirrored when mirrored, matching the
            // sign placeKind2Fitting uses.
            x -= doorOffsetX * (mirrored ? -1 : 1);
            y -= doorOffsetY;
        }
        drawFitting(g, x, y, mirrored, true, cell, cellKinds[activeSide][cell], fittingLevel(building, cell), -1, 0, 46, 10, false);
    }

    private static void drawFittingAt(Graphics g, int targetX, int targetY, boolean mirrored, boolean full, int building, int cell, int offsetX, int offsetY, int boxHeight) {
        drawFitting(g, targetX, targetY, mirrored, true, cell, cellKinds[activeSide][cell], fittingLevel(building, cell), -1, offsetX, offsetY, boxHeight, false);
    }

    private static void showMessage(String text) {
        drawFittingsScreen(true, true, false, true, false);
        showDialog(text);
    }

    private static void clearCells(int side) {
        // Empties all ten cells of a side. -1 in cellKinds marks a cell with no kind.
        for (int cell = BOARD_SIZE; --cell >= 0;) {
            cellKinds[side][cell] = -1;
            cellCols[side][cell] = 0;
            cellRows[side][cell] = 0;
            cellStates[side][cell] = 0;
            // -1 marks a cell with no linked unit, as placeCell leaves it.
            cellLinks[side][cell] = -1;
            cellPosX[side][cell] = 0;
            cellPosY[side][cell] = 0;
            cellFlags[side][cell] = 0;
        }
    }

    private static void markTargetsForHeld() {
        if (actionMode == 2) {
            if (focusIndex >= 0) {
                final int side = unitSides[focusIndex];
                clearTargets(side);
                unitsSelectable = true;
                heldUnitOnly = false;
            }
            return;
        }
        if (actionMode == 1) {
            int slot = focusIndex;
            if (slot >= 0) {
                // Cell 0 refreshes only when countDestinations exceeds 1. Cells 5 to 8 refresh only
                // for a tiredness under 100.
                byte tiredness = percentOf(tirednessScores, slot);
                final int side = unitSides[slot];
                clearTargets(side);
                if (countDestinations() > 1) {
                    markDoorTarget(false);
                }
                markTargets1To4(false, false);
                if (tiredness < 100) {
                    markTargets5To8(false, false);
                }
                unitsSelectable = false;
                heldUnitOnly = true;
            }
            return;
        }
        // Any mode other than 1 and 2 resets all cards.
        markAllTargets();
    }

    // Searches rings of growing distance around the target for a reachable free cell
    private static void findCellNear(int slot, int targetX, int targetY, int x0, int x1, int y0, int y1, boolean b7) {
        // Bounds are clamped to columns and rows 0..8.
        int minX = clampInt(x0, 0, 8);
        int maxX = clampInt(x1, 0, 8);
        int minY = clampInt(y0, 0, 8);
        int maxY = clampInt(y1, 0, 8);
        // -128 in both means no cell was found.
        projectedX = -128;
        projectedY = -128;
        byte side = unitSides[slot];
        // Each ring scans the full square of side 2 * dist + 1, columns left to right and rows
        // from high to low, so inner cells are checked again. Example: dist 1 around (4,4) covers
        // 3..5 by 3..5. The first cell where isCellBlocked returns false and findPath gives 1 wins.
        for (int dist = 0; dist < 4; dist++) {
            for (int ox = targetX - dist; ox <= targetX + dist; ox++) {
                for (int oy = targetY + dist; oy >= targetY - dist; oy--) {
                    if (ox >= minX && ox <= maxX && oy >= minY && oy <= maxY
                            && !isCellBlocked(side, ox, oy, slot, false)
                            && findPath(slot, ox, oy, false) == 1) {
                        projectedX = ox;
                        projectedY = oy;
                        return;
                    }
                }
            }
        }
    }

    private static boolean hasCellFlag(int side, int cell, int mask) {
        return isBitSet(cellFlags[side], cell, mask);
    }

    private static void setCellFlag(int side, int cell, int mask, boolean on) {
        setBitTracked(cellFlags[side], cell, mask, on, false, null, 0);
    }

    private static void markAllTargets() {
        clearTargets(activeSide);
        markDoorTarget(true);
        markTargets1To4(true, true);
        markTargets5To8(true, true);
        unitsSelectable = true;
        heldUnitOnly = false;
    }

    private static void clearTargets(int side) {
        for (int cell = BOARD_SIZE; --cell >= 0;) {
            setCellFlag(side, cell, 1, false);
        }
    }

    private static final void markCellTarget(int cell, boolean force, boolean includeEmpty) {
        byte side = activeSide;
        byte kind = cellKinds[side][cell];
        byte col = cellCols[side][cell];
        byte row = cellRows[side][cell];
        int active = focusIndex;
        // When not forced, a cell that already holds the focused card at the same column and row
        // is left as it is.
        if (!force && active >= 0 && unitCellSlots[active] == cell && unitCol[active] == col && unitRow[active] == row) {
            return;
        }
        if (!force && active >= 0 && isHeadingTo(active, col, row)) {
            return;
        }
        // By operator precedence this reads as (kind != 1 and (not forced or kind outside 2..4)) or
        // (no nearby unit and a negative packed value). Either half sets flag bit 1.
        if (kind != 1 && (!force || kind < 2 || kind > 4) || !hasUnitHeadingTo(side, col, row, -1) && getCell(side, col, row) < 0) {
            // A state of -128 keeps its flag unchanged unless includeEmpty forces the update.
            if (!includeEmpty && cellStates[side][cell] == -128) {
                return;
            }
            setCellFlag(side, cell, 1, true);
        }
    }

    private static final void placeCell(int building, int cell, byte kind, int x, int y, byte boardCol, byte boardRow, boolean sub) {
        cellKinds[building][cell] = kind;
        cellPosX[building][cell] = x;
        cellPosY[building][cell] = y;
        cellCols[building][cell] = boardCol;
        cellRows[building][cell] = boardRow;
        cellFlags[building][cell] = 0;
        // The unit the cell linked to is freed before the link is reset to -1, so placeKind3Fitting and
        // placeKind4Fitting must store the new unit in cellLinks only after calling placeCell.
        byte link;
        if ((link = cellLinks[building][cell]) >= 0) {
            clearUnit(link);
        }
        cellLinks[building][cell] = -1;
        cellStates[building][cell] = 0;
        setCellFlag(building, cell, 2, sub);
    }

    private static void markTargets1To4(boolean force, boolean includeEmpty) {
        markCellTarget(1, force, includeEmpty);
        markCellTarget(2, force, includeEmpty);
        markCellTarget(3, force, includeEmpty);
        markCellTarget(4, force, includeEmpty);
    }

    /**
     * Slot 2 places a horizontal line, 3 a branch and 4 a stem, anchored at column 1, row 6 in
     * cell 5. Other values do nothing.
     */
    private static void placeCell5Fitting(byte building, byte kind, boolean place) {
        if (kind == 2) {
            placeKind2Fitting(building, (byte) 1, (byte) 6, (byte) 5, true, place);
            return;
        }
        if (kind == 3) {
            placeKind3Fitting(building, (byte) 1, (byte) 6, (byte) 5, place);
            return;
        }
        if (kind == 4) {
            placeKind4Fitting(building, 1, 6, (byte) 5, place);
        }
    }

    /**
     * This mirrors placeCell5Fitting with a vertical line, anchored at column 6, row 1 in cell 6.
     */
    private static void placeCell6Fitting(byte building, int kind, boolean place) {
        if (kind == 2) {
            placeKind2Fitting(building, (byte) 6, (byte) 1, (byte) 6, false, place);
            return;
        }
        if (kind == 3) {
            placeKind3Fitting(building, (byte) 6, (byte) 1, (byte) 6, place);
            return;
        }
        if (kind == 4) {
            placeKind4Fitting(building, 6, 1, (byte) 6, place);
        }
    }

    /**
     * With place set, places a kind-3 cell 15% of a tile right and 22% up from the iso origin, plus
     * a unit at (col + 2, row + 1). Otherwise it drops the unit linked to activeSlot. Either way
     * it marks five cells around the anchor. Example: col 1, row 6 gives anchor (3,7) and marks
     * (2,8), (2,7), (2,6), (2,5) and (3,6).
     */
    private static void placeKind3Fitting(byte side, byte col, byte row, byte cell, boolean place) {
        byte anchorCol;
        byte anchorRow;
        if (place) {
            setIsoOrigin(col, row);
            placeCell(side, cell, (byte) 3, projectedX + tileWidth * 15 / 100, projectedY - tileHeight * 22 / 100, col, row, true);
            anchorCol = (byte) (col + 2);
            anchorRow = (byte) (row + 1);
            int offset = allocUnit(side, (byte) 2, anchorCol, anchorRow, 1);
            // This is set after placeCell, which resets cellLinks to -1. The link runs both ways:
            // from the cell to the unit, and from unitCellSlots back to the cell.
            cellLinks[side][cell] = (byte) offset;
            unitCellSlots[offset] = cell;
        } else {
            // This clears the link of activeSlot on activeSide, not the one for the cell slot.
            clearLinkedUnit(activeSlot);
            anchorCol = (byte) (col + 2);
            anchorRow = (byte) (row + 1);
        }
        markCell(side, anchorCol - 1, anchorRow + 1, place, false);
        markCell(side, anchorCol - 1, anchorRow, place, false);
        markCell(side, anchorCol - 1, anchorRow - 1, place, false);
        markCell(side, anchorCol - 1, anchorRow - 2, place, true);
        markCell(side, anchorCol, anchorRow - 1, place, true);
    }

    /**
     * A horizontal line marks (x - 1, y) and (x - 1, y + 1). A vertical one marks (x, y - 1) and
     * (x + 1, y - 1).
     */
    private static void placeKind2Fitting(byte side, byte x, byte y, byte cell, boolean horizontal, boolean place) {
        if (horizontal) {
            markCell(side, x - 1, y, place, false);
            markCell(side, x - 1, y + 1, place, false);
        } else {
            markCell(side, x, y - 1, place, false);
            markCell(side, x + 1, y - 1, place, false);
        }
        if (place) {
            if (horizontal) {
                setIsoOffsetLeft(x - 1, y);
            } else {
                setIsoOffsetRight(x, y - 1);
            }
            // The sign of the X hand offset follows the orientation.
            placeCell(side, cell, (byte) 2, projectedX + doorOffsetX * (horizontal ? 1 : -1), projectedY + doorOffsetY, x, y, false);
        }
    }

    private static void placeKind4Fitting(byte side, int col, int row, byte cell, boolean place) {
        if (place) {
            setIsoOrigin(col, row);
            // Example: tileWidth 32 and tileHeight 16 put the cell 9 pixels left of and 2 pixels
            // above the origin.
            placeCell(side, cell, (byte) 4, projectedX - tileWidth * 30 / 100, projectedY - (tileHeight >> 3), (byte) col, (byte) row, false);
            // The unit and the marked cells sit one row below the stem.
            row++;
            int unit = allocUnit(side, (byte) 3, col, row, 0);
            cellLinks[side][cell] = (byte) unit;
            unitCellSlots[unit] = cell;
        } else {
            clearLinkedUnit(activeSlot);
            row++;
        }
        markCell(side, col, row, place, false);
        markCell(side, col - 1, row, place, false);
        markCell(side, col + 1, row, place, false);
        markCell(side, col + 1, row - 1, place, true);
    }

    private static void clearLinkedUnit(int cell) {
        byte link;
        if ((link = cellLinks[activeSide][cell]) >= 0) {
            clearUnit(link);
        }
    }

    private static void markTargets5To8(boolean force, boolean includeEmpty) {
        markCellTarget(5, force, includeEmpty);
        markCellTarget(6, force, includeEmpty);
        markCellTarget(7, force, includeEmpty);
        markCellTarget(8, force, includeEmpty);
    }

    private static void markDoorTarget(boolean force) {
        // Cell 0 takes part only above difficulty 0, and always with includeEmpty set.
        if (difficulty > 0) {
            markCellTarget(0, force, true);
        }
    }

    /**
     * Maps level 1..9 to a step in projectedX and projectedY: 1-3 along X, 4-6 along Y, 7-9 along both.
     * Example: level 8 gives (2,1). Any other value gives (0,0).
     */
    private static void decodeLevel(int level) {
        int dx = 0;
        int dy = 0;
        switch (level) {
            case 1:
                dx = 1;
                break;
            case 2:
                dx = 2;
                break;
            case 3:
                dx = 3;
                break;
            case 4:
                dy = 1;
                break;
            case 5:
                dy = 2;
                break;
            case 6:
                dy = 3;
                break;
            case 7:
                dx = 1;
                dy = 1;
                break;
            case 8:
                dx = 2;
                dy = 1;
                break;
            case 9:
                dx = 1;
                dy = 2;
                break;
            default:
                break;
        }
        projectedX = dx;
        projectedY = dy;
    }

    private static byte usingState(byte kind) {
        switch (kind) {
            case 1:
                return 11;
            case 2:
                return 8;
            case 3:
                return 7;
            case 4:
                return 9;
            case 8:
            case 9:
                return 27;
            default:
                // Any kind not listed maps to 5.
                return 5;
        }
    }

    private static int buildingPrice(int category) {
        return readPackedValue(10, category + 0, 0);
    }

    /**
     * Returns the index-th usable slot, counting down from objectCount - 1, or -1 when there
     * are fewer. A slot is usable when sideUnitIndex is non-negative and it is not defaultCell.
     * playerSide is also skipped while a selection exists. Example: index 0 gives the highest
     * usable index.
     */
    private static int findListedBuilding(int index) {
        int remaining = index;
        boolean empty = !hasUnitInHand();
        for (int n = objectCount; --n >= 0;) {
            if (sideUnitIndex[n] >= 0 && n != defaultCell && (empty || n != playerSide)) {
                if (remaining == 0) {
                    return n;
                }
                remaining--;
            }
        }
        return -1;
    }

    private static void refreshBuildingNames() {
        for (int n = objectCount; --n >= 0;) {
            // Only entries with a non-negative id get a new label. Others keep their old one.
            if (objectTypes[n] >= 0) {
                objectNames[n] = buildBuildingName(n);
            }
        }
    }

    private static String buildBuildingName(int n) {
        byte type = objectTypes[n];
        textBuffer.setLength(0);
        switch (type) {
            case 7:
            case 8:
            case 9:
            case 10:
                textBuffer.append(getCachedString(-1));
                break;
            case 11:
            case 12:
            case 13:
                textBuffer.append(getCachedString(162));
                break;
            case 14:
                textBuffer.append(getCachedString(163));
                break;
            case 15:
                textBuffer.append(getCachedString(164));
                break;
            case 16:
                textBuffer.append(getCachedString(165));
                break;
            case 18:
                textBuffer.append(getCachedString(166));
                break;
            default:
                break;
        }
        // Number the label when several items of the same kind exist
        byte kind = objectTypes[n];
        byte count = 0;
        // The count covers same-kind entries from the top index down to n. The highest-indexed one
        // gets no number and lower ones get 2, 3 and so on. Example: with equal kinds at indices 3
        // and 0, index 3 gets no suffix and index 0 gets " 2".
        for (int other = objectCount; --other >= 0;) {
            if (objectTypes[other] == kind) {
                count++;
            }
            if (other == n) {
                break;
            }
        }
        if (count > 1) {
            textBuffer.append(" ");
            textBuffer.append(intToString(count));
        }
        return textBuffer.toString();
    }

  /**
   * Loads the five per-object counters from this object's cell row into shared statics; each of
   * the four drawMarker calls then uses up one unit from the first non-zero counter, so the
   * counters must be set just before the markers are drawn.
   */
  private static void drawSelector( final int tx, final int ty, final int index, final boolean big )
  {
    Graphics gc = currentGraphics;
    if( index == -1 ) return;

    final int px = tx - 0x4;
    final int py = ty - 0x4;

    int x0, x1, x2, x3, y0, y1, y2, y3;

    if( big )
    {
      drawFrame( gc, 0x4c, px, py );

      x0 = 0x3;
      x1 = 0x8;
      x2 = 0xd;
      x3 = 0x12;

      y0 = 0x3;
      y1 = 0x3;
      y2 = 0x3;
      y3 = 0x3;
    } else
    {
      drawFrame( gc, 0x3d, px, py );

      x0 = 2;
      x1 = 5;
      x2 = 2;
      x3 = 5;

      y0 = 2;
      y1 = 2;
      y2 = 5;
      y3 = 5;
    }

    markerCount0 = getMarkerCount( index, 0 );
    markerCount1 = getMarkerCount( index, markerColumn1 );
    markerCount2 = getMarkerCount( index, markerColumn2 );
    projectedX = getMarkerCount( index, markerColumn3 );
    projectedY = getMarkerCount( index, markerColumn4 );
    drawMarker( gc, px, py, 2, x0, y0 );
    drawMarker( gc, px, py, 2, x1, y1 );
    drawMarker( gc, px, py, 2, x2, y2 );
    drawMarker( gc, px, py, 2, x3, y3 );

    // Anything still left after four markers cannot be shown one per marker, so an extra frame is
    // drawn to show the overflow.
    if( markerCount0 + markerCount1 + markerCount2 + projectedX + projectedY > 0 )
      if( big )
        drawFrame( gc, 0x39, px + 7, py + 1 );
      else
        drawFrame( gc, 0x39, px + 3, py + 3 );
  }

  private static void drawMarker( Graphics g, final int px, final int py, final int pw, final int x, final int y )
  {
    int color = -1;

    // Counters are checked in a fixed priority order. The first one blinks between colour 0 and
    // markerColors[0] on the parity of animationTick, and keeps the screen dirty so the blink goes on
    // being redrawn.
    if( markerCount0 > 0 )
    {
      color = (animationTick & 1) == 0 ? 0 : markerColors[0];
      markerCount0--;
      markDirty( true );
    } else if( markerCount1 > 0 )
    {
      color = markerColors[markerColumn1];
      markerCount1--;
    } else if( markerCount2 > 0 )
    {
      color = markerColors[markerColumn2];
      markerCount2--;
    } else if( projectedX > 0 )
    {
      color = markerColors[markerColumn3];
      projectedX--;
    } else if( projectedY > 0 )
    {
      color = markerColors[markerColumn4];
      projectedY--;
    }

    // A colour of -1 means every counter was already used up, so this position stays empty.
    if( color >= 0 )
    {
      g.setColor( color );
      fillRect( g, px + x, py + y, 2, 2 );
    }
  }

  private static void stepBuildingChoice( final int diff )
  {
    // A zero step keeps the current digits and skips the decoding.
    if( diff == 0 )
      return;

    buildingCategory += diff;

    decodeDigits( readoutDigits, previousReadoutDigits, readoutDigitCountdowns, 7, buildingPrice( buildingCategory ) );
  }

  private static void drawRing( final Graphics g, final int row, final int col, final int px, final int py, final boolean dir, final int top )
  {
    final int x = row * cellStepX + col * tileColDx;
    final int y = row * tileColDy + col * tileColDy;
    int ix = px + x + ( dir ? 0 : -20 );
    int iy = py + y - 10;

    for( int r = 0, c = 0, iz = 0; iz < 14; iz++ )
    {

      drawSprite( g, 0x49, ix + r * barWidth + c * stepXB, iy + r * barHeight + c * stepYB, difficulty + ( dir ? 0 : 4 ) );

      // The ring is 14 sprites laid along one axis: the A axis when dir is set, otherwise the B
      // axis shifted 20 to the left with frames moved up by 4.
      if( dir ) r++;
      else c++;
    }
  }

  private static int paintModeScreen( final boolean unusedFlag, final boolean showKeys )
  {
    final int mode = difficulty;
    prepareScreen( 0, 3, difficulty );
    String title = getCachedString( 145 );
    String text = getCachedString( mode + 205 );
    // The packed layout carries x, y, the middle value and a height in its low 16 bits.
    long layout = layoutWindow( true, false, title, text, true, (byte) 2, leftArrowShown, rightArrowShown, true, true, 0, 0, showKeys, false );
    drawPacked( 4503771435499658L, 0, 0 );
    int x = unpackX( layout );
    int y = unpackY( layout );
    int w = unpackWidth( layout );
    pushClip( x, y, w, (int) layout & 0xffff );
    int cx = displayWidth >> 1;
    int cy = displayHeight >> 1;
    drawColumnSprites( mode + 63, mode, cx, 0, displayHeight );
    if( !isModeUnlocked( mode ) )
    {
      String locked = getCachedString( 149 );
      drawCenteredText( displayWidth >> 1, displayHeight >> 1, locked );
      drawText( 0, locked, 3 );
    } else if( isModeComplete( mode ) )
    {
      drawSprite( currentGraphics, 50, cx + 26, cy + 19 + sinScaled( gameClock.now() * 90 / 100, 2 ), 3 );
    }
    popClip();
    popClip();
    return 0;
  }

  // Bands 1..3 that are taller than the area are drawn as a row of five narrower sprites.
  private static void drawColumnSprites( final int sprite, final int band, final int x, final int top, final int bottom )
  {
    final int height = bottom - top;
    final int bandIndex = band << 1;
    final int y0 = bandBounds[bandIndex];
    final int y1 = bandBounds[bandIndex + 1];
    final int span = y1 - y0;
    // bandBounds holds a (top, bottom) pair for each band at index band*2. The replacement sprites
    // for bands 1..3 use the pairs of bands 4..6.
    if( band > 0 && band < 4 && span > height )
    {
      final int altIndex = ( band + 3 ) << 1;
      final int altY0 = bandBounds[altIndex];
      final int altY1 = bandBounds[altIndex + 1];
      final int altSprite = 67 + ( band - 1 );
      final int margin = getFrameWidth( altSprite ) * 45 / 100;
      // Copies sit 31 pixels apart at ±62 and then ±31. A copy is dropped when it would fall
      // within 45% of a sprite width of either screen edge, and the centre copy is drawn last.
      for( int step = 2; step >= 1; step-- )
      {
        int left = x - step * 31;
        if( left > margin )
          drawSpriteRegion( currentGraphics, altSprite, 0, left, altY0, altY1, height, true );
        int right = x + step * 31;
        if( right < displayWidth - margin )
          drawSpriteRegion( currentGraphics, altSprite, 0, right, altY0, altY1, height, true );
      }
      drawSpriteRegion( currentGraphics, altSprite, 0, x, altY0, altY1, height, true );
      return;
    }
    drawSpriteRegion( currentGraphics, sprite, 0, x, y0, y1, height, true );
  }

  private static int getMarkerCount( final int building, final int column )
  {
    // Cell values are stored row by row, with markerColumns entries per object. Each bonus field
    // selects one column.
    return markerCounts[building * markerColumns + column];
  }

  private static void clearMarkerCounts()
  {
    int i = objectCount * markerColumns;
    while( --i >= 0 )
      markerCounts[i] = 0;
  }

  private static int getBuyBlockMessage()
  {
    // The lock check comes first, so a locked stage reports 191 even when money is also short. A
    // result of -1 means the stage can be entered.
    if( !isBuildingUnlocked( buildingCategory ) )
      return 191;
    if( money < buildingPrice( buildingCategory ) )
      return 186;
    return -1;
  }

  private static int getSellBlockMessage()
  {
    if( difficulty == 0 )
      return 171;
    // When the cursor item is type 11..13 and exactly one object of that type exists, placement is
    // refused with 171.
    byte type = unitTypes[targetIndex];
    if( type >= 11 && type <= 13 )
    {
      int count = 0;
      for( int k = 0; k < objectCount; k++ )
        if( objectTypes[k] == type )
          count++;
      if( count == 1 )
        return 171;
    }
    int object = findObject( cursorCellX, cursorCellY, -1 );
    boolean occupied = false;
    for( int k = 0; k < staffCount; k++ )
    {
      // Only active staff (non-negative id) assigned to the object under the cursor count as
      // occupying it.
      if( appearanceCodes[k] >= 0 && staffObjects[k] == object )
      {
        occupied = true;
        break;
      }
    }
    if( ( occupiedBuildingMask & 1 << object ) == 0 && !occupied )
      return -1;
    return 172;
  }

  private static void setUnitBuilding( final int unit, final byte building )
  {
    // The new building is written before findUnitInBuilding runs, so this unit no longer counts as
    // holding the previous building. Only slots below slotCount keep occupiedBuildingMask in step, and the bit
    // is cleared only when no other active unit still holds that building.
    byte previous = unitSides[unit];
    unitSides[unit] = building;
    if( unit < slotCount )
    {
      if( previous >= 0 && findUnitInBuilding( previous ) < 0 )
        setBuildingUsed( previous, false );
      if( building >= 0 )
        setBuildingUsed( building, true );
    }
  }

  private static void setBuildingUsed( final int building, final boolean used )
  {
    if( used )
    {
      // Items are bits of an int, so they must be 0..31; Java masks the shift count to five bits,
      // so larger values would alias lower bits.
      occupiedBuildingMask |= 1 << building;
      return;
    }
    occupiedBuildingMask &= ~( 1 << building );
  }

  private static int findUnitInBuilding( final int building )
  {
    int slot = slotCount;
    while( --slot >= 0 )
    {
      if( appearanceCodes[slot] >= 0 && unitSides[slot] == building )
        return slot;
    }
    return -1;
  }

  private static boolean isItemLocked( final int item )
  {
    if( ( 0 & 1 << item ) != 0 )
      return true;
    return false;
  }

  private static void setActiveObject( final byte object )
  {
    // This has no effect in mode 0 or when the object is already active. Switching objects drops
    // all queued events.
    if( difficulty > 0 && activeObject != object )
    {
      previousObject = activeObject;
      activeObject = object;
      backBufferDirty = true;
      clearEffects();
    }
  }

  private static void placeStarterBuilding( final int x, final int y )
  {
    // The starter is always variant 0 and then receives upgrades 1 through 6.
    int object = createObject( 0, allocUnit( playerSide, (byte) getObjectType( 0 ), x, y, 0 ), -1, x, y );
    removeFitting( object, 1 );
    removeFitting( object, 2 );
    removeFitting( object, 3 );
    removeFitting( object, 4 );
    removeFitting( object, 5 );
    removeFitting( object, 6 );
  }

  // Integer.MIN_VALUE for x or y and a negative unit match any value.
  private static int findObject( final int x, final int y, final int unit )
  {
    int k = objectCount;
    while( --k >= 0 )
    {
      // Free entries are skipped. The scan runs from the highest index, so with several matches
      // the last one wins.
      if( objectTypes[k] >= 0 && ( x == Integer.MIN_VALUE || objectCol[k] == x ) && ( y == Integer.MIN_VALUE || objectRow[k] == y )
          && ( unit < 0 || sideUnitIndex[k] == unit ) )
        return k;
    }
    return -1;
  }

  private static int addPlotIfFree( final int x, final int y )
  {
    // Item 17 is added only when no object occupies the cell; otherwise -1 is returned.
    if( findObject( x, y, -1 ) < 0 )
      return allocUnit( playerSide, (byte) 17, x, y, 0 );
    return -1;
  }

  private static int createObject( final int variant, final int unit, final int forcedType, final int x, final int y )
  {
    int found = -1;
    // A free entry is one whose sideUnitIndex value is negative, as set by clearObject. The search
    // starts at the highest index, and the result is narrowed to a byte, so object indices must
    // stay below 128.
    for( int k = objectCount - 1; k >= 0; k-- )
    {
      if( sideUnitIndex[k] < 0 )
      {
        found = k;
        break;
      }
    }
    byte object = (byte) found;
    if( object >= 0 )
    {
      // A non-negative forcedType overrides the type taken from the unit.
      byte type = forcedType >= 0 ? (byte) forcedType : unitTypes[unit];
      objectTypes[object] = type;
      sideUnitIndex[object] = (byte) unit;
      objectNames[object] = null;
      objectCol[object] = (byte) x;
      objectRow[object] = (byte) y;
      objectHealth[object] = 100;
      objectsPlaced++;
      refreshBuildingNames();
      boolean upgradable = false;
      // Types 7..10 get upgrade slots only in mode 0, and types 11..16 only in the other modes.
      if( difficulty == 0 )
      {
        if( type >= 7 && type <= 10 )
          upgradable = true;
      } else if( type >= 11 && type <= 16 )
        upgradable = true;
      if( upgradable )
      {
        int slot = BOARD_SIZE;
        while( --slot >= 0 )
          cellKinds[object][slot] = -1;
        setIsoOrigin( 6, 8 );
        placeCell( object, 0, (byte) 0, projectedX, projectedY, (byte) 6, (byte) 7, false );
        // Outside mode 0, the selected object only gets anchor 0; the level-based layout and the
        // variant-0 flag and option are skipped.
        if( difficulty == 0 || object != defaultCell )
        {
          // Variant v selects layout v+1. Variants above 3 get no layout beyond anchor 0.
          byte level = (byte) ( variant + 1 );
          if( level == 1 )
          {
            // Anchors sit 5% of the room width to the side and 60% of the height down; for
            // example, with roomWidth 200 the side shift is 10.
            placeCell( object, 1, level, placeX1 - roomWidth * 5 / 100, placeY1 + roomHeight * 60 / 100, (byte) 0, (byte) 4, true );
            placeCell( object, 2, level, placeX2 - roomWidth * 5 / 100, placeY2 + roomHeight * 60 / 100, (byte) 0, (byte) 1, true );
            placeCell( object, 3, level, placeX3 + roomWidth * 5 / 100, placeY3 + roomHeight * 60 / 100, (byte) 1, (byte) 0, true );
            placeCell( object, 4, level, placeX4 + roomWidth * 5 / 100, placeY4 + roomHeight * 60 / 100, (byte) 4, (byte) 0, true );
          } else if( level == 2 )
          {
            placeKind2Fitting( object, (byte) 1, (byte) 6, (byte) 1, true, true );
            placeKind2Fitting( object, (byte) 1, (byte) 3, (byte) 2, true, true );
            placeKind2Fitting( object, (byte) 3, (byte) 1, (byte) 3, false, true );
            placeKind2Fitting( object, (byte) 6, (byte) 1, (byte) 4, false, true );
          } else if( level == 3 )
          {
            placeKind3Fitting( object, (byte) 0, (byte) 4, (byte) 3, true );
            placeKind3Fitting( object, (byte) 6, (byte) 0, (byte) 2, true );
            placeKind3Fitting( object, (byte) 6, (byte) 4, (byte) 4, true );
          } else if( level == 4 )
          {
            placeKind4Fitting( object, 2, 1, (byte) 1, true );
            placeKind4Fitting( object, 2, 4, (byte) 2, true );
            placeKind4Fitting( object, 6, 1, (byte) 3, true );
            placeKind4Fitting( object, 6, 4, (byte) 4, true );
          }
          if( variant == 0 )
          {
            placeCell5Fitting( object, (byte) 2, true );
            placeCell6Fitting( object, 3, true );
          }
        }
        setFittingLevel( object, 0, 0 );
      }
      return object;
    }
    return -1;
  }

  private static void clearObject( final int object )
  {
    // A value of -1 marks the entry free: findObject skips negative types, and createObject reuses
    // negative items.
    objectTypes[object] = -1;
    sideUnitIndex[object] = -1;
    objectNames[object] = null;
    objectCol[object] = -1;
    objectRow[object] = -1;
    objectHealth[object] = -1;
  }

  private static int getObjectType( final int variant )
  {
    // Variant 0 maps difficulty 1..3 to type 11..13, and variants 1..3 map to 14..16. These match
    // categories 1..3 in getObjectCategory.
    if( variant == 0 )
      return 11 + ( difficulty - 1 );
    return 14 + ( variant - 1 );
  }

  /**
   * The category is the argument to buildingPrice in computeTotalValue; -1 leaves the type out of
   * the total.
   */
  private static int getObjectCategory( final int type )
  {
    switch( type )
    {
      case 7:
      case 8:
      case 9:
      case 10:
        return 0;
      case 11:
      case 12:
      case 13:
        return 0;
      case 14:
        return 1;
      case 15:
        return 2;
      case 16:
        return 3;
      default:
        return -1;
    }
  }

  private static int firstPlotColumn()
  {
    int column = 3;
    // Mode 2 uses 4 as the base, 2 as the minimum and 5 as the maximum; the other modes use 3, 3
    // and 6.
    if( difficulty == 2 )
      column++;
    return column;
  }

  private static int middlePlotRow()
  {
    if( difficulty == 2 )
      return 2;
    return 3;
  }

  private static int secondPlotColumn()
  {
    if( difficulty == 2 )
      return 5;
    return 6;
  }

  private static void adjustExtraObjects( final int delta )
  {
    // extraObjects is a byte, and the compound add narrows without a check, so it wraps past 127.
    if( delta != 0 )
      extraObjects += delta;
  }

  private static void resetScores()
  {
    int k = 4;
    while( --k >= 0 )
    {
      modeScores[k] = 0;
      modeBonuses[k] = 0;
    }
    setScoreValue( 0, 0 );
    setScoreValue( 1, 0 );
  }

  private static void addMoney( final int amount )
  {
    setScoreValue( 0, money + amount );
  }

  private static void setScoreValue( final int which, final int value )
  {
    // The limit of 9,999,999 keeps every value within the seven digits that decodeDigits is given.
    int clamped = clampInt( value, 0, 9999999 );
    // Only score 0 is money; setting it also records the score for the current mode. Other values
    // only update the row digits.
    if( which == 0 )
    {
      money = clamped;
      modeScores[difficulty] = clamped;
      decodeDigits( moneyDigits, previousMoneyDigits, moneyDigitCountdowns, 7, clamped );
      return;
    }
    decodeDigits( readoutDigits, previousReadoutDigits, readoutDigitCountdowns, 7, clamped );
  }

  private static int computeIntakeFee()
  {
    int total = 0;
    int k = 4;
    while( --k >= 0 )
    {
      byte inmate;
      // Only inmate filling one of the four posts of the current row add to the rating. Wing
      // levels 1 and 2 add a flat 200 and 400.
      if( ( inmate = rosterAt( rosterRow, k ) ) >= 0 )
        total += readPackedValue( 12, inmateProfiles[inmate], 2 );
    }
    if( rosterRow == 1 )
      total += 200;
    else if( rosterRow == 2 )
      total += 400;
    return total;
  }

  private static int computeTotalValue()
  {
    int total = 0;
    int k = objectCount;
    while( --k >= 0 )
    {
      byte type;
      byte category;
      if( ( type = objectTypes[k] ) >= 0 && ( category = (byte) getObjectCategory( type ) ) >= 0 )
      {
        total += buildingPrice( category );
        int slot = BOARD_SIZE;
        while( --slot >= 0 )
        {
          byte kind;
          // Only filled and active upgrade slots add to the object's base value.
          if( ( kind = cellKinds[k][slot] ) >= 0 && hasFitting( (byte) k, slot ) )
            total += fittingCost( (byte) k, slot, kind, -128, fittingLevel( k, slot ) );
        }
      }
    }
    return total;
  }

  private static boolean isDemoMode()
  {
    if( demoMode )
      return true;
    return false;
  }

  // Option ids start at 232; each one is a bit of optionFlags.
  private static boolean isOptionSet( final int option )
  {
    // The option id minus 232 must be 0..31; for example, id 235 is bit 3.
    if( ( optionFlags & 1 << option - 232 ) != 0 )
      return true;
    return false;
  }

  private static void setOption( final int option, final boolean on )
  {
    int bit = option - 232;
    if( on )
    {
      optionFlags |= 1 << bit;
      return;
    }
    optionFlags &= ~( 1 << bit );
  }

  private static boolean tryShowMessage( final int option, final boolean alreadySeen, final boolean allowed, final boolean modal, final int unit,
      final int titleId, final int sender, final boolean withSound, final boolean withPause )
  {
    // An already-seen message is only marked. A new one is shown only if it is allowed and no
    // other message is pending (messageId is -1), and the option is marked so it is not offered
    // again. The method returns true only when it shows the message.
    if( alreadySeen )
    {
      setOption( option, true );
    } else if( allowed && messageId == -1 )
    {
      setOption( option, true );
      messageDelay = unit;
      showMessage( option, modal, titleId, sender, withSound, withPause );
      return true;
    }
    return false;
  }

  // Returns true the first time a hint is asked for; tutorial mode does not record it.
  private static boolean firstTimeHint( final int mask )
  {
    boolean wasShown = ( shownHints & mask ) != 0;
    if( !demoMode )
      shownHints |= mask;
    if( !wasShown )
      return true;
    return false;
  }

  private static void showBuyConfirmation()
  {
    infoTextId = 194;
    currentScreen = 74;
  }

  private static void changeDifficulty( final int delta )
  {
    if( delta != 0 )
    {
      difficulty += delta;
      // The row digits change to the stored score of the new mode, so difficulty must stay within
      // the four modes.
      decodeDigits( readoutDigits, previousReadoutDigits, readoutDigitCountdowns, 7, modeScores[difficulty] );
    }
  }

  private static int scrollSelection( final int count, final int current )
  {
    int last = count - 1;
    int step;
    int direction = flagsToDx( computeDirection( false ) );
    // Movement stops at both ends of 0..last. Reaching the first or last entry marks the screen
    // dirty, and any real move starts a transition.
    if( direction < 0 && current > 0 || direction > 0 && current < last )
    {
      scrollDirection = direction;
      heldActions = 0L;
      onSelectionChanged();
      if( direction < 0 && current == 1 || direction > 0 && current == last - 1 )
        markDirty( true );
      step = direction;
    } else
    {
      step = 0;
    }
    if( step != 0 )
      beginTransition();
    return step;
  }

  private static void beginTransition()
  {
    // The transition runs for 550 units of the clock from now, with no target chosen yet.
    transitionEnd = gameClock.now() + 550;
    needsOverlayRedraw = false;
    transitionTarget = -1;
    currentScreen = 72;
  }

  private static byte getRowEntry( final int row )
  {
    return newFittingsDays[getRowEntryIndex( row )];
  }

  private static int getRowEntryIndex( final int row )
  {
    // Each row holds 10 entries, so goalSteps values must be 0..9.
    return row * 10 + goalSteps[row];
  }

  private static String getMessageText()
  {
    int sender;
    // A sender other than the active object gets its name, a colon and two '|' before the text.
    // textBuffer is shared and cleared here, so the returned string must be built before the
    // buffer is reused.
    if( ( sender = messageSender ) >= 0 && sender != activeObject )
    {
      textBuffer.setLength( 0 );
      textBuffer.append( objectNames[sender] );
      textBuffer.append( ":" );
      textBuffer.append( '|' );
      textBuffer.append( '|' );
      textBuffer.append( getCachedString( messageId ) );
      return textBuffer.toString();
    }
    return getCachedString( messageId );
  }

  private static void showMessage( final int id, final boolean modal, final int titleId, final int sender, final boolean withSound, final boolean withPause )
  {
    messageId = id;
    messageSender = sender;
    messageModal = modal;
    messageIcon = titleId;
    // A message with a title (titleId: 155 Tip, 152 Warning) is the hint page 31, drawn by its id.
    if( titleId >= 0 )
    {
      eventType = id;
      hintTitleId = titleId;
    }
    currentScreen = titleId >= 0 ? 31 : 75;
  }

  private static void queuePulseEffect( final int x, final int y, final boolean flat, final boolean large )
  {
    queueEffect( (byte) 10, x, y, flat ? 1 : 0, large ? 1 : 0 );
  }

  private static void queueMoveEffect( final int x, final int y )
  {
    queueEffect( (byte) 6, x, y, 0, 0 );
  }

  private static int queueEffect( final byte type, final int x, final int y, final int param, final int extra )
  {
    int slot = -1;
    // There are 20 fixed slots and -1 marks a free one. When all are in use the event is dropped
    // and -1 is returned.
    for( int k = 0; k < 20; k++ )
    {
      if( effectType[k] == -1 )
      {
        slot = k;
        break;
      }
    }
    if( slot == -1 )
      return slot;
    effectType[slot] = type;
    effectX[slot] = x;
    effectY[slot] = y;
    effectParamA[slot] = param;
    effectParamB[slot] = extra;
    effectStart[slot] = timeSource.now();
    return slot;
  }

  private static void clearEffects()
  {
    // The null check allows clearing before the event arrays exist.
    if( effectType != null )
    {
      for( int k = 0; k < 20; k++ )
        effectType[k] = -1;
    }
  }

  private static void drawEffectSprite( Graphics g, int x, int y, int spriteIndex, int frameIndex )
  {
    drawSprite( g, 0x16 + spriteIndex, x, y, frameIndex );
  }

  // Five particles rise and sway over a 512-step life; each uses the random stream the same number of times.
  private static void drawParticles( Graphics g, final int x, final int y, final int life, final int seed, int density, final int sprite, final int frame )
  {
    randomSeed = seed;
    for( int k = 0; k < 5; k++ )
    {
      int age;
      // Particle k starts k*512/5 steps later, so with life 300, particle 1 has age 198 and
      // particle 3 (born at 307) is not drawn yet.
      if( ( age = life - ( k << 9 ) / 5 ) > 0 && age < 512 )
      {
        // The rise is age*12/128, so a particle near the end of its life at age 511 is about 47
        // pixels above y.
        int py = y - ( age * 12 >> 7 );
        int baseX = x + ( ( ( nextRandom() >> 4 ) % 12 - 6 ) * age >> 9 );
        int px = baseX + ( sinScaled( ( nextRandom() >> 3 & 0x1ff ) + age, 6 ) * age >> 9 );
        if( sprite != -1 && ( k & 1 ) == 0 )
        {
          drawEffectSprite( g, px, py, sprite, age >> 4 );
          advanceRandom();
        } else
        {
          // Each plain particle lowers the threshold by 50 before its roll, so later particles are
          // less likely to switch to frame 1.
          density -= 50;
          int particleFrame = frame;
          if( ( nextRandom() >> 3 ) % 25 < density )
            particleFrame = 1;
          drawParticle( g, px, py, particleFrame );
        }
      } else
      {
        advanceRandom();
        advanceRandom();
        advanceRandom();
      }
    }
  }

  private static final void drawParticle( Graphics g, int x, int y, int frame )
  {
    drawSprite( g, 0x13, x, y, frame );
  }

  private static void drawSparks(Graphics g, int cx, int cy, int progress, int seed, int sprite, int width, int height,
      int extra) {
    randomSeed = seed;
    int count = 3;
    int left = cx - (width >> 1);
    int top = cy - (height >> 1);
    int n = count;
    while (--n >= 0) {
      int phase;
      // Each of the three sparks starts 256/count later than the one before and shows only while
      // its phase is strictly between 0 and 768. For n=2, progress 500 gives phase 330 and sprite
      // frame 330*7/768 = 3.
      if ((phase = progress - (n << 8) / count) > 0 && phase < 768) {
        // Width and height must be nonzero because they are used as moduli for the random offsets.
        drawSprite(g, sprite, left + (nextRandom() >> 3) % width, top + (nextRandom() >> 3) % height, phase * 7 / 768);
        continue;
      }
      // keeps the random sequence in step with the drawn case
      advanceRandom();
      advanceRandom();
    }
  }

  private static void fillSlots(int[] buffer, int v0, int v1, int v2, int v3, int v4, int v5, int v6, int v7, int v8,
      int v9, int v10, int v11, int v12, int v13) {
    buffer[0] = v0;
    buffer[1] = v1;
    buffer[2] = v2;
    buffer[3] = v3;
    buffer[4] = v4;
    buffer[5] = v5;
    buffer[6] = v6;
    buffer[7] = v7;
    buffer[8] = v8;
    buffer[9] = v9;
    buffer[10] = v10;
    buffer[11] = v11;
    buffer[12] = v12;
    buffer[13] = v13;
  }

  private static void setUpNewGame() {
    previousCell = -1;
    hudSlideStart = -1;
    currentCell = -1;
    resetAll();
    createObject(-128, 127, 18, -128, -128);
    if (difficulty == 0) {
      int trainingBuilding = createObject(0, allocUnit(playerSide, (byte) (7 + difficulty), 2, 2, 0), -1, 2, 2);
      addGuard(trainingBuilding);
      if (isDemoMode()) {
        byte side = (byte) trainingBuilding;
        setFittingLevel(side, 1, 1);
        setFittingLevel(side, 2, 1);
        setFittingLevel(side, 3, 3);
        setFittingLevel(side, 4, 6);
        setFittingLevel(side, 5, 7);
        setFittingLevel(side, 6, 2);
      }
    } else {
      createObject(-1, allocUnit(playerSide, (byte) (7 + difficulty), -1, 2, 0), -1, -1, 2);
      int building = createObject(0, allocUnit(playerSide, (byte) getObjectType(0), firstPlotColumn(), 0, 0), -1,
          firstPlotColumn(), 0);
      addGuard(building);
      if (difficulty == 3 && subMode == 0) {
        removeFitting(building, 1);
        removeFitting(building, 2);
        removeFitting(building, 3);
        removeFitting(building, 4);
        removeFitting(building, 5);
        if (difficulty == 3) {
          placeStarterBuilding(firstPlotColumn(), middlePlotRow());
          placeStarterBuilding(firstPlotColumn(), 6);
        }
      }
      if (difficulty == 1) {
        addPlotIfFree(firstPlotColumn(), 0);
        addPlotIfFree(firstPlotColumn(), middlePlotRow());
      } else if (difficulty == 2) {
        addPlotIfFree(firstPlotColumn(), 0);
        addPlotIfFree(firstPlotColumn(), middlePlotRow());
        addPlotIfFree(secondPlotColumn(), 0);
        addPlotIfFree(secondPlotColumn(), middlePlotRow());
      } else if (difficulty == 3) {
        addPlotIfFree(firstPlotColumn(), 0);
        addPlotIfFree(firstPlotColumn(), middlePlotRow());
        addPlotIfFree(firstPlotColumn(), 6);
        addPlotIfFree(secondPlotColumn(), 0);
        addPlotIfFree(secondPlotColumn(), middlePlotRow());
        addPlotIfFree(secondPlotColumn(), 6);
      }
    }
    setScoreValue(0, modeScores[difficulty]);
  }

  // The building the inmates come into (createRandomInmate's) starts with a guard: he is put at its
  // corner (createGuard) and walks to a free cell clear of the fittings (tryMoveUnit's guard walk).
  private static void addGuard(int side) {
    int guard = createGuard((byte) side, 0, 0);
    setUnitFlag(guard, 1, false, false);
    tryMoveUnit(guard, true, -1);
  }

  private static void beginPhase(boolean slideHudOut) {
    timeSource.reset();
    playState = 2;
    // -1 means no start time was recorded for this phase.
    hudSlideStart = slideHudOut ? gameClock.getTime() : -1;
  }

  private static void refreshState() {
    applyState(playState != 0);
  }

  private static void applyState(boolean animate) {
    // While a phase runs (playState 2) screen state is left untouched.
    if (playState != 2) {
      drawnListSelection = 0;
      if (!animate) {
        // Without animation the screen is cleared, unless it is screen 76, which is reset instead.
        boolean hadScore = currentScreen == 76;
        if (!hadScore) {
          playMenuMusic();
        } else {
          resetScreenState();
        }
      } else {
        resetScreenState();
      }
      highlightedItem = -1;
    }
  }

  private static boolean isSelectableTile() {
    // The cursor must lie in 0..lastUnit before unitTypes is indexed. A target tile that differs
    // from the cursor blocks selection.
    if (focusIndex >= 0 && focusIndex != targetIndex || targetIndex < 0 || targetIndex > lastUnit) {
      return false;
    }
    byte type = unitTypes[targetIndex];
    // Only tile types 7, 8 and 9 count as selectable.
    return (type == 7 ? 1 : (type == 8 ? 1 : (type == 9 ? 1 : 0))) != 0;
  }

  private static String getHelpText() {
    setOption(232, true);
    return getCachedString(232);
  }

  private static String buildStatusText() {
    String itemText = null;
    String levelText = null;
    String nextLevelText = null;

    int closestId = -1;
    for (int i = 0; i < 4; i++) {
      int id = categoryGoals[i];
      if (!isBuildingUnlocked(i) && difficulty >= categoryMinMode[i]) {
        closestId = id;
        break;
      }
    }
    // A secret replaces the bonus pick only when its id is lower, or when no bonus qualified. The
    // first secret that does so ends the search.
    for (int j = 0; j < 3; j++) {
      int id = groupGoals[j];
      if (!isRiskGroupUnlocked(j) && difficulty >= groupMinMode[j])
        if (closestId < 0 || id < closestId) {
          closestId = id;
          break;
        }
    }
    if (closestId >= 0) {
      itemText = intToString(closestId);
    }
    if (unlockedLevel < maxUnlockLevel) {
      levelText = intToString(getFittingsUnlockDay(difficulty));
    }
    // The level + 1 lookup is done only while level is below 3.
    if (difficulty < 3 && !isModeUnlocked(difficulty + 1)) {
      nextLevelText = intToString(modeGoals[difficulty + 1]);
    }

    // textBuffer is shared, so it is cleared before each build. Every optional section after the
    // first line is preceded by two '|' characters.
    bodyBuffer.setLength(0);
    bodyBuffer.append(isModeComplete(difficulty) ? getCachedString(179) : getCachedString(180));
    if (itemText != null) {
      bodyBuffer.append('|');
      bodyBuffer.append('|');
      bodyBuffer.append(formatMessage(181, itemText, null, null, null, null, null, null, null));
    }
    if (levelText != null) {
      bodyBuffer.append('|');
      bodyBuffer.append('|');
      bodyBuffer.append(formatMessage(182, levelText, null, null, null, null, null, null, null));
    }
    if (nextLevelText != null) {
      bodyBuffer.append('|');
      bodyBuffer.append('|');
      bodyBuffer.append(formatMessage(183, nextLevelText, null, null, null, null, null, null, null));
    }
    return bodyBuffer.toString();
  }

  private static int countDestinations() {
    int currentLevel = difficulty;

    // Level 0 always yields 0. At other levels the result is one less than the entry count, and
    // one less again with a selection. With objectsPlaced 5 it is 4 without a selection and 3 with
    // one.
    int count = hasUnitInHand()
        ? currentLevel == 0 ? 0
            : objectsPlaced - 1
        : currentLevel == 0 ? 0
            : objectsPlaced;
    if (currentLevel > 0) {
      count--;
    }
    return count;
  }

  private static boolean hasAvailableItem() {
    // The four cells are scanned from 3 down to 0. A negative id marks an empty cell and is
    // skipped.
    for (int i = 4; --i >= 0;) {
      byte id = rosterAt(currentCell, i);
      if (id >= 0 && !isRiskGroupUnlocked(cellItems[id])) {
        return true;
      }
    }
    return false;
  }

  private static void drawPulse(int cx, int cy, int base, int shift, int color, int phase, int totalFrames) {
    Graphics g = currentGraphics;
    // A nonnegative phase sets the pulse position; otherwise animationTick drives it. totalFrames must
    // be nonzero.
    int cyclePosition = phase >= 0 ? phase % totalFrames : animationTick % totalFrames;
    g.setColor(color);
    // The position is scaled into 0..127 before sinScaled is called.
    int pulse = sinScaled((cyclePosition << 7) / totalFrames, base);
    int height = pulse >> shift;
    int x = cx - pulse / 2;
    int y = cy - height / 2;
    drawOval(g, x, y, pulse, height, 0, 360);
    // A second oval one pixel to the left thickens the outline.
    drawOval(g, x - 1, y, pulse, height, 0, 360);

  }

  private static void releaseBuffer() {
    backBuffer = null;
    backGraphics = null;
  }

  /**
   * The buffer is created only when it is absent and is then marked dirty so its first use redraws
   * it. After releaseBuffer it can be created again.
   */
  private static void createBuffer() {
    if (backBuffer == null) {
      backBuffer = Image.createImage(backBufferWidth, backBufferHeight);

      backGraphics = backBuffer.getGraphics();
      backBufferDirty = true;
    }
  }

  private static void setIsoOrigin(int ox, int oy) {
    // Multiplication binds tighter than the shift. With tileWidth 32, tileHeight 16, ox 2 and oy 1
    // the result is x 16 and y 32.
    projectedX = (ox * tileWidth >> 1) - (oy * tileWidth >> 1);
    projectedY = (ox * tileHeight >> 1) + (oy * tileHeight >> 1) + (tileHeight >> 1);
  }

  private static void setIsoOffsetRight(int ox, int oy) {
    // This matches setIsoOrigin except that x is moved half a tile to the right. setIsoOffsetLeft
    // moves it half a tile to the left.
    projectedX = (ox * tileWidth >> 1) - (oy * tileWidth >> 1) + (tileWidth >> 1);
    projectedY = (ox * tileHeight >> 1) + (oy * tileHeight >> 1) + (tileHeight >> 1);
  }

  private static void setIsoOffsetLeft(int ox, int oy) {
    projectedX = (ox * tileWidth >> 1) - (oy * tileWidth >> 1) - (tileWidth >> 1);
    projectedY = (ox * tileHeight >> 1) + (oy * tileHeight >> 1) + (tileHeight >> 1);
  }

  private static void projectScaled(int x, int y) {
    // Scaling by 1024 keeps fractional precision when dividing by the tile sizes, which must be
    // nonzero.
    int dx = x * 1024 / tileWidth;
    int dy = y * 1024 / tileHeight;
    projectedX = (dx + dy) / 1024;
    projectedY = (dy - dx) / 1024;
  }

  private static void projectShifted(int x, int y) {
    projectedX = (x << 1) / 2 - (y << 1) / 2 >> 12;
    projectedY = x / 2 + y / 2 >> 12;
  }

  private static void projectFixed(int x, int y) {
    // The 12-bit shift overflows int once x or y exceeds about 2^19 in magnitude.
    int dx = x << 12;
    int dy = y << 12;
    projectedX = (dy * 2 + dx * 1) / 2;
    projectedY = (dy * 2 - dx * 1) / 2;
  }


    private static void renderScene(boolean inYard) {
        // State 30 enables the cell markers drawn further down for the side that is not the
        // player's.
        boolean onPlayPage = currentScreen == 30;

        needsOverlayRedraw = false;
        // The back buffer is created on first use. After that, selectInitialTarget runs before anything
        // is drawn.
        if (backBuffer == null) {
            createBuffer();
            selectInitialTarget();
            setAnchor(centerX, centerY);
        }

        Graphics g = currentGraphics;
        Graphics mapG = backGraphics;
        int mapW = backBufferWidth;
        int mapH = backBufferHeight;

        g.setColor(0x222728);
        fillRect(g, 0, 0, displayWidth, displayHeight);

        int focus = focusIndex;
        // Centres the anchor point in the view. The `>>` binds looser than `-`, so this subtracts
        // (viewWidth - mapW) / 2, and only when the map is narrower than the view. Example:
        // viewWidth 240, mapW 200, anchorScreenX 10 gives 120 - 10 - 20 = 90.
        int tx = (viewWidth >> 1) - anchorScreenX - maxInt(0, viewWidth - mapW >> 1);
        int ty = (viewHeight >> 1) - anchorScreenY - maxInt(0, viewHeight - mapH >> 1);
        g.translate(tx, ty);

        // the static map is drawn into the back buffer only when it changed
        if (backBufferDirty) {
            mapG.setColor(0x222728);
            fillRect(mapG, 0, 0, mapW, mapH);
            // Map drawing below uses centre-relative coordinates. The translation must be undone
            // before backBufferDirty is cleared, because mapG keeps its translation between calls.
            mapG.translate(mapW >> 1, mapH >> 1);

            if (inYard) {
                int tileFrame = 32 + difficulty;
                // Enough 46x27 tiles to cover the larger map axis. Example: a 240x320 map gives
                // max(6, 12) = 12, so rows and columns each run from -12 to 11.
                int range = maxInt(1 + backBufferWidth / 46, 1 + backBufferHeight / 27);
                for (int row = -range; row < range; row++) {
                    for (int col = -range; col < range; col++) {
                        drawFrame(mapG, tileFrame, row * cellStepX + col * tileColDx, row * cellStepY + col * tileColDy);
                    }
                }
                // Difficulty 1 gives 95, difficulty 2 gives 120, and any other value gives 143.
                int wallWidth = difficulty == 1 ? 95 : difficulty == 2 ? 120 : 143;
                saveClip(mapG);
                // Restricts the ring to the right of the centre line. The clip is twice the view
                // height, centred vertically.
                applyClip(mapG, 0, -viewHeight, wallWidth, viewHeight << 1);
                drawRing(mapG, -3, -1, -1, -1, true, 14);
                int translateX = mapG.getTranslateX();
                // The mirrored left half is drawn only when the buffer's translation is not
                // negative.
                if (translateX >= 0) {
                    applyClip(mapG, -wallWidth, -viewHeight, wallWidth, viewHeight << 1);
                    drawRing(mapG, -1, -3, 0, 0, false, 14);
                }
                restoreClip(mapG);
                saveClip(mapG);
                applyClip(mapG, 0, -viewHeight, wallWidth, viewHeight << 1);
                drawRing(mapG, difficulty == 1 ? 3 : difficulty == 2 ? 4 : 5, -3, 0, 0, false, 14);
                if (translateX >= 0) {
                    applyClip(mapG, -wallWidth, -viewHeight, wallWidth, viewHeight << 1);
                    drawRing(mapG, -3, difficulty == 1 ? 3 : difficulty == 2 ? 4 : 5, 0, -1, true, 14);
                }
                restoreClip(mapG);
            } else {
                int dx = outerCellCornerX - innerCellCornerX;
                int dy = outerCellCornerY - innerCellCornerY;
                byte side = activeSide;
                int category = getObjectCategory(unitTypes[sideUnitIndex[side]]);

                if (category == 0) {
                    drawCellRoom(mapG, 0, 0, 1, 0x343540, 0, 0, innerCellCornerX, innerCellCornerY, 0, 0);
                    drawCellRoom(mapG, 0, 0, 2, 0x43484C, 0, 0, innerCellCornerX, innerCellCornerY, 0, 0);
                    drawCellRoom(mapG, 0, 0, 0, 0x343540, dx, dy, outerCellCornerX, outerCellCornerY, dx, dy);
                    drawCellRoom(mapG, 0, 0, 3, 0x43484C, innerCellCornerX - outerCellCornerX, dy, outerCellCornerX, outerCellCornerY, -dx, dy);
                }

                drawFloorTiles(mapG, dotOffsetX, dotOffsetY, 4, 4, -1);

                if (category == 0) {
                    drawTripleLine(mapG, 0, 0, 0, 0, 1);
                    drawTripleLine(mapG, 0, 0, 0, 0, 2);
                    drawTripleLine(mapG, 0, 0, dx, dy, 0);
                    drawTripleLine(mapG, 0, 0, innerCellCornerX - outerCellCornerX, dy, 3);
                }

                drawBlock(mapG, 0, 0, category, shadedWallTopColor, shadedWallSideColor, backWallHeight, spriteWidth, door2StartX, door2EndX, door1StartX, door1EndX, true);
                drawBlock(mapG, 0, 0, category, wallTopColor, wallSideColor, backWallHeight, spriteWidth, door3StartX, door3EndX, door4StartX, door4EndX, false);

                // Enough wall sprites to cross the board plus three. The loop counts down so the
                // far sprites are painted first.
                int count = boardWidth / stepX + 3;
                int topY = (boardHeight << 1) - stepY + wallRowOffset;
                for (int i = count; --i >= 0;)
                    drawSprite(mapG, 37, i * stepX, topY - i * stepY, (i & 1) << 1);

                int leftTopY = (boardHeight << 1) - stepY + wallRowOffset;
                for (int i = count; --i >= 0;)
                    drawSprite(mapG, 37, -37 - i * stepX, leftTopY - i * stepY, 1 + ((i & 1) << 1));

                int wallY = -backWallOffset - backWallHeight;
                int gateX = -floorCornerX;
                int gateY = wallY - extraOffset;
                for (int row = 0; row < 6; row++) {
                    for (int i = 2; --i >= 0;)
                        drawSprite(mapG, 37, -boardWidth - 37 + 1 - i * stepX,
                                (boardHeight >> 1) - row * (36 - floorCornerY) - 2 - wallRowOffset - i * stepY,
                                1 + ((row & 1) << 1));
                }
                for (int row = 0; row < 6; row++) {
                    for (int i = 2; --i >= 0;)
                        drawSprite(mapG, 37, boardWidth + i * stepX,
                                (boardHeight >> 1) - row * (36 - floorCornerY) - 2 - wallRowOffset - i * stepY,
                                (row & 1) << 1);
                }

                drawWallSegments(mapG, gateX, gateY, 4, false);
                drawWallSegments(mapG, -37, wallY, 4, true);
                drawWallSegments(mapG, -37 + floorCornerX, wallY - backWallOffset, 4, true);
                drawWallSegments(mapG, gateX + floorCornerX, wallY - (36 - floorCornerY) - 1, 4, false);

                if (category == 1) {
                    drawCellFitting(mapG, false, true, side, 1, 0, 46, 10);
                    drawCellFitting(mapG, false, true, side, 2, 0, 46, 10);
                    drawCellFitting(mapG, true, true, side, 3, 0, 46, 10);
                    drawCellFitting(mapG, true, true, side, 4, 0, 46, 10);
                }
                if (category == 0) {
                    for (int i = 4; --i >= 0;) {
                        drawPanel(mapG, i, false);
                        if (fittingHasFeature(side, i + 1, 9)) {
                            boolean leftSide = i < 2;
                            drawSprite(mapG, 93, cellPosX[side][i + 1] - 10,
                                    cellPosY[side][i + 1] - 11 - 31 - partitionHeight * 55 / 100,
                                    leftSide ? 0 : 11);
                        }
                    }
                }
                // Only cells with action state 2 get their unit drawn into the map buffer.
                if (cellKinds[side][5] == 2)
                    drawFittingAt(mapG, cellPosX[side][5] - doorOffsetX, cellPosY[side][5] - doorOffsetY, false, true, activeSide, 5, 6, 0, 10);
                if (cellKinds[side][6] == 2)
                    drawFittingAt(mapG, cellPosX[side][6] + doorOffsetX, cellPosY[side][6] - doorOffsetY, true, true, activeSide, 6, 0, 46, 10);
            }

            mapG.translate(-(mapW >> 1), -(mapH >> 1));
            backBufferDirty = false;
        }

        // Anchor 20 is Graphics.TOP | Graphics.LEFT, drawn from the map's top-left, which is half
        // its size left of and above the origin.
        g.drawImage(backBuffer, -(mapW >> 1), -(mapH >> 1), 20);
        g.translate(0, 0);

        // sort the draw order so that lower objects are drawn last
        boolean sorted;
        // Repeated adjacent-swap passes until one pass makes no swap. The result puts the largest
        // unitScreenY at drawOrder[0]. With zero or one item the inner loop never runs.
        do {
            sorted = true;
            int n = itemCount;
            while (--n > 0) {
                byte item = drawOrder[n];
                byte k2 = drawOrder[n - 1];
                if (unitScreenY[item] > unitScreenY[k2]) {
                    drawOrder[n] = k2;
                    drawOrder[n - 1] = item;
                    sorted = false;
                }
            }
        } while (!sorted);

        int n = itemCount;
        // Walks drawOrder from the end, so the smallest unitScreenY is painted first and the largest
        // last, on top.
        while (--n >= 0) {
            byte item = drawOrder[n];
            int hp = appearanceCodes[item];
            // A negative health marks an entry that is no longer drawn. Entries belonging to
            // another side are skipped too.
            if (hp < 0) continue;
            if (unitSides[item] != activeSide) continue;
            int ux = unitScreenX[item];
            int uy = unitScreenY[item];
            // Indices below firstGuard are own units, indices up to firstMapObject are enemies, and the
            // rest are objects typed by unitTypes. Own units and enemies are only drawn on the
            // non-full pass.
            if (item < firstGuard) {
                if (!inYard) {
                    drawUnit(g, item, hp, ux, uy);
                    // The marker animates from the time source, not the frame tick.
                    if (actionMode == 2 && !isUnselectable(activeSide, item) && linkedUnit[item] < 0)
                        drawSprite(g, 53, ux, uy - 34, timeSource.now());
                }
            } else if (item < firstMapObject) {
                if (!inYard)
                    drawUnit(g, item, hp, ux, uy);
            } else {
                byte k2 = unitTypes[item];
                if (k2 == 2) {
                    drawFittingAt(g, ux, uy, false, true, unitSides[item], unitCellSlots[item], 0, 0, 5);
                } else if (k2 == 3) {
                    drawFittingAt(g, ux, uy, false, true, unitSides[item], unitCellSlots[item], 0, 0, 5);
                } else if (k2 >= 7 && k2 <= 16) {
                    int py = uy - 4;
                    if (targetIndex == item)
                        drawPulse(ux, py + 6, highlightSize * 120 / 100, 1, selectHighlightColor(), -1, 12);
                    // Flags 7 to 16 map to sprite frames 63 to 72.
                    drawSprite(g, k2 + 63 - 7, ux, py + 6, 0);
                    if (k2 >= 11 && k2 <= 13 && unitCol[item] == firstPlotColumn() && unitRow[item] == 0)
                        drawSprite(g, 74, ux - 12, py - 3, animationTick >> 1);
                    if (k2 >= 11 && k2 <= 16) {
                        int slot = findObject(Integer.MIN_VALUE, Integer.MIN_VALUE, item);
                        // The selector moves 10 right and 8 lower on the target object, so it
                        // clears the highlight oval.
                        drawSelector(ux + (targetIndex == item ? 10 : 0), py + (targetIndex == item ? -6 : -14), slot, true);
                    }
                } else if (k2 == 17) {
                    if (focusIndex == item || targetIndex == item)
                        drawPulse(ux, uy, highlightSize >> 1, 1, selectHighlightColor(), -1, 12);
                    drawFrame(g, 38, ux, uy + 5);
                }
            }
        }

        // Command 7 hides the cursor oval. Otherwise the oval is filled only for kinds isPlainCellType
        // accepts.
        if (selectionKind != 7) {
            drawPulse(cursorScreenX, getCursorY(), highlightSize >> 1, isPlainCellType(selectionKind) ? 1 : 0, selectHighlightColor(), -1, 12);
        }

        if (activeSide != playerSide && onPlayPage) {
            byte shownSide = activeSide;
            int cell = BOARD_SIZE;
            // Visits cells 9 down to 0, skipping those with action state -1 or without flag 1.
            while (--cell >= 0) {
                if (cellKinds[shownSide][cell] == -1)
                    continue;
                if (!hasCellFlag(shownSide, cell, 1))
                    continue;
                int sx = cellPosX[shownSide][cell];
                int sy = cellPosY[shownSide][cell];
                if ((actionMode == 1 || actionMode == 2) && focusIndex >= 0 && !isFighting(focusIndex))
                    drawSprite(g, 55, sx, sy, currentTick + (cell << 1));
                drawFrame(g, 54, sx, sy);
            }
        }

        if (dragging && focusIndex >= 0 && focusIndex < firstMapObject && targetIndex != focusIndex) {
            int fromX = unitX[focus];
            int fromY = unitY[focus];
            // Dot size scales with highlightSize. Example: 90 gives 2, and anything below 45 gives 0.
            int dotSize = 2 * highlightSize / 90;
            // The path is split into 84 steps. Integer division drops remainders, so the dots can
            // stop short of the aim point.
            int stepDx = (cursorWorldX - fromX) / 84;
            int stepDy = (cursorWorldY - fromY) / 84;
            int color = isFighting(focus) ? 0xFF5555 : 0xEEFFFF;
            int arcHeight = 50 * highlightSize / 90;
            int startLift = unitStates[focus] == 6 ? 11 : 25;
            int endLift = focus >= firstGuard && targetIndex >= 0 ? 25 : 0;
            // dotted arc from the selected unit to the aim point
            for (int k = 78 + currentTick % 6; k >= 0; k -= 6) {
                projectShifted(fromX + k * stepDx - dotSize / 2, fromY + k * stepDy - dotSize / 2);
                int dotX = projectedX;
                // The lift blends linearly from startLift at the unit (k = 0) to endLift at k =
                // 84, and the sine term adds the arc.
                int dotY = projectedY - sinScaled((k << 8) / 84, arcHeight) - (84 - k) * startLift / 84 - k * endLift / 84;
                g.setColor(0x333333);
                // A dark square one pixel larger on each side outlines every dot.
                fillRect(g, dotX - 1, dotY - 1, dotSize + 2, dotSize + 2);
                g.setColor(color);
                fillRect(g, dotX, dotY, dotSize, dotSize);
            }
        }

        boolean aiming = activeSide != playerSide && focus >= 0;
        // A two-pixel bob driven by the tick counter. The aiming cursor cancels it horizontally
        // but keeps it vertically.
        int bob = sinScaled(currentTick << 6, 2);
        int cursorBaseY = getCursorY() + bob - (aiming ? 0 : 5);
        int target = targetIndex;
        // The target < inmateCount check guards the unitStates lookup. Objects past firstMapObject then replace
        // or lower the offset. Example: flags 7 to 10 at difficulty 2 subtract 10 + 20 = 30.
        int cursorLift = target >= 0 && target < inmateCount && unitStates[target] == 6 ? 17 : 0;
        if (target >= firstMapObject) {
            byte k2 = unitTypes[target];
            if (k2 == 17) cursorLift = 0;
            else if (k2 >= 7 && k2 <= 10)
                cursorLift -= 10 + 40 * difficulty / 4;
            else cursorLift -= 10;
        }
        drawSprite(g, aiming ? 52 : 51, cursorScreenX + 1 + (aiming ? -bob + 6 : -2), cursorBaseY + cursorLift, aiming ? 1 : 0);

        if (effectType != null) {
            int now = timeSource.now();
            for (int k = 0; k < 20; k++) {
                if (effectType[k] <= 0) continue;
                // Scaled by 1024 before dividing, so progress is the effect's elapsed fraction in
                // 1/1024 steps. Example: type 5 (600) after 300 ms gives 300 * 1024 / 600 = 512.
                int elapsed = (now - effectStart[k]) << 10;
                int maxT;
                switch (effectType[k]) {
                    case 1:
                        maxT = 3000;
                        break;
                    case 2:
                        maxT = 3000;
                        break;
                    case 3:
                        maxT = 2000;
                        break;
                    case 4:
                        maxT = 1000;
                        break;
                    case 5:
                        maxT = 600;
                        break;
                    case 6:
                        maxT = 800;
                        break;
                    case 7:
                        maxT = 800;
                        break;
                    case 8:
                        maxT = 1200;
                        break;
                    case 9:
                        maxT = 2000;
                        break;
                    case 10:
                        maxT = 500;
                        break;
                    default:
                        maxT = 1000;
                        break;
                }
                // effect progress in 1/1024 steps
                int progress = elapsed / maxT;
                if (progress < 1024) {
                    projectShifted(effectX[k], effectY[k]);
                    switch (effectType[k]) {
                        case 1:
                            drawParticles(g, projectedX + 6, projectedY - 3, progress, effectStart[k], effectParamA[k], -1, 0);
                            break;
                        case 2:
                            drawParticles(g, projectedX, projectedY - 12, progress, effectStart[k], effectParamA[k], 1, 3);
                            break;
                        case 3: {
                            // Reseeding from the effect's start time replays the same random
                            // sequence every frame, so each particle keeps its path instead of
                            // jittering.
                            randomSeed = effectStart[k];
                            int baseY = projectedY - 24;
                            int headY = baseY - 12 - sinScaled(progress, 3);
                            baseY -= 6;
                            drawParticle(g, projectedX, headY, 4);
                            for (int p = 0; p < 5; p++) {
                                // Particles start 256/5 = 51 progress units apart, and each is
                                // drawn only while 0 < t < 768.
                                int t = progress - (p << 8) / 5;
                                if (t > 0 && t < 768) {
                                    int py = baseY - t * 12 / 768 + sinScaled(t + 128, 6);
                                    drawEffectSprite(g, projectedX + cosScaled(t + 128, 6), py, 2, t * 6 / 768);
                                }
                            }
                            break;
                        }
                        case 4: {
                            randomSeed = effectStart[k];
                            int baseY = projectedY - 30;
                            for (int p = 0; p < 5; p++) {
                                int t = progress - (p << 8) / 5;
                                if (t > 0 && t < 768) {
                                    drawEffectSprite(g, projectedX + (((nextRandom() >> 3) % 48 - 24) * (t + 128) >> 10),
                                            baseY - sinScaled(t / 3, 12) + (t * 6 * t >> 19), 0, t >> 7);
                                } else {
                                    // Consumes the same number of random values as the live
                                    // branch, so particles after an inactive one still get their
                                    // own values on every frame.
                                    advanceRandom();
                                }
                            }
                            break;
                        }
                        case 5: {
                            randomSeed = effectStart[k];
                            for (int p = 0; p < 3; p++) {
                                int t = progress - (p << 8) / 3;
                                if (t > 0 && t < 768) {
                                    int angle = nextRandom() >> 3;
                                    int radius = t * (12 + (nextRandom() >> 3) % 6) / 768;
                                    drawParticle(g, projectedX + cosScaled(angle, radius), projectedY + sinScaled(angle, radius), 2);
                                } else {
                                    // Two skips match the two nextRandom calls above.
                                    advanceRandom();
                                    advanceRandom();
                                }
                            }
                            break;
                        }
                        case 6:
                            drawSparks(g, projectedX, projectedY, progress, effectStart[k], 20, 24, 24, 3);
                            break;
                        case 7: {
                            int particles = effectParamA[k];
                            randomSeed = effectStart[k];
                            int baseY = projectedY - 24;
                            int baseX = projectedX - 6;
                            for (int p = 0; p < particles; p++) {
                                int t = progress - (p << 8) / particles;
                                if (t > 0 && t < 768) {
                                    int py = baseY - t * 24 / 768;
                                    drawParticle(g, baseX + ((nextRandom() >> 3) % 12 - 6) * t / 768 + (nextRandom() >> 3) % 12, py, 1);
                                } else {
                                    // Two skips match the two nextRandom calls above, keeping the
                                    // sequence aligned for later particles.
                                    advanceRandom();
                                    advanceRandom();
                                }
                            }
                            break;
                        }
                        case 8:
                            drawSparks(g, projectedX, projectedY, progress, effectStart[k], 21, 12, 12, 3);
                            break;
                        case 10: {
                            boolean flat = effectParamA[k] == 1;
                            boolean large = effectParamB[k] == 1;
                            drawPulse(projectedX, projectedY, large ? 24 : 12, flat ? 1 : 0, large ? 0x66FF66 : 0xFFFFFF, progress, 1024);
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    // A negative type frees the slot once the effect runs past its duration. Slots
                    // at zero or below are skipped above.
                    effectType[k] = -1;
                }
            }
        }

        g.translate(0, 0);
        // Undoes the world translation so the HUD below uses screen coordinates.
        g.translate(-tx, -ty);

        if (activeSide != playerSide) {
            int rowIndex = focus >= 0 ? focus : targetIndex;
            if (rowIndex >= 0 && rowIndex <= lastGuard) {
                int px = viewWidth - panelX;
                int py = panelY;
                if (playState == 2 && hudSlideStart >= 0) {
                    int elapsed = gameClock.now() - hudSlideStart;
                    if (elapsed < 500) {
                        // The row slides up to 48 pixels over 500 ms and is not drawn after that.
                        py += easeInSlide(0, -48, elapsed, 500);
                        drawInmateRow(g, rowIndex, selectionKind, px, py, -1, -1, -1, -1);
                    }
                } else {
                    drawInmateRow(g, rowIndex, selectionKind, px, py, -1, -1, -1, -1);
                }
            }
        }

        int slide = 0;
        if (playState == 2 && hudSlideStart >= 0) {
            int elapsed = gameClock.now() - hudSlideStart;
            // Once the slide has finished, the panel and gauge are not drawn at all.
            if (elapsed >= 500) return;
            slide = easeInSlide(0, -48, elapsed, 500);
        }
        int x = panelX;
        int y = panelY + slide;
        drawDigitRow(g, x, y + hudOffsetY, readoutDigits, readoutDigitCountdowns, previousReadoutDigits);

        int ticks = currentTick - dayStartTick;
        int gaugeY = y + 11 + 2;
        drawGauge(g, 100, 0x111111, 0xFF, x, gaugeY, 35, maxInt(2, 2));
        // The empty bar is drawn full width first, then the fill on top as a percentage.
        // gaugeDuration must be non-zero here, or the division throws ArithmeticException.
        drawGauge(g, ticks * 100 / gaugeDuration, 0x00FFFF, 0xFF, x, gaugeY, 35, maxInt(2, 2));
    }


    // ------------------------------------------------------------------
    // Per-inmate runtime state (parallel arrays indexed by unit slot).

    private static void drawInmateRow(final Graphics g, final int unit, final int x, final int right,
            final int y, final int markedGauge, final int angerPercent, final int tirednessPercent, final int foodPercent) {
        final int portraitX = right - 10;
        final int rowTop = y + 28;
        final int gaugeX = portraitX - AppTHQPrison.gaugeWidth - 12;
        final int angerY = y + AppTHQPrison.gaugeRowY0;
        final int tirednessY = angerY + AppTHQPrison.gaugeHeight + 2;
        final int foodY = tirednessY + AppTHQPrison.gaugeHeight + 2;
        // Only indices 0 to lastGuard draw a portrait; from firstGuard upward it also gets the
        // backdrop.
        if (unit >= 0 && unit <= AppTHQPrison.lastGuard) {
            final boolean guard = unit >= AppTHQPrison.firstGuard;
            if (guard) {
                // two-tone backdrop, drawn on the screen graphics
                final Graphics screen = AppTHQPrison.currentGraphics;
                final int x2 = right + AppTHQPrison.backdropX;
                final int y2 = y + AppTHQPrison.backdropY;
                screen.setColor(0x1D272D);
                fillRect(screen, x2, y2, AppTHQPrison.backdropWidth, AppTHQPrison.backdropHeight >> 1);
                screen.setColor(0x191F21);
                fillRect(screen, x2, y2 + (AppTHQPrison.backdropHeight >> 1), AppTHQPrison.backdropWidth, AppTHQPrison.backdropHeight >> 1);
            }
            drawInmate(g, unit, appearanceCodes[unit], portraitX, rowTop, false, true, true);
        }
        drawGauge(g, 100, 0x111111, 255, gaugeX, angerY, AppTHQPrison.gaugeWidth, AppTHQPrison.gaugeHeight);
        drawGauge(g, 100, 0x111111, 255, gaugeX, tirednessY, AppTHQPrison.gaugeWidth, AppTHQPrison.gaugeHeight);
        drawGauge(g, 100, 0x111111, 255, gaugeX, foodY, AppTHQPrison.gaugeWidth, AppTHQPrison.gaugeHeight);
        if (unit >= 0) {
            if (unit <= AppTHQPrison.lastInmate) {
                // A negative argument means the value is derived from the unit's stored score.
                final int anger = (angerPercent >= 0) ? angerPercent : percentOf(angerScores, unit);
                final int tiredness = (tirednessPercent >= 0) ? tirednessPercent : percentOf(tirednessScores, unit);
                final int food = (foodPercent >= 0) ? foodPercent : percentOf(foodScores, unit);
                drawGauge(g, anger, 0xFF7B06, 255, gaugeX, angerY, AppTHQPrison.gaugeWidth, AppTHQPrison.gaugeHeight);
                drawGauge(g, tiredness, 0xC000FF, 255, gaugeX, tirednessY, AppTHQPrison.gaugeWidth, AppTHQPrison.gaugeHeight);
                drawGauge(g, food, 0x00DEFF, 255, gaugeX, foodY, AppTHQPrison.gaugeWidth, AppTHQPrison.gaugeHeight);
            }
            // marker next to the selected gauge row (<0 = none)
            if (markedGauge >= 0) {
                final int cy;
                // markedGauge 0, 1 and 2 select rows at gaugeRowY0, gaugeRowY1 and gaugeRowY2. These must
                // match angerY to foodY, which are spaced gaugeHeight + 2 apart.
                if (markedGauge == 0) {
                    cy = AppTHQPrison.gaugeRowY0;
                } else if (markedGauge == 1) {
                    cy = AppTHQPrison.gaugeRowY1;
                } else {
                    cy = AppTHQPrison.gaugeRowY2;
                }
                // The same sine term moves the marker right and up together, so it bobs
                // diagonally.
                drawFrame(g, 52, gaugeX + AppTHQPrison.gaugeWidth + sinScaled(gameClock.getTime(), 3),
                        y + cy + 1 - sinScaled(gameClock.getTime(), 3) - 1);
                // Requests continued redraws while the marker animates.
                markDirty(false);
            }
        }
    }

    private static void drawDigitRow(final Graphics g, final int cx, final int cy, final byte[] digits,
            final int[] countdowns, final byte[] previous) {
        // Each flag latches for the rest of the row. After the first positive value on a side,
        // every later column on that side draws its own value, even zero or negative, instead of
        // frame 10.
        int previousStarted = 0;
        int digitsStarted = 0;
        for (int column = 0; column < 7; column++) {
            // Seven columns 5 px apart, so digits, countdowns and previous need at least 7 entries.
            final int lx = cx + (column * 5);
            final byte digit = digits[column];
            if (digit > 0) {
                digitsStarted = 1;
            }
            final int countdown = countdowns[column];
            final byte previousDigit = previous[column];
            if (previousDigit > 0) {
                previousStarted = 1;
            }

            // Frames 11/12 alternate while the countdown is below 4; otherwise the
            // cell shows its own value once active, or 10.
            int frame;
            final byte shownDigit = countdown == -1 ? digit : previousDigit;
            if (countdown == -1) {
                frame = (digitsStarted != 0) ? shownDigit : 10;
                drawSprite(g, 58, lx,
                        cy, frame);
            } else {
                if (countdown < 4) {
                    // Picks frame 12 on odd counts and 11 on even ones, so 3, 2, 1, 0 draw 12, 11,
                    // 12, 11.
                    frame = 11 + (countdown & 1);
                } else {
                    frame = (previousStarted != 0) ? shownDigit : 10;
                }
                drawSprite(g, 58, lx,
                        cy, frame);
                // Writes back into the caller's array on every draw. A countdown of 0 becomes -1,
                // and from the next draw on this column shows the digits value instead.
                countdowns[column]--;
            }
            // Frames 11 and 12 keep requesting redraws so the blink stays live.
            if (frame == 11 || frame == 12) {
                markDirty(false);
            }
        }
    }

    private static void drawGauge(final Graphics g, final int pct, final int color, final int alpha, final int tx,
            final int ty,
            final int barW, final int barH) {
        // Integer scaling. Any positive pct still shows at least 1 px: pct 1 on a 40 px bar gives
        // 40 / 100 = 0, widened to 1.
        final int fillW = pct * barW / 100;
        final int effW = (pct > 0 && fillW == 0) ? 1 : fillW;

        // A 1 px top line in a colour blended toward white.
        final int trail = blendColor(color, 0xffffff, 119);
        g.setColor(color);
        fillRect(g, tx, ty, effW, barH);
        g.setColor(trail);
        fillRect(g, tx, ty, effW, 1);
    }

    private static void drawCellRoom(final Graphics g, final int group, final int type, final int cell,
            final int color, final int baseX, final int baseY, final int dotX, final int dotY, final int cardX,
            final int cardY) {
        final int slot = cell + 1;
        // Buttons 0 and 1 draw mirrored to the left.
        final int mirrored = (cell < 2) ? 1 : 0;

        g.setColor(color);
        final int p1x = baseX + AppTHQPrison.spriteWidth * (mirrored != 0 ? -1 : 1);
        final int p1y = baseY - (AppTHQPrison.spriteWidth >> 1);

        fillTriangle(g, baseX, baseY, p1x, p1y - AppTHQPrison.partitionHeight, p1x, p1y);

        fillTriangle(g, baseX, baseY, p1x, p1y - AppTHQPrison.partitionHeight, baseX, baseY - AppTHQPrison.partitionHeight);

        // Flag 8 outranks flag 7; with neither set, tint 28 is used.
        final int tint = fittingHasFeature(activeSide, slot, 8) ? 30 : (fittingHasFeature(activeSide, slot, 7) ? 29 : 28);
        drawFloorTiles(g, dotOffsetX + dotX * (mirrored != 0 ? 1 : -1), dotOffsetY + dotY, 3, 3, tint);

        final int step = 3 * (mirrored != 0 ? -1 : 1);
        final int faceX = cardX - 40 * (mirrored != 0 ? 1 : 0) + step;
        final int faceY = cardY - 35 - (abs(step) >> 1);
        drawFittingAt(g, faceX, faceY,
                !(mirrored != 0), true, activeSide, slot, 22, 30, 13);

        boolean selected = false;
        for (int i = AppTHQPrison.inmateCount; --i >= 0;) {
            // unitCellSlots is 1-based while cell is 0-based. The scan runs down from inmateCount - 1
            // and stops at the first match.
            if (appearanceCodes[i] >= 0 && unitSides[i] == activeSide
                    && unitStates[i] == 6 && cell == unitCellSlots[i] - 1) {
                selected = true;
                break;
            }
        }
        if (selected) {
            drawSprite(g, 17, faceX, faceY, mirrored != 0 ? 0 : 1);
        }

    }

    private static void drawTripleLine(final Graphics g, final int group, final int kind, final int x, final int y,
            final int corner) {
        final int c = (corner < 2) ? 1 : 0;
        // Corners 0 and 1 run the line leftward.
        final int lx2 = x + (c != 0 ? -barWidth : barWidth);
        final int ly2 = y + barHeight;
        g.setColor(0x393E42);
        drawLine(g, x, y, lx2, ly2);
        g.setColor(0x4E5453);
        drawLine(g, x, y - 1, lx2, ly2 - 1);
        g.setColor(55267664);
        drawLine(g, x, y - 2, lx2, ly2 - 2);
    }

    private static void drawUnit(final Graphics g, final int index, final int code,
            final int cellX, final int cellY) {
        if (index < firstGuard && isOffBoard(index)) {

            final byte cell = jailCell[index];
            final boolean countdown = unitStates[index] == 6;

            final boolean leftCell = cell < 2;

            // Clip saved before the loop and restored after it, so clip changes inside can't leak
            // to later drawing.
            saveClip(g);

            // Slots 0 and 1 keep their own HUD column. Slot 2 shares column 1, and any other cell
            // uses column 0.
            final byte doorColumn = cell < 2 ? cell : cell == 2 ? (byte) 1 : (byte) 0;

            int line = 3;
            while (--line >= 0) {
                // JAIL_LINE_DX and JAIL_LINE_DY hold three entries per HUD column, so they need at
                // least 6.
                int dx = JAIL_LINE_DX[doorColumn * 3 + line];
                final int dy = JAIL_LINE_DY[doorColumn * 3 + line];
                if (!leftCell) {
                    // Mirrors the bar around x = 0. Subtracting the width keeps the mirrored
                    // rectangle on the same side of the origin.
                    dx = -dx - barGapWidth;
                }
                applyClip(g, dx, dy, barGapWidth, barGapHeight);

                if (focusIndex == index || targetIndex == index) {
                    drawHighlight(cellX,
                            cellY + (countdown ? -10 : 0));
                }
                if (!countdown) {
                    drawInmate(g, index, code, cellX, cellY, true, false, true);
                }

                final int startTick = markerStart[index];
                if (startTick >= 0) {
                    final boolean rising = hasUnitFlag(index, 0x1000);
                    final int t = easeInOut(rising ? 0 : 100, rising ? 100 : 0,
                            currentTick - startTick << 2, 100);

                    // Only the fading marker (flag 0x1000) is retired once its curve passes 100.
                    // Without flag 0x2000 or 0x4000 nothing is drawn.
                    if (t > 100 && rising) {
                        markerStart[index] = -1;
                        continue;
                    }
                    final boolean ev1 = hasUnitFlag(index, 0x2000);
                    final boolean ev2 = hasUnitFlag(index, 0x4000);
                    if (!ev1 && !ev2) {
                        continue;
                    }
                    projectCellPosition(cell);
                    int anchorX = projectedX + (leftCell ? -33 : -1);
                    // The marker rises 39 px as t goes from 0 to 100.
                    int anchorY = projectedY - 39 - t * 39 / 100;
                    anchorX += leftCell ? 2 : -1;
                    anchorY--;
                    drawSprite(g, 96, anchorX,
                            anchorY, (ev2 ? 1 : 0) + (leftCell ? 0 : 2));
                }
            }
            restoreClip(g);
            drawPanel(g, cell, true);

        } else {
            if (hasUnitFlag(index, 0x200)) {
                if ((currentTick >> 1 & 1) == 0) {
                }
            } else {
                final int s = bubbleStart[index];
                if (s >= 0) {
                    final int st = currentTick - s;
                    // The pop-up shows for 81 ticks after its start and is then cleared. A start
                    // still in the future draws nothing.
                    if (st > 80) {
                        clearBubble(index);
                    } else if (st >= 0) {
                        final int bubbleCode = bubbleIcons[index];
                        // bubbleIcons packs a sprite id in the high 16 bits and a frame in the low 16
                        // bits.
                        final int bubbleSprite = bubbleCode >> 16;
                        final boolean shaking = bubbleSprite == 81 || bubbleSprite == 82
                                || bubbleSprite == 83;
                        // Shake amplitude shrinks from 4 to 0 over 13 ticks. st = 0 gives (13 <<
                        // 2) / 13 = 4, and st = 13 gives 0.
                        final int shakeAmplitude = shaking ? (13 - minInt(st, 13) << 2) / 13 : 0;
                        final int popX = cellX - sinScaled((minInt(st, 5) << 8) / 5, 2)
                                + (shaking ? sinScaled(currentTick << 7, shakeAmplitude) : 0);
                        final int popY = cellY - 34 + easeOut(34, 0, st, 5);
                        drawSprite(g, 77, popX, popY, bubbleSprite == 81 ? 1 : 0);
                        drawSprite(g, bubbleSprite, popX, popY, bubbleCode & 0xffff);
                    }
                }
            }

            if (focusIndex == index || targetIndex == index) {
                drawHighlight(cellX, cellY);
            }
            drawInmate(g, index, code, cellX, cellY, true, false, true);
        }

        // Inmates always get the orange anger triangle. Others get the green one only when the
        // bit of their side is set.
        if (index < firstGuard) {
            drawBar(g, index, cellX, cellY,
                    percentOf(angerScores, index), 30, 0xFF7B06);
            return;
        }
        final byte side = unitSides[index];
        if (isItemLocked(side)) {
            drawBar(g, index, cellX, cellY, objectHealth[side], 0, 0x00FF00);
        }
    }

    private static void drawHighlight(final int cellX, final int cellY) {
        drawPulse(cellX, cellY,
                highlightSize >> 1, 1, selectHighlightColor(), -1, 12);
    }

    /**
     * On the player's turn the highlight is white at difficulty 1 or below, pale blue above.
     * Otherwise it is red only when the focused unit is a special kind.
     */
    private static int selectHighlightColor() {
        if (activeSide == playerSide) {
            if (difficulty <= 1) {
                return 0xFFFFFF;
            }
            return 0xBBDCEB;
        }
        if (focusIndex >= 0 && isFighting(focusIndex)) {
            return 0xFF5555;
        }
        return 0xBBDCEB;
    }

    private static void drawInmate(final Graphics g, final int index, final int code,
            final int xRow,
            final int yRow, final boolean animate, final boolean altRing,
            final boolean showGauges) {
        final byte state = unitStates[index];
        final boolean inmate = index < firstGuard;
        final int group;
        final int figureSprite;
        if (inmate) {
            group = 0 + inmateProfiles[index];
            figureSprite = 15;
        } else {
            group = 3;
            figureSprite = 16;
        }

        figureX = xRow;
        final byte anger = inmate ? percentOf(angerScores, index) : (byte) 0;
        final byte tiredness = inmate ? percentOf(tirednessScores, index) : (byte) 0;
        final byte food = inmate ? percentOf(foodScores, index) : (byte) 0;
        final int elapsed3 = currentTick - stateStartTicks[index];
        final int rhythm = elapsed3 - 2 & 63;
        // Parsed as (elapsed3 - 2) & 63. A fully fed unit restarts its timer every 64 ticks, so
        // elapsed3 stays small.
        if (state == 8 && tiredness == 100 && rhythm == 0) {
            stateStartTicks[index] = currentTick;
        }

        final boolean hunting = hasUnitFlag(index, 2);
        final int headFacing = hasUnitFlag(index, 128) ? 1 : 0;
        final int bodyFacing = hasUnitFlag(index, 256) ? 1 : 0;

        // code packs three bytes: style in bits 0-7, passive in 8-15 and aggressive in 16-23.
        final int style = code & 255;
        final int passive = code >> 8 & 255;
        final int aggressive = code >> 16 & 255;
        // For inmates, a style divisible by 3 has no water layer; style 7 gives 7 % 3 = 1, so layer
        // 7. Guards always use 15.
        final int water = inmate ? (style % 3 == 0 ? -1 : style % 15) : 15;
        // Guard values land in 15 to 17.
        final int gun = inmate ? passive % 15 : 15 + (passive % 3);
        final int cry = inmate ? aggressive : 1;

        // Animation speed doubles when tiredness is above 95.
        final int animationStep = currentTick >> (tiredness > 95 ? 2 : 1);

        eyeFrame = hunting ? GC_EYE_PHASE[animationStep % 4] : 1;
        bodyOffsetX = 0;
        bodyY = yRow + 1;
        boolean bob = false;

        if (hasUnitFlag(index, 1024)) {
            animFrame = 32;
        } else if (hunting) {
            animFrame = 9 + GC_EYE_PHASE[animationStep % 4];
        } else {
            final int elapsed = currentTick - stateStartTicks[index];

            if (state == 7) {
                animFrame = 15 + animationStep % 3;
            } else if (state == 8) {
                if (tiredness == 100) {
                    animFrame = 10;
                } else {
                    final boolean v1 = hasUnitFlag(index, 128);
                    final boolean v2 = hasUnitFlag(index, 256);
                    setFacing(index, !v1, false);
                    if (v1 == v2) {
                        animFrame = 10;
                        // Reached only when v1 equals v2 and the timer is more than 50 ticks in
                        // the future; then 128 is set and 256 cleared.
                        if (stateStartTicks[index] - currentTick > 50) {
                            setUnitFlag(index, 128, true, true);
                            setUnitFlag(index, 256, false, true);
                        }
                    } else {
                        // A 128-tick cycle: nine-tick sub-cycles up to tick 45, one long pose over
                        // ticks 46 to 89, then frame 18 until the cycle wraps.
                        int phase = elapsed3 & 127;
                        if (phase < 46) {
                            phase %= 9;
                            if (phase >= 2) {
                                if (phase == 2) {
                                    animFrame = 19;
                                } else if (phase < 7) {
                                    animFrame = 20;
                                } else if (phase == 7) {
                                    animFrame = 19;
                                } else if (phase == 8) {
                                    animFrame = 18;
                                }
                            } else {
                                animFrame = 18;
                            }
                        } else if (phase < 90 && (phase -= 46) >= 2) {
                            if (phase < 4) {
                                animFrame = 19;
                            } else if (phase < 28) {
                                animFrame = 20;
                            } else if (phase == 28) {
                                animFrame = 19;
                            } else {
                                animFrame = 18;
                            }
                        } else {
                            animFrame = 18;
                        }

                        // phase is the value after the reductions above. This fires at raw phases
                        // 7, 16, 25, 34, 43 and 53, and only for units on the active side.
                        if (phase == 7 && unitSides[index] == activeSide) {
                            queueEffect((byte) 4,
                                    unitX[index],
                                    unitY[index],
                                    0, 0);
                        }
                    }
                }
            } else if (state == 9) {
                final byte used = unitCellSlots[index];
                final byte side = unitSides[index];
                animFrame = 27;
                // When set, bob lifts the body 1 px on alternate 2-tick steps.
                bob = used >= 0
                        && fittingHasFeature(side, used, 32);
            } else if (state == 10) {
                final int dir = headFacing == 0 ? 1 : -1;
                final boolean v1 = hasUnitFlag(index, 32);
                final boolean v2 = hasUnitFlag(index, 64);
                // Flag 32 is consumed here and swapped for 64, and 64 is cleared on the following
                // draw. A hit therefore lasts two draws: a 2 px push back, then 4 px.
                if (v1 || v2) {
                    if (v1) {
                        setUnitFlag(index, 32, false, false);
                        setUnitFlag(index, 64, true, false);
                        // The millisecond clock is truncated to int, so this value wraps.
                        lastHitTime = (int) System.currentTimeMillis();
                        // With nextRandom() % 30 equal to 10, the effect spawns dir * 6 px across
                        // and 13 px above the body point.
                        projectFixed(unitScreenX[index] + dir * 20 * (20 + nextRandom() % 30) / 100,
                                unitScreenY[index] - 34 * (30 + nextRandom() % 30) / 100);
                        queueEffect((byte) 5, projectedX, projectedY, 0, 0);
                    } else if (v2) {
                        setUnitFlag(index, 64, false, false);
                    }
                    bodyOffsetX -= dir << (v1 ? 1 : 2);
                    animFrame = 8;
                    bodyY -= 2;
                } else {
                    // Parsed as ((elapsed3 >> 1) + appearanceCodes[index]) & 31: a 32-step walk cycle
                    // advancing every 2 ticks. Adding appearanceCodes offsets the phase, so units with
                    // different appearanceCodes values don't step in lockstep.
                    final int fightStep = (elapsed3 >> 1) + appearanceCodes[index] & 0x1f;
                    int target;
                    // At step 4 there is a 60% chance to set flag 32 on a neighbour, which starts
                    // that unit's hit reaction on its next draw.
                    if (fightStep == 4 && randomMod(100) < 60
                            && (target = findFightOpponent(index, hasUnitFlag(index, 16),
                                    unitCol[index], unitRow[index])) >= 0) {
                        setUnitFlag(target, 32, true, false);
                    }

                    if (fightStep < 4) {
                        animFrame = fightStep;
                        figureX += dir * (fightStep << 1);
                        eyeFrame = fightStep < 2 ? 2 : 0;
                    } else if (fightStep >= 10 && fightStep <= 12) {
                        final int offset = fightStep - 10;
                        animFrame = offset + 3;
                        figureX += dir * (offset << 1);
                        eyeFrame = offset < 2 ? 2 : 0;
                    } else if (fightStep >= 24 && fightStep <= 26) {
                        final int offset = fightStep - 24;
                        animFrame = offset + 5;
                        figureX += dir * (offset << 1);
                        eyeFrame = offset < 2 ? 2 : 0;
                    } else {
                        bodyOffsetX += dir;
                        bodyY++;
                        animFrame = 3;
                    }
                }
            } else if (state == 40) {
                // A 30-tick sequence of 3-tick frames, holding frame 10 afterwards.
                animFrame = 10;
                if (elapsed < 3) {
                    animFrame = 9;
                } else if (elapsed < 6) {
                    animFrame = 21;
                } else if (elapsed < 9) {
                    animFrame = 28;
                } else if (elapsed < 12) {
                    animFrame = 29;
                } else if (elapsed < 15) {
                    animFrame = 28;
                } else if (elapsed < 18) {
                    animFrame = 21;
                } else if (elapsed < 21) {
                    animFrame = 6;
                } else if (elapsed < 24) {
                    animFrame = 22;
                } else if (elapsed < 27) {
                    animFrame = 21;
                } else if (elapsed < 30) {
                    animFrame = 9;
                }
            } else if (state == 29) {
                animFrame = 10;
                if (elapsed > 10) {
                    // Sway starts after 10 ticks. appearanceCodes offsets its phase per unit.
                    bodyOffsetX = sinScaled(elapsed + appearanceCodes[index] << 5, 1);
                }
            } else if (state == 5 && inmate && anger == 0 && tiredness == 0 && food < 50 && elapsed > 10) {
                // Sleep pose for inmates with zero anger and tiredness and food below 50. The
                // eye pose changes every 16 steps of animationStep.
                animFrame = 30 + (animationStep & 1);
                bodyY += animationStep & 1;
                final int cycle = animationStep % 64;
                eyeFrame = cycle < 16 ? 0 : cycle < 32 ? 1 : 2;
            } else {
                animFrame = 10;
            }
        }

        // Each sprite frame pair is variant * 2 plus 0 or 1, chosen by flag 128 or 256.
        final int headFrame = (animFrame << 1) + headFacing;
        final int eyeTex = (eyeFrame << 1) + headFacing;

        if (!altRing) {
            drawFrame(g, 18,
                    figureX, yRow);
            drawSprite(g,
                    figureSprite,
                    figureX, yRow, eyeTex);
            drawSprite(g, 10,
                    figureX, yRow, (group << 1) + headFacing);
        }
        // The counter draws only for static, non-ring drawing of indices 0 to lastInmate,
        // outside states 2 and 31, and only for positive values.
        if (!animate && !altRing && index >= 0 && index <= lastInmate && showGauges) {
            if (currentScreen != 2 && currentScreen != 31) {
                final byte laugh = extraC[index];
                if (laugh > 0) {
                    g.setColor(0x121618);
                    // The box is square, at 130% of the font height.
                    final int lw = fontHeight(0) * 130 / 100;
                    final int textY = yRow - 32 - 3;
                    fillRoundedRect(g, lw, lw, xRow - (lw >> 1), textY - lw * 45 / 100);
                    drawTextString(0, g, intToString(laugh), xRow,
                            textY, 3);
                }
            }
        }

        // The eye offset takes priority, so bob applies only while eyeFrame is 1.
        if (eyeFrame == 0) {
            bodyY--;
        } else if (eyeFrame == 2) {
            bodyY++;
        } else if (bob) {
            bodyY += elapsed3 >> 1 & 1;
        }
        final int scX = figureX + bodyOffsetX;

        drawSprite(g, 9, scX,
                bodyY, (cry << 1) + bodyFacing);
        // Values 16 and 17 are animFrame 8, the hit pose, which hides layer 11.
        if (headFrame != 16 && headFrame != 17) {
            drawSprite(g, 11, scX,
                    bodyY, (gun << 1) + bodyFacing);
        }
        if (water >= 0) {
            if (water == 15) {
                drawSprite(g, 12, scX,
                        bodyY, bodyFacing);
            } else {
                drawSprite(g, 13, scX,
                        bodyY, (water << 1) + bodyFacing);
            }
        }

        if (!altRing) {
            // The head is drawn last at yRow and figureX, so bodyY changes and bodyOffsetX don't move it.
            drawSprite(g, 14,
                    figureX, yRow, headFrame);
        }

    }

    // Rounded rectangle: two overlapping fills plus the four corner pixels.
    private static void fillRoundedRect(final Graphics g, final int w, final int h, final int x, final int y) {
        // The fills reach 1 px beyond w and h on each side. The corner pixels then round the
        // outline.
        fillRect(g, x + 1, y - 1, w - 2, h + 2);
        fillRect(g, x - 1, y + 1, w + 2, h - 2);
        fillRect(g, x, y, 1, 1);
        fillRect(g, x + w - 1, y, 1, 1);
        fillRect(g, x, y + h - 1, 1, 1);
        fillRect(g, x + w - 1, y + h - 1, 1, 1);
    }

    private static void drawBar(Graphics g, int index, int x, int y, byte level, int delay, int color) {
        int barX = x - 3;
        int barY = y - 34;
        // Without flag 8 the bar blinks only at exactly 100. With flag 8 it blinks while no more
        // than delay ticks have passed since flagChangeTicks[index]. Because level is a byte, it never
        // exceeds 127.
        boolean blink = (!hasUnitFlag(index, 8) && level == 100) || (hasUnitFlag(index, 8) && currentTick - flagChangeTicks[index] <= delay);
        // A full bar that is not blinking uses frame 1 and skips the gauge.
        if (!blink && level >= 100) {
            drawSprite(g, 60, barX, barY, 1);
            return;
        }

        drawSprite(g, 60, barX, barY, 0);
        // The blink phase advances 32 per tick modulo 256, so it repeats every 8 ticks.
        drawGauge(g, level, color, blink ? sinScaled((currentTick << 5) % 256, 255) : 255, barX + 1, barY + 1, 4, 1);
    }

    private static void drawWallSegments(Graphics g, int xPos, int yPos, int xDir, boolean flip) {
        int flipModifier = flip ? -1 : 1;

        for (int i = 0; i <= 4; i++) {
            int frame = i << 1;
            // Flipped arrows use even frames and unflipped arrows use odd frames. Five arrows are
            // spaced by stepX and stepY, with x mirrored when flipped.
            frame += !flip ? 1 : 0;

            drawSprite(g, 37, xPos + (i * stepX * flipModifier), yPos + (i * stepY), frame);
        }
    }

    /**
     * Draws a block whose faces are filled as pairs of triangles, then its
     * bevelled edges.
     */
    private static void drawBlock(Graphics g, int offsetX, int offsetY, int flat, int topColor, int sideColor, int height, int base, int ax, int bx, int cx, int dx, boolean flip) {
        if (flip) {
            // A flipped block sits one pixel lower at the base, and endX is mirrored to the left.
            base++;
        }
        // Lower section height is the height minus 60% of it, using integer division. A height of
        // 50 gives 20, and a height of 7 gives 7 - 4 = 3.
        int lowHeight = height - (height * 60 / 100);
        int endX = 0 + (floorCornerX * (flip ? -1 : 1));
        int endY = 0 + floorCornerY;

        if (flat == 0) {
            // Each y is half its absolute x, so edges run at a 2:1 slope.
            int ay = abs(ax) >> 1;
            int by = abs(bx) >> 1;
            int cy = abs(cx) >> 1;
            int dy = abs(-dx) >> 1;
            // Top faces are filled first and side faces after them. The bevelled frame is drawn
            // last so it lies on top.
            g.setColor(topColor);

            fillTriangle(g, 0, 0 - height, endX, endY - base, endX, endY - height);
            fillTriangle(g, 0, 0 - height, endX, endY - base, 0, 0 - base);

            fillTriangle(g, ax, ay - base, 0, 0 - lowHeight, 0, 0 - base);
            fillTriangle(g, ax, ay - base, 0, 0 - lowHeight, ax, ay - lowHeight);

            fillTriangle(g, cx, cy - base, bx, by - lowHeight, bx, by - base);
            fillTriangle(g, cx, cy - base, bx, by - lowHeight, cx, cy - lowHeight);

            fillTriangle(g, endX, endY - base, dx, dy - lowHeight, dx, dy - base);
            fillTriangle(g, endX, endY - base, dx, dy - lowHeight, endX, endY - lowHeight);

            g.setColor(sideColor);

            fillTriangle(g, ax, ay - lowHeight, 0, 0, 0, 0 - lowHeight);
            fillTriangle(g, ax, ay - lowHeight, 0, 0, ax, ay);

            fillTriangle(g, cx, cy - lowHeight, bx, by, bx, by - lowHeight);
            fillTriangle(g, cx, cy - lowHeight, bx, by, cx, cy);

            fillTriangle(g, endX, endY - lowHeight, dx, dy, dx, dy - lowHeight);
            fillTriangle(g, endX, endY - lowHeight, dx, dy, endX, endY);

        } else {
            g.setColor(topColor);

            fillTriangle(g, 0, 0 - height, endX, endY - lowHeight, endX, endY - height);
            fillTriangle(g, 0, 0 - height, endX, endY - lowHeight, 0, 0 - lowHeight);

            g.setColor(sideColor);
            fillTriangle(g, 0, 0 - lowHeight, endX, endY, endX, endY - lowHeight);
            fillTriangle(g, 0, 0 - lowHeight, endX, endY, 0, 0);
        }

        drawBevelLine(g, 0, endX, 0 - height + 1, endY - height);

        if (flat != 0) {
            drawBevelLine(g, 0, endX, -6, endY - 6);
            return;
        }
        // drawEdge replaces the clip, so the earlier clip must be saved before the edges and
        // restored after them.
        saveClip(g);
        drawEdge(g, 0, 0, endX, endY, endX, dx);
        drawEdge(g, 0, 0, endX, endY, cx, bx);
        drawEdge(g, 0, 0, endX, endY, ax, 0);
        restoreClip(g);
    }

    /**
     * Draws the bottom edge clipped to the horizontal span between the two
     * given x coordinates.
     */
    private static void drawEdge(Graphics g, int x1, int y1, int x2, int y2, int clipA, int clipB) {
        int clipX = clipA < clipB ? clipA : clipB;

        // The clip spans only the x range between clipA and clipB and reaches a full screen height
        // above and below 0. Equal values give zero width, so nothing is drawn.
        applyClip(g, clipX, -displayHeight, abs(clipA - clipB), displayHeight << 1);
        // Edge lines are raised 6 pixels above the given y values.
        drawBevelLine(g, x1, x2, y1 - 6, y2 - 6);
    }

    /**
     * Draws a line three times, each pass one pixel lower and in another
     * shade, which gives it a bevelled look.
     */
    private static void drawBevelLine(Graphics g, int x1, int x2, int y1, int y2) {
        g.setColor(15397588);
        drawLine(g, x1, y1, x2, y2);

        // Each pass moves one pixel down, so the three shades stack into a 3-pixel bevel.
        y1++;
        y2++;

        g.setColor(11976098);
        drawLine(g, x1, y1, x2, y2);

        y1++;
        y2++;

        g.setColor(12897202);
        drawLine(g, x1, y1, x2, y2);
    }

    /**
     * Draw each grid dot one by one
     */
    private static void drawFloorTiles(Graphics g, int offsetX, int offsetY, int columns, int rows, int frame) {
        int count = columns * rows;
        for (int i = 0; i < count; i++) {
            drawFrame(g, frame >= 0 ? frame : 28, offsetX + (cellStepX * (i % columns)) + (tileColDx * (i / columns)), offsetY + (cellStepY * (i % columns)) + (tileColDy * (i / columns)));
        }
    }

    private static final void drawPanel(Graphics g, int cell, boolean selected) {
        projectCellPosition(cell);

        int xPos = projectedX;
        int y = projectedY + 3;
        // Positions 0 and 1 anchor to the left of the cursor and use even frames. Positions 2 and
        // 3 anchor to the right and use odd frames.
        if (cell < 2) {
            xPos -= barWidth;
            xPos++;
        } else {
            xPos -= 3;
        }
        int yPos = y + (-53 + barHeight);
        int xIndex = cell < 2 ? 0 : 1;
        if (selected) {
            // Only the selected frame is drawn
            drawSprite(g, 36, xPos, yPos, 2 + xIndex);
            return;
        }
        int layer = 3;
        // Frames are drawn for counts 2, 1, 0, so the pair 0/1 is drawn last and ends up on top.
        while (--layer >= 0) {
            int frameNum = (layer << 1) + xIndex;
            drawSprite(g, 36, xPos, yPos, frameNum);
        }
    }

    private static final void projectCellPosition(int cell) {
        // Any position outside 0..3 leaves the cursor unchanged.
        switch (cell) {
            case 0: {
                projectedX = door1StartX - 1;
                projectedY = backWallOffset + 1;
                break;
            }
            case 1: {
                projectedX = door2StartX - 1;
                projectedY = extraOffset;
                break;
            }
            case 2: {
                projectedX = door3StartX + 1;
                projectedY = extraOffset;
                break;
            }
            case 3: {
                projectedX = door4StartX + 1;
                projectedY = backWallOffset + 1;
                break;
            }
        }
    }

    /**
     * Moves the cursor to the home position of the given entry.
     */
    private static void moveCursor(int index) {
        projectFixed(unitScreenX[index], unitScreenY[index]);
        setCursorPos(projectedX, projectedY);
    }

    /**
     * Draw HUD indicators
     */
    private static void drawRulerBackground(int step, int inset) {
        Graphics g = currentGraphics;
        // Screens 16 pixels tall or less get a single unclipped ruler.
        if (displayHeight > 16) {

            saveClip(g);

            int bandHeight = 5;
            // Number of 5-pixel bands below the top margin. With a height of 200: 1 + 190 / 5 = 39
            // bands.
            int band = 1 + ((displayHeight - (bandHeight << 1)) / bandHeight);

            while (--band >= 0) {

                // Each band is clipped to 5 pixels and draws the ruler one band higher, so only a
                // slice of it shows.
                int bandY = bandHeight + bandHeight * band;
                applyClip(g, 0, bandY, displayWidth, bandHeight);
                drawRuler(g, 41, bandY - bandHeight, 0, inset);
            }

            applyClip(g, 0, 0, displayWidth, 8);
            drawRuler(g, 41, 0, 0, inset);

            applyClip(g, 0, displayHeight - 8, displayWidth, 8);
            // The ruler is placed 16 pixels above the bottom while the clip keeps only the last 8
            // pixels.
            drawRuler(g, 41, displayHeight - (8 << 1), 0, inset);
            restoreClip(g);
            return;
        }
        drawRuler(g, 41, 0, 0, inset);
    }

    /**
     * Draws a horizontal strip of image 41 segments with end caps.
     */
    private static void drawRuler(Graphics g, int img, int y, int dx, int inset) {
        int width = displayWidth - dx - inset;
        // innerWidth is the span between the two 10-pixel end caps, and segments counts the whole 10-pixel
        // segments inside it. With a width of 176: innerWidth = 156, segments = 15, and the 6 spare pixels get
        // one extra segment at dx + 156 that overlaps the last one. A negative span draws no
        // segments.
        int innerWidth = width - 20;
        int segments = innerWidth / 10;
        int j = segments;

        while (--j >= 0) {
            drawSprite(g, 41, dx + (1 + j) * 10, y, 1);
        }

        if (innerWidth % 10 > 0) {
            // Extra one on the end for the few pixels that are over
            drawSprite(g, 41, dx + width - 20, y, 1);
        }

        drawFrame(g, 41, dx, y);
        // The right end cap (frame 2) takes the last 10 pixels, and the left cap is drawn at dx.
        drawSprite(g, 41, dx + width - 10, y, 2);
    }

    private static void drawArrowButton(boolean highlighted, int direction) {
        if (currentScreen != 61) {
            // An odd screen width passes 1 as inset, which shortens the ruler by one pixel. State
            // 61 draws no HUD bar.
            drawRulerBackground(0, displayWidth & 1);
        }

        drawDirectionButton(direction, highlighted, false);
    }

    private static void drawDirectionButton(int dir, boolean highlighted, boolean compact) {
        int index;
        // Only the single values 1, 2, 4 and 8 draw anything. Combined or other values return
        // without drawing.
        switch (dir) {
            case 1: {
                index = compact ? 2 : 4;
                break;
            }
            case 2: {
                index = compact ? 1 : 7;
                break;
            }
            case 4: {
                index = compact ? 3 : 5;
                break;
            }
            case 8: {
                index = compact ? 0 : 6;
                break;
            }
            default:
                return;
        }

        // Offset for images
        int dx = 0;
        int dy = 0;

        if (dir == 1) {
            dx = 0;
            dy = 1;
        } else if (dir == 2) {
            dx = 0;
            dy = -1;
        } else if (dir == 8) {
            dx = -1;
            dy = -1;
        } else if (dir == 4) {
            dx = 0;
            dy = -1;
        }

        drawSprite(currentGraphics, index, (displayWidth >> 1) + dx, (displayHeight >> 1) + dy, highlighted ? 1 : 0);
    }

    private static final void drawTile(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        // The tile is centred on x, y. With an odd size the extra pixel falls on the right or
        // bottom.
        fillRect(g, x - (width >> 1), y - (height >> 1), width, height);
    }

    private static boolean isSelectionChanged() {
        return getCurrentValue() != lastMenuSelection;
    }

    private static void drawLabels(Graphics g, boolean isCurrentFocus) {
        String rightLabel = getPrimaryLabel();
        String leftLabel = getSecondaryLabel();
        // A null label is skipped.
        if (leftLabel != null) {
            drawSoftKeyLabel(g, false, packRect(3, 186, textWidth(0, leftLabel) + 12, 16), leftLabel);
        }
        if (rightLabel != null) {
            int w = textWidth(0, rightLabel) + 12;
            // The right label is right-aligned so that its box ends at x = 173. Both labels get 12
            // pixels of padding around the text width.
            long bounds = packRect(173 - w, 186, w, 16);
            drawSoftKeyLabel(g, false, bounds, rightLabel);
        }
    }

    private static boolean drawSoftKeyLabel(Graphics g, boolean centered, long bounds, String text) {
        // Style 0 is used unless centred text is requested. The result is always false.
        int style = centered ? chooseFont(true) : 0;
        drawPacked(bounds, 0, 0);
        drawRulerBackground(0, 0);
        drawTextString(style, g, text, (displayWidth >> 1), displayHeight >> 1, 3);
        popClip();
        return false;
    }

    private static int blendColor(int src, int dst) {

        final int sr = (src >> 16) & 0xFF;
        final int sg = (src >> 8) & 0xFF;
        final int sb = (src) & 0xFF;

        final int dr = (dst >> 16) & 0xFF;
        final int dg = (dst >> 8) & 0xFF;
        final int db = (dst) & 0xFF;

        // Overlay-style blend per channel: a destination above 128 screens against the source,
        // otherwise it multiplies and doubles. With dr = 64 and sr = 200, (64 * 200 << 1) >> 8 =
        // 100. Each result stays within 0..255, and any alpha bits of the inputs are dropped.
        final int r = (dr > 128) ? 255 - (((255 - (dr - 128 << 1)) * (255 - sr)) >> 8)
                : (dr * sr << 1) >> 8;
        final int g = (dg > 128) ? 255 - (((255 - (dg - 128 << 1)) * (255 - sg)) >> 8)
                : (dg * sg << 1) >> 8;
        final int b = (db > 128) ? 255 - (((255 - (db - 128 << 1)) * (255 - sb)) >> 8)
                : (db * sb << 1) >> 8;
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Centres the cursor on a frame inside the given area; the horizontal
     * position is only updated when left is not negative.
     */
    private static void centreFrameInArea(int frame, int left, int right, int top, int bottom, int areaX, int areaWidth, int areaY, int areaHeight, boolean shifted) {
        // The horizontal position is updated only when left is zero or more.
        boolean updateX = left >= 0;
        int spanY = bottom - top;

        int topOffset = -frameTable[frame][5] + (shifted ? getFrameHeight(frame) : 0) - top;
        // The area's origin is added after the halving, which centres the frame in the area.
        projectedY = areaY + (topOffset + (areaHeight + topOffset - spanY) >> 1);

        if (updateX) {
            int spanX = right - left;
            int leftOffset = -frameTable[frame][4] - left;
            projectedX = areaX + (leftOffset + (areaWidth + leftOffset - spanX) >> 1);
        }
    }

    private static void drawCenteredText(int centerX, int centerY, String label) {
        int w = textWidth(0, label) + 12;
        currentGraphics.setColor(0x000000);
        fillRoundedRect(currentGraphics, w, 12, centerX - (w >> 1), centerY - 6);

        currentGraphics.setColor(0x222222);
        // The second box is inset by 1 pixel on each side, which leaves a 1-pixel black border.
        fillRoundedRect(currentGraphics, w - 2, 10, centerX - (w >> 1) + 1, (centerY - 6) + 1);
    }

    private static void drawTextWindow(long frameBounds, long topArrowBounds, long bottomArrowBounds, boolean showImage, boolean menuLevelShown, int dx, int p5, boolean centred) {
        GlyphSlot panel = getTextPanel();
        int y = 0;

        if (centred) {
            // The shift applies after the subtraction. With a height of 208: (95 >> 1) - 53 = -6.
            y = (displayHeight - 113 >> 1) - 53;
        }

        if (frameBounds != 0) {
            drawPanelAt(frameBounds, dx, y, false);
        }

        // When no free slot is returned, only the upper region is drawn.
        if (panel != null) {
            if (assetsLoaded) {
                boolean large = false;
                GlyphSlot lowerPanel = slots[1];
                int left;
                int top;
                int width;
                int height;
                // large is always false, so the smaller bounds are always used.
                if (large) {
                    left = 62;
                    top = 53;
                    width = 87;
                    height = 113;
                } else {
                    left = 27;
                    top = 99;
                    width = 122;
                    height = 67;
                }
                long bounds = packRect(left, top, width, height);
                String text = GlyphSlot.getCaption();
                lowerPanel.setBounds(bounds, 0, 0, 11);
                if (text != null) {
                    lowerPanel.setText(text);
                }
                // Resets the flag so that bounds and caption are applied only once until
                // assetsLoaded is set again.
                assetsLoaded = large;
            }

            panel.draw(currentGraphics, dx, y);

            if (GlyphSlot.hasMoreBelow()) {
                drawPacked(bottomArrowBounds, dx, y);

                drawDirectionButton(4, false, true);
                popClip();
            }

            if (GlyphSlot.hasMoreAbove()) {
                drawPacked(topArrowBounds, dx, y);

                drawDirectionButton(1, false, true);
                popClip();
            }
        }
    }

    private static boolean drawPanelAt(long region, int x, int y, boolean refresh) {
        drawPacked(region, x, y);
        drawPanel(true, false);
        popClip();

        return false;
    }

    private static void drawPage(boolean menuLevelShown, boolean p2, long topArrowBounds, boolean centred) {
        drawTextWindow(4503771435499658L, topArrowBounds, 23363144622342152L, menuLevelShown, p2, 0, 0, centred);
    }

    /**
     * Get the label text. Masks 41, 40 and 33 use the stored texts instead.
     */
    private static String getLabelText(int idx) {
        if (getMenuCell(idx) == 41) {
            return closeParenText;
        }
        if (getMenuCell(idx) == 40) {
            return moreGamesTitle;
        }
        if (getMenuCell(idx) == 33/* ! */) {
            return menuItemText;
        }
        return getListItemLabel(idx);
    }

    private static long getListBounds(int style) {
        long bounds;
        // Any index outside 0..3 yields 0.
        switch (style) {
            case 0:
                bounds = 7318512611360896L;
                break;
            case 1:
                bounds = 7318572740903026L;
                break;
            case 2:
                bounds = 4503822975107186L;
                break;
            case 3:
                bounds = 4504011953668166L;
                break;
            default:
                bounds = 0;
        }
        return bounds;
    }

    private static long getItemBounds(int style, boolean twoLines) {
        long bounds;

        if (twoLines) {

            switch (style) {
                case 0:
                    bounds = 7318512611360804L;
                    break;
                case 1:
                    bounds = 7318572740902948L;
                    break;
                case 2:
                    bounds = 4503822975107104L;
                    break;
                case 3:
                    bounds = 4504011953668128L;
                    break;
                default:
                    bounds = 0;
            }

        } else {

            switch (style) {
                case 0:
                    bounds = 7318512611360790L;
                    break;
                case 1:
                    bounds = 7318572740902934L;
                    break;
                case 2:
                    bounds = 4503822975107089L;
                    break;
                case 3:
                    bounds = 4504011953668113L;
                    break;
                default:
                    bounds = 0;
            }
        }
        return bounds;
    }

    private static long getItemTextBounds(int style, boolean twoLines) {
        long bounds;
        if (twoLines) {

            switch (style) {
                case 0:
                    bounds = 8162950426001438L;
                    break;
                case 1:
                    bounds = 13229560133976094L;
                    break;
                case 2:
                    bounds = 9288901871927326L;
                    break;
                case 3:
                    bounds = 9289090850488350L;
                    break;
                default:
                    bounds = 0;
            }

        } else {

            switch (style) {
                case 0:
                    bounds = 8162950426001423L;
                    break;
                case 1:
                    bounds = 13229560133976079L;
                    break;
                case 2:
                    bounds = 9288901871927311L;
                    break;
                case 3:
                    bounds = 9289090850488335L;
                    break;
                default:
                    bounds = 0;
            }
        }
        return bounds;

    }

    /**
     * Checks whether the measured text is wider than the allowed width.
     */
    private static boolean needsTwoLines(int style, String text, int font) {
        long textBounds = getItemTextBounds(style, false);
        final int lineHeight = fontHeight(font);
        // The width index is taken from bits 16..31 of the textBounds.
        int width = (int) (textBounds >> 16) & 0xFFFF;

        int height = wrappedTextHeight(width, 204, text, font, font);
        return (height > lineHeight);
    }

    private static int measureItemHeight(int style, String text, int font) {
        // Text that exceeds the width selects the getItemHeight variant for true.
        if (needsTwoLines(style, text, font)) {
            return getItemHeight(style, true);
        } else {
            return getItemHeight(style, false);
        }
    }

    /**
     * Decode int key value from item mask pair.
     */
    private static int getItemHeight(int style, boolean twoLines) {
        int height;
        if (twoLines) {
            long bounds = getItemBounds(style, true);
            // Only the low 16 bits of the bounds are kept. An index outside 0..3 gives 0.
            height = (int) (bounds) & 0xFFFF;
        } else {
            long bounds = getItemBounds(style, false);
            height = (int) (bounds) & 0xFFFF;
        }
        return height;
    }


/**
 * The MIDlet and its game state are held in static fields, so every drawing helper below reads and
 * writes shared state instead of taking parameters.
 */
    private static void drawList(int style, int dx, int dy) {
		// Reset scrolling when the menu changes
		if (lastMenuPage != currentScreen) {
			scrollStart = 0;
			lastMenuPage = currentScreen;
		}
	
		int selection = getCurrentValue();
		if (selection != lastMenuSelection)
			backBufferDirty = true;
	
		lastMenuSelection = selection;
	
		int spare = 0;
		// The menu's usable width is the low 16 bits of the mask for this menu type.
		int listHeight = (int) getListBounds(style) & 0xFFFF;
		int selected = getCurrentValue();
		int entryCount = getCurrentLimit();
	
		if (backBufferDirty) {
			// Once the selection changes, the window may not start after the selected item, so the
			// selection is never scrolled off to the left.
			if (scrollStart > selected)
				scrollStart = selected;
		}
	
		int usedHeight = 0;
		visibleCount = 0;
	
		// Items are normally added until the next one would overflow. After a selection change,
		// adding goes on past the overflow until the selected item is included, and the loop below
		// trims the front.
		for (int currentPos = scrollStart; currentPos < entryCount; currentPos++) {
			int itemHeight = measureItemHeight(style, getLabelText(currentPos), 0);
			if ((usedHeight + itemHeight) > listHeight) {
				if (!backBufferDirty || (currentPos > selected)) {
					break;
				}
			}
	
			usedHeight += itemHeight;
			visibleCount++;
		}
	
		// Drops items from the front until the row fits again, so the selected item stays at the
		// right edge.
		while (usedHeight > listHeight) {
			usedHeight -= measureItemHeight(style, getLabelText(scrollStart), 0);
			scrollStart++;
			visibleCount--;
		}
	
		// Grows the window backwards and forwards one item at a time while there is room, and
		// stops when neither side fits.
		for (boolean grew = true; ((usedHeight < listHeight) && grew);) {
			grew = false;
			if (scrollStart > 0) {
				int itemHeight = measureItemHeight(style, getLabelText(scrollStart - 1), 0);
				if ((usedHeight + itemHeight) <= listHeight) {
					usedHeight += itemHeight;
					scrollStart--;
					visibleCount++;
					grew = true;
				}
			}
	
			if ((scrollStart + visibleCount) < entryCount) {
				int itemHeight = measureItemHeight(style, getLabelText(scrollStart + visibleCount), 0);
				if ((usedHeight + itemHeight) <= listHeight) {
					usedHeight += itemHeight;
					visibleCount++;
					grew = true;
				}
			}
		}
	
		// spare is the unused width. For menu types 0 and 1 it centres the row and shifts the right
		// arrow.
		spare = listHeight - usedHeight;
		int headerY;
	
		if (style <= 1) {
			// The incoming dy argument is replaced here, so callers' values only matter for
			// menu types above 1.
			dy = 0 + spare / 2;
			headerY = 0;
		} else {
			// For menu types 2 and 3, spare is reused as the mask width modulo 17, and half of it
			// becomes the vertical offset.
			spare = ((int) getListBounds(style) & 0xFFFF) % 17;
			headerY = spare / 2;
		}
	
		// Packed x/y/w/h bounds per menu type
		long frameBounds;
		switch (style) {
		case 0:
			frameBounds = 7318431006982310L;
			break;
		case 1:
			frameBounds = 7318491136524440L;
			break;
		case 2:
			frameBounds = 1407516628353176L;
			break;
		case 3:
			frameBounds = 1407705606914156L;
			break;
		default:
			frameBounds = 0L;
			break;
		}
		// Each drawPacked in this method is matched by a later popClip; this one is closed by
		// the final popClip after the item loop. Keep them paired when adding draws.
		drawPacked(frameBounds, dx, dy);
	
		if (style > 1) {
			long barBounds;
			switch (style) {
			case 2:
				barBounds = 4503771435499658L;
				break;
			case 3:
				barBounds = 4503960414060638L;
				break;
			default:
				barBounds = 0L;
				break;
			}
			drawPacked(barBounds, 0, 0);
			drawPanel(true, false);
			popClip();
		}
	
		// Left Arrow Display
		if (scrollStart > 0) {
			long arrowBounds;
			switch (style) {
			case 0:
				arrowBounds = 22799554719121426L;
				break;
			case 1:
				arrowBounds = 22799614848663570L;
				break;
			case 2:
				arrowBounds = 22236664895242258L;
				break;
			case 3:
				arrowBounds = 22236853873803282L;
				break;
			default:
				arrowBounds = 0L;
				break;
			}
			drawPacked(arrowBounds, 0, 0);
			drawArrowButton(false, 1);
			popClip();
		}
	
		// Right Arrow Display
		if ((scrollStart + visibleCount) < getCurrentLimit()) {
			long arrowBounds;
			switch (style) {
			case 0:
				arrowBounds = 22800190374281234L;
				break;
			case 1:
				arrowBounds = 22800190374281234L;
				break;
			case 2:
				arrowBounds = 22237240420859922L;
				break;
			case 3:
				arrowBounds = 22237240420859922L;
				break;
			default:
				arrowBounds = 0L;
				break;
			}
			if (style <= 1) {
				// Bounds pack four 16-bit fields from high to low. Only the second field is moved
				// left by the spare width spare.
				arrowBounds = packRect((int) (arrowBounds >> 48) & 0xFFFF,
						((int) (arrowBounds >> 32) & 0xFFFF) + -spare, (int) (arrowBounds >> 16) & 0xFFFF,
						(int) arrowBounds & 0xFFFF);
			}
	
			drawPacked(arrowBounds, 0, 0);
			drawArrowButton(false, 4);
			popClip();
		}
	
		int nextItemY = headerY;
		int boundary = scrollStart + visibleCount - 1;
	
		for (int currentPos = scrollStart; currentPos <= boundary; currentPos++) {
			boolean isSelected = currentPos == getCurrentValue();
			String label = getLabelText(currentPos);
	
			int itemProperties;
	
			switch (currentScreen) {
			case 70: {
				itemProperties = 2;
				break;
			}
			default: {
				// Slot value 30 marks a volume entry: its top nibble is 0x1 and its low bits carry
				// the current level.
				itemProperties = getMenuCell(currentPos) == 30 ? 0x10000000 | getVolumeLevel() : 0;
				break;
			}
			}
	
			boolean twoLines = needsTwoLines(style, label, 0);
	
			long itemBounds = getItemBounds(style, twoLines);
			drawPacked(itemBounds, 0, nextItemY);
			drawListItemBackground(style, false);
	
			if (isSelected) {
				drawRulerBackground(0, 0);
			}
	
			long textBounds = getItemTextBounds(style, twoLines);
			drawPacked(textBounds, 0, 0);
	
			int strLen = textWidth(0, label);
			int textXPos = (displayWidth / 2) - (strLen / 2);
	
			// Top nibble 0x2 selects a string by the low 12 bits, e.g. remainder 3 gives string
			// 222 + 3*4/2 = 228. Zero falls back to string 221.
			if ((itemProperties & 0xF0000000) == 536870912) {
				int remainder = itemProperties & 4095;
				String valueText = null;
	
				if (remainder != 0) {
					valueText = getCachedString(222 + (remainder * 4 / 2));
				} else {
					valueText = getCachedString(221);
				}
	
				textBuffer.setLength(0);
				textBuffer.append(getCachedString(219));
				replaceNumberedTokens(textBuffer, 0, label);
				replaceNumberedTokens(textBuffer, 1, valueText);
	
				if (twoLines) {
					drawWrappedTextLines(currentGraphics, 0, 0, displayWidth, displayHeight,
							textBuffer.toString(), 0, 0, 3, true);
				} else {
					drawText(0, textBuffer.toString(), displayWidth >> 1, displayHeight >> 1, 3);
				}
			} else if ((itemProperties & 0xF0000000) == 268435456) {
				// Only the low bit chooses between string 220 (set) and 221 (clear).
				int remainder = itemProperties & 1;
				textBuffer.setLength(0);
				textBuffer.append(getCachedString(219));
				String valueText = null;
	
				if (remainder == 0) {
					valueText = getCachedString(221);
				} else {
					valueText = getCachedString(220);
				}
	
				replaceNumberedTokens(textBuffer, 0, label);
				replaceNumberedTokens(textBuffer, 1, valueText);
	
				if (twoLines) {
					drawWrappedTextLines(currentGraphics, 0, 0, displayWidth, displayHeight,
							textBuffer.toString(), 0, 0, 3, true);
				} else {
					drawText(0, textBuffer.toString(), displayWidth >> 1, displayHeight >> 1, 3);
				}
			} else {
				if (twoLines) {
					drawWrappedTextLines(currentGraphics, 0, 0, displayWidth, displayHeight,
							label, 0, 0, 3, true);
				} else {
					drawText(0, label, textXPos, displayHeight / 2, 6);
				}
			}
	
			popClip();
			// itemProperties is 2 only in state 70, which adds the per-item selector overlay.
			if (itemProperties == 2) {
				long toolbarRect = 0L;
	
				switch (style) {
				case 1:
					if (twoLines) {
						toolbarRect = 7318607093825556L;
					} else {
						toolbarRect = 7318577029054484L;
					}
					break;
				case 2:
					if (twoLines) {
						toolbarRect = 4503857326522385L;
					} else {
						toolbarRect = 4503822966784017L;
					}
					break;
				case 3:
					if (twoLines) {
						toolbarRect = 4504046305083409L;
					} else {
						toolbarRect = 4504011945345041L;
					}
					break;
				}
				drawPacked(toolbarRect, 0, 0);
	
				int itemPos = findListedBuilding(currentPos);
				if (itemPos >= 0) {
					// No selector is drawn for the player's own side.
					if (itemPos != playerSide) {
						drawSelector(7, 6, itemPos, false);
					}
				}
	
				popClip();
			}
	
			popClip();
	
			nextItemY += measureItemHeight(style, getLabelText(currentPos), 0);
		}
		popClip();
	}

    private static void drawPanel(boolean flag, boolean dialog) {
		Graphics g = currentGraphics;
		if (flag) {
			if (dialog) {
				fillWithColor(2173992);
			} else {
				saveClip(g);
				applyClip(g, 5, 5, displayWidth - 10, displayHeight - 10);
				// The +1 covers a partial last tile. For example, width 176 gives 166/19 = 8, so 9
				// tiles span 171 px, and the clip trims the excess.
				int xIt = 1 + (displayWidth - 10) / 19; // Tiles are 19 wide.
				int yIt = 1 + (displayHeight - 10) / 34; // Tiles are 34 high.
				for (int i = xIt; --i >= 0;) {
					for (int j = yIt; --j >= 0;) {
						drawFrame(g, 43, 5 + i * 19, 5 + j * 34);
					}
				}
				restoreClip(g);
			}
		}
	
		// Below this size the 5-px nested border and corner sprites would overlap, so only the
		// background is drawn.
		if ((displayWidth <= 10) || (displayHeight <= 7)) {
			return;
		}
	
		int linec = 5068115;
		g.setColor(linec);
		drawHorizontalLine(g, 2, 0, displayWidth - 4);
		drawHorizontalLine(g, 2, displayHeight - 1, displayWidth - 4);
		drawVerticalLine(g, 0, 2, displayHeight - 4);
		drawVerticalLine(g, displayWidth - 1, 2, displayHeight - 4);
	
		linec = 1448733;
		g.setColor(linec);
		drawRect(g, 1, 1, displayWidth - 3, displayHeight - 3);
	
		linec = 12310496;
		g.setColor(linec);
		drawRect(g, 2, 2, displayWidth - 5, displayHeight - 5);
	
		linec = 6718863;
		g.setColor(linec);
		drawRect(g, 3, 3, displayWidth - 7, displayHeight - 7);
	
		linec = 1052688;
		g.setColor(linec);
		drawRect(g, 4, 4, displayWidth - 9, displayHeight - 9);
	
		drawSprite(g, 47, 0, 0, 0);
		drawSprite(g, 47, displayWidth - 5, 0, 1);
		drawSprite(g, 47, displayWidth - 5, displayHeight - 5, 2);
		drawSprite(g, 47, 0, displayHeight - 5, 3);
	}

    private static void drawListItemBackground(int style, boolean force) {
		if (style == 0) {
			Graphics g = currentGraphics;
			// Tiles are 46 px wide and alternate frames 1 and 2. The extra tile at 436 is
			// right-aligned to fill the gap the whole tiles leave.
			int tiles = (displayWidth - 16) / 46;
			int y = ((displayHeight - 21) >> 1);
			saveClip(g);
			applyClip(g, 8, 0, displayWidth - 16, displayHeight);
			for (int j = tiles; --j >= 0;)
				drawSprite(g, 44, 8 + (j * 46), y, 1 + (j & 1));
			drawSprite(g, 44, displayWidth - 8 - 46, y, 1);
			restoreClip(g);
	
			// End caps are drawn after the clip is restored because they sit in the 8-px margins
			// the clip excludes.
			drawSprite(g, 45, 0, y, 0);
			drawSprite(g, 45, displayWidth - 8, y, 1);
		}
	}

    private static boolean drawArrowBox(long bounds, int direction, boolean flash, int dx, boolean unlit) {
		drawPacked(bounds, dx, 0);
	
		boolean highlighted = false;
		if (flash && (direction == (directionFlags(lastKey, 0)))) {
			highlighted = true;
		}
	
		// The entry is highlighted only when it is the origin direction for the last key and is not
		// unlit. Callers always get false back.
		drawArrowButton(highlighted && !unlit, direction);
		popClip();
		return false;
	}

    private static void drawBackground(int kind, boolean showIndicator, boolean stop_music) {
		// Type 4 only sets a fill colour and type 5 draws nothing. Types 1 and 2 draw the plain
		// background, and type 3 draws the team background.
		if (kind == 4) {
			fillWithColor(21);
			return;
		}
		if (kind != 5) {
			if (kind == 1 || kind == 2) {
				drawTitleBackground(currentGraphics, true);
				return;
			}
			if (kind == 3) {
				renderScene(activeSide == playerSide);
			}
		}
	}

    private static void drawTitleBar(String title, int dx, boolean withStrip) {
		// A null string returns before anything is pushed, so no popClip is left unmatched.
		if (title == null) {
			return;
		}
	
		Graphics g = currentGraphics;
		drawPacked(11534368L, dx, 0);
	
		if (withStrip) {
			for (int i = (1 + displayWidth / 23); --i >= 0;) {
				drawFrame(g, 42, i * 23, (displayHeight - 32 - 3) >> 1);
			}
	
			// On very short screens the strip frame leaves no bottom edge, so a line is drawn
			// instead.
			if (displayHeight < 31) {
				g.setColor(8294807);
				drawHorizontalLine(g, 0, displayHeight - 1, displayWidth - 1);
			}
		}
	
		popClip();
	
		drawPacked(281479283081246L, dx, 0);
		int tw = textWidth(0, title);
		int th = fontHeight(0);
	
		if (((tw < displayWidth) && (th < displayHeight))) {
			drawText(0, title, 3);
		} else {
			int textWidth_ = textWidth(0, title);
			int lineHeight = fontHeight(0);
	
			if (((textWidth_ < displayWidth) && (lineHeight < displayHeight))) {
				drawText(0, title, 3);
			} else {
				drawWrappedTextLines(currentGraphics, 0, 0, displayWidth, displayHeight, title, 0, 0, 3, true);
			}
		}
	
		popClip();
	}

    private static void drawDialog(String s, boolean has_image, long bounds) {
		if (leftArrowShown) {
		}
	
		int textHeight = wrappedTextHeight(124, 64, s, 0, 0);
		// Pending input or text at least 64 px tall goes to the popup instead. Nothing is drawn
		// when there is no active dialog.
		boolean tooTall = hasPending || ((textHeight >= (255 - 191)));
		if (tooTall) {
			if (getActiveDialog() != null) {
				drawPage(true, has_image, 23362603456462857L, true);
				return;
			}
			return;
		}
	
		// Places the box 40% of the way down the free space, e.g. textHeight = 40 gives (204 - 40) *
		// 40 / 100 = 65.
		int y = (((viewHeight - textHeight) * 40) / 100);
		long textBounds = packRect(26, y, 124, textHeight);
	
		int frameHeight = (24) + textHeight;
		// The outer frame extends 12 px on each side of the text rectangle: 148 = 124 + 24 wide
		// and textHeight + 24 tall.
		long frameBounds = packRect(14, y + -12, 148, frameHeight);
	
		drawPanelAt(frameBounds, 0, 0, false);
	
		drawPacked(textBounds, 0, 0);
	
		boolean upToThreeLines = textHeight <= fontHeight(0) * 3;
	
		// Text up to three lines tall uses alignment flags 1|2, and taller text uses 4|2.
		drawWrappedTextLines(currentGraphics, 0, 0, displayWidth, displayHeight, s, 0, 0, ((!upToThreeLines) ? Graphics.LEFT : Graphics.HCENTER) | Graphics.VCENTER, true);
		popClip();
	}

    private static void drawMainMenu(int window, int dx) {
		if (!needsFullRedraw()) {
			if (!isSelectionChanged()) {
				return;
			}
		}
	
		drawBackground(2, false, (1 & 1) == 1);
		drawList(0, dx, 0);
		drawLabels(currentGraphics, true);
	}

    private static void showText(String title, int background, int dx) {
		// Redraws only when interactive or after a selection change, to avoid repainting an
		// unchanged screen every frame.
		if (needsFullRedraw() || isSelectionChanged()) {
			drawBackground(background, false, (1 & 1) == 1);
			// The message is drawn before the menu here and after it in showLabel, so the later
			// one ends up on top where they overlap.
			drawTitleBar(title, dx, true);
			drawList(2, dx, 0);
			drawLabels(currentGraphics, true);
		}
	}

    private static void showLabel(String title, int start, int dx, boolean redraw) {
		if (needsFullRedraw() || isSelectionChanged()) {
			drawBackground(2, false, (1 & 1) == 1);
			drawList(2, dx, 0);
			drawTitleBar(title, dx, true);
			drawLabels(currentGraphics, true);
		}
	}

    private static void drawPicture(int dx, boolean show, int unit) {
		// A negative id only draws the placeholder icon, and only if frame image 27 is loaded.
		if (unit < 0) {
			if (getFrameImage(27, 0) != null) {
				drawTranslatedIcon(dx, 16, 45, 144, 43, false);
			}
			return;
		}
	
		int id;
	
		if (unit >= 0) {
			id = unit;
		} else {
			if (shownInmate < 0 || appearanceCodes[shownInmate] < 0) {
				if (show) {
					int r = randomMod(personCount);
					for (int i = personCount; --i >= 0;) {
						int idx = (r + i) % personCount;
						if (appearanceCodes[idx] >= 0) {
							shownInmate = idx;
							break;
						}
					}
				} else {
					resetUnits();
					if (randomMod(100) < 60) {
						shownInmate = createRandomInmate(0 + randomMod(3), 1);
					} else {
						shownInmate = createGuard(defaultCell, 0, 0);
					}
	
					if (shownInmate >= firstGuard && shownInmate <= lastGuard) {
						setUnitFlag(shownInmate, 1024, randomMod(100) < 20, false);
					}
	
					pickCounter = 1;
				}
			}
			id = shownInmate;
		}
	
		if (id < 0) {
			return;
		}
	
		drawInmate(currentGraphics, id, appearanceCodes[id], dx + (91 - 3), 70 + 11, false, false, false);
	}

    private static void showNotice(String title, int background, boolean clear) {
		if (!needsFullRedraw()) {
			return;
		}
	
		drawBackground(background, false, (1 & 1) == 1);
	
		drawTitleBar(title, 0, true);
	
		drawDialog(GlyphSlot.getText(), false, -1L);
	
		drawLabels(currentGraphics, true);
	}

    private static void showTitledDialog(String title, String text, int window_index, long bounds, boolean clear) {
		if (!needsFullRedraw()) {
			return;
		}
	
		drawBackground(2, false, (1 & 1) == 1);
	
		drawTitleBar(title, 0, true);
	
		drawDialog(text, false, bounds);
	
		drawLabels(currentGraphics, true);
	}

    private static void showTitledDialogOverScene(String title, String text, long bounds, boolean clear) {
		if (!needsFullRedraw()) {
			return;
		}
	
		renderScene(activeSide == playerSide);
	
		drawTitleBar(title, 0, true);
	
		drawDialog(text, false, bounds);
	
		drawLabels(currentGraphics, true);
	}

    private static void drawInmateNotice(String title, String text, byte variant) {
		long bounds = layoutWindow(true, true, title, text, true, variant, false, false, false, true, 0, 0, true, false);
		drawPacked(4503771435499658L, 0, 0);
	
		int x = unpackX(bounds);
		int y = unpackY(bounds);
		int w = unpackWidth(bounds);
	
		pushClip(x, y, w, (int) bounds & 0xFFFF);
		drawInmate(currentGraphics, noticeInmate, appearanceCodes[noticeInmate], displayWidth >> 1, computeRowY(6), false, false, true);
	
		popClip();
		// Two pops close the bar rectangle from 676 and the clip from 682.
		popClip();
	}

    private static void drawWaitScreen(int textId, boolean show) {
		if (needsFullRedraw()) {
			fillWithColor(21);
		}
	
		Graphics g = currentGraphics;
	
		String caption = null;
		if (textId >= 0) {
			caption = getCachedString(textId);
		}
	
		int lineHeight = fontHeight(0);
	
		int cx = displayWidth >> 1;
		// The art is anchored 35% of the way down the screen.
		int artY = ((35 * displayHeight) / 100);
	
		Image asset = getFrameImage(39, 0);
		if (asset != null) {
			drawFrame(g, 39, cx, artY);
		}
	
		int bob = 0;
		int bandHeight = displayHeight / 10;
		int ty = (45 * bandHeight) / 100 + artY;
	
		if (getFrameImage(40, 0) != null) {
			// The bobbing band is 172% of the font height, e.g. a 16-px font gives 27.
			bandHeight = 172 * lineHeight / 100;
			bob = sinScaled(animationTick << 7, maxInt(1, bandHeight >> 5));
			ty = (45 * bandHeight) / 100 + artY;
			drawFrame(g, 40, cx, ty + bob);
		}
	
		if (asset != null) {
	
			g.setColor(0xFFFFFF);
	
			int lx = cx - 28;
			int ly = artY + 5;
			int rx = cx - 17;
			int ry = artY + 10;
	
			saveClip(g);
			// Clip window cycles across the dots as the counter advances
			int phase = animationTick << 1;
			int span = rx - lx + 6;
			// The 6-px clip window moves left 2 px per step of animationTick and wraps every 17 px. For
			// example, animationTick 0 gives lx + 11 and animationTick 1 gives lx + 9.
			applyClip(g, lx - 6 + (span - phase % span), ly, 6, 25);
			drawLine(g, lx, ly, rx, ry);
			restoreClip(g);
		}
	
		// Subtracting bob keeps the caption still while the frame above it bobs.
		int ty2 = ty + (-bob) + (bandHeight >> 1) + (lineHeight >> 1);
	
		if (fontHeight(0) == fontHeight(0)) {
			ty2 += (fontHeight(0)) >> 1;
		}
	
		if (caption != null) {
			drawTextString(0, g, caption, cx, ty2, 3);
		}
		markDirty(true);
	}


    private static long[] cursorRays;

    private static void runAction(int action) {
        switch (action) {
            case 1:
                // The game progress and the saved sound setting.
                loadRecord("gd");
                break;
            case 2:
                // Start-up language list: the previous language (the list's selection is the
                // language).
                setLanguageIndex((languageIndex + languageCount - 1) % languageCount);
                markDirty(true);
                break;
            case 3:
                // Start-up language list: the next language.
                setLanguageIndex((languageIndex + 1) % languageCount);
                markDirty(true);
                break;
            case 4:
                // The chosen language is saved, so the next start skips the list.
                saveRecord("la");
                break;
            case 5:
                // Sound prompt: yes.
                setVolumeEnabled(true);
                saveRecord("gd");
                break;
            case 6:
                // Sound prompt: no.
                setVolumeEnabled(false);
                saveRecord("gd");
                break;
            case 7:
                // The first splash stage (loadSplashImage is only called again by the stage
                // changes).
                instance.loadSplashImage();
                initDemoMode();
                break;
            case 8:
                instance.releaseSplashImage();
                break;
            case 9:
                // Menu music (sound 0 is the only sound the code plays: condition 15, applyState).
                playSound(0);
                break;
            case 10:
                // The options language list opens on the current language.
                languageSelection = languageIndex;
                break;
            case 11:
                // Options language list: select.
                setLanguageIndex(languageSelection);
                saveRecord("la");
                reloadLanguage();
                break;
            case 12:
                // Options or pause menu: sound on or off (afterRender saves it).
                toggleSound();
                break;
            case 13:
                // Options or pause menu: music on or off.
                setMusicEnabled(!isMusicEnabled());
                markDirty(true);
                break;
            case 14:
                // Options: reset the game progress.
                resetGameState();
                saveRecord("gd");
                break;
            case 15:
                // About: the first page.
                frameCounter = 0;
                break;
            case 16:
                // About: the previous page (page 90 shows three).
                frameCounter = maxInt(0, frameCounter - 1);
                break;
            case 17:
                // About: the next page.
                frameCounter = minInt(2, frameCounter + 1);
                break;
            case 18:
                // Demo: destroyApp requests this URL (openPlatformUrl).
                pendingUrl = menuItemUrl;
                break;
            case 19:
                // Mode screen: one step left or right, by the key held. A step moves to the slide
                // page 72, which handleAction enters for its time limit.
                changeDifficulty(scrollSelection(4, difficulty));
                break;
            case 20:
                // A new game in the chosen mode. renderScene rebuilds the view's buffer for it.
                setUpNewGame();
                // The first day is measured from the money and the prison's value at the start.
                dayStartMoney = money;
                dayStartValue = prisonValue = computeTotalValue();
                // The cells of the building in view can be chosen (cell flag 1).
                markAllTargets();
                resetSelection();
                setCursorPos(0, 0);
                beginPhase(false);
                releaseBuffer();
                break;
            case 21:
                // Continue: the running game of the chosen mode.
                loadRecord(new StringBuffer().append("gf").append(difficulty).toString());
                // The money is the mode's score, kept in gd.
                setScoreValue(0, modeScores[difficulty]);
                resetSelection();
                setCursorPos(0, 0);
                beginPhase(false);
                releaseBuffer();
                break;
            case 22:
                // Save the running game. Its mode then offers Continue.
                setSavedGame(difficulty, true);
                saveRecord(new StringBuffer().append("gf").append(difficulty).toString());
                saveRecord("gd");
                break;
            case 23:
                // Play page: one game tick.
                tickGame();
                break;
            case 24:
            case 25:
            case 26:
            case 27:
                // Play page: the cursor goes to the nearest unit or fitting in that direction (0
                // right, 1 down, 2 left, 3 up). Each direction takes a 135-degree cone, so the
                // diagonal neighbours of the map are found too.
                moveCursorInDirection(action - 24);
                // The context keys follow the chosen unit or cell.
                updateMenuCells();
                break;
            case 30:
                // The building chooser opens. The HUD digits show the price of the chosen category.
                setScoreValue(1, buildingPrice(buildingCategory));
                break;
            case 31:
                // Building chooser: the previous or next category (the slide page 72 goes back to
                // it).
                stepBuildingChoice(scrollSelection(4, buildingCategory));
                break;
            case 32: {
                // Building chooser: the buy confirmation, or why the category can't be bought.
                int reason = getBuyBlockMessage();
                if (reason < 0) {
                    showBuyConfirmation();
                } else {
                    reasonText = formatMessage(reason, intToString(buildingPrice(buildingCategory)), null, null, null, null, null, null, null);
                    currentScreen = 79;
                }
                break;
            }
            case 33: {
                // Buy confirmation, yes: the building takes the place of the plot under the cursor.
                int x = cursorCellX;
                int y = cursorCellY;
                clearUnit(targetIndex);
                int unit = allocUnit(playerSide, (byte) getObjectType(buildingCategory), x, y, 0);
                createObject(buildingCategory, unit, -1, x, y);
                addMoney(-buildingPrice(buildingCategory));
                adjustExtraObjects(1);
                selectUnit(-1, unit);
                backBufferDirty = true;
                break;
            }
            case 34:
                // The view goes into the building under the cursor.
                goToSide(findObject(Integer.MIN_VALUE, Integer.MIN_VALUE, targetIndex));
                break;
            case 35: {
                // Building menu, sell: its category's price for page 78, or why it can't be sold.
                buildingCategory = getObjectCategory(objectTypes[findObject(cursorCellX, cursorCellY, -1)]);
                int reason = getSellBlockMessage();
                if (reason < 0) {
                    currentScreen = 78;
                } else {
                    reasonText = getCachedString(reason);
                    currentScreen = 79;
                }
                break;
            }
            case 36: {
                // Sell confirmation, yes: half the price comes back, and the plot is free again.
                int x = cursorCellX;
                int y = cursorCellY;
                int object = findObject(x, y, -1);
                clearUnit(sideUnitIndex[object]);
                clearBoard(object);
                clearObject(object);
                objectsPlaced--;
                refreshBuildingNames();
                addMoney(buildingPrice(buildingCategory) >> 1);
                adjustExtraObjects(-1);
                selectUnit(-1, addPlotIfFree(x, y));
                backBufferDirty = true;
                break;
            }
            case 37:
                if (hasUnitInHand()) {
                    // The inmate in hand moves to the building chosen in the list, out through the
                    // door.
                    if (!walkOutThroughDoor(focusIndex, false, (byte) findListedBuilding(frameCounter))) {
                        break;
                    }
                    queueMoveEffect(unitX[focusIndex], unitY[focusIndex]);
                    dragging = false;
                    resetSelection();
                    break;
                }
                // Go to the building (or the yard) chosen in the list.
                goToSide(findListedBuilding(frameCounter));
                break;
            case 40: {
                // The cell's kind and fitted level. The page counts the fittings left and right of
                // it.
                activeSlot = chosenCell;
                byte kind = cellKinds[activeSide][activeSlot];
                // An emptied cell (-128) starts on level 0, priced without a fitting to trade in.
                int level = maxInt(0, fittedLevel = fittingLevel(activeSide, activeSlot));
                int group = getObjectCategory(objectTypes[activeSide]);
                pageTotal = 1;
                int left = 0;
                for (int d = -1; d <= 1; d += 2) {
                    cursorKind = kind;
                    cursorLevel = level;
                    for (int target = 0; target >= 0; ) {
                        planFittingChoices(group, cursorKind, kind, fittedLevel);
                        target = d < 0 ? leftTarget : rightTarget;
                        if (target >= 0) {
                            cursorKind = (byte) (d < 0 ? lowerKind : upperKind);
                            cursorLevel = target;
                            pageTotal++;
                            left += d < 0 ? 1 : 0;
                        }
                    }
                }
                cursorKind = kind;
                cursorLevel = previousCursorLevel = level;
                planFittingChoices(group, kind, kind, fittedLevel);
                layoutTabs(kind, level);
                showChoiceCost();
                chosenOutcome = checkFittingChoice();
                updateLabel(left);
                break;
            }
            case 41:
            case 42:
                stepCursor(action == 41 ? -1 : 1);
                // Select is offered only for a fitting that can be bought (condition 29).
                updateMenuCells();
                markDirty(true);
                break;
            case 43: {
                int cost = fittingCost(activeSide, activeSlot, cursorKind, fittedLevel, cursorLevel);
                byte kind = cellKinds[activeSide][activeSlot];
                // A fitting of another kind rebuilds the cell (cells 5 and 6 of a cell block).
                if (kind != cursorKind) {
                    if (activeSlot == 5) {
                        placeCell5Fitting(activeSide, kind, false);
                        placeCell5Fitting(activeSide, cursorKind, true);
                    } else if (activeSlot == 6) {
                        placeCell6Fitting(activeSide, kind, false);
                        placeCell6Fitting(activeSide, cursorKind, true);
                    } else {
                        cellKinds[activeSide][activeSlot] = cursorKind;
                    }
                }
                setFittingLevel(activeSide, activeSlot, cursorLevel);
                addMoney(-cost);
                break;
            }
            case 60:
                // Day report: the previous page.
                reportPage = (byte) maxInt(0, reportPage - 1);
                break;
            case 61:
                // Day report: the next page.
                reportPage = (byte) minInt(3, reportPage + 1);
                break;
            case 62:
                // Day report, Next: the next page, or after the last one the next day.
                if (reportPage < 3) {
                    reportPage++;
                    break;
                }
                // After the last page it goes on as Skip.
            case 63:
                // The report is over (the next day starts), or an unlock page is, and the page
                // after it comes next.
                if (currentScreen == 34) {
                    startDay();
                } else if (currentScreen == 2) {
                    // A new mode asks whether to play it (page 3). Each other unlock is done with
                    // once shown.
                    if (newMode >= 0) {
                        currentScreen = 3;
                        break;
                    } else if (newBuildingCategory >= 0) {
                        newBuildingCategory = -1;
                    } else if (newInmateGroup >= 0) {
                        // The inmate that page 2 made to show the group goes.
                        if (previewInmate >= 0) {
                            clearUnit(previewInmate);
                        }
                        newInmateGroup = -1;
                    } else if (--newFittingLevels <= 0) {
                        newFittingLevels = -1;
                        // The new fittings notice shows once a run (hint bit 4).
                        if (firstTimeHint(4)) {
                            currentScreen = 4;
                            break;
                        }
                    }
                } else if (currentScreen == 3) {
                    newMode = -1;
                }
                nextUnlockPage();
                break;
            case 64:
                // Next-mode prompt, yes: a new game in the mode just unlocked.
                difficulty = newMode;
                newMode = newBuildingCategory = newInmateGroup = newFittingLevels = -1;
                break;
            case 90:
                // The play page is entered (a game starts, a message or hint page closes). The next
                // message may show, even one that a page opened in the same tick took the place of.
                messageId = -1;
                eventType = -1;
                break;
            case 91:
                // Play page, fire: put down what is in hand, or else show the goals of the mode.
                if (focusIndex < 0) {
                    currentScreen = 42;
                } else {
                    putDown();
                }
                break;
            case 92:
                // Pick up the inmate or guard under the cursor.
                selectUnit(targetIndex, targetIndex);
                updateMoveMode();
                dragging = true;
                markDirty(true);
                break;
            case 50:
                // A new game in a mode with a cell block starts with the day's intake. The loading
                // page sets the game up first if its time ran out before its first frame.
                if (!onceActionDone) {
                    onceActionDone = true;
                    runAction(20);
                }
                if (difficulty > 0) {
                    openIntake();
                }
                break;
            case 51:
                // Intake roster 49: the previous or next risk row with its fee. Today 33: arrivals
                // or releases.
                if (currentScreen == 49) {
                    stepIntakeRow(scrollSelection(3, rosterRow));
                    showIntakeArrows(2);
                } else {
                    stepTodayRow(scrollSelection(2, rosterRow));
                }
                break;
            case 52:
                // Intake: Skip takes no one in.
                rosterRow = -1;
                admitIntakeRow(-1);
                leftArrowShown = rightArrowShown = false;
                break;
            case 53: {
                // Intake, yes: the row walks in and pays its fee. Page 33 shows them as the
                // arrivals.
                byte[] row = new byte[4];
                admitIntakeRow(rosterRow);
                for (int i = 4; --i >= 0;) {
                    byte unit = row[i] = rosterAt(rosterRow, i);
                    if (unit >= 0) {
                        tallyInmate(unit, true, false);
                        setUnitTraits(unit, (byte) rosterRow);
                    }
                }
                resetRoster(4);
                for (int i = 0; i < 4; i++) {
                    if (row[i] >= 0) {
                        addToRoster(row[i], 0, 0, 0);
                    }
                }
                rosterRow = 0;
                showIntakeArrows(0);
                break;
            }
            case 54:
                // After the day's arrivals, the new-inmate page shows the first time.
                if (firstTimeHint(1)) {
                    // It shows the first of the arrivals, row 0 of the grid.
                    noticeInmate = rosterAt(0, 0);
                    currentScreen = 32;
                }
                break;
            default:
                break;
        }
    }

    // An inmate put down on a fitting cell goes there (sendToFitting); a guard put down on an inmate
    // is linked to him (linkedUnit); anywhere else he is just let go.
    private static void putDown() {
        int unit = focusIndex;
        int slot = chosenCell;
        int other = targetIndex;
        if (actionMode == 1 && other < 0 && slot > 0 && hasCellFlag(activeSide, slot, 1)) {
            targetCell[unit] = (byte) slot;
            sendToFitting(unit);
            queueMoveEffect(cursorWorldX, cursorWorldY);
        } else if (actionMode == 2 && other >= 0 && other < firstGuard) {
            unlinkSlot(unit);
            unlinkSlot(other);
            linkedUnit[unit] = (byte) other;
            linkedUnit[other] = (byte) unit;
            queueMoveEffect(unitX[other], unitY[other]);
        }
        dragging = false;
        resetSelection();
        markDirty(true);
    }

    // The day's intake: three risk rows of four new inmates (profiles 0-2 of table 12), shown from
    // the first row with its fee; a prison with no room for them shows page 50 instead.
    private static void openIntake() {
        resetRoster(4);
        for (int row = 0; row < 3; row++) {
            for (int i = 0; i < 4; i++) {
                addToRoster(-1, row, row, -1);
            }
        }
        rosterRow = -1;
        stepIntakeRow(1);
        currentScreen = rosterAt(0, 0) < 0 ? 50 : 49;
        showIntakeArrows(currentScreen == 49 ? 2 : 0);
    }

    // The window's left/right arrows (drawInmateGroupScreen) for row rosterRow of 0..last; the mode
    // screen draws them too, so the intake clears them when it closes.
    private static void showIntakeArrows(int last) {
        leftArrowShown = rosterRow > 0;
        rightArrowShown = rosterRow < last;
    }

    // The strings, fonts (their per-language glyphs), object names and demo texts of the language
    // just set; the loader has finished, so the string stream is free.
    private static void reloadLanguage() {
        loadFonts();
        for (int i = 317; --i >= 0;) {
            strings[i] = null;
            stringOffsets[i] = 0;
        }
        loadStringOffsets();
        openStringStream();
        while (!readNextString()) {
        }
        refreshBuildingNames();
        initDemoMode();
        markDirty(true);
    }

    // The view moves to a building's side, or to the yard (playerSide), with nothing in hand; inside,
    // the cursor starts on the door, and renderScene rebuilds the view and its selection.
    private static void goToSide(int side) {
        activeSide = (byte) side;
        setActiveObject((byte) side);
        resetSelection();
        if (side != playerSide) {
            selectFittingSlot(0);
        }
        releaseBuffer();
    }

    // Game code opens a page by writing currentScreen (showMessage 75, showBuyConfirmation 74,
    // beginTransition 72); the page is then entered from the page it left.
    private static void followPageChange(int page) {
        int next = currentScreen;
        if (next != page) {
            currentScreen = page;
            enterPage(next, false);
        }
    }

    private static void tickGame() {
        int page = currentScreen;
        ++currentTick;
        for (int i = firstMapObject; --i >= 0;) {
            if (appearanceCodes[i] < 0) {
                continue;
            }
            byte state = unitStates[i];
            if (state == 1) {
                walkUnit(i);
            } else if (state == 0 || state == 16) {
                // tryWalkTo planned the path and left the unit to set off.
                advanceUnitPath(i);
            } else if (!hasUnitFlag(i, 1)) {
                // Flag 1 is set while a unit is not yet taken into the prison, as on the intake
                // roster.
                if (i >= firstGuard) {
                    tickGuard(i, state);
                } else {
                    tickInmate(i, state);
                }
            }
        }
        // The day is over when the HUD gauge is full. A day that has just started opens the intake.
        if (currentTick - dayStartTick >= gaugeDuration) {
            endDay();
        } else if (currentTick == dayStartTick + 1 && dayCount > 0 && difficulty > 0) {
            openIntake();
        }
        // The context keys follow the selection (renderScene picks one on a new side).
        updateMenuCells();
        followPageChange(page);
    }

    // The day's figures for the report (page 34, its first page): the day's rating is what the
    // money and the prison's value gained, in tens. The mode's score is its money (setScoreValue
    // keeps it in modeScores), and the goals it reaches (page 42's) unlock what they name.
    private static void endDay() {
        reportDay = ++dayCount;
        reportPage = 0;
        dayInmateCount = 0;
        for (int i = firstGuard; --i >= 0;) {
            if (appearanceCodes[i] >= 0) {
                dayInmateCount++;
            }
        }
        prisonValue = computeTotalValue();
        dayRating = (money - dayStartMoney + prisonValue - dayStartValue) / 10;
        // Each step of the mode's goals (a day, as the table is of bytes) unlocks the next fittings
        // level (newFittingLevels counts them).
        int gained = 0;
        while (unlockedLevel < maxUnlockLevel && goalSteps[difficulty] < 9 && dayCount >= getFittingsUnlockDay(difficulty)) {
            goalSteps[difficulty]++;
            gained += setUnlockedLevel(unlockedLevel + 1);
        }
        newFittingLevels = (byte) (gained > 0 ? gained : -1);
        // A building category (newBuildingCategory) and an inmate group (newInmateGroup) unlock.
        for (int i = 1; i < 4; i++) {
            if (!isBuildingUnlocked(i) && difficulty >= categoryMinMode[i] && money >= categoryGoals[i]) {
                unlockedBuildings |= 1 << i;
                newBuildingCategory = (byte) i;
                break;
            }
        }
        for (int i = 1; i < 3; i++) {
            if (!isRiskGroupUnlocked(i) && difficulty >= groupMinMode[i] && money >= groupGoals[i]) {
                unlockedInmateKinds |= 1 << i;
                newInmateGroup = (byte) i;
                break;
            }
        }
        // The mode is complete at the next mode's goal (the last mode's goal is entry 0), and the
        // next mode unlocks (newMode).
        if (!isModeComplete(difficulty) && money >= modeGoals[difficulty + 1 & 3]) {
            setSavedGame(difficulty, true);
            setModeComplete(difficulty, true);
            if (difficulty < 3) {
                unlockedModes |= 1 << difficulty + 1;
                newMode = (byte) (difficulty + 1);
            }
        }
        rank = goalSteps[difficulty];
        currentScreen = 34;
    }

    // The next day starts now, its tallies from zero, against the money and the prison's value as
    // they are; the game and the progress are saved (a continued game starts the day again).
    private static void startDay() {
        dayStartTick = currentTick;
        arrivalCount = 0;
        arrivalIncome = 0;
        releaseCount = 0;
        releaseIncome = 0;
        feeIncome = 0;
        counterQ = 0;
        counterR = 0;
        wageCosts = 0;
        foodCosts = 0;
        repairCosts = 0;
        dayStartMoney = money;
        dayStartValue = prisonValue;
        runAction(22);
    }

    // The goals of the modes (page 42 shows the next of each), in money, as a mode's score is its
    // money: the money that completes a mode (entry m + 1 for mode m, entry 0 for the last mode;
    // Training has no intake, so its money stays as it starts and its first day completes it);
    // and, from the mode named on, the building categories 1-3 and the inmate groups 1-2 (0 are
    // open from the start). The steps of a mode's fittings levels are bytes: days.
    static {
        for (int i = 0; i < 40; i++) {
            newFittingsDays[i] = (byte) (2 * (i % 10 + 1));
        }
        modeGoals = new int[] {3000, 0, 1500, 2500};
        categoryGoals = new int[] {0, 1200, 2000, 3000};
        categoryMinMode = new byte[] {0, 1, 1, 2};
        groupGoals = new int[] {0, 800, 2000};
        groupMinMode = new byte[] {0, 1, 2};
    }

    // The pages after the day report, one a call: each unlock on page 2 (newMode, newBuildingCategory,
    // newInmateGroup, then each new fittings level of newFittingLevels), the final page 39 after the last
    // mode, and then the play page, whose first tick of the day opens the intake.
    private static void nextUnlockPage() {
        previewInmate = -1;
        newFittingLevel = -1;
        if (newMode >= 0 || newBuildingCategory >= 0 || newInmateGroup >= 0 || newFittingLevels >= 0) {
            currentScreen = 2;
        } else if (isModeComplete(3) && checkCondition(14)) {
            currentScreen = 39;
        } else {
            currentScreen = 30;
        }
    }

    // An inmate's needs change every 16 ticks: food (foodScores) falls and tiredness (tirednessScores)
    // rises unless he eats (state 7) or sleeps (9); washing (11) and work (8) calm him, hunger and
    // weariness anger him (angerScores). The states usingState gives a fitting end after a while.
    private static void tickInmate(int i, byte state) {
        if ((currentTick + i & 15) == 0) {
            adjustScore(foodScores, i, state == 7 ? 500 : -100);
            adjustScore(tirednessScores, i, state == 9 ? -500 : 100);
            adjustScore(angerScores, i, state == 11 || state == 8 ? -300
                    : percentOf(foodScores, i) == 0 || percentOf(tirednessScores, i) == 100 ? 300 : 0);
        }
        boolean angry = percentOf(angerScores, i) == 100;
        // The first time an inmate gets angry, the warning page 44 shows him. It is a message, so
        // no hint covers it.
        if (angry && messageId == -1 && firstTimeHint(2)) {
            moveCursor(i);
            setAnchor(centerX, centerY);
            messageId = 201;
            noticeInmate = i;
            currentScreen = 44;
        }
        if (state == 7 || state == 8 || state == 9 || state == 11 || state == 27) {
            faceFitting(i, false);
            if (waitThenAct(i, 150, (byte) 5)) {
                // The fitting is free again.
                unitCellSlots[i] = -1;
            }
        } else if (state == 25) {
            waitThenAct(i, 60, (byte) 5);
        } else if (state == 10) {
            // A fight ends when a guard comes near (two cells), or by itself.
            if (findNear(i, firstGuard, lastGuard, 2) >= 0) {
                setUnitState(i, (byte) 5, true);
            }
            if (waitThenAct(i, 120, (byte) 5) || unitStates[i] == 5) {
                adjustScore(angerScores, i, -5000);
            }
        } else if (state == 3) {
            // Out through the door (walkOutThroughDoor): into the building chosen on page 70, or released.
            byte side = targetBuilding[i];
            targetBuilding[i] = -1;
            if (side >= 0 && sideUnitIndex[side] >= 0) {
                // He comes in from two rows beyond its door, as he went out of the other one.
                byte col = cellCols[side][0];
                byte row = cellRows[side][0];
                if (getCell(unitSides[i], unitCol[i], unitRow[i]) == i) {
                    clearCell(unitSides[i], unitCol[i], unitRow[i]);
                }
                setUnitBuilding(i, side);
                placeUnitOnCell((byte) i, col, row + 2);
                queueMoveEffect(unitX[i], unitY[i]);
                finalStates[i] = 5;
                moveAndFinish(i, col, row + 1, col, row);
            } else {
                tallyInmate(i, false, false);
                clearUnit(i);
            }
        } else if (state == 5) {
            int other;
            // An angry inmate starts a fight with one standing or walking next to him, unless a
            // guard is near enough to stop it (two cells).
            if (angry && findNear(i, firstGuard, lastGuard, 2) < 0
                    && (other = findNear(i, 0, firstGuard - 1, 1)) >= 0
                    && (unitStates[other] == 5 || unitStates[other] == 1) && startFight(i, other, randomMod(2) == 0)) {
                return;
            }
            // The weakest need (fitting kinds 1-4: wash, work, food, sleep) sends him to a fitting.
            byte[] needs = {100, (byte) (100 - percentOf(angerScores, i)), 100, percentOf(foodScores, i),
                    (byte) (100 - percentOf(tirednessScores, i))};
            int kind = indexOfMin(needs);
            if (needs[kind] < 50 && idleTime(i, false) > 0) {
                byte side = unitSides[i];
                int slot = 9;
                while (slot > 0 && (cellKinds[side][slot] != kind || fittingLevel(side, slot) < 0
                        || findNear(i, 0, firstGuard - 1, -slot) >= 0)) {
                    --slot;
                }
                showBubble(i, angry || slot == 0 ? 81 : 78 + kind, 0, false, false);
                if (!isOptionSet(246)) {
                    tryShowMessage(246, false, true, true, lastBubbleUnit, 155, unitSides[lastBubbleUnit], false, true);
                }
                if (slot > 0) {
                    targetCell[i] = (byte) slot;
                    sendToFitting(i);
                    return;
                }
                // No fitting of that kind is free: the need is unmet, and he waits.
                adjustScore(angerScores, i, 250);
                setUnitState(i, (byte) 25, true);
                return;
            }
            maybeWander(i, false, false);
        }
    }

    // A guard (state 30) goes to a fight in his building; one linked to an inmate (linkedUnit)
    // faces him and keeps near him.
    private static void tickGuard(int guard, byte state) {
        if (state != 30 && state != 5 || currentTick - stateStartTicks[guard] < 20) {
            return;
        }
        int target = findNear(guard, 0, firstGuard - 1, -10);
        if (target < 0 && (target = linkedUnit[guard]) >= 0) {
            faceLinkedUnit(guard);
        }
        if (target >= 0 && findNear(guard, target, target, 1) < 0) {
            findCellNear(guard, unitCol[target], unitRow[target], 0, 8, 0, 8, false);
            if (projectedX >= 0 && tryWalkTo(guard, (byte) projectedX, (byte) projectedY, (byte) 30)) {
                return;
            }
        }
        setUnitState(guard, (byte) 30, true);
    }

    // The first live unit of lo..hi in the building of unit u within range cells of it; a range of
    // -10 finds one fighting (state 10) anywhere in the building, -s one at fitting slot s.
    private static int findNear(int u, int lo, int hi, int range) {
        byte side = unitSides[u];
        for (int k = lo; k <= hi; k++) {
            if (k != u && appearanceCodes[k] >= 0 && unitSides[k] == side && !hasUnitFlag(k, 1)
                    && (range == -10 ? unitStates[k] == 10
                    : range < 0 ? unitCellSlots[k] == -range
                    : abs(unitCol[k] - unitCol[u]) <= range && abs(unitRow[k] - unitRow[u]) <= range)) {
                return k;
            }
        }
        return -1;
    }

    // One frame of a step: advanceUnitPath set the velocity (world units per ms) and the step's
    // end point; at the end point the next step starts.
    private static void walkUnit(int unit) {
        int dx = unitVelocityX[unit] * frameDuration;
        int dy = unitVelocityY[unit] * frameDuration;
        int tx = stepTargetX[unit];
        int ty = stepTargetY[unit];
        long rx = tx - unitX[unit];
        long ry = ty - unitY[unit];
        if (rx * rx + ry * ry <= (long) dx * dx + (long) dy * dy) {
            setUnitWorldPosition(unit, tx, ty);
            advanceUnitPath(unit);
        } else {
            setUnitWorldPosition(unit, unitX[unit] + dx, unitY[unit] + dy);
        }
    }

    private static void moveCursorInDirection(int dir) {
        if (cursorRays == null) {
            cursorRays = new long[8];
            buildDirectionRays(192, cursorRays);
        }
        if (selectInDirection(packLongPair(cursorScreenX, getCursorY()), dir, cursorRays, 1, 1)) {
            // The view follows the cursor.
            setAnchor(centerX, centerY);
        }
    }

    // The key=value pairs of the last loadProperties.
    private static Hashtable properties;

    private static int writeInt(byte[] buffer, int pos, int value) {
        buffer[pos++] = (byte) (value >> 24);
        buffer[pos++] = (byte) (value >> 16);
        buffer[pos++] = (byte) (value >> 8);
        buffer[pos++] = (byte) value;
        return pos;
    }

    // A missing or unreadable store gives the same defaults its reader falls back to.
    private static void resetRecord(String name) {
        if (name.equals("la")) {
            languageIndex = -1;
        } else if (name.equals("gd")) {
            resetGameState();
        } else if (name.equals(new StringBuffer().append("gf").append(difficulty).toString())) {
            resetRunningGame();
        }
    }

    private static boolean isMusicEnabled() {
        return musicOn;
    }

    // The current mode counts as played and completed, and the next mode is unlocked.
    private static void cheatWin() {
        setSavedGame(difficulty, true);
        setModeComplete(difficulty, true);
        if (difficulty < 3) {
            unlockedModes |= 1 << (difficulty + 1);
        }
        markDirty(true);
    }

    // The variants of a built-in label follow the fixed order en,de,es,fr,it.
    private static String getLocalizedString(int index) {
        int variant = indexOfToken("en,de,es,fr,it", languageCode);
        return splitCsvField(labels[index], variant < 0 ? 0 : variant, ',');
    }

    private static String[] getLanguageNames() {
        String[] names = new String[languageCount];
        for (int i = 0; i < languageCount; i++) {
            names[i] = splitCsvField("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano",
                    indexOfToken("en,de,es,fr,it", splitCsvField(languageList, i, ',')), ',');
        }
        return names;
    }

    // Counts the fields splitCsvField can return: "" has none, and a trailing ',' adds none.
    private static int countTokens(String text) {
        int count = 0;
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf(',', pos);
            pos = (end == -1 ? text.length() : end) + 1;
            count++;
        }
        return count;
    }

    private static int indexOfToken(String list, String value) {
        int count = countTokens(list);
        for (int i = 0; i < count; i++) {
            if (splitCsvField(list, i, ',').equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private static void setLanguageIndex(int index) {
        languageIndex = index;
        languageCode = splitCsvField(languageList, index, ',');
    }

    // The caller tests languageIndex == -1 afterwards, so an out-of-range saved index is dropped.
    private static void selectDeviceLocale() {
        String locale = System.getProperty("microedition.locale");
        languageIndex = -1;
        if (locale != null && locale.length() >= 2) {
            int index = indexOfToken(languageList, locale.substring(0, 2).toLowerCase());
            if (index >= 0) {
                setLanguageIndex(index);
            }
        }
    }

    private static boolean loadProperties(String path) {
        InputStream in = instance.getClass().getResourceAsStream(path);
        if (in == null) {
            return false;
        }
        properties = new Hashtable();
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                if (c == -1 || c == '\n' || c == '\r') {
                    String text = line.toString();
                    int eq = text.indexOf('=');
                    if (eq > 0) {
                        properties.put(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private static String getProperty(String key) {
        return (String) properties.get(key);
    }

    private static boolean isMenuState(int page) {
        return currentScreen == page;
    }

    private static boolean isLoaded() {
        return loaded;
    }

    private static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    // Last loading stage: one pending bit of loadMask per call, counted like the other steps.
    private static boolean processFlags() {
        int pending = loadMask & 0xFFFFFF;
        if (pending != 0) {
            loadMask &= ~(pending & -pending);
            loadCounters[1]++;
        }
        return (loadMask & 0xFFFFFF) == 0;
    }

    // Until the loader has read /pris<code> there are no strings, only the built-in language names.
    private static boolean isStillLoading() {
        return !loaded;
    }

    // Settings changed during the update (toggleSound sets saveNeeded) are saved once it is over;
    // the demo saves nothing.
    private static void afterRender() {
        if (saveNeeded && !demoMode) {
            saveRecord("gd");
        }
    }

    // Target of the mode's current step in the 4 x 10 table, as used by the status page.
    private static int getFittingsUnlockDay(int mode) {
        return getRowEntry(mode);
    }

    // Same pairing as moveSelection: the held actions were just cleared, now the held keys.
    private static void onSelectionChanged() {
        clearHeldKeys();
    }

    /**
     * Column col of row row of table table. tableColumnWidths[table] holds the width in bytes (1, 2 or 4)
     * of each column; rows are stored one after another and values are signed big-endian.
     */
    private static int readPackedValue(int table, int row, int col) {
        byte[] widths = tableColumnWidths[table];
        byte[] rows = chunkData[table];
        int size = 0;
        int offset = 0;
        for (int i = 0; i < widths.length; i++) {
            if (i == col) {
                offset = size;
            }
            size += widths[i];
        }
        offset += row * size;
        int value = rows[offset];
        for (int i = 1; i < widths[col]; i++) {
            value = value << 8 | rows[offset + i] & 255;
        }
        return value;
    }

    static {
        // The quarter sine wave that sinScaled folds: 128 steps to a quarter turn, in 16.16.
        for (int i = 0; i <= 128; i++) {
            sineTable[i] = (int) (Math.sin(i * Math.PI / 256) * 65536 + 0.5);
        }
        // The view is 176 wide. The yard is a lattice of (24,12) and (-24,12) steps; its fences
        // step 32 across and 16 down along either axis.
        viewWidth = 176;
        cellStepX = 24;
        cellStepY = 12;
        tileColDx = -24;
        tileColDy = 12;
        barWidth = 32;
        barHeight = 16;
        stepXB = -32;
        stepYB = 16;
        // A building's floor is 9x9 tiles of 32x16: back corner at (0,0), side corners at
        // (-144,72) and (144,72). Doorways in its two back walls lead to the cells behind them,
        // three tiles wide each; their fittings and signs stand at the doorways.
        floorCornerX = 144;
        floorCornerY = 72;
        door2StartX = 0;
        door2EndX = -32;
        door1StartX = -48;
        door1EndX = -80;
        door3StartX = 0;
        door3EndX = 32;
        door4StartX = 48;
        door4EndX = 80;
        extraOffset = 0;
        backWallOffset = 23;
        innerCellCornerX = -48;
        innerCellCornerY = -24;
        outerCellCornerX = -96;
        outerCellCornerY = 0;
        dotOffsetX = -12;
        dotOffsetY = -6;
        spriteWidth = 48;
        backWallHeight = 72;
        partitionHeight = 72;
        wallRowOffset = 8;
        roomWidth = 48;
        roomHeight = 48;
        placeX1 = -62;
        placeY1 = 4;
        placeX2 = -14;
        placeY2 = -20;
        placeX3 = 14;
        placeY3 = -20;
        placeX4 = 62;
        placeY4 = 4;
        barGapWidth = 8;
        barGapHeight = 48;
        // The HUD in the top left corner, the inmate row mirrored in the top right one.
        panelX = 4;
        panelY = 4;
        hudOffsetY = 4;
        gaugeWidth = 35;
        gaugeHeight = 2;
        gaugeRowY0 = 7;
        gaugeRowY1 = gaugeRowY0 + gaugeHeight + 2;
        gaugeRowY2 = gaugeRowY0 + 2 * (gaugeHeight + 2);
        backdropX = -20;
        backdropY = -6;
        backdropWidth = 20;
        backdropHeight = 36;
        // Per band: the top and bottom row of its sprite (63 + band).
        bandBounds = new int[] {0, 48, 0, 60, 0, 72, 0, 84, 0, 32, 0, 32, 0, 32, 0, 32, 0, 32, 0, 32, 0, 16};
        // Per feature: top, bottom, left and right of its icon.
        featureIconRects = new int[] {0, 12, 0, 12, 0, 12, 0, 12, 0, 12, 0, 12, 0, 12, 0, 12, 0, 40, 0, 32, 0, 40, 0, 32,
                0, 12, 0, 24, 0, 12, 0, 24, 0, 12, 0, 24, 0, 31, 0, 20, 0, 12, 0, 20, 0, 24, 0, 24, 0, 24, 0, 24,
                0, 24, 0, 24, 0, 24, 0, 24, 0, 24, 0, 24, 0, 24, 0, 24, 0, 24, 0, 24, 0, 24, 0, 24, 0, 24, 0, 24,
                0, 32, 0, 24, 0, 32, 0, 24, 0, 32, 0, 24, 0, 32, 0, 24, 0, 32, 0, 24, 0, 32, 0, 24, 0, 32, 0, 24};
        // The marker colours of the five counters; counter 0 blinks.
        markerColors = new int[] {0xFF3030, 0xFF7B06, 0xC000FF, 0x00DEFF, 0x60FF60};
        // The two status columns each fitting kind 1..4 raises.
        fittingStatColumns = new byte[] {0, 4, 1, 4, 2, 4, 3, 4};
        GC_EYE_PHASE = new byte[] {0, 1, 2, 1};
        // The bar gaps of the far door (column 0) and of the near door (column 1), left side.
        JAIL_LINE_DX = new int[] {-78, -68, -58, -30, -20, -10};
        JAIL_LINE_DY = new int[] {-9, -14, -19, -33, -38, -43};
        // Wall shades by fitting level, top faces then side faces: cell blocks (A and B) and
        // building groups 1 (canteenShades), 2 (workshopShades) and 3 (washHouseShades).
        fillSlots(barColorA, 0x5A6070, 0x697080, 0x798090, 0x8990A0, 0x98A0B0, 0xA8B0C0, 0xB8C0D0, 0x3E434E, 0x494E59, 0x545964, 0x5F6470, 0x6A707B, 0x757B86, 0x808691);
        fillSlots(barColorB, 0x6A5A50, 0x7B695D, 0x8C796A, 0x9D8978, 0xAE9885, 0xBFA892, 0xD0B8A0, 0x4A3E38, 0x564941, 0x62544A, 0x6D5F54, 0x796A5D, 0x857566, 0x918070);
        fillSlots(workshopShades, 0x5A6A50, 0x68795D, 0x76896A, 0x859978, 0x93A885, 0xA1B892, 0xB0C8A0, 0x3E4A38, 0x485441, 0x525F4A, 0x5D6B54, 0x66755D, 0x708066, 0x7B8C70);
        fillSlots(canteenShades, 0x6A6048, 0x7B7054, 0x8C8060, 0x9D906C, 0xAEA078, 0xBFB084, 0xD0C090, 0x4A4332, 0x564E3A, 0x625943, 0x6D644B, 0x797054, 0x857B5C, 0x918664);
        fillSlots(washHouseShades, 0x58506A, 0x685E7B, 0x786D8C, 0x887C9D, 0x988AAE, 0xA899BF, 0xB8A8D0, 0x3D384A, 0x484156, 0x544C62, 0x5F566D, 0x6A6079, 0x756B85, 0x807591);
    }

    private static int[] savedClips = new int[16];
    private static int savedClipCount;
    private static int[] crcTable;

    // Packed rects are screen positions moved by the offsets of the boxes pushed so far and by
    // dx, dy, which then move the boxes pushed inside this one too.
    private static void drawPacked(long rect, int dx, int dy) {
        pushClip(unpackX(rect) + offsetX + dx - currentGraphics.getTranslateX(),
                 unpackY(rect) + offsetY + dy - currentGraphics.getTranslateY(), unpackWidth(rect), unpackHeight(rect), dx, dy);
    }

    private static void popClip() {
        clipDepth -= 6;
        offsetX -= clipStack[clipDepth + 2];
        offsetY -= clipStack[clipDepth + 3];
        displayWidth = clipStack[clipDepth - 2];
        displayHeight = clipStack[clipDepth - 1];
        currentGraphics.translate(-clipStack[clipDepth], -clipStack[clipDepth + 1]);
        currentGraphics.setClip(0, 0, displayWidth, displayHeight);
    }

    private static void pushClip(int x, int y, int width, int height) {
        pushClip(x, y, width, height, 0, 0);
    }

    private static void pushTranslatedClip(int dx, int x, int y, int width, int height, int dy) {
        pushClip(x + dx, y + dy, width, height, dx, dy);
    }

    private static void applyClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    private static void saveClip(Graphics g) {
        savedClips[savedClipCount++] = g.getClipX();
        savedClips[savedClipCount++] = g.getClipY();
        savedClips[savedClipCount++] = g.getClipWidth();
        savedClips[savedClipCount++] = g.getClipHeight();
    }

    private static void restoreClip(Graphics g) {
        savedClipCount -= 4;
        g.setClip(savedClips[savedClipCount], savedClips[savedClipCount + 1], savedClips[savedClipCount + 2], savedClips[savedClipCount + 3]);
    }

    private static void fillWithColor(int color) {
        currentGraphics.setColor(color);
        currentGraphics.fillRect(0, 0, displayWidth, displayHeight);
    }

    private static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    private static void fillColoredRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    private static void fillDisc(Graphics g, int x, int y, int width, int height) {
        g.fillArc(x, y, width, height, 0, 360);
    }

    private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    private static void drawHorizontalLine(Graphics g, int x1, int y, int x2) {
        g.drawLine(x1, y, x2, y);
    }

    private static void drawVerticalLine(Graphics g, int x, int y1, int y2) {
        g.drawLine(x, y1, x, y2);
    }

    private static void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    private static void drawOval(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    // Weight 0 gives c1, and 256 gives c2.
    private static int blendColor(int c1, int c2, int weight) {
        int result = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int a = (c1 >> shift) & 255;
            result |= (a + ((((c2 >> shift) & 255) - a) * weight >> 8)) << shift;
        }
        return result;
    }

    private static void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        g.drawRegion(img, srcX, srcY, width, height, transform, x, y, anchor);
    }

    // y0..y1 are rows relative to the sprite's drawing point; the band goes in the middle of the
    // area (or at its top), clipped to its own rows.
    private static void drawSpriteRegion(Graphics g, int sprite, int frame, int x, int y0, int y1, int height, boolean centred) {
        int top = centred ? (height - (y1 - y0)) >> 1 : 0;
        saveClip(g);
        g.clipRect(g.getClipX(), top, g.getClipWidth(), y1 - y0);
        drawSprite(g, sprite, x, top - y0, frame);
        restoreClip(g);
    }

    private static int fixedDivide(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    // Not a sine: the arctangent of a 16.16 ratio in [-1, 1], 512 units per turn (atan(1) = 64),
    // from atan(t) ~ t*pi/4 + t(1-t)(0.2447 + 0.0663t) radians.
    private static int fixedAtan(int ratio) {
        long t = ratio < 0 ? -ratio : ratio;
        long k = (1306788L << 16) + 353894L * t >> 16;
        int v = (int) ((t << 6) + ((t * (65536 - t) >> 16) * k >> 16) + 32768 >> 16);
        return ratio < 0 ? -v : v;
    }

    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    // 8-bit indexed PNG, IDAT as zlib stored blocks. A non-zero format makes palette entry 0
    // transparent (nothing in the game names the format values; 0 is read as opaque).
    private static int encodePngImage(byte[] out, byte[] pixels, int w, int h, byte[] rgbPalette, int format) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        // Each chunk is written with room for its length and CRC; both are filled in at the end.
        int[] chunks = new int[5];
        int count = 0;
        int p = writeInt(out, writeInt(out, 0, 0x89504E47), 0x0D0A1A0A);
        chunks[count++] = p;
        p = writeInt(out, writeInt(out, writeInt(out, p + 4, 0x49484452), w), h);
        out[p++] = 8;
        out[p++] = 3;
        out[p++] = 0;
        out[p++] = 0;
        out[p++] = 0;
        chunks[count++] = p += 4;
        p = writeInt(out, p + 4, 0x504C5445);
        System.arraycopy(rgbPalette, 0, out, p, rgbPalette.length);
        p += rgbPalette.length + 4;
        if (format != 0) {
            chunks[count++] = p;
            p = writeInt(out, p + 4, 0x74524E53);
            out[p++] = 0;
            p += 4;
        }
        chunks[count++] = p;
        p = writeInt(out, p + 4, 0x49444154);
        out[p++] = 0x78;
        out[p++] = 1;
        int raw = (w + 1) * h;
        int a = 1;
        int b = 0;
        for (int i = 0, col = 0, src = 0; i < raw; i++) {
            if (i % 65535 == 0) {
                int len = minInt(65535, raw - i);
                out[p++] = (byte) (len == raw - i ? 1 : 0);
                out[p++] = (byte) len;
                out[p++] = (byte) (len >> 8);
                out[p++] = (byte) ~len;
                out[p++] = (byte) (~len >> 8);
            }
            int v = col == 0 ? 0 : pixels[src++] & 255;
            col = col == w ? 0 : col + 1;
            out[p++] = (byte) v;
            a = (a + v) % 65521;
            b = (b + a) % 65521;
        }
        p = writeInt(out, p, b << 16 | a) + 4;
        chunks[count++] = p;
        p = writeInt(out, p + 4, 0x49454E44) + 4;
        for (int k = 0; k < count; k++) {
            int start = chunks[k];
            int end = (k + 1 < count ? chunks[k + 1] : p) - 4;
            writeInt(out, start, end - start - 8);
            int c = -1;
            for (int i = start + 4; i < end; i++) {
                c = crcTable[(c ^ out[i]) & 255] ^ (c >>> 8);
            }
            writeInt(out, end, ~c);
        }
        return p;
    }

    private static GlyphSlot getTextPanel() {
        // Pages 56 and 90 draw a picture above their text, so it goes in the shorter panel below
        // the picture.
        return slots[currentScreen == 56 || currentScreen == 90 ? 1 : 0];
    }

    private static GlyphSlot getActiveDialog() {
		return currentPanel;
    }

  private static GlyphSlot newSlot() {
    return new GlyphSlot();
  }

  private static void addTextPanel(GlyphSlot panel, int index, long bounds, int font, int altFont,
                                int key) {
    panel.setBounds(bounds, font, altFont, key);
    slots[index] = panel;
  }

    // Lines break after a space, hyphen, soft hyphen or zero-width space and at '|'; a paragraph
    // that starts with {h} is set in altFont. Rich text keeps up to 256 lines, plain text 20, the
    // limits the *787# string check (countWrappedLines) reports against.
    private static void drawWrappedTextLines(Graphics g, int x, int y, int w, int h, String text,
                                             int font, int altFont, int anchor, boolean rich) {
        int length = text == null ? 0 : text.length();
        int maxLines = rich ? 256 : 20;
        int lineX = (anchor & Graphics.HCENTER) != 0 ? x + (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x + w : x;
        int flags = Graphics.TOP | ((anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT);
        int top = y;
        // The first pass measures the block to place it in the box, the second draws it.
        for (int pass = 0; pass < 2; pass++) {
            int lineY = top;
            int current = -1;
            int lines = 0;
            int n;
            for (int p = 0; p < length && lines < maxLines
                    && (n = findLineBreak(current = selectByTagPosition(current, text, p, font, altFont),
                                          w, text, p)) != 0; p += n, lines++) {
                if (pass == 1) {
                    int start = text.startsWith("{h}", p) ? p + 3 : p;
                    drawTextStyled(current, g, text, start, lineEnd(text, start, p + n) - start, lineX, lineY, flags);
                }
                lineY += fontHeight(current);
            }
            int blockHeight = lineY - top;
            if ((anchor & Graphics.VCENTER) != 0) {
                top = y + ((h - blockHeight) >> 1);
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                top = y + h - blockHeight;
            }
        }
    }

    private static void drawTextBox(Graphics g, int x, int y, int w, int h, String text, int font,
                                    int altFont, int anchor) {
        drawWrappedTextLines(g, x, y, w, h, text, font, altFont, anchor, false);
    }

    // Counting stops once the height passes maxHeight, so callers compare the result with it.
    private static int wrappedTextHeight(int width, int maxHeight, String text, int font, int altFont) {
        int length = text == null ? 0 : text.length();
        int height = 0;
        int current = -1;
        int n;
        for (int p = 0; p < length && height <= maxHeight
                && (n = findLineBreak(current = selectByTagPosition(current, text, p, font, altFont),
                                      width, text, p)) != 0; p += n) {
            height += fontHeight(current);
        }
        return height;
    }

    // The end of the drawn part of a line from start to end: trailing spaces, zero-width spaces
    // and the closing '|' are not drawn.
    static int lineEnd(String text, int start, int end) {
        char c;
        while (end > start && ((c = text.charAt(end - 1)) == ' ' || c == '|' || c == '\u200b')) {
            end--;
        }
        return end;
    }

    // Returns the characters from pos that make the next line, the break character and a closing
    // '|' included. A word wider than the line is cut where it stops fitting (the string check
    // reports that as error 3); 0 when not one character fits.
    static int findLineBreak(int font, int width, String text, int pos) {
        int length = text.length();
        int fit = 0;
        int end = pos;
        while (end < length) {
            char c = text.charAt(end++);
            boolean lineEnd = c == '|';
            if (lineEnd || c == ' ' || c == '-' || c == '\u00ad' || c == '\u200b' || end == length) {
                int visible = end;
                while (visible > pos && ((c = text.charAt(visible - 1)) == ' ' || c == '|' || c == '\u200b')) {
                    visible--;
                }
                if (textWidth(font, text, pos, visible - pos) > width) {
                    break;
                }
                fit = end - pos;
                if (lineEnd) {
                    break;
                }
            }
        }
        if (fit == 0) {
            int tag = text.startsWith("{h}", pos) ? 3 : 0;
            fit = tag;
            while (pos + fit < length && textWidth(font, text, pos, fit + 1) <= width) {
                fit++;
            }
            if (fit == tag) {
                fit = 0;
            }
        }
        return fit;
    }

    // The font changes only at the start of a paragraph: altFont after {h}, font otherwise.
    static int selectByTagPosition(int current, String text, int pos, int font, int altFont) {
        if (pos == 0 || text.charAt(pos - 1) == '|') {
            return text.startsWith("{h}", pos) ? altFont : font;
        }
        return current;
    }

    // A framed window in the 144x138 box at (16,40) under the title bar: the text sits at its
    // bottom, and the box returned (relative to the window) is the free area above the text for
    // the caller's picture. prepared: a non-scene background was drawn before (prepareScreen).
    private static long layoutWindow(boolean background, boolean overScene, String title, String text,
                                     boolean prepared, byte variant, boolean hasLeft, boolean hasRight,
                                     boolean flashArrows, boolean framed, int dx, int dy,
                                     boolean showKeys, boolean animate) {
        Graphics g = currentGraphics;
        if (background) {
            if (overScene) {
                renderScene(activeSide == playerSide);
            } else if (!prepared) {
                drawTitleBackground(g, true);
            }
        }
        if (framed) {
            drawPanelAt(4503771435499658L, dx, dy, false);
        }
        // At most the 67 px of the text panel below a picture (page 90).
        int textHeight = minInt(wrappedTextHeight(122, 67, text, 0, 0), 67);
        int textY = 131 - textHeight;
        drawPacked(4503771435499658L, dx, dy);
        drawWrappedTextLines(g, 11, textY, 122, textHeight, text, 0, 0, 17, true);
        popClip();
        drawPageArrows(hasLeft, hasRight, dx, flashArrows);
        drawTitleBar(title, dx, true);
        // The fittings screen (drawFittingsScreen, page 25) asks for its Back and Select with the last flag.
        if (showKeys || animate) {
            drawLabels(g, true);
        }
        return packRect(5, 5, 134, textY - 7);
    }

    // A text page with a picture above its text, laid out as the about page (90): the page text
    // is the GlyphSlot panel's, title goes in the title bar. The picture area (16,45,144,43) is
    // left in projectedX, projectedY, iconId2 and iconFrame2 for the caller.
    private static void layoutPanel(String title, boolean background, boolean flag, int kind, int dx,
                                    int dy) {
        if (background) {
            drawBackground(kind, false, true);
        }
        drawPage(false, false, 23362801024958473L, false);
        drawTitleBar(title, dx, true);
        drawLabels(currentGraphics, true);
        projectedX = 16 + dx;
        projectedY = 45 + dy;
        iconId2 = 144;
        iconFrame2 = 43;
    }

    // The intake row rosterRow (four cells of intakeRoster) in a window; returns the x offset of
    // the window, which does not slide here.
    private static int drawInmateGroupScreen(boolean background, boolean overScene, boolean hasLeft,
                                     boolean hasRight, String title, String text, boolean first,
                                     boolean showKeys, boolean flashArrows, boolean empty) {
        long box = layoutWindow(background, overScene, title, text, true, (byte) 2, hasLeft, hasRight,
                                flashArrows, true, 0, 0, showKeys, false);
        // The HUD digits (setScoreValue(1, ..): the row's fee on 49) go at the top of the picture.
        drawDigitBox(48, readoutDigits, readoutDigitCountdowns, previousReadoutDigits);
        drawPacked(4503771435499658L, 0, 0);
        pushClip(unpackX(box), unpackY(box), unpackWidth(box), (int) box & 0xffff);
        for (int i = 0; i < 4; i++) {
            byte unit = rosterAt(rosterRow, i);
            if (unit >= 0) {
                drawInmate(currentGraphics, unit, appearanceCodes[unit], displayWidth * ((i << 1) + 1) >> 3,
                           computeRowY(6), false, false, true);
            }
        }
        popClip();
        popClip();
        return 0;
    }

    // The menu backdrop behind the mode screen and the intake row pages; their windows draw
    // over it.
    private static void prepareScreen(int dx, int kind, int index) {
        drawTitleBackground(currentGraphics, true);
    }

    private static void drawPageArrows(boolean left, boolean right, int dx, boolean flash) {
        if (left) {
            drawArrowBox(1970591126126610L, 8, flash, dx, false);
        }
        if (right) {
            drawArrowBox(42502987772461074L, 2, flash, dx, false);
        }
    }

    private static void drawTranslatedIcon(int dx, int x, int y, int w, int h, boolean flag) {
        drawPacked(packRect(x, y, w, h), dx, 0);
        drawFrame(currentGraphics, 27, w >> 1, h >> 1);
        popClip();
    }

    // The splash image centred on a white page; the page is redrawn every frame, since the
    // stage only ends when this reports it.
    private static boolean drawSplash(int duration, int elapsed, boolean a, boolean b, boolean c,
                                      boolean d) {
        fillWithColor(16777215);
        if (splashImage != null) {
            currentGraphics.drawImage(splashImage, displayWidth >> 1, displayHeight >> 1,
                                      Graphics.HCENTER | Graphics.VCENTER);
        }
        markDirty(true);
        return elapsed >= duration;
    }

    // Pages 38 and 39: the page text (202, 260) in the full-height text panel of a window.
    private static void showCredits() {
        drawBackground(2, false, true);
        drawPage(false, false, 23362603456462857L, false);
        drawLabels(currentGraphics, true);
    }

    // The money counter (digits decoded by setScoreValue(0, ..)) in a framed box over the
    // prison view.
    private static void drawBuildingChooser(boolean withScene) {
        if (withScene) {
            renderScene(activeSide == playerSide);
        }
        int h = drawDigitBox(4, moneyDigits, moneyDigitCountdowns, previousMoneyDigits);
        // The building chooser's category.
        String name = getCategoryName(buildingCategory);
        drawCenteredText(displayWidth >> 1, h + 16, name);
        drawText(0, name, displayWidth >> 1, h + 16, 3);
        drawLabels(currentGraphics, true);
    }

    // Seven digits in a framed box centred across the view, its top at y; returns its height.
    private static int drawDigitBox(int y, byte[] digits, int[] countdowns, byte[] previous) {
        int h = getFrameHeight(58) + 10;
        int x = (displayWidth - 45) >> 1;
        drawPanelAt(packRect(x, y, 45, h), 0, 0, false);
        drawDigitRow(currentGraphics, x + 5, y + 5, digits, countdowns, previous);
        return h;
    }

    private static void showDialog(String text) {
        drawDialog(text, false, -1L);
        drawLabels(currentGraphics, true);
    }

    private static void showDialogOverScene(String text) {
        renderScene(activeSide == playerSide);
        showDialog(text);
    }

    private static String currentLabel() {
        int object = findObject(cursorCellX, cursorCellY, -1);
        return object < 0 ? null : objectNames[object];
    }

    private static String getCategoryName(int category) {
        return getCachedString(162 + category);
    }

    private static int computeRowY(int n) {
        return displayHeight - n;
    }


}
