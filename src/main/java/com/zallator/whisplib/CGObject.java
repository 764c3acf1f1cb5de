/*
 * Base for graphical elements. It holds the geometry (X, Y, Width, Height), the on-screen
 * rectangle Bounds, visibility and background mode, and reaches the one shared CHandler through a
 * static field. ReadParamCGObject is native; subclasses call it after the element part, and
 * SetStringParam writes the geometry back as star-separated fields.
 */
package com.zallator.whisplib;

public class CGObject extends CElement {
	
	static final int MODEOPAQUE                  = 1;
	static final int MODETRANSPARENT             = 0;
	
	int GetY() {
		return(Y);
	}
	protected int Y;
	
	void SetY(int Num) {
		if (Y!= Num) 
			Y = Num;
	}
	
	
	int GetX()             {
		return(X);
	}
	protected int X;
	
	void SetX(int Num)     {
		if (X!= Num)
			X = Num;
	}
	
	int GetHeight() {
		return(Height);
	}
	public int Height;
	
	void SetHeight(int Num) {
		if (Height != Num)
			Height = Num;
	}
	int GetWidth() {
		return(Width);
	}
	public int Width;
	
	void SetWidth(int Num) {
		if (Width != Num)
			Width = Num;
	}
	
	
	void SetVisible(boolean NewVal) 
	{
		if ((!(Visible))&&(NewVal)) Visible=NewVal;
		Visible = NewVal;
	}
	
	public boolean GetVisible() {
		return(Visible);
	}

	@Override
	public CRect GetBounds() {
		return Bounds;
	}
	
	int GetBkMode()         
	{return(BkMode);}                                                        
	protected int BkMode;
	
	void SetBkMode(int NewVal) 
	{
		if (BkMode != NewVal)
			BkMode = NewVal;
	}	
	
	int GetBlinkMode()      
	{return(BlinkMode);}                                                   
	public int BlinkMode;
	
	
	
	/**
	 * The handler is static, so SetHandler on any object changes it for every object.
	 */
	public CHandler GetHandler(){return CHandler.PtHandler;}
	public void SetHandler(CHandler PtH){CHandler.PtHandler=PtH;}; 



	boolean Changed		   = false;
	/**
	 * Kept apart from X, Y, Width and Height; ResizeBounds (10, 20, 100, 50) gives left 10, top
	 * 20, right 110 and bottom 70.
	 */
	public CRect Bounds 	 	   = new CRect();
	int IndexOp    	   	     = 0;
	public boolean Blink;

	int Origin_Height;
	int Origin_Width;
	int Origin_X;
	int Origin_Y;
	int deltaX;
	int deltaY;

	// returns value followed by the geometry part of the parameter string
	String SetStringParam(String value,CGObject lpObj) {
		// Appends X, Y, Width and Height in that order; lpObj is not read.
		String ptStr = value + "*" + X;
		ptStr = ptStr + "*" + Y;
		ptStr = ptStr + "*" + Width;
		ptStr = ptStr + "*" + Height;
		return ptStr;
	}

	@Override
    void Copy(CElement Src) {
		CGObject lp_Src = (CGObject) Src;
		super.Copy(lp_Src);
		SetX(lp_Src.GetX());
		SetY(lp_Src.GetY());
		SetWidth(lp_Src.GetWidth());
		SetHeight(lp_Src.GetHeight());
		SetVisible(lp_Src.GetVisible());
		SetBkMode(lp_Src.GetBkMode());
	}

    void ResizeBounds(int x, int y, int width,int height) {
		if (Bounds == null) {
			Bounds = new CRect();
		}
		Bounds.left = x;
		Bounds.top = y;
		Bounds.right = x + width;
		Bounds.bottom = y + height;
	}

    public native String ReadParamCGObject(String param);
}
