/*
 * Runs the player sprite each tick. update() moves it by its velocity plus a one-tick push, turns
 * the pending slash, thrust and dash flags into states, and steps the animation for the current
 * state. setState() loads the animation for formId and the state, then sets that state's speeds,
 * timers and flags. Damage goes through takeHit(), which asks blocksHit() first and then changes
 * health, power and state. addExperience() raises powerLevel, which initGroup() and getShotDelay()
 * read to choose bullets and the stun time. update() drops the companion once its animation ends.
 */
package app.actor;

import app.screen.MenuScreen;

/**
 * Player-controlled sprite. Pending slash, thrust and dash flags are turned into states 43, 44 and
 * 45 by update(). Power level 0..5 picks the bullet type, the bullet count and the stun delay
 * taken from SHOT_DELAYS.
 */
public final class Player extends Actor
{
    /**
     * getShotDelayIndex reorders these by level, so levels 0..5 read 30, 19, 26, 17, 22 and 15 in
     * that order.
     */
    private static final byte[] SHOT_DELAYS =
    {
        30,
        26,
        22,
        19,
        17,
        15
    };

    /**
     * Passed with the state to AnimationLoader, so the same state can show a different animation
     * in another form.
     */
    private int formId;
    private int skillSet;
    private boolean airborne;
    private boolean bouncePending;
    private boolean doubleJumped;
    private boolean airDashed;
    /**
     * Countdown shared by states 5 and 8, which reset it on entry. It is exposed as getGaugeValue.
     */
    private int holdTimer;
    private boolean thrusting;
    private boolean slashing;
    private int power;
    private int[] itemCounts;
    private int[] switches;
    private boolean awayFromSpot;
    /**
     * The state that was left when state 29 was entered. isUsingSkill reads it.
     */
    private int prevState;
    /**
     * Added to this tick's move and cleared near the end of update(). It is not cleared on a tick
     * where update() returns early to start state 43, 44 or 45.
     */
    private int extraVelX;
    private int extraVelY;
    private boolean dashing;
    private int experience;
    private int powerLevel;

    /**
     * Starts in animation form 1 with 4 health and full power of 100. itemCounts has 18 slots, but
     * addItem only writes indices 1..17.
     */
    public Player()
    {
        this.formId = 1;
        this.setMaxHealth(4);
        this.setHealth(this.getMaxHealth());
        this.power = 100;
        this.itemCounts = new int[18];
        this.switches = new int[5];
        // In region 1, mode 2, the player starts with 20000 of item 17.
        if (MenuScreen.gameRegion == 1 && MenuScreen.gameMode == 2) {
            this.addItem(17, 20000);
        }
        // Width 24, height 40, left 12, top 40. In updateBounds both facings give a body from posX
        // - 12 to posX + 12, ending at posY.
        this.setBox(24, 40, 12, 40);
    }
    
    public final void render(final int scrollX, final int scrollY) {
        final int hflip = this.isFacing(2) ? 2 : 0;
        if (this.getAnimation() != null) {
            if (this.getHurtTimer() > 0) {
                // blink while hurt: draw on odd ticks, skip drawing on even ticks up to 17
                if (this.getHurtTimer() % 2 != 0) {
                    this.getAnimation().draw(this.getX() - scrollX, this.getY() - scrollY, -1, 100, hflip);
                    return;
                }
                // hurtTimer starts at 20 in state 17, so ticks 20, 19, 18 and 17 all draw. The
                // first hidden tick is 16, and from then on even ticks are hidden.
                if (this.getHurtTimer() <= 17) {
                    this.getAnimation().advance();
                    return;
                }
            }
            this.getAnimation().draw(this.getX() - scrollX, this.getY() - scrollY, -1, 100, hflip);
        }
    }
    
    /**
     * Draws the bullets that initGroup added to bulletPool.
     */
    public final void drawOverlay(final int scrollX, final int scrollY) {
        if (this.bulletPool != null) {
            this.bulletPool.render(scrollX, scrollY);
        }
    }
    
