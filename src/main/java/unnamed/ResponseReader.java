package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import mobi.calrero.ImageUtils;

/**
 * Reads one XML response into a flat name-to-value table; later duplicate names overwrite earlier
 * ones.
 */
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
		 * The returned Vector is always empty; the results are read through getResponses. The node
		 * argument is unused.
		 */
		public final Vector fetchVector(String url, String node) throws ParseException, ServerException, ConnectionException, StatusException
		{
			Vector vector = new Vector();
			try {
				reader = openConnection(url);
			} catch (IOException ex) {
				throw new ConnectionException(ex.getMessage(),16);
			}
			// A null reader, from a NullPointerException in HttpFetcher.execute, yields an empty
			// result with no error.
			if(reader == null)
				return vector;
			int i = 2;
			try {
				// Event 1 ends the document; event 2 carries a name/value pair.
				while (i != 1) {
					i = reader.nextEvent();
					if (i == 2) {
						responses.put(reader.getName(), reader.getValue());
					}
				}
			} catch (IOException e) {
				throw new ConnectionException(e.getMessage(),17);
			} finally {
				finish(reader);
			}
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
		 * Names listed in nodes collect every value in a Vector; all other names keep only the
		 * last value.
		 */
		public final Hashtable fetchFields(String url, String nodes[]) throws IOException, ParseException, ServerException, StatusException, ConnectionException
		{
			reader = openConnection(url);
			if(reader == null)
				return null;
			int i = 2;
			try {
				while(i != 1) 
				{
				
					i = reader.nextEvent();
					String s = reader.getName();
					if(i == 2)
					{
						XmlReader mReader=reader;
						String mParamNodes[]=nodes, mNode=s;
						ResponseReader mResp=this;
						XmlReader xmlReader = mReader;
						String nodes1[] = mParamNodes;
						String node = mNode;
						ResponseReader responseReader = mResp;
						boolean flag = false;
						for(int k = 0; k < nodes1.length; k++)
						{
							String t = nodes1[k];
							if(t != null && t.equals(node))
							{
								Vector vector1;
								if((vector1 = (Vector)responseReader.responses.get(t)) == null)
								{
									vector1 = new Vector();
									responseReader.responses.put(t, vector1);
								}
								vector1.addElement(xmlReader.getValue());
								flag = true;
							}
						}
						if(!flag)
							responseReader.responses.put(node, xmlReader.getValue());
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
