import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener {
    private static int baseSpeed = 70;
    private static PrisonCanvas canvas;
    private static AppTHQPrison instance;
    private static Object lock = new Object();
    private static byte[] rawData;
    private static int rawDataLength;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] gameValues = new int[72];
    private static int gameValueCount;
    private static int[] offsets2 = new int[54];
    private static Object[] slots2 = new Object[54];
    private static int[] slotFlags = new int[54];
    private static int focusIndex3 = -1;
    private static final byte[] trackStates = new byte[54];
    private static boolean paused3;
    private static boolean audioLoaded;
    private static String[] stringTable = new String[317];
    private static String statusMessage;
    private static int[] colors;
    private static byte[] saveData;
    private static int actionArg;
    private static int keyCode;
    private static int keyRepeat;
    private static int lastKey;
    private static int[] keyBuffer;
    private static boolean vibrationOn;
    private static boolean loaded;
    private static boolean started;
    private static boolean exiting;
    private static long startTime;
    private static boolean initialized;
    private static boolean destroyed;
    private static byte[][] levelData;
    private static byte[][] spriteData;
    private static byte[][] mapData;
    private static Image[] images;
    private static long lastTickTime;
    private static int energy;
    private static int moveCount;
    private static short[] tileIndices;
    private static int viewX;
    private static int viewY;
    private static int menuCursor;
    private static int frameCounter;
    private static int selectedItem;
    private static volatile int paletteData;
    private static boolean backgroundReady;
    private static int[] history;
    private static final GameClock clock;
    private static int state;
    private static int drawState;
    // -128 marks an empty entry
    private static int[] itemTypes;
    private static int[] indexMap;
    private static int defaultValue;
    private static int baseTime;
    private static int deadline;
    private static boolean redrawNeeded;
    private static boolean prevFlag;
    private static boolean busy;
    private static GlyphSlot currentPanel;
    private static int scrollMax;
    private static int scrollPos;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean layoutDirty;
    private static int[] links;
    private static StringBuffer textBuffer;
    private static StringBuffer bodyBuffer;
    private static byte dialogType;
    private static int dialogIndex;
    private static int dialogSub;
    private static int[] scores;
    private static int[] bonuses;
    private static int aliveTotal;
    private static int counterO;
    private static int actionTotal;
    private static int counterQ;
    private static int counterR;
    private static int counterS;
    private static int agility;
    private static int counterU;
    private static int counterV;
    private static int counterW;
    private static int cap;
    private static int level;
    private static int expBase;
    private static int rank;
    private static int day;
    private static int lockIndex;
    private static int countC;
    private static String helpText;
    private static String buttonLabel3;
    private static String buttonLabel4;
    private static String buttonLabel5;
    private static String buttonHint;

    private static final void paint(Graphics g) {
        Graphics prev = graphics;
        // The helpers draw through the static graphics field, so it is swapped to g for this call
        // and restored at the end.
        graphics = g;
        drawAt(0, 0, 176, 204);
        setDrawColor(0x00FFFFFF);
        int p = toPlayerIndex(true);
        String s1 = getLocalizedString(5);
        String s2 = getLocalizedString(0);
        drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, s2, p, p, 3);
        drawTextBlock(true, s1, null, true, true);
        popAndDraw();
        graphics = prev;
    }

    private static boolean isRunning() {
        return paletteData == 2;
    }

    private static void stopAudio(boolean flag) {
        lastTickTime = 0L;
        clearKeyBits();
        // This only acts in state 2, which resume() enters: it moves back to state 1, restarts the
        // clock and starts thread 3, undoing what resume() did.
        if (paletteData == 2) {
            paletteData = 1;
            clock.resume();
            startThread(3);
            if (!paused3) {
                audioLoaded = false;
            } else {
                if (!audioLoaded) {
                    stopAndReleaseTrack();
                }

                AppTHQPrison p = instance;

                loadTrack:
                if (focusIndex3 != -1) {
                    try {
                        InputStream input;
                        // A missing resource skips loading but still falls through to the play
                        // step below.
                        if ((input = p.getClass().getResourceAsStream(toResourcePath("/audio"))) == null) {
                            break loadTrack;
                        }
                        DataInputStream stream = new DataInputStream(input);
                        int track;
                        // A slotFlags entry of -1 means the slot owns its data; any other value
                        // names the slot whose data it shares.
                        if ((track = slotFlags[focusIndex3]) == -1) {
                            track = focusIndex3;
                        }

                        // Slot data is stored as an unsigned-short length followed by that many
                        // bytes, at offsets2[track] bytes from the start of the resource.
                        stream.skipBytes(offsets2[track]);
                        slots2[track] = readBytes(stream, stream.readUnsignedShort());

                        // This runs before the owner's own reference may be dropped below, so
                        // aliases that pass the flag check still get the shared array even when
                        // the owner itself does not.
                        for (int other = 53; other > track; --other) {
                            if (slotFlags[other] == track
                                    && hasFlag(readPackedValue(7, other, 0), actionArg)) {
                                slots2[other] = slots2[track];
                            }
                        }

                        if (!hasFlag(readPackedValue(7, track, 0), actionArg)) {
                            slots2[track] = null;
                        }

                        stream.close();
                    } catch (Exception ignored) {}

                    // Any exception in loading is swallowed, so this check and the play below
                    // still run. The focus survives only for a repeating track.
                    if (focusIndex3 != -1 && !isTrackRepeat(focusIndex3)) {
                        focusIndex3 = -1;
                    }
                }

                audioLoaded = false;
                if (focusIndex3 != -1) {
                    playTrack(focusIndex3);
                }

                // Cleared here whether or not a track was played, so each resume plays at most one
                // track.
                focusIndex3 = -1;
            }

            markDirty(true);
            canvas.refresh();
        }

    }

    private static void resume() {
        int enabled = 1;
        // Only moves from state 1 to 2: timing is reset, the track released, the clock paused and
        // thread 3 cleared.
        if (!backgroundReady) {
            if (paletteData == 1) {
                paletteData = 2;
                lastTickTime = 0L;
                clearKeyBits();
                stopAndReleaseTrack();

                markDirty(true);
                clock.pause();
                clearThread(3);
                canvas.refresh();
            }
        }
    }

    static final int getTicks() {
        return clock.getTime();
    }


    private static int getElapsed() {
        // Elapsed time is capped at the page deadline: baseTime 1000, deadline 4000, clock 5000
        // gives 3000.
        return minInt(clock.getTime() - baseTime, deadline - baseTime);
    }

    private static String getPrimaryLabel() {
        int id;
        // Empty entries hold -128; slot 5 is the fallback for slot 0, and null is returned when
        // both are empty.
        if ((id = itemTypes[0]) == -128) {
            id = itemTypes[5];
        }

        return id == -128 ? null : getLocalizedString2(id);
    }

    private static String getSecondaryLabel() {
        int id;
        // Slot 3 is the fallback for slot 1.
        if ((id = itemTypes[1]) == -128) {
            id = itemTypes[3];
        }

        return id == -128 ? null : getLocalizedString2(id);
    }

    private static boolean useSlot(int index) {
        int action;
        if ((action = itemTypes[index]) == -128) {
            return false;
        } else {
            handleAction(action);
            return true;
        }
    }

    private static void setSlot(int index) {
        history[state] = index;
        markDirty(false);
    }

    private static int getSlotValue(int index) {
        // Indexes at or past defaultValue read as the empty marker -128.
        if (defaultValue <= index) {
            return -128;
        } else {
            return indexMap[index];
        }
    }

    static final void markDirty(boolean full) {
        redrawNeeded = true;
        // A full redraw request stays set until something else clears prevFlag; a later partial
        // request cannot undo it.
        prevFlag = full || prevFlag;
    }

    private static boolean isInteractive() {
        return busy || isRunning();
    }

    private static final void enterPage(int page, boolean clearLink) {
        int previous = state;
        if (!clearLink) {
            if (links[page] != 0) {
                int next;
                // If the target page already has a back-link, it is already on the chain. Walk
                // back from the current page, zeroing links until reaching it, so the chain never
                // loops. Otherwise the previous page becomes its back-link.
                for (int link = previous; link != page && link != 0; link = next) {
                    next = links[link];
                    links[link] = 0;
                }
            } else {
                links[page] = previous;
            }
        } else {
            // With clearLink, the page being left is dropped from the back chain.
            links[previous] = 0;
        }

        layoutDirty = true;
        // Action bytes of entry 0 are read for the page being left: the top byte runs once per
        // page visit (guarded by flagA), and bits 8-15 run on every exit.
        int actions = readPackedValue(0, state, 0);
        if (!flagA) {
            runAction(actions >>> 24);
            flagA = true;
        }

        runAction(actions >> 8 & 0xFF);
        if (currentPanel != null) {
            GlyphSlot.resetAll();
        }

        currentPanel = null;
        scrollMax = 0;
        scrollPos = 0;
        clearMarks();
        energy = 0;
        moveCount = 0;
        state = page;
        flagA = false;
        flagC = false;
        flagB = false;
        // Read again after state changes, so bits 16-23 are the entry action of the new page.
        runAction(readPackedValue(0, state, 0) >> 16 & 0xFF);
        int pageType;
        // The low byte of field 2 selects the page kind: 1 is a text panel, 2 is a scrolling list.
        if ((pageType = readPackedValue(0, state, 2) & 0xFF) == 1) {
            GlyphSlot panel = currentPanel = getFreeSlot();
            int textId;
            String text;
            // A text id of 0 means the text is picked by page number; otherwise string id + 225 is
            // used, e.g. id 3 gives 228.
            if ((textId = readPackedValue(0, state, 2) >> 16 & 0xFF) == 0) {
                switch(state) {
                    case 3:
                        text = getCachedString(203);
                        break;
                    case 4:
                        text = getCachedString(204);
                        break;
                    case 26:
                        text = getStatusText();
                        break;
                    case 27:
                        text = getCachedString(198);
                        break;
                    case 28:
                        text = getHelpText();
                        break;
                    case 31:
                        text = getStatusText();
                        break;
                    case 32:
                        text = getCachedString(200);
                        break;
                    case 34: {
                        String arg1 = null;
                        String arg2 = null;
                        String arg3 = null;
                        String arg4 = null;
                        String arg5 = null;
                        String arg6 = null;
                        if (dialogType == 0) {
                            String summary = formatMessage(305, signedIntToString(day), intToString(dialogIndex), null, null, null, null, null, null);
                            bodyBuffer.setLength(0);
                            appendFormatted(bodyBuffer, dialogType + 1, 4, getCachedString(310 + dialogSub));
                            bodyBuffer.append(summary);
                        } else {
                            if (dialogType == 1) {
                                arg1 = signedIntToString(cap - counterV);
                                arg2 = signedIntToString(expBase - counterW);
                                arg3 = signedIntToString(day);
                                arg4 = intToString(rank);
                                arg5 = signedIntToString(lockIndex);
                                int total = 0;
                                int i = 4;

                                // Sums entries 3 down to 0 of both arrays.
                                while (--i >= 0) {
                                    total += bonuses[i] + scores[i];
                                }

                                arg6 = intToString(total);
                            } else if (dialogType == 2) {
                                arg1 = intToString(actionTotal);
                                arg2 = intToString(counterQ + counterR);
                                arg3 = intToString(aliveTotal);
                                arg4 = intToString(counterO);
                                arg6 = intToString(actionTotal + counterQ + counterR + aliveTotal + counterO);
                            } else if (dialogType == 3) {
                                arg1 = intToString(counterS);
                                arg2 = intToString(agility);
                                arg3 = intToString(level);
                                arg4 = intToString(0);
                                arg5 = intToString(counterU);
                                arg6 = intToString(counterS + agility + level + counterU);
                            }

                            bodyBuffer.setLength(0);
                            appendFormatted(bodyBuffer, dialogType + 1, 4, null);
                            bodyBuffer.append(formatMessage(305 + dialogType, arg1, arg2, arg3, arg4, arg5, arg6, null, null));
                            if (dialogType == 4) {
                                bodyBuffer.append('|');
                                bodyBuffer.append('|');
                                // Example: countC 5 gives index -1 + 2 % 9 = 1; countC 12 gives -1
                                // + 9 % 9 = -1.
                                bodyBuffer.append(getCachedString(-1 + ((countC - 1) - 2) % 9));
                            }
                        }

                        text = bodyBuffer.toString();
                        break;
                    }
                    case 38:
                        text = getCachedString(202);
                        break;
                    case 39:
                        setUnlocked(260, true);
                        text = getCachedString(260);
                        break;
                    case 42:
                        text = buildStatusText();
                        break;
                    case 43:
                        text = getStatusText();
                        break;
                    case 44:
                        text = getCachedString(201);
                        break;
                    case 46:
                        text = buttonHint;
                        break;
                    case 47:
                        text = isLoaded() ? buttonLabel3 : buttonLabel4;
                        break;
                    case 48:
                        text = buttonLabel5;
                        break;
                    case 50:
                        text = getCachedString(190);
                        break;
                    case 56:
                        text = getCachedString(129 + menuCursor);
                        break;
                    case 59:
                        text = getCachedString(189);
                        break;
                    case 79:
                        text = helpText;
                        break;
                    case 82:
                        text = getCachedString(69);
                        break;
                    case 84:
                        text = getCachedString(68);
                        break;
                    case 87:
                        text = getCachedString(67);
                        break;
                    case 90: {
                        String info = null;
                        if (frameCounter == 0) {
                            String version;
                            // Missing application properties fall back to "N/A" so the info
                            // message always has both values.
                            if ((version = readAppProperty("MIDlet-Version")) == null) {
                                version = "N/A";
                            }
                            String name;
                            if ((name = readAppProperty("MIDlet-Name")) == null) {
                                name = "N/A";
                            }
                            info = formatMessage(3, version, name, null, null, null, null, null, null);
                        }

                        textBuffer.setLength(0);
                        appendFormatted(textBuffer, frameCounter + 1, 3, getCachedString(frameCounter + 0));
                        if (frameCounter == 0) {
                            textBuffer.append(info);
                        } else {
                            textBuffer.append(getCachedString(3 + frameCounter));
                        }

                        text = textBuffer.toString();
                        break;
                    }
                    default:
                        text = null;
                }
            } else {
                text = getCachedString(textId + 225);
            }

            panel.setText(text);
        } else if (pageType == 2) {
            scrollMax = getCurrentLimit();
            // The saved position is clamped into range and written back. A limit of 0 leaves the
            // position at -1.
            if ((scrollPos = getCurrentValue()) >= scrollMax) {
                scrollPos = scrollMax - 1;
                setCurrentValue(scrollPos);
            }
        }

        refreshMarks();
        clock.reset();
        baseTime = clock.getTime();
        if (isSelectable(lookupValue(67) & 0xFF)) {
            int duration;
            // The top 16 bits of field 1 give the time limit, read unsigned; 0 means no limit.
            // Example: baseTime 1000 with duration 3000 gives deadline 4000. If the check fails,
            // deadline keeps its earlier value.
            if ((duration = readPackedValue(0, state, 1) >>> 16) > 0) {
                deadline = baseTime + duration;
            } else {
                deadline = Integer.MAX_VALUE;
            }
        }

        layoutDirty = false;
        // A full redraw is requested only when the page actually changed.
        markDirty(previous != page);
    }

    private static final boolean activateSlot(int index) {
        if (itemTypes[index] != -128) {
            useSlot(index);
            // Pending key bits are cleared after a slot action runs.
            clearKeyBits();
            return true;
        } else {
            return false;
        }
    }

    private static boolean triggerPending() {
        // A drawState of -1 means no action is pending.
        if (drawState != -1) {
            return handleAction(drawState);
        } else {
            return false;
        }
    }

    private static boolean handleAction(int slot) {
        // Cleared first, so a pending action is run at most once.
        drawState = -1;

        if (scrollMax > 0) {
            int oldPos = scrollPos;
            switch(state) {
                case 6:
                case 54:
                case 70:
                    scrollPos = adjustSelection(scrollPos, scrollMax, true);
                    break;
                default:
                    break;
            }

            // The position is stored only when adjustSelection changed it.
            if (scrollPos != oldPos) {
                markDirty(false);
                setCurrentValue(scrollPos);
            }
        }

        // A panel bound to this key consumes the input by advancing instead of running a command.
        if (currentPanel != null && currentPanel.getKey() == slot) {
            currentPanel.advance();
            updateInputState();
            return true;
        } else {
            int page = state;
            int cmd;
            // Command layout: the low byte decides whether the entry is selectable, bits 8-15 hold
            // an action, and the bits from 16 up hold the command (signed shift).
            if (!isSelectable((cmd = lookupValue(slot)) & 0xFF)) {
                return false;
            } else {
                runAction(cmd >> 8 & 0xFF);
                // The command runs only if the action did not switch page.
                if (page == state) {
                    return runCommand(cmd >> 16);
                } else {
                    return false;
                }
            }
        }
    }
}
