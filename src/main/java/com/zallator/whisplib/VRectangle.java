/*
 * Draws a colored rectangle placed by top-left margins in a RelativeLayout, with either per-edge
 * borders or one patterned line along its bottom edge, and forwards clicks to an attached action.
 * Each constructor picks a drawing mode: the plain one draws only the background, the lineType one
 * sets specialLineStyle, and the border one sets borders and copies four edge flags. onDraw reads
 * these flags on every frame. It builds each Paint on first use and reuses it afterwards. Clicks
 * do nothing until addAction stores a DescAction in act.
 */
package com.zallator.whisplib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

public class VRectangle extends View {
	private Paint paintThin;
	private Paint paintThick;
	/**
	 * Border colors and sizes start from the CPage defaults; only the border constructor overrides
	 * them, and only for arguments other than -1.
	 */
	int BorderColorThin = CPage.THINBORDERCOLOR;
	int BorderColorThick = CPage.THICKBORDERCOLOR;
	int BorderSizeThin = CPage.THINBORDERSIZE;
	int BorderSizeThick = CPage.THICKBORDERSIZE;
	/**
	 * When true, onDraw strokes the edges flagged in border, indexed 0 left, 1 top, 2 right, 3
	 * bottom; borderType selects thin (true) or thick (false) for each edge.
	 */
	boolean borders; 
	boolean[] border;
	boolean[] borderType;
	/**
	 * Set only by the lineType constructor; LineStyle 1 to 4 selects dash, dot, dash-dot and
	 * dash-dot-dot, and any other value draws no line.
	 */
	boolean specialLineStyle;
	int LineStyle;

	// Ligne en pointillé
	private Paint paintDASH;
	
	private Paint paintDOT;
	int Line_thick = 2;
	/**
	 * DASH_SIZE and DOT_thick are the on and off interval lengths in pixels used by the
	 * DashPathEffect patterns below.
	 */
	int DASH_SIZE = 8;
	int DOT_thick = 2;
	int DOT_SIZE = 2;
	private Paint paintDASHDOT;
	private Paint paintDASHDOTDOT;

	DescAction act;
	
