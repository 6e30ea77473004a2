/*
 * Shows a menu screen in one of two layouts: an icon grid for host pages 1, 12 and 13, or a
 * vertically scrolling text list for every other page. Each layout is pre-rendered into an
 * off-screen image (gridImage or scrollImage), and paint only copies that image at the current
 * scroll offset. The constructor or reset builds the header, the title bar and one layout.
 * keyPressed then moves the selection and sets the scrollDelta/scrollStep offsets, and the run
 * thread eases those offsets back to zero two pixels per pass, re-rendering the list each time.
 * Much of the state (selection, dirty, paintStep, slidingIn, animating and the TextEntryCanvas
 * statics) is shared with the superclass and other screens. The run loop lasts only while
 * selection is 1: close sets it to 0, and paint starts a new thread when it is not 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mobi.calrero.ImageUtils;

public final class MenuCanvas extends TextEntryCanvas implements Runnable {


    /**
     * Index of the highlighted entry in items. In grid mode it is recomputed from cursorRow and
     * cursorCol; number keys set it directly.
     */
    private int selectedItem;
    /**
     * Set once a number key has picked an item, so the list and number-key handling in keyPressed
     * ignores further keys until resetSelection clears it.
     */
    private boolean skipRepaint;
    /**
     * Number of list rows that fit between the header and the bottom bars, computed as the free
     * height divided by the cursor image height.
     */
    private int visibleItems;
    private String[] items;
    private PageController host;
    /**
     * When true, the next normal paint redraws the header image and title bar once and then clears
     * the flag.
     */
    public boolean headerDirty = true;
    /**
     * Off-screen image of the whole list, listHeight tall, drawn into by renderList and shifted by
     * listScroll when painted; reset leaves it null on grid pages.
     */
    public Image scrollImage = null;
    /**
     * One-row buffer used to scroll the selected label sideways when that label is wider than the
     * space beside its icon.
     */
    public Image itemImage = null;
    /**
     * Direction of the last list move (true for up). It decides which of scrollDelta and
     * scrollStep run() eases and where renderList places its clip.
     */
    private boolean scrollUp = false;
    private int listHeight = 0;
    private String title = null;
    /**
     * Count of grid icons taken from the sprite strip so far. The constructor adds to it without
     * clearing it; reset sets it to 0 before filling.
     */
    public static int iconCount = 0;
    /**
     * Shared by all instances. While true, keyPressed ignores every key and paint draws the stripe
     * splash over the grid. It is cleared when the stripes leave the screen, when a loading prompt
     * is painted, or when no header image can be loaded.
     */
    private static boolean splashActive = true;
    /**
     * Vertical start of the even-column splash stripes, moved up 6 pixels per frame;
     * stripeOddOffset moves the odd columns down by the same amount.
     */
    private short stripeEvenOffset = 0;
    private short stripeOddOffset = 0;
    /**
     * Pixels the grid is scrolled up, subtracted from the y of gridImage and of the cursor icon.
     */
    private int gridScroll = 0;
    private Image placeholderImage = null;
    /**
     * Vertical offset of scrollImage inside the list area, 0 or negative. It changes by one row
     * height whenever topIndex changes.
     */
    private int listScroll = 0;
    /**
     * Width of the most recently drawn navigation icon. Labels start at 10 + iconWidth, and the
     * marquee buffer is placed at the same x.
     */
    private short iconWidth = 0;
    /**
     * Index of the first list row in view.
     */
    private short topIndex = 0;
    /**
     * Remaining pixel offset of the highlight bar as it slides toward the selected row: positive
     * after a move down, negative after a move up. run() moves it to 0 in steps of 2.
     */
    private int scrollDelta = 0;
    /**
     * Remaining pixel offset of the list contents after topIndex changed. It is negative after
     * scrolling down and positive after scrolling up, and run() eases it to 0.
     */
    private int scrollStep = 0;
    /**
     * False makes renderList repaint the whole scrollImage. True lets it clip to the two rows
     * around the selection.
     */
    private boolean itemsPainted = false;
    /**
     * Current x of the selected label in the marquee. It drops by one pixel per paint and restarts
     * at screenWidth once the label has fully left on the left.
     */
    private static short textOffset = 0;
    /**
     * Per-item grid icons. buildGrid draws them into gridImage and then releases the array.
     */
    private Image[] icons;
    /**
     * Highlight image drawn 3 pixels up and left of the current grid cell.
     */
    Image homeIcon = null;
    private Image gridImage;
    /**
     * Header image height plus title bar height, which is where the grid area begins.
     */
    private int headerHeight = 0;
    /**
     * While true, drawGridView rebuilds the grid image before drawing it.
     */
    private boolean gridPending = true;
    /**
     * gridStartX is the x of the first column once the rows are centred; cursorX/cursorY are the
     * pixel position of the highlighted cell before gridScroll.
     */
    private int gridStartX, cursorX, cursorY;
    /**
     * gridGap is a quarter of the icon width, cellWidth/cellHeight the icon size, lastIndex is
     * items.length - 1, and rows/columns the grid shape; all are held as bytes.
     */
    private byte gridGap, cellWidth, cellHeight, lastIndex, rows, columns;
    /**
     * Grid cursor position, counted from 1 for both row and column.
     */
    private byte cursorRow = 1;
    private byte cursorCol = 1;
    /**
     * Number of cells in the final grid row, used to wrap the cursor at the end.
     */
    private byte lastRowCount;
    /**
     * Grid rows that fit in the visible area, used to decide when gridScroll must change.
     */
    private byte visibleRows = 0;


    public MenuCanvas(String[] items, PageController host) {
        this.host = host;
        // Resets the selection of any pending data handler to 0 and detaches it before this menu
        // takes over.
        if (PageController.dataHandler != null) {
            PageController.dataHandler.selection = 0;
            PageController.dataHandler = null;
        }
        // Small screens never run the slide transition. Larger ones start it with cursorIndex at
        // -width when animating, otherwise at 0.
        if (TextEntryCanvas.smallScreen) {
            slidingIn = false;
            animating = false;
        } else {
            TextEntryCanvas.cursorIndex = animating ? (short) -getWidth() : (short) 0;
            slideStarted = true;
        }
        // Non-short-circuit &, so isLoading() runs even when items is given. With no items and
        // either a loading prompt or shared text, only the splash is switched off and no layout is
        // built.
        if ((items == null) & (host.isLoading() || TextEntryCanvas.sharedText != null)) {
            splashActive = false;
        } else {
            // The header image is shared and loaded only once. Its URL joins two config strings,
            // the part of "auto_drm" after the first comma (the whole value if there is no comma,
            // since indexOf gives -1), and "logoname". Any exception is printed and leaves the
            // image null.
            if (TextEntryCanvas.headerImage == null) {
                try {
                    String value = ConfigStore.lookup("auto_drm");
                    TextEntryCanvas.headerImage = ImageUtils.loadImage(ConfigStore.getString("image_url") + ConfigStore.getString("iurl") + value.substring(value.indexOf(",") + 1, value.length()) + ConfigStore.getString("logoname"));
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
            // Without a header the screen cannot be laid out, so construction stops here with the
            // splash off and items never assigned.
            if (TextEntryCanvas.headerImage == null) {
                splashActive = false;
                return;
            }
            this.items = items;
            RecordScreen.loadingPages = false;
            // Title bar buffer, as wide as the screen and as tall as the soft key bar.
            TextEntryCanvas.titleImage = Image.createImage(TextEntryCanvas.screenWidth, softKeyBar.getHeight());
            dirty = false;
            // Top of the content area; for example, a 40-pixel header and a 20-pixel title bar
            // give 60.
            headerHeight = TextEntryCanvas.headerImage.getHeight() + TextEntryCanvas.titleImage.getHeight();
            TextEntryCanvas.titleX = (short) (getWidth() / 2);
            if (host.getPageId() == 9) {
                title = ConfigStore.getString("bookmark");
            } else {
                // selectedItem still holds its default 0 here, so the title is the first item.
                title = items[selectedItem];
            }
            // The title scrolls when it is wider than the screen minus two "W" widths. For
            // example, a 176-pixel screen with a 12-pixel "W" allows 152 pixels.
            if (TextEntryCanvas.boldFont.stringWidth(title) > TextEntryCanvas.screenWidth - (TextEntryCanvas.boldFont.stringWidth("W") << 1))
                TextEntryCanvas.scrollingText = true;
            // Replaces items with the host's menu items and builds the menu bar, whose buffer
            // height is read on the next line.
            setItems(host);
            // dialogState holds the menu bar height and state the bold font height, both narrowed
            // to bytes.
            TextEntryCanvas.dialogState = (byte) menuBuffer.getHeight();
            TextEntryCanvas.state = (byte) TextEntryCanvas.boldFont.getHeight();
            // Height of the band between the title bar and the menu bar; both slide images use it.
            TextEntryCanvas.transitionHeight = SplashCanvas.bottomY - (headerHeight + TextEntryCanvas.dialogState);
            // Grid pages cut sprite 15 into "nohomeicons" pieces. Items labelled "Next" take the
            // last piece and every other item takes the piece at its own index.
            if (host.getPageId() == 1 ||
                    host.getPageId() == 12 ||
                    host.getPageId() == 13) {
                needsRepaint = true;
                title = items[selectedItem];
                homeIcon = ResourceLoader.loadImage(14);
                Image[] images = ImageUtils.splitSprite(ResourceLoader.loadImage(15), Integer.parseInt(ConfigStore.getString("nohomeicons")));
                icons = new Image[10];
                for (int i = 0; i < items.length; i++) {
                    if (items[i].equals("Next")) {
                        icons[i] = images[images.length - 1];
                    } else {
                        icons[i] = images[i];
                        iconCount++;
                    }
                }
                ImageUtils.flush();
                // Draws all icons into gridImage and sets the grid cursor and shape fields.
                buildGrid();
            } else {
                if (host.getPageId() != 1 &&
                        host.getPageId() != 12 &&
                        host.getPageId() != 13) {
                    // Page 9 keeps the bookmark title set above; other list pages show
                    // currentTitle.
                    if (host.getPageId() != 9)
                        title = currentTitle;
                    icons = new Image[10];
                    // For example, bottomY 200 minus header 40, bar 20 and dialogState 20 leaves
                    // 120 pixels, which gives 5 rows of 24.
                    visibleItems = (SplashCanvas.bottomY - (TextEntryCanvas.headerImage.getHeight() + TextEntryCanvas.barHeight + TextEntryCanvas.dialogState)) / TextEntryCanvas.cursorImage.getHeight();
                    active = true;
                    listScroll = 0;
                    // If every row fits, the image is the list area height plus 4; otherwise it is
                    // one row taller than all items. For example, 3 rows of 24 in a 120-pixel area
                    // give 124, and 10 rows give 264.
                    listHeight = items.length * TextEntryCanvas.cursorImage.getHeight() < SplashCanvas.bottomY - (TextEntryCanvas.headerImage.getHeight() + TextEntryCanvas.barHeight + TextEntryCanvas.dialogState) ?
                            SplashCanvas.bottomY + 4 - (TextEntryCanvas.headerImage.getHeight() + TextEntryCanvas.barHeight + TextEntryCanvas.dialogState)
                            : items.length * TextEntryCanvas.cursorImage.getHeight() + TextEntryCanvas.cursorImage.getHeight();
                    if (scrollImage != null) scrollImage = null;
                    scrollImage = Image.createImage(TextEntryCanvas.screenWidth, listHeight);
                    if (itemImage != null) itemImage = null;
                    itemImage = Image.createImage(TextEntryCanvas.screenWidth, TextEntryCanvas.cursorImage.getHeight());
                    // Paints the list into scrollImage so the first paint only has to copy it.
                    renderList();
                }

            }
            // Clearing dirty and paintStep sends the next paint down the normal drawing path
            // rather than the loading path.
            dirty = false;
            paintStep = 0;
            ImageUtils.flush();
        }
    }

    /**
     * Reuses this canvas for another page. It reloads items, clears the text entry, carousel and
     * transition state, drops cached buffers, rebuilds either the grid or the list for the new
     * page, and finally calls refresh.
     */
    public final void reset(PageController controller) {
        host = controller;
        items = controller.getMenuItems();
        if (PageController.dataHandler != null) {
            PageController.dataHandler.selection = 0;
            PageController.dataHandler = null;
        }
        if (TextEntryCanvas.smallScreen) {
            slidingIn = false;
            animating = false;
        }
        RecordScreen.loadingPages = false;
        itemsPainted = false;
        // pendingAction -1 and selectedIndex -1 restart the left/right carousel, so its next key
        // press selects the middle entry.
        pendingAction = -1;
        running = true;
        paused = false;
        keyHeld = false;
        selectedIndex = -1;
        scrollImage = null;
        headerDirty = true;
        // Typed input is kept only while shared text is on screen.
        if (sharedText == null) {
            inputBuffer.delete(0, inputBuffer.length());
        }
        // Also clears skipRepaint so number keys work again on the new page.
        resetSelection();
        if (host.getPageId() == 1 ||
                host.getPageId() == 12 ||
                host.getPageId() == 13)
            title = items[selectedItem];
        else {
            title = currentTitle;
        }
        if (host.getPageId() == 9) {
            title = ConfigStore.getString("bookmark");
        }
        // Unlike the constructor, reset also starts a scrolling title at x 10 and clears
        // scrollingText when the title fits.
        if (TextEntryCanvas.boldFont.stringWidth(title) > TextEntryCanvas.screenWidth - (TextEntryCanvas.boldFont.stringWidth("W") << 1)) {
            TextEntryCanvas.scrollingText = true;
            TextEntryCanvas.titleX = 10;
        } else TextEntryCanvas.scrollingText = false;
        charCount = 0;
        panelY = (short) SplashCanvas.bottomY;
        softKeyState = 0;
        textOffset = 0;
        topIndex = 0;
        tipMode = 0;
        paintStep = 0;
        needsTipRefresh = true;
        tipStartTime = 0;
        TextEntryCanvas.cursorIndex = animating ? (short) -getWidth() : (short) 0;
        slideStarted = true;
        // Drops cached images so each one is rebuilt for the new page. The snapshot in sharedImage
        // survives only while a slide still needs it.
        scrollBuffer = null;
        gridImage = null;
        scrollImage = null;
        menuBuffer = null;
        backBuffer = null;
        homeIcon = null;
        if (!animating && !slidingIn)
            TextEntryCanvas.sharedImage = null;
        ImageUtils.flush();
        // Reloads items again and rebuilds the menu bar, so later code sees the bar for this page.
        setItems(controller);
        if (host.getPageId() == 1 ||
                host.getPageId() == 12 ||
                host.getPageId() == 13) {
            // Puts the grid cursor back on the first cell. buildGrid below sets cursorX and
            // cursorY again from the new layout.
            selectedItem = 0;
            cursorCol = 1;
            cursorRow = 1;
            cursorX = gridStartX;
            cursorY = gridGap + headerHeight;
            gridScroll = 0;
            try {
                homeIcon = ResourceLoader.loadImage(14);
                // A strip of 5 images holds 4 icons and a final "Next" image, so with the modulo
                // below the fifth non-"Next" item takes images[4 % 4], which is images[0].
                icons = new Image[items.length + 1];
                Image[] images = ImageUtils.splitSprite(ResourceLoader.loadImage(15), Integer.parseInt(ConfigStore.getString("nohomeicons")));
                // As in the constructor, each page's icons start from the strip's first image.
                iconCount = 0;
                for (int i = 0; i < items.length; i++) {
                    if (items[i].equals("Next")) {
                        icons[i] = images[images.length - 1];
                    } else {
                        // Icons are taken by the running iconCount, wrapping before the strip's
                        // last image.
                        icons[i] = images[iconCount % (images.length - 1)];
                        iconCount++;
                    }
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            try {
                // buildGrid counts columns by adding to this field, so it must start at 0, or each
                // rebuild would add to the old count.
                columns = 0;
                gridPending = true;
                buildGrid();
                needsRepaint = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // List pages: same sizing and first render as in the constructor.
            icons = new Image[10];
            visibleItems = (SplashCanvas.bottomY - (TextEntryCanvas.headerImage.getHeight() + TextEntryCanvas.barHeight + TextEntryCanvas.dialogState)) / TextEntryCanvas.cursorImage.getHeight();
            active = true;
            listScroll = 0;
            listHeight = items.length * TextEntryCanvas.cursorImage.getHeight() < SplashCanvas.bottomY - (TextEntryCanvas.headerImage.getHeight() + TextEntryCanvas.barHeight + TextEntryCanvas.dialogState) ?
                    SplashCanvas.bottomY + 4 - (TextEntryCanvas.headerImage.getHeight() + TextEntryCanvas.barHeight + TextEntryCanvas.dialogState)
                    : items.length * TextEntryCanvas.cursorImage.getHeight() + TextEntryCanvas.cursorImage.getHeight();
            if (scrollImage != null) scrollImage = null;
            scrollImage = Image.createImage(TextEntryCanvas.screenWidth, listHeight);
            if (itemImage != null) itemImage = null;
            itemImage = Image.createImage(TextEntryCanvas.screenWidth, TextEntryCanvas.cursorImage.getHeight());
            renderList();
        }
        dirty = false;
        paintStep = 0;
        ImageUtils.flush();
        refresh();
    }

    /**
     * Takes the host's items and builds the menu bar from its pages.
     */
    public final void setItems(PageController host) {
        items = host.getMenuItems();
        buildMenu(host);
    }

    /**
     * Ends the animation loop of run.
     */
    public final void close() {
        selection = 0;
    }

    public final int getSelectedIndex() {
        return selectedItem;
    }

    /**
     * Animation thread body. While selection is 1, it first steps the slide by 8 pixels per
     * refresh until slidingIn and animating are both cleared outside this loop. It then eases any
     * list offsets and refreshes, pausing 1 ms per pass.
     */
    public final void run() {
        while (selection == 1) {
            try {
                while (slidingIn || animating) {
                    // animating moves cursorIndex right and slidingIn moves it left.
                    TextEntryCanvas.cursorIndex = (short) (animating ? TextEntryCanvas.cursorIndex + 8 : TextEntryCanvas.cursorIndex - 8);
                    refresh();
                }
                // Each pass moves both offsets 2 pixels toward 0 and clamps at 0. After a move
                // down, scrollDelta runs 24, 22 … 0 in 12 passes; after a move up, it runs from
                // -24 upward.
                if (scrollDelta != 0 || scrollStep != 0) {
                    if (scrollUp && scrollDelta != 0) {
                        scrollDelta += 2;
                        if (scrollDelta > 0) scrollDelta = 0;
                    } else {
                        if (scrollDelta != 0) {
                            scrollDelta -= 2;
                            if (scrollDelta < 0) scrollDelta = 0;
                        }
                    }
                    if (!scrollUp && scrollStep != 0) {
                        scrollStep += 2;
                        if (scrollStep > 0) scrollStep = 0;
                    } else {
                        if (scrollStep != 0) {
                            scrollStep -= 2;
                            if (scrollStep < 0) scrollStep = 0;
                        }
                    }
                    // Re-renders the list so the bar and rows follow the shrinking offsets.
                    renderList();
                }
                refresh();
                Thread.sleep(1);
            } catch (Exception ignore) {
                // Errors are printed and the loop keeps going.
                ignore.printStackTrace();
            }
        }
        // After the main loop stops, the thread keeps refreshing every 20 ms while the loading
        // indicator (dirty with paintStep 1) is showing.
        while (dirty && paintStep == 1) {
            try {
                refresh();
                Thread.sleep(20);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
    }

    /**
     * Also re-enables number-key selection, which skipRepaint blocks once an item has been picked.
     */
    public final void resetSelection() {
        skipRepaint = false;
        selectedItem = 0;
    }

    protected final void keyRepeated(int i) {
        // Only UP and DOWN repeat, and they are passed on as fresh presses with the raw key code.
        int j = getGameAction(i);
        switch (j) {
            case UP:
            case DOWN:
                keyPressed(i);
                break;
            default:
                break;
        }
    }

    /**
     * Prepares a page transition. Sliding sets selection to 0, which ends the run loop, and
     * otherwise sets it to 1. Unless the screen is small, it snapshots the current content into
     * sharedImage, which the slide then shows as the outgoing screen.
     */
    public final void setScrolling(boolean sliding, boolean animate) {
        selection = sliding ? (byte) 0 : (byte) 1;
        slidingIn = sliding;
        animating = animate;
        if (host.getPageId() == 1 ||
                host.getPageId() == 12 ||
                host.getPageId() == 13)
            currentTitle = items[selectedItem];
        if (!TextEntryCanvas.smallScreen) {
            if (TextEntryCanvas.sharedImage != null) TextEntryCanvas.sharedImage = null;
            Image image = Image.createImage(getWidth(), TextEntryCanvas.transitionHeight);
            TextEntryCanvas.sharedImage = image;
            Graphics graphics = image.getGraphics();
            drawHeader(graphics);
        } else {
            slidingIn = false;
            animating = false;
        }
    }

    protected final void keyPressed(int i) {
        // Every key is swallowed while the splash stripes are running.
        if (splashActive) return;
        int previousIndex;
        // A popup is showing. With no items any key exits; otherwise only -7 or -5 close it and
        // force the header and content to redraw.
        if (hint != null || sharedText != null) {
            if (items == null) {
                host.viewer.exitApp();
            } else {
                if (i == -7 || i == -5) {
                    hint = null;
                    popupImage = null;
                    paintStep = 0;
                    dirty = false;
                    sharedText = null;
                    needsRepaint = true;
                    headerDirty = true;
                    refresh();
                }
            }
        } else {
            // Keys are ignored while a load, slide or list easing is in progress, so two
            // animations never overlap.
            if (!dirty && !slidingIn && !animating && scrollDelta == 0 && scrollStep == 0) {
                if (slideState == 0) {
                    menuState = 1;
                    // Loading prompt: -5 and -6 run the action for pageState, where tipState 1
                    // picks the first option and 0 the second. Any other key toggles tipState.
                    if (host.isLoading()) {
                        switch (i) {
                            case -5:
                            case -6:
                                if (host.pageState == 1) {
                                    if (tipState == 1) host.viewer.updateMidlet(host);
                                    else host.onShow();
                                    return;
                                } else if (host.pageState == 2) {
                                    if (tipState == 1) host.viewer.exitApp();
                                    else host.onHide();
                                    return;
                                } else if (host.pageState == 3) {
                                    if (tipState == 1) host.onSelect(selectedItem);
                                    else host.onHide();
                                }
                                return;
                            default:
                                tipState = tipState == 1 ? (byte) 0 : (byte) 1;
                                refresh();
                                return;
                        }
                    }
                    // Text input mode. -8 or * removes the character caretIndex places from the
                    // end, moving caretX right by that character's width only while caretX is
                    // below 10. -6 sets slideState 2, -5/-7 start the slide and send event 21, and
                    // other keys are typed while the buffer is within maxInputLength.
                    if (busy) {
                        if ((i == -8 || i == KEY_STAR) && inputBuffer.length() > 0 && hint == null && sharedText == null) {
                            if (caretX < 10) {
                                caretX += plainFont.stringWidth(inputBuffer.charAt(inputBuffer.length() - 1) + "");
                            }
                            if (inputBuffer.length() - caretIndex - 1 >= 0)
                                inputBuffer.deleteCharAt(inputBuffer.length() - caretIndex - 1);
                        } else {
                            if (i != -5 && i != -7) {
                                if (i == -6) {
                                    slideState = 2;
                                    refresh();
                                } else if (inputBuffer.length() <= maxInputLength && hint == null && sharedText == null) {
                                    handleKey(i);
                                    refresh();
                                }
                            } else {
                                setScrolling(true, false);
                                markDirty(0);
                                host.onEvent(21);
                            }
                        }
                    } else {
                        if ((host.getPageId() == 1 ||
                                host.getPageId() == 12 ||
                                host.getPageId() == 13) && (i == -2 || i == -1)) {
                            // Icon grid: move the cursor cell by cell, wrapping across rows
                            needsRepaint = true;
                            if ((hint != null) && (i == -7 || i == -5)) {
                                hint = null;
                                refresh();
                                return;
                            }
                            // Moving forward past the last column goes to the next row. In the
                            // last row, moving past lastRowCount wraps to the first cell. For
                            // example, with 7 items in 3 columns, the cursor goes from (2,3) to
                            // (3,1) and then to (1,1).
                            if (i == -2) {
                                cursorCol++;
                                if (rows != cursorRow) {
                                    if (cursorCol > columns) {
                                        cursorCol = 1;
                                        cursorRow++;
                                    }
                                } else if (cursorCol > lastRowCount) {
                                    cursorRow = 1;
                                    cursorCol = 1;
                                }
                            }
                            // Moving back from the first cell wraps to the last cell, (rows,
                            // lastRowCount); from the first column of a later row it goes to the
                            // end of the row above.
                            if (i == -1) {
                                cursorCol--;
                                if (cursorRow != 1) {
                                    if (cursorCol <= 0) {
                                        cursorCol = columns;
                                        cursorRow--;
                                    }
                                } else {
                                    if (cursorCol <= 0) {
                                        cursorRow = rows;
                                        cursorCol = lastRowCount;
                                    }
                                }
                            }
                            // For example, gridStartX 10, cellWidth 40 and gap 10 put column 3 at
                            // 10 + 80 + 20 = 110.
                            cursorX = gridStartX + (cursorCol - 1) * cellWidth + (cursorCol - 1) * gridGap;
                            cursorY = gridGap + (cursorRow - 1) * cellHeight + ((cursorRow - 1) * gridGap) + headerHeight;
                            // Row-major index; for example, (3,1) with 3 columns gives 1 + 6 - 1 =
                            // 6.
                            selectedItem = (byte) (cursorCol + ((cursorRow - 1) * columns) - 1);
                            tipMode = 0;
                            // Below the visible rows, the grid scrolls so the cursor row is the
                            // last one shown; for example, visibleRows 2 and row 3 with 40 + 10
                            // pixel rows give 50. The scroll returns to 0 only on row 1.
                            if (cursorRow > visibleRows) {
                                gridScroll = (cursorRow - visibleRows) * (cellHeight + gridGap);
                            } else {
                                if (cursorRow == 1) gridScroll = 0;
                            }
                        } else {
                            // With input enabled, or on the error page, only -5, -6 and -7 get
                            // past this point.
                            if (inputEnabled && i != -7 && i != -5 && i != -6
                                    || host.getTitle().equals("error.mobi") && i != -7 && i != -5 && i != -6)
                                return;
                            // An empty list accepts only the soft keys.
                            if (((items == null) || (items.length == 0)) && ((i != -6) && (i != -7) && (i != -5)))
                                return;
                            previousIndex = selectedItem;
                            if (!skipRepaint) {
                                boolean valid = true;
                                // Soft key select. The command is handled, and the screen
                                // refreshes when focus is 5 or the pending form entry at
                                // focusIndex reads "Delete".
                                if (i == -7 || i == -5) {
                                    if (i == -7 && tipMode == 1) tipMode = 0;
                                    handleCommand(host);
                                    if ((focusIndex == 5 || ((host.pendingForms != null) && (host.pendingForms.size() != 0) && ((String) host.pendingForms.elementAt(focusIndex)).equals("Delete"))))
                                        refresh();
                                } else if ((i == -7 || i == -5) && inputText.equals("No")) {
                                    inputEnabled = true;
                                    if (host.getTitle().equals("mainPage1.mobi") || host.getTitle().equals("titles.mobi")) {
                                        host.handleAction(13);
                                    } else if (host.getTitle().equals("bookmarks.mobi")) {
                                        host.handleAction(16);
                                    }
                                } else {
                                    // -6 focuses entry 1 and, except on page 1, fires action 5.
                                    if (i == -6) {
                                        focusIndex = 1;
                                        if (host.getPageId() != 1) host.handleAction(5);
                                    } else {
                                        if (i == -1) {
                                            tipMode = 0;
                                            scrollUp = true;
                                            int length = items.length;
                                            // At the top, wrap to the last item and scroll so it
                                            // sits on the bottom row; for example, 8 items with 5
                                            // visible give topIndex 4 and listScroll -96 for
                                            // 24-pixel rows. The length test stops a one-item list
                                            // from wrapping.
                                            if (selectedItem <= 0 && listScroll >= 0) {
                                                if (selectedItem == 0 && selectedItem != length - 1) {
                                                    selectedItem = length - 1;
                                                    softKeyState = 0;
                                                    textOffset = 0;
                                                    itemsPainted = false;
                                                    topIndex = visibleItems < length ? (short) (selectedItem - visibleItems + 1) : 0;
                                                    listScroll = -topIndex * cursorImage.getHeight();
                                                    renderList();
                                                }
                                            } else {
                                                softKeyState = 0;
                                                textOffset = 0;
                                                // If the selection is already the top visible row,
                                                // the contents shift down one row (scrollStep,
                                                // listScroll, topIndex) with a full repaint.
                                                // Otherwise only the bar slides up, through a
                                                // negative scrollDelta.
                                                if (topIndex == selectedItem && selectedItem > 0) {
                                                    scrollStep = cursorImage.getHeight();
                                                    listScroll += cursorImage.getHeight();
                                                    topIndex--;
                                                    itemsPainted = false;
                                                } else {
                                                    scrollDelta = -cursorImage.getHeight();
                                                }
                                                if (selectedItem > 0) selectedItem--;
                                                renderList();
                                            }
                                        } else if (i == -2) {
                                            tipMode = 0;
                                            scrollUp = false;
                                            int length = items.length;
                                            if (selectedItem + 1 < length) {
                                                softKeyState = 0;
                                                textOffset = 0;
                                                selectedItem++;
                                                // For example, with 5 visible rows and topIndex 0,
                                                // moving to item 5 gives 6 > 5, so topIndex becomes
                                                // 1 and listScroll -24 while the contents ease up.
                                                if (selectedItem + 1 - topIndex > visibleItems) {
                                                    topIndex++;
                                                    scrollStep = -cursorImage.getHeight();
                                                    listScroll -= cursorImage.getHeight();
                                                    itemsPainted = false;
                                                } else {
                                                    scrollDelta = cursorImage.getHeight();
                                                }
                                                renderList();
                                            } else if (selectedItem == length - 1 && selectedItem != topIndex) {
                                                selectedItem = 0;
                                                softKeyState = 0;
                                                textOffset = 0;
                                                topIndex = 0;
                                                listScroll = 0;
                                                itemsPainted = false;
                                                renderList();
                                            }
                                        } else if (i == -4 && animPhase == 0) {
                                            if (selectedIndex == -1) {
                                                selectedIndex = (byte) (itemCount / 2);
                                            } else {
                                                animPhase = 1;
                                                selectedIndex++;
                                                if (running) {
                                                    pendingAction++;
                                                    running = false;
                                                }
                                                if (paused) pendingAction++;
                                                paused = true;
                                                if (pendingAction > itemCount - 1) pendingAction = 0;
                                            }
                                            keyHeld = false;
                                            tipMode = 1;
                                            if (selectedIndex >= itemCount) selectedIndex = 0;
                                        } else if (i == -3 && animPhase == 0) {
                                            if (selectedIndex == -1) {
                                                selectedIndex = (byte) (itemCount / 2);
                                            } else {
                                                animPhase = 2;
                                                selectedIndex--;
                                                if (running) {
                                                    pendingAction--;
                                                    running = false;
                                                }
                                                if (keyHeld) pendingAction--;
                                                keyHeld = true;
                                                if (pendingAction < 0) pendingAction = (byte) (itemCount - 1);
                                            }
                                            paused = false;
                                            tipMode = 1;
                                            if (selectedIndex < 0) selectedIndex = (byte) (itemCount - 1);
                                        } else {
                                            // Number keys pick an item directly; key 0 stands for the tenth entry
                                            selectedItem = digitValue(i);
                                            // Rejected when no digit was read, when the digit
                                            // exceeds the item count, or when 0 is pressed with
                                            // fewer than 10 items.
                                            if (selectedItem == -1 || items.length < selectedItem || (selectedItem == 0 && items.length < 10)) {
                                                selectedItem = previousIndex;
                                                valid = false;
                                            } else {
                                                softKeyState = 0;
                                            }
                                            if (valid) {
                                                repaint();
                                                skipRepaint = true;
                                                // Turns the digit into an index, with 0 mapping to 9
                                                // and n to n-1; for example, key 3 with 5 items
                                                // selects index 2.
                                                if (selectedItem == 0) selectedItem = 9;
                                                else --selectedItem;
                                                if (items.length > selectedItem) {
                                                    needsRepaint = true;
                                                    tipStartTime = 0;
                                                    refresh();
                                                    if (selectedItem != 9) markDirty(0);
                                                }
                                                // Snapshots the current screen as the outgoing image
                                                // and starts a slide-in for the page the host opens
                                                // next.
                                                if (!smallScreen) {
                                                    if (sharedImage != null) sharedImage = null;
                                                    sharedImage = Image.createImage(getWidth(), SplashCanvas.bottomY);
                                                    Graphics graphics = sharedImage.getGraphics();
                                                    slidingIn = true;
                                                    drawHeader(graphics);
                                                }
                                                if (host.getPageId() == 1 ||
                                                        host.getPageId() == 12 ||
                                                        host.getPageId() == 13)
                                                    currentTitle = items[selectedItem];
                                                // Except for the tenth entry, the pick stops the run
                                                // loop before the host is told which item was
                                                // chosen.
                                                if (selectedItem != 9) selection = 0;
                                                if (previousIndex != selectedItem && scrollImage != null) softKeyState = 0;
                                                host.onEvent(selectedItem);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    public final int getItemCount() {
        return items.length;
    }

    protected final void paint(Graphics graphics) {
        // Shared text popup: animations stop, charCount becomes 1 for the "no_search_items_found"
        // message, and with no items a placeholder is drawn on the configured background once,
        // since the image is then cached. The popup, menu bar and soft keys follow, and the thread
        // restarts if stopped.
        if (TextEntryCanvas.sharedText != null) {
            dirty = false;
            paintStep = 0;
            skipRepaint = false;
            TextEntryCanvas.slidingIn = false;
            TextEntryCanvas.animating = false;
            if (ConfigStore.getString("no_search_items_found").equals(TextEntryCanvas.sharedText))
                TextEntryCanvas.charCount = 1;
            if (items == null) {
                if (placeholderImage == null) {
                    try {
                        placeholderImage = ResourceLoader.loadImage(35);
                        graphics.setColor(Integer.parseInt(ConfigStore.getString("bgr")), Integer.parseInt(ConfigStore.getString("bgg")), Integer.parseInt(ConfigStore.getString("bgb")));
                        graphics.fillRect(0, 0, getWidth(), getHeight());
                        graphics.drawImage(placeholderImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.setColor(0);
                    } catch (Exception ignore) {

                    }
                }
            }
            drawPopup(graphics, TextEntryCanvas.sharedText);
            if (host.getPageId() == 1 && items != null) {
                paintMenu(graphics, 1, host);
                paintSoftKeys(graphics, 1, host);
            } else if (items != null) {
                paintMenu(graphics, 0, host);
                paintSoftKeys(graphics, 0, host);
            }
            if (selection == 0) {
                selection = 1;
                Thread thread = new Thread(this);
                thread.start();
            }
        } else {
            // A viewer-wide reset forces the header and content to redraw on this pass.
            if (host.viewer.resetVariables) {
                host.viewer.resetVariables = false;
                headerDirty = true;
                needsRepaint = true;
            }
            if (hint != null) {
                drawPopup(graphics, hint);
            } else {
                if (host.isLoading()) {
                    // A prompt shown first takes the place of the splash.
                    splashActive = false;
                    paintOverlay(graphics, host);
                } else {
                    if (headerDirty) {
                        headerDirty = false;
                        graphics.drawImage(TextEntryCanvas.headerImage, (getWidth() / 2), 0, Graphics.TOP | Graphics.HCENTER);
                        drawTitle(title);
                        graphics.drawImage(TextEntryCanvas.titleImage, 0, TextEntryCanvas.headerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                    // Starts the animation thread when none is running and no load is in progress.
                    if (selection != 1 && paintStep == 0) {
                        selection = 1;
                        new Thread(this).start();
                    }
                    // Loading: draws the indicator. When the viewer flags an interrupt, the
                    // content and bars under it are redrawn once.
                    if (paintStep == 1) {
                        paintLoading(graphics);
                        if (host != null && host.viewer != null && host.viewer.handleInterrupt) {
                            host.viewer.handleInterrupt = false;
                            if ((host.getPageId() == 1 ||
                                    host.getPageId() == 12 ||
                                    host.getPageId() == 13) && needsRepaint) {
                                drawGridView(graphics);
                            } else {
                                if (scrollImage != null)
                                    graphics.drawImage(scrollImage, 0, TextEntryCanvas.headerImage.getHeight() + TextEntryCanvas.titleImage.getHeight() + listScroll, Graphics.TOP | Graphics.LEFT);
                            }
                            if (host.getPageId() == 1) {
                                paintMenu(graphics, 1, host);
                                paintSoftKeys(graphics, 1, host);
                            } else {
                                paintMenu(graphics, 0, host);
                                paintSoftKeys(graphics, 0, host);
                            }
                        }
                    } else {
                        // Slide frame: two band-sized images are built each frame, one with the
                        // new list or grid and one with the sharedImage snapshot. They are passed
                        // to the left or right slide in opposite orders.
                        if (slidingIn || animating) {
                            Image listImage = Image.createImage(getWidth(), TextEntryCanvas.transitionHeight);
                            Graphics listGraphics = listImage.getGraphics();

                            Image previousImage = Image.createImage(getWidth(), TextEntryCanvas.transitionHeight);
                            Graphics previousGraphics = previousImage.getGraphics();
                            graphics.setColor(0);
                            listGraphics.fillRect(0, 0, getWidth(), listImage.getHeight());
                            previousGraphics.fillRect(0, 0, getWidth(), previousImage.getHeight());
                            if (scrollImage != null) listGraphics.drawImage(scrollImage, 0, 0, 0);
                            else listGraphics.drawImage(gridImage, 0, 0, 0);
                            previousGraphics.drawImage(TextEntryCanvas.sharedImage, 0, 0, 0);
                            if (slidingIn) {
                                paintSlideLeft(graphics, listImage, previousImage);
                            } else if (animating) {
                                paintSlideRight(graphics, previousImage, listImage);
                            }

                            if (host.getPageId() == 1) {
                                paintMenu(graphics, 1, host);
                                paintSoftKeys(graphics, 1, host);
                            } else {
                                paintMenu(graphics, 0, host);
                                paintSoftKeys(graphics, 0, host);
                            }
                        } else {
                            // A long title is redrawn every frame so it keeps scrolling.
                            if (TextEntryCanvas.scrollingText) {
                                drawTitle(title);
                                graphics.drawImage(TextEntryCanvas.titleImage, 0, TextEntryCanvas.headerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                            }
                            if ((host.getPageId() == 1 ||
                                    host.getPageId() == 12 ||
                                    host.getPageId() == 13) && needsRepaint) {
                                drawGridView(graphics);
                            } else if (host.getPageId() != 1 &&
                                    host.getPageId() != 12 &&
                                    host.getPageId() != 13) {
                                // Limits drawing to the list area between the title bar and the
                                // bottom bars.
                                graphics.setClip(0, TextEntryCanvas.headerImage.getHeight() + TextEntryCanvas.softKeyBar.getHeight(), getWidth(), getHeight() + 4 - (TextEntryCanvas.headerImage.getHeight() + TextEntryCanvas.barHeight + TextEntryCanvas.dialogState));
                                // Marquee: the full list is copied only when needsRepaint or
                                // slideState asks for it. The cursor bar and the label at
                                // textOffset are then drawn into itemImage and copied over the
                                // selected row.
                                if (selection == 1 && softKeyState == 1 && itemImage != null) {
                                    if ((needsRepaint) || (slideState != 0)) {
                                        graphics.drawImage(scrollImage, 0, TextEntryCanvas.headerImage.getHeight() + TextEntryCanvas.titleImage.getHeight() + listScroll, Graphics.TOP | Graphics.LEFT);
                                        needsRepaint = false;
                                    }
                                    Graphics altGraphics = itemImage.getGraphics();
                                    if (TextEntryCanvas.bhgMode) {
                                        altGraphics.setColor(0);
                                    } else {
                                        altGraphics.setColor(16764057);
                                    }
                                    altGraphics.setFont(boldFont);
                                    altGraphics.drawImage(cursorImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                    altGraphics.drawString(items[selectedItem], textOffset, (cursorImage.getHeight() / 2) - (boldFont.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
                                    // Wraps once the label's right edge reaches x 0; for example,
                                    // a 200-pixel label restarts at screenWidth after 200 paints.
                                    textOffset = (textOffset + boldFont.stringWidth(items[selectedItem]) == 0) ?
                                            (short) TextEntryCanvas.screenWidth : (short) (textOffset - 1);
                                    // Matches renderList's layout, in which rows start 2 pixels
                                    // down and are one cursor height apart.
                                    graphics.drawImage(itemImage, iconWidth + 10, listScroll + TextEntryCanvas.titleImage.getHeight() + TextEntryCanvas.headerImage.getHeight() + 2
                                            + (selectedItem * cursorImage.getHeight()), Graphics.TOP | Graphics.LEFT);
                                } else {
                                    if (scrollImage != null)
                                        graphics.drawImage(scrollImage, 0, TextEntryCanvas.headerImage.getHeight() + TextEntryCanvas.titleImage.getHeight() + listScroll, Graphics.TOP | Graphics.LEFT);
                                }
                                paintStep = 0;
                                // The marquee starts only when the selected label is at least as
                                // wide as the space right of its icon and no easing is running.
                                if ((selectedItem >= 0) && (items != null) && (items.length != 0)
                                        && (TextEntryCanvas.boldFont.stringWidth(items[selectedItem]) >= (getWidth() - (iconWidth + 10)))
                                        && scrollDelta == 0 && scrollStep == 0) {
                                    softKeyState = 1;
                                }
                            }
                            // During text input on grid pages, the grid is first repainted in its
                            // clipped area so the input box sits on a clean background.
                            if (busy) {
                                if (host.getPageId() == 1 ||
                                        host.getPageId() == 12 ||
                                        host.getPageId() == 13) {
                                    graphics.setClip(0, headerHeight, getWidth(), (SplashCanvas.bottomY) - (headerHeight + TextEntryCanvas.dialogState));
                                    if (TextEntryCanvas.bhgMode) {
                                        graphics.setColor(16777215);
                                    } else {
                                        graphics.setColor(0);
                                    }
                                    graphics.fillRect(0, 0, getWidth(), getHeight());
                                    graphics.drawImage(gridImage, 0, headerHeight - gridScroll, Graphics.TOP | Graphics.LEFT);
                                }
                                paintInput(graphics);
                            }
                            if (host.getPageId() == 1) {
                                paintMenu(graphics, 1, host);
                                paintSoftKeys(graphics, 1, host);
                            } else {
                                paintMenu(graphics, 0, host);
                                paintSoftKeys(graphics, 0, host);
                            }
                            // Splash frame: the grid and its cursor are drawn, then the stripes
                            // over them. headerDirty is set so the header is restored once the
                            // splash ends.
                            if (splashActive) {
                                graphics.setClip(0, 0, getWidth(), getHeight());
                                headerDirty = true;
                                graphics.drawImage(gridImage, 0, headerHeight - gridScroll, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(homeIcon, cursorX - 3, cursorY - 3 - gridScroll, Graphics.TOP | Graphics.LEFT);
                                drawSplash(graphics);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one-pixel stripes in the current colour on every column, with even columns sliding up
     * and odd ones down 6 pixels per frame. For example, with a height of 208 the even stripes
     * pass -208 after 35 frames, and the splash ends.
     */
    private void drawSplash(Graphics graphics) {
        for (int i = 0; i < getWidth(); i += 2) {
            graphics.fillRect(i, stripeEvenOffset, 1, getHeight());
        }
        stripeEvenOffset -= 6;
        for (int i = 1; i < getWidth(); i += 2) {
            graphics.fillRect(i, stripeOddOffset, 1, getHeight());
        }
        stripeOddOffset += 6;
        if (stripeEvenOffset < -getHeight()) {
            splashActive = false;
        }
    }

    /**
     * Sets the title to the selected icon's label, deciding whether it scrolls. It then rebuilds
     * the grid if pending, clears the grid area and draws the grid and highlight at the current
     * gridScroll.
     */
    private void drawGridView(Graphics graphics) {
        needsRepaint = false;
        title = items[selectedItem];
        if (TextEntryCanvas.boldFont.stringWidth(title) > TextEntryCanvas.screenWidth - (TextEntryCanvas.boldFont.stringWidth("W") << 1)) {
            TextEntryCanvas.scrollingText = true;
            TextEntryCanvas.titleX = 10;
        } else TextEntryCanvas.scrollingText = false;
        drawTitle(title);
        graphics.drawImage(TextEntryCanvas.titleImage, 0, TextEntryCanvas.headerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, headerHeight, getWidth(), (SplashCanvas.bottomY + 4) - (headerHeight + TextEntryCanvas.dialogState));
        if (gridPending) buildGrid();
        if (TextEntryCanvas.bhgMode) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.drawImage(gridImage, 0, headerHeight - gridScroll, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(homeIcon, cursorX - 3, cursorY - 3 - gridScroll, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Renders the list into scrollImage. Rows start at y 2 and are one cursor height apart, all
     * shifted by -scrollStep. The bar is drawn at the selected row minus scrollDelta, so it slides
     * in from the row it left.
     */
    private void renderList() {
        int sx;
        // Clip top: the selected row, or after a move down the row above it where the bar still
        // is, so that the clip covers both rows the bar spans.
        sx = scrollUp ? selectedItem * cursorImage.getHeight() : (selectedItem * cursorImage.getHeight()) - scrollDelta;
        Graphics altGraphics = scrollImage.getGraphics();
        // Once the whole list has been painted, only a two-row band (plus 4 pixels) is repainted
        // on later calls.
        if (!itemsPainted) {
            altGraphics.setClip(0, 0, getWidth(), scrollImage.getHeight());
        } else altGraphics.setClip(0, sx, getWidth(), (2 * cursorImage.getHeight()) + 4);
        if (TextEntryCanvas.bhgMode) {
            altGraphics.setColor(16777215);
        } else {
            altGraphics.setColor(0);
        }
        altGraphics.fillRect(0, 0, getWidth(), scrollImage.getHeight());
        if (TextEntryCanvas.bhgMode) {
            altGraphics.setColor(0);
        } else {
            altGraphics.setColor(16764057);
        }
        altGraphics.setFont(boldFont);
        short item_y = 2;
        // An empty bookmarks page shows the "no_bookmarks" text wrapped across the image instead
        // of rows.
        if ((items == null || items.length == 0) && host.getPageId() == 9) {
            drawWrappedText(altGraphics, Graphics.TOP | Graphics.LEFT, ConfigStore.getString("no_bookmarks"), scrollImage.getWidth(), 10 + iconWidth, 2);
        } else {
            for (int i = 0; i < items.length; i++) {
                String label = items[i];
                if (i == selectedItem) {
                    altGraphics.drawImage(cursorImage, 0, item_y - scrollDelta, Graphics.TOP | Graphics.LEFT);

                    // The row above was drawn before the bar, so its icon and label are drawn
                    // again so that the bar sliding over it does not hide them. The row below
                    // needs no such step because it is drawn after the bar.
                    if (i > topIndex) {
                        if (ImageUtils.navIcons[i - 1] != null) {
                            drawIconLeft(altGraphics, ImageUtils.navIcons[i - 1], 5, item_y + cursorImage.getHeight() / 2 - (scrollStep + cursorImage.getHeight()));
                            iconWidth = (short) ImageUtils.navIcons[i - 1].getWidth();
                        }
                        altGraphics.drawString(items[i - 1], 10 + iconWidth, item_y + (cursorImage.getHeight() / 2) - (scrollStep + cursorImage.getHeight() + (boldFont.getHeight() / 2)), Graphics.TOP | Graphics.LEFT);
                    }
                    if (ImageUtils.navIcons[i] != null) {
                        drawIconLeft(altGraphics, ImageUtils.navIcons[i], 5, item_y + cursorImage.getHeight() / 2 - scrollStep);
                        iconWidth = (short) ImageUtils.navIcons[i].getWidth();
                    }
                    altGraphics.drawString(label, 10 + iconWidth, item_y + (cursorImage.getHeight() / 2) - (scrollStep + (boldFont.getHeight() / 2)), Graphics.TOP | Graphics.LEFT);
                } else {
                    if (ImageUtils.navIcons[i] != null) {
                        drawIconLeft(altGraphics, ImageUtils.navIcons[i], 5, item_y + cursorImage.getHeight() / 2 - scrollStep);
                        iconWidth = (short) ImageUtils.navIcons[i].getWidth();
                    }
                    altGraphics.drawString(label, 10 + iconWidth, item_y + (cursorImage.getHeight() / 2) - (scrollStep + (boldFont.getHeight() / 2)), Graphics.TOP | Graphics.LEFT);
                }
                item_y += cursorImage.getHeight();
            }
            // During a contents scroll every call repaints the whole image; the clipped redraw
            // resumes only when scrollStep reaches 0.
            if (scrollStep == 0) itemsPainted = true;
        }
    }

    /**
     * Paints the current content (list at listScroll, or grid at gridScroll) over a cleared area;
     * setScrolling and number-key picks use it to snapshot the outgoing screen.
     */
    private void drawHeader(Graphics graphics) {
        if (TextEntryCanvas.bhgMode) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }
        graphics.fillRect(0, 0, getWidth(), SplashCanvas.bottomY);
        if (scrollImage != null) graphics.drawImage(scrollImage, 0, listScroll + TextEntryCanvas.headerImage.getHeight() + TextEntryCanvas.titleImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        else if (gridImage != null)
            graphics.drawImage(gridImage, 0, headerHeight - gridScroll, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Lays the icons out in centred rows. For example, 40-pixel icons on a 240-pixel screen give a
     * 10-pixel gap and 4 columns (while i + 40 < 240 for i = 0, 50, 100, 150). With 7 items that
     * makes 2 rows and a 190-pixel row buffer; gridStartX is 25 and lastRowCount is 3.
     */
    private void buildGrid() {
        gridGap = (byte) (icons[0].getWidth() >> 2);
        cellWidth = (byte) icons[0].getWidth();
        cellHeight = (byte) icons[0].getHeight();
        lastIndex = (byte) (items.length - 1);
        int rowY = gridGap;
        // Rows that fit between the header and the menu bar, each one cell plus one gap tall.
        visibleRows = (byte) ((SplashCanvas.bottomY - (headerHeight + TextEntryCanvas.dialogState)) / (cellHeight + gridGap));
        rows = 0;
        for (int i = 0; i + cellWidth < getWidth(); i += (gridGap + cellWidth)) columns++;
        // Counts one row per multiple of columns among the item indexes, which is the item count
        // divided by columns, rounded up.
        for (int i = 0; i <= lastIndex; i++)
            if (i % columns == 0) rows++;
        Image rowBuffer = Image.createImage((columns * cellWidth) + (gridGap * (columns - 1)), cellHeight);
        Graphics rowGraphics = rowBuffer.getGraphics();
        if (TextEntryCanvas.bhgMode) {
            rowGraphics.setColor(16777215);
        } else {
            rowGraphics.setColor(0);
        }
        rowGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
        int colX;
        if (gridImage != null)
            gridImage = null;
        // Grid height allows a gap above every row and below the last one.
        gridImage = Image.createImage(getWidth(), (rows * cellHeight) + (gridGap * (rows + 1)));
        Graphics graphics = gridImage.getGraphics();
        if (TextEntryCanvas.bhgMode) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }
        graphics.fillRect(0, 0, gridImage.getWidth(), gridImage.getHeight());
        byte iconIndex = 0;
        // Each row is drawn into the row buffer, copied centred onto the grid, and the buffer is
        // cleared for the next row; the loops stop after the icon at lastIndex.
        for (int row = 1; row <= rows; row++) {
            colX = 0;
            for (int col = 0; col < columns; col++) {
                rowGraphics.drawImage(icons[iconIndex++], colX, 0, Graphics.TOP | Graphics.LEFT);
                if (iconIndex > lastIndex)
                    break;
                colX += cellWidth + gridGap;
            }
            graphics.drawImage(rowBuffer, (getWidth() / 2), rowY, Graphics.TOP | Graphics.HCENTER);
            if (TextEntryCanvas.bhgMode) {
                rowGraphics.setColor(16777215);
            } else {
                rowGraphics.setColor(0);
            }
            rowGraphics.fillRect(0, 0, getWidth(), rowBuffer.getHeight());
            rowY += gridGap + cellHeight;
            if (iconIndex > lastIndex) break;
        }
        icons = null;
        gridPending = false;
        ImageUtils.flush();
        // Left edge of the centred rows, rounded up when the spare width is odd, so the cursor
        // lines up with the first column.
        cursorX = gridStartX =
                (((getWidth() - rowBuffer.getWidth()) % 2) == 0) ?
                        ((getWidth() - rowBuffer.getWidth()) / 2) : (((getWidth() - rowBuffer.getWidth()) / 2) + 1);
        cursorY = gridGap + headerHeight;
        // Cells in the final row; for example, 7 items in 4 columns give 6 - 4 + 1 = 3.
        lastRowCount = (byte) (lastIndex - (((rows - 1) * columns)) + 1);
    }

    public final void requestRedraw() {
        needsRepaint = true;
    }

    /**
     * Called when the canvas is shown again; it forces both the header and the content to redraw
     * in full.
     */
    public final void showNotify() {
        needsRepaint = true;
        headerDirty = true;
    }
}
