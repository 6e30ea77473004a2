/*
 * Base for page screens that turns failures into ConfigStore messages and drives navigation
 * through a MobiViewer, so setViewer must run first. saveCurrentForm pushes a copy of the viewer's
 * parameters onto forms and the page id onto pageIds; openPage also pushes the iteration count,
 * sets "next" and starts the viewer on a new thread. handleAction either pops those three parallel
 * stacks to return to a saved form or empties them to rebuild page 1.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;

import mobi.calrero.ImageUtils;
import mobi.calrero.MobiViewer;

public abstract class PageController {
	public static final String backLabel;
	public static final String homeLabel;
	public static final String exitLabel;
	public static final String deleteLabel;
	public static final String aboutLabel;
	public static final String helpLabel;

	static {
		// Keys are resolved once, at class load, so later ConfigStore changes never reach these
		// final fields.
		ConfigStore.getString("submit");
		backLabel = ConfigStore.getString("back");
		homeLabel = ConfigStore.getString("title_home");
		ConfigStore.getString("main_menu");
		deleteLabel = ConfigStore.getString("delete");
		ConfigStore.getString("friend");
		ConfigStore.getString("email");
		ConfigStore.getString("sms");
		ConfigStore.getString("send");
		ConfigStore.getString("search");
		ConfigStore.getString("selecttext");
		ConfigStore.getString("copytext");
		ConfigStore.getString("cleartext");
		ConfigStore.getString("bookmarks");
		aboutLabel = ConfigStore.getString("about");
		helpLabel = ConfigStore.getString("help");
		exitLabel = ConfigStore.getString("exit");

	}
	public static byte pendingState = 0;
	public Vector pendingPages = new Vector();
	public Vector pendingForms = new Vector();

	protected PageController() {
		backMode = 0;
		navigating = false;
		ready = false;
		pageState = 0;
		locked = false;
	}

	public abstract String getTitle();

	public MobiViewer viewer;

	public final void setViewer(MobiViewer viewer) {
		this.viewer = viewer;
	}

	public abstract byte getPageId();

	public abstract String[] getMenuItems();

	public abstract String getUrl();

	public abstract Integer getPageIndex();

	public static final String[] pageNames = { "", "mainPage1.mobi",
			"subjectsMain.mobi", "categories.mobi", "record.mobi",
			"names.mobi", "help.mobi", "about.mobi", "search.mobi",
			"bookmarks.mobi", "mail.mobi", "bookmark.mobi", "mainPage2.mobi",
			"mainPage3.mobi" };
	/**
	 * When 1, openPage has the viewer clear its back forms before saving the current form.
	 */
	public byte backMode;

	public static boolean reloadPending;
	boolean navigating;
	public static MenuCanvas screenHandler;
	public static SlideShowCanvas dataHandler;
	boolean ready;
	public byte pageState;

	public boolean locked;
	boolean errorOccurred;

	public abstract void onHide();

	public abstract void onShow();

	public abstract void onSelect(int index);

	public abstract boolean isLoading();

	public abstract void findLinkRow();

	public abstract void loadPage(boolean forward, boolean backward);

	public abstract void onRefresh();

	public void onEvent(int action) {
	}

	/**
	 * Picks a message by exception type, with the first matching branch winning, and hands it to
	 * the viewer's goBackIfError. A CodedException with errorCode 7 adds " (#7) ". A
	 * StatusException with status 404 gives the http_not_found text followed by "(404)", and
	 * unlisted statuses fall back to unable_to_connect.
	 */
	public final void handleError(Exception ex) {
		String code = "";
		if (ex instanceof CodedException) {
			code = " (#" + ((CodedException) ex).errorCode + ") ";
		}
		errorOccurred = true;
		if (ex instanceof IOException) {
			showError(ConfigStore.getString("unable_to_connect") + code);
		} else if (ex instanceof ConnectionException) {
			showError(ConfigStore.getString("unable_to_connect") + code);
		} else if (ex instanceof ParseException) {
			showError(ConfigStore.getString("unable_to_process") + code);
		} else if (ex instanceof BadResponseException) {
			showError(ConfigStore.getString("bad_response") + code);
		} else if (ex instanceof StatusException) {
			StatusException e = (StatusException) ex;
			String str;
			switch (e.statusCode) {
			case HttpConnection.HTTP_BAD_REQUEST:
				str = ConfigStore.getString("http_bad_request");
				break;
			case HttpConnection.HTTP_UNAUTHORIZED:
				str = ConfigStore.getString("http_unauthorized");
				break;
			case HttpConnection.HTTP_FORBIDDEN:
				str = ConfigStore.getString("http_forbidden");
				break;
			case HttpConnection.HTTP_NOT_FOUND:
				str = ConfigStore.getString("http_not_found");
				break;
			case HttpConnection.HTTP_INTERNAL_ERROR:
				str = ConfigStore.getString("unable_to_process");
				break;
			case HttpConnection.HTTP_UNAVAILABLE:
				str = ConfigStore.getString("http_unavilable");
				break;
			case HttpConnection.HTTP_GATEWAY_TIMEOUT:
				str = ConfigStore.getString("http_gateway_time_out");
				break;
			default:
				str = ConfigStore.getString("unable_to_connect");
				break;
			}
			showError(str + "(" + e.statusCode + ")" + code);
		} else if (ex instanceof ServerException) {
			showError(ex.getMessage() + code);
		} else if (ex instanceof StateException) {
			showError(ConfigStore.getString("server_time_out") + code);
		} else if (ex instanceof SecurityException) {
			if (getPageId() == 1) {
				showError(ConfigStore.getString("security_error"));
			} else {
				showError(ConfigStore.getString("unable_to_connect"));
			}
		} else if (ex instanceof ConnectionNotFoundException) {
			showError(ConfigStore.getString("TCP_error") + ", Error:" + ex);
		} else {
			showError(ConfigStore.getString("unknown_error"));
		}
	}

	private void showError(String str) {
		viewer.goBackIfError(str);
	}

	public void handleAction(int action) {
		// Actions 12 and 21 only set the viewer's "next" entry and start the viewer thread,
		// without saving the current form.
		if (action == 12) {
			viewer.getHashtable().put("next", "titles.mobi");
			new Thread(viewer).start();
			return;
		}
		// Action 5 returns to the last saved form; an empty forms, pageIds or iterationVector
		// makes lastElement throw NoSuchElementException.
		if (action == 5) {
			if (TextEntryCanvas.sharedText == null) {
				loadPage(false, true);
			}
			// A searchDataResults.mobi entry on top is dropped as an extra level; otherwise a
			// non-empty RecordScreen history takes over through a page-4 RecordScreen and nothing
			// is popped here.
			if (viewer.forms.lastElement() == "searchDataResults.mobi") {
				viewer.forms.removeElementAt(viewer.forms.size() - 1);
			} else if (RecordScreen.history != null
					&& RecordScreen.history.size() > 0) {
				RecordScreen recordScreen = new RecordScreen((byte) 4);
				recordScreen.viewer = viewer;
				recordScreen.handleAction(5);
				return;
			}
			viewer.removeLastForm();
			viewer.setHashtable((Hashtable) viewer.forms.lastElement());
			// The stacks are popped together to keep their tops aligned; the page id and iteration
			// were stored as decimal strings and are parsed back for the FormScreen.
			byte pageId = Byte.parseByte(((String) viewer.pageIds.lastElement()));
			viewer.forms.removeElementAt(viewer.forms.size() - 1);
			int lastIteration = Integer
					.parseInt((String) viewer.iterationVector.lastElement());
			FormScreen form = new FormScreen(pageId,
					lastIteration);
			viewer.pageIds.removeElementAt(viewer.pageIds.size() - 1);
			viewer.iterationVector.removeElementAt(viewer.iterationVector
					.size() - 1);
			// Page 9 rebuilds itself through reloadPage; other pages get the restored parameters.
			switch (pageId) {
			case 9:
				form.viewer = viewer;
				form.reloadPage();
				break;
			default:
				form.setParams(viewer.getHashtable());
			}
			reloadPending = true;
			form.show();
			return;
		} else if (action == 10) {
			// Action 10 restores the oldest saved parameters, empties all three stacks and shows a
			// fresh page-1 FormScreen at iteration 0.
			MenuCanvas.selectedIndex = 0;
			if (TextEntryCanvas.sharedText == null) {
				loadPage(false, true);
			}
			viewer.setHashtable((Hashtable) viewer.forms.firstElement());
			viewer.forms.removeAllElements();
			viewer.pageIds.removeAllElements();
			viewer.iterationVector.removeAllElements();
			FormScreen form = new FormScreen((byte) 1, 0);
			form.setParams(viewer.getHashtable());
			form.show();
			FormScreen.onHomeLoaded();
			return;
		} else if (action == 13) {
			viewer.exitApp();
			return;
		} else if (action == 21) {
			viewer.getHashtable().put("next", "searchData.mobi");
			new Thread(viewer).start();
			return;
		} else if (action == 25) {
			// Action 25 calls loadPage(true, false) before opening page 9; actions 4 and 3 open
			// pages 7 and 6 directly.
			loadPage(true, false);
			openPage(25);
			return;
		} else if (action == 4) {
			openPage(4);
			return;
		} else if (action == 3) {
			openPage(3);
			return;
		}
		navigating = false;
	}

	/**
	 * Saves the current form and pushes FormScreen.iteration, matching the pops in action 5, then
	 * stores the target id in "next" for the viewer thread. An action with no case clears
	 * navigating, resets the menu selection and returns without starting the thread.
	 */
	private void openPage(int action) {
		if (backMode == 1) {
			viewer.clearBackForms();
		}
		reloadPending = true;
		saveCurrentForm();
		viewer.iterationVector.addElement(Integer.toString(FormScreen.iteration));
		switch (action) {
		case 0:
			break;
		case 2:
			viewer.getHashtable().put("next", "titlesDrmFormatted.mobi");
			break;
		case 3:
			viewer.getHashtable().put("next",
					Integer.toString(6));
			break;
		case 4:
			viewer.getHashtable().put("next",
					Integer.toString(7));
			break;
		case 25:
			viewer.getHashtable().put("next",
					Integer.toString(9));
			break;
		default:
			navigating = false;
			screenHandler.resetSelection();
			return;
		}
		new Thread(viewer).start();
	}

	/**
	 * Maps a page file name to its numeric id as a string; null is treated as subjectsMain.mobi
	 * and gives "2", and an unknown name gives the empty string. The ids match indexes in
	 * pageNames, such as "names.mobi" giving "5", except searchDataResults.mobi, which gets 8, the
	 * index of search.mobi.
	 */
	public static String pageNameToId(String str) {
		String id = "";
		if ((str == null) || (str.equals("subjectsMain.mobi"))) {
			id = Integer.toString(2);
		} else if (str.equals("categories.mobi")) {
			id = Integer.toString(3);
		} else if (str.equals("record.mobi")) {
			id = Integer.toString(4);
		} else if (str.equals("names.mobi")) {
			id = Integer.toString(5);
		} else if (str.equals("searchDataResults.mobi")) {
			id = Integer.toString(8);
		} else if (str.equals("mainPage1.mobi")) {
			id = Integer.toString(1);
		} else if (str.equals("mail.mobi")) {
			id = Integer.toString(10);
		}
		return id;
	}

	// Runs the task in its own thread and polls once a second;
	// returns false once the configured number of seconds has passed.
	static boolean runWithTimeout(Runnable r) {
		Thread thread = new Thread(r);
		thread.start();
		int cycle = 0;
		// The counter rises before each sleep, so with connectionTimeout 3 the checks fall at
		// about 0, 1 and 2 seconds and false comes after roughly two seconds; the task thread is
		// left running.
		while (thread.isAlive()) {
			cycle++;
			if (cycle == ImageUtils.connectionTimeout)
				return false;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		return true;
	}

	/**
	 * Copies the viewer's parameters into a new Hashtable, so later puts on the viewer's table do
	 * not alter the saved entry, though values are shared; keys must be Strings or the cast
	 * throws. The copy also maps "midp" to the viewer.
	 */
	final void saveCurrentForm() {
		Hashtable hashtable = new Hashtable();
		Enumeration enumer = viewer.getHashtable().keys();
		while (enumer.hasMoreElements()) {
			String str = (String) enumer.nextElement();
			hashtable.put(str, viewer.getHashtable().get(str));
		}
		hashtable.put("midp", viewer);
		viewer.forms.addElement(hashtable);
		viewer.pageIds.addElement(Integer.toString(getPageId()));
	}

	public final void resetBusy(boolean flag) {
		navigating = false;
	}
}
