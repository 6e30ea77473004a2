/*
 * Supplies an abstract full-screen MIDP canvas for a paged menu screen. It builds a bottom strip
 * of icons from a PageController's pending form codes and animates it one item at a time, drawing
 * a timed tooltip and the soft-key corner icons. It also runs a text-entry panel that slides up
 * from the strip, and offers text wrapping, truncation and image shrink, scale and slide helpers.
 * handleCommand sets busy, softKeyMode, needsSoftKeyRedraw and slideState, paintInput reads them
 * to rebuild and move the panel, and handleKey edits inputBuffer. buildMenu must run before
 * paintMenu, markBusy or paintInput, since they read itemImages and the strip buffers.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mobi.calrero.ImageUtils;

/**
 * The constructor loads images through ResourceLoader and reads two ConfigStore flags, so both
 * must be usable before any subclass is created. Most drawing positions are measured from
 * SplashCanvas.bottomY, the top edge of the soft-key row.
 */
public abstract class TextEntryCanvas extends Canvas
{
    /**
     * Same face, style and size as plainFont; drawPopup uses it for the popup body text.
     */
    private static Font proportionalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font italicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font underlinedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    public static Font systemUnderlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    public static Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Only markDirty sets this here, and nothing in this class sets it back to false.
     */
    public static boolean dirty = false;

    /**
     * paintSlideRight sets this to false when its fifth step runs.
     */
    public static boolean animating = false;
    /**
     * paintSlideLeft sets this to false when its fifth step runs.
     */
    public static boolean slidingIn = false;
    /**
     * When set, paintSoftKeys may draw the alternate right-key icon.
     */
    public static boolean rightSoftActive = false;
    public static boolean hasLeftSoftKey = false;
    public static String currentTitle = null;
    public static int charCount = 0;

    static short menuOffset;
    /**
     * Stays 0 until setScreenWidth is called; drawSoftKeys, drawTitle and paintOverlay place icons
     * and text from it.
     */
    static short screenWidth;
    public static boolean scrollingText = false;
    /**
     * The width is cast to short, so a value above 32767 would wrap.
     */
    public static void setScreenWidth(int w)
    {
        screenWidth = (short) w;
    }

    public boolean inputEnabled = false;
    public String inputText = "";

    String hint = null;
    byte focusIndex = 1;
    static byte state;
    boolean hasPending = false;
    boolean hasSelection = false;
    /**
     * Its height sets barHeight in the constructor and the height of the title strip in drawTitle.
     */
    static Image softKeyBar;

    /**
     * Two copies of the same resource, scrolled one pixel per frame by paintLoading to form a
     * looping band.
     */
    private Image waveImageA, waveImageB;
    static byte barHeight = 0;
    boolean needsRepaint = false;
    /**
     * Runs from one image width up to twice that width, then resets; see paintLoading.
     */
    private short waveOffsetA;
    private short waveOffsetB = 0;

    boolean active = false;
    /**
     * markDirty sets this to 1.
     */
    static byte dialogState = 0;
    /**
     * The default branch of handleCommand resets this to 0.
     */
    public byte paintStep = 0;
    byte viewMode = 1;

    byte menuState = 0;
    byte lastKey;

    static short cursorIndex = 0;

    public static boolean reserved = false;
    /**
     * paintFrame checks it for null, but both slide methods read its height without a check.
     */
    static Image headerImage = null;

    public static boolean smallScreen = false;
    public static boolean bhgMode = false;

    private long lastTime;

    /**
     * Seven slots filled by buildMenu, indexed like menu.pendingPages; index 1 is read for the
     * item size and the panel height.
     */
    Image[] itemImages;

    /**
     * Left edge of the centred icon strip, worked out in buildMenu.
     */
    short menuX;
    byte itemCount = 5;
    /**
     * Index of the highlighted strip item, or -1 for none. It indexes pendingForms and
     * pendingPages, so it must be in range whenever tipMode is 1.
     */
    static byte selectedIndex = -1;

    private byte itemWidth;
    private byte itemHeight;

    /**
     * The strip as buildMenu drew it, one item wider than the icons it holds.
     */
    Image menuBuffer;
    /**
     * Working copy that paintMenu swaps for a shifted copy at each scroll step, so it can differ
     * from menuBuffer.
     */
    Image scrollBuffer;

    private Graphics menuGraphics;

    /**
     * Strip animation: 0 is at rest, 1 scrolls content left with a new icon coming in on the
     * right, and 2 scrolls it right with a new icon coming in on the left. animSubPhase steps
     * through each phase.
     */
    byte animPhase = 0;
    byte animSubPhase = 0;

    /**
     * x of the strip during phase 1, moving from menuX down to one item to its left, 2 pixels a
     * frame.
     */
    short menuScrollX;
    /**
     * x of the strip during phase 2, moving from one item left of menuX up to menuX.
     */
    short menuScrollXAlt;
    byte softKeyState = 0;
    private Image transitionImage;

    Thread loaderThread;

    /**
     * When 1, handleCommand acts on selectedIndex, and paintMenu draws the tooltip and centerIcon.
     */
    byte tipMode = 0;
    /**
     * Subtracted from the height of the clip that paintInput sets first.
     */
    byte clipInset = 0;

    /**
     * True while the input panel is up or moving. Only paintInput clears it, once the panel has
     * slid fully down.
     */
    public static boolean busy = false;

    public static boolean pauseFlag = false;

    /**
     * handleKey inserts only while the length is below maxInputLength - 1, so with 40 the buffer
     * holds at most 39 characters.
     */
    byte maxInputLength;

    boolean alternateMode = false;
    private Image centerIcon;

    public static Image sharedImage;
    public static String sharedText = null;

    /**
     * The text typed into the input panel. caretIndex counts the characters to the right of the
     * caret, not from the start.
     */
    StringBuffer inputBuffer;
    /**
     * Index into itemImages of the icon that enters during a strip scroll. Sub-phase 0 of
     * animPhase 1 and 2 draws itemImages[pendingAction], so it must be a valid index, not the
     * initial -1, before animPhase is set.
     */
    byte pendingAction;
    boolean running = true;
    boolean paused = false;
    boolean keyHeld = false;
    byte softKeyMode = 0;
    /**
     * When nonzero, paintInput rebuilds inputImage for the current softKeyMode once and resets
     * this to 0.
     */
    private byte needsSoftKeyRedraw;
    /**
     * Built once by drawPopup and reused while non-null, so it must be set to null for new text to
     * appear.
     */
    Image popupImage;
    /**
     * When true, paintMenu rebuilds tipImage and restarts its 4000 ms timer. Both scroll phases
     * set it when they finish.
     */
    boolean needsTipRefresh = true;
    long tipStartTime = 0;
    private Image tipImage;
    /**
     * Bottom edge of the input panel: SplashCanvas.bottomY when hidden, and bottomY minus the
     * height of itemImages[1] when raised.
     */
    short panelY;
    static Image cursorImage;
    /**
     * Number of characters to the right of the caret; 0 means the caret is at the end of the text.
     */
    short caretIndex = 0;
    /**
     * Drives paintInput: 1 raises the panel, 2 lowers it and clears the input, 0 holds it still.
     */
    public byte slideState = 0;
    /**
     * Height of the band that paintSlideLeft clears and centres its images in.
     */
    public static int transitionHeight;
    public static byte slideReset = 0;

    /**
     * x where the input text starts drawing, not the caret itself. It starts at 10 and goes
     * negative as long text scrolls left; the caret is drawn at caretX plus the width of the text
     * before it.
     */
    int caretX = 10;
    private Image inputImage;
    /**
     * paintFrame draws frames[frameIndex] and then increments it, so this must be set to a valid
     * index first; -1 is not one.
     */
    byte frameIndex = -1;
    Image[] frames = null;

