import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// This part draws cards and cell sprites, places cells and branches on the board,
// and manages card and item state.
public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener {
    private static final int BOARD_SIZE = 10;

    private static int frameDelay = 70;
    private static Object syncLock = new Object();
    private static byte[] dataBuffer;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int[] spriteOffsets = new int[72];
    private static int[] tileTable = new int[54];
    private static boolean soundEnabled = true;
    private static boolean vibraEnabled = true;
    private static Object sharedState;
    private static String[] stringTable = new String[317];
    private static int keyState;
    private static int lastKeyState;
    private static int[] keyMap;
    private static byte[][] resourceData;
    private static int animFrame;
    private static long lastTick;
    private static int waitCounter;
    private static byte[][] imageData;
    private static byte[][] maskData;
    private static short[] frameInfo;
    private static byte[] paletteData;
    private static byte[] headerData;
    private static int imageCount;
    private static int stateCounter;
    private static GameContainer container;
    private static StringBuffer textBuffer;
    private static int focusIndex;
    private static boolean cardPending;
    private static boolean cardLocked;
    private static byte actionMode;
    private static byte[] itemCol;
    private static byte[] itemRow;
    private static byte[] cardSlot;
    private static byte[] cardIds;
    private static int[] cardWeights;
    private static int[] cardRects;
    private static byte[] cellMoves;
    private static int activeSlot;
    private static byte cursorKind;
    private static int prevCursorSide;
    private static int cursorLevel;
    private static int leftTarget;
    private static int rightTarget;
    private static String pageLabel;
    private static byte[] menuChoices;
    private static int handOffsetX;
    private static int handOffsetY;
    private static byte[][] actionState;
    private static byte[][] cellOwners;
    private static byte[][] cellLevels;
    private static byte[][] cellStates;
    private static byte[][] cellLinks;
    private static int[][] cellX;
    private static int[][] cellY;
    private static int[][] cellFlags;
    private static int freeCount;
    private static byte defaultCell;
    private static byte playerSide;
    private static byte[] idList;
    private static byte[] itemSlots;
    private static String[] itemLabels;
    private static byte activeSide;
    private static int difficulty;
    private static int chosenOutcome;
    private static int iconId;
    private static int iconFrame;
    private static int tileWidth;
    private static int tileHeight;
    /**
     * Several helpers return results through cursorX3 and cursorY2. The placement code reads them
     * right after setIsoOrigin or the offset helpers, so any call in between overwrites them.
     */
    private static int cursorX3;
    private static int cursorY2;
    private static int nextEventTime;
    private static boolean eventPending;

    /**
     * Draws up to five icons for the moves stored from cellMoves[color] onward, where negative
     * entries are empty. Moves absent from the selection's own list start a screen away and slide
     * into place over 400 ms after nextEventTime. Repaints are requested until then.
     */
    private static void drawCard(Graphics graphics, int x, int y, boolean front, boolean shown, int slot, int color, int selection, boolean raised) {
        int elapsed = container.getTime() - nextEventTime;
        // Set when one of the card's moves is rejected for the current selection
        boolean missing = false;
        // If computeGrid rejects any move for the selection, every icon is nudged one pixel
        // between 400 and 500 ms.
        if (selection >= 0) {
            for (int n = 5; --n >= 0;) {
                byte move;
                if ((move = cellMoves[color + n]) >= 0 && !computeGrid(selection, move)) {
                    missing = true;
                    break;
                }
            }
        }
        for (int n = 5; --n >= 0;) {
            byte move;
            // Shown cards skip moves 4 to 9.
            if ((move = cellMoves[color + n]) >= 0 && (!shown || move < 4 || move > 9)) {
                boolean matched = false;
                if (selection >= 0) {
                    for (int k = 5; --k >= 0;) {
                        byte other;
                        if ((other = cellMoves[selection + k]) >= 0 && other == move) {
                            matched = true;
                            break;
                        }
                    }
                } else {
                    matched = true;
                }
                // Moves fall into bands 0-10, 11-19, 20-26 and 27 up, and the frame is the offset
                // within the band. Example: move 23 drawn front uses sprite 91, frame 3 + 7 = 10.
                int base = move < 11 ? 0 : move < 20 ? 11 : move < 27 ? 20 : 27;
                iconId = 0;
                iconFrame = move - base;
                if (move <= 3) {
                    iconId = 95;
                    iconFrame = move;
                    if (front) {
                        iconFrame += 4;
                    }
                } else if (move == 4) {
                    iconId = 96;
                } else if (move == 5) {
                    iconId = 96;
                    iconFrame = 1;
                } else if (move == 6) {
                    iconId = 28;
                } else if (move == 7) {
                    iconId = 29;
                } else if (move == 8) {
                    iconId = 30;
                } else if (move == 9) {
                    iconId = 93;
                } else if (move == 10) {
                    iconId = 94;
                    iconFrame = front ? 1 : 0;
                } else if (move < 20) {
                    iconId = 90;
                    iconFrame = move - base;
                } else if (move < 27) {
                    iconId = 91;
                    iconFrame = move - base;
                    if (front) {
                        iconFrame += 7;
                    }
                } else {
                    iconId = 92;
                }
                int id = iconId;
                int frame = iconFrame;
                if (id >= 0) {
                    int frameWidth = getFrameWidth(id);
                    int frameHeight = getFrameHeight(id);
                    cursorX3 = 0;
                    cursorY2 = 0;
                    if (shown) {
                        if (id == 91) {
                            if (front) {
                                // Offsets are percentages of the frame size, truncated toward
                                // zero. Example: frameHeight 40 gives -40 * 47 / 100 = -18.
                                cursorX3 = -frameHeight * 47 / 100;
                            } else {
                                cursorX3 = -frameHeight * 20 / 100;
                            }
                            cursorY2 = -frameHeight * 77 / 100;
                        } else if (id == 90) {
                            cursorX3 = -frameWidth * 68 / 100;
                            cursorY2 = -frameHeight * 74 / 100;
                        } else if (id == 92) {
                            cursorX3 = -frameWidth * 45 / 100;
                            cursorY2 = -frameHeight * 70 / 100;
                        } else if (id == 94) {
                            cursorX3 = front ? 0 : -frameWidth * 10 / 100;
                            cursorY2 = frameHeight * 80 / 100;
                        }
                    } else if (id == 90) {
                        cursorX3 = -frameWidth * 10 / 100;
                        cursorY2 = 0;
                    } else if (id == 92) {
                        cursorX3 = frameWidth * 10 / 100;
                        cursorY2 = -frameHeight * 5 / 100;
                    }
                }
                int targetX = x + cursorX3;
                int targetY = y + cursorY2;
                if (!shown) {
                    // Moves below 11 center on sprite 95's frame, so the small icons share one
                    // anchor.
                    int sizeIcon = move < 11 ? 95 : id;
                    targetX -= getFrameWidth(sizeIcon) >> 1;
                    targetY -= getFrameHeight(sizeIcon) >> 1;
                }
                if (!shown && id != 92 && id != 90) {
                    int rect = move << 2;
                    int top = cardRects[rect];
                    int bottom = cardRects[rect + 1];
                    int left = cardRects[rect + 2];
                    int right = cardRects[rect + 3];
                    computeCursor(id, left, right, top, bottom, 0, screenWidth - 1, 0, screenHeight - 1, false);
                    int shiftX = 0;
                    int shiftY = 0;
                    int spanX = right - left;
                    int spanY = bottom - top;
                    // The slide box is 60% of the screen, capped at 60 pixels.
                    int boxWidth = minInt(screenWidth * 60 / 100, 60);
                    int boxHeight = minInt(screenHeight * 60 / 100, 60);
                    // Alignment bits: 4 left, 8 right, 16 up, 32 down
                    int align = 3;
                    if (move == 20) {
                        align = 32;
                    } else if (move == 21 || move == 22) {
                        align = 3;
                    } else if (move == 23) {
                        align = 4;
                    } else if (move >= 24 && move <= 26) {
                        align = 20;
                    } else if (move < 0 || move > 3) {
                        if (move >= 4 && move <= 5) {
                            align = 40;
                        } else if (move >= 6 && move <= 8) {
                            align = 32;
                        } else if (move == 9) {
                            align = 20;
                        } else if (move == 10) {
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
                    if ((align & 4) != 0) {
                        shiftX = -maxInt(0, (boxWidth >> 1) - (spanX >> 1));
                    } else if ((align & 8) != 0) {
                        shiftX = maxInt(0, (boxWidth >> 1) - (spanX >> 1));
                    }
                    if ((align & 16) != 0) {
                        shiftY = -maxInt(0, (boxHeight >> 1) - (spanY >> 1));
                    } else if ((align & 32) != 0) {
                        shiftY = maxInt(0, (boxHeight >> 1) - (spanY >> 1));
                    }
                    // The target here is cursorX3 and cursorY2 as they stand after computeCursor,
                    // plus the shift. x and y are not added.
                    targetX = cursorX3 + shiftX;
                    targetY = cursorY2 + shiftY;
                }
                if (raised) {
                    targetY -= 2;
                }
                int startX = targetX;
                int startY = targetY;
                // Off-screen corner the card slides in from
                switch (move) {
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
                        cursorX3 = -screenWidth;
                        cursorY2 = -screenHeight;
                        break;
                    case 4:
                    case 5:
                    case 9:
                    case 15:
                    case 25:
                    case 30:
                    case 33:
                        cursorX3 = screenWidth;
                        cursorY2 = -screenHeight;
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 19:
                    case 23:
                    case 32:
                        cursorX3 = -screenWidth;
                        cursorY2 = screenHeight;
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
                        cursorX3 = screenWidth;
                        cursorY2 = screenHeight;
                        break;
                    default:
                        break;
                }
                // Only unmatched icons start at the corner offset. Matched ones start at their
                // target, so their slide has zero length.
                if (!matched) {
                    startX += cursorX3;
                    startY += cursorY2;
                }
                int drawX = computeCurveC(startX, targetX, elapsed, 400);
                int drawY = computeCurveC(startY, targetY, elapsed, 400);
                if (missing && elapsed > 400 && elapsed < 500) {
                    // cursorY2 still holds the corner offset, so the nudge points toward that
                    // corner's vertical side. For moves outside the switch it keeps the earlier
                    // layout offset.
                    drawY += signum(cursorY2);
                    requestRepaint(true);
                }
                drawSprite(graphics, id, drawX, drawY, frame);
                if (elapsed <= 400) {
                    requestRepaint(true);
                }
            }
        }
    }

    private static void drawHud(boolean shop, boolean drawHands, boolean drawSeeds, boolean showHoverPanel, boolean updateHandOffset) {
        evaluateCell(activeSide, activeSlot);
        boolean hasLeft = leftTarget >= 0;
        boolean hasRight = rightTarget >= 0;
        // Example: cursorKind 2 and level 3 give string 277.
        String title = getCachedString((cursorKind - 1) * 10 + cursorLevel + 264);
        String caption = getCachedString(160);
        long box = drawMessageBox(true, true, caption, title, true, (byte) 1, hasLeft, hasRight, false, true, 0, 0, showHoverPanel, updateHandOffset);
        drawPacked(4503771435499658L, 0, 0);
        int boxType = unpackType(box);
        int boxHigh = unpackHigh(box);
        int boxMid = unpackMid(box);
        // The last argument is the low 16 bits of the packed box.
        drawAt(boxType, boxHigh, boxMid, (int) box & 0xffff);
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        drawCell(graphics, centerX, centerY, false, false, activeSlot, cursorKind, cursorLevel, prevCursorSide, 0, 0, 0, true);
        String result = null;
        if (chosenOutcome == 188) {
            result = getCachedString(149);
        } else if (chosenOutcome == 187) {
            result = getCachedString(150);
        }
        if (result != null) {
            drawCenteredText(centerX, centerY, result);
            drawTextString(0, graphics, result, centerX, centerY, 3);
        }
        // Three tabs 15 pixels apart sit at center - 22, center - 7 and center + 8.
        int tabX = (screenWidth >> 1) - 22;
        // This is 80% of the height but at least 16 pixels above the bottom. At height 208 it
        // gives min(166, 192) = 166.
        int tabY = minInt(screenHeight * 80 / 100, screenHeight - 16);
        for (int n = 0; n < 3; n++) {
            byte choice = menuChoices[n];
            // A negative choice draws the empty tab sprite 87.
            if (choice >= 0) {
                drawSprite(graphics, 86, tabX, tabY, choice);
            } else {
                drawSprite(graphics, 87, tabX, tabY, 0);
            }
            tabX += 15;
        }
        int fontHeight = getFontHeight(0);
        drawTextString(0, graphics, pageLabel, screenWidth >> 1, fontHeight << 1, 17);
        popAndDraw();
        popAndDraw();
    }

    private static void drawUnit(Graphics g, boolean upgraded, boolean full, int maxHunger, int energy, int flags, int hunger, int id) {
        int target = cellX[maxHunger][energy];
        int depth = cellY[maxHunger][energy];
        if (actionState[maxHunger][energy] == 2) {
            // Cells in state 2 shift by the hand offset. X is mirrored when upgraded, matching the
            // sign placeLine uses.
            target -= handOffsetX * (upgraded ? -1 : 1);
            depth -= handOffsetY;
        }
        drawCell(g, target, depth, upgraded, true, energy, actionState[activeSide][energy], evaluateCell(maxHunger, energy), -1, 0, 46, 10, false);
    }

    private static void drawUnitOffset(Graphics g, int targetX, int targetY, boolean upgraded, boolean full, int hunger, int id, int flags, int maxHunger, int style) {
        drawCell(g, targetX, targetY, upgraded, true, id, actionState[activeSide][id], evaluateCell(hunger, id), -1, flags, maxHunger, style, false);
    }

    private static void showMessage(String s0) {
        drawHud(true, true, false, true, false);
        showMessage2(s0);
    }

    private static void clearCells(int side) {
        // Empties all ten cells of a side. -1 in actionState marks a cell with no kind.
        for (int cell = BOARD_SIZE; --cell >= 0;) {
            actionState[side][cell] = -1;
            cellOwners[side][cell] = 0;
            cellLevels[side][cell] = 0;
            cellStates[side][cell] = 0;
            cellLinks[side][cell] = 0;
            cellX[side][cell] = 0;
            cellY[side][cell] = 0;
            cellFlags[side][cell] = 0;
        }
    }

    private static void updateSelection() {
        if (actionMode == 2) {
            int slot = focusIndex;
            if (slot >= 0) {
                final int t3 = cardIds[slot];
                resetRow(t3);
                cardPending = true;
                cardLocked = false;
            }
            return;
        }
        if (actionMode == 1) {
            int slot = focusIndex;
            if (slot >= 0) {
                // Cell 0 refreshes only when computeSlotIndex exceeds 1. Cells 5 to 8 refresh only
                // for a weight under 100.
                byte weight = percentOf(cardWeights, slot);
                final int t3 = cardIds[slot];
                resetRow(t3);
                if (computeSlotIndex() > 1) {
                    refreshCardZero(false);
                }
                refreshCellsFirst(false, false);
                if (weight < 100) {
                    refreshCellsSecond(false, false);
                }
                cardPending = false;
                cardLocked = true;
            }
            return;
        }
        // Any mode other than 1 and 2 resets all cards.
        resetCards();
    }

    // Searches rings of growing distance around the target for a reachable free cell
    private static void findCellNear(int slot, int targetX, int targetY, int x0, int x1, int y0, int y1, boolean b7) {
        // Bounds are clamped to columns and rows 0..8.
        int minX = clampInt(x0, 0, 8);
        int maxX = clampInt(x1, 0, 8);
        int minY = clampInt(y0, 0, 8);
        int maxY = clampInt(y1, 0, 8);
        // -128 in both means no cell was found.
        cursorX3 = -128;
        cursorY2 = -128;
        byte b3 = cardIds[slot];
        // Each ring scans the full square of side 2 * dist + 1, columns left to right and rows
        // from high to low, so inner cells are checked again. Example: dist 1 around (4,4) covers
        // 3..5 by 3..5. The first cell where isCellFree returns false and findPath gives 1 wins.
        for (int dist = 0; dist < 4; dist++) {
            for (int ox = targetX - dist; ox <= targetX + dist; ox++) {
                for (int oy = targetY + dist; oy >= targetY - dist; oy--) {
                    if (ox >= minX && ox <= maxX && oy >= minY && oy <= maxY
                            && !isCellFree(b3, ox, oy, slot, false)
                            && findPath(slot, ox, oy, false) == 1) {
                        cursorX3 = ox;
                        cursorY2 = oy;
                        return;
                    }
                }
            }
        }
    }

    private static boolean hasCellFlag(int side, int col, int slot) {
        return isBitSet(cellFlags[side], col, slot);
    }

    private static void setCellFlag(int side, int col, int slot, boolean b7) {
        setBitTracked(cellFlags[side], col, slot, b7, false, null, 0);
    }

    private static void resetCards() {
        final int t3 = activeSide;
        resetRow(t3);
        refreshCardZero(true);
        refreshCellsFirst(true, true);
        refreshCellsSecond(true, true);
        cardPending = true;
        cardLocked = false;
    }

    private static void resetRow(int row) {
        for (int col = BOARD_SIZE; --col >= 0;) {
            setCellFlag(row, col, 1, false);
        }
    }

    private static final void refreshCell(int slot, boolean b1, boolean b2) {
        byte side = activeSide;
        byte b7 = actionState[side][slot];
        byte col = cellOwners[side][slot];
        byte row = cellLevels[side][slot];
        int active = focusIndex;
        // When not forced, a slot that already holds the focused card at the same column and row
        // is left as it is.
        if (!b1 && active >= 0 && cardSlot[active] == slot && itemCol[active] == col && itemRow[active] == row) {
            return;
        }
        if (!b1 && active >= 0 && isUnitAt(active, col, row)) {
            return;
        }
        // By operator precedence this reads as (b7 != 1 and (not forced or b7 outside 2..4)) or
        // (no nearby unit and a negative packed value). Either half sets flag bit 1.
        if (b7 != 1 && (!b1 || b7 < 2 || b7 > 4) || !hasNearbyUnit(side, col, row, -1) && readPackedValue(side, (int) col, (int) row) < 0) {
            // A state of -128 keeps its flag unchanged unless b2 forces the update.
            if (!b2 && cellStates[side][slot] == -128) {
                return;
            }
            setCellFlag(side, slot, 1, true);
        }
    }

    private static final void placeCell(int main, int row, byte kind, int x, int y, byte ox, byte oy, boolean sub) {
        actionState[main][row] = kind;
        cellX[main][row] = x;
        cellY[main][row] = y;
        cellOwners[main][row] = ox;
        cellLevels[main][row] = oy;
        cellFlags[main][row] = 0;
        // The link is reset to -1 here, so placeBranch and placeStem must store the new unit in
        // cellLinks only after calling placeCell.
        cellLinks[main][row] = -1;
        cellStates[main][row] = 0;
        byte link;
        if ((link = cellLinks[main][row]) >= 0) {
            clearUnit(link);
        }
        setCellFlag(main, row, 2, sub);
    }

    private static void refreshCellsFirst(boolean b0, boolean b1) {
        refreshCell(1, b0, b1);
        refreshCell(2, b0, b1);
        refreshCell(3, b0, b1);
        refreshCell(4, b0, b1);
    }

    /**
     * Slot 2 places a horizontal line, 3 a branch and 4 a stem, anchored at column 1, row 6 in
     * cell 5. Other values do nothing.
     */
    private static void placeSide(byte role, byte slot, boolean aiSide) {
        if (slot == 2) {
            placeLine(role, (byte) 1, (byte) 6, (byte) 5, true, aiSide);
            return;
        }
        if (slot == 3) {
            placeBranch(role, (byte) 1, (byte) 6, (byte) 5, aiSide);
            return;
        }
        if (slot == 4) {
            placeStem(role, 1, 6, (byte) 5, aiSide);
        }
    }

    /**
     * This mirrors placeSide with a vertical line, anchored at column 6, row 1 in cell 6.
     */
    private static void placeSideByCount(byte col, int row, boolean playerSide) {
        if (row == 2) {
            placeLine(col, (byte) 6, (byte) 1, (byte) 6, false, playerSide);
            return;
        }
        if (row == 3) {
            placeBranch(col, (byte) 6, (byte) 1, (byte) 6, playerSide);
            return;
        }
        if (row == 4) {
            placeStem(col, 6, 1, (byte) 6, playerSide);
        }
    }

    /**
     * With blue set, places a kind-3 cell 15% of a tile right and 22% up from the iso origin, plus
     * a unit at (col + 2, row + 1). Otherwise it drops the unit linked to activeSlot. Either way
     * it marks five cells around the anchor. Example: col 1, row 6 gives anchor (3,7) and marks
     * (2,8), (2,7), (2,6), (2,5) and (3,6).
     */
    private static void placeBranch(byte side, byte col, byte row, byte kind, boolean blue) {
        byte anchorCol;
        byte anchorRow;
        if (blue) {
            setIsoOrigin(col, row);
            int x = cursorX3;
            int y = cursorY2;
            placeCell(side, kind, (byte) 3, x + tileWidth * 15 / 100, y - tileHeight * 22 / 100, col, row, true);
            anchorCol = (byte) (col + 2);
            anchorRow = (byte) (row + 1);
            int offset = allocUnit(side, (byte) 2, (int) anchorCol, (int) anchorRow, 1);
            // This is set after placeCell, which resets cellLinks to -1. The link runs both ways:
            // from the cell to the unit, and from cardSlot back to the cell.
            cellLinks[side][kind] = (byte) offset;
            cardSlot[offset] = kind;
        } else {
            // This clears the link of activeSlot on activeSide, not the one for the kind slot.
            clearPending(activeSlot);
            anchorCol = (byte) (col + 2);
            anchorRow = (byte) (row + 1);
        }
        markCell(side, anchorCol - 1, anchorRow + 1, blue, false);
        markCell(side, anchorCol - 1, anchorRow, blue, false);
        markCell(side, anchorCol - 1, anchorRow - 1, blue, false);
        markCell(side, anchorCol - 1, anchorRow - 2, blue, true);
        markCell(side, anchorCol, anchorRow - 1, blue, true);
    }

    /**
     * A horizontal line marks (x - 1, y) and (x - 1, y + 1). A vertical one marks (x, y - 1) and
     * (x + 1, y - 1).
     */
    private static void placeLine(byte side, byte x, byte y, byte slot, boolean horizontal, boolean place) {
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
            placeCell(side, slot, (byte) 2, cursorX3 + handOffsetX * (horizontal ? 1 : -1), cursorY2 + handOffsetY, x, y, false);
        }
    }

    private static void placeStem(byte side, int col, int row, byte slot, boolean place) {
        if (place) {
            setIsoOrigin(col, row);
            // Example: tileWidth 32 and tileHeight 16 put the cell 9 pixels left of and 2 pixels
            // above the origin.
            placeCell(side, slot, (byte) 4, cursorX3 - tileWidth * 30 / 100, cursorY2 - (tileHeight >> 3), (byte) col, (byte) row, false);
            // The unit and the marked cells sit one row below the stem.
            row++;
            int unit = allocUnit(side, (byte) 3, col, row, 0);
            cellLinks[side][slot] = (byte) unit;
            cardSlot[unit] = slot;
        } else {
            clearPending(activeSlot);
            row++;
        }
        markCell(side, col, row, place, false);
        markCell(side, col - 1, row, place, false);
        markCell(side, col + 1, row, place, false);
        markCell(side, col + 1, row - 1, place, true);
    }

    private static void clearPending(int n) {
        byte link;
        if ((link = cellLinks[activeSide][n]) >= 0) {
            clearUnit(link);
        }
    }

    private static void refreshCellsSecond(boolean b0, boolean b1) {
        refreshCell(5, b0, b1);
        refreshCell(6, b0, b1);
        refreshCell(7, b0, b1);
        refreshCell(8, b0, b1);
    }

    private static void refreshCardZero(boolean b) {
        // Cell 0 takes part only above difficulty 0, and always with b2 set.
        if (difficulty > 0) {
            refreshCell(0, b, true);
        }
    }

    /**
     * Maps dir 1..9 to a step in cursorX3 and cursorY2: 1-3 along X, 4-6 along Y, 7-9 along both.
     * Example: dir 8 gives (2,1). Any other value gives (0,0).
     */
    private static void setDirection(int dir) {
        int dx = 0;
        int dy = 0;
        switch (dir) {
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
        cursorX3 = dx;
        cursorY2 = dy;
    }

    private static byte cardColor(byte id) {
        switch (id) {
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
                // Any id not listed maps to 5.
                return 5;
        }
    }

    private static int scaledValue(int value) {
        return readPackedValue(10, value + 0, 0);
    }

    /**
     * Returns the matchCount-th usable slot, counting down from freeCount - 1, or -1 when there
     * are fewer. A slot is usable when itemSlots is non-negative and it is not defaultCell.
     * playerSide is also skipped while a selection exists. Example: matchCount 0 gives the highest
     * usable index.
     */
    private static int findItemSlot(int matchCount) {
        int cnt = matchCount;
        boolean empty = !hasSelection();
        for (int n = freeCount; --n >= 0;) {
            if (itemSlots[n] >= 0 && n != defaultCell && (empty || n != playerSide)) {
                if (cnt == 0) {
                    return n;
                }
                cnt--;
            }
        }
        return -1;
    }

    private static void refreshItemLabels() {
        for (int n = freeCount; --n >= 0;) {
            // Only entries with a non-negative id get a new label. Others keep their old one.
            if (idList[n] >= 0) {
                itemLabels[n] = buildItemLabel(n);
            }
        }
    }

    private static String buildItemLabel(int n) {
        byte option = idList[n];
        textBuffer.setLength(0);
        switch (option) {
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
        byte kind = idList[n];
        byte count = 0;
        // The count covers same-kind entries from the top index down to n. The highest-indexed one
        // gets no number and lower ones get 2, 3 and so on. Example: with equal kinds at indices 3
        // and 0, index 3 gets no suffix and index 0 gets " 2".
        for (int cellCount = freeCount; --cellCount >= 0;) {
            if (idList[cellCount] == kind) {
                count++;
            }
            if (cellCount == n) {
                break;
            }
        }
        if (count > 1) {
            textBuffer.append(" ");
            textBuffer.append(intToString(count));
        }
        return textBuffer.toString();
    }
}
