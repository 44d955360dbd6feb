package obtevio;

import static obtevio.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class AllLevelsTest {

    /** Lets the game thread run a few frames, and fails if it died on an exception. */
    static void frames() throws Exception {
        int t = num("gameTime");
        waitFor("frames", () -> num("gameTime") > t + 300, 3000);
        assertTrue("the game thread is alive", ((Thread) get("thread")).isAlive());
    }

    @Test
    public void everyLevelAndSegmentLoadsAndPlays() throws Exception {
        start();
        set("difficulty", 2);
        for (int level = 0; level < 9; level++) {
            set("levelIndex", level);
            set("levelStarting", false);
            set("screenState", 15);
            set("gameState", 19);
            waitFor("level " + level, () -> num("gameState") == 14, 5000);
            int segments = 1;
            while (true) {
                // Every waiting enemy of the segment is woken, so each sheet is drawn and acts.
                for (int a = 24; a < 240; a += 24)
                    if (ints("actors")[a] == -2) call("setActorState", a, 0);
                frames();
                if (flag("levelEndFlag")) break;
                call("loadLevelScript", get("levelCode"), num("scriptPos"));
                segments++;
            }
            String code = (String) get("levelCode");
            assertEquals(code, code.split("[.!]").length / 2, segments);
        }
    }
}
