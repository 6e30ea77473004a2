package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

import mobi.calrero.ImageUtils;
import mobi.calrero.MobiViewer;

/**
 * A form page: the home icon grids (1, 12, 13), the lists of subjects (2), categories (3), names
 * (5) and search results (8), and the bookmarks (9). The items come from the server's menu reply,
 * or from the bookmark store on page 9; each leads to another page or to a record.
 */
public final class FormScreen extends PageController implements Runnable {

	/**
	 * Iteration of the form shown last; it is pushed with the form, so Back restores it.
	 */
	public static int iteration;

	private final byte pageId;
	private String[] items;
	private String[] targets;
	private String[] ids;
	private String updateUrl;

	public FormScreen(byte pageId, int iteration) {
		this.pageId = pageId;
		backMode = pageId;
		// This is static, so every new form overwrites the iteration of the form built before it.
		FormScreen.iteration = iteration;
	}

	/**
	 * Takes the viewer saved under "midp" with a form's parameters.
	 */
	public void setParams(Hashtable params) {
		viewer = (MobiViewer) params.get("midp");
	}

	/**
	 * Loads and shows the page on a thread of its own, so a key handler is not held up.
	 */
	public void show() {
		ImageUtils.currentPage = this;
		new Thread(new Runnable() {
			public void run() {
				onRefresh();
			}
		}).start();
	}

	/**
	 * Home starts the grid icons from the first frame of the strip again.
	 */
	public static void onHomeLoaded() {
		MenuCanvas.iconCount = 0;
	}

	/**
	 * Fetches the menu reply: "count" items, each with "item<i>" (label), "page<i>" (target page)
	 * and "id<i>" (the subject, category or record it leads to).
	 */
	public void run() {
		ResponseReader responseReader = new ResponseReader();
		try {
			// Any failure goes to handleError and leaves items, targets and ids as they were.
			responseReader.fetchVector(ImageUtils.buildPageUrl(pageId, viewer), null);
		} catch (Exception e) {
			handleError(e);
			return;
		}
		Hashtable reply = responseReader.getResponses();
		if (reply.get("count") == null) {
			handleError(new BadResponseException("no count", 6));
			return;
		}
		// A count that is not a decimal int throws NumberFormatException here. Any item, page or
		// id missing from the reply is left null.
		int count = Integer.parseInt((String) reply.get("count"));
		items = new String[count];
		targets = new String[count];
		ids = new String[count];
		for (int i = 0; i < count; i++) {
			items[i] = (String) reply.get("item" + i);
			targets[i] = (String) reply.get("page" + i);
			ids[i] = (String) reply.get("id" + i);
		}
		updateUrl = (String) reply.get("updateUrl");
	}

	/**
	 * Lists the saved bookmarks; each opens its record.
	 */
	public void reloadPage() {
		Vector bookmarks = new Vector();
		BookmarkStore store = null;
		try {
			store = new BookmarkStore();
			bookmarks = store.getBookmarks();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			if (store != null) {
				store.close();
			}
		}
		items = new String[bookmarks.size()];
		targets = new String[bookmarks.size()];
		ids = new String[bookmarks.size()];
		for (int i = 0; i < items.length; i++) {
			Bookmark bookmark = (Bookmark) bookmarks.elementAt(i);
			items[i] = bookmark.getTitle();
			// Page 4 opens a record, and the bookmark's position becomes the recordId that
			// openItem passes on.
			targets[i] = Integer.toString(4);
			ids[i] = Integer.toString(bookmark.getPosition());
		}
	}

	public void onRefresh() {
		ImageUtils.currentPage = this;
		// This is read before loading. An empty pageIds stack means there is no form to go back to
		// if loading fails.
		boolean first = viewer.pageIds.isEmpty();
		if (pageId == 9) {
			reloadPage();
		} else if (!runWithTimeout(this)) {
			handleError(new StateException(1));
		}
		if (errorOccurred) {
			errorOccurred = false;
			navigating = false;
			// With no form to go back to, the notice shows on an empty screen and any key ends.
			if (first) {
				viewer.getDisplay().setCurrent(new MenuCanvas(null, this));
			}
			return;
		}
		// A search that finds nothing goes back with a notice instead of showing an empty list.
		if (pageId == 8 && items.length == 0) {
			viewer.goBackIfError(ConfigStore.getString("no_search_items_found"));
			return;
		}
		// pageState 1 is the update offer on the home grid; onShow declines it.
		if (pageId == 1 && updateUrl != null) {
			ready = true;
			pageState = 1;
		}
		// The menu bar is rebuilt on every refresh, so entries do not pile up. pendingPages holds
		// the labels and pendingForms the matching action codes at the same index.
		pendingPages.removeAllElements();
		pendingForms.removeAllElements();
		if (pageId == 1 || pageId == 12 || pageId == 13) {
			addMenu(ConfigStore.getString("search"), 21);
			addMenu(ConfigStore.getString("bookmarks"), 25);
			addMenu(helpLabel, 3);
			addMenu(aboutLabel, 4);
		} else if (pageId == 9) {
			addMenu(deleteLabel, 16);
			addMenu(homeLabel, 10);
		} else {
			addMenu(homeLabel, 10);
			addMenu(ConfigStore.getString("search"), 21);
			addMenu(ConfigStore.getString("bookmarks"), 25);
		}
		addMenu(exitLabel, 13);
		TextEntryCanvas.busy = false;
		TextEntryCanvas.overlayDirty = true;
		// The first show builds the canvas. Later refreshes reuse it, so the canvas and the page
		// stay paired.
		if (screenHandler == null) {
			screenHandler = new MenuCanvas(items, this);
		} else {
			// Reset on the event thread, so no paint of the same canvas runs in the middle of it.
			final FormScreen page = this;
			viewer.getDisplay().callSerially(new Runnable() {
				public void run() {
					screenHandler.reset(page);
				}
			});
		}
		viewer.getDisplay().setCurrent(screenHandler);
		navigating = false;
	}

