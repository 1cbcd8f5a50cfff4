package com.zaltetec.cards.churches;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zaltetec.cards.churches.logic.Preferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    private void choose(ListView settings, int row, int item) {
        settings.performItemClick(null, row, row);
        shadowOf(latestDialog()).clickOnItem(item);
    }

    @SuppressWarnings("unchecked")
    private String rowDesc(ListView settings, int row) {
        return ((HashMap<String, String>) settings.getAdapter().getItem(row)).get("desc");
    }

    private void backAndRefresh() {
        activity.findViewById(R.id.menu_1).performClick(); // the back icon
        activity.getSupportFragmentManager().executePendingTransactions();
        refresh();
    }

    private String startedActivity() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theLanguageIsStoredAndTheNextPageComesInIt() {
        choose(openSettings(), 1, 2);
        assertEquals("ru", Preferences.get().getString("lang", null));
        backAndRefresh();
        assertEquals("Храм Василия Блаженного", text(R.id.title));
    }

    @Test
    public void theIntervalIsStoredShownAndSetsTheAlarm() {
        ListView settings = openSettings();
        choose(settings, 2, 1);
        assertEquals(6 * 60, new Preferences(app).getServUpdateInteval());
        assertEquals("Update every 6 hours", rowDesc(list(), 2));
        long due = shadowOf((AlarmManager) app.getSystemService(app.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime
                - System.currentTimeMillis();
        assertTrue(due > 6 * 60 * CheckService.MINUTE - CheckService.MINUTE && due <= 6 * 60 * CheckService.MINUTE);
    }

    @Test
    public void theLoadingTypeIsStored() {
        choose(openSettings(), 3, 1);
        assertEquals(app.getString(R.string.loading), shadowOf(latestDialog()).getTitle().toString());
        assertEquals(1, Preferences.get().getInt("loading_type", 0));
        assertEquals("Wi-Fi only", rowDesc(list(), 3));
    }

    @Test
    public void withNotificationsOffAnUpdateNotifiesNothing() {
        ListView settings = openSettings();
        CheckBox notifications = (CheckBox) settings.getAdapter().getView(5, null, settings).findViewById(R.id.checkbox);
        assertTrue(notifications.isChecked());
        notifications.setChecked(false);
        NotificationManager manager = (NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE);
        manager.cancelAll();
        backAndRefresh();
        assertEquals("Saint Basil's Cathedral", text(R.id.title));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void introAndAboutOpen() {
        ListView settings = openSettings();
        settings.performItemClick(null, 4, 4);
        assertEquals(IntroActivity.class.getName(), startedActivity());
        settings.performItemClick(null, 7, 7);
        assertEquals(AboutActivity.class.getName(), startedActivity());
    }

    @Test
    public void removeAdsAsksBillingWhichAnswersUnpaid() {
        ListView settings = openSettings();
        settings.performItemClick(null, 6, 6);
        Phone.runUntil(() -> false, 500);
        assertFalse(Preferences.get().getBoolean("ad_removed", false));
        assertEquals(9, list().getAdapter().getCount());
    }

    @Test
    public void anOwnedAdRemovalHidesTheRowAndTheLaterRowsKeepTheirDialogs() {
        ListView settings = openSettings();
        billing.own("inapp", "ad_remove");
        settings.performItemClick(null, 6, 6);
        assertTrue(Preferences.get().getBoolean("ad_removed", false));
        settings = list();
        assertEquals(8, settings.getAdapter().getCount());
        settings.performItemClick(null, 6, 6);
        assertEquals(AboutActivity.class.getName(), startedActivity());
        settings.performItemClick(null, 7, 7);
        assertEquals(app.getString(R.string.enter_promo_code_title), shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void theDebuggingCheckboxTurnsTheServerAnswerToastsOnAndOff() {
        openSettings();
        CheckBox debugging = (CheckBox) activity.findViewById(R.id.debugging);
        assertFalse(debugging.isChecked());
        debugging.setChecked(true);
        backAndRefresh();
        assertTrue(ShadowToast.showedToast(Preferences.get().getString("json", "")));

        activity.findViewById(R.id.menu_3).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        debugging = (CheckBox) activity.findViewById(R.id.debugging);
        assertTrue(debugging.isChecked());
        debugging.setChecked(false);
        ShadowToast.reset();
        backAndRefresh();
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
