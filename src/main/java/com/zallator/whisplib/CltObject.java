/*
 * Base for client-side graphic objects: it adds colors, font, line style and border settings to
 * CGObject. The handler lives in the static CHandler.PtHandler, so SetHandler changes it for every
 * object. setBorder decodes a border style word into the static border and borderType arrays.
 */
package com.zallator.whisplib;

import android.graphics.Color;

public class CltObject extends CGObject
{

	@Override
	public	CHandler GetHandler() {
		return CHandler.PtHandler;
	}

	@Override
	public	void SetHandler(CHandler ptHandler) {
		// Static field: this sets the handler for every object, not just this one.
		CHandler.PtHandler = ptHandler;
	}

	//GETTER SETTER

	public void SetBkColor(int couleur) {
		BkColor=couleur;
	}
	
	static final int DEFAULT=1;
	
	protected int BkColor;
	protected int FontSize;
	protected int ForeColor;
	protected int LinkForeColor;
	protected int SearchBackColor;
	protected int SearchForeColor;

	protected int FontStyle = 0;
	
	/**
	 * Each side has an _F bit, read as a thin border, and an _E bit, read as a thick one;
	 * setBorder checks _F first. Array indexes 0 to 3 correspond to BG, BH, BD and BB.
	 */
	public static final int BD_E = 0x400;
	public static final int BD_F = 0x40;
	public static final int BB_E = 0x800;
	public static final int BB_F = 0x80;
	public static final int BH_E = 0x200;
	public static final int BH_F = 0x20;
	public static final int BG_E = 0x100;
	public static final int BG_F = 0x10;
    
	static final int DEFAULTFONTSIZE=13;//police par défaut
	

	int lineSize;
	int lineStyle;
	boolean specialLineStyle;

	/**
	 * Shared by all objects, so each setBorder call overwrites what the previous call stored.
	 */
	static boolean[] border=new boolean[4];
	static boolean[] borderType=new boolean[4];

	static boolean EborderAvailable=false;

	static final String CRLF="\n";

	protected String FontName = "";

	protected boolean underline = false;	

	boolean borderAvailable = false;

	
	static public final boolean THINBORDER = true;
	static public final boolean THICKBORDER = false;

	// default line style
	public static final int LINESTYLE_NORMAL = 0;
	// dash line
	public static final int LINESTYLE_DASH = 1;
	//dot line
	public static final int LINESTYLE_DOT = 2;
	// dash-dot line
	public static final int LINESTYLE_DASHDOT = 3;
	// dash-dot-dot line
	public static final int LINESTYLE_DASHDOTDOT = 4;

	public static final int STYLE_DASH = 4096;
	public static final int STYLE_DOT = 8192;
	public static final int STYLE_DASHDOT = 16384;
	public static final int STYLE_DASHDOTDOT = 32768;


	int STYLE(int param)
	{
		// Clears only bit 0x8, e.g. 0x1F becomes 0x17.
		return param & (0xFFFFFFF7); 
	}

	public boolean HasAlpha = false;
	
	public int AlphaToColor(String str) {//fabrique une couleur à partir d'une couleur codée "alpha" chaine de 9 caractères
		int r, g, b;
		// Needs at least nine digits, three per channel, e.g. "255128000" gives r=255, g=128, b=0;
		// shorter or non-numeric input throws. Color.rgb returns an opaque color.
		r = Integer.valueOf(str.substring(0, 3));
		g = Integer.valueOf(str.substring(3, 6));
		b = Integer.valueOf(str.substring(6, 9));
		return Color.rgb(r, g, b);
	}
	
	public int RGB(int r, int g, int b) {
		return (Color.rgb(r, g, b));
	}

	void SetForeColor(int param) {
		ForeColor = param;
	}

	int GetBKColor() {
		return BkColor;
	}


	int GetForeColor() {
		return ForeColor;
	}

	int GetFontSize() {
		return FontSize;
	}

	int GetFontStyle() {
		return FontStyle;
	}

	void SetFontSize(int val) {
		FontSize = val;
	}


	void SetStringParam(String param, CltObject tmpCGEdit){
	}


	void SetCaption(String param){
	}


	void SetLineStyle(int style){
	}

	
	@Override
	void Copy(CElement from){
		// from must be a CltObject or the cast throws; beyond the parent's fields, only font size,
		// foreground and background colors are copied.
		CltObject cfrom = (CltObject) from;

		super.Copy(cfrom);
		SetFontSize(cfrom.GetFontSize());
		SetForeColor(cfrom.GetForeColor());
		SetBkColor(cfrom.GetBKColor());
	}

	
	

	public native String ReadParamCltObject(String str);

	
	// fills the static border and borderType arrays from the style bits; the array argument is not used
	public static boolean setBorder(int borderstyle, boolean[] borders)//pour appel global
	{
		EborderAvailable = false;
		// When no bit in 0xFF0 is set, the arrays keep their previous values and false is
		// returned. Example: 0x50 (BG_F plus BD_F) sets thin borders at indexes 0 and 2 and clears
		// 1 and 3.
		if ((borderstyle&0xFF0) != 0) {
			EborderAvailable = true;

			if ((borderstyle&BG_F) != 0) {
				border[0] = true; borderType[0] = CltObject.THINBORDER;
			}
			else {
				if ((borderstyle&BG_E) != 0) { border[0] = true; borderType[0] = CltObject.THICKBORDER; }
				else border[0] = false;
			}

			if ((borderstyle&BH_F) != 0) { border[1] = true; borderType[1] = CltObject.THINBORDER; }
			else {
				if ((borderstyle&BH_E) != 0) { border[1] = true; borderType[1] = CltObject.THICKBORDER; }
				else border[1] = false;
			}

			if ((borderstyle&BD_F) != 0) { border[2] = true; borderType[2] = CltObject.THINBORDER; }
			else {
				if ((borderstyle&BD_E) != 0) { border[2] = true; borderType[2] = CltObject.THICKBORDER; }
				else border[2] = false;
			}

			if ((borderstyle&BB_F) != 0) { border[3] = true; borderType[3] = CltObject.THINBORDER; }
			else {
				if ((borderstyle&BB_E) != 0) { border[3] = true; borderType[3] = CltObject.THICKBORDER; }
				else border[3] = false;
			}
		}
		return EborderAvailable;
	}

}
