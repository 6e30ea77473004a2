/*
 * Checks how ImageUtils builds request URLs from the viewer's parameter table and how it cuts a
 * sprite sheet into frames, both inside the emulated MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import mobi.calrero.ImageUtils;
import mobi.calrero.MobiViewer;

/**
 * Request URLs and sprite sheets.
 */
public class ImageUtilsTest {

	@Test
	public void anAuthUrlEscapesValuesLeavesOutNextAndKeepsItsDeviceId() throws Exception {
		MobiViewer viewer = Emulator.start();
		// The shared viewer's table is swapped for an empty one and restored in finally.
		Hashtable saved = viewer.getHashtable();
		try {
			viewer.setHashtable(new Hashtable());
			viewer.getHashtable().put("search", "a b&c:d#e");
			viewer.getHashtable().put("next", "8");
			String url = ImageUtils.buildAuthUrl("search.mobi", viewer);
			assertTrue(url, url.startsWith("http://localhost:8765/search.mobi?"));
			// Space, ampersand, colon and hash are each expected as percent escapes, with the
			// colon in lower-case hex.
			assertTrue(url, url.indexOf("search=a%20b%26c%3ad%23e") > 0);
			assertTrue(url, url.indexOf("titleId=1") > 0 && url.indexOf("xml=true") > 0);
			assertFalse(url, url.indexOf("next=") > 0);
			// A second build must keep the uid that the first build stored in the table.
			String uid = (String) viewer.getHashtable().get("uid");
			ImageUtils.buildAuthUrl("search.mobi", viewer);
			assertEquals(uid, viewer.getHashtable().get("uid"));
			// A viewer bound to a title sends neither the configured titleId nor the locale.
			viewer.setTitle(new TitleInfo());
			url = ImageUtils.buildAuthUrl("search.mobi", viewer) + ImageUtils.buildPageUrl((byte) 2, viewer);
			assertTrue(url, url.indexOf("titleId") < 0 && url.indexOf("locale") < 0);
		} finally {
			viewer.setTitle(null);
			viewer.setHashtable(saved);
		}
	}

	@Test
	public void aSheetIsCutIntoEqualFramesDroppingTheRest() throws Exception {
		Emulator.start();
		// 122 pixels cut into 4 frames gives 30 pixels each, and the 2 leftover columns are
		// dropped. The red band at x 60 to 89 is exactly frame 2. Column 29 of frame 1 keeps the
		// white that a new mutable image starts with.
		Image sheet = Image.createImage(122, 10);
		Graphics g = sheet.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(60, 0, 30, 10);
		Image[] frames = ImageUtils.splitSprite(sheet, 4);
		assertEquals(4, frames.length);
		assertEquals(30, frames[2].getWidth());
		int[] pixel = new int[1];
		frames[2].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xff0000, pixel[0] & 0xffffff);
		frames[1].getRGB(pixel, 0, 1, 29, 0, 1, 1);
		assertEquals(0xffffff, pixel[0] & 0xffffff);
	}
}
