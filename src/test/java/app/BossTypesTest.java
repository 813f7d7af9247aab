package app;

import static app.GameFlowTest.await;
import static app.GameFlowTest.driver;
import static app.GameFlowTest.engine;
import static app.GameFlowTest.onGameThread;
import static app.GameFlowTest.stage;
import static app.StagePlayTest.bullets;
import static app.StagePlayTest.field;
import static app.StagePlayTest.player;
import static app.StagePlayTest.pressUntilSceneLeaves;
import static app.StagePlayTest.put;
import static app.StagePlayTest.shoot;
import static app.StagePlayTest.sprite;
import static app.StagePlayTest.stageAt;
import static app.StagePlayTest.toDoor;
import static app.StagePlayTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.actor.Boss;

/** Boss types 2, 3 and 4 on stages 3 to 5: each attack, the defeat, its script block to the next stage; the last stage ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTypesTest {
    @BeforeClass
    public static void newGame() throws Exception {
        GameFlowTest.start("game.jad");
        StagePlayTest.play();
    }

    /** Plays the stage of record 9 line level from its start; returns its boss. */
    static Boss bossStage(int level) throws Exception {
        stageAt(level);
        put(player, "maxHealth", 99, "health", 99);
        return (Boss) sprite("Boss", 0);
    }

    /** Once the boss idles, puts it back where the map places it (x 600, facing left) and starts its sub-state. */
    static void attack(final Boss boss, final int subState) throws Exception {
        until(boss, "state", 1, 1);
        onGameThread(new Runnable() {
            public void run() {
                boss.setX(600);
                boss.setFacing(1);
                boss.setState(subState);
            }
        });
    }

    /** Waits until the boss has a bullet of the kind in the air. */
    static void fired(final Boss boss, final int kind) throws Exception {
        assertTrue("bullet " + kind, driver.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                for (int k : bullets(boss)) {
                    if (k == kind) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000));
    }

    /** Shoots the boss dead at power level 4; its exit code's block loads the stage of record 9 line level (chapter). */
    static void beat(Boss boss, int code, int level, int chapter) throws Exception {
        put(player, "powerLevel", 4);
        for (int i = 0; i < 40 && boss.isAlive(); i++) {
            int x = boss.getX();
            shoot(x > 160 ? x - 120 : x + 120, x > 160 ? 2 : 1);
            Thread.sleep(300);
        }
        // -24 runs its block at once, the others after a banner
        if (code != -24) {
            await("scene", 10);
            pressUntilSceneLeaves(10);
        }
        stage();
        assertEquals(code, field(engine.world, "pendingAction"));
        assertEquals(level, field(engine.world, "levelIndex"));
        assertEquals(chapter, field(engine.world, "mapRow"));
    }

    @Test
    public void a_type2SlidesFiresTeleportsAndBlock8LoadsTheNextStage() throws Exception {
        Boss boss = bossStage(2);
        // 2 slides to the left edge
        attack(boss, 2);
        until(boss, "posX", 24, 24);
        attack(boss, 11);
        fired(boss, 41);
        fired(boss, 46);
        // 12: behind the player (facing right: 50 to its left), the melee box, then to an edge
        put(player, "posX", 360, "facing", 2);
        attack(boss, 12);
        until(boss, "posX", 310, 310);
        until(boss, "hurtW", 60, 60);
        attack(boss, 13);
        fired(boss, 50);
        beat(boss, -22, 3, 4);
    }

    @Test
    public void b_type3WalksThrowsStrikesDashesAndBlock9LoadsTheNextStage() throws Exception {
        Boss boss = bossStage(3);
        // 2 walks to the left edge
        attack(boss, 2);
        until(boss, "posX", 24, 24);
        attack(boss, 11);
        fired(boss, 51);
        fired(boss, 54);
        attack(boss, 12);
        fired(boss, 55);
        until(boss, "hurtW", 50, 50);
        // 13 dashes 165 px, then strikes
        attack(boss, 13);
        until(boss, "posX", 435, 435);
        beat(boss, -23, 4, 5);
    }

    @Test
    public void c_type4RisesStrikesDivesAndBlock10LoadsTheLastStageWhoseDoorEndsTheGame() throws Exception {
        Boss boss = bossStage(4);
        attack(boss, 11);
        until(boss, "posY", 210, 210);
        fired(boss, 62);
        attack(boss, 12);
        fired(boss, 61);
        attack(boss, 13);
        until(boss, "state", 2, 2);
        beat(boss, -24, 5, 1);
        // the last stage: its door ends the game (block 4, the final banner, the title)
        toDoor(4220, -12);
        pressUntilSceneLeaves(10);
        await("scene", 16);
        pressUntilSceneLeaves(16);
        await("engine", 2);
    }
}
