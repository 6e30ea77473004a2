/*
 * Shows one image on a full-screen canvas with panning and stepwise zoom. The constructor copies
 * the page controller's pending page and form lists, sizes the view above the genre icon and loads
 * four arrow images. On screens that are not small it also builds ten intro frames, and a
 * background thread repaints them every 200 ms until frameIndex reaches 10. paint then draws the
 * image at offsetX/offsetY, arrow strips for any axis that can scroll, and a zoom/back menu. Key
 * codes -7 and -5 zoom in, -6 zooms out or leaves, and game-action keys pan in 4-pixel steps.
 * Leaving puts the copied lists back into the controller before the screen changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mobi.calrero.ImageUtils;

/**
 * Full-screen canvas that displays a single image with scrollable panning and stepwise zoom controlled by
 * the softkeys; a background thread drives the animated intro frames.
 */
public final class ImageScreen extends TextEntryCanvas implements Runnable {

    /**
     * Horizontal span the image scrolls against, so offsetX ranges from scrollLimitX - scaledWidth
     * up to 0. It is tied to the height: it is the full viewWidth when the image fits vertically,
     * otherwise it is reduced by the up arrow's width plus one to leave room for the arrow column.
     */
    private int scrollLimitX;
    private int viewWidth;
    /**
     * Vertical counterpart of scrollLimitX, tied to the width: it is reduced by the left arrow's
     * height plus one when the image is wider than the view.
     */
    private int scrollLimitY;

    private int viewHeight;
    private int imageWidth;

    private int imageHeight;
    /**
     * Left edge of the drawn image, always 0 or negative.
     */
    private int offsetX;

    private int offsetY;

    /**
     * Running total of computeStepY results. It is zeroed when offsetY returns to 0 and set to a
     * fixed value at the bottom limit.
     */
    private int fineOffsetY = 0;

    private int fineOffsetX = 0;
    /**
     * Number of horizontal pan steps taken; fractionalStep uses it to decide which steps get extra
     * pixels.
     */
    private int stepX = 0;
    private int stepY = 0;
    private Image sourceImage;

    private Image arrowLeft;
    private Image arrowRight;
    private Image arrowUp;
    private Image arrowDown;

    /**
     * Controller whose pendingPages/pendingForms vectors paint overwrites with this screen's own
     * menu entries.
     */
    private PageController context = null;
    /**
     * Copies taken at construction; syncItemsToContext writes them back when the screen is left.
     */
    private String[] itemNames;
    private String[] itemValues;
    private SlideShowCanvas returnScreen;

    /**
     * 1 means the menu and softkeys must be rebuilt on the next paint, which resets it to 0.
     */
    private short redrawState = 1;

    /**
     * Image actually drawn; it is the sourceImage object itself at zoom level 1.
     */
    private Image scaledImage;

    private int scaledWidth;
    private int scaledHeight;

    /**
     * Static, so every instance shares it. A zoom-in scales to the source size plus zoomLevel
     * quarters of it and then increments the level; for example, a 160x120 source at level 2
     * becomes 240x180.
     */
    private static int zoomLevel = 1;

