/*
 * Keeps one lazily built ImageResource per entry of PictureTable.picCodes, found by code, and lets
 * callers clear or release them.
 */
package app.data;

import app.resource.ImageResource;
import st.pictures.PictureTable;

public final class ResourceLoader {
	// number of image resources
	private static int count;

	// array of image resources
	private static ImageResource[] stores;

	/** Initializes image resource. */
	static {
		count = PictureTable.picCodes.length;
		stores = new ImageResource[count];
	}

	/** Returns image resource. */
	public static ImageResource getStore(int resourceNumber) {
		// Linear search by code; an unknown code returns null.
		for (int i = 0; i < count; i++) {
			if (PictureTable.picCodes[i] == resourceNumber) {
				if (stores[i] == null) {
					try {
						// If construction throws, the slot stays null, null is returned and the
						// next call tries again.
						stores[i] = new ImageResource(PictureTable.picNames[i],
								true, false);
						stores[i].closeStream();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				return stores[i];
			}
		}
		return null;
	}

	/** Releases all image resources. */
	public static void closeAll() {
		for (int i = 0; i < count; i++) {
			if (stores[i] != null) {
				stores[i].clearCache();
				stores[i].release();
				// Nulling the slot makes getStore build a fresh resource on the next request.
				stores[i] = null;
			}
		}
	}

	/** Releases fixed image resources. */
	public static void releaseFixedStore(int storeNumber) {
		if (stores == null) {
			return;
		}
		ImageResource store = getStore(6);
		if (store == null) {
			return;
		}
		store.clearCache();
		store.release();
	}

	/** Releases specified image resource. */
	public static void releaseStore(int storeNumber) {
		if (stores == null) {
			return;
		}
		ImageResource store = getStore(storeNumber);
		if (store == null) {
			return;
		}
		// Only the cache is cleared; the resource stays in its slot and is handed out again.
		store.clearCache();
	}
}
