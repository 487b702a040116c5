/*
 * Plays a timed transition from a source bitmap to a destination bitmap on a Canvas, with
 * aniFX.fxType picking one of the effects handled in draw (slides, reveals, a page flip, fades,
 * and multi-stage shrink/move/grow). The constructor picks an interpolator and prepares per-effect
 * state. A caller then calls start, calls draw on every frame until isOver reports true, and
 * finally calls stop. stop hands both bitmaps to a static pool that createScreenShots reuses when
 * it captures a view. Effects 11–13 run in stages: draw_phase holds the stage, and startTime is
 * reset at each stage change.
 */
package com.torsaza.framework.os.android.ui.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.config.AnimationFX;
import com.torsaza.framework.model.viewer.config.TextBackground;
import com.torsaza.framework.os.android.ui.activity.ResourceManager;

import java.util.ArrayList;

public final class AndroidBmpAnimator {
	/**
	 * Fraction at which an effect is complete. draw clamps out-of-range fractions to this value,
	 * and the staged effects advance only when the fraction equals it exactly.
	 */
	private static final float ProgressLimit = 1.0f;
	/**
	 * Effects 14 and 15 stop drawing their shadow strip once the fraction reaches this value.
	 */
	private static final float ShadowLimit = 0.95f;

	protected long startTime;
	protected Bitmap bkgBmp, destBmp, srcBmp;
	protected TextBackground bkg;
	protected Rect rcDestBmp, rcSrcBmp;
	protected AnimationFX aniFX;
	protected Rect rcClient, rcBmp;
	protected Paint paint;
	protected Interpolator interpolator;
	protected Bitmap shadowBmp;

	/**
	 * Stage counter: 0→1→2 for effect 11 and 0→1→2→3 for effects 12/13. isOver reads it for those
	 * effects instead of the clock.
	 */
	private int draw_phase = 0;
	protected KJViewer viewer;
	
	/**
	 * destBitmap must be non-null because its size is read at once; srcBitmap may be null, which
	 * leaves rcSrcBmp null. rcDestBmp has to be set before buildBackground, which uses it for
	 * sizing and for the effect-8 swap. start resets startTime, so the gap between construction
	 * and start does not count.
	 */
	public AndroidBmpAnimator(KJViewer viewer, Context context, Bitmap srcBitmap, Bitmap destBitmap, AnimationFX aniFX, TextBackground bkg) {
		this.startTime = 0;
		this.viewer = viewer;
		this.rcClient = new Rect();
		this.rcBmp = new Rect();
		this.aniFX = null;
		this.paint = null;
		this.srcBmp = srcBitmap;
		this.destBmp = destBitmap;
		this.aniFX = aniFX;
		this.bkg = bkg;
		this.rcDestBmp = new Rect(0, 0, destBmp.getWidth(), destBmp.getHeight());
		if (srcBmp != null)
			this.rcSrcBmp = new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight());

		createInterpolator(aniFX);
		buildBackground(context, aniFX);
		
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * Pool shared by every animator: stop returns bitmaps here and createScreenShots takes them
	 * back from the end of the list.
	 */
	private static ArrayList<Bitmap> FreeScreenShots = new ArrayList<Bitmap>();

	/**
	 * Recycles every pooled bitmap and empties the pool.
	 */
	public static void clearScreenShots() {
		for (Bitmap bmp : FreeScreenShots) {
			if (bmp != null && !bmp.isRecycled())
				bmp.recycle();
		}
		FreeScreenShots.clear();
	}

	/**
	 * Only bitmaps that are non-null and not recycled at the time of the call enter the pool.
	 */
	public static void freeScreenShots(Bitmap bmp) {
		if (bmp == null || bmp.isRecycled())
			return;
		FreeScreenShots.add(bmp);
	}

