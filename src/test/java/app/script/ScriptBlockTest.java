package app.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import app.MidpEnv;
import app.game.CommandHandler;
import app.resource.ImageResource;
import app.stage.GameEngine;

public class ScriptBlockTest {
    /**
     * test_script entry 0, two blocks: block 0 = [47 5] [wait 2, bit 7] [66 3,-1 (s8)] [70 300 (s16)],
     * block 1 = [47 9]; terminator byte 02.
     */
    @Test
    public void aStartedBlockRunsEveryCommandToItsEndAndStops() throws Exception {
        MidpEnv.init(240, 320);
        final StringBuffer log = new StringBuffer();
        GameEngine engine = new GameEngine(null);
        engine.overlay = new CommandHandler(engine) {
            public void dispatch(int n, int[] args) {
                log.append(n).append(':').append(args[0]).append(',').append(args[1]).append(' ');
            }
        };
        ScriptInterpreter.initStatics();
        ScriptLoader task = new ScriptLoader(engine, new ImageResource("test_script"));
        task.load(0);
        Field f = GameEngine.class.getDeclaredField("task");
        f.setAccessible(true);
        f.set(engine, task);

        engine.goTo(0, true);
        assertEquals("47:5,0 ", log.toString());
        task.step();
        task.step();
        assertEquals("47:5,0 ", log.toString());
        assertTrue(engine.busy);
        task.step();
        assertEquals("47:5,0 66:3,-1 70:300,-1 ", log.toString());
        assertFalse(engine.busy);
        task.step();
        assertEquals("47:5,0 66:3,-1 70:300,-1 ", log.toString());
    }
}
