/*
 * Maps a source image onto a screen rectangle by keeping imgDrawArea, the region of the image (in
 * image pixels) that is stretched over screenDispArea; its edges may run past the image, which
 * leaves blank margins. Each fit method first stores its inputs through init and then derives
 * imgDrawArea for one zoom mode, and initImg and resizeDispArea pick that method from zoomMode.
 * Zooming, panning and the feedback offsets then work on the shared area, using
 * imgDrawArea.width() / screenDispArea.width() as image pixels per screen pixel. Nothing is
 * computed until isReady holds: a positive image size and a non-empty screen area.
 */
package com.torsaza.framework.model.viewer;

public class ImageDisplayInfo {

    /**
     * getNextZoomMode adds one to step from ZM_AutoFitWidth to ZM_AutoFitHeight and on to
     * ZM_OriginalSize, so these values must stay consecutive in this order.
     */
    public static final int ZM_AutoFitScreen = 1;	// 整个image都在图片显示
    public static final int ZM_AutoFitWidth = 2;
    public static final int ZM_AutoFitHeight = 3;
    public static final int ZM_OriginalSize = 4;
    public static final int ZM_Free = 5;			// 自由缩放
    /**
     * Align modes choose which part is kept when the shown slice is smaller than the image; any
     * other value falls into the left-top branch.
     */
    public static final int AM_AlignLeftTop = 1;
    public static final int AM_AlignCenter = 2;
    public static final int AM_AlignRightTop = 3;
    /**
     * Measured in image pixels; a negative edge, or one past imgWidth or imgHeight, means the
     * screen shows blank space on that side.
     */
    public RectF imgDrawArea = new RectF();	//图片实际显示范围
    public Rect screenDispArea = new Rect();//图片实际显示区域
    public int imgWidth = 0;
    public int imgHeight = 0;
    public int zoomMode;
    public int alignMode;

    public ImageDisplayInfo() {
        setDefaultPicMode();
    }

    /**
     * Sets the modes only and leaves imgDrawArea as it is, so initImg() must follow for the change
     * to take effect.
     */
    public void setDefaultPicMode() {
        zoomMode = ZM_AutoFitScreen;
        alignMode = AM_AlignCenter;
    }

    public void setDefaultComicMode() {
        zoomMode = ZM_OriginalSize;
        alignMode = AM_AlignLeftTop;
    }

    /**
     * 自适应图片尺寸
     */
    public void setBestFit(Rect screenDispArea, int imgWidth, int imgHeight) {
        init(screenDispArea, imgWidth, imgHeight, ZM_AutoFitScreen, AM_AlignCenter);
        // Both ratios are image pixels per screen pixel on one axis; the larger one is used so the
        // whole image fits, and the other axis gets centred margins.
        float fScale1 = (float) this.imgWidth / this.screenDispArea.width();
        float fScale2 = (float) this.imgHeight / this.screenDispArea.height();
        // Example: an 800x400 image on a 400x400 screen gives 2 and 1, so diff is (400 - 800) / 2
        // = -200 and the area is (0, -200, 800, 600), with 200 blank image rows above and below.
        if (fScale1 >= fScale2) {
            float scale = fScale1;
            // Dividing by fScale2 gives back the screen height, so the area height is the screen
            // height times the chosen scale.
            float virtualIMGHeight = this.imgHeight / fScale2;
            float diff = (this.imgHeight - (scale * virtualIMGHeight)) / 2;
            imgDrawArea.init(0, diff, imgWidth, virtualIMGHeight * scale + diff);
        } else {
            float scale = fScale2;
            float virtualIMGWidth = this.imgWidth / fScale1;
            float diff = (this.imgWidth - (scale * virtualIMGWidth)) / 2;
            imgDrawArea.init(diff, 0, virtualIMGWidth * scale + diff, imgHeight);
        }
    }

    /**
     * Recomputes from the stored screen area and image size, like the other no-argument variants,
     * and does nothing until isReady holds.
     */
    public void setBestFit() {
        if (isReady()) {
            setBestFit(this.screenDispArea, this.imgWidth, this.imgHeight);
        }
    }

