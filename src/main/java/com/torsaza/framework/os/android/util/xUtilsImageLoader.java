/*
 * Loads images by URL into ImageViews through an xUtils BitmapUtils instance and shows each result
 * with a 500 ms fade from transparent. When a load fails, the shelf_cover_defalt drawable is faded
 * in instead. The constructor also registers that drawable as the default failure image. Each
 * display call passes a fresh CustomBitmapLoadCallBack, which routes both the success and the
 * failure path into fadeInDisplay.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.torsaza.framework.hd.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

public class xUtilsImageLoader {
	private Context mContext;
	private BitmapUtils bitmapUtils;
	/**
	 * Shared by all instances as the first, fully transparent layer of every fade.
	 */
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
			android.graphics.Color.TRANSPARENT);

	public xUtilsImageLoader(Context context) {
		mContext = context;
		bitmapUtils = new BitmapUtils(mContext);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.shelf_cover_defalt);
	}

	/**
	 * Stacks the bitmap above a transparent layer in a TransitionDrawable; startTransition then
	 * cross-fades from the bottom layer to the top one.
	 */
	private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
		final TransitionDrawable transitionDrawable = new TransitionDrawable(
				new Drawable[] {
						TRANSPARENT_DRAWABLE,
						new BitmapDrawable(imageView.getResources(), bitmap) });
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(500);
	}

	public void display(ImageView imageview, String url) {
		bitmapUtils.display(imageview, url, new CustomBitmapLoadCallBack());
	}

	public class CustomBitmapLoadCallBack extends
			DefaultBitmapLoadCallBack<ImageView> {

		/**
		 * Left empty, so progress updates cause no change to the view.
		 */
		@Override
		public void onLoading(ImageView container, String uri,
				BitmapDisplayConfig config, long total, long current) {
		}

		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config,
				BitmapLoadFrom from) {
			fadeInDisplay(container, bitmap);
		}

		@Override
		public void onLoadFailed(ImageView container, String uri,
				Drawable drawable) {
			// Decodes the fallback from resources on each failure; the cast requires
			// shelf_cover_defalt to resolve to a BitmapDrawable.
			Bitmap bitmap = ((BitmapDrawable) mContext.getResources()
					.getDrawable(R.drawable.shelf_cover_defalt)).getBitmap();
			fadeInDisplay(container, bitmap);
		}
	}
}
