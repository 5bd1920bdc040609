package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChampionshipTest {
    @Test
    public void championshipToTheEnding() {
        Phone.start();
        Phone.choose(1);
        Phone.waitFor("character select", () -> StrongManCanvas.state == 5 && Phone.menu().selectedCharacter != -1);
        Phone.fire("the standings", () -> StrongManCanvas.state == 9);
        Phone.fire("the first event", () -> StrongManCanvas.state == 4);
        RaceSetupScreen lift = Phone.startPlay(RaceSetupScreen.class);
        Phone.playLift();
        Phone.finishEvent(lift);
        System.out.println("LIFT done " + StrongManCanvas.state + " mode " + lift.mode + " delay " + lift.delay + " left " + lift.timeLeft + " rec " + StrongManCanvas.eventRecords[0] + " cur " + StrongManCanvas.currentPlayer);
        Phone.nextEvent();
        PowerMeterScreen pull = Phone.startPlay(PowerMeterScreen.class);
        Phone.playPull();
        System.out.println("PULL " + pull.delay + " " + pull.mode + " " + pull.target);
        Phone.finishEvent(pull);
        Phone.nextEvent();
        lift = Phone.startPlay(RaceSetupScreen.class);
        Phone.finishEvent(lift);
        System.out.println("LIFT2 " + StrongManCanvas.eventRecords[0]);
        Phone.nextEvent();
        RacePlayScreen walk = Phone.startPlay(RacePlayScreen.class);
        Phone.playWalk();
        System.out.println("WALK " + walk.delay + " " + walk.mode + " " + walk.target);
        Phone.finishEvent(walk);
        Phone.nextEvent();
        PuzzleLevel stones = Phone.startPlay(PuzzleLevel.class);
        Phone.playStones();
        System.out.println("STONES " + stones.delay + " " + stones.mode + " " + stones.target);
        Phone.finishEvent(stones);
        Phone.nextEvent();
        Phone.waitFor("the ending", () -> StrongManCanvas.state == 18);
        System.out.println("END " + StrongManCanvas.winnerCount + " " + java.util.Arrays.toString(StrongManCanvas.endingLines));
    }
}
