package com.zaltetec.cards.churches;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Switch;

import com.zaltetec.cards.churches.logic.Preferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AutoUpdateTest extends AppTest {
    private static final long HOUR = 60 * CheckService.MINUTE;

    private ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) app.getSystemService(app.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    private String pageTitle() {
        return AppFunc.getStringFromJSON(new Preferences(app).getJSONPage(), "title");
    }

    @Test
    public void updateSchedulesTheNextForTheIntervalAndNothingIsFetchedBeforeItIsDue() {
        openWithChannel(0);
        ScheduledAlarm alarm = alarm();
        long due = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(due > 3 * HOUR - CheckService.MINUTE && due <= 3 * HOUR);
        assertEquals(CheckService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        CheckService.startNormal(app, null);
        Phone.runUntil(() -> false, 500);
        assertEquals("Cathedral of Christ the Saviour", pageTitle());

        new Preferences(app).setServLastUpdate(System.currentTimeMillis() - 3 * HOUR - 1);
        CheckService.startNormal(app, null);
        assertTrue(run(() -> pageTitle().equals("Saint Basil's Cathedral")));
    }

    @Test
    public void theActionBarSwitchTurnsUpdatesOff() {
        openWithChannel(0);
        Switch updates = (Switch) activity.getSupportActionBar().getCustomView().findViewById(R.id.switchAB);
        assertTrue(updates.isChecked());
        updates.setChecked(false);
        assertFalse(new Preferences(app).getServActive());

        new Preferences(app).setServLastUpdate(0);
        CheckService.startNormal(app, null);
        Phone.runUntil(() -> false, 500);
        assertEquals("Cathedral of Christ the Saviour", pageTitle());
    }

    @Test
    public void wifiOnlyLoadingStopsAnUpdateOffWifiAndGoesOnOverWifi() {
        openWithChannel(0);
        Preferences.get().edit().putInt("loading_type", 1).commit();
        refresh();
        assertEquals(app.getString(R.string.no_wifi), ShadowToast.getTextOfLatestToast());
        assertTrue(Preferences.get().getBoolean("last_error", false));
        assertEquals("Cathedral of Christ the Saviour", pageTitle());

        shadowOf((ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        refresh();
        assertEquals("Saint Basil's Cathedral", pageTitle());
    }

    @Test
    public void bootStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckService.class.getName(), started.getComponent().getClassName());
    }
}
