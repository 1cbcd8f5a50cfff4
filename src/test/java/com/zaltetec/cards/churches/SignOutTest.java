package com.zaltetec.cards.churches;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.zaltetec.cards.churches.logic.Preferences;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignOutTest extends AppTest {
    private final File picture = new File(Environment.getExternalStorageDirectory(),
            "data/Wallpapers Russian Churches online/image");

    private void askToSignOut() {
        openSettings().performItemClick(null, 0, 0);
        // Commits the dialog's fragment transaction at once, so latestDialog() finds the dialog
        // straight after the click.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private void signOut(int button) {
        askToSignOut();
        assertEquals(app.getString(R.string.sign_out_message), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(button).performClick();
        // Without this idle, work that the click posts to the main looper would not yet have run
        // when the tests read the preferences, the file or isFinishing().
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmingClearsThePreferencesAndThePictureAndCloses() {
        signOut(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Preferences.get().getAll().isEmpty());
        assertFalse(picture.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelKeepsBoth() {
        signOut(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(new Preferences(app).isFirstTime());
        assertTrue(picture.exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aGooglePlusAccountIsClearedThroughSignInFirst() {
        Plus.AccountApi.defaultAccount = "user@example.com";
        new Preferences(app).setType("google_plus");
        signOut(AlertDialog.BUTTON_POSITIVE);
        assertNull(Plus.AccountApi.defaultAccount);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGooglePlusAccountThatCannotConnectIsStillSignedOut() {
        GoogleApiClient.failure = new ConnectionResult();
        try {
            new Preferences(app).setType("google_plus");
            signOut(AlertDialog.BUTTON_POSITIVE);
        } finally {
            GoogleApiClient.failure = null;
        }
        assertTrue(Preferences.get().getAll().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDialogRecreatedWithItsActivityStillSignsOut() {
        askToSignOut();
        // The old dialog goes with the old activity, so latestDialog() now returns the one rebuilt
        // for the recreated activity.
        activity = controller.recreate().get();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Preferences.get().getAll().isEmpty());
        assertTrue(activity.isFinishing());
    }
}
