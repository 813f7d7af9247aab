/*
 * Runs an enemy as a state machine, and every setState reloads the animation from MobLoader by
 * kind and state. Each update first clears the hurt box and then steps the current state. States 1
 * and 2 tick the stun and the random turns, state 3 waits out the hurt animation, state 4 launches
 * the drops and hides the actor, and attack state 5 sets speeds and hurt boxes by kind and elapsed
 * count. Next it applies the patrol limit, moves by velocity, zeroes both speeds, re-places the
 * body by facing and updates the bullet pool.
 */
package app.actor;

import app.game.GameCanvas;

public final class Mob extends Actor {
    private int kind;
    /**
     * Offset from the actor's position at which drops appear in state 4; the x part is mirrored by
     * facing.
     */
    private int dropOffX;
    private int dropOffY;
    /**
     * Patrol distance before a forced turn. A value of 0 stops all sideways movement, because
     * update and turnAround then set the speed to 0.
     */
    private int limit;
    /**
     * Distance covered since the last turn. It is summed from absolute speeds and is reset or
     * mirrored on each turn.
     */
    private int travel;
    /**
     * Charge speed that kinds 1 and 2 set on each tick of state 5, signed by facing.
     */
    private int speed;
    private int range;
    private int cooldown;
    private int corpseTime;
    private boolean summonHit;
    /**
     * Ticks left before the next random turn check in states 1 and 2.
     */
    private int turnTimer;

    public final void draw(int cameraX, int cameraY) {
        // Facing 2 draws with flip 2; other facings draw unflipped.
        int flip = facing == 2 ? 2 : 0;
        if (getAnimation() != null && isAlive()) {
            getAnimation().draw(getX() - cameraX, getY() - cameraY, -1, 100, flip);
        }

        // Unlike the animation, the drops are drawn even while hidden.
        if (drops != null) {
            for (int i = 0; i < drops.length; ++i) {
                drops[i].draw(cameraX, cameraY);
            }
        }

    }

    public final void drawOverlay(int cameraX, int cameraY) {
        if (bulletPool != null) {
            bulletPool.render(cameraX, cameraY);
        }

    }

    public final void drawFront(int cameraX, int cameraY) {
        if (companion != null) {
            companion.render(cameraX, cameraY);
        }

    }

