package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Simple localized string store backed by a key/value resource file (resource 34, then resource 19 whose
 * entries override it if it can be read). Provides {@link #getString(String)} with fallback markers and raw
 * {@link #lookup(String)}.
 */
public final class ConfigStore {

    /**
     * Shared by all callers; entries read later replace earlier ones with the same key.
     */
    private static Hashtable strings = new Hashtable();

    private static boolean loaded = false;
    private static String locale = null;

    /** Lazily loads the base resource plus the optional second resource. */
    public static void load() throws IOException {
        if (!loaded) {
            loadTable(34);
            // Set before the getString call below, which reaches load again through lookup; set
            // any later, that call would re-enter load and read resource 34 again without end.
            loaded = true;
            String localeName = getString("locale");
            localeName.trim();
            // A failure reading resource 19 is ignored, and the entries from resource 34 stay in
            // place.
            try {
                loadTable(19);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each byte becomes one char, and a line is kept only when its '\n' is read; a trailing '\r'
     * is removed later by trim.
     */
    private static void loadTable(int resourceId) throws IOException {
        InputStream in = ResourceLoader.openStream(resourceId);
        StringBuffer current = new StringBuffer();
        Vector lines = new Vector();
        try {
            int b = in.read();
            while (b != -1) {
                char ch = (char) b;
                if (ch == '\n') {
                    lines.addElement(current.toString());
                    current = new StringBuffer();
                } else {
                    current.append(ch);
                }
                b = in.read();
            }
        } finally {
            in.close();
        }
        parseLines(lines);
    }

    private static void parseLines(Vector lines) {
        Enumeration e = lines.elements();
        while (e.hasMoreElements()) {
            String line = (String) e.nextElement();
            // Splits at the first '=', so a value may contain '='. Lines with no '=' are skipped,
            // and a repeated key keeps its last value.
            int idx = line.indexOf('=');
            if (idx != -1) {
                String key = line.substring(0, idx);
                String val = line.substring(idx + 1, line.length());
                strings.put(key.trim(), val.trim());
            }
        }
    }

    /** Returns the localized string for {@code key}, or a {@code ???key???} marker if missing. */
    public static String getString(String key) {
        String result = lookup(key);
        if (result == null) {
            result = "???" + key + "???";
        }
        return result;
    }

    /** Returns the raw stored value for {@code key}, or null if it cannot be loaded; loads on demand. */
    public static String lookup(String key) {
        try {
            load();
        } catch (Exception e) {
            return null;
        }
        return (String) strings.get(key);
    }
}
