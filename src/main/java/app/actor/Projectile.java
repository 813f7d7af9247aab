package app.actor;

public final class Projectile extends Sprite2 {

  private int kind;

  public Projectile() {
  }

  public Projectile(final int kind) {
    this.kind = kind;
    // Only kinds above 17 load actor data. Lower kinds keep defaults.
    if (this.kind > 17) {
      ActorLoader.loadActor(this);
    }
    // Every projectile starts hidden until it is fired.
    this.setVisible(false);
  }

  public final void draw(final int scrollX, final int scrollY) {
    if (!this.isAlive()) {
      return;
    }
    if (this.getCollider() != null) {
      this.getCollider().draw(this.getX() - scrollX, this.getY() - scrollY, -1, 100, 0);
    }
  }

  public final void update() {
    this.posX += this.velX;
    this.posY += this.velY;
    this.setBody(this.posX - this.boxLeft, this.posY - this.boxTop, this.boxWidth, this.boxHeight);
  }

  public final int getKind() {
    return this.kind;
  }
}
