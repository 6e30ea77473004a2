/*
 * Shared static state and helpers for the viewer: openPage builds the page object for a numeric
 * page id and refreshes it, buildAuthUrl and buildPageUrl add request parameters to the viewer's
 * parameter table and turn it into a query URL, and the image helpers download, cache and cut
 * images. Pages opened here become currentPage, which also receives any download error. The static
 * block loads the sprite sheets and fixed images when the class is first used, and initialize
 * loads the configuration and the navigation icons at start-up.
 */
package mobi.calrero;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ImageCache;
import unnamed.FormScreen;
import unnamed.ConfigStore;
import unnamed.ImageStore;
import unnamed.PageController;
import unnamed.UidGenerator;
import unnamed.RecordScreen;
import unnamed.ResourceLoader;

public final class ImageUtils {
	public static String pendingUrl = "";
	public static byte currentState = 0;
	/**
	 * Eleven slots: initialize fills 0 to 9 with the numbered navigation icons, and slot 10 stays
	 * null.
	 */
	public static Image navIcons[] = new Image[11];
	/**
	 * Page ids as bytes; each field holds the number in its name.
	 */
	public static byte pageTypeZero = 0;
	public static byte pageTypeEleven = 11;
	public static byte pageTypeTwo = 2;
	public static byte pageTypeThree = 3;
	public static byte pageTypeEight = 8;
	public static byte pageTypeFive = 5;

	public static byte pageTypeSix = 6;

	public static byte pageTypeSeven = 7;

	public static byte pageTypeFour = 4;

	public static byte pageTypeNine = 9;

	public static byte pageTypeTen = 10;

	public static byte pageTypeOne = 1;
	
	public static byte pageTypeTwelve = 12;
	
	public static byte pageTypeThirteen = 13;
	
	public static byte pageTypeFourteen = 14;
	
	public static byte pageTypeSixteen = 16;
	
	public static byte pageTypeFifteen = 15;

	/**
	 * Set by openPage; downloadBytes passes its failures to this page, so it must be set before
	 * any download.
	 */
	public static PageController currentPage;
	public static Image logoImage;
	public static Image titleImage;
	
	public static String midletName;

	public static Image[] genreIcons = null;

	public static Image placeholderImage = null;
	
	public static boolean ready = false;

	public static byte defaultDelay = 90;

	/**
	 * Seconds a page fetch may take before the page reports a time-out.
	 */
	public static int connectionTimeout = 20;

	/**
	 * 1 while a request sends data, so the loading screens read "SENDING".
	 */
	public static byte sendingState = 0;

	public static byte selectedGenre = 0;

	/**
	 * The title bar strip, tiled to the screen width by the splash screen.
	 */
	public static Image stripImage;

	public static Image bottomBar = null;

	public static Image inputBox = null;

	/**
	 * Frames of the icon sprite sheet: the menu-bar icons by action code, then the soft keys.
	 */
	public static Image[] icons = null;
	public static byte iconHelp = 1;
	public static byte iconHome = 2;
	public static byte iconExit = 3;
	public static byte iconBookmark = 4;
	public static byte iconDelete = 5;
	public static byte iconEmail = 6;
	public static byte iconSearch = 7;
	public static byte iconBookmarks = 8;
	public static byte iconLeftKey = 9;
	public static byte iconLeftKeyAlt = 10;
	public static byte iconRightKey = 11;
	public static byte iconRightKeyAlt = 12;
	public static byte iconInputLeftKey = 13;
	public static byte iconModeTwoKey = 14;
	public static byte iconModeThreeKey = 15;
	public static byte iconOkKey = 16;

	private static String deviceId = null;