    /**
     * drawTitle draws into this through getGraphics, so it must be a mutable image created
     * elsewhere.
     */
    public static Image titleImage = null;
    /**
     * Current x of scrolling title text; drawTitle moves it left one pixel per call.
     */
    public static short titleX = 10;
    /**
     * When true, paintOverlay rebuilds overlayImage and then clears this flag.
     */
    public static boolean overlayDirty = true;
    byte selection = 0;
    byte tipState = 0;
    byte keyActive = 0;
    boolean restartSlide = false;
    boolean imageSelected = false;
    boolean dirPending = false;
    boolean pageChanged = false;
    boolean slideStarted = false;
    short scrollOffset;
    int scrollStep;
    Image backBuffer;
    private Image overlayImage = null;
    /**
     * Step counter from 1 to 5 shared by paintSlideLeft and paintSlideRight, so a slide in one
     * direction should finish before the other starts.
     */
    private byte slideStep = 1;
    private Image slideCurrent;
    private Image slideNext;

    protected TextEntryCanvas()
    {
        char[][] keys1 = {{'.', ',', '-', '?', '!', '@', ':', '#', '$', '/', '_', '1'}, {'1'}};
        char[][] keys2 = {{'a', 'b', 'c', '2'}, {'A', 'B', 'C', '2'}, {'2'}};
        char[][] keys3 = {{'d', 'e', 'f', '3'}, {'D', 'E', 'F', '3'}, {'3'}};
        char[][] keys4 = {{'g', 'h', 'i', '4'}, {'G', 'H', 'I', '4'}, {'4'}};
        char[][] keys5 = {{'j', 'k', 'l', '5'}, {'J', 'K', 'L', '5'}, {'5'}};
        char[][] keys6 = {{'m', 'n', 'o', '6'}, {'M', 'N', 'O', '6'}, {'6'}};
        char[][] keys7 = {{'p', 'q', 'r', 's', '7'}, {'P', 'Q', 'R', 'S', '7'}, {'7'}};
        char[][] keys8 = {{'t', 'u', 'v', '8'}, {'T', 'U', 'V', '8'}, {'8'}};
        char[][] keys9 = {{'w', 'x', 'y', 'z', '9'}, {'W', 'X', 'Y', 'Z', '9'}, {'9'}};
        char[][] keys0 = {{' ', '0'}};

        // Inputs are capped at 39 characters, because handleKey inserts only while the length is
        // under maxInputLength - 1.
        maxInputLength = 40;
        inputBuffer = new StringBuffer();

        pendingAction = -1;
        caretIndex = 0;
        cursorImage = null;
        alternateMode = false;

        centerIcon = null;
        frameIndex = -1;
        frames = null;
        overlayImage = null;
        slideCurrent = null;
        slideNext = null;

        setFullScreenMode(true);
        centerIcon = ResourceLoader.loadImage(12);
        cursorImage = ResourceLoader.loadImage(32);
        softKeyBar = ResourceLoader.loadImage(36);
        ResourceLoader.loadImage(39);
        waveImageA = ResourceLoader.loadImage(30);
        waveImageB = ResourceLoader.loadImage(30);
        // Two pixels taller than the soft-key bar image.
        barHeight = (byte) (softKeyBar.getHeight() + 2);

        // Wave A starts one width to the right of wave B, which starts at 0, so the two
        // right-anchored copies sit side by side.
        waveOffsetA = (short) waveImageA.getWidth();
        SplashCanvas.animating = false;
        // 0 makes paintLoading show the loading label; 1 switches it to the sending label.
        ImageUtils.sendingState = 0;

        // The input panel starts hidden, with its bottom on the soft-key row's top edge.
        panelY = (short) SplashCanvas.bottomY;
        // The lookup result is dereferenced, so a null result would throw here. Only the exact
        // string "true" sets each flag.
        smallScreen = ConfigStore.lookup("issmallscreen").equals("true");
        bhgMode = ConfigStore.lookup("isBHG").equals("true");
        System.gc();
    }

