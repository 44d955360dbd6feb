package obtevio;

/**
 * A rectangle: a frame's place and size in its sheet, or a hit box, pickup or damage zone in the
 * world.
 */
public final class Rect {
    int x, y, width, height;
    /**
     * The frame's place in its sheet; drawTile and drawScene shift the sheet by it.
     */
    int offsetX, offsetY;

    public Rect(int x, int y, int width, int height) {
        this.x = offsetX = x;
        this.y = offsetY = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Half-open on both axes: the right and bottom edges lie outside.
     */
    public final boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
