package app.game;

import app.stage.GameEngine;

import javax.microedition.lcdui.Graphics;

public class CommandHandler
{
    private GameEngine engine;
    
    public CommandHandler() {
    }
    
    public CommandHandler(final GameEngine engine) {
        super();
        this.engine = engine;
    }
    
    public void dispatch(final int n, final int[] array) {
        switch (n) {
            case 42: {
                this.engine.scene.runCommand42(array[0], array[1]);
                break;
            }
            case 43: {
                this.engine.scene.runCommand43();
                break;
            }
            case 44: {
                this.engine.scene.runCommand44(array[0]);
                break;
            }
            case 45: {
                this.engine.scene.runCommand45(array[0], array[1]);
                break;
            }
            case 46: {
                this.engine.scene.runCommand46();
                break;
            }
            case 47: {
                GameEngine.runCommand47(array[0]);
                break;
            }
            case 48: {
                this.engine.scene.runCommand48(array[0]);
                break;
            }
            case 49: {
                this.engine.prepare();
                this.engine.scene.runCommand49((byte)array[0]);
                break;
            }
            case 50: {
                this.engine.scene.runCommand50(array[0]);
                break;
            }
            case 51: {
                this.engine.scene.runCommand51Or52(array[0], array[1], 0);
                break;
            }
            case 52: {
                this.engine.scene.runCommand51Or52(array[0], array[1], 1);
                break;
            }
            case 53: {
                this.engine.scene.runCommand53(array[0]);
                break;
            }
            case 54: {
                this.engine.scene.runCommand54(array[0], array[1]);
                break;
            }
            case 55: {
                this.engine.scene.runCommand55(array[0], array[1]);
                break;
            }
            case 56: {
                this.engine.scene.runCommand56(array[0]);
                break;
            }
            case 57: {
                this.engine.scene.runCommand57(array[0], array[1]);
                break;
            }
            case 58: {
                this.engine.scene.runCommand58(array[0]);
                break;
            }
            case 59: {
                this.engine.scene.runCommand59(array[0], array[1]);
                break;
            }
            case 60: {
                this.engine.prepare();
                this.engine.overlay.runCommand60(array[0], array[1]);
                break;
            }
            case 61: {
                this.engine.scene.runCommand61(array[0]);
                break;
            }
            case 62: {
                this.engine.scene.runCommand62();
                break;
            }
            case 63: {
                this.engine.scene.runCommand63(array[0], array[1]);
                break;
            }
            case 64: {
                this.engine.scene.runCommand64(array[0], array[1]);
                break;
            }
            case 65: {
                this.engine.scene.runCommand65(array[0], array[1]);
                break;
            }
            case 66: {
                this.engine.scene.runCommand66(array[0], array[1] > 0);
                break;
            }
            case 67: {
                this.engine.scene.runCommand67();
                break;
            }
            case 68: {
                this.engine.scene.runCommand68(array[0]);
                break;
            }
            case 69: {
                this.engine.scene.runCommand69(array[0], array[1]);
                break;
            }
            case 70: {
                break;
            }
            case 71: {
                this.engine.scene.runCommand71(array[0], array[1]);
                break;
            }
            case 72: {
                this.engine.scene.runCommand72(array[0]);
                break;
            }
            case 73: {
                this.engine.scene.runCommand73(array[0]);
                break;
            }
        }
    }
    
    public void renderLayer(final Graphics graphics, final int n) {
        switch (n) {
            case 1: {
                this.engine.scene.drawLayer1(graphics);
                break;
            }
            case 2: {
                this.engine.scene.drawLayer2(graphics);
                break;
            }
            case 4: {
                this.engine.overlay.draw(graphics);
                this.engine.overlay.afterDraw();
                break;
            }
        }
        this.engine.scene.drawTopLayer(graphics);
    }
}