	/**
	 * Reuses the last pooled bitmap only if its size matches the view exactly, otherwise allocates
	 * a new RGB_565 bitmap; returns null if any Exception or Error is thrown, OutOfMemoryError
	 * included.
	 */
	public static Bitmap createScreenShots(View view) {
		try {
			Bitmap bmp = null;
			if (!FreeScreenShots.isEmpty()) {
				bmp = FreeScreenShots.get(FreeScreenShots.size() - 1);
				// A mismatch empties the whole pool, not just this entry. Example: pooled bitmap
				// 1080x1920 and view 1080x1800 → pool cleared and a new bitmap allocated.
				if (bmp == null || bmp.isRecycled() || bmp.getWidth() != view.getWidth() || bmp.getHeight() != view.getHeight()) {
					bmp = null;
					clearScreenShots();
				} else
					FreeScreenShots.remove(FreeScreenShots.size() - 1);
			}

			if (bmp == null) {
				Rect rcClient = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
				bmp = Bitmap.createBitmap(rcClient.width(), rcClient.height(), Bitmap.Config.RGB_565);
			}

			if (bmp != null) {
				Canvas c = new Canvas(bmp);
				if (view instanceof AndroidKJFileView)
					((AndroidKJFileView) view).drawViewer(c);
				else
					view.draw(c);
				return bmp;
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
		return null;
	}

	/**
	 * Per-effect setup. Any exception is swallowed, which leaves the fields as they were.
	 */
	private final void buildBackground(Context context, AnimationFX aniFX) {
		try {
			switch (aniFX.fxType) {
			default:
				if (srcBmp == null) {
					srcBmp = ResourceManager.getScaledBkg(context, rcDestBmp.width(), rcDestBmp.height());
					rcSrcBmp = new Rect(rcDestBmp);
				}
				break;
			// draw passes 1 - fraction for effect 8, so with the bitmaps swapped the fold plays
			// backwards.
			case 7:
			case 8:
				// the reverse flip swaps source and destination
				if (aniFX.fxType == 8) {
					Bitmap bmpTmp = srcBmp;
					Rect rcTmp = rcSrcBmp;
					srcBmp = destBmp;
					destBmp = bmpTmp;
					rcSrcBmp = rcDestBmp;
					rcDestBmp = rcTmp;
				}

				// Scales R, G and B by 0.8 and adds 70.8 to each, leaving alpha unchanged: black
				// becomes 70.8 per channel, and white becomes 274.8, clamped to 255. drawFlipPage
				// uses this washed-out tint for the back of the turning page.
				ColorMatrix ma = new ColorMatrix();
				float scale_val = 0.8f;
				float trans_val = 70.8f;

				ma.set(new float[] {scale_val, 0.0f, 0.0f, 0.0f, trans_val, 0.0f, scale_val, 0.0f, 0.0f, trans_val, 0.0f, 0.0f, scale_val,
						0.0f, trans_val, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f });

				// 建立颜色过滤
				colorFilter = new ColorMatrixColorFilter(ma);
				// drawFlipPage changes dither, style, color and shadow on this paint, so it must
				// exist.
				paint = new Paint();
				break;
			case 9:
			case 10:
				// Effects 9/10 change this paint's alpha every frame.
				paint = new Paint();
				break;
			case 11:
			case 12:
			case 13:
				// Effects 11–13 draw this background behind the shrinking and moving images.
				bkgBmp = ResourceManager.getScaledBkg(context, rcDestBmp.width(), rcDestBmp.height());
				break;
			}
		} catch (Exception e) {
		}
	}

	private GradientDrawable iAnimBorderDrawable = null;
	private ColorMatrixColorFilter colorFilter;

	/**
	 * Fills a full-height strip from left to left+width with flat gray, since both gradient colors
	 * are the same; the drawable is created once and then reused.
	 */
	private void drawMask(int left, int width, int height, Canvas canvas) {
		if (iAnimBorderDrawable == null) {
			iAnimBorderDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xFFBBBBBB, 0xFFBBBBBB });
			iAnimBorderDrawable.setGradientType(0);
		}
		iAnimBorderDrawable.setBounds(left, 0, left + width, height);
		iAnimBorderDrawable.draw(canvas);
	}

