package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

/**
 * Bookmarks kept in the "bookmarks" record store, one serialized Bookmark a record, listed in the
 * order they were added.
 */
public final class BookmarkStore extends StoreBase {

	public BookmarkStore() throws RecordStoreException {
	}

	final String getStoreName() {
		return "bookmarks";
	}

	public Vector getBookmarks() throws RecordStoreException {
		Vector bookmarks = new Vector();
		// Record ids rise as records are added, so this list keeps the order in which bookmarks
		// were added.
		Vector ids = getRecordIds();
		for (int i = 0; i < ids.size(); i++) {
			bookmarks.addElement(new Bookmark(store.getRecord(((Integer) ids.elementAt(i)).intValue())));
		}
		return bookmarks;
	}

	/**
	 * The record id doubles as the bookmark's key and position, so the record can be opened again.
	 */
	public void addBookmark(String url, String recordId, String title) throws RecordStoreException {
		// recordId must be a decimal int, or parseInt throws NumberFormatException before anything
		// is stored.
		byte[] data = new Bookmark(recordId, url, title, Integer.parseInt(recordId)).serialize();
		store.addRecord(data, 0, data.length);
	}

	/**
	 * index counts as in getBookmarks.
	 */
	public void deleteBookmark(int index) throws RecordStoreException {
		// index must be below the current bookmark count, or elementAt throws
		// ArrayIndexOutOfBoundsException.
		store.deleteRecord(((Integer) getRecordIds().elementAt(index)).intValue());
	}

	private Vector getRecordIds() throws RecordStoreException {
		Vector ids = new Vector();
		// Ids start at 1 and are not reused, so any id below getNextRecordID that has no record
		// belongs to a deleted bookmark.
		for (int id = 1; id < store.getNextRecordID(); id++) {
			try {
				// Only this call's InvalidRecordIDException matters here; it marks a deleted id,
				// which is skipped.
				store.getRecordSize(id);
				ids.addElement(new Integer(id));
			} catch (InvalidRecordIDException deleted) {
			}
		}
		return ids;
	}
}
