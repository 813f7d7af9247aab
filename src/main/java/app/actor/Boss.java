/*
 * A boss actor whose per-tick behaviour is a state machine selected by its type, timed by the
 * elapsed count of its current animation. setState switches states, resets per-attack counters and
 * reloads the animation through BossLoader. update reacts at particular elapsed values by firing
 * bullets into bulletPool, opening a one-tick hurt box or moving, and it returns to state 1 when
 * an animation finishes. After the state logic, update applies velocity and repositions the body
 * box according to facing. changeHealth turns damage into the hit flash or death state.
 */
package app.actor;

import app.game.GameCanvas;

/**
 * update branches first on type (set by setType), then on state (set by setState).
 */
public final class Boss extends Actor {

  /**
   * Selects the behaviour branch in update; set through setType, which also loads stats.
   */
  private int type;
  /**
   * Horizontal distance covered in the current dash; reset by setState(13) for types 3 and 4.
   */
  private int dashDistance;
  /**
   * Bullets fired so far in a looping volley; reset for type 1 on state 13 and for type 3 on state
   * 11.
   */
  private int spawnCount;
  private boolean summonHit;

  public Boss() {
    this.setStunTimer(40);
  }

  @Override
  public final void draw(final int scrollX, final int scrollY) {
    // Facing 2 draws with transform 2, which mirrors horizontally.
    int transform = 0;
    if (this.facing == 2) {
      transform = 2;
    }
    if (this.getAnimation() != null && this.isAlive()) {
      // blink while hurt
      if (this.hurtTimer > 0 && this.hurtTimer % 2 > 0) {
        this.getAnimation().draw(this.getX() - scrollX, this.getY() - scrollY, 5, 100, transform);
      } else {
        this.getAnimation().draw(this.getX() - scrollX, this.getY() - scrollY, -1, 100, transform);
      }
    }
    // Drops are drawn whether or not the boss is alive; this loop does not skip null entries,
    // unlike launchAt.
    if (this.drops != null) {
      for (int i = 0; i < this.drops.length; ++i) {
        this.drops[i].draw(scrollX, scrollY);
      }
    }
  }

  public final void drawOverlay(final int scrollX, final int scrollY) {
    if (this.bulletPool != null) {
      this.bulletPool.render(scrollX, scrollY);
    }
  }

  public final void drawFront(final int scrollX, final int scrollY) {
    if (this.companion != null) {
      this.companion.render(scrollX, scrollY);
    }
  }

