/*
 * Holds the state shared by game sprites: position, velocity, facing, health, stun and hurt
 * counters, a body box and a hurt box for overlap tests, a bullet pool made on demand, drops and a
 * single companion effect. update and draw do nothing here; Boss and Drop override update to move
 * by the velocity and then rebuild the body box from posX, posY and the box template fields.
 * intersects and intersectsAttack compare whatever boxes were last stored, so they only reflect
 * the current position after update has run that tick.
 */
package app.actor;

/**
 * Base sprite with position, velocity, a body box and a hurt box, an animation, a bullet pool and
 * an optional companion. Facing 1 and 2 are the two horizontal directions.
 */
public class Actor
{
    /**
     * posX and posY are the anchor point that the body and hurt boxes are placed from.
     */
    protected int posX;
    protected int posY;
    protected int velX;
    protected int velY;
    protected int facing;
    /**
     * Written only by setSpeedX, so it stays 0 until the first nonzero horizontal velocity is set.
     */
    private int moveDir;
    protected int state;
    private Animation animation;
    /**
     * A template, not a world box: width, height and offsets from the anchor. For example, Boss
     * with posX 100, boxLeft 20 and boxWidth 30 gets body x 80..110 when facing 1 and 90..120 when
     * facing 2.
     */
    public int boxWidth;
    public int boxHeight;
    public int boxLeft;
    public int boxTop;
    
    /**
     * Template for the hurt box, which Boss.startAttack converts to world coordinates in the same
     * way as the body box.
     */
    public int attackW;
    public int attackH;
    public int attackOffX;
    public int attackOffY;
    /**
     * World coordinates of the body, read by both overlap tests and written only through setBody.
     */
    private int bodyX;
    private int bodyY;
    private int bodyW;
    private int bodyH;
    /**
     * A width or height of 0 or less means no hurt box, so intersectsAttack returns false.
     */
    private int hurtX;
    private int hurtY;
    private int hurtW;
    private int hurtH;
    
    private short spawnOffX;
    private short spawnOffY;
    /**
     * isAlive returns this flag, so a hidden sprite also counts as not alive.
     */
    private boolean visible;
    private boolean landed;
    private boolean riding;
    /**
     * Boss counts this down by one on each update and draws with the blink variant on odd values.
     */
    protected int hurtTimer;
    /**
     * Starts at 0 while riding is false, so the index means nothing until setRideIndex starts a
     * ride.
     */
    private int rideIndex;
    private boolean climbing;
    private int stunTimer;
    protected int health;
    protected int maxHealth;
    private int attack;
    /**
     * Null until initGroup runs; while null, getBullets returns null, bulletsHit returns false and
     * removeBullet does nothing.
     */
    protected BulletPool bulletPool;
    /**
     * At most one companion exists, because each playEffectFacing call replaces the reference.
     */
    protected Effect companion;
    protected Drop[] drops;
    
    /**
     * New sprites face direction 2 and start visible and landed.
     */
    public Actor()
    {
        this.facing = 2;
        this.visible = true;
        this.landed = true;
        this.riding = false;
    }
    
    public final Animation getAnimation()
    {
        return this.animation;
    }
    
    public final void setAnimation(final Animation animation)
    {
        this.animation = animation;
    }

    protected final void setBox(final int boxWidth, final int boxHeight, final int boxLeft, final int boxTop)
    {
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        this.boxLeft = boxLeft;
        this.boxTop = boxTop;
    }
    
    public final void setBody(final int bodyX, final int bodyY, final int bodyW, final int bodyH)
    {
        this.bodyX = bodyX;
        this.bodyY = bodyY;
        this.bodyW = bodyW;
        this.bodyH = bodyH;
    }
    
    public final void setHurtBox(final int hurtX, final int hurtY, final int hurtW, final int hurtH)
    {
        this.hurtX = hurtX;
        this.hurtY = hurtY;
        this.hurtW = hurtW;
        this.hurtH = hurtH;
    }

