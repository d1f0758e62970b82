import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's record stores, through its own saveRecord and loadRecord, in the running MIDlet. */
public class RecordStoreTest {

    @BeforeClass
    public static void startGame() {
        EmulatorHarness.start();
    }

    private static Object call(String name, Object arg) throws Exception {
        Method m = EmulatorHarness.gameClass().getDeclaredMethod(name, arg.getClass());
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = EmulatorHarness.gameClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void languageChoiceIsWrittenAndReadBack() throws Exception {
        set("languageIndex", 3);
        call("saveRecord", "la");
        set("languageIndex", 0);
        call("loadRecord", "la");
        assertEquals(3, EmulatorHarness.field("languageIndex"));
    }
}
