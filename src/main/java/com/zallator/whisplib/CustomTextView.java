/*
 * A TextView subclass that adds no behavior; its three constructors pass their arguments straight
 * to TextView, so it can be created in code or inflated from layouts.
 */
package com.zallator.whisplib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView{
	
	    public CustomTextView(Context context) {
	        super(context);
	    }

	    public CustomTextView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }
}