    public final void update() {
        // The hurt box is cleared at the start of every tick, so the attack boxes below are set
        // again on each tick they should stay active.
        clearHurtBox();
        switch(state) {
            case 1:
            case 2:
                tickStun();

                // After a reset to 30, the timer counts down for 30 ticks and the turn check runs
                // on the 31st. An odd random value turns the actor.
                if (turnTimer > 0) {
                    --turnTimer;
                } else {
                    if (GameCanvas.randomSmall(999) % 2 > 0) {
                        turnAround();
                    }

                    turnTimer = 30;
                }

                // corpseTime counts down only while hidden (dead). Death sets it to 300.
                if (!isAlive() && corpseTime > 0) {
                    --corpseTime;
                }
                break;
            case 3:
                // A hurt actor returns to state 2 once the hurt animation ends, which also loads
                // the state 2 animation.
                if (getAnimation().isFinished()) {
                    setState(2);
                }
                break;
            case 4:
                // Once the death animation ends, each drop is launched upward from the offset
                // point. With more than one drop they spread left and right alternately. The
                // actor then hides and goes back to patrol.
                if (getAnimation().isFinished()) {
                    if (drops != null) {
                        for (int i = 0; i < drops.length; i++) {
                            if (drops[i] != null) {
                                // With x 100 and dropOffX 10, facing 2 places the drops at 110 and
                                // other facings place them at 90.
                                drops[i].setPosition(getX() + (isFacing(2) ? dropOffX : -dropOffX), getY() - dropOffY);
                                // A single drop keeps its current sideways speed. With several
                                // drops, odd indices get 1 and even indices get -1.
                                if (drops.length > 1) {
                                    if (i % 2 > 0) {
                                        drops[i].setSpeedX(1);
                                    } else {
                                        drops[i].setSpeedX(-1);
                                    }
                                }
                                drops[i].setSpeedY(-20);
                                drops[i].setLanded(false);
                                drops[i].setVisible(true);
                            }
                        }
                    }

                    setVisible(false);
                    corpseTime = 300;
                    setState(2);
                }
                break;
            case 5:
                if (getAnimation().isFinished()) {
                    setState(2);
                } else {
                    // Each attack kind ties its effects to the animation's elapsed count. Kinds
                    // not listed only wait for the animation to end.
                    switch(kind) {
                        case 1:
                        case 2:
                            // For kinds 1 and 2, the speed that setState set on entry is replaced
                            // by the stored speed on every tick of the attack.
                            setSpeedX(isFacing(2) ? speed : -speed);
                            break;

                        case 5:
                            if (getAnimation().getElapsed() == 4) {
                                initGroup();
                            }
                            break;
                            
                        case 3:
                            // The box grows forward over elapsed 8, 9 and 10 and keeps full size
                            // through elapsed 20. Offset minus width stays 16 at every step, so
                            // the near edge stays 16 from posX while the far edge moves from 62 to
                            // 360.
                            if (getAnimation().getElapsed() == 8) {
                                attackOffX = 62;
                                attackOffY = 61;
                                attackW = 46;
                                attackH = 7;
                                startAttack();
                            } else if (getAnimation().getElapsed() == 9) {
                                attackOffX = 130;
                                attackOffY = 61;
                                attackW = 114;
                                attackH = 7;
                                startAttack();
                            } else if (getAnimation().getElapsed() == 10) {
                                attackOffX = 237;
                                attackOffY = 61;
                                attackW = 221;
                                attackH = 7;
                                startAttack();
                            } else if (getAnimation().getElapsed() > 10 && getAnimation().getElapsed() < 21) {
                                attackOffX = 360;
                                attackOffY = 61;
                                attackW = 344;
                                attackH = 7;
                                startAttack();
                            }
                            break;

                        case 7:
                            // Same growing pattern as kind 3, starting two ticks earlier, with
                            // offset minus width fixed at 23, from 58 - 35 to 360 - 337.
                            if (getAnimation().getElapsed() == 6) {
                                attackOffX = 58;
                                attackOffY = 50;
                                attackW = 35;
                                attackH = 7;
                                startAttack();
                            } else if (getAnimation().getElapsed() == 7) {
                                attackOffX = 138;
                                attackOffY = 50;
                                attackW = 115;
                                attackH = 7;
                                startAttack();
                            } else if (getAnimation().getElapsed() == 8) {
                                attackOffX = 241;
                                attackOffY = 50;
                                attackW = 218;
                                attackH = 7;
                                startAttack();
                            } else if (getAnimation().getElapsed() > 8 && getAnimation().getElapsed() < 19) {
                                attackOffX = 360;
                                attackOffY = 50;
                                attackW = 337;
                                attackH = 7;
                                startAttack();
                            }
                            break;
                            
                        case 8:
                            // From elapsed 10 onward, a fixed box 13 to 38 from posX and 27 high
                            // is set on each tick until the animation ends.
                            if (getAnimation().getElapsed() > 9) {
                                attackOffX = 38;
                                attackOffY = 42;
                                attackW = 25;
                                attackH = 27;
                                startAttack();
                            }
                            break;
                            
                        case 9:
                            // From elapsed 12 onward, a fixed box 18 to 49 from posX is set on
                            // each tick until the animation ends.
                            if (getAnimation().getElapsed() > 11) {
                                attackOffX = 49;
                                attackOffY = 45;
                                attackW = 31;
                                attackH = 45;
                                startAttack();
                            }
                            break;
                            
                        case 10:
                            // The growing pattern again, over elapsed 13 to 15, then held through
                            // 25, with the near edge fixed at 25 from posX.
                            if (getAnimation().getElapsed() == 13) {
                                attackOffX = 70;
                                attackOffY = 53;
                                attackW = 45;
                                attackH = 7;
                                startAttack();
                            } else if (getAnimation().getElapsed() == 14) {
                                attackOffX = 169;
                                attackOffY = 53;
                                attackW = 144;
                                attackH = 7;
                                startAttack();
                            } else if (getAnimation().getElapsed() == 15) {
                                attackOffX = 264;
                                attackOffY = 53;
                                attackW = 239;
                                attackH = 7;
                                startAttack();
                            } else if (getAnimation().getElapsed() > 15 && getAnimation().getElapsed() < 26) {
                                attackOffX = 360;
                                attackOffY = 53;
                                attackW = 335;
                                attackH = 7;
                                startAttack();
                            }
                            break;
                            
                        case 11:
                            // A 22 by 17 box steps forward over three ticks. Its far edge is 53,
                            // 68 and 92 from posX, and its top is at posY minus 43, 36 and 21.
                            if (getAnimation().getElapsed() == 4) {
                                attackOffX = 53;
                                attackOffY = 43;
                                attackW = 22;
                                attackH = 17;
                                startAttack();
                            } else if (getAnimation().getElapsed() == 5) {
                                attackOffX = 68;
                                attackOffY = 36;
                                attackW = 22;
                                attackH = 17;
                                startAttack();
                            } else if (getAnimation().getElapsed() == 6) {
                                attackOffX = 92;
                                attackOffY = 21;
                                attackW = 22;
                                attackH = 17;
                                startAttack();
                            }
                            break;
                            
                        case 12:
                            // Boxes are set on elapsed 9 and 10, and the second tick also plays
                            // effect 41 at the actor's position with its facing.
                            if (getAnimation().getElapsed() == 9) {
                                attackOffX = 60;
                                attackOffY = 51;
                                attackW = 31;
                                attackH = 31;
                                startAttack();
                            } else if (getAnimation().getElapsed() == 10) {
                                attackOffX = 69;
                                attackOffY = 43;
                                attackW = 32;
                                attackH = 32;
                                startAttack();

                                playEffectFacing(41, getX(), getY(), getFacing());
                            }
                    }
                }
                break;
        }

        // Patrol: turn around once the travelled distance exceeds the limit
        if (limit == 0) {
            // This replaces any speed the state step set, so with limit 0 even a charge does not
            // move sideways.
            setSpeedX(0);
        } else {
            travel += Math.abs(velX);
            switch(facing) {
                case 1:                    
                    if (travel > limit) {
                        // The speed passed is cut by the overshoot so that the move ends on the
                        // limit. Limit 100, travel 95 and speed -10 give travel 105 and a new
                        // speed of -5.
                        setSpeedX(velX + travel - limit);
                        setFacing(2);
                        travel = 0;
                        // Resetting turnTimer stops a random turn from firing right after a
                        // turn.
                        turnTimer = 30;
                    }
                    break;
                case 2:                    
                    if (travel > limit) {
                        // Mirror of the case above: limit 100, travel 95 and speed 10 give a new
                        // speed of 5.
                        setSpeedX(velX - (travel - limit));
                        setFacing(1);
                        travel = 0;
                        turnTimer = 30;
                    }
            }
        }

        posX += velX;
        posY += velY;
        // Both speeds are set to 0 right after the move, and state 5 sets the charge speed again
        // on each tick.
        setSpeedX(0);
        setSpeedY(0);
        switch(facing) {
            case 1:
                setBody(posX - boxLeft, posY - boxTop, boxWidth, boxHeight);
                break;
            case 2:
                setBody(posX + boxLeft - boxWidth, posY - boxTop, boxWidth, boxHeight);
        }

        if (bulletPool != null) {
            bulletPool.update();
        }

    }