	/**
	 * Fraction = elapsed / duration, clamped to 1 outside [0,1], then eased. Example: duration 400
	 * ms, elapsed 100 → 0.25 → AccelerateDecelerate gives about 0.146, so drawWidth is 146 on a
	 * 1000-px-wide destination.
	 */
	public void draw(Canvas canvas) {
		float fraction = (float) (System.currentTimeMillis() - startTime) / (float) getAniFXDuration();
		if ((fraction > 1.0f) || (fraction < 0.f))
			fraction = ProgressLimit;

		fraction = interpolator.getInterpolation(fraction);

		// All offsets are sized from the destination; the slide effects apply the same offsets to
		// the source rectangle.
		int clientW = rcDestBmp.width();
		int clientH = rcDestBmp.height();
		int drawWidth = (int) (clientW * fraction);
		int drawHeight = (int) (clientH * fraction);

		switch (aniFX.fxType) {
		default:
			break;
		// Draws the destination at once; isOver reports true immediately for this effect.
		case 0: {
			canvas.drawBitmap(destBmp, rcDestBmp, rcDestBmp, paint);
		}
			break;
		// Slides left. Example: width 1000, drawWidth 300 → source columns 300–1000 go to 0–700,
		// and destination columns 0–300 go to 700–1000.
		case 1: {
			// At completion the source rectangles would be empty, so the source is skipped.
			if (fraction < ProgressLimit) {
				rcClient.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.right - drawWidth, rcSrcBmp.bottom);
				rcBmp.set(rcSrcBmp.left + drawWidth, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.bottom);
				canvas.drawBitmap(srcBmp, rcBmp, rcClient, paint);
			}

			rcClient.set(rcSrcBmp.right - drawWidth, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.bottom);
			rcBmp.set(rcDestBmp.left, rcDestBmp.top, rcDestBmp.left + drawWidth, rcDestBmp.bottom);
			canvas.drawBitmap(destBmp, rcBmp, rcClient, paint);
		}
			break;
		// Mirror of effect 1: the source moves right and the destination enters from the left.
		case 2: {
			if (fraction < ProgressLimit) {
				rcClient.set(rcSrcBmp.left + drawWidth, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.bottom);
				rcBmp.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.right - drawWidth, rcSrcBmp.bottom);
				canvas.drawBitmap(srcBmp, rcBmp, rcClient, paint);
			}

			rcClient.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.left + drawWidth, rcSrcBmp.bottom);
			rcBmp.set(rcDestBmp.right - drawWidth, rcDestBmp.top, rcDestBmp.right, rcDestBmp.bottom);
			canvas.drawBitmap(destBmp, rcBmp, rcClient, paint);
		}
			break;
		// Slides up: the source moves up and the destination's top rows rise from the bottom edge.
		case 3:// 显示在上 覆盖在下
		{
			if (fraction < ProgressLimit) {
				rcClient.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.bottom - drawHeight);
				rcBmp.set(rcSrcBmp.left, rcSrcBmp.top + drawHeight, rcSrcBmp.right, rcSrcBmp.bottom);
				canvas.drawBitmap(srcBmp, rcBmp, rcClient, paint);
			}

			rcClient.set(rcSrcBmp.left, rcSrcBmp.bottom - drawHeight, rcSrcBmp.right, rcSrcBmp.bottom);
			rcBmp.set(rcDestBmp.left, rcDestBmp.top, rcDestBmp.right, rcDestBmp.top + drawHeight);
			canvas.drawBitmap(destBmp, rcBmp, rcClient, paint);
			break;
		}
		// Slides down: the source moves down and the destination's bottom rows enter from the top.
		case 4: {
			if (fraction < ProgressLimit) {
				rcClient.set(rcSrcBmp.left, rcSrcBmp.top + drawHeight, rcSrcBmp.right, rcSrcBmp.bottom);
				rcBmp.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.bottom - drawHeight);
				canvas.drawBitmap(srcBmp, rcBmp, rcClient, paint);
			}
			rcClient.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.top + drawHeight);
			rcBmp.set(rcDestBmp.left, rcDestBmp.bottom - drawHeight, rcDestBmp.right, rcDestBmp.bottom);
			canvas.drawBitmap(destBmp, rcBmp, rcClient, paint);
		}
			break;
		// The source stays in place, cropped from the bottom, while the destination slides up over
		// it; the shadow strip, scaled to the canvas density, sits just above the destination's
		// top edge.
		case 5:// 显示在上 覆盖在下
		{
			if (fraction < ProgressLimit) {
				rcClient.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.bottom - drawHeight);
				canvas.drawBitmap(srcBmp, rcClient, rcClient, paint);

				if (shadowBmp != null) {
					int shadow_height = shadowBmp.getScaledHeight(canvas);
					rcClient.set(rcSrcBmp.left, rcSrcBmp.bottom - drawHeight - shadow_height, rcSrcBmp.right, rcSrcBmp.bottom - drawHeight);
					canvas.drawBitmap(shadowBmp, null, rcClient, paint);
				}
			}
			rcClient.set(rcSrcBmp.left, rcSrcBmp.bottom - drawHeight, rcSrcBmp.right, rcSrcBmp.bottom);
			rcBmp.set(rcDestBmp.left, rcDestBmp.top, rcDestBmp.right, rcDestBmp.top + drawHeight);
			canvas.drawBitmap(destBmp, rcBmp, rcClient, paint);
		}
			break;
		// The destination is uncovered in place from the top while the source slides down; the
		// shadow sits just above the source's top edge.
		case 6: {
			rcClient.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.top + drawHeight);
			canvas.drawBitmap(destBmp, rcClient, rcClient, paint);

			if (fraction < ProgressLimit) {
				rcClient.set(rcSrcBmp.left, rcSrcBmp.top + drawHeight, rcSrcBmp.right, rcSrcBmp.bottom);
				rcBmp.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.bottom - drawHeight);
				canvas.drawBitmap(srcBmp, rcBmp, rcClient, paint);

				if (shadowBmp != null) {
					int shadow_height = shadowBmp.getScaledHeight(canvas);
					rcClient.set(rcSrcBmp.left, rcSrcBmp.top + drawHeight - shadow_height, rcSrcBmp.right, rcSrcBmp.top + drawHeight);
					canvas.drawBitmap(shadowBmp, null, rcClient, paint);
				}
			}
		}
			break;
		case 7:
			drawFlipPage(canvas, fraction, true);
			break;
		case 8:
			drawFlipPage(canvas, 1 - fraction, false);
			break;
		// Draws the destination, then the source fading from alpha 255 to 0 while the sampled
		// source region shrinks, so the source appears to zoom in. The inset on the longer side is
		// scaled by rate to keep the aspect ratio. Example: 1000x2000 at 0.5 → ucWidth 200, insets
		// 100 and 200, an 800x1600 region stretched to full size at alpha 127.
		case 9: {
			canvas.drawBitmap(destBmp, null, rcDestBmp, paint);

			paint.setAlpha((int) (255 * (1 - fraction)));
			if (clientH >= clientW) {
				float rate = (float) clientH / (float) clientW;
				int ucWidth = (int) (clientW * fraction * 0.4f);
				rcBmp.set(rcSrcBmp.left + (ucWidth / 2), //
						(int) (rcSrcBmp.top + rate * ucWidth / 2.0f), //
						rcSrcBmp.right - (ucWidth / 2), //
						(int) (rcSrcBmp.bottom - rate * ucWidth / 2.0f));
			} else {
				float rate = (float) clientW / (float) clientH;
				int ucHeight = (int) (clientH * fraction * 0.4f);
				rcBmp.set((int) (rcSrcBmp.left + rate * ucHeight / 2.0f), //
						(rcSrcBmp.top + (ucHeight / 2)), //
						(int) (rcSrcBmp.right - rate * ucHeight / 2.0f), //
						(rcSrcBmp.bottom - (ucHeight / 2)));
			}
			rcClient.set(rcSrcBmp);
			canvas.drawBitmap(srcBmp, rcBmp, rcClient, paint);
			// The paint is shared with later draws, so full opacity is restored here.
			paint.setAlpha(255);
		}
			break;
		// The source is drawn into a rectangle inflated by up to 40% of the shorter side at the
		// start, and it shrinks back to its own bounds as it fades out.
		case 10: {
			canvas.drawBitmap(destBmp, null, rcDestBmp, paint);

			paint.setAlpha((int) (255 * (1 - fraction)));
			if (clientH >= clientW) {
				float rate = (float) clientH / (float) clientW;
				int ucWidth = (int) (clientW * (1 - fraction) * 0.4f);
				rcClient.set(rcSrcBmp.left - (ucWidth / 2), //
						(int) (rcSrcBmp.top - rate * ucWidth / 2.0f), //
						rcSrcBmp.right + (ucWidth / 2), //
						(int) (rcSrcBmp.bottom + rate * ucWidth / 2.0f));
			} else {
				float rate = (float) clientW / (float) clientH;
				int ucHeight = (int) (clientH * (1 - fraction) * 0.4f);
				rcClient.set((int) (rcSrcBmp.left - rate * ucHeight / 2.0f), //
						(rcSrcBmp.top - (ucHeight / 2)), //
						(int) (rcSrcBmp.right + rate * ucHeight / 2.0f), //
						(rcSrcBmp.bottom + (ucHeight / 2)));
			}
			canvas.drawBitmap(srcBmp, rcSrcBmp, rcClient, paint);
			paint.setAlpha(255);
		}
			break;
		// Stage 0 squeezes the source about its center to zero width; stage 1 grows the
		// destination from the center. The fraction reaches exactly 1 only through the clamp, once
		// the duration has passed.
		case 11: {
			int ucWidth_2 = drawWidth / 2;
			if (draw_phase == 0) {
				// shrink the source horizontally
				if (bkgBmp != null)
					canvas.drawBitmap(bkgBmp, rcDestBmp, rcDestBmp, paint);

				rcClient.set(rcSrcBmp.left + ucWidth_2, rcSrcBmp.top, rcSrcBmp.right - ucWidth_2, rcSrcBmp.bottom);
				canvas.drawBitmap(srcBmp, rcSrcBmp, rcClient, paint);

				if (fraction == ProgressLimit) {
					draw_phase = 1;
					// Resetting the clock makes the next stage start from fraction 0; without it,
					// stage 1 would see fraction 1 and finish at once.
					startTime = System.currentTimeMillis();
				}
			} else {
				// grow the destination horizontally from the center
				if (bkgBmp != null)
					canvas.drawBitmap(bkgBmp, rcDestBmp, rcDestBmp, paint);

				rcClient.set(rcDestBmp.centerX() - ucWidth_2, rcDestBmp.top, rcDestBmp.centerX() + ucWidth_2, rcDestBmp.bottom);
				canvas.drawBitmap(destBmp, rcDestBmp, rcClient, paint);

				if (fraction == ProgressLimit)
					draw_phase = 2;
			}
		}
			break;
		// Stage 0 shrinks the source to half size about the center (inset drawWidth/4 per side).
		// Stage 1 slides that half-size source sideways while the half-size destination follows
		// it. Stage 2 grows the destination back to full size. Stage 3 keeps drawing the full-size
		// destination, because the clock is not reset and the fraction stays 1.
		case 12:
		case 13:
			switch (draw_phase) {
			case 0: {
				if (bkgBmp != null)
					canvas.drawBitmap(bkgBmp, rcDestBmp, rcDestBmp, paint);

				int ucWidth_2 = drawWidth / 4;
				int ucHeight_2 = drawHeight / 4;
				rcClient.set(rcSrcBmp.left + ucWidth_2, //
						rcSrcBmp.top + ucHeight_2, //
						rcSrcBmp.right - ucWidth_2, //
						rcSrcBmp.bottom - ucHeight_2);
				canvas.drawBitmap(srcBmp, rcSrcBmp, rcClient, paint);

				if (fraction == ProgressLimit) {
					draw_phase++;
					startTime = System.currentTimeMillis();
				}
			}
				break;
			case 1: {
				if (bkgBmp != null)
					canvas.drawBitmap(bkgBmp, rcDestBmp, rcDestBmp, paint);

				// Negating makes effect 12 move left and effect 13 move right.
				if (aniFX.fxType == 12)
					drawWidth = -drawWidth;

				int ucWidth_2 = clientW / 4;
				int ucHeight_2 = clientH / 4;

				rcClient.set(rcSrcBmp.left + ucWidth_2 + drawWidth, //
						rcSrcBmp.top + ucHeight_2, //
						rcSrcBmp.right - ucWidth_2 + drawWidth, //
						rcSrcBmp.bottom - ucHeight_2);
				canvas.drawBitmap(srcBmp, rcSrcBmp, rcClient, paint);

				// The destination trails one client width behind the source. Example, type 12, W
				// 1000 at 0.5: the source spans -250..250 and the destination 750..1250; at 1 the
				// destination is centered at 250..750.
				if (drawWidth <= 0)
					rcClient.offset(clientW, 0);
				else
					rcClient.offset(-clientW, 0);

				canvas.drawBitmap(destBmp, rcDestBmp, rcClient, paint);

				if (fraction == ProgressLimit) {
					draw_phase++;
					startTime = System.currentTimeMillis();
				}
			}
				break;
			case 2:
			case 3: {
				if (bkgBmp != null)
					canvas.drawBitmap(bkgBmp, rcDestBmp, rcDestBmp, paint);

				int pos_x = rcDestBmp.centerX();
				int pos_y = rcDestBmp.centerY();
				int ucWidth_2 = drawWidth / 4;
				int ucHeight_2 = drawHeight / 4;

				rcClient.set(pos_x - (clientW / 4) - ucWidth_2, //
						pos_y - (clientH / 4) - ucHeight_2, //
						pos_x + (clientW / 4) + ucWidth_2, //
						pos_y + (clientH / 4) + ucHeight_2);
				canvas.drawBitmap(destBmp, rcDestBmp, rcClient, paint);

				if (fraction == ProgressLimit)
					draw_phase = 3;
			}
				break;
			}
			break;
		// The destination is uncovered in place from the right edge while the source shifts left
		// by drawWidth without scaling. These coordinates mix 0 with rcDestBmp.left, so effects 14
		// and 15 assume the rectangles start at x 0.
		case 14: {
			int pos_x = rcDestBmp.right - drawWidth;
			rcBmp.set(pos_x, rcDestBmp.top, rcDestBmp.right, rcDestBmp.bottom);
			canvas.drawBitmap(destBmp, rcBmp, rcBmp, paint);

			if (fraction < ProgressLimit) {
				if (shadowBmp != null && fraction < ShadowLimit) {
					rcClient.set(pos_x, rcDestBmp.top, pos_x + shadowBmp.getScaledWidth(canvas), rcDestBmp.bottom);
					canvas.drawBitmap(shadowBmp, null, rcClient, paint);
				}

				rcBmp.set(drawWidth, 0, rcDestBmp.right, rcDestBmp.bottom);
				rcClient.set(0, rcDestBmp.top, pos_x, rcDestBmp.bottom);
				canvas.drawBitmap(srcBmp, rcBmp, rcClient, paint);
			}
			break;
		}
		// The destination's rightmost pos_x columns slide in from the left over the still source,
		// with the shadow strip at its leading edge.
		case 15: {
			int pos_x = drawWidth + rcDestBmp.left;

			if (fraction < ProgressLimit) {
				rcBmp.set(pos_x, 0, rcDestBmp.right, rcDestBmp.bottom);
				canvas.drawBitmap(srcBmp, rcBmp, rcBmp, paint);
			}

			if (shadowBmp != null && fraction < ShadowLimit) {
				rcClient.set(pos_x, rcSrcBmp.top, pos_x + shadowBmp.getScaledWidth(canvas), rcSrcBmp.bottom);
				canvas.drawBitmap(shadowBmp, null, rcClient, paint);
			}

			rcBmp.set(rcDestBmp.right - pos_x, 0, rcDestBmp.right, rcDestBmp.bottom);
			rcClient.set(0, rcDestBmp.top, pos_x, rcDestBmp.bottom);
			canvas.drawBitmap(destBmp, rcBmp, rcClient, paint);
			break;
		}
		}
	}

	/**
	 * Draws the whole destination, then, while the fold is incomplete, three clipped layers: the
	 * tinted, mirrored and rotated back of the turned corner, the unturned part of the source, and
	 * a shadow along the fold. Each save/restore pair keeps one clip from reaching the next layer;
	 * any exception is swallowed.
	 */
	private void drawFlipPage(Canvas canvas, float fraction, boolean bLeft) {
		try {
			int clientH = rcDestBmp.height();
			int clientW = rcDestBmp.width();
			float pos_x = clientW * fraction;
			if (fraction > 0.6) {
				pos_x += fraction * 0f;
			}

			paint.setDither(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xff000000);

			rcClient.set(rcDestBmp);
			canvas.drawBitmap(destBmp, rcClient, rcClient, paint);

			if (fraction < ProgressLimit) {
				Point[] points = getPolygonPoints((int) pos_x, clientW, clientH);
				Path path0 = getFlipPagePath(points);
				canvas.save(); // 保存画布

				canvas.clipPath(path0);

				// 得到矩阵的转置角度
				double tan = (double) (points[2].x - points[1].x) / (points[2].y - points[1].y);
				double pi_degrees = -Math.atan(tan);

				float cosv = (float) Math.cos(pi_degrees);
				float sinv = (float) Math.sin(pi_degrees);

				// 镜像
				float[] mirror_matrix = { -1f, 0, clientW, 0.f, 1f, -clientH, 0.f, 0.f, 1.f };
				// 旋转
				float[] rotate_matrix = { cosv, -sinv, 0f, sinv, cosv, 0f, 0f, 0f, 1f };

				Matrix additional = new Matrix();// 矩阵对象
				Matrix mirror = new Matrix();
				Matrix rotate = new Matrix();

				mirror.setValues(mirror_matrix);
				rotate.setValues(rotate_matrix);

				// The order of the post-concatenations matters: mirror first, then rotate, then
				// translate, which puts the page corner at points[1], the tip of the fold.
				additional.postConcat(mirror);
				additional.postConcat(rotate);
				additional.postTranslate(points[1].x, points[1].y);

				// Only the page back is tinted; the filter is cleared so the flat source is drawn
				// in its true colors.
				paint.setColorFilter(colorFilter);

				// draw 翻页背面
				canvas.drawBitmap(srcBmp, additional, paint);

				paint.setColorFilter(null);

				canvas.restore(); // 恢复画布
				canvas.save();

				Path PathReverse = getFlipPageReversPath(points, clientW, clientH);
				canvas.clipPath(PathReverse);
				rcClient.set(rcSrcBmp);
				canvas.drawBitmap(srcBmp, rcClient, rcClient, paint);

				canvas.restore();
				canvas.save();

				// 绘制阴影
				paint.setColor(0);
				paint.setShadowLayer(20f, -30, -10, 0x64000000);
				canvas.drawPath(path0, paint);

				paint.clearShadowLayer();
				canvas.restore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The quad control point is offset from p0 by 15% of the p0–p1 difference (outward in x,
	 * toward p1 in y), which bows the fold edge. The path has three points when the fold meets the
	 * right edge and four when it crosses the top.
	 */
	private Path getFlipPagePath(Point[] polygonPoint) {
		Path path0 = new Path();

		// 先画曲线

		float x = polygonPoint[0].x + (polygonPoint[0].x - polygonPoint[1].x) * 0.15f;
		float y = polygonPoint[0].y - (polygonPoint[0].y - polygonPoint[1].y) * 0.15f;

		// 三点
		if (polygonPoint.length == 3) {
			path0.moveTo(polygonPoint[0].x, polygonPoint[0].y);
			path0.quadTo(x, y, polygonPoint[1].x, polygonPoint[1].y);
			path0.lineTo(polygonPoint[2].x, polygonPoint[2].y);
		}
		// 四点
		else {
			path0.moveTo(polygonPoint[0].x, polygonPoint[0].y);
			path0.quadTo(x, y, polygonPoint[1].x, polygonPoint[1].y);
			path0.lineTo(polygonPoint[2].x, polygonPoint[2].y);
			path0.lineTo(polygonPoint[3].x, polygonPoint[3].y);
		}

		path0.close();

		return path0;
	}

	/**
	 * Uses the same curved edge, then encloses the unturned remainder of the page. With three
	 * points it runs through the top-right, top-left and bottom-left corners; with four, its left
	 * side sits at p1.x when that is negative, so the region still covers the curve tip.
	 */
	private Path getFlipPageReversPath(Point[] polygonPoint, float clientW, float clientH) {
		Path PathReverse = new Path();

		// 先画曲线
		float x = polygonPoint[0].x + (polygonPoint[0].x - polygonPoint[1].x) * 0.15f;
		float y = polygonPoint[0].y - (polygonPoint[0].y - polygonPoint[1].y) * 0.15f;
		// 三点
		if (polygonPoint.length == 3) {
			PathReverse.moveTo(polygonPoint[0].x, polygonPoint[0].y);
			PathReverse.quadTo(x, y, polygonPoint[1].x, polygonPoint[1].y);
			PathReverse.lineTo(polygonPoint[2].x, polygonPoint[2].y);
			PathReverse.lineTo(clientW, 0);
			PathReverse.lineTo(0, 0);
			PathReverse.lineTo(0, clientH);
		}
		// 四点
		else {
			int pos_x = polygonPoint[1].x < 0 ? polygonPoint[1].x : 0;
			PathReverse.moveTo(polygonPoint[0].x, polygonPoint[0].y);
			PathReverse.quadTo(x, y, polygonPoint[1].x, polygonPoint[1].y);
			PathReverse.lineTo(polygonPoint[2].x, polygonPoint[2].y);
			PathReverse.lineTo(pos_x, 0);
			PathReverse.lineTo(pos_x, clientH);
		}
		PathReverse.close();

		return PathReverse;
	}

	private void drawShadow(Canvas canvas, Paint paint, Point[] polygonPoint) {
		paint.setColor(0x80444444);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(24);
		paint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
		canvas.drawLine(polygonPoint[0].x + 7, polygonPoint[0].y, polygonPoint[polygonPoint.length - 1].x + 7, polygonPoint[polygonPoint.length - 1].y, paint);
		paint.setStrokeWidth(1);
		paint.setMaskFilter(null);
	}

	/**
	 * Notifies the viewer, restarts the clock, and invalidates the view to request the first
	 * frame.
	 */
	public void start(View view) {
		if (viewer != null)
			viewer.fireAniRefreshEvent(true);
		startTime = System.currentTimeMillis();
		view.invalidate();
	}

	/**
	 * Both bitmaps go to the pool for createScreenShots to reuse, so the caller must not keep
	 * using them. draw, isOver and getAniFXDuration must not be called afterwards, because aniFX
	 * and the rectangles are null.
	 */
	public void stop() {
		AndroidBmpAnimator.freeScreenShots(srcBmp);
		AndroidBmpAnimator.freeScreenShots(destBmp);

		if (bkgBmp != null && bkgBmp != destBmp && !bkgBmp.isRecycled())
			bkgBmp.recycle();

		this.shadowBmp = null;
		this.bkgBmp = null;
		this.srcBmp = null;
		this.destBmp = null;
		this.aniFX = null;
		this.startTime = 0;
		this.paint = null;
		this.bkg = null;
		this.rcSrcBmp = this.rcDestBmp = null;
		if (viewer != null)
			viewer.fireAniRefreshEvent(false);

		colorFilter = null;
	}

	/**
	 * The constructor and start both set startTime to the current time, so this returns true only
	 * after stop.
	 */
	public boolean isStop() {
		return startTime == 0;
	}

	/**
	 * Most effects end strictly after the duration has passed; the staged effects end only through
	 * draw_phase, so draw must keep being called for them to finish.
	 */
	public boolean isOver() {
		boolean bOver = false;
		switch (aniFX.fxType) {
		default:
			bOver = (startTime + getAniFXDuration()) < System.currentTimeMillis();
			break;
		case 0:
			bOver = true;
			break;
		case 11:
			bOver = draw_phase == 2;
			break;
		case 12:
		case 13:
			bOver = draw_phase == 3;
			break;
		}
		return bOver;
	}

	private static final float PI = 3.1415925f;

	/**
	 * The fold angle grows from 45° at pos_x 0 toward 90°, using integer division; draw only
	 * passes a fraction below 1, so degreess stays at most 89 and its tangent stays finite.
	 * Example: W 1000, pos_x 500 → degreess 67, tan ≈ 2.356, sliding_length 1177, p0 (500, H), p1
	 * ≈ (153, H-359).
	 */
	Point[] getPolygonPoints(int pos_x, int clientW, int clientH) {
		int degreess = pos_x * 45 / clientW + 45;

		float pi_degrees = (PI * degreess) / 180.0f;

		double tan = Math.tan(pi_degrees);

		int sliding_length = (int) (pos_x * tan);

		Point[] polygons;

		Point p0 = new Point(clientW - pos_x, clientH);
		Point p1 = getNewPoint(p0, 360 - degreess * 2, pos_x);
		Point p2 = null;
		Point p3 = null;

		// sliding_length is how far up the right edge the fold reaches. If it fits within the
		// height, the fold is the triangle p0, p1, p2. Otherwise p2 lies above the canvas, p3 is
		// where the fold line meets y 0, and p2_1 is p2 moved by the overshoot.
		if (sliding_length <= clientH) {
			p2 = new Point(clientW, clientH - sliding_length);
			polygons = new Point[] { p0, p1, p2 };
		} else {

			p2 = new Point(clientW, clientH - sliding_length);
			p3 = new Point(clientW - (int) ((sliding_length - clientH) / tan), 0);

			Point p2_1 = getNewPoint(p2, 90 + (90 - degreess) * 2, sliding_length - clientH);
			polygons = new Point[] { p0, p1, p2_1, p3 };
		}

		return polygons;
	}

	/**
	 * Moves p by length along an angle given in degrees, with y growing downward as on a Canvas;
	 * the result is truncated to int.
	 */
	private Point getNewPoint(Point p, int degrees, int length) {

		float pi_degrees = (PI * degrees) / 180.0f;

		float x = (float) (Math.cos(pi_degrees) * length);
		float y = (float) (Math.sin(pi_degrees) * length);

		Point p_1 = new Point((int) x + p.x, (int) y + p.y);

		return p_1;
	}

	/**
	 * Minimums: flips at least 500 ms and fades at least 400 ms. Effects 12/13 use half of
	 * fxDuration per stage when it is above 500, otherwise 250; for example, 300 gives 250 per
	 * stage and 1000 gives 500, for 1500 ms over three stages.
	 */
	private int getAniFXDuration() {
		switch (aniFX.fxType) {
		default:
			return aniFX.fxDuration;
		case 7:
		case 8:
			return aniFX.fxDuration > 500 ? aniFX.fxDuration : 500;
		case 9:
		case 10:
			return aniFX.fxDuration > 400 ? aniFX.fxDuration : 400;
		case 12:
		case 13:
			return aniFX.fxDuration > 500 ? aniFX.fxDuration / 2 : 250;
		}
	}

	/**
	 * Flips use a linear interpolator so the fold moves at a constant rate; every other effect
	 * eases in and out.
	 */
	private void createInterpolator(AnimationFX aniFX) {
		switch (aniFX.fxType) {
		case 7:
		case 8:
			interpolator = new LinearInterpolator();
			break;
		default:
			interpolator = new AccelerateDecelerateInterpolator();
			break;
		}
	}
}
