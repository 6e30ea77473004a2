package unnamed;

import java.util.Random;

/**
 * Makes the random part of the device id that is saved once in the "drm" record store.
 */
public final class UidGenerator {

	public String generate() {
		// Masking the sign bit keeps the number non-negative, so there is no minus sign: at most
		// six base-36 characters.
		return Integer.toString(new Random().nextInt() & 0x7fffffff, 36);
	}
}