    public ImageScreen(Image sourceImage, PageController context, SlideShowCanvas returnScreen) {
        this.redrawState = (short) 1;
        // Writing through this still changes the shared static, so each new screen resets the zoom
        // level for all instances.
        this.zoomLevel = 1;

        this.returnScreen = returnScreen;
        this.stepX = 0;
        this.stepY = 0;
        this.context = context;

        // The lists are copied before paint replaces them. syncItemsToContext later indexes
        // itemValues by itemNames' length, so pendingForms must be at least as long as
        // pendingPages.
        this.itemNames = new String[this.context.pendingPages.size()];
        this.context.pendingPages.copyInto(this.itemNames);
        this.itemValues = new String[this.context.pendingForms.size()];
        this.context.pendingForms.copyInto(this.itemValues);

        this.setFullScreenMode(true);

        this.viewWidth = this.getWidth();
        // The current genre icon's height is kept free at the bottom, and viewHeight is the room
        // left above it within SplashCanvas.bottomY.
        this.dialogState = (byte) ImageUtils.genreIcons[ImageUtils.selectedGenre].getHeight();
        this.viewHeight = SplashCanvas.bottomY - this.dialogState;
        this.sourceImage = sourceImage;

        // paint draws nothing while dirty is true, so these inherited flags are cleared first.
        this.dirty = false;
        this.slidingIn = false;
        this.animating = false;

        // If any arrow fails to load, sourceImage is set to null. Sizing and intro frames are then
        // skipped, scaledImage stays null, and paint shows the missing_image text.
        try {
            this.arrowLeft = ResourceLoader.loadImage(17);
            this.arrowRight = ResourceLoader.loadImage(31);
            this.arrowUp = ResourceLoader.loadImage(38);
            this.arrowDown = ResourceLoader.loadImage(9);
        } catch (Exception e) {
            this.sourceImage = null;
        }

        // The limits are crossed. A wider image gets an arrow strip along the bottom, which
        // shortens the vertical limit; for example, viewHeight 200 with a 15-pixel arrow gives
        // scrollLimitY 184.
        if (this.sourceImage != null) {
            if (this.sourceImage.getWidth() <= this.viewWidth) {
                this.scrollLimitY = this.viewHeight;
            } else {
                this.scrollLimitY = this.viewHeight - this.arrowLeft.getHeight() - 1;
            }

            if (this.sourceImage.getHeight() <= this.viewHeight) {
                this.scrollLimitX = this.viewWidth;
            } else {
                this.scrollLimitX = this.viewWidth - this.arrowUp.getWidth() - 1;
            }

            this.imageWidth = this.sourceImage.getWidth();
            this.imageHeight = this.sourceImage.getHeight();

            this.scaledImage = this.sourceImage;

            this.scaledWidth = this.scaledImage.getWidth();
            this.scaledHeight = this.scaledImage.getHeight();
        }
        this.offsetX = 0;

        this.offsetY = 0;
        // paintStep 0 selects the normal image view; 1 makes paint show only the loading view.
        this.paintStep = 0;
        this.alternateMode = true;

        // Intro frames and their thread exist only when the screen is not small and the image
        // loaded.
        if (!this.smallScreen && this.sourceImage != null) {
            this.frameIndex = 0;
            this.frames = new Image[10];
            this.scaleImage(this.sourceImage, this.sourceImage.getWidth() / 10, this.sourceImage.getHeight() / 10);

            // Intro frames: shrunken copies, the last one scaled to nearly full size.
            for (int frame = 0; frame < 10; ++frame) {
                // The last frame uses (9 - 1) tenths of the size; a 200-pixel-wide image gives a
                // 160-pixel frame.
                if (frame == 9) {
                    this.frames[frame] = this.scaleImage(this.sourceImage, (frame - 1) * this.sourceImage.getWidth() / 10, (frame - 1) * this.sourceImage.getHeight() / 10);
                    break;
                }

                // Frames 0 to 8 pass shrink factors 10 down to 2.
                this.frames[frame] = this.shrinkImage(this.sourceImage, 10 - frame);
            }

            (new Thread(this)).start();
        }
    }