    /**
     * 以宽度为基准自适应
     */
    public void setAutoFitWidth(Rect screenDispArea, int imgWidth, int imgHeight) {
        init(screenDispArea, imgWidth, imgHeight, ZM_AutoFitWidth, AM_AlignCenter);

        // The image width fills the screen width; virtualIMGHeight is how many image rows the
        // screen height covers at that scale.
        float zoomScale = (float) this.imgWidth / this.screenDispArea.width();
        float virtualIMGHeight = zoomScale * this.screenDispArea.height();
        // A short image is centred vertically; a tall one shows its top part, e.g. 400x1200 on
        // 400x800 gives (0, 0, 400, 800).
        if (virtualIMGHeight >= this.imgHeight) {
            float diff = (virtualIMGHeight - this.imgHeight) / 2;
            imgDrawArea.init(0, -diff, this.imgWidth, virtualIMGHeight - diff);
        } else {
            imgDrawArea.init(0, 0, this.imgWidth, virtualIMGHeight);
        }
    }

    public void setAutoFitWidth() {
        if (isReady()) {
            setAutoFitWidth(this.screenDispArea, this.imgWidth, this.imgHeight);
        }
    }

    /**
     * 以高度为基准自适应
     */
    public void setAutoFitHeight(Rect screenDispArea, int imgWidth, int imgHeight, int alignMode) {
        init(screenDispArea, imgWidth, imgHeight, ZM_AutoFitHeight, alignMode);

        // Mirrors the width fit: the image height fills the screen and virtualIMGWidth is the
        // number of image columns that fit across.
        float nScale2 = (float) this.imgHeight / this.screenDispArea.height();
        float virtualIMGWidth = nScale2 * this.screenDispArea.width();
        if (virtualIMGWidth >= this.imgWidth) {
            float diff = (virtualIMGWidth - this.imgWidth) / 2;
            imgDrawArea.init(-diff, 0, virtualIMGWidth - diff, this.imgHeight);
        } else {
            // Example: 2000x1000 on 400x500 gives a slice 800 wide, placed at 600..1400 when
            // centred, 1200..2000 for right-top and 0..800 otherwise.
            switch (this.alignMode) {
                case AM_AlignCenter: {
                    imgDrawArea.init((this.imgWidth - virtualIMGWidth) / 2,
                            0,
                            virtualIMGWidth + (this.imgWidth - virtualIMGWidth) / 2,
                            this.imgHeight);
                    break;
                }
                case AM_AlignRightTop: {
                    imgDrawArea.init(this.imgWidth - virtualIMGWidth,
                            0,
                            this.imgWidth,
                            this.imgHeight);
                    break;
                }
                case AM_AlignLeftTop:
                default: {
                    imgDrawArea.init(0, 0, virtualIMGWidth, this.imgHeight);
                    break;
                }
            }
        }
    }

    public void setAutoFitHeight(int alignMode) {
        if (isReady()) {
            setAutoFitHeight(this.screenDispArea, this.imgWidth, this.imgHeight, alignMode);
        }
    }

    /**
     * 以原始尺寸为基准自适应
     */
    public void setAutoFitOrgSize(Rect screenDispArea, int imgWidth, int imgHeight, int alignMode) {
        init(screenDispArea, imgWidth, imgHeight, ZM_OriginalSize, alignMode);

        // At original size one image pixel maps to one screen pixel, so the area always has the
        // screen's size and only its position depends on alignment.
        switch (this.alignMode) {
            case AM_AlignCenter: {
                // Centred on the image centre; when the image is smaller than the screen the
                // negative left or top gives equal margins.
                this.imgDrawArea.left = (this.imgWidth - this.screenDispArea.width()) / 2.0F;
                this.imgDrawArea.right = this.imgDrawArea.left + this.screenDispArea.width();
                this.imgDrawArea.top = (this.imgHeight - this.screenDispArea.height()) / 2.0F;
                this.imgDrawArea.bottom = this.imgDrawArea.top + this.screenDispArea.height();
                break;
            }
            case AM_AlignRightTop: {
                this.imgDrawArea.init(this.imgWidth - this.screenDispArea.width(),
                        0,
                        this.imgWidth,
                        this.screenDispArea.height());
                // A negative left means the image is narrower than the screen; moving by half of
                // it centres the image, e.g. width 300 on 400 turns (-100, 300) into (-50, 350).
                if (this.imgDrawArea.left < 0) {
                    this.imgDrawArea.offset(-this.imgDrawArea.left / 2, 0);
                }
                // Shifting by half of the negative height difference centres a short image
                // vertically.
                if (this.imgHeight < this.screenDispArea.height()) {
                    this.imgDrawArea.offset(0, (this.imgHeight - this.screenDispArea.height()) / 2.0F);
                }
                break;
            }
            case AM_AlignLeftTop:
            default: {
                this.imgDrawArea.init(0, 0, this.screenDispArea.width(), this.screenDispArea.height());
                // The area stays at the image corner unless the image is smaller than the screen
                // on an axis, which is then centred the same way.
                if (this.imgWidth < this.screenDispArea.width()) {
                    imgDrawArea.offset((this.imgWidth - this.screenDispArea.width()) / 2.0F, 0);
                }
                if (this.imgHeight < this.screenDispArea.height()) {
                    imgDrawArea.offset(0, (this.imgHeight - this.screenDispArea.height()) / 2.0F);
                }
                break;
            }
        }
    }