    public final void turnAround() {
        if (limit == 0) {
            setSpeedX(0);
        } else {
            switch(facing) {
                case 1:
                    setFacing(2);
                    // The new leg lasts as long as the distance already covered. Limit 100 and
                    // travel 30 give travel 70, so the next turn comes after 30 more.
                    travel = limit - travel;
                    setSpeedX(-getSpeedX());
                    break;
                case 2:
                    setFacing(1);
                    travel = limit - travel;
                    setSpeedX(-getSpeedX());
            }
        }
    }

    /**
     * This only starts an attack. It is skipped while hidden (dead) or stunned, and kinds 4 and 6 never
     * attack.
     */
    public final void attackIfInRange(Actor target) {
        if (!isAlive()) {
            return;
        }

        if (isLocked()) {
            return;
        }

        if (!isKind(4) && !isKind(6)) {
            switch(facing) {
                case 1:
                    // Facing 1 attacks only a target at or left of posX within range, and facing 2
                    // only one at or right of it. With range 50 and posX 200, facing 1 accepts
                    // target x from 150 to 200.
                    if (posX >= target.getX() && posX - target.getX() <= range) {
                        // Kinds 1 and 2 hold back when within 30 of the patrol limit. Limit 100
                        // and travel 80 give a gap of 20, so no attack starts.
                        if (isKind(1)) {
                            if (Math.abs(limit - travel) < 30) {
                                break;
                            }
                        } else if (isKind(2) && Math.abs(limit - travel) < 30) {
                            break;
                        }

                        setState(5);
                    }
                    break;
                case 2:
                    if (posX <= target.getX() && target.getX() - posX <= range) {
                        if (isKind(1)) {
                            if (Math.abs(limit - travel) < 30) {
                                break;
                            }
                        } else if (isKind(2) && Math.abs(limit - travel) < 30) {
                            break;
                        }
                        setState(5);
                    }
            }
        }

    }

