import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener {
    private static int defaultDelay = 70;
    private static GameCanvas canvas;
    private static AppTHQPrison instance;
    private static Object lock = new Object();
    private static byte[] debugBuffer;
    private static int debugToggleTime;
    private static int screenWidth;
    private static int screenHeight;
    private static int frameCounter;
    private static boolean running = true;
    private static boolean paused;
    private static boolean repaintPending;
    private static int soundSetting = 1;
    private static int vibrationSetting = 1;
    private static String[] strings = new String[317];
    private static byte[] dataBuffer;
    private static int menuSelection;
    private static int menuCount;
    private static boolean menuLocked;
    private static boolean menuVisible;
    private static byte[][] imageData;
    private static byte[] paletteBytes;
    private static int loadProgress;
    private static boolean loaded;
    // Per font set: glyph index per character, in blocks of 64 characters
    private static byte[][][] glyphIndices;
    private static byte[][][] glyphOffsets;
    private static byte[][] fontInfo;
    // Per font: glyph widths per character, in blocks of 64 characters
    private static byte[][][] glyphWidths;
    private static Font[] systemFonts;
    private static String debugCharset;
    private static int debugFontIndex;
    private static int debugFontPage;
    private static int cheatCode;
    private static long heldActions;
    private static long latchedActions;
    private static long releasedActions;
    private static byte[] heldKeys;
    private static byte[] latchedKeys;
    private static byte[] releasedKeys;
    private static int keyPressTime;
    private static int keyReleaseTime;
    private static int languageCount;
    private static String debugInfo;
    private static int languageIndex;
    private static int selectedIndex;
    private static final GlyphSlot[] slots;
    private static int[] stateSelections;
    private static final GameClock clock;
    private static int state;
    private static int menuItemCount;
    private static int stateCounter;
    private static boolean saveDisabled;
    private static boolean saveNeeded;
    private static byte unlockedChapters;
    private static int unlockedLevel;
    private static byte unlockedExtras;
    private static byte unlockedBonus;
    private static int savedTotal;
    private static int total;
    private static int selectionTimer;
    private static int[] slotScores;
    private static int[] slotBonuses;
    private static int cashEarned;
    private static int gameProgress;
    private static byte gameOption;
    private static boolean tutorialSeen;
    private static byte[] slotFlags;
    private static int saveSlot;
    private static boolean cheatsEnabled;
    private static boolean cheatsUsed;

    private static int textWidth(int font, Object text) {
        if (text instanceof String) {
            return textWidth(font, text, 0, ((String) text).length());
        }
        return textWidth(font, text, 0, ((char[]) text).length);
    }

    private static int textWidth(int font, Object text, int offset, int length) {
        byte type;
        if ((type = fontInfo[font][0]) == 0) {
            if (length == 0) {
                return 0;
            }
            boolean isString = text instanceof String;
            int end = offset + length;
            // Skip leading {...} tags
            boolean inTag = (isString ? ((String) text).charAt(offset) : ((char[]) text)[offset]) == '{';
            while (offset < end && inTag) {
                offset++;
                if (!(inTag = (isString ? ((String) text).charAt(offset) : ((char[]) text)[offset]) != '}')
                        && ++offset < end) {
                    inTag = (isString ? ((String) text).charAt(offset) : ((char[]) text)[offset]) == '{';
                }
            }
            int visible = end - offset;
            if ((isString ? ((String) text).charAt(offset + visible - 1) : ((char[]) text)[offset + visible - 1]) == ' ') {
                visible--;
            }
            byte spacing = fontInfo[font][5];
            int width;
            if (text instanceof String) {
                width = systemFonts[font].substringWidth((String) text, offset, visible);
            } else {
                width = systemFonts[font].charsWidth((char[]) text, offset, visible);
            }
            // Spacing is added between visible characters: 5 characters with spacing 1 add 4.
            return width + spacing * (visible - 1);
        }
        if (type == 1) {
            return bitmapTextWidth(font, text, offset, length);
        }
        // Font types other than 0 and 1 measure as 0.
        return 0;
    }

    static final int fontHeight(int font) {
        byte type;
        if ((type = fontInfo[font][0]) == 0) {
            return systemFonts[font].getHeight();
        }
        if (type == 1) {
            return bitmapFontHeight(font);
        }
        return 0;
    }

    private static boolean hasMissingGlyph(String s, int offset, int length, int font) {
        byte fontSet = fontInfo[font][13];
        byte[][] table = glyphIndices[fontSet];
        for (int index = offset; index < offset + length; index++) {
            char c;
            // Markup characters, the soft hyphen and the zero-width space are never reported as
            // missing.
            if ((c = s.charAt(index)) != '{' && c != '}' && c != '|' && c != '\u00ad'
                    && c != '\u200b' && glyphIndex(table, c) == -2) {
                return true;
            }
        }
        return false;
    }

    /**
     * The table format is a short block count, then for each block a count byte. A count of 0
     * leaves the block null. Otherwise a start byte follows, then count bytes placed from that
     * start into a 64-entry block whose other entries hold fill. For example, count 3 with start
     * 10 sets entries 10..12. Block b covers characters b*64..b*64+63. The return value is the
     * offset just past the table.
     */
    private static final int readGlyphTable(int index, byte[][][] tables, int offset, int fill) {
        short blocks = readShort(dataBuffer, offset);
        offset += 2;
        if (blocks > 0) {
            tables[index] = new byte[blocks][];
            for (int block = 0; block < blocks; block++) {
                int count;
                if ((count = dataBuffer[offset++] & 0xff) != 0) {
                    int start = dataBuffer[offset++] & 0xff;
                    byte[] entries = new byte[64];
                    tables[index][block] = entries;
                    for (int k = 0; k < 64; k++) {
                        entries[k] = (byte) fill;
                    }
                    System.arraycopy(dataBuffer, offset, entries, start, count);
                    offset += count;
                }
            }
        }
        return offset;
    }

    private static void loadFonts() {
        readResource(openResource("/fnt"));
        // The font set count is at byte 3, and reading continues from byte 4.
        int pos = 3;
        byte[] buffer = dataBuffer;
        pos++;
        byte fontSets;
        glyphIndices = new byte[fontSets = buffer[3]][][];
        glyphOffsets = new byte[fontSets][][];
        for (int set = 0; set < fontSets; set++) {
            // Each set skips 2 bytes, then has an index table with missing entries as -2 and an
            // offset table with missing entries as -1. After these come per-language extra glyphs
            // of 4 bytes each: a 2-byte character, a glyph and an offset.
            pos += 2;
            int next = readGlyphTable(set, glyphIndices, pos, -2);
            pos = readGlyphTable(set, glyphOffsets, next, -1);
            int languages = languageCount;
            // Language specific extra glyphs, only those of the current language are applied
            for (int language = 0; language < languages; language++) {
                byte extraCount = dataBuffer[pos];
                pos++;
                for (int k = 0; k < extraCount; k++) {
                    if (language == languageIndex) {
                        char c = (char) (dataBuffer[pos] << 8 | dataBuffer[pos + 1] & 0xff);
                        pos += 2;
                        byte glyph = dataBuffer[pos];
                        pos++;
                        byte glyphOffset = dataBuffer[pos];
                        pos++;
                        setGlyph(c, glyphIndices[set], glyph, -2);
                        setGlyph(c, glyphOffsets[set], glyphOffset, -1);
                    } else {
                        pos += extraCount << 2;
                    }
                }
            }
        }
        byte fontCount;
        glyphWidths = new byte[fontCount = dataBuffer[pos++]][][];
        for (int font = 0; font < fontCount; font++) {
            pos += 2;
            short size = readShort(dataBuffer, pos);
            pos += 2;
            // fontInfo layout: [0] is the type (0 system, 1 bitmap), [1] is the style or fixed
            // width, [2] is the spacing for spaces and missing glyphs, [3] and [4] are added to
            // the height, [5] is the system spacing, [7..8] and [10..11] are little-endian ids,
            // [12] marks the font proportional, [13] is the font set and [14] is the kerning.
            fontInfo[font] = new byte[size];
            System.arraycopy(dataBuffer, pos, fontInfo[font], 0, size);
            pos += size;
            if (fontInfo[font][0] == 1 && fontInfo[font][12] == 1) {
                pos = readGlyphTable(font, glyphWidths, pos, fontInfo[font][1]);
            }
        }
        // Only fonts 0..2 can get a system font. The MIDP face bits are taken from 0x60, the style
        // bits from 7 and the size bits from 0x18.
        for (int font = 0; font < 3; font++) {
            if (fontInfo[font][0] == 0) {
                byte style = fontInfo[font][1];
                systemFonts[font] = Font.getFont(style & 0x60, style & 7, style & 0x18);
            }
        }
    }

    /**
     * Missing blocks are created filled with fill. c >> 6 must be below table.length.
     */
    private static final void setGlyph(char c, byte[][] table, byte value, int fill) {
        if (table[c >> 6] == null) {
            table[c >> 6] = new byte[64];
            for (int k = 0; k < 64; k++) {
                table[c >> 6][k] = (byte) fill;
            }
        }
        table[c >> 6][c & 0x3f] = value;
    }

    private static final int fontDataId(byte[] info) {
        // The id is little-endian: bytes 10 and 2 give 10 + 2*256 = 522.
        return info[10] & 0xff | (info[11] & 0xff) << 8;
    }

    private static final int fontImageId(byte[] info) {
        return info[7] & 0xff | (info[8] & 0xff) << 8;
    }

    /**
     * A space gives -1 and an unmapped character gives -2. Only -2 counts as missing.
     */
    private static final int glyphIndex(byte[][] table, char c) {
        if (c == ' ') {
            return -1;
        }
        int block;
        if ((block = c >> 6) < table.length && table[block] != null) {
            return table[block][c & 0x3f];
        }
        return -2;
    }

    /**
     * A space has width 0, and its gap comes from glyphSpacing. Proportional fonts fall back to
     * the fixed width in info[1] for characters outside the width table.
     */
    private static final int glyphWidth(byte[] info, byte[][] widths, char c, boolean proportional) {
        if (c == ' ') {
            return 0;
        }
        if (proportional) {
            int block;
            if ((block = c >> 6) < widths.length && widths[block] != null) {
                return widths[block][c & 0x3f];
            }
            return info[1];
        }
        return info[1];
    }

    /**
     * Spaces and characters without a glyph block get info[2]; mapped characters get no extra
     * spacing.
     */
    private static final int glyphSpacing(byte[] info, byte[][] table, char c) {
        int block = c >> 6;
        if (c != ' ' && block < table.length && table[block] != null) {
            return 0;
        }
        return info[2];
    }

    /**
     * '|' adds no width and {...} tags are skipped. The character after a soft hyphen or
     * zero-width space is not measured. Kerning is taken off after each non-space except the last
     * character and given back at a space that follows a non-space.
     */
    private static final int bitmapTextWidth(int font, Object text, int offset, int length) {
        if (length == 0) {
            return 0;
        }
        int width = 0;
        byte kerning = fontInfo[font][14];
        byte[] info;
        byte fontSet = (info = fontInfo[font])[13];
        boolean proportional = info[12] != 0;
        byte[][] widths = glyphWidths[font];
        byte[][] table = glyphIndices[fontSet];
        boolean isString;
        String s;
        char[] chars;
        if (isString = text instanceof String) {
            s = (String) text;
            chars = null;
        } else {
            s = null;
            chars = (char[]) text;
        }
        char previous = ' ';
        for (int k = 0; k < length; k++) {
            char c;
            if ((c = isString ? s.charAt(offset + k) : chars[offset + k]) != '|') {
                if (c == '{') {
                    do {
                        k++;
                    } while ((isString ? s.charAt(offset + k) : chars[offset + k]) != '}' && k < length);
                    continue;
                }
                if (c == '\u00ad' || c == '\u200b') {
                    k++;
                }
                width = width + glyphWidth(info, widths, c, proportional) + glyphSpacing(info, table, c);
                if (c != ' ' && k < length - 1) {
                    width -= kerning;
                } else if (c == ' ' && previous != ' ') {
                    width += kerning;
                }
                previous = c;
            }
        }
        return width;
    }

    private static final int bitmapFontHeight(int font) {
        byte[] info;
        // The height is the font image height plus the two padding bytes info[3] and info[4].
        return imageHeight(fontImageId(info = fontInfo[font])) + info[3] + info[4];
    }

    /**
     * This cycles through fonts 0..2 and then to -1, which clears the charset. Fonts that are not
     * bitmap fonts or lack either image are skipped by recursion, which ends because the index
     * only grows until it reaches 3.
     */
    private static void nextDebugFont() {
        debugFontIndex++;
        debugFontPage = 0;
        if (debugFontIndex >= 3) {
            debugFontIndex = -1;
            debugCharset = null;
            refresh(true);
            return;
        }
        if (fontInfo[debugFontIndex][0] == 1 && getImage(fontImageId(fontInfo[debugFontIndex]), 0) != null
                && getImage(fontDataId(fontInfo[debugFontIndex]), 0) != null) {
            byte fontSet = fontInfo[debugFontIndex][13];
            byte[][] table = glyphIndices[fontSet];
            StringBuffer buffer = new StringBuffer();
            for (int block = 0; block < table.length; block++) {
                if (table[block] != null) {
                    for (int k = 0; k < 64; k++) {
                        // The charset lists every character that has a real glyph.
                        int code = (block << 6) + k;
                        int glyph;
                        if ((glyph = glyphIndex(table, (char) code)) != -1 && glyph != -2) {
                            buffer.append((char) code);
                        }
                    }
                }
            }
            debugCharset = buffer.toString();
            return;
        }
        nextDebugFont();
    }

    static final int currentActions() {
        return getActions(false);
    }

    private static boolean isKeyHeld(int keyCode) {
        // Codes outside -255..255 have no bit and are never reported as held.
        if (keyCode >= -255 && keyCode <= 255) {
            if ((heldKeys[(keyCode & 0x1ff) >> 3] & 1 << (keyCode & 7)) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean isActionHeld(int action) {
        if ((heldActions & 1L << action) > 0L) {
            return true;
        }
        return false;
    }

    private static void clearHeldKeys() {
        // 64 bytes cover every bit for codes -255..255.
        int index = 64;
        while (--index >= 0) {
            heldKeys[index] = 0;
        }
    }

    static final int getKeyPressTime(int time, int mode) {
        int now = clock.getTime();
        int pressTime = keyPressTime;
        int releaseTime = keyReleaseTime;
        // The press time comes back negative when the given time matches the last press and the
        // key has either been released since or was pressed less than 800 clock units ago.
        if (time == pressTime && (pressTime < releaseTime || now - pressTime < 800)) {
            return -pressTime;
        }
        return pressTime;
    }

    static final void keyPressed(int keyCode) {
        synchronized (lock) {
            if (keyCode == 0) {
                return;
            }
            keyPressTime = clock.getTime();
            if (keyCode >= -255 && keyCode <= 255) {
                // Key codes -255..255 map to a bit in a 64-byte table. Masking with 0x1ff turns
                // negative codes into 257..511, so they never share a bit with positive ones. For
                // example, -1 becomes 511, which is byte 63, bit 7, and 50 is byte 6, bit 2.
                int index = (keyCode & 0x1ff) >> 3;
                int bit = keyCode & 7;
                latchedKeys[index] |= 1 << bit;
                heldKeys[index] |= 1 << bit;
                releasedKeys[index] &= ~(1 << bit);
            }
            boolean consumed;
            // While a dialog is open every key is swallowed, and only -22 closes it.
            if (isDialogOpen()) {
                if (keyCode == -22) {
                    closeDialog(false);
                }
                consumed = true;
            } else {
                // The second command is only tried when the first one did not handle the key.
                consumed = keyCode == -22 ? handleCommand(0) || handleCommand(5)
                        : keyCode == -21 ? handleCommand(1) || handleCommand(3)
                        : keyCode == 0 ? handleCommand(3) : false;
            }
            if (consumed) {
                return;
            }
            int action;
            // toGameAction gives 8 for key code 0, and 8 is cleared here so that only isFireKey
            // can produce action 8. Actions are bit numbers in a long, so they must stay below 64.
            if ((action = toGameAction(keyCode)) == 8) {
                action = 0;
            }
            if (isFireKey(keyCode)) {
                action = 8;
            }
            if (action != 0) {
                latchedActions |= 1L << action;
                heldActions |= 1L << action;
                releasedActions &= ~(1L << action);
            }
            // Codes are typed as '*', digits, '#'
            if (keyCode == 42) {
                cheatCode = 0;
            } else if (keyCode == 35) {
                if (cheatCode == 0) {
                    cheatCode = -1;
                } else {
                    int code = cheatCode;
                    if (cheatsEnabled) {
                        int currentState = state;
                        if (code == 37671) {
                            if (currentState == 30) {
                                cheatWin();
                            }
                        } else if (code == 26422) {
                            setUnlockedLevel(Integer.MAX_VALUE);
                            unlockedChapters = -1;
                            unlockedExtras = -1;
                            unlockedBonus = -1;
                        } else if (code == 17539) {
                            addCash(15000);
                            cashEarned += 15000;
                        }
                        // This is set for any code ended with '#' while cheats are enabled, even
                        // one that matched nothing, and it is saved with the game data.
                        cheatsUsed |= true;
                    }
                    if (cheatCode == 2168) {
                        if (debugBuffer == null) {
                            debugBuffer = new byte[2048];
                        } else {
                            debugBuffer = null;
                        }
                        debugToggleTime = clock.getTime();
                        refresh(true);
                    } else if (cheatCode == 1927 && debugInfo != null) {
                        showDebugInfo();
                    } else if (cheatCode == 872) {
                        nextDebugFont();
                    } else if (cheatCode == 13954) {
                        debugFontPage++;
                    } else if (cheatCode == 13960) {
                        debugFontPage--;
                    }
                    cheatCode = -1;
                }
            } else if (keyCode >= 48 && keyCode <= 57) {
                // Each decimal digit takes one 4-bit nibble, so typing 1 then 2 gives 0x12 = 18.
                // After a '#', cheatCode is -1 and further digits keep it negative, so a code only
                // matches when it was started with '*'.
                cheatCode = cheatCode << 4 | keyCode - 48;
            }
            if (consumeInput()) {
                return;
            }
            boolean selectionChanged;
            if (menuItemCount != 0) {
                int previous;
                int selection = previous = stateSelections[state];
                // Only these states move the selection on a key press, and a changed selection
                // ends the handling of that press.
                switch (state) {
                    case 5:
                    case 29:
                    case 61:
                    case 76:
                        selection = moveSelection(stateSelections[state], menuItemCount, true);
                        break;
                    default:
                        break;
                }
                if (selection != previous) {
                    setSelection(selection);
                    selectionChanged = true;
                } else {
                    selectionChanged = false;
                }
            } else {
                selectionChanged = false;
            }
            if (selectionChanged) {
                return;
            }
            if (action != 0) {
                // The action is passed negated. If nothing handles it, 68 is sent as the fallback.
                if (action == 8 && triggerCommand(5) || action == 0 && triggerCommand(4) || handleAction(-action)) {
                    return;
                }
            }
            handleAction(68);
        }
    }

    static final void keyReleased(int keyCode) {
        synchronized (lock) {
            if (keyCode == 0) {
                return;
            }
            keyReleaseTime = clock.getTime();
            if (keyCode >= -255 && keyCode <= 255) {
                int index = (keyCode & 0x1ff) >> 3;
                int bit = keyCode & 7;
                // A press not yet consumed keeps its held bit and only gains a released bit, so a
                // tap shorter than one frame is still seen as pressed.
                if ((latchedKeys[index] & 1 << bit) != 0) {
                    releasedKeys[index] |= 1 << bit;
                } else {
                    heldKeys[index] &= ~(1 << bit);
                }
            }
            int action;
            if ((action = toGameAction(keyCode)) == 8) {
                action = 0;
            }
            if (isFireKey(keyCode)) {
                action = 8;
            }
            if (action != 0) {
                // This follows the same rule as keys: a latched action stays held and is only
                // marked released.
                if ((latchedActions & 1L << action) != 0L) {
                    releasedActions |= 1L << action;
                } else {
                    heldActions &= ~(1L << action);
                }
            }
        }
    }

    /**
     * Moving past the last item wraps to 0, and moving below 0 wraps to the last item. Held keys
     * and actions are cleared so one press moves only one step.
     */
    private static int moveSelection(int index, int count, boolean wrap) {
        int delta = actionToDelta(getActions(false));
        int wrapAround = 1;
        int last = count;
        int result = index;
        if (delta != 0) {
            result += delta;
            last--;
            if (result < 0) {
                result = wrapAround != 0 ? last : 0;
            }
            if (result > last) {
                result = wrapAround != 0 ? 0 : last;
            }
            heldActions = 0L;
            clearHeldKeys();
        }
        return result;
    }

    private static int toGameAction(int keyCode) {
        if (keyCode == 0) {
            return 8;
        }
        if (keyCode == -21) {
            return 0;
        }
        if (keyCode == -22) {
            return 0;
        }
        return ((Canvas) canvas).getGameAction(keyCode);
    }

    private static void loadRecord(String name) {
        String storeName = new StringBuffer().append("pris").append(name).toString();
        try {
            RecordStore store;
            // Opening without create throws when the store is absent, and the catch below then
            // resets the record, just as an empty store does.
            if ((store = RecordStore.openRecordStore(storeName, false)) == null) {
                resetRecord(name);
                return;
            }
            if (store.getNumRecords() == 0) {
                resetRecord(name);
                return;
            }
            RecordEnumeration enumeration;
            // Only the first record is used. It is copied to the start of the shared dataBuffer,
            // which must be at least as long as that record.
            if ((enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                byte[] record;
                System.arraycopy(record = enumeration.nextRecord(), 0, dataBuffer, 0, record.length);
            }
            byte[] buffer = dataBuffer;
            if (name.equals("la")) {
                int pos = 0;
                languageIndex = buffer[pos++];
            } else if (name.equals("gd")) {
                int pos = 0;
                if (saveDisabled) {
                    resetGameData();
                } else {
                    // The layout must match saveRecord byte for byte. It is: version, progress,
                    // total, then slots 3 down to 0 with used, complete, score and bonus, then
                    // option, tutorial, cheats, four unlock bytes, flags 3 down to 0, and sound,
                    // for 64 bytes in all. Any other version resets the data.
                    int version = readInt(buffer, pos);
                    pos += 4;
                    if (version != 100075) {
                        resetGameData();
                    } else {
                        gameProgress = readInt(buffer, pos);
                        pos += 4;
                        savedTotal = readInt(buffer, pos);
                        pos += 4;
                        int slot = 4;
                        while (--slot >= 0) {
                            boolean used = readBoolean(buffer, pos);
                            pos++;
                            boolean complete = readBoolean(buffer, pos);
                            pos++;
                            setSlotUsed(slot, used);
                            setSlotComplete(slot, complete);
                            slotScores[slot] = readInt(buffer, pos);
                            pos += 4;
                            slotBonuses[slot] = readInt(buffer, pos);
                            pos += 4;
                        }
                        gameOption = buffer[pos];
                        pos++;
                        tutorialSeen = readBoolean(buffer, pos);
                        pos++;
                        cheatsUsed = readBoolean(buffer, pos);
                        pos++;
                        unlockedChapters = buffer[pos];
                        pos++;
                        setUnlockedLevel(buffer[pos]);
                        pos++;
                        unlockedExtras = buffer[pos];
                        pos++;
                        unlockedBonus = buffer[pos];
                        pos++;
                        int flag = 4;
                        while (--flag >= 0) {
                            slotFlags[flag] = buffer[pos];
                            pos++;
                        }
                        // The music setting is read before the sound byte is applied and restored
                        // afterwards, so loading sound never changes music.
                        boolean musicOn = isMusicEnabled();
                        byte soundByte = buffer[pos];
                        pos++;
                        setSoundEnabled(soundByte != 0);
                        if (soundSetting != soundByte) {
                            soundSetting = soundByte;
                        }
                        setMusicEnabled(musicOn);
                    }
                }
            } else if (name.equals(new StringBuffer().append("gf").append(saveSlot).toString())) {
                readSlotData(buffer, 0);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            resetRecord(name);
        }
    }

    private static void saveRecord(String name) {
        String storeName = new StringBuffer().append("pris").append(name).toString();
        try {
            byte[] buffer = dataBuffer;
            int length;
            if (name.equals("la")) {
                int pos = 0;
                buffer[pos++] = (byte) languageIndex;
                length = pos;
            } else if (name.equals("gd")) {
                int pos = 0;
                int end;
                if (saveDisabled) {
                    end = pos;
                } else {
                    // Writing happens in the same order loadRecord reads. While saving is disabled
                    // a zero-length record is stored.
                    int next = writeInt(buffer, writeInt(buffer, pos, 100075), gameProgress);
                    savedTotal = total;
                    next = writeInt(buffer, next, savedTotal);
                    int slot = 4;
                    while (--slot >= 0) {
                        next = writeInt(buffer, writeInt(buffer, writeBoolean(buffer,
                                writeBoolean(buffer, next, isSlotUsed(slot)), isSlotComplete(slot)),
                                slotScores[slot]), slotBonuses[slot]);
                    }
                    next = writeBoolean(buffer, writeBoolean(buffer, writeByte(buffer, next, gameOption), tutorialSeen),
                            cheatsUsed);
                    // unlockedLevel is stored in one byte, so only its low 8 bits survive, and
                    // loading hands the signed byte back to setUnlockedLevel.
                    next = writeByte(buffer, writeByte(buffer, writeByte(buffer, writeByte(buffer, next, unlockedChapters),
                            unlockedLevel), unlockedExtras), unlockedBonus);
                    int flag = 4;
                    while (--flag >= 0) {
                        next = writeByte(buffer, next, slotFlags[flag]);
                    }
                    end = writeByte(buffer, next, (byte) getSoundState());
                    saveNeeded = false;
                }
                length = end;
            } else if (name.equals(new StringBuffer().append("gf").append(saveSlot).toString())) {
                length = writeSlotData(buffer, 0);
            } else {
                length = 0;
            }
            RecordStore store;
            // The first existing record is overwritten, so each store keeps one record.
            if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
                store.addRecord(dataBuffer, 0, length);
            } else {
                RecordEnumeration enumeration;
                if ((enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), dataBuffer, 0, length);
                } else {
                    store.addRecord(dataBuffer, 0, length);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Saving failures are ignored
        }
    }

    private static boolean readBoolean(byte[] buffer, int pos) {
        if (buffer[pos] != 0) {
            return true;
        }
        return false;
    }

    private static int readInt(byte[] buffer, int pos) {
        // The int is read big-endian, matching writeInt's order.
        return buffer[pos] << 24 | (buffer[pos + 1] & 0xff) << 16 | (buffer[pos + 2] & 0xff) << 8 | buffer[pos + 3] & 0xff;
    }

    private static short readShort(byte[] buffer, int pos) {
        return (short) (buffer[pos] << 8 | buffer[pos + 1] & 0xff);
    }

    private static int readUnsignedShort(byte[] buffer, int pos) {
        return (buffer[pos] & 0xff) << 8 | buffer[pos + 1] & 0xff;
    }

    private static int writeBoolean(byte[] buffer, int pos, boolean value) {
        buffer[pos++] = (byte) (value ? 1 : 0);
        return pos;
    }

    private static int writeByte(byte[] buffer, int pos, int value) {
        buffer[pos++] = (byte) value;
        return pos;
    }
}
