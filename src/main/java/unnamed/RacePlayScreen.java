/*
 * Runs a walking event in which items scroll down a seven-slot track and the player presses each
 * item's matching key to build pace. update drives each frame: it ends the race on distance or
 * time, rolls and inserts a weighted random item, moves the slots, scores the lead slot's key
 * press in useItem, adds random sway, then draws. Pace lives in power[0] and distance in
 * totals[0], both shared with BattleStage, whose static limits applySettings writes. save and load
 * must write and read the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RacePlayScreen extends BattleStage {

	// The farmers walk: an event screen that keeps its measurements as its state.
	public static int[] skipped;
	public static int eventId;
	public boolean raceOver;
	/**
	 * Key code for each item type; type 0 maps to key 13, which useItem treats as needing no press
	 * and draw never shows.
	 */
	public int[] itemKeys;
	/**
	 * Weights for roll index i, summed into totalWeight (95) by the constructor.
	 */
	public int[] itemWeights;
	public int totalWeight;
	/**
	 * Parallel per-slot arrays: type (-1 is empty), offset along the track (grows by slotSpeed
	 * each frame), and status (2 waiting, 0 hit with the right key, 1 hit with a wrong key).
	 */
	public int[] slotTypes;
	public int[] slotOffsets;
	public int[] slotStatus;
	public static final int hitRange;
	/**
	 * Slot of the newest item, or -1 before the first, so insertItem can space new items behind
	 * it.
	 */
	public int lastSlot;
	/**
	 * Set by draw to the slot whose offset is nearest zero; its status picks the feedback sprite.
	 */
	public int leadSlot;
	/**
	 * Horizontal wobble per entry, shifted right by 8 when drawn; momentum is its per-frame
	 * change.
	 */
	public int[] swayOffsets;
	public int[] swayTargets;
	public int[] momentum;
	public int scrollOffset;
	/**
	 * Static, so a labelMode other than 0 or 1 redraws whatever label was set last.
	 */
	public static String labelText;

	public static void resetStatics() {
		fill(skipped, 0);
	}

	public final int skipsTurn(final int player) {
		return skipped[player];
	}

	/**
	 * Weights 5 + 9 × 10 give totalWeight 95; power and totals are sized for two entries, though
	 * only entry 0 is scored.
	 */
	public RacePlayScreen() {
		this.raceOver = false;
		this.itemKeys = new int[]{13, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		this.itemWeights = new int[]{5, 10, 10, 10, 10, 10, 10, 10, 10, 10};
		this.totalWeight = 0;
		for (int i = 0; i < this.itemWeights.length; ++i) {
			this.totalWeight += this.itemWeights[i];
		}
		super.totals = new int[2];
		super.power = new int[2];
		this.swayOffsets = new int[2];
		this.swayTargets = new int[2];
		this.momentum = new int[2];
	}

	/**
	 * Every slot starts empty at offset -512 and waiting, so insertItem and findLeadSlot see a
	 * clear track.
	 */
	public final void reset() {
		super.totals[0] = 0;
		this.lastSlot = -1;
		super.power[0] = 0;
		super.elapsed = 0;
		super.resultFrame = 0;
		super.succeeded = 0;
		super.failed = 0;
		fill(this.swayOffsets, 0);
		fill(this.momentum, 0);
		this.slotTypes = new int[7];
		this.slotOffsets = new int[7];
		this.slotStatus = new int[7];
		for (int i = 0; i < 7; ++i) {
			this.slotTypes[i] = -1;
			this.slotOffsets[i] = -512;
			this.slotStatus[i] = 2;
		}
		// applySettings runs after super.reset, so the event's limits are the last values written.
		super.reset();
		applySettings();
		this.raceOver = false;
	}

	/**
	 * These limits are static on BattleStage, so load must call this again after restoring a saved
	 * game.
	 */
	private void applySettings() {
		BattleStage.maxTotal = Constants.goalDistance;
		BattleStage.timeLimit = Constants.raceTime;
		BattleStage.threshold = 770;
		BattleStage.pauseFrames = 7;
	}

	/**
	 * Writes base state, raceOver as 0 or 1, lastSlot, then type, offset and status for each of
	 * the seven slots; load reads in exactly this order.
	 */
	public final void save(final DataOutputStream dataOutputStream) throws IOException {
		super.save(dataOutputStream);
		dataOutputStream.writeInt(this.raceOver ? 1 : 0);
		dataOutputStream.writeInt(this.lastSlot);
		for (int i = 0; i < 7; ++i) {
			dataOutputStream.writeInt(this.slotTypes[i]);
			dataOutputStream.writeInt(this.slotOffsets[i]);
			dataOutputStream.writeInt(this.slotStatus[i]);
		}
	}

	/**
	 * Arrays are reallocated before reading, so a load works even if reset never ran.
	 */
	public final void load(final DataInputStream dataInputStream) throws IOException {
		super.load(dataInputStream);
		this.raceOver = (dataInputStream.readInt() == 1);
		this.lastSlot = dataInputStream.readInt();
		this.slotTypes = new int[7];
		this.slotOffsets = new int[7];
		this.slotStatus = new int[7];
		for (int i = 0; i < 7; ++i) {
			this.slotTypes[i] = dataInputStream.readInt();
			this.slotOffsets[i] = dataInputStream.readInt();
			this.slotStatus[i] = dataInputStream.readInt();
		}
		applySettings();
	}

	/**
	 * Takes the first slot that is empty or has scrolled past offset 128; with lastSlot at -300
	 * the new item goes to -391, keeping a 91-unit gap. If no slot qualifies, the item is dropped.
	 */
	private void insertItem(final int type) {
		for (int i = 0; i < this.slotTypes.length; ++i) {
			if (this.slotTypes[i] == -1 || this.slotOffsets[i] > 128) {
				this.slotTypes[i] = type;
				if (this.lastSlot == -1) {
					this.slotOffsets[i] = -512;
				} else {
					this.slotOffsets[i] = this.slotOffsets[this.lastSlot] - 91;
				}
				this.slotStatus[i] = 2;
				this.lastSlot = i;
				return;
			}
		}
	}

	private void advanceSlots() {
		for (int i = 0; i < this.slotOffsets.length; ++i) {
			this.slotOffsets[i] += Constants.slotSpeed;
		}
	}

	/**
	 * Once raceOver is set, only the result animation runs: resultFrame climbs to a cap of 32 and
	 * state drops to 0 at frame 20.
	 */
	public final boolean update() {
		if (this.raceOver) {
			if (super.resultFrame < 32) {
				++super.resultFrame;
			}
			this.draw();
			if (super.succeeded == 1) {
				this.drawSuccess(64, 94, super.resultFrame);
			}
			if (super.failed == 1) {
				this.drawFailure(64, 94, super.resultFrame);
			}
			if (super.resultFrame >= 20) {
				super.state = 0;
			}
			return true;
		}
		this.restorePace();
		if (super.totals[0] >= BattleStage.maxTotal) {
			// The succeeded check makes the effect play just once.
			if (super.succeeded == 0 && StrongManCanvas.soundOn == 1) {
				GameStage.engine.playEffect();
			}
			super.succeeded = 1;
			this.raceOver = true;
			return true;
		}
		// timeLimit is in seconds and elapsed in frames, hence the product.
		if (super.elapsed >= BattleStage.timeLimit * Engine.framesPerSecond) {
			super.failed = 1;
			this.raceOver = true;
			return true;
		}
		this.incrementTimer();
		// Picks an item type at random by its weight and sends a new item down the track.
		final int roll = StrongManCanvas.wrap(StrongManCanvas.nextRandom(), 0, this.totalWeight);
		// The roll picks the first index whose running weight bound exceeds it: a roll of 3 falls
		// under bound 5 (index 0), and 12 falls under bound 15 (index 1).
		int i = 0;
		int bound = 0;
		while (i < this.itemWeights.length) {
			bound += this.itemWeights[i];
			if (roll < bound) {
				int itemType = StrongManCanvas.wrap(i, 0, this.itemTypeCount());
				// Stops the same type appearing twice in a row: a repeat of type 1 becomes 2, and
				// a repeat of type 4 becomes 3.
				if (this.lastSlot >= 0 && this.slotTypes[this.lastSlot] == itemType) {
					if (itemType > 2) {
						--itemType;
					} else {
						++itemType;
					}
				}
				this.insertItem(itemType);
				break;
			}
			++i;
		}
		// Slots move before useItem, so a press is judged against this frame's positions.
		this.advanceSlots();
		this.useItem();
		this.updateCountdown();
		this.advancePower();
		this.updateSway();
		this.draw();
		return true;
	}

	private void incrementTimer() {
		++super.elapsed;
	}

	/**
	 * Returns the ready slot with the largest offset, meaning the one furthest down the track; if
	 * none is ready it returns 0, which useItem then rejects.
	 */
	private int findLeadSlot() {
		int leadSlot = 0;
		for (int i = 0; i < this.slotOffsets.length; ++i) {
			// A not-ready current lead is always replaced, so an unready slot 0 never blocks a
			// ready slot with a smaller offset.
			if (this.isSlotReady(i) && (this.slotOffsets[leadSlot] < this.slotOffsets[i] || !this.isSlotReady(leadSlot))) {
				leadSlot = i;
			}
		}
		return leadSlot;
	}

	/**
	 * Waiting items count only once their offset reaches hitRange or less, so items that have
	 * passed it can no longer be hit.
	 */
	private boolean isSlotReady(final int slot) {
		return this.slotTypes[slot] != -1 && this.slotStatus[slot] == 2 && this.slotOffsets[slot] <= RacePlayScreen.hitRange;
	}

	private void useItem() {
		final int leadSlot = this.findLeadSlot();
		// Acts only on a waiting, pressable item whose offset lies between -hitRange and hitRange.
		if (this.slotTypes[leadSlot] != -1 && 13 != this.itemKeys[this.slotTypes[leadSlot]] && this.isSlotReady(leadSlot) && this.slotOffsets[leadSlot] > -RacePlayScreen.hitRange) {
			for (int i = 0; i < this.itemKeys.length; ++i) {
				// Each pressed item key is consumed; a wrong key before the right one costs
				// paceStep each time, and a right key adds paceStep and stops the scan. Auto play
				// counts as a correct press.
				if (Engine.keys[this.itemKeys[i]] != 0 || GameStage.autoPlay) {
					Engine.keys[this.itemKeys[i]] = 0;
					if (i == this.slotTypes[leadSlot] || GameStage.autoPlay) {
						this.slotStatus[leadSlot] = 0;
						if (StrongManCanvas.soundOn == 1) {
							GameStage.engine.playEffect();
						}
						super.power[0] += Constants.paceStep;
						break;
					}
					this.slotStatus[leadSlot] = 1;
					super.power[0] -= Constants.paceStep;
				}
			}
		}
		// Decay is proportional to pace: with power at maxPace, the subtraction comes out to
		// roughly paceDecay >> 8 per frame.
		super.power[0] -= ((Constants.paceDecay * super.power[0] >> 8) / (Constants.maxPace >> 8));
		super.power[0] = StrongManCanvas.clamp(super.power[0], 0, Constants.maxPace);
		// accumulate turns pace into distance; a change in totals[0] sets the redraw flag.
		final int previousTotal = super.totals[0];
		this.accumulate(0);
		if (previousTotal != super.totals[0]) {
			GameStage.redraw = true;
		}
	}

	/**
	 * Sway starts only above threshold (770); the target is drawn at random across ±swing, and
	 * momentum steps by 10 toward it, so the wobble overshoots and swings back.
	 */
	private void updateSway() {
		for (int i = 0; i < this.swayOffsets.length; ++i) {
			if (super.power[i] > BattleStage.threshold) {
				// At full pace the swing is 76; at half of maxPace it is 38.
				final int swing = 76 * super.power[i] / Constants.maxPace;
				this.swayTargets[i] = StrongManCanvas.wrap(StrongManCanvas.nextRandom(), 0, 2 * swing) - swing;
				if (this.swayTargets[i] < this.swayOffsets[i]) {
					this.momentum[i] -= 10;
				}
				if (this.swayTargets[i] > this.swayOffsets[i]) {
					this.momentum[i] += 10;
				}
				this.swayOffsets[i] += this.momentum[i];
			}
		}
	}

	public final void draw() {
		try {
			this.scrollOffset = GameStage.percentOfSize(super.totals[0] >> 2) >> 8;
			// The ground lines move with the distance walked.
			int lineY = this.scrollOffset / 47 * 47 - this.scrollOffset;
			GameStage.engine.fillRect(0, 0, 128, 128, -12037806);
			int stripeY = 81 - lineY;
			for (; lineY <= 128; lineY += 47) {
				GameStage.engine.fillRect(0, stripeY, 128, 2, -10918811);
				stripeY -= 47;
			}
			GameStage.redraw = false;
			// The goal line's position comes from totals[0] minus maxTotal, so it tracks the
			// distance still left to walk.
			final int goalY = 75 + ((GameStage.percentOfSize(super.totals[0] - BattleStage.maxTotal >> 2) >> 8) * 4 >> 2);
			GameStage.engine.fillRect(0, goalY - 3, 128, 3, -1);
			drawRacer(41 + (this.swayOffsets[0] >> 8), 45, this.frameFor(0), StrongManCanvas.playerCharacter[StrongManCanvas.currentPlayer], 0);
			for (int j = 0; j < this.slotTypes.length; ++j) {
				if (this.slotTypes[j] != -1) {
					// The offset is divided by 4 on screen: -512 maps to y -23 (above the screen),
					// 0 to 105, and 128 to 137 (below it), which is why insertItem reuses slots
					// past 128.
					final int itemY = 105 + (this.slotOffsets[j] * 128 / 2 >> 8);
					if (13 != this.itemKeys[this.slotTypes[j]]) {
						this.drawCenteredItem(64, itemY, this.slotTypes[j] - 1);
					}
				}
				// Separately from findLeadSlot, this keeps the slot nearest offset zero for the
				// feedback sprite below.
				if (StrongManCanvas.abs(this.slotOffsets[this.leadSlot]) > StrongManCanvas.abs(this.slotOffsets[j])) {
					this.leadSlot = j;
				}
			}
			// A waiting item shows the first 28-pixel frame and a missed item the second; a hit
			// item shows the 39 by 39 region instead.
			final int status = this.slotStatus[this.leadSlot];
			int frame = 0;
			if (status == 0) {
				frame = 1;
			}
			if (status == 1) {
				frame = 1;
			}
			if (status == 2) {
				frame = 0;
			}
			if (status > 0) {
				GameStage.engine.drawRegion(StrongManCanvas.thirdEventSprites[0], 50, 92, 28, 26, 0 + 28 * frame, 20, 0);
			}
			if (status == 0) {
				GameStage.engine.drawRegion(StrongManCanvas.thirdEventSprites[0], 44, 86, 39, 39, 0, 46, 0);
			}
			// Remaining time is shown in frames.
			this.drawNumberBox(73, 0, BattleStage.timeLimit * Engine.framesPerSecond - super.elapsed);
			GameStage.drawBar(0, 0, super.power[0], Constants.maxPace);
			this.updateRamp(64, 40, Constants.maxPace);
		} catch (Exception ex) {}
	}

	/**
	 * Pose cycles through 0 to 6 as distance grows; this also overwrites scrollOffset.
	 */
	private int frameFor(final int index) {
		this.scrollOffset = GameStage.percentOfSize(super.totals[index] >> 2) >> 8;
		return this.scrollOffset % 7;
	}

	/**
	 * Centres the figure on x using the right arm's clip entry 2 plus its x offset, then draws the
	 * base region, head, label, body, arms and legs in that order.
	 */
	private static void drawRacer(final int x, final int y, final int pose, final int owner, final int labelMode) {
		// The walker, drawn part by part from the layout tables.
		final int left = x - (StrongManCanvas.rightArmClips[pose][2] + StrongManCanvas.rightArmOffsets[pose][0] >> 1);
		GameStage.engine.drawRegion(StrongManCanvas.thirdEventSprites[0], left + 3, y + 33, 20, 7, 56, 20, 0);
		if (labelMode == 0) {
			RacePlayScreen.labelText = StrongManCanvas.playerLabels[5 + StrongManCanvas.currentPlayer];
		}
		if (labelMode == 1) {
			RacePlayScreen.labelText = StrongManCanvas.playerLabels[14];
		}
		GameStage.engine.drawRegion(StrongManCanvas.thirdEventSprites[0], left + StrongManCanvas.headOffsets[pose][0], y + StrongManCanvas.headOffsets[pose][1], 7, 8, 56 + 7 * owner, 27, 0);
		// Centres the label over the 7-pixel head and places it one line height plus 2 pixels
		// above it.
		StrongManCanvas.drawString(RacePlayScreen.labelText, left + StrongManCanvas.headOffsets[pose][0] + (7 - StrongManCanvas.stringWidth(RacePlayScreen.labelText, 0) >> 1), y + StrongManCanvas.headOffsets[pose][1] - 2 - StrongManCanvas.lineHeight(0), 0);
		GameStage.engine.drawRegion(StrongManCanvas.thirdEventSprites[0], left + StrongManCanvas.bodyOffsets[pose][0], y + StrongManCanvas.bodyOffsets[pose][1], 13, 11, 0 + 13 * owner, 85, 0);
		StrongManCanvas.drawClip(StrongManCanvas.thirdEventSprites[0], left + StrongManCanvas.leftArmOffsets[pose][0], y + StrongManCanvas.leftArmOffsets[pose][1], StrongManCanvas.leftArmClips[pose]);
		StrongManCanvas.drawClip(StrongManCanvas.thirdEventSprites[0], left + StrongManCanvas.rightArmOffsets[pose][0], y + StrongManCanvas.rightArmOffsets[pose][1], StrongManCanvas.rightArmClips[pose]);
		StrongManCanvas.drawClip(StrongManCanvas.thirdEventSprites[0], left + StrongManCanvas.legOffsets[pose][0], y + StrongManCanvas.legOffsets[pose][1], StrongManCanvas.legClips[pose]);
	}

	public final String title() {
		return StrongManCanvas.eventNames[2];
	}

	public final String detail() {
		return StrongManCanvas.eventTargets[2];
	}

	/**
	 * Builds a four-column table (player, character, time, distance) in sorted order, drawing it
	 * only when redrawTable is set; it returns false while key 18 is held.
	 */
	public final boolean showResults() {
		if (GameStage.redrawTable) {
			final String[][] columns = new String[4][StrongManCanvas.playerSlots];
			final int[] order = StrongManCanvas.sortIndices(super.gauges, super.timers);
			for (int i = 0; i < StrongManCanvas.playerSlots; ++i) {
				if (order[i] < StrongManCanvas.humanPlayers) {
					columns[0][i] = "P" + (order[i] + 1);
				} else {
					columns[0][i] = "CPU";
				}
				columns[1][i] = " " + StrongManCanvas.characterTags[StrongManCanvas.playerCharacter[order[i]]];
				// Players eliminated in a championship show placeholder values instead of results.
				if (StrongManCanvas.eliminated[order[i]] && StrongManCanvas.championship) {
					columns[2][i] = " X:XX";
					columns[3][i] = " X.XX M";
				} else if (super.timers[order[i]] == 900) {
					columns[0][i] = "";
					columns[1][i] = "";
					columns[2][i] = "";
					columns[3][i] = "";
				} else {
					columns[2][i] = " " + menu.formatTime(super.timers[order[i]]) + "  ";
					columns[3][i] = " " + menu.formatDistance(super.gauges[order[i]]) + " M";
				}
			}
			// The first drawTable call, with its last argument true, only supplies the value used
			// to centre the table on the 128-pixel screen.
			final int left = 128 - menu.drawTable(columns, 0, 0, true) >> 1;
			StrongManCanvas.clearScreen();
			menu.drawTable(columns, left, 58, false);
			GameStage.redrawTable = false;
		}
		return Engine.keys[18] == 0;
	}

	/**
	 * More item types come into play once the distance passes hardDistance.
	 */
	private int itemTypeCount() {
		if (super.totals[0] >= Constants.hardDistance) {
			return 6;
		}
		return 3;
	}

	static {
		skipped = new int[]{0, 0, 0};
		eventId = 2;
		hitRange = Constants.hitRange;
	}
}
