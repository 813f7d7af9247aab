/*
 * Tests four actor rules: a player's bullet striking a mob, a boss bullet expiring when its
 * animation ends, a broken crate vanishing, and a platform turning at the end of its travel. Each
 * test builds actors directly, advances them with update or ActorTables.tick, and checks the
 * resulting state.
 */
package app.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShotAndPickupRulesTest extends ActorRules {

    @Test
    public void bulletThatHitsIsRemovedAndSparksOnTheTarget() {
        Player player = new Player();
        player.setPosition(100, 200);
        player.setState(15);
        player.update();
        Mob mob = new Mob();
        mob.setKind(4);
        mob.setPosition(110, 180);
        mob.update();
        // The player's update fills bullet slot 0, which is moved once before bulletsHit checks it
        // against the mob. A hit empties the slot to null but leaves the mob not removable.
        player.getBullets()[0].update();
        assertTrue(player.bulletsHit(mob));
        assertEquals(null, player.getBullets()[0]);
        assertFalse(mob.isRemovable());
    }

    @Test
    public void landedBossBulletIsRemovedWhenItsAnimationEnds() {
        Boss boss = new Boss();
        boss.fireBullet(31);
        BulletFactory.transform(boss.getBullets()[0], 99);
        // Two ticks after the transform run the bullet's animation to its end, so the pool's next
        // update drops it from slot 0.
        ActorTables.tick(boss.getBullets()[0]);
        ActorTables.tick(boss.getBullets()[0]);
        boss.bulletPool.update();
        assertEquals(null, boss.getBullets()[0]);
    }

    @Test
    public void brokenCrateDisappearsAfterItsAnimation() {
        Pickup crate = new Pickup();
        crate.setKind(7);
        crate.getAnimation().setFrame(2);
        ActorTables.tick(crate);
        crate.update();
        assertFalse(crate.isAlive());
    }

    @Test
    public void movingPlatformTurnsAtTheEndOfItsRange() {
        Pickup platform = new Pickup();
        platform.setValue(2030);
        platform.setKind(15);
        for (int i = 0; i < 16; i++) {
            platform.update();
        }
        assertEquals(30, platform.getX());
        assertTrue(platform.isFacing(1));
    }
}
