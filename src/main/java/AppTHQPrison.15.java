import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener {
    private static int initialSetting = 70;
    private static AppTHQPrison instance;
    private static Object lock = new Object();
    private static int gameMode;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int backgroundOffset;
    private static int keyState;
    private static boolean running;
    private static int randomState;
    private static byte[] resourceData;
    private static byte[][] resourceTable;
    private static int volume;
    private static long lastFrameTime;
    private static String statusText;
    private static int groupCount;
    private static int frameIndex;
    private static Thread[] threads;
    private static int blinkPhase;
    private static final GameClock clock;
    private static int state;
    private static int randomSeed;
    private static int focusIndex;
    private static int targetIndex;
    private static byte commandType;
    private static int aimX;
    private static int aimY;
    private static int cursorX;
    private static int anchorScreenX;
    private static int anchorScreenY;
    private static byte actionMode;
    private static boolean dragging;
    private static int cellLimit;
    private static int itemCount;
    private static int firstEnemy;
    private static int enemyEnd;
    private static int maxIndex;
    private static int[] unitHealth;
    private static byte[] unitFlags;
    private static byte[] drawOrder;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] homeX;
    private static int[] homeY;
    private static byte[] itemCol;
    private static byte[] itemRow;
    private static byte[] cardSlot;
    private static byte[] cardIds;
    private static byte[] unitRole;
    private static byte[] detailFlagF;
    private static int scoreA;
    private static int scoreB;
    private static int bestA;
    private static int bestB;
    private static int doorOffsetX;
    private static int doorOffsetY;
    private static byte[][] actionState;
    private static int[][] cellX;
    private static int[][] cellY;
    private static byte playerSide;
    private static byte[] sideUnitIndex;
    private static byte activeSide;
    private static byte[] fontData;
    private static byte[] fontWidths;
    private static int[] fontOffsets;
    private static int currentTick;
    private static int gaugeStart;
    private static int difficulty;
    private static byte[] effectType;
    private static int[] effectStart;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectParamA;
    private static int[] effectParamB;
    private static int hudMode;
    private static GameClock timeSource;
    private static int pauseStart;
    private static int tileRowDx;
    private static int tileRowDy;
    private static int tileColDx;
    private static int tileColDy;
    private static int scrollOffset;
    private static int cellSize;
    private static int stepY;
    private static int stepX;
    private static int edgeOffset;
    private static int rowSpacing;
    private static int extraOffset;
    private static int backWallOffset;
    private static int fatigue;
    private static int spriteWidth;
    private static int spriteHeight;
    private static int boardWidth;
    private static int boardHeight;
    private static int hoverX;
    private static int hoverY;
    private static int selectX;
    private static int selectY;
    private static int originX;
    private static int originY;
    private static int highlightU;
    private static int highlightV;
    private static int highlightW;
    private static int highlightH;
    private static int bottomEdge;
    private static int markerV;
    private static int markerW;
    private static int markerH;
    private static int panelX;
    private static int panelY;
    private static int hudOffsetY;
    private static int viewWidth;
    private static int viewHeight;
    private static int projectedX;
    private static int projectedY;
    private static Image backBuffer;
    private static Graphics mapGraphics;
    private static int mapWidthPx;
    private static int mapHeightPx;
    private static boolean needsRedraw;
    private static boolean needsOverlayRedraw;
    private static int gaugeDuration;

    private static void renderScene(boolean fullRedraw) {
        // State 30 enables the cell markers drawn further down for the side that is not the
        // player's.
        boolean menuOpen = state == 30;

        needsOverlayRedraw = false;
        // The back buffer is created on first use. After that, selectNextSide runs before anything
        // is drawn.
        if (backBuffer == null) {
            createBuffer();
            selectNextSide();
        }

        Graphics g = graphics;
        Graphics mapG = mapGraphics;
        int mapW = mapWidthPx;
        int mapH = mapHeightPx;

        g.setColor(0x222728);
        fillRectIfPositive(g, 0, 0, screenWidth, screenHeight);

        int fi = focusIndex;
        // Centres the anchor point in the view. The `>>` binds looser than `-`, so this subtracts
        // (viewWidth - mapW) / 2, and only when the map is narrower than the view. Example:
        // viewWidth 240, mapW 200, anchorScreenX 10 gives 120 - 10 - 20 = 90.
        int tx = (viewWidth >> 1) - anchorScreenX - maxInt(0, viewWidth - mapW >> 1);
        int ty = (viewHeight >> 1) - anchorScreenY - maxInt(0, viewHeight - mapH >> 1);
        g.translate(tx, ty);

        // the static map is drawn into the back buffer only when it changed
        if (needsRedraw) {
            mapG.setColor(0x222728);
            fillRectIfPositive(mapG, 0, 0, mapW, mapH);
            // Map drawing below uses centre-relative coordinates. The translation must be undone
            // before needsRedraw is cleared, because mapG keeps its translation between calls.
            mapG.translate(mapW >> 1, mapH >> 1);

            if (fullRedraw) {
                int tileFrame = 32 + difficulty;
                // Enough 46x27 tiles to cover the larger map axis. Example: a 240x320 map gives
                // max(6, 12) = 12, so rows and columns each run from -12 to 11.
                int range = maxInt(1 + mapWidthPx / 46, 1 + mapHeightPx / 27);
                for (int row = -range; row < range; row++) {
                    for (int col = -range; col < range; col++) {
                        drawFrame(mapG, tileFrame, row * tileRowDx + col * tileColDx, row * tileRowDy + col * tileColDy);
                    }
                }
                // Difficulty 1 gives 95, difficulty 2 gives 120, and any other value gives 143.
                int wallWidth = difficulty == 1 ? 95 : difficulty == 2 ? 120 : 143;
                saveClip(mapG);
                // Restricts the ring to the right of the centre line. The clip is twice the view
                // height, centred vertically.
                clipTo(mapG, 0, -viewHeight, wallWidth, viewHeight << 1);
                drawRing(mapG, -3, -1, -1, -1, true, 14);
                int translateX = mapG.getTranslateX();
                // The mirrored left half is drawn only when the buffer's translation is not
                // negative.
                if (translateX >= 0) {
                    clipTo(mapG, -wallWidth, -viewHeight, wallWidth, viewHeight << 1);
                    drawRing(mapG, -1, -3, 0, 0, false, 14);
                }
                restoreClip(mapG);
                saveClip(mapG);
                clipTo(mapG, 0, -viewHeight, wallWidth, viewHeight << 1);
                drawRing(mapG, difficulty == 1 ? 3 : difficulty == 2 ? 4 : 5, -3, 0, 0, false, 14);
                if (translateX >= 0) {
                    clipTo(mapG, -wallWidth, -viewHeight, wallWidth, viewHeight << 1);
                    drawRing(mapG, -3, difficulty == 1 ? 3 : difficulty == 2 ? 4 : 5, 0, -1, true, 14);
                }
                restoreClip(mapG);
            } else {
                int dx = selectX - hoverX;
                int dy = selectY - hoverY;
                byte side = activeSide;
                int iconGroup = getGroup(unitFlags[sideUnitIndex[side]]);

                if (iconGroup == 0) {
                    drawActionButton(mapG, 0, 0, 1, 0x343540, 0, 0, hoverX, hoverY, 0, 0);
                    drawActionButton(mapG, 0, 0, 2, 0x43484C, 0, 0, hoverX, hoverY, 0, 0);
                    drawActionButton(mapG, 0, 0, 0, 0x343540, dx, dy, selectX, selectY, dx, dy);
                    drawActionButton(mapG, 0, 0, 3, 0x43484C, hoverX - selectX, dy, selectX, selectY, -dx, dy);
                }

                drawEdge(mapG, originX, originY, 4, 4, -1);

                if (iconGroup == 0) {
                    drawTripleLine(mapG, 0, 0, 0, 0, 1);
                    drawTripleLine(mapG, 0, 0, 0, 0, 2);
                    drawTripleLine(mapG, 0, 0, dx, dy, 0);
                    drawTripleLine(mapG, 0, 0, hoverX - selectX, dy, 3);
                }

                drawBlock(mapG, 0, 0, iconGroup, scoreA, scoreB, spriteHeight, spriteWidth, highlightU, highlightW, highlightV, highlightH, true);
                drawBlock(mapG, 0, 0, iconGroup, bestA, bestB, spriteHeight, spriteWidth, bottomEdge, markerW, markerV, markerH, false);

                // Enough wall sprites to cross the board plus three. The loop counts down so the
                // far sprites are painted first.
                int count = boardWidth / stepX + 3;
                int topY = (boardHeight << 1) - stepY + scrollOffset;
                for (int i = count; --i >= 0;)
                    drawSprite(mapG, 37, i * stepX, topY - i * stepY, (i & 1) << 1);

                int leftTopY = (boardHeight << 1) - stepY + scrollOffset;
                for (int i = count; --i >= 0;)
                    drawSprite(mapG, 37, -37 - i * stepX, leftTopY - i * stepY, 1 + ((i & 1) << 1));

                int wallY = -backWallOffset - spriteHeight;
                int gateX = -edgeOffset;
                int gateY = wallY - extraOffset;
                for (int row = 0; row < 6; row++) {
                    for (int i = 2; --i >= 0;)
                        drawSprite(mapG, 37, -boardWidth - 37 + 1 - i * stepX,
                                (boardHeight >> 1) - row * (36 - rowSpacing) - 2 - scrollOffset - i * stepY,
                                1 + ((row & 1) << 1));
                }
                for (int row = 0; row < 6; row++) {
                    for (int i = 2; --i >= 0;)
                        drawSprite(mapG, 37, boardWidth + i * stepX,
                                (boardHeight >> 1) - row * (36 - rowSpacing) - 2 - scrollOffset - i * stepY,
                                (row & 1) << 1);
                }

                drawArrows(mapG, gateX, gateY, 4, false);
                drawArrows(mapG, -37, wallY, 4, true);
                drawArrows(mapG, -37 + edgeOffset, wallY - backWallOffset, 4, true);
                drawArrows(mapG, gateX + edgeOffset, wallY - (36 - rowSpacing) - 1, 4, false);

                if (iconGroup == 1) {
                    drawSlotObject(mapG, false, true, side, 1, 0, 46, 10);
                    drawSlotObject(mapG, false, true, side, 2, 0, 46, 10);
                    drawSlotObject(mapG, true, true, side, 3, 0, 46, 10);
                    drawSlotObject(mapG, true, true, side, 4, 0, 46, 10);
                }
                if (iconGroup == 0) {
                    for (int i = 4; --i >= 0;) {
                        drawPanel(mapG, i, false);
                        if (testCell(side, i + 1, 9)) {
                            boolean leftSide = i < 2;
                            drawSprite(mapG, 93, cellX[side][i + 1] - 10,
                                    cellY[side][i + 1] - 11 - 31 - fatigue * 55 / 100,
                                    leftSide ? 0 : 11);
                        }
                    }
                }
                // Only cells with action state 2 get their unit drawn into the map buffer.
                if (actionState[side][5] == 2)
                    drawUnitAt(mapG, cellX[side][5] - doorOffsetX, cellY[side][5] - doorOffsetY, false, true, activeSide, 5, 6, 0, 10);
                if (actionState[side][6] == 2)
                    drawUnitAt(mapG, cellX[side][6] + doorOffsetX, cellY[side][6] - doorOffsetY, true, true, activeSide, 6, 0, 46, 10);
            }

            mapG.translate(-(mapW >> 1), -(mapH >> 1));
            needsRedraw = false;
        }

        // Anchor 20 is Graphics.TOP | Graphics.LEFT, drawn from the map's top-left, which is half
        // its size left of and above the origin.
        g.drawImage(backBuffer, -(mapW >> 1), -(mapH >> 1), 20);
        g.translate(0, 0);

        // sort the draw order so that lower objects are drawn last
        boolean sorted;
        // Repeated adjacent-swap passes until one pass makes no swap. The result puts the largest
        // homeY at drawOrder[0]. With zero or one item the inner loop never runs.
        do {
            sorted = true;
            int n = itemCount;
            while (--n > 0) {
                byte j2 = drawOrder[n];
                byte k2 = drawOrder[n - 1];
                if (homeY[j2] > homeY[k2]) {
                    drawOrder[n] = k2;
                    drawOrder[n - 1] = j2;
                    sorted = false;
                }
            }
        } while (!sorted);

        int n = itemCount;
        // Walks drawOrder from the end, so the smallest homeY is painted first and the largest
        // last, on top.
        while (--n >= 0) {
            byte j2 = drawOrder[n];
            int hp = unitHealth[j2];
            // A negative health marks an entry that is no longer drawn. Entries belonging to
            // another side are skipped too.
            if (hp < 0) continue;
            if (cardIds[j2] != activeSide) continue;
            int ux = homeX[j2];
            int uy = homeY[j2];
            // Indices below firstEnemy are own units, indices up to enemyEnd are enemies, and the
            // rest are objects typed by unitFlags. Own units and enemies are only drawn on the
            // non-full pass.
            if (j2 < firstEnemy) {
                if (!fullRedraw) {
                    drawUnit(g, j2, hp, ux, uy);
                    // The marker animates from the time source, not the frame tick.
                    if (actionMode == 2 && !isBlocked(activeSide, (int) j2) && detailFlagF[j2] < 0)
                        drawSprite(g, 53, ux, uy - 34, timeSource.now());
                }
            } else if (j2 < enemyEnd) {
                if (!fullRedraw)
                    drawUnit(g, j2, hp, ux, uy);
            } else {
                byte k2 = unitFlags[j2];
                if (k2 == 2) {
                    drawUnitAt(g, ux, uy, false, true, cardIds[j2], cardSlot[j2], 0, 0, 5);
                } else if (k2 == 3) {
                    drawUnitAt(g, ux, uy, false, true, cardIds[j2], cardSlot[j2], 0, 0, 5);
                } else if (k2 >= 7 && k2 <= 16) {
                    int py = uy - 4;
                    if (targetIndex == j2)
                        drawOval(ux, py + 6, cellSize * 120 / 100, 1, selectHighlightColor(), -1, 12);
                    // Flags 7 to 16 map to sprite frames 63 to 72.
                    drawSprite(g, k2 + 63 - 7, ux, py + 6, 0);
                    if (k2 >= 11 && k2 <= 13 && itemCol[j2] == getSlotLimit() && itemRow[j2] == 0)
                        drawSprite(g, 74, ux - 12, py - 3, blinkPhase >> 1);
                    if (k2 >= 11 && k2 <= 16) {
                        int slot = findSlot(Integer.MIN_VALUE, Integer.MIN_VALUE, j2);
                        // The selector moves 10 right and 8 lower on the target object, so it
                        // clears the highlight oval.
                        drawSelector(ux + (targetIndex == j2 ? 10 : 0), py + (targetIndex == j2 ? -6 : -14), slot, true);
                    }
                } else if (k2 == 17) {
                    if (focusIndex == j2 || targetIndex == j2)
                        drawOval(ux, uy, cellSize >> 1, 1, selectHighlightColor(), -1, 12);
                    drawFrame(g, 38, ux, uy + 5);
                }
            }
        }

        byte command = commandType;
        // Command 7 hides the cursor oval. Otherwise the oval is filled only for kinds isValidKind
        // accepts.
        if (command != 7) {
            drawOval(cursorX, computeOffsetY(), cellSize >> 1, isValidKind(command) ? 1 : 0, selectHighlightColor(), -1, 12);
        }

        if (activeSide != playerSide && menuOpen) {
            byte menuSide = activeSide;
            int sp = 10;
            // Visits cells 9 down to 0, skipping those with action state -1 or without flag 1.
            while (--sp >= 0) {
                if (actionState[menuSide][sp] == -1)
                    continue;
                if (!hasCellFlag(menuSide, sp, 1))
                    continue;
                int sx = cellX[menuSide][sp];
                int sy = cellY[menuSide][sp];
                if ((actionMode == 1 || actionMode == 2) && focusIndex >= 0 && !isSpecialKind(focusIndex))
                    drawSprite(g, 55, sx, sy, currentTick + (sp << 1));
                drawFrame(g, 54, sx, sy);
            }
        }

        if (dragging && focusIndex >= 0 && focusIndex < enemyEnd && targetIndex != focusIndex) {
            int unit = fi;
            int fromX = unitX[unit];
            int fromY = unitY[unit];
            int toX = aimX;
            int toY = aimY;
            // Dot size scales with cellSize. Example: 90 gives 2, and anything below 45 gives 0.
            int dotSize = 2 * cellSize / 90;
            // The path is split into 84 steps. Integer division drops remainders, so the dots can
            // stop short of the aim point.
            int stepDx = (toX - fromX) / 84;
            int stepDy = (toY - fromY) / 84;
            int color = isSpecialKind(unit) ? 0xFF5555 : 0xEEFFFF;
            int arcHeight = 50 * cellSize / 90;
            int startLift = unitRole[unit] == 6 ? 11 : 25;
            int endLift = unit >= firstEnemy && targetIndex >= 0 ? 25 : 0;
            // dotted arc from the selected unit to the aim point
            for (int k = 78 + currentTick % 6; k >= 0; k -= 6) {
                projectShifted(fromX + k * stepDx - dotSize / 2, fromY + k * stepDy - dotSize / 2);
                int dotX = projectedX;
                // The lift blends linearly from startLift at the unit (k = 0) to endLift at k =
                // 84, and the sine term adds the arc.
                int dotY = projectedY - sinScaled((k << 8) / 84, arcHeight) - (84 - k) * startLift / 84 - k * endLift / 84;
                g.setColor(0x333333);
                // A dark square one pixel larger on each side outlines every dot.
                fillRectIfPositive(g, dotX - 1, dotY - 1, dotSize + 2, dotSize + 2);
                g.setColor(color);
                fillRectIfPositive(g, dotX, dotY, dotSize, dotSize);
            }
        }

        boolean aiming = activeSide != playerSide && fi >= 0;
        // A two-pixel bob driven by the tick counter. The aiming cursor cancels it horizontally
        // but keeps it vertically.
        int bob = sinScaled(currentTick << 6, 2);
        int cursorBaseX = cursorX;
        int cursorBaseY = computeOffsetY() + bob - (aiming ? 0 : 5);
        int ti = targetIndex;
        // The ti < cellLimit check guards the unitRole lookup. Objects past enemyEnd then replace
        // or lower the offset. Example: flags 7 to 10 at difficulty 2 subtract 10 + 20 = 30.
        int add = ti >= 0 && ti < cellLimit && unitRole[ti] == 6 ? 17 : 0;
        if (ti >= enemyEnd) {
            byte k2 = unitFlags[ti];
            if (k2 == 17) add = 0;
            else if (k2 >= 7 && k2 <= 10)
                add -= 10 + 40 * difficulty / 4;
            else add -= 10;
        }
        drawSprite(g, aiming ? 52 : 51, cursorBaseX + 1 + (aiming ? -bob + 6 : -2), cursorBaseY + add, aiming ? 1 : 0);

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
                            drawBurst(g, projectedX + 6, projectedY - 3, progress, effectStart[k], effectParamA[k], -1, 0);
                            break;
                        case 2:
                            drawBurst(g, projectedX, projectedY - 12, progress, effectStart[k], effectParamA[k], 1, 3);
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
                                    drawPuff(g, projectedX + cosScaled(t + 128, 6), py, 2, t * 6 / 768);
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
                                    drawPuff(g, projectedX + (((nextRandom() >> 3) % 48 - 24) * (t + 128) >> 10),
                                            baseY - sinScaled(t / 3, 12) + (t * 6 * t >> 19), 0, t >> 7);
                                } else {
                                    // Consumes the same number of random values as the live
                                    // branch, so particles after an inactive one still get their
                                    // own values on every frame.
                                    skipRandom();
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
                                    skipRandom();
                                    skipRandom();
                                    skipRandom();
                                }
                            }
                            break;
                        }
                        case 6:
                            drawAnimatedSprite(g, projectedX, projectedY, progress, effectStart[k], 20, 24, 24, 3);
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
                                    skipRandom();
                                    skipRandom();
                                }
                            }
                            break;
                        }
                        case 8:
                            drawAnimatedSprite(g, projectedX, projectedY, progress, effectStart[k], 21, 12, 12, 3);
                            break;
                        case 10: {
                            boolean filled = effectParamA[k] == 1;
                            boolean large = effectParamB[k] == 1;
                            drawOval(projectedX, projectedY, large ? 24 : 12, filled ? 1 : 0, large ? 0x66FF66 : 0xFFFFFF, progress, 1024);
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
            int rowIndex = fi >= 0 ? fi : targetIndex;
            byte rowCommand = commandType;
            if (rowIndex >= 0 && rowIndex <= maxIndex) {
                int px = viewWidth - panelX;
                int py = panelY;
                if (hudMode == 2 && pauseStart >= 0) {
                    int elapsed = clock.now() - pauseStart;
                    if (elapsed < 500) {
                        // The row slides up to 48 pixels over 500 ms and is not drawn after that.
                        py += computeCurveB(0, -48, elapsed, 500);
                        drawInmateRow(g, rowIndex, rowCommand, px, py, -1, -1, -1, -1);
                    }
                } else {
                    drawInmateRow(g, rowIndex, rowCommand, px, py, -1, -1, -1, -1);
                }
            }
        }

        int slide = 0;
        if (hudMode == 2 && pauseStart >= 0) {
            int elapsed = clock.now() - pauseStart;
            // Once the slide has finished, the panel and gauge are not drawn at all.
            if (elapsed >= 500) return;
            slide = computeCurveB(0, -48, elapsed, 500);
        }
        int x = panelX;
        int y = panelY + slide;
        drawCellRow(g, x, y + hudOffsetY, fontData, fontOffsets, fontWidths);

        int ticks = currentTick - gaugeStart;
        int gaugeY = y + 11 + 2;
        drawGauge(g, 100, 0x111111, 0xFF, x, gaugeY, 35, maxInt(2, 2));
        // The empty bar is drawn full width first, then the fill on top as a percentage.
        // gaugeDuration must be non-zero here, or the division throws ArithmeticException.
        drawGauge(g, ticks * 100 / gaugeDuration, 0x00FFFF, 0xFF, x, gaugeY, 35, maxInt(2, 2));
    }

}
