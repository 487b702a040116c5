package dornebex.example.mylibrary.util;

import android.content.Context;

/**
 * Event counting for the market prompt (RegulateActivity): the choice made (go to the market or
 * not) and the screen's pauses and resumes. Each event is counted, with the time of its last
 * occurrence, in the preferences file "UmEvents"; a host can subclass to forward them to its own
 * statistics as well. Set it with RegulateActivity.setListener before the prompt is shown.
 */
public class UmUtils {

    public static final String EVENTS = "UmEvents";

    private final Context context;

    public UmUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public void sureGoToMarket() {
        count("sure_go_market");
    }

    public void unGoToMarket() {
        count("un_go_market");
    }

    public void umPause() {
        count("pause");
    }

    public void umResume() {
        count("resume");
    }

    protected void count(String event) {
        android.content.SharedPreferences sp = context.getSharedPreferences(EVENTS, Context.MODE_PRIVATE);
        sp.edit().putInt(event, sp.getInt(event, 0) + 1)
                .putLong(event + "_time", System.currentTimeMillis()).commit();
    }
}