    public void setAutoFitOrgSize(int alignMode) {
        if (isReady()) {
            setAutoFitOrgSize(this.screenDispArea, this.imgWidth, this.imgHeight, alignMode);
        }
    }

    /**
     * ZM_Free and unknown modes match no case, so nothing is stored and imgDrawArea stays as it
     * was.
     */
    public void initImg(Rect screenDispArea, int imgWidth, int imgHeight, int zoomMode, int alignMode) {
        switch (zoomMode) {
            case ZM_AutoFitScreen: { //整个image都在图片显示
                this.setBestFit(screenDispArea, imgWidth, imgHeight);
                break;
            }
            case ZM_AutoFitWidth: //width自适应
            {
                this.setAutoFitWidth(screenDispArea, imgWidth, imgHeight);
                break;
            }
            case ZM_AutoFitHeight: {
                this.setAutoFitHeight(screenDispArea, imgWidth, imgHeight, alignMode);
                break;
            }
            case ZM_OriginalSize: {
                this.setAutoFitOrgSize(screenDispArea, imgWidth, imgHeight, alignMode);
                break;
            }
        }
    }

    public void initImg() {
        if (isReady()) {
            this.initImg(this.screenDispArea, imgWidth, imgHeight, zoomMode, alignMode);
        }
    }

    public boolean isReady() {
        return this.imgWidth > 0 && this.imgHeight > 0 && !screenDispArea.isEmpty();
    }

    /**
     * 根据ZoomScale计算imgDrawArea
     */
    public void setZoomScale(float cZoomScale) {
        // cZoomScale is screen pixels per image pixel, so the area becomes the screen size divided
        // by it around the current centre, e.g. a 400x300 screen at 2 shows a 200x150 region;
        // non-positive scales are ignored.
        if (cZoomScale > 0 && isReady()) {
            float moveX = imgDrawArea.centerX();
            float moveY = imgDrawArea.centerY();
            float width = this.screenDispArea.width() / cZoomScale;
            float height = this.screenDispArea.height() / cZoomScale;

            imgDrawArea.init(moveX - width / 2, moveY - height / 2, moveX + width / 2, moveY + height / 2);
            // Exactly 1 counts as original size for later resizes and pans; any other value
            // switches to ZM_Free.
            zoomMode = cZoomScale == 1 ? ZM_OriginalSize : ZM_Free;
        }
    }

    /**
     * 计算ZoomScale
     */
    public float getZoomScale() {
        float cZoomScale = 1.0f;
        if (isReady()) {
            Rect tempIMG = new Rect();
            Rect TempScreen = new Rect();
            // Uses the rounded visible image and screen rectangles and takes the smaller axis
            // ratio; stays 1.0 when not ready or when no part of the image is visible.
            if (this.calcDispalyPos(tempIMG, TempScreen)) {
                cZoomScale = Math.min((float) TempScreen.width() / tempIMG.width(), (float) TempScreen.height() / tempIMG.height());
            }
        }
        return cZoomScale;
    }

    /**
     * 计算当前的浏览图片的位置
     */
    public boolean calcDispalyPos(RectF visibleImgRect, Rect screenRect) {
        // When not ready, both output rectangles are left untouched.
        if (!isReady())
            return false;

        //图片实际在显示区
        RectF rcImgInScreen = new RectF(Math.max(imgDrawArea.left, 0),
                                        Math.max(imgDrawArea.top, 0),
                                        Math.min(imgDrawArea.right, this.imgWidth),
                                        Math.min(imgDrawArea.bottom, this.imgHeight)
                                        );
        //缩放比例
        float scale = this.imgDrawArea.width() / this.screenDispArea.width();
        //显示范围
        float screenWidth = rcImgInScreen.width() / scale;
        float screenHeight = rcImgInScreen.height() / scale;
        // Sizes are divided by the scale and edges are measured from imgDrawArea, then moved by
        // the screen origin; e.g. area (-200, 0, 600, 800), image 400x800 and screen (0, 0, 400,
        // 400) give scale 2 and a screen rectangle of (100, 0, 300, 400).
        float screenLeft = (rcImgInScreen.left - imgDrawArea.left) / scale + screenDispArea.left;
        float screenTop = (rcImgInScreen.top - imgDrawArea.top) / scale + screenDispArea.top;

        screenRect.round(new RectF(screenLeft,
                                   screenTop,
                                   screenLeft + screenWidth,
                                   screenTop + screenHeight));
        // Both outputs are written before the visibility test, so they hold values even when false
        // is returned.
        visibleImgRect.init(rcImgInScreen);
        Rect tempRect = new Rect();
        tempRect.round(visibleImgRect);

        // True only when the rounded visible region is non-empty and touches the image bounds.
        return !tempRect.isEmpty() && tempRect.right >= 0 && tempRect.left <= this.imgWidth &&
               tempRect.bottom >= 0 && tempRect.top <= this.imgHeight;
    }

