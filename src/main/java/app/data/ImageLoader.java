/*
 * Finds the record 14 line whose field 0 equals the requested number and returns a SimpleGroups
 * built from that line's field 1, created on first request and cached by line position; unmatched
 * numbers return null.
 */
package app.data;

import app.game.ScrollingText;
import app.sprite.frame.SimpleGroups;

public final class ImageLoader {
	// tile-set table (record 14)
	private static ScrollingText table;

	// image array
	private static SimpleGroups[] sets;

	public static SimpleGroups getTileSet(int indexNumber) {
		if (table == null) {
			table = StoryData.getRecordTable(14);
		}
		if (sets == null) {
			sets = new SimpleGroups[table.getLineCount()];
		}
		// If numbers repeat, the first matching line wins.
		for (int i = 0; i < table.getLineCount(); i++) {
			if (StoryData.parseIntField(table.getLine(i), 0) == indexNumber) {
				if (sets[i] == null) {
					sets[i] = new SimpleGroups(StoryData.getField(table.getLine(i), 1),50);
				}
				return sets[i];
			}
		}
		return null;
	}
}
