package app.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.MidpEnv;

public class BossRulesTest {
    private Character boss;

    @BeforeClass
    public static void env() throws Exception {
        MidpEnv.init(240, 320);
        ActorTables.load();
    }

    @Before
    public void newBoss() {
        boss = new Character();
        boss.setState(1);
        boss.setPosition(120, 300);
        boss.setAnimation(1);
    }

    @Test
    public void typeOneAttack13ThrowsBullets31To35ThenIdles() {
        boss.setAnimation(13);
        for (int i = 0; i < 30; i++) {
            boss.update();
            ActorTables.tick(boss);
        }
        for (int k = 0; k < 5; k++) {
            assertTrue(boss.getChildren()[k].isKind(31 + k));
        }
        assertEquals(null, boss.getChildren()[5]);
        assertEquals(1, boss.getState());
    }

    @Test
    public void beatenBossHidesAndScattersItsDrops() {
        boss.damage(-5);
        assertEquals(4, boss.getState());
        for (int i = 0; i < 3; i++) {
            ActorTables.tick(boss);
        }
        boss.update();
        assertFalse(boss.isVisible());
        boss.scatterParts(120, 160);
        Projectile coin = boss.getFrames()[2];
        assertTrue(coin.isVisible());
        assertFalse(coin.isActive());
        assertTrue(coin.getVelY() <= -15);
    }

    @Test
    public void summonOneChargesTowardItsFacing() {
        Enemy summon = new Enemy();
        summon.setState(1);
        summon.setFacing(2);
        summon.update();
        assertEquals(20, summon.getPosX());
    }
}