    /**
     * All zeros disables the hurt box for hitsHurtBox.
     */
    public final void clearHurtBox()
    {
        this.hurtX = 0;
        this.hurtY = 0;
        this.hurtW = 0;
        this.hurtH = 0;
    }
    
    /**
     * Compares the stored body boxes of both sprites, so the test is symmetric.
     */
    public final boolean intersects(final Actor other)
    {
        // A box with zero or negative width or height never overlaps. Edges that only touch do not
        // count, so x 0..10 and 10..20 miss.
        return !(this.bodyW <= 0 || this.bodyH <= 0 || other.bodyW <= 0 || other.bodyH <= 0) && this.bodyX < other.bodyX + other.bodyW && other.bodyX < this.bodyX + this.bodyW && this.bodyY < other.bodyY + other.bodyH && other.bodyY < this.bodyY + this.bodyH;
    }
    
    /**
     * Tests this body against the other sprite's hurt box. A cleared hurt box never hits.
     */
    public final boolean intersectsAttack(final Actor other)
    {
        return !(this.bodyW <= 0 || this.bodyH <= 0 || other.hurtW <= 0 || other.hurtH <= 0) && this.bodyX < other.hurtX + other.hurtW && other.hurtX < this.bodyX + this.bodyW && this.bodyY < other.hurtY + other.hurtH && other.hurtY < this.bodyY + this.bodyH;
    }
    
    /**
     * Checks only this sprite's bullets against the other sprite, not the other way round.
     */
    public final boolean bulletsHit(final Actor other)
    {
        return this.bulletPool != null && this.bulletPool.hitTarget(other);
    }
    
    /**
     * Creates the bullet pool on first use and keeps it afterwards. Subclasses add bullets after
     * calling this.
     */
    public void initGroup()
    {
        if (this.bulletPool == null)
        {
            this.bulletPool = new BulletPool();
        }
    }
    
    public final void removeBullet(final int index)
    {
        if (this.bulletPool == null)
        {
            return;
        }
        this.bulletPool.remove(index);
    }
    
    /**
     * Uses facing 1.
     */
    public final void playEffect(final int type, final int x, final int y)
    {
        this.playEffectFacing(type, x, y, 1);
    }
    
    /**
     * Replaces any current companion.
     */
    public final void playEffectFacing(final int type, final int x, final int y, final int facing)
    {
        // A new Effect is built on every call, and setType loads its animation before the position
        // is applied.
        this.companion = new Effect();
        this.companion.setType(type);
        this.companion.setPosition(x, y);
        this.companion.facing = facing;
    }
    
    /**
     * Counts as done when there is no companion, it has no animation, or its animation has
     * finished.
     */
    public final boolean isRemovable()
    {
        // The cast is needed because animation is private to Actor and cannot be reached through
        // an Effect reference.
        return this.companion == null || ((Actor) this.companion).animation == null || ((Actor) this.companion).animation.isFinished();
    }
    
    public final void setPosition(final int posX, final int posY)
    {
        this.posX = posX;
        this.posY = posY;
    }
    
    public final int getX()
    {
        return this.posX;
    }
    
    public final void setX(final int posX)
    {
        this.posX = posX;
    }

    public final int getY()
    {
        return this.posY;
    }

    public final void setY(final int posY)
    {
        this.posY = posY;
    }

    public final int getSpeedX()
    {
        return this.velX;
    }

    public final void setSpeedX(final int velX)
    {
        // For example, setSpeedX(-3) then setSpeedX(0) leaves moveDir at 1.
        this.velX = velX;
        // A velocity of 0 keeps the last moveDir, so it records the last nonzero direction.
        if (this.velX > 0)
        {
            this.moveDir = 2;
        }
        else if (this.velX < 0)
        {
            this.moveDir = 1;
        }
    }
    
    public final int getSpeedY()
    {
        return this.velY;
    }
    
    public final void setSpeedY(final int velY)
    {
        this.velY = velY;
    }
    
    public final int getFacing()
    {
        return this.facing;
    }
    
    public final void setFacing(final int facing)
    {
        this.facing = facing;
    }
    
