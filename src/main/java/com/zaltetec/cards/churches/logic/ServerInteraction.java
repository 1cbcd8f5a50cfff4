/*
 * Builds form parameters for the app's server and posts them through HttpsSend.postData, returning
 * its string result. getResult fills the parameters from the stored Preferences. getImageLink1
 * takes them as arguments and always posts to getpict.php under the server root. The root comes
 * from the churches.server system property, with a built-in address as fallback.
 */
package com.zaltetec.cards.churches.logic;

import android.content.Context;
import android.util.Log;

import com.zaltetec.cards.churches.R;
import com.zaltetec.cards.churches.base.HttpsSend;

import java.util.HashMap;
import java.util.Map;

public class ServerInteraction {
    /**
     * Read once when the class initializes, so changing the property afterwards has no effect.
     */
    private static final String URL_ROOT = System.getProperty("churches.server", "http://203.0.113.10");
    private static final String URL_IMG_LINK = URL_ROOT + "/getpict.php";

    private static final String PARAM_TYPE = "type";
    private static final String PARAM_TOKEN= "token";
    private static final String PARAM_LOGIN= "username";
    private static final String PARAM_PASS = "password";
    private static final String PARAM_WIDTH = "width";
    private static final String PARAM_HEIGHT = "height";
    private static final String PARAM_CAM_ID = "cameraid";

    public static String getResult(Context ctx, String urlAddr) {
        // getMapRequest runs twice: once to log only the parameter names, not their values, and
        // once to build the map that is posted.
        Log.i("params", getMapRequest(ctx).keySet().toString());
        return HttpsSend.postData(urlAddr, getMapRequest(ctx));
    }

    public static String getImageLink1(String type, String login, String pass, String token, int width, int height, String camera_id) {
        Map<String, String> data = new HashMap<>();
        data.put(PARAM_TYPE, type);
        // type must not be null. For "google_plus" only the token is sent; for any other type only
        // username and password are sent.
        if (type.equals("google_plus")) {
            data.put(PARAM_TOKEN, token);
        } else {
            data.put(PARAM_LOGIN, login);
            data.put(PARAM_PASS, pass);
        }
        data.put(PARAM_WIDTH, String.valueOf(width));
        data.put(PARAM_HEIGHT, String.valueOf(height));
        data.put(PARAM_CAM_ID, camera_id);

        return HttpsSend.postData(URL_IMG_LINK, data);
    }


    private static Map<String, String> getMapRequest(Context ctx) {
        Preferences prefs = new Preferences(ctx);
        Map<String, String> data = new HashMap<>();
        data.put(PARAM_TYPE, prefs.getType());
        data.put(PARAM_LOGIN, prefs.getLogin());

        // For the google_plus type, the password field carries the api_key string resource instead
        // of the stored password.
        String pass = prefs.getType().equals("google_plus")
                ? ctx.getString(R.string.api_key)
                : prefs.getPass();
        data.put(PARAM_PASS, pass);

        int width = 0;
        int height = 0;
        String cameraId = "0";
        // Example: on first run width, height and cameraid are all "0". Afterwards the stored
        // values are sent, falling back to 600, 800 and "1" when unset.
        if (!prefs.isFirstTime()) {
            width = prefs.getWallpaperWidth();
            height = prefs.getWallpaperHeight();
            cameraId = prefs.getCameraId();

        }
        data.put(PARAM_WIDTH, String.valueOf(width));
        data.put(PARAM_HEIGHT, String.valueOf(height));
        data.put(PARAM_CAM_ID, cameraId);
        return data;
    }
}
