/*
 * Plays one run in name order on the shared MIDlet, so the second test relies on the first having
 * left level 1 in play: a new game goes through the difficulty menu and the story into level 1
 * with its starting values, then the cleared level 1 leads through two text screens into level 2.
 * Last, the saved progress is read back and Continue resumes that level.
 */
package obtevio;

import static obtevio.Harness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game into level 1, then level 1 cleared into level 2, and Continue from the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    @BeforeClass
    public static void launch() throws Exception {
        start();
    }

    @Test
    public void a_newGameGoesThroughDifficultyAndStoryIntoLevelOne() throws Exception {
        set("score", 77);
        chooseItem(0);
        // New game first opens a three-item difficulty menu; RIGHT then SELECT picks the second,
        // difficulty 1, and opens story text 17.
        assertArrayEquals(new String[] {text(40), text(41), text(42)}, menu());
        menuKey(RIGHT);
        menuKey(SELECT);
        assertEquals(1, num("difficulty"));
        assertEquals(33, num("gameState"));
        assertArrayEquals(wrapped(17), (String[]) get("textLines"));

        closeText();
        waitFor("level 1 in play", () -> num("screenState") == 14 && num("gameState") == 14, 5000);
        assertFalse("the splash was painted before loading", flag("levelStarting"));
        assertEquals(0, num("levelIndex"));
        // The score was set to 77 beforehand, so 0 shows that a new game resets it.
        assertEquals(0, num("score"));
        assertEquals(500, num("coins"));
        assertEquals(1000, num("energy"));
        assertEquals(0, actor(0, 0));
        assertEquals(20, actor(0, 2));
    }

    @Test
    public void b_clearedLevelSavesAndLeadsToTheNextAndContinueResumesIt() throws Exception {
        // The last segment of level 1 with its enemies gone: goal 0 is met.
        String code = (String) get("levelCode");
        // The start index points just past the next-to-last '.', so only the level's final segment
        // is loaded, which sets levelEndFlag.
        call("loadLevelScript", code, code.lastIndexOf('.', code.lastIndexOf('.') - 1) + 1);
        assertTrue(flag("levelEndFlag"));
        // With the script's enemies gone, goal 0 is met and the level ends.
        clearField();
        waitFor("the level-cleared title", () -> num("gameState") == 32, 5000);

        // SELECT on the title opens text 28, and closing it leads to level 2's story, text 18.
        menuKey(SELECT);
        assertArrayEquals(wrapped(28), (String[]) get("textLines"));
        closeText();
        waitFor("the next story", () -> num("gameState") == 33 && num("levelIndex") == 1, 3000);
        assertArrayEquals(wrapped(18), (String[]) get("textLines"));
        closeText();
        waitFor("level 2 in play", () -> num("gameState") == 14 && num("screenState") == 14, 5000);
        assertEquals('2', ((String) get("levelCode")).charAt(0));

        // As after a restart: the progress comes back from the record store.
        set("difficulty", 0);
        set("GameUtils.playerLevel", 0);
        set("GameUtils.playerScore", 0);
        // Zeroing the values first shows that loadProgress restores them; level 1 was saved when
        // level 1 was cleared.
        call("GameUtils.loadProgress", 1);
        assertEquals(1, num("GameUtils.playerLevel"));
        assertEquals(1, num("GameUtils.playerScore"));

        // The '7' dialog leads to the menu, where Continue is now current at index 0.
        hold('7', 100);
        assertEquals(6, num("gameState"));
        menuKey(DOWN);
        menuKey(SELECT);
        assertEquals(16, num("gameState"));
        assertEquals(text(10), currentItem());
        menuKey(SELECT);
        closeText();
        waitFor("level 2 again", () -> num("gameState") == 14 && num("screenState") == 14, 5000);
        assertEquals(1, num("levelIndex"));
        // The difficulty comes back as 1 even though it was set to 0 above.
        assertEquals(1, num("difficulty"));
    }
}
