package obtevio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scene cache: the three tile layers of the loaded map, their tileset, and an off-screen
 * buffer a little larger than the 132x154 view that GameUtils.drawScene redraws only when the
 * view leaves it.
 */
public final class SceneBuffer {
    final int BUF_W = 172;
    final int BUF_H = 184;
    Image buffer;
    Graphics bufferGraphics;
    int originX, originY;
    Image atlas;
    Rect[] rects;
    byte[] layerA, layerB, layerC;
    Image tiles;
    int[] palette;
    byte[][] layers;
}
