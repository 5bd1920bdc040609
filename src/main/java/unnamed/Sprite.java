/*
 * Wraps an image with its width and height, read once at construction.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// An image and its size.
public final class Sprite {
    public final Image image;
    public final int width;
    public final int height;

    public Sprite(Image image) {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }
}
