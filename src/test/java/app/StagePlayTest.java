package app;

import static app.GameFlowTest.answer;
import static app.GameFlowTest.await;
import static app.GameFlowTest.driver;
import static app.GameFlowTest.engine;
import static app.GameFlowTest.onGameThread;
import static app.GameFlowTest.pick;
import static app.GameFlowTest.stage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import app.actor.Actor;
import app.stage.GameScreen;

/** The play jobs on the first stage (map A of data/maps.txt), from a new game to its door. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagePlayTest {
    static Object player;

    @BeforeClass
    public static void newGame() throws Exception {
        GameFlowTest.start("game.jad");
        play();
    }

    /** New game from the title to play on the first stage, with every tutorial popup already seen. */
    static void play() throws Exception {
        await("engine", 0);
        driver.press(53);
        pick(1);
        GameFlowTest.scene();
        stage();
        player = field(engine.world, "player");
        Arrays.fill((byte[]) field(engine.world, "unlockedFlags"), (byte) 1);
    }

    /** A failed test leaves no key held for the next. */
    @After
    public void releaseKeys() throws Exception {
        for (int code : new int[] {35, 42, 50, 51, 53, 54, 55, 56, 57}) {
            key(code, false);
        }
        // the releases are taken in the next frame: a key pressed before it would be released too
        Thread.sleep(200);
    }

    static Object field(Object object, String name) throws Exception {
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static int num(Object object, String name) throws Exception {
        return (Integer) field(object, name);
    }

    /** Sets int fields (name, value, ...) between two frames. */
    static void put(final Object object, final Object... pairs) throws Exception {
        onGameThread(new Runnable() {
            public void run() {
                try {
                    for (int i = 0; i < pairs.length; i += 2) {
                        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
                            try {
                                Field field = type.getDeclaredField((String) pairs[i]);
                                field.setAccessible(true);
                                field.set(object, pairs[i + 1]);
                                break;
                            } catch (NoSuchFieldException e) {
                                continue;
                            }
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    static void key(int code, boolean down) {
        DisplayAccess keys = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        if (down) {
            keys.keyPressed(code);
        } else {
            keys.keyReleased(code);
        }
    }

    /** Waits until the int field lies in [min, max]. */
    static void until(final Object object, final String name, final int min, final int max) throws Exception {
        assertTrue(name + " in " + min + ".." + max + " (is " + num(object, name) + ")", driver.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return num(object, name) >= min && num(object, name) <= max;
            }
        }, 15000));
    }

    /** The first sprite of the class (simple name) placed right of x, e.g. a mob (Mob). */
    static Object sprite(String type, int x) throws Exception {
        for (Object sprite : (Object[]) field(engine.world, "sprites")) {
            if (sprite != null && sprite.getClass().getSimpleName().equals(type) && num(sprite, "posX") > x) {
                return sprite;
            }
        }
        throw new AssertionError("no " + type);
    }

    /** The kinds of the bullets an actor has in the air. */
    static int[] bullets(Object actor) throws Exception {
        Object pool = field(actor, "bulletPool");
        if (pool == null) {
            return new int[0];
        }
        Object[] all = (Object[]) field(pool, "bullets");
        int count = 0;
        while (count < all.length && all[count] != null) {
            count++;
        }
        int[] kinds = new int[count];
        for (int i = 0; i < count; i++) {
            kinds[i] = num(all[i], "kind");
        }
        return kinds;
    }

    /** Fires once from standing, facing the given way; returns the kinds of the bullets fired. */
    static int[] shoot(int x, int facing) throws Exception {
        until(player, "state", 1, 1);
        until(player, "stunTimer", 0, 0);
        put(player, "posX", x, "facing", facing);
        key(53, true);
        driver.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return bullets(player).length > 0;
            }
        }, 3000);
        key(53, false);
        return bullets(player);
    }

    /** The first pickup of the kind. */
    static Object pickup(int kind) throws Exception {
        for (Object sprite : (Object[]) field(engine.world, "sprites")) {
            if (sprite != null && sprite.getClass().getSimpleName().equals("Pickup") && num(sprite, "kind") == kind) {
                return sprite;
            }
        }
        throw new AssertionError("no pickup " + kind);
    }

    @Test
    public void a_jumpThenDoubleJump() throws Exception {
        put(player, "posX", 40);
        driver.press(50);
        assertTrue(num(player, "posY") < 320);
        until(player, "velY", -15, 8);
        driver.press(50);
        until(player, "state", 4, 4);
        until(player, "state", 1, 1);
    }

    @Test
    public void b_airDashWithItem1() throws Exception {
        ((int[]) field(player, "itemCounts"))[1] = 1;
        key(51, true);
        until(player, "state", 5, 5);
        assertEquals(5, num(player, "velX"));
        key(51, false);
        until(player, "state", 1, 1);
    }

    @Test
    public void c_shotTypeAndCountFollowThePowerLevel() throws Exception {
        // level: bullets, kind (level % 2 + 1 bullets; kind 1 below level 2, 2 below 4, else 3)
        int[][] levels = {{0, 1, 1}, {3, 2, 2}, {4, 1, 3}};
        for (int[] level : levels) {
            put(player, "powerLevel", level[0]);
            int[] kinds = shoot(150, 1);
            assertEquals(level[1], kinds.length);
            assertEquals(level[2], kinds[0]);
        }
        put(player, "powerLevel", 0);
    }

    @Test
    public void d_guardLastsWhileHeldWithItem2() throws Exception {
        ((int[]) field(player, "itemCounts"))[2] = 1;
        until(player, "state", 1, 1);
        key(56, true);
        until(player, "state", 8, 8);
        Thread.sleep(500);
        assertEquals(8, num(player, "state"));
        key(56, false);
        until(player, "state", 1, 1);
    }

    @Test
    public void e_skillKeysSpendPowerAndZeroSwitchesTheSet() throws Exception {
        int[] items = (int[]) field(player, "itemCounts");
        for (int i = 5; i <= 8; i++) {
            items[i] = 1;
            items[i + 8] = 1;
        }
        // key, state, power cost on the first set (items 5-8)
        int[][] skills = {{55, 21, 20}, {57, 22, 30}, {42, 23, 80}, {35, 24, 60}};
        for (int[] skill : skills) {
            until(player, "state", 1, 1);
            put(player, "power", 100);
            key(skill[0], true);
            until(player, "state", skill[1], skill[1]);
            assertEquals(100 - skill[2], num(player, "power"));
            key(skill[0], false);
        }
        // too little power: a popup, no skill
        until(player, "state", 1, 1);
        put(player, "power", 10);
        driver.press(55);
        await("popup", 13);
        answer(53);
        assertEquals(1, num(player, "state"));
        // 0 switches to the second set (items 13-16): 7 now plays 25 for 30
        driver.press(48);
        assertEquals(1, num(player, "skillSet"));
        put(player, "power", 100);
        key(55, true);
        until(player, "state", 25, 25);
        assertEquals(70, num(player, "power"));
        key(55, false);
    }

    @Test
    public void f_mobPatrolsHurtsDiesDropsCoinsAndRespawns() throws Exception {
        final Object mob = sprite("Mob", 600);
        final int x = num(mob, "posX");
        assertTrue("patrols", driver.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return num(mob, "posX") != x;
            }
        }, 5000));
        until(player, "state", 1, 1);
        put(player, "posX", num(mob, "posX"));
        until(player, "health", 0, num(player, "maxHealth") - 1);
        put(player, "health", num(player, "maxHealth"), "powerLevel", 2);
        int[] items = (int[]) field(player, "itemCounts");
        int coins = items[17];
        for (int i = 0; i < 10 && (Boolean) field(mob, "visible"); i++) {
            shoot(700, 2);
            Thread.sleep(300);
        }
        assertFalse((Boolean) field(mob, "visible"));
        // the two coins it drops land and are picked up
        Thread.sleep(1500);
        for (Object drop : (Object[]) field(mob, "drops")) {
            put(player, "posX", num(drop, "posX"));
            Thread.sleep(300);
        }
        assertEquals(coins + 2, items[17]);
        // the corpse timer runs out while the mob is off screen
        put(mob, "corpseTime", 1);
        put(player, "posX", 100, "powerLevel", 0);
        until(mob, "health", num(mob, "maxHealth"), num(mob, "maxHealth"));
        assertTrue((Boolean) field(mob, "visible"));
    }

    @Test
    public void g_pickupsHealHurtBounceCarryAndBreak() throws Exception {
        // heal (460): two health back
        until(player, "state", 1, 1);
        put(player, "posX", 430, "facing", 2, "health", 1);
        key(54, true);
        until(player, "health", 3, 3);
        key(54, false);
        // hazard (620): a touch costs health
        until(player, "state", 1, 1);
        put(player, "posX", 600);
        key(54, true);
        until(player, "health", 0, num(player, "maxHealth") - 1);
        key(54, false);
        // spring (400): landing on it bounces high
        until(player, "state", 1, 1);
        put(player, "posX", 400);
        driver.press(50);
        until(player, "state", 42, 42);
        until(player, "posY", 0, 200);
        // moving platform (top 250, x 620-700): a jump from the floor lands on it and it carries
        Object platform = pickup(15);
        until(platform, "posX", 665, 700);
        put(player, "posX", num(platform, "posX"), "posY", 320, "velY", 0);
        until(player, "posY", 320, 320);
        until(player, "state", 1, 1);
        driver.press(50);
        until(player, "posY", 251, 251);
        until(player, "state", 1, 1);
        int x = num(player, "posX");
        Thread.sleep(300);
        assertTrue(num(player, "posX") != x);
        // a jump ends the ride (a move that only teleports the player would leave it riding into the next stage)
        driver.press(50);
        // crate (560): a shot at power level 4 breaks it
        final Object crate = pickup(7);
        put(player, "posY", 320, "posX", 500, "powerLevel", 4);
        until(player, "posY", 320, 320);
        shoot(500, 2);
        assertTrue("crate broken", driver.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return !(Boolean) field(crate, "visible");
            }
        }, 5000));
        put(player, "powerLevel", 0);
    }

    /** A rise of 24 that crosses two wall rows (99) of a ceiling stops under the lower one. */
    @Test
    public void g2_aFastRiseStopsUnderAThickCeiling() throws Exception {
        until(player, "state", 1, 1);
        final int[] y = new int[1];
        onGameThread(new Runnable() {
            public void run() {
                try {
                    Object grid = field(field(engine.world, "camera"), "grid");
                    Object map = ((Object[]) field(grid, "layers"))[num(grid, "layerIndex")];
                    int[] cells = (int[]) field(map, "cellAttrs");
                    int[] saved = cells.clone();
                    int columns = num(map, "attrHeight");
                    // walls in rows 8 and 9 (cells are 20 px); the head stands 1 px into row 10
                    Arrays.fill(cells, 8 * columns, 10 * columns, 99);
                    Actor sprite = (Actor) player;
                    sprite.setY(201 + sprite.boxTop);
                    sprite.setSpeedY(-24);
                    Method rise = GameScreen.class.getDeclaredMethod("moveSprite", Actor.class);
                    rise.setAccessible(true);
                    rise.invoke(engine.world, sprite);
                    y[0] = sprite.getY() - sprite.boxTop;
                    System.arraycopy(saved, 0, cells, 0, cells.length);
                    sprite.setY(320);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        assertEquals(201, y[0]);
        until(player, "state", 1, 1);
    }

    @Test
    public void h_doorPlaysItsSceneThenTheNextStageLoads() throws Exception {
        toDoor(860, -11);
        // the banner takes 5; the door's block then shows its line in the bottom panel
        assertTrue("door scene", driver.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                if (engine.layer != 1) {
                    driver.press(53);
                }
                return engine.layer == 1;
            }
        }, 10000));
        assertEquals("A door! The next stage lies beyond it.", ((String[]) field(engine.menu.infoBox, "lines"))[0]);
        pressUntilSceneLeaves(10);
        stage();
        assertEquals(1, field(engine.world, "levelIndex"));
        assertEquals(2, field(engine.world, "mapRow"));
    }

    /** Walks into the door of stage A, answers the banner and the door's scene, plays stage B. */
    static void stageB() throws Exception {
        toDoor(860, -11);
        pressUntilSceneLeaves(10);
        stage();
    }

    /** Walks right from x into a door, whose exit code the stage-clear banner then holds. */
    static void toDoor(int x, int code) throws Exception {
        until(player, "state", 1, 1);
        put(player, "posX", x, "facing", 2);
        key(54, true);
        await("scene", 10);
        key(54, false);
        assertEquals(code, field(engine.world, "pendingAction"));
    }

    /** Plays the stage of record 9 line level from its start, as a script's restartStage loads it. */
    static void stageAt(int level) throws Exception {
        put(engine.world, "levelIndex", level);
        onGameThread(new Runnable() {
            public void run() {
                engine.world.restartStage();
            }
        });
        stage();
    }

    /** A banner takes 5 once it has settled. */
    static void pressUntilSceneLeaves(final int scene) throws Exception {
        assertTrue("left " + scene, driver.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                driver.press(53);
                return GameFlowTest.probe("scene") != scene;
            }
        }, 10000));
    }
}
