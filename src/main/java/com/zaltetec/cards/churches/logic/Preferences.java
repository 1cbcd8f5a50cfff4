/*
 * Keeps app settings in a private SharedPreferences file named churches_prefs: sign-in type and
 * credentials, camera id, wallpaper size and scroll, service state and timing, flags, and cached
 * JSON, catalog and channel strings. Each getter returns a default when its key is absent, and
 * each setter writes one key and commits it. The SharedPreferences handle is static, so a
 * constructor call with a context sets it for every instance and for get(). getEmail reads the
 * first Google account from AccountManager, not the stored settings.
 */
package com.zaltetec.cards.churches.logic;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    /**
     * Fallbacks used when a key is missing: empty credentials and camera id "1".
     */
    private static final String DEFAULT_LOGIN = "";
    private static final String DEFAULT_PASS  = "";
    private static final String DEFAULT_CAMERA_ID  = "1";

    /**
     * These defaults are not final. setDefaultWallpaperWidth and setDefaultWallpaperHeight replace
     * them for every instance, but only while no width or height has been stored.
     */
    private static int DEFAULT_WP_WIDTH  = 600;
    private static int DEFAULT_WP_HEIGHT = 800;
    private static boolean DEFAULT_WP_SCROLL = false;

    private static boolean DEFAULT_SERV_ISACTIVE = true;
    /**
     * The unit is minutes, so the default is 3*60 = 180.
     */
    private static long DEFAULT_SERV_UPDATE_INTERVAL_MINUTES = 3*60; // три часа
    /**
     * Zero means no update has been recorded yet.
     */
    private static long DEFAULT_SERV_LASTUPDATE = 0;

    private static final String PREF_LOGIN = "login";
    private static final String PREF_PASS = "pass";
    private static final String PREF_CAMERA_ID = "camera_id";
    private static final String PREF_WP_WIDTH = "wp_width";
    private static final String PREF_WP_HEIGHT ="wp_height";
    private static final String PREF_WP_SCROLL ="wp_scroll";
    private static final String PREF_SERV_ISACTIVE = "serv_active";
    private static final String PREF_SERV_UPDATE_INTERVAL_MINUTES = "serv_updateInterval";
    private static final String PREF_SERV_LASTUPDATE = "serv_lastUpdate";

    private static SharedPreferences mPrefs;

    /**
     * A null context keeps whatever handle an earlier instance set. If no instance ever had a
     * context, mPrefs stays null and the getters throw NullPointerException.
     */
    public Preferences(Context context) {
        if (context != null) {
            mPrefs = context.getSharedPreferences("churches_prefs", Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns the handle from the most recent constructor call that had a context, or null if
     * there was none.
     */
    public static SharedPreferences get() {
        return mPrefs;
    }

    public String getLogin() {
        return mPrefs.getString(PREF_LOGIN, DEFAULT_LOGIN);
    }
    public void setLogin(String login) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_LOGIN, login);

        // commit() writes synchronously before returning, unlike apply(); its boolean result is
        // not used.
        editor.commit();
    }

    public String getPass() {
        return mPrefs.getString(PREF_PASS, DEFAULT_PASS);
    }
    public void setPass(String pass) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_PASS, pass);
        editor.commit();
    }

    public String getCameraId() {
        return mPrefs.getString(PREF_CAMERA_ID, DEFAULT_CAMERA_ID);
    }
    public void setCameraId(String camId) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_CAMERA_ID, camId);
        editor.commit();
    }

    public boolean getWallpaperScroll() {
        return mPrefs.getBoolean(PREF_WP_SCROLL, DEFAULT_WP_SCROLL);
    }
    public void setWallpaperScroll(boolean scroll) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(PREF_WP_SCROLL, scroll);
        editor.commit();
    }

    public boolean getServActive() {
        return mPrefs.getBoolean(PREF_SERV_ISACTIVE, DEFAULT_SERV_ISACTIVE);
    }
    public void setServActive(boolean active) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(PREF_SERV_ISACTIVE, active);
        editor.commit();
    }

    // Когда в последний раз выполнялось обновление.
    public long getServLastUpdateTime() {
        return mPrefs.getLong(PREF_SERV_LASTUPDATE, DEFAULT_SERV_LASTUPDATE);
    }
    public void setServLastUpdate(long time) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(PREF_SERV_LASTUPDATE, time);
        editor.commit();
    }

    // Как часто нужно обновлять.
    public long getServUpdateInteval() {
        // No range check is applied: setServUpdateInterval stores any long, including zero or
        // negative values.
        return mPrefs.getLong(PREF_SERV_UPDATE_INTERVAL_MINUTES, DEFAULT_SERV_UPDATE_INTERVAL_MINUTES);
    }
    public void setServUpdateInterval(long time) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(PREF_SERV_UPDATE_INTERVAL_MINUTES, time);
        editor.commit();
    }

    public int getWallpaperWidth() {
        return mPrefs.getInt(PREF_WP_WIDTH, DEFAULT_WP_WIDTH);
    }
    public void setWallpaperWidth(int width) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(PREF_WP_WIDTH, width);
        editor.commit();
    }
    /**
     * Example: after setDefaultWallpaperWidth(1080), getWallpaperWidth() returns 1080 until
     * setWallpaperWidth stores a value, after which the stored value wins.
     */
    public static void setDefaultWallpaperWidth(int width) {
        DEFAULT_WP_WIDTH = width;
    }

    public int getWallpaperHeight() {
        return mPrefs.getInt(PREF_WP_HEIGHT, DEFAULT_WP_HEIGHT);
    }
    public void setWallpaperHeight(int height) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(PREF_WP_HEIGHT, height);
        editor.commit();
    }
    public static void setDefaultWallpaperHeight(int height) {
        DEFAULT_WP_HEIGHT = height;
    }

    /**
     * ServerInteraction compares this value with "google_plus" to choose which credentials it
     * sends. When the key is unset, getType returns "standard".
     */
    public void setType(String type) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("type", type);
        editor.commit();
    }

    public String getType() {
        return mPrefs.getString("type", "standard");
    }

    public void setFirstTimeState(boolean state) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("firstTime", state);
        editor.commit();
    }

    /**
     * Defaults to true, so a fresh install counts as first-time until setFirstTimeState(false) is
     * called. From then on ServerInteraction sends the stored wallpaper size and camera id instead
     * of zeros.
     */
    public boolean isFirstTime() {
        return mPrefs.getBoolean("firstTime", true);
    }

    public void setDebuggingMode(boolean state) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("debugging_mode", state);
        editor.commit();
    }
    public boolean isDebuggingMode() {
        // Off by default; UIUtil.toast shows its messages only while this is true.
        return mPrefs.getBoolean("debugging_mode", false);
    }
    public void setJSONPage(String jsonPage) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("json", jsonPage);
        editor.commit();
    }
    public String getJSONPage() {
        return mPrefs.getString("json", "");
    }
    public void setCatalog(String val) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("catalog", val);
        editor.commit();
    }
    public String getCatalog() {
        return mPrefs.getString("catalog", "");
    }

    public void setChannelsList(String str) {
        // Unlike the other setters, this one checks mPrefs for null and skips the write when no
        // handle was set.
        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("channelsList", str);
            editor.commit();
        }
    }
    public String getChannelsList() {
        return mPrefs.getString("channelsList", "");
    }

    public static String getEmail(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = getAccount(accountManager);

        // If no Google account exists, a fixed fallback address is returned instead of null.
        if (account == null) {
            return "test@gmail.com";
        } else {
            return account.name;
        }
    }

    private static Account getAccount(AccountManager accountManager) {
        // "com.google" is the account type for Google accounts; when there are several, the first
        // entry of the returned array is used.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account;
        if (accounts.length > 0) {
            account = accounts[0];
        } else {
            account = null;
        }
        return account;
    }
}
