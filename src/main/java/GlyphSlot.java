import javax.microedition.lcdui.Graphics;

/**
 * A text panel: a rectangle of the screen in which the text of a text page is shown, wrapped to
 * the panel's width in the game's fonts ('|' ends a line; a paragraph that starts with {h} is set
 * in the panel's alternate font). Up and down scroll the text by a line, and repeat when held;
 * the panel's key scrolls it by a page, and is offered as the panel's selected cell while there
 * is more text below. There is one text at a time: the text and its scroll position are shared
 * by all panels, and the panel that sets or draws the text lays it out for its own bounds.
 */
final class GlyphSlot {

    // Rich texts have at most 256 lines (AppTHQPrison.countWrappedLines).
    static private final int MAX_LINES = 256;

    static private String text;
    static private final int[] lineStart = new int[MAX_LINES];
    static private final int[] lineEnd = new int[MAX_LINES];
    static private final int[] lineFont = new int[MAX_LINES];
    static private int lineCount;
    static private GlyphSlot owner;
    static private int lineHeight;
    static private int rows;
    static private int top;
    static private int pressTime;

    private int x;
    private int y;
    private int width;
    private int height;
    private int font;
    private int altFont;
    private int key;

    static String getText() {
        return text;
    }

    static String getCaption() {
        return text;
    }

    static boolean hasMoreBelow() {
        return top + rows < lineCount;
    }

    static boolean hasMoreAbove() {
        return top > 0;
    }

    static void resetAll() {
        text = null;
        lineCount = 0;
        owner = null;
        rows = 0;
        top = 0;
        pressTime = 0;
    }

    static private void scrollTo(int line) {
        line = Math.max(0, Math.min(line, lineCount - rows));
        if (line != top) {
            top = line;
            AppTHQPrison.markDirty(true);
        }
    }

    void setBounds(long packedRect, int font, int altFont, int key) {
        x = AppTHQPrison.unpackX(packedRect);
        y = AppTHQPrison.unpackY(packedRect);
        width = AppTHQPrison.unpackWidth(packedRect);
        height = AppTHQPrison.unpackHeight(packedRect);
        this.font = font;
        this.altFont = altFont;
        this.key = key;
        if (owner == this) {
            layOut();
        }
    }

    void setText(String s) {
        text = s;
        top = 0;
        layOut();
    }

    int getKey() {
        return key;
    }

    int getSelectedItem() {
        return hasMoreBelow() ? key : -128;
    }

    void update() {
        int direction = AppTHQPrison.currentActions();
        if (direction == 1 || direction == 4) {
            // Not positive while the press that last scrolled is released or held under 800 ms.
            int press = AppTHQPrison.getKeyPressTime(pressTime, 0);
            if (press > 0) {
                pressTime = press;
                scrollTo(direction == 1 ? top - 1 : top + 1);
            }
        }
    }

    void advance() {
        scrollTo(top + rows);
    }

    void draw(Graphics g, int dx, int dy) {
        if (owner != this) {
            layOut();
        }
        for (int i = 0, line = top; i < rows && line < lineCount; i++, line++) {
            AppTHQPrison.drawTextStyled(lineFont[line], g, text, lineStart[line],
                                        lineEnd[line] - lineStart[line], x + dx,
                                        y + dy + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Lines break as the game's other wrapped texts do (findLineBreak).
    private void layOut() {
        owner = this;
        lineHeight = AppTHQPrison.maxInt(AppTHQPrison.fontHeight(font),
                                         AppTHQPrison.fontHeight(altFont));
        rows = height / lineHeight;
        lineCount = 0;
        String s = text;
        int current = font;
        for (int p = 0, n; s != null && p < s.length() && lineCount < MAX_LINES
                && (n = AppTHQPrison.findLineBreak(current = AppTHQPrison.selectByTagPosition(current, s, p,
                        font, altFont), width, s, p)) != 0; p += n) {
            int start = s.startsWith("{h}", p) ? p + 3 : p;
            lineStart[lineCount] = start;
            lineEnd[lineCount] = AppTHQPrison.lineEnd(s, start, p + n);
            lineFont[lineCount++] = current;
        }
        top = Math.max(0, Math.min(top, lineCount - rows));
    }
}
