/*
 * Refreshes the viewer's info area every 30 seconds. A Timer runs this task on its own thread,
 * which only posts message 1 to a Handler; the Handler bound to the Looper of the thread that
 * built the task, and it calls updateInfoArea there.
 */
package com.torsaza.framework.model.viewer;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

final class KJViewerAlarmTask extends TimerTask {
    private KJViewer viewer = null;
    private Timer timer = null;

    public KJViewerAlarmTask(KJViewer viewer) {
        this.viewer = viewer;
    }

    public void start() {
        if (this.timer == null && this.viewer != null) {
            this.timer = new Timer();
            this.timer.schedule(this, 30000, 30000);
        }
    }

    public void stop() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
            // Also drops queued messages so no refresh runs after stop.
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void run() {
        synchronized (this) {
            handler.sendEmptyMessage(1);
        }
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && viewer.setting.txtSetting.isNormalMode()) {
                // Only message 1 in normal text mode refreshes; the cast to TextDocument is
                // reached only for doc type 1, and sketches mode skips the refresh.
                if (!(viewer.getDocType() == 1 && ((TextDocument) (viewer.doc)).isSketchesMode())) {
                    viewer.updateInfoArea(true, true);
                }
            }
            super.handleMessage(msg);
        }
    };
}
