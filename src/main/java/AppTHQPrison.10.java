import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener
{
	private static int baseSpeed = 70;
	private static AppTHQPrison instance;

	private static Object lock = new Object();
	private static byte[] buffer;
	private static int counter;
	private static Graphics graphics;
	private static int screenWidth;
	private static int[] counters = new int[72];
	private static int[] offsets2 = new int[54];
	private static Object[] slots2 = new Object[54];
	private static int[] slotFlags = new int[54];
	private static boolean running = true;
	private static boolean running2 = true;
	private static String[] stringTable = new String[317];
	private static int cursorX;
	private static int[] cells;
	private static boolean soundOn;
	private static boolean paused2;
	private static byte[][][] animFrames3;
	private static String message;
	private static int stage2;
	private static int cursor;
	private static int actionCount;
	private static long lastTickTime;

	private static long startTime;
	private static long lastTime;
	private static byte[] paletteData;
	private static int clipY;
	private static short[] animFrames2;

	private static int focusIndex;
	private static int targetIndex;
	private static int tickDelay;
	private static int cellLimit;
	private static int cellCount;
	private static int itemCount;
	private static int firstEnemy;
	private static int enemyEnd;
	private static int defaultDepth;
	private static int maxIndex;
	private static int endIndex;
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
	private static int[] detailX;
	private static int[] detailY;
	private static int[] detailW;
	private static int[] detailH;
	private static byte[] cellType;
	private static byte[] detailTypeB;
	private static byte[] detailFlag;
	private static int[] detailDelayA;
	private static int[] detailDelayB;
	private static int[] detailDelayC;
	private static int[] detailDelayD;
	private static int[] detailDelayE;
	private static byte[] detailFlagE;
	private static byte[][] detailFrameA;
	private static byte[][] detailFrameB;
	private static int[] detailPosC;
	private static byte[] detailFlagF;
	private static byte[] extraA;
	private static byte[] extraB;
	private static int[] attackScores;
	private static int[] cardWeights;
	private static int[] extraValueC;
	private static byte[] extraC;
	private static byte[] extraD;
	private static byte[] extraE;
	private static byte[] extraF;
	private static byte[] extraG;
	private static byte[] extraH;
	private static byte[] extraI;
	private static byte[] extraJ;
	private static byte[] extraK;
	private static int[] cooldowns;
	private static byte[] extraL;
	private static byte[] extraM;
	private static byte[][] actionState;
	private static byte[][] cellOwners;
	private static byte[][] cellLevels;
	private static int freeCount;
	private static byte defaultCell;
	private static byte playerSide;
	private static byte[] idList;
	private static byte activeSide;
	private static int alertLevel;
	private static int currentTick;

	private static int difficulty;
	private static int cellWidth;
	private static int cellHeight2;
	private static int loadFlag;

	/**
	 * unitX/unitY get the projected position and homeX/homeY the raw one.
	 */
	private static void setUnitPosition(int unit, int x, int y){
		projectFixed(x, y);
		placeUnit(unit, cursorX3, cursorY2, x, y);
	}

	private static void moveCursorBy(byte unit, int x, int y) {
	setIsoOrigin(x, y);
	setUnitPosition(unit, cursorX3, cursorY2);
	}

	/**
	 * cursorX3 and cursorY2 serve as the output of the projection helpers (setIsoOrigin,
	 * projectFixed, projectScaled, setIsoOffsetLeft), so read them right after the call, because
	 * any later helper call may overwrite them.
	 */
	private static int cursorX3;
	private static int cursorY2;
	private static boolean needsRedraw;

	private static void placeUnit(int unit, int x, int y, int w, int h) {
	int index = unit;
	int ox = w;
	int oy = h;
	projectScaled(ox, oy);
	byte col = (byte) cursorX3;
	byte row = (byte) cursorY2;

	// only cells inside the 9x9 board are tracked
	if (col >= 0 && row >= 0 && col < 9 && row < 9) {
		byte oldCol = itemCol[index];
		byte oldRow = itemRow[index];
		itemCol[index] = col;
		itemRow[index] = row;

		if (index < enemyEnd) {
			byte type;
			byte other;
			// Only clears the old cell if this unit still owns it, so another unit's claim
			// survives the move.
			if ((other = getCell(type = cardIds[index], (int) oldCol, (int) oldRow)) == index) {
				clearCell(type, (int) oldCol, (int) oldRow);
			}

			byte found;
			// Claims the new cell only when it is empty; a unit sharing a cell leaves the first
			// owner in place.
			if ((found = getCell(type, (int) col, (int) row)) < 0) {
				drawAt(type, index, col, row);
			}
		}
	}

	// Positions are stored even when the cell falls outside the board.
	unitX[unit] = x;
	unitY[unit] = y;
	homeX[unit] = w;
	homeY[unit] = h;
	// The cursor follows the unit that is currently targeted.
	if (targetIndex == unit) {
		setCursorPos(x, y);
	}
	}

	private static boolean isOffBoard(int index) {
	return unitX[index] < 0 || unitY[index] < 0;
	}

	private static void advanceUnitPath(int index) {
	// detailFlagE counts the remaining path steps and is consumed from the highest index down;
	// below zero the path is done, and the unit takes its pending final state from detailFlag.
	detailFlagE[index]--;
	byte step;
	if ((step = detailFlagE[index]) < 0) {
	clearMoves(index);
	setUnitState(index, detailFlag[index], true);
	return;
	}

	byte stepCol = detailFrameA[index][step];
	byte stepRow = detailFrameB[index][step];
	byte col = stepCol;
	int unit = index;
	setIsoOrigin(col, stepRow);
	projectFixed(AppTHQPrison.cursorX3, AppTHQPrison.cursorY2);
	int ux = unitX[unit];
	int uy = unitY[unit];
	int cx = AppTHQPrison.cursorX3;
	int cy = AppTHQPrison.cursorY2;

	// heading towards the next step, 512 units per full turn
	long packed;
	int angle;
	// A zero offset gives angle 0 without dividing; otherwise hi + absLo or absLo - hi is always
	// positive, so fixedDivide never sees zero.
	if ((packed = packLongPair(cx - ux, cy - uy)) == 0L) {
	angle = 0;
	} else {
	long packedForHi = packed;
	int hi = (int) (packed >> 32);
	long packedForLo = packed;
	int lo;
	int absLo = (lo = (int) packed) < 0 ? -lo : lo;
	int turn;
	if (hi >= 0) {
	turn = 64 - fixedSin(fixedDivide(hi - absLo, hi + absLo));
	} else {
	turn = 192 - fixedSin(fixedDivide(hi + absLo, absLo - hi));
	}
	// A negative low half mirrors the heading across the full 512-unit turn.
	if (lo < 0) {
	turn = 512 - turn;
	}

	angle = turn;
	}

	int dir = angle;
	// Scales tickDelay by 70/60, so a tickDelay of 60 gives a speed of 70.
	int speed = tickDelay * 70 / 60;
	byte weight;
	// Only player-side units slow down, to half speed, when their weight percentage is above 95.
	if (unit < firstEnemy && (weight = percentOf(cardWeights, unit)) > 95) {
	speed = speed * 50 / 100;
	}

	detailX[unit] = cosScaled(dir, speed);
	detailY[unit] = sinScaled(dir, speed);
	// Keeps the screen target of this step.
	detailDelayD[unit] = cx;
	detailDelayE[unit] = cy;
	setUnitState(unit, (byte) 1, true);
	}

	private static boolean hasNearbyUnit(int type, int x, int y, int exclude) {
	int cellCount = AppTHQPrison.cellCount;

	while (--cellCount >= 0) {
	// Only live units of the same type whose first path step is (x, y) count.
	if (cardIds[cellCount] == type && cellCount != exclude && unitHealth[cellCount] >= 0 && isUnitAt(cellCount, x, y)) {
	return true;
	}
	}

	return false;
	}

	private static boolean isUnitAt(int index, int x, int y) {
	byte firstCol;
	// -128 in the first step marks an empty path.
	if ((firstCol = detailFrameA[index][0]) > -128 && firstCol == x && detailFrameB[index][0] == y) {
	return true;
	} else {
	return false;
	}
	}

	private static void moveAndFinish(int unit, int x1, int y1, int x2, int y2) {
	clearMoves(unit);
	addMove(unit, (byte) x2, (byte) y2);
	addMove(unit, (byte) x1, (byte) y1);
	advanceUnitPath(unit);
	}

	private static void actUnit(int index) {
	byte type = cardIds[index];
	byte owner = extraM[index];
	byte cellOwner = cellOwners[type][owner];
	byte cellLevel = cellLevels[type][owner];
	byte cellKind;
	if (tryCommand(index, cellOwner, cellLevel, cardColor(cellKind = actionState[type][owner]))) {
		cardSlot[index] = owner;
		return;
	}

	// On failure the unit gains 250 attack score and heads for a free cell nearby with state 25.
	adjustScore(attackScores, index, 250);
	placeNear(index, cellOwner, cellLevel, 1, 6, 1, 6, true);
	byte col = (byte) cursorX3;
	byte row = (byte) cursorY2;

	// A negative col or row means placeNear found no cell.
	if (col >= 0 && row >= 0) {
		tryCommand(index, col, row, (byte) 25);
	}
	}

	private static boolean tryMoveUnit(int unit, boolean flag, int target) {
	byte x = itemCol[unit];
	byte y = itemRow[unit];
	int steps = countSteps(cardIds[unit], 40, x, y, flag);

	int ex = cursorX3;
	int ey = cursorY2;
	if (steps < 40 && canMoveTo(unit, (byte) ex, (byte) ey)) {
	// A negative target picks the same default final state as clearUnit.
	byte state = target >= 0 ? (byte) target : (flag ? (byte) 30 : (byte) 5);
	detailFlag[unit] = state;
	advanceUnitPath(unit);
	return true;
	} else {
	return false;
	}
	}

	// picks random cells near (col, row) until a free one turns up or 40 tries are used
	private static int countSteps(byte type, int limit, int col, int row, boolean flag) {
	int count = 0;

	while (true) {
	int rowCopy = row;
	int colCopy = col;
	int unusedCol = 0;
	int unusedRow = 0;
	// The result is always between 1 and 5, one step away from the board edge, for a column in
	// that range.
	byte nc = (byte) (1 + (colCopy + 1 + randomMod(4)) % 5);
	byte nr = (byte) (1 + (rowCopy + 1 + randomMod(4)) % 5);
	AppTHQPrison.cursorX3 = clampInt((int) nc, 1, 5);
	AppTHQPrison.cursorY2 = clampInt((int) nr, 1, 5);
	int ex = AppTHQPrison.cursorX3;
	int ey = AppTHQPrison.cursorY2;
	// The 40th candidate is returned before it is checked, so a result of 40 means no cell was
	// found.
	if (++count >= 40) {
	return count;
	}

	if (flag) {
	int checkY = ey;
	int checkX = ex;
	int k = 1;
	byte kind = type;
	int n = 10;

	int found;
	while (true) {
	if (--n < 0) {
	found = k;
	break;
	}

	byte action;
	if ((action = actionState[kind][n]) != -1) {
	byte ox = cellOwners[kind][n];
	byte oy = cellLevels[kind][n];
	// With flag set, rejects the target cell of any action 1-4 and any cell within one of an
	// action-0 cell; -1 marks an unused action slot.
	if (action == 1 || action == 4 || action == 2 || action == 3) {
	if (checkX != ox || checkY != oy) {
	continue;
	}

	found = 0;
	break;
	}

	if (action == 0 && absValue(checkX - ox) < 2 && absValue(checkY - oy) < 2) {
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
	if (getCell(type, ex, ey) < 0 && !hasNearbyUnit(type, ex, ey, -1)) {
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
	int u;
	if (targetIndex == (u = index) || focusIndex == u) {
	setSelection(-1, -1, -1, -1, -1, -1);
	resetSelection();
	}

	// -1 marks the slot free for allocSlot and makes scans skip it.
	unitHealth[u] = -1;
	unitFlags[u] = -1;
	unitX[u] = 0;
	unitY[u] = 0;
	homeX[u] = 0;
	homeY[u] = 0;
	byte col = itemCol[u];
	byte row = itemRow[u];
	byte type;
	if ((type = cardIds[u]) >= 0 && getCell(type, (int) col, (int) row) == u) {
	clearCell(type, (int) col, (int) row);
	}

	itemRow[u] = 0;
	itemCol[u] = 0;
	cardSlot[u] = -1;
	setEntryType(u, (byte) -1);
	// Player-side data exists only below firstEnemy and path data only below enemyEnd.
	if (u < firstEnemy) {
	extraA[u] = -1;
	extraB[u] = -1;
	attackScores[u] = 0 * 100;
	cardWeights[u] = 0 * 100;
	extraValueC[u] = 0 * 100;
	extraC[u] = 0;
	extraD[u] = 0;
	extraE[u] = 0;
	extraF[u] = 0;
	extraG[u] = 0;
	extraH[u] = 0;
	extraI[u] = 0;
	extraJ[u] = 0;
	extraK[u] = -1;
	}

	if (u < enemyEnd) {
	if (focusIndex == u) {
	focusIndex = -1;
	}

	resetAll2(u);
	detailX[u] = 0;
	detailY[u] = 0;
	detailW[u] = 0;
	detailH[u] = 0;
	cellType[u] = 5;
	detailTypeB[u] = 5;
	// Default final state: 30 for enemies, 5 for player-side units, matching tryMoveUnit.
	int flag = u >= firstEnemy ? 30 : 5;
	detailFlag[u] = (byte) flag;
	detailDelayA[u] = 0;
	detailDelayB[u] = 0;
	detailDelayC[u] = 0;
	detailDelayD[u] = 0;
	detailDelayE[u] = 0;
	resetSelection2(u);
	clearMoves(u);
	detailPosC[u] = -1;
	}
	}

	private static int chooseSlot(byte type, int x, int y) {
	int slot;
	if ((slot = allocSlot(type, (byte) 1, firstEnemy, maxIndex, 0, 0, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, 0)) >= 0) {
	setUnitState(slot, (byte) 30, true);
	}

	return slot;
	}

	private static int allocUnit(byte type, byte sub, int x, int y, int mode) {
	return allocSlot(type, sub, enemyEnd, endIndex, x, y, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, mode);
	}

	private static int createRandomUnit(int profile, int presetValue) {
	int col = 1 + randomMod(5);
	int row = 1 + randomMod(5);
	// A presetValue of -1 means the value is interpolated.
	int extraCValue = presetValue != -1 ? presetValue : interpolate(12, profile, 0, 1);
	int valueC = interpolate(12, profile, 5, 6);
	int attackValue = interpolate(12, profile, 7, 8);
	int weightValue = interpolate(12, profile, 9, 10);
	int extraIValue = interpolate(12, profile, 11, 12);
	int extraJValue = interpolate(12, profile, 13, 14);
	byte kindIndex = -1;

	found:
	{
	if (difficulty != 0) {
	int cat = getCategoryIndex(0);
	int fl = AppTHQPrison.freeCount;

	byte listed;
	do {
	// With no idList entry matching the category, kindIndex stays -1.
	if (--fl < 0) {
	break found;
	}
	} while ((listed = idList[fl]) != cat);

	kindIndex = (byte) fl;
	} else {
	kindIndex = defaultCell;
	}
	}

	byte kind = kindIndex;
	byte extraJByte = (byte) extraJValue;
	byte extraIByte = (byte) extraIValue;
	byte extraCByte = (byte) extraCValue;
	byte valueCByte = (byte) valueC;
	byte weightByte = (byte) weightValue;
	byte attackByte = (byte) attackValue;
	byte profileByte = (byte) profile;
	int sy = row;
	int sx = col;
	byte kindCopy = kindIndex;
	return allocSlot(kindIndex, (byte) 0, 0, defaultDepth, sx, sy, profileByte, attackByte, weightByte, valueCByte, extraCByte, extraIByte, extraJByte, 0);
	}

	// takes the first free slot in [lo, hi]; mode picks how (x, y) becomes a position
	private static final int allocSlot(byte type, byte sub, int lo, int hi, int x, int y, byte extraAInit, byte attackInit, byte weightInit, byte valueCInit, byte extraCInit, byte extraIInit, byte extraJInit, int mode) {
	int scanHi = hi;
	int scanLo = lo;

	int found;
	int scan = lo;

	while (true) {
	if (scan > scanHi) {
	found = -1;
	break;
	}

	// A negative unitHealth marks a free slot; hi is inclusive.
	if (unitHealth[scan] < 0) {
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
	// Mode 1 is the isometric grid: with cellWidth 32 and cellHeight2 16, cell (3, 1) maps to x =
	// 48 - 16 = 32, y = 24 + 8 = 32; mode 3 is one cell lower, and any other mode leaves the
	// registers as they were.
	if (mode == 0) {
	setIsoOrigin(x, y);
	} else if (mode == 1) {
	int yy = y;
	int xx = x;
	AppTHQPrison.cursorX3 = (x * cellWidth >> 1) - (yy * cellWidth >> 1);
	AppTHQPrison.cursorY2 = (xx * cellHeight2 >> 1) + (yy * cellHeight2 >> 1);
	} else if (mode == 3) {
	int yy = y;
	int xx = x;
	AppTHQPrison.cursorX3 = (x * cellWidth >> 1) - (yy * cellWidth >> 1);
	AppTHQPrison.cursorY2 = (xx * cellHeight2 >> 1) + (yy * cellHeight2 >> 1) + cellHeight2;
	} else if (mode == 4) {
	setIsoOffsetLeft(x, y);
	}

	int ex = AppTHQPrison.cursorX3;
	int ey = AppTHQPrison.cursorY2;
	byte extraJArg = extraJInit;
	byte extraIArg = extraIInit;
	byte extraCArg = extraCInit;
	byte valueCArg = valueCInit;
	byte weightArg = weightInit;
	byte attackArg = attackInit;
	byte extraAArg = extraAInit;
	int py = ey;
	int px = ex;
	int sl = slot;
	byte kind = type;
	unitFlags[sl] = sub;
	setEntryType(sl, kind);
	// low two bytes hold ids that are kept distinct between live units
	int code = randomMod(Integer.MAX_VALUE);
	if (sl < firstEnemy && randomMod(100) < 85) {
	code &= -65536;
	// This slot was just cleared to -1, so pickFreeId never counts its own old id.
	code |= pickFreeId(true) | pickFreeId(false) << 8;
	}

	unitHealth[sl] = code;
	setUnitPosition(sl, px, py);
	cardSlot[sl] = -1;
	if (sl < firstEnemy) {
	byte extraJValue = extraJArg;
	byte extraIValue = extraIArg;
	byte extraCValue = extraCArg;
	byte valueCValue = valueCArg;
	byte weightValue = weightArg;
	byte attackValue = attackArg;
	byte extraAValue = extraAArg;
	int u = sl;
	extraA[u] = extraAValue;
	extraB[u] = -1;
	// Scores are kept times 100, so an attackInit of 7 is stored as 700.
	attackScores[u] = attackValue * 100;
	cardWeights[u] = weightValue * 100;
	extraValueC[u] = valueCValue * 100;
	extraC[u] = extraCValue;
	extraI[u] = extraIValue;
	extraJ[u] = extraJValue;
	extraK[u] = -1;
	cooldowns[u] = -1;
	extraL[u] = -1;
	extraM[u] = -1;
	queueUnitEvent(u, 256, randomMod(2) == 0, false);
	}

	if (sl < enemyEnd) {
	queueUnitEvent(sl, 1, true, false);
	queueUnitEvent(sl, 2, false, false);
	}

	return slot;
	}
	}

	// an id 0-13 that no live unit uses in the chosen byte, else a random one
	private static final int pickFreeId(boolean flag) {
	int seed = randomMod(Integer.MAX_VALUE);

	// Tries 15 offsets over the 14 ids 0-13; the first and last map to the same id.
	for (int i = 0; i <= 14; i++) {
	int candidate = (i + seed) % 14;
	int used = 0;
	int bound = AppTHQPrison.cellLimit;

	while (--bound >= 0) {
	int taken;
	if ((taken = unitHealth[bound]) >= 0 && (flag && (taken & 255) == candidate || !flag && (taken >> 8 & 255) == candidate)) {
	used = 1;
	}
	}

	if (used == 0) return candidate;
	}

	// The fallback can repeat an id that is already in use.
	return randomMod(255);
	}

	private static void setUnitTraits(int index, byte traits) {
	byte t0 = (byte) interpolate(11, traits, 0, 1);
	byte t1 = (byte) interpolate(11, traits, 2, 3);
	byte t2 = (byte) interpolate(11, traits, 4, 5);
	byte t3 = (byte) interpolate(11, traits, 6, 7);
	byte t4 = (byte) interpolate(11, traits, 8, 9);
	extraB[index] = traits;
	extraD[index] = t0;
	extraE[index] = t1;
	extraF[index] = t2;
	extraG[index] = t3;
	extraH[index] = t4;
	}

	private static void queueUnitEvent(int index, int event, boolean flag, boolean flag2) {
	setBitTracked(detailW, index, event, flag, flag2, detailH, currentTick);
	}

	private static boolean hasFlag2(int index, int event) {
	return isBitSet(detailW, index, event);
	}

	private static void refreshUnit(int index) {
	byte target;
	// A negative detailFlagF means there is no unit to face.
	if ((target = detailFlagF[index]) >= 0) {
	updateUnitState(index, homeX[target] < homeX[index], true);
	}
	}

	private static boolean tryAttack(int index, boolean flag, byte extra) {
	byte type = cardIds[index];
	byte targetCol = cellOwners[type][0];
	byte targetRow = cellLevels[type][0];
	if (canMoveTo(index, targetCol, targetRow)) {
	if (isOffBoard(index)) {
	byte dirTo;
	int step = (dirTo = cardSlot[index]) - 1;
	setUnitDir(index, (byte) step, cellOwners[type][dirTo], cellLevels[type][dirTo], false);
	boolean moved = false;
	if (cellType[index] == 6) {
	moved = true;
	placeSlotPair(index, (byte) step, itemCol[index], itemRow[index], false);
	boolean flagged = true;
	needsRedraw = true;
	}

	setUnitState(index, moved ? (byte) 16 : (byte) 0, true);
	}

	// If the next step already lies in the target column, only the final step changes.
	if (detailFrameA[index][1] == targetCol) {
	detailFrameA[index][0] = targetCol;
	detailFrameB[index][0] = (byte) (targetRow + 2);
	} else {
	insertMove(index, targetCol, (byte) (targetRow + 2));
	}

	detailFlag[index] = 3;
	// extraL exists only below cellLimit; a negative extra leaves it as it was.
	if (index < cellLimit && extra >= 0) {
	extraL[index] = extra;
	}

	if (flag) {
	queueUnitEvent(index, 512, true, false);
	if (!isUnlocked(254)) {
	tryOpenMenu(254, false, true, true, index, 152, cardIds[index], false, true);
	}
	}

	advanceUnitPath(index);
	return true;
	} else {
	return false;
	}
	}

	private static boolean swapUnits(int unitA, int unitB, boolean flag) {
	int first;
	int second;
	if (homeX[unitA] < homeX[unitB]) {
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

	byte fx = itemCol[second];
	byte fy = itemRow[second];
	byte sx = itemCol[first];
	byte sy = itemRow[first];
	boolean moved = false;
	// The first unit goes to the diagonal neighbour of the second; if it is already there, it
	// switches state at once.
	int tx = flag ? fx - 1 : fx + 1;
	int ty = flag ? fy + 1 : fy - 1;
	if (sx == tx && sy == ty) {
	setUnitState(first, (byte) 10, true);
	moved = true;
	} else if (canMoveTo(first, (byte) tx, (byte) ty)) {
	detailFlag[first] = 10;
	advanceUnitPath(first);
	moved = true;
	}

	if (moved) {
	setUnitState(second, (byte) 10, true);
	// Each unit gets event 16 with the opposite flag value.
	queueUnitEvent(second, 16, !flag, false);
	queueUnitEvent(first, 16, flag, false);
	}

	return moved;
	}

	private static void setUnitState(int index, byte state, boolean flag) {
	byte type = cardIds[index];
	byte prev = cellType[index];
	if (state == 10) {
	// Any live unit of the same type in [firstEnemy, maxIndex] within one cell cancels state 10,
	// and cellType stays unchanged.
	int k = AppTHQPrison.maxIndex;

	while (k >= firstEnemy) {
	if (unitHealth[k] >= 0 && cardIds[k] == type) {
	byte ox = itemCol[k];
	byte oy = itemRow[k];
	byte nx = itemCol[index];
	byte ny = itemRow[index];
	if (absValue(nx - ox) <= 1 && absValue(ny - oy) <= 1) {
	return;
	}
	}

	--k;
	}

	if (!isUnlocked(238)) {
	tryOpenMenu(238, false, activeSide != playerSide, true, index, -1, cardIds[index], false, true);
	}

	alertLevel = 1;
	} else if (state == 6) {
	updateSlotStatus(index, false);
	}

	// Leaving state 6 undoes the status change made when entering it.
	if (prev == 6 && state != 6) {
	updateSlotStatus(index, true);
	}

	cellType[index] = state;
	if (flag) {
	detailDelayA[index] = currentTick;
	}

	// Entering or leaving states 7-9 on the targeted unit revalidates the board.
	if (index == targetIndex && (state == 8 || state == 7 || state == 9 || prev == 8 || prev == 7 || prev == 9)) {
	validateBoard();
	markDirty(true);
	}

	}

	private static void updateUnitState(int index, boolean flag, boolean flag2) {
	queueUnitEvent(index, 128, flag, false);
	maybeQueueEvent(index, flag, flag2);
	}

	private static void maybeQueueEvent(int index, boolean flag, boolean flag2) {
	int tick = AppTHQPrison.currentTick;
	// Unless forced, event 256 is queued at most once per 15 ticks.
	if (flag2 || tick - detailPosC[index] > 15) {
	queueUnitEvent(index, 256, flag, false);
	detailPosC[index] = tick;
	}

	}

	private static boolean tryCommand(int index, byte col, byte row, byte state) {
	if (canMoveTo(index, col, row)) {
	boolean moved = false;
	boolean any;
	if (any = isOffBoard(index)) {
	byte step = (byte) (cardSlot[index] - 1);
	setUnitDir(index, step, itemCol[index], itemRow[index], false);
	if (cellType[index] == 6) {
	moved = true;
	placeSlotPair(index, step, itemCol[index], itemRow[index], false);
	boolean flagged = true;
	needsRedraw = true;
	}
	}

	detailFlag[index] = state;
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
	insertMove((int) (byte) index, (byte) (x - 2), (byte) y);
	return;
	}

	insertMove((int) (byte) index, (byte) x, (byte) (y - 2));
	} else {
	addMove((int) (byte) index, itemCol[index], itemRow[index]);
	}

	}

}
