/*
 * MIDlet that owns the display and the navigation state for the pages. params is the shared table
 * of request parameters; its "next" entry names the page id that doNextForm opens, either directly
 * or from run on a new thread, which then collects garbage. forms holds earlier parameter tables
 * plus page-name markers, while pageIds and iterationVector hold the matching page ids and
 * iteration numbers as strings, and goBackIfError pops these stacks together to rebuild the
 * previous FormScreen. startApp either sets everything up and shows the splash, or on resume
 * restores the screen saved by pauseApp.
 */
package mobi.calrero;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.TitleInfo;
import unnamed.FormScreen;
import unnamed.PageController;
import unnamed.SlideShowCanvas;
import unnamed.RecordScreen;
import unnamed.SplashCanvas;
import unnamed.TextEntryCanvas;

public class MobiViewer extends MIDlet implements Runnable {

    private Display display;

    private Displayable pausedDisplayable;

    /**
     * Back stack of saved parameter tables, which may also hold the "searchDataResults.mobi" and
     * "record.mobi" markers that goBackIfError and removeLastForm pop.
     */
    public Vector forms;

    /**
     * Page ids as strings, kept in step with iterationVector; goBackIfError parses the top entry
     * of each.
     */
    public Vector pageIds;

    public Vector iterationVector;

    private Hashtable params;

    private boolean pending = false;

    public TitleInfo title;

    public TitleInfo getTitle() {
        return title;
    }

    public void setTitle(TitleInfo title) {
        this.title = title;
    }

    public Hashtable getHashtable() {
        return params;
    }

    public void setHashtable(Hashtable parHashtable) {
        params = parHashtable;
    }

    public Display getDisplay() {
        return display;
    }

    public void back() {
    }

    /**
     * True when the text has at least two commas: "a,b,c" leaves "b,c" after the first comma,
     * which still has one, while "a,b" leaves "b"; with no comma indexOf gives -1 and the whole
     * string is searched.
     */
    public boolean isMultiple(String inp) {
        int pos = inp.indexOf(",");
        String find = inp.substring(pos + 1);
        return find.indexOf(",") >= 0;
    }

    public void clearBackForms(){
        if (forms != null) {
		forms.removeAllElements();
        }

    }
    public void setJumpedFlag() {
    }
    public void doNextForm() {
        String thisForm = (String)params.get("next");
        if (thisForm==null) return;
        goToForm(thisForm,false);
    }

    /**
     * Stores the error text for the next screen and goes back one step; nothing else happens when
     * pageIds is empty.
     */
    public void goBackIfError(String errormsg) {
    	   FormScreen form;
           byte backMode;

           TextEntryCanvas.sharedText = errormsg;
           if (pageIds.isEmpty()) {
               return;
           }
           // With no record history, or with the search marker on top of forms, the current page's
           // backMode decides; otherwise mode 4 returns to the record list.
           if (RecordScreen.history == null || RecordScreen.history.size() <= 0 || 
           		forms.lastElement() == "searchDataResults.mobi"){
               backMode = ImageUtils.currentPage.backMode;
           } else {
               backMode = 4;
           }

           // Modes not listed here only leave the error text set.
           switch (backMode) {
           	case 5:
           	case 9:
           	case 8:
           	case 12:  
           	case 1:
           	case 2:
           	case 3:
           	case 13:
               	if (forms.lastElement() == "searchDataResults.mobi"){
               		forms.removeElementAt(forms.size() - 1);
               	}
               	// Restores the previous parameter table and rebuilds its form from the top page id
               	// and iteration, popping all three stacks once so they stay aligned.
               	setHashtable((Hashtable)forms.lastElement());

               	forms.removeElementAt(forms.size() - 1);
               	TextEntryCanvas.sharedText = errormsg;
               
               	
                form = new FormScreen(Byte.parseByte((String)pageIds.lastElement()), Integer.parseInt((String)iterationVector.lastElement()));
                pageIds.removeElementAt(pageIds.size() - 1);
                iterationVector.removeElementAt(iterationVector.size() - 1);
                form.setParams(getHashtable());
                form.show();

                break;
            case 4:
                // Drops the last record history entry and shows the data handler again; with an
                // empty history the same form restore as in the form modes runs.
                if (RecordScreen.history != null && RecordScreen.history.size() > 0) {
                    RecordScreen.history.removeElementAt(RecordScreen.history.size() - 1);
                    display.setCurrent(PageController.dataHandler);
                    TextEntryCanvas.sharedText = errormsg;
                    if (PageController.dataHandler != null) {
                        PageController.dataHandler.refresh();
                    }
                    break;
                }
                if (forms.lastElement() == "searchDataResults.mobi"){
                   forms.removeElementAt(forms.size() - 1);
                }
                setHashtable((Hashtable)forms.lastElement());
                forms.removeElementAt(forms.size() - 1);
                TextEntryCanvas.sharedText = errormsg;
                form = new FormScreen(Byte.parseByte((String)pageIds.lastElement()), Integer.parseInt((String)iterationVector.lastElement()));
                pageIds.removeElementAt(pageIds.size() - 1);
                iterationVector.removeElementAt(iterationVector.size() - 1);
                form.setParams(getHashtable());
                form.show();
                
           }	

    }
    public void removeLastForm() {
    	// Uses equals, so only a "record.mobi" marker on top is removed and anything else stays.
    	if ("record.mobi".equals(forms.lastElement())) {
    		forms.removeElementAt(forms.size() - 1);
		}
  
}
    public void nextFormFromIteration(String thisForm) {
        goToForm(thisForm,true);
    }

