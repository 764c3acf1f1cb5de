/*
 * Single-line TextView placed by margins in a RelativeLayout, with a given typeface, pixel size,
 * colour and background. addAction can attach a DescAction that is sent whenever the label is
 * touched.
 */
package com.zallator.whisplib;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class VLabel extends TextView
{
	DescAction act;
	GestureDetector mDetector;
	
	public VLabel(Context context,int x,int y,int w,int h,String lbltext,Typeface T,int TextSize,int opac,
				  int maincolor,int bColor) 
	{
		super(context);
		
		
		this.setTypeface(T);
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX,TextSize);
		this.setTextColor(maincolor);
		this.setText(lbltext);
		
		this.getPaint().setSubpixelText(true);

	    this.getPaint().setAntiAlias(true);
		
		float f;
		
		// Only for bold italic type, w grows by the measured width of that string before the
		// layout params are built.
		if ( T.isItalic()==true && T.isBold()==true) {	
			f=this.getPaint().measureText("\\u2009");	
			w=w+(int)f; 
		}
		
		RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(w,h);
		
		ll.setMargins(x,y,0,0);

		
		this.setPadding(0, 0, 0, 0);
		
		this.setLayoutParams(ll);
		this.setBackgroundColor(bColor);
		this.setSingleLine(true);
		
		//Ajouter pour l'alignement vertical
		this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		
	}
	
	 /**
	  * Empty override, so TextView's own onLayout is not run for this label.
	  */
	 protected void onLayout(boolean changed, int l, int t, int r, int b) 
	 {
	 }
	 
	 /**
	  * Action 0 is ignored. Otherwise the action carries the label's text as LabelLink, is sent
	  * through SendSimulator and registered with InterfaceIOActions, and the label becomes
	  * focusable and clickable.
	  */
	 public void addAction(int _action,int Param1,String Param2)
     {

			if (_action==0)
			{
				return;
			}

                 act=new DescAction();
			 
			     act.actionNum=_action;
                 act.Param1=Param1;
                 act.Param2=Param2;
                 act.LabelLink=(String)getText();

                 act.SendSimulator();
			 	 InterfaceIOActions.AddActionToListActions(act);

				this.setFocusable(true);
				this.setClickable(true);


	    	    this.setOnTouchListener(new View.OnTouchListener() {
	                 @Override
	                 public boolean onTouch(View pView, MotionEvent event) {

	                     // Each touch-down sends the action and consumes the event; other motions
	                     // return false and go on to normal handling.
	                     if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                         act.Send();
	                         return true;
	                     }
	                     return false;
	                 }
	             });
		  
	  }

};
