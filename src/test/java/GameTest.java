/*
 * Drives the one game that the emulator harness starts, through key presses on its display and
 * through reflection on the running game class: call invokes its private static methods, set and
 * the harness's field write and read its static fields, and awaitPage and waitFor poll those
 * fields until a page or state is reached. Every test shares that game, so each one starts on the
 * page and with the money, mode and units that the test before it left. NAME_ASCENDING sorts by
 * method name as a String, and '2' sorts before '_', so c2_ runs before c_, k2_ before k_, l2_ and
 * l3_ before l_, and m2_ before m_.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game started from its JAD in headless MicroEmulator, driven by its keys, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Key codes are handed to the display exactly as given; the tests use negative codes for the
     * soft keys, arrows and fire, and plain characters for the digits, '*' and '#' in h_.
     */
    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    @BeforeClass
    public static void startGame() {
        // Only the first call launches the emulator. Each call blocks until the MIDlet class is
        // seen, or fails after the harness timeout.
        EmulatorHarness.start();
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // The lookup is on the class the emulator loaded, so parameter types must match the
        // declared ones exactly (byte is not int). The method is static, so it is invoked on null.
        Method m = EmulatorHarness.gameClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static void set(String name, Object value) throws Exception {
        // Field.set unboxes and widens but never narrows, so an Integer cannot go into a byte
        // field; callers cast to byte for byte fields, as in unlockedModes.
        Field f = EmulatorHarness.gameClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void key(int code) {
        // The release follows straight after the press on the test thread; key repeat and held-key
        // timing are not exercised here.
        EmulatorHarness.press(code);
        EmulatorHarness.release(code);
    }

    // keys reach the game on the emulator's event thread, which sets currentScreen before it runs
    // the page's entry actions
    static void awaitPage(int page, long millis) {
        // The page number is unboxed and compared on each 10 ms poll. Both fields are read again
        // each time, so a page that is still entering does not count even when its number already
        // matches.
        EmulatorHarness.waitFor("page " + page, millis,
                () -> ((Integer) EmulatorHarness.field("currentScreen")) == page
                        && !(Boolean) EmulatorHarness.field("enteringPage"));
    }

    @Test
    public void a_firstStartGoesThroughLanguageSoundAndSplashToTheMainMenu() {
        // The first-run pages come in the order the test name gives: language, sound, splash, then
        // the main menu at 61. DOWN moves to the second language, which the test expects to be
        // German ("de").
        awaitPage(37, 10000);
        key(DOWN);
        EmulatorHarness.waitFor("the second language", 2000,
                () -> "de".equals(EmulatorHarness.field("languageCode")));
        key(RIGHT_SOFT);
        awaitPage(80, 2000);
        key(RIGHT_SOFT);
        awaitPage(21, 2000);
        // the title stages take about 19 s before Start is offered
        EmulatorHarness.waitFor("the end of the title stages", 40000,
                () -> (Boolean) EmulatorHarness.field("splashDone"));
        key(RIGHT_SOFT);
        awaitPage(61, 2000);
    }

    @Test
    public void b_tablesReadBackWithTheirWidthsAndSigns() throws Exception {
        // Three int arguments, so the type array has to list int.class three times for
        // getDeclaredMethod to find it.
        Class<?>[] ints = {int.class, int.class, int.class};
        // a full 32-bit mask, the loader page's run slot byte, a signed command (exit = -1)
        assertEquals(0x7FFFFFFF, call("readPackedValue", ints, 8, 0, 0));
        // Shift binds tighter than &, so this is (v >> 8) & 255, the second byte. For example, v =
        // 0x0201 gives 2.
        assertEquals(2, (Integer) call("readPackedValue", ints, 0, 21, 1) >> 8 & 255);
        // The arithmetic shift keeps the sign, so a top half of 0xFFFF reads as -1. For example,
        // 0xFFFF0007 >> 16 is -1.
        assertEquals(-1, (Integer) call("readPackedValue", ints, 4, 2, 1) >> 16);
    }

    @Test
    public void c_languageChoiceIsWrittenAndReadBack() throws Exception {
        Class<?>[] string = {String.class};
        set("languageIndex", 3);
        // Both save and load are keyed by the record name "la"; zeroing the field in between means
        // the 3 can only have come back from the record store.
        call("saveRecord", string, "la");
        set("languageIndex", 0);
        call("loadRecord", string, "la");
        // assertEquals(Object, Object) compares the boxed Integer 3 with the boxed field, so it
        // passes only if the field holds an int.
        assertEquals(3, EmulatorHarness.field("languageIndex"));
    }

    @Test
    public void c2_aLanguageFileThatCannotBeReadEndsTheStringScan() throws Exception {
        String code = (String) EmulatorHarness.field("languageCode");
        set("languageCode", "xx");
        // The scan runs on its own daemon thread, so a scan that never ends is left behind when
        // the JVM exits and cannot hang the test run.
        Thread scan = new Thread(() -> {
            try {
                // openStringStream then builds its file name from the code "xx", which names a
                // file that the scan cannot read.
                call("openStringStream", new Class<?>[0]);
                // The loop ends only when readNextString returns true; the body is empty because
                // the test only needs the scan to finish.
                while (!(Boolean) call("readNextString", new Class<?>[0])) {
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        scan.setDaemon(true);
        scan.start();
        // join returns after 2 s even if the scan is still running, and isAlive below tells which
        // of the two happened.
        scan.join(2000);
        set("languageCode", code);
        assertTrue("the scan of /prisxx ended", !scan.isAlive());
    }

    // the text panel's text; the panel gets it on the page's first frame
    static String panelText() {
        try {
            // GlyphSlot is loaded through the game's own class loader. Its text is static and
            // shared by every panel, so this reads the text of whichever panel laid it out last.
            Method getText = EmulatorHarness.gameClass().getClassLoader().loadClass("GlyphSlot")
                    .getDeclaredMethod("getText");
            getText.setAccessible(true);
            return (String) getText.invoke(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void d_aboutShowsTheNameAndVersionFromTheJad() throws Exception {
        // From the main menu, UP then FIRE opens the about page (90); d_ expects the name and
        // version that come from the JAD.
        key(UP);
        key(FIRE);
        awaitPage(90, 2000);
        EmulatorHarness.waitFor("the about text", 2000, () -> {
            String text = panelText();
            return text != null && text.contains("Prison") && text.contains("1.0.0");
        });
        // The escaped input is made of plain backslash-u text, and the expected string is the
        // decoded characters, e-acute (00e9) and a Hangul syllable (ac00). The second one lies
        // above 8000 hex.
        key(LEFT_SOFT);
        awaitPage(61, 2000);
        // a JAD value's escapes give every char, those from 8000 up too
        assertEquals("Prison \u00e9\uac00", call("replaceUnicodeEscapes", new Class<?>[] {String.class, String.class},
                "Prison \\u00e9\\uac00", "\\u"));
    }

    @Test
    public void e_newGameInTheFirstModeOpensThePrison() {
        // DOWN then FIRE opens the new-game page (58), the page where startNewGame reads and steps
        // difficulty; RIGHT_SOFT starts the game on the play page (30).
        key(DOWN);
        key(FIRE);
        awaitPage(58, 2000);
        key(RIGHT_SOFT);
        awaitPage(30, 5000);
    }

    @Test
    public void f_pausingSuspendsTheGameUntilContinue() {
        // pauseApp runs on the test thread, and appState is read at once with no wait, so the test
        // expects the suspend to take effect before pauseApp returns.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(2, EmulatorHarness.field("appState"));
        key(RIGHT_SOFT);
        EmulatorHarness.waitFor("the game to run again", 2000,
                () -> ((Integer) EmulatorHarness.field("appState")) == 1);
    }

    @Test
    public void g_quittingSavesTheGameAndContinueBringsItBack() {
        // The same quit path as quitToMainMenu, here by position (UP, FIRE) instead of by cell;
        // back on the main menu, DOWN then FIRE picks Continue.
        key(LEFT_SOFT);
        awaitPage(29, 2000);
        key(UP);
        key(FIRE);
        awaitPage(57, 2000);
        key(RIGHT_SOFT);
        awaitPage(61, 2000);
        key(DOWN);
        key(FIRE);
        awaitPage(30, 5000);
    }

    @Test
    public void h_testCodeShowsTheTestScreen() {
        // These are the character codes of the keys (42, 56, 55, 56, 35). A test screen that is
        // shown makes debugToggleTime positive, and k_ later waits for it to return to 0.
        for (int code : new int[] {'*', '8', '7', '8', '#'}) {
            key(code);
        }
        EmulatorHarness.waitFor("the test screen", 2000,
                () -> ((Integer) EmulatorHarness.field("debugToggleTime")) > 0);
    }

    @Test
    public void i_arrowsMoveTheCursorFromObjectToObjectAndTheViewFollows() {
        // cursorScreenX only has to change; the waits compare it with the value read before each
        // key, whatever that value is.
        int start = (Integer) EmulatorHarness.field("cursorScreenX");
        key(RIGHT);
        EmulatorHarness.waitFor("the cursor on an object to the right", 2000,
                () -> ((Integer) EmulatorHarness.field("cursorScreenX")) > start);
        int right = (Integer) EmulatorHarness.field("cursorScreenX");
        int view = (Integer) EmulatorHarness.field("anchorScreenX");
        key(LEFT);
        EmulatorHarness.waitFor("the cursor on an object to the left", 2000,
                () -> ((Integer) EmulatorHarness.field("cursorScreenX")) < right);
        // The view has to move left with the cursor, so anchorScreenX is compared with its value
        // taken after the step right.
        assertTrue(((Integer) EmulatorHarness.field("anchorScreenX")) < view);
        assertEquals(30, EmulatorHarness.field("currentScreen"));
    }

    static int selected(int page) {
        // stateSelections holds the selected item index for each page, and menuItemCells maps an
        // item index to its cell id.
        return ((int[]) EmulatorHarness.field("stateSelections"))[page];
    }

    static void choose(int page, int cell) {
        // Each DOWN is awaited until the selection changes before the next one is sent, so two
        // presses cannot merge and overshoot the wanted cell.
        while (((int[]) EmulatorHarness.field("menuItemCells"))[selected(page)] != cell) {
            int before = selected(page);
            key(DOWN);
            EmulatorHarness.waitFor("the next item", 2000, () -> selected(page) != before);
        }
        key(FIRE);
    }

    static void newGameInMode(int mode) {
        // startNewGame ends by pressing Start, and the waits below decide which page comes next.
        startNewGame(mode);
        if (mode > 0) {
            // a new game in modes 1-3 opens the day's intake first; Skip takes no one in
            awaitPage(49, 5000);
            key(LEFT_SOFT);
            // the key left the page before a frame of the prison chose what the cursor is on
            EmulatorHarness.waitFor("the cursor", 2000, () -> (Integer) EmulatorHarness.field("targetIndex") >= 0);
        }
        awaitPage(30, 5000);
    }

    static void quitToMainMenu() {
        key(LEFT_SOFT);
        awaitPage(29, 2000);
        // Cell 48 is picked by id, so quitting works whichever item of page 29 happens to be
        // selected.
        choose(29, 48);
        awaitPage(57, 2000);
        key(RIGHT_SOFT);
        awaitPage(61, 2000);
    }

    static void startNewGame(int mode) {
        quitToMainMenu();
        choose(61, 34);
        awaitPage(58, 2000);
        // difficulty is read on the new-game page itself; the second awaitPage lets the page
        // settle after the change before Start is pressed.
        int from = (Integer) EmulatorHarness.field("difficulty");
        if (from != mode) {
            key(mode > from ? RIGHT : LEFT);
            EmulatorHarness.waitFor("mode " + mode, 2000, () -> (Integer) EmulatorHarness.field("difficulty") == mode);
            awaitPage(58, 2000);
        }
        key(RIGHT_SOFT);
    }

    @Test
    public void j_buyingABuildingOnAFreePlotTakesItsPriceAndAddsIt() throws Exception {
        // mode 1 unlocked and money given here make the test independent of the others
        byte unlocked = (Byte) EmulatorHarness.field("unlockedModes");
        set("unlockedModes", (byte) (unlocked | 2));
        // Bit 2 of unlockedModes opens mode 1 for this game only. The old mask goes back as soon
        // as the game has started, so later tests see the real unlocks.
        newGameInMode(1);
        set("unlockedModes", unlocked);
        // 1500 added covers the 1000 price even when the game's own money is 0.
        call("addMoney", new Class<?>[] {int.class}, 1500);
        int money = (Integer) EmulatorHarness.field("money");
        // from the cell block to the free plot, where the right soft key is Build
        key(LEFT);
        buyTheFirstBuilding();
        // the cell block category costs 1000 (table 10)
        assertEquals(money - 1000, EmulatorHarness.field("money"));
        // The expected values are cast to byte, so they box to Byte and match the byte fields; an
        // int 1 would box to Integer and fail equals.
        assertEquals((byte) 1, EmulatorHarness.field("extraObjects"));
        assertEquals((byte) 11, ((byte[]) EmulatorHarness.field("unitTypes"))[(Integer) EmulatorHarness.field("targetIndex")]);
        // sold and bought again on its plot: the new building's cells free the units that the
        // sold one's cells linked to, so no more units are in use than after the first buy
        int units = unitsInUse();
        // Sell path: the building menu (76), cell 54, the confirmation (78), then back to play.
        key(RIGHT_SOFT);
        awaitPage(76, 2000);
        choose(76, 54);
        awaitPage(78, 2000);
        key(RIGHT_SOFT);
        awaitPage(30, 2000);
        buyTheFirstBuilding();
        assertEquals(units, unitsInUse());
        // Leaves a fresh mode 0 game for the tests that come after it in name order (k2_, k_).
        newGameInMode(0);
    }

    // on the free plot under the cursor, Build, the first building of the chooser, Yes
    static void buyTheFirstBuilding() {
        // Key slot 0 holds the cell of the right soft key, and 22 is the Build cell; each later
        // RIGHT_SOFT moves on one page, 73 then 74 then back to 30.
        EmulatorHarness.waitFor("the Build key", 2000, () -> ((int[]) EmulatorHarness.field("keySlotCells"))[0] == 22);
        key(RIGHT_SOFT);
        awaitPage(73, 2000);
        key(RIGHT_SOFT);
        awaitPage(74, 2000);
        key(RIGHT_SOFT);
        awaitPage(30, 2000);
    }

    static int unitsInUse() {
        int count = 0;
        // A slot counts as in use when its code is not negative, so free slots must hold negative
        // codes.
        for (int health : (int[]) EmulatorHarness.field("appearanceCodes")) {
            count += health >= 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void k_buyingAFittingTakesItsCostAndSetsTheCellsLevel() throws Exception {
        // Waits for the test screen that h_ opened to end; with the slack built into the waits, a
        // k2_ that ran first does not break this.
        EmulatorHarness.waitFor("the end of the test screen", 5000,
                () -> ((Integer) EmulatorHarness.field("debugToggleTime")) == 0);
        key(LEFT);
        EmulatorHarness.waitFor("a fitting cell", 2000, () -> (Byte) EmulatorHarness.field("chosenCell") >= 1);
        call("addMoney", new Class<?>[] {int.class}, 100000);
        key(RIGHT_SOFT);
        awaitPage(25, 2000);
        // the first fitting on the right that is unlocked and not yet fitted
        for (int i = 0; i < 20 && (Integer) EmulatorHarness.field("chosenOutcome") >= 0; i++) {
            int shown = (Integer) EmulatorHarness.field("pageIndex");
            key(RIGHT);
            EmulatorHarness.waitFor("the next fitting", 2000, () -> (Integer) EmulatorHarness.field("pageIndex") != shown);
        }
        // Side, slot, level and cost are all read before FIRE, since FIRE spends the money and
        // refits the cell.
        int side = (Byte) EmulatorHarness.field("activeSide");
        int slot = (Integer) EmulatorHarness.field("activeSlot");
        int level = (Integer) EmulatorHarness.field("cursorLevel");
        int cost = (Integer) call("fittingCost", new Class<?>[] {byte.class, int.class, byte.class, int.class, int.class},
                (byte) side, slot, EmulatorHarness.field("cursorKind"), EmulatorHarness.field("fittedLevel"), level);
        int money = (Integer) EmulatorHarness.field("money");
        key(FIRE);
        awaitPage(30, 5000);
        assertTrue("a fitting with a price", cost > 0);
        assertEquals(money - cost, EmulatorHarness.field("money"));
        assertEquals(level, call("fittingLevel", new Class<?>[] {int.class, int.class}, side, slot));
    }

    @Test
    public void m_meetingTheTrainingGoalsCompletesItAndUnlocksTheNextModeForGood() throws Exception {
        Class<?>[] bit = {int.class};
        newGameInMode(0);
        set("unlockedModes", (byte) 1);
        // the Training score (its money) at its goal, and the day's time up: the game's own tick ends the day
        call("addMoney", new Class<?>[] {int.class}, ((int[]) EmulatorHarness.field("modeGoals"))[1] - (Integer) EmulatorHarness.field("money"));
        set("dayStartTick", (Integer) EmulatorHarness.field("currentTick") - (Integer) EmulatorHarness.field("gaugeDuration"));
        // Page 34 is the day report. Its LEFT_SOFT leads to page 2 and then page 3, where newMode
        // should already name the unlocked mode 1.
        awaitPage(34, 5000);
        key(LEFT_SOFT);
        awaitPage(2, 2000);
        assertEquals((byte) 1, EmulatorHarness.field("newMode"));
        assertEquals(true, call("isModeComplete", bit, 0));
        key(RIGHT_SOFT);
        awaitPage(3, 2000);
        key(RIGHT_SOFT);
        awaitPage(49, 5000);
        assertEquals(1, EmulatorHarness.field("difficulty"));
        key(LEFT_SOFT);
        awaitPage(30, 5000);
        // the unlock was saved in the progress record
        set("unlockedModes", (byte) 1);
        call("loadRecord", new Class<?>[] {String.class}, "gd");
        assertEquals(true, call("isModeUnlocked", bit, 1));
        newGameInMode(0);
    }

    static byte[] bytes(String name) {
        // Field.get returns the game's own array object, so a lambda that indexes it on every poll
        // sees each new value.
        return (byte[]) EmulatorHarness.field(name);
    }

    // a new inmate taken into the building in view (flag 1 off), at cell (col, row)
    static int inmateAt(int col, int row) throws Exception {
        // Arguments 0 and -1 are passed as they stand; the returned value is the new unit's index,
        // used below for flags and placement.
        int u = (Integer) call("createRandomInmate", new Class<?>[] {int.class, int.class}, 0, -1);
        call("setUnitFlag", new Class<?>[] {int.class, int.class, boolean.class, boolean.class}, u, 1, false, false);
        call("placeUnitOnCell", new Class<?>[] {byte.class, int.class, int.class}, (byte) u, col, row);
        return u;
    }

    @Test
    public void l2_anInmatePickedUpAndPutDownOnAFittingGoesThere() throws Exception {
        awaitPage(30, 5000);
        // the tips of an inmate's needs and fights seen (237, 238, 246, 258, 259), so none opens
        // over the play page
        int tips = 1 << 237 - 232 | 1 << 238 - 232 | 1 << 246 - 232 | 1 << 258 - 232 | 1 << 259 - 232;
        set("optionFlags", (Integer) EmulatorHarness.field("optionFlags") | tips);
        // an inmate in the prison, content (no need sends him anywhere), under the cursor
        int u = (Integer) call("createRandomInmate", new Class<?>[] {int.class, int.class}, 0, -1);
        call("setUnitFlag", new Class<?>[] {int.class, int.class, boolean.class, boolean.class}, u, 1, false, false);
        ((int[]) EmulatorHarness.field("foodScores"))[u] = 10000;
        call("selectUnit", new Class<?>[] {int.class, int.class}, -1, u);
        EmulatorHarness.waitFor("the Pick up key", 2000, () -> ((int[]) EmulatorHarness.field("keySlotCells"))[0] == 27);
        key(RIGHT_SOFT);
        EmulatorHarness.waitFor("the inmate in hand", 2000, () -> (Integer) EmulatorHarness.field("focusIndex") == u);
        key(LEFT);
        // Waiting for targetIndex < 0 as well makes sure that the cursor is on the fitting and not
        // on a unit.
        EmulatorHarness.waitFor("a fitting cell", 2000, () -> (Byte) EmulatorHarness.field("chosenCell") > 0
                && (Integer) EmulatorHarness.field("targetIndex") < 0);
        // Slot and side are read before FIRE drops the inmate, because the cell to expect is
        // looked up from them.
        int slot = (Byte) EmulatorHarness.field("chosenCell");
        int side = (Byte) EmulatorHarness.field("activeSide");
        key(FIRE);
        byte col = ((byte[][]) EmulatorHarness.field("cellCols"))[side][slot];
        byte row = ((byte[][]) EmulatorHarness.field("cellRows"))[side][slot];
        EmulatorHarness.waitFor("the inmate at the fitting", 10000,
                () -> bytes("unitCol")[u] == col && bytes("unitRow")[u] == row);
        assertEquals(-1, EmulatorHarness.field("focusIndex"));
    }

    @Test
    public void k2_fireOnAFittingTooDearSaysWhyWithItsPrice() throws Exception {
        // the new game's guard at his place, then in the far corner (5, 5), out of the way of the
        // cursor's step left to a fitting
        int guard = (Integer) EmulatorHarness.field("firstGuard");
        // The test expects state 30 once the guard has reached his place; he is then moved to (5,
        // 5).
        EmulatorHarness.waitFor("the guard at his place", 10000, () -> bytes("unitStates")[guard] == 30);
        call("placeUnitOnCell", new Class<?>[] {byte.class, int.class, int.class}, (byte) guard, 5, 5);
        key(LEFT);
        EmulatorHarness.waitFor("a fitting cell", 2000, () -> (Byte) EmulatorHarness.field("chosenCell") >= 1);
        // Adding minus the current money leaves exactly 0, so any fitting with a price is too
        // dear.
        call("addMoney", new Class<?>[] {int.class}, -(Integer) EmulatorHarness.field("money"));
        key(RIGHT_SOFT);
        awaitPage(25, 2000);
        // Steps through at most 20 fittings until the outcome is 186, the one this test expects
        // for a purchase refused for price.
        for (int i = 0; i < 20 && (Integer) EmulatorHarness.field("chosenOutcome") != 186; i++) {
            int shown = (Integer) EmulatorHarness.field("pageIndex");
            key(RIGHT);
            EmulatorHarness.waitFor("the next fitting", 2000, () -> (Integer) EmulatorHarness.field("pageIndex") != shown);
        }
        int cost = (Integer) call("fittingCost", new Class<?>[] {byte.class, int.class, byte.class, int.class, int.class},
                EmulatorHarness.field("activeSide"), EmulatorHarness.field("activeSlot"), EmulatorHarness.field("cursorKind"),
                EmulatorHarness.field("fittedLevel"), EmulatorHarness.field("cursorLevel"));
        key(FIRE);
        awaitPage(53, 2000);
        String why = (String) EmulatorHarness.field("reasonText");
        // The reason has to contain the price with a dollar sign and a full stop; for example, a
        // cost of 250 gives "$250.".
        assertTrue(why, why.contains("$" + cost + "."));
        key(FIRE);
        awaitPage(25, 2000);
        key(LEFT_SOFT);
        awaitPage(30, 2000);
    }

    @Test
    public void l_takingARowInAddsItsFourInmatesAndPaysItsFee() throws Exception {
        byte unlocked = (Byte) EmulatorHarness.field("unlockedModes");
        set("unlockedModes", (byte) (unlocked | 2));
        // startNewGame rather than newGameInMode, so that the test stops on the intake page (49)
        // and takes a row instead of skipping.
        startNewGame(1);
        awaitPage(49, 5000);
        set("unlockedModes", unlocked);
        key(RIGHT);
        EmulatorHarness.waitFor("the second row", 2000, () -> (Integer) EmulatorHarness.field("rosterRow") == 1);
        awaitPage(49, 2000);
        // Copied before the intake is taken, since the roster may change once its units are taken
        // in.
        byte[] grid = ((byte[]) EmulatorHarness.field("intakeRoster")).clone();
        int fee = (Integer) call("computeIntakeFee", new Class<?>[0]);
        int money = (Integer) EmulatorHarness.field("money");
        key(RIGHT_SOFT);
        awaitPage(51, 2000);
        key(RIGHT_SOFT);
        awaitPage(33, 2000);
        // Taking in the row adds the fee to the money.
        assertEquals(money + fee, EmulatorHarness.field("money"));
        assertEquals(4, EmulatorHarness.field("arrivalCount"));
        int[] health = (int[]) EmulatorHarness.field("appearanceCodes");
        int inmates = 0;
        // Only the first 24 unit slots are counted; the new game has no other inmates there, so
        // exactly the four arrivals show.
        for (int u = 0; u < 24; u++) {
            inmates += health[u] >= 0 ? 1 : 0;
        }
        assertEquals(4, inmates);
        // Entries 4 to 7 of the copied roster are the second row, and each of those units must now
        // be in use.
        for (int i = 4; i < 8; i++) {
            assertTrue(health[grid[i]] >= 0);
        }
        key(RIGHT_SOFT);
        awaitPage(32, 2000);
        key(RIGHT_SOFT);
        awaitPage(30, 2000);
    }

    @Test
    public void l2_guardComesToAFightAndStopsItBeforeItsTimeIsUp() throws Exception {
        // the guard the new game put in, at his place, and an inmate in his building (flag 1 off,
        // as for those taken in) three cells from him
        int guard = (Integer) EmulatorHarness.field("firstGuard");
        EmulatorHarness.waitFor("the guard at his place", 10000, () -> bytes("unitStates")[guard] == 30);
        // Guard and inmate must be on the same side; the guard then goes to (5, 5), three cells
        // away from (2, 2) along each axis.
        int u = inmateAt(2, 2);
        assertEquals(bytes("unitSides")[u], bytes("unitSides")[guard]);
        call("placeUnitOnCell", new Class<?>[] {byte.class, int.class, int.class}, (byte) guard, 5, 5);
        // State 10 is forced here, and the test then waits for it to leave that state.
        call("setUnitState", new Class<?>[] {int.class, byte.class, boolean.class}, u, (byte) 10, true);
        int start = (Integer) EmulatorHarness.field("currentTick");
        EmulatorHarness.waitFor("the end of the fight", 20000, () -> bytes("unitStates")[u] != 10);
        assertTrue("stopped after " + ((Integer) EmulatorHarness.field("currentTick") - start) + " ticks",
                (Integer) EmulatorHarness.field("currentTick") - start < 120);
        // Ending within two cells on both axes means the guard walked at least from (5, 5) to (4,
        // 4).
        assertTrue(Math.abs(bytes("unitCol")[guard] - bytes("unitCol")[u]) <= 2
                && Math.abs(bytes("unitRow")[guard] - bytes("unitRow")[u]) <= 2);
    }

    @Test
    public void l3_anAngryInmateStartsNoFightWithAGuardNearEnoughToStopIt() throws Exception {
        // an angry inmate beside another, two cells from the building's guard; no angry warning
        set("shownHints", (byte) ((Byte) EmulatorHarness.field("shownHints") | 2));
        int guard = (Integer) EmulatorHarness.field("firstGuard");
        EmulatorHarness.waitFor("the guard at his place", 10000, () -> bytes("unitStates")[guard] == 30);
        inmateAt(1, 1);
        int angry = inmateAt(2, 2);
        // With the guard at (4, 2), two columns from the angry inmate at (2, 2), alertLevel must
        // stay 0 for 30 ticks.
        call("placeUnitOnCell", new Class<?>[] {byte.class, int.class, int.class}, (byte) guard, 4, 2);
        ((int[]) EmulatorHarness.field("angerScores"))[angry] = 10000;
        set("alertLevel", 0);
        int start = (Integer) EmulatorHarness.field("currentTick");
        EmulatorHarness.waitFor("30 ticks", 10000, () -> (Integer) EmulatorHarness.field("currentTick") > start + 30);
        assertEquals(0, EmulatorHarness.field("alertLevel"));
    }

    @Test
    public void n_everyHideSuspendsTheGameAndContinueResumes() {
        // Showing another canvas hides the game's displayable; it is then put back and continued,
        // twice.
        Display display = Display.getDisplay(EmulatorHarness.midlet());
        Displayable game = display.getCurrent();
        Canvas other = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        // Two rounds check that the hide after a resume also suspends, not just the first one.
        for (int hide = 1; hide <= 2; hide++) {
            display.setCurrent(other);
            EmulatorHarness.waitFor("hide " + hide + " to suspend the game", 2000,
                    () -> ((Integer) EmulatorHarness.field("appState")) == 2);
            display.setCurrent(game);
            EmulatorHarness.waitFor("the game shown again", 2000, () -> game.isShown());
            key(RIGHT_SOFT);
            EmulatorHarness.waitFor("the game to run again", 2000,
                    () -> ((Integer) EmulatorHarness.field("appState")) == 1);
        }
    }

    @Test
    public void m2_aDayEndsWithItsIntakeFeesOnTheReportAndLeavesTheMoneyAsItIs() throws Exception {
        // mode 1, a row taken in today (the intake test): the day's time up
        awaitPage(30, 5000);
        // m2_ runs right after l_, so today's money is still above dayStartMoney by the intake
        // fee.
        int money = (Integer) EmulatorHarness.field("money");
        int fees = money - (Integer) EmulatorHarness.field("dayStartMoney");
        assertTrue("a fee today", fees > 0);
        set("dayStartTick", (Integer) EmulatorHarness.field("currentTick") - (Integer) EmulatorHarness.field("gaugeDuration"));
        awaitPage(34, 5000);
        key(RIGHT);
        key(RIGHT);
        EmulatorHarness.waitFor("the income page", 2000, () -> ((Byte) EmulatorHarness.field("reportPage")) == 2);
        // the page's text, as the report built it
        EmulatorHarness.waitFor("the fees", 2000, () -> String.valueOf(panelText()).contains(": " + fees + "|"));
        assertEquals(money, EmulatorHarness.field("money"));
        assertEquals(money, ((int[]) EmulatorHarness.field("modeScores"))[1]);
        key(LEFT_SOFT);
        // the unlocks that money reached (not the next mode's prompt 3), then the next day's intake
        EmulatorHarness.waitFor("the report's end", 2000, () -> (Integer) EmulatorHarness.field("currentScreen") != 34);
        // (the play page opens it on the day's first tick, with no key: its right soft key would
        // open the menu of the building under the cursor)
        for (int i = 0; i < 8 && (Integer) EmulatorHarness.field("currentScreen") != 49; i++) {
            int page = (Integer) EmulatorHarness.field("currentScreen");
            if (page != 30) {
                key(page == 3 ? LEFT_SOFT : RIGHT_SOFT);
            }
            Thread.sleep(500);
        }
        awaitPage(49, 5000);
        // the money is below mode 1's goal: the mode is not complete and mode 2 stays locked
        assertTrue("below the goal", money < ((int[]) EmulatorHarness.field("modeGoals"))[2]);
        assertEquals(false, call("isModeComplete", new Class<?>[] {int.class}, 1));
        assertEquals(false, call("isModeUnlocked", new Class<?>[] {int.class}, 2));
        key(LEFT_SOFT);
        awaitPage(30, 5000);
    }

    @Test
    public void m2_continueAfterARestartGetsTheModesMoneyBack() throws Exception {
        int money = (Integer) EmulatorHarness.field("money");
        quitToMainMenu();
        // a restart: nothing in memory, the progress read back
        set("money", 0);
        ((int[]) EmulatorHarness.field("modeScores"))[1] = 0;
        set("difficulty", 0);
        call("loadRecord", new Class<?>[] {String.class}, "gd");
        // Cell 35 on the main menu is Continue, picked by id.
        choose(61, 35);
        awaitPage(30, 5000);
        assertEquals(1, EmulatorHarness.field("difficulty"));
        assertEquals(money, EmulatorHarness.field("money"));
    }
}
