package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChampionshipTest {
    private static void assertBetween(int low, int high, int value) {
        assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
    }

    @Test
    public void championshipFromCharacterSelectToTheEnding() {
        Phone.start();
        Phone.choose(1);
        Phone.waitFor("character select", () -> StrongManCanvas.state == 5 && Phone.menu().selectedCharacter == 0);
        Phone.pressAction(Canvas.RIGHT);
        Phone.waitFor("the next character", () -> Phone.menu().selectedCharacter == 1);
        Phone.fire("the standings", () -> StrongManCanvas.state == 9);
        assertArrayEquals(new int[] {1, 0, 2}, StrongManCanvas.playerCharacter);
        Phone.fire("the first event", () -> StrongManCanvas.state == 4);

        RaceSetupScreen lift = Phone.startPlay(RaceSetupScreen.class);
        assertEquals(150, RaceSetupScreen.timeLimit);
        Phone.playLift();
        Phone.finishEvent(lift);
        assertEquals(-1, StrongManCanvas.eventRecords[0]);
        assertBetween(0, 30, lift.laneResults[0]);
        assertBetween(15, 30, lift.laneResults[1]);
        assertBetween(15, 30, lift.laneResults[2]);

        Phone.nextEvent();
        PowerMeterScreen pull = Phone.startPlay(PowerMeterScreen.class);
        assertEquals(StrongManCanvas.eventNames[1] + "\n\nPLAYER 1\n\n" + StrongManCanvas.footerTexts[1], pull.summary);
        Phone.playPull();
        Phone.finishEvent(pull);
        assertEquals(Constants.targetTotal, pull.gauges[0]);
        assertBetween(Constants.targetTotal / 2, Constants.targetTotal, pull.gauges[1]);
        assertBetween(Constants.targetTotal / 2, Constants.targetTotal, pull.gauges[2]);

        // the second lift, 5 KG heavier, is failed: that weight is the player's record
        Phone.nextEvent();
        assertEquals(0, StrongManCanvas.leader);
        lift = Phone.startPlay(RaceSetupScreen.class);
        assertEquals(155, RaceSetupScreen.timeLimit);
        Phone.finishEvent(lift);
        assertEquals(1, lift.mode);
        assertEquals(155, StrongManCanvas.eventRecords[0]);
        assertEquals(false, StrongManCanvas.eliminated[0]);

        Phone.nextEvent();
        RacePlayScreen walk = Phone.startPlay(RacePlayScreen.class);
        Phone.playWalk();
        Phone.finishEvent(walk);
        assertEquals(Constants.goalDistance, walk.gauges[0]);

        // the player sits out the later lifts
        Phone.nextEvent();
        PuzzleLevel stones = Phone.startPlay(PuzzleLevel.class);
        Phone.playStones();
        Phone.finishEvent(stones);
        assertEquals(5, stones.displayCounts[0]);

        Phone.nextEvent();
        Phone.waitForEnding();
        assertEquals(11, StrongManCanvas.eventIndex);
        assertEquals(1, StrongManCanvas.winnerCount);
        assertEquals(0, StrongManCanvas.winners[0]);
        assertEquals(StrongManCanvas.messages[26], StrongManCanvas.endingLines[0]);
        // the finished championship is no longer saved, the sound setting is
        assertEquals(4, Phone.savedRecord().length);
        Phone.fire("the title", () -> StrongManCanvas.state == 1);
    }
}