    public final boolean isFacing(final int facing)
    {
        return this.facing == facing;
    }
    
    public final int getMoveDirection()
    {
        return this.moveDir;
    }
    
    public final int getState()
    {
        return this.state;
    }
    
    public final boolean hasState(final int state)
    {
        return this.state == state;
    }
    
    public final boolean isLanded()
    {
        return this.landed;
    }
    
    public final void setLanded(final boolean landed)
    {
        this.landed = landed;
    }
    
    public final boolean isAlive()
    {
        return this.visible;
    }
    
    public final void setVisible(final boolean visible)
    {
        this.visible = visible;
    }
    
    public final Bullet[] getBullets()
    {
        if (this.bulletPool == null)
        {
            return null;
        }
        return this.bulletPool.getBullets();
    }
    
    public final Drop[] getDrops()
    {
        return this.drops;
    }
    
    public final void setDrops(final Drop[] drops)
    {
        this.drops = drops;
    }
    
    public final boolean isRiding()
    {
        return this.riding;
    }
    
    public final int getRideIndex()
    {
        return this.rideIndex;
    }
    
    public final void setRideIndex(final int rideIndex)
    {
        // While riding, new non-negative indices are ignored. A negative index ends the ride,
        // and starting one also makes the sprite landed.
        if (this.riding && rideIndex >= 0)
        {
            return;
        }
        // For example, while riding index 3, setRideIndex(5) is ignored, setRideIndex(-1) ends the
        // ride, and a later setRideIndex(5) starts a new one.
        this.rideIndex = rideIndex;
        if (this.rideIndex < 0)
        {
            this.riding = false;
        }
        else
        {
            this.riding = true;
            this.landed = true;
        }
    }
    
    public final boolean isClimbing()
    {
        return this.climbing;
    }
    
    public final void setClimbing(final boolean climbing)
    {
        this.climbing = climbing;
    }
    
    public final int getStunTimer()
    {
        return this.stunTimer;
    }
    
    public final void setStunTimer(final int stunTimer)
    {
        this.stunTimer = stunTimer;
    }
    
    /**
     * Counts down by one per call and stops at 0.
     */
    protected final void tickStun()
    {
        // For example, a timer of 2 becomes 1 and then 0, and further calls leave it at 0; a
        // negative timer is also left as it is.
        if (!this.isLocked())
        {
            return;
        }
        this.stunTimer--;
    }
    
    public final boolean isLocked()
    {
        // Boss calls tickStun only in state 1, so a locked boss counts down only while it is in
        // that state.
        return this.stunTimer > 0;
    }
    
    public final int getHurtTimer()
    {
        return this.hurtTimer;
    }
    
    public final void setHurtTimer(final int hurtTimer)
    {
        this.hurtTimer = hurtTimer;
    }
    
    public final int getMaxHealth()
    {
        return this.maxHealth;
    }
    
    public final void setMaxHealth(final int maxHealth)
    {
        this.maxHealth = maxHealth;
    }
    
    public final int getHealth()
    {
        return this.health;
    }
    
    public final void setHealth(final int health)
    {
        this.health = health;
    }
    
    /**
     * Not final, so a subclass can compute its attack value instead of returning the stored one.
     */
    public int getAttack()
    {
        return this.attack;
    }
    
    public final void setAttackPower(final int attack)
    {
        this.attack = attack;
    }
    
    public final short getSpawnOffX()
    {
        return this.spawnOffX;
    }
    
    public final void setSpawnOffX(final short spawnOffX)
    {
        this.spawnOffX = spawnOffX;
    }
    
    public final short getSpawnOffY()
    {
        return this.spawnOffY;
    }
    
    public final void setSpawnOffY(final short spawnOffY)
    {
        this.spawnOffY = spawnOffY;
    }

    /**
     * Called once per tick; Boss and Drop replace it with movement and box updates.
     */
    public void update()
    {
    }

    /**
     * scrollX and scrollY are the camera offset, which overrides subtract from the position before
     * drawing.
     */
    public void draw(final int scrollX, final int scrollY)
    {
    }
}
