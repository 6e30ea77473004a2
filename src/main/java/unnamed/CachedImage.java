/*
 * Pairs a loaded image with its numeric id and a reference count that starts at zero.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class CachedImage {
	
	final Image image;

	short refCount = 0;

	final short imageId;

	public CachedImage(short imageId, Image image) {
		this.imageId = imageId;
		this.image = image;
	}
}
