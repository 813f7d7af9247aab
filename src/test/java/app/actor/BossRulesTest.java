/*
 * Checks Boss and Summon rules against the rows ActorTables loads: boss type 1 has 5 health, a
 * 3-frame death and an 8-frame attack in state 13. Each test builds a fresh type-1 boss, idle at
 * (120, 300).
 */
package app.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BossRulesTest extends ActorRules {
    private Boss boss;

    @Before
    public void newBoss() {
        boss = new Boss();
        boss.setType(1);
        boss.setPosition(120, 300);
        boss.setState(1);
    }

    @Test
    public void typeOneAttack13ThrowsBullets31To35ThenIdles() {
        boss.setState(13);
        // 30 updates with drawn ticks are more than the 8-frame attack needs, so it ends and the
        // boss is idle again.
        for (int i = 0; i < 30; i++) {
            boss.update();
            ActorTables.tick(boss);
        }
        for (int k = 0; k < 5; k++) {
            assertTrue(boss.getBullets()[k].isType(31 + k));
        }
        // An empty sixth slot means exactly five bullets, of types 31 to 35.
        assertEquals(null, boss.getBullets()[5]);
        assertEquals(1, boss.getState());
    }

    @Test
    public void beatenBossHidesAndScattersItsDrops() {
        // A hit of -5 takes all 5 health and switches to the death state 4.
        boss.changeHealth(-5);
        assertEquals(4, boss.getState());
        // Three ticks play out the 3-frame death, then an update hides the boss.
        for (int i = 0; i < 3; i++) {
            ActorTables.tick(boss);
        }
        boss.update();
        assertFalse(boss.isAlive());
        boss.launchAt(120, 160);
        Drop coin = boss.getDrops()[2];
        assertTrue(coin.isAlive());
        assertFalse(coin.isLanded());
        assertTrue(coin.getSpeedY() <= -15);
    }

    @Test
    public void summonOneChargesTowardItsFacing() {
        // Built without a type or position, so one update from the start must leave it at x 20,
        // moved toward facing 2.
        Summon summon = new Summon();
        summon.setState(1);
        summon.setFacing(2);
        summon.update();
        assertEquals(20, summon.getX());
    }
}
