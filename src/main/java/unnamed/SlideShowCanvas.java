/*
 * Lays out one page of text, with style markers and image rows, into an off-screen buffer and
 * paints it under a title bar with a menu and soft keys, letting the keys move an orange highlight
 * between links, form items and thumbnails. init splits the comma lists from the PageList into
 * parallel vectors, sorts them by offset, wraps the text into lines plus per-line "style|offset"
 * arrays, and draws the first page with drawPage. The -2 and -1 keys go through findLink and
 * moveSelection, which either move the highlight or change scrollTop, redraw the buffer and start
 * a thread on run that repaints the slide frames. paint reads the state those handlers and threads
 * leave behind, mostly scrollTop, visibleLines, selectedY, lastKey and enlargeOffset. reset clears
 * the fields and runs init again so one instance can show another page.
 */
package unnamed;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mobi.calrero.ImageUtils;

/**
 * Every thread here, the screen refresher and the slide and scroll animators, runs this object's
 * run method; which loop a thread spends its time in depends on the fields set just before it
 * starts.
 */
public final class SlideShowCanvas extends TextEntryCanvas implements Runnable {
	/**
	 * The page text passed to init; parseFlags prefixes two spaces to it when the first flag is
	 * "1".
	 */
	public String title = null;
	/**
	 * Index into thumbs of the highlighted image, or -1 when none; paintThumbRow clamps it into
	 * the pagePaths range before use.
	 */
	private byte selectedThumb = -1;
	/**
	 * Index of the last image drawn by drawPage, which raises it before drawing each image row, so
	 * it must sit one below the page's first image when drawing starts.
	 */
	private byte imageIndex = -1;
	/**
	 * Index into pageList.recordIds of the selected link or form item, -1 before the first one.
	 */
	public short itemIndex = -1;
	private String heading = null;
	private PageList pageList = null;
	private RecordScreen recordScreen = null;
	/**
	 * Wrapped display lines; the string "-1" marks a row taken by an image.
	 */
	private String[] lines = null;
	/**
	 * For each line, its style changes as "style|offset" strings in offset order, or null for a
	 * line with no style change.
	 */
	private String[][] spans = null;
	private short lineCount = 0;
	private byte leftMargin = 5;
	/**
	 * Y position where drawLabel draws the next text; buffer-relative during drawPage, but set to
	 * screen positions such as selectedY by paintLink.
	 */
	short cursorY = 0;
	/**
	 * Index of the first line drawn into buffer.
	 */
	private int scrollTop = 0;
	/**
	 * Lines on the current page: defaultLines less the rows covered by images, recomputed by
	 * drawPage and moveSelection.
	 */
	private byte visibleLines = 0;
	/**
	 * Line index where the current page ends; -2 scrolls forward only while it is below lineCount,
	 * and -1 scrolls back only while it is above visibleLines.
	 */
	private short pageLimit = 0;
	private boolean scrollingUp = false;
	private boolean scrollingDown = false;
	private Image buffer = null;
	/**
	 * Kind of the current selection: 1 for an image row, 4 for a style 4 span, 5 for a style 5
	 * span, 0 when none.
	 */
	private byte selectionMode = 0;
	private boolean needsRedraw = false;
	boolean highlight = false;
	private boolean slidingUp = false;
	private boolean slidingDown = false;
	/**
	 * Position in PageList.specialIndexes, stepped up by findLink and down by moveSelection when
	 * they pass a style 5 span.
	 */
	private short historyPos = -1;
	private int indentOffset = 0;
	private Thread refreshThread = null;
	private Thread animThread = null;
	private byte animState = 0;
	private Vector labels = new Vector();
	private Vector values = new Vector();
	private Vector kinds = new Vector();
	private Vector linkLabels = new Vector();
	private Vector linkValues = new Vector();
	private Vector flags = new Vector();
	/**
	 * Direction of the last vertical key: 1 after -1, 2 after -2; drawPage, paintThumbRow and
	 * scrollEnlarged branch on it.
	 */
	private byte navMode = 0;
	private byte repaintMode = 0;
	private byte lastDir = 0;
	private byte pendingDir = 0;
	private boolean wrapped = false;
	/**
	 * Line and span index of the current selection; -1 means none, so the next forward search
	 * starts at the top of the page and at span 0.
	 */
	private short selectedRow = -1;
	private short selectedSub = -1;
	/**
	 * Set when a new selection is found; the next paint draws its highlight through paintThumbRow,
	 * which clears it again.
	 */
	private boolean inLinkMode = false;
	/**
	 * Screen y of the selected line, kept by updateSelectedY.
	 */
	private short selectedY = 0;
	private int selectedLine = 0;
	/**
	 * Where paintLink last drew a highlight, so the next highlight first repaints the buffer over
	 * it; 0 means nothing to erase.
	 */
	private short savedY = 0;
	private int savedLine = 0;
	private boolean clipped = false;
	private Image[] thumbs = null;
	private Image[] scaledThumbs = null;
	/**
	 * Scaled thumbnails are this many line heights tall.
	 */
	private byte thumbScale = 4;
	/**
	 * Lines that fit on a page with no images, computed in init; drawPage starts from it on every
	 * redraw.
	 */
	private byte defaultLines = 0;
	boolean painted = false;
	private Image homeIcon = null;
	private Image enlargedImage = null;
	private boolean showEnlarged = false;
	/**
	 * How far enlargedImage is scrolled up, in pixels; scrollEnlarged moves it at most 20 per key
	 * press.
	 */
	private int enlargeOffset = 0;
	private byte linkState = 0;
	private boolean resetY = false;
	/**
	 * Copy of the previous page taken before a forward scroll; paint slides it away over the new
	 * buffer.
	 */
	private Image snapshot = null;
	private Image zoomHint = null;
	private Image moreArrow = null;
	private boolean hasImage = false;
	private boolean overflow = false;
	boolean errorShown = false;

	/**
	 * Clears the screen handler's selection and drops the handler, then flushes cached images
	 * before laying out the page.
	 */
	public SlideShowCanvas(String title, PageList pageList,
			RecordScreen recordScreen, String heading, String[] lines) {
		if (PageController.screenHandler != null) {
			PageController.screenHandler.selection = 0;
			PageController.screenHandler = null;
		}
		ImageUtils.flush();
		init(title, pageList, recordScreen, heading, lines);
	}

	/**
	 * Returns the inherited and own fields to their starting values, then runs init and refresh so
	 * the same canvas shows a new page; the handler's cached images are released before init
	 * allocates new ones.
	 */
	public final void reset(String title, PageList pageList,
			RecordScreen recordScreen, String heading, String[] lines) {
		if (PageController.screenHandler != null) {
			PageController.screenHandler.backBuffer = null;
			PageController.screenHandler.menuBuffer = null;
			PageController.screenHandler.scrollBuffer = null;
			PageController.screenHandler.homeIcon = null;
		}
		this.menuBuffer = null;
		this.scrollBuffer = null;
		this.menuX = 0;
		this.itemCount = 5;
		this.selectedIndex = -1;
		this.animPhase = 0;
		this.animSubPhase = 0;
		this.menuScrollX = 0;
		this.menuScrollXAlt = 0;
		this.softKeyState = 0;
		this.tipMode = 0;
		this.pendingAction = -1;
		this.running = true;
		this.paused = false;
		this.keyHeld = false;
		this.scrollingText = false;
		this.titleX = 0;
		this.title = null;
		this.selectedThumb = -1;
		this.imageIndex = -1;
		this.itemIndex = -1;
		this.heading = null;
		this.pageList = null;
		this.recordScreen = null;
		this.hasImage = false;
		this.overflow = false;
		this.lines = null;
		this.spans = null;
		this.lineCount = 0;
		this.leftMargin = 5;
		this.cursorY = 0;
		this.scrollTop = 0;
		this.visibleLines = 0;
		this.pageLimit = 0;
		this.scrollingUp = false;
		this.scrollingDown = false;
		this.buffer = null;
		ImageUtils.flush();
		this.selectionMode = 0;
		this.needsRedraw = false;
		this.highlight = false;
		this.slidingUp = false;
		this.slidingDown = false;
		this.historyPos = -1;
		this.navMode = 0;
		this.repaintMode = 0;
		this.lastDir = 0;
		this.pendingDir = 0;
		this.wrapped = false;
		this.selectedRow = -1;
		this.selectedSub = -1;
		this.inLinkMode = false;
		this.selectedY = 0;
		this.selectedLine = 0;
		this.savedY = 0;
		this.savedLine = 0;
		this.clipped = false;
		this.defaultLines = 0;
		this.painted = false;
		this.homeIcon = null;
		this.imageSelected = false;
		// The enlarged image and its scroll offset are kept while sharedText holds a pending
		// notice, and cleared otherwise.
		if (sharedText == null) {
			this.enlargeOffset = 0;
			this.enlargedImage = null;
		}
		this.caretX = 10;
		// Empties any typed input left from the previous page.
		this.inputBuffer.delete(0, this.inputBuffer.length());
		ImageUtils.flush();
		init(title, pageList, recordScreen, heading, lines);
		// paintStep 0 keeps paint off the loading screen for the first refresh.
		this.paintStep = 0;
		refresh();
	}

