import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener {

    private static int baseSpeed = 70;
    private static AppTHQPrison instance;
    private static Object lock = new Object();
    private static byte[] buffer;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int cameraX2;
    private static Object[] slots2 = new Object[54];
    private static final byte[] keyTable = new byte[54];
    private static boolean running2 = true;
    private static byte[] data;
    private static int actionArg;
    private static int countdown;
    private static int[] cells;
    private static boolean paused2;
    private static long pendingStamp;
    private static boolean dirty2;
    private static byte[][] frameTable;
    private static final Slot[] slots;
    private static int adlerA;
    private static int adlerB;
    private static int comboCount;
    private static int menuCursor;
    private static String[] labels;
    private static int state;
    private static String bangText;
    private static int[] homeX;
    private static int[] homeY;
    private static int[] detailH;
    private static int currentTick;
    private static int cellStepX;
    private static int cellStepY;
    private static int colStepX;
    private static int colStepY;
    private static int barWidth;
    private static int barHeight;
    private static int stepY;
    private static int stepX;
    private static int panelWidth2;
    private static int panelHeight2;
    private static int minY;
    private static int maxX;
    private static int highlightU;
    private static int highlightV;
    private static int bottomEdge;
    private static int markerV;
    private static int cursorX3;
    private static int cursorY2;
    private static int lastState;
    private static String moreGamesTitle;
    private static String closeParenText;
    private static boolean assetsLoaded;

    private static void drawBar(Graphics g, int index, int x, int y, byte level, int delay, int style) {
        int barX = x - 3;
        int barY = y - 34;
        // Without flag 8 the bar blinks only at exactly 100. With flag 8 it blinks while no more
        // than delay ticks have passed since detailH[index]. Because level is a byte, it never
        // exceeds 127.
        boolean blink = (!hasFlag2(index, 8) && level == 100) || (hasFlag2(index, 8) && currentTick - detailH[index] <= delay);
        // A full bar that is not blinking uses frame 1 and skips the gauge.
        if (!blink && level >= 100) {
            drawSprite(g, 60, barX, barY, 1);
            return;
        }

        drawSprite(g, 60, barX, barY, 0);
        // The blink phase advances 32 per tick modulo 256, so it repeats every 8 ticks.
        drawGauge(g, level, style, blink ? sinScaled((currentTick << 5) % 256, 255) : 255, barX + 1, barY + 1, 4, 1);
    }

    private static void drawArrows(Graphics g, int xPos, int yPos, int xDir, boolean flip) {
        int x = xPos;
        int y = yPos;

        int flipModifier = flip ? -1 : 1;

        for (int i = 0; i <= 4; i++) {
            int xImgIndex = i << 1;
            // Flipped arrows use even frames and unflipped arrows use odd frames. Five arrows are
            // spaced by stepX and stepY, with x mirrored when flipped.
            xImgIndex += !flip ? 1 : 0;

            int img = 37;
            drawSprite(g, img, x + (i * stepX * flipModifier), y + (i * stepY), xImgIndex);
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
        int endX = 0 + (panelWidth2 * (flip ? -1 : 1));
        int endY = 0 + panelHeight2;

        if (flat == 0) {
            // Each y is half its absolute x, so edges run at a 2:1 slope.
            int ay = absValue(ax) >> 1;
            int by = absValue(bx) >> 1;
            int cy = absValue(cx) >> 1;
            int dy = absValue(-dx) >> 1;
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

        drawFrame(g, 0, endX, 0 - height + 1, endY - height);

        if (flat != 0) {
            drawFrame(g, 0, endX, -6, endY - 6);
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
        setClipRect(g, clipX, -screenHeight, absValue(clipA - clipB), screenHeight << 1);
        // Edge lines are raised 6 pixels above the given y values.
        drawFrame(g, x1, x2, y1 - 6, y2 - 6);
    }

    /**
     * Draws a line three times, each pass one pixel lower and in another
     * shade, which gives it a bevelled look.
     */
    private static void drawFrame(Graphics g, int x1, int x2, int y1, int y2) {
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
    private static void drawDots(Graphics g, int offsetX, int offsetY, int hR, int vR, int img) {
        int max = hR * vR;
        for (int i = 0; i < max; i++) {
            drawImage(g, img >= 0 ? img : 28, offsetX + (cellStepX * (i % hR)) + (colStepX * (i / vR)), offsetY + (cellStepY * (i % hR)) + (colStepY * (i / vR)));
        }
    }

    private static final void drawPanel(Graphics g, int position, boolean selected) {
        setCursorPos(position);

        int xPos = cursorX3;
        int y = cursorY2 + 3;
        // Positions 0 and 1 anchor to the left of the cursor and use even frames. Positions 2 and
        // 3 anchor to the right and use odd frames.
        if (position < 2) {
            xPos -= barWidth;
            xPos++;
        } else {
            xPos -= 3;
        }
        int yPos = y + (-53 + barHeight);
        int image = 36;
        int xIndex = position < 2 ? 0 : 1;
        if (selected) {
            // Only the selected frame is drawn
            drawSprite(g, image, xPos, yPos, 2 + xIndex);
            return;
        }
        int tabSpareCount = 3;
        // Frames are drawn for counts 2, 1, 0, so the pair 0/1 is drawn last and ends up on top.
        while (--tabSpareCount >= 0) {
            int frameNum = (tabSpareCount << 1) + xIndex;
            drawSprite(g, image, xPos, yPos, frameNum);
        }
    }

    private static final void setCursorPos(int i) {
        // Any position outside 0..3 leaves the cursor unchanged.
        switch (i) {
            case 0: {
                cursorX3 = highlightV - 1;
                cursorY2 = maxX + 1;
                break;
            }
            case 1: {
                cursorX3 = highlightU - 1;
                cursorY2 = minY;
                break;
            }
            case 2: {
                cursorX3 = bottomEdge + 1;
                cursorY2 = minY;
                break;
            }
            case 3: {
                cursorX3 = markerV + 1;
                cursorY2 = maxX + 1;
                break;
            }
        }
    }

    /**
     * Moves the cursor to the home position of the given entry.
     */
    private static void moveCursor(int index) {
        initDisplay(homeX[index], homeY[index]);
        drawCursorAt(cursorX3, cursorY2);
    }

    /**
     * Draw HUD indicators
     */
    private static void drawHudBar(int step, int over) {
        Graphics g = graphics;
        // Screens 16 pixels tall or less get a single unclipped ruler.
        if (screenHeight > 16) {

            saveClip(g);

            int tmpDistX = 5;
            // Number of 5-pixel bands below the top margin. With a height of 200: 1 + 190 / 5 = 39
            // bands.
            int tmpHRul = 1 + ((screenHeight - (tmpDistX << 1)) / tmpDistX);
            int tmpDistY = tmpDistX;

            while (--tmpHRul >= 0) {

                // Each band is clipped to 5 pixels and draws the ruler one band higher, so only a
                // slice of it shows.
                int cY2 = tmpDistX + tmpDistY * tmpHRul;
                setClipRect(g, 0, cY2, screenWidth, tmpDistX);
                drawRuler(g, 41, cY2 - tmpDistY, 0, over);
            }

            setClipRect(g, 0, 0, screenWidth, 8);
            drawRuler(g, 41, 0, 0, over);

            setClipRect(g, 0, screenHeight - 8, screenWidth, 8);
            // The ruler is placed 16 pixels above the bottom while the clip keeps only the last 8
            // pixels.
            drawRuler(g, 41, screenHeight - (8 << 1), 0, over);
            restoreClip(g);
            return;
        }
        drawRuler(g, 41, 0, 0, over);
    }

    /**
     * Draws a horizontal strip of image 41 segments with end caps.
     */
    private static void drawRuler(Graphics g, int img, int step, int dx, int over) {
        int width = screenWidth - dx - over;
        // hR is the span between the two 10-pixel end caps, and vR counts the whole 10-pixel
        // segments inside it. With a width of 176: hR = 156, vR = 15, and the 6 spare pixels get
        // one extra segment at dx + 156 that overlaps the last one. A negative span draws no
        // segments.
        int hR = width - 20;
        int vR = hR / 10;
        int imgIndex = 1;
        int j = vR;

        while (--j >= 0) {
            drawSprite(g, 41, dx + (1 + j) * 10, step, imgIndex);
        }

        if (hR % 10 > 0) {
            // Extra one on the end for the few pixels that are over
            drawSprite(g, 41, dx + width - 20, step, imgIndex);
        }

        drawImage(g, 41, dx, step);
        // The right end cap (frame 2) takes the last 10 pixels, and the left cap is drawn at dx.
        drawSprite(g, 41, dx + width - 10, step, 2);
    }

    private static void showMessageFrame(boolean over, int flipStrength) {
        if (state != 61) {
            // An odd screen width passes 1 as over, which shortens the ruler by one pixel. State
            // 61 draws no HUD bar.
            drawHudBar(0, screenWidth & 1);
        }

        drawDirectionButton(flipStrength, over, false);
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

        drawSprite(graphics, index, (screenWidth >> 1) + dx, (screenHeight >> 1) + dy, highlighted ? 1 : 0);
    }

    private static final void drawTile(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        // The tile is centred on x, y. With an odd size the extra pixel falls on the right or
        // bottom.
        fillRect(g, x - (width >> 1), y - (height >> 1), width, height);
    }

    private static boolean isSelectionChanged() {
        return getCurrentState() != lastState;
    }

    private static void drawLabels(Graphics g, boolean isCurrentFocus) {
        String textLeft = getPrimaryLabel();
        String textRight = getSecondaryLabel();
        // A null label is skipped.
        if (textRight != null) {
            drawText(g, false, packRect(3, 186, textWidth(0, textRight) + 12, 16), textRight);
        }
        if (textLeft != null) {
            int w = textWidth(0, textLeft) + 12;
            // The left label is right-aligned so that its box ends at x = 173. Both labels get 12
            // pixels of padding around the text width.
            long preCursor = packRect(173 - w, 186, w, 16);
            drawText(g, false, preCursor, textLeft);
        }
    }

    private static boolean drawText(Graphics g, boolean centered, long r, String text) {
        // Style 0 is used unless centred text is requested. The result is always false.
        int style = centered ? getTextStyle(true) : 0;
        drawPacked(r, 0, 0);
        drawHudBar(0, 0);
        drawTextStyled(style, g, text, (screenWidth >> 1), screenHeight >> 1, 3);
        flush();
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
    private static void computeCursor(int frame, int left, int right, int top, int bottom, int areaX, int areaWidth, int areaY, int areaHeight, boolean shifted) {
        // The horizontal position is updated only when left is zero or more.
        boolean menuLevel = left >= 0;
        int tileSizeV = bottom - top;

        int itemHeight = -frameTable[frame][5] + (shifted ? getOffsetY(frame) : 0) - top;
        cursorY2 = itemHeight + (areaHeight + itemHeight - tileSizeV) >> 1;

        if (menuLevel) {
            int tileSizeH = right - left;
            int itemWidth = -frameTable[frame][4] - left;
            cursorX3 = areaX + itemWidth + (areaWidth + itemWidth - tileSizeH) >> 1;
        }
    }

    private static void drawCenteredText(int centerX, int centerY, String label) {
        int w = textWidth(0, label) + 12;
        graphics.setColor(0x000000);
        drawTextBox(graphics, w, 12, centerX - (w >> 1), centerY - 6);

        graphics.setColor(0x222222);
        // The second box is inset by 1 pixel on each side, which leaves a 1-pixel black border.
        drawTextBox(graphics, w - 2, 10, centerX - (w >> 1) + 1, (centerY - 6) + 1);
    }

    private static void drawMenu(long upRegion, long downRegion, long p3, boolean showImage, boolean menuLevelShown, int p4, int p5, boolean drawPanelss) {
        Slot refArticle2 = getFreeSlot();
        int y = 0;

        if (drawPanelss) {
            // The shift applies after the subtraction. With a height of 208: (95 >> 1) - 53 = -6.
            y = (screenHeight - 113 >> 1) - 53;
        }

        if (upRegion != 0) {
            drawHud(upRegion, p4, y, false);
        }

        // When no free slot is returned, only the upper region is drawn.
        if (refArticle2 != null) {
            Graphics g = graphics;
            if (assetsLoaded) {
                boolean large = false;
                Slot refArticle = slots[1];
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
                String tempStr = Slot.getCaption();
                refArticle.setBounds(bounds, 0, 0, 11);
                if (tempStr != null) {
                    refArticle.setText(tempStr);
                }
                // Resets the flag so that bounds and caption are applied only once until
                // assetsLoaded is set again.
                assetsLoaded = large;
            }

            refArticle2.draw(g, p4, y);

            if (Slot.moreReaders()) {
                drawPacked(p3, p4, y);

                drawDirectionButton(4, false, true);
                flush();
            }

            if (Slot.moreWriters()) {
                drawPacked(downRegion, p4, y);

                drawDirectionButton(1, false, true);
                flush();
            }
        }
    }

    private static boolean drawHud(long region, int x, int y, boolean refresh) {
        drawPacked(region, x, y);
        refreshRegion(true, false);
        flush();

        return false;
    }

    private static void drawPage(boolean menuLevelShown, boolean p2, long dragRegion, boolean showPanel) {
        drawMenu(4503771435499658L, dragRegion, 23363144622342152L, menuLevelShown, p2, 0, 0, showPanel);
    }

    /**
     * Get the label text. Masks 41, 40 and 33 use the stored texts instead.
     */
    private static String getLabelText(int idx) {
        if (getMask(idx) == 41) {
            return closeParenText;
        }
        if (getMask(idx) == 40) {
            return moreGamesTitle;
        }
        if (getMask(idx) == 33/* ! */) {
            return bangText;
        }
        return getLabel(idx);
    }

    private static long getMaskedPair(int z) {
        long k;
        // Any index outside 0..3 yields 0.
        switch (z) {
            case 0:
                k = 7318512611360896L;
                break;
            case 1:
                k = 7318572740903026L;
                break;
            case 2:
                k = 4503822975107186L;
                break;
            case 3:
                k = 4504011953668166L;
                break;
            default:
                k = 0;
        }
        return k;
    }

    private static long getKeyCode(int z, boolean x) {
        long k;

        if (x) {

            switch (z) {
                case 0:
                    k = 7318512611360804L;
                    break;
                case 1:
                    k = 7318572740902948L;
                    break;
                case 2:
                    k = 4503822975107104L;
                    break;
                case 3:
                    k = 4504011953668128L;
                    break;
                default:
                    k = 0;
            }

        } else {

            switch (z) {
                case 0:
                    k = 7318512611360790L;
                    break;
                case 1:
                    k = 7318572740902934L;
                    break;
                case 2:
                    k = 4503822975107089L;
                    break;
                case 3:
                    k = 4504011953668113L;
                    break;
                default:
                    k = 0;
            }
        }
        return k;
    }

    private static long getMaskValue(int cel, boolean flipHorizontal) {
        long k;
        if (flipHorizontal) {

            switch (cel) {
                case 0:
                    k = 8162950426001438L;
                    break;
                case 1:
                    k = 13229560133976094L;
                    break;
                case 2:
                    k = 9288901871927326L;
                    break;
                case 3:
                    k = 9289090850488350L;
                    break;
                default:
                    k = 0;
            }

        } else {

            switch (cel) {
                case 0:
                    k = 8162950426001423L;
                    break;
                case 1:
                    k = 13229560133976079L;
                    break;
                case 2:
                    k = 9288901871927311L;
                    break;
                case 3:
                    k = 9289090850488335L;
                    break;
                default:
                    k = 0;
            }
        }
        return k;

    }

    /**
     * Checks whether the measured text is wider than the allowed width.
     */
    private static boolean checkWidth(int i, String text, int maxWidth) {
        long pair = getMaskValue(i, false);
        final int limit = getPackedX(maxWidth);
        // The start index is taken from bits 16..31 of the pair.
        int start = (int) (pair >> 16) & 0xFFFF;

        int measured = measureSubstring(start, 204, text, maxWidth, maxWidth);
        return (measured > limit);
    }

    private static int getSpriteId(int height, String currItem, int size) {
        // Text that exceeds the width selects the key code variant for true.
        if (checkWidth(height, currItem, size)) {
            return decodeValue(height, true);
        } else {
            return decodeValue(height, false);
        }
    }

    /**
     * Decode int key value from item mask pair.
     */
    private static int decodeValue(int z, boolean h) {
        int j;
        if (h) {
            long code = getKeyCode(z, true);
            // Only the low 16 bits of the key code are kept. An index outside 0..3 gives 0.
            j = (int) (code) & 0xFFFF;
        } else {
            long code = getKeyCode(z, false);
            j = (int) (code) & 0xFFFF;
        }
        return j;
    }


}
