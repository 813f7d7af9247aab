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
                this.engine.scene.prepareMap(array[0], array[1]);
                break;
            }
            case 43: {
                this.engine.scene.restartStage();
                break;
            }
            case 44: {
                this.engine.scene.showHint(array[0]);
                break;
            }
            case 45: {
                this.engine.scene.setUnlockFlag(array[0], array[1]);
                break;
            }
            case 46: {
                this.engine.scene.openTipDialog();
                break;
            }
            case 47: {
                GameEngine.requestState(array[0]);
                break;
            }
            case 48: {
                this.engine.scene.switchState(array[0]);
                break;
            }
            case 49: {
                this.engine.pauseTask();
                this.engine.scene.start((byte)array[0]);
                break;
            }
            case 50: {
                this.engine.scene.loadScript(array[0]);
                break;
            }
            case 51: {
                this.engine.scene.startDialog(array[0], array[1], 0);
                break;
            }
            case 52: {
                this.engine.scene.startDialog(array[0], array[1], 1);
                break;
            }
            case 53: {
                this.engine.scene.showTip(array[0]);
                break;
            }
            case 54: {
                this.engine.scene.playTransition(array[0], array[1]);
                break;
            }
            case 55: {
                this.engine.scene.playFlashTransition(array[0], array[1]);
                break;
            }
            case 56: {
                this.engine.scene.showPopup(array[0]);
                break;
            }
            case 57: {
                this.engine.scene.setPopupOffset(array[0], array[1]);
                break;
            }
            case 58: {
                this.engine.scene.setPopupHeight(array[0]);
                break;
            }
            case 59: {
                this.engine.scene.growPopup(array[0], array[1]);
                break;
            }
            case 60: {
                this.engine.pauseTask();
                this.engine.menu.startTransition(array[0], array[1]);
                break;
            }
            case 61: {
                this.engine.scene.initActors(array[0]);
                break;
            }
            case 62: {
                this.engine.scene.clearActors();
                break;
            }
            case 63: {
                this.engine.scene.addActor(array[0], array[1]);
                break;
            }
            case 64: {
                this.engine.scene.replaceActor(array[0], array[1]);
                break;
            }
            case 65: {
                this.engine.scene.advance(array[0], array[1]);
                break;
            }
            case 66: {
                this.engine.scene.setActorVisible(array[0], array[1] > 0);
                break;
            }
            case 67: {
                this.engine.scene.stopPlayer();
                break;
            }
            case 68: {
                this.engine.scene.setPlayerState(array[0]);
                break;
            }
            case 69: {
                this.engine.scene.moveCamera(array[0], array[1]);
                break;
            }
            case 70: {
                break;
            }
            case 71: {
                this.engine.scene.startShake(array[0], array[1]);
                break;
            }
            case 72: {
                this.engine.scene.playTheme(array[0]);
                break;
            }
            case 73: {
                this.engine.scene.playThemeJingle(array[0]);
                break;
            }
        }
    }
    
    public void renderLayer(final Graphics graphics, final int n) {
        switch (n) {
            case 1: {
                this.engine.scene.drawLevelClear(graphics);
                break;
            }
            case 2: {
                this.engine.scene.drawGameOver(graphics);
                break;
            }
            case 4: {
                this.engine.menu.drawPopup(graphics);
                this.engine.menu.handlePopupKey();
                break;
            }
        }
        this.engine.scene.drawPopup(graphics);
    }
}
