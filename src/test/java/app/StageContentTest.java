/*
 * Drives a running game through reflection and checks stage content by reading and writing fields
 * of the world, the player and sprites. Tests run in name order because they share one game: the
 * class setup plays to the first stage, a_ uses its ledge triggers, then b_ loads the last stage,
 * and c_ to g_ look up mobs and pickups in that stage's sprite array. Field writes go through
 * StagePlayTest.put, which applies them on the game thread between frames. Every wait polls for at
 * most 15 seconds and fails with the given message.
 */
package app;

import static app.GameFlowTest.answer;
import static app.GameFlowTest.await;
import static app.GameFlowTest.driver;
import static app.GameFlowTest.engine;
import static app.GameFlowTest.probe;
import static app.StagePlayTest.bullets;
import static app.StagePlayTest.field;
import static app.StagePlayTest.num;
import static app.StagePlayTest.pickup;
import static app.StagePlayTest.player;
import static app.StagePlayTest.put;
import static app.StagePlayTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The unlock triggers of the first stage, then the mobs and map objects of the last stage (map 1 of data/maps.txt). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageContentTest {
    /**
     * play fills unlockedFlags with 1, so tutorial popups stay closed until a test clears a flag
     * itself.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        GameFlowTest.start("game.jad");
        StagePlayTest.play();
    }

    /** The first mob of the kind. */
    static Object mob(int kind) throws Exception {
        // Walks the world's sprite array in order, skipping empty slots, and matches on the simple
        // class name "Mob" plus the kind field. The AssertionError names the missing kind, so a
        // stage without it fails at once instead of with a null.
        for (Object sprite : (Object[]) field(engine.world, "sprites")) {
            if (sprite != null && sprite.getClass().getSimpleName().equals("Mob") && num(sprite, "kind") == kind) {
                return sprite;
            }
        }
        throw new AssertionError("no mob " + kind);
    }

    /** Stands the player at x with full health (99) and waits until a hit takes some. */
    static void hurtAt(int x) throws Exception {
        // Floor height is 320 and velY 0 keeps the player from rising or falling. maxHealth is
        // raised first so health 99 is valid, and the wait for 0..98 then ends on the first point
        // lost.
        put(player, "posX", x, "posY", 320, "velY", 0, "maxHealth", 99, "health", 99);
        until(player, "health", 0, 98);
    }

    static void waitFor(String what, GameDriver.Condition condition) throws Exception {
        assertTrue(what, driver.waitFor(condition, 15000));
    }

    @Test
    public void a_ledgeTriggersGrantSkill7AndTheSecondSkillSet() throws Exception {
        // Clears flags that play set to 1, so their ledge triggers can fire again.
        byte[] flags = (byte[]) field(engine.world, "unlockedFlags");
        for (int flag : new int[] {3, 13, 14, 15, 17}) {
            flags[flag] = 0;
        }
        // Visits x = 432, 456, 480, 504, 528: five spots at height 220 for the five cleared flags,
        // waiting each time until the player stands in state 1.
        for (int x = 432; x <= 528; x += 24) {
            until(player, "state", 1, 1);
            put(player, "posX", x, "posY", 220);
            await("popup", -1, false);
            // Keeps answering 53 while a popup shows, since one trigger may open several in a row.
            while (probe("popup") >= 0) {
                answer(53);
            }
        }
        int[] items = (int[]) field(player, "itemCounts");
        for (int item : new int[] {5, 13, 14, 15, 16}) {
            assertEquals("item " + item, 1, items[item]);
        }
        // skill 7 of the first set (item 5) is now at hand
        until(player, "state", 1, 1);
        // Full power covers the skill's cost, and key 55 then plays state 21.
        put(player, "power", 100);
        driver.press(55);
        until(player, "state", 21, 21);
    }

    @Test
    public void b_eventTriggerRunsBlock11Once() throws Exception {
        // levelCount - 1 is the index of the last stage; stageAt restarts the world there.
        StagePlayTest.stageAt(num(engine.world, "levelCount") - 1);
        final byte[] flags = (byte[]) field(engine.world, "unlockedFlags");
        // Both flags start cleared, so the two asserts show the trigger block set them.
        flags[10] = 0;
        flags[11] = 0;
        put(player, "posX", 140, "posY", 320);
        // the block marks the trigger used and opens the event popup, whose close sets unlock 11
        await("popup", 16);
        answer(53);
        assertEquals(1, flags[10]);
        assertEquals(1, flags[11]);
    }

    @Test
    public void c_kinds1And2DashAtTheirSpeed() throws Exception {
        for (int kind = 1; kind <= 2; kind++) {
            final Object mob = mob(kind);
            // Facing 1 turns the mob toward the player, who is placed 60 px to its left.
            put(mob, "facing", 1);
            put(player, "posX", num(mob, "posX") - 60, "posY", 320);
            until(mob, "state", 5, 5);
            // x is taken once the attack has begun, so the check needs movement during state 5,
            // not afterwards.
            final int x = num(mob, "posX");
            waitFor("kind " + kind + " moves in its attack", new GameDriver.Condition() {
                public boolean holds() throws Exception {
                    return num(mob, "state") == 5 && num(mob, "posX") != x;
                }
            });
        }
    }

    @Test
    public void d_kind5ShotHurtsAndAMissIsDroppedAfterItsFlight() throws Exception {
        final Object mob = mob(5);
        hurtAt(num(mob, "posX") - 100);
        // An empty pool right after the hit shows the shot that struck was removed.
        assertEquals(0, bullets(mob).length);
        // the next shot misses: the player steps behind the mob once it is fired
        put(player, "posX", num(mob, "posX") - 100, "health", 99);
        waitFor("shot", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return bullets(mob).length > 0;
            }
        });
        // Moves the player 300 px right of the mob, behind it, so the shot just fired can only
        // miss.
        put(player, "posX", num(mob, "posX") + 300);
        assertEquals(12, bullets(mob)[0]);
        waitFor("missed shot dropped", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return bullets(mob).length == 0;
            }
        });
        // Health still at 99 shows the dropped shot never reached the player.
        assertEquals(99, num(player, "health"));
    }

    @Test
    public void e_kinds3And7And10BeamsReachThePitRim() throws Exception {
        for (int kind : new int[] {3, 7, 10}) {
            // Each beam must hurt a player standing 155 px left of its mob.
            hurtAt(num(mob(kind), "posX") - 155);
        }
    }

    @Test
    public void f_kinds8And9And11And12HitWithAttackBoxes() throws Exception {
        // Pairs of mob kind and the distance, in px, left of the mob at which the player stands.
        int[][] kinds = {{8, 30}, {9, 35}, {11, 40}, {12, 40}};
        for (int[] kind : kinds) {
            Object mob = mob(kind[0]);
            // held in place, facing the player, who stands out of its body's reach
            put(mob, "limit", 0, "facing", 1);
            hurtAt(num(mob, "posX") - kind[1]);
        }
    }

    @Test
    public void g_sceneryDriftsAndWrapsAndTheSignMoves() throws Exception {
        // Pickup 32 drifts left: after 300 ms its x must be smaller.
        Object cloud = pickup(32);
        int x = num(cloud, "posX");
        Thread.sleep(300);
        assertTrue(num(cloud, "posX") < x);
        // From -99 it must wrap to the far end, 4200..4300; pickup 33 is looked up again before
        // each step and must wrap the same way from -329.
        put(cloud, "posX", -99);
        until(cloud, "posX", 4200, 4300);
        put(pickup(33), "posX", -329);
        until(pickup(33), "posX", 4200, 4300);
        // From 4300, pickup 35 must come back to 3140..3160.
        put(pickup(35), "posX", 4300);
        until(pickup(35), "posX", 3140, 3160);
        until(pickup(37), "stunTimer", 3, 3);
    }
}
