package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import app.actor.Player;
import app.game.GameCanvas;
import app.stage.GameEngine;

/** The screens and the flow of the running game (game.jad, region Japan), one job after another. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    static GameDriver driver;
    static GameEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        start("game.jad");
    }

    static void start(String jad) throws Exception {
        driver = new GameDriver(jad);
        engine = (GameEngine) get(GameCanvas.class, null, "engine");
    }

    static Object get(Class<?> type, Object object, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static Object get(Object object, String name) throws Exception {
        return get(object.getClass(), object, name);
    }

    /** engine: GameEngine.state; scene: GameScreen.state; popup: the open popup's id or -1; ... */
    static int probe(String what) throws Exception {
        if (what.equals("engine")) {
            return GameEngine.state;
        } else if (what.equals("scene")) {
            return (Integer) get(engine.world, "state");
        } else if (what.equals("popup")) {
            return engine.menu.isPopupOpen() ? (Integer) get(engine.menu, "popupId") : -1;
        } else if (what.equals("ready")) {
            // a popup takes keys once open, a plain message after 15 more frames
            int timer = (Integer) get(engine.menu, "popupTimer");
            return (Integer) get(engine.menu, "popupState") == 0 && ((Boolean) get(engine.menu, "popupConfirm") || timer >= 15) ? 1 : 0;
        } else if (what.equals("play")) {
            return probe("scene") == 1 && !(Boolean) get(engine.world, "waitingTransition") ? 1 : 0;
        } else if (what.equals("overlay")) {
            // what a running script draws over the scene: 1 dialogue, 2 tip, 4 popup
            return engine.layer;
        } else if (what.equals("page")) {
            return (Integer) get(engine.menu, "menuIndex");
        }
        // menu: the main menu's cursor, -1 while it slides in
        return engine.menu.isMenuShown() ? engine.menu.getSelectedItem() : -1;
    }

    static void await(String what, int value) throws Exception {
        await(what, value, true);
    }

    static void await(final String what, final int value, final boolean equal) throws Exception {
        assertTrue(what + " " + value + " (is " + probe(what) + ")", driver.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return (probe(what) == value) == equal;
            }
        }, 20000));
    }

    /** Runs the action between two frames, on the thread that paints them. */
    static void onGameThread(Runnable action) throws Exception {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(action);
        Thread.sleep(200);
    }

    /** Answers the open popup with the key; it closes (another may follow). */
    static void answer(int key) throws Exception {
        await("ready", 1);
        int popup = probe("popup");
        driver.press(key);
        await("popup", popup, false);
    }

    /** Moves the main-menu cursor to the entry (0 continue ... 5 exit) and picks it. */
    static void pick(int entry) throws Exception {
        await("engine", 2);
        await("menu", -1, false);
        while (engine.menu.getMenuItem(engine.menu.getSelectedItem()) != entry) {
            driver.press(engine.menu.getMenuItem(engine.menu.getSelectedItem()) < entry ? -2 : -1);
        }
        driver.press(-5);
    }

    /** From play, the status menu's system page, entry 0 resume ... 5 quit, picked. */
    static void system(int entry) throws Exception {
        await("play", 1);
        driver.press(-6);
        await("scene", 7);
        for (int page = 1; page <= 3; page++) {
            driver.press(-4);
            await("page", page);
        }
        driver.press(-5);
        for (int i = 0; i < entry; i++) {
            driver.press(-2);
        }
        driver.press(-5);
    }

    /** A scene plays to the loading of a stage: 5 takes each dialogue line and tip the script shows. */
    static void scene() throws Exception {
        assertTrue("scene played", driver.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                if (engine.layer == 1 || engine.layer == 2) {
                    driver.press(53);
                }
                return probe("scene") == 9;
            }
        }, 60000));
    }

    /** A stage loads, its curtain waits for 5, then play starts. */
    static void stage() throws Exception {
        await("scene", 9);
        Thread.sleep(1500);
        driver.press(53);
        await("play", 1);
    }

    @Test
    public void a_titleMenuHelpSoundAbout() throws Exception {
        await("engine", 1);
        await("engine", 0);
        driver.press(53);
        pick(3);
        await("engine", 3);
        // the keys queue while the help's music starts: wait for their effect
        driver.press(-4);
        driver.press(-4);
        StagePlayTest.until(engine.menu, "helpIndex", 2, 2);
        driver.press(-3);
        StagePlayTest.until(engine.menu, "helpIndex", 1, 1);
        driver.press(-7);
        pick(2);
        await("engine", 8);
        driver.press(-4);
        assertEquals(0, GameCanvas.soundVolume);
        assertNull(get(GameEngine.class, null, "player"));
        driver.press(-4);
        assertEquals(50, GameCanvas.soundVolume);
        assertNotNull(get(GameEngine.class, null, "player"));
        driver.press(-7);
        pick(4);
        await("engine", 9);
        driver.press(-7);
        await("engine", 2);
    }

    @Test
    public void b_newGamePlaysTheOpeningThenTheStageThenAPopupUnlocksShooting() throws Exception {
        pick(1);
        // the map in full screen (moved, shaken, flashed), then the cutscene canvas with its dialogue
        await("scene", 8);
        await("scene", 5);
        await("overlay", 1);
        assertEquals("Welcome, hero!", ((String[]) get(engine.menu.infoBox, "lines"))[0]);
        scene();
        stage();
        assertEquals(0, get(engine.world, "levelIndex"));
        driver.hold(-4, 3000);
        await("popup", 34);
        answer(53);
        assertEquals(1, ((byte[]) get(engine.world, "unlockedFlags"))[1]);
    }

    @Test
    public void c_systemPageSavesToASlotAndLoadsIt() throws Exception {
        system(1);
        await("scene", 14);
        driver.press(-5);
        await("popup", 14);
        answer(53);
        String[] lines = (String[]) get(engine.menu, "slotLines");
        assertEquals("World 1 - 1", lines[1]);
        assertTrue(lines[2].startsWith(String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR))));
        // slot 0 is marked used in the record store the game wrote
        RecordStore store = RecordStore.openRecordStore("SteelTroops_v1.0", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
        // the saved stage becomes the third one (second chapter): Japan plays it with no offer
        GameCanvas.writeRecord(2, 897, 0);
        driver.press(-7);
        await("scene", 7);
        driver.press(-2);
        driver.press(-5);
        await("scene", 13);
        driver.press(-5);
        stage();
        assertEquals(2, get(engine.world, "levelIndex"));
        Thread.sleep(1000);
        assertEquals(6, GameEngine.state);
    }

    @Test
    public void d_shopSellsForCoinsAndRefusesWhenShort() throws Exception {
        // the popup a parcel pickup (kind 23) opens; the stages here have none
        onGameThread(new Runnable() {
            public void run() {
                engine.menu.openPopup(29, true);
            }
        });
        answer(-6);
        await("scene", 12);
        driver.press(-5);
        await("popup", 25);
        answer(53);
        Object player = get(engine.world, "player");
        int[] items = (int[]) get(player, "itemCounts");
        items[17] = 100;
        driver.press(-5);
        await("popup", 42);
        answer(-6);
        await("popup", 17);
        answer(53);
        assertEquals(1, items[1]);
        assertEquals(90, items[17]);
        driver.press(-7);
        await("play", 1);
    }

    @Test
    public void e_hidingPausesAndLeftSoftResumes() throws Exception {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("other"));
        Thread.sleep(300);
        display.setCurrent(canvas);
        Thread.sleep(300);
        assertTrue((Boolean) get(GameCanvas.class, null, "paused"));
        assertNull(get(GameEngine.class, null, "player"));
        driver.press(-6);
        assertFalse((Boolean) get(GameCanvas.class, null, "paused"));
        assertNotNull(get(GameEngine.class, null, "player"));
    }

    @Test
    public void f_gameOverOffersALoadAndNoGoesToTheTitle() throws Exception {
        await("play", 1);
        final Player player = (Player) get(engine.world, "player");
        // a hit that takes all health, given again while a hurt or airborne player shrugs it off
        final Runnable hit = new Runnable() {
            public void run() {
                if (!player.hasState(18)) {
                    player.changeHealth(-100);
                }
            }
        };
        driver.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                onGameThread(hit);
                return player.hasState(18);
            }
        }, 10000);
        await("scene", 11);
        await("popup", 39);
        answer(-7);
        await("engine", 2);
    }

    @Test
    public void g_continueResumesTheSavedStage() throws Exception {
        pick(0);
        await("scene", 13);
        driver.press(-5);
        stage();
        assertEquals(2, get(engine.world, "levelIndex"));
    }

    @Test
    public void h_systemPageQuitsToTheTitleAndExitQuits() throws Exception {
        system(5);
        await("popup", 12);
        answer(-6);
        pick(5);
        await("popup", 11);
        answer(-6);
        assertTrue((Boolean) get(GameCanvas.class, null, "stopRequested"));
    }
}
