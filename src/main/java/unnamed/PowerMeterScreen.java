/*
 * Runs a power-meter event in which a needle sweeps across a gauge, each tap of key 7 or 9 changes
 * power according to how far the needle is from centre, and power feeds a running total until it
 * reaches the target or the time limit passes. update calls updateTick once per frame; that method
 * draws the scene, then either handles keys, needle and power or, once the event has ended,
 * animates the result and finally sets state to 0. showMarker and drawOverlay share the marker
 * arrays and stallFlag: showMarker writes slot 0 and drawOverlay counts it down and draws it.
 * showResults builds the standings table, and both reset and load end in resetDefaults.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PowerMeterScreen extends BattleStage {
    /**
     * One flag per player index 0 to 2, read by skipsTurn and zeroed only by resetStatics, not by
     * reset.
     */
    public static int[] skipped = new int[3];
    public static final int loadScale = Constants.loadLimit;
    public int baseRate = 37;
    public int stallFlag = 0;
    public int needleRange = 248;
    /**
     * Ascending bounds on the needle's absolute position; a scored tap uses the first bound it is
     * below, so a needle at exactly 248 matches no zone and adds nothing.
     */
    public int[] thresholds = new int[]{105, 150, 176, 195, needleRange};
    /**
     * Power change for the zone of the same index in thresholds; the innermost zone, below 105,
     * takes 30 away.
     */
    public int[] deltas = new int[]{-30, Constants.firstStepDelta, Constants.stepDelta, Constants.stepDelta, Constants.stepDelta};
    public int missPenalty = Constants.heatStep;
    public int coolingRate = Constants.cooling;
    /**
     * Seven marker slots; showMarker only ever fills slot 0 and drawOverlay draws at most one slot
     * per frame.
     */
    public int[] markerTypes = new int[7];
    public int[] markerTimers = new int[7];
    private int[] markerPositions = new int[7];
    /**
     * Signed position where 0 is the gauge centre; updateTick keeps it within plus or minus
     * needleRange.
     */
    public int needle = 0;
    public int needleDirection = 1;
    public static String lastLabel;


    public static void resetStatics() {
        GameStage.fill(skipped, 0);
    }

    public final int skipsTurn(int player) {
        return skipped[player];
    }

    public final boolean update() {
        return updateTick();
    }

    public final boolean showResults() {
        return drawResultsTable();
    }

    public final void reset() {
        // The superclass reset runs first so the fields set after it and in resetDefaults are not
        // overwritten by it.
        super.reset();
        this.elapsed = 0;
        this.power[0] = 0;
        super.totals[0] = 0;
        this.resetDefaults();
    }

    /**
     * Restores the limits and pacing; load calls it after super.load, so these values replace
     * whatever was read from the stream.
     */
    private void resetDefaults() {
        this.maxTotal = Constants.targetTotal;
        this.timeLimit = Constants.pullTime;
        this.needle = 0;
        this.pauseFrames = 7;
        this.baseRate = 37;
    }

    public final void load(DataInputStream stream) throws IOException {
        super.load(stream);
        this.resetDefaults();
    }

    public final String title() {
        return StrongManCanvas.eventNames[1];
    }

    public final String detail() {
        return StrongManCanvas.eventTargets[1];
    }

    private boolean updateTick() {
        this.drawBackground();
        this.drawOverlay();
        if (this.elapsed > this.timeLimit * Engine.framesPerSecond || super.totals[0] >= this.maxTotal) {
            // resultFrame stops at 32, and state drops to 0 from frame 20, so the result shows for
            // 20 frames before the stage ends.
            if (this.resultFrame < 32) {
                ++this.resultFrame;
            }
            if (this.resultFrame >= 20) {
                this.state = 0;
            }
            if (super.totals[0] >= this.maxTotal) {
                // succeeded is still 0 only on the first success frame, so the effect plays once.
                if (this.succeeded == 0 && StrongManCanvas.soundOn == 1) {
                    GameStage.engine.playEffect();
                }
                this.succeeded = 1;
                this.drawSuccess(64, 94, this.resultFrame);
            } else {
                this.failed = 1;
                this.drawFailure(64, 94, this.resultFrame);
            }
        } else {
            this.restorePace();
            if (Engine.keys[7] != 0 || Engine.keys[9] != 0) {
                // The penalty test below does not depend on t, so it can fire only on the first
                // pass; otherwise the loop just looks for the first zone containing the needle.
                for (int t = 0; t < this.thresholds.length; ++t) {
                    // key 9 counts while the needle is left of centre, key 7 while it is right of it
                    if (this.needle < 0 ? Engine.keys[9] != 0 : Engine.keys[7] != 0) {
                        this.showMarker(0, 5, this.needle);
                        // Only the key that caused the penalty is cleared, consuming this press.
                        if (this.needle < 0) {
                            Engine.keys[9] = 0;
                        } else {
                            Engine.keys[7] = 0;
                        }
                        this.power[0] -= this.missPenalty;
                        break;
                    }
                    if (StrongManCanvas.abs(this.needle) < this.thresholds[t] && this.stallFlag == 0) {
                        this.power[0] += this.deltas[t];
                        this.showMarker(t, 5, this.needle);
                        break;
                    }
                }
            } else {
                // With no key held, power decays in proportion to its current value, so high power
                // falls faster.
                this.stallFlag = 0;
                this.power[0] -= (this.coolingRate * this.power[0] >> 8) / (loadScale >> 8);
            }
            // Power is clamped to the range 0 to loadScale before it is added to the total.
            this.power[0] = StrongManCanvas.min(loadScale, this.power[0]);
            this.power[0] = StrongManCanvas.max(0, this.power[0]);
            // In autoPlay the gain is shifted left by 4, a factor of 16.
            int locked = GameStage.autoPlay ? 4 : 0;
            super.totals[0] += (this.computeOverflow(this.power[0], 384) << locked);
            if (this.stallFlag == 0) {
                // Speed grows with the total: baseRate 37 with total 0 gives 40 per tick; total
                // 76800 gives 768 >> 8 = 3, so 37 + 6 + 3 = 46, and the cap of 4 limits it to 48.
                this.needle += this.needleDirection * (this.baseRate + StrongManCanvas.min(super.totals[0] / 100 >> 8, 4) * 2 + 3);
            }
            // An overshoot clamps the needle to the edge; after a tap, stallFlag keeps the needle
            // still this tick. Either way the direction is set toward the centre and stallFlag is
            // cleared.
            if (StrongManCanvas.abs(this.needle) > this.needleRange || this.stallFlag == 1) {
                if (this.stallFlag == 0) {
                    this.needle = this.needleDirection * this.needleRange;
                }
                this.stallFlag = 0;
                this.needleDirection = this.needle >= 0 ? -1 : 1;
            }
            this.updateCountdown();
            // The second power slot decays every tick whatever keys are held.
            this.power[1] -= (this.coolingRate * this.power[1] >> 8) / (loadScale >> 8);
            this.advancePower();
            ++this.elapsed;
        }
        return true;
    }

    /**
     * Sets stallFlag, which holds the needle for the tick, and clears every marker timer so only
     * the new slot-0 marker is shown; marker type 17 also plays a sound.
     */
    private void showMarker(int zone, int frames, int at) {
        this.stallFlag = 1;
        for (int i = 0; i < this.markerTypes.length; ++i) {
            this.markerTimers[i] = 0;
        }
        this.markerTypes[0] = menu.zoneMarkers[zone];
        this.markerTimers[0] = frames;
        this.markerPositions[0] = at;
        if (menu.zoneMarkers[zone] == 17 && StrongManCanvas.soundOn == 1) {
            GameStage.engine.playEffect();
        }
    }

    /**
     * Rebuilds the table only when redrawTable is set: rows follow sortIndices over gauges and
     * timers, a measuring draw gives the width, then the real draw is centred.
     */
    private boolean drawResultsTable() {
        if (GameStage.redrawTable) {
            int w = StrongManCanvas.playerSlots;
            String[][] info = new String[4][w];
            StrongManCanvas.clearScreen();
            int[] sorted = StrongManCanvas.sortIndices(gauges, super.timers);
            for (int j = 0; j < w; ++j) {
                int index = sorted[j];
                fillInfoRow(index, info, j);
            }
            // Subtraction binds before the shift, so a table 100 wide gives (128 - 100) >> 1 = 14.
            int x = 128 - menu.drawTable(info, 0, 0, true) >> 1;
            StrongManCanvas.clearScreen();
            menu.drawTable(info, x, 58, false);
            GameStage.redrawTable = false;
        }
        // Keeps returning true until key 18 is pressed.
        return Engine.keys[18] == 0;
    }

    /**
     * Fills column entries for one standings row: player tag, character, time and distance.
     */
    private void fillInfoRow(int index, String[][] info, int row) {
        if (index < StrongManCanvas.humanPlayers) {
            info[0][row] = new StringBuffer().append("P").append(index + 1).toString();
        } else {
            info[0][row] = "CPU";
        }
        info[1][row] = new StringBuffer().append(" ").append(StrongManCanvas.characterTags[StrongManCanvas.playerCharacter[index]]).append(" ").toString();
        // Eliminated players in a championship show placeholder time and distance.
        if (StrongManCanvas.eliminated[index] && StrongManCanvas.championship) {
            info[2][row] = " X:XX";
            info[3][row] = " X.XX M";
        } else if (super.timers[index] == 900) {
            info[0][row] = "";
            info[1][row] = "";
            info[2][row] = "";
            info[3][row] = "";
        } else {
            info[2][row] = new StringBuffer().append(" ").append(menu.formatTime(super.timers[index])).append(" ").toString();
            int value = gauges[index];
            info[3][row] = new StringBuffer().append(" ").append(menu.formatDistance(value)).append(" M").toString();
        }
    }

    /**
     * Rounds toward zero to a multiple of 512, then divides by 256: 1300 becomes 1024, then 4.
     */
    private static int quantize(int val) {
        return (val / 512 * 512 >> 8);
    }

    public final void draw() {
        drawBackground();
        drawOverlay();
    }

    /**
     * Draws one 64-pixel striped marker, two-tone on the left half, with a dark line under it.
     */
    private static void drawBar(int off, int y) {
        GameStage.engine.fillRect(off, y, 32, 2, -1053723);
        GameStage.engine.fillRect(off, y + 2, 32, 2, -7827063);
        GameStage.engine.fillRect(off + 32, y, 32, 4, -5495031);
        GameStage.engine.fillRect(off, y + 4, 64, 1, -14012624);
    }

    /**
     * Scrolls the ground by the accumulated total and draws a 3-pixel line at the target position
     * when it falls on screen.
     */
    private void drawBackground() {
        GameStage.engine.fillRect(0, 0, 128, 128, -12235442);
        int counter = GameStage.percentOfSize(super.totals[0]);
        int cx = quantize(counter);
        // Addition binds before the shift, so this is (maxTotal + 25600) >> 8.
        int t = GameStage.percentOfSize(this.maxTotal + 25600 >> 8) - cx;
        if (t < 128 && t >= 0) {
            GameStage.engine.fillRect(t - 3, 0, 3, 128, -1);
        }
        // The first bar starts 0 to 63 pixels left of the screen: cx 100 gives q 64 and bars at
        // -36, 28 and 92.
        int q = cx / 64 * 64;
        for (int off = q - cx; off < 128; off += 64) {
            drawBar(off, 52);
        }
        drawDisplay(0, 40, StrongManCanvas.playerCharacter[StrongManCanvas.currentPlayer], counter / 512, 0);
    }

    /**
     * Draws the gauge, at most one marker, the needle, the remaining-frame counter and the power
     * bar.
     */
    private void drawOverlay() {
        GameStage.engine.drawRegion(StrongManCanvas.secondEventSprites[0], 0, 105, 128, 22, 0, 0, 0);
        int i = 0;
        // The first slot with a live timer is counted down and drawn, and all later timers are
        // zeroed.
        while (i < this.markerTimers.length) {
            if (this.markerTimers[i] > 0) {
                --this.markerTimers[i];
                for (int p = i + 1; p < this.markerTimers.length; ++p) {
                    this.markerTimers[p] = 0;
                }
                // Maps the needle range to screen x: position 248 gives 64 + 62 = 126 and -248
                // gives 2.
                int cx = 64 + (this.markerPositions[i] * 128 >> 1 >> 8);
                if (this.markerTypes[i] == 15) {
                    GameStage.engine.fillRect(cx, 109, 3, 17, -7274373);
                    break;
                }
                if (this.markerTypes[i] == 16) {
                    GameStage.engine.fillRect(cx, 109, 3, 17, -256);
                    break;
                }
                GameStage.engine.drawRegion(StrongManCanvas.secondEventSprites[0], cx, 109, 7, 17, 85, 106, 0);
                break;
            }
            ++i;
        }
        // Uses the same mapping as the markers, shifted 4 pixels left to centre the 8-pixel needle
        // sprite.
        GameStage.engine.drawRegion(StrongManCanvas.secondEventSprites[0], 64 + (this.needle * 128 / 2 >> 8) - 4, 103, 8, 25, 0, 122, 0);
        // Counts frames left, time limit times frames per second minus elapsed ticks.
        drawNumberBox(70, 0, this.timeLimit * Engine.framesPerSecond - this.elapsed);
        GameStage.drawBar(3, 0, this.power[0], loadScale);
        updateRamp(64, 40, loadScale);
    }

    /**
     * Draws the athlete scene; amount drives the animation, cycling through four tiles and six
     * frames.
     */
    private static void drawDisplay(int x, int y, int owner, int amount, int labelMode) {
        int idx = amount % 4;
        int frame = amount % 6;
        GameStage.engine.drawRegion(StrongManCanvas.secondEventSprites[0], x + 58, y + 48, 28, 12, 92, 105, 0);
        for (int xx = x + 96; xx < 128; xx += 30) {
            GameStage.engine.drawRegion(StrongManCanvas.secondEventSprites[0], xx, y + 52, 30, 3, 92, 117, 0);
        }
        GameStage.engine.drawRegion(StrongManCanvas.secondEventSprites[1], x + 64, y + 40, StrongManCanvas.secondEventSprites[1].width / 6, StrongManCanvas.secondEventSprites[1].height, StrongManCanvas.secondEventSprites[1].width / 6 * frame, 0, 0);
        Sprite level = StrongManCanvas.secondEventSprites[StrongManCanvas.spriteOrder[owner]];
        GameStage.engine.drawRegion(level, x + 64 + 18, y + 42, level.width / 6, level.height, level.width / 6 * frame, 0, 0);
        GameStage.engine.drawRegion(StrongManCanvas.secondEventSprites[0], x + 64 + 32, y + 40, 11, 9, 55 + 12 * frame, 122 + 9 * owner, 0);
        // labelMode 0 uses the current player's label, 1 a fixed one, and any other value keeps
        // the previous lastLabel.
        if (labelMode == 0) {
            lastLabel = StrongManCanvas.playerLabels[5 + StrongManCanvas.currentPlayer];
        }
        if (labelMode == 1) {
            lastLabel = StrongManCanvas.playerLabels[14];
        }
        // Centres the label over the 12-pixel area above the marker sprite.
        StrongManCanvas.drawString(lastLabel, x + 64 + 32 + (12 - StrongManCanvas.stringWidth(lastLabel, 0) >> 1), y + 40 - 2 - StrongManCanvas.lineHeight(0), 0);
        // Shifting x left positions the remaining pieces to the left of the earlier ones.
        x -= 59;
        GameStage.engine.drawRegion(StrongManCanvas.secondEventSprites[0], x + 0, y - 9 + 53, 67, 31, 0, 75, 0);
        GameStage.engine.drawRegion(StrongManCanvas.secondEventSprites[0], x + 67, y - 9 + 0, 56, 84, 67, 22, 0);
        GameStage.engine.drawRegion(StrongManCanvas.secondEventSprites[0], x + 6, y + 53, 16, 16, 0 + idx * 16, 22, 0);
        GameStage.engine.drawRegion(StrongManCanvas.secondEventSprites[0], x + 84, y + 53, 16, 16, 0 + idx * 16, 22, 0);
    }
}
