import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * All game state is static, and render reads and writes it while holding lock.
 */
public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener
{
    private static int frameDelay = 70;
    private static AppTHQPrison instance;
    private static Object lock = new Object();
    private static byte[] resourceBytes;
    private static int loadProgress;
    private static Graphics currentGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int lastKey;
    private static int keyRepeat;
    private static int[] eventTable = new int[72];
    private static int eventCount;
    private static final byte[] settingsData = new byte[54];
    private static boolean firstRun = true;
    private static int scrollStep = 1;
    private static int scaleFactor = 1;
    private static final int[] stringOffsets = new int[317];
    private static String currentText;
    private static byte[] stringData;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int[] palette;
    private static boolean paused;
    private static boolean exitRequested;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean gameStarted;
    private static byte[][] mapLayers;
    private static byte[][] tileData;
    private static byte[][] spriteData;
    private static String message;
    private static int stage2;
    private static int cursor;
    private static long lastTime;
    private static long startTime;
    private static long lastTickTime;
    private static byte[] flagsA;
    private static byte[] paletteData;
    private static byte[] flagsC;
    private static byte[] levelData;
    private static int languageCount;
    private static int languageIndex;
    private static short[] stringIndex;
    private static int soundId;
    private static int musicId;
    private static int optionIndex;
    private static int frameCounter;
    private static Thread[] workers;
    private static int loadStep;
    private static int cameraX;
    private static int cameraY;
    private static boolean autoMode;
    private static int countdown;
    private static int elapsedTime;
    /**
     * Both are volatile, so a write from another thread is seen by the next frame that reads them.
     */
    private static volatile int loadCount;
    private static volatile boolean loaded;
    private static final GameClock clock;
    private static int state;
    private static int deadline;
    private static int bonusScore;
    private static boolean redrawNeeded;
    private static boolean busy;
    private static boolean prevFlag;
    private static GlyphSlot currentPanel;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagC;
    private static StringBuffer textBuffer;
    private static boolean demoMode;
    private static int accumulator;
    private static byte[] cellValues;
    private static byte slotA;
    private static byte slotB;
    private static byte slotC;
    private static byte slotD;
    private static byte pendingE;
    private static byte cursorCellX2;
    private static byte cursorCellY2;
    private static int cameraX2;
    private static byte cursorCellX;
    private static byte cursorCellY;
    private static int[] unitHealth;
    private static int currentMap;
    private static byte[] edgeTable;
    private static byte[][] actionState;
    private static byte activeSide;
    private static byte playerSide;
    private static int countA;
    private static byte pageIndex;
    private static int countB;
    private static int scoreValue;
    private static int eventType;
    private static int focusIndex2;
    private static int pendingIndex;
    private static int messageId;
    private static String helpText;
    private static int iconId;
    private static int iconFrame;
    private static int[] barColorA;
    private static int[] barColorB;
    private static int difficulty2;
    private static int cursorX3;
    private static int cursorY2;
    private static int defaultAction;
    private static int stageIndex;
    private static boolean flagD;
    private static boolean flagE;
    private static boolean eventPending;

    // Draws one frame: the screen for the current state, then the message and text overlays.
    static final void render(Graphics graphics, int x, int y)
    {
        // The whole frame, including the state changes made during the update, runs under the
        // static lock. Another thread that takes the same lock never sees a half-finished frame.
        synchronized (lock) 
        {
            // While isRunning() is true, the frame is painted directly and the state update below
            // is skipped.
            if (isRunning()) 
            {
                initDisplay(graphics);
                paint(graphics);
                holdPause();
            } 
            else 
            {
                // The clip and the overlays use this fixed 176x204 area, not screenWidth and
                // screenHeight.
                final int height = 204;
                final int width = 176;
                Graphics screen = graphics;

                if (!isRunning()) 
                {
                    clock.tick();

                    // bonusScore is only updated further down, after this check, so the comparison
                    // uses the clock value saved on the previous frame. Once that value reaches
                    // deadline, the state is forced to 67 before the state's actions run.
                    if (bonusScore >= deadline) 
                    {
                        setState(67);
                    }

                    // Field 0 of the current state packs two action ids. The low byte (packed &
                    // 255) runs on every update. The top byte (packed >>> 24, always 0 to 255)
                    // runs once, below. For example, 0x12000034 runs action 0x34 each frame and
                    // action 0x12 once.
                    int packed = readPackedValue(0, state, 0);
                    runAction(packed & 255);

                    if (flagC) 
                    {
                        if (!flagA) 
                        {
                            flagA = true;
                            runAction(packed >>> 24);
                        }

                        if (!flagB) 
                        {
                            flagB = true;
                            int byteVal;

                            // Bits 8 to 15 of the state's field 1 name the thread to start. 0xFF
                            // means none. flagB guarantees at most one start until it is cleared.
                            if ((byteVal = (readPackedValue(0, state, 1) >> 8) & 255) != 0xFF) 
                            {
                                startThread(byteVal);
                            }
                        }
                    }

                    if (currentPanel != null) 
                    {
                        currentPanel.update();
                        updateInputState();
                    }

                    // lastTime and lastTickTime are used as bit masks. This clears from lastTime
                    // every bit set in lastTickTime, then zeroes lastTickTime and startTime for
                    // the next frame. For example, 0b1011 with 0b0010 becomes 0b1001.
                    lastTime &= ~lastTickTime;
                    lastTickTime = startTime = 0L;

                    // Walks entries 63 down to 0. flagsA, flagsC and paletteData must each hold at
                    // least 64 entries. Bits set in flagsC are cleared from flagsA, then flagsC
                    // and paletteData are reset to zero for the next frame.
                    int idx = 64;
                    while (--idx >= 0) 
                    {
                        flagsA[idx] &= ~flagsC[idx];
                        flagsC[idx] = 0;
                        paletteData[idx] = 0;
                    }
                }

                setClipRect(screen, 0, 0, width, height);
                Graphics screenCopy = screen;
                // The value stored here is what the deadline check at the top of the next update
                // compares against.
                bonusScore = clock.now();

                boolean hasInput;
                // The screen is redrawn only when the low byte of the state's field 1 is non-zero,
                // a redraw was requested, or isRunning() is true. redrawNeeded is a one-shot
                // request and is cleared as soon as it is honoured.
                if ((hasInput = (readPackedValue(0, state, 1) & 255) != 0) || redrawNeeded || isRunning()) 
                {
                    redrawNeeded = false;
                    // prevFlag carries the previous frame's busy value into the drawing below.
                    // busy is cleared so that only the screens drawn this frame can set it again.
                    prevFlag = busy;
                    busy = false;
                    initDisplay(screenCopy);

                    switch (state) 
                    {
                        case 1: 
                            showTextScreen(137, false);
                            break;

                        case 2: 
                        {
                            if (slotD > 0 && cursorCellX2 < 0) 
                            {
                                // This runs only while no cell is chosen (cursorCellX2 < 0) and
                                // slotD is positive. It scans rows 1 to 4 and columns 0 to 6 and
                                // keeps the first cell whose value equals wanted. For example,
                                // accumulator 5 and slotD 2 look for 4. If no cell matches,
                                // cursorCellX2 stays negative and the scan repeats on the next
                                // frame.
                                int wanted = accumulator - slotD + 1;

                                for (int row = 1; cursorCellX2 < 0 && row <= 4; row++)
                                    for (int col = 0; cursorCellX2 < 0 && col <= 6; col++) 
                                    {
                                        int idx = computeIndex(col, row);

                                        if (cellValues[idx] == wanted) 
                                        {
                                            cursorCellY2 = (byte)row;
                                            cursorCellX2 = (byte)col;
                                        }
                                    }
                            }

                            String text = getString(148);
                            byte cellX = cursorCellX2;
                            byte cellY = cursorCellY2;
                            // Text priority: slotA, then slotB, then slotC, and otherwise the text
                            // of the chosen cell. A negative slot means it is unused.
                            long rect = layoutWindow(true, false, text, 
                                getString(slotA >= 0 ? 209 + slotA : 
                                  slotB >= 0 ? 162 + slotB : 
                                  slotC >= 0 ? 216 + slotC : 264 + computeIndex(cellX, cellY)), 
                                false, (byte)2, false, false, false, true, 0, 0, false, false);
                            drawPacked(4503771435499658L, 0, 0);

                            Graphics gfx = currentGraphics;
                            int rx = unpackType(rect);
                            int ry = unpackHigh(rect);
                            int mid = unpackMid(rect);
                            long rectCopy = rect;
                            int low = (int)rect & 0xFFFF;

                            boolean hasSlotA;
                            // The result is kept in hasSlotA so that the reverse translate below
                            // pairs with this one even if the drawing calls in between change
                            // slotA. Every translate must be undone, or later drawing lands at an
                            // offset.
                            if ((hasSlotA = slotA >= 0)) 
                            {
                                gfx.translate(rx, ry);
                            } 
                            else 
                            {
                                drawAt(rx, ry, mid, low);
                            }

                            if (slotA >= 0) 
                            {
                                drawIcon(63 + slotA, slotA, mid >> 1, 1, low);
                            } 
                            else if (slotB >= 0) 
                            {
                                // For slotB 0, this draws icon 69 with frame 6.
                                drawIcon(70 + slotB - 1, 6 + slotB, mid >> 1, 1, low);
                            } 
                            else if (slotC >= 0) 
                            {
                                int half = mid;
                                Graphics target = gfx;

                                // A negative pendingE means no unit has been chosen yet. The pick
                                // is made once and cached, so the same unit is drawn on later
                                // frames. The result is cast to byte and used as an index into
                                // unitHealth, so it must lie between 0 and 127.
                                if (pendingE < 0) 
                                {
                                    pendingE = (byte)pickUnit(0 + slotC, 2);
                                }

                                byte pending = pendingE;
                                drawUnit(target, pending, unitHealth[(int)pending], half >> 1, computeRowY(6), false, false, true);

                            } 
                            else if (slotD >= 0) 
                            {
                                int zero = 0;
                                int lowCopy = low;
                                int midCopy = mid;
                                Graphics target = gfx;
                                int halfMid = midCopy >> 1;
                                int halfLow = lowCopy >> 1;
                                int c2 = getLanguageNamesCount(cursorCellY2, cursorCellX2);
                                int c3 = getLanguageNamesCount(cursorCellY2, 0);

                                drawCell(target, halfMid, halfLow, false, false, cursorCellX2, c2, c3, false);
                            }

                            if (hasSlotA) 
                            {
                                gfx.translate(-rx, -ry);
                            } 
                            else 
                            {
                                // Without slotA, cycleStage runs twice (here and below). With
                                // slotA it runs once. Any change must keep this count.
                                cycleStage();
                            }

                            cycleStage();
                            markDirty(true);
                            break;
                        }

                        case 3: 
                        {
                            paintBackground(currentGraphics, true);
                            String text2 = getString(148);
                            int one = 1;
                            int zero = 0;
                            drawTitle(text2, zero, true);
                            drawBodyText(GlyphSlot.getText(), false, 4503771435499658L);
                            drawSoftKeys(currentGraphics, true);
                            break;
                        }

                        case 4: 
                            showPrompt(getString(148), 2, false);
                            break;

                        case 5: 
                            showMenu(getString(44), 2, 0, false);
                            break;

                        case 6: 
                            showMenu(getString(53), 2, 0, false);
                            break;

                        case 7: 
                            showTextScreen(136, false);
                            break;

                        case 8: 
                            showTextScreen(136, false);
                            break;

                        case 9: 
                            paintBackground(currentGraphics, false);
                            measureText(0, getString(136), 3);
                            break;

                        case 11: 
                            showTextScreen(136, false);
                            break;

                        case 12: 
                            showTextScreen(136, false);
                            break;

                        case 13: 
                            showTextScreen(136, false);
                            break;

                        case 14: 
                            showTextScreen(137, true);
                            break;

                        case 15: 
                            showTextScreen(137, true);
                            break;

                        case 16: 
                            showTextScreen(136, false);
                            break;

                        case 17: 
                            showTextScreen(136, false);
                            break;

                        case 18: 
                            showTextScreen(136, false);
                            break;

                        case 19: 
                            showTextScreen(136, false);
                            break;

                        case 20: 
                            updateScreen();
                            break;

                        case 21: 
                        {
                            AppTHQPrison app = instance;
                            boolean result = false;

                            switch (cameraY) 
                            {
                                case 0: 
                                    int elapsed = clock.now() - countdown;
                                    result = drawSplash(2300, elapsed, false, true, false, true) && elapsed > 0;
                                    break;

                                case 1: 
                                    int e2 = clock.now() - countdown;
                                    boolean ok = drawSplash(2000, e2, false, false, false, false);
                                    int fx = 48;
                                    int fy = e2;

                                    Graphics gfx2 = currentGraphics;
                                    int fillColor = 7314092;
                                    Graphics target2 = gfx2;
                                    gfx2.setColor(fillColor);

                                    int dots;
                                    // One to five dots are drawn (none when the count is 0), and
                                    // the count cycles every 1800 time units. For example, e2 =
                                    // 1000 gives 1000 / 300 = 3, so 3 dots. Each dot is 3x3
                                    // pixels, 6 pixels apart, starting 13 pixels left of the
                                    // centre.
                                    int dotCount = dots = (fy / 300) % 6;

                                    while (--dotCount >= 0)
                                        fillRect(currentGraphics, (screenWidth >> 1) + dotCount * 6 - 12 - 1, 48 + (screenHeight >> 1), 3, 3);

                                    // This stage lasts at least 12000 time units, even if
                                    // drawSplash reports completion earlier.
                                    result = ok && e2 > 12000;
                                    break;

                                case 2: 
                                    int e3 = clock.now() - countdown;

                                    // Nothing is drawn, and the stage cannot finish, until loaded
                                    // is set. e3 keeps counting meanwhile, so a load that
                                    // completes after 4500 ends the stage on its first drawn
                                    // frame.
                                    if (loaded) 
                                    {
                                        cameraX2 = 1024;
                                        Graphics gfx3;
                                        paintBackground(gfx3 = currentGraphics, true);

                                        if (e3 > 4000) 
                                        {
                                            // After 4000 units, graphic 85 moves from 159 pixels
                                            // past the right edge to the centre over 500 units.
                                            // Its y position is 19% of the height, but never less
                                            // than 41.
                                            drawGraphic(gfx3, 85, interpolate(screenWidth + 159, screenWidth >> 1, e3 - 4000, 500), maxInt(41, (screenHeight * 19) / 100));
                                        }

                                        drawSoftKeys(gfx3, true);
                                        result = e3 >= 4500;
                                    }
                                    break;
                            }

                            if (result) 
                            {
                                AppTHQPrison self = app;

                                // The leave hook runs with the old cameraY and the enter hook runs
                                // with the new one, so this order must stay. cameraY stops at 2.
                                if (cameraY < 2) 
                                {
                                    self.leaveStage();
                                    cameraY++;
                                    markDirty(true);
                                    self.enterStage();
                                } 
                                else if (!autoMode) 
                                {
                                    // autoMode guards the last stage, so validateBoard runs only
                                    // once after the final splash stage completes.
                                    autoMode = true;
                                    validateBoard();
                                }
                            }
                            break;
                        }

                        case 22: 
                            paintBackground(currentGraphics, true);
                            markDirty(true);
                            break;

                        case 23: 
                            setDrawColor(16777215);
                            break;

                        case 25: 
                            drawGameView(true, true, true, false, true);
                            break;

                        case 26: 
                            drawGameView(true, true, true, true, false);
                            showMessage2(getInfoText());
                            break;

                        case 27: 
                        {
                            AppTHQPrison app = instance;
                            paintBackground(currentGraphics, true);
                            showMessage2(getString(198));
                            break;
                        }

                        case 28: 
                        {
                            AppTHQPrison app = instance;
                            paintBackground(currentGraphics, true);
                            showMessage2(getStatsText());
                            break;
                        }

                        case 29: 
                            showChoice(getString(135), 3, 0);
                            break;

                        case 30: 
                        {
                            int result2 = 0;
                            renderScene(playerSide == activeSide);
                            drawSoftKeys(currentGraphics, true);
                            break;
                        }

                        case 31: 
                        {
                            int i6 = eventType != 262 && eventType != 263 ? 0 : 1;

                            String text3 = getString(pendingIndex);
                            int i7 = 3;
                            int i8 = 0;
                            int one2 = 1;
                            int i10 = 1;

                            layoutPanel(text3, true, false, 3, 0, 0);

                            int focus = focusIndex2;
                            int curX = cursorX3;
                            int curY = cursorY2;
                            int iconW = iconId;
                            int iconH = iconFrame;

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
                                int i14 = iconH;

                                drawGraphicFrame(currentGraphics, 77, i13, i14, 1);
                                drawGraphicFrame(currentGraphics, 81, i13, i14, 0);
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
                                    drawItemIcon(currentGraphics, focus, -1, i11, i12, 0, pulseValue((getElapsed() >> 4) % 256, 100), 0, 0);
                                } 
                                else 
                                {
                                    drawItemIcon(currentGraphics, focus, -1, i11, i12, 0, -1, -1, -1);
                                }

                                currentGraphics.translate(-curX, -curY);
                                markDirty(false);
                            } 
                            else if (eventType == 236 || eventType == 263) 
                            {
                                currentGraphics.translate(curX, curY);

                                if (eventType == 263) 
                                {
                                    drawItemIcon(currentGraphics, focus, -1, i11, i12, 1, 0, pulseValue((getElapsed() >> 4) % 256, 100), 0);
                                } 
                                else 
                                {
                                    drawItemIcon(currentGraphics, focus, -1, i11, i12, 1, -1, -1, -1);
                                }

                                currentGraphics.translate(-curX, -curY);
                                markDirty(false);
                            } 
                            else if (eventType == 237 || eventType == 262 || eventType == 259 || eventType == 258) 
                            {
                                currentGraphics.translate(curX, curY);

                                if (eventType == 262) 
                                {
                                    drawItemIcon(currentGraphics, focus, -1, i11, i12, 2, 0, 0, pulseValue((getElapsed() >> 4) % 256, 100));
                                } 
                                else 
                                {
                                    drawItemIcon(currentGraphics, focus, -1, i11, i12, 2, -1, -1, -1);
                                }

                                currentGraphics.translate(-curX, -curY);
                                markDirty(false);
                            } 
                            else 
                            {
                                int eventKind = eventType;
                                drawSelection(0, false, focus);
                            }
                            break;
                        }

                        case 32: 
                        {
                            AppTHQPrison app2 = instance;
                            showQuestion(getString(151), getString(200), (byte)0);
                            break;
                        }

                        case 33: 
                        {
                            AppTHQPrison app3 = instance;
                            boolean hasA = countA > 0;
                            boolean hasB = countB > 0;
                            int extra = 0;

                            if (currentMap == 0) 
                            {
                                hasA = false;
                                // On map 0, side A's marker is hidden and any count of A beyond 4
                                // is shown as "+n". Other maps do the same for B. For example,
                                // countA 7 shows "+3".
                                if (countA > 4) extra = countA - 4;
                            } 
                            else 
                            {
                                hasB = false;
                                if (countB > 4) extra = countB - 4;
                            }

                            int a1 = app3.drawMapScreen(true, true, hasA, hasB, 
                                getString(157), getString(158 + currentMap), 
                                currentMap == 0, true, true, !hasB && !hasA);

                            if (extra > 0) 
                            {
                                drawPacked(4503771435499658L, a1, 0);
                                int fontH;
                                // The box is twice the font height wide and one font height plus 2
                                // tall. Its centre is at (screenWidth - boxW, two thirds of the
                                // screen height).
                                int boxW = (fontH = getFontHeight(0)) << 1;
                                int boxX = screenWidth - boxW;
                                int boxY = (screenHeight << 1) / 3;

                                Graphics gfx3 = currentGraphics;
                                int fillColor = 1185304;
                                Graphics target3 = gfx3;
                                gfx3.setColor(fillColor);

                                fillBox(currentGraphics, boxW, fontH + 2, boxX - (boxW >> 1), boxY - (fontH >> 1));
                                // textBuffer is shared, so it is emptied before building the "+n"
                                // label.
                                textBuffer.setLength(0);
                                textBuffer.append('+');
                                textBuffer.append(extra);
                                drawText(0, textBuffer.toString(), boxX, boxY, 3);
                                cycleStage();
                            }
                            break;
                        }

                        case 34: 
                        {
                            AppTHQPrison self2 = instance;
                            String text4 = formatString(146, formatNumber(scoreValue), null, null, null, null, null, null, null);
                            layoutPanel(text4, true, false, 2, 0, 0);
                            pushTranslatedClip(0, cursorX3, cursorY2, iconId, iconFrame, 0);
                            // pageIndex runs from 0 to 3. The first flag is off on page 0 and the
                            // second is off on page 3.
                            drawArrows(pageIndex > 0, pageIndex < 3, 0, false);
                            break;
                        }

                        case 35: 
                            drawBackdrop(1, false, false);
                            markDirty(false);
                            break;

                        case 36: 
                            drawBackdrop(1, false, true);
                            markDirty(false);
                            break;

                        case 37: 
                        {
                            int target;

                            // Because of short-circuit evaluation, target is only computed when
                            // isInteractive() is false. The list is drawn when the screen is
                            // interactive or the current selection differs from the last one
                            // drawn.
                            if (isInteractive() || (target = isFinalLevel() ? languageIndex : getCurrentValue()) != cameraX) 
                            {
                                long colorKey = 11534540L;
                                drawPacked(11534540L, 0, 0);
                                setDrawColor(16777215);
                                cycleStage();

                                int zero = 0;
                                boolean z = isFinalLevel();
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
                                int textH = getLanguageNamesCount(visible = rowH / 24, curCount) * 24 - 1;

                                if (z) 
                                {
                                    // The language list is centred vertically on y = 102. The
                                    // other list starts at y = 46.
                                    baseY = 102 - (textH >> 1);
                                }

                                // When the selection changed, the scroll offset loadStep is moved
                                // just far enough to keep curValue inside [loadStep, loadStep +
                                // visible - 1]. For example, with visible 4, loadStep 0 and
                                // curValue 6, loadStep becomes 3.
                                if (cameraX != curValue) 
                                {
                                    if (curValue < loadStep) 
                                    {
                                        loadStep = curValue;
                                    }

                                    if (curValue >= loadStep + visible) 
                                    {
                                        loadStep = curValue - visible + 1;
                                    }
                                }

                                if (loadStep + visible > curCount) 
                                {
                                    loadStep = maxInt(0, visible - visible);
                                }

                                int lineCount = getLanguageNamesCount(visible, curCount);

                                int i13 = 0;
                                int i14 = 0;

                                if (loadStep > 0) 
                                {
                                    int i15;
                                    drawScrollArrow(22799627733368841L, 24207011206201347L, (i15 = baseY - 1 - 9) - 36, true);
                                }

                                if (loadStep + visible < curCount) 
                                {
                                    int i15;
                                    drawScrollArrow(22800151719378953L, 24207535192211459L, (i15 = baseY + textH + 1) - 158, false);
                                }

                                for (int i15 = 0; i15 < lineCount; i15++) 
                                {
                                    // Each row is 146x23 at x = 15, stepping 24 pixels down from
                                    // baseY.
                                    long b1 = packRect(15, baseY + i15 * 24, 146, 23);
                                    String text;

                                    if (z) 
                                    {
                                        text = getLanguageNames()[i15 + loadStep];
                                    } 
                                    else 
                                    {
                                        text = getStringForMode(i15 + loadStep);
                                    }

                                    int i16 = i15 + loadStep;
                                    int i17 = 0;
                                    int i18 = curValue;
                                    String text2 = text;
                                    int i19 = i16;

                                    long l1 = b1;
                                    long l2 = b1;

                                    drawPacked(b1, i17, 0);
                                    int i20;
                                    if ((i20 = i19 == i18 ? 1 : 0) != 0) 
                                    {
                                        drawHighlight(true);
                                    }

                                    drawText(toPlayerIndex(i20 == 0), text2, screenWidth / 2, screenHeight / 2, 3);
                                    cycleStage();
                                }

                                // cameraX records the selection that was just drawn. Later frames
                                // skip this whole block unless the screen is interactive or the
                                // selection differs.
                                cameraX = curValue;
                                drawLoadingScreen();
                            }
                            break;
                        }

                        case 38: 
                            showCredits();
                            break;

                        case 39: 
                        {
                            AppTHQPrison app4 = instance;
                            showCredits();
                            markDirty(true);
                            break;
                        }

                        case 40: 
                            showTextScreen(137, false);
                            break;

                        case 41: 
                            showTextScreen(137, false);
                            break;

                        case 42: 
                        {
                            AppTHQPrison app5 = instance;
                            showMessageBox(null, getAboutText(), -1L, false);
                            break;
                        }

                        case 43: 
                        {
                            AppTHQPrison app6 = instance;
                            showMessageBox(null, getInfoText(), -1L, false);
                            break;
                        }

                        case 44: 
                        {
                            AppTHQPrison app7 = instance;
                            showQuestion(getString(152), getString(201), (byte)1);
                            break;
                        }

                        case 45: 
                            showMessageBox(null, getString(messageId), -1L, false);
                            break;

                        case 46: 
                        case 47: 
                        case 48: 
                            showPrompt(null, defaultAction, false);
                            break;

                        case 49: 
                        {
                            AppTHQPrison app8 = instance;
                            prepareMap(0, 2, currentMap);
                            app8.drawMapScreen(true, false, flagD, flagE, getString(144), getString(213 + currentMap), true, true, false, false);
                            markDirty(true);
                            break;
                        }

                        case 50: 
                        {
                            AppTHQPrison app9 = instance;
                            prepareMap(0, 2, currentMap);
                            app9.drawMapScreen(true, false, flagD, flagE, getString(144), getString(213 + currentMap), true, false, false, false);
                            showMessage2(getString(190));
                            break;
                        }

                        case 51: 
                        {
                            AppTHQPrison app10 = instance;
                            prepareMap(0, 2, currentMap);
                            app10.drawMapScreen(false, false, flagD, flagE, getString(144), getString(213 + currentMap), true, false, false, false);
                            showMessage2(getString(178));
                            break;
                        }

                        case 52: 
                            showMessage(getString(185));
                            break;

                        case 53: 
                            showMessage(helpText);
                            break;

                        case 54: 
                        {
                            // difficulty2 0 gives 2 choices; any other value gives 3.
                            int i5 = difficulty2 == 0 ? 2 : 3;
                            showChoice(getString(50), i5, 0);
                            break;
                        }

                        case 56: 
                        {
                            AppTHQPrison app11 = instance;
                            int i7 = difficulty2 == 0 ? 1 : 0;
                            int i8 = i7 != 0 ? 2 : 3;

                            String text5 = getString(optionIndex + 124);
                            int zero2 = 0;
                            long colorKey2 = 23362801024958473L;

                            if (isInteractive()) 
                            {
                                drawBackdrop(i8, false, true);
                                drawDialogFrame(false, false, colorKey2, false);
                                drawTitle(text5, 0, true);
                                drawSoftKeys(currentGraphics, true);
                            }

                            drawSelection(0, i7 == 0, -1);
                            break;
                        }

                        case 57: 
                        {
                            renderScene(playerSide == activeSide);
                            String text6 = getString(135);
                            int one3 = 1;
                            int zero3 = 0;
                            drawTitle(text6, zero3, true);
                            drawBodyText(getString(184), false, 4503771435499658L);
                            drawSoftKeys(currentGraphics, true);
                            break;
                        }

                        case 58: 
                        {
                            int zero4 = 0;
                            drawSettings(true, false);
                            markDirty(true);
                            break;
                        }

                        case 59: 
                            drawSettings(false, true);
                            showMessage2(getString(189));
                            break;

                        case 60: 
                            updateScreen();
                            break;

                        case 61: 
                        {
                            AppTHQPrison app12 = instance;
                            if (demoMode) 
                            {
                                drawHeader(2, 0);

                                String demoText = demoMode ? getString(66) : null;
                                int limitX = screenWidth - 6;
                                int textW = textWidth(0, demoText);
                                int fontH;

                                if ((fontH = getFontHeight(0)) > 19 || textW > limitX) 
                                {
                                    textWidth(0, demoText);
                                    getFontHeight(0);
                                }

                                drawTextBox(currentGraphics, 0, 0, screenWidth, 19, demoText, 0, 0, 3);
                            } 
                            else 
                            {
                                drawHeader(2, 0);
                            }
                            break;
                        }

                        case 62: 
                            showTextScreen(136, false);
                            break;

                        case 63: 
                            showTextScreen(136, false);
                            break;

                        case 64: 
                            showConfirm(getString(44), getString(175), 2, 4503771435499658L, false);
                            break;

                        case 65: 
                            showTextScreen(138, false);
                            break;

                        case 66: 
                            paintBackground(currentGraphics, false);
                            break;

                        case 67: 
                            showPrompt(null, 4, false);
                            break;

                        case 68: 
                            showConfirm(null, getString(174), 2, -1L, false);
                            break;

                        case 69: 
                            showTextScreen(136, false);
                            break;

                        case 70: 
                        {
                            int i9;
                            showChoice(getString(i9 = hasSelection() ? 192 : 193), 3, 0);
                            break;
                        }

                        case 71: 
                            showMessageBox(null, getString(-1), -1L, false);
                            break;

                        case 72: 
                            showTextScreen(136, false);
                            break;

                        case 73: 
                            drawStatus(true);
                            break;

                        case 74: 
                        {
                            int kt = stageIndex;
                            String text4;
                            showMessageAndReset(text4 = formatString(168, labelAt(kt), formatNumber(getStageValue(kt)), null, null, null, null, null, null));
                            break;
                        }

                        case 75: 
                            showMessageAndReset(helpText);
                            break;

                        case 76: 
                            showChoice(currentLabel(), 3, 0);
                            break;

                        case 77: 
                        {
                            Graphics g3 = currentGraphics;
                            renderScene(playerSide == activeSide);
                            drawPacked(4503771435499658L, 0, 0);
                            drawBoard(true, false);
                            cycleStage();
                            drawPacked(7600052012449905L, 0, 0);
                            byte slot = (byte)findSlot(cursorCellX, cursorCellY, -1);

                            int columnW;
                            // The shift binds looser than the minus, so this is (columnW - 15) >>
                            // 1. With screenWidth 176, columnW is 35 and the first columnX is 10,
                            // then 12 after the line below.
                            int columnX = (columnW = screenWidth / 5) - 15 >> 1;
                            columnX += 2;

                            int labelY;
                            int barBottom;
                            int barMax = barBottom = (labelY = screenHeight - 16) - 12 - 6;
                            int inset = maxInt(1, 1);

                            for (int column = 0; column < 5; column++) 
                            {
                                for (int tickY = 12; tickY < barBottom; tickY += 12) 
                                {
                                    // Frame 1 is repeated every 12 pixels between the top cap
                                    // (frame 0) and the bottom cap (frame 2).
                                    drawGraphicFrame(g3, 62, columnX + 7, tickY, 1);
                                }

                                drawGraphicFrame(g3, 62, columnX + 7, 0, 0);
                                drawGraphicFrame(g3, 62, columnX + 7, barBottom, 2);

                                int total = 0;
                                int action = 10;
                                while (--action >= 0) 
                                {
                                    byte kind;

                                    // Only kinds 1 to 4 count. Kind k uses edgeTable entries
                                    // 2(k-1) and 2(k-1)+1 as the two columns it adds to. edgeTable
                                    // therefore needs at least 8 entries.
                                    if ((kind = actionState[slot][action]) >= 1 && kind <= 4) 
                                    {
                                        byte first = edgeTable[(kind - 1) << 1];
                                        byte second = edgeTable[((kind - 1) << 1) + 1];

                                        // loadCell sets cursorX3 and cursorY2, which are read
                                        // immediately after, clamped to zero or more. Those same
                                        // fields position the panels in states 31 and 34.
                                        loadCell(slot, action);
                                        int a2 = maxInt(0, cursorX3);
                                        int a3 = maxInt(0, cursorY2);

                                        if (first == column) 
                                        {
                                            total += a2;
                                        }

                                        if (second == column) 
                                        {
                                            total += a3;
                                        }
                                    }
                                }

                                // A total of 12 fills the bar to barMax. barMax is screenHeight -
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

                                drawGraphicFrame(g3, 88, columnX, labelY, column);
                                columnX += columnW;
                            }

                            cycleStage();
                            drawTitle(currentLabel(), 0, true);
                            drawSoftKeys(currentGraphics, true);
                            markDirty(true);
                            break;
                        }

                        case 78: 
                        {
                            // The stage value is halved before it is formatted.
                            String text7 = formatString(169, formatNumber(getStageValue(stageIndex) >> 1), null, null, null, null, null, null, null);
                            showMessageBox(currentLabel(), text7, 4503771435499658L, false);
                            break;
                        }

                        case 79: 
                            showMessageBox(currentLabel(), helpText, 4503771435499658L, false);
                            break;

                        case 80: 
                        {
                            Graphics gfx4 = currentGraphics;
                            if (isInteractive()) 
                            {
                                long colorKey3 = 11534540L;
                                drawPacked(11534540L, 0, 0);
                                setDrawColor(16777215);
                                long keyCopy = 4222515502252093L;
                                drawPacked(4222515502252093L, 0, 0);
                                int font;
                                drawText(font = toPlayerIndex(true), ".", 2048, 2048, 0);
                                drawTextBox(gfx4, 0, 0, screenWidth, screenHeight, getPageText(1), font, font, 17);
                                cycleStage();
                                drawLoadingScreen();
                                cycleStage();
                            }
                            break;
                        }

                        case 81: 
                            showTextScreen(136, false);
                            break;

                        case 82: 
                            showPrompt(getString(66), 2, false);
                            break;

                        case 83: 
                            showTextScreen(136, false);
                            break;

                        case 84: 
                            showPrompt(getString(66), 2, false);
                            break;

                        case 85: 
                            showTextScreen(136, false);
                            break;

                        case 86: 
                            showTextScreen(136, false);
                            break;

                        case 87: 
                            showPrompt(getString(66), 2, false);
                            break;

                        case 88: 
                            showTextScreen(136, false);
                            break;

                        case 89: 
                            showTextScreen(136, false);
                            break;

                        case 90: 
                        {
                            AppTHQPrison app13 = instance;
                            String text8 = getString(143);
                            int aVCopy = frameCounter;
                            int i11 = 3;
                            int i12 = aVCopy;
                            boolean kwCopy = eventPending;
                            int i11c = 0;
                            int i128 = 0;
                            int i129 = 0;
                            int i130 = 0;
                            int one4 = 1;
                            int i10a = 2;
                            int i13a = i11;
                            int i14a = i12;

                            if (isInteractive()) 
                            {
                                drawBackdrop(2, false, true);
                                drawDialogBox(4503771435499658L, 23362801024958473L, 23363144622342152L, false, false, i129, 0, false);
                                drawSelection(i129, false, -1);

                                int i15 = i129;
                                boolean z = false;
                                int i16 = i13a;
                                int i17 = i14a;

                                // The first entry is offered only when frameCounter > 0 and the
                                // second only when frameCounter < 2, which gives three positions,
                                // 0 to 2.
                                if (i14a > 0) 
                                {
                                    selectEntry(1970591126126610L, 8, z, i15, false);
                                }

                                if (i17 < i16 - 1) 
                                {
                                    selectEntry(42502987772461074L, 2, z, i15, false);
                                }

                                int i18 = 1;
                                int i19 = i128;

                                drawTitle(text8, i19, true);
                                drawSoftKeys(currentGraphics, true);
                            }
                            break;
                        }

                        case 91: 
                            showTextScreen(136, false);
                            break;

                        case 92: 
                            showTextScreen(136, false);
                            break;

                        default: 
                            break;
                    }

                    holdPause();
                    prevFlag = false;
                    // Setting flagC allows the one-time action and the thread start at the top of
                    // the next update. They cannot run before a first frame has been drawn.
                    flagC = true;
                }

                // This runs on every update, whether or not the screen was redrawn.
                afterRender();

                // The first branch covers isRunning() being true when render is entered. This one
                // covers it becoming true during the update, so paint still runs in the same
                // frame.
                if (isRunning()) 
                {
                    initDisplay(graphics);
                    paint(graphics);
                    holdPause();
                }
            }

            final int height = 204;
            final int width = 176;
            Graphics screen = graphics;

            if (message != null) 
            {
                int fill = 6710886;
                Graphics screenCopy = screen;
                screen.setColor(fill);
                fillRect(screen, 0, 0, width, height);

                int lineH = getFontHeight(stage2) * 20;
                // Each step of cursor scrolls the message up by half of the 204 pixel height. For
                // example, cursor 2 moves it up by 204. The box is 20 font lines tall.
                drawTextBox(screen, 0, (-cursor * 204) / 2, width, lineH, message, stage2, stage2, 6);
            }

            final int height2 = 204;
            final int width2 = 176;
            Graphics screenCopy2 = graphics;

            if (currentText != null) 
            {
                if (currentText.length() > 0) 
                {
                    Graphics saved = currentGraphics;
                    // currentGraphics is pointed at this frame's graphics for the calls below,
                    // then restored, so code that runs later sees the earlier value.
                    currentGraphics = screenCopy2;

                    long colorKey = 11534540L;
                    drawPacked(11534540L, 0, 0);
                    setDrawColor(16711680);

                    int font = toPlayerIndex(true);
                    drawTextBox(screenCopy2, 0, 0, screenWidth, screenHeight, currentText, font, font, 20);

                    cycleStage();
                    currentGraphics = saved;
                } 
                else 
                {
                    int fillColor = 65280;
                    Graphics target = screenCopy2;

                    screenCopy2.setColor(fillColor);
                    fillRect(screenCopy2, 0, 0, width2, height2 >> 1);
                }
            }
        }
    }
}
