package app.actor;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import app.MidpEnv;

/** Base of the actor rule tests: the device, and the tables of ActorTables while a class runs. */
public abstract class ActorRules {
    @BeforeClass
    public static void env() throws Exception {
        MidpEnv.init(240, 320);
        ActorTables.load();
    }

    @AfterClass
    public static void gameTables() throws Exception {
        ActorTables.clear();
    }
}
