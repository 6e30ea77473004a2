/*
 * Checks that ResponseReader fetches fail with distinct exception types, that handleError turns
 * each failure into its configured notice with a code, and that runWithTimeout gives up on a task
 * that runs too long.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import mobi.calrero.ImageUtils;

/**
 * How a failed request is told apart, and the notice each failure shows.
 */
public class ErrorHandlingTest {

	/**
	 * handleError leaves its text in the static TextEntryCanvas.sharedText, so the text is cleared
	 * to keep one test's notice out of the next.
	 */
	@After
	public void clearNotice() {
		TextEntryCanvas.sharedText = null;
	}

	/**
	 * Returns what fetchVector throws for the url, and fails the test if the fetch succeeds. fail
	 * throws, so the null return is never reached.
	 */
	private static Exception failureOf(String url) {
		try {
			new ResponseReader().fetchVector(url, null);
		} catch (Exception e) {
			return e;
		}
		fail("no failure");
		return null;
	}

	@Test
	public void serverErrorsStatusesLostConnectionsAndBadRepliesAreToldApart() throws Exception {
		Emulator.start();
		Exception server = failureOf("http://localhost:8765/record.mobi?recordId=999");
		assertEquals("No such record: 999", server.getMessage());
		assertTrue(server instanceof ServerException);
		Exception status = failureOf("http://localhost:8765/nothing.mobi?");
		assertEquals(404, ((StatusException) status).statusCode);
		// Nothing is expected to listen on port 1, so the connection fails as a
		// ConnectionException with code 20.
		Exception lost = failureOf("http://localhost:1/record.mobi?");
		assertEquals(20, ((ConnectionException) lost).errorCode);
		// A one-off server on a port the system picks (0) replies with an element nested inside
		// another. XmlReader.nextEvent rejects that as a ParseException.
		HttpServer nested = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		nested.createContext("/", exchange -> {
			byte[] body = "<response><a><b>x</b></a></response>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		nested.start();
		try {
			String url = "http://localhost:" + nested.getAddress().getPort() + "/x.mobi?";
			assertTrue(failureOf(url) instanceof ParseException);
			// A reply that fails half read still closes its connection, whichever way it is read.
			java.lang.reflect.Field connection = HttpFetcher.class.getDeclaredField("connection");
			connection.setAccessible(true);
			// HttpFetcher.connection is a static field, so Field.get accepts a null target.
			assertNull(connection.get(null));
			try {
				new ResponseReader().fetchFields(url, new String[0]);
				fail("no failure");
			} catch (ParseException e) {
				assertNull(connection.get(null));
			}
		} finally {
			nested.stop(0);
		}
	}

	@Test
	public void eachFailureShowsItsConfiguredTextWithItsCode() throws Exception {
		Emulator.start();
		Emulator.viewer.pageIds.removeAllElements();
		FormScreen list = new FormScreen((byte) 2, 0);
		list.setViewer(Emulator.viewer);
		list.handleError(new StatusException("Not Found", 404, 0));
		// A status failure shows the configured text, the status in parentheses and code 5. The 0
		// passed as its last argument is not the code shown. Each of the other failures shows its
		// own code.
		assertEquals(ConfigStore.getString("http_not_found") + "(404) (#5) ", TextEntryCanvas.sharedText);
		list.handleError(new ConnectionException("refused", 20));
		assertEquals(ConfigStore.getString("unable_to_connect") + " (#20) ", TextEntryCanvas.sharedText);
		list.handleError(new ServerException("No such subject", 2));
		assertEquals("No such subject (#2) ", TextEntryCanvas.sharedText);
		list.handleError(new StateException(1));
		assertEquals(ConfigStore.getString("server_time_out") + " (#1) ", TextEntryCanvas.sharedText);
		// A SecurityException carries no code, so no number follows its text. Its text depends on
		// the page: unable_to_connect on page 2, security_error on page 1.
		list.handleError(new SecurityException());
		assertEquals(ConfigStore.getString("unable_to_connect"), TextEntryCanvas.sharedText);
		FormScreen home = new FormScreen((byte) 1, 0);
		home.setViewer(Emulator.viewer);
		home.handleError(new SecurityException());
		assertEquals(ConfigStore.getString("security_error"), TextEntryCanvas.sharedText);
	}

	@Test
	public void aTaskThatOutlastsTheTimeoutIsGivenUp() {
		// connectionTimeout is static and shared with other tests, so it is restored in finally.
		// Set to 2, the 4000 ms sleep outlasts it, while the empty task finishes in time.
		int timeout = ImageUtils.connectionTimeout;
		ImageUtils.connectionTimeout = 2;
		try {
			assertFalse(PageController.runWithTimeout(() -> {
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
				}
			}));
			assertTrue(PageController.runWithTimeout(() -> {
			}));
		} finally {
			ImageUtils.connectionTimeout = timeout;
		}
	}
}