    /**
     * The animation is replaced on every call, so setting the same state again restarts its
     * animation.
     */
    public final void setState(int newState) {
        state = newState;
        switch(state) {
            case 5:
                if (isKind(1)) {
                    // Facing 1 charges with -10 and facing 2 with 10. These values hold until
                    // update replaces them with the stored speed.
                    setSpeedX(isFacing(1) ? -10 : 10);
                } else if (isKind(2)) {
                    setSpeedX(isFacing(1) ? -10 : 10);
                }

                setStunTimer(cooldown);
                break;
            case 1:
                // Entering state 1 or 2 restarts the random turn timer at 30.
                turnTimer = 30;
                break;
            case 2:
                setSpeedX(0);
                turnTimer = 30;
        }

        // The current kind is read here, so a later setKind does not change an animation that is
        // already loaded.
        setAnimation(MobLoader.loadAnimation(kind, newState));
    }

    /**
     * Only kind 5 adds anything. It adds a kind 12 bullet at its own position, moving by the
     * bullet's speed in the facing direction.
     */
    public final void initGroup() {
        super.initGroup();
        switch(kind) {
            case 5:
                Bullet bullet = BulletFactory.createBullet(12);
                bullet.setFacing(facing);
                bullet.placeAt(posX, posY);
                bullet.setSpeedX(bullet.isFacing(2) ? bullet.getSpeed() : -bullet.getSpeed());
                bulletPool.add(bullet);
            default:
        }
    }

    /**
     * Only visibility and health are restored. State, position, facing and corpseTime keep their
     * values.
     */
    public final void respawn() {
        setVisible(true);
        setHealth(getMaxHealth());
    }

    /**
     * attackOffX is the far edge of the box measured from posX. The width extends back toward the
     * actor.
     */
    private void startAttack() {
        // With posX 100, attackOffX 62 and attackW 46, facing 1 spans 38 to 84 and facing 2 spans
        // 116 to 162, mirror images about posX.
        switch(facing) {
            case 1:
                setHurtBox(posX - attackOffX, posY - attackOffY, attackW, attackH);
                break;
            case 2:
                setHurtBox(posX + attackOffX - attackW, posY - attackOffY, attackW, attackH);
        }

    }

    public final void changeHealth(int amount) {
        health += amount;
        // Any amount of 0 or less also changes the state. With health 5, an amount of -2 leaves 3
        // and enters hurt state 3, and -5 leaves 0 and enters death state 4. Positive amounts only
        // add, with no upper cap here.
        if (amount <= 0) {
            if (health <= 0) {
                setState(4);
            } else {
                setState(3);
            }
        }

    }

    public final boolean isKind(int value) {
        if (kind == value) {
            return true;
        } else {
            return false;
        }
    }

    public final int getKind() {
        return kind;
    }

    public final void setKind(int kind) {
        // kind is stored before MobLoader.loadStats runs on this actor.
        this.kind = kind;
        MobLoader.loadStats(this);
        // Attack power is forced to 1 after loading, whatever the loaded stats set.
        setAttackPower(1);
    }

    public final void setLimit(int limit) {
        this.limit = limit;
    }

    public final int getSpeed() {
        return speed;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    public final void setRange(int range) {
        this.range = range;
    }

    public final void setCooldown(int cooldown) {
        this.cooldown = cooldown;
    }

    public final boolean isSummonHit() {
        return summonHit;
    }

    public final void setSummonHit(boolean summonHit) {
        this.summonHit = summonHit;
    }

    public final int getCorpseTime() {
        return corpseTime;
    }

    public final void setDropOffX(int dropOffX) {
        this.dropOffX = dropOffX;
    }

    public final void setDropOffY(int dropOffY) {
        this.dropOffY = dropOffY;
    }
}
