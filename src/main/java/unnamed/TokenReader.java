package unnamed;

import java.util.Vector;

/** Splits a comma-separated string into tokens and reads them as strings or ints. */
public final class TokenReader extends Vector {
    /**
     * Every comma ends a token and there is no quoting: "a,,b" gives "a", "", "b", and an empty
     * string gives one empty token.
     */
    public TokenReader(String token) {
        StringBuffer str = new StringBuffer(3);
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (c != ',') {
                str.append(c);
            } else {
                addElement(str.toString());
                str = new StringBuffer(3);
            }
        }
        addElement(str.toString());
    }

    /** Reads the element at index 3 as an int, returning 0 if missing or unparsable; the argument is not used. */
    public final int getInt(int i) {
        try {
            return Integer.parseInt(getString(3));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Reads the i-th element as a String. */
    public final String getString(int i) {
        // An index past the last token throws ArrayIndexOutOfBoundsException.
        return (String) elementAt(i);
    }
}
