/*
 * Moves a projectile by its velocity on each tick and keeps its collision body lined up with its
 * position, mirrored by facing. placeAt sets the start point from a launch point and the shift
 * values. update then moves the bullet and re-places its body, and render draws the animation,
 * flipped for facing 2, before the companion. Speed and lift are only stored here for callers to
 * read.
 */
package app.actor;

public final class Bullet extends Actor {
    private int kind;
    private int speed;
    private int lift;
    private int shiftX;
    private int shiftY;

    public final void render(int cameraX, int cameraY) {
        int flip = facing == 2 ? 2 : 0;
        if (getAnimation() != null && isAlive()) {
            getAnimation().draw(getX() - cameraX, getY() - cameraY, -1, 100, flip);
        }

        if (companion != null) {
            companion.render(cameraX, cameraY);
        }

    }

    public final void update() {
        // On the tick where the animation's elapsed count is 0, the body is only placed, so the
        // bullet appears at its start point before its first move.
        if (getAnimation().getElapsed() == 0) {
            place();
        } else {
            switch(kind) {
                // Kind 55 has no break, so after jumping to frame 1 at elapsed 4 it still moves
                // and places its body like any other kind.
                case 55:
                    if (getAnimation().getElapsed() == 4) {
                        getAnimation().setFrame(1);
                    }
                default:
                    posX += velX;
                    posY += velY;
                    place();
            }
        }
    }

    private void place() {
        // The two facings mirror the box about posX. With posX 100, boxLeft 10, boxWidth 30: facing 1
        // gives x 90 and facing 2 gives x 80. Any other facing leaves the body unchanged.
        switch(facing) {
            case 1:
                setBody(posX - boxLeft, posY - boxTop, boxWidth, boxHeight);
                break;
            case 2:
                setBody(posX + boxLeft - boxWidth, posY - boxTop, boxWidth, boxHeight);
        }

    }

    public final int getKind() {
        return kind;
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    public final boolean isType(int value) {
        if (kind == value) {
            return true;
        } else {
            return false;
        }
    }

    public final void placeAt(int x, int y) {
        int shift;
        // With launch point (100, 50), shiftX 20 and shiftY 5, facing 2 gives (120, 45) and any
        // other facing gives (80, 45).
        if (isFacing(2)) {
            shift = shiftX;
        } else {
            shift = -shiftX;
        }

        setPosition(x + shift, y - shiftY);
    }

    public final int getSpeed() {
        return speed;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    public final int getLift() {
        return lift;
    }

    public final void setLift(int lift) {
        this.lift = lift;
    }

    public final void setShiftX(int shiftX) {
        this.shiftX = shiftX;
    }

    public final void setShiftY(int shiftY) {
        this.shiftY = shiftY;
    }
}
