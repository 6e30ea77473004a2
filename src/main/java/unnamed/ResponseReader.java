/*
 * Fetches a URL through HttpFetcher and flattens the XML reply into the responses table, keyed by
 * tag name. Both fetch methods close the connection and reader in a finally. They then throw
 * ServerException if the reply held an errorMessage tag. responses lives as long as the instance,
 * so keys from earlier calls stay.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

import mobi.calrero.ImageUtils;

public final class ResponseReader{

		private Hashtable responses;
		private HttpFetcher connection;
		private XmlReader reader;
		public ResponseReader() {
			responses = new Hashtable();
			reader = null;
		}
		
		public final Hashtable getResponses() {
			return responses;
		}
		
		private void finish(XmlReader reader) {
			connection.close();
			if(reader!=null)
				reader.close();
			ImageUtils.clearCache();
		}
		
		/**
		 * Each start tag stores its value under its name, so a repeated tag keeps only its last
		 * value. Results go into responses; the returned Vector is the one made here.
		 */
		public final Vector fetchVector(String url, String node) throws ParseException, ServerException, ConnectionException, StatusException
		{
			Vector vector = new Vector();
			try {
				reader = openConnection(url);
			} catch (IOException ex) {
				throw new ConnectionException(ex.getMessage(),16);
			}
			// A null reader comes from HttpFetcher.execute catching a NullPointerException, and is
			// treated as an empty reply.
			if(reader == null)
				return vector;
			int i = XmlPullParser.START_TAG;
			try {
				while (i != XmlPullParser.END_DOCUMENT) {
					i = reader.nextEvent();
					if (i == XmlPullParser.START_TAG) {
						responses.put(reader.getName(), reader.getValue());
					}
				}
			} catch (IOException e) {
				throw new ConnectionException(e.getMessage(),17);
			} finally {
				finish(reader);
			}
			// Error code 2 here and 4 in fetchFields tell the two paths apart.
			if(hasError())
			{
				String s = (String)responses.get("errorMessage");
				if(s == null)
					s = "server threw error";
				throw new ServerException(s,2);
			}
			return vector;
		}
		
		private XmlReader openConnection(String url) throws IOException, StatusException, ConnectionException
		{
			connection = new HttpFetcher(url);
			return connection.execute();
		}
		
		private boolean hasError()
		{
			return responses.containsKey("errorMessage");
		}
		
		/**
		 * Tags named in nodes collect all their values into a Vector in document order, and other
		 * tags keep their last value. Example: nodes {"id"} with two id tags gives id mapped to a
		 * Vector of two values. Null entries in nodes are skipped.
		 */
		public final Hashtable fetchFields(String url, String nodes[]) throws IOException, ParseException, ServerException, StatusException, ConnectionException
		{
			reader = openConnection(url);
			if(reader == null)
				return null;
			int i = XmlPullParser.START_TAG;
			try {
				while(i != XmlPullParser.END_DOCUMENT) 
				{
				
					i = reader.nextEvent();
					String s = reader.getName();
					if(i == XmlPullParser.START_TAG)
					{
						boolean flag = false;
						for(int k = 0; k < nodes.length; k++)
						{
							String t = nodes[k];
							if(t != null && t.equals(s))
							{
								Vector vector1;
								if((vector1 = (Vector)responses.get(t)) == null)
								{
									vector1 = new Vector();
									responses.put(t, vector1);
								}
								vector1.addElement(reader.getValue());
								flag = true;
							}
						}
						if(!flag)
							responses.put(s, reader.getValue());
					}
				}
			} finally {
				finish(reader);
			}
			if(hasError())
			{
				String s = (String)responses.get("errorMessage");
				if(s == null)
					s = "server threw error";
				throw new ServerException(s,4);
			}
			return responses;
		}
		
	}
