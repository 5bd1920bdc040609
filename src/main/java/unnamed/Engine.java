/*
 * Runs a game on one thread that draws into a 128 by 128 off-screen image, which paint centres on
 * a black canvas. The thread builds a StrongManCanvas and runs it, then loops frames. Each frame
 * turns key presses counted by the event callbacks into one-frame flags in keys, calls the game's
 * paint, forces a repaint and sleeps to hold about 16 frames per second. A nonzero halt reruns the
 * game, and a nonzero exitRequested ends the loop and calls MILEENTRY.quit. The drawing, sprite,
 * resource and sound methods serve the game through this instance.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import MILE.MILEENTRY;

// Starts the game and joins it to the MIDP host: the game thread, the screen, the keys, resources and sound.
public final class Engine extends Canvas implements Runnable {
    public static final Engine instance = new Engine();
    public static final int framesPerSecond = 16;
    // pressed since the last frame, and down now; 4-12 keys 1-9, 13 key 0, 14 *, 15 #, 16 and 17 soft keys,
    // 18 fire, 19 up, 20 down, 21 left, 22 right, 23 select in the pause menu
    public static final int[] keys = new int[24];
    public static final int[] keysHeld = new int[24];
    /**
     * Presses counted by the event thread and not yet handed to a frame; its lock also guards
     * writes to keysHeld.
     */
    private static final int[] presses = new int[24];
    public int halt;
    public int exitRequested;
    private Thread thread;
    private StrongManCanvas game;
    private final Image screen = Image.createImage(128, 128);
    private final Graphics target = screen.getGraphics();
    private Player tune;

    public void start() {
        // A second call does nothing once the thread exists, so only one game thread runs.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        // The game is created on the game thread before the loop, so repaintNow never sees a null
        // game here.
        game = new StrongManCanvas();
        game.run(this);
        while (true) {
            repaintNow();
            if (exitRequested != 0) {
                break;
            }
            // After game.run returns, halt is cleared, so a halt set during that run does not
            // repeat it.
            if (halt != 0) {
                game.run(this);
                halt = 0;
            }
        }
        MILEENTRY.quit();
    }

    public void repaintNow() {
        long frameStart = System.currentTimeMillis();
        synchronized (presses) {
            // Each frame takes only one press per key, so two quick presses are not merged:
            // presses[18] at 2 sets keys[18] this frame and again the next.
            for (int index = 0; index < keys.length; index++) {
                if (presses[index] > 0) {
                    keys[index] = 1;
                    presses[index]--;
                }
            }
        }
        game.paint(this);
        // serviceRepaints waits until paint has copied the image to the display, so the frame is
        // shown before keys are reset and the wait begins.
        repaint();
        serviceRepaints();
        GameStage.fill(keys, 0);
        // The budget is 1000 / 16 = 62 ms in integer division; a 20 ms frame sleeps 42 ms, and a
        // 70 ms frame does not sleep.
        long wait = 1000 / framesPerSecond - (System.currentTimeMillis() - frameStart);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {}
        }
    }

    protected void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // Subtraction binds before the shift, so a 176 by 208 screen places the image at (24, 40);
        // a screen smaller than 128 gives a negative offset and crops the edges.
        graphics.drawImage(screen, getWidth() - 128 >> 1, getHeight() - 128 >> 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns -1 for codes with no slot; getGameAction throws IllegalArgumentException for codes
     * it does not know, which is caught here.
     */
    private int keyIndex(int keyCode) {
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            // The digit codes are consecutive, so KEY_NUM5 maps to 8.
            return keyCode - KEY_NUM1 + 4;
        }
        if (keyCode == KEY_NUM0) {
            return 13;
        }
        if (keyCode == KEY_STAR) {
            return 14;
        }
        if (keyCode == KEY_POUND) {
            return 15;
        }
        if (keyCode == -6) {
            return 16;
        }
        if (keyCode == -7) {
            return 17;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        if (action == FIRE) {
            return 18;
        }
        if (action == UP) {
            return 19;
        }
        if (action == DOWN) {
            return 20;
        }
        if (action == LEFT) {
            return 21;
        }
        if (action == RIGHT) {
            return 22;
        }
        return -1;
    }

    /**
     * keysHeld follows the latest state, while presses counts only down events, so a quick release
     * never cancels a pending press.
     */
    private void setKey(int index, boolean down) {
        synchronized (presses) {
            keysHeld[index] = down ? 1 : 0;
            if (down) {
                presses[index]++;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);
        if (index >= 0) {
            setKey(index, true);
            // Fire and key 5 (slot 8) also drive slot 23, so either one selects in the pause menu.
            if (index == 18 || index == 8) {
                setKey(23, true);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        if (index >= 0) {
            setKey(index, false);
            if (index == 18 || index == 8) {
                setKey(23, false);
            }
        }
    }

    protected void hideNotify() {
        StrongManCanvas.pause();
    }

    /**
     * Always returns null and does nothing with the sprite.
     */
    public static Sprite release(Sprite sprite) {
        return null;
    }

    public void fillRect(int x, int y, int width, int height, int argb) {
        // The alpha byte is dropped, so the colour is drawn opaque.
        target.setColor(argb & 0xFFFFFF);
        target.fillRect(x, y, width, height);
    }

    public void drawSprite(Sprite sprite, int x, int y) {
        target.drawImage(sprite.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // transform 0 draws the region as it is, 1 mirrored left-right
    public void drawRegion(Sprite sprite, int x, int y, int width, int height, int srcX, int srcY, int transform) {
        // Any transform other than 1 draws unmirrored.
        target.drawRegion(sprite.image, srcX, srcY, width, height,
                transform == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A non-null old is returned as it is, so each sprite loads once; a missing image becomes a
     * RuntimeException carrying the name.
     */
    public Sprite loadSprite(Sprite old, String name) {
        if (old != null) {
            return old;
        }
        try {
            return new Sprite(Image.createImage(name));
        } catch (IOException e) {
            throw new RuntimeException(name);
        }
    }

    public Sprite createSprite(Sprite old, byte[] data, int offset, int length) {
        if (old != null) {
            return old;
        }
        return new Sprite(Image.createImage(data, offset, length));
    }

    // the same image with each RGB colour from[i] replaced by to[i]
    public Sprite createSprite(Sprite old, byte[] data, int offset, int length, int[] from, int[] to) {
        if (old != null) {
            return old;
        }
        Image image = Image.createImage(data, offset, length);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // For each pixel, the first matching entry in from wins and the alpha byte is kept; with
        // from {0xFF0000} and to {0x0000FF}, an opaque red pixel becomes opaque blue.
        for (int pixel = 0; pixel < pixels.length; pixel++) {
            for (int colour = 0; colour < from.length; colour++) {
                if ((pixels[pixel] & 0xFFFFFF) == from[colour]) {
                    pixels[pixel] = pixels[pixel] & 0xFF000000 | to[colour];
                    break;
                }
            }
        }
        return new Sprite(Image.createRGBImage(pixels, width, height, true));
    }

    /**
     * Reads until into is full or the stream ends; a shorter resource leaves the rest of into
     * unchanged, and read errors are ignored.
     */
    public void readResource(String name, byte[] into) {
        InputStream input = getClass().getResourceAsStream(name);
        try {
            int filled = 0;
            int read;
            while (filled < into.length && (read = input.read(into, filled, into.length - filled)) > 0) {
                filled += read;
            }
            input.close();
        } catch (IOException e) {}
    }

    /**
     * On failure, tune keeps its earlier value, and the later calls swallow any resulting
     * exception.
     */
    public void loadTune(String name) {
        try {
            tune = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
        } catch (Exception e) {}
    }

    public void prepareTune() {
        try {
            tune.prefetch();
        } catch (Exception e) {}
    }

    public void playMusic() {
        try {
            // A loop count of -1 repeats the tune until stopped.
            tune.setLoopCount(-1);
            tune.start();
        } catch (Exception e) {}
    }

    public void stopMusic() {
        try {
            tune.stop();
        } catch (Exception e) {}
    }

    public void playSound() {
        playTone(72, 80);
    }

    public void playEffect() {
        playTone(84, 120);
    }

    private void playTone(int note, int duration) {
        try {
            // The note is a MIDI note number, the duration is in milliseconds and 80 is the volume
            // out of 100; catching Throwable keeps a device without tone support from stopping the
            // game.
            Manager.playTone(note, duration, 80);
        } catch (Throwable e) {}
    }

    public void startLoading() {
        setFullScreenMode(true);
    }
}
