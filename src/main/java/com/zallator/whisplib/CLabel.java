/*
 * CLabel reads a text label's description from a star-separated parameter string and turns it into
 * Android views: one background or border rectangle, then one VLabel per text block that Splitter
 * cuts from the caption, plus icon pictures and emphasis frames. ReadParam fills the caption,
 * alignment, border flags and optional Action before BuildView uses them. A label bound to an
 * indirect alpha input entry becomes a text pad. For a text pad, BuildView saves its context,
 * layout, first id and offsets and tracks every view it adds. UpdateContent merges the handler's
 * notification data into the label, and UpdateView removes the tracked views and rebuilds them.
 * All labels share the static CHandler.PtHandler.
 */
package com.zallator.whisplib;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class CLabel extends CltObject {
    /**
     * Packed alignment code read by ReadParam. The low two bits give the horizontal value, and the
     * VCENTER and VBOTTOM bits choose the vertical value.
     */
    private int Align;
    private int AlignHoriz;
    private int AlignVert;
    /**
     * Caption length, refreshed by BuildView and UpdateContent. Zero means BuildView builds only
     * the rectangle, and InitBoxParameters draws the borders in ForeColor.
     */
    private int Len = 0;
    boolean HasAction = false;
    /**
     * Offsets saved on the first text pad build, so UpdateView can rebuild the label later.
     */
    int _offsetX;
    int _offsetY;
    boolean actionsMultiple;
    int boxOffsetX;
    int boxOffsetY;
    protected String Display_caption;
    /**
     * Rectangle built by the last BuildView call, kept so UpdateView can remove it from the
     * layout.
     */
    VRectangle rectangleForNotification;
    /**
     * Snapshot of Bounds taken at the first size change, so width and height percentages always
     * apply to the original left and top edges.
     */
    CRect initialBounds;
    /**
     * Number of text blocks from the last split. The AdjustAlign loops use this count, so the
     * token array passed to them must hold at least this many entries.
     */
    int nb_blocs;
    protected Action PtAction;
    /**
     * Input entry index from GetInputEntry. UpdateContent uses it to fetch this label's
     * notification.
     */
    int textPadIndex;
    int Truncated;
    int thickBorderColor;
    int thinBorderColor;
    int thickBorderSize;
    int thinBorderSize;
    boolean textpad;
    int typeTextPad;
    boolean update;
    CPage ptr_page = null;
    /**
     * False until UpdateContent runs once. The first call then reports true whether or not
     * anything changed.
     */
    boolean firstUpdateDraw;
    /**
     * Created only in ReadParam for text pad labels. BuildView fills it with the pictures, labels
     * and frames it adds, so UpdateView can remove exactly those views.
     */
    ArrayList<View> viewsForNotification;
    /**
     * Last applied width percentage. It starts at 100, so a notification carrying 100 leaves
     * Bounds unchanged.
     */
    int currentWidthPurcentage;
    int currentHeightPurcentage;
    /**
     * Set once BuildView has computed the font for a text pad. Later rebuilds then keep FontSize
     * and the saved context instead of overwriting them.
     */
    boolean updated;

    /**
     * Horizontal values stored in AlignHoriz. They are compared in AdjustAlign and passed to
     * Splitter and VLabel.
     */
    static final int CENTER = 0;
    static final int RIGHTJUSTIFIED = 1;
    static final int LEFTJUSTIFIED = 2;
    static final int ALIGN_HORIZ_MASK = 3;
    /**
     * Vertical values that ReadParam stores in AlignVert. The two later AdjustAlign overloads
     * switch on them.
     */
    static final int VCENTERJUSTIFIED = 0;
    static final int VTOPJUSTIFIED = 1;
    static final int VBOTTOMJUSTIFIED = 2;
    /**
     * Bit flags inside Align that ReadParam tests to pick AlignVert.
     */
    static final int VCENTER = 4;
    static final int VTOP = 8;
    static final int VBOTTOM = 16;
    static final int ALIGN_VERT_MASK = 56;

    /**
     * Presentation codes of Splitter tokens. BuildView switches on them to style each block.
     */
    static final int PRESENTATION_INIT = 0;
    static final int PRESENTATION_SEARCH = 1;
    static final int PRESENTATION_LINK = 2;
    static final int PRESENTATION_SEARCH_LINK = 3;
    static final int PRESENTATION_FIL = 4;
    static final int PRESENTATION_EMPHASIS = 5;
    static final int PRESENTATION_ICON = 6;

    /**
     * Saved by BuildView on a text pad's first build, so UpdateView can call it again without
     * arguments.
     */
    Context _context;
    VLoad _v;
    int _index;

    /**
     * Defaults: empty caption, no text pad (typeTextPad -1), no action and 100 percent width and
     * height.
     */
    CLabel()
    {
        Type = CPage.LABEL_TXT;
        Display_caption = "";
        textpad = false;
        typeTextPad = -1;
        firstUpdateDraw = false;
        viewsForNotification = null;
        rectangleForNotification = null;
        initialBounds = null;
        currentWidthPurcentage = 100;
        currentHeightPurcentage = 100;
        updated = false;
        HasAction = false;
    }

    /**
     * Returns the static handler, so every label instance sees the same one.
     */
    @Override
    public CHandler GetHandler() {
        return CHandler.PtHandler;
    }
    @Override
    public void SetHandler(CHandler h) {
        // Replaces the static handler for all labels at once.
        CHandler.PtHandler = h;
    }

    /**
     * Returns false without touching any field when the label has no border. A non-empty caption
     * takes the page-wide box offsets and border colors. An empty caption draws both borders in
     * ForeColor and keeps the previous offsets. The border sizes always come from CPage.
     */
    boolean InitBoxParameters() {
        if (!borderAvailable)
            return false;
        if (Len > 0)
        {
            boxOffsetX = CPage.boxOffsetX;
            boxOffsetY = CPage.boxOffsetY;
            thickBorderColor = CPage.thickColorBorder;
            thinBorderColor = CPage.thinColorBorder;
        }
        else
        {
            thickBorderColor = ForeColor;
            thinBorderColor = ForeColor;
        }
        thinBorderSize = CPage.thinBorderSize;
        thickBorderSize = CPage.thickBorderSize;
        return true;
    }

    /**
     * Shifts the block rectangles by the border insets. x is the left border size plus boxOffsetX,
     * and y depends on AlignVert; values other than VCENTER and VTOP return without moving
     * anything. Example with VCENTER: height 100, top and bottom insets of 3 each and size 40 give
     * y = 6. Since 40 < 94, y is reset to 0, and the final y is (100 - 40) / 2 = 30.
     */
    void AdjustAlign(TokenShortText[] TextPtr, int size)
    {
        int j;
        int x, y;

        x = 0;
        y = 0;
        if (borderAvailable && border[0])
        {
            if (!borderType[0])
                x = thickBorderSize + boxOffsetX;
            else
                x = thinBorderSize + boxOffsetX;
        }
        switch (AlignVert)
        {
            case VCENTER:
                if (border[1])
                {
                    if (!borderType[1])
                        y = thickBorderSize + boxOffsetY;
                    else
                        y = thinBorderSize + boxOffsetY;
                }
                if (border[3])
                {
                    if (!borderType[3])
                        y += thickBorderSize + boxOffsetY;
                    else
                        y += thinBorderSize + boxOffsetY;
                }
                // When the text fits inside the insets, they are dropped, and centering uses the
                // full height.
                if (size < (Bounds.getHeight() - y))
                    y = 0;
                y = (Bounds.getHeight() - y - size) / 2;
                break;


            case VTOP:
                if (border[1])
                {
                    if (!borderType[1])
                        y = thickBorderSize + boxOffsetY;
                    else
                        y = thinBorderSize + boxOffsetY;
                }
                break;
            case VBOTTOM:
                return;
            default:
                return;
        }
        // With CENTER alignment, a block already to the right of the left inset moves only
        // vertically, so centered text is not pushed sideways.
        if ((x != 0 || y != 0))
            for (j = 0; j < nb_blocs; j++)
            {
                TokenShortText pt = TextPtr[j];
                if (this.AlignHoriz == CENTER)
                {
                    if (pt.rect.left > Bounds.left + x)
                        pt.rect.OffsetRect(0, y);
                    else
                        pt.rect.OffsetRect(x, y);
                }
                else
                    pt.rect.OffsetRect(x, y);
            }
    }

    /**
     * Moves blocks only vertically inside refRect's height. Example: height 100 and size 40 give
     * 30 when centered and 60 when bottom-aligned. A negative result is clamped to 0, so text
     * taller than the area stays anchored at the top.
     */
    void AdjustAlign(TokenShortText[] TextPtr, int size, CRect refRect)
    {
        int j;
        int x, y;

        x = y = 0;

        switch (AlignVert)
        {
            case VCENTERJUSTIFIED:
                y = (refRect.getHeight() - size) / 2;
                if (y < 0)
                    y = 0;
                break;

            case VTOPJUSTIFIED:
                break;

            case VBOTTOMJUSTIFIED:
                y = refRect.getHeight() - size;
                if (y < 0)
                    y = 0;
                break;
            default:
                return;
        }
        if (y != 0)
        {
            for (j = 0; j < nb_blocs; j++)
            {
                TokenShortText pt = TextPtr[j];

                if (this.AlignHoriz == CENTER)
                {
                    if (pt.rect.left > Bounds.left + x)
                        pt.rect.OffsetRect(0, y);
                    else
                        pt.rect.OffsetRect(0, y);
                }
                else
                    pt.rect.OffsetRect(0, y);
            }
        }
    }

    /**
     * Same vertical shift as the refRect overload, but against a plain height. BuildView passes
     * the height of the area inside the borders.
     */
    void AdjustAlign(TokenShortText[] TextPtr, int size, int refHeight)
    {
        int j;
        int x, y;

        x = y = 0;

        switch (AlignVert)
        {
            case VCENTERJUSTIFIED:
                y = (refHeight - size) / 2;
                if (y < 0)
                    y = 0;
                break;

            case VTOPJUSTIFIED:
                break;

            case VBOTTOMJUSTIFIED:
                y = refHeight - size;
                if (y < 0)
                    y = 0;
                break;
            default:
                return;
        }
        if (y != 0)
        {
            for (j = 0; j < nb_blocs; j++)
            {
                TokenShortText pt = TextPtr[j];

                if (this.AlignHoriz == CENTER)
                {
                    if (pt.rect.left > Bounds.left + x)
                        pt.rect.OffsetRect(0, y);
                    else
                        pt.rect.OffsetRect(0, y);
                }
                else
                    pt.rect.OffsetRect(0, y);
            }
        }
    }

    /**
     * Returns the area left for text inside the borders. A side with a border removes its CPage
     * size plus the box offset. The right and bottom sides still remove the box offset even
     * without a border. Example: Left 10, Width 100, a thick left border of 3 and boxOffsetX 2
     * give x = 5 and cx = 2, so the result runs from 15 to 108, a width of 93. Without
     * borderAvailable the bounds are returned unchanged.
     */
    public CRect AdjustLabelForSplitter(int Left, int Top, int Width, int Height)
    {
        int x, y, cx, cy;

        CRect rect = new CRect();

        if (borderAvailable)
        {
            // x, y: left and top insets; cx, cy: right and bottom insets
            x = y = 0;
            if (border[0])
            {
                if (!borderType[0])
                    x = CPage.thickBorderSize + boxOffsetX;
                else
                    x = CPage.thinBorderSize + boxOffsetX;
                Left += x;
            }
            if (border[1])
            {
                if (!borderType[1])
                    y = CPage.thickBorderSize + boxOffsetY;
                else
                    y = CPage.thinBorderSize + boxOffsetY;
                Top += y;
            }
            if (border[2])
            {
                if (!borderType[2])
                    cx = CPage.thickBorderSize + boxOffsetX;
                else
                    cx = CPage.thinBorderSize + boxOffsetX;
            }
            else
                cx = boxOffsetX;

            if (border[3])
            {
                if (!borderType[3])
                    cy = CPage.thickBorderSize + boxOffsetY;
                else
                    cy = CPage.thinBorderSize + boxOffsetY;
            }
            else
                cy = boxOffsetY;
            rect.SetRect(Left, Top, Width - (x + cx) + Left, Height - (y + cy) + Top);
        }
        else
        {
            rect.SetRect(Left, Top, Width + Left, Height + Top);
        }

        return rect;
    }

    /**
     * Builds the views of the label (background rectangle, text blocks and icons) into the layout of
     * <code>v</code>, giving them ids from <code>idViewZone</code> on.
     *
     * @return the next free view id
     */
    public int BuildView(Context context, VLoad v, int idViewZone, int _offsetX, int _offsetY) {
        RelativeLayout mainLayout = v.relativelayout;

        // Shifts Bounds in place. UpdateView rebuilds with zero offsets, so this shift happens
        // only once.
        Bounds.top-=_offsetY;
        Bounds.bottom-=_offsetY;

        Bounds.left-=_offsetX;
        Bounds.right-=_offsetX;

        // The first text pad build saves everything UpdateView needs. Once the font is computed,
        // updated stays true, and later rebuilds keep these values.
        if (textpad && !updated)
        {
            _context = context;
            _v = v;
            _index = idViewZone;
            this._offsetX = _offsetX;
            this._offsetY = _offsetY;
        }
        int color = 0;
        if (PtAction != null)
            HasAction = true;
        else HasAction = false;
        // The background is BkColor when the label has alpha or opaque mode (BkMode 1); otherwise
        // the color stays 0.
        if (HasAlpha)
            color = BkColor;
        else
        if (this.BkMode == 1)
            color = this.BkColor;
        Len = Display_caption.length();
        VRectangle rect = null;
        // Without borders, a special line style draws the rectangle with color 0 and that style;
        // otherwise it is a plain filled rectangle.
        if (borderAvailable == false) {
            if (specialLineStyle)
                rect = new VRectangle(context, Bounds.left, Bounds.top, Bounds.getWidth(), Bounds.getHeight(), 0, lineStyle);
            else
                rect = new VRectangle(context, Bounds.left, Bounds.top, Bounds.getWidth(), Bounds.getHeight(), color);
        } else {
            InitBoxParameters();
            // Re-derives the border flags from FontStyle just as ReadParam does, with indexes 0 to
            // 3 for left, top, right and bottom. An F bit wins over an E bit. borderType true
            // selects the thin size in the inset calculations.
            if ((FontStyle & 0xFF0) != 0) {
                borderAvailable = true;
                if ((FontStyle & BG_F) != 0) {
                    border[0] = true;
                    borderType[0] = true;
                } else if ((FontStyle & BG_E) != 0) {
                    border[0] = true;
                    borderType[0] = false;
                } else {
                    border[0] = false;
                }

                if ((FontStyle & BH_F) != 0) {
                    border[1] = true;
                    borderType[1] = true;
                } else if ((FontStyle & BH_E) != 0) {
                    border[1] = true;
                    borderType[1] = false;
                } else {
                    border[1] = false;
                }

                if ((FontStyle & BD_F) != 0) {
                    border[2] = true;
                    borderType[2] = true;
                } else if ((FontStyle & BD_E) != 0) {
                    border[2] = true;
                    borderType[2] = false;
                } else {
                    border[2] = false;
                }

                if ((FontStyle & BB_F) != 0) {
                    border[3] = true;
                    borderType[3] = true;
                } else if ((FontStyle & BB_E) != 0) {
                    border[3] = true;
                    borderType[3] = false;
                } else {
                    border[3] = false;
                }
            }
            rect = new VRectangle(context, Bounds.left, Bounds.top, Bounds.getWidth(), Bounds.getHeight(), color, border,
                                  borderType, thickBorderColor, thinBorderColor, CPage.thickBorderSize, CPage.thinBorderSize);
        }
        // Kept so UpdateView can remove this rectangle before a rebuild.
        rectangleForNotification = rect;
        if (!Visible) rect.setVisibility(View.GONE);
        rect.setId(idViewZone);
        idViewZone++;
        // With a caption, the rectangle sits one z step below the text views, which use
        // -(MAXPRIORITY - Priority) * 2. Example: a Priority 3 below MAXPRIORITY puts the text at
        // -6 and the rectangle at -7.
        if (Len == 0) {
            rect.setZ(-(MAXPRIORITY-Priority)*2);
        } else
            rect.setZ(-(MAXPRIORITY-Priority)*2 - 1);
        mainLayout.addView(rect);
        // An empty caption builds nothing more. The label's action goes on the rectangle, and the
        // id after it is returned.
        if (Len == 0) {
            if (HasAction) {
                if (PtAction != null)
                    rect.addAction(PtAction.GetTypeAction(), PtAction.GetParameter1(), PtAction.GetParameter2());
            }
            return idViewZone;
        }
        Splitter splitter = new Splitter(context);
        // The low four FontStyle bits are the face style. Values 5, 7, 8 and 9 underline the
        // measuring paint, matching the underlined emphasis styles below.
        int faceStyle = FontStyle & 15;
        // lineSize keeps the requested size before getBestFont replaces FontSize. A text pad does
        // this only once, so rebuilds reuse the first result instead of sending the adjusted size
        // through getBestFont again.
        if (!textpad)
        {
            lineSize = FontSize;
            FontSize = Splitter.getBestFont(context, FontName, faceStyle, FontSize);
        }
        else
        if (!updated)
        {
            lineSize = FontSize;
            FontSize = Splitter.getBestFont(context, FontName, faceStyle, FontSize);
            updated = true;
        }

        // The shared WhispClient TextView supplies the paint Splitter measures plain text with.
        // Its size, typeface and flags are set here before the split.
        TextView testTextView = WhispClient.textView;

        testTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) FontSize);
        TextPaint paint = testTextView.getPaint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(Splitter.currentTypeface);
        paint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
        if (faceStyle == 5 || faceStyle == 7 || faceStyle == 8 || faceStyle == 9) {
            underline = true;
            testTextView.getPaint().setUnderlineText(true);
        }

        // Link tokens are measured with a separate paint that uses the link typeface and
        // underlining.
        TextView testTextViewLink = new TextView(context);
        testTextViewLink.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) FontSize);

        TextPaint paintLink = testTextViewLink.getPaint();
        paintLink.setAntiAlias(true);
        paintLink.setSubpixelText(true);
        paintLink.setTypeface(Splitter.linkTypeface);
        paintLink.setUnderlineText(true);

        // Splitting happens inside the inner rectangle, so text never overlaps the borders.
        CRect FinalRect0 = AdjustLabelForSplitter(Bounds.left, Bounds.top, Bounds.getWidth(), Bounds.getHeight());

        // Only a return value of 1 builds text views. Any other value returns the id just after
        // the rectangle.
        if (splitter.initSplitter(FinalRect0.left, FinalRect0.top, FinalRect0.getWidth(), paint, paintLink,
                FontSize, lineSize, AlignHoriz, FontStyle, Display_caption, Len) == 1) {
            // Only text pads keep the caption after splitting, because UpdateContent compares it
            // with each notification body.
            if (!textpad)
                Display_caption = null;	
            TokenShortText[] txt = splitter.getTextViewAndStatus(1);
            if (txt==null) return idViewZone;
            // nbViews sets how many tokens are drawn. Any token actions make the label clickable
            // even without a label-level action.
            nb_blocs=splitter.status.nbViews;
            if (splitter.status.nbActions > 0) {
                HasAction = true;
            }
            int Color = this.ForeColor;
            int LFCR = LinkForeColor;
            int SFCR = SearchForeColor;
            int SBCR = SearchBackColor;
            AdjustAlign(txt, splitter.status.totalHeight, FinalRect0.getHeight());
             for (int i = 0; i < nb_blocs; i++) {
            	 TokenShortText token = txt[i];

                 CRect FinalRect = token.rect;
                 // A single plain block is stretched to the inner right edge, so its alignment
                 // inside the VLabel uses the full width.
                 if (nb_blocs ==1 && token.Presentation == PRESENTATION_INIT)
                     FinalRect.right = FinalRect0.right;
                 // A block of three or more characters that crosses the inner bottom edge ends the
                 // loop, so no later block is drawn.
                 if (FinalRect.top + FinalRect.getHeight() > FinalRect0.bottom) {
                     if (token.text.length() >= 3) { //if last token does not have text content let it be if bounds verified
                         break;
                     }
                 }
                 VLabel lb = new VLabel(context, FinalRect.left, FinalRect.top, FinalRect.getWidth(), FinalRect.getHeight(), token.text,
                        Splitter.currentTypeface, FontSize, AlignHoriz, ForeColor, color);
                 lb.setZ(-(MAXPRIORITY-Priority)*2);
                 // The token's text is released once the VLabel holds it.
                 token.text = null;
                 if (textpad) {
                    viewsForNotification.add(lb);
                 }

                 if (!Visible) lb.setVisibility(View.GONE);
                 if (Splitter.currentlinear)
                    lb.setPaintFlags(lb.getPaintFlags() | Paint.LINEAR_TEXT_FLAG);

                 lb.setId(idViewZone);
                 idViewZone++;
                 switch(token.Presentation) {
                    case PRESENTATION_INIT:
                         if (underline)
                             lb.setPaintFlags(lb.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                         else
                             lb.setPaintFlags(lb.getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                         break;
                    case PRESENTATION_SEARCH:
                         // Search colors fall back to the current page when the label has none,
                         // and the text color falls back to ForeColor when the page gives 0.
                         if (SearchForeColor == 0) {
                             // search colors come from the current page
                             ptr_page = GetHandler().GetCurrentPage();
                             SFCR = ptr_page.GetSFCR();
                             if (SFCR == 0)
                                 SFCR = this.ForeColor;
                             SBCR = ptr_page.GetSBCR();
                         }
                         lb.setPaintFlags(lb.getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                         lb.setTextColor(SFCR);
                         lb.setBackgroundColor(SBCR);
                         break;
                    case PRESENTATION_LINK:
                        // The page's link color is cached in LinkForeColor, so later link tokens
                        // skip this lookup. LFCR becomes that page color only when both the
                        // label's starting value was 0 and the page gives a non-zero value;
                        // otherwise it is the foreground color.
                        if (LinkForeColor == 0) {
                            ptr_page = GetHandler().GetCurrentPage();
                            LinkForeColor = ptr_page.GetLFCR();
                            if (LFCR == 0 && LinkForeColor != 0)
                                LFCR = LinkForeColor;
                            else
                                LFCR = Color;
                        }
                        lb.setTextColor(LFCR);
                        lb.setPaintFlags(lb.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                        break;
                    case PRESENTATION_SEARCH_LINK:
                        if (LinkForeColor == 0) {
                            ptr_page = GetHandler().GetCurrentPage();
                            LinkForeColor = ptr_page.GetLFCR();
                            if (LFCR == 0 && LinkForeColor != 0)
                                LFCR = LinkForeColor;
                            else
                                LFCR = Color;
                        }
                        // Same fallback for a search link: page colors are used when the label's
                        // own are 0. Otherwise the text falls back to ForeColor and the background
                        // to the label's background color.
                        if (SearchForeColor == 0) {
                            ptr_page = GetHandler().GetCurrentPage();
                            SearchBackColor = ptr_page.GetSBCR();
                            SearchForeColor = ptr_page.GetSFCR();
                            if (SFCR == 0 && SearchForeColor != 0)
                                SFCR = SearchForeColor;
                            else
                                SFCR = Color;
                            if (SBCR == 0 && SearchBackColor != 0)
                                SBCR = SearchBackColor;
                            else
                                SBCR = color;
                        }
                        lb.setTextColor(SFCR);
                        lb.setBackgroundColor(SBCR);
                        lb.setPaintFlags(lb.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                        break;
                    // Filler tokens get no extra styling beyond the label defaults.
                    case PRESENTATION_FIL:
                        break;
                    // Emphasis styles use the low four bits. 1 to 4 map to normal, bold, italic
                    // and bold italic. 5 and 7 to 9 are underlined variants, and 6 is normal.
                    case PRESENTATION_EMPHASIS: {
                        DescEmphasis emphasis = token.emphasis;
                        int style = emphasis.style & 0xf;
                        if (style == 1)
                            lb.setTypeface(null, Typeface.NORMAL);
                        if (style == 2)
                            lb.setTypeface(null, Typeface.BOLD);
                        if (style == 3)
                            lb.setTypeface(null, Typeface.ITALIC);
                        if (style == 4)
                            lb.setTypeface(null, Typeface.BOLD_ITALIC);
                        if (style == 5) {
                            lb.setTypeface(null, Typeface.NORMAL);
                            lb.setPaintFlags(lb.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        }
                        if (style == 6)
                            lb.setTypeface(null, Typeface.NORMAL);
                        if (style == 7) {
                            lb.setTypeface(null, Typeface.BOLD);
                            lb.setPaintFlags(lb.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        }
                        if (style == 8) {
                            lb.setTypeface(null, Typeface.BOLD_ITALIC);
                            lb.setPaintFlags(lb.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        }
                        if (style == 9) {
                            lb.setTypeface(null, Typeface.ITALIC);
                            lb.setPaintFlags(lb.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        }
                        // frame drawn around the emphasized text
                        if (CltObject.setBorder(emphasis.style, border)) {
                            VRectangle frame = new VRectangle(context, FinalRect.left - 1, FinalRect.top - 1,
                                    FinalRect.getWidth() + 2, FinalRect.getHeight() + 2, 0, border, borderType,
                                    emphasis.forecolor, emphasis.forecolor, 1, 1);
                            if (textpad)
                                viewsForNotification.add(frame);
                            if (!Visible) frame.setVisibility(View.GONE);
                            mainLayout.addView(frame);
                        }
                        lb.setPaintFlags(lb.getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                        lb.setTextColor(emphasis.getForecolor());
                        lb.setBackgroundColor(emphasis.getBackcolor());
                        break;
                    }
                    // The image is looked up by file name, and -1 means it is not available, in
                    // which case the block stays a text label. When found, a VPicture takes its
                    // place, and lb is cleared so no text view is added.
                    case PRESENTATION_ICON:
                        String filename = token.image.filename;
                        int id = GetHandler().GetImages(filename);
                        if (id != -1) {
                           imageWhisp imgw = GetHandler().GetImages(id);
                           VPicture pict = new VPicture(context, FinalRect.left, FinalRect.top, token.image.width, token.image.height, imgw.databyte, BkMode);
                           pict.setId(idViewZone);
                           pict.setZ(-(MAXPRIORITY-Priority)*2);
                           if (token.action != null)
                               pict.addAction(token.action.getActionNum(), token.action.getParam1(), token.action.getParam2());
                           if (!Visible) pict.setVisibility(View.GONE);
                           mainLayout.addView(pict);
                           if (textpad)
                               viewsForNotification.add(pict);
                           lb = null;
                       }
                       break;
                 }
                //Action
                 if (HasAction && lb != null) {
                    if (PtAction != null)
                        lb.addAction(PtAction.GetTypeAction(), PtAction.GetParameter1(), PtAction.GetParameter2());
                    else {
                        if (token.action != null)
                            lb.addAction(token.action.getActionNum(), token.action.getParam1(), token.action.getParam2());
                    }
                 }

                 if (lb != null)
                    mainLayout.addView(lb);
             }
        }
        return idViewZone;
    }

    /**
     * Returns the live Bounds object, so changes made by the caller affect this label.
     */
    CRect GetChangedArea() {
        return (Bounds);
    }

    /**
     * Parses, in order, the element part, the input binding, the graphic-object part, the object
     * part (only when visible or a text pad), the alignment, the caption and the action. Any
     * exception is caught and printed, leaving the fields parsed up to that point.
     */
    public void ReadParam(String param) {
        String rest;
        int i, j, k, l;
        int len;
        try {
            k = 0;
            i = 0;

            rest = ReadParamCElement_old(param);
            // A positive IdMes ties the label to an input entry. Only an indirect alpha entry
            // turns it into a text pad, and Associate registers IdObj with that entry.
            if (IdMes > 0)
            {
                textPadIndex = GetHandler().GetInputEntry(IdMes, CGEdit.TYPE_ALPHA_INDIRECT);
                typeTextPad = GetHandler().GetInputEntryType(textPadIndex);
                if (typeTextPad == CGEdit.TYPE_ALPHA_INDIRECT) {
                    GetHandler().Associate(textPadIndex, this.IdObj);
                    textpad = true;
                    viewsForNotification = new ArrayList<>();
                }
            }

            rest = ReadParamCGObject(rest);
            code_retour = Visible;
            if ((Visible) || (textpad))
            {
                rest = ReadParamCltObject(rest);

                // Border flags come from FontStyle bits with the same mapping BuildView uses:
                // indexes 0 to 3 for left, top, right and bottom, F before E.
                if ((FontStyle & 0xFF0) != 0) {
                    borderAvailable = true;
                    if ((FontStyle & BG_F) != 0) {
                        border[0] = true;
                        borderType[0] = true;
                    }
                    else if ((FontStyle & BG_E) != 0) {
                        border[0] = true;
                        borderType[0] = false;
                    }
                    else border[0] = false;

                    if ((FontStyle & BH_F) != 0) {
                        border[1] = true;
                        borderType[1] = true;
                    }
                    else if ((FontStyle & BH_E) != 0) {
                        border[1] = true;
                        borderType[1] = false;
                    }
                    else border[1] = false;

                    if ((FontStyle & BD_F) != 0) {
                        border[2] = true;
                        borderType[2] = true;
                    }
                    else if ((FontStyle & BD_E) != 0) {
                        border[2] = true;
                        borderType[2] = false;
                    }
                    else border[2] = false;

                    if ((FontStyle & BB_F) != 0) {
                        border[3] = true;
                        borderType[3] = true;
                    }
                    else if ((FontStyle & BB_E) != 0) {
                        border[3] = true;
                        borderType[3] = false;
                    }
                    else border[3] = false;
                }

                // Any bit in 0xF000 sets specialLineStyle. The first matching style among dash,
                // dot, dash-dot and dash-dot-dot sets lineStyle.
                if ((FontStyle & 0xF000) != 0) {
                    specialLineStyle = true;
                    if ((FontStyle & STYLE_DASH) != 0) {
                        lineStyle = LINESTYLE_DASH;
                        specialLineStyle = true;
                    }
                    else if ((FontStyle & STYLE_DOT) != 0) {
                        lineStyle = LINESTYLE_DOT;
                        specialLineStyle = true;
                    }
                    else if ((FontStyle & STYLE_DASHDOT) != 0) {
                        lineStyle = LINESTYLE_DASHDOT;
                        specialLineStyle = true;
                    }
                    else if ((FontStyle & STYLE_DASHDOTDOT) != 0) {
                        lineStyle = LINESTYLE_DASHDOTDOT;
                        specialLineStyle = true;
                    }
                }

                // The field between the first two stars is read as decimal digits. Example: "*20*"
                // gives Align 20, so 20 & 3 = 0 is CENTER, and the set VCENTER bit gives
                // VCENTERJUSTIFIED. An empty field leaves Align as it was.
                i = rest.indexOf("*", 0);
                j = rest.indexOf("*", i + 1);
                if (j - i > 1) {
                    Align = 0;
                    for (k = i + 1; k < j; k++)
                    {
                        Align = Align * 10 + (rest.charAt(k) - 48);
                    }
                }
                else {
                    AlignHoriz = CENTER;
                    AlignVert = VTOPJUSTIFIED;
                }

                // ALIGN keeps the low six bits. A zero result falls back to centered,
                // top-justified text.
                if (ALIGN(Align) != 0) {
                    AlignHoriz = ALIGN_H(Align);
                    if ((Align & VCENTER) != 0)
                        AlignVert = VCENTERJUSTIFIED;
                    else if ((Align & VBOTTOM) != 0)
                        AlignVert = VBOTTOMJUSTIFIED;
                    else
                        AlignVert = VTOPJUSTIFIED;
                }
                else {
                    AlignHoriz = CENTER;
                    AlignVert = VTOPJUSTIFIED;
                }

                // The caption starts after the star that closes the alignment field. Its end is
                // found by scanning back from the end of the string past five stars, so stars
                // inside the caption stay in it. The tail, starting with that star, goes to
                // Action.ReadParam.
                k = rest.indexOf("*", j);
                k++;
                l = rest.length();
                len = 5;
                l--;
                // Get the end of the text string
                while (len != 0)
                {
                    if (rest.charAt(l) == '*')
                        len--;
                    l--;
                }

                // When nothing lies between the two ends, the caption keeps its previous value.
                if ((l + 1) - k > 0)
                {
                    Display_caption = rest.substring(k, l + 1);
                    
                    // A caption starting with backslash-f names an XML file under PathWorking, and
                    // the text of its first TEXT element becomes the caption. A path resolving
                    // outside the working folder throws, so the caption stays the file reference
                    // and no action is parsed.
                    if (Display_caption.startsWith("\\f")){
                    	File xmlFile = new File(WhispClient.PathWorking + Display_caption.substring(2, Display_caption.length()));
                    	if (!isInWorkingFolder(xmlFile))
                    	    throw new IOException("file outside working folder: " + xmlFile.getPath());
                    	DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                        org.w3c.dom.Document document = builder.parse(xmlFile);
                        NodeList nl = document.getElementsByTagName("TEXT");
                       
                        Display_caption = nl.item(0).getFirstChild().getNodeValue();
                    }
                }
                rest = rest.substring(l + 1, rest.length());

                // If Action.ReadParam rejects the tail, the action is dropped, and the label is
                // not clickable.
                PtAction = new Action();
                boolean b = PtAction.ReadParam(rest);
                if (b)
                {
                    PtAction.SetRedrawMode(this.GetTransitionMode());
                    HasAction = true;
                }
                else
                {
                    PtAction = null;
                    HasAction = false;
                }
            }
        }
        catch (Exception ex) {
            System.out.println("readparam exception "+ex.getMessage());
        }
    }

    /**
     * Canonical paths resolve ".." segments and links before the prefix check. The trailing
     * separator keeps a sibling such as "/work2/x" from matching a base of "/work".
     */
    private static boolean isInWorkingFolder(File file) throws IOException {
        String base = new File(WhispClient.PathWorking).getCanonicalPath();
        if (!base.endsWith(File.separator))
            base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    Action GetAction()
    {
        return (PtAction);
    }

    void SetJustified(int x) {
        Align = x;
    }

    int GetJustified() {
        return (Align);
    }

    /**
     * Builds the serialized form in the order ReadParam reads it: the parent parts tagged LABELXT,
     * then star-separated alignment and caption, then the action.
     */
    void SetStringParam(String t, CLabel pt)
    {
        String s = t + "**LABELXT";
        s = this.SetStringParam(s, (CElement) pt);
        s = this.SetStringParam(s, (CGObject) pt);
        this.SetStringParam(s, (CltObject) pt);
        s += "*" + Align;
        s += "*" + Display_caption;
        if (PtAction != null)
            PtAction.SetStringParam(s);
    }

    /**
     * Copies the base state and alignment. The action is rebuilt from name and parameters into
     * this label's own Action, reusing it if present, so the two labels never share one object. A
     * source without an action clears ours.
     */
    @Override
    void Copy(CElement element) {
        CLabel pt = (CLabel)element;
        super.Copy(pt);
        this.SetJustified(pt.GetJustified());
        if (pt.GetAction() == null) {
            this.PtAction = null;
            return;
        }
        if (this.PtAction == null)
            this.PtAction = new Action();
        String s = pt.GetAction().GetActionName();
        this.PtAction.SetAction(s);
        this.PtAction.SetParameter1(pt.GetAction().GetParameter1());
        this.PtAction.SetParameter2(pt.GetAction().GetParameter2());
    }

    @Override
    public int GetType() {return(CPage.LABEL_TXT);}

    /**
     * Returns -1 when there is no action, mirroring the empty string from GetParameter2.
     */
    @Override
    public int GetParameter1()
    {
        if (PtAction != null)
            return (PtAction.GetParameter1());
        else
            return (-1);
    }

    @Override
    public String GetParameter2()
    {
        if (PtAction != null)
            return (PtAction.GetParameter2());
        else
            return ("");
    }

    /**
     * Index 0 to 3 stands for left, top, right and bottom, as used in AdjustLabelForSplitter.
     */
    public boolean getborder(int i) {
        return(border[i]);
    }

    public boolean getborderType(int i) {
        return(borderType[i]);
    }

    public long getthickBorderSize(){
    	return thickBorderSize;
    }
    
    public long getthinBorderSize(){
    	return thinBorderSize;
    }

    String GetTypeName() {
        return "LABELXT";
    }

    /**
     * Example: ALIGN(22) = 22, ALIGN_H(22) = 2 (LEFTJUSTIFIED) and ALIGN_V(22) = 16 (VBOTTOM).
     */
    static final int ALIGN(int x){return (x & 0x3f);}
    static final int ALIGN_H(int x){return (x & ALIGN_HORIZ_MASK);}
    static final int ALIGN_V(int x){return (x & ALIGN_VERT_MASK);}

    /**
     * Sets FontSize directly. Once a text pad has computed its font, BuildView no longer runs
     * getBestFont, so this value is used as it is.
     */
    public void SetFontSizeVar(int size)
    {
    	FontSize = size;
    }

    /**
     * Meant for text pads after their first BuildView, since it relies on the saved layout and the
     * tracked view list. A visible label removes its rectangle and tracked views, then rebuilds at
     * the saved id with zero offsets, because Bounds was already shifted. A hidden label only
     * removes them and invalidates the layout when something was removed.
     */
    void UpdateView(){
        int i;

        if (Visible == true) {
            if (rectangleForNotification!=null) {
                rectangleForNotification.setVisibility(View.GONE);
                _v.relativelayout.removeView(rectangleForNotification);
                rectangleForNotification = null;
            }

            for (i=0; i<viewsForNotification.size(); i++) {
                viewsForNotification.get(i).setVisibility(View.GONE);
                _v.relativelayout.removeView(viewsForNotification.get(i));
            }

            viewsForNotification.clear();

            BuildView(_context, _v, _index, 0, 0);
            _v.relativelayout.invalidate();
        }
        else {
            boolean redraw = false;
            if (rectangleForNotification!=null) {
                rectangleForNotification.setVisibility(View.GONE);
                _v.relativelayout.removeView(rectangleForNotification);
                rectangleForNotification = null;
                redraw = true;
            }

            for (i=0; i<viewsForNotification.size(); i++) {
                viewsForNotification.get(i).setVisibility(View.GONE);
                _v.relativelayout.removeView(viewsForNotification.get(i));
                redraw = true;
            }

            if (redraw) {
                viewsForNotification.clear();
                _v.relativelayout.invalidate();
            }
        }
    }

    /**
     * This method is to be called when the text changes in a CLabel
     * It requires a specific notification if the text pad is to be used
     * @return true when the label has to be rebuilt
     */
    public boolean UpdateContent(){
        if (textpad) {
            boolean changed = false;
            boolean updated = false;

            // A null notification changes nothing, though the first call still returns true.
            textpad_notification notification = GetHandler().GetNotificationData(textPadIndex);

            if (notification!=null) {
                //Did the notification contain an updated Visible state?
                if (Visible != notification.Visible) {
                    Visible = notification.Visible;
                    changed = true;
                }
                
                if (!Display_caption.equals(notification.Body)) {
                	Display_caption = notification.Body;
                	
                	// The escape sequences \P, \S and \C in the body become ':', '*' and ','
                	// respectively.
                	if (Display_caption.indexOf("\\P") != -1)
                        Display_caption = Display_caption.replace("\\P", ":");
                    if (Display_caption.indexOf("\\S") != -1)
                    	Display_caption = Display_caption.replace("\\S", "*");
                    if (Display_caption.indexOf("\\C") != -1)
                    	Display_caption = Display_caption.replace("\\C", ",");
                    
                    Len = Display_caption.length();
                    changed = true;
                }

                //Did the notification contain an updated ForeColor?
                if (Len > 0 && notification.ForeColor.length() == 9) {
                    final int texto_coul = AlphaToColor(notification.ForeColor);
                    if (texto_coul != this.ForeColor) {
                        this.ForeColor = texto_coul;
                        changed = true;
                    }
                }

                //Did the notification contain an updated Width?
                if (notification.WidthPurcentage != currentWidthPurcentage) {
                    if (initialBounds == null)
                        initialBounds = new CRect(Bounds);
                    // Example: Width 200 at 50 percent puts the right edge 100 past the initial
                    // left. Integer division truncates.
                    Bounds.right = initialBounds.left + Width * notification.WidthPurcentage / 100;
                    currentWidthPurcentage = notification.WidthPurcentage;
                    changed = true;
                }

                //Did the notification contain an updated Height?
                if (notification.HeightPurcentage != currentHeightPurcentage) {
                    if (initialBounds == null)
                        initialBounds = new CRect(Bounds);
                    Bounds.bottom = initialBounds.top + Height * notification.HeightPurcentage / 100;
                    currentHeightPurcentage = notification.HeightPurcentage;
                    changed = true;
                }

                // A 9-character background switches the label to opaque mode with that color.
                // Otherwise BkMode becomes 0 without marking a change.
                if (notification.BackColor.length() == 9) {
                    //Did the notification contain an updated BkMode?
                    this.BkMode = 1;
                    //Did the notification contain an updated BkColor?
                    int back_coul = AlphaToColor(notification.BackColor);
                    if (back_coul != this.BkColor) {
                        this.BkColor = back_coul;
                        changed = true;
                    }
                }
                else
                    this.BkMode = 0;

                // A notification with an action creates one, or updates it when the sender id or
                // parameter differs. A notification without one removes any existing action.
                if (notification.Action) {
                    if (PtAction == null) {
                        PtAction = new Action();
                        HasAction = true;
                        PtAction.SetAction ( notification.TypeAction );
                        PtAction.SetParameter1 ( notification.SenderId );
                        PtAction.SetParameter2 ( notification.Parameter );
                        changed = true;
                    }
                    else if (notification.SenderId != PtAction.GetParameter1()) {
                        PtAction.SetParameter1(notification.SenderId);
                        PtAction.SetParameter2(notification.Parameter);
                        HasAction = true;
                        changed = true;
                    }
                    else if (!notification.Parameter.equals(PtAction.GetParameter2())) {
                        PtAction.SetParameter1(notification.SenderId);
                        PtAction.SetParameter2(notification.Parameter);
                        HasAction = true;
                        changed = true;
                    }
                }
                else {
                    if (HasAction && PtAction!=null) {
                        PtAction = null;
                        HasAction = false;
                        changed = true;
                    }
                }
            }

            // The local flag shadows the field. The first call always returns true so the label
            // gets drawn, and later calls return true only when something changed.
            if (!firstUpdateDraw) {
                updated = true;
                firstUpdateDraw = true;
            }
            else
                updated = changed;

            return updated;
        }
        else {
            return false;
        }
    }

    /**
     * Empty override, so collecting a label runs no cleanup.
     */
    @Override
    protected void finalize() {}
}
