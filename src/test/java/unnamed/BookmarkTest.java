/*
 * Checks how comma-separated tokens are read, how a Bookmark survives its serialized record, and
 * how BookmarkStore lists and deletes in the emulator's record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * Bookmarks as comma-separated records, and the store that keeps them.
 */
public class BookmarkTest {

	@Test
	public void tokensKeepEmptyFieldsAndTheIntIsAlwaysTheFourth() {
		TokenReader reader = new TokenReader("a,,b,7");
		assertEquals(4, reader.size());
		assertEquals("", reader.getString(1));
		// getInt(0) is expected to give 7, the fourth token. Index 3 of a two-token string is
		// expected to give 0.
		assertEquals(7, reader.getInt(0));
		assertEquals(0, new TokenReader("a,b").getInt(3));
	}

	@Test
	public void aBookmarkSurvivesItsRecordWithTheCommasOfItsTitleRemoved() {
		// The commas in the title are expected to be dropped, while the comma in the url is kept.
		Bookmark bookmark = new Bookmark(new Bookmark("101", "1,7", "Reefs, coral", 101).serialize());
		assertEquals("Reefs coral", bookmark.getTitle());
		assertEquals("1,7", bookmark.getUrl());
		assertEquals(101, bookmark.getPosition());
	}

	@Test
	public void theStoreListsInOrderAndDeletesByListIndex() throws Exception {
		Emulator.start();
		BookmarkStore store = new BookmarkStore();
		try {
			// Other tests may leave bookmarks behind. getBookmarks lists by rising record id, so
			// the ones added here start at index before.
			int before = store.getBookmarks().size();
			store.addBookmark("1", "101", "first");
			store.addBookmark("1", "102", "second");
			store.deleteBookmark(before);
			Vector bookmarks = store.getBookmarks();
			assertEquals(before + 1, bookmarks.size());
			assertEquals("second", ((Bookmark) bookmarks.lastElement()).getTitle());
			assertEquals(102, ((Bookmark) bookmarks.lastElement()).getPosition());
			// Deleting index before again removes the second added bookmark, which leaves the
			// store as the test found it.
			store.deleteBookmark(before);
		} finally {
			store.close();
		}
	}
}
