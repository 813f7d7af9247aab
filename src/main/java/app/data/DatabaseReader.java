/*
 * Reads numbered records of the "database" resource as ScrollingText; other classes go through the
 * static readRecordFrom because readRecord is private.
 */
package app.data;

import app.game.ScrollingText;
import app.resource.ImageResource;

final class DatabaseReader {

	private ImageResource store;

	DatabaseReader(StoryData storyData) {
		if (this.store == null) {
			try {
				this.store = new ImageResource("database", 1, 0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private ScrollingText readRecord(int recordNumber) {
		// new scrolling text
		ScrollingText record = new ScrollingText();
		// Every call reloads the record, and on failure the trace is printed but the new text is
		// still returned, never null.
		try {
			// read
			record.loadText(store.openStream(recordNumber));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return record;
	}

	static ScrollingText readRecordFrom(DatabaseReader reader, int recordNumber) {
		return reader.readRecord(recordNumber);
	}
}
