/*
 * Runs a timed stone-lifting event driven by a 3x5 symbol puzzle. Each update draws the scene,
 * then slides row offsets toward rest; once all cells rest, either a middle column whose rows
 * share a symbol is cleared, which adds to power[0], or rows rotate from key presses. updateSlots
 * banks a stone each time a slot's total reaches maxTotal, up to four plus a final full total. The
 * round ends on time-out or when slot 0 completes, and finishRound records times and counts,
 * projecting slot 1 from its pace when one human plays.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PuzzleLevel extends BattleStage {
  
  public int[][] symbols;
  public int[][] flashTimers;
  /**
   * Per-cell x position in 8.8 fixed point; a cell rests when its value equals toFixed(col), and
   * any other value animates a row rotation.
   */
  public int[][] offsets;
  /**
   * Round length in seconds; update compares it against elapsed frames times
   * Engine.framesPerSecond.
   */
  public int duration;
  public boolean finished;
  /**
   * Progress a slot needs to complete: four banked stones plus a fifth full total, each worth
   * maxTotal.
   */
  public static final int allStones = Constants.maxTotal * 5;
  public static int[] skipped = {0, 0, 0};
  /**
   * Stones banked per slot, 0 to 4; static, so every instance shares these counts.
   */
  public static int[] stonesDone = {0, 0};
  public static String text;
  public int labelX;
  
  public PuzzleLevel() {
    duration = Constants.stonesTime;
    gridX = 0;
    gridY = 0;
    autoMatchFrames = 0;
    cpuCountdown = 0;
    displayCounts = new int[]{0, 0, 0};
  }
  
  @Override
public final int skipsTurn(int player) {
    return skipped[player];
  }
  
  @Override
public final int getThreshold() {
    return 0;
  }
  
  public final void reset() {
    init();
    stonesDone[0] = 0;
    stonesDone[1] = 0;
    elapsed = 0;
    finished = false;
    super.reset();
    setupLevel();
  }
  
  private void setupLevel() {
    maxTotal = Constants.maxTotal;
    timeLimit = Constants.stonesTime;
    pauseFrames = 7;
    // Also runs after load: besides rerolling the middle column until some symbol is in every row,
    // isMissingSymbol leaves that symbol in selected, which save does not write.
    fillColumn(symbols, symbols[0].length / 2);
  }
  
  /**
   * Writes superclass state, both stone counts, then the symbol, flash timer and offset of each
   * cell in row-major order; load reads the same sequence, and the 3 and 5 bounds must match the
   * arrays init builds.
   */
  public final void save(DataOutputStream out) throws IOException {
    super.save(out);
    out.writeInt(stonesDone[0]);
    out.writeInt(stonesDone[1]);
    int row = 0;
    while (row < 3) {
      for (int col = 0; col < 5; col++) {
        out.writeInt(symbols[row][col]);
        out.writeInt(flashTimers[row][col]);
        out.writeInt(offsets[row][col]);
      }
      row++;
    }
  }
  
  public final void load(DataInputStream in) throws IOException {
    super.load(in);
    stonesDone[0] = in.readInt();
    stonesDone[1] = in.readInt();
    // init must run before the cells are read because it allocates the arrays; the random symbols
    // it rolls are then overwritten.
    init();
    int row = 0;
    while (row < 3) {
      for (int col = 0; col < 5; col++) {
        symbols[row][col] = in.readInt();
        flashTimers[row][col] = in.readInt();
        offsets[row][col] = in.readInt();
      }
      row++;
    }
    setupLevel();
  }
  
  @Override
