package com.zallator.whisplib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Image map: the picture of an imageWhisp fitted to width by height, with its zones. A tap selects
 * the zone under it, highlights it, puts the zone's id in the action's textpadContaint and sends
 * the action.
 */
public class VImage extends View {

	imageWhisp img;
	DescAction act;

	public VImage(Context context, int x, int y, int width, int height, imageWhisp img, DescAction da) {
		super(context);
		this.img = img;
		this.act = da;
		setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		setX(x);
		setY(y);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() != MotionEvent.ACTION_DOWN) return false;
				// Zones are given in the picture's pixels.
				int px = (int) (e.getX() * VImage.this.img.get_Width() / getWidth());
				int py = (int) (e.getY() * VImage.this.img.get_Height() / getHeight());
				int i = VImage.this.img.get_ID(px, py);
				if (i < 0) return true;
				String id = VImage.this.img.get_TEXTID_Index(i);
				VImage.this.img.highlightID(id);
				invalidate();
				if (act != null && act.actionNum != 0) {
					act.textpadContaint = id;
					act.Send();
				}
				return true;
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (img.databyte == null) return;
		canvas.drawBitmap(img.databyte, null, new Rect(0, 0, getWidth(), getHeight()), null);
		canvas.save();
		canvas.scale((float) getWidth() / img.get_Width(), (float) getHeight() / img.get_Height());
		img.updateRect(canvas);
		img.updateViewcontext(canvas);
		canvas.restore();
	}
}
