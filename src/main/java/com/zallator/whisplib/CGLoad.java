/*
 * Represents a LOAD group. ReadParam takes the group type from SerName and an optional file name;
 * BuildView creates the VLoad container that child elements are added to, and BuildwebView creates
 * a Vwebview for the file under whisp.URIDirectory. Scroll position and zoom are kept in the IdMes
 * input entry as "x;y;zoom": SetVLoadTextPadCoordWithZoom writes them, and
 * SetVLoadCoordWithZoomFromTextPad reads them back into a VLoad.
 */
package com.zallator.whisplib;

import android.content.Context;
import android.os.Environment;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class CGLoad extends CGObject {



public void SetVloadIdPage(int id) {this.VloadIdPage = id;}
int backColor;
int max_prio;

boolean hasFile;

int num_prio;
int type;
int type_oper ;
protected int VloadIdPage;
String FileName;

/**
 * Reads "x;y;zoom" from the entry; an unreadable or missing zoom, or one outside the open range 1
 * to 5, becomes 1.0. Example: "10;20;2.5" sets 10, 20 and 2.5, while "10;20;7" sets zoom 1.0.
 */
public void  SetVLoadCoordWithZoomFromTextPad(VLoad _v) {
	GetSerName();
	if (GetHandler().ExistEntry(IdMes))
	{
		int IdInput = GetHandler().GetInputEntry(IdMes,0);
		String StrDonnees = (GetHandler().GetInput(IdInput));
		int PosPointVirg = StrDonnees.indexOf(";");

		if (PosPointVirg>0) {
			String[] ListPos = StrDonnees.split(";");

			float zoom=0;

			try {
				zoom=Float.parseFloat(ListPos[2]);
			} catch (Exception e) {
				zoom=1.0f;
			}

			if ((zoom<=1.0f)||(zoom>=5.0f))  zoom=1.0f;
			
			int posx=Integer.parseInt(ListPos[0]);
			int posy=Integer.parseInt(ListPos[1]);

			_v.SetPosXTextPadInit(posx);
			_v.SetPosYTextPadInit(posy);
			_v.SetZoomTextPadInit(zoom);

		}
	}
}

public void  SetVLoadTextPadCoordWithZoom(VLoad _v) {

	float zoom=_v.getmScale();
	GetSerName();
	if (GetHandler().ExistEntry(IdMes))
	{
		int IdInput = GetHandler().GetInputEntry(IdMes,0);
		// Dividing by the scale stores unzoomed positions; ScrollX 300 at zoom 1.5 stores 200.
		int PosX=(int)(_v.ScrollX/zoom);
		int PosY=(int)(_v.ScrollY/zoom);
		String StrDonnees=""+PosX+";"+PosY+";"+zoom;
		GetHandler().AddInput(IdInput,StrDonnees);
	}

}


	public   CGLoad() {
		HasAction=false;
	};



	public Vwebview  BuildwebView(Context context,RelativeLayout RL, ScrollView SV,int P1, int P2, int P3)
	{
		String Url=whisp.URIDirectory+FileName;

		Vwebview v=new  Vwebview(context,Bounds.left,Bounds.top,Bounds.right-Bounds.left,Bounds.bottom-Bounds.top,Url);
		v.setId(Priority*10);
		RL.addView(v);
		return(v);
	}



    public VLoad  BuildView(Context context,RelativeLayout RL, ScrollView SV,int P1, int P2, int P3, int type,boolean scale,int color)
    {
    	
        VLoad v= new  VLoad (context, Bounds.left,Bounds.top,Bounds.right-Bounds.left,Bounds.bottom-Bounds.top,type,scale,color);
        v.CGLoadparent=this;
        v.setId(Priority*10);
		int zIdx= (MAXPRIORITY-Priority)*(2);
		v.setZ(-zIdx);
        RL.addView(v);
        return(v);
    }   
   
    
    String  GetFileName() 
	{ 
		return FileName;
	};
	
	void SetFileName(String value) 
	{
		if(value.length()>0) {
			hasFile=true;
			FileName = value;
		}
		else{
			hasFile=false;
			FileName = "";
		}
	};
    
    
  
    public   String  ReadParam(String ptStr) {
    
    	int Ind;
    	int IndPE;
    	int len;
    	
    	ptStr = ReadParamCElement_old(ptStr);
    	ptStr = ReadParamCGObject(ptStr);
    	String StrBufNumber = SerName;
    	// SerName "32" sets code_retour false, but a file name read below sets it back to true.
    	if (StrBufNumber.equals("32")) {
    		code_retour = false;
    	}
    	else {
    		code_retour = Visible;
    	}
    	// A non-numeric SerName returns "" before the file name is read.
    	try {
    		type=Integer.parseInt(StrBufNumber);
    	}catch (Exception Ex)
    	{
    		return("");
    	}
    	
		Ind = ptStr.indexOf("*", 0) + 1;
		IndPE = ptStr.indexOf("*",Ind);
		len = IndPE-Ind;
		
		if (len>0) {
			SetFileName(ptStr.substring(Ind,IndPE));
			code_retour = true;
		}
		else SetFileName("");
		
		// Keeps copies of the page id and the entry id.
		range=IdPag;
		
		IndexTextPad=IdMes;	

    	return ptStr;
    }

   int range;
   int IndexTextPad;


    public int DoAction(boolean forward,CPoint pt){
    	return (0);
    };


    @Override
	public int GetType() {
		return (CPage.LOAD);
	}
}
