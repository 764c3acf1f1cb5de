/*
 * Represents a text entry bound to a handler input entry. ReadParam parses the base parts, then
 * the caption, then the input type, which sets the numeric and password flags or, for the
 * command-line type, replaces the caption. It then reads the border flag and, the first time,
 * stores the caption as the entry's value. BuildView adds one VEdit carrying the type, caption,
 * font, colours and entry index.
 */
package com.zallator.whisplib;

import android.content.Context;

public class CGEdit  extends CltObject {

    protected Action PtAction;
    String StrBuffer="";
    private String ser_name;
    static final int ASR           	= 20;
    static final int XPATH         	= 30;
    int  InputType=0;
    boolean Password;
    boolean Border;
    /**
     * Handler input entry index, -1 until ReadParam or existAndChanged looks it up.
     */
    int     Int_St_Input=-1;
	static final int  TEXT_PAD_OFFSET=2;
    boolean  Numeric=false;
    /**
     * True after SetNumeric, false after SetPassword.
     */
    boolean mode=true;
    public  String Caption;
    int id_page=-1;
    int id_obj =-1;

    /**
     * Input type codes compared with InputType; the picture class also checks TYPE_MULTI_FILES.
     */
    public final static int TYPE_DIGITAL_SIGNATURE = 12;
    public final static int TYPE_ALPHA = 0;
    public final static int TYPE_DATE = 3;
    public final static int TYPE_PASSWD = 2;
    public final static int TYPE_NUM =1;
    public final static int TYPE_PROCESS_INSTR = 6000;
    public final static int TYPE_ALPHA_INDIRECT = 5000;
    public final static int TYPE_MULTI_FILES = 4000;
    public final static int TYPE_INIT_VOCAL = 400;
    public final static int TYPE_INIT_CAMERA = 500;
    public final static int TYPE_LIST = 6;
    public final static int TYPE_GPS = 7;
	public final static int TYPE_CELLID = 8;
	public final static int TYPE_HAND_WRITING = 13;
	public final static int TYPE_CUR_VERS = 9;


	public final static int TYPE_CUR_LANGUAGE = 10;
	public final static int TYPE_VOCAL_STATUS = 11;

	
	public final static int TYPE_PACKAGE_INSTALLED = 200;
	
    public final static int TYPE_HOUR = 4;
    public final static int TYPE_CALENDAR = 5;
    public final static int TYPE_SIZE_SCREEN = 100;
    public final static int TYPE_CMD_LINE = 1000;
    public final static int TYPE_INIT_IMU = 600;
    public final static int TYPE_NEW_RESOLUTION = 3002;
    public final static int TYPE_PROCESS_PID = 3000;
    public final static int TYPE_PROCESS_WCLASS = 3001;
    public final static int TYPE_FILE_CONT_ERR = 2001;
    public final static int TYPE_FILE_CONT = 2000;
    public final static int TYPE_SCANNER = 40;
    public final static int TYPE_XPATH = 30;


	public CGEdit() {
		HasAction  	   	= false;
		Type          	= CPage.TEXT_PAD;
	}


	/**
	 * Adds one VEdit with id IdObj, placed relative to its LOAD group (Origin), and returns IdObj + 1.
	 */
	public int BuildView(Context context,VLoad v,int IdObj,int Origin_X,int Origin_Y) {

		// Shifts by the group origin in the arguments only, leaving Bounds unchanged.
		VEdit VEdit = new VEdit(context,Bounds.left-Origin_X,Bounds.top-Origin_Y,Bounds.getWidth(),Bounds.getHeight(),this.InputType,this.Caption,this.FontSize,this.ForeColor,BkColor,Int_St_Input);
		VEdit.setId(IdObj);
		int zIdx= (MAXPRIORITY-Priority)*(2);
		VEdit.setZ(-zIdx);
		v.relativelayout.addView(VEdit);
		return IdObj+1;
	}
			


