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
    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    @BeforeClass
    public static void startGame() {
        EmulatorHarness.start();
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = EmulatorHarness.gameClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static void set(String name, Object value) throws Exception {
        Field f = EmulatorHarness.gameClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void key(int code) {
        EmulatorHarness.press(code);
        EmulatorHarness.release(code);
    }

    static void awaitPage(int page, long millis) {
        EmulatorHarness.waitFor("page " + page, millis,
                () -> ((Integer) EmulatorHarness.field("currentScreen")) == page);
    }

    @Test
    public void a_firstStartGoesThroughLanguageSoundAndSplashToTheMainMenu() {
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
                () -> (Boolean) EmulatorHarness.field("autoMode"));
        key(RIGHT_SOFT);
        awaitPage(61, 2000);
    }

    @Test
    public void b_tablesReadBackWithTheirWidthsAndSigns() throws Exception {
        Class<?>[] ints = {int.class, int.class, int.class};
        // a full 32-bit mask, the loader page's run slot byte, a signed command (exit = -1)
        assertEquals(0x7FFFFFFF, call("readPackedValue", ints, 8, 0, 0));
        assertEquals(2, (Integer) call("readPackedValue", ints, 0, 21, 1) >> 8 & 255);
        assertEquals(-1, (Integer) call("readPackedValue", ints, 4, 2, 1) >> 16);
    }

    @Test
    public void c_languageChoiceIsWrittenAndReadBack() throws Exception {
        Class<?>[] string = {String.class};
        set("languageIndex", 3);
        call("saveRecord", string, "la");
        set("languageIndex", 0);
        call("loadRecord", string, "la");
        assertEquals(3, EmulatorHarness.field("languageIndex"));
    }

    @Test
    public void d_aboutShowsTheNameAndVersionFromTheJad() throws Exception {
        key(UP);
        key(FIRE);
        awaitPage(90, 2000);
        Method panelText = EmulatorHarness.gameClass().getClassLoader().loadClass("GlyphSlot")
                .getDeclaredMethod("getText");
        panelText.setAccessible(true);
        String text = (String) panelText.invoke(null);
        assertTrue(text, text.contains("Prison") && text.contains("1.0.0"));
        key(LEFT_SOFT);
        awaitPage(61, 2000);
    }

    @Test
    public void e_newGameInTheFirstModeOpensThePrison() {
        key(DOWN);
        key(FIRE);
        awaitPage(58, 2000);
        key(RIGHT_SOFT);
        awaitPage(30, 5000);
    }

    @Test
    public void f_pausingSuspendsTheGameUntilContinue() {
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(2, EmulatorHarness.field("appState"));
        key(RIGHT_SOFT);
        EmulatorHarness.waitFor("the game to run again", 2000,
                () -> ((Integer) EmulatorHarness.field("appState")) == 1);
    }

    @Test
    public void g_quittingSavesTheGameAndContinueBringsItBack() {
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
        for (int code : new int[] {'*', '8', '7', '8', '#'}) {
            key(code);
        }
        EmulatorHarness.waitFor("the test screen", 2000,
                () -> ((Integer) EmulatorHarness.field("debugToggleTime")) > 0);
    }

    @Test
    public void i_arrowsMoveTheCursorFromObjectToObjectAndTheViewFollows() {
        int start = (Integer) EmulatorHarness.field("commandCount");
        key(RIGHT);
        EmulatorHarness.waitFor("the cursor on an object to the right", 2000,
                () -> ((Integer) EmulatorHarness.field("commandCount")) > start);
        int right = (Integer) EmulatorHarness.field("commandCount");
        int view = (Integer) EmulatorHarness.field("anchorScreenX");
        key(LEFT);
        EmulatorHarness.waitFor("the cursor on an object to the left", 2000,
                () -> ((Integer) EmulatorHarness.field("commandCount")) < right);
        assertTrue(((Integer) EmulatorHarness.field("anchorScreenX")) < view);
        assertEquals(30, EmulatorHarness.field("currentScreen"));
    }

    static int selected(int page) {
        return ((int[]) EmulatorHarness.field("stateSelections"))[page];
    }

    static void choose(int page, int cell) {
        while (((int[]) EmulatorHarness.field("indexMap"))[selected(page)] != cell) {
            int before = selected(page);
            key(DOWN);
            EmulatorHarness.waitFor("the next item", 2000, () -> selected(page) != before);
        }
        key(FIRE);
    }

    static void newGameInMode(int mode) {
        key(LEFT_SOFT);
        awaitPage(29, 2000);
        choose(29, 48);
        awaitPage(57, 2000);
        key(RIGHT_SOFT);
        awaitPage(61, 2000);
        choose(61, 34);
        awaitPage(58, 2000);
        int from = (Integer) EmulatorHarness.field("difficulty");
        if (from != mode) {
            key(mode > from ? RIGHT : LEFT);
            EmulatorHarness.waitFor("mode " + mode, 2000, () -> (Integer) EmulatorHarness.field("difficulty") == mode);
            awaitPage(58, 2000);
        }
        key(RIGHT_SOFT);
        awaitPage(30, 5000);
    }

    @Test
    public void j_buyingABuildingOnAFreePlotTakesItsPriceAndAddsIt() throws Exception {
        // mode 1 is unlocked, and money earned, by jobs the keys of this branch can't reach yet
        byte unlocked = (Byte) EmulatorHarness.field("unlockedChapters");
        set("unlockedChapters", (byte) (unlocked | 2));
        newGameInMode(1);
        set("unlockedChapters", unlocked);
        call("addMoney", new Class<?>[] {int.class}, 1500);
        int money = (Integer) EmulatorHarness.field("money");
        // from the cell block to the free plot, where the right soft key is Build
        key(LEFT);
        EmulatorHarness.waitFor("the Build key", 2000, () -> ((int[]) EmulatorHarness.field("itemTypes"))[0] == 22);
        key(RIGHT_SOFT);
        awaitPage(73, 2000);
        key(RIGHT_SOFT);
        awaitPage(74, 2000);
        key(RIGHT_SOFT);
        awaitPage(30, 2000);
        // the cell block category costs 1000 (table 10)
        assertEquals(money - 1000, EmulatorHarness.field("money"));
        assertEquals((byte) 1, EmulatorHarness.field("extraObjects"));
        assertEquals((byte) 11, ((byte[]) EmulatorHarness.field("unitFlags"))[(Integer) EmulatorHarness.field("targetIndex")]);
        newGameInMode(0);
    }

    @Test
    public void k_buyingAFittingTakesItsCostAndSetsTheCellsLevel() throws Exception {
        EmulatorHarness.waitFor("the end of the test screen", 5000,
                () -> ((Integer) EmulatorHarness.field("debugToggleTime")) == 0);
        final int left = -3;
        final int right = -4;
        key(left);
        EmulatorHarness.waitFor("a fitting cell", 2000, () -> (Byte) EmulatorHarness.field("chosenItem") >= 1);
        call("addMoney", new Class<?>[] {int.class}, 100000);
        key(RIGHT_SOFT);
        awaitPage(25, 2000);
        // the first fitting on the right that is unlocked and not yet fitted
        for (int i = 0; i < 20 && (Integer) EmulatorHarness.field("chosenOutcome") >= 0; i++) {
            int shown = (Integer) EmulatorHarness.field("pageIndex");
            key(right);
            EmulatorHarness.waitFor("the next fitting", 2000, () -> (Integer) EmulatorHarness.field("pageIndex") != shown);
        }
        int side = (Byte) EmulatorHarness.field("activeSide");
        int slot = (Integer) EmulatorHarness.field("activeSlot");
        int level = (Integer) EmulatorHarness.field("cursorLevel");
        int cost = (Integer) call("scoreMove", new Class<?>[] {byte.class, int.class, byte.class, int.class, int.class},
                (byte) side, slot, EmulatorHarness.field("cursorKind"), EmulatorHarness.field("cursorSide"), level);
        int money = (Integer) EmulatorHarness.field("money");
        key(FIRE);
        awaitPage(30, 5000);
        assertTrue("a fitting with a price", cost > 0);
        assertEquals(money - cost, EmulatorHarness.field("money"));
        assertEquals(level, call("evaluateCell", new Class<?>[] {int.class, int.class}, side, slot));
    }

    @Test
    public void n_everyHideSuspendsTheGameAndContinueResumes() {
        Display display = Display.getDisplay(EmulatorHarness.midlet());
        Displayable game = display.getCurrent();
        Canvas other = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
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
}
