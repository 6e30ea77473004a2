/*
 * Breaks text into display lines, one per nextElement call, each measured to stay under maxWidth
 * minus 10 pixels using the font active at every character. Font runs come from parallel vectors
 * of start positions, end positions and font codes held as decimal strings. These are matched
 * against absolute positions, meaning pos plus offset, and PageList.specialIndexes marks special
 * positions the same way. Each call rebuilds the tag vector, so getTags must be read after each
 * nextElement and before the next one. After each line the consumed prefix is cut from text, and
 * offset and the static consumedChars advance.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Word-wrap enumeration that splits text into lines no wider than a given pixel width and records,
 * for each line, the font changes within it as encoded tags.
 */
public final class WordWrapEnumeration implements Enumeration {
    private String text;
    private short maxWidth;
    /**
     * nextElement resets it to 0. hasMoreElements therefore reports more lines while the remaining
     * text has at least two characters.
     */
    private short lineEnd;
    private short lineStart = 0;

    private Vector fontStarts = new Vector();
    private Vector fontEnds = new Vector();

    private Vector fontCodes = new Vector();
    private boolean hasSpecialTag = false;

    private Vector outputTags;

    public static short consumedChars = 0;
    private Font currentFont = null;

    private Font previousFont = null;
    /**
     * Stays true from a run's start until its end position, carrying the run's font over
     * characters not listed in fontStarts.
     */
    private boolean inFontRun = false;
    private short activeFontIndex = 0;
    private short fontIndex = 0;
    /**
     * Characters already cut from the original text; added to a local pos to match the absolute
     * positions in the vectors.
     */
    private short offset = 0;
    /**
     * Counts code-5 runs that have ended; its digit count is subtracted when the list-item tag
     * position is computed.
     */
    private byte listItemCount = 0;

    private boolean listItemPending = false;

    public WordWrapEnumeration(String text, int maxWidth, Vector starts, Vector ends, Vector codes) {
        this.text = text;
        this.maxWidth = (short) maxWidth;
        this.fontStarts = starts;
        this.fontEnds = ends;
        this.fontCodes = codes;
    }

    public final boolean hasMoreElements() {
        return (this.lineEnd < this.text.length() - 1);
    }

    public final Object nextElement() {
        try {
            short pos = 0;
            short breakPos = -1;
            int width = 0;
            this.outputTags = new Vector();
            byte tagParam = 0;
            boolean noTagAdded = true;
            short tagStart = 0;

            // Each character adds its width. A tag is added when the font differs from the
            // previous character's or a special or list-item marker is pending. Space, hyphen,
            // underscore, slash, colon, period and '@' are break candidates, and a newline ends
            // the line at once.
            while (pos < this.text.length()) {
                if (PageList.specialIndexes.indexOf(pos + this.offset + "") != -1) {
                    this.hasSpecialTag = true;
                    tagStart = pos;
                    this.currentFont = TextEntryCanvas.plainFont;

                    width += this.currentFont.stringWidth(this.text.substring(pos, pos + 1));
                } else if (this.fontStarts.indexOf(pos + this.offset + "") != -1 || this.inFontRun) {

                    this.fontIndex = (short) this.fontStarts.indexOf(pos + this.offset + "");
                    if (this.fontIndex != -1) {
                        this.inFontRun = true;
                        this.activeFontIndex = this.fontIndex;
                        this.currentFont = fontForCode(Byte.parseByte((String) this.fontCodes.elementAt(this.activeFontIndex)));

                        tagStart = pos;
                    } else if (pos + this.offset >= Integer.parseInt((String) this.fontEnds.elementAt(this.activeFontIndex))) {

                        if (this.currentFont.equals(fontForCode((byte) 5))) {
                            this.listItemPending = true;
                            ++this.listItemCount;
                            // When a code-5 run ends, the parameter is -2 if only spaces precede
                            // it. Otherwise it is the preceding text's length without trailing
                            // spaces minus the counter's digit count; "Item  " with count 3 gives
                            // 4 - 1 = 3.
                            if (this.text.substring(0, pos).trim().length() == 0) {
                                tagParam = -2;
                            } else {
                                tagParam = (byte) (trimTrailingSpaces(this.text.substring(0, pos)).length() - String.valueOf(this.listItemCount).length());
                            }
                        }

                        this.inFontRun = false;

                        tagStart = pos;
                    }

                    width += this.currentFont.stringWidth(this.text.substring(pos, pos + 1));
                } else {
                    this.currentFont = TextEntryCanvas.plainFont;

                    if (PageList.specialIndexes.indexOf(pos + this.offset + "") != -1) {
                        this.hasSpecialTag = true;
                        tagStart = pos;
                    }

                    width += this.currentFont.stringWidth(this.text.substring(pos, pos + 1));
                }

                if (!this.currentFont.equals(this.previousFont) || this.hasSpecialTag || this.listItemPending) {
                    if (!this.listItemPending) {
                        this.addTag(this.currentFont, tagStart);
                    } else {
                        this.addTag(this.currentFont, tagParam);
                    }

                    noTagAdded = false;
                }

                this.previousFont = this.currentFont;
                char ch = this.text.charAt(pos);
                if (ch == ' ' || ch == '-' || ch == '_' || ch == '/' || ch == ':' || ch == '.' || ch == '@') {
                    breakPos = pos;
                }

                if (ch == '\n') {
                    breakPos = pos;
                    break;
                }

                // Scanning stops once the width reaches maxWidth - 10; with maxWidth 100, that is
                // at 90 pixels.
                if (width < this.maxWidth - 10) {
                    pos++;
                    continue;
                }

                // A tag start after the last break candidate becomes the break point, so the
                // styled span begins the next line.
                if (tagStart > breakPos) {
                    breakPos = tagStart;
                }
                break;
            }

            if (pos == this.text.length() - 1) {
                this.lineEnd = pos;
            } else if (breakPos < this.lineEnd) {
                this.lineEnd = pos;
            } else if (breakPos < pos) {
                // The break candidate is kept only when the text from it to the next space fits
                // the width limit. Otherwise the line is cut at pos, mid-word.
                int spaceIndex;
                if ((spaceIndex = this.text.indexOf(" ", breakPos)) != -1
                        && this.currentFont.stringWidth(this.text.substring(breakPos, spaceIndex)) <= this.maxWidth - 10) {
                    this.lineEnd = breakPos;
                } else {
                    this.lineEnd = pos;
                }
            } else {
                this.lineEnd = breakPos;
            }

            // Every line adds at least one tag entry; a null entry marks a line with no font tag.
            if (noTagAdded) {
                this.addTag((Font) null, 0);
            }

            short end = this.lineEnd;
            String result = text.substring(lineStart, end);
            lineStart = end;

            // One space or newline at the cut is skipped, and lineEnd is bumped so that offset
            // counts it as consumed.
            if (text.length() - 1 > lineStart
                    && (text.charAt(lineStart) == ' ' || text.charAt(lineStart) == '\n')) {
                ++this.lineEnd;
                ++lineStart;
            }
            text = text.substring(lineStart);

            offset += this.lineEnd;
            consumedChars = offset;
            lineStart = 0;
            this.lineEnd = 0;
            return result;
        } catch (IndexOutOfBoundsException e) {
            throw new NoSuchElementException(e.getMessage());
        } catch (Exception e) {
            throw new NoSuchElementException(e.getMessage());
        }
    }

