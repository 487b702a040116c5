/*
 * Drives automatic scrolling with a timer. start schedules this task repeatedly on a Timer thread.
 * Each tick posts message 1 to a Handler, which calls doc.autoScroll(0) on the thread whose Looper
 * the Handler was created with. isBusy is set on every posted tick and never cleared in this
 * class, so later ticks post nothing until it is false again.
 */
package com.torsaza.framework.model.viewer;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

//定时器用于滚动
final class TextAutoScrollTask extends TimerTask {
    private KJViewer viewer = null;
    private ITextDocument doc = null;
    private Timer timer = null;
    public Boolean isBusy = false;

    public TextAutoScrollTask(ITextDocument doc) {
        super();
        this.doc = doc;
        viewer = this.doc.getViewer();
    }

    public void start() {
        if (null == timer && null != viewer && viewer.isOpen()) {
            // Page mode waits waitTime*50 ms between ticks and pixel mode waits waitTime+20 ms;
            // waitTime 10 gives 500 ms or 30 ms.
            long time = viewer.setting.txtSetting.curScrollMode.waitTime * 50;
            if (viewer.setting.txtSetting.isAutoScrollPixelMode()) {
                time = viewer.setting.txtSetting.curScrollMode.waitTime + 20;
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
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 执行一次翻屏
                    doc.autoScroll(0); // 自动翻屏
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public void run() {
        // The lock makes checking and setting isBusy one step against concurrent calls.
        synchronized (this) {
            if (!isBusy) {
                isBusy = true;
                handler.sendEmptyMessage(1);
            }
        }
    }
}
