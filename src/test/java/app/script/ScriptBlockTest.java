/*
 * Tests the script runtime. ScriptLoader loads a pack's program and is installed by reflection as
 * the engine's task, goTo starts a block, and each task.step advances it. A CommandHandler
 * subclass logs every dispatched command as its number and first two arguments. One test walks a
 * small test pack through a wait and a block end; the other runs the game's opening block until
 * the engine is no longer busy.
 */
package app.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import app.MidpEnv;
import app.game.CommandHandler;
import app.resource.ImageResource;
import app.stage.GameEngine;

public class ScriptBlockTest {
    @Before
    public void device() throws Exception {
        MidpEnv.init(240, 320);
    }

    /**
     * test_script entry 0, two blocks: block 0 = [47 5] [wait 2, bit 7] [66 3,-1 (s8)] [70 300 (s16)],
     * block 1 = [47 9]; terminator byte 02.
     */
    @Test
    public void aStartedBlockRunsEveryCommandToItsEndAndStops() throws Exception {
        StringBuffer log = new StringBuffer();
        GameEngine engine = new GameEngine(null);
        ScriptLoader task = load(engine, new ImageResource("test_script"), log);
        // Starting block 0 runs its first command at once, before any step.
        engine.goTo(0, true);
        assertEquals("47:5,0 ", log.toString());
        // These two steps are taken up by the wait of 2, so nothing is logged and the engine stays
        // busy.
        task.step();
        task.step();
        assertEquals("47:5,0 ", log.toString());
        assertTrue(engine.busy);
        // The third step runs the rest of block 0. The signed byte -1 and the short 300 arrive
        // with sign and size intact. Reaching the block's end clears busy without running block
        // 1's command 47.
        task.step();
        assertEquals("47:5,0 66:3,-1 70:300,-1 ", log.toString());
        assertFalse(engine.busy);
        // Further steps after the end log nothing.
        task.step();
        assertEquals("47:5,0 66:3,-1 70:300,-1 ", log.toString());
    }

    /** The game's script pack: New game's block shakes twice in a loop and returns from its fade subroutine. */
    @Test
    public void theOpeningLoopsAndReturnsFromItsSubroutine() throws Exception {
        StringBuffer log = new StringBuffer();
        GameEngine engine = new GameEngine(null);
        ScriptLoader task = load(engine, new ImageResource("script", 1, 0), log);
        engine.goTo(0, true);
        // The 200-step cap keeps a script that never finishes from hanging the test.
        for (int i = 0; i < 200 && engine.busy; i++) {
            task.step();
        }
        assertFalse(engine.busy);
        String commands = log.toString();
        assertTrue(commands, commands.contains("69:300,40 71:4,4 71:4,4 55:12,10 "));
        assertTrue(commands, commands.endsWith("60:1,0 73:1,0 43:0,0 "));
    }

    /** A loader of the pack's program whose commands the log takes, as the engine's task. */
    private static ScriptLoader load(GameEngine engine, ImageResource pack, final StringBuffer log) throws Exception {
        engine.overlay = new CommandHandler(engine) {
            public void dispatch(int n, int[] args) {
                log.append(n).append(':').append(args[0]).append(',').append(args[1]).append(' ');
            }
        };
        // Interpreter statics are initialised before the pack loads, so no earlier test's state
        // carries into this program.
        ScriptInterpreter.initStatics();
        pack.load();
        ScriptLoader task = new ScriptLoader(engine, pack);
        task.load(0);
        // The engine keeps its task in a private field, so reflection sets it. Later steps then
        // run on the same loader the engine drives.
        Field f = GameEngine.class.getDeclaredField("task");
        f.setAccessible(true);
        f.set(engine, task);
        return task;
    }
}