	/**
	 * Lays out the page: loads icons, builds the menu, computes how many lines fit, builds lines
	 * and spans either from the PageList style lists (lines null) or from the given lines and
	 * recordScreen's table, then draws the first page into buffer and sets the state keyPressed
	 * and paint rely on.
	 */
	private void init(String title, PageList pageList,
			RecordScreen recordScreen, String heading, String[] lines) {
		// Small screens never play the slide transition.
		if (smallScreen) {
			this.slidingIn = false;
			this.animating = false;
			this.restartSlide = false;
		}
		if (PageController.screenHandler != null)
			PageController.screenHandler.selection = 0;
		this.labels = new Vector();
		this.values = new Vector();
		this.kinds = new Vector();
		this.linkLabels = new Vector();
		this.linkValues = new Vector();
		this.flags = new Vector();
		RecordScreen.loadingPages = false;
		this.title = title;
		this.pageList = pageList;
		this.recordScreen = recordScreen;
		this.heading = heading;
		this.thumbs = pageList.getThumbnails();
		this.screenWidth = (short) this.getWidth();
		this.scrollOffset = (short) this.getHeight();
		// A blank title with no lines stops here, before any line height, buffer or lines exist.
		if (title != null && title.trim().length() == 0 && lines == null)
			return;
		// state holds the line height used for paging and thumbnail scaling.
		this.state = (byte) systemUnderlinedFont.getHeight();
		this.homeIcon = ResourceLoader.loadImage(7);
		this.zoomHint = ResourceLoader.loadImage(38);
		this.moreArrow = ResourceLoader.loadImage(9);
		buildMenu(recordScreen);
		// dialogState is the height kept free at the bottom for the menu, or one font line when
		// there is no menu buffer.
		this.dialogState = menuBuffer != null ? (byte) menuBuffer.getHeight()
				: (byte) mobi.calrero.MidpSupport.fonts[mobi.calrero.MidpSupport.fontSetIndex]
						.getHeight();
		// Example: bottomY 300, soft key bar 20, header 30, dialogState 20 and line height 15 give
		// (300 - 74) / 15 = 15 lines per page, the integer division dropping the remainder.
		this.visibleLines = (byte) ((SplashCanvas.bottomY - (this.softKeyBar.getHeight()
				+ this.headerImage.getHeight() + this.dialogState + 4)) / this.state);
		this.pageLimit = (short) this.visibleLines;
		this.defaultLines = this.visibleLines;
		// Without given lines the page is parsed from the PageList; otherwise the given lines are
		// paired with the span table recordScreen kept from an earlier layout.
		if (lines == null) {
			this.parseFlags(pageList.pageFlags);
			// Each call appends entries whose kind code follows the letter: B 3, I 2, A 4, F 5.
			this.addStyles(pageList.boldValues.trim(),
					pageList.boldLabels.trim(), 'B');
			this.addStyles(pageList.italicValues.trim(),
					pageList.italicLabels.trim(), 'I');
			this.addStyles(pageList.actionValues.trim(),
					pageList.actionLabels.trim(), 'A');
			this.addStyles(pageList.formValues.trim(),
					pageList.formLabels.trim(), 'F');
			// Both sorts order entries by numeric offset, keeping the paired vectors aligned.
			this.sortStyles();
			this.sortLinks();
			// Any Throwable other than the two index exceptions stores an out-of-memory message in
			// the viewer's table and stops init before lineCount and the buffer are set.
			try {
				if (title.trim().length() != 0) {
					this.layoutText(title);
				}
			} catch (NoSuchElementException e) {
				e.printStackTrace();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
				recordScreen.viewer.getHashtable().put("errorMessage",
						ConfigStore.lookup("outofmemory"));
				return;
			}
			this.lineCount = (short) this.lines.length;
			this.scaleThumbnails();
			// The span table handed to recordScreen here is what the else branch reads back with
			// getRecordTable.
			recordScreen.setSubjects(this.lines);
			recordScreen.setRecordTable(this.spans);
		} else {
			this.scaleThumbnails();
			this.lines = lines;
			this.spans = recordScreen.getRecordTable();
			this.lineCount = (short) this.lines.length;
		}
		this.navMode = 2;
		if (this.titleImage == null)
			this.titleImage = Image.createImage(screenWidth, this.softKeyBar
					.getHeight());
		this.buffer = Image.createImage(screenWidth, SplashCanvas.bottomY
				- (this.softKeyBar.getHeight() + this.headerImage.getHeight() + this.dialogState));
		this.drawPage();
		this.drawTitle(heading);
		// restartSlide prepares ten shrinking frames of the page and starts a thread whose first
		// loop in run steps through them.
		if (this.restartSlide) {
			this.restartSlide = false;
			this.slidingIn = false;
			this.animating = false;
			this.frameIndex = 0;
			buildSlideFrames();
			this.paintStep = 0;
			(new Thread(this)).start();
		}
		// With no transition under way, the shared transition image is released.
		if (!this.slidingIn && !this.animating) {
			sharedImage = null;
			ImageUtils.flush();
		}
		this.titleX = (short) (this.boldFont.stringWidth("W") * 3);
		// The heading scrolls when it is wider than the screen less six widths of "W".
		if (this.boldFont.stringWidth(heading) > this.screenWidth
				- (this.boldFont.stringWidth("W") * 6))
			this.scrollingText = true;
		// The refresh thread is only created here; paintOverlay starts it on the first paint, so
		// start never runs twice for this instance.
		if (this.selection == 0) {
			this.refreshThread = new Thread(this);
			this.selection = 1;
			this.active = true;
		}
		// hasSelection marks a page with more lines than fit.
		if (this.lineCount > this.visibleLines) {
			this.hasSelection = true;
		}
		this.selectedThumb = -1;
		// repaintMode 1 makes keyPressed ignore keys until paint completes a normal pass and sets
		// it back to 0.
		this.repaintMode = 1;
		this.dirty = false;
		// cursorY starts just below the header and title, in screen coordinates.
		this.cursorY = (short) (this.headerImage.getHeight() + this.softKeyBar
				.getHeight() + 4);
	}

	/**
	 * Makes a scaled copy of each thumbnail, 15 pixels narrower than the canvas and thumbScale
	 * line heights tall; with a 15 pixel line that is 60 pixels.
	 */
	private void scaleThumbnails() {
		if (this.thumbs != null) {
			this.scaledThumbs = new Image[this.thumbs.length];
			for (int i = 0; i < this.thumbs.length; i++)
				this.scaledThumbs[i] = this.scaleImage(this.thumbs[i], this.getWidth()
						- 15, state * this.thumbScale);
		}
	}

	/**
	 * Splits a comma list into flags, one string per entry: "1,12," gives "1" and "12", the empty
	 * tail ending the loop. layoutText inserts an image row where a flag equals the characters
	 * consumed. A first flag of "1" prefixes two spaces to the title and adds 2 to indentOffset.
	 */
	private void parseFlags(String str) {
		if (pageList.hasFlags() && !str.equals("")) {
			while (true) {
				if (str.indexOf(",") != -1) {
					int i = str.indexOf(",");
					flags.addElement(str.substring(0, i));
					str = str.substring(i + 1);
				} else {
					if (str.equals("")) {
						break;
					}
					flags.addElement(str);
					str = "";
				}
			}
			if ((flags.elementAt(0)).equals("1")) {
				title = "  " + title;
				indentOffset += 2;
			}
		}
	}

	/**
	 * Splits the comma lists v and t in step, appending each v entry to labels, the t entry at the
	 * same position to values and c's kind code to kinds; for 'A' the pair also goes to linkLabels
	 * and linkValues. Example: v "3,10", t "x,y", c 'B' adds labels 3 and 10, values x and y, and
	 * kind "3" twice. t must have a comma wherever v has one, or substring gets -1 and throws; an
	 * empty v adds nothing.
	 */
	private void addStyles(String v, String t, char c) {
		if (v.equals("")) {
			return;
		} else {
			String v1 = "";
			while (true) {
				if (v.indexOf(",") != -1) {
					int comma = v.indexOf(",");
					v1 = v.substring(0, comma);
					labels.addElement(v1);
					if (c == 'A')
						linkLabels.addElement(v.substring(0, comma));
					v = v.substring(comma + 1);
					int i = t.indexOf(",");
					v1 = t.substring(0, i);
					values.addElement(v1);
					if (c == 'A')
						linkValues.addElement(v1);
					t = t.substring(i + 1);
				} else {
					if (v.equals(""))
						return;
					labels.addElement(v);
					if (c == 'A')
						linkLabels.addElement(v);
					v = "";
					v1 = String.valueOf(t);
					values.addElement(v1);
					if (c == 'A')
						linkValues.addElement(t);
					t = "";
				}
				// The kind is appended once per pair after either branch, so labels, values and
				// kinds keep the same length.
				if (c == 'B')
					kinds.addElement(Integer.toString(3));
				else if (c == 'I')
					kinds.addElement(Integer.toString(2));
				else if (c == 'A')
					kinds.addElement(Integer.toString(4));
				else if (c == 'F')
					kinds.addElement(Integer.toString(5));
			}
		}
	}

	/**
	 * Exchange sort of labels by numeric value, swapping values and kinds at the same positions so
	 * each triple stays together. Only Errors are caught; a non-numeric label still throws
	 * NumberFormatException to the caller.
	 */
	private void sortStyles() {
		try {
			for (int i = 0; i < labels.size(); i++) {
				for (int j = i + 1; j < labels.size(); j++) {
					Object t1 = labels.elementAt(i);
					Object t2 = labels.elementAt(j);
					int l1 = Integer.parseInt(t1.toString());
					int l2 = Integer.parseInt(t2.toString());
					if (l1 > l2) {
						Object temp1 = labels.elementAt(j);
						labels.setElementAt(labels.elementAt(i), j);
						labels.setElementAt(temp1, i);
						Object temp2 = values.elementAt(j);
						values.setElementAt(values.elementAt(i), j);
						values.setElementAt(temp2, i);
						Object temp3 = kinds.elementAt(j);
						kinds.setElementAt(kinds.elementAt(i), j);
						kinds.setElementAt(temp3, i);
					}
				}
			}
		}

		catch (Error e) {
		}

	}

	/**
	 * Orders linkLabels by numeric value with the same exchange, moving linkValues alongside.
	 */
	private void sortLinks() {
		for (int i = 0; i < linkLabels.size(); i++) {
			int j = Integer.parseInt((String) linkLabels.elementAt(i));
			for (int g = i + 1; g < linkLabels.size(); g++) {
				int h = Integer.parseInt((String) linkLabels.elementAt(g));
				if (j > h) {
					Object temp1 = linkLabels.elementAt(g);
					linkLabels.setElementAt(linkLabels.elementAt(i), g);
					linkLabels.setElementAt(temp1, i);
					Object temp2 = linkValues.elementAt(g);
					linkValues.setElementAt(linkValues.elementAt(i), g);
					linkValues.setElementAt(temp2, i);
				}
			}
		}
	}

