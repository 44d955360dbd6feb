/*
 * Before each test, level 1 is loaded and its field cleared. take drops a pickup under the hero
 * with addEffect and resets lastPlayerX to -1, so the next update takes it. The first test checks
 * the coin, energy and score change of each pickup type, the 500 and 1000 caps and four special
 * types; the second breaks three chests with repeated attacks and checks what they release.
 */
package obtevio;

import static obtevio.Harness.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Pickups taken by walking onto them, and chests broken open. */
public class PickupTest {

    @Before
    public void level() throws Exception {
        start();
        loadLevel(0);
        clearField();
    }

    /** Drops a pickup under the hero and lets the next update take it. */
    static void take(int type) throws Exception {
        call("addEffect", type, actor(0, 2), actor(0, 3), 0, 0, 0);
        set("lastPlayerX", -1);
        // lastPlayerX set again shows that an update has run since the drop.
        waitFor("pickup " + type, () -> num("lastPickupType") == type && num("lastPlayerX") != -1, 1000);
    }

    @Test
    public void eachPickupHasItsEffect() throws Exception {
        // Coin pickups 1, 3 and 5 add 125, 250 and 400; energy pickups 2, 4 and 6 add 250, 500 and
        // 900.
        int[][] cases = { // type, coins and energy after, from 100 and 100
            {1, 225, 100}, {3, 350, 100}, {5, 500, 100}, {2, 100, 350}, {4, 100, 600}, {6, 100, 1000}};
        for (int[] c : cases) {
            set("coins", 100);
            set("energy", 100);
            take(c[0]);
            assertEquals("coins after " + c[0], c[1], num("coins"));
            assertEquals("energy after " + c[0], c[2], num("energy"));
        }
        set("coins", 450);
        set("energy", 900);
        take(3);
        take(4);
        // The caps hold: 450 + 250 coins ends at 500, and 900 + 500 energy ends at 1000.
        assertEquals(500, num("coins"));
        assertEquals(1000, num("energy"));
        // Each tier scores 6, 8 or 10 in order, coins and energy alike; the last two takes, types
        // 3 and 4, add 8 each.
        assertEquals(6 + 8 + 10 + 6 + 8 + 10 + 8 + 8, num("score"));

        take(0);
        assertEquals(50, num("shieldTimer"));
        assertEquals(65, num("actionIcon"));
        int enemy = spawnIdle(2, 250, 130);
        take(13);
        assertTrue(flag("freezeActive"));
        // The freeze sets field 23 to 1 on the enemy awake in the field.
        assertEquals(1, actor(enemy, 23));
        take(16);
        assertTrue(flag("hasBomb"));
    }

    @Test
    public void chestsOpenAfterThreeOrTwoHitsToTheirContent() throws Exception {
        int x = actor(0, 2), y = actor(0, 3);
        // addEffect returns the chest's base index in effects; its last argument, 9, is the state
        // in which a chest takes hits.
        int coinChest = (Integer) call("addEffect", 17, x + 20, y, 0, 1, 9);
        call("addEffect", 18, x + 20, y + 1, 0, 19, 9);
        call("addEffect", 17, x + 20, y - 1, 0, 21, 9);
        int[] e = ints("effects");
        for (int hit = 1; hit <= 3; hit++) {
            waitFor("the chests to take hits", () -> e[coinChest + 7] == 9, 2000);
            // The hero is put back before each blow because his lunge moves him.
            setActor(0, 2, x);
            setActor(0, 5, x);
            hold(SELECT, 100);
            waitFor("the attack to end", () -> actor(0, 0) == 0, 2000);
            if (hit < 3) assertEquals(3 - hit, e[coinChest + 14]);
            int chests = 0;
            for (int i = 0; i < 600; i += 15) if (e[i + 7] == 9 || e[i + 7] == 4) chests++;
            // Two chests are left after hit 2 and none after hit 3, so one chest opens on its
            // second hit and the two others on their third.
            assertEquals("chests left after hit " + hit, hit < 2 ? 3 : hit == 2 ? 2 : 0, chests);
        }
        // The coin lies at the chest, or floats off when the hero's lunge has taken it.
        assertTrue("opened to a coin", e[coinChest + 7] == 0 || num("lastPickupType") == 1);
        assertEquals(1, e[coinChest]);
        // One chest's content puts a type 2 enemy into the first enemy slot and counts it as
        // alive.
        assertEquals(2, actor(24, 1));
        assertEquals(1, num("enemyAlive"));
    }
}
