/*
 * Checks Player state rules against the T13 animation and bullet rows of ActorTables. Each test
 * resets the shared MenuScreen.gameRegion to 0, then builds a player idle (state 1) at (100, 200).
 * Most rules show up in what setState does with a request: switching to another state, ignoring
 * it, or setting jump, dash and bounce flags.
 */
package app.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import app.screen.MenuScreen;

public class PlayerRulesTest extends ActorRules {
    private Player player;

    @Before
    public void newPlayer() {
        // The field is static and outlives each player, so it is reset to make every test start
        // alike.
        MenuScreen.gameRegion = 0;
        player = new Player();
        player.setPosition(100, 200);
        player.setState(1);
    }

    @Test
    public void jumpLeavesTheGroundAndOneDoubleJumpIsAllowedUntilLanding() {
        // Entering the jump state 3 clears landed and allows one double jump.
        player.setLanded(true);
        player.setState(3);
        assertFalse(player.isLanded());
        assertFalse(player.hasDoubleJumped());
        // falling: the bounce is deferred (GS bounces once falling faster than 4)
        player.setSpeedY(2);
        player.setState(4);
        assertTrue(player.hasDoubleJumped());
        assertTrue(player.isBouncePending());
        // Landing back in state 1 clears the double jump again.
        player.setState(1);
        assertFalse(player.hasDoubleJumped());
    }

    @Test
    public void airDashHoversFor35TicksThenFalls() {
        player.setState(5);
        assertTrue(player.hasAirDashed());
        // 34 updates keep the hover in state 5; the 35th drops the player into the fall state 3.
        for (int i = 0; i < 34; i++) {
            player.update();
        }
        assertEquals(5, player.getState());
        player.update();
        assertEquals(3, player.getState());
    }

    @Test
    public void fireShootsOneBulletAtPowerZeroAndWaitsOutTheStun() {
        // Asking to fire (15) switches to the shot state 31.
        player.setState(15);
        assertEquals(31, player.getState());
        player.update();
        Bullet bullet = player.getBullets()[0];
        assertTrue(bullet.isType(1));
        assertEquals(12, bullet.getSpeedX());
        // Player bullet row: speed 12 and offset 10, so the shot starts at x 100 + 10 = 110.
        assertEquals(110, bullet.getX());
        assertEquals(null, player.getBullets()[1]);
        // a second shot during the stun is ignored
        player.setState(1);
        // During the stun, a second fire request is ignored and the state stays 1.
        player.setState(15);
        assertEquals(1, player.getState());
    }

    @Test
    public void oddPowerLevelFiresTwoBullets() {
        // Power level 1 is odd, and 1 % 2 + 1 = 2 bullets come out.
        player.setPowerLevel(1);
        player.setState(15);
        player.update();
        assertTrue(player.getBullets()[1].isType(1));
    }

    @Test
    public void damageHurtsThenBlinksAndTheLastHeartKills() {
        // A new player has 4 health: one hit leaves 3 and the hurt state 17, and a hit while hurt
        // costs nothing.
        player.changeHealth(-1);
        assertEquals(3, player.getHealth());
        assertEquals(17, player.getState());
        player.changeHealth(-1);
        assertEquals(3, player.getHealth());
        // A fresh player with 1 health goes straight to death (18) on its last point.
        player = new Player();
        player.setState(1);
        player.setHealth(1);
        player.changeHealth(-1);
        assertEquals(18, player.getState());
    }

    @Test
    public void guardBlocksOnlyNonPiercingHits() {
        // Two ticks get the guard animation going before the hits land.
        player.setState(8);
        ActorTables.tick(player);
        ActorTables.tick(player);
        player.takeHit(-1, false);
        assertEquals(4, player.getHealth());
        assertEquals(8, player.getState());
        player.takeHit(-1, true);
        assertEquals(3, player.getHealth());
        assertEquals(17, player.getState());
    }

    @Test
    public void hundredExperienceRaisesThePowerLevelAndQueuesTheLevelUp() {
        // 34 × 3 = 102 experience passes 100: the power level rises to 1 and experience restarts
        // at 0, without carrying the 2 over.
        for (int i = 0; i < 34; i++) {
            player.addExperience(3);
        }
        assertEquals(1, player.getPowerLevel());
        assertEquals(0, player.getExperience());
        assertTrue(player.isDashing());
    }

    @Test
    public void skillStaysInUseThroughItsClosingState() {
        // State 29 closes skill 26, so the player still counts as using skill 26 but not 27.
        player.setState(26);
        player.setState(29);
        assertTrue(player.isUsingSkill(26));
        assertFalse(player.isUsingSkill(27));
    }
}
