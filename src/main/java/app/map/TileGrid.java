/*
 * Holds a stage's layer array, but every accessor works on the single slot chosen by layerIndex.
 * loadLayer creates that slot's TileMap, loads its map data from offset and its attributes from
 * offset plus layerIndex, and must run before the getters, which use the slot with no null check.
 * dispose resets each loaded TileMap and drops the array, so no accessor may be called afterwards.
 */
package app.map;

import app.game.GameCanvas;

public final class TileGrid {
    protected int lastIndex;
    protected Viewport viewport;
    private int offset;
    private int layerIndex;
    protected TileMap[] layers;

	public TileGrid(int offset, int layerIndex, int totalLayers, Viewport viewport) {
		this.offset = offset;// offset in stage data where the stage TileMap data begins
		this.layerIndex = layerIndex;// attribute layer
		this.layers = new TileMap[totalLayers];// The layers created
		this.viewport = viewport;
	}

	public final int getWidth() {
		return this.layers[this.layerIndex].getMapWidth();
	}

	public final int getHeight() {
		return this.layers[this.layerIndex].getMapHeight();
	}


	public final void dispose() {
		// Each loaded layer is reset before its reference is dropped.
		for (int i = 0; i < this.layers.length; i++){
			if (this.layers[i] != null) {
				this.layers[i].reset();
				this.layers[i] = null;
			}
		}
		this.layers = null;
	}


	

	protected final void loadLayer() {
		if (this.layers[this.layerIndex] == null)
			this.layers[this.layerIndex] = new TileMap(this.layerIndex, this);
		// With offset 12 and layer 3, map data is read at 12 using layer 3, and attributes at 15.
		this.layers[this.layerIndex].loadMapData(this.offset, this.layerIndex);
		this.layers[this.layerIndex].loadAttributes(this.offset + this.layerIndex);
	}

	protected final void paintLayer(int xOffset, int yOffset, boolean isFullDraw) {
		if (isFullDraw) {
			// The fill colour is used only on a full draw.
			GameCanvas.graphics.setColor(this.layers[this.layerIndex].fillColor);
			// The fill covers a fixed 240 by 320 area, not the viewport bounds.
			GameCanvas.graphics.fillRect(0, 0, 240, 320);
		}
		this.layers[this.layerIndex].draw(xOffset, yOffset);
	}

	protected final void drawNestedMap(int objectNumber, int x, int y) {
		// The only accessor that tolerates a layer that was never loaded.
		if (this.layers[this.layerIndex] == null)
			return;
		this.layers[this.layerIndex].drawNestedMap(objectNumber, x, y);
	}

	protected final int[][] getObjectEntries() {
		// lastIndex goes back to 0 each time the entries are fetched.
		lastIndex = 0;
		return this.layers[this.layerIndex].getObjectEntries();
	}

	protected final int getObjectCount() {
		return this.layers[this.layerIndex].countObjects();
	}

	protected final int getTileAt(int row, int col) {
		return this.layers[this.layerIndex].getAttribute(row, col);
	}

	// TileMap keeps rows in attrWidth and columns in attrHeight (see getAttribute).
	protected final int getColumns() {
		return this.layers[this.layerIndex].getAttrHeight();
	}

	protected final int getRows() {
		return this.layers[this.layerIndex].getAttrWidth();
	}

	protected final int getTileWidth() {
		return this.layers[this.layerIndex].getTileWidth();
	}

	protected final int getTileHeight() {
		return this.layers[this.layerIndex].getTileHeight();
	}

	protected final int getCellHeight() {
		return this.layers[this.layerIndex].getCellHeight();
	}
	
}
