import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener {
    private static int baseSpeed = 70;
    private static AppTHQPrison instance;
    private static Object freeLock = new Object();
    private static byte[] buffer;
    private static int index;
    private static int digitShift;
    private static int[] counters = new int[72];
    private static int keyCount;
    private static boolean running = true;
    private static boolean running2 = true;
    private static int clickIndex = -1;
    private static Object reserved;
    private static boolean paused;
    private static boolean audioLoaded;
    private static int attackerIndex = 1;
    private static int defenderIndex = 1;
    private static String[] stringTable = new String[317];
    private static final int[] hashes = new int[317];
    private static String currentText;
    private static DataInputStream dataStream;
    private static boolean dirty;
    private static byte[][] extraData;
    private static int imageCount;
    private static int actionCount;
    private static long startTime;
    private static long lastTime;
    private static byte[] flagsA;
    private static byte[] paletteData;
    private static byte[] flagsC;
    private static int energy;
    private static int moveCount;
    private static int ammo;
    private static short[] chunkSizes;
    private static int clipX;
    private static int clipWidth;
    private static final Slot[] slots;
    private static short[] animFrames;
    private static int bonusScore;
    private static int columns;
    private static int backgroundOffset;
    private static StringBuffer textBuffer;
    private static byte[] cellValues;
    private static int costLimit;
    private static byte focusedSlot;
    private static int cellLimit;
    private static int unitLimit;
    private static int[] unitHealth;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] unitLevels;
    private static byte[] cardSlot;
    private static byte[] cardIds;
    private static byte[] unitStates;
    private static int[] detailDelayA;
    private static int[] codes;
    private static int[] detailPosB;
    private static byte[] detailFlagF;
    private static byte[] cellType;
    private static int[] attackScores;
    private static int[] statusScores;
    private static int[] extraValueC;
    private static byte[] extraK;
    private static int[] cooldowns;
    private static int lastScheduled;
    private static byte[] gridState;
    private static int currentRow;
    private static byte[] edgeTable;
    private static int tableEnd;
    private static int bonusA;
    private static int previousBonusA;
    private static short[] cellWeights;
    private static byte[] cellMoves;
    private static int activeSlot;
    private static byte cursorKind;
    private static int cursorSide;
    private static int prevCursorSide;
    private static int cursorLevel;
    private static int leftTarget;
    private static int rightTarget;
    private static int lowerKind;
    private static int upperKind;
    private static int pageTotal;
    private static int pageIndex;
    private static String pageLabel;
    private static byte[] patternBuffer;
    private static byte[] menuChoices;
    private static int[] patternAge;
    private static int scoreA;
    private static int scoreB;
    private static int bestA;
    private static int bestB;
    private static int sumA;
    private static int sumB;
    private static byte[][] actionState;
    private static byte[][] cellStates;
    private static int[][] slotLevels;
    private static byte[] idList;
    private static byte activeSide;
    private static int attackCount;
    private static int defendCount;
    private static int attackTotal;
    private static int defendTotal;
    private static int rowScoreTotal;
    private static int counterU;
    private static int cap;
    private static byte[] rowCells;
    private static byte[] colorBuffer;
    private static int[] rowLevels;
    private static int lastAttackValue;
    private static int currentTick;
    private static int countC;
    private static int difficulty;
    private static int chosenOutcome;
    private static String helpText;
    private static int iconId;
    private static int iconFrame;
    private static int[] tableA;
    private static int[] tableB;
    private static int[] tableC;
    private static int[] tableD;
    private static int[] tableE;
    private static int loadFlag;
    private static int cursorX3;
    private static int cursorY2;
    private static boolean needsRedraw;
    private static int dataB;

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
                moveCursorBy((byte) slot, (byte) (refX - 2), (byte) (refY - 1));
            } else {
                moveCursorBy((byte) slot, (byte) (refX - 1), (byte) (refY - 2));
            }
        } else if (isOrtho) {
            moveCursorBy((byte) slot, (byte) (refX - 2), (byte) refY);
        } else {
            moveCursorBy((byte) slot, (byte) refX, (byte) (refY - 2));
        }
    }

    private static void tallySlot(int slot, boolean isAttacker,
            boolean isSelected) {
        // Only the first kind queues an event and updates lastAttackValue and stat 1. Both kinds
        // add to their own count and total.
        if (isAttacker) {
            queueEvent(unitX[slot], unitY[slot], true, false);
        }
        byte orientation = cellType[slot];
        int range = isAttacker ? rollValue(12, orientation, 4)
                : rollValue(12, orientation, 3);
        if (isAttacker) {
            attackCount++;
            attackTotal += range;
            lastAttackValue = range;
            setStat(1, range);
        } else {
            defendCount++;
            defendTotal += range;
        }
    }

    private static byte percentOf(int[] set, int idx) {
        return (byte) (set[idx] / 100);
    }

    // -------------------------------------------------------------------------
    // Unit modifier system
    // -------------------------------------------------------------------------
    private static void adjustScore(int[] set, int idx, int delta) {
        if (idx < 0 || idx >= cellLimit) {
            return;
        }
        // While countC is below 2, positive changes to attackScores are halved, rounding down: +7
        // becomes +3.
        if (countC < 2 && delta > 0 && set == attackScores) {
            delta >>= 1;
        }
        int oldVal = set[idx];
        // Scores stay within 0..10000, so percentOf yields 0..100 and fits its byte.
        int newVal = clampInt(oldVal + delta, 0, 10000);
        set[idx] = newVal;

        // Each trigger is tested only while still locked. The conditions use the delta and the
        // clamped new value.
        if (!isUnlocked(237)) {
            checkTrigger(237, false,
                    set == extraValueC && delta < 0, true, idx, 155, cardIds[idx], true, false);
        }
        if (!isUnlocked(258)) {
            checkTrigger(258, false,
                    set == extraValueC && newVal == 0
                    && percentOf(attackScores, idx) > 0,
                    true, idx, 155, cardIds[idx], true, false);
        }
        if (!isUnlocked(259)) {
            checkTrigger(259, false,
                    set == extraValueC && delta > 0, true, idx, 155, cardIds[idx], false, true);
        }
    }

    private static void updateSlotFlag(int slot, boolean flag) {
        byte cardSlotIdx = cardSlot[slot];
        // A negative cardSlot means the unit has no slot, and it is left unchanged.
        if (cardSlotIdx >= 0) {
            byte ownerId = cardIds[slot];
            boolean maxHp
                    = slotLevels[ownerId][cardSlotIdx] < unitLevels[slot];
            updateUnitState(slot, maxHp, true);
        }
    }

    private static void unlinkSlot(int slot) {
        byte linked = detailFlagF[slot];
        if (linked >= 0) {
            // Both ends are cleared so neither slot still points at the other.
            detailFlagF[linked] = -1;
        }
        detailFlagF[slot] = -1;
    }

    private static boolean waitThenAct(int slot, int waitUntil, byte state) {
        // Acts once at least waitUntil ticks have passed since detailDelayA was stamped, and
        // reports whether it acted.
        if (currentTick - detailDelayA[slot] >= waitUntil) {
            setUnitState(slot, state, true);
            return true;
        }
        return false;
    }

    private static int idleTime(int slot, boolean extraArg) {
        updateUnitState(slot, unitLevels[slot] > 0, true);
        return currentTick - detailDelayA[slot];
    }

    private static int findNeighbor(int slot, boolean dir, byte offsetBase,
            byte offsetAlt) {
        // dir picks the diagonal: +1 column with -1 alt, or -1 column with +1 alt.
        int col = offsetBase + (dir ? 1 : -1);
        byte id = getCell(cardIds[slot], col, offsetAlt + (dir ? -1 : 1));
        // Only a neighbour in state 10 whose 128 flag differs from this slot's counts; any other
        // case returns -1.
        if (id >= 0 && id <= unitLimit
                && unitStates[id] == 10
                && hasFlag(id, 128) != hasFlag(slot, 128)) {
            return id;
        }
        return -1;
    }

    private static void maybeRetreat(int slot, boolean flag, boolean fleeOnly) {
        // isHurt holds when statusScores reaches 100, or when flag is set and attackScores reaches
        // 100.
        boolean isHurt
                = percentOf(statusScores, slot) == 100
                || flag && percentOf(attackScores, slot) == 100;
        // Units stamped in the last 3 ticks never take the 5 path, even at 100. They move with -1
        // only once idle longer than dataB.
        if (!isHurt || currentTick - detailDelayA[slot] <= 3) {
            if (currentTick - detailDelayA[slot] > dataB) {
                tryMoveUnit(slot, false, -1);
            }
        } else {
            tryMoveUnit(slot, false, 5);
        }
    }

    private static void updateSlotStatus(int slot, boolean fleeing) {
        byte ownerId = cardIds[slot];
        boolean nearObstacle = testCell(ownerId, 1 + extraK[slot], 4);
        boolean nearDoor = testCell(ownerId, 1 + extraK[slot], 5);
        flagCell(slot, 8192, nearObstacle, false);
        flagCell(slot, 16384, nearDoor, false);
        // The 4096 flag and the cooldown stamp change only near an obstacle or door; otherwise
        // they keep their old values.
        if (nearObstacle || nearDoor) {
            flagCell(slot, 4096, fleeing, false);
            cooldowns[slot] = currentTick;
        }
    }

    private static void scheduleSlot(int slot, int x, int y,
            boolean lockReached, boolean delayed) {
        // An existing schedule is kept unless lockReached forces a replacement. delayed pushes the
        // time 10 ticks ahead.
        if (lockReached || detailPosB[slot] < 0) {
            detailPosB[slot] = currentTick + (delayed ? 10 : 0);
            // y must be within 0..65535, or it spills into the x half. x 3 with y 5 packs to
            // 196613.
            codes[slot] = x << 16 | y;
            lastScheduled = slot;
        }
    }

    private static void clearSchedule(int slot) {
        // -1 in both arrays marks no pending schedule, which scheduleSlot checks through
        // detailPosB.
        codes[slot] = -1;
        detailPosB[slot] = -1;
    }

    private static void advanceCursor(int direction) {
        if (direction == 0) {
            return;
        }
        currentRow += direction;
        int idx = 4;
        while (--idx >= 0) {
            byte unit = cellAt(currentRow, idx);
            if (unit < 0) {
                continue;
            }
            // Flag 128 is set on units in even rows and cleared on units in odd rows.
            flagCell(unit, 128, (currentRow & 1) == 0, false);
        }
        setStat(1, computeScore());
    }

    private static void advanceCursorAndRefresh(int direction) {
        if (direction == 0) {
            return;
        }
        currentRow += direction;
        int idx = 4;
        while (--idx >= 0) {
            byte unit = cellAt(currentRow, idx);
            if (unit < 0) {
                continue;
            }
            flagCell(unit, 128, (currentRow & 1) == 0, false);
        }
        // This does the same scan as advanceCursor but marks for redraw instead of recomputing
        // stat 1.
        markDirty(true);
    }

    private static byte cellAt(int x, int y) {
        // The grid is row-major with 4 cells per row and 3 rows, so x must stay within 0..2 and y
        // within 0..3.
        return gridState[(x << 2) + y];
    }

    private static void rebuildRow(int row) {
        int col = 0;
        int pos = 12;
        while (--pos >= 0) {
            byte unit = gridState[pos];
            // -1 is a free cell and -2 a disabled one (see resetGrid). Neither holds a unit.
            if (unit == -1 || unit == -2) {
                continue;
            }
            int r = pos / 4;
            if (r == row) {
                flagCell(unit, 1, false, false);
                // pos runs downward, so the unit in the highest column of the row gets 7, the next
                // one 6, and so on.
                moveCursorBy(unit, 6, 7 - col);
                tryMoveUnit(unit, false, -1);
                col++;
            } else {
                clearUnit(unit);
            }
        }
        // A negative currentRow skips scoring.
        if (currentRow >= 0) {
            int score = computeScore();
            addToScore(score);
            rowScoreTotal += score;
        }
    }

    private static int indexOfMin(byte[] caps) {
        int minIdx = 0;
        int minVal = Integer.MAX_VALUE;
        int pos = 5;
        while (--pos >= 0) {
            byte v = caps[pos];
            // With strict < over a backward scan, ties go to the highest index. caps needs at
            // least 5 entries.
            if (v < minVal) {
                minIdx = pos;
                minVal = v;
            }
        }
        return minIdx;
    }

    private static void resetGrid(int count) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                // Columns at or past count become -2, which allocSlot never fills, so count caps
                // the usable columns per row.
                gridState[row * 4 + col]
                        = (byte) (col < count ? -1 : -2);
            }
        }
    }

    private static int allocSlot(int inputId, int markXRow, int markXInit, int markXDelta) {
        int base = markXRow << 2;
        int limit = base + 4 - 1;
        int found = -1;
        int pos = base;
        while (pos <= limit) {
            if (gridState[pos] == -1) {
                found = pos;
                break;
            }
            pos++;
        }
        int idx2 = found;
        // A full row returns -1 before any unit is created.
        if (found < 0) {
            return -1;
        }
        // An inputId of -1 asks for a new random unit. The id is stored as a byte, so it must fit
        // one.
        int id = (inputId == -1)
                ? createRandomUnit(markXInit, markXDelta) : inputId;
        gridState[idx2] = (byte) id;
        return id;
    }

    private static void enqueueMove(byte slot, byte col, int id,
            int markXRow, int markXDelta) {
        // The last argument lands in cellValues, and every optional field is -1.
        storeMove(slot, col, id, markXRow, -1, -1, -1, markXDelta);
    }

    private static void enqueueMoveWithArgs(byte slot, byte col, int id,
            int markXRow, int markXDelta,
            int markXExtra) {
        storeMove(slot, col, id, markXRow, markXDelta, -1, -1, markXExtra);
    }

    private static void enqueueMoveWithMore(byte slot, byte col, int id,
            int markXRow, int markXDelta, int markXExtra, int col2) {
        storeMove(slot, col, id, markXRow, markXDelta, markXExtra, -1, col2);
    }

    private static void storeMove(byte slot, byte col, int id,
            int markXRow, int markXDelta,
            int markXExtra, int col2, int col3) {
        int base = cellIndex(slot, col);
        // A 5-entry block holds id at +4 down to col2 at +0. Unused fields are -1, which hasMatch
        // and scoreMove skip. col3 goes to cellValues instead, and costLimit keeps the largest
        // value seen.
        cellMoves[base + 4] = (byte) id;
        cellMoves[base + 3] = (byte) markXRow;
        cellMoves[base + 2] = (byte) markXDelta;
        cellMoves[base + 1] = (byte) markXExtra;
        cellMoves[base] = (byte) col2;
        cellValues[computeIndex(col, slot)] = (byte) col3;
        if (col3 > costLimit) {
            costLimit = col3;
        }
    }

    private static int cellIndex(byte previousTeam, int previousIndex) {
        // Each kind owns a block of 50 entries: 10 levels of 5 moves. Kind 2, level 3 gives 50 +
        // 15 = 65. Kind 0 always gives a negative base, which hasMatch treats as no match.
        return (previousTeam - 1) * 5 * 2 * 5 + previousIndex * 5;
    }

    // =========================================================================
    // Cell computation
    // =========================================================================
    private static int evaluateCell(int x, int y) {
        loadCell(x, y);
        int first = cursorX3;
        int second = cursorY2;
        if (first < 0) {
            return -128;
        }
        // The order of these tests fixes the mapping: (0,0) gives 0, (0,2) gives 5, (2,1) gives 8,
        // and (1,2) falls through to 9. An empty cell returns -128, which makes cellIndex negative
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

    private static boolean isCellValid(byte faction, int patternIndex) {
        // Only pattern indices 1 to 8 exist, and -128 marks a cleared cell.
        if (patternIndex < 1 || patternIndex > 8) {
            return false;
        }
        byte stored = cellStates[faction][patternIndex];
        return stored != -128;
    }

    private static void clearCell(int faction, int patternIndex) {
        int orientation = computeValue();
        cellStates[faction][patternIndex] = -128;
        // Scores track only the active side, so other factions skip the recompute.
        if (faction == activeSide) {
            recomputeScores();
        }
        int orientation2 = computeValue();
        // computeValue is sampled before and after clearing. counterU grows only by a drop; a rise
        // adds nothing.
        counterU += maxInt(0, orientation - orientation2);
    }

    private static void searchOrder(int faction, int patternIndex,
            int num, int randMax, int maxIdx) {
        iconId = patternIndex;
        iconFrame = -1;
        int k = maxIdx;
        while (k >= 0) {
            // tryOrder rejects k == maxIdx, so this downward search really begins at maxIdx - 1
            // and ends at 0. iconFrame stays -1 when nothing fits.
            if (tryOrder(faction, patternIndex, randMax, maxIdx, k)) {
                iconFrame = k;
                return;
            }
            k--;
        }
        if (patternIndex > 2) {
            boolean special = isSpecialLine(faction, patternIndex);
            boolean open = isOpenLine(faction, patternIndex);
            // isOpenLine excludes special lines, so at most one holds. An open line drops to the
            // previous pattern at frame 7, a special one at frame 4.
            if (open || special) {
                iconId = patternIndex - 1;
                iconFrame = 7;
                if (open) {
                    iconFrame = 7;
                } else if (special) {
                    iconFrame = 4;
                }
            }
        }
    }

    private static boolean tryOrder(int faction, int patternIndex,
            int randMax, int maxIdx, int testX) {
        boolean special = isSpecialLine(faction, patternIndex);
        boolean open = isOpenLine(faction, patternIndex);
        setDirection(testX);
        int ax = cursorX3;
        int ay = cursorY2;
        if (testX != maxIdx) {
            int savedX = testX;
            int savedY = randMax;
            setDirection(randMax);
            int ox = cursorX3;
            int oy = cursorY2;
            // setDirection overwrites cursorX3 and cursorY2, so after probing randMax it is run
            // again for testX before the comparison.
            setDirection(savedX);
            // Accepts when the reference sum is not above the candidate's. Open lines also need a
            // candidate sum under 3, and special lines at most 1.
            boolean validOrder = (ox + oy) <= (cursorX3 + cursorY2);
            if (validOrder
                    && (open ? (ax + ay) < 3 : true)
                    && (special ? ax + ay <= 1 : true)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOpenLine(int faction, int patternIndex) {
        // Both kinds of line need faction 0 and a pattern other than 1. A difficulty above 1 makes
        // the line special; otherwise it is open.
        return !isSpecialLine(faction, patternIndex)
                && faction == 0 && patternIndex != 1;
    }

    private static boolean isSpecialLine(int faction, int patternIndex) {
        return difficulty > 1 && faction == 0 && patternIndex != 1;
    }

    private static void setCell(int faction, int patternIndex, int idx) {
        setDirection(idx);
        // cursorX3 goes in the high nibble and cursorY2 in the low one, so (2,3) stores 35.
        // cursorX3 must stay within 0..7 and cursorY2 within 0..15. A high nibble of 8 or more
        // makes the byte negative, and loadCell then reads the cell as empty.
        cellStates[faction][patternIndex] = (byte) (cursorX3 << 4 | cursorY2);
        needsRedraw = true;
        recomputeScores();
        previousBonusA = bonusA;
        bonusA = countC;
        // Units react only when the changed faction is active, a slot is focused and that slot's
        // state is 2, 3 or 4.
        if (activeSide < 0 || faction != activeSide || focusedSlot < 0) {
            return;
        }
        byte cellState = actionState[activeSide][focusedSlot];
        if (cellState != 2 && cellState != 3 && cellState != 4) {
            return;
        }
        int unit = unitLimit;
        while (--unit >= 0) {
            // Units with negative health are skipped, and only units sitting in the focused slot
            // are moved.
            if (unitHealth[unit] >= 0) {
                byte slot = cardSlot[unit];
                if (slot == focusedSlot) {
                    tryMoveUnit(unit, false, 5);
                }
            }
        }
    }

    // =========================================================================
    // Cell state lookup
    // =========================================================================
    private static boolean testCell(int faction, int patternIndex, int idx) {
        int base = cellIndex(actionState[faction][patternIndex],
                evaluateCell(faction, patternIndex));
        return hasMatch(base, idx);
    }

    // The stored byte packs two counts: high nibble and low nibble; negative means empty.
    private static void loadCell(int faction, int pageIndex) {
        byte packed = cellStates[faction][pageIndex];
        if (packed < 0) {
            cursorX3 = -128;
            cursorY2 = -128;
        } else {
            cursorX3 = (packed & 240) >> 4;
            cursorY2 = packed & 15;
        }
    }

    // =========================================================================
    // Score computation
    // =========================================================================
    private static void recomputeScores() {
        byte faction = activeSide;
        sumA = 0;
        sumB = 0;
        int idx = 1;
        while (idx <= 4) {
            loadCell(faction, idx);
            // Only pattern indices 1 to 4 are summed. Empty cells load as -128 and count as 0.
            int rawA = maxInt(0, cursorX3);
            int rawB = maxInt(0, cursorY2);
            sumA += rawA;
            sumB += rawB;
            idx++;
        }
        final int neutralOffset = 2236979;
        int[] tableA2 = tableA;
        int[] tableB2 = tableB;
        {
            int setId = idList[activeSide];
            int group = getGroup(setId);
            // Groups 1 to 3 use one table for both sums. Any other group keeps tableA and tableB.
            if (group == 1) {
                tableA2 = tableD;
                tableB2 = tableD;
            } else if (group == 2) {
                tableA2 = tableC;
                tableB2 = tableC;
            } else if (group == 3) {
                tableA2 = tableE;
                tableB2 = tableE;
            }
        }
        int absA = scoreAt(sumA, tableA2, true);
        int absB = scoreAt(sumB, tableB2, true);
        int scaledA = scoreAt(sumA, tableA2, false);
        int scaledB = scoreAt(sumB, tableB2, false);
        // When sumB is 0 (including both being 0), only the A results are used. When only sumA is
        // 0, only the B results are used. Otherwise each pair is shifted toward the other and
        // blended at weight 128.
        if (sumA + sumB == 0 || sumB == 0) {
            bestA = absA;
            bestB = scaledA;
        } else if (sumA == 0) {
            bestA = absB;
            bestB = scaledB;
        } else {
            int blendA = shiftColor(absB, absA);
            int blendB = shiftColor(scaledB, scaledA);
            int blendC = shiftColor(absA, absB);
            int blendD = shiftColor(scaledA, scaledB);
            bestA = blendColor(blendA, blendC, 128);
            bestB = blendColor(blendB, blendD, 128);
        }
        scoreA = blendColor(bestA, neutralOffset, 34);
        scoreB = blendColor(bestB, neutralOffset, 34);
    }

    // =========================================================================
    // Score blending
    // =========================================================================
    private static int scoreAt(int percent, int[] table, boolean upper) {
        // The lower series starts at offset 7. An odd sum blends the entry with the next one at
        // weight 128, so sum 5 with upper false reads table[9] and table[10].
        int offset = (upper ? 0 : 7) + (percent >> 1);
        if ((percent & 1) != 0) {
            return blendColor(table[offset], table[offset + 1], 128);
        }
        return table[offset];
    }

    private static boolean hasMatch(int patternIndex, int idx) {
        if (patternIndex < 0) {
            return false;
        }
        boolean found = false;
        int offset = 5;
        while (--offset >= 0) {
            if (patternIndex + offset < tableEnd) {
                byte b = cellMoves[patternIndex + offset];
                if (b >= 0 && b == idx) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    private static void refreshSelection() {
        byte side = activeSide;
        byte page = focusedSlot;
        byte cellVal = actionState[side][page];
        if (cellVal >= 1 && cellVal <= 4) {
            int pair = evaluateCell(side, page);
            layoutSlots(actionState[side][page], pair);
        }
    }

    private static void layoutSlots(int slotKind, int x) {
        // Copies the three current choices before the code below overwrites them.
        System.arraycopy(menuChoices, 0, patternBuffer, 0, 3);
        // Subtraction binds tighter than the shift, so this is (slotKind - 1) * 2. Kind 3 reads
        // edgeTable[4] and [5].
        int base = slotKind - 1 << 1;
        byte valA = edgeTable[base];
        byte valB = edgeTable[base + 1];
        setDirection(x);
        int first = cursorX3;
        int second = cursorY2;
        int idx = 0;
        int countA = first;
        while (--countA >= 0) {
            setPatternSlot(idx, valA);
            idx++;
        }
        int countB = second;
        while (--countB >= 0) {
            setPatternSlot(idx, valB);
            idx++;
        }
        // first + second must not exceed 3. Any slots left over are set to -1.
        int remaining = 3 - first - second;
        while (--remaining >= 0) {
            setPatternSlot(idx, -1);
            idx++;
        }
    }

    private static void setPatternSlot(int idx, int faction) {
        if (menuChoices[idx] != faction) {
            menuChoices[idx] = (byte) faction;
            // The age is stamped only on a real change, so a slot that keeps its value keeps its
            // old age.
            patternAge[idx] = bonusScore;
        }
    }

    private static int chooseOutcome() {
        int messageId = -1;
        int shortfall = 0;
        byte kind0 = actionState[activeSide][activeSlot];
        // Picking the current kind and level again gives message 187 without any costing.
        if (cursorKind == kind0 && cursorLevel == cursorSide) {
            messageId = 187;
        } else {
            int rollCandidate = scoreMove(activeSide, activeSlot,
                    cursorKind, cursorSide, cursorLevel);
            // The threshold check runs first, so 188 wins even when the cost also exceeds cap.
            if (isAboveThreshold(cursorKind, cursorLevel)) {
                messageId = 188;
            } else if (cap < rollCandidate) {
                messageId = 186;
                // The message carries the full cost, not its difference from cap.
                shortfall = rollCandidate;
            }
        }
        if (messageId == 186) {
            helpText = formatMessage(186, intToString(shortfall), null, null,
                    null, null, null, null, null);
        } else {
            helpText = getCachedString(messageId);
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
        byte side = activeSide;
        int previousLevel = cursorLevel;
        int target = delta > 0 ? rightTarget : leftTarget;
        // A negative target means no step that way. The cursor stays put, but the targets are
        // still replanned below.
        if (target >= 0) {
            cursorKind = (byte) (delta > 0 ? upperKind : lowerKind);
            prevCursorSide = previousLevel;
            cursorLevel = target;
            layoutSlots(cursorKind, cursorLevel);
            updateRowCache();
            chosenOutcome = chooseOutcome();
            updateLabel(pageIndex + delta);
        }
        byte currentKind = actionState[side][activeSlot];
        planMove(getGroup(idList[side]), cursorKind, currentKind, cursorSide);
    }

    private static void planMove(int group, int kind, int currentKind, int side) {
        int level = cursorLevel;
        iconId = kind;
        iconFrame = -1;
        int k = level;
        while (true) {
            if (k < 10) {
                // tryOrder rejects testX equal to maxIdx, so the pass at k == level always fails.
                // The search really starts one level above the current one and stops at 9.
                if (tryOrder(group, kind, side, level, k)) {
                    iconFrame = k;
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
                iconId = kind + 1;
                setDirection(side);
                int sum = cursorX3 + cursorY2;
                iconFrame = sum == 0 ? 0 : (sum == 1 ? 1 : 2);
                break;
            }
        }
        upperKind = iconId;
        rightTarget = iconFrame;
        searchOrder(group, kind, currentKind, side, level);
        lowerKind = iconId;
        leftTarget = iconFrame;
        // A redraw is forced when either direction has no target.
        if (rightTarget < 0 || leftTarget < 0) {
            markDirty(true);
        }
    }

    private static void updateRowCache() {
        int score = scoreMove(activeSide, activeSlot, cursorKind,
                cursorSide, cursorLevel);
        decodeDigits(rowCells, colorBuffer, rowLevels, 7, score);
    }

    private static int scoreMove(byte side, int slot, byte kind, int fromLevel, int toLevel) {
        byte currentKind = actionState[side][slot];
        int total = 0;
        int fromBase = fromLevel < 0 ? -1 : cellIndex(currentKind, fromLevel);
        int base = cellIndex(kind, toLevel);
        int offset = 5;
        while (--offset >= 0) {
            if (base + offset < tableEnd) {
                byte v = cellMoves[base + offset];
                // Moves present at both levels of the same kind are skipped in both sums. A
                // negative fromLevel means there is no source level, so only gains count.
                if (v >= 0 && (currentKind != kind || !hasMatch(fromBase, v))) {
                    total += cellWeights[v];
                }
            }
        }
        if (fromBase >= 0) {
            int offset2 = 5;
            while (--offset2 >= 0) {
                byte v2 = cellMoves[fromBase + offset2];
                if (v2 >= 0 && (currentKind != kind || !hasMatch(base, v2))) {
                    // Losses count at a third, rounded down: removing a weight of 30 subtracts 30
                    // * 33 / 100 = 9. The total is floored at 0.
                    total -= cellWeights[v2] * 33 / 100;
                }
            }
        }
        return maxInt(0, total);
    }

    private static void drawCell(Graphics g, int x, int y, boolean atAnchor,
            boolean isHeldUnit, int jx, byte jy,
            int visualJx, int visualJy,
            int offsetX, int offsetY, int boxHeight, boolean slotIsCursor) {
        if (isHeldUnit && !isCellValid(activeSide, jx)) {
            int remaining = boxHeight;
            int bottom = y + offsetY;
            int right = x + offsetX;
            // Draws one sprite per 4 pixels of boxHeight, so a height of 40 gives 10.
            int count = remaining >> 2;
            backgroundOffset = right + bottom;
            int sprites = count;
            while (--sprites >= 0) {
                drawSprite(g, 89,
                        right - 12 + nextRandom() % 24,
                        bottom - 3 + nextRandom() % 6,
                        nextRandom() % 2);
            }
            return;
        }
        // visualJx becomes the main level and visualJy the level below. A negative visualJy gives
        // an atlasBelow of -1.
        int x2 = visualJy;
        int y2 = visualJx;
        byte jyCopy = jy;
        int atlasCell = cellIndex(jyCopy, y2);
        int atlasBelow = (x2 < 0) ? -1 : cellIndex(jyCopy, x2);
        drawCard(g, x, y, atAnchor, isHeldUnit, y2, atlasCell, atlasBelow, slotIsCursor);
    }

}
