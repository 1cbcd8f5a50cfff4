package com.zaltetec.cards.churches;

import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.os.Environment;

import com.zaltetec.cards.churches.base.HttpsSend;
import com.zaltetec.cards.churches.logic.Preferences;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RefreshTest extends AppTest {

    @Test
    public void refreshShowsTheNextPageSetsAndSavesTheWallpaperAndNotifies() {
        openWithChannel(0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE);
        notifications.cancelAll();
        refresh();
        assertEquals("Saint Basil's Cathedral", text(R.id.title));
        assertEquals("Nine chapels on Red Square.", text(R.id.desc));
        assertEquals("\nBuilt from 1555 to 1561 by order of Ivan the Terrible.", text(R.id.desc2));
        assertNotNull(WallpaperManager.getInstance(app).getBitmap());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "data/Wallpapers Russian Churches online/image").exists());
        assertEquals(1, shadowOf(notifications).size());
        assertFalse(Preferences.get().getBoolean("last_error", true));
    }

    @Test
    public void emptyAnswerSetsLastErrorAndClosesTheDialog() {
        openWithChannel(0);
        new Preferences(app).setCameraId("99"); // a channel the server has no page for
        refresh();
        assertTrue(Preferences.get().getBoolean("last_error", false));
        assertEquals("Cathedral of Christ the Saviour", text(R.id.title));
    }

    @Test
    public void unreachableServerAnswersNull() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/getpict.php";
        socket.close();
        assertNull(HttpsSend.getHttpsData(closed, new HashMap<String, String>()));
        assertNull(HttpsSend.postData(closed, new HashMap<String, String>()));
    }
}
