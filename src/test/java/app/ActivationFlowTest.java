/*
 * Writes a Cmcc-region JAD whose gateway is a local BillingServer, starts the game with it, then
 * runs two tests in name order on that one running game. The first reaches play in the first
 * chapter; the second saves, makes the slot hold the third stage, loads it and follows the offer
 * through the unpaid result back to the offer and out.
 */
package app;

import static app.GameFlowTest.answer;
import static app.GameFlowTest.await;
import static app.GameFlowTest.driver;
import static app.GameFlowTest.engine;
import static app.GameFlowTest.get;
import static app.GameFlowTest.pick;
import static app.GameFlowTest.stage;
import static app.GameFlowTest.system;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.ActivationClient;
import app.game.GameCanvas;
import app.stage.GameEngine;
import billing.BillingServer;

/** The activation offer of the Cmcc region, in the running game, against the billing stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationFlowTest {
    private static BillingServer server;

    @BeforeClass
    public static void start() throws Exception {
        // The gateway line below takes its port from getPort, so the game dials whatever port this
        // server ends up on.
        server = new BillingServer(0);
        File jad = new File("target/cmcc.jad");
        FileWriter out = new FileWriter(jad);
        // The Cmcc region turns on the activation gate of GameLogic.onFrame, and the gateway line
        // points the game's request at the local server.
        out.write("MIDlet-Name: Game\nMIDlet-Vendor: app\nMIDlet-Version: 1.0\nMIDlet-1: Game,,app.stage.STA\nGame-Mode: normal\nGame-Region: Cmcc\n"
                + "Game-Gateway: 127.0.0.1:" + server.getPort() + "\n");
        out.close();
        GameFlowTest.start(jad.getPath());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void a_firstChapterPlaysWithNoOffer() throws Exception {
        await("engine", 0);
        driver.press(53);
        pick(1);
        GameFlowTest.scene();
        stage();
        Thread.sleep(1000);
        // Still 6 a second into play: with the first stage loaded, onFrame's world check does not
        // open the offer.
        assertEquals(6, GameEngine.state);
    }

    @Test
    public void b_secondChapterOpensTheOfferAndTheUnpaidAnswerGoesBackToIt() throws Exception {
        // saved, then the slot's stage made the third (second chapter) and loaded
        system(1);
        await("scene", 14);
        driver.press(-5);
        answer(53);
        // Rewrites the saved slot so that loading it gives the third stage, which levelIndex 2
        // confirms below.
        GameCanvas.writeRecord(2, 897, 0);
        driver.press(-7);
        driver.press(-2);
        driver.press(-5);
        await("scene", 13);
        driver.press(-5);
        await("scene", 9);
        // The stage's curtain waits, then 53, the 5 key, lets play start, as GameFlowTest.stage
        // does.
        Thread.sleep(1500);
        driver.press(53);
        await("engine", 122);
        assertEquals(2, get(engine.world, "levelIndex"));
        // Taking the offer goes to 121 while the request thread runs, and to 120 once the client's
        // statusFlag is set.
        driver.press(-6);
        await("engine", 120);
        assertEquals(121, GameEngine.prevState);
        assertFalse(ActivationClient.activated);
        // After the request the server holds the order it received and the client keeps its
        // response, while activation stays off.
        assertTrue(server.lastOrder.startsWith("sender=202&"));
        assertTrue(((ActivationClient) get(engine, "client")).getResponse().endsWith("115"));
        // From the result, -6 returns to the offer, and -7 there makes the game ask to stop.
        driver.press(-6);
        await("engine", 122);
        driver.press(-7);
        assertTrue((Boolean) get(GameCanvas.class, null, "stopRequested"));
    }
}
