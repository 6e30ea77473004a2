package mobi.calrero;

import javax.microedition.lcdui.Font;

/**
 * Device support shared by the screens: the font sets.
 */
public final class MidpSupport {

	/**
	 * Index 0 holds the small plain system font and index 1 the medium one.
	 */
	public static final Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM) };

	public static int fontSetIndex = 0;

	/**
	 * Set to 1 while a mail is being sent.
	 */
	public static byte fontMode = 0;
}
