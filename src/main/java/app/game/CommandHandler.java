/*
 * Routes numbered script commands to the engine's world, overlay and menu objects, and draws the
 * script-driven layers. dispatch reads its operands from args by position, so each command needs
 * at least as many entries as it reads: one for single-operand commands and two where args[1] is
 * used. renderLayer draws the selected layer and then the world popup, so the popup ends up above
 * it.
 */
package app.game;

import app.stage.GameEngine;

import javax.microedition.lcdui.Graphics;

public class CommandHandler
{
    /**
     * Set only by the second constructor. The no-argument constructor leaves it null, and every
     * method here reads it.
     */
    private GameEngine engine;
    
    public CommandHandler() {
    }
    
    public CommandHandler(final GameEngine engine) {
        super();
        this.engine = engine;
    }
    
    /**
     * Codes outside 42 to 73 match no case and do nothing, and code 70 does nothing either.
     */
    public void dispatch(final int command, final int[] args) {
        switch (command) {
            case 42: {
                this.engine.world.prepareMap(args[0], args[1]);
                break;
            }
            case 43: {
                this.engine.world.restartStage();
                break;
            }
            case 44: {
                this.engine.world.showHint(args[0]);
                break;
            }
            case 45: {
                this.engine.world.setUnlockFlag(args[0], args[1]);
                break;
            }
            case 46: {
                this.engine.world.openTipDialog();
                break;
            }
            case 47: {
                // Calls a static method on GameEngine, not on this handler's engine.
                GameEngine.requestState(args[0]);
                break;
            }
            case 48: {
                this.engine.world.switchState(args[0]);
                break;
            }
            case 49: {
                // Pauses the script first, then starts the world with args[0] narrowed to a byte.
                // Values outside -128 to 127 wrap, so 200 becomes -56.
                this.engine.pauseScript();
                this.engine.world.start((byte)args[0]);
                break;
            }
            case 50: {
                this.engine.world.loadScript(args[0]);
                break;
            }
            case 51: {
                // Commands 51 and 52 differ only in the third argument: 0 here and 1 for command
                // 52.
                this.engine.world.startDialog(args[0], args[1], 0);
                break;
            }
            case 52: {
                this.engine.world.startDialog(args[0], args[1], 1);
                break;
            }
            case 53: {
                this.engine.world.showTip(args[0]);
                break;
            }
            case 54: {
                this.engine.world.playTransition(args[0], args[1]);
                break;
            }
            case 55: {
                this.engine.world.playFlashTransition(args[0], args[1]);
                break;
            }
            case 56: {
                this.engine.world.showPopup(args[0]);
                break;
            }
            case 57: {
                this.engine.world.setPopupOffset(args[0], args[1]);
                break;
            }
            case 58: {
                this.engine.world.setPopupHeight(args[0]);
                break;
            }
            case 59: {
                this.engine.world.growPopup(args[0], args[1]);
                break;
            }
            case 60: {
                // Like command 49, this pauses the script before handing over, here to the
                // overlay's transition.
                this.engine.pauseScript();
                this.engine.overlay.startTransition(args[0], args[1]);
                break;
            }
            case 61: {
                this.engine.world.initActors(args[0]);
                break;
            }
            case 62: {
                this.engine.world.clearActors();
                break;
            }
            case 63: {
                this.engine.world.addActor(args[0], args[1]);
                break;
            }
            case 64: {
                this.engine.world.replaceActor(args[0], args[1]);
                break;
            }
            case 65: {
                this.engine.world.advance(args[0], args[1]);
                break;
            }
            case 66: {
                // Any positive args[1] makes the actor visible; zero or a negative value hides it.
                this.engine.world.setActorVisible(args[0], args[1] > 0);
                break;
            }
            case 67: {
                this.engine.world.stopPlayer();
                break;
            }
            case 68: {
                this.engine.world.setPlayerState(args[0]);
                break;
            }
            case 69: {
                this.engine.world.moveCamera(args[0], args[1]);
                break;
            }
            case 70: {
                break;
            }
            case 71: {
                this.engine.world.startShake(args[0], args[1]);
                break;
            }
            case 72: {
                this.engine.world.playTheme(args[0]);
                break;
            }
            case 73: {
                this.engine.world.playThemeJingle(args[0]);
                break;
            }
        }
    }
    
    // Command 60 and the popup of layer 4 go to the menu screen.
    public void startTransition(final int type, final int dir) {
        this.engine.menu.startTransition(type, dir);
    }
    
    /**
     * Draws the menu's popup; the world's popup is drawn by renderLayer instead.
     */
    public void draw(final Graphics graphics) {
        this.engine.menu.drawPopup(graphics);
    }
    
    /**
     * Hands key handling to the menu's popup.
     */
    public void afterDraw() {
        this.engine.menu.handlePopupKey();
    }
    
    /**
     * Only layers 1, 2 and 4 draw anything of their own; any other value draws just the world
     * popup.
     */
    public void renderLayer(final Graphics graphics, final int layer) {
        switch (layer) {
            case 1: {
                this.engine.world.drawDialog(graphics);
                break;
            }
            case 2: {
                this.engine.world.drawTip(graphics);
                break;
            }
            case 4: {
                this.engine.overlay.draw(graphics);
                // The overlay's afterDraw runs right after its draw, within the same call.
                this.engine.overlay.afterDraw();
                break;
            }
        }
        // Runs after the switch for every layer, so the world popup is painted on top.
        this.engine.world.drawPopup(graphics);
    }
}
