/*
 * Drives level 1 through the shared Harness: keys are held for set spans, then the hero's actor
 * slots, game fields and the drawn back buffer are read. Before each test the game is started,
 * level 0 is loaded and the field is cleared. The tests check walking and camera follow, attack
 * and hiding, the moves on keys 1 and 3, the bomb's energy cost and the HUD bar lengths, and
 * barPixels reads the screen pixel by pixel for the bar checks.
 */
package obtevio;

import static obtevio.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The hero in level 1: walking, the camera, attack, hiding, the moves, the bomb and the HUD. */
public class PlayTest {

    @Before
    public void level() throws Exception {
        start();
        loadLevel(0);
        clearField();
    }

    /** How many pixels of the HUD row at y, from x, have the bar frame's colour. */
    static int barPixels(int frame, int y) {
        // Takes the colour of the frame's top-left pixel on the first sprite sheet as the bar
        // colour, then counts matching pixels in the 26-pixel span from x 27 to 52 of the
        // back-buffer row.
        Image sheet = ((Image[]) get("images"))[0];
        Object r = ((Object[][]) get("frames"))[0][frame];
        int[] bar = new int[1];
        sheet.getRGB(bar, 0, 1, field(r, "x"), field(r, "y"), 1, 1);
        int[] row = new int[26];
        ((Image) get("backBuffer")).getRGB(row, 0, 26, 27, y, 26, 1);
        int n = 0;
        for (int p : row) if (p == bar[0]) n++;
        return n;
    }

    /**
     * Reads a private int field by reflection and turns any failure into an AssertionError.
     */
    static int field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(o);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void walkingOnBothAxesStaysInTheBandAndTheCameraFollows() throws Exception {
        int y = actor(0, 3);
        hold(RIGHT, 2500);
        int x = actor(0, 2);
        assertTrue("walked right: " + x, x > 140);
        assertTrue(num("cameraX") > 0);
        // Once the camera has scrolled, the hero stays no more than 102 pixels right of its left
        // edge.
        assertTrue(x - num("cameraX") <= 102);
        assertEquals(0, actor(0, 0));

        hold(DOWN, 3000);
        // Vertical walking is bounded: three seconds down stays below 154, and three seconds up
        // stays above 114.
        assertTrue(actor(0, 3) > y && actor(0, 3) < 154);
        hold(UP, 3000);
        assertTrue(actor(0, 3) > 114 && actor(0, 3) < y);
        hold('4', 300);
        assertTrue(actor(0, 2) < x);
    }

    @Test
    public void attackHitsEnemiesAndChestsAndHoldingSelectHides() throws Exception {
        int x = actor(0, 2), y = actor(0, 3);
        // The idle enemy and effect 17 both sit 20 pixels ahead of the hero, where the swing
        // lands.
        int enemy = spawnIdle(2, x + 20, y);
        call("addEffect", 17, x + 20, y, 0, 1, 9);
        hold(SELECT, 100);
        assertTrue(actor(0, 0) == 4 || actor(0, 0) == 5);
        waitFor("the hit", () -> actor(enemy, 0) == 2, 1000);
        // One hit takes the enemy's slot 9 from 100 to 75.
        assertEquals(100 - 25, actor(enemy, 9));
        assertEquals("the chest took a hit", 2, ints("effects")[14]);
        // The struck effect changes from type 17 to 18, and its slot 14 reads 2.
        assertEquals(18, ints("effects")[0]);
        waitFor("the attack to end", () -> actor(0, 0) == 0, 2000);

        keys().keyPressed(SELECT);
        waitFor("hiding", () -> actor(0, 0) == 8, 2000);
        keys().keyReleased(SELECT);
        waitFor("out of hiding", () -> actor(0, 0) == 0, 1000);
    }

    @Test
    public void movesOnOneAndThreeAndTheBombOnZero() throws Exception {
        int x = actor(0, 2) + 60;
        // Slots 2 and 5 both get the shifted x, so each move is measured from a known start.
        setActor(0, 2, x);
        setActor(0, 5, x);
        hold('3', 100);
        assertEquals(7, actor(0, 0));
        assertEquals(1, actor(0, 16));
        waitFor("the move to end", () -> actor(0, 0) == 0, 2000);
        // Key 3 sets direction 1 and carries the hero 53 pixels right, and key 1 sets direction -1
        // and brings it back to x.
        assertEquals(x + 53, actor(0, 2));
        hold('1', 100);
        assertEquals(-1, actor(0, 16));
        waitFor("the move to end", () -> actor(0, 0) == 0, 2000);
        assertEquals(x, actor(0, 2));

        hold('0', 100);
        assertEquals("no bomb picked up", 0, actor(0, 0));
        set("hasBomb", true);
        set("energy", 200);
        hold('0', 100);
        assertEquals("too little energy", 0, actor(0, 0));
        set("energy", 300);
        // With the bomb held, 200 energy is refused, while 300 starts state 6 and leaves 50, so
        // the bomb costs 250.
        hold('0', 100);
        assertEquals(6, actor(0, 0));
        assertEquals(50, num("energy"));
    }

    @Test
    public void hudBarsFollowCoinsAndEnergy() throws Exception {
        set("coins", 250);
        set("energy", 750);
        // Gives the game 200 ms to draw the HUD with the new values, and the canvas monitor is
        // held while the pixels are read.
        Thread.sleep(200);
        synchronized (canvas) {
            // 250 coins fill 13 of the 26 pixels, and 750 energy fills 19.
            assertEquals(13, barPixels(69, 158));
            assertEquals(19, barPixels(67, 167));
        }
    }
}
