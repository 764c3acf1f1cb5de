/*
 * Shows a natively rendered 3D scene in an OpenGL ES 3 surface inside a RelativeLayout and turns
 * touches into numbered gesture codes for it. The constructor adds the view, calls Clean, and asks
 * VrmlRenderer.init to load the file; it installs the renderer and the touch listener only if that
 * succeeds. The listener keeps pointer positions, tap timing and pinch spacing in fields shared
 * across events, resets them through reinitGesture, and sends codes to handleTouchDrag: 6 tap, 7
 * double tap, 4 release, 2 one-finger drag, 1 and -1 spread and pinch, 3 two-finger pan. Clean and
 * finalize destroy the native scene only while this view's renderer is VrmlRenderer.current.
 */
package com.zallator.whisplib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class VrmlView extends GLSurfaceView {

	VrmlRenderer vrmlrenderer;
	/**
	 * Reference coordinates for up to three pointers; reinitGesture sets them all to 0.
	 */
	private int Position_X_0;
	private int Position_Y_0;
	private int Position_X_1;
	private int Position_Y_1;
	private int Position_X_2;
	private int Position_Y_2;
	
	/**
	 * x0,y0 hold the two-finger midpoint when the pinch baseline was taken; x1,y1 hold the latest
	 * midpoint.
	 */
	int x0;
	int y0;
	int x1;
	int y1;
	
	/**
	 * Finger spacing at the previous two-finger move; 0 means that no baseline has been taken yet.
	 */
	float distance;
	
	
	private float mScalefactor = 1.0f;
	/**
	 * onefinger gates drag code 2 and is cleared when one of several fingers lifts; twofinger
	 * gates pan code 3 and is cleared by a one-finger move over 5 px. ACTION_DOWN sets both to
	 * true again.
	 */
	boolean onefinger  = true;
	boolean twofinger  = true;
	private long firstClickTime = 0;
	private long secondClickTime = 0;
	private long stillTime;
	private boolean isUp = false;
	private boolean isDoubleClick = false;

	private String filename;
	private int width;
	private int height;
	/**
	 * Adds itself to Layout. The file path is whisp.Directory plus FileName. If native init fails,
	 * the renderer stays null, neither a GL renderer nor a touch listener is installed, and the view
	 * is taken out of Layout again (a GLSurfaceView without a renderer cannot take a surface).
	 */
	public VrmlView(Context context, RelativeLayout Layout, int Left, int Top, int X, int Y, int color, String FileName, int textWin, String textFm, int touchMode, int wheelMode, String objectCursor) {
		super(context);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(X, Y);
		params.setMargins(Left, Top, 0, 0);

		this.setPadding(0, 0, 0, 0);

		this.setLayoutParams(params);
		this.width = X;
		this.height = Y;
		Layout.addView(this);
		filename = whisp.Directory + FileName;				
	    final ActivityManager activityManager = 
	    		(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    final ConfigurationInfo configurationInfo = 
		    		activityManager.getDeviceConfigurationInfo();
		    final boolean supportsEs3 = 
		               configurationInfo.reqGlEsVersion >= 0x30000;
		    // Request an OpenGL ES 3.0 compatible context.
		 	this.setEGLContextClientVersion(3);
		 	
			// vrmlrenderer is still null here, so this call only clears the click listener and
			// asks GLSurfaceView to keep the EGL context on pause.
			Clean();
		    vrmlrenderer = new VrmlRenderer();
		    System.out.println(filename + X  + Y);
		    System.gc();
		    
		    if (!vrmlrenderer.init(filename,X,Y, textWin, textFm, touchMode, wheelMode, objectCursor))
		    {
		    		vrmlrenderer = null;
		    		Layout.removeView(this);
		    		return;
		    } 
	        setRenderer(vrmlrenderer);
	        reinitGesture();
	        setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					 if(vrmlrenderer==null) return true; 
			        final int pointerCount = event.getPointerCount();			        			        
			        // An event with more than three fingers is consumed without effect.
			        switch(pointerCount)
			        {
			        	case 0 : gestureMode = SCROLL; break;
			        	case 1 : gestureMode = ROTATE;  break;
			        	case 2 : gestureMode = PINCH; break;
			        	case 3 : gestureMode = ROTATE; break;
			        	default: return true;
			        }
			        // When the finger count changes, all saved positions and the pinch baseline
			        // are cleared before this event is handled.
			        if( lastpointerCount != pointerCount )
			        {
			        	reinitGesture();
			        	lastpointerCount = pointerCount;
			        }
			        for (int j = 0; j < pointerCount; j++) 
			        {
			        	final int action = event.getActionMasked();
			        	int x = (int)event.getX(j);
			        	int y = (int)event.getY(j);
			        	int pointerId = event.getPointerId(j);

				        switch (action) {
				        case MotionEvent.ACTION_DOWN:		
				        	onefinger =true;
				        	twofinger =true;
				        	Position_X_0 = x;
				        	Position_Y_0 = y;
				        	isUp = false;				        	
				        	// The first down records its time and schedules a check 500 ms later;
				        	// a down that arrives while that check is pending is tested as a
				        	// second tap.
				        	if((firstClickTime==0) & (secondClickTime==0))
				        	{
				        		firstClickTime = System.currentTimeMillis();
				        		final int X = Position_X_0;
				        		final int Y = Position_Y_0;
				        		
				        		   @SuppressWarnings("deprecation")
						    	   Handler handler = new Handler(); 
					    	   	   // single click is reported only if no second click arrives within 500 ms
					    	   	   handler.postDelayed(new Runnable() { 
						    	        public void run() { 
					    	        	// If the finger is still down after 500 ms, nothing is
					    	        	// sent. If it was lifted and no double tap occurred, code
					    	        	// 6 is sent with the first-down position.
					    	        	if(!isUp)
					    	        	{
					    	        		firstClickTime = 0;
					    	        		secondClickTime = 0;
					    	        		isDoubleClick=false;
					    	        	}
					    	        	else
					    	        	{
					    	        		if(!isDoubleClick && vrmlrenderer!=null)
					    	        			vrmlrenderer.handleTouchDrag(6,X,Y,0,true);
					    	        		isDoubleClick=false;
					    	        		firstClickTime = 0;
					    	        		secondClickTime = 0;
					    	        	}
						    	        } 
					    	       }, 500); 
				        	}
				        	else
				        	{
				        		secondClickTime = System.currentTimeMillis();
				        		stillTime = secondClickTime - firstClickTime;
				        		// For example, downs at 1000 ms and 1300 ms give 300 < 500, so
				        		// code 7 is sent at the second position, and isDoubleClick stops
				        		// the pending check from also sending 6.
				        		if (stillTime < 500) 
				        		{
				        			if(vrmlrenderer!=null) vrmlrenderer.handleTouchDrag(7,x, y,0,true);
				        			isDoubleClick=true;
				        			firstClickTime = 0;
						        	secondClickTime = 0;
				        	    }	
				        	}
				            break;				                				            
				        case MotionEvent.ACTION_UP:	
				        	isUp = true;	
				        	if(vrmlrenderer!=null) vrmlrenderer.handleTouchDrag(4,x,y,0,true);
				            reinitGesture();
				            break; 
				        case MotionEvent.ACTION_POINTER_DOWN:				        
				        	if(j==0)
				        	{
				        		Position_X_0 = x;
				        		Position_Y_0 = y;
				        	}
				        	if(j==1)
				        	{
				        		Position_X_1 = x;
				        		Position_Y_1 = y;
				        	}
				        	if(j==2)
				        	{
				        		Position_X_2 = x;
				        		Position_Y_2 = y;
				        	}
				            break; 
				        case MotionEvent.ACTION_POINTER_UP:
				        	// After one of several fingers lifts, the remaining finger sends no
				        	// code 2 until the next ACTION_DOWN.
				        	onefinger=false;
				        	reinitGesture();
				            break;                    
				        case MotionEvent.ACTION_CANCEL:	
				        	reinitGesture();
				            break;
				        case MotionEvent.ACTION_MOVE:	
				        	if( event.getPointerCount() == 1)
				        	{
				        		if(x == 0 && y == 0)
				        		{
				        			Position_X_0 = x;
				        			Position_Y_0 = y;
				        		}
				        		else
				        		{
				        			int DeltaX = x - Position_X_0;
				        			int DeltaY = y - Position_Y_0;
				        			Position_X_0 = x;
				        			Position_Y_0 = y;
				        			// Only moves of more than 5 px on either axis count, but the
				        			// reference position is updated on every event: starting from
				        			// (100,100), a move to (104,103) sends nothing, and a
				        			// following move to (107,100) sends code 2 with (107,100).
				        			if(Math.abs(DeltaX)>5 || Math.abs(DeltaY)>5)
				        			{
				        				twofinger =false;			        				
				        			}
				        			if(Math.abs(DeltaX)>5 || Math.abs(DeltaY)>5)
				        			{
				        				if(onefinger==true)
				        				if(vrmlrenderer!=null) vrmlrenderer.handleTouchDrag(2,x,y,0,true);
				        			}
				        		}
				        	}
				        	else if( event.getPointerCount() == 2)
				        	{
				        		if(j==0)
					        	{
					        		// Each two-finger position is the average of the stored and
					        		// the new coordinate: a stored 200 and a new 220 give 210.
					        		Position_X_0 = (Position_X_0+x)/2;
					        		Position_Y_0 = (Position_Y_0+y)/2;
					        	}
					        	else
					        	{
					        		Position_X_1 = (Position_X_1+x)/2;
					        		Position_Y_1 = (Position_Y_1+y)/2;
					        		float newDistance;
					        		if(distance == 0)
					        		{
					        			newDistance = (float)Math.sqrt((Position_X_1-Position_X_0)*(Position_X_1-Position_X_0)+(Position_Y_1-Position_Y_0)*(Position_Y_1-Position_Y_0));
					        			distance = newDistance;	
					        			x0= (Position_X_1+Position_X_0)/2;
					        			y0= (Position_Y_1+Position_Y_0)/2;
					        		}
					        		else
					        		{
					        			newDistance = (float)Math.sqrt((Position_X_1-Position_X_0)*(Position_X_1-Position_X_0)+(Position_Y_1-Position_Y_0)*(Position_Y_1-Position_Y_0));
					                     x1= (Position_X_1+Position_X_0)/2;
					        			 y1= (Position_Y_1+Position_Y_0)/2;
					        			// If the spacing grows by more than 5 px, code 1 is sent;
					        			// if it shrinks by more than 5 px, code -1 is sent. For
					        			// example, a spacing change from 100 to 108 sends 1.
					        			if (newDistance-distance>5) {
					        				if(vrmlrenderer!=null) vrmlrenderer.handleTouchDrag(1,0,0,0,true);		        					
					        				}
					        			else if(newDistance-distance<-5){
					        					if(vrmlrenderer!=null) vrmlrenderer.handleTouchDrag(-1,0,0,0,true);		        					
					        				}			        			
					        			else if(Math.abs(newDistance-distance) <= 5)
							    			   {	        				
							    				   	  // The shift is measured from the baseline midpoint,
							    				   	  // which stays fixed during the gesture: a baseline
							    				   	  // of (300,400) and a current midpoint of (360,400)
							    				   	  // give 60 > 50, which sends code 3 with (-60, 0).
							    				   	  float midpointShift = (float)Math.sqrt((x1-x0)*(x1-x0)+(y1-y0)*(y1-y0));				    		    		
							    		    		   if((Math.abs(midpointShift)>50) && (twofinger==true)){
							    		    			   if(vrmlrenderer!=null) vrmlrenderer.handleTouchDrag(3,x0-x1,y1-y0,0,true);
							    		    		   }
							        			}			        			
					        			distance = newDistance;
					        		}
					        		gestureMode = ROTATE;
					        	}
				        	}
				            break;
				        	}
			        	}
			            return true;
				
				}
		        });
	}

    public static final int NOGESTURE = 0;
    public static final int SCROLL = 1;
    public static final int ROTATE = 2;
    /**
     * PINCH shares the value 2 with ROTATE, so one, two and three fingers all store 2 in
     * gestureMode.
     */
    public static final int PINCH = 2;
    
    int gestureMode;
    int lastpointerCount;
    long startTime;
    int clickCount;
	
	public void Clean() {
		setOnClickListener(null);
		if (vrmlrenderer != null)
		    {
		    	// After construction, vrmlrenderer is non-null only once setRenderer has run, and
		    	// setRenderMode needs the GL thread that setRenderer creates.
		    	setRenderMode(RENDERMODE_WHEN_DIRTY);
		    	// Drawing is turned off and the scene freed between two frames of the GL thread;
		    	// a scene that a newer view has initialised since is not this view's to free.
		    	synchronized (vrmlrenderer) {
		    		vrmlrenderer.draw = false;
		    		if (vrmlrenderer == VrmlRenderer.current) VrmlRenderer.destroy();
		    	}
		    	// Once the reference is null, the touch listener ignores further events and
		    	// finalize does not destroy the scene a second time.
		    	vrmlrenderer=null;
		    }
		setPreserveEGLContextOnPause(true);
	}
	
	void reinitGesture()
	{
		Position_X_0 = 0;
		Position_Y_0 = 0;
		Position_X_1 = 0;
		Position_Y_1 = 0;
		Position_X_2 = 0;
		Position_Y_2 = 0;
        gestureMode = NOGESTURE;
        startTime = 0;
        distance = 0;
        // No event has a pointer count of -1, so the next event registers a change, resets again
        // and records its own count.
        lastpointerCount = -1;
    }

	/**
	 * Releases the native scene if Clean never ran and no newer view has initialised it since.
	 */
	public void finalize(){
		if (vrmlrenderer != null && vrmlrenderer == VrmlRenderer.current)
			VrmlRenderer.destroy();
		vrmlrenderer = null;
	}	
}