    /**
     * Draws every companion except type 4, which only drawHudEffect draws. A type 5 companion is
     * pinned to the player's position before it is drawn.
     */
    public final void drawFront(final int scrollX, final int scrollY) {
        if (this.companion != null) {
            if (this.companion.isType(4)) {
                return;
            }
            if (this.companion.isType(5)) {
                this.companion.setPosition(this.getX(), this.getY());
            }
            this.companion.render(scrollX, scrollY);
        }
    }
    
    /**
     * The counterpart of drawFront: it draws only a type 4 companion.
     */
    public final void drawHudEffect(final int scrollX, final int scrollY) {
        if (this.companion == null) {
            return;
        }
        if (!this.companion.isType(4)) {
            return;
        }
        this.companion.render(scrollX, scrollY);
    }
    
    public final void update() {
        this.tickStun();
        // The body box is built from the position before this tick's move, so it trails the sprite
        // by one tick of movement.
        this.updateBounds();
        this.posX += this.velX + this.extraVelX;
        this.posY += this.velY + this.extraVelY;
        // render reads this countdown for blinking, and blocksHit reads it to refuse hits.
        if (this.hurtTimer > 0) {
            this.hurtTimer--;
        }
        // The pending flags are checked in the order slash, thrust, dash, and only while landed.
        // In state 18 the flag is dropped instead. Otherwise the matching state starts and the
        // rest of this tick is skipped.
        if(!this.slashing) {
        	if(!this.thrusting) {
        		if(this.dashing && this.isLanded()) {
        			if(!this.hasState(18)) {
        				this.setState(45);
        				return;
        			}
        			this.dashing = false;
        		}
        	}else {
        		if(this.isLanded()) {
        			if(!this.hasState(18)) {
        				this.setState(44);
        				return;
        			}
        			this.thrusting = false;
        		}
        	}
        }else{
        	if(this.isLanded()) {
        		if(!this.hasState(18)) {
        			this.setState(43);
        			return;
        		}
        		this.slashing = false;
        	}
        }
        switch (this.getState()) {
            // When elapsed reaches 2, frame 1 is set again, so this jump animation keeps cycling
            // and this case never leaves state 3.
            case 3: {
                if (this.getAnimation().getElapsed() == 0) {
                    if (this.velY == 0) {
                        this.getAnimation().setFrame(1);
                        break;
                    }
                    // While rising at the first elapsed frame, this tick's move is undone and
                    // the airborne flag is cleared.
                    if (this.velY < 0) {
                        this.posX -= this.velX + this.extraVelX;
                        this.posY -= this.velY + this.extraVelY;
                        this.airborne = false;
                    }
                    break;
                }
                if (this.getAnimation().getElapsed() == 2) {
                    this.getAnimation().setFrame(1);
                    break;
                }
                break;
            }
            // This state is entered through setState(4), which marks doubleJumped. At elapsed 2 it
            // undoes this tick's move, in the same way that state 3 does while rising.
            case 4: {
                if (this.getAnimation().getElapsed() == 1) {
                    this.getAnimation().setFrame(0);
                    break;
                }
                if (this.getAnimation().getElapsed() == 2) {
                    this.posX -= this.velX + this.extraVelX;
                    this.posY -= this.velY + this.extraVelY;
                    this.airborne = false;
                    break;
                }
                if (this.getAnimation().getElapsed() == 4) {
                    this.getAnimation().setFrame(3);
                    break;
                }
                break;
            }
            case 5: {
                // holdTimer starts at 70 and loses 2 per tick, so state 5 lasts 35 ticks before
                // it falls back to state 3.
                this.holdTimer -= 2;
                if (this.holdTimer <= 0) {
                    this.holdTimer = 0;
                    this.setState(3);
                    this.getAnimation().setFrame(1);
                    break;
                }
                break;
            }
            case 8: {
                // holdTimer starts at 50 and counts down only while elapsed is 2..5. While it
                // lasts, elapsed 6 loops the animation back to frame 1.
                if (this.getAnimation().getElapsed() > 1 && this.getAnimation().getElapsed() < 6) {
                    this.holdTimer -= 2;
                    if (this.holdTimer <= 0) {
                        this.holdTimer = 0;
                        this.getAnimation().setFrame(4);
                    }
                    break;
                }
                if (this.getAnimation().getElapsed() == 6) {
                    this.getAnimation().setFrame(1);
                    break;
                }
                if (this.getAnimation().isFinished()) {
                    this.setState(1);
                    break;
                }
                break;
            }
            // Closing state after states 22 and 24..28. It returns to state 1 once its animation
            // finishes.
            case 29: {
                if (this.getAnimation().getElapsed() == 6) {
                    this.getAnimation().setFrame(1);
                    break;
                }
                if (this.getAnimation().isFinished()) {
                    this.setState(1);
                    break;
                }
                break;
            }
            // Nothing in this case leaves state 21. Setting frame 15 at elapsed 16 keeps the
            // animation near its end.
            case 21: {
                if (this.getAnimation().getElapsed() == 16) {
                    this.getAnimation().setFrame(15);
                    break;
                }
                break;
            }
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28: {
                // Going through setState(29) records this state in prevState. For example, after
                // state 25, isUsingSkill(25) stays true during state 29.
                if (this.getAnimation().isFinished()) {
                    this.setState(29);
                    break;
                }
                break;
            }
            case 31:
            case 32:
            case 33: {
                // These are the shot states that setState maps from 15, and 34..36 are mapped from
                // 37. At elapsed 0 initGroup fires the bullets.
                if (this.getAnimation().getElapsed() == 0) {
                    this.initGroup();
                    break;
                }
                break;
            }
            case 34:
            case 35:
            case 36: {
                if (this.getAnimation().getElapsed() == 0) {
                    this.initGroup();
                    break;
                }
                break;
            }
            case 42: {
                // When finished, the player is raised by 50 and launched with speed -30 into the
                // jump state at frame 1.
                if (this.getAnimation().isFinished()) {
                    this.setY(this.getY() - 50);
                    this.setSpeedY(-30);
                    this.setState(3);
                    this.getAnimation().setFrame(1);
                    break;
                }
                break;
            }
            case 43: {
                if (this.getAnimation().isFinished()) {
                    this.setState(1);
                    break;
                }
                if (this.getAnimation().getElapsed() == 8) {
                    // A positive amount heals. For example, health 3 of max 4 becomes 5, and
                    // takeHit caps it back to 4.
                    this.takeHit(2, false);
                    break;
                }
                break;
            }
            case 44: {
                if (this.getAnimation().isFinished()) {
                    this.setState(1);
                    break;
                }
                if (this.getAnimation().getElapsed() == 8) {
                    // For example, max health 4 becomes 6 and health is refilled to 6. Repeated
                    // use stops at 10.
                    this.maxHealth += 2;
                    if (this.getMaxHealth() > 10) {
                        this.setMaxHealth(10);
                    }
                    this.setHealth(this.getMaxHealth());
                    break;
                }
                break;
            }
            case 45: {
                if (this.getAnimation().isFinished()) {
                    this.setState(1);
                    break;
                }
                break;
            }
        }
        this.extraVelX = 0;
        this.extraVelY = 0;
        if (this.companion != null && this.companion.getAnimation().isFinished()) {
            this.companion = null;
        }
    }
    
