package app.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

import app.MidpEnv;
import app.game.GameCanvas;
import app.stage.GameEngine;
import app.stage.STA;

public class MenuScreenTest {
    private static final int NONE = 268435455;
    private GameEngine engine;

    @BeforeClass
    public static void device() throws Exception {
        MidpEnv.init(240, 320);
        new STA();
        GameCanvas.soundVolume = 0;
        GameCanvas.graphics = Image.createImage(240, 320).getGraphics();
    }

    /** The engine after its load steps, as the loading screen leaves it. */
    @Before
    public void load() throws Exception {
        engine = new GameEngine(null);
        for (int step = 0; step <= 110; step += 10) {
            engine.handleState(step);
        }
    }

    @After
    public void region() {
        MenuScreen.gameMode = 0;
        MenuScreen.gameRegion = 0;
    }

    private void frames(int key, int count) {
        for (int i = 0; i < count; i++) {
            GameCanvas.lastKey = i == 0 ? key : NONE;
            engine.applyPendingState();
            engine.paint(GameCanvas.graphics);
        }
    }

    private static int[] items(MenuScreen menu) {
        int[] items = new int[menu.getMenuSize()];
        for (int i = 0; i < items.length; i++) {
            items[i] = menu.getMenuItem(i);
        }
        return items;
    }

    /** Continue (0) only with a save; the Cmcc region (JAD Game-Region) adds More games (6). */
    @Test
    public void mainMenuListsContinueWithASaveAndMoreGamesInCmcc() {
        CmccEmulator emulator = new CmccEmulator();
        MIDletBridge.setMicroEmulator(emulator);
        MenuScreen menu;
        try {
            menu = new MenuScreen(engine);
        } finally {
            MIDletBridge.setMicroEmulator(emulator.emulator);
        }
        assertEquals(2, MenuScreen.gameRegion);
        assertEquals(2, MenuScreen.gameMode);
        if (engine.world.isFirstRun()) {
            menu.enterScreen();
            assertArrayEquals(new int[] {1, 6, 2, 3, 4, 5}, items(menu));
            engine.world.saveProgress(0);
        }
        menu.enterScreen();
        assertArrayEquals(new int[] {0, 1, 6, 2, 3, 4, 5}, items(menu));
        MenuScreen.gameRegion = 0;
        menu.enterScreen();
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, items(menu));
    }

    /** Exit opens the confirm popup, which holds the keys; "no" closes it and re-selects Exit. */
    @Test
    public void exitAsksFirstAndNoReturnsToTheMenu() {
        GameEngine.requestState(2);
        frames(NONE, 6);
        MenuScreen menu = engine.menu;
        for (int i = 1; i < menu.getMenuSize(); i++) {
            frames(-2, 6);
        }
        assertEquals(5, menu.getMenuItem(menu.getSelectedItem()));
        frames(-5, 8);
        assertTrue(menu.isPopupOpen());
        frames(-2, 20);
        assertTrue(menu.isPopupOpen());
        assertEquals(-1, menu.getSelectedItem());
        frames(-7, 20);
        assertFalse(menu.isPopupOpen());
        assertEquals(menu.getMenuSize() - 1, menu.getSelectedItem());
        assertEquals(2, GameEngine.state);
    }

    /** In the Cmcc region "yes" on the exit popup opens the more-games page. */
    @Test
    public void exitInCmccOpensTheMoreGamesPage() {
        MenuScreen.gameRegion = 2;
        GameEngine.requestState(2);
        frames(NONE, 6);
        MenuScreen menu = engine.menu;
        while (menu.getMenuItem(menu.getSelectedItem()) != 5) {
            frames(-2, 6);
        }
        frames(-5, 20);
        frames(65280, 20);
        assertEquals(123, GameEngine.state);
        // 5 on the page hands the site's address to the phone's browser
        CmccEmulator emulator = new CmccEmulator();
        MIDletBridge.setMicroEmulator(emulator);
        try {
            frames(53, 4);
        } finally {
            MIDletBridge.setMicroEmulator(emulator.emulator);
        }
        assertEquals("http://wap.gameportal.example/?from=game", emulator.request);
    }

    /**
     * A popup opened as another closes (43, then 44) is drawn and answered too, and while it is
     * open the screen under it sees no key.
     */
    @Test
    public void aFollowUpPopupHoldsTheKeysUntilItCloses() {
        GameEngine.requestState(2);
        frames(NONE, 6);
        MenuScreen menu = engine.menu;
        engine.menu.openPopupById(43);
        frames(NONE, 30);
        frames(65280, 12);
        assertTrue(menu.isPopupOpen());
        frames(-2, 30);
        assertEquals(0, menu.getSelectedItem());
        frames(65280, 12);
        assertFalse(menu.isPopupOpen());
        frames(-2, 6);
        assertEquals(1, menu.getSelectedItem());
    }

    /**
     * The emulator as the game sees it with Game-Region Cmcc and Game-Mode nodead; it keeps the
     * address of the last platform request and leaves the MIDlet running when it ends itself.
     */
    private static final class CmccEmulator implements MicroEmulator {
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        String request;

        public RecordStoreManager getRecordStoreManager() { return emulator.getRecordStoreManager(); }
        public Launcher getLauncher() { return emulator.getLauncher(); }
        public String getAppProperty(String key) {
            return "Game-Region".equals(key) ? "Cmcc" : "Game-Mode".equals(key) ? "nodead" : null;
        }
        public InputStream getResourceAsStream(String name) { return emulator.getResourceAsStream(name); }
        public void notifyDestroyed(MIDletContext context) { }
        public void destroyMIDletContext(MIDletContext context) { emulator.destroyMIDletContext(context); }
        public int checkPermission(String permission) { return emulator.checkPermission(permission); }
        public boolean platformRequest(String url) {
            request = url;
            return false;
        }
    }
}
