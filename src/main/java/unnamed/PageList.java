package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import mobi.calrero.ImageUtils;

/**
 * The parts of a record reply besides its text: style runs as parallel comma lists of start
 * ("...Values") and end ("...Labels") positions, link targets, anchors, images and the ids of the
 * pages a long record is split into.
 */
public final class PageList {

	/**
	 * Text positions of the anchors that form links jump to, for the record laid out last; the
	 * n-th form link leads to the n-th anchor.
	 */
	public static Vector specialIndexes = new Vector();

	/**
	 * One entry an image or link, in text order: for an action link the record it opens, for a
	 * form link the number of its anchor.
	 */
	public final Vector recordIds;
	public final String[] pagePaths;
	public final String pageFlags;
	public final String boldValues;
	public final String boldLabels;
	public final String italicValues;
	public final String italicLabels;
	public final String actionValues;
	public final String actionLabels;
	public final String formValues;
	public final String formLabels;
	private final Vector pages;

	public PageList(Hashtable reply) {
		pageFlags = text(reply, "flags");
		boldValues = text(reply, "boldValues");
		boldLabels = text(reply, "boldLabels");
		italicValues = text(reply, "italicValues");
		italicLabels = text(reply, "italicLabels");
		actionValues = text(reply, "actionValues");
		actionLabels = text(reply, "actionLabels");
		formValues = text(reply, "formValues");
		formLabels = text(reply, "formLabels");
		recordIds = list(reply, "links");
		// Every new PageList replaces the shared anchor list, with an empty one when the reply has
		// no anchors.
		specialIndexes = list(reply, "anchors");
		pages = list(reply, "pages");
		Vector images = list(reply, "images");
		// With no images, pagePaths is null rather than an empty array, and getThumbnails returns
		// null.
		if (images.isEmpty()) {
			pagePaths = null;
		} else {
			pagePaths = new String[images.size()];
			images.copyInto(pagePaths);
		}
	}

	/**
	 * A missing key reads as "", so the text fields are never null.
	 */
	private static String text(Hashtable reply, String key) {
		Object value = reply.get(key);
		return value == null ? "" : value.toString();
	}

	private static Vector list(Hashtable reply, String key) {
		String value = text(reply, key).trim();
		// A blank value gives an empty Vector; otherwise the comma list is split into tokens.
		return value.length() == 0 ? new Vector() : new TokenReader(value);
	}

	public boolean hasFlags() {
		return pageFlags.trim().length() != 0;
	}

	public Image[] getThumbnails() {
		if (pagePaths == null) {
			return null;
		}
		Image[] thumbnails = new Image[pagePaths.length];
		for (int i = 0; i < pagePaths.length; i++) {
			// Images are fetched when this is called, not when the reply is read.
			thumbnails[i] = ImageUtils.loadRemoteImage(pagePaths[i]);
		}
		return thumbnails;
	}

	/**
	 * Returns the id of the first page when the record's text comes in pages, else null.
	 */
	public String getFirstPage() {
		return pages.isEmpty() ? null : (String) pages.elementAt(0);
	}

	/**
	 * Opens the page as a record of its own, on the caller's thread.
	 */
	public void loadPageAt(int index, RecordScreen screen) {
		// index must be below the page count.
		screen.viewer.getHashtable().put("recordId", pages.elementAt(index));
		screen.viewer.getHashtable().put("next", Integer.toString(4));
		// Page 4 is the record page, the same target FormScreen uses for records.
		ImageUtils.openPage((byte) 4, true, screen.viewer);
	}
}
