/*
 * Plays out the end of the game through the Harness: level nine is cleared with a set score, a
 * name is typed on the entry grid, and the saved names and scores are read back. The methods run
 * in name order because test b relies on the score table that test a writes.
 */
package obtevio;

import static obtevio.Harness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of the game: the ninth level cleared, a name entered into the records. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordEntryTest {

    @BeforeClass
    public static void launch() throws Exception {
        start();
    }

    /**
     * Pauses 50 ms after each press so that presses are not sent back to back.
     */
    static void key(int key) throws InterruptedException {
        press(key);
        Thread.sleep(50);
    }

    @Test
    public void a_finishingLevelNineEntersANameIntoTheRecords() throws Exception {
        loadLevel(8);
        set("score", 860);
        set("lastKilledType", 5);
        // State 32 is the level-cleared title, and closing its text leads to name entry in state
        // 29, where 860 ranks at index 1.
        waitFor("the level-cleared title", () -> num("gameState") == 32, 4000);
        menuKey(SELECT);
        assertArrayEquals(wrapped(36), (String[]) get("textLines"));
        closeText();
        waitFor("name entry", () -> num("gameState") == 29, 2000);
        assertEquals(1, num("newScoreRank"));

        // Thirteen presses leave twelve letters, so the name stops growing at twelve.
        for (int i = 0; i < 13; i++) key(SELECT);
        assertEquals("АААААААААААА", get("nameBuffer"));
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        assertEquals("down from the last row is confirm", 33, num("nameCursor"));
        key(UP);
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        assertEquals(32, num("nameCursor"));
        // On cursor 32, eleven presses take the twelve letters down to one before the next letter
        // is added.
        for (int i = 0; i < 11; i++) key(SELECT);
        key(UP);
        key(LEFT);
        key(UP);
        key(SELECT);
        assertEquals("АУ", get("nameBuffer"));
        // Down, down and right reach the confirm cell, which saves the name and shows the table in
        // state 33.
        key(DOWN);
        key(DOWN);
        key(RIGHT);
        key(SELECT);

        assertEquals(33, num("gameState"));
        assertTrue(flag("showingScores"));
        // Read back from the record store, as a new start of the game does.
        String[] names = (String[]) call("GameUtils.loadStrings", 2);
        int[] scores = (int[]) call("GameUtils.loadProgress", 1);
        assertEquals("АУ", names[1]);
        assertEquals("пусто", names[2]);
        assertArrayEquals(new int[] {900, 860, 850, 800, 750, 700, 650, 600, 550, 500, 450}, scores);
        closeText();
        assertEquals(16, num("gameState"));
    }

    @Test
    public void b_tiesRankBehindTheOlderEntryAndLowScoresShowTheTable() throws Exception {
        set("score", 700);
        // 700 ties the entry at index 5 of the table written by test a, so it ranks 6, behind that
        // entry.
        call("recordScore");
        assertEquals(29, num("gameState"));
        assertEquals(6, num("newScoreRank"));

        set("score", 300);
        // 300 is below the lowest score of 450, so no name is asked and the table is shown at
        // once.
        call("recordScore");
        assertEquals(33, num("gameState"));
        assertTrue(flag("showingScores"));
    }
}
