/*
 * Shows the settings screen as a list whose rows are built in setListView, and the listener routes
 * each tap by its row position to a dialog, an activity or the in-app billing flow. Each choice is
 * written to Preferences, and the list is then rebuilt so its descriptions match. While ads are
 * not removed, the fragment binds the Play billing service, and once connected it fetches the
 * ad-removal price in the background. A tap on that row either restores an earlier purchase or
 * starts a new one, whose result returns through onActivityResult with request code 4.
 */
package com.zaltetec.cards.churches;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.zaltetec.cards.churches.logic.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

	/**
	 * Billing service stub, set in onServiceConnected and cleared on disconnect; it stays null
	 * until binding completes, and also when ads were already removed and no binding was made.
	 */
	IInAppBillingService mService;
	/**
	 * Created by setBillServiceConn; onDestroy unbinds it only when mService is non-null.
	 */
	ServiceConnection mServiceConn;

	/**
	 * Update interval choices in hours, in the same order as getIntervalPosition's result and the
	 * interval dialog's items; the stored value is hours times 60, e.g. index 2 gives 12 * 60 =
	 * 720 minutes.
	 */
	int[] hours = { 3, 6, 12, 24 };


	/**
	 * Saves the debugging checkbox state to Preferences on every toggle.
	 */
	CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			new Preferences(getActivity()).setDebuggingMode(isChecked);

		}
	};
	/**
	 * Maps a tapped row to its action by position, so it must match the row order built in
	 * setListView; position 5 is the notification checkbox row and has no case, so tapping the row
	 * itself does nothing.
	 */
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int pos = position;

			// Without the "remove ads" row, later rows shift up by one
			if (Preferences.get().getBoolean("ad_removed", false) && pos >= 6)
				pos++;

			// Example: with ads removed the list has 8 rows, so the About row at position 6
			// becomes 7 and the promo-code row at 7 becomes 8.
			switch (pos) {
				case 0:
					SignOutDialog signOutDialog = new SignOutDialog();
					signOutDialog.putData(getActivity(), getString(R.string.sign_out_message));
					signOutDialog.show(getFragmentManager(), "sign_out");
					break;
				case 1:
					showLanguageDialog();
					break;
				case 2:
					showIntervalDialog();
					break;
				case 3:
					showLoadingDialog();
					break;
				case 4:
					showIntro();
					break;
				case 6:
					checkAdRemovePurchase();
					break;
				case 7:
					Intent intent = new Intent(getActivity(), AboutActivity.class);
					startActivity(intent);
					break;
				case 8:
					showEnterPromoCodeDialog();
					break;
			}
		}
	};
	/**
	 * An AsyncTask instance runs at most once, so this field serves a single price query per
	 * fragment, started from onServiceConnected.
	 */
	private AsyncTask getAdRemoveCost = new AsyncTask() {

		// Asks the billing service (API version 3) for details of the one in-app product ad_remove
		// and stores its price string under ad_remove_cost; any exception, such as a JSON error,
		// is swallowed and the stored price stays as it was.
		@Override
		protected Object doInBackground(Object[] params) {
			try {

				ArrayList<String> skuList = new ArrayList<String>();

				skuList.add("ad_remove");

				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

				Bundle skuDetails = mService.getSkuDetails(3, getActivity().getPackageName(), "inapp", querySkus);

				int response = skuDetails.getInt("RESPONSE_CODE");
				Log.d("billRes", "" + response);
				// A response code of 0 means success in the billing API; any other code leaves the
				// preference untouched.
				if (response == 0) {
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					Log.d("billResC", "" + responseList.size());
					for (String thisResponse : responseList) {
						JSONObject object = new JSONObject(thisResponse);
						String sku = object.getString("productId");
						String price = object.getString("price");

						new Preferences(getActivity());
						Preferences.get().edit().putString("ad_remove_cost", price).commit();

						Log.d("billResS", sku + " " + price);
					}
				}

			} catch (Exception ex) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
	};

	/**
	 * Builds the list, sets the debugging checkbox from its saved value, swaps the activity's
	 * toolbar icons, and binds billing only if the ad_removed flag is not set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		View rootView = inflater.inflate(R.layout.settings, container, false);

		setListView(rootView);
		CheckBox debugging = (CheckBox) rootView.findViewById(R.id.debugging);
		// The checkbox is set before its listener is attached, so the restored value is not
		// written back.
		debugging.setChecked(new Preferences(getActivity()).isDebuggingMode());
		debugging.setOnCheckedChangeListener(changeListener);

		((ImageView) getActivity().findViewById(R.id.menu_1)).setImageResource(R.drawable.ic_ab_back_holo_dark);
		((ImageView) getActivity().findViewById(R.id.menu_3)).setImageResource(R.drawable.ic_menu_home);

		new Preferences(getActivity());
		// No billing binding is made once ads are removed, which also leaves mService null so
		// onDestroy skips unbinding.
		if (!Preferences.get().getBoolean("ad_removed", false)) {
			setBillServiceConn();
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("onDestroy", "SF");

		if (mService != null) {
			getActivity().unbindService(mServiceConn);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items left by other screens before inflating this screen's menu.
		menu.clear();
		inflater.inflate(R.menu.settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the custom home item and the action bar up button pop this fragment off the back
		// stack.
		switch (item.getItemId()) {
			case R.id.action_home:
			case android.R.id.home:
				getActivity().getSupportFragmentManager().popBackStack();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Request code 4 matches the one passed to startIntentSenderForResult in
	 * makeRemoveAdsPurchase.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("onActRes", "set1");
		if (requestCode == 4) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			Log.d("onActRes", responseCode + "  " + resultCode + " " + purchaseData + " " + dataSignature);

			// A cancelled purchase changes nothing; on success the productId in the purchase JSON
			// decides whether ads are marked removed.
			if (resultCode == Activity.RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String pId = jo.getString("productId");
					Log.d("onActRes pId", pId);

					// Sets ad_removed, lets MainActivity refresh its menu, and rebuilds the list
					// so the remove-ads row disappears.
					if (pId.equals("ad_remove")) {
						new Preferences(getActivity());
						Preferences.get().edit().putBoolean("ad_removed", true).commit();

						((MainActivity) getActivity()).setMenu();
						setListView(getView());

					}

				}
				catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Builds one map per row with a title key, an optional desc key and an optional hasCheckbox
	 * key; the order here is the position contract listener relies on, so adding a row means
	 * updating both.
	 */
	private void setListView(View view) {
		Preferences prefs = new Preferences(getActivity());

		HashMap<String, String> m;
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		m = new HashMap<String, String>();
		m.put("title", getString(R.string.current_account));
		m.put("desc", prefs.getLogin());
		items.add(m);

		m = new HashMap<String, String>();
		m.put("title", getString(R.string.language));
		m.put("desc", getString(R.string.choose_language));
		items.add(m);

		m = new HashMap<String, String>();
		m.put("title", getString(R.string.interval));
		// Positions 0 and 3 (3 and 24 hours) use hours_1, while positions 1 and 2 (6 and 12 hours)
		// use hours_2.
		String str = getString((getIntervalPosition() == 0 || getIntervalPosition() == 3) ? R.string.hours_1 : R.string.hours_2);
		// Example: a stored interval of 720 minutes gives position 2, so hours[2] = 12 appears in
		// the description.
		m.put("desc", getString(R.string.update_for) + " " + hours[getIntervalPosition()] + " " + str);
		items.add(m);

		m = new HashMap<String, String>();
		m.put("title", getString(R.string.loading));
		String[] loads = getResources().getStringArray(R.array.loading_types);
		// The stored loading_type index, 0 by default, picks the description from the
		// loading_types array.
		m.put("desc", loads[Preferences.get().getInt("loading_type", 0)]);
		items.add(m);

		m = new HashMap<String, String>();
		m.put("title", getString(R.string.intro));
		m.put("desc", getString(R.string.intro_desc));
		items.add(m);

		m = new HashMap<String, String>();
		m.put("title", getString(R.string.notification_on));
		m.put("desc", getString(R.string.notification_on));
		m.put("hasCheckbox", "true");
		items.add(m);

		// This row exists only while ads are not removed, and that is what shifts the later
		// positions in listener.
		if (!Preferences.get().getBoolean("ad_removed", false)) {
			m = new HashMap<String, String>();
			m.put("title", getString(R.string.remove_ads));
			m.put("desc", getString(R.string.remove_ads_for));
			items.add(m);
		}

		// The About and promo-code rows have no desc key, so the adapter hides both the
		// description and the checkbox for them.
		m = new HashMap<String, String>();
		m.put("title", getString(R.string.about_app_title));
		items.add(m);

		m = new HashMap<String, String>();
		m.put("title", getString(R.string.enter_promo_code_title));
		items.add(m);

		// Each call sets a new adapter, which replaces the previous rows.
		ListView listView = (ListView) view.findViewById(R.id.listView);
		ListAdapter adapter = new ListAdapter(items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listener);

	}

	/**
	 * Maps the stored interval in minutes back to an index into hours: 360 gives 1, 720 gives 2
	 * and 1440 gives 3; any other value, 180 included, gives 0.
	 */
	private int getIntervalPosition() {
		int ret = 0;
		Preferences prefs = new Preferences(getActivity());
		switch ((int) prefs.getServUpdateInteval()) {
			case (360):
				ret = 1;
				break;
			case (720):
				ret = 2;
				break;
			case (1440):
				ret = 3;
				break;
			default:
				ret = 0;
				break;
		}
		return ret;
	}

	/**
	 * Returns the language dialog index for the saved lang code, or for the device locale's
	 * language when none is saved; any code other than en, fr, ru or ar maps to 0, the en entry.
	 */
	private int getLanguagePosition() {
		int ret = 0;
		new Preferences(getActivity());
		String lang = Preferences.get().getString("lang", null);
		if (lang == null) {
			lang = Locale.getDefault().getLanguage();
		}
		switch (lang) {
			case "en":
				ret = 0;
				break;
			case "fr":
				ret = 1;
				break;
			case "ru":
				ret = 2;
				break;
			case "ar":
				ret = 3;
				break;
			default:
				ret = 0;
				break;
		}
		return ret;
	}

	/**
	 * Single-choice dialog preselected from the stored interval; R.array.intervals must follow the
	 * same order as hours.
	 */
	private void showIntervalDialog() {
		final String[] mChooseIntervals = getResources().getStringArray(R.array.intervals);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.interval)
				.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setSingleChoiceItems(mChooseIntervals, getIntervalPosition(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {

						Preferences prefs = new Preferences(getActivity());
						// Example: item 1 stores 6 * 60 = 360 minutes.
						prefs.setServUpdateInterval(hours[item] * 60);
						Log.i("interval", "" + (hours[item] * 60));
						setListView(getView());
						// updateAlarm reads the interval back from Preferences, so it must run
						// after the new value is saved.
						updateAlarm();
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Same pattern as the interval dialog, but the chosen index is stored directly as
	 * loading_type.
	 */
	private void showLoadingDialog() {
		final String[] loadingTypes = getResources().getStringArray(R.array.loading_types);

		int selected = Preferences.get().getInt("loading_type", 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.loading)
				.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setSingleChoiceItems(loadingTypes, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						Preferences.get().edit().putInt("loading_type", item).commit();
						setListView(getView());

						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Sends a non-empty code to the promo-code URL through Postman and caches the code from a
	 * parseable reply; a null reply shows no message.
	 */
	private void showEnterPromoCodeDialog() {
		final EditText input = new EditText(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
		);
		input.setLayoutParams(lp);
		// Focus is requested and the keyboard forced open before the dialog is built, so typing
		// can start at once; both buttons hide the keyboard again through the input's window
		// token.
		input.requestFocus();
		showSoftKeyboard(getActivity());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.enter_promo_code_title)
				.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);


					}
				}).setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
						// Empty input closes the dialog without sending any request.
						if (input.getText().toString().length() != 0) {
							Log.d("promo_code", input.getText().toString() + "");
							Postman postman = new Postman(getActivity(), AppConst.url_promo_codes, input.getText().toString(), new AsyncListener() {
								@Override
								public void getAnswer(String answer) {
									if (answer != null) {
										Log.d("answer", answer);
										PromoCode code = parsePromoCode(answer);

										// parsePromoCode returns null only when the reply is not a
										// JSON object; missing fields become empty strings, so
										// such replies still count as activated.
										if (code == null) {
											Toast.makeText(getActivity(), R.string.promo_code_invalid, Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(getActivity(), R.string.promo_code_activated, Toast.LENGTH_SHORT).show();
											addPromocode(code);
										}
									}

								}
							});
							postman.execute();
						}
					}
				})
				.setView(input);

		builder.show();
	}

	/**
	 * Does nothing for a null activity; SHOW_FORCED keeps the keyboard up until it is hidden
	 * explicitly.
	 */
	public static void showSoftKeyboard(Activity activity) {
		if (activity != null) {
			InputMethodManager inputMgr = (InputMethodManager)
					activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Applies the chosen language at once by replacing the default locale and the base context's
	 * resource configuration, saves the code under lang, then rebuilds the list so its strings
	 * load in the new language.
	 */
	private void showLanguageDialog() {
		final String[] list = getResources().getStringArray(R.array.languages);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.language)
				.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setSingleChoiceItems(list, getLanguagePosition(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Item order must match both getLanguagePosition and R.array.languages.
						String lang = null;
						if (item == 0) {
							lang = "en";
						} else if (item == 1) {
							lang = "fr";
						} else if (item == 2) {
							lang = "ru";
						} else if (item == 3) {
							lang = "ar";
						}

						Locale locale = new Locale(lang);
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						getActivity().getBaseContext().getResources().updateConfiguration(config, null);

						new Preferences(getActivity());
						Preferences.get().edit().putString("lang", lang).commit();

						setListView(getView());
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void showIntro() {
		Intent intent = new Intent(getActivity(), IntroActivity.class);
		startActivity(intent);
	}

	/**
	 * Sets a one-shot RTC alarm at now plus the interval times CheckService.MINUTE that starts
	 * CheckService, passing it a pending result for the activity under AppConst.GET_INFO;
	 * FLAG_CANCEL_CURRENT replaces the earlier PendingIntent with request code 0, so only the
	 * latest schedule stands.
	 */
	private void updateAlarm() {
		Preferences prefs = new Preferences(getActivity());

		// Interval is stored in minutes
		long mDelayToNextTime = prefs.getServUpdateInteval() * CheckService.MINUTE;
		PendingIntent pi = getActivity().createPendingResult(AppConst.GET_INFO, new Intent(), 0);
		Intent intent = new Intent(getActivity(), CheckService.class);
		intent.putExtra("pI", pi);
		AlarmManager alarm = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC, System.currentTimeMillis() + mDelayToNextTime,
				PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));

	}

	/**
	 * Renders each row map: rows with hasCheckbox show a checkbox bound to notificationAllow, rows
	 * with desc show that text, and the rest show only a title.
	 */
	public class ListAdapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> items;
		LayoutInflater lInflater;

		ListAdapter(ArrayList<HashMap<String, String>> items) {
			this.items = items;
			lInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled views keep their earlier visibility, so every branch sets the visibility of
		 * both desc and checkbox.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = lInflater.inflate(R.layout.settings_item, parent, false);
			}
			((TextView) view.findViewById(R.id.title)).setText(items.get(position).get("title"));
			// notificationAllow defaults to true when it has never been saved.
			if (items.get(position).containsKey("hasCheckbox")) {
				view.findViewById(R.id.checkbox).setVisibility(View.VISIBLE);
				view.findViewById(R.id.desc).setVisibility(View.GONE);
				((CheckBox) view.findViewById(R.id.checkbox)).setChecked(Preferences.get().getBoolean("notificationAllow", true));
				((CheckBox) view.findViewById(R.id.checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Preferences.get().edit().putBoolean("notificationAllow", isChecked).commit();
						Log.d("onCheck == ", "" + isChecked);
					}
				});
			} else if (items.get(position).containsKey("desc")) {
				((TextView) view.findViewById(R.id.desc)).setText(items.get(position).get("desc"));
				view.findViewById(R.id.desc).setVisibility(View.VISIBLE);
				view.findViewById(R.id.checkbox).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.desc).setVisibility(View.GONE);
				view.findViewById(R.id.checkbox).setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * Binds to the Play Store billing service by explicit package; on connection it stores the
	 * stub and starts the price query, and a disconnect clears mService.
	 */
	private void setBillServiceConn() {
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

				getAdRemoveCost.execute();

			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Asks the billing service for owned in-app items, then either restores the ad_removed flag
	 * and refreshes the UI if ad_remove is owned, or starts a purchase. If mService is still null
	 * the call throws and is caught, so the tap has no effect, and a non-zero response also does
	 * nothing.
	 */
	private void checkAdRemovePurchase() {
		try {

			Bundle ownedItems = mService.getPurchases(3, getActivity().getPackageName(), "inapp", null);

			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedSkus =
						ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList =
						ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList =
						ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				String continuationToken =
						ownedItems.getString("INAPP_CONTINUATION_TOKEN");

				boolean wasPaid = false;
				// The three lists are read in parallel by index; only the SKU list decides the
				// outcome, and the others are just logged.
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					String sku = ownedSkus.get(i);

					Log.d("billServCh", purchaseData + " " + signature + " " + sku + " " + continuationToken);
					if (sku.equals("ad_remove")) {
						wasPaid = true;
					}
				}

				if (wasPaid) {
					new Preferences(getActivity());
					Preferences.get().edit().putBoolean("ad_removed", true).commit();
					((MainActivity) getActivity()).setMenu();
					setListView(getView());
				} else {
					makeRemoveAdsPurchase();
				}

			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Requests a buy intent for ad_remove with a fixed developer payload and launches it with
	 * request code 4, so the result arrives in onActivityResult; it is skipped while the service
	 * is unbound, and exceptions are swallowed.
	 */
	private void makeRemoveAdsPurchase() {
		if (mService != null) {
			try {
				String sku = "ad_remove";
				Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity()
						.getPackageName(), sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

				Log.d("buyIntentBundle", (buyIntentBundle != null ? "!=" : "null"));
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
						4, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
						Integer.valueOf(0));

			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Fills id and date_expired from the JSON reply, or returns null when the text cannot be
	 * parsed as a JSON object.
	 */
	private PromoCode parsePromoCode(String jsonStr) {
		PromoCode pc = null;
		try {

			JSONObject jo = new JSONObject(jsonStr);
			Log.i("json obj", jo.toString());

			pc = new PromoCode();
			pc.id = getJSONString(jo, "id");
			pc.date_expired = getJSONString(jo, "date_expired");

			Log.d("promoCode info", pc.id + " " + pc.date_expired);

		} catch (Exception ex) {

			Log.d("promoCode ex", ex.toString() + "");
			pc = null;
		}

		return pc;
	}

	/**
	 * Appends the code to the list AppFunc has cached and saves the list back; duplicates are not
	 * checked here.
	 */
	private void addPromocode(PromoCode par) {
		ArrayList<PromoCode> promoCodes = AppFunc.loadCachedPromoCodes(getActivity());

		promoCodes.add(par);
		AppFunc.saveCachedPromoCodes(getActivity(), promoCodes);
	}

	/**
	 * Returns the named field as a string, or an empty string when getString throws, such as for a
	 * missing key.
	 */
	private String getJSONString(JSONObject jo, String name) {
		String ret = "";
		try {

			ret = jo.getString(name);

		} catch (JSONException je) {
			ret = "";
		}
		return ret;
	}
}
