package app.sprite.frame;

import app.data.ResourceLoader;
import app.screen.MenuScreen;
import app.game.GameCanvas;
import app.resource.ImageResource;
import app.stage.GameEngine;

/**
 * Draws the widgets that type 98 frame parts request, using images from store 84.
 */
public class HudPainter {
    private GameEngine state;

    public void drawHud(int type, int x, int y) {
        int i = 0;
        switch (type) {
            case 0: {
                ImageResource drawer;
                (drawer = ResourceLoader.getStore(84)).selectImage(20);
                i = drawer.image.getWidth();
                int f = drawer.image.getHeight() / 6; // The image holds six rows.
                // Each row is a sixth of the image height: a 60-pixel image gives 10-pixel rows,
                // and row 2 starts at y 20.
                MenuScreen.drawClipped(GameCanvas.graphics, drawer.image, x, y, 0, f * this.state.world.getWorld(), i, f, 20);
                return;
            }
            case 1: {
                ImageResource drawer;
                (drawer = ResourceLoader.getStore(84)).selectImage(21);
                i = drawer.image.getWidth();
                int f = drawer.image.getHeight() / 6; // The image holds six rows.
                MenuScreen.drawClipped(GameCanvas.graphics, drawer.image, x, y, 0, f * this.state.world.getWorld(), i, f, 20);
                // The next piece goes 2 pixels right of the icon and 1 pixel lower.
                x += i + 2;
                y++;
                drawer.selectImage(19);
                // Only the first of five equal-width cells of image 19 is drawn here.
                i = drawer.image.getWidth() / 5;
                f = drawer.image.getHeight();
                MenuScreen.drawRegion(GameCanvas.graphics, drawer.image, x, y, 0, 0, i, f, 20);
                MenuScreen.drawNumber(GameCanvas.graphics, drawer.image, 5, this.state.world.getStageInWorld(), x + (i + 5), y, 20);
                break;
            }
            // Any other type draws nothing.
            default:
                break;
        }
    }

    /**
     * state must be non-null before drawHud is called with type 0 or 1.
     */
    public HudPainter(GameEngine state) {
        this.state = state;
    }
}
