/*
 * Tests saving and reloading a single-player championship in one emulator session, run in name
 * order, each test relying on what earlier ones left. a_ saves at the first lift, and b_ plays on
 * from that reloaded lift. c_ expects a saved championship when it starts, and d_ needs soundOn
 * left at 0 by a_ and an existing record 1 to overwrite.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedChampionshipTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void a_quitFromThePauseMenuAndContinueAtTheSavedEvent() {
        Phone.choose(1);
        Phone.waitFor("character select", () -> StrongManCanvas.state == 5 && Phone.menu().selectedCharacter == 0);
        Phone.pressAction(Canvas.LEFT);
        Phone.waitFor("the last character", () -> Phone.menu().selectedCharacter == 2);
        // The pound key opens the highlighted strongman's page (state 21), and RIGHT_SOFT returns
        // to select.
        Phone.press(Canvas.KEY_POUND);
        Phone.waitFor("the character's page", () -> StrongManCanvas.state == 21);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("character select", () -> StrongManCanvas.state == 5);
        Phone.fire("the standings", () -> StrongManCanvas.state == 9);
        Phone.fire("the first event", () -> StrongManCanvas.state == 4);
        Phone.waitFor("the summary", () -> StrongManCanvas.event instanceof RaceSetupScreen && StrongManCanvas.event.state == 1);
        // LEFT_SOFT on the summary puts the event in its state 4, the instructions, and RIGHT_SOFT
        // goes back to state 1.
        Phone.press(Phone.LEFT_SOFT, "the instructions", () -> StrongManCanvas.event.state == 4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the summary", () -> StrongManCanvas.event.state == 1);
        RaceSetupScreen lift = Phone.startPlay(RaceSetupScreen.class);

        // an interruption opens the event's pause menu
        Engine.instance.hideNotify();
        assertEquals(2, lift.state);
        Phone.choose(1);
        Phone.waitFor("the sound off", () -> StrongManCanvas.soundOn == 0);
        Phone.choose(0);
        Phone.waitFor("play", () -> lift.state == 3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> lift.state == 2);
        // In single player, item 2 goes straight to the title with no confirm, and the
        // championship can then be continued.
        Phone.choose(2);
        Phone.waitFor("the title", () -> StrongManCanvas.state == 1);

        Phone.choose(0);
        Phone.waitFor("the saved lift", () -> StrongManCanvas.state == 4 && StrongManCanvas.event != lift
                && StrongManCanvas.event instanceof RaceSetupScreen && StrongManCanvas.event.state == 1);
        assertEquals(1, StrongManCanvas.eventIndex);
        // The player's strongman 2 comes first with the others after it in order, and no lift has
        // been recorded yet.
        assertArrayEquals(new int[] {2, 0, 1}, StrongManCanvas.playerCharacter);
        assertArrayEquals(new int[] {-1, -1, -1}, StrongManCanvas.eventRecords);
        assertEquals(0, StrongManCanvas.soundOn);
    }

    @Test
    public void b_failingTheTruckPullEliminatesThePlayer() {
        RaceSetupScreen lift = Phone.startPlay(RaceSetupScreen.class);
        // The first lift is passed, the pull gets no input and fails, and in single player that
        // eliminates the player, giving winnerCount -1.
        Phone.playLift();
        Phone.finishEvent(lift);
        Phone.nextEvent();
        PowerMeterScreen pull = Phone.startPlay(PowerMeterScreen.class);
        Phone.finishEvent(pull);
        assertEquals(1, pull.failed);
        assertTrue(StrongManCanvas.eliminated[0]);
        Phone.nextEvent();
        Phone.waitForEnding();
        assertEquals(-1, StrongManCanvas.winnerCount);
        Phone.fire("the title", () -> StrongManCanvas.state == 1);
    }

    @Test
    public void c_newChampionshipOverASavedOneAsksFirst() {
        // Title item 1 over a saved championship asks first (state 11). Item 1 goes back to the
        // title, and item 0 starts afresh with cleared results.
        Phone.choose(1);
        Phone.waitFor("the overwrite confirm", () -> StrongManCanvas.state == 11);
        Phone.choose(1);
        Phone.waitFor("the title", () -> StrongManCanvas.state == 1);
        Phone.choose(1);
        Phone.waitFor("the overwrite confirm", () -> StrongManCanvas.state == 11);
        Phone.choose(0);
        Phone.waitFor("character select", () -> StrongManCanvas.state == 5);
        assertFalse(StrongManCanvas.eliminated[0]);
        assertEquals(-1, StrongManCanvas.eventRecords[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the title", () -> StrongManCanvas.state == 1);
    }

    // a championship saved at its last lift, which the player has still to fail, with a CPU strongman ahead
    @Test
    public void d_aCpuWinnerEndsTheChampionshipWithItsLines() throws Exception {
        // Built in the order the game reads it back: five header ints; then for each player four
        // score columns, the player index twice, a 0 and the failed-lift record; then a 0 and the
        // event's own saved state.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[][] scores = {{0, 0, 0, 0}, {900, 900, 900, 0}, {800, 800, 800, 0}};
        // -1 is a player's record before any failed lift, as a_ showed.
        int[] records = {-1, 300, 250};
        // This int is written as bytes 0, 0, 0, 1, putting 1 in byte 3, which is why soundOn reads
        // 1 after loading.
        out.writeInt(1);
        out.writeInt(10);
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(4);
        for (int player = 0; player < 3; player++) {
            for (int column = 0; column < 4; column++) {
                out.writeInt(scores[player][column]);
            }
            out.writeInt(player);
            out.writeInt(player);
            out.writeInt(0);
            out.writeInt(records[player]);
        }
        out.writeInt(0);
        RaceSetupScreen lastLift = new RaceSetupScreen();
        lastLift.reset();
        // the CPU strongmen, out of lifts, have no result in it
        lastLift.liftTimes = new int[] {0, 99, 99};
        lastLift.save(out);
        byte[] data = bytes.toByteArray();
        // setRecord overwrites record 1, which must exist from the earlier tests; RMS throws
        // InvalidRecordIDException otherwise.
        RecordStore store = RecordStore.openRecordStore("StrongMan", true);
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();

        assertEquals(0, StrongManCanvas.soundOn);
        Phone.choose(0);
        RaceSetupScreen lift = Phone.startPlay(RaceSetupScreen.class);
        assertArrayEquals(new int[] {0, 99, 99}, lift.liftTimes);
        // the sound setting is read back with the championship
        assertEquals(1, StrongManCanvas.soundOn);
        // Left without input, the lift fails and its weight becomes the player's record. The
        // ending then has no winner and names CPU player 1, with the higher scores, as leader.
        Phone.finishEvent(lift);
        assertEquals(RaceSetupScreen.weight, StrongManCanvas.eventRecords[0]);
        Phone.nextEvent();
        Phone.waitForEnding();
        assertEquals(0, StrongManCanvas.winnerCount);
        assertEquals(1, StrongManCanvas.leader);
        assertArrayEquals(new String[] {"", StrongManCanvas.messages[38], StrongManCanvas.messages[39], StrongManCanvas.messages[41]},
                StrongManCanvas.endingLines);
        Phone.fire("the title", () -> StrongManCanvas.state == 1);
    }
}
