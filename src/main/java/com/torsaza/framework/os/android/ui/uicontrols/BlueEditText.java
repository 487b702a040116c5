/*
 * An EditText that draws its own border after the normal drawing: a bottom line plus short ticks
 * at the left and right edges. The lines use color while the field is focused and defaultColor
 * otherwise. Line thickness (1dp) and tick height (4dp) are converted to pixels once, at
 * construction.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.EditText;

public class BlueEditText extends EditText {
	public int w, h;
	public float dw, dh;
	public int color=0xff3a627e;
	public int defaultColor = 0xffc1c1c1;

	public BlueEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inital() ;
	}

	public BlueEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		inital() ;
	}

	public BlueEditText(Context context) {
		super(context);
		inital() ;

	}
	/**
	 *  Converts the line width and border height from dp to pixels.
	 */
	private void inital(){
	    DisplayMetrics dm = getResources().getDisplayMetrics();
	    dw = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
	        dh = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
	   
	}
	public void setLineColor(int matchColor) {
		this.color = matchColor;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// The size is read on every draw, so the border follows the current view size.
		h = getHeight();
		w = getWidth();
		boolean isFocuse = isFocused();
		Paint p = new Paint();
		p.setAntiAlias(true);
		if (isFocuse) {
			p.setColor(color);
		} else {
			p.setColor(defaultColor);
		}
		p.setStrokeWidth(dw);
		
		//底部边框
		canvas.drawLine(0, h-dw, w, h-dw, p);
	
		//左边框
		canvas.drawLine(1, h-dh, 1, h-dw, p);
		// The right tick is moved in from the edge by dw, less one pixel when dw exceeds 1, e.g. a
		// dw of 2 gives an inset of 1.
		float rightInset = dw;
		if (rightInset>1.0f)
		  rightInset -= 1.0f;
		
		canvas.drawLine(w-rightInset, h-dh, w-rightInset, h-rightInset, p);
	}
}