    /**
     * visibleImgRect is rounded in only on success, while screenRect is filled by the float
     * overload whenever the viewer is ready.
     */
    public boolean calcDispalyPos(Rect visibleImgRect, Rect screenRect) {
        RectF tempVisibleImgRect = new RectF();
        if (this.calcDispalyPos(tempVisibleImgRect, screenRect)) {
            visibleImgRect.round(tempVisibleImgRect);
            return true;
        }
        return false;
    }

    /**
     * 整幅图片是否在屏幕内?
     */
    public boolean wholeImgInTheScreen() {
        // Not ready answers false and best-fit mode answers true without checking, since
        // setBestFit frames the whole image; other modes test imgDrawArea against the full image
        // bounds with within.
        boolean ok = true;
        if (isReady()) {
            if (zoomMode == ZM_AutoFitScreen) {
                return ok;
            } else {
                RectF tempImageRect = new RectF(0, 0, this.imgWidth, this.imgHeight);
                return this.imgDrawArea.within(tempImageRect, false);
            }
        } else {
            ok = false;
        }

        return ok;
    }

    public void resizeDispArea(Rect screenDispArea) {
        // Before isReady holds, the new area is not stored at all.
        if (isReady()) {
            switch (zoomMode) {
                case ZM_AutoFitScreen:
                    setBestFit(screenDispArea, this.imgWidth, this.imgHeight);
                    break;
                case ZM_AutoFitWidth:
                    setAutoFitWidth(screenDispArea, this.imgWidth, this.imgHeight);
                    break;
                case ZM_AutoFitHeight:
                    setAutoFitHeight(screenDispArea, this.imgWidth, this.imgHeight, this.alignMode);
                    break;
                case ZM_OriginalSize:
                case ZM_Free: {
                    float centerX = imgDrawArea.centerX();
                    float centerY = imgDrawArea.centerY();

                    // The old screen size must still be in the field here, so the new size is
                    // stored only afterwards; e.g. old width 400, area 800 and new width 600 give
                    // 1200, keeping 2 image pixels per screen pixel.
                    float width = screenDispArea.width() * imgDrawArea.width() / this.screenDispArea.width();
                    float height = screenDispArea.height() * imgDrawArea.height() / this.screenDispArea.height();
                    this.imgDrawArea.init(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
                    this.screenDispArea.init(screenDispArea);
                    break;
                }
            }
        }
    }

    /**
     * pt is a drag in screen pixels; locked axes are dropped and the rest is scaled to image
     * pixels, e.g. a (10, 5) drag at scale 2 in width-fit mode moves the area by (0, 10).
     */
    public void offsetScreen(Point pt) {
        if (isReady()) {
            Point org_offset = calcScreenOffSet(pt);
            float scale = imgDrawArea.width() / this.screenDispArea.width();
            imgDrawArea.offset(org_offset.x * scale, org_offset.y * scale);
        }
    }

    /**
     * Best-fit mode and an unready state allow no movement; width fit pans only vertically, height
     * fit only horizontally, original and free modes both ways.
     */
    Point calcScreenOffSet(Point pt) {
        if (isReady()) {
            switch (zoomMode) {
                case ZM_OriginalSize:
                case ZM_Free: {
                    return new Point(pt);
                }
                case ZM_AutoFitWidth: {
                    return new Point(0, pt.y);
                }
                case ZM_AutoFitHeight: {
                    return new Point(pt.x, 0);
                }
            }
        }
        return new Point(0, 0);
    }

    /**
     * 计算根据界面位置反馈的图片偏移位置
     */
    public PointF calcFeedbackImgOffset() {
        // Gives the image-pixel shift that brings imgDrawArea back inside its allowed range: zero
        // when not ready or the whole image is shown, and null when a free-zoom view shows no part
        // of the image.
        PointF offset = new PointF(0, 0);
        if (isReady() && !wholeImgInTheScreen()) {
            ImageDisplayInfo init_image_info = new ImageDisplayInfo();
            if (this.zoomMode == ZM_Free) {
                Rect image = new Rect();
                Rect screen = new Rect();
                if (!calcDispalyPos(image, screen)) {
                    return null;
                }
            } else {
                // A fresh instance is fitted with the current mode to find the resting position;
                // in free mode this is skipped and its area stays as a new instance leaves it.
                init_image_info.initImg(new Rect(this.screenDispArea),
                                        this.imgWidth,
                                        this.imgHeight,
                                        this.zoomMode,
                                        this.alignMode);
            }
            // The allowed range is the union of the image bounds and the fitted area, so margins
            // the fit itself creates are not pulled back.
            RectF rtShow = new RectF(Math.min(0, init_image_info.imgDrawArea.left),
                                     Math.min(0, init_image_info.imgDrawArea.top),
                                     Math.max(this.imgWidth, init_image_info.imgDrawArea.right),
                                     Math.max(this.imgHeight, init_image_info.imgDrawArea.bottom)
                                    );
            // Top wins over bottom and left over right; e.g. a width fit of 400x1200 on 400x800
            // panned to top -100 gives offset.y 100.
            if (imgDrawArea.top < rtShow.top) {
                offset.y = rtShow.top - imgDrawArea.top;
            } else if (imgDrawArea.bottom > rtShow.bottom) {
                offset.y = rtShow.bottom - imgDrawArea.bottom;
            }
            if (imgDrawArea.left < rtShow.left) {
                offset.x = rtShow.left - imgDrawArea.left;
            } else if (imgDrawArea.right > rtShow.right) {
                offset.x = rtShow.right - imgDrawArea.right;
            }
            //屏蔽 单方向上的移动
            switch (this.zoomMode) {
                case ZM_AutoFitWidth: {
                    offset.x = 0;
                    break;
                }
                case ZM_AutoFitHeight: {
                    offset.y = 0;
                    break;
                }
                // Best-fit and free modes never get a correction, while original size keeps both
                // axes.
                case ZM_AutoFitScreen:
                case ZM_Free: {
                    offset.y = 0; offset.x = 0;
                    break;
                }
            }
        }
        return offset;
    }

    public Point calcFeedbackScreenOffset() {
        Point point = null;
        PointF pt = calcFeedbackImgOffset();
        if (pt != null) {
            //缩放比例
            float scale = this.screenDispArea.width() / this.imgDrawArea.width();
            point = new Point((int) (pt.x * scale), (int) (pt.y * scale));
        }
        return point;
    }

    /**
     * Restores the constructor's default modes and empties both areas, so isReady is false until a
     * fit method runs again.
     */
    public void clear() {
        this.screenDispArea.setEmpty();
        this.imgDrawArea.setEmpty();
        this.imgHeight = 0;
        this.imgWidth = 0;
        this.zoomMode = ZM_AutoFitScreen;
        this.alignMode = AM_AlignCenter;
    }

    /**
     * 获得下一个放大模式
     */
    public int getNextZoomMode() {
        // Best fit goes to height fit, or straight to original size when the area overhangs the
        // image on both sides, as (-200, 0, 600, 800) over a 400-wide image does; width fit goes
        // to height fit, height fit to original size, and original or free to width fit.
        if (isReady()) {
            switch (zoomMode) {
                case ZM_AutoFitScreen:
                    if (imgDrawArea.left < 0 && imgDrawArea.right > this.imgWidth) {
                        return ZM_OriginalSize;
                    } else {
                        return ZM_AutoFitHeight;
                    }
                case ZM_AutoFitWidth:
                case ZM_AutoFitHeight:
                    return zoomMode + 1;
                case ZM_OriginalSize:
                case ZM_Free:
                    return ZM_AutoFitWidth;
            }
        }
        return ZM_AutoFitScreen;
    }

    /**
     * The fit methods read the fields after this call rather than their arguments, and it also
     * overwrites zoomMode and alignMode.
     */
    protected void init(Rect screenDispArea, int imgWidth, int imgHeight, int zoomMode, int alignMode) {
        this.screenDispArea.init(screenDispArea);
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
        this.zoomMode = zoomMode;
        this.alignMode = alignMode;
    }
}
