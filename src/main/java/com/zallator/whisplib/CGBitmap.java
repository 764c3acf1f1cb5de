/*
 * Represents a picture on a page. ReadParam parses its star-separated parameter string,
 * SetFileName sets the picture kind from the extension and fetches the image from the handler, and
 * BuildView adds a VImage or a VPicture to a VLoad's layout. When the picture belongs to a
 * multi-files textpad, ReadParam hides it and the first BuildView call saves its arguments.
 * UpdateContent applies the handler's textpad notification (visibility, file name, action) and
 * reports whether anything changed, and UpdateView removes the old view and calls BuildView again
 * with the saved arguments. The action lives in PtAction, with HasAction set alongside it.
 */
package com.zallator.whisplib;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class CGBitmap extends CGObject{

	final static  int MAXBITMAP=400;

	/**
	 * Picture kinds held in TypePicture; SetFileName only ever assigns EXT_APX, EXT_BJX, EXT_VRMX
	 * or EXT_UNKN.
	 */
	final static int EXT_APC		=0;
	final static int EXT_BJP		=1;
	final static int EXT_PUF		=2;
	final static int EXT_ANIM		=3;
	final static int EXT_SVG		=4;
	final static int EXT_APX		=5;
	final static int EXT_BJX		=6;
	final static int EXT_VRMX		=7;

	int TypePicture;

	final static int EXT_UNKN = 999999;

	/**
	 * Views made by BuildView: uiImageView on type 9 layouts, uiPictureView otherwise; UpdateView
	 * removes whichever one is set.
	 */
	VImage uiImageView;
	VPicture uiPictureView;	

	/**
	 * True only for vrmx or vrml names, which are never looked up in the handler.
	 */
	boolean file3D;

	/**
	 * Image fetched by SetFileName; BuildView adds no view while this or its databyte is null.
	 */
	private imageWhisp w_img;

	/**
	 * Starts with no action, no views and no saved BuildView arguments.
	 */
	public CGBitmap()
	{
		HasAction =false;
		Type= CPage.PICTURE;	
		this.uiPictureView=null;
		this.uiImageView=null;
		update=false;
	}

	/**
	 * Returns 0 when context or v is null, otherwise IdObj + 1 plus one for the view it adds; the
	 * view takes IdObj + 1. Example: IdObj 5 gives a view id of 6 and returns 7; a hidden picture
	 * returns 6.
	 */
	public int BuildView(Context context,VLoad v,int IdObj,int Origin_X, int Origin_Y) {

		int ident = IdObj + 1;
		if ((context==null)||(v==null))  {
			return 0;
		}

		// The first call for a textpad picture stores its arguments, and the rectangle of a type 9
		// layout (the page puts the layout's own type back afterwards), so that UpdateView can
		// rebuild the view later. Later calls keep the first values.
		if (textpad&&!update)
		{
			update=true;
			this._context=context;
			this._v=v;
			this._index=IdObj;
			this._offsetX=Origin_X;
			this._offsetY=Origin_Y;
			this._rect9=(v.type==9)?new CRect(v.rect):null;
		}		

		if (!Visible)
			return ident;

		if (w_img==null)
			return ident;
		if (w_img.databyte==null)
			return ident;		

		// layout type 9: image view placed on the layout rectangle
		if ((v.type==9)||(_rect9!=null))
		{
			// A saved type 9 rectangle wins over v.rect, so rebuilds keep the first placement.
			CRect Bounds = (_rect9!=null)?_rect9:v.rect;	

			int h = w_img.Height / Bounds.getHeight ();	    
			int w = w_img.Width / Bounds.getWidth();

			DescAction da= new DescAction();
			// The action is passed on only when a textpad entry exists for IdMes; with no entry
			// (-1) or no action, actionNum stays 0.
			if (PtAction!=null) 
			{
				int index = (GetHandler().GetInputEntry(IdMes, 0));
				if (index==-1) da.actionNum=0;
				else
				{
					da.actionNum=PtAction.TypeAction;
					da.Param1=PtAction.Parameter1;
					da.Param2=PtAction.Parameter2;
					da.indexTextpad=index;
					// The view receives the textpad's current input with the entry index.
					da.textpadContaint=GetHandler().GetInput(index);
				}
			}
			else da.actionNum=0;
			uiImageView = new VImage(context, Bounds.left,Bounds.top,Bounds.getWidth(),Bounds.getHeight(),w_img,da);
			// A higher Priority gives a smaller zIdx and so a higher Z; for example, Priority
			// MAXPRIORITY - 3 gives zIdx 6 and Z -6.
			int zIdx= (MAXPRIORITY-Priority)*(2);
			uiImageView.setZ(-zIdx);
			uiImageView.setId(ident++);
			v.relativelayout.addView(uiImageView);		         
		}

		else  {

			// Converts Bounds to coordinates relative to the origin. The shift is applied to the
			// stored rectangle itself, so UpdateView rebuilds with no further offset.
			Bounds.top = Bounds.top - Origin_Y;
			Bounds.bottom = Bounds.bottom - Origin_Y;
			Bounds.left = Bounds.left - Origin_X;
			Bounds.right = Bounds.right - Origin_X;
			_offsetX=0; _offsetY=0;

			uiPictureView = new VPicture(context, Bounds.left,Bounds.top,Bounds.right-Bounds.left,Bounds.bottom-Bounds.top, w_img.databyte,BkMode);
			uiPictureView.setId(ident++);
			int zIdx= (MAXPRIORITY-Priority)*(2);
			uiPictureView.setZ(-zIdx);
			uiPictureView.getZ();
			if (PtAction!=null) uiPictureView.addAction(PtAction.GetTypeAction(), PtAction.GetParameter1(), PtAction.GetParameter2());
			if ((v!=null)&&(v.relativelayout!=null)&&(uiPictureView!=null))
				v.relativelayout.addView(uiPictureView);	
		}    	
		return ident;
	}

	/**
	 * Sets FileName and takes the extension as everything after the first dot, so "a.b.apx" gives
	 * "b.apx" and EXT_UNKN. A name with no dot, or one that starts with a dot, changes only
	 * FileName; TypePicture, NbFile and w_img keep their values.
	 */
	void SetFileName(String value, int nf) {

		this.FileName = value;

		int posPoint = FileName.indexOf(".");
		if(posPoint > 0)
		{
			String ext = FileName.substring(posPoint + 1);

			file3D=false;
			if (ext.equals("apx")) 
			{
				TypePicture = EXT_APX;	        		
			}
			else if (ext.equals("bjx")) 
			{
				TypePicture = EXT_BJX;	        		
			}
			else if ((ext.equals("vrmx"))||(ext.equals("vrml")))
			{
				// 3D files return before the lookup, so NbFile and w_img stay as they were.
				FileName = value;
				TypePicture = EXT_VRMX;	  
				file3D=true;
				return;
			}	         
			else 
			{
				TypePicture = EXT_UNKN;
			}


			NbFile=nf;	       	
			int PtRes=GetHandler().GetImages(FileName);
			// With no handler entry (-1), w_img keeps its previous image.
			if (PtRes!=-1)
			{
				w_img =GetHandler().GetImages(PtRes);
				if ((w_img== null)||(w_img.databyte==null)) 
					System.out.println ("image_whisp w_img or w_img.databyte null");
			} 
			else 
				System.out.println ("image_whisp not founded Ind = -1 filename"+value);
		}
	}

	/**
	 * Needs an image already found, since w_img stays null until then.
	 */
	Bitmap GetBitmap()
	{
		return( w_img.databyte);
	}

	/**
	 * The sizes come from ReadParam or Copy, not from the image; BuildView sizes views from
	 * Bounds.
	 */
	int GetBitmapWidth() 
	{
		return(BitmapWidth);
	}

	int GetBitmapHeight() 
	{
		return(BitmapHeight);
	}

	void SetBitmapWidth(int width) 
	{
		BitmapWidth = width;
	}

	void SetBitmapHeight(int height) 
	{ 
		BitmapHeight = height;
	}

	/**
	 * Rebuilds the view from the arguments saved by the first textpad BuildView call. When the
	 * picture is hidden, its view is only removed.
	 */
	public void UpdateView()
	{
		// The image view is removed whether or not the picture is visible.
		if (uiImageView!= null)
		{
			_v.relativelayout.removeView(uiImageView);
			uiImageView=null;
		}
		if (Visible)
		{
			if (uiPictureView!= null) 
			{
				uiPictureView.setVisibility(View.GONE);
				_v.relativelayout.removeView(uiPictureView);
				_v.relativelayout.invalidate();
				uiPictureView=null;
			}
			// _context and _v are set only by a textpad BuildView call; without them nothing is
			// rebuilt.
			if ((_context!=null)&&(_v!=null)) {
				BuildView(_context,_v,_index,_offsetX,_offsetY);
				_v.relativelayout.postInvalidate();
			}
		}
		else 
		{
			if (uiPictureView!= null) 
			{
				uiPictureView.setVisibility(View.GONE);
				_v.relativelayout.removeView(uiPictureView);
				_v.relativelayout.invalidate();
				uiPictureView=null;
			}

		}

	}

	/**
	 * Applies the notification for textPadIndex and returns true if visibility, file name or
	 * action changed. Hiding clears the action and returns at once. An empty Body clears FileName
	 * and returns true while leaving w_img and the action alone.
	 */
	public boolean UpdateContent()
	{
		boolean change=false;
		textpad_notification  Input_Notif = this.GetHandler().GetNotificationData(textPadIndex);

		if (Input_Notif!=null)
		{
			if (Visible!= Input_Notif.Visible) {Visible=Input_Notif.Visible;change=true;if (!Visible){PtAction=null;HasAction=false;} } 

			if (!Visible) return (change);

			if (!Input_Notif.Body.equals(FileName)) 
			{
				String Body=new String(Input_Notif.Body);

				if (Body.length()==0)
				{
					FileName ="";
					return true;
				}
				else
				{
					FileName =Body;
					// SetFileName gets nf 1 here, so NbFile becomes 1 for non-3D names.
					SetFileName(FileName,1);
					change=true;
				}					
			}


			if (Input_Notif.Action) 
			{
				// A new action is made only when none exists. Otherwise only the sender id and
				// parameter are compared and copied, and the action type stays as first set.
				if ((!HasAction)&&(PtAction==null))
				{
					PtAction=new Action();
					PtAction.SetAction(Input_Notif.TypeAction);
					PtAction.SetParameter1(Input_Notif.SenderId);
					PtAction.SetParameter2(Input_Notif.Parameter);	
					HasAction=true; 
					change=true;
				}
				else
				{
					if ((Input_Notif.SenderId!=PtAction.GetParameter1())||(!(Input_Notif.Parameter.equals(PtAction.GetParameter2()))))					
					{
						PtAction.SetParameter1(Input_Notif.SenderId);
						PtAction.SetParameter2(Input_Notif.Parameter);
						HasAction=true;
						change=true;
					}
				}
			}
			else
			{
				// A notification without an action removes any current one.
				if ((HasAction)&&(PtAction!=null)) 
				{
					PtAction=null;
					HasAction=false;
					change=true;
				} 

			}

		}
		return(change);
	}	

	/**
	 * After the base parts, a visible or multi-files picture reads height, width, file count and
	 * file name, then the action text. Example: "*120*80*1*a.apx*..." gives BitmapHeight 120,
	 * BitmapWidth 80, NbFile 1 and file a.apx.
	 */
	public void ReadParam(String ptStr) {

		int Ind = 0;
		int IndPE = 0;
		int len = 0;
		try {
			ptStr = ReadParamCElement_old(ptStr);
			ptStr = ReadParamCGObject(ptStr);

			// A positive IdMes links the picture to a textpad; a multi-files textpad starts hidden
			// and is shown through UpdateContent.
			if (IdMes>0) 
			{
				textPadIndex = (GetHandler().GetInputEntry(IdMes, 0));
				typeTextPad=GetHandler().GetInputType(textPadIndex);
				if (typeTextPad==CGEdit.TYPE_MULTI_FILES){ textpad =true;Visible=false;}
				else textpad=false;
			}

			else {textpad=false;	IdMes=-1;}



			// Multi-files pictures were just hidden, so code_retour is false for them.
			code_retour = Visible;
		} catch (Exception Ex)
		{
			System.out.println ("exception Ex"+Ex.getMessage());
		}

		// Multi-files pictures are parsed even though hidden, so their size and file are known
		// once shown.
		if ((Visible)||(typeTextPad==CGEdit.TYPE_MULTI_FILES)) {

			Ind = ptStr.indexOf("*", 0) + 1;
			IndPE = ptStr.indexOf ("*",Ind);
			len = IndPE - Ind;
			// Digits are summed one by one; an empty field (len 0) keeps the previous value.
			if (len > 0) {
				BitmapHeight = 0;
				for (int i = Ind; i < IndPE; i++)
					BitmapHeight = 10 * BitmapHeight
							+ ( ptStr.charAt(i)- '0');
			}

			Ind = ptStr.indexOf("*", IndPE) + 1;
			IndPE = ptStr.indexOf ("*",Ind);
			len = IndPE - Ind;
			if (len > 0) {
				BitmapWidth = 0;
				for (int i = Ind; i < IndPE; i++)
					BitmapWidth = 10 * BitmapWidth
							+ (ptStr.charAt(i)- '0');
			}
			Ind = ptStr.indexOf("*", IndPE) + 1;
			IndPE = ptStr.indexOf ("*",Ind);
			len = IndPE - Ind;
			if (len>0)
			{
				NbFile = 0;
				for (int i = Ind; i < IndPE; i++)
					NbFile = 10 * NbFile
							+ (ptStr.charAt(i)- '0');

			}

			Ind = ptStr.indexOf("*", IndPE) + 1;
			IndPE = ptStr.indexOf ("*",Ind);
			int p= IndPE-Ind;
			// An empty name is passed with nf 0, and SetFileName then only sets FileName.
			if (p>0) 
				SetFileName(ptStr.substring(Ind,IndPE),NbFile);
			else SetFileName("",0);

			// The action text starts at the star that ends the file name.
			String ptStrtmp = ptStr.substring(IndPE,ptStr.length());
			PtAction= new Action();

			// A failed action parse leaves the picture with no action.
			boolean res = PtAction.ReadParam(ptStrtmp);
			if (res)
			{
				PtAction.SetRedrawMode(GetTransitionMode());
				HasAction=true;
			}
			else
			{
				PtAction=null;
				HasAction=false;
			}
		}
	}


	Action GetAction() {
		return(PtAction);
	}

	/**
	 * -1 and "" stand for no action.
	 */
	public int GetParameter1() 
	{
		if (PtAction!=null) return(PtAction.GetParameter1());
		else return (-1);
	}

	public  String GetParameter2() 
	{
		if (PtAction!=null) return(PtAction.GetParameter2());
		else return ("");
	}

	/**
	 * Builds the fields in ReadParam's order and hands the result to PtAction.SetStringParam; the
	 * string is neither kept nor returned here.
	 */
	void SetStringParam(String value, CGBitmap Obj) {
		String ptStr;

		ptStr = value;
		ptStr = ptStr + "**PICTURE";
		ptStr = SetStringParam(ptStr,(CElement)Obj);
		ptStr = SetStringParam(ptStr,(CGObject)Obj);
		ptStr = ptStr + "*" + BitmapHeight;
		ptStr = ptStr + "*" + BitmapWidth;	
		ptStr = ptStr + "*" + NbFile;	
		ptStr = ptStr + "*" + FileName;        

		if (PtAction!=null) PtAction.SetStringParam(ptStr);
	}


	/**
	 * Copies sizes, file count and file name (SetFileName looks the image up again), then the
	 * action by name with both parameters; a source with no action clears this one's.
	 */
	void Copy(CElement Src) {
		CGBitmap lp_Src = (CGBitmap) Src;
		super.Copy(lp_Src);
		SetBitmapWidth(lp_Src.GetBitmapWidth());
		SetBitmapHeight(lp_Src.GetBitmapHeight());
		SetNbFile(lp_Src.GetNbFile());
		SetFileName(lp_Src.FileName,lp_Src.GetNbFile());
		if (lp_Src.GetAction()==null) {PtAction=null;HasAction=false;return;}
		if (PtAction==null) {PtAction=new Action();HasAction=true;}
		String As= lp_Src.GetAction().GetActionName();
		PtAction.SetAction(As);	
		PtAction.SetParameter1(lp_Src.GetAction().GetParameter1());
		PtAction.SetParameter2(lp_Src.GetAction().GetParameter2());
	}

	int GetNbFile() { return NbFile;}	

	void SetNbFile(int n) { NbFile=n;}

	void SetBkMode(int NewVal) 
	{
		if (BkMode != NewVal)
			BkMode = NewVal;
	}

	/**
	 * Returns 0 when there is no action.
	 */
	public int DoAction(boolean b, CPoint pt)
	{
		if (PtAction!= null)
		{
			return(PtAction.DoAction(b));
		}
		return(0);	
	}

	Bitmap GetHBitmap()
	{
		return null;
	}

	String GetTypeName()
	{
		return "Picture";
	}


	/**
	 * Read by ReadParam and written back by SetStringParam.
	 */
	int BitmapWidth;
	int BitmapHeight;
	boolean new_offset;


	String FileName = "";
	int RootLen;

	/**
	 * Arguments saved by the first textpad BuildView call and reused by UpdateView; the offsets
	 * are zeroed once Bounds has been shifted.
	 */
	Context _context;
	VLoad _v;
	int _index;
	int _offsetX;
	int _offsetY;
	CRect _rect9;
	int NbFile;
	int NbFileAdded;
	CPage ptr_page;
	Action PtAction=null;
	boolean textpad;
	int textPadIndex;
	int typeTextPad;
	/**
	 * Set once the arguments are saved, so later BuildView calls keep the first values.
	 */
	boolean update;

}