	/**
	 * Ids 1, 2, 3, 5, 8, 9, 12 and 13 get a FormScreen with second argument 0, and ids 4, 6, 7, 10
	 * and 11 get a RecordScreen; the page is then tied to the viewer and refreshed.
	 */
	public static void openPage(byte thisForm, boolean back, MobiViewer mobiViewer) {
		switch (thisForm) {

			case 1 :
			case 2 :
			case 3 :
			case 5 :
			case 8 :
			case 9 :
			case 12 :
			case 13 :
				currentPage = new FormScreen (thisForm, 0);
				break;
			
			case 4 :
			case 6 :
			case 7 :
			case 10 :
			case 11 :
				currentPage = new RecordScreen(thisForm);
				break;
				
		}
		currentPage.setViewer(mobiViewer);
		currentPage.onRefresh();
	}

	// Appends every parameter except "next" to the page URL, escaping a few reserved characters.
	private static String buildUrl(String page, Hashtable paramsHash) {
		String baseLocation = ConfigStore.getString("url");
		String localUrl = baseLocation + '/'+ page;
		// The query always starts with '?', so a table holding only "next" gives just
		// "base/page?".
		String url = localUrl + '?';
		boolean first = true;

		// Hashtable enumeration order is not fixed, so parameter order in the URL may differ
		// between calls; '&' goes before every parameter but the first.
		for (Enumeration e = paramsHash.keys();e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (!key.equals("next")) {
				if (first == false) {
					url += '&';
				} else {
					first = false;
				}
				StringBuffer sentValues = null;
				try {
					sentValues = new StringBuffer((paramsHash.get(key)).toString());
				}catch(ClassCastException cce){
					paramsHash.remove(key);
					continue;
				}
				StringBuffer clean = new StringBuffer ();
				
				// Example: the value "a b#c" becomes "a%20b%23c"; all other characters, including
				// '%' and '=', are copied unchanged.
				for(int i = 0; i < sentValues.length(); i++){
					if(sentValues.charAt(i) == ' '){
						clean.append("%20");
					}else if (sentValues.charAt(i) == '#'){
						clean.append("%23");
					}else if (sentValues.charAt(i) == '&'){
						clean.append("%26");
					}else if (sentValues.charAt(i) == ':'){
						clean.append("%3a");
					}else{
						clean.append(sentValues.charAt(i));
					}
				}
				url += key;
				url += '=';
				url += clean;
				
				
			}
		}
		return url;
	}

	/**
	 * Adds the drm value, carrier product id, a device id and xml=true to the viewer's shared
	 * parameter table, then builds the URL for the given page; the entries stay in the table for
	 * later requests.
	 */
	public static String buildAuthUrl(String thisUrl, MobiViewer mobiViewer) {
		mobiViewer.getHashtable().put("drm", ConfigStore.getString("drmValue"));
		mobiViewer.getHashtable().put("cpid", ConfigStore.getString("carrierproductid"));
		// The device id is kept in deviceId for the session, read once from the "drm" record
		// store, and only generated and stored when the store has none, so it stays the same
		// across runs.
		if (deviceId == null) {
			deviceId = loadDeviceId();
		}
		if (deviceId == null) {
			UidGenerator generator = new UidGenerator();
			// The generated id is the generator output with the current time in milliseconds
			// appended.
			deviceId = generator.generate() + System.currentTimeMillis();
			saveDeviceId(deviceId);
		}
		mobiViewer.getHashtable().put("uid", deviceId);
		mobiViewer.getHashtable().put("xml", "true");
		String titleInfo = ConfigStore.lookup("auto_drm");
		// titleId is the part of the auto_drm entry after its first comma, e.g. "app,42" gives
		// "42"; with no comma indexOf returns -1 and the whole entry is used.
		mobiViewer.getHashtable().put("titleId", titleInfo.substring(titleInfo.indexOf(",") + 1, titleInfo.length()));
		
		// With no title chosen the request carries titleId and locale; once a title is set, both
		// are taken out of the table.
		if (mobiViewer.getTitle() == null) {
            String locale = ConfigStore.getString("locale");
            mobiViewer.getHashtable().put("locale", locale);
        } else {
            mobiViewer.getHashtable().remove("titleId");
            mobiViewer.getHashtable().remove("locale");
        }
		return buildUrl(thisUrl, mobiViewer.getHashtable());
	}

