/*
 * Splits a total scroll distance into per-frame steps over 15*scale frames. The first 4*scale
 * frames each move an equal share of (1 - accSpeed) of the total. The remaining 11*scale frames
 * spend the accSpeed share using the SLOW_DOWN weights. Each getCurDistance call advances one
 * frame; init or reset restarts the sequence.
 */
package com.torsaza.framework.model.viewer;

final class Animator {
    public static final Animator Default;
    /**
     * The 11 weights add up to about 1, one per slow-down step, so the slow-down frames together
     * cover the accSpeed share. The table length must equal 15 - 4 steps, or the index in
     * getCurDistance goes out of range.
     */
    private static final float[] SLOW_DOWN = {
            0.246f, 0.176f, 0.146f, 0.116f, 0.096f, 0.076f, 0.055f, 0.035f, 0.025f, 0.015f,
            0.01400006f
    };

    float scrollPixels;
    float accSpeed;
    int curFrameIndex;
    int scale;

    static {
        Default = new Animator();
    }

    public Animator() {
        super();
        this.scrollPixels = 0f;
        this.accSpeed = 0.3f;
        this.curFrameIndex = 0;
        this.scale = 1;
    }

    public void init(float scrollPixels) {
        this.init(scrollPixels, 1);
    }

    public void init(float scrollPixels, int scale) {
        this.scrollPixels = scrollPixels;
        this.curFrameIndex = 0;
        this.scale = scale;
    }

    public int getFrameCount() {
        return this.scale * 15;
    }

    public boolean isOver() {
        if(this.curFrameIndex >= this.getFrameCount()) {
            return true;
        }

        return false;
    }

    public void reset() {
        this.curFrameIndex = 0;
    }

    public float getTotalDistance() {
        return this.scrollPixels;
    }

    /**
     * Example with scrollPixels 100, scale 1 and accSpeed 0.3. Frames 0 to 3 return 70/4 = 17.5
     * each. Frame 4 returns 0.246*30 = 7.38, and frame 14 returns 0.014*30 = 0.42, for a total
     * near 100. With scale 2, each weight is spread over two frames at half size. Frames at or
     * past the end return 0.
     */
    public float getCurDistance() {
        float distance = 0f;
        int startFrames = this.scale * 4;
        if(this.curFrameIndex < startFrames) {
            distance = this.scrollPixels * (1f - this.accSpeed) / ((float)startFrames);
        }
        else if(this.curFrameIndex < this.getFrameCount()) {
            int speedIndex = (this.curFrameIndex - startFrames) / this.scale;
            float delta = this.scrollPixels * this.accSpeed;
            distance = SLOW_DOWN[speedIndex] * delta / ((float)this.scale);
        }

        ++this.curFrameIndex;
        return distance;
    }
}
