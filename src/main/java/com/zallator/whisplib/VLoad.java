/*
 * Hosts zoomable, scrollable content as a vertical ScrollView that wraps a VLoadHorizontal, which
 * in turn holds the RelativeLayout that callers fill. Touch input is split three ways.
 * Single-finger moves scroll vertically here. Horizontal moves past the touch slop are re-sent to
 * the inner scroller. Other events go to the inner scroller's scale detector. The initial scroll
 * position and zoom are stored through the SetPos/SetZoom setters and applied in onLayout. Scroll
 * changes on either axis end in onScrollChanged here, which passes this view to CGLoadparent.
 */
package com.zallator.whisplib;

import android.content.Context;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class VLoad extends ScrollView {
    /**
     * Pinch zoom switch; when false, touches get only plain ScrollView handling and
     * dispatchTouchEvent forwards nothing to the inner scroller.
     */
    boolean Zoom;
    public String LastScrollText = "0;0" ;
    /**
     * X of the last touch point that moved far enough, used to measure horizontal travel against
     * trigger.
     */
    protected int mLastMotionX;
    protected int VloadIdPage ;
    protected VelocityTracker mVelocityTracker;
    protected float DetectFocusX; 
    protected float DetectFocusY;
    public ScaleGestureDetector scaledetector;
    public CRect rect; 
    /**
     * Touch slop in pixels for this display; horizontal moves shorter than this are not forwarded
     * to VLoadH.
     */
    int trigger;
    int width;
    int height;
    /**
     * ScrollX is written by VLoadHorizontal.onScrollChanged and ScrollY by onScrollChanged here,
     * so together they hold the offsets of both scrollers.
     */
    int ScrollX;
    int ScrollY;
    public RelativeLayout relativelayout;
    int newW;
    int newH;
    int type;
    boolean IsScaling;
    /**
     * Clamp bounds read by VLoadHorizontal.setmScale, so the zoom factor stays between 1 and 5.
     */
    public static final float MAX_ZOOM = 5.0f;
    public static final float MIN_ZOOM = 1.0f;
    
    public CGLoad CGLoadparent;
    float scale;
    
    private float scaleFactor = 1.f;
    
    float mScale = 1.f;
    float startingSpan;
    float endSpan;
    float startFocusX;
    float startFocusY;
    VLoadHorizontal VLoadH;
    ViewConfiguration configuration;
    Matrix matrix;
    protected CRect RectInitRelativeLayout;

    public VLoad(Context context,int x ,int y ,int width , int height ,int type,boolean scale,int color) {
        super(context) ;

        // The inner scroller is built with the same geometry and owns the content layout;
        // relativelayout below is only a reference to it, so children added through either land
        // inside both scrollers.
        this.VLoadH = new VLoadHorizontal(context,x ,y ,width , height ,type,scale,color) ;

        RelativeLayout.LayoutParams VbLP = new RelativeLayout.LayoutParams(width,height);
        VbLP.setMargins(x, y, 0, 0);
        setPadding(0,0,0,0);
        setLayoutParams(VbLP);
        
        this.rect = new CRect(x, y, x+width, y+height); 
        this.relativelayout = this.VLoadH.relativelayout ;
        
        setBackgroundColor(color);
        // Only a positive type shows the vertical scrollbar; the horizontal one is never shown.
        if (type >0) {
            this.setHorizontalScrollBarEnabled(false);
            this.setVerticalScrollBarEnabled(true);
        }
        else {
            this.setHorizontalScrollBarEnabled(false);
            this.setVerticalScrollBarEnabled(false);
        }
        this.width = width;
        this.height = height;
        setClickable(false);
        addView(VLoadH) ;
            
        this.trigger = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        
        this.newW = this.width;
        this.newH = height;
        this.type = type ;
        this.Zoom = scale ;

        this.IsScaling = false ;
        
        this.ScrollX = 0 ;
        this.ScrollY = 0 ;
    }


    /**
     * Prints one line per pointer; codes 0, 1, 2, 5 and 6 are MotionEvent's masked DOWN, UP, MOVE,
     * POINTER_DOWN and POINTER_UP, and any other action prints as unknown.
     */
    public static void PrintEventMotion(String Name,MotionEvent event) {

        int count = event.getPointerCount();

        for (int iter_num = 0; iter_num < count; iter_num++)
        {
            int xPos = (int) event.getX(iter_num);
            int yPos = (int) event.getY(iter_num);
            int pointerID = event.getPointerId(iter_num);
            String ActionString;
            int action = event.getActionMasked() ;

            switch(action)
            {
                case 0 : ActionString = "DOWN" ;break ;
                case 1 : ActionString = "UP" ;break ;
                case 2 : ActionString = "MOVE" ;break ;
                case 5 : ActionString = "PNTR DOWN" ;break ;
                case 6 : ActionString = "PNTR UP" ;break ;
                default: ActionString = "????" ;break ;
            }

            String DetailedInfo = Name+":" +
                    "Action: " + ActionString +
                    " Index: " + event.getActionIndex() +
                    " ID: " + pointerID +
                    " X: " + xPos +
                    " Y: " + yPos;

            System.out.println(DetailedInfo);
        }

    }
    


    /**
     * Type 0 or zoom off behaves as a plain ScrollView. Otherwise the test reads (single-pointer
     * MOVE) or type 9: such events feed the velocity tracker and scroll normally, while everything
     * else, such as DOWN, UP or a two-finger move, goes only to the inner scroller's scale
     * detector and skips ScrollView handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (type == 0 || !Zoom) {
            return super.onTouchEvent(event);
        }
        else {
            if (event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() <= 1 || this.type==9)
            {
                if (mVelocityTracker == null)
                    mVelocityTracker = VelocityTracker.obtain();
               
                mVelocityTracker.addMovement(event);
                return super.onTouchEvent(event);
            }
            return this.VLoadH.scaledetector.onTouchEvent(event); 
        }
    }
    
    /**
     * Type 0 never intercepts, so touches stay with the children; otherwise this view takes the
     * gesture if its own ScrollView logic or the inner scroller would.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
    	if (type==0) return false;
        return super.onInterceptTouchEvent(event) || this.VLoadH.onInterceptTouchEvent(event) ;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // LastScrollText defaults to "0;0", so the first layout pass applies the initial position
        // and zoom; it is then cleared, so later passes keep the user's scroll and zoom
        // (scrollByString arms it again). Any failure is only printed.
        if (this.LastScrollText.split(";").length == 2)
        {
            try {
                this.scrollTo(VLoadH.PosXTextPadInit,VLoadH.PosYTextPadInit);
                this.ZoomToScaleFromPos(VLoadH.ZoomTextPadInit,VLoadH.PosXTextPadInit,VLoadH.PosYTextPadInit) ;
                this.LastScrollText = "" ;
            }
            catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }
    
    public void scrollByString(String args)
    {
        this.LastScrollText = args ;
    }
   

    /**
     * InitZoom records the layout's unscaled bounds on first use, which VLoadH.ZoomToScaleFromPos
     * reads. IsScaling is then cleared because InitZoom sets it when zoom is on, and leaving it
     * set would stop VLoadH from intercepting touches.
     */
    public boolean ZoomToScaleFromPos(float Scale,int x ,int y){
    	VLoadH.InitZoom();
    	this.VLoadH.IsScaling=false;
        return VLoadH.ZoomToScaleFromPos(Scale, x, y);	
    }
    
    /**
     * Stores the new top, then reports this view to CGLoadparent; a null CGLoadparent or any
     * exception from the call is only logged.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        try {
            this.ScrollY = t ;
            super.onScrollChanged(l, t, oldl, oldt);
            CGLoadparent.SetVLoadTextPadCoordWithZoom(this);
        } catch (Exception e) {
            Log.d("ScrollChanged","Erreur d'initialisation  CGloadParent or Scrolling out of bounds");
        }
    }

   
    
    /**
     * Always dispatches normally first and always reports the event handled. With zoom on, a MOVE
     * is also re-sent to VLoadH with y set to 0 (the event is changed in place) once x has
     * travelled at least trigger since the last forwarded point. For example, with trigger 8 and
     * DOWN at x=100, a MOVE at 105 (travel 5) is not forwarded. One at 110 (travel 10) is, and 110
     * becomes the new reference.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        super.dispatchTouchEvent(ev);
        if (Zoom==false)
        	return true ; 
        final int action = ev.getAction();
        final int x = (int)ev.getX();
          
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.mLastMotionX = x;
                break ;
            case MotionEvent.ACTION_MOVE:           
                final int deltaX = Math.abs(x - this.mLastMotionX);
                if (deltaX < this.trigger) {
                    break;
                }
                this.mLastMotionX = x;
                // forward the horizontal part of the move to the inner horizontal scroller
                ev.setLocation(ev.getX(), 0);
                if (this.VLoadH!=null)
                    this.VLoadH.dispatchTouchEvent(ev);              
         }
        return true;
    }

    
    /**
     * These init setters only store values on VLoadH; they take effect in onLayout while
     * LastScrollText still splits into two parts.
     */
    public void SetPosXTextPadInit(int posX){
    	this.VLoadH.PosXTextPadInit = posX ;
    }
    
    public void SetPosYTextPadInit(int posY){
    	this.VLoadH.PosYTextPadInit = posY ;    	
    }
    
    public void SetZoomTextPadInit(float zoom){
    	this.VLoadH.ZoomTextPadInit = zoom ;
    }
    
    public void SetVloadIdPage(int idPage){
    	this.VloadIdPage = idPage ;
    }

	/**
	 * Zoom state lives in VLoadH; both accessors delegate to it, and setting clamps to
	 * MIN_ZOOM..MAX_ZOOM.
	 */
	float getmScale() {
		return this.VLoadH.getmScale();
	}


	void setmScale(float mScale) {
		this.VLoadH.setmScale(mScale);
	}
	
}
