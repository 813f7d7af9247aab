package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.MidpEnv;
import app.resource.ImageResource;

public class GameCanvasMathTest {

    /** Sine and cosine from the game's table (raw entry 5) have their signs in all four quadrants. */
    @Test
    public void sineAndCosineKeepTheirSignsInEveryQuadrant() throws Exception {
        MidpEnv.init(240, 320);
        GameCanvas.loadTables(new ImageResource("raw").openStream(5));
        int[] angles = {30, 150, 210, 330};
        int[] sines = {500, 500, -500, -500};
        int[] cosines = {866, -866, -866, 866};
        for (int i = 0; i < angles.length; i++) {
            assertEquals("sin " + angles[i], sines[i], GameCanvas.sin(angles[i]));
            assertEquals("cos " + angles[i], cosines[i], GameCanvas.cos(angles[i]));
        }
    }
}
