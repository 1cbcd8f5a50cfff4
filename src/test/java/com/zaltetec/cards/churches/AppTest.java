package com.zaltetec.cards.churches;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zaltetec.cards.churches.logic.Preferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import stubs.BillingStandIn;
import stubs.Phone;

import static org.junit.Assert.assertTrue;

/** The app opened from MainActivity on the host, against the server and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    BillingStandIn billing;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUpPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
        CheckService.mLoader = null;
        billing = new BillingStandIn();
        Phone.prepare(billing);
        // a user of its own, so that the server's turns and marks start afresh
        new Preferences(app).setLogin("user" + System.nanoTime());
    }

    /** First start: the channel list, then the channel at position picked and its page shown. */
    void openWithChannel(int position) {
        controller = Phone.open();
        activity = controller.get();
        final ListView list = list();
        assertTrue(run(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
        list.performItemClick(null, position, position);
        assertTrue(run(() -> mainView() != null && activity.dialog != null && !activity.dialog.isShowing()));
    }

    void refresh() {
        activity.findViewById(R.id.menu_1).performClick();
        assertTrue(run(() -> !activity.dialog.isShowing()));
    }

    /** The channel list opened from the main screen's bar, the server's answer still to come. */
    ListView openChannels() {
        activity.findViewById(R.id.menu_2).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        return list();
    }

    boolean loaded() {
        View channels = activity.getSupportFragmentManager().findFragmentByTag("channels").getView();
        return channels.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE;
    }

    Channel channel(int position) {
        return (Channel) list().getAdapter().getItem(position);
    }

    /** The settings opened from the main screen's bar. */
    ListView openSettings() {
        openWithChannel(0);
        activity.findViewById(R.id.menu_3).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        final SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("settings");
        assertTrue(run(() -> settings.mService != null)); // billing bound
        return list();
    }

    static boolean run(Callable<Boolean> done) {
        return Phone.runUntil(done);
    }

    ListView list() {
        return (ListView) activity.findViewById(R.id.listView);
    }

    View mainView() {
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("main");
        return main == null ? null : main.getView();
    }

    String text(int id) {
        return ((TextView) mainView().findViewById(id)).getText().toString();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }
}
