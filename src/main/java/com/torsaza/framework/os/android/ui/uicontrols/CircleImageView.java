package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

/**
 * An ImageView drawn inside the circle that fits its bounds (user avatars). setImageUrl loads the
 * picture of an address; until then, and when it cannot be loaded, the view keeps its own image.
 */
public class CircleImageView extends ImageView {
	private final Path clip = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the picture at url, scaled to size x size pixels before it is cut round; an empty url
	 * keeps the current image.
	 */
	public void setImageUrl(String url, final int size) {
		if (url == null || url.length() == 0) {
			return;
		}
		new BitmapUtils(getContext()).display(this, url, new DefaultBitmapLoadCallBack<CircleImageView>() {
			@Override
			public void onLoadCompleted(CircleImageView container, String uri, Bitmap bitmap,
					BitmapDisplayConfig config, BitmapLoadFrom from) {
				Bitmap shown = size > 0 ? Bitmap.createScaledBitmap(bitmap, size, size, true) : bitmap;
				container.setImageBitmap(shown);
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		clip.reset();
		clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
