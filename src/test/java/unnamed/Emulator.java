package unnamed;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

import mobi.calrero.MobiViewer;

/**
 * Starts, once for all tests, the content server stand-in and the MIDlet in a MicroEmulator
 * without a window, and presses keys on it as a user would.
 */
final class Emulator {

	interface Condition {
		boolean holds() throws Exception;
	}

	static MobiViewer viewer;

	static synchronized MobiViewer start() throws Exception {
		if (viewer == null) {
			System.setProperty("java.awt.headless", "true");
			Class.forName("ContentServer").getMethod("start", String.class, int.class)
					.invoke(null, "stubs/content.txt", 8765);
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
					"mobi.calrero.MobiViewer" });
			waitFor(new Condition() {
				public boolean holds() {
					return MIDletBridge.getCurrentMIDlet() instanceof MobiViewer;
				}
			});
			viewer = (MobiViewer) MIDletBridge.getCurrentMIDlet();
		}
		return viewer;
	}

	static void press(int keyCode) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(300);
	}

	static Displayable current() {
		return viewer.getDisplay().getCurrent();
	}

	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(100);
		}
	}
}
