/*
 * Walks the main menu in name order on the one shared MIDlet: item order and arrow stepping, the
 * help and about text screens with their scrolling and 2 s lock, the stored records, and the hint
 * toggle. The exit test is named z_ so that it runs last, because it ends the MIDlet the other
 * tests share.
 */
package obtevio;

import static obtevio.Harness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** The main menu and the screens it opens; each test starts and ends on the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void launch() throws Exception {
        start();
    }

    @Test
    public void a_startShowsTheMenuAndArrowsStepThroughIt() throws Exception {
        assertEquals(15, num("screenState"));
        assertArrayEquals(new String[] {text(0), text(2), text(63), text(3), text(37), text(4)}, menu());
        // LEFT on the first item keeps index 0, and the six RIGHT presses below from index 1 stop
        // on the last item, text 4: stepping doesn't wrap around.
        menuKey(LEFT);
        assertEquals(0, num("menuIndex"));
        menuKey(RIGHT);
        menuKey(RIGHT);
        assertEquals(text(63), currentItem());
        menuKey(LEFT);
        assertEquals(text(2), currentItem());
        for (int i = 0; i < 6; i++) menuKey(RIGHT);
        assertEquals(text(4), currentItem());

        // A saved level puts Continue first when the menu is built again.
        set("GameUtils.playerLevel", 2);
        // Two LEFT presses from the exit item reach text 3; leaving that item's text screen builds
        // the menu again, now seven items with Continue first.
        menuKey(LEFT);
        menuKey(LEFT);
        menuKey(SELECT);
        closeText();
        assertEquals(text(10), menu()[0]);
        assertEquals(7, menu().length);
        set("GameUtils.playerLevel", 0);
    }

    @Test
    public void b_helpIsWrappedScrollsAndReturnsAfterTwoSeconds() throws Exception {
        chooseItem(2);
        assertEquals(33, num("gameState"));
        String[] lines = (String[]) get("textLines");
        assertTrue(text(11).startsWith(lines[0] + "\n"));
        // More than 19 lines, so the screen has something to scroll.
        assertTrue(lines.length > 19);
        menuKey(SELECT);
        assertEquals("select before 2 s is ignored", 33, num("gameState"));
        for (String line : lines)
            assertTrue(line, (Integer) call("GameUtils.measureText", line) <= 120);

        menuKey(UP);
        assertEquals(0, num("scrollOffset"));
        Thread.sleep(550);
        // These presses come without the 500 ms gap, so only the first one counts, and the offset
        // ends at 1.
        for (int i = 0; i < lines.length; i++) press(DOWN);
        Thread.sleep(100);
        assertEquals(1, num("scrollOffset"));
        // The loop reaches the last offset, lines.length - 19; the extra DOWN shows that scrolling
        // stops there.
        for (int i = 1; i < lines.length - 19; i++) menuKey(DOWN);
        menuKey(DOWN);
        assertEquals(lines.length - 19, num("scrollOffset"));
        menuKey(UP);
        assertEquals(lines.length - 20, num("scrollOffset"));

        closeText();
        assertEquals(16, num("gameState"));
        // Returning from a text screen puts the menu back on its first item.
        assertEquals(0, num("menuIndex"));

        chooseItem(3);
        assertTrue(text(12).startsWith(((String[]) get("textLines"))[0] + "\n"));
        closeText();
        assertEquals(16, num("gameState"));
    }

    @Test
    public void c_recordsShowTheStoredTable() throws Exception {
        chooseItem(37);
        assertEquals(33, num("gameState"));
        assertTrue(flag("showingScores"));
        int[] scores = ints("highScores");
        String[] names = (String[]) get("highScoreNames");
        for (int i = 0; i < 11; i++) {
            // With nothing saved, the table has 11 rows, from 900 down to 400 in steps of 50, each
            // with the same placeholder name.
            assertEquals(900 - 50 * i, scores[i]);
            assertEquals("пусто", names[i]);
        }
        closeText();
        assertEquals(16, num("gameState"));
    }

    @Test
    public void d_toggleFlipsItsLabel() throws Exception {
        chooseItem(63);
        assertTrue(flag("hintsOn"));
        // Selecting the toggle flips the flag and swaps its label between texts 63 and 62.
        assertEquals(text(62), currentItem());
        menuKey(SELECT);
        assertFalse(flag("hintsOn"));
        assertEquals(text(63), currentItem());
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        chooseItem(4);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        // destroyApp clears the game loop's running flag.
        assertFalse(flag("running"));
    }
}
