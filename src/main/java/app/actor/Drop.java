package app.actor;

public final class Drop extends Actor {

  private int kind;

  public Drop() {
  }

  public Drop(final int kind) {
    this.kind = kind;
    // Only kinds above 17 load drop data. Lower kinds keep defaults.
    if (this.kind > 17) {
      DropLoader.loadDrop(this);
    }
    // Every drop starts hidden until it is fired.
    this.setVisible(false);
  }

  public final void draw(final int scrollX, final int scrollY) {
    if (!this.isAlive()) {
      return;
    }
    if (this.getAnimation() != null) {
      this.getAnimation().draw(this.getX() - scrollX, this.getY() - scrollY, -1, 100, 0);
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
