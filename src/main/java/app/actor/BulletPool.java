/*
 * Holds up to ten bullets in a fixed array that is kept packed from slot 0. add fills the first
 * empty slot, and remove clears a slot and pulls the later bullets down. update drops finished
 * bullets of kinds 99 and 12 and advances the rest, and hitTarget consumes every bullet that
 * touches the target.
 */
package app.actor;

public final class BulletPool {
    private Bullet[] bullets = new Bullet[10];

    public final void add(Bullet bullet) {
        if (bullets == null) {
            return;
        }

        // When all ten slots are taken, the new bullet is not stored.
        for (int i = 0; i < 10; i++) {
            if (bullets[i] == null) {
                bullets[i] = bullet;
                return;
            }
        }
    }

    public final void remove(int index) {
        if (bullets == null) {
            return;
        }

        if (index >= 0 && index < 10) {
            // Shift the following bullets down by one slot
            for (int i = index; i < 10; i++) {
                bullets[i] = null;
                // With A, B and C in slots 0 to 2, remove(0) leaves B and C in slots 0 and 1 and
                // clears slot 2. The loop stops at the first empty slot or at the last slot.
                if (i + 1 >= 10 || bullets[i + 1] == null) {
                    break;
                }

                bullets[i] = bullets[i + 1];
            }

        }
    }

    public final void update() {
        for (int i = 0; i < 10; i++) {
            if (bullets[i] != null) {
                if ((bullets[i].isType(99) || bullets[i].isType(12)) && bullets[i].getAnimation().isFinished()) {
                    remove(i);
                } else {
                    bullets[i].update();
                }
            }
        }
    }

    public final boolean hitTarget(Actor target) {
        boolean hit = false;

        // The scan stops at the first empty slot, which relies on add and remove keeping the array
        // packed.
        for (int i = 0; i < 10 && bullets[i] != null; i++) {
            if (bullets[i].intersects(target)) {
                hit = true;
                target.playEffect(2, bullets[i].getX(), bullets[i].getY());
                // the next bullet moves into slot i, so slot i is tested again
                remove(i--);
            }
        }

        return hit;
    }

    public final void render(int cameraX, int cameraY) {
        for (int i = 0; i < 10; i++) {
            if (bullets[i] != null) {
                bullets[i].render(cameraX, cameraY);
            }
        }
    }

    public final Bullet[] getBullets() {
        return bullets;
    }
}
