package com.zaltetec.cards.churches;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class OpenAppTest extends AppTest {

    @Test
    public void firstStartListsChannelsThenShowsThePickedChannelsPage() {
        openWithChannel(0);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("channels"));
        assertEquals("Cathedral of Christ the Saviour", text(R.id.title));
        assertEquals("The largest Orthodox church of Russia.", text(R.id.desc));
        assertEquals("\nRebuilt in 2000 on the site of the church blown up in 1931.", text(R.id.desc2));
        assertNotNull(((ImageView) mainView().findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void laterStartShowsTheSavedPageAndPicture() {
        openWithChannel(0);
        activity = Phone.open().get();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("channels"));
        assertEquals("Cathedral of Christ the Saviour", text(R.id.title));
        assertNotNull(((ImageView) mainView().findViewById(R.id.image)).getDrawable());
    }
}
