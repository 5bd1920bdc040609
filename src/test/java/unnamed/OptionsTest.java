/*
 * Checks the options screens: the sound toggle and how it is stored beside a saved championship,
 * and paging through controls and help. The tests share one emulator and run in name order. a_ and
 * b_ end on the options screen, and the next test picks up there.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * Fire on the options screen flips soundOn. One more frame lets the music follow it, and byte
     * 3 of the record holds the new value.
     */
    private static void toggleSound(int soundOn) {
        Phone.fire("the sound " + soundOn, () -> StrongManCanvas.soundOn == soundOn);
        Phone.nextFrame();
        assertEquals(soundOn == 1, StrongManCanvas.musicPlaying);
        assertEquals(soundOn, Phone.savedRecord()[3]);
    }

    @Test
    public void a_soundIsSavedBesideTheSavedChampionship() {
        Phone.choose(1);
        Phone.waitFor("character select", () -> StrongManCanvas.state == 5 && Phone.menu().selectedCharacter == 0);
        // Leaving character select with RIGHT_SOFT saves a championship, so the record grows past
        // its first four bytes.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the title", () -> StrongManCanvas.state == 1);
        byte[] championship = Phone.savedRecord();
        assertTrue(championship.length > 4);

        Phone.choose(3);
        Phone.waitFor("the options", () -> StrongManCanvas.state == 2);
        toggleSound(0);
        // Toggling the sound rewrites only the first four bytes, and the championship bytes after
        // them stay the same.
        assertArrayEquals(Arrays.copyOfRange(championship, 4, championship.length),
                Arrays.copyOfRange(Phone.savedRecord(), 4, championship.length));
        toggleSound(1);
        assertEquals(championship.length, Phone.savedRecord().length);
    }

    @Test
    public void b_controlsPagesTurnBothWays() {
        Phone.choose(1);
        Phone.waitFor("the controls", () -> StrongManCanvas.state == 22);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("page 2", () -> StrongManCanvas.helpPage == 1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("page 1", () -> StrongManCanvas.helpPage == 0);
        // RIGHT_SOFT steps through pages 1 to 3, and one more press from the last page returns to
        // options.
        for (int page = 1; page < 4; page++) {
            int next = page;
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("the next page", () -> StrongManCanvas.helpPage == next);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the options", () -> StrongManCanvas.state == 2);
    }

    @Test
    public void c_helpPagesEndWithTheVersionThenBackToTheTitle() {
        Phone.choose(2);
        Phone.waitFor("the help", () -> StrongManCanvas.state == 23);
        assertTrue(StrongManCanvas.helpPages[3].endsWith("\n\nVERSION 1.0.1"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("page 2", () -> StrongManCanvas.helpPage == 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("page 3", () -> StrongManCanvas.helpPage == 2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the options", () -> StrongManCanvas.state == 2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the title", () -> StrongManCanvas.state == 1);
    }
}