	private void addMenu(String label, int action) {
		pendingPages.addElement(label);
		pendingForms.addElement(Integer.toString(action));
	}

	/**
	 * Action 0 opens the selected item; Exit (13) and Delete (16) ask first.
	 */
	public void handleAction(int action) {
		if (action == 0) {
			openItem(screenHandler.getSelectedIndex());
		} else if (action == 13) {
			ask(2);
		} else if (action == 16) {
			// Delete asks for confirmation only when there is a bookmark to delete.
			if (items.length != 0) {
				ask(3);
			}
		} else {
			super.handleAction(action);
		}
	}

	/**
	 * The state is 2 for the Exit prompt and 3 for the Delete prompt.
	 */
	private void ask(int state) {
		ready = true;
		pageState = (byte) state;
		screenHandler.tipState = 0;
		TextEntryCanvas.overlayDirty = true;
		screenHandler.refresh();
	}

	/**
	 * 21 searches with the entered text; any other value is the index of an item to open.
	 */
	public void onEvent(int action) {
		if (action == 21) {
			search(screenHandler.getInputText());
		} else {
			openItem(action);
		}
	}

	private void search(String text) {
		// Fewer than two non-blank characters shows the min_search notice and stays on this page.
		if (text.trim().length() < 2) {
			TextEntryCanvas.sharedText = ConfigStore.getString("min_search");
			screenHandler.refresh();
			return;
		}
		// The saved form and its iteration are pushed together, so Back pops them as a pair.
		saveCurrentForm();
		viewer.iterationVector.addElement(Integer.toString(iteration));
		viewer.getHashtable().put("search", text);
		viewer.getHashtable().put("searchType", "name");
		viewer.getHashtable().put("next", pageNameToId("searchDataResults.mobi"));
		new Thread(viewer).start();
	}

	/**
	 * Saves this form for Back, passes the item's id under the name its target page reads, and
	 * opens the target on the viewer's thread.
	 */
	private void openItem(int index) {
		// The navigating flag ignores further selections until onRefresh of the next page clears
		// it.
		if (index < 0 || index >= items.length || navigating) {
			return;
		}
		navigating = true;
		saveCurrentForm();
		viewer.iterationVector.addElement(Integer.toString(iteration));
		String target = targets[index];
		// Target 3 reads subjectId, 5 reads categoryId and 4 reads recordId. Other targets get no
		// id.
		String key = target.equals("3") ? "subjectId" : target.equals("5") ? "categoryId"
				: target.equals("4") ? "recordId" : null;
		if (key != null && ids[index] != null) {
			viewer.getHashtable().put(key, ids[index]);
		}
		viewer.getHashtable().put("next", target);
		new Thread(viewer).start();
	}

	/**
	 * Deletes the bookmark the Delete prompt was raised for, then lists the rest.
	 */
	public void onSelect(int index) {
		BookmarkStore store = null;
		try {
			store = new BookmarkStore();
			// index is the selected row, which matches getBookmarks order because reloadPage lists
			// the bookmarks in that order.
			store.deleteBookmark(index);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			if (store != null) {
				store.close();
			}
		}
		// The prompt is cleared before the list is rebuilt without the deleted bookmark.
		onHide();
		onRefresh();
	}

	/**
	 * Leaves a prompt without acting.
	 */
	public void onHide() {
		ready = false;
		pageState = 0;
		screenHandler.showNotify();
		screenHandler.refresh();
	}

	/**
	 * Declines the update offer.
	 */
	public void onShow() {
		onHide();
	}

	public void loadPage(boolean forward, boolean backward) {
		if (screenHandler != null) {
			screenHandler.setScrolling(forward, backward);
		}
	}

	/**
	 * Form pages hold no links.
	 */
	public void findLinkRow() {
	}

	public String getTitle() {
		return pageNames[pageId];
	}

	public byte getPageId() {
		return pageId;
	}

	public String[] getMenuItems() {
		return items;
	}

	public String getUrl() {
		return updateUrl;
	}

	public Integer getPageIndex() {
		return null;
	}

	public boolean isLoading() {
		return ready;
	}
}
