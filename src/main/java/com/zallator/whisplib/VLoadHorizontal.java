/*
 * Scrolls the content layout horizontally inside a VLoad and carries out pinch zooming for both
 * axes. Zooming scales the RelativeLayout around a pivot at the scroll origin. It then stretches
 * the layout's right edge and this view's bottom to the scaled size so both scrollers can reach
 * all content. Finally it scrolls itself horizontally and its VLoad parent vertically. InitZoom
 * must run before either zoom method, because it records the unscaled bounds they scale from. The
 * parent must be a VLoad, since scroll changes are cast to it and reported through its
 * onScrollChanged.
 */
package com.zallator.whisplib;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

public class VLoadHorizontal extends HorizontalScrollView implements ScaleGestureDetector.OnScaleGestureListener{
	
	/**
	 * Parsed as "dx;dy" on each layout pass and scrolled by; values that fail to parse are
	 * ignored.
	 */
	public String LastScrollText = "0;0" ; 
	/**
	 * Initial position and zoom, set through VLoad's setters and applied by VLoad.onLayout;
	 * positions are unscaled content pixels.
	 */
	public int PosXTextPadInit = -1 ;
	public int PosYTextPadInit = -1;
	public float ZoomTextPadInit = 1.f ;
	public CRect rect; 
	public RelativeLayout relativelayout;
	int width;
	int height;
	int newW;
	int newH;
	private static float MAX_ZOOM = 4f;  
    private static float MIN_ZOOM = 1.0f; 
	int type;
	boolean Zoom;
	boolean IsScaling;
	float scale;
	/**
	 * Created only for a non-zero type, so it is null for type 0; VLoad feeds multi-pointer events
	 * to it.
	 */
	public ScaleGestureDetector scaledetector;
	float mScale = 1.f;
	float startingSpan;
	float endSpan;
	float startFocusX;
	float startFocusY;
	float my,mx;
	int curX,curY ;
	protected float DetectFocusX; 
    protected float DetectFocusY;
    /**
     * Unscaled content layout bounds, captured by the first InitZoom call and not updated
     * afterwards.
     */
    protected CRect RectInitRelativeLayout;
    HorizontalScrollView mHorizontalScrollView ;

    public VLoadHorizontal(Context context,int x ,int y ,int width , int height ,int type,boolean scale,int color){
        super(context);
                        
        this.rect = new CRect(x, y, x+width, y+height); 
        this.relativelayout = new RelativeLayout(context);
            
        if (type >0) {
            this.setHorizontalScrollBarEnabled(false);
            this.setVerticalScrollBarEnabled(true);
        }
        else {
            this.setHorizontalScrollBarEnabled(false);
            this.setVerticalScrollBarEnabled(false);
        }
        this.setBackgroundColor(Color.TRANSPARENT);
        this.relativelayout.setBackgroundColor(Color.TRANSPARENT);

        this.setClickable(false);
        this.setFocusable(false);
        
        this.width = width;
        this.height = height;
        addView(this.relativelayout) ;
                
        this.newW = this.width;
        this.newH = height;
        this.type = type ;
        this.Zoom = scale ;
        
        this.IsScaling = false ;
        
        if (type !=0) {
            this.scaledetector = new ScaleGestureDetector(context,this);
        }
        
    }
       
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        // An IllegalArgumentException from the default handling is printed and the event reported
        // unhandled instead of propagating.
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        try {
            // No interception for type 0 or during a pinch, so the scale gesture's events are not
            // taken over as a scroll.
            if (type==0 || this.IsScaling) return false ;
            return super.onInterceptTouchEvent(event) ;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        String[] VectorCoord = this.LastScrollText.split(";");
        if (VectorCoord.length == 2)
        {
            try {
                this.scrollBy(Integer.parseInt(VectorCoord[0]),Integer.parseInt(VectorCoord[1]));
            }
            catch (Exception e) {
            }
        }
    }
    
