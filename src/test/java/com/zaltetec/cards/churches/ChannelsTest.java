package com.zaltetec.cards.churches;

import android.widget.ListView;

import com.zaltetec.cards.churches.logic.Preferences;

import org.junit.Test;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ChannelsTest extends AppTest {

    @SuppressWarnings("unchecked")
    private ArrayList<Channel> cached() throws Exception {
        ObjectInputStream in = new ObjectInputStream(app.openFileInput("cache.xml"));
        ArrayList<Channel> cached = (ArrayList<Channel>) in.readObject();
        in.close();
        return cached;
    }

    private void cacheTitle(int position, String title) throws Exception {
        ArrayList<Channel> cached = cached();
        assertEquals(3, cached.size());
        cached.get(position).title = title;
        ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("cache.xml", 0));
        out.writeObject(cached);
        out.close();
    }

    @Test
    public void theListIsCachedAndShownFromTheCacheFirst() throws Exception {
        openWithChannel(0);
        cacheTitle(0, "Cached title");

        ListView list = openChannels();
        assertNotNull(list.getAdapter());
        assertEquals("Cached title", channel(0).title);
        assertTrue(run(() -> loaded() && channel(0).title.equals("Churches of Moscow")));
    }

    @Test
    public void aListChangedAfterItsFirstTitleIsShownAndCached() throws Exception {
        openWithChannel(0);
        cacheTitle(1, "Cached title");

        openChannels();
        assertEquals("Cached title", channel(1).title);
        assertTrue(run(() -> loaded() && channel(1).title.equals("The Golden Ring")));
        assertEquals("The Golden Ring", cached().get(1).title);
    }

    @Test
    public void aFreeChannelBecomesTheFeed() {
        openWithChannel(0);
        openChannels();
        assertTrue(run(this::loaded));
        list().performItemClick(null, 1, 1);
        assertTrue(run(() -> text(R.id.title).equals("Church of the Intercession on the Nerl")));
        assertEquals("2", new Preferences(app).getCameraId());
        assertTrue(run(() -> activity.getSupportFragmentManager().findFragmentByTag("channels") == null));
    }

    @Test
    public void aLockedChannelAsksBillingWhichAnswersUnpaid() {
        openWithChannel(0);
        openChannels();
        assertTrue(run(this::loaded));
        list().performItemClick(null, 2, 2);
        Phone.runUntil(() -> false, 1000);
        assertEquals(1, channel(2).sub_type);
        assertEquals("1", new Preferences(app).getCameraId());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("channels"));
    }

    @Test
    public void anOwnedSubscriptionIsRestoredOnTheNextLoad() {
        openWithChannel(0);
        billing.own("subs", "t_3");
        openChannels();
        assertTrue(run(() -> loaded() && channel(2).sub_type == 2));
    }
}
