/*
 * Runs the game in MicroEmulator's headless mode inside the test JVM and drives it by calling the
 * canvas's key handlers directly. It then polls the game's static fields until an expected state
 * appears. press, fire and choose send input, and waitFor blocks with a timeout. startPlay,
 * finishEvent and nextEvent walk the screens around an event, and each play method reads its
 * event's fields frame by frame to press the keys that win it.
 */
package unnamed;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.app.Headless;

// Starts the game on MicroEmulator headless, presses its keys and waits on its state.
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private Phone() {
    }

    /**
     * The tests read StrongManCanvas's static fields, which they share with the game only when
     * both use one class loader, hence the system class loader option. Record stores live in
     * memory, so every start begins empty.
     */
    static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MILE.MILEENTRY"});
        waitFor("the title menu", () -> StrongManCanvas.state == 1 && StrongManCanvas.event != null
                && menu().titleScroll >= 64);
    }

    static StrongManCanvas menu() {
        return StrongManCanvas.event.menu;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 60, condition);
    }

    /**
     * Polls every 5 ms. Past the deadline it throws an AssertionError naming what was awaited, the
     * game state and the event, and an interrupt becomes the same error.
     */
    static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + StrongManCanvas.state + ", "
                        + StrongManCanvas.event + " in state " + (StrongManCanvas.event == null ? 0 : StrongManCanvas.event.state) + ")");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Calls the canvas handlers on the calling thread, the release right after the press.
     */
    static void press(int keyCode) {
        Engine.instance.keyPressed(keyCode);
        Engine.instance.keyReleased(keyCode);
    }

    static void pressAction(int gameAction) {
        press(Engine.instance.getKeyCode(gameAction));
    }

    static void fire() {
        pressAction(Canvas.FIRE);
    }

    static void fire(String what, BooleanSupplier shown) {
        press(Engine.instance.getKeyCode(Canvas.FIRE), what, shown);
    }

    // a key, again while a loading screen takes the press, until the game shows what it leads to
    static void press(int keyCode, String what, BooleanSupplier shown) {
        // If shown already holds, no key is sent. Otherwise there are up to ten presses, each
        // after loading clears and each given 5 s, before the final 60 s wait fails the test.
        for (int attempt = 0; attempt < 10 && !shown.getAsBoolean(); attempt++) {
            waitFor("loading", () -> !StrongManCanvas.reloadPending && Engine.instance.halt == 0);
            press(keyCode);
            try {
                waitFor(what, 5, shown);
            } catch (AssertionError e) {
                // the press went to a loading screen
            }
        }
        waitFor(what, shown);
    }

    // what the record store "StrongMan" holds, or null
    static byte[] savedRecord() {
        // Opening with true creates an empty store when none exists, so a fresh emulator gives
        // null rather than an exception. Record 1 is the first record added.
        try {
            RecordStore store = RecordStore.openRecordStore("StrongMan", true);
            try {
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * KEY_NUM0 to KEY_NUM9 are consecutive codes, so digit takes 0 to 9.
     */
    static void digit(int digit) {
        press(Canvas.KEY_NUM0 + digit);
    }

    // the ending, once the frame that chose it is over
    static void waitForEnding() {
        waitFor("the ending", () -> StrongManCanvas.state == 18);
        nextFrame();
    }

    // each frame starts with a new random number
    static void nextFrame() {
        // The seed changes each frame, so a new value shows that a frame has run since this call.
        int seed = StrongManCanvas.seed;
        waitFor("the next frame", () -> StrongManCanvas.seed != seed);
    }

    // a menu item, chosen with down and fire
    static void choose(int item) {
        // Only DOWN is sent; if the selection stops moving, the wait times out after 60 s.
        while (StrongManCanvas.menuSelection != item) {
            int before = StrongManCanvas.menuSelection;
            pressAction(Canvas.DOWN);
            waitFor("the menu to move", () -> StrongManCanvas.menuSelection != before);
        }
        fire();
    }

    // from the summary of an event of this class, through the curtain and the countdown, into play
    static <T extends GameStage> T startPlay(Class<T> type) {
        // State 4 with the event in its state 1 is the summary. One fire leaves it, a second
        // follows once the event reaches state 3, and the wait for three seconds of ticks covers
        // the countdown.
        waitFor("the summary of " + type.getName(), () -> StrongManCanvas.state == 4
                && type.isInstance(StrongManCanvas.event) && StrongManCanvas.event.state == 1);
        T event = type.cast(StrongManCanvas.event);
        fire("the curtain", () -> event.state != 1);
        waitFor("the countdown", () -> event.state == 3);
        fire();
        waitFor("play", () -> event.tickCount >= Engine.framesPerSecond * 3);
        return event;
    }

    // the result picture, then fire for the table
    static void finishEvent(GameStage event) {
        // Allows 90 s, because an event left without input must run out its own time. Fire then
        // leads to state 8, the results, or 12, the next player's screen.
        waitFor("the result", 90, () -> event.state == 0);
        fire("the results table or the next player", () -> StrongManCanvas.state == 8 || StrongManCanvas.state == 12);
    }

    // from the results table through the standings to the next event, or to the ending
    static void nextEvent() {
        fire("the standings", () -> StrongManCanvas.state == 9);
        fire("the next event", () -> StrongManCanvas.state == 4 || StrongManCanvas.state == 18);
    }

    static void playLift() {
        RaceSetupScreen lift = (RaceSetupScreen) StrongManCanvas.event;
        // Loops until the lift succeeds or fails, each time pressing key currentKey + 1, so a
        // currentKey of 2 is answered with key 3.
        while (lift.succeeded == 0 && lift.failed == 0) {
            int height = lift.liftHeight;
            int time = lift.timeLeft;
            digit(lift.currentKey + 1);
            // a key read before the frame chose the next one is pressed again two frames on
            waitFor("the lift to rise", () -> lift.liftHeight != height || lift.timeLeft < time - 512
                    || lift.succeeded != 0 || lift.failed != 0);
        }
    }

    static void playPull() {
        PowerMeterScreen pull = (PowerMeterScreen) StrongManCanvas.event;
        while (pull.succeeded == 0 && pull.failed == 0) {
            int frame = pull.elapsed;
            waitFor("a frame", () -> pull.elapsed != frame || pull.succeeded != 0 || pull.failed != 0);
            int needle = pull.needle;
            // Presses only when the needle's size is at least 105 and under 150: -120 gives key 4,
            // 130 gives key 6, and 100 or 150 give nothing.
            if (StrongManCanvas.abs(needle) >= 105 && StrongManCanvas.abs(needle) < 150) {
                digit(needle < 0 ? 4 : 6);
            }
        }
    }

    static void playWalk() {
        RacePlayScreen walk = (RacePlayScreen) StrongManCanvas.event;
        while (!walk.raceOver) {
            int frame = walk.elapsed;
            waitFor("a frame", () -> walk.elapsed != frame || walk.raceOver);
            // the item that the next frame judges: the furthest one within reach, after it moves on
            int lead = -1;
            // Example: live items at offsets 40 and 50 move to 48 and 58. Both are within hitRange
            // 64, and the one at 50 becomes lead. Slots of type -1 and slots not in status 2 are
            // passed over.
            for (int slot = 0; slot < walk.slotTypes.length; slot++) {
                int offset = walk.slotOffsets[slot] + Constants.slotSpeed;
                if (walk.slotTypes[slot] != -1 && walk.slotStatus[slot] == 2 && offset <= Constants.hitRange
                        && (lead == -1 || offset > walk.slotOffsets[lead] + Constants.slotSpeed)) {
                    lead = slot;
                }
            }
            // Type 0 gets no key, and the item must still be above -hitRange after its move. The
            // key pressed is the item's type.
            if (lead != -1 && walk.slotTypes[lead] != 0 && walk.slotOffsets[lead] + Constants.slotSpeed > -Constants.hitRange) {
                int slot = lead;
                digit(walk.slotTypes[slot]);
                int pressedAt = walk.elapsed;
                // Waits until the item leaves status 2 or two frames pass, so the next loop does
                // not press the same item again.
                waitFor("the hit", () -> walk.slotStatus[slot] != 2 || walk.elapsed > pressedAt + 2 || walk.raceOver);
            }
        }
    }

    static void playStones() {
        PuzzleLevel stones = (PuzzleLevel) StrongManCanvas.event;
        while (!stones.finished) {
            int frame = stones.elapsed;
            waitFor("a frame", () -> stones.elapsed != frame || stones.finished);
            // Nothing is pressed while flashTimers[0][2] runs or while any stone is away from col
            // * 256.
            if (stones.flashTimers[0][2] > 0 || !settled(stones)) {
                continue;
            }
            int[][] symbols = stones.symbols;
            // the symbol that every row holds nearest the middle column
            int best = -1;
            int bestCost = 99;
            int[] columns = new int[3];
            // Each row's cost is its nearest copy's distance from column 2, summed over the rows.
            // 99 marks a row without the symbol and ends the search for that symbol. Columns 1, 2
            // and 4 cost 1 + 0 + 2 = 3, and on a tie the lower symbol wins because the test is
            // strict.
            for (int symbol = 0; symbol < 8; symbol++) {
                int cost = 0;
                int[] found = new int[3];
                for (int row = 0; row < 3 && cost < 99; row++) {
                    int column = -1;
                    for (int col = 0; col < 5; col++) {
                        if (symbols[row][col] == symbol && (column == -1 || Math.abs(col - 2) < Math.abs(column - 2))) {
                            column = col;
                        }
                    }
                    found[row] = column;
                    cost = column == -1 ? 99 : cost + Math.abs(column - 2);
                }
                if (cost < bestCost) {
                    bestCost = cost;
                    best = symbol;
                    columns = found;
                }
            }
            // Cost 0 means every row already holds the symbol in the middle, so no key is sent.
            if (best == -1 || bestCost == 0) {
                continue;
            }
            for (int row = 0; row < 3; row++) {
                // Row r gets key 1 + 3r when its copy lies left of the middle and 3 + 3r when it
                // lies right, so row 1 at column 4 gives key 6. Each pass sends one press per row.
                if (columns[row] < 2) {
                    digit(1 + row * 3);
                } else if (columns[row] > 2) {
                    digit(3 + row * 3);
                }
            }
            int pressedAt = stones.elapsed;
            waitFor("the rows to turn", () -> stones.finished || stones.elapsed > pressedAt + 1);
        }
    }

    private static boolean settled(PuzzleLevel stones) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 5; col++) {
                if (stones.offsets[row][col] != col * 256) {
                    return false;
                }
            }
        }
        return true;
    }
}
