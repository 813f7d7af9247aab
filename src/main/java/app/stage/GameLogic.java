package app.stage;

import app.game.ActivationClient;
import app.game.GameCanvas;
import app.screen.MenuScreen;

/**
 * Runs the loading steps, draws the pause screen, saves the game for SaveTask and holds the
 * activation gate.
 */
public final class GameLogic {
    /**
     * The next step passed to GameEngine.handleState, 0 to 110 in tens, one a frame; -1 once
     * loading is done.
     */
    public static int loadStep;
    private static GameEngine engine;

    public GameLogic(GameEngine engine) {
        GameLogic.engine = engine;
        loadStep = 0;
    }

    /**
     * handleState acts on steps 0, 10, 30 and 110 and ignores the others, so each of its cases
     * runs once. A step that throws is tried again on the next frame. The logo follows the last
     * step.
     */
    public static void loadNext() throws Exception {
        // The bar of MenuScreen.drawLoading, without its text: the text font loads at step 110.
        GameCanvas.fillScreen(0);
        GameCanvas.graphics.setColor(1300977);
        GameCanvas.graphics.drawRect(15, 140, 209, 9);
        GameCanvas.graphics.fillRect(17, 142, 206 * loadStep / 110, 6);
        engine.handleState(loadStep);
        loadStep += 10;
        if (loadStep > 110) {
            loadStep = -1;
            GameEngine.requestState(1);
        }
    }

    /**
     * Drawn while the canvas was hidden in the foreground, until -6 resumes.
     */
    public static void drawPauseScreen() {
        GameCanvas.fillScreen(0);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.drawString("\u6682\u505c", 120, 151, 17);
        GameEngine.drawLeftSoftkey("\u7ee7\u7eed", 16777215);
    }

    /**
     * Writes the game into the checkpoint slot 3, the one a death restart reloads, so a user
     * slot is written only from the save menu.
     */
    public static void prepareSave() {
        engine.world.saveProgress(3);
    }

    public static void save() {
        GameCanvas.saveRecord();
    }

    public void onStateChange() {
    }

    /**
     * The activating screen moves to the result once the request thread has ended. In the Cmcc
     * region, play in the second chapter or later needs activation: the offer opens instead.
     */
    public void onFrame() {
        if (GameEngine.state == 121 && engine.client.statusFlag) {
            GameEngine.requestState(120);
        }
        if (GameEngine.state == 6 && MenuScreen.gameRegion == 2 && !ActivationClient.activated
                && engine.world.hasFlag(0) && engine.world.getWorld() > 0) {
            GameEngine.requestState(122);
        }
    }
}
