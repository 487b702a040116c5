/*
 * An ImageView that, while selected, draws one line of text centred over its image with an
 * anti-aliased white paint. The text and its pixel size are read once from XML attributes in init,
 * where the text width is also measured. draw paints the text after the normal image drawing, but
 * only once the view has been laid out.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torsaza.framework.hd.R;

/** 
* @ClassName: IndicatorView 
* @Description: 选中时在ImageView中央绘制文字的控件
*  
*/
public class IndicatorView extends ImageView {

	public static int count = 0;
	
	private Context context;
	private int mColor = Color.WHITE;
	private Paint mPaint;

	private boolean mSelected;
	private boolean layouted;
	
	private String mText;
	private int mTextSize;
	private int mTextHeight;
	private float mTextWidth;
	
	
	public IndicatorView(Context context) {
		super(context);
		init(null);
	}

	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attr) {
		mPaint = new Paint();
		mPaint.setColor(mColor);
		mPaint.setAntiAlias(true);
		
		context = getContext();
		TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.IndicatorView);
		mText = ta.getString(R.styleable.IndicatorView_text);
		// Falls back to 20 pixels when the attribute is absent.
		mTextSize = ta.getDimensionPixelSize(R.styleable.IndicatorView_textSize, 20);
		mPaint.setTextSize(mTextSize);
		
		if (mText != null) {
			mTextWidth = mPaint.measureText(mText);
			mTextHeight = mTextSize;
		}

		boolean selected = ta.getBoolean(R.styleable.IndicatorView_selected, false);
		ta.recycle();
		setSelected(selected);
	}
	
	@Override
	public void setSelected(boolean selected) {
		mSelected = selected;
		super.setSelected(selected);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// Stays true once set, so the text is withheld only until the first layout that
			// changed the bounds.
			layouted = true;
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (mSelected && mText != null && layouted) {
			// x centres the measured width; y centres a box of textSize height and then subtracts
			// the negative ascent to reach the baseline, so with height 60, size 20 and ascent -19
			// the baseline lands at 20 + 19 = 39.
			canvas.drawText(mText, (getWidth() - mTextWidth) / 2, (getHeight() - mTextHeight) / 2.0f - mPaint.ascent(), mPaint);
		}
	}

}
