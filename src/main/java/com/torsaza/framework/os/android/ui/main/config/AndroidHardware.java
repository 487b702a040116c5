package com.torsaza.framework.os.android.ui.main.config;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen, brightness, network and storage of the device.
 */
public final class AndroidHardware {
    /**
     * The system screen timeout (ms) found before the reader first changed it, so it can be put
     * back; -1 until then.
     */
    public static int SystemScreenSupent = -1;

    private AndroidHardware() {
    }

    public static DisplayMetrics getDisplayMetrics(Activity act) {
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    public static float getDensity(Activity act) {
        return getDisplayMetrics(act).density;
    }

    public static int getScreenWidth(Activity act) {
        return getDisplayMetrics(act).widthPixels;
    }

    /** Large and extra-large screens count as tablets. */
    public static boolean isTabletDevice(Context ctx) {
        int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean networkIsAvailable(Context ctx) {
        NetworkInfo info = getActiveNetwork(ctx);
        return info != null && info.isConnected();
    }

    public static boolean networkIsWifi(Context ctx) {
        NetworkInfo info = getActiveNetwork(ctx);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The external storage root, or null when none is mounted. */
    public static String getExternalStoragePath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return null;
    }

    /** The window's brightness, 0..1, or -1 when the window follows the system. */
    public static float getActivityBrightness(Activity act) {
        return act.getWindow().getAttributes().screenBrightness;
    }

    /** @param percent 0..100, or -1 to follow the system brightness */
    public static void setActivityBrightness(Activity act, int percent) {
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        if (percent < 0) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            lp.screenBrightness = Math.min(percent, 100) / 100f;
        }
        act.getWindow().setAttributes(lp);
    }

    /** The system brightness, 0..1. */
    public static float getSystemBrightness(Activity act) {
        try {
            return Settings.System.getInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
        } catch (Settings.SettingNotFoundException e) {
            return 0.5f;
        }
    }

    public static boolean isAutoBrightness(Activity act) {
        try {
            return Settings.System.getInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    /**
     * The activity's current orientation in the screenMode codes of setActivityOrientation: 2
     * portrait, 3 landscape (KJViewer shows advert pages in portrait only).
     */
    public static int getActivityOrientation(Activity act) {
        return act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
    }

    /** @param screenMode 1 follows the sensor, 2 portrait, 3 landscape */
    public static void setActivityOrientation(Activity act, int screenMode) {
        int o;
        switch (screenMode) {
            case 2:
                o = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 3:
                o = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            default:
                o = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }
        if (act.getRequestedOrientation() != o) {
            act.setRequestedOrientation(o);
        }
    }

    /** @param mode GlobSetting.screenCanSuspend: 0 keeps the screen on, else it may sleep */
    public static void setScreenOffTimeOut(Activity act, int mode) {
        if (mode == 0) {
            act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Like setScreenOffTimeOut; a timeout above 0 also becomes the system screen timeout (the one
     * found first is kept in SystemScreenSupent). Without the permission to write system settings
     * only the keep-on flag changes.
     */
    public static void setScreenOffTimeOutNew(Activity act, int mode, int timeout) {
        setScreenOffTimeOut(act, mode);
        if (mode != 0 && timeout > 0) {
            try {
                int cur = Settings.System.getInt(act.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
                if (SystemScreenSupent < 0 && cur > 0) {
                    SystemScreenSupent = cur;
                }
                if (cur != timeout) {
                    Settings.System.putInt(act.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
                }
            } catch (Exception e) {
                // no permission to change system settings
            }
        }
    }
}
