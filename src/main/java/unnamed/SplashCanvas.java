/*
 * Full-screen splash that shows a first image, slides a logo in over it, then draws a looping
 * loading animation. The constructor loads images and starts a thread whose run loop waits three
 * seconds, switches to state 2 and repaints nonstop while splashActive holds. paint steps the
 * slide-in through scrollPhase and clears splashActive at the end. A key press after the slide
 * moves to state 3, starts a second run thread that repaints every 20 ms while animating is set,
 * and asks the viewer to load the title.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mobi.calrero.ImageUtils;
import mobi.calrero.MobiViewer;

public final class SplashCanvas extends Canvas implements Runnable {

	public static int bottomY = 0;

	public static int screenWidth = 0;

	private MobiViewer viewer;

	private int state = 0; // 1: first image, 2: logo slide-in, 3: loading animation

	public static boolean animating; // animating loading

	private Image logoImage = null; // logo image

	private Image waveLeft; // left wave item

	private Image waveRight; // right wave item

	private int waveX1; // left wave X location

	private int waveX2 = 0; // right wave X location

	private boolean splashActive = true;

	private Image strip;

	private byte fontHeight = 0;

	private Font font;

	private Image buffer;

	private Graphics bufferGraphics;

	private int scrollPhase = 0;

	private Image firstImage;

	public static boolean showBackground = true;

	private int scrollOffset;

	public SplashCanvas(MobiViewer viewer, int state) {

		setFullScreenMode(true);

		// save variables
		this.viewer = viewer;
		this.state = state;
		
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		if (state == 4)
			splashActive = false;
		screenWidth = getWidth();
		TextEntryCanvas.setScreenWidth(screenWidth);
		if (fontHeight==0)
		fontHeight = (byte)font.getHeight();
		
		// load images
		try {
			logoImage = ResourceLoader.loadImage(35);	
			waveLeft = ResourceLoader.loadImage(30);
			waveRight = ResourceLoader.loadImage(30);
			waveX1 = waveLeft.getWidth();	
			strip = ResourceLoader.loadImage(36);
			// The strip is drawn at every x from 0 to the screen width, filling a screen-wide copy
			// that is shared through ImageUtils.stripImage.
			Image alphaImage = Image.createImage(getWidth(), strip.getHeight());	
			ImageUtils.stripImage = alphaImage;
			Graphics g = alphaImage.getGraphics();	
			for (int i = 0; i < getWidth(); i++)
				g.drawImage(strip, i, 0, Graphics.LEFT | Graphics.TOP);	
			firstImage = ResourceLoader.loadImage(33);			
			new Thread(this).start();
		} catch (Exception e) {
			e.printStackTrace();
		}	
		// The buffer is twice the screen width: the left half is shown and the right half holds
		// the logo that columns are copied from.
		buffer = Image.createImage(getWidth() << 1, getHeight());
		bufferGraphics = buffer.getGraphics();
	}

	public final void run() {
		while (splashActive) {
			try {
				if (state != 2)
					Thread.sleep(3000);
				state = 2;
				repaint();
			} catch (Exception ie) {
			}
		}
		while (animating) {
			try {
				Thread.sleep(20);
				repaint();
			} catch (Exception ie) {
			}
		}
	}

	public final void paint(Graphics g) {
		switch (state) {
		case 1:
			bottomY = getHeight();
			g.drawImage(firstImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			break;
		case 2:
			// slides the logo in from the right half of the buffer,
			// alternating even and odd columns
			switch (scrollPhase) {
			case 0:
				bufferGraphics.drawImage(firstImage, 0, 0, Graphics.LEFT
						| Graphics.TOP);
				bufferGraphics.drawImage(logoImage, getWidth(), 0,
						Graphics.LEFT | Graphics.TOP);
				scrollOffset = -getHeight();
				firstImage = null;
				scrollPhase++;
				break;
			// Even columns move in from above and odd columns from below, meeting as scrollOffset
			// climbs 4 per pair of frames; on a screen 320 high it starts at -320 and reaches 0
			// after 80 rounds, when phase 3 draws the whole logo.
			case 1:
				for (int n = 0; n < getWidth(); n += 2) {
					bufferGraphics.copyArea(getWidth() + n, 0, 1, getHeight(),
							n, scrollOffset, Graphics.TOP | Graphics.LEFT);
				}
				scrollOffset += 4;
				scrollPhase++;
				break;
			case 2:
				for (int n = 1; n < getWidth(); n += 2) {
					bufferGraphics.copyArea(getWidth() + n, 0, 1, getHeight(),
							n, -scrollOffset, Graphics.TOP | Graphics.LEFT);
				}
				scrollPhase = 1;
				if (scrollOffset >= 0) {
					scrollPhase = 3;
				}
				break;
			case 3:
				bufferGraphics.drawImage(logoImage, 0, 0, Graphics.LEFT
						| Graphics.TOP);
				splashActive = false;
				scrollPhase++;
				break;
			}
			g.drawImage(buffer, 0, 0, 0);
			break;
		case 3:
			buffer = null;		
			bottomY = getHeight();
			g.setColor(Integer
					.parseInt(ConfigStore
							.getString("bgr")), Integer
					.parseInt(ConfigStore
							.getString("bgg")), Integer
					.parseInt(ConfigStore
							.getString("bgb")));
			// With showBackground off, the logo reference is dropped and ImageUtils.flush runs
			// only once, since logoImage is then null.
			if (showBackground) {
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(logoImage, 0, 0, Graphics.LEFT
						| Graphics.TOP);
			} else if (logoImage != null) {
				logoImage = null;
				ImageUtils.flush();
			}
			animating = true;
			g.setColor(0xFFFFFF);
			g.drawImage(waveLeft, waveX1, getHeight(),
					Graphics.BOTTOM | Graphics.RIGHT);
			g.drawImage(waveRight, waveX2, getHeight(),
					Graphics.BOTTOM | Graphics.RIGHT);
			// Two copies of the wave, anchored by their right edge, move right one pixel per frame
			// and wrap after one image width, so the band looks continuous.
			waveX1 += 1;
			waveX2 += 1;
			if (waveX1 > waveLeft.getWidth() << 1)
				waveX1 = waveLeft.getWidth();
			if (waveX2 > waveLeft.getWidth())
				waveX2 = 0;
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_SMALL));
			String message;
			switch (ImageUtils.sendingState) {
			case 1:
				message = "S E N D I N G";
				break;
			default:
				message = "L O A D I N G";
			}
			g.drawString(message, this.getWidth() / 2, getHeight(),
					Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	protected final void keyPressed(int keyCode) {
		if (state == 2) {
			// Keys are ignored until scrollPhase reaches 4, after the full logo has been drawn.
			if (scrollPhase != 4) {
				return;
			}
			state = 3;
			animating = true;
			new Thread(this).start();
			viewer.loadTitle();
			repaint();
		}
	}
}