public final boolean update() {
    draw();
    if (finished) {
      // Slot 0 completing counts as success, anything else at the end as failure; the sound plays
      // only on the frame where succeeded first becomes 1.
      if (isSlotFull(0)) {
        if (succeeded == 0 && StrongManCanvas.soundOn == 1) GameStage.engine.playSound();
        succeeded = 1;
      } else failed = 1;
      if (resultFrame < 32) resultFrame++;
      if (succeeded == 1) drawSuccess(64, 68, resultFrame);
      if (failed == 1) drawFailure(64, 68, resultFrame);
      // resultFrame climbs to at most 32; from 20 on, the round's figures are recorded and state
      // is set to 0.
      if (resultFrame >= 20) {
        finishRound();
        state = 0;
      }
    }
    // pace tracks elapsed until slot 1 has four stones and a full total, so it freezes at the
    // frame count slot 1 needed.
    if (stonesDone[1] < 4 || super.totals[1] < maxTotal) {
      pace = elapsed;
    }
    // Once finished, this check or the next keeps returning early, since elapsed and slot 0 stop
    // changing, so the gameplay steps below no longer run.
    if (elapsed > Engine.framesPerSecond * duration) {
      finished = true;
      return true;
    }
    for (int n = 0; n < stonesDone.length; n++) {
      if (isSlotFull(0)) {
        finished = true;
        return true;
      }
    }
    updateSlots();
    updateRows();
    updateCountdown();
    advancePower();
    decayTimers();
    elapsed++;
    return true;
  }
  
  public final void computeScores() {
    
  }
  
  /**
   * Stores the current player's time in whole seconds and a stone count to which a full final
   * total adds one, so a completed slot shows 5.
   */
  private void finishRound() {
    super.timers[StrongManCanvas.currentPlayer] = elapsed / Engine.framesPerSecond;
    displayCounts[StrongManCanvas.currentPlayer] = stonesDone[0];
    if (super.totals[0] >= maxTotal) displayCounts[StrongManCanvas.currentPlayer]++;
    // With several humans, later slots get time 900, which showResults prints as a blank row.
    if (StrongManCanvas.humanPlayers > 1) {
      for (int slot = StrongManCanvas.currentPlayer + 1; slot < StrongManCanvas.playerSlots; slot++) {
        super.timers[slot] = 900;
      }
    } else {
      // Project the second slot's progress onto the whole time limit
      if (stonesDone[1] < 4 || super.totals[1] < maxTotal) {
        // Sums slot 1's progress in maxTotal units, then projects the frames needed for allStones
        // at that rate. E.g. pace 600 with one stone banked and M/2 in progress gives 1.5M and a
        // projection of 2000 frames; against a 1500-frame limit the sum scales to 3.75M and pace
        // caps at 1500, leaving 3 stones and 0.75M.
        super.totals[1] += stonesDone[1] * maxTotal;
        int projected = pace * allStones / super.totals[1];
        if (projected > timeLimit * Engine.framesPerSecond) {
          super.totals[1] = super.totals[1] * (timeLimit * Engine.framesPerSecond) / pace;
          super.totals[1] = StrongManCanvas.min(super.totals[1], allStones);
          pace = timeLimit * Engine.framesPerSecond;
        } else {
          pace = projected;
          super.totals[1] = allStones;
        }
        // Splits the sum back into banked stones and remainder; a full sum is stored as four
        // stones plus a full total.
        if (super.totals[1] >= allStones) {
          super.totals[1] = maxTotal;
          stonesDone[1] = 4;
        } else {
          stonesDone[1] = super.totals[1] / maxTotal;
          super.totals[1] = super.totals[1] % maxTotal;
        }
      }
      super.timers[1] = pace / Engine.framesPerSecond;
      displayCounts[1] = stonesDone[1];
      if (super.totals[1] >= maxTotal) displayCounts[1]++;
      StrongManCanvas.turnIndex++;
    }
  }
  
  private void decayTimers() {
    for (int row = 0; row < flashTimers.length; row++) {
      for (int col = 0; col < flashTimers[row].length; col++) {
        if (flashTimers[row][col] != 0) flashTimers[row][col]--;
      }
    }
  }
  
  /**
   * A total at maxTotal banks a stone and restarts total and power until four are banked; the
   * fifth full total then stays in place, which isSlotFull reads as completion.
   */
  private void updateSlots() {
    for (int slot = 0; slot < super.totals.length; slot++) {
      if (super.totals[slot] >= maxTotal) {
        if (stonesDone[slot] < 4) {
          stonesDone[slot]++;
          super.totals[slot] = 0;
          power[slot] = 0;
        }
      } else accumulate(slot);
    }
  }
  
  private boolean isSlotFull(int slotIndex) {
    if (super.totals[slotIndex] >= maxTotal) {
      return stonesDone[slotIndex] == 4;
    }
    return false;
  }
  
  public final void draw() {
    GameStage.redraw = true;
    GameStage.engine.fillRect(0, 0, 128, 128, -14269879);
    GameStage.engine.drawSprite(StrongManCanvas.fourthEventSprites[0], -2, 0);
    GameStage.engine.drawRegion(StrongManCanvas.fourthEventSprites[0], 63, 0, 65, 26, 0, 0, 1);
    // liftFrame maps totals[0] onto a lift clip; frame 14 is treated as the finished lift, drawing
    // an extra stone and no head.
    int frame = liftFrame(super.totals[0]);
    int labelFrame = frame;
    if (frame == 14) labelFrame = 0;
    // The lifter stands 25 pixels further right per banked stone, the spacing drawStack uses.
    int stackWidth = 2 + stonesDone[0] * 25;
    drawLifter(stackWidth - 2, 11, labelFrame, StrongManCanvas.playerCharacter[StrongManCanvas.currentPlayer], 0, true);
    drawStack(0, 11, 25, 0, frame);
    this.cellSize = 15;
    this.gridX = 7;
    this.gridY = 76;
    for (int row = 0; row < this.symbols.length; row++) {
      for (int col = 0; col < this.symbols[row].length; col++) {
        int symbol = this.symbols[row][col];
        // Cells are drawn from offsets, so a rotating row shows motion. A cell past the last
        // column is split: offset 1152 (4.5 cells) gives x 67 and width 67 - 60 = 7, so its left 8
        // pixels go at the row's right end and its right 7 pixels at the row start.
        int offset = StrongManCanvas.wrap(this.offsets[row][col], toFixed(0), toFixed(this.symbols[row].length));
        int width = this.cellSize;
        int x;
        if (offset > toFixed(this.symbols[row].length - 1)) {
          width = (x = this.cellSize * offset >> 8) - (this.cellSize * toFixed(this.symbols[row].length - 1) >> 8);
          GameStage.engine.drawRegion(StrongManCanvas.fourthEventSprites[2], this.gridX + x, this.gridY + row * this.cellSize, this.cellSize - width, this.cellSize, 0 + 15 * symbol, 107, 0);
          offset = toFixed(0);
        }
        x = offset * this.cellSize >> 8;
        GameStage.engine.drawRegion(StrongManCanvas.fourthEventSprites[2], this.gridX + x, this.gridY + row * this.cellSize, width, this.cellSize, 0 + (this.cellSize - width) + 15 * symbol, 107, 0);
      }
    }
    for (int row = 0; row < this.symbols.length; row++) {
      for (int col = 0; col < this.symbols[row].length; col++) {
        // inset is 0 while cellSize is 15. The flash overlay shows while timer/2 is odd, e.g. for
        // timers 3 and 2 but not 1.
        int inset = 15 - this.cellSize >> 1;
        if (this.flashTimers[row][col] > 0 && (this.flashTimers[row][col] / 2 & 1) == 1) {
          GameStage.engine.drawRegion(StrongManCanvas.fourthEventSprites[2], this.gridX + (toFixed(col) * this.cellSize >> 8) - inset, this.gridY + row * this.cellSize - inset, 15, 15, 99, 77, 0);
        }
      }
    }
    labelX = 108;
    GameStage.engine.drawRegion(StrongManCanvas.fourthEventSprites[2], labelX - 15, 84, 30, 29, 89, 48, 0);
    // The icon shows selected; rotations never change which symbols a row holds, so it stays
    // reachable until a match rerolls the column.
    GameStage.engine.drawRegion(StrongManCanvas.fourthEventSprites[2], labelX - 15 + 7, 90, 15, 15, 0 + 15 * selected, 107, 0);
    StrongManCanvas.drawString(menu.formatTime((timeLimit * Engine.framesPerSecond - elapsed) / Engine.framesPerSecond), labelX - 27 + 8, 114, 2);
    GameStage.engine.drawRegion(StrongManCanvas.fourthEventSprites[2], 0, 69, 89, 59, 0, 48, 0);
  }
  
  /**
   * Draws each banked stone 25 pixels further right, raised by platformHeight of its index, plus
   * the stone being lifted on frame 14, one pixel higher.
   */
  private void drawStack(int left, int top, int spacing, int slot, int frame) {
    int count = stonesDone[slot];
    int total = count + (frame == 14 ? 1 : 0);
    int last = StrongManCanvas.stoneLiftOffsets.length - 1;
    for (int n = 0; n < total; n++) {
      int y;
      if (n == count && frame == 14) {
        y = top + 1;
      } else {
        y = top + 2;
      }
      StrongManCanvas.drawClip(StrongManCanvas.fourthEventSprites[2], left + n * spacing + StrongManCanvas.stoneLiftOffsets[last][0], y + StrongManCanvas.stoneLiftOffsets[last][1] - platformHeight(n), StrongManCanvas.stoneLiftClips[last]);
    }
  }
  
  private static int platformHeight(int level) {
    return StrongManCanvas.platformHeights[level];
  }
  
  /**
   * About total * (clip count - 1) / maxTotal, clamped to a valid clip index; maxTotal is divided
   * by 256 and the quotient shifted back by 8.
   */
  private static int liftFrame(int total) {
    return StrongManCanvas.clamp(total * (StrongManCanvas.stoneLiftClips.length - 1) / (maxTotal >> 8) >> 8, 0, StrongManCanvas.stoneLiftClips.length - 1);
  }
  
  /**
   * Draws the head (not on frame 14) and body clip, raised by the slot's platform height; the
   * label sits on one side while fewer than four stones are banked and on the other after,
   * mirrored between slots 0 and 1.
   */
  private static void drawLifter(int x, int y, int frame, int owner, int slot, boolean withText) {
    if (frame != 14) {
      GameStage.engine.drawRegion(StrongManCanvas.fourthEventSprites[2], x + StrongManCanvas.stoneHeadOffsets[frame][0], y + StrongManCanvas.stoneHeadOffsets[frame][1] - platformHeight(stonesDone[slot]), 5, 9, 89 + (frame == 1 ? 1 : 0) * 5, 77 + owner * 9, 0);
    }
    int textX = x + StrongManCanvas.stoneLiftOffsets[frame][0];
    int spriteY = y + StrongManCanvas.stoneLiftOffsets[frame][1] - platformHeight(stonesDone[slot]);
    StrongManCanvas.drawClip(StrongManCanvas.fourthEventSprites[2], textX, spriteY, StrongManCanvas.stoneLiftClips[frame]);
    if (slot == 0) {
      text = StrongManCanvas.playerLabels[5 + StrongManCanvas.currentPlayer];
      textX = stonesDone[0] < 4 ? textX + (2 + StrongManCanvas.stoneLiftClips[0][2]) : textX - (2 + StrongManCanvas.stringWidth(text, 0));
    }
    if (slot == 1) {
      text = StrongManCanvas.playerLabels[14];
      textX = stonesDone[1] < 4 ? textX - (2 + StrongManCanvas.stringWidth(text, 0)) : textX + (2 + StrongManCanvas.stoneLiftClips[0][2]);
    }
    if (withText) {
      StrongManCanvas.drawString(text, textX, y, 0);
    }
  }
  
  public final String title() {
    return StrongManCanvas.eventNames[3];
  }
  
  public final String detail() {
    return StrongManCanvas.eventTargets[3];
  }
  
  /**
   * Rebuilds the table only when redrawTable is set, ordering rows by sortIndices over counts and
   * times; eliminated slots show X and slots with time 900 are blanked.
   */
  public final boolean showResults() {
    if (GameStage.redrawTable) {
      String[][] columns = new String[4][StrongManCanvas.playerSlots];
      int[] order = StrongManCanvas.sortIndices(displayCounts, super.timers);
      for (int n = 0; n < StrongManCanvas.playerSlots; n++) {
        columns[0][n] = order[n] < StrongManCanvas.humanPlayers ? "P" + (order[n] + 1) + "  " : "CPU ";
        columns[1][n] = StrongManCanvas.characterTags[StrongManCanvas.playerCharacter[order[n]]];
        if (StrongManCanvas.eliminated[order[n]]) {
          columns[2][n] = " X";
          columns[3][n] = " X:XX  ";
        } else if (super.timers[order[n]] == 900) {
          columns[0][n] = "";
          columns[1][n] = "";
          columns[2][n] = "";
          columns[3][n] = "";
        } else {
          columns[2][n] = " " + displayCounts[order[n]];
          columns[3][n] = " " + menu.formatTime(super.timers[order[n]]);
        }
      }
      // The first drawTable call's result is used as the width, centring the table: (128 - width)
      // >> 1.
      int tableX = 128 - menu.drawTable(columns, 0, 0, true) >> 1;
      StrongManCanvas.clearScreen();
      menu.drawTable(columns, tableX, 58, false);
      GameStage.redrawTable = false;
    }
    return Engine.keys[18] == 0;
  }
  
  /**
   * A 63 step moves about a quarter cell per frame, so a one-cell shift settles in five frames:
   * 256, 193, 130, 67, 4, then 0. Matching and input wait until every cell rests, and input is
   * also skipped while row 0's middle cell flashes.
   */
  private void updateRows() {
    approachOffsets(offsets, 63);
    if (isAligned(offsets)) {
      if (!tryMatch(symbols)) {
        if (Engine.keys[4] != 0) shiftRowUp(0);
        if (Engine.keys[7] != 0) shiftRowUp(1);
        if (Engine.keys[10] != 0) shiftRowUp(2);
        if (Engine.keys[6] != 0) shiftRowDown(0);
        if (Engine.keys[9] != 0) shiftRowDown(1);
        if (Engine.keys[12] != 0) shiftRowDown(2);
      }
      
    }
    // power[0] drains one per frame within 0 to Constants.loadLimit; each match adds 102.
    this.power[0]--;
    this.power[0] = StrongManCanvas.clamp(this.power[0], 0, Constants.loadLimit);
  }
  
  /**
   * From -101 the countdown jumps to 8, so moving is 1 for 8 frames of each 109-frame cycle.
   */
  public final void updateCountdown() {
    cpuCountdown--;
    if (cpuCountdown < -100) cpuCountdown = 8;
    moving = 0;
    if (cpuCountdown > 0) moving = 1;
  }
  
  /**
   * Randomises CPU slots, skipping slot 1 with one human since finishRound set it. Score is count
   * * duration + duration - time, so stones outweigh time: 3 stones in 40 with duration 60 score
   * 200.
   */
  public final void rollCpuResults() {
    int first = StrongManCanvas.humanPlayers;
    if (StrongManCanvas.humanPlayers == 1) first++;
    for (int slot = first; slot < StrongManCanvas.playerSlots; slot++) {
      int count = StrongManCanvas.wrap(StrongManCanvas.nextRandom(), 1, 5);
      int time = StrongManCanvas.wrap(StrongManCanvas.nextRandom(), 0, duration / 2) + duration / 2;
      displayCounts[slot] = count;
      super.timers[slot] = time;
    }
    for (int slot = 0; slot < StrongManCanvas.playerSlots; slot++) {
      int score = displayCounts[slot] * duration + duration - super.timers[slot];
      menu.addScore(slot, score);
    }
    for (int slot = 0; slot < StrongManCanvas.playerSlots; slot++) {
      if (StrongManCanvas.eliminated[slot]) {
        super.timers[slot] = 900;
      }
    }
  }
  
  /**
   * Rotates one cell right; the wrapped cell gets toFixed(-1) to slide in from the left while the
   * others slide right from their old offsets.
   */
  private void shiftRowUp(int row) {
    rotateRight(this.symbols[row]);
    rotateRight(this.offsets[row]);
    this.offsets[row][0] = toFixed(-1);
  }
  
  private static void rotateRight(int[] values) {
    int last = values[values.length - 1];
    for (int n = values.length - 2; n >= 0; n--) {
      values[n + 1] = values[n];
    }
    values[0] = last;
  }
  
  /**
   * Rotates one cell left; the cell leaving index 0 first gets toFixed(length), so it lands last
   * and slides in from the right.
   */
  private void shiftRowDown(int row) {
    this.offsets[row][0] = toFixed(this.offsets[row].length);
    rotateLeft(this.symbols[row]);
    rotateLeft(this.offsets[row]);
  }
  
  private static void rotateLeft(int[] values) {
    int first = values[0];
    for (int n = 0; n < values.length - 1; n++) {
      values[n] = values[n + 1];
    }
    values[values.length - 1] = first;
  }
  
  /**
   * Under autoPlay the grid is ignored and every 15th call reports a match; otherwise all rows
   * must share the symbol in col.
   */
  private boolean checkColumn(int[][] grid, int col) {
    if (GameStage.autoPlay) {
      autoMatchFrames++;
      if (autoMatchFrames == 15) {
        autoMatchFrames = 0;
        return true;
      }
      return false;
    }
    for (int row = 0; row < grid.length - 1; row++) {
      if (grid[row][col] != grid[row + 1][col]) {
        return false;
      }
    }
    return true;
  }
  
  // 8.8 fixed point
  private static int toFixed(int value) {
    return value * 256;
  }
  
  /**
   * Moves current toward goal by the size of step, landing exactly on goal once within one step.
   */
  private static int approach(int current, int goal, int step) {
    if (StrongManCanvas.abs(goal - current) < StrongManCanvas.abs(step)) {
      return goal;
    } else {
      if (goal < current) step = -StrongManCanvas.abs(step);
      return current + step;
    }
  }
  
  private void approachOffsets(int[][] grid, int step) {
    for (int row = 0; row < grid.length; row++) {
      for (int col = 0; col < grid[row].length; col++) {
        grid[row][col] = approach(grid[row][col], toFixed(col), step);
      }
    }
  }
  
  /**
   * On a match each row's middle symbol is rerolled and flashes for 4 frames, and fillColumn
   * restores a symbol shared by all rows. Returns whether row 0's middle cell still flashes.
   */
  private boolean tryMatch(int[][] grid) {
    int middle = grid[0].length / 2;
    if (checkColumn(grid, middle)) {
      if (StrongManCanvas.soundOn == 1) GameStage.engine.playSound();
      power[0] += 102;
      for (int row = 0; row < grid.length; row++) {
        setAt(middle, randomSymbol(), grid[row]);
        this.flashTimers[row][middle] = 4;
        fillColumn(grid, middle);
      }
    }
    return this.flashTimers[0][middle] > 0;
  }
  
  private static void setAt(int index, int value, int[] values) {
    values[index] = value;
  }
  
  private int randomSymbol() {
    return StrongManCanvas.wrap(StrongManCanvas.nextRandom(), 0, 7);
  }
  
  private boolean isAligned(int[][] grid) {
    for (int row = 0; row < grid.length; row++) {
      for (int col = 0; col < grid[row].length; col++) {
        if (grid[row][col] != toFixed(col)) {
          return false;
        }
      }
    }
    return true;
  }
  
  // True when no symbol occurs in every row; otherwise selected holds the first such symbol
  private boolean isMissingSymbol(int[][] grid) {
    boolean found = false;
    for (int symbol = 0; symbol < 8; symbol++) {
      selected = symbol;
      for (int row = 0; row < grid.length; row++) {
        found = false;
        for (int col = 0; col < grid[0].length; col++) {
          if (symbol == grid[row][col]) {
            found = true;
            break;
          }
        }
        if (!found) {
          break;
        }
      }
      if (found) {
        break;
      }
    }
    return !found;
  }
  
  /**
   * Rerolls col in every row until some symbol is in all rows, keeping a match reachable by
   * rotation; each call leaves selected set.
   */
  private void fillColumn(int[][] grid, int col) {
    while (isMissingSymbol(grid)) {
      for (int row = 0; row < grid.length; row++) {
        grid[row][col] = randomSymbol();
      }
    }
  }
  
  public int gridX;
  public int gridY;
  public int cellSize;
  public int autoMatchFrames;
  /**
   * Symbol present in every row at the last isMissingSymbol call; drawn as the target icon.
   */
  public int selected;
  public int cpuCountdown;
  /**
   * Stone count per slot for the results table, a completed slot counting 5.
   */
  public int[] displayCounts;
  
  /**
   * Builds a fresh 3x5 grid with random symbols, resting offsets and no flashes, then rerolls
   * column 0 until a symbol is in all rows.
   */
  private void init() {
    symbols = new int[3][5];
    flashTimers = new int[3][5];
    offsets = new int[3][5];
    for (int row = 0; row < symbols.length; row++) {
      for (int col = 0; col < symbols[row].length; col++) {
        symbols[row][col] = randomSymbol();
        offsets[row][col] = toFixed(col);
        flashTimers[row][col] = 0;
      }
    }
    fillColumn(symbols, 0);
  }
}
