package obtevio;

import static obtevio.Harness.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Script segments, and the six goal types that end a level. */
public class GoalTest {

    @Before
    public void launch() throws Exception {
        start();
        set("difficulty", 0);
    }

    @Test
    public void theNextSegmentLoadsPastLevelMaxXOnceNoEnemyIsLeft() throws Exception {
        loadLevel(0);
        clearField();
        setActor(0, 2, 260);
        setActor(0, 5, 260);
        set("cameraX", 168);
        int enemy = spawnIdle(2, 100, 130);
        hold(RIGHT, 300);
        assertEquals("an enemy is left", 0, num("levelMinX"));
        call("setActorState", enemy, -1);
        set("enemyAlive", 0);
        hold(RIGHT, 300);
        // Segment 2 is 10_30 of 1500, with one enemy at difficulty 0.
        assertEquals(150, num("levelMinX"));
        assertEquals(450, num("levelMaxX"));
        assertEquals(1, num("enemyAlive"));
        assertTrue(num("speechUntil") > num("gameTime"));
    }

    static void cleared() throws Exception {
        waitFor("the level-cleared title", () -> num("gameState") == 32, 4000);
        assertTrue(flag("levelComplete"));
    }

    @Test
    public void eachGoalTypeEndsItsLevel() throws Exception {
        loadLevel(0); // 0: the final segment without enemies
        assertFalse(flag("timerEnabled"));
        clearField();
        set("levelEndFlag", true);
        cleared();

        loadLevel(1); // 1: walk to the end of 2000
        setActor(0, 2, 1975);
        cleared();

        loadLevel(3); // 2: take pickup 7
        take(7);
        cleared();

        loadLevel(5); // 3: kill enemy type 4
        set("lastKilledType", 4);
        cleared();

        loadLevel(4); // 4: survive the time
        assertTrue(flag("timerEnabled"));
        assertEquals(num("gameTime") + 60000, num("timeLimitEnd"), 100);
        set("timeLimitEnd", num("gameTime") + 500);
        cleared();

        loadLevel(6); // 5: the final segment cleared in time, or lost when time runs out
        assertTrue(flag("timerEnabled"));
        set("timeLimitEnd", num("gameTime"));
        waitFor("the lost title", () -> num("gameState") == 1, 2000);
        loadLevel(6);
        clearField();
        set("levelEndFlag", true);
        cleared();
    }

    static void take(int type) throws Exception {
        clearField();
        call("addEffect", type, actor(0, 2), actor(0, 3), 0, 0, 0);
        set("lastPlayerX", -1);
    }
}
