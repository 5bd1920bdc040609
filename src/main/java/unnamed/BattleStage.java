/*
 * Runs a two-slot strength contest on top of the stage framework. Each frame, advancePower moves
 * slot 1's power by 102, upward while updateCountdown marks a push and downward otherwise, and
 * accumulate adds any power above the threshold into that slot's running total. updateRamp plays
 * the hit animation once slot 0 reaches a limit, and the miss animation once slot 0 has spent
 * enough frames at or below zero. computeScores and rollCpuResults turn totals and elapsed frames
 * into per-player gauges, seconds and menu scores, and save/load persist the counters after the
 * base stage's fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class BattleStage extends GameStage {

    /**
     * Current power of the two slots; advancePower drives slot 1 and updateRamp reads slot 0.
     */
    public int[] power = {0, 0};

    /**
     * Running sums of power above the threshold, one per slot; they are capped at maxTotal only
     * when copied into gauges.
     */
    public int[] totals = {0, 0};
    public static int threshold = 384;

    public int elapsed;

    public static int maxTotal = 256000;
    public static int timeLimit = 30;
    public int rampFrames = 0;
    public int rampStarted = 0;
    public int releaseFrames = 0;
    public int releaseDone = 0;
    /**
     * releaseFrames starts 40 below zero, so the miss animation waits 40 extra frames at zero
     * power before its 96-frame count completes; a negative rampFrames draws nothing until the
     * ramp starts.
     */
    public int releaseStart = -40;
    public int rampStart = -10;
    public int rampLength = 96;
    public int releaseLength = 96;
    public int moving = 0;
    public int countdown = 0;
    public static int pauseFrames = 7;
    public int direction = 1;
    /**
     * Per-player-slot results in seconds and capped totals; 900 seconds marks an eliminated or
     * not-yet-played slot.
     */
    public int[] timers = {0, 0, 0};
    public int[] gauges = {0, 0, 0};
    public int pace = 0;

    
    @Override
    public void reset() {
        fill(power, 0);
        fill(totals, 0);
        // pace is measured in frames and defaults to the whole time limit.
        pace = timeLimit * Engine.framesPerSecond;
        super.reset();
        rampFrames = rampStart;
        rampStarted = 0;
        releaseFrames = releaseStart;
        releaseDone = 0;
    }

    public int getThreshold() {
        return threshold;
    }

    public final void accumulate(int index) {
        // For example, power 500 over threshold 384 adds 116; power at or under the threshold adds
        // nothing.
        totals[index] += computeOverflow(power[index], getThreshold());
    }

    public final int computeOverflow(int value, int limit) {
        if (value > getThreshold()) {
            return value - limit;
        }
        return 0;
    }

    public void updateCountdown() {
        // Cycle of 16 calls: setting 8 marks pushing for the values 8 down to 1, then 0 down to -7
        // are idle, and -8 restarts it.
        if (--countdown < -pauseFrames) {
            countdown = 8;
        }
        moving = 0;
        if (countdown > 0) {
            moving = 1;
        }
    }

    public final void advancePower() {
        if (this.moving > 0) {
            this.power[1] += 102 * direction;
        } else {
            this.power[1] -= 102;
        }
        // Bounded through StrongManCanvas.clamp by getThreshold() and Constants.loadLimit before
        // the overflow is added.
        this.power[1] = StrongManCanvas.clamp(this.power[1], getThreshold(), Constants.loadLimit);
        accumulate(1);
    }

    public void computeScores() {
        timers[StrongManCanvas.currentPlayer] = elapsed / Engine.framesPerSecond;
        gauges[StrongManCanvas.currentPlayer] = StrongManCanvas.min(totals[0], maxTotal);
        for (int i = 0; i < StrongManCanvas.playerSlots; i++) {
            if (StrongManCanvas.eliminated[i] || i > StrongManCanvas.currentPlayer) {
                timers[i] = 900;
            }
        }
        // With several humans, slot 1 holds a player's own result, so it is not projected and
        // turnIndex is not advanced.
        if (StrongManCanvas.humanPlayers > 1) {
            return;
        }
        // Scale the second slot's result to the full total within the time limit
        if (totals[1] < maxTotal) {
            // candidate projects the frames slot 1 would need to reach maxTotal at its rate so
            // far: pace 600 and totals[1] 128000 give 1200; with a 900-frame limit, totals[1]
            // becomes 128000*900/600 = 192000 and pace 900.
            int candidate = pace * maxTotal / totals[1];
            if (candidate > timeLimit * Engine.framesPerSecond) {
                int limit = timeLimit * Engine.framesPerSecond;
                totals[1] = StrongManCanvas.min(totals[1] * limit / pace, maxTotal);
                pace = timeLimit * Engine.framesPerSecond;
            } else {
                pace = candidate;
                totals[1] = maxTotal;
            }
        }
        gauges[1] = StrongManCanvas.min(totals[1], maxTotal);
        timers[1] = pace / Engine.framesPerSecond;
        StrongManCanvas.turnIndex++;
    }

    public final void restorePace() {
        if (totals[1] <= maxTotal) {
            pace = elapsed;
        }
    }

    public final void updateRamp(int x, int y, int limit) {
        // rampStarted latches, so the hit animation runs only once per reset.
        if (rampStarted == 0 && this.power[0] >= limit) {
            rampFrames = rampLength;
            rampStarted = 1;
        }
        // Frames at zero power accumulate without being reset, and the latch stops counting once
        // releaseLength is reached.
        if (releaseDone == 0 && this.power[0] <= 0) {
            releaseFrames++;
            if (releaseFrames >= releaseLength) {
                releaseFrames = releaseLength;
                releaseDone = 1;
            }
        }
        if (rampStarted == 1 && rampFrames > 0) {
            drawHit(x, y, rampLength - rampFrames);
            rampFrames--;
        }
        if (releaseDone == 1 && releaseFrames > 0) {
            drawMiss(x, y, releaseLength - releaseFrames);
            releaseFrames--;
        }
    }

    public void rollCpuResults() {

        int firstSlot = StrongManCanvas.humanPlayers;
        // With one human, slot 1 is filled by computeScores, so random results start at slot 2.
        if (StrongManCanvas.humanPlayers == 1) {
            firstSlot++;
        }
        for (int i = firstSlot; i < StrongManCanvas.playerSlots; i++) {
            timers[i] = timeLimit;
            gauges[i] = StrongManCanvas.wrap(StrongManCanvas.nextRandom(), maxTotal / 2, maxTotal);
        }
        for (int i = 0; i < StrongManCanvas.playerSlots; i++) {
            if (StrongManCanvas.eliminated[i]) {
                timers[i] = 900;
            }
        }
        for (int i = 0; i < StrongManCanvas.playerSlots; i++) {
            if (!StrongManCanvas.eliminated[i]) {
                // The gauge dominates and fewer seconds break ties: gauge 200000, limit 30, timer
                // 12 gives 6000018.
                int score = gauges[i] * timeLimit + timeLimit - timers[i];
                menu.addScore(i, score);
            }
        }
    }

    public void save(DataOutputStream output) throws IOException {
        super.save(output);
        // Written after the base fields, in the same order load reads them.
        output.writeInt(power[0]);
        output.writeInt(power[1]);
        output.writeInt(totals[0]);
        output.writeInt(totals[1]);
        output.writeInt(elapsed);
    }

    public void load(DataInputStream input) throws IOException {
        super.load(input);
        power[0] = input.readInt();
        power[1] = input.readInt();
        totals[0] = input.readInt();
        totals[1] = input.readInt();
        elapsed = input.readInt();
    }
}