    /**
     * Codes 1 to 5 map to TextEntryCanvas fonts; any other code gives null.
     */
    private static Font fontForCode(byte code) {
        Font font = null;
        switch (code) {
            case 1:
                font = TextEntryCanvas.plainFont;
                break;
            case 2:
                font = TextEntryCanvas.italicFont;
                break;
            case 3:
                font = TextEntryCanvas.boldFont;
                break;
            case 4:
                font = TextEntryCanvas.underlinedFont;
                break;
            case 5:
                font = TextEntryCanvas.systemUnderlinedFont;
        }

        return font;
    }

    /**
     * Only spaces are removed. The caller passes text that is not blank, so the loop stops at a
     * non-space character before the string empties.
     */
    private static String trimTrailingSpaces(String value) {
        String trimmed;
        for (trimmed = value; trimmed.substring(trimmed.length() - 1).equals(" "); trimmed = trimmed.substring(0, trimmed.length() - 1)) {
        }

        return trimmed;
    }

    /** Appends a tag of the form {@code kind|index} for the given font, or null when there is no font. */
    private void addTag(Font font, int startIndex) {
        // Checks run in this order: the -2 list marker, no font, a pending list item, a special
        // marker, then the five font kinds. Kinds 8 and 7 clear their pending flags, so each
        // marker is written once. A font outside the five still appends null.
        String encoded = null;
        if (startIndex == -2) {
            encoded = "8|" + startIndex;
            this.listItemPending = false;
        } else if (font == null) {
            encoded = null;
        } else if (this.listItemPending) {
            encoded = "8|" + startIndex;
            this.listItemPending = false;
        } else if (this.hasSpecialTag) {
            encoded = "7|" + startIndex;
            this.hasSpecialTag = false;
        } else if (font.equals(TextEntryCanvas.boldFont)) {
            encoded = "3|" + startIndex;
        } else if (font.equals(TextEntryCanvas.plainFont)) {
            encoded = "1|" + startIndex;
        } else if (font.equals(TextEntryCanvas.italicFont)) {
            encoded = "2|" + startIndex;
        } else if (font.equals(TextEntryCanvas.underlinedFont)) {
            encoded = "4|" + startIndex;
        } else if (font.equals(TextEntryCanvas.systemUnderlinedFont)) {
            encoded = "5|" + startIndex;
        }

        this.outputTags.addElement(encoded);
    }

    /**
     * Returns the vector built by the most recent nextElement; each call replaces it with a new
     * one.
     */
    public final Vector getTags() {
        return this.outputTags;
    }
}