	public   void  ReadParam(String ptStr) {

		ptStr = ReadParamCElement_old(ptStr);
		ptStr = ReadParamCGObject(ptStr);
		code_retour = Visible;
		ptStr = ReadParamCltObject(ptStr);

		// Counts stars from the last character down to index 1; the loop leaves s at 0, so the
		// searches below start at the beginning.
		int s = ptStr.length() - 1;
		int Ok = 0;
		// count the separators of the remaining parameter string
		while (s != 0) {
			if (ptStr.charAt(s) == '*') Ok++;
			s--;
		}
		Caption = "";
		// With fewer than 5 stars the caption is the text between the first two stars.
		if (Ok < 5) {
			int start = ptStr.indexOf(Character.toString('*'), s);
			start++;
			s = ptStr.indexOf(Character.toString('*'), start);
			if (s - start > 0)
				Caption = ptStr.substring(start, s);
		} else if (Ok > 4) {
			int start = ptStr.indexOf(Character.toString('*'), s);
			start++;
			// With 5 or more, the caption ends at length + start - 7; length 20 and a first star
			// at index 0 give start 1 and characters 1 to 13.
			s = (ptStr.length() + start) - 7;
			Caption = ptStr.substring(start, s);

		}
			// The field after the caption is the input type.
			s = ptStr.indexOf(Character.toString('*'), s);
			s++;
			Ok = ptStr.indexOf(Character.toString('*'), s);

			if (Ok - s > 0) {
				String ptInteger = ptStr.substring(s, Ok);
				InputType  = Integer.parseInt(ptInteger);
				switch (InputType) {

					case TYPE_ALPHA: {
						SetNumeric(false);
						break;
					}
					case TYPE_NUM: {
						SetNumeric(true);
						break;
					}
					case TYPE_PASSWD: {
						SetNumeric(false);
						SetPassword(true);
						break;
					}
					// The command line replaces the parsed caption and is what gets stored in the
					// entry below.
					case TYPE_CMD_LINE: {
						Caption = GetHandler().GetCmdLine();
						break;
					}
					case TYPE_INIT_VOCAL: {
						System.out.println ("ObjStr "+ptStr);
						break;
					}
					case 25: {
						System.out.println ("25");
						break;
					}
					case TYPE_INIT_IMU: {
						System.out.println ("600");
						break;
					}
					case 601: {
						System.out.println ("601");
						break;
					}
				}

		}

			s = ptStr.indexOf(Character.toString('*'), Ok);

			s++;

			// The border flag is the single character after the next star; 1 turns it on and any
			// other digit turns it off.
			if (Integer.parseInt(ptStr.substring(s,s+ 1))==1)
				SetBorder( true);

			else
				SetBorder( false);

		// Only the first ReadParam looks up the entry; a missing entry (-1) stores nothing.
		if (Int_St_Input == -1) {
			Int_St_Input = GetHandler().GetInputEntry( IdMes, InputType);
			if (Int_St_Input != -1)
				GetHandler().AddInput( Int_St_Input, Caption);
		}

	}

	/**
	 * True only when the entry exists and its input is non-empty and equal to value; it also
	 * refreshes Int_St_Input.
	 */
	boolean  existAndChanged(String value) {
		if (!(GetHandler().ExistEntry( IdMes ))) return(false);
		Int_St_Input = GetHandler().GetInputEntry( IdMes, InputType);

		String Res = GetHandler().GetInput( Int_St_Input);
		if (Res.length()==0)return (false);
		if (value.equals(Res)) return(true);
		return (false);
	}

	void SetBorder(boolean NewVal) 
	{
		if (Border != NewVal)
			Border = NewVal;
	}

	void    SetNumeric(boolean NewVal)
	{
		mode=true;
		Numeric = NewVal;
	}

	void    SetPassword(boolean NewVal)
	{
		Password = NewVal;
		mode=false;
	}

	public int GetInputType() {
		return InputType;
	}

	@Override
	public int GetType() {
  		return CPage.TEXT_PAD;
  	};
}
