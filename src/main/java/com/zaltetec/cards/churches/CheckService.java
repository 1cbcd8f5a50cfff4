/*
 * Runs one wallpaper update per start when it is due or forced, and schedules its own next start
 * with AlarmManager. If the stored "activate_sub" flag is set, it first binds the Play billing
 * service, refreshes that flag from owned subscriptions and only then calls startUpdate.
 * startUpdate fetches a JSON page through Postman, stores it, and loads the image it names; the
 * loaded bitmap goes to SaveWallpaperTask, which sets the wallpaper, saves a JPEG copy and may
 * post a notification. Every path that ends the work reports to the caller's PendingIntent through
 * sendPendingAnswer and then calls stopSelf.
 */
package com.zaltetec.cards.churches;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zaltetec.cards.churches.base.CustomImageDownloader;
import com.zaltetec.cards.churches.base.UIUtil;
import com.zaltetec.cards.churches.base.WallpaperUtil;
import com.zaltetec.cards.churches.logic.NetworkChangeReceiver;
import com.zaltetec.cards.churches.logic.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckService extends Service {
	/**
	 * When true, the update runs even if the service is inactive or the interval has not yet
	 * passed.
	 */
	public static final String EXTRA_FORCE_UPDATE = "forceUpdate";
	/**
	 * The update interval is stored in minutes, so it is multiplied by this to get milliseconds.
	 */
	public static final long MINUTE = 60 * 1000L;
	private static final int WALLPAPER_PAGES = 3;
	
	/**
	 * Defaults to true when the extra is absent. onPostExecute reads it later to decide whether to
	 * post a notification.
	 */
	boolean showPopup;	

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; checkCurSubs does
	 * nothing while it is null.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	
	Preferences mPrefs;
	/**
	 * The caller's PendingIntent from the "pI" extra, which may be null. It is put into each alarm
	 * intent, so scheduled runs report to the same receiver.
	 */
	private PendingIntent pi;
	private NotificationManager notificationManager;

	/**
	 * When false, only a forced start runs an update, but the next alarm is still scheduled.
	 */
	boolean mServActive = true;
	long mNextShelduedTime;
	/**
	 * Becomes the full interval after an update or when the update is skipped, and the remaining
	 * time when the update is not yet due.
	 */
	long mDelayToNextTime;
	
	/**
	 * Example: with a 30-minute interval and the last update at T, a start at T+10min skips the
	 * update and waits 20 minutes; a start at T+40min updates, stores the current time and waits
	 * 30 minutes. Returning START_NOT_STICKY means the system does not restart it with a null
	 * intent.
	 */
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		boolean forcedUpdate = intent.getBooleanExtra(EXTRA_FORCE_UPDATE, false);
		showPopup = intent.getBooleanExtra("showPopup", true);
		
		mPrefs = new Preferences(this);
		
		setupScreenSize();
		

		mServActive = mPrefs.getServActive();
		long lastUpdTime = mPrefs.getServLastUpdateTime();
		mDelayToNextTime = mPrefs.getServUpdateInteval() * MINUTE;
		pi = intent.getParcelableExtra("pI");
		
		long nextShelduedTime = lastUpdTime + mDelayToNextTime;
		long nowTime = System.currentTimeMillis();
		
		Log.i("d1d2", ">=[ TRY SERVICE ]======================>");
		Log.i("d1d2", ">== now = " + nowTime + " nextSheldue = " + nextShelduedTime);
		Log.i("d1d2", ">== delay = " + mDelayToNextTime + " forced = " + forcedUpdate);
		
		Log.i("service upd", "");
		
		if (forcedUpdate || (mServActive && nowTime > nextShelduedTime))  {
			mPrefs.setServLastUpdate(System.currentTimeMillis());
			Log.i("d1d2", ">=[ CHECKER SERVICE ]======================>");			
			
			if (Preferences.get().getBoolean("activate_sub", false))
			{
				setBillServiceConn();
			}
			else
			{
				startUpdate();
			}
		}
		else if (nowTime < nextShelduedTime)
		{
        	// Shortens the wait so the next alarm fires exactly when the update falls due, not a
        	// full interval later.
        	mDelayToNextTime = nextShelduedTime - nowTime;
		}
		// Runs on every start, so the alarm chain continues even when no update happened.
		sheduleNextCall();
		
		// sendNotification is reached only through the asynchronous load-and-save chain started
		// above.
		notificationManager = (NotificationManager) 
				 getSystemService(Context.NOTIFICATION_SERVICE);		

		return START_NOT_STICKY; //service will not start again
	}

	@Override
	public void onDestroy() {
		Log.i("d1d2", ">=[ SVR STOP ]=====888888888888=========>");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Falls back to the whole answer when it is not JSON or has no "image" key, so a plain-text
	 * answer is used directly as the URL.
	 */
	private String getImageUrl(String answer) {
		String result = answer;
		try {
			JSONObject obj = new JSONObject(answer);
			result = obj.getString("image");
		} catch (JSONException e) {
		}

		return result;
	}
	/**
	 * Uses an RTC alarm, which does not wake the device. The restarted service gets only "pI", so
	 * it is a normal run with showPopup true.
	 */
	private void sheduleNextCall() {
		Log.i("d1d2", ">=[ SLEEEP " + mDelayToNextTime + " ]=====888888888888=========>");
		Intent alarmIntent = new Intent(this, CheckService.class);
		alarmIntent.putExtra("pI", pi);
		// Cancels any earlier alarm with the same request code 0 and an equal intent, so only one
		// scheduled start exists.
		cancelAlarmIfExists(alarmIntent);
		
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC, System.currentTimeMillis() + mDelayToNextTime,
				PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT));
	}
	
	public void cancelAlarmIfExists(Intent intent){
	    try {
	        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
	        am.cancel(pendingIntent);
	        Log.d("cancelIfEx", "true");
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	Log.d("cancelIfEx", "" + e.toString());
	    }
	}
	
	private void startUpdate() {
		Log.i("TW startUpdate", "");
		int netType = NetworkChangeReceiver.getConnectivityStatus(getApplicationContext());
		int loadingType = Preferences.get().getInt("loading_type", 0);
		// loading type 1 requires a Wi-Fi connection
		if (loadingType == 1 && netType != NetworkChangeReceiver.TYPE_WIFI) {
			// Marks last_error, reports status 1 and stops without contacting the server.
			Toast.makeText(getApplicationContext(), getString(R.string.no_wifi), Toast.LENGTH_SHORT).show();
			Preferences.get().edit().putBoolean("last_error", true).commit();
			sendPendingAnswer();
			stopSelf();
		}
		else
		{
			Postman post = new Postman(getApplicationContext(), AppConst.url_pict, new AsyncListener () {
				public void getAnswer(String jsonAnswer)
				{
					// A null or empty answer is treated as a connection error.
					if (jsonAnswer != null && jsonAnswer.length() > 0)
					{
						int thumbs = 0;
						// A missing key gives "", so thumbs stays 0. Example: "1" sets thumb_up,
						// "-1" sets thumb_down, and 0 clears both.
						String thumbs_str = getStringFromJSON(jsonAnswer, "thumbs");
						if (thumbs_str.length() > 0) thumbs = Integer.parseInt(thumbs_str);
						
						boolean isUp = (thumbs == 1);
						boolean isDown = (thumbs == -1);
						
						Preferences.get().edit().putBoolean("thumb_up", isUp)
												.putBoolean("thumb_down", isDown)
												.putInt("pict_id", 0).commit();
			
						// Stored for onPostExecute, which reads the notification title back from
						// it.
						mPrefs.setJSONPage(jsonAnswer);
						UIUtil.toast(getApplicationContext(), jsonAnswer);
						UIUtil.toast(getApplicationContext(), jsonAnswer);
			
				        String sImageUrl = getImageUrl(jsonAnswer);
						loadImage(getApplicationContext(), sImageUrl);						
					}
					else
					{
						UIUtil.toast(getApplicationContext(), "Error connecting to server");
						Preferences.get().edit().putBoolean("last_error", true).commit();
						sendPendingAnswer();
						stopSelf();						
					}
				}
			}
		);
		
			post.execute();
		}
	}
	
	/**
	 * Sets the wallpaper off the main thread and saves the copy only when setWallpaper returns
	 * true. onPostExecute then runs on the main thread to notify and stop the service.
	 */
	private class SaveWallpaperTask extends AsyncTask<Void, Void, Void> {
		Context ctx;
		Bitmap bmp;
		
		SaveWallpaperTask(Context _ctx, Bitmap _bmp)
		{
			ctx = _ctx;
			bmp = _bmp;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			if (WallpaperUtil.setWallpaper(ctx, bmp) == true)
			{
				saveFileFromBitmap(bmp);
			}			
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			Log.d("showPopup", showPopup+"");
			// Also requires the notificationAllow preference, which defaults to true. The title is
			// "" when the stored page has none.
			if (showPopup && Preferences.get().getBoolean("notificationAllow", true)) {
				sendNotification(getStringFromJSON(mPrefs.getJSONPage(), "title"));
			}
			sendPendingAnswer();
			
			stopSelf();
		}
	}
	
	/**
	 * Starts the service with no extras, which gives a normal, unforced run with popup on and no
	 * PendingIntent.
	 */
	public static class AutoStart extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent received)
        {
            Intent intent = new Intent(context, CheckService.class);
            context.startService(intent);
        }
    }	
	
	/**
	 * Creates both directories if needed, then writes the bitmap as a quality-100 JPEG to a fixed
	 * file named "image", replacing the previous copy. Write errors are only printed.
	 */
	public static void saveFileFromBitmap(Bitmap bitmap) {
		File direct = new File(Environment.getExternalStorageDirectory() + "/data");
		 
		if(!direct.exists()) {
		    direct.mkdirs();            
		} 		
				
		direct = new File(Environment.getExternalStorageDirectory() + "/data/Wallpapers Russian Churches online");
		  
		if(!direct.exists()) {
		    direct.mkdirs();            
		}		
		
		FileOutputStream out = null;

		try {
		    out = new FileOutputStream(direct + "/image");
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    try {
		        if (out != null) {
		            out.close();
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}

	}	
	

	public void sendPendingAnswer() {
		sendPendingAnswer(1);
	}
	/**
	 * The status is the result code the receiver sees: 0 when the image load completes, and 1 from
	 * the no-argument overload. It does nothing when pi is null and ignores a cancelled
	 * PendingIntent.
	 */
	public void sendPendingAnswer(int status) {
		if (pi != null) {
			try {
				pi.send(getApplicationContext(), status, null);
			} catch (PendingIntent.CanceledException e) {
			}
		}
	}
	
	
	protected static ImageLoader mLoader;
	
	/**
	 * Initialises the shared ImageLoader once per process and returns the same instance on later
	 * calls. It uses a disk cache limited to 2 files, no memory cache, and CustomImageDownloader
	 * built with 5 * 1000 and 20 * 1000.
	 */
	public static ImageLoader initImageLoader(Context ctx)
	{
		if (mLoader != null) return mLoader;
		
		mLoader = ImageLoader.getInstance();
		boolean inMemoryCache = false;
		 DisplayImageOptions options = new DisplayImageOptions.Builder()
		 .cacheOnDisc(true).cacheInMemory(inMemoryCache)
		 .showImageOnLoading(new ColorDrawable(Color.TRANSPARENT))
		 .showImageOnFail(new ColorDrawable(Color.TRANSPARENT))
		 .build();	

		 ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
		 .diskCacheFileCount(2)
		 .defaultDisplayImageOptions(options)
		 .imageDownloader(new CustomImageDownloader(ctx, 5 * 1000, 20 * 1000))
		 .build();
		mLoader.init(config);		
		
		return mLoader;
	}
	
	/**
	 * Failure and cancellation report status 1 and stop at once. Completion clears last_error,
	 * reports status 0 and leaves stopping to SaveWallpaperTask.
	 */
	private void loadImage(final Context ctx, String sImageUrl) {
		Log.i("d1d2", "--= LoadImage");
		
		mLoader = initImageLoader(ctx);

		mLoader.loadImage(sImageUrl, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				Log.i("d1d2", "--= Download started");
				UIUtil.toast(ctx, "Download started");
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
				Log.i("d1d2", "--= Load FAILED");
				UIUtil.toast(ctx, "failed");
				sendPendingAnswer();
				stopSelf();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				mPrefs.setFirstTimeState(false);
				Preferences.get().edit().putBoolean("last_error", false).commit();
				Log.i("d1d2", "--= Load COMPLETE");
				
				sendPendingAnswer(0);

				SaveWallpaperTask task = new SaveWallpaperTask(ctx, loadedImage);
				task.execute();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				Log.i("d1d2", "--= LoadCancelled");
				UIUtil.toast(ctx, "cancelled");

				sendPendingAnswer();
				stopSelf();
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void sendNotification(String msgText) {
		String msgTitle = getString(R.string.press_view);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
						.setContentText(msgText)
						.setSmallIcon(R.drawable.ic_logo)
						.setWhen(System.currentTimeMillis())
						.setDefaults(Notification.DEFAULT_SOUND);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Bitmap icon = BitmapFactory.decodeResource(getResources(),
		    R.drawable.ic_logo);

			builder.setLargeIcon(icon);
		}
		
		Notification notification = builder.build();

		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		PendingIntent pIntent = PendingIntent.getActivity(this, 0, notificationIntent,
		PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, msgText, msgTitle, pIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notificationManager.notify(1, notification);
	}

	/**
	 * Returns "" when the string is not JSON or lacks the key, so callers can test the length
	 * instead of catching.
	 */
	private String getStringFromJSON(String jsonString, String key) {
		String ret = "";
		try {
			JSONObject obj = new JSONObject(jsonString);
			ret = obj.getString(key);
		} catch (JSONException e1) {
		}
		return ret;
	}
	
	/**
	 * Stores the preferred wallpaper size in Preferences on every start, before any image is
	 * requested.
	 */
	private void setupScreenSize() {
		int h = WallpaperUtil.getWallpaperPreferredHeight(this);
		int w = WallpaperUtil.getWallpaperPreferredWidth(this);
		
		Log.d("setupScreenSize", h + " " + w);
		Preferences.setDefaultWallpaperHeight(h);
		Preferences.setDefaultWallpaperWidth(w);
	}


	public static void startForcedUpdate(Context ctx, PendingIntent pI) {
		startForcedUpdate(ctx, pI, true);
	}
	/**
	 * Sets the force flag, so the update runs regardless of schedule and the inactive setting.
	 * popup controls the notification.
	 */
	public static void startForcedUpdate(Context ctx, PendingIntent pI, boolean popup) {
		Intent i = new Intent(ctx, CheckService.class);
		i.putExtra(CheckService.EXTRA_FORCE_UPDATE, true);
		i.putExtra("pI", pI);
		i.putExtra("showPopup", popup);
		ctx.startService(i);
	}

	/**
	 * Omits "showPopup", so the service treats the popup as enabled.
	 */
	public static void startNormal(Context ctx, PendingIntent pI) {
		Intent i = new Intent(ctx, CheckService.class);
		i.putExtra(CheckService.EXTRA_FORCE_UPDATE, false);
		i.putExtra("pI", pI);
		ctx.startService(i);
	}
	
	
	/**
	 * Binding is asynchronous: the update starts only from onServiceConnected, through
	 * checkCurSubs.
	 */
	private void setBillServiceConn() {
		mServiceConn = new ServiceConnection() {
		   @Override
		   public void onServiceDisconnected(ComponentName name) {
			   Log.d("billServ", "dis");
		       mService = null;
		   }

		   @Override
		   public void onServiceConnected(ComponentName name, 
		      IBinder service) {
			   Log.d("billServ", "conn");
		       mService = IInAppBillingService.Stub.asInterface(service);
		       checkCurSubs();
		   }
		};
		
		Intent serviceIntent =
		      new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
	}	
	
	/**
	 * The item and data lists are parallel by index. isPaid becomes true when any owned SKU equals
	 * itemId. An exception leaves isPaid false, so activate_sub is cleared and later starts skip
	 * billing. startUpdate runs in every case once the service is connected.
	 */
	private void checkCurSubs() {
		if (mService != null)
		{
			String itemId = "t_17";	
			boolean isPaid = false;
		    try {
		    	Bundle ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);
		        int response = ownedItems.getInt("RESPONSE_CODE");
		        Log.d("subsRestChSer0", response + "");
		        if (response == 0) {
		           ArrayList<String> ownedSkus =
		              ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		           ArrayList<String>  purchaseDataList =
		              ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	
		           for (int i = 0; i < purchaseDataList.size(); ++i) {
		              String purchaseData = purchaseDataList.get(i);
		              String sku = ownedSkus.get(i);		                
		              Log.d("subsRestChServ", purchaseData + " " + sku);	                
	
		              if (sku.equals(itemId)) isPaid = true;
		           }
	                
	              Log.d("onDestroy", "CHServConn");
	              if (mService != null) unbindService(mServiceConn);
	           }
		    }
		    catch(Exception e)	{
		    	Log.d("subsRestChSerEx", e.toString());
		    }
            Log.d("isPaid = ", isPaid + "");
       
            
            Preferences.get().edit().putBoolean("activate_sub", isPaid).commit();			
            
            startUpdate();
		}
	}
	
	/**
	 * Replaces the stored page with the expired-subscription title and description, reports status
	 * 1 and stops without downloading.
	 */
	private void setExpiredSubscription() throws JSONException {
		JSONObject pageObj = new JSONObject();
		pageObj.put("title", getString(R.string.subs_expired_title)).put("desc", getString(R.string.subs_expired_desc));
		mPrefs.setJSONPage(pageObj.toString());
		sendPendingAnswer();
		stopSelf();
	}
	
    /**
     * Returns true only for a cached code with a matching id whose expiry, converted by
     * AppFunc.convertDate, is still in the future. An expired entry never matches, even if its id
     * is equal.
     */
    private boolean checkPromoCode(String code) {
		ArrayList<PromoCode> promoCodesList;
    	promoCodesList = AppFunc.loadCachedPromoCodes(getApplicationContext());

    	for(PromoCode p : promoCodesList) {    		  
    		Log.d("checkPromoCode1", p.id + " " + code);
    		Log.d("diffDates1", System.currentTimeMillis()+" "+AppFunc.convertDate(p.date_expired)+" "+(System.currentTimeMillis() < AppFunc.convertDate(p.date_expired)));
	    	  if (System.currentTimeMillis() < AppFunc.convertDate(p.date_expired)) {
	    		  if (p.id.equals(code)) return true;
	    	  }
    	}
    	
    	return false;
	}	
}
