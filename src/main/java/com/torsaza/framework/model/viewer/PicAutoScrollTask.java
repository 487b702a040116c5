package com.torsaza.framework.model.viewer;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Slide show of a picture document: every picSlidePlaySetting.interval seconds the next picture
 * is shown. After the last picture the show starts again from the first when loop is set, and
 * otherwise ends (the document returns to normal mode).
 */
final class PicAutoScrollTask extends TimerTask {
    private KJViewer viewer = null;
    private PicDocument doc = null;
    private Timer timer = null;
    /**
     * Set when a step is sent, cleared by PicDocument.draw once the picture is shown, so a slow
     * picture is not skipped over.
     */
    public Boolean isBusy = false;

    public PicAutoScrollTask(PicDocument doc) {
        super();
        this.doc = doc;
        viewer = doc.getViewer();
    }

    public void start() {
        if (null == timer && null != viewer && viewer.isOpen()) {
            long time = viewer.setting.picSlidePlaySetting.interval * 1000L;
            if (time < 1000) {
                time = 1000;
            }
            timer = new Timer();
            timer.schedule(this, time, time);
        }
    }

    public void stop() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Bound to the Looper of the thread that made the task, so the pictures change there and not
     * on the timer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && doc.isOpen()) {
                if (!doc.isEof()) {
                    doc.onCmd_NextPage();
                } else if (viewer.setting.picSlidePlaySetting.loop) {
                    doc.setCurPos(0);
                    viewer.refresh(false, null);
                } else {
                    doc.stopScroll();
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void run() {
        synchronized (this) {
            if (!isBusy) {
                isBusy = true;
                handler.sendEmptyMessage(1);
            }
        }
    }
}
