package obtevio;

import static obtevio.Harness.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Pause, the leave dialog and game over. */
public class PauseTest {

    @Before
    public void level() throws Exception {
        start();
        loadLevel(0);
        clearField();
    }

    @Test
    public void pauseOnNineStopsTimeUntilSelect() throws Exception {
        hold('9', 100);
        assertEquals(0, num("gameState"));
        int t = num("gameTime");
        Thread.sleep(300);
        assertEquals(t, num("gameTime"));
        menuKey(SELECT);
        assertEquals(14, num("gameState"));
        Thread.sleep(100);
        assertTrue(num("gameTime") > t);
    }

    @Test
    public void leaveDialogReturnsToPlayOrToTheMenu() throws Exception {
        hold('7', 100);
        assertEquals(6, num("gameState"));
        assertEquals(text(13), get("dialogTitle"));
        menuKey(SELECT);
        assertEquals(14, num("gameState"));
        hold('7', 100);
        menuKey(DOWN);
        menuKey(UP);
        menuKey(DOWN);
        menuKey(SELECT);
        assertEquals(16, num("gameState"));
        assertEquals(15, num("screenState"));
    }

    @Test
    public void gameOverWhenCoinsRunOut() throws Exception {
        // The lost title takes select 2 s after the last text screen opened, and a level is
        // always entered through its story, which takes that long.
        waitFor("2 s of play", () -> num("gameTime") > num("stateStartTime") + 2000, 3000);
        set("coins", 150);
        // A trap under the hero: it bursts, then damages 200 for 600 ms.
        call("queueEffectSlot", 0, 0, actor(0, 2) - 15, actor(0, 3) - 10, 29);
        waitFor("the hero's death", () -> actor(0, 0) == 3, 2000);
        waitFor("the lost title", () -> num("gameState") == 1, 2000);
        closeText();
        assertEquals(16, num("gameState"));
    }
}