	/**
	 * Adds the same parameters as buildAuthUrl apart from the drm, product and device entries; the
	 * page path comes from PageController.pageNames indexed by pageId.
	 */
	public static String buildPageUrl(byte pageId, MobiViewer mobiViewer) {
		mobiViewer.getHashtable().put("xml", "true");
		String titleInfo = ConfigStore.lookup("auto_drm");
		mobiViewer.getHashtable().put("titleId", titleInfo.substring(titleInfo.indexOf(",") + 1, titleInfo.length()));

		if (mobiViewer.getTitle() == null) {
            String locale = ConfigStore.getString("locale");
            mobiViewer.getHashtable().put("locale", locale);
        } else {
            mobiViewer.getHashtable().remove("titleId");
            mobiViewer.getHashtable().remove("locale");
        }
		return buildUrl(PageController.pageNames[pageId], mobiViewer.getHashtable());
	}

	/**
	 * Asks for collection without waiting, for use between steps of image work.
	 */
	public static void flush() {
		System.gc();
	}

	/**
	 * Drops the remote images, so the next page loads its own.
	 */
	public static void clearCache() {
		ImageCache.clear();
	}

	/**
	 * Asks for collection twice and then sleeps 100 ms to give the collector time; an interrupt
	 * only ends the sleep early.
	 */
	public static void collectGarbage() {
		System.gc();
		Runtime.getRuntime().gc();
		try {
			Thread.sleep(100);
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Returns null on any failure, including a failed download, where the null array makes
	 * data.length throw and the catch turns that into null.
	 */
	public static Image loadImage(String url) {
		Image image;
		try {
			byte[] data = downloadBytes(url);
			image = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			image = null;
		}
		return image;
	}
	
	/**
	 * Reads the whole HTTP response body into an array sized exactly to it, or returns null after
	 * passing the error to currentPage.
	 */
	private static byte[] downloadBytes (String url) {
		HttpConnection connection = null;
		InputStream is = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			is = connection.openInputStream();
			int count = is.available();
			int chunkSize = 1024;
			// available() may be 0, so the extra byte keeps the read length above zero; a read of
			// length 0 would return 0 and the loop would never end.
			byte[] chunkedData = new byte[count + 1]; // initial size hint
			int offset = 0;
			int read = 0;
			while ( (read
					 = is.read(chunkedData, offset, chunkedData.length - offset))
					!= -1) {
				offset += read;
				// A full buffer grows by 1024 bytes: available 0 gives a 1-byte buffer, which
				// becomes 1025 bytes after the first byte arrives.
				if (offset == chunkedData.length) {
					byte[] temp = new byte[chunkedData.length + chunkSize];
					System.arraycopy(chunkedData, 0, temp, 0, offset);
					chunkedData = temp;
				}
			}

			// Callers expect a byte[] sized exactly to the data
			byte[] data = new byte[offset];
			System.arraycopy(chunkedData, 0, data, 0, offset);
			return (data);
		} catch (Exception e) {
			currentPage.handleError(e);
		} finally {
			// Stream and connection are closed whether the read succeeded or failed; errors while
			// closing are ignored.
			try {
				if (is != null) is.close();
				if (connection != null) connection.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * A cached image is returned by name without a request; otherwise the name is appended to the
	 * image_url setting, and the result, which may be null, is cached.
	 */
	public static Image loadRemoteImage(String name) {
		Image image = ImageCache.get(name);
		if (image != null) {
			return image;
		}
		try {
			String localUrl = ConfigStore.getString("image_url") + name;
			image = loadImage(localUrl);
			ImageCache.put(name, image);
		} catch(RuntimeException ioe){
			image = null;
		}
		return image;
	}

	/**
	 * Digits 1 to 9 map to resources 21 to 29 and 0 maps to resource 20; the resource stream is
	 * decoded into an image.
	 */
	private static Image loadNavIcon(int n) throws IOException {
		int id = -1;
		switch (n) {
			case 1 :
				id = 21;
				break;
			case 2 :
				id = 22;
				break;
			case 3 :
				id = 23;
				break;
			case 4 :
				id = 24;
				break;
			case 5 :
				id = 25;
				break;
			case 6 :
				id = 26;
				break;
			case 7 :
				id = 27;
				break;
			case 8 :
				id = 28;
				break;
			case 9 :
				id = 29;
				break;
			case 0 :
				id = 20;
				break;
		}
		InputStream is = ResourceLoader.openStream(id);
		return Image.createImage(is);
	}

	
	 /**
	  * Must run before pages use the configuration or the navigation icons; each step swallows its
	  * own errors, so start-up goes on with whatever loaded.
	  */
	 public static void initialize(){
	     try { 
	    	 
	     ConfigStore.load();
			Thread.sleep(50);
	     } catch(Exception e){
			}
		try { 
				new ImageStore();
			} catch (RecordStoreException re){
			}
			
			try { 
		// Slot i holds icon i + 1 and slot 9 holds icon 0; an IOException stops the loop and
		// leaves the later slots null.
		for (int i = 0; i < 9; i++) {
			navIcons[i] = loadNavIcon(i + 1);
		}
		navIcons[9] = loadNavIcon(0);
			} catch (IOException ie){
			}
		
	 }

	/**
	 * Cuts a horizontal strip into equal frames: frame width is the sheet width divided by frames
	 * with the remainder dropped, and each frame is drawn with the sheet shifted left by i frame
	 * widths, e.g. 170 px and 17 frames give 10 px frames, and frame 3 is drawn at x = -30.
	 */
	public static Image[] splitSprite(Image spriteImage, int frames) {
		int oneFrameSize = spriteImage.getWidth() / frames;
		int imageHeight = spriteImage.getHeight();

		Image[] spriteList = new Image[frames];
		Image currentFrame = null;
		Graphics graphics = null;

		int x = 0;
		int y = 0;

		for (int i=0; i<frames; i++) {
			currentFrame = Image.createImage (oneFrameSize, imageHeight);
			graphics = currentFrame.getGraphics();
			graphics.drawImage(spriteImage, x, y, Graphics.TOP|Graphics.LEFT);
			// createImage(Image) makes an immutable copy of the mutable frame buffer.
			spriteList[i] =
					Image.createImage(currentFrame);
			x -= oneFrameSize;
		}
		return spriteList;
	}
	
	/**
	 * Appends the id as a new record in the "drm" store, creating the store if needed; errors are
	 * ignored, so a failed save means a new id is generated on the next run.
	 */
	private static void saveDeviceId(String uid) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("drm", true);
			rs.addRecord(uid.getBytes(), 0, uid.getBytes().length);
		} catch(Exception e) {
		} finally {
			try {
				if(rs != null) {
					rs.closeRecordStore();
				}
			} catch(RecordStoreException rse) {
			}
		}
	}
	/**
	 * Reads record 1 of the "drm" store as the id; returns null when the store is empty or on any
	 * error, and the store is closed in both cases.
	 */
	private static String loadDeviceId() {
		RecordStore rs = null;
		String uid = null;
		try {
			rs = RecordStore.openRecordStore("drm", true);
			if (rs.getNumRecords() != 0) {
				byte[] data = rs.getRecord(1);
				uid = new String(data);
			} else {
				return null;
			}
		} catch(Exception e) {
		} finally {
			try {
				if(rs != null) {
					rs.closeRecordStore();
				}
			} catch(RecordStoreException rse) {
			}
		}
		return uid;
	}

	public static Image backIcon = null;

	public static Image nextIcon = null;

	static {
		// the genre icons come as one sprite sheet that is cut into frames
		genreIcons = splitSprite(ResourceLoader.loadImage(13),Integer.parseInt(ConfigStore.getString("nogenicons")));
		icons = splitSprite(ResourceLoader.loadImage(4), 17);
		bottomBar = ResourceLoader.loadImage(16);
		inputBox = ResourceLoader.loadImage(18);
		nextIcon = ResourceLoader.loadImage(6);
		backIcon = ResourceLoader.loadImage(1);
	}
}
