package mobi.calrero;

import javax.microedition.lcdui.Font;

/**
 * Device support shared by the screens: the font sets and a memory release.
 */
public final class MidpSupport {

	public static final Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM) };

	public static int fontSetIndex = 0;

	/**
	 * Set to 1 while a mail is being sent.
	 */
	public static byte fontMode = 0;

	/**
	 * Asks the VM to free the images and buffers a screen has dropped.
	 */
	public static void cleanup() {
		System.gc();
	}
}
