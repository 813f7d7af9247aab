/*
 * Draws an actor's animation in one of three ways, chosen by its type. Most types are drawn
 * shifted by the scroll offset. Types 52..56 are drawn at their raw position with no scroll
 * offset. Type 4 follows an arc and is also drawn without the scroll offset. setType must run
 * first, because it builds the animation that render draws and sets the arc's starting angle. Type
 * 4 also needs setXScale and setYScale before it moves, since both scales multiply its offsets.
 */
package app.actor;

import app.game.GameCanvas;

public final class Effect extends Actor
{
    private int type;
    private int yScale;
    private int xScale;
    private int angle;

    public final void render(final int scrollX, final int scrollY)
    {
    	
        final int hflip = this.isFacing(2) ? 2 : 0;
        if (this.getAnimation() != null)
        {
            switch (this.type)
            {
                case 4:
                {
                    // The angle drops by 15 on each render call made while elapsed is 1..6. For
                    // example, six such calls take it from its start of 270 down to 180.
                    if (this.getAnimation().getElapsed() > 0 && this.getAnimation().getElapsed() < 7)
                    {
                        this.angle -= 15;
                    }
                    
                    this.setSpeedX(GameCanvas.sin(GameCanvas.normalizeAngle(this.angle)) * this.xScale / 1000);
                    this.setSpeedY(GameCanvas.cos(GameCanvas.normalizeAngle(this.angle)) * this.yScale / 1000);
                    // The horizontal arc offset is added to x, while y is 40 plus the size of the
                    // vertical offset, so y is never below 40. This type is always drawn with flip
                    // 2, whatever the facing.
                    this.getAnimation().draw(this.getX() + this.getSpeedX(), 40 + Math.abs(this.getSpeedY()), -1, 100, 2);
                    break;
                }
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                {
                    this.getAnimation().draw(this.getX(), this.getY(), -1, 100, hflip);
                    break;
                }
                default:
                {
                	this.getAnimation().draw(this.getX() - scrollX, this.getY() - scrollY, -1, 100, hflip);
                	break;
                }
            }
        }
    }

    public final void setType(final int type)
    {
        this.type = type;
        this.setAnimation(FrameFactory.createAnimation(type));
        if (this.isType(4))
        {
            this.angle = 270;
        }
    }

    public final boolean isType(final int type)
    {
        return this.type == type;
    }

    public final void setYScale(final int yScale)
    {
        this.yScale = yScale;
    }

    public final void setXScale(final int xScale)
    {
        this.xScale = xScale;
    }
}
