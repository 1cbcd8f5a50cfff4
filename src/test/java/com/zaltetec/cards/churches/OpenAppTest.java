package com.zaltetec.cards.churches;

import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.LeadingMarginSpan;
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

    @Test
    public void theDescriptionWrapsThePictureOnceAndLaterLayoutsLeaveIt() {
        openWithChannel(0);
        TextView desc = (TextView) mainView().findViewById(R.id.desc);
        assertEquals(1, ((Spanned) desc.getText()).getSpans(0, desc.length(), LeadingMarginSpan.class).length);
        final int[] changes = {0};
        desc.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                changes[0]++;
            }
        });
        mainView().requestLayout();
        Phone.runUntil(() -> false, 300);
        assertEquals(0, changes[0]);
    }
}
