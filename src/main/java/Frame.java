/**
 * A rectangle: a sprite's place in its sheet, or any area on screen (viewport, collision box).
 */
public final class Frame {
    public int x;
    public int y;
    public int width;
    public int height;

    public Frame(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
