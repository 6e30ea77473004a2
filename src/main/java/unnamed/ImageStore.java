/*
 * StoreBase subtype whose only own behaviour is naming its record store "imageStore".
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class ImageStore
	extends StoreBase
{

	public ImageStore() throws RecordStoreException {
	}

	final String getStoreName() {
		return "imageStore";
	}
}
