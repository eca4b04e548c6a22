import javax.microedition.lcdui.Image;

/**
 * An image with the table of its frames, indexed by frame id.
 */
public final class SpriteSheet {
    public Image image;
    public Frame[] frames;

    public SpriteSheet(Image image, Frame[] frames) {
        this.image = image;
        this.frames = frames;
    }
}