    public void nextForm(String thisForm) {
       goToForm(thisForm,true);
   }
    /**
     * Only numeric ids open a page; a value that Byte.parseByte rejects is ignored.
     */
    private void goToForm(String thisForm, boolean back) {
        try {
        	ImageUtils.openPage(Byte.parseByte(thisForm), back, this);
        }catch(NumberFormatException nfe){
        	
        }
    }

    /**
     * Hands the page's URL to the platform; failures are only printed.
     */
    public void updateMidlet(PageController instance) {
        try {
            platformRequest(instance.getUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public Vector getVector() {
        return forms;
    }

    public boolean setIgnoreSplash() {
        return false;
    }

    protected void pauseApp() {
        // Keeping the current screen lets startApp tell a resume from the first start.
        pausedDisplayable = display.getCurrent();
        appInterrupted = true;
        
    }

    public void exitApp() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (Throwable t) {
        }

    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
    public void titles(){
		params.put ("next", "titles.mobi");
		Thread t = new Thread(this);
		t.start(); 
    }
    /**
     * Opens page 1 at once on the calling thread, while loadTitle opens the same page through run
     * on a new thread.
     */
    public void titlesHome(){
    	goToForm(Integer.toString(1), true);
    }
    public void loadTitle() {
	params.put("next", Integer.toString(1));
	Thread t = new Thread(this);
	t.start();
   }
    /**
     * The splash canvas runs on its own thread in mode 3, while loadApp shows one in mode 1
     * without starting a thread.
     */
    public void startLoadingScreen(){
    	 SplashCanvas canvas = new SplashCanvas(this, 3);
    	 display.setCurrent(canvas);
    	 Thread t = new Thread(canvas);
 	    t.start();
    }
   
    
    public void loadApp() {
	display.setCurrent(new SplashCanvas(this, 1));
    }

    protected void startApp() {
        // A null pausedDisplayable means a first start: configuration and icons are loaded, the
        // navigation tables are created and the splash is shown.
        if (pausedDisplayable == null) {
		ImageUtils.initialize();
		ImageUtils.midletName = getAppProperty("MIDlet-Name");
		params = new Hashtable();
		forms = new Vector();
		pageIds = new Vector();
		iterationVector = new Vector();


		display = Display.getDisplay(this);
            loadApp();
        } else {
            // resuming after an interruption
            handleInterrupt = true;
            // Both flags stay set after resuming; this class never clears them.
            resetVariables = true;
            display.setCurrent(pausedDisplayable);
            pausedDisplayable = null;
            appInterrupted = false;
        }
    }
    /**
     * Runs on the thread started by titles or loadTitle: opens the page named by "next", then
     * collects garbage.
     */
    public void run() {
        	doNextForm();
        	ImageUtils.collectGarbage();
        }

	public Vector getBackForm() {
		return forms;
	}

	public static boolean appInterrupted = false;

    public boolean resetVariables = false;

    public boolean handleInterrupt = false;

	public Image getLogoImage() {
		return ImageUtils.logoImage;
	}

	public Image getTitleImage() {
		return ImageUtils.titleImage;
	}

	public void setLogoImage(Image logoImage) {
		ImageUtils.logoImage = logoImage;
	}

	public void setTitleImage(Image titleImage) {
		ImageUtils.titleImage = titleImage;
	}

	public SlideShowCanvas recordItem = null;
	
};
