/*
 * Checks the viewer's back stacks of saved forms, page ids and iterations, which goBackIfError
 * pops together, along with the viewer's removeLastForm and isMultiple.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import mobi.calrero.ImageUtils;
import mobi.calrero.MobiViewer;

/**
 * The viewer's back stacks: saved forms, their page ids and iterations move together.
 */
public class NavigationStackTest {

	@Test
	public void anErrorPopsAllThreeStacksAndRebuildsTheSavedForm() throws Exception {
		MobiViewer viewer = Emulator.start();
		// All three stacks and the record history are emptied, so the test starts from known sizes
		// on the shared viewer.
		viewer.clearBackForms();
		viewer.pageIds.removeAllElements();
		viewer.iterationVector.removeAllElements();
		RecordScreen.history = null;
		Hashtable home = new Hashtable();
		home.put("midp", viewer);
		viewer.forms.addElement(home);
		// A search results mark on top is dropped on the way.
		viewer.forms.addElement("searchDataResults.mobi");
		viewer.pageIds.addElement("1");
		viewer.iterationVector.addElement("0");
		// A page-2 form is made current for goBackIfError to leave. Afterwards the stacks must be
		// empty and page 1 current, built from the saved home form.
		FormScreen list = new FormScreen((byte) 2, 0);
		list.setViewer(viewer);
		ImageUtils.currentPage = list;
		viewer.goBackIfError("gone");
		assertEquals(0, viewer.forms.size() + viewer.pageIds.size() + viewer.iterationVector.size());
		assertEquals("gone", TextEntryCanvas.sharedText);
		assertEquals(1, ImageUtils.currentPage.getPageId());
		Emulator.waitForPage(1);
		TextEntryCanvas.sharedText = null;
	}

	@Test
	public void onlyARecordEntryIsDroppedFromTheTopAndMultipleWantsTwoCommas() throws Exception {
		MobiViewer viewer = Emulator.start();
		// removeLastForm is expected to drop a top "record.mobi" entry but keep "other", which the
		// test then removes itself.
		viewer.forms.addElement("record.mobi");
		viewer.removeLastForm();
		viewer.forms.addElement("other");
		viewer.removeLastForm();
		assertEquals("other", viewer.forms.lastElement());
		viewer.forms.removeElementAt(viewer.forms.size() - 1);
		assertTrue(viewer.isMultiple("a,b,c"));
		assertTrue(!viewer.isMultiple("a,b") && !viewer.isMultiple("abc"));
	}
}
