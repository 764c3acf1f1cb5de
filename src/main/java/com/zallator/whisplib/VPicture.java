/*
 * Shows a bitmap in an ImageView sized and placed through RelativeLayout margins, redrawing it
 * into a new bitmap when its pixel size differs from the requested one. It can bind one DescAction
 * that is sent when the picture is touched.
 */
package com.zallator.whisplib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Image placed at (x, y) by its layout margins (so the layout holding it grows to it), with the
 * bitmap fitted to exactly width by height pixels.
 */
public class VPicture extends ImageView {
	
	/**
	 * Latest action bound by addAction; the touch listener reads this field at touch time, so a
	 * later call replaces what gets sent.
	 */
	DescAction act ;
 
    public VPicture(Context context,int x ,int y ,int width , int height,Bitmap bmp,int Render) {
        super(context) ;  
        
        RelativeLayout.LayoutParams VbLP = new RelativeLayout.LayoutParams(width,height);
        VbLP.setMargins(x, y, 0, 0);
    
        setPadding(0,0,0,0);
        setLayoutParams(VbLP);
        
        int pixel_width_picture = bmp.getWidth() ;
        int pixel_height_picture = bmp.getHeight() ;
        
        // Render 0 asks for a software layer when the view reports hardware acceleration.
        if (Render==0){
            if (isHardwareAccelerated()){
                setLayerType(View.LAYER_TYPE_SOFTWARE, null) ;
            }
        }
        if (pixel_width_picture==width && pixel_height_picture==height){
            setImageBitmap(bmp);
        }
        else {
            
            Bitmap SmallerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);;
            Matrix matrix = new Matrix();
            // Each axis is scaled on its own, so aspect ratio is not kept; for example, a 200×100
            // bitmap drawn into 100×100 gives sw 0.5 and sh 1.0.
            float sw = (float)width / pixel_width_picture ;
            float sh = (float)height / pixel_height_picture ;
            matrix.setScale(sw, sh,0.f,0.f);
            Canvas c = new Canvas(SmallerBitmap);
            c.setMatrix(matrix);
              // DIfferent  filters FILTER_BITMAP_FLAG || DITHER_FLAG  || ANTI_ALIAS_FLAG || SUBPIXEL_TEXT_FLAG
              c.drawBitmap(bmp, 0,0,new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));        
            setImageBitmap(SmallerBitmap);
          }      
    }
    
    public void addAction(int ActionNum ,int Param1 , String Param2) {
    	this.act = new DescAction() ;
    	this.act.actionNum = ActionNum ;
    	this.act.Param1 = Param1 ; 
    	this.act.Param2 = Param2 ; 
 
    	// In simulator mode a non-zero action is sent once right away and is neither registered
    	// nor bound to touches; action 0 always takes the normal path.
    	if (whisp.simulator==true && ActionNum != 0){
    		this.act.SendSimulator() ;
    		return ;
    	}
    	
    	InterfaceIOActions.AddActionToListActions(this.act) ; 
    	// Only ACTION_DOWN sends the action, once per touch; returning true there claims the
    	// gesture.
    	setOnTouchListener(new OnTouchListener() { 
    		public boolean onTouch(View arg0, MotionEvent event) {
    			if (event.getAction() == MotionEvent.ACTION_DOWN)
    			{ 
    				act.Send() ;
    				return true ;
    			} 
    			return false ;
    		}
    	});
    }
}
