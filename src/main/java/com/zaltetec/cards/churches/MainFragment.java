/*
 * Shows the card page kept in preferences as JSON: the bold HTML title, the first line of the
 * description flowed beside a stored image, and the rest of the text below it. Refreshing starts
 * CheckService with a PendingIntent tagged GET_INFO. Results with that tag reach onActivityResult
 * here, which either swaps the shared progress dialog on MainActivity for a second loading message
 * or dismisses it and redraws. On first launch the fragment also binds the in-app billing service
 * and records an "ad_remove" purchase in preferences. An action-bar switch writes the "service
 * active" flag, and menu items push the settings or channels fragment onto the back stack.
 */
package com.zaltetec.cards.churches;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.zaltetec.cards.churches.base.WallpaperUtil;
import com.zaltetec.cards.churches.logic.Preferences;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {

	/**
	 * Kept as a field because makeSpan runs later, from the image's layout callback, and restyles
	 * this same view.
	 */
	private TextView mTextView;
	/**
	 * Measured image size, written in onGlobalLayout and read by makeSpan to size the indent
	 * beside the image.
	 */
	private int finalWidth;
	private int finalHeight;
	private Preferences prefs;
	/**
	 * Null until onServiceConnected runs and again after a disconnect; checkAdRemovePurchase tests
	 * it before use.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On first start a forced update is launched before the view exists, so getView() is null
		// inside startIntent and the progress bar step is skipped there.
		prefs = new Preferences(getActivity());
		if(prefs.isFirstTime()){
			startIntent(false);
			setBillServiceConn();
		}
		// Wallpaper dimensions are stored before anything else, and Postman later sends them with
		// each request.
		setupScreenSize();
		View rootView = inflater.inflate(R.layout.main, container, false);
		setHasOptionsMenu(true);
		// The freshly inflated view is passed in because getView() stays null until onCreateView
		// returns.
		updateView(rootView);
		return rootView;
	}
	
    @Override
    public void onPause() {
        // Every pause starts a quiet, non-forced check with no dialog.
        startIntent(true);
        super.onPause();
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The switch is placed in the action bar as a custom view on the right, not as a menu
		// item, and starts in the state of the stored service flag.
		LayoutInflater li = getActivity().getLayoutInflater();
		View view = li.inflate(R.layout.switch_layout, null);
		Switch switchAB = ((Switch) view.findViewById(R.id.switchAB));
		switchAB.setChecked(prefs.getServActive());
		switchAB.setOnCheckedChangeListener(switchListener);
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(Gravity.RIGHT));
		actionBar.show();
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Only persists the flag; nothing here starts or stops a service.
	 */
	CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
		
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			prefs.setServActive(isChecked);
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		// When one fragment is already stacked it is popped first, so Settings and Channels
		// replace each other instead of piling up.
		if (fragmentManager.getBackStackEntryCount() == 1){
			fragmentManager.popBackStack();
		}
		fragmentManager.addOnBackStackChangedListener(
			new FragmentManager.OnBackStackChangedListener() {
				public void onBackStackChanged() {
					{
						// Once the back stack is empty again, the up arrow and home button are
						// turned off.
						if (fragmentManager.getBackStackEntryCount() == 0) {
							ActionBar actionBar = ((ActionBarActivity) getActivity())
									.getSupportActionBar();
							actionBar.setDisplayHomeAsUpEnabled(false);
							actionBar.setHomeButtonEnabled(false);
						}
					}
				}
			}
		);
		switch (item.getItemId()) {
		case R.id.action_refresh:
			startIntent(false);
			break;
		case R.id.action_settings:		
			fragmentManager.beginTransaction()
				.add(R.id.container, new SettingsFragment(), "settings")
				.addToBackStack(null).commit();		
			break;
		case R.id.action_new:		
			fragmentManager
				.beginTransaction()
				.add(R.id.container, new ChannelsFragment(), "channels")
				.addToBackStack(null).commit();		
			break;
		}
		// Always returns the superclass result, so the item is not reported as consumed here.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == AppConst.GET_INFO) {
			Log.d("MFRes = ", resultCode + "");
			// Code 0 means loading is still under way: any open dialog is replaced by the second
			// loading message.
			if (resultCode == 0) {
				if(((MainActivity)getActivity()).dialog != null)
					((MainActivity)getActivity()).dialog.cancel();
				((MainActivity)getActivity()).dialog = ProgressDialog.show(getActivity(), "",
						getString(R.string.loading_wallpaper_2), true);
			}
			// Code 1 means new data is ready: the dialog is closed and the page is rebuilt from
			// preferences. Other codes are ignored.
			if (resultCode == 1) {
				if(((MainActivity)getActivity()).dialog != null)
					((MainActivity)getActivity()).dialog.cancel();
				updateView(getView());
			}
		}
	}

	private void setupScreenSize() {
		int screenHeight = WallpaperUtil.getWallpaperPreferredHeight(getActivity());
		int screenWidth = WallpaperUtil.getWallpaperPreferredWidth(getActivity());

		Preferences.setDefaultWallpaperHeight(screenHeight);
		Preferences.setDefaultWallpaperWidth(screenWidth);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("Override")
	public void updateView(View view) {
		if (view == null)
			view = getView();

		Preferences prefs = new Preferences(getActivity());
		String page = prefs.getJSONPage();
		Log.i("json page", page);
		String title = getStringFromJSON(page, "title");
		String desc = getStringFromJSON(page, "desc");
		String longDesc = "";
		// Splits at the first newline, keeping the newline in the tail: "A\nB" gives desc "A" and
		// longDesc "\nB". The first part is rendered as HTML, the tail as plain text.
		if (desc.contains("\n")) {
			longDesc = desc.substring(desc.indexOf("\n"));
			desc = desc.substring(0, desc.indexOf("\n"));
		}
		String link = getStringFromJSON(page, "link");
		
		TextView titleView = (TextView) view.findViewById(R.id.title);
		titleView.setText(Html.fromHtml(title));
		titleView.setTypeface(null, Typeface.BOLD);
		
		mTextView = (TextView) view.findViewById(R.id.desc);
		mTextView.setText(Html.fromHtml(desc));

		TextView longDescView = (TextView) view.findViewById(R.id.desc2);
		longDescView.setText(longDesc);

		// The image is set only if this file exists; otherwise the image view keeps whatever it
		// already showed.
		File imgFile = new File(Environment.getExternalStorageDirectory()
				+ "/data/Wallpapers Russian Churches online/image");
		if (imgFile.exists()) {
			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			final ImageView imageView = (ImageView) view.findViewById(R.id.image);
			imageView.setImageBitmap(myBitmap);
			imageView.setAdjustViewBounds(true);
			Point size = new Point();
			getActivity().getWindowManager().getDefaultDisplay().getSize(size);
			// Caps the image at half the screen width, for example 540 px on a 1080 px wide
			// display.
			imageView.setMaxWidth(size.x/2);

			ViewTreeObserver vto = imageView.getViewTreeObserver();
			// Sizes are only known after layout, so the listener waits for it, removes itself so
			// it runs once, and then wraps the text around the image unless the description is
			// empty.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			    @Override
			    public void onGlobalLayout() {
			        imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			        finalHeight = imageView.getMeasuredHeight();
			        finalWidth = imageView.getMeasuredWidth();
					if (mTextView.getText().length() > 0)
						makeSpan(); 	        
			    }
			});

		}
		// The progress bar stays hidden unless the arguments carry firstStart true. That flag is
		// then cleared, so only the first update shows the bar.
		view.findViewById(R.id.progressBar).setVisibility(View.GONE);
		if (getArguments() != null
				&& getArguments().getBoolean("firstStart", false)) {
			getArguments().putBoolean("firstStart", false);
			view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}
		if(getActivity()!=null)
		((MainActivity) getActivity()).updateLikePanel();
	}
	
	@SuppressLint("Override")
	private String getStringFromJSON(String page, String key) {
		String result = "";
		JSONObject jObject;
		try {
			jObject = new JSONObject(page);
			result = jObject.getString(key);
		} catch (JSONException e) {
		}
		return result;
	}
	
	/**
	 * true starts a quiet normal check; false shows a blocking dialog and the progress bar, then
	 * forces an update. Either way the result returns with request code GET_INFO.
	 */
	public void startIntent(boolean isFirst){
		PendingIntent pendingResult = getActivity().createPendingResult(AppConst.GET_INFO,
				new Intent(), 0);
		if (isFirst)
			CheckService.startNormal(getActivity(), pendingResult);
		else {
			((MainActivity) getActivity()).dialog = ProgressDialog.show(getActivity(), "",
					getString(R.string.loading_wallpaper), true);
			if (getView() != null)
				getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			CheckService.startForcedUpdate(getActivity(), pendingResult);
		}
	}
	
	private void setBillServiceConn() {
		// On connect the binder is wrapped as the billing interface and the purchase check runs
		// straight away.
		mServiceConn = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d("billServ", "dis");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d("billServ", "conn");
				mService = IInAppBillingService.Stub.asInterface(service);
				checkAdRemovePurchase();
			}
		};
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Limits the bind intent to that one package.
		serviceIntent.setPackage("com.android.vending");
		getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	private void checkAdRemovePurchase() {
		if (mService != null) {
			// Пока сделаем только ad_remove
			Log.d("billMF", "0");
			try {
				// Asks billing API version 3 for owned in-app items with a null continuation
				// token, so only the first page of results is read.
				Bundle ownedItems = mService.getPurchases(3, getActivity().getPackageName(),
	                    "inapp", null);
	            int response = ownedItems.getInt("RESPONSE_CODE");   
				Log.d("billMF", "1 " + response);
				// A response of 0 means success; any other code leaves preferences untouched and
				// the service stays bound.
				if (response == 0) {
					ArrayList<String> purchaseDataList = ownedItems
							.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					if (purchaseDataList != null) {
						boolean isAdRemove = false;
						for (int i = 0; i < purchaseDataList.size(); ++i) {
							String sku = purchaseDataList.get(i);
							// Any entry equal to "ad_remove" sets the flag, and duplicates change
							// nothing.
							if (sku.equals("ad_remove")) {
								isAdRemove = true;
							}
						}
						Log.d("billMF", "3 " + isAdRemove);
						if (isAdRemove) {
							new Preferences(getActivity());
							// The flag is stored as "ad_removed" and MainActivity rebuilds its
							// menu to match.
							Preferences.get().edit().putBoolean("ad_removed", true).commit();
							((MainActivity)getActivity()).setMenu();
						}
						if (mService != null) {
							getActivity().unbindService(mServiceConn);	
						}
					}
				}
			} catch (Exception e) {
				// Remote or parsing failures are only logged, so the check fails silently.
				Log.d("billMFEx", "" + e.toString());
			}
		}
	}
	
	private void makeSpan() {
		// The text is read back and parsed as HTML again before the span is applied.
		String text = mTextView.getText().toString();
		Spanned fromHtml = Html.fromHtml(text);
		SpannableString mSpannableString = new SpannableString(fromHtml);

		Rect textLineBounds = new Rect();
		if (text.length() > 10) 
			text = text.substring(0, 10);
		mTextView.getPaint().getTextBounds(text, 0, 1, textLineBounds); 
		float textLineHeight = mTextView.getPaint().getFontSpacing();
		
		// Counts how many lines sit beside the image. For example, a 300 px tall image with 40 px
		// font spacing gives 7 + 1 = 8 indented lines.
		int lineCount = (int)(finalHeight/textLineHeight)+1;
		final int allTextStart = 0;
		final int allTextEnd = fromHtml.length() - 1;

		// The indent is the image width plus a 10 dp gap: 540 px plus 20 px at density 2 gives 560
		// px.
		MyLeadingMarginSpan2 mLeadingMarginSpan2 = new MyLeadingMarginSpan2(lineCount, finalWidth + dp(10));
		mSpannableString.setSpan(mLeadingMarginSpan2, allTextStart, allTextEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTextView.setText(mSpannableString);
	}
	
	/**
	 * Converts dp to pixels for the current display, for example 10 dp becomes 30 px at density 3.
	 */
	private int dp(int value){
		Resources r = getResources();
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, r.getDisplayMetrics());
	}
	
	@SuppressLint("DrawAllocation")
	private class MyLeadingMarginSpan2 implements LeadingMarginSpan.LeadingMarginSpan2 {
		private int margin;
		private int lines;

		MyLeadingMarginSpan2(int lines, int margin) {
			this.margin = margin;
			this.lines = lines;
		}

		@Override
		public int getLeadingMargin(boolean first) { 
			if (first) 
				return margin;
			else
				return 0;
		}

		@Override
		public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
				int top, int baseline, int bottom, CharSequence text,
				int start, int end, boolean first, Layout layout) {
		}

		@Override
		public int getLeadingMarginLineCount() {
			return lines;
		}
	}
	
}
