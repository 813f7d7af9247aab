/*
 * Checks Mob rules against the kind-4 rows of ActorTables: 2 health, speed 2, a 2-frame hurt in
 * state 3, a 3-frame death in state 4, two coins with drop origin 5/15. Each test starts a fresh
 * mob patrolling (state 2) at (100, 200).
 */
package app.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MobRulesTest extends ActorRules {
    private Mob mob;

    @Before
    public void newMob() {
        mob = new Mob();
        mob.setKind(4);
        mob.setPosition(100, 200);
        mob.setState(2);
    }

    @Test
    public void patrolTurnsAtItsLimit() {
        mob.setLimit(20);
        // 11 steps of speed 2 would reach 122, so x 120 shows the mob stops at its 20 px limit and
        // turns to facing 1.
        for (int i = 0; i < 11; i++) {
            mob.setSpeedX(mob.getSpeed());
            mob.update();
        }
        assertEquals(120, mob.getX());
        assertTrue(mob.isFacing(1));
    }

    @Test
    public void hitRecoversThenSecondHitKillsAndDropsCoins() {
        // Losing 1 of 2 health enters the hurt state; two ticks finish its 2 frames and an update
        // returns it to patrol.
        mob.changeHealth(-1);
        assertEquals(3, mob.getState());
        ActorTables.tick(mob);
        ActorTables.tick(mob);
        mob.update();
        assertEquals(2, mob.getState());
        mob.changeHealth(-1);
        assertEquals(4, mob.getState());
        for (int i = 0; i < 3; i++) {
            ActorTables.tick(mob);
        }
        mob.update();
        assertFalse(mob.isAlive());
        Drop coin = mob.getDrops()[1];
        assertTrue(coin.isAlive());
        assertFalse(coin.isLanded());
        // The coin starts at the mob's position plus the drop origin: x 100 + 5 = 105, y 200 - 15
        // = 185, thrown up at speed -20.
        assertEquals(105, coin.getX());
        assertEquals(185, coin.getY());
        assertEquals(-20, coin.getSpeedY());
    }

    @Test
    public void deadMobCountsDownItsCorpseTimeThenRespawns() {
        mob.changeHealth(-2);
        for (int i = 0; i < 3; i++) {
            ActorTables.tick(mob);
        }
        mob.update();
        // 300 updates run the corpse time down to 0; respawn then restores the full 2 health.
        for (int i = 0; i < 300; i++) {
            mob.update();
        }
        assertEquals(0, mob.getCorpseTime());
        mob.respawn();
        assertTrue(mob.isAlive());
        assertEquals(2, mob.getHealth());
    }
}
