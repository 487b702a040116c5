/*
 * Decodes an open picture document into one Android bitmap and draws scaled parts of it onto a
 * canvas. loadPic frees any previous bitmap, tries up to three growing sample sizes, and gives the
 * decoded size to the document's display info; draw then asks that info which bitmap region fills
 * the update rectangle.
 */
package com.torsaza.framework.os.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torsaza.framework.model.file.format.pic.IKJPicData;
import com.torsaza.framework.model.viewer.IDisplay;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.IPicDocument;
import com.torsaza.framework.model.viewer.IPicDocumentRender;
import com.torsaza.framework.model.viewer.ImageDisplayInfo;
import com.torsaza.framework.model.viewer.PicDocument;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.ui.main.AndroidDisplay;

import java.lang.reflect.Field;

public class AndroidPicDocumentRender implements IPicDocumentRender {

	/**
	 * Null until a load succeeds and again after unloadPic; draw does nothing while it is null.
	 */
	private Bitmap curBmp;
	private Rect picRc;
	private RectF screenRc;
	/**
	 * One options object is reused by every decode call, which rewrites its fields each time.
	 */
	private BitmapFactory.Options options;
	private com.torsaza.framework.model.viewer.Rect picDrawArea;
	private Paint paint;

	public AndroidPicDocumentRender() {
		picRc = new Rect();
		screenRc = new RectF();
		options = new BitmapFactory.Options();
		picDrawArea = new com.torsaza.framework.model.viewer.Rect();
		paint = new Paint();
		paint.setFilterBitmap(true);
	}

	private final Bitmap decode(IKJPicData imageSource, int sampleSize) {
		Bitmap dstBmp = null;
		try {
			options.inSampleSize = sampleSize;
			options.inInputShareable = true;
			options.inPurgeable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			try {
				// Set by reflection because the field may not exist on the running platform; a
				// failed lookup prints a trace and decoding continues.
				Field fInNativeAlloc = BitmapFactory.Options.class.getField("inNativeAlloc");
				fInNativeAlloc.setBoolean(options, true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (imageSource.isMemPic()) {
				byte[] bytes = imageSource.getMemPicData();
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			} else {
				return BitmapFactory.decodeFile(imageSource.getFullPath(), options);
			}

		} catch (Exception e) {
			dstBmp = null;
		} catch (Error e) {
			dstBmp = null;
			System.gc();
		}

		if (null != dstBmp && dstBmp.isRecycled() == false) {
			dstBmp.recycle();
		}
		return dstBmp;
	}

	@Override
	public boolean loadPic(IPicDocument doc) {
		boolean isOk = false;
		if (doc instanceof PicDocument && doc.isOpen()) {
			// The previous bitmap is freed first, so a failed load leaves curBmp null.
			unloadPic(doc);

			PicDocument picDoc = (PicDocument) doc;
			IKJPicData imageSource = picDoc.getIKJPicFile().getPicData();
			int baseSample = 1;
			// 解码失败时逐步加大采样率重试
			Bitmap dstBmp = decode(imageSource, baseSample);
			if (dstBmp == null) {
				dstBmp = decode(imageSource, baseSample + 1);
				if (dstBmp == null) {
					// Sample sizes run 1, 2, 4; at 4 a 4000x3000 image decodes to 1000x750.
					dstBmp = decode(imageSource, baseSample + 3);
				}
			}

			if (dstBmp != null) {
				this.curBmp = dstBmp;
				ImageDisplayInfo imgDisplayInfo = picDoc.getImgDisplayInfo();
				ViewerSetting viewerSetting = picDoc.getViewer().setting;

				// Passes the decoded size, already reduced by the sample size, not the size of the
				// source image.
				imgDisplayInfo.initImg(picDoc.getScreenDispArea(viewerSetting.picSetting.picOpenMode),
						dstBmp.getWidth(), dstBmp.getHeight(), viewerSetting.picSetting.picOpenMode, viewerSetting.picSetting.picAlignMode);
				isOk = true;
			}
		}
		return isOk;
	}

	@Override
	public boolean unloadPic(IPicDocument doc) {
		if (this.curBmp != null && !this.curBmp.isRecycled()) {
			this.curBmp.recycle();
			this.curBmp = null;
		}
		return true;
	}

	@Override
	public void draw(IDisplay dis, IDocument doc, com.torsaza.framework.model.viewer.Rect updateRc,
			com.torsaza.framework.model.viewer.Rect cleanRc) {
		// Requires a PicDocument and an AndroidDisplay; other types throw ClassCastException here.
		PicDocument picDoc = (PicDocument) doc;
		// A non-null clean rectangle replaces the update rectangle as the area to repaint.
		if (cleanRc != null) {
			updateRc = cleanRc;
		}

		AndroidDisplay dispDst = (AndroidDisplay) dis;
		if (this.curBmp != null) {
			ImageDisplayInfo imgDisplayInfo = picDoc.getImgDisplayInfo();
			boolean isPicDispArea = imgDisplayInfo.calcDispalyPos(picDrawArea, updateRc);
			if (isPicDispArea) {
				this.picRc.set(picDrawArea.left, picDrawArea.top, picDrawArea.right, picDrawArea.bottom);
				this.screenRc.set(updateRc.left, updateRc.top, updateRc.right, updateRc.bottom);
				// Draws the region picRc scaled into screenRc, smoothed by the filtering set in
				// the constructor.
				dispDst.canvas.drawBitmap(this.curBmp, this.picRc, this.screenRc, this.paint);
			}
		}
	}
}
