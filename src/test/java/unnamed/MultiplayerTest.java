/*
 * Drives two-player championships. Both humans pick strongmen, then player 1 plays each event, the
 * next-player screen hands over, and player 2 plays it again, with only player 1 giving input. The
 * tests share one emulator started once and run in name order, so the second test begins at the
 * title where the first one left off.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiplayerTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * From the title, item 2 opens the player count at 2. RIGHT and LEFT check that it steps to 3
     * and back before item 1 goes on to character select.
     */
    private static void twoPlayersPickTheirStrongmen() {
        Phone.choose(2);
        Phone.waitFor("the player count", () -> StrongManCanvas.state == 3 && StrongManCanvas.humanPlayers == 2);
        Phone.pressAction(Canvas.RIGHT);
        Phone.waitFor("three players", () -> StrongManCanvas.humanPlayers == 3);
        Phone.pressAction(Canvas.LEFT);
        Phone.waitFor("two players", () -> StrongManCanvas.humanPlayers == 2);
        Phone.choose(1);
        Phone.waitFor("player 1's pick", () -> StrongManCanvas.state == 5 && StrongManCanvas.currentPlayer == 0
                && Phone.menu().selectedCharacter == 0);
        Phone.fire("player 2's pick", () -> StrongManCanvas.currentPlayer == 1 && Phone.menu().selectedCharacter == 1);
        Phone.fire("the standings", () -> StrongManCanvas.state == 9);
        assertEquals(2, StrongManCanvas.playerSlots);
        Phone.fire("the first event", () -> StrongManCanvas.state == 4);
    }

    // player 1 plays, then player 2 after the next player's screen
    @SuppressWarnings("unchecked")
    private static <T extends GameStage> T nextTurn(T event) {
        // State 12 is the screen between turns, and currentPlayer already points at player 2 when
        // it shows.
        Phone.finishEvent(event);
        assertEquals(12, StrongManCanvas.state);
        assertEquals(1, StrongManCanvas.currentPlayer);
        Phone.fire("player 2's turn", () -> StrongManCanvas.state == 4);
        // event.getClass() is typed Class<? extends GameStage>, hence the unchecked cast to
        // Class<T>.
        T turn = Phone.startPlay((Class<T>) event.getClass());
        assertTrue(turn.summary.contains(StrongManCanvas.playerLabels[3]));
        return turn;
    }

    // in multiplayer QUIT in the pause menu asks to confirm
    private static void askToQuit(GameStage event) {
        // RIGHT_SOFT opens the pause menu (state 2), and item 2 leads to state 7, a confirm that
        // single player skips.
        Phone.press(Phone.RIGHT_SOFT, "the pause menu", () -> event.state == 2);
        Phone.choose(2);
        Phone.waitFor("the quit confirm", () -> event.state == 7);
    }

    @Test
    public void a_twoPlayersTakeTurnsOverSevenEvents() {
        twoPlayersPickTheirStrongmen();
        assertArrayEquals(new int[] {0, 1}, new int[] {StrongManCanvas.playerCharacter[0], StrongManCanvas.playerCharacter[1]});

        // both fail the lift and sit out the later ones
        RaceSetupScreen lift = nextTurn(Phone.startPlay(RaceSetupScreen.class));
        Phone.finishEvent(lift);
        assertArrayEquals(new int[] {150, 150}, new int[] {StrongManCanvas.eventRecords[0], StrongManCanvas.eventRecords[1]});

        // player 1 wins each other event, player 2 fails it and plays on
        Phone.nextEvent();
        PowerMeterScreen pull = Phone.startPlay(PowerMeterScreen.class);
        askToQuit(pull);
        // Item 1, NO, goes back to the pause menu, and item 0 there resumes play.
        Phone.choose(1);
        Phone.waitFor("the pause menu", () -> pull.state == 2);
        Phone.choose(0);
        Phone.waitFor("play", () -> pull.state == 3);
        Phone.playPull();
        // no target in multiplayer
        assertEquals(StrongManCanvas.eventNames[1] + "\n\nPLAYER 2", nextTurn(pull).summary);
        // eliminated stays false after player 2's failed pull, whereas SavedChampionshipTest shows
        // a failed pull eliminating the single player.
        Phone.finishEvent(pull);
        assertEquals(1, pull.failed);
        assertFalse(StrongManCanvas.eliminated[1]);
        assertArrayEquals(new int[] {Constants.targetTotal, 0}, new int[] {pull.gauges[0], pull.gauges[1]});

        Phone.nextEvent();
        RacePlayScreen walk = Phone.startPlay(RacePlayScreen.class);
        Phone.playWalk();
        nextTurn(walk);
        Phone.finishEvent(walk);
        assertEquals(1, walk.failed);

        Phone.nextEvent();
        PuzzleLevel stones = Phone.startPlay(PuzzleLevel.class);
        Phone.playStones();
        nextTurn(stones);
        Phone.finishEvent(stones);
        assertEquals(1, stones.failed);
        // The five counts belong to player 1, who played the stones, and none to player 2.
        assertArrayEquals(new int[] {5, 0}, new int[] {stones.displayCounts[0], stones.displayCounts[1]});

        Phone.nextEvent();
        Phone.waitForEnding();
        assertEquals(7, StrongManCanvas.eventIndex);
        assertEquals(1, StrongManCanvas.winnerCount);
        // With one winner, the line is the single-player ending text followed by messages[0].
        assertEquals(StrongManCanvas.messages[26] + " " + StrongManCanvas.messages[0], StrongManCanvas.endingLines[0]);
        // Nothing here writes the store, neither a sound toggle nor the championship, so
        // savedRecord finds no record.
        assertNull(Phone.savedRecord());
        Phone.fire("the title", () -> StrongManCanvas.state == 1);
    }

    @Test
    public void b_quitFromAnEventAfterYes() {
        twoPlayersPickTheirStrongmen();
        RaceSetupScreen lift = Phone.startPlay(RaceSetupScreen.class);
        // Item 0, YES, goes straight to the title and leaves the store empty.
        askToQuit(lift);
        Phone.choose(0);
        Phone.waitFor("the title", () -> StrongManCanvas.state == 1);
        assertNull(Phone.savedRecord());
    }
}
