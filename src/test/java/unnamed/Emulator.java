package unnamed;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

import mobi.calrero.ImageUtils;
import mobi.calrero.MobiViewer;

/**
 * Starts, once for all tests, the content server stand-in and the MIDlet in a MicroEmulator
 * without a window, launches it past the splash screen, and presses keys as a user would.
 */
final class Emulator {

	interface Condition {
		boolean holds() throws Exception;
	}

	static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3,
			RIGHT = -4;

	static MobiViewer viewer;

	static com.sun.net.httpserver.HttpServer server;

	/**
	 * (Re)starts the content server stand-in on the port the shipped config names.
	 */
	static void serve(String dataFile) throws Exception {
		if (server != null) {
			server.stop(0);
		}
		// ContentServer is in the default package, which a named package cannot import, so it is
		// reached by reflection.
		server = (com.sun.net.httpserver.HttpServer) Class.forName("ContentServer")
				.getMethod("start", String.class, int.class).invoke(null, dataFile, 8765);
	}

	static synchronized MobiViewer start() throws Exception {
		// Synchronized with a null check, so only the first call starts the server and the MIDlet.
		if (viewer == null) {
			// This must be set before MicroEmulator starts, so no window is opened.
			System.setProperty("java.awt.headless", "true");
			serve("stubs/content.txt");
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
					"mobi.calrero.MobiViewer", "--propertiesjad", "MobiViewer.jad" });
			waitFor(new Condition() {
				public boolean holds() {
					return MIDletBridge.getCurrentMIDlet() instanceof MobiViewer
							&& ((MobiViewer) MIDletBridge.getCurrentMIDlet()).getDisplay()
									.getCurrent() instanceof SplashCanvas;
				}
			});
			viewer = (MobiViewer) MIDletBridge.getCurrentMIDlet();
			// The splash ignores keys until its slide-in has ended.
			while (ImageUtils.currentPage == null) {
				press(SELECT);
				Thread.sleep(700);
			}
			waitForPage(1);
		}
		return viewer;
	}

	static void press(int keyCode) throws InterruptedException {
		org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess(viewer).getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		// The pause lets each key be handled before the next is pressed.
		Thread.sleep(150);
	}

	static void type(String text) throws Exception {
		// Keys are dropped while the input panel still slides in.
		waitFor(() -> ((TextEntryCanvas) current()).slideState == 0);
		for (int i = 0; i < text.length(); i++) {
			// Each character is pressed as its own key code.
			press(text.charAt(i));
		}
	}

	static Displayable current() {
		return viewer.getDisplay().getCurrent();
	}

	static PageController page() {
		return ImageUtils.currentPage;
	}

	/**
	 * Waits until the page is current and shown without a running slide or prompt.
	 */
	static void waitForPage(final int pageId) throws Exception {
		// Comparing the canvas items with the page's items shows the canvas was reset for this
		// page, not still showing the previous one.
		final java.lang.reflect.Field items = MenuCanvas.class.getDeclaredField("items");
		items.setAccessible(true);
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				Displayable shown = current();
				// Pages 4, 6 and 7 show on dataHandler; every other page shows on screenHandler.
				return page() != null && page().getPageId() == pageId
						&& (pageId == 4 || pageId == 6 || pageId == 7 ? shown == PageController.dataHandler
								&& shown != null : shown == PageController.screenHandler && shown != null
										&& items.get(shown) == page().getMenuItems())
						&& (shown != PageController.dataHandler || PageController.dataHandler.painted)
						&& !TextEntryCanvas.slidingIn && !TextEntryCanvas.animating && !TextEntryCanvas.dirty;
			}
		});
		// An extra pause lets the last paint settle.
		Thread.sleep(300);
	}

	/**
	 * Picks the menu-bar entry with the action code, moving the selection as the arrow keys do.
	 */
	static void menu(int action) throws Exception {
		final TextEntryCanvas canvas = (TextEntryCanvas) current();
		int index = page().pendingForms.indexOf(Integer.toString(action));
		// Without a selected entry or with tipMode other than 1, a first RIGHT is needed to reach
		// the menu bar.
		if (TextEntryCanvas.selectedIndex == -1 || canvas.tipMode != 1) {
			press(RIGHT);
		}
		while (TextEntryCanvas.selectedIndex != index) {
			press(TextEntryCanvas.selectedIndex < index ? RIGHT : LEFT);
			// The test waits for the slide to end before moving again.
			waitFor(new Condition() {
				public boolean holds() {
					return canvas.animPhase == 0;
				}
			});
		}
		press(SELECT);
	}

	/**
	 * Opens form 1 anew with empty back stacks, as a fresh start does.
	 */
	static void home() throws Exception {
		start();
		TextEntryCanvas.sharedText = null;
		TextEntryCanvas.busy = false;
		RecordScreen.history = null;
		// All three back stacks are emptied together, as they move together.
		viewer.clearBackForms();
		viewer.pageIds.removeAllElements();
		viewer.iterationVector.removeAllElements();
		viewer.titlesHome();
		waitForPage(1);
	}

	static void waitFor(Condition condition) throws Exception {
		// After 30 s the error names the page, the screen and the notice shown.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on page " + (page() == null ? -1 : page().getPageId())
						+ " showing " + current() + ", notice " + TextEntryCanvas.sharedText);
			}
			Thread.sleep(50);
		}
	}
}