	/**
	 * Wraps text to the screen width, collecting one display string per line in vt and that line's
	 * style tags in sVector, then turns them into lines and, through buildSpans, spans.
	 */
	private void layoutText(String text) {
		Vector vt = new Vector();
		// consumedChars is a static count of characters the wrapper has used; image flags are
		// matched against it, so it must start at 0 for each page.
		WordWrapEnumeration.consumedChars = 0;
		Vector sVector = new Vector();
		Vector ncVector = new Vector();
		// ncVector holds a single null and is shared by every image row; buildSpans turns such
		// rows into null spans.
		ncVector.addElement(null);
		WordWrapEnumeration parser = new WordWrapEnumeration(text,
				screenWidth, labels, values, kinds);
		// The fields are dropped once the parser has received the style vectors.
		labels = null;
		values = null;
		kinds = null;
		ImageUtils.flush();
		// The second condition lets an image flag equal to the final character count add a row
		// after the wrapper has run out of text.
		while (parser.hasMoreElements()
				|| (flags.size() > 0 && Integer.parseInt((String) flags
						.lastElement()) == WordWrapEnumeration.consumedChars)) {
			System.gc();
			Runtime.getRuntime().gc();
			// Example: with flag "12", once 12 characters are used the next pass adds an image row
			// and raises the count to 13, so the same flag does not match again.
			if (flags.indexOf(WordWrapEnumeration.consumedChars + "") != -1) {
				// an image occupies this line
				vt.addElement("-1");
				sVector.addElement(ncVector);
				WordWrapEnumeration.consumedChars++;
			} else {
				String str = parser.nextElement().toString();
				sVector.addElement(parser.getTags());
				vt.addElement(str);
			}
		}
		// Trailing empty lines are dropped. If every line is empty, none is left.
		while (vt.size() > 0 && vt.lastElement().equals("")) {
			vt.removeElementAt(vt.size() - 1);
		}
		lines = new String[vt.size()];
		vt.copyInto(lines);
		// buildSpans reads lines, so lines must be filled first.
		buildSpans(sVector);
		ImageUtils.flush();
	}

	/**
	 * Converts each row's tag vector into a String array in spans, after moving any leading "8|-2"
	 * marker to the end of the previous row with that row's trimmed text length as its offset.
	 * Example: a previous line "Hello " turns the marker into "8|5".
	 */
	private void buildSpans(Vector rows) {
		Vector previous = new Vector();
		for (int i = 0; i < rows.size(); i++) {
			Vector row = (Vector) rows.elementAt(i);
			if (null != row.elementAt(0)
					&& row.elementAt(0).equals(8 + "|-2")) {
				// move the marker to the end of the previous line
				row.removeElementAt(0);
				// This assumes i > 0; a marker on the first row would index -1 and throw.
				previous = (Vector) rows.elementAt(i - 1);
				// A row without styles, such as an image row holding the shared placeholder, gets a
				// vector of its own.
				if (previous == null || previous.elementAt(0) == null)
					previous = new Vector();
				previous.addElement(8 + "|"
						+ lines[i - 1].trim().length());
				rows.removeElementAt(i - 1);
				rows.insertElementAt(previous, i - 1);
				rows.removeElementAt(i);
				if (row.size() == 0) {
					row.addElement(null);
				}
				rows.insertElementAt(row, i);
			}
		}
		// Each row gets an array the size of its vector; meeting a null element replaces the whole
		// row with null, which drawPage draws as a line without style changes.
		spans = new String[rows.size()][];
		if (rows != null) {
			for (int i = 0; i < rows.size(); i++) {
				if (null != rows.elementAt(i))
					spans[i] = new String[((Vector) rows
							.elementAt(i)).size()];
				for (int j = 0; j < ((Vector) rows
						.elementAt(i)).size(); j++) {
					if (null != rows.elementAt(i))
						if (null != ((Vector) rows.elementAt(i))
								.elementAt(j))
							spans[i][j] = ((Vector) rows
									.elementAt(i)).elementAt(
									j).toString();
						else
							spans[i] = null;
				}
			}
		}
	}

	/**
	 * Redraws buffer with the lines from scrollTop down, stopping at the page bottom. Image rows
	 * draw a thumbnail and shrink visibleLines by the rows it covers; styled lines are drawn piece
	 * by piece, each span's offset being where its style begins. After -1 it first recounts which
	 * image and item lie before the page end so backward selection can continue from there.
	 */
	private void drawPage() {
		// cursorY is buffer-relative here, 4 pixels below the top.
		cursorY = 4;
		visibleLines = defaultLines;
		Graphics bg = buffer.getGraphics();
		if (bhgMode) {
			bg.setColor(0xffffff);
		} else {
			bg.setColor(0x000000);
		}
		bg.fillRect(0, 0, getWidth(), SplashCanvas.bottomY);
		if (!bhgMode) {
			bg.drawImage(homeIcon, 3, 3, Graphics.LEFT | Graphics.TOP);
		}
		bg.setColor(0x000000);
		bg.drawLine(0, buffer.getHeight() - 1, buffer.getWidth(),
				buffer.getHeight() - 1);
		bg.drawLine(buffer.getWidth() - 1, 0, buffer.getWidth() - 1, buffer
				.getHeight());
		bg.setFont(plainFont);
		if (navMode == 1) {
			int images = -1;
			for (int record = 0; record < visibleLines + scrollTop
					&& record < lineCount; record++) {
				if (lines[record].equals("-1")) {
					images += 1;
				}
			}
			selectedThumb = (byte) images;
			images = 0;
			for (int j = scrollTop; j < visibleLines + scrollTop
					&& j < lineCount; j++) {
				if (lines[j].equals("-1")) {
					images += 1;
				}
			}
			imageIndex = (byte) (selectedThumb - images);
			lastDir = 1;
			// itemIndex counts images and style 4 or 5 spans before the page end, starting from
			// -1, so it is the index of the last such item; pendingDir 1 tells moveSelection not
			// to step it back for the next selection.
			int rd = -1;
			for (int record = 0; record < visibleLines + scrollTop
					&& record < lineCount; record++) {
				if (lines[record].equals("-1")) {
					rd += 1;
				}
				if (spans[record] != null) {
					for (int in = 0; in < spans[record].length; in++) {
						int[] parts = parseSpan(record, in);
						switch (parts[0]) {
						case 4:
						case 5:
							rd += 1;
							break;
						}
					}
				}
			}
			itemIndex = (short) rd;
			pendingDir = 1;
		}
		for (int row = scrollTop; row < visibleLines + scrollTop
				&& row < lineCount; row++) {
			// The image index stops at the last path, so any further image rows repeat the last
			// thumbnail.
			if (lines[row].equals("-1")) {
				if (imageIndex < (pageList.pagePaths.length - 1)) {
					imageIndex += 1;
				}
				paintThumb(bg, imageIndex);
				// The full thumbnail height is added less one line of the current font, because
				// the advance at the end of the loop adds a line.
				cursorY += thumbs[imageIndex].getHeight()
						- bg.getFont().getHeight();
				// Example: a 60 pixel scaled thumbnail with 15 pixel lines takes 60 / 15 - 1 = 3
				// lines off the page; the next check keeps the page reaching at least this row.
				visibleLines -= scaledThumbs[imageIndex].getHeight() / state
						- 1;
				if (visibleLines + scrollTop <= row) {
					visibleLines = (byte) (row - scrollTop + 1);
				}
				// pageLimit is shortened only while it still equals defaultLines, which holds on
				// the first page.
				if (pageLimit == defaultLines && row <= visibleLines) {
					pageLimit = (short) visibleLines;
				}
				// After -1 an overflowing image gets the taller zoom image; otherwise overflow
				// makes drawZoomHint show the more arrow.
				if (navMode == 1) {
					if (cursorY > buffer.getHeight()) {
						makeZoomImage();
					}
				} else if (cursorY > buffer.getHeight()) {
					overflow = true;
				}
			} else if (spans[row] != null) {
				Graphics g = bg;
				int j = row;
				int begin = 0;
				int end = 0;
				int totalSpans = spans[j].length;
				int endLeft = lines[j].length();
				int moveX = 5;
				int prev = j;
				// start with the style the previous styled line ended in
				while (--prev >= 0 && spans != null) {
					if (spans[prev] != null) {
						int[] span = parseSpan(prev, spans[prev].length - 1);
						g.setFont(fontFor((byte) span[0]));
						break;
					}
				}
				for (int i = 0; i < totalSpans; i++) {
					int[] span = parseSpan(j, i);
					end = span[1];
					String mString = lines[j].substring(begin, end);
					if (inLinkMode
							&& (g.getFont().equals(underlinedFont) || g
									.getFont().equals(systemUnderlinedFont))) {
						paintLink(g, mString, null, moveX);
						drawLabel(g, mString, null, moveX);
					}
					if (!inLinkMode)
						drawLabel(g, mString.trim(), null, moveX);
					// moveX advances by the untrimmed width so later pieces keep their place.
					moveX += g.getFont().stringWidth(mString);
					begin = end;
					g.setFont(fontFor((byte) span[0]));
				}
				// styleFlag 1 records that a link was still open at the end of this line.
				int styleFlag = 0;
				String leftStr = lines[j].substring(begin, endLeft);
				if (end <= endLeft) {
					if (inLinkMode
							&& (g.getFont().equals(underlinedFont) || g
									.getFont().equals(systemUnderlinedFont))) {
						styleFlag = 1;
						paintLink(g, leftStr, null, moveX);
					}
					drawLabel(g, leftStr, null, moveX);
				}
				if (styleFlag == 1) {
					// the link continues on the following lines
					j++;
					wrapped = true;
					cursorY += state;
					// Following lines without spans belong to the same link and get the orange
					// fill, up to the text before the first offset of the next styled line.
					for (int next = j; next < lineCount; next++) {
						if (spans[next] == null) {
							g.setColor(255, 102, 0);
							g.fillRect(leftMargin, cursorY, g.getFont()
									.stringWidth(lines[next]), g.getFont()
									.getHeight());
							g.setColor(0xffffff);
							drawLabel(g, lines[next], null, leftMargin);
							cursorY += state;
						} else {
							int[] span = parseSpan(next, 0);
							end = span[1];
							String left = lines[next].substring(0, end);
							g.setColor(255, 102, 0);
							g.fillRect(leftMargin, cursorY, g.getFont()
									.stringWidth(left.trim()), g.getFont()
									.getHeight());
							g.setColor(0xffffff);
							drawLabel(g, left.trim(), null, leftMargin);
							break;
						}
					}
				}
			} else {
				drawLabel(bg, lines[row], null, leftMargin);
			}
			// Each row advances by the underlined system font height, the same value as state.
			cursorY += systemUnderlinedFont.getHeight();
			// Drawing stops once cursorY passes the space above the bottom menu.
			if (cursorY > (SplashCanvas.bottomY - dialogState)) {
				break;
			}
		}
	}

