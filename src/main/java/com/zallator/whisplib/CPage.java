/*
 * Holds one page of elements and turns it into Android views, while a background thread feeds
 * notification files into the page's inputs. ReadObject parses each '*'-separated record, builds a
 * CLabel, CGEdit, CGBitmap or CGLoad and appends it to TabObject through AddObject; a PAGE record
 * sets the page background and timer instead, and a style text pad sets the border, colour and
 * mode fields through LoadProcessInstr. Once PageLoaded or sortObjects has ordered the table,
 * BuildPage walks it with buildTreeView, nesting elements under LOAD containers by priority range
 * and marking each one so it is built only once. The polling thread reads the subscribed
 * notification files, LoadNotificationFile writes their entries into handler inputs, and
 * UpdateViews posts the changed labels and pictures to whisp.handler. init_tables must get a
 * positive size before AddObject stores anything, and DeleteAllObject resets the table, style
 * state, key mapping and notifications between pages.
 */
package com.zallator.whisplib;

import android.app.usage.UsageEvents;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CPage {
    /**
     * Size of tts_elem; buildTTSString scans every one of these slots.
     */
    private static final int MAX_TTS_STRINGS = 128;
    public static final int HIGH_QUALITY_DRAW = 1;
    public static final int LOW_QUALITY_DRAW = 0;
    /**
     * Color.rgb always sets the alpha byte to 0xFF, so RGB000 is 0xFF000000 and RGB255 is
     * 0xFFFFFFFF, unlike BLACK and WHITE below, whose alpha byte is 0.
     */
    public final int RGB000 = RGB(0,0,0); // Black
    public final int RGB255 = RGB(255,255,255); // White
    public static final String EXTRA_FOCUS_SIZE = "FocusSize";
    public static final String PDF_ARCHIVE_EXTENSION = ".aprint";
    public static final String PDF_SRX_NAME = "pdf.print";
    public static final String NOTIF_UPDATE = "Notification";
    public static final String NOTIF_UPDATES = "Notifications";
    public static final String NOTIF_SOURCE = "Creator";
    public static final String NOTIF_ID = "Id";
    public static final String NOTIF_TYPE = "Type";
    public static final String NOTIF_VISIBLE = "Visible";
    public static final String NOTIF_ACTION = "Action";
    public static final String NOTIF_WIDTH = "Width";
    public static final String NOTIF_HEIGHT = "Height";
    public static final String NOTIF_FRCOLOR = "ForeColor";
    public static final String NOTIF_BKCOLOR = "BackColor";
    public static final String NOTIF_DATE = "LastUpdate";
    public static final String NOTIF_PARAM1 = "SenderId";
    public static final String NOTIF_PARAM2 = "Parameter";
    /**
     * Element type codes. GetObjectNum maps record names to them and GetObjectName maps them back;
     * only PAGE, LABEL_TXT, TEXT_PAD, PICTURE and LOAD are acted on by ReadObject and
     * buildTreeView.
     */
    public static final int BNT_TXT = 2;
    public static final int LABEL_TXT = 3;
    public static final int TEXT_PAD = 4;
    public static final int LISTBOX = 5;
    public static final int PICTURE = 6;
    public static final int BNT_ICN = 7;
    public static final int FFILE = 8;
    public static final int PLAY = 9;
    public static final int LOAD = 10;
    /**
     * Number of filled slots at the start of TabObject; every loop over elements stops here.
     */
    public int CptObj;
    /**
     * Set by BuildPage and cleared by DeleteAllObject; the polling thread and UpdateViews check it
     * repeatedly, because the page can be cleared while they run.
     */
    public boolean Page_Loaded = false;
    /**
     * One slot per key index returned by MapKeyIndex, holding the key code or -1 when unmapped.
     * The size constant is declared below, but as a compile-time constant it can already be used
     * here.
     */
    int[] KeyMapping = new int[NB_KEYMAPPING_ENTRIES];
    public static final int NB_KEYMAPPING_ENTRIES = 16;
    /**
     * As Android colour ints these have an alpha byte of 0; the constructor uses WHITE as the
     * initial background.
     */
    public static final int WHITE = 0xFFFFFF;
    public static final int BLACK = 0x000000;
    public static final int OPAQUE = 0;
    public static final int TRANSPARENT = 1;
    public static final int DOC_OPEN = 256;
    /**
     * CDR is reset to SERVICE, which has the same value as CDR_DEFAULT; PAGE is also the type code
     * of the page record and the value GetType returns.
     */
    public static final int SERVICE = 0;
    public static final int PAGE = 1;
    public static final String NOTIFDATAEXT = ".xml";
    public static final String NOTIFEXT = ".notif";
    public static final String NOTIFDIRECTORY = "NOTIFICATIONS";
    // border style
    public static final int THINBORDERSIZE = 2;
    public static final int THICKBORDERSIZE = 5;
    public static final int THINBORDERCOLOR = RGB(220,220,220);
    public static final int THICKBORDERCOLOR = RGB(220,220,220);

    /**
     * Static, so one value is shared by every CPage instance.
     */
    public static int thinBorderSize = THINBORDERSIZE;
    public static int thickBorderSize = THICKBORDERSIZE;
    public static int thickColorBorder = THICKBORDERCOLOR;
    public static int thinColorBorder = THINBORDERCOLOR;

    // bouton style
    public static final int BOXOFFSETX = 3;
    public static final int BOXOFFSETY = 3;
    public static int boxOffsetX = BOXOFFSETX;
    public static int boxOffsetY = BOXOFFSETY;

    public static final String MDE_LABEL = "MDE";
    public static final String MDE_OPAQ_LABEL = "Opaq";
    public static final String MDE_TRSPT_LABEL = "Transparent";
    public static final String CDR_LABEL = "CDR";
    public static final String CDR_ROUNDED_LABEL = "Rounded";
    public static final String CDR_3D_LABEL = "3d";
    public static final String BCR_LABEL = "BCR";
    public static final String FCR_LABEL = "FCR";
    public static final String SFCR_LABEL = "SFCR";
    public static final String SCDR_LABEL = "SCDR";

    public static final int MDE_OPAQ = 0;
    public static final int MDE_TRSPT = 1;
    public static final int CDR_DEFAULT = 0;
    public static final int CDR_ROUNDED = 1;
    public static final int CDR_3D = 2;
    /**
     * BuildPage passes this as the range from priority 0, so the top-level pass accepts elements
     * up to priority 100.
     */
    public static final int MAXPRIORITY = 100;
    public static final int EXTRA_SIZE_FOCUS = 6;
    public static final int MAX_TIMER_PAGE_ENTRIES = 15;
    final public static int TIMER_STEP = 150;
    /**
     * Largest size init_tables accepts for TabObject.
     */
    public static final int MAX_OBJECT_PAGE = 400000;


    final public static Integer NOTIFBODYSIZE = 2048;
    /**
     * The arrays hold five names, but AddNotificationSource stops at MAX_NOTIFICATIONS - 1, so at
     * most four sources are registered.
     */
    final public static Integer MAX_NOTIFICATIONS = 5;
    /**
     * threadNotif sleeps NOTIF_TIMEOUT * 5 = 1000 ms between polls.
     */
    final public static Integer NOTIF_TIMEOUT = 200;
    /**
     * Capacity of TabObject; AddObject drops elements once CptObj reaches it.
     */
    int nb_max_objects_page; // maximum number of objects per page

    boolean LoadScrollbar;
    boolean LoadButton;
    boolean LoadMarker;
    boolean LinkColor;
    int LFCR;
    boolean SearchColor;
    boolean LinkUnderline;
    String tts= "";
    String[] tts_elem;
    boolean sorted = false;
    String notificationDirectory;
    int notifEntries;

    /**
     * The polling loop runs only while this field references the running thread; clearing or
     * replacing it from another thread ends the loop, and volatile makes that write visible to the
     * loop.
     */
    volatile Thread notifThread;
    long total_timeDuration;
    long timeDuration = 0;
    boolean init = true;
    public int HEIGHT;
    public int WIDTH;
    boolean flag_refresh = false;
    /**
     * Only the first CptObj entries are used. It stays null until init_tables is called with a
     * positive size.
     */
    CElement[] TabObject = null;

    VrmlView vrmlview = null;

    CRect Rectangle;
    int hstatusBar = 0;
    private int BkColor;
    private int IdPag;
    private int IdObj;
    String VersionPag;
    CTimer PtTimer;
    private int right;
    private int bottom;
    int Height;
    public int CDR;
    boolean ProcessInstr;
    int FCR;
    boolean IsFCR;
    int BCR;
    boolean IsBCR;
    int SFCR;
    int SBCR;
    Rect StatusBar;
    public int MDE;
    boolean IsMDE;
    int XX;
    int YY;

    protected int index_init_sensible;
    String[] notifFilename;
    String[] notifSubscribeName;
    /**
     * Highest priority among elements added with code_retour true; reset by DeleteAllObject.
     */
    private int max_prio;
    int nb_KeyMapping_entries;
    int Width;
    Action ActionASR;
    /**
     * Input index of the speech text pad, or -1 when the page has none, in which case ActionASR
     * returns null.
     */
    private int idInputASR = -1;

    /**
     * Redraw request flag: set by askForRedraw, read by hasPageredrawn, cleared by
     * redrawnPageDone.
     */
    boolean askforredraw;
    UsageEvents.Event notifEvent;

    CRect RectScreen;


    /**
     * The background colour argument is replaced by WHITE just below. The polling thread starts
     * here, even before any page is loaded, and ends when clearNotifications drops it.
     */
    public CPage(int bkColor) {
        Rectangle = new CRect(0, 0, 0, 0);

        this.HEIGHT = CHandler.SM_CYSCREEN;
        this.WIDTH = CHandler.SM_CXSCREEN;
        BkColor = bkColor;
        CptObj = 0;
        IdPag = 0;
        IdObj = 0;
        VersionPag = "VERSION210";
        // A size of 0 makes init_tables return false and leaves TabObject null with capacity 0, so
        // AddObject stores nothing until init_tables is called again with a positive count.
        init_tables(0);
        SetBkColor(WHITE);
        PtTimer = new CTimer();
        bottom = 0;
        right = 0;
        CptObj = 0;
        Page_Loaded = false;
        CDR = SERVICE;
        ProcessInstr = false;
        IsFCR = false;
        IsBCR = false;
        IsMDE = false;
        LinkUnderline = true;
        RectScreen = new CRect();
        max_prio = 0;
        // -1 marks a key slot as unmapped.
        for(int i=0; i< NB_KEYMAPPING_ENTRIES; i++)
            KeyMapping[i] = -1;
        nb_KeyMapping_entries = 0;
        // Status bar height from the platform dimension resource, or 0 when it is missing;
        // BuildPage and ResizeScreen subtract it from HEIGHT to get the usable height.
        int resourceId = whisp.activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            hstatusBar =  whisp.activity.getResources().getDimensionPixelSize(resourceId);
        }
        else
        {
            hstatusBar =  0;
        }
        // Every slot starts as "" so buildTTSString can call length() on each one without a null
        // check.
        tts_elem = new String[MAX_TTS_STRINGS];
        Arrays.fill(tts_elem, "");
        notifFilename = new String[MAX_NOTIFICATIONS];
        notifSubscribeName = new String[MAX_NOTIFICATIONS];

        // notifThread is assigned before start(), so the identity check in threadNotif already
        // holds when run() begins.
        notifThread = new Thread() {
            public void run() {
                threadNotif();
            }
        };
        notifThread.start();
    }

    public CHandler GetHandler() {
        return CHandler.PtHandler;
    }

    /**
     * Accepts only sizes from 1 to MAX_OBJECT_PAGE: 0 or 400001 return false and change nothing.
     * On success the old array and its elements are dropped and CptObj restarts at 0.
     */
    boolean init_tables(int nb_max_objects_page) {
        if(nb_max_objects_page <= 0)
            return false;
        if(nb_max_objects_page <= MAX_OBJECT_PAGE) {
            TabObject = new CElement[nb_max_objects_page];
            this.nb_max_objects_page = nb_max_objects_page;
            CptObj = 0;
            return true;
        }
        return false;
    }

    /**
     * Leaves the page with no table and capacity 0; init_tables must run again before elements can
     * be added.
     */
    void clear_tables()  {
        TabObject = null;
        nb_max_objects_page = 0;
        CptObj = 0;
    }

    /**
     * Sorts only the filled range 0..CptObj-1 in place, using ElementComparator.
     */
    public void PageLoaded()
    {
        Arrays.sort(TabObject, 0, CptObj, new ElementComparator());
    }

    /**
     * Renders the view into an ARGB_8888 bitmap of its current size: the background drawable
     * first, or plain white when there is none, then the view itself. The view must already be
     * laid out, since Bitmap.createBitmap rejects a width or height of 0.
     */
    Bitmap makeViewBackground(View view)
    {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return  bitmap;
    }
    void BuildPage(final Context context, RelativeLayout layout) {
        // An empty page creates no views and leaves Page_Loaded unchanged.
        if(CptObj == 0)
            return;

        // Elements are built once: a page already built (a refresh, or a second load message for
        // the same elements) is only redrawn.
        if(TabObject[0] != null && TabObject[0].Marker != 0) {
            layout.invalidate();
            return;
        }
        // Old views and registered actions are cleared before the elements are built again.
        layout.setFocusable(false);
        layout.removeAllViews();
        InterfaceIOActions.ResetListActions();
        long freesize = CHandler.getFreeMemorySize();
        // Asks for a garbage collection when free memory is below 33 MiB (34,603,008 bytes) or the
        // page has more than 1000 elements.
        if(freesize < (long)33*1024*1024 || CptObj>1000 )
        {
            System.out.println("Purge free memory " + freesize);
            System.gc();
        }

        layout.setBackgroundColor(BkColor);
        final VLoad vloadscreen;

        // Full-page root container, WIDTH wide and HEIGHT - hstatusBar high, with z -200 so it
        // stays behind the element views.
        vloadscreen = new VLoad(context, 0, 0, WIDTH, HEIGHT - hstatusBar, 0, false, BkColor );
        vloadscreen.setZ(-200);
        if(whisp.simulator)
            layout.setOnTouchListener(null);
        layout.addView(vloadscreen);
        // Every layout change of the root posts a message with what = -1 to whisp.handler.
        vloadscreen.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Message message = new Message();
                message.what = -1;
                whisp.handler.sendMessage(message);
            }
        });
        // The top pass starts at index 0 with priorities 0..MAXPRIORITY and no offset; the index
        // it returns is not used.
        buildTreeView(context, layout, vloadscreen, 0,0, MAXPRIORITY, 0, 0,false, BkColor);

        Page_Loaded = true;
    }

    /**
     * Builds consecutive elements from index nbobjettree into vLoadparent and returns the index
     * where it stopped: the first null element, the first with priority above priorityparent +
     * range, the first already marked, or CptObj. A LOAD recurses for the elements that follow it,
     * so children must come right after their LOAD. Example: a LOAD at index 3 with priority 10
     * and range 5 takes indexes 4, 5, ... as children until one has priority above 15.
     */
    public int buildTreeView(final Context context, RelativeLayout layout, VLoad vLoadparent, int nbobjettree, int priorityparent, int range, int parentleft, int parenttop, boolean filloffset, int BkCOlor)
    {
        CElement CurElem = null;
        VLoad vLoadChild = null;

        int maxpriority = priorityparent + range;
        // Offset of the parent container passed to each BuildView; it is reset to 0 after a LOAD
        // has been handled.
        int diffPCodex = parentleft, diffPCodey = parenttop;
        while (nbobjettree < CptObj) {
            CurElem = TabObject[nbobjettree];
            if(CurElem == null || CurElem.Priority > maxpriority || CurElem.Marker != 0)
            {
                // end of the group, or element already handled
                System.out.println("buildTreeView nbobjet " + nbobjettree);
                return nbobjettree;
            }
            // Marked before building, so a recursive pass or a later BuildPage call treats this
            // element as done.
            CurElem.Marker = 1; // handled

            switch (CurElem.GetType()) {
                case PAGE:
                    layout.setBackgroundColor(BkColor);
                    nbobjettree++;
                    break;
                case LABEL_TXT:
                    CLabel lab = (CLabel) CurElem;
                    // Labels bound to a text pad refresh their content from the input before their
                    // view is built.
                    if (lab.textpad) {
                        lab.UpdateContent();
                    }
                    lab.BuildView(context, vLoadparent, nbobjettree, diffPCodex, diffPCodey);
                    nbobjettree++;
                    break;
                case TEXT_PAD:
                    CGEdit gedit = (CGEdit) CurElem;
                    gedit.BuildView(context, vLoadparent, nbobjettree, diffPCodex, diffPCodey);
                    nbobjettree++;
                    break;
                case PICTURE:
                    CGBitmap loadobj = (CGBitmap) CurElem;

                    // 3D pictures become a VrmlView over the element's bounds, given the handler
                    // input text for textPadIndex and, when present, the action type and
                    // parameters (0, 0 and "" otherwise).
                    if (loadobj.file3D)
                    {
                        File file3d = new File(whisp.Directory + loadobj.FileName);
                        String path = GetHandler().GetInput(loadobj.textPadIndex);
                        if(loadobj.PtAction !=null)
                            vrmlview = new VrmlView(context, vLoadparent.relativelayout,  loadobj.Bounds.left, loadobj.Bounds.top, loadobj.Bounds.right - loadobj.Bounds.left, loadobj.Bounds.bottom - loadobj.Bounds.top, 0, loadobj.FileName, loadobj.textPadIndex, path, loadobj.PtAction.GetTypeAction(), loadobj.PtAction.GetParameter1(), loadobj.PtAction.GetParameter2());
                        else
                            vrmlview = new VrmlView(context, vLoadparent.relativelayout,  loadobj.Bounds.left, loadobj.Bounds.top, loadobj.Bounds.right - loadobj.Bounds.left, loadobj.Bounds.bottom - loadobj.Bounds.top, 0, loadobj.FileName, loadobj.textPadIndex, path, 0, 0, "");
                    }
                    else
                    {
                        // Only multi-file text pad pictures refresh their content before building.
                        if (loadobj.textpad) {
                            if(loadobj.typeTextPad == CGEdit.TYPE_MULTI_FILES)
                                loadobj.UpdateContent();
                        }
                        loadobj.BuildView(context, vLoadparent, nbobjettree, diffPCodex, diffPCodey);
                    }
                    nbobjettree++;
                    break;
                case LOAD:
                    CGLoad loadelement = (CGLoad) CurElem;
                    // Index of the first element that could belong to this LOAD.
                    int i = nbobjettree + 1;

                    // A file LOAD opens its file in an external app and builds no children; moving
                    // to i lets the elements after it be built at the current level.
                    if(loadelement.hasFile)
                    {
                        File file1 = new File(whisp.Directory + loadelement.FileName);

                        // Content Uri from the app's FileProvider authority, so the viewer app can
                        // be granted read access to a private file.
                        Uri path = FileProvider.getUriForFile(context, "eDocBrowser.mro.fileprovider", file1);

                        if (file1.exists())
                        {
                            // Only names splitting into exactly two parts on '.' are opened:
                            // "report.pdf" gives ["report", "pdf"], while "a.b.pdf" gives three
                            // parts and nothing is launched.
                            String[] array = loadelement.GetFileName().split("\\.");
                            if(array.length == 2)
                            {
                                if (array[1].equals("pdf")) {
                                    // FLAG_GRANT_READ_URI_PERMISSION lets the chosen viewer read
                                    // the content Uri. The chooser needs FLAG_ACTIVITY_NEW_TASK
                                    // because the context may not be an activity. Failures such as
                                    // no matching app are only printed.
                                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                                    pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    pdfIntent.setDataAndType(path,"application/pdf");
                                    Intent intent = Intent.createChooser(pdfIntent, "Open With");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    try {
                                        context.startActivity(intent);
                                    }
                                    catch (Exception e) {
                                        System.out.println(e.getMessage());
                                    }
                                }
                                if (array[1].equals("docx"))
                                {

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // ".docx" is sent with the same "application/msword" type as
                                    // ".doc", and ".xlsx" below uses the same type as ".xls".
                                    intent.setDataAndType(path, "application/msword");
                                    Intent target = Intent.createChooser(intent, "Open With");
                                    target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    try {
                                        context.startActivity(target);
                                    } catch (Exception e) {
                                        System.out.println(e.getMessage());
                                    }

                                }
                                if (array[1].equals("csv"))
                                {

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setDataAndType(path, "text/csv");
                                    Intent target = Intent.createChooser(intent, "Open With");
                                    target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    try {
                                        context.startActivity(target);
                                    } catch (Exception e) {
                                        System.out.println(e.getMessage());
                                    }

                                }
                                if (array[1].equals("xls"))
                                {

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setDataAndType(path, "application/vnd.ms-excel");
                                    Intent target = Intent.createChooser(intent, "Open With");
                                    target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    try {
                                        context.startActivity(target);
                                    } catch (Exception e) {
                                        System.out.println(e.getMessage());
                                    }

                                }
                                if (array[1].equals("xlsx"))
                                {

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setDataAndType(path, "application/vnd.ms-excel");
                                    Intent target = Intent.createChooser(intent, "Open With");
                                    target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    try {
                                        context.startActivity(target);
                                    } catch (Exception e) {
                                        System.out.println(e.getMessage());
                                    }

                                }
                                if (array[1].equals("doc"))
                                {

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setDataAndType(path, "application/msword");
                                    Intent target = Intent.createChooser(intent, "Open With");
                                    target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    try {
                                        context.startActivity(target);
                                    } catch (Exception e) {
                                        System.out.println(e.getMessage());
                                    }

                                }
                                if (array[1].equals("aprint")) {
                                }
                                if (array[1].equals("vrml")) {
                                }
                                if (array[1].equals("vrmx")) {
                                }

                            }
                            else
                            {
                                View statusBack = new VRectangle(context, loadelement.Bounds.left,loadelement.Bounds.top, loadelement.Bounds.getWidth(), loadelement.Bounds.getHeight(),Color.GRAY);
                            }

                        }
                        else
                        {

                            View statusBack = new VRectangle(context, loadelement.Bounds.left,loadelement.Bounds.top, loadelement.Bounds.getWidth(), loadelement.Bounds.getHeight(),Color.GRAY);
                        }
                        nbobjettree = i;
                    }
                    else
                    {
                        // A LOAD at the end of the table, or with priority 0, has no children and
                        // is skipped.
                        if(i >= CptObj || loadelement.Priority == 0)
                        {
                            nbobjettree = i;
                            break;
                        }

                        // When the next element lies above this LOAD's priority window, the LOAD
                        // is empty and is skipped.
                        if(TabObject[i].Priority > loadelement.Priority + loadelement.range)
                        {
                            nbobjettree = i;
                            break;
                        }

                        // A container LOAD gets its own VLoad. Its children are built into it
                        // recursively with the window Priority + range and the LOAD's top-left
                        // corner as offset, and the index returned continues this loop.
                        if(loadelement.type != 9)
                        {
                            vLoadChild = loadelement.BuildView(context, vLoadparent.relativelayout, vLoadparent, nbobjettree, diffPCodex, diffPCodey, loadelement.type, true, 0);
                            vLoadChild.setClickable(false);
                            nbobjettree = buildTreeView(context, vLoadChild.relativelayout, vLoadChild, i,loadelement.Priority, loadelement.range,loadelement.Bounds.left, loadelement.Bounds.top,true, BkCOlor);
                            View vchild = vLoadChild.getChildAt(0);
                            int h = vchild.getHeight();
                            // A container that received no child views is removed from the layout;
                            // otherwise its coordinates are set from its text pad and zoom.
                            if(vLoadChild.relativelayout.getChildCount() == 0)
                            {
                                System.out.println("load nombre de views " + vLoadChild.relativelayout.getChildCount());
                                vLoadChild.removeView(vLoadChild.relativelayout);
                                layout.removeView(vLoadChild);
                            }
                            else
                            {
                                loadelement.SetVLoadCoordWithZoomFromTextPad(vLoadChild);
                            }

                        }
                        else
                        {
                            // media load: children are drawn in the parent with the load bounds
                            int typebackup = vLoadparent.type;
                            // The parent's type and rect are swapped for the recursion and
                            // restored from the saved copy afterwards, so siblings built later
                            // still see the parent's own values.
                            vLoadparent.type = 9;
                            CRect tempBounds = new CRect(vLoadparent.rect);
                            vLoadparent.rect.CopyFromRect(loadelement.Bounds);
                            nbobjettree = buildTreeView( context,  layout,  vLoadparent, i,  loadelement.Priority,  loadelement.range, loadelement.Bounds.left, loadelement.Bounds.top,  true, BkCOlor);
                            vLoadparent.type = typebackup;
                            vLoadparent.rect = tempBounds;
                        }
                        diffPCodex = 0;
                        diffPCodey = 0;

                    }

                    break;
                default:
                    // not advanced: the next pass stops on this element's marker
                    break;

            }

        }
        return nbobjettree;
    }

    String GetVersionPag() {
        return VersionPag;
    }

    void SetVersionPag(String VersionPag) {
        this.VersionPag = VersionPag;
    }

    int GetIdPag() {
        return IdPag;
    }

    void SetIdPag(int IdPag) {
        this.IdPag = IdPag;
    }

    int GetIdObj() {
        return IdObj;
    }

    void SetIdObj(int IdObj) {
        this.IdObj = IdObj;
    }


    CTimer GetTimer() {
        return PtTimer;
    }

    /**
     * synchronized, like DeleteAllObject and OnTimer, so adding never interleaves with a reset or
     * a timer action. When the table is full, or capacity is 0, the element is dropped without
     * notice.
     */
    synchronized void AddObject(CElement Elem) {
        try {
            if (CptObj < nb_max_objects_page) {
                TabObject[CptObj] = Elem;
                CptObj++;
            }
        }
        catch (Exception ex) {
            System.out.println("Addobject ex " + ex.getMessage());
        }
    }

    int GetNbObject() {
        return CptObj;
    }

    /**
     * Finds the element by reference, not by equals. If found, the tail shifts left one slot and
     * the freed last slot is nulled: with CptObj 4 and the match at 1, slots 2..3 move to 1..2,
     * CptObj becomes 3 and slot 3 becomes null. An absent element or an empty page leaves the
     * table unchanged.
     */
    void DeleteObject(CElement Elem) {
        int i = -1;
        do
        {
            i++;
        } while ((i < CptObj) && (TabObject[i]!= Elem));
        if (i == CptObj)
            return;
        System.arraycopy(TabObject, i + 1, TabObject, i, CptObj - i - 1);
        CptObj--;
        TabObject[CptObj] = null;
    }

    int GetRightSize() {
        return right;
    }

    int GetBottomSize() {
        return bottom;
    }
    /**
     * Stops the timer and notifications and resets the page for the next load. The background
     * becomes opaque black (RGB000) and the foreground white, unlike the constructor's WHITE
     * background.
     */
    public synchronized void DeleteAllObject() {
        init = true;
        PtTimer.SetPeriod(0);
        PtTimer.ActiveTimer(false);
        sorted = false;
        int index = 0;
        max_prio = 0;
        if(vrmlview != null)
            System.out.println("ad vrmlrenderer8 ");
        Page_Loaded = false;
        // Acts only when sources are registered; with none, the polling thread started by the
        // constructor keeps running, idling while Page_Loaded is false.
        StopNotificationThread();
        try {
            if (CptObj != 0) {
                for (index = CptObj - 1; index >= 0; index--) {
                    if (null!=TabObject[index]) {
                        TabObject[index] = null;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            System.out.println("deleteallobject ex " + ex.getMessage());
        }
        // Drops the array itself, so init_tables must run before the next page's elements are
        // added.
        clear_tables();
        CptObj = 0;
        CDR = SERVICE;
        ProcessInstr = false;
        IsFCR = false;
        IsBCR = false;
        IsMDE = false;
        flag_refresh = false;
        BkColor = RGB000;
        FCR = RGB255;
        BCR = RGB000;
        // The loop clears slots only if at least one key was mapped.
        for (index = NB_KEYMAPPING_ENTRIES-1; index >= 0; index--) {
            if (nb_KeyMapping_entries == 0)
                break;
            KeyMapping[index] = -1;
        }
        nb_KeyMapping_entries = 0;

    }

    /**
     * Sorts the filled range by ascending priority and records that the table is sorted.
     */
    void sortObjects()
    {
        sorted = true;
        Arrays.sort(TabObject, 0, CptObj, new Comparator<CElement>() {@Override
        public int compare(CElement o1, CElement o2) {
            return o1.GetPriority() - o2.GetPriority();
        }

        });
    }
    /**
     * A record holds two leading characters, the type name up to the next '*', then the parameter
     * text from that '*' on. For "xxLABEL_TXT*...", the '*' is found at 11, the name is
     * "LABEL_TXT" and "*..." goes to CLabel.ReadParam. Unknown names map to 0 and add nothing. Any
     * exception, including parse errors in the parameters, is printed and the record is skipped.
     */
    public void ReadObject(String G, int PageIDcodex, int objectId) {
        try {

            CElement new_elem = null;
            int index1 = G.indexOf("*", 2);
            if (index1 > 0) {
                int numclasse = GetObjectNum(G.substring(2, index1));
                switch (numclasse) {
                    // The PAGE record sets the page's own background and timer, and stores objectId as
                    // the page object id. No element is added.
                    case PAGE:
                        ReadParam(G.substring(index1, G.length()));
                        SetIdObj(objectId);
                        new_elem = null;
                        break;
                    case LABEL_TXT:
                        new_elem = new CLabel();
                        // Labels and pictures get objectId as their id here; text pads and loads
                        // rely on their own ReadParam for it.
                        new_elem.IdObj = objectId;
                        break;
                    case TEXT_PAD:
                        new_elem = new CGEdit();
                        break;
                    case PICTURE:
                        new_elem = new CGBitmap();
                        new_elem.IdObj = objectId;
                        break;
                    case LOAD:
                        new_elem = new CGLoad();
                        ((CGLoad) new_elem).SetVloadIdPage(PageIDcodex);
                        break;
                }
                if (new_elem != null) {
                    String Caption = G.substring(index1, G.length());
                    switch (numclasse) {
                        case LABEL_TXT:
                            ((CLabel) new_elem).ReadParam(Caption);
                            break;
                        case TEXT_PAD:
                            ((CGEdit) new_elem).ReadParam(Caption);
                            break;
                        case PICTURE:
                            ((CGBitmap) new_elem).ReadParam(Caption);
                            break;
                        case LOAD:
                            ((CGLoad) new_elem).ReadParam(Caption);
                            break;
                    }

                    boolean code_retour = new_elem.code_retour;
                    switch (numclasse) {
                        // Text pads with input type 4000 or 5000 register their caption as a
                        // notification source. Type 6000 carries style instructions for
                        // LoadProcessInstr, and type 20 (ASR) is the page's speech input. A text pad is
                        // only added when code_retour is true.
                        case TEXT_PAD:
                            int inputtypetextpad = ((CGEdit) new_elem).GetInputType();
                            switch (inputtypetextpad){
                                case CGEdit.TYPE_MULTI_FILES:
                                case CGEdit.TYPE_ALPHA_INDIRECT:
                                    AddNotificationSource(((CGEdit) new_elem).Caption, inputtypetextpad);
                                    break;
                                case CGEdit.TYPE_PROCESS_INSTR:
                                    byte[] utf8 = ((CGEdit) new_elem).Caption.getBytes("UTF-8");
                                    LoadProcessInstr(utf8);
                                    break;
                                case CGEdit.ASR:
                                    idInputASR = ((CGEdit) new_elem).Int_St_Input;
                                    break;
                            }
                            if (code_retour) {
                                AddObject(new_elem);
                                int prio = new_elem.Priority;
                                if(prio>max_prio)
                                    max_prio = prio;
                            }
                            break;
                        default:
                            // Labels and pictures bound to a text pad are associated with object
                            // id objectId, so notification updates can find them.
                            if (numclasse == LABEL_TXT)
                                if (((CLabel) new_elem).textpad == true)
                                    GetHandler().Associate(((CLabel) new_elem).textPadIndex, objectId);

                            if (numclasse == PICTURE)
                                if (((CGBitmap) new_elem).textpad)
                                    GetHandler().Associate(((CGBitmap) new_elem).textPadIndex, objectId);
                            // Labels and pictures are added whatever code_retour says; only those
                            // with code_retour true raise max_prio.
                            if (code_retour == false) {

                                if (numclasse == LABEL_TXT)
                                    if ((((CLabel) new_elem).IdMes == 6001))
                                        Log.e("edoc", "CPage AddObject NOT VISIBLE");

                                AddObject(new_elem);
                                break;
                            } else {
                                AddObject(new_elem);
                                int prio = new_elem.Priority;
                                if(prio>max_prio)
                                    max_prio = prio;
                            }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects "*RRRGGGBBB*timer…", three decimal digits per channel, e.g. "*255128000*..." gives
     * rgb(255, 128, 0). The digits are not checked: each char minus '0' is accumulated. With "**"
     * no colour is read. The text from the second '*' on is passed to the timer. The return value
     * is always "".
     */
    public String ReadParam(String S) {
        String temp = "";
        int index2;
        int Rval, Gval, Bval;
        Rval = Gval = Bval = 0;
        index2 = S.indexOf("*",1);
        if (index2-1 > 0) {
            temp = S.substring(1, index2);
            for (int k = 0; k < 3; k++)
                Rval = Rval * 10 + (temp.charAt(k) - 0x30);
            for (int k = 3; k < 6; k++)
                Gval = Gval * 10 + (temp.charAt(k) - 0x30);

            for (int k = 6; k < 9; k++)
                Bval = Bval * 10 + (temp.charAt(k) - 0x30);

            BkColor = Color.rgb(Rval,Gval,Bval);
        }
        temp = S.substring(index2, S.length());
        PtTimer.ReadParam(temp);
        return "";
    }

    /**
     * Builds S + "**PAGE*" followed by each background channel padded to three digits ("000" + 5
     * gives "0005", whose last three chars are "005") and hands the result to the timer instead of
     * returning it.
     */
    void SetStringParam(String S) {
        String nw_elem = S + "**PAGE";
        String strtemp;
        strtemp = "000" + GetRValue(BkColor);
        nw_elem = nw_elem + "*" + strtemp.substring(strtemp.length() - 3);

        strtemp = "000" + GetGValue(BkColor);
        nw_elem = nw_elem + strtemp.substring(strtemp.length() - 3);

        strtemp = "000" + GetBValue(BkColor);
        nw_elem = nw_elem + strtemp.substring(strtemp.length() - 3);

        PtTimer.SetStringParam(nw_elem);
    }

    void SetBkColor(int col) {
        BkColor = col;
    }

    int GetBkColor() {
        return BkColor;
    }

    /**
     * Returns 0 for an unknown name, which matches no case in ReadObject. "FILE" maps to FFILE.
     */
    int GetObjectNum(String inb) {
        int p = 0;
        if (inb.equals("LABEL_TXT"))
            p = LABEL_TXT;
        else if (inb.equals("PICTURE"))
            p = PICTURE;
        else if (inb.equals("TEXT_PAD"))
            p = TEXT_PAD;
        else if (inb.equals("PAGE"))
            p = PAGE;
        else if (inb.equals("LOAD"))
            p = LOAD;
        else if (inb.equals("FILE"))
            p = FFILE;
        else if (inb.equals("PLAY"))
            p = PLAY;
        else if (inb.equals("BNT_TXT"))
            p = BNT_TXT;
        else if (inb.equals("BNT_ICN"))
            p = BNT_ICN;
        else if (inb.equals("LISTBOX"))
            p = LISTBOX;
        return p;
    }

    /**
     * Returns the first element with id objectId, or null when none matches or the page is empty.
     */
    CElement GetObjectNumObj(int objectId) {
        // Assumes every slot below CptObj is non-null.
        int i = 0;
        if (CptObj > 0) {
            do {
                if (TabObject[i].GetIdObj() == objectId)
                    return TabObject[i];
                i++;
            } while ( i <  CptObj);
        }
        return null;
    }

    /**
     * Returns the smallest non-negative id used neither by the page nor by any element: with page
     * id 0 and elements 1 and 3, ids 0 and 1 are taken and 2 is returned. Each candidate rescans
     * the whole table.
     */
    int GetUnusedObjectNum() {
        boolean found;
        int nunusednum = -1;
        do {
            found = true;
            nunusednum++;
            if (GetIdObj() == nunusednum)
                found = false;
            for (int i = 0; i < CptObj; i++) {
                if (TabObject[i].GetIdObj() == nunusednum)
                    found = false;
            }
        } while (found != true);
        if (found)
            return nunusednum;
        else
            return -1;
    }


    /**
     * Also nulls KeyMapping and TabObject, so the page must not be used afterwards.
     */
    void delete() {
        DeleteAllObject();
        PtTimer.delete_Timer();
        KeyMapping = null;
        TabObject = null;
    }
    void askForRedraw()
    {
        askforredraw = true;
    }
    boolean hasPageredrawn()
    {
        return askforredraw;
    }
    void  redrawnPageDone()
    {
        askforredraw = false;
    }
    /**
     * Runs the timer action while holding the shared canvas lock, and the finally block releases
     * it even if the action throws. The synchronized modifier also keeps timer actions apart from
     * AddObject and DeleteAllObject.
     */
    synchronized int OnTimer() {
        my_canvas.GetCanvas().l.lock();
        try {
            return PtTimer.DoAction(true);
        }
        finally {
            my_canvas.GetCanvas().l.unlock();
        }
    }
    void ActiveTimer(boolean Activ) {
        PtTimer.ActiveTimer(Activ);
    }

    /**
     * Parses a style line such as "CDR=Rounded FCR=255255255 BCR=000000000 MDE=Transparent"; one
     * character after each label is skipped as separator. Traced: CDR becomes CDR_ROUNDED, FCR
     * white, BCR black, then MDE_TRSPT and true is returned. SFCR and SCDR must come before CDR,
     * because the FCR search runs on the text after the CDR value and would otherwise hit the
     * "FCR" inside "SFCR". Non-digit colours throw NumberFormatException, which ReadObject
     * catches.
     */
    boolean LoadProcessInstr(byte[] _buff) {
        String Buff;
        Buff = new String(_buff);
        int indexsfcr = Buff.indexOf(SFCR_LABEL);
        String couleur;
        if (indexsfcr != -1) {
            indexsfcr = indexsfcr + SFCR_LABEL.length() + 1;
            couleur = Buff.substring(indexsfcr, indexsfcr +9 );

            SFCR = CPage.RGB(
                    Integer.parseInt(couleur.substring(0,3)),
                    Integer.parseInt(couleur.substring(3,6)),
                    Integer.parseInt(couleur.substring(6,9)));

        }
        int indexscdr = Buff.indexOf(SCDR_LABEL);
        if (indexscdr != -1) {

            indexscdr = indexscdr + SCDR_LABEL.length() + 1;
            couleur = Buff.substring(indexscdr, indexscdr +9 );

            SBCR = CPage.RGB(
                    Integer.parseInt(couleur.substring(0,3)),
                    Integer.parseInt(couleur.substring(3,6)),
                    Integer.parseInt(couleur.substring(6,9)));

            SearchColor = true;
        }
        // The CDR value (not the one of an SCDR before it) runs up to the first space after it.
        // Unknown values select CDR_DEFAULT.
        int indexcdr = Buff.indexOf(CDR_LABEL);
        // "SCDR" contains "CDR" one character in, so a match inside an SCDR label is passed over
        // for the next occurrence.
        if (indexcdr > 0 && Buff.startsWith(SCDR_LABEL, indexcdr - 1))
            indexcdr = Buff.indexOf(CDR_LABEL, indexcdr + 1);

        if (indexcdr == -1)
            return false;
        indexcdr = indexcdr + CDR_LABEL.length() + 1;
        int indexspace = Buff.indexOf(" ", indexcdr);
        if ( (indexspace - indexcdr) <= 0 )
            return false;
        couleur = Buff.substring(indexcdr, indexspace);

        if(couleur.equals(CDR_ROUNDED_LABEL))
            CDR = CDR_ROUNDED;
        else if(couleur.equals(CDR_3D_LABEL))
            CDR = CDR_3D;
        else
            CDR = CDR_DEFAULT;

        // From here on only the text after the CDR value is searched, and the transparent mode is
        // already set even if later parts are missing.
        Buff = Buff.substring(indexspace + 1);
        ProcessInstr = true;
        IsMDE = true;
        MDE = MDE_TRSPT;

        int indexfcr = Buff.indexOf(FCR_LABEL);
        if (indexfcr == -1)
            return false;

        indexfcr = indexfcr + FCR_LABEL.length() + 1;
        // The space is searched from the start of the remaining text, which works because FCR is
        // expected first there.
        indexspace = Buff.indexOf(" ");
        if (indexspace - indexfcr > 0) {
            couleur = Buff.substring(indexfcr, indexspace);
        }
        else {
            // last value, with no space after it
            couleur = Buff.substring(indexfcr);
        }
        FCR = CPage.RGB(
                Integer.parseInt(couleur.substring(0,3)),
                Integer.parseInt(couleur.substring(3,6)),
                Integer.parseInt(couleur.substring(6,9)));
        IsFCR = true;

        Buff = Buff.substring(indexspace + 1);

        int indexbcr = Buff.indexOf(BCR_LABEL);
        if (indexbcr == -1)
            return false;

        indexbcr = indexbcr + BCR_LABEL.length() + 1;
        indexspace = Buff.indexOf(" ");
        if ((indexspace - indexbcr) > 0 ) {
            couleur = Buff.substring(indexbcr, indexspace);


            BCR = CPage.RGB(
                    Integer.parseInt(couleur.substring(0,3)),
                    Integer.parseInt(couleur.substring(3,6)),
                    Integer.parseInt(couleur.substring(6,9)));
            IsBCR = true;

            Buff = Buff.substring(indexspace + 1);
            // Opaq sets MDE_OPAQ, but Transparent is checked afterwards and wins when both appear;
            // only the Transparent case returns true.
            if (Buff.indexOf(MDE_LABEL) == -1)
                return false;
            if(Buff.indexOf(MDE_OPAQ_LABEL) != -1)
                MDE = MDE_OPAQ;
            if(Buff.indexOf(MDE_TRSPT_LABEL) != -1) {
                MDE = MDE_TRSPT;
                IsMDE = true;
                return true;
            }
            return false;
        }
        else
        {
            // With no space after BCR the value must be the last 9 digits: "BCR=000000000" is
            // exactly 13 chars.
            if (Buff.length() < 13)
                return false;
            else
            {
                couleur = Buff.substring(indexbcr, indexbcr + 9);


                BCR = CPage.RGB(
                        Integer.parseInt(couleur.substring(0,3)),
                        Integer.parseInt(couleur.substring(3,6)),
                        Integer.parseInt(couleur.substring(6,9)));
                IsBCR = true;
                return true;
            }
        }
    }

    /**
     * Opaque colour: alpha is always 0xFF.
     */
    public static int RGB(int R,int G,int B)
    {
        return Color.rgb(R,G,B);
    }
    /**
     * Channel extractors that ignore alpha: 0xFF102030 gives R 16, G 32, B 48.
     */
    int GetRValue(int lcol) {return (lcol & 0x00FF0000) >> 16;}

    int GetGValue(int lcol) {return (lcol & 0x0000FF00) >> 8;}

    int GetBValue(int lcol) {return (lcol & 0x000000FF);}

    /**
     * Inverse of GetObjectNum; unknown codes give "".
     */
    String GetObjectName(int p) {
        switch (p) {
            case PLAY:
                return "PLAY";
            case FFILE:
                return "FILE";
            case BNT_TXT:
                return "BNT_TXT";
            case BNT_ICN:
                return "BNT_ICN";
            case TEXT_PAD:
                return "TEXT_PAD";
            case LABEL_TXT:
                return "LABEL_TXT";
            case LISTBOX:
                return "LISTBOX";
            case PICTURE:
                return "PICTURE";
            case PAGE:
                return "PAGE";
            case LOAD:
                return "LOAD";
        }
        return "";
    }

    public int GetType() {
        return PAGE;
    }

    int GetCDR() {
        return CDR;
    }

    int GetFCR() {
        return FCR;
    }

    /**
     * Falls back to the page background when no BCR was parsed.
     */
    int GetBCR() {
        if(IsBCR == true)
            return BCR;
        else
            return BkColor;
    }

    int GetMDE() {
        return MDE;
    }

    boolean IsProcessInstr() {
        return ProcessInstr;
    }

    boolean IsSetFCR() {
        return IsFCR;
    }

    boolean IsSetBCR() {
        return IsBCR;
    }

    boolean IsSetMDE() {
        return IsMDE;
    }

    /**
     * Event ids 900..933 map to id - 900, and 921, 922, 931 and 932 are moved to slots 12..15: 931
     * stores at 14 and 905 at 5. Other results of 16 or more, such as 925 giving 25, are returned
     * but not stored. 912..915 share slots 12..15 with the moved keys, and each stored call raises
     * the count even when it overwrites a slot.
     */
    int MapKeyIndex(int nidEvent, int Keycode) {
        int index;
        if ((nidEvent < 900) || (nidEvent > 933))
            return -1;
        index = nidEvent - 900;  // special keys are moved to the last table slots
        switch (index) {
            case 21:
                index = 12;
                break;
            case 22:
                index = 13;
                break;
            case 31:
                index = 14;
                break;
            case 32:
                index = 15;
                break;
        }
        if (index < NB_KEYMAPPING_ENTRIES) {
            KeyMapping[index] = Keycode;
            nb_KeyMapping_entries++;
        }
        return index;
    }

    void ResizeScreen() {
        // Every element is cast to CGObject before its type is checked, so all elements must be
        // CGObjects; only pictures are resized, to the full usable screen.
        for(int i=0; i<CptObj; i++)
        {
            CElement CurElem = TabObject[i];
            int ObjNum = CurElem.GetType();

            CGObject Obj = (CGObject) CurElem;
            switch (ObjNum)
            {
                case PICTURE:
                    Obj.ResizeBounds(0, 0, WIDTH, HEIGHT - hstatusBar);
                    break;

            }

        }
    }

    boolean IsScrollablePage() {
        return LoadMarker;
    }

    public int GetDrawDuration() {
        return (int)timeDuration;}

    /**
     * Returns the ms elapsed since StartTotalDrawDuration and stores that elapsed value back in
     * the field, so StartTotalDrawDuration must run before each measurement.
     */
    public  int TotalDrawDuration() {
        return (int)(total_timeDuration = (int)(System.currentTimeMillis() - total_timeDuration));}

    public void StartTotalDrawDuration(){
        total_timeDuration = System.currentTimeMillis();
    }

    public int GetSFCR()
    {
        return SFCR;
    }
    public int GetSBCR() {
        return SBCR;
    }

    public boolean IsLinkUnderlined()
    {
        return LinkUnderline;
    }

    public int GetLFCR()
    {
        // Always reports 0xFF0000FF, an opaque blue, whatever LFCR held.
        LFCR = 0xFF0000FF;
        return LFCR;
    }


    /**
     * Joins the non-empty slots, each preceded by a space: ["Hello", "", "World"] gives " Hello
     * World".
     */
    String buildTTSString()
    {
        this.tts = "";
        for(int i=0; i<MAX_TTS_STRINGS; i++)
        {
            if(this.tts_elem[i].length() >0)
                this.tts += " " +this.tts_elem[i];
        }
        return this.tts;
    }

    /**
     * Feeds the recognised text to the speech input; the stored action is returned only when the
     * handler accepts the input (AddInput not -1).
     */
    public Action ActionASR(String natl_name) {
        if (idInputASR == -1) return null;
        if (GetHandler().AddInput(idInputASR, natl_name) != -1) {
            return ActionASR;
        }
        return null;
    }

    public CElement[] getTabObject() {
        return TabObject;
    }

    public void setTabObject(CElement[] tabObject) {
        TabObject = tabObject;
    }

    void initNotifications() {
        int i;
        for (i = 0; i < MAX_NOTIFICATIONS; i++) {
            notifFilename[i] = "";
            notifSubscribeName[i] = "";
        }
        // Nulling notifThread makes a running polling loop exit at its next check.
        notifThread = null;
        notifEvent = null;
        notifEntries = 0;
    }

    void StartNotificationThread() {
        // Does nothing while a polling thread is still referenced.
        if (notifThread != null) return;
        notifThread = new Thread() {
            public void run() {
                threadNotif();
            }
        };
        notifThread.start();
    }

    /**
     * Notification loop; it returns once notifThread no longer holds this thread. After a 1 s
     * start delay it polls every NOTIF_TIMEOUT * 5 = 1000 ms. While no page is loaded it waits 2 s
     * more per round. A redraw is requested only when at least one file was read.
     */
    int threadNotif() {

        CThreadTimer.Sleep(1000);
        while (notifThread == Thread.currentThread()) {
            // Sleep time between repeat
            CThreadTimer.Sleep(NOTIF_TIMEOUT * 5);
            // Sleeps 2 s more per round while no page is loaded.
            if (!Page_Loaded) {
                CThreadTimer.Sleep(2000);
                continue;
            }

            if (GetNbNotificationsEntries() > 0) {
                if (LoadNotificationFiles()) {
                    GetHandler().SetRedrawOn(true);
                    GetHandler().Refresh();
                }
            }
        }
        return 0;
    }
    /**
     * interrupt() cuts short the current sleep and the null reference ends the loop. Subscription
     * files are deleted, but the names stay in the arrays until initNotifications clears them.
     */
    void clearNotifications() {
        if (notifThread != null) {
            notifThread.interrupt();
            notifThread = null;
        }

        UnSubscribeNotifications();
        notifEntries = 0;
    }

    int GetNbNotificationsEntries() {
        // Out-of-range counts read as 0; since AddNotificationSource stops at 4, the largest value
        // returned is 4.
        if (notifEntries < 0 || notifEntries > (MAX_NOTIFICATIONS - 1)) return 0;
        else return notifEntries;
    }


    /**
     * Registers at most four distinct non-empty sources. A duplicate returns true without adding a
     * slot, an empty name returns false, and a fifth source returns false. Only the source name is
     * kept.
     */
    boolean AddNotificationSource(String source, int Codeinputtypetextpad) {
        textpad_notification t = null;
        if (notifEntries >= (MAX_NOTIFICATIONS - 1)) return false;
        if (source.length() <= 0) return false;
        t = new textpad_notification(source, Codeinputtypetextpad);
        for (int j = 0; j < notifEntries; j++) {
            if (notifSubscribeName[j].equals(t.Source))
                return true;
        }
        notifSubscribeName[notifEntries] = t.Source;
        notifEntries++;
        return true;
    }


    /**
     * Writes a subscription for each named source; it never starts a thread and only reports
     * whether one is referenced.
     */
    boolean CreateNotificationThread() {
        if (notifEntries == 0) return false;
        for (int i = 0; i < notifEntries; i++) {
            if (notifSubscribeName[i].length() > 0) {
                SubscribeNotification(i);
            }
        }
        if (notifThread != null) return true;
        return notifThread != null;
    }

    void StopNotificationThread() {
        if (notifEntries == 0) return;
        clearNotifications();
    }
    void SubscribeNotification(int i) {
        File mFile;
        // Each source has two files in the notification directory: "<name>.notif" marks the
        // subscription and "<name>.xml" carries the data read by LoadNotificationFile.
        String filename = whisp.NotificationDirectoryName + "/" + notifSubscribeName[i] + NOTIFEXT;

        mFile = new File(filename);
        try {
            // An existing subscription is reused, and only the data path is recorded.
            if (mFile.exists()) {
                notifFilename[i] = whisp.NotificationDirectoryName + "/" + notifSubscribeName[i] + NOTIFDATAEXT;
                return;
            }
        } catch (IOError e) {
            Log.e("Exception", "File write failed: " + e.toString());
            return;
        }

        FileOutputStream outputStream;

        try {
            outputStream = new FileOutputStream(filename);
            // Subscription marker: one XML element with an empty Pid and the source name.
            String buff = "<Subscribing Pid = \"\"" + " Source = \"" + notifSubscribeName[i] + "\" />";
            outputStream.write(buff.getBytes());
            outputStream.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            // On a write failure notifFilename[i] keeps its old value; a null path later makes
            // LoadNotificationFile return false.
            return;
        }
        notifFilename[i] = whisp.NotificationDirectoryName + "/" + notifSubscribeName[i] + NOTIFDATAEXT;
    }
    /**
     * Stores the directory and creates it if needed; subscriptions use
     * whisp.NotificationDirectoryName, not this field.
     */
    void PutNotificationDirectory(String s)
    {
        notificationDirectory = s;
        File file = new File(s);
        if ( !file.exists() )
            file.mkdirs();
    }

    /**
     * Deletes both files of every registered source; a failed delete is ignored.
     */
    void UnSubscribeNotifications() {
        // delete subscribe
        String stringename;

        File mFile;
        for (int i = 0; i < notifEntries; i++) {
            stringename = whisp.NotificationDirectoryName + "/" + notifSubscribeName[i] + NOTIFEXT;
            mFile = new File(stringename);
            mFile.delete();

            stringename = whisp.NotificationDirectoryName + "/" + notifSubscribeName[i] + NOTIFDATAEXT;
            mFile = new File(stringename);
            mFile.delete();
        }
    }

    boolean LoadNotificationFiles()
    {
        boolean ok;
        boolean ret = false;
        // Stops early if the page is unloaded meanwhile; the result is true when at least one file
        // was parsed.
        for (int i = 0; i < notifEntries && Page_Loaded; i++) {
            ok = LoadNotificationFile(notifFilename[i], i);
            if (!ret && ok)
                ret = true;
        }
        if (ret)
        {
            UpdateViews();
        }
        return ret;
    }

    /**
     * For each handler input, finds the element whose id was associated with it in ReadObject and
     * refreshes its content. Changed elements are posted to whisp.handler (8000 for pictures, 8001
     * for labels) with the element in message.obj, because this runs on the polling thread and
     * Android views may be touched only on the UI thread. Page_Loaded is checked again at each
     * step, as DeleteAllObject can clear the page meanwhile.
     */
    boolean UpdateViews() { // process new data for the pages
        if ( CptObj == 0 ) return false;
        int nbinputs, numobject;
        nbinputs = GetHandler().GetNumberInputs();
        if ( nbinputs == 0 ) return false;

        for (int i = 0; i < nbinputs; i++) {
            if ( Page_Loaded == false )
                break;
            numobject = GetHandler().GetAssociateObject(i);
            // -1 means no element is associated with this input.
            if (numobject == -1) continue;
            int j = 0;
            boolean found = false;
            while ( ( found == false ) && ( j < CptObj ) && ( Page_Loaded ) )
            {
                if ( Page_Loaded == false )
                    break;
                if ( TabObject[j] != null && TabObject[j].GetIdObj() == numobject)	found = true;
                else if ( j < nb_max_objects_page  )j++;
                else
                {
                    // j = -1 marks the search as past capacity, and the input is skipped.
                    found = true; j = -1;
                }
            }

            if ((!found) || (j < 0) ) continue;
            switch( GetHandler().GetInputEntryType(i) ) {
                case CGEdit.TYPE_MULTI_FILES:
                    // Only a picture can take a multi-file update, and only a label with a
                    // matching text pad type an indirect text update.
                    if (( CptObj > 0 )&&( j < CptObj ) &&(Page_Loaded) && ( TabObject[j].Type == PICTURE )) {
                        CGBitmap gb = ((CGBitmap) TabObject[j]);
                        if (gb != null) {
                            gb.textpad = true;
                            if (gb.UpdateContent()) {
                                Message message = new Message();
                                message.obj = gb;
                                message.what = 8000;
                                whisp.handler.sendMessage(message);
                            }
                        }
                    }
                    break;
                case CGEdit.TYPE_ALPHA_INDIRECT:
                    if (( CptObj > 0 ) && ( j < CptObj ) && (Page_Loaded) && ( TabObject[j].Type == LABEL_TXT )) {
                        CLabel lab = ((CLabel) TabObject[j]);
                        if (lab != null) {
                            if (lab.typeTextPad == CGEdit.TYPE_ALPHA_INDIRECT) {
                                lab.textpad = true;
                                if (lab.UpdateContent()) {
                                    Message message = new Message();
                                    message.obj = lab;
                                    message.what = 8001;
                                    whisp.handler.sendMessage(message);
                                }
                            }
                        }
                    }
                    break;
            }
        }
        // Returns true whenever inputs were scanned, even if nothing changed.
        return true;
    }
    /**
     * Applies one notification file. It expects a "Notifications" element with a Creator
     * attribute, and Notification children whose Type is 4000 or 5000; other types are skipped.
     * DOCTYPE is refused where the parser supports it. Parser configuration, IO and SAX errors,
     * a missing element or attribute and a non-numeric value are turned into false.
     */
    boolean LoadNotificationFile( String path, int inum) {
        Document doc;
        NodeList nList;

        if ( path == null ) return false;
        File file = new File( path );
        try
        {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // notification files must not pull in DTDs or external entities
            docFactory.setExpandEntityReferences(false);
            try {
                docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            doc = docFactory.newDocumentBuilder().parse(file);
            // normalize text representation
            doc.getDocumentElement().normalize();
            Node GlobalNode;
            String creator = "";
            textpad_notification t = null;

            GlobalNode = doc.getElementsByTagName("Notifications").item(0);

            creator = GlobalNode.getAttributes().getNamedItem("Creator").getNodeValue();
            nList = doc.getElementsByTagName(NOTIF_UPDATE);

            for (int i = 0; i < nList.getLength(); i++)
            {
                Node nNode = nList.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    t = new textpad_notification();
                    t.Type = Integer.parseInt( nNode.getAttributes().getNamedItem(NOTIF_TYPE).getNodeValue());
                    if ( (t.Type != CGEdit.TYPE_ALPHA_INDIRECT) && (t.Type != CGEdit.TYPE_MULTI_FILES) ) continue;
                    t.Source = creator;
                    t.Body = nNode.getTextContent();
                    t.Id = Integer.parseInt(nNode.getAttributes().getNamedItem(NOTIF_ID).getNodeValue());
                    t.Visible = nNode.getAttributes().getNamedItem(NOTIF_VISIBLE).getNodeValue().equals("1");
                    t.Action = nNode.getAttributes().getNamedItem(NOTIF_ACTION).getNodeValue().equals("1");
                    t.SenderId = Integer.parseInt(nNode.getAttributes().getNamedItem(NOTIF_PARAM1).getNodeValue());
                    t.Parameter = nNode.getAttributes().getNamedItem(NOTIF_PARAM2).getNodeValue();
                    // Indirect text entries must carry width, height and both colour attributes;
                    // multi-file entries get 100% size and empty colours.
                    if ( t.Type == CGEdit.TYPE_ALPHA_INDIRECT) {
                        t.WidthPurcentage = Integer.parseInt(nNode.getAttributes().getNamedItem(NOTIF_WIDTH).getNodeValue());
                        t.HeightPurcentage = Integer.parseInt(nNode.getAttributes().getNamedItem(NOTIF_HEIGHT).getNodeValue());
                        t.ForeColor = nNode.getAttributes().getNamedItem(NOTIF_FRCOLOR).getNodeValue();
                        t.BackColor = nNode.getAttributes().getNamedItem(NOTIF_BKCOLOR).getNodeValue();
                    } else {
                        t.WidthPurcentage = 100;
                        t.HeightPurcentage = 100;
                        t.ForeColor = "";
                        t.BackColor = "";
                    }
                    int idinputobj;
                    // Entries reach the handler only while a page is loaded and an input matches
                    // the id and type; a negative index means no match.
                    if ( Page_Loaded )
                    {
                        idinputobj = GetHandler().GetInputEntry(t.Id, t.Type);
                        if ( idinputobj >= 0 ) {
                            String buff = t.buildString();
                            GetHandler().UpdateInput(idinputobj, buff);
                        }
                    }

                }
            }

        } catch (ParserConfigurationException e) {
            return false;
        } catch (IOException e) {
            return false;
        } catch (SAXException e) {
            return false;
        } catch (NullPointerException | NumberFormatException e) {
            // An exception ends the file at that entry; entries already applied stay applied.
            return false;
        }

        // True once the file is parsed, even if no entry matched an input.
        return true;
    }

}
