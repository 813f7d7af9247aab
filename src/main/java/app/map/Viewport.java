package app.map;

import app.game.GameCanvas;
import app.game.Painter;

/**
 * Maps a scrollable tile grid onto a rectangle of the 240x320 screen. Scroll is in map pixels and
 * bounds are in screen pixels.
 */
public final class Viewport {
    private int viewHeight;

    private TileGrid grid = null;

    private int doorObject;

    private int groundOffset = 0;

    private int viewWidth = 0;

    private int scrollX = 0;

    private int viewTop = 0;
 
    private int scrollY = 0;

    private int viewLeft = 0;

    /**
     * Indexed by chapter - 1, so loadMap only accepts chapters 1 to 7. Each entry is the data
     * offset handed to TileGrid.
     */
    private static final int[] levelStarts = { 0, 12, 36, 60, 72, 92, 98 };

    private SpriteDrawer spriteDrawer = null;

    private Painter surface = null;

	public Viewport(int[] drawingArea) {
		setScroll(0, 0);
		setBounds(drawingArea);
		this.surface= null;
	}

	public Viewport() {
		setScroll(0, 0);
		setBounds(new int[] { 0, 0, 240, 320 });
		this.surface= null;
	}

	public final void loadMap(int chapter, int level) {
		setScroll(0, 0);
		if (this.grid != null) {
			this.grid.dispose();
			this.grid = null;
		}
		// With a negative doorObject, drawCurrent does nothing until setDoorObject picks an object.
		this.doorObject = -1;
		this.grid = new TileGrid(levelStarts[chapter - 1], level, 107, this);
		// A load failure is only printed. The grid stays assigned, so later calls reach a layer
		// that may never have been read.
		try {
			this.grid.loadLayer();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draw the specified layer at the correct position past or equal to the camera
	 * view
	 * 
	 * @param isFullDraw
	 *            ignored
	 */
	public final void draw(boolean isFullDraw) {
		// The map origin on screen is the view corner minus the scroll. For example, viewLeft 0
		// and scrollX 40 put map x 0 at screen x -40.
		this.grid.paintLayer(this.viewLeft - this.scrollX, this.viewTop - this.scrollY, false);
	}

	/**
	 * Draw the nested map of the door object (type 99), which draw() leaves out.
	 */
	public final void drawCurrent() {
		// Exit if no door object
		if (this.doorObject < 0)
			return;
		// Draw the door object's map
		this.grid.drawNestedMap(this.doorObject, this.viewLeft - this.scrollX, this.viewTop - this.scrollY);
	}

	/** Clear the map edges */
	public final void clearBorders() {
		boolean needsClear = false;

		// Only clear when the view does not cover the whole screen
		if ((this.viewLeft != 0) || (this.viewTop != 0) || (this.viewWidth != 240) || (this.viewHeight != 320))
			needsClear = true;

		// Paints black bands above, below, left and right of the view. Bounds {0, 20, 240, 280}
		// give a top band of height 20 and a bottom band at y 300 of height 20.
		if (needsClear) {
			GameCanvas.graphics.setColor(0);
			GameCanvas.graphics.fillRect(0, 0, 240, this.viewTop);
			GameCanvas.graphics.fillRect(0, this.viewTop + this.viewHeight, 240, 320 - this.viewTop - this.viewHeight);
			GameCanvas.graphics.fillRect(0, 0, this.viewLeft, 320);
			GameCanvas.graphics.fillRect(this.viewLeft + this.viewWidth, 0, 240 - this.viewLeft - this.viewWidth, 320);
		}
	}

	/**
	 * Draws a map object through the sprite drawer, shifted by the scroll
	 * position
	 * 
	 * @param imageId
	 *            resource store of the picture
	 * @param frame
	 *            image in that store
	 * @param spriteIndex
	 *            the object's index in the sprite drawer's actors
	 */
	protected final void drawSprite(int imageId, int frame, int spriteIndex) {
		// The sign here is the reverse of draw(): scroll minus view corner.
		this.spriteDrawer.drawObject(GameCanvas.graphics, imageId, frame, spriteIndex, this.scrollX - this.viewLeft, this.scrollY - this.viewTop);
	}

	/**
	 * Scrolls the level horizontally and vertically by the specified game pixels
	 * 
	 * @param xAmount
	 *            pixels left or right
	 * @param yAmount
	 *            pixels up or down
	 */
	public final void scroll(int xAmount, int yAmount) {
		// The low clamp runs before the high clamp, so on a map narrower than the view the high
		// clamp wins. A 200-pixel map with a 240-pixel view gives scrollX -40. Needs a loaded
		// grid.
		this.scrollX += xAmount;
		if (this.scrollX < 0)
			this.scrollX = 0;
		if (this.scrollX + this.viewWidth > this.grid.getWidth())
			this.scrollX = (this.grid.getWidth() - this.viewWidth);
		this.scrollY += yAmount;
		if (this.scrollY < 0)
			this.scrollY = 0;
		if (this.scrollY + this.viewHeight > this.grid.getHeight())
			this.scrollY = (this.grid.getHeight() - this.viewHeight);
	}

	/**
	 * Gets the attribute of the tile at row and column in the current layer
	 * 
	 * @param row
	 * @param col
	 */
	public final int getTile(int row, int col) {
		return grid.getTileAt(row, col);
	}

	/**
	 * gets the numbers of columns (width/tilesize)
	 */
	public final int getColumns() {
		return grid.getColumns();
	}

	/**
	 * gets the number of rows (height /tilesize)
	 */
	public final int getRows() {
		return grid.getRows();
	}

	public final int getTileWidth() {
		return grid.getTileWidth();
	}

	public final int getTileHeight() {
		return grid.getTileHeight();
	}

	public final int getRowHeight() {
		return grid.getCellHeight();
	}

	/**
	 * Sets the on-screen drawing area as left, top, width, height.
	 * 
	 * @param bounds
	 */
	public final void setBounds(int[] bounds) {
		// Needs at least four entries. Nothing checks that the area fits the screen.
		this.viewLeft = bounds[0];
		this.viewTop = bounds[1];
		this.viewWidth = bounds[2];
		this.viewHeight = bounds[3];
	}

	public final int getMapWidth() {
		return grid.getWidth();
	}

	public final int getMapHeight() {
		return grid.getHeight();
	}

	public final int[][] getObjectEntries() {
		return grid.getObjectEntries();
	}

	public final int getObjectCount() {
		return grid.getObjectCount();
	}

	public final int getCameraX() {
		return this.scrollX;
	}

	public final int getCameraY() {
		return this.scrollY;
	}

	/**
	 * Scrolls to a specific part of the screen
	 * 
	 * @param newX
	 * @param newY
	 */
	public final void setScroll(int newX, int newY) {
		// Unlike scroll(), no clamping is done here.
		this.scrollX = newX;
		this.scrollY = newY;
	}

	public final int getViewX() {
		return viewLeft;
	}

	public final int getViewY() {
		return viewTop;
	}

	public final int getViewHeight() {
		return viewHeight;
	}

	public final int getViewWidth() {
		return viewWidth;
	}

	public final int getGroundOffset() {
		return groundOffset;
	}

	public final void setGroundOffset(int val) {
		groundOffset = val;
	}

	public final void setDoorObject(int val) {
		doorObject = val;
	}

	/**
	 * Sets the drawer used for map objects.
	 * 
	 * @param spriteDrawer
	 */
	public final void setSpriteDrawer(SpriteDrawer spriteDrawer) {
		this.spriteDrawer = spriteDrawer;
	}
}
