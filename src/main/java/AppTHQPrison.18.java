import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and its game state are held in static fields, so every drawing helper below reads and
 * writes shared state instead of taking parameters.
 */
public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener {
    // MIDlet instance reference
    private static AppTHQPrison instance;

    private static Object lock = new Object();

    private static byte[] buffer;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int frameCount;

    private static boolean running = true;
    private static int state;

    private static int counter;
    private static int[] counters = new int[72];

    private static int[] slotFlags = new int[54];
    private static int[] cells;
    private static int[] unitHealth;
    private static byte[] data;
    private static int actionArg;

    private static long timer;
    private static int countdown;

    private static final byte[] keyTable = new byte[54];

    private static byte[] paletteData;
    private static byte[] bufferFlags;
    private static StringBuffer textBuffer;

    private static int baseSpeed = 70;
    private static boolean dirty3;

    private static int stage = 1;
    private static int pendingValue;
    private static int pendingArg;
    private static String[] strings;
    private static int columns;
    private static int cellCount;
    private static int firstEnemy;
    private static int maxIndex;
    private static byte defaultCell;
    private static byte playerSide;
    private static byte activeSide;
    private static int pickCounter;
    private static boolean hasPending;
    private static int selectedInmate;
    private static int lastKey;
    private static int lastState;
    private static int lastMode;
    private static int scrollStart;
    private static int visibleCount;
    private static boolean scrollChanged;
    private static int shownInmate;
    private static boolean debugFlag;

    private static void wrapText(int index, int width, int lines) {
		// Reset scrolling when the menu changes
		if (lastMode != state) {
			scrollStart = 0;
			lastMode = state;
		}
	
		int index2 = getCurrentValue();
		if (index2 != lastState)
			scrollChanged = true;
	
		lastState = index2;
	
		int k = 0;
		int offset = index;
		// The menu's usable width is the low 16 bits of the mask for this menu type.
		int menuWidth = (int) getMask(index) & 0xFFFF;
		int currentSel = getCurrentValue();
		int boundary2 = getCurrentLimit();
	
		if (scrollChanged) {
			// Once the selection changes, the window may not start after the selected item, so the
			// selection is never scrolled off to the left.
			if (scrollStart > currentSel)
				scrollStart = currentSel;
		}
	
		int currentWidth = 0;
		visibleCount = 0;
	
		// Items are normally added until the next one would overflow. After a selection change,
		// adding goes on past the overflow until the selected item is included, and the loop below
		// trims the front.
		for (int currentPos = scrollStart; currentPos < boundary2; currentPos++) {
			int width2 = getSpriteId(offset, getLabel(currentPos), 0);
			if ((currentWidth + width2) > menuWidth) {
				if (!scrollChanged || (currentPos > currentSel)) {
					break;
				}
			}
	
			currentWidth += width2;
			visibleCount++;
		}
	
		// Drops items from the front until the row fits again, so the selected item stays at the
		// right edge.
		while (currentWidth > menuWidth) {
			currentWidth -= getSpriteId(offset, getLabel(scrollStart), 0);
			scrollStart++;
			visibleCount--;
		}
	
		// Grows the window backwards and forwards one item at a time while there is room, and
		// stops when neither side fits.
		for (boolean scrollOcc = true; ((currentWidth < menuWidth) && scrollOcc);) {
			scrollOcc = false;
			if (scrollStart > 0) {
				int width2 = getSpriteId(offset, getLabel(scrollStart - 1), 0);
				if ((currentWidth + width2) <= menuWidth) {
					currentWidth += width2;
					scrollStart--;
					visibleCount++;
					scrollOcc = true;
				}
			}
	
			if ((scrollStart + visibleCount) < boundary2) {
				int width2 = getSpriteId(offset, getLabel(scrollStart + visibleCount), 0);
				if ((currentWidth + width2) <= menuWidth) {
					currentWidth += width2;
					visibleCount++;
					scrollOcc = true;
				}
			}
		}
	
		// k is the unused width. For menu types 0 and 1 it centres the row and shifts the right
		// arrow.
		k = menuWidth - currentWidth;
		int headerY;
	
		if (index <= 1) {
			// The incoming lines argument is replaced here, so callers' values only matter for
			// menu types above 1.
			lines = 0 + k / 2;
			headerY = 0;
		} else {
			// For menu types 2 and 3, k is reused as the mask width modulo 17, and half of it
			// becomes the vertical offset.
			k = ((int) getMask(index) & 0xFFFF) % 17;
			headerY = k / 2;
		}
	
		// Packed x/y/w/h bounds per menu type
		long frameBounds;
		switch (index) {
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
		// Each drawPacked in this method is matched by a later popAndDraw; this one is closed by
		// the final popAndDraw after the item loop. Keep them paired when adding draws.
		drawPacked(frameBounds, width, lines);
	
		if (index > 1) {
			long barBounds;
			switch (index) {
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
			popAndDraw();
		}
	
		// Left Arrow Display
		if (scrollStart > 0) {
			long arrowBounds;
			switch (index) {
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
			showMessage(false, 1);
			popAndDraw();
		}
	
		// Right Arrow Display
		if ((scrollStart + visibleCount) < getCurrentLimit()) {
			long arrowBounds;
			switch (index) {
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
			if (index <= 1) {
				// Bounds pack four 16-bit fields from high to low. Only the second field is moved
				// left by the spare width k.
				arrowBounds = packRect((int) (arrowBounds >> 48) & 0xFFFF,
						((int) (arrowBounds >> 32) & 0xFFFF) + -k, (int) (arrowBounds >> 16) & 0xFFFF,
						(int) arrowBounds & 0xFFFF);
			}
	
			drawPacked(arrowBounds, 0, 0);
			showMessage(false, 4);
			popAndDraw();
		}
	
		int currentPosition = headerY;
		int boundary = scrollStart + visibleCount - 1;
	
		for (int currentPos = scrollStart; currentPos <= boundary; currentPos++) {
			boolean isSelected = currentPos == getCurrentValue();
			int currStart = currentPosition;
			String currentString = getLabel(currentPos);
	
			int itemProperties;
	
			switch (state) {
			case 70: {
				itemProperties = 2;
				break;
			}
			default: {
				// Slot value 30 marks a volume entry: its top nibble is 0x1 and its low bits carry
				// the current level.
				itemProperties = getSlotValue(currentPos) == 30 ? 0x10000000 | getVolumeLevel() : 0;
				break;
			}
			}
	
			boolean plural = checkWidth(offset, currentString, 0);
	
			long rect = getKeyCode(offset, plural);
			drawPacked(rect, 0, currStart);
			drawToolbar(offset, false);
	
			if (isSelected) {
				drawSelectionHighlight(0, 0);
			}
	
			long plusRect = getMaskValue(offset, plural);
			drawPacked(plusRect, 0, 0);
	
			int strLen = textWidth(0, currentString);
			int textXPos = (screenWidth / 2) - (strLen / 2);
	
			// Top nibble 0x2 selects a string by the low 12 bits, e.g. remainder 3 gives string
			// 222 + 3*4/2 = 228. Zero falls back to string 221.
			if ((itemProperties & 0xF0000000) == 536870912) {
				int remainder = itemProperties & 4095;
				String string1 = null;
	
				if (remainder != 0) {
					string1 = getCachedString(222 + (remainder * 4 / 2));
				} else {
					string1 = getCachedString(221);
				}
	
				textBuffer.setLength(0);
				textBuffer.append(getCachedString(219));
				replaceNumberedTokens(textBuffer, 0, currentString);
				replaceNumberedTokens(textBuffer, 1, string1);
	
				if (plural) {
					drawWrappedTextLines(graphics, 0, 0, screenWidth, screenHeight,
							textBuffer.toString(), 0, 0, 3, true);
				} else {
					drawText(0, textBuffer.toString(), screenWidth >> 1, screenHeight >> 1, 3);
				}
			} else if ((itemProperties & 0xF0000000) == 268435456) {
				// Only the low bit chooses between string 220 (set) and 221 (clear).
				int remainder = itemProperties & 1;
				textBuffer.setLength(0);
				textBuffer.append(getCachedString(219));
				String string1 = null;
	
				if (remainder == 0) {
					string1 = getCachedString(221);
				} else {
					string1 = getCachedString(220);
				}
	
				replaceNumberedTokens(textBuffer, 0, currentString);
				replaceNumberedTokens(textBuffer, 1, string1);
	
				if (plural) {
					drawWrappedTextLines(graphics, 0, 0, screenWidth, screenHeight,
							textBuffer.toString(), 0, 0, 3, true);
				} else {
					drawText(0, textBuffer.toString(), screenWidth >> 1, screenHeight >> 1, 3);
				}
			} else {
				if (plural) {
					drawWrappedTextLines(graphics, 0, 0, screenWidth, screenHeight,
							currentString, 0, 0, 3, true);
				} else {
					drawText(0, currentString, textXPos, screenHeight / 2, 6);
				}
			}
	
			popAndDraw();
			// itemProperties is 2 only in state 70, which adds the per-item selector overlay.
			if (itemProperties == 2) {
				int itemSlot = currentPos;
				int itemFlags = offset;
				long toolbarRect = 0L;
	
				switch (itemFlags) {
				case 1:
					if (plural) {
						toolbarRect = 7318607093825556L;
					} else {
						toolbarRect = 7318577029054484L;
					}
					break;
				case 2:
					if (plural) {
						toolbarRect = 4503857326522385L;
					} else {
						toolbarRect = 4503822966784017L;
					}
					break;
				case 3:
					if (plural) {
						toolbarRect = 4504046305083409L;
					} else {
						toolbarRect = 4504011945345041L;
					}
					break;
				}
				drawPacked(toolbarRect, 0, 0);
	
				int itemPos = findItemSlot(itemSlot);
				if (itemPos >= 0) {
					// No selector is drawn for the player's own side.
					if (itemPos != playerSide) {
						drawSelector(7, 6, itemPos, false);
					}
				}
	
				popAndDraw();
			}
	
			popAndDraw();
	
			currentPosition += getSpriteId(index, getLabel(currentPos), 0);
		}
		popAndDraw();
	}

    private static void drawPanel(boolean flag, boolean dialog) {
		Graphics g = graphics;
		if (flag) {
			if (dialog) {
				setDrawColor(2173992);
			} else {
				saveClip(g);
				setClipRect(g, 5, 5, screenWidth - 10, screenHeight - 10);
				// The +1 covers a partial last tile. For example, width 176 gives 166/19 = 8, so 9
				// tiles span 171 px, and the clip trims the excess.
				int xIt = 1 + (screenWidth - 10) / 19; // 19 width
				int yIt = 1 + (screenHeight - 10) / 34; // 34 height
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
		if ((screenWidth <= 10) || (screenHeight <= 7)) {
			return;
		}
	
		int linec = 5068115;
		g.setColor(linec);
		drawHorizontalLine(g, 2, 0, screenWidth - 4);
		drawHorizontalLine(g, 2, screenHeight - 1, screenWidth - 4);
		drawVerticalLine(g, 0, 2, screenHeight - 4);
		drawVerticalLine(g, screenWidth - 1, 2, screenHeight - 4);
	
		linec = 1448733;
		g.setColor(linec);
		drawRect(g, 1, 1, screenWidth - 3, screenHeight - 3);
	
		linec = 12310496;
		g.setColor(linec);
		drawRect(g, 2, 2, screenWidth - 5, screenHeight - 5);
	
		linec = 6718863;
		g.setColor(linec);
		drawRect(g, 3, 3, screenWidth - 7, screenHeight - 7);
	
		linec = 1052688;
		g.setColor(linec);
		drawRect(g, 4, 4, screenWidth - 9, screenHeight - 9);
	
		drawSprite(g, 47, 0, 0, 0);
		drawSprite(g, 47, screenWidth - 5, 0, 1);
		drawSprite(g, 47, screenWidth - 5, screenHeight - 5, 2);
		drawSprite(g, 47, 0, screenHeight - 5, 3);
	}

    private static void drawToolbar(int type, boolean force) {
		if (type == 0) {
			Graphics g = graphics;
			// Tiles are 46 px wide and alternate frames 1 and 2. The extra tile at 436 is
			// right-aligned to fill the gap the whole tiles leave.
			int iter = (screenWidth - 16) / 46;
			int y = ((screenHeight - 21) >> 1);
			saveClip(g);
			setClipRect(g, 8, 0, screenWidth - 16, screenHeight);
			for (int j = iter; --j >= 0;)
				drawSprite(g, 44, 8 + (j * 46), y, 1 + (j & 1));
			drawSprite(g, 44, screenWidth - 8 - 46, y, 1);
			restoreClip(g);
	
			// End caps are drawn after the clip is restored because they sit in the 8-px margins
			// the clip excludes.
			drawSprite(g, 45, 0, y, 0);
			drawSprite(g, 45, screenWidth - 8, y, 1);
		}
	}

    private static boolean selectEntry(long result, int frame, boolean use_origin, int dynamic_height, boolean has_data) {
		long a = result;
		int id = frame;
		int height = dynamic_height;
	
		drawPacked(a, height, 0);
	
		boolean flag = false;
		if (use_origin && (id == (getFrameCountSlot(lastKey, 0)))) {
			flag = true;
		}
	
		// The entry is highlighted only when it is the origin frame for the last key and carries
		// no data. Callers always get false back.
		showMessage(flag && !has_data, id);
		popAndDraw();
		return false;
	}

    private static void handleAction(int actionType, boolean showIndicator, boolean stop_music) {
		// Type 4 only sets a fill colour and type 5 draws nothing. Types 1 and 2 draw the plain
		// background, and type 3 draws the team background.
		if (actionType == 4) {
			setDrawColor(21);
			return;
		}
		if (actionType != 5) {
			if (actionType == 1 || actionType == 2) {
				drawBackground(graphics, true);
				return;
			}
			if (actionType == 3) {
				drawTeamBackground(activeSide == playerSide);
			}
		}
	}

    private static void drawMessage(String s, int flags, boolean force) {
		// A null string returns before anything is pushed, so no popAndDraw is left unmatched.
		if (s == null) {
			return;
		}
	
		Graphics g = graphics;
		drawPacked(11534368L, flags, 0);
	
		if (force) {
			for (int i = (1 + screenWidth / 23); --i >= 0;) {
				drawFrame(g, 42, i * 23, (screenHeight - 32 - 3) >> 1);
			}
	
			// On very short screens the strip frame leaves no bottom edge, so a line is drawn
			// instead.
			if (screenHeight < 31) {
				int lineColor = 8294807;
				g.setColor(lineColor);
				drawHorizontalLine(g, 0, screenHeight - 1, screenWidth - 1);
			}
		}
	
		popAndDraw();
	
		drawPacked(281479283081246L, flags, 0);
		String text = s;
		int tw = textWidth(0, text);
		int th = getFontHeight(0);
	
		if (((tw < screenWidth) && (th < screenHeight))) {
			measureText(0, text, 3);
		} else {
			int textWidth_ = textWidth(0, text);
			int lineHeight = getFontHeight(0);
	
			if (((textWidth_ < screenWidth) && (lineHeight < screenHeight))) {
				measureText(0, text, 3);
			} else {
				drawWrappedTextLines(graphics, 0, 0, screenWidth, screenHeight, text, 0, 0, 3, true);
			}
		}
	
		popAndDraw();
	}

    private static void drawDialog(String s, boolean has_image, long bounds) {
		if (debugFlag) {
		}
	
		int w = showTextWidth(124, 64, s, 0, 0);
		// Pending input or text at least 64 px tall goes to the popup instead. Nothing is drawn
		// when there is no active dialog.
		boolean multi = hasPending || ((w >= (255 - 191)));
		if (multi) {
			if (getActiveDialog() != null) {
				drawPopup(true, has_image, 23362603456462857L, true);
				return;
			}
			return;
		}
	
		int h = w;
		// Places the box 40% of the way down the free space, e.g. h = 40 gives (204 - 40) * 40 /
		// 100 = 65.
		int y = (((204 - h) * 40) / 100);
		long frame_width_height_packed = packRect(26, y, 124, h);
	
		int tw = (24) + w;
		// The outer frame extends 12 px on each side of the text rectangle: 148 = 124 + 24 wide
		// and w + 24 tall.
		long frame_pos = packRect(14, y + -12, 148, tw);
	
		Graphics g = graphics;
		drawFramedBox(frame_pos, 0, 0, false);
	
		long packed_bounds = frame_width_height_packed;
		drawPacked(packed_bounds, 0, 0);
	
		boolean isMulti2 = w <= getFontHeight(0) * 3;
	
		// Text up to three lines tall uses alignment flags 1|2, and taller text uses 4|2.
		drawWrappedTextLines(g, 0, 0, screenWidth, screenHeight, s, 0, 0, ((!isMulti2) ? 4 : 1) | 2, true);
		popAndDraw();
	}

    private static void openScreen(int window, int layout_mode) {
		if (!isInteractive()) {
			if (!isSelectionChanged()) {
				return;
			}
		}
	
		int flag = 0;
		handleAction(2, false, (1 & 1) == 1);
		wrapText(0, layout_mode, flag);
		drawLabels(graphics, true);
	}

    private static void showText(String s, int window, int start) {
		// Redraws only when interactive or after a selection change, to avoid repainting an
		// unchanged screen every frame.
		if (isInteractive() || isSelectionChanged()) {
			handleAction(window, false, (1 & 1) == 1);
			// The message is drawn before the menu here and after it in showLabel, so the later
			// one ends up on top where they overlap.
			drawMessage(s, start, true);
			wrapText(2, start, 0);
			drawLabels(graphics, true);
		}
	}

    private static void showLabel(String s, int start, int window, boolean redraw) {
		if (isInteractive() || isSelectionChanged()) {
			handleAction(2, false, (1 & 1) == 1);
			wrapText(2, window, 0);
			drawMessage(s, window, true);
			drawLabels(graphics, true);
		}
	}

    private static void drawItem(int index, boolean show, int usefulId) {
		// A negative id only draws the placeholder icon, and only if frame image 27 is loaded.
		if (usefulId < 0) {
			if (getFrameImage(27, 0) != null) {
				drawTranslatedIcon(index, 16, 45, 144, 43, false);
			}
			return;
		}
	
		int id;
	
		if (usefulId >= 0) {
			id = usefulId;
		} else {
			if (shownInmate < 0 || unitHealth[shownInmate] < 0) {
				if (show) {
					int r = randomMod(cellCount);
					for (int i = cellCount; --i >= 0;) {
						int idx = (r + i) % cellCount;
						if (unitHealth[idx] >= 0) {
							shownInmate = idx;
							break;
						}
					}
				} else {
					resetUnits();
					if (randomMod(100) < 60) {
						shownInmate = createRandomUnit(0 + randomMod(3), 1);
					} else {
						shownInmate = chooseSlot(defaultCell, 0, 0);
					}
	
					if (shownInmate >= firstEnemy && shownInmate <= maxIndex) {
						queueUnitEvent(shownInmate, 1024, randomMod(100) < 20, false);
					}
	
					pickCounter = 1;
				}
			}
			id = shownInmate;
		}
	
		if (id < 0) {
			return;
		}
	
		drawInmate(graphics, id, unitHealth[id], index + (91 - 3), 70 + 11, false, false, false);
	}

    private static void showNotice(String s, int window_index, boolean clear) {
		if (!isInteractive()) {
			return;
		}
	
		handleAction(window_index, false, (1 & 1) == 1);
	
		drawMessage(s, 0, true);
	
		drawDialog(MessageBox.getText(), false, -1L);
	
		drawLabels(graphics, true);
	}

    private static void showPairWithTimer(String s1, String s2, int window_index, long duration, boolean clear) {
		if (!isInteractive()) {
			return;
		}
	
		handleAction(2, false, (1 & 1) == 1);
	
		drawMessage(s1, 0, true);
	
		drawDialog(s2, false, duration);
	
		drawLabels(graphics, true);
	}

    private static void showPair(String s1, String s2, long bounds, boolean clear) {
		if (!isInteractive()) {
			return;
		}
	
		drawTeamBackground(activeSide == playerSide);
	
		drawMessage(s1, 0, true);
	
		drawDialog(s2, false, bounds);
	
		drawLabels(graphics, true);
	}

    private static void drawComparison(String s1, String s2, byte side) {
		long bounds = drawHudMessageBox(true, true, s1, s2, true, side, false, false, false, true, 0, 0, true, false);
		drawPacked(4503771435499658L, 0, 0);
	
		int x = unpackX(bounds);
		int y = unpackY(bounds);
		int w = unpackWidth(bounds);
	
		pushClip(x, y, w, (int) bounds & 0xFFFF);
		drawInmate(graphics, selectedInmate, unitHealth[selectedInmate], screenWidth >> 1, getLayoutValue(6), false, false, true);
	
		popAndDraw();
		// Two pops close the bar rectangle from 676 and the clip from 682.
		popAndDraw();
	}

    private static void drawInfo(int index, boolean show) {
		if (isInteractive()) {
			setDrawColor(21);
		}
	
		Graphics g = graphics;
	
		String isTip = null;
		if (index >= 0) {
			isTip = getCachedString(index);
		}
	
		int hfo = getFontHeight(0);
	
		int cx = screenWidth >> 1;
		// The art is anchored 35% of the way down the screen.
		int sy = ((35 * screenHeight) / 100);
	
		Image asset = getFrameImage(39, 0);
		if (asset != null) {
			drawFrame(g, 39, cx, sy);
		}
	
		int aoff = 0;
		int maxBound = screenHeight / 10;
		int ty = (45 * maxBound) / 100 + sy;
	
		if (getFrameImage(40, 0) != null) {
			// The bobbing band is 172% of the font height, e.g. a 16-px font gives 27.
			maxBound = 172 * hfo / 100;
			aoff = sinScaled(columns << 7, measureBar(1, maxBound >> 5));
			ty = (45 * maxBound) / 100 + sy;
			drawFrame(g, 40, cx, ty + aoff);
		}
	
		if (asset != null) {
	
			g.setColor(0xFFFFFF);
	
			int lx = cx - 28;
			int ly = sy + 5;
			int rx = cx - 17;
			int ry = sy + 10;
	
			saveClip(g);
			// Clip window cycles across the dots as the counter advances
			int phase = columns << 1;
			int span = rx - lx + 6;
			// The 6-px clip window moves left 2 px per step of columns and wraps every 17 px. For
			// example, columns 0 gives lx + 11 and columns 1 gives lx + 9.
			setClipRect(g, lx - 6 + (span - phase % span), ly, 6, 25);
			drawDots(g, lx, ly, rx, ry);
			restoreClip(g);
		}
	
		// Subtracting aoff keeps the caption still while the frame above it bobs.
		int ty2 = ty + (-aoff) + (maxBound >> 1) + (hfo >> 1);
	
		if (getFontHeight(0) == getFontHeight(0)) {
			ty2 += (getFontHeight(0)) >> 1;
		}
	
		if (isTip != null) {
			drawTextString(0, g, isTip, cx, ty2, 3);
		}
		markDirty(true);
	}

}