    /**
     * Speed is only zeroed while landed, so the player keeps moving while in the air.
     */
    public final void stopMovement() {
        if (!this.isLanded()) {
            return;
        }
        this.setSpeedX(0);
        this.setSpeedY(0);
    }
    
    public final void setState(int newState) {
        // An even hurtTimer becomes odd, so the blink phase in render shifts by one tick.
        if (this.hurtTimer > 0 && newState == 2 && this.hurtTimer % 2 == 0) 
        {
            this.hurtTimer--;
        }
        // 15 and 37 are fire requests. While locked, the request is dropped entirely, with no
        // state or animation change.
        if (newState == 15 || newState == 37) 
        {
            if (this.isLocked()) 
            {
                return;
            }
            if (newState == 15) 
            {
                // The shot state depends on the power level. For example, level 4 maps 15 to 33
                // and 37 to 36.
                newState = 31 + this.powerLevel / 2;
            }
            else 
            {
                newState = 34 + this.powerLevel / 2;
            }
            // The stun delay comes from SHOT_DELAYS. For example, level 4 gives index 3 and a 22-tick
            // stun.
            this.setStunTimer(this.getShotDelay());
        }
        else if (newState == 29) 
        {
            this.prevState = this.state;
        }
        this.state = newState;
        // The animation is loaded for the resolved state, so a request of 15 at level 4 loads
        // state 33.
        this.setAnimation(AnimationLoader.loadAnimation(this.formId, this.state));
        switch (this.state) {
            case 1: {
                this.setSpeedX(0);
                this.setSpeedY(0);
                // Returning to state 1 makes the double jump and the air dash available again.
                this.doubleJumped = false;
                this.airDashed = false;
                break;
            }
            case 3:
            case 10:
            {
                this.setLanded(false);
                this.airborne = false;
                // A ride index of -1 leaves whatever the player was riding.
                this.setRideIndex(-1);
                break;
            }
            case 4:
            {
                this.doubleJumped = true;
                this.bouncePending = false;
                // When the player is not rising, the animation starts from its first frame and
                // bouncePending is set instead.
                if (this.velY < 0) {
                    this.airborne = false;
                    this.getAnimation().setFrame(2);
                    break;
                }
                this.bouncePending = true;
                break;
            }
            case 5:
            {
                this.airDashed = true;
                // At 2 per tick, 70 lasts 35 ticks of update().
                this.holdTimer = 70;
                break;
            }
            case 8:
            {
                this.holdTimer = 50;
                break;
            }
            case 12:
            {
                this.setClimbing(true);
                break;
            }
            // With no break, this case also runs the knockback of state 18. Only state 17 sets
            // hurtTimer.
            case 17: {
                this.hurtTimer = 20;
            }
            case 18:
            {
                this.setLanded(false);
                final int knockback = 6;
                int speedX;
                // The push is opposite to the facing: facing 2 gives speed -6, any other facing
                // +6, and both give an upward speed of -4.
                if (this.isFacing(2)) {
                    speedX = -knockback;
                }
                else {
                    speedX = knockback;
                }
                this.setSpeedX(speedX);
                this.setSpeedY(-4);
                break;
            }
            case 31:
            case 32:
            case 33: {
                this.setSpeedX(0);
                this.setSpeedY(0);
                break;
            }
            case 42: {
                this.setSpeedX(0);
                this.setSpeedY(0);
                break;
            }
            case 43:
            {
                this.setSpeedX(0);
                this.setSpeedY(0);
                // Clearing the flag here stops update() from starting state 43 again on the next
                // landed tick.
                this.slashing = false;
                break;
            }
            case 44:
            {
                this.setSpeedX(0);
                this.setSpeedY(0);
                this.thrusting = false;
                break;
            }
            case 45:
            {
                this.setSpeedX(0);
                this.setSpeedY(0);
                this.dashing = false;
            }
        }
    }
    
