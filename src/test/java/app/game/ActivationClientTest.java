/*
 * Tests ActivationClient against a local BillingServer. The JAD's Game-Gateway property is pointed
 * at the server's port through reflection, then an order with sender and channel parameters is
 * sent and the test waits for the client's status flag. The server's status string decides the
 * outcome: 115 leaves the game unactivated and 1300 activates it.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import app.MidpEnv;
import app.stage.STA;
import billing.BillingServer;

public class ActivationClientTest {
    private static BillingServer server;

    @BeforeClass
    public static void env() throws Exception {
        MidpEnv.init(240, 320);
        new STA();
        // The server is built with port 0, and its real port is read back with getPort for the
        // gateway property.
        server = new BillingServer(0);
        // the Game-Gateway property of the JAD, pointing at the stand-in
        Field jad = MIDletBridge.getMicroEmulator().getClass().getDeclaredField("jad");
        // The emulator keeps the JAD in a private field, so reflection opens it to set the
        // property the client reads.
        jad.setAccessible(true);
        ((Manifest) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes()
                .putValue("Game-Gateway", "127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static ActivationClient order() throws Exception {
        ActivationClient client = new ActivationClient();
        client.clearParams();
        client.addParam("sender", "202");
        client.addParam("channelId", "1000");
        client.start2();
        // The order completes in the background. Polling every 20 ms for up to 250 tries gives the
        // client about five seconds to set statusFlag before the assertion fails.
        for (int i = 0; i < 250 && !client.statusFlag; i++) {
            Thread.sleep(20);
        }
        assertTrue(client.statusFlag);
        return client;
    }

    @Test
    public void unpaidAnswerIsNotActivated() throws Exception {
        ActivationClient client = order();
        assertFalse(ActivationClient.activated);
        assertTrue(client.getResponse().endsWith("115"));
        assertEquals("sender=202&channelId=1000", server.lastOrder);
    }

    @Test
    public void paidAnswerActivates() throws Exception {
        server.status = "1300";
        try {
            order();
            assertTrue(ActivationClient.activated);
        } finally {
            server.status = "115";
            ActivationClient.activated = false;
        }
    }
}
