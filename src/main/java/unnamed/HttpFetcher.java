/*
 * Sends one HTTP POST and returns its XML reply as a parsed XmlReader. The constructor adds an
 * xml=true parameter to the URL. execute may replace help and about URLs with server pages built
 * from the "url" config value. It then opens the part of the URL up to the '?', posts the text
 * after it as a form body, and parses the UTF-8 reply. The connection field is static, so close on
 * any instance closes the connection opened most recently.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import mobi.calrero.ImageUtils;

public final class HttpFetcher
{

	public HttpFetcher(String url) {
		char type = url.indexOf('?')!=-1 ? '&' : '?';
		this.url=url+type+"xml="+"true";
	}
	
	private String url;
	private static HttpConnection connection;
	private InputStream input;
	private int responseCode;
	
	public final void close()
	{
		if(input!=null){
			try {
				input.close();
				input=null;
			} catch(Exception e){
			}
		}
		if(connection!=null){
			try {
				connection.close();
				connection=null;
			} catch (Exception ex) {
			}
		}
	}
	
	
	public final XmlReader execute() throws IOException, StatusException, ConnectionException {
		// The help URL ends in a bare '?', so its query is empty and no body is written.
		if (url.indexOf("help.mobi") >= 0) {
			url = ConfigStore
					.lookup("url")
								+ "/j2me/help/helpj2me"
								+ "2.5" + "_qw.jsp?";
		} else if (url.indexOf("about.mobi") >= 0) {

			if (TextEntryCanvas.bhgMode) {
				url = ConfigStore.lookup("url")
						+ "/j2me/about/aboutj2me"
						+ "2.5" + "_" + 0 + "_bhg.jsp?"
						+ encodeMidletName();
			} else {
				url = ConfigStore.lookup("url")
						+ "/j2me/about/aboutj2me"
						+ "2.5" + "_" + 0 + ".jsp?"
						+ encodeMidletName();
			}
		}
		ConfigStore.lookup("before_connection");
		OutputStream outputStream = null;
		try {
			int nQ;
			String queryURL = null;
			InputStream is = null;
			// the query part is sent as the POST body
			if ((nQ = url.indexOf('?') + 1) == -1
					|| (queryURL = url.substring(nQ)).length() == 0) {
				queryURL = null;
			}
			ConfigStore.lookup("about_to_connect");
			connection = (HttpConnection) Connector.open(url.substring(0, url.indexOf("?") + 1),Connector.READ_WRITE);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			outputStream = connection.openOutputStream();
			ConfigStore.lookup("connection_success");
			if (queryURL != null) {
				outputStream.write(queryURL.getBytes());
			}
			// The body is written first, because reading the response code sends the request.
			responseCode = connection.getResponseCode();
			// Any status other than 200 is raised as a StatusException, once the request is closed.
			if (responseCode != HttpConnection.HTTP_OK) {
				String message = connection.getResponseMessage();
				outputStream.close();
				close();
				throw new StatusException(message,responseCode, 5);
			}
			ConfigStore.lookup("connection_success");
			SplashCanvas.showBackground = false;
			is = connection.openInputStream();
			ConfigStore.lookup("connection_success");
			outputStream.close();
			// Kept in the field so close can release the stream after parsing.
			input = is;
		} catch (IOException e) {
			try {
				if (outputStream != null) outputStream.close();
			} catch (IOException closing) {
			}
			close();
			throw new ConnectionException(e.getMessage(), 20);
		} catch (NullPointerException e) {
			// The caller gets a null reader, and ResponseReader treats that as an empty reply.
			return null;
		}
		ConfigStore.lookup("data_received");
		XmlReader reader = new XmlReader();
		reader.open(input, "UTF-8");
		// Parse failures close the connection and raise code 21, which keeps them apart from code
		// 20 for failures while connecting.
		try {
			reader.parse();
		} catch (IOException e) {
			close();
			throw new ConnectionException(e.getMessage(),21);
		}
		return reader;
	}
	
	/**
	 * Adds "midletname=" before the name and percent-encodes space, '#', '&', ':' and ','.
	 * Example: "My App" gives "midletname=My%20App".
	 */
	private static String encodeMidletName() {
		StringBuffer name = new StringBuffer();
		StringBuffer buffer1 = new StringBuffer("midletname=" + ImageUtils.midletName);
		for (int i = 0; i < buffer1.length(); i++) {
			if (buffer1.charAt(i) == ' ') {
				name.append("%20");
			} else if (buffer1.charAt(i) == '#') {
				name.append("%23");
			} else if (buffer1.charAt(i) == '&') {
				name.append("%26");
			} else if (buffer1.charAt(i) == ':') {
				name.append("%3a");
			} else if (buffer1.charAt(i) == ',') {
				name.append("%2C");
			} else {
				name.append(buffer1.charAt(i));
			}
		}
		return name.toString();
	}
}
