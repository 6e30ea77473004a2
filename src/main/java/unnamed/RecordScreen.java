/*
 * Controls the record page. run fetches the page from the server, or takes it from the viewer's
 * shared hashtable, into a PageList. onRefresh builds the menu and shows a SlideShowCanvas, and
 * handleAction dispatches menu ids. Opening another record pushes a HistoryEntry onto the static
 * history. Going back pops that entry through restoreState, which sets state to 1 so the next run
 * skips fetching. When backMode is 10, run sends an email instead. The navigating flag blocks a
 * second action while one is being handled.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreFullException;

import mobi.calrero.ImageUtils;

public final class RecordScreen 
extends PageController	
implements Runnable
{
	/**
	 * Shared by all instances; pushState keeps at most 15 entries and drops the oldest.
	 */
	public static Vector history;
	private String subjectId;
	private String categoryId;
	private String pageTitle;
	Integer nextRecordId;
	/**
	 * The last "iteration" value seen by pushState. decrementIteration falls back to it when it
	 * can't parse the value.
	 */
	private static String lastIteration;
	private String data;
	private String nextPage;
	private PageList pageList;
	private String[] subjects;
	/**
	 * 1 right after restoreState; run resets it to 0 and returns without fetching.
	 */
	private byte state;
	String recordId;
	private String[][] recordTable;
	/**
	 * Set while onRefresh waits for pageList to load the first page, cleared when run gets page
	 * data.
	 */
	public static boolean loadingPages;
	
	public RecordScreen(byte mode) {
		nextPage = "";
		subjects = null;
		state = 0;
		recordTable = null;
		backMode = mode;
	}
	
	/**
	 * Returns a message for the user on every path, and the finally closes the store even when
	 * adding fails. A title equal to an existing bookmark's title is refused. The URL is the
	 * "auto_drm" value after its first comma, e.g. "a,b,c" gives "b,c". With no comma, indexOf
	 * gives -1, so the whole value is used.
	 */
	private String saveBookmark() {
		String recordId=viewer.getHashtable().get("recordId").toString();
		String url = ConfigStore.lookup("auto_drm");
		url = url.substring(url.indexOf(",") + 1, url.length()); 
		BookmarkStore bookmarkStore = null;
		try {
			bookmarkStore = new BookmarkStore();
			Vector bookmarks = bookmarkStore.getBookmarks();
			
			for (int i = 0; i < bookmarks.size(); i++) {
				Bookmark bookmark = (Bookmark)bookmarks.elementAt(i);
				if (bookmark.getTitle().equals(dataHandler.getInputText())) {
					navigating = false;
					return "Bookmark name already exist.";
				}
			}
			
			bookmarkStore.addBookmark(url, recordId, dataHandler.getInputText());
			return "Bookmarked Successfully";
		} catch (RecordStoreFullException e) {
			return "RecordStore Full.";
		} catch (Exception e) {
			return "Bookmarked failed";
		} finally {
			if (bookmarkStore != null) {
				bookmarkStore.close();
			}
		}
	}

	public final void run()
	{
		switch(backMode) {
			case 10  :
			{
				// Copies the page title into "subject" so the mail request carries it.
				viewer.getHashtable().put("subject", viewer.getHashtable().get("pageTitle"));
				String url = ImageUtils.buildAuthUrl("mail.mobi", viewer);
				ResponseReader responseReader = new ResponseReader();
				try {
					// A ServerException is ignored so the errorMessage check below picks the
					// message; any other failure leaves mail mode.
					responseReader.fetchVector(url, null);
				} catch (ServerException serverError){
				} catch (Exception ex) {
					handleError(ex);
					backMode = 4;
					return;
				}
				if (responseReader.getResponses().get("errorMessage")!=null) {
					dataHandler.showMessage("Email not sent");
				} else {
					dataHandler.showMessage("Email sent");
				}
				// Going back to mode 4 makes later runs take the default path.
				backMode = 4;
				navigating = false;
				SlideShowCanvas.busy = false;
				dataHandler.redraw();
				return;
			}
			default  :
			{
				if(errorOccurred) {
					return;
				}
				// state 1 means the screen was restored from history
				if(state == 1)
				{
					data = null;
					state = 0;
					return;
				}
				// determine the next page
				if(7 == Integer.parseInt((String)viewer.getHashtable().get("next"))){
					nextPage = "about.mobi";
				}else if(6 == Integer.parseInt((String)viewer.getHashtable().get("next"))){
					nextPage = "help.mobi";
				}else{
					nextPage = "record.mobi";
				}
				if(data != null)
					return;
				// The flag is removed as it is tested. A trailing "record.mobi" is popped from the
				// back list so it isn't doubled, then the previous record is restored.
				if(viewer.getHashtable().remove("backToRecord") != null)
				{
					if(viewer.getBackForm().lastElement().equals("record.mobi"))
						viewer.getBackForm().removeElementAt(viewer.getBackForm().size()-1);
					restoreState();
					return;
				}
				// get the page content, if we don't already have it
				if(viewer.getHashtable().get("data") != null)
				{
					data = (String)viewer.getHashtable().get("data");
					Object tmp;
					if((tmp = viewer.getHashtable().remove("nextRecordId")) != null)
						nextRecordId = Integer.valueOf(tmp.toString());
					recordId = (String)viewer.getHashtable().remove("recordId");
					loadingPages = false;
					pageList = new PageList(viewer.getHashtable());
					return;
				}
				viewer.getHashtable().remove("title");
			    
				if(viewer.getHashtable().get("subjectId") != null) 
			     subjectId=(String)viewer.getHashtable().get("subjectId");
				
				if(viewer.getHashtable().get("categoryId") != null) 	
			     categoryId=(String)viewer.getHashtable().get("categoryId");
				
				// When no record id is given, the remembered subject and category are put back so
				// the request still names them.
				if((viewer.getHashtable().get("recordId")== null) && categoryId!=null && subjectId!=null) {
				  viewer.getHashtable().put("categoryId", categoryId);
			      viewer.getHashtable().put("subjectId", subjectId);
				}
				viewer.getHashtable().remove("subjectsMain");
			
				viewer.getHashtable().remove("subject");
				String url = ImageUtils.buildAuthUrl(nextPage, viewer);
				ImageUtils.clearCache();
				ResponseReader responseReader = new ResponseReader();
				try
				{
					responseReader.fetchVector(url, null);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					handleError(e);
					return;
				}
				if(responseReader.getResponses() == null)
					return;
				// The reply replaces the whole shared hashtable, so keys set before the request
				// are gone.
				viewer.setHashtable(responseReader.getResponses());
			
				Object recordIndex;
				if((recordIndex = viewer.getHashtable().remove("nextRecordId")) != null)
					nextRecordId = Integer.valueOf(recordIndex.toString());
				recordId = (String)viewer.getHashtable().remove("recordId");
				loadingPages = false;
				pageList = new PageList(viewer.getHashtable());
				return;
			}
		}
	}

	public final void onEvent(int id)
	{
		handleAction(id);
	}

	/**
	 * The finally resets navigating on every return, so the flag only guards the synchronous part.
	 * Threads started here run after it is cleared.
	 */
	public final void handleAction(int id)
	{
		try
		{
			if(navigating)
				return;
			navigating = true;
			if(backMode == 10)
				return;
			// Next record: adds "record.mobi" to the back list so going back returns here. With no
			// next id, the error is shown instead.
			if(id == 1 || id == 0)
			{
				viewer.getBackForm().addElement("record.mobi");
				if(nextRecordId == null)
				{
					dataHandler.errorShown = true;
					dataHandler.redraw();
					return;
				}
				loadPage(true, false);
				openRecord(nextRecordId);
				return;
			} else
			if(id == 5)
			{
				// The menu lists are emptied because onRefresh fills them again. Going back to
				// search results is left to the superclass. Otherwise the last history entry is
				// restored, if there is one.
				pendingPages.removeAllElements();
				pendingForms.removeAllElements();
				if(TextEntryCanvas.sharedText == null && dataHandler!=null)
					loadPage(false, true);
				if(null != viewer.getBackForm() && viewer.getBackForm().size() != 0)
				   {
			           if("searchDataResults.mobi".equals(viewer.getBackForm().lastElement())){
			              viewer.getHashtable().put("next","searchDataResults.mobi");
			              super.handleAction(id);
			              return;
			           }
				   }
				if(history != null && history.size() > 0)
				{
					viewer.removeLastForm();
					restoreState();
					onRefresh();
					navigating = false;
					return;
				}
				// With no history left, going back leaves this screen, so history is cleared
				// first.
				history = null;
				super.handleAction(id);
				return;
			} else
			if(id == 10)
			{
				history = null;
				super.handleAction(id);
				return;
			} else
			if(id == 12)
			{
				// Home: clears history and loads the main page on a new thread.
				history = null;
				viewer.getHashtable().put("next", "mainPage1.mobi");
				new Thread(viewer).start();
				return;
			} else
			if(id == 14)
			{
				// Bookmark: saves the current title and record id and shows the result message.
				if(isInputTooShort())
					return;
				viewer.getHashtable().put("title", pageTitle);
				viewer.getHashtable().put("recordId", recordId);
				viewer.getHashtable().put("next", Integer.toString(11));
				dataHandler.showMessage(saveBookmark());
				dataHandler.redraw();
				return;
			} else
			if(id == 15)
			{
				handleSelection();
				return;
			} else
			if(id == 18 || id == 17)
			{
				if(isInputTooShort())
					return;
				viewer.getHashtable().put("address", dataHandler.getInputText());
			    viewer.getHashtable().put("next", Integer.toString(10));
				backMode = 10;
				new Thread(this).start();
				return;
			} else
			if(id == 19)
			{
				if(isInputTooShort())
					return;
				// The state is saved before opening the editor so going back can restore this
				// record.
				pushState();
				viewer.getHashtable().put("data", dataHandler.title);
				viewer.getHashtable().put("splitId", viewer.getHashtable().get("splitId"));
				viewer.getHashtable().put("next", "editor.mobi");
				viewer.getHashtable().put("title", pageTitle);
				viewer.getHashtable().put("recordId", recordId);
				new Thread(viewer).start();
				return;
			} else
			if(id == 21)
			{
				if(isInputTooShort())
					return;
				// Name search on the entered text, with the current record saved to history first.
				pushState();
				viewer.recordItem = dataHandler;
				viewer.getHashtable().put("search", dataHandler.getInputText());
				viewer.getHashtable().put("searchType", "name");
				viewer.getHashtable().put("next", pageNameToId("searchDataResults.mobi"));
				new Thread(viewer).start();
				return;
			} else
			if(id == 13)
			{
				// Id 13 is the Exit entry that onRefresh adds.
				ready = true;
				pageState = 2;
				dataHandler.redraw();
				return;
			} else
			{
				// Any other id opens the bookmark page with the current title and record id.
				viewer.getHashtable().put("title", pageTitle);
				viewer.getHashtable().put("recordId", recordId);
				viewer.getHashtable().put("next", "bookmark.mobi");
				super.handleAction(id);
				return;
			}
		}
		finally
		{
			navigating = false;
		}
	}

	/**
	 * Counts characters after trimming: " a " trims to "a", length 1, and is refused. Clearing
	 * navigating lets the user try again.
	 */
	private boolean isInputTooShort() {
		if (dataHandler.getInputText().trim().length() < 2) {
			dataHandler.showMessage(ConfigStore.lookup("min_search"));
			navigating = false;
			dataHandler.redraw();
			return true;
		}
		return false;
	}

	/**
	 * Selection mode 1 loads the page at the selected item, mode 4 opens the record whose id is at
	 * the selected index, and mode 5 scrolls to a link's row. Modes 1 and 4 reset the mode to 0
	 * first.
	 */
	public final void handleSelection()
	{
		int id;
		if((id = dataHandler.getSelectionMode()) == 1)
		{
			dataHandler.setSelectionMode(0);
			pageList.loadPageAt(dataHandler.itemIndex, this);
		} else
		if(id == 4)
		{
			dataHandler.setSelectionMode(0);
			openRecord(new Integer(Integer.parseInt((String)pageList.recordIds.elementAt(getSelectedIndex()))));
		} else
		if(id == 5)
		{
			findLinkRow();
		}
	}

	/**
	 * Pages the record to the anchor that the selected form link leads to.
	 */
	public final void findLinkRow()
	{
		int i = dataHandler.findLinkRow();
		dataHandler.scrollTo(i);
	}

	public final void showImage(Image image)
	{
		ImageScreen imageScreen = new ImageScreen(image, this, dataHandler);
		viewer.getDisplay().setCurrent(imageScreen);
	}

	/**
	 * Pops the latest HistoryEntry back into the fields, so history must hold at least one entry.
	 */
	private void restoreState()
	{
		HistoryEntry historyEntry = (HistoryEntry)history.lastElement();
		subjects = historyEntry.subjects;
		pageList = historyEntry.pageList;
		pageTitle = historyEntry.pageTitle;
		nextRecordId = historyEntry.nextRecordId;
		recordId = historyEntry.recordId;
		recordTable = historyEntry.recordTable;
		String iteration = decrementIteration((String)viewer.getHashtable().get("iteration"));
		viewer.getHashtable().put("iteration", iteration);
		state = 1;
		history.removeElementAt(history.size() - 1);
	}

	/**
	 * Example: "5" gives "4", and null gives "". Text that isn't a number gives lastIteration, or
	 * "" when it is unset.
	 */
	private static String decrementIteration(String n)
	{
		if(n == null)
			return "";
		try
		{
			int i = Integer.parseInt(n);
			return Integer.toString(i - 1);
		} catch(NumberFormatException _ex)
		{
			if(lastIteration != null)
				return lastIteration;
		}
		return "";
	}

	/**
	 * Runs run through runWithTimeout unless locked, then builds the menu. pendingPages holds
	 * labels and pendingForms holds the action ids at the same index; e.g. the search label pairs
	 * with "21", which handleAction handles. About and help pages get neither the four main
	 * entries nor Exit.
	 */
	public final void onRefresh()
	{
		if(!locked && !runWithTimeout(this))
		{
			handleError(new StateException(1));
		}
		if(errorOccurred)
		{
			navigating = false;
			errorOccurred = false;
			return;
		}
		if(backMode == 10 || backMode == 11)
			return;
		if(data == null)
			data = (String)viewer.getHashtable().get("data");
		if(pageTitle == null)
			pageTitle = (String)viewer.getHashtable().get("pageTitle");
		switch(backMode){
			case 6  : this.pageTitle=ConfigStore.lookup("help"); break;
			case 7  : this.pageTitle=ConfigStore.lookup("about"); break;
		}
		boolean check = nextPage.equals("about.mobi") || nextPage.equals("help.mobi") || nextPage.equals("titlesDrmFormatted.mobi");
		if(!check) 
		{
			pendingPages.addElement(ConfigStore.getString("search"));
			pendingForms.addElement(Integer.toString(21));
			pendingPages.addElement(ConfigStore.getString("email"));
			pendingForms.addElement(Integer.toString(17));
			pendingPages.addElement(ConfigStore.getString("bookmark"));
			pendingForms.addElement(Integer.toString(14));
			pendingPages.addElement(homeLabel);
			pendingForms.addElement(Integer.toString(10));
		}
		
		if(!nextPage.equals("about.mobi") && !nextPage.equals("help.mobi"))
		{
			pendingPages.addElement(ConfigStore.lookup("exit"));
			pendingForms.addElement(Integer.toString(13));
		}
		viewer.getHashtable().remove("data");
		// With no content yet, the first page is loaded in the background and the canvas is shown
		// later.
		if(subjects == null && (data == null || data.trim().equals("")) && null != pageList.getFirstPage()){
			dataHandler = null;
			loadingPages = true;
			pageList.loadPageAt(0, this);
			return;
		}
		try
		{
			if(dataHandler == null)
				dataHandler = new SlideShowCanvas(data, pageList, this, pageTitle,subjects);
			else
				dataHandler.reset(data, pageList, this, pageTitle, subjects);
			// A charCount of 1 calls prepare once, then resets the count.
			if(TextEntryCanvas.charCount == 1) {
			   dataHandler.prepare();
			   TextEntryCanvas.charCount=0;
			}
				
		}
		catch(Throwable throwable)
		{
			throwable.printStackTrace();
		}
		viewer.getDisplay().setCurrent(dataHandler);
	}

	/**
	 * Saves a snapshot for going back. A 16th entry pushes out the oldest, so at most 15 are kept.
	 */
	private void pushState()
	{
		if(history == null)
			history = new Vector();
		history.addElement(new HistoryEntry(subjects, pageList, pageTitle, nextRecordId, recordId, recordTable));
		if(history.size() > 15)
			history.removeElementAt(0);
		Object iteration;
		if((iteration = viewer.getHashtable().get("iteration")) != null)
			lastIteration = iteration.toString();
	}

	/**
	 * The state is pushed before the viewer thread starts, so going back returns to the current
	 * record.
	 */
	private void openRecord(Integer recordIndex)
	{
		viewer.getHashtable().remove("title");
		viewer.getHashtable().put("recordId", recordIndex.toString());
		viewer.getHashtable().put("next", Integer.toString(4));
		pushState();
		new Thread(viewer).start();
	}

	public final String getTitle()
	{
		return "record.mobi";
	}

	/**
	 * Static; returns 0 when no canvas exists yet.
	 */
	public static int getSelectedIndex()
	{
		if(dataHandler == null){
			return 0;
		}else{
			return dataHandler.itemIndex;
		}
	}

	public final void setSubjects(String[] tokens)
	{
		subjects = tokens;
	}

	public final String[][] getRecordTable()
	{
		return recordTable;
	}

	public final void setRecordTable(String[][] table)
	{
		recordTable = table;
	}

	public final byte getPageId()
	{
		return backMode;
	}

	public final void onSelect(int i)
	{
	}

	public final String[] getMenuItems()
	{
		return null;
	}

	public final boolean isLoading()
	{
		return ready;
	}

	public final String getUrl()
	{
		return "";
	}

	/**
	 * Clearing dataHandler makes onRefresh build a new SlideShowCanvas.
	 */
	public final void onShow()
	{
		ready = false;
		TextEntryCanvas.overlayDirty = true;
		locked = true;
		dataHandler = null;
		pageState = 0;
		onRefresh();
	}

	public final void loadPage(boolean forward, boolean backward)
	{
		if(dataHandler != null)
			dataHandler.setTransition(forward, backward);
	}

	public final void onHide()
	{
		ready = false;
		TextEntryCanvas.overlayDirty = true;
		locked = true;
		pageState = 0;
		if(screenHandler != null)
			screenHandler.close();
	}

	public final void setParams(Hashtable hashtable)
	{
		pageList = new PageList(hashtable);
	}

	public final Integer getPageIndex()
	{
		return nextRecordId;
	}
}
