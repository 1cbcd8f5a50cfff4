/*
 * Shows the channel list, first from a cached file and then from the server, and handles
 * subscribing to paid channels through the Play billing service. onCreateView draws the cached
 * list and fetches the JSON list. It merges local ownership into that list through syncChannels,
 * checkPromoCodes and restorePurchases, then saves the result to cache.xml. A sub_type of 1 makes
 * a tap start a purchase, 2 marks a channel held by purchase or a live promo code, and any other
 * value makes a tap open the channel in MainFragment. The billing service is bound in onCreateView
 * and unbound in onDestroy.
 */
package com.zaltetec.cards.churches;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.zaltetec.cards.churches.logic.Preferences;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsFragment extends Fragment {

    /**
     * The list the adapter shows. updateListView replaces it with a fresh list read from cache,
     * while the in-place refresh path changes its contents.
     */
    ArrayList<Channel> channels = new ArrayList<>();
    ListView listView;
    /**
     * Null until onServiceConnected runs and again after a disconnect. Purchases and restores
     * check it first, so they do nothing before the bind completes.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;

    /**
     * Tapping a channel with sub_type 1 starts its subscription purchase. Any other channel is
     * stored as the current one and opened.
     */
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Channel item = (Channel) (listView.getAdapter().getItem(position));
            if (item.sub_type == 1){
                makeChannelSubPurchase(item.sub_name);
            } else {
                // The channel's id, name and type are written with commit(), which is synchronous,
                // so they are stored before the main screen is refreshed or created below.
                Preferences prefs = new Preferences(getActivity());
                prefs.setCameraId(item.id);
                Preferences.get().edit().putString("cur_sub_id", item.id)
                        .putString("cur_sub_name", item.sub_name)
                        .putInt("cur_sub_type", item.sub_type).commit();
                FragmentManager fragMan = getFragmentManager();
                // If a fragment tagged main exists, startIntent(false) is called on it and this
                // list is popped to return there. Otherwise the activity menu and icon are set,
                // and a new MainFragment under that tag replaces the container.
                if (fragMan.findFragmentByTag("main") != null){
                    ((MainFragment)fragMan.findFragmentByTag("main")).startIntent(false);
                    fragMan.popBackStack();
                } else {
                    ((MainActivity)getActivity()).setMenu();
                    ((ImageView)getActivity().findViewById(R.id.menu_2))
                            .setImageResource(R.drawable.ic_action_new);
                    fragMan.beginTransaction().replace(R.id.container, new MainFragment(), "main").commit();
                }
            }
        }
    };
    public ChannelsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The Up arrow is enabled only when Preferences says this is not the first run.
        if (!new Preferences(getActivity()).isFirstTime()){
            ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        final View rootView = inflater.inflate(R.layout.channels, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        // The cached list is shown at once, so the screen is filled before the network reply
        // arrives.
        updateListView();
        new Postman(getActivity(), AppConst.url_channels, new AsyncListener() {
            @Override
            public void getAnswer(String result) {
                // A null result leaves the progress bar visible and the cached list untouched. An
                // empty result hides the bar but changes nothing.
                if (result != null) {
                    rootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    Log.d("CFans", result);
                    if (result.length() > 0) {
                        // Order matters here. syncChannels copies ownership from the shown list
                        // into the fresh one, then checkPromoCodes raises promo-covered channels,
                        // and only then is the merged list written to cache.xml, which the rebuild
                        // path below reads back.
                        ArrayList<Channel> new_channels = getJSONParse(result);
                        syncChannels(channels, new_channels);
                        checkPromoCodes(new_channels);
                        saveCachedChannels(new_channels);
                        // Same size and first title: refresh the shown list in place; otherwise rebuild the adapter from cache
                        if (channels.size() == new_channels.size() &&
                                !(channels.size() > 0 && new_channels.size() > 0 &&
                                !channels.get(0).title.equals(new_channels.get(0).title))) {
                            // Reuses the adapter's own list object, so the existing adapter sees
                            // the new contents. For example, 5 old and 5 new channels that both
                            // start with the same title take this path.
                            channels.clear();
                            channels.addAll(new_channels);
                            listView.invalidateViews();
                        } else
                            updateListView();
                        // Runs after the list is in place because it rewrites sub_type on the
                        // shown channels and saves them. It does nothing while the billing service
                        // is unbound.
                        restorePurchases();
                    }
                }
            }
        }).execute();
        ((ImageView)getActivity().findViewById(R.id.menu_2)).setImageResource(R.drawable.ic_menu_home);
        // Binding completes asynchronously. Until onServiceConnected fires, restores and purchases
        // are skipped.
        setBillServiceConn();
        return rootView;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("onDestroy", "CF");
        // Unbinding depends on mService being set, which onServiceConnected does and
        // onServiceDisconnected undoes.
        if (mService != null) {
            getActivity().unbindService(mServiceConn);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears every existing item so that only the channels menu shows.
        menu.clear();
        inflater.inflate(R.menu.channels, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Both the menu's home item and the action bar Up button return to the previous
            // fragment.
            case R.id.action_home:
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK, the productId in the purchase JSON is matched against each sub_name. The
        // first matching channel becomes owned (2), the cache is saved and the list is redrawn,
        // and the return stops after that match.
        if (requestCode == AppConst.MAKE_SUBS) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Log.d("onActRes", "" + responseCode + "  " + resultCode + " " + purchaseData + " " + dataSignature);
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String pId = jo.getString("productId");
                    Log.d("onActRes pId", pId);
                    for (Channel item : channels){
                        if (pId.equals(item.sub_name)){
                            item.sub_type = 2;
                            saveCachedChannels(channels);
                            listView.invalidateViews();
                            return;
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A cached promo code marks a channel owned (2) when its id equals the channel id and its
     * date_expired is still in the future. Expired or unparseable dates never match, and this
     * method only raises channels to 2, never lowers them.
     */
    private void checkPromoCodes(ArrayList<Channel> channels){
        ArrayList<PromoCode> items = AppFunc.loadCachedPromoCodes(getActivity());
        Log.d("checkPromoCodeSize2", "" + items.size());
        for (Channel channel : channels){
            for (PromoCode item : items){
                Log.d("checkPromoCode2", item.id + " " + channel.id);
                Log.d("diffDates2", System.currentTimeMillis() + " " + AppFunc.convertDate(item.date_expired) + " " + (System.currentTimeMillis() < AppFunc.convertDate(item.date_expired)));
                if (System.currentTimeMillis() < AppFunc.convertDate(item.date_expired)){
                    if (item.id.equals(channel.id)){
                        channel.sub_type = 2;
                        Log.d("HereT1", channel.title + " " + channel.desc + "  " + channel.sub_name);
                    }
                }
            }
        }
    }
    /**
     * Carries local state into the fresh server list. A new entry still marked 1 takes the old
     * entry's sub_type when the ids match, so old 2 plus new 1 gives 2. New entries with any other
     * value keep the server's value.
     */
    private void syncChannels(ArrayList<Channel> oldArray, ArrayList<Channel> newArray){
        for (Channel channel : oldArray){
            for (Channel ch : newArray){
                if (channel.id.equals(ch.id)){
                    if (ch.sub_type == 1)
                        ch.sub_type = channel.sub_type;
                }
            }
        }
    }
    /**
     * Does nothing when detached. When the cache is empty, no adapter or click listener is set.
     */
    private void updateListView(){
        if (getActivity() != null){
            channels = loadCachedChannels();
            if (channels.size() != 0){
                listView.setAdapter(new ChannelsAdapter(getActivity(), channels));
                listView.setOnItemClickListener(listener);
            }
        }
    }
    /**
     * Returns an empty string for a missing key instead of throwing, so one absent field does not
     * abort parsing of the whole array.
     */
    private String getJSONString(JSONObject object, String str){
        String data = "";
        try {
            data = object.getString(str);
        } catch (JSONException e) {}
        return data;
    }
    /**
     * Writes the whole list with Java serialization into the app-private cache.xml, replacing the
     * previous file. Errors are only logged.
     */
    private void saveCachedChannels(ArrayList<Channel> channels){
        try {
            OutputStream outputStream = getActivity().openFileOutput("cache.xml", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(outputStream);
            os.writeObject(channels);
            os.close();
        } catch (Throwable th){
            Log.d("AppDataTS", "" + th.toString());
        }
    }
    /**
     * Mirror of saveCachedChannels. A missing file or bad data yields an empty list, or the
     * channels read before the failure.
     */
    private ArrayList<Channel> loadCachedChannels(){
        ArrayList<Channel> channels = new ArrayList<Channel>();
        try {
            InputStream inputStream = getActivity().openFileInput("cache.xml");
            ObjectInputStream is = new ObjectInputStream(inputStream);
            ArrayList<Object> list = (ArrayList<Object>)is.readObject();
            for (Object obj : list){
                channels.add((Channel) obj);
            }
            is.close();
            inputStream.close();
            Log.d("AppData0", "" + channels);
            if (channels.size() > 0)
                Log.d("AppData2", "" + channels.get(0).title + " " + channels.get(0).desc);
        } catch (Throwable th){
            Log.d("AppDataT", "" + th.toString());
        }
        return channels;
    }
    /**
     * A JSONException stops the loop and returns the channels parsed before it.
     */
    private ArrayList<Channel> getJSONParse(String data){
        JSONArray jArray = null;
        ArrayList<Channel> channels = new ArrayList<Channel>();
        try{
            jArray = new JSONArray(data);
            Log.i("array len", "" + jArray.length());
            for(int i=0;i<jArray.length();i++){
                JSONObject object = (JSONObject)jArray.get(i);
                Log.i("json obj", object.toString());
                Channel channel = new Channel();
                channel.id = getJSONString(object, "id");
                channel.title = getJSONString(object, "title");
                channel.desc = getJSONString(object, "desc");
                channel.imageLink = getJSONString(object, "image");
                // sub_type arrives as a string and is converted with Integer.valueOf. A
                // non-numeric value throws NumberFormatException, which is not a JSONException and
                // so leaves this method.
                channel.sub_type = Integer.valueOf(getJSONString(object, "sub_type"));
                // The billing product id is "t_" plus the channel id, so id 5 gives t_5.
                // restorePurchases and onActivityResult match SKUs against this value.
                channel.sub_name = "t_" + getJSONString(object, "id");
                Log.d("sub info", channel.sub_name + " " + channel.sub_type);
                channels.add(channel);
            }
        }catch(JSONException e){
            Log.i("array len error", e.toString());
        }
        Log.i("array len items", "" + channels.size());
        return channels;
    }
    /**
     * Binds to the Play Store billing service by its action and package. The callbacks set and
     * clear mService.
     */
    private void setBillServiceConn(){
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
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit, which Android requires for bindService.
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }
    /**
     * Rebuilds ownership from scratch. Every 2 is reset to 1 and promo codes are applied again.
     * Then each SKU returned by getPurchases (API version 3, type subs) that matches a sub_name
     * sets that channel back to 2. The list is saved and redrawn even for a non-zero response
     * code, and in that case only promo codes count.
     */
    private void restorePurchases(){
        if (mService != null) {
            for (Channel channel : channels){
                if (channel.sub_type == 2) {
                    channel.sub_type = 1;
                }
            }
            checkPromoCodes(channels);
            try {
                Bundle ownedItems = mService.getPurchases(3, getActivity().getPackageName(), "subs", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                Log.d("subsRest0", "" + response);
                if (response == 0) {
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    Log.d("subsRestSize", purchaseDataList.size() + " " + ownedSkus.size());
                    // The SKU list and the purchase-data list are read with the same index i, so
                    // they are treated as parallel lists.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        String sku = ownedSkus.get(i);
                        Log.d("subsRestore", purchaseData + " " + sku);
                        for (Channel channel : channels) {
                            if (sku.equals(channel.sub_name)) {
                                channel.sub_type = 2;
                                break;
                            }
                        }
                    }

                }
                saveCachedChannels(channels);
                listView.invalidateViews();
            } catch (Exception ex){
                Log.d("subsRestEx", "" + ex.toString());
            }
        }
    }
    /**
     * Requests a buy intent for the subscription and launches it with request code MAKE_SUBS. The
     * last string argument is passed through as the developer payload. Any failure, including a
     * null bundle or a missing BUY_INTENT, is only logged.
     */
    private void makeChannelSubPurchase(String productId){
        if (mService != null) {
            try {
                String productIdPurchase = productId;
                Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(), productIdPurchase, "subs", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                Log.d("buyIntentBundle", (buyIntentBundle != null ? "!=" : "null"));
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                        AppConst.MAKE_SUBS, new Intent(), Integer.valueOf(0),
                        Integer.valueOf(0), Integer.valueOf(0));
            } catch (Exception ex){
                Log.d("chSub", ex.toString());
            }
        }
    }
}