    @Override
    public final void initGroup() {
        // Called first so that bulletPool exists before bullets are added.
        super.initGroup();
        // Odd levels fire two bullets and even levels fire one. Levels 0..1 use bullet type 1,
        // 2..3 type 2 and 4..5 type 3. For example, level 3 fires two type 2 bullets.
        final Bullet[] array = new Bullet[this.powerLevel % 2 + 1];
        for (int i = 0; i < array.length; ++i) {
            if (this.powerLevel < 2) {
                array[i] = BulletFactory.createBullet(1);
            }
            else if (this.powerLevel < 4) {
                array[i] = BulletFactory.createBullet(2);
            }
            else {
                array[i] = BulletFactory.createBullet(3);
            }
            array[i].setFacing(this.facing);
            if (array.length > 1) {
                // With two bullets, the even-indexed one starts 5 ahead on x and 5 up, and the odd
                // one starts 2 down, so the pair does not overlap.
                if (i % 2 == 0) {
                    array[i].placeAt(this.posX + 5, this.posY - 5);
                }else{
                    array[i].placeAt(this.posX, this.posY + 2);
                }
            }else{
                array[i].placeAt(this.posX, this.posY);
            }
            // Bullets facing 2 move by +speed per tick and all others by -speed.
            array[i].setSpeedX(array[i].isFacing(2) ? array[i].getSpeed() : -array[i].getSpeed());
            this.bulletPool.add(array[i]);
        }
    }
    
