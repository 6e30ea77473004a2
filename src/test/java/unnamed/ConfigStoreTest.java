package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The config table: resource 34 with the overrides of resource 19 (the test one).
 */
public class ConfigStoreTest {

	@Test
	public void overridesWinValuesKeepTheirEqualsAndMissingKeysAreMarked() {
		assertEquals("Nothing saved yet", ConfigStore.getString("no_bookmarks"));
		// Only the first '=' separates the key, so the value keeps its own '='.
		assertEquals("a=b", ConfigStore.getString("equation"));
		assertEquals("http://localhost:8765", ConfigStore.getString("url"));
		// A missing key reads as ???key??? from getString but as null from lookup.
		assertEquals("???nokey???", ConfigStore.getString("nokey"));
		assertNull(ConfigStore.lookup("nokey"));
	}
}
