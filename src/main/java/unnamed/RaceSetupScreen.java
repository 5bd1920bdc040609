/*
 * Runs a lifting event in which the player taps the prompted one of three keys to raise a weight
 * before time runs out. reset splits a tap quota across the three keys using the static rotation,
 * and sets stepSize so that the taps together approach liftGoal. Each frame, updateLift calls
 * updateKeys, which raises liftHeight, maps it through segmentBounds and frameSequences to a
 * lifter pose and picks the next key; it then checks success or timeout and draws. computeScores
 * and rollCpuResults fill liftTimes, where 99 means no result, and showResults tabulates them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RaceSetupScreen extends GameStage {

	// The lift: an event screen that keeps its measurements as its state.
	public static int[] skipped;
	public int liftHeight = 0;
	public static int liftGoal;
	public int timeLeft = 0;
	public static final int liftTime;
	public static int weight;
	public static String weightDigits;
	public static String weightText;
	/**
	 * One result per player slot; 99 marks no result and blanks the row in showResults.
	 */
	public int[] liftTimes = {0, 0, 0};
	public int pickCount = 0;
	public static int[][] frameSequences;
	public static int[][] segmentBounds;
	/**
	 * Prompt labels indexed by currentKey.
	 */
	public String[] keyPrompts = {StrongManCanvas.playerLabels[10], StrongManCanvas.playerLabels[10], StrongManCanvas.playerLabels[10], StrongManCanvas.playerLabels[0]};
	public static int[] headFrames;
	public static int stepSize;
	public static int liftFrame;
	/**
	 * labelDirty asks updateLift to repaint the weight box; draw sets it after every repaint that
	 * could cover the box.
	 */
	public boolean labelDirty = true;
	public String statusText = null;
	public int statusX;
	public int keyX;
	public int statusEndX;
	public static int rotation;
	public int currentKey = 0;
	/**
	 * Taps still owed on each key; reset recomputes them and each correct tap lowers one.
	 */
	public int[] keyTaps = {20, 15, 10};
	/**
	 * Taps left in the current prompt before updateKeys picks another key.
	 */
	public int tapsLeft;
	public boolean keyPressed;
	public boolean needsUpdate = false;
	public int lastFrame = 0;

	/**
	 * Starts weight at 145, so the first reset with resetCount 0 raises it to 150.
	 */
	public static void resetStatics() {
		RaceSetupScreen.weight = 145;
		RaceSetupScreen.rotation = -Constants.rotationStep;
		fill(skipped, 0);
	}

	public final int skipsTurn(final int player) {
		return skipped[player];
	}

	/**
	 * Weight rises by 5 only when resetCount is 0, and rotation advances only when it is 1.
	 */
	public final void reset() {
		if (GameStage.resetCount == 0) {
			RaceSetupScreen.weight += 5;
		}
		super.reset();
		this.liftHeight = 0;
		this.timeLeft = RaceSetupScreen.liftTime * Engine.framesPerSecond;
		this.tapsLeft = 0;
		if (GameStage.resetCount == 1) {
			RaceSetupScreen.rotation += Constants.rotationStep;
		}
		// Spreads rotation over the three keys: at rotation 0 the quotas are 20, 15 and 10 (45 in
		// total); at rotation 4, base 1 and remainder 1 give 22, 16 and 11. A negative rotation
		// leaves a negative remainder, so no key gets the extra tap.
		int extra = RaceSetupScreen.rotation % 3;
		final int rotationBase = RaceSetupScreen.rotation / 3;
		for (int i = 0; i < 3; ++i) {
			this.keyTaps[i] = 20 - i * 5 + rotationBase;
			if (0 < extra--) {
				++this.keyTaps[i];
			}
		}
		// The first prompt always asks for 5 taps on a random key.
		this.tapsLeft = 5;
		this.currentKey = StrongManCanvas.abs(StrongManCanvas.nextRandom()) % 3;
		// Integer division can leave the sum of all taps times stepSize below liftGoal; updateKeys
		// snaps to liftGoal when every quota is spent.
		RaceSetupScreen.stepSize = Constants.tapGoal / (this.keyTaps[0] + this.keyTaps[1] + this.keyTaps[2]);
		RaceSetupScreen.liftGoal = Constants.tapGoal;
		RaceSetupScreen.liftFrame = 0;
		this.refreshText();
	}

	/**
	 * Rebuilds both weight strings and sets both repaint flags so the next draw shows them; any 99
	 * entries become 0.
	 */
	private void refreshText() {
		RaceSetupScreen.weightDigits = "" + RaceSetupScreen.weight + StrongManCanvas.playerLabels[8];
		RaceSetupScreen.weightText = "" + RaceSetupScreen.weight + StrongManCanvas.playerLabels[9];
		for (int i = 0; i < StrongManCanvas.playerSlots; ++i) {
			if (this.liftTimes[i] == 99) {
				this.liftTimes[i] = 0;
			}
		}
		this.labelDirty = true;
		this.needsUpdate = true;
	}

	/**
	 * Field order here must match load exactly: base state, weight, liftHeight, timeLeft,
	 * pickCount, rotation, one time per player slot, then the three key quotas.
	 */
	public final void save(final DataOutputStream dataOutputStream) throws IOException {
		super.save(dataOutputStream);
		dataOutputStream.writeInt(RaceSetupScreen.weight);
		dataOutputStream.writeInt(this.liftHeight);
		dataOutputStream.writeInt(this.timeLeft);
		dataOutputStream.writeInt(this.pickCount);
		dataOutputStream.writeInt(RaceSetupScreen.rotation);
		for (int i = 0; i < StrongManCanvas.playerSlots; ++i) {
			dataOutputStream.writeInt(this.liftTimes[i]);
		}
		dataOutputStream.writeInt(this.keyTaps[0]);
		dataOutputStream.writeInt(this.keyTaps[1]);
		dataOutputStream.writeInt(this.keyTaps[2]);
	}

	/**
	 * Weight and rotation are static but saved per game; the summary is rebuilt because it embeds
	 * the weight.
	 */
	public final void load(final DataInputStream dataInputStream) throws IOException {
		super.load(dataInputStream);
		RaceSetupScreen.weight = dataInputStream.readInt();
		this.liftHeight = dataInputStream.readInt();
		this.timeLeft = dataInputStream.readInt();
		this.pickCount = dataInputStream.readInt();
		RaceSetupScreen.rotation = dataInputStream.readInt();
		this.refreshText();
		for (int i = 0; i < StrongManCanvas.playerSlots; ++i) {
			this.liftTimes[i] = dataInputStream.readInt();
		}
		this.keyTaps[0] = dataInputStream.readInt();
		this.keyTaps[1] = dataInputStream.readInt();
		this.keyTaps[2] = dataInputStream.readInt();
		this.summary = this.buildSummary();
	}

	public final String title() {
		return StrongManCanvas.eventNames[0];
	}

	public final String detail() {
		return StrongManCanvas.eventTargets[0];
	}

	/**
	 * Joins title, weight, the current player's label and detail with blank lines between them.
	 */
	public final String buildSummary() {
		return this.title() + "\n" + RaceSetupScreen.weight + StrongManCanvas.playerLabels[9] + "\n\n" + StrongManCanvas.playerLabels[2 + StrongManCanvas.currentPlayer] + "\n\n" + this.detail();
	}

	public final boolean update() {
		return this.updateLift();
	}

	/**
	 * Draws the table only when redrawTable is set, and returns false while key 18 is held.
	 */
	public final boolean showResults() {
		if (GameStage.redrawTable) {
			final String[][] columns = new String[3][StrongManCanvas.playerSlots];
			final int[] order = StrongManCanvas.sortIndices(this.liftTimes, null);
			// Rows are filled from the end of the sorted order backward, so row 0 takes the last
			// sorted index.
			for (int slot = StrongManCanvas.playerSlots - 1, row = 0; row < columns[0].length; --slot, ++row) {
				if (order[slot] < StrongManCanvas.humanPlayers) {
					columns[0][row] = "P" + (order[slot] + 1) + "  ";
				} else {
					columns[0][row] = "CPU ";
				}
				columns[1][row] = StrongManCanvas.characterTags[StrongManCanvas.playerCharacter[order[slot]]] + " ";
				// A time is shown only for a player with no event record who is not eliminated in
				// a championship; everyone else gets X:XX, and a time of 99 blanks the row.
				if (StrongManCanvas.eventRecords[order[slot]] == -1 && (!StrongManCanvas.eliminated[order[slot]] || !StrongManCanvas.championship)) {
					if (this.liftTimes[order[slot]] == 99) {
						columns[0][row] = "";
						columns[1][row] = "";
						columns[2][row] = "";
					} else {
						columns[2][row] = menu.formatTime(this.liftTimes[order[slot]]);
					}
				} else {
					columns[2][row] = "X:XX";
				}
			}
			final int left = 128 - menu.drawTable(columns, 0, 0, true) >> 1;
			StrongManCanvas.clearScreen();
			menu.drawTable(columns, left, 58, false);
			GameStage.redrawTable = false;
		}
		return Engine.keys[18] == 0;
	}

	/**
	 * Computer players get random times drawn from half to all of liftTime, then shifted down by
	 * 8; any player with an event record is then marked 99.
	 */
	public final void rollCpuResults() {
		for (int i = StrongManCanvas.humanPlayers; i < StrongManCanvas.playerSlots; ++i) {
			this.liftTimes[i] = StrongManCanvas.wrap(StrongManCanvas.nextRandom(), RaceSetupScreen.liftTime / 2, RaceSetupScreen.liftTime) >> 8;
		}
		for (int j = 0; j < StrongManCanvas.playerSlots; ++j) {
			if (StrongManCanvas.eventRecords[j] != -1) {
				this.liftTimes[j] = 99;
			}
		}
	}

	/**
	 * Input is read before the time and goal checks, so a tap on the last frame still counts.
	 */
	private boolean updateLift() {
		this.updateKeys();
		if (this.timeLeft > 0) {
			if (this.liftHeight < RaceSetupScreen.liftGoal) {
				this.statusText = this.tapsLeft + " " + StrongManCanvas.playerLabels[11];
				final int textWidth = StrongManCanvas.stringWidth(StrongManCanvas.digitStrings[this.currentKey + 1], 2);
				// Centres the line prompt, gap of 3, key glyph, gap of 3, tap count on the
				// 128-pixel screen; keyX is the glyph centre and statusEndX is where the count
				// text starts.
				this.statusX = (128 - StrongManCanvas.stringWidth(this.statusText, 0) - 3 - textWidth - 3 - StrongManCanvas.stringWidth(this.keyPrompts[this.currentKey], 0) >> 1);
				this.keyX = this.statusX + StrongManCanvas.stringWidth(this.keyPrompts[this.currentKey], 0) + 3 + (textWidth >> 1);
				this.statusEndX = this.keyX + (textWidth >> 1) + 3;
			} else {
				// The succeeded check makes the effect play only on the first frame at the goal.
				if (this.succeeded == 0 && StrongManCanvas.soundOn == 1) {
					GameStage.engine.playEffect();
				}
				this.succeeded = 1;
				GameStage.redraw = true;
			}
			// The clock stops once the goal is reached, so computeScores measures the time taken
			// to reach it.
			if (this.liftHeight < RaceSetupScreen.liftGoal) {
				this.timeLeft -= 256;
			}
		} else {
			this.failed = 1;
			GameStage.redraw = true;
		}
		this.draw();
		// During play, draw runs first and then the prompt, glyph, count, timer and weight box are
		// drawn over it; after a result, resultFrame climbs to a cap of 32 and state drops to 0 at
		// frame 20.
		if (this.failed + this.succeeded == 0) {
			StrongManCanvas.drawString(this.keyPrompts[this.currentKey], this.statusX, 112, 0);
			if (this.liftHeight < RaceSetupScreen.liftGoal && this.timeLeft > 0) {
				this.drawCenteredItem(this.keyX, 112 + (StrongManCanvas.lineHeight(0) >> 1), this.currentKey);
			}
			StrongManCanvas.drawString(this.statusText, this.statusEndX, 112, 0);
			this.drawNumberBox(1, 0, this.timeLeft >> 8);
			if (this.labelDirty) {
				this.drawTextBox(72, 0, RaceSetupScreen.weightDigits);
				this.labelDirty = false;
			}
		} else {
			if (this.resultFrame < 32) {
				++this.resultFrame;
			}
			if (this.resultFrame >= 20) {
				this.state = 0;
			}
			if (this.succeeded == 1) {
				this.drawSuccess(64, 110, this.resultFrame);
			}
			if (this.failed == 1) {
				this.drawFailure(64, 110, this.resultFrame);
			}
		}
		return true;
	}

	/**
	 * The elapsed time in timeLeft's units is divided by framesPerSecond and shifted by 8: with
	 * framesPerSecond at 10 and 50 frames gone, 12800 / 10 = 1280, and 1280 >> 8 = 5.
	 */
	public final void computeScores() {
		if (this.failed == 1) {
			RaceSetupScreen.skipped[StrongManCanvas.currentPlayer] = 1;
			this.liftTimes[StrongManCanvas.currentPlayer] = 99;
		} else {
			this.liftTimes[StrongManCanvas.currentPlayer] = (RaceSetupScreen.liftTime * Engine.framesPerSecond - this.timeLeft) / Engine.framesPerSecond >> 8;
		}
		// With one human, every slot after the current player gets a random computer time;
		// otherwise later slots are set to 99 until their players lift, and earlier players with
		// an event record are set to 99.
		if (StrongManCanvas.humanPlayers == 1) {
			for (int i = StrongManCanvas.currentPlayer + 1; i < StrongManCanvas.playerSlots; ++i) {
				this.liftTimes[i] = StrongManCanvas.wrap(StrongManCanvas.nextRandom(), RaceSetupScreen.liftTime / 2, RaceSetupScreen.liftTime) >> 8;
			}
		} else {
			for (int j = StrongManCanvas.currentPlayer + 1; j < StrongManCanvas.playerSlots; ++j) {
				this.liftTimes[j] = 99;
			}
			for (int k = 0; k < StrongManCanvas.currentPlayer; ++k) {
				if (StrongManCanvas.eventRecords[k] != -1) {
					this.liftTimes[k] = 99;
				}
			}
		}
	}

	// The prompted key raises the lift; when its taps run out, the next key is drawn at random.
	private void updateKeys() {
		// Advances the random sequence every frame, whether or not a key is pressed.
		StrongManCanvas.nextRandom();
		this.keyPressed = false;
		for (int i = 0; i < 3; ++i) {
			this.keyPressed = (Engine.keys[4 + i] != 0 || (GameStage.autoPlay && Engine.keysHeld[4 + i] != 0));
			if (this.keyPressed) {
				if (i == this.currentKey) {
					this.needsUpdate = true;
					GameStage.redraw = true;
					this.liftHeight += RaceSetupScreen.stepSize;
					--this.tapsLeft;
					--this.keyTaps[i];
					final int segment = findSegment(this.liftHeight);
					final int progress = computeProgress(segment, this.liftHeight);
					// The new height selects a pose from the segment it falls in.
					RaceSetupScreen.liftFrame = RaceSetupScreen.frameSequences[segment][progress];
					if (this.tapsLeft <= 0) {
						int lanesLeft = 0;
						for (int j = 0; j < 3; ++j) {
							if (this.keyTaps[j] > 0) {
								++lanesLeft;
							}
						}
						// With two or more keys still owed taps, at least one differs from i, so
						// the retry loop ends; with one left, its whole quota is asked for.
						if (lanesLeft > 0) {
							if (StrongManCanvas.soundOn == 1) {
								GameStage.engine.playEffect();
							}
							while (true) {
								this.currentKey = StrongManCanvas.abs(StrongManCanvas.nextRandom()) % 3;
								if (this.keyTaps[this.currentKey] > 0) {
									if (lanesLeft == 1) {
										this.tapsLeft = this.keyTaps[this.currentKey];
										return;
									}
									if (this.currentKey == i) {
										continue;
									}
									// With a quota of 12 and a roll of 11, only 1 tap would be
									// left over, so all 12 are asked for and then capped to 10.
									// With a quota of 3 and a roll of 1, the minimum of 3 applies.
									this.tapsLeft = StrongManCanvas.abs(StrongManCanvas.nextRandom()) % this.keyTaps[this.currentKey];
									if (this.keyTaps[this.currentKey] - this.tapsLeft < 2) {
										this.tapsLeft = this.keyTaps[this.currentKey];
									}
									final int minimumSteps = StrongManCanvas.min(this.keyTaps[this.currentKey], 5);
									if (this.tapsLeft < minimumSteps) {
										this.tapsLeft = minimumSteps;
									}
									this.tapsLeft = StrongManCanvas.min(10, this.tapsLeft);
									return;
								}
							}
						}
						// All quotas are spent, so the height snaps to liftGoal to cover the
						// rounding in stepSize.
						this.liftHeight = RaceSetupScreen.liftGoal;
						return;
					}
				}
				return;
			}
		}
	}

	/**
	 * Repaints only when the pose changed or a flag asks for it. The background is drawn as two
	 * halves meeting at x 64, the right one with transform 1; during plain play only a
	 * 46-pixel-wide strip of each half is redrawn.
	 */
	public final void draw() {
		if (StrongManCanvas.firstEventSprites[1] != null) {
			int visibleWidth;
			if (this.succeeded != 1 && this.failed != 1 && !GameStage.redraw) {
				visibleWidth = 46;
			} else {
				visibleWidth = StrongManCanvas.firstEventSprites[1].width;
			}
			if (RaceSetupScreen.liftFrame != this.lastFrame || this.needsUpdate || GameStage.redraw) {
				GameStage.engine.drawRegion(StrongManCanvas.firstEventSprites[1], 64 - visibleWidth, 0, visibleWidth, StrongManCanvas.firstEventSprites[1].height, StrongManCanvas.firstEventSprites[1].width - visibleWidth, 0, 0);
				GameStage.engine.drawRegion(StrongManCanvas.firstEventSprites[1], 64, 0, visibleWidth, StrongManCanvas.firstEventSprites[1].height, StrongManCanvas.firstEventSprites[1].width - visibleWidth, 0, 1);
			}
		}
		if (RaceSetupScreen.liftFrame != this.lastFrame || this.needsUpdate || GameStage.redraw) {
			GameStage.engine.drawRegion(StrongManCanvas.firstEventSprites[2], 33, 83, 63, 38, 0, 33, 0);
			drawLifter(64, 104, RaceSetupScreen.liftFrame, StrongManCanvas.currentPlayer, 0);
			this.needsUpdate = false;
			GameStage.redraw = false;
			// The repaint can cover the weight box, so the box is flagged for redrawing.
			this.labelDirty = true;
			this.lastFrame = RaceSetupScreen.liftFrame;
		}
	}

	/**
	 * y is the bottom edge of the figure; style 1 moves it down by half the first frame's height
	 * and skips the label, and style 2 or more skips the bar. The return value is the head's y.
	 */
	private static int drawLifter(final int x, int y, final int step, final int slot, final int style) {
		final Sprite sprite = StrongManCanvas.firstEventSprites[0];
		final int frameHeight = StrongManCanvas.lifterClips[step][3];
		if (style == 1) {
			y += StrongManCanvas.lifterClips[0][3] >> 1;
		}
		StrongManCanvas.drawClip(sprite, x - (sprite.width >> 1), y - frameHeight, StrongManCanvas.lifterClips[step]);
		final int markY = y - frameHeight + StrongManCanvas.lifterHeadY[step] + 2;
		if (step != 5) {
			// The head column comes from headFrames by step and the row from the player's
			// character; step 5 has no head drawn.
			GameStage.engine.drawRegion(StrongManCanvas.firstEventSprites[2], x - 3, markY, 7, 11, 7 * RaceSetupScreen.headFrames[step] + 0, 0 + 11 * StrongManCanvas.playerCharacter[slot], 0);
		}
		if (style < 2) {
			GameStage.engine.drawRegion(StrongManCanvas.firstEventSprites[2], x - 45, y - (frameHeight >> 1) + StrongManCanvas.lifterBarY[step] - 6, 91, 12, 0, 71, 0);
		}
		if (style != 1) {
			final int textY = markY - 2 - StrongManCanvas.lineHeight(0);
			final String s = (slot < StrongManCanvas.humanPlayers) ? StrongManCanvas.playerLabels[5 + slot] : StrongManCanvas.playerLabels[14];
			StrongManCanvas.drawString(s, x - (StrongManCanvas.stringWidth(s, 0) >> 1), textY, 0);
		}
		return markY;
	}

	/**
	 * Returns the first segment whose inclusive bounds hold the position, so a shared edge such as
	 * 2560 goes to the earlier segment; 3000 gives 1, and anything past 25600 gives the last
	 * index.
	 */
	private static int findSegment(final int position) {
		int i;
		for (i = 0; i < RaceSetupScreen.segmentBounds.length; ++i) {
			if (position >= RaceSetupScreen.segmentBounds[i][0] && position <= RaceSetupScreen.segmentBounds[i][1]) {
				return i;
			}
		}
		return i - 1;
	}

	/**
	 * The last entry of each sequence is a mode flag rather than a frame. For flag 1 the progress
	 * is scaled across the segment: in segment 0 at position 1280, (1280 >> 8) = 5, and 4 × 5 / 10
	 * = 2, which gives frame 1. For flag 0 the progress is passed through wrap with 0 and length
	 * minus 2.
	 */
	private static int computeProgress(final int segment, final int position) {
		final int[] frames = RaceSetupScreen.frameSequences[segment];
		final int[] bounds = RaceSetupScreen.segmentBounds[segment];
		int progress = position - bounds[0] >> 8;
		if (frames[frames.length - 1] == 1) {
			progress = (frames.length - 2) * progress / (bounds[1] - bounds[0] >> 8);
		}
		if (frames[frames.length - 1] == 0) {
			progress = StrongManCanvas.wrap(progress, 0, frames.length - 2);
		}
		return progress;
	}

	static {
		RaceSetupScreen.skipped = new int[]{0, 0, 0};
		RaceSetupScreen.liftGoal = 0;
		liftTime = Constants.tapTime;
		RaceSetupScreen.weight = 150;
		// Poses per height segment, each ending with its mode flag for computeProgress.
		RaceSetupScreen.frameSequences = new int[][]{{0, 0, 1, 2, 2, 1}, {2, 2, 3, 3, 0}, {4, 5, 1}, {5, 5, 6, 6, 6, 0}, {7, 7, 7, 8, 8, 8, 0}, {9, 10, 1}, {10, 0}};
		// Height ranges for each sequence above; the first five span 2560 each.
		RaceSetupScreen.segmentBounds = new int[][]{{0, 2560}, {2560, 5120}, {5120, 7680}, {7680, 10240}, {10240, 12800}, {12800, 14336}, {14336, 25600}};
		RaceSetupScreen.headFrames = new int[]{0, 3, 4, 5, 6, 7, 8, 9, 10, 1, 2};
		RaceSetupScreen.stepSize = 0;
		RaceSetupScreen.liftFrame = 0;
	}
}
