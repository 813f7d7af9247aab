/*
 * Starts the game once in an emulated 240x320 MIDP environment with the jad's Game-Region set,
 * runs the loader one step per frame until loadStep turns negative or 50 frames pass, and records
 * the frame count and the state reached. It then writes a save record and moves the world into
 * sub-state 1. Each test can then run one GameLogic frame from state 6 under a chosen gameRegion
 * and check the state that gets applied.
 */
package app.stage;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import app.MidpEnv;
import app.game.GameCanvas;
import app.screen.MenuScreen;

public class GameLogicTest {
    private static GameEngine engine;
    private static int loadFrames;
    private static int firstScreen;

    @BeforeClass
    public static void load() throws Exception {
        MidpEnv.init(240, 320);
        new STA();
        // The manifest sits in a private field of the emulator, so reflection is used to add the
        // attribute.
        Field jad = MIDletBridge.getMicroEmulator().getClass().getDeclaredField("jad");
        jad.setAccessible(true);
        ((Manifest) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes().putValue("Game-Region", "Japan");
        GameCanvas.graphics = Image.createImage(240, 320).getGraphics();
        engine = new GameEngine(null);
        // one loading step a frame, as GameCanvas.paint runs them
        while (GameLogic.loadStep >= 0 && loadFrames < 50) {
            GameLogic.loadNext();
            loadFrames++;
        }
        engine.applyPendingState();
        firstScreen = GameEngine.state;
        // the scene in play (sub-state 1) at a stage of the second chapter
        GameCanvas.writeRecord(2, 897, 0);
        engine.world.loadProgress(0);
        engine.world.requestState(1);
        engine.world.changeState();
    }

    @Test
    public void loadingEndsOnTheLogo() {
        assertEquals(12, loadFrames);
        assertEquals(1, firstScreen);
    }

    @Test
    public void secondChapterOpensTheOfferInCmcc() {
        // The engine and GameEngine.state are static and shared between tests, so each test sets
        // the state and region itself before running the frame.
        GameEngine.state = 6;
        MenuScreen.gameRegion = 2;
        new GameLogic(engine).onFrame();
        engine.applyPendingState();
        assertEquals(122, GameEngine.state);
    }

    @Test
    public void secondChapterPlaysInJapan() {
        GameEngine.state = 6;
        MenuScreen.gameRegion = 1;
        new GameLogic(engine).onFrame();
        engine.applyPendingState();
        assertEquals(6, GameEngine.state);
    }
}