    /**
     * In loading mode only paintLoading runs. Otherwise nothing is drawn while dirty, and intro
     * frames take priority until frameIndex reaches 10.
     */
    protected final void paint(Graphics gr) {
        if (this.paintStep == 1) {
            this.paintLoading(gr);
        } else {
            if (this.dirty) {
                return;
            }
            if (this.frameIndex != -1 && this.frameIndex < 10) {
                this.paintFrame(gr);
                // Painting falls through to the full view only when frameIndex equals 10 after
                // paintFrame. The frame array is released then, before the first full draw.
                if (this.frameIndex != 10) {
                    return;
                }
                this.frames = null;
                ImageUtils.collectGarbage();
            }

            // Only the area above SplashCanvas.bottomY is cleared, so the genre icon region below
            // is left alone.
            gr.setColor(255, 255, 255);
            gr.fillRect(0, 0, this.getWidth(), SplashCanvas.bottomY);
            if (this.scaledImage != null) {
                // Only an axis larger than the view follows the scroll offset; the other axis is
                // centered.
                if (this.scaledImage.getWidth() > this.getWidth() && this.scaledImage.getHeight() > SplashCanvas.bottomY - this.barHeight) {
                    gr.drawImage(this.scaledImage, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
                } else if (this.scaledImage.getWidth() > this.getWidth()) {
                    gr.drawImage(this.scaledImage, this.offsetX, (SplashCanvas.bottomY - this.barHeight) / 2, Graphics.LEFT | Graphics.VCENTER);
                } else if (this.scaledImage.getHeight() > SplashCanvas.bottomY - this.barHeight) {
                    gr.drawImage(this.scaledImage, this.getWidth() / 2, this.offsetY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    gr.drawImage(this.scaledImage, this.getWidth() / 2, (SplashCanvas.bottomY - this.barHeight) / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                gr.setColor(200, 0, 0);
                String message = ConfigStore.getString("missing_image");
                gr.drawString(message, this.getWidth() / 2 - gr.getFont().stringWidth(message) / 2, SplashCanvas.bottomY / 2, 0);
            }

            // The bottom strip appears only when the image is wider than scrollLimitX. The left
            // arrow is hidden at offsetX 0, and the right arrow is hidden at the far limit.
            if (this.scaledImage != null && this.scaledImage.getWidth() > this.scrollLimitX) {
                gr.setColor(16777215);
                gr.fillRect(0, SplashCanvas.bottomY - (this.arrowLeft.getHeight() + this.dialogState), this.getWidth(), this.arrowLeft.getHeight());
                if (this.offsetX != 0) {
                    gr.drawImage(this.arrowLeft, 0, this.viewHeight - this.arrowLeft.getHeight(), Graphics.TOP | Graphics.LEFT);
                }

                // Example: with scrollLimitX 220 and scaledWidth 300, the right arrow disappears
                // once offsetX reaches -80.
                if (this.offsetX != this.scrollLimitX - this.scaledWidth) {
                    gr.drawImage(this.arrowRight, this.viewWidth - this.arrowRight.getWidth() * 3 + 3, this.viewHeight - this.arrowRight.getHeight(), Graphics.TOP | Graphics.LEFT);
                }

                gr.setColor(255, 202, 138);
            }

            // The right-hand column follows the same rules vertically, using offsetY and
            // scrollLimitY - scaledHeight.
            if (this.scaledImage != null && this.scaledImage.getHeight() > this.scrollLimitY) {
                gr.setColor(16777215);
                gr.fillRect(this.getWidth() - this.arrowLeft.getHeight(), 0, this.arrowLeft.getHeight(), SplashCanvas.bottomY);
                if (this.offsetY != 0) {
                    gr.drawImage(this.arrowUp, this.viewWidth - this.arrowUp.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                }

                if (this.offsetY != this.scrollLimitY - this.scaledHeight) {
                    gr.drawImage(this.arrowDown, this.viewWidth - this.arrowDown.getWidth(), this.viewHeight - this.arrowDown.getHeight() * 3 + 3, Graphics.TOP | Graphics.LEFT);
                }

                gr.setColor(255, 202, 138);
            }

            // The controller's lists are replaced by a zoom label and the back label with one form
            // entry "5", then the menu and softkeys are painted. The original lists are restored
            // only by syncItemsToContext.
            if (this.redrawState == 1) {
                this.redrawState = 0;
                this.context.pendingPages.removeAllElements();
                this.context.pendingForms.removeAllElements();
                this.context.pendingPages.addElement(ConfigStore.getString("zoom"));
                this.context.pendingPages.addElement(PageController.backLabel);
                this.context.pendingForms.addElement(Integer.toString(5));
                this.paintMenu(gr, 3, this.context);
                this.paintSoftKeys(gr, 0, this.context);
            }
        }
    }

    /**
     * Runs in two phases. The first repaints every 200 ms while frameIndex is below 10 and returns
     * once it hits 10; it is skipped when frameIndex is already 10 or more. The second repaints
     * every 20 ms while both dirty and paintStep 1 hold, which serves the threads started from
     * keyPressed.
     */
    public final void run() {
        while (this.frameIndex < 10) {
            this.refresh();

            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (this.frameIndex == 10) {
                return;
            }
        }

        while (this.dirty && this.paintStep == 1) {
            this.refresh();

            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Held keys keep panning only on devices that report repeat events. Softkey actions are not
     * repeated.
     */
    protected final void keyRepeated(int key) {
        if (this.hasRepeatEvents()) {
            this.scrollByKey(this.getGameAction(key));
        }

    }

    /**
     * All keys are ignored while dirty. Cases that break out of the switch still reach the panning
     * call at the end; cases that return do not.
     */
    protected final void keyPressed(int key) {
        if (!this.dirty) {
            switch (key) {
                case -7:
                case -5:
                    // While pages are loading, this key starts the repaint thread and passes
                    // action 1 to the controller instead of zooming.
                    if (RecordScreen.loadingPages) {
                        this.markDirty(0);
                        (new Thread(this)).start();
                        this.context.handleAction(1);
                        return;
                    } else {
                        // Zoom in. The source is rescaled for the current level, and the crossed
                        // scroll limits are recomputed from the new size. Offsets are kept. Any
                        // Throwable, including running out of memory, leaves the previous image
                        // and level in place and clears rightSoftActive.
                        try {
                            ImageUtils.collectGarbage();
                            this.scaledImage = this.scaleImage(this.sourceImage, this.sourceImage.getWidth() + this.zoomLevel * this.imageWidth / 4, this.sourceImage.getHeight() + this.zoomLevel * this.imageHeight / 4);
                            if (this.scaledImage != null) {
                                if (this.scaledImage.getWidth() <= this.viewWidth) {
                                    this.scrollLimitY = this.viewHeight;
                                } else {
                                    this.scrollLimitY = this.viewHeight - this.arrowLeft.getHeight() - 1;
                                }

                                if (this.scaledImage.getHeight() <= this.viewHeight) {
                                    this.scrollLimitX = this.viewWidth;
                                } else {
                                    this.scrollLimitX = this.viewWidth - this.arrowUp.getWidth() - 1;
                                }

                                this.scaledWidth = this.scaledImage.getWidth();
                                this.scaledHeight = this.scaledImage.getHeight();
                            }

                            ++this.zoomLevel;
                            // Once zoomed, the -6 key zooms out instead of leaving the screen.
                            this.hasLeftSoftKey = true;
                            this.redrawState = (short) 1;
                        } catch (Throwable e) {
                            this.rightSoftActive = false;
                            this.redrawState = (short) 1;
                        }

                        this.repaint();
                    }
                    break;
                case -6:
                    // The -6 key zooms out while zoomed. Otherwise it returns to the slideshow
                    // when one was given, or else passes action 5 to the controller.
                    if (this.hasLeftSoftKey) {
                        // Zoom-out goes straight back to the unscaled image and zoom level 1, with
                        // its own size, scroll limits and offsets.
                        this.zoomLevel = 0;
                        this.rightSoftActive = true;
                        if (this.zoomLevel == 0) {
                            this.zoomLevel = 1;
                            this.hasLeftSoftKey = false;
                            this.scaledImage = this.sourceImage;
                            this.scaledWidth = this.imageWidth;
                            this.scaledHeight = this.imageHeight;
                            this.scrollLimitY = this.imageWidth <= this.viewWidth ? this.viewHeight : this.viewHeight - this.arrowLeft.getHeight() - 1;
                            this.scrollLimitX = this.imageHeight <= this.viewHeight ? this.viewWidth : this.viewWidth - this.arrowUp.getWidth() - 1;
                            // The pan counters are cleared along with the offsets, so fine offsets
                            // and step parity start over from the top-left.
                            this.offsetX = this.offsetY = this.stepX = this.stepY = this.fineOffsetX = this.fineOffsetY = 0;
                            this.redrawState = (short) 1;
                            this.repaint();
                            return;
                        }

                        try {
                            this.scaledImage = this.scaleImage(this.sourceImage, this.sourceImage.getWidth() + this.zoomLevel * this.imageWidth / 4, this.sourceImage.getHeight() + this.zoomLevel * this.imageHeight / 4);
                            this.redrawState = (short) 1;
                            this.repaint();
                            return;
                        } catch (Throwable e) {
                            this.redrawState = (short) 1;
                            return;
                        }
                    } else if (this.returnScreen != null) {
                        // The controller's original lists are restored before the slideshow is
                        // shown. The slideshow's highlight, selection mode and scroll state are
                        // then reset, with cursorY starting at its title image's height, before
                        // prepare.
                        this.syncItemsToContext();
                        this.context.viewer.getDisplay().setCurrent(this.returnScreen);
                        SlideShowCanvas slideShow = this.returnScreen;
                        slideShow.highlight = true;
                        slideShow.cursorY = (short) slideShow.titleImage.getHeight();
                        slideShow.setSelectionMode(1);
                        slideShow.scrollStep = 0;
                        slideShow.painted = false;
                        slideShow.prepare();
                    } else {
                        // With no return screen, the repaint thread starts, the controller's busy
                        // state is reset, and action 5 is passed on.
                        this.markDirty(0);
                        (new Thread(this)).start();
                        this.context.resetBusy(false);
                        this.context.handleAction(5);
                    }
                    break;
            }

            this.scrollByKey(this.getGameAction(key));
        }
    }

    /**
     * Pans 4 pixels per call and clamps offsets to the range from limit minus scaled size up to 0.
     * Each real move counts a step and adjusts the fine offset by computeStepX or computeStepY.
     * Only a move sets redrawState and repaints. Example: offsetX -2 moved LEFT becomes 2, is
     * clamped to 0, and fineOffsetX is reset.
     */
    private void scrollByKey(int action) {
        boolean changed = false;
        switch (action) {
            case 0:
            case 3:
            case 4:
            default:
                break;
            case UP:
                if (this.offsetY < 0) {
                    this.offsetY += 4;
                    if (this.offsetY > 0) {
                        this.offsetY = 0;
                    }

                    --this.stepY;
                    this.fineOffsetY -= this.computeStepY();
                    if (this.offsetY == 0) {
                        this.fineOffsetY = 0;
                    }

                    changed = true;
                }
                break;
            case LEFT:
                if (this.offsetX < 0) {
                    this.offsetX += 4;
                    if (this.offsetX > 0) {
                        this.offsetX = 0;
                    }

                    --this.stepX;
                    this.fineOffsetX -= this.computeStepX();
                    if (this.offsetX == 0) {
                        this.fineOffsetX = 0;
                    }

                    changed = true;
                }
                break;
            case RIGHT:
                if (this.offsetX > this.scrollLimitX - this.scaledWidth) {
                    this.offsetX -= 4;
                    if (this.offsetX < this.scrollLimitX - this.scaledWidth) {
                        this.offsetX = this.scrollLimitX - this.scaledWidth;
                    }

                    ++this.stepX;
                    this.fineOffsetX += this.computeStepX();
                    if (this.offsetX == this.scrollLimitX - this.scaledWidth) {
                        // At the right limit the fine offset is fixed. For example, viewWidth 240
                        // with 10-pixel arrows gives 240 - 40 - 200/2 = 100.
                        this.fineOffsetX = this.viewWidth - (this.arrowLeft.getWidth() << 2) - (this.viewWidth - (this.arrowRight.getWidth() << 2)) / 2;
                    }

                    changed = true;
                }
                break;
            case DOWN:
                if (this.offsetY > this.scrollLimitY - this.scaledHeight) {
                    this.offsetY -= 4;
                    if (this.offsetY < this.scrollLimitY - this.scaledHeight) {
                        this.offsetY = this.scrollLimitY - this.scaledHeight;
                    }

                    ++this.stepY;
                    this.fineOffsetY += this.computeStepY();
                    if (this.offsetY == this.scrollLimitY - this.scaledHeight) {
                        // Same as the right limit, using heights: viewHeight 200 with 10-pixel
                        // arrows gives 200 - 40 - 80 = 80.
                        this.fineOffsetY = this.viewHeight - (this.arrowDown.getHeight() << 2) - (this.viewHeight - (this.arrowDown.getHeight() << 2)) / 2;
                    }

                    changed = true;
                }
                break;
        }

        if (changed) {
            this.redrawState = (short) 1;
            this.repaint();
        }

    }

    /**
     * Spreads a track length over the ceil(overflow / 4) steps needed to cross the overflow,
     * adding fractionalStep's share when the remainder exceeds 3. Example: scaledHeight 300 and
     * scrollLimitY 184 give 29 steps; viewHeight 200 with 10-pixel arrows gives track 70, so 70 /
     * 29 = 2 plus extras. If overflow were not positive, steps would be 0 and the division would
     * throw.
     */
    private int computeStepY() {
        int overflow = this.scaledHeight - this.scrollLimitY;
        int steps = overflow / 4 + (overflow % 4 > 0 ? 1 : 0);
        int track = this.viewHeight - this.arrowUp.getHeight() * 5 - (this.viewHeight - (this.arrowDown.getHeight() << 2)) / 2;
        return track / steps + (track % steps > 3 ? fractionalStep(steps, track, this.stepY) : 0);
    }

    /**
     * Horizontal counterpart of computeStepY, using widths, the left arrow and stepX.
     */
    private int computeStepX() {
        int overflow = this.scaledWidth - this.scrollLimitX;
        int steps = overflow / 4 + (overflow % 4 > 0 ? 1 : 0);
        int track = this.viewWidth - this.arrowLeft.getWidth() * 5 - (this.viewWidth - (this.arrowLeft.getWidth() << 2)) / 2;
        return track / steps + (track % steps > 3 ? fractionalStep(steps, track, this.stepX) : 0);
    }

    /**
     * Shares out remainder % divisor over up to four rounds, stopping once the leftover is 1 or
     * less. Each round halves the divisor and takes the leftover's share: round 0 pays on even
     * steps, round 1 on multiples of 4, round 2 on multiples of 8, round 3 on multiples of 16.
     * Example with 29 and 70: step 4 gets 1, step 8 gets 2, step 16 gets 4.
     */
    private static int fractionalStep(int divisor, int remainder, int stepCount) {
        int result = 0;
        int shift = divisor;
        int i = remainder;
        int parity = 0;

        for (; parity <= 3; ++parity) {
            if ((i %= shift) <= 1) {
                break;
            }

            int part;
            if ((part = i / (shift /= 2)) > 0) {
                if (parity == 0 && stepCount % 2 == 0) {
                    result += part;
                }

                if (parity == 1 && stepCount % 4 == 0) {
                    result += part;
                }

                if (parity == 2 && stepCount % 8 == 0) {
                    result += part;
                }

                if (parity == 3 && stepCount % 16 == 0) {
                    result += part;
                }
            }

            i %= shift;
        }

        return result;
    }

    /**
     * Clears the controller's lists and refills them pairwise from the copies made at
     * construction.
     */
    private void syncItemsToContext() {
        this.context.pendingPages.removeAllElements();
        this.context.pendingForms.removeAllElements();

        for (int i = 0; i < this.itemNames.length; ++i) {
            this.context.pendingPages.addElement(this.itemNames[i]);
            this.context.pendingForms.addElement(this.itemValues[i]);
        }
    }

}
