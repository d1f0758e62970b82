import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener {

  private static int tickDelay = 70;
  private static byte[] resourceData;
  private static Graphics screenGraphics;
  private static int screenWidth;
  private static int screenHeight;
  private static int frameCounter;
  private static int[] globalValues = new int[72];
  private static int pendingAction = -1;
  private static boolean paused;
  private static int[] intTable;
  private static byte[] byteTable;
  private static DataInputStream resourceStream;
  private static int streamOffset;
  private static int streamLength;
  private static int[] palette;
  private static boolean soundEnabled;
  private static boolean vibrationEnabled;
  private static boolean running;
  private static byte[][] chunkData;
  private static int randomSeed;
  private static byte[] mapData;
  private static int mapWidth;
  private static int mapHeight;
  private static byte[][][] layerData;
  private static String statusMessage;
  private static long lastTickTime;
  private static int messageIndex;
  private static String pendingText;
  private static int textOffset;
  private static int textLine;
  private static int textLineCount;
  private static int menuIndex;
  private static int[] menuItems;
  private static int menuTop;
  private static int menuCount;
  private static int menuScroll;
  private static int menuCursor;
  private static int menuWidth;
  private static int menuHeight;
  private static int transitionStep;
  private static final GameClock gameClock;
  private static int currentScreen;
  private static int effectStyle;
  private static StringBuffer textBuffer;
  private static int itemsFound;
  private static int itemsTotal;
  private static int targetTile;
  private static int cursorTile;
  private static int lastTile;
  private static byte[] tileTypes;
  private static byte[] cellItems;
  private static int previousCell;
  private static int currentCell;
  private static byte spriteSet;
  private static int entryCount;
  private static int[] levelStats;
  private static int tick;
  private static int subMode;
  private static int level;
  private static int playState;
  private static GameClock phaseClock;
  private static int phaseStart;
  private static int tileWidth;
  private static int tileHeight;
  private static int scrollOffset;
  private static int projectedX;
  private static int projectedY;
  private static Image backBuffer;
  private static Graphics backGraphics;
  private static int backBufferWidth;
  private static int backBufferHeight;
  private static boolean backBufferDirty;
  private static int highlightedItem;
  private static int[] levelTextIds;
  private static int[] bonusTextIds;
  private static byte[] bonusMinLevel;
  private static int[] secretTextIds;
  private static byte[] secretMinLevel;

  private static void drawSparks(Graphics g, int cx, int cy, int progress, int style, int sprite, int width, int height,
      int extra) {
    effectStyle = style;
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
        drawSpark(g, sprite, left + (nextRandom() >> 3) % width, top + (nextRandom() >> 3) % height, phase * 7 / 768);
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

  private static void initSelection() {
    previousCell = -1;
    phaseStart = -1;
    currentCell = -1;
    resetAll();
    addEntry(-128, 127, 18, -128, -128);
    if (level == 0) {
      int entryId = addEntry(0, allocUnit(spriteSet, (byte) (7 + level), 2, 2, 0), -1, 2, 2);
      if (isQuitting()) {
        byte cell = (byte) entryId;
        setCell(cell, 1, 1);
        setCell(cell, 2, 1);
        setCell(cell, 3, 3);
        setCell(cell, 4, 6);
        setCell(cell, 5, 7);
        setCell(cell, 6, 2);
      }
    } else {
      addEntry(-1, allocUnit(spriteSet, (byte) (7 + level), -1, 2, 0), -1, -1, 2);
      int slotEntry = addEntry(0, allocUnit(spriteSet, (byte) getCategoryIndex(0), getSlotLimit(), 0, 0), -1,
          getSlotLimit(), 0);
      if (level == 3 && subMode == 0) {
        clearCell(slotEntry, 1);
        clearCell(slotEntry, 2);
        clearCell(slotEntry, 3);
        clearCell(slotEntry, 4);
        clearCell(slotEntry, 5);
        if (level == 3) {
          buildItem(getSlotLimit(), getMaxItems());
          buildItem(getSlotLimit(), 6);
        }
      }
      if (level == 1) {
        tryAddSlot(getSlotLimit(), 0);
        tryAddSlot(getSlotLimit(), getMaxItems());
      } else if (level == 2) {
        tryAddSlot(getSlotLimit(), 0);
        tryAddSlot(getSlotLimit(), getMaxItems());
        tryAddSlot(getSecondarySlotLimit(), 0);
        tryAddSlot(getSecondarySlotLimit(), getMaxItems());
      } else if (level == 3) {
        tryAddSlot(getSlotLimit(), 0);
        tryAddSlot(getSlotLimit(), getMaxItems());
        tryAddSlot(getSlotLimit(), 6);
        tryAddSlot(getSecondarySlotLimit(), 0);
        tryAddSlot(getSecondarySlotLimit(), getMaxItems());
        tryAddSlot(getSecondarySlotLimit(), 6);
      }
    }
    setStat(0, levelStats[level]);
  }

  private static void beginPhase(boolean useLastScore) {
    phaseClock.restart();
    playState = 2;
    // -1 means no start time was recorded for this phase.
    phaseStart = useLastScore ? gameClock.elapsed() : -1;
  }

  private static void refreshState() {
    applyState(playState != 0);
  }

  private static void applyState(boolean animate) {
    // While a phase runs (playState 2) screen state is left untouched.
    if (playState != 2) {
      transitionStep = 0;
      if (!animate) {
        // Without animation the screen is cleared, unless it is screen 76, which is reset instead.
        boolean hadScore = currentScreen == 76;
        if (!hadScore) {
          clearScreenState();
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
    // The cursor must lie in 0..lastTile before tileTypes is indexed. A target tile that differs
    // from the cursor blocks selection.
    if (targetTile >= 0 && targetTile != cursorTile || cursorTile < 0 || cursorTile > lastTile) {
      return false;
    }
    byte type = tileTypes[cursorTile];
    // Only tile types 7, 8 and 9 count as selectable.
    return (type == 7 ? 1 : (type == 8 ? 1 : (type == 9 ? 1 : 0))) != 0;
  }

  private static String getHelpText() {
    setUnlocked(232, true);
    return getCachedString(232);
  }

  private static String buildStatusText() {
    String itemText = null;
    String levelText = null;
    String nextLevelText = null;

    int closestId = -1;
    for (int i = 0; i < 4; i++) {
      int id = bonusTextIds[i];
      if (!hasFlagA(i) && level >= bonusMinLevel[i]) {
        closestId = id;
        break;
      }
    }
    // A secret replaces the bonus pick only when its id is lower, or when no bonus qualified. The
    // first secret that does so ends the search.
    for (int j = 0; j < 3; j++) {
      int id = secretTextIds[j];
      if (!hasFlagB(j) && level >= secretMinLevel[j])
        if (closestId < 0 || id < closestId) {
          closestId = id;
          break;
        }
    }
    if (closestId >= 0) {
      itemText = intToString(closestId);
    }
    if (itemsFound < itemsTotal) {
      levelText = intToString(getTile(level));
    }
    // The level + 1 lookup is done only while level is below 3.
    if (level < 3 && !isStateBit(level + 1)) {
      nextLevelText = intToString(levelTextIds[level + 1]);
    }

    // textBuffer is shared, so it is cleared before each build. Every optional section after the
    // first line is preceded by two '|' characters.
    textBuffer.setLength(0);
    textBuffer.append(isFlagSetC(level) ? getCachedString(179) : getCachedString(180));
    if (itemText != null) {
      textBuffer.append('|');
      textBuffer.append('|');
      textBuffer.append(formatMessage(181, itemText, null, null, null, null, null, null, null));
    }
    if (levelText != null) {
      textBuffer.append('|');
      textBuffer.append('|');
      textBuffer.append(formatMessage(182, levelText, null, null, null, null, null, null, null));
    }
    if (nextLevelText != null) {
      textBuffer.append('|');
      textBuffer.append('|');
      textBuffer.append(formatMessage(183, nextLevelText, null, null, null, null, null, null, null));
    }
    return textBuffer.toString();
  }

  private static int computeSlotIndex() {
    int currentLevel = level;

    // Level 0 always yields 0. At other levels the result is one less than the entry count, and
    // one less again with a selection. With entryCount 5 it is 4 without a selection and 3 with
    // one.
    int slot = hasSelection()
        ? currentLevel == 0 ? 0
            : entryCount - 1
        : currentLevel == 0 ? 0
            : entryCount;
    if (currentLevel > 0) {
      slot--;
    }
    return slot;
  }

  private static boolean hasAvailableItem() {
    // The four cells are scanned from 3 down to 0. A negative id marks an empty cell and is
    // skipped.
    for (int i = 4; --i >= 0;) {
      byte id = cellAt(currentCell, i);
      if (id >= 0 && !hasFlagB(cellItems[id])) {
        return true;
      }
    }
    return false;
  }

  private static void drawPulse(int cx, int cy, int base, int shift, int color, int colorCycle, int totalFrames) {
    Graphics g = screenGraphics;
    // A nonnegative colorCycle sets the pulse position; otherwise tick drives it. totalFrames must
    // be nonzero.
    int radius = colorCycle >= 0 ? colorCycle % totalFrames : tick % totalFrames;
    g.setColor(color);
    // The position is scaled into 0..127 before sinScaled is called.
    int pulse = sinScaled((radius << 7) / totalFrames, base);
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

}
