/*
 * Static helpers shared by the screens: turning server timestamps into epoch milliseconds, storing
 * the promo-code list as a Java-serialized file in app-private storage, reading one string out of
 * a JSON text, and converting dp to pixels. Failures inside these helpers are swallowed, and the
 * caller gets a default of 0, an empty or partial list, or an empty string.
 */
package com.zaltetec.cards.churches;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppFunc {
    /**
     * Parses in the device's default time zone. An unparseable string yields 0, so checkPromoCodes
     * treats it as already expired, because currentTimeMillis() < 0 is false.
     */
    public static long convertDate(String str){
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        long millis = 0;
        try {
            date = myFormat.parse(str);
            System.out.println(date);
            millis= date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }
    /**
     * Reads back the list that saveCachedPromoCodes wrote. A missing file or a class mismatch ends
     * in the catch, which returns whatever was added before the failure, usually nothing.
     */
    public static ArrayList<PromoCode> loadCachedPromoCodes(Context context){
        ArrayList<PromoCode> items = new ArrayList<PromoCode>();
        try {
            InputStream inputStream = context.openFileInput("promo_codes.xml");
            ObjectInputStream is = new ObjectInputStream(inputStream);
            ArrayList<Object> list = (ArrayList<Object>)is.readObject();
            for (Object obj : list){
                items.add((PromoCode) obj);
            }
            is.close();
            inputStream.close();
            Log.d("AppData01", "" + items);
        } catch (Throwable th){
            Log.d("AppDataT1", "" + th.toString());
        }
        return items;
    }
    public static void saveCachedPromoCodes(Context context, ArrayList<PromoCode> items){
        try {
            OutputStream outputStream = context.openFileOutput("promo_codes.xml", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(outputStream);
            os.writeObject(items);
            os.close();
        } catch (Throwable th){
            Log.d("AppDataTS", "" + th.toString());
        }
    }
    /**
     * A missing key and malformed JSON both give an empty string instead of an exception.
     */
    public static String getStringFromJSON(String data, String key){
        JSONObject json = null;
        String str = "";
        try {
            json = new JSONObject(data);
            str = json.getString(key);
        } catch (JSONException e) { }
        return str;
    }

    /**
     * The cast truncates rather than rounds: at density 1.5, 3 dp is 4.5 px and becomes 4.
     */
    public static int dp(Context context, int value) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                r.getDisplayMetrics());
        return (int)px;
    }
}
