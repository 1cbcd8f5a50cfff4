package com.zaltetec.cards.churches;

import com.zaltetec.cards.churches.logic.Preferences;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LikesTest extends AppTest {

    @Test
    public void theServerKeepsTheMarkTheNextPageOfTheCardBringsItAndThePanelShowsIt() {
        openWithChannel(1); // a channel of one card, so that the next page is the same card
        activity.findViewById(R.id.like).performClick();
        assertTrue(run(() -> activity.findViewById(R.id.like).isSelected()));
        assertFalse(activity.findViewById(R.id.dislike).isSelected());

        Preferences.get().edit().putBoolean("thumb_up", false).commit();
        refresh();
        assertEquals("1", AppFunc.getStringFromJSON(Preferences.get().getString("json", ""), "thumbs"));
        assertTrue(Preferences.get().getBoolean("thumb_up", false));
        assertTrue(activity.findViewById(R.id.like).isSelected());

        activity.findViewById(R.id.dislike).performClick();
        assertTrue(run(() -> activity.findViewById(R.id.dislike).isSelected()));
        assertFalse(activity.findViewById(R.id.like).isSelected());
    }
}
