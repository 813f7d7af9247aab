package app.game;

/** Only ever passed as null (ScrollingText.paint, Viewport.surface). */
public interface Painter {
}
