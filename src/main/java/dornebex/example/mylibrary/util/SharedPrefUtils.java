package dornebex.example.mylibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's small SharedPreferences store. An int value lives in a preferences file of its
 * own name; a string value in the named file under the given key.
 */
public class SharedPrefUtils {

    public static void writeIntToSP(Context context, String name, int value) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        sp.edit().putInt(name, value).commit();
    }

    public static int readIntFromSP(Context context, String name, int defValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(name, defValue);
    }

    public static void writeStringToSP(Context context, String fileName, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        sp.edit().putString(key, value).commit();
    }

    /** Returns null when nothing is stored. */
    public static String readStringFromSP(Context context, String fileName, String key) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, null);
    }
}
