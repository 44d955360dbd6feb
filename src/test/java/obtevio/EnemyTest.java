package obtevio;

import static obtevio.Harness.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Enemies of the level script: difficulty, triggers, chasing and attacking, dying. */
public class EnemyTest {

    @Before
    public void launch() throws Exception {
        start();
    }

    static int count(int state) {
        int n = 0;
        for (int a = 24; a < 240; a += 24) if (actor(a, 0) == state) n++;
        return n;
    }

    @Test
    public void scriptEnemiesAreKeptByDifficultyAndWaitForTheirTrigger() throws Exception {
        // Level 1's first segment: 2A3020 at difficulty 0, 2A3421 from 1 with a 4 s delay, 293022
        // from 2.
        set("difficulty", 0);
        loadLevel(0);
        assertEquals(1, num("enemyAlive"));
        set("difficulty", 2);
        loadLevel(0);
        assertEquals(3, num("enemyAlive"));
        waitFor("the undelayed enemies", () -> count(-2) == 1, 1000);
        assertEquals(126, actor(48, 3));
        assertEquals(300, actor(48, 2));
        waitFor("the delayed one", () -> count(-2) == 0, 5000);

        // A trigger of 1 waits until it is the one enemy left.
        clearField();
        int a = spawnIdle(2, 200, 130);
        call("spawnActor", 2, 250, 130, 0, 0, 1);
        Thread.sleep(300);
        assertEquals(-2, actor(48, 0));
        call("setActorState", a, -1);
        set("enemyAlive", 1);
        waitFor("the trigger", () -> actor(48, 0) == 0, 1000);
    }

    @Test
    public void aChaserAttacksTheHeroAndADeadEnemyLeavesRemainsAndADrop() throws Exception {
        loadLevel(0);
        clearField();
        int x = actor(0, 2), y = actor(0, 3);
        // Pattern 2 ("1") always chases.
        call("spawnActor", 2, x + 60, y, 0, 2, 0);
        waitFor("the chase", () -> actor(24, 22) == 1, 2000);
        waitFor("the hero hit", () -> num("coins") < 500, 5000);
        assertEquals(500 - 25, num("coins"));
        assertEquals(2, actor(0, 0));

        clearField();
        waitFor("the hero to recover", () -> actor(0, 0) == 0, 2000);
        x = actor(0, 2);
        int enemy = spawnIdle(1, x + 20, y);
        setActor(enemy, 9, 20);
        hold(SELECT, 100);
        waitFor("the death", () -> actor(enemy, 0) == 3, 1000);
        waitFor("the body to go", () -> actor(enemy, 0) == -1, 3000);
        assertEquals(0, num("enemyAlive"));
        assertEquals(1, num("lastKilledType"));
        int[] e = ints("effects");
        boolean remains = false, drop = false;
        for (int i = 0; i < 600; i += 15) {
            remains |= e[i + 7] == 10 && e[i + 9] == 2;
            drop |= e[i + 7] == 0 && e[i] == 9;
        }
        assertTrue(remains);
        assertTrue(drop);
    }

    @Test
    public void aChaserKilledWithinItsReachDiesAndItsSlotTakesAWaitingSpawn() throws Exception {
        loadLevel(0);
        clearField();
        int x = actor(0, 2), y = actor(0, 3);
        call("spawnActor", 2, x + 100, y, 0, 2, 0);
        waitFor("the chase", () -> actor(24, 22) == 1, 2000);
        // The blow lands as the chaser comes within 16 px, where its own attack reaches the hero.
        synchronized (canvas) {
            setActor(24, 2, x + 16);
            setActor(24, 3, y);
            call("setActorState", 24, 3);
        }
        waitFor("the body to go", () -> actor(24, 0) == -1, 3000);
        // The freed slot takes a spawn that waits for a trigger no count reaches.
        call("spawnActor", 2, x + 16, y, 0, 0, 5);
        Thread.sleep(300);
        assertEquals(-2, actor(24, 0));
    }
}
