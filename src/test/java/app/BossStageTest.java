/*
 * Starts the game, plays to the second stage with the StagePlayTest helpers and takes its first
 * Boss sprite, then runs three tests in name order on that one game. The pickup test holds 54, the
 * 6 key, at the pickup until the maximum health rises. The attack test waits for the boss's
 * bullets and a hit on the player. The last test shoots the boss dead, passes the banner and the
 * puzzle scene, and checks the next stage.
 */
package app;

import static app.GameFlowTest.await;
import static app.GameFlowTest.driver;
import static app.GameFlowTest.engine;
import static app.GameFlowTest.onGameThread;
import static app.GameFlowTest.stage;
import static app.StagePlayTest.bullets;
import static app.StagePlayTest.field;
import static app.StagePlayTest.key;
import static app.StagePlayTest.num;
import static app.StagePlayTest.player;
import static app.StagePlayTest.pressUntilSceneLeaves;
import static app.StagePlayTest.put;
import static app.StagePlayTest.shoot;
import static app.StagePlayTest.sprite;
import static app.StagePlayTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The second stage (map B): the max-health pickup and the boss, whose defeat leads to the next stage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossStageTest {
    /**
     * Fetched once after the stage loads and shared by all three tests.
     */
    static Object boss;

    @BeforeClass
    public static void stageB() throws Exception {
        GameFlowTest.start("game.jad");
        StagePlayTest.play();
        StagePlayTest.stageB();
        boss = sprite("Boss", 0);
    }

    @Test
    public void a_maxHealthPickupRaisesTheMaximum() throws Exception {
        int max = num(player, "maxHealth");
        until(player, "state", 1, 1);
        put(player, "posX", 170, "facing", 2);
        key(54, true);
        until(player, "maxHealth", max + 1, 99);
        key(54, false);
    }

    @Test
    public void b_bossAttacksAndItsShotsHurt() throws Exception {
        until(player, "state", 1, 1);
        // Health and maximum at 99 keep the player alive through several hits, and any hit then
        // shows as health below 99.
        put(player, "posX", 470, "facing", 2, "maxHealth", 99, "health", 99);
        // The boss's attack states run from 11 to 13; its shots are looked for only once it is in
        // one of them.
        until(boss, "state", 11, 13);
        assertTrue("boss shots", driver.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return bullets(boss).length > 0;
            }
        }, 10000));
        // attack 11's throw lands short of a player 130 px away, so a hit may take several attacks
        assertTrue("boss hits", driver.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return num(player, "health") < 99;
            }
        }, 30000));
    }

    @Test
    public void c_bossBeatenEndsTheStageAndTheNextFollows() throws Exception {
        put(player, "powerLevel", 4, "health", 99);
        // Capped at 30 rounds of at least 300 ms, so a boss that never dies fails at the await
        // below instead of looping forever.
        for (int i = 0; i < 30 && (Boolean) field(boss, "visible"); i++) {
            shoot(470, 2);
            Thread.sleep(300);
        }
        await("scene", 10);
        // The defeated boss leaves exit code -21 pending in the world while its banner shows.
        assertEquals(-21, field(engine.world, "pendingAction"));
        pressUntilSceneLeaves(10);
        // script block 13 opens the puzzle; solved (as its last piece does) it waits for 5, then block 8
        await("scene", 4);
        // Requesting 15 and applying it between frames does what solving the puzzle would do, with
        // no puzzle play needed.
        onGameThread(new Runnable() {
            public void run() {
                engine.world.requestState(15);
                engine.world.changeState();
            }
        });
        pressUntilSceneLeaves(15);
        stage();
        // levelIndex 2 and mapRow 3 show that the next stage has loaded.
        assertEquals(2, field(engine.world, "levelIndex"));
        assertEquals(3, field(engine.world, "mapRow"));
    }
}
