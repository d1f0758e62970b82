import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener {

    static private int frameDelay = 70;
    static private AppTHQPrison instance;
    static private Object lock = new Object();
    static private byte[] testData;
    static private int testScreenTime;
    static private Graphics g;
    static private int displayWidth;
    static private int displayHeight;
    static private int offsetX;
    static private int offsetY;
    static private int[] clipStack = new int[72];
    static private int clipDepth;
    static private int[] soundOffsets = new int[54];
    static private Object[] soundData = new Object[54];
    // -2: no sound, -1: own data, otherwise index of the sound whose data is shared
    static private int[] soundLinks = new int[54];
    static private int pendingSound = -1;
    static private final byte[] soundFlags = new byte[54];
    static private boolean musicOn = true;
    static private boolean effectsOn = true;
    static private int currentSound = -1;
    static private Object activePlayerObject;
    static private boolean soundsLoaded;
    static private boolean soundSuspended;
    static private int volume = 1;
    static private int savedVolume = 1;
    static private String[] strings = new String[317];
    static private final int[] stringOffsets = new int[317];
    static private String checkReport;
    static private int[] sineTable = new int[129];
    static private int[] loadCounters;
    static private DataInputStream loadStream;
    static private int contentMask;
    static private int savedContentMask;
    static private int scanIndex;
    static private int streamPos;
    static private byte[][] fontFlags;
    static private String languageCode;
    static private GameClock gameClock;
    static private int extraState;

    private static int drawText(int mode, String text, int size) {
        // Null text draws nothing and returns 0; other text is placed at half the current display
        // size.
        if (text == null) {
            return 0;
        }
        return drawTextBox(mode, text, displayWidth >> 1, displayHeight >> 1, 3);
    }

    /**
     * Fields are read back as unsigned 16-bit values; for example, packRect(1, 2, 3, 4) unpacks to
     * 1, 2, 3, 4 from highest field to lowest.
     */
    private static long packRect(int x, int y, int w, int h) {
        return (long) x << 48 | (long) y << 32 | w << 16 | h;
    }

    private static int unpackType(long packedRect) {
        return (int) (packedRect >> 48) & 65535;
    }

    private static int unpackHigh(long packedRect) {
        return (int) (packedRect >> 32) & 65535;
    }

    final static int unpackMid(long packedRect) {
        return (int) (packedRect >> 16) & 65535;
    }

    final static int unpackLow(long packedRect) {
        return (int) packedRect & 65535;
    }

    private static void initDisplay(Graphics gfx) {
        g = gfx;
        clipDepth = 0;
        offsetX = 0;
        offsetY = 0;
        // clipStack starts with the base 176x204 size. Each pushClip adds six entries (x, y, dx,
        // dy, width, height), so the 72 slots hold 11 nested clips.
        clipStack[clipDepth++] = 176;
        displayWidth = 176;
        clipStack[clipDepth++] = 204;
        displayHeight = 204;
        applyClip(g, 0, 0, 176, 204);
    }

    private static void drawTestScreen() {
        if (testScreenTime > 0) {
            // The test screen stays up for 2500 ms after testScreenTime, then is switched off.
            if (testScreenTime >= gameClock.now() - 2500) {
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 204);

                g.setColor(0);
                g.drawString(
                    new StringBuffer().append("TST ").append(testData != null).toString(),
                    88,
                    102, 0x11);

                markDirty(true);
            } else {
                testScreenTime = 0;
            }
        }
        // g is cleared after every frame; initDisplay must set it again before drawing.
        g = null;
    }

    private static final void pushClip(int x, int y, int width, int height, int dx, int dy) {
        clipStack[clipDepth++] = x;
        clipStack[clipDepth++] = y;
        clipStack[clipDepth++] = dx;
        clipStack[clipDepth++] = dy;
        clipStack[clipDepth++] = width;
        displayWidth = width;
        clipStack[clipDepth++] = height;
        displayHeight = height;

        g.translate(x, y);
        g.clipRect(0, 0, width, height);

        offsetX += dx;
        offsetY += dy;
    }

    private static int getVolumeLevel() {
        if (isPlaybackAllowed()) {
            return volume;
        } else {
            return 0;
        }
    }

    private static void stopActivePlayer() {
        if (activePlayerObject != null) {
            closePlayer(activePlayerObject);
            activePlayerObject = null;
        }
        // Also drops any sound waiting for resumption.
        pendingSound = -1;
        currentSound = -1;
    }

    private static void playSound(int sound) {
        if (soundData[sound] == null) {
            return;
        }

        if (isMusic(sound)) {
            if (isSoundPlaying(sound)) {
                return;
            }

            // another sound sharing the same data is already playing
            if (currentSound != -1
                && soundData[sound] == soundData[currentSound]
                && isSoundPlaying(currentSound)
                && isMusic(currentSound)) {
                // Only currentSound is retagged, so the running player continues without a
                // restart.
                currentSound = sound;
                return;
            }
        }

        stopActivePlayer();

        // While suspended, only repeating sounds are remembered for resumption; one-shot sounds
        // are dropped.
        if (soundSuspended) {
            if (isSoundRepeat(sound)) {
                pendingSound = sound;
            }
            return;
        }

        // Set even when the sound is not audible, so refreshPlayback can start it once sound is
        // enabled again.
        currentSound = sound;

        if (!isSoundAudible(sound)) {
            return;
        }

        activePlayerObject = instance.startPlayer(sound);
    }

    private static boolean isMusic(int sound) {
        if ((soundFlags[sound] & 1) == 1) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isSoundRepeat(int sound) {
        if ((soundFlags[sound] & 2) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void setMusicEnabled(boolean enable) {
        if (enable != musicOn) {

            // musicOn is still false at this point, so getVolumeLevel returns 0 and enabling music
            // always sets volume to 1.
            if (enable && getVolumeLevel() == 0) {
                volume = 1;
            }

            musicOn = enable;

            refreshPlayback();
        }
    }

    private static void setVolumeEnabled(boolean enable) {
        if (enable != isVolumeOn()) {

            musicOn = enable;
            effectsOn = enable;

            if (enable) {
                volume = savedVolume;
            } else {
                // Only a non-zero volume is saved, so turning sound back on never restores 0.
                if (volume != 0) {
                    savedVolume = volume;
                }

                volume = 0;
            }

            refreshPlayback();
        }
    }

    private static boolean isPlaybackAllowed() {
        if (isVolumeOn() && musicOn) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isVolumeOn() {
        if (volume > 0) {
            return true;
        } else {
            return false;
        }
    }

    // loads one sound per call; returns true once all sounds are processed
    private static boolean loadNextSound() {
        if (scanIndex < 54) {
            try {
                if (isSoundNeeded(scanIndex) && soundData[scanIndex] == null) {
                    // Skips relative to streamPos, so sounds must be read in ascending offset
                    // order. streamPos then lands just past the record; for example, offset 10 and
                    // size 300 give 312.
                    loadStream.skipBytes(soundOffsets[scanIndex] - streamPos);
                    int size = loadStream.readUnsignedShort();
                    soundData[scanIndex] = readSoundBytes(loadStream, size);
                    streamPos = soundOffsets[scanIndex] + 2 + size;
                    loadCounters[1]++;
                }
                // An exception skips this increment, so the same sound is tried again on the next
                // call.
                scanIndex++;
            } catch (Exception e) {
            }
        }
        if (scanIndex == 54) {
            if (loadStream != null) {
                try {
                    loadStream.close();
                } catch (Exception e) {
                }
                loadStream = null;
            }
            // Runs from the last index down. Links point to lower indices, as isSoundNeeded
            // assumes, so a linked sound copies its source's array before that source can be
            // released for being untagged.
            for (int i = 53; i >= 0; i--) {
                if (!isTagged(makeKey(7, i, 0), contentMask)) {
                    if (soundLinks[i] == -1) {
                        soundData[i] = null;
                    }
                } else if (soundLinks[i] >= 0) {
                    soundData[i] = soundData[soundLinks[i]];
                }
            }
            loadCounters[1]++;
            return true;
        }
        return false;
    }

    private static void suspendSound() {
        // Before the index is loaded, with nothing playing, there is no data to release, so only
        // the flag is set.
        if (!soundsLoaded && currentSound == -1) {
            soundSuspended = true;
            return;
        }
        int sound = currentSound;
        Object player = activePlayerObject;
        stopActivePlayer();
        if (sound != -1) {
            int source = soundLinks[sound];
            if (source == -1) {
                source = sound;
            }
            // Drops the shared array from the source and from every sound linked to it. playSound
            // ignores these sounds until loadNextSound reloads them.
            soundData[source] = null;
            for (int i = source + 1; i < 54; i++) {
                if (soundLinks[i] == source) {
                    soundData[i] = null;
                }
            }
        }
        if (player != null) {
            try {
                ((Player) player).close();
            } catch (Exception e) {
            }
        }
        // The interrupted sound is kept for resumption.
        if (sound != -1) {
            pendingSound = sound;
        }
        soundSuspended = true;
    }

    private static void refreshPlayback() {
        if (currentSound == -1) {
            return;
        }
        if (isSoundAudible(currentSound)) {
            // Only repeating sounds are restarted; a one-shot sound that was cut off stays silent.
            if (isSoundRepeat(currentSound)) {
                int sound = currentSound;
                stopActivePlayer();
                playSound(sound);
                return;
            }
        } else if (activePlayerObject != null) {
            closePlayer(activePlayerObject);
            activePlayerObject = null;
        }
    }

    private static boolean isSoundNeeded(int sound) {
        // Only sounds with their own data are loaded. Such a sound is needed when it, or any later
        // sound linked to it, is tagged in contentMask.
        if (soundLinks[sound] == -1) {
            if (isTagged(makeKey(7, sound, 0), contentMask)) {
                return true;
            }
            for (int i = sound + 1; i < 54; i++) {
                if (soundLinks[i] == sound && isTagged(makeKey(7, i, 0), contentMask)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final boolean isSoundPlaying(int sound) {
        if (currentSound == sound && activePlayerObject != null) {
            // A repeating sound with a player counts as playing without a state check.
            if (isSoundRepeat(sound)) {
                return true;
            }
            // 400 is Player.STARTED
            if (((Player) activePlayerObject).getState() == 400) {
                return true;
            }
        }
        return false;
    }

    private static final boolean isSoundAudible(int sound) {
        if (!isVolumeOn()) {
            return false;
        }
        if (isMusic(sound)) {
            return musicOn;
        }
        return effectsOn;
    }

    private static void loadSoundIndex() {
        int ap;
        for (int i = 0; i < 54; i++) {
            soundLinks[i] = -2;
        }
        try {
            InputStream resourceAsStream = instance.getClass()
                .getResourceAsStream(toResourcePath("/audio"));
            if (resourceAsStream == null) {
                return;
            }
            DataInputStream fs = new DataInputStream(resourceAsStream);

            // Skips a 3-byte header; after the count byte, ap is 4, the offset of the first entry.
            fs.skipBytes(3);

            int n_sounds = fs.readUnsignedByte();
            ap = 4;
            // n_sounds must not exceed 54, the size of the sound arrays.
            for (int i = 0; i < n_sounds; i++) {
                // Each entry starts with an enable byte; a disabled entry is just that byte and
                // keeps soundLinks at -2.
                ap++;

                boolean enable = fs.readBoolean();
                if (!enable) {
                    continue;
                }

                boolean repeat = fs.readBoolean();
                int type = fs.readUnsignedByte();
                // Bit 0 of the type marks music and bit 1 marks a repeating sound, as isMusic and
                // isSoundRepeat read them.
                soundFlags[i] = (byte) (type | (repeat ? 2 : 0));

                byte index = fs.readByte();
                ap += 3;
                // The offset points at the 2-byte size that loadNextSound reads.
                soundOffsets[i] = ap;

                if (index == -1) {

                    int size = fs.readUnsignedShort();
                    fs.skipBytes(size);
                    ap += size + 2;
                } else {
                    soundData[i] = soundData[index];
                }

                soundLinks[i] = index;
            }

            fs.close();

        } catch (Exception e) {
        }
        // Set even when the resource is missing or unreadable.
        soundsLoaded = true;
    }

    private static Object readSoundBytes(DataInputStream stream, int len) {
        try {
            byte[] data = new byte[len];

            readFully(stream, data, 0, len);

            return data;

        } catch (Exception e) {
            return null;
        }
    }

    private Object startPlayer(int sound) {
        Player player = createPlayer(sound);

        if (player != null) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }

        return player;
    }

    private static void closePlayer(Object obj) {
        Player player = (Player) obj;

        try {
            player.stop();
            player.deallocate();
            player.close();
        } catch (Exception e) {
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if ("deviceAvailable".equals(event)) {
            refreshPlayback();
            return;
        }

        if ("deviceUnavailable".equals(event)) {
            try {
                // Compares the difference rather than the two times, so the roughly 2000 ms wait
                // still ends if the int clock value wraps.
                int start = (int) GameClock.currentTime();
                do {
                    Thread.yield();
                } while ((start + 2000 - (int) GameClock.currentTime()) > 0);
            } catch (Exception e) {
            }
            refreshPlayback();
        }
    }

    private final Player createPlayer(int sound) {
        Player player = null;

        try {

            byte[] data = (byte[]) soundData[sound];
            ByteArrayInputStream is = new ByteArrayInputStream(data);

            player = Manager.createPlayer(is, "audio/midi");

            is.close();

            int loopCount = isSoundRepeat(sound)
                ? -1
                : 1;

            // -1 loops until stopped; 1 plays once.
            player.setLoopCount(loopCount);

        } catch (Exception e) {
        }

        return player;
    }

    private static String getCachedString(int id) {
        if (id < 0) {
            return null;
        }
        return strings[id];
    }

    /**
     * Ids below 56 map to strings[id + 8], so 0 reads strings[8]. From 56 on they go to
     * getLocalizedString(id - 53), so 60 gives 7.
     */
    private static String getLocalizedString2(int id) {
        if (id >= 56) {
            return getLocalizedString(id + 3 - 56);
        }
        return strings[id + 8];
    }

    private static void loadStringOffsets() {
        int ap;
        try {
            DataInputStream s = new DataInputStream(instance.getClass()
                .getResourceAsStream(new StringBuffer().append("/pris").append(languageCode)
                                         .toString()));

            s.readUnsignedByte();
            s.readUnsignedByte();
            s.readUnsignedByte();
            int len = s.readUnsignedShort();
            // After 3 header bytes and a 2-byte count, entries start at 5. The first stored offset
            // is 7, so an offset of 0 means the id has no string.
            ap = 5;
            for (int i = 0; i < len; i++) {
                int id = s.readUnsignedShort();
                ap += 2;
                // id must be below 317.
                stringOffsets[id] = ap;
                int size = s.readUnsignedShort();
                s.skipBytes(size);
                ap += size + 2;
            }
            s.close();
        } catch (Exception e) {
        }
    }

    private static int countLoadedStrings() {
        int count;
        int limit;
        count = 0;
        limit = 317;
        for (int i = 0; i < limit; i++) {

            // Strings outside the mask are released. The count covers tagged strings that are not
            // yet loaded but present in the resource, which is how many readNextString calls will
            // load.
            if (isTagged(makeKey(5, i, 0), contentMask)) {
                if (strings[i] == null && stringOffsets[i] != 0) {
                    count++;
                }
            } else {
                strings[i] = null;
            }
        }
        return count;
    }

    private static void openStringStream() {
        if (loadStream == null) {
            loadStream = new DataInputStream(
                instance.getClass().getResourceAsStream(
                    new StringBuffer().append("/pris").append(languageCode).toString()));

            streamPos = 0;
            // Starts at -1 so skipStringId advances to the first wanted id.
            scanIndex = -1;

            skipStringId();
        }
    }

    private static boolean readNextString() {
        int end;
        int len;
        boolean ret;

        end = 317;
        ret = false;

        while (scanIndex < end && !ret) {
            try {

                loadStream.skipBytes(stringOffsets[scanIndex] - streamPos);

                len = loadStream.readUnsignedShort();

                if (strings[scanIndex] == null) {
                    // readUTF reads its own 2-byte length, and the streamPos update below assumes
                    // it consumed exactly len bytes.
                    strings[scanIndex] = loadStream.readUTF();
                    loadCounters[1]++;
                    ret = true;
                } else {
                    loadStream.skipBytes(len);
                }

                streamPos = stringOffsets[scanIndex] + 2 + len;

                skipStringId();

            } catch (Exception ex) {
            }
        }

        if (scanIndex == end) {
            try {
                loadStream.close();
            } catch (Exception ex2) {
            }
            loadStream = null;
            return true;
        }
        return false;
    }

    private static void buildCheckReport() {
        StringBuffer strResult;
        StringBuffer sb;

        // A second call only clears the report, toggling it off.
        if (checkReport != null) {

            checkReport = null;

            markDirty(true);
            return;
        }

        // load every string regardless of the content mask
        savedContentMask = contentMask;
        contentMask = -1;

        countLoadedStrings();
        openStringStream();

        while (!readNextString()) {
        }

        strResult = new StringBuffer();
        sb = new StringBuffer();

        try {

            DataInputStream fs = new DataInputStream(instance.getClass()
                .getResourceAsStream(toResourcePath("/$check")));

            // Each $check record holds an id and a test count, then for each test a kind, a rule
            // and a font, plus an alternate font when the kind is non-zero. An id of -1 ends the
            // list.
            int id = fs.readShort();
            while (id != -1) {
                int tests = fs.readByte();
                sb.setLength(0);
                for (int i = 0; i < tests; i++) {
                    int test = fs.readByte();
                    int rule = fs.readUnsignedByte();
                    byte font = fs.readByte();
                    byte altFont = font;
                    if (test != 0) {
                        altFont = fs.readByte();
                    }

                    String s = getCachedString(id);

                    if (s != null) {
                        boolean multiLine = test == 2;
                        long limits;

                        switch (rule) {
                            case 5:
                                limits = 24770566755254295L;
                                break;
                            case 22:
                                limits = 11534540L;
                                break;
                            case 24:
                                limits = 281479283081246L;
                                break;
                            case 42:
                                limits = 8162950426001438L;
                                break;
                            case 77:
                                limits = 9289090850488335L;
                                break;
                            case 79:
                                limits = 9289090850488350L;
                                break;
                            case 89:
                                limits = 7600052012449905L;
                                break;
                            case 91:
                                limits = 7600249580945475L;
                                break;
                            case 93:
                                limits = 7600064897351710L;
                                break;
                            case 100:
                                limits = 7318654345281600L;
                                break;
                            case 102:
                                limits = 4503990478831631L;
                                break;
                            case 105:
                                limits = 4503775730466933L;
                                break;
                            default:
                                // Unknown rules give 65535 for both limits below.
                                limits = -1L;
                                break;
                        }

                        // low 16 bits: maximum height, next 16 bits: maximum width
                        int maxHeight = (int) limits & 0xffff;
                        int maxWidth = (int) (limits >> 16) & 0xffff;
                        int err;

                        if (test != 0) {
                            if (!multiLine && wrappedTextHeight(maxWidth, maxHeight, s, altFont, font) > maxHeight) {
                                err = 5;
                            } else if (multiLine
                                && fontHeight(s.indexOf("{h}") >= 0 ? (int) altFont : (int) font) > maxHeight
                                && maxHeight > 0) {
                                err = 5;
                            } else {
                                err = countWrappedLines(s, maxWidth, altFont, font, multiLine);
                            }
                        } else if (fontFlags[font][0] == 1 && containsMissingGlyph(s, 0, s.length(), font)) {
                            err = 2;
                        } else if (textWidth(font, s) > maxWidth && maxWidth > 0) {
                            err = 4;
                        } else if (fontHeight((int) font) > maxHeight && maxHeight > 0) {
                            err = 5;
                        } else {
                            err = 0;
                        }

                        // Failures are listed as test:code and joined per id, such as
                        // "12=0:4,2:5", with ids separated by "; ".
                        if (err != 0) {
                            if (sb.length() != 0) {
                                sb.append(",");
                            }
                            sb.append(i);
                            sb.append(":");
                            sb.append(err);
                        }

                    }

                }
                if (sb.length() != 0) {

                    if (strResult.length() != 0) {
                        strResult.append("; ");
                    }
                    strResult.append(id);
                    strResult.append("=");
                    strResult.append(sb);
                }

                id = fs.readShort();
            }

            fs.close();

            System.gc();
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }

        } catch (Exception ex) {
        }

        // Restores the mask and reloads, which also releases the strings loaded only for the
        // check.
        contentMask = savedContentMask;
        countLoadedStrings();
        openStringStream();

        while (!readNextString()) {
        }

        checkReport = strResult.toString();
    }

    private static void skipStringId() {
        int end;
        end = 317;
        scanIndex++;
        // Stops at an id that is tagged and present in the resource, or at 317.
        while (scanIndex < end && (!isTagged(makeKey(5, scanIndex, 0), contentMask) || stringOffsets[scanIndex] == 0)) {
            scanIndex++;
        }
    }

    // returns 0 if the text wraps fine, 2 missing glyph, 3 bad line break, 6 too many lines
    private static final int countWrappedLines(String s, int wrapWidth, int font, int altFont, boolean isRich) {
        int sz;
        char lastChar;

        int len = s.length();
        int fmt, p, lines;
        lines = 0;
        fmt = -1;
        p = 0;
        // findLineBreak returning 0 ends the scan.
        while (p < len
            && (sz = findLineBreak(fmt = selectByTagPosition(fmt, s, p, font, altFont), wrapWidth, s, p)) != 0) {

            lines++;

            if ((fontFlags[fmt][0] == 1)
                && containsMissingGlyph(s, p, sz, fmt)) {
                return 2;
            }

            p += sz;

            if (p >= len) {
                break;
            }

            // A line may only break after a space, hyphen, soft hyphen (173), zero-width space
            // (8203) or '|'; any other break reports 3.
            if (((lastChar = s.charAt(p - 1)) == ' ')
                || (lastChar == '-')
                || (lastChar == 173)
                || (lastChar == 8203)
                || (lastChar == '|')

                ) {
                continue;
            } else {

                return 3;
            }
        }

        // Rich text may have up to 256 lines, plain text up to 20.
        if ((isRich && lines > 256)
            || (!isRich && lines > 20)) {

            return 6;
        }

        return 0;
    }

    private static String replaceUnicodeEscapes(String str2, String escChar) {
        StringBuffer sb = new StringBuffer();
        if (str2 != null) {
            int lastPos = -2;
            int escLen = 2;
            int endPos;
            int nChars = 4;
            int pos = str2.indexOf(escChar);
            int srcLen = str2.length();
            while (pos < srcLen && pos >= 0) {

                if (pos > 0) {

                    sb.append(str2.substring(lastPos >= 0 ? lastPos + escLen + nChars : 0,
                                              pos));

                }

                String aux = str2.substring(pos + escLen, pos + escLen + nChars);

                // Values above 7fff make Short.parseShort throw.
                short l = Short.parseShort(aux.trim(), 16);

                char c = (char) l;

                sb.append(String.valueOf(c));

                lastPos = pos;
                pos = str2.indexOf(escChar, pos + 1);
            }

            if (lastPos >= 0) {

                endPos = lastPos + (escLen + nChars);
                sb.append(str2.substring(endPos));

            } else if (lastPos == -2) {

                sb.append(str2);

            }
        }

        return sb.toString();
    }

    private static int sign(int v) {
        if (v == 0) {
            return 0;
        }
        if (v < 0) {
            return -1;
        }
        return 1;
    }

    private static int abs(int v) {
        if (v < 0) {
            return -v;
        }
        return v;
    }

    final static int maxInt(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    private static int minInt(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    private static int clampInt(int v, int vmin, int vmax) {
        if (v < vmin) {
            return vmin;
        }
        if (v > vmax) {
            return vmax;
        }
        return v;
    }

    private static int cosScaled(int angle, int r) {
        // 128 steps is a quarter turn.
        return sinScaled(angle + 128, r);
    }

    // angle in 512 steps per turn, result scaled by r with 16.16 table values
    private static int sinScaled(int angle, int r) {
        // Folds the angle onto the quarter wave in the 129-entry table; for example, 384 reads
        // sineTable[128] negated.
        int a = angle & 0x1ff;
        long v = 0L;
        switch (a >> 7) {
            case 0:
                v = sineTable[a];
                break;
            case 1:
                v = sineTable[256 - a];
                break;
            case 2:
                v = -sineTable[a - 256];
                break;
            case 3:
                v = -sineTable[512 - a];
                break;
            default:
                break;
        }

        return (int) (v * r >> 16);
    }

    private static int randomMod(int modValue) {
        // modValue must be positive. abs leaves Integer.MIN_VALUE negative, which would give a
        // negative result.
        return abs(GameClock.nextRandom()) % modValue;
    }

    // replaces the token {n} whose number equals nParam by param
    private static void replaceNumberedTokens(StringBuffer s, int nParam, String param) {
        int idx = 0;

        int pos1 = 0;
        int pos2 = 0;
        int num = 0;
        while (pos1 < s.length()) {
            if (s.charAt(pos1) != '{') {
                pos1++;
                continue;
            }
            num = 0;
            pos2 = pos1 + 1;
            // At most two digits fit, since '}' must fall within three characters of '{'. "{}"
            // counts as number 0. For example, "Hi {0}!" with param "Bob" becomes "Hi Bob!".
            while (pos2 < pos1 + 4
                   && pos2 < s.length()) {
                if ((idx = s.charAt(pos2) - '0') < 0 || idx >= 10) {
                    // 77 is '}' - '0'
                    if (idx == 77) {
                        if (num == nParam) {
                            s.delete(pos1, pos2 + 1);
                            s.insert(pos1, param);
                            // Moves past the inserted text so it is not scanned for tokens.
                            pos1 += param.length() - 1;
                        }
                    }
                    break;
                }
                num = num * 10 + idx;

                pos2++;
            }

            pos1++;
        }
    }

    /**
     * Splits at ','; index 0 is the first field, so "a,b,c" with index 1 gives "b". An index past
     * the last field, or an empty last field, gives null.
     */
    private static String splitCsvField(String text, int index, char separator) {
        String aux;
        int p1, p2;
        int s = text.length();
        p1 = 0;
        while (p1 <= s - 1) {
            p2 = text.indexOf(44, p1);
            if (p2 == -1) {
                p2 = s;
            }

            if (index == 0) {
                aux = text.substring(p1, p2);
                return aux;
            }

            index--;

            p1 = p2 + 1;
        }

        return null;
    }

    private static String readAppProperty(String s) {
        String res = null;

        res = instance.getAppProperty(s);
        if (res != null) {
            res = replaceUnicodeEscapes(res, "\\u");
        }

        return res;
    }

    // 8 left, 2 right, 1 up, 4 down
    private static int directionFlags(int dx, int dy) {
        int dsc;

        dsc = ((dx < 0)
            ? 8
            : ((dx > 0) ? 2 : 0)) | ((dy < 0) ? 1
                                              : ((dy > 0) ? 4
                                                          : 0));

        return dsc;
    }

    private static int directionMask(int dx, int dy) {

        int dscO = directionFlags(dx, dy);
        // Ties keep the horizontal bits; for example, dx -3 and dy 2 give 8.
        if (abs(dx) >= abs(dy)) {
            return dscO & 10;
        }

        return dscO & 5;
    }

    private static int flagsToDx(int x) {
        // Flag 2 gives 1, flag 8 gives -1, and both together give 0.
        return ((x & 2) >> 1) - ((x & 8) >> 3);
    }

    private static int flagsToDy(int y) {
        return ((y & 4) >> 2) - (y & 1);
    }

    private static long packLongPair(int high, int low) {
        // Masking keeps a negative low word from filling the high word; for example, (1, -1) gives
        // 0x1ffffffff.
        return ((long) high << 32) | (low & 4294967295L);
    }

    private static boolean crossesSegment(long segment, long line, long p, int isFront) {
        long eYs = line;
        long eYe = p;
        // The high and low halves are separate coordinates. The delta from line to p is shifted by
        // one unit per axis, depending on the signs of the segment's components.
        int v1h = (int) (eYe >> 32) - (int) (eYs >> 32);
        int v1l = (int) eYe - (int) eYs;
        long eX = segment;
        int v2h = (int) (eX >> 32);
        int v2l = (int) eX;

        if (v2h < 0) {

            v1l = v1l + 1;

            if (v2l < 0) {
                v1h = v1h - 1;
            } else {
                v1h = v1h + 1;
            }
        } else {

            v1l = v1l - 1;

            if (v2l < 0) {
                v1h = v1h - 1;
            } else {
                v1h = v1h + 1;
            }
        }

        // When v1h or v2h is 0, the result is decided by sign alone, so fixedDivide never gets a
        // zero divisor.
        if (v1h == 0) {
            if (v2h > 0) {
                if (v1l > 0) {
                    return true;
                }
                return false;
            } else if (v2h < 0) {
                if (v1l < 0) {
                    return true;
                }
                return false;
            } else {
                return false;
            }

        }
        int angle = fixedDivide(v1l, v1h);

        if (v2h == 0) {
            if (v2l < 0) {
                if (v1h > 0) {
                    return true;
                }
                return false;
            } else {
                if (v1h < 0) {
                    return true;
                }
                return false;
            }
        }
        int angle2 = fixedDivide(v2l, v2h);
        // When the high components have the same sign, the slopes are compared directly; opposite
        // signs reverse the comparison.
        if ((v1h > 0 && v2h > 0)
            || (v1h < 0 && v2h < 0)) {
            if (angle > angle2) {
                return true;
            }
            return false;
        }

        if (angle < angle2) {
            return true;
        }
        return false;
    }

}