    /**
     * Keeps VLoad.ScrollX current and makes the parent report the horizontal change to its
     * CGLoadparent, passing the parent's top as both old and new value.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        ((VLoad)getParent()).ScrollX = l ;
        // This scroller's own top is always 0: the vertical position is the parent's.
        ((VLoad)getParent()).onScrollChanged(l, ((VLoad)getParent()).getScrollY(), oldl, ((VLoad)getParent()).getScrollY());
        super.onScrollChanged(l, t, oldl, oldt);
    }
    
    public void scrollByString(String args)
    {
        this.LastScrollText = args ;
    }
    
        
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (Zoom==false)
            return false ; 
        ZoomtoScaleToPitch(getmScale() * detector.getScaleFactor(),detector.getFocusX(),detector.getFocusY()) ;   
        return true;
    }
    
    
    /**
     * Absolute zoom that puts unscaled content point (x, y) at the top-left corner. For example,
     * with scale 2, x=100 and scrollX 0, scrollBy(200) leaves scrollX at 200, where content x=100
     * now sits. The parent handles y the same way. RectInitRelativeLayout must already be captured
     * by InitZoom.
     */
    public boolean ZoomToScaleFromPos(float Scale,int x,int y){
        
        setmScale(Scale) ;     
        this.relativelayout.setScaleX(getmScale());
        this.relativelayout.setScaleY(getmScale());
        // Right edge and bottom follow the scaled size because setScaleX/Y changes only drawing,
        // not the extents the scrollers measure.
        this.relativelayout.setRight((int) (getmScale()*this.RectInitRelativeLayout.right)) ;
        this.setBottom((int) (getmScale()*this.RectInitRelativeLayout.bottom)) ;
        
        this.scrollBy((int)((x * getmScale()) - getScrollX()),0);
        float Ydisplayed = ((View)this.getParent()).getScrollY();
        ((View)this.getParent()).scrollBy(0, (int) ((y * getmScale()) - Ydisplayed)) ;
        
        return true ;
    }
    
    
    /**
     * Zooms while keeping the content point under the gesture focus fixed on screen. For example,
     * with scrollX 100, focusX 50 and old scale 1.5, the content x is 150/1.5 = 100. At new scale
     * 2, scrollTo(100*2-50 = 150) puts that point back at screen x 50. The clamped scale is used,
     * so at a bound the point still stays under the focus.
     */
    public void ZoomtoScaleToPitch(float Scale,float focusX,float focusY){
        float Xdisplayed = this.getScrollX()+focusX; 
        float center_of_image_x = (Xdisplayed/ getmScale());        
        float Ydisplayed = ((View)this.getParent()).getScrollY()+focusY ;
        float center_of_image_y = (Ydisplayed/ getmScale());
        
        setmScale(Scale) ;     
        this.relativelayout.setScaleX(getmScale());
        this.relativelayout.setScaleY(getmScale());
        this.relativelayout.setRight((int) (getmScale()*this.RectInitRelativeLayout.right)) ;
        this.setBottom((int) (getmScale()*this.RectInitRelativeLayout.bottom)) ;
    
        this.scrollTo((int) (center_of_image_x * getmScale() - focusX),0);
        ((View)this.getParent()).scrollTo(0, (int) (center_of_image_y * getmScale() - focusY)) ;
    }

    
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
    	return InitZoom() ;
    }
        
	/**
	 * Returns false, which makes the detector drop the gesture, when a pinch is already running or
	 * zoom is off; bounds and pivot are still set in the zoom-off case. On success it marks
	 * scaling and stores the unscaled content point at the top-left in DetectFocusX/Y.
	 */
	public boolean InitZoom(){
        
        if (this.IsScaling) return false ;
        int left = this.relativelayout.getLeft();
        int top = this.relativelayout.getTop();
        int Right = this.relativelayout.getRight();
        int bottom = this.relativelayout.getBottom();
        if (this.RectInitRelativeLayout==null) this.RectInitRelativeLayout = new CRect(left,top,Right,bottom) ;
        // Pivot at the scroll view's origin, expressed in the layout's local coordinates, so a
        // content point p maps to p*scale, which the scroll arithmetic relies on (absolute
        // zooming with pinch off too).
        relativelayout.setPivotY(-top);
        relativelayout.setPivotX(-left);
        if (Zoom==false) return false ; 
        this.IsScaling = true ;
       
        this.DetectFocusX = this.getScrollX()/getmScale();
        this.DetectFocusY = ((View)this.getParent()).getScrollY()/getmScale() ;
        
        return true ;
    }
    
    
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        IsScaling = false ;
    }

    float getmScale() {
        return mScale;
    }

	/**
	 * Clamps to VLoad.MIN_ZOOM..VLoad.MAX_ZOOM, that is 1 to 5; for example, 0.8 becomes 1 and 6
	 * becomes 5.
	 */
	void setmScale(float mScale) {
		if (mScale >= VLoad.MAX_ZOOM) {
            this.mScale = VLoad.MAX_ZOOM ;
        }
        else if(mScale <= VLoad.MIN_ZOOM)
        {
            this.mScale = VLoad.MIN_ZOOM ;
        }
        else {
            this.mScale = mScale ;
        }
	}

}