    /**
     * Facing values other than 1 and 2 leave the body as it was.
     */
    public final void updateBounds() {
        switch (this.facing) {
            case 1: {
                this.setBody(this.posX - this.boxLeft, this.posY - this.boxTop, this.boxWidth, this.boxHeight);
                break;
            }
            case 2: {
                this.setBody(this.posX + this.boxLeft - this.boxWidth, this.posY - this.boxTop, this.boxWidth, this.boxHeight);
                break;
            }
        }
    }
    
    /**
     * Uses the takeHit sign rule, negative for damage, and the hit is never piercing.
     */
    public final void changeHealth(final int damage) {
        this.takeHit(damage, false);
    }
    
    /**
     * piercing matters only in state 8. Outside it, blocksHit ignores the flag.
     */
    public final void takeHit(final int amount, final boolean piercing) {
        // A negative amount is damage. Only damage can be blocked by blocksHit.
        if (amount < 0 && this.blocksHit(piercing)) {
            return;
        }
        // Health changes in every case except region 1 outside mode 1. Power and state changes
        // below still apply there.
        if (MenuScreen.gameRegion != 1 || MenuScreen.gameMode == 1) {
            this.health += amount;
        }
        // Damage adds 5 power. Health at or below 0 leads to knockback state 18, and any other hit
        // leads to hurt state 17.
        if (amount < 0) {
            this.addPower(5);
            if (this.health <= 0) {
                this.setState(18);
                return;
            }
            this.setState(17);
            return;
        }
        // Only healing reaches here, and it is capped at max health. For example, max 4 and health
        // 3 + 2 give 4.
        if (this.getHealth() > this.getMaxHealth()) {
            this.setHealth(this.getMaxHealth());
        }
    }
    
    /**
     * Keeps power within 0..100.
     */
    public final void addPower(final int amount) {
        this.power += amount;
        if (this.power > 100) {
            this.power = 100;
            return;
        }
        if (this.power < 0) {
            this.power = 0;
        }
    }
    
    /**
     * The argument is not used. Each call adds 3 experience, so one level takes 34 calls (102
     * experience), and the excess is dropped when experience resets to 0.
     */
    public final void addExperience(final int amount) {
        if (this.powerLevel < 5 || this.experience < 100) {
            this.experience += 3;
            if (this.experience >= 100) {
                this.powerLevel++;
                if (this.powerLevel >= 5) {
                    // At level 5 experience is pinned at 100, which makes any further calls do
                    // nothing.
                    this.powerLevel = 5;
                    this.experience = 100;
                }
                else {
                    this.experience = 0;
                }
                // Every level-up, including the last one, sets dashing, so the next landed update
                // enters state 45.
                this.dashing = true;
            }
        }
    }
    
    public final void setExtraVelX(final int extraVelX) {
        this.extraVelX = extraVelX;
    }
    
    public final void setExtraVelY(final int extraVelY) {
        this.extraVelY = extraVelY;
    }
    
    public final void addItem(final int index, final int count) {
        if (this.itemCounts == null) {
            return;
        }
        // Index 0 and anything above 17 are ignored.
        if (index <= 0 || index > 17) {
            return;
        }
        this.itemCounts[index] += count;
    }
    
    public final boolean blocksHit(final boolean piercing) {
        // In state 8, only non-piercing hits at elapsed 2..7 are refused, and hurtTimer gives no
        // protection.
        if (this.hasState(8)) {
            if (this.getAnimation().getElapsed() > 1 && this.getAnimation().getElapsed() < 8 && !piercing) {
                return true;
            }
        }else {
            // Outside state 8, any hit is refused during hurt blinking or in states 21..29,
            // piercing or not.
            if (this.getHurtTimer() > 0) {
                return true;
            }
            if (this.isInAir()) {
                return true;
            }
        }
        return false;
    }
    
    public final void toggleSkillSet() {
        // Alternates between 0 and 1.
        this.skillSet++;
        this.skillSet %= 2;
    }
    
