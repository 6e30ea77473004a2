package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test a job of the MIDlet, driven by key presses in the emulator against the content server
 * stand-in. The last one ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ViewerJobsTest {

	private static RecordScreen record() {
		return (RecordScreen) Emulator.page();
	}

	/** From home: Subjects, Nature, Oceans, then the record at that position. */
	private static void openOceansRecord(char position) throws Exception {
		Emulator.home();
		Emulator.press('1');
		Emulator.waitForPage(2);
		Emulator.press('1');
		Emulator.waitForPage(3);
		Emulator.press('1');
		Emulator.waitForPage(5);
		Emulator.press(position);
		Emulator.waitForPage(4);
	}

	private static void waitForRecord(final String recordId) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.page() instanceof RecordScreen && recordId.equals(record().recordId);
			}
		});
		Emulator.waitForPage(4);
	}

	private static Object field(Class type, Object owner, String name) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Serves the shipped data with the given lines added; the caller serves the shipped data again. */
	private static File serveWith(String lines) throws Exception {
		File data = File.createTempFile("content", ".txt");
		String text = new String(Files.readAllBytes(new File("stubs/content.txt").toPath()), "UTF-8");
		Files.write(data.toPath(), (text + "\n" + lines + "\n").getBytes("UTF-8"));
		Emulator.serve(data.getPath());
		return data;
	}

	private static String hint() throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return PageController.dataHandler.hint != null;
			}
		});
		return PageController.dataHandler.hint;
	}

	@Test
	public void j01_launchShowsTheHomeGridWithTheHeaderLogo() throws Exception {
		Emulator.start();
		assertSame(PageController.screenHandler, Emulator.current());
		assertEquals(1, Emulator.page().getPageId());
		assertNotNull(TextEntryCanvas.headerImage);
		assertEquals("Subjects", Emulator.page().getMenuItems()[0]);
	}

	@Test
	public void j01b_homePagesKeepTheirIconsThroughRoundsOfNextAndBack() throws Exception {
		Emulator.home();
		java.lang.reflect.Field gridPending = MenuCanvas.class.getDeclaredField("gridPending");
		gridPending.setAccessible(true);
		for (int round = 0; round < 5; round++) {
			Emulator.press('4');
			Emulator.waitForPage(12);
			Emulator.press('3');
			Emulator.waitForPage(13);
			Emulator.press(Emulator.LEFT_SOFT);
			Emulator.waitForPage(12);
			Emulator.press(Emulator.LEFT_SOFT);
			Emulator.waitForPage(1);
		}
		// Page 1 takes its icons from the strip's start again: one for each item but Next.
		assertEquals(3, MenuCanvas.iconCount);
		// The grid is built, which takes an icon for every item.
		assertFalse((Boolean) gridPending.get(Emulator.current()));
	}

	@Test
	public void j02_browseFromTheGridThroughTheListsToARecord() throws Exception {
		openOceansRecord('1');
		assertEquals("101", record().recordId);
		assertTrue(PageController.dataHandler.title.startsWith("Coral reefs are living"));
	}

	@Test
	public void j03_readARecordWithStylesLinksAndPages() throws Exception {
		openOceansRecord('1');
		String table = "";
		String[][] spans = record().getRecordTable();
		for (int i = 0; i < spans.length; i++) {
			for (int j = 0; spans[i] != null && j < spans[i].length; j++) {
				table += spans[i][j].substring(0, 2);
			}
		}
		assertTrue(table, table.indexOf("3|") >= 0 && table.indexOf("2|") >= 0 && table.indexOf("4|") >= 0
				&& table.indexOf("5|") >= 0 && table.indexOf("7|") >= 0);
		// The first form link leads to the second anchor, on the row of "Threats".
		while (PageController.dataHandler.getSelectionMode() != 5) {
			Emulator.press(Emulator.DOWN);
		}
		int row = PageController.dataHandler.findLinkRow();
		assertTrue(spans[row][0].startsWith("7|") || spans[row][spans[row].length - 1].startsWith("7|"));
		assertTrue(row > 0);
		// The form link's running number, not its label's last letter, carries the style-8 mark.
		java.lang.reflect.Field lines = SlideShowCanvas.class.getDeclaredField("lines");
		lines.setAccessible(true);
		String marked = "";
		for (int i = 0; i < spans.length; i++) {
			for (int j = 0; spans[i] != null && j < spans[i].length; j++) {
				if (spans[i][j].startsWith("8|")) {
					String line = ((String[]) lines.get(PageController.dataHandler))[i];
					marked += line.charAt(Integer.parseInt(spans[i][j].substring(2)));
				}
			}
		}
		assertEquals("12", marked);
		// An action link opens its record.
		while (PageController.dataHandler.getSelectionMode() != 4) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.SELECT);
		waitForRecord("102");
		// The form link jumps to its anchor's page, and Up goes back to the page with the first image.
		openOceansRecord('1');
		while (PageController.dataHandler.getSelectionMode() != 5) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(() -> ((Integer) field(SlideShowCanvas.class, PageController.dataHandler, "scrollTop")) > 0);
		Emulator.press(Emulator.UP);
		Emulator.waitFor(() -> ((Integer) field(SlideShowCanvas.class, PageController.dataHandler, "scrollTop")) == 0);
		// A record that comes in pages shows its first page.
		Emulator.home();
		Emulator.press('1');
		Emulator.waitForPage(2);
		Emulator.press('1');
		Emulator.waitForPage(3);
		Emulator.press('2');
		Emulator.waitForPage(5);
		Emulator.press('1');
		waitForRecord("201");
		// A record of one letter opens, and a link over three lines is highlighted and opens.
		File data = serveWith("category.13=1|Short\nrecord.131=13|Letter|x\n"
				+ "record.132=13|Wrapped|See [[Kelp\\nforests\\nand more->102]]. End.");
		try {
			Emulator.home();
			Emulator.press('1');
			Emulator.waitForPage(2);
			Emulator.press('1');
			Emulator.waitForPage(3);
			Emulator.press('3');
			Emulator.waitForPage(5);
			Emulator.press('1');
			waitForRecord("131");
			Emulator.press(Emulator.LEFT_SOFT);
			Emulator.waitForPage(5);
			Emulator.press('2');
			waitForRecord("132");
			Emulator.press(Emulator.DOWN);
			assertEquals(4, PageController.dataHandler.getSelectionMode());
			Emulator.press(Emulator.SELECT);
			waitForRecord("102");
		} finally {
			Emulator.serve("stubs/content.txt");
			data.delete();
		}
	}

	@Test
	public void j04_nextRecordUntilNoneIsLeft() throws Exception {
		openOceansRecord('2');
		Emulator.press(Emulator.SELECT);
		waitForRecord("103");
		// The long record pages on with Down.
		Emulator.press(Emulator.DOWN);
		Emulator.waitFor(() -> PageController.dataHandler.pageChanged);
		record().handleAction(1);
		assertEquals("No more records", hint());
	}

	@Test
	public void j05_aThumbnailOpensZoomsAndGoesBack() throws Exception {
		openOceansRecord('1');
		Emulator.press(Emulator.DOWN);
		assertTrue(PageController.dataHandler.imageSelected);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.current() instanceof ImageScreen;
			}
		});
		final ImageScreen screen = (ImageScreen) Emulator.current();
		// Zoomed wider than the screen, the image scrolls; zooming out shows it whole again.
		while (((Integer) field(ImageScreen.class, screen, "scaledWidth")) <= screen.getWidth()) {
			Emulator.press(Emulator.SELECT);
		}
		Emulator.press(Emulator.RIGHT);
		Emulator.waitFor(() -> ((Integer) field(ImageScreen.class, screen, "offsetX")) < 0);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(() -> !TextEntryCanvas.hasLeftSoftKey);
		assertEquals(0, field(ImageScreen.class, screen, "offsetX"));
		assertEquals(64, field(ImageScreen.class, screen, "scaledWidth"));
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(() -> PageController.dataHandler == Emulator.current());
	}

	@Test
	public void j06_backStepsThroughRecordsAndFormsAndHomeReturns() throws Exception {
		openOceansRecord('1');
		Emulator.press(Emulator.SELECT);
		waitForRecord("102");
		Emulator.press(Emulator.LEFT_SOFT);
		waitForRecord("101");
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForPage(5);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForPage(3);
		Emulator.menu(10);
		Emulator.waitForPage(1);
		Emulator.menu(13);
		assertTrue(Emulator.page().isLoading());
		assertEquals(2, Emulator.page().pageState);
		Emulator.press(Emulator.SELECT);
		assertFalse(Emulator.page().isLoading());
	}

	@Test
	public void j07_searchListsMatchesAndWantsTwoCharacters() throws Exception {
		Emulator.home();
		Emulator.menu(21);
		Emulator.type("c");
		Emulator.press(Emulator.SELECT);
		assertEquals(ConfigStore.getString("min_search"), TextEntryCanvas.sharedText);
		Emulator.press(Emulator.SELECT);
		Emulator.type("oral");
		Emulator.press(Emulator.SELECT);
		Emulator.waitForPage(8);
		assertEquals("Coral reefs", Emulator.page().getMenuItems()[0]);
		// From a record the same rule holds, and Back from the results returns to the record.
		openOceansRecord('1');
		Emulator.menu(21);
		Emulator.type("c");
		Emulator.press(Emulator.SELECT);
		assertEquals(ConfigStore.getString("min_search"), hint());
		Emulator.press(Emulator.SELECT);
		Emulator.type("oral");
		Emulator.press(Emulator.SELECT);
		Emulator.waitForPage(8);
		assertEquals("Coral reefs", Emulator.page().getMenuItems()[0]);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(() -> Emulator.current() == PageController.dataHandler && RecordScreen.history.isEmpty());
	}

	@Test
	public void j08_bookmarksAreSavedOnceListedOpenedAndDeleted() throws Exception {
		openOceansRecord('1');
		Emulator.menu(14);
		Emulator.type("reef");
		Emulator.press(Emulator.SELECT);
		assertEquals("Bookmarked Successfully", hint());
		Emulator.press(Emulator.SELECT);
		Emulator.press(Emulator.SELECT);
		assertEquals("Bookmark name already exist.", hint());
		Emulator.press(Emulator.SELECT);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.home();
		Emulator.menu(25);
		Emulator.waitForPage(9);
		assertEquals("reef", Emulator.page().getMenuItems()[0]);
		Emulator.press('1');
		waitForRecord("101");
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForPage(9);
		Emulator.menu(16);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.SELECT);
		Emulator.waitForPage(9);
		assertEquals(0, Emulator.page().getMenuItems().length);
	}

	@Test
	public void j09_emailARecord() throws Exception {
		openOceansRecord('1');
		Emulator.menu(17);
		Emulator.type("reader@example.com");
		Emulator.press(Emulator.SELECT);
		assertEquals("Email sent", hint());
		Emulator.press(Emulator.SELECT);
		Emulator.menu(17);
		for (int i = 0; i < 20; i++) {
			Emulator.press(-8);
		}
		Emulator.type("nobody");
		Emulator.press(Emulator.SELECT);
		assertEquals("Email not sent", hint());
	}

	@Test
	public void j10_helpAndAboutAreTextPages() throws Exception {
		Emulator.home();
		Emulator.menu(3);
		Emulator.waitForPage(6);
		assertTrue(PageController.dataHandler.title.length() > 0);
		Emulator.home();
		Emulator.menu(4);
		Emulator.waitForPage(7);
		assertTrue(PageController.dataHandler.title.indexOf("(MobiViewer)") > 0);
	}

	@Test
	public void j11_errorsShowTheirTextAndGoBack() throws Exception {
		Emulator.home();
		Emulator.press('1');
		Emulator.waitForPage(2);
		Emulator.viewer.getHashtable().put("subjectId", "999");
		Emulator.viewer.nextForm("3");
		Emulator.waitForPage(1);
		assertTrue(TextEntryCanvas.sharedText.startsWith("No such subject"));
		Emulator.press(Emulator.SELECT);
		openOceansRecord('1');
		Emulator.server.stop(0);
		try {
			Emulator.press(Emulator.SELECT);
			Emulator.waitFor(() -> TextEntryCanvas.sharedText != null);
			assertTrue(TextEntryCanvas.sharedText.startsWith(ConfigStore.getString("unable_to_connect")));
			assertSame(PageController.dataHandler, Emulator.current());
		} finally {
			Emulator.serve("stubs/content.txt");
		}
		Emulator.press(Emulator.SELECT);
	}

	@Test
	public void j12_pauseKeepsTheScreenAndTheUpdateOfferOpensItsUrl() throws Exception {
		Emulator.home();
		Object shown = Emulator.current();
		MIDletBridge.getMIDletAccess(Emulator.viewer).pauseApp();
		MIDletBridge.getMIDletAccess(Emulator.viewer).startApp();
		assertSame(shown, Emulator.current());
		File data = serveWith("update=http://localhost:8765/update.jad");
		try {
			Emulator.home();
			assertTrue(Emulator.page().isLoading());
			assertEquals(1, Emulator.page().pageState);
			assertEquals("http://localhost:8765/update.jad", Emulator.page().getUrl());
			Emulator.press(Emulator.SELECT);
			assertFalse(Emulator.page().isLoading());
		} finally {
			Emulator.serve("stubs/content.txt");
			data.delete();
		}
	}

	@Test
	public void j13_exitAsksThenEnds() throws Exception {
		Emulator.home();
		Emulator.menu(13);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.SELECT);
		assertNotSame(Emulator.viewer, MIDletBridge.getCurrentMIDlet());
	}
}