	/**
	 * Builds enlargedImage: the page buffer extended by the full height of the selected thumbnail,
	 * with the full-size thumbnail drawn over the row at selectedY. selectedY is a screen
	 * position, so the header and title heights are taken off to place it; selectedThumb must be a
	 * valid index.
	 */
	private void makeZoomImage() {
		enlargedImage = Image.createImage(buffer.getWidth(), buffer.getHeight()
				+ thumbs[selectedThumb].getHeight());
		Graphics bg = enlargedImage.getGraphics();
		if (bhgMode) {
			bg.setColor(0xffffff);
		} else {
			bg.setColor(0x000000);
		}
		bg.fillRect(0, 0, getWidth(), enlargedImage.getHeight());
		// The clip leaves the top and left 3 pixels in the background color when the buffer is
		// copied.
		bg.setClip(3, 3, enlargedImage.getWidth(), enlargedImage.getHeight());
		bg.drawImage(buffer, 0, 0, 0);
		// The row area is cleared to the background color before the thumbnail goes on it.
		bg.fillRect(3, selectedY
				- (titleImage.getHeight() + headerImage.getHeight()),
				getWidth(), thumbs[selectedThumb].getHeight());
		bg.setColor(0x000000);
		bg.drawLine(0, enlargedImage.getHeight() - 1, enlargedImage.getWidth(),
				enlargedImage.getHeight() - 1);
		bg.drawLine(enlargedImage.getWidth() - 1, 0,
				enlargedImage.getWidth() - 1, enlargedImage.getHeight());
		bg.setFont(plainFont);
		bg.drawImage(thumbs[selectedThumb], 5, selectedY
				- (titleImage.getHeight() + headerImage.getHeight()), 0);
	}

	// a span entry has the form "style|offset"
	private int[] parseSpan(int record, int span) {
		// Returns {style, offset}: "4|12" gives {4, 12} and the marker "8|-2" gives {8, -2}; an
		// entry without "|" makes substring throw.
		int[] parts = new int[2];
		String val = spans[record][span];
		parts[0] = Integer.parseInt(val.substring(0, val.indexOf("|")).trim());
		parts[1] = Integer.parseInt(val.substring(val.indexOf("|") + 1).trim());
		return parts;
	}

