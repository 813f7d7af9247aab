package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import app.MidpEnv;

public class GameCanvasSaveTest {
    @BeforeClass
    public static void env() throws Exception {
        MidpEnv.init(240, 320);
    }

    @Test
    public void savedRecordIsReadBackAfterRestart() {
        GameCanvas.loadRecord();
        // slot 1's level (descriptor 897: 1 byte at 56 + slot) and the last slot (1, index 3)
        GameCanvas.writeRecord(7, 897, 1);
        GameCanvas.writeRecord(1, 1, 3);
        GameCanvas.saveRecord();
        // changed in memory only, then the record is read again as at start-up
        GameCanvas.writeRecord(0, 897, 1);
        GameCanvas.loadRecord();
        assertEquals(7, GameCanvas.readRecord(897, 1));
        assertEquals(1, GameCanvas.readRecord(1, 3));
    }
}
