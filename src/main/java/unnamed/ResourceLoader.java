package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the resources packed in the jar under their numbers: "/34" is the config table and "/19"
 * its optional overrides; the other numbers are images.
 */
public final class ResourceLoader {

	public static InputStream openStream(int id) throws IOException {
		// The path is absolute from the jar root, and the name is just the number; for example, id
		// 34 reads "/34".
		InputStream in = ResourceLoader.class.getResourceAsStream("/" + id);
		// Turning a missing entry into IOException lets loadImage treat missing and undecodable
		// images the same way.
		if (in == null) {
			throw new IOException("no resource " + id);
		}
		return in;
	}

	/**
	 * Returns null, after printing why, when the image is missing or cannot be decoded.
	 */
	public static Image loadImage(int id) {
		try {
			return Image.createImage(openStream(id));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
