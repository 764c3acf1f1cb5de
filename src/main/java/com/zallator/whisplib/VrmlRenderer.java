package com.zallator.whisplib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Forwards GL callbacks and touch input to native code. The draw flag skips frames until init
 * succeeds, while the native surface calls run and once VrmlView.Clean has freed the scene.
 */
class VrmlRenderer implements GLSurfaceView.Renderer {
	
	boolean draw = false;
	boolean ok = false;
	// The renderer whose init last succeeded: the shared native scene is its own.
	static VrmlRenderer current;

	public static native int  	initWithFile(String filename, int X,  int Y, int textWin, String textFm, int touchMode, int wheelMode, String objectCursor);
	public boolean init(String filename, int X,  int Y, int textWin, String textFm, int touchMode, int wheelMode, String objectCursor){
		draw = false;
		int result = initWithFile(filename, X, Y, textWin, textFm, touchMode, wheelMode, objectCursor);
		// Only a native result of exactly 1 counts as success. Any other value leaves drawing off.
		if (result==1) { draw = true; current = this; return true; }
		return false;
	}
	
    public static native void create(String DirApp);
    public static native void changed(int width, int height);
    public static native void draw();
    public static native void destroy();

    private static native void onTouchPress(float px, float py);
    private static native void onTouchDrag(int action, int X, int Y, int index, boolean twoFingersOnly);

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		if (!draw) return;
        // Clear the screen.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        draw();
	}

	@Override
	public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
		// Frames are suppressed while the native resize runs. After it, drawing is back as it was:
		// on once init has succeeded, off once VrmlView.Clean has freed the scene.
		boolean was = draw;
		draw = false;
        changed(width, height);
        draw = was;
	}

	@Override
	public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
		boolean was = draw;
		draw = false;
        create(whisp.Directory);
        draw = was;
	}
	
	public void handleTouchPress(float normalizedX, float normalizedY) {
		onTouchPress(normalizedX, normalizedY);
	}
	
	public void handleTouchDrag(int action, int X, int Y, int index, boolean twoFingersOnly) {
		onTouchDrag(action, X, Y, index, twoFingersOnly);
	}
	
	/**
	 * Records the text as input for the given page before sending the action.
	 */
	public static void SendMessage(String str, int page, int action, int intParam, String strParam)
	{
	      DescAction Action = new DescAction();
	      Action.actionNum = action;
	      Action.Param1 = intParam;
	      Action.Param2 = strParam;
	      Action.indexTextpad =page;
	      Action.textpadContaint = str;
	      whisp.GetHandler().AddInput(Action.indexTextpad, Action.textpadContaint);
	      Action.Send();

		System.out.println(str+strParam);		
	}

}