    public final int getShotDelay() {
        // Indices 1..6 are valid only for powerLevel 0..5, and setPowerLevel stores its argument
        // as given.
        return Player.SHOT_DELAYS[this.getShotDelayIndex() - 1];
    }
    
    // 1-based index into SHOT_DELAYS derived from the power level
    public final int getShotDelayIndex() {
        final int half = this.powerLevel / 2;
        int base = 0;
        // Even levels map to 1..3 and odd levels to 4..6. For example, level 3 gives 1 + 4 = 5,
        // which is SHOT_DELAYS[4] = 17.
        if (this.powerLevel % 2 > 0) {
            base = 4;
        }else{
            base = 1;
        }
        return half + base;
    }
    
    public final void setEffectScale(final int yScale, final int xScale) {
        // Needs a companion to be set. The values are the arc scales used when type 4 is drawn.
        this.companion.setYScale(yScale);
        this.companion.setXScale(xScale);
    }
    
    public final boolean isAirborne() {
        return this.airborne;
    }
    
    public final void setAirborne(final boolean airborne) {
        this.airborne = airborne;
    }
    
    public final boolean isBouncePending() {
        return this.bouncePending;
    }
    
    public final void setBouncePending(final boolean bouncePending) {
        this.bouncePending = bouncePending;
    }
    
    public final boolean hasDoubleJumped() {
        return this.doubleJumped;
    }
    
    public final boolean hasAirDashed() {
        return this.airDashed;
    }
    
    public final int getGaugeValue() {
        // While counting down, this runs 70..0 in state 5 and 50..0 in state 8.
        return this.holdTimer;
    }
    
    public final int getExperience() {
        return this.experience;
    }
    
    public final void setExperience(final int experience) {
        this.experience = experience;
    }
    
    public final int getPowerLevel() {
        return this.powerLevel;
    }
    
    public final void setPowerLevel(final int powerLevel) {
        this.powerLevel = powerLevel;
    }
    
    public final void setPower(final int power) {
        this.power = power;
    }
    
    public final boolean isSlashing() {
        return this.slashing;
    }
    
    public final void setSlashing(final boolean slashing) {
        this.slashing = slashing;
    }
    
    public final boolean isThrusting() {
        return this.thrusting;
    }
    
    public final void setThrusting(final boolean thrusting) {
        this.thrusting = thrusting;
    }
    
    public final int getPower() {
        return this.power;
    }
    
    public final int[] getItemCounts() {
        return this.itemCounts;
    }
    
    public final int[] getSwitches() {
        return this.switches;
    }
    
    public final int getSkillSet() {
        return this.skillSet;
    }
    
    public final boolean isAwayFromSpot() {
        return this.awayFromSpot;
    }
    
    public final void setAwayFromSpot(final boolean awayFromSpot) {
        this.awayFromSpot = awayFromSpot;
    }
    
    /**
     * Ranges 1..6 while the power level stays within 0..5.
     */
    @Override
    public final int getAttack() {
        return this.powerLevel + 1;
    }
    
    public final boolean isInAir() {
        // Covers states 21..29 inclusive, the same range blocksHit refuses.
        return this.state >= 21 && this.state <= 29;
    }
    
    public final boolean isDashing() {
        return this.dashing;
    }
    
    public final boolean isSkillSet(final int set) {
        return this.skillSet == 0;
    }
    
    public final boolean isPrevState(final int state) {
        return this.prevState == state;
    }

    /**
     * True in the given skill state, and in its closing state 29 when it came from it.
     */
    public final boolean isUsingSkill(final int state) {
        return this.hasState(state) || (this.hasState(29) && this.isPrevState(state));
    }

    /**
     * The companion is already released at the end of update(); nothing is left for the end of
     * the tick.
     */
    public final void updateEffects() {
    }

    /**
     * Experience for one level, as addExperience counts it.
     */
    public final int getMaxExp() {
        return 100;
    }

    public final int getExpRemaining() {
        // For example, 63 experience leaves 37. At level 5 experience is pinned at 100, which
        // leaves 0.
        return this.getMaxExp() - this.experience;
    }

    /**
     * Shown only: one point per full heart of max health (2..5).
     */
    public final int getDefense() {
        return this.getMaxHealth() / 2;
    }
}
