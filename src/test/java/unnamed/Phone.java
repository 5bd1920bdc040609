package unnamed;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Starts the game on MicroEmulator headless, presses its keys and waits on its state.
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private Phone() {
    }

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

    static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + StrongManCanvas.state + ")");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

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

    static void digit(int digit) {
        press(Canvas.KEY_NUM0 + digit);
    }
}
