package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Remote images already loaded, by their names relative to "image_url".
 */
public final class ImageCache {

	/**
	 * This cache is shared by all screens and never evicts; only clear() empties it.
	 */
	private static Hashtable images = new Hashtable();

	public static Image get(String name) {
		return (Image) images.get(name);
	}

	/**
	 * A null image, from a failed load, is not kept, so the next request tries again.
	 */
	public static void put(String name, Image image) {
		if (image != null) {
			images.put(name, image);
		}
	}

	public static void clear() {
		images.clear();
	}
}
