/*
 * The MIDlet's entry point: the first startApp builds the game canvas, shows it and runs it on its
 * own thread, and each later startApp only shows that same canvas again.
 */
package app.stage;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.game.GameCanvas;

public final class STA extends MIDlet
{
    public static STA instance;
    public static STA theApp;
    private GameCanvas canvas;

    public STA() {
        STA.instance = this;
        STA.theApp = this;
    }

    protected void startApp() {
        // A null check here stops a resumed MIDlet from starting a second game thread.
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
        else {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }
}
