/*
 * Holds the shared tuning numbers. The tests compare results against several of them: the pull
 * reaching targetTotal, the walk reaching goalDistance, and a stones score built from maxTotal per
 * stone plus a running total.
 */
package unnamed;

// Tuning values: 8.8 fixed point (256 = 1.0), times in seconds unless said.
public final class Constants {
    public static final int loadLimit = 1536;
    public static final int maxPace = 1536;
    public static final int firstStepDelta = 256;
    public static final int stepDelta = 128;
    public static final int heatStep = 128;
    public static final int cooling = 16;
    public static final int paceStep = 256;
    public static final int paceDecay = 16;
    public static final int targetTotal = 256000;
    public static final int goalDistance = 256000;
    public static final int hardDistance = 128000;
    public static final int pullTime = 30;
    public static final int raceTime = 45;
    public static final int stonesTime = 60;
    public static final int maxTotal = 25600;
    public static final int slotSpeed = 8;
    public static final int hitRange = 64;
    public static final int tapGoal = 25600;
    // 30 s
    public static final int tapTime = 7680;
    public static final int rotationStep = 1;
}
