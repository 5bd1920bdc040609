/*
 * Drives one game event as a per-frame state machine for its subclasses. step moves through an
 * intro summary (state 1), optional instruction pages (4), an opening transition (5), a
 * three-second countdown, and then play through the subclass's update (state 3). After the results
 * key it scores the turn (state 0) and plays a closing transition. Keys 17 and 23 route through a
 * pause menu (2) and a quit confirmation (7). The Engine is held statically, so attach must run
 * before any drawing, and reset must run before step so that summary and state are set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class GameStage {

    
    /**
     * Shared by all stages; each constructor zeroes it and each reset adds one.
     */
    public static int resetCount = 0;

    public int resultFrame = 0;
    /**
     * failed equal to 1 in championship events other than type 0 eliminates the current player
     * when results are confirmed.
     */
    public int succeeded = 0;
    public int failed = 0;

    public String summary = null;
    public static Engine engine;
    public StrongManCanvas menu;

    public static boolean redrawTable, autoPlay;

    /**
     * 0 results wait, 1 intro, 2 pause, 3 play or finishing, 4 instructions, 5 opening transition,
     * 7 quit confirmation.
     */
    public int state;

    public int tickCount;
    public int instructionPage;
    public static boolean done;
    public static boolean redraw;
    public GameStage() {
        instructionPage = 0;
        resetCount = 0;
    }

    public final void attach(StrongManCanvas menu, Engine engine) {
        GameStage.engine = engine;
        this.menu = menu;
    }

    public void reset() {
        redrawTable = true;
        tickCount = 0;
        state = 1;
        resultFrame = 0;
        succeeded = 0;
        failed = 0;
        done = false;
        // Built after the flags are cleared; it depends on currentPlayer and championship at reset
        // time.
        summary = buildSummary();
        resetCount++;
    }

    public abstract int skipsTurn(int player);

    public abstract boolean update();

    public abstract void draw();

    public abstract String title();

    public abstract String detail();

    public abstract boolean showResults();

    public void save(DataOutputStream output) throws IOException {
        output.writeInt(state);
        output.writeInt(tickCount);
        output.writeInt(resultFrame);
        output.writeInt(succeeded);
        output.writeInt(failed);
    }

    public void load(DataInputStream input) throws IOException {
        state = input.readInt();
        tickCount = input.readInt();
        resultFrame = input.readInt();
        succeeded = input.readInt();
        failed = input.readInt();
    }

    public String buildSummary() {
        if (StrongManCanvas.championship) {
            // Championship mode appends the event detail after the player label; playerLabels is
            // offset by 2 per player.
            return new StringBuffer().append(title()).append("\n\n").append(StrongManCanvas.playerLabels[2 + StrongManCanvas.currentPlayer]).append("\n\n").append(detail()).toString();
        }
        return new StringBuffer().append(title()).append("\n\n").append(StrongManCanvas.playerLabels[2 + StrongManCanvas.currentPlayer]).toString();
    }

    public static void fill(int[] values, int fill) {
        for (int i = 0; i < values.length; i++) {
            values[i] = fill;
        }
    }

    public abstract void rollCpuResults();

    public abstract void computeScores();

    // Runs one frame of the stage's state machine; returns false once the stage has finished.
    public final boolean step() {
        // A skipped player goes straight to the done path, which then plays the closing
        // transition.
        if (skipsTurn(StrongManCanvas.currentPlayer) != 0) {
            done = true;
            state = 3;
        }
        if (state == 2) {
            if (selectOption()) {
                if (StrongManCanvas.championship) {
                    StrongManCanvas.setState(1);
                } else {
                    state = 7;
                }
            }
            return true;
        }
        if (state == 7) {
            // Choice 1 leaves to the title and choice 0 returns to the pause menu; other values
            // keep the dialog open.
            int choice = menu.updateDialog(11, 23);
            if (choice == 1) {
                menu.returnToTitle();
            }
            if (choice == 0) {
                state = 2;
            }
            return true;
        }
        if (state == 0) {
            if (Engine.keys[18] == 0) {
                return true;
            }
            // Runs once Engine.keys[18] is pressed, then falls through with done set so the
            // closing transition starts on this same frame.
            if (StrongManCanvas.eventType != 0 && failed == 1 && StrongManCanvas.championship) {
                StrongManCanvas.eliminated[StrongManCanvas.currentPlayer] = true;
            }
            computeScores();
            done = true;
            menu.eventTimer = 0;
            state = 3;
        }
        if (state == 1) {
            StrongManCanvas.clearScreen();
            int textY = 5;
            if (StrongManCanvas.eventType == 3) {
                engine.drawSprite(StrongManCanvas.fourthEventSprites[1], 128 - StrongManCanvas.fourthEventSprites[1].width >> 1, 5);
                textY = 5 + (StrongManCanvas.fourthEventSprites[1].height + (StrongManCanvas.lineHeight(1) << 1));
            }
            StrongManCanvas.drawWrapped(summary, textY, 19, 1);
            StrongManCanvas.drawString(StrongManCanvas.messages[21], 2, 128 - StrongManCanvas.lineHeight(0), 0);
            if (Engine.keys[16] != 0) {
                autoPlay = false;
                menu.eventPicker = false;
                state = 4;
                instructionPage = 0;
            }
            // Checked after keys[16], so pressing both starts the event rather than opening
            // instructions.
            if (Engine.keys[18] != 0) {
                state = 5;
                menu.eventTimer = 0;
            }
            return true;
        }
        if (state == 4) {
            StrongManCanvas.clearScreen();
            if (!autoPlay) {
                StrongManCanvas.drawWrapped((instructionPage == 0 ? StrongManCanvas.eventInstructions : StrongManCanvas.variantTexts)[StrongManCanvas.eventType], 5, 18, 1);
            }
            // Text 47 marks a final page: the second page, event types 2 and up, or variant 0 have
            // no further page.
            boolean lastPage = !(instructionPage != 1 && StrongManCanvas.eventType < 2 && StrongManCanvas.variant != 0);
            int textIndex = lastPage ? 47 : 45;
            StrongManCanvas.drawString(StrongManCanvas.messages[textIndex], 126 - StrongManCanvas.stringWidth(StrongManCanvas.messages[textIndex], 0), 128 - StrongManCanvas.lineHeight(0), 0);
            if (Engine.keys[17] != 0) {
                if (lastPage) {
                    state = 1;
                }
                instructionPage = 1;
            }
            return true;
        }
        if (state == 5) {
            // Holding tickCount at 0 keeps the countdown ready for when advanceProgress moves the
            // state to 3.
            tickCount = 0;
            advanceProgress();
            return true;
        }
        // Three-second countdown before play starts
        if (tickCount < Engine.framesPerSecond * 3) {
            redraw = true;
            draw();
            redraw = true;
            // Shows 3, 2, 1: with 30 frames per second, tick 45 gives 3 - 1 = 2.
            String countText = "" + (3 - tickCount / Engine.framesPerSecond);
            StrongManCanvas.drawString(countText, 128 - StrongManCanvas.stringWidth(countText, 0) >> 1, 56, 0);
            StrongManCanvas.drawString(StrongManCanvas.playerLabels[2 + StrongManCanvas.currentPlayer], 128 - StrongManCanvas.stringWidth(StrongManCanvas.playerLabels[2 + StrongManCanvas.currentPlayer], 0) >> 1, 69, 0);
            StrongManCanvas.drawString(StrongManCanvas.characterNames[StrongManCanvas.playerCharacter[StrongManCanvas.currentPlayer]], 128 - StrongManCanvas.stringWidth(StrongManCanvas.characterNames[StrongManCanvas.playerCharacter[StrongManCanvas.currentPlayer]], 0) >> 1, 69 + StrongManCanvas.lineHeight(0), 0);
            tickCount++;
            // Beeps on the tick after each second begins and again as the countdown ends, only
            // with sound on.
            if (tickCount >= Engine.framesPerSecond * 3 ? StrongManCanvas.soundOn == 1 : tickCount % Engine.framesPerSecond == 1 && StrongManCanvas.soundOn == 1) {
                engine.playSound();
            }
            if (Engine.keys[18] != 0) {
                tickCount = Engine.framesPerSecond * 3;
                redraw = true;
            }
            return true;
        }
        if (done) {
            // clampProgress reports true on the first frame eventTimer passes 32, so step returns
            // false on that frame.
            return !clampProgress();
        }
        // The pause request still lets update run for this frame.
        if (Engine.keys[17] != 0) {
            StrongManCanvas.menuSelection = 0;
            state = 2;
        }
            return update();
    }

    public final boolean clampProgress() {
        boolean clamped = false;
        // Holds the closing transition at its halfway value, so advanceProgress never reaches 64
        // from here.
        if (menu.eventTimer > 32) {
            menu.eventTimer = 32;
            clamped = true;
        }
        advanceProgress();
        return clamped;
    }

    public final boolean advanceProgress() {
        int size = 64;
        // In the second half of the timer the stage itself is redrawn and the transition drawn at
        // full size 128.
        if (menu.eventTimer >= 32) {
            redraw = true;
            draw();
            size = 128;
        }
        StrongManCanvas.drawTransition(StrongManCanvas.mainSprites[3], 64, 64, menu.eventTimer, size);
        menu.eventTimer += 2;
        // Each call adds 2, so a run from 0 takes 32 frames; reaching 64 moves to play state 3.
        if (menu.eventTimer >= 64) {
            state = 3;
            return false;
        }
        return true;
    }

    public final void drawNumberBox(int x, int y, int value) {
        int displayX = x + 8;
        int displayY = y + 7;
        int width = 40;
        int height = 16;
        // The outer rectangle is one pixel larger on each side, forming a border around the inner
        // fill.
        engine.fillRect(displayX - 1, displayY - 1, width + 1, height + 1, -1052430);
        engine.fillRect(displayX, displayY, width - 1, height - 1, -16777216);
        // value is in frames and is shown as formatted seconds.
        StrongManCanvas.drawString(menu.formatTime(value / Engine.framesPerSecond), x + 9, y + 8, 2);
    }

    public final void drawTextBox(int x, int y, String text) {
        int displayX = x + 8;
        int displayY = y + 7;
        int width = 40;
        int height = 16;
        engine.fillRect(displayX - 1, displayY - 1, width + 1, height + 1, -1052430);
        engine.fillRect(displayX, displayY, width - 1, height - 1, -16777216);
        StrongManCanvas.drawString(text, x + 9, y + 8, 2);
    }

    public static void drawBar(int x, int y, int value, int next) {
        int displayX = x + 8;
        int displayY = y + 7;
        int width = 40;
        int height = 14;
        engine.fillRect(displayX - 1, displayY - 1, width + 1, height + 1, -1052430);
        engine.fillRect(displayX, displayY, width - 1, height - 1, -16777216);
        // Fill width scales to the 39-pixel interior: value 128 of next 256 gives 19 pixels.
        int progress = value * (width - 1) / next;
        engine.fillRect(displayX, displayY, progress, height - 1, -349695);
    }

    public final void drawSuccess(int x, int y, int frame) {
        StrongManCanvas.overlayText = StrongManCanvas.playerLabels[0];
        StrongManCanvas.drawTransition(StrongManCanvas.hudSprites[0], x, y, frame, 4);
    }

    public final void drawFailure(int x, int y, int frame) {
        StrongManCanvas.overlayText = StrongManCanvas.playerLabels[1];
        StrongManCanvas.drawTransition(StrongManCanvas.hudSprites[0], x, y, frame, 4);
    }

    public final void drawHit(int x, int y, int frame) {
        // frame 1 occurs once per animation, so the sound plays once.
        if (frame == 1 && StrongManCanvas.soundOn == 1) {
            engine.playSound();
        }
        StrongManCanvas.overlayText = StrongManCanvas.playerLabels[15];
        StrongManCanvas.drawTransition(StrongManCanvas.hudSprites[0], x, y, frame, 16);
    }

    public final void drawMiss(int x, int y, int frame) {
        if (frame == 1 && StrongManCanvas.soundOn == 1) {
            engine.playSound();
        }
        StrongManCanvas.overlayText = StrongManCanvas.playerLabels[16];
        StrongManCanvas.drawTransition(StrongManCanvas.hudSprites[0], x, y, frame, 16);
    }

    public static int percentOfSize(int percent) {
        // Percent of 32: 50 gives 16.
        return percent * 16 * 2 / 100;
    }

    public final void drawCenteredItem(int x, int y, int id) {
        // Centers the string on x and y using half its width and half the line height.
        StrongManCanvas.drawString(StrongManCanvas.digitStrings[id + 1], x - (StrongManCanvas.stringWidth(StrongManCanvas.digitStrings[id + 1], 2) >> 1), y - (StrongManCanvas.lineHeight(2) >> 1), 2);
    }
    
    // Draws the pause menu and handles its selection; returns true when the menu should be left.
    public final boolean selectOption() {
        redraw = true;
        StrongManCanvas.clearScreen();
        menu.pauseValues[1] = StrongManCanvas.messages[StrongManCanvas.soundOn == 1 ? 19 : 20];
        int length = menu.eventLabels.length;
        // Without the event picker the last row, the event choice, is hidden by shortening the
        // list.
        if (!menu.eventPicker) {
            length--;
        }
        int picked = menu.drawPairedMenu(menu.eventLabels, menu.pauseValues, StrongManCanvas.blink, length, 0);
        menu.drawColumn(menu.pauseValues, picked, length, 0);
        StrongManCanvas.blink ^= 1;
        menu.navigate(length);
        if (menu.eventPicker) {
            menu.pauseValues[menu.eventLabels.length - 1] = StrongManCanvas.digitStrings[StrongManCanvas.eventIndex];
            if (StrongManCanvas.menuSelection == menu.eventLabels.length - 1) {
                // Only the last row's value is adjusted, within 0 and two less than the schedule
                // length.
                StrongManCanvas.eventIndex = StrongManCanvas.adjustValue(StrongManCanvas.eventIndex, 0, menu.eventSchedule.length - 2, 1);
            }
        }
        if (Engine.keys[23] != 0) {
            if (StrongManCanvas.menuSelection == 0) {
                    // State 3 with done unset resumes play in step.
                    state = 3;
            }
            if (StrongManCanvas.menuSelection == 1) {
                StrongManCanvas.soundOn ^= 1;
                menu.keepSound = true;
            }
            if (StrongManCanvas.menuSelection == 2) {
                // Returning true lets step either change the canvas state in championship mode or
                // ask for confirmation.
                return true;
            }
            if (menu.eventPicker && StrongManCanvas.menuSelection == menu.eventLabels.length - 1) {
                menu.nextEvent();
                menu.loadEventSprites();
            }
        }
        
            return false;
    }
}