	/**
	 * Draws one piece of text, or an image when image is not null, at x and cursorY in bg's
	 * current font.
	 */
	private void drawLabel(Graphics bg, String label, Image image, int x) {
		if (!inLinkMode
				&& (bg.getFont().equals(systemUnderlinedFont) || bg.getFont()
						.equals(underlinedFont))) {
			if (highlight) {
				bg.setColor(0xffffff);
			} else {
				bg.setColor(0x4ba9bf);
			}
		} else if (inLinkMode
				&& (bg.getFont().equals(systemUnderlinedFont) || bg.getFont()
						.equals(underlinedFont)) && linkState == 0) {
			bg.setColor(0xffffff);
		}
		// System font text (style 8) is drawn white, raised by a quarter of its height, and
		// returns before linkState is cleared.
		if (bg.getFont().equals(systemFont)) {
			bg.setColor(0xffffff);
			bg.drawString(label, x, cursorY - (systemFont.getHeight() / 4),
					Graphics.TOP | Graphics.LEFT);
			return;
		}
		// linkState 1, set by paintLink while redrawing over an old highlight, lasts for one call
		// only.
		linkState = 0;
		// An image is framed 2 pixels out and hasImage is set so paint draws the zoom hint.
		if (null != image) {
			bg.drawImage(image, x, cursorY, Graphics.TOP | Graphics.LEFT);
			bg.drawRect(x - 2, cursorY - 2, (image.getWidth() + 2), (image
					.getHeight() + 2));
			hasImage = true;
			return;
		}
		// Plain text is black on the white bhgMode background and light orange on the black one.
		if (bhgMode) {
			bg.setColor(0x000000);
		} else {
			bg.setColor(0xffcc99);
		}
		bg.drawString(label, x, cursorY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Every thread runs this same method; the loop it stays in depends on state when it starts:
	 * slide-in frames, the menu animation, a page scroll, the loading screen, or the screen
	 * refresh loop.
	 */
	public final void run() {
		// Slide-in frames: refreshes every 10 ms while frameIndex is 0 to 9, returning once it
		// reaches 10.
		while (frameIndex < 10 && frameIndex != -1) {
			refresh();
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			if (frameIndex == 10) {
				return;
			}
		}
		// Menu animation: repaints every 10 ms until animPhase returns to 0.
		while (animPhase != 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			repaint();
			if (animPhase == 0) {
				return;
			}
		}
		// Forward scroll: paint advances lastKey one step per frame and sets 7 after the last
		// slice, which ends the scroll here.
		while (scrollingDown && animState == 1) {
			if (lastKey == 7) {
				scrollingDown = false;
				animThread = null;
				slidingDown = false;
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			this.cursorY = (short) (this.softKeyBar.getHeight()
					+ this.headerImage.getHeight() + 4);
			refresh();
		}
		// Backward scroll: paint counts lastKey down from 5 and sets -1 after drawing the full
		// page, which ends this loop.
		while (scrollingUp && animState == 1) {
			if (lastKey == -1) {
				scrollingUp = false;
				animThread = null;
				slidingUp = false;
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			this.cursorY = (short) (this.softKeyBar.getHeight()
					+ this.headerImage.getHeight() + 4);
			refresh();
		}
		// While dirty with paintStep 1 the loading screen is refreshed every 20 ms.
		while (dirty && paintStep == 1) {
			refresh();
			try {
				Thread.sleep(20);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		// The refresh thread stays in the inner loop while selection is 1; during a transition
		// cursorIndex grows by 8 per refresh when animating and shrinks by 8 when sliding in.
		do {
			if (!slidingIn && !animating) {
				while (selection == 1) {
					try {
						refresh();
						Thread.sleep(10);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return;
			}
			if (animating) {
				cursorIndex += 8;
			} else {
				cursorIndex -= 8;
			}
			refresh();
		} while (slidingIn || animating);
	}

	/**
	 * Shows a notice over the page until select or the right soft key dismisses it.
	 */
	public final void showMessage(String message) {
		popupImage = null;
		hint = message;
	}

	/**
	 * Repaints the page, showing the notice for a missing next record first.
	 */
	public final void redraw() {
		if (errorShown) {
			errorShown = false;
			showMessage(ConfigStore.getString("no_next_record"));
		}
		refresh();
	}

	public final void setSelectionMode(int mode) {
		selectionMode = (byte) mode;
	}

	/**
	 * Returns the row of the anchor that the selected form link leads to, or 0 without one.
	 */
	public final int findLinkRow() {
		// Example: if recordIds holds "2" at itemIndex, the third style 7 span in page order
		// decides the row; itemIndex must index recordIds.
		int target = Integer.parseInt((String) pageList.recordIds.elementAt(itemIndex));
		int anchor = 0;
		for (int record = 0; record < spans.length; record++) {
			for (int j = 0; spans[record] != null && j < spans[record].length; j++) {
				if (parseSpan(record, j)[0] == 7 && anchor++ == target) {
					return record;
				}
			}
		}
		return 0;
	}

	/**
	 * Paints the whole screen again, header included, when the page is shown again.
	 */
	public final void prepare() {
		painted = false;
		refresh();
	}

	public final int getSelectionMode() {
		return selectionMode;
	}

	/**
	 * Walks the spans from the last line backwards, skipping as many style 7 spans as
	 * specialIndexes has entries beyond one, and returns the row of the next. Example: three
	 * entries skip two and return the row of the third from the end; one entry gives the last
	 * one's row. No match, or an empty specialIndexes, gives 0.
	 */
	public final int getLastHistoryLine() {
		boolean found = false;
		int displayLine = 0;
		int histLen = PageList.specialIndexes.size() - 1;
		for (int record = spans.length - 1; record >= 0; record--) {
			if (spans[record] != null) {
				for (int j = spans[record].length - 1; j >= 0; j--) {
					String val = spans[record][j];
					String key = val.substring(0, val.indexOf("|"));
					if (key.equals(String.valueOf(7))) {
						if (histLen != 0) {
							histLen--;
							continue;
						} else {
							displayLine = record;
							found = true;
							break;
						}
					}
				}
			}
			if (found) {
				break;
			}
		}
		return displayLine;
	}

	/**
	 * A held key repeats as single presses.
	 */
	public final void keyRepeated(int key) {
		keyPressed(key);
	}

	/**
	 * Handles keys in priority order: a notice, the loading screen, text input, then the page
	 * keys, where -2 moves the selection or page forward and -1 back, -3 and -4 move through the
	 * menu, -5 and -7 act on the selection and -6 passes action 5 to recordScreen.
	 */
	public final void keyPressed(int key) {
		// clipped false lets the next paint draw the buffer again; keyActive 1 lets paint draw a
		// new highlight.
		clipped = false;
		keyActive = 1;
		// Keys are dropped while dirty, until the first normal paint after init (repaintMode 1),
		// or while slideState is set.
		if (dirty || repaintMode == 1 || slideState != 0) {
			return;
		}
		// While a notice is up only -7 and -5 dismiss it, forcing a full repaint; other keys are
		// dropped.
		if (hint != null) {
			if (key == -7 || key == -5) {
				painted = false;
				hint = null;
				popupImage = null;
				paintStep = 0;
				sharedText = null;
				refresh();
			}
			return;
		}
		// On the loading screen, -7 or -5 at pageState 2 exits the app when tipState is 1 and
		// hides the screen otherwise; any other key toggles tipState.
		if (recordScreen.isLoading()) {
			switch (key) {
			case -7:
			case -5:
				if (recordScreen.pageState == 2) {
					if (tipState == 1) {
						recordScreen.viewer.exitApp();
						return;
					}
					painted = false;
					recordScreen.onHide();
				}
				return;
			default:
				tipState = (byte) ((tipState == 1) ? 0 : 1);
				refresh();
				return;
			}
		}
		if (busy) {
			// Text input: -8 or * deletes the character before the caret, caretIndex counting back
			// from the end, and while caretX is below 10 it moves back by the width of the
			// buffer's last character.
			if ((key == -8 || key == KEY_STAR) && inputBuffer.length() > 0
					&& hint == null) {
				if (caretX < 10) {
					caretX += plainFont.stringWidth(""
							+ inputBuffer.charAt(inputBuffer.length() - 1));
				}
				if ((inputBuffer.length() - caretIndex - 1) >= 0) {
					inputBuffer.deleteCharAt(inputBuffer.length()
							- caretIndex - 1);
				}
				return;
			}
			// -5 and -7 send an event chosen by softKeyMode: 21, 18 or 14, or 0 for any other
			// mode.
			if (key == -5 || key == -7) {
				int softKey = 0;
				switch (softKeyMode) {
				case 1:
					setTransition(true, false);
					softKey = 21;
					markDirty(0);
					break;
				case 2:
					softKey = 18;
					mobi.calrero.MidpSupport.fontMode = 1;
					markDirty(0);
					break;
				case 3:
					softKey = 14;
					break;
				}
				recordScreen.onEvent(softKey);
				return;
			}
			// -6 sets slideState 2 and clears the input; a nonzero slideState blocks keys at the
			// top of this method.
			if (key == -6) {
				slideState = 2;
				inputBuffer.delete(0, inputBuffer.length());
				refresh();
				return;
			}
			// Other keys reach handleKey only while the input is within maxInputLength.
			if (inputBuffer.length() <= maxInputLength && hint == null) {
				handleKey(key);
				refresh();
			}
			return;
		}
		switch (key) {
		case -7:
		case -5:
			// With a form or link highlighted (needsRedraw set by paintThumbRow), -5 goes to
			// handleSelection; otherwise a highlighted image goes to showImage on either key, and
			// anything else to handleCommand.
			if (needsRedraw
					&& (selectionMode == 5 || selectionMode == 4)
					&& key != -7) {
				recordScreen.handleSelection();
				return;
			}
			if (imageSelected) {
				recordScreen.showImage(thumbs[selectedThumb]);
				return;
			}
			if (key == -7 && tipMode == 1) {
				tipMode = 0;
			}
			handleCommand(recordScreen);
			return;
		case -6:
			recordScreen.handleAction(5);
			return;
		// -4 and -3 move the menu selection within itemCount, wrapping at either end; the first
		// press selects the middle item, 2 of 5, and later presses start the slide thread with
		// animPhase 1 or 2.
		case -4:
			if (animPhase != 0 || scrollingUp || scrollingDown) {
				return;
			}
			if (recordScreen.pendingPages == null
					|| recordScreen.pendingPages.size() == 0) {
				return;
			}
			if (selectedIndex == -1) {
				selectedIndex = (byte) (itemCount / 2);
			} else {
				animPhase = 1;
				selectedIndex++;
				// pendingAction moves on the first move after reset (running) and when the
				// direction repeats (paused after -4, keyHeld after -3), not when it reverses.
				// Example from -1, after the middle is chosen: -4 gives 0, -4 again 1, then -3
				// leaves 1 and a second -3 gives 0.
				if (running) {
					pendingAction++;
					running = false;
				}
				if (paused) {
					pendingAction++;
				}
				paused = true;
				if (pendingAction > itemCount - 1) {
					pendingAction = 0;
				}
				loaderThread = new Thread(this);
				loaderThread.start();
			}
			keyHeld = false;
			tipMode = 1;
			if (selectedIndex >= itemCount) {
				selectedIndex = 0;
			}
			return;
		case -3:
			if (animPhase != 0 || scrollingUp || scrollingDown) {
				return;
			}
			if (recordScreen.pendingPages == null
					|| recordScreen.pendingPages.size() == 0) {
				return;
			}
			if (selectedIndex == -1) {
				selectedIndex = (byte) (itemCount / 2);
			} else {
				animPhase = 2;
				selectedIndex--;
				if (running) {
					pendingAction--;
					running = false;
				}
				if (keyHeld) {
					pendingAction--;
				}
				keyHeld = true;
				if (pendingAction < 0) {
					pendingAction = (byte) (itemCount - 1);
				}
				loaderThread = new Thread(this);
				loaderThread.start();
			}
			paused = false;
			tipMode = 1;
			if (selectedIndex < 0) {
				selectedIndex = (byte) (itemCount - 1);
			}
			return;
		// -2 first scrolls an overflowing enlarged image, else moves to the next image or item on
		// the page, else scrolls a page forward, else steps selectedRow toward the last line.
		case -2:
			tipMode = 0;
			navMode = 2;
			if (scrollingUp || scrollingDown || animPhase != 0) {
				return;
			}
			if (imageSelected && scrollEnlarged()) {
				showEnlarged = true;
			} else if (findLink()
					&& pageList.recordIds != null
					&& (itemIndex < pageList.recordIds.size())) {
				// itemIndex stops at the last record id.
				if (itemIndex < pageList.recordIds.size() - 1) {
					itemIndex++;
				}
				enlargedImage = null;
				inLinkMode = true;
			} else if (pageLimit < lineCount) {
				hasImage = false;
				overflow = false;
				scrollingDown = true;
				needsRedraw = false;
				savedY = 0;
				if (selectionMode == 1) {
					selectionMode = 0;
				}
				// Example: scrollTop 0 with 15 visible lines moves to 15, and selectedRow 15 makes
				// the next search start on the new page's first line.
				scrollTop += visibleLines;
				selectedRow = (short) scrollTop;
				selectedSub = -1;
				pageChanged = true;
				if (snapshot != null) {
					snapshot = null;
				}
				snapshot = Image.createImage(buffer);
				drawPage();
				enlargedImage = null;
				pageLimit += visibleLines;
				lastKey = 1;
				slidingDown = true;
				startAnimation();
			} else {
				if (selectedRow < lineCount - 1) {
					selectedRow += 1;
				}
				if (hasSelection) {
					hasSelection = false;
				}
				selectedSub = -1;
				needsRedraw = false;
				cursorY = (short) (headerImage.getHeight() + barHeight + 2);
				if (!inLinkMode && pageList.pagePaths != null
						&& selectedThumb == pageList.pagePaths.length - 1) {
					selectedThumb = (byte) pageList.pagePaths.length;
				}
				if (!inLinkMode && pageList.recordIds != null
						&& itemIndex == pageList.recordIds.size() - 1) {
					itemIndex = (short) pageList.recordIds.size();
				}
			}
			refresh();
			return;
		case -1:
			tipMode = 0;
			navMode = 1;
			if (scrollingUp || scrollingDown || animPhase != 0) {
				return;
			}
			moveSelection();
			return;
		}
	}

	/**
	 * Handles -1: scrolls a tall enlarged image back first; else searches backwards on the page
	 * for the previous image or style 4 or 5 span; else scrolls a page back; else clears the
	 * selection at the top. It repaints only when something changed.
	 */
	private void moveSelection() {
		boolean repaintNeeded;
		// The loop repeats only when the enlarged image has just scrolled fully back to 0, so the
		// same press then goes on to search for the previous item.
		while (true) {
			repaintNeeded = false;
			if (imageSelected && scrollEnlarged()) {
				// scroll the enlarged image before moving the selection
				showEnlarged = true;
				repaintNeeded = true;
				if (enlargeOffset != 0) {
					break;
				}
				refresh();
				clipped = false;
				keyActive = 1;
				continue;
			}
			boolean found = false;
			imageSelected = false;
			int record = scrollTop + visibleLines;
			int span = 0;
			if (selectedRow != -1) {
				// Search start: with an image selected, the row above it; otherwise the selected
				// row, from the span before selectedSub, or span 0 when no span is selected.
				if (selectionMode == 1) {
					record = selectedRow - 1;
				} else {
					record = selectedRow;
				}
				if (selectedSub != -1) {
					span = selectedSub - 1;
				}
				for (; record >= scrollTop && record < lines.length; record--) {
					if (lines[record].equals("-1")) {
						imageSelected = true;
						dirPending = true;
						selectionMode = 1;
						selectedLine = record;
						selectedRow = (short) record;
						updateSelectedY(record - scrollTop);
						found = true;
						break;
					}
					if (spans[record] != null) {
						for (int j = span; j >= 0; j--) {
							int[] parts = parseSpan(record, j);
							switch (parts[0]) {
							case 4:
								selectionMode = 4;
								found = true;
								selectedSub = (short) j;
								selectedRow = (short) record;
								updateSelectedY(record - scrollTop);
								selectedLine = record;
								break;
							case 5:
								if (historyPos > 0)
									historyPos -= 1;
								selectionMode = 5;
								found = true;
								selectedSub = (short) j;
								selectedRow = (short) record;
								updateSelectedY(record - scrollTop);
								selectedLine = record;
								break;
							}
							if (found) {
								break;
							}
						}
						if (found) {
							break;
						}
					}
					/**
					 * Moving to the row above, the search starts at that row's last span.
					 */
					span = 0;
					if (record > 0 && spans[record - 1] != null) {
						span = spans[record - 1].length - 1;
					}
				}
			}
			// itemIndex is stepped back unless drawPage has just recounted it (pendingDir 1).
			if (found && itemIndex >= 0) {
				if (pendingDir == 0 && itemIndex > 0) {
					itemIndex--;
				}
				pendingDir = 0;
				enlargedImage = null;
				inLinkMode = true;
				repaintNeeded = true;
			} else if (pageLimit > visibleLines) {
				hasImage = false;
				overflow = false;
				scrollingUp = true;
				needsRedraw = false;
				enlargedImage = null;
				savedY = 0;
				cursorY = (short) (headerImage.getHeight() + barHeight + 2);
				pageLimit -= visibleLines;
				if (scrollTop > 0) {
					visibleLines = defaultLines;
					for (int row = scrollTop - 1; row > scrollTop - defaultLines; row--) {
						if (lines[row].equals("-1")) {
							// The image on this row is the one after all the images above it.
							int image = -1;
							for (int above = 0; above <= row; above++) {
								if (lines[above].equals("-1")) {
									image++;
								}
							}
							visibleLines -= scaledThumbs[image]
									.getHeight()
									/ state - 1;
						}
						if (row <= 0) {
							break;
						}
					}
				}
				// Example: scrollTop 15 with 15 lines and no images gives scrollTop 0, and
				// selectedRow becomes 15, just past the new page's last line.
				scrollTop -= visibleLines;
				selectedRow = (short) (scrollTop + visibleLines);
				selectedSub = 0;
				hasSelection = true;
				repaintNeeded = true;
				drawPage();
				slidingUp = true;
				lastKey = 5;
				startAnimation();
			} else {
				enlargedImage = null;
				if (selectedRow >= 0) {
					selectedRow -= 1;
				}
				if (pageChanged) {
					pageChanged = false;
					repaintNeeded = true;
				}
				if ((itemIndex >= 0) || (scrollTop != 0)) {
					repaintNeeded = true;
				}
				cursorY = (short) (headerImage.getHeight() + barHeight + 2);
				needsRedraw = false;
				selectedThumb = -1;
				itemIndex = -1;
				selectedSub = -1;
			}
			break;
		}
		if (repaintNeeded) {
			refresh();
		}
	}

	/**
	 * Starts a thread on run with animState 1, which enables its scroll loops; the caller sets
	 * scrollingUp or scrollingDown first to choose the loop.
	 */
	private void startAnimation() {
		Thread thread = new Thread(this);
		animState = 1;
		animThread = thread;
		thread.start();
	}

	/**
	 * Searches forward from the selection, within the current page, for the next image row or
	 * style 4 or 5 span and selects it, setting selectionMode, selectedRow, selectedSub,
	 * selectedLine and selectedY. Returns false when nothing follows, leaving those fields as they
	 * were apart from imageSelected.
	 */
	private boolean findLink() {
		boolean found = false;
		imageSelected = false;
		int record = scrollTop;
		int span = 0;
		if (selectedRow != -1) {
			// An image fills its row, so after one the search starts on the next row; after a span
			// it resumes on the same row at the following span.
			if (selectionMode == 1) {
				record = selectedRow + 1;
			} else {
				record = selectedRow;
			}
		}
		if (selectedSub != -1) {
			span = selectedSub + 1;
		}
		for (; record < scrollTop + visibleLines && record < lineCount; record++) {
			if (lines[record].equals("-1")) {
				imageSelected = true;
				dirPending = true;
				selectionMode = 1;
				selectedLine = record;
				selectedRow = (short) record;
				updateSelectedY(record - scrollTop);
				return true;
			}
			if (spans[record] != null) {
				for (int j = span; j < spans[record].length; j++) {
					int[] parts = parseSpan(record, j);
					switch (parts[0]) {
					case 4:
						selectionMode = 4;
						found = true;
						selectedRow = (short) record;
						selectedSub = (short) j;
						updateSelectedY(record - scrollTop);
						selectedLine = record;
						break;
					case 5:
						// historyPos rises by one per form span reached, capped at the last
						// specialIndexes entry.
						if (historyPos < PageList.specialIndexes.size() - 1)
							historyPos += 1;
						selectionMode = 5;
						found = true;
						selectedRow = (short) record;
						selectedSub = (short) j;
						updateSelectedY(record - scrollTop);
						selectedLine = record;
						break;
					}
					if (found) {
						break;
					}
				}
				if (found) {
					return found;
				}
				span = 0;
			}
		}
		return found;
	}

	/**
	 * Turns a row offset within the page into a screen y. When images shortened the page and the
	 * selection is text, the offset is pushed down by the lines they took: defaultLines 15,
	 * visibleLines 12 and offset 2 give 5; with 15 pixel lines, title 20 and header 30 that is 5 *
	 * 15 + 50 + 4 = 129.
	 */
	private void updateSelectedY(int offset) {
		if (visibleLines != defaultLines && selectionMode != 1) {
			offset = offset + defaultLines - visibleLines;
		}
		selectedY = (short) (offset * systemUnderlinedFont.getHeight()
				+ titleImage.getHeight() + headerImage.getHeight() + 4);
	}

	/**
	 * Paints in layers chosen by state: the menu animation alone, a notice, the loading screens,
	 * then the page, either directly with any highlight or scroll slice, or through the transition
	 * built from buffer and sharedImage.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		switch (animPhase) {
		case 1:
		case 2:
			drawTitle(heading);
			g.drawImage(titleImage, 0, headerImage.getHeight(),
					Graphics.TOP | Graphics.LEFT);
			paintMenu(g, 0, recordScreen);
			paintSoftKeys(g, 0, recordScreen);
			return;
		}

		// A notice stored in sharedText is shown as the hint, which stops any transition.
		if (hint == null && sharedText != null) {
			hint = sharedText;
		}
		if (hint != null) {
			dirty = false;
			animating = false;
			slidingIn = false;
			paintStep = 0;
			drawPopup(g, hint);
			paintOverlay(g);
			return;
		}
		if (recordScreen != null && recordScreen.isLoading()) {
			paintOverlay(g, recordScreen);
			return;
		}
		// While loading, the header and page are redrawn once when the viewer flags an interrupt,
		// and the flag is cleared.
		if (paintStep == 1) {
			paintLoading(g);
			if (recordScreen != null && recordScreen.viewer != null
					&& recordScreen.viewer.handleInterrupt) {
				recordScreen.viewer.handleInterrupt = false;
				g.drawImage(headerImage, getWidth() / 2, 0, Graphics.HCENTER
						| Graphics.TOP);
				if (buffer != null) {
					g.drawImage(buffer, 0, titleImage.getHeight()
							+ headerImage.getHeight(), 0);
				}
				paintOverlay(g);
			}
			return;
		}
		// The background and header are drawn in full only when painted has been cleared or the
		// viewer asks for a reset.
		if (!painted || recordScreen.viewer.resetVariables) {
			recordScreen.viewer.resetVariables = false;
			if (bhgMode) {
				g.setColor(0xffffff);
			} else {
				g.setColor(0x000000);
			}
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(headerImage, getWidth() / 2, 0, Graphics.HCENTER
					| Graphics.TOP);
			painted = true;
		}
		drawTitle(heading);
		g.drawImage(titleImage, 0, headerImage.getHeight(), Graphics.TOP
				| Graphics.LEFT);
		if (!animating && !slidingIn || restartSlide) {
			// Backward scroll: lastKey counts from 5 down to 0, drawing slices of the new page
			// with steps 4, 2, 4, 8 and 20, then the full page at 0 before -1 ends the loop in
			// run.
			if (slidingUp) {
				switch (lastKey) {
				case 0:
					if (enlargedImage != null) {
						g.drawImage(enlargedImage, 0, softKeyBar.getHeight()
								+ headerImage.getHeight(),
								Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(buffer, 0, softKeyBar.getHeight()
								+ headerImage.getHeight(), Graphics.TOP
								| Graphics.LEFT);
					}
					lastKey = -1;
					break;
				case 1:
					if (enlargedImage != null) {
						drawSlice(g, 20, 4, enlargedImage);
					} else {
						drawSlice(g, 20, 4, buffer);
					}
					lastKey = 0;
					break;
				case 2:
					if (enlargedImage != null) {
						drawSlice(g, 8, 3, enlargedImage);
					} else {
						drawSlice(g, 8, 3, buffer);
					}
					lastKey = 1;
					break;
				case 3:
					if (enlargedImage != null) {
						drawSlice(g, 4, 2, enlargedImage);
					} else {
						drawSlice(g, 4, 2, buffer);
					}
					lastKey = 2;
					break;
				case 4:
					if (enlargedImage != null) {
						drawSlice(g, 2, 2, enlargedImage);
					} else {
						drawSlice(g, 2, 2, buffer);
					}
					lastKey = 3;
					break;
				case 5:
					if (enlargedImage != null) {
						drawSlice(g, 4, 2, enlargedImage);
					} else {
						drawSlice(g, 4, 2, buffer);
					}
					lastKey = 4;
					break;
				}
			}
			// Forward scroll: the new buffer is drawn, then slices of the old snapshot over it
			// with steps 20, 8, 4, 2 and 4 as lastKey runs from 1 to 6; 7 ends the loop in run.
			if (slidingDown) {
				g.drawImage(buffer, 0, softKeyBar.getHeight()
						+ headerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				switch (lastKey) {
				case 0:
					g.drawImage(buffer, 0, softKeyBar.getHeight()
							+ headerImage.getHeight(), Graphics.TOP
							| Graphics.LEFT);
					break;
				case 1:
					drawSlice(g, 20, 4, snapshot);
					lastKey = 2;
					break;
				case 2:
					drawSlice(g, 8, 3, snapshot);
					lastKey = 3;
					break;
				case 3:
					drawSlice(g, 4, 2, snapshot);
					lastKey = 4;
					break;
				case 4:
					drawSlice(g, 2, 2, snapshot);
					lastKey = 5;
					break;
				case 5:
					drawSlice(g, 4, 2, snapshot);
					lastKey = 6;
					break;
				case 6:
					lastKey = 7;
					break;
				}
			}
			// A fresh selection is highlighted over what is already on screen, and the method
			// returns before the buffer can cover it.
			if (inLinkMode && keyActive == 1) {
				paintThumbRow(g);
				overflow = false;
				drawZoomHint(g, selectedThumb);
				paintOverlay(g);
				return;
			}
			// The enlarged image is drawn shifted up by enlargeOffset, with an orange frame round
			// the thumbnail and the enlarge label at the bottom of the page area.
			if (showEnlarged) {
				showEnlarged = false;
				clipped = true;
				g.setClip(0, titleImage.getHeight() + headerImage.getHeight()
						+ 2, getWidth(), buffer.getHeight());
				g.setColor(255, 102, 0);
				g.drawImage(enlargedImage, 0, titleImage.getHeight()
						+ headerImage.getHeight() - enlargeOffset, 0);
				g.drawRect(3, selectedY - enlargeOffset - 2,
						(thumbs[selectedThumb].getWidth() + 2), (thumbs[selectedThumb].getHeight() + 2));
				g.setFont(boldFont);
				g.fillRect(3, (SplashCanvas.bottomY - dialogState)
						- boldFont.getHeight(), boldFont
						.stringWidth("CLICK TO ENLARGE") + 4, boldFont
						.getHeight());
				g.setColor(0x000000);
				g.drawString("CLICK TO ENLARGE", 5, SplashCanvas.bottomY
						- dialogState, Graphics.BOTTOM | Graphics.LEFT);
				drawZoomHint(g, selectedThumb);
				return;
			}
			if (frameIndex != -1 && frameIndex < 10) {
				paintFrame(g);
				if (frameIndex != 10) {
					return;
				}
				frames = null;
				ImageUtils.flush();
			}
			// clipped, set by paintThumbRow and the enlarged view, keeps later paints from
			// covering the highlight until the next key press clears it.
			if (clipped) {
				return;
			}
			wrapped = false;
			savedY = 0;
			g.setClip(0, headerImage.getHeight() + titleImage.getHeight(),
					screenWidth, getHeight()
							- (dialogState + headerImage.getHeight() + titleImage
									.getHeight()));
			if (resetY) {
				cursorY = (short) (headerImage.getHeight()
						+ titleImage.getHeight() + 4);
				resetY = false;
			}
			// The buffer, or the enlarged image when one exists, is drawn only when no slide is
			// running.
			if (!slidingUp && !slidingDown && !animating) {
				if (enlargedImage != null) {
					g.setClip(0, titleImage.getHeight()
							+ headerImage.getHeight() + 2, getWidth(), buffer
							.getHeight());
					g.drawImage(enlargedImage, 0, titleImage.getHeight()
							+ headerImage.getHeight() - enlargeOffset, 0);
				} else {
					g.drawImage(buffer, 0, titleImage.getHeight()
							+ headerImage.getHeight(), 0);
				}
				if (hasImage) {
					drawZoomHint(g, imageIndex);
				}
			}
			if (busy) {
				g.setClip(0, 0, getWidth(), SplashCanvas.bottomY);
				paintInput(g);
			}
			// highlight asks for the current image to be highlighted on this pass and is cleared
			// afterwards.
			if (highlight) {
				dirPending = true;
			}
			paintOverlay(g);
			if (highlight) {
				paintThumbRow(g);
				drawZoomHint(g, imageIndex);
				highlight = false;
			}
			// A normal pass ending here lifts the key block init set, so keys are accepted again.
			repaintMode = 0;
			return;
		}
		// Transition: the page and the shared image are copied into images transitionHeight tall,
		// then slid in one direction or the other.
		Image ig = Image.createImage(getWidth(), transitionHeight);
		Graphics bg = ig.getGraphics();
		Image image = Image.createImage(getWidth(), transitionHeight);
		Graphics bg2 = image.getGraphics();
		bg.drawImage(buffer, 0, 0, 0);
		bg2.drawImage(sharedImage, 0, 0, 0);
		if (slidingIn) {
			paintSlideLeft(g, ig, image);
		} else if (animating) {
			paintSlideRight(g, image, ig);
		}
		paintOverlay(g);
	}

	/**
	 * Draws the menu and soft keys, and on the first call with active set starts the refresh
	 * thread.
	 */
	private void paintOverlay(Graphics g) {
		paintMenu(g, 0, recordScreen);
		paintSoftKeys(g, 0, recordScreen);
		if (refreshThread != null && active) {
			active = false;
			paintStep = 0;
			refreshThread.start();
		}
	}

	/**
	 * Draws the highlight of the current selection over the screen and sets clipped, then clears
	 * inLinkMode and sets needsRedraw so the next -5 acts on this selection.
	 */
	private void paintThumbRow(Graphics bg) {
		clipped = true;
		bg.setClip(0, softKeyBar.getHeight(), screenWidth, scrollOffset
				- barHeight);
		switch (selectionMode) {
		case 1:
			// Without highlight, the image index steps forward after -2 and back after -1 with
			// lastDir 0; drawPage's lastDir 1 skips one step back. It is then clamped from 0 to
			// the last path.
			if (!highlight && navMode == 2
					&& selectedThumb < pageList.pagePaths.length - 1) {
				selectedThumb++;
			}
			if (lastDir == 0 && !highlight && navMode == 1 && selectedThumb > 0) {
				selectedThumb--;
			}
			selectedThumb = (selectedThumb < 0) ? 0 : selectedThumb;
			selectedThumb = (selectedThumb > pageList.pagePaths.length - 1) ? (byte) (pageList.pagePaths.length - 1)
					: selectedThumb;
			// When the thumbnail runs past the buffer, or is being scrolled back after -1, the
			// view switches to enlargedImage shifted by enlargeOffset.
			if (selectedY + thumbs[selectedThumb].getHeight() > titleImage
					.getHeight()
					+ headerImage.getHeight()
					+ buffer.getHeight()
					|| (navMode == 1 && enlargeOffset > 0)) {
				if (navMode == 2) {
					// Example: selectedY 200, thumbnail 120, title plus header 50 and buffer 220
					// give 200 + 120 + 2 - 270 = 52; the cap selectedY - 50 = 150 keeps the
					// thumbnail top on the page, so 52 stands.
					enlargeOffset = selectedY
							+ thumbs[selectedThumb].getHeight()
							+ 2
							- (titleImage.getHeight()
									+ headerImage.getHeight() + buffer
									.getHeight());
					enlargeOffset = enlargeOffset < selectedY
							- (titleImage.getHeight() + headerImage.getHeight()) ? enlargeOffset
							: selectedY
									- (titleImage.getHeight() + headerImage
											.getHeight());
				}
				makeZoomImage();
				bg.setClip(0, titleImage.getHeight() + headerImage.getHeight()
						+ 2, getWidth(), buffer.getHeight());
				bg.drawImage(enlargedImage, 0, titleImage.getHeight()
						+ headerImage.getHeight() - enlargeOffset,
						Graphics.LEFT | Graphics.TOP);
			}
			paintThumb(bg, selectedThumb);
			lastDir = 0;
			break;
		case 4:
		case 5: {
			Graphics g = bg;
			int record = selectedLine;
			int begin = 0;
			int end = 0;
			int moveX = 5;
			int totalSpans = spans[record].length;
			int endLeft = lines[record].length();
			// This loop leaves the font of the line's last span set.
			for (int i = 0; i < totalSpans; i++) {
				g.setFont(fontFor((byte) parseSpan(record, i)[0]));
			}
			int styleFlag = 0;
			// For the selected span, moveX is measured from the line start: the text before the
			// first offset in the style carried from an earlier line, then each span's text in its
			// style up to selectedSub.
			for (int i = selectedSub; i < totalSpans; i++) {
				int[] span = parseSpan(record, i);
				int start = span[1];
				if (start != 0) {
					// measure the text in front of the selected span
					int prevStyle = 0;
					int[] span2 = parseSpan(record, 0);
					if (span2[1] != 0) {
						for (int prev = record - 1; prev >= 0; prev--) {
							if (spans[prev] != null) {
								prevStyle = parseSpan(prev,
										spans[prev].length - 1)[0];
								break;
							}
						}
					} else {
						prevStyle = span2[0];
					}
					span2 = parseSpan(record, 0);
					int offset = span2[1];
					moveX += fontFor((byte) prevStyle).stringWidth(
							lines[record].substring(0, offset));
					int style = span2[0];
					for (int k = 1; k <= selectedSub; k++) {
						int[] next = parseSpan(record, k);
						moveX += fontFor((byte) style).stringWidth(
								lines[record].substring(offset, next[1]));
						style = next[0];
						offset = next[1];
					}
				}
				g.setFont(fontFor((byte) span[0]));
				String left;
				// The span's text runs to the next offset, or to the line end for the last span,
				// which marks a link that may continue on later lines.
				if (i < totalSpans - 1) {
					end = parseSpan(record, i + 1)[1];
					left = lines[record].substring(start, end);
				} else {
					left = lines[record].substring(start);
					styleFlag = 1;
				}
				// Only an underlined font, a link, is highlighted, and the loop stops at the first
				// one.
				if (inLinkMode
						&& (g.getFont().equals(underlinedFont) || g.getFont()
								.equals(systemUnderlinedFont))) {
					paintLink(g, left, null, moveX);
					drawLabel(g, left, null, moveX);
					begin = end;
					break;
				}
				begin = end;
			}
			lines[record].substring(begin, endLeft);
			// A link ending the line carries on over the following lines without spans, which are
			// filled orange while still on the page.
			if (styleFlag == 1) {
				record++;
				if (record < scrollTop + visibleLines) {
					wrapped = true;
					cursorY += state;
					for (int next = record; next < lineCount; next++) {
						if (spans[next] == null) {
							g.setColor(255, 102, 0);
							g.fillRect(leftMargin, cursorY, g.getFont()
									.stringWidth(lines[next]), g.getFont()
									.getHeight());
							g.setColor(0xffffff);
							drawLabel(g, lines[next], null, leftMargin);
							cursorY += state;
						} else {
							int[] span = parseSpan(next, 0);
							end = span[1];
							String left = lines[next].substring(0, end);
							g.setColor(255, 102, 0);
							g.fillRect(leftMargin, cursorY, g.getFont()
									.stringWidth(left.trim()), g.getFont()
									.getHeight());
							g.setColor(0xffffff);
							drawLabel(g, left.trim(), null, leftMargin);
							break;
						}
					}
				}
			}
			break;
		}
		default:
			break;
		}
		inLinkMode = false;
		needsRedraw = true;
	}

	/**
	 * Draws an image row at cursorY with its label. Example: "img/photo.png" gives "View - photo";
	 * text wider than the screen less 10 pixels is truncated. When the "iflag" setting is "1", the
	 * label becomes the "iname" setting, or "lname" for the logo.
	 */
	private void paintThumb(Graphics bg, int index) {
		int end = 0;
		String path = pageList.pagePaths[index];
		if ((end = path.indexOf(".")) == -1) {
			end = path.length();
		}
		path = path.substring(0, end);
		int begin = path.lastIndexOf('/') + 1;
		String value = "View - ";
		path = path.substring(begin);
		int maxWidth = screenWidth - 10;
		value += path.trim();
		if (plainFont.stringWidth(value) > maxWidth) {
			value = truncateText(maxWidth, value);
		}
		String cleanValue = value;
		if (!value.equals("View - logo")
				&& ConfigStore.lookup("iflag").equals("1")) {
			cleanValue = ConfigStore.lookup("iname");
		} else if (cleanValue.equals("View - logo")
				&& ConfigStore.lookup("iflag").equals("1")) {
			cleanValue = ConfigStore.lookup("lname");
		}
		bg.setColor(75, 169, 191);
		bg.setFont(fontFor((byte) 4));
		// When not selected, a scaled thumbnail that would pass the page bottom is rescaled to the
		// whole rows left: a 270 pixel limit, cursorY 200 and 15 pixel lines give (270 - 200 - 6)
		// / 15 = 4 rows, 60 pixels.
		if (scaledThumbs[index] != null) {
			if (!imageSelected) {
				if ((cursorY + scaledThumbs[index].getHeight() + 2) > (SplashCanvas.bottomY
						- (headerImage.getHeight()
								+ titleImage.getHeight() + dialogState))) {
					int rows = ((SplashCanvas.bottomY - (headerImage.getHeight()
							+ titleImage.getHeight() + dialogState)) - cursorY - 6)
							/ state;
					scaledThumbs[index] = scaleImage(scaledThumbs[index],
							getWidth() - 15, rows * state);
				}
				drawLabel(bg, cleanValue, thumbs[index], 5);
			}
			// paintLink draws only in link mode or with highlight set.
			paintLink(bg, cleanValue, thumbs[index], 5);
		}
		// The color and plain font are restored for the lines that follow.
		bg.setColor(0x000000);
		bg.setFont(fontFor((byte) 1));
	}

	/**
	 * Draws the orange highlight at selectedY: a frame and an enlarge label for an image, or a
	 * filled bar behind text, then records the position in savedY and savedLine so the next call
	 * can erase it.
	 */
	private void paintLink(Graphics bg, String label, Image thumb, int x) {
		if (inLinkMode || highlight) {
			// The previous highlight is erased by repainting the buffer; linkState 1 keeps
			// drawLabel from turning link text white for one call.
			if (savedY > 0) {
				// restore the page where the previous highlight was drawn
				bg.drawImage(buffer, 0, titleImage.getHeight()
						+ headerImage.getHeight(), 0);
				cursorY = savedY;
				linkState = 1;
				// For a wrapped link cursorY steps over the continuation lines up to the next
				// styled line.
				if (wrapped) {
					cursorY += state;
					savedLine++;
					wrapped = false;
					for (int next = savedLine; next < lineCount; next++) {
						if (spans[next] != null) {
							linkState = 0;
							int[] span = parseSpan(next, 0);
							lines[next].substring(0, span[1]);
							break;
						}
						cursorY += state;
					}
				}
			}
			if (null != thumb) {
				bg.setColor(255, 102, 0);
				bg.drawRect(x - 2, selectedY - enlargeOffset - 2,
						(thumb.getWidth() + 2), (thumb.getHeight() + 2));
				bg.setFont(boldFont);
				// With the image unscrolled the label sits at the thumbnail's bottom edge; when
				// scrolled it sits at the bottom of the page area.
				if (enlargeOffset == 0) {
					bg.fillRect(x - 2,
							((selectedY + thumb.getHeight()) - boldFont
									.getHeight()),
							boldFont.stringWidth("CLICK TO ENLARGE") + 4,
							boldFont.getHeight());
					bg.setColor(0x000000);
					bg.drawString("CLICK TO ENLARGE", x, (selectedY
							+ thumb.getHeight() - enlargeOffset),
							Graphics.BOTTOM | Graphics.LEFT);
				} else {
					bg.fillRect(x - 2, (SplashCanvas.bottomY - dialogState)
							- boldFont.getHeight(), boldFont
							.stringWidth("CLICK TO ENLARGE") + 4, boldFont
							.getHeight());
					bg.setColor(0x000000);
					bg.drawString("CLICK TO ENLARGE", x, SplashCanvas.bottomY
							- dialogState, Graphics.BOTTOM | Graphics.LEFT);
				}
			} else {
				bg.setColor(255, 102, 0);
				bg.fillRect(x, selectedY, bg.getFont().stringWidth(label), bg
						.getFont().getHeight());
			}
			cursorY = selectedY;
			savedY = selectedY;
			savedLine = selectedLine;
		}
	}

	/**
	 * Maps a style code to its font: 1 and 7 plain, 2 italic, 3 bold, 4 underlined, 5 underlined
	 * system, 8 system; any other code gives null.
	 */
	private static Font fontFor(byte d) {
		Font f = null;

		switch (d) {
		case 5:
			f = systemUnderlinedFont;
			break;
		case 4:
			f = underlinedFont;
			break;
		case 3:
			f = boldFont;
			break;
		case 2:
			f = italicFont;
			break;
		case 1:
		case 7:
			f = plainFont;
			break;
		case 8:
			f = systemFont;
			break;
		}
		return f;
	}

	public final void scrollTo(int line) {
		needsRedraw = false;
		byte page = (byte) (line / visibleLines);
		int offset = page * visibleLines;
		if ((offset + visibleLines) >= scrollTop && offset <= scrollTop) {
			resetY = true;
			drawPage();
			refresh();
			return;
		}
		scrollTop = offset;
		scrollingDown = true;
		savedY = 0;
		pageLimit = (short) (visibleLines * (page + 1));
		// The selection is reset to the row above the page, with the image and item indexes one
		// past their last entries.
		selectedRow = (short) (scrollTop - 1);
		selectedSub = 0;
		selectedThumb = (pageList.pagePaths == null) ? (byte) -1
				: (byte) pageList.pagePaths.length;
		itemIndex = (pageList.recordIds == null) ? (short) -1
				: (short) pageList.recordIds.size();
		pageChanged = true;
		if (snapshot != null) {
			snapshot = null;
		}
		snapshot = Image.createImage(buffer);
		drawPage();
		lastKey = 1;
		slidingDown = true;
		startAnimation();
	}

	// draws the image column by column, shifted to give a sliding effect
	private void drawSlice(Graphics bg, int step, int dropStep, Image image) {
		// Column by column, dx advances on all but every step-th column (only on every step-th
		// when lastKey is 5), squeezing the image, and sy rises every dropStep columns so later
		// columns show it cropped from the top. Example: step 4 and dropStep 2 over 8 columns give
		// dx 6 and sy 4.
		int sx = 0;
		int sy = 0;
		int height = image.getHeight();
		int dx = 0;
		int dy = softKeyBar.getHeight() + headerImage.getHeight();
		for (int col = 0; col < image.getWidth(); col++) {
			// sy stays inside the image so each copied column is at least one pixel high.
			if (sy >= height) {
				sy = height - 1;
			}
			bg.drawRegion(image, sx, sy, 1, height - sy, 0, dx, dy,
					Graphics.TOP | Graphics.LEFT);
			sx++;
			if (lastKey != 5) {
				if (col % step != 0) {
					dx++;
				}
			} else if (col % step == 0) {
				dx++;
			}
			if (col % dropStep == 0) {
				sy++;
			}
		}
	}

	/**
	 * Fills frames with ten versions of the page from shrinkImage, factors 10 down to 1, for the
	 * slide-in loop.
	 */
	private void buildSlideFrames() {
		frames = new Image[10];
		scaleImage(buffer, buffer.getWidth() / 10, buffer.getHeight() / 10);
		for (int i = 0; i < 10; i++) {
			frames[i] = shrinkImage(buffer, 10 - i);
		}
	}

	/**
	 * Sets the transition directions and, on larger screens, builds sharedImage: a bottomY-tall
	 * background with the current page at its screen position, which paint slides against the
	 * page; small screens turn both flags off.
	 */
	public final void setTransition(boolean curr, boolean prev) {
		slidingIn = curr;
		animating = prev;
		if (!smallScreen) {
			if (null != sharedImage) {
				sharedImage = null;
			}
			sharedImage = Image.createImage(getWidth(), SplashCanvas.bottomY);
			Graphics bg = sharedImage.getGraphics();
			if (bhgMode) {
				bg.setColor(0xffffff);
			} else {
				bg.setColor(0x000000);
			}
			bg.fillRect(0, 0, getWidth(), SplashCanvas.bottomY);
			if (buffer != null) {
				bg.drawImage(buffer, 0, headerImage.getHeight()
						+ titleImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		slidingIn = false;
		animating = false;
	}

	/**
	 * A re-shown canvas repaints its background and header on the next paint.
	 */
	public final void showNotify() {
		painted = false;
	}

	public final void hideNotify() {
	}

	// scrolls the enlarged image by up to 20 pixels; false when nothing is left to scroll
	private boolean scrollEnlarged() {
		boolean found = false;
		// After -1 (navMode 1) the offset drops by up to 20, or straight to 0 once the thumbnail
		// top would sit below the page top; after -2 it rises by up to 20 until the thumbnail
		// bottom reaches the page bottom. Example: 52 pixels of overflow take three -2 presses,
		// 20, 20 and 12.
		switch (navMode) {
		case 1:
			if (enlargeOffset > 0) {
				int scale = (enlargeOffset > 20) ? 20 : enlargeOffset;
				if (selectedY - enlargeOffset > headerImage.getHeight()
						+ titleImage.getHeight()) {
					enlargeOffset = 0;
					break;
				}
				enlargeOffset -= scale;
			} else {
				return found;
			}
			break;
		case 2:
			if ((selectedY + thumbs[selectedThumb].getHeight())
					- enlargeOffset > titleImage.getHeight()
					+ headerImage.getHeight() + buffer.getHeight()) {
				int scaleSum = ((selectedY + thumbs[selectedThumb].getHeight())
						- enlargeOffset - (titleImage.getHeight()
						+ headerImage.getHeight() + buffer.getHeight()));
				scaleSum = (scaleSum > 20) ? 20 : scaleSum;
				enlargeOffset += scaleSum;
			} else {
				return found;
			}
			break;
		default:
			return found;
		}
		found = true;
		return found;
	}

	/**
	 * Draws the more arrow at the bottom right when the thumbnail at index runs past the page or
	 * drawPage flagged overflow, and while the image is scrolled, the zoom icon beside the
	 * thumbnail top, held at least 5 pixels under the title; a negative index draws nothing.
	 */
	private void drawZoomHint(Graphics g, int index) {
		if (index < 0 || null == thumbs[index]) {
			return;
		}
		int hintY = 0;
		if ((selectedY + thumbs[index].getHeight()) - enlargeOffset > titleImage
				.getHeight()
				+ headerImage.getHeight() + buffer.getHeight()
				|| overflow) {
			g.drawImage(moreArrow, getWidth() - 2, SplashCanvas.bottomY - dialogState,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (enlargeOffset > 0) {
			hintY = (selectedY - enlargeOffset);
			if (hintY < headerImage.getHeight() + titleImage.getHeight() + 5) {
				hintY = headerImage.getHeight() + titleImage.getHeight() + 5;
			}
			g.drawImage(zoomHint, getWidth() - 2, hintY, Graphics.RIGHT
					| Graphics.TOP);
		}
	}
}
