/*
 * Runs GameLogic.prepareSave and then GameLogic.save on the thread that executes it.
 */
package app.game;

import app.stage.GameLogic;

public final class SaveTask implements Runnable
{
    public final void run() {
        GameLogic.prepareSave();
        GameLogic.save();
    }
}
