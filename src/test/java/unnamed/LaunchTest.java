package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest {

	@Test
	public void splashThenKeyThenHomeGrid() throws Exception {
		Emulator.start();
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.current() instanceof SplashCanvas;
			}
		});
		Thread.sleep(6000);
		Emulator.press(-5);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.current() instanceof MenuCanvas;
			}
		});
		assertEquals(1, mobi.calrero.ImageUtils.currentPage.getPageId());
		assertEquals("Subjects", mobi.calrero.ImageUtils.currentPage.getMenuItems()[0]);
	}
}
