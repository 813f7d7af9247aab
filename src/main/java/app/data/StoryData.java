package app.data;

import app.game.ScrollingText;
import app.resource.ImageResource;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Static access to database records whose fields are separated by "|". An instance must be
 * constructed first so that reader exists.
 */
public class StoryData {
	// reader
	private static DatabaseReader reader;

	// story image data resource
	private static ImageResource storyStore;

	// story string resource
	private static ScrollingText strings;

	private static int[] screenRect;

	// constructor
	public StoryData() {
		// initialize reader
		if (reader == null) {
			// The first instance creates the shared reader, and later instances reuse it.
			reader = new DatabaseReader(this);
		}
	}

	// get a level's map row (record 9, field 0)
	public static int getMapRow(int line) {
		// Record 9 is reread on every call, with no caching. A missing or non-numeric field
		// throws.
		return Integer.parseInt((ScrollingText.splitLines(
				DatabaseReader.readRecordFrom(reader, 9).getLine(line),
				"|"))[0]);
	}

	// get a level's map column (record 9, field 1)
	public static int getMapCol(int line) {
		return Integer.parseInt((ScrollingText.splitLines(
				DatabaseReader.readRecordFrom(reader, 9).getLine(line),
				"|"))[1]);
	}

	// get a level's ground offset (record 9, field 2)
	public static int getGroundOffset(int line) {
		return Integer.parseInt((ScrollingText.splitLines(
				DatabaseReader.readRecordFrom(reader, 9).getLine(line),
				"|"))[2]);
	}

	// get level count (lines of record 9)
	public static int getLevelCount() {
		return DatabaseReader.readRecordFrom(reader, 9).getLineCount();
	}

	// get screen rect
	public static int[] getScreenRect() {
		// Record 10 is read once and cached. "DeviceWidth" and "DeviceHeight" become 240 and 320,
		// so lines "0", "0", "DeviceWidth", "DeviceHeight" give {0, 0, 240, 320}.
		if (screenRect == null) {
			ScrollingText deviceRecord = DatabaseReader.readRecordFrom(reader,
					10);
			screenRect = new int[4];
			for (int i = 0; i < screenRect.length; i++) {
				if ("DeviceWidth".equals(deviceRecord.getLine(i))) {
					screenRect[i] = 240;
				} else if ("DeviceHeight".equals(deviceRecord.getLine(i))) {
					screenRect[i] = 320;
				} else {
					screenRect[i] = Integer.parseInt(deviceRecord.getLine(i));
				}
			}
		}
		return screenRect;
	}

	// open story image data stream
	public static DataInputStream openStory(int storyNumber) {
		// Returns null if the resource or stream cannot be opened, because exceptions are dropped.
		DataInputStream dis = null;
		try {
			if (storyStore == null) {
				storyStore = new ImageResource("story_data", 1, 0);
			}
			dis = storyStore.openStream(storyNumber);
		} catch (Exception ex) {
		}
		return dis;
	}

	// get string
	public static String getText(int stringNumber) {
		// Record 17 is cached after the first call.
		if (strings == null) {
			strings = DatabaseReader.readRecordFrom(reader, 17);
		}
		return strings.getLine(stringNumber);
	}

	// get record
	public static ScrollingText getRecordTable(int tableNumber) {
		return DatabaseReader.readRecordFrom(reader, tableNumber);
	}

	// filter records
	public static String[] filterRecords(ScrollingText records, int[] fieldIndexes,
			String[] values) {
		// if string null or empty
		if (records == null || "".equals(records)) {
			return null;
		}
		// if the field indexes or values are missing
		if (fieldIndexes == null || values == null) {
			return null;
		}
		// create new vector
		Vector filtered = new Vector();
		for (int i = 0; i < records.getLineCount(); i++) {
			// split to string array by '|'
			String[] splitString = ScrollingText.splitLines(records.getLine(i),
					"|");

			// check whether every listed field has its value
			boolean matches = true;

			// for records
			for (int j = 0; j < Math.min(fieldIndexes.length, values.length); j++) {
				// if split is not same with filter string, the line does not match
				if (!values[j].equals(splitString[fieldIndexes[j]])) {
					matches = false;
					break;
				}
			}

			if (matches) {
				filtered.addElement(records.getLine(i));
			}
		}

		// create string array from vector
		String[] filteredArray = new String[filtered.size()];
		for (int i = 0; i < filteredArray.length; i++) {
			filteredArray[i] = (String) filtered.elementAt(i);
		}

		return filteredArray;
	}

	// get int from record line
	public static int parseIntField(String recordLine, int field) {
		return Integer.parseInt(ScrollingText.splitLines(recordLine, "|")[field]);
	}

	// get short from record line
	public static short parseShortField(String recordLine, int field) {
		return Short.parseShort(ScrollingText.splitLines(recordLine, "|")[field]);
	}

	// get record string from line
	public static String getField(String recordLine, int field) {
		return ScrollingText.splitLines(recordLine, "|")[field];
	}

	// split a '-' separated line and parse each part as an int
	public static int[] parseIntArray(String recordLine) {
		// For example, "3-10-7" gives {3, 10, 7}.
		String[] temp = ScrollingText.splitLines(recordLine, "-");
		int[] table = new int[temp.length];
		for (int i = 0; i < table.length; i++) {
			table[i] = Integer.parseInt(temp[i]);
		}
		return table;
	}
}
