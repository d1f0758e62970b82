import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener {

    private static int defaultValue = 70;
    private static AppTHQPrison instance;
    private static Object lock = new Object();
    private static byte[] buffer;
    private static Graphics screenGraphics;
    private static int currentMode;
    private static int subMode;
    private static Object[] resourceCache = new Object[54];
    private static int[] resourceInfo = new int[54];
    private static boolean running2 = true;
    private static boolean paused2;
    private static boolean flipImg;
    private static byte[][] byteTables;
    private static int auxState;
    private static byte[][] tableData;
    private static String label;
    private static long timestamp;
    private static String message;
    private static int auxCount;

    private static Thread[] threads;

    private static final GameClock clock;

    private static int state;
    private static int secondaryValue;
    private static int lastHitTime;
    private static int focusIndex;
    private static int targetIndex;
    private static int cellLimit;
    private static int firstEnemy;
    private static int defaultDepth;
    private static int maxIndex;

    // ------------------------------------------------------------------
    // Per-inmate runtime state (parallel arrays indexed by unit slot).
    // ------------------------------------------------------------------
    private static int[] unitHealth;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] bodyX;
    private static int[] bodyY;
    private static byte[] cellIds;
    private static byte[] cellSubTypes;
    private static byte[] cardSlot;
    private static byte[] cardIds;
    private static byte[] cellType;
    private static int[] detailDelayA;
    private static int[] codes;
    private static int[] detailPosB;
    private static byte[] extraA;
    private static int[] attackScores;
    private static int[] cardWeights;
    private static int[] extraValueC;
    private static byte[] extraC;
    private static byte[] extraK;
    private static int[] markerStart;

    private static byte playerSide;
    private static byte activeSide;
    private static byte[] icons;

    private static int currentTick;
    private static int difficulty;
    private static int cellSize;
    private static int barWidth;
    private static int barHeight;
    private static int[] JAIL_LINE_DX;
    private static int[] JAIL_LINE_DY;
    private static int unitWidth;
    private static int unitHeight;
    private static int fatigue;
    private static int spacing;
    private static int originX;
    private static int originY2;
    private static byte[] GC_EYE_PHASE;
    private static int loadFlag;
    private static int rowOffset2;
    private static int rowOffset3;

    private static int cellWidth2;
    private static int cellHeight3;

    private static int iconX;
    private static int iconY;
    private static int iconW;
    private static int iconH;

    private static int cursorX3;
    private static int cursorY2;

    private static int rowY;
    private static int rowX;
    private static int animFrame;
    private static int eyeFrame;
    private static int offsetX;

    private static void drawInmateRow(final Graphics g, final int type, final int x, final int r,
            final int y, final int cmd, final int pct, final int pct2, final int pct3) {
        final int col = r - 10;
        final int rowTop = y + 28;
        final int gaugeX = col - AppTHQPrison.cellWidth2 - 12;
        final int rel1 = y + AppTHQPrison.loadFlag;
        final int rel2 = rel1 + AppTHQPrison.cellHeight3 + 2;
        final int rel3 = rel2 + AppTHQPrison.cellHeight3 + 2;
        // Only indices 0 to maxIndex draw a portrait; from firstEnemy upward it also gets the
        // backdrop.
        if (type >= 0 && type <= AppTHQPrison.maxIndex) {
            final boolean inmate = type >= AppTHQPrison.firstEnemy;
            if (inmate) {
                // two-tone backdrop, drawn on the screen graphics
                final Graphics screen = AppTHQPrison.screenGraphics;
                final int x2 = r + AppTHQPrison.iconX;
                final int y2 = y + AppTHQPrison.iconY;
                final int w = AppTHQPrison.iconW;
                final int h = AppTHQPrison.iconH;
                screen.setColor(0x1D272D);
                fillRectIfPositive(screen, x2, y2, w, h >> 1);
                screen.setColor(0x191F21);
                fillRectIfPositive(screen, x2, y2 + (h >> 1), w, h >> 1);
            }
            drawInmate(g, type, unitHealth[type], col, rowTop, false, true, true);
        }
        drawGauge(g, 100, 0x111111, 255, gaugeX, rel1, AppTHQPrison.cellWidth2, AppTHQPrison.cellHeight3);
        drawGauge(g, 100, 0x111111, 255, gaugeX, rel2, AppTHQPrison.cellWidth2, AppTHQPrison.cellHeight3);
        drawGauge(g, 100, 0x111111, 255, gaugeX, rel3, AppTHQPrison.cellWidth2, AppTHQPrison.cellHeight3);
        if (type >= 0) {
            if (type <= AppTHQPrison.defaultDepth) {
                // A negative argument means the value is derived from the unit's stored score.
                final int p1 = (pct >= 0) ? pct : percentOf(attackScores, type);
                final int p2 = (pct2 >= 0) ? pct2 : percentOf(cardWeights, type);
                final int p3 = (pct3 >= 0) ? pct3 : percentOf(extraValueC, type);
                drawGauge(g, p1, 0xFF7B06, 255, gaugeX, rel1, AppTHQPrison.cellWidth2, AppTHQPrison.cellHeight3);
                drawGauge(g, p2, 0xC000FF, 255, gaugeX, rel2, AppTHQPrison.cellWidth2, AppTHQPrison.cellHeight3);
                drawGauge(g, p3, 0x00DEFF, 255, gaugeX, rel3, AppTHQPrison.cellWidth2, AppTHQPrison.cellHeight3);
            }
            // marker next to the selected gauge row (<0 = none)
            if (cmd >= 0) {
                final int cy;
                // cmd 0, 1 and 2 select rows at loadFlag, rowOffset2 and rowOffset3. These must
                // match rel1 to rel3, which are spaced cellHeight3 + 2 apart.
                if (cmd == 0) {
                    cy = AppTHQPrison.loadFlag;
                } else if (cmd == 1) {
                    cy = AppTHQPrison.rowOffset2;
                } else {
                    cy = AppTHQPrison.rowOffset3;
                }
                // The same sine term moves the marker right and up together, so it bobs
                // diagonally.
                drawFrame(g, 52, gaugeX + AppTHQPrison.cellWidth2 + sinScaled(clock.phase(), 3),
                        y + cy + 1 - sinScaled(clock.phase(), 3) - 1);
                // Requests continued redraws while the marker animates.
                markDirty(false);
            }
        }
    }

    private static void drawCellRow(final Graphics g, final int cx, final int cy, final byte[] left,
            final int[] holes, final byte[] right) {
        // Each flag latches for the rest of the row. After the first positive value on a side,
        // every later column on that side draws its own value, even zero or negative, instead of
        // frame 10.
        int rightActive = 0;
        int leftActive = 0;
        for (int line = 0; line < 7; line++) {
            // Seven columns 5 px apart, so left, holes and right need at least 7 entries.
            final int lx = cx + (line * 5);
            final byte leftCol = left[line];
            if (leftCol > 0) {
                leftActive = 1;
            }
            final int beat = holes[line];
            final byte rightCol = right[line];
            if (rightCol > 0) {
                rightActive = 1;
            }

            // Frames 11/12 alternate while the countdown is below 4; otherwise the
            // cell shows its own value once active, or 10.
            int idx;
            final byte pairCol = beat == -1 ? leftCol : rightCol;
            if (beat == -1) {
                idx = (leftActive != 0) ? (int) pairCol : 10;
                drawSprite(g, 58, lx,
                        cy, idx);
            } else {
                if (beat < 4) {
                    // Picks frame 12 on odd counts and 11 on even ones, so 3, 2, 1, 0 draw 12, 11,
                    // 12, 11.
                    idx = 11 + (beat & 1);
                } else {
                    idx = (rightActive != 0) ? (int) pairCol : 10;
                }
                drawSprite(g, 58, lx,
                        cy, idx);
                // Writes back into the caller's array on every draw. A countdown of 0 becomes -1,
                // and from the next draw on this column shows the left value instead.
                holes[line]--;
            }
            // Frames 11 and 12 keep requesting redraws so the blink stays live.
            if (idx == 11 || idx == 12) {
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
        fillRectIfPositive(g, tx, ty, effW, barH);
        g.setColor(trail);
        fillRectIfPositive(g, tx, ty, effW, 1);
    }

    private static void drawActionButton(final Graphics g, final int group, final int type, final int index,
            final int color, final int baseX, final int baseY, final int dotX, final int dotY, final int cardX,
            final int cardY) {
        final int col = index + 1;
        // Buttons 0 and 1 draw mirrored to the left.
        final int d = (index < 2) ? 1 : 0;

        g.setColor(color);
        final int r = AppTHQPrison.fatigue;
        final int p1x = baseX + AppTHQPrison.spacing * (d != 0 ? -1 : 1);
        final int p1y = baseY - (AppTHQPrison.spacing >> 1);

        fillTriangle(g, baseX, baseY, p1x, p1y - r, p1x, p1y);

        fillTriangle(g, baseX, baseY, p1x, p1y - r, baseX, baseY - r);

        // Flag 8 outranks flag 7; with neither set, tint 28 is used.
        final int tint = testCell(activeSide, col, 8) ? 30 : (testCell(activeSide, col, 7) ? 29 : 28);
        drawEdge(g, originX + dotX * (d != 0 ? 1 : -1), originY2 + dotY, 3, 3, tint);

        final int step = 3 * (d != 0 ? -1 : 1);
        final int faceX = cardX - 40 * (d != 0 ? 1 : 0) + step;
        final int faceY = cardY - 35 - (absValue(step) >> 1);
        drawCardFace(g, faceX, faceY,
                !(d != 0), true, activeSide, col, 22, 30, 13);

        boolean selected = false;
        for (int i = AppTHQPrison.cellLimit; --i >= 0;) {
            // cardSlot is 1-based while index is 0-based. The scan runs down from cellLimit - 1
            // and stops at the first match.
            if (unitHealth[i] >= 0 && cardIds[i] == activeSide
                    && cellType[i] == 6 && index == cardSlot[i] - 1) {
                selected = true;
                break;
            }
        }
        if (selected) {
            drawSprite(g, 17, faceX, faceY, d != 0 ? 0 : 1);
        }

    }

    private static void drawTripleLine(final Graphics g, final int group, final int kind, final int x, final int y,
            final int corner) {
        final int c = (corner < 2) ? 1 : 0;
        final int lx1 = x;
        final int ly1 = y;
        // Corners 0 and 1 run the line leftward.
        final int lx2 = lx1 + (c != 0 ? -barWidth : barWidth);
        final int ly2 = ly1 + barHeight;
        g.setColor(0x393E42);
        drawDots(g, lx1, ly1, lx2, ly2);
        g.setColor(0x4E5453);
        drawDots(g, lx1, ly1 - 1, lx2, ly2 - 1);
        g.setColor(55267664);
        drawDots(g, lx1, ly1 - 2, lx2, ly2 - 2);
    }

    private static void drawUnit(final Graphics g, final int index, final int code,
            final int cellX, final int cellY) {
        if (index < firstEnemy && isOffBoard(index)) {

            final byte slot = extraK[index];
            final boolean countdown = cellType[index] == 6;

            final boolean friendly = slot < 2;

            // Clip saved before the loop and restored after it, so clip changes inside can't leak
            // to later drawing.
            saveClip(g);

            // Slots 0 and 1 keep their own HUD column. Slot 2 shares column 1, and any other slot
            // uses column 0.
            final byte hudColumn = slot < 2 ? slot : slot == 2 ? (byte) 1 : (byte) 0;

            int line = 3;
            while (--line >= 0) {
                // JAIL_LINE_DX and JAIL_LINE_DY hold three entries per HUD column, so they need at
                // least 6.
                int dx = JAIL_LINE_DX[hudColumn * 3 + line];
                final int dy = JAIL_LINE_DY[hudColumn * 3 + line];
                if (!friendly) {
                    // Mirrors the bar around x = 0. Subtracting the width keeps the mirrored
                    // rectangle on the same side of the origin.
                    dx = -dx - unitWidth;
                }
                drawGauge2(g, dx, dy, unitWidth, unitHeight);

                if (focusIndex == index || targetIndex == index) {
                    drawHighlight(cellX,
                            cellY + (countdown ? -10 : 0));
                }
                if (!countdown) {
                    drawInmate(g, index, code, cellX, cellY, true, false, true);
                }

                final int schedT = markerStart[index];
                if (schedT >= 0) {
                    final boolean bossC = hasFlag2(index, 0x1000);
                    final int t = computeCurveA(bossC ? 0 : 100, bossC ? 100 : 0,
                            currentTick - schedT << 2, 100);

                    // Only the fading marker (flag 0x1000) is retired once its curve passes 100.
                    // Without flag 0x2000 or 0x4000 nothing is drawn.
                    if (t > 100 && bossC) {
                        markerStart[index] = -1;
                        continue;
                    }
                    final boolean ev1 = hasFlag2(index, 0x2000);
                    final boolean ev2 = hasFlag2(index, 0x4000);
                    if (!ev1 && !ev2) {
                        continue;
                    }
                    placeCursor(slot);
                    int anchorX = cursorX3 + (friendly ? -33 : -1);
                    // The marker rises 39 px as t goes from 0 to 100.
                    int anchorY = cursorY2 - 39 - t * 39 / 100;
                    anchorX += friendly ? 2 : -1;
                    anchorY--;
                    drawSprite(g, 96, anchorX,
                            anchorY, (ev2 ? 1 : 0) + (friendly ? 0 : 2));
                }
            }
            restoreClip(g);
            drawPanel(g, slot, true);

        } else {
            if (hasFlag2(index, 0x200)) {
                if ((currentTick >> 1 & 1) == 0) {
                }
            } else {
                final int s = detailPosB[index];
                if (s >= 0) {
                    final int st = currentTick - s;
                    // The pop-up shows for 81 ticks after its start and is then cleared. A start
                    // still in the future draws nothing.
                    if (st > 80) {
                        clearSchedule(index);
                    } else if (st >= 0) {
                        final int codeN = codes[index];
                        // codes packs a sprite id in the high 16 bits and a frame in the low 16
                        // bits.
                        final int cl = codeN >> 16;
                        final boolean vibrant = cl == 81 || cl == 82
                                || cl == 83;
                        // Shake amplitude shrinks from 4 to 0 over 13 ticks. st = 0 gives (13 <<
                        // 2) / 13 = 4, and st = 13 gives 0.
                        final int initA = vibrant ? (13 - clampTo(st, 13) << 2) / 13 : 0;
                        final int popX = cellX - sinScaled((clampTo(st, 5) << 8) / 5, 2)
                                + (vibrant ? sinScaled(currentTick << 7, initA) : 0);
                        final int popY = cellY - 34 + computeCurveC(34, 0, st, 5);
                        drawSprite(g, 77, popX, popY, cl == 81 ? 1 : 0);
                        drawSprite(g, cl, popX, popY, codeN & 0xffff);
                    }
                }
            }

            if (focusIndex == index || targetIndex == index) {
                drawHighlight(cellX, cellY);
            }
            drawInmate(g, index, code, cellX, cellY, true, false, true);
        }

        // Allies always get the orange readiness triangle. Others get the green one only when
        // their icon bit is set.
        if (index < firstEnemy) {
            drawTriangleUnit(g, index, cellX, cellY,
                    percentOf(attackScores, index), 30, 0xFF7B06);
            return;
        }
        final byte icon = cardIds[index];
        if (hasBit(icon)) {
            drawTriangleUnit(g, index, cellX, cellY, icons[icon], 0, 0x00FF00);
        }
    }

    private static void drawHighlight(final int cellX, final int cellY) {
        drawRing(cellX, cellY,
                cellSize >> 1, 1, selectHighlightColor(), -1, 12);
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
        if (focusIndex >= 0 && isSpecialKind(focusIndex)) {
            return 0xFF5555;
        }
        return 0xBBDCEB;
    }

    private static void drawInmate(final Graphics g, final int index, final int code,
            final int xRow,
            final int yRow, final boolean animate, final boolean altRing,
            final boolean showGauges) {
        final byte at = cellType[index];
        final boolean ally = index < firstEnemy;
        final int angle;
        final int frameStart;
        if (ally) {
            angle = 0 + extraA[index];
            frameStart = 15;
        } else {
            angle = 3;
            frameStart = 16;
        }

        rowX = xRow;
        final byte readiness = ally ? percentOf(attackScores, index) : (byte) 0;
        final byte hunger = ally ? percentOf(cardWeights, index) : (byte) 0;
        final byte thirst = ally ? percentOf(extraValueC, index) : (byte) 0;
        final int elapsed3 = currentTick - detailDelayA[index];
        final int rhythm = elapsed3 - 2 & 63;
        // Parsed as (elapsed3 - 2) & 63. A fully fed unit restarts its timer every 64 ticks, so
        // elapsed3 stays small.
        if (at == 8 && hunger == 100 && rhythm == 0) {
            detailDelayA[index] = currentTick;
        }

        final boolean hunting = hasFlag2(index, 2);
        final int veg = hasFlag2(index, 128) ? 1 : 0;
        final int dark = hasFlag2(index, 256) ? 1 : 0;

        // code packs three bytes: style in bits 0-7, passive in 8-15 and aggressive in 16-23.
        final int style = code & 255;
        final int passive = code >> 8 & 255;
        final int aggressive = code >> 16 & 255;
        // For allies, a style divisible by 3 has no water layer; style 7 gives 7 % 3 = 1, so layer
        // 7. Enemies always use 15.
        final int water = ally ? (style % 3 == 0 ? -1 : style % 15) : 15;
        // Enemy values land in 15 to 17.
        final int gun = ally ? passive % 15 : 15 + (passive % 3);
        final int cry = ally ? aggressive : 1;

        // Animation speed doubles when hunger is above 95.
        final int pg = currentTick >> (hunger > 95 ? 2 : 1);

        eyeFrame = hunting ? (int) GC_EYE_PHASE[pg % 4] : 1;
        offsetX = 0;
        rowY = yRow + 1;
        boolean bob = false;

        if (hasFlag2(index, 1024)) {
            animFrame = 32;
        } else if (hunting) {
            animFrame = 9 + GC_EYE_PHASE[pg % 4];
        } else {
            final int elapsed = currentTick - detailDelayA[index];

            if (at == 7) {
                animFrame = 15 + pg % 3;
            } else if (at == 8) {
                if (hunger == 100) {
                    animFrame = 10;
                } else {
                    final boolean v1 = hasFlag2(index, 128);
                    final boolean v2 = hasFlag2(index, 256);
                    updateUnit(index, !v1, false);
                    if (v1 == v2) {
                        animFrame = 10;
                        // Reached only when v1 equals v2 and the timer is more than 50 ticks in
                        // the future; then 128 is set and 256 cleared.
                        if (detailDelayA[index] - currentTick > 50) {
                            queueUnitEvent(index, 128, true, true);
                            queueUnitEvent(index, 256, false, true);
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
                        if (phase == 7 && cardIds[index] == activeSide) {
                            addEffect((byte) 4,
                                    unitX[index],
                                    unitY[index],
                                    0, 0);
                        }
                    }
                }
            } else if (at == 9) {
                final byte used = cardSlot[index];
                final byte side = cardIds[index];
                animFrame = 27;
                // When set, bob lifts the body 1 px on alternate 2-tick steps.
                bob = used >= 0
                        && testCell(side, used, 32);
            } else if (at == 10) {
                final int dir = veg == 0 ? 1 : -1;
                final boolean v1 = hasFlag2(index, 32);
                final boolean v2 = hasFlag2(index, 64);
                // Flag 32 is consumed here and swapped for 64, and 64 is cleared on the following
                // draw. A hit therefore lasts two draws: a 2 px push back, then 4 px.
                if (v1 || v2) {
                    if (v1) {
                        queueUnitEvent(index, 32, false, false);
                        queueUnitEvent(index, 64, true, false);
                        // The millisecond clock is truncated to int, so this value wraps.
                        lastHitTime = (int) System.currentTimeMillis();
                        // With nextRandom() % 30 equal to 10, the effect spawns dir * 6 px across
                        // and 13 px above the body point.
                        projectFixed(bodyX[index] + dir * 20 * (20 + nextRandom() % 30) / 100,
                                bodyY[index] - 34 * (30 + nextRandom() % 30) / 100);
                        addEffect((byte) 5, cursorX3, cursorY2, 0, 0);
                    } else if (v2) {
                        queueUnitEvent(index, 64, false, false);
                    }
                    offsetX -= dir << (v1 ? 1 : 2);
                    animFrame = 8;
                    rowY -= 2;
                } else {
                    // Parsed as ((elapsed3 >> 1) + health) & 31: a 32-step walk cycle advancing
                    // every 2 ticks. Adding unitHealth offsets the phase, so units with different
                    // health values don't step in lockstep.
                    final int p2 = (elapsed3 >> 1) + unitHealth[index] & 0x1f;
                    int target;
                    // At step 4 there is a 60% chance to set flag 32 on a neighbour, which starts
                    // that unit's hit reaction on its next draw.
                    if (p2 == 4 && randomBelow(100) < 60
                            && (target = findNeighbor(index, hasFlag2(index, 16),
                                    cellIds[index], cellSubTypes[index])) >= 0) {
                        queueUnitEvent(target, 32, true, false);
                    }

                    if (p2 < 4) {
                        animFrame = p2;
                        rowX += dir * (p2 << 1);
                        eyeFrame = p2 < 2 ? 2 : 0;
                    } else if (p2 >= 10 && p2 <= 12) {
                        final int ss = p2 - 10;
                        animFrame = ss + 3;
                        rowX += dir * (ss << 1);
                        eyeFrame = ss < 2 ? 2 : 0;
                    } else if (p2 >= 24 && p2 <= 26) {
                        final int ss = p2 - 24;
                        animFrame = ss + 5;
                        rowX += dir * (ss << 1);
                        eyeFrame = ss < 2 ? 2 : 0;
                    } else {
                        offsetX += dir;
                        rowY++;
                        animFrame = 3;
                    }
                }
            } else if (at == 40) {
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
            } else if (at == 29) {
                animFrame = 10;
                if (elapsed > 10) {
                    // Sway starts after 10 ticks. unitHealth offsets its phase per unit.
                    offsetX = sinScaled(elapsed + unitHealth[index] << 5, 1);
                }
            } else if (at == 5 && ally && readiness == 0 && hunger == 0 && thirst < 50 && elapsed > 10) {
                // Sleep pose for allies with zero readiness and hunger and thirst below 50. The
                // eye pose changes every 16 steps of pg.
                animFrame = 30 + (pg & 1);
                rowY += pg & 1;
                final int cycle = pg % 64;
                eyeFrame = cycle < 16 ? 0 : cycle < 32 ? 1 : 2;
            } else {
                animFrame = 10;
            }
        }

        // Each sprite frame pair is variant * 2 plus 0 or 1, chosen by flag 128 or 256.
        final int headFrame = (animFrame << 1) + veg;
        final int eyeTex = (eyeFrame << 1) + veg;

        if (!altRing) {
            drawFrame(g, 18,
                    rowX, yRow);
            drawSprite(g,
                    frameStart,
                    rowX, yRow, eyeTex);
            drawSprite(g, 10,
                    rowX, yRow, (angle << 1) + veg);
        }
        // The counter draws only for static, non-ring drawing of indices 0 to defaultDepth,
        // outside states 2 and 31, and only for positive values.
        if (!animate && !altRing && index >= 0 && index <= defaultDepth && showGauges) {
            final int mode = state;
            if (mode != 2 && mode != 31) {
                final byte laugh = extraC[index];
                if (laugh > 0) {
                    g.setColor(0x121618);
                    // The box is square, at 130% of the font height.
                    final int lw = getFontHeight(0) * 130 / 100;
                    final int lh = lw;
                    final int textY = yRow - 32 - 3;
                    drawCornerMarks(g, lw, lh, xRow - (lw >> 1), textY - lh * 45 / 100);
                    drawTextString(0, g, intToString(laugh), xRow,
                            textY, 3);
                }
            }
        }

        // The eye offset takes priority, so bob applies only while eyeFrame is 1.
        if (eyeFrame == 0) {
            rowY--;
        } else if (eyeFrame == 2) {
            rowY++;
        } else if (bob) {
            rowY += elapsed3 >> 1 & 1;
        }
        final int scX = rowX + offsetX;

        drawSprite(g, 9, scX,
                rowY, (cry << 1) + dark);
        // Values 16 and 17 are animFrame 8, the hit pose, which hides layer 11.
        if (headFrame != 16 && headFrame != 17) {
            drawSprite(g, 11, scX,
                    rowY, (gun << 1) + dark);
        }
        if (water >= 0) {
            if (water == 15) {
                drawSprite(g, 12, scX,
                        rowY, dark);
            } else {
                drawSprite(g, 13, scX,
                        rowY, (water << 1) + dark);
            }
        }

        if (!altRing) {
            // The head is drawn last at yRow and rowX, so rowY changes and offsetX don't move it.
            drawSprite(g, 14,
                    rowX, yRow, headFrame);
        }

    }

    // Rounded rectangle: two overlapping fills plus the four corner pixels.
    private static void drawCornerMarks(final Graphics g, final int w, final int h, final int x, final int y) {
        // The fills reach 1 px beyond w and h on each side. The corner pixels then round the
        // outline.
        fillRectIfPositive(g, x + 1, y - 1, w - 2, h + 2);
        fillRectIfPositive(g, x - 1, y + 1, w + 2, h - 2);
        fillRectIfPositive(g, x, y, 1, 1);
        fillRectIfPositive(g, x + w - 1, y, 1, 1);
        fillRectIfPositive(g, x, y + h - 1, 1, 1);
        fillRectIfPositive(g, x + w - 1, y + h - 1, 1, 1);
    }
}
