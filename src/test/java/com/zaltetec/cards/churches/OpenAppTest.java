package com.zaltetec.cards.churches;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BillingStandIn;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {
    @Before
    public void setUp() throws Exception {
        Phone.prepare(new BillingStandIn());
    }

    @Test
    public void firstStartListsChannelsThenPickedChannelShowsItsPage() {
        final MainActivity activity = Phone.open().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        assertTrue(Phone.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
        list.performItemClick(null, 0, 0);
        assertTrue(Phone.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("main") != null
                && ((TextView) activity.findViewById(R.id.title)).getText().length() > 0));
        assertEquals("Cathedral of Christ the Saviour", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }
}
