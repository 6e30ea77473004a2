package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Word wrapping of record text with its style tags.
 */
public class TextWrapTest {

	private static Vector list(String... values) {
		Vector vector = new Vector();
		for (int i = 0; i < values.length; i++) {
			vector.addElement(values[i]);
		}
		return vector;
	}

	@Test
	public void linesFitBreakAtSpacesAndNewlinesAndCarryTheirTags() throws Exception {
		Emulator.start();
		PageList.specialIndexes = new Vector();
		String text = "Coral reefs are living structures built by tiny animals called polyps.\nThey cover the floor.";
		WordWrapEnumeration lines = new WordWrapEnumeration(text, 120, list("16"), list("22"), list("3"));
		String first = (String) lines.nextElement();
		assertTrue(first, TextEntryCanvas.plainFont.stringWidth(first) < 120);
		assertTrue(first, text.startsWith(first) && text.charAt(first.length()) == ' ');
		assertTrue(lines.getTags().toString(), lines.getTags().contains("3|16"));
		String line;
		do {
			line = (String) lines.nextElement();
		} while (!line.endsWith("polyps."));
		assertEquals(text.indexOf('\n') + 1, WordWrapEnumeration.consumedChars);
		assertEquals("They cover the floor.", lines.nextElement());
		assertTrue(!lines.hasMoreElements());
	}
}
