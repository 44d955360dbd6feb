/*
 * Runs its two tests in name order on the one MIDlet that start launches: the first turns hints on
 * with the menu's toggle, starts a new game and checks that two hints show in turn, each for at
 * least 2 s of game time, and that a coin unlocks another; the second goes back to the menu
 * through the '7' dialog, turns hints off and watches 4 s of play for any popup.
 */
package obtevio;

import static obtevio.Harness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hint popups of a new game, shown only with the menu's toggle on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HintTest {

    @BeforeClass
    public static void launch() throws Exception {
        start();
    }

    static void newGame() throws Exception {
        chooseItem(0);
        menuKey(SELECT);
        closeText();
        waitFor("level 1 in play", () -> num("gameState") == 14 && num("screenState") == 14, 5000);
    }

    @Test
    public void a_withTheToggleOnHintsShowOneAtATime() throws Exception {
        // Selecting the item labelled with text 63 turns hints on; two LEFT presses then step from
        // index 2 back to index 0, the new game item.
        chooseItem(63);
        assertTrue(flag("hintsOn"));
        menuKey(LEFT);
        menuKey(LEFT);
        newGame();
        waitFor("the first hint", () -> flag("popupVisible"), 3000);
        // A hint is wrapped to 124 px, wider than the 120 px of a text screen.
        assertArrayEquals((String[]) call("GameUtils.wrapText", text(43), 124), (String[]) get("popupLines"));
        int shown = num("popupTime");
        waitFor("the first hint to go", () -> !flag("popupVisible"), 5000);
        assertTrue(num("gameTime") - shown >= 2000);
        waitFor("the second hint", () -> flag("popupVisible"), 3000);
        assertArrayEquals((String[]) call("GameUtils.wrapText", text(44), 124), (String[]) get("popupLines"));

        // Taking a coin unlocks its hint.
        clearField();
        call("addEffect", 1, actor(0, 2), actor(0, 3), 0, 0, 0);
        set("lastPlayerX", -1);
        waitFor("the coin", () -> num("lastPickupType") == 1, 1000);
        // The unlock array starts at hint text 43, so text 57 sits at index 14.
        assertTrue(((boolean[]) get("hintUnlocked"))[57 - 43]);
    }

    @Test
    public void b_withTheToggleOffNoneShow() throws Exception {
        // In play, '7' opens the leave dialog, where DOWN and SELECT lead back to the menu.
        hold('7', 100);
        menuKey(DOWN);
        menuKey(SELECT);
        // With hints on, the toggle carries text 62 as its label.
        chooseItem(62);
        assertFalse(flag("hintsOn"));
        menuKey(LEFT);
        menuKey(LEFT);
        newGame();
        int end = num("gameTime") + 4000;
        // The assertion runs on every poll, so a popup at any moment of the 4 s fails the test.
        waitFor("4 s of play", () -> {
            assertFalse(flag("popupVisible"));
            return num("gameTime") > end;
        }, 6000);
    }
}
