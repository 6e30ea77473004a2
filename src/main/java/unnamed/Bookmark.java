package unnamed;

/**
 * A bookmark stored as key,url,title,position text in a record store.
 */
public class Bookmark {
    private String key;
    private String url;
    private String title;
    private int position;

    public int getPosition() {
        return position;
    }

    public Bookmark(byte[] b) {
        TokenReader reader = new TokenReader(new String(b));
        // Only the title is stripped of commas, so the tokens past four belong to the url.
        while (reader.size() > 4) {
            reader.setElementAt(reader.getString(1) + "," + reader.getString(2), 1);
            reader.removeElementAt(2);
        }
        key = reader.getString(0);
        url = reader.getString(1);
        title = reader.getString(2);
        position = reader.getInt(3);
    }

    /**
     * Removes every comma; for example, "a,b" gives "ab".
     */
    private static String stripCommas(String tTitle) {
        int len = tTitle.length();
        StringBuffer results = new StringBuffer();
        for (int i = 0; i < len; i++) {
            if (tTitle.charAt(i) != ',')
                results.append(tTitle.charAt(i));
        }
        return results.toString();
    }

    public Bookmark(String key, String url, String title, int position) {
    	this.key=key;
    	this.url=url;
        // strip commas from the title so it doesn't
        // break the comma-separated serialization
        this.title = stripCommas(title);
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Serializes the bookmark as comma-separated bytes.
     */
    public byte[] serialize() {
        StringBuffer sb = new StringBuffer(key);
        sb.append(',');
        sb.append(url);
        sb.append(',');
        sb.append(title);
        sb.append(',');
        sb.append(position);
        return sb.toString().getBytes();
    }
}
