/*
 * Draws a HUD widget from resource store 84 at a given point, chosen by type. Type 0 clips one row
 * of image 20. Type 1 clips the same row of image 21, then draws a piece of image 19 followed by a
 * number. The row follows the engine's current world and the number is its stage within that
 * world; other types draw nothing.
 */
package app.sprite.frame;

import app.data.ResourceLoader;
import app.screen.MenuScreen;
import app.game.GameCanvas;
import app.resource.ImageResource;
import app.stage.GameEngine;

public class HudPainter {
    private GameEngine engine;

    public void drawHud(int type, int x, int y) {
        int width = 0;
        switch (type) {
            case 0: {
                ImageResource store;
                (store = ResourceLoader.getStore(84)).getImage(20);
                width = store.image.getWidth();
                // Rows are equal slices, so a 120-pixel-tall image gives 20-pixel rows, and world
                // 2 clips from source y 40.
                int height = store.image.getHeight() / 6; // The image holds six rows.
                MenuScreen.drawClipped(GameCanvas.graphics, store.image, x, y, 0, height * this.engine.world.getWorld(), width, height, 20);
                return;
            }
            case 1: {
                ImageResource store;
                (store = ResourceLoader.getStore(84)).getImage(21);
                width = store.image.getWidth();
                int height = store.image.getHeight() / 6; // The image holds six rows.
                MenuScreen.drawClipped(GameCanvas.graphics, store.image, x, y, 0, height * this.engine.world.getWorld(), width, height, 20);
                x += width + 2;
                y++;
                store.getImage(19);
                // Image 19 is cut into five equal columns, and only the leftmost one is drawn
                // here.
                width = store.image.getWidth() / 5;
                height = store.image.getHeight();
                MenuScreen.drawRegion(GameCanvas.graphics, store.image, x, y, 0, 0, width, height, 20);
                MenuScreen.drawNumber(GameCanvas.graphics, store.image, 5, this.engine.world.getStageInWorld(), x + (width + 5), y, 20);
                break;
            }
            default:
                break;
        }
    }

    /**
     * engine must be non-null before drawHud is called with type 0 or 1.
     */
    public HudPainter(GameEngine engine) {
        this.engine = engine;
    }
}
