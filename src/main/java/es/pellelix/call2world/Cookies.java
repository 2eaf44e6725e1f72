package es.pellelix.call2world;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Login state kept in SharedPreferences, so it survives a restart. init must run before any
 * getter or setter.
 */
public class Cookies {
    private static final String PREFS_NAME = "call2world_cookies";
    private static final String KEY_VALIDATE = "validate";
    private static final String KEY_PHONE_VALIDATE = "phoneValidate";
    private static final String KEY_PHONE_NUM = "phoneNum";
    private static final String KEY_DEVICE_KEY = "deviceKey";
    private static final String KEY_DATE_VALIDATE = "dateValidate";

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getValidate() {
        return prefs.getBoolean(KEY_VALIDATE, false);
    }

    public static void setValidate(boolean validate) {
        prefs.edit().putBoolean(KEY_VALIDATE, validate).commit();
    }

    public static boolean getPhoneValidate() {
        return prefs.getBoolean(KEY_PHONE_VALIDATE, false);
    }

    public static void setPhoneValidate(boolean phoneValidate) {
        prefs.edit().putBoolean(KEY_PHONE_VALIDATE, phoneValidate).commit();
    }

    public static String getPhoneNum() {
        return prefs.getString(KEY_PHONE_NUM, "");
    }

    public static void setPhoneNum(String phoneNum) {
        prefs.edit().putString(KEY_PHONE_NUM, phoneNum).commit();
    }

    public static String getDeviceKey() {
        return prefs.getString(KEY_DEVICE_KEY, "");
    }

    public static void setDeviceKey(String deviceKey) {
        prefs.edit().putString(KEY_DEVICE_KEY, deviceKey).commit();
    }

    /**
     * Time in milliseconds when the phone step succeeded.
     */
    public static void setDateValidate(long dateValidate) {
        prefs.edit().putLong(KEY_DATE_VALIDATE, dateValidate).commit();
    }
}
