/*
 * Plays one full single-player championship on the emulated phone through Phone, one event after
 * another in the order the game presents them. It checks weights, gauges, saved records and the
 * ending as it goes. Every step waits on the game's static state, so the test advances only once
 * the expected screen is showing. Each event is closed with finishEvent and nextEvent before the
 * next startPlay.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChampionshipTest {
    /**
     * Both bounds are inclusive, and a failure message names the value and the range.
     */
    private static void assertBetween(int low, int high, int value) {
        assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
    }

    @Test
    public void championshipFromCharacterSelectToTheEnding() {
        Phone.start();
        Phone.choose(1);
        // Title item 1 opens character select, which starts on strongman 0.
        Phone.waitFor("character select", () -> StrongManCanvas.state == 5 && Phone.menu().selectedCharacter == 0);
        Phone.pressAction(Canvas.RIGHT);
        Phone.waitFor("the next character", () -> Phone.menu().selectedCharacter == 1);
        Phone.fire("the standings", () -> StrongManCanvas.state == 9);
        // The player took strongman 1, and the two CPU players get the others in order, 0 and 2.
        assertArrayEquals(new int[] {1, 0, 2}, StrongManCanvas.playerCharacter);
        Phone.fire("the first event", () -> StrongManCanvas.state == 4);

        RaceSetupScreen lift = Phone.startPlay(RaceSetupScreen.class);
        assertEquals(150, RaceSetupScreen.weight);
        Phone.playLift();
        Phone.finishEvent(lift);
        // A passed lift leaves the record at -1; only a failed weight is recorded, as the second
        // lift shows.
        assertEquals(-1, StrongManCanvas.eventRecords[0]);
        assertBetween(0, 30, lift.liftTimes[0]);
        assertBetween(15, 30, lift.liftTimes[1]);
        assertBetween(15, 30, lift.liftTimes[2]);

        Phone.nextEvent();
        PowerMeterScreen pull = Phone.startPlay(PowerMeterScreen.class);
        // In single player the summary ends with the event's target, which the multiplayer summary
        // leaves out.
        assertEquals(StrongManCanvas.eventNames[1] + "\n\nPLAYER 1\n\n" + StrongManCanvas.eventTargets[1], pull.summary);
        Phone.playPull();
        Phone.finishEvent(pull);
        // playPull reaches the full total for player 1, and the CPU players land between half and
        // all of it.
        assertEquals(Constants.targetTotal, pull.gauges[0]);
        assertBetween(Constants.targetTotal / 2, Constants.targetTotal, pull.gauges[1]);
        assertBetween(Constants.targetTotal / 2, Constants.targetTotal, pull.gauges[2]);

        // the second lift, 5 KG heavier, is failed: that weight is the player's record
        Phone.nextEvent();
        assertEquals(0, StrongManCanvas.leader);
        lift = Phone.startPlay(RaceSetupScreen.class);
        assertEquals(155, RaceSetupScreen.weight);
        // This lift gets no key presses and fails.
        Phone.finishEvent(lift);
        assertEquals(1, lift.failed);
        assertEquals(155, StrongManCanvas.eventRecords[0]);
        assertEquals(false, StrongManCanvas.eliminated[0]);

        Phone.nextEvent();
        RacePlayScreen walk = Phone.startPlay(RacePlayScreen.class);
        Phone.playWalk();
        Phone.finishEvent(walk);
        assertEquals(Constants.goalDistance, walk.gauges[0]);

        // the player sits out the later lifts; the stones, saved at their start, are read back as they were
        Phone.nextEvent();
        Phone.waitFor("the stones", () -> StrongManCanvas.event instanceof PuzzleLevel && StrongManCanvas.event.state == 1
                && !StrongManCanvas.reloadPending && Engine.instance.halt == 0);
        PuzzleLevel saved = (PuzzleLevel) StrongManCanvas.event;
        // hideNotify opens the pause menu, where item 2 quits to the title; title item 0 then
        // continues from the save.
        Engine.instance.hideNotify();
        Phone.choose(2);
        Phone.waitFor("the title", () -> StrongManCanvas.state == 1);
        Phone.choose(0);
        // A different PuzzleLevel object with equal symbols and offsets shows that the event was
        // rebuilt from the record.
        Phone.waitFor("the saved stones", () -> StrongManCanvas.state == 4 && StrongManCanvas.event != saved
                && StrongManCanvas.event instanceof PuzzleLevel && StrongManCanvas.event.state == 1);
        assertArrayEquals(saved.symbols, ((PuzzleLevel) StrongManCanvas.event).symbols);
        assertArrayEquals(saved.offsets, ((PuzzleLevel) StrongManCanvas.event).offsets);
        PuzzleLevel stones = Phone.startPlay(PuzzleLevel.class);
        Phone.playStones();
        // the CPU strongman's result is projected from what it has done so far, never less
        int cpuDone = PuzzleLevel.stonesDone[1] * Constants.maxTotal + stones.totals[1];
        Phone.finishEvent(stones);
        assertEquals(5, stones.displayCounts[0]);
        assertTrue(PuzzleLevel.stonesDone[1] * Constants.maxTotal + stones.totals[1] >= cpuDone);

        Phone.nextEvent();
        Phone.waitForEnding();
        // eventIndex ends at 11 here, against 7 in the two-player championship.
        assertEquals(11, StrongManCanvas.eventIndex);
        assertEquals(1, StrongManCanvas.winnerCount);
        assertEquals(0, StrongManCanvas.winners[0]);
        assertEquals(StrongManCanvas.messages[26], StrongManCanvas.endingLines[0]);
        // the finished championship is no longer saved, the sound setting is
        assertEquals(4, Phone.savedRecord().length);
        Phone.fire("the title", () -> StrongManCanvas.state == 1);
    }
}