	/**
	 * Only this constructor adds the ALIGN_PARENT_LEFT and ALIGN_PARENT_TOP rules; all three
	 * constructors position the view through the Left and Top margins.
	 */
	public VRectangle(Context context, int Left, int Top, int X, int Y,
					int color) {
		super(context);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(X, Y);
		params.setMargins(Left, Top, 0, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);		
		this.setLayoutParams(params);
		this.setBackgroundColor(color);
		borders = false;
	    // The listener reads act at click time, so an action attached later by addAction is picked
	    // up without reinstalling it.
	    this.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            if(act!=null) act.Send();
	        }
	    });
	}
	
	public VRectangle(Context context, int Left, int Top, int X, int Y,
			int color, int lineType) {
		super(context);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(X, Y);
		params.setMargins(Left, Top, 0, 0);
		this.setLayoutParams(params);
		this.setBackgroundColor(color);
		specialLineStyle = true;
		borders = false;
		LineStyle = lineType;
	    this.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            if(act!=null) act.Send();
	        }
	    });		
	}
	
	public VRectangle(Context context, int Left, int Top, int X, int Y,
			int color, boolean[] border, boolean[] borderType,
			int ThickColor, int ThinColor, int ThickSize, int ThinSize) {
		super(context);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(X, Y);
		params.setMargins(Left, Top, 0, 0);
		this.setLayoutParams(params);
		this.setBackgroundColor(color);
		borders = true;
		// The flags are copied into new four-entry arrays, so both input arrays must hold at least
		// four entries or the loop throws ArrayIndexOutOfBoundsException.
		this.border = new boolean[4];
		this.borderType = new boolean[4];
		if(ThinColor != -1 )	BorderColorThin = ThinColor;
		if(ThickColor != -1 )	BorderColorThick = ThickColor;
		if(ThinSize != -1)	BorderSizeThin = ThinSize;
		if(ThickSize != -1) BorderSizeThick = ThickSize;
		
		for(int i = 0;i<4;i++)
		{
			this.border[i] = border[i];
			this.borderType[i] = borderType[i];
		}
	    this.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            if(act!=null) act.Send();
	        }
	    });
	}

	void createPaintThick()
	{
		paintThick = new Paint();
		paintThick.setStyle(Paint.Style.STROKE);
		paintThick.setColor(BorderColorThick);
		// Dividing the int size by 0.5 doubles it in floating point, so a border size of 3 gives a
		// 6-pixel stroke.
		paintThick.setStrokeWidth((float) (BorderSizeThick / 0.5));
		paintThick.setStrokeCap(Paint.Cap.BUTT);
		paintThick.setStrokeJoin(Paint.Join.MITER);
	}
	
	void createPaintThin()
	{
		paintThin = new Paint();
		paintThin.setStyle(Paint.Style.STROKE);
		paintThin.setColor(BorderColorThin);
		paintThin.setStrokeWidth((float) (BorderSizeThin / 0.5));
		paintThin.setStrokeCap(Paint.Cap.BUTT);
		paintThin.setStrokeJoin(Paint.Join.MITER);
	}

	void createPaintDOT() {
		paintDOT = new Paint();
		paintDOT.setAntiAlias(true); // set anti alias so it smooths
		paintDOT.setStyle(Paint.Style.STROKE); // set stroke
		paintDOT.setColor(Color.BLACK); // set the color
		paintDOT.setStrokeWidth((float) (CPage.thinBorderSize / 0.5)); // set stroke size
		// The intervals alternate on and off, 2 px drawn and 8 px skipped, and the phase of 1
		// shifts where the pattern starts. The width comes from CPage.thinBorderSize, not from
		// this view's border sizes.
		float f[] = { DOT_thick, DASH_SIZE, DOT_thick, DASH_SIZE };
		DashPathEffect dashPath = new DashPathEffect(f, 1);
		paintDOT.setPathEffect(dashPath);
	}
	
	
	void createPaintDASH() {
		paintDASH = new Paint();
		paintDASH.setAntiAlias(true); // set anti alias so it smooths
		paintDASH.setStyle(Paint.Style.STROKE); // set stroke
		paintDASH.setColor(Color.BLACK); // set the color
		paintDASH.setStrokeWidth((float) (CPage.thinBorderSize / 0.5)); // set stroke size
		float f[] = { DASH_SIZE, DASH_SIZE, DASH_SIZE, DASH_SIZE };
		DashPathEffect dashPath = new DashPathEffect(f, 1);
		paintDASH.setPathEffect(dashPath);
	}

	void createPaintDASHDOT() {
		paintDASHDOT = new Paint();
		paintDASHDOT.setAntiAlias(true); // set anti alias so it smooths
		paintDASHDOT.setStyle(Paint.Style.STROKE); // set stroke
		paintDASHDOT.setColor(Color.BLACK); // set the color
		paintDASHDOT.setStrokeWidth((float) (CPage.thinBorderSize / 0.5)); // set stroke size
		float f[] = { DASH_SIZE, DASH_SIZE, DOT_thick, DASH_SIZE };
		DashPathEffect dashPath = new DashPathEffect(f, 1);
		paintDASHDOT.setPathEffect(dashPath);
	}
	
	void createPaintDASHDOTDOT() {
		paintDASHDOTDOT = new Paint();
		paintDASHDOTDOT.setAntiAlias(true); // set anti alias so it smooths
		paintDASHDOTDOT.setStyle(Paint.Style.STROKE); // set stroke
		paintDASHDOTDOT.setColor(Color.BLACK); // set the color
		paintDASHDOTDOT.setStrokeWidth((float) (CPage.thinBorderSize / 0.5)); // set stroke size
		// Six intervals give one 8 px dash followed by two 2 px dots, with an 8 px gap after each.
		float f[] = { DASH_SIZE, DASH_SIZE, DOT_thick, DASH_SIZE, DOT_thick, DASH_SIZE};
		DashPathEffect dashPath = new DashPathEffect(f, 1);
		paintDASHDOTDOT.setPathEffect(dashPath);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(!borders)
		{
			// The line runs along the bottom edge of the canvas clip bounds, drawn from right to
			// left.
			if(specialLineStyle)
			{
				Rect rect = canvas.getClipBounds();
				if(LineStyle == 1)
				{
					if(paintDASH == null)
						createPaintDASH();
 					canvas.drawLine(rect.right, rect.bottom, rect.left, rect.bottom, paintDASH);
				}
				if(LineStyle == 2)
				{
					if(paintDOT == null)
						createPaintDOT();
 					canvas.drawLine(rect.right, rect.bottom, rect.left, rect.bottom, paintDOT);
				}
				if(LineStyle == 3)
				{
					if(paintDASHDOT == null)
						createPaintDASHDOT();
 					canvas.drawLine(rect.right, rect.bottom, rect.left, rect.bottom, paintDASHDOT);
				}
				if(LineStyle == 4)
				{
					if(paintDASHDOTDOT == null)
						createPaintDASHDOTDOT();
 					canvas.drawLine(rect.right, rect.bottom, rect.left, rect.bottom, paintDASHDOTDOT);
				}
			}
			return;
		}
		// Each flagged edge uses the thick paint when its borderType entry is false and the thin
		// paint when it is true; all four edges share the two paints.
		Rect rect = canvas.getClipBounds();
		if(border[0])
		{
			if(!borderType[0])
			{
				if(paintThick == null)
					createPaintThick();
				canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, paintThick);
			}
			else
			{
				if(paintThin == null)
					createPaintThin();
				canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, paintThin);
			}
		}
		if(border[1])
		{
			if(!borderType[1])
			{
				if(paintThick == null)
					createPaintThick();
				canvas.drawLine(rect.left, rect.top, rect.right, rect.top, paintThick);
			}
			else
			{
				if(paintThin == null)
					createPaintThin();
				canvas.drawLine(rect.left, rect.top, rect.right, rect.top, paintThin);
			}
		}
		if(border[2])
		{
			if(!borderType[2])
			{
				if(paintThick == null)
					createPaintThick();
				canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, paintThick);
			}
			else
			{
				if(paintThin == null)
					createPaintThin();
				canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, paintThin);
			}
		}
		if(border[3])
		{
			if(!borderType[3])
			{
				if(paintThick == null)
					createPaintThick();
				canvas.drawLine(rect.right, rect.bottom, rect.left, rect.bottom, paintThick);
			}
			else
			{
				if(paintThin == null)
					createPaintThin();
				canvas.drawLine(rect.right, rect.bottom, rect.left, rect.bottom, paintThin);
			}
		}
	}

	/**
	 * Builds the action and reports it to the simulator first. In simulator mode the method
	 * returns before registering the action or replacing the listener, but act is already set, so
	 * the constructor's listener still sends it on click. Otherwise the action is added to
	 * InterfaceIOActions' list, and a new listener replaces the old one.
	 */
	public void addAction(int action, int intParam, String strParam) {
	    act = new DescAction();
	    act.actionNum = action;
	    act.Param1 = intParam;
	    act.Param2 = strParam;
    	act.SendSimulator();
    	if (whisp.simulator)
    		return; // on n'ajoute pas l'action à la page si on est dans le simulateur
	    InterfaceIOActions.AddActionToListActions(act);		

		this.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            act.Send();
	        }
	    });
	}


}