    /**
     * Does nothing when menu has no pending pages, which leaves any earlier strip in place. Any
     * exception, such as a non-numeric form code or more than seven pages, is printed and leaves
     * the strip half built.
     */
    final void buildMenu(PageController menu)
    {
        if (menu.pendingPages != null && menu.pendingPages.size() != 0)
        {
            // Seven slots, so a menu with more than seven pending pages makes the loop below
            // throw.
            itemImages = new Image[7];
            try
            {
                int iconCount = menu.pendingPages.size();
                for (int i = 0; i < iconCount; i++)
                {
                    // pendingForms runs parallel to pendingPages, and each element is a decimal
                    // string naming the action. Code 4 and any unknown code both get icons[0].
                    switch (Integer.parseInt((String) menu.pendingForms.elementAt(i)))
                    {
                        case 16:
                            itemImages[i] = ImageUtils.icons[ImageUtils.iconDelete];
                            break;
                        case 4:
                            itemImages[i] = ImageUtils.icons[0];
                            break;
                        case 17:
                            itemImages[i] = ImageUtils.icons[ImageUtils.iconEmail];
                            break;
                        case 21:
                            itemImages[i] = ImageUtils.icons[ImageUtils.iconSearch];
                            break;
                        case 25:
                            itemImages[i] = ImageUtils.icons[ImageUtils.iconBookmarks];
                            break;
                        case 13:
                            itemImages[i] = ImageUtils.icons[ImageUtils.iconExit];
                            break;
                        case 14:
                            itemImages[i] = ImageUtils.icons[ImageUtils.iconBookmark];
                            break;
                        case 3:
                            itemImages[i] = ImageUtils.icons[ImageUtils.iconHelp];
                            break;
                        case 10:
                            itemImages[i] = ImageUtils.icons[ImageUtils.iconHome];
                            break;
                        default:
                            itemImages[i] = ImageUtils.icons[0];
                            break;
                    }
                }

                // Every slot is laid out with the width and height of the icon at index 1.
                itemWidth = (byte) itemImages[1].getWidth();
                itemHeight = (byte) itemImages[1].getHeight();

                itemCount = (byte) menu.pendingPages.size();
                if (menuBuffer != null)
                {
                    menuBuffer = null;
                }
                // The buffer is one item wider than the icons it holds; the spare slot gives
                // paintMenu room for the incoming icon while scrolling.
                menuBuffer = Image.createImage(itemWidth * (itemCount + 1), itemHeight);

                scrollBuffer = Image.createImage(itemWidth * (itemCount + 1), itemHeight);

                // The strip is centred on the canvas. With a width of 240, itemWidth 40 and 5
                // items: 120 - (40*2 + 20) = 20, so the strip spans 20 to 220.
                menuX = (short) (getWidth() / 2 - (itemWidth * (itemCount / 2) + itemWidth / 2));
                menuScrollX = menuX;
                // Phase 2 starts one item left of menuX and slides right to it.
                menuScrollXAlt = (short) (menuX - itemWidth);

                menuGraphics = menuBuffer.getGraphics();
                Graphics bufGraphics = menuGraphics;
                // The white fill and bottomBar are clipped to the buffer, and the icons are drawn
                // over them.
                bufGraphics.setColor(16777215);
                bufGraphics.fillRect(0, 0, getWidth(), SplashCanvas.bottomY);
                bufGraphics.drawImage(ImageUtils.bottomBar, 0, 0, 0);
                int x = 0;
                for (int i = 0; i < menu.pendingPages.size(); i++)
                {
                    // Each icon sits on the bottom edge of the buffer.
                    bufGraphics.drawImage(itemImages[i], x, menuBuffer.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    x += itemWidth;
                }
                bufGraphics = scrollBuffer.getGraphics();
                // The black fill sits under menuBuffer and shows only where the copy is
                // transparent or in the spare slot.
                bufGraphics.setColor(0);
                bufGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                // scrollBuffer is the copy that the paintMenu animations shift and replace, while
                // menuBuffer stays as it was built.
                bufGraphics.drawImage(menuBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * serviceRepaints returns only after pending paint requests have been handled, so callers see
     * this frame drawn before their next step.
     */
    public final void refresh()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * anchorX is not used: the image's left edge is always at x 5, centred vertically on anchorY.
     */
    public static void drawIconLeft(Graphics graphics, Image image, int anchorX, int anchorY)
    {
        int x = 5;
        graphics.drawImage(image, x, anchorY, Graphics.VCENTER | Graphics.LEFT);
    }

    /**
     * Each call draws one frame and moves both waves one pixel right. With a wave width of 100, A
     * runs from 100 to 200 and B from 0 to 100, each wrapping when it goes past its range, so the
     * pair covers x 0 to 200 with no gap.
     */
    public final void paintLoading(Graphics graphics)
    {
        String text = "L O A D I N G";

        graphics.setColor(16777215);

        graphics.drawImage(waveImageA, waveOffsetA, getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(waveImageB, waveOffsetB, getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        waveOffsetA++;
        waveOffsetB++;

        if (waveOffsetA > (waveImageA.getWidth() << 1))
        {
            waveOffsetA = (short) waveImageA.getWidth();
        }
        if (waveOffsetB > waveImageA.getWidth())
        {
            waveOffsetB = 0;
        }

        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Only sendingState 1 changes the label; any other value keeps the loading text.
        switch (ImageUtils.sendingState)
        {
            case 1:
            {
                text = "S E N D I N G";
                break;
            }
        }
        graphics.drawString(text, getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Returns without acting on pages 6 and 7, and on pages with no menu items unless the page is
     * 4. In tip mode, form codes 21, 17 and 14 open the input panel in softKeyMode 1, 2 and 3;
     * other codes go to menu.handleAction.
     */
    final void handleCommand(PageController menu)
    {
        if (menu.getPageId() == 6 ||
                menu.getPageId() == 7 ||
                ((menu.getMenuItems() == null || menu.getMenuItems().length == 0)
                        && menu.getPageId() != 4))
        {
            return;
        }

        if (tipMode == 1)
        {
            // selectedIndex must be a valid index here; -1 would make elementAt throw.
            String actionStr = (String) menu.pendingForms.elementAt(selectedIndex);
            switch (Integer.parseInt(actionStr))
            {
                // Codes 13 and 16 go straight to the action, with no repaint first.
                case 13:
                case 16:
                {
                    menu.handleAction(Integer.parseInt(actionStr));
                    break;
                }
                case 21:
                {
                    // The fields are set before refresh so that the frame it paints already shows
                    // the panel starting to rise and the busy soft keys; needsSoftKeyRedraw makes
                    // paintInput build the panel image for this mode.
                    busy = true;
                    softKeyMode = 1;
                    needsSoftKeyRedraw = 1;
                    slideState = 1;
                    refresh();
                    break;
                }
                case 17:
                {
                    busy = true;
                    slideState = 1;
                    softKeyMode = 2;
                    needsSoftKeyRedraw = 1;
                    refresh();
                    break;
                }
                case 14:
                {
                    busy = true;
                    slideState = 1;
                    needsSoftKeyRedraw = 1;
                    softKeyMode = 3;
                    refresh();
                    break;
                }
                default:
                {
                    // The screen is repainted and marked dirty before handleAction runs, and the
                    // tip timer is cleared.
                    needsRepaint = true;
                    tipStartTime = 0;
                    refresh();
                    markDirty(0);
                    paintStep = 0;
                    menu.handleAction(Integer.parseInt(actionStr));
                    break;
                }
            }

            // Runs after every form-code branch.
            ImageUtils.flush();
        }
        else
        {
            // Page 4 gets past the first guard even without items, but it still needs a page index
            // to proceed.
            if (menu.getPageId() == 4 && menu.getPageIndex() == null)
            {
                return;
            }

            needsRepaint = true;
            refresh();
            markDirty(0);
            // The page is loaded before action 0 is passed to the menu.
            menu.loadPage(true, false);
            menu.handleAction(0);
        }
    }

    /**
     * mask is not read; every call sets the same two flags.
     */
    public final void markDirty(int mask)
    {
        dirty = true;
        dialogState = 1;
    }

    /**
     * Adds up per-character widths in plainFont and keeps characters until the total reaches
     * maxWidth. It then replaces the last three kept characters with "..." even when the whole
     * text fits. Example with 6-pixel characters and maxWidth 30: "abcdefgh" keeps "abcd" (e
     * brings the total to 30), which becomes "a...". At least three characters must be kept, or
     * delete gets a negative start and throws.
     */
    static String truncateText(int maxWidth, String text)
    {
        int totalWidth = 0;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            totalWidth += plainFont.stringWidth("" + ch);
            if (totalWidth >= maxWidth)
            {
                break;
            }
            sb.append(ch);
        }
        sb.delete(sb.length() - 3, sb.length()).append("...");
        return sb.toString();
    }

    /**
     * Maps the characters '0' to '9' to 0 to 9 and anything else to -1. MIDP's KEY_NUM0 to
     * KEY_NUM9 codes equal these characters, so numeric key codes can be passed in directly.
     */
    static int digitValue(int key)
    {
        int value = -1;
        switch (key)
        {
            case '0':
                value = 0;
                break;
            case '1':
                value = 1;
                break;
            case '2':
                value = 2;
                break;
            case '3':
                value = 3;
                break;
            case '4':
                value = 4;
                break;
            case '5':
                value = 5;
                break;
            case '6':
                value = 6;
                break;
            case '7':
                value = 7;
                break;
            case '8':
                value = 8;
                break;
            case '9':
                value = 9;
                break;
        }
        return value;
    }

    // only the top image comes from the argument; the two lower images are always 3 and 0
    private void drawSoftKeys(Graphics graphics, int leftIconId, int centerIconId, int rightIconId)
    {
        // Clears everything above the soft-key row to black first, so the overlay is opaque.
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), SplashCanvas.bottomY);
        graphics.setColor(255, 255, 255);
        Image leftImg = ResourceLoader.loadImage(leftIconId);
        Image centerImg = ResourceLoader.loadImage(3);
        Image rightImg = ResourceLoader.loadImage(0);
        ImageUtils.flush();
        // With screenWidth 240 and bottomY 300, the top icon is centred at x 120 with its bottom
        // at y 140. The two lower icons hang from y 160 at x 80 and x 160, the same spots
        // paintOverlay uses for its marker.
        int centerX = screenWidth / 2;
        int centerY = SplashCanvas.bottomY / 2 - 10;
        graphics.drawImage(leftImg, centerX, centerY, Graphics.BOTTOM | Graphics.HCENTER);
        int leftX = screenWidth / 3;
        int bottomY = SplashCanvas.bottomY / 2 + 10;
        graphics.drawImage(centerImg, leftX, bottomY, Graphics.TOP | Graphics.HCENTER);
        int rightX = (screenWidth / 3) << 1;
        graphics.drawImage(rightImg, rightX, bottomY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Builds the popup image only when popupImage is null, then draws the cached image centred
     * horizontally and vertically in the space above the menu strip. item is read only on that
     * first build.
     */
    final void drawPopup(Graphics graphics, String item)
    {
        if (popupImage == null)
        {
            int popupWidth = getWidth() - 20;
            Font oldFont = graphics.getFont();
            int maxWidth = popupWidth - 10;
            int lastBreak = -1;
            int rowStart = 0;
            int textLength = item.length();
            int index = 0;
            int rowCount = 0;
            graphics.setFont(oldFont);
            // count the rows the text wraps into, then build the popup image
            while (true)
            {
                if (index < textLength && graphics.getFont().stringWidth(item.substring(rowStart, index)) <= maxWidth)
                {
                    if (item.charAt(index) == ' ')
                    {
                        lastBreak = index;
                    }
                    index++;
                    continue;
                }

                // A row ends at the end of the text, at the current index if there is no space
                // after the row start (a hard break), or otherwise at the last space, which then
                // begins the next row.
                if (index == textLength)
                {
                    rowStart = index;
                }
                else if (lastBreak <= rowStart)
                {
                    rowStart = index;
                }
                else
                {
                    rowStart = lastBreak;
                }
                rowCount++;
                if (rowStart == textLength)
                {
                    graphics.setFont(plainFont);
                    int lineHeight = graphics.getFont().getHeight();
                    // Height is the text rows plus the key icon plus 25 pixels of margin; for
                    // example 3 rows of 14 pixels and a 20-pixel icon give 42 + 20 + 25 = 87.
                    int popupHeight = rowCount * lineHeight
                            + ImageUtils.icons[ImageUtils.iconInputLeftKey].getHeight()
                            + 25;
                    if (popupImage != null)
                    {
                        popupImage = null;
                    }
                    popupImage = Image.createImage(popupWidth, popupHeight);
                    Graphics pg = popupImage.getGraphics();
                    pg.setColor(0);
                    pg.fillRect(0, 0, popupImage.getWidth(), popupImage.getHeight());
                    pg.setColor(16777215);
                    pg.setFont(proportionalFont);
                    drawWrappedText(pg, Graphics.TOP | Graphics.HCENTER,
                            item, popupWidth - 16, popupImage.getWidth() / 2, 5);
                    pg.setColor(16764057);
                    int roundSize = 15;
                    pg.drawRoundRect(5, 5, popupImage.getWidth() - 10,
                            popupImage.getHeight() - 10, roundSize, roundSize);
                    // The OK key icon and centerIcon share one anchor, so centerIcon is drawn over
                    // the key icon at the bottom centre.
                    pg.drawImage(ImageUtils.icons[ImageUtils.iconOkKey],
                            popupImage.getWidth() / 2,
                            popupImage.getHeight() - 10,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    pg.drawImage(centerIcon,
                            popupImage.getWidth() / 2,
                            popupImage.getHeight() - 10,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    // Building the popup also switches paintLoading back to its loading label.
                    ImageUtils.sendingState = 0;
                    break;
                }
            }
        }
        // With no strip buffer the popup is centred on the whole area above bottomY; otherwise the
        // strip height is taken off first.
        int imageHeight = menuBuffer == null ? 0 : menuBuffer.getHeight();
        int drawY = (SplashCanvas.bottomY - imageHeight) / 2;
        graphics.drawImage(popupImage, getWidth() / 2, drawY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws text in lines no wider than width, measured in the Graphics' current font, with each
     * later line placed plainFont's height lower. Lines break after a space, hyphen, underscore,
     * slash or colon, and that character starts the next line. Returns the y of the last line (it
     * is drawn 2 pixels lower) and leaves plainFont set on graphics.
     */
    public static int drawWrappedText(Graphics graphics, int anchor, String text, int width, int xPos, int yPos)
    {
        int breakIndex = 0;
        int lineStart = 0;
        int drawStart = 0;
        int totalLength = text.length();
        int currentPos = 0;
        while (true)
        {
            // The width test covers text up to but not including currentPos, so the line ends
            // before the first character that would make it too wide.
            if (currentPos < totalLength && graphics.getFont().stringWidth(text.substring(lineStart, currentPos)) < width)
            {
                if (text.charAt(currentPos) == ' ' ||
                        text.charAt(currentPos) == '-'
                        || text.charAt(currentPos) == '_'
                        || text.charAt(currentPos) == '/'
                        || text.charAt(currentPos) == ':')
                {
                    breakIndex = currentPos;
                }
                currentPos++;
                continue;
            }

            String suffix;
            // Example: for "ab cd", if "ab c" is too wide, the break is at the space, so "ab" is
            // drawn and " cd" becomes the last line. With no break character after the line start,
            // the line ends one character earlier and gets a hyphen.
            if (breakIndex == lineStart && currentPos != totalLength)
            {
                // no break point on this line: split the word with a hyphen
                breakIndex = --currentPos;
                suffix = "-";
            }
            else
            {
                suffix = "";
            }

            // At the end of the text, lineStart is set to the length, which ends the loop after
            // this line is drawn.
            if (currentPos == totalLength)
            {
                lineStart = currentPos;
            }
            else if (breakIndex < lineStart)
            {
                lineStart = currentPos;
            }
            else
            {
                lineStart = breakIndex;
            }

            graphics.drawString(text.substring(drawStart, lineStart) + suffix, xPos, yPos + 2, anchor);
            if (lineStart == totalLength)
            {
                graphics.setFont(plainFont);
                return yPos;
            }
            drawStart = lineStart;
            yPos += plainFont.getHeight();
        }
    }

    /**
     * Clips to the soft-key row, draws bottomBar, and stops there when there are no pending pages
     * or flag is 3. Otherwise it draws the strip for the current animPhase, so callers must call
     * it every frame until animPhase is back at 0.
     */
    protected final void paintMenu(Graphics graphics, int flag, PageController menu)
    {
        graphics.setClip(0, SplashCanvas.bottomY - ImageUtils.icons[ImageUtils.iconRightKey].getHeight(),
                getWidth(),
                ImageUtils.icons[ImageUtils.iconRightKey].getHeight());
        graphics.setColor(0);
        graphics.drawImage(ImageUtils.bottomBar, 0, SplashCanvas.bottomY, Graphics.BOTTOM | Graphics.LEFT);
        if (menu.pendingPages == null ||
                menu.pendingPages.size() == 0 ||
                flag == 3)
        {
            return;
        }

        if (menuBuffer != null)
        {
            // An even count is clipped one item narrower, starting one item in, so the visible
            // window is centred. With 240 pixels, itemWidth 40 and 4 items, menuX is 20 and the
            // clip spans 60 to 180.
            if (itemCount % 2 != 0)
            {
                graphics.setClip(menuX,
                        SplashCanvas.bottomY - menuBuffer.getHeight(),
                        itemCount * itemWidth,
                        menuBuffer.getHeight());
            }
            else
            {
                graphics.setClip(menuX + itemWidth,
                        SplashCanvas.bottomY - menuBuffer.getHeight(),
                        itemCount * itemWidth - itemWidth,
                        menuBuffer.getHeight());
            }
        }
        switch (animPhase)
        {
            case 0:
            {
                if (scrollBuffer != null)
                {
                    // The strip is anchored to the canvas bottom, while the clips above are
                    // measured from SplashCanvas.bottomY.
                    graphics.drawImage(scrollBuffer, menuX, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                }
                if (selectedIndex != -1 && !busy && tipMode == 1)
                {
                    // The clip is raised 20 pixels above the strip to make room for the tooltip
                    // over it.
                    graphics.setClip(menuX,
                            SplashCanvas.bottomY - (menuBuffer.getHeight() + 20),
                            itemCount * itemWidth,
                            menuBuffer.getHeight() + 20);

                    // The tip image is sized for the label in boldFont plus 20 by 4 pixels of
                    // padding, with a one-pixel line on the bottom and right edges; the text
                    // itself is drawn in plainFont.
                    if (needsTipRefresh)
                    {
                        tipStartTime = System.currentTimeMillis();
                        lastTime = tipStartTime;
                        needsTipRefresh = false;
                        if (tipImage != null)
                        {
                            tipImage = null;
                        }
                        tipImage = Image.createImage(boldFont.stringWidth(menu.pendingPages.elementAt(selectedIndex).toString()) + 20,
                                boldFont.getHeight() + 4);
                        Graphics tipGfx = tipImage.getGraphics();
                        tipGfx.setColor(16358150);
                        tipGfx.fillRect(0, 0, tipImage.getWidth(), tipImage.getHeight());
                        tipGfx.setColor(16764057);
                        tipGfx.drawLine(0, tipImage.getHeight() - 1, tipImage.getWidth(), tipImage.getHeight() - 1);
                        tipGfx.drawLine(tipImage.getWidth() - 1, 0, tipImage.getWidth() - 1,
                                tipImage.getHeight());
                        tipGfx.setColor(0);
                        tipGfx.setFont(plainFont);
                        tipGfx.drawString(menu.pendingPages.elementAt(selectedIndex).toString(),
                                tipImage.getWidth() / 2, 2,
                                Graphics.TOP | Graphics.HCENTER);
                        graphics.setClip(0, 0, getWidth(), getHeight());
                    }
                    // The tip shows for 4000 ms after tipStartTime. lastTime is updated only after
                    // this check, so each frame tests the time of the frame before.
                    if (lastTime - tipStartTime >= 0L
                            && lastTime - tipStartTime < 4000L)
                    {
                        graphics.setClip(0, 0, getWidth(), SplashCanvas.bottomY);
                        graphics.drawImage(tipImage, getWidth() / 2, getHeight() - ImageUtils.bottomBar.getHeight() - 5,
                                Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    lastTime = System.currentTimeMillis();
                    // Once the time is up the tip image is dropped and a repaint is requested; it
                    // is not rebuilt until needsTipRefresh is set again.
                    if (lastTime - tipStartTime >= 4000L)
                    {
                        needsRepaint = true;
                        tipImage = null;
                    }
                }
                break;
            }
            case 1:
            {
                switch (animSubPhase)
                {
                    case 0:
                    {
                        // A tip timer that has been running asks for a repaint when a scroll
                        // starts.
                        if (lastTime - tipStartTime > 0L)
                        {
                            needsRepaint = true;
                        }
                        graphics.drawImage(scrollBuffer, menuScrollX, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        // Sub-phase 0 builds a buffer holding the current strip plus the incoming
                        // icon, right-aligned in the spare slot at the end.
                        transitionImage = Image.createImage(itemWidth * (itemCount + 1), itemHeight);
                        Graphics gfx = transitionImage.getGraphics();
                        gfx.drawImage(scrollBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        gfx.drawImage(itemImages[pendingAction], scrollBuffer.getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
                        scrollBuffer = transitionImage;
                        animSubPhase = 1;
                        break;
                    }
                    case 1:
                    {
                        graphics.drawImage(transitionImage, menuScrollX, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        // Moves 2 pixels a frame while menuScrollX is at least menuX - itemWidth +
                        // 1. With menuX 20 and itemWidth 40 it goes 20, 18, ..., -18, -20, and the
                        // frame that finds -20 moves on to sub-phase 2.
                        if (menuScrollX >= menuX - itemWidth + 1)
                        {
                            menuScrollX -= 2;
                        }
                        else
                        {
                            animSubPhase = 2;
                        }
                        break;
                    }
                    case 2:
                    {
                        graphics.drawImage(scrollBuffer, menuScrollX, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        transitionImage = Image.createImage(itemWidth * (itemCount + 1), itemHeight);
                        Graphics gfx1 = transitionImage.getGraphics();
                        // The buffer is shifted left one item so that drawing it at menuX matches
                        // the last frame at menuX - itemWidth; then the phase ends.
                        gfx1.drawImage(scrollBuffer, -itemWidth, 0, Graphics.TOP | Graphics.LEFT);
                        scrollBuffer = transitionImage;
                        menuScrollX = menuX;
                        animSubPhase = 0;
                        animPhase = 0;
                        needsTipRefresh = true;
                        break;
                    }
                }
                break;
            }
            case 2:
            {
                switch (animSubPhase)
                {
                    case 0:
                    {
                        if (lastTime - tipStartTime > 0L)
                        {
                            needsRepaint = true;
                        }
                        // Drawn at menuScrollXAlt + itemWidth, which is menuX at the start, so the
                        // strip does not jump before the shift.
                        graphics.drawImage(scrollBuffer, menuScrollXAlt + (itemWidth * 1), getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        transitionImage = Image.createImage(itemWidth * (itemCount + 1), itemHeight);
                        Graphics gfx3 = transitionImage.getGraphics();
                        // The old content moves right one item and the incoming icon fills slot 0;
                        // anything past the buffer's right edge is cut off.
                        gfx3.drawImage(scrollBuffer, itemWidth, 0, Graphics.TOP | Graphics.LEFT);
                        gfx3.drawImage(itemImages[pendingAction], 0, 0, Graphics.TOP | Graphics.LEFT);
                        scrollBuffer = transitionImage;
                        animSubPhase = 1;
                        break;
                    }
                    case 1:
                    {
                        graphics.drawImage(transitionImage, menuScrollXAlt, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        // Moves 2 pixels a frame from menuX - itemWidth up to menuX. With menuX 20
                        // and itemWidth 40 it goes -20, -18, ..., 20, and the frame that finds 20
                        // resets. No final shift is needed, because the buffer already has the new
                        // icon at slot 0.
                        if (menuScrollXAlt <= menuX - 1)
                        {
                            menuScrollXAlt += 2;
                        }
                        else
                        {
                            menuScrollXAlt = (short) (menuX - itemWidth);
                            animSubPhase = 0;
                            animPhase = 0;
                            needsTipRefresh = true;
                        }
                        break;
                    }
                }
                break;
            }
        }
        // centerIcon is drawn under whatever clip the branch above left in place.
        if (tipMode == 1)
        {
            graphics.drawImage(centerIcon, getWidth() / 2, SplashCanvas.bottomY, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Chooses the icons for the right and left soft-key corners from the page id, busy,
     * alternateMode, rightSoftActive, softKeyMode and state. The state parameter hides the static
     * field of the same name.
     */
    final void paintSoftKeys(Graphics graphics, int state, PageController menu)
    {

        graphics.setClip(0, SplashCanvas.bottomY - ImageUtils.icons[ImageUtils.iconRightKey].getHeight(), getWidth(), ImageUtils.icons[ImageUtils.iconRightKey].getHeight());
        // On page 9 with items and not busy, only the plain right-key icon is drawn in this first
        // block.
        if (menu.getPageId() == 9
                && menu.getMenuItems() != null && menu.getMenuItems().length != 0
                && !busy)
        {
            graphics.drawImage(ImageUtils.icons[ImageUtils.iconRightKey], getWidth(), SplashCanvas.bottomY, Graphics.RIGHT | Graphics.BOTTOM);
        }
        else if ((menu.getPageId() != 6) && (menu.getPageId() != 7)
                && (((menu.getMenuItems() != null)
                && (menu.getMenuItems().length != 0)) || (menu.getPageId() == 4)))
        {
            // While RecordScreen.loadingPages is set and the page has an index, the left-key icon
            // replaces the right-hand one.
            if ((RecordScreen.loadingPages) && (menu.getPageIndex() != null))
            {
                graphics.drawImage(ImageUtils.icons[ImageUtils.iconLeftKey], 0, SplashCanvas.bottomY, Graphics.LEFT | Graphics.BOTTOM);
            }
            else if ((alternateMode) && (rightSoftActive))
            {
                graphics.drawImage(ImageUtils.icons[ImageUtils.iconRightKeyAlt], getWidth(), SplashCanvas.bottomY, Graphics.RIGHT | Graphics.BOTTOM);
            }
            else if ((!alternateMode) && (!busy)
                    && ((menu.getPageId() != 4) || (menu.getPageIndex() != null)))
            {
                graphics.drawImage(ImageUtils.icons[ImageUtils.iconRightKey], getWidth(), SplashCanvas.bottomY, Graphics.RIGHT | Graphics.BOTTOM);
            }
            else if (busy)
            {
                // While busy, softKeyMode picks the corner icon: mode 1 draws on the left, modes 2
                // and 3 on the right.
                switch (softKeyMode)
                {
                    case 1:
                    {
                        int x = 0;
                        int y = SplashCanvas.bottomY;
                        int anchor = Graphics.LEFT | Graphics.BOTTOM;
                        graphics.drawImage(ImageUtils.icons[ImageUtils.iconInputLeftKey], x, y, anchor);
                        break;
                    }
                    case 2:
                    {
                        int x = getWidth();
                        int y = SplashCanvas.bottomY;
                        int anchor = Graphics.RIGHT | Graphics.BOTTOM;
                        graphics.drawImage(ImageUtils.icons[ImageUtils.iconModeTwoKey], x, y, anchor);
                        break;
                    }
                    case 3:
                    {
                        int x = getWidth();
                        int y = SplashCanvas.bottomY;
                        int anchor = Graphics.RIGHT | Graphics.BOTTOM;
                        graphics.drawImage(ImageUtils.icons[ImageUtils.iconModeThreeKey], x, y, anchor);
                        break;
                    }
                }
            }
        }
        // The left corner is drawn unless state is 1 and the panel is not busy.
        if ((state != 1) || (busy))
        {
            if (hasLeftSoftKey)
            {
                int x = 0;
                int y = SplashCanvas.bottomY;
                graphics.drawImage(ImageUtils.icons[ImageUtils.iconLeftKeyAlt], x, y, Graphics.LEFT | Graphics.BOTTOM);
                if (rightSoftActive)
                {
                    x = getWidth();
                    y = SplashCanvas.bottomY;
                    graphics.drawImage(ImageUtils.icons[ImageUtils.iconRightKeyAlt], x, y, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
            else if ((!busy) || ((menu.getPageId() == 9) && (!busy)))
            {
                int x = 0;
                int y = SplashCanvas.bottomY;
                graphics.drawImage(ImageUtils.icons[ImageUtils.iconLeftKey], x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
            else if (busy)
            {
                // While busy, modes 2 and 3 draw the input-left key; any other mode draws the OK
                // key on the right.
                if (softKeyMode == 2)
                {
                    int x = 0;
                    int y = SplashCanvas.bottomY;
                    graphics.drawImage(ImageUtils.icons[ImageUtils.iconInputLeftKey], x, y, Graphics.LEFT | Graphics.BOTTOM);
                }
                else if (softKeyMode == 3)
                {
                    int x = 0;
                    int y = SplashCanvas.bottomY;
                    graphics.drawImage(ImageUtils.icons[ImageUtils.iconInputLeftKey], x, y, Graphics.LEFT | Graphics.BOTTOM);
                }
                else
                {
                    int x = getWidth();
                    int y = SplashCanvas.bottomY;
                    graphics.drawImage(ImageUtils.icons[ImageUtils.iconOkKey], x, y, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
        }
    }

    /**
     * Edits inputBuffer for one key code and logs each code to standard output. Codes -1, -8, -2
     * and 128 are ignored. -4 and -3 move the caret toward the end and toward the start of the
     * text, and any other code is inserted as a character at the caret. All branches except the
     * ignored codes read inputImage's width, so paintInput must have built it first.
     */
    protected final void handleKey(int keyCode)
    {

        System.out.println("checkvalue_old" + keyCode);
        switch (keyCode)
        {
            case -1:
            case -8:
            case -2:
            case 128:
            {
                return;
            }
            case -4:
            {
                // Lowering caretIndex moves the caret right. For "hello" with caretIndex 2, it
                // becomes 1; if the caret would then sit past the image width minus 15, the text
                // shifts left by the width of the character just passed ('l' at index 3).
                if (caretIndex > 0)
                {
                    caretIndex = (short) (caretIndex - 1);
                }
                if (caretX + plainFont.stringWidth(inputBuffer.toString().substring(0, inputBuffer.toString().length() - caretIndex)) > inputImage.getWidth() - 15)
                {
                    caretX = caretX - plainFont.stringWidth(inputBuffer.charAt(inputBuffer.length() - caretIndex - 1) + "");
                    return;
                }
                break;
            }
            case -3:
            {
                // Raising caretIndex moves the caret left. If it would then fall left of x 10, the
                // text shifts right by the width of the character now after the caret.
                if (caretIndex < inputBuffer.length())
                {
                    caretIndex = (short) (caretIndex + 1);
                }
                if (caretX + plainFont.stringWidth(inputBuffer.toString().substring(0, inputBuffer.toString().length() - caretIndex)) < 10)
                {
                    caretX = caretX + plainFont.stringWidth(inputBuffer.charAt(inputBuffer.length() - caretIndex) + "");
                    return;
                }
                break;
            }
            default:
            {
                int stringWidth = plainFont.stringWidth(inputBuffer.toString());
                // When the caret is at the end and the text is already wider than the image minus
                // 30, the text shifts left by the last character's width so the new character
                // stays in view.
                if (stringWidth > inputImage.getWidth() - 30 && caretIndex == 0 && inputBuffer.length() < maxInputLength - 1)
                {
                    caretX = caretX - plainFont.stringWidth(inputBuffer.charAt(inputBuffer.length() - 1) + "");
                }
                char input = (char) keyCode;
                System.out.println("char:" + input);
                // Keys pressed once the buffer reaches maxInputLength - 1 characters are dropped
                // without notice.
                if (inputBuffer.length() < maxInputLength - 1)
                {
                    inputBuffer.insert(inputBuffer.length() - caretIndex, input);
                }
                break;
            }
        }
    }

    /**
     * Puts the panel straight into its raised position with no slide. Needs itemImages from
     * buildMenu.
     */
    public final void markBusy()
    {
        busy = true;
        panelY = (short) (SplashCanvas.bottomY - itemImages[1].getHeight());
    }

    /**
     * Moves the input panel one step according to slideState, rebuilds its image when
     * needsSoftKeyRedraw is set, and draws it bottom-anchored at panelY. Text and caret are drawn
     * only when the panel is still. inputImage must already exist, so softKeyMode 1 to 3 must have
     * been set with needsSoftKeyRedraw at least once.
     */
    final void paintInput(Graphics graphics)
    {
        graphics.setClip(0, 0, getWidth(), SplashCanvas.bottomY + 4 - clipInset);

        switch (slideState)
        {
            case 1:
            {
                // Rises 2 pixels a frame and snaps to the target when it gets there. From 300 to a
                // target of 261 it goes 300, 298, ..., 262, 260, and the next frame sets it to
                // 261, taking back the one-pixel overshoot.
                if (panelY > SplashCanvas.bottomY - itemImages[1].getHeight())
                {
                    panelY -= 2;
                }
                else
                {
                    panelY = (short) (SplashCanvas.bottomY - itemImages[1].getHeight());
                    slideState = 0;
                }
                break;
            }
            case 2:
            {
                // Falls 2 pixels a frame to bottomY. Only then are the text, caret and busy flag
                // reset, so getInputText must be read before the slide down ends.
                if (panelY < SplashCanvas.bottomY)
                {
                    panelY += 2;
                }
                else
                {
                    caretX = 10;
                    inputBuffer.delete(0, inputBuffer.length());
                    caretIndex = 0;
                    panelY = (short) SplashCanvas.bottomY;
                    slideState = 0;
                    slideReset = 0;
                    busy = false;
                    needsRepaint = true;
                }
                break;
            }
        }
        switch (softKeyMode)
        {
            // The three modes differ only in the label resource (2, 10 or 5). Each stacks the
            // label over ImageUtils.inputBox and adds a black box with an outline in a second
            // colour, three characters wide plus 4 pixels, at the right end of the label row.
            case 1:
            {
                if (needsSoftKeyRedraw != 0)
                {
                    Image softLabel = ResourceLoader.loadImage(2);
                    if (inputImage != null)
                    {
                        inputImage = null;
                    }
                    inputImage = Image.createImage(ImageUtils.inputBox.getWidth(), ImageUtils.inputBox.getHeight() + softLabel.getHeight());
                    Graphics inputGfx = inputImage.getGraphics();
                    inputGfx.setColor(0);
                    inputGfx.fillRect(0, 0, inputImage.getWidth(), inputImage.getHeight());
                    inputGfx.drawImage(softLabel, 0, 0, Graphics.TOP | Graphics.LEFT);
                    inputGfx.drawImage(ImageUtils.inputBox, 0, softLabel.getHeight(), Graphics.TOP | Graphics.LEFT);
                    inputGfx.setColor(0);
                    inputGfx.fillRect(inputImage.getWidth() - (inputGfx.getFont().stringWidth("ABC") + 4), 0, inputGfx.getFont().stringWidth("ABC") + 4, softLabel.getHeight());
                    inputGfx.setColor(7237230);
                    inputGfx.drawRect(inputImage.getWidth() - (inputGfx.getFont().stringWidth("ABC") + 4), 0, inputGfx.getFont().stringWidth("ABC") + 3, softLabel.getHeight());
                    needsSoftKeyRedraw = 0;
                    ImageUtils.flush();
                }
                break;
            }
            case 2:
            {
                if (needsSoftKeyRedraw != 0)
                {
                    Image softLabel = ResourceLoader.loadImage(10);
                    if (inputImage != null)
                    {
                        inputImage = null;
                    }
                    inputImage = Image.createImage(ImageUtils.inputBox.getWidth(), ImageUtils.inputBox.getHeight() + softLabel.getHeight());
                    Graphics inputGfx = inputImage.getGraphics();
                    inputGfx.setColor(0);
                    inputGfx.fillRect(0, 0, inputImage.getWidth(), inputImage.getHeight());
                    inputGfx.drawImage(softLabel, 0, 0, Graphics.TOP | Graphics.LEFT);
                    inputGfx.drawImage(ImageUtils.inputBox, 0, softLabel.getHeight(), Graphics.TOP | Graphics.LEFT);
                    inputGfx.setColor(0);
                    inputGfx.fillRect(inputImage.getWidth() - (inputGfx.getFont().stringWidth("ABC") + 4), 0, inputGfx.getFont().stringWidth("ABC") + 4, softLabel.getHeight());
                    inputGfx.setColor(7237230);
                    inputGfx.drawRect(inputImage.getWidth() - (inputGfx.getFont().stringWidth("ABC") + 4), 0, inputGfx.getFont().stringWidth("ABC") + 3, softLabel.getHeight());
                    needsSoftKeyRedraw = 0;
                    ImageUtils.flush();
                }
                break;
            }
            case 3:
            {
                if (needsSoftKeyRedraw != 0)
                {
                    Image softLabel = ResourceLoader.loadImage(5);
                    if (inputImage != null)
                    {
                        inputImage = null;
                    }
                    inputImage = Image.createImage(ImageUtils.inputBox.getWidth(), ImageUtils.inputBox.getHeight() + softLabel.getHeight());
                    Graphics inputGfx = inputImage.getGraphics();
                    inputGfx.setColor(0);
                    inputGfx.fillRect(0, 0, inputImage.getWidth(), inputImage.getHeight());
                    inputGfx.drawImage(softLabel, 0, 0, Graphics.TOP | Graphics.LEFT);
                    inputGfx.drawImage(ImageUtils.inputBox, 0, softLabel.getHeight(), Graphics.TOP | Graphics.LEFT);
                    inputGfx.setColor(0);
                    inputGfx.fillRect(inputImage.getWidth() - (inputGfx.getFont().stringWidth("ABC") + 4), 0, inputGfx.getFont().stringWidth("ABC") + 4, softLabel.getHeight());
                    inputGfx.setColor(7237230);
                    inputGfx.drawRect(inputImage.getWidth() - (inputGfx.getFont().stringWidth("ABC") + 4), 0, inputGfx.getFont().stringWidth("ABC") + 3, softLabel.getHeight());
                    needsSoftKeyRedraw = 0;
                    ImageUtils.flush();
                }
                break;
            }
        }
        graphics.drawImage(inputImage, 0, panelY, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.setFont(plainFont);
        graphics.setClip(10, panelY - inputImage.getHeight(), ImageUtils.inputBox.getWidth(), inputImage.getHeight());

        if (slideState == 0)
        {
            // Once the panel is still, drawing is clipped to the input box, leaving 10 pixels at
            // the left and 10 at the right, so scrolled text is cut at its edges.
            graphics.setClip(10, panelY - ImageUtils.inputBox.getHeight(), ImageUtils.inputBox.getWidth() - 20,
                    ImageUtils.inputBox.getHeight());
            graphics.setColor(16777215);
            graphics.drawString(inputBuffer.toString(), caretX, panelY - 2, Graphics.BOTTOM | Graphics.LEFT);
            // The caret is a vertical line at caretX plus the width of the characters before it,
            // running from 2 pixels below the box top to 2 pixels above its bottom.
            graphics.drawLine(caretX + plainFont.stringWidth(inputBuffer.toString().substring(0, inputBuffer.toString().length()
            - caretIndex)), panelY - ImageUtils.inputBox.getHeight() + 2, caretX
                    + plainFont.stringWidth(inputBuffer.toString().substring(0, inputBuffer.toString().length() - caretIndex)), panelY - 2);
            graphics.setColor(0);
        }
    }

    /**
     * Returns a new String each time; the slide-down in paintInput empties the buffer once the
     * panel is hidden.
     */
    public final String getInputText()
    {
        return inputBuffer.toString();
    }

    /**
     * Nearest-neighbour resize of a row-major ARGB array. Each output pixel takes source index
     * floor(x*srcWidth/dstWidth) in its row, so going from width 4 to width 6 reads columns 0, 0,
     * 1, 2, 2, 3.
     */
    private static int[] scalePixels(int[] pixels, int srcWidth, int srcHeight, int dstWidth, int dstHeight)
    {
        int[] result = new int[dstWidth * dstHeight];

        for (int y = 0; y < dstHeight; y++)
        {
            int srcY = (y * srcHeight) / dstHeight;
            for (int x = 0; x < dstWidth; x++)
            {
                int srcX = (x * srcWidth) / dstWidth;
                result[(y * dstWidth) + x] = pixels[(srcY * srcWidth) + srcX];
            }
        }
        ImageUtils.flush();
        return result;
    }

    /**
     * Scales the image in four quadrants: each w/2 by h/2 block is read with getRGB, resized to
     * half the target size, turned into an opaque RGB image and drawn into its quarter of the
     * result. With odd sizes the last source row and column are never read, and the result's last
     * row and column keep the white of a new mutable image.
     */
    public final Image scaleImage(Image img, int targetWidth, int targetHeight)
    {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] pixels = new int[w / 2 * h / 2];
        img.getRGB(pixels, 0, w / 2, 0, 0, w / 2, h / 2);
        pixels = scalePixels(pixels, w / 2, h / 2, targetWidth / 2, targetHeight / 2);
        Image q1 = Image.createRGBImage(pixels, targetWidth / 2, targetHeight / 2, false);
        ImageUtils.flush();
        pixels = new int[w / 2 * h / 2];
        img.getRGB(pixels, 0, w / 2, w / 2, 0, w / 2, h / 2);
        pixels = scalePixels(pixels, w / 2, h / 2, targetWidth / 2, targetHeight / 2);
        Image q2 = Image.createRGBImage(pixels, targetWidth / 2, targetHeight / 2, false);
        ImageUtils.flush();
        pixels = new int[w / 2 * h / 2];
        img.getRGB(pixels, 0, w / 2, 0, h / 2, w / 2, h / 2);
        pixels = scalePixels(pixels, w / 2, h / 2, targetWidth / 2, targetHeight / 2);
        Image q3 = Image.createRGBImage(pixels, targetWidth / 2, targetHeight / 2, false);
        ImageUtils.flush();
        pixels = new int[w / 2 * h / 2];
        img.getRGB(pixels, 0, w / 2, w / 2, h / 2, w / 2, h / 2);
        pixels = scalePixels(pixels, w / 2, h / 2, targetWidth / 2, targetHeight / 2);
        Image q4 = Image.createRGBImage(pixels, targetWidth / 2, targetHeight / 2, false);
        ImageUtils.flush();
        Image scaled = Image.createImage(targetWidth, targetHeight);
        Graphics g = scaled.getGraphics();
        g.drawImage(q1, 0, 0, 0);
        ImageUtils.flush();
        g.drawImage(q2, targetWidth / 2, 0, 0);
        g.drawImage(q3, 0, targetHeight / 2, 0);
        ImageUtils.flush();
        g.drawImage(q4, targetWidth / 2, targetHeight / 2, 0);
        ImageUtils.flush();
        return scaled;
    }

    /**
     * Draws the current frame centred across the canvas and, vertically, between the bottom of the
     * header and title and SplashCanvas.bottomY; with bottomY 300 and 20-pixel header and title
     * that is (300 + 40) / 2 = 170. It then advances frameIndex with no wrap, so the caller must
     * stop or reset it before it passes the last frame.
     */
    public final void paintFrame(Graphics graphics)
    {
        int anchorX = getWidth() / 2;
        int height = 0;
        if (titleImage != null && headerImage != null)
        {
            height = headerImage.getHeight() + titleImage.getHeight();
        }
        graphics.drawImage(frames[frameIndex],
                anchorX,
                (SplashCanvas.bottomY + height) / 2,
                Graphics.HCENTER | Graphics.VCENTER);
        frameIndex++;
    }


    /**
     * Shrinks in two passes of 1-pixel copies: columns into a buffer of width/factor, then rows
     * into the result. The loop starts at 1 and the target column moves on after every factor
     * copies, so for factor 2 and width 6, source columns 0 and 1 go to 0, 2 and 3 to 1, and 4 to
     * 2. Each later copy overwrites the earlier one, and the last source column is never copied.
     */
    public static Image shrinkImage(Image src, int factor)
    {
        Image buffer = Image.createImage(src.getWidth() / factor, src.getHeight());
        Graphics gBuf = buffer.getGraphics();
        int srcX = 0;
        int dstX = 0;
        for (int i = 1; i < src.getWidth(); i++)
        {
            gBuf.drawRegion(src, srcX, 0, 1, src.getHeight(), 0, dstX, 0, Graphics.TOP | Graphics.LEFT);
            srcX++;
            if (i % factor == 0)
            {
                dstX++;
            }
        }
        Image result = Image.createImage(src.getWidth() / factor, src.getHeight() / factor);
        Graphics gRes = result.getGraphics();
        int srcY = 0;
        int dstY = 0;
        for (int i = 1; i < src.getHeight(); i++)
        {
            // Same stepping as the column pass, applied to rows of the narrowed buffer.
            gRes.drawRegion(buffer, 0, srcY, result.getWidth(), 1, 0, 0, dstY, Graphics.TOP | Graphics.LEFT);
            srcY++;
            if (i % factor == 0)
            {
                dstY++;
            }
        }
        return result;
    }


    /**
     * Redraws the title strip and text into titleImage. In scrolling mode the text is drawn at
     * titleX at y 3 and moves one pixel left per call. Once its right end, minus 3, reaches 0 it
     * restarts at screenWidth - 3; for 100-pixel text that is when titleX reaches -97. Otherwise
     * the text is centred, both ways, in the soft-key bar's height.
     */
    public final void drawTitle(String text)
    {
        int titleHeight = softKeyBar.getHeight();
        int textHeight = boldFont.getHeight();
        int yOffset = (titleHeight - textHeight) / 2;
        Graphics graphics = titleImage.getGraphics();
        graphics.setClip(0, 0, screenWidth, softKeyBar.getHeight());
        graphics.setFont(boldFont);
        graphics.setColor(255, 255, 255);
        graphics.drawImage(ImageUtils.stripImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The text is clipped 3 pixels in from each side of the strip.
        graphics.setClip(3, 0, screenWidth - 6, softKeyBar.getHeight());
        if (scrollingText)
        {
            graphics.drawString(text, titleX, 3, Graphics.TOP | Graphics.LEFT);
            titleX = (short) (titleX + boldFont.stringWidth(text) - 3 <= 0 ? screenWidth - 3 : titleX - 1);
        }
        else
        {
            graphics.drawString(text, screenWidth / 2, yOffset, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(0);
    }

    public final void setHint(String hint)
    {
        this.hint = hint;
    }

    /**
     * Rebuilds the overlay image only when overlayDirty is set, then draws it and a centerIcon
     * marker every call. Overlay size comes from SplashCanvas.screenWidth, while the icon spots
     * come from this class's screenWidth.
     */
    final void paintOverlay(Graphics graphics, PageController menu)
    {
        if (overlayDirty)
        {
            if (overlayImage != null)
            {
                overlayImage = null;
            }
            overlayImage = Image.createImage(SplashCanvas.screenWidth, SplashCanvas.bottomY);
            Graphics overlayGfx = overlayImage.getGraphics();
            // pageState 1, 2 and 3 choose the top image resource; for any other value the new
            // image is drawn as created, all white, as MIDP starts mutable images.
            switch (menu.pageState)
            {
                case 1:
                {
                    drawSoftKeys(overlayGfx, 37, 3, 0);
                    break;
                }
                case 2:
                {
                    drawSoftKeys(overlayGfx, 11, 3, 0);
                    break;
                }
                case 3:
                {
                    drawSoftKeys(overlayGfx, 8, 3, 0);
                    break;
                }
            }
            overlayDirty = false;
        }
        if (overlayImage != null)
        {
            graphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // The marker goes on the right-hand lower slot for menuState 0 and the left-hand one for
        // 1, the same spots drawSoftKeys uses for its two lower images.
        switch (menuState)
        {
            case 0:
            {
                int centerX = (screenWidth / 3) << 1;
                int bottomY = SplashCanvas.bottomY / 2 + 10;
                graphics.drawImage(centerIcon, centerX, bottomY, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 1:
            {
                int leftX = screenWidth / 3;
                int bottomY = SplashCanvas.bottomY / 2 + 10;
                graphics.drawImage(centerIcon, leftX, bottomY, Graphics.TOP | Graphics.HCENTER);
                break;
            }
        }
    }

    /**
     * Draws one frame of a slide between two images, with the next image on the left and the
     * current one on the right, centred in the band below the header and title. The caller calls
     * it each frame until slidingIn is false. headerImage and titleImage must be set, and each
     * step allocates two newly shrunk images.
     */
    public final void paintSlideLeft(Graphics graphics, Image currentImage, Image nextImage)
    {
        graphics.setColor(0);
        int topY = headerImage.getHeight() + titleImage.getHeight();
        // The band is cleared to black before the shrunk images are drawn over it.
        graphics.fillRect(0, topY, getWidth(), transitionHeight);
        // Five steps per slide: each frame shrinks the current image more and the next image less,
        // with factors going 5/2 up to 2/5. Step 5 draws the last pair again and resets to 1, then
        // clears slidingIn so the caller stops driving the slide.
        switch (slideStep)
        {
            case 1:
            {
                slideCurrent = shrinkImage(currentImage, 5);
                slideNext = shrinkImage(nextImage, 2);
                slideStep = 2;
                break;
            }
            case 2:
            {
                slideCurrent = shrinkImage(currentImage, 4);
                slideNext = shrinkImage(nextImage, 3);
                slideStep = 3;
                break;
            }
            case 3:
            {
                slideCurrent = shrinkImage(currentImage, 3);
                slideNext = shrinkImage(nextImage, 4);
                slideStep = 4;
                break;
            }
            case 4:
            {
                slideCurrent = shrinkImage(currentImage, 2);
                slideNext = shrinkImage(nextImage, 5);
                slideStep = 5;
                break;
            }
            case 5:
            {
                slideStep = 1;
                slidingIn = false;
                break;
            }
        }
        // Step 5 has no new images, so this draws the pair kept from step 4.
        if (slideCurrent != null)
        {
            int anchorX = 0;
            int anchorY = headerImage.getHeight() + titleImage.getHeight() + transitionHeight / 2;
            graphics.drawImage(slideNext, anchorX, anchorY, Graphics.VCENTER | Graphics.LEFT);
            anchorX = getWidth();
            anchorY = headerImage.getHeight() + titleImage.getHeight() + transitionHeight / 2;
            graphics.drawImage(slideCurrent, anchorX, anchorY, Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    /**
     * Band height and centring here come from currentImage's height rather than transitionHeight,
     * so the cleared area follows the image size.
     */
    public final void paintSlideRight(Graphics graphics, Image currentImage, Image nextImage)
    {
        graphics.setColor(0);
        int topY = headerImage.getHeight() + titleImage.getHeight();
        graphics.fillRect(0, topY, getWidth(), currentImage.getHeight());
        // Mirror of paintSlideLeft: the factors run the other way, and step 5 clears animating.
        switch (slideStep)
        {
            case 1:
            {
                slideCurrent = shrinkImage(currentImage, 2);
                slideNext = shrinkImage(nextImage, 5);
                slideStep = 2;
                break;
            }
            case 2:
            {
                slideCurrent = shrinkImage(currentImage, 3);
                slideNext = shrinkImage(nextImage, 4);
                slideStep = 3;
                break;
            }
            case 3:
            {
                slideCurrent = shrinkImage(currentImage, 4);
                slideNext = shrinkImage(nextImage, 3);
                slideStep = 4;
                break;
            }
            case 4:
            {
                slideCurrent = shrinkImage(currentImage, 5);
                slideNext = shrinkImage(nextImage, 2);
                slideStep = 5;
                break;
            }
            case 5:
            {
                slideStep = 1;
                animating = false;
                break;
            }
        }
        // As in paintSlideLeft, step 5 draws the pair kept from step 4.
        if (slideCurrent != null)
        {
            int anchorX = 0;
            int anchorY = headerImage.getHeight() + titleImage.getHeight() + currentImage.getHeight() / 2;
            graphics.drawImage(slideNext, anchorX, anchorY, Graphics.VCENTER | Graphics.LEFT);
            anchorX = getWidth();
            anchorY = headerImage.getHeight() + titleImage.getHeight() + currentImage.getHeight() / 2;
            graphics.drawImage(slideCurrent, anchorX, anchorY, Graphics.VCENTER | Graphics.RIGHT);
        }
    }
}
