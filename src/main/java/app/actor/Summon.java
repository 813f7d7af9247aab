package app.actor;

/**
 * Behaviour depends on type, which setState both sets and uses to choose the animation.
 */
public final class Summon extends Actor {
    private int type;

    public final void draw(int cameraX, int cameraY) {
        int flip;
        // State 21 flips the opposite way from every other state.
        if (isType(21)) {
            flip = facing == 2 ? 0 : 2;
        } else {
            flip = facing == 2 ? 2 : 0;
        }

        // Drawn whenever an animation exists, with no isAlive check.
        if (getAnimation() != null) {
            getAnimation().draw(getX() - cameraX, getY() - cameraY, -1, 100, flip);
        }
    }

    public final void drawOverlay(int cameraX, int cameraY) {
        if (companion != null) {
            companion.render(cameraX, cameraY);
        }
    }

    public final void update() {
        // Velocity is never cleared here, so the last value set keeps applying after a state
        // change. In state 21 it moves down 20 until tick 16, pauses for ticks 16 to 20, then
        // rises.
        switch(type) {
            case 1:
                setSpeedX(isFacing(2) ? 20 : -20);
                break;
            case 21:
                if (getAnimation().getElapsed() < 16) {
                    setSpeedY(20);
                } else if (getAnimation().getElapsed() < 21) {
                    setSpeedY(0);
                } else {
                    setSpeedY(-20);
                }
        }

        posX += velX;
        posY += velY;
        switch(facing) {
            case 1:
                setBody(posX - boxLeft, posY - boxTop, boxWidth, boxHeight);
                // The hurt box sits opposite the facing side. With posX 100, attackOffX 10 and
                // attackW 20: facing 1 spans 110 to 130 and facing 2 spans 70 to 90.
                setHurtBox(posX + attackOffX, posY - attackOffY, attackW, attackH);
                break;
            case 2:
                setBody(posX + boxLeft - boxWidth, posY - boxTop, boxWidth, boxHeight);
                setHurtBox(posX - attackOffX - attackW, posY - attackOffY, attackW, attackH);
        }
    }

    /**
     * True only on the single tick the companion animation reaches 24, and only in states 3, 4 and
     * 22.
     */
    public final boolean isOnTarget() {
        switch(type) {
            case 3:
                if (companion == null) {
                    return false;
                }

                if (companion.getAnimation() == null) {
                    return false;
                }

                if (companion.getAnimation().getElapsed() == 24) {
                    return true;
                }
                break;
            case 4:
            case 22:
                if (companion == null) {
                    return false;
                }

                if (companion.getAnimation() == null) {
                    return false;
                }

                if (companion.getAnimation().getElapsed() == 24) {
                    return true;
                }
        }

        return false;
    }

    public final int getType() {
        return type;
    }

    public final void setState(int newState) {
        type = newState;
        // The animation is loaded for the new state first. Only state 1 resets the box; other
        // states keep the previous box.
        setAnimation(SummonLoader.loadAnimation(newState, 1));
        switch(type) {
            case 1:
                setBox(28, 48, 12, 48);
            default:
        }
    }

    public final boolean isType(int value) {
        if (type == value) {
            return true;
        } else {
            return false;
        }
    }
}
