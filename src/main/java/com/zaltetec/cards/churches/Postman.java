/*
 * Runs one request on a background thread: parameters built from Preferences go to the given url
 * through HttpsSend, and the raw answer string goes to the listener on the main thread. Each
 * constructor fills a different optional input, such as a value, a thumbs vote or a survey flag.
 * getMapRequest then adds extra fields only when the url matches the likes, survey or picture
 * endpoint in AppConst.
 */
package com.zaltetec.cards.churches;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zaltetec.cards.churches.base.HttpsSend;
import com.zaltetec.cards.churches.logic.Preferences;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Postman extends AsyncTask<Void, Void, Void> {
	private Context context;
	private String url;
	private AsyncListener asyncListener;
	private String answer;
	private String value;
	private String thumbUp;
	private String thumbDown;
	private int thumbs;
	private boolean sendResult;
	
	public Postman(Context context, String url, AsyncListener asyncListener) {
		this.context = context;
		this.url = url;
		this.asyncListener = asyncListener;
	}
	
	public Postman(Context context, String url, String value, AsyncListener asyncListener) {
		this.context = context;
		this.url = url;
		this.value = value;
		this.asyncListener = asyncListener;
	}
	
	public Postman(Context context, String url, boolean thumbUp,boolean thumbDown, AsyncListener asyncListener) {
		this.context = context;
		this.url = url;
		this.thumbUp = String.valueOf(thumbUp);
		this.thumbDown = String.valueOf(thumbDown);
		// Up wins over down: (true, true) gives 1, (false, true) gives -1 and (false, false) gives
		// 0.
		this.thumbs = thumbUp ? 1 : thumbDown ? -1 : 0;
		this.asyncListener = asyncListener;
	}
	
	public Postman(Context context, String url, int thumbs, AsyncListener asyncListener) {
		this.context = context;
		this.url = url;
		this.thumbs = thumbs;
		this.asyncListener = asyncListener;
	}
	
	public Postman(Context context, String url, boolean sendResult, AsyncListener asyncListener) {
		this.context = context;
		this.url = url;
		this.sendResult = sendResult;
		this.asyncListener = asyncListener;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// the password is left out of the logged parameters
		Map<String, String> loggedParams = new HashMap<String, String>(getMapRequest(context));
		loggedParams.remove("password");
		Log.i("params", loggedParams.toString() );
		Log.i("2params", url + "?=" + loggedParams.toString() );
		answer = HttpsSend.getHttpsData(url, getMapRequest(context));
		Log.i("answer", answer + "" );

		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the main thread and hands over the answer even when it is null.
		asyncListener.getAnswer(answer);
	}
	
	private Map<String, String> getMapRequest(Context context) {
		Preferences prefs = new Preferences(context);
		// A stored "lang" value takes priority, and the device language, such as "ru", is the
		// fallback.
		String lang = Preferences.get().getString("lang", null);
		if( lang == null ){
			lang = Locale.getDefault().getLanguage();
		}
		Map<String, String> map = new HashMap<String, String>();

		map.put("type", prefs.getType());
		map.put("username", prefs.getLogin());
		// Accounts of type google_plus send the app's api_key string resource in place of a stored
		// password.
		map.put("password", !prefs.getType().equals("google_plus") ? prefs.getPass() : context.getString(R.string.api_key));

		int width = prefs.getWallpaperWidth();
		int height = prefs.getWallpaperHeight();
		String cameraId = prefs.getCameraId();

		Log.d("val!=", "" + (value != null) + " " + value);
		// value is set only by the four-argument String constructor, so other requests omit it.
		if (value != null) {
			map.put("value", value);
		}

		map.put("width", String.valueOf(width));
		map.put("height", String.valueOf(height));
		
		boolean activateSub = Preferences.get().getBoolean("activate_sub", false);

		if (url.equals(AppConst.url_likes)){
			// Like requests carry the current page's cardid and the thumbs value: 1, -1 or 0.
			map.put("cardnum", AppFunc.getStringFromJSON(prefs.getJSONPage(), "cardid"));
			map.put("thumbs", String.valueOf(thumbs));
		}
		
		// Survey answers are sent only when sendResult is true, and missing ids go as "".
		if (url.equals(AppConst.url_survey) && sendResult){
			map.put("survey_id", Preferences.get().getString("surveyId", ""));
			map.put("answer_id", Preferences.get().getString("answerId", ""));
		}
		
		Log.d("2pa3 = ", "url = " + url + " url_pict = " + AppConst.url_pict + " isE1 = "
				+ url.equals(AppConst.url_pict) + " isE2 = "
				+ url.equals(AppConst.url_likes));
		if (url.equals(AppConst.url_pict)) {
			int pict_id = Preferences.get().getInt("pict_id", 0);
			Log.d("2parId2 = ", pict_id + "");
			// A pict_id of 0 means none is stored, and then the field is left out.
			if (pict_id != 0)
				map.put("pict_id", String.valueOf(pict_id));

		}	
				
		Log.d("isFullVersion == ", "" + activateSub);
		// When activate_sub is set, a fixed id replaces the stored camera id.
		map.put("cameraid", activateSub ? (10001) + "" : cameraId);
		map.put("lang", lang);
		map.put("app", "churches");
		Log.d("lang", lang + " " + Locale.getDefault().getLanguage() + " " + Locale.getDefault().getDisplayLanguage());
		return map;
	}
}