  @Override
  public final void update() {
    // The hurt box is cleared every tick, so one set by startAttack lasts only the tick it is set
    // on.
    this.clearHurtBox();
    if (this.hurtTimer > 0) {
      --this.hurtTimer;
    }
    switch (this.type) {
      case 1: {
        switch (this.state) {
          case 11:
          case 12: {
            if (this.getAnimation().isFinished()) {
              this.setState(1);
            }
            break;
          }
          // Fires bullet 31 + spawnCount at elapsed 3 and rewinds to frame 2 at elapsed 6. With
          // delay 0 the rewind sets elapsed to 2, so the next advance reaches 3 again. This
          // repeats until spawnCount passes 4, giving bullets 31 to 35, after which the animation
          // runs out.
          case 13: {
            if (this.getAnimation().isFinished()) {
              this.setState(1);
            } else if (this.getAnimation().getElapsed() > 6) {
              break;
            }
            if (this.spawnCount <= 4) {
              if (this.getAnimation().getElapsed() == 3) {
                this.fireBullet(31 + this.spawnCount);
                ++this.spawnCount;
                break;
              }
              if (this.getAnimation().getElapsed() == 6) {
                this.getAnimation().setFrame(2);
                break;
              }
            }
            break;
          }
          // Death: once the animation finishes the boss is hidden and set back to state 1.
          case 4: {
            if (this.getAnimation().isFinished()) {
              this.setVisible(false);
              this.setState(1);
            }
            break;
          }
          case 1: {
            this.tickStun();
            break;
          }
          default: {
            break;
          }
        }
        break;
      }
      case 2: {
        switch (this.state) {
          case 13: {
            if (this.getAnimation().isFinished()) {
              this.setState(1);
              break;
            }
            // Bullet 50 fires only on the tick elapsed equals 34.
            if (this.getAnimation().getElapsed() != 34) {
              break;
            }
            this.fireBullet(50);
            break;
          }
          case 4: {
            if (this.getAnimation().isFinished()) {
              this.setVisible(false);
              this.setState(1);
            }
            break;
          }
          case 11: {
            if (this.getAnimation().isFinished()) {
              this.setState(1);
              break;
            }
            if (this.getAnimation().getElapsed() != 4) {
              break;
            }
            // Six bullets, ids 41 to 46, are fired on the same tick.
            for (int i = 0; i < 6; ++i) {
              this.fireBullet(i + 41);
            }
            break;
          }
          case 12: {
            if (this.getAnimation().isFinished()) {
              this.setState(1);
              break;
            }
            // The hurt box is set at elapsed 18 and again at 19. Because update clears it each
            // tick, it stays open for two ticks.
            if (this.getAnimation().getElapsed() == 18) {
              this.startAttack();
              break;
            }
            if (this.getAnimation().getElapsed() == 19) {
              this.startAttack();
              break;
            }
            break;
          }
          case 2: {
            // At elapsed 1 the animation rewinds to frame 0, which sets elapsed back to 0. When it
            // finishes, the boss turns to the other facing and goes idle.
            if (this.getAnimation().getElapsed() == 1) {
              this.getAnimation().setFrame(0);
              break;
            }
            if (this.getAnimation().isFinished()) {
              this.setFacing(this.isFacing(1) ? 2 : 1);
              this.setState(1);
            }
            break;
          }
          case 1: {
            this.tickStun();
            break;
          }
          default: {
            break;
          }
        }
        break;
      }
      case 3: {
        switch (this.state) {
          case 13: {
            // The dash moves 15 per tick between elapsed 5 and 7, leftward when facing 1. At
            // elapsed 6 it loops back to frame 5. Once the accumulated distance passes 150 (eleven
            // moves give 165), it jumps to frame 8. dashDistance is reset by setState(13).
            if (this.getAnimation().getElapsed() < 5) {
              this.setSpeedX(0);
              break;
            }
            // Past elapsed 7 the boss stands still and sets the hurt box each tick until the
            // animation ends.
            if (this.getAnimation().getElapsed() > 7) {
              this.setSpeedX(0);
              this.startAttack();
              break;
            }
            this.setSpeedX(this.isFacing(1) ? -15 : 15);
            if (this.getAnimation().getElapsed() == 6) {
              this.getAnimation().setFrame(5);
            }
            this.dashDistance += Math.abs(this.velX);
            if (this.dashDistance > 150) {
              this.getAnimation().setFrame(8);
            }
            break;
          }
          case 4: {
            if (this.getAnimation().isFinished()) {
              this.setVisible(false);
              this.setState(1);
            }
            break;
          }
          case 12: {
            if (this.getAnimation().isFinished()) {
              this.setState(1);
              break;
            }
            // At elapsed 11 the boss fires bullet 55 and strikes on the same tick.
            if (this.getAnimation().getElapsed() == 11) {
              this.fireBullet(55);
              this.startAttack();
            }
            break;
          }
          case 11: {
            if (this.getAnimation().isFinished()) {
              this.setState(1);
            } else if (this.getAnimation().getElapsed() > 7) {
              break;
            }
            // Fires at elapsed 6 and rewinds to frame 4 at elapsed 7. With delay 0 the rewind sets
            // elapsed to 4, so 6 comes round again; spawnCount 0 to 3 gives four bullets, 51 to
            // 54.
            if (this.spawnCount <= 3) {
              if (this.getAnimation().getElapsed() == 6) {
                this.fireBullet(51 + this.spawnCount);
                ++this.spawnCount;
                break;
              }
              if (this.getAnimation().getElapsed() == 7) {
                this.getAnimation().setFrame(4);
                break;
              }
            }
            break;
          }
          case 1: {
            this.tickStun();
            break;
          }
          default: {
            break;
          }
        }
        break;
      }
      case 4: {
        switch (this.state) {
          // When the animation finishes, vertical speed stops and the boss enters state 2. Exactly
          // at elapsed 0, 17 or 23 to 25, both speeds are zero.
          case 13: {
            if (this.getAnimation().isFinished()) {
              this.setSpeedY(0);
              this.setState(2);
              break;
            }
            // Elapsed 1 to 16 moves vertically at -5; horizontal speed is left as it was.
            if (this.getAnimation().getElapsed() > 0 && this.getAnimation().getElapsed() < 17) {
              this.setSpeedY(-5);
              break;
            }
            // With delay 0, elapsed 18 to 22 adds 100. The rewind at 22 replays elapsed 19, whose
            // move reaches 120 and jumps to frame 23, which ends the dive.
            if (this.getAnimation().getElapsed() > 17 && this.getAnimation().getElapsed() < 23) {
              if (this.getAnimation().getElapsed() == 22) {
                this.getAnimation().setFrame(18);
              }
              this.setSpeedX(this.isFacing(1) ? -20 : 20);
              this.setSpeedY(15);
              this.dashDistance += Math.abs(this.velX);
              if (this.dashDistance >= 120) {
                this.getAnimation().setFrame(23);
              }
              break;
            }
            else if (this.getAnimation().getElapsed() > 25) {
              this.setSpeedY(-5);
              break;
            }
            this.setSpeedX(0);
            this.setSpeedY(0);
            break;
          }
          // Speed is +5 for elapsed below 2, -5 above 20, and zero in between.
          case 12: {
            if (this.getAnimation().isFinished()) {
              this.setState(1);
              break;
            }
            if (this.getAnimation().getElapsed() < 2) {
              this.setSpeedY(5);
              break;
            }
            if (this.getAnimation().getElapsed() > 20) {
              this.setSpeedY(-5);
              break;
            }
            this.setSpeedY(0);
            break;
          }
          // Speed is -5 below elapsed 20 and +5 above 29. The boss holds still from 20 to 29 and
          // fires bullet 62 at 24.
          case 11: {
            if (this.getAnimation().isFinished()) {
              this.setState(1);
              break;
            }
            if (this.getAnimation().getElapsed() < 20) {
              this.setSpeedY(-5);
              break;
            }
            if (this.getAnimation().getElapsed() > 29) {
              this.setSpeedY(5);
              break;
            }
            this.setSpeedY(0);
            if (this.getAnimation().getElapsed() == 24) {
              this.fireBullet(62);
            }
            break;
          }
          case 4: {
            if (this.getAnimation().isFinished()) {
              this.setVisible(false);
              this.setState(1);
            }
            break;
          }
          case 1: {
            this.tickStun();
            break;
          }
          default: {
            break;
          }
        }
        break;
      }
      default: {
        break;
      }
    }
    // Velocity is applied after the state logic, so speeds set this tick move the boss this same
    // tick.
    this.posX += this.velX;
    this.posY += this.velY;
    // The body box mirrors around posX. With boxLeft 10, boxWidth 30 and posX 100, facing 1 spans
    // 90 to 120 and facing 2 spans 80 to 110. Any other facing leaves the box unchanged.
    switch (this.facing) {
      case 1: {
        this.setBody(this.posX - this.boxLeft, this.posY - this.boxTop, this.boxWidth, this.boxHeight);
        return;
      }
      case 2: {
        this.setBody(this.posX + this.boxLeft - this.boxWidth, this.posY - this.boxTop, this.boxWidth, this.boxHeight);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Every state except 3 ends by reloading the animation through BossLoader, including re-entering
   * the current state.
   */
  public final void setState(final int state) {
    // state 3 is a hit reaction: only flash, keep the current state
    if (state == 3) {
      this.setHurtTimer(4);
      return;
    }
    this.state = state;
    switch (this.state) {
      case 1: {
        this.setSpeedY(0);
        break;
      }
      case 4: {
        this.setSpeedX(0);
        this.setSpeedY(0);
        break;
      }
      case 11: {
        // isType tests type, so the counter resets only for type 3.
        if (this.isType(3)) {
          this.spawnCount = 0;
          break;
        }
        break;
      }
      case 13: {
        if (this.isType(3)) {
          this.dashDistance = 0;
          break;
        }
        if (this.isType(4)) {
          this.dashDistance = 0;
          break;
        }
        if (this.isType(1)) {
          this.spawnCount = 0;
          break;
        }
        break;
      }
    }
    BossLoader.loadAnimation(this);
  }

  /**
   * Each bullet moves horizontally at its speed, positive when facing 2, and vertically at
   * its lift.
   */
  public final void fireBullet(final int bulletId) {
    this.initGroup();
    final Bullet bullet = BulletFactory.createBullet(bulletId);
    bullet.setFacing(this.facing);
    bullet.placeAt(this.posX, this.posY);
    bullet.setSpeedX(bullet.isFacing(2) ? bullet.getSpeed() : (-bullet.getSpeed()));
    bullet.setSpeedY(bullet.getLift());
    this.bulletPool.add(bullet);
  }

  public final void launchAt(final int x, final int y) {
    // Nothing happens without a drops array; null entries are skipped.
    if (this.drops == null) {
      return;
    }
    for (int i = 0; i < this.drops.length; ++i) {
      if (this.drops[i] != null) {
        this.drops[i].setPosition(x, y);
        // One random value sets both speeds: 123 gives vx -10 + 3 = -7 and vy -(15 + 3) = -18.
        final int random = GameCanvas.randomSmall(999);
        // For non-negative random values, vx falls in -10..9 and vy in -24..-15. Drops start
        // airborne but visible.
        this.drops[i].setSpeedX(-10 + random % 20);
        this.drops[i].setSpeedY(-(15 + random % 10));
        this.drops[i].setLanded(false);
        this.drops[i].setVisible(true);
      }
    }
  }

  /**
   * Places the hurt box on the facing side, mirrored the same way as the body box in update. Any
   * facing other than 1 or 2 sets no box.
   */
  private void startAttack() {
    switch (this.facing) {
      case 1: {
        this.setHurtBox(this.posX - this.attackOffX, this.posY - this.attackOffY, this.attackW, this.attackH);
        return;
      }
      case 2: {
        this.setHurtBox(this.posX + this.attackOffX - this.attackW, this.posY - this.attackOffY, this.attackW, this.attackH);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * A positive amount only heals. Zero or negative triggers the hit flash, or death once health is
   * at or below 0; health 5 with amount -5 reaches 0 and enters state 4.
   */
  public final void changeHealth(final int amount) {
    this.health += amount;
    if (amount <= 0) {
      if (this.health <= 0) {
        this.setState(4);
        return;
      }
      this.setState(3);
    }
  }

  /**
   * Compares type, not state.
   */
  public final boolean isType(final int type) {
    return this.type == type;
  }

  public final int getType() {
    return this.type;
  }

  public final void setType(final int type) {
    this.type = type;
    // Changing the type reloads the boss data.
    BossLoader.loadStats(this);
  }

  public final boolean isSummonHit() {
    return this.summonHit;
  }

  public final void setSummonHit(final boolean summonHit) {
    this.summonHit = summonHit;
  }
}
