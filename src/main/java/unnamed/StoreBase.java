package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Opens, creating it if needed, the record store a subclass names.
 */
abstract class StoreBase {

	final RecordStore store;

	StoreBase() throws RecordStoreException {
		// getStoreName runs before any subclass field is set, so it must return a constant.
		store = RecordStore.openRecordStore(getStoreName(), true);
	}

	abstract String getStoreName();

	public final void close() {
		try {
			// A failed close is ignored, so close can sit in a finally block without throwing.
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}
}
