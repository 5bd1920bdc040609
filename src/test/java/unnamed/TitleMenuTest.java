/*
 * Exercises the title menu's own screens in one emulator session, in name order: Continue without
 * a save, an interruption while in options, and Exit, which comes last because it ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import MILE.MILEENTRY;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void a_continueWithNoSavedGameShowsNoSaveScreen() {
        // Nothing has been saved in this session, and Continue shows state 20.
        Phone.choose(0);
        Phone.waitFor("the no saved game screen", () -> StrongManCanvas.state == 20);
        Phone.fire("the title", () -> StrongManCanvas.state == 1);
    }

    @Test
    public void b_interruptionPausesTheMenuUntilFire() {
        Phone.choose(3);
        Phone.waitFor("the options", () -> StrongManCanvas.state == 2);
        // hideNotify switches to state 13 before returning, and fire goes back to the options
        // screen that was showing.
        Engine.instance.hideNotify();
        assertEquals(13, StrongManCanvas.state);
        Phone.fire("the options again", () -> StrongManCanvas.state == 2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the title", () -> StrongManCanvas.state == 1);
    }

    @Test
    public void c_exitAsksFirstThenEndsTheMidlet() {
        Phone.choose(4);
        Phone.waitFor("the exit confirm", () -> StrongManCanvas.state == 19);
        Phone.pressAction(Canvas.DOWN);
        // One DOWN moves to NO, which returns to the title. The second time, fire on the first
        // item ends the MIDlet.
        Phone.waitFor("NO", () -> StrongManCanvas.menuSelection == 1);
        Phone.fire("the title", () -> StrongManCanvas.state == 1);
        Phone.choose(4);
        Phone.waitFor("the exit confirm", () -> StrongManCanvas.state == 19);
        Phone.fire("the MIDlet's end", () -> MILEENTRY.instance == null);
        assertEquals(1, Engine.instance.exitRequested);
        assertNull(MILEENTRY.instance);
    }
}
